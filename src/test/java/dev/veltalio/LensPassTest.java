/*
 * Runs whole frames through the client and checks the lens pass by what it leaves behind. That
 * means the counters LensRenderer raises per pass, captured images and GL state. It covers
 * metering and dark corners, supersampling at renderScale 2, where a projected world point lands
 * after distortion, rain drops altering the pixels under them, and that every post shader compiles
 * and links. Image checks average small pixel squares through mean, so a single noisy pixel cannot
 * decide them.
 */
package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_243;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL33C;

class LensPassTest {
    /** Mean red, green and blue of the (2r+1)² pixels around (x, y). */
    private static double[] mean(BufferedImage image, int x, int y, int r) {
        double[] c = new double[3];
        for (int j = y - r; j <= y + r; j++) for (int i = x - r; i <= x + r; i++)
            for (int k = 0; k < 3; k++) c[k] += (image.getRGB(i, j) >> (16 - 8 * k) & 255) / Math.pow(2 * r + 1, 2);
        return c;
    }

    /**
     * Plain channel sum, 0 to 765; only ratios and differences of it are compared.
     */
    private static double luma(double[] c) { return c[0] + c[1] + c[2]; }

    @Test
    void lensPassMetersDarkensCornersAndSupersamples() {
        class_310 mc = Host.world();
        // The counters are static and keep counting across tests in this JVM, so each test
        // compares against values read before its frames.
        int lens = LensRenderer.geometryFrames, sensor = LensRenderer.sensorFrames, meter = LensRenderer.meterSamples;
        Host.run(mc, 20);
        // Each of the 20 frames must run at least one geometry pass and one sensor pass.
        assertTrue(LensRenderer.geometryFrames >= lens + 20 && LensRenderer.sensorFrames >= sensor + 20);
        assertTrue(LensRenderer.meterSamples > meter);
        // The bright daylight scene is metered down.
        assertTrue(VeltaLio.RIG.sensor.exposure < 0.97, () -> "exposure " + VeltaLio.RIG.sensor.exposure);
        BufferedImage plain = mc.capture();
        int w = plain.getWidth(), h = plain.getHeight();
        // Sky along the top and ground along the bottom: each corner darker than the same colour a quarter in.
        for (int y : new int[] {4, h - 5}) {
            assertTrue(luma(mean(plain, 4, y, 3)) < 0.7 * luma(mean(plain, w / 4, y, 3)));
            assertTrue(luma(mean(plain, w - 5, y, 3)) < 0.7 * luma(mean(plain, 3 * w / 4, y, 3)));
        }

        VeltaLio.settings().renderScale = 2;
        Host.run(mc, 2);
        // At scale 2 the world target is twice the width (854 becomes 1708), while the main target
        // keeps the window size, so the pass scales the image down into it.
        assertEquals(2 * w, mc.field_1769.outlineWidth, "the world rendered into the enlarged target");
        assertEquals(w, mc.method_1522().field_1482);
        assertEquals(h, mc.method_1522().field_1481);
        BufferedImage scaled = mc.capture();
        // The whole enlarged world comes back: every quadrant shows what it showed at scale 1.
        for (int[] p : new int[][] {{w / 4, h / 4}, {3 * w / 4, h / 4}, {w / 4, 3 * h / 4}, {3 * w / 4, 3 * h / 4}}) {
            // Windows of 81 pixels (r = 4); each channel may differ by up to 30 of 255.
            double[] a = mean(plain, p[0], p[1], 4), b = mean(scaled, p[0], p[1], 4);
            for (int k = 0; k < 3; k++) assertEquals(a[k], b[k], 30);
        }
    }

    @Test
    void aBrightPointLandsWhereDisplayRecordedSays() {
        class_310 mc = Host.world();
        // The marker sits 8 to the side, 5 up and 10 along from the eye, far enough off-axis for
        // the distortion to show.
        class_243 marker = mc.field_1724.method_33571().method_1031(-8, 5, 10);
        mc.field_1769.markers.add(marker);
        try {
            Host.run(mc, 3);
            class_243 world = VeltaLio.project(marker);
            BufferedImage frame = mc.capture();
            int w = frame.getWidth(), h = frame.getHeight();
            LensGeometry.Point p = LensGeometry.displayRecorded(world.field_1352, world.field_1351,
                    CameraProfile.FIELDTAPE.distortion, (double) w / h, VeltaLio.RIG.pose, 1);
            // Maps the -1..1 coordinates to pixels, flipping y because image rows run downward.
            // For example, p = (0.5, 0.5) on 854 x 480 gives (640.5, 120).
            double ex = (p.x() * 0.5 + 0.5) * w, ey = (0.5 - p.y() * 0.5) * h;
            // Far enough out that the lens moves it.
            assertTrue(Math.hypot(ex - (world.field_1352 * 0.5 + 0.5) * w, ey - (0.5 - world.field_1351 * 0.5) * h) > 10);
            // Within 30 pixels, the centroid of the pixels redder than halfway (the marker is white in a blue sky).
            int min = 255, max = 0;
            // The threshold for the centroid is the middle of the darkest and brightest red within
            // the 61 x 61 window.
            for (int y = (int) ey - 30; y <= ey + 30; y++) for (int x = (int) ex - 30; x <= ex + 30; x++) {
                min = Math.min(min, frame.getRGB(x, y) >> 16 & 255);
                max = Math.max(max, frame.getRGB(x, y) >> 16 & 255);
            }
            double sx = 0, sy = 0, n = 0;
            // Sums pixel centres (+0.5) of the pixels above the threshold.
            for (int y = (int) ey - 30; y <= ey + 30; y++) for (int x = (int) ex - 30; x <= ex + 30; x++)
                if ((frame.getRGB(x, y) >> 16 & 255) > (min + max) / 2) { sx += x + 0.5; sy += y + 0.5; n++; }
            // A contrast over 60 shows the marker really lies in the window.
            assertTrue(max - min > 60 && n > 0);
            assertEquals(ex, sx / n, 2);
            assertEquals(ey, sy / n, 2);
        } finally {
            // markers is renderer state that outlives the test, so it is emptied even when an
            // assertion fails.
            mc.field_1769.markers.clear();
        }
    }

    @Test
    void rainDropsOnTheLensChangeTheImageUnderThem() {
        class_310 mc = Host.world();
        // Grain is off so frame noise does not add to the measured change.
        VeltaLio.settings().grain = 0;
        mc.field_1687.rainLevel = 1;
        int wet = LensRenderer.wetFrames;
        WetLensModel drops = VeltaLio.RIG.wet;
        // A drop grown and faded in, at least eight pixels across, inside the frame.
        assertTrue(Host.until(mc, 60, () -> biggest(drops).radius() > 0.008 && biggest(drops).opacity() > 0.9));
        assertTrue(LensRenderer.wetFrames > wet);
        BufferedImage rainy = mc.capture();
        // The drop is read from the rainy frame, before drops are switched off.
        WetLensModel.DropView drop = biggest(drops);
        // Drops off: the next frame is the dry image.
        VeltaLio.settings().waterDrops = false;
        Host.run(mc, 1);
        BufferedImage dry = mc.capture();
        int h = dry.getHeight();
        // Drop x and y are fractions of the frame with y upward, so the row is (1 - y) * h; for
        // example, y = 0.25 at h = 480 is row 360. The radius is a fraction of the height, cut to
        // 90% so the sampled disc keeps inside the drop's edge.
        double cx = drop.x() * dry.getWidth(), cy = (1 - drop.y()) * h, r = drop.radius() * h * 0.9, change = 0, n = 0;
        for (int y = (int) (cy - r); y <= cy + r; y++) for (int x = (int) (cx - r); x <= cx + r; x++)
            if (Math.hypot(x + 0.5 - cx, y + 0.5 - cy) < r) {
                // r = 0 makes mean read a single pixel.
                change += Math.abs(luma(mean(rainy, x, y, 0)) - luma(mean(dry, x, y, 0)));
                n++;
            }
        double average = change / n;
        // Mean absolute brightness change per pixel, out of 765.
        assertTrue(average > 12, () -> "mean change under the drop " + average);
    }

    private static WetLensModel.DropView biggest(WetLensModel wet) {
        // Starts with a zero-radius view, so when no drop qualifies the result has radius 0 and
        // fails the wait above. Only centres in the middle 80% of each axis count, which keeps the
        // sampled disc away from the edges.
        WetLensModel.DropView best = new WetLensModel.DropView(0, 0, 0, 0);
        for (int i = 0; i < wet.count(); i++) {
            WetLensModel.DropView d = wet.drop(i);
            if (d.radius() > best.radius() && d.x() > 0.1 && d.x() < 0.9 && d.y() > 0.1 && d.y() < 0.9) best = d;
        }
        return best;
    }

    @Test
    void everyShaderCompilesAndLinksWithTheLensVertexShader() throws Exception {
        // Starting the client gives the GL context the calls below need.
        Host.client();
        // LensRenderer.program's vertex shader; the scope shaders run only with the scope mod, so each is linked here.
        String vertex = "#version 150\nout vec2 texCoord;void main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);texCoord=p;gl_Position=vec4(p*2.0-1.0,0,1);}";
        // Byte sizes of each uniform block as uploaded; a block a shader does not declare yields
        // GL_INVALID_INDEX and is skipped.
        Map<String, Integer> blocks = Map.of("LensConfig", 96, "BodyPhoto", 32, "WetConfig", 14880, "RunoffConfig", 12304);
        List<Path> shaders;
        try (Stream<Path> files = Files.list(Path.of(LensRenderer.class.getResource("/assets/veltalio/shaders/post").toURI()))) {
            shaders = files.toList();
        }
        // The exact count of post shaders, so adding or removing one means changing this number.
        assertEquals(11, shaders.size());
        for (Path fsh : shaders) {
            int program = GL33C.glCreateProgram();
            String[] sources = {vertex, Files.readString(fsh)};
            for (int i = 0; i < 2; i++) {
                int shader = GL33C.glCreateShader(i == 0 ? GL33C.GL_VERTEX_SHADER : GL33C.GL_FRAGMENT_SHADER);
                GL33C.glShaderSource(shader, sources[i]);
                GL33C.glCompileShader(shader);
                assertEquals(1, GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS), () -> fsh + GL33C.glGetShaderInfoLog(shader));
                GL33C.glAttachShader(program, shader);
                // Deleting an attached shader only marks it; it stays alive while attached, so the
                // link below still sees it.
                GL33C.glDeleteShader(shader);
            }
            GL33C.glLinkProgram(program);
            assertEquals(1, GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS), () -> fsh + GL33C.glGetProgramInfoLog(program));
            // Each uniform block it declares has the size the Java side uploads.
            blocks.forEach((name, bytes) -> {
                int index = GL33C.glGetUniformBlockIndex(program, name);
                if (index != GL33C.GL_INVALID_INDEX)
                    assertEquals(bytes, GL33C.glGetActiveUniformBlocki(program, index, GL33C.GL_UNIFORM_BLOCK_DATA_SIZE), fsh + " " + name);
            });
            GL33C.glDeleteProgram(program);
        }
    }
}
