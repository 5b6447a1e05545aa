package dev.veltalio;

/** Java 17 forms of newer JDK helpers. */
public final class Compat {
    private Compat() {
    }

    /** Math.clamp of Java 21: value held to min..max (min <= max); NaN stays NaN. */
    public static double clamp(double value, double min, double max) {
        return Math.min(max, Math.max(value, min));
    }

    /**
     * The int form; when min > max it always returns max, and it never throws.
     */
    public static int clamp(int value, int min, int max) {
        return Math.min(max, Math.max(value, min));
    }
}
