/*
 * Models the outcome of a physical structure operation as one of two records. An accepted result
 * holds a plan and takes its receipt from that plan. A rejected result carries a failure code,
 * detail text and a receipt.
 */
package com.ixnovik.roadnetwork.structure.physical;

import java.util.Objects;

/** Total operation result. Rejected results include a failure-only receipt. */
public sealed interface PhysicalStructureResult
        permits PhysicalStructureResult.Accepted, PhysicalStructureResult.Rejected {

    PhysicalStructureReceipt receipt();

    record Accepted(PhysicalStructurePlan plan) implements PhysicalStructureResult {
        public Accepted {
            Objects.requireNonNull(plan, "plan");
        }

        @Override
        public PhysicalStructureReceipt receipt() {
            return plan.receipt();
        }
    }

    record Rejected(PhysicalStructureFailure failure, String detail,
            PhysicalStructureReceipt receipt) implements PhysicalStructureResult {
        public Rejected {
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // A rejection must name a real failure, not NONE, and its receipt's outcome must equal
            // that failure. Otherwise construction throws IllegalArgumentException.
            if (failure == PhysicalStructureFailure.NONE
                    || receipt.outcome() != failure) {
                throw new IllegalArgumentException(
                        "invalid physical structure rejection");
            }
        }
    }
}
