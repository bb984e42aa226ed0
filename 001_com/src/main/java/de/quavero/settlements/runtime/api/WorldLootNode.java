package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;

import java.util.List;
import java.util.UUID;

public record WorldLootNode(UUID poiUuid, String localNodeId, LootClass lootClass, String assetId, WorldPoint anchor,
                            List<WorldPoint> componentPositions, int quarterTurnsClockwise, boolean mirror,
                            WorldInteractionBox interactionBox, LootGroupingRule groupingRule,
                            int generationVersion, LootNodeMode mode) {
    public WorldLootNode {
        componentPositions = componentPositions == null ? List.of() : List.copyOf(componentPositions);
    }

    /** POI UUID and local node id, the key loot state is stored under. */
    public String stableKey() {
        return poiUuid + "/" + localNodeId;
    }

    /** The UUID the node was created with (its first component); the vehicle game test reads it under this name. */
    public UUID nodeUuid() {
        return poiUuid;
    }
}
