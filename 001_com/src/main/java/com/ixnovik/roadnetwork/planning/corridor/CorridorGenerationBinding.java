/*
 * Ties one corridor query to a world seed, world identity, generation, dimension and topology, and
 * hashes these into one root.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * World and generation context that one coarse corridor query is bound to, hashed into a single root.
 */
public record CorridorGenerationBinding(
        long worldSeed,
        String worldIdentityRootSha256,
        String generationRootSha256,
        String dimension,
        String topologyRootSha256
) {
    /**
     * All three roots must pass CanonicalSha256.isSha256. The dimension uses the same pattern as
     * the terrain snapshot, so the two can later be compared with equals.
     */
    public CorridorGenerationBinding {
        requireRoot(worldIdentityRootSha256, "worldIdentityRootSha256");
        requireRoot(generationRootSha256, "generationRootSha256");
        requireRoot(topologyRootSha256, "topologyRootSha256");
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_CORRIDOR_BINDING_DIMENSION");
        }
    }

    /**
     * The root is recomputed on every call in a fixed field order. Reordering the puts changes
     * every binding root and every input root built on it.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:corridor-generation-binding:v1")
                .put(this.worldSeed).put(this.worldIdentityRootSha256).put(this.generationRootSha256)
                .put(this.dimension).put(this.topologyRootSha256).finish();
    }

    private static void requireRoot(final String value, final String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_CORRIDOR_BINDING_ROOT:" + name);
        }
    }
}
