package dev.veltalio;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

/**
 * Cellular water film on the lens coating. Water moves between cells; it
 * leaves only across the grid edges (drained) or by evaporation.
 */
final class FilmGrid {
    static final int W = 32;
    static final int H = 16;
    static final int N = W * H;
    static final double INITIAL = 0.0032;
    /**
     * Full-coverage volume per cell; thickness is reported relative to this, so 1.0 means an
     * evenly spread initial coat.
     */
    static final double CELL = INITIAL / N;

    private final double[] water = new double[N];
    private final double[] next = new double[N];
    double evaporated;
    double drained;

    void clear() {
        Arrays.fill(water, 0);
        evaporated = drained = 0;
    }

    void fill() {
        Arrays.fill(water, CELL);
    }

    /** Seeded, normalized initial coating; the 0.18 floor keeps every cell wet. */
    void coat(Random random) {
        double sum = 0;
        for (int i = 0; i < N; i++) {
            water[i] = 0.18 + Math.pow(random.nextDouble(), 1.6) * 2.4;
            sum += water[i];
        }
        // Rescales so the total equals INITIAL exactly, e.g. a raw sum of 640 multiplies every
        // cell by 0.0032 / 640.
        for (int i = 0; i < N; i++) water[i] *= INITIAL / sum;
    }

    double wetness(double u, double v) {
        // Readings above one cell share of water saturate at 1.
        return Compat.clamp(water[cell(u, v)] / CELL, 0, 1);
    }

    double volume() {
        double sum = 0;
        for (double v : water) sum += v;
        return sum;
    }

    double coverage() {
        // Starts near 1 after coat or fill and only falls as water drains or evaporates, since
        // deposits are capped by the clamp.
        return Compat.clamp(volume() / INITIAL, 0, 1);
    }

    int cell(double u, double v) {
        // Coordinates outside 0..1 are clamped to the border cells instead of indexing out of
        // range.
        return Compat.clamp((int) (u * W), 0, W - 1) + Compat.clamp((int) (v * H), 0, H - 1) * W;
    }

    void deposit(double u, double v, double amount) {
        water[cell(u, v)] += Math.max(0, amount);
    }

    double take(int cell, double amount) {
        amount = Math.min(water[cell], Math.max(0, amount));
        water[cell] -= amount;
        return amount;
    }

    double available(int cell) { return water[cell]; }

    /**
     * @param gx screen-right gravity tilt
     * @param gy screen-down gravity tilt
     * @param drying evaporation multiplier
     * @param aspect screen width / height, scales horizontal travel
     */
    void update(double dt, double gx, double gy, double drying, double aspect) {
        // Both counters hold only this step's losses, not a running total.
        drained = 0;
        evaporated = 0;
        Arrays.fill(next, 0);
        // The 0.4 floor keeps very narrow aspects from producing huge horizontal speeds.
        double cellXPerSecond = Math.abs(gx) * W / Math.max(0.4, aspect);
        double cellYPerSecond = Math.abs(gy) * H;
        double evaporation = 1 - Math.exp(-0.22 * drying * dt);
        for (int i = 0; i < N; i++) {
            double drop = water[i] * evaporation;
            water[i] -= drop;
            evaporated += drop;
            double normalized = water[i] / CELL;
            // Thicker films move faster; thin ones barely move.
            double mobility = Compat.clamp(normalized * normalized, 0.001, 2.5);
            // Travel is the fraction leaving the cell this step, always below 1, so a cell never
            // sends more than it holds.
            double travel = -Math.expm1(-(cellXPerSecond + cellYPerSecond) * mobility * dt);
            // Travel is split between axes in proportion to their speeds; with no tilt nothing
            // moves.
            double sx = cellXPerSecond + cellYPerSecond > 0
                    ? travel * cellXPerSecond / (cellXPerSecond + cellYPerSecond)
                            : 0;
            double sy = travel - sx;
            next[i] += water[i] * (1 - travel);
            int x = i % W;
            int y = i / W;
            int targetX = x + (gx < 0 ? -1 : 1);
            int targetY = y + (gy < 0 ? -1 : 1);
            // Water pushed past an edge is counted as drained rather than wrapped, which keeps
            // volume accounted for.
            if (targetX >= 0 && targetX < W) next[y * W + targetX] += water[i] * sx;
            else drained += water[i] * sx;
            if (targetY >= 0 && targetY < H) next[targetY * W + x] += water[i] * sy;
            else drained += water[i] * sy;
        }
        // All moves read from water and write to next, so cell order does not bias the flow.
        System.arraycopy(next, 0, water, 0, N);
    }

    /** Writes each cell's normalized thickness to {@code out} as a float. */
    void write(ByteBuffer out) {
        for (double v : water) out.putFloat((float) (v / CELL));
    }
}
