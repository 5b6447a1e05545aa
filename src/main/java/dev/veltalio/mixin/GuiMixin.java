package dev.veltalio.mixin;

import dev.veltalio.CameraSignal;
import dev.veltalio.VeltaLio;
import dev.veltalio.LensGeometry;
import dev.veltalio.LensRenderer;
import dev.veltalio.RecorderOverlay;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Moves the crosshair to the projected aim point, mapped through the lens's display mapping when the
 * lens renders, or hides it when the settings say so.
 */
@Mixin(class_329.class)
public abstract class GuiMixin {
    /**
     * Set only when a pose push happened, so the return hook pops exactly what the head hook
     * pushed.
     */
    @Unique private boolean bodycam$pushed;

    @Inject(method = "renderCrosshair", at = @At("HEAD"), cancellable = true)
    private void bodycam$aim(class_332 g, class_9779 tick, CallbackInfo ci) {
        // Reset first so an earlier cancel or return never leaves a stale true.
        bodycam$pushed = false;
        if (VeltaLio.active() && !VeltaLio.settings().showCrosshair) { ci.cancel(); return; }
        // Leaves the crosshair in place while the debug screen is shown.
        if (!VeltaLio.active() || class_310.method_1551().method_53526().method_53536()) return;
        class_243 p = VeltaLio.project(VeltaLio.RIG.aimPoint);
        double x = p.field_1352, y = p.field_1351;
        // A non-finite projection would translate the crosshair off screen, so it stays centred.
        if (!Double.isFinite(x) || !Double.isFinite(y)) return;
        if (LensRenderer.canRender() && !LensRenderer.unavailable) {
            class_310 mc = class_310.method_1551();
            LensGeometry.Point xy = LensGeometry.displayRecorded(x, y,
                    VeltaLio.profile().distortion * VeltaLio.settings().optics,
                    (double) mc.method_22683().method_4489() / mc.method_22683().method_4506(),
                    VeltaLio.RIG.pose, VeltaLio.settings().optics);
            x = xy.x(); y = xy.y();
        }
        g.method_51448().method_22903();
        // x and y are NDC offsets; half the GUI size turns them into pixels, with y negated
        // because GUI y grows downward.
        g.method_51448().method_22904(x * g.method_51421() * 0.5, -y * g.method_51443() * 0.5, 0);
        bodycam$pushed = true;
    }

    @Inject(method = "renderCrosshair", at = @At("RETURN"))
    private void bodycam$aimEnd(class_332 g, class_9779 tick, CallbackInfo ci) {
        if (bodycam$pushed) { g.method_51448().method_22909(); bodycam$pushed = false; }
    }

    /** At the end of the HUD, so the recording overlay and the reconnect signal sit above it. */
    @Inject(method = "render", at = @At("TAIL"))
    private void bodycam$overlay(class_332 g, class_9779 tick, CallbackInfo ci) {
        if (VeltaLio.active() && VeltaLio.settings().recordingOverlay) RecorderOverlay.draw(g);
        CameraSignal.drawReconnect(g);
    }
}
