/*
 * Pairs decoded coverage-index data with the SHA-256 of the encoded artifact. Most view queries
 * are answered from the data's receipt, while limits, entries and two roots come from the data
 * itself. matches compares this decoded form against a built index by root hashes. The remaining
 * flag methods return fixed answers that never depend on the data.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

public final class DecodedBridgeSupportStructureWriteCoverageIndex
        implements BridgeSupportStructureWriteCoverageView {
    /**
     * Holds the receipt, limits, entries and the coverage-proof and overall roots that back the
     * view methods.
     */
    private final BridgeSupportStructureWriteCoverageIndexData data;
    /**
     * Hash of the encoded artifact, kept apart from rootSha256, which comes from the decoded data.
     */
    private final String artifactSha256;

    /**
     * Package-private, so instances are created only within this package. Both arguments are
     * checked before the object exists.
     */
    DecodedBridgeSupportStructureWriteCoverageIndex(
            BridgeSupportStructureWriteCoverageIndexData data, String artifactSha256) {
        this.data = Objects.requireNonNull(data, "data");
        // Rejects a malformed hash up front, so artifactSha256() only ever returns a string that
        // passed CanonicalSha256.isSha256.
        if (!CanonicalSha256.isSha256(artifactSha256)) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_COVERAGE_ARTIFACT_ROOT");
        }
        this.artifactSha256 = artifactSha256;
    }

    BridgeSupportStructureWriteCoverageIndexData data() {
        return data;
    }

    @Override
    public int formatVersion() {
        // Fixed at 1 and not read from the decoded data.
        return 1;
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

    @Override
    public int bindingCount() {
        // Not stored but counted from the entries. For example, three entries give a binding count
        // of 3.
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

    @Override
    public String coverageProofRootSha256() {
        // Read from the data itself rather than from the receipt, unlike the roots above.
        return data.coverageProofRootSha256();
    }

    @Override
    public String rootSha256() {
        return data.rootSha256();
    }

    public String artifactSha256() {
        return artifactSha256;
    }

    public boolean matches(BridgeSupportStructureWriteCoverageIndex index) {
        Objects.requireNonNull(index, "index");
        // Compares the overall root first, then four receipt roots, with equals. Any difference
        // gives false. Limits, entries and the artifact hash take no part in the comparison.
        return rootSha256().equals(index.rootSha256())
                && corePlanRootSha256().equals(index.corePlanRootSha256())
                && coreChunkRootSha256().equals(index.coreChunkRootSha256())
                && extensionPlanRootSha256().equals(index.extensionPlanRootSha256())
                && physicalCoverageRootSha256().equals(index.physicalCoverageRootSha256());
    }

    /**
     * These flags are constants that never inspect the data. The first is true and every other one
     * is false, so a decoded index by itself grants no authentication, verification, world access,
     * chunk loading, persistence or write rights.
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
