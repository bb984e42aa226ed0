/*
 * Records the digests and counts that tie a topology graph to an engineering result, and rejects
 * malformed digests or inconsistent counts at construction.
 */
package com.ixnovik.roadnetwork.planning;

import java.util.Objects;

/**
 * Binding from a topology graph to an engineering result, identified by
 * their digests and counts.
 */
public record EngineeringArtifactBinding(
    String topologyRoot,
    String engineeredGraphRoot,
    String policyRoot,
    String engineeringRoot,
    int edgeCount,
    int segmentCount
) {
    public EngineeringArtifactBinding {
        topologyRoot = requireDigest(topologyRoot, "topologyRoot");
        engineeredGraphRoot = requireDigest(engineeredGraphRoot, "engineeredGraphRoot");
        policyRoot = requireDigest(policyRoot, "policyRoot");
        engineeringRoot = requireDigest(engineeringRoot, "engineeringRoot");
        // Each edge needs at least one segment, which matches EngineeredRoute's non-empty rule: 3
        // edges with 2 segments is rejected, while 0 and 0 passes.
        if (edgeCount < 0 || segmentCount < 0 || segmentCount < edgeCount) {
            throw new IllegalArgumentException("invalid engineering artifact counts");
        }
    }

    private static String requireDigest(final String value, final String name) {
        Objects.requireNonNull(value, name);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " must be a lowercase SHA-256 digest");
        }
        return value;
    }
}
