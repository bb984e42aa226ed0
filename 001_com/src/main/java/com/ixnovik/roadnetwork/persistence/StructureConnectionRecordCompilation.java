/*
 * Holds the outcome of compiling structure-connection records: verified records on success or a
 * failure code otherwise, with a detail text and a receipt in both cases. The constructor rejects
 * any inconsistent combination, so an instance is either accepted with failure NONE or rejected
 * with no records.
 */
package com.ixnovik.roadnetwork.persistence;

import java.util.Objects;
import java.util.Optional;

/** Structure-connection compiler output. */
public record StructureConnectionRecordCompilation(
    Optional<VerifiedStructureConnectionRecords> verifiedRecords,
    StructureConnectionRecordFailure failure, String detail,
    StructureConnectionRecordReceipt receipt) {
  public StructureConnectionRecordCompilation {
    verifiedRecords = Objects.requireNonNull(verifiedRecords, "verifiedRecords");
    Objects.requireNonNull(failure, "failure");
    Objects.requireNonNull(detail, "detail");
    Objects.requireNonNull(receipt, "receipt");
    boolean outputReceiptMatches =
        verifiedRecords.map(records -> records.receipt().receiptRootSha256()
            .equals(receipt.receiptRootSha256())).orElse(true);
    // Records must be present exactly when failure is NONE, the receipt outcome must equal the
    // failure, and any present records must carry the same receipt root.
    if (detail.length() > 512 || detail.codePoints().anyMatch(Character::isISOControl)
        || verifiedRecords.isPresent() != (failure == StructureConnectionRecordFailure.NONE)
        || receipt.outcome() != failure
        || !outputReceiptMatches) {
      throw new IllegalArgumentException("INVALID_STRUCTURE_CONNECTION_RESULT");
    }
  }

  public boolean accepted() {
    return verifiedRecords.isPresent();
  }
}
