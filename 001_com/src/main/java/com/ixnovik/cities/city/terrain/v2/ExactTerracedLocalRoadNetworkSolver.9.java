package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Exact construction of the selected city's local road network from the selected coarse layout,
 * its resolved pads and the exact terrain evidence.
 */
public final class ExactTerracedLocalRoadNetworkSolver {
  private record HintClosure(
      Map<String, TerracedCoarseLayoutSolver.CorridorHint> byPadId,
      List<TerracedCityRequirementSet.ChunkCell> cells,
      NavigableMap<TerracedCityRequirementSet.ChunkCell, Set<TerracedCityRequirementSet.ChunkCell>>
          adjacency,
      Map<CellEdge, EdgeDomain> exactDomainByEdge,
      long pathReferences) {}

  private record CellEdge(
      TerracedCityRequirementSet.ChunkCell first, TerracedCityRequirementSet.ChunkCell second)
      implements Comparable<CellEdge> {
    private static CellEdge of(
        TerracedCityRequirementSet.ChunkCell a, TerracedCityRequirementSet.ChunkCell b) {
      // Normalizes the order of the two cells so that a step from a to b and a step from b to a
      // produce the same undirected edge key.
      return a.compareTo(b) <= 0 ? new CellEdge(a, b) : new CellEdge(b, a);
    }

    @Override
    public int compareTo(CellEdge other) {
      // Orders edges by first cell, then by second cell, so TreeMaps keyed by CellEdge iterate in
      // a fixed order.
      int result = first.compareTo(other.first);
      return result == 0 ? second.compareTo(other.second) : result;
    }
  }

  private static List<Target> targets(
      TerracedCoarseLayoutSolver.Receipt layoutReceipt,
      ExactTerracePadResolver.Receipt resolverReceipt,
      TerraceTerrainSnapshot snapshot,
      MutableWork work) {
    // The combined building and public-space count must be between 1 and 1024. addExact throws on
    // int overflow instead of letting a wrapped sum pass the range check.
    require(
        Math.addExact(layoutReceipt.buildingPads().size(), layoutReceipt.publicSpaces().size())
                >= 1
            && Math.addExact(layoutReceipt.buildingPads().size(), layoutReceipt.publicSpaces().size())
                <= 1024,
        "Local road target count exceeds its hard budget");
    TreeMap<String, ExactTerracePadResolver.ResolvedPad> resolved = new TreeMap<>();
    for (ExactTerracePadResolver.ResolvedPad pad :
        boundedCopy(resolverReceipt.resolvedPads(), 1024, "resolved pad")) {
      work.addGraph("Resolved-pad indexing budget exceeded");
      require(resolved.put(pad.id(), pad) == null, "Duplicate resolved pad ID");
    }
    // Together with the remove calls below and the final isEmpty check, this forces a one-to-one
    // pairing between resolved pads and coarse pads.
    require(resolved.size() == layoutReceipt.buildingPads().size() + layoutReceipt.publicSpaces().size(),
        "Resolved pad closure differs from coarse pads");
    TreeMap<String, TerracedCoarseLayoutSolver.CorridorHint> hints = new TreeMap<>();
    for (TerracedCoarseLayoutSolver.CorridorHint hint :
        boundedCopy(layoutReceipt.corridorHints(), 4096, "coarse corridor hint")) {
      work.addGraph("Road-access hint indexing budget exceeded");
      require(hints.put(hint.ownerId(), hint) == null,
          "Duplicate coarse corridor owner: " + hint.ownerId());
    }
    var targets =
        new ArrayList<Target>(
            layoutReceipt.buildingPads().size() + layoutReceipt.publicSpaces().size());
    for (TerracedCoarseLayoutSolver.BuildingPad building :
        boundedCopy(layoutReceipt.buildingPads(), 1024, "coarse building pad")) {
      work.addGraph("Building-target binding budget exceeded");
      // remove rather than get, so a resolved pad can bind to only one coarse pad and any pad left
      // over is caught afterwards.
      ExactTerracePadResolver.ResolvedPad pad = resolved.remove(building.id());
      require(pad instanceof ExactTerracePadResolver.ResolvedBuildingPad,
          "Missing resolved building pad: " + building.id());
      var building2 = (ExactTerracePadResolver.ResolvedBuildingPad) pad;
      require(building2.ownerId().equals(building.demandId())
              && building2.zonePoolId().equals(building.zonePoolId())
              && building2.buildingId().equals(building.buildingId())
              && building2.multibuildingId().equals(building.multibuildingId())
              && building2.catalogBuildingEvidenceRootSha256().equals(
                  building.catalogBuildingEvidenceRootSha256())
              && building2.rotation() == building.rotation()
              && building2.widthTiles() == building.widthTiles()
              && building2.depthTiles() == building.depthTiles()
              && building2.width() == building.bounds().widthBlocks()
              && building2.depth() == building.bounds().depthBlocks()
              && building2.origin().x() == building.bounds().minX()
              && building2.origin().z() == building.bounds().minZ()
              && building2.accessX() == building.accessX()
              && building2.accessZ() == building.accessZ()
              && building2.accessFacing() == building.accessFacing()
              && building2.primaryRoadFrontageId().equals(building.primaryRoadFrontageId())
              && building2.primaryRoadFrontageX() == building.primaryRoadFrontageX()
              && building2.primaryRoadFrontageZ() == building.primaryRoadFrontageZ()
              && building2.primaryRoadFrontageSide() == building.primaryRoadFrontageSide()
              && building2.primaryTrader() == building.primaryTrader()
              && building2.insideCity() == building.insideCity()
              && building2.distanceFromCityBorderBlocks()
                  == building.distanceFromCityBorderBlocks(),
          "Resolved building metadata differs from its coarse source: " + building.id());
      // Hints are keyed by the coarse task ID derived from the pad ID and kind, not by the raw pad
      // ID.
      var hint = hints.get(coarseTaskId(building.id(), ExactTerracePadResolver.PadKind.BUILDING));
      require(hint != null, "Missing road-access hint for building: " + building.id());
      targets.add(Target.building(building2, building, hint, snapshot));
    }
    for (TerracedCoarseLayoutSolver.PublicSpacePad coarse :
        boundedCopy(layoutReceipt.publicSpaces(), 1024, "coarse public-space pad")) {
      work.addGraph("Public-target binding budget exceeded");
      ExactTerracePadResolver.ResolvedPad pad = resolved.remove(coarse.id());
      require(pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad,
          "Missing resolved public-space pad: " + coarse.id());
      var resolvedPad = (ExactTerracePadResolver.ResolvedPublicSpacePad) pad;
      var hint = hints.get(coarseTaskId(coarse.id(), ExactTerracePadResolver.PadKind.PUBLIC_SPACE));
      require(hint != null, "Missing road-access hint for public space: " + coarse.id());
      targets.add(Target.publicSpace(resolvedPad, coarse, hint, snapshot));
    }
    require(resolved.isEmpty(), "Pad receipt contains an unbound resolved pad");
    // Sorting by pad ID makes the target order independent of the order in the receipt.
    targets.sort(Comparator.comparing(target -> target.pad().id()));
    Target trader = null;
    int traderCount = 0;
    for (var target : targets) {
      work.addGraph("PRIMARY_TRADER target lookup budget exceeded");
      if (target.primaryTrader()) {
        trader = target;
        traderCount = Math.incrementExact(traderCount);
      }
    }
    // Because exactly one trader is required, trader is non-null from here on.
    require(traderCount == 1, "Local road targets require exactly one PRIMARY_TRADER");
    // A trader inside the city passes regardless of distance. An external trader must stay within
    // the basis's hard maximum distance from the border.
    require(
        trader.insideCity()
            || trader.distanceFromCityBorderBlocks()
                <= layoutReceipt
                    .planningBasis()
                    .primaryTrader()
                    .hardMaximumDistanceFromBorderBlocks(),
        "External PRIMARY_TRADER exceeds the pinned 128-block-class boundary");
    return List.copyOf(targets);
  }

  private static HintClosure hintClosure(
      TerracedCoarseLayoutSolver.Receipt receipt, List<Target> targets, MutableWork work) {
    var boundedHints = boundedCopy(receipt.corridorHints(), 4096, "coarse corridor hint");
    require(!boundedHints.isEmpty(), "Selected coarse layout has no local corridor hints");
    var byPadId = new TreeMap<String, TerracedCoarseLayoutSolver.CorridorHint>();
    var cells = new TreeSet<TerracedCityRequirementSet.ChunkCell>();
    var graph =
        new TreeMap<TerracedCityRequirementSet.ChunkCell, Set<TerracedCityRequirementSet.ChunkCell>>();
    var edgeDomains = new TreeMap<CellEdge, TreeMap<String, List<CoarseSurfaceSurveyor.Bounds>>>();
    long pathReferences = 0L;
    for (var hint : boundedHints) {
      work.addGraph("Coarse-hint indexing budget exceeded");
      Objects.requireNonNull(hint, "coarse corridor hint");
      require(byPadId.put(hint.ownerId(), hint) == null,
          "Duplicate coarse corridor owner: " + hint.ownerId());
      // Coarse hints are evidence only; a hint that already claims construction approval is
      // rejected.
      require(!hint.exactConstructionApproved(),
          "Coarse corridor hint unexpectedly authorizes construction");
      // Each path is capped at 262144 cells, and the sum over all paths shares the same 262144
      // cap.
      var path = boundedCopy(hint.path(), 262144, "coarse corridor cell");
      var localCells = new HashSet<TerracedCityRequirementSet.ChunkCell>();
      for (int index = 0; index < path.size(); index++) {
        var cell = path.get(index);
        work.addGraph("Coarse-hint path budget exceeded");
        pathReferences = Math.incrementExact(pathReferences);
        require(pathReferences <= 262144L, "Aggregate coarse corridor-path budget exceeded");
        cells.add(cell);
        // A path may not revisit a cell, but different hints may share cells because cells is a
        // set.
        require(localCells.add(cell), "Coarse corridor path repeats a cell");
        // Every path cell becomes a node, even one that gets no edge below.
        graph.computeIfAbsent(cell, ignored -> new TreeSet<>());
        if (index > 0) {
          var previous = path.get(index - 1);
          // Manhattan distance is computed in long to avoid int overflow. For example, (3,4) to
          // (4,4) gives 1, while a diagonal step to (4,5) gives 2 and is rejected.
          long distance = Math.abs((long) cell.x() - previous.x())
              + Math.abs((long) cell.z() - previous.z());
          require(distance == 1L, "Coarse corridor path is not cardinally contiguous");
          var edge = CellEdge.of(previous, cell);
          var occurrence = TerracedCoarseLayoutSolver.exactCorridorReadBounds(hint, index);
          // Only steps with non-empty exact read bounds become graph edges; other steps leave
          // their cells unconnected by this hint.
          if (!occurrence.isEmpty()) {
            graph.get(previous).add(cell);
            graph.get(cell).add(previous);
            // The same owner may not claim an edge twice, but several owners may share one edge.
            require(
                edgeDomains
                        .computeIfAbsent(edge, ignored -> new TreeMap<>())
                        .put(hint.ownerId(), normalizedBounds(occurrence))
                    == null,
                "Coarse hint repeats an exact edge occurrence");
          }
        }
      }
    }
    var boundTargets = new TreeMap<String, TerracedCoarseLayoutSolver.CorridorHint>();
    var expectedOwners = new TreeSet<String>();
    for (var target : targets) {
      work.addGraph("Coarse-hint target-closure budget exceeded");
      var owner = coarseTaskId(target.pad().id(), target.pad().kind());
      expectedOwners.add(owner);
      var hint = byPadId.get(owner);
      require(hint != null, "Missing coarse corridor hint for pad: " + target.pad().id());
      // floorDiv maps block coordinates to 16-block chunks and rounds toward negative infinity.
      // For example, x=-1 gives chunk -1, where plain division would give 0.
      var accessCell =
          new TerracedCityRequirementSet.ChunkCell(
              Math.floorDiv(target.accessX(), 16), Math.floorDiv(target.accessZ(), 16));
      // The hint must start in the chunk that holds the target's access point, and that chunk must
      // also be the anchor's chunk.
      require(hint.roadAccessAnchor().equals(target.roadAccessAnchor())
              && hint.start().equals(accessCell)
              && hint.start().equals(hint.roadAccessAnchor().chunk()),
          "Coarse corridor hint differs from its bound outer road-access anchor");
      // This map is keyed by pad ID, not owner ID; it becomes HintClosure.byPadId and is looked up
      // by pad ID later.
      boundTargets.put(target.pad().id(), hint);
    }
    // Fails if two targets share a pad ID and so collapse into one entry.
    require(boundTargets.size() == targets.size(), "Coarse hint/target closure differs");
    // Every indexed hint must belong to some target; a hint with no pad fails here.
    require(byPadId.keySet().equals(expectedOwners),
        "Coarse hint closure contains an unbound local-road owner");
    // The node budget is checked only after all paths are collected.
    require(cells.size() <= 4096, "Coarse local corridor graph exceeds the node budget");
    var exactDomainByEdge = new TreeMap<CellEdge, EdgeDomain>();
    edgeDomains.forEach(
        (edge, occupants) -> {
          // Each edge's domain comes from the occupant with the smallest area, with ties broken by
          // owner ID so the choice is deterministic. The read bounds are the normalized union of
          // every occupant's bounds.
          var selected =
              occupants.entrySet().stream()
                  .map(entry -> new EdgeDomain(entry.getKey(), entry.getValue()))
                  .min(
                      Comparator.comparingLong(EdgeDomain::area)
                          .thenComparing(EdgeDomain::ownerId))
                  .orElseThrow();
          var read = new ArrayList<CoarseSurfaceSurveyor.Bounds>();
          occupants.values().forEach(read::addAll);
          exactDomainByEdge.put(
              edge, new EdgeDomain(selected.ownerId(), selected.bounds(), normalizedBounds(read)));
        });
    return new HintClosure(
        Map.copyOf(boundTargets),
        List.copyOf(cells),
        immutableAdjacency(graph),
        Map.copyOf(exactDomainByEdge),
        pathReferences);
  }

  private static CorridorDomain corridorDomain(
      TerracedCoarseLayoutSolver.Receipt layoutReceipt,
      ExactTerrainDerivationIntent intent,
      ExactTerraceTerrainSnapshotDerivation.Receipt terrainReceipt,
      HintClosure hintClosure,
      MutableWork work) {
    var zones = new TreeMap<String, ExactTerraceTerrainSnapshotDerivation.InterventionZone>();
    terrainReceipt
        .interventionIntent()
        .forEach(zone -> {
          work.addGraph("Intervention-zone indexing budget exceeded");
          require(zones.put(zone.id(), zone) == null, "Duplicate exact intervention-zone ID");
        });
    var publicExit =
        intent.publicCityExitIntent()
            .orElseThrow(() -> new IllegalArgumentException(
                "Current S6 planning requires an S3-v6 public city-exit intent"));
    var corridorBoxes = new ArrayList<CityReservations.Box>();
    int publicExitCount = 0;
    // Only city-corridor and public-exit zones are collected. Both must carry CORRIDOR semantics,
    // be owned by the city, and match the horizontal extent of their intervention zone.
    for (var source : intent.candidateZones()) {
      work.addGraph("Candidate-zone indexing budget exceeded");
      if (source.ownerKind() != ExactTerrainDerivationIntent.OwnerKind.CITY_CORRIDOR
          && source.ownerKind() != ExactTerrainDerivationIntent.OwnerKind.PUBLIC_CITY_EXIT) {
        continue;
      }
      require(source.semantic() == ExactTerraceTerrainSnapshotDerivation.Semantic.CORRIDOR
              && source.ownerId().equals(intent.planningBasis().cityId()),
          "Exact city corridor has an invalid semantic owner");
      var zone = zones.get(source.id());
      require(zone != null
              && zone.semantic() == ExactTerraceTerrainSnapshotDerivation.Semantic.CORRIDOR
              && zone.ownerId().equals(source.ownerId())
              && sameHorizontal(source, zone.box()),
          "Exact city-corridor intervention differs from its candidate zone");
      if (source.ownerKind() == ExactTerrainDerivationIntent.OwnerKind.PUBLIC_CITY_EXIT) {
        // Exactly one zone may be the public exit, and it must equal the intent's construction
        // candidate zone.
        require(source.equals(publicExit.constructionCandidateZone()),
            "Exact public city-exit intervention differs from its S3 carrier");
        publicExitCount++;
      }
      corridorBoxes.add(zone.box());
    }
    // Identical boxes are merged and the result sorted, so duplicate zones do not change the
    // domain or its root.
    var exactCorridors = new ArrayList<CityReservations.Box>(corridorBoxes.stream()
        .distinct()
        .sorted()
        .toList());
    require(!exactCorridors.isEmpty(), "Exact intent contains no city-corridor intervention");
    require(publicExitCount == 1, "Exact intent must contain one public city-exit intervention");
    var reservedPads = TerracedCoarseLayoutSolver.selectedPadBounds(layoutReceipt);
    for (var hint : hintClosure.byPadId().values()) {
      // Every pad-free read envelope of every hint must lie inside the exact corridor boxes.
      for (var envelope : TerracedCoarseLayoutSolver.padFreeCorridorReadBounds(hint, reservedPads)) {
        require(containsBounds(exactCorridors, envelope, work),
            "Coarse corridor engineering envelope is absent from exact intent");
      }
    }
    // Boxes use inclusive maxima and Bounds uses exclusive maxima. For example, a box with minX 10
    // and maxX 12 becomes [10,13), which covers 3 columns. addExact throws at Integer.MAX_VALUE.
    var boundaryReadBounds =
        exactCorridors.stream()
            .map(box -> new CoarseSurfaceSurveyor.Bounds(
                box.minX(), box.minZ(), Math.addExact(box.maxX(), 1), Math.addExact(box.maxZ(), 1)))
            .toList();
    var exactReadBounds = new ArrayList<>(boundaryReadBounds);
    exactReadBounds.add(publicExit.exactReadBounds());
    var snapshot = terrainReceipt.snapshot();
    exactReadBounds.addAll(capturedPublicCityExitEngineeringReadBounds(
        snapshot, publicExit, work));
    var normalizedReadBounds = normalizedBounds(exactReadBounds);
    // Every column of the first external takeover plane must be readable and globally read-only.
    var exitPlane = publicExit.firstExternalTakeoverPlaneBounds();
    // Iterates the plane's half-open range in long; each coordinate is narrowed to int for the
    // column lookups.
    for (long x = exitPlane.minX(); x < exitPlane.maxXExclusive(); x++) {
      for (long z = exitPlane.minZ(); z < exitPlane.maxZExclusive(); z++) {
        work.addGraph("Public city-exit takeover validation budget exceeded");
        int blockX = (int) x;
        int blockZ = (int) z;
        var disposition =
            intent.columnDispositions()
                .get(
                    new com.ixnovik.cities.city.terrain.v2.ExactTerrainPatch.ColumnPosition(
                        blockX, blockZ));
        // Each column must be readable in the snapshot and also marked READ_ONLY in the intent;
        // either condition alone fails.
        require(
            snapshot.mayReadColumn(blockX, blockZ)
                && disposition
                    == ExactNaturalTerrainProfileDerivation.ColumnDisposition.READ_ONLY,
            "Public city-exit takeover plane is not globally read-only: x="
                + blockX
                + ",z="
                + blockZ
                + ",read="
                + snapshot.mayReadColumn(blockX, blockZ)
                + ",disposition="
                + disposition);
      }
    }
    return new CorridorDomain(
        List.copyOf(exactCorridors),
        boundaryReadBounds,
        normalizedReadBounds,
        domainRoot(exactCorridors, boundaryReadBounds, normalizedReadBounds));
  }

  /**
   * Checks each target's outer road access and travel-surface strips against the pads, the exact
   * corridor domain and the snapshot.
   */
  private static void validateOuterRoadAccessContract(
      List<Target> targets,
      HintClosure hints,
      CorridorDomain domain,
      TerraceTerrainSnapshot snapshot,
      int width,
      MutableWork work) {
    // All pad rectangles are gathered first, so each access point and strip is checked against
    // every pad, including the target's own.
    var padRects = new ArrayList<PadRect>(targets.size());
    for (var target : targets) {
      work.addGraph("Outer road-access pad-index budget exceeded");
      padRects.add(target.rect());
    }
    for (var target : targets) {
      work.addGraph("Outer road-access contract budget exceeded");
      target.rect();
      // The access point must lie outside its pad, on the side the pad faces.
      require(outsideOnFacingSide(target, target.accessX(), target.accessZ()),
          "S2 road access is not an outer facing-aligned lot anchor: " + target.pad().id());
      // The check covers the full travel-surface width around the access point, not only the
      // single column.
      require(!intersectsAnyPad(padRects, target.accessX(), target.accessZ(), width, work),
          "S2 outer road-access width intersects a pad: " + target.pad().id());
      require(domain.containsHorizontal(target.accessX(), target.accessZ(), work)
              && usableRoadPoint(snapshot, target.accessX(), target.accessZ()),
          "S2 outer road access is absent from exact corridor evidence: "
              + target.pad().id());
      TerracedCoarseLayoutSolver.CorridorHint hint = hints.byPadId().get(target.pad().id());
      require(hint != null, "S2 outer road access has no owner hint");
      // The hint's travel-surface width must equal the width being validated, as well as matching
      // the anchor.
      require(hint.roadAccessAnchor().equals(target.roadAccessAnchor())
              && hint.travelSurfaceWidthBlocks() == width,
          "S2 owner hint changed its bound outer road-access contract: "
              + target.pad().id());
      for (CoarseSurfaceSurveyor.Bounds strip : TerracedCoarseLayoutSolver.travelSurfaceBounds(hint)) {
        work.addGraph("Outer road-access strip validation budget exceeded");
        require(!intersectsAnyPad(padRects, strip, work),
            "S2 road-access strip intersects a pad: " + target.pad().id());
        require(domain.containsHorizontal(strip, work),
            "S2 road-access strip is absent from exact corridor intent: "
                + target.pad().id());
      }
      // The access node's position must fall in a writable snapshot cell.
      validateExactAccessPort(snapshot, target);
    }
  }

  /**
   * Re-derives the road-access anchor from the authored frontage and footprint and requires it to
   * match the given anchor and corridor start chunk.
   */
  static void requireOuterRoadAccessBinding(
      TerracedCoarseLayoutSolver.BlockRect footprint,
      int surfaceY,
      int authoredFrontageX,
      int authoredFrontageZ,
      CityBuildingMetadataAdapter.Direction mountedFacing,
      int width,
      TerracedCoarseLayoutSolver.RoadAccessAnchor anchor,
      TerracedCityRequirementSet.ChunkCell startChunk) {
    Objects.requireNonNull(anchor, "outer road-access anchor");
    Objects.requireNonNull(startChunk, "outer road-access start chunk");
    // Recomputes the anchor from the footprint, surface height, frontage, facing and width; the
    // stored anchor must match it exactly.
    require(
        TerracedCoarseLayoutSolver.lotRoadAccessAnchor(
                footprint,
                surfaceY,
                authoredFrontageX,
                authoredFrontageZ,
                mountedFacing,
                width)
            .equals(anchor),
        "Coarse road-access anchor differs from its authored frontage derivation");
    // The corridor must start in the anchor's chunk.
    require(anchor.chunk().equals(startChunk),
        "Coarse road-access anchor differs from its corridor start chunk");
  }

  /**
   * Checks a public-space pad against its resolved pad and corridor hint; its access point must be
   * the midpoint of the side the hint's anchor faces.
   */
  static TerracedCoarseLayoutSolver.RoadAccessAnchor requirePublicSpaceRoadAccessBinding(
      TerracedCoarseLayoutSolver.PublicSpacePad coarse,
      ExactTerracePadResolver.ResolvedPublicSpacePad resolved,
      TerracedCoarseLayoutSolver.CorridorHint hint) {
    Objects.requireNonNull(coarse, "coarse public-space pad");
    Objects.requireNonNull(resolved, "resolved public-space pad");
    Objects.requireNonNull(hint, "public-space corridor hint");
    // The resolved owner ID is compared with the coarse pad's minimumId.
    require(resolved.id().equals(coarse.id())
            && resolved.ownerId().equals(coarse.minimumId())
            && resolved.publicSpaceKind() == coarse.kind()
            && resolved.width() == coarse.bounds().widthBlocks()
            && resolved.depth() == coarse.bounds().depthBlocks()
            && resolved.origin().x() == coarse.bounds().minX()
            && resolved.origin().z() == coarse.bounds().minZ()
            && resolved.accessX() == coarse.accessX()
            && resolved.accessZ() == coarse.accessZ(),
        "Resolved public-space metadata differs from its coarse source: " + coarse.id());
    require(hint.ownerId().equals(
            coarseTaskId(coarse.id(), ExactTerracePadResolver.PadKind.PUBLIC_SPACE)),
        "Public-space corridor hint belongs to another pad owner");
    var anchor = hint.roadAccessAnchor();
    // The side comes from the hint's anchor facing, so the access point is derived from the hint
    // and not taken from the pad.
    var expectedFacing = anchor.facing();
    var expectedAccess =
        TerracedCoarseLayoutSolver.publicAccessPoint(coarse.bounds(), expectedFacing);
    // Both the coarse and the resolved access points must equal the midpoint of that side.
    require(coarse.accessX() == expectedAccess.x() && coarse.accessZ() == expectedAccess.z()
            && resolved.accessX() == expectedAccess.x()
            && resolved.accessZ() == expectedAccess.z(),
        "Public-space access differs from its selected side midpoint");
    // The side midpoint is passed as the authored frontage, so the anchor must be reproducible
    // from the pad bounds and the facing alone.
    requireOuterRoadAccessBinding(
        coarse.bounds(),
        coarse.surfaceY(),
        expectedAccess.x(),
        expectedAccess.z(),
        expectedFacing,
        hint.travelSurfaceWidthBlocks(),
        anchor,
        hint.start());
    return anchor;
  }

  private static void validateExactAccessPort(TerraceTerrainSnapshot snapshot, Target target) {
    RoadCorridorPlanner.Point accessPoint = target.accessNode().position();
    require(snapshot.mayWriteCell(
            floor(accessPoint.x()), floor(accessPoint.surfaceY()), floor(accessPoint.z())),
        "S4 exact outer-road height is absent from writable snapshot evidence: "
            + target.pad().id());
  }

}
