package dev.veltalio;

import java.util.Random;

/** Deterministic event scheduler for interference effects. */
public final class InterferenceModel {
    private final Random random;
    private double wait;
    private double elapsed;
    private double duration;
    private double seed;
    private double amplitude;
    private int type;
    private int previousType;

    /** Event type (0 = none), its current envelope strength and a per-event seed in 0..100. */
    public record Event(int type, double strength, double seed) {}

    /** Same seed, same sequence of events. */
    public InterferenceModel(long seed) {
        random = new Random(seed);
        reset();
    }

    public void reset() {
        // First event comes 12 to 32 seconds after reset.
        wait = 12 + random.nextDouble() * 20;
        elapsed = duration = 0;
        type = 0;
    }

    /** Advances the scheduler; the step is clamped to 0.1 seconds. */
    public Event update(double deltaSeconds, double intensity) {
        // Zero intensity cancels any running event, but the wait timer keeps its remaining value.
        if (intensity <= 0) { type = 0; duration = 0; return new Event(0, 0, 0); }
        // Clamping the step keeps a long frame hitch from skipping an entire event.
        deltaSeconds = Compat.clamp(deltaSeconds, 0, 0.1);
        if (type == 0) {
            wait -= deltaSeconds;
            if (wait <= 0) {
                // Never repeats the previous type back to back.
                do type = 1 + random.nextInt(12); while (type == previousType);
                previousType = type;
                // Types 7 and up last longer.
                duration = type >= 7 ? 0.35 + random.nextDouble() * 0.5
                        : 0.12 + random.nextDouble() * 0.3;
                elapsed = 0;
                seed = random.nextDouble() * 100;
                // About 28% of events are strong and may exceed unity; types 4-6 are damped.
                amplitude = random.nextDouble() < 0.28 ? 0.95 + random.nextDouble() * 0.4
                        : 0.42 + random.nextDouble() * 0.35;
                if (type == 4 || type == 5 || type == 6) amplitude *= 0.65;
            }
        } else {
            elapsed += deltaSeconds;
            if (elapsed >= duration) {
                type = 0;
                // Higher intensity shortens the gap; below 0.5 it stops lengthening it.
                wait = (16 + random.nextDouble() * 30) / Math.max(0.5, intensity);
            }
        }
        // A half-sine envelope rises from zero and returns to zero at the event's end.
        double value = type == 0 ? 0
                : Math.sin(Math.PI * elapsed / duration)
                        * Math.min(intensity, 1.5) * amplitude;
        return new Event(type, value, seed);
    }
}
