// Stand-in for Minecraft's Vec3 (class_243): an immutable 3D vector.
package net.minecraft;

import org.joml.Vector3f;

public class class_243 {
    public static final class_243 field_1353 = new class_243(0, 0, 0);
    public final double field_1352, field_1351, field_1350;

    public class_243(double x, double y, double z) { field_1352 = x; field_1351 = y; field_1350 = z; }
    public class_243(Vector3f v) { this(v.x, v.y, v.z); }

    /** The look direction of a pitch and a yaw in degrees (yaw 0 faces +Z, pitch 90 faces down). */
    public static class_243 method_1030(float pitch, float yaw) {
        // Double Math sine and cosine here; the game uses Mth's float sine table, so results
        // differ slightly.
        double p = Math.toRadians(pitch), y = Math.toRadians(yaw);
        return new class_243(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }

    public class_243 method_1019(class_243 v) { return method_1031(v.field_1352, v.field_1351, v.field_1350); }
    public class_243 method_1031(double x, double y, double z) { return new class_243(field_1352 + x, field_1351 + y, field_1350 + z); }
    public class_243 method_1020(class_243 v) { return method_1031(-v.field_1352, -v.field_1351, -v.field_1350); }
    public class_243 method_1021(double s) { return new class_243(field_1352 * s, field_1351 * s, field_1350 * s); }
    public double method_1026(class_243 v) { return field_1352 * v.field_1352 + field_1351 * v.field_1351 + field_1350 * v.field_1350; }
    public double method_1025(class_243 v) { class_243 d = method_1020(v); return d.method_1026(d); }
    public double method_1022(class_243 v) { return Math.sqrt(method_1025(v)); }
    public double method_1033() { return Math.sqrt(method_1026(this)); }

    @Override public boolean equals(Object o) {
        // Compares with ==, so 0.0 equals -0.0 and NaN never matches; the game uses
        // Double.compare.
        return o instanceof class_243 v && v.field_1352 == field_1352 && v.field_1351 == field_1351 && v.field_1350 == field_1350;
    }
    @Override public int hashCode() { return java.util.Objects.hash(field_1352, field_1351, field_1350); }
    @Override public String toString() { return "(" + field_1352 + ", " + field_1351 + ", " + field_1350 + ")"; }
}
