/*
 * Hooks the head of class_746's respawn method, so CameraSignal.requestRespawn is called before
 * any of the respawn body runs, on every respawn of that player.
 */
package dev.veltalio.mixin;

import dev.veltalio.CameraSignal;

import net.minecraft.class_746;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_746.class)
public abstract class RespawnSignalMixin {
    /** Requests a camera signal respawn whenever the local player respawns. */
    @Inject(method = "respawn", at = @At("HEAD"))
    private void veltalio$reconnect(CallbackInfo ci) {
        CameraSignal.requestRespawn();
    }
}
