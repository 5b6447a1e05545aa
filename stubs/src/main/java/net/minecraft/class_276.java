// Stand-in for Minecraft's RenderTarget (class_276): a framebuffer with an RGBA8 colour texture and a depth24-stencil8 texture.
package net.minecraft;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL33C;

public class class_276 {
    /** Framebuffer id, size and view size. */
    public int field_1476 = -1, field_1482, field_1481, field_1480, field_1477;
    private int colorTextureId = -1;
    private int depthBufferId = -1;

    /**
     * Allocates the textures and framebuffer at once, so a GL context must be current; the game's
     * base target is made empty and gets buffers only from resize.
     */
    public class_276(int width, int height) { resize(width, height); }

    public void resize(int width, int height) {
        destroyBuffers();
        field_1482 = field_1480 = width;
        field_1481 = field_1477 = height;
        colorTextureId = texture(GL33C.GL_RGBA8, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE);
        depthBufferId = texture(GL33C.GL_DEPTH24_STENCIL8, GL33C.GL_DEPTH_STENCIL, GL33C.GL_UNSIGNED_INT_24_8);
        field_1476 = GL33C.glGenFramebuffers();
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, field_1476);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0, GL33C.GL_TEXTURE_2D, colorTextureId, 0);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_STENCIL_ATTACHMENT, GL33C.GL_TEXTURE_2D, depthBufferId, 0);
        if (GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE)
            throw new IllegalStateException("Incomplete render target");
        clear();
    }

    private int texture(int internal, int format, int type) {
        int id = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, id);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, internal, field_1482, field_1481, 0, format, type, (ByteBuffer) null);
        return id;
    }

    private void destroyBuffers() {
        if (field_1476 == -1) return;
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        GL33C.glDeleteFramebuffers(field_1476);
        GL33C.glDeleteTextures(colorTextureId);
        GL33C.glDeleteTextures(depthBufferId);
        field_1476 = colorTextureId = depthBufferId = -1;
    }

    /** Binds the target for drawing, with a viewport over its view size when asked. */
    public void method_1235(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL33C.GL_FRAMEBUFFER, field_1476);
        if (setViewport) GlStateManager._viewport(0, 0, field_1480, field_1477);
    }

    public int method_30277() { return colorTextureId; }

    /** Clears colour to black, depth to 1 and stencil to 0. */
    public void clear() {
        method_1235(true);
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
        GL33C.glColorMask(true, true, true, true);
        GL33C.glDepthMask(true);
        GL33C.glStencilMask(0xFF);
        // The clear colour is fixed here, where the game's target uses the colour last set through
        // setClearColor and unbinds itself after clearing; this one stays bound.
        GL33C.glClearColor(0, 0, 0, 1);
        GL33C.glClearDepth(1);
        GL33C.glClearStencil(0);
        GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT | GL33C.GL_STENCIL_BUFFER_BIT);
    }

    /** Draws the colour texture over the window's default framebuffer with the game renderer's blit shader. */
    public void blitToScreen(int width, int height) {
        class_757 renderer = class_310.method_1551().field_1773;
        GlStateManager._glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        GlStateManager._viewport(0, 0, width, height);
        GL33C.glDisable(GL33C.GL_DEPTH_TEST);
        GL33C.glDisable(GL33C.GL_BLEND);
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
        GL33C.glDisable(GL33C.GL_STENCIL_TEST);
        GL33C.glColorMask(true, true, true, true);
        GL33C.glUseProgram(renderer.blitProgram);
        GL33C.glBindVertexArray(renderer.blitVao);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, colorTextureId);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
        GL33C.glBindVertexArray(0);
        GL33C.glUseProgram(0);
    }
}
