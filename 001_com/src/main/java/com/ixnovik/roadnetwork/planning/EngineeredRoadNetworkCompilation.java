/*
 * Result of compiling an engineered road network, holding either a network with failure NONE or a
 * failure without a network, along with a detail text and a receipt.
 */
package com.ixnovik.roadnetwork.planning;

import java.util.Objects;
import java.util.Optional;

public record EngineeredRoadNetworkCompilation(
        Optional<EngineeredRoadNetwork> network,
        EngineeredRoadNetworkFailure failure,
        String detail,
        EngineeredRoadNetworkReceipt receipt
) {
    public EngineeredRoadNetworkCompilation {
        network = Objects.requireNonNull(network, "network");
        failure = Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Success and a present network must coincide, so accepted() alone tells whether network
        // holds a value.
        if ((failure == EngineeredRoadNetworkFailure.NONE) != network.isPresent()) {
            throw new IllegalArgumentException("success must contain a network and failure must not");
        }
    }

    public boolean accepted() {
        return failure == EngineeredRoadNetworkFailure.NONE;
    }
}
