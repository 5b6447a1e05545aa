package dev.veltalio.mixin;

import net.minecraft.class_276;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a render target's color texture and depth buffer ids. */
@Mixin(class_276.class)
public interface RenderTargetAccessor {
    /**
     * Setter for the colour texture id, used to swap a target's texture.
     */
    @Accessor("colorTextureId") void bodycam$color(int id);
    @Accessor("depthBufferId") int bodycam$depth();
    @Accessor("depthBufferId") void bodycam$depth(int id);
}
