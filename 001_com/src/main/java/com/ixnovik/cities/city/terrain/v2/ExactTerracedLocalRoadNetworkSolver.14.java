package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.routing.LocalRoadRouter;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    public enum LandingJoinOutcome {
        NOT_REQUESTED,
        ACCEPTED,
        ALREADY_JOINED,
        REJECTED_COMPONENT_SPAN,
        REJECTED_SAMPLE_LIMIT,
        REJECTED_CUT_FILL_INTERVAL
    }

    private record HintClosure(Map<String, TerracedCoarseLayoutSolver.CorridorHint> byPadId,
            List<TerracedCityRequirementSet.ChunkCell> cells,
            NavigableMap<TerracedCityRequirementSet.ChunkCell, Set<TerracedCityRequirementSet.ChunkCell>> adjacency,
            Map<CellEdge, EdgeDomain> exactDomainByEdge, long pathReferences) {
    }

    private record LandingFeasibleInterval(double minimumY, double maximumY, double upperMedianY) {
        private LandingFeasibleInterval {
            // Rejects NaN and infinite bounds as well as inverted ones, so an interval that was
            // never narrowed from its infinite start cannot escape.
            require(Double.isFinite(minimumY) && Double.isFinite(maximumY) && Double.isFinite(upperMedianY)
                            && minimumY <= maximumY,
                    "Junction-landing feasible interval is invalid");
        }
    }

    private record SegmentPath(String firstId, String secondId,
            List<TerracedCityRequirementSet.ChunkCell> path) {
    }

    private record EndpointPair(String first, String second) {
        private static EndpointPair of(String a, String b) {
            // Orders the two ids so that (a, b) and (b, a) produce equal pairs.
            return a.compareTo(b) <= 0 ? new EndpointPair(a, b) : new EndpointPair(b, a);
        }
    }

    private record CellEdge(TerracedCityRequirementSet.ChunkCell first,
            TerracedCityRequirementSet.ChunkCell second) implements Comparable<CellEdge> {
        private static CellEdge of(TerracedCityRequirementSet.ChunkCell a, TerracedCityRequirementSet.ChunkCell b) {
            // Orders the cells so that an edge and its reverse produce the same map key.
            return a.compareTo(b) <= 0 ? new CellEdge(a, b) : new CellEdge(b, a);
        }

        @Override
        public int compareTo(CellEdge other) {
            int value = first.compareTo(other.first);
            return value == 0 ? second.compareTo(other.second) : value;
        }
    }

    private static LandingFeasibleInterval landingFeasibleInterval(List<LandingSample> samples,
            int maximumCut, int maximumFill, MutableWork work) {
        Objects.requireNonNull(samples, "junction landing samples");
        // Between one and 32 samples are accepted, so the feasible interval and the upper median
        // always have at least one height to work from.
        require(!samples.isEmpty() && samples.size() <= 32, "Junction landing sample count exceeds its bound");
        require(maximumCut >= 0 && maximumFill >= 0, "Junction landing cut/fill limits are invalid");
        ArrayList<Double> naturalHeights = new ArrayList<>(samples.size());
        double minimum = Double.NEGATIVE_INFINITY;
        double maximum = Double.POSITIVE_INFINITY;
        for (LandingSample sample : samples) {
            // Work accounting is optional here; a null work skips budgeting entirely.
            if (work != null) work.addGraph("Junction landing cut/fill validation budget exceeded");
            naturalHeights.add(Objects.requireNonNull(sample, "junction landing sample").naturalPosition().surfaceY());
            LandingBandEvidence band = sample.endpointBand();
            // Each sample narrows the shared landing height to [highest ground minus allowed cut,
            // lowest ground plus allowed fill]. For example, ground from 60 to 63 with cut 2 and
            // fill 3 gives [61, 63], and a second band giving [62, 66] narrows it to [62, 63].
            double lowerAtMost = band.maximumGroundY() - maximumCut;
            double upperAtLeast = band.minimumGroundY() + maximumFill;
            minimum = StrictMath.max(minimum, lowerAtMost);
            maximum = StrictMath.min(maximum, upperAtLeast);
        }
        // An empty intersection is a geometric failure, not a bug. It is reported under the
        // smallest node id so the message does not depend on sample order.
        if (minimum > maximum) {
            throw ExpectedGeometricFailure.mandatoryJunctionIntervalEmpty(samples.stream().map(LandingSample::nodeId)
                    .min(String::compareTo).orElseThrow(), minimum, maximum);
        }
        naturalHeights.sort((Comparator<Double>) Double::compare);
        // With an even count this picks the upper of the two middle heights. For example, sorted
        // heights 60, 61, 62, 64 give index 2, so 62.
        double upperMedian = naturalHeights.get(naturalHeights.size() / 2);
        return new LandingFeasibleInterval(minimum, maximum, upperMedian);
    }

    private static LandingElevationScore landingElevationScore(List<LandingSample> samples, double surfaceY,
            double naturalAverage, int maximumCut, double stepPenaltyThreshold, int maximumFill, MutableWork work) {
        RoadCorridorPlanner.Surface horizontal = new RoadCorridorPlanner.Surface(0, 0, surfaceY,
                RoadCorridorPlanner.Segment.SURFACE);
        int roadTop = horizontal.bodyY();
        TreeMap<String, LandingSample> byId = new TreeMap<>();
        TreeMap<String, Boolean> directionHasCut = new TreeMap<>();
        long cutLimited = 0L;
        long publicMismatches = 0L;
        long publicOffset = 0L;
        long positiveCutCells = 0L;
        long grossCut = 0L;
        long grossFill = 0L;
        for (LandingSample sample : samples) {
            if (work != null) work.addGraph("Junction landing score sample budget exceeded");
            require(byId.put(sample.nodeId(), sample) == null, "Junction landing score repeats a sample");
            if (sample.preferredPublicConnectionSurfaceY() != null) {
                // Only the public-connection offset casts surfaceY to long, which truncates any
                // fraction. The last score term uses the unrounded value.
                long offset = StrictMath.abs((long) surfaceY - sample.preferredPublicConnectionSurfaceY());
                publicOffset = Math.addExact(publicOffset, offset);
                if (offset != 0L) publicMismatches = Math.incrementExact(publicMismatches);
            }
            for (LandingBandDirection scanned : sample.endpointBand().directions()) {
                if (work != null) work.addGraph("Junction landing score direction budget exceeded");
                boolean hasCut = false;
                for (LandingBandCell cell : scanned.cells()) {
                    if (work != null) work.addGraph("Junction landing score cell budget exceeded");
                    // A lower slab counts one extra block of cut against the same road top.
                    int cut = Math.max(0, cell.groundY() - roadTop + (horizontal.isLowerSlab() ? 1 : 0));
                    int fill = Math.max(0, roadTop - cell.groundY());
                    hasCut |= cut > 0;
                    if (cut > 0) positiveCutCells = Math.addExact(positiveCutCells, 1L);
                    grossCut = Math.addExact(grossCut, cut);
                    grossFill = Math.addExact(grossFill, fill);
                    // A cell over fluid counts as limited even when its cut and fill are within
                    // bounds.
                    if (cut > maximumCut || fill > maximumFill || cell.fluidTopY() != Integer.MIN_VALUE) {
                        cutLimited = Math.addExact(cutLimited, 1L);
                    }
                }
                // The key joins node id and target id with a NUL character, so distinct pairs
                // cannot collide. A direction scanned twice for one sample is rejected.
                require(directionHasCut.put(sample.nodeId() + "\0" + scanned.towardNodeId(), hasCut) == null,
                        "Junction landing score repeats a direction");
            }
        }
        // Longest cut run over each incident edge: full length when cut from both ends, half when from one.
        double longestRun = 0.0;
        TreeSet<EndpointPair> edges = new TreeSet<>(Comparator.comparing(EndpointPair::first)
                .thenComparing(EndpointPair::second));
        for (LandingSample sample : samples) {
            for (LandingBandDirection scanned : sample.endpointBand().directions()) {
                LandingSample neighbor = byId.get(scanned.towardNodeId());
                // Directions toward nodes that are not in this sample set add nothing to the cut
                // run.
                if (neighbor == null) continue;
                EndpointPair edge = EndpointPair.of(sample.nodeId(), neighbor.nodeId());
                // The pair is order-independent, so each undirected edge is measured once even
                // though both endpoints list it.
                if (!edges.add(edge)) continue;
                if (work != null) work.addGraph("Junction landing cut-run budget exceeded");
                Boolean forward = directionHasCut.get(edge.first() + "\0" + edge.second());
                Boolean reverse = directionHasCut.get(edge.second() + "\0" + edge.first());
                // Both endpoints must have scanned toward each other, otherwise the two cut flags
                // could not be combined.
                require(forward != null && reverse != null, "Junction landing score has an asymmetric incident edge");
                RoadCorridorPlanner.Point firstPoint = byId.get(edge.first()).naturalPosition();
                RoadCorridorPlanner.Point secondPoint = byId.get(edge.second()).naturalPosition();
                double length = StrictMath.hypot(secondPoint.x() - firstPoint.x(), secondPoint.z() - firstPoint.z());
                double cutLength = forward && reverse ? length : !forward && !reverse ? 0.0 : length / 2.0;
                longestRun = StrictMath.max(longestRun, cutLength);
            }
        }
        // The step penalty is only the excess of the longest run over the threshold, and is never
        // negative. For example, a run of 7.5 with threshold 5 gives 2.5.
        return new LandingElevationScore(surfaceY, cutLimited, StrictMath.max(0.0, longestRun - stepPenaltyThreshold),
                publicMismatches, publicOffset, longestRun, positiveCutCells, Math.addExact(grossCut, grossFill),
                StrictMath.abs(grossCut - grossFill), StrictMath.abs(surfaceY - naturalAverage));
    }

    // Union-find root lookup with path compression.
    private static String find(TreeMap<String, String> parent, String id, MutableWork work) {
        String root = id;
        // Every id on the path must be in the map and every root must map to itself, otherwise the
        // walk reaches null. Unlike the landing helpers, work must not be null.
        for (String current; !root.equals(current = parent.get(root)); root = current) {
            work.addGraph("Junction landing-find budget exceeded");
        }
        String current = id;
        // This second pass points every node on the walked path straight at the root, so later
        // lookups stay short.
        while (!current.equals(root)) {
            work.addGraph("Junction landing-compression budget exceeded");
            String next = parent.get(current);
            parent.put(current, root);
            current = next;
        }
        return root;
    }

    private static LandingJoinOutcome unionBounded(TreeMap<String, String> parent,
            TreeMap<String, LandingExtent> extents, String firstId, String secondId, int maximumSpan,
            int maximumComponentNodes, int preliminaryVerticalBasis, int maximumFill, MutableWork work) {
        String firstRoot = find(parent, firstId, work);
        String secondRoot = find(parent, secondId, work);
        // Joining a node to its own component is reported, not treated as an error.
        if (firstRoot.equals(secondRoot)) return LandingJoinOutcome.ALREADY_JOINED;
        LandingExtent joined = extents.get(firstRoot).merge(extents.get(secondRoot));
        // All three rejections return before any write, so parent and extents are unchanged on
        // every outcome except ACCEPTED.
        if (joined.width() > maximumSpan || joined.depth() > maximumSpan) {
            return LandingJoinOutcome.REJECTED_COMPONENT_SPAN;
        }
        if (joined.nodes() > maximumComponentNodes) {
            return LandingJoinOutcome.REJECTED_SAMPLE_LIMIT;
        }
        if (!joined.hasCommonElevation(preliminaryVerticalBasis, maximumFill)) {
            return LandingJoinOutcome.REJECTED_CUT_FILL_INTERVAL;
        }
        // The lexicographically smaller root becomes the representative.
        if (firstRoot.compareTo(secondRoot) <= 0) {
            parent.put(secondRoot, firstRoot);
            extents.put(firstRoot, joined);
            // Only current roots keep an extent entry. The absorbed root's entry is dropped so a
            // stale extent cannot be merged again.
            extents.remove(secondRoot);
        } else {
            parent.put(firstRoot, secondRoot);
            extents.put(secondRoot, joined);
            extents.remove(firstRoot);
        }
        return LandingJoinOutcome.ACCEPTED;
    }

    private static RouteEnvelope accessRouteBounds(TerracedCoarseLayoutSolver.CorridorHint hint,
            List<TerracedCityRequirementSet.ChunkCell> cells) {
        return new RouteEnvelope(TerracedCoarseLayoutSolver.exactCorridorReadBounds(hint, cells), List.of(hint.ownerId()));
    }

    private static LocalRoadRouter.Bounds routeBounds(RouteSpec spec, CorridorDomain domain, int readMargin,
            MutableWork work) {
        require(readMargin >= 1, "Exact local route read halo is invalid");
        int minX = Math.min(floor(spec.from().position().x()), floor(spec.to().position().x()));
        int maxX = Math.max(floor(spec.from().position().x()), floor(spec.to().position().x()));
        int minZ = Math.min(floor(spec.from().position().z()), floor(spec.to().position().z()));
        int maxZ = Math.max(floor(spec.from().position().z()), floor(spec.to().position().z()));
        for (CityReservations.Box box : domain.boxes()) {
            work.addGraph("Local route-bounds work budget exceeded");
            minX = Math.min(minX, box.minX());
            maxX = Math.max(maxX, box.maxX());
            minZ = Math.min(minZ, box.minZ());
            maxZ = Math.max(maxZ, box.maxZ());
        }
        for (CoarseSurfaceSurveyor.Bounds readBounds : domain.exactReadHorizontalBounds()) {
            work.addGraph("Local route read-bounds work budget exceeded");
            minX = Math.min(minX, readBounds.minX());
            // Read bounds have exclusive maxima, so one is subtracted to match the inclusive box
            // and endpoint values.
            maxX = Math.max(maxX, Math.subtractExact(readBounds.maxXExclusive(), 1));
            minZ = Math.min(minZ, readBounds.minZ());
            maxZ = Math.max(maxZ, Math.subtractExact(readBounds.maxZExclusive(), 1));
        }
        try {
            // For example, endpoints at x 10.4 and 3.9 with no boxes give 3..10. A margin of 2
            // widens this to 1..12. Overflow surfaces as IllegalArgumentException instead of
            // ArithmeticException.
            return new LocalRoadRouter.Bounds(Math.subtractExact(minX, readMargin), Math.subtractExact(minZ, readMargin),
                    Math.addExact(maxX, readMargin), Math.addExact(maxZ, readMargin));
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Local route bounds overflow", e);
        }
    }

    private static int indexOf(List<TerracedCityRequirementSet.ChunkCell> cells,
            TerracedCityRequirementSet.ChunkCell cell, MutableWork work) {
        for (int index = 0; index < cells.size(); index++) {
            work.addGraph("Exact access-envelope lookup budget exceeded");
            TerracedCityRequirementSet.ChunkCell current = cells.get(index);
            if (current.equals(cell)) return index;
        }
        // Returns -1 when the cell is absent. The scan is linear and charged per element compared.
        return -1;
    }

    private static RouteEnvelope corridorBounds(List<TerracedCityRequirementSet.ChunkCell> cells,
            HintClosure hints, MutableWork work) {
        require(cells != null && cells.size() >= 2, "Exact central route envelope has fewer than two cells");
        ArrayList<CoarseSurfaceSurveyor.Bounds> bounds = new ArrayList<>();
        ArrayList<CoarseSurfaceSurveyor.Bounds> reads = new ArrayList<>();
        TreeSet<String> evidenceOwners = new TreeSet<>();
        for (int index = 1; index < cells.size(); index++) {
            work.addGraph("Exact route-envelope work budget exceeded");
            // The edge key is order-independent, so the path may run in either direction through
            // the same domain map.
            EdgeDomain domain = hints.exactDomainByEdge.get(CellEdge.of(cells.get(index - 1), cells.get(index)));
            require(domain != null && !domain.bounds().isEmpty(),
                    "Exact route edge has no bound clipped coarse geometry");
            bounds.addAll(domain.bounds());
            reads.addAll(domain.readBounds());
            evidenceOwners.add(domain.ownerId());
        }
        return new RouteEnvelope(normalizedBounds(bounds), normalizedBounds(reads), List.copyOf(evidenceOwners));
    }

    private static RouteEnvelope segmentRouteEnvelope(SegmentPath segment, Topology topology,
            HintClosure hints, MutableWork work) {
        PublicCityExitNode node = topology.publicCityExitNode();
        boolean firstIsNode = segment.firstId().equals(node.id());
        boolean secondIsNode = segment.secondId().equals(node.id());
        if (!firstIsNode && !secondIsNode) return corridorBounds(segment.path(), hints, work);

        // Exactly one endpoint may be the exit node. A segment between two exit nodes is rejected.
        require(firstIsNode != secondIsNode, "Public city-exit route repeats its dedicated node");
        String attachmentId = firstIsNode ? segment.secondId() : segment.firstId();
        require(attachmentId.equals(node.attachmentNodeId()),
                "Public city-exit route is not attached to the selected last street node");
        RoadCorridorPlanner.Point attachment = Objects.requireNonNull(topology.nodes().get(attachmentId),
                "public city-exit attachment topology node").position();
        ArrayList<CoarseSurfaceSurveyor.Bounds> bounds = new ArrayList<>();
        bounds.add(node.travelBounds());
        int x = floor(attachment.x());
        int z = floor(attachment.z());
        // When the attachment lies outside the travel bounds, a one-block strip across them at the
        // attachment's row or column joins the two.
        if (!contains(node.travelBounds(), x, z)) bounds.add(publicCityExitAttachmentPlane(node, x, z));
        List<CoarseSurfaceSurveyor.Bounds> normalized = normalizedBounds(bounds);
        ArrayList<CoarseSurfaceSurveyor.Bounds> reads = new ArrayList<>(normalized);
        reads.addAll(node.engineeringReadBounds());
        reads.addAll(publicCityExitAttachmentReadBounds(topology, hints, attachmentId, work));
        return new RouteEnvelope(normalized, normalizedBounds(reads), List.of(node.id()));
    }

    private static List<CoarseSurfaceSurveyor.Bounds> publicCityExitAttachmentReadBounds(
            Topology topology, HintClosure hints, String attachmentId, MutableWork work) {
        ArrayList<CoarseSurfaceSurveyor.Bounds> bounds = new ArrayList<>();
        int attachedSegments = 0;
        for (SegmentPath segment : topology.segments()) {
            work.addGraph("Public city-exit attachment read-envelope budget exceeded");
            // Segments touching the exit node are skipped, so only street segments at the
            // attachment add read evidence.
            if (segment.firstId().equals("b7_cities:local_road/public_city_exit")
                    || segment.secondId().equals("b7_cities:local_road/public_city_exit")) {
                continue;
            }
            CellEdge outerEdge = null;
            // Only the outermost street edge adjacent to the attachment is used: the first step
            // when the segment starts there, the last when it ends there.
            if (segment.firstId().equals(attachmentId)) {
                require(segment.path().size() >= 2, "Public city-exit attachment segment has no street edge");
                outerEdge = CellEdge.of(segment.path().get(0), segment.path().get(1));
            } else if (segment.secondId().equals(attachmentId)) {
                require(segment.path().size() >= 2, "Public city-exit attachment segment has no street edge");
                int last = segment.path().size() - 1;
                outerEdge = CellEdge.of(segment.path().get(last - 1), segment.path().get(last));
            }
            if (outerEdge == null) continue;
            EdgeDomain domain = hints.exactDomainByEdge.get(outerEdge);
            require(domain != null && !domain.readBounds().isEmpty(),
                    "Public city-exit attachment edge lost its exact S2 read evidence");
            bounds.addAll(domain.readBounds());
            attachedSegments = Math.incrementExact(attachedSegments);
        }
        // The attachment must meet at least one street segment, and no more than 8192.
        require(attachedSegments >= 1 && attachedSegments <= 8192,
                "Public city-exit attachment has no bounded selected street incidence");
        return normalizedBounds(bounds);
    }

    private static CoarseSurfaceSurveyor.Bounds publicCityExitEngineeringReadBounds(
            ExactTerrainDerivationIntent.PublicCityExitIntent segment) {
        CoarseSurfaceSurveyor.Bounds travel = segment.travelBounds();
        // Adds a one-block halo on every side. For example, travel [10,20)×[5,8) becomes
        // [9,21)×[4,9).
        return new CoarseSurfaceSurveyor.Bounds(Math.subtractExact(travel.minX(), 1),
                Math.subtractExact(travel.minZ(), 1), Math.addExact(travel.maxXExclusive(), 1),
                Math.addExact(travel.maxZExclusive(), 1));
    }

    private static List<CoarseSurfaceSurveyor.Bounds> capturedPublicCityExitEngineeringReadBounds(
            TerraceTerrainSnapshot terrain, ExactTerrainDerivationIntent.PublicCityExitIntent segment,
            MutableWork work) {
        CoarseSurfaceSurveyor.Bounds expanded = publicCityExitEngineeringReadBounds(segment);
        ArrayList<CoarseSurfaceSurveyor.Bounds> captured = new ArrayList<>();
        // Collect each row's runs of readable, known columns as one-block-deep bounds.
        for (long z = expanded.minZ(); z < expanded.maxZExclusive(); z++) {
            Integer runStart = null;
            for (long x = expanded.minX(); x < expanded.maxXExclusive(); x++) {
                work.addGraph("Public city-exit engineering read validation budget exceeded");
                // A column counts only when it is readable and its feature is known.
                boolean present = terrain.mayReadColumn((int) x, (int) z)
                        && terrain.column((int) x, (int) z).feature() != RoadCorridorPlanner.Feature.UNKNOWN;
                if (present && runStart == null) runStart = (int) x;
                // A run closes at the first missing column or at the row's last column. Its end is
                // exclusive, so it includes x only when x itself was present. For example, present
                // x 9..12 on row 4 with 13 missing gives Bounds(9, 4, 13, 5).
                if (runStart != null && (!present || x + 1L == expanded.maxXExclusive())) {
                    int runEnd = present ? Math.addExact((int) x, 1) : (int) x;
                    // Fragment count is capped before each add, so the list never exceeds 8192
                    // entries.
                    require(captured.size() < 8192, "Public city-exit engineering read fragments exceed budget");
                    captured.add(new CoarseSurfaceSurveyor.Bounds(runStart, (int) z, runEnd,
                            Math.addExact((int) z, 1)));
                    runStart = null;
                }
            }
        }
        List<CoarseSurfaceSurveyor.Bounds> normalized = normalizedBounds(captured);
        // The capture must cover the intent's exact read bounds, otherwise the exit would rely on
        // terrain that was never read.
        require(boundsCoveredBy(segment.exactReadBounds(), normalized),
                "Public city-exit boundary/takeover read is absent from S3 capture");
        return normalized;
    }

    private static CoarseSurfaceSurveyor.Bounds publicCityExitAttachmentPlane(PublicCityExitNode node, int x, int z) {
        CoarseSurfaceSurveyor.Bounds bounds = node.travelBounds();
        return switch (node.outwardDirection()) {
            // North and south exits get a strip spanning the full travel width at row z. East and
            // west get one spanning the full travel depth at column x.
            case NORTH, SOUTH -> new CoarseSurfaceSurveyor.Bounds(bounds.minX(), z,
                    bounds.maxXExclusive(), Math.addExact(z, 1));
            case EAST, WEST -> new CoarseSurfaceSurveyor.Bounds(x, bounds.minZ(), Math.addExact(x, 1),
                    bounds.maxZExclusive());
        };
    }

    private static boolean containsBounds(List<CityReservations.Box> boxes, CoarseSurfaceSurveyor.Bounds bounds,
            MutableWork work) {
        for (CityReservations.Box box : boxes) {
            work.addGraph("Corridor-envelope comparison budget exceeded");
            // Matches only when a box has the same horizontal extent as the bounds. Vertical
            // extent is not compared.
            if (sameHorizontal(bounds, box)) return true;
        }
        return false;
    }

    private static void validateLinkDomain(String linkId, RoadCorridorPlanner.ValidatedPlan plan,
            CorridorDomain domain, PadOccupancyIndex occupancy, MutableWork work) {
        for (RoadCorridorPlanner.Intervention intervention : plan.plan().interventions()) {
            // Writes must stay inside the link's write domain and outside every resolved pad.
            require(domain.containsWriteIntervalForAccess(intervention.x(), intervention.minY(), intervention.maxY(),
                            intervention.z(), work),
                    "Validated local-road write escaped its exact link domain: link=" + linkId
                            + " intervention=" + intervention + " domain=" + domain.rootSha256());
            require(occupancy.outsideEveryPad(intervention.x(), intervention.z(), work),
                    "Validated local-road write intersects a resolved pad");
        }
        for (RoadCorridorPlanner.Protection protection : plan.plan().protections()) {
            // Protections are checked against the read domain, not the write domain.
            require(domain.containsReadIntervalForAccess(
                            protection.x(), protection.minY(), protection.maxY(), protection.z(), work),
                    "Validated local-road protection escaped its exact link read domain: link=" + linkId
                            + " protection=" + protection + " domain=" + domain.rootSha256());
            require(occupancy.outsideEveryPad(protection.x(), protection.z(), work),
                    "Validated local-road protection intersects a resolved pad");
        }
        for (RoadCorridorPlanner.Surface surface : plan.plan().surfaces()) {
            // Surfaces are checked only horizontally, since no vertical range is passed.
            require(domain.containsWriteHorizontalForAccess(surface.x(), surface.z(), work),
                    "Validated local-road surface escaped its exact link domain: link=" + linkId
                            + " surface=" + surface + " domain=" + domain.rootSha256());
            require(occupancy.outsideEveryPad(surface.x(), surface.z(), work),
                    "Validated local-road surface intersects a resolved pad");
        }
    }

    private static boolean intersectsAnyPad(List<PadRect> pads, int x, int z, int radius, MutableWork work) {
        // Stops at the first hit. An empty pad list never intersects.
        for (PadRect pad : pads) {
            work.addGraph("Pad/corridor comparison budget exceeded");
            if (pad.intersectsRoadCenter(x, z, radius)) return true;
        }
        return false;
    }

    private static boolean intersectsAnyPad(List<PadRect> pads, CoarseSurfaceSurveyor.Bounds bounds, MutableWork work) {
        for (PadRect pad : pads) {
            work.addGraph("Pad/access-strip comparison budget exceeded");
            if (pad.intersects(bounds)) return true;
        }
        return false;
    }

}
