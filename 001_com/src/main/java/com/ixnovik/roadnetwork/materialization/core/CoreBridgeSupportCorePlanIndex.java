/*
 * Captures a CoreRoadWritePlan into an immutable index whose accessors delegate to a
 * CoreBridgeSupportCorePlanIndexData built once in the constructor by fromPlan. capture is the
 * only public way to create one, and the plan must be non-null. Callers read the base and
 * extension receipts, roots and claim totals, and look up per-chunk claim or reservation entries
 * by dimension and chunk. The class also reports a fixed set of authorization flags that never
 * depend on the captured plan.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Deterministic declaration index rebuilt from a post-bridge Core plan. */
public final class CoreBridgeSupportCorePlanIndex {
    /**
     * formatVersion returns FORMAT_VERSION as is. The variant constants name the preimage schemas,
     * while this index's own variants come from the captured data.
     */
    public static final int FORMAT_VERSION = 1;
    public static final int CORE_PLAN_VARIANT = 3;
    /** Schema v1 base-plan preimage. */
    public static final int BASE_PLAN_VARIANT_V1 = 1;
    /** Schema v2 base-plan preimage from physical-sign merge. */
    public static final int BASE_PLAN_VARIANT_V2_PHYSICAL_SIGN = 2;
    /** Schema v3 multi-city gateway preimage. */
    public static final int BASE_PLAN_VARIANT_V3_MULTI_CITY_GATEWAY = 3;
    /**
     * Size ceilings; MAX_CHUNKS also bounds claimCount in each chunk index entry.
     */
    public static final int MAX_DIMENSIONS = 1024;
    public static final int MAX_CHUNKS = 262144;
    public static final int MAX_TOTAL_CLAIMS = 32000000;
    public static final int MAX_RESERVATION_CHUNKS = 262144;
    public static final int MAX_TOTAL_RESERVATIONS = 2097152;

    private final CoreBridgeSupportCorePlanIndexData data;

    /**
     * Private, so capture is the single way in; a null plan fails here with NullPointerException
     * before fromPlan runs.
     */
    private CoreBridgeSupportCorePlanIndex(CoreRoadWritePlan plan) {
        data = CoreBridgeSupportCorePlanIndexData.fromPlan(
                Objects.requireNonNull(plan, "plan"));
    }

    public static CoreBridgeSupportCorePlanIndex capture(CoreRoadWritePlan plan) {
        return new CoreBridgeSupportCorePlanIndex(plan);
    }

    CoreBridgeSupportCorePlanIndexData data() {
        return data;
    }

    public int formatVersion() {
        return FORMAT_VERSION;
    }

    public int corePlanVariant() {
        return data.corePlanVariant();
    }

    public int basePlanVariant() {
        return data.basePlanVariant();
    }

    public CoreRoadWriteReceipt baseReceipt() {
        return data.baseReceipt();
    }

    public Optional<CorePhysicalSignMergeReceipt> physicalSignReceipt() {
        return data.physicalSignReceipt();
    }

    public CoreBridgeSupportExtensionReceipt extensionReceipt() {
        return data.extensionReceipt();
    }

    public CoreBridgeSupportExtensionLimits extensionLimits() {
        return data.extensionLimits();
    }

    public String basePlanRootSha256() {
        return data.basePlanRootSha256();
    }

    public String baseChunkIndexRootSha256() {
        return data.baseChunkIndexRootSha256();
    }

    /**
     * The data holds an absent reservation root as an empty string; this maps that to
     * Optional.empty and any other value to a present Optional.
     */
    public Optional<String> baseReservationChunkIndexRootSha256() {
        String root = data.baseReservationChunkIndexRootSha256();
        return root.isEmpty() ? Optional.empty() : Optional.of(root);
    }

    public String chunkIndexRootSha256() {
        return data.chunkIndexRootSha256();
    }

    public String planRootSha256() {
        return data.planRootSha256();
    }

    public boolean vehicleCapable() {
        return data.vehicleCapable();
    }

    public int totalClaims() { return data.totalClaims(); }

    public int physicalSignClaims() { return data.physicalSignClaims(); }

    public int bridgeSupportClaims() { return data.bridgeSupportClaims(); }

    /**
     * Both counts are the sizes of the data's entry lists rather than stored fields.
     */
    public int chunkCount() {
        return data.entries().size();
    }

    public int reservationChunkCount() {
        return data.reservationEntries().size();
    }

    public List<CoreBridgeSupportCorePlanChunkIndexEntry> entries() {
        return data.entries();
    }

    public List<CoreBridgeSupportCorePlanReservationIndexEntry> reservationEntries() {
        return data.reservationEntries();
    }

    public Optional<CoreBridgeSupportCorePlanChunkIndexEntry> entry(String dimension,
                                                                    ChunkKey chunk) {
        return data.entry(dimension, chunk);
    }

    public Optional<CoreBridgeSupportCorePlanReservationIndexEntry>
    reservationEntry(String dimension, ChunkKey chunk) {
        return data.reservationEntry(dimension, chunk);
    }

    public String rootSha256() {
        return data.rootSha256();
    }

    /**
     * Fixed answers, independent of the plan: trustedCaptureRequired returns true and every other
     * flag here returns false, so reading them never grants authentication, verification, world
     * access, chunk loading, persistence or materialization.
     */
    public boolean trustedCaptureRequired() { return true; }

    public boolean sourceAuthenticated() { return false; }

    public boolean safetyVerified() { return false; }

    public boolean worldAccessAuthorized() { return false; }

    public boolean chunkLoadingAuthorized() { return false; }

    public boolean persistenceAuthorized() { return false; }

    public boolean materializationAuthorized() { return false; }
}
