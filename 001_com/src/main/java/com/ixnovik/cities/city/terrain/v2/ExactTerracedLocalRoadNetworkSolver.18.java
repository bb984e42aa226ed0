package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Static helpers for the exact terraced local-road solver. They index network links, check
 * ownership, test containment and hash nodes and retaining records into SHA-256 roots. Every rule
 * here fails hard rather than skipping input.
 */
public final class ExactTerracedLocalRoadNetworkSolver {

    private final record EngineeringSurfaceView(
            LocalRoadEngineeringGeometry.Result engineering,
            NavigableMap<HorizontalCell, SidewalkCell> roadSidewalks,
            Set<SidewalkCell> vehicleCells,
            NavigableMap<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>> surfaceRoles
    ) {
        /**
         * Only null checks are done here. The maps and set are stored as given, not copied.
         */
        private EngineeringSurfaceView {
            Objects.requireNonNull(engineering, "engineering surface result");
            Objects.requireNonNull(roadSidewalks, "engineering sidewalk cells");
            Objects.requireNonNull(vehicleCells, "engineering vehicle cells");
            Objects.requireNonNull(surfaceRoles, "engineering surface roles");
        }
    }

    /**
     * Each link is listed under both of its endpoints, so the ledger records two entries per link.
     * A link whose endpoints are equal appears twice under that key. Lists are sorted by link id,
     * so the result does not depend on the iteration order of the links.
     */
    private static NavigableMap<String, List<TerraceCorridorNetwork.Link>> endpointIndex(
            Iterable<TerraceCorridorNetwork.Link> links,
            SidewalkWorkLedger ledger
    ) {
        var mutable = new TreeMap<String, ArrayList<TerraceCorridorNetwork.Link>>();
        for (var link : links) {
            for (var endpoint : List.of(link.from(), link.to())) {
                ledger.addEndpointIndexEntry();
                mutable.computeIfAbsent(endpoint, key -> new ArrayList<>()).add(link);
            }
        }
        var sorted = new TreeMap<String, List<TerraceCorridorNetwork.Link>>();
        mutable.forEach((key, values) -> {
            values.sort(Comparator.comparing(TerraceCorridorNetwork.Link::id));
            sorted.put(key, List.copyOf(values));
        });
        return Collections.unmodifiableNavigableMap(sorted);
    }

    /**
     * Each owned surface cell gets the union of the roles reported by all of its source links. The
     * owner must be one of the sources. A source with no engineering view throws a
     * NullPointerException. A source with no roles at the cell fails the require. The ledger
     * counts one ownership check per source per surface.
     */
    private static NavigableMap<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>> globalOwnedSurfaceRoles(
            TerraceCorridorNetwork.Network network,
            Map<String, EngineeringSurfaceView> engineeringByLink,
            SidewalkWorkLedger ledger
    ) {
        var mutable = new TreeMap<SidewalkCell, TreeSet<LocalRoadEngineeringGeometry.Role>>();
        for (var surface : network.ownedSurfaces()) {
            // The key uses bodyY as the cell height, so it must match how the engineering views
            // key surfaceRoles.
            var cell = new SidewalkCell(surface.surface().x(), surface.surface().bodyY(), surface.surface().z());
            require(surface.sourceLinkIds().contains(surface.ownerLinkId()),
                    "Owned sidewalk surface omits its canonical owner");
            for (var sourceLinkId : surface.sourceLinkIds()) {
                ledger.addOwnershipCheck();
                var source = Objects.requireNonNull(
                        engineeringByLink.get(sourceLinkId),
                        "owned sidewalk source link"
                );
                var roles = source.surfaceRoles().get(cell);
                require(roles != null && !roles.isEmpty(),
                        "Owned network surface lacks exact source-link engineering roles");
                mutable.computeIfAbsent(cell, ignored -> new TreeSet<>()).addAll(roles);
            }
        }
        var frozen = new TreeMap<SidewalkCell, Set<LocalRoadEngineeringGeometry.Role>>();
        mutable.forEach((cell, roles) -> frozen.put(cell, Set.copyOf(roles)));
        return immutableSurfaceRoles(frozen);
    }

    /**
     * Max edges are exclusive.
     */
    private static boolean contains(TerracedCoarseLayoutSolver.BlockRect bounds, int x, int z) {
        return x >= bounds.minX() && x < bounds.maxXExclusive() && z >= bounds.minZ() && z < bounds.maxZExclusive();
    }

    private static boolean contains(CoarseSurfaceSurveyor.Bounds bounds, int x, int z) {
        return x >= bounds.minX() && x < bounds.maxXExclusive() && z >= bounds.minZ() && z < bounds.maxZExclusive();
    }

    /**
     * Max edges are exclusive, so boxes that only touch do not intersect. For example, x ranges
     * [0,4) and [4,8) do not intersect.
     */
    private static boolean intersects(CoarseSurfaceSurveyor.Bounds left, CoarseSurfaceSurveyor.Bounds right) {
        return left.minX() < right.maxXExclusive()
                && left.maxXExclusive() > right.minX()
                && left.minZ() < right.maxZExclusive()
                && left.maxZExclusive() > right.minZ();
    }

    /**
     * Read bounds are half-open and horizontal only. Reservation boxes are inclusive on all three
     * axes, including y. A cell must fall in both, so an empty list on either side always gives
     * false.
     */
    private static boolean insideRoutedDomain(
            SidewalkCell cell,
            List<CityReservations.Box> reservations,
            List<CoarseSurfaceSurveyor.Bounds> readBounds
    ) {
        boolean inHorizontalRead = readBounds.stream().anyMatch(bounds ->
                cell.x() >= bounds.minX() && cell.x() < bounds.maxXExclusive()
                        && cell.z() >= bounds.minZ() && cell.z() < bounds.maxZExclusive());
        boolean inComputedRead = reservations.stream().anyMatch(box ->
                cell.x() >= box.minX() && cell.x() <= box.maxX()
                        && cell.y() >= box.minY() && cell.y() <= box.maxY()
                        && cell.z() >= box.minZ() && cell.z() <= box.maxZ());
        return inHorizontalRead && inComputedRead;
    }

    /**
     * Casting a double outside the int range to int silently clamps it. The range checks make that
     * case an error instead. The value must also be finite and already whole: 12.0 passes, 12.5
     * fails. SidewalkCell then applies its narrower world limits.
     */
    private static SidewalkCell integralCell(RoadCorridorPlanner.Point point, String message) {
        require(Double.isFinite(point.x()) && Double.isFinite(point.surfaceY()) && Double.isFinite(point.z())
                        && point.x() == StrictMath.rint(point.x())
                        && point.surfaceY() == StrictMath.rint(point.surfaceY())
                        && point.z() == StrictMath.rint(point.z())
                        && point.x() >= Integer.MIN_VALUE && point.x() <= Integer.MAX_VALUE
                        && point.surfaceY() >= Integer.MIN_VALUE && point.surfaceY() <= Integer.MAX_VALUE
                        && point.z() >= Integer.MIN_VALUE && point.z() <= Integer.MAX_VALUE,
                message + " is not an integral block cell");
        return new SidewalkCell((int) point.x(), (int) point.surfaceY(), (int) point.z());
    }

    /**
     * The root depends on the schema string, the field names and the field order. Changing any of
     * them changes every access-node root. Booleans are hashed as 1 or 0. The result is lowercase
     * hex.
     */
    private static String accessNodeRoot(AccessNode node) {
        var digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:exact-local-road-access-node:v2");
        field(digest, "id", node.id());
        field(digest, "pad_id", node.padId());
        field(digest, "owner_id", node.ownerId());
        field(digest, "pad_kind", node.padKind().name());
        field(digest, "facing", node.facing().name());
        point(digest, node.position());
        var anchor = node.roadAccessAnchor();
        field(digest, "anchor_x", anchor.blockX());
        field(digest, "anchor_y", anchor.roadSurfaceY());
        field(digest, "anchor_z", anchor.blockZ());
        field(digest, "anchor_facing", anchor.facing().name());
        field(digest, "anchor_lot_min_x", anchor.lotBounds().minX());
        field(digest, "anchor_lot_min_z", anchor.lotBounds().minZ());
        field(digest, "anchor_lot_max_x_exclusive", anchor.lotBounds().maxXExclusive());
        field(digest, "anchor_lot_max_z_exclusive", anchor.lotBounds().maxZExclusive());
        field(digest, "primary_trader", node.primaryTrader() ? 1 : 0);
        field(digest, "inside_city", node.insideCity() ? 1 : 0);
        field(digest, "border_distance", node.distanceFromCityBorderBlocks());
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Each list's size is hashed before its elements. This keeps the boundary between the
     * retaining-support and engineering-read bounds unambiguous.
     */
    private static String publicCityExitNodeRoot(PublicCityExitNode node) {
        var digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:public-city-exit-node:v2-retaining-support");
        field(digest, "id", node.id());
        field(digest, "city_id", node.cityId());
        field(digest, "exact_intent_root", node.exactTerrainDerivationIntentRootSha256());
        field(digest, "snapshot_derivation_root", node.exactTerraceSnapshotDerivationRootSha256());
        field(digest, "public_exit_intent_root", node.publicCityExitIntentRootSha256());
        field(digest, "source_hint_id", node.sourceHintId());
        field(digest, "attachment_chunk_x", node.attachmentChunk().x());
        field(digest, "attachment_chunk_z", node.attachmentChunk().z());
        field(digest, "attachment_node_id", node.attachmentNodeId());
        field(digest, "outward_direction", node.outwardDirection().name());
        point(digest, node.position());
        field(digest, "vehicle_width_blocks", node.vehicleWidthBlocks());
        field(digest, "left_footpath_width_blocks", node.leftFootpathWidthBlocks());
        field(digest, "right_footpath_width_blocks", node.rightFootpathWidthBlocks());
        field(digest, "transition_blocks", node.transitionBlocks());
        field(digest, "clearance_blocks", node.clearanceBlocks());
        field(digest, "foundation_depth_blocks", node.foundationDepthBlocks());
        field(digest, "bridge_deck_thickness_blocks", node.bridgeDeckThicknessBlocks());
        boundsFields(digest, "travel", node.travelBounds());
        boundsFields(digest, "construction_candidate", node.constructionCandidateBounds());
        boundsFields(digest, "ownership_candidate", node.ownershipCandidateBounds());
        boundsFields(
                digest,
                "last_cities_owned_candidate_plane",
                node.lastCitiesOwnedCandidatePlaneBounds()
        );
        boundsFields(
                digest,
                "first_external_takeover_plane",
                node.firstExternalTakeoverPlaneBounds()
        );
        boundsFields(digest, "exact_read", node.exactReadBounds());
        field(digest, "retaining_support_bound_count", node.retainingSupportCandidateBounds().size());
        for (var bounds : node.retainingSupportCandidateBounds()) {
            boundsFields(digest, "retaining_support", bounds);
        }
        boundsFields(digest, "left_footpath", node.leftFootpathBounds());
        boundsFields(digest, "vehicle", node.vehicleBounds());
        boundsFields(digest, "right_footpath", node.rightFootpathBounds());
        field(digest, "engineering_read_bound_count", node.engineeringReadBounds().size());
        for (var bounds : node.engineeringReadBounds()) {
            boundsFields(digest, "engineering_read", bounds);
        }
        // These three flags are always hashed as 0, so every node root commits to them being off.
        field(digest, "runtime_eligible", 0);
        field(digest, "authorizes_materialization", 0);
        field(digest, "gateway_v1_published", 0);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Only the four horizontal limits are hashed. List elements reuse the same prefix, and their
     * position is fixed by the count hashed before them.
     */
    private static void boundsFields(
            java.security.MessageDigest digest,
            String prefix,
            CoarseSurfaceSurveyor.Bounds bounds
    ) {
        field(digest, prefix + "_min_x", bounds.minX());
        field(digest, prefix + "_min_z", bounds.minZ());
        field(digest, prefix + "_max_x_exclusive", bounds.maxXExclusive());
        field(digest, prefix + "_max_z_exclusive", bounds.maxZExclusive());
    }

    /**
     * Orders by x, then z, for use as a NavigableMap key.
     */
    private record HorizontalCell(int x, int z) implements Comparable<HorizontalCell> {
        @Override
        public int compareTo(HorizontalCell other) {
            int cmp = Integer.compare(x, other.x);
            return cmp == 0 ? Integer.compare(z, other.z) : cmp;
        }
    }

    /**
     * Both mismatch fields are 0/1 flags and all distances are non-negative. The band is always
     * exactly three cells, stored as an immutable copy.
     */
    private record SidewalkBand(
            int connectorCapacityMismatch,
            int preferredHeightMismatch,
            long preferredHeightDistance,
            int outwardDistance,
            int lateralDistance,
            SidewalkCell center,
            List<SidewalkCell> cells
    ) {
        private SidewalkBand {
            require((connectorCapacityMismatch == 0 || connectorCapacityMismatch == 1)
                            && (preferredHeightMismatch == 0 || preferredHeightMismatch == 1)
                            && preferredHeightDistance >= 0
                            && outwardDistance >= 0 && lateralDistance >= 0,
                    "Sidewalk-band distance is invalid");
            Objects.requireNonNull(center, "sidewalk-band center");
            cells = List.copyOf(Objects.requireNonNull(cells, "sidewalk-band cells"));
            require(cells.size() == 3,
                    "Sidewalk band is not three cells wide");
        }
    }

    /**
     * Cells order by x, then z, then y. Cells in the same column are therefore adjacent in sorted
     * maps. Changing this order changes every ordered key set and anchor check that relies on it.
     */
    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        public SidewalkCell {
            // The values are widened to long before Math.abs, because Math.abs(Integer.MIN_VALUE)
            // would overflow and stay negative.
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Sidewalk-port cell exceeds the world domain");
            // The height range is inclusive on both ends, from -4096 through 4095.
            require(y >= -4096 && y <= 4095,
                    "Sidewalk-port cell exceeds the supported vertical domain");
        }

        @Override
        public int compareTo(SidewalkCell other) {
            int comparison = Integer.compare(x, other.x);
            if (comparison == 0) {
                comparison = Integer.compare(z, other.z);
            }
            return comparison == 0 ? Integer.compare(y, other.y) : comparison;
        }
    }

    /**
     * Same limits and ordering as SidewalkCell.
     */
    public record PublicCityExitTakeoverBoundaryCell(int x, int y, int z)
            implements Comparable<PublicCityExitTakeoverBoundaryCell> {
        public PublicCityExitTakeoverBoundaryCell {
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Public city-exit takeover cell exceeds the world domain");
            require(y >= -4096 && y <= 4095,
                    "Public city-exit takeover cell exceeds the supported vertical domain");
        }

        @Override
        public int compareTo(PublicCityExitTakeoverBoundaryCell other) {
            int comparison = Integer.compare(x, other.x);
            if (comparison == 0) {
                comparison = Integer.compare(z, other.z);
            }
            return comparison == 0 ? Integer.compare(y, other.y) : comparison;
        }
    }

    public enum FiniteRetainingForm {
        FULL_HEIGHT,
        LOWERED_NON_TRAVEL_TURN_CAP,
        NATURAL_ONE_CELL_TURN_CAP
    }
    /** Finite-retaining failure witness. */
    public static final class FiniteRetainingFailureWitness {
        private final String ownerLinkId;
        private final RoadCorridorPlanner.Surface surface;
        private final SidewalkCell failingOutsideCell;
        private final int depth;
        private final int maximumRetainingHeight;
        private final RoadCorridorPlanner.Cell observedState;
        private final String rootSha256;

        /**
         * A witness is valid only if all of these hold. The surface is SURFACE or OPEN_CUT. The
         * outside cell is a horizontal 4-neighbour of the surface. Its y is bodyY minus depth, and
         * depth equals the retaining limit of at least 1. The observed state is AIR or SOLID.
         * Example: bodyY 70 and depth 3 put the outside cell at y 67.
         */
        private FiniteRetainingFailureWitness(
                String ownerLinkId, RoadCorridorPlanner.Surface surface,
                SidewalkCell failingOutsideCell, int depth, int maximumRetainingHeight,
                RoadCorridorPlanner.Cell observedState) {
            this.ownerLinkId = requireDtcId(ownerLinkId, "finite retaining failure owner");
            this.surface = Objects.requireNonNull(surface, "finite retaining failure surface");
            this.failingOutsideCell = Objects.requireNonNull(
                    failingOutsideCell, "finite retaining failure outside cell");
            this.depth = depth;
            this.maximumRetainingHeight = maximumRetainingHeight;
            this.observedState = Objects.requireNonNull(
                    observedState, "finite retaining failure state");
            require((surface.segment() == RoadCorridorPlanner.Segment.SURFACE
                            || surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT)
                            && Math.abs((long) failingOutsideCell.x() - surface.x())
                                    + Math.abs((long) failingOutsideCell.z() - surface.z()) == 1L
                            && failingOutsideCell.y()
                                    == Math.subtractExact(surface.bodyY(), depth)
                            && maximumRetainingHeight >= 1 && depth == maximumRetainingHeight
                            && (observedState == RoadCorridorPlanner.Cell.AIR
                            || observedState == RoadCorridorPlanner.Cell.SOLID),
                    "Invalid finite retaining failure witness");
            // The root reads this object's fields, so it must stay the last assignment, after
            // validation.
            this.rootSha256 = finiteRetainingFailureWitnessRoot(this);
        }

        public String ownerLinkId() { return ownerLinkId; }
        public RoadCorridorPlanner.Surface surface() { return surface; }
        public SidewalkCell failingOutsideCell() { return failingOutsideCell; }
        public int depth() { return depth; }
        public int maximumRetainingHeight() { return maximumRetainingHeight; }
        public RoadCorridorPlanner.Cell observedState() { return observedState; }
        public String rootSha256() { return rootSha256; }

        private String diagnostic() {
            return "surface=" + surface.x() + ',' + surface.bodyY() + ',' + surface.z()
                    + ";outside=" + failingOutsideCell.x() + ',' + failingOutsideCell.y()
                    + ',' + failingOutsideCell.z()
                    + ";depth=" + depth + ";limit=" + maximumRetainingHeight
                    + ";state=" + observedState
                    + ";witness_root=" + rootSha256;
        }
    }
    public enum FiniteRetainingDisposition {
        PLACE,
        VERIFY
    }

    public record FiniteRetainingSupport(
            SidewalkCell position,
            FiniteRetainingDisposition disposition
    ) {
        public FiniteRetainingSupport {
            Objects.requireNonNull(position, "finite retaining support position");
            Objects.requireNonNull(disposition, "finite retaining support disposition");
        }
    }

    public static final class FiniteRetainingNaturalSpan {
        private final String ownerLinkId;
        private final String routedLinkRootSha256;
        private final String snapshotRootSha256;
        private final String accessPolicyRootSha256;
        private final SidewalkCell base;
        private final SidewalkCell retainedUnderlay;
        private final ExactTerrainPatch.FluidKind retainedFluidKind;
        private final List<SidewalkCell> anchors;
        private final String rootSha256;

        /**
         * Delegates with the retained fluid set to NONE.
         */
        private FiniteRetainingNaturalSpan(
                String ownerLinkId,
                String routedLinkRootSha256,
                String snapshotRootSha256,
                String accessPolicyRootSha256,
                SidewalkCell base,
                SidewalkCell retainedUnderlay,
                List<SidewalkCell> anchors
        ) {
            this(ownerLinkId, routedLinkRootSha256, snapshotRootSha256, accessPolicyRootSha256,
                    base, retainedUnderlay, anchors, ExactTerrainPatch.FluidKind.NONE);
        }

        /**
         * The span is one empty cell between two opposing anchors. The anchors must be strictly
         * ordered, which also rejects two equal anchors. Both sit at the base height, the first is
         * a direct horizontal neighbour of the base, and the second is its mirror through the
         * base. The underlay must be the cell directly below the base. Example: base (10,64,5),
         * anchors (9,64,5) and (11,64,5), underlay (10,63,5).
         */
        private FiniteRetainingNaturalSpan(
                String ownerLinkId,
                String routedLinkRootSha256,
                String snapshotRootSha256,
                String accessPolicyRootSha256,
                SidewalkCell base,
                SidewalkCell retainedUnderlay,
                List<SidewalkCell> anchors,
                ExactTerrainPatch.FluidKind retainedFluidKind
        ) {
            this.ownerLinkId = requireDtcId(ownerLinkId, "natural retaining span owner");
            this.routedLinkRootSha256 = requireRoot(routedLinkRootSha256, "natural retaining span routed link");
            this.snapshotRootSha256 = requireRoot(snapshotRootSha256, "natural retaining span snapshot");
            this.accessPolicyRootSha256 = requireRoot(accessPolicyRootSha256, "natural retaining span access policy");
            this.base = Objects.requireNonNull(base, "natural retaining span base");
            this.retainedUnderlay = Objects.requireNonNull(
                    retainedUnderlay, "natural retaining span retained underlay");
            this.retainedFluidKind = Objects.requireNonNull(
                    retainedFluidKind, "natural retaining span retained fluid kind");
            require(retainedFluidKind == ExactTerrainPatch.FluidKind.NONE
                            || retainedFluidKind == ExactTerrainPatch.FluidKind.WATER,
                    "Natural retaining span retained an unsupported fluid kind");
            // List.copyOf also rejects null anchors.
            this.anchors = List.copyOf(Objects.requireNonNull(anchors, "natural retaining span anchors"));
            require(this.anchors.size() == 2 && this.anchors.getFirst().compareTo(this.anchors.getLast()) < 0,
                    "Natural retaining span does not have two canonical anchors");
            var first = this.anchors.getFirst();
            var second = this.anchors.getLast();
            require(first.y() == base.y() && second.y() == base.y()
                            && Math.abs((long) first.x() - base.x()) + Math.abs((long) first.z() - base.z()) == 1L
                            && (long) first.x() + second.x() == 2L * (long) base.x()
                            && (long) first.z() + second.z() == 2L * (long) base.z()
                            && retainedUnderlay.equals(new SidewalkCell(base.x(), Math.subtractExact(base.y(), 1), base.z())),
                    "Natural retaining span is not one empty cell between opposing natural anchors");
            this.rootSha256 = finiteRetainingNaturalSpanRoot(this);
        }
        public String ownerLinkId() { return ownerLinkId; }
        public String routedLinkRootSha256() { return routedLinkRootSha256; }
        public String snapshotRootSha256() { return snapshotRootSha256; }
        public String accessPolicyRootSha256() { return accessPolicyRootSha256; }
        public SidewalkCell base() { return base; }
        public SidewalkCell retainedUnderlay() { return retainedUnderlay; }

        /** Fluid kind kept in the span's retained underlay: NONE or WATER. */
        public ExactTerrainPatch.FluidKind retainedFluidKind() { return retainedFluidKind; }

        /** Alias of {@link #retainedUnderlay()}. */
        public SidewalkCell retainedClearance() { return retainedUnderlay; }

        public List<SidewalkCell> anchors() { return anchors; }
        public String rootSha256() { return rootSha256; }

    }
}
