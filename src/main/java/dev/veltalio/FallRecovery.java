/*
 * Turns a fall into a smoothed downward camera offset: while airborne, a peak dip grows with fall
 * distance, and after landing it eases back to zero. That target drives a critically damped spring
 * whose value is returned. update() keeps this state across calls and advances it by delta each
 * time.
 */
package dev.veltalio;

/** Spring-smoothed camera dip while falling and its recovery after landing. */
final class FallRecovery {
    private double value;
    private double velocity;
    private double peak;
    /**
     * Starts past any recovery, so the first frame shows no dip.
     */
    private double contactAge = 10.0;
    private boolean grounded = true;

    void reset() {
        peak = velocity = value = 0;
        contactAge = 10;
        grounded = true;
    }

    /** Advances the dip for the current fall distance and returns the smoothed offset. */
    double update(MotionModel.Input in, MotionContext context, double startFall, double delta) {
        boolean suspended = in.freeFlight() || context.water() || context.climbing();
        double fall = 0;
        if (!suspended && !in.grounded()) {
            // Falls under 3 give no dip and falls of 15 or more the full 0.28, with smoothstep
            // between; for example 9 gives 0.14.
            double r = Compat.clamp((startFall - 3) / 12, 0, 1);
            peak = Math.max(peak, 0.28 * r * r * (3 - 2 * r));
            fall = -peak;
        } else {
            // Landing restarts the recovery clock.
            if (in.grounded() && !grounded && !suspended) contactAge = 0;
            contactAge += delta;
            // Recovery waits 0.10 s and then takes 0.47 + 1.7 × peak seconds, so bigger dips take
            // longer to recover.
            double r = Compat.clamp((contactAge - 0.10) / (0.47 + peak * 1.7), 0, 1);
            fall = suspended ? 0 : -peak * (1 - r * r * r * (r * (r * 6 - 15) + 10));
            if (r == 1 || suspended) peak = 0;
        }
        grounded = in.grounded();
        double frequency = 13.5;
        double decay = Math.exp(-frequency * delta);
        double carried = velocity + frequency * value;
        // Exact critically damped spring step toward the target.
        value = decay * (value + carried * delta);
        velocity = decay * (velocity - frequency * carried * delta);
        // These two lines pull the spring toward the fall target over the step.
        value += fall * (1 - decay * (1 + frequency * delta));
        velocity += fall * frequency * frequency * delta * decay;
        return value;
    }
}
