/*
 * Pairs an optional verified bundle with the reopen failure, the nested verification failure, a
 * detail text and the work receipt; the constructor makes these agree.
 */
package com.ixnovik.roadnetwork.persistence;

import java.util.Objects;
import java.util.Optional;

/** Closed-world result: exact typed authority or a rejection. */
public record RoadPlanBundleReopenResult(Optional<VerifiedRoadPlanBundle> bundle,
                                         RoadPlanBundleReopenFailure failure,
                                         RoadPlanBundleVerificationFailure bundleVerificationFailure,
                                         String detail,
                                         RoadPlanBundleReopenReceipt receipt) {

    public RoadPlanBundleReopenResult {
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(bundleVerificationFailure, "bundleVerificationFailure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Three equivalences must hold. A bundle is present exactly when failure is NONE, and
        // exactly when detail is empty. The nested verification failure is non-NONE exactly when
        // failure is BUNDLE_VERIFICATION_REJECTED, so a rejection for any other reason must carry
        // NONE there.
        if (bundle.isPresent() != (failure == RoadPlanBundleReopenFailure.NONE)
                || bundle.isPresent() != detail.isEmpty()
                || (failure == RoadPlanBundleReopenFailure.BUNDLE_VERIFICATION_REJECTED)
                != (bundleVerificationFailure != RoadPlanBundleVerificationFailure.NONE)) {
            throw new IllegalArgumentException("CONTRADICTORY_BUNDLE_REOPEN_RESULT");
        }
    }

    public boolean accepted() {
        return bundle.isPresent();
    }
}
