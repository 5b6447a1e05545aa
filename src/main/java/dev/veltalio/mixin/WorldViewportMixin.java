package dev.veltalio.mixin;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.veltalio.LensRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Viewport calls at the origin on the render thread are offered to
 * {@link LensRenderer#restoreScaledViewport(int, int)}, which may replace them.
 */
@Mixin(RenderSystem.class)
abstract class WorldViewportMixin {
    @Inject(method = "viewport", at = @At("HEAD"), cancellable = true, remap = false)
    private static void bodycam$keepWorldViewport(int x, int y, int w, int h, CallbackInfo ci) {
        // Only full-origin viewports on the render thread are considered; others pass through
        // untouched.
        if (x != 0 || y != 0 || !RenderSystem.isOnRenderThread()) return;
        // Cancelled only when the lens renderer applied its own viewport in place of this one.
        if (LensRenderer.restoreScaledViewport(w, h)) ci.cancel();
    }
}
