package com.ixnovik.roadnetwork.materialization.runtime;

import java.util.Objects;
import java.util.Optional;

/**
 * Outcome of preparing ocean relay chain demand.
 *
 * <p>A demand is present exactly when there is no failure and the receipt
 * covers the complete published set; a present demand carries the same
 * receipt. Any other combination is illegal.</p>
 */
public record CurrentReadyOceanRelayChainDemandResult(
        Optional<PreparedCurrentReadyOceanRelayChainDemand> demand,
        CurrentReadyOceanRelayChainDemandFailure failure,
        CurrentReadyOceanRelayChainDemandReceipt receipt) {

    public CurrentReadyOceanRelayChainDemandResult {
        demand = Objects.requireNonNull(demand, "demand");
        failure = Objects.requireNonNull(failure, "failure");
        receipt = Objects.requireNonNull(receipt, "receipt");
        // Only two combinations are legal. The first is failure NONE, a demand present and a
        // complete-set receipt, where the demand carries this same receipt instance. The second is
        // any other failure, no demand and an incomplete receipt.
        boolean noFailure = failure == CurrentReadyOceanRelayChainDemandFailure.NONE;
        // The receipt is compared by reference: a demand holding an equal but different receipt
        // object is rejected.
        if (noFailure != demand.isPresent()
                || demand.isPresent() != receipt.completePublishedSet()
                || demand.isPresent()
                && demand.orElseThrow().receipt() != receipt) {
            throw new IllegalArgumentException(
                    "INVALID_CURRENT_READY_OCEAN_RELAY_CHAIN_DEMAND_RESULT");
        }
    }

    public boolean prepared() {
        return demand.isPresent();
    }
}
