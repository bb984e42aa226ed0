/*
 * Serializes viewpoint access structure plans into a fixed binary layout and reads that layout
 * back under strict checks. Encoding starts from either a live plan or an already decoded sidecar
 * and turns both into an EncodingView. It then writes, through a size-capped in-memory stream:
 * header counts, nine upstream roots, the embedded limits and receipt, a sorted dimension table,
 * the units, the chunks and two closing roots. Decoding hashes the whole input first, then reads
 * the same layout in order, while a shared Remaining tally checks that per-unit and per-chunk
 * counts add up to the header totals. Chunks point at units and source claims by index, so units
 * are always read before chunks. A decode succeeds only if re-encoding its result gives back
 * exactly the input bytes.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.access.AccessAuthorization;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.ViewpointPlatformPlanner;
import com.ixnovik.roadnetwork.viewpoint.ViewpointTopologyReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

/**
 * Exact, bounded wire codec for viewpoint access structure sidecar artifacts.
 *
 * <p>Decoding first commits to the expected artifact digest and the expected persisted roots,
 * validates every reference, ordering, transition resolution, chunk address and root, rejects
 * trailing bytes, and finally compares the input against the one canonical re-encoding.</p>
 */
public final class ViewpointAccessStructurePlanCodec {
    /**
     * Eight ASCII bytes written first by encode and compared byte for byte by decode; any other
     * leading bytes fail as a schema mismatch.
     */
    private static final byte[] MAGIC =
        "DTCVAS01".getBytes(StandardCharsets.US_ASCII);

    /** Current self-describing sidecar layout version. */
    public static final int FORMAT_VERSION = 1;
    /**
     * Enum names travel as a one-byte length followed by the ASCII name, and this bounds that
     * length on both write and read.
     */
    private static final int MAX_ENUM_NAME_BYTES = 64;
    /**
     * Smallest byte sizes assumed for one dimension, unit, source claim, resolution and chunk
     * record. requireRemaining multiplies a declared count by one of these before any list is
     * allocated, so a header claiming more records than the input could hold fails as truncated
     * straight away.
     */
    private static final int MIN_DIMENSION_BYTES = 7;
    private static final int MIN_UNIT_BYTES = 64;
    private static final int MIN_SOURCE_CLAIM_BYTES = 80;
    private static final int MIN_RESOLUTION_BYTES = 74;
    private static final int MIN_CHUNK_BYTES = 88;
    /**
     * Size of the two 64-byte roots, plan root then sidecar root, that close every artifact;
     * requireRemaining reserves them after the records it checks.
     */
    private static final int TRAILER_BYTES = 128;

    /**
     * Only static members; the class is never instantiated.
     */
    private ViewpointAccessStructurePlanCodec() {
    }

    /** Encodes one drained plan with default caps. */
    public static byte[] encode(ViewpointAccessStructurePlan plan) {
        return encode(plan, ViewpointAccessStructurePlanCodecLimits.defaults());
    }

    /** Encodes one drained plan after checked size and work reservations. */
    public static byte[] encode(
        ViewpointAccessStructurePlan plan,
        ViewpointAccessStructurePlanCodecLimits limits
    ) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(limits, "limits");
        // Counts come from the live plan, and reserve checks them against the codec caps before
        // any unit is converted. An oversized plan therefore fails with the count or work limit
        // code without the view being built.
        Counts counts = Counts.fromPlan(plan);
        reserve(counts, limits);
        return encode(EncodingView.fromPlan(plan, counts, limits), limits);
    }

    /** Re-encodes one persisted sidecar record after checked preflight. */
    public static byte[] encode(DecodedViewpointAccessStructurePlan sidecar) {
        return encode(sidecar, ViewpointAccessStructurePlanCodecLimits.defaults());
    }

    /**
     * Re-encodes one persisted sidecar, additionally proving the persisted codec-work
     * receipt still matches the sidecar counts.
     */
    public static byte[] encode(
        DecodedViewpointAccessStructurePlan sidecar,
        ViewpointAccessStructurePlanCodecLimits limits
    ) {
        Objects.requireNonNull(sidecar, "sidecar");
        Objects.requireNonNull(limits, "limits");
        Counts counts = Counts.fromDecoded(sidecar);
        reserve(counts, limits);
        // The decoded sidecar carries the work figure computed when it was read; recomputing it
        // from the sidecar's current counts and comparing rejects a sidecar whose counts disagree
        // with the figure it carries.
        if (sidecar.codecWorkUnits() != workUnits(counts)) {
            throw new IllegalArgumentException(
                "VIEWPOINT_STRUCTURE_CODEC_WORK_MISMATCH"
            );
        }
        return encode(EncodingView.fromDecoded(sidecar, counts, limits), limits);
    }

    /** Computes the SHA-256 digest of retained sidecar bytes. */
    public static String artifactSha256(byte[] encoded) {
        // The digest covers every byte, including the closing roots; decode computes the same
        // value and compares it with the caller's expected artifact digest before reading any
        // field.
        return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded"));
    }

    /** Returns the codec work units required to encode a plan. */
    public static long requiredWorkUnits(ViewpointAccessStructurePlan plan) {
        return workUnits(Counts.fromPlan(Objects.requireNonNull(plan, "plan")));
    }

    /**
     * Computes the sidecar-index root from the plan root, its counts, and the unit and chunk roots.
     */
    public static String sidecarRootSha256(ViewpointAccessStructurePlan plan) {
        Objects.requireNonNull(plan, "plan");
        Counts counts = Counts.fromPlan(plan);
        long required = workUnits(counts);
        // No codec limits are passed to this method, so the work figure is checked against a fixed
        // cap instead.
        if (required > 134217728L) {
            throw new IllegalArgumentException(
                "VIEWPOINT_STRUCTURE_CODEC_WORK_LIMIT"
            );
        }
        // Hash input order: domain string and version 1, plan root, the three claim totals, the
        // unit count followed by each unit root in plan order, then the chunk count followed by
        // each chunk root. Reordering units or chunks changes the result.
        CanonicalSha256 hash = new CanonicalSha256(
            "dtc-road-network:viewpoint-access-structure-sidecar-index:v1"
        ).put(1L)
            .put(plan.rootSha256())
            .put(counts.sourceClaims())
            .put(counts.activeClaims())
            .put(counts.transitionResolutions())
            .put(plan.unitCount());
        plan.units().forEach(unit -> hash.put(unit.rootSha256()));
        hash.put(plan.chunkCount());
        plan.chunks().forEach(chunk -> hash.put(chunk.rootSha256()));
        return hash.finish();
    }

    /**
     * Decodes with default caps and strictly validates an artifact against expected roots.
     */
    public static DecodedViewpointAccessStructurePlan decode(
        byte[] encoded,
        String expectedArtifactSha256,
        ViewpointAccessStructurePlanExpectedRoots expectedRoots
    ) throws IOException {
        return decode(
            encoded,
            expectedArtifactSha256,
            expectedRoots,
            ViewpointAccessStructurePlanCodecLimits.defaults()
        );
    }

    /**
     * Decodes with caller-supplied caps and strictly validates an artifact against expected roots.
     */
    public static DecodedViewpointAccessStructurePlan decode(
        byte[] encoded,
        String expectedArtifactSha256,
        ViewpointAccessStructurePlanExpectedRoots expectedRoots,
        ViewpointAccessStructurePlanCodecLimits codecLimits
    ) throws IOException {
        // This check runs outside the try block, so a malformed expected digest surfaces as an
        // IllegalArgumentException, not as an IOException.
        requireExpectedRoot(expectedArtifactSha256, "artifact");
        Objects.requireNonNull(expectedRoots, "expectedRoots");
        Objects.requireNonNull(codecLimits, "codecLimits");
        // fixedHeaderBytes is 1044, the exact size of an artifact with zero dimensions, units and
        // chunks, so anything shorter cannot be complete. A null array fails this same size check.
        int minimumBytes = fixedHeaderBytes();
        if (encoded == null
            || encoded.length < minimumBytes
            || encoded.length > codecLimits.maxBytes()) {
            throw new IOException("VIEWPOINT_STRUCTURE_SIDECAR_SIZE_LIMIT");
        }
        // The whole input is hashed and compared before parsing, so changed bytes are rejected
        // before any count in them is interpreted.
        String artifactRoot = artifactSha256(encoded);
        if (!artifactRoot.equals(expectedArtifactSha256)) {
            throw new IOException(
                "VIEWPOINT_STRUCTURE_ARTIFACT_ROOT_MISMATCH"
            );
        }
        // ByteArrayInputStream reports the exact number of unread bytes through available();
        // requireRemaining and readText rely on this to fail before allocating.
        try (DataInputStream input = new DataInputStream(
            new ByteArrayInputStream(encoded)
        )) {
            // readNBytes returns fewer bytes only at end of input; that case becomes EOFException
            // and is reported as truncation by the catch below.
            byte[] magic = input.readNBytes(MAGIC.length);
            if (magic.length != MAGIC.length) {
                throw new EOFException();
            }
            if (!Arrays.equals(magic, MAGIC)
                || input.readInt() != FORMAT_VERSION
            ) {
                throw new IOException(
                    "VIEWPOINT_STRUCTURE_SIDECAR_SCHEMA_MISMATCH"
                );
            }
            // Seven header counts follow, each rejected if negative or above its cap. Dimensions
            // use the unit cap because validateCountRelationships later allows no more dimensions
            // than units.
            int dimensionCount = boundedCount(
                input,
                codecLimits.maxUnits(),
                "VIEWPOINT_STRUCTURE_DIMENSION_LIMIT"
            );
            int unitCount = boundedCount(
                input,
                codecLimits.maxUnits(),
                "VIEWPOINT_STRUCTURE_UNIT_LIMIT"
            );
            int chunkCount = boundedCount(
                input,
                codecLimits.maxChunks(),
                "VIEWPOINT_STRUCTURE_CHUNK_LIMIT"
            );
            int sourceClaimCount = boundedCount(
                input,
                codecLimits.maxSourceClaims(),
                "VIEWPOINT_STRUCTURE_SOURCE_CLAIM_LIMIT"
            );
            int activeClaimCount = boundedCount(
                input,
                codecLimits.maxActiveClaims(),
                "VIEWPOINT_STRUCTURE_ACTIVE_CLAIM_LIMIT"
            );
            int transitionCount = boundedCount(
                input,
                codecLimits.maxTransitionResolutions(),
                "VIEWPOINT_STRUCTURE_TRANSITION_LIMIT"
            );
            // Sum of all per-unit chunk lists. It is capped by active claims because each unit may
            // list at most as many chunks as it has active claims.
            int unitChunkReferenceCount = boundedCount(
                input,
                codecLimits.maxActiveClaims(),
                "VIEWPOINT_STRUCTURE_UNIT_CHUNK_REFERENCE_LIMIT"
            );
            // Counts holds the five totals used by reserve and the work formula; the dimension
            // count and the unit-chunk total are checked separately.
            Counts counts = new Counts(
                unitCount,
                chunkCount,
                sourceClaimCount,
                activeClaimCount,
                transitionCount
            );
            // Every cross-count rule is applied before any record is read, so inconsistent headers
            // fail before any list is sized.
            validateCountRelationships(
                dimensionCount,
                unitChunkReferenceCount,
                counts
            );
            // The persisted work figure must equal the one recomputed from the header counts.
            // reserve also enforces the codec count and work caps and returns the recomputed
            // figure, which is kept in the decoded result.
            long persistedCodecWork = input.readLong();
            long requiredWork = reserve(counts, codecLimits);
            if (persistedCodecWork != requiredWork) {
                throw new IOException(
                    "VIEWPOINT_STRUCTURE_CODEC_WORK_MISMATCH"
                );
            }

            // Nine upstream roots in fixed order, each then compared with the matching expected
            // root. This order must match the List.of in the private encode.
            String viewpointSetRoot = readRoot(input);
            String viewpointArtifact = readRoot(input);
            String accessSetRoot = readRoot(input);
            String accessArtifact = readRoot(input);
            String accessTopologyRoot = readRoot(input);
            String viewpointTopologyRoot = readRoot(input);
            String referenceSetRoot = readRoot(input);
            String graphRoot = readRoot(input);
            String engineeringRoot = readRoot(input);
            requireExpected(
                viewpointSetRoot,
                expectedRoots.viewpointSetRootSha256(),
                "VIEWPOINT_STRUCTURE_VIEWPOINT_SET_ROOT_MISMATCH"
            );
            requireExpected(
                viewpointArtifact,
                expectedRoots.viewpointArtifactSha256(),
                "VIEWPOINT_STRUCTURE_VIEWPOINT_ARTIFACT_ROOT_MISMATCH"
            );
            requireExpected(
                accessSetRoot,
                expectedRoots.accessSetRootSha256(),
                "VIEWPOINT_STRUCTURE_ACCESS_SET_ROOT_MISMATCH"
            );
            requireExpected(
                accessArtifact,
                expectedRoots.accessArtifactSha256(),
                "VIEWPOINT_STRUCTURE_ACCESS_ARTIFACT_ROOT_MISMATCH"
            );
            requireExpected(
                accessTopologyRoot,
                expectedRoots.accessTopologyRootSha256(),
                "VIEWPOINT_STRUCTURE_ACCESS_TOPOLOGY_ROOT_MISMATCH"
            );
            requireExpected(
                viewpointTopologyRoot,
                expectedRoots.viewpointTopologyRootSha256(),
                "VIEWPOINT_STRUCTURE_VIEWPOINT_TOPOLOGY_ROOT_MISMATCH"
            );
            requireExpected(
                referenceSetRoot,
                expectedRoots.referenceSetRootSha256(),
                "VIEWPOINT_STRUCTURE_REFERENCE_SET_ROOT_MISMATCH"
            );
            requireExpected(
                graphRoot,
                expectedRoots.graphRootSha256(),
                "VIEWPOINT_STRUCTURE_GRAPH_ROOT_MISMATCH"
            );
            requireExpected(
                engineeringRoot,
                expectedRoots.engineeringRootSha256(),
                "VIEWPOINT_STRUCTURE_ENGINEERING_ROOT_MISMATCH"
            );

            // The limits are rebuilt from their fields, their computed root must equal the
            // persisted root, and that root must equal the expected one. Fields, stored root and
            // caller expectation therefore all agree.
            ViewpointAccessStructureLimits structureLimits =
                readStructureLimits(input);
            String persistedStructureLimitsRoot = readRoot(input);
            requireExpected(
                structureLimits.rootSha256(),
                persistedStructureLimitsRoot,
                "VIEWPOINT_STRUCTURE_LIMIT_ROOT_MISMATCH"
            );
            requireExpected(
                persistedStructureLimitsRoot,
                expectedRoots.structureLimitsRootSha256(),
                "VIEWPOINT_STRUCTURE_EXPECTED_LIMIT_ROOT_MISMATCH"
            );
            // Same two-step check for the receipt. readStructureReceipt already consumes the
            // receipt's own limits root, so the persisted receipt root read here is a separate 64
            // bytes.
            ViewpointAccessStructureReceipt structureReceipt =
                readStructureReceipt(input);
            String persistedReceiptRoot = readRoot(input);
            requireExpected(
                structureReceipt.rootSha256(),
                persistedReceiptRoot,
                "VIEWPOINT_STRUCTURE_RECEIPT_ROOT_MISMATCH"
            );
            requireExpected(
                persistedReceiptRoot,
                expectedRoots.structureReceiptRootSha256(),
                "VIEWPOINT_STRUCTURE_EXPECTED_RECEIPT_ROOT_MISMATCH"
            );
            // Header totals must first match the receipt's tallies, then both must fit within the
            // limits stored in the artifact.
            validateHeaderReceipt(counts, structureReceipt);
            validateEmbeddedLimits(counts, structureReceipt, structureLimits);

            // Before a list is sized from a count, at least count times the minimum record size
            // plus the closing trailer must remain. For example, 3 dimensions need 3*7+128 = 149
            // bytes available.
            requireRemaining(
                input,
                dimensionCount,
                MIN_DIMENSION_BYTES,
                TRAILER_BYTES
            );
            ArrayList<String> dimensions = new ArrayList<>(dimensionCount);
            // usedDimensions records which table entries a reference or chunk points to; any entry
            // still false after the chunks are read fails the decode.
            boolean[] usedDimensions = new boolean[dimensionCount];
            String previousDimension = null;
            for (int index = 0; index < dimensionCount; index++) {
                String dimension = readText(input, codecLimits);
                ViewpointAccessStructureClaim.requireResourceId(
                    dimension,
                    "dimension"
                );
                // Dimensions must be in strictly ascending String order, matching the TreeSet the
                // encoder builds, so both duplicates and reordering are rejected.
                if (previousDimension != null
                    && previousDimension.compareTo(dimension) >= 0) {
                    throw new IOException(
                        "NON_CANONICAL_VIEWPOINT_STRUCTURE_DIMENSIONS"
                    );
                }
                dimensions.add(dimension);
                previousDimension = dimension;
            }

            requireRemaining(
                input,
                unitCount,
                MIN_UNIT_BYTES,
                TRAILER_BYTES
            );
            ArrayList<DecodedViewpointAccessStructureUnit> units =
                new ArrayList<>(unitCount);
            // One tally is shared by every readUnit and readChunk call. Each call subtracts its
            // counts, and the decode fails as soon as a declared total would go negative.
            Remaining remaining = new Remaining(
                sourceClaimCount,
                activeClaimCount,
                transitionCount,
                unitChunkReferenceCount
            );
            for (int index = 0; index < unitCount; index++) {
                units.add(
                    readUnit(
                        input,
                        dimensions,
                        usedDimensions,
                        codecLimits,
                        structureLimits,
                        remaining
                    )
                );
            }
            // Every unit-side total must be used up exactly. For example, a header active total of
            // 6 with units declaring 2 and 3 leaves 1 and fails here.
            if (remaining.sourceClaims != 0
                || remaining.unitActiveClaims != 0
                || remaining.transitions != 0
                || remaining.unitChunkReferences != 0
            ) {
                throw new IOException(
                    "VIEWPOINT_STRUCTURE_DECLARED_UNIT_TOTAL_MISMATCH"
                );
            }

            requireRemaining(
                input,
                chunkCount,
                MIN_CHUNK_BYTES,
                TRAILER_BYTES
            );
            ArrayList<DecodedViewpointAccessStructureChunk> chunks =
                new ArrayList<>(chunkCount);
            // Chunks come after all units because each chunk claim is an index pair into the
            // decoded units' source lists.
            for (int index = 0; index < chunkCount; index++) {
                chunks.add(
                    readChunk(
                        input,
                        dimensions,
                        usedDimensions,
                        units,
                        codecLimits,
                        structureLimits,
                        remaining
                    )
                );
            }
            // Chunk claims draw on a separate copy of the active total, so units and chunks must
            // each add up to it independently.
            if (remaining.chunkActiveClaims != 0) {
                throw new IOException(
                    "VIEWPOINT_STRUCTURE_DECLARED_ACTIVE_TOTAL_MISMATCH"
                );
            }
            // A dimension in the table that no reference or chunk points to fails the decode.
            for (boolean used : usedDimensions) {
                if (!used) {
                    throw new IOException(
                        "UNUSED_VIEWPOINT_STRUCTURE_DIMENSION"
                    );
                }
            }

            // The plan and sidecar roots are the last 128 bytes; after them input.read must report
            // end of stream, so any extra byte fails.
            String persistedPlanRoot = readRoot(input);
            String persistedSidecarRoot = readRoot(input);
            if (input.read() != -1) {
                throw new IOException(
                    "TRAILING_VIEWPOINT_STRUCTURE_SIDECAR_BYTES"
                );
            }
            // Both closing roots must equal the caller's expected plan and sidecar roots.
            requireExpected(
                persistedPlanRoot,
                expectedRoots.planRootSha256(),
                "VIEWPOINT_STRUCTURE_EXPECTED_PLAN_ROOT_MISMATCH"
            );
            requireExpected(
                persistedSidecarRoot,
                expectedRoots.sidecarRootSha256(),
                "VIEWPOINT_STRUCTURE_EXPECTED_SIDECAR_ROOT_MISMATCH"
            );
            // The decoded record keeps the artifact digest computed above, the recomputed work
            // figure and the codec limits root, so a later encode(sidecar, limits) can check the
            // work figure again.
            DecodedViewpointAccessStructurePlan decoded =
                new DecodedViewpointAccessStructurePlan(
                    viewpointSetRoot,
                    viewpointArtifact,
                    accessSetRoot,
                    accessArtifact,
                    accessTopologyRoot,
                    viewpointTopologyRoot,
                    referenceSetRoot,
                    graphRoot,
                    engineeringRoot,
                    structureLimits,
                    structureReceipt,
                    units,
                    chunks,
                    persistedPlanRoot,
                    persistedSidecarRoot,
                    artifactRoot,
                    requiredWork,
                    codecLimits.rootSha256()
                );
            // Re-encoding with the same caps and comparing bytes rejects any input that parsed but
            // differs from the single layout encode produces. Encode failures here are
            // IllegalArgumentExceptions and are wrapped below.
            byte[] canonical = encode(decoded, codecLimits);
            if (!Arrays.equals(encoded, canonical)) {
                throw new IOException(
                    "NON_CANONICAL_VIEWPOINT_STRUCTURE_SIDECAR_BYTES"
                );
            }
            return decoded;
        } catch (EOFException truncated) {
            throw new IOException(
                "TRUNCATED_VIEWPOINT_STRUCTURE_SIDECAR",
                truncated
            );
        } catch (ArithmeticException | IllegalArgumentException invalid) {
            throw new IOException(
                message(invalid, "INVALID_VIEWPOINT_STRUCTURE_SIDECAR"),
                invalid
            );
        }
    }

    /**
     * Writes fields in exactly the order decode reads them: header counts and work, nine roots,
     * limits and receipt each followed by its root, dimensions, units, chunks, and the two closing
     * roots.
     */
    private static byte[] encode(
        EncodingView view,
        ViewpointAccessStructurePlanCodecLimits limits
    ) {
        try {
            // Every write goes through the capped stream, so encoding stops with an error as soon
            // as the output would pass maxBytes, rather than after the whole artifact is built.
            LimitedByteArrayOutputStream bytes =
                new LimitedByteArrayOutputStream(limits.maxBytes());
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                output.write(MAGIC);
                output.writeInt(FORMAT_VERSION);
                output.writeInt(view.dimensions().size());
                output.writeInt(view.counts().units());
                output.writeInt(view.counts().chunks());
                output.writeInt(view.counts().sourceClaims());
                output.writeInt(view.counts().activeClaims());
                output.writeInt(view.counts().transitionResolutions());
                // Total length of all units' chunk lists, as computed by the view; decode checks
                // the per-unit lists against it.
                output.writeInt(view.unitChunkReferenceCount());
                output.writeLong(view.workUnits());
                for (String root : List.of(
                    view.viewpointSetRootSha256(),
                    view.viewpointArtifactSha256(),
                    view.accessSetRootSha256(),
                    view.accessArtifactSha256(),
                    view.accessTopologyRootSha256(),
                    view.viewpointTopologyRootSha256(),
                    view.referenceSetRootSha256(),
                    view.graphRootSha256(),
                    view.engineeringRootSha256()
                )) {
                    writeRoot(output, root);
                }
                // Limits and receipt are each followed by their own computed root, which decode
                // recomputes and compares.
                writeStructureLimits(output, view.structureLimits());
                writeRoot(output, view.structureLimits().rootSha256());
                writeStructureReceipt(output, view.structureReceipt());
                writeRoot(output, view.structureReceipt().rootSha256());
                // Dimensions are written in the view's sorted order; their positions in that list
                // become the indexes written by references and chunks below.
                for (String dimension : view.dimensions()) {
                    writeText(output, dimension, limits);
                }
                Map<String, Integer> dimensionIndexes =
                    indexes(view.dimensions());
                // Keyed by viewpoint id, so a duplicate id fails here; chunk claims write these
                // positions as their unit index.
                Map<String, Integer> unitIndexes =
                    unitIndexes(view.units());
                for (DecodedViewpointAccessStructureUnit unit : view.units()) {
                    writeUnit(output, unit, dimensionIndexes, limits);
                }
                for (DecodedViewpointAccessStructureChunk chunk : view.chunks()) {
                    writeChunk(
                        output,
                        chunk,
                        dimensionIndexes,
                        unitIndexes,
                        view.units()
                    );
                }
                writeRoot(output, view.planRootSha256());
                writeRoot(output, view.sidecarRootSha256());
            }
            // toByteArray runs only after the try-with-resources block has closed and flushed the
            // DataOutputStream.
            return bytes.toByteArray();
        } catch (SizeLimitExceeded tooLarge) {
            throw new IllegalArgumentException(
                "VIEWPOINT_STRUCTURE_SIDECAR_SIZE_LIMIT",
                tooLarge
            );
        } catch (IOException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Unit layout: reference, platform and pedestrian roots, an optional vehicle root and handoff,
     * source and active counts with their set roots, sorted chunk keys, source claims,
     * resolutions, transition root and unit root. readUnit consumes the same order.
     */
    private static void writeUnit(
        DataOutputStream output,
        DecodedViewpointAccessStructureUnit unit,
        Map<String, Integer> dimensionIndexes,
        ViewpointAccessStructurePlanCodecLimits limits
    ) throws IOException {
        writeReference(output, unit.reference(), dimensionIndexes, limits);
        writeRoot(output, unit.platformRootSha256());
        writeRoot(output, unit.pedestrianAccessRootSha256());
        // Vehicle fields are written only when the unit has a vehicle access id. readUnit makes
        // the same choice from the reference's vehicle id, so the two must agree for the stream to
        // stay aligned.
        if (unit.vehicleAccessId().isPresent()) {
            writeRoot(output, unit.vehicleAccessRootSha256().orElseThrow());
            writePosition(output, unit.vehicleHandoff().orElseThrow());
        }
        output.writeInt(unit.sourceClaimCount());
        writeRoot(output, unit.sourceClaimSetRootSha256());
        output.writeInt(unit.activeClaimCount());
        writeRoot(output, unit.activeClaimSetRootSha256());
        // Each chunk key is x then z as two ints, 8 bytes, which is the per-record size readUnit
        // reserves.
        output.writeInt(unit.chunks().size());
        for (ChunkKey chunk : unit.chunks()) {
            output.writeInt(chunk.x());
            output.writeInt(chunk.z());
        }
        for (ViewpointAccessStructureClaim claim : unit.sourceClaims()) {
            writeClaim(output, claim, unit, limits);
        }
        output.writeInt(unit.transition().resolutionCount());
        for (ViewpointAccessTransitionProof.Resolution resolution :
            unit.transition().resolutions()
        ) {
            writeEnum(output, resolution.kind());
            // A resolution stores its two claims as positions in the unit's source list rather
            // than as claim data; readUnit resolves them against the claims it has already read.
            output.writeInt(unit.sourceIndex(resolution.firstSource()));
            output.writeInt(unit.sourceIndex(resolution.secondSource()));
            writeRoot(output, resolution.rootSha256());
        }
        writeRoot(output, unit.transition().rootSha256());
        writeRoot(output, unit.rootSha256());
    }

    private static DecodedViewpointAccessStructureUnit readUnit(
        DataInputStream input,
        List<String> dimensions,
        boolean[] usedDimensions,
        ViewpointAccessStructurePlanCodecLimits codecLimits,
        ViewpointAccessStructureLimits structureLimits,
        Remaining remaining
    ) throws IOException {
        // Each count read below is capped by both codec and embedded limits and by the count
        // before it: active at most source, chunks at most active. Each count is charged to the
        // shared tally as soon as it is read.
        ViewpointTopologyReference reference = readReference(
            input,
            dimensions,
            usedDimensions,
            codecLimits
        );
        String platformRoot = readRoot(input);
        String pedestrianRoot = readRoot(input);
        // Vehicle root and handoff exist only when the reference names a vehicle access. The
        // handoff takes the reference's dimension because the wire stores only x, y and z.
        Optional<String> vehicleRoot = reference.vehicleAccessId() == null
            ? Optional.empty()
            : Optional.of(readRoot(input));
        Optional<RoadPosition> handoff = reference.vehicleAccessId() == null
            ? Optional.empty()
            : Optional.of(readPosition(input, reference.dimension()));
        // The source count must be at least 1 and at most the smallest of the codec source cap and
        // the embedded claim and source-cell caps. For example, caps of 500, 200 and 300 allow 1
        // to 200.
        int sourceCount = positiveBoundedCount(
            input,
            Math.min(
                codecLimits.maxSourceClaims(),
                Math.min(
                    structureLimits.maxClaims(),
                    structureLimits.maxSourceCells()
                )
            ),
            "VIEWPOINT_STRUCTURE_UNIT_SOURCE_CLAIM_LIMIT"
        );
        remaining.takeSource(sourceCount);
        String sourceRoot = readRoot(input);
        // The active count is bounded by this unit's source count, so a unit cannot activate more
        // claims than it lists.
        int activeCount = positiveBoundedCount(
            input,
            Math.min(
                sourceCount,
                Math.min(
                    codecLimits.maxActiveClaims(),
                    structureLimits.maxClaims()
                )
            ),
            "VIEWPOINT_STRUCTURE_UNIT_ACTIVE_CLAIM_LIMIT"
        );
        remaining.takeUnitActive(activeCount);
        String activeRoot = readRoot(input);
        // The chunk list is bounded by the active count, so every unit names at least one chunk
        // and never more chunks than active claims.
        int unitChunkCount = positiveBoundedCount(
            input,
            Math.min(
                activeCount,
                Math.min(
                    codecLimits.maxChunks(),
                    structureLimits.maxChunks()
                )
            ),
            "VIEWPOINT_STRUCTURE_UNIT_CHUNK_LIMIT"
        );
        remaining.takeUnitChunks(unitChunkCount);
        // Chunk keys take 8 bytes each, and the closing trailer must still fit after them.
        requireRemaining(input, unitChunkCount, 8L, TRAILER_BYTES);
        ArrayList<ChunkKey> unitChunks = new ArrayList<>(unitChunkCount);
        ChunkKey previousChunk = null;
        for (int index = 0; index < unitChunkCount; index++) {
            ChunkKey chunk = new ChunkKey(input.readInt(), input.readInt());
            // Strictly ascending ChunkKey order forbids repeated chunk keys within a unit.
            if (previousChunk != null && previousChunk.compareTo(chunk) >= 0) {
                throw new IOException(
                    "NON_CANONICAL_VIEWPOINT_STRUCTURE_UNIT_CHUNKS"
                );
            }
            unitChunks.add(chunk);
            previousChunk = chunk;
        }
        requireRemaining(input, sourceCount, MIN_SOURCE_CLAIM_BYTES, TRAILER_BYTES);
        ArrayList<ViewpointAccessStructureClaim> sourceClaims =
            new ArrayList<>(sourceCount);
        ViewpointAccessStructureClaim previousClaim = null;
        // ClaimOwner carries the parent reference and component roots, so readClaim derives each
        // claim's id and component root instead of reading them.
        ClaimOwner owner = new ClaimOwner(
            reference,
            platformRoot,
            pedestrianRoot,
            vehicleRoot
        );
        for (int index = 0; index < sourceCount; index++) {
            ViewpointAccessStructureClaim claim =
                readClaim(input, owner, codecLimits);
            // Strict CANONICAL_ORDER rejects both repeated and misordered claims; writeUnit emits
            // the claims in the order the unit holds them.
            if (previousClaim != null
                && ViewpointAccessStructureClaim.CANONICAL_ORDER.compare(
                    previousClaim,
                    claim
                ) >= 0
            ) {
                throw new IOException(
                    "NON_CANONICAL_VIEWPOINT_STRUCTURE_SOURCE_CLAIMS"
                );
            }
            sourceClaims.add(claim);
            previousClaim = claim;
        }
        // A unit may have zero resolutions, but never more than its source count or the codec cap.
        int transitionCount = boundedCount(
            input,
            Math.min(codecLimits.maxTransitionResolutions(), sourceCount),
            "VIEWPOINT_STRUCTURE_UNIT_TRANSITION_LIMIT"
        );
        remaining.takeTransitions(transitionCount);
        requireRemaining(input, transitionCount, MIN_RESOLUTION_BYTES, TRAILER_BYTES);
        ArrayList<ViewpointAccessTransitionProof.Resolution> resolutions =
            new ArrayList<>(transitionCount);
        ViewpointAccessTransitionProof.Resolution previousResolution = null;
        for (int index = 0; index < transitionCount; index++) {
            ViewpointAccessTransitionProof.ResolutionKind kind = readEnum(
                input,
                ViewpointAccessTransitionProof.ResolutionKind.class,
                "UNKNOWN_VIEWPOINT_STRUCTURE_RESOLUTION_KIND"
            );
            // Indexes refer only to this unit's source list, and the first must be strictly below
            // the second. A claim is therefore never paired with itself and each pair has one
            // spelling: (2,5) passes, while (5,2) and (3,3) fail.
            int firstIndex = boundedIndex(
                input,
                sourceClaims.size(),
                "UNKNOWN_VIEWPOINT_STRUCTURE_SOURCE_CLAIM"
            );
            int secondIndex = boundedIndex(
                input,
                sourceClaims.size(),
                "UNKNOWN_VIEWPOINT_STRUCTURE_SOURCE_CLAIM"
            );
            if (firstIndex >= secondIndex) {
                throw new IOException(
                    "NON_CANONICAL_VIEWPOINT_STRUCTURE_RESOLUTION_PAIR"
                );
            }
            ViewpointAccessTransitionProof.Resolution resolution =
                new ViewpointAccessTransitionProof.Resolution(
                    kind,
                    sourceClaims.get(firstIndex),
                    sourceClaims.get(secondIndex)
                );
            // The root computed by the rebuilt Resolution must equal the persisted one.
            requireExpected(
                resolution.rootSha256(),
                readRoot(input),
                "VIEWPOINT_STRUCTURE_RESOLUTION_ROOT_MISMATCH"
            );
            // Resolutions must be strictly ascending under Resolution.compareTo, which also
            // excludes repeats.
            if (previousResolution != null
                && previousResolution.compareTo(resolution) >= 0
            ) {
                throw new IOException(
                    "NON_CANONICAL_VIEWPOINT_STRUCTURE_RESOLUTIONS"
                );
            }
            resolutions.add(resolution);
            previousResolution = resolution;
        }
        String transitionRoot = readRoot(input);
        // The transition is rebuilt from the reference fields, the component roots, the platform
        // endpoint placed in the reference's dimension, the optional handoff and the checked
        // resolutions, with the persisted transition root passed in beside them.
        DecodedViewpointAccessTransition transition =
            new DecodedViewpointAccessTransition(
                reference.viewpointId(),
                reference.rootSha256(),
                reference.platformId(),
                platformRoot,
                reference.pedestrianAccessId(),
                pedestrianRoot,
                Optional.ofNullable(reference.vehicleAccessId()),
                vehicleRoot,
                new RoadPosition(
                    reference.dimension(),
                    reference.platformAccessEndpoint().x(),
                    reference.platformAccessEndpoint().y(),
                    reference.platformAccessEndpoint().z()
                ),
                handoff,
                resolutions,
                transitionRoot
            );
        // The unit root is the last 64 bytes of the unit record.
        String unitRoot = readRoot(input);
        return new DecodedViewpointAccessStructureUnit(
            reference,
            platformRoot,
            pedestrianRoot,
            vehicleRoot,
            handoff,
            sourceClaims,
            sourceRoot,
            activeCount,
            activeRoot,
            unitChunks,
            transition,
            unitRoot
        );
    }

    /**
     * Chunk layout: dimension index, chunk x and z, claim count, one (unit index, source index)
     * pair per claim, and the chunk root. Claims are written as references and never repeated in
     * full.
     */
    private static void writeChunk(
        DataOutputStream output,
        DecodedViewpointAccessStructureChunk chunk,
        Map<String, Integer> dimensionIndexes,
        Map<String, Integer> unitIndexes,
        List<DecodedViewpointAccessStructureUnit> units
    ) throws IOException {
        Integer dimensionIndex = dimensionIndexes.get(chunk.dimension());
        if (dimensionIndex == null) {
            throw new IllegalArgumentException(
                "UNKNOWN_VIEWPOINT_STRUCTURE_DIMENSION"
            );
        }
        output.writeInt(dimensionIndex);
        output.writeInt(chunk.chunk().x());
        output.writeInt(chunk.chunk().z());
        output.writeInt(chunk.claimCount());
        for (ViewpointAccessStructureClaim claim : chunk.claims()) {
            // A claim is located first by its viewpoint id in unitIndexes, then by its position in
            // that unit's source list via sourceIndex.
            Integer unitIndex = unitIndexes.get(claim.viewpointId());
            if (unitIndex == null) {
                throw new IllegalArgumentException(
                    "UNKNOWN_VIEWPOINT_STRUCTURE_UNIT"
                );
            }
            DecodedViewpointAccessStructureUnit unit = units.get(unitIndex);
            output.writeInt(unitIndex);
            output.writeInt(unit.sourceIndex(claim));
        }
        writeRoot(output, chunk.rootSha256());
    }

    private static DecodedViewpointAccessStructureChunk readChunk(
        DataInputStream input,
        List<String> dimensions,
        boolean[] usedDimensions,
        List<DecodedViewpointAccessStructureUnit> units,
        ViewpointAccessStructurePlanCodecLimits codecLimits,
        ViewpointAccessStructureLimits structureLimits,
        Remaining remaining
    ) throws IOException {
        // The chunk dimension is an index into the sorted table, and marking it used counts toward
        // the rule that every dimension is referenced.
        int dimensionIndex = boundedIndex(
            input,
            dimensions.size(),
            "UNKNOWN_VIEWPOINT_STRUCTURE_DIMENSION"
        );
        usedDimensions[dimensionIndex] = true;
        String dimension = dimensions.get(dimensionIndex);
        ChunkKey chunkKey = new ChunkKey(input.readInt(), input.readInt());
        // At least one claim, capped by the smaller of the codec and embedded per-chunk limits;
        // the count is charged to the chunk-side active total.
        int claimCount = positiveBoundedCount(
            input,
            Math.min(
                codecLimits.maxClaimsPerChunk(),
                structureLimits.maxClaimsPerChunk()
            ),
            "VIEWPOINT_STRUCTURE_CHUNK_CLAIM_LIMIT"
        );
        remaining.takeChunkActive(claimCount);
        // Each claim pair is 8 bytes, and the reserved tail is the chunk's own 64-byte root rather
        // than the artifact trailer. For example, 5 claims need 104 bytes.
        requireRemaining(input, claimCount, 8L, 64L);
        ArrayList<ViewpointAccessStructureClaim> claims =
            new ArrayList<>(claimCount);
        ViewpointAccessStructureClaim previous = null;
        for (int index = 0; index < claimCount; index++) {
            int unitIndex = boundedIndex(
                input,
                units.size(),
                "UNKNOWN_VIEWPOINT_STRUCTURE_UNIT"
            );
            DecodedViewpointAccessStructureUnit unit = units.get(unitIndex);
            // The source index is bounded by the chosen unit's own source count before sourceClaim
            // looks it up.
            int sourceIndex = boundedIndex(
                input,
                unit.sourceClaimCount(),
                "UNKNOWN_VIEWPOINT_STRUCTURE_SOURCE_CLAIM"
            );
            ViewpointAccessStructureClaim claim =
                unit.sourceClaim(sourceIndex).orElseThrow();
            // A chunk may list only claims whose position lies in the chunk's dimension and whose
            // chunk key equals this chunk's key.
            if (!claim.position().dimension().equals(dimension)
                || !claim.chunk().equals(chunkKey)
            ) {
                throw new IOException(
                    "VIEWPOINT_STRUCTURE_CHUNK_ADDRESS_MISMATCH"
                );
            }
            // Claims within a chunk must follow strict CANONICAL_ORDER even when they come from
            // different units.
            if (previous != null
                && ViewpointAccessStructureClaim.CANONICAL_ORDER.compare(
                    previous,
                    claim
                ) >= 0
            ) {
                throw new IOException(
                    "NON_CANONICAL_VIEWPOINT_STRUCTURE_CHUNK_CLAIMS"
                );
            }
            claims.add(claim);
            previous = claim;
        }
        return new DecodedViewpointAccessStructureChunk(
            dimension,
            chunkKey,
            claims,
            readRoot(input)
        );
    }

    /**
     * Reference layout: ids as text, dimension as a table index, road fields, pedestrian mode, a
     * flag guarding the vehicle id and mode, viewpoint and endpoint positions, an optional name,
     * an optional roadside ordinal with its alignment root, and the reference root.
     */
    private static void writeReference(
        DataOutputStream output,
        ViewpointTopologyReference reference,
        Map<String, Integer> dimensionIndexes,
        ViewpointAccessStructurePlanCodecLimits limits
    ) throws IOException {
        writeText(output, reference.viewpointId(), limits);
        writeText(output, reference.platformId(), limits);
        Integer dimensionIndex = dimensionIndexes.get(reference.dimension());
        if (dimensionIndex == null) {
            throw new IllegalArgumentException(
                "UNKNOWN_VIEWPOINT_STRUCTURE_DIMENSION"
            );
        }
        output.writeInt(dimensionIndex);
        writeText(output, reference.roadId(), limits);
        writeEnum(output, reference.roadClass());
        writeText(output, reference.roadEdgeId(), limits);
        writeText(output, reference.roadNodeId(), limits);
        writeText(output, reference.pedestrianAccessId(), limits);
        writeEnum(output, reference.pedestrianMode());
        // Optional fields use a one-byte flag, 0 or 1, followed by the value only when the flag is
        // 1.
        writeBoolean(output, reference.vehicleAccessId() != null);
        if (reference.vehicleAccessId() != null) {
            writeText(output, reference.vehicleAccessId(), limits);
            writeEnum(output, reference.vehicleMode());
        }
        writePosition(output, reference.viewpointPosition());
        writePosition(output, reference.platformAccessEndpoint());
        writeBoolean(output, reference.viewpointName() != null);
        if (reference.viewpointName() != null) {
            writeText(output, reference.viewpointName(), limits);
        }
        // The roadside ordinal and its alignment root travel together under a single flag.
        writeBoolean(output, reference.roadsideStationOrdinal() != null);
        if (reference.roadsideStationOrdinal() != null) {
            output.writeInt(reference.roadsideStationOrdinal());
            writeRoot(output, reference.routeAlignmentRootSha256());
        }
        writeRoot(output, reference.rootSha256());
    }

    private static ViewpointTopologyReference readReference(
        DataInputStream input,
        List<String> dimensions,
        boolean[] usedDimensions,
        ViewpointAccessStructurePlanCodecLimits limits
    ) throws IOException {
        String viewpointId = readText(input, limits);
        String platformId = readText(input, limits);
        int dimensionIndex = boundedIndex(
            input,
            dimensions.size(),
            "UNKNOWN_VIEWPOINT_STRUCTURE_DIMENSION"
        );
        // Marking the dimension used here counts toward the rule that every table entry is
        // referenced.
        usedDimensions[dimensionIndex] = true;
        String dimension = dimensions.get(dimensionIndex);
        String roadId = readText(input, limits);
        RoadClass roadClass = readEnum(
            input,
            RoadClass.class,
            "UNKNOWN_VIEWPOINT_STRUCTURE_ROAD_CLASS"
        );
        String roadEdgeId = readText(input, limits);
        String roadNodeId = readText(input, limits);
        String pedestrianAccessId = readText(input, limits);
        AccessAuthorization.Mode pedestrianMode = readEnum(
            input,
            AccessAuthorization.Mode.class,
            "UNKNOWN_VIEWPOINT_STRUCTURE_PEDESTRIAN_MODE"
        );
        boolean hasVehicle = readBoolean(input);
        String vehicleAccessId =
            hasVehicle ? readText(input, limits) : null;
        AccessAuthorization.Mode vehicleMode = hasVehicle
            ? readEnum(
                input,
                AccessAuthorization.Mode.class,
                "UNKNOWN_VIEWPOINT_STRUCTURE_VEHICLE_MODE"
            )
            : null;
        ViewpointPlatformPlanner.Position viewpointPosition =
            readPlatformPosition(input);
        ViewpointPlatformPlanner.Position platformEndpoint =
            readPlatformPosition(input);
        String viewpointName =
            readBoolean(input) ? readText(input, limits) : null;
        // The alignment root is read only when a roadside ordinal is present, mirroring
        // writeReference.
        Integer roadsideOrdinal =
            readBoolean(input) ? input.readInt() : null;
        String alignmentRoot =
            roadsideOrdinal == null ? null : readRoot(input);
        ViewpointTopologyReference reference =
            new ViewpointTopologyReference(
                viewpointId,
                platformId,
                dimension,
                roadId,
                roadClass,
                roadEdgeId,
                roadNodeId,
                pedestrianAccessId,
                pedestrianMode,
                vehicleAccessId,
                vehicleMode,
                viewpointPosition,
                platformEndpoint,
                viewpointName,
                roadsideOrdinal,
                alignmentRoot
            );
        // The reference is rebuilt from the parsed fields, and its computed root must equal the
        // persisted one, so any field whose value alters that root is checked.
        requireExpected(
            reference.rootSha256(),
            readRoot(input),
            "VIEWPOINT_STRUCTURE_REFERENCE_ROOT_MISMATCH"
        );
        return reference;
    }

    private static void writeClaim(
        DataOutputStream output,
        ViewpointAccessStructureClaim claim,
        DecodedViewpointAccessStructureUnit unit,
        ViewpointAccessStructurePlanCodecLimits limits
    ) throws IOException {
        // A claim is written only inside a unit that owns it. Its viewpoint id, component id and
        // component root are not written, because readClaim derives them from the unit.
        if (!unit.ownsClaim(claim)) {
            throw new IllegalArgumentException(
                "FOREIGN_VIEWPOINT_STRUCTURE_SOURCE_CLAIM"
            );
        }
        // Claim record: component name, x, y and z, role token, and claim root. The position's
        // dimension is omitted and restored from the unit's reference.
        writeEnum(output, claim.component());
        writePosition(output, claim.position());
        writeText(output, claim.roleToken(), limits);
        writeRoot(output, claim.rootSha256());
    }

    private static ViewpointAccessStructureClaim readClaim(
        DataInputStream input,
        ClaimOwner owner,
        ViewpointAccessStructurePlanCodecLimits limits
    ) throws IOException {
        ViewpointAccessStructureComponent component = readEnum(
            input,
            ViewpointAccessStructureComponent.class,
            "UNKNOWN_VIEWPOINT_STRUCTURE_COMPONENT"
        );
        RoadPosition position =
            readPosition(input, owner.reference().dimension());
        String roleToken = readText(input, limits);
        // The component decides which reference id and which unit root the claim carries. A
        // vehicle claim in a unit without vehicle access fails with the unexpected-vehicle-claim
        // code.
        String id = switch (component) {
            case PLATFORM -> owner.reference().platformId();
            case PEDESTRIAN_ACCESS ->
                owner.reference().pedestrianAccessId();
            case VEHICLE_ACCESS -> Optional.ofNullable(
                owner.reference().vehicleAccessId()
            ).orElseThrow(() -> new IOException(
                "UNEXPECTED_VIEWPOINT_STRUCTURE_VEHICLE_CLAIM"
            ));
        };
        String componentRoot = switch (component) {
            case PLATFORM -> owner.platformRootSha256();
            case PEDESTRIAN_ACCESS ->
                owner.pedestrianAccessRootSha256();
            case VEHICLE_ACCESS -> owner.vehicleAccessRootSha256()
                .orElseThrow(() -> new IOException(
                    "UNEXPECTED_VIEWPOINT_STRUCTURE_VEHICLE_CLAIM"
                ));
        };
        ViewpointAccessStructureClaim claim =
            new ViewpointAccessStructureClaim(
                owner.reference().viewpointId(),
                component,
                id,
                componentRoot,
                position,
                roleToken
            );
        // The recomputed claim root must match the persisted one.
        requireExpected(
            claim.rootSha256(),
            readRoot(input),
            "VIEWPOINT_STRUCTURE_CLAIM_ROOT_MISMATCH"
        );
        return claim;
    }

    private static void writeStructureLimits(
        DataOutputStream output,
        ViewpointAccessStructureLimits limits
    ) throws IOException {
        // Seven ints followed by the long work cap, 36 bytes in total, in the order
        // readStructureLimits reads them.
        output.writeInt(limits.maxSelections());
        output.writeInt(limits.maxReferences());
        output.writeInt(limits.maxDecodedAccessPlans());
        output.writeInt(limits.maxSourceCells());
        output.writeInt(limits.maxClaims());
        output.writeInt(limits.maxChunks());
        output.writeInt(limits.maxClaimsPerChunk());
        output.writeLong(limits.maxWorkUnits());
    }

    private static ViewpointAccessStructureLimits readStructureLimits(
        DataInputStream input
    ) throws IOException {
        // Constructor arguments follow the write order of writeStructureLimits field by field.
        return new ViewpointAccessStructureLimits(
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readLong()
        );
    }

    private static void writeStructureReceipt(
        DataOutputStream output,
        ViewpointAccessStructureReceipt receipt
    ) throws IOException {
        // Twelve counts as ints, reserved and used work as longs, then the limits root: 48 + 16 +
        // 64 = 128 bytes.
        for (int count : List.of(
            receipt.submittedSelections(),
            receipt.submittedReferences(),
            receipt.decodedAccessPlans(),
            receipt.unitsCompiled(),
            receipt.platformClaims(),
            receipt.pedestrianClaims(),
            receipt.vehicleClaims(),
            receipt.activeClaims(),
            receipt.transitionResolutions(),
            receipt.clippedClaims(),
            receipt.uniqueCells(),
            receipt.chunksCompiled()
        )) {
            output.writeInt(count);
        }
        output.writeLong(receipt.reservedWorkUnits());
        output.writeLong(receipt.workUnits());
        writeRoot(output, receipt.limitsRootSha256());
    }

    private static ViewpointAccessStructureReceipt readStructureReceipt(
        DataInputStream input
    ) throws IOException {
        // Argument order must match writeStructureReceipt; the final readRoot consumes the
        // receipt's limits root.
        return new ViewpointAccessStructureReceipt(
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readLong(),
            input.readLong(),
            readRoot(input)
        );
    }

    private static void validateHeaderReceipt(
        Counts counts,
        ViewpointAccessStructureReceipt receipt
    ) throws IOException {
        // The header's five totals must equal the receipt's units compiled, source claims, active
        // claims, transition resolutions and chunks compiled.
        if (counts.units() != receipt.unitsCompiled()
            || counts.sourceClaims() != receipt.sourceClaims()
            || counts.activeClaims() != receipt.activeClaims()
            || counts.transitionResolutions()
                != receipt.transitionResolutions()
            || counts.chunks() != receipt.chunksCompiled()
        ) {
            throw new IOException(
                "VIEWPOINT_STRUCTURE_HEADER_RECEIPT_MISMATCH"
            );
        }
    }

    private static void validateEmbeddedLimits(
        Counts counts,
        ViewpointAccessStructureReceipt receipt,
        ViewpointAccessStructureLimits limits
    ) throws IOException {
        // Compares the header counts and receipt figures against the limits stored in the artifact
        // itself, not against the codec caps. For example, 4 units with maxSelections 3 fail.
        if (counts.units() > limits.maxSelections()
            || counts.units() > limits.maxReferences()
            || receipt.submittedSelections() > limits.maxSelections()
            || receipt.submittedReferences() > limits.maxReferences()
            || receipt.decodedAccessPlans() > limits.maxDecodedAccessPlans()
            || counts.sourceClaims() > limits.maxSourceCells()
            || counts.sourceClaims() > limits.maxClaims()
            || counts.activeClaims() > limits.maxClaims()
            || counts.chunks() > limits.maxChunks()
            || receipt.reservedWorkUnits() > limits.maxWorkUnits()
            || receipt.workUnits() > limits.maxWorkUnits()
        ) {
            throw new IOException(
                "VIEWPOINT_STRUCTURE_EMBEDDED_LIMIT_MISMATCH"
            );
        }
    }

    private static void validateCountRelationships(
        int dimensionCount,
        int unitChunkReferenceCount,
        Counts counts
    ) throws IOException {
        // Zero units holds exactly when chunks, source claims, active claims, dimensions and
        // unit-chunk references are all zero. Otherwise dimensions ≤ units ≤ unit-chunk references
        // ≤ active ≤ source, chunks ≤ unit-chunk references, and transitions ≤ source. Example: 1
        // dimension, 2 units, 3 chunks, 4 references, 6 active, 10 source and 4 transitions pass.
        if ((counts.units() == 0) != (counts.chunks() == 0)
            || (counts.units() == 0) != (counts.sourceClaims() == 0)
            || (counts.units() == 0) != (counts.activeClaims() == 0)
            || dimensionCount > counts.units()
            || (counts.units() == 0) != (dimensionCount == 0)
            || counts.units() > counts.sourceClaims()
            || counts.units() > counts.activeClaims()
            || counts.chunks() > counts.activeClaims()
            || counts.activeClaims() > counts.sourceClaims()
            || counts.transitionResolutions() > counts.sourceClaims()
            || counts.chunks() > unitChunkReferenceCount
            || unitChunkReferenceCount > counts.activeClaims()
            || counts.units() > unitChunkReferenceCount
            || (counts.units() == 0) != (unitChunkReferenceCount == 0)
        ) {
            throw new IOException(
                "VIEWPOINT_STRUCTURE_COUNT_RELATIONSHIP_MISMATCH"
            );
        }
    }

    private static long reserve(
        Counts counts,
        ViewpointAccessStructurePlanCodecLimits limits
    ) {
        // Rejects negative counts, counts above the codec caps, and active or transition totals
        // above source claims. It returns the work figure only if it is within maxWorkUnits; both
        // encode paths and decode go through here.
        if (counts.units() < 0
            || counts.units() > limits.maxUnits()
            || counts.chunks() < 0
            || counts.chunks() > limits.maxChunks()
            || counts.sourceClaims() < 0
            || counts.sourceClaims() > limits.maxSourceClaims()
            || counts.activeClaims() < 0
            || counts.activeClaims() > limits.maxActiveClaims()
            || counts.transitionResolutions() < 0
            || counts.transitionResolutions()
                > limits.maxTransitionResolutions()
            || counts.activeClaims() > counts.sourceClaims()
            || counts.transitionResolutions() > counts.sourceClaims()
        ) {
            throw new IllegalArgumentException(
                "VIEWPOINT_STRUCTURE_CODEC_COUNT_LIMIT"
            );
        }
        long work = workUnits(counts);
        if (work > limits.maxWorkUnits()) {
            throw new IllegalArgumentException(
                "VIEWPOINT_STRUCTURE_CODEC_WORK_LIMIT"
            );
        }
        return work;
    }

    private static long workUnits(Counts counts) {
        try {
            // Work is 256 plus 128 per unit, 64 per chunk, and 32 per source claim, active claim
            // and transition. For example, 2 units, 3 chunks, 10 source, 6 active and 4
            // transitions give 256+256+192+320+192+128 = 1344, and an empty plan costs 256.
            long work = 256L;
            work = Math.addExact(
                work,
                Math.multiplyExact(counts.units(), 128L)
            );
            work = Math.addExact(
                work,
                Math.multiplyExact(counts.chunks(), 64L)
            );
            work = Math.addExact(
                work,
                Math.multiplyExact(counts.sourceClaims(), 32L)
            );
            work = Math.addExact(
                work,
                Math.multiplyExact(counts.activeClaims(), 32L)
            );
            return Math.addExact(
                work,
                Math.multiplyExact(counts.transitionResolutions(), 32L)
            );
        } catch (ArithmeticException overflow) {
            // Overflow saturates to Long.MAX_VALUE instead of throwing, so reserve compares it
            // against the cap like any other figure.
            return Long.MAX_VALUE;
        }
    }

    private static Map<String, Integer> indexes(List<String> values) {
        // Maps each string to its list position; a repeated value fails, and the returned map is
        // unmodifiable.
        HashMap<String, Integer> result = new HashMap<>();
        for (int index = 0; index < values.size(); index++) {
            if (result.putIfAbsent(values.get(index), index) != null) {
                throw new IllegalArgumentException(
                    "DUPLICATE_VIEWPOINT_STRUCTURE_INDEX_VALUE"
                );
            }
        }
        return Map.copyOf(result);
    }

    private static Map<String, Integer> unitIndexes(
        List<DecodedViewpointAccessStructureUnit> units
    ) {
        // Same as indexes, keyed by each unit's viewpoint id, so two units with one viewpoint id
        // cannot be encoded.
        HashMap<String, Integer> result = new HashMap<>();
        for (int index = 0; index < units.size(); index++) {
            if (result.putIfAbsent(units.get(index).viewpointId(), index)
                != null
            ) {
                throw new IllegalArgumentException(
                    "DUPLICATE_VIEWPOINT_STRUCTURE_UNIT"
                );
            }
        }
        return Map.copyOf(result);
    }

    private static void writePosition(
        DataOutputStream output,
        RoadPosition position
    ) throws IOException {
        // Only x, y and z are written; the RoadPosition dimension is not stored, and readPosition
        // takes it from the caller.
        output.writeInt(position.x());
        output.writeInt(position.y());
        output.writeInt(position.z());
    }

    private static void writePosition(
        DataOutputStream output,
        ViewpointPlatformPlanner.Position position
    ) throws IOException {
        output.writeInt(position.x());
        output.writeInt(position.y());
        output.writeInt(position.z());
    }

    private static RoadPosition readPosition(
        DataInputStream input,
        String dimension
    ) throws IOException {
        return new RoadPosition(
            dimension,
            input.readInt(),
            input.readInt(),
            input.readInt()
        );
    }

    private static ViewpointPlatformPlanner.Position readPlatformPosition(
        DataInputStream input
    ) throws IOException {
        return new ViewpointPlatformPlanner.Position(
            input.readInt(),
            input.readInt(),
            input.readInt()
        );
    }

    private static void writeBoolean(
        DataOutputStream output,
        boolean value
    ) throws IOException {
        // Booleans are a single byte, 0 or 1.
        output.writeByte(value ? 1 : 0);
    }

    private static boolean readBoolean(DataInputStream input)
        throws IOException {
        int value = input.readUnsignedByte();
        // Values from 2 to 255 are rejected, so each boolean has exactly one byte spelling.
        if (value > 1) {
            throw new IOException(
                "NON_CANONICAL_VIEWPOINT_STRUCTURE_BOOLEAN"
            );
        }
        return value == 1;
    }

    private static void writeEnum(DataOutputStream output, Enum<?> value)
        throws IOException {
        Objects.requireNonNull(value, "value");
        byte[] bytes =
            value.name().getBytes(StandardCharsets.US_ASCII);
        // The name must be 1 to 64 ASCII bytes matching an uppercase identifier pattern. The
        // round-trip comparison catches names with characters that ASCII encoding would replace.
        if (bytes.length < 1
            || bytes.length > MAX_ENUM_NAME_BYTES
            || !value.name().matches("[A-Z][A-Z0-9_]*")
            || !value.name().equals(
                new String(bytes, StandardCharsets.US_ASCII)
            )
        ) {
            throw new IllegalArgumentException(
                "INVALID_VIEWPOINT_STRUCTURE_ENUM_NAME"
            );
        }
        output.writeByte(bytes.length);
        output.write(bytes);
    }

    private static <E extends Enum<E>> E readEnum(
        DataInputStream input,
        Class<E> type,
        String unknownFailure
    ) throws IOException {
        int length = input.readUnsignedByte();
        if (length < 1 || length > MAX_ENUM_NAME_BYTES) {
            throw new IOException(
                "VIEWPOINT_STRUCTURE_ENUM_NAME_LIMIT"
            );
        }
        // A short read means truncation, not a bad name.
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException();
        }
        String name = new String(bytes, StandardCharsets.US_ASCII);
        // Non-ASCII bytes decode to a replacement character and fail the pattern. A well-formed
        // name the enum lacks is reported with the caller's unknownFailure code.
        if (!name.matches("[A-Z][A-Z0-9_]*")
            || !Arrays.equals(
                bytes,
                name.getBytes(StandardCharsets.US_ASCII)
            )
        ) {
            throw new IOException(
                "NON_CANONICAL_VIEWPOINT_STRUCTURE_ENUM_NAME"
            );
        }
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException unknown) {
            throw new IOException(unknownFailure, unknown);
        }
    }

    private static void writeText(
        DataOutputStream output,
        String value,
        ViewpointAccessStructurePlanCodecLimits limits
    ) throws IOException {
        Objects.requireNonNull(value, "value");
        byte[] bytes;
        try {
            // The encoder is set to REPORT, so a string that cannot be encoded, such as one with
            // an unpaired surrogate, is rejected rather than altered.
            ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(value));
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        } catch (CharacterCodingException malformed) {
            throw new IllegalArgumentException(
                "MALFORMED_VIEWPOINT_STRUCTURE_TEXT",
                malformed
            );
        }
        // Text must be non-blank, free of ISO control characters, and between 1 and
        // maxTextUtf8Bytes encoded bytes; on the wire it is a 4-byte length and the UTF-8 bytes.
        if (bytes.length < 1
            || bytes.length > limits.maxTextUtf8Bytes()
            || value.isBlank()
            || value.codePoints().anyMatch(Character::isISOControl)
        ) {
            throw new IllegalArgumentException(
                "VIEWPOINT_STRUCTURE_TEXT_LIMIT"
            );
        }
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readText(
        DataInputStream input,
        ViewpointAccessStructurePlanCodecLimits limits
    ) throws IOException {
        int length = positiveBoundedCount(
            input,
            limits.maxTextUtf8Bytes(),
            "VIEWPOINT_STRUCTURE_TEXT_LIMIT"
        );
        // The length is compared with the bytes still available before any read, so a length past
        // the end fails as truncation.
        if (input.available() < length) {
            throw new EOFException();
        }
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException();
        }
        String value;
        try {
            // A strict decoder reports malformed UTF-8 instead of substituting replacement
            // characters.
            value = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        } catch (CharacterCodingException malformed) {
            throw new IOException(
                "MALFORMED_VIEWPOINT_STRUCTURE_UTF8",
                malformed
            );
        }
        // Same non-blank and no-control rules as writeText, plus a byte-for-byte round trip, so
        // only text that writeText would emit in this form is accepted.
        if (value.isBlank()
            || value.codePoints().anyMatch(Character::isISOControl)
            || !Arrays.equals(
                bytes,
                value.getBytes(StandardCharsets.UTF_8)
            )
        ) {
            throw new IOException(
                "NON_CANONICAL_VIEWPOINT_STRUCTURE_TEXT"
            );
        }
        return value;
    }

    private static void writeRoot(
        DataOutputStream output,
        String value
    ) throws IOException {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(
                "INVALID_VIEWPOINT_STRUCTURE_ROOT"
            );
        }
        // The root is written as raw ASCII with no length prefix; readRoot reads back exactly 64
        // bytes.
        output.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(DataInputStream input)
        throws IOException {
        // Fewer than 64 bytes means truncation; 64 bytes not accepted by CanonicalSha256.isSha256
        // fail as a corrupt root.
        byte[] bytes = input.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException();
        }
        String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException(
                "CORRUPT_VIEWPOINT_STRUCTURE_ROOT"
            );
        }
        return root;
    }

    private static int boundedCount(
        DataInputStream input,
        int maximum,
        String failure
    ) throws IOException {
        // Accepts 0 through maximum inclusive, reading one int.
        int value = input.readInt();
        if (value < 0 || value > maximum) {
            throw new IOException(failure);
        }
        return value;
    }

    private static int positiveBoundedCount(
        DataInputStream input,
        int maximum,
        String failure
    ) throws IOException {
        // Like boundedCount but also rejects 0, using the same failure code.
        int value = boundedCount(input, maximum, failure);
        if (value == 0) {
            throw new IOException(failure);
        }
        return value;
    }

    private static int boundedIndex(
        DataInputStream input,
        int size,
        String failure
    ) throws IOException {
        // Accepts 0 through size minus 1; with size 0 every index is rejected.
        int index = input.readInt();
        if (index < 0 || index >= size) {
            throw new IOException(failure);
        }
        return index;
    }

    private static void requireRemaining(
        DataInputStream input,
        int count,
        long minimumRecordBytes,
        long minimumTrailerBytes
    ) throws IOException {
        long required;
        try {
            // The requirement is computed in long with exact arithmetic. For example, 1000 units
            // at 64 bytes plus the 128-byte trailer need 64128 bytes available.
            required = Math.addExact(
                Math.multiplyExact((long) count, minimumRecordBytes),
                minimumTrailerBytes
            );
        } catch (ArithmeticException overflow) {
            throw new IOException(
                "VIEWPOINT_STRUCTURE_REMAINING_BYTE_OVERFLOW",
                overflow
            );
        }
        // A shortfall is thrown as EOFException, so decode reports it as truncation.
        if (required > input.available()) {
            throw new EOFException();
        }
    }

    private static int fixedHeaderBytes() {
        // Sums to 1044: 8 magic, 4 version, 28 counts, 8 work, 576 for nine roots, 36 limits, 64
        // limits root, 64 receipt fields, 128 for the receipt's limits root and receipt root, and
        // 128 trailer.
        return MAGIC.length
            + Integer.BYTES
            + 7 * Integer.BYTES
            + Long.BYTES
            + 9 * 64
            + 7 * Integer.BYTES
            + Long.BYTES
            + 64
            + 12 * Integer.BYTES
            + 2 * Long.BYTES
            + 2 * 64
            + TRAILER_BYTES;
    }

    private static void requireExpectedRoot(
        String value,
        String label
    ) {
        // Throws IllegalArgumentException naming which expected root was malformed.
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(
                "invalid expected " + label + " root"
            );
        }
    }

    private static void requireExpected(
        String actual,
        String expected,
        String failure
    ) throws IOException {
        // Plain string equality; any difference throws an IOException carrying the given code.
        if (!actual.equals(expected)) {
            throw new IOException(failure);
        }
    }

    private static String message(
        Throwable failure,
        String fallback
    ) {
        // Prefers the wrapped exception's own message so its specific code survives; the fallback
        // is used only when that message is null.
        return failure.getMessage() == null
            ? fallback
            : failure.getMessage();
    }

    /**
     * The five totals that drive reserve and the work formula.
     */
    private record Counts(
        int units,
        int chunks,
        int sourceClaims,
        int activeClaims,
        int transitionResolutions
    ) {
        private static Counts fromPlan(
            ViewpointAccessStructurePlan plan
        ) {
            // For a live plan, the active total is plan.claimCount() and the transition total
            // comes from the plan's receipt.
            return new Counts(
                plan.unitCount(),
                plan.chunkCount(),
                plan.sourceClaimCount(),
                plan.claimCount(),
                plan.receipt().transitionResolutions()
            );
        }

        private static Counts fromDecoded(
            DecodedViewpointAccessStructurePlan plan
        ) {
            return new Counts(
                plan.unitCount(),
                plan.chunkCount(),
                plan.sourceClaimCount(),
                plan.activeClaimCount(),
                plan.transitionResolutionCount()
            );
        }
    }

    /**
     * Common input to the private encode, built from either a live plan or a decoded sidecar. Its
     * dimension list is the sorted union of unit and chunk dimensions.
     */
    private record EncodingView(
        String viewpointSetRootSha256,
        String viewpointArtifactSha256,
        String accessSetRootSha256,
        String accessArtifactSha256,
        String accessTopologyRootSha256,
        String viewpointTopologyRootSha256,
        String referenceSetRootSha256,
        String graphRootSha256,
        String engineeringRootSha256,
        ViewpointAccessStructureLimits structureLimits,
        ViewpointAccessStructureReceipt structureReceipt,
        List<String> dimensions,
        List<DecodedViewpointAccessStructureUnit> units,
        List<DecodedViewpointAccessStructureChunk> chunks,
        Counts counts,
        int unitChunkReferenceCount,
        long workUnits,
        String planRootSha256,
        String sidecarRootSha256
    ) {
        private static EncodingView fromPlan(
            ViewpointAccessStructurePlan plan,
            Counts counts,
            ViewpointAccessStructurePlanCodecLimits limits
        ) {
            // Live units are converted with fromLive, and their chunk list sizes are summed with
            // addExact into the unit-chunk reference total.
            ArrayList<DecodedViewpointAccessStructureUnit> units =
                new ArrayList<>(counts.units());
            int unitChunkReferences = 0;
            // A TreeSet yields the ascending, duplicate-free order that decode requires of the
            // dimension table.
            TreeSet<String> dimensions = new TreeSet<>();
            for (ViewpointAccessStructureUnit unit : plan.units()) {
                DecodedViewpointAccessStructureUnit decoded =
                    DecodedViewpointAccessStructureUnit.fromLive(
                        plan,
                        unit
                    );
                units.add(decoded);
                dimensions.add(decoded.dimension());
                unitChunkReferences = Math.addExact(
                    unitChunkReferences,
                    decoded.chunks().size()
                );
            }
            ArrayList<DecodedViewpointAccessStructureChunk> chunks =
                new ArrayList<>(counts.chunks());
            for (ViewpointAccessStructureChunk chunk : plan.chunks()) {
                // The per-chunk claim cap is checked here because reserve looks only at totals.
                if (chunk.claimCount()
                    > limits.maxClaimsPerChunk()
                ) {
                    throw new IllegalArgumentException(
                        "VIEWPOINT_STRUCTURE_CHUNK_CLAIM_LIMIT"
                    );
                }
                DecodedViewpointAccessStructureChunk decoded =
                    DecodedViewpointAccessStructureChunk.fromLive(chunk);
                chunks.add(decoded);
                dimensions.add(decoded.dimension());
            }
            // Mirrors decode's rule that unit-chunk references may not exceed active claims.
            if (unitChunkReferences > counts.activeClaims()) {
                throw new IllegalArgumentException(
                    "VIEWPOINT_STRUCTURE_UNIT_CHUNK_REFERENCE_LIMIT"
                );
            }
            // The sidecar root is computed from the plan root, the converted units and chunks, and
            // the three claim totals.
            String sidecarRoot =
                DecodedViewpointAccessStructurePlan.calculateSidecarRoot(
                    plan.rootSha256(),
                    units,
                    chunks,
                    counts.sourceClaims(),
                    counts.activeClaims(),
                    counts.transitionResolutions()
                );
            return new EncodingView(
                plan.viewpointSetRootSha256(),
                plan.viewpointArtifactSha256(),
                plan.accessSetRootSha256(),
                plan.accessArtifactSha256(),
                plan.accessTopologyRootSha256(),
                plan.viewpointTopologyRootSha256(),
                plan.referenceSetRootSha256(),
                plan.graphRootSha256(),
                plan.engineeringRootSha256(),
                plan.limits(),
                plan.receipt(),
                List.copyOf(dimensions),
                List.copyOf(units),
                List.copyOf(chunks),
                counts,
                unitChunkReferences,
                ViewpointAccessStructurePlanCodec.workUnits(counts),
                plan.rootSha256(),
                sidecarRoot
            );
        }

        private static EncodingView fromDecoded(
            DecodedViewpointAccessStructurePlan sidecar,
            Counts counts,
            ViewpointAccessStructurePlanCodecLimits limits
        ) {
            // Reuses the sidecar's units, chunks and persisted plan and sidecar roots as they are,
            // repeating only the dimension, per-chunk cap and reference-total steps.
            int unitChunkReferences = 0;
            TreeSet<String> dimensions = new TreeSet<>();
            for (DecodedViewpointAccessStructureUnit unit : sidecar.units()) {
                dimensions.add(unit.dimension());
                unitChunkReferences = Math.addExact(
                    unitChunkReferences,
                    unit.chunks().size()
                );
            }
            for (DecodedViewpointAccessStructureChunk chunk
                : sidecar.chunks()
            ) {
                if (chunk.claimCount()
                    > limits.maxClaimsPerChunk()
                ) {
                    throw new IllegalArgumentException(
                        "VIEWPOINT_STRUCTURE_CHUNK_CLAIM_LIMIT"
                    );
                }
                dimensions.add(chunk.dimension());
            }
            if (unitChunkReferences > counts.activeClaims()) {
                throw new IllegalArgumentException(
                    "VIEWPOINT_STRUCTURE_UNIT_CHUNK_REFERENCE_LIMIT"
                );
            }
            return new EncodingView(
                sidecar.viewpointSetRootSha256(),
                sidecar.viewpointArtifactSha256(),
                sidecar.accessSetRootSha256(),
                sidecar.accessArtifactSha256(),
                sidecar.accessTopologyRootSha256(),
                sidecar.viewpointTopologyRootSha256(),
                sidecar.referenceSetRootSha256(),
                sidecar.graphRootSha256(),
                sidecar.engineeringRootSha256(),
                sidecar.structureLimits(),
                sidecar.structureReceipt(),
                List.copyOf(dimensions),
                sidecar.units(),
                sidecar.chunks(),
                counts,
                unitChunkReferences,
                ViewpointAccessStructurePlanCodec.workUnits(counts),
                sidecar.planRootSha256(),
                sidecar.sidecarRootSha256()
            );
        }
    }

    /**
     * Countdown of the header totals during decode; each take call lowers one field and fails if
     * the field would go negative.
     */
    private static final class Remaining {
        private int sourceClaims;
        private int unitActiveClaims;
        private int chunkActiveClaims;
        private int transitions;
        private int unitChunkReferences;

        private Remaining(
            int sourceClaims,
            int activeClaims,
            int transitions,
            int unitChunkReferences
        ) {
            this.sourceClaims = sourceClaims;
            // The active total is held twice, once drawn down by units and once by chunks, so each
            // side must account for it on its own.
            unitActiveClaims = activeClaims;
            chunkActiveClaims = activeClaims;
            this.transitions = transitions;
            this.unitChunkReferences = unitChunkReferences;
        }

        private void takeSource(int count) throws IOException {
            sourceClaims = take(
                sourceClaims,
                count,
                "VIEWPOINT_STRUCTURE_DECLARED_SOURCE_TOTAL_EXCEEDED"
            );
        }

        private void takeUnitActive(int count) throws IOException {
            unitActiveClaims = take(
                unitActiveClaims,
                count,
                "VIEWPOINT_STRUCTURE_DECLARED_UNIT_ACTIVE_TOTAL_EXCEEDED"
            );
        }

        private void takeChunkActive(int count) throws IOException {
            chunkActiveClaims = take(
                chunkActiveClaims,
                count,
                "VIEWPOINT_STRUCTURE_DECLARED_CHUNK_ACTIVE_TOTAL_EXCEEDED"
            );
        }

        private void takeTransitions(int count) throws IOException {
            transitions = take(
                transitions,
                count,
                "VIEWPOINT_STRUCTURE_DECLARED_TRANSITION_TOTAL_EXCEEDED"
            );
        }

        private void takeUnitChunks(int count) throws IOException {
            unitChunkReferences = take(
                unitChunkReferences,
                count,
                "VIEWPOINT_STRUCTURE_DECLARED_UNIT_CHUNK_TOTAL_EXCEEDED"
            );
        }

        private static int take(
            int remaining,
            int count,
            String failure
        ) throws IOException {
            // Returns remaining minus count. For example, remaining 5 and count 3 leave 2, while
            // count 6 throws the given failure.
            if (count < 0 || count > remaining) {
                throw new IOException(failure);
            }
            return remaining - count;
        }
    }

    /**
     * ByteArrayOutputStream that refuses any write taking its size past maximum, leaving earlier
     * bytes as they were.
     */
    private static final class LimitedByteArrayOutputStream
        extends ByteArrayOutputStream {
        private final int maximum;

        private LimitedByteArrayOutputStream(int maximum) {
            this.maximum = maximum;
        }

        @Override
        public synchronized void write(int value) {
            ensureCapacityFor(1);
            super.write(value);
        }

        @Override
        public synchronized void write(
            byte[] value,
            int offset,
            int length
        ) {
            // The range is validated first, so a bad offset or length fails as
            // IndexOutOfBoundsException rather than as a size limit.
            Objects.checkFromIndexSize(
                offset,
                length,
                value.length
            );
            ensureCapacityFor(length);
            super.write(value, offset, length);
        }

        private void ensureCapacityFor(int addition) {
            // count is ByteArrayOutputStream's byte total; comparing it with maximum minus
            // addition avoids overflowing count plus addition. With maximum 1000 and count 990,
            // adding 16 throws while adding 10 reaches exactly 1000.
            if (addition < 0 || count > maximum - addition) {
                throw new SizeLimitExceeded();
            }
        }
    }

    /**
     * Unchecked, so it passes through DataOutputStream's methods; the private encode turns it into
     * the size-limit IllegalArgumentException.
     */
    private static final class SizeLimitExceeded
        extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Per-unit context handed to readClaim: the unit's reference plus the platform, pedestrian and
     * optional vehicle roots already read for it.
     */
    private record ClaimOwner(
        ViewpointTopologyReference reference,
        String platformRootSha256,
        String pedestrianAccessRootSha256,
        Optional<String> vehicleAccessRootSha256
    ) {
    }
}
