package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Builds and checks the exact functional cells, including corridor guards and retaining support,
 * that a terraced layout may verify, clear or place.
 */
public final class ExactTerracedFunctionalGeometryClosure {

    public enum CellDisposition {
        VERIFY,
        CLEAR,
        PLACE
    }

    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The long casts keep Math.abs from overflowing at Integer.MIN_VALUE. Both coordinates
            // must lie within ±30,000,000.
            require(Math.abs((long) x) <= 30_000_000L
                    && Math.abs((long) z) <= 30_000_000L,
                    "Functional column lies outside world bounds");
        }

        @Override
        public int compareTo(CellColumn column) {
            // Columns sort by x, then z.
            int compare = Integer.compare(x, column.x);
            return compare == 0 ? Integer.compare(z, column.z) : compare;
        }
    }

    record CorridorEdgeCandidate(
            CorridorSurfaceProfile surface,
            CellPosition outsideBase) {}

    interface CorridorEdgeProbe {
        RoadCorridorPlanner.Cell naturalCell(CellPosition position);
        RoadCorridorPlanner.Cell finalCell(CellPosition position);
        default Optional<ExactTerrainPatch.FluidKind> naturalFluidKind(
                CellPosition position) {
            return Optional.empty();
        }
        /**
         * Half-cell units: the top face of a full solid cell at y is 2y+2, e.g. 22 for y=10.
         */
        default int solidTopHalfY(CellPosition position) {
            return 2 * position.y() + 2;
        }
        boolean mayWrite(CellPosition position);
        boolean reserved(CellPosition position);
        /**
         * By default a cell can be read as retained exactly when it is not reserved.
         */
        default boolean retainedAvailable(CellPosition position) { return !reserved(position); }
    }

    record CorridorGuardSupport(CellPosition position, CellDisposition disposition) {}

    record CorridorGuardPlan(
            CellPosition guard,
            List<CorridorGuardSupport> support,
            Optional<ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> naturalSpan) {

        CorridorGuardPlan(CellPosition guard, List<CorridorGuardSupport> support) {
            this(guard, support, Optional.empty());
        }

        /**
         * The support list is copied, and naturalSpan must be a non-null Optional. Use
         * Optional.empty() when there is no span.
         */
        CorridorGuardPlan {
            support = List.copyOf(support);
            Objects.requireNonNull(naturalSpan);
        }
    }

    /**
     * Checks a natural one-cell turn cap reserve against the actual candidate edge and probe, and
     * returns its guard with the PLACE support column down to the held base.
     */
    static CorridorGuardPlan planNaturalRetainingGuard(
            CorridorEdgeCandidate candidate,
            CorridorEdgeProbe probe,
            int maximumSupportDepth,
            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingEdgeReserve reserve,
            String ownerLinkId,
            String snapshotRootSha256,
            String routedLinkRootSha256,
            String accessPolicyRootSha256) {
        Objects.requireNonNull(candidate);
        Objects.requireNonNull(probe);
        Objects.requireNonNull(reserve);
        // Support depth is limited to 1..5 cells, and only the natural one-cell turn cap form is
        // accepted here.
        require(maximumSupportDepth >= 1 && maximumSupportDepth <= 5
                        && reserve.form()
                                == ExactTerracedLocalRoadNetworkSolver.FiniteRetainingForm.NATURAL_ONE_CELL_TURN_CAP,
                "Natural retaining cap is not its bounded S6 form");
        ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan span = reserve.naturalSpan()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Natural retaining cap lacks both positive anchor proofs"));
        require(reserve.ownerLinkId().equals(ownerLinkId)
                        && span.ownerLinkId().equals(ownerLinkId)
                        && reserve.accessPolicyRootSha256().equals(accessPolicyRootSha256)
                        && span.accessPolicyRootSha256().equals(accessPolicyRootSha256)
                        && span.snapshotRootSha256().equals(snapshotRootSha256)
                        && span.routedLinkRootSha256().equals(routedLinkRootSha256),
                "Natural retaining cap differs from its actual owner, route, terrain or authority");
        RoadCorridorPlanner.Surface surface = reserve.surface();
        // The reserve must belong to the same edge and segment, on a SURFACE or OPEN_CUT segment,
        // and not on a lower slab.
        require(FiniteRetainingEdgeKey.of(candidate).equals(FiniteRetainingEdgeKey.of(reserve))
                        && candidate.surface().segment() == surface.segment()
                        && (surface.segment() == RoadCorridorPlanner.Segment.SURFACE
                                || surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT)
                        && !surface.isLowerSlab(),
                "Natural retaining cap differs from its actual full road boundary");
        CellPosition base = new CellPosition(span.base().x(), span.base().y(), span.base().z());
        CellPosition underlay = new CellPosition(span.retainedUnderlay().x(),
                span.retainedUnderlay().y(), span.retainedUnderlay().z());
        CellPosition guard = new CellPosition(reserve.guard().x(), reserve.guard().y(),
                reserve.guard().z());
        // The guard must be the candidate's outside base. The held base sits straight below it,
        // between 1 and maximumSupportDepth cells down, and the underlay is the cell just below
        // the base.
        require(guard.equals(candidate.outsideBase())
                        && base.x() == guard.x()
                        && base.z() == guard.z()
                        && base.y() < guard.y()
                        && guard.y() - base.y() <= maximumSupportDepth
                        && underlay.equals(new CellPosition(base.x(), base.y() - 1, base.z()))
                        && probe.retainedAvailable(underlay),
                "Natural retaining cap lost its exact retained underlay geometry or read authority");
        // NONE needs natural AIR. WATER needs FLUID that the probe reports as WATER. Any other
        // fluid kind fails. With the default naturalFluidKind, WATER never matches.
        boolean underlayMatches = switch (span.retainedFluidKind()) {
            case NONE -> probe.naturalCell(underlay) == RoadCorridorPlanner.Cell.AIR;
            case WATER -> probe.naturalCell(underlay) == RoadCorridorPlanner.Cell.FLUID
                    && probe.naturalFluidKind(underlay).orElse(null) == ExactTerrainPatch.FluidKind.WATER;
            default -> false;
        };
        require(underlayMatches, "Natural retaining cap lost its exact retained AIR/WATER underlay");
        List<ExactTerracedLocalRoadNetworkSolver.SidewalkCell> anchors = span.anchors();
        require(anchors.size() == 2, "Natural retaining cap does not have exactly two anchors");
        CellPosition firstAnchor = new CellPosition(anchors.get(0).x(), anchors.get(0).y(),
                anchors.get(0).z());
        CellPosition secondAnchor = new CellPosition(anchors.get(1).x(), anchors.get(1).y(),
                anchors.get(1).z());
        // Both anchors sit at base height, their sum is twice the base, and the first is one step
        // from it. So they are the two opposite horizontal neighbours, e.g. base (10,64,5) with
        // anchors (9,64,5) and (11,64,5). The long casts keep the sums from overflowing int.
        require(firstAnchor.y() == base.y()
                        && secondAnchor.y() == base.y()
                        && (long) firstAnchor.x() + secondAnchor.x() == 2L * base.x()
                        && (long) firstAnchor.z() + secondAnchor.z() == 2L * base.z()
                        && Math.abs((long) firstAnchor.x() - base.x())
                                + Math.abs((long) firstAnchor.z() - base.z()) == 1L,
                "Natural retaining cap anchors are not its opposite one-cell horizontal pair");
        // Anchors are only read, so read availability suffices. They must be natural BEARING.
        for (CellPosition anchor : List.of(firstAnchor, secondAnchor)) {
            require(probe.retainedAvailable(anchor)
                            && probe.naturalCell(anchor) == RoadCorridorPlanner.Cell.BEARING,
                    "Natural retaining cap anchor is not unchanged, unreserved natural BEARING");
        }
        // The guard is written, so it needs write authority, no reservation and natural AIR.
        require(probe.mayWrite(guard) && !probe.reserved(guard)
                        && probe.naturalCell(guard) == RoadCorridorPlanner.Cell.AIR,
                "Natural retaining cap guard is not exact writable dry AIR");
        // Support holds one cell per level from guard.y - 1 down to base.y inclusive, so the last
        // entry is the base itself. Example: guard y=70 and base y=67 give three cells at y=69, 68
        // and 67.
        require(reserve.support().size() == guard.y() - base.y(),
                "Natural retaining cap support interval differs from its held base");
        List<CorridorGuardSupport> support = new ArrayList<>();
        for (int index = 0; index < reserve.support().size(); index++) {
            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingSupport reserved =
                    reserve.support().get(index);
            CellPosition position = new CellPosition(reserved.position().x(),
                    reserved.position().y(), reserved.position().z());
            // Entry index must sit index+1 cells below the guard in the base column. It must also
            // be a PLACE cell on writable, unreserved natural AIR.
            require(position.equals(new CellPosition(base.x(), guard.y() - 1 - index, base.z()))
                            && reserved.disposition()
                                    == ExactTerracedLocalRoadNetworkSolver.FiniteRetainingDisposition.PLACE
                            && probe.mayWrite(position)
                            && !probe.reserved(position)
                            && probe.naturalCell(position) == RoadCorridorPlanner.Cell.AIR,
                    "Natural retaining cap changes its exact dry, writable support interval");
            support.add(new CorridorGuardSupport(position, CellDisposition.PLACE));
        }
        return new CorridorGuardPlan(guard, support, Optional.of(span));
    }

    static List<CellRole> finiteRetainingSupportRoles(
            CorridorGuardPlan plan,
            CorridorGuardSupport support,
            FunctionalCell cell) {
        require(plan.support().contains(support),
                "Finite retaining role is outside its planned support interval");
        // A natural span plans only PLACE cells. The cell at the span base also gets
        // FINITE_RETAINING_CROSS_BASE.
        if (plan.naturalSpan().isPresent()) {
            require(support.disposition() == CellDisposition.PLACE,
                    "Natural span support cannot pretend to be natural bearing");
            ExactTerracedLocalRoadNetworkSolver.SidewalkCell base =
                    plan.naturalSpan().orElseThrow().base();
            return base.x() == support.position().x()
                            && base.y() == support.position().y()
                            && base.z() == support.position().z()
                    ? List.of(CellRole.ROAD_SUPPORT, CellRole.FINITE_RETAINING_CROSS_BASE)
                    : List.of(CellRole.ROAD_SUPPORT);
        }
        // Without a natural span, the role follows the existing cell. A null cell yields
        // ROAD_SUPPORT.
        return List.of(cell != null && cell.roles().contains(CellRole.RETAINING_WALL)
                ? CellRole.RETAINING_WALL
                : CellRole.ROAD_SUPPORT);
    }

    private static void requireFiniteRetainingPlanMatches(
            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingEdgeReserve reserve,
            CorridorGuardPlan plan) {
        // The natural spans are compared by root. Two empty spans count as equal, and an empty
        // span never matches a present one.
        require(reserve.naturalSpan()
                        .map(ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan::rootSha256)
                        .equals(plan.naturalSpan()
                                .map(ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan::rootSha256)),
                "Finite S8 natural anchors differ from their exact S6 reserve");
        require(new CellPosition(reserve.guard().x(), reserve.guard().y(), reserve.guard().z())
                        .equals(plan.guard()),
                "Finite S8 guard differs from its exact S6 boundary reserve");
        require(reserve.support().size() == plan.support().size(),
                "Finite S8 support depth differs from its exact S6 boundary reserve");
        for (int index = 0; index < plan.support().size(); index++) {
            ExactTerracedLocalRoadNetworkSolver.FiniteRetainingSupport reserved =
                    reserve.support().get(index);
            CorridorGuardSupport planned = plan.support().get(index);
            // The switch covers every reserve disposition, so a new disposition value will not
            // compile until it is mapped here.
            CellDisposition expected = switch (reserved.disposition()) {
                case PLACE -> CellDisposition.PLACE;
                case VERIFY -> CellDisposition.VERIFY;
            };
            require(new CellPosition(reserved.position().x(), reserved.position().y(),
                                    reserved.position().z())
                            .equals(planned.position())
                            && planned.disposition() == expected,
                    "Finite S8 support differs from its exact S6 boundary reserve");
        }
    }

    private static final class CorridorParts {
        private final TreeSet<String> sourceLinkIds = new TreeSet<>();
        private final List<CellPosition> surface = new ArrayList<>();
        private final List<CorridorSurfaceProfile> profiles = new ArrayList<>();
        private final List<CellPosition> support = new ArrayList<>();
        private final List<CellPosition> clearance = new ArrayList<>();
        private final List<CellPosition> guard = new ArrayList<>();
        private final List<CellPosition> bridge = new ArrayList<>();
        private final List<CellPosition> tunnel = new ArrayList<>();

        /**
         * Only S6 corridor roles are routed into parts. Any other role throws.
         */
        private void accept(CellPosition position, CellRole role) {
            switch (role) {
                case ROAD_SURFACE, SIDEWALK_SURFACE -> surface.add(position);
                case ROAD_SUPPORT -> support.add(position);
                case CLEARANCE_AIR -> clearance.add(position);
                case GUARD -> guard.add(position);
                case BRIDGE_SUPPORT, BRIDGE_DECK -> bridge.add(position);
                case TUNNEL_CLEARANCE_AIR,
                        TUNNEL_ROAD_SURFACE,
                        TUNNEL_LINING -> tunnel.add(position);
                default -> throw new IllegalArgumentException(
                        "Unexpected S6 corridor functional role " + role);
            }
        }
    }

    private record ChunkKey(int x, int z) implements Comparable<ChunkKey> {
        @Override
        public int compareTo(ChunkKey key) {
            int compare = Integer.compare(x, key.x);
            return compare == 0 ? Integer.compare(z, key.z) : compare;
        }
    }

    /**
     * Collects functional cells by position and merges the roles, owners and roots of repeated
     * adds. Every add is checked against column, structure, authority, protected-volume and fluid
     * rules before it is stored.
     */
    private static final class CellAccumulator {
        private final BoundEvidence bound;
        private final NavigableMap<CellPosition, NativePaddingClaim> nativePaddingClaims;
        private final NavigableMap<ChunkKey, List<ProtectedVolume>> nativeBoxesByChunk;
        private final TreeMap<CellPosition, MutableCell> cells = new TreeMap<>();
        private final Map<CellPosition, FinitePadColumnBinding> footprintWaterCaps =
                new TreeMap<>();
        private long beforeCount;

        private CellAccumulator(
                BoundEvidence bound,
                NavigableMap<CellPosition, NativePaddingClaim> nativePaddingClaims,
                NavigableMap<ChunkKey, List<ProtectedVolume>> nativeBoxesByChunk) {
            this.bound = bound;
            this.nativePaddingClaims = nativePaddingClaims;
            this.nativeBoxesByChunk = nativeBoxesByChunk;
            for (FinitePadColumnBinding binding
                    : bound.finitePadSubbasesByColumn().values()) {
                ExactFinitePadSubbase.RetainedWaterColumn column = binding.retainedWater();
                if (column != null && column.replacesWaterTop()) {
                    CellPosition position = new CellPosition(
                            column.cell().x(), column.waterTopY(), column.cell().z());
                    // Each water-top position may belong to only one binding. A second binding for
                    // the same position throws.
                    require(footprintWaterCaps.put(position, binding) == null,
                            "Footprint one-layer WATER caps overlap");
                }
            }
        }

        private void add(
                CellPosition position,
                CellRole role,
                CellDisposition disposition,
                List<String> owners,
                List<String> sourceRoots) {
            Objects.requireNonNull(position, "functional cell position");
            Objects.requireNonNull(role, "functional cell role");
            Objects.requireNonNull(disposition, "functional cell disposition");
            // This counts every add call, duplicates included. The post-deduplication check at the
            // end bounds the distinct cells.
            require(++beforeCount <= 4_000_000L,
                    "Functional-cell pre-deduplication budget exceeded");
            require(bound.authorizedColumns().contains(
                            new ExactTerrainPatch.ColumnPosition(position.x(), position.z())),
                    "Functional cell escapes authorized write columns");
            require(!bound.structures().blockedWriteColumns().contains(
                            new ExactTerrainPatch.ColumnPosition(position.x(), position.z())),
                    "Functional cell intersects a foreign structure column");
            // VERIFY only reads the cell, so it needs read authority. CLEAR and PLACE change it
            // and need write authority.
            require(disposition != CellDisposition.VERIFY
                            ? bound.snapshot().mayWriteCell(
                                    position.x(), position.y(), position.z())
                            : bound.snapshot().mayReadCell(
                                    position.x(), position.y(), position.z()),
                    "Functional cell escapes exact read/write authority");
            // A native padding claim on this exact cell takes precedence. Otherwise only the
            // protected boxes of the cell's chunk are scanned. Any hit rejects the cell.
            NativePaddingClaim claim = nativePaddingClaims.get(position);
            ProtectedVolume volume = claim == null
                    ? nativeBoxesByChunk.getOrDefault(new ChunkKey(
                                    position.chunkX(), position.chunkZ()), List.of()).stream()
                            .filter(other -> other.contains(position))
                            .findFirst().orElse(null)
                    : claim.reservation();
            require(volume == null,
                    "Supplemental " + role + " cell " + position
                            + " intersects protected "
                            + (volume == null
                                    ? "native geometry"
                                    : volume.kind() + " " + volume.id())
                            + "; owners=" + owners
                            + (claim == null ? "" : "; native_pad=" + claim.padId()
                                    + "; source_position=" + claim.sourcePosition()
                                    + "; source_state=" + claim.sourceBlockState()));
            MutableCell cell = cells.get(position);
            RoadCorridorPlanner.Cell naturalCell = bound.snapshot().cell(
                    position.x(), position.y(), position.z());
            boolean exactSurfaceWaterCapClaim = exactSurfaceWaterCapClaim(
                    position, role, owners, sourceRoots, cell,
                    bound.surfaceWaterCapsByColumn().get(new CellColumn(
                            position.x(), position.z())));
            FinitePadColumnBinding binding = footprintWaterCaps.get(position);
            // A footprint WATER cap must be built in this order by the single plan owner:
            // FOUNDATION on an empty cell, then FINITE_PAD_LAYER_BASE on a cell holding only
            // FOUNDATION, then FOOTPRINT_WATER_ROOF_BASE on a cell holding exactly those two. A
            // step out of order leaves the natural FLUID unclaimed.
            boolean footprintCapMatch = binding != null
                    && disposition == CellDisposition.PLACE
                    && owners.equals(List.of(binding.plan().ownerId()))
                    && sourceRoots.contains(binding.plan().rootSha256())
                    && sourceRoots.contains(binding.component().rootSha256())
                    && (role == CellRole.FOUNDATION && cell == null
                            || role == CellRole.FINITE_PAD_LAYER_BASE
                                    && cell != null
                                    && cell.roles.equals(EnumSet.of(CellRole.FOUNDATION))
                                    && cell.owners.equals(new TreeSet<>(owners))
                            || role == CellRole.FOOTPRINT_WATER_ROOF_BASE
                                    && cell != null
                                    && cell.roles.equals(EnumSet.of(
                                            CellRole.FOUNDATION,
                                            CellRole.FINITE_PAD_LAYER_BASE))
                                    && cell.owners.equals(new TreeSet<>(owners)));
            // UNKNOWN natural state is always rejected. Natural FLUID is accepted only when a
            // surface or footprint water cap claims this exact cell.
            require(naturalCell != RoadCorridorPlanner.Cell.UNKNOWN
                            && (naturalCell != RoadCorridorPlanner.Cell.FLUID
                                    || exactSurfaceWaterCapClaim
                                    || footprintCapMatch),
                    "Functional cell has unknown or unplanned fluid natural state");
            if (cell == null) {
                cell = new MutableCell(position, disposition);
                cells.put(position, cell);
            } else {
                // Compatibility is checked before the disposition merge and before roles, owners
                // and roots are added.
                cell.requireCompatible(role, owners, sourceRoots);
                cell.mergeDisposition(disposition);
            }
            cell.roles.add(role);
            for (String owner : owners) {
                cell.owners.add(requireId(owner, "functional owner"));
            }
            for (String root : sourceRoots) {
                cell.roots.add(requireRoot(root, "functional source"));
            }
            require(cells.size() <= 4_000_000L,
                    "Functional-cell post-deduplication budget exceeded");
        }

        private boolean exactSurfaceWaterCapClaim(
                CellPosition position,
                CellRole role,
                List<String> owners,
                List<String> sourceRoots,
                MutableCell cell,
                ExactTerracePadResolver.ResolvedSurfaceWaterCap cap) {
            if (cap == null || cap.blockY() != position.y()
                    || !cap.classificationRootSha256().equals(
                            bound.surfaceWaterCapClassificationRoot())) {
                return false;
            }
            ExactTerracePadResolver.ResolvedPad pad = bound.padsById().get(cap.padId());
            if (pad == null
                    || !pad.ownerId().equals(cap.ownerId())
                    || owners.size() != 1
                    || !owners.getFirst().equals(cap.ownerId())
                    || !sourceRoots.contains(padRoot(pad))) {
                return false;
            }
            // SURFACE_WATER_CAP must be the first role on the cell and must cite both the cap root
            // and its classification root.
            if (role == CellRole.SURFACE_WATER_CAP) {
                return cell == null
                        && sourceRoots.contains(cap.rootSha256())
                        && sourceRoots.contains(cap.classificationRootSha256());
            }
            // After the cap, only PUBLIC_SPACE_BASE may stack, in PAD_SURFACE mode, on a cell
            // holding just SURFACE_WATER_CAP for the same single owner.
            return role == CellRole.PUBLIC_SPACE_BASE
                    && cap.mode() == ExactTerracePadResolver.SurfaceWaterCapMode.PAD_SURFACE
                    && cell != null
                    && cell.roles.equals(EnumSet.of(CellRole.SURFACE_WATER_CAP))
                    && cell.owners.equals(new TreeSet<>(Set.of(cap.ownerId())));
        }

        /**
         * Returns a frozen copy of the current cell, or null if no cell is stored there.
         */
        private FunctionalCell preview(CellPosition position) {
            MutableCell cell = cells.get(position);
            return cell == null ? null : cell.freeze();
        }

        private boolean contains(CellPosition position) {
            return cells.containsKey(position);
        }

        /**
         * This finds a cell in the column only if CellPosition sorts by x, then z, then y, and no
         * stored y is below -4096.
         */
        private boolean containsColumn(int x, int z) {
            CellPosition position = cells.ceilingKey(
                    new CellPosition(x, -4096, z));
            return position != null && position.x() == x && position.z() == z;
        }

        private long beforeCount() { return beforeCount; }

        private List<FunctionalCell> finishInsideHorizontal(
                CoarseSurfaceSurveyor.Bounds bounds) {
            Objects.requireNonNull(bounds, "functional-cell horizontal bounds");
            CellPosition start = new CellPosition(
                    bounds.minX(), -4096, -30_000_000);
            // The scan starts at minX and stops at the first x at or past maxXExclusive, so it
            // depends on x being the leading sort key. z is filtered per cell. Cells stay in the
            // map.
            return cells.tailMap(start, true).values().stream()
                    .takeWhile(cell -> cell.position.x() < bounds.maxXExclusive())
                    .filter(cell -> cell.position.z() >= bounds.minZ()
                            && cell.position.z() < bounds.maxZExclusive())
                    .map(MutableCell::freeze)
                    .toList();
        }

        private List<FunctionalCell> finish() {
            List<FunctionalCell> frozen = new ArrayList<>(cells.size());
            // Each mutable cell is removed as it is frozen, so the accumulator is empty afterwards
            // and a second call returns an empty list.
            for (var iterator = cells.values().iterator(); iterator.hasNext();) {
                MutableCell cell = iterator.next();
                iterator.remove();
                frozen.add(cell.freeze());
            }
            return List.copyOf(frozen);
        }
    }

}
