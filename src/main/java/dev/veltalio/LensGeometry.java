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
        // Example: lateral 0.05 at optics 1 and aspect 16/9 gives 0.05 * 0.2 / 1.78 ≈ 0.0056;
        // vertical 0.1 gives 0.02, held to 0.015.
        return new Point(Compat.clamp(pose.lateral() * 0.2 * optics / aspect, -0.015, 0.015),
                Compat.clamp(pose.vertical() * 0.2 * optics, -0.015, 0.015));
    }

    /** Where world image point (x, y) in NDC shows on the recorded frame: the inverse of the mapping above. */
    public static Point displayRecorded(double x, double y, double distortion, double aspect, MotionModel.Pose pose, double optics) {
        // Once this frame's pose is cached, the pose argument is not read.
        MotionModel.Pose optical = OpticalMotion.pose(pose);
        double k = coefficient(distortion), a = aspect;
        // At most 4 * 0.00016 = 0.00064 radians of roll and 4 * 0.00012 = 0.00048 of pitch.
        double roll = Compat.clamp(optical.roll(), -4.0, 4.0) * 0.00016;
        double pitch = Compat.clamp(optical.pitch(), -4.0, 4.0) * 0.00012;
        Point shift = frameShift(optical, optics, aspect);
        // Radial: q = l s with r2(q) = l² r2(s), so l solves k r2(s) l³ + l - (1 + k) = 0 (Newton from l = 1).
        double kr = k * (x * x * a * a + y * y) / (a * a + 1), l = 1;
        // At a corner r2(s) = 1, so kr = k and l = 1 is already exact; four steps run with no
        // convergence test.
        for (int i = 0; i < 4; i++) l -= (kr * l * l * l + l - 1 - k) / (3 * kr * l * l + 1);
        double qx = x * l, qy = y * l;
        // The forward steps are undone in reverse: radial, then pitch, then roll, then the shift.
        qy -= pitch;
        double cos = Math.cos(-roll), sin = Math.sin(-roll), ax = qx * a;
        return new Point((ax * cos - qy * sin) / a + shift.x(), ax * sin + qy * cos + shift.y());
    }
}
