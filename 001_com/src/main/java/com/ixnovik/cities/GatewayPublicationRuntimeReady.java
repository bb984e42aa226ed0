/*
 * Holds at most one verified gateway READY binding per server object and hands out a Capability
 * that other code uses to check currency and to gather evidence before an external Road write.
 * Publishing writes the index and contracts through the stores, checks where they landed, then
 * reads everything back. Binding existing state checks the contracts against the index first, then
 * does the same read-back. Registry methods share one monitor, which
 * Capability.requireCurrentForIdentity also takes, so binding, revoking and currency checks see a
 * single consistent map. A Capability stays valid only while the registry still maps its server to
 * that exact object.
 */
package com.ixnovik.cities;

import com.ixnovik.cities.city.gateway.AtomicCityRoadGatewayContractV1Store;
import com.ixnovik.cities.city.gateway.AtomicGatewayPublicationIndexV1Store;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.cities.compat.PotentialStructureConflictProbe;

import de.calsator.world.port211.Port211;

import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Server-local publication/open/bind handoff for gateway READY state.
 *
 * <p>Publishing writes the exact index and contracts, then reads them back from disk before binding. Binding
 * existing state uses the same read-back path and requires every exact contract. Missing, changed or
 * mismatching state fails closed.
 */
public final class GatewayPublicationRuntimeReady {
    /**
     * The only instance; every binding lives in its map, so a Capability always checks against
     * this same registry.
     */
    public static final GatewayPublicationRuntimeReady INSTANCE = new GatewayPublicationRuntimeReady();
    /**
     * Bounds the registry: requireBindingInputs needs size below this, so with eight servers bound
     * a ninth bind throws until one is revoked.
     */
    private static final int MAX_ACTIVE_SERVERS = 8;

    // Keyed by server object identity.
    private final Map<Object, Capability> active = new IdentityHashMap<>();

    /**
     * Private so the single INSTANCE owns all bindings.
     */
    private GatewayPublicationRuntimeReady() {
    }

    /**
     * Publishes without a structure probe, so the resulting Capability reports NOT_BOUND policy
     * and UNKNOWN protection evidence.
     */
    Capability publishCompleteAndBind(MinecraftServer server, Path storageRoot,
                                      GatewayPublicationIndexV1 index,
                                      List<CityRoadGatewayContractV1> cityContracts,
                                      AtomicGatewayPublicationIndexV1Store indexStore) {
        var checkedServer = Objects.requireNonNull(server, "server");
        // Passes both the server's data path and the caller's storage root; requireBindingInputs
        // rejects the call unless both normalize to one directory.
        return publishCompleteAndBindForIdentity(checkedServer, Port211.dataPath(checkedServer),
                storageRoot, index, cityContracts, indexStore);
    }

    /** Publish-and-bind path with a live production structure probe. */
    Capability publishCompleteAndBind(MinecraftServer server, Path storageRoot,
                                      GatewayPublicationIndexV1 index,
                                      List<CityRoadGatewayContractV1> cityContracts,
                                      AtomicGatewayPublicationIndexV1Store indexStore,
                                      PotentialStructureConflictProbe structureProbe) {
        // Same as the overload above, but the probe is checked before anything is written.
        var checkedServer = Objects.requireNonNull(server, "server");
        return publishCompleteAndBindForIdentity(checkedServer, Port211.dataPath(checkedServer),
                storageRoot, index, cityContracts, indexStore, structureProbe);
    }

    /** Binds only exact existing READY artifacts; publishes nothing. */
    Optional<Capability> bindExistingComplete(MinecraftServer server, Path storageRoot,
                                              GatewayPublicationIndexV1 index,
                                              List<CityRoadGatewayContractV1> cityContracts,
                                              AtomicGatewayPublicationIndexV1Store indexStore) {
        // Returns empty, without binding, when the index for this generation and root hash cannot
        // be opened; other mismatches throw.
        var checkedServer = Objects.requireNonNull(server, "server");
        return bindExistingCompleteForIdentity(checkedServer, Port211.dataPath(checkedServer),
                storageRoot, index, cityContracts, indexStore);
    }

    /** Binds existing READY artifacts with an explicit live structure-policy producer. */
    Optional<Capability> bindExistingComplete(MinecraftServer server, Path storageRoot,
                                              GatewayPublicationIndexV1 index,
                                              List<CityRoadGatewayContractV1> cityContracts,
                                              AtomicGatewayPublicationIndexV1Store indexStore,
                                              PotentialStructureConflictProbe structureProbe) {
        // Same as the overload above, but it also records a probe that must be live and not
        // capital-planning-only.
        var checkedServer = Objects.requireNonNull(server, "server");
        return bindExistingCompleteForIdentity(checkedServer, Port211.dataPath(checkedServer),
                storageRoot, index, cityContracts, indexStore, structureProbe);
    }

    /**
     * Package-private entry taking any identity object, so the same path runs without a
     * MinecraftServer; the public overloads pass the server itself.
     */
    synchronized Optional<Capability> bindExistingCompleteForIdentity(Object serverIdentity,
                                                                      Path storageRoot,
                                                                      Path liveServerDataPath,
                                                                      GatewayPublicationIndexV1 index,
                                                                      List<CityRoadGatewayContractV1> cityContracts,
                                                                      AtomicGatewayPublicationIndexV1Store indexStore) {
        // Runs before any disk read, so a duplicate binding, a full registry or a mismatched root
        // fails without touching storage.
        var root = requireBindingInputs(serverIdentity, storageRoot, liveServerDataPath, index, indexStore);
        // Only the bind paths rebuild the index from the caller's contracts; publishing leaves
        // that to the store.
        requireCompleteContracts(index, cityContracts);
        // A null probe yields a Capability whose policy binding is NOT_BOUND.
        return readbackAndBind(serverIdentity, root, index, indexStore, null);
    }

    synchronized Optional<Capability> bindExistingCompleteForIdentity(Object serverIdentity,
                                                                      Path storageRoot,
                                                                      Path liveServerDataPath,
                                                                      GatewayPublicationIndexV1 index,
                                                                      List<CityRoadGatewayContractV1> cityContracts,
                                                                      AtomicGatewayPublicationIndexV1Store indexStore,
                                                                      PotentialStructureConflictProbe structureProbe) {
        var root = requireBindingInputs(serverIdentity, storageRoot, liveServerDataPath, index, indexStore);
        requireCompleteContracts(index, cityContracts);
        // The probe is validated after the contract check but before read-back, so a non-live
        // probe stops the bind before any file is opened.
        return readbackAndBind(serverIdentity, root, index, indexStore,
                requireProductionProbe(structureProbe));
    }

    /**
     * Returns a non-empty Capability or throws; unlike the bind paths it never reports absence.
     */
    synchronized Capability publishCompleteAndBindForIdentity(Object serverIdentity,
                                                              Path storageRoot,
                                                              Path liveServerDataPath,
                                                              GatewayPublicationIndexV1 index,
                                                              List<CityRoadGatewayContractV1> cityContracts,
                                                              AtomicGatewayPublicationIndexV1Store indexStore) {
        // Checked first, so a server that is already bound, or a wrong root, is rejected before
        // anything is written to disk.
        var root = requireBindingInputs(serverIdentity, storageRoot, liveServerDataPath, index, indexStore);
        // The contract store is built on the normalized live root, so contracts are written under
        // the same directory the index store was checked against.
        var published = indexStore.publishComplete(index, List.copyOf(
                        Objects.requireNonNull(cityContracts, "contracts")),
                new AtomicCityRoadGatewayContractV1Store(root));
        // Confirms the store wrote to the path it maps this generation to and that the written
        // root hash equals the caller's index; otherwise the bind stops here.
        require(published.path().equals(indexStore.indexPathFor(index.generation()))
                        && published.canonicalRootSha256().equals(index.canonicalRootSha256()),
                "Gateway READY publication address differs from exact index");
        // Right after publishing, an empty open means the written index could not be read back, so
        // it becomes an exception rather than an empty result.
        return readbackAndBind(serverIdentity, root, index, indexStore, null)
                .orElseThrow(() -> new IllegalStateException(
                        "Gateway READY index disappeared on exact readback"));
    }

    /**
     * Probe-checked publish; the order below keeps validation ahead of the write.
     */
    synchronized Capability publishCompleteAndBindForIdentity(Object serverIdentity,
                                                              Path storageRoot,
                                                              Path liveServerDataPath,
                                                              GatewayPublicationIndexV1 index,
                                                              List<CityRoadGatewayContractV1> cityContracts,
                                                              AtomicGatewayPublicationIndexV1Store indexStore,
                                                              PotentialStructureConflictProbe structureProbe) {
        var root = requireBindingInputs(serverIdentity, storageRoot, liveServerDataPath, index, indexStore);
        var contracts = List.copyOf(Objects.requireNonNull(cityContracts, "contracts"));
        // A dead or capital-planning-only probe throws here, before publishComplete, so a rejected
        // call writes nothing.
        var checkedProbe = requireProductionProbe(structureProbe);
        var published = indexStore.publishComplete(index, contracts,
                new AtomicCityRoadGatewayContractV1Store(root));
        require(published.path().equals(indexStore.indexPathFor(index.generation()))
                        && published.canonicalRootSha256().equals(index.canonicalRootSha256()),
                "Gateway READY publication address differs from exact index");
        // The already checked probe is stored in the Capability for later policy and evidence
        // queries.
        return readbackAndBind(serverIdentity, root, index, indexStore, checkedProbe)
                .orElseThrow(() -> new IllegalStateException(
                        "Gateway READY index disappeared on exact readback"));
    }

    /**
     * Shared gate for every probe that a Capability will hold; the returned reference is the one
     * stored.
     */
    private static PotentialStructureConflictProbe requireProductionProbe(PotentialStructureConflictProbe probe) {
        var checkedProbe = Objects.requireNonNull(probe, "live structure probe");
        // Throws when the probe is no longer live; it is called again on each later evidence
        // request, because liveness can lapse after binding.
        checkedProbe.requireLive();
        // Road evidence needs a full structure-policy probe, so one limited to capital planning is
        // refused even when live.
        require(!checkedProbe.isCapitalPlanningOnly(),
                "Road evidence cannot bind a capital-planning-only structure probe");
        return checkedProbe;
    }

    /**
     * Checks preconditions common to all four bind and publish paths and returns the normalized
     * root that every later file access uses.
     */
    private Path requireBindingInputs(Object identity, Path storageRoot,
                                      Path liveServerDataPath,
                                      GatewayPublicationIndexV1 index,
                                      AtomicGatewayPublicationIndexV1Store indexStore) {
        Objects.requireNonNull(identity, "server identity");
        var root = root(storageRoot);
        var liveRoot = root(liveServerDataPath);
        Objects.requireNonNull(index, "index");
        var checkedIndexStore = Objects.requireNonNull(indexStore, "index store");
        // All three roots must agree: caller storage root, live server data path and the index
        // store's world root, compared after absolute normalization.
        require(root.equals(liveRoot) && checkedIndexStore.worldStorageRoot().equals(liveRoot),
                "Gateway READY storage root differs from the live server or index store");
        // One binding per identity: a second bind for the same server fails until revoke removes
        // the first.
        require(!active.containsKey(identity), "Gateway READY is already bound for this server identity");
        // Size is checked after the duplicate test, so an already bound server gets the duplicate
        // message even when the registry is full.
        require(active.size() < MAX_ACTIVE_SERVERS, "Too many live gateway READY bindings");
        return liveRoot;
    }

    /**
     * Recomputes the index from the caller's contracts in the index's own city order and
     * generation, then demands the same canonical root hash.
     */
    private static void requireCompleteContracts(GatewayPublicationIndexV1 index,
                                                 List<CityRoadGatewayContractV1> cityContracts) {
        var contracts = List.copyOf(Objects.requireNonNull(cityContracts, "contracts"));
        var cityIds = index.cities().stream().map(GatewayPublicationIndexV1.CityEntry::cityId).toList();
        // Uses the index's city IDs, not ones taken from the contracts, so a missing, extra or
        // altered contract changes the rebuilt hash.
        var reconstructed = GatewayPublicationIndexV1.fromCompleteContracts(
                index.generation(), cityIds, contracts);
        require(reconstructed.canonicalRootSha256().equals(index.canonicalRootSha256()),
                "Gateway READY contracts differ from the exact complete index");
    }

    /**
     * Reopens the index and every listed contract from disk and registers a Capability only if all
     * of them match exactly.
     */
    private Optional<Capability> readbackAndBind(Object serverIdentity, Path root,
                                                 GatewayPublicationIndexV1 index,
                                                 AtomicGatewayPublicationIndexV1Store indexStore,
                                                 PotentialStructureConflictProbe structureProbe) {
        // Looks the index up by generation and expected root hash; an empty result means nothing
        // matching is stored.
        var opened = indexStore.open(index.generation(), index.canonicalRootSha256());
        if (opened.isEmpty()) {
            // Nothing is registered in this case, so the server stays unbound.
            return Optional.empty();
        }
        var reopenedIndex = opened.orElseThrow();
        // The reopened index must match generation, root hash and the full city list, so the
        // in-memory index the caller passed cannot differ from what is on disk.
        require(reopenedIndex.generation().equals(index.generation())
                        && reopenedIndex.canonicalRootSha256().equals(index.canonicalRootSha256())
                        && reopenedIndex.cities().equals(index.cities()),
                "Gateway READY index changed on exact readback");
        // Rebuilt on the same normalized root the index store was checked against.
        var contractStore = new AtomicCityRoadGatewayContractV1Store(root);
        var exact = new LinkedHashMap<String, CityRoadGatewayContractV1>();
        // Iterates the caller's index, which the check above showed has the same cities as the
        // reopened one.
        for (var city : index.cities()) {
            var contract = contractStore.open(index.generation().world(),
                    city.cityId(), city.contractRootSha256())
                    .orElseThrow(() -> new IllegalStateException(
                            "Gateway READY contract disappeared on readback"));
            // Each contract is checked against the reopened index, not the caller's object, so the
            // check rests on what was read from disk.
            reopenedIndex.requireMatches(contract);
            exact.put(city.cityId(), contract);
        }
        // Map.copyOf gives an immutable map keyed by city ID; later evidence requests look request
        // contracts up in it.
        var capability = new Capability(this, serverIdentity, root, index, Map.copyOf(exact), structureProbe);
        // Registration is the last step, so any throw above leaves the registry unchanged.
        active.put(serverIdentity, capability);
        return Optional.of(capability);
    }

    /**
     * Empty means no READY binding for this server, including after revoke.
     */
    public synchronized Optional<Capability> current(MinecraftServer server) {
        return currentForIdentity(Objects.requireNonNull(server, "server"));
    }

    /**
     * Looks up by identity, so only the same object that was bound finds its Capability.
     */
    synchronized Optional<Capability> currentForIdentity(Object serverIdentity) {
        return Optional.ofNullable(active.get(Objects.requireNonNull(serverIdentity, "server identity")));
    }

    /** Server-local teardown. Old handles fail every later validation. */
    public synchronized void revoke(MinecraftServer server) {
        // After removal, every Capability issued for this server fails requireCurrentForIdentity
        // because the map no longer returns it.
        revokeForIdentity(Objects.requireNonNull(server, "server"));
    }

    /**
     * Removing an identity that was never bound does nothing.
     */
    synchronized void revokeForIdentity(Object serverIdentity) {
        active.remove(Objects.requireNonNull(serverIdentity, "server identity"));
    }

    /**
     * Normalizes a path to absolute form so roots compare equal whatever form the caller used,
     * e.g. "world/../world" and "world" resolve alike.
     */
    private static Path root(Path path) {
        var root = Objects.requireNonNull(path, "world storage root").toAbsolutePath().normalize();
        // Rejects a bare filesystem root such as "/" as a world storage root.
        require(root.getRoot() != null && !root.equals(root.getRoot()),
                "Filesystem root cannot be a gateway world storage root");
        return root;
    }

    /**
     * Every failed condition here becomes IllegalStateException; the record constructors throw
     * IllegalArgumentException instead.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Handle issued for one server identity and one read-back index; it carries the reopened
     * contracts and the optional probe and grants no world access itself.
     */
    public static final class Capability {
        private final GatewayPublicationRuntimeReady owner;
        private final Object serverIdentity;
        private final Path worldStorageRoot;
        private final GatewayPublicationIndexV1 index;
        /**
         * Generation and both root hashes are captured at bind time so requireCurrentForIdentity
         * can compare them against the index it is later given.
         */
        private final GatewayPublicationIndexV1.Generation generation;
        private final String generationRootSha256;
        private final String indexRootSha256;
        private final Map<String, CityRoadGatewayContractV1> contracts;
        private final PotentialStructureConflictProbe structureProbe;

        /**
         * Private, so only readbackAndBind creates handles, after full read-back.
         */
        private Capability(GatewayPublicationRuntimeReady owner,
                           Object serverIdentity,
                           Path worldStorageRoot,
                           GatewayPublicationIndexV1 index,
                           Map<String, CityRoadGatewayContractV1> contracts,
                           PotentialStructureConflictProbe structureProbe) {
            this.owner = owner;
            this.serverIdentity = serverIdentity;
            this.worldStorageRoot = worldStorageRoot;
            this.index = index;
            this.generation = index.generation();
            this.generationRootSha256 = generation.canonicalRootSha256();
            this.indexRootSha256 = index.canonicalRootSha256();
            this.contracts = contracts;
            this.structureProbe = structureProbe;
        }

        public Path worldStorageRoot() {
            return worldStorageRoot;
        }

        public GatewayPublicationIndexV1 index() {
            return index;
        }

        public GatewayPublicationIndexV1.Generation generation() {
            return generation;
        }

        public String generationRootSha256() {
            return generationRootSha256;
        }

        public String indexRootSha256() {
            return indexRootSha256;
        }

        /**
         * Package-private view of the reopened contracts, keyed by city ID.
         */
        Map<String, CityRoadGatewayContractV1> exactContracts() {
            return contracts;
        }

        /**
         * Throws IllegalStateException when the handle is stale; structurePolicyBinding maps the
         * same failure to a value.
         */
        public void requireCurrent(MinecraftServer server, Path worldStorageRoot,
                                   GatewayPublicationIndexV1 index) {
            requireCurrentForIdentity(Objects.requireNonNull(server, "server"),
                    worldStorageRoot, index);
        }

        /**
         * Passes only while the registry still maps this identity to this exact object and the
         * given index is the same object the handle was bound with.
         */
        void requireCurrentForIdentity(Object serverIdentity, Path worldStorageRoot,
                                       GatewayPublicationIndexV1 index) {
            // Same monitor as the registry's synchronized methods, so a concurrent revoke or bind
            // cannot interleave with the check.
            synchronized (owner) {
                // Identity, map entry, index and generation use reference equality, so an equal
                // but distinct index object fails; only the storage root is compared by value
                // after normalization.
                require(this.serverIdentity == serverIdentity
                                && owner.active.get(serverIdentity) == this
                                && this.worldStorageRoot.equals(root(worldStorageRoot))
                                && this.index == index
                                && generation == index.generation()
                                && generationRootSha256.equals(index.generation().canonicalRootSha256())
                                && indexRootSha256.equals(index.canonicalRootSha256()),
                        "Gateway READY capability is stale or belongs to another exact binding");
            }
        }

        /**
         * Non-throwing structure-policy binding; failures map to stale, not-bound or unavailable values.
         * Diagnostic detail is available through {@link #requireCurrent}.
         */
        public StructurePolicyBinding structurePolicyBinding(ServerLevel level) {
            // Turns the live level into server identity, seed and dimension ID, e.g.
            // "minecraft:overworld".
            var liveLevel = Objects.requireNonNull(level, "server level");
            return structurePolicyBindingForIdentity(liveLevel.getServer(), liveLevel.getSeed(),
                    liveLevel.dimension().location().toString());
        }

        /**
         * Decides the status in a fixed order: a stale handle or a seed/dimension mismatch gives
         * stale, no probe gives not-bound, a dead probe gives unavailable.
         */
        StructurePolicyBinding structurePolicyBindingForIdentity(Object serverIdentity, long worldSeed,
                                                                 String dimensionId) {
            // Checks against the handle's own root and index, so in effect this tests identity,
            // registry membership and live world.
            try {
                requireCurrentForIdentity(serverIdentity, worldStorageRoot, index);
                require(worldSeed == generation.world().worldSeed()
                                && Objects.requireNonNull(dimensionId, "live dimension")
                                .equals(generation.world().dimensionId()),
                        "Structure-policy binding differs from the live READY world generation");
            } catch (RuntimeException ignored) {
                // The failure message is dropped here; requireCurrent gives the diagnostic.
                return StructurePolicyBinding.stale();
            }
            // Reached only for a current handle; a handle bound without a probe is never reported
            // as clear.
            if (structureProbe == null) {
                return StructurePolicyBinding.notBound();
            }
            // Liveness is rechecked on every call, so a probe that stopped after binding yields
            // unavailable instead of a stale root.
            try {
                structureProbe.requireLive();
                return StructurePolicyBinding.current(structureProbe.structurePolicyRootSha256());
            } catch (RuntimeException ignored) {
                return StructurePolicyBinding.unavailable();
            }
        }

        /**
         * Evidence for a later external Road write. Ownership comes only from the exact loaded contract's
         * external-deny check. Protection/foreign-influence may become permissive only from the bound probe's
         * complete structure-policy scan; every missing, failed or unknown case denies. No method mutates the
         * world.
         */
        public ExternalRoadEvidence externalRoadEvidence(ServerLevel level,
                                                         CityRoadGatewayContractV1 requestContract,
                                                         ExternalRoadDemand demand) {
            // Reads identity, seed and dimension from the live level, so the demand must name the
            // same world the level is in.
            var liveLevel = Objects.requireNonNull(level, "server level");
            return externalRoadEvidenceForIdentity(liveLevel.getServer(), liveLevel.getSeed(),
                    liveLevel.dimension().location().toString(), requestContract, demand);
        }

        /**
         * Returns stale with UNKNOWN on every axis when the handle, contract or world checks fail;
         * otherwise ownership comes from the stored contract and protection from the probe.
         */
        ExternalRoadEvidence externalRoadEvidenceForIdentity(Object serverIdentity, long worldSeed,
                                                             String dimensionId,
                                                             CityRoadGatewayContractV1 requestContract,
                                                             ExternalRoadDemand demand) {
            // Null arguments throw rather than being mapped to stale evidence.
            Objects.requireNonNull(requestContract, "exact gateway contract");
            Objects.requireNonNull(demand, "external Road demand");
            try {
                // Fails when the handle was revoked or replaced, since the registry no longer
                // returns this object.
                requireCurrentForIdentity(serverIdentity, worldStorageRoot, index);
                // Finds the stored contract by the request's city ID; a city that is not in the
                // bound index gives null and fails below.
                var exact = contracts.get(requestContract.cityPlan().cityId());
                require(exact != null && exact.canonicalRootSha256()
                                .equals(requestContract.canonicalRootSha256()),
                        "Road evidence contract differs from the exact reopened contract");
                // Also checks the request contract against the bound index itself, beyond the
                // root-hash match with the stored copy.
                index.requireMatches(requestContract);
                // The demand, the live level and the bound generation must agree on generation
                // root, seed and dimension.
                require(demand.generationRootSha256().equals(generationRootSha256)
                                && worldSeed == generation.world().worldSeed()
                                && demand.worldSeed() == worldSeed
                                && dimensionId.equals(generation.world().dimensionId())
                                && demand.dimensionId().equals(dimensionId),
                        "Road evidence demand differs from the live READY world generation");
            } catch (RuntimeException e) {
                // The message may be null; stale() then substitutes a default detail.
                return ExternalRoadEvidence.stale(e.getMessage());
            }
            // Not null here, because the try block required a stored contract for this city ID.
            var exactContract = contracts.get(requestContract.cityPlan().cityId());
            // Ownership is decided from the stored contract, not the caller's: a single forbidden
            // cell, e.g. one of 4096, marks the whole demand as owned or reserved.
            var ownership = demand.cells().stream().anyMatch(exactContract::externalWriteForbidden)
                    ? OwnershipEvidence.CITIES_OWNED_OR_RESERVED
                    : OwnershipEvidence.EXTERNAL_TO_CITIES;
            // Without a probe, freshness and ownership are still reported, but protection stays
            // UNKNOWN, so permitsExternalRoadWrite is false.
            if (structureProbe == null) {
                return new ExternalRoadEvidence(EvidenceFreshness.CURRENT, ownership,
                        ProtectionEvidence.UNKNOWN, ForeignInfluenceEvidence.UNKNOWN,
                        "READY epoch has no live production structure-policy producer");
            }
            try {
                structureProbe.requireLive();
                // A one-chunk rectangle; demand cells were already checked to lie in this chunk.
                var rectangle = new PotentialStructureConflictProbe.Rectangle(
                        demand.chunkX(), demand.chunkZ(), demand.chunkX(), demand.chunkZ());
                // Scans only the demand chunk through the bound probe.
                var scan = structureProbe.scan(rectangle);
                // The scan must cover exactly the requested chunk and carry the probe's current
                // policy root; a partial scan or one under another policy counts as unavailable.
                require(scan.requestedChunks().equals(rectangle)
                                && scan.structurePolicyRootSha256().equals(structureProbe.structurePolicyRootSha256()),
                        "Structure-policy scan is incomplete or belongs to another policy");
                // One result sets both axes: blocked means BLOCKED and PRESENT, clear means CLEAR
                // and ABSENT.
                var blocked = scan.blocks(demand.chunkX(), demand.chunkZ());
                return new ExternalRoadEvidence(EvidenceFreshness.CURRENT, ownership,
                        blocked ? ProtectionEvidence.BLOCKED : ProtectionEvidence.CLEAR,
                        blocked ? ForeignInfluenceEvidence.PRESENT : ForeignInfluenceEvidence.ABSENT,
                        blocked
                                ? "complete live structure-policy projection intersects the demand chunk"
                                : "complete live structure-policy projection is clear for the demand chunk");
            } catch (RuntimeException e) {
                // Any probe failure keeps freshness and ownership but leaves protection and
                // influence UNKNOWN, which denies the write.
                return new ExternalRoadEvidence(EvidenceFreshness.CURRENT, ownership,
                        ProtectionEvidence.UNKNOWN, ForeignInfluenceEvidence.UNKNOWN,
                        "live structure-policy evidence unavailable: " + e.getMessage());
            }
        }

        /** Holding this capability grants neither direct world read nor write authority. */
        public boolean authorizesWorldReads() {
            // Constant false; the handle only carries verified state.
            return false;
        }

        /**
         * Constant false; writes still need permitsExternalRoadWrite evidence plus authority
         * outside this class.
         */
        public boolean authorizesWorldWrites() {
            return false;
        }
    }

    /**
     * STALE marks a handle that failed its currency or world checks.
     */
    public enum EvidenceFreshness { CURRENT, STALE }

    /**
     * Only {@code BOUND_CURRENT} carries a policy root; {@code NOT_BOUND} and {@code BOUND_UNAVAILABLE}
     * never mean clear.
     */
    public enum StructurePolicyBindingStatus { NOT_BOUND, BOUND_CURRENT, BOUND_UNAVAILABLE }

    /**
     * UNKNOWN is used only in stale evidence; a current result is always one of the other two.
     */
    public enum OwnershipEvidence {
        EXTERNAL_TO_CITIES, CITIES_OWNED_OR_RESERVED, UNKNOWN
    }

    /**
     * UNKNOWN means no complete scan was available; only CLEAR can permit a write.
     */
    public enum ProtectionEvidence { CLEAR, BLOCKED, UNKNOWN }

    /**
     * Always set together with protection: PRESENT with BLOCKED, ABSENT with CLEAR, UNKNOWN with
     * UNKNOWN.
     */
    public enum ForeignInfluenceEvidence { ABSENT, PRESENT, UNKNOWN }

    /** Exact structure-policy identity of a READY capability. */
    public record StructurePolicyBinding(
            EvidenceFreshness freshness,
            StructurePolicyBindingStatus status,
            Optional<String> structurePolicyRootSha256
    ) {
        /**
         * Enforces three rules: a policy root only with BOUND_CURRENT, BOUND_CURRENT only when
         * CURRENT, and STALE only with BOUND_UNAVAILABLE.
         */
        public StructurePolicyBinding {
            Objects.requireNonNull(freshness, "freshness");
            Objects.requireNonNull(status, "structure-policy binding status");
            structurePolicyRootSha256 = Objects.requireNonNull(
                    structurePolicyRootSha256, "structure-policy root");
            // The root must be 64 lowercase hex characters, so an uppercase or truncated hash is
            // rejected even though present.
            if (status == StructurePolicyBindingStatus.BOUND_CURRENT) {
                if (freshness != EvidenceFreshness.CURRENT || structurePolicyRootSha256.isEmpty()
                        || !structurePolicyRootSha256.orElseThrow().matches("[0-9a-f]{64}")) {
                    throw new IllegalArgumentException(
                            "A current structure-policy binding needs its exact lowercase SHA-256 root");
                }
            } else if (structurePolicyRootSha256.isPresent()) {
                throw new IllegalArgumentException(
                        "Only a current structure-policy binding may expose a policy root");
            }
            // A stale handle cannot claim NOT_BOUND or BOUND_CURRENT, because its probe state is
            // not known.
            if (freshness == EvidenceFreshness.STALE
                    && status != StructurePolicyBindingStatus.BOUND_UNAVAILABLE) {
                throw new IllegalArgumentException(
                        "A stale READY epoch cannot describe a current policy binding state");
            }
        }

        /**
         * Current handle bound without a probe.
         */
        static StructurePolicyBinding notBound() {
            return new StructurePolicyBinding(EvidenceFreshness.CURRENT,
                    StructurePolicyBindingStatus.NOT_BOUND, Optional.empty());
        }

        /**
         * The caller passes the probe's root; the constructor checks its format.
         */
        static StructurePolicyBinding current(String structurePolicyRootSha256) {
            return new StructurePolicyBinding(EvidenceFreshness.CURRENT,
                    StructurePolicyBindingStatus.BOUND_CURRENT,
                    Optional.of(Objects.requireNonNull(structurePolicyRootSha256, "structure-policy root")));
        }

        /**
         * Current handle whose probe failed its liveness check.
         */
        static StructurePolicyBinding unavailable() {
            return new StructurePolicyBinding(EvidenceFreshness.CURRENT,
                    StructurePolicyBindingStatus.BOUND_UNAVAILABLE, Optional.empty());
        }

        /**
         * The only pairing the constructor allows for a stale epoch.
         */
        static StructurePolicyBinding stale() {
            return new StructurePolicyBinding(EvidenceFreshness.STALE,
                    StructurePolicyBindingStatus.BOUND_UNAVAILABLE, Optional.empty());
        }
    }

    /** A bounded single-chunk Road demand. */
    public record ExternalRoadDemand(
            String generationRootSha256,
            long worldSeed,
            String dimensionId,
            int chunkX,
            int chunkZ,
            List<CityRoadGatewayContractV1.BlockPosition> cells
    ) {
        /**
         * A demand must have at least 1 and at most this many cells.
         */
        private static final int MAX_CELLS = 4096;

        /**
         * Validates format and bounds and copies the cell list, so later changes to the caller's
         * list do not alter a checked demand.
         */
        public ExternalRoadDemand {
            Objects.requireNonNull(generationRootSha256, "generation root");
            Objects.requireNonNull(dimensionId, "dimension ID");
            cells = List.copyOf(Objects.requireNonNull(cells, "demand cells"));
            // Generation root must be a lowercase 64-character hex hash and the dimension ID
            // non-blank and at most 256 characters.
            if (!generationRootSha256.matches("[0-9a-f]{64}") || dimensionId.isBlank()
                    || dimensionId.length() > 256 || cells.isEmpty() || cells.size() > MAX_CELLS) {
                throw new IllegalArgumentException("External Road demand is malformed or unbounded");
            }
            // Each cell must fall in the named chunk: floorDiv by 16 maps x = -1 to chunk -1 and x
            // = 31 to chunk 1, so cells at x 0 and 16 cannot share one demand.
            for (var cell : cells) {
                Objects.requireNonNull(cell, "demand cell");
                if (Math.floorDiv(cell.x(), 16) != chunkX || Math.floorDiv(cell.z(), 16) != chunkZ) {
                    throw new IllegalArgumentException(
                            "External Road demand crosses its exact chunk binding");
                }
            }
        }
    }

    /**
     * Four-axis verdict plus a human-readable detail; only CURRENT, EXTERNAL_TO_CITIES, CLEAR and
     * ABSENT together permit a write.
     */
    public record ExternalRoadEvidence(
            EvidenceFreshness freshness,
            OwnershipEvidence ownership,
            ProtectionEvidence protection,
            ForeignInfluenceEvidence foreignInfluence,
            String detail
    ) {
        /**
         * Only checks for nulls; which value combinations occur is decided by the Capability
         * methods that build these.
         */
        public ExternalRoadEvidence {
            Objects.requireNonNull(freshness, "freshness");
            Objects.requireNonNull(ownership, "ownership");
            Objects.requireNonNull(protection, "protection");
            Objects.requireNonNull(foreignInfluence, "foreign influence");
            Objects.requireNonNull(detail, "detail");
        }

        /**
         * Every axis is UNKNOWN, so stale evidence can never permit a write.
         */
        static ExternalRoadEvidence stale(String detail) {
            return new ExternalRoadEvidence(EvidenceFreshness.STALE, OwnershipEvidence.UNKNOWN,
                    ProtectionEvidence.UNKNOWN, ForeignInfluenceEvidence.UNKNOWN,
                    detail == null ? "stale READY epoch" : detail);
        }

        /** All four axes must positively allow an external Road write. */
        public boolean permitsExternalRoadWrite() {
            // Any UNKNOWN, STALE, BLOCKED, PRESENT or owned cell gives false.
            return freshness == EvidenceFreshness.CURRENT
                    && ownership == OwnershipEvidence.EXTERNAL_TO_CITIES
                    && protection == ProtectionEvidence.CLEAR
                    && foreignInfluence == ForeignInfluenceEvidence.ABSENT;
        }

        /**
         * Constant false; the evidence is input to a write decision, not a grant.
         */
        public boolean authorizesWorldWrites() {
            return false;
        }
    }
}
