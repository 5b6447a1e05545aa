// Stand-in for Minecraft's DimensionType (class_2874): whether the level has a sky.
package net.minecraft;

public record class_2874(boolean comp_642) {}
