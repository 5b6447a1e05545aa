/*
 * Hooks the head of a by-name target's static run method and, only when renderTarget equals 2,
 * passes destination to LensRenderer.externalBackgroundFromScope. The other arguments are unused,
 * and nothing cancels, so the original run still executes.
 */
package dev.veltalio.mixin;

import dev.veltalio.LensRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.raiiiden.taczso.inline.WorldBlur", remap = false)
public abstract class ExternalScopeBackgroundMixin {
    @Inject(method = "run", at = @At("HEAD"), remap = false, require = 0)
    private static void bodycam$background(
        int renderTarget, int destination, int sourceColor, int sourceDepth,
        float width, float height, CallbackInfo ci
    ) {
        if (renderTarget == 2) LensRenderer.externalBackgroundFromScope(destination);
    }
}
