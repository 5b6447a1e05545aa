// Stand-in for Minecraft's RenderSystem: the render thread, the shader colour, the current matrices, and GL calls passed through.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;

public final class RenderSystem {
    private static Thread renderThread;
    private static final float[] shaderColor = {1, 1, 1, 1};
    private static final Matrix4f projection = new Matrix4f(), modelView = new Matrix4f();

    private RenderSystem() {}

    public static void initRenderThread() { renderThread = Thread.currentThread(); }
    public static boolean isOnRenderThread() { return Thread.currentThread() == renderThread; }

    public static void viewport(int x, int y, int w, int h) { GlStateManager._viewport(x, y, w, h); }

    public static void enableBlend() { GlStateManager._enableBlend(); }
    public static void disableBlend() { GlStateManager._disableBlend(); }
    public static void defaultBlendFunc() {
        blendFuncSeparate(GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ZERO);
    }
    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GlStateManager._blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    /**
     * Stores the colour at once from any thread, unlike the game, which queues a call made off the
     * render thread to run on that thread.
     */
    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }
    public static float[] getShaderColor() { return shaderColor; }

    public static void setProjectionMatrix(Matrix4f matrix) { projection.set(matrix); }
    public static Matrix4f getProjectionMatrix() { return projection; }
    public static Matrix4f getModelViewMatrix() { return modelView; }
}
