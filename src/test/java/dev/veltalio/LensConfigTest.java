/*
 * Checks that LensConfig.load returns defaults for an absent, truncated or empty file, and that a
 * saved config loads back with its values while fields missing from the JSON keep their defaults.
 * Every file lives in JUnit's per-test temporary directory. assertDefaults samples a few top-level
 * and per-profile fields as the fingerprint of a fresh config.
 */
package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LensConfigTest {
    @TempDir Path dir;

    /**
     * Both profiles' looseMount are checked because their defaults differ (true for fieldtape,
     * false for trailcam).
     */
    private static void assertDefaults(LensConfig c) {
        assertTrue(c.enabled);
        assertFalse(c.interferenceEnabled);
        assertEquals(1.0, c.fieldtape.motion);
        assertEquals(0.08, c.fieldtape.followDelay);
        assertTrue(c.fieldtape.looseMount);
        assertFalse(c.trailcam.looseMount);
    }

    @Test
    void missingOrBrokenFileGivesDefaults() throws Exception {
        assertDefaults(LensConfig.load(dir.resolve("absent.json")));
        // The JSON breaks off mid-value after "enabled": false was already written, yet the whole
        // result must still be defaults.
        Path broken = Files.writeString(dir.resolve("broken.json"), "{\"enabled\": false, \"fieldtape\": {\"motion\": ");
        assertDefaults(LensConfig.load(broken));
        assertDefaults(LensConfig.load(Files.writeString(dir.resolve("empty.json"), "")));
    }

    @Test
    void savedFileLoadsBackAndMissingFieldsKeepDefaults() throws Exception {
        LensConfig c = new LensConfig();
        c.enabled = false;
        c.fieldtape.optics = 2.5;
        c.trailcam.overlayLeft = true;
        // The parent folders of this path do not exist yet, so save has to create them.
        Path file = dir.resolve("config/new/veltalio.json");
        c.save(file);
        LensConfig back = LensConfig.load(file);
        assertFalse(back.enabled);
        assertEquals(2.5, back.fieldtape.optics);
        assertTrue(back.trailcam.overlayLeft);
        // Only grain is given inside fieldtape; optics and followDelay must come back at their
        // defaults.
        LensConfig partial = LensConfig.load(Files.writeString(dir.resolve("partial.json"), "{\"fieldtape\": {\"grain\": 0.5}}"));
        assertEquals(0.5, partial.fieldtape.grain);
        assertEquals(1.0, partial.fieldtape.optics);
        assertEquals(0.08, partial.fieldtape.followDelay);
    }
}
