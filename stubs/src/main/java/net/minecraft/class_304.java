// Stand-in for Minecraft's key binding (class_304): a key that counts its presses until the game consumes them.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

public class class_304 {
    private static final Map<class_3675.class_306, class_304> BY_KEY = new HashMap<>();
    private final class_3675.class_306 key;
    private int presses;

    public class_304(String name, class_3675.class_307 type, int code, String category) {
        key = new class_3675.class_306(type, code);
        // The name and category are ignored; the game keeps them for its controls screen.
        BY_KEY.put(key, this);
    }

    /** onKeyPressed: the binding of that key counts one press. */
    public static void method_1420(class_3675.class_306 key) {
        class_304 binding = BY_KEY.get(key);
        if (binding != null) binding.presses++;
    }

    /** wasPressed: consumes one counted press. */
    public boolean method_1436() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    /** matchesKey: by key code, or by scancode when the key code is unknown. */
    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? key.type() == class_3675.class_307.SCANCODE && key.code() == scanCode
                : key.type() == class_3675.class_307.field_1668 && key.code() == keyCode;
    }
}
