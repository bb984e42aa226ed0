/*
 * Describes one placed building of a settlement, with its bounds, anchors, rooms, fetch
 * candidates, mission capabilities, markers and loot nodes already in world coordinates. The
 * canonical constructor replaces every list with an unmodifiable copy, and the shorter
 * constructors fill absent loot nodes with an empty list and the mission tier with null.
 * withLootNodes rebuilds the record with only the loot nodes swapped, and the supports methods
 * check a tier or capability against the stored range and ids.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.PoiTier;

import java.util.List;
import java.util.UUID;

/** A placed building of a settlement with every anchor in world coordinates. */
public record PoiRecord(UUID poiUuid, UUID settlementUuid, String buildingId, String dimension, BlockBox worldBounds,
                        BlockBox propertyBounds, BlockBox missionBounds, List<WorldAnchor> entrances,
                        List<WorldRallyAnchor> rallyAnchors, List<WorldSleeperAnchor> sleeperAnchors,
                        List<WorldRoom> rooms, List<WorldFetchCandidate> fetchCandidates,
                        List<String> missionCapabilities, List<WorldMissionMarker> missionMarkers,
                        List<WorldLootNode> lootNodes, WorldTraderAnchor traderAnchor, WorldAnchor finalLootAnchor,
                        int quarterTurnsClockwise, boolean mirror, long generationSeed, int minimumTier,
                        int maximumTier, PoiTier missionTier) {
    /**
     * Each list component becomes an unmodifiable copy, and a null list becomes empty, so readers
     * never need a null check on a list and later changes to the caller's list cannot reach the
     * record.
     */
    public PoiRecord {
        entrances = copy(entrances);
        rallyAnchors = copy(rallyAnchors);
        sleeperAnchors = copy(sleeperAnchors);
        rooms = copy(rooms);
        fetchCandidates = copy(fetchCandidates);
        missionCapabilities = copy(missionCapabilities);
        missionMarkers = copy(missionMarkers);
        lootNodes = copy(lootNodes);
    }

    /** The form without a mission tier. */
    public PoiRecord(UUID poiUuid, UUID settlementUuid, String buildingId, String dimension, BlockBox worldBounds,
                     BlockBox propertyBounds, BlockBox missionBounds, List<WorldAnchor> entrances,
                     List<WorldRallyAnchor> rallyAnchors, List<WorldSleeperAnchor> sleeperAnchors,
                     List<WorldRoom> rooms, List<WorldFetchCandidate> fetchCandidates,
                     List<String> missionCapabilities, List<WorldMissionMarker> missionMarkers,
                     List<WorldLootNode> lootNodes, WorldTraderAnchor traderAnchor, WorldAnchor finalLootAnchor,
                     int quarterTurnsClockwise, boolean mirror, long generationSeed, int minimumTier,
                     int maximumTier) {
        // Delegates with a null mission tier; the lists still pass through the copying canonical
        // constructor.
        this(poiUuid, settlementUuid, buildingId, dimension, worldBounds, propertyBounds, missionBounds, entrances,
                rallyAnchors, sleeperAnchors, rooms, fetchCandidates, missionCapabilities, missionMarkers, lootNodes,
                traderAnchor, finalLootAnchor, quarterTurnsClockwise, mirror, generationSeed, minimumTier,
                maximumTier, null);
    }

    /** The form without loot nodes and mission tier. */
    public PoiRecord(UUID poiUuid, UUID settlementUuid, String buildingId, String dimension, BlockBox worldBounds,
                     BlockBox propertyBounds, BlockBox missionBounds, List<WorldAnchor> entrances,
                     List<WorldRallyAnchor> rallyAnchors, List<WorldSleeperAnchor> sleeperAnchors,
                     List<WorldRoom> rooms, List<WorldFetchCandidate> fetchCandidates,
                     List<String> missionCapabilities, List<WorldMissionMarker> missionMarkers,
                     WorldTraderAnchor traderAnchor, WorldAnchor finalLootAnchor,
                     int quarterTurnsClockwise, boolean mirror, long generationSeed, int minimumTier,
                     int maximumTier) {
        // Passes List.of() for the loot nodes and null for the mission tier.
        this(poiUuid, settlementUuid, buildingId, dimension, worldBounds, propertyBounds, missionBounds, entrances,
                rallyAnchors, sleeperAnchors, rooms, fetchCandidates, missionCapabilities, missionMarkers, List.of(),
                traderAnchor, finalLootAnchor, quarterTurnsClockwise, mirror, generationSeed, minimumTier,
                maximumTier, null);
    }

    /**
     * Builds a new record that differs only in its loot nodes; the canonical constructor copies
     * the passed list, and a null list gives an empty one.
     */
    public PoiRecord withLootNodes(List<WorldLootNode> nodes) {
        return new PoiRecord(poiUuid, settlementUuid, buildingId, dimension, worldBounds, propertyBounds,
                missionBounds, entrances, rallyAnchors, sleeperAnchors, rooms, fetchCandidates, missionCapabilities,
                missionMarkers, nodes, traderAnchor, finalLootAnchor, quarterTurnsClockwise, mirror, generationSeed,
                minimumTier, maximumTier, missionTier);
    }

    /** The tier lies in the POI's inclusive tier range. */
    public boolean supportsTier(int tier) {
        // Both ends are inclusive: with minimumTier 2 and maximumTier 4, tiers 2, 3 and 4 pass and
        // 5 fails; if the minimum exceeds the maximum, no tier passes.
        return tier >= minimumTier && tier <= maximumTier;
    }

    public boolean supportsCapability(String capability) {
        // Exact, case-sensitive match against the stored capability ids.
        return missionCapabilities.contains(capability);
    }

    /**
     * Null maps to an empty list; otherwise List.copyOf makes an unmodifiable copy and throws
     * NullPointerException if any element is null.
     */
    private static <T> List<T> copy(List<T> values) {
        return values == null ? List.of() : List.copyOf(values);
    }
}
