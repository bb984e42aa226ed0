/*
 * Encodes a deferred chunk marker into a fixed binary layout and decodes it back under strict
 * checks. The layout is a magic prefix, an int version, the dimension as modified UTF-8, chunk X
 * and Z as ints, then five 64-byte ASCII roots: the four marker roots and the marker's own digest.
 * decode rejects a wrong size, magic or version, invalid field values, trailing bytes and a digest
 * that does not match the recomputed one. decodeExact also requires the result to equal an
 * expected marker.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * Schema-versioned deferred chunk marker. A marker binds a dimension, a chunk position and the
 * SHA-256 roots of the world identity, cities index, road plan and chunk slice.
 */
final class DeferredCurrentChunkMarkerCodec {
    /**
     * Fixed prefix compared byte for byte on decode.
     */
    private static final byte[] MAGIC = "DTCRPEND1".getBytes(StandardCharsets.US_ASCII);
    private static final int VERSION = 1;
    /**
     * Upper size bound checked both after encoding and before decoding. The largest valid marker
     * is 471 bytes: 9 magic, 4 version, 2 + 128 dimension, 8 coordinates and 320 for five roots.
     */
    private static final int MAX_BYTES = 512;

    private DeferredCurrentChunkMarkerCodec() {}

    record Marker(
            String dimension,
            int chunkX,
            int chunkZ,
            String worldIdentityRootSha256,
            String citiesIndexRootSha256,
            String roadPlanRootSha256,
            String chunkSliceRootSha256) {
        /**
         * Chunk coordinates are not range-checked; only the dimension pattern and length and the
         * four roots are validated.
         */
        Marker {
            if (dimension == null || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || dimension.length() > 128
                    || !CanonicalSha256.isSha256(worldIdentityRootSha256)
                    || !CanonicalSha256.isSha256(citiesIndexRootSha256)
                    || !CanonicalSha256.isSha256(roadPlanRootSha256)
                    || !CanonicalSha256.isSha256(chunkSliceRootSha256)) {
                throw new IllegalArgumentException("INVALID_DEFERRED_CURRENT_CHUNK_MARKER");
            }
        }

        /**
         * Digest over the version and every field, stored as the last root on encode and
         * recomputed on decode to detect altered bytes.
         */
        String rootSha256() {
            return new CanonicalSha256("dtc-road-network:deferred-current-chunk-marker:v1")
                    .put((long) VERSION)
                    .put(dimension)
                    .put(chunkX)
                    .put(chunkZ)
                    .put(worldIdentityRootSha256)
                    .put(citiesIndexRootSha256)
                    .put(roadPlanRootSha256)
                    .put(chunkSliceRootSha256)
                    .finish();
        }

        /**
         * Fixed to false for every marker, whatever its fields.
         */
        boolean materializationAuthorized() {
            return false;
        }

        boolean completionPublished() {
            return false;
        }
    }

    static byte[] encode(final Marker marker) {
        Objects.requireNonNull(marker, "marker");
        try {
            final ByteArrayOutputStream buffer = new ByteArrayOutputStream(MAX_BYTES);
            final DataOutputStream out = new DataOutputStream(buffer);
            out.write(MAGIC);
            out.writeInt(VERSION);
            // writeUTF adds a 2-byte length prefix, and the dimension pattern allows only ASCII,
            // so each character takes one byte.
            out.writeUTF(marker.dimension());
            out.writeInt(marker.chunkX());
            out.writeInt(marker.chunkZ());
            writeRoot(out, marker.worldIdentityRootSha256());
            writeRoot(out, marker.citiesIndexRootSha256());
            writeRoot(out, marker.roadPlanRootSha256());
            writeRoot(out, marker.chunkSliceRootSha256());
            writeRoot(out, marker.rootSha256());
            out.flush();
            final byte[] bytes = buffer.toByteArray();
            if (bytes.length > MAX_BYTES) {
                throw new IllegalStateException("MARKER_TOO_LARGE");
            }
            return bytes;
        } catch (final IOException impossible) {
            throw new AssertionError(impossible);
        }
    }

    static Marker decode(final byte[] bytes) throws IOException {
        // The minimum is magic plus the version int; shorter input cannot hold a schema header.
        if (bytes == null || bytes.length < MAGIC.length + 4 || bytes.length > MAX_BYTES) {
            throw new IOException("INVALID_DEFERRED_MARKER_SIZE");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // readNBytes returns fewer bytes at end of input, which then fails the equality check
            // rather than throwing.
            if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC) || in.readInt() != VERSION) {
                throw new IOException("INVALID_DEFERRED_MARKER_SCHEMA");
            }
            final Marker marker = new Marker(
                    in.readUTF(),
                    in.readInt(),
                    in.readInt(),
                    readRoot(in),
                    readRoot(in),
                    readRoot(in),
                    readRoot(in));
            final String storedRoot = readRoot(in);
            // read() returning anything other than -1 means trailing bytes, which are rejected
            // like a digest mismatch.
            if (in.read() != -1 || !storedRoot.equals(marker.rootSha256())) {
                throw new IOException("DEFERRED_MARKER_ROOT_MISMATCH");
            }
            return marker;
        } catch (final IllegalArgumentException invalid) {
            throw new IOException("INVALID_DEFERRED_MARKER_CONTENT", invalid);
        }
    }

    /**
     * Record equality compares all seven fields, so any difference in dimension, coordinates or
     * roots is rejected.
     */
    static Marker decodeExact(final byte[] bytes,
                              final Marker expected) throws IOException {
        Objects.requireNonNull(expected, "expected marker identity");
        final Marker decoded = decode(bytes);
        if (!decoded.equals(expected)) {
            throw new IOException("DEFERRED_MARKER_IDENTITY_MISMATCH");
        }
        return decoded;
    }

    /**
     * Writes the root with no length prefix. readRoot reads exactly 64 bytes, so a root
     * round-trips only if it is 64 ASCII characters.
     */
    private static void writeRoot(final DataOutputStream out,
                                  final String root) throws IOException {
        out.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads one fixed 64-byte root and throws on a short read instead of returning a partial
     * string.
     */
    private static String readRoot(final DataInputStream in) throws IOException {
        final byte[] bytes = in.readNBytes(64);
        if (bytes.length != 64) {
            throw new IOException("TRUNCATED_DEFERRED_MARKER_ROOT");
        }
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
