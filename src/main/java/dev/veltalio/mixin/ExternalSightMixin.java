/*
 * Changes how an optional scope renderer draws its oculars while VeltaLio is active. The renderer
 * is targeted by name and marked pseudo, so the game still loads when that class is absent. No
 * state is kept here: the hooks read VeltaLio and ScopePassBridge. Two shared tests decide which
 * renderer steps are skipped or zeroed: one for a closed scope on the primary pass, one for the
 * two first-person display constants. The aimedOcular hook records the chosen ocular in
 * ScopePassBridge, the computeOcularGeometry hook rewrites locals just before the geometry object
 * is built, and the prepareScopeGlass wrap then receives the fitted radius.
 */
package dev.veltalio.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.ref.LocalFloatRef;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.veltalio.ExternalScopeMask;
import dev.veltalio.VeltaLio;
import dev.veltalio.LensRenderer;
import dev.veltalio.ScopePassBridge;

import java.util.List;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_811;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adapts the optional external scope renderer when it is loaded. Closed scopes have their glass, rim
 * extension and scope passes suppressed; open magnifiers get their aperture refitted against the lens.
 */
@Pseudo @Mixin(targets = "com.raiiiden.taczso.PipLensRenderer", remap = false)
public abstract class ExternalSightMixin {
    /**
     * Runs right after the renderer sets its stencil function and reads the reference then current
     * in ExternalScopeMask; only values of 128 or more are handed to LensRenderer.
     */
    @Inject(method = "render", remap = false,
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;stencilFunc(III)V", shift = At.Shift.AFTER))
    private static void bodycam$observeGlass(CallbackInfo ci) {
        int reference = ExternalScopeMask.currentReference();
        if (reference >= 128) LensRenderer.captureExternalScope(reference);
    }

    /**
     * With require set to 0 the hook is dropped without error if extendOcularStencil is absent;
     * when applied, it cancels that method at its head for a first-person optic whenever the
     * bridge skips the closed rim extension.
     */
    @Inject(method = "extendOcularStencil", require = 0, at = @At("HEAD"), cancellable = true, remap = false)
    private static void bodycam$skipClosedRim(CallbackInfo ci, @Local(argsOnly = true) class_811 display) {
        if (bodycam$firstPersonOptic(display) && ScopePassBridge.skipsClosedRimExtension()) ci.cancel();
    }

    @Inject(method = "aimedOcular", at = @At("RETURN"), cancellable = true, remap = false)
    private static void bodycam$selectedOcular(CallbackInfoReturnable<Integer> cir) {
        int original = cir.getReturnValueI();
        int selected = VeltaLio.active() && !ScopePassBridge.secondary()
                ? ScopePassBridge.resolveOcular(original) : original;
        // The selection is stored in the bridge on every call, even when unchanged, so it always
        // holds the index the renderer will use; the return value is rewritten only when it
        // differs.
        ScopePassBridge.selectedOcular(selected);
        if (selected != original) cir.setReturnValue(selected);
    }

    /** First-person optics of a closed scope report a zero radius; everything else keeps the original. */
    @ModifyExpressionValue(method = "render", remap = false, require = 0,
            at = @At(value = "INVOKE", target = "Lcom/raiiiden/taczso/PipLensRenderer$OcularGeometry;radius()F", ordinal = 0))
    private static float bodycam$keepInactiveGlass(float radius, @Local(argsOnly = true) class_811 display) {
        // Only the first radius() call in render is touched, and a display that is not a
        // first-person optic returns before the closed-scope test.
        if (!bodycam$firstPersonOptic(display)) return radius;
        return bodycam$closedScope() ? 0f : radius;
    }
    /**
     * Refits the ocular geometry: for larger glass the centre is moved to the point on the z = -90 plane
     * that projects onto the glass's screen centre, then the radii are rescaled to the fitted pixel radius.
     */
    @Inject(method = "computeOcularGeometry",
            at = @At(value = "NEW", target = "(FFFFFFFF[FF)Lcom/raiiiden/taczso/PipLensRenderer$OcularGeometry;"), remap = false, require = 0)
    private static void bodycam$fitCircularAperture(CallbackInfoReturnable<?> result,
            @Local(argsOnly = true, index = 1) List<?> ocular, @Local(index = 6) LocalFloatRef cx,
            @Local(index = 7) LocalFloatRef cy, @Local(index = 16) LocalFloatRef stencilRadius,
            @Local(index = 17) float screenX, @Local(index = 18) float screenY,
            @Local(index = 19) LocalFloatRef pixelRadius, @Local(index = 20) LocalFloatRef outerRadius) {
        // Inactive, secondary or reflex passes leave every captured local exactly as the renderer
        // computed it.
        if (!VeltaLio.active() || ScopePassBridge.secondary()
                || ScopePassBridge.reflexView()) return;
        // Read before the radius check; a glass value above 1 switches on both the centre refit
        // and the outer radius update below.
        float glass = ScopePassBridge.glassRadius(ocular, screenX, screenY);
        float radius = stencilRadius.get(), oldRadius = pixelRadius.get();
        // A non-positive stencil or pixel radius leaves the geometry as computed.
        if (radius <= 0f || oldRadius <= 0f) return;
        class_276 target = class_310.method_1551().method_1522();
        // Projection times model-view, so the matrix maps a point at z = -90 straight to clip
        // space.
        Matrix4f transform = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        float x = cx.get(), y = cy.get();
        if (glass > 1f) {
            // Converts the screen centre to normalized device coordinates with field_1482 and
            // field_1481 as extents, e.g. screenX 960 over 1920 gives u = 0.
            float u = 2f * screenX / target.field_1482 - 1f, v = 2f * screenY / target.field_1481 - 1f;
            // Requiring clip.x = u * clip.w and clip.y = v * clip.w at z = -90 yields a*x + b*y =
            // p and c*x + d*y = q, with the z terms times -90 folded into w, p and q.
            float a = transform.m00() - u * transform.m03(), b = transform.m10() - u * transform.m13();
            float c = transform.m01() - v * transform.m03(), d = transform.m11() - v * transform.m13();
            float w = transform.m33() - 90f * transform.m23();
            float p = u * w - (transform.m30() - 90f * transform.m20());
            float q = v * w - (transform.m31() - 90f * transform.m21());
            // Solved by Cramer's rule; a near-zero or non-finite determinant keeps the original
            // centre rather than dividing by it.
            float det = a * d - b * c;
            if (Float.isFinite(det) && Math.abs(det) > 1e-6f) {
                x = (p * d - b * q) / det;
                y = (a * q - p * c) / det;
            }
        }
        // Centre and a point one stencil radius to its right are projected to measure how many
        // pixels that radius spans.
        Vector4f centerClip = transform.transform(new Vector4f(x, y, -90f, 1f));
        Vector4f edgeClip = transform.transform(new Vector4f(x + radius, y, -90f, 1f));
        // A non-positive clip w cannot go through the perspective divide, so the geometry is left
        // untouched.
        if (centerClip.w <= 0f || edgeClip.w <= 0f) return;
        // Half the extent turns an NDC difference into pixels: an offset of 0.1 across 1920 gives
        // 96.
        float dx = (edgeClip.x / edgeClip.w - centerClip.x / centerClip.w) * target.field_1482 * 0.5f;
        float dy = (edgeClip.y / edgeClip.w - centerClip.y / centerClip.w) * target.field_1481 * 0.5f;
        float projected = (float) Math.hypot(dx, dy);
        if (!Float.isFinite(projected) || projected <= 0f) return;
        // The bridge picks the target pixel radius from the old pixel radius, the projected one
        // and the glass, and apertureTrim then scales it.
        float fitted = ScopePassBridge.fittedRadius(screenX, screenY, oldRadius, projected, glass)
                * ScopePassBridge.apertureTrim();
        // The stencil radius scales by the same ratio as the pixels, e.g. radius 0.5 projecting to
        // 96 with fitted 120 becomes 0.625.
        cx.set(x); cy.set(y); stencilRadius.set(radius * fitted / projected); pixelRadius.set(fitted);
        // Only large glass, whose centre was refitted, pins the outer radius to the aperture.
        if (glass > 1f) outerRadius.set(fitted);
    }
    /** While the lens is active on the primary, non-reflex pass, the outer radius is clamped to the pixel radius. */
    @WrapOperation(method = "prepareScopeGlass", require = 0, remap = false,
            at = @At(value = "INVOKE", target = "Lcom/raiiiden/taczso/glass/ScopeGlass;prepareScope(IFFFFFFFFLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)Z"))
    private static boolean bodycam$shadeOnlyAperture(int reference, float x, float y, float z, float radius,
            float screenX, float screenY, float pixelRadius, float outerRadius,
            Matrix4f projection, Matrix4f modelView, Operation<Boolean> original) {
        boolean bodycam = VeltaLio.active() && !ScopePassBridge.secondary()
                && !ScopePassBridge.reflexView();
        // Every argument passes through unchanged except the outer radius, which becomes the pixel
        // radius under these conditions.
        return original.call(reference, x, y, z, radius, screenX, screenY,
                pixelRadius, bodycam ? pixelRadius : outerRadius, projection, modelView);
    }
    /** A closed scope records no lens with the inline pass. */
    @WrapOperation(method = "render", remap = false, require = 0,
            at = @At(value = "INVOKE", target = "Lcom/raiiiden/taczso/inline/InlineScopePass;recordLens(FFFFFFFFLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V"))
    private static void bodycam$recordActiveLens(float x, float y, float z, float radius, float screenX, float screenY,
            float screenRadius, float outerRadius, Matrix4f projection, Matrix4f modelView, Operation<Void> original) {
        if (!bodycam$closedScope()) original.call(x, y, z, radius, screenX, screenY, screenRadius, outerRadius, projection, modelView);
    }
    /** A closed scope prepares no scope glass. */
    @Inject(method = "prepareScopeGlass", cancellable = true, require = 0, remap = false,
            at = @At("HEAD"))
    private static void bodycam$skipClosedGlass(CallbackInfoReturnable<Boolean> result) {
        // Setting a return value on this cancellable callback ends prepareScopeGlass at its head,
        // so none of its body runs.
        if (bodycam$closedScope()) result.setReturnValue(false);
    }
    /** A closed scope keeps the division growth at unity, i.e. its model size. */
    @Inject(method = "divisionGrow", remap = false, require = 0,
            at = @At("HEAD"), cancellable = true)
    private static void bodycam$keepClosedGlassAtModelSize(CallbackInfoReturnable<Float> result) {
        if (bodycam$closedScope()) result.setReturnValue(1f);
    }
    /** A closed scope notes no eyepiece with the inline pass. */
    @WrapOperation(method = "render", remap = false, require = 0,
            at = @At(value = "INVOKE", target = "Lcom/raiiiden/taczso/inline/InlineScopePass;noteEyepiece(FF)V"))
    private static void bodycam$noteOpenEyepiece(float depth, float outerRadius, Operation<Void> original) {
        if (!bodycam$closedScope()) original.call(depth, outerRadius);
    }

    @WrapOperation(method = "render", remap = false, require = 0,
            at = @At(value = "INVOKE", target = "Lcom/raiiiden/taczso/vision/ScopeVision;apply(I)V"))
    private static void bodycam$applyOpenScopeVision(int reference, Operation<Void> original) {
        // The vision call and its reference are dropped for a closed scope.
        if (!bodycam$closedScope()) original.call(reference);
    }

    @Unique
    private static boolean bodycam$closedScope() {
        // Closed means active on the primary pass while the bridge disallows the magnified pass;
        // the glass, lens, eyepiece, division and vision hooks all use this test.
        return VeltaLio.active() && !ScopePassBridge.secondary()
                && !ScopePassBridge.magnifiedPassAllowed();
    }

    @Unique
    private static boolean bodycam$firstPersonOptic(class_811 display) {
        // True only on the active primary pass for either of the two class_811 constants; every
        // other display keeps the renderer's behaviour.
        return VeltaLio.active() && !ScopePassBridge.secondary()
                && (display == class_811.field_4321 || display == class_811.field_4322);
    }
}
