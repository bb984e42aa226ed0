/*
 * Holds the two SHA-256 roots for the junction set and the junction artifact. Both are validated
 * on construction. rootSha256 folds them, with the junction set root first, into one domain-tagged
 * digest, so later evidence can commit to the pair as a single root.
 */
package com.ixnovik.roadnetwork.junction.topology;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Canonical roots of the junction set and the junction artifact.
 */
public record JunctionTopologyArtifactRoots(String junctionSetRootSha256,
        String junctionArtifactSha256) {
    /**
     * Both roots are checked before the record exists, so rootSha256 never hashes an unchecked
     * value.
     */
    public JunctionTopologyArtifactRoots {
        requireRoot(junctionSetRootSha256, "junctionSetRootSha256");
        requireRoot(junctionArtifactSha256, "junctionArtifactSha256");
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:junction-topology-artifacts:v1")
                .put(junctionSetRootSha256)
                .put(junctionArtifactSha256)
                .finish();
    }

    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(name + " must be a lowercase SHA-256 root");
        }
    }
}
