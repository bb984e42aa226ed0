package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalCellIntent;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentLimits;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentPlan;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentReceipt;
import com.ixnovik.roadnetwork.viewpoint.structure.DecodedViewpointAccessStructureChunk;
import com.ixnovik.roadnetwork.viewpoint.structure.DecodedViewpointAccessStructurePlan;
import com.ixnovik.roadnetwork.viewpoint.structure.DecodedViewpointAccessStructureUnit;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessTransitionProof;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class ViewpointPhysicalShapePlanCodec {
    /**
     * Eight ASCII bytes that start every artifact; decode compares them byte for byte before it
     * reads the format version.
     */
    private static final byte[] MAGIC = "DTCVPS01".getBytes(StandardCharsets.US_ASCII);
    /**
     * Written as a four-byte int right after the magic; decode rejects any other value as a schema
     * mismatch.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Every root is stored as exactly this many ASCII bytes with no length prefix, so readRoot
     * always reads a fixed 64 bytes.
     */
    private static final int ROOT_BYTES = 64;
    /**
     * Enum names are stored behind a single unsigned length byte, and both writeEnum and readEnum
     * require 1 to 64 bytes.
     */
    private static final int MAX_ENUM_NAME_BYTES = 64;
    /**
     * Per-intent byte floor, used by requireMinimumEncodedSize on encode and by requireRemaining
     * before decode reads any intent.
     */
    private static final int MIN_INTENT_BYTES = 286;
    /**
     * Size of the two trailing roots (plan root and sidecar root, 64 bytes each) that follow the
     * last intent.
     */
    private static final int TRAILER_BYTES = 128;

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ViewpointPhysicalShapePlanCodec() {
    }

    /**
     * Encodes the live plans under the default codec limits.
     */
    public static byte[] encode(
        ViewpointPhysicalShapePlan shape,
        ViewpointPhysicalIntentPlan physical,
        DecodedViewpointAccessStructurePlan structure
    ) {
        // Passes ViewpointPhysicalShapePlanCodecLimits.defaults() as the limits argument.
        return encode(shape, physical, structure, ViewpointPhysicalShapePlanCodecLimits.defaults());
    }

    /**
     * Encodes the live plans under the given codec limits. The cheap checks, which use only
     * receipt counts and per-chunk totals, run before EncodingView.fromLive copies and sorts every
     * intent.
     */
    public static byte[] encode(
        ViewpointPhysicalShapePlan shape,
        ViewpointPhysicalIntentPlan physical,
        DecodedViewpointAccessStructurePlan structure,
        ViewpointPhysicalShapePlanCodecLimits codecLimits
    ) {
        Objects.requireNonNull(shape, "plan");
        Objects.requireNonNull(physical, "physical");
        Objects.requireNonNull(structure, "structureSidecar");
        Objects.requireNonNull(codecLimits, "codecLimits");
        // Runs first so plans built from different physical, structure or access roots fail before
        // any counting.
        requireLiveRoots(shape, physical, structure);
        // These counts come from the shape plan's own receipt, not from walking its intents.
        Counts counts = liveCounts(shape);
        // Only validates here; the returned work figure is recomputed by EncodingView from the
        // recounted counts.
        reserve(counts, codecLimits);
        // Rejects a plan whose intent count alone would need more than maxBytes, before any
        // per-intent size is summed.
        requireMinimumEncodedSize(counts.intents(), codecLimits);
        validateLivePerChunk(shape.chunks(), codecLimits);
        // Exact byte count of the artifact, computed per intent with the same arithmetic the
        // writer follows.
        requireEncodedSize(encodedLiveSize(shape.intents()), codecLimits);
        // Each shape intent must hold the very object the physical plan returns at its position.
        requireLiveIntentIdentity(shape, physical);
        EncodingView view = EncodingView.fromLive(shape, physical, structure);
        // The view recounts sources, active references, transitions and guards from the copied
        // intents, so a receipt that misstates any total fails here.
        if (!counts.equals(view.counts())) {
            throw new IllegalArgumentException("VIEWPOINT_SHAPE_LIVE_COUNT_MISMATCH");
        }
        return encode(view, codecLimits);
    }

    /**
     * Re-encodes a decoded plan under the default codec limits.
     */
    public static byte[] encode(DecodedViewpointPhysicalShapePlan sidecar) {
        return encode(sidecar, ViewpointPhysicalShapePlanCodecLimits.defaults());
    }

    /**
     * Re-encodes a decoded plan. Decode calls this path to prove canonical form, so every check
     * here also applies to each decoded artifact.
     */
    public static byte[] encode(DecodedViewpointPhysicalShapePlan sidecar, ViewpointPhysicalShapePlanCodecLimits codecLimits) {
        Objects.requireNonNull(sidecar, "sidecar");
        Objects.requireNonNull(codecLimits, "codecLimits");
        EncodingView view = EncodingView.fromDecoded(sidecar);
        // Work units depend only on the six counts, so the stored figure must match the one
        // derived from the sidecar's current counts.
        long workUnits = reserve(view.counts(), codecLimits);
        if (sidecar.codecWorkUnits() != workUnits) {
            throw new IllegalArgumentException("VIEWPOINT_SHAPE_CODEC_WORK_MISMATCH");
        }
        // Same header-plus-floor size bound as the live path, using the decoded intent count.
        requireMinimumEncodedSize(view.counts().intents(), codecLimits);
        validatePerChunk(view.chunks(), codecLimits);
        // Exact size from the decoded intents, which must stay in step with writeIntent.
        requireEncodedSize(encodedDecodedSize(sidecar.intents()), codecLimits);
        return encode(view, codecLimits);
    }

    /**
     * SHA-256 over the whole encoded array via CanonicalSha256; decode compares this digest with
     * the expected artifact root before it parses anything.
     */
    public static String artifactSha256(byte[] encoded) {
        return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded"));
    }

    /**
     * Applies the same root and intent-identity checks as encode but no codec limit, and returns
     * the cost from the receipt counts. For example, 1 intent, 1 chunk, 1 source, 1 active
     * reference and no transitions or guards give 256 + 128 + 64 + 32 + 32 = 512.
     */
    public static long requiredWorkUnits(
        ViewpointPhysicalShapePlan shape,
        ViewpointPhysicalIntentPlan physical,
        DecodedViewpointAccessStructurePlan structure
    ) {
        Objects.requireNonNull(shape, "plan");
        Objects.requireNonNull(physical, "physical");
        Objects.requireNonNull(structure, "structureSidecar");
        requireLiveRoots(shape, physical, structure);
        requireLiveIntentIdentity(shape, physical);
        return workUnits(liveCounts(shape));
    }

    /**
     * Builds the full view, including every foreign-key and chunk check in fromLive, only to
     * return its sidecar root; no codec limit or size check is applied.
     */
    public static String sidecarRootSha256(
        ViewpointPhysicalShapePlan shape,
        ViewpointPhysicalIntentPlan physical,
        DecodedViewpointAccessStructurePlan structure
    ) {
        return EncodingView.fromLive(
            Objects.requireNonNull(shape, "plan"),
            Objects.requireNonNull(physical, "physical"),
            Objects.requireNonNull(structure, "structureSidecar")
        ).sidecarRootSha256();
    }

    /**
     * Decodes under the default codec limits.
     */
    public static DecodedViewpointPhysicalShapePlan decode(
        byte[] encoded,
        String expectedArtifactSha256,
        ViewpointPhysicalShapePlanExpectedRoots expectedRoots,
        DecodedViewpointAccessStructurePlan structureSidecar
    ) throws IOException {
        return decode(
            encoded,
            expectedArtifactSha256,
            expectedRoots,
            structureSidecar,
            ViewpointPhysicalShapePlanCodecLimits.defaults()
        );
    }

    /**
     * Decodes and verifies an artifact against expected roots and a structure sidecar the caller
     * already holds. Unit, source and transition references in the bytes are resolved against that
     * sidecar, not read from the artifact.
     */
    public static DecodedViewpointPhysicalShapePlan decode(
        byte[] encoded,
        String expectedArtifactSha256,
        ViewpointPhysicalShapePlanExpectedRoots expectedRoots,
        DecodedViewpointAccessStructurePlan structureSidecar,
        ViewpointPhysicalShapePlanCodecLimits codecLimits
    ) throws IOException {
        // Throws IllegalArgumentException directly, because it runs before the try block that maps
        // failures to IOException.
        requireExpectedRoot(expectedArtifactSha256, "artifact");
        Objects.requireNonNull(expectedRoots, "expectedRoots");
        Objects.requireNonNull(structureSidecar, "structureSidecar");
        Objects.requireNonNull(codecLimits, "codecLimits");
        // The fixed header is 1164 bytes, the size of an artifact with zero intents, so anything
        // shorter can't be well formed; the upper bound caps the cost of hashing.
        if (encoded == null || encoded.length < fixedHeaderBytes() || encoded.length > codecLimits.maxBytes()) {
            throw new IOException("VIEWPOINT_SHAPE_SIDECAR_SIZE_LIMIT");
        }
        // Hashing the raw bytes first means the parser only runs on the exact artifact the caller
        // expects.
        String actualArtifactRoot = artifactSha256(encoded);
        if (!actualArtifactRoot.equals(expectedArtifactSha256)) {
            throw new IOException("VIEWPOINT_SHAPE_ARTIFACT_ROOT_MISMATCH");
        }
        // The supplied structure sidecar must carry the expected plan, sidecar and artifact roots,
        // since every intent index is resolved against it.
        requireStructureSidecar(structureSidecar, expectedRoots);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded))) {
            // readNBytes returns a shorter array at end of input, so a short read is turned into
            // EOFException and reported as truncated.
            byte[] magic = in.readNBytes(MAGIC.length);
            if (magic.length != MAGIC.length) {
                throw new EOFException();
            }
            if (!Arrays.equals(magic, MAGIC) || in.readInt() != FORMAT_VERSION) {
                throw new IOException("VIEWPOINT_SHAPE_SIDECAR_SCHEMA_MISMATCH");
            }
            // Counts are read in the order intents, chunks, sources, active references,
            // transitions, guards, and each is bounded by its codec limit before anything is sized
            // from it.
            Counts counts = new Counts(
                boundedCount(in, codecLimits.maxIntents(), "VIEWPOINT_SHAPE_INTENT_LIMIT"),
                boundedCount(in, codecLimits.maxChunks(), "VIEWPOINT_SHAPE_CHUNK_LIMIT"),
                boundedCount(in, codecLimits.maxSourceShapes(), "VIEWPOINT_SHAPE_SOURCE_LIMIT"),
                boundedCount(in, codecLimits.maxActiveReferences(), "VIEWPOINT_SHAPE_ACTIVE_LIMIT"),
                boundedCount(in, codecLimits.maxTransitions(), "VIEWPOINT_SHAPE_TRANSITION_LIMIT"),
                boundedCount(in, codecLimits.maxGuardProfiles(), "VIEWPOINT_SHAPE_GUARD_LIMIT")
            );
            // Checks the structural relations between the six counts; see validCountRelationships.
            validateCountRelationships(counts);
            // The stored work figure must equal the one reserve derives from these counts. reserve
            // throws IllegalArgumentException when a limit is exceeded, and the catch below turns
            // that into an IOException.
            long declaredWorkUnits = in.readLong();
            long workUnits = reserve(counts, codecLimits);
            if (declaredWorkUnits != workUnits) {
                throw new IOException("VIEWPOINT_SHAPE_CODEC_WORK_MISMATCH");
            }

            // The six foreign roots are read in the order encode writes them; each must then equal
            // its expected root.
            String physicalPlanRoot = readRoot(in);
            String structurePlanRoot = readRoot(in);
            String structureSidecarRoot = readRoot(in);
            String structureArtifactRoot = readRoot(in);
            String accessSetRoot = readRoot(in);
            String accessArtifactRoot = readRoot(in);
            requireExpected(physicalPlanRoot, expectedRoots.physicalPlanRootSha256(),
                "VIEWPOINT_SHAPE_EXPECTED_PHYSICAL_ROOT_MISMATCH");
            requireExpected(structurePlanRoot, expectedRoots.structurePlanRootSha256(),
                "VIEWPOINT_SHAPE_EXPECTED_STRUCTURE_PLAN_MISMATCH");
            requireExpected(structureSidecarRoot, expectedRoots.structureSidecarRootSha256(),
                "VIEWPOINT_SHAPE_EXPECTED_STRUCTURE_SIDECAR_MISMATCH");
            requireExpected(structureArtifactRoot, expectedRoots.structureArtifactSha256(),
                "VIEWPOINT_SHAPE_EXPECTED_STRUCTURE_ARTIFACT_MISMATCH");
            requireExpected(accessSetRoot, expectedRoots.accessSetRootSha256(),
                "VIEWPOINT_SHAPE_EXPECTED_ACCESS_SET_MISMATCH");
            requireExpected(accessArtifactRoot, expectedRoots.accessArtifactSha256(),
                "VIEWPOINT_SHAPE_EXPECTED_ACCESS_ARTIFACT_MISMATCH");

            // Each limits or receipt block is followed by its stored root. The root recomputed
            // from the parsed fields must equal the stored root, and the stored root must equal
            // the expected one.
            ViewpointPhysicalIntentLimits physicalLimits = readPhysicalLimits(in);
            String readPhysicalLimitsRoot = readRoot(in);
            requireExpected(physicalLimits.rootSha256(), readPhysicalLimitsRoot,
                "VIEWPOINT_SHAPE_PHYSICAL_LIMIT_ROOT_MISMATCH");
            requireExpected(readPhysicalLimitsRoot, expectedRoots.physicalLimitsRootSha256(),
                "VIEWPOINT_SHAPE_EXPECTED_PHYSICAL_LIMIT_MISMATCH");
            ViewpointPhysicalIntentReceipt physicalReceipt = readPhysicalReceipt(in);
            String readPhysicalReceiptRoot = readRoot(in);
            requireExpected(physicalReceipt.rootSha256(), readPhysicalReceiptRoot,
                "VIEWPOINT_SHAPE_PHYSICAL_RECEIPT_ROOT_MISMATCH");
            requireExpected(readPhysicalReceiptRoot, expectedRoots.physicalReceiptRootSha256(),
                "VIEWPOINT_SHAPE_EXPECTED_PHYSICAL_RECEIPT_MISMATCH");

            // Shape limits and the shape receipt follow the same parse, recompute and compare
            // pattern as the physical blocks.
            ViewpointPhysicalShapeLimits shapeLimits = readShapeLimits(in);
            String readShapeLimitsRoot = readRoot(in);
            requireExpected(shapeLimits.rootSha256(), readShapeLimitsRoot, "VIEWPOINT_SHAPE_LIMIT_ROOT_MISMATCH");
            requireExpected(readShapeLimitsRoot, expectedRoots.shapeLimitsRootSha256(),
                "VIEWPOINT_SHAPE_EXPECTED_LIMIT_MISMATCH");
            ViewpointPhysicalShapeReceipt shapeReceipt = readShapeReceipt(in);
            String readShapeReceiptRoot = readRoot(in);
            requireExpected(shapeReceipt.rootSha256(), readShapeReceiptRoot, "VIEWPOINT_SHAPE_RECEIPT_ROOT_MISMATCH");
            requireExpected(readShapeReceiptRoot, expectedRoots.shapeReceiptRootSha256(),
                "VIEWPOINT_SHAPE_EXPECTED_RECEIPT_MISMATCH");
            // Header counts must agree with both receipts before any intent is read.
            validateHeaderReceipt(counts, physicalReceipt, shapeReceipt);
            // Requires at least intents × 286 + 128 bytes to remain; for example 10 intents need
            // 2988 more bytes, otherwise the input is reported as truncated before the intent list
            // is sized.
            requireRemaining(in, counts.intents(), MIN_INTENT_BYTES, TRAILER_BYTES);
            // Receipts must match the structure sidecar and header counts and stay within their
            // embedded limits.
            validateEmbeddedLimits(counts, physicalLimits, physicalReceipt, shapeLimits, shapeReceipt, structureSidecar);

            // Capacity comes from the header count, which the remaining-bytes check has already
            // bounded.
            ArrayList<DecodedViewpointPhysicalShapeIntent> intents = new ArrayList<>(counts.intents());
            // Starts from the header totals; each readIntent subtracts what it consumes, and
            // requireEmpty later demands exactly zero left.
            Remaining remaining = new Remaining(counts);
            // Intent count per dimension and chunk, used to enforce the declared chunk count and
            // the per-chunk cap while reading.
            HashMap<CodecChunkAddress, Integer> chunkCounts = new HashMap<>();
            // Positions must be unique across the plan, not only strictly ordered.
            HashSet<RoadPosition> positions = new HashSet<>();
            HashSet<String> sourceRoots = new HashSet<>();
            HashSet<String> activeRoots = new HashSet<>();
            // Holds the last accepted intent for the strict ordering check; it is null only before
            // the first intent.
            DecodedViewpointPhysicalShapeIntent previous = null;
            // The tightest of the three per-chunk limits applies; for example codec 100, physical
            // 64 and shape 80 give a cap of 64.
            int chunkCap = Math.min(
                codecLimits.maxIntentsPerChunk(),
                Math.min(physicalLimits.maxIntentsPerChunk(), shapeLimits.maxIntentsPerChunk())
            );
            for (int index = 0; index < counts.intents(); index++) {
                DecodedViewpointPhysicalShapeIntent intent = readIntent(
                    in,
                    physicalPlanRoot,
                    structurePlanRoot,
                    structureSidecar,
                    remaining
                );
                // && binds tighter than ||, so an intent fails if it is not strictly after the
                // previous one or if its position was already seen. Equal intents therefore fail,
                // which leaves only one accepted order per set of intents.
                if (previous != null && previous.compareTo(intent) >= 0
                    || !positions.add(intent.position())) {
                    throw new IOException("NON_CANONICAL_VIEWPOINT_SHAPE_INTENTS");
                }
                // A source claim root may appear only once in the whole plan, not just once per
                // intent; active references get the same rule with their own set.
                for (DecodedViewpointPhysicalSourceShape source : intent.sourceShapes()) {
                    if (!sourceRoots.add(source.sourceClaim().rootSha256())) {
                        throw new IOException("DUPLICATE_VIEWPOINT_SHAPE_SOURCE_PROVENANCE");
                    }
                }
                for (DecodedViewpointPhysicalSourceShape active : intent.activeSourceShapes()) {
                    if (!activeRoots.add(active.sourceClaim().rootSha256())) {
                        throw new IOException("DUPLICATE_VIEWPOINT_SHAPE_ACTIVE_PROVENANCE");
                    }
                }
                // The chunk is keyed by the dimension plus the ChunkKey containing the intent's x
                // and z.
                CodecChunkAddress chunk = new CodecChunkAddress(
                    intent.position().dimension(),
                    ChunkKey.containing(intent.position().x(), intent.position().z())
                );
                Integer current = chunkCounts.get(chunk);
                // A new chunk beyond the declared count fails at once instead of after all intents
                // are read.
                if (current == null && chunkCounts.size() >= counts.chunks()) {
                    throw new IOException("VIEWPOINT_SHAPE_DECLARED_CHUNK_LIMIT");
                }
                // addExact turns a count overflow into ArithmeticException, which the outer catch
                // maps to IOException.
                int nextCount = Math.addExact(current == null ? 0 : current, 1);
                if (nextCount > chunkCap) {
                    throw new IOException("VIEWPOINT_SHAPE_CODEC_PER_CHUNK_LIMIT");
                }
                chunkCounts.put(chunk, nextCount);
                intents.add(intent);
                previous = intent;
            }
            // Every declared source, active, transition and guard total must be used up exactly,
            // not merely never exceeded.
            remaining.requireEmpty();
            // Fewer distinct chunks than the header declared is also rejected; more were already
            // stopped inside the loop.
            if (chunkCounts.size() != counts.chunks()) {
                throw new IOException("VIEWPOINT_SHAPE_DECLARED_CHUNK_MISMATCH");
            }

            // The two trailer roots follow the last intent, and read() must then return -1 so no
            // extra byte is accepted.
            String planRoot = readRoot(in);
            String sidecarRoot = readRoot(in);
            if (in.read() != -1) {
                throw new IOException("TRAILING_VIEWPOINT_SHAPE_SIDECAR_BYTES");
            }
            // The trailer roots are compared with the expected roots only after the trailing-byte
            // check.
            requireExpected(planRoot, expectedRoots.planRootSha256(), "VIEWPOINT_SHAPE_EXPECTED_PLAN_ROOT_MISMATCH");
            requireExpected(
                sidecarRoot,
                expectedRoots.sidecarRootSha256(),
                "VIEWPOINT_SHAPE_EXPECTED_SIDECAR_ROOT_MISMATCH"
            );
            // Total counts come from the verified header, the artifact root from the hash computed
            // earlier, and the limits root from the codec limits used for this decode.
            DecodedViewpointPhysicalShapePlan decoded = new DecodedViewpointPhysicalShapePlan(
                structureSidecar,
                physicalPlanRoot,
                physicalLimits,
                physicalReceipt,
                structurePlanRoot,
                structureSidecarRoot,
                structureArtifactRoot,
                accessSetRoot,
                accessArtifactRoot,
                shapeLimits,
                shapeReceipt,
                intents,
                counts.chunks(),
                counts.sourceShapes(),
                counts.activeReferences(),
                counts.transitions(),
                counts.guardProfiles(),
                planRoot,
                sidecarRoot,
                actualArtifactRoot,
                workUnits,
                codecLimits.rootSha256()
            );
            // The per-chunk codec cap is applied again, this time to the chunks of the decoded
            // plan.
            validatePerChunk(decoded.chunks(), codecLimits);
            // Re-encoding must reproduce the input byte for byte, so any artifact that parses but
            // differs from the encoder's single output for this plan is rejected.
            if (!Arrays.equals(encoded, encode(decoded, codecLimits))) {
                throw new IOException("NON_CANONICAL_VIEWPOINT_SHAPE_SIDECAR_BYTES");
            }
            return decoded;
        } catch (EOFException exception) {
            // Covers short reads from readNBytes, DataInputStream and requireRemaining.
            throw new IOException("TRUNCATED_VIEWPOINT_SHAPE_SIDECAR", exception);
        } catch (ArithmeticException | IllegalArgumentException exception) {
            // Overflows and argument errors, including those from reserve and the re-encode,
            // surface as IOException, keeping their message or falling back to a generic code.
            throw new IOException(message(exception, "INVALID_VIEWPOINT_SHAPE_SIDECAR"), exception);
        }
    }

    /**
     * Writes the artifact in exactly the order decode reads it. The limited stream throws
     * SizeLimitExceeded once maxBytes would be passed, and that becomes IllegalArgumentException.
     */
    private static byte[] encode(EncodingView view, ViewpointPhysicalShapePlanCodecLimits codecLimits) {
        try {
            // The limit is enforced on every write, so an oversized artifact is never fully
            // buffered.
            LimitedByteArrayOutputStream byteOut = new LimitedByteArrayOutputStream(codecLimits.maxBytes());
            // Closing the DataOutputStream also closes the byte stream, which has no effect on a
            // ByteArrayOutputStream.
            try (DataOutputStream out = new DataOutputStream(byteOut)) {
                out.write(MAGIC);
                out.writeInt(FORMAT_VERSION);
                out.writeInt(view.counts().intents());
                out.writeInt(view.counts().chunks());
                out.writeInt(view.counts().sourceShapes());
                out.writeInt(view.counts().activeReferences());
                out.writeInt(view.counts().transitions());
                out.writeInt(view.counts().guardProfiles());
                out.writeLong(view.workUnits());
                // The order of these six roots must match the six readRoot calls at the start of
                // decode.
                for (String root : List.of(
                    view.physicalPlanRootSha256(),
                    view.structurePlanRootSha256(),
                    view.structureSidecarRootSha256(),
                    view.structureArtifactSha256(),
                    view.accessSetRootSha256(),
                    view.accessArtifactSha256()
                )) {
                    writeRoot(out, root);
                }
                // Each block is followed by its own root, which decode recomputes from the parsed
                // fields and compares.
                writePhysicalLimits(out, view.physicalLimits());
                writeRoot(out, view.physicalLimits().rootSha256());
                writePhysicalReceipt(out, view.physicalReceipt());
                writeRoot(out, view.physicalReceipt().rootSha256());
                writeShapeLimits(out, view.shapeLimits());
                writeRoot(out, view.shapeLimits().rootSha256());
                writeShapeReceipt(out, view.shapeReceipt());
                writeRoot(out, view.shapeReceipt().rootSha256());
                // Intents are written in list order. fromLive sorts them, and decode accepts only
                // strictly increasing order.
                for (DecodedViewpointPhysicalShapeIntent intent : view.intents()) {
                    writeIntent(out, intent);
                }
                // Plan root, then sidecar root: the 128 trailer bytes.
                writeRoot(out, view.planRootSha256());
                writeRoot(out, view.sidecarRootSha256());
            }
            // Returns a copy of the buffer holding the bytes written so far.
            return byteOut.toByteArray();
        } catch (SizeLimitExceeded exception) {
            throw new IllegalArgumentException("VIEWPOINT_SHAPE_SIDECAR_SIZE_LIMIT", exception);
        } catch (IOException exception) {
            // Only a byte array is written to, so any other IOException is treated as impossible
            // and raised as AssertionError.
            throw new AssertionError(exception);
        }
    }

    /**
     * Writes one intent: unit index, semantic intent root, each source shape, active indexes,
     * optional transition root, kind, optional direction, optional guard profile, merge flag and
     * intent root. Any change here must be mirrored in readIntent, sourceEncodedSize and
     * intentTailEncodedSize.
     */
    private static void writeIntent(
        DataOutputStream out,
        DecodedViewpointPhysicalShapeIntent intent
    ) throws IOException {
        // The unit is written as an index into the structure sidecar's unit list, not as a root.
        out.writeInt(intent.unitIndex());
        writeRoot(out, intent.semanticIntentRootSha256());
        // Four-byte source count; readIntent accepts only 1 or 2.
        out.writeInt(intent.sourceShapes().size());
        for (DecodedViewpointPhysicalSourceShape source : intent.sourceShapes()) {
            out.writeInt(source.sourceClaimIndex());
            writeRoot(out, source.sourceClaim().rootSha256());
            writeEnum(out, source.kind());
            writeOptionalDirection(out, source.ascendingDirection());
            writeRoot(out, source.rootSha256());
        }
        // Active references are written as positions in this intent's source list.
        out.writeInt(intent.activeSourceIndexes().size());
        for (Integer active : intent.activeSourceIndexes()) {
            out.writeInt(active);
        }
        // A one-byte presence flag followed by the resolution root; the resolution itself is
        // rebuilt from the structure sidecar on decode.
        out.writeBoolean(intent.transitionResolution().isPresent());
        if (intent.transitionResolution().isPresent()) {
            writeRoot(out, intent.transitionResolution().orElseThrow().rootSha256());
        }
        writeEnum(out, intent.kind());
        writeOptionalDirection(out, intent.ascendingDirection());
        // The guard is three four-byte masks in down, level, up order plus the profile root, 76
        // bytes in all.
        out.writeBoolean(intent.guardProfile().isPresent());
        if (intent.guardProfile().isPresent()) {
            ViewpointGuardNeighborProfile profile = intent.guardProfile().orElseThrow();
            out.writeInt(profile.downOneMask());
            out.writeInt(profile.levelMask());
            out.writeInt(profile.upOneMask());
            writeRoot(out, profile.rootSha256());
        }
        // The merge flag and the 64-byte intent root make up the 65-byte tail in
        // intentTailEncodedSize.
        out.writeBoolean(intent.identicalMergeFormProved());
        writeRoot(out, intent.rootSha256());
    }

    /**
     * Reads one intent in writeIntent's order and rebuilds its claims and transition from the
     * caller's structure sidecar. The shared Remaining budget bounds each nested count before any
     * list is sized from it.
     */
    private static DecodedViewpointPhysicalShapeIntent readIntent(
        DataInputStream in,
        String physicalPlanRoot,
        String structurePlanRoot,
        DecodedViewpointAccessStructurePlan structureSidecar,
        Remaining remaining
    ) throws IOException {
        // The unit index must fall inside the sidecar's unit list.
        int unitIndex = in.readInt();
        if (unitIndex < 0 || unitIndex >= structureSidecar.units().size()) {
            throw new IOException("VIEWPOINT_SHAPE_FOREIGN_UNIT_INDEX");
        }
        DecodedViewpointAccessStructureUnit unit = structureSidecar.units().get(unitIndex);
        String semanticIntentRoot = readRoot(in);
        // Each intent carries one or two sources, and no more than the header total still allows.
        int sourceCount = in.readInt();
        if (sourceCount < 1 || sourceCount > 2 || sourceCount > remaining.sources) {
            throw new IOException("VIEWPOINT_SHAPE_NESTED_SOURCE_LIMIT");
        }
        ArrayList<DecodedViewpointPhysicalSourceShape> sources = new ArrayList<>(sourceCount);
        // Each source index is resolved inside the intent's own unit, so a claim from another unit
        // can't be referenced.
        for (int index = 0; index < sourceCount; index++) {
            int sourceIndex = in.readInt();
            if (sourceIndex < 0 || sourceIndex >= unit.sourceClaims().size()) {
                throw new IOException("VIEWPOINT_SHAPE_FOREIGN_SOURCE_INDEX");
            }
            ViewpointAccessStructureClaim claim = unit.sourceClaims().get(sourceIndex);
            // The stored claim root is passed to the source shape alongside the claim looked up by
            // index.
            String claimRoot = readRoot(in);
            ViewpointPhysicalShapeKind kind = readEnum(
                in,
                ViewpointPhysicalShapeKind.class,
                "UNKNOWN_VIEWPOINT_SOURCE_SHAPE_KIND"
            );
            Optional<StairPlanner.Direction> direction = readOptionalDirection(in);
            String sourceRoot = readRoot(in);
            sources.add(new DecodedViewpointPhysicalSourceShape(
                unitIndex,
                sourceIndex,
                claim,
                claimRoot,
                kind,
                direction,
                sourceRoot
            ));
        }
        // Deducted once all sources have parsed, so the next intent sees the reduced budget.
        remaining.sources -= sourceCount;
        int activeCount = in.readInt();
        // Active references number at least one and at most this intent's source count.
        if (activeCount < 1 || activeCount > sourceCount || activeCount > remaining.active) {
            throw new IOException("VIEWPOINT_SHAPE_NESTED_ACTIVE_LIMIT");
        }
        ArrayList<Integer> active = new ArrayList<>(activeCount);
        for (int index = 0; index < activeCount; index++) {
            active.add(in.readInt());
        }
        remaining.active -= activeCount;
        // readBoolean accepts only 0 or 1, so each presence flag has a single byte form.
        boolean hasTransition = readBoolean(in);
        Optional<ViewpointAccessTransitionProof.Resolution> transition = Optional.empty();
        if (hasTransition) {
            // A transition needs at least one unused transition in the header budget.
            if (remaining.transitions < 1 || sources.isEmpty()) {
                throw new IOException("VIEWPOINT_SHAPE_NESTED_TRANSITION_LIMIT");
            }
            // The resolution is taken from the unit's transition proof at the first source claim's
            // position, and the stored root must equal that resolution's root.
            String resolutionRoot = readRoot(in);
            ViewpointAccessTransitionProof.Resolution resolution = unit.transition()
                .resolutionAt(sources.getFirst().sourceClaim().position())
                .orElseThrow(() -> new IOException("VIEWPOINT_SHAPE_FOREIGN_TRANSITION_MISSING"));
            requireExpected(
                resolution.rootSha256(),
                resolutionRoot,
                "VIEWPOINT_SHAPE_FOREIGN_TRANSITION_ROOT_MISMATCH"
            );
            transition = Optional.of(resolution);
            remaining.transitions--;
        }
        // The intent's own kind and direction follow the transition block, matching the write
        // order.
        ViewpointPhysicalShapeKind kind = readEnum(
            in,
            ViewpointPhysicalShapeKind.class,
            "UNKNOWN_VIEWPOINT_SHAPE_KIND"
        );
        Optional<StairPlanner.Direction> direction = readOptionalDirection(in);
        boolean hasGuard = readBoolean(in);
        Optional<ViewpointGuardNeighborProfile> guard = Optional.empty();
        Optional<String> guardRoot = Optional.empty();
        if (hasGuard) {
            if (remaining.guards < 1) {
                throw new IOException("VIEWPOINT_SHAPE_NESTED_GUARD_LIMIT");
            }
            // Java evaluates arguments left to right, so the masks are read in down, level, up
            // order, matching writeIntent.
            guard = Optional.of(new ViewpointGuardNeighborProfile(in.readInt(), in.readInt(), in.readInt()));
            guardRoot = Optional.of(readRoot(in));
            remaining.guards--;
        }
        // The merge flag comes last before the intent root, as in writeIntent.
        boolean identicalMergeFormProved = readBoolean(in);
        String intentRoot = readRoot(in);
        // The unit root comes from the structure sidecar, not from the bytes, tying the intent to
        // the sidecar the caller supplied.
        return new DecodedViewpointPhysicalShapeIntent(
            physicalPlanRoot,
            structurePlanRoot,
            unit.rootSha256(),
            semanticIntentRoot,
            unitIndex,
            sources,
            active,
            transition,
            kind,
            direction,
            guard,
            guardRoot,
            identicalMergeFormProved,
            intentRoot
        );
    }

    /**
     * Eight ints then one long, 40 bytes, in the order the ViewpointPhysicalIntentLimits
     * constructor takes them in readPhysicalLimits.
     */
    private static void writePhysicalLimits(
        DataOutputStream out,
        ViewpointPhysicalIntentLimits limits
    ) throws IOException {
        out.writeInt(limits.maxUnits());
        out.writeInt(limits.maxSourceClaims());
        out.writeInt(limits.maxActiveClaims());
        out.writeInt(limits.maxUniqueCells());
        out.writeInt(limits.maxTransitions());
        out.writeInt(limits.maxChunks());
        out.writeInt(limits.maxActiveClaimsPerChunk());
        out.writeInt(limits.maxIntentsPerChunk());
        out.writeLong(limits.maxWorkUnits());
    }

    /**
     * Fields must be read in the order writePhysicalLimits writes them, because the constructor
     * takes them positionally.
     */
    private static ViewpointPhysicalIntentLimits readPhysicalLimits(DataInputStream in) throws IOException {
        return new ViewpointPhysicalIntentLimits(
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readLong()
        );
    }

    /**
     * Eleven ints, two longs and the limits root: 44 + 16 + 64 bytes, as counted in
     * fixedHeaderBytes.
     */
    private static void writePhysicalReceipt(
        DataOutputStream out,
        ViewpointPhysicalIntentReceipt receipt
    ) throws IOException {
        out.writeInt(receipt.inputUnits());
        out.writeInt(receipt.inputSourceClaims());
        out.writeInt(receipt.inputActiveClaims());
        out.writeInt(receipt.inputUniqueCells());
        out.writeInt(receipt.inputTransitions());
        out.writeInt(receipt.inputChunks());
        out.writeInt(receipt.sourceClaimsAttested());
        out.writeInt(receipt.intentsCompiled());
        out.writeInt(receipt.transitionIntents());
        out.writeInt(receipt.unresolvedMixedIntents());
        out.writeInt(receipt.outputChunks());
        out.writeLong(receipt.reservedWorkUnits());
        out.writeLong(receipt.workUnits());
        writeRoot(out, receipt.limitsRootSha256());
    }

    /**
     * Positional read mirroring writePhysicalReceipt, ending with the embedded limits root.
     */
    private static ViewpointPhysicalIntentReceipt readPhysicalReceipt(DataInputStream in) throws IOException {
        return new ViewpointPhysicalIntentReceipt(
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readLong(),
            in.readLong(),
            readRoot(in)
        );
    }

    /**
     * Same layout as the physical limits, eight ints and a long, with shape-specific meanings.
     */
    private static void writeShapeLimits(
        DataOutputStream out,
        ViewpointPhysicalShapeLimits limits
    ) throws IOException {
        out.writeInt(limits.maxInputIntents());
        out.writeInt(limits.maxSourceClaims());
        out.writeInt(limits.maxActiveClaims());
        out.writeInt(limits.maxTransitions());
        out.writeInt(limits.maxAccessPlans());
        out.writeInt(limits.maxAccessCells());
        out.writeInt(limits.maxChunks());
        out.writeInt(limits.maxIntentsPerChunk());
        out.writeLong(limits.maxWorkUnits());
    }

    /**
     * Positional read mirroring writeShapeLimits.
     */
    private static ViewpointPhysicalShapeLimits readShapeLimits(DataInputStream in) throws IOException {
        return new ViewpointPhysicalShapeLimits(
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readLong()
        );
    }

    /**
     * Seventeen ints, two longs and the limits root: 68 + 16 + 64 bytes in the fixed header.
     */
    private static void writeShapeReceipt(
        DataOutputStream out,
        ViewpointPhysicalShapeReceipt receipt
    ) throws IOException {
        out.writeInt(receipt.inputIntents());
        out.writeInt(receipt.inputSourceClaims());
        out.writeInt(receipt.inputActiveClaims());
        out.writeInt(receipt.inputTransitions());
        out.writeInt(receipt.inputChunks());
        out.writeInt(receipt.accessPlans());
        out.writeInt(receipt.accessCells());
        out.writeInt(receipt.sourceClaimsAttested());
        out.writeInt(receipt.activeClaimsAttested());
        out.writeInt(receipt.transitionIntents());
        out.writeInt(receipt.outputIntents());
        out.writeInt(receipt.exactForms());
        out.writeInt(receipt.reservationOnly());
        out.writeInt(receipt.guardProfiles());
        out.writeInt(receipt.unresolvedRamps());
        out.writeInt(receipt.unresolvedMerges());
        out.writeInt(receipt.outputChunks());
        out.writeLong(receipt.reservedWorkUnits());
        out.writeLong(receipt.workUnits());
        writeRoot(out, receipt.limitsRootSha256());
    }

    /**
     * Positional read mirroring writeShapeReceipt; reordering either method changes every later
     * field.
     */
    private static ViewpointPhysicalShapeReceipt readShapeReceipt(DataInputStream in) throws IOException {
        return new ViewpointPhysicalShapeReceipt(
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readInt(),
            in.readLong(),
            in.readLong(),
            readRoot(in)
        );
    }

    /**
     * Each header total must equal the matching receipt figures: intents, chunks and transitions
     * against both receipts, and sources, active references and guards against the shape receipt.
     */
    private static void validateHeaderReceipt(
        Counts counts,
        ViewpointPhysicalIntentReceipt physicalReceipt,
        ViewpointPhysicalShapeReceipt shapeReceipt
    ) throws IOException {
        if (counts.intents() != physicalReceipt.intentsCompiled()
            || counts.intents() != shapeReceipt.outputIntents()
            || counts.chunks() != physicalReceipt.outputChunks()
            || counts.chunks() != shapeReceipt.outputChunks()
            || counts.sourceShapes() != shapeReceipt.sourceClaimsAttested()
            || counts.activeReferences() != shapeReceipt.activeClaimsAttested()
            || counts.transitions() != physicalReceipt.transitionIntents()
            || counts.transitions() != shapeReceipt.transitionIntents()
            || counts.guardProfiles() != shapeReceipt.guardProfiles()) {
            throw new IOException("VIEWPOINT_SHAPE_HEADER_RECEIPT_MISMATCH");
        }
    }

    /**
     * Three groups of checks: each receipt names its own limits root and has work equal to
     * reserved work; receipt figures match the structure sidecar totals and the header counts; and
     * header counts and receipt inputs stay within the embedded physical and shape limits. Any
     * failure gives one error code.
     */
    private static void validateEmbeddedLimits(
        Counts counts,
        ViewpointPhysicalIntentLimits physicalLimits,
        ViewpointPhysicalIntentReceipt physicalReceipt,
        ViewpointPhysicalShapeLimits shapeLimits,
        ViewpointPhysicalShapeReceipt shapeReceipt,
        DecodedViewpointAccessStructurePlan structureSidecar
    ) throws IOException {
        // A single chained condition, so the first mismatching figure ends the check.
        if (!physicalReceipt.limitsRootSha256().equals(physicalLimits.rootSha256())
            || physicalReceipt.inputUnits() != structureSidecar.unitCount()
            || physicalReceipt.inputSourceClaims() != structureSidecar.sourceClaimCount()
            || physicalReceipt.inputActiveClaims() != structureSidecar.activeClaimCount()
            || physicalReceipt.inputUniqueCells() != structureSidecar.uniqueCellCount()
            || physicalReceipt.inputTransitions() != structureSidecar.transitionResolutionCount()
            || physicalReceipt.inputChunks() != structureSidecar.chunkCount()
            || physicalReceipt.sourceClaimsAttested() != structureSidecar.sourceClaimCount()
            || physicalReceipt.intentsCompiled() != structureSidecar.uniqueCellCount()
            || physicalReceipt.transitionIntents() != structureSidecar.transitionResolutionCount()
            || physicalReceipt.outputChunks() != structureSidecar.chunkCount()
            || physicalReceipt.intentsCompiled() != counts.intents()
            || physicalReceipt.transitionIntents() != counts.transitions()
            || physicalReceipt.outputChunks() != counts.chunks()
            || physicalReceipt.workUnits() != physicalReceipt.reservedWorkUnits()
            || !shapeReceipt.limitsRootSha256().equals(shapeLimits.rootSha256())
            || shapeReceipt.inputIntents() != counts.intents()
            || shapeReceipt.inputSourceClaims() != structureSidecar.sourceClaimCount()
            || shapeReceipt.inputActiveClaims() != structureSidecar.activeClaimCount()
            || shapeReceipt.inputTransitions() != structureSidecar.transitionResolutionCount()
            || shapeReceipt.inputChunks() != counts.chunks()
            || shapeReceipt.accessPlans() != structureSidecar.structureReceipt().decodedAccessPlans()
            || shapeReceipt.sourceClaimsAttested() != structureSidecar.sourceClaimCount()
            || shapeReceipt.activeClaimsAttested() != structureSidecar.activeClaimCount()
            || shapeReceipt.transitionIntents() != structureSidecar.transitionResolutionCount()
            || shapeReceipt.outputIntents() != structureSidecar.uniqueCellCount()
            || shapeReceipt.outputChunks() != structureSidecar.chunkCount()
            || shapeReceipt.sourceClaimsAttested() != counts.sourceShapes()
            || shapeReceipt.activeClaimsAttested() != counts.activeReferences()
            || shapeReceipt.transitionIntents() != counts.transitions()
            || shapeReceipt.outputIntents() != counts.intents()
            || shapeReceipt.outputChunks() != counts.chunks()
            || shapeReceipt.workUnits() != shapeReceipt.reservedWorkUnits()
            || counts.intents() > physicalLimits.maxUniqueCells()
            || counts.chunks() > physicalLimits.maxChunks()
            || counts.sourceShapes() > physicalLimits.maxSourceClaims()
            || counts.activeReferences() > physicalLimits.maxActiveClaims()
            || counts.transitions() > physicalLimits.maxTransitions()
            || physicalReceipt.inputUnits() > physicalLimits.maxUnits()
            || physicalReceipt.inputSourceClaims() > physicalLimits.maxSourceClaims()
            || physicalReceipt.inputActiveClaims() > physicalLimits.maxActiveClaims()
            || physicalReceipt.inputUniqueCells() > physicalLimits.maxUniqueCells()
            || physicalReceipt.inputTransitions() > physicalLimits.maxTransitions()
            || physicalReceipt.inputChunks() > physicalLimits.maxChunks()
            || physicalReceipt.reservedWorkUnits() > physicalLimits.maxWorkUnits()
            || physicalReceipt.workUnits() > physicalLimits.maxWorkUnits()
            || counts.intents() > shapeLimits.maxInputIntents()
            || counts.chunks() > shapeLimits.maxChunks()
            || counts.sourceShapes() > shapeLimits.maxSourceClaims()
            || counts.activeReferences() > shapeLimits.maxActiveClaims()
            || counts.transitions() > shapeLimits.maxTransitions()
            || shapeReceipt.inputIntents() > shapeLimits.maxInputIntents()
            || shapeReceipt.inputSourceClaims() > shapeLimits.maxSourceClaims()
            || shapeReceipt.inputActiveClaims() > shapeLimits.maxActiveClaims()
            || shapeReceipt.inputTransitions() > shapeLimits.maxTransitions()
            || shapeReceipt.inputChunks() > shapeLimits.maxChunks()
            || shapeReceipt.accessPlans() > shapeLimits.maxAccessPlans()
            || shapeReceipt.accessCells() > shapeLimits.maxAccessCells()
            || shapeReceipt.reservedWorkUnits() > shapeLimits.maxWorkUnits()
            || shapeReceipt.workUnits() > shapeLimits.maxWorkUnits()) {
            throw new IOException("VIEWPOINT_SHAPE_EMBEDDED_LIMIT_MISMATCH");
        }
        // Each structure chunk's claim count must also fit the physical per-chunk active-claim
        // limit.
        for (DecodedViewpointAccessStructureChunk chunk : structureSidecar.chunks()) {
            if (chunk.claimCount() > physicalLimits.maxActiveClaimsPerChunk()) {
                throw new IOException("VIEWPOINT_SHAPE_EMBEDDED_ACTIVE_CHUNK_LIMIT");
            }
        }
    }

    /**
     * Separates a relation failure from an overflow in the doubling of the intent count.
     */
    private static void validateCountRelationships(Counts counts) throws IOException {
        try {
            if (!validCountRelationships(counts)) {
                throw new IOException("VIEWPOINT_SHAPE_COUNT_RELATIONSHIP_MISMATCH");
            }
        } catch (ArithmeticException arithmeticException) {
            throw new IOException("VIEWPOINT_SHAPE_COUNT_OVERFLOW", arithmeticException);
        }
    }

    /**
     * An empty plan must have all counts zero. Otherwise chunks ≤ intents ≤ active ≤ sources ≤ 2 ×
     * intents, and transitions and guards are each at most intents. For example 3 intents, 2
     * chunks, 4 sources, 3 active and 1 transition pass, but 7 sources fail because the cap is 6.
     */
    private static boolean validCountRelationships(Counts counts) {
        boolean empty = counts.intents() == 0;
        // Because && binds tighter than ||, the transition and guard clause reads as: if empty,
        // both must be zero.
        return empty == (counts.chunks() == 0)
            && empty == (counts.sourceShapes() == 0)
            && empty == (counts.activeReferences() == 0)
            && (!empty || counts.transitions() == 0
            && counts.guardProfiles() == 0)
            && counts.chunks() <= counts.intents()
            && counts.intents() <= counts.activeReferences()
            && counts.activeReferences() <= counts.sourceShapes()
            && counts.sourceShapes() <= Math.multiplyExact(2, counts.intents())
            && counts.transitions() <= counts.intents()
            && counts.guardProfiles() <= counts.intents();
    }

    /**
     * Shared by both encode paths and by decode. It rejects negative counts, broken relations and
     * any count above its codec limit, then returns the work cost if it is within maxWorkUnits.
     */
    private static long reserve(
        Counts counts,
        ViewpointPhysicalShapePlanCodecLimits codecLimits
    ) {
        if (counts.intents() < 0 || counts.chunks() < 0 || counts.sourceShapes() < 0
            || counts.activeReferences() < 0 || counts.transitions() < 0
            || counts.guardProfiles() < 0 || !validCountRelationships(counts)
            || counts.intents() > codecLimits.maxIntents()
            || counts.chunks() > codecLimits.maxChunks()
            || counts.sourceShapes() > codecLimits.maxSourceShapes()
            || counts.activeReferences() > codecLimits.maxActiveReferences()
            || counts.transitions() > codecLimits.maxTransitions()
            || counts.guardProfiles() > codecLimits.maxGuardProfiles()) {
            throw new IllegalArgumentException("VIEWPOINT_SHAPE_CODEC_COUNT_LIMIT");
        }
        // workUnits saturates on overflow, so an overflowing total is compared against the limit
        // as Long.MAX_VALUE instead of wrapping around.
        long workUnits = workUnits(counts);
        if (workUnits > codecLimits.maxWorkUnits()) {
            throw new IllegalArgumentException("VIEWPOINT_SHAPE_CODEC_WORK_LIMIT");
        }
        return workUnits;
    }

    /**
     * Base cost 256, plus 128 per intent, 64 per chunk, 32 per source, active reference and
     * transition, and 8 per guard. For example 2 intents, 1 chunk, 3 sources, 2 active, 1
     * transition and 1 guard give 256 + 256 + 64 + 96 + 64 + 32 + 8 = 776.
     */
    private static long workUnits(Counts counts) {
        try {
            long total = 256L;
            total = Math.addExact(total, Math.multiplyExact(128L, counts.intents()));
            total = Math.addExact(total, Math.multiplyExact(64L, counts.chunks()));
            total = Math.addExact(total, Math.multiplyExact(32L, counts.sourceShapes()));
            total = Math.addExact(total, Math.multiplyExact(32L, counts.activeReferences()));
            total = Math.addExact(total, Math.multiplyExact(32L, counts.transitions()));
            return Math.addExact(total, Math.multiplyExact(8L, counts.guardProfiles()));
        } catch (ArithmeticException arithmeticException) {
            // Saturates, so the caller's limit comparison fails.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Intent and chunk counts come from the plan; the other four come straight from its receipt
     * and are checked against recounted values only inside the live encode.
     */
    private static Counts liveCounts(ViewpointPhysicalShapePlan shape) {
        ViewpointPhysicalShapeReceipt receipt = shape.receipt();
        return new Counts(
            shape.intentCount(),
            shape.chunkCount(),
            receipt.sourceClaimsAttested(),
            receipt.activeClaimsAttested(),
            receipt.transitionIntents(),
            receipt.guardProfiles()
        );
    }

    /**
     * Links the three plans: the shape's physical root, the physical plan's source root, and the
     * shape's structure, access set and access artifact roots must all agree.
     */
    private static void requireLiveRoots(
        ViewpointPhysicalShapePlan shape,
        ViewpointPhysicalIntentPlan physical,
        DecodedViewpointAccessStructurePlan structure
    ) {
        if (!shape.physicalPlanRootSha256().equals(physical.rootSha256())
            || !physical.sourcePlanRootSha256().equals(structure.planRootSha256())
            || !shape.structurePlanRootSha256().equals(structure.planRootSha256())
            || !shape.accessSetRootSha256().equals(structure.accessSetRootSha256())
            || !shape.accessArtifactSha256().equals(structure.accessArtifactSha256())) {
            throw new IllegalArgumentException("VIEWPOINT_SHAPE_LIVE_FOREIGN_ROOT_MISMATCH");
        }
    }

    /**
     * Compares by reference, so an equal but distinct physical intent object still fails.
     */
    private static void requireLiveIntentIdentity(
        ViewpointPhysicalShapePlan shape,
        ViewpointPhysicalIntentPlan physical
    ) {
        for (ViewpointPhysicalShapeIntent intent : shape.intents()) {
            // A missing physical intent becomes null and fails the same check.
            ViewpointPhysicalCellIntent live = physical.intentAt(intent.position()).orElse(null);
            if (live == null || live != intent.sourceIntent()) {
                throw new IllegalArgumentException("VIEWPOINT_SHAPE_PHYSICAL_INTENT_IDENTITY_MISMATCH");
            }
        }
    }

    /**
     * Lower size bound: fixed header plus 286 bytes per intent. For example 1000 intents need 1164
     * + 286000 = 287164 bytes, which must not exceed maxBytes.
     */
    private static void requireMinimumEncodedSize(
        int intents,
        ViewpointPhysicalShapePlanCodecLimits codecLimits
    ) {
        long bytes;
        try {
            bytes = Math.addExact(fixedHeaderBytes(), Math.multiplyExact((long) intents, MIN_INTENT_BYTES));
        } catch (ArithmeticException arithmeticException) {
            // Saturates so requireEncodedSize rejects rather than seeing a wrapped value.
            bytes = Long.MAX_VALUE;
        }
        requireEncodedSize(bytes, codecLimits);
    }

    /**
     * The size must be at least the 1164-byte fixed header and at most maxBytes.
     */
    private static void requireEncodedSize(
        long encodedBytes,
        ViewpointPhysicalShapePlanCodecLimits codecLimits
    ) {
        if (encodedBytes < fixedHeaderBytes() || encodedBytes > codecLimits.maxBytes()) {
            throw new IllegalArgumentException("VIEWPOINT_SHAPE_SIDECAR_SIZE_LIMIT");
        }
    }

    /**
     * Exact artifact length for live intents: fixed header plus, per intent, 72 bytes (unit index
     * 4, semantic root 64, source count 4), each source, and the tail. For example one source of a
     * 4-letter kind with no direction is 138 bytes; with one active index, no transition, guard or
     * direction and a 4-letter kind the tail is 81, for 291 bytes in all.
     */
    private static long encodedLiveSize(List<ViewpointPhysicalShapeIntent> intents) {
        try {
            long bytes = fixedHeaderBytes();
            for (ViewpointPhysicalShapeIntent intent : intents) {
                long intentBytes = 72L;
                for (ViewpointPhysicalSourceShape source : intent.sourceShapes()) {
                    intentBytes = Math.addExact(
                        intentBytes,
                        sourceEncodedSize(source.kind(), source.ascendingDirection())
                    );
                }
                // The tail covers every field written after the sources.
                intentBytes = Math.addExact(intentBytes, intentTailEncodedSize(
                    intent.activeSourceShapes().size(),
                    intent.transitionResolution().isPresent(),
                    intent.kind(),
                    intent.ascendingDirection(),
                    intent.guardProfile().isPresent()
                ));
                bytes = Math.addExact(bytes, intentBytes);
            }
            return bytes;
        } catch (ArithmeticException arithmeticException) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Same arithmetic as encodedLiveSize over decoded intents; both must match what writeIntent
     * emits.
     */
    private static long encodedDecodedSize(List<DecodedViewpointPhysicalShapeIntent> intents) {
        try {
            long bytes = fixedHeaderBytes();
            for (DecodedViewpointPhysicalShapeIntent intent : intents) {
                long intentBytes = 72L;
                for (DecodedViewpointPhysicalSourceShape source : intent.sourceShapes()) {
                    intentBytes = Math.addExact(
                        intentBytes,
                        sourceEncodedSize(source.kind(), source.ascendingDirection())
                    );
                }
                intentBytes = Math.addExact(intentBytes, intentTailEncodedSize(
                    intent.activeSourceShapes().size(),
                    intent.transitionResolution().isPresent(),
                    intent.kind(),
                    intent.ascendingDirection(),
                    intent.guardProfile().isPresent()
                ));
                bytes = Math.addExact(bytes, intentBytes);
            }
            return bytes;
        } catch (ArithmeticException arithmeticException) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * 68 bytes are the 4-byte claim index plus the 64-byte claim root; the final 64 is the source
     * shape root.
     */
    private static long sourceEncodedSize(
        ViewpointPhysicalShapeKind kind,
        Optional<StairPlanner.Direction> direction
    ) {
        return 68L + enumEncodedSize(kind) + optionalDirectionEncodedSize(direction) + 64L;
    }

    /**
     * 4 bytes for the active count and 4 per index, a transition flag plus a 64-byte root when
     * present, the kind, the direction, a guard flag plus 76 bytes when present, and 65 for the
     * merge flag and intent root.
     */
    private static long intentTailEncodedSize(
        int activeCount,
        boolean transition,
        ViewpointPhysicalShapeKind kind,
        Optional<StairPlanner.Direction> direction,
        boolean guard
    ) {
        long bytes = 4L;
        bytes = Math.addExact(bytes, Math.multiplyExact(4L, activeCount));
        bytes = Math.addExact(bytes, 1L + (transition ? 64L : 0L));
        bytes = Math.addExact(bytes, enumEncodedSize(kind));
        bytes = Math.addExact(bytes, optionalDirectionEncodedSize(direction));
        bytes = Math.addExact(bytes, 1L + (guard ? 76L : 0L));
        return Math.addExact(bytes, 65L);
    }

    /**
     * One presence byte, plus the enum's bytes when a direction is present.
     */
    private static long optionalDirectionEncodedSize(Optional<StairPlanner.Direction> direction) {
        return 1L + (direction.isPresent() ? enumEncodedSize(direction.orElseThrow()) : 0L);
    }

    /**
     * One length byte plus the ASCII name, matching writeEnum.
     */
    private static long enumEncodedSize(Enum<?> value) {
        return 1L + value.name().getBytes(StandardCharsets.US_ASCII).length;
    }

    /**
     * Per-chunk codec cap over the live plan's own chunk slices.
     */
    private static void validateLivePerChunk(
        List<ViewpointPhysicalShapeChunk> chunks,
        ViewpointPhysicalShapePlanCodecLimits codecLimits
    ) {
        for (ViewpointPhysicalShapeChunk chunk : chunks) {
            if (chunk.intentCount() > codecLimits.maxIntentsPerChunk()) {
                throw new IllegalArgumentException("VIEWPOINT_SHAPE_CODEC_PER_CHUNK_LIMIT");
            }
        }
    }

    /**
     * Per-chunk codec cap over chunks derived from decoded intents.
     */
    private static void validatePerChunk(
        List<DecodedViewpointPhysicalShapeChunk> chunks,
        ViewpointPhysicalShapePlanCodecLimits codecLimits
    ) {
        for (DecodedViewpointPhysicalShapeChunk chunk : chunks) {
            if (chunk.intentCount() > codecLimits.maxIntentsPerChunk()) {
                throw new IllegalArgumentException("VIEWPOINT_SHAPE_CODEC_PER_CHUNK_LIMIT");
            }
        }
    }

    /**
     * The supplied structure sidecar's plan, sidecar and artifact roots must equal the expected
     * ones; this runs before parsing.
     */
    private static void requireStructureSidecar(
        DecodedViewpointAccessStructurePlan structureSidecar,
        ViewpointPhysicalShapePlanExpectedRoots expectedRoots
    ) throws IOException {
        requireExpected(
            structureSidecar.planRootSha256(),
            expectedRoots.structurePlanRootSha256(),
            "VIEWPOINT_SHAPE_STRUCTURE_PLAN_FOREIGN_KEY_MISMATCH"
        );
        requireExpected(
            structureSidecar.sidecarRootSha256(),
            expectedRoots.structureSidecarRootSha256(),
            "VIEWPOINT_SHAPE_STRUCTURE_SIDECAR_FOREIGN_KEY_MISMATCH"
        );
        requireExpected(
            structureSidecar.artifactSha256(),
            expectedRoots.structureArtifactSha256(),
            "VIEWPOINT_SHAPE_STRUCTURE_ARTIFACT_FOREIGN_KEY_MISMATCH"
        );
    }

    /**
     * Presence byte, then the enum name when present.
     */
    private static void writeOptionalDirection(
        DataOutputStream out,
        Optional<StairPlanner.Direction> direction
    ) throws IOException {
        out.writeBoolean(direction.isPresent());
        if (direction.isPresent()) {
            writeEnum(out, direction.orElseThrow());
        }
    }

    /**
     * The presence byte must be exactly 0 or 1.
     */
    private static Optional<StairPlanner.Direction> readOptionalDirection(DataInputStream in) throws IOException {
        return readBoolean(in)
            ? Optional.of(readEnum(in, StairPlanner.Direction.class, "UNKNOWN_VIEWPOINT_SHAPE_DIRECTION"))
            : Optional.empty();
    }

    /**
     * Length byte then name bytes, with no terminator.
     */
    private static void writeEnum(DataOutputStream out, Enum<?> value) throws IOException {
        byte[] name = value.name().getBytes(StandardCharsets.US_ASCII);
        // The length must fit the single length byte and the limit readEnum accepts.
        if (name.length < 1 || name.length > MAX_ENUM_NAME_BYTES) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_SHAPE_ENUM_NAME");
        }
        out.writeByte(name.length);
        out.write(name);
    }

    /**
     * Reads a length-prefixed enum name and accepts only a constant of the given type whose name
     * matches the bytes exactly; any failure is reported with the caller's code.
     */
    private static <E extends Enum<E>> E readEnum(
        DataInputStream in,
        Class<E> enumType,
        String unknownErrorCode
    ) throws IOException {
        // Read as unsigned so the byte covers 0 to 255, and lengths outside 1 to 64 are rejected.
        int length = in.readUnsignedByte();
        if (length < 1 || length > MAX_ENUM_NAME_BYTES) {
            throw new IOException(unknownErrorCode);
        }
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException();
        }
        // Bytes at or above 0x80 decode to a replacement character that re-encodes to a different
        // byte, so the round-trip comparison rejects them.
        String name = new String(bytes, StandardCharsets.US_ASCII);
        if (!Arrays.equals(bytes, name.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException(unknownErrorCode);
        }
        try {
            // valueOf throws IllegalArgumentException for an unknown name, and that is mapped to
            // the caller's error code.
            E value = Enum.valueOf(enumType, name);
            if (!value.name().equals(name)) {
                throw new IllegalArgumentException();
            }
            return value;
        } catch (IllegalArgumentException exception) {
            throw new IOException(unknownErrorCode, exception);
        }
    }

    /**
     * Only 0 and 1 are accepted; DataInputStream.readBoolean would treat any nonzero byte as true,
     * which would break the byte-exact re-encode check.
     */
    private static boolean readBoolean(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        if (value != 0 && value != 1) {
            throw new IOException("NON_CANONICAL_VIEWPOINT_SHAPE_BOOLEAN");
        }
        return value == 1;
    }

    /**
     * Writes the root's 64 ASCII bytes with no prefix, after CanonicalSha256.isSha256 confirms its
     * form.
     */
    private static void writeRoot(DataOutputStream out, String root) throws IOException {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_SHAPE_ROOT");
        }
        out.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads exactly 64 bytes, rejects non-ASCII bytes through the round trip, and requires the
     * form CanonicalSha256 accepts.
     */
    private static String readRoot(DataInputStream in) throws IOException {
        byte[] bytes = in.readNBytes(ROOT_BYTES);
        if (bytes.length != ROOT_BYTES) {
            throw new EOFException();
        }
        String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root) || !Arrays.equals(bytes, root.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("INVALID_VIEWPOINT_SHAPE_ROOT");
        }
        return root;
    }

    /**
     * Reads a signed int and rejects negatives and values above the given limit.
     */
    private static int boundedCount(DataInputStream in, int max, String errorCode) throws IOException {
        int value = in.readInt();
        if (value < 0 || value > max) {
            throw new IOException(errorCode);
        }
        return value;
    }

    /**
     * Throws EOFException, reported as truncated, when fewer bytes remain than the floor of
     * intents × elementBytes + trailerBytes.
     */
    private static void requireRemaining(
        DataInputStream in,
        int intents,
        int elementBytes,
        int trailerBytes
    ) throws IOException {
        long required;
        try {
            // The long multiply keeps large counts from wrapping; overflow gets its own error
            // code.
            required = Math.addExact(trailerBytes, Math.multiplyExact((long) intents, elementBytes));
        } catch (ArithmeticException exception) {
            throw new IOException("VIEWPOINT_SHAPE_REMAINING_BYTE_OVERFLOW", exception);
        }
        // DataInputStream passes available() through to the byte array stream, which reports
        // exactly the unread bytes.
        if (required > in.available()) {
            throw new EOFException();
        }
    }

    /**
     * Sums to 1164 bytes: magic 8, version 4, six counts 24, work 8, six roots 384, physical
     * limits 40 plus root 64, physical receipt 44 + 16 + 128 for its limits root and own root,
     * shape limits 40 plus root 64, shape receipt 68 + 16 + 128, and the 128-byte trailer.
     */
    private static int fixedHeaderBytes() {
        return MAGIC.length
            + 4
            + 24
            + 8
            + ROOT_BYTES * 6
            + 32
            + 8
            + ROOT_BYTES
            + 44
            + 16
            + ROOT_BYTES * 2
            + 32
            + 8
            + ROOT_BYTES
            + 68
            + 16
            + ROOT_BYTES * 2
            + TRAILER_BYTES;
    }

    /**
     * Validates the form of a caller-supplied expected root; the name is used only in the message.
     */
    private static void requireExpectedRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid expected " + name + " root");
        }
    }

    /**
     * Plain string equality; the actual value comes first.
     */
    private static void requireExpected(String actual, String expected, String errorCode) throws IOException {
        if (!actual.equals(expected)) {
            throw new IOException(errorCode);
        }
    }

    /**
     * Prefers the exception's own message, such as a code from reserve, over the generic fallback.
     */
    private static String message(Throwable throwable, String fallback) {
        return throwable.getMessage() == null ? fallback : throwable.getMessage();
    }

    /**
     * Six totals in header order; record equality compares all six, which the live encode uses to
     * compare receipt counts with recounted ones.
     */
    private record Counts(
        int intents,
        int chunks,
        int sourceShapes,
        int activeReferences,
        int transitions,
        int guardProfiles
    ) {
    }

    /**
     * Hash key for the decode-time per-chunk tally; record equality covers both dimension and
     * chunk key.
     */
    private record CodecChunkAddress(String dimension, ChunkKey chunk) {
    }

    /**
     * Mutable budget for the nested totals while decoding, shared across readIntent calls.
     */
    private static final class Remaining {
        /**
         * Each field is decremented as readIntent consumes items and must reach exactly zero.
         */
        private int sources;
        private int active;
        private int transitions;
        private int guards;

        /**
         * Starts from the header counts.
         */
        private Remaining(Counts counts) {
            this.sources = counts.sourceShapes();
            this.active = counts.activeReferences();
            this.transitions = counts.transitions();
            this.guards = counts.guardProfiles();
        }

        /**
         * Any leftover total means the header declared more than the intents contain.
         */
        private void requireEmpty() throws IOException {
            if (sources != 0 || active != 0 || transitions != 0 || guards != 0) {
                throw new IOException("VIEWPOINT_SHAPE_DECLARED_TOTAL_MISMATCH");
            }
        }
    }

    /**
     * Everything the private encode writes, whichever path produced it; its intent order is the
     * order written to the artifact.
     */
    private record EncodingView(
        String physicalPlanRootSha256,
        String structurePlanRootSha256,
        String structureSidecarRootSha256,
        String structureArtifactSha256,
        String accessSetRootSha256,
        String accessArtifactSha256,
        ViewpointPhysicalIntentLimits physicalLimits,
        ViewpointPhysicalIntentReceipt physicalReceipt,
        ViewpointPhysicalShapeLimits shapeLimits,
        ViewpointPhysicalShapeReceipt shapeReceipt,
        List<DecodedViewpointPhysicalShapeIntent> intents,
        List<DecodedViewpointPhysicalShapeChunk> chunks,
        Counts counts,
        long workUnits,
        String planRootSha256,
        String sidecarRootSha256
    ) {
        /**
         * Turns live plans into decoded-form intents. It indexes every structure source claim by
         * root, maps each shape intent's sources and active sources to unit and list indexes,
         * recomputes its transition from the unit, then sorts the intents, derives chunks, checks
         * them against the shape's slices, and computes the sidecar root.
         */
        private static EncodingView fromLive(
            ViewpointPhysicalShapePlan shape,
            ViewpointPhysicalIntentPlan physical,
            DecodedViewpointAccessStructurePlan structure
        ) {
            if (!shape.physicalPlanRootSha256().equals(physical.rootSha256())
                || !physical.sourcePlanRootSha256().equals(structure.planRootSha256())
                || !shape.structurePlanRootSha256().equals(structure.planRootSha256())
                || !shape.accessSetRootSha256().equals(structure.accessSetRootSha256())
                || !shape.accessArtifactSha256().equals(structure.accessArtifactSha256())) {
                throw new IllegalArgumentException("VIEWPOINT_SHAPE_LIVE_FOREIGN_ROOT_MISMATCH");
            }
            // Maps each claim root to its unit index, source index, unit and claim; a repeated
            // root across the structure is rejected.
            HashMap<String, Locator> sources = new HashMap<>(structure.sourceClaimCount());
            for (int unitIndex = 0; unitIndex < structure.units().size(); unitIndex++) {
                DecodedViewpointAccessStructureUnit unit = structure.units().get(unitIndex);
                for (int sourceIndex = 0; sourceIndex < unit.sourceClaims().size(); sourceIndex++) {
                    ViewpointAccessStructureClaim claim = unit.sourceClaims().get(sourceIndex);
                    if (sources.putIfAbsent(
                        claim.rootSha256(),
                        new Locator(unitIndex, sourceIndex, unit, claim)
                    ) != null) {
                        throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_SHAPE_FOREIGN_CLAIM");
                    }
                }
            }
            // One decoded intent per shape intent, before sorting.
            ArrayList<DecodedViewpointPhysicalShapeIntent> copied = new ArrayList<>(shape.intentCount());
            for (ViewpointPhysicalShapeIntent intent : shape.intents()) {
                // The physical plan must hold an intent at this position, and it must be the same
                // object the shape intent references.
                ViewpointPhysicalCellIntent physicalIntent = physical.intentAt(intent.position())
                    .orElseThrow(() -> new IllegalArgumentException("MISSING_VIEWPOINT_SHAPE_PHYSICAL_INTENT"));
                if (physicalIntent != intent.sourceIntent()) {
                    throw new IllegalArgumentException("VIEWPOINT_SHAPE_PHYSICAL_INTENT_IDENTITY_MISMATCH");
                }
                ArrayList<DecodedViewpointPhysicalSourceShape> sourceShapes =
                    new ArrayList<>(intent.sourceShapes().size());
                // Stays null until the first source; an intent with no sources makes
                // requireNonNull below throw NullPointerException.
                Integer unitIndex = null;
                for (ViewpointPhysicalSourceShape source : intent.sourceShapes()) {
                    Locator locator = sources.get(source.sourceClaim().rootSha256());
                    if (locator == null
                        || !locator.claim().equals(source.sourceClaim())) {
                        throw new IllegalArgumentException("VIEWPOINT_SHAPE_FOREIGN_CLAIM_MISMATCH");
                    }
                    // Unboxing makes this a value comparison; every source of one intent must sit
                    // in the same unit.
                    if (unitIndex != null && unitIndex != locator.unitIndex()) {
                        throw new IllegalArgumentException("CROSS_UNIT_VIEWPOINT_SHAPE_INTENT");
                    }
                    unitIndex = locator.unitIndex();
                    sourceShapes.add(new DecodedViewpointPhysicalSourceShape(
                        locator.unitIndex(),
                        locator.sourceIndex(),
                        locator.claim(),
                        locator.claim().rootSha256(),
                        source.kind(),
                        source.ascendingDirection(),
                        source.rootSha256()
                    ));
                }
                // Looks up the unit shared by all of the intent's sources.
                DecodedViewpointAccessStructureUnit unit = structure.units()
                    .get(Objects.requireNonNull(unitIndex, "unitIndex"));
                // Each active source is stored as the index of the first source in this intent
                // with an equal claim; one with no match is rejected.
                ArrayList<Integer> activeSourceIndexes = new ArrayList<>(intent.activeSourceShapes().size());
                for (ViewpointPhysicalSourceShape active : intent.activeSourceShapes()) {
                    int activeIndex = -1;
                    for (int index = 0; index < sourceShapes.size(); index++) {
                        if (sourceShapes.get(index).sourceClaim().equals(active.sourceClaim())) {
                            activeIndex = index;
                            break;
                        }
                    }
                    if (activeIndex < 0) {
                        throw new IllegalArgumentException("VIEWPOINT_SHAPE_ACTIVE_FOREIGN_KEY_MISMATCH");
                    }
                    activeSourceIndexes.add(activeIndex);
                }
                // Resolved at the intent's position in the unit's transition proof, and it must
                // equal the live intent's resolution, including both being absent.
                Optional<ViewpointAccessTransitionProof.Resolution> transition =
                    unit.transition().resolutionAt(intent.position());
                if (!transition.equals(intent.transitionResolution())) {
                    throw new IllegalArgumentException("VIEWPOINT_SHAPE_TRANSITION_FOREIGN_KEY_MISMATCH");
                }
                // The semantic intent root is the physical intent's root, and the guard root is
                // derived from the guard profile.
                copied.add(new DecodedViewpointPhysicalShapeIntent(
                    physical.rootSha256(),
                    structure.planRootSha256(),
                    unit.rootSha256(),
                    physicalIntent.rootSha256(),
                    unitIndex,
                    sourceShapes,
                    activeSourceIndexes,
                    transition,
                    intent.kind(),
                    intent.ascendingDirection(),
                    intent.guardProfile(),
                    intent.guardProfile().map(ViewpointGuardNeighborProfile::rootSha256),
                    intent.identicalMergeFormProved(),
                    intent.rootSha256()
                ));
            }
            // Natural ordering of the decoded intents, the strictly increasing order decode
            // demands.
            copied.sort(null);
            // Chunks are derived from the sorted intents, and each must match the shape plan's own
            // slice for that address; a missing slice is passed as null to matches.
            List<DecodedViewpointPhysicalShapeChunk> chunks = chunks(copied);
            for (DecodedViewpointPhysicalShapeChunk chunk : chunks) {
                ViewpointPhysicalShapeChunk live = shape.slice(chunk.dimension(), chunk.chunk()).orElse(null);
                if (!chunk.matches(live)) {
                    throw new IllegalArgumentException("VIEWPOINT_SHAPE_DERIVED_CHUNK_MISMATCH");
                }
            }
            // Recounted from the copied intents; the live encode compares these with the receipt
            // counts.
            Counts counts = counts(copied, chunks);
            // The sidecar root combines the shape, physical, structure, limits and receipt roots
            // with the intents, chunks and totals.
            String sidecarRoot = DecodedViewpointPhysicalShapePlan.calculateSidecarRoot(
                shape.rootSha256(),
                physical.rootSha256(),
                structure.sidecarRootSha256(),
                structure.artifactSha256(),
                physical.limits().rootSha256(),
                physical.receipt().rootSha256(),
                copied,
                chunks,
                counts.sourceShapes(),
                counts.activeReferences(),
                counts.transitions(),
                counts.guardProfiles()
            );
            return new EncodingView(
                physical.rootSha256(),
                structure.planRootSha256(),
                structure.sidecarRootSha256(),
                structure.artifactSha256(),
                shape.accessSetRootSha256(),
                shape.accessArtifactSha256(),
                physical.limits(),
                physical.receipt(),
                shape.limits(),
                shape.receipt(),
                copied,
                chunks,
                counts,
                ViewpointPhysicalShapePlanCodec.workUnits(counts),
                shape.rootSha256(),
                sidecarRoot
            );
        }

        /**
         * Takes totals and roots as stored on the decoded plan; only the work figure is
         * recomputed, and the caller compares it with the stored one.
         */
        private static EncodingView fromDecoded(DecodedViewpointPhysicalShapePlan sidecar) {
            Counts counts = new Counts(
                sidecar.intentCount(),
                sidecar.chunkCount(),
                sidecar.sourceShapeCount(),
                sidecar.activeReferenceCount(),
                sidecar.transitionCount(),
                sidecar.guardProfileCount()
            );
            // Uses the decoded plan's intents and chunks as they are.
            return new EncodingView(
                sidecar.physicalPlanRootSha256(),
                sidecar.structurePlanRootSha256(),
                sidecar.structureSidecarRootSha256(),
                sidecar.structureArtifactSha256(),
                sidecar.accessSetRootSha256(),
                sidecar.accessArtifactSha256(),
                sidecar.physicalLimits(),
                sidecar.physicalReceipt(),
                sidecar.shapeLimits(),
                sidecar.shapeReceipt(),
                sidecar.intents(),
                sidecar.chunks(),
                counts,
                ViewpointPhysicalShapePlanCodec.workUnits(counts),
                sidecar.planRootSha256(),
                sidecar.sidecarRootSha256()
            );
        }

        /**
         * Sums sources, active references, transitions and guards over the intents; addExact
         * throws ArithmeticException on overflow.
         */
        private static Counts counts(
            List<DecodedViewpointPhysicalShapeIntent> intents,
            List<DecodedViewpointPhysicalShapeChunk> chunks
        ) {
            int sources = 0;
            int active = 0;
            int transitions = 0;
            int guards = 0;
            for (DecodedViewpointPhysicalShapeIntent intent : intents) {
                sources = Math.addExact(sources, intent.sourceShapes().size());
                active = Math.addExact(active, intent.activeSourceShapes().size());
                transitions = Math.addExact(transitions, intent.transitionResolution().isPresent() ? 1 : 0);
                guards = Math.addExact(guards, intent.guardProfile().isPresent() ? 1 : 0);
            }
            return new Counts(intents.size(), chunks.size(), sources, active, transitions, guards);
        }

        /**
         * Groups intents by dimension and containing chunk and returns one chunk per group,
         * ordered by dimension and then chunk key.
         */
        private static List<DecodedViewpointPhysicalShapeChunk> chunks(
            List<DecodedViewpointPhysicalShapeIntent> intents
        ) {
            // TreeMap iteration follows Address ordering, so the chunk list order is
            // deterministic.
            TreeMap<Address, List<DecodedViewpointPhysicalShapeIntent>> grouped = new TreeMap<>();
            for (DecodedViewpointPhysicalShapeIntent intent : intents) {
                RoadPosition position = intent.position();
                Address address = new Address(
                    position.dimension(),
                    ChunkKey.containing(position.x(), position.z())
                );
                grouped.computeIfAbsent(address, ignored -> new ArrayList<>()).add(intent);
            }
            ArrayList<DecodedViewpointPhysicalShapeChunk> chunks = new ArrayList<>(grouped.size());
            grouped.forEach((address, values) -> chunks.add(new DecodedViewpointPhysicalShapeChunk(
                address.dimension(),
                address.chunk(),
                values
            )));
            // The returned list is unmodifiable.
            return List.copyOf(chunks);
        }

        /**
         * Orders by dimension string first and then by ChunkKey ordering.
         */
        private record Address(String dimension, ChunkKey chunk) implements Comparable<Address> {
            @Override
            public int compareTo(Address other) {
                int dimensionCompare = dimension.compareTo(other.dimension);
                return dimensionCompare != 0 ? dimensionCompare : chunk.compareTo(other.chunk);
            }
        }
    }

    /**
     * Where a structure claim lives: unit index, source index within that unit, and the unit and
     * claim objects.
     */
    private record Locator(
        int unitIndex,
        int sourceIndex,
        DecodedViewpointAccessStructureUnit unit,
        ViewpointAccessStructureClaim claim
    ) {
    }

    /**
     * Byte buffer that refuses any write that would take it past a fixed maximum.
     */
    private static final class LimitedByteArrayOutputStream extends ByteArrayOutputStream {
        private final int maximum;

        private LimitedByteArrayOutputStream(int maximum) {
            // The initial buffer is at most 8192 bytes, so a large maximum does not allocate up
            // front.
            super(Math.min(maximum, 8192));
            this.maximum = maximum;
        }

        /**
         * Single-byte writes are checked against the limit like bulk writes.
         */
        @Override
        public synchronized void write(int value) {
            ensureCapacityFor(1);
            super.write(value);
        }

        /**
         * Bulk writes, including those DataOutputStream uses for arrays and multi-byte values, are
         * checked here.
         */
        @Override
        public synchronized void write(byte[] bytes, int offset, int length) {
            // Bad offsets raise IndexOutOfBoundsException before the size check runs.
            Objects.checkFromIndexSize(offset, length, bytes.length);
            ensureCapacityFor(length);
            super.write(bytes, offset, length);
        }

        /**
         * Compares count with maximum minus additional bytes, which cannot overflow. For example
         * with a maximum of 1000 and 990 bytes written, a 20-byte write fails because 990 > 980.
         */
        private void ensureCapacityFor(int additionalBytes) {
            if (additionalBytes < 0 || count > maximum - additionalBytes) {
                throw new SizeLimitExceeded();
            }
        }
    }

    /**
     * Unchecked, so it passes through DataOutputStream methods that declare only IOException, and
     * the private encode catches it.
     */
    private static final class SizeLimitExceeded extends RuntimeException {
    }
}
