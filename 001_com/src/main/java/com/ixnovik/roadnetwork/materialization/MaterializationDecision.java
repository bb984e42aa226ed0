/*
 * Records whether chunk work was authorized. Work must be present exactly when the failure is
 * NONE, and authorized() reports that presence.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;
import java.util.Optional;

public record MaterializationDecision(Optional<AuthorizedChunkWork> authorizedWork,
    MaterializationFailure failure,
    MaterializationReceipt receipt) {
    public MaterializationDecision {
        authorizedWork = Objects.requireNonNull(authorizedWork, "authorizedWork");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(receipt, "receipt");
        if (authorizedWork.isPresent() != (failure == MaterializationFailure.NONE)) {
            throw new IllegalArgumentException("CONTRADICTORY_MATERIALIZATION_DECISION");
        }
    }

    public boolean authorized() {
        return authorizedWork.isPresent();
    }
}
