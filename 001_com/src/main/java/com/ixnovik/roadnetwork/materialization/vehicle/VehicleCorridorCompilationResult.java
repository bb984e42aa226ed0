/*
 * Pairs an optional compiled corridor with its failure code, detail and receipt, and rejects
 * contradictory combinations.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import java.util.Objects;
import java.util.Optional;

public record VehicleCorridorCompilationResult(
    Optional<CompiledVehicleCorridor> corridor,
    VehicleCorridorCompilationFailure failure,
    String detail,
    VehicleCorridorCompilationReceipt receipt) {
  public VehicleCorridorCompilationResult {
    Objects.requireNonNull(corridor, "corridor");
    Objects.requireNonNull(failure, "failure");
    detail = Objects.requireNonNull(detail, "detail");
    Objects.requireNonNull(receipt, "receipt");
    // The detail may be empty. It may hold at most 512 UTF-16 units and no ISO control code
    // points.
    if (detail.length() > 512 || detail.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("contradictory corridor compilation result");
    }
    // A corridor is present exactly when the failure is NONE, and the receipt must record the same
    // outcome.
    if (corridor.isPresent() != (failure == VehicleCorridorCompilationFailure.NONE)
        || receipt.outcome() != failure) {
      throw new IllegalArgumentException("contradictory corridor compilation result");
    }
  }

  public boolean accepted() {
    return corridor.isPresent();
  }
}
