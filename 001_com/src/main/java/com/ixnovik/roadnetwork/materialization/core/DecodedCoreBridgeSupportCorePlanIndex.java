/*
 * Wraps a CoreBridgeSupportCorePlanIndexData together with an artifact digest and exposes the data
 * through read-only getters. Most getters delegate straight to the data. matches compares this
 * index with a CoreBridgeSupportCorePlanIndex by three roots and ignores the artifact digest. The
 * flag methods at the end are constants and do not depend on the data: the capture flag is always
 * true and every authorization or verification flag is always false.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Decoded core bridge-support plan index mirror. It never authorizes an
 * action and always requires a trusted capture.
 */
public final class DecodedCoreBridgeSupportCorePlanIndex {
    private final CoreBridgeSupportCorePlanIndexData data;
    private final String artifactSha256;

    /**
     * Package-private, so instances come from within this package. A non-null data object and an
     * artifact digest that passes isSha256 are required, so artifactSha256() can only return such
     * a value.
     */
    DecodedCoreBridgeSupportCorePlanIndex(
            CoreBridgeSupportCorePlanIndexData data, String artifactSha256) {
        this.data = Objects.requireNonNull(data, "data");
        if (!CanonicalSha256.isSha256(artifactSha256)) {
            throw new IllegalArgumentException(
                    "INVALID_CORE_BRIDGE_INDEX_ARTIFACT_ROOT");
        }
        this.artifactSha256 = artifactSha256;
    }

    /** Package-private semantic data for trusted explicit projection only. */
    CoreBridgeSupportCorePlanIndexData data() { return data; }

    /**
     * A fixed 1 for this mirror; it is not read from the data.
     */
    public int formatVersion() { return 1; }
    public int corePlanVariant() { return data.corePlanVariant(); }
    public int basePlanVariant() { return data.basePlanVariant(); }
    public CoreRoadWriteReceipt baseReceipt() { return data.baseReceipt(); }
    public Optional<CorePhysicalSignMergeReceipt> physicalSignReceipt() {
        return data.physicalSignReceipt();
    }
    public CoreBridgeSupportExtensionReceipt extensionReceipt() {
        return data.extensionReceipt();
    }
    public CoreBridgeSupportExtensionLimits extensionLimits() {
        return data.extensionLimits();
    }
    public String basePlanRootSha256() { return data.basePlanRootSha256(); }
    public String baseChunkIndexRootSha256() {
        return data.baseChunkIndexRootSha256();
    }
    /**
     * The data stores an absent reservation root as an empty string; this turns that into
     * Optional.empty().
     */
    public Optional<String> baseReservationChunkIndexRootSha256() {
        String root = data.baseReservationChunkIndexRootSha256();
        return root.isEmpty() ? Optional.empty() : Optional.of(root);
    }
    public String chunkIndexRootSha256() { return data.chunkIndexRootSha256(); }
    public String planRootSha256() { return data.planRootSha256(); }
    public boolean vehicleCapable() { return data.vehicleCapable(); }
    public int totalClaims() { return data.totalClaims(); }
    public int physicalSignClaims() { return data.physicalSignClaims(); }
    public int bridgeSupportClaims() { return data.bridgeSupportClaims(); }
    /**
     * Counts come from the sizes of the two entry lists, so they track whatever those lists hold.
     */
    public int chunkCount() { return data.entries().size(); }
    public int reservationChunkCount() { return data.reservationEntries().size(); }
    public List<CoreBridgeSupportCorePlanChunkIndexEntry> entries() {
        return data.entries();
    }
    public List<CoreBridgeSupportCorePlanReservationIndexEntry>
            reservationEntries() { return data.reservationEntries(); }
    /**
     * Lookups need both the stream root and the chunk key and are resolved entirely by the data
     * object.
     */
    public Optional<CoreBridgeSupportCorePlanChunkIndexEntry> entry(
            String streamRootSha256, ChunkKey chunk) {
        return data.entry(streamRootSha256, chunk);
    }
    public Optional<CoreBridgeSupportCorePlanReservationIndexEntry>
            reservationEntry(String streamRootSha256, ChunkKey chunk) {
        return data.reservationEntry(streamRootSha256, chunk);
    }
    /**
     * rootSha256 is the data's semantic root, separate from artifactSha256, which is fixed at
     * construction.
     */
    public String rootSha256() { return data.rootSha256(); }
    public String artifactSha256() { return artifactSha256; }

    /** True when the index has the same root, plan root and chunk-index root. */
    public boolean matches(CoreBridgeSupportCorePlanIndex index) {
        // A null index throws NullPointerException. All three roots must be equal, and the
        // artifact digest plays no part.
        Objects.requireNonNull(index, "index");
        return rootSha256().equals(index.rootSha256()) &&
                planRootSha256().equals(index.planRootSha256()) &&
                chunkIndexRootSha256().equals(index.chunkIndexRootSha256());
    }

    /**
     * These answers are hard-coded and ignore the data's contents.
     */
    public boolean trustedCaptureRequired() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean safetyVerified() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
}
