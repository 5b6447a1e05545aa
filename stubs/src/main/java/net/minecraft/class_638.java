// Stand-in for Minecraft's ClientLevel (class_638): a flat world as host-set data; block, fluid and ray cast queries answer from it.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Ground, extra solid blocks, a water box, rain, light and time of day, set by the host. */
public class class_638 implements class_1922 {
    /** Every block below this height is solid: the ground's surface is at y = groundHeight. */
    public int groundHeight = 64;
    /** Extra solid blocks (walls, roofs). */
    public final Set<class_2338> blocks = new HashSet<>();
    /** The water: a box whose top is the surface; null for none. */
    public class_238 water;
    public float rainLevel;
    public int skyLight = 15;
    /** Ticks of the day: 6000 is noon. */
    public long dayTime = 6000;
    public class_2874 dimension = new class_2874(true);
    public final List<class_1297> entities = new ArrayList<>();

    public void setBlock(int x, int y, int z, boolean solid) {
        class_2338 pos = new class_2338(x, y, z);
        if (solid) blocks.add(pos); else blocks.remove(pos);
    }

    boolean solid(class_2338 pos) { return pos.y < groundHeight || blocks.contains(pos); }

    @Override public class_2680 method_8320(class_2338 pos) { return solid(pos) ? class_2680.SOLID : class_2680.AIR; }

    /** Water fills the blocks whose centre column lies in the box, from its bottom up to its surface. */
    @Override public class_3610 method_8316(class_2338 pos) {
        if (water == null || solid(pos) || pos.y + 1 <= water.minY || pos.y >= water.maxY
                || !water.contains(pos.x + 0.5, water.minY, pos.z + 0.5)) return class_3610.EMPTY;
        return new class_3610(class_3486.field_15517, (float) Math.min(1.0, water.maxY - pos.y));
    }

    /** The nearest solid block (or the water surface when the context asks for fluids) on the segment; a start inside counts. */
    @Override public class_3965 method_17742(class_3959 c) {
        double best = new class_238(-3e7, -3e7, -3e7, 3e7, groundHeight, 3e7).clip(c.from, c.to);
        for (class_2338 p : blocks) best = nearer(best, new class_238(p.x, p.y, p.z, p.x + 1, p.y + 1, p.z + 1).clip(c.from, c.to));
        if (water != null && c.fluid == class_3959.class_242.field_1347) best = nearer(best, water.clip(c.from, c.to));
        if (Double.isNaN(best)) return new class_3965(c.to, true);
        return new class_3965(c.from.method_1019(c.to.method_1020(c.from).method_1021(Math.max(0, best))), false);
    }

    private static double nearer(double a, double b) { return Double.isNaN(a) || b < a ? b : a; }

    public class_2874 method_8597() { return dimension; }

    /** Sun angle in radians, 0 at noon. */
    public float method_8442(float partialTick) { return (float) (((dayTime + partialTick) / 24000.0 - 0.25) * 2 * Math.PI); }

    /**
     * partialTick is ignored; Minecraft blends the previous and current rain level by it.
     */
    public float method_8430(float partialTick) { return rainLevel; }

    /** Rain reaches a block when it rains and nothing solid is above it. */
    public boolean method_8520(class_2338 pos) {
        // No biome check, unlike Minecraft, where snowy or dry biomes get no rain.
        if (rainLevel <= 0.2f || pos.y < groundHeight) return false;
        for (class_2338 b : blocks) if (b.x == pos.x && b.z == pos.z && b.y > pos.y) return false;
        return true;
    }

    public int method_22339(class_2338 pos) { return skyLight; }
}
