// Stand-in for Minecraft's ItemInHandRenderer (class_759): places the arm for the swing and records that pose; no geometry.
package net.minecraft;

import org.joml.Matrix4f;

public class class_759 {
    /** The last frame's arm transform and the swing progress it used. */
    public final Matrix4f handPose = new Matrix4f();
    public float attackAnim;

    public void renderHandsWithItems(float partialTick, class_4587 pose, class_4597.class_4598 buffers, class_746 player, int packedLight) {
        attackAnim = player.method_6055(partialTick);
        pose.method_22903();
        // The arm sits low on the right and dips along the swing.
        pose.method_22904(0.5, -0.5 - 0.2 * Math.sin(attackAnim * Math.PI), -0.7);
        handPose.set(pose.method_23760().method_23761());
        pose.method_22909();
        buffers.method_22993();
    }
}
