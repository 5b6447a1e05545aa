// Stand-in for Minecraft's Options (class_315): the options the mod reads, the FOV and the perspective.
package net.minecraft;

public class class_315 {
    private final class_7172<Integer> fov = new class_7172<>(70);
    /**
     * Fixed here; the game changes it with F5.
     */
    private final class_5498 cameraType = class_5498.FIRST_PERSON;

    public class_7172<Integer> method_41808() { return fov; }
    public class_5498 method_31044() { return cameraType; }
}
