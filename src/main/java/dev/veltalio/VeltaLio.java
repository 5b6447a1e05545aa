/*
 * Client entry point and holder of shared state. Initialization loads the config, pins
 * activeCamera to fieldtape and saves it, registers the tablet key and prepares the overlay. Other
 * code reads the static config, RIG and RECORDING, and gates its effects on active(). tick
 * advances the recording clock on every call and opens settings on key presses. project maps world
 * points to screen space through the matrices LensRenderer stores.
 */
package dev.veltalio;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.joml.Vector4f;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VeltaLio implements ClientModInitializer {
    public static final Logger LOG = LoggerFactory.getLogger("Bodycam");
    public static LensConfig config = new LensConfig();
    public static final CameraRig RIG = new CameraRig();
    static final RecordingClock RECORDING = new RecordingClock();
    public static final List<CameraProfile> installed = List.of(CameraProfile.FIELDTAPE);
    public static class_304 OPEN;
    private static Path configPath;

    @Override
    public void onInitializeClient() {
        configPath = FabricLoader.getInstance().getConfigDir().resolve("veltalio.json");
        config = LensConfig.load(configPath);
        config.activeCamera = "fieldtape";
        save();
        OPEN = KeyBindingHelper.registerKeyBinding(new class_304("key.veltalio.tablet",
                class_3675.class_307.field_1668, GLFW.GLFW_KEY_RIGHT_SHIFT, "key.category.veltalio.bodycam"));
        RecorderOverlay.prepare();
        LOG.info("Bodycam legacy renderer ready");
    }
    public static CameraProfile profile() { return CameraProfile.FIELDTAPE; }
    public static LensConfig.ProfileSettings settings() { return config.fieldtape; }
    /**
     * Does nothing before initialization sets configPath.
     */
    public static void save() { if (configPath != null) config.save(configPath); }

    /**
     * The null checks come before any member calls, so && short-circuiting makes this false
     * without a world or player instead of throwing.
     */
    public static boolean active() {
        class_310 mc = class_310.method_1551();
        return config.enabled
                && mc.field_1687 != null && mc.field_1724 != null
                && mc.method_1560() == mc.field_1724
                && mc.field_1690.method_31044().method_31034()
                && !mc.field_1724.method_6113() && !mc.field_1724.method_29504()
                && !mc.field_1724.method_7325();
    }

    public static void tick() {
        class_310 mc = class_310.method_1551();
        LensRenderer.idleTick();
        // Runs before the OPEN check, so the clock advances even before the key is registered.
        RECORDING.update(mc.field_1687, mc.field_1724, active(), mc.method_1493(), System.nanoTime());
        if (OPEN == null) return;
        // Drains every queued press; presses made while a screen is open are consumed without
        // opening anything.
        while (OPEN.method_1436()) {
            if (mc.field_1755 == null && mc.field_1687 != null && mc.field_1724 != null
                    && !mc.field_1724.method_29504())
                mc.method_1507(new ClassicSettingsScreen(null));
        }
    }

    /** Projects a world point through the last world view/projection; NaN when behind the camera. */
    public static class_243 project(class_243 world) {
        class_243 c = world.method_1020(class_310.method_1551().field_1773.method_19418().method_19326());
        Vector4f p = new Vector4f((float) c.field_1352, (float) c.field_1351, (float) c.field_1350, 1f);
        p.mul(LensRenderer.worldView).mul(LensRenderer.worldProjection);
        // The camera-relative point is multiplied by view and then projection, then divided by w;
        // for example, clip (1, 0, 0.5, 2) gives (0.5, 0, 0.25). A w at or below 0.001 yields all
        // NaN, which callers can test with isNaN.
        return p.w > 1.0e-3 ? new class_243(p.x / p.w, p.y / p.w, p.z / p.w)
                : new class_243(Double.NaN, Double.NaN, Double.NaN);
    }
}
