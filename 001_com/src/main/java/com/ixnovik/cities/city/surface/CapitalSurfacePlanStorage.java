package com.ixnovik.cities.city.surface;

import java.util.Optional;

/** Storage boundary for persisting and reading back a capital surface plan. */
public interface CapitalSurfacePlanStorage {
    PathState inspectPath();

    Optional<CapitalSurfacePlanSavedData> load();

    void storeAndFlush(CapitalSurfacePlanSavedData value);

    Optional<CapitalSurfacePlanSavedData> readBack();

    /**
     * Possible results of inspectPath for the storage location.
     */
    enum PathState {
        MISSING,
        REGULAR_FILE,
        INVALID
    }
}
