/*
 * Turns each engineered route's ordered segments into one station per block along the route, plus
 * a range of stations per segment, and seals each route as a PreparedRouteAlignment. Routes are
 * bounded, copied and sorted first, then compiled one at a time. One MutableReceipt is shared by
 * the whole call, so the segment, station and step budgets count across all routes, not per route.
 * The first failed check ends the call with no alignments. The receipt then holds the counters
 * reached so far, and the detail names the route, often with the segment index.
 */
package com.ixnovik.roadnetwork.alignment;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Compiles engineered routes into alignments and never invents route geometry. */
public final class RouteAlignmentCompiler {
    /**
     * Uses the largest budgets the limits record allows.
     */
    public RouteAlignmentCompilationResult compile(EngineeredRoadNetwork engineering) {
        return compile(engineering, RouteAlignmentCompilationLimits.defaults());
    }

    public RouteAlignmentCompilationResult compile(EngineeredRoadNetwork engineering,
            RouteAlignmentCompilationLimits limits) {
        final EngineeredRoadNetwork network = Objects.requireNonNull(engineering, "engineering");
        final RouteAlignmentCompilationLimits checkedLimits = Objects.requireNonNull(limits, "limits");
        final MutableReceipt receipt = new MutableReceipt();

        // A null list means boundedRoutes already recorded its failure and detail in the receipt.
        final List<EngineeredRoute> routes = boundedRoutes(network.routes(), checkedLimits, receipt);
        if (routes == null) return reject(receipt.failure, receipt.detail, receipt);

        final ArrayList<PreparedRouteAlignment> alignments = new ArrayList<>(routes.size());
        // Routes are in canonical order here, so for the same input the same failing route is
        // reported first.
        for (final EngineeredRoute route : routes) {
            final CompiledRoute compiled = compileRoute(route, checkedLimits, receipt);
            if (compiled.failure() != RouteAlignmentCompilationFailure.NONE) {
                return reject(compiled.failure(), compiled.detail(), receipt);
            }
            alignments.add(compiled.alignment());
            receipt.routesCompiled++;
        }
        // The output is sorted again by routeId and then root, because edge order and alignment
        // order need not agree.
        alignments.sort(PreparedRouteAlignment.CANONICAL_ORDER);
        return new RouteAlignmentCompilationResult(Optional.of(List.copyOf(alignments)),
                RouteAlignmentCompilationFailure.NONE, "", receipt.freeze());
    }

    /**
     * Copies the route list with a size bound. Any null entry, or any change in the list's size
     * during the copy, rejects the whole compile rather than compiling a partial set.
     */
    private static List<EngineeredRoute> boundedRoutes(List<EngineeredRoute> source,
            RouteAlignmentCompilationLimits limits, MutableReceipt receipt) {
        final int size = source.size();
        receipt.routesSubmitted = Math.max(0, size);
        if (size < 0 || size > limits.maxRoutes()) {
            receipt.fail(RouteAlignmentCompilationFailure.ROUTE_BUDGET_EXCEEDED,
                    "engineered route count exceeds the configured bound");
            return null;
        }
        final ArrayList<EngineeredRoute> copied = new ArrayList<>(size);
        for (final EngineeredRoute route : source) {
            // Stops as soon as the list yields more elements than its size reported, so a list
            // that grows cannot push the copy past the checked bound.
            if (copied.size() >= size || route == null) {
                receipt.fail(RouteAlignmentCompilationFailure.UNSTABLE_ROUTE_COLLECTION,
                        "engineered route collection changed during bounded copy");
                return null;
            }
            copied.add(route);
        }
        // Catches a list that yielded fewer elements, or whose size changed, while it was being
        // copied.
        if (copied.size() != size || source.size() != size) {
            receipt.fail(RouteAlignmentCompilationFailure.UNSTABLE_ROUTE_COLLECTION,
                    "engineered route collection changed during bounded copy");
            return null;
        }
        copied.sort(EngineeredRoute.CANONICAL_ORDER);
        return List.copyOf(copied);
    }

    /**
     * Checks each segment against the route and against the one before it. It then walks the
     * segment one block at a time to produce stations, and finally checks the summed segment
     * lengths against the route's reported length.
     */
    private static CompiledRoute compileRoute(EngineeredRoute route,
            RouteAlignmentCompilationLimits limits, MutableReceipt receipt) {
        final List<RouteSegment> segments = boundedSegments(route.segments(), limits, receipt);
        if (segments == null) return CompiledRoute.failure(receipt.failure, receipt.detail);
        // A route with no segments, or whose first segment names another route, has no geometry to
        // render, so it is rejected rather than synthesised.
        if (segments.isEmpty() || !route.edgeId().equals(segments.getFirst().routeId())) {
            return CompiledRoute.failure(RouteAlignmentCompilationFailure.ROUTE_EVIDENCE_MISMATCH,
                    route.edgeId());
        }
        final String dimension = segments.getFirst().start().dimension();
        final ArrayList<PreparedRouteAlignment.Station> stations = new ArrayList<>();
        final ArrayList<PreparedRouteAlignment.SegmentRange> ranges = new ArrayList<>(segments.size());
        // Positions are tracked per route: two routes may pass through the same block, but one
        // route may not revisit its own.
        final HashSet<RoadPosition> owned = new HashSet<>();
        long actualLength = 0L;
        for (int index = 0; index < segments.size(); index++) {
            final RouteSegment segment = segments.get(index);
            receipt.segmentsChecked++;
            // Segments must appear in ordinal order 0, 1, 2 and so on, and all belong to this
            // route.
            if (!route.edgeId().equals(segment.routeId()) || segment.ordinal() != index) {
                return CompiledRoute.failure(RouteAlignmentCompilationFailure.ROUTE_EVIDENCE_MISMATCH,
                        route.edgeId() + ":" + index);
            }
            if (!dimension.equals(segment.start().dimension()) || !dimension.equals(segment.end().dimension())) {
                return CompiledRoute.failure(RouteAlignmentCompilationFailure.DIMENSION_MISMATCH,
                        route.edgeId() + ":" + index);
            }
            if (index > 0 && !segments.get(index - 1).end().equals(segment.start())) {
                return CompiledRoute.failure(RouteAlignmentCompilationFailure.DISCONTINUOUS_SEGMENT,
                        route.edgeId() + ":" + index);
            }
            // The differences are taken in long, so two int coordinates of opposite extreme sign
            // cannot overflow.
            final long dx = (long) segment.end().x() - segment.start().x();
            final long dz = (long) segment.end().z() - segment.start().z();
            final long horizontal;
            final boolean axisX;
            final boolean axisZ;
            try {
                horizontal = Math.addExact(Math.abs(dx), Math.abs(dz));
                axisX = dx == 0L;
                axisZ = dz == 0L;
            } catch (final ArithmeticException exception) {
                return CompiledRoute.failure(RouteAlignmentCompilationFailure.COUNTER_OVERFLOW,
                        route.edgeId() + ":" + index);
            }
            // Both flags are true for a zero-length segment and both are false for a diagonal one.
            // Either way the segment is rejected, so every accepted segment moves along exactly
            // one of x or z.
            if (axisX == axisZ) {
                return CompiledRoute.failure(RouteAlignmentCompilationFailure.NON_AXIS_ALIGNED_SEGMENT,
                        route.edgeId() + ":" + index);
            }
            // Because a zero-length segment was rejected above, a segment that passes this check
            // has length at least 1, so the division in the step loop never divides by zero.
            if (horizontal != segment.lengthBlocks()) {
                return CompiledRoute.failure(RouteAlignmentCompilationFailure.SEGMENT_LENGTH_MISMATCH,
                        route.edgeId() + ":" + index);
            }
            final long dy = (long) segment.end().y() - segment.start().y();
            final long rise = Math.abs(dy);
            // Allows at most one block of climb per horizontal block.
            if (rise > segment.lengthBlocks()) {
                return CompiledRoute.failure(RouteAlignmentCompilationFailure.SEGMENT_RISE_EXCEEDS_LENGTH,
                        route.edgeId() + ":" + index);
            }
            final long stationCount = segment.lengthBlocks() + 1L;
            if (stationCount > Integer.MAX_VALUE) {
                return CompiledRoute.failure(RouteAlignmentCompilationFailure.STATION_BUDGET_EXCEEDED,
                        route.edgeId() + ":" + index);
            }
            // Example: segment 0 with length 3 adds stations 0 to 3, giving range (0, 0, 3).
            // Segment 1 with length 2 starts from station 3, adds stations 4 and 5, and gets range
            // (1, 3, 5).
            int beginStation = stations.size();

            // Adjacent segments share their joining vertex, which the previous
            // segment already added as its last station.
            if (index == 0) {
                if (!addStation(stations, owned, segment.start(), limits, receipt)) {
                    return CompiledRoute.failure(receipt.failure, receipt.detail);
                }
            } else {
                beginStation--;
            }
            // The vertical offset at each step is rise * step / length rounded
            // half up, carrying the sign of the rise.
            final long length = segment.lengthBlocks();
            final int stepX = Long.signum(dx);
            final int stepZ = Long.signum(dz);
            final int stepY = Long.signum(dy);
            for (long step = 1L; step <= length; step++) {
                // The step budget is checked before each step and counts every route compiled so
                // far in this call.
                if (receipt.geometryStepsProduced >= limits.maxSteps()) {
                    return CompiledRoute.failure(RouteAlignmentCompilationFailure.STEP_BUDGET_EXCEEDED,
                            route.edgeId() + ":" + index);
                }
                final long verticalStep;
                try {
                    // Example with rise 3 and length 4: the offsets are (3+2)/4=1, (6+2)/4=2,
                    // (9+2)/4=2 and (12+2)/4=3. Since length/2 is less than length, the last step
                    // always lands exactly on the full rise.
                    verticalStep = Math.multiplyExact(Math.floorDiv(Math.addExact(Math.multiplyExact(rise, step),
                            length / 2L), length), stepY);
                } catch (final ArithmeticException exception) {
                    return CompiledRoute.failure(RouteAlignmentCompilationFailure.COUNTER_OVERFLOW,
                            route.edgeId() + ":" + index);
                }
                final RoadPosition position;
                try {
                    // Each step moves one block along the single moving axis; the other axis has a
                    // signum of 0 and stays fixed.
                    position = new RoadPosition(dimension,
                            Math.toIntExact(segment.start().x() + stepX * step),
                            Math.toIntExact(segment.start().y() + verticalStep),
                            Math.toIntExact(segment.start().z() + stepZ * step));
                } catch (final ArithmeticException exception) {
                    return CompiledRoute.failure(RouteAlignmentCompilationFailure.COUNTER_OVERFLOW,
                            route.edgeId() + ":" + index);
                }
                receipt.geometryStepsProduced++;
                if (!addStation(stations, owned, position, limits, receipt)) {
                    return CompiledRoute.failure(receipt.failure, receipt.detail);
                }
            }
            // The first station of the range must be the segment's start, and the last station
            // added must be its end. Any mismatch rejects the route.
            if (!stations.get(beginStation).position().equals(segment.start())
                    || !stations.getLast().position().equals(segment.end())) {
                return CompiledRoute.failure(RouteAlignmentCompilationFailure.SEGMENT_ENDPOINT_MISMATCH,
                        route.edgeId() + ":" + index);
            }
            // The range's last index is at least length above its first, which satisfies
            // SegmentRange's rule that last must be greater than first.
            ranges.add(new PreparedRouteAlignment.SegmentRange(index, beginStation, stations.size() - 1));
            try {
                actualLength = Math.addExact(actualLength, segment.lengthBlocks());
            } catch (final ArithmeticException exception) {
                return CompiledRoute.failure(RouteAlignmentCompilationFailure.COUNTER_OVERFLOW, route.edgeId());
            }
        }
        // The summed segment lengths must equal the route's reported length, which ties the
        // rendered geometry back to the engineered route.
        if (actualLength != route.actualLengthBlocks()) {
            return CompiledRoute.failure(RouteAlignmentCompilationFailure.ROUTE_EVIDENCE_MISMATCH,
                    route.edgeId());
        }
        // Because the receipt-wide station and segment budgets are capped at
        // PreparedRouteAlignment's hard bounds, one route's lists always fit within them.
        return CompiledRoute.success(PreparedRouteAlignment.create(route.edgeId(), dimension,
                route.decisionDigest(), route.candidateSetDigest(), stations, ranges));
    }

    /**
     * Copies one route's segments with the same checks used for routes, but without sorting, so
     * segment order stays as given for the ordinal check.
     */
    private static List<RouteSegment> boundedSegments(List<RouteSegment> source,
            RouteAlignmentCompilationLimits limits, MutableReceipt receipt) {
        final int size = source.size();
        // This is segmentsChecked + size > maxSegments written so it cannot overflow. With a
        // budget of 10, 7 segments already checked and a route of 4: 7 > 6, so it fails.
        if (size < 0 || receipt.segmentsChecked > limits.maxSegments() - size) {
            receipt.fail(RouteAlignmentCompilationFailure.SEGMENT_BUDGET_EXCEEDED,
                    "route segment count exceeds the configured bound");
            return null;
        }
        final ArrayList<RouteSegment> copied = new ArrayList<>(size);
        for (final RouteSegment segment : source) {
            if (copied.size() >= size || segment == null) {
                receipt.fail(RouteAlignmentCompilationFailure.UNSTABLE_SEGMENT_COLLECTION,
                        "route segment collection changed during bounded copy");
                return null;
            }
            copied.add(segment);
        }
        if (copied.size() != size || source.size() != size) {
            receipt.fail(RouteAlignmentCompilationFailure.UNSTABLE_SEGMENT_COLLECTION,
                    "route segment collection changed during bounded copy");
            return null;
        }
        return List.copyOf(copied);
    }

    /**
     * Appends a station whose ordinal is its index in the route's list. Returns false after
     * recording the failure in the receipt.
     */
    private static boolean addStation(List<PreparedRouteAlignment.Station> stations,
            Set<RoadPosition> owned, RoadPosition position, RouteAlignmentCompilationLimits limits,
            MutableReceipt receipt) {
        if (receipt.stationsProduced >= limits.maxStations()) {
            receipt.fail(RouteAlignmentCompilationFailure.STATION_BUDGET_EXCEEDED,
                    "route station count exceeds the configured bound");
            return false;
        }
        // The shared joining vertex is never passed in twice, so this fails only when a route
        // truly comes back to a block it already used.
        if (!owned.add(position)) {
            receipt.fail(RouteAlignmentCompilationFailure.SELF_INTERSECTION,
                    position.canonicalToken());
            return false;
        }
        stations.add(new PreparedRouteAlignment.Station(stations.size(), position));
        receipt.stationsProduced++;
        return true;
    }

    /**
     * Freezes whatever counters were reached before the failure, so a rejected result still
     * reports how far compilation got.
     */
    private static RouteAlignmentCompilationResult reject(RouteAlignmentCompilationFailure failure,
            String detail, MutableReceipt receipt) {
        return new RouteAlignmentCompilationResult(Optional.empty(), failure, detail, receipt.freeze());
    }

    /**
     * A failure carries a null alignment; the caller reads alignment() only after checking that
     * the failure is NONE.
     */
    private record CompiledRoute(RouteAlignmentCompilationFailure failure, String detail,
            PreparedRouteAlignment alignment) {
        private static CompiledRoute success(PreparedRouteAlignment alignment) {
            return new CompiledRoute(RouteAlignmentCompilationFailure.NONE, "", alignment);
        }
        private static CompiledRoute failure(RouteAlignmentCompilationFailure failure, String detail) {
            return new CompiledRoute(failure, detail, null);
        }
    }

    /**
     * Collects call-wide counters and the most recent failure. Helpers that return null or false
     * set the failure here, and their callers read it back from the receipt.
     */
    private static final class MutableReceipt {
        private int routesSubmitted;
        private int routesCompiled;
        private int segmentsChecked;
        private int stationsProduced;
        private long geometryStepsProduced;
        private RouteAlignmentCompilationFailure failure = RouteAlignmentCompilationFailure.NONE;
        private String detail = "";

        private void fail(RouteAlignmentCompilationFailure failure, String detail) {
            this.failure = failure;
            this.detail = detail;
        }

        private RouteAlignmentCompilationReceipt freeze() {
            return new RouteAlignmentCompilationReceipt(routesSubmitted, routesCompiled,
                    segmentsChecked, stationsProduced, geometryStepsProduced);
        }
    }
}
