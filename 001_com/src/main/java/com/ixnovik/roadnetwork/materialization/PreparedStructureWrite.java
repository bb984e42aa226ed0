/*
 * Ties one block write to a manifest root, a chunk slice root and a part id, each checked on
 * construction.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record PreparedStructureWrite(
        String manifestRootSha256,
        String chunkSliceRootSha256,
        String partId,
        PreparedBlockWrite write) {
    public PreparedStructureWrite {
        if (!CanonicalSha256.isSha256(manifestRootSha256)) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_MANIFEST_ROOT");
        }
        if (!CanonicalSha256.isSha256(chunkSliceRootSha256)) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_CHUNK_SLICE_ROOT");
        }
        // Part ids are 1 to 160 characters of lowercase letters, digits and _ . : / -, so
        // "road/a1" passes but "Road" fails.
        if (partId == null || !partId.matches("[a-z0-9_.:/-]{1,160}")) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_PART_ID");
        }
        Objects.requireNonNull(write, "write");
    }
}
