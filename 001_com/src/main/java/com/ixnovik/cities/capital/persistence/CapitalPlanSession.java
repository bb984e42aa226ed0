/*
 * Keeps one CapitalPlan per owner object in a synchronized in-memory map. A plan is bound once,
 * read with requireBound, and released with stopped. An owner can be bound again only after it has
 * stopped.
 */
package com.ixnovik.cities.capital.persistence;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * In-memory ownership of an already validated immutable plan, keyed by owner identity.
 * An owner cannot be rebound until it has stopped.
 */
public final class CapitalPlanSession<S> {
    /**
     * IdentityHashMap compares owners by reference, so two equal but distinct owner objects get
     * separate bindings.
     */
    private final Map<S, CapitalPlan> bindings = new IdentityHashMap<>();

    public synchronized CapitalPlan bind(S owner, CapitalPlan plan) {
        Objects.requireNonNull(owner, "owner");
        Objects.requireNonNull(plan, "plan");
        // putIfAbsent keeps the first plan. A second bind for the same owner throws, even when the
        // plan is equal.
        if (bindings.putIfAbsent(owner, plan) != null) {
            throw new CapitalPlanBindingException("Server already has a bound capital plan");
        }
        return plan;
    }

    public synchronized CapitalPlan requireBound(S owner) {
        Objects.requireNonNull(owner, "owner");
        CapitalPlan plan = bindings.get(owner);
        if (plan == null) {
            throw new CapitalPlanBindingException("No capital plan is bound for this server session");
        }
        return plan;
    }

    public synchronized void stopped(S owner) {
        Objects.requireNonNull(owner, "owner");
        // Removing an owner that was never bound has no effect. After removal, bind succeeds again
        // for that owner.
        bindings.remove(owner);
    }
}
