/*
 * Captures a read-only view of a PhysicalStructurePlan's index data. capture builds the data once
 * from the plan, and every accessor then reads that stored object. This exposes the plan's root
 * hashes, receipt, claim totals and per-chunk entries.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class PhysicalStructurePlanIndex {

    /**
     * Version of this index format, fixed at 1 and separate from planFormatVersion, which comes
     * from the captured plan.
     */
    public static final int FORMAT_VERSION = 1;
    public static final int MAX_DIMENSIONS = 1024;
    /**
     * MAX_CHUNKS and MAX_TOTAL_CLAIMS equal the 262144 and 67108864 limits that chunkIndexRoot
     * enforces.
     */
    public static final int MAX_CHUNKS = 262144;
    public static final int MAX_TOTAL_CLAIMS = 67108864;

    /**
     * Built once in the constructor and held for the object's lifetime; no method here replaces
     * it.
     */
    private final PhysicalStructurePlanIndexData data;

    private PhysicalStructurePlanIndex(PhysicalStructurePlan plan) {
        this.data = PhysicalStructurePlanIndexData.fromPlan(Objects.requireNonNull(plan, "plan"));
    }

    /**
     * Sole public way to create an index; a null plan throws NullPointerException with message
     * "plan" before any data is built.
     */
    public static PhysicalStructurePlanIndex capture(PhysicalStructurePlan plan) {
        return new PhysicalStructurePlanIndex(plan);
    }

    PhysicalStructurePlanIndexData data() {
        return data;
    }

    public int formatVersion() {
        return FORMAT_VERSION;
    }

    public int planFormatVersion() {
        return data.planFormatVersion();
    }

    public long routeRevision() {
        return data.routeRevision();
    }

    public String graphRootSha256() {
        return data.graphRootSha256();
    }

    public String engineeringRootSha256() {
        return data.engineeringRootSha256();
    }

    public String geometryBindingRootSha256() {
        return data.geometryBindingRootSha256();
    }

    public String manifestSetRootSha256() {
        return data.manifestSetRootSha256();
    }

    public String routeSurfaceRootSha256() {
        return data.routeSurfaceRootSha256();
    }

    public String routeHeightProfileRootSha256() {
        return data.routeHeightProfileRootSha256();
    }

    public String geometryPolicyRootSha256() {
        return data.geometryPolicyRootSha256();
    }

    public String limitsRootSha256() {
        return data.limitsRootSha256();
    }

    public String chunkIndexRootSha256() {
        return data.chunkIndexRootSha256();
    }

    public String planRootSha256() {
        return data.planRootSha256();
    }

    public PhysicalStructureReceipt receipt() {
        return data.receipt();
    }

    public int totalClaims() {
        return data.totalClaims();
    }

    /**
     * Counts indexed chunks, one per entry, whereas totalClaims sums the claims across all of
     * them.
     */
    public int chunkCount() {
        return data.entries().size();
    }

    public List<PhysicalStructurePlanChunkIndexEntry> entries() {
        return data.entries();
    }

    /**
     * Looks up one chunk by dimension and key, giving an empty Optional when the captured data has
     * no entry for it.
     */
    public Optional<PhysicalStructurePlanChunkIndexEntry> entry(String dimension, ChunkKey chunk) {
        return data.entry(dimension, chunk);
    }

    public String rootSha256() {
        return data.rootSha256();
    }

    /**
     * Returns false for every captured plan.
     */
    public boolean materializationAuthorized() {
        return false;
    }
}
