/*
 * Turns one chunk-load event into a verified, hashed snapshot of the chunk's structure starts, or
 * into a failure result that still carries a receipt. The public capture methods read the event
 * into a LoadedChunkObservation and pass it to the package-level capture. That method runs fixed
 * stages in order: authority and identity checks against the gateway publication, a bounded copy
 * of the start map, registry preflight with piece budgeting, per-start capture through
 * MinecraftStructureStartAdapter, a re-check that the live map did not change, and a sorted hash
 * of all capture roots. One MutableReceipt is threaded through every stage, charging work units
 * and counting progress, and is frozen on whichever return path ends the run.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.neoforge.event.level.ChunkEvent;

/// Admits one productive NeoForge chunk-load event only after the productive Cities authority exists.
public final class NaturalChunkStructureEnumerator {
    /**
     * Proof token passed to VerifiedNaturalChunkStructureCapture.issue; because its constructor is
     * private, instances can only be created inside this top-level class, which keeps the single
     * ISSUE_PROOF.
     */
    static final class CaptureIssueProof
            implements VerifiedNaturalChunkStructureCapture.IssueProof {
        private CaptureIssueProof() {
        }
    }

    private static final CaptureIssueProof ISSUE_PROOF = new CaptureIssueProof();

    /**
     * Placeholder dimension written into receipts when neither the runtime id nor a publication
     * supplies a usable one.
     */
    private static final String UNKNOWN_DIMENSION = "b7_roads:unknown";
    /**
     * Root used for both the world authority and the world scope of a receipt when no publication
     * is supplied.
     */
    private static final String UNBOUND_ROOT =
            new CanonicalSha256("dtc-road-network:unbound-natural-chunk-structure-capture:v1")
                    .finish();
    /**
     * Start-map root recorded on every receipt that ends before the final hash; it uses the same
     * domain tag as the success path with a zero count.
     */
    private static final String EMPTY_MAP_ROOT =
            new CanonicalSha256("dtc-road-network:natural-chunk-structure-start-map:v1")
                    .put(0L)
                    .finish();

    /**
     * Adapter that captures each enumerated structure start; it can be replaced through the
     * package-level constructor.
     */
    private final MinecraftStructureStartAdapter startAdapter;

    public NaturalChunkStructureEnumerator() {
        this(new MinecraftStructureStartAdapter());
    }

    /**
     * Package-level constructor that accepts a different adapter; a null adapter fails at
     * construction rather than during a capture.
     */
    NaturalChunkStructureEnumerator(MinecraftStructureStartAdapter startAdapter) {
        this.startAdapter = Objects.requireNonNull(startAdapter, "startAdapter");
    }

    /**
     * Convenience overload that uses the natural-chunk default start limits and the default
     * capture limits.
     */
    public NaturalChunkStructureCaptureResult capture(
            ChunkEvent.Load event,
            VerifiedGatewayPublication publication) {
        return capture(
                event,
                publication,
                ForeignStructureStartLimits.naturalChunkDefaults(),
                NaturalChunkStructureCaptureLimits.defaults());
    }

    /**
     * Reads the event defensively: a null event, or any runtime exception from the event or level
     * accessors, becomes a PUBLIC_API_FAILURE result instead of propagating, while null limit
     * objects still throw. Failures at this level report chunk (0,0) because the chunk position is
     * not yet known.
     */
    public NaturalChunkStructureCaptureResult capture(
            ChunkEvent.Load event,
            VerifiedGatewayPublication publication,
            ForeignStructureStartLimits startLimits,
            NaturalChunkStructureCaptureLimits limits) {
        Objects.requireNonNull(startLimits, "startLimits");
        Objects.requireNonNull(limits, "limits");
        if (event == null) {
            return topLevelFailure(
                    NaturalChunkStructureCaptureFailure.PUBLIC_API_FAILURE,
                    "chunk load event is null",
                    false,
                    publication,
                    startLimits,
                    limits);
        }
        // Holds the new-chunk flag so that later failure receipts can report it; it stays false if
        // reading the event metadata throws.
        final boolean[] newChunk = new boolean[1];
        final LevelAccessor level;
        try {
            newChunk[0] = event.isNewChunk();
            level = event.getLevel();
        } catch (RuntimeException ignored) {
            return topLevelFailure(
                    NaturalChunkStructureCaptureFailure.PUBLIC_API_FAILURE,
                    "chunk load event metadata is unreadable",
                    false,
                    publication,
                    startLimits,
                    limits);
        }
        // Client levels and other accessors are rejected here; the pattern binding supplies the
        // ServerLevel used below for the thread, identity, seed, dimension and registry reads.
        if (!(level instanceof ServerLevel serverLevel)) {
            return topLevelFailure(
                    NaturalChunkStructureCaptureFailure.NOT_SERVER_LEVEL,
                    "client or non-server chunk event",
                    newChunk[0],
                    publication,
                    startLimits,
                    limits);
        }
        final LoadedChunkObservation observation;
        try {
            // serverThread is false when the server is absent or the call comes from another
            // thread, and sameLevelInstance requires the event chunk to belong to this exact level
            // object. A null chunk gets ChunkKey (0,0) and a null map, and so cannot pass the
            // level-identity check.
            final LevelChunk chunk = Port211.levelChunk(event.getChunk());
            final MinecraftServer server = serverLevel.getServer();
            observation = new RuntimeObservation(
                    server != null && server.isSameThread(),
                    chunk != null && chunk.getLevel() == serverLevel,
                    serverLevel.getSeed(),
                    serverLevel.dimension().location().toString(),
                    serverLevel.registryAccess(),
                    chunk == null
                            ? new ChunkKey(0, 0)
                            : new ChunkKey(chunk.getPos().x, chunk.getPos().z),
                    newChunk[0],
                    chunk == null ? null : chunk.getAllStarts());
        } catch (RuntimeException ignored) {
            return topLevelFailure(
                    NaturalChunkStructureCaptureFailure.PUBLIC_API_FAILURE,
                    "event-supplied chunk metadata is unreadable",
                    newChunk[0],
                    publication,
                    startLimits,
                    limits);
        }
        return capture(observation, publication, startLimits, limits);
    }

    /**
     * Core pipeline over a prepared observation. The observation, both limit objects and the
     * observed chunk key must be non-null, otherwise a NullPointerException is thrown. The receipt
     * is created before any check, so even the first rejection records the limits roots and the
     * world authority root.
     */
    NaturalChunkStructureCaptureResult capture(
            LoadedChunkObservation observation,
            VerifiedGatewayPublication publication,
            ForeignStructureStartLimits startLimits,
            NaturalChunkStructureCaptureLimits limits) {
        Objects.requireNonNull(observation, "observation");
        Objects.requireNonNull(startLimits, "startLimits");
        Objects.requireNonNull(limits, "limits");

        final MutableReceipt receipt = new MutableReceipt(
                observation.newChunk(),
                safeDimension(observation.dimensionId()),
                Objects.requireNonNull(observation.chunk(), "chunk"),
                publication,
                startLimits,
                limits);
        // Checks run in a fixed order, and the first one that fails decides the reported failure:
        // authority, server level, thread, level identity, dimension syntax, seed, dimension
        // equality, registry, then the map.
        if (publication == null) {
            return reject(
                    NaturalChunkStructureCaptureFailure.WORLD_AUTHORITY_UNAVAILABLE,
                    "productive Cities world authority is unavailable",
                    receipt);
        }
        if (!observation.serverLevel()) {
            return reject(
                    NaturalChunkStructureCaptureFailure.NOT_SERVER_LEVEL,
                    "chunk observation is not server-side",
                    receipt);
        }
        if (!observation.serverThread()) {
            return reject(
                    NaturalChunkStructureCaptureFailure.NOT_SERVER_THREAD,
                    "chunk observation is off the server thread",
                    receipt);
        }
        if (!observation.sameLevelInstance()) {
            return reject(
                    NaturalChunkStructureCaptureFailure.LEVEL_IDENTITY_MISMATCH,
                    "event chunk and event level are not identical",
                    receipt);
        }
        final ResourceId dimension;
        try {
            dimension = ResourceId.of(observation.dimensionId());
        } catch (RuntimeException ignored) {
            return reject(
                    NaturalChunkStructureCaptureFailure.INVALID_DIMENSION_ID,
                    "runtime dimension id is invalid",
                    receipt);
        }
        // After parsing, the receipt switches to the canonical dimension string, and that same
        // string must equal publication.dimension().
        receipt.dimension = dimension.toString();
        if (observation.worldSeed() != publication.worldSeed()) {
            return reject(
                    NaturalChunkStructureCaptureFailure.WORLD_SEED_MISMATCH,
                    "runtime seed differs from Cities publication",
                    receipt);
        }
        if (!dimension.toString().equals(publication.dimension())) {
            return reject(
                    NaturalChunkStructureCaptureFailure.DIMENSION_MISMATCH,
                    "runtime dimension differs from Cities publication",
                    receipt);
        }
        final RegistryAccess registryAccess = observation.registryAccess();
        if (registryAccess == null) {
            return reject(
                    NaturalChunkStructureCaptureFailure.STRUCTURE_REGISTRY_MISSING,
                    "runtime registry access is absent",
                    receipt);
        }
        final Map<Structure, StructureStart> sourceMap = observation.startMap();
        if (sourceMap == null) {
            return reject(
                    NaturalChunkStructureCaptureFailure.NULL_START_MAP,
                    "event chunk returned a null structure-start map",
                    receipt);
        }
        final int declaredStarts;
        try {
            declaredStarts = sourceMap.size();
        } catch (RuntimeException ignored) {
            return reject(
                    NaturalChunkStructureCaptureFailure.UNSTABLE_START_MAP,
                    "structure-start map size is unreadable",
                    receipt);
        }
        // The receipt clamps a negative size to zero, but the bound check sees the raw value, so a
        // map reporting a negative size fails as START_COUNT_BUDGET_EXCEEDED.
        receipt.declaredStarts = Math.max(0, declaredStarts);
        if (declaredStarts < 0 || declaredStarts > limits.maxStarts()) {
            return reject(
                    NaturalChunkStructureCaptureFailure.START_COUNT_BUDGET_EXCEEDED,
                    "structure-start map exceeds the per-chunk bound",
                    receipt);
        }
        // Up-front charge of 9 units per declared start plus 1, recorded separately and added on
        // top of the per-step charges below rather than drawn down by them. For 2 starts with 10
        // inspected pieces the run costs 1 initial + 19 reserved + 2 copy + 1 registry + 2
        // preflight + 10 pieces + 6 capture + 2 stability = 43 units; in general it costs 15n + P
        // + 3.
        final int reservedWork = Math.addExact(
                Math.multiplyExact(declaredStarts, 9),
                1);
        if (!receipt.charge(reservedWork)) {
            return workFailure(receipt);
        }
        receipt.registryOperationWorkReservation = reservedWork;

        // Copies the entries into a private list so that later stages iterate a fixed snapshot;
        // any exception during iteration, such as a concurrent modification, maps to
        // UNSTABLE_START_MAP.
        final ArrayList<RawEntry> rawEntries = new ArrayList<>(declaredStarts);
        try {
            for (Map.Entry<Structure, StructureStart> entry : sourceMap.entrySet()) {
                // Stops at the declared count, so an iterator that yields more entries than size()
                // reported cannot grow the copy past it.
                if (rawEntries.size() >= declaredStarts) {
                    return reject(
                            NaturalChunkStructureCaptureFailure.UNSTABLE_START_MAP,
                            "structure-start map exposed surplus entries",
                            receipt);
                }
                if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                    return reject(
                            NaturalChunkStructureCaptureFailure.NULL_START_MAP_ENTRY,
                            "structure-start map contains a null entry",
                            receipt);
                }
                if (!receipt.charge(1L)) {
                    return workFailure(receipt);
                }
                rawEntries.add(new RawEntry(entry.getKey(), entry.getValue()));
                receipt.copiedStarts++;
            }
            // Both the copied count and a fresh size() must match the first size read; a shorter
            // iteration is caught here.
            if (rawEntries.size() != declaredStarts
                    || sourceMap.size() != declaredStarts) {
                return reject(
                        NaturalChunkStructureCaptureFailure.UNSTABLE_START_MAP,
                        "structure-start map changed while copying",
                        receipt);
            }
        } catch (RuntimeException ignored) {
            return reject(
                    NaturalChunkStructureCaptureFailure.UNSTABLE_START_MAP,
                    "structure-start map failed during bounded copy",
                    receipt);
        }

        // One unit pays for the registry lookup.
        if (!receipt.charge(1L)) {
            return workFailure(receipt);
        }
        final Registry<Structure> registry;
        try {
            final Optional<Registry<Structure>> optional =
                    registryAccess.registry(Registries.STRUCTURE);
            if (optional.isEmpty()) {
                return reject(
                        NaturalChunkStructureCaptureFailure.STRUCTURE_REGISTRY_MISSING,
                        "structure registry is absent",
                        receipt);
            }
            registry = optional.orElseThrow();
        } catch (RuntimeException ignored) {
            return reject(
                    NaturalChunkStructureCaptureFailure.STRUCTURE_REGISTRY_MISSING,
                    "structure registry is unreadable",
                    receipt);
        }

        // Preflight charges each start one unit plus its inspected pieces.
        final ArrayList<PreparedEntry> prepared = new ArrayList<>(declaredStarts);
        for (RawEntry entry : rawEntries) {
            final ResourceLocation key;
            final List<StructurePiece> pieces;
            final int pieceCount;
            if (!receipt.charge(1L)) {
                return workFailure(receipt);
            }
            try {
                key = registry.getKey(entry.structure());
                // The key must resolve back to the identical Structure object, so an unregistered
                // structure is rejected, and so is an instance that merely equals a registered
                // one.
                if (key == null || registry.get(key) != entry.structure()) {
                    return reject(
                            NaturalChunkStructureCaptureFailure.UNREGISTERED_MAP_KEY,
                            "structure-start map key is not registered",
                            receipt);
                }
                // The INVALID_START sentinel is exempt from the key match and contributes no
                // pieces; every other start must name the map key as its own structure.
                if (entry.start() != StructureStart.INVALID_START
                        && entry.start().getStructure() != entry.structure()) {
                    return reject(
                            NaturalChunkStructureCaptureFailure.MAP_KEY_START_MISMATCH,
                            key.toString(),
                            receipt);
                }
                pieces = entry.start() == StructureStart.INVALID_START
                        ? null
                        : entry.start().getPieces();
                pieceCount = pieces == null ? 0 : pieces.size();
            } catch (RuntimeException ignored) {
                return reject(
                        NaturalChunkStructureCaptureFailure.PUBLIC_API_FAILURE,
                        "structure-start preflight failed",
                        receipt);
            }
            // Pieces are budgeted only when their count is within the smallest of maxPieces,
            // maxPieceBoundingBoxChecks and 4096; a larger start adds 0 here. For example, limits
            // of 512 and 10000 give a cap of 512, so a 40-piece start adds 40 and a 600-piece
            // start adds 0.
            final long pieceLimit = Math.min(
                    startLimits.maxPieces(),
                    Math.min(startLimits.maxPieceBoundingBoxChecks(), 4096));
            final int inspectedPieceCount = pieceCount <= pieceLimit ? pieceCount : 0;
            final long aggregate;
            try {
                aggregate = Math.addExact(
                        receipt.aggregatePieces,
                        inspectedPieceCount);
            } catch (ArithmeticException ignored) {
                return reject(
                        NaturalChunkStructureCaptureFailure.AGGREGATE_PIECE_BUDGET_EXCEEDED,
                        "aggregate piece count overflowed",
                        receipt);
            }
            if (aggregate > limits.maxAggregatePieces()) {
                return reject(
                        NaturalChunkStructureCaptureFailure.AGGREGATE_PIECE_BUDGET_EXCEEDED,
                        "aggregate piece count exceeds the per-chunk bound",
                        receipt);
            }
            // The same inspected pieces are also charged as work units, so large starts consume
            // both the aggregate piece bound and the work budget.
            if (!receipt.charge(inspectedPieceCount)) {
                return workFailure(receipt);
            }
            receipt.aggregatePieces = aggregate;
            receipt.preflightedStarts++;
            prepared.add(new PreparedEntry(
                    entry.structure(),
                    entry.start(),
                    key.toString()));
        }

        // Rebuilds the world scope from the publication for the adapter and the final receipt,
        // using the same seed and identity root as MutableReceipt's constructor.
        final ForeignStructureWorldScope worldScope = new ForeignStructureWorldScope(
                publication.worldSeed(),
                publication.worldIdentityRootSha256());
        final ResourceKey<Level> dimensionKey;
        try {
            // The key is built from the canonical id that ResourceId already accepted; a parse
            // failure here is still reported as INVALID_DIMENSION_ID.
            dimensionKey = ResourceKey.create(
                    Registries.DIMENSION,
                    ResourceLocation.parse(dimension.toString()));
        } catch (RuntimeException ignored) {
            return reject(
                    NaturalChunkStructureCaptureFailure.INVALID_DIMENSION_ID,
                    "runtime dimension key cannot be reconstructed",
                    receipt);
        }

        final ArrayList<EntryCapture> captures = new ArrayList<>(declaredStarts);
        final Set<String> capturedRoots = new HashSet<>();
        for (PreparedEntry entry : prepared) {
            // Each adapter call costs three units, and captureCalls also counts a call that then
            // throws.
            if (!receipt.charge(3L)) {
                return workFailure(receipt);
            }
            receipt.captureCalls++;
            final CapturedForeignStructureStart capture;
            try {
                capture = startAdapter.captureEnumerated(
                        entry.structure(),
                        entry.start(),
                        registryAccess,
                        dimensionKey,
                        receipt.chunk,
                        worldScope,
                        startLimits);
            } catch (IllegalArgumentException rejected) {
                // Only an IllegalArgumentException whose message contains KEY_MISMATCH is reported
                // as a key/start mismatch; every other exception from the adapter becomes
                // PUBLIC_API_FAILURE.
                final String message = rejected.getMessage();
                return reject(
                        message != null && message.contains("KEY_MISMATCH")
                                ? NaturalChunkStructureCaptureFailure.MAP_KEY_START_MISMATCH
                                : NaturalChunkStructureCaptureFailure.PUBLIC_API_FAILURE,
                        "structure-start capture failed",
                        receipt);
            } catch (RuntimeException ignored) {
                return reject(
                        NaturalChunkStructureCaptureFailure.PUBLIC_API_FAILURE,
                        "structure-start capture failed",
                        receipt);
            }
            // Capture roots must be distinct across entries; if two keys yield the same root, the
            // whole map is treated as unstable.
            if (!capturedRoots.add(capture.rootSha256())) {
                return reject(
                        NaturalChunkStructureCaptureFailure.UNSTABLE_START_MAP,
                        "two map entries produced the same capture root",
                        receipt);
            }
            captures.add(new EntryCapture(entry.keyId(), capture));
        }

        // After all captures, each copied key must still map to the identical start object and the
        // size must be unchanged, so a map edited while the adapter ran is not published.
        try {
            for (RawEntry entry : rawEntries) {
                if (!receipt.charge(1L)) {
                    return workFailure(receipt);
                }
                receipt.stabilityChecks++;
                if (sourceMap.get(entry.structure()) != entry.start()) {
                    return reject(
                            NaturalChunkStructureCaptureFailure.UNSTABLE_START_MAP,
                            "structure-start map entry changed during capture",
                            receipt);
                }
            }
            if (sourceMap.size() != declaredStarts) {
                return reject(
                        NaturalChunkStructureCaptureFailure.UNSTABLE_START_MAP,
                        "structure-start map size changed during capture",
                        receipt);
            }
        } catch (RuntimeException ignored) {
            return reject(
                    NaturalChunkStructureCaptureFailure.UNSTABLE_START_MAP,
                    "structure-start map failed during stability check",
                    receipt);
        }

        // Sorting by key id and then by capture root makes the hash independent of the map's
        // iteration order: two entries hash the same whichever one the map yields first.
        captures.sort(Comparator
                .comparing(EntryCapture::keyId)
                .thenComparing(entry -> entry.capture().rootSha256()));
        // The map root hashes the domain tag, the entry count, and then the key id and capture
        // root of each sorted entry.
        final CanonicalSha256 mapHash = new CanonicalSha256(
                "dtc-road-network:natural-chunk-structure-start-map:v1")
                .put(captures.size());
        captures.forEach(entry -> mapHash
                .put(entry.keyId())
                .put(entry.capture().rootSha256()));
        receipt.startMapRoot = mapHash.finish();
        // Replaces the constructor's value with the root of the scope actually passed to the
        // adapter.
        receipt.worldScopeRoot = worldScope.rootSha256();

        // The receipt is frozen with NONE before issuing, and the same receipt object goes into
        // both the verified capture and the result.
        final NaturalChunkStructureCaptureReceipt successReceipt =
                receipt.freeze(NaturalChunkStructureCaptureFailure.NONE);
        final VerifiedNaturalChunkStructureCapture verified =
                VerifiedNaturalChunkStructureCapture.issue(
                        ISSUE_PROOF,
                        worldScope,
                        dimension,
                        receipt.chunk,
                        receipt.newChunk,
                        receipt.worldAuthorityRoot,
                        receipt.startMapRoot,
                        startLimits,
                        captures.stream().map(EntryCapture::capture).toList(),
                        successReceipt);
        // Success is the only path with a present capture and an empty message.
        return new NaturalChunkStructureCaptureResult(
                Optional.of(verified),
                NaturalChunkStructureCaptureFailure.NONE,
                "",
                successReceipt);
    }

    /**
     * Failure before any observation exists: the dimension comes from the publication when there
     * is one, otherwise UNKNOWN_DIMENSION, and the chunk is always (0,0).
     */
    private static NaturalChunkStructureCaptureResult topLevelFailure(
            NaturalChunkStructureCaptureFailure failure,
            String message,
            boolean newChunk,
            VerifiedGatewayPublication publication,
            ForeignStructureStartLimits startLimits,
            NaturalChunkStructureCaptureLimits limits) {
        final String dimension = publication == null ? UNKNOWN_DIMENSION : publication.dimension();
        return reject(
                failure,
                message,
                new MutableReceipt(
                        newChunk,
                        dimension,
                        new ChunkKey(0, 0),
                        publication,
                        startLimits,
                        limits));
    }

    /**
     * Shared exit for every failed charge.
     */
    private static NaturalChunkStructureCaptureResult workFailure(MutableReceipt receipt) {
        return reject(
                NaturalChunkStructureCaptureFailure.WORK_BUDGET_EXCEEDED,
                "natural chunk structure capture exhausted its work budget",
                receipt);
    }

    /**
     * Every failure ends here: the receipt is frozen with the failure code and whatever counters
     * it has reached, and no capture is attached.
     */
    private static NaturalChunkStructureCaptureResult reject(
            NaturalChunkStructureCaptureFailure failure,
            String message,
            MutableReceipt receipt) {
        final NaturalChunkStructureCaptureReceipt frozen = receipt.freeze(failure);
        return new NaturalChunkStructureCaptureResult(
                Optional.empty(),
                failure,
                message,
                frozen);
    }

    /**
     * Returns the canonical ResourceId text, or UNKNOWN_DIMENSION when the id does not parse (null
     * included), so building a receipt never fails on a bad dimension id.
     */
    private static String safeDimension(String value) {
        try {
            return ResourceId.of(value).toString();
        } catch (RuntimeException ignored) {
            return UNKNOWN_DIMENSION;
        }
    }

    /**
     * Binds the receipt to the whole publication: seed, identity root, dimension, city id and
     * contract root all feed the hash, so a change in any of them gives a different root.
     */
    private static String worldAuthorityRoot(VerifiedGatewayPublication publication) {
        if (publication == null) {
            return UNBOUND_ROOT;
        }
        return new CanonicalSha256(
                "dtc-road-network:foreign-structure-world-authority:v1")
                .put(publication.worldSeed())
                .put(publication.worldIdentityRootSha256())
                .put(publication.dimension())
                .put(publication.cityId())
                .put(publication.contractRootSha256())
                .finish();
    }

    /**
     * Snapshot of a loaded chunk that the core capture consumes; the event path fills it from a
     * live ServerLevel, and other implementations can supply the same fields without an event.
     */
    interface LoadedChunkObservation {
        boolean serverLevel();

        boolean serverThread();

        boolean sameLevelInstance();

        long worldSeed();

        String dimensionId();

        RegistryAccess registryAccess();

        ChunkKey chunk();

        boolean newChunk();

        Map<Structure, StructureStart> startMap();
    }

    /**
     * serverLevel is fixed at true because this record is only built after the ServerLevel pattern
     * match has succeeded.
     */
    private record RuntimeObservation(
            boolean serverThread,
            boolean sameLevelInstance,
            long worldSeed,
            String dimensionId,
            RegistryAccess registryAccess,
            ChunkKey chunk,
            boolean newChunk,
            Map<Structure, StructureStart> startMap) implements LoadedChunkObservation {
        @Override
        public boolean serverLevel() {
            return true;
        }
    }

    /**
     * Map entry as copied, before any registry checks.
     */
    private record RawEntry(Structure structure, StructureStart start) {}

    /**
     * Entry that passed preflight, together with the text of its registry key.
     */
    private record PreparedEntry(
            Structure structure,
            StructureStart start,
            String keyId) {}

    /**
     * Capture paired with the key id used for sorting and hashing.
     */
    private record EntryCapture(
            String keyId,
            CapturedForeignStructureStart capture) {}

    /**
     * Mutable accumulator for one run: counters and roots advance as stages pass, and freeze turns
     * the current state into an immutable receipt at any exit.
     */
    private static final class MutableReceipt {
        private final boolean newChunk;
        private String dimension;
        private final ChunkKey chunk;
        private final String limitsRoot;
        private final String startLimitsRoot;
        private final String worldAuthorityRoot;
        private String worldScopeRoot;
        /**
         * Keeps the empty-map root unless the success path replaces it.
         */
        private String startMapRoot = EMPTY_MAP_ROOT;
        private final long maxWorkUnits;
        private int declaredStarts;
        private int copiedStarts;
        private int preflightedStarts;
        private long aggregatePieces;
        private int captureCalls;
        private int stabilityChecks;
        private int registryOperationWorkReservation;
        /**
         * Starts at 1, so one unit is spent before any charge; a maxWorkUnits of 0 makes every
         * charge fail, even a charge of 0.
         */
        private long workUnits = 1;

        private MutableReceipt(
                boolean newChunk,
                String dimension,
                ChunkKey chunk,
                VerifiedGatewayPublication publication,
                ForeignStructureStartLimits startLimits,
                NaturalChunkStructureCaptureLimits limits) {
            this.newChunk = newChunk;
            this.dimension = dimension;
            this.chunk = chunk;
            this.limitsRoot = limits.rootSha256();
            this.startLimitsRoot = startLimits.canonicalSha256();
            this.worldAuthorityRoot = worldAuthorityRoot(publication);
            this.worldScopeRoot = publication == null
                    ? UNBOUND_ROOT
                    : new ForeignStructureWorldScope(
                            publication.worldSeed(),
                            publication.worldIdentityRootSha256()).rootSha256();
            this.maxWorkUnits = limits.maxWorkUnits();
        }

        /**
         * Compares against the remaining budget instead of adding first, so the sum cannot
         * overflow: with maxWorkUnits 100 and 95 already used, charge(5) succeeds and reaches 100,
         * then charge(1) fails. Negative units are refused, and a refused charge leaves workUnits
         * unchanged.
         */
        private boolean charge(long units) {
            if (units < 0 || units > maxWorkUnits - workUnits) {
                return false;
            }
            workUnits += units;
            return true;
        }

        private NaturalChunkStructureCaptureReceipt freeze(
                NaturalChunkStructureCaptureFailure failure) {
            return NaturalChunkStructureCaptureReceipt.create(
                    failure,
                    newChunk,
                    declaredStarts,
                    copiedStarts,
                    preflightedStarts,
                    aggregatePieces,
                    captureCalls,
                    stabilityChecks,
                    registryOperationWorkReservation,
                    workUnits,
                    dimension,
                    chunk,
                    limitsRoot,
                    startLimitsRoot,
                    worldAuthorityRoot,
                    worldScopeRoot,
                    startMapRoot);
        }
    }
}
