package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    /** A column position that ignores height. */
    private record HorizontalCell(int x, int z) implements Comparable<HorizontalCell> {
        @Override
        public int compareTo(HorizontalCell other) {
            int compare = Integer.compare(x, other.x);
            return compare == 0 ? Integer.compare(z, other.z) : compare;
        }
    }

    public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
        public SidewalkCell {
            // The casts to long matter: Math.abs(Integer.MIN_VALUE) stays negative in int
            // arithmetic and would pass the bound, but as a long it is 2147483648 and is rejected.
            require(Math.abs((long) x) <= 30000000L
                            && Math.abs((long) z) <= 30000000L,
                    "Sidewalk-port cell exceeds the world domain");
            // The range -4096..4095 is inclusive, 8192 levels in all.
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

    public record PublicCityExitTakeoverBoundaryCell(int x, int y, int z)
            implements Comparable<PublicCityExitTakeoverBoundaryCell> {
        public PublicCityExitTakeoverBoundaryCell {
            require(Math.abs((long) x) <= 30000000L
                            && Math.abs((long) z) <= 30000000L,
                    "Public city-exit takeover cell exceeds the world domain");
            require(y >= -4096 && y <= 4095,
                    "Public city-exit takeover cell exceeds the supported vertical domain");
        }

        /** Orders by x, then z, then y. */
        @Override
        public int compareTo(PublicCityExitTakeoverBoundaryCell other) {
            int compare = Integer.compare(x, other.x);
            if (compare == 0) {
                compare = Integer.compare(z, other.z);
            }
            return compare == 0 ? Integer.compare(y, other.y) : compare;
        }
    }

    public enum FiniteRetainingForm { FULL_HEIGHT, LOWERED_NON_TRAVEL_TURN_CAP, NATURAL_ONE_CELL_TURN_CAP }

    public enum FiniteRetainingDisposition { PLACE, VERIFY }

    public record FiniteRetainingSupport(SidewalkCell position, FiniteRetainingDisposition disposition) {
        public FiniteRetainingSupport {
            Objects.requireNonNull(position, "finite retaining support position");
            Objects.requireNonNull(disposition, "finite retaining support disposition");
        }
    }

    public record FiniteRetainingOwnerVolume(
            String ownerLinkId,
            int innerPlaceCells,
            int outerPlaceCells,
            int totalPlaceCells) {
        public FiniteRetainingOwnerVolume {
            requireDtcId(ownerLinkId, "finite retaining volume owner");
            // Math.addExact throws ArithmeticException when the sum overflows, rather than failing
            // with this message.
            require(innerPlaceCells >= 0 && outerPlaceCells >= 0
                            && totalPlaceCells == Math.addExact(innerPlaceCells, outerPlaceCells),
                    "Finite retaining owner volume is inconsistent");
        }
    }

    /**
     * An immutable retaining reserve beside one surface or open-cut road cell. Every geometric
     * rule is checked in the constructor, so any instance that exists already satisfies them.
     */
    public static final class FiniteRetainingEdgeReserve {
        private final String ownerLinkId;
        private final String accessPolicyRootSha256;
        private final FiniteRetainingForm form;
        private final RoadCorridorPlanner.Surface surface;
        private final SidewalkCell outsideBase;
        private final SidewalkCell guard;
        private final List<FiniteRetainingSupport> support;
        private final FiniteRetainingNaturalSpan naturalSpan;
        private final String rootSha256;

        private FiniteRetainingEdgeReserve(
                String ownerLinkId,
                String accessPolicyRootSha256,
                FiniteRetainingForm form,
                RoadCorridorPlanner.Surface surface,
                SidewalkCell outsideBase,
                SidewalkCell guard,
                List<FiniteRetainingSupport> support) {
            // With no natural span, this form of the constructor rejects
            // NATURAL_ONE_CELL_TURN_CAP.
            this(ownerLinkId, accessPolicyRootSha256, form, surface, outsideBase, guard, support, null);
        }

        private FiniteRetainingEdgeReserve(
                String ownerLinkId,
                String accessPolicyRootSha256,
                FiniteRetainingForm form,
                RoadCorridorPlanner.Surface surface,
                SidewalkCell outsideBase,
                SidewalkCell guard,
                List<FiniteRetainingSupport> support,
                FiniteRetainingNaturalSpan naturalSpan) {
            this.ownerLinkId = requireDtcId(ownerLinkId, "finite retaining owner");
            this.accessPolicyRootSha256 = requireRoot(accessPolicyRootSha256, "finite retaining access policy");
            this.form = Objects.requireNonNull(form, "finite retaining form");
            this.surface = Objects.requireNonNull(surface, "finite retaining road surface");
            this.outsideBase = Objects.requireNonNull(outsideBase, "finite retaining outside base");
            this.guard = Objects.requireNonNull(guard, "finite retaining guard");
            // List.copyOf rejects null elements, and all later checks read this copy rather than
            // the caller's list.
            this.support = List.copyOf(java.util.Objects.requireNonNull(
                    support, "finite retaining support"));
            this.naturalSpan = naturalSpan;
            require(surface.segment() == RoadCorridorPlanner.Segment.SURFACE
                            || surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT,
                    "Finite retaining reserve is not attached to a surface/open-cut road");
            // The outside base sits at the road body height, one step away horizontally, at
            // Manhattan distance exactly 1. The subtraction uses long so the differences cannot
            // wrap.
            require(outsideBase.y() == surface.bodyY()
                            && Math.abs((long) outsideBase.x() - surface.x())
                            + Math.abs((long) outsideBase.z() - surface.z()) == 1L,
                    "Finite retaining reserve is not in the separate adjacent row");
            // The guard is the outside base raised one cell for FULL_HEIGHT and the outside base
            // itself for both turn caps.
            require(guard.equals(new SidewalkCell(
                    outsideBase.x(),
                    Math.addExact(outsideBase.y(), form == FiniteRetainingForm.FULL_HEIGHT ? 1 : 0),
                    outsideBase.z())), "Finite retaining guard differs from its outside row");
            // This check must run before the natural-span check below, because support.getLast()
            // throws on an empty list.
            require(!this.support.isEmpty(), "Finite retaining reserve has no support proof");
            // A natural span is present exactly when the form is NATURAL_ONE_CELL_TURN_CAP, so the
            // seven-argument constructor can only build the other two forms.
            require((form == FiniteRetainingForm.NATURAL_ONE_CELL_TURN_CAP)
                            == (naturalSpan != null),
                    "Finite retaining natural-span form and positive receipt differ");
            if (naturalSpan != null) {
                require(!surface.isLowerSlab()
                                && naturalSpan.ownerLinkId().equals(ownerLinkId)
                                && naturalSpan.accessPolicyRootSha256()
                                .equals(accessPolicyRootSha256)
                                && naturalSpan.base().equals(this.support.getLast().position()),
                        "Finite retaining natural span differs from its owner, access or physical base");
            }
            // FULL_HEIGHT support starts at the outside base itself, while the other forms start
            // one cell below it. For example, with outsideBase.y = 64, FULL_HEIGHT support sits at
            // 64, 63, 62… and the turn caps at 63, 62, 61…
            int firstColumn = form == FiniteRetainingForm.FULL_HEIGHT ? 0 : 1;
            for (int index = 0; index < this.support.size(); index++) {
                FiniteRetainingSupport cell = this.support.get(index);
                require(cell.position().equals(new SidewalkCell(
                                outsideBase.x(),
                                Math.subtractExact(
                                        outsideBase.y(), Math.addExact(index, firstColumn)),
                                outsideBase.z())),
                        "Finite retaining support is not one consecutive column");
                // Without a natural span, only the bottom support cell is VERIFY and every cell
                // above it is PLACE. With a natural span, every cell is PLACE, and that span's
                // base must equal the bottom cell.
                require(cell.disposition() == ((naturalSpan == null
                                && index == this.support.size() - 1)
                                ? FiniteRetainingDisposition.VERIFY
                                : FiniteRetainingDisposition.PLACE),
                        "Finite retaining support differs from its vertical or natural cross-support proof");
            }
            // The root is computed from this object after every other field has been set and
            // checked, so it must stay the last assignment.
            this.rootSha256 = finiteRetainingEdgeRoot(this);
        }

        public String ownerLinkId() { return ownerLinkId; }
        public String accessPolicyRootSha256() { return accessPolicyRootSha256; }
        public FiniteRetainingForm form() { return form; }
        public RoadCorridorPlanner.Surface surface() { return surface; }
        public SidewalkCell outsideBase() { return outsideBase; }
        public SidewalkCell guard() { return guard; }
        public List<FiniteRetainingSupport> support() { return support; }
        public Optional<FiniteRetainingNaturalSpan> naturalSpan() {
            return Optional.ofNullable(naturalSpan);
        }
        public String rootSha256() { return rootSha256; }
    }

    /**
     * An immutable, validated record of retaining edges and owner volumes for one network and
     * snapshot. Every list must arrive in canonical order.
     */
    public static final class FiniteRetainingClosure {
        private final String networkRootSha256;
        private final String snapshotRootSha256;
        private final String routerPolicyRootSha256;
        private final long validationCellReads;
        private final List<String> sidewalkPortRootsSha256;
        private final List<FiniteRetainingEdgeReserve> edges;
        private final List<FiniteRetainingOwnerVolume> ownerVolumes;
        private final String publicCityExitLinkId;
        private final CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds;
        private final List<PublicCityExitTakeoverBoundaryCell> externalTakeoverBoundaryCells;
        private final String rootSha256;

        private FiniteRetainingClosure(
                String networkRootSha256,
                String snapshotRootSha256,
                String routerPolicyRootSha256,
                long validationCellReads,
                List<String> sidewalkPortRootsSha256,
                List<FiniteRetainingEdgeReserve> edges,
                List<FiniteRetainingOwnerVolume> ownerVolumes,
                String publicCityExitLinkId,
                CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds,
                List<PublicCityExitTakeoverBoundaryCell> externalTakeoverBoundaryCells) {
            this.networkRootSha256 = requireRoot(
                    networkRootSha256, "finite retaining network");
            this.snapshotRootSha256 = requireRoot(
                    snapshotRootSha256, "finite retaining snapshot");
            this.routerPolicyRootSha256 = requireRoot(
                    routerPolicyRootSha256, "finite retaining router policy");
            // The bound is 1024 * 1024 * 16 = 16,777,216 cell reads, inclusive, and zero is
            // allowed.
            require(validationCellReads >= 0L
                            && validationCellReads <= 1024L * 1024L * 16L,
                    "Finite retaining validation-cell work exceeds its hard bound");
            this.validationCellReads = validationCellReads;
            this.sidewalkPortRootsSha256 = List.copyOf(java.util.Objects.requireNonNull(
                    sidewalkPortRootsSha256, "finite retaining sidewalk-port roots"));
            this.edges = List.copyOf(java.util.Objects.requireNonNull(
                    edges, "finite retaining edges"));
            this.ownerVolumes = List.copyOf(java.util.Objects.requireNonNull(
                    ownerVolumes, "finite retaining owner volumes"));
            this.publicCityExitLinkId = requireDtcId(
                    publicCityExitLinkId, "finite retaining public city-exit link");
            this.firstExternalTakeoverPlaneBounds = Objects.requireNonNull(
                    firstExternalTakeoverPlaneBounds, "finite retaining first external takeover plane");
            this.externalTakeoverBoundaryCells = List.copyOf(java.util.Objects.requireNonNull(
                    externalTakeoverBoundaryCells, "finite retaining external takeover boundary"));
            // 1048576 is 2^20 edges, inclusive.
            require(this.edges.size() <= 1048576L,
                    "Finite retaining edge count exceeds its hard bound");
            // The roots must be non-empty, at most 1024, and strictly ascending in String order:
            // sorted and without duplicates. The list is taken as given and never sorted here.
            require(!sidewalkPortRootsSha256.isEmpty()
                            && sidewalkPortRootsSha256.size() <= 1024
                            && this.sidewalkPortRootsSha256.equals(
                            sidewalkPortRootsSha256.stream().sorted().toList())
                            && new TreeSet<>(this.sidewalkPortRootsSha256).size()
                            == this.sidewalkPortRootsSha256.size(),
                    "Finite retaining sidewalk-port roots are empty, duplicated or noncanonical");
            this.sidewalkPortRootsSha256.forEach(root -> requireRoot(
                    root, "finite retaining sidewalk port"));
            require(ownerVolumes.size() <= 8192,
                    "Finite retaining owner count exceeds its hard bound");
            // The constructor does not reorder edges, so callers must pass them already sorted by
            // FINITE_RETAINING_EDGE_ORDER or construction fails.
            require(this.edges.equals(edges.stream()
                            .sorted(FINITE_RETAINING_EDGE_ORDER).toList()),
                    "Finite retaining edges are not canonical");
            // Every natural span must come from the same snapshot as the closure itself.
            for (FiniteRetainingEdgeReserve edge : edges) {
                edge.naturalSpan().ifPresent(span -> require(
                        span.snapshotRootSha256().equals(this.snapshotRootSha256),
                        "Finite retaining natural span belongs to another snapshot"));
            }
            // Owner volumes must already be in ascending ownerLinkId order, and they are not
            // reordered here.
            require(ownerVolumes.equals(ownerVolumes.stream()
                            .sorted(Comparator.comparing(
                                    FiniteRetainingOwnerVolume::ownerLinkId))
                            .toList()),
                    "Finite retaining owner volumes are not canonical");
            // The boundary cells must be in natural order and all inside the plane bounds, with no
            // two sharing an (x, z) column. Their count must equal horizontalArea of the bounds,
            // and no edge's outside base may fall inside those bounds.
            require(this.externalTakeoverBoundaryCells.equals(
                            externalTakeoverBoundaryCells.stream().sorted().toList())
                            && this.externalTakeoverBoundaryCells.size()
                            == horizontalArea(firstExternalTakeoverPlaneBounds)
                            && this.externalTakeoverBoundaryCells.stream().allMatch(
                            cell -> contains(
                                    firstExternalTakeoverPlaneBounds, cell.x(), cell.z()))
                            && this.externalTakeoverBoundaryCells.stream()
                            .map(cell -> new HorizontalCell(cell.x(), cell.z()))
                            .distinct().count() == this.externalTakeoverBoundaryCells.size()
                            && edges.stream().noneMatch(edge -> contains(
                            firstExternalTakeoverPlaneBounds,
                            edge.outsideBase().x(), edge.outsideBase().z())),
                    "Finite retaining external takeover deferral is not exact");
            // The root is computed last, once every field is assigned and validated.
            this.rootSha256 = finiteRetainingClosureRoot(this);
        }

        public String networkRootSha256() { return networkRootSha256; }
        public String snapshotRootSha256() { return snapshotRootSha256; }
        public String routerPolicyRootSha256() { return routerPolicyRootSha256; }
        public long validationCellReads() { return validationCellReads; }
        public List<String> sidewalkPortRootsSha256() {
            return sidewalkPortRootsSha256;
        }
        public List<FiniteRetainingEdgeReserve> edges() { return edges; }
        public List<FiniteRetainingOwnerVolume> ownerVolumes() {
            return ownerVolumes;
        }
        public String publicCityExitLinkId() { return publicCityExitLinkId; }
        public CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds() {
            return firstExternalTakeoverPlaneBounds;
        }
        public List<PublicCityExitTakeoverBoundaryCell> externalTakeoverBoundaryCells() {
            return externalTakeoverBoundaryCells;
        }
        public String rootSha256() { return rootSha256; }
        /**
         * This is always false for every closure.
         */
        public boolean runtimeEligible() { return false; }
        /**
         * This is always false for every closure.
         */
        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * One three-cell sidewalk row facing a road-access anchor. It is checked to be level, sorted
     * and laid across its facing axis.
     */
    public static final class SidewalkPort {
        private final String id;
        private final String padId;
        private final String accessNodeId;
        private final String accessNodeRootSha256;
        private final String accessLinkId;
        private final String routedLinkRootSha256;
        private final String validationRootSha256;
        private final String engineeringRootSha256;
        private final String corridorDomainRootSha256;
        private final CityBuildingMetadataAdapter.Direction facing;
        private final TerracedCoarseLayoutSolver.RoadAccessAnchor roadAccessAnchor;
        private final SidewalkCell roadCenterline;
        private final List<SidewalkCell> surfaceCells;
        private final List<SidewalkCell> connectorEndLandingSurfaceCells;
        private final String rootSha256;

        private SidewalkPort(
                String id,
                String padId,
                String accessNodeId,
                String accessNodeRootSha256,
                String accessLinkId,
                String routedLinkRootSha256,
                String validationRootSha256,
                String engineeringRootSha256,
                String corridorDomainRootSha256,
                CityBuildingMetadataAdapter.Direction facing,
                TerracedCoarseLayoutSolver.RoadAccessAnchor roadAccessAnchor,
                SidewalkCell roadCenterline,
                List<SidewalkCell> surfaceCells) {
            this.id = requireDtcId(id, "sidewalk port");
            this.padId = requireDtcId(padId, "sidewalk-port pad");
            this.accessNodeId = requireDtcId(accessNodeId, "sidewalk-port access node");
            this.accessNodeRootSha256 =
                    requireRoot(accessNodeRootSha256, "sidewalk-port access node");
            this.accessLinkId = requireDtcId(accessLinkId, "sidewalk-port access link");
            this.routedLinkRootSha256 =
                    requireRoot(routedLinkRootSha256, "sidewalk-port routed link");
            this.validationRootSha256 = requireRoot(validationRootSha256, "sidewalk-port validation");
            this.engineeringRootSha256 = requireRoot(engineeringRootSha256, "sidewalk-port engineering");
            this.corridorDomainRootSha256 =
                    requireRoot(corridorDomainRootSha256, "sidewalk-port corridor domain");
            this.facing = Objects.requireNonNull(facing, "sidewalk-port facing");
            this.roadAccessAnchor = Objects.requireNonNull(
                    roadAccessAnchor, "sidewalk-port road-access anchor");
            this.roadCenterline = Objects.requireNonNull(roadCenterline, "sidewalk-port road centerline");
            this.surfaceCells = List.copyOf(java.util.Objects.requireNonNull(
                    surfaceCells, "sidewalk-port surface cells"));
            // Only x and z are tied to the anchor, and the centerline's y is not compared with it.
            require(this.roadAccessAnchor.facing() == this.facing
                            && this.roadCenterline.x() == this.roadAccessAnchor.blockX()
                            && this.roadCenterline.z() == this.roadAccessAnchor.blockZ(),
                    "Sidewalk port differs from its S2/S6 road-access axis");
            // The TreeSet uses compareTo, so any two cells with equal x, y and z collapse and fail
            // the size check.
            require(this.surfaceCells.size() == 3
                            && new TreeSet<>(this.surfaceCells).size() == 3,
                    "Sidewalk port is not exactly three unique cells wide");
            // Index 1 is the middle cell only once the row is confirmed sorted below. For example,
            // with the center at (10, 64, 5) facing NORTH, the row is (9, 64, 5), (10, 64, 5),
            // (11, 64, 5).
            SidewalkCell center = this.surfaceCells.get(1);
            // The row must be sorted, level, and lie across the facing axis around its center.
            boolean canonical = this.surfaceCells.equals(this.surfaceCells.stream().sorted().toList())
                    && this.surfaceCells.stream().allMatch(cell -> cell.y() == center.y())
                    && switch (this.facing) {
                        case NORTH, SOUTH -> this.surfaceCells.stream().allMatch(cell ->
                                cell.z() == center.z() && Math.abs(cell.x() - center.x()) <= 1);
                        case WEST, EAST -> this.surfaceCells.stream().allMatch(cell ->
                                cell.x() == center.x() && Math.abs(cell.z() - center.z()) <= 1);
                    };
            require(canonical, "Sidewalk port is not one canonical level three-cell row");
            // The landing cells are derived only from a row that has already passed the
            // canonical-row check.
            this.connectorEndLandingSurfaceCells =
                    connectorEndLandingCells(this.surfaceCells, this.facing);
            // The root is computed last, after the landing cells are derived, because it is built
            // from this object.
            this.rootSha256 = sidewalkPortRoot(this);
        }

        public String id() { return id; }
        public String padId() { return padId; }
        public String accessNodeId() { return accessNodeId; }
        public String accessNodeRootSha256() { return accessNodeRootSha256; }
        public String accessLinkId() { return accessLinkId; }
        public String routedLinkRootSha256() { return routedLinkRootSha256; }
        public String validationRootSha256() { return validationRootSha256; }
        public String engineeringRootSha256() { return engineeringRootSha256; }
        public String corridorDomainRootSha256() { return corridorDomainRootSha256; }
        public CityBuildingMetadataAdapter.Direction facing() { return facing; }
        public TerracedCoarseLayoutSolver.RoadAccessAnchor roadAccessAnchor() { return roadAccessAnchor; }
        public SidewalkCell roadCenterline() { return roadCenterline; }
        public SidewalkCell center() { return surfaceCells.get(1); }
        public List<SidewalkCell> surfaceCells() { return surfaceCells; }
        public List<SidewalkCell> connectorEndLandingSurfaceCells() {
            return connectorEndLandingSurfaceCells;
        }
        /**
         * This is fixed at 3, matching the exact row size enforced in the constructor.
         */
        public int widthBlocks() { return 3; }
        public LocalRoadEngineeringGeometry.Role role() {
            return LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE;
        }
        public String rootSha256() { return rootSha256; }
        /**
         * This recomputes the root on every call, while rootSha256() returns the value fixed at
         * construction, so the two can be compared.
         */
        public String canonicalRootSha256() { return sidewalkPortRoot(this); }

        /**
         * Equality covers every field, including the derived landing cells and the stored root.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof SidewalkPort portValue)) {
                return false;
            }
            return id.equals(portValue.id)
                    && padId.equals(portValue.padId)
                    && accessNodeId.equals(portValue.accessNodeId)
                    && accessNodeRootSha256.equals(portValue.accessNodeRootSha256)
                    && accessLinkId.equals(portValue.accessLinkId)
                    && routedLinkRootSha256.equals(portValue.routedLinkRootSha256)
                    && validationRootSha256.equals(portValue.validationRootSha256)
                    && engineeringRootSha256.equals(portValue.engineeringRootSha256)
                    && corridorDomainRootSha256.equals(portValue.corridorDomainRootSha256)
                    && facing == portValue.facing
                    && roadAccessAnchor.equals(portValue.roadAccessAnchor)
                    && roadCenterline.equals(portValue.roadCenterline)
                    && surfaceCells.equals(portValue.surfaceCells)
                    && connectorEndLandingSurfaceCells.equals(portValue.connectorEndLandingSurfaceCells)
                    && rootSha256.equals(portValue.rootSha256);
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    id, padId, accessNodeId, accessNodeRootSha256,
                    accessLinkId, routedLinkRootSha256, validationRootSha256,
                    engineeringRootSha256, corridorDomainRootSha256, facing,
                    roadAccessAnchor, roadCenterline, surfaceCells,
                    connectorEndLandingSurfaceCells, rootSha256);
        }

        @Override
        public String toString() {
            return "SidewalkPort[id=" + id
                    + ", padId=" + padId
                    + ", accessLinkId=" + accessLinkId
                    + ", center=" + center() + "]";
        }
    }
}
