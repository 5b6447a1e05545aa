/*
 * Wraps the cover radius read inside captureCover of a class targeted by name. @Pseudo lets the
 * mixin load without that class, and require = 0 lets the injection match nothing without failing.
 */
package dev.veltalio.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.veltalio.VeltaLio;
import dev.veltalio.ScopePassBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Limits the inline scope pass's captured cover radius to the lens radius
 * while the magnified pass is allowed.
 */
@Pseudo
@Mixin(targets = "com.raiiiden.taczso.inline.InlineScopePass", remap = false)
public abstract class ExternalInlineApertureMixin {
    @Shadow private static float lensR;

    @ModifyExpressionValue(
        method = "captureCover",
        at = @At(
            value = "INVOKE",
            target = "Lcom/raiiiden/taczso/inline/InlineScopePass;coverRadius()F"
        ),
        require = 0,
        remap = false
    )
    private static float bodycam$containMagnifiedWorld(float coverRadius) {
        // An inactive mod or a secondary pass also leaves the value as read; for example, cover
        // 1.4 with lensR 1.0 yields 1.0, while cover 0.8 stays 0.8.
        if (!VeltaLio.active() || ScopePassBridge.secondary() || !ScopePassBridge.magnifiedPassAllowed())
            return coverRadius;
        return Math.min(coverRadius, lensR);
    }
}
