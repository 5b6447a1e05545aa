/*
 * Drives a hosted world through ticks and frames and checks the rendered camera against the eye.
 * Walking keeps the camera below the eye by the profile's drop and sways it, a block just under
 * the eye pushes it up, standing still still moves it, and a hop first tips the view up and then
 * nods it down. Every check goes through step(), which ticks, moves the player, waits until 60 ms
 * have passed since the previous frame, renders, and reads the camera back. lastFrame carries the
 * time of the previous frame from one call to the next.
 */
package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.junit.jupiter.api.Test;

class CameraMountTest {
    private long lastFrame;

    /**
     * A tick (the host then moves the player by dy and dz) and a frame at least 60 ms after the last, so the rig steps
     * by its fixed 1/60 s; returns the rendered camera's height over the eye, its side offset and its extra pitch.
     */
    private double[] step(class_310 mc, double dy, double dz, boolean onGround) throws InterruptedException {
        mc.tick();
        class_746 p = mc.field_1724;
        p.y += dy;
        p.z += dz;
        p.motion = new class_243(0, dy, dz);
        p.onGround = onGround;
        // Sleeps the rest of the 60 ms plus 1 ms, so integer division cannot leave the gap short.
        // For example, 20 ms after the last frame this sleeps 40 + 1 = 41 ms. Once 60 ms or more
        // have passed, or on the first call when lastFrame is 0, the value is negative and becomes
        // 0.
        Thread.sleep(Math.max(0, (lastFrame + 60_000_000L - System.nanoTime()) / 1_000_000L + 1));
        lastFrame = System.nanoTime();
        mc.frame();
        class_243 camera = mc.field_1773.method_19418().method_19326();
        // The pitch in degrees comes from the forward vector's height: a y of -0.5 gives asin(0.5)
        // = 30.
        double pitch = Math.toDegrees(Math.asin(-mc.field_1773.method_19418().forwards().y));
        return new double[]{camera.field_1351 - p.y - p.eyeHeight, camera.field_1352 - p.x, pitch - p.pitch};
    }

    @Test
    void mountDropsSwaysBreathesPitchesOnJumpsAndLandingsAndKeepsOutOfWalls() throws InterruptedException {
        class_310 mc = Host.world();
        // The pitch bounds start at 99 and -99, so the first sample replaces both.
        double drop = CameraProfile.FIELDTAPE.drop, sum = 0, side = 0, minPitch = 99, maxPitch = -99;
        for (int i = 0; i < 12; i++) {
            // Walks 0.22 per tick along z while on the ground.
            double[] s = step(mc, 0, 0.22, true);
            if (i == 0) assertEquals(-drop, s[0], 1e-6, "first frame: the bare drop below the eye");
            sum += s[0];
            side = Math.max(side, Math.abs(s[1]));
            minPitch = Math.min(minPitch, s[2]);
            maxPitch = Math.max(maxPitch, s[2]);
        }
        assertEquals(-drop, sum / 12, 0.01, "walking: below the eye by the drop");
        // The side offset must exceed 2.5e-4 and the pitch must vary by more than 0.2 degrees.
        assertTrue(side > 2.5e-4 && maxPitch - minPitch > 0.2, "walking sways: " + side + ", " + (maxPitch - minPitch));

        // A block whose top is 2 cm under the eye: the lowered mount would sit inside it.
        class_746 p = mc.field_1724;
        mc.field_1687.setBlock((int) Math.floor(p.x), 65, (int) Math.floor(p.z), true);
        p.y = 64.4;
        double[] wall = step(mc, 0, 0, true);
        // The camera must stay at or above the block's top at 66.
        assertTrue(p.y + p.eyeHeight + wall[0] >= 66.0, "kept out of the block: " + wall[0]);

        // A fresh world, so that neither the block nor the walking carries into the idle checks.
        mc = Host.world();
        double[][] still = new double[12][];
        for (int i = 0; i < still.length; i++) still[i] = step(mc, 0, 0, true);
        assertTrue(Math.abs(still[11][2] - still[1][2]) > 0.005 && Math.abs(still[11][0] - still[1][0]) > 1e-4,
                () -> "standing still breathes: " + Arrays.deepToString(still));
        double before = still[11][2], lowest = before, highest = before;
        // Rise and fall are symmetric, so the hop ends at its starting height; only the last step
        // touches the ground.
        double[] hop = {0.42, 0.33, 0.25, 0, -0.25, -0.33, -0.42};
        for (int i = 0; i < hop.length; i++) lowest = Math.min(lowest, step(mc, hop[i], 0, i == hop.length - 1)[2]);
        for (int i = 0; i < 4; i++) highest = Math.max(highest, step(mc, 0, 0, true)[2]);
        assertTrue(lowest < before - 0.09, "the jump tips the view up: " + (lowest - before));
        assertTrue(highest > before + 0.2, "the landing nods it down: " + (highest - before));
    }
}
