/*
 * A state machine for one connection, compared by identity. A loss moves IDLE or CONNECTED to
 * DISCONNECTED. request moves DISCONNECTED to RECONNECTING. A live, ready connection then becomes
 * CONNECTED, which clears to IDLE after 550 ms. observe is the regular driver, and all times are
 * nanoseconds.
 */
package dev.veltalio;

/** Tracks the disconnect and reconnect sequence shown on screen. */
public final class SignalSequence {
    public enum Phase { IDLE, DISCONNECTED, RECONNECTING, CONNECTED }
    private Phase phase=Phase.IDLE;
    private Object session;
    private long started,requested,connected;

    public Phase phase(){return phase;}
    public long elapsed(long now){return Math.max(0,now-started);}
    public long connectedElapsed(long now){return Math.max(0,now-connected);}
    public void clear(){phase=Phase.IDLE;session=null;started=requested=connected=0;}

    /** Records a connection loss for one connection. */
    public void lost(Object connection,long now){
        if(connection==null){clear();return;}
        // Repeated losses while already down keep the original start time.
        if(session==connection&&(phase==Phase.DISCONNECTED||phase==Phase.RECONNECTING))return;
        session=connection;phase=Phase.DISCONNECTED;started=now;requested=connected=0;
    }

    public boolean request(Object connection,long now){
        // Only a DISCONNECTED sequence for the same connection can begin reconnecting.
        if(phase!=Phase.DISCONNECTED||connection!=session)return false;
        phase=Phase.RECONNECTING;requested=now;return true;
    }

    /** Advances the sequence from the observed connection state. */
    public void observe(Object connection,boolean enabled,boolean world,boolean alive,boolean ready,long now){
        // A different connection than the tracked one resets everything.
        if(!enabled||connection==null||session!=null&&session!=connection){clear();return;}
        // Outside a world, an active sequence is dropped 20 s after the later of its start and
        // request times.
        if(!world){if(phase!=Phase.IDLE&&now-Math.max(started,requested)>20_000_000_000L)clear();return;}
        // If a reconnect has been pending over 20 s and the connection is alive, the sequence
        // clears. Otherwise it falls back to DISCONNECTED with a fresh start time.
        if(phase==Phase.RECONNECTING&&now-requested>20_000_000_000L){if(alive){clear();return;}phase=Phase.DISCONNECTED;started=now;requested=0;}
        if(!alive){if(phase==Phase.IDLE||phase==Phase.CONNECTED)lost(connection,now);return;}
        if(ready&&(phase==Phase.DISCONNECTED||phase==Phase.RECONNECTING)){phase=Phase.CONNECTED;connected=now;}
        if(phase==Phase.CONNECTED&&now-connected>=550_000_000L)clear();
    }
}
