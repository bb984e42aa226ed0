/*
 * Carries either an issued profile with failure NONE and an empty detail, or no profile with a
 * failure and its detail. The receipt is present in both cases.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;
import java.util.Optional;

/** Product or typed rejection plus receipt for one compilation transaction. */
public record RouteSurfaceHeightProfileResult(
        Optional<VerifiedRouteSurfaceHeightProfile> profile,
        RouteSurfaceHeightProfileFailure failure,
        String detail,
        RouteSurfaceHeightProfileReceipt receipt) {
    public RouteSurfaceHeightProfileResult {
        Objects.requireNonNull(profile, "profile");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Equality rejects both inconsistent shapes: a profile with a failure, and no profile with
        // NONE.
        if (profile.isPresent() == (failure != RouteSurfaceHeightProfileFailure.NONE)) {
            throw new IllegalArgumentException("contradictory route height-profile result");
        }
    }

    /** Whether the compiler emitted a profile. */
    public boolean accepted() {
        return profile.isPresent();
    }
}
