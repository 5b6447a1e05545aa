package dev.veltalio;

/** Droplet rules shared by the simulation. */
final class DropPhysics {
    private DropPhysics() {
    }

    /** Liquid mass follows volume, taken as the cube of the radius. */
    static double mass(double radius) {
        return radius * radius * radius;
    }

    /** Rain exposure for a view pitch in degrees: highest looking up, none when looking well down. */
    static double rainExposure(double pitchDegrees) {
        // Exposure is 0.325 looking level and 1 looking straight up, and falls to 0 below about
        // 28.8 degrees down.
        return Compat.clamp(0.325 - 0.675 * Math.sin(Math.toRadians(pitchDegrees)), 0, 1);
    }

    /** Conserves momentum when a drop picks up extra mass. */
    static double velocityAfterPickup(double current, double currentMass, double pickedUpMass) {
        double total = currentMass + pickedUpMass;
        // Zero total mass gives zero velocity instead of dividing by zero.
        return total > 0 ? current * currentMass / total : 0;
    }

    static double mergedRadius(double a, double b) {
        return Math.cbrt(mass(a) + mass(b));
    }

    /** One-dimensional form of the two-dimensional step below. */
    static double velocity(double velocity, double radius, double gravity, double cling, double shake, double delta) {
        double[] next = new double[2];
        velocity(velocity, 0, radius, gravity, 0, cling, shake, delta, next);
        return next[0];
    }

    static void velocity(double ax, double ay, double radius, double gravityX, double gravityY, double cling,
            double shake, double delta, double[] out) {
        // Radius 0.01 is the unit size; mass grows with the cube of size.
        double volume = Math.max(0.1, radius / 0.01);
        double mass = volume * volume * volume;
        // Full shake cuts cling to 1% of its unshaken value.
        double retention = 0.85 * volume * cling * (1 - 0.99 * Compat.clamp(shake, 0, 1));
        double sourceForce = Math.hypot(gravityX, gravityY) * mass;
        double sourceSpeed = Math.hypot(ax, ay);
        // A drop at rest stays put until gravity on its mass beats how strongly it clings.
        if (sourceSpeed < 5.0E-4 && sourceForce <= retention) {
            out[0] = out[1] = 0;
            return;
        }
        // Exponential drag step, independent of the frame rate.
        double k = Compat.clamp(2.5 / (volume * volume), 1.2, 12.0);
        double decay = Math.exp(-k * delta);
        // Response is the integral of the decay over the step, so gravity's push doesn't depend on
        // how finely time is split.
        double response = (1 - decay) / k;
        double velocityX = ax * decay + 0.35 * gravityX * response;
        double velocityY = ay * decay + 0.35 * gravityY * response;
        double speed = Math.hypot(velocityX, velocityY);
        // Moving drops lose only 55% as much speed to cling as drops just breaking loose.
        double loss = 0.35 * retention * (sourceSpeed > 5.0E-4 ? 0.55 : 1) / mass * response;
        // Speed is capped at 0.7 and never turns negative; the direction is kept.
        double nextSpeed = Math.min(0.7, Math.max(0, speed - loss));
        double scale = speed > 0 ? nextSpeed / speed : 0;
        out[0] = velocityX * scale;
        out[1] = velocityY * scale;
    }

    /** Shrinks the squared radius linearly over time, scaled by the drying factor. */
    static double evaporatedRadius(double radius, double dryingFactor, double delta) {
        // Drying factor is held between 0.4 and 3, so drops always evaporate a little.
        double decrease = 7.5e-6 * Compat.clamp(dryingFactor, 0.4, 3) * delta;
        return Math.sqrt(Math.max(0, radius * radius - decrease));
    }

    static double solarAbsorption(double exposure, double sunHeight, double naturalLight) {
        return Compat.clamp(exposure, 0, 1) * Math.sqrt(Compat.clamp(sunHeight, 0, 1))
                * Compat.clamp(naturalLight, 0, 1);
    }

    static double drying(double solar, boolean directSky, double rain, double exposure) {
        double sun = directSky ? Compat.clamp(solar, 0, 1) : 0.0;
        // Result stays between 0.45 and 1.69 because each input is clamped.
        return 0.70 + 0.75 * sun + 0.12 * Compat.clamp(exposure, 0, 2)
                - 0.25 * Compat.clamp(rain, 0, 1);
    }
}
