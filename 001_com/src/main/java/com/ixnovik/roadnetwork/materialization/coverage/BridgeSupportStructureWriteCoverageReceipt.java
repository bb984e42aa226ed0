/*
 * Records the counters and outcome of one bridge-support structure write coverage run for a
 * dimension and destination chunk, together with the roots of every plan, index, receipt and limit
 * the run relied on. The constructor rejects counters that break their ordering or the work sum,
 * rejects an accepted outcome that did not examine and bind every submitted claim, and checks the
 * form of each root. receiptRootSha256 then hashes every component plus the budget version into
 * one root, so a change to any counter or referenced root gives a different receipt root.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Root-bound result of bridge-support structure write coverage. An accepted
 * receipt with no issued bindings is an explicit empty proof.
 */
public record BridgeSupportStructureWriteCoverageReceipt(
        String dimension,
        ChunkKey destinationChunk,
        int coreClaimsSubmitted,
        int coreClaimsExamined,
        int coreExtensionClaimsExamined,
        int extensionClaimsSubmitted,
        int extensionClaimsExamined,
        int extensionClaimsMatched,
        int foundationBindingsSubmitted,
        int foundationBindingsExamined,
        int foundationBindingsReferenced,
        int sourcePartsReferenced,
        int bindingsIssued,
        boolean emptyProof,
        long workUnits,
        BridgeSupportStructureWriteCoverageFailure outcome,
        String corePlanRootSha256,
        String coreChunkIndexRootSha256,
        String coreReservationChunkIndexRootSha256,
        String coreBasePlanRootSha256,
        String coreBaseChunkIndexRootSha256,
        String coreBaseReceiptRootSha256,
        String corePhysicalSignReceiptRootSha256,
        String coreExtensionReceiptRootSha256,
        String coreExtensionLimitsRootSha256,
        String coreChunkRootSha256,
        String extensionPlanRootSha256,
        String extensionReceiptRootSha256,
        String extensionLimitsRootSha256,
        String extensionPhysicalPlanRootSha256,
        String probeDemandRootSha256,
        String supportProfileRootSha256,
        String observationSetRootSha256,
        String extensionClaimIndexRootSha256,
        String extensionChunkIndexRootSha256,
        String extensionChunkRootSha256,
        String physicalCoverageRootSha256,
        String physicalCoverageReceiptRootSha256,
        String physicalPlanRootSha256,
        String physicalChunkRootSha256,
        String manifestSetRootSha256,
        String geometryBindingRootSha256,
        String geometryPolicyRootSha256,
        String bindingRootSha256,
        String limitsRootSha256) {
    public BridgeSupportStructureWriteCoverageReceipt {
        dimension = requireDimension(dimension);
        Objects.requireNonNull(destinationChunk, "destinationChunk");
        Objects.requireNonNull(outcome, "outcome");
        // Core claims form the chain submitted ≥ examined ≥ core extension claims examined, with
        // submitted at most 262,144. Extension claims use the same chain, with matched in the last
        // place.
        requireCounts(coreClaimsSubmitted, coreClaimsExamined,
                coreExtensionClaimsExamined,
                BridgeSupportStructureWriteCoverageLimits.HARD_MAX_CORE_CLAIMS,
                "core claims");
        requireCounts(extensionClaimsSubmitted, extensionClaimsExamined,
                extensionClaimsMatched,
                BridgeSupportStructureWriteCoverageLimits
                        .HARD_MAX_EXTENSION_CLAIMS, "extension claims");
        // Cross-checks the foundation counters. Referenced foundations may not exceed examined
        // bindings, matched extension claims or the distinct-foundation cap. Source parts may not
        // exceed referenced foundations, and issued bindings may not exceed matched extension
        // claims. The last clause keeps matched extension claims at or below core extension claims
        // examined, so the extension chain never outruns the core chain.
        if (foundationBindingsSubmitted < 0
                || foundationBindingsSubmitted
                        > BridgeSupportStructureWriteCoverageLimits
                        .HARD_MAX_FOUNDATION_BINDINGS
                || foundationBindingsExamined < 0
                || foundationBindingsExamined > foundationBindingsSubmitted
                || foundationBindingsReferenced < 0
                || foundationBindingsReferenced > foundationBindingsExamined
                || foundationBindingsReferenced > extensionClaimsMatched
                || foundationBindingsReferenced
                        > BridgeSupportStructureWriteCoverageLimits
                        .HARD_MAX_DISTINCT_FOUNDATIONS
                || sourcePartsReferenced < 0
                || sourcePartsReferenced > foundationBindingsReferenced
                || bindingsIssued < 0
                || bindingsIssued > extensionClaimsMatched
                || coreExtensionClaimsExamined > coreClaimsExamined
                || extensionClaimsMatched > coreExtensionClaimsExamined) {
            throw new IllegalArgumentException(
                    "invalid bridge-support coverage accounting");
        }
        // Work units must equal the sum of the three examined counts exactly, computed in long
        // arithmetic. For example, 10 core + 4 extension + 3 foundation bindings = 17, and a
        // receipt reporting 16 or 18 is rejected.
        long expectedWorkUnits = Math.addExact(Math.addExact(
                (long) coreClaimsExamined, extensionClaimsExamined),
                foundationBindingsExamined);
        if (workUnits < 0L
                || workUnits
                        > BridgeSupportStructureWriteCoverageLimits
                        .HARD_MAX_WORK_UNITS
                || workUnits != expectedWorkUnits) {
            throw new IllegalArgumentException(
                    "invalid bridge-support coverage work accounting");
        }
        // Only the NONE outcome is held to completeness. Every submitted item must be examined,
        // and core extension claims examined, extension matches and issued bindings must each
        // equal extensionClaimsSubmitted. emptyProof must be true exactly when no binding was
        // issued, and issuing any binding needs at least one referenced foundation and one source
        // part. For example, an accepted run with 3 extension claims must show 3 matched, 3 issued
        // and emptyProof false; with 0 extension claims, emptyProof must be true. Other outcomes
        // only have to pass the bounds above, and their emptyProof is not tied to bindingsIssued.
        if (outcome == BridgeSupportStructureWriteCoverageFailure.NONE
                && (coreClaimsExamined != coreClaimsSubmitted
                || extensionClaimsExamined != extensionClaimsSubmitted
                || foundationBindingsExamined != foundationBindingsSubmitted
                || coreExtensionClaimsExamined != extensionClaimsSubmitted
                || extensionClaimsMatched != extensionClaimsSubmitted
                || bindingsIssued != extensionClaimsSubmitted
                || emptyProof != (bindingsIssued == 0)
                || (bindingsIssued > 0 && (foundationBindingsReferenced == 0
                        || sourcePartsReferenced == 0)))) {
            throw new IllegalArgumentException(
                    "incomplete accepted bridge-support coverage receipt");
        }
        // Every root except coreReservationChunkIndexRootSha256 and
        // corePhysicalSignReceiptRootSha256 must be a valid SHA-256 string. Those two go through
        // requireOptionalRoot.
        corePlanRootSha256 = requireRoot(corePlanRootSha256, "corePlanRootSha256");
        coreChunkIndexRootSha256 = requireRoot(
                coreChunkIndexRootSha256, "coreChunkIndexRootSha256");
        coreReservationChunkIndexRootSha256 = requireOptionalRoot(
                coreReservationChunkIndexRootSha256,
                "coreReservationChunkIndexRootSha256");
        coreBasePlanRootSha256 = requireRoot(
                coreBasePlanRootSha256, "coreBasePlanRootSha256");
        coreBaseChunkIndexRootSha256 = requireRoot(
                coreBaseChunkIndexRootSha256, "coreBaseChunkIndexRootSha256");
        coreBaseReceiptRootSha256 = requireRoot(
                coreBaseReceiptRootSha256, "coreBaseReceiptRootSha256");
        corePhysicalSignReceiptRootSha256 = requireOptionalRoot(
                corePhysicalSignReceiptRootSha256,
                "corePhysicalSignReceiptRootSha256");
        coreExtensionReceiptRootSha256 = requireRoot(
                coreExtensionReceiptRootSha256, "coreExtensionReceiptRootSha256");
        coreExtensionLimitsRootSha256 = requireRoot(
                coreExtensionLimitsRootSha256, "coreExtensionLimitsRootSha256");
        coreChunkRootSha256 = requireRoot(
                coreChunkRootSha256, "coreChunkRootSha256");
        extensionPlanRootSha256 = requireRoot(
                extensionPlanRootSha256, "extensionPlanRootSha256");
        extensionReceiptRootSha256 = requireRoot(
                extensionReceiptRootSha256, "extensionReceiptRootSha256");
        extensionLimitsRootSha256 = requireRoot(
                extensionLimitsRootSha256, "extensionLimitsRootSha256");
        extensionPhysicalPlanRootSha256 = requireRoot(
                extensionPhysicalPlanRootSha256,
                "extensionPhysicalPlanRootSha256");
        probeDemandRootSha256 = requireRoot(
                probeDemandRootSha256, "probeDemandRootSha256");
        supportProfileRootSha256 = requireRoot(
                supportProfileRootSha256, "supportProfileRootSha256");
        observationSetRootSha256 = requireRoot(
                observationSetRootSha256, "observationSetRootSha256");
        extensionClaimIndexRootSha256 = requireRoot(
                extensionClaimIndexRootSha256, "extensionClaimIndexRootSha256");
        extensionChunkIndexRootSha256 = requireRoot(
                extensionChunkIndexRootSha256, "extensionChunkIndexRootSha256");
        extensionChunkRootSha256 = requireRoot(
                extensionChunkRootSha256, "extensionChunkRootSha256");
        physicalCoverageRootSha256 = requireRoot(
                physicalCoverageRootSha256, "physicalCoverageRootSha256");
        physicalCoverageReceiptRootSha256 = requireRoot(
                physicalCoverageReceiptRootSha256,
                "physicalCoverageReceiptRootSha256");
        physicalPlanRootSha256 = requireRoot(
                physicalPlanRootSha256, "physicalPlanRootSha256");
        physicalChunkRootSha256 = requireRoot(
                physicalChunkRootSha256, "physicalChunkRootSha256");
        manifestSetRootSha256 = requireRoot(
                manifestSetRootSha256, "manifestSetRootSha256");
        geometryBindingRootSha256 = requireRoot(
                geometryBindingRootSha256, "geometryBindingRootSha256");
        geometryPolicyRootSha256 = requireRoot(
                geometryPolicyRootSha256, "geometryPolicyRootSha256");
        bindingRootSha256 = requireRoot(bindingRootSha256, "bindingRootSha256");
        limitsRootSha256 = requireRoot(limitsRootSha256, "limitsRootSha256");
    }

    // This is not a record component: it always reports the current BUDGET_VERSION constant, so
    // the version is not stored per receipt.
    public int budgetVersion() {
        return BridgeSupportStructureWriteCoverageLimits.BUDGET_VERSION;
    }

    public String receiptRootSha256() {
        // Components go into the hash in declaration order, after the budget version, with the
        // chunk split into x then z and the outcome hashed by name. A new component left out of
        // this chain would not affect the root, and reordering the puts changes every existing
        // root.
        return new CanonicalSha256(
                "dtc-road-network:bridge-support-structure-write-coverage-receipt:v1")
                .put(budgetVersion())
                .put(dimension)
                .put(destinationChunk.x())
                .put(destinationChunk.z())
                .put(coreClaimsSubmitted)
                .put(coreClaimsExamined)
                .put(coreExtensionClaimsExamined)
                .put(extensionClaimsSubmitted)
                .put(extensionClaimsExamined)
                .put(extensionClaimsMatched)
                .put(foundationBindingsSubmitted)
                .put(foundationBindingsExamined)
                .put(foundationBindingsReferenced)
                .put(sourcePartsReferenced)
                .put(bindingsIssued)
                .put(emptyProof)
                .put(workUnits)
                .put(outcome.name())
                .put(corePlanRootSha256)
                .put(coreChunkIndexRootSha256)
                .put(coreReservationChunkIndexRootSha256)
                .put(coreBasePlanRootSha256)
                .put(coreBaseChunkIndexRootSha256)
                .put(coreBaseReceiptRootSha256)
                .put(corePhysicalSignReceiptRootSha256)
                .put(coreExtensionReceiptRootSha256)
                .put(coreExtensionLimitsRootSha256)
                .put(coreChunkRootSha256)
                .put(extensionPlanRootSha256)
                .put(extensionReceiptRootSha256)
                .put(extensionLimitsRootSha256)
                .put(extensionPhysicalPlanRootSha256)
                .put(probeDemandRootSha256)
                .put(supportProfileRootSha256)
                .put(observationSetRootSha256)
                .put(extensionClaimIndexRootSha256)
                .put(extensionChunkIndexRootSha256)
                .put(extensionChunkRootSha256)
                .put(physicalCoverageRootSha256)
                .put(physicalCoverageReceiptRootSha256)
                .put(physicalPlanRootSha256)
                .put(physicalChunkRootSha256)
                .put(manifestSetRootSha256)
                .put(geometryBindingRootSha256)
                .put(geometryPolicyRootSha256)
                .put(bindingRootSha256)
                .put(limitsRootSha256)
                .finish();
    }

    // Enforces the chain 0 ≤ matched ≤ examined ≤ submitted ≤ max. The name argument only labels
    // the exception.
    private static void requireCounts(int submitted, int examined, int matched,
            int max, String name) {
        if (submitted < 0 || submitted > max || examined < 0
                || examined > submitted || matched < 0 || matched > examined) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }

    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }

    // Accepts either an empty string or a valid SHA-256 string and rejects null. An empty value is
    // kept as is and is still hashed by receiptRootSha256.
    private static String requireOptionalRoot(String value, String name) {
        if (value == null || (!value.isEmpty()
                && !CanonicalSha256.isSha256(value))) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }

    // Requires a lower-case namespace:path id of at most 256 characters, matched against the whole
    // string. demo:levels/main passes, while Demo:main (upper case), demo (no colon) and demo:a:b
    // (second colon) fail. The length check runs first, so overlong input is rejected before the
    // regex runs.
    private static String requireDimension(String value) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    "invalid bridge-support coverage dimension");
        }
        return value;
    }
}
