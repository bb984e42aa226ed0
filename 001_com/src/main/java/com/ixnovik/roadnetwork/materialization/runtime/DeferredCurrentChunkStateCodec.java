/*
 * Serializes and parses the persisted state of one deferred current-chunk write marker in a fixed
 * layout: magic, version int, phase byte, attempt-count int, 64-byte attempted-write root,
 * length-prefixed marker bytes, and a trailing 64-byte root hashed over the other fields. Both
 * encode and decode build a State, so every accepted value satisfies the phase rules. Decode
 * recomputes the trailing root to reject altered fields and refuses any bytes after it.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Codec for the state of one deferred current-chunk write marker. */
final class DeferredCurrentChunkStateCodec {
    private static final byte[] MAGIC = "DTCRSTATE4".getBytes(StandardCharsets.US_ASCII);
    private static final int VERSION = 4;
    /**
     * Caps the embedded marker. With the 151 fixed bytes around it (10 magic, 4 version, 1 phase,
     * 4 count, 64 attempted root, 4 length, 64 trailing root), a 512-byte marker gives 663 bytes,
     * inside MAX_BYTES.
     */
    private static final int MAX_MARKER_BYTES = 512;
    private static final int MAX_BYTES = 704;

    private DeferredCurrentChunkStateCodec() {
    }

    enum Phase {
        PENDING(1),
        APPLIED_RECHECK(2);

        private final int code;

        Phase(int code) {
            this.code = code;
        }

        /**
         * Maps a stored phase byte back to its constant. Any value other than 1 or 2, including 0,
         * throws an IOException, so decode reports it as bad input.
         */
        private static Phase fromCode(int code) throws java.io.IOException {
            for (Phase phase : values()) {
                if (phase.code == code) {
                    return phase;
                }
            }
            throw new java.io.IOException("UNKNOWN_DEFERRED_CHUNK_PHASE");
        }
    }

    record State(Phase phase, DeferredCurrentChunkMarkerCodec.Marker marker,
            int writesAttempted, String attemptedWriteRootSha256) {
        /**
         * PENDING needs zero attempts and exactly the empty attempted-write root. APPLIED_RECHECK
         * needs 1 to 4096 attempts and any other valid root. For example, PENDING with
         * writesAttempted 3 throws, and so does APPLIED_RECHECK with the empty root.
         */
        State {
            Objects.requireNonNull(phase, "phase");
            Objects.requireNonNull(marker, "marker");
            if (!CanonicalSha256.isSha256(attemptedWriteRootSha256)) {
                throw new IllegalArgumentException("INVALID_ATTEMPTED_WRITE_ROOT");
            }
            if (phase == Phase.PENDING && (writesAttempted != 0
                    || !CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(
                    attemptedWriteRootSha256))
                    || phase == Phase.APPLIED_RECHECK
                    && (writesAttempted < 1 || writesAttempted > 4_096
                    || CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(
                    attemptedWriteRootSha256))) {
                throw new IllegalArgumentException("INVALID_DEFERRED_WRITER_ATTRIBUTION");
            }
        }

        /**
         * Domain-separated digest over the version, phase code, attempt count, attempted root and
         * the marker's own root. Changing any of these fields changes the value that decode
         * compares with the stored trailing root.
         */
        String rootSha256() {
            return new CanonicalSha256("dtc-road-network:deferred-current-chunk-state:v4")
                    .put((long) VERSION).put(phase.code).put(writesAttempted)
                    .put(attemptedWriteRootSha256).put(marker.rootSha256()).finish();
        }

        boolean completionPublished() { return false; }
    }

    static byte[] encode(State state) {
        Objects.requireNonNull(state, "state");
        byte[] marker = DeferredCurrentChunkMarkerCodec.encode(state.marker());
        // The marker is encoded first, so an oversized marker fails before any output is built.
        // Decode enforces the same bound.
        if (marker.length > MAX_MARKER_BYTES) {
            throw new IllegalArgumentException("DEFERRED_CHUNK_MARKER_TOO_LARGE");
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(MAX_BYTES);
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.write(MAGIC);
            stream.writeInt(VERSION);
            stream.writeByte(state.phase().code);
            stream.writeInt(state.writesAttempted());
            stream.write(state.attemptedWriteRootSha256().getBytes(StandardCharsets.US_ASCII));
            stream.writeInt(marker.length);
            stream.write(marker);
            stream.write(state.rootSha256().getBytes(StandardCharsets.US_ASCII));
            stream.flush();
            byte[] encoded = bytes.toByteArray();
            if (encoded.length > MAX_BYTES) {
                throw new IllegalArgumentException("DEFERRED_CHUNK_STATE_TOO_LARGE");
            }
            return encoded;
        } catch (java.io.IOException exception) {
            // Both streams write only to memory, so an IOException is not expected here and is
            // raised as an AssertionError instead of being declared.
            throw new AssertionError(exception);
        }
    }

    static State decode(byte[] encoded) throws java.io.IOException {
        // 152 bytes is the smallest accepted input: all fixed fields plus a one-byte marker.
        // Lengths outside 152..704 are rejected before any field is read.
        if (encoded == null || encoded.length < MAGIC.length + 4 + 1 + 4
                + 64 + 4 + 1 + 64 || encoded.length > MAX_BYTES) {
            throw new java.io.IOException("INVALID_DEFERRED_CHUNK_STATE_SIZE");
        }
        try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(encoded))) {
            if (!java.util.Arrays.equals(stream.readNBytes(MAGIC.length), MAGIC)
                    || stream.readInt() != VERSION) {
                throw new java.io.IOException("INVALID_DEFERRED_CHUNK_STATE_SCHEMA");
            }
            Phase phase = Phase.fromCode(stream.readUnsignedByte());
            int writesAttempted = stream.readInt();
            String attemptedRoot = new String(stream.readNBytes(64), StandardCharsets.US_ASCII);
            int markerLength = stream.readInt();
            // available() on this in-memory stream is the exact remaining count. Subtracting 64
            // ensures the trailing root still fits after the marker. A zero-length marker is also
            // refused.
            if (markerLength < 1 || markerLength > MAX_MARKER_BYTES
                    || markerLength > stream.available() - 64) {
                throw new java.io.IOException("INVALID_DEFERRED_CHUNK_MARKER_LENGTH");
            }
            byte[] marker = stream.readNBytes(markerLength);
            if (marker.length != markerLength) {
                throw new java.io.IOException("TRUNCATED_DEFERRED_CHUNK_MARKER");
            }
            State state;
            // Rejections raised while building the State surface as IOException, so callers handle
            // a single failure type.
            try {
                state = new State(phase,
                        DeferredCurrentChunkMarkerCodec.decode(marker),
                        writesAttempted, attemptedRoot);
            } catch (IllegalArgumentException exception) {
                throw new java.io.IOException("INVALID_DEFERRED_WRITER_ATTRIBUTION", exception);
            }
            byte[] expected = stream.readNBytes(64);
            // Exactly 64 root bytes must remain, followed by end of input. For example, one extra
            // byte after the root makes read() return it instead of -1, and the state is rejected.
            if (expected.length != 64 || stream.read() != -1
                    || !state.rootSha256().equals(new String(expected, StandardCharsets.US_ASCII))) {
                throw new java.io.IOException("DEFERRED_CHUNK_STATE_ROOT_MISMATCH");
            }
            return state;
        }
    }

    /**
     * Decodes as above, then also requires the stored phase and marker to equal the caller's. A
     * well-formed state recorded for another marker or phase is refused.
     */
    static State decodeExact(byte[] encoded, Phase phase,
            DeferredCurrentChunkMarkerCodec.Marker expectedMarker) throws java.io.IOException {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(expectedMarker, "expected marker");
        State state = decode(encoded);
        if (state.phase() != phase || !state.marker().equals(expectedMarker)) {
            throw new java.io.IOException("DEFERRED_CHUNK_STATE_IDENTITY_MISMATCH");
        }
        return state;
    }
}
