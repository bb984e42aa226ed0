/*
 * Adapts the generic coordinator to a Minecraft server session. The default constructor reads the
 * seed from the overworld level, opens SavedDataCapitalPlanStorage per server, delegates
 * resolution to CapitalPlanResolver and builds first layouts with CapitalPlanner, logging timings.
 * overworldLoaded first reduces the bound catalog to one root hash that must agree across pin,
 * descriptor and snapshot, then passes it to the coordinator.
 */
package com.ixnovik.cities.capital.runtime;

import com.ixnovik.cities.biome.BiomeContractResult;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.persistence.CapitalPlanBindingException;
import com.ixnovik.cities.capital.persistence.CapitalPlanResolver;
import com.ixnovik.cities.capital.persistence.SavedDataCapitalPlanStorage;
import com.ixnovik.cities.capital.planning.CapitalPlanner;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.mojang.logging.LogUtils;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/** Binds exactly five persisted capitals per server session, without exposing a mutable replanning service. */
public final class CapitalPlanningLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final CapitalPlanningCoordinator<MinecraftServer> coordinator;

    public CapitalPlanningLifecycle() {
        final CapitalPlanResolver resolver = new CapitalPlanResolver();
        this.coordinator = new CapitalPlanningCoordinator<>(
                CapitalPlanningLifecycle::overworldSeed,
                SavedDataCapitalPlanStorage::new,
                CapitalPlanningLifecycle::planInitialLayout,
                resolver::resolve
        );
    }

    /**
     * Lets code in the same package supply its own coordinator instead of the default wiring.
     */
    CapitalPlanningLifecycle(final CapitalPlanningCoordinator<MinecraftServer> coordinator) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    public void serverAboutToStart(final MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // The flag is the negation of isInitialized, read before loading begins, so an overworld
        // already initialized on disk yields false.
        coordinator.serverAboutToStart(server, !server.getWorldData().overworldData().isInitialized());
    }

    public CapitalPlanningResult overworldLoaded(
            final MinecraftServer server,
            final BiomeContractResult biomeContract,
            final WorldCatalogPinResolver.BoundCatalog boundCatalog
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(boundCatalog, "boundCatalog");
        // All three arguments are evaluated before the coordinator is called, so a null contract
        // or a catalog mismatch throws while the about-to-start flag is still stored.
        return coordinator.serverStarted(
                server,
                Objects.requireNonNull(biomeContract, "biomeContract"),
                exactCatalogRoot(boundCatalog)
        );
    }

    public CapitalPlanningResult requireBound(final MinecraftServer server) {
        return coordinator.requireBound(server);
    }

    public void serverStopped(final MinecraftServer server) {
        coordinator.serverStopped(server);
    }

    private static long overworldSeed(final MinecraftServer server) {
        // The overworld must already exist; a null level throws with a named message.
        final ServerLevel overworld = Objects.requireNonNull(server.overworld(), "server overworld");
        return overworld.getSeed();
    }

    private static CapitalLayout planInitialLayout(
            final MinecraftServer server,
            final long worldSeed,
            final String catalogRootSha256
    ) {
        // The timing covers planner construction and all terrain sampling; integer division
        // truncates, so 1,999,999 ns logs as 1 ms.
        final long start = System.nanoTime();
        final CapitalPlanner.PlanningRun run = new CapitalPlanner().planMeasured(
                worldSeed,
                catalogRootSha256,
                new MinecraftCapitalTerrainSampler(server)
        );
        final CapitalPlanner.SamplingMetrics metrics = run.sampling();
        final long elapsedMillis = (System.nanoTime() - start) / 1_000_000L;
        // Each placeholder is filled in argument order, from elapsed milliseconds through the
        // deferred hint count taken from the run's sampling metrics.
        LOGGER.info(
                "DTC capital planning completed in {} ms: terrain_requests={}, noise_columns={}, "
                        + "exact_cache_hits={}, biome_prechecks={}, precheck_rejections={}, "
                        + "precheck_biome_queries={}, biome_hint_queries={}, hint_matches={}, hint_deferred={}",
                elapsedMillis,
                metrics.sampleRequests(),
                metrics.terrainSamples(),
                metrics.sampleCacheHits(),
                metrics.precheckRequests(),
                metrics.precheckRejections(),
                metrics.precheckBiomeQueries(),
                metrics.biomeHintQueries(),
                metrics.hintMatches(),
                metrics.hintDeferred()
        );
        return run.layout();
    }

    static String exactCatalogRoot(final WorldCatalogPinResolver.BoundCatalog boundCatalog) {
        final String pinned = boundCatalog.pin().rootSha256();
        // The pin's root must equal both the descriptor's root and the snapshot's signature; if
        // any one differs, no root is returned and planning does not start.
        if (!pinned.equals(boundCatalog.descriptor().rootSha256())
                || !pinned.equals(boundCatalog.snapshot().signature())) {
            throw new CapitalPlanBindingException("Bound catalog pin, descriptor, and snapshot do not share one exact root");
        }
        return pinned;
    }
}
