package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ExactTerracedFunctionalGeometryClosure {
    /**
     * In the checks shown here, CLEAR goes with clearance air and PLACE with guard, fill and
     * surface cells.
     */
    public enum CellDisposition { VERIFY, CLEAR, PLACE }
    public enum ProtectedVolumeKind {
        AUTHORED_SOURCE_BOUNDS,
        NATIVE_PADDING_WRITE,
        NATIVE_PAYLOAD,
        BASEMENT,
        FOREIGN_STRUCTURE,
        BRIDGE_FLOW,
        TUNNEL_MASS,
        CORRIDOR_SUPPORT
    }
    /** World-absolute Minecraft block column. */
    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        public CellColumn {
            // The bounds are checked on long values because Math.abs(Integer.MIN_VALUE) stays
            // negative as an int and would pass a plain int comparison. Both coordinates must lie
            // within ±30,000,000 inclusive.
            require(Math.abs((long) x) <= 30000000L
                            && Math.abs((long) z) <= 30000000L,
                    "Functional column lies outside world bounds");
        }
        /**
         * Orders by x, then by z. EdgeKey relies on this total order to make the edge key
         * independent of direction.
         */
        @Override public int compareTo(CellColumn other) {
            int result = Integer.compare(x, other.x);
            return result == 0 ? Integer.compare(z, other.z) : result;
        }
    }

    record CorridorGuardSupport(CellPosition position, CellDisposition disposition) {}

    /** A guard cell, its support cells and an optional natural span. */
    record CorridorGuardPlan(CellPosition guard, List<CorridorGuardSupport> support,
                             Optional<ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> naturalSpan) {
        /**
         * Convenience form for a guard with no natural span.
         */
        CorridorGuardPlan(CellPosition guard, List<CorridorGuardSupport> support) {
            this(guard, support, Optional.empty());
        }

        CorridorGuardPlan {
            // List.copyOf gives an unmodifiable copy and throws on a null list or null elements,
            // so later changes to the caller's list cannot alter the plan.
            support = List.copyOf(support);
            // An absent span must be Optional.empty(), never null.
            Objects.requireNonNull(naturalSpan);
        }
    }

    interface CorridorEdgeProbe {
        RoadCorridorPlanner.Cell naturalCell(CellPosition position);

        RoadCorridorPlanner.Cell finalCell(CellPosition position);

        /** Defaults to no fluid. */
        default Optional<ExactTerrainPatch.FluidKind> naturalFluidKind(CellPosition position) { return Optional.empty(); }

        /** Top of the column's solid in half blocks; defaults to the top of the cell at the position. */
        default int solidTopHalfY(CellPosition position) { return 2 * position.y() + 2; }

        boolean mayWrite(CellPosition position);

        boolean reserved(CellPosition position);

        /** Defaults to available whenever the position is not reserved. */
        default boolean retainedAvailable(CellPosition position) { return !reserved(position); }
    }

    record CorridorEdgeCandidate(CorridorSurfaceProfile surface, CellPosition outsideBase) {}

    private record NativePaddingClaim(String padId, ExactAuthoredPublicAccessClosure.SourcePosition sourcePosition,
                                      String sourceBlockState, ProtectedVolume reservation,
                                      List<String> sourceEvidenceRootsSha256) {
        private NativePaddingClaim {
            padId = requireId(padId, "native padding pad");
            Objects.requireNonNull(sourcePosition, "native padding source position");
            sourceBlockState = Objects.requireNonNull(sourceBlockState, "native padding source block state");
            require(!sourceBlockState.isBlank(), "Native padding source block state is blank");
            Objects.requireNonNull(reservation, "native padding reservation");
            // A claim may only bind a reservation of kind NATIVE_PADDING_WRITE.
            require(reservation.kind() == ProtectedVolumeKind.NATIVE_PADDING_WRITE,
                    "Native padding claim does not bind a sparse native write");
            List<String> roots = canonicalRoots(sourceEvidenceRootsSha256,
                    "native padding claim source", false);
            // The canonicalised claim roots must equal the reservation's roots exactly, and the
            // canonical form is what gets stored.
            require(roots.equals(reservation.sourceEvidenceRootsSha256()),
                    "Native padding claim and protected reservation roots differ");
            sourceEvidenceRootsSha256 = roots;
        }
    }

    private record DerivedRoadCell(CellRole role, CellDisposition disposition) {}
    private record InterventionKey(int x, int minY, int maxY, int z,
                                   RoadCorridorPlanner.Action action) {}
    private record SurfaceKey(int x, int y, int z, RoadCorridorPlanner.Segment segment) {}
    private record FiniteRetainingEdgeKey(int surfaceX, int surfaceZ, int surfaceTopHalfY,
                                          RoadCorridorPlanner.Segment segment, int outsideX, int outsideY,
                                          int outsideZ) implements Comparable<FiniteRetainingEdgeKey> {
        /**
         * Both factories extract the same seven fields, so a candidate edge and a reserve for the
         * same edge produce equal keys and can be matched.
         */
        private static FiniteRetainingEdgeKey of(CorridorEdgeCandidate candidate) {
            return new FiniteRetainingEdgeKey(candidate.surface().position().x(),
                    candidate.surface().position().z(), candidate.surface().topHalfY(),
                    candidate.surface().segment(), candidate.outsideBase().x(), candidate.outsideBase().y(),
                    candidate.outsideBase().z());
        }

        private static FiniteRetainingEdgeKey of(ExactTerracedLocalRoadNetworkSolver.FiniteRetainingEdgeReserve f) {
            return new FiniteRetainingEdgeKey(f.surface().x(), f.surface().z(), f.surface().topHalfY(),
                    f.surface().segment(), f.outsideBase().x(), f.outsideBase().y(), f.outsideBase().z());
        }

        /**
         * Orders lexicographically in field order: surface x, z, top half-Y, segment, then outside
         * x, y, z.
         */
        @Override public int compareTo(FiniteRetainingEdgeKey other) {
            int result = Integer.compare(surfaceX, other.surfaceX);
            if (result == 0) result = Integer.compare(surfaceZ, other.surfaceZ);
            if (result == 0) result = Integer.compare(surfaceTopHalfY, other.surfaceTopHalfY);
            if (result == 0) result = segment.compareTo(other.segment);
            if (result == 0) result = Integer.compare(outsideX, other.outsideX);
            if (result == 0) result = Integer.compare(outsideY, other.outsideY);
            return result == 0 ? Integer.compare(outsideZ, other.outsideZ) : result;
        }
    }

    private record EdgeKey(CellColumn first, CellColumn second) {
        private static EdgeKey of(CellColumn left, CellColumn right) {
            // Builds a canonical key: the smaller column by compareTo is always stored first, so
            // (a, b) and (b, a) give equal keys. A column paired with itself is allowed.
            return left.compareTo(right) <= 0 ? new EdgeKey(left, right) : new EdgeKey(right, left);
        }
    }

    private record CorridorGuardEmission(String owner, List<String> owners, List<String> roots,
                                         CorridorGuardPlan plan) {}

    /**
     * Bridge outer-row guard owner: one claim, or two claims joined by a shared abutment.
     */
    private record BridgeGuardBinding(String owner, List<BridgeGuardClaim> claims, String engineeringRoot) {
        private BridgeGuardBinding {
            Objects.requireNonNull(owner);
            engineeringRoot = requireRoot(engineeringRoot, "actual bridge engineering");
            claims = List.copyOf(claims);
            // A binding holds one claim, or exactly two joined by share.
            require(!claims.isEmpty() && claims.size() <= 2,
                    "Bridge outer-row physical owner budget exceeded");
        }

        private static BridgeGuardBinding single(String owner, LocalRoadEngineeringGeometry.BridgeEdgeReserve reserve,
                                                 Set<RoadCorridorPlanner.BridgeEdgeColumn> index,
                                                 RoadCorridorPlanner.BridgeEdgeColumn column,
                                                 String engineeringRoot) {
            Objects.requireNonNull(index, "bridge reserve column index");
            // A column not found in the indexed reserve is rejected before any claim is built.
            require(index.contains(column), "Bridge outer-row claim is absent from its indexed logical reserve");
            return new BridgeGuardBinding(owner, List.of(new BridgeGuardClaim(reserve, column)),
                    engineeringRoot);
        }

        /**
         * Only two single-claim bindings with the same owner and engineering root can merge, so a
         * merged binding never exceeds two claims. The claim of this binding comes first in the
         * result.
         */
        private BridgeGuardBinding share(BridgeGuardBinding other) {
            require(owner.equals(other.owner) && engineeringRoot.equals(other.engineeringRoot)
                            && claims.size() == 1 && other.claims.size() == 1
                            && sharedBridgeAbutment(claims.getFirst().column(), other.claims.getFirst().column()),
                    "Bridge outer-row corner/junction has incompatible canonical owners");
            return new BridgeGuardBinding(owner, List.of(claims.getFirst(), other.claims.getFirst()),
                    engineeringRoot);
        }

        private RoadCorridorPlanner.BridgeEdgeColumn column() { return claims.getFirst().column(); }

        private List<String> reserveRootsSha256() {
            // Roots are deduplicated and sorted, so two claims on the same reserve yield one root
            // and the output order does not depend on claim order.
            return claims.stream().map(claim -> claim.reserve().rootSha256()).distinct().sorted().toList();
        }
    }

    /** Whether a bridge guard and one headroom air cell above it match the column's own guard and clearance writes. */
    static boolean sameBridgeGuardHeadroom(
            RoadCorridorPlanner.BridgeEdgeColumn column,
            String ownerLinkId,
            List<String> sharedOwnerIds,
            String engineeringRoot,
            TerraceCorridorNetwork.OwnedIntervention guard,
            TerraceCorridorNetwork.OwnedIntervention clearance,
            FunctionalCell guardCell,
            FunctionalCell headroomCell,
            CellPosition outerCell,
            int clearanceHeight,
            RoadCorridorPlanner.Cell naturalBefore
    ) {
        // A missing argument gives false rather than an exception. One or two shared owners
        // matches the one-or-two claim budget of BridgeGuardBinding. Headroom is only accepted
        // above a cell that was air before the write.
        if (column == null || ownerLinkId == null || sharedOwnerIds == null || sharedOwnerIds.isEmpty()
                || sharedOwnerIds.size() > 2 || engineeringRoot == null || guard == null
                || clearance == null || guardCell == null || headroomCell == null || outerCell == null
                || naturalBefore != RoadCorridorPlanner.Cell.AIR || clearanceHeight < 2) {
            return false;
        }
        RoadCorridorPlanner.Intervention planGuard = column.guard();
        // The expected clearance spans bodyY + 2 through bodyY + clearanceHeight. With bodyY 70
        // and height 4 that is 72..74, so height 2 gives a single cell. Math.addExact throws
        // ArithmeticException on int overflow instead of wrapping.
        RoadCorridorPlanner.Intervention planClearance = new RoadCorridorPlanner.Intervention(column.x(),
                Math.addExact(column.bodyY(), 2), Math.addExact(column.bodyY(), clearanceHeight), column.z(),
                RoadCorridorPlanner.Action.CLEARANCE);
        // The owner lists are compared with List.equals, so their order matters and not only their
        // members. The headroom cell may be any y inside the clearance range, but the guard cell
        // must sit exactly at the guard intervention's minY.
        return guard.intervention().equals(planGuard)
                && clearance.intervention().equals(planClearance)
                && guard.ownerLinkId().equals(ownerLinkId)
                && clearance.ownerLinkId().equals(ownerLinkId)
                && guard.sourceLinkIds().contains(ownerLinkId)
                && guard.sourceLinkIds().equals(clearance.sourceLinkIds())
                && guardCell.ownerIds().equals(guard.sourceLinkIds())
                && headroomCell.ownerIds().equals(clearance.sourceLinkIds())
                && guardCell.position().equals(new CellPosition(column.x(), planGuard.minY(), column.z()))
                && headroomCell.position().equals(outerCell)
                && outerCell.x() == column.x() && outerCell.z() == column.z()
                && outerCell.y() >= planClearance.minY() && outerCell.y() <= planClearance.maxY()
                && guardCell.disposition() == CellDisposition.PLACE
                && guardCell.roles().equals(List.of(CellRole.GUARD))
                && headroomCell.disposition() == CellDisposition.CLEAR
                && headroomCell.roles().equals(List.of(CellRole.CLEARANCE_AIR))
                && guardCell.sourceEvidenceRootsSha256().contains(guard.rootSha256())
                && guardCell.sourceEvidenceRootsSha256().contains(engineeringRoot)
                && guardCell.sourceEvidenceRootsSha256().containsAll(sharedOwnerIds)
                && headroomCell.sourceEvidenceRootsSha256().contains(clearance.rootSha256())
                && headroomCell.sourceEvidenceRootsSha256().contains(engineeringRoot);
    }

    private record BridgeGuardClaim(LocalRoadEngineeringGeometry.BridgeEdgeReserve reserve,
                                    RoadCorridorPlanner.BridgeEdgeColumn column) {
        private BridgeGuardClaim {
            Objects.requireNonNull(reserve); Objects.requireNonNull(column);
            // The column's station must lie inside the reserve span, with both entryConnection and
            // exitConnection inclusive.
            require(reserve.span().equals(column.span()) && reserve.side() == column.side()
                            && column.station() >= reserve.span().entryConnection()
                            && column.station() <= reserve.span().exitConnection(),
                    "Bridge outer-row claim differs from its logical reserve");
        }
    }

    private static boolean sharedBridgeAbutment(RoadCorridorPlanner.BridgeEdgeColumn a,
                                                RoadCorridorPlanner.BridgeEdgeColumn b) {
        // Two claims share an abutment only if they are on different spans but on the same column,
        // station, side and heights. The station must also be the exit of one span and the entry
        // of the other, in either direction.
        if (!a.abutment() || !b.abutment() || a.span().equals(b.span()) || a.x() != b.x()
                || a.z() != b.z() || a.station() != b.station() || a.side() != b.side()
                || a.minimumY() != b.minimumY() || a.bodyY() != b.bodyY()) {
            return false;
        }
        int station = a.station();
        return (a.span().exitConnection() == station && b.span().entryConnection() == station)
                || (b.span().exitConnection() == station && a.span().entryConnection() == station);
    }

    /** Validates a shared bridge endpoint patch against its actual links, endpoint and roots. */
    static void requireSharedEndpointPatch(RoadCorridorPlanner.SharedEndpointPatch patch,
                                           TerraceCorridorNetwork.Link bridge,
                                           TerraceCorridorNetwork.Link provider,
                                           TerraceCorridorNetwork.Node endpoint,
                                           String terrainRootSha256) {
        // The links, endpoint and terrain snapshot are checked before the proof roots. The
        // provider must be CONTOUR or SWITCHBACK and must not carry an active shared-endpoint
        // construction of its own. Both links must touch the shared node.
        require(patch != null && bridge != null && provider != null && endpoint != null,
                "Shared bridge patch lacks its actual S6 provider or endpoint");
        require(bridge.id().equals(patch.bridgeLinkId())
                        && provider.id().equals(patch.providerLinkId())
                        && !bridge.id().equals(provider.id())
                        && bridge.plan().variant() == RoadCorridorPlanner.Variant.BRIDGE
                        && (provider.plan().variant() == RoadCorridorPlanner.Variant.CONTOUR
                        || provider.plan().variant() == RoadCorridorPlanner.Variant.SWITCHBACK)
                        && !provider.validatedPlan().sharedEndpointConstruction().active()
                        && endpoint.id().equals(patch.sharedNodeId())
                        && endpoint.position().equals(patch.sharedEndpoint())
                        && (bridge.from().equals(endpoint.id()) || bridge.to().equals(endpoint.id()))
                        && (provider.from().equals(endpoint.id()) || provider.to().equals(endpoint.id()))
                        && bridge.terrainRootSha256().equals(terrainRootSha256)
                        && provider.terrainRootSha256().equals(terrainRootSha256),
                "Shared bridge patch changed its actual links, endpoint or snapshot");
        // The proof comes from the bridge's validated plan. The patch root must appear among its
        // patches, and the original bridge and provider roots must match what the patch recorded.
        RoadCorridorPlanner.SharedEndpointConstruction proof = bridge.validatedPlan().sharedEndpointConstruction();
        require(proof.originalBridge() != null
                        && proof.originalBridge().geometryRootSha256()
                        .equals(patch.originalBridge().geometryRootSha256())
                        && proof.originalBridge().validationRootSha256()
                        .equals(patch.originalBridge().validationRootSha256())
                        && proof.patches().stream().anyMatch(row -> row.rootSha256()
                        .equals(patch.rootSha256()))
                        && provider.validatedPlan().geometryRootSha256()
                        .equals(patch.provider().geometryRootSha256())
                        && provider.validatedPlan().validationRootSha256()
                        .equals(patch.provider().validationRootSha256()),
                "Shared bridge patch lost its original validation/geometry root binding");
    }

    /**
     * The provider column is checked bottom to top. Bearing sits at fill.minY - 1, fill runs from
     * fill.minY to y - 1, the surface is at y, and clearance starts at y + 1. For a surface at
     * bodyY 70 with fill 66..69, the bearing is the single cell 65 and clearance starts at 71.
     */
    static void requireSharedEndpointPatchColumn(RoadCorridorPlanner.SharedEndpointPatchColumn row,
                                                 String bridgeLinkId, String providerLinkId,
                                                 TerraceCorridorNetwork.OwnedSurface ownedSurface,
                                                 CorridorSurfaceProfile profile,
                                                 RoadCorridorPlanner.Cell retainedCell) {
        require(row != null && ownedSurface != null && profile != null,
                "Shared bridge patch lacks an actual provider surface");
        RoadCorridorPlanner.Surface surface = row.providerSurface();
        CellPosition position = new CellPosition(surface.x(), surface.bodyY(), surface.z());
        // The surface must be a full block (not a lower slab) of kind SURFACE or OPEN_CUT. It must
        // be owned by the provider link and never by the bridge link.
        require(!surface.isLowerSlab()
                        && (surface.segment() == RoadCorridorPlanner.Segment.SURFACE
                        || surface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT)
                        && ownedSurface.surface().equals(surface)
                        && ownedSurface.sourceLinkIds().contains(providerLinkId)
                        && !ownedSurface.sourceLinkIds().contains(bridgeLinkId)
                        && ownedSurface.sourceLinkIds().contains(ownedSurface.ownerLinkId())
                        && profile.position().equals(position)
                        && profile.topHalfY() == surface.topHalfY()
                        && profile.segment() == surface.segment()
                        && !profile.engineeringRoles().isEmpty()
                        && profile.engineeringRoles().stream().allMatch(role
                        -> role == LocalRoadEngineeringGeometry.Role.ROAD_VEHICLE_SURFACE
                        || role == LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE),
                "Shared bridge patch is not its sole-provider full ordinary surface");
        RoadCorridorPlanner.Intervention fill = row.providerFill();
        RoadCorridorPlanner.Protection bearing = row.providerBearing();
        RoadCorridorPlanner.Intervention selectedSurface = row.providerSurfaceWrite();
        RoadCorridorPlanner.Intervention clearance = row.providerClearance();
        // The check fill.minY <= fill.maxY requires at least one fill cell below the surface. The
        // retained cell must already be BEARING.
        require(fill.action() == RoadCorridorPlanner.Action.FILL
                        && fill.x() == position.x() && fill.z() == position.z()
                        && fill.minY() <= fill.maxY() && fill.maxY() == position.y() - 1
                        && bearing.x() == position.x() && bearing.z() == position.z()
                        && bearing.minY() == fill.minY() - 1 && bearing.maxY() == bearing.minY()
                        && bearing.kind() == RoadCorridorPlanner.ProtectionKind.FOUNDATION_SUPPORT
                        && retainedCell == RoadCorridorPlanner.Cell.BEARING
                        && selectedSurface.equals(new RoadCorridorPlanner.Intervention(
                        position.x(), position.y(), position.y(), position.z(),
                        RoadCorridorPlanner.Action.SURFACE))
                        && clearance.action() == RoadCorridorPlanner.Action.CLEARANCE
                        && clearance.x() == position.x() && clearance.z() == position.z()
                        && clearance.minY() == position.y() + 1
                        && clearance.maxY() >= clearance.minY(),
                "Shared bridge patch lacks its exact retained BEARING, fill or headroom");
    }

    static void requireSharedEndpointProtectionTransfer(RoadCorridorPlanner.SharedEndpointPatchColumn row,
                                                        RoadCorridorPlanner.Protection emitted,
                                                        CellPosition outerCell,
                                                        RoadCorridorPlanner.Cell naturalBefore,
                                                        Collection<RoadCorridorPlanner.Protection> surviving) {
        require(row != null && emitted != null && outerCell != null && surviving != null,
                "Shared bridge protection transfer lacks exact evidence");
        // The original bridge write is the edge base when an edge exists, otherwise the first
        // BRIDGE_DECK write. If neither exists, the next check fails.
        RoadCorridorPlanner.Intervention originalBridge = row.originalEdge() == null
                ? row.originalWrites().stream().filter(write -> write.action()
                == RoadCorridorPlanner.Action.BRIDGE_DECK).findFirst().orElse(null)
                : row.originalEdge().base();
        RoadCorridorPlanner.Intervention fill = row.providerFill();
        // FLOW covers the gap from the fill's bottom to one below the original deck. For fill.minY
        // 66 and a deck at 72 that is 66..71. The outer cell must lie in that range and must have
        // been air before.
        require(originalBridge != null && row.transferredProtections().contains(emitted)
                        && emitted.kind() == RoadCorridorPlanner.ProtectionKind.FLOW
                        && emitted.x() == fill.x() && emitted.z() == fill.z()
                        && emitted.minY() == fill.minY() && emitted.maxY() == originalBridge.minY() - 1
                        && outerCell.x() == emitted.x() && outerCell.z() == emitted.z()
                        && outerCell.y() >= emitted.minY() && outerCell.y() <= emitted.maxY()
                        && naturalBefore == RoadCorridorPlanner.Cell.AIR,
                "Shared bridge FLOW transfer is not its exact originally dry gap");
        // No surviving protection may cover the outer cell in its column. The emitted protection
        // therefore must not itself be in the surviving collection.
        require(surviving.stream().noneMatch(candidate -> candidate.x() == outerCell.x()
                        && candidate.z() == outerCell.z()
                        && candidate.minY() <= outerCell.y() && candidate.maxY() >= outerCell.y()),
                "Shared bridge FLOW transfer overlaps a surviving or foreign protection");
    }

    static void requireSharedEndpointProviderWrite(RoadCorridorPlanner.Intervention write,
                                                   String bridgeLinkId, String providerLinkId,
                                                   TerraceCorridorNetwork.OwnedIntervention owner,
                                                   FunctionalCell exactCell,
                                                   String engineeringRootSha256) {
        // A CLEARANCE write must yield a CLEAR cell, and every other action a PLACE cell. The cell
        // keeps all provider owners, gains no bridge owner, and carries both the owner and
        // engineering roots.
        require(owner != null && exactCell != null
                        && owner.intervention().equals(write)
                        && owner.sourceLinkIds().contains(providerLinkId)
                        && !owner.sourceLinkIds().contains(bridgeLinkId)
                        && owner.sourceLinkIds().contains(owner.ownerLinkId())
                        && exactCell.position().x() == write.x()
                        && exactCell.position().z() == write.z()
                        && exactCell.position().y() >= write.minY()
                        && exactCell.position().y() <= write.maxY()
                        && exactCell.disposition() == (write.action()
                        == RoadCorridorPlanner.Action.CLEARANCE
                        ? CellDisposition.CLEAR : CellDisposition.PLACE)
                        && exactCell.ownerIds().containsAll(owner.sourceLinkIds())
                        && !exactCell.ownerIds().contains(bridgeLinkId)
                        && exactCell.sourceEvidenceRootsSha256().contains(owner.rootSha256())
                        && exactCell.sourceEvidenceRootsSha256().contains(engineeringRootSha256),
                "Shared bridge patch lost its actual provider cell, ownership or roots");
        boolean roadRole;
        // Each provider action allows one role set: FILL allows only ROAD_SUPPORT, SURFACE allows
        // exactly one road or sidewalk surface, and CLEARANCE allows only CLEARANCE_AIR. Any other
        // action is rejected.
        switch (write.action()) {
            case FILL -> roadRole = exactCell.roles().equals(List.of(CellRole.ROAD_SUPPORT));
            case SURFACE -> roadRole = exactCell.roles().size() == 1
                    && (exactCell.roles().contains(CellRole.ROAD_SURFACE)
                    || exactCell.roles().contains(CellRole.SIDEWALK_SURFACE));
            case CLEARANCE -> roadRole = exactCell.roles().equals(List.of(CellRole.CLEARANCE_AIR));
            default -> roadRole = false;
        }
        require(roadRole, "Shared bridge patch changes its provider's functional road roles");
    }
}
