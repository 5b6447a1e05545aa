/*
 * Generates random body-disturbance events on a seeded timer and reports each one as a type,
 * strength and seed. update spends the frame time in a loop: while idle it counts down the gap,
 * then rolls severity, amplitude, a type different from the last one, and a duration; while active
 * it advances elapsed until the event ends and a new gap is drawn. Strength uses a smoothstep
 * envelope that rises over the first 20% and falls over the last 30%.
 */
package dev.veltalio;

import java.util.Random;

public final class BodyInterference {
	private final Random random;
	private double remaining;
	private double elapsed;
	private double duration;
	private double amplitude;
	private double seed;
	private int type;
	private int previous;

	public BodyInterference(long seed) {
		this.random = new Random(seed);
		reset();
	}

	public void reset() {
		previous = 0;
		type = 0;
		duration = 0.0;
		elapsed = 0.0;
		remaining = 3.0 + random.nextDouble() * 5.0;
	}

	public InterferenceModel.Event update(double dt, double intensity) {
		// Zero, negative or non-finite intensity cancels any event and sets the gap to four
		// seconds.
		if (!Double.isFinite(intensity) || intensity <= 0.0) {
			type = 0;
			duration = 0.0;
			elapsed = 0.0;
			remaining = 4.0;
			return new InterferenceModel.Event(0, 0.0, 0.0);
		}
		intensity = Math.min(1.5, intensity);
		if (!Double.isFinite(dt) || dt < 0.0) dt = 0.0;
		// A gap longer than two seconds drops the current event instead of replaying it.
		if (dt > 2.0) {
			type = 0;
			remaining = 4.0;
			dt = 0.0;
		}

		while (dt > 0.0) {
			if (type != 0) {
				double step = Math.min(dt, duration - elapsed);
				elapsed += step;
				dt -= step;
				if (elapsed >= duration - 1.0E-9) {
					type = 0;
					// The next gap shrinks with intensity: at 1.0 it is 6–20 divided by 1.5, so 4
					// to about 13.3 seconds.
					remaining = (6.0 + random.nextDouble() * 14.0) / (0.5 + intensity);
				}
				continue;
			}

			double step = Math.min(dt, remaining);
			remaining -= step;
			dt -= step;
			if (remaining > 1.0E-9) break;

			double severity = random.nextDouble();
			amplitude = severity < 0.4
					? 0.25 + random.nextDouble() * 0.35
					: severity < 0.75
					? 0.75 + random.nextDouble() * 0.4
					: severity < 0.93 ? 1.35 + random.nextDouble() * 0.45 : 2.05 + random.nextDouble() * 0.35;
			do {
				// Severe rolls (0.75 and up) pick types 13–20, others 1–20, and the draw repeats
				// until it differs from previous.
				type = severity >= 0.75 ? 13 + random.nextInt(8) : 1 + random.nextInt(20);
			} while (type == previous);
			previous = type;
			seed = random.nextDouble() * 100.0;
			duration = severity < 0.4 ? 0.22 + random.nextDouble() * 0.4 : 0.6 + random.nextDouble() * 0.7;
			elapsed = 0.0;
		}

		if (type == 0) return new InterferenceModel.Event(0, 0.0, seed);
		double phase = elapsed / duration;
		double envelope = smooth(phase / 0.2) * smooth((1.0 - phase) / 0.3);
		return new InterferenceModel.Event(type, envelope * amplitude * intensity, seed);
	}

	private static double smooth(double x) {
		x = Compat.clamp(x, 0.0, 1.0);
		return x * x * (3.0 - 2.0 * x);
	}
}
