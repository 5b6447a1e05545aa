/*
 * Drives the settings screen through a client made by Host. Right shift opens it. Tab clicks,
 * control clicks, a slider drag and typed exact entry change the live settings. Reset restores the
 * FIELDTAPE defaults, and closing by key or by Done writes the settings to veltalio.json in the
 * config folder. Each change is checked both on the settings object and on the widget's label, and
 * what was saved is read back with LensConfig.load.
 */
package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;

import com.google.gson.Gson;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_339;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SettingsScreenTest {
    /**
     * The file the test reads back after the screen closes, to prove the values were written and
     * not only held in memory.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("veltalio.json");

    private static String label(class_310 mc, String name) { return Host.widget(mc, name).method_25369().getString(); }

    /** Drags the slider's handle to the middle of its track. */
    private static void dragToMiddle(class_310 mc, String name) {
        class_339 s = Host.widget(mc, name);
        double x = s.method_46426() + 4, y = s.method_46427() + 10;
        // The press is 4 pixels in from the slider's left edge. The end point is left + 4 + (width
        // − 8) / 2, which is left + width / 2, so the drag ends at the widget's horizontal centre;
        // a 150-wide slider ends 75 pixels in.
        mc.drag(x, y, x + (s.method_25368() - 8) / 2.0, y);
    }

    @Test
    void clicksAndKeysChangeTheSettingsAndClosingSavesThem() {
        class_310 mc = Host.world();
        mc.pressKey(GLFW.GLFW_KEY_RIGHT_SHIFT);
        Host.run(mc, 1);
        assertInstanceOf(ClassicSettingsScreen.class, mc.field_1755);
        var s = VeltaLio.settings();
        // Each tab opens its own controls, selected, with no raw key; the last one is Mount again.
        for (String[] tab : new String[][] {{"Lens", "Quality"}, {"Sensor", "Grain"}, {"Overlay", "Crosshair"}, {"Mount", "Motion"}}) {
            Host.click(mc, tab[0], 0);
            mc.frame();
            assertFalse(Host.widget(mc, tab[0]).field_22763);
            Host.widget(mc, tab[1]);
            Host.assertNoRawKeys(mc);
        }
        dragToMiddle(mc, "Motion");
        // The middle of the Motion slider gives 2.5, and the label shows it as a percentage of
        // 1.0, so 2.5 reads as 250%.
        assertEquals(2.5, s.motion, 1e-9);
        assertEquals("Motion: 250%", label(mc, "Motion"));
        // Right click: exact entry; the typed value applies with Done.
        Host.click(mc, "Impacts", 1);
        assertInstanceOf(NumericValueScreen.class, mc.field_1755);
        // Three backspaces erase up to three characters of the field's text before 4 and 0 are
        // typed; the typed 40 is applied as 0.4 and shown as 40%.
        for (int i = 0; i < 3; i++) mc.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        mc.typeChar('4');
        mc.typeChar('0');
        Host.click(mc, "Done", 0);
        assertEquals(0.4, s.impacts, 1e-9);
        assertEquals("Impacts: 40%", label(mc, "Impacts"));
        Host.click(mc, "Lens", 0);
        Host.click(mc, "Quality", 0);
        // One left click on Quality gives a render scale of 1.25; the two right clicks that follow
        // must end on 4.0, shown as 4.0×.
        assertEquals(1.25, s.renderScale);
        Host.click(mc, "Quality", 1);
        Host.click(mc, "Quality", 1);
        assertEquals(4.0, s.renderScale);
        assertEquals("Quality: 4.0×", label(mc, "Quality"));
        Host.click(mc, "Overlay", 0);
        Host.click(mc, "Crosshair", 0);
        assertFalse(s.showCrosshair);
        assertEquals("Crosshair: OFF", label(mc, "Crosshair"));

        // Comparing the Gson JSON of the live settings with LensConfig.defaults(FIELDTAPE) checks
        // every serialized field at once, so any field that Reset leaves changed fails here.
        Host.click(mc, "Reset", 0);
        Gson gson = new Gson();
        assertEquals(gson.toJson(LensConfig.defaults(CameraProfile.FIELDTAPE)), gson.toJson(VeltaLio.settings()));
        assertEquals("Crosshair: ON", label(mc, "Crosshair"));
        // Turns the crosshair off again after the reset. Closing with right shift must save that,
        // so the file read back has showCrosshair false.
        Host.click(mc, "Crosshair", 0);
        mc.pressKey(GLFW.GLFW_KEY_RIGHT_SHIFT);
        assertNull(mc.field_1755);
        assertFalse(LensConfig.load(FILE).fieldtape.showCrosshair);

        // Reopens the screen and closes it with Done this time; the 2.5 from the middle drag must
        // reach the file, so Done also saves.
        mc.pressKey(GLFW.GLFW_KEY_RIGHT_SHIFT);
        Host.run(mc, 1);
        dragToMiddle(mc, "Motion");
        Host.click(mc, "Done", 0);
        assertNull(mc.field_1755);
        assertEquals(2.5, LensConfig.load(FILE).fieldtape.motion, 1e-9);
    }
}
