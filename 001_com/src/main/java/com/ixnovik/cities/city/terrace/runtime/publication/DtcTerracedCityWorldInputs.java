/*
 * Captures, on the server thread, one consistent set of the inputs a terraced city plan depends
 * on: the world-pinned catalog and its generation receipt, native assets, material palette, road
 * and functional-block materials, a city policy, and the coarse and exact terrain source
 * descriptors. Agreement between them is checked by comparing their SHA-256 roots. capture builds
 * a fresh-world set with the wide policy, while captureForReopen loads both policies and keeps the
 * one whose derived capital-basis root equals the persisted root. Each accessor of a captured
 * value re-runs requireLive, so use fails after close, off the preparing thread, or once a reload
 * has replaced the server's resource managers; close also releases the coarse context this object
 * owns.
 */
package com.ixnovik.cities.city.terrace.runtime.publication;

import com.ixnovik.cities.DtcCities;
import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogGenerationRepository;
import com.ixnovik.cities.catalog.CatalogGenerationSet;
import com.ixnovik.cities.catalog.WorldCatalogPin;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.materialization.ActiveBlockRegistrySnapshot;
import com.ixnovik.cities.city.materialization.TerracedFunctionalBlockPlan;
import com.ixnovik.cities.city.materialization.TerracedRoadMaterials;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.terrace.TerracedCityPolicy;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;
import com.ixnovik.cities.city.terrain.v2.ExactTerrainSourceDescriptor;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftCoarseSurfaceSource;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftExactTerrainClassifierLifecycle;
import com.ixnovik.cities.city.terrain.v2.NativeMinecraftExactTerrainSourceRoot;
import com.ixnovik.cities.city.terrain.v2.SourceDescriptor;
import com.ixnovik.cities.compat.LostCitiesCompatibility;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.NativeRuntimeModRequirements;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class DtcTerracedCityWorldInputs implements AutoCloseable {
    /**
     * Legacy policy resource; it is only loaded as one of the two reopen candidates.
     */
    static final ResourceLocation CITY_POLICY_ID = ResourceLocation.parse(
        "b7_cities:city_planning/terraced_city_policy.json");
    /**
     * Wide policy resource, used alone for fresh captures and as the second reopen candidate.
     */
    static final ResourceLocation WIDE_CITY_POLICY_ID = ResourceLocation.parse(
        "b7_cities:city_planning/terraced_city_policy_wide_v3.json");
    /**
     * Profile IDs that each decoded policy must declare; loadPolicyResource rejects a policy whose
     * profileId differs from the one paired with its resource.
     */
    private static final String LEGACY_CITY_POLICY_PROFILE = "b7_cities:terraced_cut_fill_v2";
    private static final String WIDE_CITY_POLICY_PROFILE = "b7_cities:terraced_cut_fill_wide_v3";
    /**
     * Size cap for the catalog registry; requireCatalogPack reads one byte past it so that an
     * oversized file can be told apart from one of exactly this size.
     */
    static final int MAX_CATALOG_REGISTRY_BYTES = 1024 * 1024;
    /**
     * Pack ID that requireCitiesPack demands from both the resource's source pack ID and its
     * known-pack info.
     */
    private static final String CITIES_PACK =
        "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";

    /**
     * Thread that ran the constructor; requireThread compares the current thread against it by
     * identity.
     */
    private final Thread thread;
    private final MinecraftServer server;
    /**
     * The two resource managers are held so requireLive can compare them by identity with the
     * server's current ones and detect a reload.
     */
    private final ResourceManager reload;
    private final ReloadableServerResources reloadable;
    private final NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier;
    private final PotentialStructureConflictProbe structureProbe;
    private final NativeMinecraftCoarseSurfaceSource.Context coarseContext;
    private final SourceDescriptor coarseDescriptor;
    private final WorldCatalogPinResolver.BoundCatalog boundCatalog;
    private final CatalogGenerationSet.GenerationReceipt generationReceipt;
    /**
     * Pack that served the hash-checked catalog registry; lookupBoundResource rejects any other
     * input whose source is not this same pack instance.
     */
    private final PackResources sourcePack;
    private final NativeAssetCatalog nativeAssets;
    private final ActiveBlockRegistrySnapshot registry;
    private final TerraceMaterialPalette palette;
    private final TerracedRoadMaterials.Resolved roads;
    private final TerracedFunctionalBlockPlan.PreparedMaterials materials;
    private final TerracedCityPolicy cityPolicy;
    private final NativeMinecraftExactTerrainSourceRoot.Receipt exactTerrainSource;
    private final TerracedWorldPinIdentity worldPinIdentity;
    /**
     * Shared by reference with every closure from detachedLiveCheck, so setting it in close also
     * fails those checks.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Step order matters: sourcePack must be set before any bound lookup, and nativeAssets,
     * registry, palette and exactTerrainSource must all be assigned before worldPinForPolicy runs,
     * because it reads them, including from inside the reopen selection lambda.
     */
    private DtcTerracedCityWorldInputs(
        MinecraftServer server,
        NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
        PotentialStructureConflictProbe structureProbe,
        NativeMinecraftCoarseSurfaceSource.Context coarseContext,
        CapitalSettlementLayout admittedLayout,
        String admittedCapitalBasisRootSha256) {
        this.thread = Thread.currentThread();
        this.server = server;
        this.classifier = classifier;
        this.structureProbe = structureProbe;
        this.coarseContext = coarseContext;
        this.reload = Objects.requireNonNull(server.getResourceManager(), "actual reload resources");
        this.reloadable = Objects.requireNonNull(
            server.getServerResources().managers(), "actual server-data resources");
        this.coarseDescriptor = coarseContext.descriptor();
        this.boundCatalog = DtcCities.requireBoundWorldCatalog(server);
        this.generationReceipt = DtcCities.requireBoundCatalogGeneration(server);
        // Both checks must pass together: the receipt must describe exactly the bound catalog
        // snapshot, and the world pin must match the receipt's descriptor.
        this.generationReceipt.requireExactSnapshot(this.boundCatalog.snapshot());
        require(this.boundCatalog.pin().exactlyMatches(this.generationReceipt.descriptor()),
            "Terraced inputs require the exact world-pinned catalog generation");
        Resource registry = reload.getResource(CatalogGenerationRepository.REGISTRY_ID)
                .orElseThrow(() -> new IllegalStateException("Missing source catalog generation registry"));
        // Hashes the registry bytes against the receipt and returns that resource's pack, which
        // then anchors every later source-bound lookup.
        this.sourcePack = requireCatalogPack(registry, this.generationReceipt.registrySha256());
        // NativeAssetCatalog.load reads from the full manager, so this first confirms that the
        // resolved index resource comes from the bound pack.
        requireBoundResource(NativeAssetCatalog.INDEX_ID);
        // Binds the assets to the pinned catalog root and to the set of building IDs in the bound
        // snapshot; Set.copyOf collapses repeated IDs into one entry.
        this.nativeAssets = NativeAssetCatalog.load(reload).bindToCatalog(
            this.boundCatalog.pin().rootSha256(),
            Set.copyOf(this.boundCatalog.snapshot().buildings().stream()
                .map(BuildingDefinition::id)
                .toList()));
        NativeRuntimeModRequirements.requireInstalled(nativeAssets);
        requireBoundResource(TerraceMaterialPalette.RESOURCE_ID);
        this.palette = TerraceMaterialPalette.load(reload);
        requireBoundResource(TerracedRoadMaterials.RESOURCE_ID);
        // One selection call yields the registry snapshot, resolved roads and prepared materials,
        // which the next check requires to share registry and palette roots.
        TerracedFunctionalBlockPlan.PreparedSelection selection =
            TerracedFunctionalBlockPlan.prepareSelection(
                this.palette, TerracedRoadMaterials.load(reload));
        this.registry = selection.registry();
        this.roads = selection.roads();
        this.materials = selection.materials();
        require(this.registry.rootSha256().equals(this.roads.activeRegistryRootSha256())
            && this.registry.rootSha256().equals(this.materials.activeRegistryRootSha256())
            && this.palette.rootSha256().equals(this.materials.paletteRootSha256()),
            "Cold terraced material inputs differ from their registry or palette source");
        // A null layout means a fresh world, which needs only the wide policy; a reopen loads both
        // candidates here and chooses between them after the exact terrain is captured.
        List<TerracedCityPolicy> policies = admittedLayout == null
            ? List.of(loadFreshPolicy(this::lookupBoundResource))
            : loadReopenPolicyCandidates(this::lookupBoundResource);
        this.exactTerrainSource = NativeMinecraftExactTerrainSourceRoot.capture(
            server, this.classifier, coarseContext);
        ExactTerrainSourceDescriptor exact = this.exactTerrainSource.descriptor();
        // The exact and coarse descriptors must agree on seed, dimension, height range and
        // classifier root; the last clause compares two roots within the coarse descriptor itself.
        require(exact.worldSeed() == this.coarseDescriptor.worldSeed()
                && exact.dimensionId().equals(this.coarseDescriptor.dimensionId())
                && exact.minimumY() == this.coarseDescriptor.minimumY()
                && exact.maximumYExclusive() == this.coarseDescriptor.maximumYExclusive()
                && exact.classifierRootSha256().equals(this.coarseDescriptor.classifierRootSha256())
                && this.coarseDescriptor.generatorRootSha256()
                    .equals(this.coarseDescriptor.settingsRootSha256()),
            "Cold coarse/exact source world or classifier identities differ");
        if (admittedLayout == null) {
            this.cityPolicy = policies.getFirst();
        } else {
            // The lambda derives a capital-basis root per candidate from a world pin built with
            // that candidate and the persisted layout.
            this.cityPolicy = selectReopenPolicy(
                policies,
                admittedCapitalBasisRootSha256,
                policy -> DtcTerracedCapitalPlanningBasisFactory.create(
                        worldPinForPolicy(policy), policy, admittedLayout)
                    .rootSha256());
        }
        // The pin identity is rebuilt with the chosen policy, so its policy root always matches
        // cityPolicy.
        this.worldPinIdentity = worldPinForPolicy(this.cityPolicy);
        // Final check that no reload or owner change happened while construction was running.
        requireLive();
    }

    /**
     * Fresh-world entry point: no persisted layout, so the wide policy is used.
     */
    public static DtcTerracedCityWorldInputs capture(
        MinecraftServer server,
        NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
        PotentialStructureConflictProbe structureProbe) {
        return captureSelected(server, classifier, structureProbe, null, null);
    }

    /**
     * Reopen entry point; both persisted values are mandatory, and the policy is then picked by
     * matching the binding root.
     */
    public static DtcTerracedCityWorldInputs captureForReopen(
        MinecraftServer server,
        NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
        PotentialStructureConflictProbe structureProbe,
        CapitalSettlementLayout admittedLayout,
        String admittedCapitalBasisRootSha256) {
        Objects.requireNonNull(admittedLayout, "persisted capital settlement layout");
        Objects.requireNonNull(admittedCapitalBasisRootSha256, "persisted capital-basis binding root");
        return captureSelected(
            server,
            classifier,
            structureProbe,
            admittedLayout,
            admittedCapitalBasisRootSha256);
    }

    /**
     * Shared path for both entry points: validates arguments, prepares the coarse context, and
     * closes that context again if construction throws, since no caller would ever receive it.
     */
    private static DtcTerracedCityWorldInputs captureSelected(
        MinecraftServer server,
        NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifier,
        PotentialStructureConflictProbe structureProbe,
        CapitalSettlementLayout admittedLayout,
        String admittedCapitalBasisRootSha256) {
        Objects.requireNonNull(server, "actual terraced server");
        Objects.requireNonNull(classifier, "actual classifier snapshot");
        Objects.requireNonNull(structureProbe, "actual active structure probe");
        // Both reopen values or neither; exactly one of them being null is rejected.
        require((admittedLayout == null) == (admittedCapitalBasisRootSha256 == null),
            "Reopen layout and capital-basis binding root must be supplied together");
        require(server.isSameThread(),
            "Terraced world inputs must be prepared on the server thread");
        NativeMinecraftCoarseSurfaceSource.Context coarse =
            NativeMinecraftCoarseSurfaceSource.prepareContext(
                server, classifier, structureProbe);
        try {
            return new DtcTerracedCityWorldInputs(
                server,
                classifier,
                structureProbe,
                coarse,
                admittedLayout,
                admittedCapitalBasisRootSha256);
        } catch (Error | RuntimeException error) {
            // The construction failure stays the thrown exception, and a failure from close is
            // attached to it as suppressed.
            try {
                coarse.close();
            } catch (Error | RuntimeException suppressed) {
                // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException,
                // so the same object is never attached to itself.
                if (suppressed != error) {
                    error.addSuppressed(suppressed);
                }
            }
            throw error;
        }
    }

    static TerracedCityPolicy loadPolicy(
        Function<ResourceLocation, Optional<Resource>> resources) {
        return loadPolicyResource(
            CITY_POLICY_ID, LEGACY_CITY_POLICY_PROFILE, resources);
    }

    static TerracedCityPolicy loadFreshPolicy(
        Function<ResourceLocation, Optional<Resource>> resources) {
        return loadPolicyResource(
            WIDE_CITY_POLICY_ID, WIDE_CITY_POLICY_PROFILE, resources);
    }

    /**
     * Rejecting identical roots keeps the two candidates distinguishable, which selectReopenPolicy
     * also requires.
     */
    static List<TerracedCityPolicy> loadReopenPolicyCandidates(
        Function<ResourceLocation, Optional<Resource>> resources) {
        Function<ResourceLocation, Optional<Resource>> lookup =
            Objects.requireNonNull(resources, "terraced policy lookup");
        TerracedCityPolicy legacy = loadPolicy(lookup);
        TerracedCityPolicy fresh = loadFreshPolicy(lookup);
        require(!legacy.rootSha256().equals(fresh.rootSha256()),
            "Terraced reopen policies must have distinct source roots");
        return List.of(legacy, fresh);
    }

    /**
     * Picks the only candidate whose derived root equals the persisted one. For example, if legacy
     * derives X, wide derives Y and the persisted root is Y, wide is chosen. If both derive Y, it
     * fails as multiple matches; if neither does, it fails as no match.
     */
    static TerracedCityPolicy selectReopenPolicy(
        List<TerracedCityPolicy> policies,
        String admittedCapitalBasisRootSha256,
        Function<TerracedCityPolicy, String> capitalBasisRootSha256) {
        // List.copyOf rejects null elements and makes the size check below independent of later
        // changes to the caller's list.
        List<TerracedCityPolicy> candidates = List.copyOf(
            Objects.requireNonNull(policies, "source-bound terraced reopen policies"));
        String admitted = Objects.requireNonNull(
            admittedCapitalBasisRootSha256, "persisted capital-basis binding root");
        Function<TerracedCityPolicy, String> basisRoot = Objects.requireNonNull(
            capitalBasisRootSha256, "exact capital-basis binding factory");
        require(candidates.size() == 2
                && candidates.stream()
                    .map(TerracedCityPolicy::rootSha256)
                    .distinct()
                    .count() == 2L,
            "Terraced reopen requires exactly two distinct source-bound policy candidates");
        // Accepts only 64 lowercase hex characters, the text form of a SHA-256 digest.
        require(admitted.matches("[0-9a-f]{64}"),
            "Persisted capital-basis binding root is not SHA-256");
        TerracedCityPolicy selected = null;
        for (TerracedCityPolicy candidate : candidates) {
            // Every candidate is evaluated, even after a match, so a second match is detected
            // rather than ignored.
            String derived = Objects.requireNonNull(
                basisRoot.apply(candidate), "exact capital-basis binding root");
            require(derived.matches("[0-9a-f]{64}"),
                "Derived capital-basis binding root is not SHA-256");
            if (derived.equals(admitted)) {
                require(selected == null,
                    "Persisted capital-basis binding matches multiple terraced policies");
                selected = candidate;
            }
        }
        require(selected != null,
            "Persisted capital-basis binding matches no source-bound terraced policy");
        return selected;
    }

    /**
     * Resolves one policy resource, insists it comes from the Cities pack, decodes it and checks
     * its declared profile.
     */
    private static TerracedCityPolicy loadPolicyResource(
        ResourceLocation resourceId,
        String expectedProfileId,
        Function<ResourceLocation, Optional<Resource>> resources) {
        Resource resource = Objects.requireNonNull(resources, "terraced policy lookup")
            .apply(resourceId)
            .orElseThrow(() -> new IllegalArgumentException(
                "Missing terraced city policy " + resourceId));
        requireCitiesPack(resource);
        try (InputStream stream = resource.open()) {
            TerracedCityPolicy policy =
                TerracedCityPolicy.decode(stream.readNBytes(65_537));
            if (!expectedProfileId.equals(policy.profileId())) {
                throw new IllegalArgumentException(
                    "Wrong terraced city policy profile for " + resourceId);
            }
            return policy;
        } catch (IOException error) {
            throw new IllegalArgumentException(
                "Cannot read the source-bound terraced city policy", error);
        }
    }

    /**
     * Builds the world pin identity from the exact terrain descriptor, catalog pin, native asset
     * root, coarse generator and structure roots, registry, palette, classifier and canonical
     * roots, Lost Cities binding and the given policy's root. The other inputs are fixed, so
     * candidates differ only in the policy root.
     */
    private TerracedWorldPinIdentity worldPinForPolicy(TerracedCityPolicy policy) {
        ExactTerrainSourceDescriptor exact = exactTerrainSource.descriptor();
        WorldCatalogPin pin = boundCatalog.pin();
        return new TerracedWorldPinIdentity(
            exact.worldSeed(),
            exact.dimensionId(),
            exact.minimumY(),
            exact.maximumYExclusive(),
            new TerracedWorldPinIdentity.WorldCatalogPinBinding(
                "dtc-cities-world-catalog-pin-v1",
                pin.catalogId(),
                pin.revision(),
                pin.rootSha256()),
            new TerracedWorldPinIdentity.NativeAssetBinding(
                "b7_cities:native_assets/licensed_buildings_v2",
                nativeAssets.assetRootSha256()),
            new TerracedWorldPinIdentity.BiomeWorldgenBinding(
                "dtc-cities-natural-biome-worldgen-root-v3",
                3,
                coarseDescriptor.generatorRootSha256()),
            coarseContext.structurePolicyRootSha256(),
            registry.rootSha256(),
            palette.rootSha256(),
            exact.classifierRootSha256(),
            exact.canonicalRootSha256(),
            new TerracedWorldPinIdentity.LostCitiesBinding(
                LostCitiesCompatibility.RUNTIME_CONTRACT_ROOT_SHA256,
                coarseContext.materializationRootSha256()),
            policy.rootSha256());
    }

    /**
     * Returns the registry's pack only if the registry is non-empty, within the byte budget, and
     * hashes to the receipt's value.
     */
    static PackResources requireCatalogPack(Resource resource, String registrySha256) {
        requireCitiesPack(Objects.requireNonNull(resource, "actual catalog registry resource"));
        try (InputStream stream = resource.open()) {
            byte[] bytes = stream.readNBytes(MAX_CATALOG_REGISTRY_BYTES + 1);
            // Reading 1,048,577 bytes (cap plus one) means the file is over budget; zero bytes is
            // rejected as well.
            require(bytes.length > 0 && bytes.length <= MAX_CATALOG_REGISTRY_BYTES,
                "Catalog generation registry byte budget exceeded");
            // HexFormat.of() produces lowercase hex, so the receipt's value must also be lowercase
            // to compare equal.
            require(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(bytes)).equals(registrySha256),
                "Actual catalog registry bytes differ from the bound generation receipt");
            return resource.source();
        } catch (IOException error) {
            throw new IllegalStateException("Cannot read source-bound catalog registry", error);
        } catch (NoSuchAlgorithmException error) {
            // Every Java platform must provide SHA-256, so this branch is treated as unreachable.
            throw new AssertionError(error);
        }
    }

    private static void requireCitiesPack(Resource resource) {
        // Rejects the resource unless its source pack ID is the Cities pack and its known-pack
        // info is present with namespace neoforge and that same ID.
        if (!CITIES_PACK.equals(resource.sourcePackId())
                || resource.knownPackInfo()
                    .filter(info -> info.namespace().equals("neoforge")
                        && info.id().equals(CITIES_PACK))
                    .isEmpty()) {
            throw new IllegalArgumentException(
                "Terraced input must come from the built-in Cities pack");
        }
    }

    private Optional<Resource> lookupBoundResource(ResourceLocation resourceId) {
        // Lookups always go through the manager captured at construction, not the server's current
        // one.
        Optional<Resource> resource = reload.getResource(
            Objects.requireNonNull(resourceId, "bound resource ID"));
        // Pack identity is compared with ==, so an equal-looking pack from another reload is still
        // rejected; an absent resource passes through as empty.
        resource.ifPresent(found -> require(found.source() == sourcePack,
            "Terraced input resource belongs to a different catalog source pack: "
                + resourceId));
        return resource;
    }

    private Resource requireBoundResource(ResourceLocation resourceId) {
        return lookupBoundResource(resourceId)
            .orElseThrow(() -> new IllegalStateException(
                "Missing source-bound terraced input " + resourceId));
    }

    /**
     * Backs sourceBoundLookup, so the function handed out re-checks liveness on every call rather
     * than only when it was obtained.
     */
    private Optional<Resource> liveSourceBoundResource(ResourceLocation resourceId) {
        requireLive();
        return lookupBoundResource(resourceId);
    }

    /**
     * Fails on the wrong thread, after close, or once the server's managers, classifier source,
     * structure probe, coarse descriptor or bound catalog and generation no longer match the
     * captured instances.
     */
    public void requireLive() {
        requireThread();
        require(!closed.get() && server.getResourceManager() == reload
                && server.getServerResources().managers() == reloadable,
            "Terraced world inputs are closed or belong to a different reload");
        classifier.requireSource(server, reloadable);
        DtcCities.requireActiveStructureProbe(server, structureProbe);
        require(coarseContext.descriptor() == coarseDescriptor
                && DtcCities.requireBoundWorldCatalog(server) == boundCatalog
                && DtcCities.requireBoundCatalogGeneration(server) == generationReceipt,
            "Terraced world inputs no longer belong to their exact coarse/catalog owners");
    }

    /**
     * Returns a check that skips the thread and server checks, so it can run elsewhere. It
     * captures only the shared closed flag and the classifier, then compares the classifier's
     * binding root with its value at creation.
     */
    Runnable detachedLiveCheck() {
        requireLive();
        AtomicBoolean local = closed;
        NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot localClassifier = classifier;
        String epoch = localClassifier.bindingRootSha256();
        return () -> {
            require(!local.get(), "Detached terraced inputs were closed");
            require(localClassifier.bindingRootSha256().equals(epoch),
                "Detached terraced classifier epoch changed");
            // The closed flag is read again after the epoch comparison, so a close that happens
            // during the check is also reported.
            require(!local.get(), "Detached terraced inputs closed during lifetime check");
        };
    }

    /**
     * Adds an identity check that the caller's server is the one these inputs were captured from.
     */
    public void requireSource(MinecraftServer server) {
        requireLive();
        require(this.server == Objects.requireNonNull(server, "actual preparation server"),
            "Terraced inputs belong to another server");
    }

    private void requireThread() {
        // Both conditions must hold: same thread object as the constructor, and the server still
        // reports it as its own thread.
        require(Thread.currentThread() == thread && server.isSameThread(),
            "Terraced world inputs must remain on their preparing server thread");
    }

    public TerracedWorldPinIdentity worldPinIdentity() {
        requireLive();
        return worldPinIdentity;
    }

    public WorldCatalogPinResolver.BoundCatalog boundCatalog() {
        requireLive();
        return boundCatalog;
    }

    public CatalogGenerationSet.GenerationReceipt generationReceipt() {
        requireLive();
        return generationReceipt;
    }

    public NativeAssetCatalog nativeAssets() {
        requireLive();
        return nativeAssets;
    }

    public ActiveBlockRegistrySnapshot registry() {
        requireLive();
        return registry;
    }

    public TerraceMaterialPalette palette() {
        requireLive();
        return palette;
    }

    public TerracedRoadMaterials.Resolved roads() {
        requireLive();
        return roads;
    }

    public TerracedFunctionalBlockPlan.PreparedMaterials materials() {
        requireLive();
        return materials;
    }

    public TerracedCityPolicy cityPolicy() {
        requireLive();
        return cityPolicy;
    }

    public ExactTerrainSourceDescriptor exactTerrainDescriptor() {
        requireLive();
        return exactTerrainSource.descriptor();
    }

    public NativeMinecraftCoarseSurfaceSource.Context coarseContext() {
        requireLive();
        return coarseContext;
    }

    MinecraftServer server() {
        requireLive();
        return server;
    }

    NativeMinecraftExactTerrainClassifierLifecycle.GenerationSnapshot classifierSnapshot() {
        requireLive();
        return classifier;
    }

    PotentialStructureConflictProbe structureProbe() {
        requireLive();
        return structureProbe;
    }

    /**
     * Returns a lookup that calls requireLive itself, so holding the function does not bypass the
     * liveness rules.
     */
    public Function<ResourceLocation, Optional<Resource>> sourceBoundLookup() {
        requireLive();
        return this::liveSourceBoundResource;
    }

    /**
     * Answers false without calling requireLive, so it can still be called after close.
     */
    public boolean runtimeEligible() {
        return false;
    }

    public boolean authorizesMaterialization() {
        return false;
    }

    @Override
    public void close() {
        // The flag is set before the coarse context is closed, so liveness and detached checks
        // fail from that point even if closing throws.
        requireThread();
        closed.set(true);
        coarseContext.close();
    }

    /**
     * Every precondition failure raised through here is an IllegalStateException carrying the
     * given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
