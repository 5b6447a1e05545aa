// Stand-in for Minecraft's ordered text (class_5481): one line as the font laid it out.
package net.minecraft;

public interface class_5481 {
    class_5481 field_26385 = () -> "";

    /** Stand-in: the line's characters. */
    String string();
}
