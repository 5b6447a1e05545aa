/*
 * Smooths a focus distance by easing its reciprocal, clamped to 0.25–64, toward each new sample
 * exponentially; the first sample after reset is taken directly.
 */
package dev.veltalio;

public final class AimDepth {
	private double inverse;

	public void reset() { inverse = 0.0; }

	public double update(double distance, double dt) { return update(distance, dt, 0.055); }

	public double update(double distance, double dt, double response) {
		double target = 1.0 / Compat.clamp(distance, 0.25, 64.0);
		if (inverse == 0.0) inverse = target;
		else if (Double.isFinite(dt) && dt > 0.0) inverse += (target - inverse) * -Math.expm1(-dt / response);
		return 1.0 / inverse;
	}
}
