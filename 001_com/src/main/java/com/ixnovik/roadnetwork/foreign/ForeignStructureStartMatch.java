package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Foreign-owned match for one dimension, structure, exact start chunk, and bounds.
 *
 * @param structureId runtime structure identity
 * @param dimension foreign dimension identifier
 * @param startChunk exact start chunk claimed by the foreign model
 * @param boundingBox inclusive block bounds of the start
 * @param pieceCount non-empty piece count
 * @param pieceGeometryRootSha256 piece geometry root
 * @param normalizedPieceGeometryRootSha256 normalized piece geometry root
 * @param profileSha256 selected foreign profile root
 * @param profileRegistrySha256 exact foreign registry root used to select the profile
 * @param observationRootSha256 authenticated copied-observation root
 */
public record ForeignStructureStartMatch(
        ResourceId structureId,
        ResourceId dimension,
        ChunkKey startChunk,
        BlockBox boundingBox,
        int pieceCount,
        String pieceGeometryRootSha256,
        String normalizedPieceGeometryRootSha256,
        String profileSha256,
        String profileRegistrySha256,
        String observationRootSha256) {

    /**
     * An accepted match must have between 1 and 4096 pieces. This excludes both empty starts and
     * the 4097 overflow count an observation can carry.
     */
    public ForeignStructureStartMatch {
        Objects.requireNonNull(structureId, "structureId");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(startChunk, "startChunk");
        Objects.requireNonNull(boundingBox, "boundingBox");
        // Every root must be a well-formed SHA-256 string. Nothing is recomputed here, so the
        // roots are not checked against the other fields.
        if (pieceCount < 1
                || pieceCount > 4096
                || !CanonicalSha256.isSha256(pieceGeometryRootSha256)
                || !CanonicalSha256.isSha256(normalizedPieceGeometryRootSha256)
                || !CanonicalSha256.isSha256(profileSha256)
                || !CanonicalSha256.isSha256(profileRegistrySha256)
                || !CanonicalSha256.isSha256(observationRootSha256)) {
            throw new IllegalArgumentException("INVALID_FOREIGN_STRUCTURE_MATCH");
        }
    }
}
