// Stand-in for Minecraft's DeltaTracker (class_9779): carries the partial tick that the host sets for a frame.
package net.minecraft;

public class class_9779 {
    /** Progress 0..1 from the last tick to the next. */
    public float partialTick = 1f;

    /**
     * The flag is ignored; the game gives a frozen value when paused and the flag is false.
     */
    public float method_60637(boolean runsNormally) { return partialTick; }
}
