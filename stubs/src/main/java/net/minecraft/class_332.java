// Stand-in for Minecraft's GUI graphics (class_332): records each text, fill and texture blit of the frame, placed through the pose stack.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_332 {
    /** Stand-in: one recorded draw; kind is "text", "fill" or "blit"; the rectangle is in GUI pixels after the pose. */
    public record Draw(String kind, String text, class_2960 texture, float x1, float y1, float x2, float y2, int color) {}

    /** Stand-in: what this frame drew, in order. */
    public final List<Draw> draws = new ArrayList<>();
    private final class_310 client;
    private final class_4587 pose = new class_4587();
    private final Deque<float[]> scissors = new ArrayDeque<>();

    public class_332(class_310 client) { this.client = client; }

    public class_4587 method_51448() { return pose; }

    public int method_51421() { return client.method_22683().method_4486(); }

    public int method_51443() { return client.method_22683().method_4502(); }

    /** Fill. */
    public void method_25294(int x1, int y1, int x2, int y2, int color) { record("fill", null, null, x1, y1, x2, y2, color); }

    /** Centred text with shadow. */
    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        String s = text.getString();
        text(font, s, centerX - font.width(s) / 2, y, color);
    }

    /** A laid-out line with shadow; returns the x after it. */
    public int method_35720(class_327 font, class_5481 text, int x, int y, int color) { return text(font, text.string(), x, y, color); }

    /** Text, with or without shadow; returns the x after it. */
    public int method_51439(class_327 font, class_2561 text, int x, int y, int color, boolean shadow) { return text(font, text.getString(), x, y, color); }

    /** Blit of a whole w x h region at u, v of a texture. */
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int w, int h, int textureW, int textureH) {
        record("blit", null, texture, x, y, x + w, y + h, -1);
    }

    /** Blit of a region scaled into w x h. */
    public void method_25293(class_2960 texture, int x, int y, int w, int h, float u, float v, int regionW, int regionH, int textureW, int textureH) {
        record("blit", null, texture, x, y, x + w, y + h, -1);
    }

    /** Scissor, placed through the pose as the draws are; draws wholly outside it are not recorded. */
    public void method_44379(int x1, int y1, int x2, int y2) { scissors.push(transform(x1, y1, x2, y2)); }

    public void method_44380() { scissors.pop(); }

    /** Flush: nothing is batched here. */
    public void method_51452() {}

    /**
     * No shadow is recorded; the game draws it as a second, darker copy of the text.
     */
    private int text(class_327 font, String s, int x, int y, int color) {
        record("text", s, null, x, y, x + font.width(s), y + class_327.LINE_HEIGHT, color);
        return x + font.width(s);
    }

    private void record(String kind, String text, class_2960 texture, float x1, float y1, float x2, float y2, int color) {
        float[] r = transform(x1, y1, x2, y2), s = scissors.peek();
        // Only the innermost scissor is tested; the game intersects a nested scissor with the one
        // around it.
        if (s != null && (r[2] <= s[0] || r[0] >= s[2] || r[3] <= s[1] || r[1] >= s[3])) return;
        draws.add(new Draw(kind, text, texture, r[0], r[1], r[2], r[3], color));
    }

    private float[] transform(float x1, float y1, float x2, float y2) {
        Matrix4f m = pose.method_23760().method_23761();
        Vector3f a = m.transformPosition(new Vector3f(x1, y1, 0)), b = m.transformPosition(new Vector3f(x2, y2, 0));
        return new float[]{Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y)};
    }
}
