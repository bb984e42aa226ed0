/*
 * Carries the outcome of compiling a routing topology: a topology with failure NONE, or no
 * topology with a failure code, plus detail text and a receipt in either case.
 */
package com.ixnovik.roadnetwork.junction.routing;

import java.util.Objects;
import java.util.Optional;

public record JunctionRoutingCompilationResult(
        Optional<JunctionRoutingTopology> topology,
        JunctionRoutingFailure failure,
        String detail,
        JunctionRoutingReceipt receipt) {

    public JunctionRoutingCompilationResult {
        Objects.requireNonNull(topology, "topology");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // A topology must be present exactly when failure is NONE, so compiled() alone separates
        // success from failure.
        if (topology.isPresent() != (failure == JunctionRoutingFailure.NONE)) {
            throw new IllegalArgumentException(
                    "junction routing result invariant violated");
        }
    }

    public boolean compiled() {
        return topology.isPresent();
    }
}
