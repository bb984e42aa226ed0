/*
 * Writes a native evidence commit marker to a fixed binary layout and parses that layout back
 * strictly. The layout is: magic bytes, format version, base address, three roots, an entry count,
 * one entry per artifact in enum order, and finally the certificate root. `decode` bounds every
 * length before reading, rebuilds the marker through its validating constructor, and then requires
 * both the recomputed certificate root and a byte-for-byte re-encoding to match the input. As a
 * result, only the canonical encoding of a valid marker is accepted, and every rejection reaches
 * the caller as IOException.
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

final class NativeEvidenceCommitMarkerCodec {
    /**
     * Written right after the magic bytes. Decode rejects any other value as a schema mismatch.
     */
    static final int FORMAT_VERSION = 1;
    /**
     * 64 × 1,024 = 65,536 bytes is the ceiling for an encoded marker, checked on both encode and
     * decode.
     */
    static final long HARD_MAX_MARKER_BYTES = 64L * 1_024L;
    /**
     * The marker's total artifact budget is its own size cap plus the manifest's artifact budget.
     * addExact makes class initialisation fail instead of wrapping if the sum overflows.
     */
    static final long HARD_MAX_TOTAL_ARTIFACT_BYTES = Math.addExact(
            HARD_MAX_MARKER_BYTES,
            NativeEvidenceBundleManifestLimits.HARD_MAX_TOTAL_ARTIFACT_BYTES);

    private static final byte[] MAGIC = "DTCNEC01".getBytes(StandardCharsets.US_ASCII);
    private static final int MAX_TEXT_BYTES = 256;

    private NativeEvidenceCommitMarkerCodec() {
    }

    /**
     * Size worked example: the fixed part is 8 magic + 4 version + 8 seed + five 64-byte roots + 4
     * count + 64 certificate root + (4 + dimension bytes) = 476 + dimension bytes. Each artifact
     * entry adds 4 + (4 + name bytes) + 4 + 128 + 8 = 148 + name bytes.
     */
    static byte[] encode(NativeEvidenceCommitMarker marker) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(2_048);
            DataOutputStream output = new DataOutputStream(bytes);
            output.write(MAGIC);
            output.writeInt(FORMAT_VERSION);
            RoadPlanCommitAddress base = marker.baseAddress();
            output.writeLong(base.worldSeed());
            writeRoot(output, base.worldIdentityRootSha256());
            writeText(output, base.dimension());
            writeRoot(output, base.configurationRootSha256());
            writeRoot(output, base.manifestRootSha256());
            writeRoot(output, marker.baseCertificateRootSha256());
            writeRoot(output, marker.baseMarkerArtifactSha256());
            writeRoot(output, marker.manifestRootSha256());
            // The count is redundant with the fixed enum, but decode uses it to reject markers
            // built for a different artifact set.
            output.writeInt(marker.artifacts().size());
            for (NativeEvidenceCommitArtifact artifact : NativeEvidenceCommitArtifact.values()) {
                NativeEvidenceCommitMarker.ArtifactBinding binding = marker.artifacts().get(artifact);
                output.writeInt(artifact.ordinal());
                writeText(output, artifact.persistentName());
                output.writeInt(binding.artifactFormatVersion());
                writeRoot(output, binding.contentRootSha256());
                writeRoot(output, binding.artifactSha256());
                output.writeLong(binding.length());
            }
            writeRoot(output, marker.certificateRootSha256());
            output.flush();
            byte[] encoded = bytes.toByteArray();
            // The limit can only be checked once the bytes exist. A long dimension or long names
            // can push an otherwise valid marker over 65,536 bytes.
            if (encoded.length > HARD_MAX_MARKER_BYTES) {
                throw new IllegalArgumentException("NATIVE_EVIDENCE_COMMIT_MARKER_SIZE_LIMIT");
            }
            return encoded;
        } catch (IOException e) {
            // Writes go to an in-memory ByteArrayOutputStream, so an IOException here is treated
            // as impossible.
            throw new AssertionError(e);
        }
    }

    static NativeEvidenceCommitMarker decode(byte[] encoded) throws IOException {
        // Rejecting null, inputs shorter than 12 bytes (magic plus version) and inputs over the
        // cap happens before any stream is opened.
        if (encoded == null
                || encoded.length < MAGIC.length + Integer.BYTES
                || encoded.length > HARD_MAX_MARKER_BYTES) {
            throw new IOException("NATIVE_EVIDENCE_COMMIT_MARKER_SIZE_LIMIT");
        }
        try {
            try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded))) {
                // readNBytes returns fewer bytes on short input, so a truncated magic fails the
                // equality test and is reported as a schema mismatch.
                if (!Arrays.equals(input.readNBytes(MAGIC.length), MAGIC)
                        || input.readInt() != FORMAT_VERSION) {
                    throw new IOException("NATIVE_EVIDENCE_COMMIT_SCHEMA_MISMATCH");
                }
                // Java evaluates constructor arguments left to right, so the fields are read in
                // the same order that encode wrote them.
                RoadPlanCommitAddress base = new RoadPlanCommitAddress(
                        input.readLong(),
                        readRoot(input),
                        readText(input, MAX_TEXT_BYTES),
                        readRoot(input),
                        readRoot(input));
                String baseCertificateRoot = readRoot(input);
                String baseMarkerRoot = readRoot(input);
                String manifestRoot = readRoot(input);
                if (input.readInt() != NativeEvidenceCommitArtifact.values().length) {
                    throw new IOException("NATIVE_EVIDENCE_COMMIT_ARTIFACT_COUNT_MISMATCH");
                }
                EnumMap<NativeEvidenceCommitArtifact, NativeEvidenceCommitMarker.ArtifactBinding> artifacts =
                        new EnumMap<>(NativeEvidenceCommitArtifact.class);
                long total = 0L;
                // Each entry must repeat the expected constant's ordinal and persistent name,
                // which fixes entry order to enum order. Names are capped at 64 bytes, tighter
                // than the 256 allowed for the dimension.
                for (NativeEvidenceCommitArtifact expected : NativeEvidenceCommitArtifact.values()) {
                    int ordinal = input.readInt();
                    String logicalName = readText(input, 64);
                    if (ordinal != expected.ordinal()
                            || !logicalName.equals(expected.persistentName())) {
                        throw new IOException("NON_CANONICAL_NATIVE_EVIDENCE_COMMIT_ARTIFACT_ORDER");
                    }
                    int format = input.readInt();
                    if (format < 1 || format > 0xFFFF) {
                        throw new IOException("NATIVE_EVIDENCE_COMMIT_ARTIFACT_FORMAT_LIMIT");
                    }
                    String contentRoot = readRoot(input);
                    String artifactRoot = readRoot(input);
                    long length = input.readLong();
                    // The per-artifact limit is checked before the length is added, so one
                    // oversized entry fails here with a size error.
                    if (length < 1L || length > expected.hardMaximumBytes()) {
                        throw new IOException("NATIVE_EVIDENCE_COMMIT_ARTIFACT_SIZE_LIMIT");
                    }
                    try {
                        total = Math.addExact(total, length);
                    } catch (ArithmeticException e) {
                        throw new IOException("NATIVE_EVIDENCE_COMMIT_TOTAL_ARTIFACT_SIZE_LIMIT", e);
                    }
                    // The running total is checked after each entry, so decoding stops at the
                    // first entry that crosses the combined budget.
                    if (total > HARD_MAX_TOTAL_ARTIFACT_BYTES) {
                        throw new IOException("NATIVE_EVIDENCE_COMMIT_TOTAL_ARTIFACT_SIZE_LIMIT");
                    }
                    artifacts.put(expected, new NativeEvidenceCommitMarker.ArtifactBinding(
                            format, contentRoot, artifactRoot, length));
                }
                String certificateRoot = readRoot(input);
                // After the certificate root, the stream must be exhausted; a single extra byte is
                // rejected.
                if (input.read() != -1) {
                    throw new IOException("TRAILING_NATIVE_EVIDENCE_COMMIT_BYTES");
                }
                // The constructor repeats the manifest and sidecar checks. Any
                // IllegalArgumentException it throws is converted to IOException below.
                NativeEvidenceCommitMarker marker = new NativeEvidenceCommitMarker(
                        base,
                        baseCertificateRoot,
                        baseMarkerRoot,
                        manifestRoot,
                        artifacts);
                // Two final checks follow. The recomputed certificate root catches bindings
                // altered after they were hashed, and re-encoding catches any remaining byte-level
                // variation that parsing tolerated.
                if (!certificateRoot.equals(marker.certificateRootSha256())
                        || !Arrays.equals(encoded, encode(marker))) {
                    throw new IOException("NON_CANONICAL_OR_CORRUPT_NATIVE_EVIDENCE_COMMIT_MARKER");
                }
                return marker;
            }
        } catch (EOFException e) {
            throw new IOException("TRUNCATED_NATIVE_EVIDENCE_COMMIT_MARKER", e);
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw new IOException("INVALID_NATIVE_EVIDENCE_COMMIT_MARKER", e);
        }
    }

    /**
     * Rejects anything that is not SHA-256 form. readRoot reads back exactly 64 ASCII bytes per
     * root.
     */
    private static void writeRoot(DataOutputStream output, String root) throws IOException {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_COMMIT_ROOT");
        }
        output.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A short read becomes EOFException so that decode reports it as truncation. Wrong characters
     * become a corruption error instead.
     */
    private static String readRoot(DataInputStream input) throws IOException {
        byte[] raw = input.readNBytes(64);
        if (raw.length != 64) {
            throw new EOFException("TRUNCATED_NATIVE_EVIDENCE_COMMIT_ROOT");
        }
        String root = new String(raw, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("CORRUPT_NATIVE_EVIDENCE_COMMIT_ROOT");
        }
        return root;
    }

    /**
     * Text is written as an int byte count followed by UTF-8 bytes. Empty text, text over 256
     * bytes and text containing ISO control characters are refused.
     */
    private static void writeText(DataOutputStream output, String value) throws IOException {
        byte[] raw = value.getBytes(StandardCharsets.UTF_8);
        if (raw.length < 1
                || raw.length > MAX_TEXT_BYTES
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("NATIVE_EVIDENCE_COMMIT_TEXT_LIMIT");
        }
        output.writeInt(raw.length);
        output.write(raw);
    }

    /**
     * The length is bounded before reading, so a huge prefix cannot force a large allocation.
     */
    private static String readText(DataInputStream input, int maximumBytes) throws IOException {
        int length = input.readInt();
        if (length < 1 || length > maximumBytes) {
            throw new IOException("NATIVE_EVIDENCE_COMMIT_TEXT_LIMIT");
        }
        byte[] raw = input.readNBytes(length);
        if (raw.length != length) {
            throw new EOFException("TRUNCATED_NATIVE_EVIDENCE_COMMIT_TEXT");
        }
        String value = new String(raw, StandardCharsets.UTF_8);
        // Malformed UTF-8 decodes with replacement characters that re-encode to different bytes.
        // The round-trip comparison therefore rejects any byte sequence that is not the canonical
        // UTF-8 of the returned string.
        if (value.codePoints().anyMatch(Character::isISOControl)
                || !Arrays.equals(raw, value.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("NON_CANONICAL_NATIVE_EVIDENCE_COMMIT_TEXT");
        }
        return value;
    }
}
