// Stand-in for Minecraft's LevelRenderer (class_761): paints sky, ground, posts and host markers with scissor clears.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL33C;

public class class_761 {
    /** Size of the entity outline layer (kept in step with the main target). */
    public int outlineWidth, outlineHeight;
    /** Stand-in: bright points the host places in the world, painted as small white squares. */
    public final List<class_243> markers = new ArrayList<>();

    /**
     * Only records the size; the game also resizes its entity outline target here.
     */
    public void method_3242(int width, int height) {
        outlineWidth = width;
        outlineHeight = height;
    }

    /** Draws the entity outline layer over the world; the stand-in has no glowing entities, so it is empty. */
    public void method_3254() {}

    /**
     * Sky above a horizon that follows the pitch, ground below, a post every 30 degrees of yaw; all darkened by the light
     * (the sky by rain too) and tinted when the camera is under water.
     */
    public void renderLevel(class_9779 tick, boolean blockOutline, class_4184 camera, class_757 renderer, Matrix4f view, Matrix4f projection) {
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        class_276 main = mc.method_1522();
        main.method_1235(false);
        // As the game does before its world passes: a viewport over the window's size.
        RenderSystem.viewport(0, 0, mc.method_22683().method_4489(), mc.method_22683().method_4506());
        // The world fills the viewport, as the game's geometry does.
        int[] viewport = new int[4];
        GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
        int w = viewport[2], h = viewport[3];
        Matrix4f clip = new Matrix4f(projection).mul(view);
        Vector3f forward = camera.forwards();
        Vector4f horizon = clip.transform(new Vector4f(forward.x, 0, forward.z, 1));
        int horizonY = Math.abs(forward.y) > 0.999f || horizon.w <= 0 ? (forward.y < 0 ? h : 0)
                : Math.max(0, Math.min(h, Math.round((horizon.y / horizon.w * 0.5f + 0.5f) * h)));
        class_243 eye = camera.method_19326();
        class_2338 eyeBlock = class_2338.method_49638(eye);
        class_3610 fluid = level.method_8316(eyeBlock);
        boolean underWater = fluid.method_15767(class_3486.field_15517)
                && eye.field_1351 < eyeBlock.method_10264() + fluid.method_15763(level, eyeBlock);
        float light = Math.max(0.04f, level.method_22339(eyeBlock) / 15f), rain = 1 - 0.4f * level.method_8430(tick.method_60637(true));
        GL33C.glColorMask(true, true, true, true);
        GL33C.glDepthMask(true);
        GL33C.glClearDepth(1);
        GL33C.glClearStencil(0);
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
        GL33C.glClear(GL33C.GL_DEPTH_BUFFER_BIT | GL33C.GL_STENCIL_BUFFER_BIT);
        GL33C.glEnable(GL33C.GL_SCISSOR_TEST);
        fill(0, horizonY, w, h - horizonY, new float[]{0.47f, 0.65f, 1f}, light * rain, underWater);
        fill(0, 0, w, horizonY, new float[]{0.33f, 0.5f, 0.22f}, light, underWater);
        for (int i = 0; i < 12; i++) {
            double yaw = Math.toRadians(i * 30);
            Vector4f post = clip.transform(new Vector4f((float) -Math.sin(yaw), 0, (float) Math.cos(yaw), 1));
            if (post.w <= 0.01f) continue;
            int x = Math.round((post.x / post.w * 0.5f + 0.5f) * w), pw = Math.max(2, w / 64);
            if (x + pw < 0 || x - pw > w) continue;
            fill(x - pw / 2, 0, pw, horizonY + h / 8, i % 2 == 0 ? new float[]{0.42f, 0.3f, 0.2f} : new float[]{0.85f, 0.85f, 0.8f}, light, underWater);
        }
        for (class_243 marker : markers) {
            class_243 c = marker.method_1020(eye);
            Vector4f p = clip.transform(new Vector4f((float) c.field_1352, (float) c.field_1351, (float) c.field_1350, 1));
            int x = Math.round((p.x / p.w * 0.5f + 0.5f) * w), y = Math.round((p.y / p.w * 0.5f + 0.5f) * h), size = Math.max(2, w / 200);
            if (p.w > 0.01f) fill(x - size / 2, y - size / 2, size, size, new float[]{1, 1, 1}, 1, false);
        }
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
    }

    private static void fill(int x, int y, int w, int h, float[] rgb, float light, boolean underWater) {
        if (w <= 0 || h <= 0) return;
        GL33C.glScissor(x, y, w, h);
        float[] water = {0.1f, 0.3f, 0.5f};
        float mix = underWater ? 0.7f : 0f;
        GL33C.glClearColor((rgb[0] + (water[0] - rgb[0]) * mix) * light, (rgb[1] + (water[1] - rgb[1]) * mix) * light,
                (rgb[2] + (water[2] - rgb[2]) * mix) * light, 1);
        GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT);
    }
}
