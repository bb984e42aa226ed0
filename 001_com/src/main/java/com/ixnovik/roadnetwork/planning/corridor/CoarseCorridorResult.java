/*
 * Holds the outcome of a coarse corridor search as either an accepted corridor or a failure code,
 * always with a receipt, and the constructor rejects any combination that does not match.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import java.util.Objects;
import java.util.Optional;

/** Outcome of a coarse corridor search; a present corridor means the result was accepted. */
public record CoarseCorridorResult(
        Optional<VerifiedCoarseCorridor> corridor,
        CoarseCorridorFailure failure,
        CoarseCorridorReceipt receipt
) {
    public CoarseCorridorResult {
        final Optional<VerifiedCoarseCorridor> safeCorridor = Objects.requireNonNull(corridor, "corridor");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(receipt, "receipt");
        // A corridor must be present exactly when failure is NONE. A present corridor's receipt
        // must be the same object as this result's receipt, because != compares references, so an
        // equal but separate receipt is rejected.
        if (safeCorridor.isPresent() != (failure == CoarseCorridorFailure.NONE)
                || (safeCorridor.isPresent() && safeCorridor.orElseThrow().receipt() != receipt)) {
            throw new IllegalArgumentException("INCONSISTENT_COARSE_CORRIDOR_RESULT");
        }
    }

    /**
     * Acceptance is read only from corridor presence, which the constructor ties to failure NONE.
     */
    public boolean accepted() {
        return this.corridor.isPresent();
    }
}
