/*
 * Records the counted outcome of one catalog compilation attempt and seals it with a SHA-256 root
 * over every other field. The canonical constructor rejects any set of counts that does not shrink
 * stage by stage from submitted to targeted starts. It also requires a successful outcome to
 * account for every submitted start, and it recomputes the root to compare with the stored one.
 * The package-level create method computes that root first and then calls the constructor, so it
 * is the way to build a receipt from raw counts.
 */
package com.ixnovik.roadnetwork.foreign.catalog;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Complete deterministic outcome record for a catalog compilation attempt. */
public record StructureTargetCatalogReceipt(
        int budgetVersion,
        StructureTargetCatalogFailure outcome,
        int submittedStarts,
        int copiedStarts,
        int examinedStarts,
        int profileLookups,
        int verificationCalls,
        int classifications,
        int targetedStarts,
        int skippedStarts,
        long workUnits,
        String limitsRootSha256,
        String startVerificationLimitsRootSha256,
        String worldScopeRootSha256,
        String profileRegistryRootSha256,
        String submittedSetRootSha256,
        String receiptRootSha256) {
    public StructureTargetCatalogReceipt {
        Objects.requireNonNull(outcome, "outcome");
        // The counts must shrink stage by stage: submitted ≥ copied ≥ examined ≥ profile lookups ≥
        // verification calls ≥ classifications ≥ targeted, and skipped ≤ examined. Work units must
        // equal the five stage counts from copied through classifications added as a long so the
        // sum cannot overflow int; for example copied 3, examined 3, lookups 2, verifications 2
        // and classifications 1 require exactly 11 work units.
        if (budgetVersion != 1
                || submittedStarts < 0
                || copiedStarts < 0
                || copiedStarts > submittedStarts
                || examinedStarts < 0
                || examinedStarts > copiedStarts
                || profileLookups < 0
                || profileLookups > examinedStarts
                || verificationCalls < 0
                || verificationCalls > profileLookups
                || classifications < 0
                || classifications > verificationCalls
                || targetedStarts < 0
                || targetedStarts > classifications
                || skippedStarts < 0
                || skippedStarts > examinedStarts
                || targetedStarts + skippedStarts > examinedStarts
                || workUnits < 0
                || workUnits != (long) copiedStarts + examinedStarts
                        + profileLookups + verificationCalls + classifications) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_TARGET_CATALOG_RECEIPT_COUNTS");
        }
        // A NONE outcome means success, so every submitted start must have been copied and
        // examined and must end as exactly one of targeted or skipped. With 4 submitted, 3
        // targeted and 1 skipped passes, while 3 targeted and 0 skipped fails.
        if (outcome == StructureTargetCatalogFailure.NONE
                && (copiedStarts != submittedStarts
                        || examinedStarts != submittedStarts
                        || targetedStarts + skippedStarts != submittedStarts)) {
            throw new IllegalArgumentException("INCOMPLETE_SUCCESSFUL_STRUCTURE_TARGET_CATALOG");
        }
        requireRoot(limitsRootSha256);
        requireRoot(startVerificationLimitsRootSha256);
        requireRoot(worldScopeRootSha256);
        requireRoot(profileRegistryRootSha256);
        requireRoot(submittedSetRootSha256);
        requireRoot(receiptRootSha256);
        // The stored root is compared with one recomputed from all other fields, so no receipt can
        // be built whose counts or roots differ from what was hashed. The receipt root itself is
        // not part of its own input.
        if (!calculateRoot(
                budgetVersion,
                outcome,
                submittedStarts,
                copiedStarts,
                examinedStarts,
                profileLookups,
                verificationCalls,
                classifications,
                targetedStarts,
                skippedStarts,
                workUnits,
                limitsRootSha256,
                startVerificationLimitsRootSha256,
                worldScopeRootSha256,
                profileRegistryRootSha256,
                submittedSetRootSha256).equals(receiptRootSha256)) {
            throw new IllegalArgumentException("STRUCTURE_TARGET_CATALOG_RECEIPT_ROOT_MISMATCH");
        }
    }

    /**
     * Computes the root with budget version 1, then builds through the canonical constructor, so
     * every count and root check above still runs on the new receipt.
     */
    static StructureTargetCatalogReceipt create(StructureTargetCatalogFailure outcome, int submitted,
            int copied, int examined, int profileLookups, int verificationCalls, int classifications,
            int targeted, int skipped, long workUnits,
            String limitsRootSha256, String startVerificationLimitsRootSha256,
            String worldScopeRootSha256, String profileRegistryRootSha256,
            String submittedSetRootSha256) {
        final String root = calculateRoot(1, outcome, submitted, copied, examined, profileLookups,
                verificationCalls, classifications, targeted, skipped, workUnits,
                limitsRootSha256, startVerificationLimitsRootSha256, worldScopeRootSha256,
                profileRegistryRootSha256, submittedSetRootSha256);
        return new StructureTargetCatalogReceipt(1, outcome, submitted, copied, examined,
                profileLookups, verificationCalls, classifications, targeted, skipped, workUnits,
                limitsRootSha256, startVerificationLimitsRootSha256, worldScopeRootSha256,
                profileRegistryRootSha256, submittedSetRootSha256, root);
    }

    private static String calculateRoot(int budgetVersion, StructureTargetCatalogFailure outcome,
            int submitted, int copied, int examined, int profileLookups, int verificationCalls,
            int classifications, int targeted, int skipped, long workUnits,
            String limitsRootSha256, String startVerificationLimitsRootSha256,
            String worldScopeRootSha256, String profileRegistryRootSha256,
            String submittedSetRootSha256) {
        // Field order and the domain string fix the hash. Reordering a put, renaming an outcome
        // constant or changing the tag changes every receipt root and makes previously computed
        // roots fail the constructor's check.
        return new CanonicalSha256("dtc-road-network:structure-target-catalog-receipt:v1")
                .put(budgetVersion)
                .put(outcome.name())
                .put(submitted)
                .put(copied)
                .put(examined)
                .put(profileLookups)
                .put(verificationCalls)
                .put(classifications)
                .put(targeted)
                .put(skipped)
                .put(workUnits)
                .put(limitsRootSha256)
                .put(startVerificationLimitsRootSha256)
                .put(worldScopeRootSha256)
                .put(profileRegistryRootSha256)
                .put(submittedSetRootSha256)
                .finish();
    }

    private static void requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_TARGET_CATALOG_ROOT");
        }
    }
}
