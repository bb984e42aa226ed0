package com.ixnovik.cities.natural.persistence;

import java.util.Optional;

/** IO boundary for world-attached natural-city field state. */
public interface NaturalCityFieldStorage {
    /**
     * MISSING is the only state that may lead to creation; INVALID always fails binding.
     */
    enum PathState {
        MISSING,
        REGULAR_FILE,
        INVALID
    }

    PathState inspectPath();

    /** Loads a bounded regular file, returning empty for any failed/corrupt read. */
    Optional<NaturalCityField> load();

    /** Stores the value and synchronously writes it to disk before returning. */
    void storeAndFlush(NaturalCityField field);

    /** Independently bounded read-back used to prove first-save durability. */
    Optional<NaturalCityField> readBack();
}
