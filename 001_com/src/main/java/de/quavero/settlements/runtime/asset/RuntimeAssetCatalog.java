/*
 * Keeps one process-wide catalog that holds the analysis of the most recent reload, and reads the
 * live snapshot from the epoch store's live candidate on every call rather than caching it. Before
 * any epoch is live, snapshot() falls back to an empty snapshot whose readiness carries the
 * message that runtime assets are not loaded. The nested Snapshot wraps its maps as
 * insertion-ordered unmodifiable copies and its lists as unmodifiable copies, so a published
 * snapshot does not change.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;
import de.quavero.settlements.common.model.RoadModels.RoadProfile;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpoch;
import de.quavero.settlements.runtime.reload.DtcAnalysisEpochStore;
import de.quavero.settlements.runtime.worldgen.RuntimeWorldgenConfiguration;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Building, road and road-profile assets. The analysis is what the last reload read; the live
 * snapshot is the one of the promoted catalog epoch.
 */
public final class RuntimeAssetCatalog {
    /**
     * This shared empty analysis is both the initial value of analysis and the live fallback.
     */
    private static final AnalysisSnapshot BOOTSTRAP = new AnalysisSnapshot(Snapshot.empty(), null);
    private static final RuntimeAssetCatalog INSTANCE = new RuntimeAssetCatalog();

    /**
     * volatile, so a replacement published by replaceAnalysis is seen by readers on other threads
     * without locking.
     */
    private volatile AnalysisSnapshot analysis = BOOTSTRAP;

    private RuntimeAssetCatalog() {
    }

    public static RuntimeAssetCatalog get() {
        return INSTANCE;
    }

    /** The runtime assets of the live epoch; empty before the first promotion. */
    public Snapshot snapshot() {
        // The epoch is looked up on each call, so a promotion shows up on the next read.
        DtcAnalysisEpoch epoch = DtcAnalysisEpochStore.get().state().liveCandidate();
        return epoch == null ? BOOTSTRAP.runtimeAssets() : epoch.bundle().runtimeAssets();
    }

    public AnalysisSnapshot analysis() {
        return analysis;
    }

    public Snapshot analysisSnapshot() {
        return analysis.runtimeAssets();
    }

    /** Publishes a snapshot together with the catalog compiled from it (null when not ready). */
    public synchronized void replaceAnalysis(Snapshot runtimeAssets, CompiledWorldgenCatalog compiledCatalog) {
        // Snapshot and compiled catalog are swapped together as one object, so a reader never
        // pairs a new snapshot with an old catalog; synchronized orders concurrent replacements.
        analysis = new AnalysisSnapshot(runtimeAssets, compiledCatalog);
    }

    public record AnalysisSnapshot(Snapshot runtimeAssets, CompiledWorldgenCatalog compiledCatalog) {
        public AnalysisSnapshot {
            // The compiled catalog may be null; only the snapshot is required.
            Objects.requireNonNull(runtimeAssets, "runtime assets");
        }
    }

    public record Snapshot(
            Map<String, BuildingDefinition> buildingDefinitions,
            Map<String, RoadDefinition> roadDefinitions,
            Map<String, RoadProfile> roadProfiles,
            List<RuntimeBuildingAsset> plannerBuildings,
            List<RuntimeRoadAsset> plannerRoads,
            RuntimeWorldgenConfiguration worldgenConfiguration,
            long generation,
            RuntimeAssetReadiness materializationReadiness) {
        public Snapshot {
            // LinkedHashMap keeps the caller's iteration order, and the unmodifiable wrapper over
            // this private copy keeps the snapshot fixed.
            buildingDefinitions = Collections.unmodifiableMap(new LinkedHashMap<>(buildingDefinitions));
            roadDefinitions = Collections.unmodifiableMap(new LinkedHashMap<>(roadDefinitions));
            roadProfiles = Collections.unmodifiableMap(new LinkedHashMap<>(roadProfiles));
            plannerBuildings = List.copyOf(plannerBuildings);
            plannerRoads = List.copyOf(plannerRoads);
            // Configuration and readiness must be non-null; a null map or list has already failed
            // in its copy above.
            Objects.requireNonNull(worldgenConfiguration, "worldgen configuration");
            Objects.requireNonNull(materializationReadiness, "materialization readiness");
        }

        static Snapshot empty() {
            // Generation 0 with the fallback worldgen configuration and one readiness message.
            return new Snapshot(Map.of(), Map.of(), Map.of(), List.of(), List.of(),
                    RuntimeWorldgenConfiguration.fallback(), 0L,
                    new RuntimeAssetReadiness(List.of("runtime assets are not loaded")));
        }

        public Optional<RoadProfile> roadProfile(String profileId) {
            return Optional.ofNullable(roadProfiles.get(profileId));
        }

        public boolean materializationReady() {
            return materializationReadiness.ready();
        }

        /** The same definitions with other planner projections, as a frozen catalog adapts them. */
        Snapshot withPlannerBuildings(List<RuntimeBuildingAsset> buildings) {
            // Every other component is shared, and the canonical constructor copies the maps and
            // lists again.
            return new Snapshot(buildingDefinitions, roadDefinitions, roadProfiles, buildings, plannerRoads,
                    worldgenConfiguration, generation, materializationReadiness);
        }
    }
}
