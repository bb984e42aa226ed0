/*
 * Holds the outcome of reopening a native-evidence bundle: the bundle if accepted, otherwise the
 * failure codes, including those of the base road-plan bundle, plus a detail text and a receipt.
 * The compact constructor rejects any combination of fields that contradict each other.
 */
package com.ixnovik.roadnetwork.persistence;

/** Atomic redundant public result: accepted iff bundle is present; failure == NONE iff accepted. */
public record NativeEvidenceBundleReopenResult(java.util.Optional<ReopenedNativeEvidenceBundle> bundle,
    NativeEvidenceBundleReopenFailure failure, RoadPlanBundleReopenFailure baseBundleFailure,
    RoadPlanBundleVerificationFailure baseBundleVerificationFailure, String detail,
    NativeEvidenceBundleReopenReceipt receipt) {
  /**
   * All six components must be non-null. A bundle is present exactly when failure is NONE and
   * detail is empty. baseBundleFailure is not NONE exactly when failure is
   * BASE_BUNDLE_REOPEN_REJECTED. baseBundleVerificationFailure is not NONE exactly when
   * baseBundleFailure is BUNDLE_VERIFICATION_REJECTED. Both base fields stay NONE for every other
   * failure. An accepted result therefore needs failure NONE, empty detail and both base codes
   * NONE.
   */
  public NativeEvidenceBundleReopenResult {
    java.util.Optional<ReopenedNativeEvidenceBundle> acceptedBundle =
        java.util.Objects.requireNonNull(bundle, "bundle");
    java.util.Objects.requireNonNull(failure, "failure");
    java.util.Objects.requireNonNull(baseBundleFailure, "baseBundleFailure");
    java.util.Objects.requireNonNull(baseBundleVerificationFailure, "baseBundleVerificationFailure");
    String resultDetail = java.util.Objects.requireNonNull(detail, "detail");
    java.util.Objects.requireNonNull(receipt, "receipt");
    if (acceptedBundle.isPresent() != (failure == NativeEvidenceBundleReopenFailure.NONE) ||
        acceptedBundle.isPresent() != resultDetail.isEmpty() ||
        ((failure == NativeEvidenceBundleReopenFailure.BASE_BUNDLE_REOPEN_REJECTED) !=
        (baseBundleFailure != RoadPlanBundleReopenFailure.NONE)) ||
        ((baseBundleFailure == RoadPlanBundleReopenFailure.BUNDLE_VERIFICATION_REJECTED) !=
        (baseBundleVerificationFailure != RoadPlanBundleVerificationFailure.NONE)) ||
        (failure != NativeEvidenceBundleReopenFailure.BASE_BUNDLE_REOPEN_REJECTED &&
        (baseBundleFailure != RoadPlanBundleReopenFailure.NONE ||
        baseBundleVerificationFailure != RoadPlanBundleVerificationFailure.NONE))) {
      throw new IllegalArgumentException("CONTRADICTORY_NATIVE_BUNDLE_REOPEN_RESULT");
    }
    bundle = acceptedBundle;
    detail = resultDetail;
  }
  public boolean accepted() { return bundle.isPresent(); }
}
