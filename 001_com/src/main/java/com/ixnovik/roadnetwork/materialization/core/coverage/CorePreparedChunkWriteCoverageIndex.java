package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;

import java.util.Objects;

/**
 * Capability-free index for a verified Core/prepared coverage proof.
 */
public final class CorePreparedChunkWriteCoverageIndex {
    /** Persisted proof index format. */
    public static final int FORMAT_VERSION = 1;

    private final CorePreparedChunkWriteCoverageIndexData data;

    /**
     * The only path in is capture, which takes a verified proof. An index therefore always derives
     * from an issued proof, and its facts are fixed at construction.
     */
    private CorePreparedChunkWriteCoverageIndex(VerifiedCorePreparedChunkWriteCoverage coverageProof) {
        this.data = CorePreparedChunkWriteCoverageIndexData.fromProof(
                Objects.requireNonNull(coverageProof, "proof"));
    }

    /** Extracts the index facts from a verified coverage proof. */
    public static CorePreparedChunkWriteCoverageIndex capture(
            VerifiedCorePreparedChunkWriteCoverage coverageProof) {
        return new CorePreparedChunkWriteCoverageIndex(coverageProof);
    }

    /**
     * Package-private so that only the coverage package can reach the full captured data.
     */
    CorePreparedChunkWriteCoverageIndexData data() {
        return data;
    }

    /** Persisted format version. */
    public int formatVersion() {
        // This constant does not depend on the captured data.
        return FORMAT_VERSION;
    }

    /** Indexed minecraft dimension. */
    public String dimension() {
        // All address and root getters read from the captured receipt rather than recomputing
        // anything.
        return data.receipt().dimension();
    }

    /** Indexed chunk coordinate. */
    public ChunkKey destinationChunk() {
        return data.receipt().destinationChunk();
    }

    /** Primitive source coverage receipt. */
    public CorePreparedChunkWriteCoverageReceipt receipt() {
        return data.receipt();
    }

    /** Caller safety limits used by the source proof. */
    public CorePreparedChunkWriteCoverageLimits limits() {
        return data.limits();
    }

    /** Core-v3 artifact root. */
    public String corePlanRootSha256() {
        return data.receipt().corePlanRootSha256();
    }

    /** Core write-chunk root. */
    public String coreChunkRootSha256() {
        return data.receipt().coreChunkRootSha256();
    }

    /** Prepared slice root. */
    public String preparedSliceRootSha256() {
        return data.receipt().preparedSliceRootSha256();
    }

    /** Root of the source coverage proof. */
    public String coverageProofRootSha256() {
        return data.coverageProofRootSha256();
    }

    /** Root over the coverage index. */
    public String rootSha256() {
        return data.rootSha256();
    }

    /** Captured indexes must come from a trusted capture. */
    public boolean trustedCaptureRequired() {
        // These flags are constants independent of the captured data. The index records facts but
        // grants no capability, so callers must not treat it as a proof.
        return true;
    }

    /** This index does not authenticate its source. */
    public boolean sourceAuthenticated() {
        return false;
    }

    /** This index does not verify safety. */
    public boolean safetyVerified() {
        return false;
    }

    /** This index does not authorize world access. */
    public boolean worldAccessAuthorized() {
        return false;
    }

    /** This index cannot load a chunk. */
    public boolean chunkLoadingAuthorized() {
        return false;
    }

    /** This index is not a persisted authority. */
    public boolean persistenceAuthorized() {
        return false;
    }

    /** This index cannot authorize a world mutation. */
    public boolean materializationAuthorized() {
        return false;
    }
}
