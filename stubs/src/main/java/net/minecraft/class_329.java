// Stand-in for Minecraft's HUD (class_329): the hotbar bar and the crosshair, drawn through the GUI graphics.
package net.minecraft;

public class class_329 {
    private static final class_2960 CROSSHAIR = class_2960.method_60655("minecraft", "hud/crosshair");
    private final class_310 client;
    /** Stand-in: the crosshair blit of the last render, after the pose; null when it was not drawn. */
    public class_332.Draw crosshair;

    public class_329(class_310 client) { this.client = client; }

    public void render(class_332 g, class_9779 tick) {
        crosshair = null;
        int w = g.method_51421(), h = g.method_51443();
        g.method_25294(w / 2 - 91, h - 22, w / 2 + 91, h, 0x80000000);
        renderCrosshair(g, tick);
    }

    /** The 15 x 15 crosshair at the centre, in first person only. */
    private void renderCrosshair(class_332 g, class_9779 tick) {
        // Only the perspective is checked; the game also draws debug axes instead.
        if (!client.field_1690.method_31044().method_31034()) return;
        g.method_25290(CROSSHAIR, (g.method_51421() - 15) / 2, (g.method_51443() - 15) / 2, 0, 0, 15, 15, 15, 15);
        crosshair = g.draws.get(g.draws.size() - 1);
    }
}
