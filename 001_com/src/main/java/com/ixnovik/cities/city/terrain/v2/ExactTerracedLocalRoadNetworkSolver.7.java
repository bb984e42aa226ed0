package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.corridor.RoadFillLimits;
import com.ixnovik.cities.city.routing.LocalRoadRouter;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Exact-terrain final owner for bounded local roads, corridors, nodes, and geometric alternatives. */
public final class ExactTerracedLocalRoadNetworkSolver {
    private record HorizontalCell(int x, int z) implements Comparable<HorizontalCell> {
        @Override
        public int compareTo(HorizontalCell other) {
            int x = Integer.compare(this.x, other.x);
            return x == 0 ? Integer.compare(z, other.z) : x;
        }
    }

    /**
     * Exact block cell requested for a typed sidewalk port.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        public SidewalkCell {
            // The long cast keeps Math.abs(Integer.MIN_VALUE) from staying negative and slipping
            // past the bound.
            require(Math.abs((long) x) <= 30_000_000 && Math.abs((long) z) <= 30_000_000,
                    "Sidewalk-port cell exceeds the world domain");
            require(y >= -4_096 && y <= 4_095, "Sidewalk-port cell exceeds the supported vertical domain");
        }

        @Override
        public int compareTo(SidewalkCell other) {
            // Ordering by x, z, then y keeps all cells of a column next to each other in sorted
            // sets.
            int x = Integer.compare(this.x, other.x);
            if (x != 0) {
                return x;
            }
            int z = Integer.compare(this.z, other.z);
            return z == 0 ? Integer.compare(y, other.y) : z;
        }
    }

    private record DiagnosticXz(int x, int z) implements Comparable<DiagnosticXz> {
        @Override
        public int compareTo(DiagnosticXz other) {
            int x = Integer.compare(this.x, other.x);
            return x != 0 ? x : Integer.compare(z, other.z);
        }
    }

    private record DiagnosticWrite(String linkId, RoadCorridorPlanner.Intervention intervention) {}

    /**
     * The order of checks decides the failure kind. A cell missing from the snapshot is a hard
     * failure. A cell outside the bound read domain is an expected geometric failure of the link.
     * Budget is charged only after both checks pass.
     */
    private static RoadCorridorPlanner.Cell retainingCell(TerraceTerrainSnapshot snapshot, BoundLocalAccess access,
            int x, int y, int z, String owner, RoutedLink link, MutableWork diagnostics) {
        String location = "(" + x + "," + y + "," + z + ")";
        require(snapshot.mayReadCell(x, y, z), "Finite retaining boundary lacks original snapshot coverage at " + location);
        if (!access.mayReadCell(x, y, z)) {
            // A finite edge outside the bound read domain is an expected
            // geometric failure of this link.
            throw ExpectedGeometricFailure.finiteRetaining(owner, link, "FINITE_RETAINING_READ_DOMAIN", null,
                    "position=" + location);
        }
        diagnostics.addValidationCell("Finite retaining terrain-cell budget exceeded");
        RoadCorridorPlanner.Cell cell = snapshot.cell(x, y, z);
        // A null or UNKNOWN terrain cell is a hard failure, not a geometric one.
        require(cell != null && cell != RoadCorridorPlanner.Cell.UNKNOWN,
                "Finite retaining boundary has unknown exact terrain at " + location);
        return cell;
    }

    private static void requireRetainingWrite(BoundLocalAccess access, SidewalkCell cell, String owner,
            RoutedLink link) {
        if (!access.mayWriteRetainingCell(cell.x(), cell.y(), cell.z())) {
            throw ExpectedGeometricFailure.finiteRetaining(owner, link, "FINITE_RETAINING_WRITE_UNAVAILABLE",
                    null, "position=" + cell + "; exact_write_domain=" + link.exactWriteDomain()
                    + "; exact_read_domain=" + link.exactReadDomain());
        }
    }

    /**
     * This fails on the first limit exceeded in iteration order, so the reported reason depends on
     * the order of the cells. Total volume is the collection size. Depth counts cells per (x,z)
     * column whether or not their y values are contiguous.
     */
    private static void requireFiniteOwnerBudget(String owner, Collection<SidewalkCell> cells, RoadFillLimits limits,
            RoutedLink link) {
        require(link != null, "Finite retaining budget owner is not a routed link");
        if (cells.size() > limits.maxTotalVolume()) {
            throw ExpectedGeometricFailure.finiteRetaining(owner, link, "FINITE_FILL_TOTAL_VOLUME");
        }
        TreeMap<HorizontalCell, TreeSet<HorizontalCell>> sectionAreas = new TreeMap<>();
        TreeMap<HorizontalCell, Integer> sectionVolumes = new TreeMap<>();
        TreeMap<HorizontalCell, Integer> columnDepths = new TreeMap<>();
        for (SidewalkCell cell : cells) {
            HorizontalCell column = new HorizontalCell(cell.x(), cell.z());
            int depth = Math.addExact(columnDepths.getOrDefault(column, 0), 1);
            columnDepths.put(column, depth);
            if (depth > limits.maxDepth()) {
                throw ExpectedGeometricFailure.finiteRetaining(owner, link, "FINITE_FILL_DEPTH");
            }
            // floorDiv keeps negative coordinates in the right section. Example: with a span of
            // 16, x=-1 falls in section -1 and x=15 in section 0. A span of zero throws
            // ArithmeticException.
            HorizontalCell section = new HorizontalCell(Math.floorDiv(cell.x(), limits.sectionSpanBlocks()),
                    Math.floorDiv(cell.z(), limits.sectionSpanBlocks()));
            TreeSet<HorizontalCell> area = sectionAreas.computeIfAbsent(section, ignored -> new TreeSet<>());
            area.add(column);
            // Section area counts distinct columns, while section volume counts every cell.
            if (area.size() > limits.maxSectionArea()) {
                throw ExpectedGeometricFailure.finiteRetaining(owner, link, "FINITE_FILL_SECTION_AREA");
            }
            int volume = Math.addExact(sectionVolumes.getOrDefault(section, 0), 1);
            sectionVolumes.put(section, volume);
            if (volume > limits.maxSectionVolume()) {
                throw ExpectedGeometricFailure.finiteRetaining(owner, link, "FINITE_FILL_SECTION_VOLUME");
            }
        }
    }

    /**
     * Every attempt is charged before classification, so a long trace can exhaust the budget
     * before the terminal check runs.
     */
    private static void requireExpectedRouterExhaustion(LocalRoadRouter.Result carriageway,
            RouteSpec route, RouterPolicy routerPolicy, MutableWork diagnostics) {
        // Every trace attempt that is classified is counted against the work budget.
        for (LocalRoadRouter.DecisionAttempt ignored : carriageway.decisionTrace().attempts()) {
            diagnostics.addGraph("Local-router decision-trace classification budget exceeded");
        }
        if (!expectedGeometricRouterExhaustion(carriageway.decisionTrace())) {
            // A trace that records a terminal budget or context outcome is not
            // an expected geometric exhaustion.
            throw new IllegalArgumentException("Exact local route search ended with a terminal budget or context outcome for "
                    + route.id() + "; " + terminalRouterDiagnostic(carriageway, routerPolicy));
        }
    }

    static String terminalRouterDiagnostic(LocalRoadRouter.Result result, RouterPolicy policy) {
        StringBuilder diagnostic = new StringBuilder()
                .append("outcome=").append(result.outcome())
                .append("; decisionTrace=").append(result.decisionTrace().attempts())
                .append("; work{expansions=").append(result.expansions()).append('/').append(policy.maxExpansions())
                .append(", queuedStates=").append(result.queuedStates()).append('/').append(policy.maxQueuedStates())
                .append(", candidatesEvaluated=").append(result.candidatesEvaluated()).append('/')
                .append(policy.maxCandidateEvaluations())
                .append(", columnReads=").append(result.columnReads()).append('/').append(policy.maxColumnReads())
                .append(", cellReads=").append(result.cellReads()).append('/').append(policy.maxCellReads())
                .append("}; maxStations=").append(policy.corridorLimits().maxStations());
        List<?> failures = result.failures();
        // Only the last three failures are listed. Example: with 5 failures, start is 2 and
        // entries 2 to 4 are shown.
        int start = Math.max(0, failures.size() - 3);
        diagnostic.append("; failureCount=").append(failures.size())
                .append("; lastFailures=").append(failures.subList(start, failures.size()));
        return diagnostic.toString();
    }

    /**
     * For each endpoint every landing and every sample is scanned and charged. owns is OR-ed
     * without stopping early, so cost grows with landings times samples. An endpoint in two
     * landings is a hard failure.
     */
    private static String routeLandingDiagnostic(RouteSpec route, LandingTopology topology, MutableWork work) {
        StringBuilder diagnostic = new StringBuilder(256);
        for (String nodeId : List.of(route.from().id(), route.to().id())) {
            diagnostic.append(nodeId).append('=');
            JunctionLanding owner = null;
            for (JunctionLanding candidate : topology.landings()) {
                work.addGraph("Route landing-diagnostic budget exceeded");
                boolean owns = false;
                for (LandingSample sample : candidate.samples()) {
                    work.addGraph("Route landing membership-diagnostic budget exceeded");
                    owns |= sample.nodeId().equals(nodeId);
                }
                if (owns) {
                    require(owner == null, "Route endpoint belongs to two junction landings");
                    owner = candidate;
                }
            }
            if (owner == null) {
                diagnostic.append("independent;");
                continue;
            }
            diagnostic.append(owner.componentNodeId()).append('@').append(owner.selectedSurfaceY())
                    .append('[');
            for (LandingSample sample : owner.samples()) {
                work.addGraph("Route landing sample-diagnostic budget exceeded");
                diagnostic.append(sample.nodeId()).append(':').append(sample.naturalPosition().surfaceY())
                        .append(':').append(sample.endpointBand().minimumGroundY()).append("..")
                        .append(sample.endpointBand().maximumGroundY()).append(',');
            }
            diagnostic.append("]; ");
            String horizontal = topology.topology().horizontalPlacementEvidence().get(nodeId);
            if (horizontal != null) {
                diagnostic.append("horizontal{").append(horizontal).append("}; ");
            }
        }
        return diagnostic.toString();
    }

    /**
     * An empty attempt list counts as geometric exhaustion. A null trace throws.
     */
    static boolean expectedGeometricRouterExhaustion(LocalRoadRouter.DecisionTrace trace) {
        Objects.requireNonNull(trace, "local-router decision trace");
        // Any terminal budget or context attempt rules out a purely geometric exhaustion.
        return trace.attempts().stream().noneMatch(attempt ->
                attempt.outcome() == LocalRoadRouter.AttemptOutcome.TERMINAL_BUDGET
                        || attempt.outcome() == LocalRoadRouter.AttemptOutcome.TERMINAL_CONTEXT);
    }

    /**
     * Returns true only when the router trace is an expected geometric
     * exhaustion and at least one recorded failure has a height-sensitive reason.
     */
    static boolean hasHeightSensitiveRouterAlternative(List<RoadCorridorPlanner.Failure> failures,
            LocalRoadRouter.DecisionTrace trace) {
        // List.copyOf rejects null elements. An empty failure list always returns false, even for
        // a geometric trace.
        List<RoadCorridorPlanner.Failure> copiedFailures = List.copyOf(Objects.requireNonNull(failures,
                "landing route-feedback router failures"));
        LocalRoadRouter.DecisionTrace copiedTrace = Objects.requireNonNull(trace,
                "landing route-feedback decision trace");
        if (copiedFailures.isEmpty() || !expectedGeometricRouterExhaustion(copiedTrace)) {
            return false;
        }
        return copiedFailures.stream().anyMatch(failure -> heightSensitiveRouterFailureReason(failure.reason()));
    }

    private static boolean heightSensitiveRouterFailureReason(String reason) {
        // A null reason throws. Any reason not listed is treated as insensitive to height.
        return switch (Objects.requireNonNull(reason, "landing route-feedback failure reason")) {
            case "ENDPOINT_LANDING_RUN", "HEIGHT_BOUNDS", "GRADIENT", "GRADE_CHANGE", "RASTER_SURFACE_STEP",
                    "DEEP_OPEN_CUT", "PORTAL_CUT_DEPTH", "OPEN_CUT_LENGTH", "FILL_DEPTH_LIMIT",
                    "FILL_SECTION_AREA_LIMIT", "FILL_SECTION_VOLUME_LIMIT", "FILL_TOTAL_VOLUME_LIMIT",
                    "FILL_RETAINING_EDGE_REQUIRED", "FILL_RETAINING_BASE_NOT_BEARING",
                    "BRIDGE_TERRAIN_COLLISION" -> true;
            default -> false;
        };
    }

    /**
     * Each node maps to the sample positions of its whole landing component. A node id seen twice
     * fails, even within one landing.
     */
    private static Map<String, List<RoadCorridorPlanner.Point>> landingSamplesByNode(
            List<JunctionLanding> landings, MutableWork work) {
        TreeMap<String, List<RoadCorridorPlanner.Point>> samples = new TreeMap<>();
        for (JunctionLanding landing : landings) {
            List<RoadCorridorPlanner.Point> points = landing.samples().stream()
                    .map(LandingSample::naturalPosition)
                    .toList();
            for (LandingSample sample : landing.samples()) {
                work.addGraph("Endpoint landing sample-index budget exceeded");
                require(samples.put(sample.nodeId(), points) == null,
                        "Endpoint landing sample belongs to two components");
            }
        }
        return samples;
    }

    /**
     * Fewer than two joining links need no landing plateau. Otherwise, with half-width 3 and a
     * farthest sample at along 4, the run is 7.
     */
    private static double endpointLandingRun(RoadCorridorPlanner.Point endpoint,
            RoadCorridorPlanner.Point neighbor, int joiningLinks,
            List<RoadCorridorPlanner.Point> componentSamples, double corridorHalfWidth, MutableWork work) {
        if (joiningLinks < 2) {
            return 0.0;
        }
        // The run is the half-width plus the farthest component sample along the approach.
        return corridorHalfWidth + endpointApproachProjection(endpoint, neighbor, componentSamples,
                corridorHalfWidth, work);
    }

    static double endpointApproachProjection(RoadCorridorPlanner.Point endpoint, RoadCorridorPlanner.Point neighbor,
            List<RoadCorridorPlanner.Point> componentSamples, double corridorHalfWidth) {
        return endpointApproachProjection(endpoint, neighbor, componentSamples, corridorHalfWidth, null);
    }

    /**
     * along is the signed projection of a sample on the endpoint-to-neighbor leg. cross is its
     * perpendicular distance. Samples behind the endpoint never raise the run above zero. Example:
     * endpoint (0,0), neighbor (10,0), sample (4,2) and half-width 3 give along 4 and cross 2, so
     * the run is 4. A sample at (4,5) is ignored.
     */
    private static double endpointApproachProjection(RoadCorridorPlanner.Point endpoint,
            RoadCorridorPlanner.Point neighbor, List<RoadCorridorPlanner.Point> componentSamples,
            double corridorHalfWidth, MutableWork work) {
        Objects.requireNonNull(endpoint, "endpoint landing point");
        Objects.requireNonNull(neighbor, "endpoint landing direction");
        Objects.requireNonNull(componentSamples, "endpoint landing component samples");
        require(Double.isFinite(corridorHalfWidth) && corridorHalfWidth >= 0.0,
                "Endpoint landing lateral limit is invalid");
        double dx = neighbor.x() - endpoint.x();
        double dz = neighbor.z() - endpoint.z();
        double legLength = StrictMath.hypot(dx, dz);
        // A zero-length leg has no direction to project on.
        require(legLength > 0.0, "Endpoint landing needs a horizontal route");
        double landingRun = 0.0;
        for (RoadCorridorPlanner.Point sample : componentSamples) {
            if (work != null) {
                work.addGraph("Endpoint landing extent budget exceeded");
            }
            double sampleDx = sample.x() - endpoint.x();
            double sampleDz = sample.z() - endpoint.z();
            double along = (sampleDx * dx + sampleDz * dz) / legLength;
            double cross = StrictMath.abs(sampleDx * -dz + sampleDz * dx) / legLength;
            // The 1e-9 tolerance keeps samples exactly on the corridor edge from dropping out
            // through rounding.
            if (cross <= corridorHalfWidth + 1.0e-9) {
                landingRun = StrictMath.max(landingRun, along);
            }
        }
        return landingRun;
    }

    /**
     * Every station within startRun of the first station must keep the first station's surfaceY.
     * Every station within endRun of the last station must keep the last station's surfaceY.
     * Routes with fewer than two stations are rejected.
     */
    private static void requireEndpointLandingGeometry(List<RoadCorridorPlanner.Point> route,
            double startRun, double endRun, MutableWork work) {
        require(route.size() >= 2, "Endpoint landing has no route");
        double start = 0.0;
        double end = 0.0;
        for (int index = 0; index < route.size(); index++) {
            if (work != null) {
                work.addGraph("Endpoint landing station-validation budget exceeded");
            }
            if (index > 0) {
                RoadCorridorPlanner.Point previous = route.get(index - 1);
                RoadCorridorPlanner.Point current = route.get(index);
                start += StrictMath.hypot(current.x() - previous.x(), current.z() - previous.z());
                // Stations are walked from both ends at once. At index i, fromEnd is station
                // size-i and previousFromEnd is station size-i-1, so end is the path length from
                // the last station back to station size-i-1.
                RoadCorridorPlanner.Point fromEnd = route.get(route.size() - index);
                RoadCorridorPlanner.Point previousFromEnd = route.get(route.size() - index - 1);
                end += StrictMath.hypot(previousFromEnd.x() - fromEnd.x(),
                        previousFromEnd.z() - fromEnd.z());
            }
            // Path length only grows, so the stations checked are a prefix. Example: stations at
            // x=0,2,4,6 and startRun 3 check the stations at 0 and 2 but not the one at 4. Index 0
            // always compares the first station with itself.
            if (start <= startRun) {
                // Double.compare needs an exact match, so a tiny drift in surfaceY inside the
                // landing run fails.
                require(Double.compare(route.get(index).surfaceY(), route.getFirst().surfaceY()) == 0,
                        "Exact route lost its start landing");
            }
            if (end <= endRun) {
                require(Double.compare(route.get(route.size() - index - 1).surfaceY(),
                        route.getLast().surfaceY()) == 0, "Exact route lost its end landing");
            }
        }
    }

    static String firstCrossLinkConflict(List<TerraceCorridorNetwork.Link> routes,
            List<TerraceCorridorNetwork.Node> nodes, int allowed, List<String> issues) {
        // This overload passes no retained columns to the conflict context.
        return firstCrossLinkConflict(routes, nodes, allowed, issues, Map.of());
    }

    private static String firstCrossLinkConflict(List<TerraceCorridorNetwork.Link> routes,
            List<TerraceCorridorNetwork.Node> nodes, int allowed, List<String> issues,
            Map<String, List<String>> retainedColumns) {
        // A witness is searched for only when exactly one issue was reported. Any other count,
        // including zero, returns a message at once.
        if (issues.size() != 1) {
            return "no bounded witness for network issues " + issues;
        }
        String issue = issues.getFirst();
        if (issue.equals("PROTECTED_TERRAIN_CONFLICT")) {
            // Search for a protection witness under a large diagnostic ceiling.
            DiagnosticProtectionConflict conflict = firstNetworkProtectionConflict(
                    routes, 2_000_000);
            return conflict == null ? "no bounded witness for network issue " + issue
                    : conflict.describe(routes);
        }
        // Only these three issues, plus protected terrain, have a witness search.
        if (!Set.of("UNDECLARED_INTERSECTION", "JUNCTION_HEIGHT_CONFLICT",
                "JUNCTION_WRITE_CONFLICT").contains(issue)) {
            return "no bounded witness for network issue " + issue;
        }
        // Diagnostics are best effort but bounded by a fixed work budget.
        long budget = 2_000_000;
        long diagnosticWork = 0;
        TreeMap<String, RoadCorridorPlanner.Point> nodePoints = new TreeMap<>();
        for (TerraceCorridorNetwork.Node node : nodes) {
            if (++diagnosticWork > budget) {
                return "conflict diagnostic node budget exhausted";
            }
            nodePoints.put(node.id(), node.position());
        }
        TreeMap<String, TerraceCorridorNetwork.Link> routeById = new TreeMap<>();
        TreeMap<DiagnosticXz, ArrayList<DiagnosticWrite>> writesByColumn = new TreeMap<>();
        for (TerraceCorridorNetwork.Link route : routes) {
            routeById.put(route.id(), route);
            for (RoadCorridorPlanner.Intervention write : route.plan().interventions()) {
                if (++diagnosticWork > budget) {
                    return "conflict diagnostic write budget exhausted";
                }
                DiagnosticXz column = new DiagnosticXz(write.x(), write.z());
                ArrayList<DiagnosticWrite> writes = writesByColumn.computeIfAbsent(
                        column, ignored -> new ArrayList<>());
                writes.add(new DiagnosticWrite(route.id(), write));
            }
        }
        long witnessWork = 0;
        TreeMap<String, TreeMap<DiagnosticXz, RoadCorridorPlanner.Surface>> surfaces = new TreeMap<>();
        for (TerraceCorridorNetwork.Link route : routes) {
            TreeMap<DiagnosticXz, RoadCorridorPlanner.Surface> linkSurfaces = new TreeMap<>();
            for (RoadCorridorPlanner.Surface surface : route.plan().surfaces()) {
                if (++diagnosticWork > budget) {
                    return "conflict diagnostic surface budget exhausted";
                }
                // Keep the first surface of each column.
                linkSurfaces.putIfAbsent(
                        new DiagnosticXz(surface.x(), surface.z()), surface);
            }
            surfaces.put(route.id(), linkSurfaces);
        }
        for (var columnEntry : writesByColumn.entrySet()) {
            List<DiagnosticWrite> writes = columnEntry.getValue();
            // Sorting makes the reported witness independent of the route order and stable between
            // runs.
            writes.sort(Comparator
                    .comparing(DiagnosticWrite::linkId)
                    .thenComparingInt(write -> write.intervention().minY())
                    .thenComparingInt(write -> write.intervention().maxY())
                    .thenComparing(write -> write.intervention().action()));
            for (int later = 0; later < writes.size(); later++) {
                for (int earlier = 0; earlier < later; earlier++) {
                    if (++witnessWork > budget) {
                        return "conflict diagnostic comparison budget exhausted";
                    }
                    DiagnosticWrite second = writes.get(later);
                    DiagnosticWrite first = writes.get(earlier);
                    // Same-link pairs are skipped. Y ranges are inclusive, so ranges that meet at
                    // one Y still overlap.
                    if (second.linkId().equals(first.linkId())
                            || second.intervention().minY()
                            > first.intervention().maxY()
                            || first.intervention().minY()
                            > second.intervention().maxY()) {
                        continue;
                    }
                    RoadCorridorPlanner.Surface secondSurface =
                            surfaces.get(second.linkId()).get(columnEntry.getKey());
                    RoadCorridorPlanner.Surface firstSurface =
                            surfaces.get(first.linkId()).get(columnEntry.getKey());
                    // A column with no surface on either link counts as unequal height, which
                    // makes a shared-endpoint pair a height conflict.
                    boolean sameSurfaceY = secondSurface != null
                            && firstSurface != null
                            && Double.compare(secondSurface.surfaceY(),
                            firstSurface.surfaceY()) == 0;
                    // Same-height writes are compatible only with compatible
                    // segments and identical intervention bounds and action.
                    boolean compatibleJunctionWrite = sameSurfaceY
                            && compatibleDiagnosticJunctionSurfaceSegments(
                            secondSurface.segment(), firstSurface.segment())
                            && second.intervention().minY()
                            == first.intervention().minY()
                            && second.intervention().maxY()
                            == first.intervention().maxY()
                            && second.intervention().action()
                            == first.intervention().action();
                    var secondLink = routeById.get(second.linkId());
                    var firstLink = routeById.get(first.linkId());
                    boolean sharedEndpoint = false;
                    for (String endpoint : List.of(secondLink.from(), secondLink.to())) {
                        if (!endpoint.equals(firstLink.from())
                                && !endpoint.equals(firstLink.to())) {
                            continue;
                        }
                        RoadCorridorPlanner.Point point = nodePoints.get(endpoint);
                        // Distance is measured from the column centre (+0.5) to the node. Example:
                        // column (10,4) and a node at (10,4) are about 0.707 apart, within an
                        // allowed of 1. A node missing from nodePoints never counts as shared.
                        if (point != null && StrictMath.hypot(
                                columnEntry.getKey().x() + 0.5 - point.x(),
                                columnEntry.getKey().z() + 0.5 - point.z()) <= allowed) {
                            sharedEndpoint = true;
                            break;
                        }
                    }
                    // The classification order matters. A pair without a nearby shared endpoint is
                    // an undeclared intersection. A pair with one but unequal or missing surfaces
                    // is a height conflict. A pair with equal heights but incompatible segments or
                    // writes is a write conflict. A null result means the pair is an acceptable
                    // junction.
                    String witnessIssue = !sharedEndpoint
                            ? "UNDECLARED_INTERSECTION"
                            : !sameSurfaceY
                            ? "JUNCTION_HEIGHT_CONFLICT"
                            : !compatibleJunctionWrite
                            ? "JUNCTION_WRITE_CONFLICT" : null;
                    // Only a pair whose classification matches the single reported issue is
                    // returned as a witness. Other conflicting pairs are passed over and the
                    // search goes on.
                    if (issue.equals(witnessIssue)) {
                        return (!sharedEndpoint
                                ? "undeclared overlapping write intersection at "
                                : sameSurfaceY
                                ? "overlapping junction write conflict at "
                                : "overlapping write surface conflict at ")
                                + columnEntry.getKey() + " "
                                + secondLink.id() + "[" + secondLink.from() + "->"
                                + secondLink.to() + "," + secondLink.plan().variant()
                                + "," + secondLink.plan().centerline().getFirst()
                                + "->" + secondLink.plan().centerline().getLast()
                                + "] " + secondSurface + " topHalfY="
                                + (secondSurface == null ? "missing"
                                : secondSurface.topHalfY()) + " "
                                + second.intervention() + " vs "
                                + firstLink.id() + "[" + firstLink.from() + "->"
                                + firstLink.to() + "," + firstLink.plan().variant()
                                + "," + firstLink.plan().centerline().getFirst()
                                + "->" + firstLink.plan().centerline().getLast()
                                + "] " + firstSurface + " topHalfY="
                                + (firstSurface == null ? "missing"
                                : firstSurface.topHalfY()) + " "
                                + first.intervention() + (sharedEndpoint
                                ? sharedEndpointConflictContext(
                                secondLink, firstLink, columnEntry.getKey(),
                                budget - diagnosticWork, retainedColumns)
                                : "");
                    }
                }
            }
        }
        return "no bounded witness for network issue " + issue;
    }

}
