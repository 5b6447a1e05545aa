// Stand-in for Minecraft's text style (class_2583): colour, bold, underline and font, as the mod sets them.
package net.minecraft;

public record class_2583(Integer color, Boolean bold, Boolean underline, class_2960 font) {
    public static final class_2583 EMPTY = new class_2583(null, null, null, null);

    /** RGB colour. */
    public class_2583 method_36139(int rgb) { return new class_2583(rgb, bold, underline, font); }

    public class_2583 method_10982(Boolean bold) { return new class_2583(color, bold, underline, font); }

    public class_2583 method_30938(Boolean underline) { return new class_2583(color, bold, underline, font); }

    public class_2583 method_27704(class_2960 font) { return new class_2583(color, bold, underline, font); }
}
