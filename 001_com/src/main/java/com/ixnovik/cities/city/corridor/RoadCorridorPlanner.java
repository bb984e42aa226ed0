/*
 * Plans road corridors over a block terrain and checks them column by column. choose sorts the
 * candidate centerlines by variant and ID and runs each through evaluate. evaluate reads the
 * terrain through a Probe, which caches reads, counts them against budgets and enforces the access
 * policy. It gives each station a segment kind, then records writes (Intervention) and keep-out
 * intervals (Protection) for every cell. The cheapest plan of the first variant that succeeds is
 * returned, wrapped with SHA-256 roots of its geometry and of its terrain, access, limits and
 * endpoint inputs. The shared-endpoint helpers compare a bridge plan with a surface road that ends
 * at the same point and bundle the matching evidence into a SharedEndpointConstruction; a later
 * choose call with that bundle must rebuild the same bridge and hand the matched columns over to
 * the road.
 */
package com.ixnovik.cities.city.corridor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.EnumMap;
import java.util.Collection;

/**
 * Planning types and checks for road corridors.
 */
public final class RoadCorridorPlanner {
    /**
     * Upper bound on incident arms per endpoint approach; rasterizedEndpointApproachStrip enforces
     * the same limit of 32 with a literal, so the two must change together.
     */
    public static final int MAX_ENDPOINT_APPROACH_INCIDENT_ARMS = 32;

    private RoadCorridorPlanner() {}

    /**
     * Declaration order is behaviour. choose sorts candidates by it and stops after the first
     * variant that yields a plan. evaluate and resolvePortals compare ordinals, so only TUNNEL and
     * BRIDGE may hold tunnel segments or portals, while CONTOUR and SWITCHBACK reject deep cuts.
     */
    public enum Variant {
        CONTOUR,
        SWITCHBACK,
        TUNNEL,
        BRIDGE
    }

    /**
     * Column classification from the terrain. The probe rejects UNKNOWN as UNKNOWN_TERRAIN. With
     * finite fill limits, RAVINE or DEPRESSION with a fill depth of at least minBridgeDrop counts
     * as a major ravine, and a bridge candidate outside an endpoint landing must span it.
     */
    public enum Feature {
        LAND,
        RIVER,
        RAVINE,
        DEPRESSION,
        UNKNOWN
    }

    /**
     * Per-block reading. SOLID and BEARING both count as solid for tunnel mass and solid
     * substrates. Only BEARING satisfies the support and bearing checks. A FLUID cell blocks any
     * write, and the probe rejects UNKNOWN.
     */
    public enum Cell {
        AIR,
        SOLID,
        BEARING,
        FLUID,
        UNKNOWN
    }

    /**
     * Kind given to each centerline station by evaluate. The surface helper treats SURFACE and
     * OPEN_CUT as road on grade. Spans are built from runs of BRIDGE, or from runs of TUNNEL and
     * PORTAL together. DEEP_CUT only exists before resolvePortals turns it into PORTAL or rejects
     * it.
     */
    public enum Segment {
        SURFACE,
        OPEN_CUT,
        PORTAL,
        TUNNEL,
        BRIDGE,
        DEEP_CUT
    }

    /**
     * Kind of each planned write. Shared-endpoint checks look for exact intervals carrying these
     * actions, and bindBridgeEdgeActions looks for the two BRIDGE_EDGE base actions. Giving an
     * existing action a new meaning therefore changes which writes match.
     */
    public enum Action {
        SURFACE,
        CLEARANCE,
        EXCAVATION,
        FILL,
        FOUNDATION,
        BRIDGE_DECK,
        ABUTMENT,
        BRIDGE_EDGE_DECK,
        BRIDGE_EDGE_ABUTMENT,
        BRIDGE_EDGE_GUARD,
        LOCAL_DECK
    }

    /**
     * Why an interval must stay untouched. ROOF and SIDE_MASS surround tunnels, FLOW marks the
     * void under a deck, and the two support kinds mark the blocks that a footing or abutment
     * rests on.
     */
    public enum ProtectionKind {
        ROOF,
        SIDE_MASS,
        ABUTMENT_SUPPORT,
        FLOW,
        FOUNDATION_SUPPORT
    }

    /**
     * Each stage value is fixed by type: Candidate reports PLANNED_CANDIDATE, Plan reports
     * GEOMETRY_CHECKED and ValidatedPlan reports VALIDATED_CORRIDOR.
     */
    public enum Stage {
        PLANNED_CANDIDATE,
        GEOMETRY_CHECKED,
        VALIDATED_CORRIDOR
    }

    /**
     * Plan.openGates returns every constant, so every plan reports all of these gates as open.
     */
    public enum OpenGate {
        NATIVE_MATERIALIZATION,
        MATERIAL_COLLISIONS,
        SIDE_GUARDS,
        NETWORK_CONNECTIONS,
        WORLD_ACCEPTANCE
    }

    /** Route coordinate in block units. */
    public record Point(double x, double surfaceY, double z) {
        /**
         * Rejects NaN, infinity and horizontal coordinates beyond 30,000,000 in magnitude.
         * surfaceY has no range check here; geometry later bounds it against the corridor limits.
         */
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(surfaceY) || !Double.isFinite(z)
                    || Math.abs(x) > 30_000_000.0 || Math.abs(z) > 30_000_000.0) {
                throw new IllegalArgumentException("Invalid corridor coordinate");
            }
            // Normalizes negative zero.
            if (x == 0.0D) {
                // x == 0.0 is also true for -0.0, so this assignment turns -0.0 into +0.0. Record
                // equality compares double components the way Double.compare does, which tells the
                // two zeros apart, and toString would print -0.0 into the hashed roots.
                x = 0.0D;
            }
            if (surfaceY == 0.0D) {
                surfaceY = 0.0D;
            }
            if (z == 0.0D) {
                z = 0.0D;
            }
        }
    }


    /**
     * One cell of an endpoint cross-section.
     */
    public record CrossSectionCell(int x, int z) implements Comparable<CrossSectionCell> {
        /**
         * The casts to long matter: Math.abs(Integer.MIN_VALUE) stays negative as an int and would
         * slip past the check, but as a long it becomes 2147483648 and is rejected.
         */
        public CrossSectionCell {
            if (Math.abs((long) x) > 30_000_000L || Math.abs((long) z) > 30_000_000L) {
                throw new IllegalArgumentException("Invalid cross-section coordinate");
            }
        }

        /**
         * Orders by x, then z. The TreeSet in canonicalCrossSectionCells and the sorted outputs of
         * the rasterizing methods depend on this order.
         */
        @Override
        public int compareTo(CrossSectionCell other) {
            int byX = Integer.compare(x, other.x);
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

    /**
     * Travel and engineering strips at a corridor endpoint. The retaining halo
     * must be exactly the engineering cells minus the travel cells.
     */
    public record EndpointApproachStrip(List<CrossSectionCell> travelCells,
                                        List<CrossSectionCell> engineeringCells,
                                        List<CrossSectionCell> retainingHaloCells) {
        /**
         * Each list is first sorted and deduplicated, so the stored lists are the same whatever
         * the input order. Then the engineering cells must contain every travel cell, and the halo
         * must equal engineering minus travel as a set. Example: engineering {(0,0),(0,1),(0,2)}
         * with travel {(0,1)} accepts only the halo {(0,0),(0,2)}.
         */
        public EndpointApproachStrip {
            travelCells = canonicalCrossSectionCells(travelCells, "travel cells");
            engineeringCells = canonicalCrossSectionCells(engineeringCells, "engineering cells");
            retainingHaloCells = canonicalCrossSectionCells(retainingHaloCells, "retaining halo cells");
            if (!Set.copyOf(engineeringCells).containsAll(travelCells)) {
                throw new IllegalArgumentException("Endpoint engineering strip does not contain its travel strip");
            }
            TreeSet<CrossSectionCell> expectedHalo = new TreeSet<>(engineeringCells);
            expectedHalo.removeAll(travelCells);
            if (!expectedHalo.equals(Set.copyOf(retainingHaloCells))) {
                throw new IllegalArgumentException("Endpoint retaining halo is not the exact difference");
            }
        }
    }

    /**
     * Required ends of a route. geometry rejects a candidate with ENDPOINT_DRIFT when its first or
     * last point differs from these by 1e-7 or more, horizontally or in surfaceY.
     */
    public record Connection(Point start, Point end) {
        public Connection {
            Objects.requireNonNull(start);
            Objects.requireNonNull(end);
        }
    }

    /**
     * One proposed route. The ID must be non-blank and at most 256 characters, and choose throws
     * when two candidates share one. List.copyOf makes the centerline unmodifiable and throws on a
     * null list or a null point.
     */
    public record Candidate(String id, Variant variant, List<Point> centerline) {
        public Candidate {
            if (id == null || id.isBlank() || id.length() > 256) {
                throw new IllegalArgumentException("Missing candidate ID");
            }
            Objects.requireNonNull(variant);
            centerline = List.copyOf(centerline);
        }

        public Stage stage() {
            return Stage.PLANNED_CANDIDATE;
        }
    }

    /**
     * Terrain summary for one x,z: top ground block, top fluid block and a feature. When fluid is
     * present it must lie strictly above the ground. Example: groundY 60 accepts fluidTopY 61 or
     * higher, or NO_FLUID.
     */
    public record Column(int groundY, int fluidTopY, Feature feature) {
        /**
         * Sentinel for a dry column. Tests of the form y <= fluidTopY are false for every y, so
         * the void loops then expect AIR above the ground.
         */
        public static final int NO_FLUID = Integer.MIN_VALUE;

        public Column {
            Objects.requireNonNull(feature);
            if (fluidTopY != NO_FLUID && fluidTopY <= groundY) {
                throw new IllegalArgumentException("Fluid below ground");
            }
        }
    }

    /**
     * Terrain source. evaluate reaches it only through Probe, which caches each answer, checks the
     * access policy first, and rejects null, UNKNOWN or out-of-range results.
     */
    public interface TerrainProbe {
        Column column(int x, int z);

        Cell cell(int x, int y, int z);
    }

    /**
     * Terrain probe bound to a SHA-256 terrain root.
     */
    public interface BoundTerrainProbe extends TerrainProbe {
        /**
         * validationRoot accepts only 64 lowercase hex characters here. choose copies the value
         * into the validated plan, and the shared-endpoint helpers require both plans to carry
         * equal, non-null terrain roots.
         */
        String terrainRootSha256();
    }

    /**
     * Permissions checked per column and per cell. Probe rejects a denied read as
     * PROTECTED_READ_VOLUME before touching the terrain; add rejects a denied write as
     * PROTECTED_WRITE_VOLUME for every block of the interval.
     */
    public interface AccessPolicy {
        boolean mayReadColumn(int x, int z);

        boolean mayReadCell(int x, int y, int z);

        boolean mayWriteCell(int x, int y, int z);
    }

    /**
     * Access policy bound to a SHA-256 access root.
     */
    public interface BoundAccessPolicy extends AccessPolicy {
        /**
         * Needs the same 64 lowercase hex form as the terrain root; it is hashed into the
         * validation root just after the terrain root.
         */
        String accessRootSha256();
    }

    /**
     * Bound access policy that may defer the start or end retaining cap to a
     * network union.
     */
    public interface BoundNetworkUnionAccessPolicy extends BoundAccessPolicy {
        /**
         * Must match [a-z0-9_.-]+:[a-z0-9_./-]+ and be at most 224 characters. choose then
         * evaluates only candidates whose IDs begin with this value followed by a slash.
         */
        String deferredRequestId();

        /**
         * When true, FillLedger.validateEdges skips the retaining-edge check for outward steps
         * from the start row's cells. The flag is hashed into the validation root.
         */
        boolean deferStartRetainingCapToNetworkUnion();

        /**
         * Same as the start flag, for the cross-section at the last centerline station.
         */
        boolean deferEndRetainingCapToNetworkUnion();
    }

    /**
     * Non-negative construction landing runs at the start and end of a corridor.
     */
    public record EndpointConstructionLanding(double startRun, double endRun) {
        public static final EndpointConstructionLanding NONE = new EndpointConstructionLanding(0.0, 0.0);

        /**
         * Runs are distances along the centerline, measured from each end. In evaluate, stations
         * within startRun of the start or within endRun of the end count as a landing, where a
         * major ravine alone does not force a bridge.
         */
        public EndpointConstructionLanding {
            if (!Double.isFinite(startRun) || !Double.isFinite(endRun) || startRun < 0.0 || endRun < 0.0) {
                throw new IllegalArgumentException("Invalid endpoint construction landing");
            }
            if (startRun == 0.0) startRun = 0.0;
            if (endRun == 0.0) endRun = 0.0;
        }

        /**
         * Active when either run is positive; negative runs were rejected above, so this is the
         * same as having a non-zero run.
         */
        public boolean active() {
            return startRun != 0.0 || endRun != 0.0;
        }
    }

    /**
     * One planned write over the closed interval minY..maxY of column x,z. Unlike Protection there
     * is no order check; add skips empty intervals before it creates one.
     */
    public record Intervention(int x, int minY, int maxY, int z, Action action) {}

    /**
     * Closed interval in one column that no planned write may overlap. evaluate rejects
     * SELF_PROTECTION_CONFLICT when one does, and withAdditionalProtections throws.
     */
    public record Protection(int x, int minY, int maxY, int z, ProtectionKind kind) {
        public Protection {
            if (minY > maxY) {
                throw new IllegalArgumentException("Empty protection interval");
            }
            Objects.requireNonNull(kind, "protection kind");
        }
    }

    /**
     * Output of evaluate. The lists are copied unmodifiable. Every field, in toString form, feeds
     * planGeometryRoot, so order matters: evaluate sorts writes and protections, and it keeps
     * surfaces in x,z order.
     */
    public record Plan(
            String candidateId,
            Variant variant,
            List<Point> centerline,
            List<Surface> surfaces,
            List<Intervention> interventions,
            List<Protection> protections,
            List<Span> spans,
            double cost
    ) {
        public Plan {
            centerline = List.copyOf(centerline);
            surfaces = List.copyOf(surfaces);
            interventions = List.copyOf(interventions);
            protections = List.copyOf(protections);
            spans = List.copyOf(spans);
        }

        public Stage stage() {
            return Stage.GEOMETRY_CHECKED;
        }

        public Set<OpenGate> openGates() {
            return Set.of(OpenGate.values());
        }
    }

    /**
     * Private column key ordered by x, then z. TreeMaps and TreeSets keyed by it give the fixed
     * iteration order that the hashed roots and the tie-breaks rely on.
     */
    private record Xz(int x, int z) implements Comparable<Xz> {
        @Override
        public int compareTo(Xz other) {
            int byX = Integer.compare(x, other.x);
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

    /**
     * Evidence that a bridge abutment edge column at a shared endpoint is rebuilt by the road
     * plan: same body height, contiguous fills, surface, clearance and a foundation block. Only
     * sharedEndpointTerminal builds one. The root hashes every field in a fixed order, so changing
     * any field changes the root.
     */
    public static final class SharedEndpointTerminal {
        private final String bridgeLinkId;
        private final String providerLinkId;
        private final String sharedNodeId;
        private final String root;
        private final Point sharedEndpoint;
        private final ValidatedPlan originalBridge;
        private final ValidatedPlan provider;
        private final BridgeEdgeColumn edge;
        private final Surface providerSurface;
        private final Intervention providerSurfaceWrite;
        private final Intervention providerClearance;
        private final List<Intervention> providerSupport;
        private final Protection providerBearing;

        private SharedEndpointTerminal(String bridgeLinkId, String providerLinkId, String sharedNodeId,
                Point sharedEndpoint, ValidatedPlan originalBridge, ValidatedPlan provider, BridgeEdgeColumn edge,
                Surface providerSurface, Intervention providerSurfaceWrite, List<Intervention> providerSupport,
                Intervention providerClearance, Protection providerBearing) {
            this.bridgeLinkId = bridgeLinkId;
            this.providerLinkId = providerLinkId;
            this.sharedNodeId = sharedNodeId;
            this.sharedEndpoint = sharedEndpoint;
            this.originalBridge = originalBridge;
            this.provider = provider;
            this.edge = edge;
            this.providerSurface = providerSurface;
            this.providerSurfaceWrite = providerSurfaceWrite;
            this.providerSupport = List.copyOf(providerSupport);
            this.providerClearance = providerClearance;
            this.providerBearing = providerBearing;
            // sharedRoot hashes these parts in order with zero-byte separators. Here the
            // validation root comes before the geometry root for each plan, while
            // SharedEndpointSupport uses the opposite order, so the part lists cannot be swapped.
            root = RoadCorridorPlanner.sharedRoot(List.of("shared-endpoint-terminal:v1", bridgeLinkId,
                    providerLinkId, sharedNodeId, sharedEndpoint.toString(), originalBridge.validationRootSha256(),
                    originalBridge.geometryRootSha256(), provider.validationRootSha256(), provider.geometryRootSha256(),
                    edge.toString(), providerSurface.toString(), providerSurfaceWrite.toString(),
                    providerSupport.toString(), providerClearance.toString(), providerBearing.toString()));
        }

        public String bridgeLinkId() {
            return bridgeLinkId;
        }

        public String providerLinkId() {
            return providerLinkId;
        }

        public String sharedNodeId() {
            return sharedNodeId;
        }

        public Point sharedEndpoint() {
            return sharedEndpoint;
        }

        public ValidatedPlan originalBridge() {
            return originalBridge;
        }

        public ValidatedPlan provider() {
            return provider;
        }

        public BridgeEdgeColumn edge() {
            return edge;
        }

        public Surface providerSurface() {
            return providerSurface;
        }

        public Intervention providerSurfaceWrite() {
            return providerSurfaceWrite;
        }

        public List<Intervention> providerSupport() {
            return providerSupport;
        }

        public Intervention providerClearance() {
            return providerClearance;
        }

        public Protection providerBearing() {
            return providerBearing;
        }

        public String rootSha256() {
            return root;
        }
    }

    /**
     * Evidence that a bridge ABUTMENT write at a shared endpoint is matched in its column by the
     * road's fill, surface, clearance and foundation block. evaluate later drops the abutment
     * write and checks this column against the terrain.
     */
    public static final class SharedEndpointSupport {
        private final String bridgeLinkId;
        private final String providerLinkId;
        private final String sharedNodeId;
        private final String root;
        private final Point sharedEndpoint;
        private final ValidatedPlan originalBridge;
        private final ValidatedPlan provider;
        private final Surface surface;
        private final Intervention originalAbutment;
        private final Intervention providerFill;
        private final Intervention providerClearance;
        private final Protection providerBearing;

        private SharedEndpointSupport(String bridgeLinkId, String providerLinkId, String sharedNodeId,
                Point sharedEndpoint, ValidatedPlan originalBridge, ValidatedPlan provider, Surface surface,
                Intervention originalAbutment, Intervention providerFill, Intervention providerClearance,
                Protection providerBearing) {
            this.bridgeLinkId = bridgeLinkId;
            this.providerLinkId = providerLinkId;
            this.sharedNodeId = sharedNodeId;
            this.sharedEndpoint = sharedEndpoint;
            this.originalBridge = originalBridge;
            this.provider = provider;
            this.surface = surface;
            this.originalAbutment = originalAbutment;
            this.providerFill = providerFill;
            this.providerClearance = providerClearance;
            this.providerBearing = providerBearing;
            root = RoadCorridorPlanner.sharedRoot(List.of("shared-endpoint-support:v1", bridgeLinkId,
                    providerLinkId, sharedNodeId, sharedEndpoint.toString(), originalBridge.geometryRootSha256(),
                    originalBridge.validationRootSha256(), provider.geometryRootSha256(),
                    provider.validationRootSha256(), surface.toString(), originalAbutment.toString(),
                    providerFill.toString(), providerClearance.toString(), providerBearing.toString()));
        }

        public String bridgeLinkId() {
            return bridgeLinkId;
        }

        public String providerLinkId() {
            return providerLinkId;
        }

        public String sharedNodeId() {
            return sharedNodeId;
        }

        public Point sharedEndpoint() {
            return sharedEndpoint;
        }

        public ValidatedPlan originalBridge() {
            return originalBridge;
        }

        public ValidatedPlan provider() {
            return provider;
        }

        public Surface surface() {
            return surface;
        }

        public Intervention originalAbutment() {
            return originalAbutment;
        }

        public Intervention providerFill() {
            return providerFill;
        }

        public Intervention providerClearance() {
            return providerClearance;
        }

        public Protection providerBearing() {
            return providerBearing;
        }

        public String rootSha256() {
            return root;
        }
    }

    /**
     * Checks that a bridge abutment at an endpoint shared with a surface road is
     * matched by that road's fill, surface, clearance and foundation support.
     * Empty when any part of that match is missing.
     */
    public static Optional<SharedEndpointSupport> sharedEndpointSupport(String bridgeLinkId, String providerLinkId,
            String sharedNodeId, Point sharedEndpoint, ValidatedPlan originalBridge, ValidatedPlan provider,
            Intervention abutment, CorridorLimits limits) {
        // Each identity must look like scope:name in lowercase and be at most 224 characters; a
        // malformed one throws, while a mismatch below returns empty.
        for (String id : List.of(bridgeLinkId, providerLinkId, sharedNodeId)) {
            if (id.length() > 224 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("Invalid shared support identity");
            }
        }
        // Null plans throw here, before the eligibility checks.
        Plan bridgePlan = Objects.requireNonNull(originalBridge).plan();
        Plan providerPlan = Objects.requireNonNull(provider).plan();
        // Eligible only when the links differ and the bridge plan is a BRIDGE variant. Neither
        // plan may already carry a construction. The road must be CONTOUR or SWITCHBACK with no
        // bridge or tunnel spans, and both plans must share a non-null terrain root. The abutment
        // must be an ABUTMENT write of the bridge, and the road must start or end at the shared
        // endpoint.
        if (bridgeLinkId.equals(providerLinkId)
                || bridgePlan.variant() != Variant.BRIDGE
                || originalBridge.sharedEndpointConstruction().active()
                || provider.sharedEndpointConstruction().active()
                || (providerPlan.variant() != Variant.CONTOUR && providerPlan.variant() != Variant.SWITCHBACK)
                || providerPlan.spans().stream()
                        .anyMatch(span -> span.segment() == Segment.BRIDGE || span.segment() == Segment.TUNNEL)
                || originalBridge.terrainRoot == null
                || !originalBridge.terrainRoot.equals(provider.terrainRoot)
                || abutment.action() != Action.ABUTMENT
                || !bridgePlan.interventions().contains(abutment)
                || !(same(providerPlan.centerline().getFirst(), sharedEndpoint)
                        || same(providerPlan.centerline().getLast(), sharedEndpoint))) {
            return Optional.empty();
        }
        // Index of the endpoint on the bridge centerline: 0 at its start, the last index at its
        // end, -1 otherwise. Example: a 12-point centerline that ends there gives 11.
        int station = same(bridgePlan.centerline().getFirst(), sharedEndpoint) ? 0
                : same(bridgePlan.centerline().getLast(), sharedEndpoint) ? bridgePlan.centerline().size() - 1 : -1;
        // The station must be the entry or exit connection of a bridge span. The abutment's column
        // must also lie in that station's road-width cross-section.
        if (station < 0
                || bridgePlan.spans().stream().noneMatch(span -> span.segment() == Segment.BRIDGE
                        && (span.entryConnection() == station || span.exitConnection() == station))
                || !crossSection(bridgePlan.centerline(), station, limits.totalWidth(), 0)
                        .contains(new Xz(abutment.x(), abutment.z()))) {
            return Optional.empty();
        }
        // Takes the first bridge surface in the abutment's column; evaluate keeps one surface per
        // column, so at most one is expected.
        Surface surface = bridgePlan.surfaces().stream()
                .filter(candidate -> candidate.x() == abutment.x() && candidate.z() == abutment.z())
                .findFirst().orElse(null);
        // The surface must be a full block (not a lower slab) on a surface or open-cut station,
        // with its body directly on top of the abutment, and the road must hold an identical
        // surface. Example: abutment maxY 63 needs bodyY 64.
        if (surface == null || surface.isLowerSlab() || !surface(surface.segment())
                || surface.bodyY() != abutment.maxY() + 1 || !providerPlan.surfaces().contains(surface)) {
            return Optional.empty();
        }
        // Builds the four items the road must contain. Example: abutment 60..63, bodyY 64 and
        // clearance 4 give fill 60..63, surface 64..64, clearance 65..68 and a FOUNDATION_SUPPORT
        // block at 59.
        Intervention providerFill = new Intervention(abutment.x(), abutment.minY(), abutment.maxY(), abutment.z(),
                Action.FILL);
        Intervention providerSurfaceWrite = new Intervention(surface.x(), surface.bodyY(), surface.bodyY(),
                surface.z(), Action.SURFACE);
        Intervention providerClearance = new Intervention(surface.x(), surface.bodyY() + 1,
                surface.bodyY() + limits.clearance(), surface.z(), Action.CLEARANCE);
        Protection providerBearing = new Protection(surface.x(), providerFill.minY() - 1, providerFill.minY() - 1,
                surface.z(), ProtectionKind.FOUNDATION_SUPPORT);
        // The road must hold all four items. The bridge must also hold the same surface and
        // clearance writes, plus an ABUTMENT_SUPPORT protection in that column whose top equals
        // the bearing block's height.
        if (providerPlan.interventions().contains(providerFill)
                && providerPlan.interventions().contains(providerSurfaceWrite)
                && providerPlan.interventions().contains(providerClearance)
                && providerPlan.protections().contains(providerBearing)
                && bridgePlan.interventions().contains(providerSurfaceWrite)
                && bridgePlan.interventions().contains(providerClearance)
                && bridgePlan.protections().stream()
                        .anyMatch(support -> support.x() == surface.x() && support.z() == surface.z()
                                && support.kind() == ProtectionKind.ABUTMENT_SUPPORT
                                && support.maxY() == providerBearing.maxY())) {
            return Optional.of(new SharedEndpointSupport(bridgeLinkId, providerLinkId, sharedNodeId, sharedEndpoint,
                    originalBridge, provider, surface, abutment, providerFill, providerClearance, providerBearing));
        }
        return Optional.empty();
    }

    /**
     * One column of a shared-endpoint patch. It records what the original bridge wrote there
     * (surface, edge column, writes and any FLOW protection to hand over) and what the road
     * provides instead. originalSurface and originalEdge may be null, hence String.valueOf in the
     * root.
     */
    public static final class SharedEndpointPatchColumn {
        private final Surface originalSurface;
        private final Surface providerSurface;
        private final BridgeEdgeColumn originalEdge;
        private final Intervention providerFill;
        private final Intervention providerSurfaceWrite;
        private final Intervention providerClearance;
        private final Protection providerBearing;
        private final List<Intervention> originalWrites;
        private final List<Protection> transferredProtections;
        private final String root;

        private SharedEndpointPatchColumn(Surface originalSurface, BridgeEdgeColumn originalEdge,
                Surface providerSurface, Intervention providerFill, Intervention providerSurfaceWrite,
                Intervention providerClearance, Protection providerBearing, List<Intervention> originalWrites,
                List<Protection> transferredProtections) {
            this.originalSurface = originalSurface;
            this.originalEdge = originalEdge;
            this.providerSurface = providerSurface;
            this.providerFill = providerFill;
            this.providerSurfaceWrite = providerSurfaceWrite;
            this.providerClearance = providerClearance;
            this.providerBearing = providerBearing;
            this.originalWrites = List.copyOf(originalWrites);
            this.transferredProtections = List.copyOf(transferredProtections);
            root = RoadCorridorPlanner.sharedRoot(List.of("shared-endpoint-patch-column:v2",
                    String.valueOf(originalSurface), String.valueOf(originalEdge), providerSurface.toString(),
                    providerFill.toString(), providerSurfaceWrite.toString(), providerClearance.toString(),
                    providerBearing.toString(), originalWrites.toString(), this.transferredProtections.toString()));
        }

        public Surface originalSurface() {
            return originalSurface;
        }

        public BridgeEdgeColumn originalEdge() {
            return originalEdge;
        }

        public Surface providerSurface() {
            return providerSurface;
        }

        public Intervention providerFill() {
            return providerFill;
        }

        public Intervention providerSurfaceWrite() {
            return providerSurfaceWrite;
        }

        public Intervention providerClearance() {
            return providerClearance;
        }

        public Protection providerBearing() {
            return providerBearing;
        }

        public List<Intervention> originalWrites() {
            return originalWrites;
        }

        public List<Protection> transferredProtections() {
            return transferredProtections;
        }

        public String rootSha256() {
            return root;
        }
    }
  /**
   * Four edge-sharing neighbours in x-then-z order. Flood fills and edge connectivity use them, so
   * diagonal contact never connects columns.
   */
  private static final int[][] CARDINAL_NEIGHBORS = { { -1, 0 }, { 0, -1 }, { 0, 1 }, { 1, 0 } };

  /**
   * Road columns near a shared endpoint that take over from the bridge, split into plain columns
   * and anchor columns. The root hashes each column's own root in list order; sharedEndpointPatch
   * fixes that order by walking a TreeSet of coordinates.
   */
  public static final class SharedEndpointPatch {
    private final String bridgeLinkId;
    private final String providerLinkId;
    private final String sharedNodeId;
    private final String root;
    private final Point sharedEndpoint;
    private final ValidatedPlan originalBridge;
    private final ValidatedPlan provider;
    private final int junctionRadius;
    private final List<SharedEndpointPatchColumn> columns;
    private final List<CrossSectionCell> anchorColumns;
    private final List<SharedEndpointPatchColumn> anchorEvidence;

    private SharedEndpointPatch(String bridgeLinkId, String providerLinkId,
        String sharedNodeId, Point sharedEndpoint, ValidatedPlan originalBridge,
        ValidatedPlan provider, int junctionRadius,
        List<SharedEndpointPatchColumn> columns, List<SharedEndpointPatchColumn> anchors) {
      this.bridgeLinkId = bridgeLinkId;
      this.providerLinkId = providerLinkId;
      this.sharedNodeId = sharedNodeId;
      this.sharedEndpoint = sharedEndpoint;
      this.originalBridge = originalBridge;
      this.provider = provider;
      this.junctionRadius = junctionRadius;
      this.columns = List.copyOf(columns);
      this.anchorEvidence = List.copyOf(anchors);
      // Anchor positions come from the road surface of each anchor column, in the same order as
      // the anchor evidence.
      this.anchorColumns = anchors.stream()
          .map(column -> new CrossSectionCell(column.providerSurface().x(),
              column.providerSurface().z()))
          .toList();
      // Identity, junction radius and both plans' roots come first, then every plain column root,
      // then every anchor column root.
      var parts = new ArrayList<String>(List.of(
          "shared-endpoint-patch:v2", bridgeLinkId, providerLinkId, sharedNodeId,
          sharedEndpoint.toString(), Integer.toString(junctionRadius),
          originalBridge.geometryRootSha256(), originalBridge.validationRootSha256(),
          provider.geometryRootSha256(), provider.validationRootSha256()));
      columns.forEach(column -> parts.add(column.rootSha256()));
      anchors.forEach(column -> parts.add(column.rootSha256()));
      this.root = sharedRoot(parts);
    }

    public String bridgeLinkId() { return bridgeLinkId; }
    public String providerLinkId() { return providerLinkId; }
    public String sharedNodeId() { return sharedNodeId; }
    public Point sharedEndpoint() { return sharedEndpoint; }
    public ValidatedPlan originalBridge() { return originalBridge; }
    public ValidatedPlan provider() { return provider; }
    public int junctionRadius() { return junctionRadius; }
    public List<SharedEndpointPatchColumn> columns() { return columns; }
    public List<CrossSectionCell> anchorColumns() { return anchorColumns; }

    public String rootSha256() {
      return root;
    }
  }

  /**
   * Two patches may claim the same cell only when they name the same bridge link, node, endpoint
   * and junction radius with identical bridge roots, and every original and provider field of the
   * two columns is equal. The provider link and provider plan roots are not compared, so different
   * roads with identical writes at a cell agree.
   */
  public static boolean compatibleSharedEndpointColumns(SharedEndpointPatch first,
      SharedEndpointPatchColumn firstColumn, SharedEndpointPatch second,
      SharedEndpointPatchColumn secondColumn) {
    Objects.requireNonNull(first);
    Objects.requireNonNull(firstColumn);
    Objects.requireNonNull(second);
    Objects.requireNonNull(secondColumn);
    // Objects.equals covers original surfaces and edges, which may be null; the provider fields
    // are always non-null, so plain equals is used for them.
    return first.bridgeLinkId().equals(second.bridgeLinkId())
        && first.sharedNodeId().equals(second.sharedNodeId())
        && first.sharedEndpoint().equals(second.sharedEndpoint())
        && first.junctionRadius() == second.junctionRadius()
        && first.originalBridge().geometryRootSha256().equals(
            second.originalBridge().geometryRootSha256())
        && first.originalBridge().validationRootSha256().equals(
            second.originalBridge().validationRootSha256())
        && Objects.equals(firstColumn.originalSurface(), secondColumn.originalSurface())
        && Objects.equals(firstColumn.originalEdge(), secondColumn.originalEdge())
        && firstColumn.originalWrites().equals(secondColumn.originalWrites())
        && firstColumn.transferredProtections().equals(
            secondColumn.transferredProtections())
        && firstColumn.providerSurface().equals(secondColumn.providerSurface())
        && firstColumn.providerFill().equals(secondColumn.providerFill())
        && firstColumn.providerSurfaceWrite().equals(
            secondColumn.providerSurfaceWrite())
        && firstColumn.providerClearance().equals(
            secondColumn.providerClearance())
        && firstColumn.providerBearing().equals(
            secondColumn.providerBearing());
  }

  /**
   * Same as the full form, with no budget accounting and no diagnostic.
   */
  public static Optional<SharedEndpointPatch> sharedEndpointPatch(String bridgeNodeId,
      String providerNodeId, String sharedNodeId, Point sharedEndpoint,
      ValidatedPlan original, ValidatedPlan provider, CorridorLimits limits,
      int junctionRadius) {
    return sharedEndpointPatch(bridgeNodeId, providerNodeId, sharedNodeId,
        sharedEndpoint, original, provider, limits, junctionRadius, ignored -> {});
  }

  /**
   * Same as the full form, with a diagnostic that discards its message.
   */
  public static Optional<SharedEndpointPatch> sharedEndpointPatch(String bridgeNodeId,
      String providerNodeId, String sharedNodeId, Point sharedEndpoint,
      ValidatedPlan original, ValidatedPlan provider, CorridorLimits limits,
      int junctionRadius, LongConsumer budget) {
    return sharedEndpointPatch(bridgeNodeId, providerNodeId, sharedNodeId,
        sharedEndpoint, original, provider, limits, junctionRadius, budget,
        ignored -> {});
  }

  /**
   * Collects road surfaces within junctionRadius of the endpoint that sit over bridge deck, bridge
   * edges or abutments. It keeps those connected to an anchor at the bridge terminal, and each
   * kept column must pass positivePatchColumn. budget receives unit charges for the work so a
   * caller can stop it by throwing. diagnostic receives one bounded line for the first rejected
   * column.
   */
  public static Optional<SharedEndpointPatch> sharedEndpointPatch(String bridgeNodeId,
      String providerNodeId, String sharedNodeId, Point sharedEndpoint,
      ValidatedPlan original, ValidatedPlan provider, CorridorLimits limits,
      int junctionRadius, LongConsumer budget, Consumer<String> diagnostic) {
    Objects.requireNonNull(sharedEndpoint);
    Objects.requireNonNull(original);
    Objects.requireNonNull(provider);
    Objects.requireNonNull(limits);
    Objects.requireNonNull(budget);
    Objects.requireNonNull(diagnostic);
    // Charged before any check, so even an immediately rejected call costs one unit.
    budget.accept(1);
    for (var id : List.of(bridgeNodeId, providerNodeId, sharedNodeId))
      if (id.length() > 224 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
        throw new IllegalArgumentException("Invalid shared patch identity");
    // The radius is bounded to 1..48 blocks; anything else throws rather than returning empty.
    if (junctionRadius < 1 || junctionRadius > 48)
      throw new IllegalArgumentException("Shared patch junction bound");
    var originalPlan = original.plan();
    var providerPlan = provider.plan();
    // The same eligibility rules as sharedEndpointSupport. peek charges one unit per span that
    // anyMatch actually inspects, and short-circuiting stops the charges at the first bridge or
    // tunnel span.
    if (bridgeNodeId.equals(providerNodeId)
        || originalPlan.variant() != Variant.BRIDGE
        || original.sharedEndpointConstruction().active()
        || provider.sharedEndpointConstruction().active()
        || (providerPlan.variant() != Variant.CONTOUR
            && providerPlan.variant() != Variant.SWITCHBACK)
        || providerPlan.spans().stream().peek(span -> budget.accept(1))
            .anyMatch(span -> span.segment() == Segment.BRIDGE
                || span.segment() == Segment.TUNNEL)
        || original.terrainRoot == null
        || !original.terrainRoot.equals(provider.terrainRoot)
        || (!same(providerPlan.centerline().getFirst(), sharedEndpoint)
            && !same(providerPlan.centerline().getLast(), sharedEndpoint)))
      return Optional.empty();
    // 0 when the bridge starts at the endpoint, the last index when it ends there, -1 otherwise.
    int sharedStation = same(originalPlan.centerline().getFirst(), sharedEndpoint) ? 0
        : same(originalPlan.centerline().getLast(), sharedEndpoint)
            ? originalPlan.centerline().size() - 1 : -1;
    if (sharedStation < 0) return Optional.empty();
    // The endpoint station must be the entry or exit connection of some bridge span; spans
    // inspected are charged as above.
    if (originalPlan.spans().stream().peek(span -> budget.accept(1)).noneMatch(span ->
        span.segment() == Segment.BRIDGE && (span.entryConnection() == sharedStation
            || span.exitConnection() == sharedStation))) return Optional.empty();
    // Cells of the bridge cross-section at the shared station, two blocks wider than the road, so
    // the ring where edge columns sit is included; the rasterization work is charged to the
    // budget.
    Set<Xz> junction = Set.copyOf(crossSection(
        originalPlan.centerline(), sharedStation,
        limits.totalWidth() + 2, 0,
        new BridgeEdgeProjectionCounter(budget)));
    budget.accept(junction.size());
    // Indexes bridge surfaces by column. evaluate keeps one surface per column, so put does not
    // lose entries for a plan it produced.
    Map<Xz, Surface> originalSurfaces = new HashMap<>();
    originalPlan.surfaces().forEach(surface -> {
      budget.accept(1);
      originalSurfaces.put(new Xz(surface.x(), surface.z()), surface);
    });
    // Recomputes the bridge's exterior edge columns; if that fails it throws
    // IllegalArgumentException instead of returning empty.
    Map<Xz, BridgeEdgeColumn> originalEdges = new HashMap<>();
    for (var edge : validatedBridgeEdgeColumns(original, limits,
        new BridgeEdgeProjectionCounter(budget))) {
      budget.accept(1);
      // Two edge columns at one cell cannot be told apart, so the patch gives up.
      if (originalEdges.put(new Xz(edge.x(), edge.z()), edge) != null)
        return Optional.empty();
    }
    // Both plans' writes and the bridge's protections are grouped by column once, so each
    // candidate column looks them up in constant time.
    var originalWrites = interventionColumns(originalPlan.interventions(), budget);
    var providerWrites = interventionColumns(providerPlan.interventions(), budget);
    var originalProtections = protectionColumns(originalPlan.protections(), budget);
    budget.accept(providerPlan.protections().size());
    // Road protections are only tested for membership, so a set is enough.
    var providerProtections = Set.copyOf(providerPlan.protections());
    // A TreeMap keeps candidate columns in x,z order; the flood fill and the evidence order depend
    // on it.
    var components = new TreeMap<Xz, Surface>();
    var anchors = new TreeSet<Xz>();
    for (var surface : providerPlan.surfaces()) {
      budget.accept(1);
      var coordinate = new Xz(surface.x(), surface.z());
      // Distance from the column centre to the endpoint. Example: column (10,5) and endpoint
      // (10.5,7.5) give hypot(0,-2) = 2, inside any radius of 2 or more.
      if (StrictMath.hypot(coordinate.x() + .5 - sharedEndpoint.x(),
          coordinate.z() + .5 - sharedEndpoint.z()) > junctionRadius) continue;
      var originalSurface = originalSurfaces.get(coordinate);
      var originalEdge = originalEdges.get(coordinate);
      // An anchor lies in the terminal junction and either sits on a bridge surface of surface or
      // open-cut kind, or holds the abutment edge column at the shared station.
      boolean anchor = junction.contains(coordinate) && ((originalSurface != null
              && surface(originalSurface.segment()))
          || (originalEdge != null && originalEdge.abutment()
              && originalEdge.station() == sharedStation));
      // Columns over the deck itself: a bridge-segment surface, or a non-abutment edge column.
      boolean bridgeBody = (originalSurface != null
              && originalSurface.segment() == Segment.BRIDGE)
          || (originalEdge != null && !originalEdge.abutment());
      // && binds tighter than ||, so this is either any abutment edge column, or a surface or
      // open-cut bridge column holding an ABUTMENT write.
      boolean abutment = originalEdge != null && originalEdge.abutment()
          || (originalSurface != null && surface(originalSurface.segment())
              && originalWrites.getOrDefault(coordinate, List.of()).stream()
                  .peek(write -> budget.accept(1))
                  .anyMatch(write -> write.action() == Action.ABUTMENT));
      // Road columns that touch none of the three bridge parts are left out of the patch.
      if (!anchor && !bridgeBody && !abutment) continue;
      components.put(coordinate, surface);
      if (anchor) anchors.add(coordinate);
      // Exceeding maxColumns throws rather than returning empty.
      if (components.size() > limits.maxColumns())
        throw new IllegalArgumentException("Shared patch column budget");
    }
    // Without an anchor there is nothing to connect the patch to the bridge terminal.
    if (anchors.isEmpty()) return Optional.empty();
    budget.accept(anchors.size());
    // The seed is the anchor whose centre is closest to the endpoint, ties broken by x and then z,
    // so the choice is fixed for equal inputs.
    var seed = anchors.stream()
        .min(Comparator.comparingDouble((Xz value) -> StrictMath.hypot(
                value.x() + .5 - sharedEndpoint.x(),
                value.z() + .5 - sharedEndpoint.z()))
            .thenComparing(Comparator.naturalOrder()))
        .orElseThrow();
    // Flood fill from the anchor closest to the shared endpoint.
    var seen = new TreeSet<Xz>(Set.of(seed));
    var pending = new ArrayDeque<>(List.of(seed));
    // Breadth-first over cardinal neighbours limited to the components. seen ends as the connected
    // set, including any other anchors reached; components not reached from the seed are left out
    // without failing.
    while (!pending.isEmpty()) {
      budget.accept(1);
      var current = pending.removeFirst();
      for (var delta : CARDINAL_NEIGHBORS) {
        budget.accept(1);
        var next = new Xz(current.x() + delta[0], current.z() + delta[1]);
        if (components.containsKey(next) && seen.add(next)) pending.addLast(next);
      }
    }
    var plainEvidence = new ArrayList<SharedEndpointPatchColumn>();
    var anchorEvidence = new ArrayList<SharedEndpointPatchColumn>();
    // Walks the connected cells in x,z order. A single column without positive evidence fails the
    // whole patch.
    for (var coordinate : seen) {
      budget.accept(1);
      var evidence = positivePatchColumn(originalSurfaces.get(coordinate),
          originalEdges.get(coordinate), components.get(coordinate),
          originalWrites.getOrDefault(coordinate, List.of()),
          originalProtections.getOrDefault(coordinate, List.of()),
          providerWrites.getOrDefault(coordinate, List.of()), providerProtections,
          sharedEndpoint, limits, budget);
      // Rebuilds the facts positivePatchColumn checks for this column: the first FILL among the
      // first four road writes and the bearing block it would need. The diagnostic shows at most
      // four items from each list.
      if (evidence == null) {
        var columnProviderWrites =
            providerWrites.getOrDefault(coordinate, List.of());
        var expectedFill = columnProviderWrites.stream().limit(4).filter(
                write -> write.action() == Action.FILL).findFirst().orElse(null);
        var expectedBearing = expectedFill == null ? null : new Protection(
            coordinate.x(), expectedFill.minY() - 1, expectedFill.minY() - 1,
            coordinate.z(), ProtectionKind.FOUNDATION_SUPPORT);
        var columnOriginalWrites =
            originalWrites.getOrDefault(coordinate, List.of());
        var columnOriginalProtections =
            originalProtections.getOrDefault(coordinate, List.of());
        var rejected = "shared_patch_column_rejected{"
            + "at=" + coordinate.x() + "," + coordinate.z() + ","
            + "original_geometry_root=" + original.geometryRootSha256() + ","
            + "original_validation_root=" + original.validationRootSha256() + ","
            + "provider_geometry_root=" + provider.geometryRootSha256() + ","
            + "provider_validation_root=" + provider.validationRootSha256() + ","
            + "anchor_count=" + anchors.size() + ","
            + "anchors=" + anchors.stream().limit(4).toList() + ","
            + "connected_count=" + seen.size() + ","
            + "original_surface=" + originalSurfaces.get(coordinate) + ","
            + "original_edge=" + originalEdges.get(coordinate) + ","
            + "original_write_count=" + columnOriginalWrites.size() + ","
            + "original_writes="
            + columnOriginalWrites.stream().limit(4).toList() + ","
            + "original_protection_count=" + columnOriginalProtections.size() + ","
            + "original_protections="
            + columnOriginalProtections.stream().limit(4).toList() + ","
            + "provider_surface=" + components.get(coordinate) + ","
            + "provider_write_count=" + columnProviderWrites.size() + ","
            + "provider_writes="
            + columnProviderWrites.stream().limit(4).toList() + ","
            + "expected_provider_bearing=" + expectedBearing + ","
            + "provider_bearing_present=" + (expectedBearing != null
                && providerProtections.contains(expectedBearing))
            + "}";
        // Longer messages are cut to 4092 characters and closed with "...}", giving exactly 4096.
        diagnostic.accept(rejected.length() <= 4096
            ? rejected : rejected.substring(0, 4092) + "...}");
        return Optional.empty();
      }
      // Anchor columns are kept apart: they hash after the plain columns and do not count toward
      // the plain set checked below.
      if (anchors.contains(coordinate)) anchorEvidence.add(evidence);
      else plainEvidence.add(evidence);
    }
    // A patch made only of anchor columns is not returned.
    if (plainEvidence.isEmpty()) return Optional.empty();
    return Optional.of(new SharedEndpointPatch(bridgeNodeId, providerNodeId,
        sharedNodeId, sharedEndpoint, original, provider, junctionRadius,
        plainEvidence, anchorEvidence));
  }

  /**
   * Returns evidence only when the column's bridge writes and road writes each form an exact
   * expected set, otherwise null. The road surface must be a full block at the endpoint's
   * surfaceY. The bridge's base write is an edge base, a BRIDGE_DECK or an ABUTMENT, and the road
   * fill must reach at least as low as that base.
   */
  private static SharedEndpointPatchColumn positivePatchColumn(
      Surface original, BridgeEdgeColumn originalEdge, Surface provider,
      List<Intervention> originalWrites, List<Protection> originalProtections,
      List<Intervention> providerWrites, Set<Protection> providerProtections,
      Point sharedEndpoint, CorridorLimits limits, LongConsumer budget) {
    // Double.compare requires exactly the endpoint's surfaceY. A bridge surface, when present,
    // must be a full block with the same top, and an edge column, when present, the same body
    // height.
    if (provider.isLowerSlab() || !surface(provider.segment())
        || Double.compare(provider.surfaceY(), sharedEndpoint.surfaceY()) != 0
        || (original != null && (original.isLowerSlab()
            || original.topHalfY() != provider.topHalfY()))
        || originalEdge != null
            && originalEdge.bodyY() != provider.bodyY()) return null;
    int x = provider.x(), z = provider.z(), bodyY = provider.bodyY();
    // Every column in the components has a bridge surface or a bridge edge, so original is
    // non-null whenever there is no edge.
    var originalAction = originalEdge != null ? originalEdge.baseAction()
        : original.segment() == Segment.BRIDGE ? Action.BRIDGE_DECK : Action.ABUTMENT;
    var originalSurface = originalWrites.stream().peek(write -> budget.accept(1))
        .filter(write -> write.action() == originalAction).toList();
    // Exactly one write of the expected base action must exist in the column.
    if (originalSurface.size() != 1) return null;
    var originalSurfaceWrite = originalSurface.getFirst();
    // The base must start below the body. It ends at the body for deck kinds, or one block lower
    // for ABUTMENT, which carries a separate SURFACE write on top.
    if (originalSurfaceWrite.minY() >= bodyY
        || originalSurfaceWrite.maxY() != (originalAction == Action.ABUTMENT
            ? bodyY - 1 : bodyY)) return null;
    // The road must write exactly one FILL here.
    var providerFills = providerWrites.stream().peek(write -> budget.accept(1))
        .filter(write -> write.action() == Action.FILL).toList();
    if (providerFills.size() != 1) return null;
    var fill = providerFills.getFirst();
    // The fill must sit in this column, end just under the body, and start no higher than the
    // bridge base. Example: body 64 and base 60..64 accept fill 55..63 or 60..63, not 61..63.
    if (fill.x() != x || fill.z() != z || fill.maxY() != bodyY - 1
        || fill.minY() > originalSurfaceWrite.minY()) return null;
    // The road's surface, clearance and bearing block expected on top of that fill.
    var providerSurface = new Intervention(
        x, bodyY, bodyY, z, Action.SURFACE);
    var providerClearance = new Intervention(
        x, bodyY + 1, bodyY + limits.clearance(), z, Action.CLEARANCE);
    // Bearing sits one block under the fill. Example: fill 55..63 puts FOUNDATION_SUPPORT at 54.
    var providerBearing = new Protection(x, fill.minY() - 1,
        fill.minY() - 1, z, ProtectionKind.FOUNDATION_SUPPORT);
    List<Protection> transferredProtections = List.of();
    // A fill reaching lower than a deck fills the bridge's FLOW void, so that FLOW must be the
    // column's only bridge protection and is handed over. Example: fill 55..63 under deck 60..64
    // needs FLOW 55..59 exactly.
    if (fill.minY() < originalSurfaceWrite.minY()) {
      if (originalAction != Action.BRIDGE_DECK
          && originalAction != Action.BRIDGE_EDGE_DECK) return null;
      var originalFlow = new Protection(x, fill.minY(),
          originalSurfaceWrite.minY() - 1, z, ProtectionKind.FLOW);
      budget.accept(originalProtections.size());
      // Set comparison: the bridge's only protection here must be that one FLOW interval.
      if (!Set.copyOf(originalProtections).equals(Set.of(originalFlow))) return null;
      transferredProtections = List.of(originalFlow);
    }
    budget.accept(providerWrites.size());
    // The road must write exactly fill, surface and clearance here, and it must protect the
    // bearing block.
    if (!Set.copyOf(providerWrites).equals(
            Set.of(fill, providerSurface, providerClearance))
        || !providerProtections.contains(providerBearing)) return null;
    // Without a handover, the bridge may have no FLOW here, and it must hold a foundation or
    // abutment support whose top equals the bearing block's height.
    if (transferredProtections.isEmpty() && (originalProtections.stream()
            .peek(protection -> budget.accept(1))
            .anyMatch(protection -> protection.kind() == ProtectionKind.FLOW)
        || originalProtections.stream().peek(protection -> budget.accept(1))
            .noneMatch(protection -> (protection.kind()
                    == ProtectionKind.FOUNDATION_SUPPORT
                || protection.kind() == ProtectionKind.ABUTMENT_SUPPORT)
                && protection.maxY() == providerBearing.maxY()))) return null;
    // Builds the bridge writes this column must hold exactly: the base, plus either the edge guard
    // and clearance from body+2, or clearance from body+1 (with a SURFACE at the body for an
    // abutment).
    var expectedOriginal = new HashSet<Intervention>(List.of(originalSurfaceWrite));
    // Edge columns carry a guard at body+1, so their clearance starts one block higher than on a
    // road surface.
    if (originalEdge != null) {
      expectedOriginal.add(originalEdge.guard());
      expectedOriginal.add(new Intervention(
          x, bodyY + 2, bodyY + limits.clearance(), z, Action.CLEARANCE));
    } else {
      if (originalAction == Action.ABUTMENT) {
        expectedOriginal.add(new Intervention(x, bodyY, bodyY, z, Action.SURFACE));
      }
      expectedOriginal.add(new Intervention(
          x, bodyY + 1, bodyY + limits.clearance(), z, Action.CLEARANCE));
    }
    budget.accept(originalWrites.size());
    // Any extra or absent bridge write in the column rejects it.
    if (!Set.copyOf(originalWrites).equals(expectedOriginal)) return null;
    return new SharedEndpointPatchColumn(original, originalEdge, provider, fill,
        providerSurface, providerClearance, providerBearing,
        originalWrites, transferredProtections);
  }

    /**
     * One rasterized road column. surfaceY has half-block resolution; topHalfY, bodyY and
     * isLowerSlab derive the block layout from it.
     */
    public record Surface(int x, int z, double surfaceY, Segment segment) {
        public Surface {
            Objects.requireNonNull(segment);
            // Bounds surfaceY to -4096..4094, so topHalfY stays well within int range; the casts
            // to long catch Integer.MIN_VALUE as in CrossSectionCell.
            if (!Double.isFinite(surfaceY) || surfaceY < -4096.0D
                    || surfaceY > 4094.0D || Math.abs((long) x) > 30_000_000L
                    || Math.abs((long) z) > 30_000_000L) {
                throw new IllegalArgumentException("Invalid discrete road surface");
            }
            // Normalize signed zero.
            if (surfaceY == 0.0D) surfaceY = 0.0D;
        }

        /**
         * Road top in half blocks: floor(surfaceY*2) + 2. Examples: 64.0 gives 130, 64.5 gives
         * 131, -0.3 gives floor(-0.6)+2 = 1.
         */
        public int topHalfY() {
            return Math.addExact((int) StrictMath.floor(surfaceY * 2.0D), 2);
        }

        /**
         * Block holding the road surface. Examples: top 130 gives floorDiv(129,2) = 64; top 131
         * gives 65; top 1 gives 0.
         */
        public int bodyY() {
            return Math.floorDiv(topHalfY() - 1, 2);
        }

        /**
         * An odd top means the road occupies only the lower half of its body block. Example:
         * surfaceY 64.5 gives top 131, a lower slab at block 65.
         */
        public boolean isLowerSlab() {
            return Math.floorMod(topHalfY(), 2) != 0;
        }

        /**
         * First block above the road body; addExact throws instead of wrapping.
         */
        public int clearanceMinY() {
            return Math.addExact(bodyY(), 1);
        }
    }

    /**
     * Run of BRIDGE stations, or of TUNNEL and PORTAL stations, from firstStation to lastStation.
     * entryConnection is firstStation-1 and exitConnection is lastStation+1, the surface stations
     * on either side. length comes from runLength.
     */
    public record Span(Segment segment, int firstStation, int lastStation,
                       int entryConnection, int exitConnection, double length) {}

    /**
     * Side of travel given by the sign of -dz*offsetX + dx*offsetZ: positive is LEFT, negative
     * RIGHT, and zero rejects the cell.
     */
    public enum BridgeSide { LEFT, RIGHT }

    /**
     * One outer-row column of a bridge span, occupying {@code minimumY} up to {@code bodyY},
     * with its guard at {@code bodyY + 1}.
     */
    public record BridgeEdgeColumn(Span span, BridgeSide side, int station, int x, int z,
                                   int minimumY, int bodyY, boolean abutment) {
        /**
         * A column must belong to a bridge span, have a non-empty interval, and name a station
         * between the span's two connections, inclusive.
         */
        public BridgeEdgeColumn {
            Objects.requireNonNull(span); Objects.requireNonNull(side);
            if (span.segment() != Segment.BRIDGE || minimumY > bodyY
                    || station < span.entryConnection() || station > span.exitConnection()) {
                throw new IllegalArgumentException("Invalid exact bridge outer-row column");
            }
        }

        /**
         * Abutments and deck columns get distinct base actions, which bindBridgeEdgeActions
         * matches exactly.
         */
        public Action baseAction() {
            return abutment ? Action.BRIDGE_EDGE_ABUTMENT : Action.BRIDGE_EDGE_DECK;
        }

        public Intervention base() {
            return new Intervention(x, minimumY, bodyY, z, baseAction());
        }

        /**
         * The guard is a single block directly on top of the body; clearance is written from
         * body+2.
         */
        public Intervention guard() {
            return new Intervention(x, bodyY + 1, bodyY + 1, z, Action.BRIDGE_EDGE_GUARD);
        }
    }

    /**
     * Snapshot of BridgeEdgeProjectionCounter: connector projections made, largest span in
     * stations, how many tried two or three stations, and the total stations tried.
     */
    record BridgeEdgeProjectionWork(int projections, int maximumSpanStations,
                                    int twoCandidateProjections, int threeCandidateProjections,
                                    long candidateStationVisits) {
    }

    /**
     * Failure for one candidate. The ID is empty when the failure concerns the whole call; the
     * reason is a Rejected message or a fixed code from choose.
     */
    public record Failure(String candidateId, String reason) {}

    /**
     * A validated plan together with its validation, terrain and geometry roots and its
     * shared-endpoint construction.
     */
    public static final class ValidatedPlan {
        private final Plan plan;
        private final String validationRoot;
        private final String terrainRoot;
        private final String geometryRoot;
        private final SharedEndpointConstruction sharedEndpointConstruction;

        /**
         * The geometry root is always computed here from the plan, never passed in, so it matches
         * the plan by construction.
         */
        private ValidatedPlan(Plan plan, String validationRoot, String terrainRoot, SharedEndpointConstruction sharedEndpointConstruction) {
            this.plan = plan;
            this.validationRoot = validationRoot;
            this.terrainRoot = terrainRoot;
            this.sharedEndpointConstruction = sharedEndpointConstruction;
            this.geometryRoot = planGeometryRoot(plan);
        }

        private ValidatedPlan(Plan plan, String validationRoot) {
            this(plan, validationRoot, null, SharedEndpointConstruction.NONE);
        }

        public Plan plan() { return plan; }
        public Stage stage() { return Stage.VALIDATED_CORRIDOR; }
        public String validationRootSha256() { return validationRoot; }

        public String geometryRootSha256() { return geometryRoot; }

        public SharedEndpointConstruction sharedEndpointConstruction() { return sharedEndpointConstruction; }

        /**
         * Returns a new validated plan with extra protections merged in. Duplicates are dropped
         * and the list is sorted like evaluate's output. Validation root, terrain root and
         * construction are kept; the geometry root is recomputed. Throws on more than 4096
         * additions, on a total above 4,000,000, or on any overlap with a write in the same
         * column.
         */
        public ValidatedPlan withAdditionalProtections(List<Protection> additions) {
            Objects.requireNonNull(additions);
            // Checked before any copying, so an oversized request does no work.
            if (additions.size() > 4096) {
                throw new IllegalArgumentException("Protection addition budget exceeded");
            }
            List<Protection> values = new ArrayList<>(plan.protections());
            for (Protection value : additions) {
                Objects.requireNonNull(value);
                if (value.minY() > value.maxY() || value.kind() == null) {
                    throw new IllegalArgumentException("Invalid additional protection");
                }
                values.add(value);
            }
            // Exact duplicates are dropped and the ledger is kept in a deterministic order.
            List<Protection> sorted = values.stream().distinct().sorted(Comparator
                    .comparingInt(Protection::x).thenComparingInt(Protection::z)
                    .thenComparingInt(Protection::minY).thenComparingInt(Protection::maxY)
                    .thenComparing(Protection::kind)).toList();
            // Counted after deduplication, so repeated protections do not use up the budget.
            if (sorted.size() > 4_000_000) {
                throw new IllegalArgumentException("Protection budget exceeded");
            }
            // No protection may overlap a write of the plan in the same column.
            for (Protection value : sorted) {
                // Compares every protection with every write of the plan, including protections
                // the plan already had; the cost grows with the product of the two counts.
                for (Intervention write : plan.interventions()) {
                    if (value.x() == write.x() && value.z() == write.z()
                            && value.minY() <= write.maxY() && write.minY() <= value.maxY()) {
                        throw new IllegalArgumentException("Additional protection overlaps an approved write");
                    }
                }
            }
            // Same candidate, route, surfaces, writes and spans; only the protection list changes.
            return new ValidatedPlan(new Plan(
                    plan.candidateId(), plan.variant(), plan.centerline(), plan.surfaces(),
                    plan.interventions(), sorted, plan.spans(), plan.cost()), validationRoot, terrainRoot, sharedEndpointConstruction);
        }
    }

    /**
     * Groups writes by column, keeps their input order within a column, and charges one budget
     * unit per write.
     */
    private static Map<Xz, List<Intervention>> interventionColumns(List<Intervention> values, LongConsumer budget) {
        Map<Xz, List<Intervention>> map = new HashMap<>();
        for (Intervention value : values) {
            budget.accept(1L); map.computeIfAbsent(new Xz(value.x(), value.z()), ignored -> new ArrayList<>()).add(value);
        } return map;
    }
    /**
     * Same grouping for protections, one budget unit each.
     */
    private static Map<Xz, List<Protection>> protectionColumns(List<Protection> values, LongConsumer budget) {
        Map<Xz, List<Protection>> map = new HashMap<>();
        for (Protection value : values) {
            budget.accept(1L); map.computeIfAbsent(new Xz(value.x(), value.z()), ignored -> new ArrayList<>()).add(value);
        } return map;
    }

    /**
     * Terminal, support and patch evidence for one original bridge. choose takes it so that
     * evaluate rebuilds the bridge and removes the handed-over writes. NONE has no bridge and is
     * inactive. physicalPatchColumns holds each patched cell once and is not hashed on its own,
     * since each patch root already covers its columns.
     */
    public static final class SharedEndpointConstruction {
        public static final SharedEndpointConstruction NONE = new SharedEndpointConstruction(
                null, List.of(), List.of(), List.of(), List.of());
        private final ValidatedPlan originalBridge;
        private final List<SharedEndpointTerminal> terminals;
        private final List<SharedEndpointSupport> supports;
        private final List<SharedEndpointPatch> patches;
        private final List<SharedEndpointPatchColumn> physicalPatchColumns;
        private final String root;

        private SharedEndpointConstruction(ValidatedPlan originalBridge,
                                           List<SharedEndpointTerminal> terminals,
                                           List<SharedEndpointSupport> supports,
                                           List<SharedEndpointPatch> patches,
                                           List<SharedEndpointPatchColumn> physicalPatchColumns) {
            this.originalBridge = originalBridge;
            this.terminals = List.copyOf(terminals);
            this.supports = List.copyOf(supports);
            this.patches = List.copyOf(patches);
            this.physicalPatchColumns = List.copyOf(physicalPatchColumns);
            // The bridge's roots are hashed only when present; NONE hashes the tag alone.
            List<String> parts = new ArrayList<>(List.of("shared-endpoint-construction:v1"));
            if (originalBridge != null) {
                parts.add(originalBridge.validationRootSha256());
                parts.add(originalBridge.geometryRootSha256());
            }
            terminals.forEach(value -> parts.add(value.rootSha256()));
            supports.forEach(value -> parts.add(value.rootSha256()));
            patches.forEach(value -> parts.add(value.rootSha256()));
            this.root = sharedRoot(parts);
        }

        public ValidatedPlan originalBridge() { return originalBridge; }
        public List<SharedEndpointTerminal> terminals() { return terminals; }
        public List<SharedEndpointSupport> supports() { return supports; }
        public List<SharedEndpointPatch> patches() { return patches; }
        /**
         * Active when any evidence list is non-empty; the column list alone never makes it active.
         */
        public boolean active() { return !terminals.isEmpty() || !supports.isEmpty() || !patches.isEmpty(); }
        public String rootSha256() { return root; }
    }

    /**
     * Checks that an abutment edge column at the bridge's first or last station is rebuilt by a
     * surface road ending at the shared endpoint: same body height, a clearance, fills tiling the
     * column from the edge's minimumY up, and a foundation block beneath. Returns empty on any
     * mismatch; throws only for malformed identities or null arguments.
     */
    public static Optional<SharedEndpointTerminal> sharedEndpointTerminal(
            String providerLinkId, String bridgeSegmentId, String roadSegmentId,
            Point shared, ValidatedPlan bridgePlan, ValidatedPlan roadPlan,
            BridgeEdgeColumn edge, CorridorLimits limits) {
        for (String part : List.of(providerLinkId, bridgeSegmentId, roadSegmentId)) {
            if (part.length() > 224 || !part.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("Invalid shared-endpoint identity");
            }
        }
        Objects.requireNonNull(shared); Objects.requireNonNull(edge); Objects.requireNonNull(limits);
        // The plans are unwrapped here so the checks below read their spans, centerlines and
        // writes.
        Plan bridge = Objects.requireNonNull(bridgePlan).plan(); Plan road = Objects.requireNonNull(roadPlan).plan();
        // Ineligible pairs yield no terminal rather than an exception.
        if (providerLinkId.equals(bridgeSegmentId) || bridge.variant() != Variant.BRIDGE
                || bridgePlan.sharedEndpointConstruction().active()
                || roadPlan.sharedEndpointConstruction().active()
                || (road.variant() != Variant.CONTOUR && road.variant() != Variant.SWITCHBACK)
                || road.spans().stream().anyMatch(span -> span.segment() == Segment.BRIDGE || span.segment() == Segment.TUNNEL)
                || bridgePlan.terrainRoot == null || !bridgePlan.terrainRoot.equals(roadPlan.terrainRoot)
                || !edge.abutment() || edge.station() != 0 && edge.station() != bridge.centerline().size() - 1
                || !same(bridge.centerline().get(edge.station()), shared)
                || !(same(road.centerline().getFirst(), shared) || same(road.centerline().getLast(), shared))
                || !bridge.spans().contains(edge.span()) || !bridge.interventions().contains(edge.base())
                || !bridge.interventions().contains(edge.guard())) return Optional.empty();
        // The ring between the road width and two blocks beyond it at the edge's station, where
        // bridge edge columns sit.
        List<Xz> ownedOuterEdge = crossSection(bridge.centerline(), edge.station(), limits.totalWidth() + 2, limits.totalWidth());
        if (!ownedOuterEdge.contains(new Xz(edge.x(), edge.z()))) return Optional.empty();
        // At a centerline end, before or after clamps to the station itself, so the direction uses
        // the one neighbouring segment.
        Point before = bridge.centerline().get(Math.max(0, edge.station() - 1));
        Point after = bridge.centerline().get(Math.min(bridge.centerline().size() - 1, edge.station() + 1));
        // Side test as in projectBridgeEdges. Example: direction (1,0) and edge centre offset
        // (0,1.5) give 1.5, so LEFT.
        double side = -(after.z() - before.z()) * (edge.x() + .5D - shared.x()) + (after.x() - before.x()) * (edge.z() + .5D - shared.z());
        // A centre exactly on the direction line has no side and is refused. The station must also
        // be one of the span's two connections.
        if (side == 0.0D || edge.side() != (side > 0.0D ? BridgeSide.LEFT : BridgeSide.RIGHT)
                || edge.station() != edge.span().entryConnection() && edge.station() != edge.span().exitConnection()) return Optional.empty();
        // The road surface in the edge's column, if any.
        Surface surface = road.surfaces().stream().filter(s -> s.x() == edge.x() && s.z() == edge.z()).findFirst().orElse(null);
        // The road surface must be a full block at the edge's body height on a SURFACE or OPEN_CUT
        // station.
        if (surface == null || surface.isLowerSlab() || surface.bodyY() != edge.bodyY()
                || surface.segment() != Segment.SURFACE && surface.segment() != Segment.OPEN_CUT) return Optional.empty();
        // The road's surface and clearance writes must exactly cover the edge body and the space
        // above it.
        Intervention surfaceWrite = new Intervention(edge.x(), edge.bodyY(), edge.bodyY(), edge.z(), Action.SURFACE);
        Intervention clearance = new Intervention(edge.x(), edge.bodyY() + 1, edge.bodyY() + limits.clearance(), edge.z(), Action.CLEARANCE);
        if (!road.interventions().contains(surfaceWrite) || !road.interventions().contains(clearance)) return Optional.empty();
        // The road's fills in this column, lowest first, so the walk below can check that they are
        // contiguous.
        List<Intervention> fills = road.interventions().stream().filter(value -> value.x() == edge.x()
                        && value.z() == edge.z() && value.action() == Action.FILL)
                .sorted(Comparator.comparingInt(Intervention::minY)).toList();
        // Fills must tile the column contiguously from minimumY up to just below bodyY.
        int cursor = edge.minimumY();
        // Example: minimumY 58 and bodyY 64 accept fills 58..60 and 61..63 (cursor 58, then 61,
        // then 64), but reject a gap, an overlap, or a fill reaching the body. With no fills it
        // passes only when minimumY equals bodyY.
        for (Intervention fill : fills) {
            if (fill.minY() != cursor || fill.maxY() >= edge.bodyY()) return Optional.empty();
            cursor = fill.maxY() + 1;
        }
        // The fills must end exactly under the body, leaving no gap between fill and surface.
        if (cursor != edge.bodyY()) return Optional.empty();
        // The road must protect the block just under the lowest fill.
        Protection foundation = new Protection(edge.x(), edge.minimumY() - 1, edge.minimumY() - 1, edge.z(), ProtectionKind.FOUNDATION_SUPPORT);
        return road.protections().contains(foundation) ? Optional.of(new SharedEndpointTerminal(
                providerLinkId, bridgeSegmentId, roadSegmentId, shared, bridgePlan, roadPlan, edge, surface,
                surfaceWrite, fills, clearance, foundation)) : Optional.empty();
    }

    /**
     * Terminals only; supports and patches are empty.
     */
    public static SharedEndpointConstruction sharedEndpointConstruction(ValidatedPlan bridge, List<SharedEndpointTerminal> values, CorridorLimits limits) {
        return sharedEndpointConstruction(bridge, values, List.of(), limits);
    }
    public static SharedEndpointConstruction sharedEndpointConstruction(ValidatedPlan bridge, List<SharedEndpointTerminal> values,
                                                                        List<SharedEndpointSupport> supportValues, CorridorLimits limits) {
        return sharedEndpointConstruction(bridge, values, supportValues, List.of(), limits);
    }

    /**
     * Every item must reference this exact bridge instance. Terminal and support columns must be
     * distinct, and patch columns may repeat only between compatible patches. Terminals and
     * supports are sorted by column and patches by provider link then node, so the root does not
     * depend on how the caller ordered distinct items.
     */
    public static SharedEndpointConstruction sharedEndpointConstruction(ValidatedPlan bridge, List<SharedEndpointTerminal> values,
                                                                        List<SharedEndpointSupport> supportValues,
                                                                        List<SharedEndpointPatch> patchValues,
                                                                        CorridorLimits limits) {
        Objects.requireNonNull(bridge); Objects.requireNonNull(values); Objects.requireNonNull(limits);
        Objects.requireNonNull(supportValues); Objects.requireNonNull(patchValues);
        // With no evidence the shared NONE instance is returned, even though a bridge was given.
        if (values.isEmpty() && supportValues.isEmpty() && patchValues.isEmpty()) return SharedEndpointConstruction.NONE;
        // Caps the number of patches; each patch's column count is capped separately below.
        if (patchValues.size() > limits.maxColumns()) {
            throw new IllegalArgumentException("Shared patch count budget");
        }
        // Summed as a long so two large lists cannot overflow.
        if (values.size() + (long) supportValues.size() > limits.maxColumns()) {
            throw new IllegalArgumentException("Shared-terminal budget");
        }
        // Sorted by edge column; the duplicate check below then reports the same error whatever
        // the input order.
        List<SharedEndpointTerminal> sorted = new ArrayList<>(values);
        sorted.sort(Comparator.comparingInt((SharedEndpointTerminal value) -> value.edge().x()).thenComparingInt(value -> value.edge().z()));
        Set<Xz> seen = new HashSet<>();
        for (SharedEndpointTerminal value : sorted) {
            // != compares instances: evidence built against an equal but separate ValidatedPlan
            // object is refused.
            if (value.originalBridge() != bridge || !seen.add(new Xz(value.edge().x(), value.edge().z()))) {
                throw new IllegalArgumentException("Shared-terminal original/column drift");
            }
        }
        // Supports share the seen set with terminals, so a support cannot use a terminal's column.
        List<SharedEndpointSupport> sortedSupport = supportValues.stream()
                .sorted(Comparator.comparingInt((SharedEndpointSupport value) -> value.surface().x())
                        .thenComparingInt(value -> value.surface().z())).toList();
        for (SharedEndpointSupport value : sortedSupport) {
            if (value.originalBridge() != bridge || !seen.add(new Xz(value.surface().x(), value.surface().z()))) {
                throw new IllegalArgumentException("Shared-support original/column drift");
            }
        }
        // Patch columns at the same cell must be compatible; new cells must not collide
        // with terminal or support columns.
        List<SharedEndpointPatch> sortedPatches = patchValues.stream().sorted(Comparator
                .comparing(SharedEndpointPatch::providerLinkId)
                .thenComparing(SharedEndpointPatch::sharedNodeId)).toList();
        // Whole patches are identified by root; submitting the same patch twice throws.
        Set<String> rootVersions = new HashSet<>();
        Map<Xz, SharedEndpointPatchColumn> borrowedColumns = new TreeMap<>();
        Map<Xz, SharedEndpointPatch> columnPatches = new HashMap<>();
        long claims = 0L;
        // Total column claims may not exceed patches times maxColumns; multiplyExact throws on
        // overflow.
        long claimBudget = Math.multiplyExact((long) sortedPatches.size(), limits.maxColumns());
        for (SharedEndpointPatch patch : sortedPatches) {
            if (patch.originalBridge() != bridge) throw new IllegalArgumentException("Shared patch original drift");
            if (!rootVersions.add(patch.rootSha256())) {
                throw new IllegalArgumentException("Shared patch duplicate whole receipt");
            }
            if (patch.columns().size() > limits.maxColumns()) {
                throw new IllegalArgumentException("Shared patch claim budget");
            }
            for (SharedEndpointPatchColumn patchColumn : patch.columns()) {
                claims = Math.addExact(claims, 1L);
                if (claims > claimBudget) throw new IllegalArgumentException("Shared patch claim budget");
                Xz key = new Xz(patchColumn.providerSurface().x(), patchColumn.providerSurface().z());
                // The first claim at a cell is stored; later claims there must be compatible with
                // it and add nothing.
                SharedEndpointPatchColumn first = borrowedColumns.get(key);
                if (first != null) {
                    // Compared with the patch that made the first claim at this cell, not with the
                    // most recent one.
                    if (!compatibleSharedEndpointColumns(columnPatches.get(key), first, patch, patchColumn)) {
                        throw new IllegalArgumentException("Shared patch incompatible borrowed column");
                    }
                } else {
                    // A new patch cell must not be a terminal or support column.
                    if (!seen.add(key)) {
                        throw new IllegalArgumentException("Shared patch collides with terminal/support column");
                    }
                    borrowedColumns.put(key, patchColumn);
                    columnPatches.put(key, patch);
                }
                // Terminal, support and patch cells together may not exceed maxColumns.
                if (seen.size() > limits.maxColumns()) throw new IllegalArgumentException("Shared patch column budget");
            }
        }
        // Patch columns come from a TreeMap, so they are in x,z order, one per cell.
        return new SharedEndpointConstruction(bridge, sorted, sortedSupport, sortedPatches,
                List.copyOf(borrowedColumns.values()));
    }

    /**
     * SHA-256 over the UTF-8 parts, each followed by a zero byte, as lowercase hex. The separator
     * keeps ["ab","c"] and ["a","bc"] from hashing alike, since no part here contains a zero
     * character.
     */
    private static String sharedRoot(List<String> parts) {
        try { MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : parts) { digest.update(part.getBytes(StandardCharsets.UTF_8)); digest.update((byte) 0); }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); } }

	/**
	 * Internal exception carrying a reason code. Suppression and stack traces are disabled; only
	 * the message is used.
	 */
	private static final class Rejected extends RuntimeException {
		private Rejected(String reason) {
			super(reason, null, false, false);
		}
	}

	/**
	 * Hashes a version tag, the candidate ID, the variant and the exact cost, then each list's
	 * size followed by each element's toString. The size prefixes keep list boundaries
	 * unambiguous, and record toString prints every field, so changing any surface, write,
	 * protection or span changes the root.
	 */
	private static String planGeometryRoot(Plan plan) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			Consumer<String> put = value -> {
				digest.update(value.getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			};
			put.accept("validated-road-geometry:v1");
			put.accept(plan.candidateId());
			put.accept(plan.variant().name());
			// Hex-float form records the exact double, so two costs differing in the last bit hash
			// differently.
			put.accept(Double.toHexString(plan.cost()));
			for (List<?> values : List.of(
				plan.centerline(),
				plan.surfaces(),
				plan.interventions(),
				plan.protections(),
				plan.spans()
			)) {
				// Size first, then each element, for the centerline, surfaces, writes, protections
				// and spans in that order.
				put.accept(Integer.toString(values.size()));
				for (Object value : values) {
					put.accept(value.toString());
				}
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * Outcome of choose: the chosen plan if any, the failures in candidate order, and how many
	 * distinct columns and cells the probe read. A validated plan exists only when a validation
	 * root was computed.
	 */
	public static final class Result {
		private final Optional<Plan> plan;
		private final Optional<ValidatedPlan> validatedPlan;
		private final List<Failure> failures;
		private final int sampledColumns;
		private final int sampledCells;

		/**
		 * Used on early exits and when no validation root applies; validatedPlan is always empty
		 * here.
		 */
		private Result(
			Optional<Plan> plan,
			List<Failure> failures,
			int sampledColumns,
			int sampledCells
		) {
			this.plan = Objects.requireNonNull(plan);
			this.validatedPlan = Optional.empty();
			this.failures = List.copyOf(failures);
			this.sampledColumns = sampledColumns;
			this.sampledCells = sampledCells;
		}

		private Result(
			Optional<Plan> plan,
			List<Failure> failures,
			int sampledColumns,
			int sampledCells,
			String validationRootSha256
		) {
			this(plan, failures, sampledColumns, sampledCells, validationRootSha256, null,
				SharedEndpointConstruction.NONE);
		}

		/**
		 * Wraps the plan, if present, with its roots and construction; the geometry root is
		 * computed inside ValidatedPlan.
		 */
		private Result(
			Optional<Plan> plan,
			List<Failure> failures,
			int sampledColumns,
			int sampledCells,
			String validationRootSha256,
			String terrainRootSha256,
			SharedEndpointConstruction endpointConstruction
		) {
			this.plan = Objects.requireNonNull(plan);
			this.validatedPlan = plan.map(value -> new ValidatedPlan(value, validationRootSha256, terrainRootSha256,
				endpointConstruction));
			this.failures = List.copyOf(failures);
			this.sampledColumns = sampledColumns;
			this.sampledCells = sampledCells;
		}

		public Optional<Plan> plan() {
			return plan;
		}

		public Optional<ValidatedPlan> validatedPlan() {
			return validatedPlan;
		}

		public List<Failure> failures() {
			return failures;
		}

		public int sampledColumns() {
			return sampledColumns;
		}

		public int sampledCells() {
			return sampledCells;
		}

		/**
		 * Equality and hashing cover the plan, failures and read counts; validatedPlan is not
		 * compared.
		 */
		@Override
		public boolean equals(Object other) {
			return other instanceof Result result
				&& plan.equals(result.plan)
				&& failures.equals(result.failures)
				&& sampledColumns == result.sampledColumns
				&& sampledCells == result.sampledCells;
		}

		@Override
		public int hashCode() {
			return Objects.hash(plan, failures, sampledColumns, sampledCells);
		}

		@Override
		public String toString() {
			return "Result[plan=" + plan
				+ ", failures=" + failures
				+ ", sampledColumns=" + sampledColumns
				+ ", sampledCells=" + sampledCells + "]";
		}
	}

	/**
	 * Same as the full form with no endpoint landing and no shared construction.
	 */
	public static Result choose(
		Connection connection,
		List<Candidate> candidates,
		TerrainProbe terrain,
		AccessPolicy access,
		CorridorLimits limits
	) {
		return choose(connection, candidates, terrain, access, limits,
			EndpointConstructionLanding.NONE);
	}

	public static Result choose(
		Connection connection,
		List<Candidate> candidates,
		TerrainProbe terrain,
		AccessPolicy access,
		CorridorLimits limits,
		EndpointConstructionLanding endpointConstructionLanding
	) {
		return choose(connection, candidates, terrain, access, limits,
			endpointConstructionLanding, SharedEndpointConstruction.NONE);
	}

	/**
	 * Checks the inputs, orders the candidates and evaluates them in turn, sharing one Probe so
	 * its caches and read budgets cover the whole call. Rejections become Failure entries; a probe
	 * budget failure ends the call at once. The result carries a validated plan only when terrain
	 * and access are bound and their roots are valid.
	 */
	public static Result choose(
		Connection connection,
		List<Candidate> candidates,
		TerrainProbe terrain,
		AccessPolicy access,
		CorridorLimits limits,
		EndpointConstructionLanding endpointConstructionLanding,
		SharedEndpointConstruction sharedEndpointConstruction
	) {
		Objects.requireNonNull(connection);
		Objects.requireNonNull(terrain);
		Objects.requireNonNull(access);
		Objects.requireNonNull(limits);
		Objects.requireNonNull(endpointConstructionLanding);
		Objects.requireNonNull(sharedEndpointConstruction);
		// A landing longer than any allowed route fails the whole call before any terrain is read.
		if (!endpointConstructionLandingWithinLimits(endpointConstructionLanding, limits)) {
			return new Result(Optional.empty(), List.of(new Failure("", "ENDPOINT_CONSTRUCTION_LANDING_BUDGET")), 0, 0);
		}
		// A null list counts as a budget failure, like a list that is too long.
		if (candidates == null || candidates.size() > limits.maxCandidates()) {
			return new Result(
				Optional.empty(),
				List.of(new Failure("", "CANDIDATE_BUDGET")),
				0,
				0
			);
		}
		List<Candidate> sealedCandidates = new ArrayList<>(Math.min(
			Math.max(0, candidates.size()),
			limits.maxCandidates()
		));
		// A null candidate fails the whole call instead of being skipped. The capacity check
		// repeats the size limit while copying.
		for (Candidate candidate : candidates) {
			if (sealedCandidates.size() >= limits.maxCandidates()) {
				return new Result(
					Optional.empty(),
					List.of(new Failure("", "CANDIDATE_BUDGET")),
					0,
					0
				);
			}
			if (candidate == null) {
				return new Result(
					Optional.empty(),
					List.of(new Failure("", "INVALID_CANDIDATE")),
					0,
					0
				);
			}
			sealedCandidates.add(candidate);
		}
		// Sorted by variant declaration order, then by ID. Example: CONTOUR "z" comes before
		// BRIDGE "a".
		var ordered = sealedCandidates.stream()
			.sorted(Comparator.comparing(Candidate::variant).thenComparing(Candidate::id))
			.toList();
		// Duplicate IDs throw instead of producing a Failure.
		var identities = new HashSet<String>();
		for (Candidate candidate : ordered) {
			if (!identities.add(candidate.id())) {
				throw new IllegalArgumentException("Duplicate corridor candidate ID");
			}
		}
		// A shared construction may only rebuild its own bridge: one candidate with the bridge's
		// ID, variant and centerline. The validation root of the current inputs, computed without
		// the construction, must equal the bridge's. The evidence columns also count against
		// maxColumns.
		if (sharedEndpointConstruction.active()) {
			Plan original = sharedEndpointConstruction.originalBridge().plan();
			if (
				(long) sharedEndpointConstruction.terminals().size()
					+ sharedEndpointConstruction.supports().size()
					+ sharedEndpointConstruction.physicalPatchColumns.size() > limits.maxColumns()
					|| ordered.size() != 1
					|| !ordered.getFirst().id().equals(original.candidateId())
					|| ordered.getFirst().variant() != original.variant()
					|| !ordered.getFirst().centerline().equals(original.centerline())
					|| !Objects.equals(sharedEndpointConstruction.originalBridge().validationRootSha256(),
						validationRoot(terrain, access, limits, endpointConstructionLanding))
			) {
				return new Result(Optional.empty(),
					List.of(new Failure("", "SHARED_ENDPOINT_ORIGINAL_DRIFT")), 0, 0);
			}
		}
		// One Probe for all candidates, so its caches and read budgets span the whole call.
		var probe = new Probe(terrain, access, limits, endpointConstructionLanding,
			sharedEndpointConstruction);
		var failures = new ArrayList<Failure>();
		Plan chosen = null;
		// Only a network-union policy restricts candidate IDs; other policies leave
		// expectedDeferredRequestId null.
		BoundNetworkUnionAccessPolicy deferralPolicy = access
			instanceof BoundNetworkUnionAccessPolicy bound ? bound : null;
		final String expectedDeferredRequestId = deferralPolicy == null ? null
			: deferralPolicy.deferredRequestId();
		// A malformed request ID fails the whole call before any candidate runs.
		if (deferralPolicy != null && (expectedDeferredRequestId == null
			|| expectedDeferredRequestId.length() > 224
			|| !expectedDeferredRequestId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))) {
			return new Result(Optional.empty(),
				List.of(new Failure("", "NETWORK_UNION_DEFERRAL_LINK_DRIFT")), 0, 0);
		}
		for (Candidate candidate : ordered) {
			// Only candidates of the first variant that yields a plan compete on cost.
			if (chosen != null && candidate.variant() != chosen.variant()) {
				break;
			}
			// Example: request ID "net:a" admits "net:a/contour" but not "net:ab/contour"; the
			// slash stops one ID from being a prefix of another.
			if (expectedDeferredRequestId != null) {
				String prefix = expectedDeferredRequestId + "/";
				if (!candidate.id().startsWith(prefix)) {
					failures.add(new Failure(candidate.id(), "NETWORK_UNION_DEFERRAL_LINK_DRIFT"));
					continue;
				}
			}
			try {
				// Each candidate reuses cached terrain reads from earlier candidates.
				var evaluated = evaluate(connection, candidate, probe);
				// Only a strictly lower cost replaces the current choice, so ties keep the earlier
				// ID.
				if (chosen == null || evaluated.cost() < chosen.cost()) {
					chosen = evaluated;
				}
			} catch (Rejected rejected) {
				failures.add(new Failure(candidate.id(), rejected.getMessage()));
				// Once the probe budget is spent, later candidates could not read terrain, so the
				// result returns no plan even if an earlier candidate succeeded.
				if (rejected.getMessage().equals("PROBE_BUDGET")) {
					return new Result(
						Optional.empty(),
						failures,
						probe.columnReads,
						probe.cellReads
					);
				}
			}
		}
		// null when nothing was chosen or when terrain or access is unbound; the construction is
		// hashed into this root.
		var validatedRoot = chosen == null ? null : validationRoot(terrain, access, limits,
			endpointConstructionLanding, sharedEndpointConstruction);
		// The cast holds because validationRoot returns non-null only when terrain is a
		// BoundTerrainProbe.
		return validatedRoot == null
			? new Result(
				Optional.ofNullable(chosen),
				failures,
				probe.columnReads,
				probe.cellReads
			)
			: new Result(
				Optional.of(chosen),
				failures,
				probe.columnReads,
				probe.cellReads,
				validatedRoot,
				((BoundTerrainProbe) terrain).terrainRootSha256(),
				sharedEndpointConstruction
			);
	}

	/**
		Hashes the bound terrain and access roots together with the limits and endpoint inputs.
		Returns null when the probe or policy is not bound or a root is invalid.
	*/
	public static String validationRoot(
		TerrainProbe terrain,
		AccessPolicy access,
		CorridorLimits limits
	) {
		return validationRoot(terrain, access, limits, EndpointConstructionLanding.NONE);
	}

	public static String validationRoot(
		TerrainProbe terrain,
		AccessPolicy access,
		CorridorLimits limits,
		EndpointConstructionLanding endpointConstructionLanding
	) {
		return validationRoot(terrain, access, limits, endpointConstructionLanding,
			SharedEndpointConstruction.NONE);
	}

	/**
	 * Hashes a version tag, the terrain and access roots, every limit, the landing runs, any
	 * deferral settings and any shared construction's root. Any change to these inputs gives a
	 * different root. Returns null instead of throwing for unbound or malformed inputs; null
	 * landing or construction arguments still throw.
	 */
	public static String validationRoot(
		TerrainProbe terrain,
		AccessPolicy access,
		CorridorLimits limits,
		EndpointConstructionLanding endpointConstructionLanding,
		SharedEndpointConstruction sharedEndpointConstruction
	) {
		Objects.requireNonNull(endpointConstructionLanding, "endpoint construction landing");
		Objects.requireNonNull(sharedEndpointConstruction, "shared endpoint construction");
		// Unbound probes or policies cannot be tied to a root, so no validation root exists.
		if (!(terrain instanceof BoundTerrainProbe boundTerrain)
			|| !(access instanceof BoundAccessPolicy boundAccess)) {
			return null;
		}
		// The same landing bound choose applies; here it yields null instead of a failure.
		if (!endpointConstructionLandingWithinLimits(endpointConstructionLanding, limits)) {
			return null;
		}
		String terrainRoot = boundTerrain.terrainRootSha256();
		String accessRoot = boundAccess.accessRootSha256();
		// Both roots must be lowercase SHA-256 hex, which also excludes empty strings.
		if (
			terrainRoot == null
				|| accessRoot == null
				|| !terrainRoot.matches("[0-9a-f]{64}")
				|| !accessRoot.matches("[0-9a-f]{64}")
		) {
			return null;
		}
		// A malformed deferral identity yields null, matching the early return in choose.
		if (access instanceof BoundNetworkUnionAccessPolicy deferralPolicy) {
			String deferredRequestId = deferralPolicy.deferredRequestId();
			if (deferredRequestId == null
				|| deferredRequestId.length() > 224
				|| !deferredRequestId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
				return null;
			}
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// Each value is hashed with a trailing zero byte, as in sharedRoot.
			for (String value : List.of(
				"dtc-cities:road-corridor-validation:v18-zero-fill-roof-abutment",
				terrainRoot,
				accessRoot
			)) {
				digest.update(value.getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			// putLimits appends the limits in a fixed order, so the same limits always hash the
			// same way.
			putLimits(digest, limits);
			// Hex-float strings keep the exact run values.
			for (String value : List.of("endpoint-construction-landing:v1",
				Double.toHexString(endpointConstructionLanding.startRun()),
				Double.toHexString(endpointConstructionLanding.endRun()))) {
				digest.update(value.getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			// The deferral ID and both flags are hashed only for network-union policies, so
			// ordinary bound policies hash as before.
			if (access instanceof BoundNetworkUnionAccessPolicy deferralPolicy) {
				for (String value : List.of("network-union-endpoint-cap-deferral:v1",
					deferralPolicy.deferredRequestId(),
					Boolean.toString(deferralPolicy.deferStartRetainingCapToNetworkUnion()),
					Boolean.toString(deferralPolicy.deferEndRetainingCapToNetworkUnion()))) {
					digest.update(value.getBytes(StandardCharsets.UTF_8));
					digest.update((byte) 0);
				}
			}
			// An inactive construction adds nothing, so the root equals the one computed without a
			// construction; choose relies on that when it checks drift.
			if (sharedEndpointConstruction.active()) {
				digest.update("shared-endpoint-construction:v1".getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
				digest.update(sharedEndpointConstruction.rootSha256().getBytes(StandardCharsets.UTF_8));
				digest.update((byte) 0);
			}
			return HexFormat.of().formatHex(digest.digest());
		} catch (NoSuchAlgorithmException exception) {
			throw new IllegalStateException(exception);
		}
	}

	/**
	 * Each run must fit in the longest possible centerline, (maxStations-1) * maxSampleGap.
	 * Example: 65 stations with a gap of 4.0 allow runs up to 256.
	 */
	public static boolean endpointConstructionLandingWithinLimits(
		EndpointConstructionLanding landing,
		CorridorLimits limits
	) {
		Objects.requireNonNull(landing, "endpoint construction landing");
		Objects.requireNonNull(limits, "corridor limits");
		double spanLength = (limits.maxStations() - 1.0D) * limits.maxSampleGap();
		return landing.startRun() <= spanLength && landing.endRun() <= spanLength;
	}

	/**
		Rasterizes the cross-section at an endpoint, oriented toward the given direction point.
	*/
	public static List<CrossSectionCell> rasterizedEndpointCrossSection(
		Point endpoint,
		Point nextPoint,
		int width
	) {
		Objects.requireNonNull(endpoint, "corridor endpoint");
		Objects.requireNonNull(nextPoint, "corridor endpoint direction");
		if (width < 1 || width > 48) {
			throw new IllegalArgumentException("Invalid endpoint cross-section width");
		}
		// Only the horizontal direction matters; the sign convention matches a centerline that
		// starts at the endpoint.
		double x = nextPoint.x() - endpoint.x();
		double z = nextPoint.z() - endpoint.z();
		double length = StrictMath.hypot(x, z);
		// Written as !(length > 1e-9) so that a NaN length is also rejected.
		if (!(length > 1e-09D)) {
			throw new IllegalArgumentException("Endpoint cross-section has no direction");
		}
		// A two-point centerline from the endpoint to one block along the unit direction, so the
		// slice depends on the direction only, not on how far nextPoint is. Station 0 covers half
		// a block behind to half a block ahead.
		return crossSection(List.of(endpoint, new Point(endpoint.x() + x / length, endpoint.surfaceY(), endpoint.z() + z / length)), 0, width, 0).stream()
			.map(cell -> new CrossSectionCell(cell.x(), cell.z()))
			.sorted()
			.toList();
	}

	/**
		Rasterizes every incident arm at the given width and two cells wider; the halo is the wider
		band minus the travel cells.
	*/
	public static EndpointApproachStrip rasterizedEndpointApproachStrip(
		Point endpoint,
		List<Point> incidentDirections,
		int width
	) {
		Objects.requireNonNull(endpoint, "corridor endpoint");
		Objects.requireNonNull(incidentDirections, "incident corridor directions");
		// At least one arm is required; an empty list throws.
		if (incidentDirections.isEmpty()) {
			throw new IllegalArgumentException("Endpoint approach has no incident direction");
		}
		if (incidentDirections.size() > 32) {
			throw new IllegalArgumentException("Endpoint approach incident-arm budget exceeded");
		}
		if (width < 1 || width > 48) {
			throw new IllegalArgumentException("Invalid endpoint approach width");
		}
		// TreeSets deduplicate cells shared by several arms and keep x,z order.
		Set<CrossSectionCell> travel = new TreeSet<>();
		Set<CrossSectionCell> engineering = new TreeSet<>();
		for (Point direction : incidentDirections) {
			Objects.requireNonNull(direction, "incident corridor direction");
			double x = direction.x() - endpoint.x();
			double z = direction.z() - endpoint.z();
			double length = StrictMath.hypot(x, z);
			if (!(length > 1e-09D)) {
				throw new IllegalArgumentException("Endpoint approach has no direction");
			}
			List<Point> segment = List.of(
				endpoint,
				new Point(endpoint.x() + x / length, endpoint.surfaceY(), endpoint.z() + z / length)
			);
			// Rasterizes both stations of the one-block arm, so each arm covers from half a block
			// behind the endpoint to one and a half blocks along it, at the road width and two
			// blocks wider.
			for (int station = 0; station <= 1; station++) {
				for (Xz cell : crossSection(segment, station, width, 0)) {
					travel.add(new CrossSectionCell(cell.x(), cell.z()));
				}
				for (Xz cell : crossSection(segment, station, width + 2, 0)) {
					engineering.add(new CrossSectionCell(cell.x(), cell.z()));
				}
			}
		}
		// The halo is computed the same way the EndpointApproachStrip constructor checks it, so
		// construction cannot fail on it.
		Set<CrossSectionCell> halo = new TreeSet<>(engineering);
		halo.removeAll(travel);
		return new EndpointApproachStrip(List.copyOf(travel), List.copyOf(engineering), List.copyOf(halo));
	}

	public static List<CrossSectionCell> rasterizedStationCrossSection(List<Point> centerline, int station, int width) {
		Objects.requireNonNull(centerline, "corridor centerline");
		// A station needs a centerline of at least two points and an index within it.
		if (centerline.size() < 2 || station < 0 || station >= centerline.size()) {
			throw new IllegalArgumentException("Invalid corridor station");
		}
		if (width < 1 || width > 48) {
			throw new IllegalArgumentException("Invalid station cross-section width");
		}
		Point center = Objects.requireNonNull(centerline.get(station), "corridor station");
		// At the ends, the single neighbour stands in for the absent side, the same choice slice
		// makes.
		Point previous = Objects.requireNonNull(
			centerline.get(station > 0 ? station - 1 : 1),
			"previous corridor station"
		);
		Point next = Objects.requireNonNull(
			centerline.get(station + 1 < centerline.size() ? station + 1 : station - 1),
			"next corridor station"
		);
		// A zero-length neighbouring segment would divide by zero in slice, so it is refused here
		// with a clear message.
		if (
			!(horizontal(previous, center) > 1e-09D)
				|| !(horizontal(center, next) > 1e-09D)
		) {
			throw new IllegalArgumentException("Station cross-section has no adjacent direction");
		}
		// Internal rejections, such as an empty cross-section, become IllegalArgumentException for
		// callers.
		try {
			return crossSection(centerline, station, width, 0).stream()
				.map(cell -> new CrossSectionCell(cell.x(), cell.z()))
				.sorted()
				.toList();
		} catch (Rejected rejected) {
			throw new IllegalArgumentException(rejected.getMessage(), rejected);
		}
	}

	/**
		Test accessor for the bridge terminal cross-section raster.
	*/
	static List<CrossSectionCell> rasterizedBridgeTerminalEdgeCrossSectionForTest(
		List<Point> centerline,
		Span span,
		int station,
		int interiorWidth,
		int edgeWidth
	) {
		Objects.requireNonNull(centerline, "bridge centerline");
		Objects.requireNonNull(span, "bridge span");
		// The edge (inner) width must be narrower than the interior (outer) width, or the ring
		// would be empty.
		if (
			centerline.size() < 2
				|| interiorWidth < 1
				|| interiorWidth > 48
				|| edgeWidth < 1
				|| edgeWidth >= interiorWidth
		) {
			throw new IllegalArgumentException("Invalid bridge terminal cross-section");
		}
		try {
			return bridgeTerminalCrossSection(centerline, span, station, interiorWidth, edgeWidth, null).stream()
				.map(cell -> new CrossSectionCell(cell.x(), cell.z()))
				.sorted()
				.toList();
		} catch (Rejected rejected) {
			throw new IllegalArgumentException(rejected.getMessage(), rejected);
		}
	}

	/**
	 * Returns 3*width + 4; for example width 4 gives 16. addExact and multiplyExact cannot
	 * overflow within 1..48.
	 */
	public static int maximumEndpointCrossSectionCells(int width) {
		if (width < 1 || width > 48) {
			throw new IllegalArgumentException("Invalid endpoint cross-section width");
		}
		return Math.addExact(Math.multiplyExact(3, width), 4);
	}

/*
 * Evaluates road corridor candidates against raster terrain columns and builds checked plans.
 */

    private static List<CrossSectionCell> canonicalCrossSectionCells(
            List<CrossSectionCell> cells,
            String required) {
        // A TreeSet sorts and deduplicates. A null list or element throws NullPointerException
        // with the given label.
        Objects.requireNonNull(cells, required);
        Set<CrossSectionCell> canonical = new TreeSet<>();
        for (CrossSectionCell cell : cells) {
            canonical.add(Objects.requireNonNull(cell, required));
        }
        return List.copyOf(canonical);
    }

    /**
     * The smaller of the water freeboard and the foundation depth.
     */
    public static int minimumLocalDeckClearance(CorridorLimits limits) {
        Objects.requireNonNull(limits, "corridor limits");
        // Used both when choosing local-deck components and when writing them, so the two checks
        // require the same air gap.
        return Math.min(limits.waterFreeboard(), limits.foundationDepth());
    }

    /**
     * Feeds every numeric limit into the digest in a fixed order: integers in decimal, doubles in
     * hex-float. Optional blocks for finite fill and retaining edges are added only when enabled,
     * each led by its own tag, so plans under different fill settings get different roots.
     */
    private static void putLimits(MessageDigest digest, CorridorLimits limits) {
        for (String value : List.of(Integer.toString(limits.roadWidth()),
                Integer.toString(limits.sidewalkWidth()), Integer.toString(limits.clearance()),
                Integer.toString(limits.foundationDepth()), Integer.toString(limits.bridgeDeckThickness()),
                Double.toHexString(limits.maxGrade()), Double.toHexString(limits.maxGradeChange()),
                Double.toHexString(limits.minCurveRadius()), Double.toHexString(limits.maxCurveChange()),
                Double.toHexString(limits.maxSampleGap()), Integer.toString(limits.maxOpenCutDepth()),
                Double.toHexString(limits.maxOpenCutLength()), Integer.toString(limits.maxFillDepth()),
                Integer.toString(limits.minTunnelCover()), Integer.toString(limits.tunnelSideMass()),
                Double.toHexString(limits.minTunnelLength()), Double.toHexString(limits.maxTunnelLength()),
                Integer.toString(limits.maxPortalCutDepth()), Double.toHexString(limits.maxPortalLength()),
                Double.toHexString(limits.maxUnsupportedBridgeSpan()), Integer.toString(limits.minBridgeDrop()),
                Integer.toString(limits.waterFreeboard()), Integer.toString(limits.maxCandidates()),
                Integer.toString(limits.maxStations()), Integer.toString(limits.maxColumns()),
                Integer.toString(limits.maxCells()), Integer.toString(limits.minY()),
                Integer.toString(limits.maxY()))) {
            digest.update(value.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
        }
        // Disabled fill limits add nothing here, leaving the base list alone.
        if (limits.fillLimits().enabled()) {
            digest.update("finite-fill-v1".getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            for (Integer value : List.of(limits.fillLimits().maxDepth(),
                    limits.fillLimits().sectionSpanBlocks(), limits.fillLimits().maxSectionArea(),
                    limits.fillLimits().maxSectionVolume(), limits.fillLimits().maxTotalVolume(),
                    limits.fillLimits().maxExposedHeight())) {
                digest.update(value.toString().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
            digest.update("finite-full-width-bridge-v1".getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(
                    "bounded-local-deck:v4-visible-bank-height".getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(
                    "bounded-local-deck:v5-route-budget".getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            for (Integer value : List.of(
                    limits.maximumLocalDeckComponentSpan(),
                    limits.maximumLocalDeckComponentCells(),
                    limits.maximumLocalDeckComponents(),
                    limits.maximumLocalDeckCells())) {
                digest.update(value.toString().getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
            }
        }
        // A retaining height of 0 turns retaining edges off and adds nothing to the digest.
        if (limits.maxRetainingHeight() > 0) {
            digest.update("finite-retaining-edge-v1".getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(Integer.toString(limits.maxRetainingHeight())
                    .getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
        }
    }

    /**
     * Runs one candidate through the pipeline: centerline geometry, per-station cross-sections and
     * ground readings, segment choice, portal and span checks, per-column writes, bridge edge
     * columns, shared-endpoint handovers, conflict checks and shared geometry verification. Any
     * failure throws Rejected. Cost starts at the route length and adds cut depth, segment
     * surcharges, fill volume, local decks and edge columns.
     */
    private static Plan evaluate(Connection connection, Candidate candidate, Probe probe) {
        CorridorLimits limits = probe.limits;
        List<Point> points = candidate.centerline();
        // Cumulative horizontal distance per station; geometry rejects the route before anything
        // is read if sampling, grade or curvature fail.
        double[] station = geometry(connection, points, limits);
        double length = station[station.length - 1];
        List<Row> rows = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            Point point = points.get(i);
            // Road-width cells at this station.
            List<Xz> cross = crossSection(points, i, limits.totalWidth(), 0);
            // The ring of tunnelSideMass blocks on each side beyond the road, used by
            // validateTunnel.
            List<Xz> expandedCross = crossSection(points, i,
                    limits.totalWidth() + 2 * limits.tunnelSideMass(), limits.totalWidth());
            // A throwaway surface at 0,0 just to derive the floor block and slab flag from
            // surfaceY.
            Surface surface = new Surface(0, 0, point.surfaceY(), Segment.SURFACE);
            int floor = surface.bodyY();
            int minGround = Integer.MAX_VALUE;
            int maxCut = Integer.MIN_VALUE;
            for (Xz xz : cross) {
                Column column = probe.column(xz);
                minGround = Math.min(minGround, column.groundY());
                // Cut depth is ground above the floor, plus one under a lower slab. Example: floor
                // 64 with ground 67 gives 3, or 4 for a lower slab.
                maxCut = Math.max(maxCut, column.groundY() - floor + (surface.isLowerSlab() ? 1 : 0));
            }
            rows.add(new Row(i, point, cross, expandedCross, floor, minGround, maxCut,
                    Segment.SURFACE));
        }
        // Local decks are chosen once from the initial rows, before any segment kind is set.
        Set<Xz> localDeckCells = boundedLocalDeckCells(rows, probe);

        for (Row row : rows) {
            // A station is in a landing when it lies within startRun of the start or within endRun
            // of the end; zero runs never apply.
            boolean endpointLanding = (probe.endpointLanding.startRun() > 0.0D
                    && station[row.index] <= probe.endpointLanding.startRun())
                    || (probe.endpointLanding.endRun() > 0.0D
                    && length - station[row.index] <= probe.endpointLanding.endRun());
            boolean anyFluid = false;
            boolean largeFill = false;
            boolean anyUnbridgableFluid = false;
            boolean anyUnboundedFill = false;
            for (Xz xz : row.width) {
                Column column = probe.column(xz);
                // Positive when the ground lies below the floor.
                int fillDepth = row.floor - column.groundY();
                if (limits.fillLimits().enabled()) {
                    boolean crossesFluid = column.fluidTopY() != Column.NO_FLUID;
                    // Only fluid cells can be local decks.
                    boolean localDeckCell = crossesFluid
                            && localDeckCells.contains(xz);
                    // Example: minBridgeDrop 6, floor 64 over a ravine with ground 57 gives depth
                    // 7, a major ravine.
                    boolean majorRavine = (column.feature() == Feature.RAVINE ||
                            column.feature() == Feature.DEPRESSION) &&
                            fillDepth >= limits.minBridgeDrop();
                    // The flags collect across the whole row, so one wet or too-deep cell affects
                    // the entire station.
                    anyUnbridgableFluid |= crossesFluid && !localDeckCell;
                    // A dry cell deeper than maximumSurfaceFillDepth cannot be filled.
                    anyUnboundedFill |= !crossesFluid && !localDeckCell
                            && fillDepth > limits.maximumSurfaceFillDepth();
                    // Fluid outside local decks or unbounded fill always needs a bridge; a major
                    // ravine does so only for bridge candidates outside a landing.
                    largeFill |= anyUnbridgableFluid || anyUnboundedFill
                            || (candidate.variant() == Variant.BRIDGE
                            && majorRavine && !endpointLanding);
                    // Marks water or a ravine that justifies a bridge in the check below.
                    anyFluid |= crossesFluid && !localDeckCell || majorRavine;
                } else {
                    // Without finite fill limits, any fluid or fill deeper than maxFillDepth
                    // forces a bridge.
                    largeFill |= column.fluidTopY() != Column.NO_FLUID
                            || fillDepth > limits.maxFillDepth();
                }
            }
            Segment segment;
            // Order matters: bridging is tried first, then tunnel, then cut; a station matches
            // only the first case that applies.
            if (largeFill) {
                if (candidate.variant() != Variant.BRIDGE) {
                    // Non-bridge candidates fail here. Fluid takes precedence over fill depth in
                    // the reported reason.
                    if (anyUnbridgableFluid) reject("BRIDGE_REQUIRED");
                    if (anyUnboundedFill) reject("FILL_DEPTH_LIMIT");
                    reject("BRIDGE_REQUIRED");
                }
                // The column under the centerline point itself.
                Column crossing = probe.column(new Xz(floor(row.point.x()), floor(row.point.z())));
                // A bridge must be justified. With fill limits: water or a ravine and a cut no
                // deeper than maxOpenCutDepth. Without: the centre column not plain land, a
                // shallow cut, and either fluid there or a drop of at least minBridgeDrop.
                boolean unjustified = limits.fillLimits().enabled()
                        ? !anyFluid || row.maxCut > limits.maxOpenCutDepth()
                        : crossing.feature() == Feature.LAND
                        || row.maxCut > limits.maxOpenCutDepth()
                        || crossing.fluidTopY() == Column.NO_FLUID
                        && row.floor - crossing.groundY() < limits.minBridgeDrop();
                if (unjustified) {
                    reject("UNJUSTIFIED_VIADUCT");
                }
                segment = Segment.BRIDGE;
            } else if (row.minGround >= row.floor + limits.clearance() + limits.minTunnelCover()
                    && candidate.variant().ordinal() >= Variant.TUNNEL.ordinal()) {
                // Tunnels need clearance plus cover above the floor across the whole width, and
                // only TUNNEL or BRIDGE candidates may use them. Example: clearance 4 and cover 3
                // over floor 64 need minGround of at least 71.
                segment = Segment.TUNNEL;
            } else if (row.maxCut <= limits.maxOpenCutDepth()) {
                // A cut of 0 or less is plain surface.
                segment = row.maxCut > 0 ? Segment.OPEN_CUT : Segment.SURFACE;
            } else {
                // Resolved later by resolvePortals into PORTAL, or rejected.
                segment = Segment.DEEP_CUT;
            }
            row.segment = segment;
        }

        // Turns deep cuts next to tunnels into portals and checks open-cut lengths.
        resolvePortals(rows, station, candidate.variant(), limits);
        // Groups the engineered runs into spans with their connecting surface stations.
        List<Span> spans = validateSpans(rows, station, limits);

        // Stations right before and after a bridge are its abutments and get the abutment
        // treatment in writeColumn.
        Set<Integer> bridgedConnections = new HashSet<>();
        for (Span span : spans) {
            if (span.segment() == Segment.BRIDGE) {
                bridgedConnections.add(span.entryConnection());
                bridgedConnections.add(span.exitConnection());
            }
        }
        // TreeMap keeps surfaces in x,z order for the plan and its root.
        Map<Xz, Surface> surfaces = new TreeMap<>();
        Map<Xz, Integer> firstStation = new HashMap<>();
        Set<Intervention> interventions = new HashSet<>();
        Set<Protection> protections = new HashSet<>();
        FillLedger fillLedger = new FillLedger(limits);
        Set<Xz> acceptedLocalDecks = new HashSet<>();
        // Base cost is the route length in blocks.
        double cost = station[station.length - 1];
        for (Row row : rows) {
            // The tunnel's solid mass is checked before any writes for the row are recorded.
            if (row.segment == Segment.TUNNEL) validateTunnel(row, probe, protections);
            for (Xz xz : row.width) {
                Surface surface = new Surface(xz.x, xz.z, row.point.surfaceY(), row.segment);
                // Neighbouring stations overlap at their joins. A cell may be claimed again only
                // with the same top and segment, and within 2*totalWidth stations of its first
                // claim. Example: totalWidth 6 lets a cell first claimed at station 3 be claimed
                // again up to station 15.
                Surface previous = surfaces.putIfAbsent(xz, surface);
                if (previous != null && (previous.topHalfY() != surface.topHalfY()
                        || previous.segment() != row.segment
                        || row.index - firstStation.get(xz) > 2 * limits.totalWidth())) {
                    reject("CORRIDOR_SELF_OVERLAP");
                }
                // Only the first station that claims a cell is remembered.
                firstStation.putIfAbsent(xz, row.index);
                // Only surface or open-cut stations use the local-deck cells chosen earlier.
                boolean localDeck = surface(row.segment)
                        && localDeckCells.contains(xz);
                // Re-adding an identical write on a later claim is absorbed by the set.
                writeColumn(row, xz, bridgedConnections.contains(row.index), localDeck,
                        probe, interventions, protections, fillLedger);
                if (localDeck) acceptedLocalDecks.add(xz);
            }
            // Example: a BRIDGE row with maxCut 3 adds 0.9 + 12 = 12.9.
            cost += Math.max(0, row.maxCut) * 0.3D + switch (row.segment) {
                case PORTAL -> 4.0D;
                case TUNNEL -> 8.0D;
                case BRIDGE -> 12.0D;
                default -> 0.0D;
            };
        }
        // Checked after all surfaces exist, so steps between rows are caught too.
        validateSurfaceSteps(surfaces);
        // Each support column must be dry ground whose top is a bearing block at the road's
        // bearing height, with air from the fill bottom to the clearance top; its bridge abutment
        // write is then removed.
        for (SharedEndpointSupport support : probe.construction.supports()) {
            Xz cell = new Xz(support.surface().x(), support.surface().z());
            Column column = probe.column(cell);
            if (column.fluidTopY() != Column.NO_FLUID
                    || column.groundY() != support.providerBearing().maxY()
                    || probe.cell(cell, column.groundY()) != Cell.BEARING) {
                reject("SHARED_ENDPOINT_SUPPORT_BEARING_REQUIRED");
            }
            for (int y = support.providerFill().minY(); y <= support.providerClearance().maxY();
                 y++) {
                if (probe.cell(cell, y) != Cell.AIR) {
                    reject("SHARED_ENDPOINT_SUPPORT_OBSTRUCTION");
                }
            }
            // The abutment must have been written by this evaluation; otherwise the bridge drifted
            // from the evidence.
            if (!interventions.remove(support.originalAbutment())) {
                reject("SHARED_ENDPOINT_SUPPORT_DRIFT");
            }
        }

        // Edge columns projected from this run's surfaces, before any terrain check.
        List<BridgeEdgeColumn> provisionalExteriorBridgeEdges =
                projectBridgeEdges(points, spans, surfaces, limits, null);
        // Terminal edges are dropped now and never written. Patch-owned edges are kept and
        // written, then removed with the patch writes below.
        List<BridgeEdgeColumn> acceptedExteriorBridgeEdges = exteriorBridgeEdges(
                provisionalExteriorBridgeEdges, probe.construction, false);
        // Terminal columns are checked in the terrain even though their bridge writes are not
        // recorded.
        for (SharedEndpointTerminal terminal : probe.construction.terminals()) {
            validateSharedEndpointTerminal(terminal, probe);
        }
        // One physical column per cell; shared abutments of two spans collapse into one.
        List<BridgeEdgeColumn> acceptedBridgeEdges =
                physicalBridgeEdgeColumns(acceptedExteriorBridgeEdges, limits);
        Map<Xz, BridgeEdgeColumn> physicalBridgeEdges = new TreeMap<>();
        // Terrain checks and writes for each edge; the written column may have a lower base or a
        // cleared abutment flag.
        for (BridgeEdgeColumn provisional : acceptedBridgeEdges) {
            BridgeEdgeColumn physical = writeBridgeEdge(
                    provisional, probe, interventions, protections, fillLedger);
            physicalBridgeEdges.put(new Xz(provisional.x(), provisional.z()), physical);
        }
        // Each exterior edge takes the floor and abutment of the physical edge written at its cell.
        bindBridgeEdgeActions(acceptedExteriorBridgeEdges.stream()
                .map(provisional -> {
                    // Every exterior edge has a physical entry, since physicalBridgeEdgeColumns
                    // keeps the first column claimed at each cell.
                    BridgeEdgeColumn physical = Objects.requireNonNull(physicalBridgeEdges.get(
                            new Xz(provisional.x(), provisional.z())),
                            "missing actual physical bridge edge");
                    return new BridgeEdgeColumn(provisional.span(), provisional.side(),
                            provisional.station(), provisional.x(), provisional.z(),
                            physical.minimumY(), provisional.bodyY(), physical.abutment());
                })
                .toList(), interventions, limits);
        // Runs after all fills are recorded, so the exposed-edge rule sees the final footprint.
        fillLedger.validateEdges(surfaces, points, probe);
        // Fill volume costs 0.3 per block, each local deck cell 1 and each physical edge column
        // 0.25.
        cost = cost + fillLedger.volume * 0.3D + acceptedLocalDecks.size()
                + acceptedBridgeEdges.size() * 0.25D;
        // Anchor and plain patch columns are both checked in the terrain; only physical columns
        // lose their bridge writes below.
        for (SharedEndpointPatch patch : probe.construction.patches()) {
            for (SharedEndpointPatchColumn anchor : patch.anchorEvidence) {
                validateSharedPatchColumn(anchor, probe);
            }
            for (SharedEndpointPatchColumn patchColumn : patch.columns()) {
                validateSharedPatchColumn(patchColumn, probe);
            }
        }
        // Each handed-over write and protection must be present before removal, so drift between
        // evidence and this run is rejected.
        for (SharedEndpointPatchColumn patchColumn : probe.construction.physicalPatchColumns) {
            for (Intervention intervention : patchColumn.originalWrites()) {
                if (!interventions.remove(intervention)) reject("SHARED_ENDPOINT_PATCH_WRITE_DRIFT");
            }
            for (Protection protection : patchColumn.transferredProtections()) {
                if (!protections.remove(protection)) reject("SHARED_ENDPOINT_PATCH_PROTECTION_DRIFT");
            }
            // Removal requires the exact surface, not just the cell.
            if (patchColumn.originalSurface() != null && !surfaces.remove(
                    new Xz(patchColumn.originalSurface().x(), patchColumn.originalSurface().z()),
                    patchColumn.originalSurface())) {
                reject("SHARED_ENDPOINT_PATCH_SURFACE_DRIFT");
            }
        }
        // Sorted by x, z, minY, maxY, then action, so the plan and its geometry root do not depend
        // on set iteration order.
        List<Intervention> sortedInterventions = interventions.stream()
                .sorted(Comparator.comparingInt(Intervention::x).thenComparingInt(Intervention::z)
                        .thenComparingInt(Intervention::minY).thenComparingInt(Intervention::maxY)
                        .thenComparing(Intervention::action)).toList();
        List<Protection> sortedProtections = protections.stream()
                .sorted(Comparator.comparingInt(Protection::x).thenComparingInt(Protection::z)
                        .thenComparingInt(Protection::minY).thenComparingInt(Protection::maxY)
                        .thenComparing(Protection::kind)).toList();
        // Indexes protections by column so the conflict check compares only writes and protections
        // that share a column.
        Map<Xz, List<Protection>> protectionsByCell = new HashMap<>();
        for (Protection protection : sortedProtections) {
            protectionsByCell.computeIfAbsent(new Xz(protection.x(), protection.z()),
                    ignored -> new ArrayList<>()).add(protection);
        }
        // Any overlap between a write and a protection in one column rejects the plan, whichever
        // step created them.
        for (Intervention intervention : sortedInterventions) {
            for (Protection protection : protectionsByCell.getOrDefault(
                    new Xz(intervention.x(), intervention.z()), List.of())) {
                if (intervention.minY() <= protection.maxY()
                        && intervention.maxY() >= protection.minY()) {
                    reject("SELF_PROTECTION_CONFLICT");
                }
            }
        }
        // Run after all terrain checks, so a variant mismatch is reported only for an otherwise
        // buildable route.
        validateVariant(candidate.variant(), spans);
        Plan plan = new Plan(candidate.id(), candidate.variant(), points, new ArrayList<>(surfaces.values()),
                sortedInterventions, sortedProtections, spans, cost);
        // With an active construction, the plan must equal the original bridge minus exactly the
        // handed-over items.
        verifySharedEndpointGeometry(plan, probe.construction, limits);
        return plan;
    }

    /**
     * Surface variants may not contain spans, TUNNEL needs a tunnel and no bridge, BRIDGE needs at
     * least one bridge.
     */
    private static void validateVariant(Variant variant, List<Span> spans) {
        boolean tunnel = spans.stream().anyMatch(span -> span.segment() == Segment.TUNNEL);
        boolean bridge = spans.stream().anyMatch(span -> span.segment() == Segment.BRIDGE);
        switch (variant) {
            case CONTOUR, SWITCHBACK -> {
                if (tunnel || bridge) reject("ENGINEERED_SPAN_FOR_SURFACE_VARIANT");
            }
            case TUNNEL -> {
                if (!tunnel || bridge) reject("TUNNEL_SPAN_REQUIRED");
            }
            case BRIDGE -> {
                if (!bridge) reject("BRIDGE_SPAN_REQUIRED");
            }
        }
    }

    /**
     * Neighbouring columns, diagonals included, may differ by at most one half block. Four forward
     * offsets visit each pair once. Example: tops 130 and 132 next to each other reject.
     */
    private static void validateSurfaceSteps(Map<Xz, Surface> surfaces) {
        for (Map.Entry<Xz, Surface> entry : surfaces.entrySet()) {
            Xz cell = entry.getKey();
            for (int[] neighbor : SURFACE_NEIGHBORS) {
                Surface other = surfaces.get(new Xz(cell.x + neighbor[0], cell.z + neighbor[1]));
                if (other != null && Math.abs(other.topHalfY() - entry.getValue().topHalfY()) > 1) {
                    reject("RASTER_SURFACE_STEP");
                }
            }
        }
    }

    /**
     * Right, forward and both forward diagonals; with the reverse direction implied, these cover
     * all eight neighbours.
     */
    private static final int[][] SURFACE_NEIGHBORS = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

    /**
     * Returns the bridge edge columns of a validated plan.
     */
    public static List<BridgeEdgeColumn> bridgeEdgeColumns(ValidatedPlan validated,
                                                           CorridorLimits limits) {
        // Throws IllegalArgumentException with the rejection code when the plan's edges cannot be
        // reproduced.
        return validatedBridgeEdgeColumns(validated, limits, null);
    }

    /**
     * Working record for one station: the road-width cells, the side-mass ring, the floor block,
     * the lowest ground and deepest cut across the width. segment is reassigned by classification
     * and by resolvePortals. projectBridgeEdges reuses it with an empty ring.
     */
    private static final class Row {
        final int index;
        final int floor;
        final int minGround;
        final int maxCut;
        final Point point;
        final List<Xz> width;
        final List<Xz> sides;
        Segment segment;

        Row(int index, Point point, List<Xz> width, List<Xz> sides, int floor, int minGround, int maxCut,
                Segment segment) {
            this.index = index;
            this.point = point;
            this.width = width;
            this.sides = sides;
            this.floor = floor;
            this.minGround = minGround;
            this.maxCut = maxCut;
            this.segment = segment;
        }
    }

    /** Counts the projection work of one bridge-edge validation. */
    static BridgeEdgeProjectionWork bridgeEdgeProjectionWork(
            ValidatedPlan plan, CorridorLimits limits) {
        // A counter with no consumer only counts; it charges no external budget.
        BridgeEdgeProjectionCounter counter = new BridgeEdgeProjectionCounter();
        validatedBridgeEdgeColumns(plan, limits, counter);
        return counter.snapshot();
    }

    /**
     * Rebuilds a plan's exterior edge columns from the original bridge geometry. It checks the
     * shared partition, indexes the original surfaces, projects edges, drops terminal- and
     * patch-owned edges, then binds the rest to the typed base writes still in the current plan.
     */
    private static List<BridgeEdgeColumn> validatedBridgeEdgeColumns(
            ValidatedPlan candidatePlan,
            CorridorLimits limits,
            BridgeEdgeProjectionCounter counter) {
        Objects.requireNonNull(candidatePlan);
        Objects.requireNonNull(limits);
        Plan plan = candidatePlan.plan();
        try {
            // Checked first, so a drifted construction fails before any projection work.
            verifySharedEndpointGeometry(plan, candidatePlan.sharedEndpointConstruction(), limits);
            // Patches remove surfaces, so edges are projected from the original bridge, whose
            // surfaces are complete.
            Plan original = candidatePlan.sharedEndpointConstruction().active()
                    ? candidatePlan.sharedEndpointConstruction().originalBridge().plan()
                    : plan;
            if (plan.surfaces().size() > limits.maxColumns()) {
                reject("BRIDGE_EDGE_BUDGET");
            }
            // The same surface twice is tolerated; differing surfaces at one column are ambiguous.
            TreeMap<Xz, Surface> surfaces = new TreeMap<>();
            for (Surface surface : original.surfaces()) {
                projectionWork(counter, 1L);
                Surface previous = surfaces.putIfAbsent(
                        new Xz(surface.x(), surface.z()), surface);
                if (previous != null && !previous.equals(surface)) {
                    reject("BRIDGE_EDGE_AMBIGUOUS_SURFACE");
                }
            }
            // Projection uses the original route and spans, which verifySharedEndpointGeometry has
            // just shown to equal the current ones.
            List<BridgeEdgeColumn> edges = projectBridgeEdges(
                    original.centerline(), original.spans(),
                    surfaces, limits, counter);
            // Binding uses the current plan's writes, from which terminal and patch writes have
            // been removed.
            return bindBridgeEdgeActions(
                    exteriorBridgeEdges(edges, candidatePlan.sharedEndpointConstruction()),
                    plan.interventions(), limits, counter);
        } catch (Rejected e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static List<BridgeEdgeColumn> exteriorBridgeEdges(
            List<BridgeEdgeColumn> edges, SharedEndpointConstruction construction) {
        return exteriorBridgeEdges(edges, construction, true);
    }

    /**
     * Drops edges claimed by terminals, and by patch columns when requested. Each claim must match
     * a projected edge on span, side, station, body and abutment flag, with a projected minimumY
     * no lower than the claim's, and must match exactly once.
     */
    private static List<BridgeEdgeColumn> exteriorBridgeEdges(
            List<BridgeEdgeColumn> edges,
            SharedEndpointConstruction construction,
            boolean includePatchColumns) {
        // A TreeMap gives lookups by cell.
        TreeMap<Xz, BridgeEdgeColumn> terminals = new TreeMap<>();
        for (SharedEndpointTerminal terminal : construction.terminals()) {
            terminals.put(new Xz(terminal.edge().x(), terminal.edge().z()), terminal.edge());
        }
        // A patch cell that repeats a terminal cell, or another patch's edge, is refused.
        if (includePatchColumns) {
            for (SharedEndpointPatchColumn column : construction.physicalPatchColumns) {
                BridgeEdgeColumn edge = column.originalEdge();
                if (edge != null && terminals.put(new Xz(edge.x(), edge.z()), edge) != null) {
                    reject("SHARED_ENDPOINT_DUPLICATE_EDGE");
                }
            }
        }
        // Nothing claimed, so the projected list is returned as is.
        if (terminals.isEmpty()) {
            return edges;
        }
        TreeSet<Xz> matched = new TreeSet<>();
        ArrayList<BridgeEdgeColumn> exterior = new ArrayList<>();
        // Edges not claimed are kept in projection order.
        for (BridgeEdgeColumn edge : edges) {
            Xz key = new Xz(edge.x(), edge.z());
            BridgeEdgeColumn terminal = terminals.get(key);
            if (terminal == null) {
                exterior.add(edge);
            } else if (edge.abutment() != terminal.abutment()
                    || !edge.span().equals(terminal.span())
                    || edge.side() != terminal.side()
                    || edge.station() != terminal.station()
                    || edge.bodyY() != terminal.bodyY()
                    || edge.minimumY() < terminal.minimumY()
                    || !matched.add(key)) {
                reject("SHARED_ENDPOINT_EDGE_DRIFT");
            }
        }
        // Every claim must have found its projected edge.
        if (matched.size() != terminals.size()) {
            reject("SHARED_ENDPOINT_EDGE_MISSING");
        }
        return List.copyOf(exterior);
    }

    /**
     * The column must be dry, its ground top must be a bearing block at the road's bearing level,
     * and every block from the fill bottom to the clearance top must be air.
     */
    private static void validateSharedPatchColumn(
            SharedEndpointPatchColumn patch, Probe probe) {
        Xz target = new Xz(patch.providerSurface().x(), patch.providerSurface().z());
        Column proven = probe.column(target);
        if (proven.fluidTopY() != Column.NO_FLUID
                || proven.groundY() != patch.providerBearing().maxY()
                || probe.cell(target, proven.groundY()) != Cell.BEARING) {
            reject("SHARED_ENDPOINT_PATCH_BEARING_REQUIRED");
        }
        for (int y = patch.providerFill().minY();
                y <= patch.providerClearance().maxY(); y++) {
            if (probe.cell(target, y) != Cell.AIR) {
                reject("SHARED_ENDPOINT_PATCH_OBSTRUCTION");
            }
        }
    }

    /** Checks a plan's shared-endpoint construction against its original bridge plan. */
    public static void requireSharedEndpointGeometry(
            ValidatedPlan candidatePlan, CorridorLimits limits) {
        // Turns internal rejections into IllegalArgumentException with the reason code.
        Objects.requireNonNull(candidatePlan);
        Objects.requireNonNull(limits);
        try {
            verifySharedEndpointGeometry(
                    candidatePlan.plan(), candidatePlan.sharedEndpointConstruction(), limits);
        } catch (Rejected e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * With an active construction, the plan must be the original bridge route with exactly the
     * handed-over writes, surfaces and protections removed, keeping the original order. Terminal
     * columns lose every protection in their column; patch columns lose only the FLOW intervals
     * they transfer.
     */
    private static void verifySharedEndpointGeometry(
            Plan plan, SharedEndpointConstruction construction, CorridorLimits limits) {
        if (!construction.active()) {
            return;
        }
        // The route must match exactly: ID, variant, centerline and spans.
        Plan original = construction.originalBridge().plan();
        if (!plan.candidateId().equals(original.candidateId())
                || plan.variant() != original.variant()
                || !plan.centerline().equals(original.centerline())
                || !plan.spans().equals(original.spans())) {
            reject("SHARED_ENDPOINT_ROUTE_DRIFT");
        }
        // Collects everything the construction hands over.
        HashSet<Intervention> removed = new HashSet<>();
        HashSet<Surface> removedSurfaces = new HashSet<>();
        HashSet<Protection> transferred = new HashSet<>();
        TreeSet<Xz> protectedEndpoints = new TreeSet<>();
        for (SharedEndpointTerminal terminal : construction.terminals()) {
            BridgeEdgeColumn edge = terminal.edge();
            removed.add(edge.base());
            removed.add(edge.guard());
            // Edge clearance starts at body+2 because the guard occupies body+1.
            removed.add(new Intervention(
                    edge.x(), edge.bodyY() + 2, edge.bodyY()
                            + limits.clearance(), edge.z(), Action.CLEARANCE));
            protectedEndpoints.add(new Xz(edge.x(), edge.z()));
        }
        // Supports hand over only the abutment write.
        construction.supports().forEach(support -> removed.add(support.originalAbutment()));
        // Patch columns hand over all their writes and surface. A FLOW interval may be transferred
        // by only one column.
        for (SharedEndpointPatchColumn patch : construction.physicalPatchColumns) {
            removed.addAll(patch.originalWrites());
            if (patch.originalSurface() != null) {
                removedSurfaces.add(patch.originalSurface());
            }
            for (Protection protection : patch.transferredProtections()) {
                if (!transferred.add(protection)) {
                    reject("SHARED_ENDPOINT_DUPLICATE_PROTECTION_TRANSFER");
                }
            }
        }
        // Everything handed over must exist in the original. The remaining lists must equal the
        // original lists filtered in order, so an extra, absent or reordered item fails.
        if (!new HashSet<>(original.interventions()).containsAll(removed)
                || !new HashSet<>(original.surfaces()).containsAll(removedSurfaces)
                || !new HashSet<>(original.protections()).containsAll(transferred)
                || !plan.interventions().equals(original.interventions().stream()
                        .filter(intervention -> !removed.contains(intervention)).toList())
                || !plan.surfaces().equals(original.surfaces().stream()
                        .filter(surface -> !removedSurfaces.contains(surface)).toList())
                || !plan.protections().equals(original.protections().stream()
                        .filter(protection -> !protectedEndpoints.contains(
                                new Xz(protection.x(), protection.z())))
                        .filter(protection -> !transferred.contains(protection)).toList())) {
            reject("SHARED_ENDPOINT_EXACT_PARTITION_DRIFT");
        }
    }

    /**
     * The terminal column must be dry, with a bearing block just under the edge's minimumY and air
     * from there to the road clearance top.
     */
    private static void validateSharedEndpointTerminal(
            SharedEndpointTerminal terminal, Probe probe) {
        BridgeEdgeColumn edge = terminal.edge();
        Xz target = new Xz(edge.x(), edge.z());
        Column column = probe.column(target);
        if (column.fluidTopY() != Column.NO_FLUID
                || column.groundY() != edge.minimumY() - 1
                || probe.cell(target, column.groundY()) != Cell.BEARING) {
            reject("SHARED_ENDPOINT_BEARING_REQUIRED");
        }
        for (int y = edge.minimumY(); y <= terminal.providerClearance().maxY(); y++) {
            if (probe.cell(target, y) != Cell.AIR) {
                reject("SHARED_ENDPOINT_OBSTRUCTION");
            }
        }
    }

    /**
     * For each bridge span, walks its stations and rasterizes the ring beyond the road width;
     * terminal stations use their own cross-section. Ring cells beside deck become edge columns on
     * their side. It then binds absent terminals, joins broken runs, checks anchors and continuity
     * per side, and claims each column so only shared abutments may overlap.
     */
    private static List<BridgeEdgeColumn> projectBridgeEdges(
            List<Point> centerline, List<Span> spans,
            Map<Xz, Surface> surfaces, CorridorLimits limits,
            BridgeEdgeProjectionCounter counter) {
        // The inputs are bounded before any loop.
        if (centerline.size() > limits.maxStations()
                || spans.size() > limits.maxStations()
                || surfaces.size() > limits.maxColumns()) {
            reject("BRIDGE_EDGE_BUDGET");
        }
        TreeMap<Xz, List<BridgeEdgeColumn>> owners = new TreeMap<>();
        ArrayList<BridgeEdgeColumn> projected = new ArrayList<>();
        long columnVisits = 0L;
        for (Span span : spans) {
            projectionWork(counter, 1L);
            if (span.segment() != Segment.BRIDGE) {
                continue;
            }
            // Spans must match the layout validateSpans produces: connections one station outside
            // the bridge run, inside the centerline.
            if (span.entryConnection() < 0
                    || span.exitConnection() >= centerline.size()
                    || span.firstStation() > span.lastStation()
                    || span.firstStation() != span.entryConnection() + 1
                    || span.lastStation() != span.exitConnection() - 1) {
                reject("BRIDGE_EDGE_SPAN");
            }
            // Edge columns are kept separately per side; a TreeMap keeps them in x,z order.
            EnumMap<BridgeSide, TreeMap<Xz, BridgeEdgeColumn>> sides = new EnumMap<>(BridgeSide.class);
            for (BridgeSide side : BridgeSide.values()) {
                sides.put(side, new TreeMap<>());
            }
            TreeSet<Xz> travel = new TreeSet<>();
            ArrayList<Row> rows = new ArrayList<>();
            for (int index = span.entryConnection(); index <= span.exitConnection(); index++) {
                projectionWork(counter, 1L);
                Point point = centerline.get(index);
                Surface deck = new Surface(0, 0, point.surfaceY(), Segment.BRIDGE);
                // Bottom of the deck slab. Example: body 64 and thickness 2 give 63, or 62 under a
                // lower slab.
                int baseY = deck.bodyY() - limits.bridgeDeckThickness() + 1
                        - (deck.isLowerSlab() ? 1 : 0);
                // The connection stations at both ends are abutments.
                boolean terminal = index == span.entryConnection() || index == span.exitConnection();
                List<Xz> footprint = terminal
                        ? bridgeTerminalCrossSection(centerline, span, index, limits.totalWidth() + 2, limits.totalWidth(), counter)
                        : crossSection(centerline, index, limits.totalWidth() + 2, limits.totalWidth(), counter);
                // The rows keep the full-width footprint for runLength; the ring is used only for
                // edge columns.
                rows.add(new Row(
                        index, point,
                        terminal ? bridgeTerminalCrossSection(
                                centerline, span, index, limits.totalWidth() + 2, 0, counter)
                                : crossSection(centerline, index, limits.totalWidth() + 2, 0, counter),
                        List.of(), deck.bodyY(), 0, 0, Segment.BRIDGE));
                // Terminal stations take the deck-ward direction so their side test agrees with
                // the terminal cross-section.
                double[] direction = bridgeStationDirection(centerline, span, index);
                double dx = direction[0];
                double dz = direction[1];
                for (Xz cell : footprint) {
                    projectionWork(counter, 1L);
                    // Ring visits are capped at four times maxColumns over all spans.
                    if (++columnVisits > (long) limits.maxColumns() * 4L) {
                        reject("BRIDGE_EDGE_BUDGET");
                    }
                    travel.add(cell);
                    // A ring cell that is also a road surface means the deck overlaps the travel
                    // way.
                    if (surfaces.containsKey(cell)) {
                        reject("BRIDGE_EDGE_TRAVEL_OVERLAP");
                    }
                    // A cell centre exactly on the direction line has no side and rejects the
                    // span.
                    double side = -dz * (cell.x + 0.5 - point.x())
                            + dx * (cell.z + 0.5 - point.z());
                    if (side == 0.0) {
                        reject("BRIDGE_EDGE_SIDE");
                    }
                    BridgeSide bridgeSide = side > 0.0 ? BridgeSide.LEFT : BridgeSide.RIGHT;
                    BridgeEdgeColumn edge = new BridgeEdgeColumn(
                            span, bridgeSide, index, cell.x, cell.z, baseY, deck.bodyY(), terminal);
                    // Only cells touching deck at an overlapping height become edge columns. A
                    // cell seen from two stations must agree on heights and abutment flag.
                    if (hasCardinalBridgeDeckAnchor(edge, centerline, surfaces, limits, counter)) {
                        BridgeEdgeColumn conflict = sides.get(bridgeSide).putIfAbsent(cell, edge);
                        if (conflict != null
                                && (conflict.minimumY() != baseY
                                || conflict.bodyY() != edge.bodyY()
                                || conflict.abutment() != terminal)) {
                            reject("BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
                        }
                    }
                }
            }
            // Distance along the centerline from the entry station.
            double[] centrelineDistance = new double[rows.size()];
            for (int rowIndex = 1; rowIndex < rows.size(); rowIndex++) {
                projectionWork(counter, 1L);
                centrelineDistance[rowIndex] = centrelineDistance[rowIndex - 1]
                        + horizontal(rows.get(rowIndex - 1).point, rows.get(rowIndex).point);
            }
            // Measures the deck stations alone, excluding both connections, against the
            // unsupported span limit.
            if (runLength(rows, centrelineDistance, 1, rows.size() - 2, counter)
                    > limits.maxUnsupportedBridgeSpan()) {
                reject("BRIDGE_EDGE_UNSUPPORTED_SPAN");
            }
            for (BridgeSide side : BridgeSide.values()) {
                TreeMap<Xz, BridgeEdgeColumn> edges = sides.get(side);
                // Each side needs at least one edge column.
                if (edges.isEmpty()) {
                    reject("BRIDGE_EDGE_DECK_ADJACENCY");
                }
                TreeSet<Xz> bindingSupportAnchors = new TreeSet<>();
                // Bind a terminal edge column at either span end that still has
                // none on this side.
                bindingSupportAnchors.addAll(bindMissingBridgeEdgeTerminal(
                        centerline, span, side, span.entryConnection(),
                        edges, surfaces, limits, counter));
                bindingSupportAnchors.addAll(bindMissingBridgeEdgeTerminal(
                        centerline, span, side, span.exitConnection(),
                        edges, surfaces, limits, counter));
                Set<Xz> endpointSupportAnchors = orthogonalizeBridgeEdgeCorners(
                        centerline, span, side, edges, travel, surfaces, limits, counter);

                // Cells added by terminal binding or corner joins may lack a cardinal deck anchor;
                // validateBridgeEdgeAnchors allows that only for them.
                TreeSet<Xz> supportAnchors = new TreeSet<>(endpointSupportAnchors);
                supportAnchors.addAll(bindingSupportAnchors);
                // Rules for columns without a cardinal deck anchor: they must be added cells and
                // be connected.
                validateBridgeEdgeAnchors(
                        edges, supportAnchors, centerline, surfaces, limits, counter);
                // The chain must run connected from entry to exit.
                validateBridgeEdgeChain(edges, span, side, limits, counter);
                for (Map.Entry<Xz, BridgeEdgeColumn> entry : edges.entrySet()) {
                    projectionWork(counter, 1L);
                    Xz cell = entry.getKey();
                    BridgeEdgeColumn edge = entry.getValue();
                    // Claims across all spans, so two bridges meeting at one station share only an
                    // identical abutment.
                    claimPhysicalBridgeEdge(owners, cell, edge, limits);
                    projected.add(edge);
                    if (projected.size() > limits.maxColumns() * 2L) {
                        reject("BRIDGE_EDGE_BUDGET");
                    }
                }
            }
        }
        return List.copyOf(projected);
    }

    /**
     * When a side has no edge column at a span end, picks one abutment column for it on the ring
     * at that station, directly beside an existing edge or through a one-cell connector. Returns
     * the cells added, or an empty set when the side already has one or no candidate fits.
     */
    private static Set<Xz> bindMissingBridgeEdgeTerminal(
            List<Point> centerline,
            Span span,
            BridgeSide side,
            int station,
            Map<Xz, BridgeEdgeColumn> edges,
            Map<Xz, Surface> surfaces,
            CorridorLimits limits,
            BridgeEdgeProjectionCounter counter) {
        // A side that already has a column at this station needs nothing.
        if (edges.values().stream().anyMatch(edge -> edge.station() == station)) {
            return Set.of();
        }
        List<BridgeTerminalRebound> rebounds = new ArrayList<>();
        // Candidates are ring cells of the terminal cross-section.
        for (Xz candidate : bridgeTerminalCrossSection(
                centerline, span, station, limits.totalWidth() + 2, limits.totalWidth(), counter)) {
            projectionWork(counter, 1L);
            // Road surfaces cannot hold edge columns.
            if (surfaces.containsKey(candidate)) {
                continue;
            }
            BridgeEdgeColumn projected =
                    projectBridgeEdgeColumnAtStation(
                            centerline, span, side, candidate, station, limits);
            // The cell must fall on this side and touch deck, diagonals included, at an
            // overlapping height.
            boolean isAbutment = projected != null && projected.abutment()
                    && hasNearbyBridgeDeckAnchor(projected, centerline, surfaces, limits, counter);
            if (!isAbutment) {
                continue;
            }
            // Counts existing edges beside the candidate that it would connect to by height.
            int occupiedNeighbors = 0;
            for (int[] neighbour : CARDINAL_NEIGHBORS) {
                projectionWork(counter, 1L);
                BridgeEdgeColumn neighbor = edges.get(
                        new Xz(candidate.x + neighbour[0], candidate.z + neighbour[1]));
                if (neighbor != null && bridgeEdgeColumnsConnect(projected, neighbor)) {
                    occupiedNeighbors++;
                }
            }
            if (occupiedNeighbors > 0) {
                rebounds.add(new BridgeTerminalRebound(
                        candidate, projected, null, null));
                continue;
            }
            // Without a direct neighbour, try a connector column at the midpoint
            // of a two-cell gap to a connected edge column.
            for (int[] gap : BRIDGE_TERMINAL_CONNECTOR_GAPS) {
                projectionWork(counter, 1L);
                BridgeEdgeColumn neighbor = edges.get(new Xz(
                        candidate.x + gap[0], candidate.z + gap[1]));
                if (neighbor == null || !bridgeEdgeColumnsConnect(projected, neighbor)) {
                    continue;
                }
                // The midpoint of a two-cell gap. Example: gap (-2,0) from (5,5) tests the
                // connector at (4,5).
                Xz connectorPosition = new Xz(
                        candidate.x + gap[0] / 2, candidate.z + gap[1] / 2);
                // The connector cell must be free of edges and road.
                if (edges.containsKey(connectorPosition)
                        || surfaces.containsKey(connectorPosition)) {
                    continue;
                }
                // The connector's owning station comes from the two columns it joins.
                BridgeEdgeColumn connector = projectBridgeEdgeColumn(
                        centerline, span, side, connectorPosition,
                        projected, neighbor, surfaces, limits, counter);
                if (connector != null) {
                    rebounds.add(new BridgeTerminalRebound(
                            candidate, projected, connectorPosition, connector));
                }
            }
        }
        if (rebounds.isEmpty()) {
            return Set.of();
        }
        // Prefers direct neighbours over connectors, then cells nearer the terminal point, then by
        // position and connector position, so the choice does not depend on iteration order.
        Point anchor = centerline.get(station);
        rebounds.sort(Comparator.comparing(BridgeTerminalRebound::usesConnector)
                .thenComparingDouble(candidate -> squaredDistance(anchor, candidate.position()))
                .thenComparing(BridgeTerminalRebound::position)
                .thenComparing(BridgeTerminalRebound::connectorPosition,
                        Comparator.nullsFirst(Comparator.naturalOrder())));
        BridgeTerminalRebound selected = rebounds.getFirst();
        // Only one candidate is bound per side and end.
        edges.put(selected.position(), selected.terminal());
        TreeSet<Xz> rebound = new TreeSet<>();
        rebound.add(selected.position());
        // The connector is added too; an existing different column there is a conflict.
        if (selected.usesConnector()) {
            BridgeEdgeColumn conflict = edges.putIfAbsent(
                    selected.connectorPosition(), selected.connector());
            if (conflict != null && !conflict.equals(selected.connector())) {
                reject("BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
            }
            rebound.add(selected.connectorPosition());
        }
        return Set.copyOf(rebound);
    }

    /**
     * Straight two-cell gaps, whose midpoint is a single connector cell.
     */
    private static final int[][] BRIDGE_TERMINAL_CONNECTOR_GAPS = {
        {-2, 0}, {0, -2}, {0, 2}, {2, 0},
    };

    /**
     * A cell that would connect two components. rawRing marks cells on the rasterized ring, which
     * are tried first.
     */
    private record BridgeEdgeJoin(Xz position, BridgeEdgeColumn edge, int firstComponent,
                                   int secondComponent, boolean rawRing) {}

    /**
     * A terminal candidate, plus the connector that links it when it has no direct neighbour.
     */
    private record BridgeTerminalRebound(Xz position, BridgeEdgeColumn terminal, Xz connectorPosition,
                                         BridgeEdgeColumn connector) {
        private BridgeTerminalRebound {
            // The connector position and column are either both present or both absent.
            if ((connectorPosition == null) != (connector == null)) {
                throw new IllegalArgumentException("Incomplete bridge terminal connector");
            }
        }

        private boolean usesConnector() {
            return connector != null;
        }
    }

    /**
     * Counts bridge-edge projection work. work, when present, gets unit charges through
     * projectionWork and station counts through record; the other fields are statistics for
     * snapshot.
     */
    private static final class BridgeEdgeProjectionCounter {
        private final LongConsumer work;
        private int projections;
        private int maximumSpanStations;
        private int twoCandidateProjections;
        private int threeCandidateProjections;
        private long candidateStationVisits;

        private BridgeEdgeProjectionCounter() {
            this(null);
        }

        private BridgeEdgeProjectionCounter(LongConsumer work) {
            this.work = work;
        }

        /**
         * A connector projection tries either two or three stations; any other count rejects.
         */
        private void record(Span span, int candidateStations) {
            if (work != null) work.accept(candidateStations);
            projections = Math.addExact(projections, 1);
            if (candidateStations == 2) {
                twoCandidateProjections = Math.addExact(twoCandidateProjections, 1);
            } else if (candidateStations == 3) {
                threeCandidateProjections = Math.addExact(threeCandidateProjections, 1);
            } else {
                reject("BRIDGE_EDGE_BUDGET");
            }
            candidateStationVisits = Math.addExact(candidateStationVisits, candidateStations);
            // Span size in stations including both connections; the largest one is kept.
            int spanStations = Math.addExact(Math.subtractExact(
                    span.exitConnection(), span.entryConnection()), 1);
            maximumSpanStations = Math.max(maximumSpanStations, spanStations);
        }

        /**
         * Copies the counts into an immutable record.
         */
        private BridgeEdgeProjectionWork snapshot() {
            return new BridgeEdgeProjectionWork(projections, maximumSpanStations,
                    twoCandidateProjections, threeCandidateProjections, candidateStationVisits);
        }
    }

    /**
     * Charges the consumer only when both counter and consumer exist; null counters cost nothing.
     */
    private static void projectionWork(BridgeEdgeProjectionCounter counter, long amount) {
        if (counter != null && counter.work != null) counter.work.accept(amount);
    }

    // Cross-section at a bridge terminal, built from the terminal and its adjacent deck station.
    private static List<Xz> bridgeTerminalCrossSection(List<Point> segmentPoints, Span span, int station,
                                                       int outerWidth, int innerWidth,
                                                       BridgeEdgeProjectionCounter counter) {
        // Entry terminals use [terminal, deck] at index 0, exit terminals [deck, terminal] at
        // index 1, so the terminal slice is shaped only by its deck neighbour, not by the approach
        // station beyond.
        requireBridgeTerminal(span, station);
        boolean entry = station == span.entryConnection();
        int deckStation = entry ? span.firstStation() : span.lastStation();
        return crossSection(entry
                        ? List.of(segmentPoints.get(station), segmentPoints.get(deckStation))
                        : List.of(segmentPoints.get(deckStation), segmentPoints.get(station)),
                entry ? 0 : 1, outerWidth, innerWidth, counter);
    }

    /**
     * Only the two connection stations of a span have a terminal cross-section.
     */
    private static void requireBridgeTerminal(Span span, int station) {
        if (station != span.entryConnection() && station != span.exitConnection()) {
            reject("BRIDGE_EDGE_SPAN");
        }
    }

    /**
     * Terminals point toward or away from their deck station; inside a span the direction is a
     * central difference.
     */
    private static double[] bridgeStationDirection(List<Point> segmentPoints,
                                                    Span span, int station) {
        Point point = segmentPoints.get(station);
        if (station == span.entryConnection()) {
            Point next = segmentPoints.get(span.firstStation());
            return new double[] {next.x() - point.x(), next.z() - point.z()};
        }
        if (station == span.exitConnection()) {
            Point previous = segmentPoints.get(span.lastStation());
            return new double[] {point.x() - previous.x(), point.z() - previous.z()};
        }
        // Central difference for interior stations, clamped at centerline ends.
        Point previous = segmentPoints.get(Math.max(0, station - 1));
        Point next = segmentPoints.get(Math.min(segmentPoints.size() - 1, station + 1));
        return new double[] {next.x() - previous.x(), next.z() - previous.z()};
    }

    /**
     * The edge column a cell would have if it belonged to this station. Null when the cell centre
     * lies on the direction line or on the other side. Heights come from the station's deck;
     * span-end stations make an abutment.
     */
    private static BridgeEdgeColumn projectBridgeEdgeColumnAtStation(
            List<Point> segmentPoints, Span span, BridgeSide side, Xz target,
            int station, CorridorLimits limits) {
        Point point = segmentPoints.get(station);
        double[] direction = bridgeStationDirection(segmentPoints, span, station);
        double offsetX = target.x + 0.5D - point.x();
        double offsetZ = target.z + 0.5D - point.z();
        double cross = -direction[1] * offsetX + direction[0] * offsetZ;
        if (cross == 0.0) {
            return null;
        }
        BridgeSide candidateSide = cross > 0.0 ? BridgeSide.LEFT : BridgeSide.RIGHT;
        if (candidateSide != side) {
            return null;
        }
        Surface surface = new Surface(0, 0, point.surfaceY(), Segment.BRIDGE);
        // Same deck-bottom rule as in projectBridgeEdges.
        int minimumY = surface.bodyY() - limits.bridgeDeckThickness() + 1
                - (surface.isLowerSlab() ? 1 : 0);
        // Only the connection stations make abutments.
        boolean abutment = station == span.entryConnection()
                || station == span.exitConnection();
        return new BridgeEdgeColumn(span, side, station, target.x, target.z,
                minimumY, surface.bodyY(), abutment);
    }

    /**
     * A connector must connect by height to both columns it joins and touch deck nearby.
     */
    private static boolean validBridgeEdgeConnector(BridgeEdgeColumn candidate,
                                                     BridgeEdgeColumn first, BridgeEdgeColumn second,
                                                     List<Point> segmentPoints,
                                                     Map<Xz, Surface> deckSurfaces,
                                                     CorridorLimits limits,
                                                     BridgeEdgeProjectionCounter counter) {
        return candidate != null
                && bridgeEdgeColumnsConnect(candidate, first)
                && bridgeEdgeColumnsConnect(candidate, second)
                && hasNearbyBridgeDeckAnchor(
                        candidate, segmentPoints, deckSurfaces, limits, counter);
    }

    /**
     * Squared distance from a column centre, avoiding square roots in comparisons.
     */
    private static double squaredDistance(Point point, Xz column) {
        double x = column.x + 0.5D - point.x();
        double z = column.z + 0.5D - point.z();
        return x * x + z * z;
    }

    /**
     * Picks which station owns a cell between two edge columns: the sole deck station when both
     * are the abutments around a one-station span, otherwise the nearer column's station, ties
     * going to the lower index.
     */
    private static int bridgeEdgeOwnerStation(List<Point> segmentPoints, Span span,
                                              BridgeSide side, Xz target,
                                              BridgeEdgeColumn first, BridgeEdgeColumn second,
                                              BridgeEdgeProjectionCounter counter) {
        if (!span.equals(first.span()) || !span.equals(second.span())
                || first.side() != side || second.side() != side) {
            reject("BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
        }
        boolean soleDeckBetweenAbutments = soleDeckBetweenAbutments(span, first, second);
        if (counter != null) {
            counter.record(span, soleDeckBetweenAbutments ? 3 : 2);
        }
        if (soleDeckBetweenAbutments) {
            return span.firstStation();
        }
        // Distances are measured from each column's station point to the cell centre.
        double firstDistance = squaredDistance(segmentPoints.get(first.station()), target);
        double secondDistance = squaredDistance(segmentPoints.get(second.station()), target);
        if (firstDistance < secondDistance) return first.station();
        if (secondDistance < firstDistance) return second.station();
        return Math.min(first.station(), second.station());
    }

    /**
     * True only for a span with exactly one deck station whose two abutments are the given
     * columns, in either order.
     */
    private static boolean soleDeckBetweenAbutments(Span span, BridgeEdgeColumn first,
                                                    BridgeEdgeColumn second) {
        return span.firstStation() == span.lastStation()
                && span.firstStation() == span.entryConnection() + 1
                && span.lastStation() == span.exitConnection() - 1
                && first.abutment() && second.abutment()
                && ((first.station() == span.entryConnection()
                        && second.station() == span.exitConnection())
                        || (first.station() == span.exitConnection()
                        && second.station() == span.entryConnection()));
    }

    /**
     * Test hook that exposes the owner rule without a counter.
     */
    static int bridgeEdgeOwnerStationForTest(List<Point> segmentPoints, Span span,
                                             BridgeSide side, int x, int z,
                                             BridgeEdgeColumn first,
                                             BridgeEdgeColumn second) {
        try {
            return bridgeEdgeOwnerStation(segmentPoints, span, side,
                    new Xz(x, z), first, second, null);
        } catch (Rejected rejected) {
            throw new IllegalArgumentException(rejected.getMessage(), rejected);
        }
    }

    /**
     * Test hook that runs the full connector projection and returns its station, or -1 when none
     * is valid.
     */
    static int projectedBridgeEdgeOwnerStationForTest(List<Point> segmentPoints, Span span,
                                                      BridgeSide side, int x, int z,
                                                      BridgeEdgeColumn first,
                                                      BridgeEdgeColumn second,
                                                      List<Surface> deckSurfaces,
                                                      CorridorLimits limits) {
        Map<Xz, Surface> index = new TreeMap<>();
        for (Surface surface : deckSurfaces) {
            if (index.put(new Xz(surface.x(), surface.z()), surface) != null) {
                throw new IllegalArgumentException("Duplicate test deck surface");
            }
        }
        try {
            BridgeEdgeColumn connector = projectBridgeEdgeColumn(segmentPoints, span, side,
                    new Xz(x, z), first, second, index, limits, null);
            return connector == null ? -1 : connector.station();
        } catch (Rejected rejected) {
            throw new IllegalArgumentException(rejected.getMessage(), rejected);
        }
    }

    /**
     * Labels the groups of edge columns connected through cardinal contact with compatible
     * heights, numbering from 0 in key order; the group count is capped by maxColumns.
     */
    private static Map<Xz, Integer> bridgeEdgeComponents(Map<Xz, BridgeEdgeColumn> edges,
                                                          CorridorLimits limits,
                                                          BridgeEdgeProjectionCounter counter) {
        Map<Xz, Integer> components = new TreeMap<>();
        int next = 0;
        for (Xz seed : edges.keySet()) {
            projectionWork(counter, 1L);
            if (components.containsKey(seed)) continue;
            ArrayDeque<Xz> pending = new ArrayDeque<>();
            components.put(seed, next);
            pending.add(seed);
            while (!pending.isEmpty()) {
                projectionWork(counter, 1L);
                Xz current = pending.removeFirst();
                BridgeEdgeColumn currentEdge = edges.get(current);
                for (int[] direction : CARDINAL_NEIGHBORS) {
                    projectionWork(counter, 1L);
                    Xz candidate = new Xz(
                            current.x + direction[0], current.z + direction[1]);
                    BridgeEdgeColumn candidateEdge = edges.get(candidate);
                    if (candidateEdge == null
                            || !bridgeEdgeColumnsConnect(currentEdge, candidateEdge)) continue;
                    // putIfAbsent both marks and tests a cell, so each is queued once.
                    if (components.putIfAbsent(candidate, next) == null) {
                        pending.addLast(candidate);
                    }
                }
                if (components.size() > limits.maxColumns()) {
                    reject("BRIDGE_EDGE_BUDGET");
                }
            }
            next++;
        }
        return components;
    }

    /**
     * Union-find lookup: finds the root, then points every visited entry straight at it, so later
     * lookups are short.
     */
    private static int bridgeEdgeComponentRoot(int[] parent, int value,
                                               BridgeEdgeProjectionCounter counter) {
        int root = value;
        while (parent[root] != root) {
            projectionWork(counter, 1L);
            root = parent[root];
        }
        // Second pass for path compression.
        while (parent[value] != value) {
            projectionWork(counter, 1L);
            int next = parent[value];
            parent[value] = root;
            value = next;
        }
        return root;
    }

    /**
     * Offsets to another column two steps away in a line or one step diagonally; a diagonal pair
     * can be joined through either corner cell, a straight pair through its midpoint.
     */
    private static final int[][] BRIDGE_EDGE_CORNER_GAPS = {
            {-2, 0}, {-1, -1}, {-1, 1}, {0, -2},
            {0, 2}, {1, -1}, {1, 1}, {2, 0}
    };

    /**
     * Tries stations in order: the sole deck station between two abutments; else the nearer and
     * then the farther of the two columns' stations; else the midpoint station when they are two
     * apart and the target lies in that station's ring. Records two or three tried stations.
     * Returns null when no station yields a valid connector.
     */
    private static BridgeEdgeColumn projectBridgeEdgeColumn(
            List<Point> segmentPoints, Span span, BridgeSide side, Xz target,
            BridgeEdgeColumn first, BridgeEdgeColumn second,
            Map<Xz, Surface> deckSurfaces, CorridorLimits limits,
            BridgeEdgeProjectionCounter counter) {
        if (!span.equals(first.span()) || !span.equals(second.span())
                || first.side() != side || second.side() != side) {
            reject("BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
        }
        // A one-station span always uses its deck station for connectors.
        if (soleDeckBetweenAbutments(span, first, second)) {
            BridgeEdgeColumn connector = projectBridgeEdgeColumnAtStation(
                    segmentPoints, span, side, target, span.firstStation(), limits);
            if (counter != null) counter.record(span, 3);
            return validBridgeEdgeConnector(
                    connector, first, second, segmentPoints, deckSurfaces, limits, counter)
                            ? connector : null;
        }
        // The nearer column's station is tried first, ties to the first column.
        int[] stations = squaredDistance(segmentPoints.get(first.station()), target)
                <= squaredDistance(segmentPoints.get(second.station()), target)
                ? new int[] {first.station(), second.station()}
                : new int[] {second.station(), first.station()};
        for (int station : stations) {
            BridgeEdgeColumn connector = projectBridgeEdgeColumnAtStation(
                    segmentPoints, span, side, target, station, limits);
            if (validBridgeEdgeConnector(
                    connector, first, second, segmentPoints, deckSurfaces, limits, counter)) {
                if (counter != null) counter.record(span, 2);
                return connector;
            }
        }
        // Example: stations 4 and 6 give gap 2 and midpoint 5; stations 4 and 7 skip the midpoint
        // try.
        int gap = Math.abs(first.station() - second.station());
        int midpoint = Math.addExact(
                first.station(), second.station()) / 2;
        // The target must lie on the midpoint station's ring, or there is no connector.
        if (gap != 2 || !crossSection(
                segmentPoints, midpoint, limits.totalWidth() + 2,
                limits.totalWidth(), counter).contains(target)) {
            if (counter != null) counter.record(span, 2);
            return null;
        }
        BridgeEdgeColumn connector = projectBridgeEdgeColumnAtStation(
                segmentPoints, span, side, target, midpoint, limits);
        if (counter != null) counter.record(span, 3);
        return validBridgeEdgeConnector(
                connector, first, second, segmentPoints, deckSurfaces, limits, counter)
                        ? connector : null;
    }

    /**
     * Edge-sharing contact only.
     */
    private static boolean hasCardinalBridgeDeckAnchor(BridgeEdgeColumn column,
                                                       List<Point> segmentPoints,
                                                       Map<Xz, Surface> deckSurfaces,
                                                       CorridorLimits limits,
                                                       BridgeEdgeProjectionCounter counter) {
        return hasBridgeDeckAnchor(column, segmentPoints, deckSurfaces, limits,
                CARDINAL_NEIGHBORS, counter);
    }

    /**
     * All eight neighbours, diagonals included.
     */
    private static boolean hasNearbyBridgeDeckAnchor(BridgeEdgeColumn column,
                                                     List<Point> segmentPoints,
                                                     Map<Xz, Surface> deckSurfaces,
                                                     CorridorLimits limits,
                                                     BridgeEdgeProjectionCounter counter) {
        return hasBridgeDeckAnchor(column, segmentPoints, deckSurfaces, limits,
                BRIDGE_EDGE_NEIGHBORS, counter);
    }

    /**
     * Eight neighbours in x-then-z order.
     */
    private static final int[][] BRIDGE_EDGE_NEIGHBORS = {
            {-1, -1}, {-1, 0}, {-1, 1}, {0, -1},
            {0, 1}, {1, -1}, {1, 0}, {1, 1}
    };

    /**
     * A neighbouring deck surface anchors the column when its top is within one half block of the
     * column station's deck top and its slab interval overlaps the column's. Only abutments may
     * anchor on a surface that is not bridge deck. Example: column 62..64 and deck slab 63..64
     * overlap.
     */
    private static boolean hasBridgeDeckAnchor(BridgeEdgeColumn column,
                                               List<Point> segmentPoints,
                                               Map<Xz, Surface> deckSurfaces,
                                               CorridorLimits limits, int[][] neighbors,
                                               BridgeEdgeProjectionCounter counter) {
        // Deck top at the column's own station, for the height comparison.
        Surface edgeDeck = new Surface(0, 0, segmentPoints.get(column.station()).surfaceY(), Segment.BRIDGE);
        for (int[] neighbor : neighbors) {
            projectionWork(counter, 1L);
            Surface anchor = deckSurfaces.get(new Xz(
                    column.x() + neighbor[0], column.z() + neighbor[1]));
            // Neighbours more than one half block away in height, or non-bridge surfaces for deck
            // columns, are skipped.
            if (anchor == null || Math.abs(anchor.topHalfY() - edgeDeck.topHalfY()) > 1
                    || (!column.abutment() && anchor.segment() != Segment.BRIDGE)) continue;
            // The neighbour's slab bottom, by the deck-thickness rule.
            int anchorMinimum = anchor.bodyY() - limits.bridgeDeckThickness() + 1
                    - (anchor.isLowerSlab() ? 1 : 0);
            int columnMaximum = column.bodyY();
            int overlapMinimum = Math.max(column.minimumY(), anchorMinimum);
            int overlapMaximum = Math.min(columnMaximum, anchor.bodyY());
            if (overlapMinimum <= overlapMaximum) {
                return true;
            }
        }
        return false;
    }

    /**
     * Columns with a cardinal deck anchor pass. Others must be among the given cells and connect
     * by height to one neighbour if they are abutments, plus touch deck nearby, or to two
     * neighbours otherwise.
     */
    private static void validateBridgeEdgeAnchors(Map<Xz, BridgeEdgeColumn> edgeColumns,
                                                  Set<Xz> rawRingCells,
                                                  List<Point> segmentPoints,
                                                  Map<Xz, Surface> deckSurfaces,
                                                  CorridorLimits limits,
                                                  BridgeEdgeProjectionCounter counter) {
        for (Map.Entry<Xz, BridgeEdgeColumn> entry : edgeColumns.entrySet()) {
            projectionWork(counter, 1L);
            if (hasCardinalBridgeDeckAnchor(
                    entry.getValue(), segmentPoints, deckSurfaces, limits, counter)) {
                continue;
            }
            // An unanchored column that was not added by binding or joining is refused.
            if (!rawRingCells.contains(entry.getKey())) {
                reject("BRIDGE_EDGE_DECK_ADJACENCY");
            }
            int connections = 0;
            for (int[] neighbor : CARDINAL_NEIGHBORS) {
                projectionWork(counter, 1L);
                BridgeEdgeColumn candidate = edgeColumns.get(new Xz(
                        entry.getKey().x + neighbor[0], entry.getKey().z + neighbor[1]));
                if (candidate != null && bridgeEdgeColumnsConnect(entry.getValue(), candidate)) {
                    connections++;
                }
            }
            // Abutments sit at chain ends, so one link suffices; deck columns need links on both
            // sides.
            int requiredConnections = entry.getValue().abutment() ? 1 : 2;
            if (connections < requiredConnections
                    || (entry.getValue().abutment()
                        && !hasNearbyBridgeDeckAnchor(
                                entry.getValue(), segmentPoints, deckSurfaces, limits, counter))) {
                reject("BRIDGE_EDGE_DECK_ADJACENCY");
            }
        }
    }

    /**
     * When a side's edge columns form several groups, finds single cells that would connect two of
     * them. Joins are added like a spanning tree: ring cells first, then by position, skipping
     * joins whose groups are already merged. Returns the cells added.
     */
    private static Set<Xz> orthogonalizeBridgeEdgeCorners(List<Point> segmentPoints, Span span,
                                                          BridgeSide side,
                                                          Map<Xz, BridgeEdgeColumn> edgeColumns,
                                                          Set<Xz> rawRingCells,
                                                          Map<Xz, Surface> deckSurfaces,
                                                          CorridorLimits limits,
                                                          BridgeEdgeProjectionCounter counter) {
        // A single group needs no joining.
        Map<Xz, Integer> components = bridgeEdgeComponents(edgeColumns, limits, counter);
        projectionWork(counter, components.size());
        // Labels run from 0, so the largest label plus one is the group count.
        int componentCount = components.values().stream().mapToInt(Integer::intValue).max()
                .orElse(-1) + 1;
        if (componentCount <= 1) return Set.of();
        int[] parent = new int[componentCount];
        projectionWork(counter, parent.length);
        for (int i = 0; i < parent.length; i++) parent[i] = i;
        List<BridgeEdgeJoin> joins = new ArrayList<>();
        for (Map.Entry<Xz, BridgeEdgeColumn> edge : edgeColumns.entrySet()) {
            projectionWork(counter, 1L);
            Xz position = edge.getKey();
            for (int[] gap : BRIDGE_EDGE_CORNER_GAPS) {
                projectionWork(counter, 1L);
                int dx = gap[0];
                int dz = gap[1];
                Xz opposite = new Xz(position.x + dx, position.z + dz);
                BridgeEdgeColumn oppositeEdge = edgeColumns.get(opposite);
                // Each pair is visited once, from the smaller position, and only across different
                // groups.
                if (oppositeEdge == null || position.compareTo(opposite) >= 0
                        || components.get(position).equals(components.get(opposite))) continue;
                // A diagonal pair has two corner candidates; a straight gap has one midpoint.
                List<Xz> candidates = Math.abs(dx) == 1 && Math.abs(dz) == 1
                        ? List.of(new Xz(position.x, opposite.z), new Xz(opposite.x, position.z))
                        : List.of(new Xz(position.x + dx / 2, position.z + dz / 2));
                for (Xz candidate : candidates) {
                    projectionWork(counter, 1L);
                    if (edgeColumns.containsKey(candidate) || deckSurfaces.containsKey(candidate)) continue;
                    BridgeEdgeColumn joined = projectBridgeEdgeColumn(segmentPoints, span, side,
                            candidate, edge.getValue(), oppositeEdge, deckSurfaces, limits, counter);
                    if (joined == null
                            || !bridgeEdgeColumnsConnect(joined, edge.getValue())
                            || !bridgeEdgeColumnsConnect(joined, oppositeEdge)
                            || !hasNearbyBridgeDeckAnchor(
                                    joined, segmentPoints, deckSurfaces, limits, counter)) {
                        continue;
                    }
                    joins.add(new BridgeEdgeJoin(candidate, joined,
                            components.get(position), components.get(opposite),
                            rawRingCells.contains(candidate)));
                    if (joins.size() > limits.maxColumns() * 4L) {
                        reject("BRIDGE_EDGE_BUDGET");
                    }
                }
            }
        }
        // false sorts before true, so ring cells come first; position and group numbers break
        // ties.
        joins.sort(Comparator
                .comparing((BridgeEdgeJoin join) -> !join.rawRing())
                .thenComparing(BridgeEdgeJoin::position)
                .thenComparingInt(BridgeEdgeJoin::firstComponent)
                .thenComparingInt(BridgeEdgeJoin::secondComponent));
        Set<Xz> added = new TreeSet<>();
        for (BridgeEdgeJoin join : joins) {
            projectionWork(counter, 1L);
            // Joins already merged through an earlier join are skipped.
            int firstRoot = bridgeEdgeComponentRoot(parent, join.firstComponent(), counter);
            int secondRoot = bridgeEdgeComponentRoot(parent, join.secondComponent(), counter);
            if (firstRoot == secondRoot) continue;
            BridgeEdgeColumn existing = edgeColumns.putIfAbsent(join.position(), join.edge());
            if (existing != null && !existing.equals(join.edge())) {
                reject("BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
            }
            added.add(join.position());
            // Merges the second group into the first.
            parent[secondRoot] = firstRoot;
            if (edgeColumns.size() > limits.maxColumns()) reject("BRIDGE_EDGE_BUDGET");
        }
        return Set.copyOf(added);
    }

    /**
     * Bodies within one block and intervals overlapping. Example: 60..64 and 63..65 connect;
     * 60..62 and 63..65 do not.
     */
    private static boolean bridgeEdgeColumnsConnect(BridgeEdgeColumn first,
                                                    BridgeEdgeColumn second) {
        return Math.abs(first.bodyY() - second.bodyY()) <= 1 && Math.max(first.minimumY(),
                second.minimumY()) <= Math.min(first.bodyY(), second.bodyY());
    }

/* Plans road-corridor interventions. */

  /** Keeps one bridge-edge column per position; only shared abutments may overlap. */
  static List<BridgeEdgeColumn> physicalBridgeEdgeColumns(
      List<BridgeEdgeColumn> columns, CorridorLimits limits) {
    // Returns the first claimant at each cell, in x,z order.
    Map<Xz, List<BridgeEdgeColumn>> owners = new TreeMap<>();
    columns.forEach(column ->
        claimPhysicalBridgeEdge(owners, new Xz(column.x(), column.z()), column, limits));
    return owners.values().stream().map(List::getFirst).toList();
  }

  /**
   * Equal columns are ignored. A cell holds at most two distinct claims, and the second must be
   * the same shared abutment as the first.
   */
  private static void claimPhysicalBridgeEdge(
      Map<Xz, List<BridgeEdgeColumn>> owners, Xz xz,
      BridgeEdgeColumn column, CorridorLimits limits) {
    List<BridgeEdgeColumn> list = owners.computeIfAbsent(
        xz, ignored -> new ArrayList<>(2));
    // Equal duplicates from a repeated projection add nothing.
    if (list.stream().anyMatch(column::equals)) {
      return;
    }
    // A second claim must be the shared abutment of a different span.
    if (list.size() >= 2
        || (!list.isEmpty()
            && !sameSharedBridgeAbutment(list.getFirst(), column))) {
      reject("BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
    }
    list.add(column);
    if (owners.size() > limits.maxColumns()) {
      reject("BRIDGE_EDGE_BUDGET");
    }
  }

  /**
   * True for two abutments of different spans at the same station, side and heights, where one
   * span exits and the other enters at that station: two bridges meeting across one surface
   * station.
   */
  static boolean sameSharedBridgeAbutment(
      BridgeEdgeColumn first, BridgeEdgeColumn second) {
    if (!first.abutment()
        || !second.abutment()
        || first.span().equals(second.span())
        || first.station() != second.station()
        || first.side() != second.side()
        || first.minimumY() != second.minimumY()
        || first.bodyY() != second.bodyY()) {
      return false;
    }
    int sharedStation = first.station();
    // Either span may be the one that exits.
    return (first.span().exitConnection() == sharedStation
            && second.span().entryConnection() == sharedStation)
        || (second.span().exitConnection() == sharedStation
            && first.span().entryConnection() == sharedStation);
  }

  /**
   * Breadth-first search over this span and side, starting from every entry-station column. It
   * must reach an exit-station column and visit every column.
   */
  private static void validateBridgeEdgeChain(
      Map<Xz, BridgeEdgeColumn> columns, Span span, BridgeSide side,
      CorridorLimits limits, BridgeEdgeProjectionCounter work) {
    Map<Xz, BridgeEdgeColumn> chain = new TreeMap<>();
    for (var entry : columns.entrySet()) {
      projectionWork(work, 1);
      if (entry.getValue().span().equals(span)
          && entry.getValue().side() == side) {
        chain.put(entry.getKey(), entry.getValue());
      }
    }
    Set<Xz> visited = new HashSet<>();
    ArrayDeque<Xz> pending = new ArrayDeque<>();
    // Every entry-station column is a start, so several pieces touching the entry are all seeded.
    chain.forEach((position, edge) -> {
      projectionWork(work, 1);
      if (edge.station() == span.entryConnection()) {
        visited.add(position);
        pending.add(position);
      }
    });
    if (pending.isEmpty()) {
      reject("BRIDGE_EDGE_TWO_ABUTMENTS_REQUIRED");
    }
    boolean reached = false;
    // Neighbours count only when their heights connect, the same rule as bridgeEdgeColumnsConnect.
    while (!pending.isEmpty()) {
      projectionWork(work, 1);
      Xz current = pending.removeFirst();
      BridgeEdgeColumn column = chain.get(current);
      reached |= column.station() == span.exitConnection();
      for (int[] offset : CARDINAL_NEIGHBORS) {
        projectionWork(work, 1);
        Xz next = new Xz(current.x + offset[0], current.z + offset[1]);
        BridgeEdgeColumn neighbor = chain.get(next);
        if (neighbor != null
            && Math.abs(neighbor.bodyY() - column.bodyY()) <= 1
            && Math.max(neighbor.minimumY(), column.minimumY())
                <= Math.min(neighbor.bodyY(), column.bodyY())
            && visited.add(next)) {
          pending.addLast(next);
        }
      }
      if (visited.size() > limits.maxColumns()) {
        reject("BRIDGE_EDGE_BUDGET");
      }
    }
    // Unreached exit or any unvisited column means the edge chain is broken.
    if (!reached || visited.size() != chain.size()) {
      reject("BRIDGE_EDGE_DISCONNECTED");
    }
  }

  /**
   * Without a counter no work is charged.
   */
  private static List<BridgeEdgeColumn> bindBridgeEdgeActions(
      List<BridgeEdgeColumn> columns,
      Collection<Intervention> interventions,
      CorridorLimits limits) {
    return bindBridgeEdgeActions(columns, interventions, limits, null);
  }

  /**
   * Matches each projected column to exactly one typed base write in its column with its top at
   * the body. Returns the columns with minimumY taken from the write. Every typed base write in
   * the collection must be matched.
   */
  private static List<BridgeEdgeColumn> bindBridgeEdgeActions(
      List<BridgeEdgeColumn> columns,
      Collection<Intervention> interventions,
      CorridorLimits limits,
      BridgeEdgeProjectionCounter work) {
    // Only typed edge bases are indexed; guards and clearances are ignored.
    Map<Xz, List<Intervention>> typed = new HashMap<>();
    for (Intervention intervention : interventions) {
      projectionWork(work, 1);
      if (intervention.action() != Action.BRIDGE_EDGE_DECK
          && intervention.action() != Action.BRIDGE_EDGE_ABUTMENT) {
        continue;
      }
      typed.computeIfAbsent(
              new Xz(intervention.x(), intervention.z()), ignored -> new ArrayList<>())
          .add(intervention);
    }
    List<BridgeEdgeColumn> result = new ArrayList<>(columns.size());
    Set<Intervention> validatedTypedBases = new HashSet<>();
    for (BridgeEdgeColumn column : columns) {
      projectionWork(work, 1);
      Intervention base = null;
      for (Intervention candidate
          : typed.getOrDefault(new Xz(column.x(), column.z()), List.of())) {
        projectionWork(work, 1);
        // An abutment at a span end may also match a BRIDGE_EDGE_DECK base, which writeBridgeEdge
        // produces for wet abutments.
        boolean sharedAbutment =
            column.abutment()
                && (column.station() == column.span().entryConnection()
                    || column.station() == column.span().exitConnection())
                && candidate.action() == Action.BRIDGE_EDGE_DECK;
        // Other actions and other top heights are skipped.
        if (candidate.action() != column.baseAction() && !sharedAbutment) {
          continue;
        }
        if (candidate.maxY() != column.bodyY()) {
          continue;
        }
        if (base != null) {
          reject("BRIDGE_EDGE_AMBIGUOUS_TYPED_BASE");
        }
        base = candidate;
      }
      if (base == null) {
        reject("BRIDGE_EDGE_TYPED_BASE_MISSING");
      }
      // Abutment bases may reach lower than the projected slab; deck bases must match it exactly.
      boolean supportFill = base.action() == Action.BRIDGE_EDGE_ABUTMENT;
      if (!supportFill) {
        if (base.minY() != column.minimumY()) {
          reject("BRIDGE_EDGE_DECK_INTERVAL_DRIFT");
        }
      } else {
        if (base.minY() > column.minimumY()) {
          reject("BRIDGE_EDGE_ABUTMENT_GAP");
        }
        // Example: projected minimumY 62 with base 59..64 gives a loss of 3, allowed only with
        // fill limits on and maxRetainingHeight at least 3.
        int supportLoss =
            Math.subtractExact(column.minimumY(), base.minY());
        if (supportLoss > 0
            && (!limits.fillLimits().enabled()
                || limits.maxRetainingHeight() == 0
                || supportLoss > limits.maxRetainingHeight())) {
          reject("BRIDGE_EDGE_ABUTMENT_SUPPORT_LIMIT");
        }
      }
      validatedTypedBases.add(base);
      result.add(new BridgeEdgeColumn(
          column.span(),
          column.side(),
          column.station(),
          column.x(),
          column.z(),
          base.minY(),
          column.bodyY(),
          supportFill));
    }
    projectionWork(work, typed.size());
    int typedBases = typed.values().stream().mapToInt(List::size).sum();
    // Typed bases matching no column, or matched twice, fail.
    if (validatedTypedBases.size() != typedBases) {
      reject("BRIDGE_EDGE_EXTRA_TYPED_BASE");
    }
    return List.copyOf(result);
  }

  /**
   * Checks and writes one edge column. Dry abutments are built up as a retained fill or sit on
   * bearing ground. Wet abutments and deck columns need clear flow space beneath. Every case needs
   * air from body+1 to body+clearance. Writes base, guard and clearance, and returns the column as
   * written.
   */
  private static BridgeEdgeColumn writeBridgeEdge(
      BridgeEdgeColumn column, Probe probe, Set<Intervention> interventions,
      Set<Protection> obligations, FillLedger fill) {
    Xz xz = new Xz(column.x(), column.z());
    Column ground = probe.column(xz);
    CorridorLimits limits = probe.limits;
    int guard = column.bodyY() + limits.clearance();
    BridgeEdgeColumn written = column;
    // An abutment over water is treated as a deck column.
    boolean supportedAbutment =
        column.abutment() && ground.fluidTopY() != Column.NO_FLUID;
    if (column.abutment() && !supportedAbutment) {
      // With finite fill, an abutment above the ground becomes a retained fill from ground+1 to
      // the body.
      if (limits.fillLimits().enabled()
          && ground.groundY() < column.minimumY()) {
        // Example: minimumY 62 and ground 58 give height 62 - 59 = 3.
        int height = Math.subtractExact(
            column.minimumY(), ground.groundY() + 1);
        if (limits.maxRetainingHeight() == 0
            || height > limits.maxRetainingHeight()) {
          reject("BRIDGE_EDGE_UNSUPPORTED_ABUTMENT");
        }
        if (probe.cell(xz, ground.groundY()) != Cell.BEARING) {
          reject("BRIDGE_EDGE_UNSUPPORTED_ABUTMENT");
        }
        for (int y = ground.groundY() + 1; y <= column.bodyY(); y++) {
          if (probe.cell(xz, y) != Cell.AIR) {
            reject("BRIDGE_EDGE_ABUTMENT_OBSTRUCTION");
          }
        }
        // The written base starts one block above ground.
        int supportBase = Math.addExact(ground.groundY(), 1);
        written = new BridgeEdgeColumn(column.span(), column.side(),
            column.station(), column.x(), column.z(),
            supportBase, column.bodyY(), true);
        // The ground block holding the fill is protected.
        obligations.add(new Protection(xz.x, ground.groundY(),
            ground.groundY(), xz.z, ProtectionKind.ABUTMENT_SUPPORT));
        fill.record(xz, column.bodyY(), height, false);
      } else {
        // Otherwise the ground must reach at least body-1.
        if (ground.groundY() < column.bodyY() - 1) {
          reject("BRIDGE_EDGE_UNSUPPORTED_ABUTMENT");
        }
        // The whole slab and footing depth must be bearing ground.
        bearing(probe, xz, column.minimumY() - limits.foundationDepth(),
            column.bodyY() - 1, "BRIDGE_EDGE_UNSUPPORTED_ABUTMENT");
        obligations.add(new Protection(
            xz.x, column.minimumY() - limits.foundationDepth(),
            column.minimumY() - 1, xz.z,
            ProtectionKind.ABUTMENT_SUPPORT));
      }
    } else {
      // Written with the abutment flag cleared, so its base action is BRIDGE_EDGE_DECK.
      if (supportedAbutment) {
        written = new BridgeEdgeColumn(column.span(), column.side(),
            column.station(), column.x(), column.z(),
            column.minimumY(), column.bodyY(), false);
      }
      if (ground.groundY() >= column.minimumY()) {
        reject("BRIDGE_EDGE_TERRAIN_COLLISION");
      }
      // Example: minimumY 62 over fluidTop 58 leaves 59..61 dry, 3 blocks, so waterFreeboard may
      // be at most 3.
      if (ground.fluidTopY() != Column.NO_FLUID
          && column.minimumY() - ground.fluidTopY() - 1
            < limits.waterFreeboard()) {
        reject("BRIDGE_EDGE_WATER_FREEBOARD");
      }
      for (int y = ground.groundY() + 1; y < column.minimumY(); y++) {
        Cell expected = y <= ground.fluidTopY() ? Cell.FLUID : Cell.AIR;
        if (probe.cell(xz, y) != expected) {
          reject("BRIDGE_EDGE_FLOW_OBSTRUCTION");
        }
      }
      // The void under the slab is kept free, or the block just below must bear the slab directly.
      protectBridgeVoidOrDirectBearing(probe, ground, xz,
          column.minimumY(), obligations,
          "BRIDGE_EDGE_DIRECT_BEARING_REQUIRED");
      for (int y = column.minimumY(); y <= column.bodyY(); y++) {
        if (probe.cell(xz, y) != Cell.AIR) {
          reject("BRIDGE_EDGE_DECK_OBSTRUCTION");
        }
      }
    }
    // The guard and clearance space above the body must be air.
    for (int y = column.bodyY() + 1; y <= guard; y++) {
      if (probe.cell(xz, y) != Cell.AIR) {
        reject("BRIDGE_EDGE_GUARD_OBSTRUCTION");
      }
    }
    // The base uses the written column, guard and clearance use the projected body.
    add(interventions, probe, xz, written.minimumY(), written.bodyY(),
        written.baseAction(), false);
    add(interventions, probe, xz, column.bodyY() + 1, column.bodyY() + 1,
        Action.BRIDGE_EDGE_GUARD, false);
    add(interventions, probe, xz, column.bodyY() + 2, guard,
        Action.CLEARANCE, false);
    return written;
  }

  /**
   * Checks sampling, height bounds, grade, grade change, curvature and curvature change along the
   * centerline, and returns cumulative horizontal distance per station.
   */
  private static double[] geometry(
      Connection connection, List<Point> centerline, CorridorLimits limits) {
    // At least two stations and at most maxStations.
    if (centerline.size() < 2 || centerline.size() > limits.maxStations()) {
      reject("STATION_BUDGET");
    }
    // Endpoints must match the connection within 1e-7.
    if (!same(centerline.getFirst(), connection.start())
        || !same(centerline.getLast(), connection.end())) {
      reject("ENDPOINT_DRIFT");
    }
    double[] prefix = new double[centerline.size()];
    double previousGrade = Double.NaN;
    double previousCurvature = Double.NaN;
    for (int i = 0; i < centerline.size(); i++) {
      Point point = centerline.get(i);
      // surfaceY must leave room for foundation below and clearance plus cover above.
      if (point.surfaceY() < limits.minY() + limits.foundationDepth()
          || point.surfaceY() > limits.maxY() - limits.clearance()
              - limits.minTunnelCover()) {
        reject("HEIGHT_BOUNDS");
      }
      if (i == 0) {
        continue;
      }
      Point previous = centerline.get(i - 1);
      double length = horizontal(previous, point);
      // Gaps between stations must be at least 0.1 and at most maxSampleGap, with a tolerance of
      // 1e-8.
      if (length < 0.1 || length > limits.maxSampleGap() + 1.0E-8) {
        reject("CENTERLINE_SAMPLING");
      }
      prefix[i] = prefix[i - 1] + length;
      // Example: rise 1 over 4 blocks is grade 0.25.
      double grade = (point.surfaceY() - previous.surfaceY()) / length;
      if (Math.abs(grade) > limits.maxGrade() + 1.0E-8) {
        reject("GRADIENT");
      }
      // Change in grade per block of run. Example: 0.25 then 0.15 over 2 blocks gives 0.05.
      if (Double.isFinite(previousGrade)
          && Math.abs(grade - previousGrade) / length
              > limits.maxGradeChange() + 1.0E-8) {
        reject("GRADE_CHANGE");
      }
      previousGrade = grade;
      if (i >= 2) {
        Point before = centerline.get(i - 2);
        double firstX = previous.x() - before.x();
        double firstZ = previous.z() - before.z();
        double secondX = point.x() - previous.x();
        double secondZ = point.z() - previous.z();
        // Signed turn angle between the two segments, from cross and dot products.
        double turn = StrictMath.atan2(
            firstX * secondZ - firstZ * secondX,
            firstX * secondX + firstZ * secondZ);
        // Arc length is taken as the mean of the two segment lengths.
        double ds = (length + horizontal(before, previous)) / 2.0;
        double curvature = turn / ds;
        // Example: a turn of 0.1 rad over ds 2 gives curvature 0.05, which requires minCurveRadius
        // of at most 20.
        if (Math.abs(curvature) > 1.0 / limits.minCurveRadius() + 1.0E-8) {
          reject("CURVE_RADIUS");
        }
        if (Double.isFinite(previousCurvature)
            && Math.abs(curvature - previousCurvature) / ds
                > limits.maxCurveChange() + 1.0E-8) {
          reject("CURVE_CHANGE");
        }
        previousCurvature = curvature;
      }
    }
    return prefix;
  }

  /**
   * Deep-cut runs must lie beside exactly one tunnel run, fit the portal length, and stay within
   * the portal cut depth; they become PORTAL. Afterwards each open-cut run is checked against
   * maxOpenCutLength.
   */
  private static void resolvePortals(
      List<Row> rows, double[] prefix, Variant variant, CorridorLimits limits) {
    for (int i = 0; i < rows.size(); i++) {
      if (rows.get(i).segment != Segment.DEEP_CUT) {
        continue;
      }
      int first = i;
      while (i + 1 < rows.size() && rows.get(i + 1).segment == Segment.DEEP_CUT) {
        i++;
      }
      int last = i;
      // Neighbouring segments decide whether the run leads into a tunnel.
      boolean tunnelBefore = first > 0 && rows.get(first - 1).segment == Segment.TUNNEL;
      boolean tunnelAfter = last + 1 < rows.size()
          && rows.get(last + 1).segment == Segment.TUNNEL;
      // Surface variants, runs with tunnels on both or neither side, and overlong runs reject.
      if (variant.ordinal() < Variant.TUNNEL.ordinal()
          || tunnelBefore == tunnelAfter
          || runLength(rows, prefix, first, last) > limits.maxPortalLength()) {
        reject("DEEP_OPEN_CUT");
      }
      // Each station of the run is checked and then reclassified.
      for (int j = first; j <= last; j++) {
        if (rows.get(j).maxCut > limits.maxPortalCutDepth()) {
          reject("PORTAL_CUT_DEPTH");
        }
        rows.get(j).segment = Segment.PORTAL;
      }
    }

    // Runs of OPEN_CUT are measured separately after portals are fixed.
    for (int i = 0; i < rows.size(); i++) {
      if (rows.get(i).segment != Segment.OPEN_CUT) {
        continue;
      }
      int first = i;
      while (i + 1 < rows.size() && rows.get(i + 1).segment == Segment.OPEN_CUT) {
        i++;
      }
      if (runLength(rows, prefix, first, i) > limits.maxOpenCutLength()) {
        reject("OPEN_CUT_LENGTH");
      }
    }
  }

  /**
   * Groups engineered runs into spans: bridges from BRIDGE stations, tunnels from TUNNEL and
   * PORTAL stations. Each run needs a surface station on both sides and must meet its length
   * limits.
   */
  private static List<Span> validateSpans(
      List<Row> rows, double[] prefix, CorridorLimits limits) {
    List<Span> spans = new ArrayList<>();
    for (int i = 0; i < rows.size(); i++) {
      Segment segment = rows.get(i).segment;
      if (segment != Segment.TUNNEL && segment != Segment.PORTAL
          && segment != Segment.BRIDGE) {
        continue;
      }
      boolean bridge = segment == Segment.BRIDGE;
      int first = i;
      // A bridge run continues over BRIDGE only; a tunnel run continues over TUNNEL or PORTAL.
      while (i + 1 < rows.size() && (bridge
          ? rows.get(i + 1).segment == Segment.BRIDGE
          : rows.get(i + 1).segment == Segment.TUNNEL
              || rows.get(i + 1).segment == Segment.PORTAL)) {
        i++;
      }
      int last = i;
      // A run touching either end of the route has nowhere to connect.
      if (first == 0 || last == rows.size() - 1) {
        reject(bridge ? "TWO_ABUTMENTS_REQUIRED" : "TWO_PORTALS_REQUIRED");
      }
      // The stations before and after must be SURFACE or OPEN_CUT.
      if (!surface(rows.get(first - 1).segment)
          || !surface(rows.get(last + 1).segment)) {
        reject("END_CONNECTION");
      }
      // Run length includes half a station gap beyond each end.
      double length = runLength(rows, prefix, first, last);
      if (bridge && length > limits.maxUnsupportedBridgeSpan()) {
        reject("UNSUPPORTED_SPAN");
      }
      if (!bridge
          && (length < limits.minTunnelLength()
              || length > limits.maxTunnelLength())) {
        reject("TUNNEL_LENGTH");
      }
      // Connections are recorded as one station outside the run.
      spans.add(new Span(
          bridge ? Segment.BRIDGE : Segment.TUNNEL,
          first, last, first - 1, last + 1, length));
    }
    return spans;
  }

  /**
   * Checks that a tunnel row is bored through solid ground and protects the roof and side mass.
   */
  private static void validateTunnel(Row row, Probe probe, Set<Protection> obligations) {
    CorridorLimits limits = probe.limits;
    int floor = row.floor;
    int top = floor + limits.clearance();
    for (Xz xz : row.width) {
      // Example: clearance 4 and cover 3 over floor 64 need solid from floor-foundationDepth+1 to
      // 71.
      solid(probe, xz, floor - limits.foundationDepth() + 1,
          top + limits.minTunnelCover(), "TUNNEL_CAVITY_OR_FLUID");
      obligations.add(new Protection(xz.x, top + 1,
          top + limits.minTunnelCover(), xz.z, ProtectionKind.ROOF));
    }
    // The side ring must be solid from the floor to the top of the cover.
    for (Xz xz : row.sides) {
      solid(probe, xz, floor, top + limits.minTunnelCover(), "TUNNEL_SIDE_MASS");
      obligations.add(new Protection(xz.x, floor,
          top + limits.minTunnelCover(), xz.z, ProtectionKind.SIDE_MASS));
    }
  }

    /*
     * Groups fluid cells under the road into connected components and keeps those that are small,
     * share one even paved top with enough clearance over the fluid, and rest on bearing banks on
     * two opposite sides.
     */
    private static Set<Xz> boundedLocalDeckCells(List<Row> rows, Probe probe) {
        // Local decks exist only with finite fill limits.
        if (!probe.limits.fillLimits().enabled()) return Set.of();
        // Paved top per cell in half blocks; cells claimed with different tops are ambiguous.
        TreeMap<Xz, Integer> plan = new TreeMap<>();
        Set<Xz> ambiguous = new HashSet<>();
        TreeSet<Xz> fluid = new TreeSet<>();
        for (Row row : rows) {
            int top = new Surface(0, 0, row.point.surfaceY(), Segment.SURFACE).topHalfY();
            for (Xz cell : row.width) {
                Integer prior = plan.putIfAbsent(cell, top);
                // Boxed Integers are compared by value here, so this holds for any top.
                if (prior != null && prior != top) ambiguous.add(cell);
                if (probe.column(cell).fluidTopY() != Column.NO_FLUID) fluid.add(cell);
            }
        }
        // No fluid under the road means no candidates.
        if (fluid.isEmpty()) return Set.of();

        TreeSet<Xz> accepted = new TreeSet<>();
        TreeSet<Xz> unknown = new TreeSet<>(fluid);
        int maxSpan = probe.limits.maximumLocalDeckComponentSpan();
        int maxCells = probe.limits.maximumLocalDeckComponentCells();
        int maxComponents = probe.limits.maximumLocalDeckComponents();
        int maxTotalCells = probe.limits.maximumLocalDeckCells();
        int componentCount = 0;
        int acceptedCells = 0;
        // Air the deck must keep above the fluid.
        int requiredAir = minimumLocalDeckClearance(probe.limits);
        // How far a bank may drop below the deck. Example: maxExposedHeight 2 and
        // maxRetainingHeight 4 give max(3, 5) = 5.
        int shelfAllowance = Math.max(Math.addExact(probe.limits.fillLimits().maxExposedHeight(), 1),
                probe.limits.maxRetainingHeight() == 0 ? 0 : Math.addExact(probe.limits.maxRetainingHeight(), 1));

        // Extracts each connected group of fluid cells under the road, smallest key first.
        while (!unknown.isEmpty()) {
            Xz seed = unknown.first();
            unknown.remove(seed);
            TreeSet<Xz> component = new TreeSet<>();
            ArrayDeque<Xz> stack = new ArrayDeque<>();
            stack.add(seed);
            // A queue of cells. Cells are removed from unknown when queued, so each is visited
            // once.
            while (!stack.isEmpty()) {
                Xz cell = stack.removeFirst();
                if (!component.add(cell)) continue;
                for (Xz neighbour : cardinalNeighbors(cell)) {
                    if (unknown.remove(neighbour)) stack.addLast(neighbour);
                }
            }
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
            for (Xz cell : component) {
                minX = Math.min(minX, cell.x);
                maxX = Math.max(maxX, cell.x);
                minZ = Math.min(minZ, cell.z);
                maxZ = Math.max(maxZ, cell.z);
            }
            // Too many cells, or a bounding box wider than maxSpan in x or z, skips the group; it
            // can still be bridged.
            if (component.size() > maxCells
                    || Math.addExact(Math.subtractExact(maxX, minX), 1) > maxSpan
                    || Math.addExact(Math.subtractExact(maxZ, minZ), 1) > maxSpan) {
                continue;
            }
            Integer expectedTop = null;
            boolean valid = true;
            boolean west = false, east = false, north = false, south = false;
            for (Xz cell : component) {
                if (ambiguous.contains(cell)) {
                    valid = false;
                    break;
                }
                int top = plan.get(cell);
                if (expectedTop == null) expectedTop = top;
                // Every cell must share one even top, so the deck is a full block at a single
                // height.
                if (expectedTop != top || Math.floorMod(top, 2) != 0) {
                    valid = false;
                    break;
                }
                // Example: top 130 gives deckY 64.
                int deckY = Math.floorDiv(top - 1, 2);
                Column column = probe.column(cell);
                // Example: fluidTop 61 under deckY 64 leaves 62..63, two blocks of air.
                if (column.fluidTopY() >= deckY
                        || deckY - column.fluidTopY() - 1 < requiredAir) {
                    valid = false;
                    break;
                }
                // Blocks between ground and deck must be exactly fluid up to fluidTop and air
                // above.
                for (int y = column.groundY() + 1; y < deckY; y++) {
                    Cell expected = y <= column.fluidTopY() ? Cell.FLUID : Cell.AIR;
                    if (probe.cell(cell, y) != expected) {
                        valid = false;
                        break;
                    }
                }
                if (!valid) break;
                // Each outside neighbour is a bank: dry, close enough below the deck, and bearing
                // at its ground top.
                for (Xz neighbour : cardinalNeighbors(cell)) {
                    if (component.contains(neighbour)) continue;
                    Column outside = probe.column(neighbour);
                    // Any bank that fails disqualifies the whole group.
                    if (outside.fluidTopY() != Column.NO_FLUID
                            || deckY - outside.groundY() > shelfAllowance
                            || probe.cell(neighbour, outside.groundY()) != Cell.BEARING) {
                        valid = false;
                        break;
                    }
                    // Only banks paved at the same top count toward support directions.
                    if (!samePavedTop(plan, ambiguous, neighbour, top)) continue;
                    west |= neighbour.x < cell.x;
                    east |= neighbour.x > cell.x;
                    north |= neighbour.z < cell.z;
                    south |= neighbour.z > cell.z;
                }
                if (!valid) break;
            }
            // The deck must be carried by paved banks on two opposite sides.
            if (valid && ((west && east) || (north && south))) {
                // Budgets count accepted groups only; exceeding them rejects the candidate.
                componentCount = Math.addExact(componentCount, 1);
                acceptedCells = Math.addExact(acceptedCells, component.size());
                if (componentCount > maxComponents) reject("LOCAL_DECK_COMPONENT_BUDGET");
                if (acceptedCells > maxTotalCells) reject("LOCAL_DECK_CELL_BUDGET");
                accepted.addAll(component);
            }
        }
        return Set.copyOf(accepted);
    }

    /**
     * Unpaved or ambiguous cells never match.
     */
    private static boolean samePavedTop(Map<Xz, Integer> plan, Set<Xz> ambiguous, Xz cell, int expected) {
        return !ambiguous.contains(cell) && Objects.equals(plan.get(cell), expected);
    }

    /**
     * West, east, north, south.
     */
    private static List<Xz> cardinalNeighbors(Xz cell) {
        return List.of(new Xz(cell.x - 1, cell.z), new Xz(cell.x + 1, cell.z),
                new Xz(cell.x, cell.z - 1), new Xz(cell.x, cell.z + 1));
    }

    /**
     * Chooses how one road cell is built: bridge deck, local deck, retained abutment, finite
     * surface fill, or a footing on bearing ground. Every case ends with clearance or excavation
     * above the floor.
     */
    private static void writeColumn(Row row, Xz cell, boolean abutment,
            boolean localDeck, Probe probe, Set<Intervention> work,
            Set<Protection> keepouts, FillLedger fills) {
        CorridorLimits limits = probe.limits;
        Column column = probe.column(cell);
        int clearanceTop = row.floor + limits.clearance();
        // Bridge decks need a dry gap or flowing fluid beneath and air through the clearance.
        if (row.segment == Segment.BRIDGE) {
            boolean slab = new Surface(cell.x, cell.z, row.point.surfaceY(), row.segment).isLowerSlab();
            // Same deck-bottom rule as edge columns.
            int deckBase = row.floor - limits.bridgeDeckThickness() + 1 - (slab ? 1 : 0);
            if (column.groundY() >= deckBase) reject("BRIDGE_TERRAIN_COLLISION");
            // Example: deckBase 62 over fluidTop 58 leaves 3 dry blocks, 59..61.
            if (column.fluidTopY() != Column.NO_FLUID
                    && deckBase - column.fluidTopY() - 1 < limits.waterFreeboard()) {
                reject("WATER_FREEBOARD");
            }
            // Blocks between ground and deck must be exactly fluid up to the fluid top and air
            // above.
            for (int y = column.groundY() + 1; y < deckBase; y++) {
                Cell expected = y <= column.fluidTopY() ? Cell.FLUID : Cell.AIR;
                if (probe.cell(cell, y) != expected) reject("BRIDGE_FLOW_OR_CAVITY_OBSTRUCTION");
            }
            // Keeps the void free, or demands direct bearing when there is no void.
            protectBridgeVoidOrDirectBearing(probe, column, cell, deckBase, keepouts,
                    "BRIDGE_DIRECT_BEARING_REQUIRED");
            for (int y = deckBase; y <= clearanceTop; y++) {
                if (probe.cell(cell, y) != Cell.AIR) reject("BRIDGE_DECK_OBSTRUCTION");
            }
            add(work, probe, cell, deckBase, row.floor, Action.BRIDGE_DECK, false);
        } else if (localDeck) {
            // Local decks were chosen up front; writeLocalDeck checks the column again.
            writeLocalDeck(row, cell, probe, work, keepouts);
        } else if (limits.fillLimits().enabled() && abutment
                && (row.segment == Segment.SURFACE || row.segment == Segment.OPEN_CUT)
                && (column.groundY() < row.floor - 1
                || (column.groundY() == row.floor - 1 && limits.maxRetainingHeight() > 0))) {
            // Abutments with ground more than one block below the floor, or one block below when
            // retaining is allowed, become retained fills.
            writeFiniteBridgeAbutment(row, cell, probe, work, keepouts, fills);
        } else if (limits.fillLimits().enabled() && !abutment
                && (row.segment == Segment.SURFACE || row.segment == Segment.OPEN_CUT)) {
            // Non-abutment surface rows use the finite fill rules.
            writeFiniteSurface(row, cell, probe, work, keepouts, fills);
        } else {
            // Remaining rows need dry ground and a bearing footing.
            if (column.fluidTopY() != Column.NO_FLUID) reject("FLUID_FILL_FORBIDDEN");
            // Example: floor 64 over ground 70 gives a footing top of 63; over ground 60 it gives
            // 60.
            int footingTop = Math.min(column.groundY(), row.floor - 1);
            bearing(probe, cell, footingTop - limits.foundationDepth() + 1,
                    footingTop, "UNSUPPORTED_FOUNDATION");
            // Example: foundationDepth 3 and footing top 63 give 61..61; footing top 60 gives
            // 58..60.
            int keepBottom = footingTop - limits.foundationDepth() + 1;
            int keepTop = Math.min(footingTop, row.floor - limits.foundationDepth());
            if (keepTop >= keepBottom) {
                keepouts.add(new Protection(cell.x, keepBottom, keepTop, cell.z,
                        abutment ? ProtectionKind.ABUTMENT_SUPPORT
                                : ProtectionKind.FOUNDATION_SUPPORT));
            }
            // Low ground gets fill up to the floor. Otherwise the foundation under the floor is
            // written, and its blocks must already be solid.
            if (column.groundY() < row.floor - 1) {
                add(work, probe, cell, column.groundY() + 1, row.floor - 1, Action.FILL, false);
            } else {
                // Foundation blocks from floor-foundationDepth+1 to floor-1.
                add(work, probe, cell, row.floor - limits.foundationDepth() + 1,
                        row.floor - 1, abutment ? Action.ABUTMENT : Action.FOUNDATION, true);
            }
            // Checked after the fill was recorded; a rejection discards the whole candidate
            // anyway.
            if (abutment && column.groundY() < row.floor - 1) {
                reject("UNSUPPORTED_ABUTMENT");
            }
            add(work, probe, cell, row.floor, row.floor, Action.SURFACE, false);
            // Portals excavate up to the ground surface.
            if (row.segment == Segment.PORTAL) {
                clearanceTop = Math.max(clearanceTop, column.groundY());
            }
        }
        // Tunnels require solid rock where they excavate; portals and surface clearances do not.
        add(work, probe, cell, row.floor + 1, clearanceTop,
                row.segment == Segment.TUNNEL || row.segment == Segment.PORTAL
                        ? Action.EXCAVATION : Action.CLEARANCE,
                row.segment == Segment.TUNNEL);
    }

    /**
     * Protects the void between ground and slab as FLOW. With no void the block just below the
     * slab must be bearing and is protected as support.
     */
    private static void protectBridgeVoidOrDirectBearing(Probe probe, Column column,
            Xz cell, int deckBase, Set<Protection> keepouts, String rejection) {
        int voidMin = Math.addExact(column.groundY(), 1);
        int voidMax = Math.subtractExact(deckBase, 1);
        // Example: ground 58 and deckBase 62 protect 59..61.
        if (voidMin <= voidMax) {
            keepouts.add(new Protection(cell.x, voidMin, voidMax, cell.z,
                    ProtectionKind.FLOW));
        } else {
            // No gap under the deck: the block right below must bear it directly.
            if (probe.cell(cell, voidMax) != Cell.BEARING) reject(rejection);
            keepouts.add(new Protection(cell.x, voidMax, voidMax, cell.z,
                    ProtectionKind.FOUNDATION_SUPPORT));
        }
    }

    /**
     * Writes a single-block deck over water, keeping the space beneath free.
     */
    private static void writeLocalDeck(Row row, Xz cell, Probe probe,
            Set<Intervention> work, Set<Protection> keepouts) {
        Column column = probe.column(cell);
        // Rechecks the chosen geometry: full block, fluid present below the floor, enough air
        // above it.
        if (new Surface(cell.x, cell.z, row.point.surfaceY(), row.segment).isLowerSlab()
                || column.fluidTopY() == Column.NO_FLUID
                || column.fluidTopY() >= row.floor
                || row.floor - column.fluidTopY() - 1 < minimumLocalDeckClearance(probe.limits)) {
            reject("LOCAL_DECK_GEOMETRY_DRIFT");
        }
        for (int y = column.groundY() + 1; y < row.floor; y++) {
            Cell expected = y <= column.fluidTopY() ? Cell.FLUID : Cell.AIR;
            if (probe.cell(cell, y) != expected) reject("LOCAL_DECK_VOID_OBSTRUCTION");
        }
        // Everything between ground and deck is kept free as flow.
        keepouts.add(new Protection(cell.x, column.groundY() + 1, row.floor - 1, cell.z,
                ProtectionKind.FLOW));
        add(work, probe, cell, row.floor, row.floor, Action.LOCAL_DECK, false);
    }

    /**
     * Builds an abutment as fill retained from ground+1 up to just under the floor, resting on a
     * bearing ground block.
     */
    private static void writeFiniteBridgeAbutment(Row row, Xz cell, Probe probe,
            Set<Intervention> work, Set<Protection> keepouts, FillLedger fills) {
        Column column = probe.column(cell);
        if (column.fluidTopY() != Column.NO_FLUID) reject("FLUID_FILL_FORBIDDEN");
        // Example: floor 64 and ground 60 give 3; ground 63 gives 0 and an empty abutment
        // interval, which add skips.
        int height = Math.subtractExact(row.floor, column.groundY() + 1);
        if (probe.limits.maxRetainingHeight() == 0 || height > probe.limits.maxRetainingHeight()) {
            reject("UNSUPPORTED_ABUTMENT");
        }
        // The block under the fill must bear.
        if (probe.cell(cell, column.groundY()) != Cell.BEARING) {
            reject("NON_BEARING_BRIDGE_ABUTMENT_ROOF");
        }
        // The fill space must be dry air.
        for (int y = column.groundY() + 1; y < row.floor; y++) {
            if (probe.cell(cell, y) != Cell.AIR) reject("BRIDGE_ABUTMENT_GAP_NOT_DRY_AIR");
        }
        keepouts.add(new Protection(cell.x, column.groundY(), column.groundY(), cell.z,
                ProtectionKind.ABUTMENT_SUPPORT));
        // Recorded as non-atomic, so the exposed-edge rule does not apply to it.
        fills.record(cell, row.floor, height, false);
        add(work, probe, cell, column.groundY() + 1, row.floor - 1, Action.ABUTMENT, false);
        add(work, probe, cell, row.floor, row.floor, Action.SURFACE, false);
    }

    /**
     * Builds a surface cell with the finite fill rules. An overhang with air at road level gets a
     * subbase down to bearing; low ground gets at most foundationDepth of fill; cut ground needs
     * bearing or air under the floor.
     */
    private static void writeFiniteSurface(Row row, Xz cell, Probe probe,
            Set<Intervention> work, Set<Protection> keepouts, FillLedger fills) {
        Column column = probe.column(cell);
        if (column.fluidTopY() != Column.NO_FLUID) reject("FLUID_FILL_FORBIDDEN");
        // The cell at the ground top, or at the floor when the ground is higher.
        Cell roof = probe.cell(cell, Math.min(column.groundY(), row.floor));
        // Terrain above the floor with air at the floor level means the road runs in a cavity
        // under an overhang.
        boolean cavityUnder = column.groundY() > row.floor && roof == Cell.AIR;
        // The overhang's top must bear, and a lower slab cannot sit on a partial subbase.
        if (cavityUnder) {
            if (probe.cell(cell, column.groundY()) != Cell.BEARING) {
                reject("NON_BEARING_ROAD_ROOF");
            }
            if (new Surface(cell.x, cell.z, row.point.surfaceY(), row.segment).isLowerSlab()) {
                reject("SLAB_REQUIRES_FULL_SUBBASE");
            }
            writeCutCavitySubbase(row, cell, probe, work, keepouts, fills);
        } else if (roof != Cell.BEARING) {
            reject("NON_BEARING_ROAD_ROOF");
        }
        // Depth from floor to ground, capped by maxDepth even for the cavity case.
        int height = Math.max(0, row.floor - column.groundY() - 1);
        if (height > probe.limits.fillLimits().maxDepth()) reject("FILL_DEPTH_LIMIT");
        if (cavityUnder) {
            add(work, probe, cell, row.floor, row.floor, Action.SURFACE, false);
            return;
        }
        // Fill reaches at most foundationDepth below the floor. Example: floor 64, ground 58 and
        // depth 3 give 61, so fill 61..63.
        int subbaseMin = Math.max(column.groundY() + 1,
                row.floor - probe.limits.foundationDepth());
        int fillHeight = Math.max(0, row.floor - subbaseMin);
        // Counted as atomic fill, so its exposed edges are checked later.
        fills.record(cell, row.floor, fillHeight, true);
        // Ground below the floor: the ground top is protected and the fill space must be air.
        if (column.groundY() < row.floor) {
            keepouts.add(new Protection(cell.x, column.groundY(), column.groundY(), cell.z,
                    ProtectionKind.FOUNDATION_SUPPORT));
            for (int y = subbaseMin; y < row.floor; y++) {
                if (probe.cell(cell, y) != Cell.AIR) reject("FILL_GAP_NOT_DRY_AIR");
            }
            Cell underside = probe.cell(cell, Math.min(subbaseMin, row.floor) - 1);
            if (underside != Cell.BEARING && underside != Cell.AIR) {
                reject("UNSUITABLE_SUBBASE_UNDERSIDE");
            }
            add(work, probe, cell, subbaseMin, row.floor - 1, Action.FILL, false);
        } else {
            // Ground at or above the floor: the block under the road must bear or be air.
            Cell underside = probe.cell(cell, row.floor - 1);
            if (underside != Cell.BEARING && underside != Cell.AIR) {
                reject("UNSUITABLE_SUBBASE_UNDERSIDE");
            }
            // A lower slab on air has no support.
            if (underside == Cell.AIR && new Surface(cell.x, cell.z,
                    row.point.surfaceY(), row.segment).isLowerSlab()) {
                reject("SLAB_REQUIRES_FULL_SUBBASE");
            }
            if (underside == Cell.BEARING) {
                keepouts.add(new Protection(cell.x, row.floor - 1, row.floor - 1, cell.z,
                        ProtectionKind.FOUNDATION_SUPPORT));
            }
        }
        add(work, probe, cell, row.floor, row.floor, Action.SURFACE, false);
    }

    /**
     * Fills down from under the floor until a bearing block, or to foundationDepth. Example: depth
     * 3, floor 64, air at 63 and bearing at 62 fill only 63, protect 62, and record height 1.
     */
    private static void writeCutCavitySubbase(Row row, Xz cell, Probe probe,
            Set<Intervention> work, Set<Protection> keepouts, FillLedger fills) {
        int subbaseMin = row.floor - probe.limits.foundationDepth(), subbaseMax = row.floor;
        boolean bearing = false;
        // Fill downward from the road until a bearing block or the foundation depth is reached.
        for (int y = row.floor - 1; y >= subbaseMin; y--) {
            // Anything other than bearing or air stops the cavity fill.
            Cell cell0 = probe.cell(cell, y);
            if (cell0 == Cell.BEARING) {
                keepouts.add(new Protection(cell.x, y, y, cell.z,
                        ProtectionKind.FOUNDATION_SUPPORT));
                bearing = true;
                break;
            }
            if (cell0 != Cell.AIR) reject("FILL_GAP_NOT_DRY_AIR");
            subbaseMax = y;
        }
        // With no bearing within the depth, the block below the subbase must bear or be air.
        if (!bearing) {
            Cell underside = probe.cell(cell, subbaseMin - 1);
            if (underside != Cell.BEARING && underside != Cell.AIR) {
                reject("UNSUITABLE_SUBBASE_UNDERSIDE");
            }
            if (underside == Cell.BEARING) {
                keepouts.add(new Protection(cell.x, subbaseMin - 1, subbaseMin - 1,
                        cell.z, ProtectionKind.FOUNDATION_SUPPORT));
            }
        }
        // Height from the lowest fill block to the floor.
        int fillHeight = row.floor - subbaseMax;
        fills.record(cell, row.floor, fillHeight, true);
        add(work, probe, cell, subbaseMax, row.floor - 1, Action.FILL, false);
    }
    /**
     * Cell key for the probe cache.
     */
    private record Xyz(int x,int y,int z){}
    /**
     * Cached terrain access for one choose call. A cached answer costs nothing; a new read first
     * checks the budget, then the access policy, then reads and validates. Bad readings reject as
     * UNKNOWN_TERRAIN, and cell heights outside minY..maxY reject before the cache.
     */
    private static final class Probe{final TerrainProbe terrain;final AccessPolicy access;final CorridorLimits limits;final EndpointConstructionLanding endpointLanding;final SharedEndpointConstruction construction;final Map<Xz,Column>columns=new HashMap<>();final Map<Xyz,Cell>cells=new HashMap<>();int columnReads,cellReads;Probe(TerrainProbe t,AccessPolicy a,CorridorLimits l,EndpointConstructionLanding endpointLanding,SharedEndpointConstruction construction){terrain=t;access=a;limits=l;this.endpointLanding=endpointLanding;this.construction=construction;}Column column(Xz p){Column r=columns.get(p);if(r!=null)return r;if(columnReads>=limits.maxColumns())reject("PROBE_BUDGET");if(!access.mayReadColumn(p.x,p.z))reject("PROTECTED_READ_VOLUME");columnReads++;r=terrain.column(p.x,p.z);if(r==null||r.feature==Feature.UNKNOWN||r.groundY<limits.minY()||r.groundY>limits.maxY()||r.fluidTopY>limits.maxY())reject("UNKNOWN_TERRAIN");columns.put(p,r);return r;}Cell cell(Xz p,int y){if(y<limits.minY()||y>limits.maxY())reject("HEIGHT_BOUNDS");Xyz k=new Xyz(p.x,y,p.z);Cell r=cells.get(k);if(r!=null)return r;if(cellReads>=limits.maxCells())reject("PROBE_BUDGET");if(!access.mayReadCell(p.x,y,p.z))reject("PROTECTED_READ_VOLUME");cellReads++;r=terrain.cell(p.x,y,p.z);if(r==null||r==Cell.UNKNOWN)reject("UNKNOWN_TERRAIN");cells.put(k,r);return r;}}
    /**
     * Tracks fill per column and per section for the finite fill budgets, and the atomic fill
     * cells whose edges validateEdges checks.
     */
    private static final class FillLedger{
        private final CorridorLimits limits;
        /**
         * Body height per recorded column, so a column is counted once and a different height is a
         * self-overlap.
         */
        private final Map<Xz,Integer>bodyByColumn=new HashMap<>();
        /**
         * Per-section pair: [column count, fill volume].
         */
        private final Map<Xz,int[]>sections=new HashMap<>();
        /**
         * Atomic fill columns whose exposed edges must be checked.
         */
        private final Set<Xz>filled=new HashSet<>();
        /**
         * Total fill blocks; also used in the cost.
         */
        private int volume;
        private FillLedger(CorridorLimits l){limits=l;}
        /**
         * Rejects fill deeper than maxDepth, then counts a column once at its body height.
         * Zero-depth columns record the body only. Sections are floorDiv of x and z by
         * sectionSpanBlocks, for example span 16 puts (-1,20) in (-1,1). Section area, section
         * volume and total volume are checked.
         */
        private void record(Xz p,int bodyY,int depth,boolean atom){RoadFillLimits f=limits.fillLimits();if(depth>f.maxDepth())reject("FILL_DEPTH_LIMIT");Integer prior=bodyByColumn.get(p);if(prior!=null){if(prior!=bodyY)reject("CORRIDOR_SELF_OVERLAP");return;}if(bodyByColumn.size()>=limits.maxColumns())reject("PROBE_BUDGET");bodyByColumn.put(p,bodyY);if(depth==0)return;if(atom)filled.add(p);Xz k=new Xz(Math.floorDiv(p.x,f.sectionSpanBlocks()),Math.floorDiv(p.z,f.sectionSpanBlocks()));int[]s=sections.computeIfAbsent(k,ignored->new int[2]);s[0]=Math.addExact(s[0],1);s[1]=Math.addExact(s[1],depth);volume=Math.addExact(volume,depth);if(s[0]>f.maxSectionArea())reject("FILL_SECTION_AREA_LIMIT");if(s[1]>f.maxSectionVolume())reject("FILL_SECTION_VOLUME_LIMIT");if(volume>f.maxTotalVolume())reject("FILL_TOTAL_VOLUME_LIMIT");}
        /**
         * For each atomic fill column, each cardinal neighbour that is neither road nor a deferred
         * end step must be dry. If the lip above the neighbour's ground exceeds maxExposedHeight,
         * it needs retaining within maxRetainingHeight on bearing ground. Example: body 66 and
         * ground 62 give lip 4.
         */
        private void validateEdges(Map<Xz,Surface>surfaces,List<Point>centerline,Probe p){if(!limits.fillLimits().enabled())return;EndpointCapDeferral deferred=EndpointCapDeferral.from(centerline,limits.totalWidth(),p.access);for(Xz c:new TreeSet<>(filled)){Surface s=surfaces.get(c);for(Xz d:List.of(new Xz(c.x-1,c.z),new Xz(c.x+1,c.z),new Xz(c.x,c.z-1),new Xz(c.x,c.z+1))){if(surfaces.containsKey(d)||deferred.contains(c,d))continue;Column o=p.column(d);if(o.fluidTopY!=Column.NO_FLUID)reject("FILL_WATER_EDGE");long lip=(long)s.bodyY()-o.groundY;if(lip>limits.fillLimits().maxExposedHeight()){if(limits.maxRetainingHeight()==0||lip>limits.maxRetainingHeight())reject("FILL_RETAINING_EDGE_REQUIRED");if(p.cell(d,o.groundY)!=Cell.BEARING)reject("FILL_RETAINING_BASE_NOT_BEARING");}}}}
    }

    /**
     * End rows and outward directions for the steps excluded from edge checks at network-union
     * ends.
     */
    private record EndpointCapDeferral(Set<Xz> startRow, double startOutX, double startOutZ, Set<Xz> endRow, double endOutX, double endOutZ) {
        private static final EndpointCapDeferral NONE = new EndpointCapDeferral(Set.of(), 0.0, 0.0, Set.of(), 0.0, 0.0);
        /**
         * Outward directions are first minus second and last minus beforeLast; rows are empty when
         * a flag is off or the policy is not a network union.
         */
        private static EndpointCapDeferral from(List<Point> centerline, int width, AccessPolicy access) {
            if (access instanceof BoundNetworkUnionAccessPolicy union && centerline.size() >= 2) {
                Point first = centerline.getFirst(), second = centerline.get(1), last = centerline.getLast(), beforeLast = centerline.get(centerline.size() - 2);
                Set<Xz> start = union.deferStartRetainingCapToNetworkUnion() ? Set.copyOf(crossSection(centerline, 0, width, 0)) : Set.of();
                Set<Xz> end = union.deferEndRetainingCapToNetworkUnion() ? Set.copyOf(crossSection(centerline, centerline.size() - 1, width, 0)) : Set.of();
                return new EndpointCapDeferral(start, first.x - second.x, first.z - second.z, end, last.x - beforeLast.x, last.z - beforeLast.z);
            }
            return NONE;
        }
        /** True when the step from an end-row cell points outward beyond that end of the centerline. */
        private boolean contains(Xz cell, Xz neighbour) {
            // Example: a start at (0,0) with second point (2,0) gives outward (-2,0); a step of -1
            // in x scores 2, so it is deferred, while +1 is not.
            int dx = neighbour.x - cell.x, dz = neighbour.z - cell.z;
            return startRow.contains(cell) && dx * startOutX + dz * startOutZ > 1.0E-8 || endRow.contains(cell) && dx * endOutX + dz * endOutZ > 1.0E-8;
        }
    }

    /**
     * Skips empty intervals. Every block must be writable and not fluid, and must be solid when
     * required, before the write is recorded.
     */
    private static void add(Set<Intervention>out,Probe p,Xz c,int min,int max,Action a,boolean solidSub){if(min>max)return;for(int y=min;y<=max;y++){if(!p.access.mayWriteCell(c.x,y,c.z))reject("PROTECTED_WRITE_VOLUME");Cell o=p.cell(c,y);if(o==Cell.FLUID||(solidSub&&!solid(o)))reject("UNSAFE_WRITE_SUBSTRATE");}out.add(new Intervention(c.x,min,max,c.z,a));}
    /**
     * Every block in the interval must be SOLID or BEARING.
     */
    private static void solid(Probe p,Xz c,int min,int max,String reason){for(int y=min;y<=max;y++)if(!solid(p.cell(c,y)))reject(reason);}
    /**
     * Every block in the interval must be BEARING.
     */
    private static void bearing(Probe p,Xz c,int min,int max,String reason){for(int y=min;y<=max;y++)if(p.cell(c,y)!=Cell.BEARING)reject(reason);}
    /**
     * BEARING counts as solid.
     */
    private static boolean solid(Cell c){return c==Cell.SOLID||c==Cell.BEARING;}
    /**
     * No work counter.
     */
    private static List<Xz>crossSection(List<Point>p,int i,int w,int exclude){return crossSection(p,i,w,exclude,null);} 
    /**
     * Rasterizes cells whose centres fall in the outer slice and outside the inner slice, scanning
     * the slice's bounding box. A full slice must hold at least one cell; a ring may be empty.
     */
    private static List<Xz>crossSection(List<Point>p,int i,int w,int exclude,BridgeEdgeProjectionCounter work){final double[][]outer=slice(p,i,w);final double[][]inner=exclude==0?null:slice(p,i,exclude);double minX=Double.POSITIVE_INFINITY,minZ=minX,maxX=Double.NEGATIVE_INFINITY,maxZ=maxX;for(double[]q:outer){minX=Math.min(minX,q[0]);maxX=Math.max(maxX,q[0]);minZ=Math.min(minZ,q[1]);maxZ=Math.max(maxZ,q[1]);}List<Xz>cells=new ArrayList<>();for(int x=floor(minX);x<=floor(maxX);x++){for(int z=floor(minZ);z<=floor(maxZ);z++){projectionWork(work,1);if(inside(outer,x+.5,z+.5)&&(inner==null||!inside(inner,x+.5,z+.5)))cells.add(new Xz(x,z));}}if(exclude==0&&cells.isEmpty())reject("EMPTY_CROSS_SECTION");return cells;}
    /**
     * Four corners of a station's slice: from the midpoint with the previous station to the
     * midpoint with the next, extrapolated half a step at the ends, offset by half the width along
     * each segment's normal. Example: (0,0),(2,0),(4,0) at station 1, width 4, give
     * (1,2),(1,-2),(3,-2),(3,2).
     */
    private static double[][]slice(List<Point>p,int i,int w){Point c=p.get(i),q=i>0?p.get(i-1):p.get(1),n=i+1<p.size()?p.get(i+1):p.get(i-1);double sx=i>0?(c.x+q.x)/2:c.x-(q.x-c.x)/2,sz=i>0?(c.z+q.z)/2:c.z-(q.z-c.z)/2,ex=i+1<p.size()?(c.x+n.x)/2:c.x+(c.x-n.x)/2,ez=i+1<p.size()?(c.z+n.z)/2:c.z+(c.z-n.z)/2,lp=horizontal(q,c),ln=horizontal(c,n),h=w/2.0,px=(i>0?q.z-c.z:c.z-q.z)/lp,pz=(i>0?c.x-q.x:q.x-c.x)/lp,nx=(i+1<p.size()?c.z-n.z:n.z-c.z)/ln,nz=(i+1<p.size()?n.x-c.x:c.x-n.x)/ln;return new double[][]{{sx+px*h,sz+pz*h},{sx-px*h,sz-pz*h},{ex-nx*h,ez-nz*h},{ex+nx*h,ez+nz*h}};}
    /**
     * A point is inside when it lies left of or on every edge. Points on an edge count only for
     * edges running toward +z, or toward -x with no z change; adjacent slices run a shared edge in
     * opposite directions, so a boundary centre goes to one slice, not both.
     */
    private static boolean inside(double[][]q,double x,double z){for(int i=0;i<q.length;i++){double[]a=q[i],b=q[(i+1)%q.length];double c=(b[0]-a[0])*(z-a[1])-(b[1]-a[1])*(x-a[0]);if(c<-1.0E-8)return false;if(Math.abs(c)<1.0E-8&&(!(b[1]>a[1])&&!(Math.abs(b[1]-a[1])<1.0E-8&&b[0]<a[0])))return false;}return true;}
    /**
     * same uses 1e-7 tolerance both horizontally and in height; horizontal ignores height.
     */
    private static boolean surface(Segment s){return s==Segment.SURFACE||s==Segment.OPEN_CUT;}private static boolean same(Point a,Point b){return horizontal(a,b)<1.0E-7&&Math.abs(a.surfaceY-b.surfaceY)<1.0E-7;}private static double horizontal(Point a,Point b){return StrictMath.hypot(a.x-b.x,a.z-b.z);}
    private static double runLength(List<Row>rows,double[]cumulative,int i,int j){return runLength(rows,cumulative,i,j,null);} 
    /**
     * Length of a station run: the larger of the centerline length plus the bend it adds at the
     * widest offset, and the extent of its cells along the chord between the stations just outside
     * the run.
     */
    private static double runLength(List<Row>rows,double[]cumulative,int i,int j,BridgeEdgeProjectionCounter work){
        double before=i>0?cumulative[i]-cumulative[i-1]:cumulative[1]-cumulative[0];
        double after=j+1<cumulative.length?cumulative[j+1]-cumulative[j]:cumulative[j]-cumulative[j-1];
        double centerline=(cumulative[j]-cumulative[i])+((before+after)/2.0);
        // The chord runs from the station before the run to the one after, clamped at route ends.
        Point start=rows.get(Math.max(0,i-1)).point,end=rows.get(Math.min(rows.size()-1,j+1)).point;
        double span=horizontal(start,end);
        if(span<1.0E-8)reject("REVERSING_SPAN");
        // A zero-length chord, where the run doubles back on itself, rejects.
        double ux=(end.x-start.x)/span,uz=(end.z-start.z)/span,min=Double.POSITIVE_INFINITY,max=Double.NEGATIVE_INFINITY,bend=0.0;
        for(int index=i;index<=j;index++){
            projectionWork(work,1);
            for(Xz c:rows.get(index).width){
                projectionWork(work,1);
                // Projection of a cell centre and half the unit square's extent along the chord.
                // Example: a chord along x gives a half-extent of 0.5.
                double p=ux*(c.x+.5)+uz*(c.z+.5),r=(Math.abs(ux)+Math.abs(uz))/2.0;
                min=Math.min(min,p-r);max=Math.max(max,p+r);
            }
            // Turning angles at interior stations of the run are summed.
            if(index>i&&index<j){
                Point a=rows.get(index-1).point,b=rows.get(index).point,c=rows.get(index+1).point;
                bend+=Math.abs(StrictMath.atan2((b.x-a.x)*(c.z-b.z)-(b.z-a.z)*(c.x-b.x),(b.x-a.x)*(c.x-b.x)+(b.z-a.z)*(c.z-b.z)));
            }
        }
        // Widest lateral offset of the first row's cells, plus half a block.
        double radius=0.0;
        for(Xz c:rows.get(i).width){
            projectionWork(work,1);
            radius=Math.max(radius,Math.abs(-uz*(c.x+.5-rows.get(i).point.x)+ux*(c.z+.5-rows.get(i).point.z))+.5);
        }
        // Example: three stations 2 apart on a straight line give 4 + (2+2)/2 = 6, with no bend.
        return Math.max(centerline+bend*radius,max-min);
    }
    /**
     * floor rounds toward negative infinity, so -0.5 maps to -1; reject throws Rejected with the
     * reason.
     */
    private static int floor(double v){return(int)Math.floor(v);}private static void reject(String reason){throw new Rejected(reason);}
}
