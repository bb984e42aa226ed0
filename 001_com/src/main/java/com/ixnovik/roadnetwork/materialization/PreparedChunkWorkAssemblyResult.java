/*
 * Wraps an assembly outcome so that success and failure cannot disagree; accepted() simply reports
 * whether a work set is present.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Objects;
import java.util.Optional;

public record PreparedChunkWorkAssemblyResult(
    Optional<VerifiedPreparedChunkWorkSet> workSet, PreparedChunkWorkAssemblyFailure failure,
    String detail, PreparedChunkWorkAssemblyReceipt receipt) {
  public PreparedChunkWorkAssemblyResult {
    Objects.requireNonNull(workSet, "workSet");
    Objects.requireNonNull(failure, "failure");
    Objects.requireNonNull(detail, "detail");
    Objects.requireNonNull(receipt, "receipt");
    // A work set is present exactly when failure is NONE. The receipt's outcome must equal
    // failure, and the work set must carry this same receipt instance, since the check compares
    // references, not equal values.
    if (workSet.isPresent() != (failure == PreparedChunkWorkAssemblyFailure.NONE)
        || receipt.outcome() != failure
        || workSet.isPresent() && workSet.orElseThrow().receipt() != receipt) {
      throw new IllegalArgumentException("INCONSISTENT_WORK_ASSEMBLY_RESULT");
    }
  }
  public boolean accepted() { return workSet.isPresent(); }
}
