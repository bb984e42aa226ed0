/*
 * Read-only view of a bound plan snapshot that answers per-column terrain questions: planned
 * ground height, surface kind, routing-cell preparation state, engineering columns and exact
 * vertical block intervals. The nested records check their own consistency rules in compact
 * constructors, so a value that exists is already well-formed. Only the plan accessors and
 * plannedGroundY must be implemented; every other query has a default answering conservatively,
 * with an unsupported surface, a pending cell, empty optionals, or no bounded wait, and
 * requestPreparedRoutingCell throws unless overridden.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public interface DtcV4TerrainView {

    enum SurfaceKind {
        DRY_PASSABLE,
        SURFACE_WATER,
        SURFACE_LAVA,
        OTHER_FLUID,
        UNSUPPORTED_SURFACE
    }

    record PlannedSurface(int groundY, SurfaceKind kind) {
        public PlannedSurface {
            Objects.requireNonNull(kind, "surface kind");
        }
    }

    enum PreparedRoutingStatus {
        PENDING,
        READY
    }

    enum CityReservation {
        UNKNOWN,
        CLEAR,
        RESERVED
    }

    record PreparedRoutingCell(
            PreparedRoutingStatus status,
            Optional<PlannedSurface> surface,
            CityReservation cityReservation) {
        /**
         * Status and contents must agree: READY needs a surface and a known reservation, PENDING
         * needs neither. For example, READY with an empty surface, or PENDING with CLEAR, throws.
         */
        public PreparedRoutingCell {
            Objects.requireNonNull(status, "preparation status");
            surface = Objects.requireNonNull(surface, "prepared surface");
            Objects.requireNonNull(cityReservation, "city reservation");
            if (status == PreparedRoutingStatus.READY
                    ? surface.isEmpty() || cityReservation == CityReservation.UNKNOWN
                    : surface.isPresent() || cityReservation != CityReservation.UNKNOWN) {
                throw new IllegalArgumentException("inconsistent prepared routing cell");
            }
        }

        public static PreparedRoutingCell pending() {
            return new PreparedRoutingCell(
                    PreparedRoutingStatus.PENDING,
                    Optional.empty(),
                    CityReservation.UNKNOWN);
        }

        /**
         * Maps the boolean to RESERVED or CLEAR, so a ready cell is never UNKNOWN.
         */
        public static PreparedRoutingCell ready(PlannedSurface surface, boolean cityReserved) {
            return new PreparedRoutingCell(
                    PreparedRoutingStatus.READY,
                    Optional.of(Objects.requireNonNull(surface, "prepared surface")),
                    cityReserved ? CityReservation.RESERVED : CityReservation.CLEAR);
        }
    }

    record PlannedEngineeringColumn(
            int routeY,
            int groundY,
            int surfaceTopY,
            SurfaceKind kind,
            boolean foundationFullBlock,
            boolean bridgeShaftClear,
            int tunnelCoverBlocks,
            boolean tunnelEnvelopeKnown,
            boolean tunnelWaterRisk,
            boolean tunnelLavaRisk) {
        public PlannedEngineeringColumn {
            Objects.requireNonNull(kind, "surface kind");
            // The surface top may equal ground but not lie below it, e.g. groundY 64 with
            // surfaceTopY 63 throws; tunnel cover must be zero or more.
            if (surfaceTopY < groundY || tunnelCoverBlocks < 0) {
                throw new IllegalArgumentException("invalid planned engineering column");
            }
        }
    }

    enum PlannedSubstrate {
        AIR,
        SOLID,
        BEARING,
        FALLING,
        UNSUITABLE
    }

    enum PlannedFluid {
        NONE,
        WATER,
        LAVA,
        OTHER
    }

    enum PlannedCollision {
        NONE,
        FULL_CUBE,
        PARTIAL,
        DYNAMIC
    }

    /**
     * Upper bound on cells in one PlannedVerticalColumn, enforced by its constructor.
     */
    int MAX_PLANNED_VERTICAL_INTERVAL_BLOCKS = 256;

    record PlannedVerticalCell(
            int y,
            String blockState,
            String fluidState,
            PlannedSubstrate substrate,
            PlannedFluid fluid,
            PlannedCollision collision,
            boolean blockEntity) {
        public PlannedVerticalCell {
            // Both exact state strings must be non-null and non-empty.
            if (blockState == null || blockState.isEmpty()
                    || fluidState == null || fluidState.isEmpty()) {
                throw new IllegalArgumentException("missing planned exact state");
            }
            Objects.requireNonNull(substrate, "planned substrate");
            Objects.requireNonNull(fluid, "planned fluid");
            Objects.requireNonNull(collision, "planned collision");
        }
    }

    record PlannedVerticalColumn(
            int minimumYInclusive,
            int maximumYExclusive,
            List<PlannedVerticalCell> cells) {
        /**
         * Requires one cell per Y in [minimum, maximum), in ascending order with no gaps: minimum
         * 10 and maximum 13 needs exactly three cells with y 10, 11 and 12. Spans below 1 or above
         * 256 throw.
         */
        public PlannedVerticalColumn {
            // Copied first, so later changes to the caller's list cannot break the checks below;
            // List.copyOf throws on a null list or null cells.
            cells = List.copyOf(cells);
            // subtractExact throws ArithmeticException instead of wrapping when the bounds are far
            // apart.
            int expected = Math.subtractExact(maximumYExclusive, minimumYInclusive);
            if (expected < 1 || expected > MAX_PLANNED_VERTICAL_INTERVAL_BLOCKS
                    || cells.size() != expected) {
                throw new IllegalArgumentException("invalid planned vertical interval");
            }
            for (int index = 0; index < cells.size(); index++) {
                if (cells.get(index).y() != minimumYInclusive + index) {
                    throw new IllegalArgumentException("non-canonical planned vertical cells");
                }
            }
        }
    }

    MandatoryCapitalRegionsV4 regionalPlan();

    CapitalTerrainPlanV4 pinePlan();

    Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole();

    DtcV4PlanSnapshotCodec.DetailPlanSetKind detailPlanSetKind();

    /**
     * Throws IllegalStateException instead of returning null when the bound snapshot's map lacks
     * the role.
     */
    default CapitalTerrainPlanV4 capitalPlan(MandatoryCapitalRegionsV4.BiomeRole role) {
        CapitalTerrainPlanV4 plan = detailPlansByRole().get(Objects.requireNonNull(role, "biome role"));
        if (plan == null) {
            throw new IllegalStateException("Bound " + detailPlanSetKind()
                    + " snapshot has no plan for " + role);
        }
        return plan;
    }

    int plannedGroundY(int blockX, int blockZ);

    /**
     * The default knows only height, so it reports UNSUPPORTED_SURFACE at plannedGroundY.
     */
    default PlannedSurface plannedSurface(int blockX, int blockZ) {
        return new PlannedSurface(plannedGroundY(blockX, blockZ), SurfaceKind.UNSUPPORTED_SURFACE);
    }

    /**
     * Without an override every cell stays pending.
     */
    default PreparedRoutingCell peekPreparedRoutingCell(int blockX, int blockZ) {
        return PreparedRoutingCell.pending();
    }

    default PreparedRoutingRequest requestPreparedRoutingCell(int blockX, int blockZ) {
        throw new UnsupportedOperationException("Bound routing-cell preparation is unavailable");
    }

    /**
     * Returns true only when the implementation's awaitUpTo actually waits; the default request's
     * awaitUpTo ignores its timeout.
     */
    default boolean supportsBoundedPreparedAwait() {
        return false;
    }

    @FunctionalInterface
    interface PreparedRoutingRequest {
        PreparedRoutingCell poll();

        /**
         * Ignores the timeout and polls once.
         */
        default PreparedRoutingCell awaitUpTo(long timeoutNanos) {
            return poll();
        }
    }

    default Optional<PlannedEngineeringColumn> plannedEngineeringColumn(
            int blockX,
            int blockZ,
            int routeY) {
        return Optional.empty();
    }

    default Optional<PlannedVerticalColumn> plannedVerticalColumn(
            int blockX,
            int blockZ,
            int minimumYInclusive,
            int maximumYExclusive) {
        return Optional.empty();
    }
}
