package de.quavero.settlements.common.vehicle;

import java.util.List;

/** Where and how often each reviewed vehicle is placed: weight, macro zones, contexts and placement limits. */
public record VehicleSpawnPaletteDocument(int schemaVersion, List<Entry> entries) {
    public record Entry(String groupId, int weight, List<String> zones, List<String> contexts, boolean parked,
                        int clearanceBlocks, int maxPlacementRetries) {}
}
