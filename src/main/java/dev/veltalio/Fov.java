package dev.veltalio;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class Fov {
    public static void apply(CallbackInfoReturnable<Double> cir, boolean compiled) {
        // Secondary passes and non-world projections keep the vanilla FOV.
        if (ScopePassBridge.secondary()) return;
        // An uncompiled projection is left unchanged.
        if (!compiled) return;
        // Spyglass zoom keeps its own FOV.
        if (VeltaLio.active() && !class_310.method_1551().field_1724.method_31550()) {
            double fov = cir.getReturnValue();
            int configured = class_310.method_1551().field_1690.method_41808().method_41753();
            // Values close to the configured FOV snap back to it.
            if (VeltaLio.settings().stableFov && fov >= configured * 0.72) fov = configured;
            // The bonus fades below 70 and is skipped under 35; the result never drops below the
            // input and is capped at 115 unless the input already exceeds it.
            if (fov >= 35) fov = Math.max(fov, Math.min(115, fov + VeltaLio.profile().fovBonus * VeltaLio.settings().wideAngle * Math.min(1, fov / 70.0)));
            cir.setReturnValue(fov);
            // The rig keeps the final FOV so later stages use the same value.
            VeltaLio.RIG.opticalFov = fov;
        }
    }
}
