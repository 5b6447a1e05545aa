// Stand-in for Minecraft's client (class_310): window and GL, the joined world, tick and frame, input, frame capture.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.BufferUtils;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL33C;

public class class_310 {
    private static class_310 instance;
    public class_437 field_1755;
    public final class_329 field_1705;
    public final class_327 field_1772;
    public final class_315 field_1690 = new class_315();
    public final class_757 field_1773;
    public final class_761 field_1769 = new class_761();
    public class_638 field_1687;
    public class_746 field_1724;
    /** The entity the camera follows (the player once in a world). */
    public class_1297 field_1719;
    /** What the crosshair points at, found each world frame. */
    public class_239 field_1765;
    /** The last frame's GUI graphics, for the host to read. */
    public class_332 lastGui;
    /** The partial tick of the next frame: the host sets {@code timer.partialTick}. */
    public final class_9779 timer = new class_9779();
    public boolean paused;
    /** Mouse position in GUI coordinates. */
    public double mouseX, mouseY;
    private final class_1041 window;
    private final class_276 mainTarget;
    private final class_3300 resources = new class_3300();
    private final class_1060 textures = new class_1060();
    private final class_4599 renderBuffers = new class_4599();
    private final class_340 debugOverlay = new class_340();
    private class_634 connection;
    /** The death screen opens once, when the player dies, as the game's death message opens it. */
    private boolean wasDead;

    private class_310(int width, int height) {
        instance = this;
        window = new class_1041(width, height);
        RenderSystem.initRenderThread();
        mainTarget = new class_276(width, height);
        field_1773 = new class_757(this);
        field_1773.reloadShaders();
        field_1772 = new class_327();
        field_1705 = new class_329(this);
    }

    /** Opens the window (1280 x 720 by default in the game) and GL, then calls every client entrypoint before any frame. */
    public static class_310 start(int width, int height) {
        try {
            new class_310(width, height);
        } catch (RuntimeException | Error e) {
            instance = null;
            throw e;
        }
        for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class))
            mod.onInitializeClient();
        return instance;
    }

    public static class_310 method_1551() { return instance; }

    public class_1041 method_22683() { return window; }
    public class_276 method_1522() { return mainTarget; }
    public class_3300 method_1478() { return resources; }
    public class_1060 method_1531() { return textures; }
    public class_4599 method_22940() { return renderBuffers; }
    public class_340 method_53526() { return debugOverlay; }
    public class_634 method_1562() { return connection; }
    public class_1297 method_1560() { return field_1719; }
    public boolean method_1493() { return paused; }

    /** The old screen is removed, the new one initialised at the GUI size; null closes. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        // Null always closes the screen here; the game instead opens the title screen when no
        // level is joined and the death screen when the player is dead.
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** A new flat world with the player standing at (0.5, ground, 0.5), looking south. */
    public void joinWorld() {
        field_1687 = new class_638();
        respawnPlayer();
        connection = new class_634();
        method_1507(null);
    }

    /** The server's answer to a respawn request: a new living player at the spawn, as the game makes on the respawn packet. */
    public void respawnPlayer() {
        field_1724 = new class_746();
        field_1724.moveTo(0.5, field_1687.groundHeight, 0.5, 0, 0);
        field_1719 = field_1724;
        wasDead = false;
    }

    public void disconnect() {
        field_1687 = null;
        field_1724 = null;
        field_1719 = null;
        field_1765 = null;
        connection = null;
    }

    /**
     * One client tick: entities start their tick (the previous state becomes the current one; the host then sets the new
     * state), the screen ticks, and the death screen opens when the player has just died.
     */
    public void tick() {
        if (field_1687 != null) for (class_1297 entity : field_1687.entities) entity.startTick();
        if (field_1724 != null) field_1724.startTick();
        if (field_1755 != null) field_1755.method_25393();
        boolean dead = field_1724 != null && field_1724.method_29504();
        if (dead && !wasDead) method_1507(new class_418(null, false));
        wasDead = dead;
    }

    /** One frame at {@code timer.partialTick}: the game renderer draws into the main target, which then goes to the window. */
    public void frame() {
        mainTarget.clear();
        field_1773.render(timer, true);
        mainTarget.blitToScreen(window.method_4489(), window.method_4506());
        window.swap();
    }

    /** The last frame as an image (the main target, which the window shows). */
    public BufferedImage capture() {
        int w = mainTarget.field_1482, h = mainTarget.field_1481;
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        GL33C.glBindFramebuffer(GL33C.GL_READ_FRAMEBUFFER, mainTarget.field_1476);
        GL33C.glPixelStorei(GL33C.GL_PACK_ALIGNMENT, 4);
        GL33C.glReadPixels(0, 0, w, h, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = ((h - 1 - y) * w + x) * 4;
                image.setRGB(x, y, (pixels.get(i) & 255) << 16 | (pixels.get(i + 1) & 255) << 8 | pixels.get(i + 2) & 255);
            }
        return image;
    }

    /** A key goes to the open screen; without one, F3 toggles the debug screen and other keys reach the key bindings. */
    public void pressKey(int key) {
        // F3 toggles the debug screen at once here; the game toggles it when F3 is released, and
        // only if no F3 key combination was used.
        if (field_1755 != null) field_1755.method_25404(key, 0, 0);
        else if (key == GLFW.GLFW_KEY_F3) debugOverlay.shown = !debugOverlay.shown;
        else class_304.method_1420(class_3675.method_15985(key, 0));
    }

    public void typeChar(char c) {
        if (field_1755 != null) field_1755.method_25400(c, 0);
    }

    /** A press and a release at one point; the release goes to whatever screen is open after the press. */
    public void click(double x, double y, int button) {
        mouseX = x;
        mouseY = y;
        if (field_1755 == null) return;
        field_1755.method_25402(x, y, button);
        if (field_1755 != null) field_1755.method_25406(x, y, button);
    }

    /** A left-button drag: press at the start, one move to the end, release there. */
    public void drag(double fromX, double fromY, double toX, double toY) {
        mouseX = toX;
        mouseY = toY;
        if (field_1755 == null) return;
        field_1755.method_25402(fromX, fromY, 0);
        if (field_1755 != null) field_1755.method_25403(toX, toY, 0, toX - fromX, toY - fromY);
        if (field_1755 != null) field_1755.method_25406(toX, toY, 0);
    }

    public void stop() {
        window.close();
        instance = null;
    }
}
