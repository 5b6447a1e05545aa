// Stand-in for Minecraft's AABB (class_238): an axis-aligned box with moves and segment clipping.
package net.minecraft;

import java.util.Optional;

public class class_238 {
    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2); minY = Math.min(y1, y2); minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2); maxY = Math.max(y1, y2); maxZ = Math.max(z1, z2);
    }

    public class_238 method_997(class_243 v) {
        return new class_238(minX + v.field_1352, minY + v.field_1351, minZ + v.field_1350,
                maxX + v.field_1352, maxY + v.field_1351, maxZ + v.field_1350);
    }

    /** Where the segment from-to enters the box; empty when it misses or starts inside. */
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        double t = clip(from, to);
        return t >= 0 ? Optional.of(from.method_1019(to.method_1020(from).method_1021(t))) : Optional.empty();
    }

    /** Fraction 0..1 of the segment where it enters the box, negative when it starts inside, NaN on a miss (slab test). */
    double clip(class_243 from, class_243 to) {
        double[] o = {from.field_1352, from.field_1351, from.field_1350};
        double[] d = {to.field_1352 - o[0], to.field_1351 - o[1], to.field_1350 - o[2]};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        double enter = Double.NEGATIVE_INFINITY, exit = Double.POSITIVE_INFINITY;
        for (int i = 0; i < 3; i++) {
            if (d[i] == 0) {
                if (o[i] < lo[i] || o[i] > hi[i]) return Double.NaN;
                continue;
            }
            double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
            enter = Math.max(enter, Math.min(a, b));
            exit = Math.min(exit, Math.max(a, b));
        }
        if (enter > exit || exit < 0 || enter > 1) return Double.NaN;
        return enter < 0 ? -1 : enter;
    }

    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }
}
