package dev.veltalio.mixin;

import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;

/** Empty carrier: {@link OptionalMixins#postApply} patches Iris's translucent hand check in the target class. */
@Mixin(value = class_759.class, priority = 500)
public abstract class IrisItemInHandMixin {}
