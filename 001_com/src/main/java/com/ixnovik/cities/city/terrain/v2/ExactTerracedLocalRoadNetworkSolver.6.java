package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    private record HorizontalCell(int x, int z) implements Comparable<HorizontalCell> {
        @Override
        public int compareTo(HorizontalCell other) {
            int compare = Integer.compare(x, other.x);
            return compare == 0 ? Integer.compare(z, other.z) : compare;
        }
    }

    /**
     * World-bounded cell. Its constructor rejects positions outside the supported domain.
     */
    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        public SidewalkCell {
            // The long cast keeps Math.abs from overflowing on Integer.MIN_VALUE. Accepted ranges
            // are |x|,|z| <= 30,000,000 and -4096 <= y <= 4095.
            require(Math.abs((long) x) <= 30000000L && Math.abs((long) z) <= 30000000L,
                "Sidewalk-port cell exceeds the world domain");
            require(y >= -4096 && y <= 4095,
                "Sidewalk-port cell exceeds the supported vertical domain");
        }

        /** Orders by x, then z, then y. */
        @Override
        public int compareTo(SidewalkCell other) {
            int compare = Integer.compare(x, other.x);
            if (compare == 0) {
                compare = Integer.compare(z, other.z);
            }
            return compare == 0 ? Integer.compare(y, other.y) : compare;
        }
    }

    /**
     * PLACE cells count as written by a cap. VERIFY marks the bearing cell it rests on.
     */
    public enum FiniteRetainingDisposition { PLACE, VERIFY }

    public enum FiniteRetainingForm {
        FULL_HEIGHT, LOWERED_NON_TRAVEL_TURN_CAP, NATURAL_ONE_CELL_TURN_CAP
    }

    public record FiniteRetainingSupport(
        SidewalkCell position,
        FiniteRetainingDisposition disposition
    ) {
        public FiniteRetainingSupport {
            position = Objects.requireNonNull(position, "finite retaining support position");
            disposition = Objects.requireNonNull(disposition, "finite retaining support disposition");
        }
    }

    private record CorridorYInterval(int minimumY, int maximumY) implements Comparable<CorridorYInterval> {
        private CorridorYInterval {
            require(minimumY <= maximumY, "Corridor access-index interval is inverted");
        }

        /** Orders by ascending minimum, then by descending maximum. */
        @Override
        public int compareTo(CorridorYInterval other) {
            int compare = Integer.compare(minimumY, other.minimumY);
            // Among intervals with equal minimum, the wider one sorts first. Intervals with equal
            // bounds compare as equal, so a TreeSet keeps only one.
            return compare != 0 ? compare : Integer.compare(other.maximumY, maximumY);
        }
    }

    /**
     * Builds a lowered turn cap by stacking support down to bearing ground. If that fails, it
     * falls back to a natural one-cell span and otherwise throws.
     */
    private static FiniteRetainingEdgeReserve loweredTurnRetainingCap(
            String ownerLinkId,
            RoadCorridorPlanner.Surface surface, int x, int z,
            TerraceTerrainSnapshot snapshot, BoundLocalAccess access, int limit, RoutedLink link,
            Map<HorizontalCell, TreeSet<CorridorYInterval>> reservations, MutableWork work
    ) {
        SidewalkCell bodyGuard = new SidewalkCell(x, surface.bodyY(), z);
        // For the lowered form, the guard and its underlay are the same cell.
        SidewalkCell bodyUnderlay = bodyGuard;
        requireRetainingWrite(access, bodyUnderlay, ownerLinkId, link);
        requireFiniteRetainingUnreserved(reservations, bodyUnderlay, ownerLinkId, link);
        RoadCorridorPlanner.Cell bodyState = retainingCell(snapshot, access, bodyUnderlay.x(), bodyUnderlay.y(), bodyUnderlay.z(), ownerLinkId, link, work);
        // Fluid at the body itself fails at once. The natural form requires an air body, so no
        // fallback applies.
        if (bodyState == RoadCorridorPlanner.Cell.FLUID) {
            throw ExpectedGeometricFailure.finiteRetaining(ownerLinkId, link, "FINITE_RETAINING_CAP_GUARD_FLUID", null, finiteRetainingFluidDiagnostic(surface, bodyUnderlay, 0, limit, bodyState, 0, link));
        }
        List<FiniteRetainingSupport> support = new ArrayList<>();
        List<RoadCorridorPlanner.Cell> columnStates = new ArrayList<>();
        // Walks down below the body until bearing ground is found, one step past the limit at most.
        for (int depth = 1; depth <= limit + 1; depth++) {
            SidewalkCell cell = new SidewalkCell(x, Math.subtractExact(surface.bodyY(), depth), z);
            requireRetainingWrite(access, cell, ownerLinkId, link);
            requireFiniteRetainingUnreserved(reservations, cell, ownerLinkId, link);
            RoadCorridorPlanner.Cell state = retainingCell(snapshot, access, cell.x(), cell.y(), cell.z(), ownerLinkId, link, work);
            columnStates.add(state);
            // Fluid in the column first falls back to a natural span over the states seen so far,
            // including this one.
            if (state == RoadCorridorPlanner.Cell.FLUID) {
                FiniteRetainingEdgeReserve natural = naturalOneCellTurnCap(
                    ownerLinkId, surface, bodyGuard, bodyState,
                    columnStates, snapshot, access, limit, link, reservations, work
                );
                if (natural != null) {
                    return natural;
                }
                throw ExpectedGeometricFailure.finiteRetaining(ownerLinkId, link, "FINITE_RETAINING_CAP_SUPPORT_FLUID", null, finiteRetainingFluidDiagnostic(surface, cell, depth, limit, state, support.size(), link));
            }
            if (state == RoadCorridorPlanner.Cell.BEARING) {
                // The bearing cell is only verified, never placed, and it ends the column.
                support.add(new FiniteRetainingSupport(cell, FiniteRetainingDisposition.VERIFY));
                return new FiniteRetainingEdgeReserve(
                    ownerLinkId,
                    access.accessRootSha256(),
                    FiniteRetainingForm.LOWERED_NON_TRAVEL_TURN_CAP,
                    surface,
                    bodyGuard,
                    bodyUnderlay,
                    support
                );
            }
            // Past the limit, the probe only checks for fluid or bearing ground. The cell is not
            // placed.
            if (depth > limit) {
                break;
            }
            support.add(new FiniteRetainingSupport(cell, FiniteRetainingDisposition.PLACE));
        }
        // Reached when no bearing ground lies within limit+1 cells.
        FiniteRetainingEdgeReserve naturalFTerminal = naturalOneCellTurnCap(
            ownerLinkId, surface, bodyGuard, bodyState,
            columnStates, snapshot, access, limit, link, reservations, work
        );
        if (naturalFTerminal != null) {
            return naturalFTerminal;
        }
        // The witness reports the cell exactly limit below the body.
        throw ExpectedGeometricFailure.finiteRetaining(
            ownerLinkId, link, "FINITE_RETAINING_HEIGHT",
            new FiniteRetainingFailureWitness(
                ownerLinkId,
                surface,
                new SidewalkCell(x, Math.subtractExact(surface.bodyY(), limit), z),
                limit,
                limit,
                retainingCell(snapshot, access, x, Math.subtractExact(surface.bodyY(), limit), z, ownerLinkId, link, work)
            )
        );
    }

    /**
     * Returns a natural span cap, or null when no depth and axis fits.
     */
    private static FiniteRetainingEdgeReserve naturalOneCellTurnCap(
            String ownerLinkId,
            RoadCorridorPlanner.Surface surface, SidewalkCell cell, RoadCorridorPlanner.Cell bodyState, List<RoadCorridorPlanner.Cell> states,
            TerraceTerrainSnapshot snapshot, BoundLocalAccess access, int limit, RoutedLink link,
            Map<HorizontalCell, TreeSet<CorridorYInterval>> reservations, MutableWork work
    ) {
        // A natural cap needs an air body cell and is never used for lower slabs.
        if (surface.isLowerSlab()
            || bodyState != RoadCorridorPlanner.Cell.AIR) {
            return null;
        }
        // Tries the deepest span first. The size-1 cap keeps states.get(depth), the cell just
        // below the span, in range. For example, three observed states and limit 5 start at depth
        // 2: the span is at bodyY-2 and the underlay at bodyY-3.
        for (int depth = Math.min(limit, states.size() - 1); depth >= 1; depth--) {
            work.addGraph("Natural retaining span candidate budget exceeded");
            boolean observedAir = true;
            // Indices 0..depth-1 are bodyY-1 down to the span itself, so the span and every cell
            // above it must be air. Every index is still charged to the work budget.
            for (int index = 0; index < depth; index++) {
                work.addGraph("Natural retaining span observed-column budget exceeded");
                if (states.get(index) != RoadCorridorPlanner.Cell.AIR) {
                    observedAir = false;
                }
            }
            if (!observedAir) {
                continue;
            }
            SidewalkCell span = new SidewalkCell(
                cell.x(),
                Math.subtractExact(surface.bodyY(), depth),
                cell.z()
            );
            SidewalkCell below = new SidewalkCell(span.x(), Math.subtractExact(span.y(), 1), span.z());
            if (finiteRetainingReserved(reservations, below, work)) {
                continue;
            }
            ExactTerrainPatch.FluidKind underlay = naturalSpanUnderlayKind(
                below, states.get(depth), access, work
            );
            if (underlay == null) {
                continue;
            }
            // Tries the x axis first, then the z axis, for a pair of bearing anchors on both sides.
            for (int[] directions : new int[][]{{1, 0}, {0, 1}}) {
                SidewalkCell first = new SidewalkCell(
                    Math.subtractExact(span.x(), directions[0]), span.y(),
                    Math.subtractExact(span.z(), directions[1])
                );
                SidewalkCell second = new SidewalkCell(
                    Math.addExact(span.x(), directions[0]), span.y(),
                    Math.addExact(span.z(), directions[1])
                );
                if (!naturalSpanAnchorAvailable(first, snapshot, access, reservations, work)
                    || !naturalSpanAnchorAvailable(second, snapshot, access, reservations, work)) {
                    continue;
                }
                RoadCorridorPlanner.Cell anchorState = retainingCell(
                    snapshot, access, first.x(), first.y(), first.z(),
                    ownerLinkId, link, work
                );
                RoadCorridorPlanner.Cell secondAnchor = retainingCell(
                    snapshot, access, second.x(), second.y(), second.z(),
                    ownerLinkId, link, work
                );
                // Both anchors must bear and have a known terrain feature.
                if (anchorState != RoadCorridorPlanner.Cell.BEARING
                    || secondAnchor != RoadCorridorPlanner.Cell.BEARING
                    || snapshot.column(first.x(), first.z()).feature() == RoadCorridorPlanner.Feature.UNKNOWN
                    || snapshot.column(second.x(), second.z()).feature() == RoadCorridorPlanner.Feature.UNKNOWN) {
                    continue;
                }
                List<FiniteRetainingSupport> spanSupport = new ArrayList<>();
                // Fills every cell from bodyY-1 down to and including the span.
                for (int y = 1; y <= depth; y++) {
                    work.addGraph("Natural retaining span support budget exceeded");
                    SidewalkCell support = new SidewalkCell(
                        cell.x(),
                        Math.subtractExact(surface.bodyY(), y),
                        cell.z()
                    );
                    requireRetainingWrite(access, support, ownerLinkId, link);
                    requireFiniteRetainingUnreserved(reservations, support, ownerLinkId, link);
                    spanSupport.add(new FiniteRetainingSupport(
                        support, FiniteRetainingDisposition.PLACE
                    ));
                }
                FiniteRetainingNaturalSpan naturalSpan = new FiniteRetainingNaturalSpan(
                    ownerLinkId,
                    link.rootSha256(),
                    snapshot.rootSha256(),
                    access.accessRootSha256(),
                    span,
                    below,
                    List.of(first, second),
                    underlay
                );
                // The natural form also uses the body cell as both guard and underlay.
                return new FiniteRetainingEdgeReserve(
                    ownerLinkId,
                    access.accessRootSha256(),
                    FiniteRetainingForm.NATURAL_ONE_CELL_TURN_CAP,
                    surface,
                    cell,
                    cell,
                    spanSupport,
                    naturalSpan
                );
            }
        }
        return null;
    }

    /**
     * Returns the underlay fluid kind, or null when this underlay rules the candidate out.
     */
    private static ExactTerrainPatch.FluidKind naturalSpanUnderlayKind(
            SidewalkCell cell, RoadCorridorPlanner.Cell state,
            BoundLocalAccess access, MutableWork work
    ) {
        if (state != RoadCorridorPlanner.Cell.AIR
            && state != RoadCorridorPlanner.Cell.FLUID) {
            return null;
        }
        // Without an exact patch, only observed air is accepted and reported as NONE. Observed
        // fluid cannot be classified here, so the candidate is skipped.
        if (access.exactPatch == null) {
            return state == RoadCorridorPlanner.Cell.AIR
                ? ExactTerrainPatch.FluidKind.NONE : null;
        }
        work.addValidationCell("Natural retaining span exact-fluid cell budget exceeded");
        ExactTerrainPatch.QueryResult result = access.exactPatch.query(cell.x(), cell.y(), cell.z());
        // With a patch, missing or uncovered facts throw instead of skipping the candidate.
        require(result.withinCoverage() && result.isKnown(),
            "Natural retaining span lacks known exact underlay facts at " + cell);
        ExactTerrainPatch.CellFacts facts = result.facts();
        ExactTerrainPatch.FluidKind fluid = facts.fluidKind().orElseThrow();
        // Lava or other fluid over unsuitable substrate quietly rules out this candidate. Any
        // other mismatch with the observed state fails the require below.
        if (state == RoadCorridorPlanner.Cell.FLUID) {
            boolean privateUnsupported = facts.substrate() == ExactTerrainPatch.Substrate.UNSUITABLE
                && (fluid == ExactTerrainPatch.FluidKind.LAVA
                    || fluid == ExactTerrainPatch.FluidKind.OTHER);
            if (privateUnsupported) {
                return null;
            }
        }
        boolean air = state == RoadCorridorPlanner.Cell.AIR
            && facts.substrate() == ExactTerrainPatch.Substrate.AIR
            && fluid == ExactTerrainPatch.FluidKind.NONE;
        boolean water = state == RoadCorridorPlanner.Cell.FLUID
            && facts.substrate() == ExactTerrainPatch.Substrate.UNSUITABLE
            && fluid == ExactTerrainPatch.FluidKind.WATER;
        require(air || water,
            "Natural retaining span underlay is not matching exact AIR/NONE or WATER at "
                + cell + "; observed=" + state + "; facts=" + facts);
        return fluid;
    }

    /**
     * An anchor must be readable, unreserved, present in the natural profile and unprotected.
     */
    private static boolean naturalSpanAnchorAvailable(
            SidewalkCell cell, TerraceTerrainSnapshot snapshot, BoundLocalAccess access,
            Map<HorizontalCell, TreeSet<CorridorYInterval>> reservations, MutableWork work
    ) {
        work.addGraph("Natural retaining span anchor availability budget exceeded");
        if (!access.mayReadCell(cell.x(), cell.y(), cell.z())
            || finiteRetainingReserved(reservations, cell, work)) {
            return false;
        }
        NaturalTerrainProfile.Column column = snapshot.naturalTerrain().columns()
            .get(new NaturalTerrainProfile.Cell(cell.x(), cell.z()));
        // Columns missing from the natural terrain profile or marked protected never anchor.
        return column != null && !column.protectedCell();
    }

    private static boolean finiteRetainingReserved(
            Map<HorizontalCell, TreeSet<CorridorYInterval>> reservations, SidewalkCell cell,
            MutableWork work
    ) {
        // getOrDefault with a fresh set avoids inserting empty entries. Bounds are inclusive at
        // both ends.
        for (CorridorYInterval interval : reservations.getOrDefault(
                new HorizontalCell(cell.x(), cell.z()), new TreeSet<>()
        )) {
            work.addGraph("Natural retaining span reservation budget exceeded");
            if (cell.y() >= interval.minimumY() && cell.y() <= interval.maximumY()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws if any natural span's anchors or underlay are among the cells written by all
     * reserves.
     */
    private static void requireNaturalSpanFinalWriteFreedom(
            List<FiniteRetainingEdgeReserve> reserves, Map<String, RoutedLink> links, MutableWork work
    ) {
        // Collects every cell a cap ends up writing: each guard and each PLACE support. VERIFY
        // cells are left out.
        Set<SidewalkCell> finalGuards = new TreeSet<>();
        for (FiniteRetainingEdgeReserve reserve : reserves) {
            work.addGraph("Natural retaining span final-guard index budget exceeded");
            finalGuards.add(reserve.guard());
            for (FiniteRetainingSupport support : reserve.support()) {
                work.addGraph("Natural retaining span final-support index budget exceeded");
                if (support.disposition() == FiniteRetainingDisposition.PLACE) {
                    finalGuards.add(support.position());
                }
            }
        }
        for (FiniteRetainingEdgeReserve reserve : reserves) {
            if (reserve.naturalSpan().isEmpty()) {
                continue;
            }
            FiniteRetainingNaturalSpan span = reserve.naturalSpan().orElseThrow();
            // A natural span relies on its two anchors and its underlay staying as terrain. Any of
            // them being written by any reserve, including its own, is a failure.
            List<SidewalkCell> retained = List.of(
                span.anchors().getFirst(), span.anchors().getLast(),
                span.retainedUnderlay()
            );
            for (SidewalkCell cell : retained) {
                work.addGraph("Natural retaining span final-retention budget exceeded");
                if (finalGuards.contains(cell)) {
                    throw ExpectedGeometricFailure.finiteRetaining(
                        reserve.ownerLinkId(),
                        links.get(reserve.ownerLinkId()),
                        "FINITE_RETAINING_NATURAL_SPAN_RESERVED",
                        null,
                        "retained=" + cell + "; span_root=" + span.rootSha256()
                    );
                }
            }
        }
    }

    private static String finiteRetainingFluidDiagnostic(
        RoadCorridorPlanner.Surface surface, SidewalkCell cell, int depth, int limit,
        RoadCorridorPlanner.Cell state, int support, RoutedLink link
    ) {
        return "surface=" + surface
            + "; outside=" + cell
            + "; top_half_y=" + surface.topHalfY()
            + "; depth=" + depth
            + "; limit=" + limit
            + "; state=" + state
            + "; support_count=" + support
            + "; routed_root=" + link.rootSha256()
            + "; start_landing_run=" + link.startConstructionLandingRun()
            + "; end_landing_run=" + link.endConstructionLandingRun();
    }

    private static void addFiniteRetainingReservation(
        Map<HorizontalCell, TreeSet<CorridorYInterval>> reservations,
        HorizontalCell horizontal, int minimum, int maximum, MutableWork work
    ) {
        work.addGraph("Finite retaining reservation-index budget exceeded");
        // A duplicate interval on the same horizontal cell is absorbed by the set.
        reservations.computeIfAbsent(horizontal, ignored -> new TreeSet<>())
            .add(new CorridorYInterval(minimum, maximum));
    }

    private static void requireFiniteRetainingUnreserved(
        Map<HorizontalCell, TreeSet<CorridorYInterval>> reservations,
        SidewalkCell cell, String ownerLinkId, RoutedLink link
    ) {
        // Same inclusive test as finiteRetainingReserved, but it throws and charges no work.
        for (CorridorYInterval interval : reservations.getOrDefault(new HorizontalCell(cell.x(), cell.z()), new TreeSet<>())) {
            if (cell.y() >= interval.minimumY() && cell.y() <= interval.maximumY()) {
                throw ExpectedGeometricFailure.finiteRetaining(ownerLinkId, link, "FINITE_RETAINING_CAP_RESERVED");
            }
        }
    }

    /**
     * Maps each junction to its incident links, sorted by id and unmodifiable.
     */
    private static TreeMap<String, List<TerraceCorridorNetwork.Link>> finiteRetainingIncidentIndex(
            TerraceCorridorNetwork.Network network, MutableWork work) {
        TreeMap<String, ArrayList<TerraceCorridorNetwork.Link>> mutable = new TreeMap<>();
        for (TerraceCorridorNetwork.Link link : network.links()) {
            for (String junction : List.of(link.from(), link.to())) {
                work.addGraph("Finite retaining junction-index budget exceeded");
                // A link whose ends are the same junction is listed twice under it.
                mutable.computeIfAbsent(junction, ignored -> new ArrayList<>()).add(link);
            }
        }
        TreeMap<String, List<TerraceCorridorNetwork.Link>> canonical = new TreeMap<>();
        mutable.forEach((junction, values) -> {
            // Sorting by id makes each junction's list independent of network link order.
            values.sort(Comparator.comparing(TerraceCorridorNetwork.Link::id));
            canonical.put(junction, List.copyOf(values));
        });
        return canonical;
    }

    /**
     * Builds the owned-surface and junction indexes of the network and then
     * classifies whether the cell next to the owned surface is an actual turn cap.
     */
    static boolean actualTurnEndpointBoundary(
            TerraceCorridorNetwork.Network network, TerraceCorridorNetwork.OwnedSurface surface,
            int x, int z, int extent
    ) {
        // Only whether a horizontal cell has any owned surface is used later. The collected
        // heights are not.
        TreeMap<HorizontalCell, List<Integer>> mutableSurfaces = new TreeMap<>();
        for (TerraceCorridorNetwork.OwnedSurface owned : network.ownedSurfaces()) {
            RoadCorridorPlanner.Surface proven = owned.surface();
            mutableSurfaces.computeIfAbsent(
                new HorizontalCell(proven.x(), proven.z()), ignored -> new ArrayList<>()
            ).add(proven.topHalfY());
        }
        TreeMap<String, ArrayList<TerraceCorridorNetwork.Link>> mutableIncident = new TreeMap<>();
        for (TerraceCorridorNetwork.Link link : network.links()) {
            for (String junction : List.of(link.from(), link.to())) {
                mutableIncident.computeIfAbsent(junction, ignored -> new ArrayList<>()).add(link);
            }
        }
        TreeMap<String, List<TerraceCorridorNetwork.Link>> canonicalIncident = new TreeMap<>();
        mutableIncident.forEach((junction, links) -> canonicalIncident.put(junction, List.copyOf(links)));
        // A null work skips budget charging.
        return actualTurnEndpointBoundary(
            network, surface, x, z, extent, mutableSurfaces, canonicalIncident, null
        );
    }

    private static boolean actualTurnEndpointBoundary(
            TerraceCorridorNetwork.Network network, TerraceCorridorNetwork.OwnedSurface surface,
            int x, int z, int extent, Map<HorizontalCell, List<Integer>> owned,
            Map<String, List<TerraceCorridorNetwork.Link>> incident, MutableWork work
    ) {
        Objects.requireNonNull(network, "finite retaining network");
        Objects.requireNonNull(surface, "finite retaining owned surface");
        Objects.requireNonNull(owned, "finite retaining surface union");
        Objects.requireNonNull(incident, "finite retaining junction index");
        RoadCorridorPlanner.Surface reflexive = surface.surface();
        // Computed in long so the Manhattan distance cannot overflow. The cell must be exactly one
        // step from the surface.
        require(Math.abs((long) x - reflexive.x()) + Math.abs((long) z - reflexive.z()) == 1L,
            "Finite retaining turn cap is not adjacent to its road surface");
        // Only plain SURFACE segments get turn caps, and never into a cell that already carries an
        // owned surface.
        if (reflexive.segment() != RoadCorridorPlanner.Segment.SURFACE
            || !owned.getOrDefault(new HorizontalCell(x, z), List.of()).isEmpty()) {
            return false;
        }
        // A surface whose owner link is absent from the network is never a turn cap.
        TerraceCorridorNetwork.Link link = network.links().stream()
            .filter(candidate -> candidate.id().equals(surface.ownerLinkId()))
            .findFirst().orElse(null);
        if (link == null) {
            return false;
        }
        for (String junction : List.of(link.from(), link.to())) {
            if (work != null) {
                work.addGraph("Finite retaining actual-turn classification budget exceeded");
            }
            List<TerraceCorridorNetwork.Link> links = incident.getOrDefault(junction, List.of());
            // Only a junction of degree exactly two that includes this link and bends qualifies.
            if (links.size() != 2
                || !links.contains(link)
                || !actualTerminalTangentsTurn(links, junction)) {
                continue;
            }
            // Selects the centerline station at the end of the link that touches this junction:
            // index 0 for the from end, the last index for the to end.
            int ordinal = link.from().equals(junction) ? 0 : link.plan().centerline().size() - 1;
            RoadCorridorPlanner.CrossSectionCell finiteFace = new RoadCorridorPlanner.CrossSectionCell(
                reflexive.x(), reflexive.z()
            );
            // Tests the owned surface's own cell, not the neighbour (x, z), against that end
            // station's cross-section.
            boolean coveredByActualDecision = RoadCorridorPlanner.rasterizedStationCrossSection(
                link.plan().centerline(), ordinal, extent
            ).contains(finiteFace);
            if (coveredByActualDecision) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires exactly two links. Returns whether their terminal tangents are not collinear.
     */
    private static boolean actualTerminalTangentsTurn(
            List<TerraceCorridorNetwork.Link> links, String junction
    ) {
        require(links.size() == 2, "Actual turn does not have degree two");
        double[] first = actualOutwardTerminalTangent(links.get(0), junction);
        double[] second = actualOutwardTerminalTangent(links.get(1), junction);
        double firstLength = StrictMath.hypot(first[0], first[1]);
        double secondLength = StrictMath.hypot(second[0], second[1]);
        // A zero-length terminal segment throws rather than counting as straight.
        require(firstLength > 1.0e-9 && secondLength > 1.0e-9,
            "Actual turn endpoint has no final tangent");
        double cross = first[0] * second[1] - first[1] * second[0];
        // Dividing the cross product by both lengths gives |sin| of the angle between the
        // tangents, so only a real bend counts as a turn. Straight continuation and reversal both
        // give 0. For example (1,0) and (0,2) give 2/(1*2) = 1, a turn, while (1,0) and (-3,0)
        // give 0. The absolute value makes the result independent of link order.
        return StrictMath.abs(cross) / (firstLength * secondLength) > 1.0e-6;
    }

    private static double[] actualOutwardTerminalTangent(
            TerraceCorridorNetwork.Link link, String junction
    ) {
        List<RoadCorridorPlanner.Point> centerline = link.plan().centerline();
        require(centerline.size() >= 2, "Actual turn link has no terminal segment");
        RoadCorridorPlanner.Point endpoint;
        RoadCorridorPlanner.Point adjacent;
        if (link.from().equals(junction)) {
            endpoint = centerline.getFirst();
            adjacent = centerline.get(1);
        } else {
            // A junction matching neither end throws. When both ends match, the from end is used.
            require(link.to().equals(junction), "Actual turn link is not incident to the classified node");
            endpoint = centerline.getLast();
            adjacent = centerline.get(centerline.size() - 2);
        }
        // Points from the junction endpoint along the link's first segment.
        return new double[]{adjacent.x() - endpoint.x(), adjacent.z() - endpoint.z()};
    }

}
