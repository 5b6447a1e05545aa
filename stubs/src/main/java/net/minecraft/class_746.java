// Stand-in for Minecraft's LocalPlayer (class_746): the entity data plus the player's own state, set by the host; respawn asks the host's server part.
package net.minecraft;

public class class_746 extends class_1297 {
    /** Ticks left of the hurt shake (field_6235 is the game's public hurtTime). */
    public int field_6235;
    /** Swing progress 0..1 now and at the start of the tick. */
    public float attackAnim, attackAnimO;
    public float scale = 1f;
    public boolean climbing, gliding, dead, sleeping, spectator, scoping;
    private final class_1656 abilities = new class_1656();

    @Override public void startTick() {
        super.startTick();
        attackAnimO = attackAnim;
    }

    /**
     * No wrap on a restarting swing, unlike the game, which adds 1 to a negative difference.
     */
    public float method_6055(float partialTick) { return attackAnimO + (attackAnim - attackAnimO) * partialTick; }
    public class_1656 method_31549() { return abilities; }
    public float method_55693() { return scale; }
    public boolean method_6101() { return climbing; }
    public boolean method_6128() { return gliding; }
    public boolean method_29504() { return dead; }
    public boolean method_6113() { return sleeping; }
    public boolean method_7325() { return spectator; }
    public boolean method_31550() { return scoping; }

    /** Set when the player asked to respawn; the host's server part answers with {@link class_310#respawnPlayer()}. */
    public boolean respawnRequested;

    /** The game sends the request to the server; nothing changes here until the server answers. */
    public void respawn() { respawnRequested = true; }
}
