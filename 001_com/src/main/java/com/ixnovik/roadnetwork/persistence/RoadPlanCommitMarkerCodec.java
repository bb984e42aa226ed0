/*
 * Converts a RoadPlanCommitMarker to one fixed big-endian byte layout and back. The layout is
 * magic, version, the address fields, six roots, chunk count, artifact count, then each artifact
 * kind in enum order as ordinal, name, hash and length, and finally the certificate root. decode
 * reads the same sequence and rebuilds the marker through its validating constructors. It then
 * requires the stored certificate to equal the recomputed one and the input to be byte-identical
 * to encode of the result, so only the encoder's exact form is accepted. Roots are raw 64-byte
 * ASCII with no prefix, text is length-prefixed UTF-8, and both directions cap output and input at
 * 64 KiB.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumMap;

/// Canonical binary codec for commit markers.
final class RoadPlanCommitMarkerCodec {

    static final int FORMAT_VERSION = 1;

    private static final byte[] MAGIC = "DTCCMIT1".getBytes(StandardCharsets.US_ASCII);

    /// Maximum encoded length of the dimension text.
    private static final int MAX_TEXT_BYTES = 256;

    private RoadPlanCommitMarkerCodec() {
    }

    /**
     * Writes into memory, where stream writes do not fail in practice, so any IOException is
     * turned into an AssertionError rather than declared.
     */
    static byte[] encode(RoadPlanCommitMarker marker) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream(2_048);
            DataOutputStream output = new DataOutputStream(raw);

            output.write(MAGIC);
            output.writeInt(FORMAT_VERSION);

            RoadPlanCommitAddress address = marker.address();
            output.writeLong(address.worldSeed());
            writeRoot(output, address.worldIdentityRootSha256());
            writeText(output, address.dimension());
            writeRoot(output, address.configurationRootSha256());
            writeRoot(output, address.manifestRootSha256());

            writeRoot(output, marker.preflightRootSha256());
            writeRoot(output, marker.preflightLimitsRootSha256());
            writeRoot(output, marker.preflightSliceSetRootSha256());
            writeRoot(output, marker.materialPaletteRootSha256());
            writeRoot(output, marker.chunkPlanRootSha256());
            writeRoot(output, marker.chunkArchiveSha256());
            output.writeInt(marker.chunkCount());
            // The constructor guarantees that this size equals the number of artifact kinds, which
            // is the count decode demands.
            output.writeInt(marker.artifacts().size());

            for (RoadPlanCommitArtifact kind : RoadPlanCommitArtifact.values()) {
                RoadPlanCommitMarker.ArtifactBinding binding = marker.artifacts().get(kind);
                output.writeInt(kind.ordinal());
                writeText(output, kind.persistentName());
                writeRoot(output, binding.sha256());
                output.writeLong(binding.length());
            }

            // The trailing certificate lets decode detect any altered field, because it recomputes
            // the certificate and compares.
            writeRoot(output, marker.certificateRootSha256());
            output.flush();

            byte[] encoded = raw.toByteArray();
            // The cap is 65,536 bytes, the same upper bound decode enforces, so anything encode
            // returns stays within what decode accepts.
            if (encoded.length > 64L * 1_024L) {
                throw new IllegalArgumentException("COMMIT_MARKER_SIZE_LIMIT");
            }
            return encoded;
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }

    /// @throws IOException when bytes are malformed, semantically invalid, non-canonical, or self-inconsistent.
    static RoadPlanCommitMarker decode(byte[] bytes) throws IOException {
        // Any decodable marker is at least 8+4+8+64+5+128+384+4+4+64 = 673 bytes even before the
        // artifact entries, so the 512-byte floor only turns away clearly short input early.
        if (bytes == null || bytes.length < 512 || bytes.length > 64L * 1_024L) {
            throw new IOException("COMMIT_MARKER_SIZE_LIMIT");
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            byte[] magic = input.readNBytes(MAGIC.length);
            // A short read returns fewer than eight bytes and fails this equality, so a tiny
            // header is reported as a schema mismatch, not as truncation.
            if (!Arrays.equals(magic, MAGIC) || input.readInt() != FORMAT_VERSION) {
                throw new IOException("COMMIT_MARKER_SCHEMA_MISMATCH");
            }

            long worldSeed = input.readLong();
            String worldIdentity = readRoot(input);
            String dimension = readText(input, MAX_TEXT_BYTES);
            String configuration = readRoot(input);
            String manifest = readRoot(input);
            RoadPlanCommitAddress address;
            // Address validation failures are rethrown as IOException so that callers see a single
            // checked failure type for bad bytes.
            try {
                address = new RoadPlanCommitAddress(worldSeed, worldIdentity, dimension,
                        configuration, manifest);
            } catch (IllegalArgumentException exception) {
                throw new IOException("INVALID_COMMIT_ADDRESS", exception);
            }

            String preflight = readRoot(input);
            String limits = readRoot(input);
            String sliceSet = readRoot(input);
            String materialPalette = readRoot(input);
            String chunkPlan = readRoot(input);
            String archive = readRoot(input);
            int chunkCount = input.readInt();
            int artifactCount = input.readInt();
            // The count is checked before the loop, which then reads exactly one entry per enum
            // constant.
            if (artifactCount != RoadPlanCommitArtifact.values().length) {
                throw new IOException("COMMIT_ARTIFACT_COUNT_MISMATCH");
            }

            EnumMap<RoadPlanCommitArtifact, RoadPlanCommitMarker.ArtifactBinding> artifacts
                    = new EnumMap<>(RoadPlanCommitArtifact.class);
            for (RoadPlanCommitArtifact expected : RoadPlanCommitArtifact.values()) {
                int ordinal = input.readInt();
                // Artifact names are capped at 64 bytes, tighter than the dimension text.
                String name = readText(input, 64);
                // The ordinal and persistent name must both match the expected kind, so reordered,
                // renamed or renumbered entries are rejected.
                if (ordinal != expected.ordinal()
                        || !name.equals(expected.persistentName())) {
                    throw new IOException("NON_CANONICAL_COMMIT_ARTIFACT_ORDER");
                }
                try {
                    artifacts.put(expected, new RoadPlanCommitMarker.ArtifactBinding(
                            readRoot(input), input.readLong()));
                } catch (IllegalArgumentException exception) {
                    throw new IOException("INVALID_COMMIT_ARTIFACT_BINDING", exception);
                }
            }

            String certificate = readRoot(input);
            // read() returns -1 only at end of input, so a single extra byte after the certificate
            // fails.
            if (input.read() != -1) {
                throw new IOException("TRAILING_COMMIT_MARKER_BYTES");
            }

            RoadPlanCommitMarker marker;
            try {
                marker = new RoadPlanCommitMarker(address, preflight, limits, sliceSet,
                        materialPalette, chunkPlan, archive, chunkCount, artifacts);
            } catch (IllegalArgumentException | ArithmeticException exception) {
                throw new IOException("INVALID_COMMIT_MARKER", exception);
            }

            // The certificate check catches fields that parse but were altered. The byte
            // comparison with a fresh encode rejects any input that differs from the encoder's own
            // output.
            if (!certificate.equals(marker.certificateRootSha256())
                    || !Arrays.equals(bytes, encode(marker))) {
                throw new IOException("NON_CANONICAL_OR_CORRUPT_COMMIT_MARKER");
            }
            return marker;
        } catch (EOFException exception) {
            throw new IOException("TRUNCATED_COMMIT_MARKER", exception);
        }
    }

    /**
     * No length prefix is written, so decoding depends on every root being exactly 64 ASCII
     * characters, as readRoot reads.
     */
    private static void writeRoot(DataOutputStream output, String root) throws IOException {
        output.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(DataInputStream input) throws IOException {
        // readNBytes returns a shorter array at end of input instead of throwing, so the length is
        // checked and turned into an EOFException.
        byte[] raw = input.readNBytes(64);
        if (raw.length != 64) {
            throw new EOFException("truncated root");
        }
        String value = new String(raw, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(value)) {
            throw new IOException("INVALID_COMMIT_ROOT");
        }
        return value;
    }

    private static void writeText(DataOutputStream output, String value) throws IOException {
        // The prefix counts UTF-8 bytes, not characters; for example, "é" is written with length
        // 2.
        byte[] raw = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(raw.length);
        output.write(raw);
    }

    private static String readText(DataInputStream input, int maximumBytes) throws IOException {
        int length = input.readInt();
        // Zero is rejected, so decode cannot produce empty text. Negative lengths are stopped
        // here, before readNBytes would see them.
        if (length < 1 || length > maximumBytes) {
            throw new IOException("COMMIT_TEXT_LIMIT");
        }
        byte[] raw = input.readNBytes(length);
        if (raw.length != length) {
            throw new EOFException("truncated text");
        }
        String value = new String(raw, StandardCharsets.UTF_8);
        // Malformed UTF-8 decodes to replacement characters. For example, a lone 0xFF byte becomes
        // U+FFFD, which re-encodes as three bytes (EF BF BD), so the round trip differs and the
        // text is rejected.
        if (!Arrays.equals(raw, value.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("NON_CANONICAL_COMMIT_TEXT");
        }
        return value;
    }
}
