// Stand-in for Fabric API's key binding registry (KeyBindingHelper): adds a mod's binding to the game's controls.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    /** Stand-in: the bindings mods added. */
    public static final List<class_304> REGISTERED = new ArrayList<>();

    private KeyBindingHelper() {}

    public static class_304 registerKeyBinding(class_304 binding) {
        for (class_304 other : REGISTERED)
            if (other.name().equals(binding.name())) throw new IllegalArgumentException("Key binding already registered: " + binding.name());
        REGISTERED.add(binding);
        return binding;
    }
}
