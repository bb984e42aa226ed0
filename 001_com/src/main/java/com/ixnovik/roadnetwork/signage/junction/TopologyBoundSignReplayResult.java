/*
 * Holds the outcome of one sign-plan replay: a verified replay is present exactly when the failure
 * is NONE, and it must carry this result's receipt.
 */
package com.ixnovik.roadnetwork.signage.junction;

import java.util.Objects;
import java.util.Optional;

public record TopologyBoundSignReplayResult(Optional<VerifiedTopologyBoundSignReplay> replay,
        TopologyBoundSignReplayFailure failure, String detail, TopologyBoundSignReplayReceipt receipt) {
    public TopologyBoundSignReplayResult {
        Objects.requireNonNull(replay, "replay");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Rejects a replay with a failure, NONE without a replay, or a replay whose receipt
        // differs from this one.
        if (replay.isPresent() != (failure == TopologyBoundSignReplayFailure.NONE)
                || replay.filter(value -> !value.receipt().equals(receipt)).isPresent()) {
            throw new IllegalArgumentException("contradictory sign replay result");
        }
    }

    public boolean verified() {
        return replay.isPresent();
    }
}
