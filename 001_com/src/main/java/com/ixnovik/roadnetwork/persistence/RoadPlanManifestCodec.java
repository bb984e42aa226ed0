/*
 * Encodes road plan manifests into one fixed-order binary layout, and decodes them back only when
 * the input is byte-for-byte what encode would produce for the same plan. encode writes an ASCII
 * magic and version, then roots, counts, gateway references and connection records in a fixed
 * sequence through the root and text helpers. decode reads the same sequence and bounds every
 * count. It checks rules that span several fields, rebuilds the manifest and compares its computed
 * root with both the stored and the expected root. Last, it re-encodes the plan and rejects any
 * byte difference.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.materialization.LocalProtectionProducerInventory;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.util.BoundedByteArrayOutputStream;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Canonical binary serializer for road plan manifests.
 */
public final class RoadPlanManifestCodec {
    /**
     * Each magic is paired with one version number. decode accepts only matching pairs, so
     * DTCPLAN5 followed by version 4 is rejected.
     */
    private static final byte[] MAGIC = "DTCPLAN4".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] INTERRUPTED_MAGIC = "DTCPLAN5".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] CONSTRUCTION_MAGIC = "DTCPLAN6".getBytes(StandardCharsets.US_ASCII);
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes. It is the largest limit encode accepts and the largest
     * input decode accepts.
     */
    public static final int MAX_BYTES = 64 * 1024 * 1024;

    private RoadPlanManifestCodec() {
    }

    public static byte[] encode(RoadPlanManifest plan) {
        return encode(plan, MAX_BYTES);
    }

    /**
     * maximumBytes must be in 1..MAX_BYTES. The plan's size estimate is checked against it before
     * any buffer is created.
     */
    public static byte[] encode(RoadPlanManifest plan, int maximumBytes) {
        if (plan == null) {
            throw new NullPointerException("plan");
        }
        if (maximumBytes < 1 || maximumBytes > MAX_BYTES) {
            throw new IllegalArgumentException("INVALID_PLAN_MANIFEST_BYTE_LIMIT");
        }
        // An oversized plan fails here without writing anything. The bounded stream below enforces
        // the same limit while writing.
        if (plan.estimatedEncodedBytes() > maximumBytes) {
            throw new BoundedByteArrayOutputStream.LimitExceededException(
                    "PLAN_MANIFEST_SIZE_LIMIT");
        }
        try {
            BoundedByteArrayOutputStream byteStream =
                    new BoundedByteArrayOutputStream(maximumBytes, "PLAN_MANIFEST_SIZE_LIMIT");
            DataOutputStream output = new DataOutputStream(byteStream);
            // Version 4 selects MAGIC and 5 selects INTERRUPTED_MAGIC; any other value selects
            // CONSTRUCTION_MAGIC. The version int is still written after it, so decode rejects a
            // pair such as DTCPLAN6 with version 7.
            output.write(plan.formatVersion() == 4
                    ? MAGIC
                    : plan.formatVersion() == 5
                    ? INTERRUPTED_MAGIC
                    : CONSTRUCTION_MAGIC);
            output.writeInt(plan.formatVersion());
            output.writeLong(plan.worldSeed());
            root(output, plan.worldIdentityRootSha256());
            text(output, plan.dimension());
            root(output, plan.configurationRootSha256());
            output.writeLong(plan.revision());
            output.writeInt(plan.gateways().size());
            for (GatewayPlanReference gateway : plan.gateways()) {
                text(output, gateway.cityId());
                root(output, gateway.contractRootSha256());
                output.writeBoolean(gateway.productivePublication());
            }
            // The list order is the wire order. Reordering these roots changes the bytes and
            // breaks decoding of already stored manifests.
            for (String value : List.of(
                    plan.topologyRootSha256(), plan.engineeredGraphRootSha256(),
                    plan.engineeredGraphArtifactSha256(), plan.engineeringPolicyRootSha256(),
                    plan.engineeringRootSha256(), plan.engineeringArtifactSha256())) {
                root(output, value);
            }
            output.writeInt(plan.engineeringEdgeCount());
            output.writeInt(plan.engineeringSegmentCount());
            for (String value : List.of(
                    plan.namePlanRootSha256(), plan.namePlanArtifactSha256(),
                    plan.signPlanRootSha256(), plan.signArtifactSha256(),
                    plan.structureSetRootSha256(), plan.structureArtifactSha256())) {
                root(output, value);
            }
            output.writeInt(plan.junctionFormatVersion());
            root(output, plan.junctionSetRootSha256());
            root(output, plan.junctionArtifactSha256());
            output.writeInt(plan.junctionPlanCount());
            output.writeInt(plan.junctionCount());
            output.writeInt(plan.junctionWriteCount());
            output.writeInt(plan.junctionChunkCount());
            output.writeInt(plan.accessFormatVersion());
            root(output, plan.accessSetRootSha256());
            root(output, plan.accessArtifactSha256());
            output.writeInt(plan.accessPlanCount());
            output.writeInt(plan.accessCellCount());
            output.writeInt(plan.accessRequestStationCount());
            output.writeInt(plan.accessChunkCount());
            root(output, plan.localProtectionProducerInventoryRootSha256());
            for (String value : List.of(
                    plan.materialPaletteRootSha256(), plan.chunkPlanRootSha256(),
                    plan.chunkArchiveSha256())) {
                root(output, value);
            }
            output.writeInt(plan.chunkCount());
            output.writeInt(plan.connections().size());
            for (ConnectionRecord record : plan.connections()) {
                text(output, record.sourceId());
                // Outcome and road class are stored as their enum ordinals in one byte each.
                // decode maps them back by ordinal, so reordering or inserting enum constants
                // changes what stored bytes mean.
                output.writeByte(record.outcome().ordinal());
                output.writeByte(record.roadClass().ordinal());
                // An absent node id or reason is written as empty text, and decode turns an empty
                // string back into Optional.empty().
                text(output, record.nodeId().orElse(""));
                text(output, record.reasonCode().orElse(""));
            }
            // The manifest's own root is the last field; decode checks it against the rebuilt
            // plan.
            root(output, plan.rootSha256());
            output.flush();
            byte[] bytes = byteStream.toByteArray();
            // The estimate must equal the real length exactly, so estimatedEncodedBytes and this
            // writer must change together whenever the layout changes.
            if (bytes.length != plan.estimatedEncodedBytes()) {
                throw new AssertionError("plan manifest size estimate drift");
            }
            return bytes;
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Returns a manifest only if the bytes are well-formed, have the canonical layout, hash to
     * expectedRootSha256 and carry no trailing data. All failures after argument checking surface
     * as IOException.
     */
    public static RoadPlanManifest decode(byte[] data, String expectedRootSha256)
            throws IOException {
        // Smallest possible manifest: magic, 23 roots, 17 ints and 2 longs.
        int minimum = MAGIC.length + 64 * 23 + Integer.BYTES * 17
                + Long.BYTES * 2;
        // The minimum works out to 8 + 1472 + 68 + 16 = 1564 bytes, so shorter input is rejected
        // before parsing starts.
        if (data == null || data.length < minimum || data.length > MAX_BYTES) {
            throw new IOException("PLAN_MANIFEST_SIZE_LIMIT");
        }
        // This check runs before the try block, so a malformed expected root stays an
        // IllegalArgumentException rather than becoming INVALID_PLAN_MANIFEST.
        if (!CanonicalSha256.isSha256(expectedRootSha256)) {
            throw new IllegalArgumentException("invalid expected manifest root");
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data))) {
            // readNBytes returns fewer bytes at end of input instead of throwing. A short magic
            // simply fails the comparison below.
            byte[] magic = input.readNBytes(MAGIC.length);
            int version = input.readInt();
            if (!(Arrays.equals(magic, MAGIC)
                    && version == 4)
                    && !(Arrays.equals(magic, INTERRUPTED_MAGIC)
                    && version == 5)
                    && !(Arrays.equals(magic, CONSTRUCTION_MAGIC)
                    && version == 6)) {
                throw new IOException("PLAN_MANIFEST_SCHEMA_MISMATCH");
            }
            long worldSeed = input.readLong();
            String worldRoot = root(input);
            String dimension = text(input, false);
            String configurationRoot = root(input);
            long revision = input.readLong();
            // Each count is bounded before it sizes a list, so a corrupt count cannot force a huge
            // allocation.
            int gatewayCount = count(input, 16_384, "GATEWAY_REFERENCE_LIMIT");
            ArrayList<GatewayPlanReference> gateways = new ArrayList<>(gatewayCount);
            for (int index = 0; index < gatewayCount; index++) {
                gateways.add(new GatewayPlanReference(
                        text(input, false), root(input), input.readBoolean()));
            }
            String topologyRoot = root(input);
            String engineeredGraphRoot = root(input);
            String engineeredGraphArtifact = root(input);
            String policyRoot = root(input);
            String engineeringRoot = root(input);
            String engineeringArtifact = root(input);
            int engineeringEdgeCount = count(input, 262_144,
                    "ENGINEERING_EDGE_COUNT_LIMIT");
            int engineeringSegmentCount = count(input, 2_097_152,
                    "ENGINEERING_SEGMENT_COUNT_LIMIT");
            // The segment count may not be below the edge count; for example, 10 edges with 9
            // segments is rejected.
            if (engineeringSegmentCount < engineeringEdgeCount) {
                throw new IOException("ENGINEERING_SEGMENT_COUNT_LIMIT");
            }
            String namePlanRoot = root(input);
            String namePlanArtifact = root(input);
            String signPlanRoot = root(input);
            String signArtifact = root(input);
            String structureRoot = root(input);
            String structureArtifact = root(input);
            // count() with a maximum of 1 rejects negatives and values above 1. A stored 0 passes
            // that check and is then rejected by the equality test.
            int junctionFormatVersion = count(input, 1,
                    "JUNCTION_FORMAT_VERSION_MISMATCH");
            if (junctionFormatVersion != 1) {
                throw new IOException("JUNCTION_FORMAT_VERSION_MISMATCH");
            }
            String junctionRoot = root(input);
            String junctionArtifact = root(input);
            int junctionPlanCount = count(input, 4_096,
                    "JUNCTION_PLAN_COUNT_LIMIT");
            int junctionCount = count(input, 16_384,
                    "JUNCTION_TOTAL_COUNT_LIMIT");
            int junctionWriteCount = count(input, 1_048_576,
                    "JUNCTION_WRITE_COUNT_LIMIT");
            int junctionChunkCount = count(input, 262_144,
                    "JUNCTION_CHUNK_COUNT_LIMIT");
            int accessFormatVersion = count(input, 1,
                    "ACCESS_FORMAT_VERSION_MISMATCH");
            if (accessFormatVersion != 1) {
                throw new IOException("ACCESS_FORMAT_VERSION_MISMATCH");
            }
            String accessRoot = root(input);
            String accessArtifact = root(input);
            int accessPlanCount = count(input, 4_096,
                    "ACCESS_PLAN_COUNT_LIMIT");
            int accessCellCount = count(input, 524_288,
                    "ACCESS_TOTAL_CELL_COUNT_LIMIT");
            int accessRequestStationCount = count(input,
                    262_144,
                    "ACCESS_TOTAL_STATION_COUNT_LIMIT");
            int accessChunkCount = count(input, 131_072,
                    "ACCESS_TOTAL_CHUNK_COUNT_LIMIT");
            String producerRoot = root(input);
            // The producer root must equal the inventory root that this code computes now. A
            // manifest written against a different producer inventory is rejected.
            if (!producerRoot.equals(
                    LocalProtectionProducerInventory.rootSha256())) {
                throw new IOException(
                        "LOCAL_PROTECTION_PRODUCER_INVENTORY_ROOT_MISMATCH");
            }
            String paletteRoot = root(input);
            String chunkRoot = root(input);
            String archiveRoot = root(input);
            int chunkCount = count(input, 262_144, "PLAN_CHUNK_COUNT_LIMIT");
            int connectionCount = count(input, 262_144, "CONNECTION_RECORD_LIMIT");
            ArrayList<ConnectionRecord> connections = new ArrayList<>(connectionCount);
            for (int index = 0; index < connectionCount; index++) {
                String sourceId = text(input, false);
                ConnectionOutcome outcome = enumValue(ConnectionOutcome.values(),
                        input.readUnsignedByte(), "UNKNOWN_CONNECTION_OUTCOME");
                // Version 4 manifests cannot contain INTERRUPTED outcomes.
                if (version == 4
                        && outcome == ConnectionOutcome.INTERRUPTED) {
                    throw new IOException("INTERRUPTED_CONNECTION_REQUIRES_V5");
                }
                RoadClass roadClass = enumValue(RoadClass.values(), input.readUnsignedByte(),
                        "UNKNOWN_CONNECTION_CLASS");
                String nodeId = text(input, true);
                String reason = text(input, true);
                // An interruption with reason CONSTRUCTION_SECTION is allowed only in version 6;
                // the same record in a version 5 manifest is rejected.
                if (outcome == ConnectionOutcome.INTERRUPTED
                        && "CONSTRUCTION_SECTION".equals(reason)
                        && version != 6) {
                    throw new IOException("CONSTRUCTION_SECTION_REQUIRES_V6");
                }
                connections.add(new ConnectionRecord(sourceId, outcome, roadClass,
                        nodeId.isEmpty() ? Optional.empty() : Optional.of(nodeId),
                        reason.isEmpty() ? Optional.empty() : Optional.of(reason)));
            }
            String rootSha256 = root(input);
            // The final root must end the input exactly; one extra byte fails.
            if (input.read() != -1) {
                throw new IOException("TRAILING_PLAN_MANIFEST_BYTES");
            }
            // The constructor receives no version number, so the next check compares the plan's
            // own formatVersion() with the header version.
            RoadPlanManifest plan = new RoadPlanManifest(worldSeed, worldRoot,
                    dimension, configurationRoot, revision, gateways, topologyRoot,
                    engineeredGraphRoot, engineeredGraphArtifact, policyRoot,
                    engineeringRoot, engineeringArtifact, engineeringEdgeCount,
                    engineeringSegmentCount, namePlanRoot, namePlanArtifact,
                    signPlanRoot, signArtifact, structureRoot, structureArtifact,
                    junctionFormatVersion, junctionRoot, junctionArtifact,
                    junctionPlanCount, junctionCount, junctionWriteCount,
                    junctionChunkCount, accessFormatVersion, accessRoot,
                    accessArtifact, accessPlanCount, accessCellCount,
                    accessRequestStationCount, accessChunkCount, producerRoot,
                    paletteRoot, chunkRoot, archiveRoot, chunkCount, connections);
            if (plan.formatVersion() != version) {
                throw new IOException("PLAN_MANIFEST_SCOPE_VERSION_MISMATCH");
            }
            // The root computed from the rebuilt plan, the root stored in the bytes and the
            // caller's expected root must all be equal.
            if (!plan.rootSha256().equals(rootSha256)
                    || !rootSha256.equals(expectedRootSha256)) {
                throw new IOException("PLAN_MANIFEST_ROOT_MISMATCH");
            }
            // Re-encoding with MAX_BYTES catches any encoding the field checks still accept but
            // encode would not produce. An IllegalArgumentException from encode or the constructor
            // is reported as INVALID_PLAN_MANIFEST.
            if (!Arrays.equals(data, encode(plan))) {
                throw new IOException("NON_CANONICAL_PLAN_MANIFEST_BYTES");
            }
            return plan;
        } catch (EOFException exception) {
            throw new IOException("TRUNCATED_PLAN_MANIFEST", exception);
        } catch (IllegalArgumentException exception) {
            throw new IOException("INVALID_PLAN_MANIFEST", exception);
        }
    }

    /**
     * Reads a signed int and accepts only 0..maximum, failing with the caller's error code.
     */
    private static int count(DataInputStream input, int maximum, String code)
            throws IOException {
        int value = input.readInt();
        if (value < 0 || value > maximum) {
            throw new IOException(code);
        }
        return value;
    }

    /**
     * Writes the value's ASCII bytes only after CanonicalSha256 accepts it; otherwise it throws
     * IllegalArgumentException.
     */
    private static void root(DataOutputStream output, String value) throws IOException {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid plan root");
        }
        output.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    private static String root(DataInputStream input) throws IOException {
        // Each root occupies exactly 64 bytes on the wire. A short read means the input ended
        // inside the root.
        byte[] bytes = input.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException("TRUNCATED_PLAN_ROOT");
        }
        String value = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(value)) {
            throw new IOException("INVALID_PLAN_ROOT");
        }
        return value;
    }

    /**
     * The length prefix counts UTF-8 bytes, not characters; for example, "é" is written as length
     * 2. Empty text is allowed here, even where decode requires non-empty text.
     */
    private static void text(DataOutputStream output, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 1024 || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("PLAN_TEXT_LIMIT");
        }
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String text(DataInputStream input, boolean allowEmpty) throws IOException {
        int length = input.readInt();
        // Required fields need at least one byte. Optional fields may be empty, and no text may
        // exceed 1024 bytes.
        if (length < (allowEmpty ? 0 : 1) || length > 1024) {
            throw new IOException("PLAN_TEXT_LIMIT");
        }
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("TRUNCATED_PLAN_TEXT");
        }
        String value = new String(bytes, StandardCharsets.UTF_8);
        // Re-encoding the decoded string catches malformed UTF-8: Java replaces invalid sequences
        // with U+FFFD, whose encoding differs from the input bytes.
        if (value.codePoints().anyMatch(Character::isISOControl) || !Arrays.equals(
                bytes, value.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("NON_CANONICAL_PLAN_TEXT");
        }
        return value;
    }

    /**
     * Maps a stored ordinal to its constant, rejecting any value outside the array with the given
     * code.
     */
    private static <E> E enumValue(E[] values, int ordinal, String code)
            throws IOException {
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IOException(code);
        }
        return values[ordinal];
    }
}
