/*
 * Identifies a road plan commit by world seed, world identity root, dimension, configuration root
 * and manifest root. The constructor validates the three roots and the dimension, from copies a
 * manifest's matching fields, and identityDigest hashes every field except the manifest root.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * The address of a road plan commit.  Registry names and versions are
 * deliberately absent.
 */
public record RoadPlanCommitAddress(long worldSeed,
                                    String worldIdentityRootSha256,
                                    String dimension,
                                    String configurationRootSha256,
                                    String manifestRootSha256) {

    public RoadPlanCommitAddress {
        requireRoot(worldIdentityRootSha256, "worldIdentityRootSha256");
        // Dimension must be namespace:path using lowercase letters, digits, underscore, dot and
        // hyphen, with a slash allowed only in the path, at most 256 characters. For example,
        // "alpha:beta/gamma" passes, while "Alpha:beta" and "alpha" throw.
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_COMMIT_DIMENSION");
        }
        requireRoot(configurationRootSha256, "configurationRootSha256");
        requireRoot(manifestRootSha256, "manifestRootSha256");
    }

    public static RoadPlanCommitAddress from(RoadPlanManifest manifest) {
        Objects.requireNonNull(manifest, "manifest");
        return new RoadPlanCommitAddress(manifest.worldSeed(), manifest.worldIdentityRootSha256(),
                manifest.dimension(), manifest.configurationRootSha256(),
                manifest.rootSha256());
    }

    /**
     * Hashes seed, world identity root, dimension and configuration root in that order under a
     * fixed domain tag; addresses that differ only in manifest root give the same digest.
     */
    public String identityDigest() {
        return new CanonicalSha256("dtc-road-network:commit-address:v1")
                .put(worldSeed).put(worldIdentityRootSha256).put(dimension)
                .put(configurationRootSha256).finish();
    }

    private static void requireRoot(String root, String name) {
        if (!CanonicalSha256.isSha256(root))
            throw new IllegalArgumentException("INVALID_COMMIT_ROOT:" + name);
    }
}
