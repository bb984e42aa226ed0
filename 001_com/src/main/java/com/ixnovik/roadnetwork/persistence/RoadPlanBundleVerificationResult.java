/*
 * Pairs an optional verified bundle with a verification failure, a detail text and the work
 * receipt.
 */
package com.ixnovik.roadnetwork.persistence;

import java.util.Objects;
import java.util.Optional;

/** Closed result of a bundle verification, not partial authority. */
public record RoadPlanBundleVerificationResult(Optional<VerifiedRoadPlanBundle> bundle,
                                               RoadPlanBundleVerificationFailure failure,
                                               String detail,
                                               RoadPlanBundleVerificationReceipt receipt) {

    public RoadPlanBundleVerificationResult {
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Only bundle and failure are tied: the bundle is present exactly when failure is NONE.
        // Unlike the reopen result, detail only has to be non-null and may be empty or not in
        // either case.
        if (bundle.isPresent() != (failure == RoadPlanBundleVerificationFailure.NONE)) {
            throw new IllegalArgumentException("CONTRADICTORY_BUNDLE_VERIFICATION_RESULT");
        }
    }

    public boolean accepted() {
        return bundle.isPresent();
    }
}
