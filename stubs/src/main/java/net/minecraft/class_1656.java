// Stand-in for Minecraft's Abilities (class_1656): the player's flying flag.
package net.minecraft;

public class class_1656 {
    public boolean field_7479;
}
