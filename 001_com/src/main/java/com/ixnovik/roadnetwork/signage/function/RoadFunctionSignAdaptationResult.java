/*
 * Carries the outcome of one sign adaptation run: either a binding set with failure NONE and an
 * empty detail, or no bindings with a specific failure and detail, always paired with a receipt
 * whose outcome repeats the failure.
 */
package com.ixnovik.roadnetwork.signage.function;

import java.util.Objects;
import java.util.Optional;

public record RoadFunctionSignAdaptationResult(
        Optional<RoadFunctionSignBindingSet> bindings,
        RoadFunctionSignFailure failure,
        String detail,
        RoadFunctionSignReceipt receipt) {
    public RoadFunctionSignAdaptationResult {
        Objects.requireNonNull(bindings, "bindings");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // Rejects any mix such as bindings with a failure, a failure with no bindings missing, or
        // a receipt whose outcome disagrees with the failure.
        if (bindings.isPresent() != (failure == RoadFunctionSignFailure.NONE)
                || receipt.outcome() != failure) {
            throw new IllegalArgumentException("contradictory road-function sign result");
        }
    }

    public boolean accepted() {
        return bindings.isPresent();
    }
}
