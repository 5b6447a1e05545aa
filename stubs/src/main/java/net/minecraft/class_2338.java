// Stand-in for Minecraft's BlockPos (class_2338): integer block coordinates, and its mutable form (class_2339).
package net.minecraft;

public class class_2338 {
    int x, y, z;

    public class_2338(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    /** The block that holds a point. */
    public static class_2338 method_49638(class_243 p) {
        return new class_2338(class_3532.method_15357(p.field_1352), class_3532.method_15357(p.field_1351), class_3532.method_15357(p.field_1350));
    }

    public int method_10264() { return y; }

    @Override public boolean equals(Object o) { return o instanceof class_2338 p && p.x == x && p.y == y && p.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return "[" + x + ", " + y + ", " + z + "]"; }

    public static class class_2339 extends class_2338 {
        public class_2339() { super(0, 0, 0); }

        public class_2339 method_10103(int x, int y, int z) { this.x = x; this.y = y; this.z = z; return this; }
    }
}
