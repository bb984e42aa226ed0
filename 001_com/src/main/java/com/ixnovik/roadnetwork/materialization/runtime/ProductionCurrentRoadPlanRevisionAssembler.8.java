/*
 * Classifies the segments between consecutive horizontal profile stations of a road edge.
 * sampledProfileCheck runs first and walks each station pair. It rejects ordinary pairs whose
 * route height strays more than 4 blocks from ground, and totals an earthwork cost into an
 * ExactProfileCheck. segmentTypes starts from that check's cut-or-fill flags, then overwrites
 * engineered runs with bridge or tunnel types once their geometry passes, so it needs the check
 * built from the same stations. Curved boxed spans are tested on a block-by-block centerline, and
 * every rejection leaves only its first failure code in the caller's StringBuilder while returning
 * an empty Optional.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SegmentType;
import com.ixnovik.roadnetwork.structure.TunnelCenterline;
import com.ixnovik.roadnetwork.structure.physical.support.CutCoverPortalEarthworkCompiler;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Result of the sampled pass: one flag per station pair saying whether that pair is plain cut
     * or fill, plus the summed intervention cost.
     */
    record ExactProfileCheck(List<Boolean> cutOrFillSegments, int interventionCells) {
        ExactProfileCheck {
            // The list is copied before anything else, so later changes to the caller's list do
            // not reach the record; List.copyOf also rejects null elements.
            var immutable = List.copyOf(cutOrFillSegments);
            // The upper bound equals the budget ceiling in sampledProfileCheck, so any total that
            // passes there also fits here.
            if (interventionCells < 0 || interventionCells > 1000000) {
                throw new IllegalArgumentException("INVALID_PROFILE_INTERVENTION_COUNT");
            }
            cutOrFillSegments = immutable;
        }
    }

    /**
     * A sampled point on the horizontal path; runFromPrevious is the block distance from the
     * previous station, and expandedTunnelCenterline requires it to equal the axis-aligned
     * distance between them.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        /**
         * Every kind except SURFACE is engineered, so such stations open runs in segmentTypes and
         * exempt their pairs from the cut-or-fill height limit.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }

    /**
     * Tests stations first..last for a straight boxed span at height y. A station passes when
     * natural flat cover is found there; otherwise the query context must accept a cut cover
     * there. The first refusal ends the scan with false.
     */
    private static boolean boxedFlatSpanAvailable(
            final ProfileQueryContext queryContext,
            final List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            final List<HorizontalProfileStation> stations,
            final int first,
            final int last,
            final int y
    ) {
        // Integer.compare yields -1, 0 or 1, so a run from (10,5) to (10,12) gets direction (0,1)
        // for every station.
        final int directionX = Integer.compare(stations.get(last).x(), stations.get(first).x());
        final int directionZ = Integer.compare(stations.get(last).z(), stations.get(first).z());
        final DtcV4TerrainView terrainView = queryContext.boundedTerrain();
        for (int index = first; index <= last; index++) {
            final int x = stations.get(index).x();
            final int z = stations.get(index).z();
            // Cells reported by protectedFootprintAt for the known footprints are passed in as a
            // predicate, so the natural cover is judged against them.
            if (CutCoverPortalEarthworkCompiler.hasNaturalFlatCover(
                    terrainView,
                    x,
                    z,
                    y,
                    directionX,
                    directionZ,
                    (coverX, coverZ) -> protectedFootprintAt(coverX, coverZ, footprints)
            )) {
                continue;
            }
            if (!queryContext.cutCover(x, z, y, directionX, directionZ, footprints).accepted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tests a curved boxed span by expanding the stations into a centerline at height y. Each turn
     * must be accepted by curveCutCover using its incoming and outgoing deltas. Every station that
     * is not at a turn must then be accepted by cutCover.
     */
    private static boolean boxedCurvedSpanAvailable(
            final ProfileQueryContext queryContext,
            final List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            final List<HorizontalProfileStation> stations,
            final int first,
            final int last,
            final int y
    ) {
        final TunnelCenterline centerline = expandedTunnelCenterline(stations, first, last, y).orElse(null);
        // Missing centerlines, centerlines without turns and those longer than 4096 segments are
        // refused before any terrain query.
        if (centerline == null
                || centerline.turnOrdinals().isEmpty()
                || centerline.centers().size() - 1 > 4096) {
            return false;
        }
        final var centers = centerline.centers();
        final var turnKeys = new HashSet<Long>();
        for (final int turnOrdinal : centerline.turnOrdinals()) {
            // The centers on both sides of each turn give its incoming and outgoing deltas;
            // subtractExact throws on overflow instead of wrapping.
            final var previous = centers.get(turnOrdinal - 1);
            final var turn = centers.get(turnOrdinal);
            final var next = centers.get(turnOrdinal + 1);
            final int directionXIn = Math.subtractExact(turn.x(), previous.x());
            final int directionZIn = Math.subtractExact(turn.z(), previous.z());
            final int directionXOut = Math.subtractExact(next.x(), turn.x());
            final int directionZOut = Math.subtractExact(next.z(), turn.z());
            if (!queryContext.curveCutCover(
                    turn.x(),
                    turn.z(),
                    y,
                    directionXIn,
                    directionZIn,
                    directionXOut,
                    directionZOut,
                    footprints
            ).accepted()) {
                return false;
            }
            // Turn positions are remembered so the station pass below skips them rather than
            // querying them again with a straight cover.
            turnKeys.add(horizontalKey(turn.x(), turn.z()));
        }
        for (int index = first; index <= last; index++) {
            final var station = stations.get(index);
            if (turnKeys.contains(horizontalKey(station.x(), station.z()))) {
                continue;
            }
            // Each station looks toward the next one; the last station looks back at its
            // predecessor and the sign is flipped, so its direction still points along the route.
            final var neighbour = index < last ? stations.get(index + 1) : stations.get(index - 1);
            int directionX = Integer.compare(neighbour.x(), station.x());
            int directionZ = Integer.compare(neighbour.z(), station.z());
            if (index == last) {
                directionX = -directionX;
                directionZ = -directionZ;
            }
            if (!queryContext.cutCover(station.x(), station.z(), y, directionX, directionZ, footprints).accepted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Expands stations first..last into one center per block at height y. For example, stations
     * (0,0) and (3,0) with run 3 give centers (0,0), (1,0), (2,0) and (3,0). A diagonal or
     * zero-length leg, or one whose length differs from runFromPrevious, yields empty.
     */
    private static Optional<TunnelCenterline> expandedTunnelCenterline(
            final List<HorizontalProfileStation> stations,
            final int first,
            final int last,
            final int y
    ) {
        // At least two stations inside the list bounds are needed.
        if (first < 0 || last <= first || last >= stations.size()) {
            return Optional.empty();
        }
        final var centers = new ArrayList<RoadPosition>();
        final var start = stations.get(first);
        centers.add(new RoadPosition("minecraft:overworld", start.x(), y, start.z()));
        try {
            for (int index = first + 1; index <= last; index++) {
                final var previous = stations.get(index - 1);
                final var current = stations.get(index);
                final int dx = Math.subtractExact(current.x(), previous.x());
                final int dz = Math.subtractExact(current.z(), previous.z());
                final int length = Math.addExact(Math.abs(dx), Math.abs(dz));
                // The first == applies first, so this reads (dx == 0) == (dz == 0): true when both
                // are zero or both non-zero, which rules out repeated and diagonal legs.
                if (dx == 0 == (dz == 0) || length != current.runFromPrevious()) {
                    return Optional.empty();
                }
                final int stepX = Integer.compare(dx, 0);
                final int stepZ = Integer.compare(dz, 0);
                for (int step = 1; step <= length; step++) {
                    centers.add(new RoadPosition(
                            "minecraft:overworld",
                            Math.addExact(previous.x(), stepX * step),
                            y,
                            Math.addExact(previous.z(), stepZ * step)
                    ));
                }
            }
            final var centerline = TunnelCenterline.fromCenters(
                    centers,
                    6
            );
            // A centerline without turns is dropped, so a present result always has at least one
            // turn.
            return centerline.turnOrdinals().isEmpty() ? Optional.empty() : Optional.of(centerline);
        } catch (final ArithmeticException | IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Packs x into the high 32 bits and z into the low 32. The mask stops a negative z from
     * sign-extending over x, so (1,-1) becomes 0x00000001FFFFFFFF and distinct pairs never
     * collide.
     */
    private static long horizontalKey(final int x, final int z) {
        return ((long) x << 32) ^ ((long) z & 0xFFFF_FFFFL);
    }

    static Optional<ExactProfileCheck> sampledProfileCheck(
            final List<HorizontalProfileStation> stations,
            final int[] routeY,
            final int[] groundY,
            final ProfileStationKind[] kinds,
            final StringBuilder failureReason
    ) {
        // Passing -1 makes the exemption match pair index 0, which the loop never visits, so every
        // ordinary pair is height-limited.
        return sampledProfileCheck(stations, routeY, groundY, kinds, failureReason, -1);
    }

    private static Optional<ExactProfileCheck> sampledProfileCheck(
            final List<HorizontalProfileStation> stations,
            final int[] routeY,
            final int[] groundY,
            final ProfileStationKind[] kinds,
            final StringBuilder failureReason,
            final int boxedPortalDecisionId
    ) {
        // One flag per station pair; an empty station list gives a capacity of -1, which the
        // ArrayList constructor rejects.
        final var cutOrFill = new ArrayList<Boolean>(stations.size() - 1);
        long budget = 0L;
        for (int index = 1; index < stations.size(); index++) {
            // A pair is engineered when either end is; such pairs never count as cut or fill and
            // skip the height limit.
            final boolean engineered = kinds[index - 1].engineered() || kinds[index].engineered();
            // The difference is taken in long so it cannot wrap, and toIntExact throws if it still
            // exceeds the int range.
            final int leftCut = Math.toIntExact(Math.abs((long) routeY[index - 1] - groundY[index - 1]));
            final int rightCut = Math.toIntExact(Math.abs((long) routeY[index] - groundY[index]));
            final boolean isCutOrFill = !engineered && (leftCut > 0 || rightCut > 0);
            // An ordinary pair whose endpoint cut or fill exceeds 4 blocks is rejected, except the pair
            // directly after the given boxed-portal decision station.
            if (!engineered && index != boxedPortalDecisionId + 1 && (leftCut > 4 || rightCut > 4)) {
                LOGGER.info(
                        "DTC Road sampled cut/fill rejected detail={}",
                        sampledCutFillDiagnostic(stations, routeY, groundY, kinds, index)
                );
                return rejectExactProfile(
                        failureReason,
                        "SAMPLED_CUT_FILL@" + index
                );
            }
            // Cost is the larger end difference times 13 times the pair's run; differences 2 and 3
            // over a run of 4 add 3*13*4 = 156. The exempt boxed-portal pair still adds its cost.
            if (isCutOrFill) {
                budget = Math.addExact(
                        budget,
                        Math.multiplyExact(
                                Math.multiplyExact((long) Math.max(leftCut, rightCut), 13),
                                stations.get(index).runFromPrevious()
                        )
                );
                // The check follows every addition, so the loop stops at the first pair pushing
                // the total past 1000000, which also keeps the final toIntExact in range.
                if (budget > 1000000L) {
                    return rejectExactProfile(failureReason, "INTERVENTION_BUDGET@" + index);
                }
            }
            cutOrFill.add(isCutOrFill);
        }
        return Optional.of(new ExactProfileCheck(List.copyOf(cutOrFill), Math.toIntExact(budget)));
    }

    /**
     * Builds the log text for a rejected pair: both indices, the limit 4, whether the pair is
     * engineered and which end is over the limit. It then lists stations failedIndex-3 to
     * failedIndex+2 clamped to the list, e.g. stations 2..7 for failedIndex 5 of 10.
     */
    static String sampledCutFillDiagnostic(
            final List<HorizontalProfileStation> stations,
            final int[] routeY,
            final int[] groundY,
            final ProfileStationKind[] kinds,
            final int failedIndex
    ) {
        final var detail = new StringBuilder("SAMPLED_CUT_FILL@")
                .append(failedIndex)
                .append("[pair=").append(failedIndex - 1).append("->").append(failedIndex)
                .append(",ordinaryLimit=").append(4)
                .append(",engineeredPair=").append(
                        kinds[failedIndex - 1].engineered() || kinds[failedIndex].engineered())
                .append(",stationCount=").append(stations.size())
                .append(",pairOverLimit=")
                .append(Math.abs((long) routeY[failedIndex - 1] - groundY[failedIndex - 1]) > 4L)
                .append('/')
                .append(Math.abs((long) routeY[failedIndex] - groundY[failedIndex]) > 4L)
                .append(",stations=");
        for (int index = Math.max(0, failedIndex - 3);
                index <= Math.min(stations.size() - 1, failedIndex + 2);
                index++) {
            final var station = stations.get(index);
            // Route below ground prints as CUT, above as FILL and equal as NONE, followed by the
            // absolute difference.
            final long routeMinusGround = (long) routeY[index] - groundY[index];
            detail.append('{').append(index).append("@(")
                    .append(station.x()).append(',').append(station.z()).append(')')
                    .append(":run=").append(station.runFromPrevious())
                    .append(",kind=").append(kinds[index])
                    .append(",g=").append(groundY[index])
                    .append(",routeY=").append(routeY[index])
                    .append(",routeMinusGround=").append(routeMinusGround)
                    .append(",sampleEarthwork=").append(routeMinusGround < 0L
                            ? "CUT" : routeMinusGround > 0L ? "FILL" : "NONE")
                    .append(':').append(Math.abs(routeMinusGround))
                    .append('}');
        }
        return detail.append(']').toString();
    }

    static Optional<SegmentType[]> segmentTypes(
            final RoadEdge edge,
            final List<HorizontalProfileStation> stations,
            final int[] routeY,
            final int[] groundY,
            final ProfileStationKind[] kinds,
            final boolean[] boxedPortalAfterStart,
            final ExactProfileCheck exactCheck,
            final StringBuilder failureReason
    ) {
        // The evidence arrays are passed as null, so any rejection diagnostic prints them as
        // UNAVAILABLE.
        return segmentTypes(
                edge,
                stations,
                routeY,
                groundY,
                kinds,
                boxedPortalAfterStart,
                exactCheck,
                null,
                null,
                null,
                null,
                null,
                failureReason
        );
    }

    /**
     * Segment index s joins stations s and s+1. The method scans interior stations for engineered
     * runs and widens each run to its bridge or tunnel segments. It checks the geometry and
     * overwrites those segments; the first failing run ends the call.
     */
    private static Optional<SegmentType[]> segmentTypes(
            final RoadEdge edge,
            final List<HorizontalProfileStation> stations,
            final int[] routeY,
            final int[] groundY,
            final ProfileStationKind[] kinds,
            final boolean[] boxedPortalAfterStart,
            final ExactProfileCheck exactCheck,
            final int[] evidenceAllowedLow,
            final int[] evidenceAllowedHigh,
            final int[] evidenceReachableLow,
            final int[] evidenceReachableHigh,
            final int[] evidenceFlatGroup,
            final StringBuilder failureReason
    ) {
        final var surface = edge.roadClass() == RoadClass.TRAIL
                ? SegmentType.SURFACE_TRAIL
                : SegmentType.SURFACE_ROAD;
        final var types = new SegmentType[stations.size() - 1];
        for (int index = 0; index < types.length; index++) {
            // exactCheck must hold at least stations.size() - 1 flags, as sampledProfileCheck
            // produces for the same stations.
            types[index] = exactCheck.cutOrFillSegments().get(index) ? SegmentType.CUT_OR_FILL : surface;
        }
        // The first and last stations never open a run, and extension below stops before the last
        // station, so every run has a station on each side.
        for (int index = 1; index + 1 < kinds.length; index++) {
            if (!kinds[index].engineered()) {
                continue;
            }
            var observedKind = kinds[index];
            final int first = index;
            int last = index;
            // Kinds not accepted by bridgeCompatible extend only over identical neighbours.
            // Bridge-compatible kinds extend over any compatible kind while the stations from
            // first-1 to last+2 stay straight.
            if (!bridgeCompatible(observedKind)) {
                while (last + 1 < kinds.length - 1 && kinds[last + 1] == observedKind) {
                    last++;
                }
            } else {
                while (last + 1 < kinds.length - 1
                        && bridgeCompatible(kinds[last + 1])
                        && straightStationRun(stations, first - 1, last + 2)) {
                    last++;
                }
                // A mixed bridge run counts as WATER if any station is water, otherwise RAVINE; a
                // run with neither water nor ravine is rejected just below.
                observedKind = Arrays.stream(kinds, first, last + 1)
                        .anyMatch(candidateKind -> candidateKind == ProfileStationKind.WATER)
                        ? ProfileStationKind.WATER
                        : ProfileStationKind.RAVINE;
                if (Arrays.stream(kinds, first, last + 1)
                        .noneMatch(candidateKind -> candidateKind == ProfileStationKind.WATER
                                || candidateKind == ProfileStationKind.RAVINE)) {
                    return rejectSegmentTypes(
                            failureReason,
                            "BRIDGE_WITHOUT_OBSTACLE@" + first
                    );
                }
            }
            // Bridge runs cover segments first-1 through last, from the station before the run to
            // the one after it; mountain runs take their span from tunnelFirstOrdinal and
            // tunnelLastOrdinal.
            final int tunnelFirst = observedKind == ProfileStationKind.MOUNTAIN
                    ? tunnelFirstOrdinal(stations, kinds, routeY, first, last, boxedPortalAfterStart[first])
                    : first - 1;
            final int tunnelLast = observedKind == ProfileStationKind.MOUNTAIN
                    ? tunnelLastOrdinal(stations, kinds, routeY, first, last)
                    : last;
            // Runs touching a bridge approach may be graded; all others must be level, or a boxed curve.
            final boolean graded = kinds[first] == ProfileStationKind.BRIDGE_APPROACH
                    || kinds[last] == ProfileStationKind.BRIDGE_APPROACH;
            // A boxed curve is considered only for an ungraded mountain run flagged boxed at its
            // first station whose span is not already straight and level.
            final boolean boxedCurve = !graded
                    && observedKind == ProfileStationKind.MOUNTAIN
                    && boxedPortalAfterStart[first]
                    && !straightFlatRun(stations, routeY, tunnelFirst, tunnelLast);
            // Graded runs need only a straight path through station tunnelLast+1. Ungraded runs
            // need a straight level span, or, as a boxed curve, a level span whose centerline
            // turns.
            if (graded
                    ? !straightStationRun(stations, tunnelFirst, tunnelLast + 1)
                    : !straightFlatRun(stations, routeY, tunnelFirst, tunnelLast)
                            && (!boxedCurve || !boxedCurvedFlatRun(stations, routeY, tunnelFirst, tunnelLast))) {
                return rejectSegmentTypes(
                        failureReason,
                        "ENGINEERED_RUN_NOT_STRAIGHT_FLAT@" + first + "-" + last
                                + engineeredRunGeometryDiagnostic(
                                        stations,
                                        routeY,
                                        groundY,
                                        kinds,
                                        boxedPortalAfterStart,
                                        first,
                                        last,
                                        tunnelFirst,
                                        tunnelLast,
                                        observedKind,
                                        graded,
                                        evidenceAllowedLow,
                                        evidenceAllowedHigh,
                                        evidenceReachableLow,
                                        evidenceReachableHigh,
                                        evidenceFlatGroup
                                )
                );
            }
            if (observedKind == ProfileStationKind.WATER || observedKind == ProfileStationKind.RAVINE) {
                final var bridge = observedKind == ProfileStationKind.WATER
                        ? SegmentType.WATER_BRIDGE
                        : SegmentType.RAVINE_BRIDGE;
                for (int segment = tunnelFirst; segment <= tunnelLast; segment++) {
                    types[segment] = bridge;
                }
            } else {
                // A tunnel needs at least three segments so one TUNNEL segment sits between the
                // two portals; segments 3..6 become portal, tunnel, tunnel, portal.
                if (tunnelLast - tunnelFirst < 2) {
                    return rejectSegmentTypes(
                            failureReason,
                            tunnelNoInteriorWitness(
                            stations,
                            kinds,
                            evidenceAllowedLow,
                            evidenceAllowedHigh,
                            first,
                            "SEGMENT_TYPES",
                            tunnelFirst,
                            tunnelLast
                    )
                    );
                }
                types[tunnelFirst] = SegmentType.TUNNEL_PORTAL;
                for (int segment = tunnelFirst + 1; segment < tunnelLast; segment++) {
                    types[segment] = SegmentType.TUNNEL;
                }
                types[tunnelLast] = SegmentType.TUNNEL_PORTAL;
            }
            // The loop increment then resumes at the station after the run, so stations inside it
            // are not scanned again.
            index = last;
        }
        // When every segment ended up CUT_OR_FILL, the first is reset to the surface type so the
        // result keeps one surface segment.
        if (Arrays.stream(types).noneMatch(type -> type == surface)
                && Arrays.stream(types).noneMatch(type -> type == SegmentType.WATER_BRIDGE
                || type == SegmentType.RAVINE_BRIDGE
                || type == SegmentType.TUNNEL
                || type == SegmentType.TUNNEL_PORTAL)) {
            types[0] = surface;
        }
        return Optional.of(types);
    }

    /**
     * Explains a failed run by scanning segments tunnelFirst..tunnelLast. It records the first
     * non-cardinal segment, the first segment leaving the first segment's direction, and the first
     * station whose height differs from routeY[tunnelFirst]. It reads station tunnelLast+1.
     */
    static String engineeredRunGeometryDiagnostic(
            final List<HorizontalProfileStation> stations,
            final int[] routeY,
            final int[] groundY,
            final ProfileStationKind[] kinds,
            final boolean[] boxedPortalAfterStart,
            final int first,
            final int last,
            final int tunnelFirst,
            final int tunnelLast,
            final ProfileStationKind kind,
            final boolean graded,
            final int[] evidenceAllowedLow,
            final int[] evidenceAllowedHigh,
            final int[] evidenceReachableLow,
            final int[] evidenceReachableHigh,
            final int[] evidenceFlatGroup
    ) {
        int referenceX = 0;
        int referenceZ = 0;
        final int referenceY = routeY[tunnelFirst];
        int heightMismatch = -1;
        int nonCardinal = -1;
        int directionChange = -1;
        for (int index = tunnelFirst; index <= tunnelLast; index++) {
            final var from = stations.get(index);
            final var to = stations.get(index + 1);
            final int directionX = Integer.compare(to.x(), from.x());
            final int directionZ = Integer.compare(to.z(), from.z());
            if (nonCardinal < 0 && (directionX == 0) == (directionZ == 0)) {
                nonCardinal = index;
            }
            if (index == tunnelFirst) {
                referenceX = directionX;
                referenceZ = directionZ;
            } else if (directionChange < 0
                    && (directionX != referenceX || directionZ != referenceZ)) {
                directionChange = index;
            }
            if (heightMismatch < 0 && routeY[index + 1] != referenceY) {
                heightMismatch = index + 1;
            }
        }
        final var diagnostic = new StringBuilder()
                .append("[kind=").append(kind)
                .append(",graded=").append(graded)
                .append(",requiresFlat=").append(!graded)
                .append(",boxed=").append(boxedPortalAfterStart[first])
                .append(",effectiveOrdinals=").append(tunnelFirst).append("..").append(tunnelLast)
                .append(",referenceY=").append(referenceY)
                .append(",referenceDirection=").append(referenceX).append(',').append(referenceZ)
                .append(",firstHeightMismatchStation=")
                .append(heightMismatch < 0 ? "NONE" : Integer.toString(heightMismatch))
                .append(",firstDirectionChangeOrdinal=")
                .append(directionChange < 0 ? "NONE" : Integer.toString(directionChange))
                .append(",firstNonCardinalOrdinal=")
                .append(nonCardinal < 0 ? "NONE" : Integer.toString(nonCardinal));
        if (directionChange >= 0) {
            final var origin = stations.get(directionChange);
            final var destination = stations.get(directionChange + 1);
            diagnostic.append(",turnWitness=(")
                    .append(origin.x()).append(',').append(origin.z()).append("):")
                    .append(referenceX).append(',').append(referenceZ).append('>')
                    .append(Integer.compare(destination.x(), origin.x())).append(',')
                    .append(Integer.compare(destination.z(), origin.z()));
        }
        diagnostic.append(",stationWindow=");
        // A TreeSet keeps the station indices sorted and drops duplicates. Each marker that was
        // found adds itself and its neighbours, clamped to the list.
        final SortedSet<Integer> window = new TreeSet<>();
        window.add(tunnelFirst);
        window.add(tunnelFirst + 1);
        window.add(tunnelLast);
        window.add(tunnelLast + 1);
        window.add(first);
        window.add(last);
        for (final int marker : new int[]{heightMismatch, directionChange, nonCardinal}) {
            if (marker >= 0) {
                for (int index = Math.max(0, marker - 1);
                        index <= Math.min(stations.size() - 1, marker + 1);
                        index++) {
                    window.add(index);
                }
            }
        }
        for (final int index : window) {
            final var station = stations.get(index);
            diagnostic.append('{').append(index).append("@(")
                    .append(station.x()).append(',').append(station.z()).append(')')
                    .append(":run=").append(station.runFromPrevious())
                    .append(",kind=").append(kinds[index])
                    .append(",boxed=").append(boxedPortalAfterStart[index])
                    .append(",g=").append(groundY[index])
                    .append(",routeY=").append(routeY[index]);
            // Evidence ranges print only when both bounds are supplied; the package-visible
            // segmentTypes path supplies none.
            if (evidenceAllowedLow != null && evidenceAllowedHigh != null) {
                diagnostic.append(",allowed=").append(evidenceAllowedLow[index])
                        .append("..").append(evidenceAllowedHigh[index]);
            } else {
                diagnostic.append(",allowed=UNAVAILABLE");
            }
            if (evidenceReachableLow != null && evidenceReachableHigh != null) {
                diagnostic.append(",reachable=").append(evidenceReachableLow[index])
                        .append("..").append(evidenceReachableHigh[index]);
            } else {
                diagnostic.append(",reachable=UNAVAILABLE");
            }
            diagnostic.append(",flatGroup=")
                    .append(evidenceFlatGroup == null ? "UNAVAILABLE" : Integer.toString(evidenceFlatGroup[index]))
                    .append('}');
        }
        return diagnostic.append(']').toString();
    }

    /**
     * True when segments first..last all step in one cardinal direction and every station from
     * first to last+1 sits at routeY[first]. Level stations (0,0), (2,0), (5,0) pass, while a step
     * to (5,1) fails as diagonal.
     */
    private static boolean straightFlatRun(
            final List<HorizontalProfileStation> stations,
            final int[] routeY,
            final int first,
            final int last
    ) {
        int referenceX = 0;
        int referenceZ = 0;
        final int y = routeY[first];
        for (int index = first; index <= last; index++) {
            final var from = stations.get(index);
            final var to = stations.get(index + 1);
            final int directionX = Integer.compare(to.x(), from.x());
            final int directionZ = Integer.compare(to.z(), from.z());
            if ((directionX == 0) == (directionZ == 0)
                    || routeY[index] != y
                    || routeY[index + 1] != y) {
                return false;
            }
            if (index == first) {
                referenceX = directionX;
                referenceZ = directionZ;
            } else if (directionX != referenceX || directionZ != referenceZ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike straightFlatRun this allows turns: stations first..last+1 must be level and form a
     * turning centerline, with the station at first left out of the expansion.
     */
    private static boolean boxedCurvedFlatRun(
            final List<HorizontalProfileStation> stations,
            final int[] routeY,
            final int first,
            final int last
    ) {
        // Every station of the run, including the one after it, must be level with the first.
        final int level = routeY[first];
        for (int index = first; index <= last + 1; index++) {
            if (routeY[index] != level) {
                return false;
            }
        }
        return expandedTunnelCenterline(stations, first + 1, last + 1, level).isPresent();
    }

    private static Optional<SegmentType[]> rejectSegmentTypes(
            final StringBuilder failureReason,
            final String code
    ) {
        // Only the first code is kept, so later rejections do not overwrite the earliest cause.
        if (failureReason.isEmpty()) {
            failureReason.append(code);
        }
        return Optional.empty();
    }

}
