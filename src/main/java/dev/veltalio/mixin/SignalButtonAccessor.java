/*
 * Generates a getter for class_4185's onPress field, typed as class_4185.class_4241.
 */
package dev.veltalio.mixin;

import net.minecraft.class_4185;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a button's private press handler. */
@Mixin(class_4185.class)
public interface SignalButtonAccessor {
    @Accessor("onPress")
    class_4185.class_4241 bodycam$press();
}
