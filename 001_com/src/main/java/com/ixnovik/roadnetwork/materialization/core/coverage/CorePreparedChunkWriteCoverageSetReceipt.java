/*
 * Records the counts, work units and SHA-256 roots from one Core/prepared coverage-set check, and
 * refuses to build unless they agree with each other. The compact constructor runs its checks in a
 * fixed order: count ranges, full-coverage rules when the outcome is NONE, the two common roots,
 * each other root string, and finally a match between the stored receipt root and a root
 * recomputed over the fields. create computes that root first and passes budget version 1 and six
 * zero access counters, so the receipts it builds pass the final match. calculateRoot alone fixes
 * the hashed field order that both paths share.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Deterministic receipt for one Core/prepared coverage-set proof.
 */
public record CorePreparedChunkWriteCoverageSetReceipt(
        int budgetVersion,
        CorePreparedChunkWriteCoverageSetFailure outcome,
        int coreChunksSubmitted,
        int coverageIndexesSubmitted,
        int coverageIndexesCopied,
        int coreChunksExamined,
        int coverageIndexesExamined,
        int addressesMatched,
        int dimensionCount,
        long coreClaimsSubmitted,
        long claimsExamined,
        long claimsMatched,
        long routeSurfaceClaimsMatched,
        long gatewayTransitionClaimsMatched,
        long physicalStructureClaimsMatched,
        long physicalSignClaimsMatched,
        long bridgeSupportClaimsMatched,
        int vehicleFlagsMatched,
        long sourceCoverageWorkUnits,
        long sortWorkUnits,
        long compilationWorkUnits,
        int archiveReads,
        int worldReads,
        int neighbourChunkAccesses,
        int chunkTickets,
        int registryLookups,
        int worldWrites,
        boolean coreVehicleCapable,
        String preparedPlanRootSha256,
        String materialPaletteRootSha256,
        String corePlanIndexRootSha256,
        String corePlanRootSha256,
        String coreChunkIndexRootSha256,
        String coreReservationChunkIndexRootSha256,
        String coreBasePlanRootSha256,
        String coreBaseChunkIndexRootSha256,
        String coreBaseReceiptRootSha256,
        String corePhysicalSignReceiptRootSha256,
        String bridgeSupportExtensionPlanRootSha256,
        String bridgeSupportExtensionReceiptRootSha256,
        String bridgeSupportExtensionLimitsRootSha256,
        String limitsRootSha256,
        String addressSetRootSha256,
        String preparedSliceSetRootSha256,
        String coverageProofSetRootSha256,
        String coverageIndexSetRootSha256,
        String coverageSetRootSha256,
        String receiptRootSha256
) {
    // The null check on outcome comes first because calculateRoot later calls outcome.name().
    // After it, every failure is an IllegalArgumentException whose message is a fixed code or
    // names the field.
    public CorePreparedChunkWriteCoverageSetReceipt {
        Objects.requireNonNull(outcome, "outcome");
        // Each count is bounded by the one before it in a chain: examined indexes ≤ copied ≤
        // submitted, examined chunks ≤ submitted chunks, and matched addresses ≤ both examined
        // counts. The five category counts must add up exactly to claimsMatched. For example, 3
        // route, 1 gateway, 0 structure, 0 bridge and 2 sign claims require claimsMatched = 6.
        // Sort work may not exceed compilation work, and the six access counters must all be zero.
        // Because || short-circuits, sourceClaimTotal runs only when every earlier bound holds.
        if (budgetVersion != 1
                || coreChunksSubmitted < 0 || coreChunksSubmitted > 262_144
                || coverageIndexesSubmitted < 0 || coverageIndexesCopied < 0
                || coverageIndexesCopied > coverageIndexesSubmitted
                || coreChunksExamined < 0 || coreChunksExamined > coreChunksSubmitted
                || coverageIndexesExamined < 0 || coverageIndexesExamined > coverageIndexesCopied
                || addressesMatched < 0 || addressesMatched > coreChunksExamined
                || addressesMatched > coverageIndexesExamined
                || dimensionCount < 0 || dimensionCount > 1024 || dimensionCount > addressesMatched
                || coreClaimsSubmitted < 0 || coreClaimsSubmitted > 32_000_000L
                || claimsExamined < 0 || claimsExamined > coreClaimsSubmitted
                || claimsMatched < 0 || claimsMatched > claimsExamined
                || routeSurfaceClaimsMatched < 0 || gatewayTransitionClaimsMatched < 0
                || physicalStructureClaimsMatched < 0 || physicalSignClaimsMatched < 0
                || bridgeSupportClaimsMatched < 0
                || sourceClaimTotal(
                routeSurfaceClaimsMatched, gatewayTransitionClaimsMatched, physicalStructureClaimsMatched,
                bridgeSupportClaimsMatched, physicalSignClaimsMatched
        ) != claimsMatched
                || vehicleFlagsMatched < 0 || vehicleFlagsMatched > addressesMatched
                || sourceCoverageWorkUnits < 0
                || sourceCoverageWorkUnits > CorePreparedChunkWriteCoverageSetLimits.HARD_MAX_SOURCE_COVERAGE_WORK_UNITS
                || sortWorkUnits < 0 || compilationWorkUnits < 0 || sortWorkUnits > compilationWorkUnits
                || compilationWorkUnits > 16_777_216L
                || archiveReads != 0 || worldReads != 0 || neighbourChunkAccesses != 0
                || chunkTickets != 0 || registryLookups != 0 || worldWrites != 0) {
            // A single message covers every bound in the condition above, so it does not say which
            // value was out of range.
            throw new IllegalArgumentException("INVALID_CORE_PREPARED_COVERAGE_SET_RECEIPT_COUNTS");
        }
        // These rules apply only when the outcome is NONE; failure outcomes may carry partial
        // counts. A success must show full coverage: every submitted chunk and index is copied,
        // examined and matched, there is one vehicle flag per chunk, and every claim matches.
        // dimensionCount is zero exactly when no addresses matched. Source work must be exactly
        // twice the claim count, so 500 claims require 1000 units. multiplyExact cannot overflow
        // here, because the check above has already capped claims at 32,000,000.
        if (outcome == CorePreparedChunkWriteCoverageSetFailure.NONE
                && (coverageIndexesSubmitted != coreChunksSubmitted
                || coverageIndexesCopied != coverageIndexesSubmitted
                || coreChunksExamined != coreChunksSubmitted
                || coverageIndexesExamined != coverageIndexesSubmitted
                || addressesMatched != coreChunksSubmitted
                || dimensionCount == 0 && addressesMatched != 0
                || dimensionCount != 0 && addressesMatched == 0
                || claimsExamined != coreClaimsSubmitted
                || claimsMatched != coreClaimsSubmitted
                || vehicleFlagsMatched != coreChunksSubmitted
                || sourceCoverageWorkUnits != Math.multiplyExact(2L, coreClaimsSubmitted))) {
            throw new IllegalArgumentException("INCOMPLETE_CORE_PREPARED_COVERAGE_SET_RECEIPT");
        }
        // The common roots may be empty but not null. Null fails inside requireOptionalRoot with
        // an "invalid" message, before isEmpty() could throw a NullPointerException.
        requireOptionalRoot(preparedPlanRootSha256, "preparedPlanRootSha256");
        requireOptionalRoot(materialPaletteRootSha256, "materialPaletteRootSha256");
        // This reads as (addressesMatched == 0) != isEmpty(): each common root must be empty
        // exactly when no address matched. Zero matches with a non-empty root fails, and so does
        // one match with an empty root.
        if (addressesMatched == 0 != preparedPlanRootSha256.isEmpty()
                || addressesMatched == 0 != materialPaletteRootSha256.isEmpty()) {
            throw new IllegalArgumentException("INVALID_CORE_PREPARED_COVERAGE_SET_COMMON_ROOTS");
        }
        // Required roots must pass CanonicalSha256.isSha256; unlike the optional ones, an empty
        // string is not allowed.
        requireRoot(corePlanIndexRootSha256, "corePlanIndexRootSha256");
        requireRoot(corePlanRootSha256, "corePlanRootSha256");
        requireRoot(coreChunkIndexRootSha256, "coreChunkIndexRootSha256");
        // The reservation chunk index root is optional: empty is accepted, null is rejected.
        requireOptionalRoot(
                coreReservationChunkIndexRootSha256,
                "coreReservationChunkIndexRootSha256"
        );
        requireRoot(coreBasePlanRootSha256, "coreBasePlanRootSha256");
        requireRoot(coreBaseChunkIndexRootSha256, "coreBaseChunkIndexRootSha256");
        requireRoot(coreBaseReceiptRootSha256, "coreBaseReceiptRootSha256");
        // The physical sign receipt root follows the same optional rule: empty is accepted, null
        // is rejected.
        requireOptionalRoot(
                corePhysicalSignReceiptRootSha256,
                "corePhysicalSignReceiptRootSha256"
        );
        requireRoot(
                bridgeSupportExtensionPlanRootSha256,
                "bridgeSupportExtensionPlanRootSha256"
        );
        requireRoot(
                bridgeSupportExtensionReceiptRootSha256,
                "bridgeSupportExtensionReceiptRootSha256"
        );
        requireRoot(
                bridgeSupportExtensionLimitsRootSha256,
                "bridgeSupportExtensionLimitsRootSha256"
        );
        requireRoot(limitsRootSha256, "limitsRootSha256");
        requireRoot(addressSetRootSha256, "addressSetRootSha256");
        requireRoot(preparedSliceSetRootSha256, "preparedSliceSetRootSha256");
        requireRoot(coverageProofSetRootSha256, "coverageProofSetRootSha256");
        requireRoot(coverageIndexSetRootSha256, "coverageIndexSetRootSha256");
        requireRoot(coverageSetRootSha256, "coverageSetRootSha256");
        requireRoot(receiptRootSha256, "receiptRootSha256");
        // The root is recomputed from the field values. budgetVersion and the six access counters
        // are not passed in; calculateRoot hashes them as constants, which equal the values the
        // count check has already forced. The stored receiptRootSha256 is excluded, since it is
        // the value being compared.
        String expectedReceiptRootSha256 = calculateRoot(
                outcome, coreChunksSubmitted, coverageIndexesSubmitted, coverageIndexesCopied,
                coreChunksExamined, coverageIndexesExamined, addressesMatched, dimensionCount,
                coreClaimsSubmitted, claimsExamined, claimsMatched, routeSurfaceClaimsMatched,
                gatewayTransitionClaimsMatched, physicalStructureClaimsMatched,
                physicalSignClaimsMatched, bridgeSupportClaimsMatched, vehicleFlagsMatched,
                sourceCoverageWorkUnits, sortWorkUnits, compilationWorkUnits, coreVehicleCapable,
                preparedPlanRootSha256, materialPaletteRootSha256,
                corePlanIndexRootSha256, corePlanRootSha256,
                coreChunkIndexRootSha256, coreReservationChunkIndexRootSha256,
                coreBasePlanRootSha256,
                coreBaseChunkIndexRootSha256, coreBaseReceiptRootSha256,
                corePhysicalSignReceiptRootSha256, bridgeSupportExtensionPlanRootSha256,
                bridgeSupportExtensionReceiptRootSha256,
                bridgeSupportExtensionLimitsRootSha256,
                limitsRootSha256, addressSetRootSha256, preparedSliceSetRootSha256,
                coverageProofSetRootSha256, coverageIndexSetRootSha256, coverageSetRootSha256
        );
        // A receipt whose hashed fields differ from those its root was computed over is rejected.
        // Any change to a field therefore also needs a fresh root.
        if (!expectedReceiptRootSha256.equals(receiptRootSha256)) {
            throw new IllegalArgumentException("CORE_PREPARED_COVERAGE_SET_RECEIPT_ROOT_MISMATCH");
        }
    }

    // The package-private factory derives the receipt root from the given values, so callers never
    // supply one. The constructor still runs every count and root check on the result, so
    // inconsistent counts still throw IllegalArgumentException.
    static CorePreparedChunkWriteCoverageSetReceipt create(
            CorePreparedChunkWriteCoverageSetFailure outcome,
            int coreChunksSubmitted,
            int coverageIndexesSubmitted,
            int coverageIndexesCopied,
            int coreChunksExamined,
            int coverageIndexesExamined,
            int addressesMatched,
            int dimensionCount,
            long coreClaimsSubmitted,
            long claimsExamined,
            long claimsMatched,
            long routeSurfaceClaimsMatched,
            long gatewayTransitionClaimsMatched,
            long physicalStructureClaimsMatched,
            long physicalSignClaimsMatched,
            long bridgeSupportClaimsMatched,
            int vehicleFlagsMatched,
            long sourceCoverageWorkUnits,
            long sortWorkUnits,
            long compilationWorkUnits,
            boolean coreVehicleCapable,
            String preparedPlanRootSha256,
            String materialPaletteRootSha256,
            String corePlanIndexRootSha256,
            String corePlanRootSha256,
            String coreChunkIndexRootSha256,
            String coreReservationChunkIndexRootSha256,
            String coreBasePlanRootSha256,
            String coreBaseChunkIndexRootSha256,
            String coreBaseReceiptRootSha256,
            String corePhysicalSignReceiptRootSha256,
            String bridgeSupportExtensionPlanRootSha256,
            String bridgeSupportExtensionReceiptRootSha256,
            String bridgeSupportExtensionLimitsRootSha256,
            String limitsRootSha256,
            String addressSetRootSha256,
            String preparedSliceSetRootSha256,
            String coverageProofSetRootSha256,
            String coverageIndexSetRootSha256,
            String coverageSetRootSha256
    ) {
        // The arguments must keep calculateRoot's parameter order, the same order the constructor
        // uses. Swapping two fields of the same type would still compile but would change the
        // root.
        String receiptRootSha256 = calculateRoot(
                outcome, coreChunksSubmitted, coverageIndexesSubmitted, coverageIndexesCopied,
                coreChunksExamined, coverageIndexesExamined, addressesMatched, dimensionCount,
                coreClaimsSubmitted, claimsExamined, claimsMatched, routeSurfaceClaimsMatched,
                gatewayTransitionClaimsMatched, physicalStructureClaimsMatched,
                physicalSignClaimsMatched, bridgeSupportClaimsMatched, vehicleFlagsMatched,
                sourceCoverageWorkUnits, sortWorkUnits, compilationWorkUnits, coreVehicleCapable,
                preparedPlanRootSha256, materialPaletteRootSha256,
                corePlanIndexRootSha256, corePlanRootSha256,
                coreChunkIndexRootSha256, coreReservationChunkIndexRootSha256,
                coreBasePlanRootSha256,
                coreBaseChunkIndexRootSha256, coreBaseReceiptRootSha256,
                corePhysicalSignReceiptRootSha256, bridgeSupportExtensionPlanRootSha256,
                bridgeSupportExtensionReceiptRootSha256,
                bridgeSupportExtensionLimitsRootSha256,
                limitsRootSha256, addressSetRootSha256, preparedSliceSetRootSha256,
                coverageProofSetRootSha256, coverageIndexSetRootSha256, coverageSetRootSha256
        );
        // The literal 1 and the six zeros are the only values the constructor accepts for
        // budgetVersion and the access counters.
        return new CorePreparedChunkWriteCoverageSetReceipt(
                1, outcome, coreChunksSubmitted, coverageIndexesSubmitted, coverageIndexesCopied,
                coreChunksExamined, coverageIndexesExamined, addressesMatched, dimensionCount,
                coreClaimsSubmitted, claimsExamined, claimsMatched, routeSurfaceClaimsMatched,
                gatewayTransitionClaimsMatched, physicalStructureClaimsMatched,
                physicalSignClaimsMatched, bridgeSupportClaimsMatched, vehicleFlagsMatched,
                sourceCoverageWorkUnits, sortWorkUnits, compilationWorkUnits,
                0, 0, 0, 0, 0, 0,
                coreVehicleCapable, preparedPlanRootSha256,
                materialPaletteRootSha256, corePlanIndexRootSha256,
                corePlanRootSha256,
                coreChunkIndexRootSha256, coreReservationChunkIndexRootSha256,
                coreBasePlanRootSha256, coreBaseChunkIndexRootSha256,
                coreBaseReceiptRootSha256, corePhysicalSignReceiptRootSha256,
                bridgeSupportExtensionPlanRootSha256,
                bridgeSupportExtensionReceiptRootSha256,
                bridgeSupportExtensionLimitsRootSha256,
                limitsRootSha256,
                addressSetRootSha256, preparedSliceSetRootSha256,
                coverageProofSetRootSha256, coverageIndexSetRootSha256, coverageSetRootSha256,
                receiptRootSha256
        );
    }

    // Starts a CanonicalSha256 with a fixed domain tag, puts every field in declaration order, and
    // returns the string from finish(). The constructor compares that string with
    // receiptRootSha256. Reordering, adding or removing a put changes every root, so receipts
    // built before the change would fail the constructor's comparison.
    private static String calculateRoot(
            CorePreparedChunkWriteCoverageSetFailure outcome,
            int coreChunksSubmitted,
            int coverageIndexesSubmitted,
            int coverageIndexesCopied,
            int coreChunksExamined,
            int coverageIndexesExamined,
            int addressesMatched,
            int dimensionCount,
            long coreClaimsSubmitted,
            long claimsExamined,
            long claimsMatched,
            long routeSurfaceClaimsMatched,
            long gatewayTransitionClaimsMatched,
            long physicalStructureClaimsMatched,
            long physicalSignClaimsMatched,
            long bridgeSupportClaimsMatched,
            int vehicleFlagsMatched,
            long sourceCoverageWorkUnits,
            long sortWorkUnits,
            long compilationWorkUnits,
            boolean coreVehicleCapable,
            String preparedPlanRootSha256,
            String materialPaletteRootSha256,
            String corePlanIndexRootSha256,
            String corePlanRootSha256,
            String coreChunkIndexRootSha256,
            String coreReservationChunkIndexRootSha256,
            String coreBasePlanRootSha256,
            String coreBaseChunkIndexRootSha256,
            String coreBaseReceiptRootSha256,
            String corePhysicalSignReceiptRootSha256,
            String bridgeSupportExtensionPlanRootSha256,
            String bridgeSupportExtensionReceiptRootSha256,
            String bridgeSupportExtensionLimitsRootSha256,
            String limitsRootSha256,
            String addressSetRootSha256,
            String preparedSliceSetRootSha256,
            String coverageProofSetRootSha256,
            String coverageIndexSetRootSha256,
            String coverageSetRootSha256
    ) {
        // The leading put(1L) stands for budgetVersion, and the six put(0L) calls further down
        // stand for the access counters. Each is hashed as a constant rather than read from a
        // field.
        return new CanonicalSha256("dtc-road-network:core-prepared-chunk-write-coverage-set-receipt:v1")
                .put(1L)
                .put(outcome.name())
                .put(coreChunksSubmitted)
                .put(coverageIndexesSubmitted)
                .put(coverageIndexesCopied)
                .put(coreChunksExamined)
                .put(coverageIndexesExamined)
                .put(addressesMatched)
                .put(dimensionCount)
                .put(coreClaimsSubmitted)
                .put(claimsExamined)
                .put(claimsMatched)
                .put(routeSurfaceClaimsMatched)
                .put(gatewayTransitionClaimsMatched)
                .put(physicalStructureClaimsMatched)
                .put(physicalSignClaimsMatched)
                .put(bridgeSupportClaimsMatched)
                .put(vehicleFlagsMatched)
                .put(sourceCoverageWorkUnits)
                .put(sortWorkUnits)
                .put(compilationWorkUnits)
                .put(0L)
                .put(0L)
                .put(0L)
                .put(0L)
                .put(0L)
                .put(0L)
                .put(coreVehicleCapable)
                .put(preparedPlanRootSha256)
                .put(materialPaletteRootSha256)
                .put(corePlanIndexRootSha256)
                .put(corePlanRootSha256)
                .put(coreChunkIndexRootSha256)
                .put(coreReservationChunkIndexRootSha256)
                .put(coreBasePlanRootSha256)
                .put(coreBaseChunkIndexRootSha256)
                .put(coreBaseReceiptRootSha256)
                .put(corePhysicalSignReceiptRootSha256)
                .put(bridgeSupportExtensionPlanRootSha256)
                .put(bridgeSupportExtensionReceiptRootSha256)
                .put(bridgeSupportExtensionLimitsRootSha256)
                .put(limitsRootSha256)
                .put(addressSetRootSha256)
                .put(preparedSliceSetRootSha256)
                .put(coverageProofSetRootSha256)
                .put(coverageIndexSetRootSha256)
                .put(coverageSetRootSha256)
                .finish();
    }

    // Adds the five category counts with overflow checks. The constructor requires the result to
    // equal claimsMatched. The parameter order differs from the record's component order, but the
    // call passes the arguments by matching name, and the order does not change the sum.
    private static long sourceClaimTotal(
            long routeSurfaceClaimsMatched, long gatewayTransitionClaimsMatched,
            long physicalStructureClaimsMatched, long bridgeSupportClaimsMatched,
            long physicalSignClaimsMatched
    ) {
        // Even with every count non-negative, values near Long.MAX_VALUE could overflow the sum.
        // addExact throws in that case instead of wrapping to a small number that might equal
        // claimsMatched by chance.
        try {
            return Math.addExact(
                    Math.addExact(routeSurfaceClaimsMatched, gatewayTransitionClaimsMatched),
                    Math.addExact(
                            Math.addExact(physicalStructureClaimsMatched, bridgeSupportClaimsMatched),
                            physicalSignClaimsMatched
                    )
            );
        } catch (ArithmeticException exception) {
            // The overflow becomes an IllegalArgumentException with its own code and the cause
            // attached, so the constructor throws only that exception type.
            throw new IllegalArgumentException(
                    "CORE_PREPARED_COVERAGE_SET_SOURCE_COUNT_OVERFLOW", exception
            );
        }
    }

    // Validity is decided entirely by CanonicalSha256.isSha256, and the message names the
    // offending field.
    private static void requireRoot(String root, String name) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }

    // Null is always rejected, an empty string is accepted, and any other value must pass the same
    // isSha256 test as a required root.
    private static void requireOptionalRoot(String root, String name) {
        if (root == null || (!root.isEmpty() && !CanonicalSha256.isSha256(root))) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
