/*
 * Holds the outcome of a bridge support extension request, and its constructor rejects any mix of
 * plan, failure code, detail and receipt that disagrees.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import java.util.Objects;
import java.util.Optional;

/**
 * Exactly one accepted extension plan, or one failure with a non-blank
 * detail, together with the matching receipt.
 */
public record BridgeSupportExtensionResult(
        Optional<BridgeSupportExtensionPlan> plan,
        BridgeSupportExtensionFailure failure,
        String detail,
        BridgeSupportExtensionReceipt receipt
) {

    public BridgeSupportExtensionResult {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(failure, "failure");
        Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // An accepted result needs failure NONE, an empty detail and the plan's own receipt; a
        // rejected one needs no plan and a non-blank detail; both need receipt outcome equal to
        // failure.
        if (plan.isPresent() != (failure == BridgeSupportExtensionFailure.NONE)
                || receipt.outcome() != failure
                || (plan.isPresent()
                && (!detail.isEmpty() || !plan.orElseThrow().receipt().equals(receipt)))
                || (plan.isEmpty() && detail.isBlank())) {
            throw new IllegalArgumentException("BRIDGE_SUPPORT_EXTENSION_RESULT_MISMATCH");
        }
    }

    public boolean accepted() {
        return plan.isPresent();
    }

    /**
     * Returns false whether or not a plan was accepted.
     */
    public boolean materializationAuthorized() {
        return false;
    }
}
