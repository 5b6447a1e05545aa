/*
 * Builds a help screen with a left rail of topic tabs and a paged text panel. Each tab switches to
 * its topic, init wraps that topic's translated entries into lines and sizes pages from the panel
 * height, and render draws only the current page. Topics 0 to 4 take their entry counts from
 * COUNTS. A sixth tab appears only when an addon key prefix is present, and it reads extraCount
 * entries under that prefix. Topic and page live in fields, so each change calls method_41843 to
 * rerun init, which re-clamps the page against the new line count.
 */
package dev.veltalio;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5481;

import org.lwjgl.glfw.GLFW;

/** Topic-tabbed help. Text is data; the screen only measures, colors and pages it. */
public final class HelpScreen extends class_437 {
    private final class_437 parent;
    private final String extra;
    private final int extraCount;
    private int topic;
    private int page;
    private int left;
    private int textLeft;
    private int textTop;
    private int textBottom;
    private int panel;
    private int nav;
    private int capacity;
    private final List<class_5481> lines = new ArrayList<>();
    /**
     * Entry counts for topics 0 to 4; entry n of topic t is read from key veltalio.help.t.n, so
     * each count sets how many keys are read.
     */
    private static final int[] COUNTS = {5, 8, 7, 6, 4};
    private class_4185 previousArrow;
    private class_4185 nextArrow;
    /**
     * Shared by every HelpScreen built with the two-argument constructor, so a guide registered
     * later applies only to screens created after it.
     */
    private static String addonGuide;
    private static int addonGuideCount;

    public static void registerAddonGuide(String keyPrefix, int count) {
        addonGuide = keyPrefix;
        addonGuideCount = count;
    }

    public HelpScreen(class_437 parent, int topic) {
        this(parent, topic, addonGuide, addonGuideCount);
    }

    public HelpScreen(class_437 parent, int topic, String addonKeyPrefix, int addonCount) {
        super(class_2561.method_43471("veltalio.help"));
        this.parent = parent;
        extra = addonKeyPrefix;
        extraCount = addonCount;
        // Topic 5 is the addon tab, so it is reachable only when a prefix is given; for example
        // topic 7 becomes 4 without a prefix and 5 with one.
        this.topic = Compat.clamp(topic, 0, addonKeyPrefix == null ? 4 : 5);
    }

    /**
     * Each click builds a fresh HelpScreen, so it starts on page 0 and picks up whatever addon
     * guide is registered at that moment.
     */
    public static class_4185 button(class_437 parent, int topic, int x, int y, int width) {
        return class_4185.method_46430(class_2561.method_43471("veltalio.help"),
                        b -> class_310.method_1551().method_1507(new HelpScreen(parent, topic)))
                .method_46434(x, y, width, 20).method_46431();
    }

    @Override
    protected void method_25426() {
        // Example: a 1000 by 480 window gives panel 760, left 120, nav 144 (190 clamped), textLeft
        // 276, textBottom 444 and capacity (444 - 34) / 11 = 37 lines of 11 pixels.
        panel = Math.min(760, field_22789 - 16);
        left = (field_22789 - panel) / 2;
        // Fixed-width left rail of topic tabs.
        nav = Compat.clamp(panel / 4, 84, 144);
        textLeft = left + nav + 12;
        textTop = 34;
        textBottom = field_22790 - 36;
        capacity = Math.max(1, (textBottom - textTop) / 11);
        String[] tabs = {"veltalio.help.basics", "veltalio.tab.0", "veltalio.tab.1", "veltalio.tab.2", "veltalio.tab.3"};
        int count = extra == null ? 5 : 6;
        // Divides the rail into count + 1 slots so the back button fits in the last one; at height
        // 480 with five tabs, (444 - 28 - 20) / 6 = 66 is clamped to 44.
        int tabHeight = Compat.clamp((textBottom - 28 - 4 * count) / (count + 1), 12, 44);
        for (int i = 0; i < count; i++) {
            // Copies i because the lambda needs an effectively final value; a click resets page to
            // 0 and rebuilds.
            int j = i;
            class_2561 label = class_2561.method_43471(i < 5 ? tabs[i] : extra + ".title");
            if (i == 5) label = label.method_27661().method_27694(s -> s.method_36139(0x83C9FF).method_30938(true));
            class_4185 tab = class_4185.method_46430(label, b -> { topic = j; page = 0; method_41843(); })
                    .method_46434(left, 28 + i * (tabHeight + 4), nav, tabHeight).method_46431();
            // The tab of the shown topic gets false in field_22763 while every other tab gets
            // true.
            tab.field_22763 = topic != i;
            method_37063(tab);
        }
        lines.clear();
        int section = topic < 5 ? COUNTS[topic] : extraCount;
        String sectionPrefix = topic < 5 ? "veltalio.help." + topic : extra;
        for (int number = 0; number < section; number++) {
            // Wraps each entry to panel - nav - 30 pixels and separates entries with one empty
            // line, adding none after the last.
            lines.addAll(field_22793.method_1728(HelpText.format(class_2561.method_43471(sectionPrefix + "." + number).getString()), panel - nav - 30));
            if (number + 1 < section) lines.add(class_5481.field_26385);
        }
        // With an addon present, topics 0 and 4 end with one extra addon entry after a blank line.
        if (extra != null && (topic == 0 || topic == 4)) {
            lines.add(class_5481.field_26385);
            lines.addAll(field_22793.method_1728(HelpText.format(class_2561.method_43471("veltalio.help.addon." + topic).getString()), panel - nav - 30));
        }
        // Clamps here because a resize or topic change can leave fewer pages than before; with 40
        // lines at 37 per page, pages() is 2 and page stays in 0..1.
        page = Compat.clamp(page, 0, pages() - 1);
        previousArrow = null;
        nextArrow = null;
        // Page controls sit centered below the text area.
        int pageControlsX = (textLeft - 6 + left + panel) / 2;
        // (9 - 2) / 2 is 3 in integer math, so y is height - 26, placing the 15-pixel arrows
        // around the label drawn at height - 22.
        int y = field_22790 - 22 + (9 - 2) / 2 - 7;
        // Measures the same page label render draws so the arrows sit just outside it; each arrow
        // exists only when turning that way is possible, and the nulls set above let drawArrow
        // skip a missing one.
        int labelWidth = field_22793.method_27525(class_2561.method_43469("veltalio.help.page", page + 1, pages()));
        // Arrow buttons are only selectable; their glyphs are drawn in render.
        if (page > 0) previousArrow = method_25429(class_4185.method_46430(class_2561.method_43471("veltalio.help.previous"),
                b -> turn(-1)).method_46434(pageControlsX - labelWidth / 2 - 17, y, 15, 15).method_46431());
        if (page + 1 < pages()) nextArrow = method_25429(class_4185.method_46430(class_2561.method_43471("veltalio.help.next"),
                b -> turn(1)).method_46434(pageControlsX + labelWidth / 2 + 3, y, 15, 15).method_46431());
        // The back button takes the bottom slot of the tab rail, ending at textBottom.
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), b -> method_25419())
                .method_46434(left, textBottom - tabHeight, nav, tabHeight).method_46431());
    }

    /**
     * Ceiling division with a minimum of 1, so a topic with no lines still has one page.
     */
    private int pages() { return Math.max(1, (lines.size() + capacity - 1) / capacity); }

    /**
     * Rebuilds only when the clamped page differs, so turning past the first or last page does
     * nothing.
     */
    private void turn(int delta) {
        int next = Compat.clamp(page + delta, 0, pages() - 1);
        if (next != page) {
            page = next;
            method_41843();
        }
    }

    /**
     * Narration joins the title with every entry of the topic, plus the addon note, using ". "
     * separators, regardless of the current page.
     */
    @Override
    public class_2561 method_25435() {
        class_5250 all = field_22785.method_27661();
        int section = topic < 5 ? COUNTS[topic] : extraCount;
        String sectionPrefix = topic < 5 ? "veltalio.help." + topic : extra;
        for (int i = 0; i < section; i++) all.method_27693(". ").method_10852(HelpText.format(class_2561.method_43471(sectionPrefix + "." + i).getString()));
        if (extra != null && (topic == 0 || topic == 4)) all.method_27693(". ").method_10852(HelpText.format(class_2561.method_43471("veltalio.help.addon." + topic).getString()));
        return all;
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Draw the whole help screen above anything rendered earlier in the frame.
        graphics.method_51448().method_22903();
        // The finally block pops the pushed pose even if drawing throws, keeping the matrix stack
        // balanced.
        try {
            graphics.method_51448().method_46416(0, 0, 500);
            graphics.method_25294(0, 0, field_22789, field_22790, 0xD0101318);
            super.method_25394(graphics, mouseX, mouseY, partialTick);
            graphics.method_27534(field_22793, field_22785, field_22789 / 2, 9, -1);
            graphics.method_25294(textLeft - 6, textTop - 5, left + panel, textBottom, 0xFF161C24);
            // Only the current page's lines are drawn.
            int visibleEnd = Math.min(lines.size(), (page + 1) * capacity);
            for (int i = page * capacity; i < visibleEnd; i++) {
                graphics.method_35720(field_22793, lines.get(i), textLeft, textTop + (i - page * capacity) * 11, 0xFFE0E3E7);
            }
            drawArrow(graphics, previousArrow, -1);
            drawArrow(graphics, nextArrow, 1);
            // The label shows only with more than one page, matching the arrows, which init
            // creates only in that case.
            if (pages() > 1) {
                class_2561 pageText = class_2561.method_43469("veltalio.help.page", page + 1, pages());
                graphics.method_27534(field_22793, pageText, (textLeft - 6 + left + panel) / 2, field_22790 - 22, 0xFFD0D0D0);
            }
        } finally {
            graphics.method_51448().method_22909();
        }
    }

    /**
     * Draws on the page label's baseline at height - 22, centered on the button's x plus half its
     * width; a null button draws nothing.
     */
    private void drawArrow(class_332 graphics, class_4185 button, int direction) {
        if (button == null) return;
        int center = button.method_46426() + button.method_25368() / 2;
        int y = field_22790 - 22;
        class_2561 glyph = class_2561.method_43470(direction < 0 ? "<" : ">");
        graphics.method_27534(field_22793, glyph, center, y, 0xFFADB8C6);
    }

    @Override
    public boolean method_25404(int key, int scan, int modifiers) {
        // Returning true keeps handled keys from reaching the default key handling.
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_PAGE_UP) { turn(-1); return true; }
        if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_PAGE_DOWN) { turn(1); return true; }
        // Pressing the key bound to OPEN again closes help back to the parent.
        if (VeltaLio.OPEN.method_1417(key, scan)) { method_25419(); return true; }
        return super.method_25404(key, scan, modifiers);
    }

    /**
     * Returns to the screen given at construction instead of closing every screen.
     */
    @Override
    public void method_25419() { field_22787.method_1507(parent); }
}
