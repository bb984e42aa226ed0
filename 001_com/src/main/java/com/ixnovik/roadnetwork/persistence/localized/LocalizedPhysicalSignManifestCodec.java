/*
 * Serializes a LocalizedPhysicalSignManifest to an exact 1288-byte big-endian layout and reads it
 * back. The layout is magic, version, 18 ASCII roots, 13 ints, one long and the manifest digest.
 * Decoding is strict: the whole-byte hash must match the caller's artifact hash, the stored digest
 * must match the caller's manifest root, the constructor re-derives and rechecks that digest, and
 * the bytes must re-encode identically. Any failure after the size and argument checks becomes an
 * IOException with a fixed code.
 */
package com.ixnovik.roadnetwork.persistence.localized;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public final class LocalizedPhysicalSignManifestCodec {
    /**
     * Eight ASCII bytes that open every encoding and are compared byte-for-byte on decode.
     */
    private static final byte[] MAGIC = "DTCLPS01".getBytes(StandardCharsets.US_ASCII);
    /**
     * 8 magic + 4 version + 18 × 64 roots (1152) + 13 × 4 ints (52) + 8 work units + 64 digest =
     * 1288.
     */
    public static final int ENCODED_BYTES = 1288;

    private LocalizedPhysicalSignManifestCodec() {
    }

    /**
     * Writes fields in the same order that decode reads them. The stream is closed before
     * toByteArray, so all bytes are flushed.
     */
    public static byte[] encode(LocalizedPhysicalSignManifest manifest) {
        if (manifest == null) {
            throw new IllegalArgumentException("missing localized physical-sign manifest");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(ENCODED_BYTES);
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.write(MAGIC);
                out.writeInt(manifest.formatVersion());
                for (String root : manifest.roots()) {
                    writeRoot(out, root);
                }
                out.writeInt(manifest.signCount());
                out.writeInt(manifest.targetCount());
                out.writeInt(manifest.physicalPlanCount());
                out.writeInt(manifest.authorizationCount());
                out.writeInt(manifest.panelCount());
                out.writeInt(manifest.lineCount());
                out.writeInt(manifest.runtimeTextCodePoints());
                out.writeInt(manifest.structureCellCount());
                out.writeInt(manifest.probeCellCount());
                out.writeInt(manifest.chunkCount());
                out.writeInt(manifest.verifiedStructureCellCount());
                out.writeInt(manifest.verifiedChunkCount());
                out.writeInt(manifest.evidenceLookupCount());
                out.writeLong(manifest.verificationWorkUnits());
                writeRoot(out, manifest.rootSha256());
            }
            byte[] encoded = bytes.toByteArray();
            // Catches any root whose ASCII form is not 64 bytes, or any added or removed field,
            // because each changes the total length.
            if (encoded.length != ENCODED_BYTES) {
                throw new IllegalStateException("localized physical-sign manifest size drift");
            }
            return encoded;
        } catch (IOException exception) {
            throw new IllegalStateException("localized physical-sign manifest encoding failed", exception);
        }
    }

    /**
     * Hash of the full encoding, which is what a caller later passes to decode as
     * expectedArtifactSha256. A wrong-length or null array fails with IllegalArgumentException.
     */
    public static String artifactSha256(byte[] bytes) {
        requireSize(bytes);
        return CanonicalSha256.bytes(bytes);
    }

    /**
     * Size and argument problems throw IllegalArgumentException. Content problems throw
     * IOException.
     */
    public static LocalizedPhysicalSignManifest decode(
            byte[] bytes,
            String expectedArtifactSha256,
            String expectedManifestRootSha256) throws IOException {
        requireSize(bytes);
        requireRoot(expectedArtifactSha256, "expected artifact");
        requireRoot(expectedManifestRootSha256, "expected manifest");
        // The whole-artifact hash is checked before any parsing, so bytes that differ from what
        // the caller expects are rejected without being interpreted.
        if (!CanonicalSha256.bytes(bytes).equals(expectedArtifactSha256)) {
            throw new IOException("LOCALIZED_PHYSICAL_SIGN_MANIFEST_ARTIFACT_MISMATCH");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            byte[] magic = in.readNBytes(MAGIC.length);
            int version = in.readInt();
            if (!Arrays.equals(magic, MAGIC)
                    || version != LocalizedPhysicalSignManifest.FORMAT_VERSION) {
                throw new IOException("LOCALIZED_PHYSICAL_SIGN_MANIFEST_SCHEMA_MISMATCH");
            }
            ArrayList<String> roots = new ArrayList<>(18);
            for (int index = 0; index < 18; index++) {
                roots.add(readRoot(in));
            }
            int signCount = in.readInt();
            int targetCount = in.readInt();
            int physicalPlanCount = in.readInt();
            int authorizationCount = in.readInt();
            int panelCount = in.readInt();
            int lineCount = in.readInt();
            int runtimeTextCodePoints = in.readInt();
            int structureCellCount = in.readInt();
            int probeCellCount = in.readInt();
            int chunkCount = in.readInt();
            int verifiedStructureCellCount = in.readInt();
            int verifiedChunkCount = in.readInt();
            int evidenceLookupCount = in.readInt();
            long workUnits = in.readLong();
            String root = readRoot(in);
            // Requires the stream to be exhausted and the stored digest to equal the caller's
            // expected manifest root, before the constructor recomputes it from the fields.
            if (in.read() != -1 || !root.equals(expectedManifestRootSha256)) {
                throw new IOException("LOCALIZED_PHYSICAL_SIGN_MANIFEST_ROOT_MISMATCH");
            }
            LocalizedPhysicalSignManifest manifest;
            // Passing the stored root makes the constructor fail if the fields do not hash to it.
            // Its IllegalArgumentException is wrapped so that callers see only IOException for bad
            // content.
            try {
                manifest = new LocalizedPhysicalSignManifest(
                        roots,
                        signCount,
                        targetCount,
                        physicalPlanCount,
                        authorizationCount,
                        panelCount,
                        lineCount,
                        runtimeTextCodePoints,
                        structureCellCount,
                        probeCellCount,
                        chunkCount,
                        verifiedStructureCellCount,
                        verifiedChunkCount,
                        evidenceLookupCount,
                        workUnits,
                        root);
            } catch (IllegalArgumentException exception) {
                throw new IOException("INVALID_LOCALIZED_PHYSICAL_SIGN_MANIFEST", exception);
            }
            // Round-trip check: the decoded manifest must encode back to exactly the input bytes,
            // so only the canonical form is accepted.
            if (!Arrays.equals(bytes, encode(manifest))) {
                throw new IOException("NON_CANONICAL_LOCALIZED_PHYSICAL_SIGN_MANIFEST");
            }
            return manifest;
        } catch (EOFException exception) {
            throw new IOException("TRUNCATED_LOCALIZED_PHYSICAL_SIGN_MANIFEST", exception);
        }
    }

    private static void writeRoot(DataOutputStream out, String root) throws IOException {
        requireRoot(root, "manifest field");
        out.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * readNBytes returns fewer than 64 bytes at end of input instead of throwing, so the length
     * check turns that case into an EOFException.
     */
    private static String readRoot(DataInputStream in) throws IOException {
        byte[] bytes = in.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException("truncated root");
        }
        String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("INVALID_LOCALIZED_PHYSICAL_SIGN_MANIFEST_ROOT");
        }
        return root;
    }

    /**
     * Null and every length other than 1288 are rejected up front, for both hashing and decoding.
     */
    private static void requireSize(byte[] bytes) {
        if (bytes == null || bytes.length != ENCODED_BYTES) {
            throw new IllegalArgumentException("LOCALIZED_PHYSICAL_SIGN_MANIFEST_SIZE");
        }
    }

    private static void requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + label + " root");
        }
    }
}
