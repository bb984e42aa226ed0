/*
 * Wraps one Core OVERPASS plan's metadata, captured once through
 * CoreOverpassJunctionPlanIndexData.fromPlan, and exposes it read-only. Most digest getters read
 * straight from the captured receipt. The chunk-index root, plan root, cell totals, per-chunk
 * entries and the index's own root come from the data object instead. Like the plan, it reports
 * fixed flags that claim no authentication or authority.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Passive digest index of a Core OVERPASS junction plan. */
public final class CoreOverpassJunctionPlanIndex {
    /**
     * Reported by formatVersion(), while planFormatVersion() reports the captured plan's own
     * version separately.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * MAX_CHUNKS and MAX_TOTAL_CELLS equal the hard output-chunk and output-cell ceilings in
     * CoreOverpassJunctionLimits.
     */
    public static final int MAX_DIMENSIONS = 1024;
    public static final int MAX_CHUNKS = 262_144;
    public static final int MAX_TOTAL_CELLS = 1_048_576;
    private final CoreOverpassJunctionPlanIndexData data;

    /**
     * A null plan fails before fromPlan is ever called.
     */
    private CoreOverpassJunctionPlanIndex(CoreOverpassJunctionPlan plan) {
        data = CoreOverpassJunctionPlanIndexData.fromPlan(
                Objects.requireNonNull(plan, "plan"));
    }

    /** Captures only deterministic plan metadata; no authority is transferred. */
    public static CoreOverpassJunctionPlanIndex capture(
            CoreOverpassJunctionPlan plan) {
        return new CoreOverpassJunctionPlanIndex(plan);
    }

    CoreOverpassJunctionPlanIndexData data() {
        return data;
    }

    public int formatVersion() {
        return FORMAT_VERSION;
    }

    public int planFormatVersion() {
        return data.planFormatVersion();
    }

    public CoreOverpassJunctionReceipt receipt() {
        return data.receipt();
    }

    public String basePlanRootSha256() {
        return receipt().basePlanRootSha256();
    }

    public String baseChunkIndexRootSha256() {
        return receipt().baseChunkIndexRootSha256();
    }

    /**
     * The receipt holds an empty string when the base plan had no reservation index, because the
     * plan constructor compares that field with orElse(""). This getter maps that case back to an
     * empty Optional.
     */
    public Optional<String> baseReservationChunkIndexRootSha256() {
        String root = receipt().baseReservationChunkIndexRootSha256();
        return root.isEmpty() ? Optional.empty() : Optional.of(root);
    }

    public String junctionSetRootSha256() {
        return receipt().junctionSetRootSha256();
    }

    public String junctionArtifactSha256() {
        return receipt().junctionArtifactSha256();
    }

    public String verifiedTopologyRootSha256() {
        return receipt().verifiedTopologyRootSha256();
    }

    public String physicalPlanRootSha256() {
        return receipt().physicalPlanRootSha256();
    }

    /**
     * This root and the manifest, clearance-receipt, clearance chunk-index and source-descriptor
     * roots below are returned exactly as the receipt stores them. They are not among the roots
     * that the plan constructor rechecks against source objects.
     */
    public String physicalChunkIndexRootSha256() {
        return receipt().physicalChunkIndexRootSha256();
    }

    public String physicalManifestSetRootSha256() {
        return receipt().physicalManifestSetRootSha256();
    }

    public String clearanceRootSha256() {
        return receipt().clearanceRootSha256();
    }

    public String clearanceReceiptRootSha256() {
        return receipt().clearanceReceiptRootSha256();
    }

    public String clearanceChunkIndexRootSha256() {
        return receipt().clearanceChunkIndexRootSha256();
    }

    public String sourceDescriptorRootSha256() {
        return receipt().sourceDescriptorRootSha256();
    }

    public String limitsRootSha256() {
        return receipt().limitsRootSha256();
    }

    public String chunkIndexRootSha256() {
        return data.chunkIndexRootSha256();
    }

    /**
     * planRootSha256 and the index's own rootSha256 are separate values, and both are held by the
     * data object.
     */
    public String planRootSha256() {
        return data.planRootSha256();
    }
    public int totalCells() {
        return data.totalCells();
    }
    public int coreBackedRegular() {
        return data.coreBackedRegular();
    }
    public int coreBackedUnderdeck() {
        return data.coreBackedUnderdeck();
    }
    public int writeFreeHeadroom() {
        return data.writeFreeHeadroom();
    }

    public int chunkCount() {
        return data.entries().size();
    }

    /** Canonical metadata ordered by dimension, then chunk coordinate. */
    public List<CoreOverpassJunctionPlanChunkIndexEntry> entries() {
        return data.entries();
    }

    public Optional<CoreOverpassJunctionPlanChunkIndexEntry> entry(
            String dimension, ChunkKey chunk) {
        return data.entry(dimension, chunk);
    }

    public String rootSha256() {
        return data.rootSha256();
    }

    /**
     * These are fixed values, so capturing an index grants nothing beyond what the plan's own
     * flags grant.
     */
    public boolean trustedCaptureRequired() {
        return true;
    }
    public boolean sourceAuthenticated() {
        return false;
    }
    public boolean safetyVerified() {
        return false;
    }
    public boolean worldAccessAuthorized() {
        return false;
    }
    public boolean chunkLoadingAuthorized() {
        return false;
    }
    public boolean persistenceAuthorized() {
        return false;
    }
    public boolean materializationAuthorized() {
        return false;
    }
}
