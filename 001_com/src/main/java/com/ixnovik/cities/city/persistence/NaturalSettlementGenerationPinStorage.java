/*
 * Interface for persisting a single pin: inspect the backing path, load, store with a flush, and
 * read back.
 */
package com.ixnovik.cities.city.persistence;

import java.util.Optional;

public interface NaturalSettlementGenerationPinStorage {

    PathState inspectPath();

    Optional<NaturalSettlementGenerationPin> load();

    void storeAndFlush(NaturalSettlementGenerationPin pin);

    Optional<NaturalSettlementGenerationPin> readBack();

    /**
     * Result of inspectPath, with three possible states.
     */
    enum PathState {
        MISSING,
        REGULAR_FILE,
        INVALID
    }
}
