/*
 * Turns a material intent plan into one canonical byte image and back, tying every intent to the
 * physical shape sidecar it was derived from. Encoding starts from one of two inputs. The first is
 * a live plan with its shape plan and shape sidecar, which are cross-checked by root and by object
 * identity and converted into an EncodingView. The second is an already decoded plan. Both paths
 * check counts, work units and exact byte size against the codec limits before the shared private
 * encode writes the stream. Decoding verifies the artifact digest, then reads the header, embedded
 * limits, receipt and each intent against the supplied shape sidecar, and finally re-encodes the
 * result, which must reproduce the input bytes exactly.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.DecodedViewpointPhysicalShapeIntent;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.DecodedViewpointPhysicalShapePlan;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.DecodedViewpointPhysicalSourceShape;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeIntent;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapePlan;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalSourceShape;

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

/**
 * Canonical binary image of the decoded material sidecar.
 */
public final class ViewpointMaterialIntentPlanCodec {
    /**
     * Eight ASCII bytes that open every image; decode compares them byte for byte before it reads
     * the version.
     */
    private static final byte[] MAGIC = "DTCVMI01".getBytes(StandardCharsets.US_ASCII);
    /**
     * Written as a four-byte int right after the magic; decode rejects any other value with the
     * schema mismatch code.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Each root is written as exactly 64 ASCII characters with no length prefix, so readRoot reads
     * a fixed 64 bytes and every size formula adds this constant once per root.
     */
    private static final int ROOT_BYTES = 64;
    /**
     * Enum names are prefixed by a single length byte; names of zero bytes or longer than this
     * bound are refused both when writing and when reading.
     */
    private static final int MAX_ENUM_NAME_BYTES = 64;
    /** Smallest encoded intent: one source and clearance-only dispositions. */
    private static final int MIN_INTENT_BYTES = 334;
    /** Plan and sidecar roots closing the image. */
    private static final int TRAILER_BYTES = 128;

    private ViewpointMaterialIntentPlanCodec() {
    }

    /** Encodes complete live material correspondence with the current transport policy. */
    public static byte[] encode(
            ViewpointMaterialIntentPlan plan,
            ViewpointPhysicalShapePlan shape,
            DecodedViewpointPhysicalShapePlan shapeSidecar) {
        return encode(plan, shape, shapeSidecar,
                ViewpointMaterialIntentPlanCodecLimits.defaults());
    }

    /** Encodes complete live material correspondence under explicit transport limits. */
    public static byte[] encode(
            ViewpointMaterialIntentPlan plan,
            ViewpointPhysicalShapePlan shape,
            DecodedViewpointPhysicalShapePlan shapeSidecar,
            ViewpointMaterialIntentPlanCodecLimits codecLimits) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(shape, "shape");
        Objects.requireNonNull(shapeSidecar, "shapeSidecar");
        Objects.requireNonNull(codecLimits, "codecLimits");
        // The cheap root comparisons run first, so a plan built against a different shape,
        // physical plan, structure plan, access set or merge policy fails before any counting or
        // conversion.
        requireLiveRoots(plan, shape, shapeSidecar);
        // The counts come from the plan's intent and chunk counts and its receipt rather than from
        // walking the intents. They are compared further down with counts recomputed from the
        // converted intents.
        Counts counts = liveCounts(plan);
        // Rejects negative counts, broken count relationships, any count above its codec limit and
        // work units above maxWorkUnits.
        reserve(counts, codecLimits);
        // Fails fast when even the smallest possible image for this many intents would exceed
        // maxBytes; for example, 1,000 intents need at least 724 + 1,000 × 334 = 334,724 bytes.
        requireMinimumEncodedSize(counts.intents(), codecLimits);
        validateLivePerChunk(plan.chunks(), codecLimits);
        // Sums the exact byte size of every intent before anything is written, so an oversized
        // plan is refused without building the buffer.
        requireEncodedSize(encodedLiveSize(plan.intents()), codecLimits);
        requireLivePlanIdentity(plan, shape);
        requireLiveShapeMatch(shape, shapeSidecar);
        // The identity checks compare object references: each material intent must point at the
        // very shape intent and source shapes that the live shape plan holds at its position.
        requireLiveIntentIdentity(plan, shape);
        // fromLive repeats the root, plan-identity and shape-match checks, then derives the
        // decoded intents, chunks, counts and sidecar root.
        EncodingView view = EncodingView.fromLive(plan, shape, shapeSidecar);
        // The header counts are written from view.counts(), while the receipt is written as
        // stored. Requiring the two to agree here keeps the image passing decode's
        // header-versus-receipt check.
        if (!counts.equals(view.counts())) {
            throw new IllegalArgumentException("VIEWPOINT_MATERIAL_LIVE_COUNT_MISMATCH");
        }
        return encode(view, codecLimits);
    }

    /** Encodes a full decoded graph to identical bytes under current transport policy. */
    public static byte[] encode(DecodedViewpointMaterialIntentPlan plan) {
        return encode(plan, ViewpointMaterialIntentPlanCodecLimits.defaults());
    }

    /** Encodes a full decoded graph to identical bytes under explicit transport limits. */
    public static byte[] encode(DecodedViewpointMaterialIntentPlan plan,
                                ViewpointMaterialIntentPlanCodecLimits codecLimits) {
        Objects.requireNonNull(plan, "sidecar");
        Objects.requireNonNull(codecLimits, "codecLimits");
        // The view takes the decoded plan's stored fields as they are; the checks below recompute
        // what the header will claim from them.
        EncodingView view = EncodingView.fromDecoded(plan);
        // The plan must carry exactly the work units this codec derives from its counts, because
        // decode rejects a header whose work units differ from that derivation.
        long requiredWork = reserve(view.counts(), codecLimits);
        if (plan.codecWorkUnits() != requiredWork) {
            throw new IllegalArgumentException("VIEWPOINT_MATERIAL_CODEC_WORK_MISMATCH");
        }
        requireMinimumEncodedSize(view.counts().intents(), codecLimits);
        // Per-chunk counts are checked against these limits, which may be tighter than the limits
        // the plan was decoded under.
        validatePerChunk(view.chunks(), codecLimits);
        requireEncodedSize(encodedDecodedSize(plan.intents()), codecLimits);
        // decode calls this overload on its own result to prove that its input was the single
        // canonical image.
        return encode(view, codecLimits);
    }

    public static String artifactSha256(byte[] encoded) {
        // The digest covers every byte of the image; decode compares it with the expected artifact
        // digest before parsing.
        return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded"));
    }

    /** Computes codec work units for a live plan after verifying its foreign roots and identities. */
    public static long requiredWorkUnits(ViewpointMaterialIntentPlan plan,
                                         ViewpointPhysicalShapePlan shape,
                                         DecodedViewpointPhysicalShapePlan shapeSidecar) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(shape, "shape");
        Objects.requireNonNull(shapeSidecar, "shapeSidecar");
        // Runs the same root and identity checks as encode, but applies no codec limits.
        requireLiveRoots(plan, shape, shapeSidecar);
        requireLivePlanIdentity(plan, shape);
        requireLiveShapeMatch(shape, shapeSidecar);
        requireLiveIntentIdentity(plan, shape);
        // workUnits saturates at Long.MAX_VALUE on overflow instead of throwing, so a huge plan
        // yields that value here rather than an exception.
        return workUnits(liveCounts(plan));
    }

    /** Computes the root of the decoded graph represented by this canonical image. */
    public static String sidecarRootSha256(ViewpointMaterialIntentPlan plan,
                                           ViewpointPhysicalShapePlan shape,
                                           DecodedViewpointPhysicalShapePlan shapeSidecar) {
        // Builds the full EncodingView, including every identity and derivation check, only to
        // read its sidecar root; no size or count limits are applied.
        return EncodingView.fromLive(
                Objects.requireNonNull(plan, "plan"),
                Objects.requireNonNull(shape, "shape"),
                Objects.requireNonNull(shapeSidecar, "shapeSidecar")).sidecarRootSha256();
    }

    /** Decodes the image and proves it matches the current transport policy. */
    public static DecodedViewpointMaterialIntentPlan decode(
            byte[] encoded,
            String expectedArtifactSha256,
            ViewpointMaterialIntentExpectedRoots expectedRoots,
            DecodedViewpointPhysicalShapePlan shapeSidecar) throws IOException {
        return decode(encoded, expectedArtifactSha256, expectedRoots, shapeSidecar,
                ViewpointMaterialIntentPlanCodecLimits.defaults());
    }

    /** Decodes under one explicit transport-policy witness. */
    public static DecodedViewpointMaterialIntentPlan decode(
            byte[] encoded,
            String expectedArtifactSha256,
            ViewpointMaterialIntentExpectedRoots expectedRoots,
            DecodedViewpointPhysicalShapePlan shapeSidecar,
            ViewpointMaterialIntentPlanCodecLimits codecLimits) throws IOException {
        // This check sits outside the try block, so a malformed expected digest surfaces as
        // IllegalArgumentException rather than IOException.
        requireExpectedRoot(expectedArtifactSha256, "artifact");
        Objects.requireNonNull(expectedRoots, "expectedRoots");
        Objects.requireNonNull(shapeSidecar, "shapeSidecar");
        Objects.requireNonNull(codecLimits, "codecLimits");
        // Bounds the input before hashing. Anything shorter than the 724 fixed bytes cannot be a
        // valid image, and anything over maxBytes is refused without parsing.
        if (encoded == null || encoded.length < fixedHeaderBytes()
                || encoded.length > codecLimits.maxBytes()) {
            throw new IOException("VIEWPOINT_MATERIAL_SIDECAR_SIZE_LIMIT");
        }
        // Because the digest covers the trailing roots too, any altered byte fails here, before
        // the stream is read.
        String artifact = artifactSha256(encoded);
        if (!artifact.equals(expectedArtifactSha256)) {
            throw new IOException("VIEWPOINT_MATERIAL_ARTIFACT_ROOT_MISMATCH");
        }
        // The supplied shape sidecar must carry the plan, sidecar and artifact roots the caller
        // expects. The same expectations are later compared with the roots embedded in the header.
        requireShapeSidecar(shapeSidecar, expectedRoots);
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded))) {
            // readNBytes returns fewer bytes at the end of the data instead of throwing, so a
            // short read is turned into EOFException, which the catch maps to the truncation code.
            byte[] magic = in.readNBytes(MAGIC.length);
            if (magic.length != MAGIC.length) {
                throw new EOFException();
            }
            if (!Arrays.equals(magic, MAGIC) || in.readInt() != FORMAT_VERSION) {
                throw new IOException("VIEWPOINT_MATERIAL_SIDECAR_SCHEMA_MISMATCH");
            }
            // The five counts are read in the order encode writes them: intents, chunks, source
            // materials, active references, transitions. Each must be non-negative and within its
            // codec limit.
            Counts counts = new Counts(
                    boundedCount(in, codecLimits.maxIntents(), "VIEWPOINT_MATERIAL_INTENT_LIMIT"),
                    boundedCount(in, codecLimits.maxChunks(), "VIEWPOINT_MATERIAL_CHUNK_LIMIT"),
                    boundedCount(in, codecLimits.maxSourceMaterials(), "VIEWPOINT_MATERIAL_SOURCE_LIMIT"),
                    boundedCount(in, codecLimits.maxActiveReferences(), "VIEWPOINT_MATERIAL_ACTIVE_LIMIT"),
                    boundedCount(in, codecLimits.maxTransitions(), "VIEWPOINT_MATERIAL_TRANSITION_LIMIT"));
            // Rejects header counts that cannot describe any plan, such as more chunks than
            // intents, before they size any allocation.
            validateCountRelationships(counts);
            long workUnits = in.readLong();
            // reserve throws IllegalArgumentException past maxWorkUnits; the catch below turns it
            // into an IOException carrying the same code.
            long expectedWorkUnits = reserve(counts, codecLimits);
            if (workUnits != expectedWorkUnits) {
                throw new IOException("VIEWPOINT_MATERIAL_CODEC_WORK_MISMATCH");
            }

            // The four foreign roots follow the work units in fixed order: shape plan, shape
            // sidecar, shape artifact, merge policy.
            String shapePlanRoot = readRoot(in);
            String shapeSidecarRoot = readRoot(in);
            String shapeArtifact = readRoot(in);
            String policyRoot = readRoot(in);
            requireExpected(shapePlanRoot, expectedRoots.shapePlanRootSha256(),
                    "VIEWPOINT_MATERIAL_EXPECTED_SHAPE_PLAN_MISMATCH");
            requireExpected(shapeSidecarRoot, expectedRoots.shapeSidecarRootSha256(),
                    "VIEWPOINT_MATERIAL_EXPECTED_SHAPE_SIDECAR_MISMATCH");
            requireExpected(shapeArtifact, expectedRoots.shapeArtifactSha256(),
                    "VIEWPOINT_MATERIAL_EXPECTED_SHAPE_ARTIFACT_MISMATCH");
            requireExpected(policyRoot, expectedRoots.materialMergePolicyRootSha256(),
                    "VIEWPOINT_MATERIAL_EXPECTED_POLICY_MISMATCH");
            // The policy root must equal both the caller's expectation and the merge policy root
            // of this runtime, so an image made under another policy is refused even when the
            // caller expects it.
            requireExpected(policyRoot, ViewpointMaterialMergePolicy.rootSha256(),
                    "VIEWPOINT_MATERIAL_POLICY_ROOT_MISMATCH");

            // The limits and the receipt are each followed by their own root. The root recomputed
            // from the parsed record must equal the stored root, and the stored root must equal
            // the caller's expected one.
            ViewpointMaterialIntentLimits materialLimits = readMaterialLimits(in);
            String materialLimitsRoot = readRoot(in);
            requireExpected(materialLimits.rootSha256(), materialLimitsRoot,
                    "VIEWPOINT_MATERIAL_LIMIT_ROOT_MISMATCH");
            requireExpected(materialLimitsRoot, expectedRoots.materialLimitsRootSha256(),
                    "VIEWPOINT_MATERIAL_EXPECTED_LIMIT_MISMATCH");
            ViewpointMaterialIntentReceipt receipt = readMaterialReceipt(in);
            String receiptRoot = readRoot(in);
            requireExpected(receipt.rootSha256(), receiptRoot,
                    "VIEWPOINT_MATERIAL_RECEIPT_ROOT_MISMATCH");
            requireExpected(receiptRoot, expectedRoots.materialReceiptRootSha256(),
                    "VIEWPOINT_MATERIAL_EXPECTED_RECEIPT_MISMATCH");

            // These three checks tie the header counts, receipt fields, shape sidecar totals and
            // embedded limits together before any intent storage is allocated.
            validateHeaderReceipt(counts, receipt);
            validateShapeCounts(counts, shapeSidecar);
            validateEmbeddedLimits(counts, materialLimits, receipt, shapeSidecar);
            // On this in-memory stream, available() reports the bytes left, which proves the
            // declared intents can fit. For example, 10 intents need at least 10 × 334 + 128 =
            // 3,468 bytes; a shorter tail is reported as truncated before the list is sized.
            requireRemaining(in, counts.intents(), MIN_INTENT_BYTES, TRAILER_BYTES);
            ArrayList<DecodedViewpointMaterialIntent> intents = new ArrayList<>(counts.intents());
            // Holds the declared source, active and transition totals, which readIntent draws down
            // intent by intent.
            Remaining remaining = new Remaining(counts);
            // Counts intents per dimension and chunk while reading, so the declared chunk total
            // and per-chunk limit are enforced without a second pass.
            HashMap<CodecChunkAddress, Integer> chunkCounts = new HashMap<>();
            HashSet<RoadPosition> previousPositions = new HashSet<>();
            // One flag per shape sidecar intent. validateShapeCounts has already made
            // counts.intents() equal the sidecar's intent count, so this array has one slot per
            // sidecar intent.
            boolean[] shapeIntentSeen = new boolean[counts.intents()];
            DecodedViewpointMaterialIntent previous = null;
            // The effective per-chunk cap is the tightest of the codec limits, the embedded
            // material limits and the shape sidecar's own limits.
            int maxIntentsPerChunk = Math.min(
                    codecLimits.maxIntentsPerChunk(),
                    Math.min(materialLimits.maxIntentsPerChunk(),
                            shapeSidecar.shapeLimits().maxIntentsPerChunk()));
            for (int intentIndex = 0; intentIndex < counts.intents(); intentIndex++) {
                DecodedViewpointMaterialIntent intent = readIntent(
                        in,
                        shapePlanRoot,
                        shapeSidecar,
                        remaining,
                        shapeIntentSeen);
                // Intents must be strictly increasing in their natural order, and no two may share
                // a position, so the list has only one accepted order.
                if ((previous != null && previous.compareTo(intent) >= 0)
                        || !previousPositions.add(intent.position())) {
                    throw new IOException("NON_CANONICAL_VIEWPOINT_MATERIAL_INTENTS");
                }
                CodecChunkAddress address = new CodecChunkAddress(
                        intent.position().dimension(),
                        ChunkKey.containing(intent.position().x(), intent.position().z()));
                Integer chunkCount = chunkCounts.get(address);
                // A chunk not yet seen is refused once the declared number of distinct chunks is
                // already in use, so the map never grows past the header count.
                if (chunkCount == null && chunkCounts.size() >= counts.chunks()) {
                    throw new IOException("VIEWPOINT_MATERIAL_DECLARED_CHUNK_LIMIT");
                }
                // addExact turns any int overflow into ArithmeticException, which the outer catch
                // reports as an IOException.
                chunkCount = Math.addExact(chunkCount == null ? 0 : chunkCount, 1);
                if (chunkCount > maxIntentsPerChunk) {
                    throw new IOException("VIEWPOINT_MATERIAL_CODEC_PER_CHUNK_LIMIT");
                }
                chunkCounts.put(address, chunkCount);
                intents.add(intent);
                previous = intent;
            }
            // Every declared source, active reference and transition must have been consumed by
            // some intent; leftovers mean the header totals were overstated.
            remaining.requireEmpty();
            // Each shape intent must be referenced exactly once. Duplicates fail in readIntent and
            // gaps fail here, so shape and material intents correspond one to one.
            for (boolean seen : shapeIntentSeen) {
                if (!seen) {
                    throw new IOException("VIEWPOINT_MATERIAL_SHAPE_INTENT_BIJECTION_MISMATCH");
                }
            }
            // Fewer distinct chunks than declared fails here; more chunks than declared was
            // already refused inside the loop.
            if (chunkCounts.size() != counts.chunks()) {
                throw new IOException("VIEWPOINT_MATERIAL_DECLARED_CHUNK_MISMATCH");
            }
            String planRoot = readRoot(in);
            String sidecarRoot = readRoot(in);
            // read() returns -1 only at the end of the array, so any byte after the two closing
            // roots is refused.
            if (in.read() != -1) {
                throw new IOException("TRAILING_VIEWPOINT_MATERIAL_SIDECAR_BYTES");
            }
            requireExpected(planRoot, expectedRoots.planRootSha256(),
                    "VIEWPOINT_MATERIAL_EXPECTED_PLAN_ROOT_MISMATCH");
            requireExpected(sidecarRoot, expectedRoots.sidecarRootSha256(),
                    "VIEWPOINT_MATERIAL_EXPECTED_SIDECAR_ROOT_MISMATCH");

            // The decoded plan keeps the caller's shape sidecar object, the work units derived
            // from the counts and the root of the codec limits used for this decode.
            DecodedViewpointMaterialIntentPlan decoded = new DecodedViewpointMaterialIntentPlan(
                    shapeSidecar,
                    shapePlanRoot,
                    shapeSidecarRoot,
                    shapeArtifact,
                    policyRoot,
                    materialLimits,
                    receipt,
                    intents,
                    counts.chunks(),
                    counts.sourceMaterials(),
                    counts.activeReferences(),
                    counts.transitions(),
                    planRoot,
                    sidecarRoot,
                    artifact,
                    expectedWorkUnits,
                    codecLimits.rootSha256());
            // These chunks are the ones the decoded plan reports; a violation raises
            // IllegalArgumentException, which the catch converts.
            validatePerChunk(decoded.chunks(), codecLimits);
            // Re-encoding must reproduce the input byte for byte, so only one image is accepted
            // for a given decoded plan.
            if (!Arrays.equals(encoded, encode(decoded, codecLimits))) {
                throw new IOException("NON_CANONICAL_VIEWPOINT_MATERIAL_SIDECAR_BYTES");
            }
            return decoded;
        } catch (EOFException e) {
            throw new IOException("TRUNCATED_VIEWPOINT_MATERIAL_SIDECAR", e);
        } catch (ArithmeticException | IllegalArgumentException e) {
            throw new IOException(message(e, "INVALID_VIEWPOINT_MATERIAL_SIDECAR"), e);
        }
    }

    /**
     * Writes the layout that fixedHeaderBytes, MIN_INTENT_BYTES and the size helpers count:
     * header, four foreign roots, limits and root, receipt and root, each intent, then the plan
     * and sidecar roots.
     */
    private static byte[] encode(EncodingView view, ViewpointMaterialIntentPlanCodecLimits codecLimits) {
        try {
            // The stream throws SizeLimitExceeded as soon as a write would pass maxBytes, so the
            // buffer cannot grow beyond the limit even if a size estimate were wrong.
            LimitedByteArrayOutputStream bytes = new LimitedByteArrayOutputStream(codecLimits.maxBytes());
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.write(MAGIC);
                out.writeInt(FORMAT_VERSION);
                out.writeInt(view.counts().intents());
                out.writeInt(view.counts().chunks());
                out.writeInt(view.counts().sourceMaterials());
                out.writeInt(view.counts().activeReferences());
                out.writeInt(view.counts().transitions());
                out.writeLong(view.workUnits());
                // List.of throws on a null root, and writeRoot rejects anything CanonicalSha256
                // does not accept as a digest.
                for (String root : List.of(view.shapePlanRootSha256(), view.shapeSidecarRootSha256(),
                        view.shapeArtifactSha256(), view.materialMergePolicyRootSha256())) {
                    writeRoot(out, root);
                }
                writeMaterialLimits(out, view.materialLimits());
                writeRoot(out, view.materialLimits().rootSha256());
                writeMaterialReceipt(out, view.materialReceipt());
                writeRoot(out, view.materialReceipt().rootSha256());
                for (DecodedViewpointMaterialIntent intent : view.intents()) {
                    writeIntent(out, intent);
                }
                writeRoot(out, view.planRootSha256());
                writeRoot(out, view.sidecarRootSha256());
            }
            return bytes.toByteArray();
        } catch (SizeLimitExceeded e) {
            throw new IllegalArgumentException("VIEWPOINT_MATERIAL_SIDECAR_SIZE_LIMIT", e);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void writeIntent(DataOutputStream out,
                                    DecodedViewpointMaterialIntent intent) throws IOException {
        // Each intent is written as: shape index, shape intent root, source count, then per source
        // its index, source shape root, disposition and material root, then the intent
        // disposition, disposition root and intent root. With one source and both dispositions
        // clearance-only, this totals 334 bytes.
        out.writeInt(intent.shapeIntentIndex());
        writeRoot(out, intent.sourceIntent().rootSha256());
        out.writeInt(intent.sourceMaterials().size());
        for (DecodedViewpointMaterialSourceIntent source : intent.sourceMaterials()) {
            out.writeInt(source.sourceShapeIndex());
            writeRoot(out, source.sourceShape().rootSha256());
            writeDisposition(out, source.clearanceReservation(), source.materialRole());
            writeRoot(out, source.rootSha256());
        }
        writeDisposition(out, intent.clearanceReservation(), intent.materialRole());
        writeRoot(out, intent.disposition().rootSha256());
        writeRoot(out, intent.rootSha256());
    }

    private static DecodedViewpointMaterialIntent readIntent(DataInputStream in,
                                                             String shapePlanRoot,
                                                             DecodedViewpointPhysicalShapePlan shapeSidecar,
                                                             Remaining remaining,
                                                             boolean[] shapeIntentSeen) throws IOException {
        // The index must point into the supplied shape sidecar; the shape intent is resolved from
        // this index, not from a position.
        int shapeIntentIndex = in.readInt();
        if (shapeIntentIndex < 0 || shapeIntentIndex >= shapeSidecar.intents().size()) {
            throw new IOException("VIEWPOINT_MATERIAL_FOREIGN_INTENT_INDEX");
        }
        if (shapeIntentSeen[shapeIntentIndex]) {
            throw new IOException("DUPLICATE_VIEWPOINT_MATERIAL_SHAPE_INTENT_FOREIGN_KEY");
        }
        // The mark is set before any further reads, so a second intent naming the same index fails
        // even if the first is still incomplete.
        shapeIntentSeen[shapeIntentIndex] = true;
        DecodedViewpointPhysicalShapeIntent shapeIntent = shapeSidecar.intents().get(shapeIntentIndex);
        // The stored root must equal the root of the shape intent at that index, which binds the
        // image to this exact sidecar.
        String intentRoot = readRoot(in);
        requireExpected(shapeIntent.rootSha256(), intentRoot,
                "VIEWPOINT_MATERIAL_FOREIGN_INTENT_ROOT_MISMATCH");

        int sourceCount = in.readInt();
        // The count must be 1 or 2, must equal the shape intent's own source count, and must fit
        // within the sources not yet claimed from the header total.
        if (sourceCount < 1 || sourceCount > 2 || sourceCount != shapeIntent.sourceShapes().size()
                || sourceCount > remaining.sources) {
            throw new IOException("VIEWPOINT_MATERIAL_NESTED_SOURCE_LIMIT");
        }
        ArrayList<DecodedViewpointMaterialSourceIntent> sources = new ArrayList<>(sourceCount);
        for (int sourceIndex = 0; sourceIndex < sourceCount; sourceIndex++) {
            int sourceShapeIndex = in.readInt();
            // Sources must appear in order 0 then 1, so each decoded source lines up with the
            // shape source at the same position.
            if (sourceShapeIndex != sourceIndex
                    || sourceShapeIndex >= shapeIntent.sourceShapes().size()) {
                throw new IOException("VIEWPOINT_MATERIAL_FOREIGN_SOURCE_INDEX");
            }
            DecodedViewpointPhysicalSourceShape shapeSource =
                    shapeIntent.sourceShapes().get(sourceShapeIndex);
            String sourceShapeRoot = readRoot(in);
            requireExpected(shapeSource.rootSha256(), sourceShapeRoot,
                    "VIEWPOINT_MATERIAL_FOREIGN_SOURCE_ROOT_MISMATCH");
            DispositionValue sourceDisposition = readDisposition(in);
            String sourceMaterialRoot = readRoot(in);
            sources.add(new DecodedViewpointMaterialSourceIntent(
                    sourceShapeIndex,
                    shapeSource,
                    sourceShapeRoot,
                    sourceDisposition.materialRole(),
                    sourceDisposition.clearanceReservation(),
                    sourceMaterialRoot));
        }
        // Deducted only after all sources parsed; the earlier bound check keeps this from going
        // negative.
        remaining.sources -= sourceCount;

        // Active and transition counts come from the shape intent, not from the stream, and are
        // deducted from the remaining header totals; for example, with 3 active left and an intent
        // having 2 active sources, 1 remains.
        int active = shapeIntent.activeSourceIndexes().size();
        if (active < 1 || active > sourceCount || active > remaining.active) {
            throw new IOException("VIEWPOINT_MATERIAL_NESTED_ACTIVE_LIMIT");
        }
        remaining.active -= active;
        if (shapeIntent.transitionResolution().isPresent()) {
            if (remaining.transitions < 1) {
                throw new IOException("VIEWPOINT_MATERIAL_NESTED_TRANSITION_LIMIT");
            }
            remaining.transitions--;
        }
        // The intent's own disposition follows its sources and is held to the same
        // clearance-or-role rule as each source.
        DispositionValue disposition = readDisposition(in);
        String dispositionRoot = readRoot(in);
        String materialIntentRoot = readRoot(in);
        return new DecodedViewpointMaterialIntent(
                shapePlanRoot,
                shapeIntentIndex,
                shapeIntent,
                intentRoot,
                sources,
                disposition.materialRole(),
                disposition.clearanceReservation(),
                dispositionRoot,
                materialIntentRoot);
    }

    /**
     * Six ints and one long, 32 bytes, in the order readMaterialLimits passes them to the
     * constructor.
     */
    private static void writeMaterialLimits(DataOutputStream out,
                                            ViewpointMaterialIntentLimits limits) throws IOException {
        out.writeInt(limits.maxInputIntents());
        out.writeInt(limits.maxSourceMaterials());
        out.writeInt(limits.maxActiveSourceMaterials());
        out.writeInt(limits.maxTransitions());
        out.writeInt(limits.maxChunks());
        out.writeInt(limits.maxIntentsPerChunk());
        out.writeLong(limits.maxWorkUnits());
    }

    /**
     * The argument order must match writeMaterialLimits exactly, since the fields carry no tags.
     */
    private static ViewpointMaterialIntentLimits readMaterialLimits(DataInputStream in)
            throws IOException {
        return new ViewpointMaterialIntentLimits(
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readLong());
    }

    /**
     * Fifteen ints, two longs and the limits root make 60 + 16 + 64 = 140 bytes, all counted in
     * fixedHeaderBytes.
     */
    private static void writeMaterialReceipt(DataOutputStream out,
                                             ViewpointMaterialIntentReceipt receipt) throws IOException {
        out.writeInt(receipt.inputIntents());
        out.writeInt(receipt.inputSourceMaterials());
        out.writeInt(receipt.inputActiveSourceMaterials());
        out.writeInt(receipt.inputTransitions());
        out.writeInt(receipt.inputChunks());
        out.writeInt(receipt.sourceMaterialsDerived());
        out.writeInt(receipt.activeSourceMaterialsAttested());
        out.writeInt(receipt.transitionIntents());
        out.writeInt(receipt.outputIntents());
        out.writeInt(receipt.materialCells());
        out.writeInt(receipt.clearanceReservations());
        out.writeInt(receipt.fullCubeCells());
        out.writeInt(receipt.stairCells());
        out.writeInt(receipt.guardCells());
        out.writeInt(receipt.outputChunks());
        out.writeLong(receipt.reservedWorkUnits());
        out.writeLong(receipt.workUnits());
        writeRoot(out, receipt.limitsRootSha256());
    }

    /**
     * The argument order must match writeMaterialReceipt exactly: fifteen ints, reserved and
     * actual work units, then the limits root.
     */
    private static ViewpointMaterialIntentReceipt readMaterialReceipt(DataInputStream in)
            throws IOException {
        return new ViewpointMaterialIntentReceipt(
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
                readRoot(in));
    }

    /**
     * Each header count must appear twice in the receipt, once as an input figure and once as an
     * output or derived figure; for example, 5 intents require both inputIntents and outputIntents
     * to be 5.
     */
    private static void validateHeaderReceipt(
            Counts counts,
            ViewpointMaterialIntentReceipt receipt) throws IOException {
        if (counts.intents() != receipt.inputIntents()
                || counts.intents() != receipt.outputIntents()
                || counts.chunks() != receipt.inputChunks()
                || counts.chunks() != receipt.outputChunks()
                || counts.sourceMaterials() != receipt.inputSourceMaterials()
                || counts.sourceMaterials() != receipt.sourceMaterialsDerived()
                || counts.activeReferences() != receipt.inputActiveSourceMaterials()
                || counts.activeReferences() != receipt.activeSourceMaterialsAttested()
                || counts.transitions() != receipt.inputTransitions()
                || counts.transitions() != receipt.transitionIntents()) {
            throw new IOException("VIEWPOINT_MATERIAL_HEADER_RECEIPT_MISMATCH");
        }
    }

    /**
     * The header must describe exactly as many intents, chunks, sources, active references and
     * transitions as the supplied shape sidecar holds.
     */
    private static void validateShapeCounts(
            Counts counts,
            DecodedViewpointPhysicalShapePlan shapeSidecar) throws IOException {
        if (counts.intents() != shapeSidecar.intentCount()
                || counts.chunks() != shapeSidecar.chunkCount()
                || counts.sourceMaterials() != shapeSidecar.sourceShapeCount()
                || counts.activeReferences() != shapeSidecar.activeReferenceCount()
                || counts.transitions() != shapeSidecar.transitionCount()) {
            throw new IOException("VIEWPOINT_MATERIAL_SHAPE_COUNT_MISMATCH");
        }
    }

    private static void validateEmbeddedLimits(
            Counts counts,
            ViewpointMaterialIntentLimits materialLimits,
            ViewpointMaterialIntentReceipt receipt,
            DecodedViewpointPhysicalShapePlan shapeSidecar) throws IOException {
        // Work is recomputed with the compiler's own formula, which is separate from this codec's
        // workUnits; both receipt work fields must equal it.
        long requiredWork = ViewpointMaterialIntentCompiler.requiredWorkUnits(
                counts.chunks(),
                counts.intents(),
                counts.sourceMaterials(),
                counts.activeReferences(),
                counts.transitions());
        // Besides matching the shape sidecar and staying within every embedded limit, the receipt
        // must balance. Material cells plus clearance reservations equal output intents, and
        // full-cube, stair and guard cells sum to material cells; the sums are taken as long so
        // large ints cannot wrap.
        if (!receipt.limitsRootSha256().equals(materialLimits.rootSha256())
                || receipt.inputIntents() != shapeSidecar.intentCount()
                || receipt.inputSourceMaterials() != shapeSidecar.sourceShapeCount()
                || receipt.inputActiveSourceMaterials() != shapeSidecar.activeReferenceCount()
                || receipt.inputTransitions() != shapeSidecar.transitionCount()
                || receipt.inputChunks() != shapeSidecar.chunkCount()
                || receipt.sourceMaterialsDerived() != receipt.inputSourceMaterials()
                || receipt.activeSourceMaterialsAttested() != receipt.inputActiveSourceMaterials()
                || receipt.transitionIntents() != receipt.inputTransitions()
                || receipt.outputIntents() != shapeSidecar.intentCount()
                || receipt.outputChunks() != shapeSidecar.chunkCount()
                || receipt.materialCells() + (long) receipt.clearanceReservations()
                        != receipt.outputIntents()
                || (long) receipt.fullCubeCells() + receipt.stairCells() + receipt.guardCells()
                        != receipt.materialCells()
                || receipt.reservedWorkUnits() != requiredWork
                || receipt.workUnits() != requiredWork
                || counts.intents() > materialLimits.maxInputIntents()
                || counts.sourceMaterials() > materialLimits.maxSourceMaterials()
                || counts.activeReferences() > materialLimits.maxActiveSourceMaterials()
                || counts.transitions() > materialLimits.maxTransitions()
                || counts.chunks() > materialLimits.maxChunks()
                || receipt.inputIntents() > materialLimits.maxInputIntents()
                || receipt.inputSourceMaterials() > materialLimits.maxSourceMaterials()
                || receipt.inputActiveSourceMaterials() > materialLimits.maxActiveSourceMaterials()
                || receipt.inputTransitions() > materialLimits.maxTransitions()
                || receipt.inputChunks() > materialLimits.maxChunks()
                || receipt.reservedWorkUnits() > materialLimits.maxWorkUnits()
                || receipt.workUnits() > materialLimits.maxWorkUnits()) {
            throw new IOException("VIEWPOINT_MATERIAL_EMBEDDED_LIMIT_MISMATCH");
        }
    }

    /**
     * Overflow from doubling the intent count is reported separately from a plain relationship
     * failure.
     */
    private static void validateCountRelationships(Counts counts) throws IOException {
        try {
            if (!validCountRelationships(counts)) {
                throw new IOException("VIEWPOINT_MATERIAL_COUNT_RELATIONSHIP_MISMATCH");
            }
        } catch (ArithmeticException e) {
            throw new IOException("VIEWPOINT_MATERIAL_COUNT_OVERFLOW", e);
        }
    }

    /**
     * Either intents, chunks, sources and active references are all zero with no transitions, or
     * all are nonzero. Then chunks ≤ intents ≤ active ≤ sources ≤ 2 × intents and transitions ≤
     * intents must hold; for example, 3 intents in 2 chunks allow 3 to 6 sources.
     */
    private static boolean validCountRelationships(Counts counts) {
        boolean empty = counts.intents() == 0;
        return empty == (counts.chunks() == 0)
                && empty == (counts.sourceMaterials() == 0)
                && empty == (counts.activeReferences() == 0)
                && (!empty || counts.transitions() == 0)
                && counts.chunks() <= counts.intents()
                && counts.intents() <= counts.activeReferences()
                && counts.activeReferences() <= counts.sourceMaterials()
                && counts.sourceMaterials() <= Math.multiplyExact(2, counts.intents())
                && counts.transitions() <= counts.intents();
    }

    /**
     * Shared by both encode paths and decode. It returns the work units, so callers can compare
     * them with a stored value, and it throws IllegalArgumentException on any violation.
     */
    private static long reserve(
            Counts counts,
            ViewpointMaterialIntentPlanCodecLimits limits) {
        if (counts.intents() < 0 || counts.chunks() < 0
                || counts.sourceMaterials() < 0 || counts.activeReferences() < 0
                || counts.transitions() < 0 || !validCountRelationships(counts)
                || counts.intents() > limits.maxIntents()
                || counts.chunks() > limits.maxChunks()
                || counts.sourceMaterials() > limits.maxSourceMaterials()
                || counts.activeReferences() > limits.maxActiveReferences()
                || counts.transitions() > limits.maxTransitions()) {
            throw new IllegalArgumentException("VIEWPOINT_MATERIAL_CODEC_COUNT_LIMIT");
        }
        long work = workUnits(counts);
        if (work > limits.maxWorkUnits()) {
            throw new IllegalArgumentException("VIEWPOINT_MATERIAL_CODEC_WORK_LIMIT");
        }
        return work;
    }

    /**
     * The base is 256, plus 128 per intent, 64 per chunk and 32 per source, active reference and
     * transition. For example, 1 intent in 1 chunk with one active source and no transition gives
     * 256 + 128 + 64 + 32 + 32 = 512. Overflow saturates at Long.MAX_VALUE, which fails any lower
     * limit instead of wrapping.
     */
    private static long workUnits(Counts counts) {
        try {
            return Math.addExact(Math.addExact(Math.addExact(Math.addExact(Math.addExact(
                    256, Math.multiplyExact(128L, counts.intents())),
                    Math.multiplyExact(64L, counts.chunks())),
                    Math.multiplyExact(32L, counts.sourceMaterials())),
                    Math.multiplyExact(32L, counts.activeReferences())),
                    Math.multiplyExact(32L, counts.transitions()));
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Source, active and transition totals are read from the receipt's derived and attested
     * fields, so encode can later compare them with totals recomputed from the intents.
     */
    private static Counts liveCounts(ViewpointMaterialIntentPlan plan) {
        ViewpointMaterialIntentReceipt receipt = plan.receipt();
        return new Counts(
                plan.intentCount(),
                plan.chunkCount(),
                receipt.sourceMaterialsDerived(),
                receipt.activeSourceMaterialsAttested(),
                receipt.transitionIntents());
    }

    /**
     * Each upstream root recorded in the material plan must match both the live shape plan and the
     * shape sidecar, and the policy root must be this runtime's merge policy.
     */
    private static void requireLiveRoots(
            ViewpointMaterialIntentPlan plan,
            ViewpointPhysicalShapePlan shape,
            DecodedViewpointPhysicalShapePlan shapeSidecar) {
        if (!plan.shapePlanRootSha256().equals(shape.rootSha256())
                || !plan.shapePlanRootSha256().equals(shapeSidecar.planRootSha256())
                || !plan.physicalPlanRootSha256().equals(shape.physicalPlanRootSha256())
                || !plan.physicalPlanRootSha256().equals(shapeSidecar.physicalPlanRootSha256())
                || !plan.structurePlanRootSha256().equals(shape.structurePlanRootSha256())
                || !plan.structurePlanRootSha256().equals(shapeSidecar.structurePlanRootSha256())
                || !plan.accessSetRootSha256().equals(shape.accessSetRootSha256())
                || !plan.accessSetRootSha256().equals(shapeSidecar.accessSetRootSha256())
                || !plan.accessArtifactSha256().equals(shape.accessArtifactSha256())
                || !plan.accessArtifactSha256().equals(shapeSidecar.accessArtifactSha256())
                || !plan.materialMergePolicyRootSha256().equals(
                        ViewpointMaterialMergePolicy.rootSha256())) {
            throw new IllegalArgumentException("VIEWPOINT_MATERIAL_LIVE_FOREIGN_ROOT_MISMATCH");
        }
    }

    private static void requireLivePlanIdentity(
            ViewpointMaterialIntentPlan plan,
            ViewpointPhysicalShapePlan shape) {
        // The plan decides through issuedFor whether it was produced for this shape plan instance.
        if (!plan.issuedFor(shape)) {
            throw new IllegalArgumentException("VIEWPOINT_MATERIAL_LIVE_PLAN_IDENTITY_MISMATCH");
        }
    }

    private static void requireLiveShapeMatch(
            ViewpointPhysicalShapePlan shape,
            DecodedViewpointPhysicalShapePlan shapeSidecar) {
        // The shape sidecar decides through matches whether it describes this live shape plan.
        if (!shapeSidecar.matches(shape)) {
            throw new IllegalArgumentException("VIEWPOINT_MATERIAL_LIVE_SHAPE_SIDECAR_MISMATCH");
        }
    }

    /**
     * Uses reference comparisons, so a distinct but equal copy of a shape intent or source shape
     * fails. Source order must match position by position.
     */
    private static void requireLiveIntentIdentity(
            ViewpointMaterialIntentPlan plan,
            ViewpointPhysicalShapePlan shape) {
        for (ViewpointMaterialIntent intent : plan.intents()) {
            ViewpointPhysicalShapeIntent shapeIntent = shape.intentAt(intent.position()).orElse(null);
            if (shapeIntent == null || shapeIntent != intent.sourceIntent()) {
                throw new IllegalArgumentException("VIEWPOINT_MATERIAL_SHAPE_INTENT_IDENTITY_MISMATCH");
            }
            if (intent.sourceMaterials().size() != shapeIntent.sourceShapes().size()) {
                throw new IllegalArgumentException("VIEWPOINT_MATERIAL_SHAPE_SOURCE_COUNT_MISMATCH");
            }
            for (int index = 0; index < intent.sourceMaterials().size(); index++) {
                if (intent.sourceMaterials().get(index).sourceShape()
                        != shapeIntent.sourceShapes().get(index)) {
                    throw new IllegalArgumentException("VIEWPOINT_MATERIAL_SHAPE_SOURCE_IDENTITY_MISMATCH");
                }
            }
        }
    }

    /**
     * An overflowing minimum becomes Long.MAX_VALUE, which then fails the size check rather than
     * wrapping to a small number.
     */
    private static void requireMinimumEncodedSize(
            int intentCount,
            ViewpointMaterialIntentPlanCodecLimits limits) {
        long minimum;
        try {
            minimum = Math.addExact(fixedHeaderBytes(),
                    Math.multiplyExact((long) intentCount, (long) MIN_INTENT_BYTES));
        } catch (ArithmeticException e) {
            minimum = Long.MAX_VALUE;
        }
        requireEncodedSize(minimum, limits);
    }

    /**
     * Also rejects any size below the fixed 724 bytes, which no image can be.
     */
    private static void requireEncodedSize(
            long encodedBytes,
            ViewpointMaterialIntentPlanCodecLimits limits) {
        if (encodedBytes < fixedHeaderBytes() || encodedBytes > limits.maxBytes()) {
            throw new IllegalArgumentException("VIEWPOINT_MATERIAL_SIDECAR_SIZE_LIMIT");
        }
    }

    /**
     * Mirrors writeIntent: 72 bytes for index, root and source count, then each source's size,
     * then the intent disposition and its two roots. Overflow returns Long.MAX_VALUE so the size
     * check fails.
     */
    private static long encodedLiveSize(List<ViewpointMaterialIntent> intents) {
        try {
            long size = fixedHeaderBytes();
            for (ViewpointMaterialIntent intent : intents) {
                long intentBytes = Integer.BYTES + ROOT_BYTES
                        + Integer.BYTES;
                for (ViewpointMaterialSourceIntent source : intent.sourceMaterials()) {
                    intentBytes = Math.addExact(intentBytes,
                            sourceEncodedSize(source.clearanceReservation(), source.materialRole()));
                }
                intentBytes = Math.addExact(intentBytes,
                        dispositionEncodedSize(intent.clearanceReservation(), intent.materialRole())
                                + ROOT_BYTES * 2L);
                size = Math.addExact(size, intentBytes);
            }
            return size;
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Same byte count as encodedLiveSize, but over decoded intents. Both must stay in step with
     * writeIntent, or encode would accept or refuse the wrong sizes.
     */
    private static long encodedDecodedSize(List<DecodedViewpointMaterialIntent> intents) {
        try {
            long size = fixedHeaderBytes();
            for (DecodedViewpointMaterialIntent intent : intents) {
                long intentBytes = Integer.BYTES + ROOT_BYTES + Integer.BYTES;
                for (DecodedViewpointMaterialSourceIntent source : intent.sourceMaterials()) {
                    intentBytes = Math.addExact(intentBytes,
                            sourceEncodedSize(source.clearanceReservation(), source.materialRole()));
                }
                intentBytes = Math.addExact(intentBytes,
                        dispositionEncodedSize(intent.clearanceReservation(), intent.materialRole())
                                + ROOT_BYTES * 2L);
                size = Math.addExact(size, intentBytes);
            }
            return size;
        } catch (ArithmeticException e) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Source index 4, source shape root 64, the disposition, then the source material root 64.
     */
    private static long sourceEncodedSize(boolean clearanceReservation,
                                          Optional<MaterialRole> materialRole) {
        return Integer.BYTES + ROOT_BYTES + dispositionEncodedSize(clearanceReservation, materialRole)
                + ROOT_BYTES;
    }

    /**
     * A disposition is either a clearance reservation with no role, or a role without clearance.
     * The flag byte costs 1, and a role adds its length byte and ASCII name, so a five-letter name
     * costs 1 + 1 + 5 = 7 bytes.
     */
    private static long dispositionEncodedSize(boolean clearanceReservation,
                                               Optional<MaterialRole> materialRole) {
        Objects.requireNonNull(materialRole, "materialRole");
        if (materialRole.isPresent() == clearanceReservation) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_MATERIAL_DISPOSITION_ENCODING");
        }
        return 1 + (clearanceReservation ? 0 : enumEncodedSize(materialRole.orElseThrow()));
    }

    private static long enumEncodedSize(Enum<?> value) {
        return 1L + value.name().getBytes(StandardCharsets.US_ASCII).length;
    }

    private static void validateLivePerChunk(
            List<ViewpointMaterialIntentChunk> chunks,
            ViewpointMaterialIntentPlanCodecLimits limits) {
        // Uses each live chunk's own intent count, so only the codec cap applies on this path.
        for (ViewpointMaterialIntentChunk chunk : chunks) {
            if (chunk.intentCount() > limits.maxIntentsPerChunk()) {
                throw new IllegalArgumentException("VIEWPOINT_MATERIAL_CODEC_PER_CHUNK_LIMIT");
            }
        }
    }

    private static void validatePerChunk(
            List<DecodedViewpointMaterialIntentChunk> chunks,
            ViewpointMaterialIntentPlanCodecLimits limits) {
        // The same cap applied to decoded chunks; decode also calls this after building its
        // result.
        for (DecodedViewpointMaterialIntentChunk chunk : chunks) {
            if (chunk.intentCount() > limits.maxIntentsPerChunk()) {
                throw new IllegalArgumentException("VIEWPOINT_MATERIAL_CODEC_PER_CHUNK_LIMIT");
            }
        }
    }

    /**
     * Compares the shape sidecar's own plan, sidecar and artifact roots with the caller's
     * expectations before any byte is parsed.
     */
    private static void requireShapeSidecar(
            DecodedViewpointPhysicalShapePlan shapeSidecar,
            ViewpointMaterialIntentExpectedRoots roots) throws IOException {
        requireExpected(shapeSidecar.planRootSha256(), roots.shapePlanRootSha256(),
                "VIEWPOINT_MATERIAL_SHAPE_PLAN_FOREIGN_KEY_MISMATCH");
        requireExpected(shapeSidecar.sidecarRootSha256(), roots.shapeSidecarRootSha256(),
                "VIEWPOINT_MATERIAL_SHAPE_SIDECAR_FOREIGN_KEY_MISMATCH");
        requireExpected(shapeSidecar.artifactSha256(), roots.shapeArtifactSha256(),
                "VIEWPOINT_MATERIAL_SHAPE_ARTIFACT_FOREIGN_KEY_MISMATCH");
    }

    /**
     * Applies the same clearance-or-role rule as dispositionEncodedSize, so the size estimate and
     * the written bytes agree.
     */
    private static void writeDisposition(DataOutputStream out, boolean clearanceReservation,
                                         Optional<MaterialRole> materialRole) throws IOException {
        Objects.requireNonNull(materialRole, "materialRole");
        if (materialRole.isPresent() == clearanceReservation) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_MATERIAL_DISPOSITION_ENCODING");
        }
        out.writeBoolean(clearanceReservation);
        if (!clearanceReservation) {
            writeEnum(out, materialRole.orElseThrow());
        }
    }

    /**
     * A role is read only when the flag is 0; when the flag is 1 nothing follows the flag byte.
     */
    private static DispositionValue readDisposition(DataInputStream in) throws IOException {
        boolean clearanceReservation = readBoolean(in);
        Optional<MaterialRole> materialRole = clearanceReservation
                ? Optional.empty()
                : Optional.of(readEnum(in, MaterialRole.class, "UNKNOWN_VIEWPOINT_MATERIAL_ROLE"));
        return new DispositionValue(materialRole, clearanceReservation);
    }

    /**
     * Only the constant's name is stored, so renaming a MaterialRole constant changes the bytes
     * and makes older images undecodable.
     */
    private static void writeEnum(DataOutputStream out, Enum<?> value) throws IOException {
        byte[] name = value.name().getBytes(StandardCharsets.US_ASCII);
        if (name.length < 1 || name.length > MAX_ENUM_NAME_BYTES) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_MATERIAL_ENUM_NAME");
        }
        out.writeByte(name.length);
        out.write(name);
    }

    private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type, String errorCode)
            throws IOException {
        // The length is an unsigned byte, 0 to 255, so the range check alone limits how much
        // readNBytes may read.
        int length = in.readUnsignedByte();
        if (length < 1 || length > MAX_ENUM_NAME_BYTES) {
            throw new IOException(errorCode);
        }
        byte[] name = in.readNBytes(length);
        if (name.length != length) {
            throw new EOFException();
        }
        // Bytes outside ASCII do not survive the decode and re-encode round trip, so such names
        // are refused before the lookup.
        String value = new String(name, StandardCharsets.US_ASCII);
        if (!Arrays.equals(name, value.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException(errorCode);
        }
        try {
            E decoded = Enum.valueOf(type, value);
            // valueOf either returns the constant with this exact name or throws; both that
            // exception and a differing name become the supplied error code.
            if (!decoded.name().equals(value)) {
                throw new IllegalArgumentException();
            }
            return decoded;
        } catch (IllegalArgumentException e) {
            throw new IOException(errorCode, e);
        }
    }

    /**
     * Only 0 and 1 are accepted, so each boolean has exactly one byte form.
     */
    private static boolean readBoolean(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        if (value != 0 && value != 1) {
            throw new IOException("NON_CANONICAL_VIEWPOINT_MATERIAL_BOOLEAN");
        }
        return value == 1;
    }

    /**
     * The root string is written as raw ASCII with no length, relying on CanonicalSha256.isSha256
     * to guarantee 64 characters.
     */
    private static void writeRoot(DataOutputStream out, String root) throws IOException {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_MATERIAL_ROOT");
        }
        out.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The bytes must round-trip through ASCII and be accepted as a digest, so any image byte
     * outside that form is refused.
     */
    private static String readRoot(DataInputStream in) throws IOException {
        byte[] bytes = in.readNBytes(ROOT_BYTES);
        if (bytes.length != ROOT_BYTES) {
            throw new EOFException();
        }
        String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)
                || !Arrays.equals(bytes, root.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("INVALID_VIEWPOINT_MATERIAL_ROOT");
        }
        return root;
    }

    /**
     * readInt is signed, so a value with the top bit set reads as negative and is refused along
     * with anything over max.
     */
    private static int boundedCount(DataInputStream in, int max, String errorCode) throws IOException {
        int value = in.readInt();
        if (value < 0 || value > max) {
            throw new IOException(errorCode);
        }
        return value;
    }

    /**
     * The product is taken in long, and an overflow is reported as its own error rather than as
     * truncation.
     */
    private static void requireRemaining(DataInputStream in, int records, int recordBytes,
                                         int trailerBytes) throws IOException {
        long required;
        try {
            required = Math.addExact(trailerBytes,
                    Math.multiplyExact((long) records, (long) recordBytes));
        } catch (ArithmeticException e) {
            throw new IOException("VIEWPOINT_MATERIAL_REMAINING_BYTE_OVERFLOW", e);
        }
        if (required > in.available()) {
            throw new EOFException();
        }
    }

    /**
     * Sums to 724: magic 8, version 4, five counts 20, work units 8, four foreign roots 256,
     * limits 32 plus root 64, receipt 76 plus its embedded limits root and its own root 128, and
     * the two closing roots 128.
     */
    private static int fixedHeaderBytes() {
        return MAGIC.length
                + Integer.BYTES
                + Integer.BYTES * 5
                + Long.BYTES
                + ROOT_BYTES * 4
                + Integer.BYTES * 6
                + Long.BYTES
                + ROOT_BYTES
                + Integer.BYTES * 15
                + Long.BYTES * 2
                + ROOT_BYTES * 2
                + ROOT_BYTES * 2;
    }

    /**
     * Throws IllegalArgumentException, unlike the IOException used for mismatches found in the
     * data.
     */
    private static void requireExpectedRoot(String root, String label) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid expected " + label + " root");
        }
    }

    /**
     * Called with the read or computed value first; the error code names which pair of values
     * disagreed.
     */
    private static void requireExpected(String actual, String expected,
                                        String errorCode) throws IOException {
        if (!actual.equals(expected)) {
            throw new IOException(errorCode);
        }
    }

    /**
     * Exceptions without a message fall back to the given code, so the IOException always carries
     * some code.
     */
    private static String message(Throwable error, String fallback) {
        return error.getMessage() == null ? fallback : error.getMessage();
    }

    /**
     * Counts down the header's source, active and transition totals as intents are read;
     * readIntent refuses any overdraw and requireEmpty refuses leftovers.
     */
    private static final class Remaining {
        private int sources;
        private int active;
        private int transitions;

        private Remaining(Counts counts) {
            this.sources = counts.sourceMaterials();
            this.active = counts.activeReferences();
            this.transitions = counts.transitions();
        }

        private void requireEmpty() throws IOException {
            if (sources != 0 || active != 0 || transitions != 0) {
                throw new IOException("VIEWPOINT_MATERIAL_DECLARED_TOTAL_MISMATCH");
            }
        }
    }

    /**
     * Joins a sidecar intent's index with its decoded and live forms, so fromLive can find all
     * three from a position.
     */
    private record ShapeLocator(
            int shapeIntentIndex,
            DecodedViewpointPhysicalShapeIntent decodedIntent,
            ViewpointPhysicalShapeIntent liveIntent) {
    }

    /**
     * Record equality and hashing make this a HashMap key for per-chunk counts during decode.
     */
    private record CodecChunkAddress(String dimension, ChunkKey chunk) {
    }

    /**
     * Record equality lets encode compare receipt-derived counts with recomputed counts in one
     * call.
     */
    private record Counts(
            int intents,
            int chunks,
            int sourceMaterials,
            int activeReferences,
            int transitions) {
    }

    /**
     * Carries one parsed disposition; readDisposition sets the role only when the clearance flag
     * is false.
     */
    private record DispositionValue(Optional<MaterialRole> materialRole, boolean clearanceReservation) {
    }

    /**
     * The common input to the private encode, holding everything written in one place so both
     * encode paths share one writer.
     */
    private record EncodingView(
            String shapePlanRootSha256,
            String shapeSidecarRootSha256,
            String shapeArtifactSha256,
            String materialMergePolicyRootSha256,
            ViewpointMaterialIntentLimits materialLimits,
            ViewpointMaterialIntentReceipt materialReceipt,
            List<DecodedViewpointMaterialIntent> intents,
            List<DecodedViewpointMaterialIntentChunk> chunks,
            Counts counts,
            long workUnits,
            String planRootSha256,
            String sidecarRootSha256) {

        private static EncodingView fromLive(
                ViewpointMaterialIntentPlan plan,
                ViewpointPhysicalShapePlan shape,
                DecodedViewpointPhysicalShapePlan shapeSidecar) {
            requireLiveRoots(plan, shape, shapeSidecar);
            requireLivePlanIdentity(plan, shape);
            requireLiveShapeMatch(shape, shapeSidecar);
            // Indexes shape sidecar intents by position, recording each one's index and the live
            // shape intent at that position. A position missing from the live plan or appearing
            // twice in the sidecar is refused.
            HashMap<RoadPosition, ShapeLocator> shapeLocators =
                    new HashMap<>(shapeSidecar.intentCount());
            for (int index = 0; index < shapeSidecar.intents().size(); index++) {
                DecodedViewpointPhysicalShapeIntent decoded = shapeSidecar.intents().get(index);
                ViewpointPhysicalShapeIntent live = shape.intentAt(decoded.position())
                        .orElseThrow(() -> new IllegalArgumentException(
                                "MISSING_VIEWPOINT_MATERIAL_LIVE_SHAPE_INTENT"));
                if (shapeLocators.putIfAbsent(
                        decoded.position(),
                        new ShapeLocator(index, decoded, live)) != null) {
                    throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_MATERIAL_FOREIGN_INTENT");
                }
            }
            ArrayList<DecodedViewpointMaterialIntent> intents = new ArrayList<>(plan.intentCount());
            for (ViewpointMaterialIntent intent : plan.intents()) {
                ShapeLocator locator = shapeLocators.get(intent.position());
                // The material intent must sit at a sidecar position, reference the same live
                // shape intent object, and have as many sources as the decoded shape intent.
                if (locator == null
                        || locator.liveIntent() != intent.sourceIntent()
                        || locator.decodedIntent().sourceShapes().size()
                                != intent.sourceMaterials().size()) {
                    throw new IllegalArgumentException("VIEWPOINT_MATERIAL_SHAPE_INTENT_IDENTITY_MISMATCH");
                }
                ArrayList<DecodedViewpointMaterialSourceIntent> sources =
                        new ArrayList<>(intent.sourceMaterials().size());
                for (int source = 0; source < intent.sourceMaterials().size(); source++) {
                    ViewpointMaterialSourceIntent materialSource =
                            intent.sourceMaterials().get(source);
                    ViewpointPhysicalSourceShape shapeSource =
                            locator.liveIntent().sourceShapes().get(source);
                    // Each source must reference the live source shape object at the same index,
                    // so decoded and live sources stay aligned.
                    if (materialSource.sourceShape() != shapeSource) {
                        throw new IllegalArgumentException(
                                "VIEWPOINT_MATERIAL_SHAPE_SOURCE_IDENTITY_MISMATCH");
                    }
                    DecodedViewpointPhysicalSourceShape decodedShape =
                            locator.decodedIntent().sourceShapes().get(source);
                    DecodedViewpointMaterialSourceIntent decodedSource =
                            new DecodedViewpointMaterialSourceIntent(
                                    source,
                                    decodedShape,
                                    shapeSource.rootSha256(),
                                    materialSource.materialRole(),
                                    materialSource.clearanceReservation(),
                                    materialSource.rootSha256());
                    // The derived source must match the live one it came from, or the image would
                    // describe something other than the plan.
                    if (!decodedSource.matches(materialSource)) {
                        throw new IllegalArgumentException(
                                "VIEWPOINT_MATERIAL_DERIVED_SOURCE_MISMATCH");
                    }
                    sources.add(decodedSource);
                }
                // The shape plan root comes from the live shape plan; requireLiveRoots has already
                // tied it to the plan's recorded root.
                DecodedViewpointMaterialIntent decoded =
                        new DecodedViewpointMaterialIntent(
                        shape.rootSha256(),
                        locator.shapeIntentIndex(),
                        locator.decodedIntent(),
                        intent.sourceIntent().rootSha256(),
                        sources,
                        intent.materialRole(),
                        intent.clearanceReservation(),
                        intent.disposition().rootSha256(),
                        intent.rootSha256());
                if (!decoded.matches(intent)) {
                    throw new IllegalArgumentException("VIEWPOINT_MATERIAL_DERIVED_INTENT_MISMATCH");
                }
                intents.add(decoded);
            }
            // Natural ordering gives the strictly increasing order that decode demands.
            intents.sort(null);
            List<DecodedViewpointMaterialIntentChunk> chunks = chunks(intents);
            for (DecodedViewpointMaterialIntentChunk decodedChunk : chunks) {
                // Every derived chunk must match the live plan's slice at the same dimension and
                // chunk key.
                ViewpointMaterialIntentChunk live = plan.slice(
                        decodedChunk.dimension(),
                        decodedChunk.chunk()).orElse(null);
                if (!decodedChunk.matches(live)) {
                    throw new IllegalArgumentException("VIEWPOINT_MATERIAL_DERIVED_CHUNK_MISMATCH");
                }
            }
            // Counts are recomputed from the derived intents; encode compares them with the
            // receipt-based counts.
            Counts counts = counts(intents, chunks);
            // The sidecar root is computed over the derived intents and chunks and the same roots
            // written into the header and receipt.
            String sidecarRoot = DecodedViewpointMaterialIntentPlan.calculateSidecarRoot(
                    plan.rootSha256(),
                    shape.rootSha256(),
                    shapeSidecar.sidecarRootSha256(),
                    shapeSidecar.artifactSha256(),
                    plan.materialMergePolicyRootSha256(),
                    plan.limits().rootSha256(),
                    plan.receipt().rootSha256(),
                    intents,
                    chunks,
                    counts.sourceMaterials(),
                    counts.activeReferences(),
                    counts.transitions());
            return new EncodingView(
                    shape.rootSha256(),
                    shapeSidecar.sidecarRootSha256(),
                    shapeSidecar.artifactSha256(),
                    plan.materialMergePolicyRootSha256(),
                    plan.limits(),
                    plan.receipt(),
                    intents,
                    chunks,
                    counts,
                    ViewpointMaterialIntentPlanCodec.workUnits(counts),
                    plan.rootSha256(),
                    sidecarRoot);
        }

        private static EncodingView fromDecoded(
                DecodedViewpointMaterialIntentPlan plan) {
            // Counts come from the plan's own accessors without recounting intents; decode builds
            // the plan from header counts it has already verified.
            Counts counts = new Counts(
                    plan.intentCount(),
                    plan.chunkCount(),
                    plan.sourceMaterialCount(),
                    plan.activeReferenceCount(),
                    plan.transitionCount());
            return new EncodingView(
                    plan.shapePlanRootSha256(),
                    plan.shapeSidecarRootSha256(),
                    plan.shapeArtifactSha256(),
                    plan.materialMergePolicyRootSha256(),
                    plan.limits(),
                    plan.receipt(),
                    plan.intents(),
                    plan.chunks(),
                    counts,
                    ViewpointMaterialIntentPlanCodec.workUnits(counts),
                    plan.planRootSha256(),
                    plan.sidecarRootSha256());
        }

        /**
         * Active references follow each intent's active sources, and a transition counts once per
         * intent that has a transition resolution; addExact guards each sum.
         */
        private static Counts counts(
                List<DecodedViewpointMaterialIntent> intents,
                List<DecodedViewpointMaterialIntentChunk> chunks) {
            int sources = 0;
            int active = 0;
            int transitions = 0;
            for (DecodedViewpointMaterialIntent intent : intents) {
                sources = Math.addExact(sources, intent.sourceMaterials().size());
                active = Math.addExact(active, intent.activeSourceMaterials().size());
                transitions = Math.addExact(transitions,
                        intent.transitionResolution().isPresent() ? 1 : 0);
            }
            return new Counts(intents.size(), chunks.size(), sources, active, transitions);
        }

        /**
         * A TreeMap keyed by dimension and then chunk key gives a fixed chunk order. Intents keep
         * their sorted order inside each group.
         */
        private static List<DecodedViewpointMaterialIntentChunk> chunks(
                List<DecodedViewpointMaterialIntent> intents) {
            TreeMap<ChunkAddress, ArrayList<DecodedViewpointMaterialIntent>> groups =
                    new TreeMap<>();
            for (DecodedViewpointMaterialIntent intent : intents) {
                RoadPosition position = intent.position();
                groups.computeIfAbsent(new ChunkAddress(
                        position.dimension(),
                        ChunkKey.containing(position.x(), position.z())),
                        ignored -> new ArrayList<>())
                        .add(intent);
            }
            ArrayList<DecodedViewpointMaterialIntentChunk> chunks = new ArrayList<>(groups.size());
            groups.forEach((address, groupedIntents) -> chunks.add(
                    new DecodedViewpointMaterialIntentChunk(
                            address.dimension(),
                            address.chunk(),
                            groupedIntents)));
            // The returned list is unmodifiable, so the view's chunks cannot be changed after
            // derivation.
            return List.copyOf(chunks);
        }

        private record ChunkAddress(String dimension, ChunkKey chunk)
                implements Comparable<ChunkAddress> {
            @Override
            public int compareTo(ChunkAddress other) {
                // Orders by dimension name first and then by chunk key, which fixes the chunk
                // order used in chunks.
                int byDimension = dimension.compareTo(other.dimension);
                return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
            }
        }
    }

    /**
     * A ByteArrayOutputStream that refuses any write taking the total past a fixed maximum,
     * checked before any bytes are copied.
     */
    private static final class LimitedByteArrayOutputStream extends ByteArrayOutputStream {
        private final int maximum;

        private LimitedByteArrayOutputStream(int maximum) {
            // Starts with at most 8,192 bytes, so a large limit does not allocate a large buffer
            // up front.
            super(Math.min(maximum, 8192));
            this.maximum = maximum;
        }

        @Override
        public synchronized void write(int value) {
            ensureCapacityFor(1);
            super.write(value);
        }

        @Override
        public synchronized void write(byte[] buffer, int offset, int length) {
            // Bad offsets or lengths raise the standard index exception before the capacity check.
            Objects.checkFromIndexSize(offset, length, buffer.length);
            ensureCapacityFor(length);
            super.write(buffer, offset, length);
        }

        private void ensureCapacityFor(int additional) {
            // Comparing count with maximum - additional avoids computing count + additional, which
            // could wrap. For example, with maximum 100 and count 98, adding 4 fails because 98 >
            // 96.
            if (additional < 0 || count > maximum - additional) {
                throw new SizeLimitExceeded();
            }
        }
    }

    /**
     * Unchecked, so it passes through the DataOutputStream writes unchanged; the private encode
     * converts it to IllegalArgumentException with the size-limit code.
     */
    private static final class SizeLimitExceeded extends RuntimeException {
    }
}
