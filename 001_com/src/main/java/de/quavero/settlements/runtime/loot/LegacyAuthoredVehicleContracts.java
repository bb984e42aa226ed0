package de.quavero.settlements.runtime.loot;

import de.quavero.settlements.runtime.api.WorldLootNode;

import java.util.List;
import java.util.Map;

/**
 * Vehicle pairs authored into buildings before the object-profile catalog listed vehicle groups.
 * A node whose two halves are not catalogued falls back to these contracts, keyed by the exact
 * primary and secondary registry ids. The table holds no authored pair yet, so such a node has no
 * vehicle group.
 */
final class LegacyAuthoredVehicleContracts {
    private static final Map<List<String>, LootObjectProfileCatalog.VehicleGroup> CONTRACTS = Map.of();

    private LegacyAuthoredVehicleContracts() {}

    static LootObjectProfileCatalog.VehicleGroup forNode(WorldLootNode node, List<String> profileIds) {
        LootObjectProfileCatalog.VehicleGroup group = CONTRACTS.get(List.copyOf(profileIds));
        return group != null && group.lootClass().name().equals(node.lootClass().name()) ? group : null;
    }
}
