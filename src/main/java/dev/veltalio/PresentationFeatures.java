package dev.veltalio;

/** Presentation features that are still experimental, enabled only by the bodycam.experimental system property. */
public final class PresentationFeatures {
    /** Read once at class load. */
    public static final boolean EXPERIMENTAL = Boolean.getBoolean("bodycam.experimental");

    private PresentationFeatures() {
    }

    /** The signal screen's glitch strength, held to the slider's 0..2. */
    public static double signalGlitch() { return Compat.clamp(VeltaLio.settings().signalGlitch, 0.0, 2.0); }
}
