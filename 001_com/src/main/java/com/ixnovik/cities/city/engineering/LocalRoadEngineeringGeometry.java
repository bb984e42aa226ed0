/*
 * Turns a validated road corridor plan into a provisional, write-free bundle of block-level
 * engineering requirements, or into a rejection. derive first checks the validation root and the
 * shared-endpoint geometry. It then caps every plan list and validates write/protection overlap,
 * span layout and tunnel closure. Next it emits cross sections, portal and edge requirements,
 * bridge spans and cells from surfaces, protections, abutments and bridge edge columns, then
 * checks the shared-endpoint supports and terminals. A failed check throws the private Rejected,
 * which derive turns into a REJECTED result carrying that code; on success every list is sorted
 * and de-duplicated and hashed into a SHA-256 root.
 */
package com.ixnovik.cities.city.engineering;

import com.ixnovik.cities.city.corridor.CorridorLimits;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.corridor.RoadFillLimits;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/**
 * Derives a deterministic, non-executing set of block-level engineering requirements
 * from a validated road corridor plan. The result is either rejected as a whole or
 * holds sorted, de-duplicated requirements with a SHA-256 root.
 */
public final class LocalRoadEngineeringGeometry {
    /**
     * Shared cap: it bounds the intervention and protection input lists, the number of cells add
     * accepts, and the size of each list after canonical.
     */
    private static final int MAX_RECORDS = 4_000_000;

    private LocalRoadEngineeringGeometry() {
    }

    /**
     * derive returns PROVISIONAL only when every check passed, and REJECTED, with empty lists and
     * one failure, otherwise.
     */
    public enum Stage { PROVISIONAL, REJECTED }

    /** Gates left open by this stage; every result reports all of them. */
    public enum OpenGate {
        REGISTRY_RESOLUTION, COLLISION_VALIDATION, MATERIALIZATION, WORLD_ACCEPTANCE
    }

    /**
     * derive uses VERIFY for road, tunnel and portal surfaces, PLACE for bridge decks, abutments,
     * edge columns and guards, and PRESERVE for protected ranges.
     */
    public enum Disposition { VERIFY, REQUIRE_CLEAR, PRESERVE, PLACE }

    /**
     * Surface roles are picked from the surface segment and lane; the six surface and deck roles
     * are the only ones CellRequirement accepts with a lower-slab top.
     */
    public enum Role {
        ROAD_VEHICLE_SURFACE, ROAD_SIDEWALK_SURFACE,
        TUNNEL_VEHICLE_SURFACE, TUNNEL_SIDEWALK_SURFACE,
        TUNNEL_BORE, PRESERVED_TUNNEL_ROOF, PRESERVED_TUNNEL_SIDE_MASS,
        BRIDGE_VEHICLE_DECK, BRIDGE_SIDEWALK_DECK, BRIDGE_ABUTMENT,
        BRIDGE_EDGE_DECK, BRIDGE_EDGE_ABUTMENT, BRIDGE_EDGE_GUARD,
        PRESERVED_BRIDGE_ABUTMENT_SUPPORT
    }

    public enum PortalEnd { ENTRY, EXIT }

    public enum Side { LEFT, RIGHT }

    /**
     * derive gives PORTAL_GUARD and UNPOWERED_LIGHT_ANCHOR to both sides of each tunnel connection
     * station, and BRIDGE_GUARD to both sides of each bridge station.
     */
    public enum EdgeRole { PORTAL_GUARD, UNPOWERED_LIGHT_ANCHOR, BRIDGE_GUARD }

    /**
     * Each BridgeSpanRequirement built by derive carries this value together with the limit's
     * maximum unsupported span.
     */
    public enum BridgeSupportRule { FULL_ABUTMENTS_CLEAR_SPAN }

    /**
     * One integer block cell. {@code topHalfY} is its top in half-block units:
     * {@code 2y + 1} for a lower slab, {@code 2y + 2} for a full block.
     */
    public record CellRequirement(
            int x,
            int y,
            int z,
            Role role,
            Disposition disposition,
            int topHalfY
    ) implements Comparable<CellRequirement> {
        /**
         * Defaults to a full block, with topHalfY = 2y + 2; for example, y = 10 gives 22. The
         * exact arithmetic throws ArithmeticException on overflow, which derive reports as
         * ARITHMETIC_LIMIT.
         */
        public CellRequirement(int x, int y, int z, Role role, Disposition disposition) {
            this(x, y, z, role, disposition, Math.addExact(Math.multiplyExact(y, 2), 2));
        }

        /**
         * These checks throw IllegalArgumentException rather than Rejected, so derive's catch
         * clauses do not turn them into a REJECTED result; the exception reaches derive's caller.
         */
        public CellRequirement {
            Objects.requireNonNull(role);
            Objects.requireNonNull(disposition);
            // x and z must each lie within plus or minus 30,000,000; y has its own tighter range
            // below.
            requireCoordinate(x);
            requireCoordinate(z);
            // Inclusive range -4096 to 4095, which keeps 2y + 2 well inside int.
            if (y < -4096 || y > 4095) {
                throw new IllegalArgumentException("Engineering Y is out of bounds");
            }
            // For y = 5, only 11 (lower slab, top at 5.5) or 12 (full block, top at 6) is
            // accepted.
            if (topHalfY != y * 2 + 1 && topHalfY != y * 2 + 2) {
                throw new IllegalArgumentException("Engineering surface is neither a lower slab nor a full block");
            }
            // Edge columns, abutments, guards and preserved cells must always be full blocks; only
            // road, tunnel and bridge walking or driving surfaces may end half a block up.
            if (topHalfY == y * 2 + 1 && role != Role.ROAD_VEHICLE_SURFACE
                    && role != Role.ROAD_SIDEWALK_SURFACE
                    && role != Role.TUNNEL_VEHICLE_SURFACE
                    && role != Role.TUNNEL_SIDEWALK_SURFACE
                    && role != Role.BRIDGE_VEHICLE_DECK
                    && role != Role.BRIDGE_SIDEWALK_DECK) {
                throw new IllegalArgumentException("Only road surfaces can have a half-block top");
            }
        }

        public boolean isLowerSlab() {
            return topHalfY == y * 2 + 1;
        }

        /**
         * floorDiv rounds toward negative infinity, so x = -1 lands in chunk -1 and x = -17 in
         * chunk -2, where plain division would give 0 and -1.
         */
        public int chunkX() {
            return Math.floorDiv(x, 16);
        }

        public int chunkZ() {
            return Math.floorDiv(z, 16);
        }

        /**
         * Only PLACE counts as a world write; VERIFY, PRESERVE and REQUIRE_CLEAR leave the world
         * as it is.
         */
        public boolean writesWorld() {
            return disposition == Disposition.PLACE;
        }

        @Override
        public int compareTo(CellRequirement other) {
            int result = Integer.compare(x, other.x);
            if (result == 0) result = Integer.compare(z, other.z);
            if (result == 0) result = Integer.compare(y, other.y);
            if (result == 0) result = role.compareTo(other.role);
            if (result == 0) result = disposition.compareTo(other.disposition);
            return result == 0 ? Integer.compare(topHalfY, other.topHalfY) : result;
        }
    }

    /**
     * derive emits two per tunnel span, ENTRY and EXIT, both keyed by the span's first station;
     * roadConnection is the centerline point at the connection station.
     */
    public record PortalRequirement(
            PortalEnd end,
            int spanFirstStation,
            int connectionStation,
            RoadCorridorPlanner.Point roadConnection
    ) implements Comparable<PortalRequirement> {
        public PortalRequirement {
            Objects.requireNonNull(end);
            Objects.requireNonNull(roadConnection);
        }

        @Override
        public int compareTo(PortalRequirement other) {
            // Sorting by span first, then end, puts ENTRY before EXIT for each tunnel because of
            // enum declaration order.
            int result = Integer.compare(spanFirstStation, other.spanFirstStation);
            if (result == 0) result = end.compareTo(other.end);
            return result == 0 ? Integer.compare(connectionStation, other.connectionStation) : result;
        }
    }

    /**
     * Sorted by station, then role, then side, so all requirements for one station are adjacent.
     */
    public record EdgeRequirement(EdgeRole role, int station, Side side)
            implements Comparable<EdgeRequirement> {
        public EdgeRequirement {
            Objects.requireNonNull(role);
            Objects.requireNonNull(side);
        }

        @Override
        public int compareTo(EdgeRequirement other) {
            int result = Integer.compare(station, other.station);
            if (result == 0) result = role.compareTo(other.role);
            return result == 0 ? side.compareTo(other.side) : result;
        }
    }

    /**
     * In derive every station gets identical widths from the limits: roadWidth vehicle cells,
     * twice sidewalkWidth pedestrian cells and totalWidth in all; only station and segment vary.
     */
    public record CrossSectionRequirement(
            int station,
            RoadCorridorPlanner.Segment segment,
            int vehicleSurfaceCells,
            int pedestrianSurfaceCells,
            int fullSurfaceCells
    ) implements Comparable<CrossSectionRequirement> {
        public CrossSectionRequirement {
            Objects.requireNonNull(segment);
        }

        @Override
        public int compareTo(CrossSectionRequirement other) {
            int result = Integer.compare(station, other.station);
            return result == 0 ? segment.compareTo(other.segment) : result;
        }
    }

    /**
     * The abutment stations are the span's connection stations, one before the first and one after
     * the last station; a bridge over stations 5 to 9 has abutments at 4 and 10.
     */
    public record BridgeSpanRequirement(
            int firstStation,
            int lastStation,
            int entryAbutmentStation,
            int exitAbutmentStation,
            BridgeSupportRule supportRule,
            double maximumClearSpan,
            boolean continuousSideGuardsRequired
    ) implements Comparable<BridgeSpanRequirement> {
        public BridgeSpanRequirement {
            Objects.requireNonNull(supportRule);
        }

        @Override
        public int compareTo(BridgeSpanRequirement other) {
            // Compares only the station range; distinct in canonical still uses full record
            // equality, so two records differing in other fields would both be kept.
            int result = Integer.compare(firstStation, other.firstStation);
            return result == 0 ? Integer.compare(lastStation, other.lastStation) : result;
        }
    }

    /**
     * code must be one or more capital letters, digits or underscores, matching the codes passed
     * to check; a null subject becomes "corridor".
     */
    public record Failure(String code, String subject) implements Comparable<Failure> {
        public Failure {
            if (code == null || !code.matches("[A-Z0-9_]+")) {
                throw new IllegalArgumentException("Invalid failure code");
            }
            subject = subject == null ? "corridor" : subject;
        }

        @Override
        public int compareTo(Failure other) {
            int result = code.compareTo(other.code);
            return result == 0 ? subject.compareTo(other.subject) : result;
        }
    }

    /**
     * A non-writing bridge edge reservation for one span side, holding its columns,
     * their bearing protections and a SHA-256 root over both.
     */
    public static final class BridgeEdgeReserve {
        private final RoadCorridorPlanner.Span span;
        private final RoadCorridorPlanner.BridgeSide side;
        private final List<RoadCorridorPlanner.BridgeEdgeColumn> columns;
        private final List<RoadCorridorPlanner.Protection> protections;
        /**
         * Hex SHA-256 over a domain tag, the validation root, the span, the side, the columns in
         * the given order and the protections in sorted order.
         */
        private final String root;

        /**
         * Columns keep the caller's order, which derive supplies in x-then-z order. Protections
         * are de-duplicated and sorted by x, z, minY, maxY and kind so the root does not depend on
         * their input order.
         */
        private BridgeEdgeReserve(String validationRoot, RoadCorridorPlanner.Span span,
                RoadCorridorPlanner.BridgeSide side,
                List<RoadCorridorPlanner.BridgeEdgeColumn> columns,
                List<RoadCorridorPlanner.Protection> protections) {
            this.span = span;
            this.side = side;
            this.columns = List.copyOf(columns);
            this.protections = protections.stream().distinct().sorted(
                    Comparator.comparingInt(RoadCorridorPlanner.Protection::x)
                            .thenComparingInt(RoadCorridorPlanner.Protection::z)
                            .thenComparingInt(RoadCorridorPlanner.Protection::minY)
                            .thenComparingInt(RoadCorridorPlanner.Protection::maxY)
                            .thenComparing(RoadCorridorPlanner.Protection::kind)).toList();
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // The domain tag keeps this hash apart from the result digest, which starts with a
                // different tag.
                put(digest, "dtc-cities:bridge-edge-reserve:v3-direct-bearing");
                put(digest, validationRoot);
                // Double.toHexString gives an exact text form of the length, so the hash does not
                // depend on decimal rounding.
                put(digest, span.firstStation() + ":" + span.lastStation() + ":"
                        + span.entryConnection() + ":" + span.exitConnection() + ":"
                        + Double.toHexString(span.length()));
                put(digest, side.name());
                this.columns.forEach(column -> put(digest, column.station() + ":" + column.x()
                        + ":" + column.z() + ":" + column.minimumY() + ":"
                        + column.bodyY() + ":" + column.baseAction().name()));
                this.protections.forEach(protection -> put(digest, protection.x() + ":"
                        + protection.z() + ":" + protection.minY() + ":"
                        + protection.maxY() + ":" + protection.kind().name()));
                root = HexFormat.of().formatHex(digest.digest());
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        public RoadCorridorPlanner.Span span() { return span; }
        public RoadCorridorPlanner.BridgeSide side() { return side; }
        public List<RoadCorridorPlanner.BridgeEdgeColumn> columns() { return columns; }
        public List<RoadCorridorPlanner.Protection> protections() { return protections; }
        public String rootSha256() { return root; }

        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesWrites() {
            return false;
        }

        @Override
        public boolean equals(Object object) {
            return this == object || object instanceof BridgeEdgeReserve other
                    && span.equals(other.span)
                    && side == other.side
                    && columns.equals(other.columns)
                    && protections.equals(other.protections)
                    && root.equals(other.root);
        }

        @Override
        public int hashCode() {
            return Objects.hash(span, side, columns, protections, root);
        }
    }

    /**
     * Output of derive; the shorter constructors chain down to the canonical one, filling trailing
     * lists with empty ones.
     */
    public record Result(
            Stage stage,
            List<CellRequirement> cells,
            List<CrossSectionRequirement> crossSections,
            List<PortalRequirement> portals,
            List<EdgeRequirement> edges,
            List<BridgeSpanRequirement> bridges,
            List<Failure> failures,
            String rootSha256,
            Set<OpenGate> openGates,
            List<BridgeEdgeReserve> bridgeEdgeReserves,
            List<RoadCorridorPlanner.SharedEndpointTerminal> sharedEndpointTerminals,
            List<RoadCorridorPlanner.SharedEndpointPatch> sharedEndpointPatches
    ) {
        public Result(Stage stage, List<CellRequirement> cells,
                List<CrossSectionRequirement> crossSections, List<PortalRequirement> portals,
                List<EdgeRequirement> edges, List<BridgeSpanRequirement> bridges,
                List<Failure> failures, String rootSha256, Set<OpenGate> openGates,
                List<BridgeEdgeReserve> bridgeEdgeReserves,
                List<RoadCorridorPlanner.SharedEndpointTerminal> sharedEndpointTerminals) {
            this(stage, cells, crossSections, portals, edges, bridges, failures, rootSha256,
                    openGates, bridgeEdgeReserves, sharedEndpointTerminals, List.of());
        }

        public Result(Stage stage, List<CellRequirement> cells,
                List<CrossSectionRequirement> crossSections, List<PortalRequirement> portals,
                List<EdgeRequirement> edges, List<BridgeSpanRequirement> bridges,
                List<Failure> failures, String rootSha256, Set<OpenGate> openGates,
                List<BridgeEdgeReserve> bridgeEdgeReserves) {
            this(stage, cells, crossSections, portals, edges, bridges, failures, rootSha256,
                    openGates, bridgeEdgeReserves, List.of());
        }

        public Result(Stage stage, List<CellRequirement> cells,
                List<CrossSectionRequirement> crossSections, List<PortalRequirement> portals,
                List<EdgeRequirement> edges, List<BridgeSpanRequirement> bridges,
                List<Failure> failures, String rootSha256, Set<OpenGate> openGates) {
            this(stage, cells, crossSections, portals, edges, bridges, failures, rootSha256,
                    openGates, List.of());
        }

        /**
         * Each list and the gate set is copied into an unmodifiable collection, so later changes
         * to the caller's lists do not show through; a null root is stored as an empty string, as
         * in rejected results.
         */
        public Result {
            Objects.requireNonNull(stage);
            cells = List.copyOf(cells);
            crossSections = List.copyOf(crossSections);
            portals = List.copyOf(portals);
            edges = List.copyOf(edges);
            bridges = List.copyOf(bridges);
            failures = List.copyOf(failures);
            rootSha256 = rootSha256 == null ? "" : rootSha256;
            openGates = Set.copyOf(openGates);
            bridgeEdgeReserves = List.copyOf(bridgeEdgeReserves);
            sharedEndpointTerminals = List.copyOf(sharedEndpointTerminals);
            sharedEndpointPatches = List.copyOf(sharedEndpointPatches);
        }

        /** A result is never runtime eligible. */
        public boolean runtimeEligible() {
            return false;
        }
    }

    /**
     * Runs validation, then emission, then canonical ordering, then hashing. The validations come
     * first so no cell is built from an inconsistent plan. Rejected and ArithmeticException become
     * REJECTED results with one failure; other runtime exceptions, such as a null element in a
     * plan list, propagate.
     */
    public static Result derive(RoadCorridorPlanner.ValidatedPlan validatedPlan, CorridorLimits limits) {
        Objects.requireNonNull(validatedPlan);
        Objects.requireNonNull(limits);
        try {
            String validationRoot = validatedPlan.validationRootSha256();
            // The root must be exactly 64 lowercase hex characters, the form HexFormat produces
            // for a SHA-256 digest; uppercase hex is rejected.
            check(validationRoot != null && validationRoot.matches("[0-9a-f]{64}"),
                    "INVALID_VALIDATION_ROOT");
            RoadCorridorPlanner.Plan plan = Objects.requireNonNull(validatedPlan.plan());
            // The planner signals drift with IllegalArgumentException; it is turned into a single
            // rejection code here, so the caller sees a REJECTED result instead of an exception.
            try {
                RoadCorridorPlanner.requireSharedEndpointGeometry(validatedPlan, limits);
            } catch (IllegalArgumentException sharedDrift) {
                throw new Rejected("SHARED_ENDPOINT_EXACT_PARTITION_DRIFT");
            }
            // Centerline and spans are capped by maxStations, surfaces by maxColumns, and
            // interventions and protections by MAX_RECORDS; the copies are immutable snapshots
            // used for all later steps.
            List<RoadCorridorPlanner.Point> centerline = bounded(plan.centerline(),
                    limits.maxStations(), "STATION_BUDGET");
            List<RoadCorridorPlanner.Surface> surfaces = bounded(plan.surfaces(),
                    limits.maxColumns(), "SURFACE_BUDGET");
            List<RoadCorridorPlanner.Intervention> interventions = bounded(plan.interventions(),
                    MAX_RECORDS, "INTERVENTION_BUDGET");
            List<RoadCorridorPlanner.Protection> protections = bounded(plan.protections(),
                    MAX_RECORDS, "PROTECTION_BUDGET");
            List<RoadCorridorPlanner.Span> spans = bounded(plan.spans(),
                    limits.maxStations(), "SPAN_BUDGET");
            // At least two stations are needed; validateSpans further needs room for an entry
            // station before and an exit station after every span.
            check(centerline.size() >= 2, "EMPTY_CENTERLINE");
            check(!surfaces.isEmpty(), "EMPTY_SURFACE");

            // Runs before any cell exists, so no PLACE cell can fall inside a protected range at
            // the same column.
            validateNoWriteProtectionOverlap(interventions, protections);
            // validateSpans tracks only the previous span's last station, so spans must be sorted
            // by first station before it runs.
            List<RoadCorridorPlanner.Span> orderedSpans = new ArrayList<>(spans);
            orderedSpans.sort(Comparator.comparingInt(RoadCorridorPlanner.Span::firstStation)
                    .thenComparingInt(RoadCorridorPlanner.Span::lastStation)
                    .thenComparing(RoadCorridorPlanner.Span::segment));
            validateSpans(orderedSpans, centerline);
            validateEngineeredClosure(surfaces, protections, orderedSpans, limits);

            List<CellRequirement> cells = new ArrayList<>();
            List<CrossSectionRequirement> crossSections = new ArrayList<>();
            List<PortalRequirement> portals = new ArrayList<>();
            List<EdgeRequirement> edges = new ArrayList<>();
            List<BridgeSpanRequirement> bridges = new ArrayList<>();
            // Stations not covered by any span fall back to SURFACE through getOrDefault.
            Map<Integer, RoadCorridorPlanner.Segment> stationSegments = stationSegments(
                    centerline.size(), orderedSpans);
            for (int station = 0; station < centerline.size(); station++) {
                RoadCorridorPlanner.Segment segment = stationSegments.getOrDefault(
                        station, RoadCorridorPlanner.Segment.SURFACE);
                // multiplyExact turns an overflowing sidewalk count into ArithmeticException,
                // reported as ARITHMETIC_LIMIT.
                crossSections.add(new CrossSectionRequirement(station, segment,
                        limits.roadWidth(), Math.multiplyExact(2, limits.sidewalkWidth()),
                        limits.totalWidth()));
                if (segment == RoadCorridorPlanner.Segment.BRIDGE) {
                    // Every bridge station is guarded on both sides.
                    edges.add(new EdgeRequirement(EdgeRole.BRIDGE_GUARD, station, Side.LEFT));
                    edges.add(new EdgeRequirement(EdgeRole.BRIDGE_GUARD, station, Side.RIGHT));
                }
            }
            // Each tunnel span yields two portals and eight edge requirements: guard and light
            // anchor on both sides of its entry and exit stations. Each bridge span yields one
            // BridgeSpanRequirement.
            for (RoadCorridorPlanner.Span span : orderedSpans) {
                if (span.segment() == RoadCorridorPlanner.Segment.TUNNEL) {
                    // get cannot go out of range because validateSpans fixed entry at first - 1 >=
                    // 0 and exit at last + 1 <= size - 1.
                    portals.add(new PortalRequirement(PortalEnd.ENTRY, span.firstStation(),
                            span.entryConnection(), centerline.get(span.entryConnection())));
                    portals.add(new PortalRequirement(PortalEnd.EXIT, span.firstStation(),
                            span.exitConnection(), centerline.get(span.exitConnection())));
                    for (int station : List.of(span.entryConnection(), span.exitConnection())) {
                        for (Side side : Side.values()) {
                            edges.add(new EdgeRequirement(EdgeRole.PORTAL_GUARD, station, side));
                            edges.add(new EdgeRequirement(EdgeRole.UNPOWERED_LIGHT_ANCHOR,
                                    station, side));
                        }
                    }
                } else if (span.segment() == RoadCorridorPlanner.Segment.BRIDGE) {
                    bridges.add(new BridgeSpanRequirement(span.firstStation(),
                            span.lastStation(), span.entryConnection(), span.exitConnection(),
                            BridgeSupportRule.FULL_ABUTMENTS_CLEAR_SPAN,
                            limits.maxUnsupportedBridgeSpan(), true));
                }
            }

            // Every surface becomes one cell whose role depends on its segment and on whether it
            // lies in the vehicle lane.
            for (RoadCorridorPlanner.Surface surface : surfaces) {
                int y = surface.bodyY();
                // Strictly closer than half the road width to the nearest centerline point,
                // measured from the cell center: with roadWidth 7 the limit is 3.5, and a cell
                // exactly 3.5 away counts as sidewalk.
                boolean vehicleLane = nearestDistance(surface, centerline) < limits.roadWidth() / 2.0D;
                Role role;
                Disposition disposition;
                // PORTAL surfaces share the tunnel roles and, like tunnel and road surfaces, are
                // only verified; bridge decks are the only surfaces placed.
                if (surface.segment() == RoadCorridorPlanner.Segment.TUNNEL
                        || surface.segment() == RoadCorridorPlanner.Segment.PORTAL) {
                    role = vehicleLane ? Role.TUNNEL_VEHICLE_SURFACE
                            : Role.TUNNEL_SIDEWALK_SURFACE;
                    disposition = Disposition.VERIFY;
                } else if (surface.segment() == RoadCorridorPlanner.Segment.BRIDGE) {
                    role = vehicleLane ? Role.BRIDGE_VEHICLE_DECK : Role.BRIDGE_SIDEWALK_DECK;
                    disposition = Disposition.PLACE;
                } else {
                    role = vehicleLane ? Role.ROAD_VEHICLE_SURFACE : Role.ROAD_SIDEWALK_SURFACE;
                    disposition = Disposition.VERIFY;
                }
                // No tunnel bore cell is emitted; tunnel roof and side mass are only preserved.
                add(cells, new CellRequirement(surface.x(), y, surface.z(), role, disposition,
                        surface.topHalfY()));
            }
            // ROOF, SIDE_MASS and ABUTMENT_SUPPORT protections become one PRESERVE cell per block
            // of their inclusive range, so minY 70 and maxY 72 give three cells; other kinds, such
            // as FLOW or FOUNDATION_SUPPORT, add no cells here.
            for (RoadCorridorPlanner.Protection protection : protections) {
                Role role = switch (protection.kind()) {
                    case ROOF -> Role.PRESERVED_TUNNEL_ROOF;
                    case SIDE_MASS -> Role.PRESERVED_TUNNEL_SIDE_MASS;
                    case ABUTMENT_SUPPORT -> Role.PRESERVED_BRIDGE_ABUTMENT_SUPPORT;
                    default -> null;
                };
                if (role == null) continue;
                for (int y = protection.minY(); y <= protection.maxY(); y++) {
                    add(cells, new CellRequirement(protection.x(), y, protection.z(),
                            role, Disposition.PRESERVE));
                }
            }
            // Only ABUTMENT interventions become cells here, one PLACE cell per block of their
            // range; bridge edge actions are turned into cells inside deriveBridgeEdgeReserves.
            for (RoadCorridorPlanner.Intervention intervention : interventions) {
                if (intervention.action() != RoadCorridorPlanner.Action.ABUTMENT) continue;
                for (int y = intervention.minY(); y <= intervention.maxY(); y++) {
                    add(cells, new CellRequirement(intervention.x(), y, intervention.z(),
                            Role.BRIDGE_ABUTMENT, Disposition.PLACE));
                }
            }
            // Appends edge deck, abutment and guard cells to the same list, so it must run before
            // canonical sorts and de-duplicates the cells.
            List<BridgeEdgeReserve> bridgeEdgeReserves = deriveBridgeEdgeReserves(
                    validatedPlan, limits, interventions, protections, cells);
            List<RoadCorridorPlanner.SharedEndpointTerminal> sharedEndpointTerminals =
                    validatedPlan.sharedEndpointConstruction().terminals();
            List<RoadCorridorPlanner.SharedEndpointPatch> sharedEndpointPatches =
                    validatedPlan.sharedEndpointConstruction().patches();
            // A shared support must not also be written as its original abutment, must reuse a
            // plan surface, and must stand on an ABUTMENT_SUPPORT protection at that surface
            // column whose top matches the provider bearing's top.
            for (RoadCorridorPlanner.SharedEndpointSupport support :
                    validatedPlan.sharedEndpointConstruction().supports()) {
                check(!interventions.contains(support.originalAbutment())
                                && surfaces.contains(support.surface())
                                && protections.stream().anyMatch(protection -> protection.kind()
                                        == RoadCorridorPlanner.ProtectionKind.ABUTMENT_SUPPORT
                                        && protection.x() == support.surface().x()
                                        && protection.z() == support.surface().z()
                                        && protection.maxY() == support.providerBearing().maxY()),
                        "SHARED_ENDPOINT_SUPPORT_GEOMETRY");
            }
            // A terminal's edge column must not be written by any intervention or copied as a
            // surface at the same x and z.
            for (RoadCorridorPlanner.SharedEndpointTerminal terminal : sharedEndpointTerminals) {
                check(interventions.stream().noneMatch(intervention -> intervention.x()
                                == terminal.edge().x() && intervention.z() == terminal.edge().z()),
                        "SHARED_ENDPOINT_DUPLICATE_WRITE");
                check(surfaces.stream().noneMatch(surface -> surface.x() == terminal.edge().x()
                                && surface.z() == terminal.edge().z()),
                        "SHARED_ENDPOINT_COPIED_SURFACE");
            }

            // Canonical ordering must come before digest so the root depends neither on the order
            // of emission nor on duplicates.
            cells = canonical(cells);
            crossSections = canonical(crossSections);
            portals = canonical(portals);
            edges = canonical(edges);
            bridges = canonical(bridges);
            String root = digest(validationRoot, plan, limits, cells, crossSections, portals,
                    edges, bridges, bridgeEdgeReserves, sharedEndpointTerminals,
                    sharedEndpointPatches);
            // Success always lists every gate as open and carries no failures.
            return new Result(Stage.PROVISIONAL, cells, crossSections, portals, edges, bridges,
                    List.of(), root, Set.of(OpenGate.values()), bridgeEdgeReserves,
                    sharedEndpointTerminals, sharedEndpointPatches);
        } catch (Rejected rejected) {
            // A rejection carries no requirements, one failure with the check's code and an empty
            // root.
            return new Result(Stage.REJECTED, List.of(), List.of(), List.of(), List.of(),
                    List.of(), List.of(new Failure(rejected.getMessage(), "corridor")),
                    "", Set.of(OpenGate.values()));
        } catch (ArithmeticException overflow) {
            return new Result(Stage.REJECTED, List.of(), List.of(), List.of(), List.of(),
                    List.of(), List.of(new Failure("ARITHMETIC_LIMIT", "corridor")),
                    "", Set.of(OpenGate.values()));
        }
    }

    /**
     * Projects the bridge edge columns, adds their deck or abutment and guard cells, and
     * groups them per span side into reserves, each with one bearing protection per column.
     */
    private static List<BridgeEdgeReserve> deriveBridgeEdgeReserves(
            RoadCorridorPlanner.ValidatedPlan validatedPlan, CorridorLimits limits,
            List<RoadCorridorPlanner.Intervention> interventions,
            List<RoadCorridorPlanner.Protection> protections, List<CellRequirement> cells) {
        // The planner's IllegalArgumentException is mapped to one rejection code, as with
        // shared-endpoint drift.
        final List<RoadCorridorPlanner.BridgeEdgeColumn> projected;
        try {
            projected = RoadCorridorPlanner.bridgeEdgeColumns(validatedPlan, limits);
        } catch (IllegalArgumentException invalid) {
            throw new Rejected("BRIDGE_EDGE_PROJECTION");
        }
        // actions gives set lookups for the exact intervention records; partitionedActions
        // collects the base and guard actions claimed by columns so unclaimed bridge edge writes
        // can be found afterwards.
        Set<RoadCorridorPlanner.Intervention> actions = new HashSet<>(interventions);
        Set<RoadCorridorPlanner.Intervention> partitionedActions = new HashSet<>();
        // Protections grouped by column, so each bearing search scans only the protections at one
        // x and z.
        Map<Xz, List<RoadCorridorPlanner.Protection>> protectionIndex = new HashMap<>();
        for (RoadCorridorPlanner.Protection protection : protections) {
            protectionIndex.computeIfAbsent(new Xz(protection.x(), protection.z()),
                    ignored -> new ArrayList<>()).add(protection);
        }

        // owners holds one column per x and z across all spans, in x-then-z order; sides groups
        // columns per span side, ordered by SpanSideKey, and gives the reserve order.
        Map<Xz, RoadCorridorPlanner.BridgeEdgeColumn> owners = new TreeMap<>(XZ_ORDER);
        Map<SpanSideKey, Map<Xz, RoadCorridorPlanner.BridgeEdgeColumn>> sides = new TreeMap<>();
        for (RoadCorridorPlanner.BridgeEdgeColumn column : projected) {
            Map<Xz, RoadCorridorPlanner.BridgeEdgeColumn> side = sides.computeIfAbsent(
                    new SpanSideKey(column.span(), column.side()), ignored -> new TreeMap<>(XZ_ORDER));
            Xz column2d = new Xz(column.x(), column.z());
            // Within one span side a column position may be claimed only once.
            check(side.putIfAbsent(column2d, column) == null,
                    "BRIDGE_EDGE_DUPLICATE_LOGICAL_OWNER");
            RoadCorridorPlanner.BridgeEdgeColumn previous = owners.putIfAbsent(
                    column2d, column);
            // Two spans may share a column only as one abutment at identical height where
            // one span's exit meets the other's entry.
            check(previous == null || compatibleSharedPhysicalAbutment(previous, column),
                    "BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
            // Checked after every insertion; the long product keeps twice maxStations from
            // overflowing int.
            check(sides.size() <= (long) limits.maxStations() * 2L
                    && owners.size() <= limits.maxColumns(),
                    "BRIDGE_EDGE_PROJECTION_BUDGET");
        }

        Map<Xz, RoadCorridorPlanner.Protection> bearingsByColumn = new TreeMap<>(XZ_ORDER);
        long protectionComparisons = 0L;
        for (Map.Entry<Xz, RoadCorridorPlanner.BridgeEdgeColumn> owner : owners.entrySet()) {
            RoadCorridorPlanner.BridgeEdgeColumn column = owner.getValue();
            // The base and guard interventions must appear in the plan exactly as the projected
            // column describes them.
            check(actions.contains(column.base()) && actions.contains(column.guard()),
                    "BRIDGE_EDGE_TYPED_RESERVE_MISSING");
            // The guard needs clearance above it.
            check(actions.contains(new RoadCorridorPlanner.Intervention(column.x(), column.bodyY() + 2,
                            column.bodyY() + limits.clearance(), column.z(),
                            RoadCorridorPlanner.Action.CLEARANCE)),
                    "BRIDGE_EDGE_GUARD_HEADROOM");
            // Recorded so the loop after this one can reject bridge edge writes that no column
            // claimed.
            partitionedActions.add(column.base());
            partitionedActions.add(column.guard());
            // Body cells run from minimumY up to bodyY inclusive, and the guard cell sits one
            // block above bodyY.
            Role role = column.abutment() ? Role.BRIDGE_EDGE_ABUTMENT : Role.BRIDGE_EDGE_DECK;
            for (int y = column.minimumY(); y <= column.bodyY(); y++) {
                add(cells, new CellRequirement(column.x(), y, column.z(), role, Disposition.PLACE));
            }
            add(cells, new CellRequirement(column.x(), column.bodyY() + 1, column.z(),
                    Role.BRIDGE_EDGE_GUARD, Disposition.PLACE));

            // Exactly one protection must end directly below the column: an abutment support
            // within foundation depth for abutments, otherwise a flow or a one-block
            // foundation support.
            RoadCorridorPlanner.Protection bearing = null;
            for (RoadCorridorPlanner.Protection protection : protectionIndex.getOrDefault(
                    new Xz(column.x(), column.z()), List.of())) {
                // One counter is shared by this search and the shared-endpoint loops below, so the
                // 4,000,000 budget covers all of them together.
                check(++protectionComparisons <= 4_000_000L, "BRIDGE_EDGE_PROTECTION_BUDGET");
                // The protection must top out at minimumY - 1. With minimumY 60 and
                // foundationDepth 4, an abutment needs an ABUTMENT_SUPPORT ending at 59 and
                // starting at 56 or higher. A deck column needs a FLOW ending at 59 of any depth,
                // or a FOUNDATION_SUPPORT covering exactly block 59.
                boolean below = protection.maxY() == column.minimumY() - 1
                        && (column.abutment()
                        ? protection.kind() == RoadCorridorPlanner.ProtectionKind.ABUTMENT_SUPPORT
                        && protection.minY() >= column.minimumY() - limits.foundationDepth()
                        && protection.minY() <= protection.maxY()
                        : protection.kind() == RoadCorridorPlanner.ProtectionKind.FLOW
                        || protection.kind() == RoadCorridorPlanner.ProtectionKind.FOUNDATION_SUPPORT
                        && protection.minY() == column.minimumY() - 1
                        && protection.maxY() == column.minimumY() - 1);
                if (below) {
                    // A second matching protection at the same column rejects the plan instead of
                    // picking one.
                    check(bearing == null, "BRIDGE_EDGE_AMBIGUOUS_PROTECTION");
                    bearing = protection;
                }
            }
            check(bearing != null, "BRIDGE_EDGE_BEARING_OR_FLOW_EVIDENCE");
            bearingsByColumn.put(owner.getKey(), bearing);
        }
        // Every BRIDGE_EDGE_DECK, BRIDGE_EDGE_ABUTMENT or BRIDGE_EDGE_GUARD intervention must be
        // the base or guard of some projected column.
        for (RoadCorridorPlanner.Intervention action : interventions) {
            if (isBridgeEdgeAction(action.action())) {
                check(partitionedActions.contains(action), "BRIDGE_EDGE_EXTRA_TYPED_WRITE");
            }
        }

        // Stations per span side that are tied by shared endpoints: terminal edge columns and the
        // original abutment edges of patch columns. They count as bound span ends in the check
        // below.
        Map<SpanSideKey, Set<Integer>> boundStations = new HashMap<>();
        for (RoadCorridorPlanner.SharedEndpointTerminal terminal :
                validatedPlan.sharedEndpointConstruction().terminals()) {
            check(++protectionComparisons <= 4_000_000L, "BRIDGE_EDGE_PROTECTION_BUDGET");
            RoadCorridorPlanner.BridgeEdgeColumn edge = terminal.edge();
            boundStations.computeIfAbsent(new SpanSideKey(edge.span(), edge.side()),
                    ignored -> new HashSet<>()).add(edge.station());
        }
        for (RoadCorridorPlanner.SharedEndpointPatch patch :
                validatedPlan.sharedEndpointConstruction().patches()) {
            for (RoadCorridorPlanner.SharedEndpointPatchColumn column : patch.columns()) {
                check(++protectionComparisons <= 4_000_000L, "BRIDGE_EDGE_PROTECTION_BUDGET");
                RoadCorridorPlanner.BridgeEdgeColumn original = column.originalEdge();
                if (original != null && original.abutment()) {
                    boundStations.computeIfAbsent(new SpanSideKey(original.span(), original.side()),
                            ignored -> new HashSet<>()).add(original.station());
                }
            }
        }

        // One reserve per span side, in SpanSideKey order; each group has at least one column
        // because a group is created only when a column is inserted.
        List<BridgeEdgeReserve> result = new ArrayList<>();
        for (Map.Entry<SpanSideKey, Map<Xz, RoadCorridorPlanner.BridgeEdgeColumn>> group
                : sides.entrySet()) {
            List<RoadCorridorPlanner.BridgeEdgeColumn> columns = List.copyOf(group.getValue().values());
            RoadCorridorPlanner.BridgeEdgeColumn first = columns.getFirst();
            Set<Integer> bound = boundStations.getOrDefault(group.getKey(), Set.of());
            // Both span ends must be bound, by a column or by a shared endpoint.
            check(columns.stream().anyMatch(column -> column.station()
                            == first.span().entryConnection())
                            || bound.contains(first.span().entryConnection()),
                    "BRIDGE_EDGE_TWO_BOUND_ENDS");
            check(columns.stream().anyMatch(column -> column.station()
                            == first.span().exitConnection())
                            || bound.contains(first.span().exitConnection()),
                    "BRIDGE_EDGE_TWO_BOUND_ENDS");
            // Bearings are gathered in the group's column order; the reserve sorts them for its
            // own hash.
            List<RoadCorridorPlanner.Protection> groupBearings = new ArrayList<>(columns.size());
            for (RoadCorridorPlanner.BridgeEdgeColumn column : columns) {
                RoadCorridorPlanner.Protection bearing = bearingsByColumn.get(
                        new Xz(column.x(), column.z()));
                check(bearing != null, "BRIDGE_EDGE_BEARING_OR_FLOW_EVIDENCE");
                groupBearings.add(bearing);
            }
            // Every reserve hashes the same validation root, so a reserve cannot be matched to
            // another validated plan with equal geometry.
            result.add(new BridgeEdgeReserve(validatedPlan.validationRootSha256(),
                    first.span(), first.side(), columns, groupBearings));
        }
        return List.copyOf(result);
    }

    /**
     * True only for two abutment columns of different spans at the same station, side, minimumY
     * and bodyY, where that station is one span's exit and the other's entry. For example, a span
     * over 3 to 7 exits at 8 and a span over 9 to 12 enters at 8.
     */
    private static boolean compatibleSharedPhysicalAbutment(
            RoadCorridorPlanner.BridgeEdgeColumn first,
            RoadCorridorPlanner.BridgeEdgeColumn second) {
        if (!first.abutment() || !second.abutment() || first.span().equals(second.span())
                || first.station() != second.station() || first.side() != second.side()
                || first.minimumY() != second.minimumY() || first.bodyY() != second.bodyY()) {
            return false;
        }
        int station = first.station();
        return first.span().exitConnection() == station && second.span().entryConnection() == station
                || second.span().exitConnection() == station
                && first.span().entryConnection() == station;
    }

    /**
     * The three typed bridge edge actions that must each be claimed by a projected column.
     */
    private static boolean isBridgeEdgeAction(RoadCorridorPlanner.Action action) {
        return action == RoadCorridorPlanner.Action.BRIDGE_EDGE_DECK
                || action == RoadCorridorPlanner.Action.BRIDGE_EDGE_ABUTMENT
                || action == RoadCorridorPlanner.Action.BRIDGE_EDGE_GUARD;
    }

    /**
     * Y ranges are inclusive, so an intervention from 60 to 64 and a protection from 65 to 70 at
     * the same column pass, but a protection from 64 to 70 overlaps. Comparisons are grouped by
     * column and capped at 16,000,000.
     */
    private static void validateNoWriteProtectionOverlap(
            List<RoadCorridorPlanner.Intervention> interventions,
            List<RoadCorridorPlanner.Protection> protections) {
        Map<Xz, List<RoadCorridorPlanner.Protection>> index = new HashMap<>();
        for (RoadCorridorPlanner.Protection protection : protections) {
            check(protection != null && protection.kind() != null
                    && protection.minY() <= protection.maxY(), "INVALID_PROTECTION");
            index.computeIfAbsent(new Xz(protection.x(), protection.z()),
                    ignored -> new ArrayList<>()).add(protection);
        }
        long comparisons = 0L;
        for (RoadCorridorPlanner.Intervention intervention : interventions) {
            check(intervention != null && intervention.action() != null
                    && intervention.minY() <= intervention.maxY(), "INVALID_INTERVENTION");
            for (RoadCorridorPlanner.Protection protection : index.getOrDefault(
                    new Xz(intervention.x(), intervention.z()), List.of())) {
                check(++comparisons <= 16_000_000L, "COMPARISON_BUDGET");
                check(intervention.maxY() < protection.minY()
                        || protection.maxY() < intervention.minY(), "WRITE_PROTECTION_OVERLAP");
            }
        }
    }

    /**
     * Expects spans sorted by first station. With a 10-point centerline, a span must lie within
     * stations 1 to 8, enter at first - 1 and exit at last + 1, and start after the previous
     * span's last station. A span may therefore start right after the previous one ends.
     */
    private static void validateSpans(List<RoadCorridorPlanner.Span> spans,
                                      List<RoadCorridorPlanner.Point> centerline) {
        int previousLast = -1;
        for (RoadCorridorPlanner.Span span : spans) {
            check(span != null && (span.segment() == RoadCorridorPlanner.Segment.TUNNEL
                    || span.segment() == RoadCorridorPlanner.Segment.BRIDGE), "INVALID_ENGINEERED_SPAN");
            check(span.firstStation() >= 1 && span.lastStation() >= span.firstStation()
                    && span.lastStation() < centerline.size() - 1, "SPAN_STATION_BOUNDS");
            check(span.entryConnection() == span.firstStation() - 1, "SPAN_ENTRY_CONNECTION");
            check(span.exitConnection() == span.lastStation() + 1, "SPAN_EXIT_CONNECTION");
            check(span.firstStation() > previousLast, "OVERLAPPING_ENGINEERED_SPANS");
            previousLast = span.lastStation();
        }
    }

    /**
     * Checks that tunnel or portal surfaces exist exactly when tunnel spans do, and bridge
     * surfaces exactly when bridge spans do. Each column has one surface, and each TUNNEL surface
     * is covered by exactly one roof at a fixed height.
     */
    private static void validateEngineeredClosure(
            List<RoadCorridorPlanner.Surface> surfaces,
            List<RoadCorridorPlanner.Protection> protections,
            List<RoadCorridorPlanner.Span> spans, CorridorLimits limits) {
        boolean tunnelStations = surfaces.stream().anyMatch(surface ->
                surface.segment() == RoadCorridorPlanner.Segment.TUNNEL
                        || surface.segment() == RoadCorridorPlanner.Segment.PORTAL);
        boolean bridgeStations = surfaces.stream().anyMatch(surface ->
                surface.segment() == RoadCorridorPlanner.Segment.BRIDGE);
        boolean tunnelSpans = spans.stream().anyMatch(span ->
                span.segment() == RoadCorridorPlanner.Segment.TUNNEL);
        boolean bridgeSpans = spans.stream().anyMatch(span ->
                span.segment() == RoadCorridorPlanner.Segment.BRIDGE);
        check(!tunnelStations || tunnelSpans, "UNCLAIMED_ENGINEERED_STATION");
        check(!bridgeStations || bridgeSpans, "UNCLAIMED_ENGINEERED_STATION");
        check(!tunnelSpans || tunnelStations, "EMPTY_TUNNEL_SPAN");
        check(!bridgeSpans || bridgeStations, "EMPTY_BRIDGE_SPAN");

        Map<Xz, RoadCorridorPlanner.Surface> surfaceByColumn = new HashMap<>();
        for (RoadCorridorPlanner.Surface surface : surfaces) {
            // A non-finite surface height is rejected before it can reach bodyY, topHalfY or the
            // digest.
            check(surface != null && surface.segment() != null
                    && Double.isFinite(surface.surfaceY()), "INVALID_SURFACE");
            RoadCorridorPlanner.Surface previous = surfaceByColumn.putIfAbsent(
                    new Xz(surface.x(), surface.z()), surface);
            // Repeating an identical surface is accepted; two different surfaces at one column are
            // not.
            check(previous == null || previous.equals(surface), "AMBIGUOUS_SURFACE");
        }

        Set<Xz> tunnelRoofColumns = new HashSet<>();
        for (RoadCorridorPlanner.Protection protection : protections) {
            if (protection.kind() != RoadCorridorPlanner.ProtectionKind.ROOF) continue;
            // Roofs may stand over TUNNEL or PORTAL surfaces, but only TUNNEL surfaces are
            // required to have one, in the loop further down.
            RoadCorridorPlanner.Surface surface = surfaceByColumn.get(new Xz(protection.x(), protection.z()));
            check(surface != null && (surface.segment() == RoadCorridorPlanner.Segment.TUNNEL
                    || surface.segment() == RoadCorridorPlanner.Segment.PORTAL),
                    "TUNNEL_PROTECTION_CLOSURE");
            int surfaceY = surface.bodyY();
            // The roof starts just above the clearance and is minTunnelCover blocks thick: for
            // bodyY 40, clearance 4 and cover 3 it must span 45 to 47.
            check(protection.minY() == surfaceY + limits.clearance() + 1
                            && protection.maxY() == surfaceY + limits.clearance()
                            + limits.minTunnelCover(), "TUNNEL_PROTECTION_CLOSURE");
            check(tunnelRoofColumns.add(new Xz(protection.x(), protection.z())),
                    "TUNNEL_PROTECTION_CLOSURE");
        }
        for (RoadCorridorPlanner.Surface surface : surfaces) {
            if (surface.segment() == RoadCorridorPlanner.Segment.TUNNEL) {
                check(tunnelRoofColumns.contains(new Xz(surface.x(), surface.z())),
                        "TUNNEL_PROTECTION_CLOSURE");
            }
        }
    }

    /**
     * Maps every station inside a span to that span's segment; a station claimed twice rejects the
     * plan even if validateSpans missed it.
     */
    private static Map<Integer, RoadCorridorPlanner.Segment> stationSegments(
            int stations, List<RoadCorridorPlanner.Span> spans) {
        Map<Integer, RoadCorridorPlanner.Segment> result = new HashMap<>();
        for (RoadCorridorPlanner.Span span : spans) {
            for (int station = span.firstStation(); station <= span.lastStation(); station++) {
                check(station >= 0 && station < stations, "SPAN_STATION_BOUNDS");
                check(result.putIfAbsent(station, span.segment()) == null,
                        "OVERLAPPING_ENGINEERED_SPANS");
            }
        }
        return result;
    }

    /**
     * Smallest horizontal distance from the cell center, offset by 0.5 in x and z, to any
     * centerline point; StrictMath keeps the result the same on every platform, so lane roles and
     * the root are reproducible.
     */
    private static double nearestDistance(RoadCorridorPlanner.Surface surface,
                                          List<RoadCorridorPlanner.Point> centerline) {
        double best = Double.POSITIVE_INFINITY;
        double centerX = surface.x() + 0.5D;
        double centerZ = surface.z() + 0.5D;
        for (RoadCorridorPlanner.Point point : centerline) {
            best = StrictMath.min(best, StrictMath.hypot(point.x() - centerX,
                    point.z() - centerZ));
        }
        return best;
    }

    /**
     * A null list or one longer than limit is rejected with the given code. The in-loop check
     * repeats the bound in case the list grows while it is copied. A null element throws
     * NullPointerException.
     */
    private static <T> List<T> bounded(List<T> source, int limit, String code) {
        check(source != null && source.size() <= limit, code);
        List<T> result = new ArrayList<>(Math.min(Math.max(source.size(), 0), limit));
        for (T value : source) {
            check(result.size() < limit, code);
            result.add(Objects.requireNonNull(value));
        }
        return List.copyOf(result);
    }

    /**
     * Sorts the passed list in place, so it needs a mutable list, which derive supplies. distinct
     * then drops adjacent equal records, and the size is checked after de-duplication.
     */
    private static <T extends Comparable<? super T>> List<T> canonical(List<T> records) {
        records.sort(Comparator.naturalOrder());
        List<T> result = records.stream().distinct().toList();
        check(result.size() <= MAX_RECORDS, "OUTPUT_BUDGET");
        return result;
    }

    /**
     * The check runs before each insertion, so the list never exceeds MAX_RECORDS cells.
     */
    private static void add(List<CellRequirement> cells, CellRequirement requirement) {
        check(cells.size() < MAX_RECORDS, "OUTPUT_BUDGET");
        cells.add(requirement);
    }

    /**
     * Hashes the inputs, then the outputs. Plan records are sorted as strings so their list order
     * does not matter, and outputs go in canonical order. Reserves, terminals and patches
     * contribute only their own roots, in list order. Each record starts with a short type prefix
     * so records of different kinds cannot produce the same text.
     */
    private static String digest(String validationRoot, RoadCorridorPlanner.Plan plan,
                                 CorridorLimits limits,
                                 List<CellRequirement> cells,
                                 List<CrossSectionRequirement> crossSections,
                                 List<PortalRequirement> portals,
                                 List<EdgeRequirement> edges, List<BridgeSpanRequirement> bridges,
                                 List<BridgeEdgeReserve> bridgeEdgeReserves,
                                 List<RoadCorridorPlanner.SharedEndpointTerminal> sharedEndpointTerminals,
                                 List<RoadCorridorPlanner.SharedEndpointPatch> sharedEndpointPatches) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            put(digest, "dtc-cities:local-road-engineering:v13-shared-endpoint-abutment-patch");
            put(digest, validationRoot);
            put(digest, plan.candidateId());
            put(digest, plan.variant().name());
            put(digest, Double.toHexString(plan.cost()));
            putLimits(digest, limits);
            // The point count goes in before the points, so centerlines of different lengths
            // cannot hash as a shifted sequence.
            put(digest, Integer.toString(plan.centerline().size()));
            for (RoadCorridorPlanner.Point point : plan.centerline()) {
                put(digest, Double.toHexString(point.x()));
                put(digest, Double.toHexString(point.surfaceY()));
                put(digest, Double.toHexString(point.z()));
            }
            List<String> localRecords = new ArrayList<>();
            plan.surfaces().forEach(surface -> localRecords.add("s:" + surface.x()
                    + ":" + surface.z() + ":" + Double.toHexString(surface.surfaceY())
                    + ":" + surface.segment().name()));
            plan.interventions().forEach(intervention -> localRecords.add("i:"
                    + intervention.x() + ":" + intervention.minY() + ":"
                    + intervention.maxY() + ":" + intervention.z() + ":"
                    + intervention.action().name()));
            plan.protections().forEach(protection -> localRecords.add("p:"
                    + protection.x() + ":" + protection.minY() + ":"
                    + protection.maxY() + ":" + protection.z() + ":"
                    + protection.kind().name()));
            plan.spans().forEach(span -> localRecords.add("n:" + span.segment().name() + ":"
                    + span.firstStation() + ":" + span.lastStation() + ":"
                    + span.entryConnection() + ":" + span.exitConnection() + ":"
                    + Double.toHexString(span.length())));
            // Sorting the rendered strings puts all surface, intervention, protection and span
            // records in one order determined by their content.
            localRecords.stream().sorted().forEach(record -> put(digest, record));
            cells.forEach(cell -> put(digest, "c:" + cell.x() + ":" + cell.y() + ":"
                    + cell.z() + ":" + cell.role().name() + ":"
                    + cell.disposition().name() + ":" + cell.topHalfY()));
            crossSections.forEach(section -> put(digest, "x:" + section.station() + ":"
                    + section.segment().name() + ":" + section.vehicleSurfaceCells() + ":"
                    + section.pedestrianSurfaceCells() + ":" + section.fullSurfaceCells()));
            portals.forEach(portal -> put(digest, "o:" + portal.end().name() + ":"
                    + portal.spanFirstStation() + ":" + portal.connectionStation()));
            edges.forEach(edge -> put(digest, "e:" + edge.role().name() + ":"
                    + edge.station() + ":" + edge.side().name()));
            bridges.forEach(bridge -> put(digest, "b:" + bridge.firstStation() + ":"
                    + bridge.lastStation() + ":" + bridge.entryAbutmentStation() + ":"
                    + bridge.exitAbutmentStation() + ":" + bridge.supportRule().name() + ":"
                    + Double.toHexString(bridge.maximumClearSpan()) + ":"
                    + bridge.continuousSideGuardsRequired()));
            bridgeEdgeReserves.forEach(reserve -> put(digest, "edge-reserve:"
                    + reserve.rootSha256()));
            sharedEndpointTerminals.forEach(terminal -> put(digest, "shared-endpoint-terminal:"
                    + terminal.rootSha256()));
            sharedEndpointPatches.forEach(patch -> put(digest, "shared-endpoint-patch:"
                    + patch.rootSha256()));
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /**
     * Values go in a fixed order, integers in decimal and doubles in exact hex. The fill and
     * retaining blocks are added only when enabled or positive, each behind its own tag, so a
     * disabled feature adds nothing to the hash.
     */
    private static void putLimits(MessageDigest digest, CorridorLimits limits) {
        for (String value : List.of(
                Integer.toString(limits.roadWidth()), Integer.toString(limits.sidewalkWidth()),
                Integer.toString(limits.clearance()), Integer.toString(limits.foundationDepth()),
                Integer.toString(limits.bridgeDeckThickness()),
                Double.toHexString(limits.maxGrade()), Double.toHexString(limits.maxGradeChange()),
                Double.toHexString(limits.minCurveRadius()),
                Double.toHexString(limits.maxCurveChange()), Double.toHexString(limits.maxSampleGap()),
                Integer.toString(limits.maxOpenCutDepth()), Double.toHexString(limits.maxOpenCutLength()),
                Integer.toString(limits.maxFillDepth()), Integer.toString(limits.minTunnelCover()),
                Integer.toString(limits.tunnelSideMass()), Double.toHexString(limits.minTunnelLength()),
                Double.toHexString(limits.maxTunnelLength()), Integer.toString(limits.maxPortalCutDepth()),
                Double.toHexString(limits.maxPortalLength()),
                Double.toHexString(limits.maxUnsupportedBridgeSpan()),
                Integer.toString(limits.minBridgeDrop()), Integer.toString(limits.waterFreeboard()))) {
            put(digest, value);
        }
        if (limits.fillLimits().enabled()) {
            RoadFillLimits fill = limits.fillLimits();
            put(digest, "finite-fill-v1");
            for (int value : new int[] {fill.maxDepth(), fill.sectionSpanBlocks(),
                    fill.maxSectionArea(), fill.maxSectionVolume(), fill.maxTotalVolume(),
                    fill.maxExposedHeight()}) put(digest, Integer.toString(value));
        }
        if (limits.maxRetainingHeight() > 0) {
            put(digest, "finite-retaining-v1");
            put(digest, Integer.toString(limits.maxRetainingHeight()));
        }
    }

    /**
     * The zero byte after each UTF-8 value keeps neighbouring values apart: "ab" then "c" hashes
     * differently from "a" then "bc".
     */
    private static void put(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    private static int floor(double value) {
        return (int) StrictMath.floor(value);
    }

    /**
     * Widening to long avoids Math.abs(Integer.MIN_VALUE), which stays negative in int and would
     * pass the test.
     */
    private static void requireCoordinate(int value) {
        if (Math.abs((long) value) > 30_000_000L) {
            throw new IllegalArgumentException("Engineering coordinate is out of bounds");
        }
    }

    /**
     * Every validation in this class goes through here, so the code string becomes the Failure
     * code of a REJECTED result.
     */
    private static void check(boolean condition, String code) {
        if (!condition) throw new Rejected(code);
    }

    /**
     * Suppression and stack trace capture are turned off, which makes throwing it cheap; only the
     * message, which is the failure code, is used.
     */
    private static final class Rejected extends RuntimeException {
        Rejected(String code) {
            super(code, null, false, false);
        }
    }

    /**
     * Orders column keys by x, then z; used by the TreeMaps so owners, sides and bearings iterate
     * in a fixed order.
     */
    private static final Comparator<Xz> XZ_ORDER =
            Comparator.comparingInt(Xz::x).thenComparingInt(Xz::z);

    /**
     * Column key; record equality and hashing let it key both the HashMaps and the TreeMaps.
     */
    private record Xz(int x, int z) {}

    /**
     * Groups bridge edge columns per span and side. As a TreeMap key it orders by segment,
     * stations, connections, length and then side; as a HashMap key in boundStations it relies on
     * record equality.
     */
    private record SpanSideKey(RoadCorridorPlanner.Span span, RoadCorridorPlanner.BridgeSide side)
            implements Comparable<SpanSideKey> {
        private SpanSideKey {
            Objects.requireNonNull(span);
            Objects.requireNonNull(side);
        }

        @Override
        public int compareTo(SpanSideKey other) {
            int result = span.segment().compareTo(other.span.segment());
            if (result == 0) result = Integer.compare(span.firstStation(), other.span.firstStation());
            if (result == 0) result = Integer.compare(span.lastStation(), other.span.lastStation());
            if (result == 0) result = Integer.compare(span.entryConnection(), other.span.entryConnection());
            if (result == 0) result = Integer.compare(span.exitConnection(), other.span.exitConnection());
            if (result == 0) result = Double.compare(span.length(), other.span.length());
            return result == 0 ? side.compareTo(other.side) : result;
        }
    }
}
