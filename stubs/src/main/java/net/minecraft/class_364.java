// Stand-in for Minecraft's GUI element (class_364): what a screen's child takes of the mouse and keyboard, and its focus.
package net.minecraft;

public interface class_364 {
    /** mouseClicked */
    default boolean method_25402(double mouseX, double mouseY, int button) { return false; }

    /** mouseReleased */
    default boolean method_25406(double mouseX, double mouseY, int button) { return false; }

    /** mouseDragged */
    default boolean method_25403(double mouseX, double mouseY, int button, double dx, double dy) { return false; }

    /** keyPressed */
    default boolean method_25404(int key, int scancode, int modifiers) { return false; }

    /** charTyped */
    default boolean method_25400(char c, int modifiers) { return false; }

    /** isMouseOver */
    default boolean method_25405(double mouseX, double mouseY) { return false; }

    /** setFocused */
    void method_25365(boolean focused);

    /** isFocused */
    boolean method_25370();
}
