package dev.veltalio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/** The stand-in client with the mod loaded by the agent, driven the way the game drives it. */
final class Host {
    private Host() {}

    /** Starts the client once per test JVM, from a game folder with no saved settings. */
    static class_310 client() {
        if (class_310.method_1551() == null) {
            try {
                Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("veltalio.json"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            class_310.start(854, 480);
        }
        return class_310.method_1551();
    }

    /** A fresh world with default settings and no screen open. */
    static class_310 world() {
        class_310 mc = client();
        mc.method_1507(null);
        VeltaLio.config = new LensConfig();
        mc.joinWorld();
        return mc;
    }

    /** Ticks, each followed by a frame. */
    static void run(class_310 mc, int ticks) {
        for (int i = 0; i < ticks; i++) {
            mc.tick();
            mc.frame();
        }
    }
}
