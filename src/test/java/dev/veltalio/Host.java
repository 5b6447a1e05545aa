package dev.veltalio;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;

/** The stand-in client with the mod loaded by the agent, driven the way the game drives it. */
final class Host {
    private Host() {}

    /** Starts the client once per test JVM, from a game folder with no saved settings. */
    static class_310 client() {
        // Starts the client only while none exists, so every test in this JVM shares one client
        // and its static state.
        if (class_310.method_1551() == null) {
            try {
                // The settings file is deleted before start, so the first load finds no file and
                // gives defaults.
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
        // Settings are static, so each world gets fresh defaults and changes made by earlier tests
        // do not carry over.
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

    /** Ticks with frames until done holds, at most the given number; whether it held. */
    static boolean until(class_310 mc, int ticks, BooleanSupplier done) {
        // done is checked before every tick, so nothing runs if it already holds; the result is a
        // final check after the last tick.
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) run(mc, 1);
        return done.getAsBoolean();
    }

    /** The open screen's widget labelled so ("Done", or "Motion" for "Motion: 100%"); the last added, as a replacement follows what it hides. */
    static class_339 widget(class_310 mc, String label) {
        // A prefix match needs the colon, so a label that only begins with the same word is not
        // taken.
        return mc.field_1755.children().stream().filter(c -> c instanceof class_339).map(c -> (class_339) c)
                .filter(w -> w.method_25369().getString().equals(label) || w.method_25369().getString().startsWith(label + ":"))
                .reduce((a, b) -> b).orElseThrow(() -> new AssertionError("no widget " + label));
    }

    /** A click with the given mouse button in the middle of that widget. */
    static void click(class_310 mc, String label, int button) {
        class_339 w = widget(mc, label);
        // Halved with 2.0 so an odd width or height keeps its half pixel.
        mc.click(w.method_46426() + w.method_25368() / 2.0, w.method_46427() + w.method_25364() / 2.0, button);
    }

    /**
     * A word character must follow the dot, so a sentence that ends in "key." is not reported.
     */
    private static final Pattern KEY = Pattern.compile("\\b(veltalio|key|deathScreen|gui|options)\\.\\w");

    /** Fails when the last frame's text or the open screen's labels and tooltips show a translation key as is. */
    static void assertNoRawKeys(class_310 mc) {
        Stream<String> texts = mc.lastGui.draws.stream().map(class_332.Draw::text);
        // Widgets without a tooltip give null, which is filtered out before getString.
        if (mc.field_1755 != null) texts = Stream.concat(texts, mc.field_1755.children().stream().filter(c -> c instanceof class_339)
                .flatMap(c -> Stream.of(((class_339) c).method_25369(), ((class_339) c).tooltip() == null ? null : ((class_339) c).tooltip().message()))
                .filter(Objects::nonNull).map(class_2561::getString));
        // Draws without text are skipped.
        List<String> raw = texts.filter(t -> t != null && KEY.matcher(t).find()).toList();
        if (!raw.isEmpty()) throw new AssertionError("untranslated: " + raw);
    }
}
