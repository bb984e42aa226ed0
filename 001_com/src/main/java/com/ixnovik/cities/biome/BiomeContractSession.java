/*
 * Stores at most one BiomeContractResult per server object, keyed by reference identity. bind
 * evaluates and stores a result, requireBound reads it, and clear removes it. All three methods
 * synchronize on the same instance, so their checks and updates cannot interleave across threads.
 */
package com.ixnovik.cities.biome;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Replacement-proof storage for one immutable biome result per live server, keyed by identity.
 * A server must be cleared before it can be bound again.
 */
public final class BiomeContractSession<S> {
    /**
     * IdentityHashMap keys on reference identity, so two distinct server objects that compare
     * equal still get separate entries.
     */
    private final Map<S, BiomeContractResult> bindings = new IdentityHashMap<>();

    public synchronized BiomeContractResult bind(
            S server,
            Supplier<BiomeContractResult> supplier) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(supplier, "evaluator");
        // A duplicate is rejected before the supplier runs, so the evaluator is not called for an
        // already bound server.
        if (bindings.containsKey(server)) {
            throw new IllegalStateException("Biome contract is already bound for this server");
        }

        // If the supplier throws or returns null, nothing is stored and the same server can be
        // bound again.
        final BiomeContractResult result = Objects.requireNonNull(
                supplier.get(),
                "biome contract result");
        bindings.put(server, result);
        return result;
    }

    public synchronized BiomeContractResult requireBound(S server) {
        Objects.requireNonNull(server, "server");
        final BiomeContractResult result = bindings.get(server);
        if (result == null) {
            throw new IllegalStateException("Biome contract is not bound for this server");
        }
        return result;
    }

    /**
     * Clearing a server that was never bound leaves the map unchanged and does not throw.
     */
    public synchronized void clear(S server) {
        Objects.requireNonNull(server, "server");
        bindings.remove(server);
    }
}
