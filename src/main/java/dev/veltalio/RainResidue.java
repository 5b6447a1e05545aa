/*
 * Keeps a 192×96 wetness grid with values from 0 to 1 as a sparse set. stroke splats streaks of
 * residue into cells, and update decays them each tick, dropping any that fall below 0.012.
 * wetness samples the grid smoothly, and write packs all of it into a std140 buffer of BYTES
 * length. active lists the nonzero cells densely, and slot maps each cell back to its index in
 * active, or -1, so clear and update touch only live cells.
 */
package dev.veltalio;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** CPU-side rain residue grid; each written float packs six 4-bit cells, four floats per vector. */
public final class RainResidue {
    public static final int W = 192, H = 96, N = W * H;
    public static final int VECTORS = N / 24;
    /**
     * The buffer holds four header floats plus N/6 packed floats: 4 + 3072 = 3076 floats, or 12304
     * bytes, since each vec4 carries 24 cells.
     */
    public static final int BYTES = (4 + VECTORS * 4) * Float.BYTES;
    private final float[] w = new float[N]; private final int[] active = new int[N]; private final int[] slot = new int[N];
    private int count;

    public RainResidue() { Arrays.fill(slot, -1); }
    public int cells() { return count; }
    public void clear() { for (int i = 0; i < count; i++) { w[active[i]] = 0f; slot[active[i]] = -1; } count = 0; }
    public double wetness(double u, double v) {
        if (!Double.isFinite(u + v) || u < 0 || u > 1 || v < 0 || v > 1) return 0;
        // Cell centers sit at (i+0.5)/W, so u=0.5 gives fx=95.5, x0=95 and tx=0.5; the smoothstep
        // below keeps 0.5 and flattens the weights near centers.
        double fx = Math.max(0, Math.min(W - 1, u * W - 0.5)), fy = Math.max(0, Math.min(H - 1, v * H - 0.5));
        int x0 = (int)fx, y0 = (int)fy, x1 = Math.min(W - 1, x0 + 1), y1 = Math.min(H - 1, y0 + 1);
        double tx = fx - x0, ty = fy - y0; tx = tx * tx * (3 - 2 * tx); ty = ty * ty * (3 - 2 * ty);
        return (w[y0 * W + x0] * (1 - tx) + w[y0 * W + x1] * tx) * (1 - ty) + (w[y1 * W + x0] * (1 - tx) + w[y1 * W + x1] * tx) * ty;
    }

    public void update(double dt, double evap) {
        float decay = (float)Math.exp(-dt * (0.75 + Math.max(0.4, evap) * 0.8));
        // Runs backwards so the element swapped in from the tail has already been decayed; its
        // slot is then rewritten to the new index.
        for (int i = count - 1; i >= 0; i--) {
            int c = active[i]; w[c] *= decay;
            if (w[c] < 0.012) { w[c] = 0; slot[c] = -1; active[i] = active[--count]; if (i < count) slot[active[i]] = i; }
        }
    }

    public void stroke(double x0, double y0, double x1, double y1, double radius, double aspect, double seed, double alpha) {
        if (alpha <= 0 || !Double.isFinite(x0 + y0 + x1 + y1 + radius + aspect) || aspect <= 0) return;
        double dx = (x1 - x0) * aspect, dy = y1 - y0, length = Math.hypot(dx, dy);
        if (length < 1e-7) return;
        // Takes about 1.2 samples per cell of grid distance, clamped to 1..96.
        int steps = Math.min(96, Math.max(1, (int)Math.ceil(Math.hypot((x1 - x0) * W, (y1 - y0) * H) * 1.2)));
        double width = radius * (0.25 + 0.06 * Math.sin(seed + y1 * 137.0)), strength = Math.min(0.9, 0.2 + radius * 28.0);
        for (int s = 0; s <= steps; s++) {
            double t = s / (double)steps, x = x0 + (x1 - x0) * t, y = y0 + (y1 - y0) * t;
            double wobble = Math.sin(y * 283.0 + seed) * width * 0.23; x += (dy / length) * wobble / aspect; y -= (dx / length) * wobble;
            double rx = Math.max(0.58, width * W / aspect), ry = Math.max(0.58, width * H), cx = x * W - .5, cy = y * H - .5;
            for (int py = Math.max(0, (int)(cy - ry * 2)), last = Math.min(H - 1, (int)Math.ceil(cy + ry * 2)); py <= last; py++)
                for (int px = Math.max(0, (int)(cx - rx * 2)), endX = Math.min(W - 1, (int)Math.ceil(cx + rx * 2)); px <= endX; px++) {
                    double nx = (px - cx) / rx, ny = (py - cy) / ry, d = nx * nx + ny * ny; if (d > 4) continue;
                    // Gaussian falloff; cells past two radii (d>4) or below 0.012 are skipped, so
                    // they never enter active.
                    int c = py * W + px; float v = (float)(strength * Math.exp(-d * 1.9)); if (v < 0.012) continue;
                    if (slot[c] < 0) { slot[c] = count; active[count++] = c; }
                    // Overlap keeps the maximum plus 2.5% of the new value, so repeated strokes
                    // slowly build up but stay at or below 1.
                    w[c] = Math.min(1f, Math.max(w[c], v) + v * 0.025f);
                }
        }
    }

    public void write(ByteBuffer std140, double fog) {
        std140.putFloat((float)fog).putFloat(count).putFloat(W).putFloat(H);
        for (int i = 0; i < N; i += 6) {
            // six cells quantized to 4 bits each, packed into one float value
            int r = 0;
            // A value of 0.5 gives round(7.5)=8. The packed integer stays below 2^24, so the float
            // holds it exactly.
            for (int c = 0; c < 6; c++) r |= Math.min(15, Math.round(w[i + c] * 15f)) << (c * 4);
            std140.putFloat(r);
        }
    }
}
