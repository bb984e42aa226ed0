/*
 * Holds the outcome of one compile, either every alignment or none, with a failure code, a detail
 * string and a receipt of counters. The constructor enforces that the alignment list is present
 * exactly when the failure is NONE.
 */
package com.ixnovik.roadnetwork.alignment;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Either all rendered route geometry was compiled or all evidence is rejected. */
public record RouteAlignmentCompilationResult(
        Optional<List<PreparedRouteAlignment>> alignments,
        RouteAlignmentCompilationFailure failure,
        String detail,
        RouteAlignmentCompilationReceipt receipt) {
    public RouteAlignmentCompilationResult {
        Objects.requireNonNull(alignments, "alignments");
        Objects.requireNonNull(failure, "failure");
        final String checkedDetail = Objects.requireNonNull(detail, "detail");
        Objects.requireNonNull(receipt, "receipt");
        // List.copyOf takes an unmodifiable snapshot and throws on null elements.
        final Optional<List<PreparedRouteAlignment>> copied = alignments.map(List::copyOf);
        // A present list with a real failure, or an empty Optional with NONE, is rejected here.
        if (copied.isPresent() != (failure == RouteAlignmentCompilationFailure.NONE)) {
            throw new IllegalArgumentException("contradictory route alignment compilation result");
        }
        alignments = copied;
        detail = checkedDetail;
    }
    public boolean accepted() { return alignments.isPresent(); }
}
