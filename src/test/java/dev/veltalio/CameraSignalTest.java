/*
 * Checks the death signal sequence in the test host. With the signal screen on, death shows CAM
 * DISCONNECTED. The reconnect button appears only after both 420 ms and 20 screen ticks. Clicking
 * it requests a respawn, after which the HUD shows CAM RECONNECTING and then CAM CONNECTED before
 * all CAM text is gone. Leaving for the title screen sets the sequence back to IDLE. With the
 * setting off, the vanilla death text and Respawn button stay and no CAM text is drawn. texts()
 * reads the texts the last GUI frame drew.
 */
package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Objects;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_418;

import org.junit.jupiter.api.Test;

class CameraSignalTest {
    private static List<String> texts(class_310 mc) {
        return mc.lastGui.draws.stream().map(class_332.Draw::text).filter(Objects::nonNull).toList();
    }

    /**
     * Any drawn text starting with "CAM " counts as the signal being shown.
     */
    private static boolean signal(class_310 mc) { return texts(mc).stream().anyMatch(t -> t.startsWith("CAM ")); }

    /** The player lives a tick, then dies; the death screen opens at the next tick and gets the further screen ticks. */
    private static void die(class_310 mc, int screenTicks) {
        Host.run(mc, 1);
        mc.field_1724.dead = true;
        // Runs screenTicks + 1 ticks: the first opens the death screen and the rest are screen
        // ticks, so 20 gives 21 ticks.
        for (int i = 0; i <= screenTicks; i++) mc.tick();
        assertInstanceOf(class_418.class, mc.field_1755);
    }

    @Test
    void deathLosesTheSignalReconnectRespawnsAndQuitLeaves() throws InterruptedException {
        class_310 mc = Host.world();
        die(mc, 20);
        // Drawn at once, not after a whole frame, so that the 420 ms surely have not passed.
        class_332 g = new class_332(mc);
        mc.field_1755.method_25394(g, 0, 0, 0);
        assertTrue(g.draws.stream().anyMatch(d -> "CAM DISCONNECTED".equals(d.text())));
        assertFalse(Host.widget(mc, "CAM RECONNECT").field_22764, "420 ms have not passed");
        Thread.sleep(420);
        mc.frame();
        Host.assertNoRawKeys(mc);
        assertTrue(Host.widget(mc, "CAM RECONNECT").field_22764);
        // The click closes the screen and sets the respawn request.
        Host.click(mc, "CAM RECONNECT", 0);
        assertNull(mc.field_1755);
        assertTrue(mc.field_1724.respawnRequested);
        mc.frame();
        assertTrue(texts(mc).contains("CAM RECONNECTING"));
        // The server answers; the HUD sees the new player in the same frame.
        mc.respawnPlayer();
        mc.frame();
        assertTrue(texts(mc).contains("CAM CONNECTED"));
        // 560 ms after the respawn, no CAM text is left.
        Thread.sleep(560);
        mc.frame();
        assertFalse(signal(mc));

        // One screen tick short of 20, so the tick rule holds the button back even though 420 ms
        // pass.
        die(mc, 19);
        Thread.sleep(420);
        mc.frame();
        assertFalse(Host.widget(mc, "CAM RECONNECT").field_22764, "the vanilla 20 ticks have not passed");
        // Before the 20 ticks, clicking Title Screen leaves the world loaded.
        Host.click(mc, "Title Screen", 0);
        assertNotNull(mc.field_1687);
        Host.run(mc, 1);
        // The one further tick reaches 20, and the button shows.
        assertTrue(Host.widget(mc, "CAM RECONNECT").field_22764);
        Host.click(mc, "Title Screen", 0);
        assertNull(mc.field_1687);
        assertNull(mc.field_1755);
        // Quitting also resets the shared signal sequence.
        assertEquals(SignalSequence.Phase.IDLE, CameraSignal.SEQUENCE.phase());
    }

    @Test
    void withTheSignalScreenOffTheVanillaDeathScreenStays() {
        class_310 mc = Host.world();
        // Turned off before the death, so the signal screen never opens.
        VeltaLio.settings().signalScreen = false;
        die(mc, 20);
        mc.frame();
        assertTrue(texts(mc).contains("You Died!"));
        assertFalse(signal(mc));
        Host.click(mc, "Respawn", 0);
        assertTrue(mc.field_1724.respawnRequested);
        mc.respawnPlayer();
        Host.run(mc, 1);
        assertFalse(signal(mc));
    }
}
