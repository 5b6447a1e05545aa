// Stand-in for Minecraft's edit box (class_342): one line of text, typed characters and backspace at its end while focused.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_342 extends class_339 {
    private final class_327 font;
    private String text = "";
    private int maxLength = 32;
    private int color = 0xFFE0E0E0;

    public class_342(class_327 font, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setText, cut to the maximum length */
    public void method_1852(String text) { this.text = text.length() > maxLength ? text.substring(0, maxLength) : text; }

    /** getText */
    public String method_1882() { return text; }

    /** setEditableColor */
    public void method_1868(int color) { this.color = color; }

    /** setMaxLength */
    public void method_1880(int maxLength) { this.maxLength = maxLength; method_1852(text); }

    @Override public boolean method_25400(char c, int modifiers) {
        if (!method_25370() || !field_22763) return false;
        // Control characters and the section sign are not typed into text.
        if (c >= ' ' && c != 127 && c != '§' && text.length() < maxLength) text += c;
        // Returns true for a rejected character too; Minecraft's edit box returns false for one.
        return true;
    }

    @Override public boolean method_25404(int key, int scancode, int modifiers) {
        if (!method_25370() || !field_22763 || key != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!text.isEmpty()) text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        int x = method_46426(), y = method_46427();
        g.method_25294(x, y, x + method_25368(), y + method_25364(), method_25370() ? 0xFFFFFFFF : 0xFFA0A0A0);
        g.method_25294(x + 1, y + 1, x + method_25368() - 1, y + method_25364() - 1, 0xFF000000);
        g.method_51439(font, class_2561.method_43470(text), x + 4, y + (method_25364() - 8) / 2, color, true);
    }
}
