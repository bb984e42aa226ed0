/*
 * Process-wide, thread-safe map from placement ID to loaded building. register overwrites any
 * earlier entry for the same ID, find returns empty for an unknown ID, and clear drops every
 * entry; null keys and values are rejected.
 */
package com.ixnovik.cities.city.materialization.v4;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Process-local loaded buildings keyed by placement ID. */
public final class DtcV4LoadedBuildingRegistry {
    private static final Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> BY_PLACEMENT =
            new ConcurrentHashMap<>();

    private DtcV4LoadedBuildingRegistry() {
    }

    static void register(String placementId, DtcV4CatalogTemplateWriter.LoadedBuilding building) {
        BY_PLACEMENT.put(Objects.requireNonNull(placementId, "placement ID"),
                Objects.requireNonNull(building, "loaded building"));
    }

    public static Optional<DtcV4CatalogTemplateWriter.LoadedBuilding> find(String placementId) {
        return Optional.ofNullable(
                BY_PLACEMENT.get(Objects.requireNonNull(placementId, "placement ID")));
    }

    public static int size() {
        return BY_PLACEMENT.size();
    }

    static void clear() {
        BY_PLACEMENT.clear();
    }
}
