package dev.veltalio;

/**
 * The lens pass's mapping, shared with shaders/post/lens.fsh. For an output point p in NDC, with
 * k = coefficient(distortion), aspect a, roll (radians) and pitch from the optical pose and the
 * frame shift:
 *   q = p - shift; q = (x*a, y) rotated by roll (x' = x cos - y sin, y' = x sin + y cos), x' /= a;
 *   q.y += pitch; r2 = (q.x²a² + q.y²) / (a² + 1); s = q * (1 + k*r2) / (1 + k)
 * s is the world image point it samples (corners map to corners). displayRecorded inverts this.
 */
public final class LensGeometry {
    public record Point(double x, double y) {}

    private LensGeometry() {
    }

    /** The radial coefficient the lens shader uses. */
    public static double coefficient(double distortion) { return 0.6 * distortion; }

    /** Sway shifts the frame by a fifth of its size in blocks times the optics, held to ±0.015 NDC. */
    public static Point frameShift(MotionModel.Pose pose, double optics, double aspect) {
        return new Point(Compat.clamp(pose.lateral() * 0.2 * optics / aspect, -0.015, 0.015),
                Compat.clamp(pose.vertical() * 0.2 * optics, -0.015, 0.015));
    }

    /** Where world image point (x, y) in NDC shows on the recorded frame: the inverse of the mapping above. */
    public static Point displayRecorded(double x, double y, double distortion, double aspect, MotionModel.Pose pose, double optics) {
        MotionModel.Pose optical = OpticalMotion.pose(pose);
        double k = coefficient(distortion), a = aspect;
        double roll = Compat.clamp(optical.roll(), -4.0, 4.0) * 0.00016;
        double pitch = Compat.clamp(optical.pitch(), -4.0, 4.0) * 0.00012;
        Point shift = frameShift(optical, optics, aspect);
        // Fixed point: q = s (1 + k) / (1 + k r2(q)), starting at q = s.
        double qx = x, qy = y;
        for (int i = 0; i < 12; i++) {
            double f = (1 + k) / (1 + k * (qx * qx * a * a + qy * qy) / (a * a + 1));
            qx = x * f;
            qy = y * f;
        }
        qy -= pitch;
        double cos = Math.cos(-roll), sin = Math.sin(-roll), ax = qx * a;
        return new Point((ax * cos - qy * sin) / a + shift.x(), ax * sin + qy * cos + shift.y());
    }
}
