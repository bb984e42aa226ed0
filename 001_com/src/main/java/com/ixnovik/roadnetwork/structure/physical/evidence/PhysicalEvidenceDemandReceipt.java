/*
 * Records the counts and input root hashes of one evidence demand preparation, together with a
 * root that covers them all. The canonical constructor requires the three version fields to equal
 * 1, a route revision of at least 1, and counts inside fixed bounds. It also requires a non-null
 * outcome, well-formed SHA-256 strings for every root, and a rootSha256 equal to the value
 * recomputed from the other components. create computes the root first and then builds the record.
 * Both paths share calculateRoot, so a single definition fixes the hash order.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Cryptographic accounting for the exact plans, budget, and work admitted or rejected. */
public record PhysicalEvidenceDemandReceipt(
    int formatVersion,
    int budgetVersion,
    int policyVersion,
    long routeRevision,
    int planChunksSubmitted,
    int planClaimsSubmitted,
    int planClaimsExamined,
    int inputIntervalOccurrences,
    int columnsPrepared,
    int intervalsPrepared,
    int uniqueCellsPrepared,
    long purposeAssignments,
    int chunksPrepared,
    long workOperations,
    PhysicalEvidenceDemandFailure outcome,
    String physicalPlanRootSha256,
    String physicalReceiptRootSha256,
    String physicalChunkIndexRootSha256,
    String graphRootSha256,
    String engineeringRootSha256,
    String geometryBindingRootSha256,
    String manifestSetRootSha256,
    String routeSurfaceRootSha256,
    String routeHeightProfileRootSha256,
    String planGeometryPolicyRootSha256,
    String physicalLimitsRootSha256,
    String requestedGeometryPolicyRootSha256,
    String evidencePolicyRootSha256,
    String evidenceLimitsRootSha256,
    String rootSha256) {
  public PhysicalEvidenceDemandReceipt {
    // planClaimsExamined may not exceed planClaimsSubmitted. Most counts also have upper caps, but
    // planChunksSubmitted and planClaimsSubmitted are bounded only below by 0.
    if (formatVersion != 1
        || budgetVersion != 1
        || policyVersion != 1
        || routeRevision < 1L
        || planChunksSubmitted < 0
        || planClaimsSubmitted < 0
        || planClaimsExamined < 0
        || planClaimsExamined > planClaimsSubmitted
        || inputIntervalOccurrences < 0
        || inputIntervalOccurrences > 262144
        || columnsPrepared < 0
        || columnsPrepared > 131072
        || intervalsPrepared < 0
        || intervalsPrepared > 524288
        || uniqueCellsPrepared < 0
        || uniqueCellsPrepared > 4000000
        || purposeAssignments < 0L
        || purposeAssignments > 32000000L
        || chunksPrepared < 0
        || chunksPrepared > 512
        || workOperations < 0L
        || workOperations > 32000000L) {
      throw new IllegalArgumentException("invalid physical evidence receipt counts");
    }
    Objects.requireNonNull(outcome, "outcome");
    // The array includes rootSha256 itself, so its format is checked before it is compared with
    // the recomputed value.
    String[] roots = {
      physicalPlanRootSha256, physicalReceiptRootSha256, physicalChunkIndexRootSha256,
      graphRootSha256, engineeringRootSha256, geometryBindingRootSha256, manifestSetRootSha256,
      routeSurfaceRootSha256, routeHeightProfileRootSha256, planGeometryPolicyRootSha256,
      physicalLimitsRootSha256, requestedGeometryPolicyRootSha256,
      evidencePolicyRootSha256, evidenceLimitsRootSha256, rootSha256
    };
    for (String value : roots) {
      if (!CanonicalSha256.isSha256(value)) {
        throw new IllegalArgumentException("invalid physical evidence receipt root");
      }
    }
    // Any component changed without recomputing rootSha256, such as routeRevision raised from 3 to
    // 4, makes this comparison fail. The versions are not passed because the checks above already
    // require them to be 1.
    if (!calculateRoot(
        routeRevision, planChunksSubmitted, planClaimsSubmitted, planClaimsExamined,
        inputIntervalOccurrences, columnsPrepared, intervalsPrepared, uniqueCellsPrepared,
        purposeAssignments, chunksPrepared, workOperations, outcome, physicalPlanRootSha256,
        physicalReceiptRootSha256, physicalChunkIndexRootSha256, graphRootSha256,
        engineeringRootSha256, geometryBindingRootSha256, manifestSetRootSha256,
        routeSurfaceRootSha256, routeHeightProfileRootSha256, planGeometryPolicyRootSha256,
        physicalLimitsRootSha256, requestedGeometryPolicyRootSha256, evidencePolicyRootSha256,
        evidenceLimitsRootSha256).equals(rootSha256)) {
      throw new IllegalArgumentException("physical evidence receipt root mismatch");
    }
  }

  /**
   * Package-private factory that fixes all three versions to 1 and supplies the matching root.
   * Out-of-range counts or malformed roots still throw from the canonical constructor.
   */
  static PhysicalEvidenceDemandReceipt create(
      long routeRevision,
      int planChunksSubmitted,
      int planClaimsSubmitted,
      int planClaimsExamined,
      int inputIntervalOccurrences,
      int columnsPrepared,
      int intervalsPrepared,
      int uniqueCellsPrepared,
      long purposeAssignments,
      int chunksPrepared,
      long workOperations,
      PhysicalEvidenceDemandFailure outcome,
      String physicalPlanRootSha256,
      String physicalReceiptRootSha256,
      String physicalChunkIndexRootSha256,
      String graphRootSha256,
      String engineeringRootSha256,
      String geometryBindingRootSha256,
      String manifestSetRootSha256,
      String routeSurfaceRootSha256,
      String routeHeightProfileRootSha256,
      String planGeometryPolicyRootSha256,
      String physicalLimitsRootSha256,
      String requestedGeometryPolicyRootSha256,
      String evidencePolicyRootSha256,
      String evidenceLimitsRootSha256) {
    String rootSha256 = calculateRoot(
        routeRevision, planChunksSubmitted, planClaimsSubmitted, planClaimsExamined,
        inputIntervalOccurrences, columnsPrepared, intervalsPrepared, uniqueCellsPrepared,
        purposeAssignments, chunksPrepared, workOperations, outcome, physicalPlanRootSha256,
        physicalReceiptRootSha256, physicalChunkIndexRootSha256, graphRootSha256,
        engineeringRootSha256, geometryBindingRootSha256, manifestSetRootSha256,
        routeSurfaceRootSha256, routeHeightProfileRootSha256, planGeometryPolicyRootSha256,
        physicalLimitsRootSha256, requestedGeometryPolicyRootSha256, evidencePolicyRootSha256,
        evidenceLimitsRootSha256);
    return new PhysicalEvidenceDemandReceipt(
        1,
        1,
        1, routeRevision, planChunksSubmitted,
        planClaimsSubmitted, planClaimsExamined, inputIntervalOccurrences, columnsPrepared,
        intervalsPrepared, uniqueCellsPrepared, purposeAssignments, chunksPrepared,
        workOperations, outcome, physicalPlanRootSha256, physicalReceiptRootSha256,
        physicalChunkIndexRootSha256, graphRootSha256, engineeringRootSha256,
        geometryBindingRootSha256, manifestSetRootSha256, routeSurfaceRootSha256,
        routeHeightProfileRootSha256, planGeometryPolicyRootSha256, physicalLimitsRootSha256,
        requestedGeometryPolicyRootSha256, evidencePolicyRootSha256, evidenceLimitsRootSha256,
        rootSha256);
  }

  /**
   * The domain tag keeps this hash apart from other CanonicalSha256 uses. Changing the order or
   * encoding of any input changes every receipt root.
   */
  private static String calculateRoot(
      long routeRevision,
      int planChunksSubmitted,
      int planClaimsSubmitted,
      int planClaimsExamined,
      int inputIntervalOccurrences,
      int columnsPrepared,
      int intervalsPrepared,
      int uniqueCellsPrepared,
      long purposeAssignments,
      int chunksPrepared,
      long workOperations,
      PhysicalEvidenceDemandFailure outcome,
      String physicalPlanRootSha256,
      String physicalReceiptRootSha256,
      String physicalChunkIndexRootSha256,
      String graphRootSha256,
      String engineeringRootSha256,
      String geometryBindingRootSha256,
      String manifestSetRootSha256,
      String routeSurfaceRootSha256,
      String routeHeightProfileRootSha256,
      String planGeometryPolicyRootSha256,
      String physicalLimitsRootSha256,
      String requestedGeometryPolicyRootSha256,
      String evidencePolicyRootSha256,
      String evidenceLimitsRootSha256) {
    // The outcome is hashed by enum name, so renaming a constant changes roots, while reordering
    // the enum's constants does not.
    return new CanonicalSha256("dtc-road-network:physical-evidence-demand-receipt:v1")
        .put(1L)
        .put(1L)
        .put(1L)
        .put(routeRevision)
        .put(planChunksSubmitted)
        .put(planClaimsSubmitted)
        .put(planClaimsExamined)
        .put(inputIntervalOccurrences)
        .put(columnsPrepared)
        .put(intervalsPrepared)
        .put(uniqueCellsPrepared)
        .put(purposeAssignments)
        .put(chunksPrepared)
        .put(workOperations)
        .put(outcome.name())
        .put(physicalPlanRootSha256)
        .put(physicalReceiptRootSha256)
        .put(physicalChunkIndexRootSha256)
        .put(graphRootSha256)
        .put(engineeringRootSha256)
        .put(geometryBindingRootSha256)
        .put(manifestSetRootSha256)
        .put(routeSurfaceRootSha256)
        .put(routeHeightProfileRootSha256)
        .put(planGeometryPolicyRootSha256)
        .put(physicalLimitsRootSha256)
        .put(requestedGeometryPolicyRootSha256)
        .put(evidencePolicyRootSha256)
        .put(evidenceLimitsRootSha256)
        .finish();
  }
}
