/*
 * Checks two parts of the frame. The world FOV is the option plus the FIELDTAPE bonus, but becomes
 * 7 while scoping. The recorder overlay texture holds a date line and a REC and timer line of the
 * expected widths. Once the overlay setting is off, the overlay is neither blitted nor rasterized
 * again. blitted() looks through the last GUI frame's draws for a blit of the overlay texture.
 */
package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

class FovAndOverlayTest {
    private static final class_2960 OVERLAY = class_2960.method_60655("veltalio", "dynamic/recorder");

    @Test
    void fovWidensByTheProfileBonusButNotThroughASpyglass() {
        class_310 mc = Host.world();
        mc.field_1690.method_41808().set(70);
        Host.run(mc, 2);
        assertEquals(70 + CameraProfile.FIELDTAPE.fovBonus, mc.field_1773.fov, 1e-9);
        mc.field_1724.scoping = true;
        Host.run(mc, 2);
        // While scoping, the FOV is exactly 7, with no bonus added.
        assertEquals(7.0, mc.field_1773.fov, 1e-9);
    }

    @Test
    void overlayRastersDateRecAndTimerAndDrawsNothingWhenOff() {
        class_310 mc = Host.world();
        // The raster counter is static, so only growth from this value shows a new raster.
        int before = RecorderOverlay.rasterizations;
        // The font and each raster are made off the render thread, so frames run until one is shown.
        assertTrue(Host.until(mc, 100, () -> RecorderOverlay.rasterizations > before && blitted(mc)));

        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, mc.method_1531().texture(OVERLAY).method_4624());
        int w = GL33C.glGetTexLevelParameteri(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_TEXTURE_WIDTH);
        int h = GL33C.glGetTexLevelParameteri(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_TEXTURE_HEIGHT);
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        // Reads the texture back as RGBA bytes, four per pixel.
        GL33C.glGetTexImage(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels);
        // Right-aligned light text: the leftmost text pixel of the date line and of the REC and timer line.
        int[] left = {w, w};
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int i = (y * w + x) * 4;
            // A pixel counts as text when red and green are above 180 and alpha is above 150. The
            // top half of the texture holds the date line, the bottom half the REC line.
            if ((pixels.get(i) & 255) > 180 && (pixels.get(i + 1) & 255) > 180 && (pixels.get(i + 3) & 255) > 150)
                left[y < h / 2 ? 0 : 1] = Math.min(left[y < h / 2 ? 0 : 1], x);
        }
        // "2026-01-01 00:00:00 UTC" is 23 characters and "REC  00:00:00" 13, of a monospaced font about 0.6 em wide.
        int size = w / 20;
        assertEquals(23 * 0.6 * size, w - 4 - left[0], size);
        assertEquals(13 * 0.6 * size, w - 4 - left[1], size);

        VeltaLio.settings().recordingOverlay = false;
        int shown = RecorderOverlay.rasterizations;
        Host.run(mc, 3);
        assertFalse(blitted(mc));
        // A counter that stays the same shows that nothing was rasterized while the overlay is
        // off.
        assertEquals(shown, RecorderOverlay.rasterizations);
    }

    private static boolean blitted(class_310 mc) {
        return mc.lastGui.draws.stream().anyMatch(d -> d.kind().equals("blit") && OVERLAY.equals(d.texture()));
    }
}
