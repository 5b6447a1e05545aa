// Stand-in for Minecraft's clickable widget (class_339): position, size, message, active/visible, focus, tooltip; a left click inside runs onClick.
package net.minecraft;

public abstract class class_339 implements class_364, class_4068 {
    private final int x, y, width, height;
    private class_2561 message;
    private class_7919 tooltip;
    private boolean focused;
    public boolean field_22763 = true;
    public boolean field_22764 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }
    public void method_47400(class_7919 tooltip) { this.tooltip = tooltip; }
    /** Stand-in: the tooltip set on this widget, or null. */
    public class_7919 tooltip() { return tooltip; }
    @Override public void method_25365(boolean focused) { this.focused = focused; }
    @Override public boolean method_25370() { return focused; }

    /**
     * Only draws the widget, while Minecraft's render also tracks hovering and shows the tooltip;
     * this stub stores a tooltip but never displays it.
     */
    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        if (field_22764) method_48579(g, mouseX, mouseY, partialTick);
    }

    /** renderWidget */
    protected abstract void method_48579(class_332 g, int mouseX, int mouseY, float partialTick);

    @Override public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /**
     * A left click inside runs onClick without the click sound that Minecraft's widget plays.
     */
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button != 0 || !method_25405(mouseX, mouseY)) return false;
        onClick(mouseX, mouseY);
        return true;
    }

    @Override public boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) {
        if (button != 0) return false;
        onDrag(mouseX, mouseY, dx, dy);
        return true;
    }

    protected void onClick(double mouseX, double mouseY) {}

    protected void onDrag(double mouseX, double mouseY, double dx, double dy) {}

    /** The message centred in the widget, grey while inactive. */
    protected void drawMessage(class_332 g, int color) {
        g.method_27534(class_310.method_1551().field_1772, message, x + width / 2, y + (height - 8) / 2, field_22763 ? color : 0xFFA0A0A0);
    }
}
