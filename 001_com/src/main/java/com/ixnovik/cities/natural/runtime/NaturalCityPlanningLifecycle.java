/*
 * Binds natural-city planning to each running server at startup and refuses to proceed when the
 * biome contract, the pinned catalog, the native assets or a structure probe disagree. The full
 * overworldLoaded path checks that every catalog root matches, stages the assets for the server,
 * and then runs startPlanning. startPlanning records the surface generation roots and calls the
 * coordinator. The decision-source factory built in the constructor reads the staged assets, so it
 * can only succeed while they are staged. A READY result records an active native binding, which
 * verifyWorldgenRoot later compares against reloaded resources. Three identity maps hold the
 * per-server state, each guarded by locking on the map itself, and serverStopped clears all three
 * before telling the coordinator.
 */
package com.ixnovik.cities.natural.runtime;

import com.ixnovik.cities.biome.BiomeContractResult;
import com.ixnovik.cities.biome.BiomeContractStatus;
import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.capital.runtime.CapitalPlanningResult;
import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.persistence.AtomicNaturalSettlementPlanStorage;
import com.ixnovik.cities.city.persistence.NaturalSettlementGenerationBinding;
import com.ixnovik.cities.city.persistence.NaturalSettlementGenerationPinResolver;
import com.ixnovik.cities.city.persistence.NaturalSettlementPlanIdentity;
import com.ixnovik.cities.city.persistence.NaturalSettlementPlanRepository;
import com.ixnovik.cities.city.persistence.SavedDataNaturalSettlementGenerationPinStorage;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.city.planning.NaturalSettlementPlanner;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.config.NaturalCityServerConfig;
import com.ixnovik.cities.natural.persistence.NaturalCityField;
import com.ixnovik.cities.natural.persistence.NaturalCityFieldBindingException;
import com.ixnovik.cities.natural.persistence.NaturalCityFieldResolver;
import com.ixnovik.cities.natural.persistence.SavedDataNaturalCityFieldStorage;
import com.ixnovik.cities.natural.planning.NaturalCityPlanner;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Owns the fail-closed startup binding between shared state, reviewed config, and generation. */
public final class NaturalCityPlanningLifecycle {

    /**
     * Holds the planning session state; most public methods here delegate to it after doing their
     * own binding checks.
     */
    private final NaturalCityPlanningCoordinator<MinecraftServer> coordinator;
    /**
     * Holds an entry only while startPlanning runs inside the private overworldLoaded. Keys are
     * compared by identity, so two server objects never share an entry.
     */
    private final Map<MinecraftServer, StartupCatalogAssets> startupCatalogAssets = new IdentityHashMap<>();
    /**
     * Set once per server, and only after planning returns READY; verifyNativeGeneration reads it
     * to detect reloads that would change the native asset root.
     */
    private final Map<MinecraftServer, ActiveNativeBinding> activeNativeBindings = new IdentityHashMap<>();
    /**
     * Written by startPlanning whenever the biome contract is READY, replacing any earlier entry;
     * read by requireSurfaceMode, boundWorldgenRootCompatibility and physicalDecisionSource.
     */
    private final Map<MinecraftServer, SurfaceGenerationCompatibility.RuntimeRoots> generationRoots = new IdentityHashMap<>();

    /**
     * Supplies the coordinator with the seed source, field storage, config policy, field resolver
     * and a factory that builds the chunk decision source for a resolved field and layout.
     */
    public NaturalCityPlanningLifecycle() {
        NaturalCityFieldResolver resolver = new NaturalCityFieldResolver();
        this.coordinator = new NaturalCityPlanningCoordinator<>(
                NaturalCityPlanningLifecycle::overworldSeed,
                SavedDataNaturalCityFieldStorage::new,
                NaturalCityServerConfig::policy,
                resolver::resolve,
                (server, field, layout, buildingIds, mode, initialPlanCreationAllowed) -> {
                    // Throws unless assets are staged for this server and match the coordinator's
                    // building ids, so decision sources can only be built during the staged
                    // startup window.
                    StartupCatalogAssets assets = catalogAssetsForStartup(server, buildingIds);
                    MinecraftNaturalBiomeProbe biomeProbe = new MinecraftNaturalBiomeProbe(server);
                    return selectDecisionSource(
                            mode,
                            () -> physicalDecisionSource(
                                    server, field, layout, biomeProbe, assets, initialPlanCreationAllowed),
                            () -> {
                                // Legacy path: decisions come from the field planner and native
                                // catalog, with no physical settlement plan repository.
                                NaturalCityDecisionResolver decisionResolver = new NaturalCityDecisionResolver(
                                        new NaturalCityPlanner(),
                                        field,
                                        layout,
                                        biomeProbe,
                                        assets.nativeCatalog());
                                // When a conflict probe was staged, the legacy resolver is wrapped
                                // in a non-materializing clearance check; otherwise it is returned
                                // bare.
                                return assets.conflictProbe()
                                        .map(probe -> (NaturalCityChunkDecisionSource)
                                                StructureClearanceCertifiedDecisionSource.nonMaterializing(
                                                        decisionResolver, probe))
                                        .orElse(decisionResolver);
                            });
                });
    }

    /**
     * Package-private entry for injecting a prepared coordinator; all three per-server maps start
     * empty.
     */
    NaturalCityPlanningLifecycle(NaturalCityPlanningCoordinator<MinecraftServer> coordinator) {
        this.coordinator = Objects.requireNonNull(coordinator, "coordinator");
    }

    /**
     * Passes true as the second argument when the overworld data reports that it is not
     * initialized.
     */
    public void serverAboutToStart(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        coordinator.serverAboutToStart(
                server, !server.getWorldData().overworldData().isInitialized());
    }

    /**
     * Loads the native assets from the server resources and binds them to the
     * exact catalog before planning starts.
     */
    public NaturalCityPlanningResult overworldLoaded(
            MinecraftServer server,
            BiomeContractResult biomeContract,
            WorldCatalogPinResolver.BoundCatalog catalog,
            CapitalPlanningResult capitalPlanning,
            String structurePolicyRootSha256) {
        Objects.requireNonNull(server, "server");
        BiomeContractResult inspectedBiome = Objects.requireNonNull(biomeContract, "biomeContract");
        WorldCatalogPinResolver.BoundCatalog inspectedCatalog = Objects.requireNonNull(catalog, "boundCatalog");
        // An inactive biome contract skips loading the native assets entirely and goes straight to
        // planning, where no surface roots are recorded.
        if (inspectedBiome.status() != BiomeContractStatus.READY) {
            return startPlanning(
                    server,
                    inspectedBiome,
                    inspectedCatalog,
                    capitalPlanning,
                    structurePolicyRootSha256);
        }
        // exactCatalogRoot throws if the pin, descriptor and snapshot roots differ, so resources
        // are only loaded for a consistent catalog.
        String catalogRoot = exactCatalogRoot(inspectedCatalog);
        Set<ResourceLocation> buildingIds = catalogBuildingIds(inspectedCatalog);
        NativeAssetCatalog nativeCatalog = NativeAssetCatalog
                .load(server.getResourceManager())
                .bindToCatalog(catalogRoot, buildingIds);
        return overworldLoaded(
                server,
                inspectedBiome,
                inspectedCatalog,
                capitalPlanning,
                structurePolicyRootSha256,
                nativeCatalog);
    }

    /** Entry point for native assets already bound to the staged exact catalog. */
    public NaturalCityPlanningResult overworldLoaded(
            MinecraftServer server,
            BiomeContractResult biomeContract,
            WorldCatalogPinResolver.BoundCatalog catalog,
            CapitalPlanningResult capitalPlanning,
            String structurePolicyRootSha256,
            NativeAssetCatalog nativeCatalog) {
        // An empty Optional means decision sources are built without a structure conflict probe.
        return overworldLoaded(
                server,
                biomeContract,
                catalog,
                capitalPlanning,
                structurePolicyRootSha256,
                nativeCatalog,
                Optional.empty());
    }

    /** Variant that also binds a potential structure conflict probe. */
    public NaturalCityPlanningResult overworldLoaded(
            MinecraftServer server,
            BiomeContractResult biomeContract,
            WorldCatalogPinResolver.BoundCatalog catalog,
            CapitalPlanningResult capitalPlanning,
            String structurePolicyRootSha256,
            NativeAssetCatalog nativeCatalog,
            PotentialStructureConflictProbe conflictProbe) {
        // A null probe is rejected here rather than being treated as absent, which would be
        // Optional.empty().
        return overworldLoaded(
                server,
                biomeContract,
                catalog,
                capitalPlanning,
                structurePolicyRootSha256,
                nativeCatalog,
                Optional.of(Objects.requireNonNull(conflictProbe, "potential structure conflict probe")));
    }

    private NaturalCityPlanningResult overworldLoaded(
            MinecraftServer server,
            BiomeContractResult biomeContract,
            WorldCatalogPinResolver.BoundCatalog catalog,
            CapitalPlanningResult capitalPlanning,
            String structurePolicyRootSha256,
            NativeAssetCatalog nativeCatalog,
            Optional<PotentialStructureConflictProbe> conflictProbe) {
        Objects.requireNonNull(server, "server");
        BiomeContractResult inspectedBiome = Objects.requireNonNull(biomeContract, "biomeContract");
        // Repeats the READY check because the public overloads that take a native catalog reach
        // this method directly.
        if (inspectedBiome.status() != BiomeContractStatus.READY) {
            return startPlanning(
                    server,
                    inspectedBiome,
                    catalog,
                    capitalPlanning,
                    structurePolicyRootSha256);
        }

        // Checked before the probe comparison below, which needs a non-null root to call equals
        // on.
        String structurePolicyRoot = Objects.requireNonNull(
                structurePolicyRootSha256, "structure-policy root");
        Optional<PotentialStructureConflictProbe> inspectedProbe = Objects.requireNonNull(
                conflictProbe, "potential structure conflict probe");
        // A probe prepared for another structure-policy root would certify clearance against the
        // wrong rules, so the mismatch stops startup.
        inspectedProbe.ifPresent(probe -> {
            if (!structurePolicyRoot.equals(probe.structurePolicyRootSha256())) {
                throw new NaturalCityFieldBindingException(
                        "Prepared potential-structure probe differs from the bound structure-policy root");
            }
        });
        WorldCatalogPinResolver.BoundCatalog boundCatalog = Objects.requireNonNull(catalog, "boundCatalog");
        Set<ResourceLocation> buildingIds = catalogBuildingIds(boundCatalog);
        NativeAssetCatalog inspectedNativeCatalog = Objects.requireNonNull(
                nativeCatalog, "catalog-bound native assets");
        String catalogRoot = exactCatalogRoot(boundCatalog);
        // The native catalog must be bound to the same root and to exactly the same building id
        // set as the pinned catalog.
        requireExactCatalogBinding(inspectedNativeCatalog, catalogRoot, buildingIds);

        // The staged snapshot becomes the source of candidates and mission bands, so its signature
        // must equal the exact root.
        CatalogSnapshot snapshot = catalog.snapshot();
        if (!snapshot.signature().equals(catalogRoot)) {
            throw new NaturalCityFieldBindingException(
                    "Staged catalog snapshot differs from the bound catalog root");
        }
        StartupCatalogAssets assets = new StartupCatalogAssets(
                snapshot, inspectedNativeCatalog, inspectedProbe);
        // putIfAbsent makes a second startup for the same server fail instead of replacing the
        // assets of one already in progress.
        synchronized (startupCatalogAssets) {
            if (startupCatalogAssets.putIfAbsent(server, assets) != null) {
                throw new IllegalStateException(
                        "Catalog startup assets are already staged for this natural-city startup");
            }
        }
        // The finally block removes the staged assets whatever the outcome. Removal happens only
        // if this same assets instance is still mapped, so it never removes another call's entry.
        try {
            NaturalCityPlanningResult result = startPlanning(
                    server,
                    inspectedBiome,
                    boundCatalog,
                    capitalPlanning,
                    structurePolicyRoot);
            // Only a READY session records the catalog root, building ids and native asset root
            // that later reload checks compare against. If a binding already exists, the exception
            // propagates after planning has run, and the finally block still clears the staged
            // assets.
            if (result.status() == NaturalCityPlanningStatus.READY) {
                ActiveNativeBinding binding = new ActiveNativeBinding(
                        catalogRoot,
                        buildingIds,
                        inspectedNativeCatalog.assetRootSha256());
                synchronized (activeNativeBindings) {
                    if (activeNativeBindings.putIfAbsent(server, binding) != null) {
                        throw new IllegalStateException(
                                "Native generation is already active for this server");
                    }
                }
            }
            return result;
        } finally {
            synchronized (startupCatalogAssets) {
                startupCatalogAssets.remove(server, assets);
            }
        }
    }

    private NaturalCityPlanningResult startPlanning(
            MinecraftServer server,
            BiomeContractResult biomeContract,
            WorldCatalogPinResolver.BoundCatalog catalog,
            CapitalPlanningResult capitalPlanning,
            String structurePolicyRootSha256) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(catalog, "boundCatalog");
        BiomeContractResult inspectedBiome = Objects.requireNonNull(biomeContract, "biomeContract");
        // The worldgen root is hashed only for a READY contract; otherwise a fixed descriptive
        // text stands in as the root passed to the coordinator.
        String biomeWorldgenRoot = inspectedBiome.status() == BiomeContractStatus.READY
                ? NaturalBiomeWorldgenRoot.sha256(server)
                : "not-evaluated-for-an-inactive-biome-contract";
        Set<ResourceLocation> buildingIds = catalogBuildingIds(catalog);
        // Authoritative V4 means a READY contract and an overworld generator of
        // DtcV4ChunkGenerator that reports it requires a city plan.
        boolean authoritativeV4 = inspectedBiome.status() == BiomeContractStatus.READY
                && server.overworld().getChunkSource().getGenerator() instanceof DtcV4ChunkGenerator generator
                && generator.requiresCityPlan();
        // Legacy root compatibility is loaded only for a READY contract on a generator that is not
        // authoritative V4; in every other case it stays null.
        LegacyNaturalBiomeWorldgenRootCompatibility rootCompatibility =
                inspectedBiome.status() != BiomeContractStatus.READY || authoritativeV4
                        ? null
                        : LegacyNaturalBiomeWorldgenRootCompatibility.load(server.getResourceManager());
        // With no READY contract no roots are captured. V4 accepts only the exact current root,
        // and other generators capture roots that may also accept reviewed legacy roots.
        SurfaceGenerationCompatibility.RuntimeRoots runtimeRoots = inspectedBiome.status() != BiomeContractStatus.READY
                ? null
                : authoritativeV4
                        ? SurfaceGenerationCompatibility.exactCurrent(biomeWorldgenRoot)
                        : SurfaceGenerationCompatibility.capture(server, biomeWorldgenRoot, rootCompatibility);
        // Plain put, so a repeated start for the same server replaces the earlier roots.
        if (runtimeRoots != null) {
            synchronized (generationRoots) {
                generationRoots.put(server, runtimeRoots);
            }
        }
        // The last argument is the root compatibility predicate: the captured runtime roots, or
        // plain string equality when none were captured, so an inactive session accepts only an
        // identical root.
        return coordinator.serverStarted(
                server,
                inspectedBiome,
                exactCatalogRoot(catalog),
                buildingIds,
                biomeWorldgenRoot,
                Objects.requireNonNull(capitalPlanning, "capitalResult"),
                Objects.requireNonNull(structurePolicyRootSha256, "structure-policy root"),
                runtimeRoots == null ? String::equals : runtimeRoots);
    }

    /**
     * Rechecks the native-generation binding and the current worldgen root of a
     * Ready session; a failed check is reported to the coordinator as a null root.
     */
    public NaturalCityPlanningResult verifyWorldgenRoot(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        NaturalCityPlanningResult current = coordinator.requireBound(server);
        // Sessions that are not READY are returned unchanged, without touching resources.
        if (current.status() != NaturalCityPlanningStatus.READY) {
            return current;
        }
        String currentRoot;
        // Any RuntimeException from the native reload check or from hashing becomes a null root,
        // and the coordinator decides the outcome. Errors that are not RuntimeExceptions still
        // propagate.
        try {
            verifyNativeGeneration(server, server.getResourceManager());
            currentRoot = NaturalBiomeWorldgenRoot.sha256(server);
        } catch (RuntimeException error) {
            currentRoot = null;
        }
        return coordinator.verifyWorldgenRoot(server, currentRoot);
    }

    public NaturalCityPlanningResult requireBound(MinecraftServer server) {
        return coordinator.requireBound(server);
    }

    public SurfaceGenerationCompatibility.SurfaceMode requireSurfaceMode(MinecraftServer server) {
        // The surface mode is derived from the root stored in the bound field against the active
        // root of the captured runtime roots.
        String bound = coordinator.requireBound(server).requireField().biomeWorldgenRootSha256();
        synchronized (generationRoots) {
            SurfaceGenerationCompatibility.RuntimeRoots roots =
                    Objects.requireNonNull(generationRoots.get(server), "bound surface generation roots");
            return roots.surfaceMode(bound, roots.active());
        }
    }

    /** Worldgen root compatibility captured for the server's Ready session. */
    BiPredicate<String, String> boundWorldgenRootCompatibility(MinecraftServer server) {
        // Returns the captured runtime roots object itself as the predicate; a session started
        // without a READY contract has none and throws.
        synchronized (generationRoots) {
            return Objects.requireNonNull(
                    generationRoots.get(server), "Ready session lacks reviewed worldgen roots");
        }
    }

    public void serverStopped(MinecraftServer server) {
        // All local per-server state is dropped before the coordinator is told; a null server
        // throws at the second removal, before the coordinator is reached.
        synchronized (generationRoots) {
            generationRoots.remove(server);
        }
        synchronized (startupCatalogAssets) {
            startupCatalogAssets.remove(Objects.requireNonNull(server, "server"));
        }
        synchronized (activeNativeBindings) {
            activeNativeBindings.remove(server);
        }
        coordinator.serverStopped(server);
    }

    void verifyNativeGeneration(MinecraftServer server, ResourceManager resourceManager) {
        ActiveNativeBinding binding;
        // Only the binding lookup is done under the lock; the resource reload below runs without
        // it.
        synchronized (activeNativeBindings) {
            binding = activeNativeBindings.get(Objects.requireNonNull(server, "server"));
        }
        if (binding == null) {
            throw new IllegalStateException(
                    "Ready natural-city session has no active native-generation binding");
        }
        // Reloads native assets from the candidate resources and binds them to the pinned catalog
        // root and ids. The projection root must be unchanged, so any reload that alters native
        // asset content is refused.
        NativeAssetCatalog candidate = NativeAssetCatalog
                .load(Objects.requireNonNull(resourceManager, "candidate resources"))
                .bindToCatalog(binding.catalogRootSha256(), binding.buildingIds());
        if (!binding.nativeAssetRootSha256().equals(candidate.assetRootSha256())) {
            throw new IllegalStateException(
                    "Reload candidate changes the pinned native-generation projection root");
        }
    }

    private StartupCatalogAssets catalogAssetsForStartup(
            MinecraftServer server, Set<ResourceLocation> buildingIds) {
        StartupCatalogAssets assets;
        synchronized (startupCatalogAssets) {
            assets = startupCatalogAssets.get(server);
        }
        if (assets == null) {
            throw new IllegalStateException(
                    "No catalog startup assets are staged for natural-city decisions");
        }
        // The coordinator's building ids must equal the staged snapshot's ids as sets; Set.copyOf
        // also throws on null elements.
        Set<ResourceLocation> staged = assets.snapshot().buildings().stream()
                .map(BuildingDefinition::id)
                .collect(Collectors.toUnmodifiableSet());
        if (!staged.equals(Set.copyOf(buildingIds))) {
            throw new NaturalCityFieldBindingException(
                    "Staged catalog snapshot differs from the coordinator catalog binding");
        }
        // Rechecks that the native catalog is bound to the snapshot signature, as well as to the
        // ids.
        requireExactCatalogBinding(
                assets.nativeCatalog(), assets.snapshot().signature(), buildingIds);
        return assets;
    }

    static NaturalCityChunkDecisionSource selectDecisionSource(
            NaturalCityPlanningCoordinator.DecisionRootMode mode,
            Supplier<? extends NaturalCityChunkDecisionSource> handoffReady,
            Supplier<? extends NaturalCityChunkDecisionSource> acceptedLegacy) {
        NaturalCityPlanningCoordinator.DecisionRootMode inspectedMode =
                Objects.requireNonNull(mode, "decision root mode");
        Supplier<? extends NaturalCityChunkDecisionSource> inspectedHandoff =
                Objects.requireNonNull(handoffReady, "physical decision factory");
        Supplier<? extends NaturalCityChunkDecisionSource> inspectedLegacy =
                Objects.requireNonNull(acceptedLegacy, "legacy decision factory");
        // The switch covers every mode. The three physical root modes build the handoff source and
        // accepted legacy roots build the legacy one, and only the chosen supplier is invoked.
        NaturalCityChunkDecisionSource selected = switch (inspectedMode) {
            case EXACT_CURRENT_ROOT, REVIEWED_PERFORMANCE_ROOT,
                    RETAINED_PHYSICAL_SURFACE_ROOT -> inspectedHandoff.get();
            case ACCEPTED_LEGACY_ROOT -> inspectedLegacy.get();
        };
        // A supplier that returns null fails here instead of handing a null source to the
        // coordinator.
        return Objects.requireNonNull(selected, "selected natural-city decision source");
    }

    private NaturalCityChunkDecisionSource physicalDecisionSource(
            MinecraftServer server,
            NaturalCityField field,
            CapitalLayout capitalLayout,
            MinecraftNaturalBiomeProbe biomeProbe,
            StartupCatalogAssets assets,
            boolean initialPlanCreationAllowed) {
        CityLayoutPolicy layoutPolicy = CityLayoutPolicy.load(server.getResourceManager());
        List candidates = CityBuildingMetadataAdapter.candidates(
                assets.snapshot(), assets.nativeCatalog());
        Map<String, NaturalSettlementPlanner.MissionBand> wildernessMissionBands =
                wildernessMissionBands(assets.snapshot());
        ChunkGenerator effectiveGenerator = server.overworld().getChunkSource().getGenerator();
        boolean authoritativeV4 = effectiveGenerator instanceof DtcV4ChunkGenerator generator
                && generator.requiresCityPlan();
        // Authoritative V4 uses the fixed V4 materialization root. Other generators must pass the
        // materialization contract check against the effective generator and native catalog, which
        // yields the root.
        String nativeMaterializationRoot = authoritativeV4
                ? NaturalBiomeWorldgenRoot.v4MaterializationRootSha256()
                : NaturalCityMaterializationContract.verifyAndRoot(
                        server.getResourceManager(),
                        server.registryAccess(),
                        effectiveGenerator,
                        assets.nativeCatalog());
        // The plan identity combines the field with the layout policy root, native asset root and
        // materialization root, so a change in any of them changes the identity.
        NaturalSettlementPlanIdentity stableIdentity = NaturalSettlementPlanIdentity.from(
                field,
                layoutPolicy.rootSha256(),
                assets.nativeCatalog().assetRootSha256(),
                nativeMaterializationRoot);
        SurfaceGenerationCompatibility.ClassProjection classProjection;
        boolean postapocalypticSurfaceV1;
        // Class projection and surface mode are read together under one lock so both come from the
        // same captured roots.
        synchronized (generationRoots) {
            SurfaceGenerationCompatibility.RuntimeRoots runtimeRoots =
                    Objects.requireNonNull(generationRoots.get(server), "bound generation roots");
            classProjection = runtimeRoots.classProjection(field.biomeWorldgenRootSha256());
            postapocalypticSurfaceV1 = runtimeRoots.surfaceMode(
                    field.biomeWorldgenRootSha256(), runtimeRoots.active())
                    == SurfaceGenerationCompatibility.SurfaceMode.POSTAPOCALYPTIC_SURFACE_V1;
        }
        // With no class projection, or on V4, the authorized projection root equals the native
        // root. Otherwise the materialization contract is verified again with the projection
        // applied.
        String authorizedProjectionRoot = classProjection == null || authoritativeV4
                ? nativeMaterializationRoot
                : NaturalCityMaterializationContract.verifyAndRoot(
                        server.getResourceManager(), server.registryAccess(), effectiveGenerator,
                        assets.nativeCatalog(), classProjection);
        // Accepts a persisted pin only while the active root is the native materialization root.
        // For example, persisted P and active N are accepted when P equals N or P equals the
        // authorized projection root; any other persisted root is refused.
        NaturalSettlementGenerationBinding binding =
                new NaturalSettlementGenerationPinResolver().resolve(
                        new SavedDataNaturalSettlementGenerationPinStorage(server),
                        initialPlanCreationAllowed,
                        stableIdentity,
                        (persisted, active) -> active.equals(nativeMaterializationRoot)
                                && (persisted.equals(active)
                                || persisted.equals(authorizedProjectionRoot)));
        // The repository takes the identity and the creation flag from the resolved binding, not
        // the values passed into this method.
        NaturalSettlementPlanRepository planRepository = new NaturalSettlementPlanRepository(
                new AtomicNaturalSettlementPlanStorage(server),
                binding.identity(),
                binding.allowInitialPlanCreation());
        // Both branches build the same physical resolver; the only difference is whether the
        // staged conflict probe is passed in.
        return assets.conflictProbe()
                .<NaturalCityChunkDecisionSource>map(probe -> new PhysicalNaturalCityDecisionResolver(
                        new NaturalCityPlanner(),
                        new NaturalSettlementPlanner(postapocalypticSurfaceV1, wildernessMissionBands),
                        field,
                        capitalLayout,
                        biomeProbe,
                        layoutPolicy,
                        candidates,
                        probe,
                        planRepository))
                .orElseGet(() -> new PhysicalNaturalCityDecisionResolver(
                        new NaturalCityPlanner(),
                        new NaturalSettlementPlanner(postapocalypticSurfaceV1, wildernessMissionBands),
                        field,
                        capitalLayout,
                        biomeProbe,
                        layoutPolicy,
                        candidates,
                        planRepository));
    }

    static Map<String, NaturalSettlementPlanner.MissionBand> wildernessMissionBands(
            CatalogSnapshot snapshot) {
        // Keys are building ids as strings; a repeated id keeps the last definition's band.
        TreeMap<String, NaturalSettlementPlanner.MissionBand> bands = new TreeMap<>();
        for (BuildingDefinition definition : snapshot.buildings()) {
            try {
                JsonObject root = JsonParser.parseString(
                        definition.sourceJson()).getAsJsonObject();
                JsonObject catalogPolicy =
                        root.getAsJsonObject("catalog_policy");
                JsonArray capabilities = root.getAsJsonArray("mission_capabilities");
                String band = catalogPolicy == null || !catalogPolicy.has("placement_band")
                        ? "" : catalogPolicy.get("placement_band").getAsString();
                // A building counts only with placement_band exactly WILDERNESS, a non-empty
                // mission_capabilities array and both tier fields. For example, WILDERNESS with
                // one capability, quest_tier_min 2 and quest_tier_max 4 yields MissionBand(2, 4).
                if (!"WILDERNESS".equals(band) || capabilities == null || capabilities.isEmpty()
                        || !root.has("quest_tier_min") || !root.has("quest_tier_max")) {
                    continue;
                }
                bands.put(definition.id().toString(), new NaturalSettlementPlanner.MissionBand(
                        root.get("quest_tier_min").getAsInt(),
                        root.get("quest_tier_max").getAsInt()));
            } catch (RuntimeException ignored) {
                // Malformed building metadata is skipped.
            }
        }
        // The returned copy is unmodifiable, and its iteration order is not the TreeMap's sorted
        // order.
        return Map.copyOf(bands);
    }

    private static Set<ResourceLocation> catalogBuildingIds(
            WorldCatalogPinResolver.BoundCatalog catalog) {
        // Duplicate ids collapse into one entry, and a null id throws.
        return catalog.snapshot().buildings().stream()
                .map(BuildingDefinition::id)
                .collect(Collectors.toUnmodifiableSet());
    }

    static void requireExactCatalogBinding(
            NativeAssetCatalog nativeCatalog,
            String catalogRootSha256,
            Set<ResourceLocation> buildingIds) {
        // Both mismatches throw IllegalArgumentException, unlike the snapshot and root checks
        // elsewhere, which throw NaturalCityFieldBindingException.
        if (!nativeCatalog.boundCatalogRootSha256().equals(catalogRootSha256)) {
            throw new IllegalArgumentException(
                    "Shared native asset catalog root differs from the pinned catalog generation");
        }
        // Native entries store ids as strings; parsing them lets the comparison run over
        // ResourceLocation values, and an unparsable id throws.
        Set<ResourceLocation> nativeIds = nativeCatalog.requireCatalogBoundBuildings().stream()
                .map(entry -> ResourceLocation.parse(entry.buildingId()))
                .collect(Collectors.toUnmodifiableSet());
        if (!nativeIds.equals(Set.copyOf(buildingIds))) {
            throw new IllegalArgumentException(
                    "Shared native asset catalog differs from the pinned catalog generation");
        }
    }

    private static long overworldSeed(MinecraftServer server) {
        // A missing overworld throws a NullPointerException with a message instead of failing
        // inside getSeed.
        return Objects.requireNonNull(server.overworld(), "server overworld")
                .getSeed();
    }

    static String exactCatalogRoot(WorldCatalogPinResolver.BoundCatalog catalog) {
        String rootSha256 = catalog.pin().rootSha256();
        // The pin root is the reference; both the descriptor root and the snapshot signature must
        // equal it exactly.
        if (!rootSha256.equals(catalog.descriptor().rootSha256())
                || !rootSha256.equals(catalog.snapshot().signature())) {
            throw new NaturalCityFieldBindingException(
                    "Bound catalog pin, descriptor, and snapshot do not share one exact root");
        }
        return rootSha256;
    }

    private record StartupCatalogAssets(
            CatalogSnapshot snapshot,
            NativeAssetCatalog nativeCatalog,
            Optional<PotentialStructureConflictProbe> conflictProbe) {

        /**
         * Rejects null parts; the probe field must be a non-null Optional, possibly empty.
         */
        private StartupCatalogAssets {
            snapshot = Objects.requireNonNull(snapshot, "catalog snapshot");
            nativeCatalog = Objects.requireNonNull(nativeCatalog, "catalog-bound native assets");
            conflictProbe = Objects.requireNonNull(
                    conflictProbe, "potential structure conflict probe");
        }
    }

    private record ActiveNativeBinding(
            String catalogRootSha256,
            Set<ResourceLocation> buildingIds,
            String nativeAssetRootSha256) {

        private ActiveNativeBinding {
            catalogRootSha256 = Objects.requireNonNull(catalogRootSha256, "catalog root");
            // Set.copyOf stores an unmodifiable copy and throws on a null set or null ids.
            buildingIds = Set.copyOf(buildingIds);
            nativeAssetRootSha256 = Objects.requireNonNull(
                    nativeAssetRootSha256, "native generation root");
        }
    }
}
