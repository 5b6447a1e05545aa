/*
 * Draws a recording overlay in a screen corner: a UTC date line and a REC timer with a blinking
 * dot. The overlay is a texture that is rebuilt only when its inputs change. prepare loads the
 * bundled font once on a background thread. Each frame, draw compares the wall second, recording
 * seconds, size and style bitmask with the last uploaded values, keeps at most one asynchronous
 * rasterize job running, and passes a finished raster to upload before drawing. Any exception in
 * draw sets failed, which stops the overlay for good; close releases the registered texture.
 */
package dev.veltalio;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;

/** Bundled open font is rasterized only while its immutable text model changes. */
public final class RecorderOverlay {
    private static final class_2960 ID = class_2960.method_60655("veltalio", "dynamic/recorder");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss 'UTC'", Locale.ROOT)
            .withZone(ZoneOffset.UTC);
    /**
     * face is written by the loader thread and read on the render thread; until it is set, draw
     * returns early.
     */
    private static class_1043 texture; private static volatile Font face; private static boolean prepared;
    /**
     * The last* fields describe the pixels now in texture; pending is the single rasterize job in
     * flight.
     */
    private static long lastWall = -1, lastElapsed = -1; private static int lastSize, lastStyle = -1, width, height; private static CompletableFuture<Raster> pending; private static volatile boolean failed;
    public static int rasterizations;

    private RecorderOverlay() {}
    private record Raster(long wall, long elapsed, int size, int style, int w, int h, int[] argb) {}

    public static void prepare() {
        if (prepared) return; prepared = true;
        CompletableFuture.runAsync(() -> {
            try (InputStream is = RecorderOverlay.class.getResourceAsStream("/assets/veltalio/font/jetbrains_mono_regular.ttf")) {
                if (is == null) throw new IOException("Bundled recorder font missing");
                Font loaded = Font.createFont(Font.TRUETYPE_FONT, is);
                Graphics2D warm = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB).createGraphics();
                // Derives and measures the font once on the loader thread before face is
                // published; any exception falls back to a 17-point system sans-serif.
                try { warm.setFont(loaded.deriveFont(17f)); warm.getFontMetrics().stringWidth("REC 00:00:00"); } finally { warm.dispose(); }
                face = loaded;
            } catch (Exception e) { face = new Font(Font.SANS_SERIF, Font.PLAIN, 17); VeltaLio.LOG.warn("Using system recorder font", e); }
        });
    }

    public static void draw(class_332 g) {
        class_310 mc = class_310.method_1551(); prepare();
        if (failed || face == null) return;
        long wall = System.currentTimeMillis() / 1000L, elapsed = VeltaLio.RECORDING.seconds();
        // Text size is 17/1080 of the method_4506 dimension, clamped to 10..40; for example, 1440
        // gives round(22.67)=23.
        int size = Compat.clamp(Math.round(mc.method_22683().method_4506() * 17f / 1080f), 10, 40);
        LensConfig.ProfileSettings settings = VeltaLio.settings();
        // Bit 1 is the date, 2 the timer, 4 REC and 8 left alignment; with none of the low three
        // bits set, there is nothing to draw.
        int style = (settings.overlayDate ? 1 : 0) | (settings.overlayTimer ? 2 : 0) | (settings.overlayRec ? 4 : 0) | (settings.overlayLeft ? 8 : 0);
        if ((style & 7) == 0) return;
        try {
            if (pending != null && pending.isDone()) {
                Raster raster = pending.join(); pending = null;
                // A finished raster is dropped if size or style changed in the meantime. A stale
                // wall or elapsed value is still shown and simply triggers a new job below.
                if (raster.size() == size && raster.style() == style) { upload(raster); lastWall = raster.wall(); lastElapsed = raster.elapsed(); lastSize = raster.size(); lastStyle = raster.style(); }
            }
            if (pending == null && (texture == null || wall != lastWall || elapsed != lastElapsed || size != lastSize || style != lastStyle)) {
                pending = CompletableFuture.supplyAsync(() -> rasterize(wall, elapsed, size, style));
            }
            // Nothing is drawn until a texture matching the current size and style exists, so a
            // style change never shows old text.
            if (texture == null || lastStyle != style || lastSize != size) return;
            float sx = (float)g.method_51421() / mc.method_22683().method_4489(), sy = (float)g.method_51443() / mc.method_22683().method_4506();
            int margin = Math.max(12, size * 2); g.method_51452();
            // Blend enable, blend factors and shader color are captured here and restored in the
            // finally block, so later drawing is unaffected.
            boolean previousBlend = GL11.glIsEnabled(GL11.GL_BLEND); int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB), dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
            int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA), dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA); float[] previousColor = RenderSystem.getShaderColor().clone();
            RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); RenderSystem.setShaderColor(1, 1, 1, 1); g.method_51448().method_22903();
            try { g.method_51448().method_22905(sx, sy, 1f);
                g.method_25290(ID, settings.overlayLeft ? margin : mc.method_22683().method_4489() - width - margin, margin, 0f, 0f, width, height, width, height);
            } finally { g.method_51448().method_22909(); g.method_51452(); RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha); if (!previousBlend) RenderSystem.disableBlend(); RenderSystem.setShaderColor(previousColor[0], previousColor[1], previousColor[2], previousColor[3]); }
        } catch (Exception e) { failed = true; VeltaLio.LOG.warn("Recorder text unavailable", e); }
    }

    private static Raster rasterize(long wall, long elapsed, int size, int style) {
        // The timer reads hours:minutes:seconds; elapsed 3725 gives "  01:02:05" after REC.
        Font font = face.deriveFont((float)size); String date = (style & 1) != 0 ? DATE.format(Instant.ofEpochSecond(wall)) : "",
                rec = ((style & 4) != 0 ? "REC" : "") + ((style & 2) != 0 ? String.format(Locale.ROOT, "  %02d:%02d:%02d", elapsed / 3600, elapsed / 60 % 60, elapsed % 60) : "");
        // Fixed canvas of 20 sizes wide and three sizes plus 8 tall, e.g. 340×59 at size 17.
        int w = size * 20, h = size * 3 + 8; BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB); Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON); g.setFont(font); FontMetrics metrics = g.getFontMetrics();
            String[] lines = date.isEmpty() ? new String[]{rec} : rec.isEmpty() ? new String[]{date} : new String[]{date, rec};
            int lineHeight = size + 6, baseline = size + 2;
            for (int i = 0; i < lines.length; i++) {
                // Left alignment indents by size+4 to leave room for the dot; right alignment ends
                // 4 px from the canvas edge.
                int x = (style & 8) != 0 ? size + 4 : w - 4 - metrics.stringWidth(lines[i]), y = baseline + i * lineHeight;
                // A translucent black copy one pixel lower acts as a drop shadow.
                g.setColor(new Color(0, 0, 0, 100)); g.drawString(lines[i], x, y + 1);
                g.setColor(new Color(240, 243, 238, 238)); g.drawString(lines[i], x, y);
                // The dot appears only on even elapsed seconds, so it blinks; at size 17 its
                // diameter is max(6, round(6.29))=6.
                if (lines[i].startsWith("REC") && (style & 4) != 0 && elapsed % 2 == 0) { int dot = Math.max(6, Math.round(size * .37f)); g.setColor(new Color(230, 61, 52, 240)); g.fillOval(x - dot - size / 2, y - size / 2 - dot / 2, dot, dot); }
            }
        } finally { g.dispose(); }
        return new Raster(wall, elapsed, size, style, w, h, image.getRGB(0, 0, w, h, null, 0, w));
    }

    private static void upload(Raster raster) {
        int w = raster.w(), h = raster.h(); int[] argb = raster.argb();
        // The texture is recreated and re-registered under ID only when the raster dimensions
        // change.
        if (texture == null || width != w || height != h) { close(); width = w; height = h; texture = new class_1043(w, h, true); class_310.method_1551().method_1531().method_4616(ID, texture); texture.method_4527(true, false); }
        class_1011 image = texture.method_4525();
        // ARGB to ABGR: swap the red and blue channels
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.method_4305(x, y, argb[y * w + x] & 0xFF00FF00 | (argb[y * w + x] >> 16) & 255 | (argb[y * w + x] & 255) << 16);
        texture.method_4524(); texture.method_4527(true, false); rasterizations++;
    }

    /**
     * Nulling texture makes the next upload create and register a fresh one.
     */
    public static void close() { if (texture != null) { class_310.method_1551().method_1531().method_4615(ID); texture = null; } }
}
