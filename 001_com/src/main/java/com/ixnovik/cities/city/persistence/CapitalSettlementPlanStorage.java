/*
 * Declares operations to check the storage path's state, load a plan, store and flush one, and
 * read it back.
 */
package com.ixnovik.cities.city.persistence;

import java.util.Optional;

/**
 * Persistent storage of the capital settlement plan.
 */
public interface CapitalSettlementPlanStorage {
    PathState inspectPath();

    Optional<CapitalSettlementPlan> load();

    void storeAndFlush(CapitalSettlementPlan plan);

    Optional<CapitalSettlementPlan> readBack();

    enum PathState { MISSING, REGULAR_FILE, INVALID }
}
