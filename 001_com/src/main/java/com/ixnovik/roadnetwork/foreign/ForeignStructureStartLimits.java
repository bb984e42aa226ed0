package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Untrusted runtime work and input budgets for one foreign start validation.
 *
 * @param maxPieces hard piece-collection cap
 * @param maxPieceBoundingBoxChecks maximum piece boxes examined separately from collection count
 * @param maxProfileLookups exact-start profile lookups allowed for one transaction
 */
public record ForeignStructureStartLimits(
        int maxPieces,
        int maxPieceBoundingBoxChecks,
        int maxProfileLookups) {

    public static final int BUDGET_VERSION = 1;
    /**
     * These hard caps bound every configured limit. Observations and receipts are checked against
     * them too.
     */
    public static final int HARD_MAX_PIECES = 4096;
    public static final int HARD_MAX_PIECE_BOUNDING_BOX_CHECKS = 4096;
    /**
     * At most one profile lookup is allowed per transaction. Zero is also accepted.
     */
    public static final int HARD_MAX_PROFILE_LOOKUPS = 1;

    public ForeignStructureStartLimits {
        // Zero is valid for every limit. Out-of-range values throw rather than being clamped.
        if (maxPieces < 0
                || maxPieces > HARD_MAX_PIECES
                || maxPieceBoundingBoxChecks < 0
                || maxPieceBoundingBoxChecks > HARD_MAX_PIECE_BOUNDING_BOX_CHECKS
                || maxProfileLookups < 0
                || maxProfileLookups > HARD_MAX_PROFILE_LOOKUPS) {
            throw new IllegalArgumentException(
                    "FOREIGN_STRUCTURE_START_LIMIT_OUT_OF_RANGE");
        }
    }

    public static ForeignStructureStartLimits hardLimits() {
        return new ForeignStructureStartLimits(
                HARD_MAX_PIECES,
                HARD_MAX_PIECE_BOUNDING_BOX_CHECKS,
                HARD_MAX_PROFILE_LOOKUPS);
    }

    /** Smaller defaults for naturally generated chunk starts. */
    public static ForeignStructureStartLimits naturalChunkDefaults() {
        return new ForeignStructureStartLimits(512, 512, 1);
    }

    /**
     * BUDGET_VERSION is hashed first, so a change in accounting semantics changes the root even
     * when all three limits are equal.
     */
    public String canonicalSha256() {
        return new CanonicalSha256("dtc-road-network:foreign-structure-start-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxPieces)
                .put(maxPieceBoundingBoxChecks)
                .put(maxProfileLookups)
                .finish();
    }
}
