/*
 * Builds a four-page settings editor whose controls read and write the shared VeltaLio.settings()
 * object and a few flags on VeltaLio.config through getter and setter lambdas. method_25426 lays
 * out a centred two-column grid, adds four tab buttons, the controls of the current page and a
 * reset, help and done footer. Tabs and reset change state and then call method_41843. While
 * building, the slider and cycle helpers register right-click actions in two maps that
 * method_25402 checks: sliders open a NumericValueScreen for an exact value, and cycle buttons
 * step backwards.
 */
package dev.veltalio;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/** Compact four-page Field Lens settings editor. */
public final class ClassicSettingsScreen extends class_437 {
    private final class_437 parent;
    /**
     * Index of the shown page: 0 motion, 1 image quality, 2 exposure and weather, 3 overlay. Tabs
     * only set 0 to 3, but any other value reaches the final else branch and shows the overlay
     * page.
     */
    private int page;
    public ClassicSettingsScreen(class_437 parent) {
        super(class_2561.method_43471("veltalio.settings")); this.parent = parent;
    }

    /**
     * The page is used as given; for example 7 shows the overlay controls, and no tab is disabled
     * because none has index 7.
     */
    public ClassicSettingsScreen(class_437 parent, int page) { this(parent); this.page = page; }
    public class_437 parentScreen() { return parent; }
    /**
     * Layout is set at the start of method_25426 and read by x() and y(), so it must be computed
     * before any control helper runs.
     */
    private int left, column, stride, rowsTop;
    /**
     * Right-click actions for cycle buttons, each stepping its value backwards; the linked map
     * keeps lookup in insertion order.
     */
    private final Map<class_4185, Runnable> reverseCycles = new LinkedHashMap<>();
    // Slider values are proportional, so controls also expose exact editable values.
    private final Map<class_357, Runnable> preciseValues = new LinkedHashMap<>();

    @Override protected void method_25426() {
        // Both maps are refilled below, and clearing first stops entries for controls from an
        // earlier build from reacting to clicks.
        reverseCycles.clear(); preciseValues.clear();
        // The panel is at most 460 wide with a 12-pixel margin on each side; for width 400 it is
        // 376, left is 12, and each of the two columns is 184 with an 8-pixel gap.
        int panel = Math.min(460, field_22789 - 24);
        left = (field_22789 - panel) / 2; column = (panel - 8) / 2;
        int top = SettingsLayout.top(field_22790);
        rowsTop = top + 42;
        // Spreads the six rows over the height left above a 48-pixel footer area, bounded to
        // 20..32; for example 152 free pixels give a stride of 25.
        stride = Compat.clamp((field_22790 - rowsTop - 48) / rowCount(), 20, 32);
        addTabs(panel, top);
        // The lambdas below capture this object, so every control writes straight into it.
        var s = VeltaLio.settings();
        if (page == 0) {
            slider(0, 0, "veltalio.motion", () -> s.motion, v -> s.motion = v, 5);
            slider(1, 0, "veltalio.inertia", () -> s.inertia, v -> s.inertia = v, 5);
            slider(0, 1, "veltalio.breathing", () -> s.breathing, v -> s.breathing = v, 5);
            slider(1, 1, "veltalio.impacts", () -> s.impacts, v -> s.impacts = v, 5);
            slider(0, 2, "veltalio.direction_lean", () -> s.directionLean, v -> s.directionLean = v, 5);
            // Strength 0 also switches looseMount off, and while it is off the slider reads 0
            // whatever strength is stored.
            slider(1, 2, "veltalio.loose_strength", () -> s.looseMount ? s.looseMountStrength : 0, v -> { s.looseMount = v > 0; s.looseMountStrength = v; }, 5);
            // Speed controls cover 0.1 to 5 instead of 0 to a maximum.
            speed(0, 3, "veltalio.stabilization_speed", () -> s.stabilizationSpeed, v -> s.stabilizationSpeed = v);
            speed(1, 3, "veltalio.mount_return_speed", () -> s.looseMountReturnSpeed, v -> s.looseMountReturnSpeed = v);
            // No maximum is given, so this slider spans 0 to 2.0.
            slider(0, 4, "veltalio.height", () -> s.height, v -> s.height = v);
            // Follow delay slider: 0 to 0.5 seconds in 10 ms steps.
            var delay = new class_357(x(1), y(4), column, 20, class_2561.method_43473(), s.followDelay / 0.5) {
                { method_25346(); }
                // Position maps to 0..50 hundredths of a second, shown in ms: position 0.37 gives
                // round(18.5) = 19, labelled 190.
                @Override protected void method_25346() { method_25355(class_2561.method_43469("veltalio.follow_delay", Math.round(field_22753 * 50) * 10)); }
                // Stores seconds in 0.01 steps that match the label; position 0.37 stores 0.19.
                @Override protected void method_25344() { s.followDelay = Math.round(field_22753 * 50) * 0.01; }
            };
            method_37063(delay);
            // Exact entry works in seconds from 0 to 0.5, scaled by 1000 to show milliseconds.
            precise(delay, "veltalio.follow.label", () -> s.followDelay, v -> s.followDelay = v, 0.5, 1000, "veltalio.unit.ms");
            // This flag lives on VeltaLio.config rather than on the profile settings.
            toggle(0, 5, "veltalio.enabled", () -> VeltaLio.config.enabled, v -> VeltaLio.config.enabled = v);
            toggle(1, 5, "veltalio.stablefov", () -> s.stableFov, v -> s.stableFov = v);
        } else if (page == 1) {
            slider(0, 0, "veltalio.optics", () -> s.optics, v -> s.optics = v, 5);
            slider(1, 0, "veltalio.frame_roundness", () -> s.frameRoundness, v -> s.frameRoundness = v, 5);
            slider(0, 1, "veltalio.darkening", () -> s.darkening, v -> s.darkening = v);
            slider(1, 1, "veltalio.fov", () -> s.wideAngle, v -> s.wideAngle = v);
            cycle(0, 2, this::quality, d -> {
                double[] choices = {1.0, 1.25, 1.5, 2.0, 2.5, 3.0, 3.5, 4.0};
                // Finds the first choice not below the current scale, with 0.01 tolerance,
                // stopping at the last entry; a stored 1.3 gives index 2 (1.5).
                int i = 0; while (i < choices.length - 1 && choices[i] < s.renderScale - 0.01) i++;
                // floorMod wraps both ways: stepping back from 1.0 gives index 7 (4.0), and
                // stepping forward from 4.0 gives 1.0. With 1.3 stored, a forward step goes to
                // 2.0.
                s.renderScale = choices[Math.floorMod(i + d, choices.length)];
            }, "veltalio.quality.hint");
            toggle(1, 2, "veltalio.aa", () -> s.antiAliasing, v -> s.antiAliasing = v);
            toggle(0, 3, "veltalio.post", () -> s.postProcessing, v -> s.postProcessing = v);
            toggle(1, 3, "veltalio.color", () -> s.colorGrade, v -> s.colorGrade = v);
        } else if (page == 2) {
            toggle(0, 0, "veltalio.exposure", () -> s.automaticExposure, v -> s.automaticExposure = v);
            toggle(1, 0, "veltalio.whitebalance", () -> s.automaticWhiteBalance, v -> s.automaticWhiteBalance = v);
            toggle(0, 1, "veltalio.lowlight", () -> s.lowLightSensor, v -> s.lowLightSensor = v);
            toggle(1, 1, "veltalio.waterdrops", () -> s.waterDrops, v -> s.waterDrops = v);
            slider(0, 2, "veltalio.grain", () -> s.grain, v -> s.grain = v, 5);
            // Shown only with the experimental flag; the slider value also sets
            // interferenceEnabled, and the slider reads 0 while that flag is off.
            if (PresentationFeatures.EXPERIMENTAL) slider(1, 2, "veltalio.interference", () -> VeltaLio.config.interferenceEnabled ? s.interference : 0, v -> { s.interference = v; VeltaLio.config.interferenceEnabled = v > 0; }, 5);
            slider(0, 3, "veltalio.condensation", () -> s.condensation, v -> s.condensation = v, 5);
        } else {
            toggle(0, 0, "veltalio.overlay", () -> s.recordingOverlay, v -> s.recordingOverlay = v);
            // The step direction d is ignored, so left and right clicks both flip the side.
            cycle(1, 0, () -> class_2561.method_43471("veltalio.overlay_position").method_27693(": ").method_10852(class_2561.method_43471(s.overlayLeft ? "veltalio.left" : "veltalio.right")),
                    d -> s.overlayLeft = !s.overlayLeft, "veltalio.cycle_hint");
            toggle(0, 1, "veltalio.overlay_rec", () -> s.overlayRec, v -> s.overlayRec = v);
            toggle(1, 1, "veltalio.overlay_date", () -> s.overlayDate, v -> s.overlayDate = v);
            toggle(0, 2, "veltalio.overlay_timer", () -> s.overlayTimer, v -> s.overlayTimer = v);
            toggle(1, 2, "veltalio.crosshair", () -> s.showCrosshair, v -> s.showCrosshair = v);
            toggle(0, 3, "veltalio.signal_screen", () -> s.signalScreen, v -> s.signalScreen = v);
            if (PresentationFeatures.EXPERIMENTAL) slider(1, 3, "veltalio.signal_glitch", () -> s.signalGlitch, v -> s.signalGlitch = v, 2);
        }
        int bottom = SettingsLayout.settingsFooter(field_22790, rowsTop);
        int[] w = SettingsLayout.footerWidths(panel,
                field_22793.method_27525(class_2561.method_43471("veltalio.reset")),
                field_22793.method_27525(class_2561.method_43471("veltalio.help")),
                field_22793.method_27525(class_2561.method_43471("gui.done")));
        int wReset = w[0], wHelp = w[1], wDone = w[2];
        // Reset replaces only the active profile's settings with its defaults and leaves the other
        // profile untouched; it also clears interference and the rig before calling method_41843.
        method_37063(class_4185.method_46430(class_2561.method_43471("veltalio.reset"), b -> {
            if (VeltaLio.profile() == CameraProfile.FIELDTAPE) VeltaLio.config.fieldtape = LensConfig.defaults(CameraProfile.FIELDTAPE);
            else VeltaLio.config.trailcam = LensConfig.defaults(CameraProfile.TRAILCAM);
            VeltaLio.config.interferenceEnabled = false;
            VeltaLio.RIG.reset(); method_41843();
        }).method_46434(left, bottom, wReset, 20).method_46431());
        // Help pages are numbered from 1, hence page + 1.
        method_37063(HelpScreen.button(this, page + 1, left + wReset + 4, bottom, wHelp));
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> method_25419())
                .method_46434(left + panel - wDone, bottom, wDone, 20).method_46431());
    }

    /**
     * The scale is printed as Java's default double text, so 2.5 shows as 2.5× and 1.0 as 1.0×.
     */
    private class_2561 quality() { return class_2561.method_43471("veltalio.quality").method_27693(": " + VeltaLio.settings().renderScale + "×"); }
    /**
     * Six rows covers the most rows any page uses, rows 0 to 5 on page 0.
     */
    private int rowCount() { return 6; }
    private void addTabs(int panel, int top) {
        // With panel 460 the tabs start at left + 0, 116, 232 and 348, each 112 wide, leaving
        // 4-pixel gaps.
        for (int i = 0; i < 4; i++) {
            // Copy of the loop index, so the click lambda captures a fixed value.
            int selected = i;
            var tab = class_4185.method_46430(class_2561.method_43471("veltalio.tab." + i), b -> { page = selected; method_41843(); })
                    .method_46434(left + i * (panel + 4) / 4, top + 16, (panel - 12) / 4, 20).method_46431();
            // field_22763 is false only for the tab of the current page.
            tab.field_22763 = i != page; method_37063(tab);
        }
    }
    /**
     * A left click steps +1 and relabels, and the action stored for right click steps -1; the
     * change callback decides what a step means.
     */
    private void cycle(int col, int row, Supplier<class_2561> label, IntConsumer change, String hint) {
        class_4185 b = class_4185.method_46430(label.get(), clicked -> { change.accept(1); clicked.method_25355(label.get()); })
                .method_46434(x(col), y(row), column, 20).method_46436(class_7919.method_47407(class_2561.method_43471(hint))).method_46431();
        reverseCycles.put(b, () -> { change.accept(-1); b.method_25355(label.get()); });
        method_37063(b);
    }
    /**
     * Right clicks go first to exact-value editors, then to reverse cycles; the first control
     * under the pointer handles the click and it is consumed. Other buttons and misses fall
     * through to super.
     */
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        if (button == 1) {
            for (var entry : preciseValues.entrySet()) if (entry.getKey().method_25405(mouseX, mouseY)) {
                entry.getValue().run(); return true;
            }
        }
        if (button == 1) {
            for (var entry : reverseCycles.entrySet()) if (entry.getKey().method_25405(mouseX, mouseY)) {
                entry.getValue().run(); return true;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }
    /**
     * Column 1 starts column + 8 pixels to the right of column 0.
     */
    private int x(int col) { return left + col * (column + 8); }
    private int y(int row) { return rowsTop + row * stride; }

    /**
     * Flips by reading the current value, so a value changed elsewhere is still inverted
     * correctly; only the exposure and low-light toggles get a tooltip.
     */
    private void toggle(int col, int row, String key, BooleanSupplier get, Consumer<Boolean> set) {
        var b = class_4185.method_46430(toggleLabel(key, get.getAsBoolean()), x -> { set.accept(!get.getAsBoolean()); x.method_25355(toggleLabel(key, get.getAsBoolean())); })
                .method_46434(x(col), y(row), column, 20).method_46431();
        if (key.equals("veltalio.exposure")) b.method_47400(class_7919.method_47407(class_2561.method_43471("veltalio.exposure.hint")));
        if (key.equals("veltalio.lowlight")) b.method_47400(class_7919.method_47407(class_2561.method_43471("veltalio.lowlight.hint")));
        method_37063(b);
    }

    /**
     * Builds "key: On" or "key: Off" from translation keys.
     */
    private static class_2561 toggleLabel(String key, boolean value) { return class_2561.method_43471(key).method_27693(": ").method_10852(class_2561.method_43471(value ? "options.on" : "options.off")); }

    private void slider(int col, int row, String key, DoubleSupplier get, DoubleConsumer set) {
        slider(col, row, key, get, set, 2.0);
    }

    /**
     * Slider position is value / maximum, and the label shows position × maximum × 100 percent:
     * with maximum 5, a value of 1.25 sits at 0.25 and reads 125%. Position 0 shows Off.
     */
    private void slider(int col, int row, String key, DoubleSupplier get, DoubleConsumer set, double maximum) {
        var slider = new class_357(x(col), y(row), column, 20, class_2561.method_43473(), get.getAsDouble() / maximum) {
            { method_25346(); method_47400(class_7919.method_47407(class_2561.method_43471(key.equals("veltalio.grain") ? "veltalio.grain.hint" : "veltalio.strength.hint"))); }
            @Override protected void method_25346() { method_25355(class_2561.method_43471(key).method_27693(field_22753 == 0 ? ": " : String.format(Locale.ROOT, ": %.0f%%", field_22753 * maximum * 100)));
                // At zero the label is "key: " and is then copied with Off appended.
                if (field_22753 == 0) method_25355(method_25369().method_27661().method_10852(class_2561.method_43471("options.off"))); }
            @Override protected void method_25344() { set.accept(field_22753 * maximum); }
        };
        // Registers an exact editor over 0 to maximum shown in percent, which also sets the
        // tooltip.
        method_37063(slider); precise(slider, key, get, set, maximum, 100, "veltalio.unit.percent");
    }

    /**
     * Maps 0.1..5 onto the slider: a value of 1.0 sits at 0.9 / 4.9 ≈ 0.18 and reads 100%.
     */
    private void speed(int col, int row, String key, DoubleSupplier get, DoubleConsumer set) {
        var control = new class_357(x(col), y(row), column, 20, class_2561.method_43473(), (get.getAsDouble() - 0.1) / 4.9) {
            { method_25346(); }
            @Override protected void method_25346() { method_25355(class_2561.method_43471(key).method_27693(": " + Math.round((0.1 + field_22753 * 4.9) * 100) + "%")); }
            @Override protected void method_25344() { set.accept(0.1 + field_22753 * 4.9); }
        };
        method_37063(control);
        // Exact entry uses the same 0.1..5 range, shown ×100 as a percent.
        preciseValues.put(control, () -> field_22787.method_1507(new NumericValueScreen(this, class_2561.method_43471(key), get, set, 0.1, 5, 100, "veltalio.unit.percent")));
        control.method_47400(class_7919.method_47407(class_2561.method_43471(key + ".hint").method_27693("\n").method_10852(class_2561.method_43471("veltalio.speed.hint"))));
    }

    /**
     * Registers a right-click editor from 0 to maximum with the given display scale and unit, and
     * sets the slider's tooltip.
     */
    private void precise(class_357 slider, String key, DoubleSupplier get, DoubleConsumer set, double maximum, double scale, String unit) {
        preciseValues.put(slider, () -> field_22787.method_1507(new NumericValueScreen(this, class_2561.method_43471(key), get, set, 0, maximum, scale, unit)));
        // This runs after the slider's initializer block, so this tooltip is set after the one
        // given there; the ms unit marks the follow-delay slider.
        slider.method_47400(class_7919.method_47407(class_2561.method_43471(unit.equals("veltalio.unit.ms") ? "veltalio.follow.hint" : hint(key))));
    }

    /**
     * Listed keys have their own hint, and any other key falls back to the generic strength hint.
     */
    private static String hint(String key) { return switch (key) { case "veltalio.motion", "veltalio.inertia", "veltalio.breathing", "veltalio.impacts", "veltalio.direction_lean", "veltalio.loose_strength", "veltalio.height", "veltalio.grain" -> key + ".hint"; default -> "veltalio.strength.hint"; }; }

    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        int top = SettingsLayout.top(field_22790);
        // The title is drawn after super, centred horizontally at the layout top.
        g.method_27534(field_22793, field_22785, field_22789 / 2, top, -1);
    }

    @Override public boolean method_25404(int key, int scan, int modifiers) {
        if (VeltaLio.OPEN.method_1417(key, scan)) { method_25419(); return true; } // The open key binding also closes this screen.
        return super.method_25404(key, scan, modifiers);
    }

    /**
     * Setters only change fields in memory; they are written out here through VeltaLio.save().
     */
    @Override public void method_25432() { VeltaLio.save(); }
    /**
     * Hands control back to the screen this one was opened from.
     */
    @Override public void method_25419() { field_22787.method_1507(parent); }
}
