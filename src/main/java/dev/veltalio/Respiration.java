/*
 * Advances a breathing state on each update. load chases the current effort, while debt grows with
 * squared effort and with each jump and recovers at rest. phase is integrated at rate(), which,
 * like amplitude(), rises linearly with load and debt.
 */
package dev.veltalio;

/** Breathing model tracking exertion load, oxygen debt, a quasi-periodic phase, rate and amplitude. */
public final class Respiration {
    private boolean ready, grounded; private double load, debt, phase;
    public void reset() { ready = false; grounded = false; phase = load = debt = 0; }

    public void update(MotionModel.Input in, MotionContext c, double dt) {
        // Steps over 0.05 s are clamped, so one long frame cannot jump the state.
        if (!Double.isFinite(dt) || dt <= 0) return; dt = Math.min(.05, dt);
        if (!ready) { ready = true; grounded = in.grounded(); }
        boolean athletic = !in.freeFlight() || c.water();
        double top = 5.6, effort = athletic ? Math.min(1, Math.max(0, in.speed() / top)) * (in.sprinting() ? 1 : .30) : 0;
        if (c.water()) effort = Math.min(1, Math.min(1, Math.max(0, in.speed() / top)) * .75 + Math.abs(in.verticalSpeed()) * .07);
        if (athletic && !c.water() && grounded && !in.grounded() && in.verticalSpeed() > .5) {
            debt = Math.min(1, debt + (in.sprinting() ? .048 : .033)); load = Math.min(1, load + .11);
        }
        grounded = in.grounded();
        // Load rises with a 2.8 s time constant and falls with a 10 s one.
        load += (effort - load) * -Math.expm1(-dt / (effort > load ? 2.8 : 10));
        debt = Math.max(0, Math.min(1, debt + dt * (.032 * effort * effort - .018 * (1 - effort))));
        phase += dt * rate() * (1 + .045 * Math.sin(phase * .173 + debt * 2));
    }
    public double rate() { return 1.35 + 1.25 * load + .95 * debt; }
    public double amplitude() { return 1 + .75 * load + .85 * debt; }
    public double phase() { return phase; }
    public double debt() { return debt; }
}
