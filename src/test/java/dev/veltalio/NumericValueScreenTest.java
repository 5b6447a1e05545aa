/*
 * Drives NumericValueScreen with the client's keys, typed characters and clicks. The screen reads
 * and writes the test's value through a getter and setter and shows it times 100. Typed text is
 * divided by 100 and held to 0.1..5 before it is stored. Enter or Done returns to the parent; text
 * that does not parse leaves the value alone and keeps the screen open.
 */
package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class NumericValueScreenTest {
    /**
     * Started once for the class; JUnit builds a new instance per test, so value starts at 0.5
     * each time.
     */
    private static class_310 client;
    private final class_437 parent = new class_437(class_2561.method_43470("parent")) {};
    private double value = 0.5;

    @BeforeAll
    static void start() { client = Host.client(); }

    /** Opens the entry over the parent (percent of 0.1..5, as the speed sliders) and returns its edit box. */
    private class_342 open(String text) {
        client.method_1507(new NumericValueScreen(parent, class_2561.method_43470("Speed"), () -> value, v -> value = v, 0.1, 5, 100,
                "veltalio.unit.percent"));
        // When given, text replaces the first edit box's content.
        class_342 box = (class_342) client.field_1755.children().stream().filter(c -> c instanceof class_342).findFirst().orElseThrow();
        if (text != null) box.method_1852(text);
        return box;
    }

    @Test
    void typedValueIsDividedByScaleAndHeldToRange() {
        class_342 box = open(null);
        // 0.5 shows as "50"; Backspace leaves "5", typing 5 gives "55", and Enter stores 55 / 100
        // = 0.55.
        assertEquals("50", box.method_1882());
        client.pressKey(GLFW.GLFW_KEY_BACKSPACE);
        client.typeChar('5');
        client.pressKey(GLFW.GLFW_KEY_ENTER);
        assertEquals(0.55, value, 1e-9);
        assertSame(parent, client.field_1755);
        open(" 9000 ");
        // " 9000 " with spaces still parses: 9000 / 100 = 90, held to the upper bound 5.
        client.click(client.field_1755.field_22789 / 2, client.field_1755.field_22790 / 2 + 26, 0); // Done, below the box
        assertEquals(5.0, value);
    }

    @Test
    void badInputChangesNothingAndEscapeLeavesUnchanged() {
        open("12a");
        client.pressKey(GLFW.GLFW_KEY_ENTER);
        assertEquals(0.5, value);
        assertTrue(client.field_1755 instanceof NumericValueScreen);
        class_332 g = new class_332(client);
        client.field_1755.method_25394(g, 0, 0, 0);
        // The text must be drawn in opaque light red, 0xFFFF5555.
        assertTrue(g.draws.stream().anyMatch(d -> "12a".equals(d.text()) && d.color() == 0xFFFF5555), "the field turns red");
        // Java's double parsing accepts "NaN", yet the stored value must stay 0.5.
        open("NaN");
        client.pressKey(GLFW.GLFW_KEY_ENTER);
        assertEquals(0.5, value);
        // 300 would store 3.0, but Escape throws it away.
        open("300");
        client.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertEquals(0.5, value);
        assertSame(parent, client.field_1755);
    }
}
