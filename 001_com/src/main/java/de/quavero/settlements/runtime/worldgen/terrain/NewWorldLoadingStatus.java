package de.quavero.settlements.runtime.worldgen.terrain;

/**
 * Progress of the current new-world creation, shared between the client's creation trace and
 * the progress line on the world creation screen. A session starts at the Create World click and
 * ends when it completes or is cancelled; ending an older session changes nothing.
 */
public final class NewWorldLoadingStatus {
    public enum Phase { IDLE, PREPARING, COMPLETE }

    public record Snapshot(boolean active, Phase phase, long sessionStartedNanos, String detail, int percent) {
        static final Snapshot IDLE = new Snapshot(false, Phase.IDLE, 0L, "", 0);
    }

    private static long lastSession;
    private static long currentSession;
    private static volatile Snapshot snapshot = Snapshot.IDLE;

    private NewWorldLoadingStatus() {
    }

    /** Starts a session and returns its id (never 0). */
    public static synchronized long begin() {
        currentSession = ++lastSession;
        snapshot = new Snapshot(true, Phase.PREPARING, System.nanoTime(), "Preparing world", 0);
        return currentSession;
    }

    public static synchronized void cancel(long session) {
        if (session != 0L && session == currentSession) {
            currentSession = 0L;
            snapshot = Snapshot.IDLE;
        }
    }

    public static synchronized void complete(long session) {
        if (session != 0L && session == currentSession) {
            currentSession = 0L;
            snapshot = new Snapshot(false, Phase.COMPLETE, snapshot.sessionStartedNanos(), "World ready", 100);
        }
    }

    public static Snapshot snapshot() {
        return snapshot;
    }
}
