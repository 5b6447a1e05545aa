package dev.veltalio;

public final class HandSwing {
    private HandSwing() {}

    /** Smootherstep of the fractional phase; zero for non-finite or non-positive phases. */
    public static float curve(float sampledPhase) {
        if (!Float.isFinite(sampledPhase) || sampledPhase <= 0.0f) return 0.0f;

        // Only the fractional part is used, so a phase of 2.25 curves like 0.25.
        double phase = sampledPhase - Math.floor(sampledPhase);
        // 6p^5 - 15p^4 + 10p^3: zero slope at both ends, e.g. 0.5 gives 0.5.
        return (float) (phase * phase * phase * (10.0 + phase * (-15.0 + 6.0 * phase)));
    }
}
