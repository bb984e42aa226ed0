/*
 * Bundles one snapshot from each of eleven runtime catalogs into a single immutable value.
 * `capture` reads every catalog's current analysis snapshot through its singleton, except the
 * runtime assets, which come from the analysis passed in. `captureCurrent` supplies that analysis
 * from the runtime asset catalog itself. `withRuntimeAssets` swaps only the asset snapshot.
 * `generation` lets callers read any catalog's generation number through a `DtcCatalogFamily`
 * value instead of naming the component.
 */
package de.quavero.settlements.runtime.reload;

import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.loot.LootDataCatalog;
import de.quavero.settlements.runtime.loot.LootDataSnapshot;
import de.quavero.settlements.runtime.loot.LootObjectProfileCatalog;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyCatalog;
import de.quavero.settlements.runtime.progression.BiomeProgressionCatalog;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFiveDecorCatalog;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorCatalog;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorCatalog;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionCatalog;
import de.quavero.settlements.runtime.worldgen.vehicle.PhaseFourVehicleCatalog;

import java.util.Objects;

/** Snapshots of every DTC runtime catalog. */
public record DtcRuntimeCatalogBundle(
        BiomeProgressionCatalog.Snapshot biomeProgression,
        RuntimeAssetCatalog.Snapshot runtimeAssets,
        TraderCatalog.Snapshot traderCatalog,
        LootDataSnapshot lootData,
        LootObjectProfileCatalog.Snapshot lootObjectProfiles,
        PhaseFiveLootPolicyCatalog.Snapshot phaseFiveLootPolicy,
        PhaseFourDecorCatalog.Snapshot phaseFourDecor,
        PhaseFiveDecorCatalog.Snapshot phaseFiveDecor,
        PhaseFourVehicleCatalog.Snapshot phaseFourVehicles,
        RoadConnectorCatalog.Snapshot roadConnectors,
        ExternalPoiConnectionCatalog.Snapshot externalPoiConnections) {

    /**
     * Each component is checked for null, with a message naming the snapshot. So `generation` and
     * every other reader can dereference any component without checking first.
     */
    public DtcRuntimeCatalogBundle {
        biomeProgression = Objects.requireNonNull(biomeProgression, "biome progression snapshot");
        runtimeAssets = Objects.requireNonNull(runtimeAssets, "runtime asset snapshot");
        traderCatalog = Objects.requireNonNull(traderCatalog, "trader catalog snapshot");
        lootData = Objects.requireNonNull(lootData, "loot data snapshot");
        lootObjectProfiles = Objects.requireNonNull(lootObjectProfiles, "loot object-profile snapshot");
        phaseFiveLootPolicy = Objects.requireNonNull(phaseFiveLootPolicy, "Phase-5 loot-policy snapshot");
        phaseFourDecor = Objects.requireNonNull(phaseFourDecor, "Phase-4 decor snapshot");
        phaseFiveDecor = Objects.requireNonNull(phaseFiveDecor, "Phase-5 decor snapshot");
        phaseFourVehicles = Objects.requireNonNull(phaseFourVehicles, "Phase-4 vehicle snapshot");
        roadConnectors = Objects.requireNonNull(roadConnectors, "road-connector snapshot");
        externalPoiConnections = Objects.requireNonNull(externalPoiConnections, "external-POI snapshot");
    }

    /**
     * Captures one complete catalog set, taking the runtime assets from the given analysis.
     */
    public static DtcRuntimeCatalogBundle capture(RuntimeAssetCatalog.AnalysisSnapshot analysis) {
        // The null check runs before any catalog singleton is queried, so a missing analysis fails
        // before any snapshot is read.
        Objects.requireNonNull(analysis, "runtime asset analysis");
        // Arguments must follow the record's component order, because several components share a
        // type family and a swap would still compile only if the types differ. Only the second
        // argument comes from the caller's analysis, and each of the other ten is read from its
        // catalog's singleton at call time.
        return new DtcRuntimeCatalogBundle(
                BiomeProgressionCatalog.get().analysisSnapshot(),
                analysis.runtimeAssets(),
                TraderCatalog.get().analysisSnapshot(),
                LootDataCatalog.get().analysisSnapshot(),
                LootObjectProfileCatalog.get().analysisSnapshot(),
                PhaseFiveLootPolicyCatalog.get().analysisSnapshot(),
                PhaseFourDecorCatalog.get().analysisSnapshot(),
                PhaseFiveDecorCatalog.get().analysisSnapshot(),
                PhaseFourVehicleCatalog.get().analysisSnapshot(),
                RoadConnectorCatalog.get().analysisSnapshot(),
                ExternalPoiConnectionCatalog.get().analysisSnapshot());
    }

    /** Captures the catalogs' current snapshots. */
    static DtcRuntimeCatalogBundle captureCurrent() {
        // Takes the runtime asset catalog's current analysis and delegates to `capture`, so the
        // asset snapshot and the other ten are all read now.
        return capture(RuntimeAssetCatalog.get().analysis());
    }

    /**
     * Copies the other ten snapshots unchanged into a new bundle. A null replacement is rejected
     * by the compact constructor.
     */
    DtcRuntimeCatalogBundle withRuntimeAssets(RuntimeAssetCatalog.Snapshot newRuntimeAssets) {
        return new DtcRuntimeCatalogBundle(biomeProgression, newRuntimeAssets, traderCatalog,
                lootData, lootObjectProfiles, phaseFiveLootPolicy, phaseFourDecor, phaseFiveDecor,
                phaseFourVehicles, roadConnectors, externalPoiConnections);
    }

    public long generation(DtcCatalogFamily family) {
        // The switch over the enum has no default branch, so adding a family constant breaks
        // compilation until a case is added here. A null family throws `NullPointerException` with
        // the message "catalog family".
        return switch (Objects.requireNonNull(family, "catalog family")) {
            case BIOME_PROGRESSION -> biomeProgression.generation();
            case RUNTIME_ASSETS -> runtimeAssets.generation();
            case TRADER_CATALOG -> traderCatalog.generation();
            case LOOT_DATA -> lootData.generation();
            case LOOT_OBJECT_PROFILES -> lootObjectProfiles.generation();
            case PHASE_FIVE_LOOT_POLICY -> phaseFiveLootPolicy.generation();
            case PHASE_FOUR_DECOR -> phaseFourDecor.generation();
            case PHASE_FIVE_DECOR -> phaseFiveDecor.generation();
            case PHASE_FOUR_VEHICLES -> phaseFourVehicles.generation();
            case ROAD_CONNECTORS -> roadConnectors.generation();
            case EXTERNAL_POI_CONNECTIONS -> externalPoiConnections.generation();
        };
    }
}
