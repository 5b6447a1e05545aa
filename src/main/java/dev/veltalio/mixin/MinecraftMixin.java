/*
 * Calls VeltaLio.tick once at the end of every client tick, after the game's own tick work for
 * that frame.
 */
package dev.veltalio.mixin;

import dev.veltalio.VeltaLio;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MinecraftMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void bodycam$key(CallbackInfo ci) {
        VeltaLio.tick();
    }
}
