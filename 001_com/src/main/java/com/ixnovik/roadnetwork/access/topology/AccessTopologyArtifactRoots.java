/*
 * Pairs the access set root with the access artifact root, checks both are lowercase SHA-256
 * strings, and digests them together under its own domain tag.
 */
package com.ixnovik.roadnetwork.access.topology;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Access set root and access artifact root. */
public record AccessTopologyArtifactRoots(String accessSetRootSha256,
        String accessArtifactSha256) {
    public AccessTopologyArtifactRoots {
        requireRoot(accessSetRootSha256, "accessSetRootSha256");
        requireRoot(accessArtifactSha256, "accessArtifactSha256");
    }

    /**
     * Set root goes in before artifact root; swapping the two values gives a different digest.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:access-topology-artifacts:v1")
                .put(accessSetRootSha256)
                .put(accessArtifactSha256)
                .finish();
    }

    private static void requireRoot(String root, String name) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException(name + " must be a lowercase SHA-256 root");
        }
    }
}
