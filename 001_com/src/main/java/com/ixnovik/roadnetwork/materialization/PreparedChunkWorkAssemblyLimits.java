/*
 * Caller-chosen budgets for chunk work assembly, each checked against a fixed hard ceiling and
 * committed by a hash that includes BUDGET_VERSION.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record PreparedChunkWorkAssemblyLimits(
        int maxChunks,
        int maxCoreClaims,
        int maxJunctionProducerVolumes,
        long maxProjectedVolumes,
        int maxManifests,
        long maxManifestParts,
        long maxWorkUnits) {
    /**
     * Hashed first as a long, so different budget versions never share a root.
     */
    public static final int BUDGET_VERSION = 1;

    // Hard admission bounds for externally selected budgets.
    public static final int HARD_MAX_CHUNKS = 262_144;
    public static final int HARD_MAX_CORE_CLAIMS = 32_000_000;
    public static final int HARD_MAX_JUNCTION_PRODUCER_VOLUMES = 4096;
    public static final long HARD_MAX_PROJECTED_VOLUMES = 16_777_216L;
    public static final int HARD_MAX_MANIFESTS = 16_384;
    public static final long HARD_MAX_MANIFEST_PARTS = 2_097_152L;
    /**
     * 268,435,456 work units.
     */
    public static final long HARD_MAX_WORK_UNITS = 1L << 28;

    /**
     * maxChunks, maxCoreClaims and maxWorkUnits must be at least 1, while the volume, manifest and
     * part budgets may be 0. For example, maxManifests = 0 passes but maxChunks = 0 fails.
     */
    public PreparedChunkWorkAssemblyLimits {
        requirePositive(maxChunks, HARD_MAX_CHUNKS, "maxChunks");
        requirePositive(maxCoreClaims, HARD_MAX_CORE_CLAIMS, "maxCoreClaims");
        if (maxJunctionProducerVolumes < 0
                || maxJunctionProducerVolumes > HARD_MAX_JUNCTION_PRODUCER_VOLUMES
                || maxProjectedVolumes < 0
                || maxProjectedVolumes > HARD_MAX_PROJECTED_VOLUMES
                || maxManifests < 0 || maxManifests > HARD_MAX_MANIFESTS
                || maxManifestParts < 0 || maxManifestParts > HARD_MAX_MANIFEST_PARTS
                || maxWorkUnits < 1 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("INVALID_WORK_ASSEMBLY_LIMITS");
        }
    }

    /**
     * Every budget set to its hard ceiling, which always passes the constructor.
     */
    public static PreparedChunkWorkAssemblyLimits defaults() {
        return new PreparedChunkWorkAssemblyLimits(
                HARD_MAX_CHUNKS,
                HARD_MAX_CORE_CLAIMS,
                HARD_MAX_JUNCTION_PRODUCER_VOLUMES,
                HARD_MAX_PROJECTED_VOLUMES,
                HARD_MAX_MANIFESTS,
                HARD_MAX_MANIFEST_PARTS,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * The put overload is chosen by each field's static type, so int and long fields may encode
     * differently.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:prepared-chunk-work-assembly-limits:v1")
                .put((long) BUDGET_VERSION).put(maxChunks).put(maxCoreClaims)
                .put(maxJunctionProducerVolumes).put(maxProjectedVolumes)
                .put(maxManifests).put(maxManifestParts).put(maxWorkUnits)
                .finish();
    }

    /**
     * Despite the name, this checks the inclusive range 1 to max.
     */
    private static void requirePositive(int value, int max, String name) {
        if (value < 1 || value > max) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }

}
