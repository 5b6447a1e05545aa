package dev.veltalio;

/**
 * The player's surroundings for one frame: in water, eyes under water, swimming, climbing and the
 * hurt timer (ticks left of the last hit, which rises on a new hit).
 */
public record MotionContext(boolean water, boolean submerged, boolean swimming, boolean climbing, int hurtTicks) {
	/** Dry land, no hit: what a caller without a player passes. */
	public static final MotionContext NONE = new MotionContext(false, false, false, false, 0);
}
