/*
 * Turns the current runtime asset analysis into one staged reload candidate that a loader can
 * later promote. prepare snapshots the catalog generations and resource fingerprints. apply then
 * fetches the analysis snapshot and its runtime bundle and validates them against those
 * generations. It then either records that the legacy epoch is unavailable, when there is no
 * compiled catalog, or builds a DtcReloadCandidate and stages it in the epoch store, bound to the
 * initial resources owner. A fixed table maps each listed catalog family to a reload listener id,
 * exposed through predecessorIds and predecessorByFamily.
 */
package de.quavero.settlements.runtime.reload;

import com.mojang.logging.LogUtils;

import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.asset.CompiledWorldgenCatalog;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.loot.LootDataReloadListener;
import de.quavero.settlements.runtime.loot.LootObjectProfileReloadListener;
import de.quavero.settlements.runtime.loot.PhaseFiveLootPolicyReloadListener;
import de.quavero.settlements.runtime.progression.BiomeProgressionReloadListener;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFiveDecorReloadListener;
import de.quavero.settlements.runtime.worldgen.decor.PhaseFourDecorReloadListener;
import de.quavero.settlements.runtime.worldgen.road.RoadConnectorReloadListener;
import de.quavero.settlements.runtime.worldgen.v3.poi.ExternalPoiConnectionReloadListener;
import de.quavero.settlements.runtime.worldgen.v9.persistence.V9CatalogAuthorityBindings;
import de.quavero.settlements.runtime.worldgen.vehicle.PhaseFourVehicleReloadListener;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Validates a complete reload candidate and stages it for loader promotion.
 */
public final class DtcReloadPublicationListener
        extends SimplePreparableReloadListener<DtcReloadPublicationListener.Prepared> {
    public static final ResourceLocation LISTENER_ID = DtcSettlements.id("reload_candidate_publication");

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Built once when the class loads; callers cannot modify it, because predecessors() returns
     * Map.copyOf.
     */
    private static final Map<DtcCatalogFamily, ResourceLocation> PREDECESSORS = predecessors();

    private final Supplier<RuntimeAssetCatalog.AnalysisSnapshot> runtimeAnalysis;
    private final DtcAnalysisEpochStore epochStore;
    private final Function<RuntimeAssetCatalog.AnalysisSnapshot, DtcRuntimeCatalogBundle> runtimeBundle;
    /**
     * Typed as Object so the package-private constructors accept any owner; the public constructor
     * passes the ReloadableServerResources it receives.
     */
    private final Object initialRuntimeOwner;

    public DtcReloadPublicationListener(ReloadableServerResources initialOwner) {
        // The catalog instance is fixed here, but analysis() is called again on every apply, so
        // each reload sees the snapshot current at that moment.
        this(initialOwner, RuntimeAssetCatalog.get()::analysis, DtcAnalysisEpochStore.get());
    }

    DtcReloadPublicationListener(
            Object initialOwner,
            Supplier<RuntimeAssetCatalog.AnalysisSnapshot> runtimeAnalysis,
            DtcAnalysisEpochStore epochStore
    ) {
        this(initialOwner, runtimeAnalysis, epochStore, DtcRuntimeCatalogBundle::capture);
    }

    DtcReloadPublicationListener(
            Object initialOwner,
            Supplier<RuntimeAssetCatalog.AnalysisSnapshot> runtimeAnalysis,
            DtcAnalysisEpochStore epochStore,
            Function<RuntimeAssetCatalog.AnalysisSnapshot, DtcRuntimeCatalogBundle> runtimeBundle
    ) {
        // A null dependency is rejected at construction rather than surfacing midway through a
        // reload.
        this.initialRuntimeOwner = Objects.requireNonNull(initialOwner, "ReloadableServerResources owner");
        this.runtimeAnalysis = Objects.requireNonNull(runtimeAnalysis, "runtime analysis supplier");
        this.epochStore = Objects.requireNonNull(epochStore, "analysis epoch store");
        this.runtimeBundle = Objects.requireNonNull(runtimeBundle, "runtime bundle capture");
    }

    public static List<ResourceLocation> predecessorIds() {
        // The list follows the enum's declaration order, not the map's iteration order, which
        // Map.copyOf does not guarantee; a family without an entry would contribute a null
        // element.
        return List.of(DtcCatalogFamily.values()).stream().map(PREDECESSORS::get).toList();
    }

    public static Map<DtcCatalogFamily, ResourceLocation> predecessorByFamily() {
        return PREDECESSORS;
    }

    @Override
    protected Prepared prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        // Vanilla completes every listener's prepare before any listener's apply, so these
        // generations describe the catalogs as they stood before this reload.
        return new Prepared(
                DtcReloadCatalogState.generations(),
                DtcReloadResourceFingerprints.capture(resourceManager));
    }

    @Override
    protected void apply(Prepared prepared, ResourceManager resourceManager, ProfilerFiller profiler) {
        // A null from either the analysis supplier or the bundle capture aborts apply with the
        // named message.
        RuntimeAssetCatalog.AnalysisSnapshot analysis = Objects.requireNonNull(
                runtimeAnalysis.get(),
                "prepared runtime analysis");
        DtcRuntimeCatalogBundle runtime = Objects.requireNonNull(
                runtimeBundle.apply(analysis),
                "prepared runtime catalog bundle");
        // Checks the runtime bundle against the generations recorded in prepare; if this throws,
        // nothing below runs and nothing is staged.
        DtcReloadCatalogState.validateAnalysis(prepared.beforeReload(), runtime);
        CompiledWorldgenCatalog compiledCatalog = analysis.compiledCatalog();
        // A missing compiled catalog is tolerated only while readiness is not reached. A ready
        // analysis without one is contradictory and throws; otherwise the blocker count is
        // recorded for this resource manager and apply returns without staging.
        if (compiledCatalog == null) {
            if (analysis.runtimeAssets().materializationReady()) {
                throw new IllegalStateException("materialization-ready runtime analysis has no compiled catalog");
            }
            int blockers = analysis.runtimeAssets().materializationReadiness().blockingReasons().size();
            epochStore.markLegacyEpochUnavailable(
                    resourceManager,
                    analysis.runtimeAssets().generation(),
                    blockers);
            LOGGER.warn(
                    "Skipping legacy DTC epoch staging because runtime assets have {} readiness blocker(s); parsed definitions remain available for independent per-asset consumers",
                    blockers);
            return;
        }
        // Runs before anything touches the epoch store on this path, so a failing check leaves the
        // store as it was.
        DtcReloadCatalogState.validateCompiledWorldgen(compiledCatalog, runtime);
        // Merges the fingerprints captured in prepare with the compiled catalog's encoded form
        // into the per-family sources that the candidate carries.
        DtcReloadFamilySources familySources =
                DtcReloadFamilySources.complete(prepared.nonAssetSources(), compiledCatalog.encoded());
        V9CatalogAuthorityBindings authorityBindings = V9CatalogAuthorityBindings.capture(compiledCatalog);
        DtcReloadCandidate candidate = new DtcReloadCandidate(
                compiledCatalog,
                runtime,
                familySources,
                authorityBindings);
        // Stages the candidate and binds it to the owner given at construction.
        DtcAnalysisEpochStore.StagedEpoch staged = epochStore.stageForPromotionAndBindInitialRuntimeOwner(
                resourceManager,
                initialRuntimeOwner,
                candidate,
                null);
        LOGGER.info(
                "Staged complete DTC reload candidate for loader promotion: epochHash={}, catalogHash={}, families={}",
                staged.epochHash(),
                compiledCatalog.catalogHash(),
                staged.familyFingerprints().size());
    }

    record Prepared(
            DtcReloadCatalogState.Generations beforeReload,
            DtcReloadResourceFingerprints.Captured nonAssetSources) {
        /**
         * Null components are rejected here, so apply can use both without checking.
         */
        Prepared {
            Objects.requireNonNull(beforeReload, "pre-reload generations");
            Objects.requireNonNull(nonAssetSources, "captured non-asset sources");
        }
    }

    /**
     * Each listed family maps to its reload listener id; Map.copyOf rejects a null id and returns
     * an unmodifiable map.
     */
    private static Map<DtcCatalogFamily, ResourceLocation> predecessors() {
        EnumMap<DtcCatalogFamily, ResourceLocation> map = new EnumMap<>(DtcCatalogFamily.class);
        map.put(DtcCatalogFamily.BIOME_PROGRESSION, BiomeProgressionReloadListener.LISTENER_ID);
        map.put(DtcCatalogFamily.RUNTIME_ASSETS, DtcSettlements.ASSET_RELOAD_LISTENER_ID);
        map.put(DtcCatalogFamily.TRADER_CATALOG, DtcSettlements.TRADER_CATALOG_RELOAD_LISTENER_ID);
        map.put(DtcCatalogFamily.LOOT_DATA, LootDataReloadListener.LISTENER_ID);
        map.put(DtcCatalogFamily.LOOT_OBJECT_PROFILES, LootObjectProfileReloadListener.LISTENER_ID);
        map.put(DtcCatalogFamily.PHASE_FIVE_LOOT_POLICY, PhaseFiveLootPolicyReloadListener.LISTENER_ID);
        map.put(DtcCatalogFamily.PHASE_FOUR_DECOR, PhaseFourDecorReloadListener.LISTENER_ID);
        map.put(DtcCatalogFamily.PHASE_FIVE_DECOR, PhaseFiveDecorReloadListener.LISTENER_ID);
        map.put(DtcCatalogFamily.PHASE_FOUR_VEHICLES, PhaseFourVehicleReloadListener.LISTENER_ID);
        map.put(DtcCatalogFamily.ROAD_CONNECTORS, RoadConnectorReloadListener.LISTENER_ID);
        map.put(DtcCatalogFamily.EXTERNAL_POI_CONNECTIONS, ExternalPoiConnectionReloadListener.LISTENER_ID);
        return Map.copyOf(map);
    }
}
