/*
 * Acts as the mixin config plugin: it filters mixins by name before they apply, and after each of
 * the two Iris carriers applies it rewrites bytecode in the target class. Each matching
 * shader-pack query call gets a static call inserted right after it, and the match counts from
 * both carriers combine into handHookReady.
 */
package dev.veltalio.mixin;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Applies the Iris mixins only when Iris is loaded, and after they are applied routes Iris's
 * shader-pack checks in its hand suppression methods through {@code ShaderCompatibility}.
 */
public final class OptionalMixins implements IMixinConfigPlugin {
    /** True only if both Iris hand hooks were patched exactly once. */
    public static boolean handHookReady;
    private static boolean gameHook, itemHook;

    @Override public void onLoad(String mixinPackage) {}
    @Override public String getRefMapperConfig() { return null; }

    @Override public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Any mixin whose name contains Iris applies only with the iris mod loaded; all others
        // always apply.
        if (mixinClassName.contains("Iris"))
            return FabricLoader.getInstance().isModLoaded("iris");
        return true;
    }

    @Override public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}
    @Override public List<String> getMixins() { return null; }

    @Override public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {}

    @Override public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
        boolean game = mixinClassName.endsWith("IrisGameRendererMixin");
        boolean item = mixinClassName.endsWith("IrisItemInHandMixin");
        if (!game && !item) return;
        int matches = 0;
        for (MethodNode method : targetClass.methods) {
            // The carrier decides which method-name fragment is searched; other methods are left
            // alone.
            if (!method.name.contains(game ? "iris$disableVanillaHandRendering" : "iris$skipTranslucentHands")) continue;
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (insn instanceof MethodInsnNode call
                        && ((call.owner.equals("net/irisshaders/iris/Iris") && call.name.equals("isPackInUseQuick")
                        || call.owner.equals("net/irisshaders/iris/api/v0/IrisApi") && call.name.equals("isShaderPackInUse"))
                        && call.desc.equals("()Z"))) {
                    // Inserted after the call, so the boolean it returned is consumed by
                    // keepIrisHandSuppression, whose result replaces it on the stack.
                    method.instructions.insert(call, new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "dev/veltalio/ShaderCompatibility", "keepIrisHandSuppression", "(Z)Z", false));
                    matches++;
                }
            }
        }
        // Exactly one match sets the flag; zero or several leave it false.
        if (game) gameHook = matches == 1; else itemHook = matches == 1;
        // Recomputed on each postApply, so it only becomes true once both carriers have run and
        // each matched once.
        handHookReady = gameHook && itemHook;
        LoggerFactory.getLogger("VeltaLio")
                .info("Iris late-hand hook {} matches: {}", game ? "game" : "item", matches);
    }
}
