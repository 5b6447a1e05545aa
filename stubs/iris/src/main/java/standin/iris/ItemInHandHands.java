// Stand-in for Iris's mixin on the item-in-hand renderer (class_759): the check it adds that skips translucent hands under a pack.
package standin.iris;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.class_759;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_759.class)
public abstract class ItemInHandHands {
    public boolean iris$skipTranslucentHands() { return IrisApi.getInstance().isShaderPackInUse(); }
}
