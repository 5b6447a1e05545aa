package dev.veltalio.mixin;

import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Empty carrier: when it is applied, {@link OptionalMixins#postApply} patches Iris's vanilla hand
 * suppression check in the target class.
 */
@Mixin(value = class_757.class, priority = 500)
public abstract class IrisGameRendererMixin {}
