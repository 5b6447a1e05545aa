package dev.veltalio;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The saved settings (config/veltalio.json): global switches and one settings block per camera profile. */
public final class LensConfig {
    private static final Logger LOG = LoggerFactory.getLogger("Bodycam");
    /**
     * Pretty printing writes one field per line, so the file stays easy to edit by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    public boolean enabled = true;
    /**
     * Kept as plain text; load does not check that it names a profile.
     */
    public String activeCamera = "fieldtape";
    /** Interference starts off; its slider turns it on. */
    public boolean interferenceEnabled;
    public ProfileSettings fieldtape = defaults(CameraProfile.FIELDTAPE);
    public ProfileSettings trailcam = defaults(CameraProfile.TRAILCAM);

    /**
     * Per-profile settings. Strengths are multipliers where 1.0 is the profile's own amount (shown
     * as 100%); a field missing from the file keeps the value given here.
     */
    public static final class ProfileSettings {
        public double motion = 1.0, inertia = 1.0, breathing = 1.0, impacts = 1.0, directionLean = 1.0;
        /**
         * Gson builds each block through this class's own defaults, so a trailcam block read from
         * a file that lacks looseMount gets true, not the profile default.
         */
        public boolean looseMount = true;
        public double looseMountStrength = 1.0, looseMountReturnSpeed = 1.0, stabilizationSpeed = 1.0;
        public double height = 1.0;
        /** Seconds the body lags the head. */
        public double followDelay = 0.08;
        public boolean stableFov = true;
        public double optics = 1.0, frameRoundness = 1.0, darkening = 1.0, wideAngle = 1.0;
        /** Supersampling factor, one of the quality choices 1.0..4.0. */
        public double renderScale = 1.0;
        public boolean antiAliasing = true, postProcessing = true, colorGrade = true;
        public boolean automaticExposure = true, automaticWhiteBalance = true, lowLightSensor = true, waterDrops = true;
        public double grain = 1.0, interference = 1.0, condensation = 1.0;
        public boolean recordingOverlay = true, overlayLeft, overlayRec = true, overlayDate = true, overlayTimer = true;
        public boolean showCrosshair = true, signalScreen = true;
        public double signalGlitch = 1.0;
    }

    /** A head camera is fixed firmly, so only the body camera starts with a loose mount. */
    public static ProfileSettings defaults(CameraProfile profile) {
        ProfileSettings s = new ProfileSettings();
        s.looseMount = profile == CameraProfile.FIELDTAPE;
        return s;
    }

    /** Defaults when the file is missing (first start) or cannot be read or parsed; the latter is logged. */
    public static LensConfig load(Path path) {
        // Bytes that are not valid UTF-8 fail as an IOException and so also fall back to defaults.
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            LensConfig config = GSON.fromJson(reader, LensConfig.class);
            // An empty file parses to null; a block written as null falls back to its defaults.
            if (config == null) return new LensConfig();
            if (config.fieldtape == null) config.fieldtape = defaults(CameraProfile.FIELDTAPE);
            if (config.trailcam == null) config.trailcam = defaults(CameraProfile.TRAILCAM);
            return config;
        } catch (NoSuchFileException e) {
            return new LensConfig();
        } catch (IOException | JsonParseException e) {
            LOG.warn("Could not read {}, using default settings", path, e);
            return new LensConfig();
        }
    }

    /** Writes the file, creating its folder; a failure is logged and the settings stay in memory. */
    public void save(Path path) {
        try {
            // A bare file name has no parent and is written to the working directory.
            if (path.getParent() != null) Files.createDirectories(path.getParent());
            // An existing file is truncated and rewritten in place.
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            LOG.warn("Could not save {}", path, e);
        }
    }
}
