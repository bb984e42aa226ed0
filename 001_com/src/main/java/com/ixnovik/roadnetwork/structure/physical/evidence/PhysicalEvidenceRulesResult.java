/*
 * Holds a physical rule evaluation's outcome as either Accepted, wrapping the evaluated rules, or
 * Rejected, holding a failure, detail text and receipt; both expose a receipt, and the default
 * methods decide only by subtype.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import java.util.Objects;
import java.util.Optional;

/** Non-throwing result of evidence-backed physical rule evaluation. */
public sealed interface PhysicalEvidenceRulesResult
        permits PhysicalEvidenceRulesResult.Accepted,
        PhysicalEvidenceRulesResult.Rejected {
    PhysicalEvidenceRulesReceipt receipt();

    default boolean rulesSatisfied() {
        return this instanceof Accepted;
    }

    /**
     * Returns the evaluated rules only for Accepted; a Rejected gives an empty Optional rather
     * than null.
     */
    default Optional<EvaluatedPhysicalEvidenceRules> evaluation() {
        return this instanceof Accepted accepted
                ? Optional.of(accepted.evaluatedRules())
                : Optional.empty();
    }

    record Accepted(EvaluatedPhysicalEvidenceRules evaluatedRules)
            implements PhysicalEvidenceRulesResult {
        public Accepted {
            Objects.requireNonNull(evaluatedRules, "evaluatedRules");
        }

        @Override
        public PhysicalEvidenceRulesReceipt receipt() {
            // Delegates to the evaluated rules, so an accepted result keeps no receipt of its own.
            return evaluatedRules.receipt();
        }
    }

    record Rejected(
            PhysicalEvidenceRulesFailure failure,
            String detail,
            PhysicalEvidenceRulesReceipt receipt
    ) implements PhysicalEvidenceRulesResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // A rejection must name a real failure that agrees with its receipt: passing NONE, or
            // a receipt whose outcome differs from the failure, throws IllegalArgumentException.
            if (failure == PhysicalEvidenceRulesFailure.NONE
                    || receipt.outcome() != failure) {
                throw new IllegalArgumentException(
                        "invalid physical evidence rules rejection"
                );
            }
        }
    }
}
