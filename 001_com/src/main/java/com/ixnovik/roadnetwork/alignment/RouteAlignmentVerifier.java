/*
 * Checks a set of prepared route alignments against an engineered road network, one route at a
 * time, and issues a verified alignment bound to the network's digests. verify snapshots and
 * bounds the input, checks the counts and duplicate route ids, then runs proveRoute on each
 * alignment in canonical order. proveRoute checks hashes, digests, lengths, station order and
 * segment ranges, and hands each segment's station-to-station geometry to proveSegmentSteps.
 * Stations are grouped by dimension and chunk in a sorted map, which chunkIndexRoot hashes. One
 * MutableReceipt collects running counters across all these methods; the first failure stops the
 * work, and the receipt is frozen into the result in every case.
 */
package com.ixnovik.roadnetwork.alignment;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class RouteAlignmentVerifier {
    /**
     * The constructor is private, so only this class can create the proof token; this single
     * instance is passed to every issue call.
     */
    private static final AlignmentIssueProof ALIGNMENT_ISSUE_PROOF = new AlignmentIssueProof();

    static final class AlignmentIssueProof implements VerifiedRouteAlignment.IssueProof {
        private AlignmentIssueProof() {
        }
    }

    /** Verifies and binds a complete set of route alignments to the exact engineered-network capability. */
    public RouteAlignmentVerificationResult verify(
        Collection<PreparedRouteAlignment> inputAlignments,
        EngineeredRoadNetwork engineering,
        RouteAlignmentLimits limits
    ) {
        Objects.requireNonNull(inputAlignments, "inputAlignments");
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(limits, "limits");

        final var mutableReceipt = new MutableReceipt();
        // Recorded before any check, so even the first budget rejection reports how many routes
        // were engineered.
        mutableReceipt.engineeredRoutes = engineering.routes().size();
        // This runs before the input is iterated, so an oversized network is rejected without
        // copying any alignments.
        if (engineering.routes().size() > limits.maxRoutes()) {
            return rejectAlignments(
                RouteAlignmentFailure.ROUTE_BUDGET_EXCEEDED,
                "engineered route count exceeds the configured bound",
                mutableReceipt
            );
        }

        // The snapshot comes back sorted in canonical order, which makes both the loop and the
        // hashes below independent of the caller's iteration order.
        final var bounded = boundedAlignments(inputAlignments, limits.maxRoutes());
        mutableReceipt.submittedAlignments = bounded.declaredSize();
        if (bounded.failure() != RouteAlignmentFailure.NONE) {
            return rejectAlignments(bounded.failure(), bounded.detail(), mutableReceipt);
        }
        final var alignments = bounded.alignments();
        // The counts are equal, duplicates are rejected and unknown route ids are rejected.
        // Together these mean every alignment names a distinct known route and the totals agree.
        if (alignments.size() != engineering.routes().size()) {
            return rejectAlignments(
                RouteAlignmentFailure.ROUTE_COUNT_MISMATCH,
                "every engineered route requires exactly one prepared alignment",
                mutableReceipt
            );
        }

        final var routesById = new HashMap<String, EngineeredRoute>();
        // Alignments refer to routes by the route's edge id.
        engineering.routes().forEach(route -> routesById.put(route.edgeId(), route));
        final var seenRoutes = new HashSet<String>();
        for (final var alignment : alignments) {
            // Duplicates are found in a full pass before any route is proved, so they are reported
            // as duplicates rather than as a later proof failure.
            if (!seenRoutes.add(alignment.routeId())) {
                return rejectAlignments(
                    RouteAlignmentFailure.DUPLICATE_ROUTE_ALIGNMENT,
                    alignment.routeId(),
                    mutableReceipt
                );
            }
        }

        // The set digest hashes the count first and then each root in canonical order. A given set
        // of alignments therefore always yields the same digest.
        final var alignmentSet = new CanonicalSha256("dtc-road-network:verified-route-alignment-set:v1")
            .put(alignments.size());
        // The TreeMap is ordered by ChunkAddress, so the chunk-index hash visits chunks in a
        // deterministic order.
        final var chunks = new TreeMap<ChunkAddress, List<VerifiedRouteAlignment.AlignedStation>>();
        final var routeData = new ArrayList<VerifiedRouteAlignment.RouteData>();
        for (final PreparedRouteAlignment alignment : alignments) {
            final var route = routesById.get(alignment.routeId());
            if (route == null) {
                return rejectAlignments(
                    RouteAlignmentFailure.ENGINEERED_ROUTE_MISSING,
                    alignment.routeId(),
                    mutableReceipt
                );
            }
            final var verifiedRoute = proveRoute(alignment, route, limits, mutableReceipt);
            if (verifiedRoute.failure() != RouteAlignmentFailure.NONE) {
                return rejectAlignments(verifiedRoute.failure(), verifiedRoute.detail(), mutableReceipt);
            }
            for (final var station : verifiedRoute.stations()) {
                chunks.computeIfAbsent(
                    new ChunkAddress(station.position().dimension(), station.chunk()),
                    ignored -> new ArrayList<>()
                ).add(station);
                // The map grows by at most one entry per station, so this check stops at the first
                // chunk over budget. With maxChunks 4, the receipt records 5.
                if (chunks.size() > limits.maxChunks()) {
                    mutableReceipt.chunksIndexed = chunks.size();
                    return rejectAlignments(
                        RouteAlignmentFailure.CHUNK_BUDGET_EXCEEDED,
                        "alignment chunk index exceeds the configured bound",
                        mutableReceipt
                    );
                }
            }
            // Updated after each route, so a rejection of a later route reports the chunks indexed
            // so far.
            mutableReceipt.chunksIndexed = chunks.size();
            routeData.add(new VerifiedRouteAlignment.RouteData(
                alignment.routeId(),
                alignment.rootSha256(),
                verifiedRoute.stations()
            ));
            alignmentSet.put(alignment.rootSha256());
            mutableReceipt.verifiedAlignments++;
        }

        // Stations from several routes can share a chunk. Sorting them by AlignedStation's natural
        // order fixes their order before hashing.
        chunks.replaceAll((ignored, stations) -> stations.stream().sorted().toList());
        final var chunkRoot = chunkIndexRoot(chunks);
        // The result and the verified alignment carry the same frozen receipt.
        final var freezeReceipt = mutableReceipt.freeze();
        final var verified = VerifiedRouteAlignment.issue(
            ALIGNMENT_ISSUE_PROOF,
            engineering.graph().deterministicDigest(),
            engineering.engineeringRoot(),
            alignmentSet.finish(),
            chunkRoot,
            List.copyOf(routeData),
            limits,
            freezeReceipt
        );
        return new RouteAlignmentVerificationResult(
            Optional.of(verified),
            RouteAlignmentFailure.NONE,
            "",
            freezeReceipt
        );
    }

    /**
     * Cheap whole-route checks run before any per-station work: budgets, recomputed root, digests,
     * dimension, length and range count. Station ordinals and uniqueness follow, then the segment
     * ranges and their step geometry. Only after all of that are the aligned stations built.
     */
    private static RouteProof proveRoute(
        PreparedRouteAlignment alignment,
        EngineeredRoute route,
        RouteAlignmentLimits limits,
        MutableReceipt receipt
    ) {
        // Both budgets are checked against the running totals before the counters are incremented
        // further down. For example, stationsChecked 90, 11 stations and max 100 gives 90 <= 89,
        // which is false, so the route is rejected.
        if (!addWithin(receipt.stationsChecked, alignment.stations().size(), limits.maxStations())) {
            return RouteProof.failure(RouteAlignmentFailure.STATION_BUDGET_EXCEEDED, alignment.routeId());
        }
        if (!addWithin(receipt.segmentRangesChecked, alignment.segmentRanges().size(), limits.maxSegmentRanges())) {
            return RouteProof.failure(RouteAlignmentFailure.SEGMENT_RANGE_BUDGET_EXCEEDED, alignment.routeId());
        }
        // The root is recomputed from the alignment's own fields, so a submitted root must commit
        // to exactly these stations, ranges and digests.
        final var expectedRoot = PreparedRouteAlignment.calculateRoot(
            alignment.routeId(),
            alignment.dimension(),
            alignment.decisionDigest(),
            alignment.candidateSetDigest(),
            alignment.stations(),
            alignment.segmentRanges()
        );
        if (!expectedRoot.equals(alignment.rootSha256())) {
            return RouteProof.failure(RouteAlignmentFailure.ALIGNMENT_ROOT_MISMATCH, alignment.routeId());
        }
        if (!alignment.decisionDigest().equals(route.decisionDigest())) {
            return RouteProof.failure(RouteAlignmentFailure.DECISION_DIGEST_MISMATCH, alignment.routeId());
        }
        if (!alignment.candidateSetDigest().equals(route.candidateSetDigest())) {
            return RouteProof.failure(RouteAlignmentFailure.CANDIDATE_SET_DIGEST_MISMATCH, alignment.routeId());
        }
        // The route's dimension comes from the start of its first segment; getFirst throws on an
        // empty segment list.
        final var routeDimension = route.segments().getFirst().start().dimension();
        if (!alignment.dimension().equals(routeDimension)) {
            return RouteProof.failure(RouteAlignmentFailure.DIMENSION_MISMATCH, alignment.routeId());
        }
        // There is one station per block boundary: a route 5 blocks long needs 6 stations, with
        // ordinals 0 to 5. A length of Integer.MAX_VALUE or more can never equal a list size minus
        // one.
        if (route.actualLengthBlocks() >= Integer.MAX_VALUE
            || alignment.stations().size() != route.actualLengthBlocks() + 1L
        ) {
            return RouteProof.failure(RouteAlignmentFailure.ROUTE_LENGTH_MISMATCH, alignment.routeId());
        }
        if (alignment.segmentRanges().size() != route.segments().size()) {
            return RouteProof.failure(RouteAlignmentFailure.SEGMENT_RANGE_MISMATCH, alignment.routeId());
        }

        // Positions must be unique across the whole route. A boundary shared by two segments is a
        // single station, so it is added only once.
        final var positions = new HashSet<RoadPosition>();
        for (int index = 0; index < alignment.stations().size(); index++) {
            final var station = alignment.stations().get(index);
            receipt.stationsChecked++;
            if (station.ordinal() != index) {
                return RouteProof.failure(RouteAlignmentFailure.STATION_ORDINAL_MISMATCH, alignment.routeId());
            }
            if (!station.position().dimension().equals(alignment.dimension())) {
                return RouteProof.failure(RouteAlignmentFailure.DIMENSION_MISMATCH, alignment.routeId());
            }
            if (!positions.add(station.position())) {
                return RouteProof.failure(
                    RouteAlignmentFailure.DUPLICATE_STATION_POSITION,
                    station.position().canonicalToken()
                );
            }
        }

        // Each station lists the segments that contain it. Boundary stations belong to both the
        // segment that ends there and the one that starts there, hence the capacity of 2.
        final List<List<Integer>> stationSegments = new ArrayList<>(alignment.stations().size());
        for (int index = 0; index < alignment.stations().size(); index++) {
            stationSegments.add(new ArrayList<>(2));
        }
        // Ranges must chain from station 0, each starting where the previous one ended. For
        // segment lengths 3 and 2, the ranges are [0,3] and [3,5] over 6 stations.
        int previousLastStation = 0;
        for (int segmentIndex = 0; segmentIndex < route.segments().size(); segmentIndex++) {
            final var segment = route.segments().get(segmentIndex);
            final var range = alignment.segmentRanges().get(segmentIndex);
            receipt.segmentRangesChecked++;
            // The upper bound is checked before the lookups below use lastStationOrdinal. The span
            // is computed as a long, so subtracting the ordinals cannot overflow.
            if (range.segmentOrdinal() != segmentIndex
                || range.firstStationOrdinal() != previousLastStation
                || range.lastStationOrdinal() >= alignment.stations().size()
                || (long) range.lastStationOrdinal() - range.firstStationOrdinal() != segment.lengthBlocks()
            ) {
                return RouteProof.failure(
                    RouteAlignmentFailure.SEGMENT_RANGE_MISMATCH,
                    alignment.routeId() + ":" + segmentIndex
                );
            }
            final var firstStation = alignment.stations().get(range.firstStationOrdinal()).position();
            final var lastStation = alignment.stations().get(range.lastStationOrdinal()).position();
            if (!firstStation.equals(segment.start()) || !lastStation.equals(segment.end())) {
                return RouteProof.failure(
                    RouteAlignmentFailure.SEGMENT_ENDPOINT_MISMATCH,
                    alignment.routeId() + ":" + segmentIndex
                );
            }
            // Both ends of the range are inclusive, so the shared boundary stations receive both
            // segment indices.
            for (int index = range.firstStationOrdinal(); index <= range.lastStationOrdinal(); index++) {
                stationSegments.get(index).add(segmentIndex);
            }
            final var stepProof = proveSegmentSteps(alignment, range, segment, limits, receipt);
            if (stepProof.failure() != RouteAlignmentFailure.NONE) {
                return RouteProof.failure(stepProof.failure(), stepProof.detail());
            }
            previousLastStation = range.lastStationOrdinal();
        }
        // The per-segment checks do not show that the ranges reach the end. This check requires
        // the last range to finish on the final station.
        if (previousLastStation != alignment.stations().size() - 1) {
            return RouteProof.failure(RouteAlignmentFailure.SEGMENT_RANGE_MISMATCH, alignment.routeId());
        }

        // Each aligned station copies its segment-index list, taking an unmodifiable snapshot of
        // the mutable one.
        final var aligned = new ArrayList<VerifiedRouteAlignment.AlignedStation>(alignment.stations().size());
        for (int index = 0; index < alignment.stations().size(); index++) {
            final var station = alignment.stations().get(index);
            aligned.add(new VerifiedRouteAlignment.AlignedStation(
                alignment.routeId(),
                station.ordinal(),
                station.position(),
                List.copyOf(stationSegments.get(index))
            ));
        }
        return RouteProof.success(List.copyOf(aligned));
    }

    /**
     * Each consecutive pair of stations inside the range must be one horizontal block apart, in a
     * single x/z direction for the whole segment. The height may change by at most one block per
     * step and never against the segment's overall rise or fall. The step budget is shared across
     * every route through the receipt.
     */
    private static StepProof proveSegmentSteps(
        PreparedRouteAlignment alignment,
        PreparedRouteAlignment.SegmentRange range,
        RouteSegment segment,
        RouteAlignmentLimits limits,
        MutableReceipt receipt
    ) {
        // The segment's overall vertical direction comes from its endpoints: 1 rising, -1 falling,
        // 0 flat.
        final int yDirection = Integer.compare(segment.end().y(), segment.start().y());
        int xDirection = 0;
        int zDirection = 0;
        for (int index = range.firstStationOrdinal(); index < range.lastStationOrdinal(); index++) {
            // The budget is checked before incrementing, so the counter never passes the maximum;
            // step max+1 is the one that fails.
            if (receipt.geometryStepsChecked >= limits.maxGeometrySteps()) {
                return StepProof.failure(RouteAlignmentFailure.GEOMETRY_STEP_BUDGET_EXCEEDED, alignment.routeId());
            }
            receipt.geometryStepsChecked++;

            final var before = alignment.stations().get(index).position();
            final var after = alignment.stations().get(index + 1).position();
            // The differences are computed as longs so that widely separated int coordinates
            // cannot overflow.
            final long dx = (long) after.x() - before.x();
            final long dy = (long) after.y() - before.y();
            final long dz = (long) after.z() - before.z();
            // Exactly one of x or z must move by one block, and y by at most one. For example,
            // (0,64,0) to (1,65,0) passes, while (0,64,0) to (1,64,1) fails.
            if (Math.abs(dx) + Math.abs(dz) != 1L || Math.abs(dy) > 1L) {
                return StepProof.failure(
                    RouteAlignmentFailure.NON_AXIS_ALIGNED_GEOMETRY,
                    alignment.routeId() + ":" + index
                );
            }

            final int xSign = Long.signum(dx);
            final int zSign = Long.signum(dz);
            // The first step fixes the horizontal direction, and every later step must match it,
            // so the segment is a straight line in plan.
            if (index == range.firstStationOrdinal()) {
                xDirection = xSign;
                zDirection = zSign;
            } else if (xSign != xDirection || zSign != zDirection) {
                return StepProof.failure(
                    RouteAlignmentFailure.NON_AXIS_ALIGNED_GEOMETRY,
                    alignment.routeId() + ":" + index
                );
            }

            final int ySign = Long.signum(dy);
            // On a rising segment a step may keep or raise y but not lower it. On a flat segment,
            // any change in y fails.
            if (yDirection == 0 ? ySign != 0 : ySign == -yDirection) {
                return StepProof.failure(
                    RouteAlignmentFailure.DISCONTINUOUS_STATION_GEOMETRY,
                    alignment.routeId() + ":" + index
                );
            }
        }
        return StepProof.success();
    }

    /**
     * The size is read once, and a negative or oversized count is rejected before iterating.
     * During the copy, extra elements or nulls cause a rejection. Afterwards the size is checked
     * again to catch a collection that shrank or changed. The snapshot is then sorted and made
     * unmodifiable.
     */
    private static BoundedAlignments boundedAlignments(
        Collection<PreparedRouteAlignment> input,
        int maxSize
    ) {
        final int size = input.size();
        // Math.max keeps the reported count non-negative even when the size is negative.
        if (size < 0 || size > maxSize) {
            return BoundedAlignments.failure(
                RouteAlignmentFailure.ROUTE_BUDGET_EXCEEDED,
                "declared route alignment count",
                Math.max(0, size)
            );
        }
        final var snapshot = new ArrayList<PreparedRouteAlignment>(size);
        for (final var alignment : input) {
            // Copying stops as soon as more elements appear than were declared, so iteration never
            // goes past size plus one.
            if (snapshot.size() >= size || alignment == null) {
                return BoundedAlignments.failure(
                    RouteAlignmentFailure.UNSTABLE_ALIGNMENT_COLLECTION,
                    "alignment collection changed during bounded copy",
                    size
                );
            }
            snapshot.add(alignment);
        }
        if (snapshot.size() != size || input.size() != size) {
            return BoundedAlignments.failure(
                RouteAlignmentFailure.UNSTABLE_ALIGNMENT_COLLECTION,
                "alignment collection changed during bounded copy",
                size
            );
        }
        snapshot.sort(PreparedRouteAlignment.CANONICAL_ORDER);
        return BoundedAlignments.success(List.copyOf(snapshot), size);
    }

    /**
     * The hash has two levels. Each chunk slice digest covers the chunk's address, its station
     * count and the tokens of its sorted stations. The outer digest covers the chunk count and,
     * for each chunk in map order, its address and slice digest.
     */
    private static String chunkIndexRoot(
        TreeMap<ChunkAddress, List<VerifiedRouteAlignment.AlignedStation>> chunks
    ) {
        final var digest = new CanonicalSha256("dtc-road-network:route-alignment-chunk-index:v1")
            .put(chunks.size());
        for (final var chunk : chunks.entrySet()) {
            final var address = chunk.getKey();
            final var chunkDigest = new CanonicalSha256("dtc-road-network:route-alignment-chunk-slice:v1")
                .put(address.dimension())
                .put(address.chunk().x())
                .put(address.chunk().z())
                .put(chunk.getValue().size());
            chunk.getValue().forEach(station -> chunkDigest.put(station.canonicalToken()));
            digest.put(address.dimension())
                .put(address.chunk().x())
                .put(address.chunk().z())
                .put(chunkDigest.finish());
        }
        return digest.finish();
    }

    /**
     * Writing the test as a subtraction avoids int overflow of current plus addition. With max 100
     * and current 95, an addition of 5 passes and 6 fails.
     */
    private static boolean addWithin(int current, int addition, int maximum) {
        return addition >= 0 && current <= maximum - addition;
    }

    /**
     * Every rejection returns an empty alignment, together with the counters reached at the point
     * of failure.
     */
    private static RouteAlignmentVerificationResult rejectAlignments(
        RouteAlignmentFailure failure,
        String detail,
        MutableReceipt receipt
    ) {
        return new RouteAlignmentVerificationResult(Optional.empty(), failure, detail, receipt.freeze());
    }

    /**
     * Addresses sort by dimension string first, then by the chunk key's own ordering.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
        implements Comparable<ChunkAddress>
    {
        @Override
        public int compareTo(ChunkAddress other) {
            final int dimensionOrder = dimension.compareTo(other.dimension);
            return dimensionOrder != 0 ? dimensionOrder : chunk.compareTo(other.chunk);
        }
    }

    /**
     * declaredSize is kept on failure too, so the receipt can report the submitted count.
     */
    private record BoundedAlignments(
        RouteAlignmentFailure failure,
        String detail,
        List<PreparedRouteAlignment> alignments,
        int declaredSize
    ) {
        private static BoundedAlignments success(List<PreparedRouteAlignment> alignments, int declaredSize) {
            return new BoundedAlignments(
                RouteAlignmentFailure.NONE,
                "",
                alignments,
                declaredSize
            );
        }

        private static BoundedAlignments failure(
            RouteAlignmentFailure failure,
            String detail,
            int declaredSize
        ) {
            return new BoundedAlignments(
                failure,
                detail,
                List.of(),
                declaredSize
            );
        }
    }

    /**
     * On failure the stations list is empty and detail names the route, the segment or the
     * position involved.
     */
    private record RouteProof(
        RouteAlignmentFailure failure,
        String detail,
        List<VerifiedRouteAlignment.AlignedStation> stations
    ) {
        private static RouteProof success(List<VerifiedRouteAlignment.AlignedStation> stations) {
            return new RouteProof(RouteAlignmentFailure.NONE, "", stations);
        }

        private static RouteProof failure(RouteAlignmentFailure failure, String detail) {
            return new RouteProof(failure, detail, List.of());
        }
    }

    /**
     * On success, detail is the empty string.
     */
    private record StepProof(RouteAlignmentFailure failure, String detail) {
        private static StepProof success() {
            return new StepProof(RouteAlignmentFailure.NONE, "");
        }

        private static StepProof failure(RouteAlignmentFailure failure, String detail) {
            return new StepProof(failure, detail);
        }
    }

    /**
     * These are mutable counters shared by verify, proveRoute and proveSegmentSteps while one
     * verification runs. Geometry steps are counted as a long.
     */
    private static final class MutableReceipt {
        private int engineeredRoutes;
        private int submittedAlignments;
        private int verifiedAlignments;
        private int stationsChecked;
        private int segmentRangesChecked;
        private int chunksIndexed;
        private long geometryStepsChecked;

        /**
         * Copies the current counter values into a receipt, so later increments do not change
         * results already returned.
         */
        private RouteAlignmentReceipt freeze() {
            return new RouteAlignmentReceipt(
                engineeredRoutes,
                submittedAlignments,
                verifiedAlignments,
                stationsChecked,
                segmentRangesChecked,
                chunksIndexed,
                geometryStepsChecked
            );
        }
    }
}
