package de.quavero.settlements.common.model;

import java.util.List;

/** A data-pack asset: a building or a road module with its structure parts. */
public sealed interface AssetDefinition permits BuildingDefinition, RoadDefinition {
    String assetId();

    AssetType assetType();

    int schemaVersion();

    ValidationStatus validationStatus();

    List<String> dependencyMods();

    String contentHash();

    List<StructurePart> structureParts();
}
