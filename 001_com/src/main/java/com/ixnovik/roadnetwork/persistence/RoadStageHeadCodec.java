/*
 * Serializes a road stage head to a fixed-order binary record and parses it back, accepting only
 * the exact canonical form. encode writes the magic and version picked by the section-lineage
 * flag, then the scope, four roots per stage, an optional parent root and the head root, and
 * enforces a size cap for that format. decode reads the same fields in the same order and checks
 * the stage count, parent flag and trailing bytes. It then rebuilds the head through
 * RoadStageHeadStore.decodedHead and compares the recomputed roots and the re-encoded bytes with
 * the input.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Binary codec for road stage heads. Decoding only accepts input that
 * re-encodes to exactly the same bytes.
 */
final class RoadStageHeadCodec {
    static final int FORMAT_VERSION = 2;
    static final int SECTION_FORMAT_VERSION = 3;
    /**
     * Cap for the format-2 record; MAX_BYTES is the cap for section-lineage records and the outer
     * bound decode applies before it knows the format.
     */
    static final int LEGACY_MAX_BYTES = 2_048;
    static final int MAX_BYTES = 17_408;
    private static final byte[] MAGIC = "DTCRSTH2".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] SECTION_MAGIC = "DTCRSTH3".getBytes(StandardCharsets.US_ASCII);
    /**
     * Roots have no length prefix: each is exactly 64 ASCII bytes, so readRoot reads a fixed
     * width.
     */
    private static final int ROOT_BYTES = 64;

    private RoadStageHeadCodec() {
    }

    static byte[] encode(RoadStageHeadStore.Head head) throws IOException {
        if (head == null) {
            throw new IOException("NULL_STAGE_HEAD");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream stream = new DataOutputStream(bytes)) {
            // Magic and version both follow the same flag, so decode accepts only the two matching
            // pairs.
            stream.write(head.constructionSectionLineage() ? SECTION_MAGIC : MAGIC);
            stream.writeInt(head.constructionSectionLineage()
                    ? SECTION_FORMAT_VERSION : FORMAT_VERSION);
            RoadStageHeadStore.Scope scope = head.scope();
            stream.writeLong(scope.worldSeed());
            writeRoot(stream, scope.worldIdentityRootSha256());
            stream.writeUTF(scope.dimension());
            writeRoot(stream, scope.policyRootSha256());
            writeRoot(stream, scope.readyIndexRootSha256());
            stream.writeInt(head.stages().size());
            for (NativeEvidenceCommitAddress address : head.stages()) {
                // The per-stage order is base configuration root, base manifest root, stage
                // manifest root, then certificate root. Seed, world root and dimension are not
                // repeated per stage; decode takes them from the scope.
                writeRoot(stream, address.baseAddress().configurationRootSha256());
                writeRoot(stream, address.baseAddress().manifestRootSha256());
                writeRoot(stream, address.manifestRootSha256());
                writeRoot(stream, address.certificateRootSha256());
            }
            stream.writeBoolean(head.parentHeadRootSha256().isPresent());
            if (head.parentHeadRootSha256().isPresent()) {
                writeRoot(stream, head.parentHeadRootSha256().orElseThrow());
            }
            writeRoot(stream, head.rootSha256());
        }
        byte[] result = bytes.toByteArray();
        // The limit is checked on the finished bytes, so a head with many stages fails here rather
        // than producing a record decode would reject by size.
        if (result.length > (head.constructionSectionLineage()
                ? MAX_BYTES : LEGACY_MAX_BYTES)) {
            throw new IOException("STAGE_HEAD_SIZE_LIMIT");
        }
        return result;
    }

    static RoadStageHeadStore.Head decode(byte[] bytes) throws IOException {
        // The minimum of 12 bytes covers only the 8-byte magic and the version int. The tighter
        // legacy cap can only be applied after the format is known.
        if (bytes == null || bytes.length < MAGIC.length + 4 || bytes.length > MAX_BYTES) {
            throw new IOException("STAGE_HEAD_SIZE_LIMIT");
        }
        try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bytes))) {
            byte[] magic = stream.readNBytes(MAGIC.length);
            int version = stream.readInt();
            // A section magic with version 2, or a legacy magic with version 3, fails both tests
            // and is rejected.
            boolean sectionLineage = Arrays.equals(magic, SECTION_MAGIC)
                    && version == SECTION_FORMAT_VERSION;
            if (!sectionLineage && (!Arrays.equals(magic, MAGIC)
                    || version != FORMAT_VERSION)) {
                throw new IOException("STAGE_HEAD_FORMAT_MISMATCH");
            }
            if (!sectionLineage && bytes.length > LEGACY_MAX_BYTES) {
                throw new IOException("STAGE_HEAD_SIZE_LIMIT");
            }
            long seed = stream.readLong();
            String worldRoot = readRoot(stream);
            String dimension = stream.readUTF();
            String policyRoot = readRoot(stream);
            String readyRoot = readRoot(stream);
            RoadStageHeadStore.Scope scope = new RoadStageHeadStore.Scope(
                    seed, worldRoot, dimension, policyRoot, readyRoot);
            int stageCount = stream.readInt();
            // Section-lineage heads allow 1 to 64 stages and legacy heads allow 1 to 4; zero
            // stages is always invalid.
            if (stageCount < 1 || stageCount > (sectionLineage ? 64 : 4)) {
                throw new IOException("STAGE_HEAD_COUNT_LIMIT");
            }
            ArrayList<NativeEvidenceCommitAddress> stages = new ArrayList<>(stageCount);
            for (int index = 0; index < stageCount; index++) {
                // Arguments are evaluated left to right, so the first readRoot yields the
                // configuration root and the second the manifest root, matching encode.
                RoadPlanCommitAddress base = new RoadPlanCommitAddress(
                        seed, worldRoot, dimension, readRoot(stream), readRoot(stream));
                stages.add(new NativeEvidenceCommitAddress(
                        base, readRoot(stream), readRoot(stream)));
            }
            boolean hasParent = stream.readBoolean();
            // A parent root is required exactly when there is more than one stage, so one stage
            // with the flag set fails.
            if (hasParent != stageCount > 1) {
                throw new IOException("STAGE_HEAD_PARENT_FLAG_MISMATCH");
            }
            String parent = hasParent ? readRoot(stream) : null;
            String root = readRoot(stream);
            // For a byte-array stream, available() is the count of unread bytes, so any leftover
            // data is rejected.
            if (stream.available() != 0) {
                throw new IOException("STAGE_HEAD_TRAILING_BYTES");
            }
            RoadStageHeadStore.Head decoded = RoadStageHeadStore.decodedHead(
                    scope, stages, sectionLineage);
            // The stored roots are only compared against values decodedHead computes. Re-encoding
            // then catches any remaining non-canonical difference, such as a non-standard UTF
            // encoding.
            if (!decoded.rootSha256().equals(root)
                    || hasParent && !decoded.parentHeadRootSha256().orElseThrow().equals(parent)
                    || !Arrays.equals(bytes, encode(decoded))) {
                throw new IOException("STAGE_HEAD_CANONICAL_ROOT_MISMATCH");
            }
            return decoded;
        } catch (IllegalArgumentException exception) {
            throw new IOException("INVALID_STAGE_HEAD", exception);
        }
    }

    private static void writeRoot(DataOutputStream stream, String value) throws IOException {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IOException("INVALID_STAGE_HEAD_ROOT");
        }
        stream.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(DataInputStream stream) throws IOException {
        // readNBytes returns fewer bytes at end of stream instead of throwing, hence the explicit
        // length check.
        byte[] bytes = stream.readNBytes(ROOT_BYTES);
        if (bytes.length != ROOT_BYTES) {
            throw new IOException("STAGE_HEAD_TRUNCATED_ROOT");
        }
        String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("INVALID_STAGE_HEAD_ROOT");
        }
        return root;
    }
}
