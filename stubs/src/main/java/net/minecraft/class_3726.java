// Stand-in for Minecraft's CollisionContext (class_3726): what a collision shape is asked with; the stand-in's shapes do not depend on it.
package net.minecraft;

public final class class_3726 {
    private class_3726() {}

    public static class_3726 method_16195(class_1297 entity) { return new class_3726(); }
}
