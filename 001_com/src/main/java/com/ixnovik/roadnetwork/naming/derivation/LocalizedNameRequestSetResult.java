/*
 * Sealed outcome of building a request set, either Accepted or Rejected. Accepted wraps the
 * prepared set and reads its receipt from it. Rejected carries a failure code, a non-empty detail
 * message, and a receipt whose outcome must equal that failure. The default methods let callers
 * test for acceptance and unwrap the set without a type switch.
 */
package com.ixnovik.roadnetwork.naming.derivation;

import java.util.Objects;
import java.util.Optional;

public sealed interface LocalizedNameRequestSetResult
    permits LocalizedNameRequestSetResult.Accepted,
        LocalizedNameRequestSetResult.Rejected {

  LocalizedNameRequestSetReceipt receipt();

  default boolean accepted() {
    return this instanceof Accepted;
  }

  /**
   * A Rejected result yields an empty Optional.
   */
  default Optional<PreparedLocalizedNameRequestSet> preparedSetOptional() {
    return this instanceof Accepted accepted
        ? Optional.of(accepted.preparedSet())
        : Optional.empty();
  }

  record Accepted(PreparedLocalizedNameRequestSet preparedSet)
      implements LocalizedNameRequestSetResult {

    public Accepted {
      Objects.requireNonNull(preparedSet, "preparedSet");
    }

    /**
     * The receipt is read from the prepared set on each call, so Accepted keeps no separate copy
     * that could disagree with it.
     */
    @Override
    public LocalizedNameRequestSetReceipt receipt() {
      return preparedSet.receipt();
    }
  }

  record Rejected(
      LocalizedNameRequestSetFailure failure,
      String detail,
      LocalizedNameRequestSetReceipt receipt)
      implements LocalizedNameRequestSetResult {

    public Rejected {
      Objects.requireNonNull(failure, "failure");
      String diagnosticDetail = Objects.requireNonNull(detail, "detail");
      Objects.requireNonNull(receipt, "receipt");
      // NONE is kept for acceptance, so a rejection must name a real failure that matches its
      // receipt's outcome. A receipt whose outcome is NONE always fails this check.
      if (failure == LocalizedNameRequestSetFailure.NONE
          || receipt.outcome() != failure
          || diagnosticDetail.isEmpty()) {
        throw new IllegalArgumentException("invalid localized-name request-set rejection");
      }
    }
  }
}
