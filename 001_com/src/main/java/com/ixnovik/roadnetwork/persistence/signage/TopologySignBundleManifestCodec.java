/*
 * Serializes a topology-sign bundle manifest to a fixed byte layout and reads it back under strict
 * checks. encode writes the magic, the format version as a 4-byte int, the five component roots in
 * componentRoots order, and then the manifest root, each root as 64 ASCII bytes. decode checks the
 * buffer size, the whole-buffer hash against an expected artifact hash, the schema, the root
 * formats and the stored manifest root. It then reopens the manifest, which recomputes the root,
 * and re-encodes it to demand identical bytes.
 */
package com.ixnovik.roadnetwork.persistence.signage;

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
import java.util.Objects;

/**
 * Deterministic fixed-size encoding of a topology-sign bundle manifest: magic,
 * format version, the five component roots and the manifest root. The envelope
 * holds only hex SHA-256 roots.
 */
public final class TopologySignBundleManifestCodec {
    private static final byte[] MAGIC =
            "DTCBSG01".getBytes(StandardCharsets.US_ASCII);

    /**
     * 8 magic bytes, 4 version bytes and six 64-character roots: 8 + 4 + 384 = 396 bytes.
     */
    public static final int ENCODED_BYTES = MAGIC.length + Integer.BYTES
            + (6 * 64);

    private TopologySignBundleManifestCodec() {}

    public static byte[] encode(TopologySignBundleManifest manifest) {
        Objects.requireNonNull(manifest, "manifest");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(ENCODED_BYTES);
            try (DataOutputStream data = new DataOutputStream(out)) {
                data.write(MAGIC);
                data.writeInt(TopologySignBundleManifest.FORMAT_VERSION);
                // Component roots go first, in componentRoots order, and the manifest root goes
                // last; decode reads them back in the same positions.
                for (String root : manifest.componentRoots()) writeRoot(data, root);
                writeRoot(data, manifest.rootSha256());
            }
            byte[] bytes = out.toByteArray();
            // Catches any change to the layout that the size constant does not reflect.
            if (bytes.length != ENCODED_BYTES) {
                throw new IllegalStateException("topology-sign bundle manifest size drift");
            }
            return bytes;
        } catch (IOException exception) {
            throw new IllegalStateException("topology-sign bundle manifest encoding failed", exception);
        }
    }

    /**
     * Hashes the entire encoded buffer; decode compares this value to its expected artifact root.
     * A null or wrong-length buffer throws IllegalArgumentException.
     */
    public static String artifactSha256(byte[] encoded) {
        requireSize(encoded);
        return CanonicalSha256.bytes(encoded);
    }

    /**
     * Bad caller arguments (wrong size, malformed expected roots) throw IllegalArgumentException;
     * problems in the content throw IOException with a specific code.
     */
    public static TopologySignBundleManifest decode(
            byte[] encoded, String expectedArtifactRoot, String expectedManifestRoot
    ) throws IOException {
        requireSize(encoded);
        requireRoot(expectedArtifactRoot, "expected artifact");
        requireRoot(expectedManifestRoot, "expected manifest");
        // The artifact hash is checked before any parsing, so a buffer with altered bytes is
        // rejected first.
        if (!CanonicalSha256.bytes(encoded).equals(expectedArtifactRoot)) {
            throw new IOException("TOPOLOGY_SIGN_BUNDLE_MANIFEST_ARTIFACT_MISMATCH");
        }
        try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(encoded))) {
            if (!Arrays.equals(data.readNBytes(MAGIC.length), MAGIC)
                    || data.readInt() != TopologySignBundleManifest.FORMAT_VERSION) {
                throw new IOException("TOPOLOGY_SIGN_BUNDLE_MANIFEST_SCHEMA_MISMATCH");
            }
            ArrayList<String> roots = new ArrayList<>(5);
            for (int index = 0; index < 5; index++) roots.add(readRoot(data));
            String persistedRoot = readRoot(data);
            // Rejects any byte after the sixth root.
            if (data.read() != -1) {
                throw new IOException("TRAILING_TOPOLOGY_SIGN_BUNDLE_MANIFEST_BYTES");
            }
            if (!persistedRoot.equals(expectedManifestRoot)) {
                throw new IOException("TOPOLOGY_SIGN_BUNDLE_MANIFEST_ROOT_MISMATCH");
            }
            TopologySignBundleManifest reopened;
            try {
                // reopen recomputes the root from the five component roots, so a stored root that
                // disagrees with them fails here and is rethrown as IOException.
                reopened = TopologySignBundleManifest.reopen(roots, persistedRoot);
            } catch (IllegalArgumentException exception) {
                throw new IOException("INVALID_TOPOLOGY_SIGN_BUNDLE_MANIFEST", exception);
            }
            // Re-encoding must reproduce the input exactly; otherwise the buffer is rejected as
            // non-canonical.
            if (!Arrays.equals(encoded, encode(reopened))) {
                throw new IOException("NON_CANONICAL_TOPOLOGY_SIGN_BUNDLE_MANIFEST");
            }
            return reopened;
        } catch (EOFException exception) {
            throw new IOException("TRUNCATED_TOPOLOGY_SIGN_BUNDLE_MANIFEST", exception);
        }
    }

    private static void writeRoot(DataOutputStream data, String root) throws IOException {
        requireRoot(root, "persisted");
        data.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(DataInputStream data) throws IOException {
        // readNBytes returns a shorter array at end of stream rather than throwing, hence the
        // explicit length check.
        byte[] bytes = data.readNBytes(64);
        if (bytes.length != 64) throw new EOFException("TRUNCATED_ROOT");
        String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("INVALID_TOPOLOGY_SIGN_BUNDLE_ROOT");
        }
        return root;
    }

    private static void requireRoot(String root, String label) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid " + label + " root");
        }
    }

    private static void requireSize(byte[] encoded) {
        if (encoded == null || encoded.length != ENCODED_BYTES) {
            throw new IllegalArgumentException("TOPOLOGY_SIGN_BUNDLE_MANIFEST_SIZE_MISMATCH");
        }
    }
}
