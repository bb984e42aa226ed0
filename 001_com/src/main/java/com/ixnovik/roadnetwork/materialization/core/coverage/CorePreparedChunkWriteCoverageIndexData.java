/*
 * Binds a verified Core/prepared chunk write coverage proof to its receipt and limits, and derives
 * one index root hash over them. fromProof is the usual entry point. It passes the proof's
 * receipt, limits and root to the constructor. The constructor first re-checks that the receipt is
 * a complete accepted one within the limits, and that the proof root can be recomputed from the
 * receipt. Only then does it hash the index root.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

final class CorePreparedChunkWriteCoverageIndexData {
    private final CorePreparedChunkWriteCoverageReceipt receipt;
    private final CorePreparedChunkWriteCoverageLimits limits;
    private final String coverageProofRootSha256;
    private final String rootSha256;

    CorePreparedChunkWriteCoverageIndexData(CorePreparedChunkWriteCoverageReceipt receipt,
            CorePreparedChunkWriteCoverageLimits limits, String coverageProofRootSha256) {
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        this.limits = Objects.requireNonNull(limits, "limits");
        // The proof root's format is checked before any receipt rule, so a malformed string fails
        // with its own message.
        if (!CanonicalSha256.isSha256(coverageProofRootSha256)) throw new IllegalArgumentException(
                "INVALID_CORE_PREPARED_COVERAGE_PROOF_ROOT");
        this.coverageProofRootSha256 = coverageProofRootSha256;
        // Only a fully matched, accepted receipt may be indexed: outcome NONE, at least one claim,
        // every submitted claim and write examined, one match per claim, agreeing vehicle flags,
        // counts and work units within these limits, and a receipt built against these exact
        // limits. Example: 3 claims, 3 writes, 3 matches and 6 work units pass under limits of at
        // least 3, 3 and 6.
        if (receipt.outcome() != CorePreparedChunkWriteCoverageFailure.NONE
                || receipt.coreClaimsSubmitted() < 1
                || receipt.coreClaimsSubmitted() != receipt.coreClaimsExamined()
                || receipt.coreClaimsSubmitted() != receipt.preparedWritesSubmitted()
                || receipt.preparedWritesSubmitted() != receipt.preparedWritesExamined()
                || receipt.writesMatched() != receipt.coreClaimsSubmitted()
                || receipt.coreVehicleCapable() != receipt.preparedVehicleCapable()
                || receipt.coreClaimsSubmitted() > limits.maxCoreClaimsExamined()
                || receipt.preparedWritesSubmitted() > limits.maxPreparedWritesExamined()
                || receipt.workUnits() > limits.maxWorkUnits()
                || !receipt.limitsRootSha256().equals(limits.rootSha256())) throw new IllegalArgumentException(
                "INVALID_CORE_PREPARED_COVERAGE_INDEX_RECEIPT");
        // The supplied proof root must equal the root recomputed from the receipt, so a receipt
        // cannot be paired with another proof's root.
        if (!VerifiedCorePreparedChunkWriteCoverage.calculateRoot(receipt)
                .equals(coverageProofRootSha256)) throw new IllegalArgumentException(
                "CORE_PREPARED_COVERAGE_PROOF_ROOT_MISMATCH");
        // Field order and the fixed trailing boolean values are part of the hash input, so
        // reordering or changing any of them changes every index root.
        rootSha256 = new CanonicalSha256(
                "dtc-road-network:core-prepared-chunk-write-coverage-index:v1")
                .put(1L).put(receipt.dimension()).put(receipt.destinationChunk().x())
                .put(receipt.destinationChunk().z())
                .put(receipt.corePlanRootSha256()).put(receipt.coreChunkIndexRootSha256())
                .put(receipt.coreChunkRootSha256()).put(receipt.preparedPlanRootSha256())
                .put(receipt.preparedSliceRootSha256()).put(limits.rootSha256())
                .put(receipt.receiptRootSha256()).put(coverageProofRootSha256)
                .put(true).put(false).put(false).put(false).put(false).put(false).put(false)
                .finish();
    }

    static CorePreparedChunkWriteCoverageIndexData fromProof(
            VerifiedCorePreparedChunkWriteCoverage coverage) {
        Objects.requireNonNull(coverage, "proof");
        return new CorePreparedChunkWriteCoverageIndexData(
                coverage.receipt(), coverage.limits(), coverage.rootSha256());
    }

    CorePreparedChunkWriteCoverageReceipt receipt() { return receipt; }
    CorePreparedChunkWriteCoverageLimits limits() { return limits; }
    String coverageProofRootSha256() { return coverageProofRootSha256; }
    String rootSha256() { return rootSha256; }
}
