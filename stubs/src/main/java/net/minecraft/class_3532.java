// Stand-in for Minecraft's Mth (class_3532): the math helpers the mod calls.
package net.minecraft;

public final class class_3532 {
    private class_3532() {}

    public static int method_15357(double value) { return (int) Math.floor(value); }
}
