/*
 * Adjusts three static methods of a renderer targeted by name. gunPullback's result is smoothed
 * through static state kept across calls (value, time and rig generation), so decreases ease in
 * while increases apply at once. useInlinePass is forced false when the magnified pass is
 * disallowed or the projection cannot be reused. renderZoomedView is cancelled when the magnified
 * pass is disallowed and otherwise captured for LensRenderer.
 */
package dev.veltalio.mixin;

import dev.veltalio.VeltaLio;
import dev.veltalio.LensRenderer;
import dev.veltalio.ScopePassBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.raiiiden.taczso.PipScopeRenderer", remap = false)
public abstract class ExternalScopePassMixin {
    @Unique
    private static float bodycam$pullback;
    @Unique
    private static long bodycam$pullbackTime;
    @Unique
    private static long bodycam$pullbackGeneration = -1L;

    @Inject(method = "gunPullback", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void bodycam$blendWeaponReturn(CallbackInfoReturnable<Float> result) {
        // Secondary passes neither read nor advance the smoothing state.
        if (ScopePassBridge.secondary()) return;
        if (!VeltaLio.active()) {
            // Zeroing the time makes the first call after reactivation snap to the target.
            bodycam$pullbackTime = 0L;
            return;
        }
        float target = result.getReturnValueF();
        if (!Float.isFinite(target)) return;
        long now = System.nanoTime();
        long generation = VeltaLio.RIG.generation;
        double elapsed = (now - bodycam$pullbackTime) * 1.0e-9;
        // Snap on first use, after a gap over 0.4 s, after a rig generation change, or when the
        // inline projection cannot be reused.
        if (bodycam$pullbackTime == 0L
            || elapsed > 0.4
            || bodycam$pullbackGeneration != generation
            || !ScopePassBridge.canReuseInlineProjection()) {
            bodycam$pullback = target;
        } else if (target < bodycam$pullback) {
            // Decreases ease with a 0.045 s time constant, with elapsed capped at 0.05 s; for
            // example, 0.016 s gives a factor of 1 - e^(-0.356), about 0.30, so 1.0 heading to 0.0
            // becomes 0.70.
            bodycam$pullback += (target - bodycam$pullback)
                * (float) -Math.expm1(-Math.min(0.05, Math.max(0.0, elapsed)) / 0.045);
            // Within 0.0005 of the target the value lands on it exactly, so the override below
            // stops.
            if (bodycam$pullback - target < 0.0005F) bodycam$pullback = target;
        } else {
            bodycam$pullback = target;
        }
        bodycam$pullbackGeneration = generation;
        bodycam$pullbackTime = now;
        if (bodycam$pullback != target) result.setReturnValue(bodycam$pullback);
    }

    @Inject(method = "useInlinePass", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void bodycam$skipClosedProjection(CallbackInfoReturnable<Boolean> result) {
        if (!VeltaLio.active() || ScopePassBridge.secondary()) return;
        if (!ScopePassBridge.magnifiedPassAllowed() || !ScopePassBridge.canReuseInlineProjection())
            result.setReturnValue(false);
    }

    @Inject(method = "renderZoomedView", at = @At("HEAD"), cancellable = true, remap = false)
    private static void bodycam$cleanScope(int reticle, CallbackInfo ci) {
        // Inactive or secondary: capture and let the original render run.
        if (!VeltaLio.active() || ScopePassBridge.secondary()) {
            LensRenderer.captureExternalScope(reticle);
            return;
        }
        // Magnified pass disallowed: cancel without capturing.
        if (!ScopePassBridge.magnifiedPassAllowed()) {
            ci.cancel();
            return;
        }
        LensRenderer.captureExternalScope(reticle);
    }
}
