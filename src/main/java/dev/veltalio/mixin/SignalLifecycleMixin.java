package dev.veltalio.mixin;

import dev.veltalio.CameraSignal;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the camera signal observe the client at the end of every tick. */
@Mixin(class_310.class)
public abstract class SignalLifecycleMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void bodycam$signalLifecycle(CallbackInfo ci) {
        // Runs at the tail of every client tick.
        CameraSignal.observe();
    }
}
