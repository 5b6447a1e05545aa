package dev.veltalio;

import java.util.Locale;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Exact value entry: the box holds the value times scale in the unit shown beside it. Done (or
 * Enter) stores the typed number divided by scale, held to min..max, and returns to the parent;
 * text that is not a number changes nothing and turns red. Escape returns unchanged.
 */
public final class NumericValueScreen extends class_437 {
    private static final int TEXT = 0xFFE0E0E0, INVALID = 0xFFFF5555;
    private final class_437 parent;
    private final DoubleSupplier get;
    private final DoubleConsumer set;
    private final double min, max, scale;
    private final String unitKey;
    private class_342 box;

    /**
     * With scale 100, a stored 0.8 shows as 80 and a typed 80 stores 0.8; scale must not be 0.
     */
    public NumericValueScreen(class_437 parent, class_2561 title, DoubleSupplier get, DoubleConsumer set, double min, double max,
            double scale, String unitKey) {
        super(title);
        this.parent = parent; this.get = get; this.set = set;
        this.min = min; this.max = max; this.scale = scale; this.unitKey = unitKey;
    }

    @Override protected void method_25426() {
        // A rebuild after a resize keeps what was typed.
        String text = box == null ? format(get.getAsDouble() * scale) : box.method_1882();
        box = new class_342(field_22793, field_22789 / 2 - 50, field_22790 / 2 - 10, 100, 20, field_22785);
        box.method_1880(16);
        box.method_1852(text);
        box.method_1868(TEXT);
        method_37063(box);
        method_25395(box);
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), b -> done())
                .method_46434(field_22789 / 2 - 50, field_22790 / 2 + 16, 100, 20).method_46431());
    }

    /** Plain decimal with at most two places: 80.00000000000001 shows as 80, 12.5 as 12.5. */
    static String format(double value) { return String.format(Locale.ROOT, "%.2f", value).replaceAll("\\.?0+$", ""); }

    private void done() {
        double typed;
        try {
            // parseDouble also accepts exponent forms such as 1e2.
            typed = Double.parseDouble(box.method_1882().trim());
        } catch (NumberFormatException e) {
            typed = Double.NaN;
        }
        // "NaN" and "Infinity" parse, but are no values either.
        if (!Double.isFinite(typed)) { box.method_1868(INVALID); return; }
        // Bounds apply in stored units: with scale 100 and max 2, a typed 250 stores 2.
        set.accept(Compat.clamp(typed / scale, min, max));
        method_25419();
    }

    @Override public boolean method_25404(int key, int scan, int modifiers) {
        // Leaves without calling set, so the stored value is untouched.
        if (key == GLFW.GLFW_KEY_ESCAPE) { method_25419(); return true; }
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) { done(); return true; }
        return super.method_25404(key, scan, modifiers);
    }

    @Override public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25394(g, mouseX, mouseY, delta);
        g.method_27534(field_22793, field_22785, field_22789 / 2, field_22790 / 2 - 30, -1);
        class_2561 unit = class_2561.method_43471(unitKey);
        // The box spans ±50 around field_22789 / 2; centering the unit at +54 plus half its width
        // puts its left edge 4 units past the box.
        g.method_27534(field_22793, unit, field_22789 / 2 + 54 + field_22793.method_27525(unit) / 2, field_22790 / 2 - 4, 0xFFA0A0A0);
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
}
