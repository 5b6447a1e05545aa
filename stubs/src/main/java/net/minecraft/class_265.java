// Stand-in for Minecraft's VoxelShape (class_265): a block's collision shape, empty or one box.
package net.minecraft;

public final class class_265 {
    public static final class_265 EMPTY = new class_265(null), BLOCK = new class_265(new class_238(0, 0, 0, 1, 1, 1));
    public final class_238 box;

    private class_265(class_238 box) { this.box = box; }

    public boolean method_1110() { return box == null; }
}
