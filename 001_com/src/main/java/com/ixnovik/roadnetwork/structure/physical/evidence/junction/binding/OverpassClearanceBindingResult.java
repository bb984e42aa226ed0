/*
 * Pairs an optional binding with a failure code, detail text and receipt, and the compact
 * constructor rejects any combination in which these disagree.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding;

import java.util.Objects;
import java.util.Optional;

/** Success or typed failure, with a receipt on every reachable outcome. */
public record OverpassClearanceBindingResult(
        Optional<BoundOverpassClearance> binding,
        OverpassClearanceBindingFailure failure,
        String detail,
        OverpassClearanceBindingReceipt receipt) {
    public OverpassClearanceBindingResult {
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(failure, "failure");
        detail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        boolean success = failure == OverpassClearanceBindingFailure.NONE;
        // Success means failure is NONE; then the binding must be present, detail empty, and the
        // binding's receipt the very same instance. On failure the binding is absent and detail
        // non-empty. Either way the receipt outcome must equal failure.
        if (binding.isPresent() != success || success != detail.isEmpty()
                || receipt.outcome() != failure
                || (success && binding.orElseThrow().receipt() != receipt)) {
            throw new IllegalArgumentException("contradictory overpass clearance binding result");
        }
    }

    /**
     * Same answer as failure being NONE, since the constructor ties the two together.
     */
    public boolean success() {
        return binding.isPresent();
    }
}
