// Stand-in for Minecraft's BlockState (class_2680): the stand-in's blocks are air or a solid full cube.
package net.minecraft;

public final class class_2680 {
    public static final class_2680 AIR = new class_2680(false), SOLID = new class_2680(true);
    private final boolean solid;

    private class_2680(boolean solid) { this.solid = solid; }

    public class_265 method_26202(class_1922 level, class_2338 pos, class_3726 context) {
        return solid ? class_265.BLOCK : class_265.EMPTY;
    }

    @Override public String toString() { return solid ? "solid" : "air"; }
}
