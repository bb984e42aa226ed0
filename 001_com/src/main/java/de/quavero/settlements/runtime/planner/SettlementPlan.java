package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.SettlementSize;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** A finished settlement plan: road graph and network, road modules, plots and buildings. */
public record SettlementPlan(
        UUID settlementId,
        long seed,
        SettlementSize requestedSize,
        SettlementSize actualSize,
        String roadProfile,
        int gridCellSize,
        RoadGraph roadGraph,
        RoadNetworkPlan roadNetwork,
        List<RoadPlacement> roads,
        List<Plot> plots,
        List<BuildingPlacement> buildings,
        CityDistrictLayout cityLayout,
        int materializedLayoutVersion,
        List<String> notes
) {
    public SettlementPlan {
        Objects.requireNonNull(settlementId, "settlementId");
        Objects.requireNonNull(requestedSize, "requestedSize");
        Objects.requireNonNull(actualSize, "actualSize");
        Objects.requireNonNull(roadProfile, "roadProfile");
        Objects.requireNonNull(roadGraph, "roadGraph");
        Objects.requireNonNull(cityLayout, "cityLayout");
        // A plan made without a network gets the legacy network of its graph.
        roadNetwork = roadNetwork == null ? RoadNetworkPlan.legacy(roadGraph, gridCellSize) : roadNetwork;
        roads = roads == null ? List.of() : List.copyOf(roads);
        plots = plots == null ? List.of() : List.copyOf(plots);
        buildings = buildings == null ? List.of() : List.copyOf(buildings);
        notes = notes == null ? List.of() : List.copyOf(notes);
    }

    /** A plan without a district layout gets the legacy layout of its graph and plots. */
    public SettlementPlan(UUID settlementId, long seed, SettlementSize requestedSize, SettlementSize actualSize,
                          String roadProfile, int gridCellSize, RoadGraph roadGraph, RoadNetworkPlan roadNetwork,
                          List<RoadPlacement> roads, List<Plot> plots, List<BuildingPlacement> buildings,
                          List<String> notes) {
        this(settlementId, seed, requestedSize, actualSize, roadProfile, gridCellSize, roadGraph, roadNetwork,
                roads, plots, buildings, CityDistrictLayout.legacy(roadGraph, plots, buildings),
                CityDistrictLayout.LEGACY_LAYOUT_VERSION, notes);
    }

    /** A plan is materialized with the layout version of its district layout. */
    public SettlementPlan(UUID settlementId, long seed, SettlementSize requestedSize, SettlementSize actualSize,
                          String roadProfile, int gridCellSize, RoadGraph roadGraph, RoadNetworkPlan roadNetwork,
                          List<RoadPlacement> roads, List<Plot> plots, List<BuildingPlacement> buildings,
                          CityDistrictLayout cityLayout, List<String> notes) {
        this(settlementId, seed, requestedSize, actualSize, roadProfile, gridCellSize, roadGraph, roadNetwork,
                roads, plots, buildings, cityLayout, cityLayout.layoutVersion(), notes);
    }

    /** The same seed and size always give the same settlement id. */
    public static UUID deterministicId(long seed, SettlementSize size) {
        return UUID.nameUUIDFromBytes(("b7_settlements:settlement:" + seed + ":" + size.name())
                .getBytes(StandardCharsets.UTF_8));
    }
}
