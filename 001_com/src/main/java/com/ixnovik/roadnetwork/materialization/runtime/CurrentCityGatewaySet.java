/*
 * Builds an immutable, all-or-nothing snapshot of the current Cities gateway publication for one
 * server level and answers lookups against it. resolve first checks the server thread and run
 * state and obtains the READY capability and its index. It then opens and imports every indexed
 * city contract, verifies a flat profile for every endpoint of each import, and constructs the
 * set; any empty lookup, rejection or RuntimeException yields an empty Optional. The constructor
 * checks each profile against its city's contract root and builds a chunk index over first
 * external planes, plus an identity map from each profile to its contract. requireCurrent and
 * matchesLiveLevel recheck that the level, storage root, capability and world generation are still
 * the ones captured, and resolve runs that recheck once more before returning.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.AtomicCityRoadGatewayContractV1Store;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.CityGatewayImporter;
import com.ixnovik.roadnetwork.gateway.ExpectedCityGatewayBinding;
import com.ixnovik.roadnetwork.gateway.FlatGatewayProfileResult;
import com.ixnovik.roadnetwork.gateway.FlatGatewayProfileVerifier;
import com.ixnovik.roadnetwork.gateway.GatewayImportResult;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.persistence.RoadPlanBundleVerificationLimits;
import com.ixnovik.roadnetwork.persistence.RoadPlanCommitAddress;

import de.calsator.world.port211.Port211;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Live, all-or-nothing set of current Cities gateway contracts, persisted Road
 * endpoint bindings, and verified flat gateway profiles.
 *
 * <p>Resolution accepts only if every current city contract imports and every
 * current endpoint has a matching verified flat profile. A single missing or
 * corrupt contract or profile discards the entire set. Rebinding to the exact
 * server/world generation is performed before return.</p>
 */
public final class CurrentCityGatewaySet {

    /**
     * The exact level object this set was resolved for; requireCurrent compares candidates with it
     * by reference.
     */
    private final ServerLevel level;
    /**
     * Capability captured at resolve time; matchesLiveLevel requires the server's current
     * capability to be this same object, so once the capability is replaced the set no longer
     * counts as current.
     */
    private final GatewayPublicationRuntimeReady.Capability ready;
    private final GatewayPublicationIndexV1 index;
    private final List<VerifiedGatewayPublication> publications;
    private final List<VerifiedFlatGatewayProfile> profiles;
    /**
     * Contract per city id, filled by resolve, where a repeated city id aborts resolution, so each
     * id maps to exactly one contract.
     */
    private final Map<String, CityRoadGatewayContractV1> contractsByCity;
    /**
     * Maps each chunk key to the profiles whose first external plane has a surface block in that
     * chunk.
     */
    private final Map<ChunkKey, List<VerifiedFlatGatewayProfile>>
            profilesByFirstExternalChunk;
    /**
     * Keyed by identity, so lookups succeed only for the exact profile instances held in profiles,
     * not for equal copies.
     */
    private final Map<VerifiedFlatGatewayProfile,
            CityRoadGatewayContractV1> contractsByProfile;

    /**
     * Throws IllegalArgumentException when a profile's city has no contract or the profile's
     * publication names a different contract root than the opened contract; resolve catches this
     * as a RuntimeException and returns empty.
     */
    private CurrentCityGatewaySet(ServerLevel level,
                                  GatewayPublicationRuntimeReady.Capability ready,
                                  GatewayPublicationIndexV1 index,
                                  List<VerifiedGatewayPublication> publications,
                                  List<VerifiedFlatGatewayProfile> profiles,
                                  Map<String, CityRoadGatewayContractV1> contracts) {
        this.level = level;
        this.ready = ready;
        this.index = index;
        this.publications = List.copyOf(publications);
        this.profiles = List.copyOf(profiles);
        this.contractsByCity = Map.copyOf(contracts);
        Map<ChunkKey, List<VerifiedFlatGatewayProfile>> indexed =
                new java.util.HashMap<>();
        Map<VerifiedFlatGatewayProfile, CityRoadGatewayContractV1>
                profileContracts = new IdentityHashMap<>();
        for (VerifiedFlatGatewayProfile profile : profiles) {
            CityRoadGatewayContractV1 contract = contractsByCity.get(
                    profile.publication().cityId());
            if (contract == null || !contract.canonicalRootSha256()
                    .equals(profile.publication().contractRootSha256())) {
                throw new IllegalArgumentException(
                        "GATEWAY_PROFILE_CONTRACT_MISMATCH");
            }
            profileContracts.put(profile, contract);
            // Distinct chunks are collected first, so a profile with several cells in one chunk is
            // added to that chunk's list only once.
            Set<ChunkKey> touched = new java.util.HashSet<>();
            for (var cell : profile.endpoint().firstExternalPlane()) {
                touched.add(ChunkKey.containing(
                        cell.surfaceBlock().x(), cell.surfaceBlock().z()));
            }
            for (ChunkKey key : touched) {
                indexed.computeIfAbsent(key, ignored -> new ArrayList<>())
                        .add(profile);
            }
        }
        // Each list is frozen before the map is copied, so firstExternalProfilesIn hands out
        // unmodifiable lists whose order follows the order of profiles.
        indexed.replaceAll((ignored, values) -> List.copyOf(values));
        this.profilesByFirstExternalChunk = Map.copyOf(indexed);
        this.contractsByProfile = profileContracts;
    }

    /**
     * Returns empty rather than throwing for a null level, a call off the server thread, a server
     * that is not running or has stopped, an absent READY capability, or a level that does not
     * match the capability's index.
     */
    public static Optional<CurrentCityGatewaySet> resolve(ServerLevel level) {
        if (level == null) {
            return Optional.empty();
        }
        try {
            MinecraftServer server = level.getServer();
            if (server == null || !server.isSameThread()
                    || !server.isRunning() || server.isStopped()) {
                return Optional.empty();
            }
            GatewayPublicationRuntimeReady.Capability ready =
                    GatewayPublicationRuntimeReady.INSTANCE.current(server)
                            .orElse(null);
            if (ready == null) {
                return Optional.empty();
            }
            GatewayPublicationIndexV1 index = ready.index();
            if (!matchesLiveLevel(level, ready, index)) {
                return Optional.empty();
            }
            CityRoadGatewayContractV1.WorldIdentity world =
                    index.generation().world();
            // The store is rooted at the capability's world storage root; it opens each contract
            // here and is also handed to the importer.
            AtomicCityRoadGatewayContractV1Store contracts =
                    new AtomicCityRoadGatewayContractV1Store(
                            ready.worldStorageRoot());
            List<VerifiedGatewayPublication> publications =
                    new ArrayList<>(index.cities().size());
            Map<String, CityRoadGatewayContractV1> contractsByCity =
                    new java.util.HashMap<>();
            List<VerifiedFlatGatewayProfile> profiles = new ArrayList<>();
            FlatGatewayProfileVerifier flatVerifier =
                    new FlatGatewayProfileVerifier();
            // Caps the total number of verified profiles across all cities, not per city; going
            // past it discards the whole set.
            int maxEndpoints = RoadPlanBundleVerificationLimits.defaults()
                    .maxGatewayEndpoints();
            for (GatewayPublicationIndexV1.CityEntry city : index.cities()) {
                // Each contract is opened with the index's world identity and the root hash the
                // index pins for that city; if it cannot be opened, resolution ends.
                CityRoadGatewayContractV1 contract = contracts.open(
                        world, city.cityId(), city.contractRootSha256())
                        .orElse(null);
                if (contract == null) {
                    return Optional.empty();
                }
                // The result is ignored, so this call can only stop resolution by throwing, and
                // the catch below turns that into an empty result.
                index.requireMatches(contract);
                // The expected binding is built from the index's world identity and this city's
                // pinned contract root.
                GatewayImportResult imported = CityGatewayImporter.importPublished(
                        contracts,
                        new ExpectedCityGatewayBinding(
                                world.worldSeed(),
                                world.dimensionId(),
                                world.minimumY(),
                                world.maximumYExclusive(),
                                world.worldIdentityRootSha256(),
                                city.cityId(),
                                city.contractRootSha256()));
                if (!imported.accepted() || imported.verifiedPublication().isEmpty()) {
                    return Optional.empty();
                }
                VerifiedGatewayPublication publication =
                        imported.verifiedPublication().orElseThrow();
                publications.add(publication);
                // A city id listed twice in the index aborts the whole set rather than letting the
                // later contract replace the earlier one.
                if (contractsByCity.put(city.cityId(), contract) != null) {
                    return Optional.empty();
                }
                for (CityGatewayEndpoint endpoint : publication.endpoints()) {
                    // Checked before each verification, so if the limit were 2, a third endpoint
                    // anywhere in the index would abort resolution.
                    if (profiles.size() >= maxEndpoints) {
                        return Optional.empty();
                    }
                    FlatGatewayProfileResult profile = flatVerifier.verify(
                            publication, endpoint.gatewayId());
                    if (!profile.accepted() || profile.verified().isEmpty()) {
                        return Optional.empty();
                    }
                    profiles.add(profile.verified().orElseThrow());
                }
            }
            // An index whose cities publish no endpoints at all yields no set, because profiles
            // must be non-empty.
            if (publications.size() != index.cities().size()
                    || profiles.isEmpty()) {
                return Optional.empty();
            }
            CurrentCityGatewaySet set = new CurrentCityGatewaySet(
                    level, ready, index, publications, profiles,
                    contractsByCity);
            // The final recheck confirms that the level and capability still match after all the
            // storage and verification work.
            return set.requireCurrent(level) ? Optional.of(set)
                    : Optional.empty();
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    public GatewayPublicationRuntimeReady.Capability ready() {
        return ready;
    }

    public GatewayPublicationIndexV1 index() {
        return index;
    }

    public List<VerifiedGatewayPublication> publications() {
        return publications;
    }

    public List<VerifiedFlatGatewayProfile> profiles() {
        return profiles;
    }

    /** Exact current profiles whose first deterministic external plane touches the chunk. */
    public List<VerifiedFlatGatewayProfile> firstExternalProfilesIn(ChunkKey chunk) {
        // An unknown chunk returns an empty list; a null chunk throws NullPointerException
        // instead.
        return profilesByFirstExternalChunk.getOrDefault(
                Objects.requireNonNull(chunk, "chunk"), List.of());
    }

    /** Finds a gateway profile only for the exact publication objects in this set. */
    public Optional<VerifiedFlatGatewayProfile> profileFor(
            VerifiedGatewayPublication publication, String gatewayId) {
        // Null arguments give empty. The match compares the publication by reference, so an equal
        // publication from another resolve finds nothing; if two profiles share a gateway id, the
        // first in list order wins.
        if (publication == null || gatewayId == null) {
            return Optional.empty();
        }
        return profiles.stream()
                .filter(profile -> profile.publication() == publication
                        && profile.endpoint().gatewayId().equals(gatewayId))
                .findFirst();
    }

    /**
     * Returns empty for null or for any profile instance not held by this set, because the map is
     * keyed by identity.
     */
    public Optional<CityRoadGatewayContractV1> exactContract(
            VerifiedFlatGatewayProfile profile) {
        return Optional.ofNullable(contractsByProfile.get(profile));
    }

    /**
     * Rechecks the exact level, server thread, storage root and world
     * generation of this value.
     */
    public boolean requireCurrent(ServerLevel candidateLevel) {
        // The reference comparison on the level comes first, so a different level object fails
        // even when it has the same dimension.
        return candidateLevel == level && matchesLiveLevel(
                candidateLevel, ready, index);
    }

    /**
     * Cheap guard that a commit address names this set's world seed,
     * dimension and world identity root.
     */
    boolean matchesAddress(RoadPlanCommitAddress expected) {
        // Uses the live level's seed rather than the index's recorded seed; matchesLiveLevel
        // requires the two to be equal, so they agree while the set is current.
        if (expected == null) {
            return false;
        }
        CityRoadGatewayContractV1.WorldIdentity world =
                index.generation().world();
        return level.getSeed() == expected.worldSeed()
                && world.dimensionId().equals(expected.dimension())
                && world.worldIdentityRootSha256().equals(
                        expected.worldIdentityRootSha256());
    }

    /**
     * Returns false instead of throwing for any runtime failure, including one raised by
     * ready.requireCurrent.
     */
    private static boolean matchesLiveLevel(
            ServerLevel candidateLevel,
            GatewayPublicationRuntimeReady.Capability ready,
            GatewayPublicationIndexV1 index) {
        try {
            MinecraftServer server = candidateLevel.getServer();
            if (server == null || !server.isSameThread()
                    || !server.isRunning() || server.isStopped()) {
                return false;
            }
            // The data path is made absolute and normalized before it is compared by equals with
            // the capability's world storage root.
            Path root = Port211.dataPath(server).toAbsolutePath().normalize();
            CityRoadGatewayContractV1.WorldIdentity world =
                    index.generation().world();
            // The result is ignored, so this call can only reject by throwing, and the catch turns
            // that into false.
            ready.requireCurrent(server, root, index);
            // The server's current capability must be the very object captured, and the level must
            // be the overworld whose seed, dimension id and build-height bounds correspond to the
            // index's world identity.
            return GatewayPublicationRuntimeReady.INSTANCE.current(server)
                    .orElse(null) == ready
                    && root.equals(ready.worldStorageRoot())
                    && Level.OVERWORLD.equals(candidateLevel.dimension())
                    && candidateLevel.getSeed() == world.worldSeed()
                    && candidateLevel.dimension().location().toString()
                            .equals(world.dimensionId())
                    && candidateLevel.getMinBuildHeight()
                            == world.minimumY()
                    && candidateLevel.getMaxBuildHeight() - 1
                            == world.maximumYExclusive();
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
