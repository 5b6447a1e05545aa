/*
 * Wraps the whole hand render in a pushed pose that holds the rig's breathing offset, and passes
 * the attack animation value through HandSwing.curve while active.
 */
package dev.veltalio.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.veltalio.VeltaLio;
import dev.veltalio.HandSwing;
import dev.veltalio.MotionModel;
import dev.veltalio.ScopePassBridge;

import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_746;
import net.minecraft.class_759;

import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Applies the rig's hand breathing offset around hand rendering and reshapes the attack animation
 * through {@link HandSwing#curve(float)}.
 */
@Mixin(class_759.class)
public class HandSwingMixin {
    @WrapMethod(method = "renderHandsWithItems")
    private void veltalio$breath(float partialTick, class_4587 pose, class_4597.class_4598 buffers,
                                  class_746 player, int packedLight, Operation<Void> original) {
        MotionModel.Pose breath = VeltaLio.RIG.handBreathing;
        // When inactive, on the secondary pass or with a zero pose, the original runs with no
        // push, so nothing changes.
        if (!VeltaLio.active() || ScopePassBridge.secondary() || breath.equals(MotionModel.Pose.ZERO)) {
            original.call(partialTick, pose, buffers, player, packedLight);
            return;
        }
        pose.method_22903();
        try {
            pose.method_22904(breath.lateral(), breath.vertical(), 0);
            // Pitch and roll are given in degrees and converted; yaw stays zero.
            pose.method_22907(new Quaternionf().rotationXYZ(
                    (float) Math.toRadians(breath.pitch()), 0f, (float) Math.toRadians(breath.roll())));
            original.call(partialTick, pose, buffers, player, packedLight);
        } finally { pose.method_22909(); }
    }

    @ModifyExpressionValue(method = "renderHandsWithItems",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/client/player/LocalPlayer;getAttackAnim(F)F"))
    private float veltalio$swing(float attackAnim) {
        return VeltaLio.active() ? HandSwing.curve(attackAnim) : attackAnim;
    }
}
