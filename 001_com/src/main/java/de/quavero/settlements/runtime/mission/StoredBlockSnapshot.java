package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.WorldPoint;

/**
 * The original block under a temporary mission block: its state as JSON and its block entity as SNBT
 * (empty without a block entity), stored under the lease id until it is restored.
 */
public record StoredBlockSnapshot(String leaseId, WorldPoint position, String blockStateJson, String blockEntitySnbt) {}
