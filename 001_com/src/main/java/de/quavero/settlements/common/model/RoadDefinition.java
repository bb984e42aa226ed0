/*
 * Road module asset record whose compact constructor normalizes its collections and occupied cell
 * counts before the fields are set.
 */
package de.quavero.settlements.common.model;

import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.model.RoadModels.RoadConnector;

import java.util.List;
import java.util.Set;

/** A road module asset; its connectors per side must match its road profile. */
public record RoadDefinition(
        int schemaVersion,
        AssetType assetType,
        String assetId,
        ValidationStatus validationStatus,
        List<String> dependencyMods,
        String contentHash,
        List<StructurePart> structureParts,
        String roadProfile,
        String variantGroup,
        double weight,
        int occupiedCellsX,
        int occupiedCellsZ,
        List<RoadConnector> connectorsNorth,
        List<RoadConnector> connectorsEast,
        List<RoadConnector> connectorsSouth,
        List<RoadConnector> connectorsWest,
        Set<QuarterRotation> allowedRotations,
        SettlementSize minimumCitySize,
        SettlementSize maximumCitySize,
        Bounds propertyBounds,
        int maxPerSettlement) implements AssetDefinition {
    /**
     * Every connector list, the dependency and part lists and the rotation set pass through
     * BuildingDefinition's list and set helpers, so road and building definitions share that
     * handling.
     */
    public RoadDefinition {
        dependencyMods = BuildingDefinition.list(dependencyMods);
        structureParts = BuildingDefinition.list(structureParts);
        connectorsNorth = BuildingDefinition.list(connectorsNorth);
        connectorsEast = BuildingDefinition.list(connectorsEast);
        connectorsSouth = BuildingDefinition.list(connectorsSouth);
        connectorsWest = BuildingDefinition.list(connectorsWest);
        allowedRotations = BuildingDefinition.set(allowedRotations);
        // Reassigning the parameters here sets the stored fields. A zero or negative footprint
        // becomes one cell, so an occupiedCellsX of -2 is stored as 1.
        if (occupiedCellsX <= 0) occupiedCellsX = 1;
        if (occupiedCellsZ <= 0) occupiedCellsZ = 1;
    }

    /** The road id is the asset id. */
    public String roadId() {
        // roadId and assetId always agree, since there is no separate road id field.
        return assetId;
    }
}
