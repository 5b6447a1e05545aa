// Stand-in for Minecraft's screen (class_437): title, size, widgets; renders its drawables and passes input to its children as the game does.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    protected class_327 field_22793;
    public int field_22789, field_22790;
    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) { field_22785 = title; }

    /** Opens at the given GUI size: client, font and size set, widgets built anew. */
    public void method_25423(class_310 client, int width, int height) {
        field_22787 = client; field_22793 = client.field_1772; field_22789 = width; field_22790 = height;
        method_41843();
    }

    /** init: builds the widgets. */
    protected void method_25426() {}

    /** clearAndInit */
    protected void method_41843() { method_37067(); method_25395(null); method_25426(); }

    /** clearChildren */
    protected void method_37067() { children.clear(); drawables.clear(); }

    /** addDrawableChild */
    protected <T extends class_364 & class_4068> T method_37063(T widget) { drawables.add(widget); children.add(widget); return widget; }

    /** addSelectableChild: takes input, not drawn. */
    protected <T extends class_364> T method_25429(T widget) { children.add(widget); return widget; }

    /** Stand-in: the widgets that take input, in the order they were added. */
    public List<class_364> children() { return children; }

    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        for (int i = 0; i < drawables.size(); i++) drawables.get(i).method_25394(g, mouseX, mouseY, partialTick);
    }

    /** tick */
    public void method_25393() {}

    /** removed: the screen is being replaced. */
    public void method_25432() {}

    /** onClose */
    public void method_25419() { field_22787.method_1507(null); }

    /** Stand-in: whether Escape closes the screen. */
    public boolean closesOnEscape() { return true; }

    /** getNarrationMessage */
    public class_2561 method_25435() { return field_22785; }

    public class_364 method_25399() { return focused; }

    public void method_25395(class_364 element) {
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    /** The first child that takes the click gets the focus; a left click starts a drag. */
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Minecraft walks the live list and focuses the child even if the screen was rebuilt.
        for (class_364 child : List.copyOf(children)) {
            if (!child.method_25402(mouseX, mouseY, button)) continue;
            // A press handler that rebuilt the screen leaves the new widgets unfocused.
            if (children.contains(child)) { method_25395(child); dragging = button == 0; }
            return true;
        }
        return false;
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        boolean ended = dragging && button == 0;
        if (ended) dragging = false;
        return ended && focused != null && focused.method_25406(mouseX, mouseY, button);
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        return dragging && button == 0 && focused != null && focused.method_25403(mouseX, mouseY, button, dx, dy);
    }

    public boolean method_25404(int key, int scancode, int modifiers) {
        if (key == GLFW.GLFW_KEY_ESCAPE && closesOnEscape()) { method_25419(); return true; }
        // No Tab or arrow-key focus moves, unlike Minecraft's screen.
        return focused != null && focused.method_25404(key, scancode, modifiers);
    }

    public boolean method_25400(char c, int modifiers) { return focused != null && focused.method_25400(c, modifiers); }
}
