/*
 * Holds one immutable building asset and normalises it on construction so that readers can rely on
 * its shape. The compact constructor runs every list and set component through the shared list and
 * set helpers, which turn null into an empty collection and detach the record from the caller's
 * collections. It also gives mission bounds a default. The accessors buildingId and roadFrontage
 * derive their values from those normalised components, so they never have to check for null
 * collections.
 */
package de.quavero.settlements.common.model;

import de.quavero.settlements.common.model.BuildingElements.Anchor;
import de.quavero.settlements.common.model.BuildingElements.FetchCandidate;
import de.quavero.settlements.common.model.BuildingElements.GenericMarker;
import de.quavero.settlements.common.model.BuildingElements.LootScan;
import de.quavero.settlements.common.model.BuildingElements.RallyAnchor;
import de.quavero.settlements.common.model.BuildingElements.RoadFrontage;
import de.quavero.settlements.common.model.BuildingElements.Room;
import de.quavero.settlements.common.model.BuildingElements.SleeperAnchor;
import de.quavero.settlements.common.model.BuildingElements.TraderAnchor;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A building asset as the data pack declares it (snake_case JSON through DtcJson). */
public record BuildingDefinition(
        int schemaVersion,
        AssetType assetType,
        String assetId,
        ValidationStatus validationStatus,
        List<String> dependencyMods,
        String contentHash,
        List<StructurePart> structureParts,
        BuildingCategory category,
        String cityGroup,
        double weight,
        int maxPerSettlement,
        Set<SettlementSize> allowedSettlementTypes,
        Set<QuarterRotation> allowedRotations,
        boolean allowMirror,
        Bounds bounds,
        Bounds propertyBounds,
        Bounds missionBounds,
        BlockPosition origin,
        int groundLevel,
        List<RoadFrontage> roadFrontages,
        List<Anchor> entrances,
        List<RallyAnchor> rallyAnchors,
        List<SleeperAnchor> sleeperAnchors,
        List<Room> rooms,
        List<FetchCandidate> fetchCandidates,
        List<TraderAnchor> traderAnchors,
        List<Anchor> finalLootAnchors,
        List<GenericMarker> missionMarkers,
        List<String> missionCapabilities,
        List<LootNodeDefinition> lootNodes,
        LootScan lootScan,
        int questTierMin,
        int questTierMax,
        PoiTier missionTier,
        BuildingCatalogPolicy catalogPolicy,
        List<Bounds> resetExclusions) implements AssetDefinition {
    /**
     * After this constructor, no list or set component is null. Later changes to the collections
     * the caller passed in do not show through the record.
     */
    public BuildingDefinition {
        dependencyMods = list(dependencyMods);
        structureParts = list(structureParts);
        allowedSettlementTypes = set(allowedSettlementTypes);
        allowedRotations = set(allowedRotations);
        roadFrontages = list(roadFrontages);
        entrances = list(entrances);
        rallyAnchors = list(rallyAnchors);
        sleeperAnchors = list(sleeperAnchors);
        rooms = list(rooms);
        fetchCandidates = list(fetchCandidates);
        traderAnchors = list(traderAnchors);
        finalLootAnchors = list(finalLootAnchors);
        missionMarkers = list(missionMarkers);
        missionCapabilities = list(missionCapabilities);
        lootNodes = list(lootNodes);
        resetExclusions = list(resetExclusions);
        // Mission bounds fall back to the property bounds when they are absent. If propertyBounds
        // is also null, missionBounds stays null.
        if (missionBounds == null) missionBounds = propertyBounds;
    }

    /** The building id is the asset id. */
    public String buildingId() {
        return assetId;
    }

    /** The primary road frontage, or null for a building without frontage. */
    public RoadFrontage roadFrontage() {
        // The first entry in declared order counts as primary. Any further frontages are reachable
        // only through roadFrontages().
        return roadFrontages.isEmpty() ? null : roadFrontages.getFirst();
    }

    static <T> List<T> list(List<T> values) {
        // A null list becomes an empty immutable list. A list that holds a null element makes
        // List.copyOf throw NullPointerException, so the whole construction fails.
        return values == null ? List.of() : List.copyOf(values);
    }

    /** Kept in the file's order: the content hash encodes these sets, so their order must not change between runs. */
    static <T> Set<T> set(Set<T> values) {
        // The copy keeps the source set's iteration order behind a read-only view. Unlike the list
        // helper, this one lets null elements through.
        return values == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(values));
    }
}
