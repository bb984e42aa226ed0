/*
 * Immutable report of the work spent preparing a native-registry capability, holding counters,
 * three SHA-256 roots and an outcome. The compact constructor rejects inconsistent counts at
 * creation. rootSha256 folds every component into one digest, so two receipts with equal fields
 * share a root.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/// All work counters, source roots, and the selection-index root are reported on both failure
/// and success; only a successful receipt may carry published selections.
public record ViewpointNativeRegistryCapabilityReceipt(
    ViewpointNativeRegistryCapabilityFailure outcome,
    int inputForms, int inputGroupAttempts, long inputExpandedProbes,
    int attemptsVisited, int nativeLookups, long propertyChecks,
    long reservedWorkUnits, long workUnits, int publishedSelections,
    String sourceScheduleRootSha256, String limitsRootSha256,
    String selectionIndexRootSha256) {

  /**
   * Any broken bound throws the same IllegalArgumentException with a fixed code; no field is
   * clamped or normalized.
   */
  public ViewpointNativeRegistryCapabilityReceipt {
    Objects.requireNonNull(outcome, "outcome");
    // Counts nest: visited attempts cannot exceed group attempts, native lookups cannot exceed
    // visited attempts, and spent work units cannot exceed reserved ones, so 5 attempts, 3 visited
    // and 4 lookups fails. Any outcome other than NONE requires zero published selections.
    if (inputForms < 0 || inputGroupAttempts < 0
        || inputExpandedProbes < 0L
        || attemptsVisited < 0 || attemptsVisited > inputGroupAttempts
        || nativeLookups < 0 || nativeLookups > attemptsVisited
        || propertyChecks < 0L || reservedWorkUnits < 0L
        || workUnits < 0L || workUnits > reservedWorkUnits
        || publishedSelections < 0
        || (outcome
            != ViewpointNativeRegistryCapabilityFailure.NONE
            && publishedSelections != 0)
        || !CanonicalSha256.isSha256(sourceScheduleRootSha256)
        || !CanonicalSha256.isSha256(limitsRootSha256)
        || !CanonicalSha256.isSha256(selectionIndexRootSha256)) {
      throw new IllegalArgumentException(
          "INVALID_VIEWPOINT_NATIVE_REGISTRY_CAPABILITY_RECEIPT");
    }
  }

  /**
   * The digest is domain-tagged and puts the components in declaration order, then a constant
   * false, so reordering the puts or adding a field changes every root.
   */
  public String rootSha256() {
    return new CanonicalSha256(
            "dtc-road-network:viewpoint-native-registry-capability-receipt:v1")
        .put(outcome.name())
        .put(inputForms)
        .put(inputGroupAttempts)
        .put(inputExpandedProbes)
        .put(attemptsVisited)
        .put(nativeLookups)
        .put(propertyChecks)
        .put(reservedWorkUnits)
        .put(workUnits)
        .put(publishedSelections)
        .put(sourceScheduleRootSha256)
        .put(limitsRootSha256)
        .put(selectionIndexRootSha256)
        .put(false)
        .finish();
  }

  /// A supported registry group is not an exact block-state result, so these counters are
  /// always zero.
  public int exactBlockStatesResolved() { return 0; }

  public int exactWritesResolved() { return 0; }

  public int vehicleCapabilitiesVerified() { return 0; }

  public boolean worldAccessAuthorized() { return false; }
}
