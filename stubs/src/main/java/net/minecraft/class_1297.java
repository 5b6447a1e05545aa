// Stand-in for Minecraft's Entity (class_1297): position, rotation, motion and state flags that the host sets each tick; no physics.
package net.minecraft;

public class class_1297 {
    /** Position (feet) now and at the start of the tick (field_6014 = x, field_6036 = y, field_5969 = z). */
    public double x, y, z, field_6014, field_6036, field_5969;
    public float yaw, pitch, yawO, pitchO;
    /** Motion in blocks per tick. */
    public class_243 motion = class_243.field_1353;
    public float eyeHeight = 1.62f, width = 0.6f, height = 1.8f;
    public boolean onGround = true, inWater, underWater, swimming, sprinting, crouching, onFire, riding;

    /** Places the entity without motion: the previous position and rotation match the new ones. */
    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        this.x = field_6014 = x;
        this.y = field_6036 = y;
        this.z = field_5969 = z;
        this.yaw = yawO = yaw;
        this.pitch = pitchO = pitch;
    }

    /** Start of a tick: the current state becomes the previous one, as the game's entity tick does. */
    public void startTick() {
        field_6014 = x;
        field_6036 = y;
        field_5969 = z;
        yawO = yaw;
        pitchO = pitch;
    }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_243 method_19538() { return new class_243(x, y, z); }
    public class_243 method_30950(float partialTick) {
        return new class_243(field_6014 + (x - field_6014) * partialTick, field_6036 + (y - field_6036) * partialTick,
                field_5969 + (z - field_5969) * partialTick);
    }
    public class_243 method_33571() { return new class_243(x, y + eyeHeight, z); }
    public class_2338 method_24515() { return class_2338.method_49638(method_19538()); }
    public class_243 method_18798() { return motion; }
    public class_238 method_5829() { return new class_238(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2); }
    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public float viewYaw(float partialTick) { return yawO + (yaw - yawO) * partialTick; }
    public float viewPitch(float partialTick) { return pitchO + (pitch - pitchO) * partialTick; }
    public float method_5751() { return eyeHeight; }
    public boolean method_24828() { return onGround; }
    public boolean method_5799() { return inWater; }
    public boolean method_5869() { return underWater; }
    public boolean method_5681() { return swimming; }
    public boolean method_20232() { return swimming; }
    public boolean method_5624() { return sprinting; }
    public boolean method_18276() { return crouching; }
    public boolean method_5809() { return onFire; }
    public boolean method_5765() { return riding; }
}
