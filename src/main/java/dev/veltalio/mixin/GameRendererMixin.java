package dev.veltalio.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.veltalio.Fov;
import dev.veltalio.LensRenderer;

import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Joins the wider FOV and the lens passes to the game renderer's frame. */
@Mixin(class_757.class)
public abstract class GameRendererMixin {
    /** At RETURN, so the bonus applies to the FOV the game settled on; the boolean marks the world projection. */
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void bodycam$fov(class_4184 camera, float partialTick, boolean useFovSetting, CallbackInfoReturnable<Double> cir) {
        // cancellable = true is required for any change to the return value through cir.
        Fov.apply(cir, useFovSetting);
    }

    /** Around the level render: the lens pass takes this frame's matrices before the world and the world image after it. */
    @WrapOperation(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_761;renderLevel(Lnet/minecraft/class_9779;ZLnet/minecraft/class_4184;Lnet/minecraft/class_757;Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V"))
    private void bodycam$lens(class_761 levelRenderer, class_9779 tick, boolean outline, class_4184 camera, class_757 renderer,
                              Matrix4f view, Matrix4f projection, Operation<Void> original) {
        // Runs first, so the matrices it takes are this frame's and not the last.
        LensRenderer.beforeWorld(view, projection);
        // The level is drawn only through this call; it must run exactly once, between the two
        // lens hooks.
        original.call(levelRenderer, tick, outline, camera, renderer, view, projection);
        LensRenderer.afterWorld();
    }

    /** After the hands, so the sensor pass grades the hands with the world. */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_757;renderItemInHand(Lnet/minecraft/class_4184;FLorg/joml/Matrix4f;)V", shift = At.Shift.AFTER))
    private void bodycam$sensor(class_9779 tick, CallbackInfo ci) {
        // shift AFTER runs this once the hand render call has returned.
        LensRenderer.afterHands();
    }
}
