// Stand-in for Minecraft's ScreenEffectRenderer (class_4603): the burning overlay, two fire quads in front of the view.
package net.minecraft;

import com.mojang.blaze3d.vertex.VertexConsumer;

import org.joml.Matrix4f;

public class class_4603 {
    /** The last fire overlay's vertices and colour. */
    public static VertexConsumer lastFire;

    public static void renderFire(class_310 mc, class_4587 pose) {
        VertexConsumer buffer = new VertexConsumer();
        for (int side = -1; side <= 1; side += 2) {
            pose.method_22903();
            // Unlike Minecraft's overlay, the quads are not turned or textured.
            pose.method_46416(side * 0.25f, -0.3f, 0f);
            Matrix4f m = pose.method_23760().method_23761();
            buffer.addVertex(m, -0.5f, -0.5f, -0.5f).setColor(1f, 1f, 1f, 0.9f);
            buffer.addVertex(m, 0.5f, -0.5f, -0.5f).setColor(1f, 1f, 1f, 0.9f);
            buffer.addVertex(m, 0.5f, 0.5f, -0.5f).setColor(1f, 1f, 1f, 0.9f);
            buffer.addVertex(m, -0.5f, 0.5f, -0.5f).setColor(1f, 1f, 1f, 0.9f);
            pose.method_22909();
        }
        lastFire = buffer;
    }
}
