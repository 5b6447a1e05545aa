package dev.veltalio;

/** Recording time that resets when the scene, player or recording changes; paused frames add no duration. */
final class RecordingClock {
    private Object scene, player; private long previous; private double elapsed; private boolean running;
    void update(Object scene, Object player, boolean recording, boolean paused, long nanos) {
        // A different scene or player, compared by identity, or a stopped recording resets the
        // time to zero.
        if (this.scene != scene || this.player != player || !recording) { elapsed = 0; running = false; }
        // Time accrues only between two consecutive running frames; a backward clock adds nothing.
        if (running && recording && !paused) elapsed += Math.max(0, (nanos - previous) * 1e-9);
        this.scene = scene; this.player = player; previous = nanos; running = recording && !paused;
    }
    /**
     * The small epsilon keeps a sum like 2.9999999999 from reading as 2.
     */
    long seconds() { return (long)Math.floor(elapsed + 1e-8); }
}
