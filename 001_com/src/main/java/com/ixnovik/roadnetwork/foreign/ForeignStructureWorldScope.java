/*
 * Binds a world seed to a world identity root and hashes the pair into one scope digest.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * World seed and world identity root that scope foreign structure captures.
 */
public record ForeignStructureWorldScope(long worldSeed, String worldIdentityRootSha256) {
    public ForeignStructureWorldScope {
        // Any root that CanonicalSha256 does not accept as a SHA-256 value fails construction, so
        // every scope holds a well-formed root.
        if (!CanonicalSha256.isSha256(worldIdentityRootSha256)) {
            throw new IllegalArgumentException("INVALID_FOREIGN_STRUCTURE_WORLD_ROOT");
        }
    }

    public String rootSha256() {
        // The seed is fed before the root under a fixed label, and reordering these puts changes
        // the digest.
        return new CanonicalSha256("dtc-road-network:foreign-structure-world-scope:v1")
                .put(worldSeed)
                .put(worldIdentityRootSha256)
                .finish();
    }
}
