/*
 * Freezes a verified bridge-support slice into an index whose whole content is a
 * BridgeSupportStructureWriteCoverageIndexData built from that proof. Every view accessor forwards
 * to that data, most of them through its receipt, so the index holds no state of its own. The
 * capability flags are constants that do not depend on the data: trustedCaptureRequired returns
 * true and the other nine return false.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.List;
import java.util.Objects;

/**
 * Validated durable form of one bridge-support slice's pier-foundation coverage proof.
 *
 * <p>Capturing this authority means only that durable coverage facts can be serialized. Source
 * authentication, safety readiness, world access, persistence, chunk writes, and materialization
 * all remain explicitly unauthorized.</p>
 */
public final class BridgeSupportStructureWriteCoverageIndex
        implements BridgeSupportStructureWriteCoverageView {
    /**
     * Hashed into both the index root and the proof root in the data class, so changing it changes
     * both roots.
     */
    public static final int FORMAT_VERSION = 1;

    private final BridgeSupportStructureWriteCoverageIndexData data;

    /**
     * A null proof fails here with the message "proof" before fromProof runs; every other check
     * happens inside the data constructor.
     */
    private BridgeSupportStructureWriteCoverageIndex(VerifiedBridgeSupportStructureSlice proof) {
        this.data =
                BridgeSupportStructureWriteCoverageIndexData.fromProof(
                        Objects.requireNonNull(proof, "proof"));
    }

    /** Freezes a verified bridge-support coverage proof. */
    public static BridgeSupportStructureWriteCoverageIndex capture(
            VerifiedBridgeSupportStructureSlice proof) {
        return new BridgeSupportStructureWriteCoverageIndex(proof);
    }

    /**
     * Package-private, so only coverage-package code can reach the raw data.
     */
    BridgeSupportStructureWriteCoverageIndexData data() {
        return data;
    }

    @Override
    public int formatVersion() {
        return FORMAT_VERSION;
    }

    @Override
    public String dimension() {
        return data.receipt().dimension();
    }

    @Override
    public ChunkKey destinationChunk() {
        return data.receipt().destinationChunk();
    }

    @Override
    public BridgeSupportStructureWriteCoverageReceipt receipt() {
        return data.receipt();
    }

    @Override
    public BridgeSupportStructureWriteCoverageLimits limits() {
        return data.limits();
    }

    @Override
    public List<BridgeSupportStructureWriteCoverageIndexEntry> entries() {
        return data.entries();
    }

    /**
     * Equal to the receipt's bindingsIssued, because the data constructor rejects any receipt
     * whose count differs.
     */
    @Override
    public int bindingCount() {
        return data.entries().size();
    }

    @Override
    public String corePlanRootSha256() {
        return data.receipt().corePlanRootSha256();
    }

    @Override
    public String coreChunkRootSha256() {
        return data.receipt().coreChunkRootSha256();
    }

    @Override
    public String extensionPlanRootSha256() {
        return data.receipt().extensionPlanRootSha256();
    }

    @Override
    public String physicalCoverageRootSha256() {
        return data.receipt().physicalCoverageRootSha256();
    }

    @Override
    public String bindingRootSha256() {
        return data.receipt().bindingRootSha256();
    }

    /**
     * The root of the verified proof, recomputed from receipt and entries. It differs from
     * rootSha256, which also covers the limits root and each entry's own root.
     */
    @Override
    public String coverageProofRootSha256() {
        return data.coverageProofRootSha256();
    }

    @Override
    public String rootSha256() {
        return data.rootSha256();
    }

    /**
     * The data root hashes one true followed by nine false values, the same count as the flags
     * below.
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

    public boolean mayLoadChunks() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean worldWriteAuthorized() {
        return false;
    }

    public boolean chunkWritesAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }
}
