/*
 * Declares per-city persistence of a NaturalSettlementPlan, keyed by city id, with path
 * inspection, loading, storing and read-back operations.
 */
package com.ixnovik.cities.city.persistence;

import java.util.Optional;

public interface NaturalSettlementPlanStorage {

    /**
     * Result of inspectPath, telling an absent path, a regular file and anything else apart.
     */
    enum PathState {
        MISSING,
        REGULAR_FILE,
        INVALID
    }

    /** Inspects the persistence path of the given city's plan. */
    PathState inspectPath(String cityId);

    Optional<NaturalSettlementPlan> load(String cityId);

    void storeAtomically(String cityId, NaturalSettlementPlan plan);

    Optional<NaturalSettlementPlan> readBack(String cityId);
}
