/*
 * Turns a borrowed Minecraft structure start into immutable evidence, then checks that evidence
 * against an expected connection profile. Capture reads the start in stages. Each failed stage
 * returns an observation carrying a state code and whatever facts were already read. A valid start
 * gets hashes of its piece boxes, in absolute coordinates and relative to the union of the pieces.
 * Placement evidence then re-reads the start, cross-checks it against the observation, and adds
 * the shared rotation and mirror transform and a template-normalized root when one applies. Verify
 * later works only on the captured record and needs limits whose canonical hash matches the one
 * recorded at capture.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureProfileRegistry;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/**
 * Converts immutable Minecraft structure-start facts into pure profile verdicts.
 * This boundary does not mutate a live structure start, queue mutable work, or
 * expose piece objects.
 */
public final class MinecraftStructureStartAdapter {
    /**
     * The constructor is private, so only code inside this adapter can create a proof. The single
     * instance below is the proof argument handed to the issue factories of both the captured and
     * the verified types.
     */
    static final class AdapterIssueProof
            implements VerifiedForeignStructureStart.IssueProof,
                    CapturedForeignStructureStart.IssueProof {
        private AdapterIssueProof() {}
    }

    /**
     * Stateless and shared by every adapter instance and call.
     */
    private static final AdapterIssueProof ISSUE_PROOF = new AdapterIssueProof();

    /**
     * The only instance field. It is final, so an adapter keeps no mutable state between calls and
     * one instance can serve many capture and verify calls.
     */
    private final ForeignStructureStartVerifier verifier;

    /**
     * Builds its own verifier with the default constructor.
     */
    public MinecraftStructureStartAdapter() {
        this(new ForeignStructureStartVerifier());
    }

    /**
     * Package-private so code in the same package can supply a verifier; null is rejected at
     * construction rather than at first use.
     */
    MinecraftStructureStartAdapter(ForeignStructureStartVerifier verifier) {
        this.verifier = Objects.requireNonNull(verifier, "verifier");
    }

    /**
     * Same as the overload below with the hard limits, used for both capture and verification.
     */
    public ForeignStructureStartVerificationResult verify(
            StructureStart start,
            RegistryAccess registryAccess,
            ResourceKey<Level> dimension,
            ChunkKey expectedStartChunk,
            StructureConnectionProfile expectedProfile,
            StructureProfileRegistry profileRegistry) {
        return verify(start, registryAccess, dimension, expectedStartChunk,
                expectedProfile, profileRegistry, ForeignStructureStartLimits.hardLimits());
    }

    /**
     * Captures and verifies at once with one limits object, so the capture-limit hash check in the
     * captured-record verify compares that object's hash with itself.
     */
    public ForeignStructureStartVerificationResult verify(
            StructureStart start,
            RegistryAccess registryAccess,
            ResourceKey<Level> dimension,
            ChunkKey expectedStartChunk,
            StructureConnectionProfile expectedProfile,
            StructureProfileRegistry profileRegistry,
            ForeignStructureStartLimits limits) {
        CapturedForeignStructureStart captured = capture(
                start, registryAccess, dimension, expectedStartChunk, limits);
        return verify(captured, expectedProfile, profileRegistry, limits);
    }

    /** Captures immutable evidence from the borrowed callback object before deferral. */
    public CapturedForeignStructureStart capture(
            StructureStart start,
            RegistryAccess registryAccess,
            ResourceKey<Level> dimension,
            ChunkKey expectedStartChunk) {
        // Uses the hard limits. A later verify call must pass limits with the same canonical hash
        // or it throws.
        return capture(start, registryAccess, dimension, expectedStartChunk,
                ForeignStructureStartLimits.hardLimits());
    }

    /** Captures immutable evidence with the exact immutable limits later verified. */
    public CapturedForeignStructureStart capture(
            StructureStart start,
            RegistryAccess registryAccess,
            ResourceKey<Level> dimension,
            ChunkKey expectedStartChunk,
            ForeignStructureStartLimits limits) {
        // Records no world scope and no enumeration id.
        return captureInternal(start, registryAccess, dimension, expectedStartChunk,
                Optional.empty(), Optional.empty(), limits);
    }

    /**
     * World-scoped capture with the hard limits.
     */
    public CapturedForeignStructureStart capture(
            StructureStart start,
            RegistryAccess registryAccess,
            ResourceKey<Level> dimension,
            ChunkKey expectedStartChunk,
            ForeignStructureWorldScope worldScope) {
        return capture(start, registryAccess, dimension, expectedStartChunk, worldScope,
                ForeignStructureStartLimits.hardLimits());
    }

    public CapturedForeignStructureStart capture(
            StructureStart start,
            RegistryAccess registryAccess,
            ResourceKey<Level> dimension,
            ChunkKey expectedStartChunk,
            ForeignStructureWorldScope worldScope,
            ForeignStructureStartLimits limits) {
        // The explicit null check gives a named error before the scope is wrapped.
        return captureInternal(start, registryAccess, dimension, expectedStartChunk,
                Optional.of(Objects.requireNonNull(worldScope, "worldScope")),
                Optional.empty(), limits);
    }

    /**
     * Captures immutable evidence requested for a registered structure, including
     * an invalid start for that same structure. The enumeration key is not
     * trusted unless the borrowed structure itself maps to the same registry id.
     */
    public CapturedForeignStructureStart captureEnumerated(
            Structure enumerationKey,
            StructureStart start,
            RegistryAccess registryAccess,
            ResourceKey<Level> dimension,
            ChunkKey expectedStartChunk,
            ForeignStructureWorldScope worldScope,
            ForeignStructureStartLimits limits) {
        // The registry is required here and its absence throws, whereas observe reports a missing
        // registry as a state instead.
        Objects.requireNonNull(enumerationKey, "enumerationKey");
        Objects.requireNonNull(registryAccess, "registryAccess");
        Registry<Structure> registry = registryAccess.registry(Registries.STRUCTURE)
                .orElseThrow(() -> new IllegalArgumentException("FOREIGN_STRUCTURE_REGISTRY_MISSING"));
        // The key must round-trip: the registry must give it an id, and that id must give back the
        // very same instance. A different but equal Structure object therefore fails.
        ResourceLocation enumerationId = registry.getKey(enumerationKey);
        if (enumerationId == null || registry.get(enumerationId) != enumerationKey) {
            throw new IllegalArgumentException("UNREGISTERED_STRUCTURE_ENUMERATION_KEY");
        }
        // A null or INVALID_START start skips the identity check, so an invalid start can still be
        // captured for a registered enumeration key.
        if (start != null && start != StructureStart.INVALID_START) {
            final Structure startStructure;
            try {
                startStructure = start.getStructure();
            } catch (RuntimeException e) {
                // A failed read is turned into an exception with the cause attached, unlike
                // observe, which maps read failures to a PUBLIC_API_FAILURE state.
                throw new IllegalArgumentException(
                        "STRUCTURE_ENUMERATION_KEY_READ_FAILED", e);
            }
            // Compared by identity, so the borrowed start must point at the exact registered
            // instance the caller enumerated.
            if (startStructure != enumerationKey) {
                throw new IllegalArgumentException("STRUCTURE_ENUMERATION_KEY_MISMATCH");
            }
        }
        // The enumeration id stored is the registry's string form of the verified key, not
        // anything read from the start.
        return captureInternal(
                start,
                registryAccess,
                dimension,
                expectedStartChunk,
                Optional.of(Objects.requireNonNull(worldScope, "worldScope")),
                Optional.of(enumerationId.toString()),
                limits);
    }

    /**
     * Shared capture path. It checks its arguments, then observes the start, then derives
     * placement evidence from the same start and observation, and finally seals everything
     * together with the hash of the limits in force.
     */
    private CapturedForeignStructureStart captureInternal(
            StructureStart start,
            RegistryAccess registryAccess,
            ResourceKey<Level> dimension,
            ChunkKey expectedStartChunk,
            Optional<ForeignStructureWorldScope> worldScope,
            Optional<String> enumerationStructureId,
            ForeignStructureStartLimits limits) {
        Objects.requireNonNull(registryAccess, "registryAccess");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(expectedStartChunk, "expectedStartChunk");
        Objects.requireNonNull(worldScope, "worldScope");
        Objects.requireNonNull(enumerationStructureId, "enumerationStructureId");
        Objects.requireNonNull(limits, "limits");
        // The dimension id is checked here and its verdict passed in. An id that is blank, too
        // long or holds control characters becomes the placeholder id and also counts as
        // non-canonical.
        String dimensionRuntimeId = dimension.location().toString();
        boolean dimensionCanonical = isBoundedRuntimeId(dimensionRuntimeId)
                && isCanonicalRuntimeId(dimensionRuntimeId);
        ForeignStructureStartObservation observation =
                observe(start, registryAccess, boundedRuntimeId(dimensionRuntimeId),
                        dimensionCanonical, expectedStartChunk, limits);
        // Placement evidence is non-empty only for a VALID observation. It re-reads the start, so
        // this must run while the start is still borrowed.
        PlacementEvidence placement = capturePlacementEvidence(start, observation);
        // The limits hash is recorded so that verify can refuse limits other than those used
        // during capture.
        return CapturedForeignStructureStart.issue(
                ISSUE_PROOF, observation, expectedStartChunk, worldScope,
                enumerationStructureId, placement.transform(),
                placement.canonicalNormalizedPieceGeometryRootSha256(),
                limits.canonicalSha256());
    }

    /** Verifies captured facts without retaining borrowed Minecraft objects. */
    public ForeignStructureStartVerificationResult verify(
            CapturedForeignStructureStart captured,
            StructureConnectionProfile expectedProfile,
            StructureProfileRegistry profileRegistry,
            ForeignStructureStartLimits limits) {
        // No Minecraft object is touched past this point; everything comes from the captured
        // record.
        Objects.requireNonNull(captured, "captured");
        Objects.requireNonNull(expectedProfile, "expectedProfile");
        Objects.requireNonNull(profileRegistry, "profileRegistry");
        Objects.requireNonNull(limits, "limits");
        // A limits mismatch throws rather than producing a Rejected result. Capturing with hard
        // limits and verifying with any limits whose canonical hash differs fails here.
        if (!captured.captureLimitsRootSha256().equals(limits.canonicalSha256())) {
            throw new IllegalArgumentException("FOREIGN_STRUCTURE_CAPTURE_LIMIT_MISMATCH");
        }
        // The expected start chunk comes from the capture, not from the caller of this method.
        ForeignStructureStartVerdict verdict =
                verifier.verify(captured.observation(), expectedProfile, profileRegistry,
                        captured.expectedStartChunk(), limits);
        // Failure, detail and receipt are copied unchanged into the public result type.
        if (verdict instanceof ForeignStructureStartVerdict.Rejected rejected) {
            return new ForeignStructureStartVerificationResult.Rejected(
                    rejected.failure(), rejected.detail(), rejected.receipt());
        }
        // Only two verdict kinds are handled: anything that is not Rejected goes through this cast
        // as Accepted.
        ForeignStructureStartVerdict.Accepted accepted =
                (ForeignStructureStartVerdict.Accepted) verdict;
        // The world scope recorded at capture, which may be empty, travels into the verified
        // record.
        return new ForeignStructureStartVerificationResult.Accepted(
                VerifiedForeignStructureStart.issue(ISSUE_PROOF, accepted.match(),
                        accepted.receipt(), captured.worldScope()));
    }

    /**
     * Checks run in a fixed order: null or invalid start, pieces list, piece limits, validity
     * flag, registry, structure identity, identifier form, chunk and box, then each piece. The
     * first failure returns its state with the counts known so far. Every non-VALID result carries
     * the two empty roots, and only a VALID result carries real geometry hashes.
     */
    private static ForeignStructureStartObservation observe(
            StructureStart start,
            RegistryAccess registryAccess,
            String dimensionRuntimeId,
            boolean dimensionCanonical,
            ChunkKey chunkKey,
            ForeignStructureStartLimits limits) {
        // Computed up front because every early exit needs them.
        String emptyPieceRoot = emptyPieceRoot();
        String emptyNormalizedPieceRoot = emptyNormalizedPieceRoot();
        // A null start is reported like INVALID_START, with zero pieces and nothing observed.
        if (start == null || start == StructureStart.INVALID_START) {
            return observation(ForeignStructureStartObservation.State.INVALID_START,
                    Optional.empty(), dimensionRuntimeId, chunkKey, Optional.empty(),
                    0, 0, emptyPieceRoot, emptyNormalizedPieceRoot);
        }
        final List<StructurePiece> pieces;
        try {
            pieces = start.getPieces();
        } catch (RuntimeException e) {
            // Any runtime exception from the borrowed object becomes PUBLIC_API_FAILURE instead of
            // escaping into the caller's callback.
            return observation(ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
                    Optional.empty(), dimensionRuntimeId, chunkKey, Optional.empty(),
                    0, 0, emptyPieceRoot, emptyNormalizedPieceRoot);
        }
        if (pieces == null || pieces.isEmpty()) {
            return observation(ForeignStructureStartObservation.State.EMPTY_PIECES,
                    Optional.empty(), dimensionRuntimeId, chunkKey, Optional.empty(),
                    0, 0, emptyPieceRoot, emptyNormalizedPieceRoot);
        }
        // The configured maximum is capped at 4096, and the count is also bounded by the allowed
        // number of box checks. Example: maxPieces 10000, box checks 5000 and 4500 pieces gives a
        // limit of 4096, so the start is rejected and reports min(4500, 4097) = 4097.
        int pieceLimit = Math.min(limits.maxPieces(), 4096);
        if (pieces.size() > pieceLimit
                || pieces.size() > limits.maxPieceBoundingBoxChecks()) {
            return observation(ForeignStructureStartObservation.State.PIECE_LIMIT_EXCEEDED,
                    Optional.empty(), dimensionRuntimeId, chunkKey, Optional.empty(),
                    Math.min(pieces.size(), 4097),
                    0, emptyPieceRoot, emptyNormalizedPieceRoot);
        }
        final boolean validStart;
        try {
            // Validity is read only after the piece list passes the limits.
            validStart = start.isValid();
        } catch (RuntimeException e) {
            return observation(ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
                    Optional.empty(), dimensionRuntimeId, chunkKey, Optional.empty(),
                    pieces.size(), 0, emptyPieceRoot, emptyNormalizedPieceRoot);
        }
        if (!validStart) {
            return observation(ForeignStructureStartObservation.State.INVALID_START,
                    Optional.empty(), dimensionRuntimeId, chunkKey, Optional.empty(),
                    pieces.size(), 0, emptyPieceRoot, emptyNormalizedPieceRoot);
        }
        final Registry<Structure> structures;
        try {
            Optional<Registry<Structure>> structureRegistry =
                    registryAccess.registry(Registries.STRUCTURE);
            if (structureRegistry.isEmpty()) {
                return observation(ForeignStructureStartObservation.State.STRUCTURE_REGISTRY_MISSING,
                        Optional.empty(), dimensionRuntimeId, chunkKey, Optional.empty(),
                        pieces.size(), 0, emptyPieceRoot, emptyNormalizedPieceRoot);
            }
            // The emptiness check above means this cannot throw.
            structures = structureRegistry.orElseThrow();
        } catch (RuntimeException e) {
            return observation(ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
                    Optional.empty(), dimensionRuntimeId, chunkKey, Optional.empty(),
                    pieces.size(), 0, emptyPieceRoot, emptyNormalizedPieceRoot);
        }
        final Structure structure;
        final ResourceLocation structureId;
        try {
            structure = start.getStructure();
            // A null structure is treated as unregistered. Otherwise the same id-and-back identity
            // round-trip as in captureEnumerated applies.
            structureId = structure == null ? null : structures.getKey(structure);
            if (structureId == null || structures.get(structureId) != structure) {
                return observation(ForeignStructureStartObservation.State.UNREGISTERED_STRUCTURE,
                        Optional.empty(), dimensionRuntimeId, chunkKey, Optional.empty(),
                        pieces.size(), 0, emptyPieceRoot, emptyNormalizedPieceRoot);
            }
        } catch (RuntimeException e) {
            return observation(ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
                    Optional.empty(), dimensionRuntimeId, chunkKey, Optional.empty(),
                    pieces.size(), 0, emptyPieceRoot, emptyNormalizedPieceRoot);
        }
        // Non-canonical ids are reported, and over-long or control-character ids are swapped for
        // the placeholder before being stored.
        String structureRuntimeId = structureId.toString();
        boolean validStructureId = isBoundedRuntimeId(structureRuntimeId)
                && isCanonicalRuntimeId(structureRuntimeId);
        String boundedStructureId = boundedRuntimeId(structureRuntimeId);
        // A bad dimension id surfaces only here, after the structure is found registered, and
        // still records the structure id.
        if (!validStructureId || !dimensionCanonical) {
            return observation(ForeignStructureStartObservation.State.INVALID_IDENTIFIER,
                    Optional.of(boundedStructureId), dimensionRuntimeId, chunkKey,
                    Optional.empty(), pieces.size(), 0, emptyPieceRoot, emptyNormalizedPieceRoot);
        }
        final ChunkPos chunkPos;
        final BoundingBox structureBox;
        // The catch order matters: IllegalArgumentException is a RuntimeException, so it must come
        // first to map box construction errors to INVALID_BOUNDING_BOX.
        try {
            chunkPos = start.getChunkPos();
            structureBox = start.getBoundingBox();
            if (chunkPos == null || structureBox == null) {
                return observation(ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
                        Optional.of(boundedStructureId), dimensionRuntimeId, chunkKey,
                        Optional.empty(), pieces.size(), 0, emptyPieceRoot, emptyNormalizedPieceRoot);
            }
        } catch (IllegalArgumentException e) {
            return observation(ForeignStructureStartObservation.State.INVALID_BOUNDING_BOX,
                    Optional.of(boundedStructureId), dimensionRuntimeId, chunkKey,
                    Optional.empty(), pieces.size(), 0, emptyPieceRoot, emptyNormalizedPieceRoot);
        } catch (RuntimeException e) {
            return observation(ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
                    Optional.of(boundedStructureId), dimensionRuntimeId, chunkKey,
                    Optional.empty(), pieces.size(), 0, emptyPieceRoot, emptyNormalizedPieceRoot);
        }
        List<String> pieceBoxes = new ArrayList<>(pieces.size());
        List<String> normalizedPieceBoxes = new ArrayList<>(pieces.size());
        // Counts pieces whose box was read, including one that then fails. Example: a null box on
        // the third piece reports observed 3, while a null second piece reports observed 1.
        int observed = 0;
        // Sentinel extremes. The list is known to be non-empty, so the loop replaces all six
        // before the envelope is built.
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        try {
            for (StructurePiece piece : pieces) {
                if (piece == null) {
                    return observation(ForeignStructureStartObservation.State.INVALID_PIECE,
                            Optional.of(boundedStructureId), dimensionRuntimeId,
                            new ChunkKey(chunkPos.x, chunkPos.z), Optional.of(toProfileBox(structureBox)),
                            pieces.size(), observed, emptyPieceRoot, emptyNormalizedPieceRoot);
                }
                BoundingBox pieceBox = piece.getBoundingBox();
                observed++;
                // Containment is inclusive on all three axes; a piece must lie within the start's
                // own box.
                if (pieceBox == null || !contains(structureBox, pieceBox)) {
                    return observation(ForeignStructureStartObservation.State.INVALID_PIECE,
                            Optional.of(boundedStructureId), dimensionRuntimeId,
                            new ChunkKey(chunkPos.x, chunkPos.z), Optional.of(toProfileBox(structureBox)),
                            pieces.size(), observed, emptyPieceRoot, emptyNormalizedPieceRoot);
                }
                pieceBoxes.add(boxToken(pieceBox));
                minX = Math.min(minX, pieceBox.minX());
                minY = Math.min(minY, pieceBox.minY());
                minZ = Math.min(minZ, pieceBox.minZ());
                maxX = Math.max(maxX, pieceBox.maxX());
                maxY = Math.max(maxY, pieceBox.maxY());
                maxZ = Math.max(maxZ, pieceBox.maxZ());
            }
            // The envelope is the exact union of the piece boxes and may be strictly smaller than
            // the start's reported box.
            BoundingBox exactEnvelope = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
            // The second pass re-reads each box. If relativeBoxToken overflows, it throws
            // ArithmeticException, which the catch below reports as PUBLIC_API_FAILURE.
            for (StructurePiece piece : pieces) {
                // The exact envelope contains every piece, so these box
                // differences cannot overflow.
                normalizedPieceBoxes.add(relativeBoxToken(piece.getBoundingBox(), exactEnvelope));
            }
            // Re-reads every fact used so far: validity, piece count, start box, chunk, structure
            // identity and both directions of the registry mapping. This catches a start that
            // changed during the piece loop. Any difference yields PUBLIC_API_FAILURE instead of
            // mixed evidence.
            if (!start.isValid()
                    || start.getPieces().size() != pieces.size()
                    || !sameBox(structureBox, start.getBoundingBox())
                    || !chunkPos.equals(start.getChunkPos())
                    || start.getStructure() != structure
                    || !structureId.equals(structures.getKey(structure))
                    || structures.get(structureId) != structure) {
                return observation(ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
                        Optional.of(boundedStructureId), dimensionRuntimeId,
                        new ChunkKey(chunkPos.x, chunkPos.z), Optional.of(toProfileBox(structureBox)),
                        pieces.size(), observed, emptyPieceRoot, emptyNormalizedPieceRoot);
            }
        } catch (RuntimeException e) {
            // chunkPos and structureBox were checked non-null earlier, so building the failure
            // observation here cannot itself fail on them.
            return observation(ForeignStructureStartObservation.State.PUBLIC_API_FAILURE,
                    Optional.of(boundedStructureId), dimensionRuntimeId,
                    new ChunkKey(chunkPos.x, chunkPos.z), Optional.of(toProfileBox(structureBox)),
                    pieces.size(), observed, emptyPieceRoot, emptyNormalizedPieceRoot);
        }
        // Sorting makes both roots independent of piece order. Two pieces listed in either order
        // hash the same, but a change in any box changes the hash.
        pieceBoxes.sort(Comparator.naturalOrder());
        normalizedPieceBoxes.sort(Comparator.naturalOrder());
        // Each hash starts with its own domain tag and the token count, so the absolute and
        // normalized roots cannot collide and lists of different lengths are kept apart.
        CanonicalSha256 rootHash = new CanonicalSha256("dtc-road-network:foreign-structure-piece-geometry:v1")
                .put(pieceBoxes.size());
        pieceBoxes.forEach(rootHash::put);
        CanonicalSha256 normalizedRootHash =
                new CanonicalSha256("dtc-road-network:foreign-structure-normalized-piece-geometry:v1")
                        .put(normalizedPieceBoxes.size());
        normalizedPieceBoxes.forEach(normalizedRootHash::put);
        // In the VALID case the box reported is the piece envelope, while earlier failure states
        // report the start's own box.
        BlockBox currentPieceEnvelope = new BlockBox(minX, minY, minZ, maxX, maxY, maxZ);
        return observation(ForeignStructureStartObservation.State.VALID,
                Optional.of(boundedStructureId), dimensionRuntimeId,
                new ChunkKey(chunkPos.x, chunkPos.z), Optional.of(currentPieceEnvelope),
                pieces.size(), observed, rootHash.finish(), normalizedRootHash.finish());
    }

    /**
     * Thin forwarder that keeps the many call sites in observe short.
     */
    private static ForeignStructureStartObservation observation(
            ForeignStructureStartObservation.State state,
            Optional<String> runtimeId,
            String dimensionRuntimeId,
            ChunkKey startChunk,
            Optional<BlockBox> boundingBox,
            int pieceCount,
            int observedPieceCount,
            String pieceGeometryRootSha256,
            String normalizedPieceGeometryRootSha256) {
        return ForeignStructureStartObservation.create(state, runtimeId,
                dimensionRuntimeId, startChunk, boundingBox,
                pieceCount, observedPieceCount, pieceGeometryRootSha256,
                normalizedPieceGeometryRootSha256);
    }

    /**
     * Copies the six coordinates into the profile's own box type.
     */
    private static BlockBox toProfileBox(BoundingBox box) {
        return new BlockBox(box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ());
    }

    /**
     * Inclusive on every bound, so a box contains itself.
     */
    private static boolean contains(BoundingBox outer, BoundingBox inner) {
        return inner.minX() >= outer.minX() && inner.maxX() <= outer.maxX()
                && inner.minY() >= outer.minY() && inner.maxY() <= outer.maxY()
                && inner.minZ() >= outer.minZ() && inner.maxZ() <= outer.maxZ();
    }

    /**
     * A null second box compares unequal; the first box must not be null.
     */
    private static boolean sameBox(BoundingBox first, BoundingBox second) {
        return second != null && first.minX() == second.minX()
                && first.minY() == second.minY() && first.minZ() == second.minZ()
                && first.maxX() == second.maxX() && first.maxY() == second.maxY()
                && first.maxZ() == second.maxZ();
    }

    /**
     * Min corner then max corner, joined by colons; box (1,2,3)-(4,5,6) gives "1:2:3:4:5:6".
     * Sorting these is plain string order, so "10:…" sorts before "2:…".
     */
    private static String boxToken(BoundingBox box) {
        return box.minX() + ":" + box.minY() + ":" + box.minZ() + ":"
                + box.maxX() + ":" + box.maxY() + ":" + box.maxZ();
    }

    /**
     * Box (5,64,-3)-(9,70,2) against envelope minimum (0,60,-10) gives "5:4:7:9:10:12".
     * subtractExact throws ArithmeticException on int overflow instead of wrapping.
     */
    private static String relativeBoxToken(BoundingBox box, BoundingBox envelope) {
        // Expresses the box relative to the envelope's minimum corner.
        return Math.subtractExact(box.minX(), envelope.minX()) + ":"
                + Math.subtractExact(box.minY(), envelope.minY()) + ":"
                + Math.subtractExact(box.minZ(), envelope.minZ()) + ":"
                + Math.subtractExact(box.maxX(), envelope.minX()) + ":"
                + Math.subtractExact(box.maxY(), envelope.minY()) + ":"
                + Math.subtractExact(box.maxZ(), envelope.minZ());
    }

    /**
     * Runs only after a VALID observation and re-derives its geometry from the live start. Any
     * mismatch, null or exception gives empty evidence, never an exception. A transform is
     * returned only when every piece shares one, and a template root only when that transform
     * supports reusable templates, so a root never appears without a transform.
     */
    private static PlacementEvidence capturePlacementEvidence(
            StructureStart start,
            ForeignStructureStartObservation observation) {
        // The null and INVALID_START checks repeat guarantees of the VALID state; they still keep
        // the reads below from dereferencing null.
        if (observation.state() != ForeignStructureStartObservation.State.VALID
                || start == null || start == StructureStart.INVALID_START) {
            return PlacementEvidence.empty();
        }
        try {
            List<StructurePiece> pieces = start.getPieces();
            BoundingBox startBox = start.getBoundingBox();
            // For VALID observations this box is the piece envelope, so the recomputed envelope
            // must equal it exactly.
            BlockBox expectedStartBox = observation.boundingBox().orElseThrow();
            // Computed before the null check below. A null or empty list throws
            // IllegalArgumentException here, which the catch turns into empty evidence.
            BoundingBox exactPieceEnvelope = exactPieceEnvelope(pieces);
            if (pieces == null || pieces.size() != observation.pieceCount()
                    || startBox == null
                    || !toProfileBox(exactPieceEnvelope).equals(expectedStartBox)
                    || !contains(startBox, exactPieceEnvelope)) {
                return PlacementEvidence.empty();
            }
            // The footprint comes from the observed envelope's width, height and depth and is
            // passed to every template canonicalization below.
            Footprint requiredFootprint = new Footprint(
                    expectedStartBox.width(), expectedStartBox.height(),
                    expectedStartBox.depth());
            List<PiecePlacementSnapshot> snapshots = new ArrayList<>(pieces.size());
            List<String> normalizedPieceBoxes = new ArrayList<>(pieces.size());
            // Holds the first piece's transform. A later difference clears the uniform flag but
            // does not stop the loop, so every piece is still snapshotted and checked.
            StructurePlacementTransform transform = null;
            boolean uniform = true;
            for (StructurePiece piece : pieces) {
                if (piece == null) {
                    return PlacementEvidence.empty();
                }
                BoundingBox pieceBox = piece.getBoundingBox();
                Rotation rotation = piece.getRotation();
                Mirror mirror = capturedMirror(piece, rotation);
                if (pieceBox == null || rotation == null || mirror == null
                        || !contains(startBox, pieceBox)
                        || !contains(exactPieceEnvelope, pieceBox)) {
                    return PlacementEvidence.empty();
                }
                StructurePlacementTransform pieceTransform =
                        toPlacementTransform(rotation, mirror);
                if (transform == null) {
                    transform = pieceTransform;
                } else if (!transform.equals(pieceTransform)) {
                    uniform = false;
                }
                // Keeps the piece reference so the re-read below can check identity, not just
                // equal geometry.
                snapshots.add(new PiecePlacementSnapshot(
                        piece, boxToken(pieceBox), pieceTransform));
                normalizedPieceBoxes.add(relativeBoxToken(pieceBox, exactPieceEnvelope));
            }
            // Rebuild the normalized root and require it to match the observed one.
            normalizedPieceBoxes.sort(Comparator.naturalOrder());
            CanonicalSha256 normalizedRoot =
                    new CanonicalSha256("dtc-road-network:foreign-structure-normalized-piece-geometry:v1")
                            .put(normalizedPieceBoxes.size());
            normalizedPieceBoxes.forEach(normalizedRoot::put);
            if (!normalizedRoot.finish().equals(observation
                    .normalizedPieceGeometryRootSha256())) {
                return PlacementEvidence.empty();
            }
            // Read the start again. This rejects a borrowed start mutated midway
            // through capture instead of publishing contradictory evidence.
            List<StructurePiece> currentPieces = start.getPieces();
            if (currentPieces == null || currentPieces.size() != snapshots.size()
                    || !sameBox(startBox, start.getBoundingBox())
                    || !sameBox(exactPieceEnvelope, exactPieceEnvelope(currentPieces))) {
                return PlacementEvidence.empty();
            }
            // Compared index by index, so the pieces must also keep their order, identity, box
            // token and transform.
            for (int i = 0; i < snapshots.size(); i++) {
                PiecePlacementSnapshot snapshot = snapshots.get(i);
                StructurePiece current = currentPieces.get(i);
                Rotation rotation = current.getRotation();
                Mirror mirror = capturedMirror(current, rotation);
                if (current != snapshot.piece()
                        || !snapshot.boxToken().equals(boxToken(current.getBoundingBox()))
                        || !snapshot.transform().equals(
                                toPlacementTransform(rotation, mirror))) {
                    return PlacementEvidence.empty();
                }
            }
            // Mixed transforms across pieces give no transform at all. The null case cannot follow
            // from a non-empty list but is still rejected.
            if (!uniform || transform == null) {
                return PlacementEvidence.empty();
            }
            // Keeps the transform but gives no template root when the transform cannot produce a
            // reusable template.
            if (!transform.reusableTemplateSupported()) {
                return new PlacementEvidence(Optional.of(transform), Optional.empty());
            }
            List<String> normalizedTemplateBoxes = new ArrayList<>(snapshots.size());
            for (PiecePlacementSnapshot snapshot : snapshots) {
                // Each box is read again from the snapshotted piece and shifted so the envelope's
                // minimum corner becomes the origin, as in relativeBoxToken.
                BoundingBox sourceBox = snapshot.piece().getBoundingBox();
                BlockBox assemblyBox = new BlockBox(
                        Math.subtractExact(sourceBox.minX(), exactPieceEnvelope.minX()),
                        Math.subtractExact(sourceBox.minY(), exactPieceEnvelope.minY()),
                        Math.subtractExact(sourceBox.minZ(), exactPieceEnvelope.minZ()),
                        Math.subtractExact(sourceBox.maxX(), exactPieceEnvelope.minX()),
                        Math.subtractExact(sourceBox.maxY(), exactPieceEnvelope.minY()),
                        Math.subtractExact(sourceBox.maxZ(), exactPieceEnvelope.minZ()));
                // Reduce each box to the template frame of the shared transform.
                normalizedTemplateBoxes.add(blockBoxToken(
                        transform.canonicalizeRelativeBox(assemblyBox, requiredFootprint)));
            }
            // Shares the normalized-root tag and token format. If canonicalization leaves every
            // box unchanged, this equals the normalized root checked above.
            normalizedTemplateBoxes.sort(Comparator.naturalOrder());
            CanonicalSha256 normalizedTemplateRoot =
                    new CanonicalSha256("dtc-road-network:foreign-structure-normalized-piece-geometry:v1")
                            .put(normalizedTemplateBoxes.size());
            normalizedTemplateBoxes.forEach(normalizedTemplateRoot::put);
            return new PlacementEvidence(Optional.of(transform),
                    Optional.of(normalizedTemplateRoot.finish()));
        } catch (RuntimeException e) {
            // Covers overflow in subtractExact, envelope errors and any failure in the borrowed
            // object; the observation itself stays as captured.
            return PlacementEvidence.empty();
        }
    }

    /**
     * Adapts Mojang's enum at the boundary. The switch has no default branch so
     * a newly introduced upstream orientation value fails compilation here.
     */
    private static StructurePlacementTransform toPlacementTransform(
            Rotation rotation, Mirror mirror) {
        // Maps each rotation by name to the matching quarter turn. A null rotation fails with a
        // named NullPointerException.
        StructurePlacementTransform.QuarterTurn quarterTurn =
                switch (Objects.requireNonNull(rotation, "rotation")) {
                case NONE -> StructurePlacementTransform.QuarterTurn.NONE;
                case CLOCKWISE_90 -> StructurePlacementTransform.QuarterTurn.CLOCKWISE_90;
                case CLOCKWISE_180 -> StructurePlacementTransform.QuarterTurn.CLOCKWISE_180;
                case COUNTERCLOCKWISE_90 -> StructurePlacementTransform
                        .QuarterTurn.COUNTERCLOCKWISE_90;
        };
        StructurePlacementTransform.Mirror placementMirror =
                switch (Objects.requireNonNull(mirror, "mirror")) {
                case NONE -> StructurePlacementTransform.Mirror.NONE;
                case LEFT_RIGHT -> StructurePlacementTransform.Mirror.LEFT_RIGHT;
                case FRONT_BACK -> StructurePlacementTransform.Mirror.FRONT_BACK;
        };
        // The pair of quarter turn and mirror forms the transform compared across pieces.
        return new StructurePlacementTransform(quarterTurn, placementMirror);
    }

    /**
     * Treats a missing mirror on a rotated pool element piece as NONE; any other
     * piece keeps the mirror it reports.
     */
    private static Mirror capturedMirror(StructurePiece piece, Rotation rotation) {
        // A null mirror on any other piece, or with a null rotation, is returned as null, and
        // callers treat that as missing evidence.
        Mirror mirror = piece.getMirror();
        if (mirror == null && rotation != null
                && piece instanceof PoolElementStructurePiece) {
            return Mirror.NONE;
        }
        return mirror;
    }

    /**
     * Throws IllegalArgumentException on an empty list or a missing box. Its callers catch that
     * and fall back to empty evidence.
     */
    private static BoundingBox exactPieceEnvelope(List<StructurePiece> pieces) {
        if (pieces == null || pieces.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_STRUCTURE_PIECES");
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (StructurePiece piece : pieces) {
            if (piece == null || piece.getBoundingBox() == null) {
                throw new IllegalArgumentException("INVALID_STRUCTURE_PIECE_BOX");
            }
            BoundingBox box = piece.getBoundingBox();
            minX = Math.min(minX, box.minX());
            minY = Math.min(minY, box.minY());
            minZ = Math.min(minZ, box.minZ());
            maxX = Math.max(maxX, box.maxX());
            maxY = Math.max(maxY, box.maxY());
            maxZ = Math.max(maxZ, box.maxZ());
        }
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Same format as boxToken, so template tokens and box tokens hash in the same layout.
     */
    private static String blockBoxToken(BlockBox box) {
        return box.minX() + ":" + box.minY() + ":" + box.minZ() + ":"
                + box.maxX() + ":" + box.maxY() + ":" + box.maxZ();
    }

    /**
     * The piece reference, its box token and its transform as first read, kept for the re-read
     * comparison.
     */
    private record PiecePlacementSnapshot(
            StructurePiece piece, String boxToken,
            StructurePlacementTransform transform) {}

    /**
     * Either both fields are empty, only the transform is present, or both are present.
     */
    private record PlacementEvidence(
            Optional<StructurePlacementTransform> transform,
            Optional<String> canonicalNormalizedPieceGeometryRootSha256) {
        private static PlacementEvidence empty() {
            return new PlacementEvidence(Optional.empty(), Optional.empty());
        }
    }

    /**
     * The root of an empty piece list: the domain tag plus a zero count.
     */
    private static String emptyPieceRoot() {
        return new CanonicalSha256("dtc-road-network:foreign-structure-piece-geometry:v1")
                .put(0L).finish();
    }

    /**
     * Empty root under the normalized-geometry tag, used by every non-VALID observation.
     */
    private static String emptyNormalizedPieceRoot() {
        return new CanonicalSha256(
                "dtc-road-network:foreign-structure-normalized-piece-geometry:v1")
                .put(0L).finish();
    }

    /**
     * Out-of-bounds ids are replaced by a fixed placeholder so the stored id always passes the
     * bound check.
     */
    private static String boundedRuntimeId(String runtimeId) {
        return isBoundedRuntimeId(runtimeId)
                ? runtimeId : "b7_roads:invalid_runtime_identifier";
    }

    /**
     * Requires non-null, non-blank, at most 2048 UTF-16 chars and no ISO control code point.
     */
    private static boolean isBoundedRuntimeId(String runtimeId) {
        return runtimeId != null && !runtimeId.isBlank()
                && runtimeId.length() <= 2048
                && runtimeId.codePoints().noneMatch(Character::isISOControl);
    }

    /**
     * Canonical means parsing through ResourceId and printing back gives the identical string. A
     * parse error counts as non-canonical rather than throwing.
     */
    private static boolean isCanonicalRuntimeId(String runtimeId) {
        try {
            return ResourceId.of(runtimeId).toString().equals(runtimeId);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }
}
