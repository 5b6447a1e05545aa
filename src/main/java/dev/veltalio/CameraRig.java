/*
 * Runs the per-frame camera simulation and publishes its results in public fields for other code
 * to read. update must be called every frame with the rendered eye and angles. It measures
 * wall-clock time and resets every submodel when the effect turns off, when the player, world or
 * profile changes, or when the position jumps past the distance check. It then clamps the step and
 * feeds it to focus, motion, loose mount, interference, exposure and wet-lens models in that
 * order. Only FIELDTAPE computes an aim point, mount offset, burning, sunlight metering and lens
 * wetness; the other profile just eases exposure toward a light-based target.
 */
package dev.veltalio;

import java.util.Optional;

import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3486;
import net.minecraft.class_3610;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_746;

public final class CameraRig {
	private final MotionModel motion = new MotionModel();
	private final LooseMount looseMount = new LooseMount();
	private final InterferenceModel interference = new InterferenceModel(System.nanoTime());
	private final BodyInterference bodyInterference = new BodyInterference(System.nanoTime());
	/**
	 * Zero means there is no baseline, so the next active frame gets a zero step.
	 */
	private long lastNanos;
	private Object prevPlayer, prevLevel;
	private class_243 previousPosition;
	private CameraProfile previousProfile;
	public MotionModel.Pose pose = MotionModel.Pose.ZERO;
	public InterferenceModel.Event event = new InterferenceModel.Event(0, 0.0, 0.0);
	public double seconds, exposure = 1.0, opticalFov = 90.0, burning, bodyCompression;
	public MotionModel.Pose handBreathing = MotionModel.Pose.ZERO, lookInertia = MotionModel.Pose.ZERO;
	public final SensorModel sensor = new SensorModel();
	public long generation;
	public final WetLensModel wet = new WetLensModel(System.nanoTime());
	private final LensThermalModel thermal = new LensThermalModel();
	/**
	 * Previous-frame lens yaw, vertical sway and vertical velocity, from which the wet lens
	 * derives rates and splash speed.
	 */
	private double lastWetYaw, lastWetVertical, lastWaterVelocity;
	/**
	 * lensSubmerged feeds back into its own threshold, which gives hysteresis.
	 */
	private boolean lastInWater, wetOrientationInitialized, lensSubmerged, wetEnabled;
	private final AimDepth aimDepth = new AimDepth();
	private double aimSampleClock, aimSampleDistance = 64.0;
	/**
	 * Makes deactivation reset once rather than on every inactive frame.
	 */
	private boolean wasActive;
	/** World-space point the lens focuses on. */
	public class_243 aimPoint = class_243.field_1353;
	/** Lens position relative to the rendered eye. */
	public class_243 mountOffset = class_243.field_1353;

	public void update(float partialTicks, class_243 renderedEye, float renderedYaw, float renderedPitch) {
		OpticalMotion.clear();
		long now = System.nanoTime();
		// While inactive, the clock still advances, so reactivation measures a short interval and
		// not the whole idle time.
		if (!VeltaLio.active()) {
			if (wasActive) reset();
			lastNanos = now;
			wasActive = false;
			return;
		}

		class_310 mc = class_310.method_1551();
		class_746 player = mc.field_1724;
		CameraProfile profile = VeltaLio.profile();
		// The reset clears previousPosition, so the jump check is skipped on the first frame
		// afterwards.
		if (prevPlayer != player || prevLevel != mc.field_1687 || previousProfile != profile
				|| (previousPosition != null && previousPosition.method_1025(player.method_19538()) > 64.0)) reset();
		prevPlayer = player;
		prevLevel = mc.field_1687;
		previousProfile = profile;
		previousPosition = player.method_19538();
		wasActive = true;
		// A missing baseline gives zero, and a backwards clock difference is floored at zero.
		double elapsed = lastNanos == 0L || mc.method_1493() ? 0.0 : Math.max(0.0, (now - lastNanos) / 1_000_000_000.0);
		// Bound the physical step to ordinary frame time.
		double dt = profile == CameraProfile.FIELDTAPE
				? (elapsed > 0.05 ? 1 / 60.0 : Math.min(elapsed, 1 / 30.0))
				: Math.min(elapsed, 0.05);
		lastNanos = now;
		// Accumulates the clamped step, so it runs slower than wall time across hitches.
		seconds += dt;

		// The body profile follows the rendered view rather than the player's raw rotation.
		boolean body = profile == CameraProfile.FIELDTAPE;
		float viewYaw = body ? renderedYaw : player.method_36454();
		float viewPitch = body ? renderedPitch : player.method_36455();
		if (body) {
			class_243 direction = class_243.method_1030(renderedPitch, renderedYaw);
			class_243 end = renderedEye.method_1019(direction.method_1021(6.0));
			class_3965 hit = mc.field_1687.method_17742(new class_3959(renderedEye, end,
					class_3959.class_3960.field_17559, class_3959.class_242.field_1348, player));
			// When the hit type is field_1333, the distance is set to 64, which is AimDepth's
			// upper clamp.
			aimSampleDistance = hit.method_17783() == class_239.class_240.field_1333
					? 64.0 : renderedEye.method_1022(hit.method_17784());
			// Shorten the focus distance to the targeted entity's interpolated bounding box.
			double distance = aimSampleDistance;
			if (mc.field_1765 instanceof class_3966 entityHit) {
				class_1297 entity = entityHit.method_17782();
				// The box is shifted by the interpolated position minus the current one, so it
				// matches where the entity is drawn this frame.
				class_238 box = entity.method_5829()
						.method_997(entity.method_30950(partialTicks).method_1020(entity.method_19538()));
				Optional<class_243> intersection = box.method_992(renderedEye, end);
				if (intersection.isPresent()) distance = Math.min(distance, renderedEye.method_1022(intersection.get()));
			}
			// A short low-pass smooths the focus depth while a real depth
			// change can still refocus quickly.
			aimPoint = renderedEye.method_1019(direction.method_1021(
					aimDepth.update(distance, dt, 0.014)));
		}

		class_243 velocity = player.method_18798().method_1021(20.0);
		// Horizontal speed comes from the difference of two position readings times 20, clamped to
		// ±15 per axis, not from the velocity vector.
		double vx = Compat.clamp((player.method_23317() - player.field_6014) * 20.0, -15.0, 15.0);
		double vz = Compat.clamp((player.method_23321() - player.field_5969) * 20.0, -15.0, 15.0);
		double yaw = Math.toRadians(viewYaw);
		boolean free = player.method_6128() || player.method_5681() || player.method_31549().field_7479
				|| player.method_5765();
		// Settings are pushed before each motion update, so changes take effect on the next frame.
		motion.setDirectionStrength(VeltaLio.settings().directionLean);
		motion.setStabilizationSpeed(VeltaLio.settings().stabilizationSpeed);
		motion.setFollowDelay(VeltaLio.settings().followDelay);
		pose = motion.update(new MotionModel.Input(
				Math.hypot(vx, vz), vx * Math.cos(yaw) + vz * Math.sin(yaw),
				velocity.field_1351, viewYaw, viewPitch, player.method_24828(),
				player.method_5624(), player.method_18276(), free,
				vz * Math.cos(yaw) - vx * Math.sin(yaw),
				player.method_23318()), dt, profile, VeltaLio.settings().motion,
				VeltaLio.settings().inertia, VeltaLio.settings().breathing, VeltaLio.settings().impacts,
				new MotionContext(player.method_5799(), player.method_5869(),
						player.method_5681(), player.method_6101(), player.field_6235));
		double loose = looseMount.update(body && VeltaLio.settings().looseMount, viewYaw, dt,
				VeltaLio.settings().looseMountStrength, VeltaLio.settings().looseMountReturnSpeed);
		// Only roll receives the loose-mount angle; the other pose components are copied
		// unchanged.
		if (loose != 0.0) pose = new MotionModel.Pose(pose.pitch(), pose.yaw(), pose.roll() + loose,
				pose.vertical(), pose.lateral());
		bodyCompression = motion.bracing();
		lookInertia = motion.lookInertia();
		handBreathing = motion.handBreathing();
		if (body) {
			boolean low = player.method_20232() || player.method_6128() || player.method_5751() < 0.8;
			// Example: drop 0.035 with height and player factor both 1 while sneaking gives 0.035
			// × 0.65 = 0.02275 downward.
			double drop = low ? 0 : profile.drop * VeltaLio.settings().height * player.method_55693()
					* (player.method_18276() ? 0.65 : 1.0);
			// Project the pose's lateral sway onto the rendered yaw.
			double mountYaw = Math.toRadians(renderedYaw);
			// Low poses keep reduced vertical sway in water and none elsewhere.
			double vertical = low && player.method_5799() ? pose.vertical() * 0.6
					: low ? 0 : pose.vertical();
			// The lateral sway is split by the rendered yaw: at yaw 0 all of it goes to x and none
			// to z.
			mountOffset = new class_243(
					Math.cos(mountYaw) * pose.lateral(), -drop + vertical,
					Math.sin(mountYaw) * pose.lateral());
		}
		// Interference is only generated when experimental features are enabled.
		if (PresentationFeatures.EXPERIMENTAL) {
			// event is only reassigned here, so with experimental features off it keeps its last
			// value. Turning interference off in the config passes intensity 0, which cancels the
			// body event.
			event = profile == CameraProfile.FIELDTAPE
					? bodyInterference.update(dt,
							VeltaLio.config.interferenceEnabled ? VeltaLio.settings().interference : 0.0)
					: interference.update(dt, VeltaLio.settings().interference);
		}
		if (profile == CameraProfile.FIELDTAPE) {
			double fireTarget = player.method_5809() && !player.method_5799() ? 1.0 : 0.0;
			// Burning rises at rate 9 and falls at rate 5. Starting from 0, one 1/60 s frame in
			// fire gives 1 − e^-0.15 ≈ 0.14.
			burning += (fireTarget - burning) * -Math.expm1(-dt * (fireTarget > burning ? 9 : 5));
			LensConfig.ProfileSettings settings = VeltaLio.settings();
			// SolarLens only advances when drops or color-graded post-processing need it;
			// otherwise its state is cleared.
			if (settings.waterDrops || (settings.postProcessing && settings.colorGrade)) {
				SolarLens.update(dt);
			} else SolarLens.reset();
			// Sunlight is metered separately from scene brightness.
			sensor.sunlight(SolarLens.metering());
			sensor.update(dt);
			exposure = sensor.exposure;
			// A NaN condensation also counts as off here. The wet state is cleared once, on the
			// first such frame that still has it enabled or visible.
			if (!settings.waterDrops && !(settings.condensation > 0.0)) {
				if (wetEnabled || wet.visible()) {
					wet.reset();
					thermal.reset();
					lensSubmerged = wetOrientationInitialized = wetEnabled = false;
				}
			} else {
				wet.effects(settings.waterDrops, settings.condensation);
				wetEnabled = true;
				// The wet-lens step comes from raw elapsed time, not the clamped dt.
				double waterDt = WaterContact.stepSeconds(elapsed);
				class_243 lens = renderedEye.method_1019(mountOffset);
				class_2338 eyeBlock = class_2338.method_49638(lens);
				class_3610 eyeFluid = mc.field_1687.method_8316(eyeBlock);
				double surfaceY = eyeBlock.method_10264() + eyeFluid.method_15763(mc.field_1687, eyeBlock);
				double immersion = surfaceY - lens.field_1351;
				// The lens must sit 0.008 below the water surface to become submerged, and it
				// stays submerged until it is 0.008 above.
				lensSubmerged = eyeFluid.method_15767(class_3486.field_15517)
						&& immersion > (lensSubmerged ? -0.008 : 0.008);
				double rain = mc.field_1687.method_8520(class_2338.method_49638(player.method_33571()))
						? mc.field_1687.method_8430(1.0f) : 0.0;
				double yawRate = 0.0;
				if (waterDt > 0.0 && wetOrientationInitialized) {
					// wrap keeps a 360° crossing from looking like a full spin. A 10° change in
					// 1/60 s would be 600°/s and is clamped to 540.
					yawRate = Compat.clamp(MotionModel.wrap(renderedYaw + pose.yaw() - lastWetYaw)
							/ waterDt, -540.0, 540.0);
				}
				double impact = waterDt > 0.0
						? Math.abs(pose.vertical() - lastWetVertical) / waterDt * 0.8 : 0.0;
				// Thermal drying is computed before wet.update because it reads the current film
				// and feeds the same frame.
				double drying = thermal.update(SolarLens.heat, mc.field_1687.method_8430(1.0f),
						Math.hypot(vx, vz) / 5.0, lensSubmerged, wet.film(), waterDt);
				wet.update(new WetLensModel.Input(lensSubmerged, rain, OpticalMotion.pose(pose).roll(), renderedPitch + pose.pitch(), yawRate,
						impact, drying, mc.method_22683().method_4489()
								/ (double) Math.max(1, mc.method_22683().method_4506())), waterDt);
				// A splash fires only on the frame the player enters water while the lens is still
				// above the surface.
				if (waterDt > 0.0 && wetOrientationInitialized && player.method_5799() && !lastInWater
						&& !lensSubmerged) {
					class_2338 feetBlock = player.method_24515();
					class_3610 feetFluid = mc.field_1687.method_8316(feetBlock);
					if (feetFluid.method_15767(class_3486.field_15517)) {
						double clearance = lens.field_1351 - feetBlock.method_10264()
								- feetFluid.method_15763(mc.field_1687, feetBlock);
						// Takes the more downward of last and current vertical velocity: last −6
						// and current −1 give an entering speed of 6.
						double enteringSpeed = Math.max(0.0,
								-Math.min(lastWaterVelocity, velocity.field_1351));
						double strength = WaterContact.splashStrength(true, false,
								enteringSpeed, Math.hypot(vx, vz), clearance);
						wet.splash(strength,
								mc.method_22683().method_4489() / (double) Math.max(1, mc.method_22683().method_4506()));
					}
				}
			}
			// These baselines are stored even when wet effects are off, so re-enabling them has a
			// previous frame to compare against.
			lastWetYaw = renderedYaw + pose.yaw();
			wetOrientationInitialized = true;
			lastWetVertical = pose.vertical();
			lastInWater = player.method_5799();
			lastWaterVelocity = velocity.field_1351;
		} else {
			float light = mc.field_1687.method_22339(player.method_24515()) / 15f;
			// Full light targets 0.94 and darkness 1.06, approached at rate 2.2 per second.
			double target = 0.94 + (1f - light) * 0.12;
			exposure += (target - exposure) * (1.0 - Math.exp(-dt * 2.2));
		}
	}

	/**
	 * Returns every submodel and published field to its initial value and increments generation.
	 * Zeroing lastNanos makes the next active frame's step zero.
	 */
	public void reset() {
		aimDepth.reset();
		aimPoint = class_243.field_1353;
		aimSampleClock = 0.0;
		aimSampleDistance = 64.0;
		wasActive = false;
		mountOffset = class_243.field_1353;
		generation++;
		thermal.reset();
		sensor.reset();
		wet.reset();
		SolarLens.reset();
		lastWaterVelocity = lastWetVertical = lastWetYaw = 0.0;
		wetEnabled = lensSubmerged = wetOrientationInitialized = lastInWater = false;
		looseMount.reset();
		motion.reset();
		interference.reset();
		bodyInterference.reset();
		pose = MotionModel.Pose.ZERO;
		event = new InterferenceModel.Event(0, 0.0, 0.0);
		lastNanos = 0L;
		prevLevel = null;
		prevPlayer = null;
		previousPosition = null;
		previousProfile = null;
		seconds = 0;
		exposure = 1;
		opticalFov = 90;
		bodyCompression = 0;
		burning = 0;
		handBreathing = lookInertia = MotionModel.Pose.ZERO;
	}
}
