/*
 * Pairs an optional prepared capability with its failure code and receipt. The constructor
 * enforces that the three agree, so callers can branch on the failure alone.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

import java.util.Objects;
import java.util.Optional;

public record ViewpointNativeRegistryCapabilityResult(
    Optional<PreparedViewpointNativeRegistryCapability> capability,
    ViewpointNativeRegistryCapabilityFailure failure,
    ViewpointNativeRegistryCapabilityReceipt receipt) {

  public ViewpointNativeRegistryCapabilityResult {
    Objects.requireNonNull(capability, "capability");
    Objects.requireNonNull(failure, "failure");
    Objects.requireNonNull(receipt, "receipt");
    // The capability is present exactly when failure is NONE, and the receipt outcome must equal
    // failure. A present capability must hold this very receipt instance, compared by reference,
    // not by equals.
    if (capability.isPresent()
        != (failure
            == ViewpointNativeRegistryCapabilityFailure.NONE)
        || receipt.outcome() != failure
        || (capability.isPresent()
            && capability.orElseThrow().receipt() != receipt)
        || (capability.isEmpty()
            && receipt.publishedSelections() != 0)) {
      throw new IllegalArgumentException(
          "VIEWPOINT_NATIVE_REGISTRY_CAPABILITY_RESULT_MISMATCH");
    }
  }
}
