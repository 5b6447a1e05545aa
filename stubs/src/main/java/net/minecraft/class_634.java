// Stand-in for Minecraft's ClientPacketListener (class_634): the connection of one joined world; only its identity matters here.
package net.minecraft;

public final class class_634 {}
