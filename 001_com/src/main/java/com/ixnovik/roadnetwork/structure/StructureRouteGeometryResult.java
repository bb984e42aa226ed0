/*
 * Holds the outcome of a route geometry check as exactly one of two variants. Accepted wraps a
 * verified capability, and Rejected holds a failure code, detail text and receipt. Both variants
 * expose a receipt, so callers can read one without first checking which case they have.
 */
package com.ixnovik.roadnetwork.structure;

import java.util.Objects;

/** Either one capability or a receipt-carrying rejection. */
public sealed interface StructureRouteGeometryResult permits
        StructureRouteGeometryResult.Accepted, StructureRouteGeometryResult.Rejected {
    StructureRouteGeometryReceipt receipt();

    record Accepted(VerifiedStructureRouteGeometry capability)
            implements StructureRouteGeometryResult {
        public Accepted {
            Objects.requireNonNull(capability, "capability");
        }

        @Override
        public StructureRouteGeometryReceipt receipt() {
            // The receipt is read from the capability rather than stored twice, so the two cannot
            // disagree.
            return capability.receipt();
        }
    }

    record Rejected(
            StructureRouteGeometryFailure failure,
            String detail,
            StructureRouteGeometryReceipt receipt
    ) implements StructureRouteGeometryResult {
        public Rejected {
            // These null checks come first so that receipt.outcome() below cannot throw a
            // NullPointerException.
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
            Objects.requireNonNull(receipt, "receipt");
            // A rejection must name a real failure, and its receipt must record that same failure;
            // a receipt whose outcome is NONE can never be wrapped here.
            if (failure == StructureRouteGeometryFailure.NONE || receipt.outcome() != failure) {
                throw new IllegalArgumentException("INVALID_STRUCTURE_GEOMETRY_REJECTION");
            }
        }
    }
}
