// The example (README's start command): plays the host's part for a short session of the stand-in client with the mods on the
// classpath, and prints what the mod did at each step. It reads the mod's own counters by name, as a debugger would.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_746;

import org.lwjgl.glfw.GLFW;

public final class Example {
    private static class_310 mc;

    public static void main(String[] args) throws Exception {
        mc = class_310.start(854, 480);
        mc.joinWorld();
        class_746 player = mc.field_1724;
        step("standing", 20, () -> {});
        step("walking and looking", 30, () -> {
            player.x += 0.2;
            player.motion = new class_243(0.2, 0, 0);
            player.yaw += 2;
            player.sprinting = true;
        });
        player.motion = class_243.field_1353;
        int[] jump = {0};
        step("jump and landing", 14, () -> {
            double t = ++jump[0];
            player.y = mc.field_1687.groundHeight + Math.max(0, 0.42 * t - 0.04 * t * t);
            player.onGround = player.y <= mc.field_1687.groundHeight;
        });
        mc.field_1687.rainLevel = 1f;
        step("rain", 40, () -> {});
        mc.field_1687.rainLevel = 0f;
        mc.field_1687.water = new class_238(-20, 50, -20, 20, 66, 20);
        step("under water", 20, () -> { player.inWater = player.underWater = true; });
        mc.field_1687.water = null;
        step("out of the water", 20, () -> { player.inWater = player.underWater = false; });
        step("on fire", 10, () -> player.onFire = true);
        player.onFire = false;
        step("death", 30, () -> player.dead = true);
        // The reconnect button shows once the death screen's delay and the signal's intro have passed.
        while (widget("RECONNECT") == null) step("waiting for RECONNECT", 5, () -> {});
        class_339 reconnect = widget("RECONNECT");
        mc.click(reconnect.method_46426() + 2, reconnect.method_46427() + 2, 0);
        step("reconnect requested", 2, () -> {});
        if (mc.field_1724.respawnRequested) mc.respawnPlayer();
        step("respawned by the server", 2, () -> {});
        step("reconnected", 12, () -> {});
        mc.pressKey(GLFW.GLFW_KEY_RIGHT_SHIFT);
        step("settings screen (Right Shift)", 2, () -> {});
        class_339 help = widget("Help");
        mc.click(help.method_46426() + 2, help.method_46427() + 2, 0);
        step("help screen", 2, () -> {});
        mc.pressKey(GLFW.GLFW_KEY_RIGHT);
        step("help, next page", 2, () -> {});
        mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
        step("back to the settings", 2, () -> {});
        mc.pressKey(GLFW.GLFW_KEY_ESCAPE);
        step("settings closed", 2, () -> {});
        System.out.println("saved config: " + Files.readString(FabricLoader.getInstance().getConfigDir().resolve("veltalio.json"))
                .replaceAll("\\s+", " "));
        mc.stop();
    }

    private static int shot;

    /** Ticks with one frame each, the host's changes before every tick, then a report and a picture. */
    private static void step(String name, int ticks, Runnable host) throws Exception {
        for (int i = 0; i < ticks; i++) {
            mc.tick();
            if (mc.field_1724 != null) host.run();
            mc.frame();
        }
        class_243 camera = mc.field_1773.method_19418().method_19326();
        System.out.printf("== %s%n", name);
        if (mc.field_1724 != null) {
            class_243 eye = mc.field_1724.method_33571();
            System.out.printf("  camera %.3f %.3f %.3f, mount below the eye %.3f, beside it %.3f; FOV %.1f%n", camera.field_1352,
                    camera.field_1351, camera.field_1350, eye.field_1351 - camera.field_1351,
                    Math.hypot(camera.field_1352 - eye.field_1352, camera.field_1350 - eye.field_1350), mc.field_1773.fov);
            Object rig = mod("VeltaLio", "RIG");
            System.out.printf("  pose %s%n", rig.getClass().getField("pose").get(rig));
            System.out.printf("  lens frames %s, sensor frames %s, meter samples %s, wet frames %s, drops %s, overlay rasters %s%n",
                    mod("LensRenderer", "geometryFrames"), mod("LensRenderer", "sensorFrames"), mod("LensRenderer", "meterSamples"),
                    mod("LensRenderer", "wetFrames"), wet("count"), mod("RecorderOverlay", "rasterizations"));
        }
        class_332 gui = mc.lastGui;
        System.out.printf("  screen %s; drawn: %s%n", mc.field_1755 == null ? "none" : mc.field_1755.getClass().getSimpleName(),
                gui.draws.stream().map(d -> d.text() != null ? d.text() : d.kind() + (d.texture() != null ? " " + d.texture() : ""))
                        .distinct().limit(24).collect(Collectors.joining(" | ")));
        File png = FabricLoader.getInstance().getGameDir().resolve(String.format("step%02d.png", ++shot)).toFile();
        ImageIO.write(mc.capture(), "png", png);
    }

    /** The open screen's visible, active widget whose label holds the text. */
    private static class_339 widget(String label) {
        return (class_339) mc.field_1755.children().stream().filter(c -> c instanceof class_339 w && w.field_22764 && w.field_22763
                && w.method_25369().getString().contains(label)).findFirst().orElse(null);
    }

    private static Object mod(String type, String field) throws ReflectiveOperationException {
        return Class.forName("dev.veltalio." + type).getField(field).get(null);
    }

    private static Object wet(String method) throws ReflectiveOperationException {
        Object rig = mod("VeltaLio", "RIG");
        Object wet = rig.getClass().getField("wet").get(rig);
        return wet.getClass().getMethod(method).invoke(wet);
    }
}
