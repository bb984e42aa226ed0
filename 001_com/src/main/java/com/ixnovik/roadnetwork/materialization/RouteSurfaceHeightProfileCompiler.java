/*
 * Compiles one height for every alignment station of every route, or else nothing. It first checks
 * that the network and the alignment share graph root, engineering root and route count, and that
 * route, station and segment counts fit the limits. It then walks the routes in canonical order.
 * For each route, it lays the segments end to end over that route's station list and interpolates
 * a height per station. One chunk set and one mutable receipt are shared by all routes. The first
 * failure returns at once with the receipt frozen at that point; only a full pass issues a
 * profile.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

/** Compiles center-surface heights from verified alignment stations, for all routes or none. */
public final class RouteSurfaceHeightProfileCompiler {
    /**
     * Single instance of the token; because its constructor is private to the nested class, only
     * this compiler can pass it to VerifiedRouteSurfaceHeightProfile.issue.
     */
    private static final HeightProfileIssueProof HEIGHT_PROFILE_ISSUE_PROOF =
            new HeightProfileIssueProof();

    /** Private token exported only to this package-owned issuer. */
    static final class HeightProfileIssueProof
            implements VerifiedRouteSurfaceHeightProfile.IssueProof {
        private HeightProfileIssueProof() {
        }
    }

    /** Compiles heights with the default budgets. */
    public RouteSurfaceHeightProfileResult compile(
            EngineeredRoadNetwork network, VerifiedRouteAlignment alignment) {
        return compile(network, alignment, RouteSurfaceHeightProfileLimits.defaults());
    }

    /** Compiles every route or emits no partial profile. */
    public RouteSurfaceHeightProfileResult compile(
            EngineeredRoadNetwork network,
            VerifiedRouteAlignment alignment,
            RouteSurfaceHeightProfileLimits requestedLimits) {
        Objects.requireNonNull(network, "engineering");
        Objects.requireNonNull(alignment, "alignment");
        RouteSurfaceHeightProfileLimits limits = Objects.requireNonNull(
                requestedLimits, "limits");
        // Created before any check so that even an input mismatch returns a receipt carrying the
        // submitted route count.
        MutableReceipt receipt = new MutableReceipt(network.routes().size());
        // Kept in a local because it is compared here and later bound into the issued profile.
        String rawGraphRoot = network.graph().deterministicDigest();
        // Any one of the three mismatches rejects, so the alignment must come from this exact
        // graph and engineering state.
        if (!rawGraphRoot.equals(alignment.graphRootSha256())
                || !network.engineeringRoot().equals(alignment.engineeringRootSha256())
                || network.routes().size() != alignment.routeCount()) {
            return reject(RouteSurfaceHeightProfileFailure.INPUT_ROOT_MISMATCH,
                    "engineering and alignment roots differ", receipt);
        }
        if (network.routes().size() > limits.maxRoutes()) {
            return reject(RouteSurfaceHeightProfileFailure.ROUTE_BUDGET_EXCEEDED,
                    "route count exceeds the configured bound", receipt);
        }
        // Station count is alignment-wide, so this budget is checked once, not per route.
        if (alignment.stationCount() > limits.maxStations()) {
            return reject(RouteSurfaceHeightProfileFailure.STATION_BUDGET_EXCEEDED,
                    "station count exceeds the configured bound", receipt);
        }
        // Sorting makes the check order, the first reported failure, the receipt counts and the
        // emitted route order independent of the network's list order.
        List<EngineeredRoute> routes = network.routes().stream()
                .sorted(EngineeredRoute.CANONICAL_ORDER)
                .toList();
        int segments = 0;
        for (EngineeredRoute route : routes) {
            int routeSegments = route.segments().size();
            // Compares against the remaining budget rather than the running sum, so the sum never
            // exceeds maxSegments; e.g. max 10, sum 8, a route of 3 gives 3 > 2 and rejects.
            if (routeSegments > limits.maxSegments() - segments) {
                // Records the total including the offending route, 11 in that example, using exact
                // addition.
                receipt.segmentsSubmitted = Math.addExact(segments, routeSegments);
                return reject(RouteSurfaceHeightProfileFailure.SEGMENT_BUDGET_EXCEEDED,
                        route.edgeId(), receipt);
            }
            segments = Math.addExact(segments, routeSegments);
        }
        receipt.segmentsSubmitted = segments;
        // Shared across routes so a chunk touched by several routes counts once against maxChunks.
        TreeSet<ChunkAddress> chunks = new TreeSet<>();
        ArrayList<VerifiedRouteSurfaceHeightProfile.RouteData> compiledRoutes =
                new ArrayList<>(routes.size());
        for (EngineeredRoute route : routes) {
            receipt.routesExamined++;
            CompiledRoute compiled = compileRoute(route, alignment, limits, chunks, receipt);
            if (compiled.failure() != RouteSurfaceHeightProfileFailure.NONE) {
                return reject(compiled.failure(), compiled.detail(), receipt);
            }
            compiledRoutes.add(compiled.profile());
            receipt.routesCompiled++;
        }
        RouteSurfaceHeightProfileReceipt frozen = receipt.freeze();
        VerifiedRouteSurfaceHeightProfile profile = VerifiedRouteSurfaceHeightProfile.issue(
                HEIGHT_PROFILE_ISSUE_PROOF, rawGraphRoot, network.engineeringRoot(),
                alignment.rootSha256(), limits, frozen, compiledRoutes);
        return new RouteSurfaceHeightProfileResult(Optional.of(profile),
                RouteSurfaceHeightProfileFailure.NONE, "", frozen);
    }

    /**
     * Requires one station per block plus the start, so length 5 needs 6 stations. A cursor moves
     * along the stations; each segment of length n covers stations cursor to cursor+n inclusive
     * and shares its last station with the next segment. A second pass checks every height, the
     * step between neighbours and the chunk budget, and builds the output.
     */
    private static CompiledRoute compileRoute(
            EngineeredRoute route, VerifiedRouteAlignment alignment,
            RouteSurfaceHeightProfileLimits limits, TreeSet<ChunkAddress> chunks,
            MutableReceipt receipt) {
        List<VerifiedRouteAlignment.AlignedStation> stations =
                alignment.stationsForRoute(route.edgeId());
        if (stations.isEmpty()) {
            return CompiledRoute.reject(
                    RouteSurfaceHeightProfileFailure.MISSING_ROUTE_ALIGNMENT, route.edgeId());
        }
        if (route.actualLengthBlocks() >= Integer.MAX_VALUE
                || stations.size() != route.actualLengthBlocks() + 1L) {
            return CompiledRoute.reject(
                    RouteSurfaceHeightProfileFailure.ROUTE_ALIGNMENT_MISMATCH,
                    route.edgeId() + ":station-count");
        }
        // Boxed so that null marks a station no segment has written yet; boundary stations are
        // written twice.
        Integer[] heights = new Integer[stations.size()];
        List<RouteSegment> routeSegments = route.segments();
        int cursor = 0;
        RouteSegment previous = null;
        for (int ordinal = 0; ordinal < routeSegments.size(); ordinal++) {
            RouteSegment segment = routeSegments.get(ordinal);
            receipt.segmentsExamined++;
            // Segments must sit at their own list index and belong to this route.
            if (segment.ordinal() != ordinal || !route.edgeId().equals(segment.routeId())) {
                return CompiledRoute.reject(
                        RouteSurfaceHeightProfileFailure.ROUTE_ALIGNMENT_MISMATCH,
                        route.edgeId() + ":" + ordinal);
            }
            if (previous != null) {
                receipt.segmentTransitionsChecked++;
                // Consecutive segments must meet at the same position.
                if (!previous.end().equals(segment.start())) {
                    return CompiledRoute.reject(
                            RouteSurfaceHeightProfileFailure.SEGMENT_TRANSITION_CONFLICT,
                            route.edgeId() + ":" + ordinal);
                }
            }
            int sample;
            long startTop;
            long deltaY;
            // An ArithmeticException from any of these steps is reported as coordinate overflow.
            try {
                sample = Math.toIntExact(segment.lengthBlocks());
                startTop = RouteSurfaceHeightInterpolation.fullBlockTop(segment.start().y());
                deltaY = Math.subtractExact(
                        RouteSurfaceHeightInterpolation.fullBlockTop(segment.end().y()), startTop);
            } catch (ArithmeticException failure) {
                return CompiledRoute.reject(
                        RouteSurfaceHeightProfileFailure.COORDINATE_OVERFLOW,
                        route.edgeId() + ":" + ordinal);
            }
            // Written without cursor+sample so it cannot overflow; e.g. 6 stations, cursor 3,
            // sample 3 gives 3 > 2 and rejects, since index 6 does not exist.
            if (sample <= 0 || cursor > stations.size() - sample - 1) {
                return CompiledRoute.reject(
                        RouteSurfaceHeightProfileFailure.ROUTE_ALIGNMENT_MISMATCH,
                        route.edgeId() + ":" + ordinal + ":range");
            }
            long absoluteDeltaY = Math.abs(deltaY);
            // At most two height units per block; a segment of 4 blocks allows a change of up to
            // 8.
            if (absoluteDeltaY > Math.multiplyExact((long) sample, 2L)) {
                return CompiledRoute.reject(
                        RouteSurfaceHeightProfileFailure.HALF_STEP_GRADE_EXCEEDED,
                        route.edgeId() + ":" + ordinal);
            }
            int deltaSign = Long.signum(deltaY);
            VerifiedRouteAlignment.AlignedStation expectedStart = stations.get(cursor);
            VerifiedRouteAlignment.AlignedStation expectedEnd = stations.get(cursor + sample);
            // The segment must start and end exactly on the stations its range maps to.
            if (!expectedStart.position().equals(segment.start())
                    || !expectedEnd.position().equals(segment.end())) {
                return CompiledRoute.reject(
                        RouteSurfaceHeightProfileFailure.ROUTE_ALIGNMENT_MISMATCH,
                        route.edgeId() + ":" + ordinal + ":endpoints");
            }
            // Inclusive bound, so both end stations of the segment get a height.
            for (int sampleOffset = 0; sampleOffset <= sample; sampleOffset++) {
                int stationOrdinal = cursor + sampleOffset;
                VerifiedRouteAlignment.AlignedStation station = stations.get(stationOrdinal);
                receipt.stationProposalsExamined++;
                // The station must sit at its own index, belong to this route and list this
                // segment among those it serves.
                if (station.ordinal() != stationOrdinal
                        || !route.edgeId().equals(station.routeId())
                        || !station.segmentOrdinals().contains(ordinal)) {
                    return CompiledRoute.reject(
                            RouteSurfaceHeightProfileFailure.ROUTE_ALIGNMENT_MISMATCH,
                            route.edgeId() + ":" + ordinal + ":" + sampleOffset);
                }
                int centered;
                try {
                    centered = RouteSurfaceHeightInterpolation.centeredTop(startTop, absoluteDeltaY,
                            deltaSign, sampleOffset, sample);
                } catch (ArithmeticException overflow) {
                    return CompiledRoute.reject(
                            RouteSurfaceHeightProfileFailure.COORDINATE_OVERFLOW,
                            route.edgeId() + ":" + ordinal + ":" + sampleOffset);
                }
                Integer existing = heights[stationOrdinal];
                // existing is unboxed, so this is a numeric comparison; a shared boundary station
                // must get the same height from both segments.
                if (existing != null && existing != centered) {
                    return CompiledRoute.reject(
                            RouteSurfaceHeightProfileFailure.SEGMENT_TRANSITION_CONFLICT,
                            route.edgeId() + ":" + stationOrdinal + ":height");
                }
                heights[stationOrdinal] = centered;
            }
            // Advances by sample, not sample+1, so the next segment starts on the station this one
            // ended on.
            cursor = Math.addExact(cursor, sample);
            previous = segment;
        }
        // The segments must end exactly on the last station; a shorter chain leaves trailing
        // stations uncovered.
        if (cursor != stations.size() - 1) {
            return CompiledRoute.reject(
                    RouteSurfaceHeightProfileFailure.ROUTE_ALIGNMENT_MISMATCH,
                    route.edgeId() + ":terminal");
        }
        ArrayList<VerifiedRouteSurfaceHeightProfile.HeightStation> output =
                new ArrayList<>(stations.size());
        Integer previousHeight = null;
        for (int ordinal = 0; ordinal < stations.size(); ordinal++) {
            Integer height = heights[ordinal];
            if (height == null) {
                return CompiledRoute.reject(
                        RouteSurfaceHeightProfileFailure.ROUTE_ALIGNMENT_MISMATCH,
                        route.edgeId() + ":" + ordinal + ":missing-height");
            }
            // The long cast keeps the difference from overflowing; the two-unit limit also applies
            // across segment joins.
            if (previousHeight != null
                    && Math.abs((long) height - previousHeight) > 2L) {
                return CompiledRoute.reject(
                        RouteSurfaceHeightProfileFailure.SEGMENT_TRANSITION_CONFLICT,
                        route.edgeId() + ":" + ordinal + ":half-step");
            }
            VerifiedRouteAlignment.AlignedStation station = stations.get(ordinal);
            ChunkAddress address = new ChunkAddress(station.position().dimension(),
                    station.chunk());
            // Only a chunk not yet in the set counts against the budget; an already indexed chunk
            // passes even when the set is full.
            if (!chunks.contains(address) && chunks.size() >= limits.maxChunks()) {
                return CompiledRoute.reject(
                        RouteSurfaceHeightProfileFailure.CHUNK_BUDGET_EXCEEDED,
                        route.edgeId() + ":" + ordinal);
            }
            chunks.add(address);
            // Mirrors the shared set, so the count is cumulative across routes.
            receipt.chunksIndexed = chunks.size();
            output.add(new VerifiedRouteSurfaceHeightProfile.HeightStation(route.edgeId(), ordinal,
                    station.position(), height));
            receipt.stationsCompiled++;
            previousHeight = height;
        }
        return CompiledRoute.accept(new VerifiedRouteSurfaceHeightProfile.RouteData(
                route.edgeId(), routeSegments.size(), output));
    }

    /**
     * Freezes the receipt with the counts reached at the point of failure.
     */
    private static RouteSurfaceHeightProfileResult reject(
            RouteSurfaceHeightProfileFailure failure, String detail, MutableReceipt receipt) {
        return new RouteSurfaceHeightProfileResult(Optional.empty(), failure, detail,
                receipt.freeze());
    }

    /**
     * Key for the shared chunk set, ordered by dimension and then chunk key; thenComparing needs
     * ChunkKey to be Comparable.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        private static final Comparator<ChunkAddress> ORDER = Comparator
                .comparing(ChunkAddress::dimension)
                .thenComparing(ChunkAddress::chunk);

        private ChunkAddress {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override
        public int compareTo(ChunkAddress other) {
            return ORDER.compare(this, other);
        }
    }

    /**
     * profile is null exactly when failure is not NONE, as the two factories build it.
     */
    private record CompiledRoute(RouteSurfaceHeightProfileFailure failure, String detail,
                                 VerifiedRouteSurfaceHeightProfile.RouteData profile) {
        private static CompiledRoute accept(VerifiedRouteSurfaceHeightProfile.RouteData profile) {
            return new CompiledRoute(RouteSurfaceHeightProfileFailure.NONE, "", profile);
        }

        private static CompiledRoute reject(
                RouteSurfaceHeightProfileFailure failure, String detail) {
            return new CompiledRoute(failure, detail, null);
        }
    }

    /**
     * Counters updated in place by both compile methods; freeze copies them into the immutable
     * receipt at any point.
     */
    private static final class MutableReceipt {
        private final int routesSubmitted;
        private int routesExamined;
        private int routesCompiled;
        private int segmentsSubmitted;
        private int segmentsExamined;
        private int stationProposalsExamined;
        private int stationsCompiled;
        private int segmentTransitionsChecked;
        private int chunksIndexed;

        private MutableReceipt(int routesSubmitted) {
            // A negative argument is clamped to 0.
            this.routesSubmitted = Math.max(0, routesSubmitted);
        }

        private RouteSurfaceHeightProfileReceipt freeze() {
            return new RouteSurfaceHeightProfileReceipt(
                    routesSubmitted, routesExamined, routesCompiled, segmentsSubmitted,
                    segmentsExamined, stationProposalsExamined, stationsCompiled,
                    segmentTransitionsChecked, chunksIndexed);
        }
    }
}
