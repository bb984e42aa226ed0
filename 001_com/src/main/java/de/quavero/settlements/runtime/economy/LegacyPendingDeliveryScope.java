package de.quavero.settlements.runtime.economy;

import java.util.function.BooleanSupplier;

/**
 * One delivery visit of legacy pending rewards. The visit belongs to the thread that opened it;
 * a nested visit makes the outer one stale, so a re-entrant delivery cannot interleave.
 */
final class LegacyPendingDeliveryScope implements AutoCloseable {
    private static final ThreadLocal<LegacyPendingDeliveryScope> ACTIVE = new ThreadLocal<>();
    private boolean closed;

    private LegacyPendingDeliveryScope() {}

    static LegacyPendingDeliveryScope open() {
        LegacyPendingDeliveryScope scope = new LegacyPendingDeliveryScope();
        ACTIVE.set(scope);
        return scope;
    }

    /** True while this visit is the thread's open one and every condition holds. */
    boolean verify(BooleanSupplier... conditions) {
        if (closed || ACTIVE.get() != this) return false;
        for (BooleanSupplier condition : conditions) {
            if (!condition.getAsBoolean()) return false;
        }
        return !closed && ACTIVE.get() == this;
    }

    /** The same player instance, connection, level and inventory in the same tick, alive and online, on the server thread. */
    static boolean same(Object player, Object registered, Object originalConnection, Object connection,
            Object originalLevel, Object level, Object originalInventory, Object inventory, int originalTick, int tick,
            boolean alive, boolean removed, boolean disconnected, boolean serverThread) {
        return player != null && player == registered && originalConnection != null && originalConnection == connection
                && originalLevel == level && originalInventory == inventory && originalTick == tick
                && alive && !removed && !disconnected && serverThread;
    }

    @Override
    public void close() {
        closed = true;
        if (ACTIVE.get() == this) ACTIVE.remove();
    }
}
