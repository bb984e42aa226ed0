package de.quavero.settlements.runtime.api;

import java.util.UUID;

/** A loot node found in the index together with its settlement and POI. */
public record LootNodeLookup(UUID settlementUuid, UUID poiUuid, WorldLootNode node) {
}
