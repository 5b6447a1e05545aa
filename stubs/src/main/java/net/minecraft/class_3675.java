// Stand-in for Minecraft's input utilities (class_3675): keys as a type and a code.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public final class class_3675 {
    private class_3675() {}

    /** The key for a GLFW key code, or for the scancode when the key code is unknown. */
    public static class_306 method_15985(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? new class_306(class_307.SCANCODE, scanCode) : new class_306(class_307.field_1668, keyCode);
    }

    /** Key type: a GLFW key code (field_1668) or a scancode. */
    public enum class_307 { field_1668, SCANCODE }

    public record class_306(class_307 type, int code) {}
}
