// Stand-in for Minecraft's ClipContext (class_3959): a ray cast request, with its block (class_3960) and fluid (class_242) modes.
package net.minecraft;

public class class_3959 {
    final class_243 from, to;
    final class_242 fluid;

    public class_3959(class_243 from, class_243 to, class_3960 block, class_242 fluid, class_1297 entity) {
        this.from = from;
        this.to = to;
        this.fluid = fluid;
    }

    /** Block shapes a ray stops at; the stand-in's solid blocks are full cubes in every mode. */
    public enum class_3960 { field_17559, field_23142 }

    /** Whether a ray stops at fluids: none, or any water. */
    public enum class_242 { field_1348, field_1347 }
}
