/*
 * Captures and rechecks one binding between a server level, a current Cities gateway set (its
 * publication index and readiness capability) and one verified prepared chunk work set. capture
 * rejects a stale source or a capability that points at a different index, and the constructor
 * then cross-checks every world, dimension and root value across the index, capability and
 * prepared-work binding before deriving one combined digest. canonicalRoster is the shared core:
 * it pairs index city entries with publications by city id and yields sorted contract pins, and
 * both construction and requireCurrent depend on it. Later callers use authorizes or matchesInputs
 * to confirm they hold the same work, publication objects and storage root, and requireCurrent to
 * confirm nothing captured was swapped or has drifted.
 */
package com.ixnovik.roadnetwork.publication;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkAssemblyBinding;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkAssemblyFailure;
import com.ixnovik.roadnetwork.materialization.VerifiedPreparedChunkWorkSet;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentCityGatewaySet;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Server-runtime publication authority. It binds exactly one already-current Cities runtime view
 * to one already-verified prepared Road work set. It is a live handle: {@link #capture} validates
 * that exact roster, and {@link #requireCurrent} revalidates it again.
 */
public final class CurrentRoadPlanPublicationAuthority {
    /**
     * Pairs a city id with the contract root the index records for it. The compact constructor
     * rejects an id that is null, longer than 256 characters or not of the lowercase b7_cities:
     * prefixed form, and a root that CanonicalSha256.isSha256 does not accept.
     */
    public record CityContractPin(String cityId, String contractRootSha256) {
        public CityContractPin {
            if (cityId == null || cityId.length() > 256 || !cityId.matches("b7_cities:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("INVALID_PUBLICATION_AUTHORITY_CITY_ID");
            }
            if (!CanonicalSha256.isSha256(contractRootSha256)) {
                throw new IllegalArgumentException("INVALID_PUBLICATION_AUTHORITY_CONTRACT_ROOT");
            }
        }
    }

    private final ServerLevel level;
    private final CurrentCityGatewaySet source;
    private final GatewayPublicationRuntimeReady.Capability ready;
    private final GatewayPublicationIndexV1 index;
    /**
     * Compared by reference in matchesInputs and issuedFor, so only this exact work set instance
     * is authorized.
     */
    private final VerifiedPreparedChunkWorkSet preparedWork;
    /**
     * Held absolute and normalized; every later comparison normalizes the requested path the same
     * way, so /w/./saves and /w/saves compare equal.
     */
    private final Path worldStorageRoot;
    private final long worldSeed;
    private final String worldIdentityRootSha256;
    private final String dimension;
    private final String citiesIndexRootSha256;
    private final String citiesGenerationRootSha256;
    /**
     * Kept in the index's own order, which canonicalRoster requires to already be sorted and
     * duplicate-free.
     */
    private final List<String> plannedCityIds;
    /**
     * Sorted by city id, one pin per planned city, exactly as canonicalRoster produces them.
     */
    private final List<CityContractPin> cityContracts;
    /**
     * Kept as the exact instances from the source, so later checks can compare them by reference
     * and not just by content.
     */
    private final List<VerifiedGatewayPublication> publications;
    private final String preparedWorkSetRootSha256;
    /**
     * Digest over the prepared-work binding's core plan, junction and structure roots; see
     * coreProvenanceRoot.
     */
    private final String coreProvenanceRootSha256;
    /**
     * Combined digest over the storage root, world identity, Cities roots, prepared-work roots and
     * every pin.
     */
    private final String rootSha256;

    /**
     * Reached only through capture. It throws IllegalArgumentException on any mismatch, and
     * capture turns that into an empty result.
     */
    private CurrentRoadPlanPublicationAuthority(
            ServerLevel level,
            CurrentCityGatewaySet source,
            GatewayPublicationRuntimeReady.Capability ready,
            GatewayPublicationIndexV1 index,
            VerifiedPreparedChunkWorkSet preparedWork,
            Path worldStorageRoot,
            String citiesIndexRootSha256,
            String citiesGenerationRootSha256,
            List<String> plannedCityIds,
            List<CityContractPin> cityContracts,
            List<VerifiedGatewayPublication> publications
    ) {
        this.level = Objects.requireNonNull(level, "level");
        this.source = Objects.requireNonNull(source, "source");
        this.ready = Objects.requireNonNull(ready, "ready");
        this.index = Objects.requireNonNull(index, "index");
        this.preparedWork = Objects.requireNonNull(preparedWork, "preparedWork");
        this.worldStorageRoot = Objects.requireNonNull(worldStorageRoot, "worldStorageRoot")
                .toAbsolutePath().normalize();
        this.citiesIndexRootSha256 = requireRoot(citiesIndexRootSha256, "Cities index");
        this.citiesGenerationRootSha256 = requireRoot(citiesGenerationRootSha256, "Cities generation");
        // List.copyOf throws on null elements and freezes the lists, so later edits to the
        // caller's lists cannot change what was validated here.
        this.plannedCityIds = List.copyOf(plannedCityIds);
        this.cityContracts = List.copyOf(cityContracts);
        this.publications = List.copyOf(publications);

        // World identity comes from the index generation; the prepared-work binding is then
        // required to agree with it, not the other way round.
        CityRoadGatewayContractV1.WorldIdentity sourceWorld = index.generation().world();
        PreparedChunkWorkAssemblyBinding binding = preparedWork.binding();
        worldSeed = sourceWorld.worldSeed();
        worldIdentityRootSha256 = requireRoot(sourceWorld.worldIdentityRootSha256(), "world identity");
        dimension = requireDimension(sourceWorld.dimensionId());
        preparedWorkSetRootSha256 = requireRoot(preparedWork.rootSha256(), "prepared work set");
        coreProvenanceRootSha256 = coreProvenanceRoot(preparedWork);

        // Each root must agree three ways: readiness capability, index and prepared-work binding.
        // The work set needs at least one chunk, and its receipt must record no failure and name
        // the same binding and chunk-plan roots. cityContracts is compared with a freshly computed
        // canonical roster, so a list in any other order fails.
        if (ready.index() != index
                || preparedWork.chunkCount() < 1
                || preparedWork.receipt().outcome() != PreparedChunkWorkAssemblyFailure.NONE
                || !preparedWork.receipt().bindingRootSha256().equals(binding.rootSha256())
                || !preparedWork.receipt().chunkPlanRootSha256().equals(preparedWork.chunkPlanRootSha256())
                || binding.worldSeed() != worldSeed
                || !binding.worldIdentityRootSha256().equals(worldIdentityRootSha256)
                || !binding.dimension().equals(dimension)
                || !binding.citiesPublicationIndexRootSha256().equals(citiesIndexRootSha256)
                || !binding.citiesGenerationRootSha256().equals(citiesGenerationRootSha256)
                || !ready.indexRootSha256().equals(citiesIndexRootSha256)
                || !ready.generationRootSha256().equals(citiesGenerationRootSha256)
                || !index.canonicalRootSha256().equals(citiesIndexRootSha256)
                || !index.generation().canonicalRootSha256().equals(citiesGenerationRootSha256)
                || !exactRosterMatches(index, this.publications)
                || !plannedCityIds.equals(index.generation().plannedCityIds())
                || !this.cityContracts.equals(canonicalRoster(index, this.publications))) {
            throw new IllegalArgumentException("CURRENT_ROAD_PLAN_PUBLICATION_AUTHORITY_BINDING_MISMATCH");
        }
        // The pin count is written before the pins, so the number of pins is itself part of the
        // digest; pins follow in sorted city-id order.
        CanonicalSha256 root = new CanonicalSha256(
                        "dtc-road-network:current-road-plan-publication-authority:v1")
                .put(this.worldStorageRoot.toString())
                .put(worldSeed)
                .put(worldIdentityRootSha256)
                .put(dimension)
                .put(citiesIndexRootSha256)
                .put(citiesGenerationRootSha256)
                .put(preparedWorkSetRootSha256)
                .put(coreProvenanceRootSha256)
                .put(this.cityContracts.size());
        this.cityContracts.forEach(pin -> root.put(pin.cityId()).put(pin.contractRootSha256()));
        this.rootSha256 = root.finish();
    }

    /**
     * Captures an authority whose exact level, Cities runtime view, publication-index objects and
     * prepared-work identity are current.
     */
    public static Optional<CurrentRoadPlanPublicationAuthority> capture(
            ServerLevel level,
            CurrentCityGatewaySet source,
            VerifiedPreparedChunkWorkSet preparedWork
    ) {
        // Null inputs give an empty result instead of an exception.
        if (level == null || source == null || preparedWork == null) {
            return Optional.empty();
        }
        try {
            // The source's currency is checked before any of its state is read.
            if (!source.requireCurrent(level)) {
                return Optional.empty();
            }
            GatewayPublicationRuntimeReady.Capability ready = source.ready();
            GatewayPublicationIndexV1 index = source.index();
            // Reference comparison: the capability must hold this very index instance, not an
            // equal copy.
            if (ready.index() != index) {
                return Optional.empty();
            }
            String citiesIndexRoot = index.canonicalRootSha256();
            String citiesGenerationRoot = index.generation().canonicalRootSha256();
            // Cheap rejection before construction; the constructor repeats these checks together
            // with the prepared-work ones.
            if (!ready.indexRootSha256().equals(citiesIndexRoot)
                    || !ready.generationRootSha256().equals(citiesGenerationRoot)
                    || !exactRosterMatches(index, source.publications())) {
                return Optional.empty();
            }
            // The storage root comes from the readiness capability; it is normalized in the
            // constructor.
            CurrentRoadPlanPublicationAuthority authority = new CurrentRoadPlanPublicationAuthority(
                    level,
                    source,
                    ready,
                    index,
                    preparedWork,
                    ready.worldStorageRoot(),
                    citiesIndexRoot,
                    citiesGenerationRoot,
                    index.generation().plannedCityIds(),
                    canonicalRoster(index, source.publications()),
                    source.publications()
            );
            // An authority is returned only if it already passes the same full check that later
            // callers will run.
            return authority.requireCurrent(level) ? Optional.of(authority) : Optional.empty();
        } catch (RuntimeException rejected) {
            // Any runtime failure, including the constructor's IllegalArgumentException or a null
            // element caught by List.copyOf, becomes an empty result.
            return Optional.empty();
        }
    }

    /**
     * Reads everything live from the source again. The level and each captured object are compared
     * by reference and roots and world fields by value. The roster is rebuilt from the source's
     * current publications and must equal the pinned contracts, and those publications must be the
     * same instances. The prepared work's roots are recomputed, so a changed binding shows up as a
     * different provenance digest. Any RuntimeException gives false.
     */
    public boolean requireCurrent(ServerLevel requestedLevel) {
        try {
            CityRoadGatewayContractV1.WorldIdentity world = index.generation().world();
            List<VerifiedGatewayPublication> sourcePublications = source.publications();
            return requestedLevel == level
                    && source.requireCurrent(requestedLevel)
                    && source.ready() == ready
                    && source.index() == index
                    && ready.index() == index
                    && ready.worldStorageRoot().toAbsolutePath().normalize().equals(worldStorageRoot)
                    && ready.indexRootSha256().equals(citiesIndexRootSha256)
                    && ready.generationRootSha256().equals(citiesGenerationRootSha256)
                    && index.canonicalRootSha256().equals(citiesIndexRootSha256)
                    && index.generation().canonicalRootSha256().equals(citiesGenerationRootSha256)
                    && world.worldSeed() == worldSeed
                    && world.worldIdentityRootSha256().equals(worldIdentityRootSha256)
                    && world.dimensionId().equals(dimension)
                    && index.generation().plannedCityIds().equals(plannedCityIds)
                    && exactRosterMatches(index, sourcePublications)
                    && canonicalRoster(index, sourcePublications).equals(cityContracts)
                    && samePublicationObjects(sourcePublications, publications)
                    && preparedWork.rootSha256().equals(preparedWorkSetRootSha256)
                    && coreProvenanceRoot(preparedWork).equals(coreProvenanceRootSha256);
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    public boolean authorizes(
            ServerLevel requestedLevel,
            VerifiedPreparedChunkWorkSet requestedWork,
            List<VerifiedGatewayPublication> requestedPublications,
            Path requestedStorageRoot
    ) {
        // The structural check runs first, and the costlier full currency check runs only when it
        // passes.
        return matchesInputs(requestedWork, requestedPublications, requestedStorageRoot)
                && requireCurrent(requestedLevel);
    }

    /** Structural binding check against the captured inputs, without revalidating currency. */
    public boolean matchesInputs(
            VerifiedPreparedChunkWorkSet requestedWork,
            List<VerifiedGatewayPublication> requestedPublications,
            Path requestedStorageRoot
    ) {
        // Work is matched by reference, a null storage root is refused, and publications must be
        // the same set of instances in any order.
        try {
            return requestedWork == preparedWork
                    && requestedStorageRoot != null
                    && requestedStorageRoot.toAbsolutePath().normalize().equals(worldStorageRoot)
                    && samePublicationObjects(requestedPublications, publications);
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /** Identity comparison against the captured Cities gateway set. */
    public boolean issuedFor(CurrentCityGatewaySet requestedSource) {
        return source == requestedSource;
    }

    public boolean issuedFor(VerifiedPreparedChunkWorkSet requestedWork) {
        return preparedWork == requestedWork;
    }

    public Path worldStorageRoot() {
        return worldStorageRoot;
    }

    public long worldSeed() {
        return worldSeed;
    }

    public String worldIdentityRootSha256() {
        return worldIdentityRootSha256;
    }

    public String dimension() {
        return dimension;
    }

    public String citiesIndexRootSha256() {
        return citiesIndexRootSha256;
    }

    public String citiesGenerationRootSha256() {
        return citiesGenerationRootSha256;
    }

    public List<String> plannedCityIds() {
        return plannedCityIds;
    }

    public List<CityContractPin> cityContracts() {
        return cityContracts;
    }

    public List<VerifiedGatewayPublication> publications() {
        return publications;
    }

    public VerifiedPreparedChunkWorkSet preparedWork() {
        return preparedWork;
    }

    public String preparedWorkSetRootSha256() {
        return preparedWorkSetRootSha256;
    }

    public String coreProvenanceRootSha256() {
        return coreProvenanceRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Returns false unconditionally, as do chunkLoadingAuthorized and materializationAuthorized
     * below: holding this authority grants none of these by itself.
     */
    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Boolean form of canonicalRoster: true only if building the roster throws nothing.
     */
    static boolean exactRosterMatches(
            GatewayPublicationIndexV1 sourceIndex,
            List<VerifiedGatewayPublication> sourcePublications
    ) {
        try {
            canonicalRoster(sourceIndex, sourcePublications);
            return true;
        } catch (RuntimeException rejected) {
            return false;
        }
    }

    /**
     * Throws instead of returning false. Example: planned [a, b], index entries a and b, and
     * publications for a and b whose world fields and contract roots match give pins [(a, rootA),
     * (b, rootB)]. If a publication for b is missing, the key sets differ and
     * INCOMPLETE_READY_CITY_ROSTER is thrown.
     */
    private static List<CityContractPin> canonicalRoster(
            GatewayPublicationIndexV1 sourceIndex,
            List<VerifiedGatewayPublication> sourcePublications
    ) {
        Objects.requireNonNull(sourceIndex, "index");
        Objects.requireNonNull(sourcePublications, "publications");
        // The TreeMap sorts by city id, so the pin order does not depend on the order the index
        // lists its cities.
        TreeMap<String, GatewayPublicationIndexV1.CityEntry> sortedEntries = new TreeMap<>();
        for (GatewayPublicationIndexV1.CityEntry entry : sourceIndex.cities()) {
            Objects.requireNonNull(entry, "city");
            if (sortedEntries.putIfAbsent(entry.cityId(), entry) != null) {
                throw new IllegalArgumentException("DUPLICATE_READY_INDEX_CITY");
            }
        }
        TreeMap<String, VerifiedGatewayPublication> sortedPublications = new TreeMap<>();
        // The identity map catches the same publication object passed twice; the TreeMap catches
        // two distinct objects claiming one city.
        IdentityHashMap<VerifiedGatewayPublication, Boolean> unique = new IdentityHashMap<>();
        for (VerifiedGatewayPublication publication : sourcePublications) {
            Objects.requireNonNull(publication, "publication");
            if (unique.put(publication, Boolean.TRUE) != null
                    || sortedPublications.putIfAbsent(publication.cityId(), publication) != null) {
                throw new IllegalArgumentException("DUPLICATE_READY_PUBLICATION");
            }
        }
        List<String> sourcePlanned = new ArrayList<>(sourceIndex.generation().plannedCityIds());
        List<String> planned = new ArrayList<>(sourcePlanned);
        planned.sort(String::compareTo);
        // The planned list must be non-empty, already ascending, duplicate-free and equal to the
        // index's sorted city ids, and the publication city ids must match the index's. Planned
        // [b, a] fails because its sorted copy [a, b] differs.
        if (sourcePlanned.isEmpty() || !sourcePlanned.equals(planned)
                || new HashSet<>(sourcePlanned).size() != sourcePlanned.size()
                || !sortedEntries.keySet().equals(sortedPublications.keySet())
                || !new ArrayList<>(sortedEntries.keySet()).equals(sourcePlanned)) {
            throw new IllegalArgumentException("INCOMPLETE_READY_CITY_ROSTER");
        }
        ArrayList<CityContractPin> pins = new ArrayList<>(sortedEntries.size());
        for (var entry : sortedEntries.entrySet()) {
            VerifiedGatewayPublication publication = sortedPublications.get(entry.getKey());
            // Each publication must match the index world's seed, identity root and dimension,
            // must report a verified persisted contract, and must carry the contract root recorded
            // in its index entry.
            if (publication == null
                    || publication.worldSeed() != sourceIndex.generation().world().worldSeed()
                    || !publication.worldIdentityRootSha256().equals(
                    sourceIndex.generation().world().worldIdentityRootSha256())
                    || !publication.dimension().equals(sourceIndex.generation().world().dimensionId())
                    || !publication.persistedContractVerified()
                    || !publication.contractRootSha256().equals(entry.getValue().contractRootSha256())) {
                throw new IllegalArgumentException("READY_CONTRACT_ROSTER_MISMATCH");
            }
            pins.add(new CityContractPin(entry.getKey(), entry.getValue().contractRootSha256()));
        }
        return List.copyOf(pins);
    }

    /**
     * True only if candidate holds exactly the instances in expected, in any order. expected must
     * have no nulls or repeats. Equal sizes plus containment without repeats makes the two lists
     * match one to one: with expected [p, q], candidate [q, p] passes and [p, p] fails on the
     * second p.
     */
    private static boolean samePublicationObjects(
            List<VerifiedGatewayPublication> expected,
            List<VerifiedGatewayPublication> candidate
    ) {
        if (expected == null || candidate == null || expected.size() != candidate.size()) {
            return false;
        }
        IdentityHashMap<VerifiedGatewayPublication, Boolean> allowed = new IdentityHashMap<>();
        for (VerifiedGatewayPublication publication : expected) {
            if (publication == null || allowed.put(publication, Boolean.TRUE) != null) {
                return false;
            }
        }
        IdentityHashMap<VerifiedGatewayPublication, Boolean> observed = new IdentityHashMap<>();
        for (VerifiedGatewayPublication publication : candidate) {
            if (!allowed.containsKey(publication) || observed.put(publication, Boolean.TRUE) != null) {
                return false;
            }
        }
        return observed.size() == allowed.size();
    }

    /**
     * Digests fifteen binding roots in a fixed order, so reordering or adding fields changes every
     * authority root. World and Cities roots are left out here because the constructor checks them
     * separately.
     */
    private static String coreProvenanceRoot(VerifiedPreparedChunkWorkSet work) {
        PreparedChunkWorkAssemblyBinding binding = Objects.requireNonNull(work, "work").binding();
        return new CanonicalSha256("dtc-road-network:publication-core-provenance:v1")
                .put(binding.corePlanRootSha256())
                .put(binding.graphRootSha256())
                .put(binding.engineeringRootSha256())
                .put(binding.alignmentRootSha256())
                .put(binding.heightProfileRootSha256())
                .put(binding.surfacePlanRootSha256())
                .put(binding.geometryPolicyRootSha256())
                .put(binding.coreJunctionBindingRootSha256())
                .put(binding.verifiedJunctionTopologyRootSha256())
                .put(binding.junctionSetRootSha256())
                .put(binding.junctionArtifactSha256())
                .put(binding.physicalPlanRootSha256())
                .put(binding.physicalManifestBindingRootSha256())
                .put(binding.structureSetRootSha256())
                .put(binding.structureArtifactSha256())
                .finish();
    }

    /**
     * The label is appended to the reason code, for example
     * INVALID_CURRENT_PUBLICATION_AUTHORITY_ROOT:Cities index.
     */
    private static String requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_CURRENT_PUBLICATION_AUTHORITY_ROOT:" + label);
        }
        return value;
    }

    private static String requireDimension(String value) {
        // Requires namespace:path form: minecraft:overworld passes, while uppercase letters or a
        // missing colon fail.
        if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_CURRENT_PUBLICATION_AUTHORITY_DIMENSION");
        }
        return value;
    }
}
