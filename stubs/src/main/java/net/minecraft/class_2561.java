// Stand-in for Minecraft's text component (class_2561): literal, translatable and empty texts, as the mod builds them.
package net.minecraft;

public interface class_2561 {
    /** The plain string: the content (translated for a key) followed by the appended texts. */
    String getString();

    /** A mutable copy that shares the appended texts. */
    class_5250 method_27661();

    static class_5250 method_43470(String text) { return new class_5250(text, null, null); }

    /** Translatable: resolved from the language files when read; a missing key shows as itself. */
    static class_5250 method_43471(String key) { return new class_5250(null, key, new Object[0]); }

    static class_5250 method_43469(String key, Object... args) { return new class_5250(null, key, args); }

    static class_5250 method_43473() { return new class_5250("", null, null); }
}
