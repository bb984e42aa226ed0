/*
 * Holds the sanitized facts read from a foreign structure start together with a digest over them,
 * and cannot be built unless that digest matches. create derives the digest with calculateRoot and
 * passes it to the canonical constructor. That constructor checks the field rules, recomputes the
 * same digest and compares the two. A record built directly with a stale or altered root therefore
 * throws STRUCTURE_OBSERVATION_ROOT_MISMATCH.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

/** Sanitized metadata and piece-geometry roots observed from a foreign structure start. */
public record ForeignStructureStartObservation(State state, Optional<String> registeredStructureId,
                                               String dimension, ChunkKey startChunk, Optional<BlockBox> boundingBox,
                                               int pieceCount, int examinedPieceBoundingBoxes,
                                               String pieceGeometryRootSha256, String normalizedPieceGeometryRootSha256,
                                               String observationRootSha256) {
    /**
     * Upper bound, in chars as counted by String.length, for the registered ID and dimension
     * texts.
     */
    public static final int MAX_RUNTIME_ID_CHARS = 2048;

    public ForeignStructureStartObservation {
        Objects.requireNonNull(state, "state");
        registeredStructureId = Objects.requireNonNull(
                registeredStructureId, "registeredStructureId");
        registeredStructureId.ifPresent(value -> requireBoundedText(
                value, "registeredStructureId"));
        // The returned value is the input unchanged; the assignment only routes it through the
        // check.
        dimension = requireBoundedText(dimension, "dimension");
        Objects.requireNonNull(startChunk, "startChunk");
        boundingBox = Objects.requireNonNull(boundingBox, "boundingBox");
        // pieceCount may reach 4097 while examined boxes stop at 4096. For example, 4097 pieces
        // with 4096 examined passes this check but cannot be VALID below, because VALID needs
        // every piece examined.
        if (pieceCount < 0
                || pieceCount > 4097
                || examinedPieceBoundingBoxes < 0
                || examinedPieceBoundingBoxes > 4096
                || examinedPieceBoundingBoxes > pieceCount) {
            throw new IllegalArgumentException(
                    "INVALID_FOREIGN_STRUCTURE_OBSERVATION_COUNTS");
        }
        // A VALID observation must name its structure, carry a box, have at least one piece and
        // have examined every piece's box. Other states may leave any of these out.
        if (state == State.VALID
                && (registeredStructureId.isEmpty()
                        || boundingBox.isEmpty()
                        || pieceCount < 1
                        || examinedPieceBoundingBoxes != pieceCount)) {
            throw new IllegalArgumentException(
                    "INCOMPLETE_VALID_STRUCTURE_OBSERVATION");
        }
        if (!CanonicalSha256.isSha256(pieceGeometryRootSha256)
                || !CanonicalSha256.isSha256(
                        normalizedPieceGeometryRootSha256)
                || !CanonicalSha256.isSha256(observationRootSha256)) {
            throw new IllegalArgumentException(
                    "INVALID_STRUCTURE_OBSERVATION_ROOT");
        }
        // Recomputing the root from the fields ties the stored digest to them, so any single
        // changed field yields a different expected value.
        String expected = calculateRoot(
                state, registeredStructureId, dimension, startChunk,
                boundingBox, pieceCount, examinedPieceBoundingBoxes,
                pieceGeometryRootSha256,
                normalizedPieceGeometryRootSha256);
        if (!expected.equals(observationRootSha256)) {
            throw new IllegalArgumentException(
                    "STRUCTURE_OBSERVATION_ROOT_MISMATCH");
        }
    }

    /**
     * Computes the root first so that the canonical constructor's recomputation matches it; all
     * the field checks still run there.
     */
    public static ForeignStructureStartObservation create(
            State state, Optional<String> registeredStructureId, String dimension,
            ChunkKey startChunk, Optional<BlockBox> boundingBox, int pieceCount,
            int examinedPieceBoundingBoxes,
            String pieceGeometryRootSha256,
            String normalizedPieceGeometryRootSha256) {
        String root = calculateRoot(
                state, registeredStructureId, dimension, startChunk,
                boundingBox, pieceCount, examinedPieceBoundingBoxes,
                pieceGeometryRootSha256,
                normalizedPieceGeometryRootSha256);
        return new ForeignStructureStartObservation(
                state, registeredStructureId, dimension, startChunk,
                boundingBox, pieceCount, examinedPieceBoundingBoxes,
                pieceGeometryRootSha256,
                normalizedPieceGeometryRootSha256, root);
    }

    private static String calculateRoot(
            State state, Optional<String> registeredStructureId, String dimension,
            ChunkKey startChunk, Optional<BlockBox> boundingBox, int pieceCount,
            int examinedPieceBoundingBoxes,
            String pieceGeometryRootSha256,
            String normalizedPieceGeometryRootSha256) {
        // The tag, field order and sentinel texts define the root. Changing any of them changes
        // every observation root, and with it the receipt and capture digests built from it.
        CanonicalSha256 writer = new CanonicalSha256(
                "dtc-road-network:foreign-structure-start-observation:v2")
                .put(state.name())
                .put(registeredStructureId.orElse("<unregistered>"))
                .put(dimension).put(startChunk.x()).put(startChunk.z())
                .put(boundingBox.isPresent());
        // The presence flag written just before the six optional coordinates makes absent and
        // present boxes write different sequences.
        boundingBox.ifPresent(box -> writer.put(box.minX()).put(box.minY())
                .put(box.minZ()).put(box.maxX()).put(box.maxY())
                .put(box.maxZ()));
        return writer.put(pieceCount).put(examinedPieceBoundingBoxes)
                .put(pieceGeometryRootSha256)
                .put(normalizedPieceGeometryRootSha256).finish();
    }

    /**
     * Rejects null, blank text, text longer than MAX_RUNTIME_ID_CHARS, and text containing any ISO
     * control code point such as a tab or newline. Otherwise it returns the value as given.
     */
    private static String requireBoundedText(String value, String field) {
        Objects.requireNonNull(value, field);
        if (value.isBlank() || value.length() > MAX_RUNTIME_ID_CHARS
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(
                    field + " must be bounded printable text");
        }
        return value;
    }

    /**
     * Only VALID passes verification; the verifier maps each other state to a failure outcome.
     */
    public enum State { VALID, INVALID_START, EMPTY_PIECES, PIECE_LIMIT_EXCEEDED,
        INVALID_PIECE, STRUCTURE_REGISTRY_MISSING, UNREGISTERED_STRUCTURE,
        INVALID_IDENTIFIER, INVALID_BOUNDING_BOX, PUBLIC_API_FAILURE }
}
