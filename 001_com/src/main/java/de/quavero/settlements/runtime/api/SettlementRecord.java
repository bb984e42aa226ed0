/*
 * Describes one settlement: its size, dimension, bounds, seed, POI UUIDs, trader POI and an
 * optional road plan.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.SettlementSize;

import java.util.List;
import java.util.UUID;

public record SettlementRecord(UUID settlementUuid, SettlementSize size, String dimension, BlockBox worldBounds,
                               long generationSeed, List<UUID> poiUuids, UUID traderPoiUuid,
                               RoadPlanDescriptor roadPlan) {
    public SettlementRecord {
        // A null POI list becomes empty; any other list is copied unmodifiable.
        poiUuids = poiUuids == null ? List.of() : List.copyOf(poiUuids);
    }

    /** A settlement without a recorded road plan. */
    public SettlementRecord(UUID settlementUuid, SettlementSize size, String dimension, BlockBox worldBounds,
                            long generationSeed, List<UUID> poiUuids, UUID traderPoiUuid) {
        // Delegates with a null road plan.
        this(settlementUuid, size, dimension, worldBounds, generationSeed, poiUuids, traderPoiUuid, null);
    }
}
