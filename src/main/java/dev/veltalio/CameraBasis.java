/*
 * Writes a rotation's forward, up and left axes into vectors the caller passes in; update uses -Z
 * forward and -X left, updateLegacy uses the opposite signs, and both rotate +Y for up.
 */
package dev.veltalio;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CameraBasis {
	private CameraBasis() {}

	public static void update(Quaternionf rotation, Vector3f forward, Vector3f up, Vector3f left) {
		set(rotation, forward, up, left, -1);
	}

	public static void updateLegacy(Quaternionf rotation, Vector3f forward, Vector3f up, Vector3f left) {
		set(rotation, forward, up, left, 1);
	}

	private static void set(Quaternionf rotation, Vector3f forward, Vector3f up, Vector3f left, int sign) {
		forward.set(0.0F, 0.0F, sign).rotate(rotation);
		up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
		left.set(sign, 0.0F, 0.0F).rotate(rotation);
	}
}
