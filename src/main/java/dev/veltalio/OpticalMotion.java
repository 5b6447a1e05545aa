package dev.veltalio;

/**
 * The part of the rig's pose the lens pass shows: roll, pitch and the vertical and lateral sway
 * (for the frame shift); yaw only turns the view. Worked out once after each clear() (the rig's
 * update) and kept, so every stage of one frame sees the same value.
 */
public final class OpticalMotion {
    private static MotionModel.Pose cached;

    private OpticalMotion() {
    }

    public static void clear() { cached = null; }

    public static MotionModel.Pose pose(MotionModel.Pose pose) {
        // Yaw is set to 0; until clear(), later calls return this first pose whatever they pass.
        if (cached == null) cached = new MotionModel.Pose(pose.pitch(), 0.0, pose.roll(), pose.vertical(), pose.lateral());
        return cached;
    }
}
