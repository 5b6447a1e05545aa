// Stand-in for Minecraft's NativeImage (class_1011): an RGBA image in memory (pixels as ABGR ints, red in the low byte).
package net.minecraft;

import org.lwjgl.opengl.GL33C;

public class class_1011 {
    private final int width, height;
    private final int[] pixels;

    /** Java arrays start zeroed, so the last argument (zero the memory) changes nothing here. */
    public class_1011(int width, int height, boolean zeroed) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    /**
     * Unchecked, unlike NativeImage: an x past the width lands in the next row.
     */
    public void method_4305(int x, int y, int abgr) { pixels[y * width + x] = abgr; }

    /** Uploads the whole image to level 0 of the bound 2D texture. */
    void upload() {
        GL33C.glPixelStorei(GL33C.GL_UNPACK_ALIGNMENT, 4);
        GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, 0, 0, width, height, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels);
    }
}
