/*
 * Models a straight run along one side of a building's property bounds, given as inclusive offsets
 * along that side plus an inset into the property. The constructor enforces run length and inset
 * limits, and validateAgainst checks the run against concrete bounds. startPosition and
 * endPosition resolve the ends to block positions. transformAround maps both ends through a
 * rotation and optional mirror, then orders them so a valid Transformed result runs in increasing
 * coordinate order along its new side.
 */
package de.quavero.settlements.runtime.asset;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.Dimensions;
import de.quavero.settlements.common.model.Geometry.Facing;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.transform.CoordinateTransform;
import de.quavero.settlements.runtime.planner.CardinalDirection;

import java.util.Comparator;
import java.util.Objects;

/**
 * start and end are offsets from the bounds' minimum x (NORTH/SOUTH) or minimum z (EAST/WEST);
 * inset counts blocks inward from that side's edge.
 */
public record PropertyEdgeSpan(
        CardinalDirection side,
        int start,
        int end,
        int inset) {
    /** Marker type reserved for property-edge authority. */
    public static final String MARKER_TYPE = "property_edge_span";

    /** Versioned encoding of the inclusive run. */
    public static final String ENCODING = "edge-offset-v1";

    /** Minimum number of blocks in a span. */
    public static final int MINIMUM_RUN_LENGTH = 5;

    /** Largest allowed distance of the span from its property edge. */
    public static final int MAXIMUM_INSET = 4;

    /** Deterministic order of spans: side, start, end, inset. */
    public static final Comparator<PropertyEdgeSpan> CANONICAL_ORDER = Comparator
            .comparingInt((PropertyEdgeSpan span) -> span.side().ordinal())
            .thenComparingInt(PropertyEdgeSpan::start)
            .thenComparingInt(PropertyEdgeSpan::end)
            .thenComparingInt(PropertyEdgeSpan::inset);

    /**
     * Example: start 3 with end 7 is a run of 5 and passes, while start 3 with end 6 is only 4
     * blocks and throws. No bounds are known here, so end may still exceed the property until
     * validateAgainst runs.
     */
    public PropertyEdgeSpan {
        Objects.requireNonNull(side, "side");
        if (start < 0 || end < start || end - start + 1 < MINIMUM_RUN_LENGTH) {
            throw new IllegalArgumentException("property edge span must be a non-negative inclusive run of at least five blocks");
        }
        if (inset < 0 || inset > MAXIMUM_INSET) {
            throw new IllegalArgumentException("property edge inset must be between zero and four blocks");
        }
    }

    /**
     * Exact arithmetic throws ArithmeticException instead of wrapping. Given the constructor's
     * checks, the result is at least MINIMUM_RUN_LENGTH.
     */
    public int length() {
        return Math.addExact(Math.subtractExact(end, start), 1);
    }

    public void validateAgainst(Bounds propertyBounds) {
        Objects.requireNonNull(propertyBounds, "propertyBounds");
        Dimensions dimensions = propertyBounds.dimensions();
        // Example with width 10 and depth 6: on NORTH, end 9 with inset 5 passes, but end 10 or
        // inset 6 throws. On EAST the limits swap, so end must stay below 6 and inset below 10.
        int along = side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                ? dimensions.width()
                : dimensions.depth();
        int across = side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                ? dimensions.depth()
                : dimensions.width();
        // Offsets run along the side's edge; the inset runs across the property from that edge.
        if (end >= along || inset >= across) {
            throw new IllegalArgumentException("property edge span lies outside the property bounds");
        }
    }

    public BlockPosition startPosition(Bounds propertyBounds, int groundLevel) {
        // Validates first, so an out-of-range span throws instead of yielding a position.
        validateAgainst(propertyBounds);
        return point(propertyBounds, start, groundLevel);
    }

    public BlockPosition endPosition(Bounds propertyBounds, int groundLevel) {
        validateAgainst(propertyBounds);
        return point(propertyBounds, end, groundLevel);
    }

    public Transformed transformAround(
            Bounds propertyBounds,
            BlockPosition sourceOrigin,
            BlockPosition targetOrigin,
            QuarterRotation rotation,
            boolean mirrored,
            int groundLevel) {
        Objects.requireNonNull(sourceOrigin, "sourceOrigin");
        Objects.requireNonNull(targetOrigin, "targetOrigin");
        AssetTransform transform = new AssetTransform(Objects.requireNonNull(rotation, "rotation"), mirrored);
        // Both ends are resolved in source coordinates and moved by the same rotation and mirror
        // around sourceOrigin onto targetOrigin. The side itself is transformed as a facing.
        BlockPosition sourceStart = startPosition(propertyBounds, groundLevel);
        BlockPosition sourceEnd = endPosition(propertyBounds, groundLevel);
        BlockPosition transformedStart = CoordinateTransform.transformAround(
                sourceStart,
                sourceOrigin,
                targetOrigin,
                transform);
        BlockPosition transformedEnd = CoordinateTransform.transformAround(
                sourceEnd,
                sourceOrigin,
                targetOrigin,
                transform);
        CardinalDirection transformedSide = CardinalDirection.valueOf(
                CoordinateTransform.transform(Facing.valueOf(side.name()), transform).name());
        // If the transform reverses the run along the new side's axis, the start coordinate
        // exceeds the end coordinate. The ends are then swapped so start holds the lower
        // coordinate, as Transformed requires.
        int monotonicAxis = transformedSide == CardinalDirection.NORTH || transformedSide == CardinalDirection.SOUTH
                ? Integer.compare(transformedStart.x(), transformedEnd.x())
                : Integer.compare(transformedStart.z(), transformedEnd.z());
        if (monotonicAxis > 0) {
            BlockPosition swappedStart = transformedEnd;
            transformedEnd = transformedStart;
            transformedStart = swappedStart;
        }
        return new Transformed(transformedSide, transformedStart, transformedEnd, inset);
    }

    /**
     * Adds the offset to the bounds' minimum along the edge and steps inset blocks inward. NORTH
     * and WEST measure the inset from the minimum z or x, while SOUTH and EAST measure it from the
     * maximum. Exact arithmetic makes extreme coordinates throw rather than wrap.
     */
    private BlockPosition point(Bounds propertyBounds, int offset, int groundLevel) {
        return switch (side) {
            case NORTH -> new BlockPosition(
                    Math.addExact(propertyBounds.min().x(), offset), groundLevel,
                    Math.addExact(propertyBounds.min().z(), inset));
            case SOUTH -> new BlockPosition(
                    Math.addExact(propertyBounds.min().x(), offset), groundLevel,
                    Math.subtractExact(propertyBounds.max().z(), inset));
            case EAST -> new BlockPosition(
                    Math.subtractExact(propertyBounds.max().x(), inset), groundLevel,
                    Math.addExact(propertyBounds.min().z(), offset));
            case WEST -> new BlockPosition(
                    Math.addExact(propertyBounds.min().x(), inset), groundLevel,
                    Math.addExact(propertyBounds.min().z(), offset));
        };
    }

    /** Span after rotation and mirroring, in target coordinates. */
    public record Transformed(CardinalDirection side, BlockPosition start, BlockPosition end, int inset) {
        /**
         * Rejects runs that are not level, not on one line parallel to the side, or ordered high
         * to low. A NORTH/SOUTH run must share z with start x ≤ end x, and an EAST/WEST run must
         * share x with start z ≤ end z.
         */
        public Transformed {
            Objects.requireNonNull(side, "side");
            Objects.requireNonNull(start, "start");
            Objects.requireNonNull(end, "end");
            if (start.y() != end.y()) {
                throw new IllegalArgumentException("transformed property edge span must be horizontal");
            }
            boolean orderedCollinearRun = side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                    ? start.z() == end.z() && start.x() <= end.x()
                    : start.x() == end.x() && start.z() <= end.z();
            if (!orderedCollinearRun || inset < 0 || inset > MAXIMUM_INSET) {
                throw new IllegalArgumentException("invalid transformed property edge span");
            }
        }

        /**
         * Counts inclusive blocks along the side's axis. The constructor's ordering check makes
         * the result at least 1.
         */
        public int length() {
            return side == CardinalDirection.NORTH || side == CardinalDirection.SOUTH
                    ? Math.addExact(Math.subtractExact(end.x(), start.x()), 1)
                    : Math.addExact(Math.subtractExact(end.z(), start.z()), 1);
        }
    }
}
