// Stand-in for Minecraft's DynamicTexture (class_1043): a texture backed by a native image that the caller edits and uploads.
package net.minecraft;

public class class_1043 extends class_1044 {
    private final class_1011 pixels;

    public class_1043(int width, int height, boolean zeroed) {
        pixels = new class_1011(width, height, zeroed);
        allocate(width, height);
    }

    public class_1011 method_4525() { return pixels; }

    public void method_4524() {
        bind();
        pixels.upload();
    }
}
