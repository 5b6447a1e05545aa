/*
 * Models landing shock as four independent damped springs. start adds velocity kicks scaled by
 * fall energy and swing amount, advance steps each axis forward in closed form, and pose reports
 * their displacements. Kicks add to the current velocity, so a second landing stacks on one that
 * is still ringing.
 */
package dev.veltalio;

/** Touchdown shock: four damped oscillators. */
final class LandingResponse {
    private final Axis vertical = new Axis(18, 1.00);
    private final Axis pitch = new Axis(24, 0.72);
    private final Axis roll = new Axis(27, 0.62);
    private final Axis yaw = new Axis(22, 0.78);

    void reset() { vertical.reset(); pitch.reset(); roll.reset(); yaw.reset(); }

    void start(double energyBlocks, int seed, double landingForward, double swingAmount) {
        energyBlocks = Compat.clamp(energyBlocks, 0, 3.4);
        swingAmount = Compat.clamp(swingAmount, 0, 1.5);
        // Jitter stays in 0.92..1.0; with seed 0 it is 0.96, roll gets no kick (sin 0 is 0) and
        // yaw gets 0.17 * energy * 42 * swingAmount.
        double jitter = 0.96 + 0.04 * Math.sin(seed * 2.39996);
        vertical.impulse(-(0.006 + 0.025 * energyBlocks) * jitter * swingAmount * 18 * Math.E);
        pitch.impulse((0.25 + 0.65 * energyBlocks) * jitter
                * (landingForward < -0.5 ? -0.55 : 1) * swingAmount * 30);
        roll.impulse((0.10 + 0.30 * energyBlocks) * Math.sin(seed * 2.39996) * swingAmount * 38);
        yaw.impulse(0.17 * energyBlocks * Math.cos(seed * 1.7) * swingAmount * 42);
    }

    void advance(double dt) {
        if (!Double.isFinite(dt) || dt <= 0) return;
        vertical.step(dt); pitch.step(dt); roll.step(dt); yaw.step(dt);
    }

    MotionModel.Pose pose() { return new MotionModel.Pose(pitch.x, yaw.x, roll.x, vertical.x, 0); }

    private static final class Axis {
        final double omega, damping; double x, v;
        Axis(double omega, double damping) { this.omega = omega; this.damping = damping; }
        void reset() { x = v = 0; }
        void impulse(double delta) { v += delta; }
        void step(double dt) {
            // Uses the exact solution over dt rather than a stepwise estimate, so large frame
            // times stay bounded; damping 1 needs its own branch because w would be 0 there.
            double decay = Math.exp(-damping * omega * dt), last = x;
            if (damping == 1) {
                double c = v + omega * x;
                x = decay * (x + c * dt);
                v = decay * (v - omega * c * dt);
            } else {
                double w = omega * Math.sqrt(1 - damping * damping);
                double c = Math.cos(w * dt), s = Math.sin(w * dt);
                x = decay * (last * c + (v + damping * omega * last) * s / w);
                v = decay * (v * c - (damping * omega * v + omega * omega * last) * s / w);
            }
        }
    }
}
