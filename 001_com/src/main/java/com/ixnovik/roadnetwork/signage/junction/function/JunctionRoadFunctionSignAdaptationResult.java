/*
 * Holds the outcome of adapting junction signs to road functions: either a binding set with
 * failure NONE, or no bindings with some other failure, always with a receipt.
 */
package com.ixnovik.roadnetwork.signage.junction.function;

import java.util.Objects;
import java.util.Optional;

public record JunctionRoadFunctionSignAdaptationResult(Optional<JunctionRoadFunctionSignBindingSet> bindings,
                                                       JunctionRoadFunctionSignFailure failure, String detail,
                                                       JunctionRoadFunctionSignReceipt receipt) {
    public JunctionRoadFunctionSignAdaptationResult {
        Objects.requireNonNull(bindings, "bindings");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Rejected cases include bindings present with a failure, bindings absent with NONE, or a
        // receipt outcome different from failure. On success the binding set's own receipt must
        // equal this one.
        if (bindings.isPresent() == (failure != JunctionRoadFunctionSignFailure.NONE)
                || receipt.outcome() != failure) {
            throw new IllegalArgumentException("contradictory junction sign result");
        }
        if (bindings.isPresent() && !bindings.orElseThrow().receipt().equals(receipt)) {
            throw new IllegalArgumentException("junction sign result receipt mismatch");
        }
    }

    public boolean accepted() {
        return bindings.isPresent();
    }
}
