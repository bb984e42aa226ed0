/*
 * Acts as a physical source backed only by a prepared evidence demand, with no captured snapshot,
 * so it reports itself as not evaluated. Per-cell binding roots are computed from the demand root,
 * the coordinates and the purpose, not read from captured cells.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;

public record VehicleCorridorPhysicalDemandBinding(PreparedPhysicalEvidenceDemand demand)
    implements VehicleCorridorPhysicalSource {
  public VehicleCorridorPhysicalDemandBinding {
    Objects.requireNonNull(demand, "demand");
  }

  @Override
  public boolean issuedFor(PhysicalStructurePlan plan) {
    // Issuance is decided entirely by the demand.
    return demand.issuedFor(Objects.requireNonNull(plan, "plan"));
  }

  @Override
  public String rootSha256() {
    // The trailing false is hashed into the root alongside the demand root.
    return new CanonicalSha256("dtc-road-network:vehicle-corridor-physical-demand-binding:v1")
        .put(demand.rootSha256())
        .put(false)
        .finish();
  }

  @Override
  public boolean evaluated() {
    // Always false, which marks this source as deferred rather than evaluated.
    return false;
  }

  @Override
  public Optional<String> bindingRootAt(
      String dimension, int x, int y, int z, PhysicalEvidencePurpose purpose) {
    Objects.requireNonNull(dimension, "dimension");
    Objects.requireNonNull(purpose, "purpose");
    // A cell or purpose the demand never requested yields no root.
    if (!demand.purposesAt(dimension, x, y, z).contains(purpose)) return Optional.empty();
    // A distinct tag plus the coordinates and purpose name give each requested cell and purpose
    // its own hash input.
    return Optional.of(
        new CanonicalSha256("dtc-road-network:deferred-vehicle-physical-cell:v1")
            .put(demand.rootSha256())
            .put(dimension)
            .put(x)
            .put(y)
            .put(z)
            .put(purpose.name())
            .put(false)
            .finish());
  }

  /**
   * Fixed false, whatever the demand holds.
   */
  public boolean sourceAuthenticated() {
    return false;
  }

  public boolean materializationAuthorized() {
    return false;
  }
}
