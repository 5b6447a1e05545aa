// Stand-in for Minecraft's CollisionContext (class_3726): the entity a collision shape is asked for.
package net.minecraft;

public final class class_3726 {
    public final class_1297 entity;

    private class_3726(class_1297 entity) { this.entity = entity; }

    public static class_3726 method_16195(class_1297 entity) { return new class_3726(entity); }
}
