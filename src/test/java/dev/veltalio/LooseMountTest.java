/*
 * Feeds LooseMount.update a scripted yaw at a fixed 60 Hz step and checks the roll it returns. A
 * higher return speed must settle sooner, and disabling must ease the roll to zero without
 * crossing it. The first argument turns the mount on or off, the second is the yaw, the third the
 * step, and the last the return speed.
 */
package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LooseMountTest {
    private static final double DT = 1 / 60.0;

    /** Turns at 120 degrees per second for a second, then holds; returns the seconds until the roll stays under 0.01. */
    private static double settle(LooseMount mount, double returnSpeed) {
        // yaw += 2 per 1/60 s gives 120 degrees per second over the 60 steps.
        double yaw = 0, settled = 0, peak = 0;
        for (int i = 0; i < 60; i++) peak = Math.max(peak, Math.abs(mount.update(true, yaw += 2, DT, 1, returnSpeed)));
        assertTrue(peak > 1.0, "turning swings the camera");
        // settled becomes the time of the last step whose roll is still at least 0.01, so a dip
        // followed by a rebound counts as unsettled; holding lasts up to 900 steps (15 s).
        for (int i = 1; i <= 900; i++) if (Math.abs(mount.update(true, yaw, DT, 1, returnSpeed)) >= 0.01) settled = i * DT;
        // One more update must be near zero, so a mount that never settles fails instead of
        // returning 15.
        assertEquals(0, mount.update(true, yaw, DT, 1, returnSpeed), 0.01);
        return settled;
    }

    @Test
    void swingSettlesAtTheReturnSpeed() {
        assertTrue(settle(new LooseMount(), 3) < settle(new LooseMount(), 1));
    }

    @Test
    void disabledEasesToZeroWithoutSwinging() {
        LooseMount mount = new LooseMount();
        double yaw = 0, roll = 0;
        // 30 steps of 3 degrees (180 degrees per second) build up a roll whose sign is kept.
        for (int i = 0; i < 30; i++) roll = mount.update(true, yaw += 3, DT, 2, 1);
        double sign = Math.signum(roll);
        for (int i = 0; i < 120; i++) {
            // The yaw keeps turning while disabled; each step must keep the sign, without
            // overshooting past zero, and never grow.
            double next = mount.update(false, yaw += 3, DT, 2, 1);
            assertTrue(next * sign >= 0 && Math.abs(next) <= Math.abs(roll));
            roll = next;
        }
        assertEquals(0, roll, 1e-3);
    }
}
