/*
 * Validates the three entry roots at construction, then reads dimension, chunk, mask and slice
 * data through the work package each time it hashes or compares.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * One chunk's prepared work package together with its component roots. This
 * record derives a single deterministic commitment over them and orders
 * entries by dimension, then chunk.
 */
public record PreparedChunkWorkAssemblyEntry(
        PreparedChunkWorkPackage workPackage,
        String coreChunkRootSha256,
        String protectionProjectionRootSha256,
        String physicalCoverageRootSha256) implements Comparable<PreparedChunkWorkAssemblyEntry> {
    /**
     * workPackage is only null-checked; its slice and mask are taken as already valid.
     */
    public PreparedChunkWorkAssemblyEntry {
        Objects.requireNonNull(workPackage, "workPackage");
        requireRoot(coreChunkRootSha256, "coreChunkRootSha256");
        requireRoot(protectionProjectionRootSha256, "protectionProjectionRootSha256");
        requireRoot(physicalCoverageRootSha256, "physicalCoverageRootSha256");
    }

    /**
     * Hashes the address first, then the three entry roots, then the mask, structure manifest and
     * slice roots; the slice root already covers the writes.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:prepared-chunk-work-assembly-entry:v1")
                .put(workPackage.slice().dimension())
                .put(workPackage.slice().chunk().x())
                .put(workPackage.slice().chunk().z())
                .put(coreChunkRootSha256)
                .put(protectionProjectionRootSha256)
                .put(physicalCoverageRootSha256)
                .put(workPackage.protectionMask().rootSha256())
                .put(workPackage.slice().structureManifestRootSha256())
                .put(workPackage.slice().rootSha256())
                .finish();
    }

    /**
     * Compares dimension strings lexically, then uses ChunkKey's own ordering; two entries for the
     * same chunk compare as 0 even with different roots.
     */
    @Override
    public int compareTo(PreparedChunkWorkAssemblyEntry other) {
        int dimension = workPackage.slice().dimension()
                .compareTo(other.workPackage.slice().dimension());
        return dimension != 0 ? dimension
                : workPackage.slice().chunk().compareTo(other.workPackage.slice().chunk());
    }

    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
