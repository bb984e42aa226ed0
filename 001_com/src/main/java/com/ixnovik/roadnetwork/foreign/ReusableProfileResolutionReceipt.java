/*
 * Immutable record of one resolution attempt, whether successful or not. It holds the outcome, the
 * work units and template lookups spent, the roots of every input, the template and profile roots
 * when known, and a root hash over all of it. The compact constructor revalidates everything,
 * including recomputing the root, so a receipt with altered fields cannot be built. create is the
 * path that computes the root for a new receipt.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public record ReusableProfileResolutionReceipt(
        ReusableProfileResolutionFailure outcome,
        int workUnits,
        int templateLookups,
        String captureRootSha256,
        String observationRootSha256,
        String submittedFactsRootSha256,
        String templateRegistryRootSha256,
        Optional<String> templateRootSha256,
        Optional<String> resolvedProfileRootSha256,
        String limitsRootSha256,
        String rootSha256) {
    public ReusableProfileResolutionReceipt {
        Objects.requireNonNull(outcome, "outcome");
        templateRootSha256 = Objects.requireNonNull(templateRootSha256, "templateRootSha256");
        resolvedProfileRootSha256 = Objects.requireNonNull(
                resolvedProfileRootSha256, "resolvedProfileRootSha256");
        // Bounds: workUnits must lie in 0..16 and templateLookups must be 0 or 1, since one
        // resolution performs at most a single registry lookup.
        if (workUnits < 0 || workUnits > 16 || templateLookups < 0 || templateLookups > 1) {
            throw new IllegalArgumentException("INVALID_REUSABLE_PROFILE_RECEIPT_COUNTS");
        }
        requireRoot(captureRootSha256);
        requireRoot(observationRootSha256);
        requireRoot(submittedFactsRootSha256);
        requireRoot(templateRegistryRootSha256);
        // Optional roots are validated only when present.
        templateRootSha256.ifPresent(ReusableProfileResolutionReceipt::requireRoot);
        resolvedProfileRootSha256.ifPresent(ReusableProfileResolutionReceipt::requireRoot);
        requireRoot(limitsRootSha256);
        requireRoot(rootSha256);
        // Outcome NONE requires both the template and profile roots; any failure must lack at
        // least one of them. A failure after the template lookup may still carry a template root,
        // as long as the profile root is absent.
        if ((outcome == ReusableProfileResolutionFailure.NONE)
                != (templateRootSha256.isPresent() && resolvedProfileRootSha256.isPresent())) {
            throw new IllegalArgumentException("REUSABLE_PROFILE_RECEIPT_OUTCOME_MISMATCH");
        }
        // Recomputed from the other components, so a supplied rootSha256 that disagrees with them
        // is rejected.
        String calculated = calculateRoot(outcome, workUnits, templateLookups,
                captureRootSha256, observationRootSha256, submittedFactsRootSha256,
                templateRegistryRootSha256, templateRootSha256,
                resolvedProfileRootSha256, limitsRootSha256);
        if (!calculated.equals(rootSha256)) {
            throw new IllegalArgumentException("REUSABLE_PROFILE_RECEIPT_ROOT_MISMATCH");
        }
    }

    /**
     * Computes the root from the same arguments before constructing, so the constructor's
     * recomputation matches.
     */
    public static ReusableProfileResolutionReceipt create(
            ReusableProfileResolutionFailure outcome,
            int workUnits,
            int templateLookups,
            String captureRootSha256,
            String observationRootSha256,
            String submittedFactsRootSha256,
            String templateRegistryRootSha256,
            Optional<String> templateRootSha256,
            Optional<String> resolvedProfileRootSha256,
            String limitsRootSha256) {
        return new ReusableProfileResolutionReceipt(
                outcome, workUnits, templateLookups,
                captureRootSha256, observationRootSha256, submittedFactsRootSha256,
                templateRegistryRootSha256, templateRootSha256,
                resolvedProfileRootSha256, limitsRootSha256,
                calculateRoot(outcome, workUnits, templateLookups,
                        captureRootSha256, observationRootSha256, submittedFactsRootSha256,
                        templateRegistryRootSha256, templateRootSha256,
                        resolvedProfileRootSha256, limitsRootSha256));
    }

    private static String calculateRoot(
            ReusableProfileResolutionFailure outcome,
            int workUnits,
            int templateLookups,
            String captureRootSha256,
            String observationRootSha256,
            String submittedFactsRootSha256,
            String templateRegistryRootSha256,
            Optional<String> templateRootSha256,
            Optional<String> resolvedProfileRootSha256,
            String limitsRootSha256) {
        // Fields go in declaration order under a versioned tag, with the outcome hashed by enum
        // name, so renaming a failure constant changes every root that uses it.
        return new CanonicalSha256("dtc-road-network:reusable-profile-resolution-receipt:v1")
                .put(outcome.name())
                .put(workUnits)
                .put(templateLookups)
                .put(captureRootSha256)
                .put(observationRootSha256)
                .put(submittedFactsRootSha256)
                .put(templateRegistryRootSha256)
                .put(templateRootSha256.orElse("<no-template>"))
                .put(resolvedProfileRootSha256.orElse("<no-profile>"))
                .put(limitsRootSha256)
                .finish();
    }

    /**
     * All root fields share this one error code, so the message does not say which root failed.
     */
    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_REUSABLE_PROFILE_RECEIPT_ROOT");
        }
    }
}
