/*
 * Checks that LensGeometry.displayRecorded inverts the lens shader's forward mapping. A local copy
 * of that mapping sends a grid of recorded points to world image points, using the frame shift,
 * roll and pitch the mod derives from a pose. displayRecorded gets only the distortion, aspect,
 * raw pose and optics, and must bring each point back within 1e-5.
 */
package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LensGeometryTest {
    /** The lens shader's mapping as LENS-FORMULA.md writes it: recorded point p to world image point s. */
    private static double[] shader(double px, double py, double k, double a, double roll, double pitch, double sx, double sy) {
        double qx = px - sx, qy = py - sy;
        double rx = qx * a * Math.cos(roll) - qy * Math.sin(roll), ry = qx * a * Math.sin(roll) + qy * Math.cos(roll);
        qx = rx / a; qy = ry + pitch;
        double r2 = (qx * qx * a * a + qy * qy) / (a * a + 1), f = (1 + k * r2) / (1 + k);
        return new double[] {qx * f, qy * f};
    }

    @Test
    void displayRecordedInvertsTheShader() {
        double a = 16 / 9.0;
        // Up to the slider's highest optics (5) the inverse lands far below a pixel.
        for (double optics : new double[] {1, 2, 5}) {
            MotionModel.Pose pose = new MotionModel.Pose(-2.5, 7, 3.5, -0.05, 0.02);
            OpticalMotion.clear();
            MotionModel.Pose optical = OpticalMotion.pose(pose);
            LensGeometry.Point shift = LensGeometry.frameShift(optical, optics, a);
            // The shift must stay within 0.015 either way but have a non-zero y, so the shift term
            // is really exercised.
            assertTrue(Math.abs(shift.x()) <= 0.015 && Math.abs(shift.y()) <= 0.015 && shift.y() != 0);
            // The shader side takes k from the coefficient of the distortion scaled by optics;
            // displayRecorded receives the distortion itself and must rebuild k.
            double distortion = CameraProfile.FIELDTAPE.distortion * optics, k = LensGeometry.coefficient(distortion);
            for (double px = -0.9; px <= 0.9; px += 0.3) for (double py = -0.9; py <= 0.9; py += 0.3) {
                // 0.00016 and 0.00012 turn the optical pose's roll and pitch into the shader's
                // units.
                double[] s = shader(px, py, k, a, optical.roll() * 0.00016, optical.pitch() * 0.00012, shift.x(), shift.y());
                LensGeometry.Point back = LensGeometry.displayRecorded(s[0], s[1], distortion, a, pose, optics);
                assertEquals(px, back.x(), 1e-5);
                assertEquals(py, back.y(), 1e-5);
            }
        }
    }
}
