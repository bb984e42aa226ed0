/*
 * Connects server lifecycle events to a coordinator that resolves one capital city layout per
 * server, and keeps a separate per-server table of V4 bindings. The expected order is
 * serverAboutToStart, then one overworldLoaded or overworldLoadedV4 call, then requireBound or
 * requireV4Bound lookups, and finally serverStopped. Each load path checks that the catalog,
 * native assets and policy agree on their root hashes. It then builds a resolver Identity from
 * those hashes and hands the coordinator a supplier that plans a fresh layout. The V4 path also
 * binds the resulting layout to the physical planner and stores the result as a V4Binding.
 */
package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.planning.CapitalTerrainSampler;
import com.ixnovik.cities.capital.runtime.CapitalPlanningResult;
import com.ixnovik.cities.capital.runtime.CapitalPlanningStatus;
import com.ixnovik.cities.capital.runtime.MinecraftCapitalTerrainSampler;
import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanResolver;
import com.ixnovik.cities.city.persistence.SavedDataCapitalSettlementPlanStorage;
import com.ixnovik.cities.city.planning.CapitalSettlementPlanner;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.city.planning.PineCapitalLayoutPlannerV4;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.surface.CitySurfaceDecorationPolicy;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.persistence.CapitalAnchorRoot;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.NativeRuntimeModRequirements;
import com.mojang.logging.LogUtils;

import java.security.SecureRandom;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/** Server-scoped production lifecycle for atomic, initialized-world-only CITY_LAYOUT planning. */
public final class CapitalSettlementPlanningLifecycle {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Shared by the V4 and non-V4 paths; the per-server planning result returned by requireBound
     * comes from here.
     */
    private final CapitalSettlementPlanningCoordinator<MinecraftServer> coordinator;
    /**
     * Keyed by server object reference, not equals. Reads and writes happen only inside the
     * synchronized V4 methods and serverStopped.
     */
    private final Map<MinecraftServer, V4Binding> v4Bindings = new IdentityHashMap<>();

    /**
     * Wires the production coordinator: the seed comes from the server's overworld, storage is
     * created per server from saved data, and the resolver matches persisted plans by Identity.
     */
    public CapitalSettlementPlanningLifecycle() {
        this(new CapitalSettlementPlanningCoordinator<>(
                CapitalSettlementPlanningLifecycle::overworldSeed,
                SavedDataCapitalSettlementPlanStorage::new,
                new CapitalSettlementPlanResolver()));
    }

    /**
     * Package-private so a coordinator can be injected directly.
     */
    CapitalSettlementPlanningLifecycle(
            final CapitalSettlementPlanningCoordinator<MinecraftServer> coordinator) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    /**
     * The flag passed on is true exactly when the overworld data does not yet report itself
     * initialized, which tells the coordinator whether this is a fresh world.
     */
    public void serverAboutToStart(final MinecraftServer server) {
        final MinecraftServer requiredServer = Objects.requireNonNull(server, "server");
        coordinator.serverAboutToStart(
                requiredServer, !requiredServer.getWorldData().overworldData().isInitialized());
    }

    /**
     * Single-plan overload: the one terrain plan is stored under PINE_FOREST and coverage is
     * LEGACY_PINE_ONLY. Because of that coverage, any precompute would be ignored, so none is
     * passed.
     */
    public synchronized V4Binding overworldLoadedV4(
            final MinecraftServer server,
            final WorldCatalogPinResolver.BoundCatalog catalog,
            final MandatoryCapitalRegionsV4 regionalPlan,
            final CapitalTerrainPlanV4 terrainPlan) {
        return overworldLoadedV4Internal(server, catalog, regionalPlan, Map.of(
                DtcBiomeRole.PINE_FOREST,
                terrainPlan), PineCapitalLayoutV4.Coverage.LEGACY_PINE_ONLY);
    }

    /**
     * All-capitals overload without a precompute; delegates with a null precompute.
     */
    public synchronized V4Binding overworldLoadedV4(
            final MinecraftServer server,
            final WorldCatalogPinResolver.BoundCatalog catalog,
            final MandatoryCapitalRegionsV4 regionalPlan,
            final Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans) {
        return overworldLoadedV4(server, catalog, regionalPlan, terrainPlans, null);
    }

    /**
     * The precompute may be null; it is consulted only for ALL_CAPITALS coverage.
     */
    public synchronized V4Binding overworldLoadedV4(
            final MinecraftServer server,
            final WorldCatalogPinResolver.BoundCatalog catalog,
            final MandatoryCapitalRegionsV4 regionalPlan,
            final Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
            final V4CapitalPrecompute precompute) {
        return overworldLoadedV4Internal(server, catalog, regionalPlan, terrainPlans,
                PineCapitalLayoutV4.Coverage.ALL_CAPITALS, precompute);
    }

    private V4Binding overworldLoadedV4Internal(
            final MinecraftServer server,
            final WorldCatalogPinResolver.BoundCatalog catalog,
            final MandatoryCapitalRegionsV4 regionalPlan,
            final Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
            final PineCapitalLayoutV4.Coverage coverage) {
        return overworldLoadedV4Internal(server, catalog, regionalPlan, terrainPlans, coverage, null);
    }

    /**
     * Binds the V4 layout once per server. A precomputed capital is reused when it supplied the persisted
     * layout; otherwise the persisted layout is planned or re-bound against the current inputs.
     */
    private V4Binding overworldLoadedV4Internal(
            final MinecraftServer server,
            final WorldCatalogPinResolver.BoundCatalog catalog,
            final MandatoryCapitalRegionsV4 regionalPlan,
            final Map<DtcBiomeRole, CapitalTerrainPlanV4> terrainPlans,
            final PineCapitalLayoutV4.Coverage coverage,
            final V4CapitalPrecompute precompute) {
        final MinecraftServer requiredServer = Objects.requireNonNull(server, "server");
        final WorldCatalogPinResolver.BoundCatalog requiredCatalog =
                Objects.requireNonNull(catalog, "bound catalog");
        final MandatoryCapitalRegionsV4 requiredRegionalPlan =
                Objects.requireNonNull(regionalPlan, "mandatory V4 regional plan");
        final Map<DtcBiomeRole, CapitalTerrainPlanV4> requiredTerrainPlans =
                Map.copyOf(Objects.requireNonNull(terrainPlans, "V4 terrain plans by role"));
        final PineCapitalLayoutV4.Coverage requiredCoverage =
                Objects.requireNonNull(coverage, "V4 layout coverage");
        // Only one binding is allowed per server; a second load for the same server fails until
        // serverStopped removes the first.
        if (v4Bindings.containsKey(requiredServer)) {
            throw new IllegalStateException("V4 capital layout was bound twice for one server");
        }
        // Throws unless the pin, descriptor and snapshot share one root hash; every later identity
        // check compares against this value.
        final String catalogRootSha256 = exactCatalogRoot(requiredCatalog);
        final Set<ResourceLocation> catalogBuildingIds = catalogBuildingIds(requiredCatalog);
        // LEGACY_PINE_ONLY coverage always yields an empty Optional here, so that path always
        // loads and plans from resources.
        final var precomputedCapital = precompute != null
                && requiredCoverage == PineCapitalLayoutV4.Coverage.ALL_CAPITALS
                ? precompute.capitalFor(
                        requiredServer, requiredCatalog, requiredRegionalPlan,
                        requiredTerrainPlans, requiredServer.getResourceManager())
                : java.util.Optional.<V4CapitalPrecompute.Capital>empty();
        // A precomputed capital brings its own native catalog. Otherwise the catalog is loaded
        // from server resources and bound to this catalog's root and building ids.
        final NativeAssetCatalog nativeCatalog = precomputedCapital.isPresent()
                ? precomputedCapital.orElseThrow().nativeCatalog()
                : NativeAssetCatalog.load(requiredServer.getResourceManager())
                .bindToCatalog(catalogRootSha256, catalogBuildingIds);
        // Both checks run for precomputed catalogs too, so a precompute built from a different
        // catalog generation is rejected here.
        NativeRuntimeModRequirements.requireInstalled(nativeCatalog);
        requireExactNativeCatalog(nativeCatalog, catalogRootSha256, catalogBuildingIds);
        final CityLayoutPolicy cityPolicy = precomputedCapital.isPresent()
                ? precomputedCapital.orElseThrow().policy()
                : CityLayoutPolicy.load(requiredServer.getResourceManager());
        final List<CityBuildingCandidate> candidates = precomputedCapital.isPresent()
                ? precomputedCapital.orElseThrow().candidates()
                : List.copyOf(CityBuildingMetadataAdapter.candidates(
                requiredCatalog.snapshot(), nativeCatalog));
        // The anchor layout exists only so its hash can go into the Identity and so the
        // coordinator receives a READY anchor result.
        final CapitalLayout anchorLayout = new CapitalLayout(
                requiredRegionalPlan.worldSeed(), catalogRootSha256,
                PineCapitalLayoutPlannerV4.capitalAnchors(requiredRegionalPlan));
        // The V4 path always constructs a READY anchor result, so it never reaches the
        // coordinator's inactive route.
        final CapitalPlanningResult anchorResult = new CapitalPlanningResult(
                CapitalPlanningStatus.READY,
                "Five mandatory V4 capital anchors are bound to the published regional plan",
                Optional.of(anchorLayout));
        // The sixth field is the regional plan's canonical root. The non-V4 path puts the
        // structure policy root in that position instead.
        final CapitalSettlementPlanResolver.Identity identity = new CapitalSettlementPlanResolver.Identity(
                requiredRegionalPlan.worldSeed(), catalogRootSha256,
                CapitalAnchorRoot.sha256(anchorLayout), cityPolicy.rootSha256(),
                nativeCatalog.assetRootSha256(),
                requiredRegionalPlan.canonicalRootSha256());
        // One planner instance serves both fresh planning in the supplier below and bindExisting
        // afterwards.
        final PineCapitalLayoutPlannerV4 physicalPlanner = new PineCapitalLayoutPlannerV4();
        // The supplier returns the precomputed initial layout when there is one. Otherwise it
        // plans by coverage, all roles or only PINE_FOREST, and unwraps fullLayout.
        final CapitalSettlementPlanningResult planningResult = coordinator.serverStarted(
                requiredServer, anchorResult, identity,
                () -> precomputedCapital.isPresent()
                ? precomputedCapital.orElseThrow().initialLayout()
                : (requiredCoverage == PineCapitalLayoutV4.Coverage.ALL_CAPITALS
                ? physicalPlanner.plan(requiredRegionalPlan, requiredTerrainPlans,
                        requiredCatalog.snapshot(), nativeCatalog, cityPolicy)
                        : physicalPlanner.plan(requiredRegionalPlan,
                                requiredTerrainPlans.get(DtcBiomeRole.PINE_FOREST),
                                requiredCatalog.snapshot(), nativeCatalog,
                                cityPolicy)).fullLayout());
        // Any status other than READY is fatal for V4, because the V4 world requires a bound
        // persisted layout.
        if (planningResult.status() != CapitalSettlementPlanningStatus.READY) {
            throw new IllegalStateException(
                    "Initialized V4 world is missing its mandatory persisted city layout: "
                            + planningResult.reason());
        }
        // The comparison is by reference. The precomputed pineLayout is reused only when the
        // coordinator returned that exact initialLayout object; any other layout, even an equal
        // one loaded from storage, is re-bound with bindExisting.
        final PineCapitalLayoutV4 pineLayout = precomputedCapital.isPresent()
                && planningResult.requireLayout()
                == precomputedCapital.orElseThrow().initialLayout()
                ? precomputedCapital.orElseThrow().pineLayout()
                : (requiredCoverage == PineCapitalLayoutV4.Coverage.ALL_CAPITALS
                ? physicalPlanner.bindExisting(
                        requiredRegionalPlan, requiredTerrainPlans, catalogRootSha256,
                        nativeCatalog.assetRootSha256(), cityPolicy, candidates,
                        planningResult.requireLayout())
                : physicalPlanner.bindExisting(
                        requiredRegionalPlan,
                        requiredTerrainPlans.get(DtcBiomeRole.PINE_FOREST),
                        catalogRootSha256,
                        nativeCatalog.assetRootSha256(), cityPolicy, candidates,
                        planningResult.requireLayout()));
        // The V4Binding constructor repeats the identity checks, so a mismatched bindExisting
        // result fails here before anything is stored.
        final V4Binding binding = new V4Binding(
                pineLayout, nativeCatalog, cityPolicy, candidates, planningResult);
        // Stored only after every check has passed, so a failed load leaves no binding and a retry
        // for the same server is allowed.
        v4Bindings.put(requiredServer, binding);
        // Logs two maps keyed by biome role: ground Y per role and building count per role. Keys
        // come from an existing map, so toMap cannot hit a duplicate key.
        LOGGER.info(
                "DTC V4 physical city layout bound: revision={} coverage={} catalog_root_sha256={} regional_root_sha256={} capital_ground_y={} capital_buildings={}",
                planningResult.requireLayout().plannerRevision(), pineLayout.coverage(), catalogRootSha256,
                requiredRegionalPlan.canonicalRootSha256(), pineLayout.capitalLayoutsByRole().entrySet().stream()
                        .collect(java.util.stream.Collectors.toMap(Map.Entry::getKey,
                                entry -> entry.getValue().groundY())),
                pineLayout.capitalLayoutsByRole().entrySet().stream()
                        .collect(java.util.stream.Collectors.toMap(Map.Entry::getKey,
                                entry -> entry.getValue().city().buildings().size())));
        return binding;
    }

    /**
     * Overload without a structure probe. A READY anchor result cannot bypass the probe and fails
     * closed, while non-READY anchor results bind as inactive.
     */
    public CapitalSettlementPlanningResult overworldLoaded(
            final MinecraftServer server,
            final WorldCatalogPinResolver.BoundCatalog catalog,
            final CapitalPlanningResult capitalPlanningResult,
            final String structurePolicyRootSha256) {
        // Both the catalog and the structure-policy string are only null-checked or ignored here;
        // this overload never plans.
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(catalog, "bound catalog");
        final CapitalPlanningResult requiredResult =
                Objects.requireNonNull(capitalPlanningResult, "capital anchor result");
        // Non-READY anchor results bind the server as inactive. READY results throw below, because
        // no probe is available.
        if (requiredResult.status() != CapitalPlanningStatus.READY) {
            return coordinator.serverStartedInactive(server, requiredResult);
        }
        throw new IllegalStateException("READY physical planning requires PotentialStructureConflictProbe");
    }

    /**
     * Loads native assets from server resources, bound to the exact catalog root and ids, then
     * delegates to the native-catalog overload.
     */
    public CapitalSettlementPlanningResult overworldLoaded(
            final MinecraftServer server,
            final WorldCatalogPinResolver.BoundCatalog catalog,
            final CapitalPlanningResult capitalPlanningResult,
            final PotentialStructureConflictProbe structureConflictProbe) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(catalog, "bound catalog");
        final CapitalPlanningResult requiredResult =
                Objects.requireNonNull(capitalPlanningResult, "capital anchor result");
        if (requiredResult.status() != CapitalPlanningStatus.READY) {
            return coordinator.serverStartedInactive(server, requiredResult);
        }
        final Set<ResourceLocation> ids = catalogBuildingIds(catalog);
        final NativeAssetCatalog nativeCatalog = NativeAssetCatalog
                .load(server.getResourceManager())
                .bindToCatalog(exactCatalogRoot(catalog), ids);
        return overworldLoaded(
                server, catalog, requiredResult, nativeCatalog, structureConflictProbe);
    }

    /**
     * Like the string overload above: only the non-READY path returns, and READY always throws.
     */
    public CapitalSettlementPlanningResult overworldLoaded(
            final MinecraftServer server,
            final WorldCatalogPinResolver.BoundCatalog catalog,
            final CapitalPlanningResult capitalPlanningResult,
            final NativeAssetCatalog nativeAssetCatalog,
            final String structurePolicyRootSha256) {
        Objects.requireNonNull(server, "server");
        final WorldCatalogPinResolver.BoundCatalog requiredCatalog =
                Objects.requireNonNull(catalog, "bound catalog");
        final CapitalPlanningResult requiredResult =
                Objects.requireNonNull(capitalPlanningResult, "capital anchor result");
        if (requiredResult.status() != CapitalPlanningStatus.READY) {
            return coordinator.serverStartedInactive(server, requiredResult);
        }
        throw new IllegalStateException("READY physical planning requires PotentialStructureConflictProbe");
    }

    /**
     * Production entry point for a ready capital-anchor layout; terrain is sampled from the server.
     */
    public CapitalSettlementPlanningResult overworldLoaded(
            final MinecraftServer server,
            final WorldCatalogPinResolver.BoundCatalog catalog,
            final CapitalPlanningResult capitalPlanningResult,
            final NativeAssetCatalog nativeAssetCatalog,
            final PotentialStructureConflictProbe structureConflictProbe) {
        Objects.requireNonNull(server, "server");
        final CapitalPlanningResult requiredResult =
                Objects.requireNonNull(capitalPlanningResult, "capital anchor result");
        if (requiredResult.status() != CapitalPlanningStatus.READY) {
            return coordinator.serverStartedInactive(server, requiredResult);
        }
        // The production terrain sampler reads from this server; the package-private overload
        // below accepts any sampler.
        return overworldLoaded(
                server, catalog, requiredResult, nativeAssetCatalog,
                structureConflictProbe,
                new MinecraftCapitalTerrainSampler(server));
    }

    /**
     * Package-private so a test sampler can replace world terrain sampling.
     */
    CapitalSettlementPlanningResult overworldLoaded(
            final MinecraftServer server,
            final WorldCatalogPinResolver.BoundCatalog catalog,
            final CapitalPlanningResult capitalPlanningResult,
            final NativeAssetCatalog nativeAssetCatalog,
            final PotentialStructureConflictProbe structureConflictProbe,
            final CapitalTerrainSampler terrainSampler) {
        Objects.requireNonNull(server, "server");
        final WorldCatalogPinResolver.BoundCatalog requiredCatalog =
                Objects.requireNonNull(catalog, "bound catalog");
        final CapitalPlanningResult requiredResult =
                Objects.requireNonNull(capitalPlanningResult, "capital anchor result");
        // The inactive check runs before the null checks below, so the native catalog, probe and
        // sampler may be null when the anchor result is not READY.
        if (requiredResult.status() != CapitalPlanningStatus.READY) {
            return coordinator.serverStartedInactive(server, requiredResult);
        }
        final NativeAssetCatalog requiredNativeCatalog =
                Objects.requireNonNull(nativeAssetCatalog, "catalog-bound native assets");
        final PotentialStructureConflictProbe requiredConflictProbe =
                Objects.requireNonNull(structureConflictProbe, "potential structure conflict probe");
        final CapitalTerrainSampler requiredTerrainSampler =
                Objects.requireNonNull(terrainSampler, "capital terrain sampler");
        // The probe's structure policy root becomes the sixth Identity field, so a change in
        // structure policy changes the identity.
        final String structurePolicyRootSha256 =
                requiredConflictProbe.structurePolicyRootSha256();
        final String catalogRootSha256 = exactCatalogRoot(requiredCatalog);
        requireExactNativeCatalog(
                requiredNativeCatalog, catalogRootSha256, catalogBuildingIds(requiredCatalog));
        // Safe to call because the status was checked as READY above.
        final CapitalLayout capitals = requiredResult.requireLayout();
        // Loaded on the first get and then cached. The identity supplier, the planning supplier
        // and the coordinator therefore all see one policy instance.
        final Supplier<CityLayoutPolicy> cityPolicy = memoize(
                () -> CityLayoutPolicy.load(server.getResourceManager()));
        // Cached the same way, so the candidate list is built at most once per call to this
        // method.
        final Supplier<List<CityBuildingCandidate>> candidates = memoize(
                () -> CityBuildingMetadataAdapter.candidates(
                        requiredCatalog.snapshot(), requiredNativeCatalog));
        // Identity and planning are both passed as suppliers, so neither the policy load nor
        // planning runs here. They run when the coordinator calls get.
        return coordinator.serverStarted(
                server,
                requiredResult,
                () -> new CapitalSettlementPlanResolver.Identity(
                        capitals.worldSeed(),
                        catalogRootSha256,
                        CapitalAnchorRoot.sha256(capitals),
                        cityPolicy.get().rootSha256(),
                        requiredNativeCatalog.assetRootSha256(),
                        structurePolicyRootSha256),
                () -> {
                    final long started = System.nanoTime();
                    // An AtomicInteger gives the lambda a mutable counter; the wrapping sampler
                    // counts calls only for the log line.
                    final AtomicInteger terrainRequests = new AtomicInteger();
                    final CapitalTerrainSampler countingSampler = (x, z) -> {
                        terrainRequests.incrementAndGet();
                        return requiredTerrainSampler.sample(x, z);
                    };
                    // The last argument is a fresh random long that is not derived from the world
                    // seed.
                    final CapitalSettlementLayout layout = new CapitalSettlementPlanner().plan(
                            capitals,
                            cityPolicy.get(),
                            requiredNativeCatalog.assetRootSha256(),
                            structurePolicyRootSha256,
                            candidates.get(),
                            requiredConflictProbe.capitalPlanningView(),
                            countingSampler,
                            new SecureRandom().nextLong());
                    // Converts nanoseconds to whole milliseconds by truncation, for example
                    // 2_499_999_999 ns logs as 2499 ms. The lots list gives a building count for
                    // each capital, in layout order.
                    LOGGER.info(
                            "DTC five-capital CITY_LAYOUT planned in {} ms: terrain_requests={} revision={} {} lots={}",
                            (System.nanoTime() - started) / 1_000_000L,
                            terrainRequests.get(),
                            layout.plannerRevision(),
                            planDiagnosticLabel(layout.plannerRevision()),
                            layout.capitals().stream()
                                    .map(city -> city.buildings().size())
                                    .toList());
                    return layout;
                },
                requiredConflictProbe,
                requiredTerrainSampler,
                cityPolicy,
                candidates,
                () -> {
                    // The decoration policy is reloaded from server resources each time this check
                    // supplier runs.
                    final CitySurfaceDecorationPolicy decorationPolicy =
                            CitySurfaceDecorationPolicy.load(server.getResourceManager());
                    // Accepts only ground level 71 with enough foundation depth and clear height.
                    return decorationPolicy.groundY() == 71
                            && decorationPolicy.foundationDepth() >= 2
                            && decorationPolicy.clearHeight() >= 6;
                });
    }

    /**
     * Revision 12 is checked first, so it is always labelled best effort. Every other revision is
     * labelled certified or legacy based on the CapitalSettlementLayout helper.
     */
    static String planMode(final int plannerRevision) {
        if (plannerRevision == 12) return "BEST_EFFORT_FLAT_UNVERIFIED_EDGE";
        return CapitalSettlementLayout.hasCertifiedFlatTerrainFit(plannerRevision)
                ? "CERTIFIED_FLAT_FIT" : "LEGACY_UNVERIFIED_FIT";
    }

    /**
     * For revision 12 the label reads "plan_mode=BEST_EFFORT_FLAT_UNVERIFIED_EDGE
     * terrain_fit_certified=<helper result> dtc_procedural_halo=ENABLED_REV12
     * dtc_atlas_halo=UNIMPLEMENTED". Other revisions show INACTIVE for the halo.
     */
    static String planDiagnosticLabel(final int plannerRevision) {
        return "plan_mode=" + planMode(plannerRevision) + " terrain_fit_certified="
                + CapitalSettlementLayout.hasCertifiedFlatTerrainFit(plannerRevision)
                + " dtc_procedural_halo=" + (plannerRevision == 12
                ? "ENABLED_REV12" : "INACTIVE") + " dtc_atlas_halo=UNIMPLEMENTED";
    }

    /**
     * Not synchronized here; this reads the coordinator's binding, not the V4 map.
     */
    public CapitalSettlementPlanningResult requireBound(final MinecraftServer server) {
        return coordinator.requireBound(server);
    }

    /**
     * Throws before overworldLoadedV4 has succeeded and after serverStopped, for example when the
     * non-V4 path was used for this server.
     */
    public synchronized V4Binding requireV4Bound(final MinecraftServer server) {
        final V4Binding binding = v4Bindings.get(Objects.requireNonNull(server, "server"));
        if (binding == null) {
            throw new IllegalStateException("No V4 physical city layout is bound for this server");
        }
        return binding;
    }

    /**
     * Removing an absent key is a no-op, so this is also valid for servers that only used the
     * non-V4 path.
     */
    public synchronized void serverStopped(final MinecraftServer server) {
        v4Bindings.remove(server);
        coordinator.serverStopped(server);
    }

    /**
     * Ties the physical layout, native catalog, policy, candidates and planning result into one
     * value that must share a single persisted identity.
     */
    public record V4Binding(
            PineCapitalLayoutV4 pineLayout,
            NativeAssetCatalog nativeCatalog,
            CityLayoutPolicy cityPolicy,
            List<CityBuildingCandidate> candidates,
            CapitalSettlementPlanningResult planningResult) {
        public V4Binding {
            Objects.requireNonNull(pineLayout, "Pine V4 layout");
            Objects.requireNonNull(nativeCatalog, "bound native catalog");
            Objects.requireNonNull(cityPolicy, "city layout policy");
            // Takes an immutable copy; List.copyOf also rejects null elements.
            candidates = List.copyOf(Objects.requireNonNull(candidates, "building candidates"));
            Objects.requireNonNull(planningResult, "capital settlement planning result");
            // The planning result must be READY and must hold the very layout object inside
            // pineLayout. The catalog root, asset root and policy root must also match the
            // layout's recorded hashes.
            if (planningResult.status() != CapitalSettlementPlanningStatus.READY
                    || planningResult.requireLayout() != pineLayout.fullLayout()
                    || !nativeCatalog.boundCatalogRootSha256().equals(pineLayout.catalogRootSha256())
                    || !nativeCatalog.assetRootSha256().equals(pineLayout.nativeAssetRootSha256())
                    || !cityPolicy.rootSha256().equals(pineLayout.cityPolicyRootSha256())) {
                throw new IllegalArgumentException(
                        "V4 city runtime inputs do not share one exact persisted identity");
            }
        }

        /**
         * Delegates to the layout; whether the returned map is mutable depends on
         * PineCapitalLayoutV4.
         */
        public Map<DtcBiomeRole, PineCapitalLayoutV4.RoleLayout> capitalLayoutsByRole() {
            return pineLayout.capitalLayoutsByRole();
        }

        public PineCapitalLayoutV4.RoleLayout requireRole(final DtcBiomeRole role) {
            return pineLayout.requireRole(role);
        }
    }

    /**
     * Serves as the coordinator's seed function; fails fast if the overworld is not yet available.
     */
    private static long overworldSeed(final MinecraftServer server) {
        return Objects.requireNonNull(server.overworld(), "server overworld").getSeed();
    }

    /**
     * Duplicate ids collapse into one entry, and the resulting set is unmodifiable.
     */
    static Set<ResourceLocation> catalogBuildingIds(
            final WorldCatalogPinResolver.BoundCatalog catalog) {
        return catalog.snapshot().buildings().stream()
                .map(BuildingDefinition::id)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    /**
     * For example, pin "a1", descriptor "a1" and snapshot signature "a2" throw; only agreement
     * across all three returns the root.
     */
    static String exactCatalogRoot(
            final WorldCatalogPinResolver.BoundCatalog catalog) {
        final String root = catalog.pin().rootSha256();
        if (!root.equals(catalog.descriptor().rootSha256())
                || !root.equals(catalog.snapshot().signature())) {
            throw new IllegalArgumentException(
                    "Bound catalog pin, descriptor, and snapshot do not share one exact root");
        }
        return root;
    }

    /**
     * Checks the generation first, then compares the id sets exactly; extra or missing buildings
     * on either side fail.
     */
    private static void requireExactNativeCatalog(
            final NativeAssetCatalog nativeCatalog,
            final String catalogRootSha256,
            final Set<ResourceLocation> catalogBuildingIds) {
        if (!nativeCatalog.boundCatalogRootSha256().equals(catalogRootSha256)) {
            throw new IllegalArgumentException(
                    "Native assets are bound to another catalog generation");
        }
        // ResourceLocation.parse throws on a malformed building id, so bad native metadata fails
        // here as well.
        final Set<ResourceLocation> nativeIds = nativeCatalog.requireCatalogBoundBuildings()
                .stream()
                .map(metadata -> ResourceLocation.parse(metadata.buildingId()))
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        // Set equality ignores order, so only membership matters.
        if (!nativeIds.equals(catalogBuildingIds)) {
            throw new IllegalArgumentException(
                    "Native assets differ from the pinned catalog snapshot");
        }
    }

    /**
     * Thread-safe lazy value: get is synchronized and a null result throws rather than being
     * cached. If the delegate throws, nothing is stored and the next get tries again.
     */
    private static <T> Supplier<T> memoize(final Supplier<T> supplier) {
        final Supplier<T> delegate = Objects.requireNonNull(supplier, "memoized supplier");
        return new Supplier<>() {
            private T value;

            @Override
            public synchronized T get() {
                if (value == null) {
                    value = Objects.requireNonNull(delegate.get(), "memoized value");
                }
                return value;
            }
        };
    }
}
