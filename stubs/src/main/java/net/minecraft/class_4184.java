// Stand-in for Minecraft's Camera (class_4184): placed each frame at the entity's interpolated eye, turned by its yaw and pitch.
package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4184 {
    private class_243 position = class_243.field_1353;
    private float field_18717; // pitch (x rotation)
    private float field_18718; // yaw (y rotation)
    private final Quaternionf field_21518 = new Quaternionf();
    private final Vector3f field_18714 = new Vector3f(0, 0, -1); // forwards
    private final Vector3f field_18715 = new Vector3f(0, 1, 0); // up
    private final Vector3f field_18716 = new Vector3f(-1, 0, 0); // left
    private boolean detached;
    private class_1297 entity;

    public void setup(class_1922 level, class_1297 entity, boolean thirdPerson, boolean mirrored, float partialTick) {
        this.entity = entity;
        detached = thirdPerson;
        method_19325(entity.viewYaw(partialTick) + (mirrored ? 180 : 0), entity.viewPitch(partialTick) * (mirrored ? -1 : 1));
        method_19322(entity.method_30950(partialTick).method_1031(0, entity.method_5751(), 0));
        // Third person: four blocks behind the view (no collision in the stand-in).
        if (thirdPerson) method_19322(position.method_1019(new class_243(field_18714).method_1021(-4)));
    }

    /** Yaw 0 looks along +Z, pitch 90 straight down; the camera looks down its local -Z. */
    protected void method_19325(float yRot, float xRot) {
        field_18718 = yRot;
        field_18717 = xRot;
        field_21518.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), (float) -Math.toRadians(xRot), 0);
        field_18714.set(0, 0, -1).rotate(field_21518);
        field_18715.set(0, 1, 0).rotate(field_21518);
        field_18716.set(-1, 0, 0).rotate(field_21518);
    }

    protected void method_19322(class_243 position) { this.position = position; }

    public class_243 method_19326() { return position; }
    public Quaternionf method_23767() { return field_21518; }
    public Vector3f forwards() { return field_18714; }
    public boolean isDetached() { return detached; }
    public class_1297 getEntity() { return entity; }
}
