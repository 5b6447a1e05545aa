// Stand-in for Minecraft's FluidTags (class_3486); its constants are the fluid tags themselves.
package net.minecraft;

public final class class_3486 {
    public static final class_3486 field_15517 = new class_3486("water");
    private final String name;

    private class_3486(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
