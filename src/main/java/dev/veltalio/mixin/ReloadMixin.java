/*
 * Hooks the head of reloadShaders, so LensRenderer.close runs before any of the reload body does,
 * on every shader reload.
 */
package dev.veltalio.mixin;

import dev.veltalio.LensRenderer;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Closes the lens renderer whenever shaders are reloaded. */
@Mixin(class_757.class)
public abstract class ReloadMixin {
    @Inject(method = "reloadShaders", at = @At("HEAD"))
    private void bodycam$reload(CallbackInfo ci) { LensRenderer.close(); }
}
