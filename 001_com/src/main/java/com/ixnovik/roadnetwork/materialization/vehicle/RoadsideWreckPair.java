/*
 * Describes a two-part vehicle wreck. Half 2 sits at the placement anchor, and half 1 sits three
 * blocks behind it along half 2's facing, turned the opposite way. from() derives a pair from a
 * reserved placement, and the constructor re-checks the same geometry, so a pair built either way
 * obeys one rule.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.model.RoadPosition;

import java.util.Objects;

public record RoadsideWreckPair(
    String half1AssetId,
    RoadPosition half1Position,
    VehicleTravelDirection half1Facing,
    String half2AssetId,
    RoadPosition half2Position,
    VehicleTravelDirection half2Facing) {
  public RoadsideWreckPair {
    Objects.requireNonNull(half1AssetId, "half1AssetId");
    Objects.requireNonNull(half1Position, "half1Position");
    Objects.requireNonNull(half1Facing, "half1Facing");
    Objects.requireNonNull(half2AssetId, "half2AssetId");
    Objects.requireNonNull(half2Position, "half2Position");
    Objects.requireNonNull(half2Facing, "half2Facing");
    // Example: if half 2 is at x=10, z=5 facing deltaX=1, deltaZ=0, then half 1 must be at x=7,
    // z=5 facing deltaX=-1, deltaZ=0, on the same y and dimension. Half 1's asset id must also be
    // the companion id mapped from half 2's id. The exact-arithmetic calls throw
    // ArithmeticException on int overflow instead of wrapping.
    if (!DoomsdayRoadsideAssetCatalog.passiveWreckCompanionId(half2AssetId).equals(half1AssetId)
        || !half1Position.dimension().equals(half2Position.dimension())
        || half1Position.y() != half2Position.y()
        || half1Position.x()
            != Math.subtractExact(
                half2Position.x(), Math.multiplyExact(3, half2Facing.deltaX()))
        || half1Position.z()
            != Math.subtractExact(
                half2Position.z(), Math.multiplyExact(3, half2Facing.deltaZ()))
        || half1Facing.deltaX() != -half2Facing.deltaX()
        || half1Facing.deltaZ() != -half2Facing.deltaZ()) {
      throw new IllegalArgumentException("invalid Doomsday car pair");
    }
  }

  static RoadsideWreckPair from(RoadsideDecorationPlacement placement) {
    Objects.requireNonNull(placement, "placement");
    // Only STATIC_BLOCK_PAIR assets of kind VEHICLE_WRECK are paired.
    if (placement.candidate().asset().form() != RoadsideDecorationAssetForm.STATIC_BLOCK_PAIR
        || placement.candidate().asset().kind() != RoadsideDecorationKind.VEHICLE_WRECK) {
      throw new IllegalArgumentException("not a paired car placement");
    }
    // The facing is required; an absent facing throws NoSuchElementException.
    VehicleTravelDirection front = placement.assetFacing().orElseThrow();
    RoadPosition half2 = placement.anchor();
    RoadPosition half1 =
        new RoadPosition(
            half2.dimension(),
            Math.subtractExact(half2.x(), Math.multiplyExact(3, front.deltaX())),
            half2.y(),
            Math.subtractExact(half2.z(), Math.multiplyExact(3, front.deltaZ())));
    // Half 1 must lie on one of the placement's reserved cells, so the companion never lands
    // outside the envelope.
    if (placement.cells().stream().noneMatch(cell -> cell.position().equals(half1))) {
      throw new IllegalArgumentException("car companion is outside reserved envelope");
    }
    VehicleTravelDirection half1Facing =
        VehicleTravelDirection.fromUnitStep(-front.deltaX(), -front.deltaZ());
    // Half 1's id comes from the same catalog mapping that the constructor checks, so this call
    // passes that check.
    return new RoadsideWreckPair(
        DoomsdayRoadsideAssetCatalog.passiveWreckCompanionId(
            placement.candidate().asset().assetId()),
        half1,
        half1Facing,
        placement.candidate().asset().assetId(),
        half2,
        front);
  }
}
