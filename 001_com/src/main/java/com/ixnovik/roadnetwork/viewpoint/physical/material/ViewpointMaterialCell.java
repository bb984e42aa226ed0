/*
 * Describes one material cell: a role paired with a fully resolved shape kind. It carries a stair
 * direction exactly when the shape is an ascending stair, and a guard profile exactly when the
 * shape is a guard barrier. The compact constructor rejects any other combination, and rootSha256
 * hashes the components afresh on each call.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointGuardNeighborProfile;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeKind;

import java.util.Objects;
import java.util.Optional;

/** Material cell for a resolved physical shape form. */
public record ViewpointMaterialCell(
    MaterialRole role,
    ViewpointPhysicalShapeKind shapeKind,
    Optional<StairPlanner.Direction> ascendingDirection,
    Optional<ViewpointGuardNeighborProfile> guardProfile)
    implements ViewpointMaterialDisposition {

  public ViewpointMaterialCell {
    Objects.requireNonNull(role, "role");
    Objects.requireNonNull(shapeKind, "shapeKind");
    ascendingDirection = Objects.requireNonNull(ascendingDirection, "ascendingDirection");
    guardProfile = Objects.requireNonNull(guardProfile, "guardProfile");
    // All checks must pass. For example, ASCENDING_STAIR with an empty direction fails because
    // stairForm is true and the direction is absent, and a FULL_CUBE cell carrying a direction
    // fails the same way.
    boolean baseShape = shapeKind.exactFormResolved();
    boolean stairForm = shapeKind == ViewpointPhysicalShapeKind.ASCENDING_STAIR;
    boolean guardForm = shapeKind.guardBarrier();
    if (!baseShape
        || stairForm != ascendingDirection.isPresent()
        || guardForm != guardProfile.isPresent()
        || !validRoleShape(role, shapeKind)) {
      throw new IllegalArgumentException("INVALID_VIEWPOINT_MATERIAL_FORM");
    }
  }

  @Override
  public Optional<MaterialRole> materialRole() {
    // Always present, since the constructor rejects a null role.
    return Optional.of(role);
  }

  @Override
  public boolean materialCell() {
    return true;
  }

  @Override
  public boolean clearanceReservation() {
    // A cell is never a clearance reservation; ViewpointMaterialIntent relies on this flag when
    // matching sources to a cell.
    return false;
  }

  @Override
  public boolean exactBlockStateResolved() {
    return false;
  }

  public boolean exactWriteResolved() {
    return false;
  }

  public boolean vehicleDriveabilityVerified() {
    return false;
  }

  public boolean runtimeVehicleCapabilityVerified() {
    return false;
  }

  @Override
  public String rootSha256() {
    // Recomputed on every call rather than stored. Empty optionals hash as "NONE", the guard
    // profile contributes its own root, and two fixed false values close the input.
    return new CanonicalSha256("dtc-road-network:viewpoint-material-cell:v1")
        .put(role.name())
        .put(shapeKind.name())
        .put(ascendingDirection.map(Enum::name).orElse("NONE"))
        .put(guardProfile.map(ViewpointGuardNeighborProfile::rootSha256).orElse("NONE"))
        .put(false)
        .put(false)
        .finish();
  }

  /**
   * FULL_CUBE accepts five roles, ASCENDING_STAIR needs STAIR and GUARD_BARRIER needs
   * PLATFORM_GUARD. Any other shape kind is rejected, even one whose exactFormResolved is true.
   */
  private static boolean validRoleShape(MaterialRole role, ViewpointPhysicalShapeKind shape) {
    return switch (shape) {
      case FULL_CUBE ->
          role == MaterialRole.ROAD_SUBGRADE
              || role == MaterialRole.ROAD_SURFACE
              || role == MaterialRole.STAIR
              || role == MaterialRole.LANDING
              || role == MaterialRole.PLATFORM;
      case ASCENDING_STAIR -> role == MaterialRole.STAIR;
      case GUARD_BARRIER -> role == MaterialRole.PLATFORM_GUARD;
      default -> false;
    };
  }
}
