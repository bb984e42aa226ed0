package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.CorridorLimits;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class ExactTerracedLocalRoadNetworkSolver {

  private record HorizontalCell(int x, int z) implements Comparable<HorizontalCell> {
    @Override
    public int compareTo(HorizontalCell other) {
      int byX = Integer.compare(x, other.x);
      return byX == 0 ? Integer.compare(z, other.z) : byX;
    }
  }

  /** One exact world cell used by sidewalk ports, connector landings and finite retaining. */
  public record SidewalkCell(int x, int y, int z) implements Comparable<SidewalkCell> {
    public SidewalkCell {
      require(
          Math.abs((long) x) <= 30000000L
              && Math.abs((long) z) <= 30000000L,
          "Sidewalk-port cell exceeds the world domain");
      require(
          y >= -4096 && y <= 4095,
          "Sidewalk-port cell exceeds the supported vertical domain");
    }

    @Override
    public int compareTo(SidewalkCell other) {
      int byX = Integer.compare(x, other.x);
      if (byX != 0) {
        return byX;
      }
      int byZ = Integer.compare(z, other.z);
      return byZ == 0 ? Integer.compare(y, other.y) : byZ;
    }
  }

  /** One exact external cell whose retaining is deferred to the public city-exit takeover. */
  public record PublicCityExitTakeoverBoundaryCell(int x, int y, int z)
      implements Comparable<PublicCityExitTakeoverBoundaryCell> {
    public PublicCityExitTakeoverBoundaryCell {
      require(
          Math.abs((long) x) <= 30000000L
              && Math.abs((long) z) <= 30000000L,
          "Public city-exit takeover cell exceeds the world domain");
      require(
          y >= -4096 && y <= 4095,
          "Public city-exit takeover cell exceeds the supported vertical domain");
    }

    @Override
    public int compareTo(PublicCityExitTakeoverBoundaryCell other) {
      int byX = Integer.compare(x, other.x);
      if (byX != 0) {
        return byX;
      }
      int byZ = Integer.compare(z, other.z);
      return byZ == 0 ? Integer.compare(y, other.y) : byZ;
    }
  }

  /** Whether a cell is to be placed or only verified as already present. */
  public enum FiniteRetainingDisposition {
    PLACE,
    VERIFY
  }

  /** Exact finite-retaining form selected for one outside boundary edge. */
  public enum FiniteRetainingForm {
    FULL_HEIGHT,
    LOWERED_NON_TRAVEL_TURN_CAP,
    NATURAL_ONE_CELL_TURN_CAP
  }

  /** One support or guard cell together with its disposition. */
  public record FiniteRetainingSupport(
      SidewalkCell position, FiniteRetainingDisposition disposition) {
    public FiniteRetainingSupport {
      position = Objects.requireNonNull(position, "finite retaining support position");
      disposition = Objects.requireNonNull(disposition, "finite retaining support disposition");
    }
  }

  /** One owner's inner-fill and outer-retaining placement counts. */
  public record FiniteRetainingOwnerVolume(
      String ownerLinkId, int innerPlaceCells, int outerPlaceCells, int totalPlaceCells) {
    public FiniteRetainingOwnerVolume {
      requireDtcId(ownerLinkId, "finite retaining volume owner");
      require(
          innerPlaceCells >= 0
              && outerPlaceCells >= 0
              && totalPlaceCells == Math.addExact(innerPlaceCells, outerPlaceCells),
          "Finite retaining owner volume is inconsistent");
    }
  }

  private record CorridorYInterval(int minimumY, int maximumY)
      implements Comparable<CorridorYInterval> {
    private CorridorYInterval {
      require(minimumY <= maximumY, "Corridor access-index interval is inverted");
    }

    @Override
    public int compareTo(CorridorYInterval other) {
      int byMinimum = Integer.compare(minimumY, other.minimumY);
      return byMinimum == 0 ? Integer.compare(other.maximumY, maximumY) : byMinimum;
    }
  }

  /**
   * Builds the finite-retaining closure for the whole network. It returns null when fill is
   * disabled or the retaining height is zero. Any broken binding, ownership or geometry rule fails
   * hard instead of being skipped.
   */
  private static FiniteRetainingClosure deriveFiniteRetainingClosure(
      TerraceCorridorNetwork.Network network,
      Map<String, BoundLocalAccess> accessByLink,
      List<RoutedLink> links,
      List<SidewalkPort> sidewalkPorts,
      PadOccupancyIndex padIndex,
      TerraceTerrainSnapshot snapshot,
      RouterPolicy policy,
      PublicCityExitNode protectedPublicCityExitNode,
      MutableWork work) {
    CorridorLimits limits = policy.corridorLimits();
    // With fill disabled or a zero retaining height no retaining can be placed, so there is no
    // closure at all rather than an empty one.
    if (!limits.fillLimits().enabled() || limits.maxRetainingHeight() == 0) {
      return null;
    }
    // Snapshot of the read counter; the closure reports only the reads spent below, as the
    // difference at the end.
    long beforeFiniteRetaining = work.validationCellReads();
    // Every network link needs exactly one access binding; a count mismatch means a missing or
    // extra binding.
    require(
        network.links().size() == accessByLink.size(),
        "Finite retaining access bindings do not close the exact network");
    TreeMap<String, RoutedLink> routedLinks = new TreeMap<>();
    for (RoutedLink link : links) {
      require(
          routedLinks.put(link.id(), link) == null,
          "Finite retaining closure repeats a routed link");
    }
    PublicCityExitNode exitNode =
        Objects.requireNonNull(
            protectedPublicCityExitNode, "finite retaining public city-exit node");
    // Exactly one routed link may touch the public city-exit node; zero or several links make the
    // takeover boundary ambiguous.
    List<RoutedLink> exitLinks =
        links.stream()
            .filter(
                link ->
                    link.fromNodeId().equals(exitNode.id())
                        || link.toNodeId().equals(exitNode.id()))
            .toList();
    require(
        exitLinks.size() == 1,
        "Finite retaining closure requires one public city-exit link");
    RoutedLink exitLink = exitLinks.getFirst();
    // The exit link must be owned solely by the exit node, so its deferred edges cannot be claimed
    // by another owner.
    require(
        exitLink.coarseEvidenceOwners().equals(List.of(exitNode.id())),
        "Finite retaining public city-exit link lost its dedicated owner");
    TreeSet<PublicCityExitTakeoverBoundaryCell> takeoverCells =
        new TreeSet<>();
    TreeMap<String, TreeSet<SidewalkCell>> connectorCellsByLink = new TreeMap<>();
    List<String> connectorRootHashes = new ArrayList<>();
    // Ports are walked in pad-id order so the same duplicate landing is reported on every run; the
    // root hashes are sorted again afterwards, so their list order does not depend on port order.
    for (SidewalkPort port :
        sidewalkPorts.stream().sorted(Comparator.comparing(SidewalkPort::padId)).toList()) {
      require(
          routedLinks.containsKey(port.accessLinkId()),
          "Finite retaining connector landing has no routed owner");
      TreeSet<SidewalkCell> cells =
          connectorCellsByLink.computeIfAbsent(port.accessLinkId(), ignored -> new TreeSet<>());
      for (SidewalkCell cell : port.connectorEndLandingSurfaceCells()) {
        work.addGraph("Finite retaining connector-landing index budget exceeded");
        // A landing cell may appear only once per owning link, even across different ports of that
        // link.
        require(cells.add(cell), "Finite retaining connector landing repeats an owned cell");
      }
      connectorRootHashes.add(port.rootSha256());
    }
    connectorRootHashes.sort(Comparator.naturalOrder());

    // Every owned surface height per column, of any segment kind; used for the junction-union test
    // and the turn-endpoint check.
    TreeMap<HorizontalCell, List<Integer>> surfaceHeightsByTransitionColumn = new TreeMap<>();
    for (var owned : network.ownedSurfaces()) {
      RoadCorridorPlanner.Surface surface = owned.surface();
      surfaceHeightsByTransitionColumn
          .computeIfAbsent(
              new HorizontalCell(surface.x(), surface.z()), ignored -> new ArrayList<>())
          .add(surface.topHalfY());
    }
    TreeMap<String, TreeSet<SidewalkCell>> innerFillByOwner = new TreeMap<>();
    // Cells already claimed by interventions, link protections, port surfaces and connector
    // landings, as inclusive Y intervals per column.
    TreeMap<HorizontalCell, TreeSet<CorridorYInterval>> authorizedReservations = new TreeMap<>();
    TreeMap<HorizontalCell, TerraceCorridorNetwork.OwnedIntervention> typedBridgeBaseByCell =
        new TreeMap<>();
    TreeMap<HorizontalCell, TerraceCorridorNetwork.OwnedIntervention> typedBridgeGuardByCell =
        new TreeMap<>();
    TreeMap<HorizontalCell, TerraceCorridorNetwork.OwnedIntervention> naturalBridgeDeckByCell =
        new TreeMap<>();
    for (var owned : network.ownedInterventions()) {
      HorizontalCell cell =
          new HorizontalCell(owned.intervention().x(), owned.intervention().z());
      addFiniteRetainingReservation(
          authorizedReservations,
          cell,
          owned.intervention().minY(),
          owned.intervention().maxY(),
          work);
      // At most one bridge base, guard and deck edge per column; a second one fails instead of
      // overwriting the first.
      if (owned.intervention().action() == RoadCorridorPlanner.Action.BRIDGE_EDGE_ABUTMENT) {
        require(
            typedBridgeBaseByCell.put(cell, owned) == null,
            "Finite retaining closure found duplicate bridge-bank bases");
      } else if (owned.intervention().action() == RoadCorridorPlanner.Action.BRIDGE_EDGE_GUARD) {
        require(
            typedBridgeGuardByCell.put(cell, owned) == null,
            "Finite retaining closure found duplicate bridge-bank guards");
      } else if (owned.intervention().action() == RoadCorridorPlanner.Action.BRIDGE_EDGE_DECK) {
        require(
            naturalBridgeDeckByCell.put(cell, owned) == null,
            "Finite retaining closure found duplicate bridge-deck edges");
      }
      // Only FILL interventions count as inner fill. Every Y in the inclusive range becomes a
      // cell, so minY 10 to maxY 12 adds three cells.
      if (owned.intervention().action() != RoadCorridorPlanner.Action.FILL) {
        continue;
      }
      var column =
          innerFillByOwner.computeIfAbsent(owned.ownerLinkId(), ignored -> new TreeSet<>());
      for (int y = owned.intervention().minY(); y <= owned.intervention().maxY(); y++) {
        work.addGraph("Finite retaining inner-fill indexing budget exceeded");
        column.add(new SidewalkCell(owned.intervention().x(), y, owned.intervention().z()));
      }
    }
    for (var link : network.links()) {
      for (var protection : link.plan().protections()) {
        addFiniteRetainingReservation(
            authorizedReservations,
            new HorizontalCell(protection.x(), protection.z()),
            protection.minY(),
            protection.maxY(),
            work);
      }
    }
    for (var port : sidewalkPorts) {
      for (var materialCell : port.surfaceCells()) {
        addFiniteRetainingReservation(
            authorizedReservations,
            new HorizontalCell(materialCell.x(), materialCell.z()),
            materialCell.y(),
            materialCell.y(),
            work);
      }
      for (var connectorCell : port.connectorEndLandingSurfaceCells()) {
        addFiniteRetainingReservation(
            authorizedReservations,
            new HorizontalCell(connectorCell.x(), connectorCell.z()),
            connectorCell.y(),
            connectorCell.y(),
            work);
      }
    }
    TreeMap<String, List<TerraceCorridorNetwork.Link>> incidentLinksByNode =
        finiteRetainingIncidentIndex(network, work);
    // Each bridge base needs a guard in its column with the same owner, sources and junction. The
    // guard is one cell tall and sits directly above the base, so base maxY 64 puts the guard at
    // 65.
    for (var base : typedBridgeBaseByCell.entrySet()) {
      var baseCell = base.getValue();
      var guard = typedBridgeGuardByCell.get(base.getKey());
      require(
          guard != null
              && baseCell.ownerLinkId().equals(guard.ownerLinkId())
              && baseCell.sourceLinkIds().equals(guard.sourceLinkIds())
              && baseCell.junctionNodeId().equals(guard.junctionNodeId())
              && guard.intervention().minY() == guard.intervention().maxY()
              && guard.intervention().minY()
                  == Math.addExact(baseCell.intervention().maxY(), 1),
          "Finite retaining bridge-bank base/guard pair is incomplete or inconsistent");
    }
    // A guard must sit on exactly one of a typed base or a natural deck edge, never both and never
    // neither.
    for (var guard : typedBridgeGuardByCell.entrySet()) {
      var base = typedBridgeBaseByCell.get(guard.getKey());
      var deck = naturalBridgeDeckByCell.get(guard.getKey());
      require(
          (base == null) != (deck == null),
          "Finite retaining bridge guard has no unique typed base");
      var edge = base == null ? deck : base;
      var guardCell = guard.getValue();
      require(
          edge.ownerLinkId().equals(guardCell.ownerLinkId())
              && edge.sourceLinkIds().equals(guardCell.sourceLinkIds())
              && edge.junctionNodeId().equals(guardCell.junctionNodeId())
              && guardCell.intervention().minY() == guardCell.intervention().maxY()
              && guardCell.intervention().minY()
                  == Math.addExact(edge.intervention().maxY(), 1),
          "Finite retaining bridge edge/guard owner or height differs");
    }
    // Together with the loops above, this makes guard columns exactly the union of base and deck
    // columns.
    TreeSet<HorizontalCell> bridgeBaseCells = new TreeSet<>(typedBridgeBaseByCell.keySet());
    bridgeBaseCells.addAll(naturalBridgeDeckByCell.keySet());
    require(
        typedBridgeGuardByCell.keySet().equals(bridgeBaseCells),
        "Finite retaining typed bridge edge lacks its guard");

    List<FiniteRetainingEdgeReserve> edges = new ArrayList<>();
    boolean hasNaturalSpanFinalCommit = false;
    TreeMap<String, TreeSet<SidewalkCell>> outerPlacesByOwner = new TreeMap<>();
    // Canonical order fixes the edge enumeration and which failure is thrown first, whatever order
    // the network lists surfaces in.
    List<TerraceCorridorNetwork.OwnedSurface> canonicalSurfaces =
        network.ownedSurfaces().stream()
            .sorted(
                Comparator.comparingInt(
                        (TerraceCorridorNetwork.OwnedSurface owned) -> owned.surface().x())
                    .thenComparingInt(owned -> owned.surface().z())
                    .thenComparingInt(owned -> owned.surface().topHalfY())
                    .thenComparing(owned -> owned.surface().segment())
                    .thenComparing(TerraceCorridorNetwork.OwnedSurface::ownerLinkId))
            .toList();
    for (var owned : canonicalSurfaces) {
      RoadCorridorPlanner.Surface surface = owned.surface();
      // Only SURFACE and OPEN_CUT segments have an outside edge that can need retaining.
      if (surface.segment() != RoadCorridorPlanner.Segment.SURFACE
          && surface.segment() != RoadCorridorPlanner.Segment.OPEN_CUT) {
        continue;
      }
      BoundLocalAccess ownerAccess = accessByLink.get(owned.ownerLinkId());
      RoutedLink owner = routedLinks.get(owned.ownerLinkId());
      // The owner must be both routed and bound, and the routed access-policy root must match the
      // bound access root.
      require(
          ownerAccess != null
              && owner != null
              && owner.accessPolicyRootSha256()
                  .equals(ownerAccess.accessRootSha256()),
          "Finite retaining owner lacks its exact S6 access binding");
      // The four orthogonal neighbours of the surface column; diagonals are never treated as
      // edges.
      for (int[] delta : new int[][] {{-1, 0}, {0, -1}, {0, 1}, {1, 0}}) {
        work.addGraph("Finite retaining boundary enumeration budget exceeded");
        int outsideX = Math.addExact(surface.x(), delta[0]);
        int outsideZ = Math.addExact(surface.z(), delta[1]);
        HorizontalCell outsideHorizontal = new HorizontalCell(outsideX, outsideZ);
        // Bridge base and deck columns already carry their own typed edge and guard, so they get
        // no finite retaining.
        if (typedBridgeBaseByCell.get(outsideHorizontal) != null
            || naturalBridgeDeckByCell.containsKey(outsideHorizontal)) {
          continue;
        }
        // A neighbouring road surface within two half-steps joins this one, so no edge exists here.
        boolean junctionUnion = false;
        for (int neighborHeight :
            surfaceHeightsByTransitionColumn.getOrDefault(
                new HorizontalCell(outsideX, outsideZ), List.of())) {
          work.addGraph("Finite retaining junction-union budget exceeded");
          // The difference is taken in long so extreme heights cannot overflow. Heights 130 and
          // 132 join; 130 and 133 do not.
          if (Math.abs((long) neighborHeight - surface.topHalfY()) <= 2) {
            junctionUnion = true;
          }
        }
        if (junctionUnion) {
          continue;
        }
        // An edge is deferred only when it belongs to the exit link and its outside cell lies in
        // the first external takeover plane. Every other edge is retained here.
        if (!owned.ownerLinkId().equals(exitLink.id())
            || !contains(exitNode.firstExternalTakeoverPlaneBounds(), outsideX, outsideZ)) {
          SidewalkCell outside = new SidewalkCell(outsideX, surface.bodyY(), outsideZ);
          TreeSet<SidewalkCell> ownerConnectorCells =
              connectorCellsByLink.get(owned.ownerLinkId());
          // The owner's own connector landing already occupies this outside cell, so no retaining
          // goes there.
          if (ownerConnectorCells != null && ownerConnectorCells.contains(outside)) {
            continue;
          }
          // An outside cell inside any pad cannot be retained here, so the owner fails rather than
          // building into the pad.
          if (!padIndex.outsideEveryPad(outsideX, outsideZ, work)) {
            throw ExpectedGeometricFailure.finiteRetaining(
                owned.ownerLinkId(),
                owner,
                "FINITE_RETAINING_PAD_LANDING_UNRESOLVED",
                null,
                "surface=" + surface + "; outside=" + outside);
          }
          boolean lowerTurn =
              actualTurnEndpointBoundary(
                  network,
                  owned,
                  outsideX,
                  outsideZ,
                  limits.totalWidth(),
                  surfaceHeightsByTransitionColumn,
                  incidentLinksByNode,
                  work);
          FiniteRetainingEdgeReserve reserved =
              finiteRetainingEdge(
                  owned.ownerLinkId(),
                  surface,
                  outsideX,
                  outsideZ,
                  snapshot,
                  ownerAccess,
                  limits.maxRetainingHeight(),
                  owner,
                  lowerTurn,
                  authorizedReservations,
                  work);
          // Null means solid or bearing ground already closes the edge. Only PLACE supports count
          // toward the owner's outer volume; VERIFY cells already exist.
          if (reserved != null) {
            edges.add(reserved);
            hasNaturalSpanFinalCommit |= reserved.naturalSpan().isPresent();
            // Hard cap of 1,048,576 edges keeps the closure size bounded.
            require(
                edges.size() <= 1_048_576L,
                "Finite retaining edge count exceeds its hard bound");
            TreeSet<SidewalkCell> places =
                outerPlacesByOwner.computeIfAbsent(owned.ownerLinkId(), ignored -> new TreeSet<>());
            for (FiniteRetainingSupport support : reserved.support()) {
              if (support.disposition() == FiniteRetainingDisposition.PLACE) {
                places.add(support.position());
              }
            }
          }
        } else {
          // The public city-exit link defers this edge to the external takeover.
          require(
              contains(exitNode.lastCitiesOwnedCandidatePlaneBounds(), surface.x(), surface.z())
                  && takeoverCells.add(
                      new PublicCityExitTakeoverBoundaryCell(outsideX, surface.bodyY(), outsideZ)),
              "Public city-exit takeover boundary is duplicated or misplaced");
        }
      }
    }
    // Edges are sorted before the natural-span check and before they are stored, so the closure is
    // order-stable.
    edges.sort(FINITE_RETAINING_EDGE_ORDER);
    if (hasNaturalSpanFinalCommit) {
      requireNaturalSpanFinalWriteFreedom(edges, routedLinks, work);
    }
    TreeSet<HorizontalCell> takeoverColumns =
        takeoverCells.stream()
            .map(cell -> new HorizontalCell(cell.x(), cell.z()))
            .collect(Collectors.toCollection(TreeSet::new));
    // The deferred boundary must cover the first external plane exactly: one cell per column,
    // every column of its area, nothing outside it, and no retained edge inside it.
    require(
        takeoverColumns.size()
                == horizontalArea(exitNode.firstExternalTakeoverPlaneBounds())
            && takeoverCells.size() == takeoverColumns.size()
            && takeoverCells.stream()
                .allMatch(
                    cell ->
                        contains(
                            exitNode.firstExternalTakeoverPlaneBounds(), cell.x(), cell.z()))
            && edges.stream()
                .noneMatch(
                    edge ->
                        contains(
                            exitNode.firstExternalTakeoverPlaneBounds(),
                            edge.outsideBase().x(),
                            edge.outsideBase().z())),
        "Public city-exit takeover retaining boundary is not exactly deferred");
    TreeSet<String> owners = new TreeSet<>();
    owners.addAll(innerFillByOwner.keySet());
    owners.addAll(outerPlacesByOwner.keySet());
    List<FiniteRetainingOwnerVolume> volumes = new ArrayList<>();
    for (String owner : owners) {
      // An owner with only inner fill or only outer retaining gets an empty set for the other
      // side.
      TreeSet<SidewalkCell> inner = innerFillByOwner.getOrDefault(owner, new TreeSet<>());
      TreeSet<SidewalkCell> outer = outerPlacesByOwner.getOrDefault(owner, new TreeSet<>());
      TreeSet<SidewalkCell> total = new TreeSet<>(inner);
      // An outer retaining cell may not coincide with the same owner's inner fill; a clash fails
      // instead of counting the cell twice.
      for (SidewalkCell cell : outer) {
        require(
            total.add(cell), "Finite retaining outer row overlaps an inner road fill");
      }
      requireFiniteOwnerBudget(owner, total, limits.fillLimits(), routedLinks.get(owner));
      volumes.add(
          new FiniteRetainingOwnerVolume(owner, inner.size(), outer.size(), total.size()));
    }
    return new FiniteRetainingClosure(
        network.rootSha256(),
        snapshot.rootSha256(),
        policy.bindingRootSha256(),
        Math.subtractExact(work.validationCellReads(), beforeFiniteRetaining),
        connectorRootHashes,
        edges,
        volumes,
        exitLink.id(),
        exitNode.firstExternalTakeoverPlaneBounds(),
        List.copyOf(takeoverCells));
  }

  /**
   * Returns null when ground at body Y minus 1 to body Y plus 1 already closes the edge. Otherwise
   * it returns a guard plus a support column down to bearing ground, or a lowered turn cap when
   * the height runs out.
   */
  private static FiniteRetainingEdgeReserve finiteRetainingEdge(
      String ownerLinkId,
      RoadCorridorPlanner.Surface surface,
      int outsideX,
      int outsideZ,
      TerraceTerrainSnapshot snapshot,
      BoundLocalAccess terrain,
      int maxHeight,
      RoutedLink owner,
      boolean lowerableTurn,
      Map<HorizontalCell, TreeSet<CorridorYInterval>> authorizedReservations,
      MutableWork work) {
    // Three cells are probed from body Y plus 1 down to body Y minus 1; any solid or bearing cell
    // among them means the edge needs nothing.
    for (int y = Math.addExact(surface.bodyY(), 1); y >= surface.bodyY() - 1; y--) {
      RoadCorridorPlanner.Cell existing =
          retainingCell(
              snapshot, terrain, outsideX, y, outsideZ, ownerLinkId, owner, work);
      if (existing == RoadCorridorPlanner.Cell.SOLID
          || existing == RoadCorridorPlanner.Cell.BEARING) {
        return null;
      }
    }
    // The guard sits one cell above the body. Write permission is required before the cell is
    // read, and fluid there aborts the edge.
    SidewalkCell guard = new SidewalkCell(outsideX, Math.addExact(surface.bodyY(), 1), outsideZ);
    requireRetainingWrite(terrain, guard, ownerLinkId, owner);
    RoadCorridorPlanner.Cell guardCell =
        retainingCell(snapshot, terrain, guard.x(), guard.y(), guard.z(), ownerLinkId, owner, work);
    if (guardCell == RoadCorridorPlanner.Cell.FLUID) {
      throw ExpectedGeometricFailure.finiteRetaining(
          ownerLinkId,
          owner,
          "FINITE_RETAINING_GUARD_FLUID",
          null,
          finiteRetainingFluidDiagnostic(
              surface, guard, -1, maxHeight, guardCell, 0, owner));
    }
    List<FiniteRetainingSupport> support = new ArrayList<>();
    // The walk goes down from the body. Each free cell becomes a PLACE support and the first
    // bearing cell a VERIFY support. With maxHeight 3 and bearing ground at depth 3, the result is
    // three PLACE cells plus one VERIFY.
    for (int depth = 0; ; depth++) {
      SidewalkCell cell = new SidewalkCell(outsideX, Math.subtractExact(surface.bodyY(), depth), outsideZ);
      // Every support cell must be writable by this owner, even one that is later only verified.
      requireRetainingWrite(terrain, cell, ownerLinkId, owner);
      RoadCorridorPlanner.Cell kind =
          retainingCell(snapshot, terrain, cell.x(), cell.y(), cell.z(), ownerLinkId, owner, work);
      if (kind == RoadCorridorPlanner.Cell.FLUID) {
        throw ExpectedGeometricFailure.finiteRetaining(
            ownerLinkId,
            owner,
            "FINITE_RETAINING_SUPPORT_FLUID",
            null,
            finiteRetainingFluidDiagnostic(
                surface, cell, depth, maxHeight, kind, support.size(), owner));
      }
      if (kind == RoadCorridorPlanner.Cell.BEARING) {
        support.add(
            new FiniteRetainingSupport(cell, FiniteRetainingDisposition.VERIFY));
        return new FiniteRetainingEdgeReserve(
            ownerLinkId,
            terrain.accessRootSha256(),
            FiniteRetainingForm.FULL_HEIGHT,
            surface,
            new SidewalkCell(outsideX, surface.bodyY(), outsideZ),
            guard,
            support);
      }
      // The bearing test runs first, so bearing ground exactly at depth maxHeight is still
      // accepted. At most maxHeight cells are ever placed.
      if (depth >= maxHeight) {
        // Only a turn endpoint may fall back to a lowered cap; any other edge fails with a height
        // witness.
        if (lowerableTurn) {
          return loweredTurnRetainingCap(
              ownerLinkId,
              surface,
              outsideX,
              outsideZ,
              snapshot,
              terrain,
              maxHeight,
              owner,
              authorizedReservations,
              work);
        }
        throw ExpectedGeometricFailure.finiteRetaining(
            ownerLinkId,
            owner,
            "FINITE_RETAINING_HEIGHT",
            new FiniteRetainingFailureWitness(
                ownerLinkId,
                surface,
                new SidewalkCell(outsideX, cell.y(), outsideZ),
                depth,
                maxHeight,
                kind));
      }
      support.add(
          new FiniteRetainingSupport(cell, FiniteRetainingDisposition.PLACE));
    }
  }
}
