/*
 * Holds four SHA-256 roots for stored viewpoint and access data and folds them into one combined
 * root. The constructor rejects any value that CanonicalSha256.isSha256 refuses. rootSha256 hashes
 * the four values in declaration order under its own domain string, so swapping two of them
 * changes the result.
 */
package com.ixnovik.roadnetwork.viewpoint;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** SHA-256 roots of the persisted viewpoint and access artifacts. */
public record ViewpointTopologyArtifactRoots(
        String viewpointSetRootSha256,
        String viewpointArtifactSha256,
        String accessSetRootSha256,
        String accessArtifactSha256) {
    public ViewpointTopologyArtifactRoots {
        require(viewpointSetRootSha256, "viewpointSetRootSha256");
        require(viewpointArtifactSha256, "viewpointArtifactSha256");
        require(accessSetRootSha256, "accessSetRootSha256");
        require(accessArtifactSha256, "accessArtifactSha256");
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:viewpoint-topology-artifacts:v1")
                .put(viewpointSetRootSha256).put(viewpointArtifactSha256)
                .put(accessSetRootSha256).put(accessArtifactSha256).finish();
    }

    private static void require(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException(name + " must be a lowercase SHA-256 root");
    }
}
