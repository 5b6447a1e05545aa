/*
 * Brackets fire rendering in its own pose push and pop, lowering and flattening it while active,
 * and scales the colour alpha with a slow flicker.
 */
package dev.veltalio.mixin;

import dev.veltalio.VeltaLio;

import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4603.class)
public abstract class ScreenEffectRendererMixin {
    @Inject(method = "renderFire", at = @At("HEAD"))
    private static void bodycam$lower(class_310 mc, class_4587 pose, CallbackInfo ci) {
        // Pushed unconditionally so the pop at return is always balanced, whether or not the
        // offset is applied.
        pose.method_22903();
        if (VeltaLio.active()) {
            pose.method_22904(0, -0.12, 0);
            // Moves the overlay down 0.12 and squashes its height to 72 percent.
            pose.method_22905(1.0F, 0.72F, 1.0F);
        }
    }
    @Inject(method = "renderFire", at = @At("RETURN"))
    private static void bodycam$restore(class_310 mc, class_4587 pose, CallbackInfo ci) { pose.method_22909(); }
    @ModifyArg(method = "renderFire",
                at = @At(value = "INVOKE",
                         target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;setColor(FFFF)Lcom/mojang/blaze3d/vertex/VertexConsumer;"),
                index = 3)
    private static float bodycam$alpha(float alpha) {
        // Alpha is scaled by 0.56 plus two sine terms, so the factor stays between 0.50 and 0.62;
        // at zero seconds it is 0.56.
        return VeltaLio.active() ? alpha * (float) (0.56 + 0.035 * Math.sin(VeltaLio.RIG.seconds * 7.3)
                + 0.025 * Math.sin(VeltaLio.RIG.seconds * 11.7)) : alpha;
    }
}
