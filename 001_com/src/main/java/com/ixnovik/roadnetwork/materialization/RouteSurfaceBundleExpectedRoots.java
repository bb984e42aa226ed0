/*
 * Holds six expected SHA-256 roots for a route-surface bundle. Construction fails unless each one
 * passes CanonicalSha256.isSha256.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record RouteSurfaceBundleExpectedRoots(
        String contentRootSha256,
        String surfacePlanRootSha256,
        String heightProfileRootSha256,
        String graphRootSha256,
        String engineeringRootSha256,
        String alignmentRootSha256
) {
    public RouteSurfaceBundleExpectedRoots {
        require(contentRootSha256, "content");
        require(surfacePlanRootSha256, "surface plan");
        require(heightProfileRootSha256, "height profile");
        require(graphRootSha256, "graph");
        require(engineeringRootSha256, "engineering");
        require(alignmentRootSha256, "alignment");
    }

    /**
     * The label only names the failing root in the exception message.
     */
    private static void require(String root, String label) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid expected " + label + " root");
        }
    }
}
