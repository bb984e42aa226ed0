/*
 * Serializes a verified physical structure slice into a fixed binary layout and rebuilds it from a
 * stream. encode writes eight header roots, then the source slices, then the bindings, each
 * pointing back at its source by list index. After those come the thirteen receipt counts, the
 * empty flag, the outcome, the receipt root and finally the proof root. decode reads the same
 * fields in the same order and encodedSize counts the same bytes, so all three must change
 * together. The world and destination chunk are not stored: decode takes them as arguments and
 * puts them back into every source, position and the receipt.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageFailure;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageReceipt;
import com.ixnovik.roadnetwork.materialization.coverage.SourceManifestSliceRef;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.StructurePart;
import com.ixnovik.roadnetwork.structure.StructurePartRole;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class PersistedPhysicalStructureProofCodec {
    /**
     * Value tables indexed by the stored one-byte ordinals; the bytes follow the current
     * declaration order of each enum, so reordering or inserting constants changes what existing
     * encoded proofs decode to.
     */
    private static final StructureKind[] STRUCTURE_KINDS = StructureKind.values();
    private static final StructurePartRole[] PART_ROLES = StructurePartRole.values();
    private static final PhysicalStructureRole[] PHYSICAL_ROLES = PhysicalStructureRole.values();
    private static final PhysicalStructureWriteCoverageFailure[] FAILURES =
            PhysicalStructureWriteCoverageFailure.values();
    private static final WritePhase[] WRITE_PHASES = WritePhase.values();
    private static final MaterialRole[] MATERIAL_ROLES = MaterialRole.values();
    private static final MaterialVariant[] MATERIAL_VARIANTS = MaterialVariant.values();
    /**
     * Built by materialSlots, which reads MATERIAL_ROLES and MATERIAL_VARIANTS, so this field must
     * stay declared after them: static fields initialize in text order, and those two would
     * otherwise still be null. readBlock reuses these instances instead of creating a slot per
     * write.
     */
    private static final MaterialSlot[][] MATERIAL_SLOTS = materialSlots();
    /**
     * Matches the thirteen putInt calls in writeReceiptCounts, the thirteen counts passed to the
     * receipt in decode, and the 13L * 4L in encodedSize.
     */
    private static final int RECEIPT_COUNT_FIELDS = 13;

    private PersistedPhysicalStructureProofCodec() {
    }

    static void encode(ByteBuffer output, VerifiedPhysicalStructureSlice proof) {
        Objects.requireNonNull(output, "output");
        Objects.requireNonNull(proof, "proof");
        // The eight roots go out in headerRoots order, which decode reads back into its eight
        // local names in the same sequence; root throws IllegalArgumentException for any value
        // that isSha256 rejects.
        for (String root : headerRoots(proof)) {
            root(output, root);
        }
        output.putInt(proof.sourceSlices().size());
        // Maps each source to its position so a binding can store a four-byte index instead of
        // repeating the source; decode resolves that index against its own list, so the order
        // written here is the order the indexes refer to.
        Map<SourceManifestSliceRef, Integer> ordinal = new HashMap<>();
        for (int i = 0; i < proof.sourceSlices().size(); i++) {
            SourceManifestSliceRef source = proof.sourceSlices().get(i);
            root(output, source.manifestRootSha256());
            identifier(output, source.routeId());
            output.putLong(source.routeRevision());
            output.put((byte) source.structureKind().ordinal());
            // Only x and z of the chunk are stored; the world comes from decode's expectedWorld.
            output.putInt(source.sourceChunk().x());
            output.putInt(source.sourceChunk().z());
            root(output, source.sliceRootSha256());
            output.putInt(source.sourcePartCount());
            ordinal.put(source, i);
        }
        output.putInt(proof.bindings().size());
        for (PhysicalStructureWriteCoverageBinding binding : proof.bindings()) {
            // A binding whose source is not in sourceSlices has no index to write and is refused
            // before any of its own fields are written.
            Integer source = ordinal.get(binding.sourceSlice());
            if (source == null) {
                throw new IllegalArgumentException("UNKNOWN_PHYSICAL_SOURCE_SLICE");
            }
            output.putInt(source);
            PhysicalStructureClaim claim = binding.claim();
            // The claim's manifest root and structure kind are not written: decode copies them
            // from the referenced source slice.
            writeBlock(output, claim.write());
            identifier(output, claim.routeId());
            output.putInt(claim.structureStation());
            output.put((byte) claim.role().ordinal());
            identifier(output, claim.sourceGroupId());
            output.put((byte) (claim.vehicleCapable() ? 1 : 0));
            root(output, binding.coreClaimRootSha256());
            // Only the position's coordinates are written; its world is restored from
            // expectedWorld on decode.
            StructurePart part = binding.sourcePart();
            identifier(output, part.partId());
            identifier(output, part.groupId());
            output.put((byte) part.role().ordinal());
            output.putInt(part.station());
            output.putInt(part.position().x());
            output.putInt(part.position().y());
            output.putInt(part.position().z());
            output.put((byte) (part.safetyVerified() ? 1 : 0));
            root(output, binding.rootSha256());
        }
        PhysicalStructureWriteCoverageReceipt receipt = proof.receipt();
        // The receipt's world, chunk and header roots are not repeated here; decode rebuilds the
        // receipt from expectedWorld, destinationChunk and the header roots it already read.
        writeReceiptCounts(output, receipt);
        output.put((byte) (receipt.emptyProof() ? 1 : 0));
        output.put((byte) receipt.outcome().ordinal());
        root(output, receipt.receiptRootSha256());
        root(output, proof.rootSha256());
    }

    static VerifiedPhysicalStructureSlice decode(
            DataInputStream input,
            String expectedWorld,
            ChunkKey destinationChunk) throws IOException {
        String physicalPlanRoot = readRoot(input);
        String physicalChunkRoot = readRoot(input);
        String corePlanRoot = readRoot(input);
        String coreChunkRoot = readRoot(input);
        String manifestSetRoot = readRoot(input);
        String geometryBindingRoot = readRoot(input);
        String geometryPolicyRoot = readRoot(input);
        String limitsRoot = readRoot(input);
        // Each count is range-checked before the list is allocated with that capacity, so a
        // corrupt count fails with the given reason instead of reserving up to two billion slots;
        // at most 262144 source slices and 262144 bindings are accepted.
        int sourceSliceCount = boundedCount(
                input,
                262144,
                "PHYSICAL_SOURCE_SLICE_LIMIT");
        ArrayList<SourceManifestSliceRef> sourceSlices = new ArrayList<>(sourceSliceCount);
        SourceManifestSliceRef previousSource = null;
        for (int i = 0; i < sourceSliceCount; i++) {
            // Java evaluates constructor arguments left to right, so the reads in this list
            // consume the stream in wire order: manifest root, route id, revision, kind byte,
            // chunk x then z, slice root, and part count (at most 4096). expectedWorld consumes
            // nothing.
            SourceManifestSliceRef source = new SourceManifestSliceRef(
                    readRoot(input),
                    readIdentifier(input),
                    input.readLong(),
                    enumValue(STRUCTURE_KINDS, input.readUnsignedByte(), "UNKNOWN_STRUCTURE_KIND"),
                    expectedWorld,
                    new ChunkKey(input.readInt(), input.readInt()),
                    readRoot(input),
                    boundedCount(
                            input,
                            4096,
                            "PHYSICAL_SOURCE_PART_LIMIT"));
            // Sources must be strictly ascending by compareTo, so duplicates and out-of-order
            // lists are rejected. encode does not sort, so the proof's list must already be in
            // this order.
            if (previousSource != null && previousSource.compareTo(source) >= 0) {
                throw nonCanonical();
            }
            sourceSlices.add(source);
            previousSource = source;
        }
        int bindingCount = boundedCount(
                input,
                262144,
                "PHYSICAL_BINDING_LIMIT");
        ArrayList<PhysicalStructureWriteCoverageBinding> bindings = new ArrayList<>(bindingCount);
        PhysicalStructureWriteCoverageBinding previousBinding = null;
        for (int i = 0; i < bindingCount; i++) {
            // The index must lie in [0, sourceSliceCount); with zero source slices every binding
            // fails here.
            SourceManifestSliceRef source = sourceSlices.get(boundedIndex(
                    input,
                    sourceSliceCount,
                    "UNKNOWN_PHYSICAL_SOURCE_SLICE"));
            PreparedBlockWrite write = readBlock(input);
            // Manifest root and structure kind come from the resolved source rather than the
            // stream, matching what encode leaves out.
            PhysicalStructureClaim claim = new PhysicalStructureClaim(
                    write,
                    readIdentifier(input),
                    source.manifestRootSha256(),
                    source.structureKind(),
                    input.readInt(),
                    enumValue(PHYSICAL_ROLES, input.readUnsignedByte(), "UNKNOWN_PHYSICAL_ROLE"),
                    readIdentifier(input),
                    readBoolean(input));
            // Again read left to right: the core claim root first, then the part's id, group id,
            // role byte, station, x, y, z and safety flag, then the binding root last.
            PhysicalStructureWriteCoverageBinding binding =
                    PhysicalStructureWriteCoverageBinding.reopen(
                            claim,
                            readRoot(input),
                            new StructurePart(
                                    readIdentifier(input),
                                    readIdentifier(input),
                                    enumValue(
                                            PART_ROLES,
                                            input.readUnsignedByte(),
                                            "UNKNOWN_STRUCTURE_PART_ROLE"),
                                    input.readInt(),
                                    new RoadPosition(
                                            expectedWorld,
                                            input.readInt(),
                                            input.readInt(),
                                            input.readInt()),
                                    readBoolean(input)),
                            source,
                            readRoot(input));
            // Bindings follow the same strictly ascending rule as sources.
            if (previousBinding != null && previousBinding.compareTo(binding) >= 0) {
                throw nonCanonical();
            }
            bindings.add(binding);
            previousBinding = binding;
        }
        // Read in writeReceiptCounts order, from counts[0] as manifestsSubmitted through
        // counts[12] as bindingsIssued, and passed to the receipt constructor in that same order.
        int[] counts = new int[RECEIPT_COUNT_FIELDS];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = input.readInt();
            if (counts[i] < 0) {
                throw new IOException("NEGATIVE_PHYSICAL_RECEIPT_COUNT");
            }
        }
        boolean emptyProof = readBoolean(input);
        PhysicalStructureWriteCoverageFailure outcome = enumValue(
                FAILURES,
                input.readUnsignedByte(),
                "UNKNOWN_PHYSICAL_COVERAGE_OUTCOME");
        String receiptRoot = readRoot(input);
        // The first argument is the constant 1, not a value taken from the stream.
        PhysicalStructureWriteCoverageReceipt receipt =
                new PhysicalStructureWriteCoverageReceipt(
                        1,
                        expectedWorld,
                        destinationChunk,
                        counts[0],
                        counts[1],
                        counts[2],
                        counts[3],
                        counts[4],
                        counts[5],
                        counts[6],
                        counts[7],
                        counts[8],
                        counts[9],
                        counts[10],
                        counts[11],
                        counts[12],
                        emptyProof,
                        outcome,
                        physicalPlanRoot,
                        physicalChunkRoot,
                        corePlanRoot,
                        coreChunkRoot,
                        manifestSetRoot,
                        geometryBindingRoot,
                        geometryPolicyRoot,
                        limitsRoot,
                        receiptRoot);
        // The proof root is read as the last argument, after every other field, matching its place
        // at the end of encode's output.
        return VerifiedPhysicalStructureSlice.reopen(
                expectedWorld,
                destinationChunk,
                physicalPlanRoot,
                physicalChunkRoot,
                corePlanRoot,
                coreChunkRoot,
                manifestSetRoot,
                geometryBindingRoot,
                geometryPolicyRoot,
                limitsRoot,
                sourceSlices,
                bindings,
                receipt,
                readRoot(input));
    }

    /**
     * Adds the byte length of each field encode writes, using long arithmetic with addExact. A
     * total over Integer.MAX_VALUE becomes IllegalArgumentException, as does any identifier that
     * identifierBytes rejects. With no sources and no bindings: 8*64 + 4 + 4 + 13*4 + 2 + 64 + 64
     * = 702 bytes.
     */
    static int encodedSize(VerifiedPhysicalStructureSlice proof) {
        Objects.requireNonNull(proof, "proof");
        try {
            long size = 8L * 64L + 4L;
            for (SourceManifestSliceRef source : proof.sourceSlices()) {
                // Per source: root 64, identifier 4 plus its length, revision 8, kind 1, chunk x
                // and z 8, slice root 64, part count 4; a five-character route id gives 158 bytes.
                size = Math.addExact(size, 64L + identifierSize(source.routeId())
                        + 8L + 1L + 8L + 64L + 4L);
            }
            size = Math.addExact(size, 4L);
            for (PhysicalStructureWriteCoverageBinding binding : proof.bindings()) {
                PhysicalStructureClaim claim = binding.claim();
                StructurePart part = binding.sourcePart();
                // Per binding: index 4, block coordinates 12 plus three ordinal bytes, route id,
                // station 4, role 1, group id, vehicle flag 1, core root 64, part and group ids,
                // part role 1, station 4, position 12, safety flag 1, binding root 64.
                size = Math.addExact(size, 4L + 12L + 1L + 1L + 1L
                        + identifierSize(claim.routeId()) + 4L + 1L
                        + identifierSize(claim.sourceGroupId()) + 1L
                        + 64L + identifierSize(part.partId())
                        + identifierSize(part.groupId()) + 1L + 4L + 12L + 1L + 64L);
            }
            // Thirteen receipt counts, the empty-proof and outcome bytes, then the receipt and
            // proof roots.
            size = Math.addExact(size, 13L * 4L + 2L + 64L + 64L);
            return Math.toIntExact(size);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("PHYSICAL_PROOF_SIZE_LIMIT", exception);
        }
    }

    private static List<String> headerRoots(VerifiedPhysicalStructureSlice proof) {
        return List.of(
                proof.physicalPlanRootSha256(),
                proof.physicalChunkRootSha256(),
                proof.corePlanRootSha256(),
                proof.coreChunkRootSha256(),
                proof.manifestSetRootSha256(),
                proof.geometryBindingRootSha256(),
                proof.geometryPolicyRootSha256(),
                proof.limitsRootSha256());
    }

    private static void writeReceiptCounts(
            ByteBuffer output,
            PhysicalStructureWriteCoverageReceipt receipt) {
        output.putInt(receipt.manifestsSubmitted());
        output.putInt(receipt.manifestsExamined());
        output.putInt(receipt.manifestChunksExamined());
        output.putInt(receipt.manifestPartsExamined());
        output.putInt(receipt.coreClaimsSubmitted());
        output.putInt(receipt.coreClaimsExamined());
        output.putInt(receipt.corePhysicalClaimsExamined());
        output.putInt(receipt.physicalClaimsExpected());
        output.putInt(receipt.physicalClaimsExamined());
        output.putInt(receipt.finalPhysicalClaimsMatched());
        output.putInt(receipt.sourcePartsResolved());
        output.putInt(receipt.sourceSlicesReferenced());
        output.putInt(receipt.bindingsIssued());
    }

    /**
     * Fifteen bytes: three coordinates, then the phase, material role and variant ordinals. The
     * slot itself is not stored, only its role and variant.
     */
    private static void writeBlock(ByteBuffer output, PreparedBlockWrite write) {
        output.putInt(write.x()).putInt(write.y()).putInt(write.z());
        output.put((byte) write.phase().ordinal());
        output.put((byte) write.materialRole().ordinal());
        output.put((byte) write.materialVariant().ordinal());
    }

    private static PreparedBlockWrite readBlock(DataInputStream input) throws IOException {
        int x = input.readInt();
        int y = input.readInt();
        int z = input.readInt();
        WritePhase phase = enumValue(WRITE_PHASES, input.readUnsignedByte(), "UNKNOWN_WRITE_PHASE");
        MaterialRole role = enumValue(
                MATERIAL_ROLES,
                input.readUnsignedByte(),
                "UNKNOWN_MATERIAL_ROLE");
        MaterialVariant variant = enumValue(
                MATERIAL_VARIANTS,
                input.readUnsignedByte(),
                "UNKNOWN_MATERIAL_VARIANT");
        // The role and variant ordinals were already bounds-checked by enumValue, so this table
        // lookup cannot go out of range.
        return new PreparedBlockWrite(x, y, z, phase, MATERIAL_SLOTS[role.ordinal()][variant.ordinal()]);
    }

    private static void root(ByteBuffer output, String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid physical proof root");
        }
        // readRoot and encodedSize both count 64 bytes per root, so any root that passes isSha256
        // must encode to exactly 64 ASCII bytes.
        output.put(root.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(DataInputStream input) throws IOException {
        // readNBytes returns fewer bytes only when the stream ends, and that case is reported as
        // truncation rather than as a partial root.
        byte[] bytes = input.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException("TRUNCATED_PHYSICAL_PROOF_ROOT");
        }
        String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("INVALID_PHYSICAL_PROOF_ROOT");
        }
        return root;
    }

    private static void identifier(ByteBuffer output, String value) {
        byte[] bytes = identifierBytes(value);
        // Length-prefixed: a four-byte length, then the bytes. The pattern admits only ASCII
        // characters, so the byte length equals the character length, from 1 to 160.
        output.putInt(bytes.length).put(bytes);
    }

    private static int identifierSize(String value) {
        return Math.addExact(4, identifierBytes(value).length);
    }

    private static byte[] identifierBytes(String value) {
        if (value == null || !value.matches("[a-z0-9_.:/-]{1,160}")) {
            throw new IllegalArgumentException("INVALID_PHYSICAL_IDENTIFIER");
        }
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    private static String readIdentifier(DataInputStream input) throws IOException {
        int length = input.readInt();
        // The length is checked before reading, so a corrupt prefix cannot request a large
        // allocation. The pattern check after decoding rejects bytes outside the allowed
        // characters, such as uppercase letters.
        if (length < 1 || length > 160) {
            throw new IOException("PHYSICAL_IDENTIFIER_LIMIT");
        }
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("TRUNCATED_PHYSICAL_IDENTIFIER");
        }
        String value = new String(bytes, StandardCharsets.US_ASCII);
        if (!value.matches("[a-z0-9_.:/-]{1,160}")) {
            throw new IOException("INVALID_PHYSICAL_IDENTIFIER");
        }
        return value;
    }

    private static boolean readBoolean(DataInputStream input) throws IOException {
        int value = input.readUnsignedByte();
        // Only 0 and 1 are accepted, so each boolean has one byte form; values 2 through 255 are
        // non-canonical.
        if (value > 1) {
            throw nonCanonical();
        }
        return value == 1;
    }

    private static int boundedCount(DataInputStream input, int maximum, String reason)
            throws IOException {
        int value = input.readInt();
        // The maximum is inclusive: a count equal to the limit is accepted.
        if (value < 0 || value > maximum) {
            throw new IOException(reason);
        }
        return value;
    }

    private static int boundedIndex(DataInputStream input, int size, String reason)
            throws IOException {
        int value = input.readInt();
        // The upper bound is exclusive, unlike boundedCount, because the value indexes a list of
        // that size.
        if (value < 0 || value >= size) {
            throw new IOException(reason);
        }
        return value;
    }

    private static <T> T enumValue(T[] values, int ordinal, String reason) throws IOException {
        // The ordinal comes from readUnsignedByte, so it is never negative; the upper check
        // rejects bytes that name no constant in the table.
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IOException(reason);
        }
        return values[ordinal];
    }

    private static IOException nonCanonical() {
        return new IOException("NON_CANONICAL_PHYSICAL_PROOF_BYTES");
    }

    private static MaterialSlot[][] materialSlots() {
        MaterialSlot[][] slots = new MaterialSlot[MATERIAL_ROLES.length][MATERIAL_VARIANTS.length];
        for (MaterialRole role : MATERIAL_ROLES) {
            for (MaterialVariant variant : MATERIAL_VARIANTS) {
                slots[role.ordinal()][variant.ordinal()] = new MaterialSlot(role, variant);
            }
        }
        return slots;
    }
}
