// Stand-in for Minecraft's AbstractTexture (class_1044): one GL texture object.
package net.minecraft;

import org.lwjgl.opengl.GL33C;

public abstract class class_1044 implements AutoCloseable {
    private int id = -1;

    public int method_4624() {
        if (id == -1) id = GL33C.glGenTextures();
        return id;
    }

    void bind() { GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, method_4624()); }

    /**
     * The mipmap argument is ignored, whereas the game's method picks a mipmapped minification
     * filter when it is true.
     */
    public void method_4527(boolean blur, boolean mipmap) {
        bind();
        int filter = blur ? GL33C.GL_LINEAR : GL33C.GL_NEAREST;
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, filter);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, filter);
    }

    /** Allocates the texture's storage for an image of this size. */
    void allocate(int width, int height) {
        bind();
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAX_LEVEL, 0);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, width, height, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
        method_4527(false, false);
    }

    @Override public void close() {
        if (id != -1) GL33C.glDeleteTextures(id);
        id = -1;
    }
}
