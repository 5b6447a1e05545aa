/*
 * Shorthand that builds a class_2960 from a namespace and path.
 */
package dev.veltalio;

import net.minecraft.class_2960;

public final class Res {
    public static class_2960 id(String ns, String path) { return class_2960.method_60655(ns, path); }
}
