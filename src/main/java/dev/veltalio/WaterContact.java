/*
 * Clamps a frame time to the range 0 to 0.10 seconds, and scores a water impact from 0 to 1 that
 * stays 0 unless the visibility, speed and fall checks pass and the speed-derived safe drop
 * exceeds the fall plus 0.12.
 */
package dev.veltalio;

final class WaterContact {
    private WaterContact() {}

    static double stepSeconds(double elapsedSeconds) {
        return Double.isFinite(elapsedSeconds) ? Math.min(0.10, Math.max(0.0, elapsedSeconds)) : 0.0;
    }

    static double splashStrength(
        boolean waterVisible,
        boolean submerged,
        double verticalSpeed,
        double horizontalSpeedX,
        double fallDistance
    ) {
        if (!waterVisible || submerged
            || !Double.isFinite(verticalSpeed + horizontalSpeedX + fallDistance)
            || verticalSpeed < 9.0
            || fallDistance < 0.0) {
            return 0.0;
        }
        double increment = Math.min(7.0, Math.max(0.0, horizontalSpeedX)) * 0.1;
        double impactSpeed = verticalSpeed * 0.6 + increment;
        double safeDrop = impactSpeed * impactSpeed / (2.0 * 9.81);
        double above = safeDrop - fallDistance - 0.12;
        if (above <= 0.0) {
            return 0.0;
        }
        // For example, vertical 10, horizontal 5 and fall 1 give impact 6.5, safe drop about 2.15
        // and excess 1.03, so the result is 0.41 times 0.33, about 0.14.
        return Math.min(1.0, above / 2.5) * Math.min(1.0, (verticalSpeed - 8.0) / 6.0);
    }
}
