// Stand-in for Minecraft's ItemDisplayContext (class_811): the first-person hand contexts the mod compares against.
package net.minecraft;

/**
 * Only two of the game's display contexts exist here; the game has more, such as GUI and ground.
 */
public enum class_811 { field_4321, field_4322 }
