/*
 * Holds six per-synthesis ceilings, each checked on construction against a fixed hard maximum, and
 * hashes them into a root tagged with the budget version.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Explicit ceilings for a physical-structure coverage synthesis. */
public record PhysicalStructureWriteCoverageLimits(
        int maxManifests,
        int maxManifestChunksExamined,
        int maxManifestPartsExamined,
        int maxCoreClaimsExamined,
        int maxPhysicalClaims,
        int maxSourceSlices
) {
    /**
     * Hashed as a long into the limits root and required as the budgetVersion of every coverage
     * receipt.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_MANIFESTS = 16384;
    public static final int HARD_MAX_MANIFEST_CHUNKS = 2097152;
    public static final int HARD_MAX_MANIFEST_PARTS = 2097152;
    public static final int HARD_MAX_CORE_CLAIMS = 262144;
    public static final int HARD_MAX_PHYSICAL_CLAIMS = 262144;
    public static final int HARD_MAX_SOURCE_SLICES = 262144;

    /**
     * Each ceiling must lie between 0 and its hard maximum inclusive, so 0 passes, while
     * maxManifests = 16385 throws IllegalArgumentException naming the field.
     */
    public PhysicalStructureWriteCoverageLimits {
        require(maxManifests, HARD_MAX_MANIFESTS, "maxManifests");
        require(maxManifestChunksExamined, HARD_MAX_MANIFEST_CHUNKS, "maxManifestChunksExamined");
        require(maxManifestPartsExamined, HARD_MAX_MANIFEST_PARTS, "maxManifestPartsExamined");
        require(maxCoreClaimsExamined, HARD_MAX_CORE_CLAIMS, "maxCoreClaimsExamined");
        require(maxPhysicalClaims, HARD_MAX_PHYSICAL_CLAIMS, "maxPhysicalClaims");
        require(maxSourceSlices, HARD_MAX_SOURCE_SLICES, "maxSourceSlices");
    }

    /**
     * Sets every ceiling to its hard maximum, the largest values the constructor accepts.
     */
    public static PhysicalStructureWriteCoverageLimits defaults() {
        return new PhysicalStructureWriteCoverageLimits(
                HARD_MAX_MANIFESTS,
                HARD_MAX_MANIFEST_CHUNKS,
                HARD_MAX_MANIFEST_PARTS,
                HARD_MAX_CORE_CLAIMS,
                HARD_MAX_PHYSICAL_CLAIMS,
                HARD_MAX_SOURCE_SLICES
        );
    }

    /**
     * Hashes the version, then the six ceilings in declaration order, so records with equal fields
     * give equal roots and any changed ceiling changes the root.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:physical-structure-write-coverage-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxManifests)
                .put(maxManifestChunksExamined)
                .put(maxManifestPartsExamined)
                .put(maxCoreClaimsExamined)
                .put(maxPhysicalClaims)
                .put(maxSourceSlices)
                .finish();
    }

    private static void require(int value, int hardMax, String name) {
        if (value < 0 || value > hardMax) throw new IllegalArgumentException("invalid " + name);
    }
}
