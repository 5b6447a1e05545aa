/*
 * Runs client frames to check the mod's render hooks by what they change. The crosshair must move
 * to where the lens shows the aim point, and the hand pose and swing are altered while the lens is
 * on. The fire overlay must be squashed, lowered and dimmed, and the lens programs are deleted by
 * a shader reload and rebuilt by the next frame. Most checks render a baseline first, with the
 * lens off or before the action.
 */
package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4603;
import net.minecraft.class_759;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL33C;

/** The crosshair, hand, fire and shader reload hooks, through the stand-in client's frames. */
class RenderHooksTest {
    @Test
    void crosshairSitsOnTheProjectedAimPointUnlessHidden() {
        class_310 mc = Host.world();
        // A block 1.5 ahead of the eye: a near aim point, well off the axis of the lowered camera.
        mc.field_1687.setBlock(0, 65, 2, true);
        Host.run(mc, 3);
        class_332.Draw crosshair = mc.field_1705.crosshair;
        class_243 aim = VeltaLio.project(VeltaLio.RIG.aimPoint);
        LensGeometry.Point shown = LensGeometry.displayRecorded(aim.field_1352, aim.field_1351,
                CameraProfile.FIELDTAPE.distortion, 854 / 480.0, VeltaLio.RIG.pose, 1);
        // Centred, the 15 x 15 crosshair of the 427 x 240 GUI starts at (206, 112).
        assertEquals(206 + shown.x() * 427 / 2, crosshair.x1(), 1e-3);
        // GUI y runs downward, so the shown y is subtracted; shown.y = 0.1 moves the crosshair to
        // 112 - 12 = 100.
        assertEquals(112 - shown.y() * 240 / 2, crosshair.y1(), 1e-3);
        // Below 111 means raised by more than a pixel from the centred 112.
        assertTrue(crosshair.y1() < 111, "raised to the aim point: " + crosshair.y1());

        // The second F3 press turns the debug screen off again, but no frame runs between, so the
        // crosshair read is still the one from the debug frame.
        mc.pressKey(GLFW.GLFW_KEY_F3);
        Host.run(mc, 1);
        mc.pressKey(GLFW.GLFW_KEY_F3);
        assertEquals(112, mc.field_1705.crosshair.y1(), "the debug screen keeps it centred");
        // With the crosshair hidden, no crosshair draw is recorded.
        VeltaLio.settings().showCrosshair = false;
        Host.run(mc, 1);
        assertNull(mc.field_1705.crosshair);
    }

    @Test
    void handsBreatheAndSwingOnTheCurveWhileTheLensIsActive() {
        class_310 mc = Host.world();
        class_759 hands = mc.field_1773.itemInHandRenderer;
        // A frame with the lens off gives the vanilla hand pose.
        VeltaLio.config.enabled = false;
        Host.run(mc, 1);
        Matrix4f vanilla = new Matrix4f(hands.handPose);
        VeltaLio.config.enabled = true;
        Host.run(mc, 8);
        MotionModel.Pose b = VeltaLio.RIG.handBreathing;
        assertNotEquals(MotionModel.Pose.ZERO, b);
        // Expected pose: translate by lateral and vertical, rotate by pitch about X and roll about
        // Z (degrees), then multiply by the vanilla pose, so breathing applies outside it.
        Matrix4f breathing = new Matrix4f().translate((float) b.lateral(), (float) b.vertical(), 0).rotate(new Quaternionf()
                .rotationXYZ((float) Math.toRadians(b.pitch()), 0, (float) Math.toRadians(b.roll())));
        assertTrue(hands.handPose.equals(breathing.mul(vanilla), 1e-6f), () -> hands.handPose + " vs " + vanilla);

        mc.field_1724.attackAnim = 0.25f;
        Host.run(mc, 1);
        // The hand renderer must receive the curved value of the player's 0.25, not the raw one.
        assertEquals(HandSwing.curve(0.25f), hands.attackAnim);
    }

    @Test
    void fireOverlayIsLoweredSquashedAndFlickersAtAboutAHalf() {
        class_310 mc = Host.world();
        mc.field_1724.onFire = true;
        VeltaLio.config.enabled = false;
        Host.run(mc, 1);
        float[] vanilla = span(class_4603.lastFire);
        // low and high start at opposite extremes so the first sample sets both.
        float vanillaAlpha = class_4603.lastFire.color[3], low = 1, high = 0;
        VeltaLio.config.enabled = true;
        // Four frames sample the flicker; relative alpha must stay within 0.5..0.62 and vary by
        // more than 1e-3.
        for (int i = 0; i < 4; i++) {
            Host.run(mc, 1);
            low = Math.min(low, class_4603.lastFire.color[3] / vanillaAlpha);
            high = Math.max(high, class_4603.lastFire.color[3] / vanillaAlpha);
        }
        float[] lit = span(class_4603.lastFire);
        // The overlay's height is 72% of vanilla's.
        assertEquals(0.72, (lit[1] - lit[0]) / (vanilla[1] - vanilla[0]), 1e-4);
        assertTrue(lit[1] < vanilla[1] - 0.1, "lowered");
        assertTrue(low >= 0.5 && high <= 0.62 && high - low > 1e-3, low + ".." + high);
    }

    /** Lowest and highest y of the overlay's vertices. */
    private static float[] span(VertexConsumer fire) {
        // Starts at opposite extremes so the first vertex sets both ends.
        float[] span = {Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Vector3f v : fire.vertices) {
            span[0] = Math.min(span[0], v.y);
            span[1] = Math.max(span[1], v.y);
        }
        return span;
    }

    @Test
    void shaderReloadClosesTheLensRendererAndTheNextFrameBuildsItAgain() {
        class_310 mc = Host.world();
        Host.run(mc, 2);
        // Two earlier frames have built the lens programs. The reload must remove more than two
        // programs, and one frame later the count is back with a geometry pass run.
        int built = programs(), frames = LensRenderer.geometryFrames;
        mc.field_1773.reloadShaders();
        assertTrue(programs() < built - 2, "the lens programs are deleted");
        Host.run(mc, 1);
        assertEquals(built, programs());
        assertEquals(frames + 1, LensRenderer.geometryFrames);
    }

    /** Live GL programs among the first 512 names. */
    private static int programs() {
        // Only names 1 to 512 are probed, so programs named above that are not counted.
        int live = 0;
        for (int id = 1; id <= 512; id++) if (GL33C.glIsProgram(id)) live++;
        return live;
    }
}
