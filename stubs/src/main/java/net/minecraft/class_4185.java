// Stand-in for Minecraft's button (class_4185): a click or Enter/Space while active runs its press handler; built through its builder.
package net.minecraft;

import java.util.function.Supplier;

import org.lwjgl.glfw.GLFW;

public class class_4185 extends class_339 {
    /** The default narration: the message itself. */
    public static final class_7841 field_40754 = Supplier::get;
    private final class_4241 onPress;

    /**
     * The narration argument is dropped, where Minecraft's button keeps it to build what the
     * narrator reads.
     */
    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress, class_7841 narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    @Override protected void onClick(double mouseX, double mouseY) { onPress.onPress(this); }

    /**
     * Enter, Space and keypad Enter press an active, visible button as in Minecraft, but without
     * the click sound it plays.
     */
    @Override public boolean method_25404(int key, int scancode, int modifiers) {
        if (!field_22763 || !field_22764 || key != GLFW.GLFW_KEY_ENTER && key != GLFW.GLFW_KEY_SPACE && key != GLFW.GLFW_KEY_KP_ENTER) return false;
        onPress.onPress(this);
        return true;
    }

    @Override protected void method_48579(class_332 g, int mouseX, int mouseY, float partialTick) {
        g.method_25294(method_46426(), method_46427(), method_46426() + method_25368(), method_46427() + method_25364(),
                !field_22763 ? 0xFF2A2A2A : method_25405(mouseX, mouseY) || method_25370() ? 0xFF6A6A6A : 0xFF4A4A4A);
        drawMessage(g, 0xFFFFFFFF);
    }

    public interface class_4241 {
        void onPress(class_4185 button);
    }

    public interface class_7841 {
        class_5250 narrate(Supplier<class_5250> message);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;
        private class_7919 tooltip;

        class_7840(class_2561 message, class_4241 onPress) { this.message = message; this.onPress = onPress; }

        /** dimensions */
        public class_7840 method_46434(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }

        /** tooltip */
        public class_7840 method_46436(class_7919 tooltip) { this.tooltip = tooltip; return this; }

        /** build */
        public class_4185 method_46431() {
            class_4185 button = new class_4185(x, y, width, height, message, onPress, field_40754);
            button.method_47400(tooltip);
            return button;
        }
    }
}
