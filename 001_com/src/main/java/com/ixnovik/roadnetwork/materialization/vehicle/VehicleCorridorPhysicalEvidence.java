/*
 * Acts as a physical source backed by a demand, a snapshot captured for it, and an evaluation of
 * rules over both. Each issuance check must match the previous component, chaining plan to demand
 * to snapshot to evaluation. Binding roots come from the captured cells themselves.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.evidence.CapturedPhysicalEvidenceCell;
import com.ixnovik.roadnetwork.structure.physical.evidence.CapturedPhysicalEvidenceSnapshot;
import com.ixnovik.roadnetwork.structure.physical.evidence.EvaluatedPhysicalEvidenceRules;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public record VehicleCorridorPhysicalEvidence(
    PreparedPhysicalEvidenceDemand demand,
    CapturedPhysicalEvidenceSnapshot snapshot,
    EvaluatedPhysicalEvidenceRules evaluation)
    implements VehicleCorridorPhysicalSource {
  public VehicleCorridorPhysicalEvidence {
    Objects.requireNonNull(demand, "demand");
    Objects.requireNonNull(snapshot, "snapshot");
    Objects.requireNonNull(evaluation, "evaluation");
  }

  @Override
  public boolean issuedFor(PhysicalStructurePlan plan) {
    // The checks run in order and stop at the first false. Even a fully matching chain is rejected
    // when the evaluated rules are not satisfied.
    return demand.issuedFor(plan)
        && snapshot.issuedFor(demand)
        && evaluation.issuedFor(plan, demand, snapshot)
        && evaluation.rulesSatisfied();
  }

  @Override
  public String rootSha256() {
    // The root covers all three component roots, then a false flag.
    return new CanonicalSha256("dtc-road-network:vehicle-corridor-physical-evidence:v1")
        .put(demand.rootSha256())
        .put(snapshot.rootSha256())
        .put(evaluation.rootSha256())
        .put(false)
        .finish();
  }

  @Override
  public boolean evaluated() {
    return true;
  }

  @Override
  public Optional<String> bindingRootAt(
      String dimension, int x, int y, int z, PhysicalEvidencePurpose purpose) {
    Objects.requireNonNull(dimension, "dimension");
    Objects.requireNonNull(purpose, "purpose");
    // A root is returned only when the demand requested this purpose at the cell and the snapshot
    // holds that cell carrying the same purpose. Otherwise the result is empty.
    if (!demand.purposesAt(dimension, x, y, z).contains(purpose)) return Optional.empty();
    return snapshot.cell(dimension, x, y, z)
        .filter(cell -> cell.purposes().contains(purpose))
        .map(CapturedPhysicalEvidenceCell::rootSha256);
  }

  /**
   * Fixed false, even when the evaluation passes.
   */
  public boolean sourceAuthenticated() {
    return false;
  }

  public boolean materializationAuthorized() {
    return false;
  }
}
