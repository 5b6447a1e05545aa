/*
 * Runs a chain of full-screen OpenGL passes over the framebuffer returned by
 * class_310.method_1551().method_1522(), here called main: an optional enlarged world target, a
 * lens pass after the world, a sensor pass after the hands, and a small brightness meter read back
 * without stalling. The expected order each frame is beforeWorld, afterWorld, then afterHands.
 * When ScopePassBridge is installed, afterWorld only copies the scene, and the lens pass moves
 * into renderExternalWorld, which renderSensor runs once externalCompositeComplete has been seen.
 * Every GPU pass sits inside a State, which captures GL bindings and flags and puts them back. All
 * state is static and shared between passes: fail blocks canRender for ten seconds, more than two
 * seconds of idling frees the sized targets, and close frees everything.
 */
package dev.veltalio;

import com.mojang.blaze3d.platform.GlStateManager;

import dev.veltalio.mixin.RenderTargetAccessor;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_276;
import net.minecraft.class_310;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

public final class LensRenderer {
    /**
     * Copied from the arguments of each beforeWorld that is not a secondary pass, so they hold
     * that frame's view and projection.
     */
    public static final Matrix4f worldView = new Matrix4f();
    public static final Matrix4f worldProjection = new Matrix4f();
    /**
     * Set by fail and cleared by any pass that completes or by close; while it is true, further
     * failures are not logged again.
     */
    public static boolean unavailable;
    /**
     * These counters go up once for each completed lens, wet, sensor or meter pass, and once for
     * each accepted mask or native background.
     */
    public static int geometryFrames;
    public static int wetFrames;
    public static int sensorFrames;
    public static int meterSamples;

    /**
     * Linked programs keyed by shader name, filled lazily through program() and deleted only in
     * close.
     */
    private static final Map<String, Integer> programs = new HashMap<>();
    /**
     * Keyed by program id; each array holds the nine locations in the order program() queries
     * them, and a name the shader lacks is stored as -1.
     */
    private static final Map<Integer, int[]> uniformLocations = new HashMap<>();
    /**
     * Zero means the limit has not been queried yet; close resets it.
     */
    private static int maxTextureSize;
    /**
     * Enlarged target with depth that main is pointed at during world rendering when renderScale
     * is above 1.001.
     */
    private static Target world;
    /**
     * Copy of main's color at main's normal size, so a pass can sample the previous image while
     * writing into main.
     */
    private static Target scratch;
    /**
     * Downsampled input for the sensor_body grade, always 640 by 360 whatever the screen size.
     */
    private static Target glow;
    /**
     * 16 by 12 target the meter pass renders into; its pixels feed the sensor model, and its color
     * also serves as the wet pass's environment texture.
     */
    private static Target meter;
    private static Target externalScene;
    private static Target externalBackground;
    private static Target apertureTiles;
    private static Target apertureBounds;
    /**
     * These flags track the external path within one frame, and beforeWorld clears each of them.
     */
    private static boolean externalSensorPending;
    private static boolean externalCompositeDone;
    private static boolean externalReady;
    private static boolean externalWorldPending;
    private static boolean externalMaskReady;
    private static OpticMask externalMask;
    public static int externalCleanFrames;
    /**
     * Texture id handed over by externalBackgroundFromScope; zero means none was supplied this
     * frame.
     */
    private static int externalNativeBackground;
    /**
     * Result of ScopePassBridge.magnifiedPassAllowed, taken each time renderExternalWorld runs.
     */
    private static boolean externalMagnifiedAperture;
    public static int externalBackgroundFrames;
    /**
     * Not null exactly while main has been redirected to world by assign; restoreMain uses it to
     * put main back.
     */
    private static Snapshot displaced;
    /**
     * Zero also marks that initialize has not run, so it doubles as the once-only flag.
     */
    private static int vao;
    private static int lensUbo;
    private static int photoUbo;
    private static int wetUbo;
    private static int runoffUbo;
    /**
     * Pixel pack buffer the meter readback writes into; it is mapped only after the fence signals.
     */
    private static int pbo;
    /**
     * Zero when no readback is in flight.
     */
    private static long fence;
    /**
     * nanoTime before which canRender stays false; fail sets it ten seconds ahead.
     */
    private static long retryAfter;
    private static long nextMeter;
    private static long nextRead;
    /**
     * Zero means no idle period has started.
     */
    private static long idleSince;
    /**
     * Reset by beforeWorld and set by either lens pass; the sensor pass is skipped while it is
     * false.
     */
    private static boolean geometryRendered;
    private static boolean outlinesRendered;
    /**
     * Last size sent to method_3242, so that call runs only when main's size changes.
     */
    private static int outlineWidth;
    private static int outlineHeight;

    private LensRenderer() {
    }

    /**
     * Every condition must hold; because retryAfter is among them, a fail during one call makes
     * later calls in the same frame return false.
     */
    public static boolean canRender() {
        return !ScopePassBridge.secondary()
                && ShaderCompatibility.geometryCompatible()
                && VeltaLio.active()
                && VeltaLio.settings().postProcessing
                && !class_310.method_1551().field_1724.method_31550()
                && System.nanoTime() >= retryAfter;
    }

    /**
     * Example: if canRender turns false at time t, the first call stores t, and any call after t
     * plus two seconds frees the sized targets; releaseTargets checks for null, so repeating it is
     * harmless. Programs, buffers and the VAO are kept.
     */
    public static void idleTick() {
        if (canRender()) {
            idleSince = 0L;
            return;
        }
        long now = System.nanoTime();
        if (idleSince == 0L) {
            idleSince = now;
        } else if (now - idleSince > 2_000_000_000L) {
            releaseTargets();
        }
    }

    public static void beforeWorld(Matrix4f view, Matrix4f projection) {
        if (ScopePassBridge.secondary()) {
            return;
        }
        // The bridge's frame starts before any per-frame flag is cleared or any target is touched.
        ScopePassBridge.beginFrame();
        externalMaskReady = false;
        externalWorldPending = false;
        externalReady = false;
        externalCompositeDone = false;
        externalSensorPending = false;
        externalNativeBackground = 0;
        // Values are copied, so the caller may reuse its matrices.
        worldView.set(view);
        worldProjection.set(projection);
        outlinesRendered = false;
        geometryRendered = false;
        class_310 mc = class_310.method_1551();
        class_276 main = mc.method_1522();
        idleTick();
        // Enlarging runs only without the bridge or a shader pack; the 1.001 margin keeps a scale
        // of 1.0 from allocating a second target.
        if (canRender() && !ScopePassBridge.installed() && !ShaderCompatibility.shaderPackActive()
                && VeltaLio.settings().renderScale > 1.001) {
            double scale = VeltaLio.settings().renderScale;
            try {
                if (maxTextureSize == 0) {
                    maxTextureSize = GL33C.glGetInteger(GL33C.GL_MAX_TEXTURE_SIZE);
                }
                // Size is planned from main's current size, the scale and the GL texture limit; it
                // must be read before assign replaces main's size fields.
                RenderResolution size = RenderResolution.plan(main.field_1482, main.field_1481, scale, maxTextureSize);
                // Reallocates only on a size change; the State puts back the framebuffer and
                // texture bindings that Target's constructor leaves behind.
                if (world == null || world.width != size.width() || world.height != size.height()) {
                    try (State ignored = new State()) {
                        world = target(world, size.width(), size.height(), true);
                    }
                }
                // The snapshot must be taken before assign, or restoreMain would have main's
                // original framebuffer, textures and sizes to restore from.
                displaced = new Snapshot(main);
                assign(main, world);
                // Leaves world bound as the framebuffer, with color cleared to zero and depth
                // cleared with the current clear depth.
                clearWorld();
            } catch (RuntimeException error) {
                restoreMain();
                fail(error);
            }
        } else if (world != null && canRender()) {
            world.close();
            world = null;
        }
        main.method_1235(true);
        // assign changes main's width and height, so switching scaling on or off also triggers the
        // method_3242 call with the new size.
        if (outlineWidth != main.field_1482 || outlineHeight != main.field_1481) {
            mc.field_1769.method_3242(main.field_1482, main.field_1481);
            outlineWidth = main.field_1482;
            outlineHeight = main.field_1481;
        }
        main.method_1235(true);
    }

    public static void afterWorld() {
        if (ScopePassBridge.secondary()) {
            return;
        }
        renderWorld();
    }

    /**
     * Source, sw and sh are read before restoreMain: in the scaled case they describe the enlarged
     * world texture that the lens reads, while main afterwards reports its normal size.
     */
    private static void renderWorld() {
        class_310 mc = class_310.method_1551();
        class_276 main = mc.method_1522();
        boolean scaled = displaced != null;
        int source = main.method_30277();
        int sw = main.field_1482;
        int sh = main.field_1481;
        if (canRender()) {
            try (State ignored = new State()) {
                // Runs under State, so whatever method_3254 binds or enables is put back before
                // main is restored.
                mc.field_1769.method_3254();
            }
            outlinesRendered = true;
        }
        // Main must be back on its own framebuffer before any pass writes its output there.
        restoreMain();
        // If rendering is not allowed, the enlarged image is still scaled down into main so the
        // frame is not lost; blit picks linear filtering because the sizes differ.
        if (!canRender()) {
            if (scaled) {
                blit(world.fbo, main.field_1476, sw, sh, main.field_1482, main.field_1481);
            }
            return;
        }
        // Bridge path: the world image is kept in a 16-bit float copy, and the lens pass is left
        // for renderExternalWorld through externalWorldPending.
        if (ScopePassBridge.installed()) {
            try (State ignored = new State()) {
                initialize();
                if (externalBackground == null || externalBackground.width != main.field_1482
                        || externalBackground.height != main.field_1481) {
                    if (externalBackground != null) {
                        externalBackground.close();
                        externalBackground = null;
                    }
                    externalBackground = new Target(main.field_1482, main.field_1481, false, GL33C.GL_RGBA16F);
                }
                blit(main.field_1476, externalBackground.fbo, main.field_1482, main.field_1481,
                        main.field_1482, main.field_1481);
                externalWorldPending = true;
            } catch (RuntimeException error) {
                fail(error);
            }
            if (!ShaderCompatibility.shaderPackActive()) {
                main.method_1235(true);
            }
            return;
        }
        try (State ignored = new State()) {
            initialize();
            scratch = target(scratch, main.field_1482, main.field_1481, false);
            // Unscaled, main cannot be sampled and written in the same draw, so its color is
            // copied to scratch first; scaled, the lens reads world's texture directly.
            if (!scaled) {
                blit(main.field_1476, scratch.fbo, main.field_1482, main.field_1481, main.field_1482, main.field_1481);
                source = scratch.color;
            }
            // In the scaled case the enlarged size is passed, and the antialias slot becomes 2
            // instead of 1.
            uploadLens(false, sw, sh, scaled);
            draw("lens", source, 0, 0, main.field_1476, main.field_1482, main.field_1481);
            geometryRendered = true;
            geometryFrames++;
            unavailable = false;
            // The meter samples main after the lens pass has written it, so it measures the lens
            // output.
            meter(main);
            if ((VeltaLio.settings().waterDrops || VeltaLio.settings().condensation > 0.0)
                    && VeltaLio.RIG.wet.visible()) {
                // Copies the lens output into scratch again so the wet pass can read it while
                // writing main.
                blit(main.field_1476, scratch.fbo, main.field_1482, main.field_1481, main.field_1482, main.field_1481);
                try (MemoryStack memory = MemoryStack.stackPush()) {
                    ByteBuffer data = memory.malloc(WetLensModel.BYTES);
                    VeltaLio.RIG.wet.write(data, main.field_1482, main.field_1481, VeltaLio.RIG.opticalFov);
                    // flip sets the limit to the bytes written, which is how much glBufferData
                    // uploads.
                    data.flip();
                    upload(wetUbo, 3, data);
                    ByteBuffer residue = memory.malloc(RainResidue.BYTES);
                    VeltaLio.RIG.wet.runoff.write(residue, VeltaLio.RIG.wet.fog());
                    residue.flip();
                    upload(runoffUbo, 4, residue);
                }
                // The meter's small image is the environment input; until a meter target exists,
                // scratch itself is used.
                draw("wet_lens", scratch.color, 0, meter == null ? scratch.color : meter.color,
                        main.field_1476, main.field_1482, main.field_1481);
                wetFrames++;
            }
        } catch (RuntimeException error) {
            // Main is already restored by now, so the enlarged image is scaled down into it before
            // the failure is recorded.
            if (scaled) {
                blit(world.fbo, main.field_1476, sw, sh, main.field_1482, main.field_1481);
            }
            fail(error);
        }
        main.method_1235(true);
    }

    public static boolean outlineDone() {
        return outlinesRendered;
    }

    /**
     * With the bridge installed, the sensor pass waits for externalCompositeComplete, which runs
     * it through externalSensorPending.
     */
    public static void afterHands() {
        if (ScopePassBridge.secondary()) {
            return;
        }
        if (ScopePassBridge.installed() && !externalCompositeDone) {
            externalSensorPending = true;
            return;
        }
        renderSensor();
    }

    public static void externalCompositeComplete() {
        if (ScopePassBridge.secondary()) {
            return;
        }
        // Setting this first lets a later afterHands in the same frame run renderSensor directly.
        externalCompositeDone = true;
        if (canRender() && !ShaderCompatibility.shaderPackActive()) {
            class_310.method_1551().method_22940().method_23000().method_22993();
        }
        if (externalSensorPending) {
            externalSensorPending = false;
            renderSensor();
        }
    }

    /**
     * A pending external lens pass runs first, because the sensor pass grades the lens output and
     * needs geometryRendered set this frame.
     */
    private static void renderSensor() {
        if (!canRender()) {
            return;
        }
        if (externalWorldPending) {
            renderExternalWorld();
        }
        if (!geometryRendered) {
            return;
        }
        class_276 main = class_310.method_1551().method_1522();
        try (State ignored = new State()) {
            scratch = target(scratch, main.field_1482, main.field_1481, false);
            blit(main.field_1476, scratch.fbo, main.field_1482, main.field_1481, main.field_1482, main.field_1481);
            // The grade runs here only without a shader pack; otherwise the plain sensor program
            // is drawn with no glow texture.
            boolean nativeGrade = VeltaLio.settings().colorGrade
                    && !ShaderCompatibility.shaderPackActive();
            if (nativeGrade) {
                glow = target(glow, 640, 360, false);
                draw("glow", scratch.color, 0, 0, glow.fbo, 640, 360);
            }
            // With sensor true, the last four lens floats carry grade flag, burning, white balance
            // and darkness instead of motion and frame shift.
            uploadLens(true, main.field_1482, main.field_1481, false);
            draw(nativeGrade ? "sensor_body" : "sensor", scratch.color, nativeGrade ? glow.color : 0, 0,
                    main.field_1476, main.field_1482, main.field_1481);
            // Draws the unmasked external scene back over the aperture area only when a mask was
            // captured this frame and the magnified pass is allowed.
            if (externalReady && externalMaskReady && externalMagnifiedAperture) {
                draw("scope_restore", externalScene.color, 0, externalMask.image.color,
                        main.field_1476, main.field_1482, main.field_1481);
            }
            sensorFrames++;
            unavailable = false;
        } catch (RuntimeException error) {
            fail(error);
        }
        main.method_1235(true);
    }

    /**
     * Resets the viewport to the full enlarged size when the game asks for its normal view size
     * while the world target is bound.
     */
    public static boolean restoreScaledViewport(int width, int height) {
        // world is always set before displaced, so reading world.fbo here is valid whenever
        // displaced is not null.
        if (displaced != null && width == displaced.viewWidth && height == displaced.viewHeight
                && GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING) == world.fbo) {
            GlStateManager._viewport(0, 0, world.width, world.height);
            return true;
        }
        return false;
    }

    /**
     * Safe to call repeatedly; only the first call after an assign does anything.
     */
    private static void restoreMain() {
        if (displaced != null) {
            displaced.restore(class_310.method_1551().method_1522());
            displaced = null;
        }
    }

    /**
     * Both pairs of size fields take the target's size, so everything drawn into main fills the
     * whole enlarged target.
     */
    private static void assign(class_276 main, Target target) {
        main.field_1476 = target.fbo;
        main.field_1482 = main.field_1480 = target.width;
        main.field_1481 = main.field_1477 = target.height;
        ((RenderTargetAccessor) main).bodycam$color(target.color);
        ((RenderTargetAccessor) main).bodycam$depth(target.depth);
    }

    /**
     * viewWidth and viewHeight are the size restoreScaledViewport compares against to recognise a
     * request for the normal view.
     */
    private record Snapshot(int fbo, int color, int depth, int width, int height, int viewWidth,
                            int viewHeight) {
        Snapshot(class_276 target) {
            this(target.field_1476, target.method_30277(), ((RenderTargetAccessor) target).bodycam$depth(), target.field_1482,
                    target.field_1481, target.field_1480, target.field_1477);
        }

        void restore(class_276 target) {
            target.field_1476 = fbo;
            target.field_1482 = width;
            target.field_1481 = height;
            target.field_1480 = viewWidth;
            target.field_1477 = viewHeight;
            ((RenderTargetAccessor) target).bodycam$color(color);
            ((RenderTargetAccessor) target).bodycam$depth(depth);
        }
    }

    /**
     * Allocates the VAO and the five buffers once; wet_lens is linked up front only if a wet
     * effect is on at that moment, and every other program is linked on first use in draw.
     */
    private static void initialize() {
        if (vao != 0) {
            return;
        }
        vao = GL33C.glGenVertexArrays();
        lensUbo = GL33C.glGenBuffers();
        photoUbo = GL33C.glGenBuffers();
        wetUbo = GL33C.glGenBuffers();
        runoffUbo = GL33C.glGenBuffers();
        pbo = GL33C.glGenBuffers();
        if (VeltaLio.settings().waterDrops || VeltaLio.settings().condensation > 0.0) {
            programs.computeIfAbsent("wet_lens", LensRenderer::program);
        }
    }

    /**
     * Writes the LensConfig block as five rows of four floats, then SolarLens's floats, and
     * uploads it to binding 1; for the sensor pass with native grading it also fills BodyPhoto at
     * binding 2. Exposure is 1.0 when automatic exposure is off, and white balance is 0 unless
     * native grading and automatic white balance are both on.
     */
    private static void uploadLens(boolean sensor, int width, int height, boolean scaled) {
        LensConfig.ProfileSettings s = VeltaLio.settings();
        CameraRig r = VeltaLio.RIG;
        CameraProfile p = VeltaLio.profile();
        boolean external = ShaderCompatibility.shaderPackActive();
        double exposure = s.automaticExposure ? r.sensor.outputExposure(external) : 1.0;
        double wb = s.colorGrade && s.automaticWhiteBalance && !external ? r.sensor.whiteBalance : 0.0;
        MotionModel.Pose opticalMotion = OpticalMotion.pose(r.pose);
        LensGeometry.Point shift = LensGeometry.frameShift(opticalMotion, s.optics, (double) width / height);
        try (MemoryStack memory = MemoryStack.stackPush()) {
            // 96 bytes hold 20 floats and the 4 that SolarLens appends; this is also the capacity
            // of b, so SolarLens.write must fit in what is left.
            ByteBuffer b = memory.malloc(96);
            // Time wraps at 3600 seconds, so the float keeps fine precision however long the game
            // runs. Grain grows faster above 1: grain 3 gives a factor of 1 + 0.05 × 2 = 1.1,
            // while grain 1 or less gives exactly 1.
            b.putFloat((float) (r.seconds % 3600.0)).putFloat((float) LensGeometry.coefficient(p.distortion * s.optics))
                    .putFloat((float) (p.vignette * s.darkening))
                    .putFloat((float) (p.grain * s.grain * (1 + 0.05 * Math.max(0, s.grain - 1))));
            b.putFloat((float) (p.chromatic * s.optics)).putFloat((float) exposure)
                    .putFloat(s.colorGrade && !external ? 1f : 0f).putFloat(0f);
            b.putFloat(r.event.type()).putFloat((float) r.event.strength()).putFloat((float) r.event.seed())
                    .putFloat((float) (0.095 * s.frameRoundness));
            // The antialias slot is 0 when off, 1 at normal size and 2 when reading the enlarged
            // world target.
            b.putFloat(width).putFloat(height).putFloat((float) s.darkening).putFloat(s.antiAliasing ? (scaled ? 2 : 1) : 0f);
            // For the lens pass, roll and pitch are clamped to ±4 before scaling; for example a
            // roll of 10 becomes 4 × 0.00016 = 0.00064.
            b.putFloat(sensor ? (s.colorGrade && !external ? 1f : 0f)
                    : (float) (Compat.clamp(opticalMotion.roll(), -4.0, 4.0) * 0.00016))
                    .putFloat(sensor ? (float) r.burning : (float) (Compat.clamp(opticalMotion.pitch(), -4.0, 4.0) * 0.00012))
                    .putFloat(sensor ? (float) wb : (float) shift.x())
                    .putFloat(sensor ? (s.lowLightSensor ? (float) r.sensor.darkness : 0f) : (float) shift.y());
            SolarLens.write(b);
            b.flip();
            upload(lensUbo, 1, b);
            if (sensor && s.colorGrade && !external) {
                ByteBuffer photo = memory.malloc(32);
                // The first row holds linear gains and the second row the same gains raised to
                // 1/2.4; for example exposure 1.2 and white balance 0.1 give 1.2, 0.9 and 1.1, and
                // about 1.079 for the first gain in the second row.
                photo.putFloat((float) exposure).putFloat((float) (1.0 - wb)).putFloat((float) (1.0 + wb)).putFloat(0f);
                photo.putFloat((float) Math.pow(exposure, 1 / 2.4)).putFloat((float) Math.pow(1.0 - wb, 1 / 2.4))
                        .putFloat((float) Math.pow(1.0 + wb, 1 / 2.4)).putFloat(0f);
                photo.flip();
                upload(photoUbo, 2, photo);
            }
        }
    }

    /**
     * Replaces the buffer's whole store on each call and binds it to the given point; program()
     * maps LensConfig, BodyPhoto, WetConfig and RunoffConfig to points 1 to 4, which match the
     * bindings passed here.
     */
    private static void upload(int buffer, int binding, ByteBuffer bytes) {
        GL33C.glBindBuffer(GL33C.GL_UNIFORM_BUFFER, buffer);
        GL33C.glBufferData(GL33C.GL_UNIFORM_BUFFER, bytes, GL33C.GL_STREAM_DRAW);
        GL33C.glBindBufferBase(GL33C.GL_UNIFORM_BUFFER, binding, buffer);
    }

    private static void meter(class_276 main) {
        long now = System.nanoTime();
        // Read back the previous meter pixels once the GPU has signalled the fence.
        if (fence != 0L && GL33C.glClientWaitSync(fence, 0, 0L) != GL33C.GL_TIMEOUT_EXPIRED) {
            GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, pbo);
            // 768 bytes is 16 × 12 pixels at 4 bytes each; because the wait uses a zero timeout,
            // the render thread never blocks on the readback.
            ByteBuffer bytes = GL33C.glMapBufferRange(GL33C.GL_PIXEL_PACK_BUFFER, 0, 768, GL33C.GL_MAP_READ_BIT);
            if (bytes != null) {
                int[] image = new int[192];
                for (int i = 0; i < 192; i++) {
                    // RGBA bytes become ARGB ints with alpha forced to opaque, the layout
                    // SensorModel.measure receives.
                    image[i] = 0xff000000 | ((bytes.get(i * 4) & 255) << 16)
                            | ((bytes.get(i * 4 + 1) & 255) << 8) | (bytes.get(i * 4 + 2) & 255);
                }
                VeltaLio.RIG.sensor.accept(SensorModel.measure(image, 16, 12));
                meterSamples++;
                // If mapping returns null, the sample is dropped, but the fence is still deleted
                // so a new read can start.
                GL33C.glUnmapBuffer(GL33C.GL_PIXEL_PACK_BUFFER);
            }
            GL33C.glDeleteSync(fence);
            fence = 0L;
            GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, 0);
        }
        if (now < nextMeter) {
            return;
        }
        boolean wet = (VeltaLio.settings().waterDrops
                || VeltaLio.settings().condensation > 0.0) && VeltaLio.RIG.wet.visible();
        // Wet lenses refresh the meter about every 33.3 ms (100 ms / 3), otherwise every 180 ms.
        nextMeter = now + (wet ? 100_000_000L / 3L : 180_000_000L);
        meter = target(meter, 16, 12, false);
        draw("meter", main.method_30277(), 0, 0, meter.fbo, 16, 12);
        // At most one readback is in flight and at most one starts each 180 ms. draw left the
        // meter framebuffer bound for reading, so glReadPixels copies it into the pack buffer at
        // offset 0, and the fence marks when the copy is done. The sensor therefore sees data from
        // an earlier frame.
        if (fence == 0L && now >= nextRead) {
            nextRead = now + 180_000_000L;
            GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, pbo);
            GL33C.glBufferData(GL33C.GL_PIXEL_PACK_BUFFER, 16 * 12 * 4L, GL33C.GL_STREAM_READ);
            GL33C.glPixelStorei(GL33C.GL_PACK_ALIGNMENT, 1);
            GL33C.glReadPixels(0, 0, 16, 12, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, 0L);
            fence = GL33C.glFenceSync(GL33C.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
            GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, 0);
        }
    }

    /**
     * Draws one full-screen triangle, whose corners the vertex shader derives from gl_VertexID, so
     * no vertex buffer is needed; a core profile still requires a bound VAO. Texture units 0 to 2
     * are always rebound, and a texture id of 0 leaves a unit empty.
     */
    private static void draw(String name, int source, int glowTexture, int environment, int fbo,
                             int width, int height) {
        int program = programs.computeIfAbsent(name, LensRenderer::program);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
        GL33C.glViewport(0, 0, width, height);
        // Every state that could change a plain full-screen write is turned off; the surrounding
        // State turns it back on afterwards.
        GL33C.glDisable(GL33C.GL_BLEND);
        GL33C.glDisable(GL33C.GL_DEPTH_TEST);
        GL33C.glDisable(GL33C.GL_CULL_FACE);
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
        GL33C.glDisable(GL33C.GL_FRAMEBUFFER_SRGB);
        GL33C.glDisable(GL33C.GL_STENCIL_TEST);
        GL33C.glDisable(GL33C.GL_COLOR_LOGIC_OP);
        if (name.equals("scope_restore")) {
            GL33C.glDisable(GL33C.GL_DITHER);
        }
        GL33C.glDepthMask(false);
        GL33C.glColorMask(true, true, true, true);
        GL33C.glUseProgram(program);
        GL33C.glBindVertexArray(vao);
        int[] locations = uniformLocations.get(program);
        // Only the external lens shader takes the depth, mask and flag uniforms in slots 3 to 8 of
        // its uniform locations.
        if (name.equals("lens_external")) {
            bind(locations[3], 3, ((RenderTargetAccessor) class_310.method_1551().method_1522()).bodycam$depth());
            boolean activeAperture = externalMaskReady && externalMagnifiedAperture;
            boolean activeNative = externalNativeBackground > 0 && externalMagnifiedAperture;
            bind(locations[4], 4, activeAperture ? externalMask.image.color : 0);
            GL33C.glUniform1f(locations[5], activeAperture ? 1 : 0);
            GL33C.glUniform1f(locations[6], ShaderCompatibility.shaderPackActive() ? 0.56F : 0.995F);
            GL33C.glUniform1f(locations[7], activeNative ? 1f : 0f);
            GL33C.glUniform1f(locations[8], externalMagnifiedAperture ? 1f : 0f);
        }
        // A location of -1, for a sampler the shader lacks, makes GL ignore the glUniform1i call,
        // so every program can go through the same three binds.
        bind(locations[0], 0, source);
        bind(locations[1], 1, glowTexture);
        bind(locations[2], 2, environment);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
    }

    /**
     * Clearing the pending flag first means a failure is not retried later in the same frame. The
     * pass copies main after the composite into externalScene, reduces the aperture mask to its
     * bounds when needed, and then runs lens_external with the background copied in renderWorld as
     * its main input.
     */
    private static void renderExternalWorld() {
        externalWorldPending = false;
        class_276 main = class_310.method_1551().method_1522();
        try (State ignored = new State()) {
            initialize();
            // Both external copies use 16-bit float color and are reallocated only when main's
            // size changes.
            if (externalScene == null || externalScene.width != main.field_1482
                    || externalScene.height != main.field_1481) {
                if (externalScene != null) {
                    externalScene.close();
                    externalScene = null;
                }
                externalScene = new Target(main.field_1482, main.field_1481, false, GL33C.GL_RGBA16F);
            }
            scratch = target(scratch, main.field_1482, main.field_1481, false);
            blit(main.field_1476, externalScene.fbo, main.field_1482, main.field_1481,
                    main.field_1482, main.field_1481);
            externalReady = true;
            externalMagnifiedAperture = ScopePassBridge.magnifiedPassAllowed();
            // Bounds are reduced in two steps, from the mask into 32 by 18 tiles and then into one
            // texel, but only when a mask was captured this frame and no native background was
            // supplied.
            if (externalMaskReady && externalNativeBackground == 0 && externalMagnifiedAperture) {
                if (apertureTiles == null) {
                    apertureTiles = new Target(32, 18, false, GL33C.GL_RGBA32F);
                }
                if (apertureBounds == null) {
                    apertureBounds = new Target(1, 1, false, GL33C.GL_RGBA32F);
                }
                draw("scope_bounds_seed", externalMask.image.color, 0, 0, apertureTiles.fbo, 32, 18);
                draw("scope_bounds_reduce", apertureTiles.color, 0, 0, apertureBounds.fbo, 1, 1);
            }
            uploadLens(false, main.field_1482, main.field_1481, false);
            // Environment preference: a native background when one exists and the magnified pass
            // is allowed, then the aperture bounds when a mask is ready, else no texture.
            draw("lens_external", externalBackground.color, externalScene.color,
                    externalNativeBackground > 0 && externalMagnifiedAperture ? externalNativeBackground
                            : externalMaskReady && externalMagnifiedAperture ? apertureBounds.color : 0,
                    main.field_1476, main.field_1482, main.field_1481);
            geometryRendered = true;
            geometryFrames++;
            unavailable = false;
            meter(main);
            if ((VeltaLio.settings().waterDrops || VeltaLio.settings().condensation > 0.0)
                    && VeltaLio.RIG.wet.visible()) {
                blit(main.field_1476, scratch.fbo, main.field_1482, main.field_1481,
                        main.field_1482, main.field_1481);
                try (MemoryStack memory = MemoryStack.stackPush()) {
                    ByteBuffer data = memory.malloc(WetLensModel.BYTES);
                    VeltaLio.RIG.wet.write(data, main.field_1482, main.field_1481, VeltaLio.RIG.opticalFov);
                    data.flip();
                    upload(wetUbo, 3, data);
                    ByteBuffer residue = memory.malloc(RainResidue.BYTES);
                    VeltaLio.RIG.wet.runoff.write(residue, VeltaLio.RIG.wet.fog());
                    residue.flip();
                    upload(runoffUbo, 4, residue);
                }
                draw("wet_lens", scratch.color, 0, meter == null ? scratch.color : meter.color,
                        main.field_1476, main.field_1482, main.field_1481);
                wetFrames++;
            }
        } catch (RuntimeException error) {
            fail(error);
        }
        main.method_1235(true);
    }

    /**
     * The id is cleared by each beforeWorld, so it has to be supplied again every frame to stay in
     * effect.
     */
    public static void externalBackgroundFromScope(int texture) {
        if (texture > 0 && ScopePassBridge.installed() && !ScopePassBridge.secondary()
                && VeltaLio.active()
                && ScopePassBridge.acceptsAperture(ExternalScopeMask.currentReference())) {
            externalNativeBackground = texture;
            externalBackgroundFrames++;
        }
    }

    public static void captureExternalScope() {
        if (VeltaLio.active() && VeltaLio.settings().postProcessing) {
            captureExternalScope(ExternalScopeMask.currentReference());
        }
    }

    /**
     * Copies the stencil of the bound draw framebuffer into the mask's depth-stencil renderbuffer,
     * then draws scope_mask into the mask's color while ExternalScopeMask is open. It returns
     * without doing anything unless the bound framebuffer is not the default, the viewport covers
     * main's full size, and a stencil attachment with non-zero bits exists.
     */
    public static void captureExternalScope(int reference) {
        if (!ScopePassBridge.acceptsAperture(reference) || !ScopePassBridge.installed() || ScopePassBridge.secondary()
                || !VeltaLio.active() || !VeltaLio.settings().postProcessing
                || !ExternalScopeMask.valid(reference)) {
            return;
        }
        int[] viewport = new int[4];
        GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
        int source = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
        class_276 main = class_310.method_1551().method_1522();
        if (source == 0 || viewport[0] != 0 || viewport[1] != 0
                || viewport[2] != main.field_1482 || viewport[3] != main.field_1481) {
            return;
        }
        if (GL33C.glGetFramebufferAttachmentParameteri(GL33C.GL_DRAW_FRAMEBUFFER, GL33C.GL_STENCIL_ATTACHMENT,
                GL33C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == 0) {
            return;
        }
        if (GL33C.glGetFramebufferAttachmentParameteri(GL33C.GL_DRAW_FRAMEBUFFER, GL33C.GL_STENCIL_ATTACHMENT,
                GL33C.GL_FRAMEBUFFER_ATTACHMENT_STENCIL_SIZE) == 0) {
            return;
        }
        int depthBits = GL33C.glGetFramebufferAttachmentParameteri(GL33C.GL_DRAW_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT,
                GL33C.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == 0
                ? 0
                : GL33C.glGetFramebufferAttachmentParameteri(GL33C.GL_DRAW_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT,
                GL33C.GL_FRAMEBUFFER_ATTACHMENT_DEPTH_SIZE);
        // A depth-stencil blit needs matching formats, so the mask follows the source: more than
        // 24 depth bits selects DEPTH32F_STENCIL8, and 24 bits or no depth selects
        // DEPTH24_STENCIL8.
        int format = depthBits > 24 ? GL33C.GL_DEPTH32F_STENCIL8 : GL33C.GL_DEPTH24_STENCIL8;
        try (State ignored = new State()) {
            initialize();
            // A change in size or format replaces the mask, which stays not ready until this
            // capture completes.
            if (externalMask == null || externalMask.image.width != main.field_1482
                    || externalMask.image.height != main.field_1481
                    || externalMask.format != format) {
                if (externalMask != null) {
                    externalMask.close();
                    externalMask = null;
                }
                externalMask = new OpticMask(main.field_1482, main.field_1481, format);
                externalMaskReady = false;
            }
            GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
            GL33C.glDisable(GL33C.GL_FRAMEBUFFER_SRGB);
            GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, source);
            GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, externalMask.image.fbo);
            GL33C.glBlitFramebuffer(0, 0, main.field_1482, main.field_1481, 0, 0,
                    main.field_1482, main.field_1481, GL33C.GL_STENCIL_BUFFER_BIT, GL33C.GL_NEAREST);
            GL33C.glViewport(0, 0, main.field_1482, main.field_1481);
            GL33C.glColorMask(true, true, true, true);
            try (MemoryStack memory = MemoryStack.stackPush()) {
                // Color attachment 0 is cleared to zero, so only what scope_mask writes ends up in
                // the mask.
                GL33C.glClearBufferfv(GL33C.GL_COLOR, 0, memory.floats(0f, 0f, 0f, 0f));
            }
            try (ExternalScopeMask aperture = new ExternalScopeMask(reference)) {
                int program = programs.computeIfAbsent("scope_mask", LensRenderer::program);
                GL33C.glDisable(GL33C.GL_BLEND);
                GL33C.glDisable(GL33C.GL_DEPTH_TEST);
                GL33C.glDisable(GL33C.GL_CULL_FACE);
                GL33C.glDisable(GL33C.GL_COLOR_LOGIC_OP);
                GL33C.glDepthMask(false);
                GL33C.glUseProgram(program);
                GL33C.glBindVertexArray(vao);
                GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
            }
            // Marks the mask valid for this frame only, because beforeWorld clears the flag.
            externalMaskReady = true;
            externalCleanFrames++;
        } catch (RuntimeException error) {
            fail(error);
        }
    }

    /**
     * A color-only Target plus its own renderbuffer, attached as depth-stencil to the same
     * framebuffer to receive the stencil blit.
     */
    private static final class OpticMask implements AutoCloseable {
        final Target image;
        final int stencil;
        final int format;

        OpticMask(int width, int height, int format) {
            this.format = format;
            image = new Target(width, height, false);
            stencil = GL33C.glGenRenderbuffers();
            int previous = GL33C.glGetInteger(GL33C.GL_RENDERBUFFER_BINDING);
            try {
                GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, stencil);
                GL33C.glRenderbufferStorage(GL33C.GL_RENDERBUFFER, format, width, height);
                // Relies on Target's constructor leaving image's framebuffer bound to
                // GL_FRAMEBUFFER.
                GL33C.glFramebufferRenderbuffer(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_STENCIL_ATTACHMENT,
                        GL33C.GL_RENDERBUFFER, stencil);
                if (GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE) {
                    throw new IllegalStateException("Incomplete optic mask target");
                }
            } catch (RuntimeException error) {
                // Frees both the color target and the renderbuffer before rethrowing, and the
                // finally clause still restores the previous renderbuffer binding.
                close();
                throw error;
            } finally {
                GL33C.glBindRenderbuffer(GL33C.GL_RENDERBUFFER, previous);
            }
        }

        @Override
        public void close() {
            image.close();
            GL33C.glDeleteRenderbuffers(stencil);
        }
    }

    private static boolean samplerObjectsSupported() {
        return GL.getCapabilities().OpenGL33
                || GL.getCapabilities().GL_ARB_sampler_objects;
    }

    /**
     * Unbinding any sampler object on the unit lets the texture's own linear and clamp settings
     * from Target take effect.
     */
    private static void bind(int location, int unit, int texture) {
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + unit);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
        if (samplerObjectsSupported()) {
            GL33C.glBindSampler(unit, 0);
        }
        GL33C.glUniform1i(location, unit);
    }

    /**
     * Links a fragment shader read from shaders/post/<name>.fsh in the veltalio namespace with a
     * shared vertex shader. Vertex ids 0, 1 and 2 give p = (0,0), (2,0) and (0,2), which map to
     * clip corners (-1,-1), (3,-1) and (-1,3); that covers the screen with texCoord running 0 to 1
     * across it.
     */
    private static int program(String name) {
        int vertex = shader(GL33C.GL_VERTEX_SHADER,
                "#version 150\nout vec2 texCoord;void main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);texCoord=p;gl_Position=vec4(p*2.0-1.0,0,1);}");
        int fragment = 0;
        int program = GL33C.glCreateProgram();
        try (InputStream stream = class_310.method_1551().method_1478()
                .open(Res.id("veltalio", "shaders/post/" + name + ".fsh"))) {
            fragment = shader(GL33C.GL_FRAGMENT_SHADER,
                    new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            GL33C.glAttachShader(program, vertex);
            GL33C.glAttachShader(program, fragment);
            GL33C.glLinkProgram(program);
            if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == 0) {
                throw new IllegalStateException(name + ": " + GL33C.glGetProgramInfoLog(program));
            }
            // Block i is bound to point i + 1; blocks a shader does not declare are skipped.
            String[] blocks = {"LensConfig", "BodyPhoto", "WetConfig", "RunoffConfig"};
            for (int i = 0; i < blocks.length; i++) {
                int index = GL33C.glGetUniformBlockIndex(program, blocks[i]);
                if (index != -1) {
                    GL33C.glUniformBlockBinding(program, index, i + 1);
                }
            }
            uniformLocations.put(program, new int[]{
                    GL33C.glGetUniformLocation(program, "InSampler"),
                    GL33C.glGetUniformLocation(program, "GlowSampler"),
                    GL33C.glGetUniformLocation(program, "EnvironmentSampler"),
                    GL33C.glGetUniformLocation(program, "DepthSampler"),
                    GL33C.glGetUniformLocation(program, "OpticSampler"),
                    GL33C.glGetUniformLocation(program, "MaskReady"),
                    GL33C.glGetUniformLocation(program, "DepthCutoff"),
                    GL33C.glGetUniformLocation(program, "NativeBackground"),
                    GL33C.glGetUniformLocation(program, "MagnifiedAperture")});
            return program;
        } catch (Exception error) {
            GL33C.glDeleteProgram(program);
            throw new IllegalStateException("Bodycam shader " + name, error);
        } finally {
            // Shaders can be deleted once linked, as the program keeps what it needs; deleting
            // them here also releases them on failure.
            GL33C.glDeleteShader(vertex);
            if (fragment != 0) {
                GL33C.glDeleteShader(fragment);
            }
        }
    }

    /**
     * A shader that fails to compile is deleted, and its info log becomes the exception message.
     */
    private static int shader(int type, String source) {
        int id = GL33C.glCreateShader(type);
        GL33C.glShaderSource(id, source);
        GL33C.glCompileShader(id);
        if (GL33C.glGetShaderi(id, GL33C.GL_COMPILE_STATUS) == 0) {
            String message = GL33C.glGetShaderInfoLog(id);
            GL33C.glDeleteShader(id);
            throw new IllegalStateException(message);
        }
        return id;
    }

    /**
     * Reuses the target when the size matches, otherwise allocates a new one and then frees the old
     * one; a failed allocation leaves the old one open for the caller's field.
     */
    private static Target target(Target previous, int width, int height, boolean depth) {
        if (previous != null && previous.width == width && previous.height == height) {
            return previous;
        }
        Target next = new Target(width, height, depth);
        if (previous != null) {
            previous.close();
        }
        return next;
    }

    /**
     * Framebuffer with a linear, edge-clamped color texture and an optional DEPTH24_STENCIL8
     * texture. Construction leaves its framebuffer bound to GL_FRAMEBUFFER and its texture bound
     * on unit 0, which callers undo through State.
     */
    private static final class Target implements AutoCloseable {
        final int fbo;
        final int color;
        final int depth;
        final int width;
        final int height;

        Target(int width, int height, boolean useDepth) {
            this(width, height, useDepth, GL33C.GL_RGBA8);
        }

        Target(int width, int height, boolean useDepth, int colorFormat) {
            // Width and height must each lie between 1 and GL_MAX_TEXTURE_SIZE, or no GL object is
            // created.
            if (width < 1 || height < 1 || width > GL33C.glGetInteger(GL33C.GL_MAX_TEXTURE_SIZE)
                    || height > GL33C.glGetInteger(GL33C.GL_MAX_TEXTURE_SIZE)) {
                throw new IllegalStateException("Invalid camera target size");
            }
            this.width = width;
            this.height = height;
            fbo = GL33C.glGenFramebuffers();
            color = GL33C.glGenTextures();
            depth = useDepth ? GL33C.glGenTextures() : 0;
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, color);
            parameters();
            // No data is uploaded, so the GL_RGBA and GL_UNSIGNED_BYTE arguments only describe an
            // empty source, and float internal formats such as GL_RGBA16F work as well.
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, colorFormat, width, height,
                    0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, fbo);
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0,
                    GL33C.GL_TEXTURE_2D, color, 0);
            if (useDepth) {
                GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, depth);
                parameters();
                GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_DEPTH24_STENCIL8, width, height,
                        0, GL33C.GL_DEPTH_STENCIL, GL33C.GL_UNSIGNED_INT_24_8, (ByteBuffer) null);
                GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_STENCIL_ATTACHMENT,
                        GL33C.GL_TEXTURE_2D, depth, 0);
            }
            if (GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER) != GL33C.GL_FRAMEBUFFER_COMPLETE) {
                // An incomplete framebuffer frees everything generated so far before throwing.
                close();
                throw new IllegalStateException("Incomplete camera target");
            }
        }

        private static void parameters() {
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);
        }

        @Override
        public void close() {
            GL33C.glDeleteFramebuffers(fbo);
            GL33C.glDeleteTextures(color);
            if (depth != 0) {
                GL33C.glDeleteTextures(depth);
            }
        }
    }

    /**
     * Runs outside State, so it saves and restores the clear color, color and depth masks, and
     * scissor itself; it leaves world bound, which main now points at.
     */
    private static void clearWorld() {
        try (MemoryStack memory = MemoryStack.stackPush()) {
            FloatBuffer color = memory.mallocFloat(4);
            ByteBuffer mask = memory.malloc(4);
            GL33C.glGetFloatv(GL33C.GL_COLOR_CLEAR_VALUE, color);
            GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, mask);
            boolean depth = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
            boolean scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, world.fbo);
            try {
                GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
                GL33C.glColorMask(true, true, true, true);
                GL33C.glDepthMask(true);
                GL33C.glClearColor(0f, 0f, 0f, 0f);
                GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
            } finally {
                if (scissor) {
                    GL33C.glEnable(GL33C.GL_SCISSOR_TEST);
                }
                GL33C.glDepthMask(depth);
                GL33C.glColorMask(mask.get(0) != 0, mask.get(1) != 0,
                        mask.get(2) != 0, mask.get(3) != 0);
                GL33C.glClearColor(color.get(0), color.get(1), color.get(2), color.get(3));
            }
        }
    }

    /**
     * Copies color only, with nearest filtering for equal sizes and linear for scaling; scissor
     * and sRGB are turned off so the whole rectangle is copied without conversion. It leaves both
     * framebuffer bindings changed.
     */
    private static void blit(int from, int to, int sw, int sh, int dw, int dh) {
        boolean scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
        boolean srgb = GL33C.glIsEnabled(GL33C.GL_FRAMEBUFFER_SRGB);
        GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
        GL33C.glDisable(GL33C.GL_FRAMEBUFFER_SRGB);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, from);
        GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, to);
        GL33C.glBlitFramebuffer(0, 0, sw, sh, 0, 0, dw, dh, GL33C.GL_COLOR_BUFFER_BIT,
                sw == dw && sh == dh ? GL33C.GL_NEAREST : GL33C.GL_LINEAR);
        if (scissor) {
            GL33C.glEnable(GL33C.GL_SCISSOR_TEST);
        }
        if (srgb) {
            GL33C.glEnable(GL33C.GL_FRAMEBUFFER_SRGB);
        }
    }

    /**
     * Logs only the first failure after a success, and blocks canRender for ten seconds
     * (10,000,000,000 ns).
     */
    private static void fail(Exception error) {
        if (!unavailable) {
            VeltaLio.LOG.warn("Bodycam optical pass failed", error);
        }
        unavailable = true;
        retryAfter = System.nanoTime() + 10_000_000_000L;
    }

    /**
     * Frees every size-dependent target and any pending fence but keeps programs, buffers and the
     * VAO; clearing the meter timers makes the next meter pass run at once.
     */
    private static void releaseTargets() {
        externalNativeBackground = 0;
        if (apertureTiles != null) {
            apertureTiles.close();
            apertureTiles = null;
        }
        if (apertureBounds != null) {
            apertureBounds.close();
            apertureBounds = null;
        }
        if (externalMask != null) {
            externalMask.close();
            externalMask = null;
        }
        externalWorldPending = false;
        externalMaskReady = false;
        if (externalScene != null) {
            externalScene.close();
            externalScene = null;
        }
        if (externalBackground != null) {
            externalBackground.close();
            externalBackground = null;
        }
        externalCompositeDone = false;
        externalSensorPending = false;
        externalReady = false;
        if (world != null) {
            world.close();
            world = null;
        }
        if (scratch != null) {
            scratch.close();
            scratch = null;
        }
        if (glow != null) {
            glow.close();
            glow = null;
        }
        if (meter != null) {
            meter.close();
            meter = null;
        }
        if (fence != 0L) {
            GL33C.glDeleteSync(fence);
            fence = 0L;
        }
        nextMeter = 0L;
        nextRead = 0L;
    }

    public static void close() {
        // Main is restored first, so it never points at a world texture this method is about to
        // delete.
        restoreMain();
        for (int id : programs.values()) {
            GL33C.glDeleteProgram(id);
        }
        programs.clear();
        uniformLocations.clear();
        maxTextureSize = 0;
        releaseTargets();
        // Zero sizes force the next beforeWorld to call method_3242 again.
        outlineHeight = 0;
        outlineWidth = 0;
        idleSince = 0L;
        if (fence != 0L) {
            GL33C.glDeleteSync(fence);
        }
        fence = 0L;
        for (int id : new int[]{lensUbo, photoUbo, wetUbo, runoffUbo, pbo}) {
            if (id != 0) {
                GL33C.glDeleteBuffers(id);
            }
        }
        if (vao != 0) {
            GL33C.glDeleteVertexArrays(vao);
        }
        pbo = 0;
        runoffUbo = 0;
        wetUbo = 0;
        photoUbo = 0;
        lensUbo = 0;
        vao = 0;
        // Clearing retryAfter and unavailable lets rendering resume at once after a full reset.
        retryAfter = 0L;
        nextMeter = 0L;
        nextRead = 0L;
        unavailable = false;
    }

    /**
     * Captures GL state at construction and restores it in close, so it must be used with
     * try-with-resources around each pass. When the bridge is installed it also drives the restore
     * through GlStateManager, so the manager's cached state matches GL; the blend functions are
     * read only in that case. Its MemoryStack frame is pushed when the object is made and popped
     * in close, so States and other stack frames must close in reverse order.
     */
    private static final class State implements AutoCloseable {
        final boolean syncNative = ScopePassBridge.installed();
        final int srcRgb = syncNative ? GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB) : GL33C.GL_ONE;
        final int dstRgb = syncNative ? GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB) : GL33C.GL_ZERO;
        final int srcAlpha = syncNative ? GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA) : GL33C.GL_ONE;
        final int dstAlpha = syncNative ? GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA) : GL33C.GL_ZERO;
        final int program = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
        final int vao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
        /**
         * The active texture unit is restored last so the per-unit bindings go back to the right
         * units.
         */
        final int active = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
        final int read = GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING);
        final int draw = GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING);
        final int ubo = GL33C.glGetInteger(GL33C.GL_UNIFORM_BUFFER_BINDING);
        final int pack = GL33C.glGetInteger(GL33C.GL_PIXEL_PACK_BUFFER_BINDING);
        final int align = GL33C.glGetInteger(GL33C.GL_PACK_ALIGNMENT);
        final int[] viewport = new int[4];
        final int[] textures = new int[5];
        final int[] ubos = new int[4];
        final int[] samplers = new int[5];
        final long[] uboStarts = new long[4];
        final long[] uboSizes = new long[4];
        final float[] clearColor = new float[4];
        final boolean dither = GL33C.glIsEnabled(GL33C.GL_DITHER);
        final boolean blend = GL33C.glIsEnabled(GL33C.GL_BLEND);
        final boolean depth = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST);
        final boolean cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE);
        final boolean scissor = GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST);
        final boolean srgb = GL33C.glIsEnabled(GL33C.GL_FRAMEBUFFER_SRGB);
        final boolean stencil = GL33C.glIsEnabled(GL33C.GL_STENCIL_TEST);
        final boolean logic = GL33C.glIsEnabled(GL33C.GL_COLOR_LOGIC_OP);
        final boolean depthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
        final MemoryStack stack = MemoryStack.stackPush();
        final ByteBuffer colorMask = stack.malloc(4);

        State() {
            GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
            GL33C.glGetFloatv(GL33C.GL_COLOR_CLEAR_VALUE, clearColor);
            GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, colorMask);
            // Units 0 to 4 are recorded, with their sampler objects, along with uniform buffer
            // points 1 to 4 and their bound ranges.
            for (int i = 0; i < 5; i++) {
                GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + i);
                textures[i] = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
                samplers[i] = samplerObjectsSupported() ? GL33C.glGetIntegeri(GL33C.GL_SAMPLER_BINDING, i) : 0;
                if (i < 4) {
                    ubos[i] = GL33C.glGetIntegeri(GL33C.GL_UNIFORM_BUFFER_BINDING, i + 1);
                    if (ubos[i] != 0) {
                        uboStarts[i] = GL33C.glGetInteger64i(GL33C.GL_UNIFORM_BUFFER_START, i + 1);
                        uboSizes[i] = GL33C.glGetInteger64i(GL33C.GL_UNIFORM_BUFFER_SIZE, i + 1);
                    }
                }
            }
            // The loop changes the active unit, so the saved unit is made active again.
            GL33C.glActiveTexture(active);
        }

        @Override
        public void close() {
            try {
                GL33C.glUseProgram(program);
                GL33C.glBindVertexArray(vao);
                if (syncNative) {
                    GlStateManager._glUseProgram(program);
                }
                for (int i = 0; i < 5; i++) {
                    GL33C.glActiveTexture(GL33C.GL_TEXTURE0 + i);
                    GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, textures[i]);
                    if (syncNative) {
                        GlStateManager._activeTexture(GL33C.GL_TEXTURE0 + i);
                        // Binding 0 first and then the saved texture makes the manager see a
                        // change, in the same way syncCachedFlags toggles flags.
                        GlStateManager._bindTexture(0);
                        GlStateManager._bindTexture(textures[i]);
                    }
                    if (samplerObjectsSupported()) {
                        GL33C.glBindSampler(i, samplers[i]);
                    }
                    if (i < 4) {
                        // A binding made with a range is restored with that range; otherwise the
                        // whole buffer, or zero, is bound at that point.
                        if (ubos[i] != 0 && uboSizes[i] > 0L) {
                            GL33C.glBindBufferRange(GL33C.GL_UNIFORM_BUFFER, i + 1, ubos[i],
                                    uboStarts[i], uboSizes[i]);
                        } else {
                            GL33C.glBindBufferBase(GL33C.GL_UNIFORM_BUFFER, i + 1, ubos[i]);
                        }
                    }
                }
                GL33C.glActiveTexture(active);
                if (syncNative) {
                    GlStateManager._activeTexture(active);
                }
                GL33C.glBindBuffer(GL33C.GL_UNIFORM_BUFFER, ubo);
                GL33C.glBindBuffer(GL33C.GL_PIXEL_PACK_BUFFER, pack);
                GL33C.glPixelStorei(GL33C.GL_PACK_ALIGNMENT, align);
                if (syncNative) {
                    GlStateManager._glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, read);
                    GlStateManager._glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, draw);
                } else {
                    GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, read);
                    GL33C.glBindFramebuffer(GL33C.GL_DRAW_FRAMEBUFFER, draw);
                }
                GL33C.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
                set(GL33C.GL_BLEND, blend);
                set(GL33C.GL_DEPTH_TEST, depth);
                set(GL33C.GL_CULL_FACE, cull);
                set(GL33C.GL_SCISSOR_TEST, scissor);
                set(GL33C.GL_FRAMEBUFFER_SRGB, srgb);
                set(GL33C.GL_STENCIL_TEST, stencil);
                set(GL33C.GL_COLOR_LOGIC_OP, logic);
                set(GL33C.GL_DITHER, dither);
                GL33C.glDepthMask(depthMask);
                GL33C.glClearColor(clearColor[0], clearColor[1], clearColor[2], clearColor[3]);
                GL33C.glColorMask(colorMask.get(0) != 0, colorMask.get(1) != 0,
                        colorMask.get(2) != 0, colorMask.get(3) != 0);
                if (syncNative) {
                    syncCachedFlags();
                }
                // Checks run only when the system property bodycam.verifyGlState is true; a
                // mismatch throws from close, and in each caller shown the surrounding catch
                // passes it to fail.
                if (Boolean.getBoolean("bodycam.verifyGlState")) {
                    validate();
                }
            } finally {
                // The stack frame is popped even when restoring state throws.
                stack.close();
            }
        }

        // Toggles every flag so GlStateManager's cached values match the restored GL state.
        private void syncCachedFlags() {
            // Setting a fixed value first means the saved functions differ from the cache when
            // applied; if the saved functions are ONE, ZERO, ONE, ZERO, the cache already matches
            // after the first call.
            GlStateManager._blendFuncSeparate(GL33C.GL_ONE, GL33C.GL_ZERO,
                    GL33C.GL_ONE, GL33C.GL_ZERO);
            GlStateManager._blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
            if (blend) {
                GlStateManager._disableBlend();
                GlStateManager._enableBlend();
            } else {
                GlStateManager._enableBlend();
                GlStateManager._disableBlend();
            }
            if (depth) {
                GlStateManager._disableDepthTest();
                GlStateManager._enableDepthTest();
            } else {
                GlStateManager._enableDepthTest();
                GlStateManager._disableDepthTest();
            }
            if (cull) {
                GlStateManager._disableCull();
                GlStateManager._enableCull();
            } else {
                GlStateManager._enableCull();
                GlStateManager._disableCull();
            }
            if (scissor) {
                GlStateManager._disableScissorTest();
                GlStateManager._enableScissorTest();
            } else {
                GlStateManager._enableScissorTest();
                GlStateManager._disableScissorTest();
            }
            if (logic) {
                GlStateManager._disableColorLogicOp();
                GlStateManager._enableColorLogicOp();
            } else {
                GlStateManager._enableColorLogicOp();
                GlStateManager._disableColorLogicOp();
            }
            // Flipping each mask and then setting it back forces the manager to record the
            // restored masks.
            GlStateManager._depthMask(!depthMask);
            GlStateManager._depthMask(depthMask);
            boolean r = colorMask.get(0) != 0;
            boolean g = colorMask.get(1) != 0;
            boolean b = colorMask.get(2) != 0;
            boolean a = colorMask.get(3) != 0;
            GlStateManager._colorMask(!r, !g, !b, !a);
            GlStateManager._colorMask(r, g, b, a);
        }

        /**
         * Compares program, VAO, framebuffers, active unit, depth mask, the eight flags and the
         * viewport; texture, sampler and buffer bindings are not checked.
         */
        private void validate() {
            if (GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM) != program
                    || GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING) != vao
                    || GL33C.glGetInteger(GL33C.GL_READ_FRAMEBUFFER_BINDING) != read
                    || GL33C.glGetInteger(GL33C.GL_DRAW_FRAMEBUFFER_BINDING) != draw
                    || GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE) != active
                    || GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK) != depthMask
                    || GL33C.glIsEnabled(GL33C.GL_BLEND) != blend
                    || GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST) != depth
                    || GL33C.glIsEnabled(GL33C.GL_CULL_FACE) != cull
                    || GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST) != scissor
                    || GL33C.glIsEnabled(GL33C.GL_FRAMEBUFFER_SRGB) != srgb
                    || GL33C.glIsEnabled(GL33C.GL_STENCIL_TEST) != stencil
                    || GL33C.glIsEnabled(GL33C.GL_COLOR_LOGIC_OP) != logic
                    || GL33C.glIsEnabled(GL33C.GL_DITHER) != dither) {
                throw new IllegalStateException("Camera pass leaked OpenGL state");
            }
            int[] actual = new int[4];
            GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, actual);
            if (!Arrays.equals(actual, viewport)) {
                throw new IllegalStateException("Camera pass leaked viewport");
            }
        }

        private static void set(int flag, boolean enabled) {
            if (enabled) {
                GL33C.glEnable(flag);
            } else {
                GL33C.glDisable(flag);
            }
        }
    }
}
