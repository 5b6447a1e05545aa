package dev.veltalio;

/**
 * Lens temperature above the air, 0..1: sunlight warms the glass slowly, and water, rain, airflow
 * and an evaporating film cool it. The drying factor of the wet lens follows that warmth.
 */
public final class LensThermalModel {
	private double temperature;

	public void reset() { temperature = 0.0; }

	public double update(double skyHeat, double rain, double airflow, boolean submerged, double film, double dt) {
		// Full rain leaves 40% of the sky heat as the target; under water it is 0.
		double target = submerged ? 0.0 : Compat.clamp(skyHeat, 0.0, 1.0) * (1.0 - 0.6 * Compat.clamp(rain, 0.0, 1.0));
		// Warming takes about 40 s; cooling is faster in wind, in rain, with a wet film, and
		// fastest under water.
		double rate = target > temperature ? 0.025
				: submerged ? 1.5 : 0.04 + 0.08 * Compat.clamp(airflow, 0.0, 2.0)
						+ 0.1 * Compat.clamp(rain, 0.0, 1.0) + 0.05 * Compat.clamp(film, 0.0, 1.0);
		// -expm1(-x) is 1 - e^-x without loss for small steps, so the result does not depend on
		// frame rate; a dt of 0 or NaN leaves the temperature.
		if (dt > 0.0) temperature += (target - temperature) * -Math.expm1(-dt * rate);
		// The warm glass dries like direct sun; the airflow counts as exposure to moving air.
		return DropPhysics.drying(temperature, !submerged, rain, airflow);
	}
}
