// Stand-in for Iris's mixin on the game renderer (class_757): the check it adds that turns the vanilla hand pass off under a pack.
package standin.iris;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_757.class)
public abstract class GameRendererHands {
    public boolean iris$disableVanillaHandRendering() { return IrisApi.getInstance().isShaderPackInUse(); }
}
