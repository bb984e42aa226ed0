/*
 * Carries the outcome of a bridge-support extension: either an accepted plan or a refusal, in both
 * cases with the receipt describing the attempt. The constructor ties plan, failure, detail and
 * receipt together. The three authorization flags return false either way.
 */
package com.ixnovik.roadnetwork.materialization.core;

import java.util.Objects;
import java.util.Optional;

/** Either an accepted final plan or a refusal carrying a non-blank detail. */
public record CoreBridgeSupportExtensionResult(
        Optional<CoreRoadWritePlan> plan,
        CoreBridgeSupportExtensionFailure failure,
        String detail,
        CoreBridgeSupportExtensionReceipt receipt) {

    public CoreBridgeSupportExtensionResult {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(failure, "failure");
        String checkedDetail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // An accepted result needs a present plan, failure NONE, an empty detail, and a plan whose
        // own extension receipt equals this receipt. A refused result needs no plan, a failure
        // other than NONE and a non-blank detail. In both cases receipt.outcome() must equal
        // failure. E.g. a refusal whose detail is a single space fails, because it is blank.
        if (plan.isPresent() != (failure == CoreBridgeSupportExtensionFailure.NONE)
                || receipt.outcome() != failure
                || (plan.isPresent()
                        && (!checkedDetail.isEmpty()
                                || plan.orElseThrow().bridgeSupportExtensionReceipt()
                                        .filter(receipt::equals).isEmpty()))
                || (plan.isEmpty() && checkedDetail.isBlank())) {
            throw new IllegalArgumentException("CORE_BRIDGE_SUPPORT_EXTENSION_RESULT_MISMATCH");
        }
    }

    public boolean accepted() {
        return plan.isPresent();
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean worldWriteAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }
}
