package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.StandInAgent;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.MixinEnvironment;

class StartTest {
    @Test
    void loaderFindsTheModSavesItsConfigAndBindsRightShift() throws Exception {
        class_310 mc = Host.world();
        assertTrue(FabricLoader.getInstance().isModLoaded("veltalio"));
        Path config = FabricLoader.getInstance().getConfigDir().resolve("veltalio.json");
        assertEquals("fieldtape", LensConfig.load(config).activeCamera);
        // Also checks the raw text, which must be pretty-printed with a space after the colon, not
        // only the parsed value.
        assertTrue(Files.readString(config).contains("\"activeCamera\": \"fieldtape\""));

        mc.pressKey(GLFW.GLFW_KEY_RIGHT_SHIFT);
        mc.tick();
        assertInstanceOf(ClassicSettingsScreen.class, mc.field_1755);
    }

    @Test
    void everyMixinOfTheConfigApplies() {
        Host.client();
        // audit() makes Mixin apply all pending mixins now, so a mixin that fails lands in
        // StandInAgent.ERRORS even if no test touched its target class.
        MixinEnvironment.getCurrentEnvironment().audit();
        assertTrue(StandInAgent.ERRORS.isEmpty(), () -> "mixin errors: " + StandInAgent.ERRORS);
    }
}
