/*
 * Computes the render size as the display size times a scale clamped to 1..4, lowered further so
 * neither side exceeds maximum and floored to at least 1. For example, 1920×1080 at scale 2 with
 * maximum 3000 uses scale 1.5625 and gives 3000×1687.
 */
package dev.veltalio;

/** Whole-pixel render size: requested scale clamped to 1..4 and to the maximum dimension. */
public record RenderResolution(int width, int height) {
    public static RenderResolution plan(int displayWidth, int displayHeight, double requestedScale, int maximum) {
        if (displayWidth <= 0 || displayHeight <= 0 || maximum <= 0) throw new IllegalArgumentException("Invalid framebuffer size");
        double scale = Double.isFinite(requestedScale) ? Compat.clamp(requestedScale, 1.0, 4.0) : 1;
        scale = Math.min(scale, Math.min((double)maximum / displayWidth, (double)maximum / displayHeight));
        return new RenderResolution(Math.max(1, (int)Math.floor(displayWidth * scale)), Math.max(1, (int)Math.floor(displayHeight * scale)));
    }
}
