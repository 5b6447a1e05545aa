/*
 * Holds per-frame static state for scope optic rendering and answers whether a magnified aperture
 * pass may run. beginFrame resets the state. The setters record ocular choice and aperture scaling
 * but are ignored while secondary() reports true. beginRim and rimPoint build a support function
 * that fittedRadius uses to keep the aperture inside the scope body. Two boolean queries against
 * com.raiiiden.taczso.PipScopeRenderer are looked up once at class initialization through
 * OptionalBooleanQuery.
 */
package dev.veltalio;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/** Scope Overhaul's two queries are optional and every failure retains the original optic. */
public final class ScopePassBridge {
    private static BooleanSupplier aperturePolicy = () -> true, inlineReusePolicy = () -> true;
    /**
     * Ocular indices use -1 for none; for each direction, rimSupport holds the largest projection
     * of any rim point.
     */
    private static volatile int selectedOcular = -1, preferredOcular = -1; private static final float DEFAULT_APERTURE_SCALE = .97f; private static float apertureScale = DEFAULT_APERTURE_SCALE, apertureTrim = 1f; private static final int RIM_DIRECTIONS = 24; private static final float[] RIM_X = new float[RIM_DIRECTIONS], RIM_Y = new float[RIM_DIRECTIONS], rimSupport = new float[RIM_DIRECTIONS]; private static boolean rimReady, closedRimExtension, standaloneSight; private static GlassRadius glassRadius; private static List<Boolean> scopeOculars = List.of();
    static { for (int i = 0; i < RIM_DIRECTIONS; i++) { double a = Math.PI * 2 * i / RIM_DIRECTIONS; RIM_X[i] = (float)Math.cos(a); RIM_Y[i] = (float)Math.sin(a); } }
    private static final OptionalBooleanQuery SECONDARY = find("isRenderingPip");
    private static final OptionalBooleanQuery OWNER = find("isPipTakingMagnification");

    public static void aperturePolicy(BooleanSupplier policy) { aperturePolicy = Objects.requireNonNull(policy); }
    public static void inlineReusePolicy(BooleanSupplier policy) { inlineReusePolicy = Objects.requireNonNull(policy); }
    public static boolean canReuseInlineProjection() { return inlineReusePolicy.getAsBoolean(); }
    /**
     * Clears every per-frame value and the glass measure, restoring an aperture scale of 0.97 and
     * a trim of 1.
     */
    public static void beginFrame() { preferredOcular = -1; selectedOcular = -1; scopeOculars = List.of(); apertureScale = DEFAULT_APERTURE_SCALE; apertureTrim = 1f; rimReady = false; closedRimExtension = false; standaloneSight = false; endGlass(); }
    public static void selectedOcular(int ocular) { if (!secondary()) selectedOcular = ocular; }
    public static void preferredOcular(int ocular) { if (!secondary()) preferredOcular = ocular; } public static void apertureScale(float scale) { if (!secondary()) apertureScale = scale; } public static float apertureScale() { return apertureScale; } public static void apertureTrim(float scale) { if (!secondary()) apertureTrim = scale; } public static float apertureTrim() { return apertureTrim; } public static void closedRimExtension(boolean disabled) { closedRimExtension = disabled; } public static boolean skipsClosedRimExtension() { return closedRimExtension; } public static void standaloneSight(boolean value) { standaloneSight = value; } @FunctionalInterface public interface GlassRadius { float measure(Object ocular, float x, float y); } public static void beginGlass(GlassRadius measure) { glassRadius = measure; } public static void endGlass() { glassRadius = null; } public static float glassRadius(Object ocular, float x, float y) { return glassRadius == null ? 0f : glassRadius.measure(ocular, x, y); }
    /**
     * rimPoint skips non-finite points, so rimReady becomes true only once a finite point has been
     * added after beginRim.
     */
    public static void beginRim() { rimReady = false; Arrays.fill(rimSupport, Float.NEGATIVE_INFINITY); } public static void rimPoint(float x, float y) { if (!Float.isFinite(x) || !Float.isFinite(y)) return; for (int i = 0; i < RIM_DIRECTIONS; i++) rimSupport[i] = Math.max(rimSupport[i], x * RIM_X[i] + y * RIM_Y[i]); rimReady = true; }
    public static float fittedRadius(float inscribedX, float inscribedY, float interiorRadius, float nativeSafeRadius, float measuredGlassRadius) {
        if (Float.isFinite(measuredGlassRadius) && measuredGlassRadius > 1f) {
            // With a measured glass radius of 100 and an interior of 90: clearance is 0.6,
            // safeGlass 99.4, glass 90 and target min(90.9, 99.4)=90.9.
            float clearance = Math.max(.35f, measuredGlassRadius * .006f), safeGlass = measuredGlassRadius - clearance, glass = Math.min(interiorRadius, safeGlass), target = Math.min(glass * 1.01f, safeGlass);
            // Support minus the center's projection is the center's distance to the rim in each
            // direction. The minimum gives the widest circle that fits, kept 0.75 inside it.
            if (!rimReady) return target; float bodyRadius = Float.POSITIVE_INFINITY; for (int i = 0; i < RIM_DIRECTIONS; i++) bodyRadius = Math.min(bodyRadius, rimSupport[i] - inscribedX * RIM_X[i] - inscribedY * RIM_Y[i]); return Float.isFinite(bodyRadius) && bodyRadius > .75f ? Math.min(target, bodyRadius - .75f) : target;
        }
        // Without a rim or a glass measurement, the result is min(interior, nativeSafe) times
        // apertureScale.
        if (!rimReady) return Math.min(interiorRadius, nativeSafeRadius) * apertureScale();
        float bodyRadius = Float.POSITIVE_INFINITY; for (int i = 0; i < RIM_DIRECTIONS; i++) bodyRadius = Math.min(bodyRadius, rimSupport[i] - inscribedX * RIM_X[i] - inscribedY * RIM_Y[i]);
        if (!Float.isFinite(bodyRadius) || bodyRadius <= 0) return Math.min(interiorRadius, nativeSafeRadius) * apertureScale();
        // A body larger than the interior lets the radius grow halfway toward it, but by at most
        // 1%: interior 50 and safe 60 give min(50.5, 55)=50.5.
        float safeRadius = bodyRadius - Math.max(.75f, bodyRadius * .004f); if (safeRadius > interiorRadius) return Math.min(interiorRadius * 1.01f, interiorRadius + (safeRadius - interiorRadius) * .5f);
        return Math.max(0f, Math.min(safeRadius, Math.min(interiorRadius, nativeSafeRadius) * apertureScale()));
    }
    public static void ocularKinds(List<Boolean> kinds) { if (!secondary()) scopeOculars = kinds; }
    /**
     * The preferred ocular wins only when it indexes the list and the list has more than one
     * entry.
     */
    public static int resolveOcular(int selected) { return preferredOcular >= 0 && scopeOculars.size() > 1 && preferredOcular < scopeOculars.size() ? preferredOcular : selected; }
    /**
     * Reflex view means a standalone sight, or a preferred ocular that is a false entry while some
     * entry is true.
     */
    public static boolean reflexView() { int index = resolveOcular(-1); return standaloneSight || index >= 0 && !scopeOculars.get(index) && scopeOculars.contains(Boolean.TRUE); }

    public static boolean acceptsAperture(int reference) {
        if (!magnifiedPassAllowed()) return false;
        int selected = resolveOcular(selectedOcular); if (selected < 0) return true;
        // A reference matches the ocular number or its 8-bit complement: selected 0 accepts 1 or
        // 254, and no selection accepts any reference.
        int ocular = selected + 1; return reference == ocular || reference == (~ocular & 255);
    }
    public static boolean magnifiedPassAllowed() { return aperturePolicy.getAsBoolean() && !reflexView(); }
    private static OptionalBooleanQuery find(String name) { return OptionalBooleanQuery.find(ScopePassBridge.class.getClassLoader(),
            "com.raiiiden.taczso.PipScopeRenderer", name, true, e -> VeltaLio.LOG.warn("Scope Overhaul query failed: {}; retaining native optics until restart", name, e)); }
    public static boolean installed() { return SECONDARY.available(); }
    public static boolean ownsOptics() { return OWNER.get(); }
    public static boolean secondary() { return SECONDARY.get(); }
}
