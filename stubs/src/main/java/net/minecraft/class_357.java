// Stand-in for Minecraft's slider (class_357): a value in 0..1 set from the mouse x on click and drag, or by the arrow keys.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        field_22753 = value;
    }

    /** updateMessage */
    protected abstract void method_25346();

    /** applyValue */
    protected abstract void method_25344();

    /** The handle is 8 px wide, so the value spans the track less 8 px. */
    private void setFromMouse(double mouseX) { setValue((mouseX - (method_46426() + 4)) / (method_25368() - 8)); }

    private void setValue(double value) {
        double old = field_22753;
        field_22753 = Math.max(0, Math.min(1, value));
        if (old != field_22753) method_25344();
        method_25346();
    }

    @Override protected void onClick(double mouseX, double mouseY) { setFromMouse(mouseX); }

    @Override protected void onDrag(double mouseX, double mouseY, double dx, double dy) { setFromMouse(mouseX); }

    @Override public boolean method_25404(int key, int scancode, int modifiers) {
        if (key != GLFW.GLFW_KEY_LEFT && key != GLFW.GLFW_KEY_RIGHT) return false;
        setValue(field_22753 + (key == GLFW.GLFW_KEY_LEFT ? -1.0 : 1.0) / (method_25368() - 8));
        return true;
    }

    @Override protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        int x = method_46426(), y = method_46427();
        g.method_25294(x, y, x + method_25368(), y + method_25364(), 0xFF202020);
        int handle = x + (int) (field_22753 * (method_25368() - 8));
        g.method_25294(handle, y, handle + 8, y + method_25364(), method_25405(mouseX, mouseY) || method_25370() ? 0xFFC0C0C0 : 0xFF8A8A8A);
        drawMessage(g, 0xFFFFFFFF);
    }
}
