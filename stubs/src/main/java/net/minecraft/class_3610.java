// Stand-in for Minecraft's FluidState (class_3610): the fluid in a block and the height of its surface in that block.
package net.minecraft;

public final class class_3610 {
    public static final class_3610 EMPTY = new class_3610(null, 0f);
    private final class_3486 tag;
    private final float height;

    public class_3610(class_3486 tag, float height) {
        this.tag = tag;
        this.height = height;
    }

    public boolean method_15767(class_3486 tag) { return this.tag == tag; }

    /** Surface height above the block's bottom, 0..1. */
    public float method_15763(class_1922 level, class_2338 pos) { return height; }
}
