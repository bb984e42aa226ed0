package com.ixnovik.cities.catalog;

import java.util.Optional;

/** Durable storage abstraction for the world catalog pin; implementations must flush synchronously. */
public interface WorldCatalogPinStorage {
    PathState inspectPath();

    Optional<WorldCatalogPin> load();

    /**
     * The resolver inspects and reads back right after this call, so the write must be complete on
     * return.
     */
    void storeAndFlush(WorldCatalogPin pin);

    Optional<WorldCatalogPin> readBack();

    enum PathState {
        MISSING,
        REGULAR_FILE,
        INVALID
    }
}
