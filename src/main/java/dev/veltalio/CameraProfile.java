/*
 * Defines the two camera presets, each holding an id, a display title and fixed tuning numbers.
 * CameraRig picks FIELDTAPE by identity as the body profile and uses its drop, scaled by settings
 * and sneaking, to lower the lens.
 */
package dev.veltalio;

public enum CameraProfile {
	FIELDTAPE("fieldtape", "Bodycam", 0.035, 18.0, 0.30, 0.48, 0.014, 0.0009),
	TRAILCAM("trailcam", "TrailCam HeadCam", 0.0, 16.0, 0.16, 0.16, 0.006, 0.0003);

	public final String id;
	public final String title;
	public final double drop;
	public final double fovBonus;
	public final double distortion;
	public final double vignette;
	public final double grain;
	public final double chromatic;

	CameraProfile(String id, String title, double drop, double fovBonus, double distortion, double vignette, double grain, double chromatic) {
		this.id = id;
		this.title = title;
		this.drop = drop;
		this.fovBonus = fovBonus;
		this.distortion = distortion;
		this.vignette = vignette;
		this.grain = grain;
		this.chromatic = chromatic;
	}
}
