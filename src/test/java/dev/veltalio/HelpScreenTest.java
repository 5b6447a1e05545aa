/*
 * Opens Help from the classic settings screen with no world loaded and reads each of the five
 * topics through all its pages. Each topic must show every paragraph the language file holds for
 * it, and neither addon note may appear. After an addon guide is registered, a Field Notes tab
 * shows that guide's paragraphs, and Basics and Overlay gain notes 0 and 4. The guide is removed
 * in the finally block, even when an assertion fails. read() finds the last page when the page
 * label, picked out by its color, stops changing after a key press.
 */
package dev.veltalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class HelpScreenTest {
    /**
     * Among the draws, these colors pick out paragraph lines and the page label.
     */
    private static final int LINE = 0xFFE0E3E7, PAGE = 0xFFD0D0D0;
    private static final String[] TOPICS = {"Basics", "Mount", "Lens", "Sensor", "Overlay"};

    /** A paragraph as the language file holds it, markup left out. */
    private static String plain(String key) { return class_2561.method_43471(key).getString().replaceAll("\\*\\*|\\[\\[|\\]\\]", ""); }

    /** Every paragraph the language file holds for a guide: prefix.0, prefix.1, ... */
    private static List<String> paragraphs(String prefix) {
        List<String> all = new ArrayList<>();
        // Stops at the first n whose text comes back as the key itself.
        for (int n = 0; !plain(prefix + "." + n).equals(prefix + "." + n); n++) all.add(plain(prefix + "." + n));
        return all;
    }

    private static String pageLabel(class_310 mc) {
        return mc.lastGui.draws.stream().filter(d -> d.color() == PAGE).map(class_332.Draw::text).findFirst().orElse("");
    }

    /** Opens the topic by its tab, turns through its pages with the keys and back; returns all its text. */
    private static String read(class_310 mc, String tab) {
        Host.click(mc, tab, 0);
        StringBuilder text = new StringBuilder();
        int pages = 0;
        for (String last = null; ; pages++) {
            mc.frame();
            Host.assertNoRawKeys(mc);
            // The label did not change after the last press, so the previous frame showed the
            // final page. pages then equals the number of distinct pages.
            if (pageLabel(mc).equals(last)) break;
            last = pageLabel(mc);
            mc.lastGui.draws.stream().filter(d -> d.color() == LINE).forEach(d -> text.append(' ').append(d.text()));
            // Alternates Right and Page Down so that both keys get tested.
            mc.pressKey(pages % 2 == 0 ? GLFW.GLFW_KEY_RIGHT : GLFW.GLFW_KEY_PAGE_DOWN);
        }
        // A single page has an empty label. Otherwise, for example, three pages end on "Page 3 of
        // 3".
        assertEquals(pages == 1 ? "" : "Page " + pages + " of " + pages, pageLabel(mc));
        // Presses back pages - 1 times, alternating Page Up and Left, to return to page 1.
        for (int back = 1; back < pages; back++) mc.pressKey(back % 2 == 0 ? GLFW.GLFW_KEY_LEFT : GLFW.GLFW_KEY_PAGE_UP);
        mc.frame();
        assertEquals(pages == 1 ? "" : "Page 1 of " + pages, pageLabel(mc));
        // Collapses whitespace so that text wrapped over several lines still matches whole
        // paragraphs.
        return text.toString().replaceAll("\\s+", " ");
    }

    @Test
    void everyTopicShowsItsParagraphsOnPagesAndAnAddonGuideAddsItsTab() {
        // Out of a world, as from the title screen, so that frames draw only the screens.
        class_310 mc = Host.client();
        mc.disconnect();
        mc.method_1507(new ClassicSettingsScreen(null));
        Host.click(mc, "Help", 0);
        assertInstanceOf(HelpScreen.class, mc.field_1755);
        String note0 = plain("veltalio.help.addon.0"), note4 = plain("veltalio.help.addon.4");
        for (int t = 0; t < 5; t++) {
            String text = read(mc, TOPICS[t]);
            List<String> expected = paragraphs("veltalio.help." + t);
            // Each topic must hold more than three paragraphs, which makes several pages likely.
            assertTrue(expected.size() > 3);
            for (String p : expected) assertTrue(text.contains(p), () -> "missing: " + p);
            assertFalse(text.contains(note0) || text.contains(note4));
        }
        HelpScreen.registerAddonGuide("veltalio_test.guide", 2);
        try {
            Host.click(mc, "Back", 0);
            // The new tab is read from a Help screen opened after the registration.
            Host.click(mc, "Help", 0);
            String guide = read(mc, "Field Notes");
            for (String p : paragraphs("veltalio_test.guide")) assertTrue(guide.contains(p), () -> "missing: " + p);
            assertTrue(read(mc, "Basics").contains(note0));
            assertTrue(read(mc, "Overlay").contains(note4));
        } finally {
            // Passing null and 0 removes the guide, so later tests see no addon guide.
            HelpScreen.registerAddonGuide(null, 0);
        }
    }
}
