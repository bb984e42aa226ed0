/*
 * Maps a decoded semantic intent and its source shape to either a concrete material role or a
 * clearance reservation, or to a failure code. resolve runs three checks in order. First, the
 * stair direction must be present exactly for ASCENDING_STAIR shapes. Then the semantic kind
 * chooses the role. Finally validRoleShape confirms that the shape suits that kind. Each outcome
 * is a Resolution, whose constructor enforces that a success carries exactly one of role or
 * reservation and a failure carries neither.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentKind;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeKind;

import java.util.Objects;
import java.util.Optional;

final class ViewpointMaterialRolePolicy {
    private ViewpointMaterialRolePolicy() {}

    static Resolution resolve(ViewpointPhysicalIntentKind.Semantic semantic,
                              ViewpointPhysicalShapeKind shape,
                              Optional<StairPlanner.Direction> shapeDirection) {
        Objects.requireNonNull(semantic, "semantic");
        Objects.requireNonNull(shape, "shape");
        Objects.requireNonNull(shapeDirection, "shapeDirection");
        // A direction is allowed only with ASCENDING_STAIR. For example, FULL_CUBE with a
        // direction fails here before the semantic kind is looked at.
        if ((shape == ViewpointPhysicalShapeKind.ASCENDING_STAIR) != shapeDirection.isPresent()) {
            return failure(ViewpointMaterialIntentFailure.ROLE_SHAPE_MISMATCH);
        }
        // The switch expression has no default, so adding a constant to the kind enum stops
        // compilation until that constant is mapped here and in validRoleShape.
        Resolution role = switch (semantic.kind()) {
            case PLATFORM_SURFACE -> material(MaterialRole.PLATFORM);
            case PLATFORM_FOUNDATION, PLATFORM_SUPPORT, STAIR_SUPPORT,
                 PEDESTRIAN_RAMP_SUPPORT, VEHICLE_RAMP_SUPPORT ->
                    material(MaterialRole.ROAD_SUBGRADE);
            case PLATFORM_CLEARANCE, STAIR_CLEARANCE,
                 PEDESTRIAN_RAMP_CLEARANCE, VEHICLE_RAMP_CLEARANCE -> reservation();
            case PLATFORM_GUARD, STAIR_LEFT_GUARD, STAIR_RIGHT_GUARD,
                 PEDESTRIAN_RAMP_LEFT_GUARD, PEDESTRIAN_RAMP_RIGHT_GUARD,
                 PEDESTRIAN_RAMP_TURNING_GUARD, VEHICLE_RAMP_LEFT_GUARD,
                 VEHICLE_RAMP_RIGHT_GUARD, VEHICLE_RAMP_TURNING_GUARD ->
                    material(MaterialRole.PLATFORM_GUARD);
            case STAIR_TREAD -> material(MaterialRole.STAIR);
            case STAIR_LANDING -> material(MaterialRole.LANDING);
            case VEHICLE_RAMP_SURFACE -> material(MaterialRole.ROAD_SURFACE);
            case VEHICLE_RAMP_TURNING_LANDING -> material(MaterialRole.LANDING);
            // Pedestrian ramp surfaces and landings get their own failure code. The unresolved
            // mixed kinds instead report ROLE_SHAPE_MISMATCH.
            case PEDESTRIAN_RAMP_SURFACE, PEDESTRIAN_RAMP_TURNING_LANDING ->
                    failure(ViewpointMaterialIntentFailure.UNRESOLVED_PEDESTRIAN_RAMP);
            case UNRESOLVED_MIXED_TRAVERSABLE, UNRESOLVED_MIXED_SUPPORT,
                 UNRESOLVED_MIXED_CLEARANCE ->
                    failure(ViewpointMaterialIntentFailure.ROLE_SHAPE_MISMATCH);
        };
        // Failures are returned as they are, so UNRESOLVED_PEDESTRIAN_RAMP is not overwritten by
        // the shape check below.
        if (!role.successful()) return role;
        if (!validRoleShape(semantic, shape, shapeDirection, role.clearanceReservation())) {
            return failure(ViewpointMaterialIntentFailure.ROLE_SHAPE_MISMATCH);
        }
        return role;
    }

    /**
     * Checks each semantic kind against its allowed shape. Solid surfaces and supports need
     * FULL_CUBE, guards need GUARD_BARRIER, and clearances need RESERVATION_ONLY together with a
     * reservation resolution.
     */
    private static boolean validRoleShape(ViewpointPhysicalIntentKind.Semantic semantic,
                                          ViewpointPhysicalShapeKind shape,
                                          Optional<StairPlanner.Direction> direction,
                                          boolean clearanceReservation) {
        return switch (semantic.kind()) {
            case PLATFORM_SURFACE, PLATFORM_FOUNDATION, PLATFORM_SUPPORT, STAIR_SUPPORT,
                 PEDESTRIAN_RAMP_SUPPORT, VEHICLE_RAMP_SUPPORT, STAIR_LANDING,
                 VEHICLE_RAMP_SURFACE, VEHICLE_RAMP_TURNING_LANDING ->
                    shape == ViewpointPhysicalShapeKind.FULL_CUBE;
            case PLATFORM_CLEARANCE, STAIR_CLEARANCE,
                 PEDESTRIAN_RAMP_CLEARANCE, VEHICLE_RAMP_CLEARANCE ->
                    clearanceReservation && shape == ViewpointPhysicalShapeKind.RESERVATION_ONLY;
            case PLATFORM_GUARD, STAIR_LEFT_GUARD, STAIR_RIGHT_GUARD,
                 PEDESTRIAN_RAMP_LEFT_GUARD, PEDESTRIAN_RAMP_RIGHT_GUARD,
                 PEDESTRIAN_RAMP_TURNING_GUARD, VEHICLE_RAMP_LEFT_GUARD,
                 VEHICLE_RAMP_RIGHT_GUARD, VEHICLE_RAMP_TURNING_GUARD ->
                    shape == ViewpointPhysicalShapeKind.GUARD_BARRIER;
            // Example: a STAIR_TREAD on FULL_CUBE passes only with no direction. On
            // ASCENDING_STAIR with direction d it passes only if the semantic's own
            // stairDirection() equals Optional.of(d).
            case STAIR_TREAD -> (shape == ViewpointPhysicalShapeKind.FULL_CUBE && direction.isEmpty())
                    || (shape == ViewpointPhysicalShapeKind.ASCENDING_STAIR
                    && semantic.stairDirection().equals(direction));
            // These kinds never pass. resolve has already failed them, and they are listed here so
            // the switch stays exhaustive.
            case PEDESTRIAN_RAMP_SURFACE, PEDESTRIAN_RAMP_TURNING_LANDING,
                 UNRESOLVED_MIXED_TRAVERSABLE, UNRESOLVED_MIXED_SUPPORT,
                 UNRESOLVED_MIXED_CLEARANCE -> false;
        };
    }

    /**
     * These three factories are the only places where resolve builds a Resolution, and each one
     * satisfies the record's invariant by construction.
     */
    private static Resolution material(MaterialRole role) {
        return new Resolution(Optional.of(Objects.requireNonNull(role, "role")),
                false, ViewpointMaterialIntentFailure.NONE);
    }

    private static Resolution reservation() {
        return new Resolution(Optional.empty(), true, ViewpointMaterialIntentFailure.NONE);
    }

    private static Resolution failure(ViewpointMaterialIntentFailure failure) {
        return new Resolution(Optional.empty(), false, failure);
    }

    /**
     * Success means failure is NONE and exactly one of materialRole or clearanceReservation is
     * set. A failure must leave both unset, and any other combination throws
     * IllegalArgumentException.
     */
    record Resolution(Optional<MaterialRole> materialRole,
                      boolean clearanceReservation,
                      ViewpointMaterialIntentFailure failure) {
        Resolution {
            materialRole = Objects.requireNonNull(materialRole, "materialRole");
            Objects.requireNonNull(failure, "failure");
            if (failure == ViewpointMaterialIntentFailure.NONE) {
                if (materialRole.isPresent() == clearanceReservation) {
                    throw new IllegalArgumentException("INVALID_VIEWPOINT_MATERIAL_ROLE_RESOLUTION");
                }
            } else if (materialRole.isPresent() || clearanceReservation) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_MATERIAL_ROLE_RESOLUTION");
            }
        }
        boolean successful() { return failure == ViewpointMaterialIntentFailure.NONE; }
    }
}
