package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.veltalio.mixin.OptionalMixins;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

/** Iris and the scope mod are absent here (IrisTest runs with an Iris stand-in). */
class OptionalModsTest {
    @Test
    void withoutIrisOrTheScopeModTheIrisCarriersStayOffAndTheNativeLensRuns() {
        class_310 mc = Host.world();
        assertFalse(FabricLoader.getInstance().isModLoaded("iris"));
        // Mixin records where a mixin went on the mixin's own class info.
        for (String carrier : List.of("IrisGameRendererMixin", "IrisItemInHandMixin"))
            assertTrue(ClassInfo.forName("dev/veltalio/mixin/" + carrier).getAppliedMixins().isEmpty(), carrier);
        assertFalse(OptionalMixins.handHookReady);
        assertFalse(ScopePassBridge.installed());
        int lens = LensRenderer.geometryFrames, sensor = LensRenderer.sensorFrames;
        Host.run(mc, 2);
        // Exactly one pass of each per tick: the native lens runs on every frame.
        assertEquals(lens + 2, LensRenderer.geometryFrames);
        assertEquals(sensor + 2, LensRenderer.sensorFrames);
    }

    @Test
    void scopeBridgeFitsTheApertureAndPicksTheOcular() {
        // Resets the per-frame ocular, rim and sight state; the finally block does the same and
        // restores the default policy for later tests.
        ScopePassBridge.beginFrame();
        try {
            // Without a measured glass or a rim: the interior or the native radius, times the aperture scale 0.97.
            assertEquals(7.76f, ScopePassBridge.fittedRadius(0, 0, 10, 8, 0), 1e-4);
            assertEquals(7.76f, ScopePassBridge.fittedRadius(0, 0, 10, 8, 1), 1e-4);
            // A glass over 1: 1% wider than the interior, inside the glass less a clearance of 0.6% (at least 0.35).
            assertEquals(50.5f, ScopePassBridge.fittedRadius(0, 0, 50, 0, 100), 1e-4);
            // The clearance 10 x 0.006 = 0.06 is raised to 0.35, so the result is 10 - 0.35 =
            // 9.65.
            assertEquals(9.65f, ScopePassBridge.fittedRadius(0, 0, 200, 0, 10), 1e-4);
            // A rim of radius 40 round the centre: its body less 0.75 bounds the radius.
            ScopePassBridge.beginRim();
            for (int i = 0; i < 24; i++) ScopePassBridge.rimPoint((float) (40 * Math.cos(i * Math.PI / 12)), (float) (40 * Math.sin(i * Math.PI / 12)));
            // 40 - 0.75 = 39.25 caps 50.5.
            assertEquals(39.25f, ScopePassBridge.fittedRadius(0, 0, 50, 0, 100), 1e-3);
            // 30 x 1.01 = 30.3 is already under 39.25.
            assertEquals(30.3f, ScopePassBridge.fittedRadius(0, 0, 30, 50, 0), 1e-3);
            assertEquals(39.125f, ScopePassBridge.fittedRadius(0, 0, 39, 50, 0), 1e-3);
            // 20 x 0.97 = 19.4.
            assertEquals(19.4f, ScopePassBridge.fittedRadius(0, 0, 45, 20, 0), 1e-3);
            // The rim sits round the origin, not round (100, 0), so it does not apply: 30 x 0.97 =
            // 29.1.
            assertEquals(29.1f, ScopePassBridge.fittedRadius(100, 0, 30, 50, 0), 1e-3);

            // No ocular selected: any aperture; ocular 0: reference 1 or its 8-bit complement 254.
            assertTrue(ScopePassBridge.acceptsAperture(7));
            ScopePassBridge.selectedOcular(0);
            // 254 = 255 - 1.
            assertTrue(ScopePassBridge.acceptsAperture(1) && ScopePassBridge.acceptsAperture(254));
            assertFalse(ScopePassBridge.acceptsAperture(2));
            // The preferred ocular wins only among several and in range.
            ScopePassBridge.ocularKinds(List.of(false, false));
            ScopePassBridge.preferredOcular(1);
            // The preference is in range for two oculars, so ocular 1 is used and takes aperture 2
            // instead of 1.
            assertEquals(1, ScopePassBridge.resolveOcular(0));
            assertTrue(ScopePassBridge.acceptsAperture(2) && !ScopePassBridge.acceptsAperture(1));
            ScopePassBridge.preferredOcular(2);
            // 2 is out of range for two oculars, so the requested 0 stands.
            assertEquals(0, ScopePassBridge.resolveOcular(0));
            ScopePassBridge.ocularKinds(List.of(false));
            ScopePassBridge.preferredOcular(0);
            // With only one ocular, the preference is ignored and 3 comes back as given.
            assertEquals(3, ScopePassBridge.resolveOcular(3));
            // A plain sight next to a magnifying one is a reflex view, which takes no magnified aperture.
            ScopePassBridge.ocularKinds(List.of(true, false));
            assertFalse(ScopePassBridge.reflexView());
            ScopePassBridge.preferredOcular(1);
            assertTrue(ScopePassBridge.reflexView() && !ScopePassBridge.acceptsAperture(2));
            // Clears the oculars, so the standalone sight alone makes the reflex view.
            ScopePassBridge.beginFrame();
            ScopePassBridge.standaloneSight(true);
            assertTrue(ScopePassBridge.reflexView() && !ScopePassBridge.acceptsAperture(7));
            ScopePassBridge.beginFrame();
            // A policy that says no refuses every aperture, even with no ocular selected.
            ScopePassBridge.aperturePolicy(() -> false);
            assertFalse(ScopePassBridge.acceptsAperture(7));
        } finally {
            ScopePassBridge.aperturePolicy(() -> true);
            ScopePassBridge.beginFrame();
        }
    }
}
