/*
 * Rewrites a snapshot's planner buildings into the catalog policy that
 * BuildingCatalogPolicy.legacyProjection derives from each building's category, city group and
 * allowed settlement sizes, and leaves definitions, roads and configuration as they were. adapt
 * checks the layout version before delegating to adaptLegacyC3, and requirePlannerProjection
 * checks that a building list is already in that projection.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.BuildingCatalogPolicy;

import java.util.List;
import java.util.Objects;

/**
 * Cities planned before buildings carried their own catalog policy (layout versions 3 to 5, and
 * the legacy C3 generator) are replayed against the policy those buildings had then: the legacy
 * projection of category, city group and settlement sizes.
 */
public final class FrozenLegacyCityAssetCatalog {
    private FrozenLegacyCityAssetCatalog() {
    }

    public static boolean supports(int materializedLayoutVersion) {
        // Inclusive range: layout versions 3, 4 and 5 pass; 2 and 6 do not.
        return materializedLayoutVersion >= 3 && materializedLayoutVersion <= 5;
    }

    public static RuntimeAssetCatalog.Snapshot adapt(RuntimeAssetCatalog.Snapshot snapshot, int materializedLayoutVersion) {
        if (!supports(materializedLayoutVersion)) {
            throw new IllegalArgumentException("frozen legacy catalog does not cover layout version "
                    + materializedLayoutVersion);
        }
        // Every supported version gets the same projection, so the version only gates entry.
        return adaptLegacyC3(snapshot);
    }

    public static RuntimeAssetCatalog.Snapshot adaptLegacyC3(RuntimeAssetCatalog.Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "runtime asset snapshot");
        // Building order is kept; only the planner list changes, through withPlannerBuildings.
        return snapshot.withPlannerBuildings(snapshot.plannerBuildings().stream()
                .map(FrozenLegacyCityAssetCatalog::project).toList());
    }

    /** Planning against the frozen catalog needs every building in its legacy projection. */
    public static void requirePlannerProjection(List<RuntimeBuildingAsset> buildings) {
        for (RuntimeBuildingAsset building : buildings) {
            // Policies are compared with equals, and the first mismatch throws, naming that
            // building's id.
            if (!building.catalogPolicy().equals(legacyPolicy(building))) {
                throw new IllegalArgumentException("building " + building.id()
                        + " is not in the frozen legacy catalog projection");
            }
        }
    }

    private static RuntimeBuildingAsset project(RuntimeBuildingAsset building) {
        BuildingCatalogPolicy legacy = legacyPolicy(building);
        // A building already in its legacy policy is returned as the same instance, with no copy.
        if (building.catalogPolicy().equals(legacy)) return building;
        // Every field is carried over unchanged except the catalog policy, which becomes the
        // legacy one.
        return new RuntimeBuildingAsset(building.id(), building.category(), building.weight(),
                building.maxPerSettlement(), building.allowedSettlementSizes(), building.allowedRotations(),
                building.allowMirror(), building.widthBlocks(), building.depthBlocks(), building.propertyBounds(),
                building.modelBounds(), building.missionBounds(), building.origin(), building.groundLevel(),
                building.roadConnector(), building.hasRallyAnchor(), building.hasTraderAnchor(),
                building.missionCapable(), building.structureParts(), building.cityGroup(), building.roadConnectors(),
                building.propertyEdgeSpans(), legacy);
    }

    private static BuildingCatalogPolicy legacyPolicy(RuntimeBuildingAsset building) {
        return BuildingCatalogPolicy.legacyProjection(building.category(), building.cityGroup(),
                building.allowedSettlementSizes());
    }
}
