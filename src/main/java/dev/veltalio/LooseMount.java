package dev.veltalio;

/**
 * Roll of a loosely mounted camera: turning swings it outward on an underdamped spring, and it
 * settles back at the return speed. Disabled, the swing eases to 0 without overshoot.
 */
public final class LooseMount {
	private double roll, velocity, lastYaw;
	private boolean started;

	public void reset() { roll = velocity = 0.0; started = false; }

	/** Returns the extra roll in degrees; a non-positive dt holds the current roll. */
	public double update(boolean enabled, double yawDegrees, double dt, double strength, double returnSpeed) {
		// The first update has no previous yaw, so it sees no turn.
		double turn = started ? MotionModel.wrap(yawDegrees - lastYaw) : 0.0;
		lastYaw = yawDegrees;
		started = true;
		// lastYaw is already updated, so a turn during a held frame is never applied later.
		if (!(dt > 0.0)) return roll;
		if (!enabled) {
			velocity = 0.0;
			// Time constant about 1/6 s; the snap below ends the tail of tiny values.
			roll *= Math.exp(-dt * 6.0);
			if (Math.abs(roll) < 1.0e-4) roll = 0.0;
			return roll;
		}
		// A turn of 90 degrees per second leans the camera 1.8 degrees at strength 1, at most 8.
		double target = Compat.clamp(-turn / dt * 0.02 * strength, -8.0, 8.0);
		// Spring frequency 5 rad/s at return speed 1 (0.1..5), damping 0.3 so it swings a few times.
		double w = 5.0 * Compat.clamp(returnSpeed, 0.1, 5.0);
		// Substeps of at most 1/240 s keep the semi-implicit step stable at the fastest return speed.
		int n = (int) Math.ceil(dt * 240.0);
		// Example: dt = 1/60 gives n = 4 substeps of 1/240 s; the count grows with dt.
		double h = dt / n;
		for (int i = 0; i < n; i++) {
			// Velocity first, then roll from the new velocity: the semi-implicit order the step
			// size above relies on.
			velocity += ((target - roll) * w * w - 2.0 * 0.3 * w * velocity) * h;
			roll += velocity * h;
		}
		return roll;
	}
}
