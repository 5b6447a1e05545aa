/*
 * Turns each frame's movement input into a small camera pose offset by driving five damped springs
 * (pitch, yaw, roll, vertical, lateral) toward targets built from gait, breathing, airborne and
 * landing state, and look rate. The public update overloads all end in the full update, which for
 * the FIELDTAPE profile splits a frame into samples of at most 1/120 s, interpolating yaw and
 * pitch, and runs updateStep once per sample. updateStep keeps state across calls (previous
 * angles, head and body angles, fall tracking, gait phase, filtered speeds) and integrates the
 * springs in substeps. composed and pose then read the spring values and scale them by intensity.
 * reset clears this state, and the next valid step seeds it again from the input.
 */
package dev.veltalio;

/**
 * Spring-based camera motion model: gait bob, landing and jump impulses, breathing and look inertia,
 * integrated in substeps so it follows the frame time.
 */
public final class MotionModel {

    /** Everything the model needs from one frame. */
    public record Input(double speed, double sideways, double verticalSpeed, double yaw, double pitch,
                 boolean grounded, boolean sprinting, boolean crouching, boolean freeFlight,
                 /** forward speed; negative when moving backwards */
                 double forward,
                 /** vertical position, NaN when unknown */
                 double height) {
        /** Derives forward speed from total and sideways speed; height is left unknown. */
        public Input(double speed, double sideways, double verticalSpeed, double yaw, double pitch,
              boolean grounded, boolean sprinting, boolean crouching, boolean freeFlight) {
            // Forward speed is sqrt(max(0, speed² − sideways²)); for example speed 5 and sideways
            // 3 give 4. It is never negative, so this constructor cannot express backpedalling.
            this(speed, sideways, verticalSpeed, yaw, pitch, grounded, sprinting, crouching, freeFlight,
                    Math.sqrt(Math.max(0, speed * speed - sideways * sideways)), Double.NaN);
        }
    }

    /** The pose displacement this frame renders onto. */
    public record Pose(double pitch, double yaw, double roll, double vertical, double lateral) {
        /**
         * Neutral pose returned when there is nothing to add, for example when both intensity and
         * inertia are zero.
         */
        public static final Pose ZERO = new Pose(0, 0, 0, 0, 0);
    }

    /**
     * One axis of the displacement; value and velocity persist between steps and are the only
     * state.
     */
    private static final class Spring {
        double value;
        double velocity;

        /** Exact damped-spring solution when exact; otherwise semi-implicit Euler. */
        void step(double target, double frequency, double damping, double dt, boolean exact) {
            // Euler path: acceleration is ω²(target − value) − 2ζω·velocity, and velocity is
            // updated before value, so the new velocity moves the value.
            if (!exact) {
                velocity += ((target - value) * frequency * frequency
                        - 2.0 * damping * frequency * velocity) * dt;
                value += velocity * dt;
                return;
            }
            // Closed-form underdamped solution relative to the target. It needs damping below 1
            // and a positive frequency; every call site passes damping 0.72 to 0.90, and frequency
            // is at least 20 × 0.1.
            double x = value - target;
            double decay = Math.exp(-damping * frequency * dt);
            double dampedFrequency = frequency * Math.sqrt(1.0 - damping * damping);
            double cos = Math.cos(dampedFrequency * dt), sin = Math.sin(dampedFrequency * dt);
            // With dt = 0 the decay is 1, cos is 1 and sin is 0, so value and velocity come back
            // unchanged.
            value = target + decay * (x * cos + (velocity + damping * frequency * x) * sin / dampedFrequency);
            // Time derivative of the value expression above, evaluated at dt.
            velocity = decay * (velocity * cos - (damping * frequency * velocity + frequency * frequency * x) * sin / dampedFrequency);
        }

        void reset() {
            value = velocity = 0;
        }
    }

    /**
     * pose() reads these five springs into the matching Pose fields, each clamped and scaled by
     * intensity.
     */
    private final Spring pitch = new Spring();
    private final Spring yaw = new Spring();
    private final Spring roll = new Spring();
    private final Spring vertical = new Spring();
    private final Spring lateral = new Spring();
    /**
     * False until the first step with a valid dt, which seeds previous angles, head and body, apex
     * and lagGain from the input.
     */
    private boolean initialized;
    /**
     * The grounded flag from the previous step; comparing it with the input detects takeoff and
     * landing.
     */
    private boolean grounded;
    /**
     * The freeFlight flag from the previous step, used to detect a switch into or out of free
     * flight.
     */
    private boolean free;
    /**
     * Last angles seen, so each step can take its own yaw and pitch deltas.
     */
    private double previousYaw;
    private double previousPitch;
    /**
     * Gait phase in radians; its sine drives roll and sway once per cycle, and its doubled cosine
     * drives bob twice.
     */
    private double phase;
    /**
     * Seconds accumulated from substeps; drives idle sway, breathing noise and the breathing
     * fade-in.
     */
    private double time;
    /**
     * Filtered speeds, normalized by 4.3 so that 4.3 of input speed gives 1.
     */
    private double speed;
    private double forward;
    private double sideways;
    private double upSpeed;
    /**
     * Sprint flag smoothed toward 0 or 1.
     */
    private double sprint;
    /**
     * Largest downward speed seen while airborne.
     */
    private double fallingSpeed;
    /**
     * Drop below apex during the current airborne stretch; cleared once grounded.
     */
    private double fallDistance;
    /**
     * Highest height seen while airborne; NaN when height is unknown.
     */
    private double apex;
    /**
     * Strength and age of the last landing, used for the impact ring in the non-fieldtape profile.
     */
    private double impactEnergy;
    private double impactAge;
    /**
     * Head angles accumulate unwrapped deltas and may exceed ±180; body angles chase them and are
     * compared without wrapping.
     */
    private double bodyYaw;
    private double bodyPitch;
    private double headYaw;
    private double headPitch;
    /**
     * Divides the body follow rate; it eases to 0.35 in free flight, so the body catches up about
     * 2.9 times faster there.
     */
    private double lagGain = 1;
    private double followDelay = 0.08;
    /** 1.25 at the default strength of 1.0. */
    private double directionStrength = 1.25;

    /** Multiplier on the spring frequencies and response speeds; 1 is the default response. */
    private double stabilizationSpeed = 1.0;

    /**
     * Sets the stabilization speed, clamped to 0.1..5; non-finite values reset it to 1.
     */
    public void setStabilizationSpeed(double speed) {
        // The same multiplier is passed on to the situational motion.
        stabilizationSpeed = Double.isFinite(speed) ? Compat.clamp(speed, 0.1, 5.0) : 1.0;
        situations.setResponseSpeed(stabilizationSpeed);
    }

    /** Scales the response to acceleration in the fieldtape profile, clamped to 0..5. */
    public void setDirectionStrength(double strength) {
        // For example, strength 2 stores 2.5.
        directionStrength = Double.isFinite(strength) ? Compat.clamp(strength, 0, 5) * 1.25 : 1.25;
    }

    /** Body follow delay in seconds, 0 to 0.5; zero makes the body follow the head immediately. */
    public void setFollowDelay(double seconds) {
        followDelay = Double.isFinite(seconds) ? Compat.clamp(seconds, 0, 0.5) : 0.08;
    }
    /**
     * Landing count; it seeds the per-landing variation and roll direction.
     */
    private int impacts;
    /**
     * Whether the previous step counted as walking, so onset fires only when walking starts.
     */
    private boolean moving;
    private double breathPhase;
    private double exertion;
    /**
     * Start-of-walk accent set to 1 and decayed by exp(−2.3 h) per substep.
     */
    private double onset;
    /**
     * Seconds since takeoff, and the gait speed kept at takeoff for the jump gait.
     */
    private double airTime;
    private double airGait;
    private final Respiration respiration = new Respiration();
    private Pose handBreathing = Pose.ZERO;

    /**
     * Breathing offset for the hands, computed in the fieldtape profile.
     */
    public Pose handBreathing() {
        // Set during fieldtape steps; it stays at its last value while the other profile runs.
        return handBreathing;
    }

    private Pose lookInertia = Pose.ZERO;
    private double swimPhase;
    private double climbPhase;

    /**
     * Head-versus-body offset computed by the latest pose() call.
     */
    public Pose lookInertia() {
        return lookInertia;
    }
    private final SituationalMotion situations = new SituationalMotion();
    /**
     * Situational offset from the last fieldtape step; composed clamps it per axis.
     */
    private Pose extra = Pose.ZERO;
    /** Landing impact response. */
    private final LandingResponse landing = new LandingResponse();
    /** Brace after a fall. */
    private final FallRecovery recovery = new FallRecovery();
    /** Latest output of the fall recovery. */
    private double bracing;

    /** Brace strength, positive while the recovery pulls down. */
    public double bracing() {
        // The recovery output is negative while pulling down, so −0.02 reports 0.02 and positive
        // values report 0.
        return Math.max(0, -bracing);
    }

    /**
     * Clears motion state but keeps the settings for follow delay, direction strength and
     * stabilization speed. apex becomes NaN so the next airborne height becomes the apex.
     */
    public void reset() {
        respiration.reset();
        handBreathing = lookInertia = Pose.ZERO;
        situations.reset();
        landing.reset();
        recovery.reset();
        bracing = 0;
        extra = Pose.ZERO;
        climbPhase = swimPhase = 0;
        initialized = moving = false;
        airGait = airTime = onset = exertion = breathPhase = 0;
        sprint = upSpeed = sideways = forward = speed = phase = time = 0;
        impactAge = impactEnergy = fallDistance = fallingSpeed = 0;
        apex = Double.NaN;
        impacts = 0;
        headPitch = headYaw = bodyPitch = bodyYaw = 0;
        lagGain = 1;
        pitch.reset();
        yaw.reset();
        roll.reset();
        vertical.reset();
        lateral.reset();
    }

    /** Uses the intensity for both the motion and the look-inertia amount. */
    public Pose update(Input in, double dt, CameraProfile profile, double intensity) {
        // Delegates with the intensity repeated as the inertia scale.
        return update(in, dt, profile, intensity, intensity);
    }

    /** @param inertiaDuration scale of the look-inertia offset, 0 to 5 */
    public Pose update(Input in, double dt, CameraProfile profile, double intensity, double inertiaDuration) {
        // Breathing vibration and impact scale default to 1.0.
        return update(in, dt, profile, intensity, inertiaDuration, 1.0, 1.0);
    }

    public Pose update(Input in, double dt, CameraProfile profile, double intensity,
                       double inertiaDuration, double breathingVibration, double impactScale) {
        // No situational context.
        return update(in, dt, profile, intensity, inertiaDuration, breathingVibration, impactScale, MotionContext.NONE);
    }

    /** @param impactScale scale of the landing, jump and brace impulses, 0 to 5 */
    public Pose update(Input in, double dt, CameraProfile profile, double intensity,
                       double inertiaDuration, double breathingVibration, double impactScale,
                       MotionContext context) {
        // Other profiles and invalid dt take a single step; updateStep then either advances once
        // or only recomposes the pose.
        if (profile != CameraProfile.FIELDTAPE || !Double.isFinite(dt) || dt <= 0) {
            return updateStep(in, dt, profile, intensity, inertiaDuration, breathingVibration,
                    impactScale, context);
        }
        // Frames longer than 0.1 s are cut to 0.1 s. Samples are ceil(dt × 120), so dt 0.02 gives
        // 3 samples.
        dt = Math.min(dt, 0.1);
        int samples = Math.max(1, (int) Math.ceil(dt * 120.0));
        // Before initialization the start equals the current angles, so the first frame turns by
        // zero.
        double startYaw = initialized ? previousYaw : in.yaw;
        double startPitch = initialized ? previousPitch : in.pitch;
        // Wrapped so the sweep takes the short way; start 350 and target 10 give a delta of 20,
        // not −340.
        double yawDelta = wrap(in.yaw - startYaw);
        double pitchDelta = in.pitch - startPitch;

        Pose result = Pose.ZERO;
        // Progress runs from 1/samples to 1, so the last sample lands on the input angles, up to a
        // multiple of 360 in yaw.
        for (int i = 1; i <= samples; i++) {
            double progress = (double) i / samples;
            Input sample = new Input(in.speed, in.sideways, in.verticalSpeed,
                    startYaw + yawDelta * progress, startPitch + pitchDelta * progress,
                    in.grounded, in.sprinting, in.crouching, in.freeFlight, in.forward, in.height);
            result = updateStep(sample, dt / samples, profile, intensity, inertiaDuration,
                    breathingVibration, impactScale, context);
        }
        // Only the pose of the last sample is returned; earlier samples only advance state.
        return result;
    }

    private Pose updateStep(Input in, double dt, CameraProfile profile, double intensity,
                            double inertiaDuration, double breathingVibration, double impactScale,
                            MotionContext context) {
        boolean fieldtape = profile == CameraProfile.FIELDTAPE;
        double directionAmount = fieldtape ? directionStrength : 1.0;
        // Water or climbing is treated as free flight, which suppresses the walking gait, fall
        // tracking, landings and jump kicks.
        if (fieldtape && (context.water() || context.climbing())) {
            in = new Input(in.speed, in.sideways, in.verticalSpeed, in.yaw, in.pitch, in.grounded,
                    in.sprinting, in.crouching, true, in.forward, in.height);
        }
        // Invalid dt recomposes the current state without advancing it.
        if (!Double.isFinite(dt) || dt <= 0) return composed(in, intensity, inertiaDuration, fieldtape);
        // In fieldtape each sample is at most 0.1/12 s, so this cap only limits steps in the other
        // profile.
        dt = Math.min(dt, 0.05);
        if (!initialized) {
            previousYaw = in.yaw;
            previousPitch = in.pitch;
            grounded = in.grounded;
            free = in.freeFlight;
            headYaw = bodyYaw = in.yaw;
            headPitch = bodyPitch = in.pitch;
            // apex may be NaN when the height is unknown.
            apex = in.height;
            lagGain = in.freeFlight ? 0.35 : 1.0;
            initialized = true;
        }

        // Impact scale clamped to 0..5 for kicks, landing and brace.
        double impact = Compat.clamp(impactScale, 0, 5);
        // Speed above 0.4 counts as walking.
        boolean walking = in.speed > 0.4;
        if (fieldtape && walking && !moving && in.grounded && !in.freeFlight) onset = 1;
        moving = walking;
        // Takeoff edge: restart air time and keep the current filtered speed, capped at 1.35, for
        // the airborne gait.
        if (!in.grounded && grounded && !in.freeFlight) {
            airTime = 0;
            airGait = Math.min(speed, 1.35);
        }
        if (!in.grounded) airTime += dt;
        if (in.freeFlight) {
            airGait = airTime = 0;
        }

        // Head turn since the last step and its rate.
        double yawDelta = wrap(in.yaw - previousYaw);
        // Rates are clamped to ±540 and ±360 per second before they shape roll, yaw and pitch
        // targets.
        double pitchDelta = in.pitch - previousPitch;
        double rawYawRate = Compat.clamp(yawDelta / dt, -540, 540);
        double rawPitchRate = Compat.clamp(pitchDelta / dt, -360, 360);
        // Accumulates without wrapping so head and body can be compared directly.
        headYaw += yawDelta;
        headPitch += pitchDelta;
        previousYaw = in.yaw;
        previousPitch = in.pitch;

        if (fieldtape) {
            // Follow rate scales inversely with the delay (0.08 s baseline); zero delay snaps the body to the head.
            double delayRate = 0.08 / Math.max(0.004, followDelay);
            // delayRate is 1 at the default delay and 0.5 at 0.16 s. chase is 11 at rest and rises
            // to 15 at speed 4.3 and above.
            double chase = (11.0 + 4.0 * Compat.clamp(in.speed / 4.3, 0, 1)) * delayRate;
            // lagGain moves toward its target with a time constant of about 1/6 s.
            lagGain += ((in.freeFlight ? 0.35 : 1.0) - lagGain) * -Math.expm1(-dt * 6.0);
            if (followDelay == 0) {
                bodyYaw = headYaw;
                bodyPitch = headPitch;
            } else {
                // Gaps beyond 30 degrees in yaw (12 in pitch) raise the rate; a 50-degree yaw gap
                // adds 0.06 × 20 = 1.2.
                bodyYaw = followLinear(bodyYaw, headYaw, yawDelta,
                        (chase + 0.06 * Math.max(0, Math.abs(bodyYaw - headYaw) - 30.0)) / lagGain, dt);
                bodyPitch = followLinear(bodyPitch, headPitch, pitchDelta,
                        (14.0 * delayRate + 0.10 * Math.max(0, Math.abs(bodyPitch - headPitch) - 12.0)) / lagGain, dt);
            }
        } else {
            // The body stays within ±0.45 yaw and ±0.30 pitch of the head and decays by exp(−65
            // dt), which is a near snap.
            bodyYaw = headYaw + Compat.clamp(bodyYaw - headYaw, -0.45, 0.45)
                    * Math.exp(-dt * 65.0);
            bodyPitch = headPitch + Compat.clamp(bodyPitch - headPitch, -0.30, 0.30)
                    * Math.exp(-dt * 65.0);
        }

        // During free flight, or on a switch in or out of it, fall tracking is cleared and
        // grounded is synced, so no landing or takeoff fires.
        if (in.freeFlight || free != in.freeFlight) {
            fallDistance = fallingSpeed = 0;
            apex = in.height;
            grounded = in.grounded;
        }
        free = in.freeFlight;
        // Airborne outside free flight: track the fastest descent and the drop from the highest
        // point.
        if (!in.grounded && !free) {
            fallingSpeed = Math.max(fallingSpeed, -in.verticalSpeed);
            if (Double.isFinite(in.height)) {
                // The first finite height after a NaN apex becomes the apex.
                apex = Double.isFinite(apex) ? Math.max(apex, in.height) : in.height;
                fallDistance = Math.max(fallDistance, apex - in.height);
            } else {
                // without a height, integrate the falling speed
                fallDistance += Math.max(0.0, -in.verticalSpeed) * dt;
            }
        }
        // Landing edge; grounded still holds the previous step's value here.
        if (in.grounded && !grounded && !free) {
            if (Double.isFinite(in.height) && Double.isFinite(apex)) {
                fallDistance = Math.max(fallDistance, apex - in.height);
            }
            // Example: fallDistance 4 and fallingSpeed 10 give 0.16 + 0.56 + 0.25 = 0.97.
            double hit = Compat.clamp(
                    0.16 + 0.28 * Math.sqrt(Math.max(0, fallDistance)) + 0.025 * fallingSpeed,
                    0.15, 3.4);
            impacts++;
            // A per-landing factor between 0.88 and 1.00.
            double variation = 0.94 + 0.06 * Math.sin(impacts * 2.39996);
            impactEnergy = hit * impact;
            impactAge = 0;
            // Fieldtape hands the impact to the landing response and damps the springs' existing
            // velocities so the two don't stack.
            if (fieldtape) {
                landing.start(hit, impacts, in.forward, impact);
                vertical.velocity *= 0.25;
                pitch.velocity *= 0.35;
                roll.velocity *= 0.45;
            } else {
                // The other profile kicks the spring velocities directly, with signs and sizes
                // varied by the landing count.
                vertical.velocity -= hit * 0.140 * variation * impact;
                pitch.velocity += hit * 2.5 * variation * impact;
                roll.velocity += hit * Math.sin(impacts * 2.39996 + phase * 0.2) * 1.20 * impact;
                yaw.velocity += hit * Math.cos(impacts * 1.7) * 0.30 * impact;
            }
        }
        // Takeoff with upward speed above 0.5 kicks the springs; it runs before grounded is
        // updated below.
        if (!in.grounded && grounded && in.verticalSpeed > 0.5 && !free) {
            vertical.velocity += (fieldtape ? 0.18 : 0.025) * impact;
            pitch.velocity -= (fieldtape ? 7.0 : 0.6) * impact;
            roll.velocity += Math.sin(phase + impacts) * (fieldtape ? 1.8 : 0.25) * impact;
        }
        if (fieldtape) {
            // recovery brace, scaled by the impact amount capped at 1
            bracing = recovery.update(in, context, fallDistance, dt * stabilizationSpeed)
                    * Math.min(1.0, impact);
        }
        // Fall state is cleared only after the landing above has read it.
        if (in.grounded) fallDistance = fallingSpeed = 0;
        if (in.grounded) apex = in.height;
        // Updated last so both edge checks above compare against the previous step.
        grounded = in.grounded;

        // Substeps at 120 per second in fieldtape and 240 otherwise; for example dt 0.02 with 240
        // per second gives 5.
        int steps = Math.max(1, (int) Math.ceil(dt * (fieldtape ? 120 : 240)));
        for (int i = 0; i < steps; i++) {
            double h = dt / steps;
            // Fraction of the gap closed per substep, a time constant of 1/7 s.
            double limitResponse = 1.0 - Math.exp(-h * 7.0);
            double oldForward = forward, oldSide = sideways, oldUp = upSpeed;
            // Filtered speed is capped at 1.7; axis speeds at ±2.5 and vertical at ±45.
            speed += (Math.min(in.speed / 4.3, 1.7) - speed) * limitResponse;
            forward += (Compat.clamp(in.forward / 4.3, -2.5, 2.5) - forward) * limitResponse;
            sideways += (Compat.clamp(in.sideways / 4.3, -2.5, 2.5) - sideways) * limitResponse;
            upSpeed += (Compat.clamp(in.verticalSpeed, -45, 45) - upSpeed) * limitResponse;
            sprint += ((in.sprinting ? 1 : 0) - sprint) * (1 - Math.exp(-h * 8));
            // Accelerations are finite differences of the filtered velocities within this substep.
            double forwardAccel = (forward - oldForward) / h;
            double sideAccel = (sideways - oldSide) / h;
            double verticalAccel = (upSpeed - oldUp) / h;
            time += h;
            impactAge += h;
            double exertIntensity = Math.min(1, speed * (0.35 + 0.65 * sprint));
            if (fieldtape && context.water()) {
                exertIntensity = Math.min(1, in.speed / 4 + Math.abs(upSpeed) * 0.08);
            }
            // Fieldtape takes its breath phase from the respiration model; the other profile
            // advances its own at 1.35 to 2.0 rad/s as exertion rises.
            if (fieldtape) {
                respiration.update(in, context, h);
                breathPhase = respiration.phase();
            } else {
                // Exertion trails intensity slowly, with a time constant near 1.8 s.
                exertion += (exertIntensity - exertion) * (1 - Math.exp(-h * 0.55));
                breathPhase += h * (1.35 + exertion * 0.65);
            }
            onset *= Math.exp(-h * 2.3);
            // Strafe share: pure sideways gives 1, equal forward and sideways gives 0.5. The 0.01
            // floor keeps standing still at 0.
            double strafe = Math.abs(sideways) / Math.max(0.01, Math.abs(forward) + Math.abs(sideways));
            double alongBlend = (1 - strafe);

            // Free flight leaves the gait phase frozen.
            if (!free) {
                // gait phase advances with speed; slower when backpedalling and fading while airborne
                phase += h * (in.crouching
                        ? (fieldtape ? 4.6 : 6.5)
                        : (fieldtape ? 6.0 + sprint * 2.6 : 9.4 + sprint * 2.4))
                        * Math.min(speed, 1.15)
                        * (forward < -0.1 ? 0.88 : 1.0)
                        * (fieldtape && !in.grounded ? Math.exp(-airTime * 2.0) : 1.0);
            }
            // The airborne gait fades from the takeoff speed; 0.38 × airGait at takeoff, about a
            // quarter of that after 1 s.
            double jumpGait = fieldtape ? airGait * 0.38 * Math.exp(-airTime * 1.35) : 0.0;
            // Gait amplitude: filtered speed on the ground, the jump gait in the air, halved when
            // crouching, zero in free flight.
            double gaitSpeed = free ? 0.0
                    : (in.grounded ? Math.min(speed, 1.35) : jumpGait) * (in.crouching ? 0.50 : 1);
            double strideSin = Math.sin(phase), strideCos = Math.cos(phase * 2);

            // Nod from vertical speed, used only in the non-fieldtape walking pitch.
            double airNod = !in.grounded && !free ? Compat.clamp(-in.verticalSpeed / 20.0, -1, 1.8) : 0.0;
            // The ring ramps in over the first 0.04 s, then decays at 6.5 − min(energy, 3), so
            // harder landings ring longer.
            double impactRing = impactEnergy * Math.exp(-impactAge * (6.5 - Math.min(impactEnergy, 3.0)))
                    * Math.min(1.0, impactAge * 25.0);
            double targetPitch, targetYaw, targetRoll, targetX, targetY;
            if (fieldtape && context.water()) {
                // Water: stroke rate rises with drive; motion is damped to 0.78 when submerged.
                double vigour = Math.min(1.4, in.speed / 3.5 + Math.abs(upSpeed) * 0.10);
                // Stroke rate rises with vigour, faster while swimming than while floating.
                swimPhase += h * (context.swimming() ? 3.8 + vigour : 2.1 + vigour * 0.7);
                double bob = Math.sin(swimPhase);
                // ±9% stroke variation from smooth noise.
                double variation = 1 + 0.09 * smoothNoise(swimPhase / Math.PI);
                double depthFade = context.submerged() ? 0.78 : 1.0;
                targetPitch = depthFade * (0.075 * Math.sin(time * 1.1)
                        + vigour * (context.swimming() ? 0.30 : 0.20) * Math.cos(swimPhase * 2.0) * variation)
                        - upSpeed * 0.045 - forwardAccel * 0.025;
                targetRoll = depthFade * (0.11 * Math.sin(time * 0.8)
                        + vigour * (context.swimming() ? 0.65 : 0.36) * bob * variation)
                        - sideAccel * 0.045 - rawYawRate * 0.0008;
                targetY = 0.0035 * Math.sin(time * 1.2) + vigour * 0.004 * Math.cos(swimPhase * 2.0)
                        - Compat.clamp(verticalAccel, -10, 10) * 0.0005;
                targetX = vigour * 0.004 * bob - sideAccel * 0.0007;
            } else if (fieldtape && context.climbing()) {
                // The climb phase advances only with vertical speed, so hanging still holds the
                // pose; grip saturates at speed 1.
                climbPhase += Math.abs(upSpeed) * h * 7.0;
                double grip = Math.min(1, Math.abs(upSpeed));
                targetPitch = grip * 0.22 * Math.cos(climbPhase * 2.0) - upSpeed * 0.055;
                targetRoll = grip * 0.19 * Math.sin(climbPhase);
                targetY = -grip * 0.003 * Math.cos(climbPhase * 2.0);
                targetX = grip * 0.0015 * Math.sin(climbPhase);
            } else if (free) {
                // Flight speed is scaled so 15 gives 1, capped at 1.5.
                double freeSpeed = Math.min(1.5, in.speed / 15.0);
                targetPitch = -forwardAccel * 0.13 - upSpeed * 0.025
                        + Math.sin(time * 2.1) * 0.045
                        + Math.sin(time * 10.3) * freeSpeed * 0.045;
                targetRoll = -sideAccel * 0.14 - sideways * 0.120 - rawYawRate * 0.0014
                        + Math.sin(time * 1.7) * 0.050;
                targetX = -sideAccel * 0.0009 + Math.sin(time * 1.3) * 0.0010;
                targetY = -Compat.clamp(verticalAccel, -20, 20) * 0.00035
                        + Math.sin(time * 1.6) * 0.0020;
            } else {
                // Sprinting adds a third harmonic to the bob shape.
                double waveShape = strideCos + sprint * (0.22 * Math.sin(phase * 3.0 + 0.5));
                // noise and a start-up accent vary the stride in the fieldtape profile
                double life = fieldtape
                        ? (1.0 - sprint) * (0.085 * smoothNoise(phase / Math.PI)
                        + 0.04 * smoothNoise(phase / Math.PI * 0.37 + 7.0)) : 0.0;
                // A slow ±4.5% swell, multiplied in fieldtape by noise and the start accent.
                double variation = 1 + 0.045 * Math.sin(phase * 0.47);
                double traversal = fieldtape ? 1.0 + life
                        + 0.18 * onset * (1.0 - sprint) : 1.0;
                variation *= traversal;
                // Backpedalling flips the stride pitch and scales it by 0.65; acceleration leans
                // against forward speed changes.
                targetPitch = gaitSpeed * (
                        (0.38 + sprint * 0.22) * waveShape * alongBlend + 0.10 * strideCos * strafe)
                        * variation * (forward < -0.1 ? -0.65 : 1.0)
                        - forwardAccel * 0.065 * directionAmount + (fieldtape ? 0.0 : airNod * 0.4)
                        + Math.sin(time * 1.55) * 0.055
                        + (fieldtape ? 0.0 : impactRing * Math.sin(impactAge * 29.0) * 0.12);
                // Roll swings once per stride forward, and strafing adds a doubled-phase roll
                // signed by the strafe direction.
                double rollSwing = (0.63 + (fieldtape ? 0.025 : 0.0) * (1.0 - sprint) + sprint * 0.32)
                        * strideSin * alongBlend
                        + (fieldtape ? 0.335 : 0.30) * strideCos * strafe * Math.signum(sideways);
                targetRoll = gaitSpeed * rollSwing * traversal
                        - sideways * 0.360 - sideAccel * 0.035 * directionAmount
                        - rawYawRate * 0.004
                        + (fieldtape ? 0.0 : impactRing * Math.sin(impactAge * 23.0 + impacts) * 0.22);
                // Bob biased by −0.15 so the average sits slightly low; strafing reduces it by up
                // to 45%.
                targetY = (strideCos - 0.15) * gaitSpeed * (0.009 + sprint * 0.004)
                        * (1 - 0.45 * strafe) + Math.sin(time * 1.7) * 0.0014;
                targetX = gaitSpeed * (strideSin * 0.0035 * alongBlend
                        + Math.sin(phase * 2.0) * 0.0050 * strafe)
                        - sideAccel * 0.0007 * directionAmount;
                if (fieldtape && in.grounded) {
                    // heel-strike pulse near each footfall (-0.13 bias leaves a small dip between steps)
                    double strike = Math.exp(-Math.pow(Math.sin(phase) * 4.5, 2.0)) - 0.13;
                    double contactVariation = 1 + 0.12 * smoothNoise(phase / Math.PI + 0.2);
                    targetPitch += gaitSpeed * strike * (0.18 + 0.28 * sprint) * contactVariation;
                    targetY -= gaitSpeed * strike * (0.002 + 0.003 * sprint) * contactVariation;
                }
            }
            // Sprint lean from acceleration, soft-limited by tanh so hard starts saturate near
            // 0.22 pitch and 0.30 roll.
            if (fieldtape && in.grounded && !free && !context.water() && !context.climbing()) {
                targetPitch -= Math.tanh(forwardAccel / 6.0) * 0.22 * sprint * directionAmount;
                targetRoll -= Math.tanh(sideAccel / 6.0) * 0.30 * sprint * directionAmount;
                targetX -= Math.tanh(sideAccel / 6.0) * 0.0015 * sprint * directionAmount;
            }
            // Stride yaw sway plus a counter-turn from the yaw rate.
            targetYaw = (free ? 0.0 : strideSin * gaitSpeed * 0.1) - rawYawRate * 0.0007;
            // The wobble ramps in from 0.25 s to 1.75 s of air time and with falling speed up to
            // 24.
            if (fieldtape && !in.grounded && !free && in.verticalSpeed < -3.0) {
                double freefall = Compat.clamp((airTime - 0.25) / 1.5, 0, 1)
                        * Math.min(1.0, fallingSpeed / 24.0);
                targetPitch += freefall * (0.075 * Math.sin(time * 3.1) + 0.025 * Math.sin(time * 4.7));
                targetRoll += freefall * 0.09 * Math.sin(time * 2.4 + phase);
            }
            if (fieldtape && !free) {
                // Smoothstep of time over 0.6 s, so breathing fades in after a reset.
                double rise = Compat.clamp(time / 0.6, 0, 1);
                rise = rise * rise * (3 - 2 * rise); // ease breathing in over the first 0.6 s
                double breathAmplitude = Compat.clamp(breathingVibration, 0, 5)
                        * respiration.amplitude() * rise;
                double durationVariation = 1 + 0.12 * smoothNoise(time * 0.19 + 17.0);
                double inhale = chestExpansion(breathPhase);
                double delayedInhale = chestExpansion(breathPhase - 0.18);
                // Posture weight: 1 standing, 0.35 at filtered speed 1, a quarter of that
                // airborne.
                double posture = (1 - 0.65 * Math.min(1, speed)) * (in.grounded ? 1 : 0.25);
                double chestRotation = smoothNoise(time * 0.38 + 53.0);
                double settle = smoothNoise(time * 0.21 + 79.0);
                // Subtracts the same idle sway term that the walking branch adds to pitch.
                targetPitch += breathAmplitude * (0.130 * inhale * durationVariation + 0.009 * settle * posture)
                        - Math.sin(time * 1.55) * 0.055;
                targetRoll += breathAmplitude * (0.018 * delayedInhale * durationVariation
                        + 0.012 * chestRotation * posture);
                targetYaw += breathAmplitude * (0.009 * delayedInhale + 0.009 * settle * posture);
                targetY += breathAmplitude * (0.0035 * delayedInhale * durationVariation + 0.00025 * settle * posture)
                        - Math.sin(time * 1.7) * 0.0014;
                targetX += breathAmplitude * (0.0005 * delayedInhale + 0.00045 * chestRotation * posture);
                double armSway = breathAmplitude * Compat.clamp(intensity, 0, 5);
                // Hand offsets follow the delayed inhale and chest rotation, clamped per axis.
                handBreathing = armSway == 0.0 ? Pose.ZERO : new Pose(
                        Compat.clamp(armSway * 0.045 * delayedInhale, -0.35, 0.35), 0,
                        Compat.clamp(armSway * 0.012 * chestRotation, -0.12, 0.12),
                        Compat.clamp(armSway * 0.0018 * delayedInhale, -0.018, 0.018),
                        Compat.clamp(armSway * 0.00025 * chestRotation, -0.003, 0.003));
            } else if (fieldtape) {
                handBreathing = Pose.ZERO;
            }
            // Counter-pitch from the pitch rate, applied in every branch.
            targetPitch -= rawPitchRate * 0.0013;

            // The other profile shrinks all targets to a few percent.
            if (!fieldtape) {
                targetPitch *= 0.09;
                targetRoll *= 0.055;
                targetYaw *= 0.050;
                targetY *= 0.14;
                targetX *= 0.09;
            }
            // The default non-fieldtape response uses Euler; any other case uses the exact
            // solution.
            boolean exactSpring = fieldtape || stabilizationSpeed != 1;
            // Higher frequency settles faster; damping below 1 allows a small overshoot.
            pitch.step(targetPitch, (fieldtape ? 23 : 28) * stabilizationSpeed, 0.80, h, exactSpring);
            yaw.step(targetYaw, 22 * stabilizationSpeed, 0.90, h, exactSpring);
            roll.step(targetRoll, (fieldtape ? 22 : 30) * stabilizationSpeed, 0.84, h, exactSpring);
            vertical.step(targetY, 26 * stabilizationSpeed, 0.72, h, exactSpring);
            lateral.step(targetX, 20 * stabilizationSpeed, 0.86, h, exactSpring);
        }
        if (fieldtape) {
            // discrete responses advance once per step with the full dt, not per substep
            landing.advance(dt * stabilizationSpeed);
            // Situational motion advances once per step and is stored for composed.
            extra = situations.update(in, context, dt, impact, directionAmount);
        }
        return composed(in, intensity, inertiaDuration, fieldtape);
    }

    /** Adds situational motion, the landing response and the brace in the fieldtape profile. */
    private Pose composed(Input in, double intensity, double inertiaDuration, boolean fieldtape) {
        // Adds situational offset and landing pose on top of the spring pose, all scaled by
        // intensity.
        Pose base = pose(in, intensity, inertiaDuration, fieldtape);
        if (!fieldtape) return base;
        // Clamps scale with intensity; the brace is added after the vertical clamp, times min(2,
        // intensity).
        double a = Compat.clamp(intensity, 0, 5);
        Pose hit = landing.pose();
        return new Pose(
                base.pitch + (Compat.clamp(extra.pitch, -1.5, 1.5) + hit.pitch) * a,
                base.yaw + (Compat.clamp(extra.yaw, -0.5, 0.5) + hit.yaw) * a,
                Compat.clamp(base.roll + (Compat.clamp(extra.roll, -1.5, 1.5) + hit.roll) * a,
                        -3.0 * a, 3.0 * a),
                Compat.clamp(base.vertical + (Compat.clamp(extra.vertical, -0.035, 0.035) + hit.vertical) * a,
                        -0.13 * a, 0.055 * a) + bracing * Math.min(2.0, a),
                Compat.clamp(base.lateral + Compat.clamp(extra.lateral, -0.015, 0.015) * a,
                        -0.025 * a, 0.025 * a));
    }

    private Pose pose(Input in, double intensity, double inertiaDuration, boolean fieldtape) {
        // Intensity and inertia are each clamped to 0..5.
        double a = Compat.clamp(intensity, 0, 5);
        double inertia = Compat.clamp(inertiaDuration, 0, 5);
        // The other profile scales inertia by 0.35 in free flight.
        inertia *= fieldtape ? 1.0 : in.freeFlight ? 0.35 : 1;
        if (a == 0.0 && inertia == 0.0) {
            lookInertia = Pose.ZERO;
            return Pose.ZERO;
        }
        // 6/3 degree limits, widened for delays above 0.08 s.
        double sensorYawMaximum = 6.0 + Math.max(0, followDelay - 0.08) * 30.0;
        double sensorPitchMaximum = 3.0 + Math.max(0, followDelay - 0.08) * 12.0;
        double sensorPitch, sensorYaw;
        if (fieldtape) {
            // Roughly linear at 0.35 × inertia for small gaps, saturating at the limits for large
            // ones.
            sensorPitch = sensorPitchMaximum * Math.tanh(
                    (bodyPitch - headPitch) * inertia * 0.35 / sensorPitchMaximum);
            sensorYaw = sensorYawMaximum * Math.tanh(
                    (bodyYaw - headYaw) * inertia * 0.35 / sensorYawMaximum);
        } else {
            sensorPitch = (bodyPitch - headPitch) * inertia;
            sensorYaw = (bodyYaw - headYaw) * inertia;
        }
        // Stored for the lookInertia getter.
        lookInertia = new Pose(sensorPitch, sensorYaw, 0, 0, 0);
        // Each spring value is clamped, then scaled by intensity.
        double modelPitch = Compat.clamp(pitch.value, -5, 5) * a;
        double modelYaw = Compat.clamp(yaw.value, -2, 2) * a;
        return new Pose(
                modelPitch + sensorPitch,
                modelYaw + sensorYaw,
                Compat.clamp(roll.value, -5, 5) * a,
                Compat.clamp(vertical.value, -0.13, 0.055) * a,
                Compat.clamp(lateral.value, -0.025, 0.025) * a);
    }

    /** Exponential follow toward the target that also carries over the target's own movement during the step. */
    private static double followLinear(double rendered, double target, double deltaMovement,
                                       double rate, double dt) {
        // This solves exponential following toward a target that moved linearly by deltaMovement
        // during the step. At rate 0 the value stays; at a very large rate it reaches the target.
        double amount = rate * dt;
        double merge = -Math.expm1(-amount);
        // Series form of 1 − merge/amount for tiny amounts.
        double movementInfluence = amount < 1.0e-4
                ? amount * 0.5 - amount * amount / 6.0
                : 1.0 - merge / amount;
        return rendered + (target - deltaMovement - rendered) * merge + deltaMovement * movementInfluence;
    }

    /** Breath cycle: 38% inhale, 55% exhale, 7% pause; output -0.93..1.07. */
    private static double chestExpansion(double phase) {
        // Position within the cycle in 0..1, also for negative phases.
        double turn = phase / (Math.PI * 2);
        turn -= Math.floor(turn);
        double normalized;
        if (turn < 0.38) normalized = smoothstep(turn / 0.38);
        else if (turn < 0.93) normalized = 1 - smoothstep((turn - 0.38) / 0.55);
        else normalized = 0;
        // Shifts 0..1 to −0.93..1.07; the pause gives −0.93.
        return normalized * 2 - 0.93;
    }

    private static double smoothstep(double value) {
        // Quintic smoothstep 6x⁵ − 15x⁴ + 10x³: maps 0 to 0 and 1 to 1, with flat slope and
        // curvature at both ends.
        return value * value * value * (value * (value * 6 - 15) + 10);
    }

    /** Smooth value noise in -1..1 from hashed integer cells. */
    private static double smoothNoise(double input) {
        // Each integer cell hashes to a fraction in 0..1; neighbours are blended with cubic easing
        // and mapped to −1..1. The same input always gives the same output.
        double cell = Math.floor(input);
        double alpha = input - cell;
        alpha = alpha * alpha * (3 - 2 * alpha);
        double first = Math.sin(cell * 12.9898 + 3.1) * 43758.5453;
        first -= Math.floor(first);
        double second = Math.sin((cell + 1.0) * 12.9898 + 3.1) * 43758.5453;
        second -= Math.floor(second);
        return ((first * (1.0 - alpha) + second * alpha) * 2.0) - 1.0;
    }

    public static double wrap(double degrees) {
        // Result lies in −180..180; 190 gives −170, and 180 gives −180.
        return degrees - Math.floor((degrees + 180.0) / 360.0) * 360.0;
    }
}
