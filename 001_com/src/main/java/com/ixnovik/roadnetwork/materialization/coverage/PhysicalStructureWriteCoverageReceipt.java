/*
 * Records the counters and input roots of one coverage synthesis, together with a root over all of
 * them. create computes that root from the other fields and passes it to the canonical
 * constructor. The constructor checks the version, the dimension, the non-null keys, the ordering
 * among the counts and the format of every root. It then recomputes the root with the same
 * calculateRoot and throws if the result differs from the root supplied, so no receipt can exist
 * whose root disagrees with its fields.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Diagnostic receipt for a physical-structure coverage synthesis.
 *
 * <p>Holds the counters and input roots of the synthesis together with a root
 * over all of them, checked on construction.  A receipt may describe an empty
 * proof.</p>
 */
public record PhysicalStructureWriteCoverageReceipt(
        int budgetVersion,
        String dimension,
        ChunkKey destinationChunk,
        int manifestsSubmitted,
        int manifestsExamined,
        int manifestChunksExamined,
        int manifestPartsExamined,
        int coreClaimsSubmitted,
        int coreClaimsExamined,
        int corePhysicalClaimsExamined,
        int physicalClaimsExpected,
        int physicalClaimsExamined,
        int finalPhysicalClaimsMatched,
        int sourcePartsResolved,
        int sourceSlicesReferenced,
        int bindingsIssued,
        boolean emptyProof,
        PhysicalStructureWriteCoverageFailure outcome,
        String physicalPlanRootSha256,
        String physicalChunkRootSha256,
        String corePlanRootSha256,
        String coreChunkRootSha256,
        String manifestSetRootSha256,
        String geometryBindingRootSha256,
        String geometryPolicyRootSha256,
        String limitsRootSha256,
        String receiptRootSha256
) {
    public PhysicalStructureWriteCoverageReceipt {
        // calculateRoot hashes the constant rather than this field; this check keeps the two
        // equal.
        if (budgetVersion != PhysicalStructureWriteCoverageLimits.BUDGET_VERSION) {
            throw new IllegalArgumentException("coverage receipt budget version mismatch");
        }
        requireDimension(dimension);
        // These checks must run before calculateRoot, which calls destinationChunk.x() and
        // outcome.name().
        Objects.requireNonNull(destinationChunk, "destinationChunk");
        Objects.requireNonNull(outcome, "outcome");
        // Counts form chains under the hard limits. coreClaimsSubmitted is at least
        // coreClaimsExamined, which is at least corePhysicalClaimsExamined. physicalClaimsExpected
        // is at least physicalClaimsExamined, which is at least sourcePartsResolved, which is at
        // least sourceSlicesReferenced. finalPhysicalClaimsMatched may not exceed
        // physicalClaimsExamined, nor bindingsIssued sourcePartsResolved. manifestsSubmitted may
        // reach 16385, one above the manifest cap, and manifestsExamined may not exceed it.
        // Example: expected 10, examined 8, resolved 9 throws, because resolved exceeds examined.
        if (manifestsSubmitted < 0 || manifestsSubmitted > PhysicalStructureWriteCoverageLimits.HARD_MAX_MANIFESTS + 1
                || manifestsExamined < 0 || manifestsExamined > manifestsSubmitted
                || manifestChunksExamined < 0
                || manifestChunksExamined > PhysicalStructureWriteCoverageLimits.HARD_MAX_MANIFEST_CHUNKS
                || manifestPartsExamined < 0
                || manifestPartsExamined > PhysicalStructureWriteCoverageLimits.HARD_MAX_MANIFEST_PARTS
                || coreClaimsSubmitted < 0
                || coreClaimsSubmitted > PhysicalStructureWriteCoverageLimits.HARD_MAX_CORE_CLAIMS
                || coreClaimsExamined < 0
                || coreClaimsExamined > coreClaimsSubmitted
                || corePhysicalClaimsExamined < 0
                || corePhysicalClaimsExamined > coreClaimsExamined
                || physicalClaimsExpected < 0
                || physicalClaimsExpected > PhysicalStructureWriteCoverageLimits.HARD_MAX_PHYSICAL_CLAIMS
                || physicalClaimsExamined < 0
                || physicalClaimsExamined > physicalClaimsExpected
                || finalPhysicalClaimsMatched < 0
                || finalPhysicalClaimsMatched > physicalClaimsExamined
                || sourcePartsResolved < 0
                || sourcePartsResolved > physicalClaimsExamined
                || sourceSlicesReferenced < 0
                || sourceSlicesReferenced > PhysicalStructureWriteCoverageLimits.HARD_MAX_SOURCE_SLICES
                || sourceSlicesReferenced > sourcePartsResolved
                || bindingsIssued < 0
                || bindingsIssued > sourcePartsResolved) {
            throw new IllegalArgumentException("invalid coverage receipt counts");
        }
        // All nine roots, the supplied receipt root included, must pass CanonicalSha256.isSha256
        // before the root is recomputed.
        for (String root : new String[]{physicalPlanRootSha256, physicalChunkRootSha256,
                corePlanRootSha256, coreChunkRootSha256, manifestSetRootSha256,
                geometryBindingRootSha256, geometryPolicyRootSha256, limitsRootSha256,
                receiptRootSha256}) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException("invalid coverage receipt root");
            }
        }
        // Recomputed from the fields in hand, so a receipt built with any field changed but the
        // old root fails the comparison below, even when every field is valid on its own.
        String expected = calculateRoot(dimension, destinationChunk,
                manifestsSubmitted, manifestsExamined, manifestChunksExamined,
                manifestPartsExamined, coreClaimsSubmitted, coreClaimsExamined,
                corePhysicalClaimsExamined, physicalClaimsExpected, physicalClaimsExamined,
                finalPhysicalClaimsMatched, sourcePartsResolved, sourceSlicesReferenced,
                bindingsIssued, emptyProof, outcome, physicalPlanRootSha256,
                physicalChunkRootSha256, corePlanRootSha256, coreChunkRootSha256,
                manifestSetRootSha256, geometryBindingRootSha256,
                geometryPolicyRootSha256, limitsRootSha256);
        if (!expected.equals(receiptRootSha256)) {
            throw new IllegalArgumentException("coverage receipt root mismatch");
        }
    }

    /**
     * Package-private factory that computes the root first and hands it, with the current budget
     * version, to the canonical constructor, which recomputes the same value. Bad counts or roots
     * therefore surface as IllegalArgumentException from that constructor. A null destinationChunk
     * or outcome instead throws NullPointerException inside calculateRoot, before those checks
     * run.
     */
    static PhysicalStructureWriteCoverageReceipt create(
            String dimension,
            ChunkKey destinationChunk,
            int manifestsSubmitted,
            int manifestsExamined,
            int manifestChunksExamined,
            int manifestPartsExamined,
            int coreClaimsSubmitted,
            int coreClaimsExamined,
            int corePhysicalClaimsExamined,
            int physicalClaimsExpected,
            int physicalClaimsExamined,
            int finalPhysicalClaimsMatched,
            int sourcePartsResolved,
            int sourceSlicesReferenced,
            int bindingsIssued,
            boolean emptyProof,
            PhysicalStructureWriteCoverageFailure outcome,
            String physicalPlanRootSha256,
            String physicalChunkRootSha256,
            String corePlanRootSha256,
            String coreChunkRootSha256,
            String manifestSetRootSha256,
            String geometryBindingRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256
    ) {
        String root = calculateRoot(dimension, destinationChunk,
                manifestsSubmitted, manifestsExamined, manifestChunksExamined,
                manifestPartsExamined, coreClaimsSubmitted, coreClaimsExamined,
                corePhysicalClaimsExamined, physicalClaimsExpected,
                physicalClaimsExamined, finalPhysicalClaimsMatched,
                sourcePartsResolved, sourceSlicesReferenced, bindingsIssued,
                emptyProof, outcome, physicalPlanRootSha256,
                physicalChunkRootSha256, corePlanRootSha256, coreChunkRootSha256,
                manifestSetRootSha256, geometryBindingRootSha256,
                geometryPolicyRootSha256, limitsRootSha256);
        return new PhysicalStructureWriteCoverageReceipt(
                PhysicalStructureWriteCoverageLimits.BUDGET_VERSION, dimension,
                destinationChunk, manifestsSubmitted, manifestsExamined,
                manifestChunksExamined, manifestPartsExamined,
                coreClaimsSubmitted, coreClaimsExamined,
                corePhysicalClaimsExamined, physicalClaimsExpected,
                physicalClaimsExamined, finalPhysicalClaimsMatched,
                sourcePartsResolved, sourceSlicesReferenced, bindingsIssued,
                emptyProof, outcome, physicalPlanRootSha256,
                physicalChunkRootSha256, corePlanRootSha256, coreChunkRootSha256,
                manifestSetRootSha256, geometryBindingRootSha256,
                geometryPolicyRootSha256, limitsRootSha256, root);
    }

    /**
     * Digest order: the version constant, the dimension, chunk x and z, the thirteen counters in
     * declaration order, the empty-proof flag, the outcome's enum name, then the eight input
     * roots. The receipt root is left out because it is the output. Because the outcome is hashed
     * by name, renaming an enum constant changes the roots of receipts that carry it.
     */
    private static String calculateRoot(
            String dimension,
            ChunkKey destinationChunk,
            int manifestsSubmitted,
            int manifestsExamined,
            int manifestChunksExamined,
            int manifestPartsExamined,
            int coreClaimsSubmitted,
            int coreClaimsExamined,
            int corePhysicalClaimsExamined,
            int physicalClaimsExpected,
            int physicalClaimsExamined,
            int finalPhysicalClaimsMatched,
            int sourcePartsResolved,
            int sourceSlicesReferenced,
            int bindingsIssued,
            boolean emptyProof,
            PhysicalStructureWriteCoverageFailure outcome,
            String physicalPlanRootSha256,
            String physicalChunkRootSha256,
            String corePlanRootSha256,
            String coreChunkRootSha256,
            String manifestSetRootSha256,
            String geometryBindingRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256
    ) {
        return new CanonicalSha256("dtc-road-network:physical-structure-write-coverage-receipt:v1")
                .put((long) PhysicalStructureWriteCoverageLimits.BUDGET_VERSION)
                .put(dimension)
                .put(destinationChunk.x())
                .put(destinationChunk.z())
                .put(manifestsSubmitted)
                .put(manifestsExamined)
                .put(manifestChunksExamined)
                .put(manifestPartsExamined)
                .put(coreClaimsSubmitted)
                .put(coreClaimsExamined)
                .put(corePhysicalClaimsExamined)
                .put(physicalClaimsExpected)
                .put(physicalClaimsExamined)
                .put(finalPhysicalClaimsMatched)
                .put(sourcePartsResolved)
                .put(sourceSlicesReferenced)
                .put(bindingsIssued)
                .put(emptyProof)
                .put(outcome.name())
                .put(physicalPlanRootSha256)
                .put(physicalChunkRootSha256)
                .put(corePlanRootSha256)
                .put(coreChunkRootSha256)
                .put(manifestSetRootSha256)
                .put(geometryBindingRootSha256)
                .put(geometryPolicyRootSha256)
                .put(limitsRootSha256)
                .finish();
    }

    /**
     * Needs a lowercase namespace, a colon, then a path that may also contain slashes, 256
     * characters at most. example:main passes, while Example:main and main both throw.
     */
    private static void requireDimension(String value) {
        if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid coverage receipt dimension");
        }
    }
}
