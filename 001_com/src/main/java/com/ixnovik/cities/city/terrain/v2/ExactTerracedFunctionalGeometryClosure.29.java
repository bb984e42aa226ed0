package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class ExactTerracedFunctionalGeometryClosure {

  interface CorridorEdgeProbe {
    RoadCorridorPlanner.Cell naturalCell(CellPosition position);

    RoadCorridorPlanner.Cell finalCell(CellPosition position);

    default Optional<ExactTerrainPatch.FluidKind> naturalFluidKind(CellPosition position) {
      return Optional.empty();
    }

    /**
     * This is the half-unit top of a full cell. For y 10 it gives 22, the same rule as
     * surface.topHalfY == bodyY*2+2 in requireSharedEndpointTerminal.
     */
    default int solidTopHalfY(CellPosition position) { return position.y() * 2 + 2; }

    boolean mayWrite(CellPosition position);

    boolean reserved(CellPosition position);

    /**
     * By default a cell is available only when it is not reserved.
     */
    default boolean retainedAvailable(CellPosition position) { return !reserved(position); }
  }

  record CorridorEdgeCandidate(CorridorSurfaceProfile surface, CellPosition outsideBase) {}

  record CorridorGuardSupport(CellPosition position, CellDisposition disposition) {}

  record CorridorGuardPlan(CellPosition guard, List<CorridorGuardSupport> support,
      Optional<ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> naturalSpan) {

    CorridorGuardPlan(CellPosition position, List<CorridorGuardSupport> support) {
      this(position, support, Optional.empty());
    }

    CorridorGuardPlan {
      // support is copied so the plan cannot change afterwards. List.copyOf also rejects null
      // elements. An absent span must be Optional.empty(), not null.
      support = List.copyOf(support); Objects.requireNonNull(naturalSpan);
    }
  }

  public enum CellDisposition { VERIFY, CLEAR, PLACE }

  public record CellColumn(int x, int z) implements Comparable<CellColumn> {
    public CellColumn {
      // The values are widened to long because Math.abs(Integer.MIN_VALUE) stays negative and
      // would pass an int check.
      require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
          "Functional column lies outside world bounds");
    }

    /**
     * Columns order by x, then by z.
     */
    @Override public int compareTo(CellColumn another) {
      int by_x = Integer.compare(x, another.x);
      return by_x == 0 ? Integer.compare(z, another.z) : by_x;
    }
  }

  static void requireSharedEndpointTerminal(RoadCorridorPlanner.SharedEndpointTerminal terminal,
      TerraceCorridorNetwork.Link bridge, TerraceCorridorNetwork.Link provider,
      TerraceCorridorNetwork.Node endpoint, TerraceCorridorNetwork.OwnedSurface ownedProvider,
      CorridorSurfaceProfile surface, RoadCorridorPlanner.Cell providerBearing, String rootSha256) {
    require(terminal != null && bridge != null && provider != null && endpoint != null
        && ownedProvider != null && surface != null,
        "Shared bridge terminal lacks its actual S6 provider/endpoint surface");
    require(bridge.id().equals(terminal.bridgeLinkId())
        && provider.id().equals(terminal.providerLinkId()) && !bridge.id().equals(provider.id())
        && endpoint.id().equals(terminal.sharedNodeId())
        && endpoint.position().equals(terminal.sharedEndpoint())
        && (bridge.from().equals(endpoint.id()) || bridge.to().equals(endpoint.id()))
        && (provider.from().equals(endpoint.id()) || provider.to().equals(endpoint.id()))
        && bridge.terrainRootSha256().equals(rootSha256)
        && provider.terrainRootSha256().equals(rootSha256),
        "Shared bridge terminal changed its exact endpoint, links or snapshot");
    RoadCorridorPlanner.SharedEndpointConstruction origin = bridge.validatedPlan().sharedEndpointConstruction();
    // The provider must not itself be an active shared-endpoint construction. Both it and the
    // terminal stay bound to the roots they were validated against.
    require(origin.originalBridge() != null
        && origin.originalBridge().validationRootSha256()
        .equals(terminal.originalBridge().validationRootSha256())
        && origin.originalBridge().geometryRootSha256()
        .equals(terminal.originalBridge().geometryRootSha256())
        && origin.terminals().stream().anyMatch(candidate -> candidate.rootSha256()
        .equals(terminal.rootSha256()))
        && !provider.validatedPlan().sharedEndpointConstruction().active()
        && provider.validatedPlan().validationRootSha256()
        .equals(terminal.provider().validationRootSha256())
        && provider.validatedPlan().geometryRootSha256()
        .equals(terminal.provider().geometryRootSha256()),
        "Shared bridge terminal lost its original validation/geometry root binding");
    RoadCorridorPlanner.BridgeEdgeColumn edge = terminal.edge();
    RoadCorridorPlanner.Surface providerSurface = terminal.providerSurface();
    RoadCorridorPlanner.Surface ownedSurface = ownedProvider.surface();
    CellPosition position = new CellPosition(edge.x(), edge.bodyY(), edge.z());
    // The provider must be the full upper surface at the bridge edge column, and the owned surface
    // must match it field for field. addExact and multiplyExact throw instead of wrapping.
    require(edge.abutment() && !providerSurface.isLowerSlab()
        && (providerSurface.segment() == RoadCorridorPlanner.Segment.SURFACE
        || providerSurface.segment() == RoadCorridorPlanner.Segment.OPEN_CUT)
        && providerSurface.x() == edge.x() && providerSurface.z() == edge.z()
        && providerSurface.bodyY() == edge.bodyY()
        && ownedSurface.x() == providerSurface.x() && ownedSurface.z() == providerSurface.z()
        && ownedSurface.bodyY() == providerSurface.bodyY()
        && ownedSurface.topHalfY() == providerSurface.topHalfY()
        && ownedSurface.segment() == providerSurface.segment()
        && ownedProvider.sourceLinkIds().contains(provider.id())
        && ownedProvider.sourceLinkIds().contains(ownedProvider.ownerLinkId())
        && surface.position().equals(position)
        && surface.topHalfY() == Math.addExact(Math.multiplyExact(edge.bodyY(), 2), 2)
        && surface.segment() == providerSurface.segment()
        && !surface.engineeringRoles().isEmpty() && surface.engineeringRoles().stream().allMatch(role
        -> role == LocalRoadEngineeringGeometry.Role.ROAD_VEHICLE_SURFACE
        || role == LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE),
        "Shared bridge terminal is not its actual full ordinary provider surface");
    RoadCorridorPlanner.Protection bearing = terminal.providerBearing();
    // The bearing must be exactly one cell below the edge's minimum. For minimumY 60, both minY
    // and maxY must be 59.
    require(bearing.x() == edge.x() && bearing.z() == edge.z()
        && bearing.minY() == edge.minimumY() - 1 && bearing.maxY() == bearing.minY()
        && bearing.kind() == RoadCorridorPlanner.ProtectionKind.FOUNDATION_SUPPORT
        && providerBearing == RoadCorridorPlanner.Cell.BEARING,
        "Shared bridge terminal lacks retained exact BEARING under its provider fill");
  }

  static CellPosition requireReservedBridgeGuard(CorridorEdgeCandidate candidate,
      RoadCorridorPlanner.BridgeEdgeColumn edge) {
    Objects.requireNonNull(candidate); Objects.requireNonNull(edge);
    // A bridge segment is accepted only on a non-abutment column, and a surface or open-cut
    // segment only on an abutment column.
    boolean deck = candidate.surface().segment() == RoadCorridorPlanner.Segment.BRIDGE && !edge.abutment();
    boolean abutment = (candidate.surface().segment() == RoadCorridorPlanner.Segment.SURFACE
        || candidate.surface().segment() == RoadCorridorPlanner.Segment.OPEN_CUT) && edge.abutment();
    require((deck || abutment) && candidate.outsideBase().x() == edge.x()
        && candidate.outsideBase().z() == edge.z() && candidate.outsideBase().y() == edge.bodyY()
        && candidate.surface().position().y() == edge.bodyY(),
        "Bridge boundary differs from its exact reserved span/height/outer column");
    // The reserved column must be orthogonally adjacent to the travel surface.
    require(Math.abs((long) candidate.surface().position().x() - edge.x())
        + Math.abs((long) candidate.surface().position().z() - edge.z()) == 1L,
        "Bridge guard reserve is not adjacent outside the full travel surface");
    // The guard sits one cell above the reserved body in the outer column.
    return new CellPosition(edge.x(), edge.bodyY() + 1, edge.z());
  }

  static CellPosition requireReservedBridgeGuard(CorridorEdgeCandidate candidate,
      RoadCorridorPlanner.BridgeEdgeColumn edge, String expectedReserveRootSha256,
      String actualReserveRootSha256) {
    Objects.requireNonNull(expectedReserveRootSha256);
    Objects.requireNonNull(actualReserveRootSha256);
    // The reserve must belong to the same link as the boundary being guarded.
    require(expectedReserveRootSha256.equals(actualReserveRootSha256),
        "Bridge boundary cannot borrow another link's positive S6 reserve");
    return requireReservedBridgeGuard(candidate, edge);
  }

  private static void addSurfaceTop(Map<CellColumn, List<Integer>> tops, CellPosition position, int topHalfY) {
    // A column may collect several tops, and duplicates are kept.
    tops.computeIfAbsent(new CellColumn(position.x(), position.z()), ignored -> new ArrayList<>()).add(topHalfY);
  }

  static List<CorridorEdgeCandidate> corridorBoundaryCandidates(Collection<CorridorSurfaceProfile> corridors,
      Map<CellColumn, List<Integer>> rowSurfaceTops) {
    // A side becomes a candidate when no neighbouring surface top lies within two half-units.
    List<CorridorEdgeCandidate> candidates = new ArrayList<>();
    // One counter covers both the side queries and the neighbour-top reads, so a few columns with
    // many tops can use up the budget.
    long work = 0L;
    for (CorridorSurfaceProfile corridor : canonicalComparable(corridors, "corridor edge surfaces", true)) {
      for (int[] delta : new int[][]{{-1,0},{0,-1},{0,1},{1,0}}) {
        require(++work <= WorkCounters.maximumCorridorEdgeQueries(), "Corridor-boundary query budget exceeded");
        CellColumn neighbour = new CellColumn(Math.addExact(corridor.position().x(), delta[0]),
            Math.addExact(corridor.position().z(), delta[1]));
        boolean attached = false;
        for (int row : rowSurfaceTops.getOrDefault(neighbour, List.of())) {
          require(++work <= WorkCounters.maximumCorridorEdgeQueries(), "Corridor-boundary query budget exceeded");
          // An equal or adjacent-cell top attaches the side. For a corridor top of 22, neighbour
          // tops from 20 to 24 attach it and 19 does not. Every top is still scanned, and each one
          // counts against the budget.
          if (Math.abs((long) row - corridor.topHalfY()) <= 2L) { attached = true; }
        }
        if (!attached) candidates.add(new CorridorEdgeCandidate(corridor,
            new CellPosition(neighbour.x(), corridor.position().y(), neighbour.z())));
        // The candidate count is capped independently of the query budget.
        require(candidates.size() <= 4_000_000L, "Corridor-boundary candidate budget exceeded");
      }
    }
    return List.copyOf(candidates);
  }

  static CorridorGuardPlan planCorridorGuard(CorridorEdgeCandidate candidate,
      CorridorEdgeProbe probe, int maximumFillDepth, int maximumFoundationDepth) {
    Objects.requireNonNull(candidate); Objects.requireNonNull(probe);
    // Depths outside these ranges fail before any terrain is probed.
    require(maximumFillDepth >= 0 && maximumFillDepth <= 4
        && maximumFoundationDepth >= 1 && maximumFoundationDepth <= 8
        && maximumFillDepth + maximumFoundationDepth <= 12,
        "Corridor guard fill/foundation depths are not bounded by road policy");
    CellPosition outside = candidate.outsideBase();
    CellPosition surface = candidate.surface().position();
    require(outside.y() == surface.y() && Math.abs((long) outside.x() - surface.x())
        + Math.abs((long) outside.z() - surface.z()) == 1L,
        "Corridor guard is not in the separate adjacent outer row");
    // Bridge edges are rejected here. Their guard comes only from requireReservedBridgeGuard.
    require(candidate.surface().segment() != RoadCorridorPlanner.Segment.BRIDGE,
        "Bridge edge lacks a positive root-bound S6 outer-row reserve; no inferred deck extension, pier or sidewalk narrowing");

    // Final terrain high enough beside the surface already closes the edge; no guard is needed.
    for (int y = Math.addExact(outside.y(), 1); y >= outside.y() - 1; y--) {
      CellPosition liveCell = new CellPosition(outside.x(), y, outside.z());
      RoadCorridorPlanner.Cell cell = probe.finalCell(liveCell);
      require(cell != RoadCorridorPlanner.Cell.UNKNOWN, "Corridor edge safety has unknown exact terrain");
      // The edge counts as already closed when one of the three final cells from outside.y+1 down
      // to outside.y-1 is solid or bearing with a top no more than one cell below the road top.
      // For a road top of 22, a cell whose top is 20 is enough. A null return means no guard is
      // needed.
      if ((cell == RoadCorridorPlanner.Cell.SOLID || cell == RoadCorridorPlanner.Cell.BEARING)
          && probe.solidTopHalfY(liveCell) >= candidate.surface().topHalfY() - 2L) {
        return null;
      }
    }

    // The guard is one cell above the outside base. It is not part of the support list.
    CellPosition guard = new CellPosition(outside.x(), Math.addExact(outside.y(), 1), outside.z());
    require(probe.mayWrite(guard) && !probe.reserved(guard), "Corridor edge needs a separate authorized guard row outside paths and reservations");
    RoadCorridorPlanner.Cell guardCell = probe.naturalCell(guard);
    require(guardCell != RoadCorridorPlanner.Cell.UNKNOWN && guardCell != RoadCorridorPlanner.Cell.FLUID,
        "Corridor guard would replace unknown or fluid terrain");

    List<CorridorGuardSupport> support = new ArrayList<>();
    // This loop has no bound of its own. The fill check below stops it after at most
    // maximumFillDepth PLACE cells, and the BEARING branch returns.
    for (int fill = 0;; fill++) {
      CellPosition target = new CellPosition(outside.x(), outside.y() - fill, outside.z());
      require(probe.mayWrite(target) && !probe.reserved(target), "Corridor guard support intersects an unauthorized or reserved cell");
      RoadCorridorPlanner.Cell cell = probe.naturalCell(target);
      require(cell != RoadCorridorPlanner.Cell.UNKNOWN && cell != RoadCorridorPlanner.Cell.FLUID,
          "Corridor guard support encounters unknown or fluid terrain");
      if (cell == RoadCorridorPlanner.Cell.BEARING) {
        // Depth 0 is the cell where bearing was first found. With a foundation depth of 3 and
        // bearing found at fill 1, the cells at outside.y-1, -2 and -3 must all be natural
        // BEARING.
        for (int depth = 0; depth < maximumFoundationDepth; depth++) {
          CellPosition foundation = new CellPosition(outside.x(), outside.y() - fill - depth, outside.z());
          require(probe.mayWrite(foundation) && !probe.reserved(foundation), "Corridor guard foundation intersects an unauthorized or reserved cell");
          require(probe.naturalCell(foundation) == RoadCorridorPlanner.Cell.BEARING,
              "Corridor guard foundation lacks contiguous natural BEARING depth");
          support.add(new CorridorGuardSupport(foundation, CellDisposition.VERIFY));
        }
        return new CorridorGuardPlan(guard, support);
      }
      // The check runs before the cell is added, so at most maximumFillDepth cells are placed.
      // With maximumFillDepth 0, the outside base itself must already be BEARING.
      require(fill < maximumFillDepth, "Corridor guard generated fill exceeds maxFillDepth");
      support.add(new CorridorGuardSupport(target, CellDisposition.PLACE));
    }
  }

  /**
   * This overload always uses FULL_HEIGHT.
   */
  static CorridorGuardPlan planFiniteCorridorGuard(CorridorEdgeCandidate candidate,
      CorridorEdgeProbe probe, int maximumRetainingHeight) {
    return planFiniteCorridorGuard(candidate, probe, maximumRetainingHeight,
        ExactTerracedLocalRoadNetworkSolver.FiniteRetainingForm.FULL_HEIGHT);
  }

  static CorridorGuardPlan planFiniteCorridorGuard(CorridorEdgeCandidate candidate,
      CorridorEdgeProbe probe, int maximumRetainingHeight,
      ExactTerracedLocalRoadNetworkSolver.FiniteRetainingForm form) {
    Objects.requireNonNull(candidate);
    Objects.requireNonNull(probe);
    Objects.requireNonNull(form, "finite retaining form");
    // This form is refused here because no natural-span receipt can be supplied through this
    // method. Plans built here always carry an empty natural span.
    require(form != ExactTerracedLocalRoadNetworkSolver.FiniteRetainingForm.NATURAL_ONE_CELL_TURN_CAP,
        "Natural one-cell cap requires its complete bound S6 natural-span receipt");
    require(maximumRetainingHeight >= 1 && maximumRetainingHeight <= 5,
        "Finite corridor retaining height is not bounded by terraced wall policy");
    CellPosition outside = candidate.outsideBase();
    CellPosition surface = candidate.surface().position();
    require(outside.y() == surface.y() && Math.abs((long) outside.x() - surface.x())
        + Math.abs((long) outside.z() - surface.z()) == 1L,
        "Corridor guard is not in the separate adjacent outer row");
    require(candidate.surface().segment() != RoadCorridorPlanner.Segment.BRIDGE,
        "Bridge edge lacks a positive root-bound S6 outer-row reserve; no inferred deck extension, pier or sidewalk narrowing");

    for (int y = Math.addExact(outside.y(), 1); y >= outside.y() - 1; y--) {
      CellPosition liveCell = new CellPosition(outside.x(), y, outside.z());
      RoadCorridorPlanner.Cell cell = probe.finalCell(liveCell);
      require(cell != RoadCorridorPlanner.Cell.UNKNOWN,
          "Corridor edge safety has unknown exact terrain");
      if ((cell == RoadCorridorPlanner.Cell.SOLID || cell == RoadCorridorPlanner.Cell.BEARING)
          && probe.solidTopHalfY(liveCell) >= candidate.surface().topHalfY() - 2L) {
        return null;
      }
    }

    // This check comes after the early return. An edge whose terrain already closes it returns
    // null even when its segment is neither surface nor open cut.
    require(candidate.surface().segment() == RoadCorridorPlanner.Segment.SURFACE
            || candidate.surface().segment() == RoadCorridorPlanner.Segment.OPEN_CUT,
        "Finite retaining wall is not attached to a surface/open-cut road edge");
    // FULL_HEIGHT puts the guard at outside.y+1 and starts the wall at outside.y. Any other form
    // lowers both by one cell.
    int firstOffset = form == ExactTerracedLocalRoadNetworkSolver.FiniteRetainingForm.FULL_HEIGHT ? 0 : 1;
    CellPosition guard = new CellPosition(
        outside.x(), Math.addExact(outside.y(), 1 - firstOffset), outside.z());
    require(probe.mayWrite(guard) && !probe.reserved(guard),
        "Corridor edge needs a separate authorized guard row outside paths and reservations");
    RoadCorridorPlanner.Cell guardCell = probe.naturalCell(guard);
    require(guardCell != RoadCorridorPlanner.Cell.UNKNOWN && guardCell != RoadCorridorPlanner.Cell.FLUID,
        "Corridor guard would replace unknown or fluid terrain");

    List<CorridorGuardSupport> support = new ArrayList<>();
    // Unlike planCorridorGuard, only the first bearing cell is verified. The wall never reaches
    // below it, so there is no foundation depth.
    for (int offset = firstOffset; ; offset++) {
      CellPosition target = new CellPosition(outside.x(),
          Math.subtractExact(outside.y(), offset), outside.z());
      require(probe.mayWrite(target) && !probe.reserved(target),
          "Finite corridor retaining wall intersects an unauthorized or reserved cell");
      RoadCorridorPlanner.Cell cell = probe.naturalCell(target);
      require(cell != RoadCorridorPlanner.Cell.UNKNOWN && cell != RoadCorridorPlanner.Cell.FLUID,
          "Finite corridor retaining wall encounters unknown or fluid terrain");
      if (cell == RoadCorridorPlanner.Cell.BEARING) {
        // The first natural bearing cell below the wall is verified as its base.
        support.add(new CorridorGuardSupport(target, CellDisposition.VERIFY));
        return new CorridorGuardPlan(guard, support);
      }
      // At most maximumRetainingHeight cells are placed, counted from firstOffset. With a height
      // of 2, offsets 0 and 1 are placed and offset 2 must be BEARING.
      require(offset - firstOffset < maximumRetainingHeight, "Finite corridor retaining wall exceeds maxRetainingHeight");
      support.add(new CorridorGuardSupport(target, CellDisposition.PLACE));
    }
  }

}
