package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CapitalCatalogPlanIndex;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineCatalogPlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineMaterializer;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.city.planning.PineCapitalLayoutPlannerV4;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.runtime.V5Capitals;
import com.ixnovik.cities.city.v5.runtime.V5Sewers;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.HolderGetter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;

/**
 * Off-main-thread V4 capital work split into two stages.
 *
 * <p>The capital stage plans the layout; the towns stage builds the catalogue plans on top of
 * it, so a capital request does not wait for the template analysis.
 *
 * <p>A caller waits at most the wait limit.  On timeout the background work is cancelled and the
 * caller computes the result synchronously.
 */
public final class V4CapitalPrecompute {

    private static final Logger LOGGER = LogUtils.getLogger();

    static final long DEFAULT_WAIT_LIMIT_MILLIS = 120_000L;

    /** Opt-out switch: setting the system property to {@code false} disables the precompute. */
    public static boolean enabled() {
        // An absent property, or any value other than "false" (case-insensitive), leaves the
        // precompute on.
        return !"false".equalsIgnoreCase(
                System.getProperty("dtc.cities.capitalPrecompute", "true"));
    }

    /** The inputs the background work reads, captured as one immutable value. */
    public record Inputs(
            MinecraftServer server,
            WorldCatalogPinResolver.BoundCatalog catalog,
            MandatoryCapitalRegionsV4 regional,
            Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
            ResourceManager resources,
            HolderGetter<Block> blocks) {

        public Inputs {
            Objects.requireNonNull(server, "server");
            Objects.requireNonNull(catalog, "bound catalog");
            Objects.requireNonNull(regional, "regional plan");
            // Map.copyOf rejects null keys and values and keeps an unmodifiable copy, so later
            // changes to the caller's map do not reach the worker.
            terrainPlans = Map.copyOf(Objects.requireNonNull(terrainPlans, "terrain plans"));
            Objects.requireNonNull(resources, "resource manager");
            Objects.requireNonNull(blocks, "block lookup");
        }

        /** Identity of the inputs the background work actually read.  The accessors use this to
         *  refuse a caller asking with different inputs. */
        boolean sameAs(
                MinecraftServer requestedServer,
                WorldCatalogPinResolver.BoundCatalog requestedCatalog,
                MandatoryCapitalRegionsV4 requestedRegional,
                Map<DtcBiomeRole, CapitalTerrainPlanV4> requestedTerrainPlans,
                ResourceManager requestedResources
        ) {
            // Reference comparison: only the very objects the background work read qualify.
            if (server != requestedServer
                    || catalog != requestedCatalog
                    || regional != requestedRegional
                    || this.resources != requestedResources
                    || requestedTerrainPlans == null
                    || !requestedTerrainPlans.keySet().equals(terrainPlans.keySet())) {
                return false;
            }
            for (Map.Entry<DtcBiomeRole, CapitalTerrainPlanV4> entry : terrainPlans.entrySet()) {
                // Values are compared by reference, entry by entry. Map.copyOf in the constructor
                // made the stored map a different object from the caller's, so the maps themselves
                // cannot be compared by identity.
                if (requestedTerrainPlans.get(entry.getKey()) != entry.getValue()) {
                    return false;
                }
            }
            return true;
        }
    }

    /** First completed stage: bound catalogue, layout policy, candidates and the planned layouts. */
    public record Capital(
            NativeAssetCatalog nativeCatalog,
            CityLayoutPolicy policy,
            List<CityBuildingCandidate> candidates,
            CapitalSettlementLayout initialLayout,
            PineCapitalLayoutV4 pineLayout) {
    }

    /** Second completed stage: catalogue plan, V5 capitals, sewers and the decoded templates. */
    public record Towns(
            PineCapitalLayoutV4 pineLayout,
            DtcV4CapitalCatalogPlanIndex v4CatalogPlan,
            V5Capitals.Result v5,
            V5Sewers sewers,
            Map<String, DtcV4CatalogTemplateWriter.LoadedBuilding> decoded,
            HolderGetter<Block> blocks) {
    }

    private final Inputs inputs;
    private final CompletableFuture<Capital> capital = new CompletableFuture<>();
    private final CompletableFuture<Towns> towns = new CompletableFuture<>();
    private volatile boolean cancelled;
    /**
     * The start time is taken at construction, so the logged times also include thread startup.
     */
    private final long startedNanos = System.nanoTime();

    private final Supplier<Capital> capitalStage;
    private final Function<Capital, Towns> townsStage;
    private final long waitLimitMillis;

    private V4CapitalPrecompute(
            Inputs inputs,
            Supplier<Capital> capitalStage,
            Function<Capital, Towns> townsStage,
            long waitLimitMillis
    ) {
        this.inputs = inputs;
        // A null stage falls back to the real computation, which reads inputs. startStages passes
        // null inputs together with non-null stages.
        this.capitalStage = capitalStage != null ? capitalStage : this::computeCapital;
        this.townsStage = townsStage != null ? townsStage : this::computeTowns;
        this.waitLimitMillis = waitLimitMillis;
    }

    public static V4CapitalPrecompute start(Inputs inputs) {
        return launch(new V4CapitalPrecompute(
                Objects.requireNonNull(inputs, "inputs"), null, null, DEFAULT_WAIT_LIMIT_MILLIS));
    }

    /** Runs the same pipeline with injected stages and a given wait limit. */
    static V4CapitalPrecompute startStages(
            Supplier<Capital> capital, Function<Capital, Towns> towns, long waitLimitMillis) {
        // With null inputs, capitalFor and townsFor always return empty; only capitalResult and
        // townsResult expose injected results.
        return launch(new V4CapitalPrecompute(
                null,
                Objects.requireNonNull(capital, "capital stage"),
                Objects.requireNonNull(towns, "towns stage"),
                waitLimitMillis));
    }

    private static V4CapitalPrecompute launch(V4CapitalPrecompute pipeline) {
        Thread worker = new Thread(pipeline::run, "dtc-capital-precompute");
        // A daemon worker does not keep the JVM alive if the precompute is still running at
        // shutdown.
        worker.setDaemon(true);
        worker.start();
        return pipeline;
    }

    /** The early handle: answers as soon as the capital stage is done. */
    Optional<Capital> capitalResult() {
        return result(capital, "capital");
    }

    /** The late handle: answers when the towns stage completes. */
    Optional<Towns> townsResult() {
        return result(towns, "towns");
    }

    /** Each stage is one independent completion.  A capital-stage failure stops the chain (the
     *  town work depends on it) and surfaces on both handles; a town-stage failure fails only
     *  the late handle, and the early one stays usable. */
    private void run() {
        Capital capital;
        try {
            // Cancellation is polled only between steps; a step already running finishes before
            // cancellation takes effect.
            requireLive();
            capital = capitalStage.get();
            this.capital.complete(capital);
        } catch (Throwable exception) {
            this.capital.completeExceptionally(exception);
            // The late handle fails with the same exception, so a towns waiter returns at once
            // instead of waiting out the limit.
            this.towns.completeExceptionally(exception);
            LOGGER.info("DTC_V4_CAPITAL_PRECOMPUTE stage=capital skipped reason={}", String.valueOf(exception));
            return;
        }
        try {
            requireLive();
            towns.complete(townsStage.apply(capital));
            LOGGER.info(
                    "DTC_V4_CAPITAL_PRECOMPUTE ready ms={}",
                    (System.nanoTime() - startedNanos) / 1_000_000L);
        } catch (Throwable exception) {
            this.towns.completeExceptionally(exception);
            LOGGER.info("DTC_V4_CAPITAL_PRECOMPUTE stage=towns skipped reason={}", String.valueOf(exception));
        }
    }

    private void requireLive() {
        if (cancelled) {
            throw new CancellationException("capital precompute cancelled");
        }
    }

    private Capital computeCapital() {
        WorldCatalogPinResolver.BoundCatalog catalog = inputs.catalog();
        String pinRoot = CapitalSettlementPlanningLifecycle.exactCatalogRoot(catalog);
        Set<ResourceLocation> verified = CapitalSettlementPlanningLifecycle.catalogBuildingIds(catalog);

        NativeAssetCatalog templates = NativeAssetCatalog.load(inputs.resources())
                .bindToCatalog(pinRoot, verified);
        requireLive();
        CityLayoutPolicy policy = CityLayoutPolicy.load(inputs.resources());
        List<CityBuildingCandidate> candidates =
                List.copyOf(CityBuildingMetadataAdapter.candidates(catalog.snapshot(), templates));
        requireLive();

        // Plan the full layout, then bind the V4 pine layout to that same layout.
        PineCapitalLayoutPlannerV4 planner = new PineCapitalLayoutPlannerV4();
        CapitalSettlementLayout layout = planner.plan(
                inputs.regional(), inputs.terrainPlans(), catalog.snapshot(), templates, policy)
                .fullLayout();
        requireLive();
        PineCapitalLayoutV4 pineLayout = planner.bindExisting(
                inputs.regional(),
                inputs.terrainPlans(),
                pinRoot,
                templates.assetRootSha256(),
                policy,
                candidates,
                layout);
        return new Capital(templates, policy, candidates, layout, pineLayout);
    }

    private Towns computeTowns(Capital capital) {
        requireLive();
        WorldCatalogPinResolver.BoundCatalog catalog = inputs.catalog();
        PineCapitalLayoutV4 pineLayout = capital.pineLayout();
        // The catalogue projection for the roles that have candidates.
        DtcV4CapitalCatalogPlanIndex v4CatalogPlan =
                DtcV4PineCatalogPlan.projectAvailableRoles(pineLayout, catalog.snapshot(), capital.nativeCatalog());
        requireLive();

        Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans = inputs.terrainPlans();
        V5Capitals.Result v5 = V5Capitals.build(
                pineLayout,
                catalog.snapshot(),
                capital.nativeCatalog(),
                v4CatalogPlan,
                () -> V4PineCitySurfacePlan.fromAvailableRoles(pineLayout, capital.candidates(), terrainPlans),
                inputs.regional());
        requireLive();
        V5Sewers sewers = V5Sewers.of(v5.plans().values());
        requireLive();

        // Decode the catalogue templates into block data for the materializer.
        LinkedHashMap<String, DtcV4CatalogTemplateWriter.LoadedBuilding> decoded =
                DtcV4PineMaterializer.decode(v5.catalog(), inputs.blocks());
        return new Towns(pineLayout, v4CatalogPlan, v5, sewers, decoded, inputs.blocks());
    }

    /** The early accessor: returns the capital stage only to callers with the same inputs. */
    public Optional<Capital> capitalFor(
            MinecraftServer server,
            WorldCatalogPinResolver.BoundCatalog catalog,
            MandatoryCapitalRegionsV4 regional,
            Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
            ResourceManager resources
    ) {
        // Inputs are compared before waiting, so a mismatched request returns at once without
        // blocking or cancelling.
        if (inputs != null && inputs.sameAs(server, catalog, regional, terrainPlans, resources)) {
            return result(capital, "capital");
        }
        return Optional.empty();
    }

    /** The late accessor: returns the towns stage only for the same pine layout and block lookup. */
    public Optional<Towns> townsFor(
            PineCapitalLayoutV4 pineLayout,
            HolderGetter<Block> requestedBlocks
    ) {
        Optional<Towns> result = result(towns, "towns");
        if (result.isEmpty()) {
            return Optional.empty();
        }
        Towns computed = result.orElseThrow();
        // The wait happens before this identity check. A mismatched request can still block for up
        // to the limit, and can trigger cancellation on timeout.
        if (inputs == null || computed.pineLayout() != pineLayout || inputs.blocks() != requestedBlocks) {
            return Optional.empty();
        }
        LOGGER.info(
                "DTC_V4_CAPITAL_PRECOMPUTE used=true waited_until_ms={}",
                (System.nanoTime() - startedNanos) / 1_000_000L);
        return result;
    }

    private <T> Optional<T> result(CompletableFuture<T> future, String stage) {
        try {
            // Each call may block for up to waitLimitMillis (default 120_000 ms, i.e. two
            // minutes). Calls made one after another each get the full limit.
            return Optional.of(future.get(waitLimitMillis, TimeUnit.MILLISECONDS));
        } catch (TimeoutException expired) {
            // A timeout sets the cancel flag for the whole pipeline, not only for this wait.
            // Pending stage work stops at its next liveness check, and its handle then yields
            // empty.
            cancel();
            LOGGER.info(
                    "DTC_V4_CAPITAL_PRECOMPUTE stage={} not ready after {} ms; computing it synchronously",
                    stage,
                    waitLimitMillis);
            return Optional.empty();
        } catch (InterruptedException interrupted) {
            // Catching InterruptedException clears the interrupt flag, so it is set again here.
            Thread.currentThread().interrupt();
            return Optional.empty();
        } catch (ExecutionException | CancellationException ignored) {
            return Optional.empty();
        }
    }

    /** Stops the background work at its next stage check. */
    public void cancel() {
        cancelled = true;
    }
}
