package com.ixnovik.cities.city.corridor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Planning types and checks for road corridors.
 */
public final class RoadCorridorPlanner {
    public static final int MAX_ENDPOINT_APPROACH_INCIDENT_ARMS = 32;

    private RoadCorridorPlanner() {}

    public enum Variant {
        CONTOUR,
        SWITCHBACK,
        TUNNEL,
        BRIDGE
    }

    public enum Feature {
        LAND,
        RIVER,
        RAVINE,
        DEPRESSION,
        UNKNOWN
    }

    public enum Cell {
        AIR,
        SOLID,
        BEARING,
        FLUID,
        UNKNOWN
    }

    public enum Segment {
        SURFACE,
        OPEN_CUT,
        PORTAL,
        TUNNEL,
        BRIDGE,
        DEEP_CUT
    }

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

    public enum ProtectionKind {
        ROOF,
        SIDE_MASS,
        ABUTMENT_SUPPORT,
        FLOW,
        FOUNDATION_SUPPORT
    }

    public enum Stage {
        PLANNED_CANDIDATE,
        GEOMETRY_CHECKED,
        VALIDATED_CORRIDOR
    }

    public enum OpenGate {
        NATIVE_MATERIALIZATION,
        MATERIAL_COLLISIONS,
        SIDE_GUARDS,
        NETWORK_CONNECTIONS,
        WORLD_ACCEPTANCE
    }

    /** Route coordinate in block units. */
    public record Point(double x, double surfaceY, double z) {
        public Point {
            // Only x and z are capped at 30,000,000 in magnitude; surfaceY only has to be finite.
            // NaN and infinities are rejected on every axis.
            if (!Double.isFinite(x) || !Double.isFinite(surfaceY) || !Double.isFinite(z)
                    || Math.abs(x) > 30_000_000.0 || Math.abs(z) > 30_000_000.0) {
                throw new IllegalArgumentException("Invalid corridor coordinate");
            }
            // Normalizes negative zero.
            if (x == 0.0D) {
                // -0.0 == 0.0 is true, so these assignments turn -0.0 into +0.0. Record equality
                // compares double components with Double.compare, which tells the two zeros apart,
                // and toString prints "-0.0" into hashed roots. Without this, two points at the
                // same place could be unequal and hash differently.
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
        public CrossSectionCell {
            // Math.abs is applied after widening to long because Math.abs(Integer.MIN_VALUE) stays
            // negative in int and would slip past the bound.
            if (Math.abs((long) x) > 30_000_000L || Math.abs((long) z) > 30_000_000L) {
                throw new IllegalArgumentException("Invalid cross-section coordinate");
            }
        }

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
        public EndpointApproachStrip {
            travelCells = canonicalCrossSectionCells(travelCells, "travel cells");
            engineeringCells = canonicalCrossSectionCells(engineeringCells, "engineering cells");
            retainingHaloCells = canonicalCrossSectionCells(retainingHaloCells, "retaining halo cells");
            // Travel cells must be a subset of engineering cells.
            if (!Set.copyOf(engineeringCells).containsAll(travelCells)) {
                throw new IllegalArgumentException("Endpoint engineering strip does not contain its travel strip");
            }
            // The halo must equal engineering minus travel, compared as sets, so list order does
            // not matter here. For example, engineering {(0,0),(1,0),(2,0)} with travel {(1,0)}
            // requires the halo {(0,0),(2,0)}.
            TreeSet<CrossSectionCell> expectedHalo = new TreeSet<>(engineeringCells);
            expectedHalo.removeAll(travelCells);
            if (!expectedHalo.equals(Set.copyOf(retainingHaloCells))) {
                throw new IllegalArgumentException("Endpoint retaining halo is not the exact difference");
            }
        }
    }

    public record Connection(Point start, Point end) {
        public Connection {
            Objects.requireNonNull(start);
            Objects.requireNonNull(end);
        }
    }

    public record Candidate(String id, Variant variant, List<Point> centerline) {
        public Candidate {
            // The ID must be non-blank and at most 256 characters.
            if (id == null || id.isBlank() || id.length() > 256) {
                throw new IllegalArgumentException("Missing candidate ID");
            }
            Objects.requireNonNull(variant);
            // List.copyOf rejects a null list or null points and detaches the candidate from later
            // caller changes.
            centerline = List.copyOf(centerline);
        }

        /**
         * A candidate is always at the planned stage.
         */
        public Stage stage() {
            return Stage.PLANNED_CANDIDATE;
        }
    }

    public record Column(int groundY, int fluidTopY, Feature feature) {
        /**
         * Sentinel for a column with no fluid. Any other value must lie strictly above ground:
         * groundY 64 rejects fluidTopY 64 and accepts 65.
         */
        public static final int NO_FLUID = Integer.MIN_VALUE;

        public Column {
            Objects.requireNonNull(feature);
            if (fluidTopY != NO_FLUID && fluidTopY <= groundY) {
                throw new IllegalArgumentException("Fluid below ground");
            }
        }
    }

    public interface TerrainProbe {
        Column column(int x, int z);

        Cell cell(int x, int y, int z);
    }

    /**
     * Terrain probe bound to a SHA-256 terrain root.
     */
    public interface BoundTerrainProbe extends TerrainProbe {
        String terrainRootSha256();
    }

    public interface AccessPolicy {
        boolean mayReadColumn(int x, int z);

        boolean mayReadCell(int x, int y, int z);

        boolean mayWriteCell(int x, int y, int z);
    }

    /**
     * Access policy bound to a SHA-256 access root.
     */
    public interface BoundAccessPolicy extends AccessPolicy {
        String accessRootSha256();
    }

    /**
     * Bound access policy that may defer the start or end retaining cap to a
     * network union.
     */
    public interface BoundNetworkUnionAccessPolicy extends BoundAccessPolicy {
        String deferredRequestId();

        boolean deferStartRetainingCapToNetworkUnion();

        boolean deferEndRetainingCapToNetworkUnion();
    }

    /**
     * Non-negative construction landing runs at the start and end of a corridor.
     */
    public record EndpointConstructionLanding(double startRun, double endRun) {
        public static final EndpointConstructionLanding NONE = new EndpointConstructionLanding(0.0, 0.0);

        public EndpointConstructionLanding {
            // Both runs must be finite and at least zero. A -0.0 run is stored as +0.0, so
            // equality and toString match NONE.
            if (!Double.isFinite(startRun) || !Double.isFinite(endRun) || startRun < 0.0 || endRun < 0.0) {
                throw new IllegalArgumentException("Invalid endpoint construction landing");
            }
            if (startRun == 0.0) startRun = 0.0;
            if (endRun == 0.0) endRun = 0.0;
        }

        /**
         * Active when either run is non-zero. Shared-endpoint support is refused for active
         * landings.
         */
        public boolean active() {
            return startRun != 0.0 || endRun != 0.0;
        }
    }

    public record Intervention(int x, int minY, int maxY, int z, Action action) {}

    public record Protection(int x, int minY, int maxY, int z, ProtectionKind kind) {
        public Protection {
            // minY == maxY is allowed and protects a single cell.
            if (minY > maxY) {
                throw new IllegalArgumentException("Empty protection interval");
            }
            Objects.requireNonNull(kind, "protection kind");
        }
    }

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

        /**
         * Every plan reports the geometry-checked stage.
         */
        public Stage stage() {
            return Stage.GEOMETRY_CHECKED;
        }

        public Set<OpenGate> openGates() {
            // Always reports every gate as open.
            return Set.of(OpenGate.values());
        }
    }

    private record Xz(int x, int z) implements Comparable<Xz> {
        /**
         * Same x-then-z order as CrossSectionCell.
         */
        @Override
        public int compareTo(Xz other) {
            int byX = Integer.compare(x, other.x);
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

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
            // The root hashes a tagged list of identities, plan roots and record toStrings.
            // Changing the tag, the list order or any record's component order changes the root.
            // This list puts validation before geometry, while the support root does the reverse.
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
            // The root covers geometry and validation roots for both plans plus every matched
            // record. Any change to those records yields a different root.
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
        for (String id : List.of(bridgeLinkId, providerLinkId, sharedNodeId)) {
            // Each ID must be "namespace:path" using lowercase letters, digits, "_", "." and "-",
            // with "/" allowed only after the colon, and at most 224 characters. A null ID throws
            // here, before the plan null checks run.
            if (id.length() > 224 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("Invalid shared support identity");
            }
        }
        Plan bridgePlan = Objects.requireNonNull(originalBridge).plan();
        Plan providerPlan = Objects.requireNonNull(provider).plan();
        // Any of these failures yields empty rather than an exception. Both plans must share the
        // same non-null terrain root. The provider must be a CONTOUR or SWITCHBACK route with no
        // BRIDGE or TUNNEL span. The provider must start or end at the shared endpoint.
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
        // Station is the index of the bridge centerline point at the shared endpoint. For a
        // 5-point centerline ending there, it is 4. It is 0 if the first point matches, even when
        // the last also does, and -1 if neither matches.
        int station = same(bridgePlan.centerline().getFirst(), sharedEndpoint) ? 0
                : same(bridgePlan.centerline().getLast(), sharedEndpoint) ? bridgePlan.centerline().size() - 1 : -1;
        // A BRIDGE span must enter or exit at that station. The abutment column must lie in the
        // endpoint cross-section of full corridor width.
        if (station < 0
                || bridgePlan.spans().stream().noneMatch(span -> span.segment() == Segment.BRIDGE
                        && (span.entryConnection() == station || span.exitConnection() == station))
                || !crossSection(bridgePlan.centerline(), station, limits.totalWidth(), 0)
                        .contains(new Xz(abutment.x(), abutment.z()))) {
            return Optional.empty();
        }
        Surface surface = bridgePlan.surfaces().stream()
                .filter(candidate -> candidate.x() == abutment.x() && candidate.z() == abutment.z())
                .findFirst().orElse(null);
        // The bridge surface body must sit directly on top of the abutment. For example, an
        // abutment with Y 60..63 needs bodyY 64. The provider must list the identical surface.
        if (surface == null || surface.isLowerSlab() || !surface(surface.segment())
                || surface.bodyY() != abutment.maxY() + 1 || !providerPlan.surfaces().contains(surface)) {
            return Optional.empty();
        }
        // The expected provider records are derived from the abutment and surface. Take abutment Y
        // 60..63, bodyY 64 and clearance 4: the fill is Y 60..63, the surface write is Y 64, the
        // clearance is Y 65..68, and the foundation bearing is the single cell Y 59.
        Intervention providerFill = new Intervention(abutment.x(), abutment.minY(), abutment.maxY(), abutment.z(),
                Action.FILL);
        Intervention providerSurfaceWrite = new Intervention(surface.x(), surface.bodyY(), surface.bodyY(),
                surface.z(), Action.SURFACE);
        Intervention providerClearance = new Intervention(surface.x(), surface.bodyY() + 1,
                surface.bodyY() + limits.clearance(), surface.z(), Action.CLEARANCE);
        Protection providerBearing = new Protection(surface.x(), providerFill.minY() - 1, providerFill.minY() - 1,
                surface.z(), ProtectionKind.FOUNDATION_SUPPORT);
        // These contains checks use record equality, so every coordinate and action must match
        // exactly. The bridge must carry its own ABUTMENT_SUPPORT in the same column whose top
        // equals the provider bearing's Y.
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
            // String.valueOf lets originalSurface and originalEdge be null and hashes them as
            // "null". The other parts are dereferenced with toString and must be non-null. The
            // version tag and list order are part of the root, so changing either changes every
            // root.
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
}
