/*
 * Maps a structure claim to one of the physical kinds by its component and exact role token,
 * adding a stair direction for stair tokens. decode dispatches on the component, and each helper
 * matches tokens exactly, case included. Any unmatched token, or an unknown direction, raises
 * IllegalArgumentException whose message starts with the prefix that the compiler's cellFailure
 * checks.
 */
package com.ixnovik.roadnetwork.viewpoint.physical;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureComponent;

import java.util.Objects;
import java.util.Optional;

/** Physical roles decoded from structure claim role tokens. */
public enum ViewpointPhysicalIntentKind {
    PLATFORM_SURFACE,
    PLATFORM_FOUNDATION,
    PLATFORM_SUPPORT,
    PLATFORM_CLEARANCE,
    PLATFORM_GUARD,
    STAIR_TREAD,
    STAIR_LANDING,
    STAIR_SUPPORT,
    STAIR_CLEARANCE,
    STAIR_LEFT_GUARD,
    STAIR_RIGHT_GUARD,
    PEDESTRIAN_RAMP_SURFACE,
    PEDESTRIAN_RAMP_TURNING_LANDING,
    PEDESTRIAN_RAMP_SUPPORT,
    PEDESTRIAN_RAMP_CLEARANCE,
    PEDESTRIAN_RAMP_LEFT_GUARD,
    PEDESTRIAN_RAMP_RIGHT_GUARD,
    PEDESTRIAN_RAMP_TURNING_GUARD,
    VEHICLE_RAMP_SURFACE,
    VEHICLE_RAMP_TURNING_LANDING,
    VEHICLE_RAMP_SUPPORT,
    VEHICLE_RAMP_CLEARANCE,
    VEHICLE_RAMP_LEFT_GUARD,
    VEHICLE_RAMP_RIGHT_GUARD,
    VEHICLE_RAMP_TURNING_GUARD,
    /**
     * decode never returns these three mixed kinds; unresolvedMixedPhysicalState reports them.
     */
    UNRESOLVED_MIXED_TRAVERSABLE,
    UNRESOLVED_MIXED_SUPPORT,
    UNRESOLVED_MIXED_CLEARANCE;

    /**
     * True only for the three mixed kinds; compile counts such intents in its receipt.
     */
    public boolean unresolvedMixedPhysicalState() {
        return this == UNRESOLVED_MIXED_TRAVERSABLE || this == UNRESOLVED_MIXED_SUPPORT || this == UNRESOLVED_MIXED_CLEARANCE;
    }

    /** Decodes a claim's exact role token into its kind and, for stairs, its direction. */
    public static Semantic decode(final ViewpointAccessStructureClaim claim) {
        Objects.requireNonNull(claim, "claim");
        return switch (claim.component()) {
            case PLATFORM -> platform(claim.roleToken());
            case PEDESTRIAN_ACCESS -> pedestrian(claim.roleToken());
            case VEHICLE_ACCESS -> vehicle(claim.roleToken());
        };
    }

    private static Semantic platform(final String role) {
        final ViewpointPhysicalIntentKind kind = switch (role) {
            case "PLATFORM:SURFACE" -> PLATFORM_SURFACE;
            case "PLATFORM:FOUNDATION" -> PLATFORM_FOUNDATION;
            case "PLATFORM:SUPPORT" -> PLATFORM_SUPPORT;
            case "PLATFORM:CLEARANCE" -> PLATFORM_CLEARANCE;
            case "PLATFORM:GUARD" -> PLATFORM_GUARD;
            default -> throw invalid(role, ViewpointAccessStructureComponent.PLATFORM);
        };
        return new Semantic(kind, Optional.empty());
    }

    private static Semantic pedestrian(final String role) {
        // Only pedestrian access routes STAIR: tokens to stair; under VEHICLE_ACCESS the same
        // token fails the ramp switch.
        if (role.startsWith("STAIR:")) return stair(role);
        final ViewpointPhysicalIntentKind kind = switch (role) {
            case "RAMP:SURFACE" -> PEDESTRIAN_RAMP_SURFACE;
            case "RAMP:TURNING_LANDING" -> PEDESTRIAN_RAMP_TURNING_LANDING;
            case "RAMP:SUPPORT" -> PEDESTRIAN_RAMP_SUPPORT;
            case "RAMP:CLEARANCE" -> PEDESTRIAN_RAMP_CLEARANCE;
            case "RAMP:LEFT_GUARD" -> PEDESTRIAN_RAMP_LEFT_GUARD;
            case "RAMP:RIGHT_GUARD" -> PEDESTRIAN_RAMP_RIGHT_GUARD;
            case "RAMP:TURNING_GUARD" -> PEDESTRIAN_RAMP_TURNING_GUARD;
            default -> throw invalid(role, ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS);
        };
        return new Semantic(kind, Optional.empty());
    }

    /**
     * Accepts the same RAMP tokens as pedestrian access but maps them to the vehicle kinds.
     */
    private static Semantic vehicle(final String role) {
        final ViewpointPhysicalIntentKind kind = switch (role) {
            case "RAMP:SURFACE" -> VEHICLE_RAMP_SURFACE;
            case "RAMP:TURNING_LANDING" -> VEHICLE_RAMP_TURNING_LANDING;
            case "RAMP:SUPPORT" -> VEHICLE_RAMP_SUPPORT;
            case "RAMP:CLEARANCE" -> VEHICLE_RAMP_CLEARANCE;
            case "RAMP:LEFT_GUARD" -> VEHICLE_RAMP_LEFT_GUARD;
            case "RAMP:RIGHT_GUARD" -> VEHICLE_RAMP_RIGHT_GUARD;
            case "RAMP:TURNING_GUARD" -> VEHICLE_RAMP_TURNING_GUARD;
            default -> throw invalid(role, ViewpointAccessStructureComponent.VEHICLE_ACCESS);
        };
        return new Semantic(kind, Optional.empty());
    }

    private static Semantic stair(final String role) {
        // The -1 limit keeps trailing empty parts, so STAIR:TREAD: gives three parts with an empty
        // direction that valueOf rejects, while STAIR:TREAD gives two and fails the length test.
        final String[] parts = role.split(":", -1);
        if (parts.length != 3 || !parts[0].equals("STAIR")) throw invalid(role, ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS);
        final ViewpointPhysicalIntentKind kind = switch (parts[1]) {
            case "TREAD" -> STAIR_TREAD;
            case "LANDING" -> STAIR_LANDING;
            case "SUPPORT" -> STAIR_SUPPORT;
            case "CLEARANCE" -> STAIR_CLEARANCE;
            case "LEFT_GUARD" -> STAIR_LEFT_GUARD;
            case "RIGHT_GUARD" -> STAIR_RIGHT_GUARD;
            default -> throw invalid(role, ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS);
        };
        try {
            // valueOf needs the exact constant name; its failure is rethrown as the same role
            // message as every other rejection.
            return new Semantic(kind, Optional.of(StairPlanner.Direction.valueOf(parts[2])));
        } catch (final IllegalArgumentException rejected) {
            throw invalid(role, ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS);
        }
    }

    /**
     * Message format: the prefix, the component's name, then the full role token.
     */
    private static IllegalArgumentException invalid(final String role, final ViewpointAccessStructureComponent component) {
        return new IllegalArgumentException("UNKNOWN_OR_INCOMPATIBLE_VIEWPOINT_ROLE:" + component.name() + ":" + role);
    }

    /** Decoded kind with the stair direction, present only for stair roles. */
    public record Semantic(ViewpointPhysicalIntentKind kind, Optional<StairPlanner.Direction> stairDirection) {
        /**
         * A stair direction that is absent must be Optional.empty(), never null.
         */
        public Semantic { Objects.requireNonNull(kind, "kind"); Objects.requireNonNull(stairDirection, "stairDirection"); }
    }
}
