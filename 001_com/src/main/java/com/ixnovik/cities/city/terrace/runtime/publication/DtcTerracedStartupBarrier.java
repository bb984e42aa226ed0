/*
 * Tracks, for each server object, whether asynchronous terraced startup preparation is still
 * pending, finished, failed or given up for flat fallback. register adds a Registration to a
 * shared identity map, which is guarded by locking on the map itself and holds at most
 * MAX_BOUND_SERVERS entries, one per server. Callers move a registration from PENDING to READY,
 * FAILED or FLAT_FALLBACK, while pendingOrThrow polls it and surfaces failures. An elapsed wait
 * bound turns PENDING into FAILED the next time ready or pendingOrThrow runs. A registration
 * leaves the map through close, once its outcome is settled and any failure has been seen, or
 * through closeAfterHostStopped in any state.
 */
package com.ixnovik.cities.city.terrace.runtime.publication;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Bounded, per-server barrier that tracks asynchronous terraced startup preparation.
 *
 * <p>Servers are matched by object identity, so a registration can only be released or closed
 * for the exact server object it was registered for.</p>
 */
public final class DtcTerracedStartupBarrier {

    /**
     * register throws once this many servers are registered at the same time.
     */
    public static final int MAX_BOUND_SERVERS = 8;
    /**
     * Two minutes, used by the public register overload.
     */
    public static final long DEFAULT_MAX_WAIT_NANOS = TimeUnit.MINUTES.toNanos(2L);

    /**
     * Keys compare by ==, so equal but distinct server objects get separate entries; every access
     * happens inside synchronized (ACTIVE).
     */
    private static final Map<Object, Registration> ACTIVE = new IdentityHashMap<>();

    private DtcTerracedStartupBarrier() {}

    public static Registration register(Object serverIdentity) {
        return register(serverIdentity, DEFAULT_MAX_WAIT_NANOS, System::nanoTime);
    }

    /**
     * The Registration, and with it the start time, is built before the lock is taken. When the
     * size or duplicate check fails, it is discarded and nothing is stored.
     */
    static Registration register(Object serverIdentity, long maximumWaitNanos, LongSupplier nanoClock) {
        Object checkedIdentity = Objects.requireNonNull(serverIdentity, "startup server identity");
        // A zero or negative bound would expire at the very first check.
        require(maximumWaitNanos > 0L, "Terraced startup barrier wait bound is not positive");
        Registration registration = new Registration(
                checkedIdentity,
                maximumWaitNanos,
                Objects.requireNonNull(nanoClock, "startup monotonic clock"));
        synchronized (ACTIVE) {
            require(ACTIVE.size() < MAX_BOUND_SERVERS,
                    "Terraced startup barrier server bound exceeded");
            require(!ACTIVE.containsKey(checkedIdentity),
                    "A terraced startup barrier is already registered for this server");
            ACTIVE.put(checkedIdentity, registration);
        }
        return registration;
    }

    /**
     * Returns whether preparation for this server is still pending. A recorded failure, including an
     * expired wait, is marked observed and rethrown. Returns false when the server has no registration.
     */
    public static boolean pendingOrThrow(Object serverIdentity) {
        // The map lock is released before the registration's own lock is taken, so this path never
        // holds both at once.
        Registration registration;
        synchronized (ACTIVE) {
            registration = ACTIVE.get(Objects.requireNonNull(serverIdentity, "startup server identity"));
        }
        if (registration == null) {
            return false;
        }
        return registration.pendingOrThrow();
    }

    /**
     * Mutable state is guarded by this object's monitor; removeExactRegistration takes the map
     * lock while holding it.
     */
    public static final class Registration implements AutoCloseable {
        private final Object serverIdentity;
        private final long maximumWaitNanos;
        private final LongSupplier nanoClock;
        private final long startedNanos;

        private State state = State.PENDING;
        private Throwable failure;
        /**
         * Only pendingOrThrow sets this flag. close needs it before a FAILED registration may be
         * removed, so a failure is not dropped unseen.
         */
        private boolean failureObserved;

        private Registration(Object serverIdentity, long maximumWaitNanos, LongSupplier nanoClock) {
            this.serverIdentity = serverIdentity;
            this.maximumWaitNanos = maximumWaitNanos;
            this.nanoClock = nanoClock;
            this.startedNanos = nanoClock.getAsLong();
        }

        /**
         * An expired wait is rethrown here without marking the failure observed, so close still
         * refuses until pendingOrThrow has reported it. A second ready call throws.
         */
        public synchronized void ready() {
            expire();
            if (state == State.FAILED) {
                rethrow(failure);
            }
            require(state == State.PENDING, "Terraced startup barrier was already completed");
            state = State.READY;
        }

        /**
         * Accepted only from PENDING and without an expiry check. A failure recorded past the
         * bound but before the next check therefore keeps the given cause rather than
         * WaitLimitExceeded.
         */
        public synchronized void fail(Throwable cause) {
            require(state == State.PENDING, "Terraced startup barrier was already completed");
            this.failure = Objects.requireNonNull(cause, "terraced startup failure");
            this.state = State.FAILED;
        }

        private synchronized boolean pendingOrThrow() {
            expire();
            if (state == State.PENDING) {
                return true;
            }
            if (state == State.FAILED) {
                failureObserved = true;
                rethrow(failure);
            }
            return false;
        }

        /**
         * Elapsed time is a difference of clock readings, which stays correct if the nanoTime
         * value wraps. With start 100, bound 50 and a reading of 150, the elapsed 50 reaches the
         * bound and the state becomes FAILED.
         */
        private void expire() {
            if (state == State.PENDING && nanoClock.getAsLong() - startedNanos >= maximumWaitNanos) {
                failure = new WaitLimitExceeded();
                state = State.FAILED;
            }
        }

        /**
         * These getters do not run expire, so isPending can stay true past the bound until ready
         * or pendingOrThrow runs.
         */
        public synchronized boolean isPending() {
            return state == State.PENDING;
        }

        public synchronized boolean isReady() {
            return state == State.READY;
        }

        public synchronized boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Converts only a pending barrier, or its exact bounded-wait failure, to flat fallback.
         * Every other failure remains terminal.
         */
        public synchronized void releaseForFlatFallback(Object fallbackIdentity, Throwable planningFailure) {
            // The server is compared by reference, matching the identity map.
            require(serverIdentity == Objects.requireNonNull(fallbackIdentity, "fallback startup server identity"),
                    "Another host cannot release this terraced startup registration");
            Objects.requireNonNull(planningFailure, "recognized planning failure");
            // For a FAILED registration, the caller must pass the very WaitLimitExceeded instance
            // that was thrown. No expiry check runs here, so a PENDING registration past its bound
            // can still be released.
            require(state == State.PENDING
                            || (state == State.FAILED && failure == planningFailure
                            && failure instanceof WaitLimitExceeded),
                    "Only pending preparation or its exact wait limit may use flat fallback");
            state = State.FLAT_FALLBACK;
        }

        public synchronized boolean isFlatFallback() {
            return state == State.FLAT_FALLBACK;
        }

        @Override
        public synchronized void close() {
            // Because && binds tighter than ||, the observed-failure requirement applies only to
            // FAILED.
            require(state == State.READY
                            || state == State.FLAT_FALLBACK
                            || state == State.FAILED && failureObserved,
                    "Pending or unobserved failed terraced startup cannot be released");
            removeExactRegistration();
        }

        /**
         * Removes the registration in any state, but only for the exact server object it was
         * registered for.
         */
        public synchronized void closeAfterHostStopped(Object stoppedIdentity) {
            require(serverIdentity == Objects.requireNonNull(stoppedIdentity, "stopped startup server identity"),
                    "Another host cannot close this terraced startup registration");
            removeExactRegistration();
        }

        private void removeExactRegistration() {
            synchronized (ACTIVE) {
                // Two-argument remove deletes the entry only while it still maps to this
                // registration, so closing an old handle again leaves a newer registration for the
                // same server in place.
                ACTIVE.remove(serverIdentity, this);
            }
        }
    }

    private enum State {
        PENDING,
        READY,
        FAILED,
        FLAT_FALLBACK
    }

    /** Failure recorded when preparation is still pending after its wait bound. */
    public static final class WaitLimitExceeded extends IllegalStateException {

        /**
         * Only expire creates instances, which lets releaseForFlatFallback recognise the wait
         * bound by type.
         */
        private WaitLimitExceeded() {
            super("Terraced startup preparation exceeded its bounded wait");
        }
    }

    /**
     * Unchecked throwables propagate unchanged, so callers can still test their type. Checked ones
     * are wrapped in IllegalStateException, with the original as the cause.
     */
    private static void rethrow(Throwable failure) {
        if (failure instanceof RuntimeException runtimeException) {
            throw runtimeException;
        }
        if (failure instanceof Error error) {
            throw error;
        }
        throw new IllegalStateException("Terraced startup preparation failed", failure);
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
