// Stand-in for Minecraft's GlStateManager: each call passes straight through to OpenGL (no state cache).
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL33C;

public final class GlStateManager {
    private GlStateManager() {}

    /**
     * Unlike the game's GlStateManager, these methods make no render-thread check before the GL
     * call, so a call from the wrong thread reaches OpenGL directly.
     */
    public static void _viewport(int x, int y, int w, int h) { GL33C.glViewport(x, y, w, h); }
    public static void _glUseProgram(int program) { GL33C.glUseProgram(program); }
    public static void _activeTexture(int unit) { GL33C.glActiveTexture(unit); }
    public static void _bindTexture(int texture) { GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture); }
    public static void _glBindFramebuffer(int target, int framebuffer) { GL33C.glBindFramebuffer(target, framebuffer); }
    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL33C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }
    public static void _colorMask(boolean r, boolean g, boolean b, boolean a) { GL33C.glColorMask(r, g, b, a); }
    public static void _depthMask(boolean write) { GL33C.glDepthMask(write); }
    public static void _enableBlend() { GL33C.glEnable(GL33C.GL_BLEND); }
    public static void _disableBlend() { GL33C.glDisable(GL33C.GL_BLEND); }
    public static void _enableColorLogicOp() { GL33C.glEnable(GL33C.GL_COLOR_LOGIC_OP); }
    public static void _disableColorLogicOp() { GL33C.glDisable(GL33C.GL_COLOR_LOGIC_OP); }
    public static void _enableCull() { GL33C.glEnable(GL33C.GL_CULL_FACE); }
    public static void _disableCull() { GL33C.glDisable(GL33C.GL_CULL_FACE); }
    public static void _enableDepthTest() { GL33C.glEnable(GL33C.GL_DEPTH_TEST); }
    public static void _disableDepthTest() { GL33C.glDisable(GL33C.GL_DEPTH_TEST); }
    public static void _enableScissorTest() { GL33C.glEnable(GL33C.GL_SCISSOR_TEST); }
    public static void _disableScissorTest() { GL33C.glDisable(GL33C.GL_SCISSOR_TEST); }
}
