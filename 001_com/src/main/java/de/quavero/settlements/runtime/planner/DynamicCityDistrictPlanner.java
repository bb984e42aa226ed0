/*
 * Plans settlement layouts on a grid of road cells. Each of the four planners (planC0, planC1,
 * plan for C2, and planC3) produces three things: the road cells of each district, the connectors
 * between districts, and frontage plots on non-road cells beside the roads. Each planner first
 * draws a rotation and mirror from a seed-derived DeterministicRandom. transform applies them,
 * inducedGraph links 4-adjacent cells, and plots are then chosen in one of two ways: greedily per
 * district (districtPlots), or by bipartite matching of district slots to candidate cells
 * (augmentCompact). The C3 path adds a catalogue of road shapes built once and cached per
 * frontage/district key in a static concurrent map, anchor-based partitioning, and spanning-tree
 * connectors. All choices come from seed-derived values and sorted iteration orders.
 */
package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.runtime.worldgen.v3.network.RegionalSettlementPlan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Plans deterministic district road layouts and frontage plots for dynamic
 * cities.
 */
public final class DynamicCityDistrictPlanner {
  // Salts spell "DYN_CITY" and "DYN_PLOT" in ASCII.
  private static final long LAYOUT_SALT = 0x44594e5f43495459L;
  /**
   * Mixed with each road cell's hashCode in districtPlots, so the candidate order keys used by C0
   * and C1 differ from the layout draws made with LAYOUT_SALT.
   */
  private static final long PLOT_SALT = 0x44594e5f504c4f54L;

  // C3 salts spell "C3_LOCAL" and "C3_PLOTS" in ASCII.
  private static final long C3_LAYOUT_SALT = 0x43335f4c4f43414cL;
  private static final long C3_PLOT_SALT = 0x43335f504c4f5453L;

  /**
   * Passed as the plot cap to districtPlots by planC0 and planC1. planC1 also requires at least
   * this many plots per district, while planC0 only requires six.
   */
  public static final int DEFAULT_BUILDINGS_PER_DISTRICT = 8;
  /**
   * Four lots per quarter times MINIMUM_DISTRICT_COUNT quarters gives the sixteen slots that
   * compactDistrictPlots matches for the C2 plan.
   */
  public static final int COMPACT_BUILDINGS_PER_DISTRICT = 4;
  public static final int MINIMUM_DISTRICT_COUNT = 4;
  /**
   * planC1 draws its district count as 4 + nextInt(3), which stays within
   * MINIMUM_DISTRICT_COUNT..MAXIMUM_DISTRICT_COUNT.
   */
  public static final int MAXIMUM_DISTRICT_COUNT = 6;

  /**
   * Four five-cell road shapes, each containing the origin with every other cell at x <= 0 and z
   * <= 0. planC0 uses one as-is for the main district. It reflects another through the origin and
   * shifts it by xTranslation for the satellite, so each template's origin cell becomes an end of
   * the connector.
   */
  private static final int[][][] DISTRICT_TEMPLATES = {
    {{0, 0}, {-1, 0}, {-2, 0}, {-2, -1}, {-2, -2}},
    {{0, 0}, {-1, 0}, {-1, -1}, {-2, -1}, {-2, -2}},
    {{0, 0}, {-1, 0}, {-2, 0}, {-1, -1}, {-1, -2}},
    {{0, 0}, {0, -1}, {-1, -1}, {-1, -2}, {-2, -2}}
  };

  /// Cache key for deterministic road-shape search results.
  private record C3RoadShapeKey(int requiredFrontages, int districtCount) {
    /**
     * Rejects non-positive keys before computeIfAbsent runs, so an invalid request throws instead
     * of caching a shape.
     */
    private C3RoadShapeKey {
      if (requiredFrontages < 1 || districtCount < 1) {
        throw new IllegalArgumentException("invalid C3 road-shape cache key");
      }
    }
  }

  /// Parameters required to plan a C3 compact city layout.
  public record C3LayoutSpec(
      RegionalSettlementPlan.LocationRole role,
      int targetPlotCount,
      int districtCount,
      boolean reserveEntrance) {
    public static final int MINIMUM_PLOTS = 4;
    public static final int MAXIMUM_PLOTS = 56;
    public static final int MINIMUM_DISTRICTS = 1;
    public static final int MAXIMUM_DISTRICTS = 12;
    public static final int MINIMUM_PLOTS_PER_DISTRICT = 4;
    public static final int MAXIMUM_PLOTS_PER_DISTRICT = 12;
    /**
     * Acts as a floor for capitals, because Math.max is applied. The trader-town, small-town and
     * village values below act as ceilings instead.
     */
    public static final int CAPITAL_FRONTAGE_CANDIDATES = 60;
    public static final int TRADER_TOWN_FRONTAGE_CANDIDATES = 45;
    public static final int SMALL_TOWN_FRONTAGE_CANDIDATES = 45;
    public static final int VILLAGE_FRONTAGE_CANDIDATES = 24;

    /**
     * Validation runs from the cheapest to the most specific rule. The order is: the global plot
     * range, then the role's own plot range, then the global district range, then the role's
     * minimum district count, then four to twelve plots per district. Example: a capital with 56
     * plots and 4 districts passes the first four checks but fails the last, because 56 > 12 * 4 =
     * 48.
     */
    public C3LayoutSpec {
      Objects.requireNonNull(role, "C3 location role");
      if (targetPlotCount < MINIMUM_PLOTS || targetPlotCount > MAXIMUM_PLOTS) {
        throw new IllegalArgumentException("C3 target plot count is outside 4..56");
      }
      if (targetPlotCount < role.minimumPlots() || targetPlotCount > role.maximumPlots()) {
        throw new IllegalArgumentException(
            "C3 target plot count is outside the "
                + role.serializedName()
                + " role range "
                + role.minimumPlots()
                + ".."
                + role.maximumPlots());
      }
      if (districtCount < MINIMUM_DISTRICTS || districtCount > MAXIMUM_DISTRICTS) {
        throw new IllegalArgumentException("C3 district count is outside 1..12");
      }
      int minimumDistrictCount = minimumDistrictCount(role);
      if (districtCount < minimumDistrictCount) {
        throw new IllegalArgumentException(
            "C3 "
                + role.serializedName()
                + " requires at least "
                + minimumDistrictCount
                + " districts");
      }
      if (targetPlotCount < MINIMUM_PLOTS_PER_DISTRICT * districtCount
          || targetPlotCount > MAXIMUM_PLOTS_PER_DISTRICT * districtCount) {
        throw new IllegalArgumentException("C3 districts require four to twelve plots each");
      }
    }

    /**
     * Hands the remainder of the division to the lowest indices. Example: 18 plots over 4
     * districts gives 18 / 4 = 4 each, plus one for indices 0 and 1, so 5, 5, 4, 4.
     */
    public int plotsInDistrict(int index) {
      if (index < 0 || index >= districtCount) {
        throw new IndexOutOfBoundsException("C3 district index " + index);
      }
      return targetPlotCount / districtCount + (index < targetPlotCount % districtCount ? 1 : 0);
    }

    public int[] plotsPerDistrict() {
      int[] counts = new int[districtCount];
      for (int i = 0; i < counts.length; i++) {
        counts[i] = plotsInDistrict(i);
      }
      return counts;
    }

    /**
     * A switch expression over an enum without a default must name every constant, so adding a
     * location role forces this method to be updated. The (targetPlotCount + 1) / 2 term rounds
     * the half up. Examples: a village with 12 plots gets 12 + 6 = 18. A trader town with 40 plots
     * gets min(45, 60) = 45. A capital never gets fewer than 60.
     */
    public int frontageCandidateCount() {
      return switch (role) {
        case CAPITAL -> Math.max(targetPlotCount, CAPITAL_FRONTAGE_CANDIDATES);
        // Other roles get one and a half times their plots, capped per role.
        case TRADER_TOWN -> Math.min(TRADER_TOWN_FRONTAGE_CANDIDATES, targetPlotCount
            + (targetPlotCount + 1) / 2);
        case SMALL_TOWN -> Math.min(SMALL_TOWN_FRONTAGE_CANDIDATES, targetPlotCount
            + (targetPlotCount + 1) / 2);
        case VILLAGE -> Math.min(VILLAGE_FRONTAGE_CANDIDATES, targetPlotCount
            + (targetPlotCount + 1) / 2);
        case HAMLET -> targetPlotCount;
      };
    }

    /**
     * Spreads the candidate total the same way plotsInDistrict spreads plots. Example: 45
     * candidates over 4 districts gives 12, 11, 11, 11. These counts set how many matching slots
     * each district gets in allocateC3DistrictPlots.
     */
    public int[] frontageCandidatesPerDistrict() {
      int[] counts = new int[districtCount];
      int candidates = frontageCandidateCount();
      for (int i = 0; i < counts.length; i++) {
        counts[i] = candidates / districtCount + (i < candidates % districtCount ? 1 : 0);
      }
      return counts;
    }

    /**
     * Also used by the spec constructor to reject too few districts, so a capital always has at
     * least four.
     */
    public static int minimumDistrictCount(RegionalSettlementPlan.LocationRole role) {
      return switch (Objects.requireNonNull(role, "C3 location role")) {
        case CAPITAL -> 4;
        case TRADER_TOWN -> 2;
        case SMALL_TOWN -> 2;
        case VILLAGE -> 2;
        case HAMLET -> 1;
      };
    }
  }

  /// One planned C3 district.
  public record C3District(
      String id,
      CityDistrictLayout.DistrictRole role,
      Set<GridPos> roadCells,
      Set<GridPos> plotCells,
      int targetPlotCount) {
    /**
     * Road and plot sets are re-copied into unmodifiable sets that iterate in GridPos order, and
     * null cells are rejected. plotCells holds every frontage candidate matched to the district,
     * so it may be larger than targetPlotCount, which counts the buildings actually wanted.
     */
    public C3District {
      if (id == null || id.isBlank()) {
        throw new IllegalArgumentException("C3 district id is required");
      }
      Objects.requireNonNull(role, "C3 district role");
      roadCells = immutableOrderedCells(roadCells, "C3 district roads");
      plotCells = immutableOrderedCells(plotCells, "C3 district plots");
      if (roadCells.isEmpty()) {
        throw new IllegalArgumentException("C3 district requires local roads");
      }
      if (targetPlotCount < 4 || targetPlotCount > 12 || plotCells.size() < targetPlotCount) {
        throw new IllegalArgumentException(
            "C3 district needs four to twelve buildings and enough frontage candidates");
      }
    }

    /**
     * Matches by the plot's cell only, so a plot with another id on the same cell also counts as
     * owned.
     */
    public boolean owns(Plot plot) {
      return plotCells.contains(Objects.requireNonNull(plot, "plot").cell());
    }
  }

  /// Connector between two C3 districts; its bridge materials must be vanilla
  /// block IDs.
  public record C3Connector(
      String id,
      String fromDistrictId,
      String toDistrictId,
      List<GridPos> orderedRoadCells,
      int maximumHeightDelta,
      CityDistrictLayout.BridgeRule bridgeRule) {
    /**
     * Checks identity first, then path shape, then the height range, then materials. Each
     * consecutive pair of cells must differ by exactly one step. For example, (0,0) to (1,0)
     * passes, while (0,0) to (1,1) or a repeated cell fails. The vanilla check only looks at the
     * namespace prefix of each block id.
     */
    public C3Connector {
      if (id == null
          || id.isBlank()
          || fromDistrictId == null
          || fromDistrictId.isBlank()
          || toDistrictId == null
          || toDistrictId.isBlank()
          || fromDistrictId.equals(toDistrictId)) {
        throw new IllegalArgumentException("C3 connector identity is invalid");
      }
      Objects.requireNonNull(orderedRoadCells, "C3 connector road cells");
      orderedRoadCells = List.copyOf(orderedRoadCells);
      if (orderedRoadCells.size() < 2) {
        throw new IllegalArgumentException("C3 connector requires at least two road cells");
      }
      for (int i = 1; i < orderedRoadCells.size(); i++) {
        GridPos before = orderedRoadCells.get(i - 1);
        GridPos after = orderedRoadCells.get(i);
        if (Math.abs(before.x() - after.x()) + Math.abs(before.z() - after.z()) != 1) {
          throw new IllegalArgumentException("C3 connector road path is not contiguous");
        }
      }
      if (maximumHeightDelta < 0 || maximumHeightDelta > 10) {
        throw new IllegalArgumentException("C3 connector height delta is outside 0..10");
      }
      bridgeRule = Objects.requireNonNull(bridgeRule, "C3 connector bridge rule");
      requireVanillaId(bridgeRule.asphaltBlockId(), "C3 bridge asphalt");
      requireVanillaId(bridgeRule.sidewalkBlockId(), "C3 bridge sidewalk");
      requireVanillaId(bridgeRule.railingBlockId(), "C3 bridge railing");
      bridgeRule.structuralBlockIds().forEach(blockId -> requireVanillaId(blockId, "C3 bridge structure"));
    }

    /**
     * The LinkedHashSet keeps the first occurrence of each id in field order. With
     * c3VanillaBridgeRule, polished andesite is both the asphalt and a structural block, but it
     * appears once.
     */
    public Set<String> materialIds() {
      Set<String> ids = new LinkedHashSet<>();
      ids.add(bridgeRule.asphaltBlockId());
      ids.add(bridgeRule.sidewalkBlockId());
      ids.add(bridgeRule.railingBlockId());
      ids.addAll(bridgeRule.structuralBlockIds());
      return Collections.unmodifiableSet(ids);
    }
  }

  /// Complete C3 topology, validated on construction.
  public record C3Blueprint(
      C3LayoutSpec spec,
      int gridCellSize,
      RoadGraph graph,
      List<Plot> plots,
      List<C3District> districts,
      List<C3Connector> connectors,
      Optional<GridPos> reservedEntrancePlotCell) {
    /**
     * Cross-checks the whole topology in a fixed order: counts against the spec, then district
     * ownership, then plot frontage, then the entrance, then the connector tree, then graph
     * coverage and connectivity, and finally, for capitals only, the spare future frontage. Note
     * that plots holds every frontage candidate, so its size must equal frontageCandidateCount
     * rather than targetPlotCount.
     */
    public C3Blueprint {
      Objects.requireNonNull(spec, "C3 layout spec");
      if (gridCellSize <= 0) {
        throw new IllegalArgumentException("C3 grid cell size must be positive");
      }
      Objects.requireNonNull(graph, "C3 road graph");
      plots = List.copyOf(Objects.requireNonNull(plots, "C3 plots"));
      districts = List.copyOf(Objects.requireNonNull(districts, "C3 districts"));
      connectors = List.copyOf(Objects.requireNonNull(connectors, "C3 connectors"));
      reservedEntrancePlotCell = Objects.requireNonNull(
          reservedEntrancePlotCell, "C3 reserved entrance plot cell");
      if (plots.size() != spec.frontageCandidateCount()
          || districts.size() != spec.districtCount()) {
        throw new IllegalArgumentException("C3 frontage-candidate or district count drifted");
      }
      if (reservedEntrancePlotCell.isPresent() != spec.reserveEntrance()) {
        throw new IllegalArgumentException("C3 entrance reservation drifted");
      }

      // The district ids are kept because the connector loop below resolves its endpoints against
      // them. The road and plot unions are kept for the later coverage checks.
      Set<String> districtIds = new HashSet<>();
      Set<GridPos> districtRoads = new HashSet<>();
      Set<GridPos> districtPlots = new HashSet<>();
      int districtTargets = 0;
      int mainDistricts = 0;
      for (C3District district : districts) {
        if (!districtIds.add(district.id())) {
          throw new IllegalArgumentException("duplicate C3 district id " + district.id());
        }
        if (!Collections.disjoint(districtRoads, district.roadCells())) {
          throw new IllegalArgumentException("overlapping C3 district roads");
        }
        districtRoads.addAll(district.roadCells());
        if (!Collections.disjoint(districtPlots, district.plotCells())) {
          throw new IllegalArgumentException("overlapping C3 district plots");
        }
        districtPlots.addAll(district.plotCells());
        districtTargets += district.targetPlotCount();
        mainDistricts += district.role() == CityDistrictLayout.DistrictRole.MAIN ? 1 : 0;
      }
      // Exactly one MAIN district is allowed. mainDistrict relies on this when it calls
      // orElseThrow.
      if (mainDistricts != 1 || districtTargets != spec.targetPlotCount()) {
        throw new IllegalArgumentException("C3 district allocation is incomplete");
      }

      Set<GridPos> plotCells = new HashSet<>();
      Set<String> plotIds = new HashSet<>();
      for (Plot plot : plots) {
        Objects.requireNonNull(plot, "C3 plot");
        if (!plotIds.add(plot.id()) || !plotCells.add(plot.cell())) {
          throw new IllegalArgumentException("duplicate C3 plot identity or cell");
        }
        if (graph.cells().contains(plot.cell())) {
          throw new IllegalArgumentException("C3 plot overlaps its road graph");
        }
        // Plot.frontage points from the plot cell back to the road it faces, so offsetting the
        // cell by it must land on a road cell.
        GridPos frontage = plot.cell().offset(plot.frontage());
        if (!graph.cells().contains(frontage)) {
          throw new IllegalArgumentException("C3 plot lacks public-road frontage");
        }
      }
      // Each plot must belong to some district, and each district plot cell must be a real plot.
      if (!plotCells.equals(districtPlots)) {
        throw new IllegalArgumentException("C3 district plot ownership drifted");
      }
      // The reserved entrance cell must stay empty: it may be neither a plot nor a road cell.
      if (reservedEntrancePlotCell.filter(plotCells::contains).isPresent()
          || reservedEntrancePlotCell.filter(graph.cells()::contains).isPresent()) {
        throw new IllegalArgumentException("C3 entrance reservation is occupied");
      }

      Set<GridPos> connectorCells = new HashSet<>();
      Map<String, Set<String>> districtEdges = new HashMap<>();
      districtIds.forEach(id -> districtEdges.put(id, new HashSet<>()));
      Set<String> connectorIds = new HashSet<>();
      for (C3Connector connector : connectors) {
        if (!connectorIds.add(connector.id())
            || !districtIds.contains(connector.fromDistrictId())
            || !districtIds.contains(connector.toDistrictId())) {
          throw new IllegalArgumentException("invalid C3 district connector identity");
        }
        C3District from = districts.stream()
            .filter(district -> district.id().equals(connector.fromDistrictId()))
            .findFirst()
            .orElseThrow();
        C3District to = districts.stream()
            .filter(district -> district.id().equals(connector.toDistrictId()))
            .findFirst()
            .orElseThrow();
        // A connector path runs from a road cell of its from-district to a road cell of its
        // to-district. Cells in between may belong to any district.
        if (!from.roadCells().contains(connector.orderedRoadCells().getFirst())
            || !to.roadCells().contains(connector.orderedRoadCells().getLast())) {
          throw new IllegalArgumentException("C3 connector misses a district endpoint");
        }
        connectorCells.addAll(connector.orderedRoadCells());
        districtEdges.get(connector.fromDistrictId()).add(connector.toDistrictId());
        districtEdges.get(connector.toDistrictId()).add(connector.fromDistrictId());
      }
      // With n districts there must be n - 1 connectors. The connectivity check at the end of this
      // constructor then rules out cycles and duplicate links, so the district links form a tree.
      if (connectors.size() != Math.max(0, districts.size() - 1)) {
        throw new IllegalArgumentException("C3 district connector tree size drifted");
      }

      // The graph may contain only district roads and connector cells, and it must contain every
      // one of them.
      Set<GridPos> planarCells = new HashSet<>(districtRoads);
      planarCells.addAll(connectorCells);
      if (!planarCells.equals(graph.cells())) {
        throw new IllegalArgumentException("C3 local road graph contains alien cells");
      }
      validateConnectedGraph(graph);
      validateConnectedDistricts(districts.getFirst().id(), districtEdges);
      // canonicalFutureFrontage involves no randomness, so this check and cityLayout both
      // recompute the same cell from the graph and the occupied set, without storing it.
      if (spec.role() == RegionalSettlementPlan.LocationRole.CAPITAL) {
        Set<GridPos> occupiedAndReserved = new HashSet<>(plotCells);
        reservedEntrancePlotCell.ifPresent(occupiedAndReserved::add);
        if (canonicalFutureFrontage(graph, occupiedAndReserved).isEmpty()) {
          throw new IllegalArgumentException("C3 capital lacks its reserved future frontage");
        }
      }
    }

    /**
     * The constructor guarantees exactly one MAIN district, so orElseThrow cannot fire on a
     * constructed blueprint.
     */
    public C3District mainDistrict() {
      return districts.stream()
          .filter(district -> district.role() == CityDistrictLayout.DistrictRole.MAIN)
          .findFirst()
          .orElseThrow();
    }

    /**
     * The TreeSet merges cells shared by several connectors and iterates them in GridPos order.
     */
    public Set<GridPos> connectorRoadCells() {
      TreeSet<GridPos> cells = new TreeSet<>();
      connectors.forEach(connector -> cells.addAll(connector.orderedRoadCells()));
      return Collections.unmodifiableSet(cells);
    }

    public Set<String> materialIds() {
      TreeSet<String> ids = new TreeSet<>();
      connectors.forEach(connector -> ids.addAll(connector.materialIds()));
      return Collections.unmodifiableSet(ids);
    }

    /// Half of the local extent in blocks, covering the road cells and the full
    /// footprint of every plot, not only its center cell.
    public GridPos localEnvelopeHalfExtentBlocks() {
      return calculateLocalEnvelopeHalfExtentBlocks(gridCellSize, graph, plots);
    }

    /**
     * Road cells contribute their scaled centres. Each plot then widens the box by half its
     * footprint, with the extra block of an odd size going to the positive side: a width of 5
     * reaches 2 blocks left and 3 right. The arithmetic is done in long so that large cells times
     * the cell size cannot overflow before the int range check. An empty graph makes the first
     * orElseThrow throw.
     */
    private static GridPos calculateLocalEnvelopeHalfExtentBlocks(
        int gridCellSize, RoadGraph graph, List<Plot> plots) {
      long minimumX = graph.cells().stream()
          .mapToLong(cell -> (long) cell.x() * gridCellSize)
          .min()
          .orElseThrow();
      long maximumX = graph.cells().stream()
          .mapToLong(cell -> (long) cell.x() * gridCellSize)
          .max()
          .orElseThrow();
      long minimumZ = graph.cells().stream()
          .mapToLong(cell -> (long) cell.z() * gridCellSize)
          .min()
          .orElseThrow();
      long maximumZ = graph.cells().stream()
          .mapToLong(cell -> (long) cell.z() * gridCellSize)
          .max()
          .orElseThrow();
      for (Plot plot : plots) {
        long plotCenterX = (long) plot.cell().x() * gridCellSize;
        long plotCenterZ = (long) plot.cell().z() * gridCellSize;
        minimumX = Math.min(minimumX, plotCenterX - plot.widthBlocks() / 2L);
        maximumX = Math.max(maximumX, plotCenterX + (plot.widthBlocks() + 1L) / 2L);
        minimumZ = Math.min(minimumZ, plotCenterZ - plot.depthBlocks() / 2L);
        maximumZ = Math.max(maximumZ, plotCenterZ + (plot.depthBlocks() + 1L) / 2L);
      }
      // Example: cell size 8, roads spanning x = -2..2 (blocks -16..16), and one plot at x = -3
      // with width 8. The plot centre is -24, so the minimum becomes -28. halfX = (16 + 28 + 1) /
      // 2 = 22.
      long halfX = (maximumX - minimumX + 1L) / 2L;
      long halfZ = (maximumZ - minimumZ + 1L) / 2L;
      if (halfX > Integer.MAX_VALUE || halfZ > Integer.MAX_VALUE) {
        throw new IllegalStateException("C3 local envelope exceeds integer block space");
      }
      return new GridPos((int) halfX, (int) halfZ);
    }

    /**
     * Both half extents must fit within the role's radius. A layout that is narrow on one axis
     * still fails if the other axis is too wide.
     */
    public boolean withinRoleEnvelope() {
      GridPos halfExtent = localEnvelopeHalfExtentBlocks();
      int maximum = spec.role().envelopeRadiusBlocks();
      return halfExtent.x() <= maximum && halfExtent.z() <= maximum;
    }

    /**
     * Copies the districts and connectors into the generic CityDistrictLayout records. For
     * capitals only, it also adds one expansion socket on the canonical spare frontage.
     */
    public CityDistrictLayout cityLayout() {
      List<CityDistrictLayout.District> layoutDistricts = districts.stream()
          .map(
              district -> new CityDistrictLayout.District(
                  district.id(),
                  district.role(),
                  district.roadCells(),
                  district.plotCells(),
                  district.targetPlotCount()))
          .toList();
      List<CityDistrictLayout.Connector> layoutConnectors = connectors.stream()
          .map(
              connector -> new CityDistrictLayout.Connector(
                  connector.id(),
                  connector.fromDistrictId(),
                  connector.toDistrictId(),
                  connector.orderedRoadCells(),
                  connector.maximumHeightDelta(),
                  connector.bridgeRule()))
          .toList();
      List<CityDistrictLayout.ExpansionSocket> sockets;
      if (spec.role() == RegionalSettlementPlan.LocationRole.CAPITAL) {
        // This occupied set has the same members as the one the constructor checked (plot cells
        // plus the entrance), so the same frontage cell is found again.
        HashSet<GridPos> occupied =
            plots.stream().map(Plot::cell).collect(Collectors.toCollection(HashSet::new));
        reservedEntrancePlotCell.ifPresent(occupied::add);
        Candidate future = canonicalFutureFrontage(graph, occupied)
            .orElseThrow(() -> new IllegalStateException(
                "C3 capital future frontage disappeared during persistence"));
        // The sorted() call picks the lexicographically smallest id if more than one district road
        // set contains the socket's road cell.
        String ownerId = districts.stream()
            .filter(district -> district.roadCells().contains(future.road()))
            .map(C3District::id)
            .sorted()
            .findFirst()
            .orElseThrow(() -> new IllegalStateException(
                "C3 capital future frontage has no owning district"));
        // future.frontage() points from the spare cell to its road, so its opposite faces from the
        // road cell out toward the spare cell. The socket size is at least 48 and grows with large
        // grid cells.
        sockets = List.of(new CityDistrictLayout.ExpansionSocket(
            "c3_large_external_0",
            CityDistrictLayout.ExpansionRole.LARGE_EXTERNAL_STRUCTURE,
            ownerId,
            future.road(),
            future.frontage().opposite(),
            Math.max(48, gridCellSize)));
      } else {
        // Only capitals get an expansion socket.
        sockets = List.of();
      }
      return new CityDistrictLayout(
          1,
          8,
          "b7_settlements:city_layout/native_terrain_quarters_c3_envelope_v8",
          layoutDistricts,
          layoutConnectors,
          sockets);
    }
  }

  /**
   * Plans the C2 layout: four compact quarters of four lots each around the
   * origin, with an optional reserved entrance cell excluded from lot matching.
   */
  public Blueprint plan(long settlementSeed, int gridCellSize, boolean reserveEntrance) {
    // Rejects non-positive cell sizes, because plots take the cell size as their width and depth.
    if (gridCellSize <= 0) {
      throw new IllegalArgumentException("grid cell size must be positive");
    }
    DeterministicRandom layoutRandom = new DeterministicRandom(DeterministicRandom
        .derive(settlementSeed, 534539792931882008L));
    // The main quarter is an L of four cells starting at the origin. The three satellite quarters
    // are two-cell arms leaving the origin along -x, -z and +z.
    List<Set<GridPos>> districtRoads = new ArrayList<>(List.of(
        Set.of(
            new GridPos(0, 0),
            new GridPos(1, 0),
            new GridPos(2, 0),
            new GridPos(2, 1)),
        Set.of(new GridPos(-1, 0), new GridPos(-2, 0)),
        Set.of(new GridPos(0, -1), new GridPos(0, -2)),
        Set.of(new GridPos(0, 1), new GridPos(0, 2))));
    // Each connector starts at the origin, which is a main-quarter cell, and runs through one arm.
    // Its cells lie inside the district roads, so the graph built from the roads alone already
    // contains them.
    List<List<GridPos>> connectorPaths = new ArrayList<>(List.of(
        List.of(new GridPos(0, 0), new GridPos(-1, 0), new GridPos(-2, 0)),
        List.of(new GridPos(0, 0), new GridPos(0, -1), new GridPos(0, -2)),
        List.of(new GridPos(0, 0), new GridPos(0, 1), new GridPos(0, 2))));

    // The draw order is rotation first, then mirror. Reordering or adding draws would give every
    // existing seed a different layout.
    int rotation = layoutRandom.nextInt(4);
    boolean mirrored = layoutRandom.nextInt(2) == 1;
    for (int i = 0; i < districtRoads.size(); i++) {
      districtRoads.set(i, transform(districtRoads.get(i), rotation, mirrored));
    }
    for (int i = 0; i < connectorPaths.size(); i++) {
      connectorPaths.set(
          i,
          connectorPaths.get(i).stream().map(cell -> transform(cell, rotation, mirrored)).toList());
    }

    Set<GridPos> allRoadCells = new TreeSet<>();
    districtRoads.forEach(allRoadCells::addAll);
    RoadGraph graph = inducedGraph(allRoadCells);
    // A null entrance means nothing is excluded from lot matching, either because no reservation
    // was asked for or because none was found.
    GridPos reservedEntrance = reserveEntrance
        ? RoadNetworkPlanner.reservedV2PlotCell(graph, settlementSeed).orElse(null)
        : null;
    Map<String, List<Plot>> plotsByQuarter =
        compactDistrictPlots(districtRoads, graph, gridCellSize, settlementSeed, reservedEntrance);

    List<Plot> allPlots = new ArrayList<>(16);
    List<CityDistrictLayout.District> districts = new ArrayList<>(4);
    // Quarter ids are built from the list index, and compactDistrictPlots uses the same scheme, so
    // the lookup below finds each quarter's lots.
    for (int index = 0; index < districtRoads.size(); index++) {
      String districtId = "district_" + index;
      List<Plot> plots = plotsByQuarter.get(districtId);
      if (plots == null || plots.size() != 4) {
        throw new IllegalStateException("C2 compact quarter lacks four lots: " + districtId);
      }
      allPlots.addAll(plots);
      districts.add(new CityDistrictLayout.District(
          districtId,
          index == 0 ? CityDistrictLayout.DistrictRole.MAIN : CityDistrictLayout.DistrictRole.SATELLITE,
          districtRoads.get(index),
          plots.stream().map(Plot::cell).collect(Collectors.toSet()),
          plots.size()));
    }
    List<CityDistrictLayout.Connector> connectors = new ArrayList<>(3);
    for (int index = 0; index < connectorPaths.size(); index++) {
      connectors.add(new CityDistrictLayout.Connector(
          "district_0_to_" + (index + 1),
          "district_0",
          "district_" + (index + 1),
          connectorPaths.get(index),
          10,
          CityDistrictLayout.BridgeRule.approved()));
    }
    // Picks the road cell farthest from the origin by Manhattan distance. Ties go to the greater
    // GridPos, because max is used. The large-external socket then takes the main quarter's cell
    // farthest from that point, facing the opposite way from the first socket.
    GridPos mainFarthest = farthestRoadCell(districtRoads, new GridPos(0, 0));
    CardinalDirection mainOutward = outwardFromOrigin(mainFarthest);
    CityDistrictLayout layout = new CityDistrictLayout(
        1,
        4,
        "b7_settlements:city_layout/compact_quarters_c2",
        districts,
        connectors,
        List.of(
            new CityDistrictLayout.ExpansionSocket(
                "normal_growth_0",
                CityDistrictLayout.ExpansionRole.NORMAL_DISTRICT,
                districts.getLast().id(),
                mainFarthest,
                mainOutward,
                96),
            new CityDistrictLayout.ExpansionSocket(
                "tier_six_growth_0",
                CityDistrictLayout.ExpansionRole.TIER_SIX_DISTRICT,
                districts.getLast().id(),
                mainFarthest,
                mainOutward.rotateClockwise(1),
                256),
            new CityDistrictLayout.ExpansionSocket(
                "large_external_0",
                CityDistrictLayout.ExpansionRole.LARGE_EXTERNAL_STRUCTURE,
                districts.getFirst().id(),
                farthestRoadCell(List.of(districtRoads.getFirst()), mainFarthest),
                mainOutward.rotateClockwise(2),
                384)));
    // Sixteen plots go in. The Blueprint constructor compares this count with the layout's planned
    // building total.
    return new Blueprint(graph, List.copyOf(allPlots), layout);
  }

  /// Plans a C3 layout: picks the smallest catalogued road shape with enough
  /// frontage, splits it into districts around anchors, joins the districts with
  /// a spanning tree of shortest paths and matches frontage cells to district
  /// slots.
  public C3Blueprint planC3(
      long settlementSeed, int gridCellSize, C3LayoutSpec spec) {
    // The same seed, cell size and spec drive every step below, and the only random draws are
    // rotation and mirror.
    if (gridCellSize <= 0) {
      throw new IllegalArgumentException("grid cell size must be positive");
    }
    Objects.requireNonNull(spec, "C3 layout spec");
    DeterministicRandom random = new DeterministicRandom(
        DeterministicRandom.derive(settlementSeed, C3_LAYOUT_SALT));
    int[] plotsPerDistrict = spec.plotsPerDistrict();
    int[] candidatesPerDistrict = spec.frontageCandidatesPerDistrict();

    boolean capital = spec.role() == RegionalSettlementPlan.LocationRole.CAPITAL;
    // Adds one frontage for the entrance and one for a capital's spare future frontage. Example: a
    // capital with 60 candidates and an entrance needs 62, which exceeds 60 and so selects the
    // fixed 9-by-9 comb in computeCompactC3RoadCells. A village with 12 plots and an entrance
    // needs 18 + 1 = 19.
    int requiredFrontages = spec.frontageCandidateCount()
        + (spec.reserveEntrance() ? 1 : 0)
        + (capital ? 1 : 0);
    // The cached shape is shared between threads and callers. transform returns a new set and
    // never changes it.
    Set<GridPos> baseRoadCells = compactC3RoadCells(requiredFrontages, spec.districtCount());
    int rotation = random.nextInt(4);
    boolean mirrored = random.nextInt(2) == 1;
    baseRoadCells = transform(baseRoadCells, rotation, mirrored);
    RoadGraph graph = inducedGraph(baseRoadCells);
    C3RoadPartition partition =
        partitionC3Roads(graph, spec.districtCount(), settlementSeed);
    List<Set<GridPos>> districtRoads = partition.districtRoads();

    // A requested entrance that cannot be placed is a hard failure here, whereas C0, C1 and C2
    // silently continue without one.
    Optional<GridPos> reserved = spec.reserveEntrance()
        ? RoadNetworkPlanner.reservedV2PlotCell(graph, settlementSeed)
        : Optional.empty();
    if (spec.reserveEntrance() && reserved.isEmpty()) {
      throw new IllegalStateException("C3 local layout has no reservable entrance frontage");
    }
    // The search excludes the entrance cell. Later, plots are matched with this cell excluded too,
    // so the spare frontage survives into the blueprint and C3Blueprint recomputes the same cell.
    Optional<Candidate> canonicalFuture = capital
        ? canonicalFutureFrontage(
            graph,
            reserved.stream().collect(Collectors.toUnmodifiableSet()))
        : Optional.empty();
    if (capital && canonicalFuture.isEmpty()) {
      throw new IllegalStateException("C3 capital layout has no reservable future frontage");
    }
    // Both reserved cells are kept out of the frontage candidates, so no plot can take them.
    Set<GridPos> reservedCells = new HashSet<>();
    reserved.ifPresent(reservedCells::add);
    canonicalFuture.map(Candidate::cell).ifPresent(reservedCells::add);

    Map<String, List<Plot>> plotsByDistrict =
        allocateC3DistrictPlots(
            districtRoads,
            graph,
            gridCellSize,
            spec,
            candidatesPerDistrict,
            settlementSeed,
            Set.copyOf(reservedCells));

    List<Plot> plots = new ArrayList<>(spec.frontageCandidateCount());
    List<C3District> districts = new ArrayList<>(spec.districtCount());
    // Index 0 is the MAIN district, and its anchor is the one chosen nearest the bounding-box
    // centre. A district with no matched plots gets an empty set, and the C3District constructor
    // then rejects it.
    for (int index = 0; index < spec.districtCount(); index++) {
      String id = "district_" + index;
      int targetPlots = plotsPerDistrict[index];
      List<Plot> districtPlots = plotsByDistrict.getOrDefault(id, List.of());
      plots.addAll(districtPlots);
      districts.add(
          new C3District(
              id,
              index == 0 ? CityDistrictLayout.DistrictRole.MAIN : CityDistrictLayout.DistrictRole.SATELLITE,
              districtRoads.get(index),
              districtPlots.stream().map(Plot::cell).collect(Collectors.toSet()),
              targetPlots));
    }
    CityDistrictLayout.BridgeRule bridgeRule = c3VanillaBridgeRule();
    // partitionC3Roads stores each tree edge from an already connected district to the newly added
    // one, so from and to keep that direction in the connector ids.
    List<C3Connector> connectors = new ArrayList<>(partition.connectorEdges().size());
    for (C3ConnectorEdge edge : partition.connectorEdges()) {
      connectors.add(
          new C3Connector(
              "district_" + edge.fromDistrict() + "_to_" + edge.toDistrict(),
              "district_" + edge.fromDistrict(),
              "district_" + edge.toDistrict(),
              edge.orderedRoadCells(),
              10,
              bridgeRule));
    }
    // Only the entrance is stored. The capital's spare frontage is recomputed by C3Blueprint and
    // is not a field.
    return new C3Blueprint(spec, gridCellSize, graph, plots, districts, connectors, reserved);
  }

  /// Convenience overload that builds the layout spec from its parts.
  public C3Blueprint planC3(
      long settlementSeed,
      int gridCellSize,
      RegionalSettlementPlan.LocationRole role,
      int targetPlotCount,
      int districtCount,
      boolean reserveEntrance) {
    return planC3(
        settlementSeed,
        gridCellSize,
        new C3LayoutSpec(role, targetPlotCount, districtCount, reserveEntrance));
  }

  // Road shape cache: (requiredFrontages, districtCount) → compact road graph.
  // Key by frontage candidates (not plot count) since that drives shape size.
  private static final ConcurrentMap<C3RoadShapeKey, Set<GridPos>> C3_ROAD_SHAPE_CACHE =
      new ConcurrentHashMap<>();

  /**
   * computeIfAbsent runs the search at most once per key under normal ConcurrentHashMap use. Later
   * calls return the same unmodifiable set.
   */
  private static Set<GridPos> compactC3RoadCells(int requiredFrontages, int districtCount) {
    return C3_ROAD_SHAPE_CACHE.computeIfAbsent(
        new C3RoadShapeKey(requiredFrontages, districtCount),
        key -> computeCompactC3RoadCells(key.requiredFrontages(), key.districtCount()));
  }

  /**
   * At 61 or more frontages it returns a fixed comb: three rows at z = -4, 0 and 4 across x =
   * -4..4, joined by the column at x = -4. That makes 27 + 6 = 33 cells regardless of the district
   * count.
   */
  private static Set<GridPos> computeCompactC3RoadCells(int requiredFrontages, int districtCount) {
    if (requiredFrontages >= 61) {
      LinkedHashSet<GridPos> cells = new LinkedHashSet<>();
      for (int x = -4; x <= 4; x++) {
        cells.add(new GridPos(x, -4));
        cells.add(new GridPos(x, 0));
        cells.add(new GridPos(x, 4));
      }
      for (int z = -4; z <= 4; z++) {
        cells.add(new GridPos(-4, z));
      }
      return Collections.unmodifiableSet(cells);
    }
    C3RoadShape best = null;
    for (C3RoadShape shape : C3RoadShapeCatalog.ALL) {
      // A shape qualifies when it has one road cell per district anchor and enough frontage. From
      // 10 frontages upward it must also extend on both axes. Among qualifying shapes, the one
      // that compareTo ranks lowest wins.
      if (shape.roadCells().size() >= districtCount
          && shape.frontageCount() >= requiredFrontages
          && (requiredFrontages < 10 || shape.twoDimensional())
          && (best == null || shape.compareTo(best) < 0)) {
        best = shape;
      }
    }
    if (best == null) {
      throw new IllegalStateException(
          "C3 compact road search lacks "
              + requiredFrontages
              + " frontages for "
              + districtCount
              + " districts");
    }
    return best.roadCells();
  }

  /**
   * Enumerates 11 lengths × 9 period/phase pairs × 9 depths × 2 modes = 1782 spines. Depth 0 adds
   * no branches, so those variants repeat the bare spine. Frontage is counted with seed 0 and no
   * exclusions, because only the number of candidate cells matters here.
   */
  private static List<C3RoadShape> buildC3RoadShapeCatalog() {
    ArrayList<C3RoadShape> shapes = new ArrayList<>();
    // Catalog: horizontal spines with periodic vertical branches. Frontage
    // candidates are counted as the real public-frontage cells beside the shape.
    for (int length = 2; length <= 12; length++) {
      for (int period = 2; period <= 4; period++) {
        for (int phase = 0; phase < period; phase++) {
          for (int depth = 0; depth <= 8; depth++) {
            // mode 0: branches alternate between the two sides
            // mode 1: every branch extends to both sides
            for (int mode = 0; mode < 2; mode++) {
              LinkedHashSet<GridPos> cells = new LinkedHashSet<>();
              for (int x = 0; x < length; x++) {
                cells.add(new GridPos(x, 0));
              }
              int branchIdx = 0;
              for (int x = phase; x < length && depth > 0; x += period) {
                if (mode == 0) {
                  // Branches alternate sides starting at -z, so a spine of length 6 with period 2
                  // and phase 0 gets branches at x = 0, 2 and 4 on sides -, +, -.
                  int side = (branchIdx++ & 1) == 0 ? -1 : 1;
                  for (int z = 1; z <= depth; z++) {
                    cells.add(new GridPos(x, side * z));
                  }
                } else {
                  for (int z = 1; z <= depth; z++) {
                    cells.add(new GridPos(x, -z));
                    cells.add(new GridPos(x, z));
                  }
                }
              }
              Set<GridPos> centered = centeredCells(cells);
              // The spans are measured over roads together with their frontage cells, so compareTo
              // ranks shapes by the footprint they will occupy once plots are placed.
              Set<GridPos> candidates = districtCandidates(centered, inducedGraph(centered), 0L, Set.of()).keySet();
              shapes.add(new C3RoadShape(
                  centered,
                  candidates.size(),
                  combinedSpan(centered, candidates, true),
                  combinedSpan(centered, candidates, false),
                  coordinateSpan(centered, true) != 0 && coordinateSpan(centered, false) != 0));
            }
          }
        }
      }
    }
    return List.copyOf(shapes);
  }

  /**
   * Shifts the cells so that the midpoint of the bounding box lands on the origin. floorDiv rounds
   * odd sums down: x in 0..3 gives a sum of 3, a shift of -1, and a result of -1..2.
   */
  private static Set<GridPos> centeredCells(Set<GridPos> cells) {
    int minimumX = cells.stream().mapToInt(GridPos::x).min().orElseThrow();
    int maximumX = cells.stream().mapToInt(GridPos::x).max().orElseThrow();
    int minimumZ = cells.stream().mapToInt(GridPos::z).min().orElseThrow();
    int maximumZ = cells.stream().mapToInt(GridPos::z).max().orElseThrow();
    int offsetX = -Math.floorDiv(minimumX + maximumX, 2);
    int offsetZ = -Math.floorDiv(minimumZ + maximumZ, 2);
    TreeSet<GridPos> centered = new TreeSet<>();
    cells.forEach(cell -> centered.add(new GridPos(cell.x() + offsetX, cell.z() + offsetZ)));
    return Collections.unmodifiableSet(centered);
  }

  private static int coordinateSpan(Set<GridPos> cells, boolean x) {
    int minimum = cells.stream().mapToInt(cell -> x ? cell.x() : cell.z()).min().orElseThrow();
    int maximum = cells.stream().mapToInt(cell -> x ? cell.x() : cell.z()).max().orElseThrow();
    return maximum - minimum;
  }

  /**
   * Like coordinateSpan, but measured over road and candidate cells together.
   */
  private static int combinedSpan(Set<GridPos> cells, Set<GridPos> candidates, boolean x) {
    int minimum = Stream.concat(cells.stream(), candidates.stream())
        .mapToInt(cell -> x ? cell.x() : cell.z())
        .min()
        .orElseThrow();
    int maximum = Stream.concat(cells.stream(), candidates.stream())
        .mapToInt(cell -> x ? cell.x() : cell.z())
        .max()
        .orElseThrow();
    return maximum - minimum;
  }

  private record C3RoadShape(
      Set<GridPos> roadCells, int frontageCount, int xSpan, int zSpan, boolean twoDimensional)
      implements Comparable<C3RoadShape> {
    private C3RoadShape {
      roadCells = immutableOrderedCells(roadCells, "C3 compact road shape");
    }

    /**
     * Orders shapes by their larger span, then the sum of spans, then the road cell count, then
     * frontage count (fewer first). It then compares cell by cell in sorted iteration order, which
     * immutableOrderedCells guarantees, so the choice in computeCompactC3RoadCells does not depend
     * on catalogue order.
     */
    @Override
    public int compareTo(C3RoadShape other) {
      int result = Integer.compare(Math.max(xSpan, zSpan), Math.max(other.xSpan, other.zSpan));
      if (result != 0) {
        return result;
      }
      result = Integer.compare(xSpan + zSpan, other.xSpan + other.zSpan);
      if (result != 0) {
        return result;
      }
      result = Integer.compare(roadCells.size(), other.roadCells.size());
      if (result != 0) {
        return result;
      }
      result = Integer.compare(frontageCount, other.frontageCount);
      if (result != 0) {
        return result;
      }
      Iterator<GridPos> first = roadCells.iterator();
      Iterator<GridPos> second = other.roadCells.iterator();
      while (first.hasNext() && second.hasNext()) {
        result = first.next().compareTo(second.next());
        if (result != 0) {
          return result;
        }
      }
      return 0;
    }
  }

  /**
   * The holder class defers building the catalogue until ALL is first read, which happens only
   * when a key misses the road-shape cache and runs computeCompactC3RoadCells.
   */
  private static final class C3RoadShapeCatalog {
    private static final List<C3RoadShape> ALL = buildC3RoadShapeCatalog();
  }

  private record C3RoadPartition(
      List<Set<GridPos>> districtRoads,
      List<GridPos> anchors,
      List<C3ConnectorEdge> connectorEdges) {
    /**
     * One anchor per district and a tree of n - 1 connector edges. planC3 relies on this pairing
     * when it indexes district roads by connector district numbers.
     */
    private C3RoadPartition {
      districtRoads = districtRoads.stream()
          .map(cells -> immutableOrderedCells(cells, "C3 partition district roads"))
          .toList();
      anchors = List.copyOf(anchors);
      connectorEdges = List.copyOf(connectorEdges);
      if (districtRoads.size() != anchors.size()
          || connectorEdges.size() != Math.max(0, anchors.size() - 1)) {
        throw new IllegalArgumentException("C3 road partition is incomplete");
      }
    }
  }

  private record C3ConnectorEdge(
      int fromDistrict, int toDistrict, List<GridPos> orderedRoadCells)
      implements Comparable<C3ConnectorEdge> {
    private C3ConnectorEdge {
      if (fromDistrict < 0 || toDistrict < 0 || fromDistrict == toDistrict) {
        throw new IllegalArgumentException("C3 connector edge has invalid districts");
      }
      orderedRoadCells = List.copyOf(orderedRoadCells);
      if (orderedRoadCells.size() < 2) {
        throw new IllegalArgumentException("C3 connector edge is too short");
      }
    }

    @Override
    public int compareTo(C3ConnectorEdge other) {
      int result = Integer.compare(orderedRoadCells.size(), other.orderedRoadCells.size());
      if (result != 0) {
        return result;
      }
      result = Integer.compare(fromDistrict, other.fromDistrict);
      if (result != 0) {
        return result;
      }
      result = Integer.compare(toDistrict, other.toDistrict);
      if (result != 0) {
        return result;
      }
      for (int index = 0; index < orderedRoadCells.size(); index++) {
        result = orderedRoadCells.get(index).compareTo(other.orderedRoadCells.get(index));
        if (result != 0) {
          return result;
        }
      }
      return 0;
    }
  }

  // Assigns each road cell to the anchor nearest by graph distance, then joins
  // the districts with a minimum spanning tree of shortest anchor paths.
  private static C3RoadPartition partitionC3Roads(
      RoadGraph graph, int districtCount, long settlementSeed) {
    List<GridPos> anchors = selectC3Anchors(graph, districtCount, settlementSeed);
    List<Map<GridPos, Integer>> distances = new ArrayList<>(districtCount);
    for (GridPos anchor : anchors) {
      distances.add(graphDistances(graph, anchor));
    }
    List<LinkedHashSet<GridPos>> owned = new ArrayList<>(districtCount);
    for (int index = 0; index < districtCount; index++) {
      owned.add(new LinkedHashSet<>());
    }
    for (GridPos cell : graph.cells().stream().sorted().toList()) {
      int bestDistrict = 0;
      int bestDistance = distances.getFirst().get(cell);
      for (int district = 1; district < districtCount; district++) {
        int distance = distances.get(district).get(cell);
        if (distance < bestDistance) {
          bestDistrict = district;
          bestDistance = distance;
        }
      }
      owned.get(bestDistrict).add(cell);
    }
    List<Set<GridPos>> districtRoads = new ArrayList<>(districtCount);
    for (int index = 0; index < districtCount; index++) {
      // An anchor is zero steps from itself and at least one step from every other anchor, so on a
      // connected graph each district keeps its own anchor.
      if (!owned.get(index).contains(anchors.get(index))) {
        throw new IllegalStateException("C3 district lost its compact anchor");
      }
      districtRoads.add(immutableOrderedCells(owned.get(index), "C3 partition roads"));
    }
    List<C3ConnectorEdge> edges = new ArrayList<>(Math.max(0, districtCount - 1));
    Set<Integer> connected = new HashSet<>();
    connected.add(0);
    // A Prim-style tree over districts: each round joins the unconnected district reached by the
    // cheapest shortest path from any connected district. Shortest paths are recomputed every
    // round, so the cost grows with the square of the district count times the graph size.
    while (connected.size() < districtCount) {
      C3ConnectorEdge bestEdge = null;
      for (int from : connected.stream().sorted().toList()) {
        for (int to = 0; to < districtCount; to++) {
          if (connected.contains(to)) {
            continue;
          }
          List<GridPos> path = c3ShortestPath(graph, anchors.get(from), anchors.get(to));
          C3ConnectorEdge candidate = new C3ConnectorEdge(from, to, path);
          if (bestEdge == null || candidate.compareTo(bestEdge) < 0) {
            bestEdge = candidate;
          }
        }
      }
      if (bestEdge == null) {
        throw new IllegalStateException("C3 connector MST is incomplete");
      }
      edges.add(bestEdge);
      connected.add(bestEdge.toDistrict());
    }
    return new C3RoadPartition(List.copyOf(districtRoads), List.copyOf(anchors), List.copyOf(edges));
  }

  /**
   * Target i is used for district i, and the list holds twelve targets to match MAXIMUM_DISTRICTS.
   * The first is the bounding-box centre, followed by edge midpoints, corners and three off-centre
   * points. The quarter points use truncating division, so -5 / 2 is -2.
   */
  private static List<GridPos> selectC3Anchors(
      RoadGraph graph, int districtCount, long settlementSeed) {
    int minimumX = graph.cells().stream().mapToInt(GridPos::x).min().orElseThrow();
    int maximumX = graph.cells().stream().mapToInt(GridPos::x).max().orElseThrow();
    int minimumZ = graph.cells().stream().mapToInt(GridPos::z).min().orElseThrow();
    int maximumZ = graph.cells().stream().mapToInt(GridPos::z).max().orElseThrow();
    int centerX = Math.floorDiv(minimumX + maximumX, 2);
    int centerZ = Math.floorDiv(minimumZ + maximumZ, 2);
    List<GridPos> targets = List.of(
        new GridPos(centerX, centerZ),
        new GridPos(minimumX, centerZ),
        new GridPos(maximumX, centerZ),
        new GridPos(centerX, minimumZ),
        new GridPos(centerX, maximumZ),
        new GridPos(minimumX, minimumZ),
        new GridPos(maximumX, maximumZ),
        new GridPos(maximumX, minimumZ),
        new GridPos(minimumX, maximumZ),
        new GridPos((minimumX + centerX) / 2, minimumZ),
        new GridPos((maximumX + centerX) / 2, maximumZ),
        new GridPos(maximumX, (maximumZ + centerZ) / 2));
    List<GridPos> anchors = new ArrayList<>(districtCount);
    Set<GridPos> used = new HashSet<>();
    List<GridPos> sourceCells = graph.cells().stream().sorted().toList();
    // Each district takes the unused road cell nearest its target. The used set keeps anchors
    // distinct, and it throws when the graph has fewer cells than districts.
    for (int index = 0; index < districtCount; index++) {
      GridPos target = targets.get(index);
      GridPos best = null;
      int bestDistance = Integer.MAX_VALUE;
      long bestOrder = 0L;
      for (GridPos cell : sourceCells) {
        if (used.contains(cell)) {
          continue;
        }
        int distance = Math.abs(cell.x() - target.x()) + Math.abs(cell.z() - target.z());
        // XOR-ing the district index into the salt gives each district its own tie order for the
        // same cell.
        long order = DeterministicRandom.forCell(
            settlementSeed, cell, C3_LAYOUT_SALT ^ Integer.toUnsignedLong(index));
        // When distances are equal, a cell replaces the current best only if its unsigned order is
        // lower, or if the order is equal and the cell sorts lower. A greater distance is always
        // skipped.
        if (best != null && distance >= bestDistance) {
          if (distance != bestDistance
              || Long.compareUnsigned(order, bestOrder) >= 0 && (order != bestOrder || cell.compareTo(best) >= 0)) {
            continue;
          }
        }
        best = cell;
        bestDistance = distance;
        bestOrder = order;
      }
      if (best == null) {
        throw new IllegalStateException("C3 compact anchor is missing");
      }
      anchors.add(best);
      used.add(best);
    }
    return List.copyOf(anchors);
  }

  /**
   * Breadth-first search over the graph's recorded connections. putIfAbsent both marks a cell as
   * visited and stores its step count. The search throws if any road cell is unreachable, because
   * partitionC3Roads reads every cell's distance from every anchor.
   */
  private static Map<GridPos, Integer> graphDistances(RoadGraph graph, GridPos start) {
    Map<GridPos, Integer> distances = new HashMap<>();
    ArrayDeque<GridPos> queue = new ArrayDeque<>();
    distances.put(start, 0);
    queue.add(start);
    while (!queue.isEmpty()) {
      GridPos cell = queue.removeFirst();
      int distance = distances.get(cell);
      for (CardinalDirection direction : graph.connections().getOrDefault(cell, Set.of())) {
        GridPos neighbor = cell.offset(direction);
        if (distances.putIfAbsent(neighbor, distance + 1) == null) {
          queue.addLast(neighbor);
        }
      }
    }
    if (distances.size() != graph.cells().size()) {
      throw new IllegalStateException("C3 anchor cannot reach the complete road graph");
    }
    return Map.copyOf(distances);
  }

  /**
   * Breadth-first search that stops as soon as `to` is discovered. Neighbours are expanded in
   * direction ordinal order, so ties between equal-length paths always resolve the same way. The
   * path is read back through parent links from `to`; the start cell's parent is null, which ends
   * the walk.
   */
  private static List<GridPos> c3ShortestPath(RoadGraph graph, GridPos from, GridPos to) {
    Map<GridPos, GridPos> parents = new HashMap<>();
    ArrayDeque<GridPos> queue = new ArrayDeque<>();
    parents.put(from, null);
    queue.add(from);
    while (!queue.isEmpty() && !parents.containsKey(to)) {
      GridPos cell = queue.removeFirst();
      for (CardinalDirection direction : graph.connections().getOrDefault(cell, Set.of()).stream()
          .sorted(Comparator.comparingInt(Enum::ordinal))
          .toList()) {
        GridPos neighbor = cell.offset(direction);
        if (!parents.containsKey(neighbor)) {
          parents.put(neighbor, cell);
          queue.addLast(neighbor);
        }
      }
    }
    if (!parents.containsKey(to)) {
      throw new IllegalStateException("C3 connector path is missing");
    }
    ArrayList<GridPos> path = new ArrayList<>();
    GridPos cursor = to;
    while (cursor != null) {
      path.add(cursor);
      cursor = parents.get(cursor);
    }
    Collections.reverse(path);
    return List.copyOf(path);
  }

  /**
   * Matches frontage cells to district slots over the whole graph rather than per district, so a
   * district may take a cell beside a neighbour's road when its own frontage runs out.
   */
  private static Map<String, List<Plot>> allocateC3DistrictPlots(
      List<Set<GridPos>> districtRoads,
      RoadGraph graph,
      int gridCellSize,
      C3LayoutSpec spec,
      int[] candidatesPerDistrict,
      long settlementSeed,
      Set<GridPos> reservedCells) {
    Map<GridPos, Candidate> all =
        districtCandidates(graph.cells(), graph, settlementSeed, reservedCells);
    if (all.size() < spec.frontageCandidateCount()) {
      throw new IllegalStateException("C3 compact graph lacks oversized frontage-candidate capacity");
    }
    List<CompactSlot> slots = new ArrayList<>(spec.frontageCandidateCount());
    for (int district = 0; district < districtRoads.size(); district++) {
      String id = "district_" + district;
      Set<GridPos> roads = districtRoads.get(district);
      // Each district ranks every candidate the same way: distance to its own roads, then
      // Chebyshev distance from the origin, then compare. All of that district's slots share this
      // list.
      List<Candidate> candidates = new ArrayList<>(all.values());
      candidates.sort(
          Comparator.comparingInt((Candidate c) -> distanceToRoadSet(c.cell(), roads))
              .thenComparingInt(c -> Math.max(Math.abs(c.cell().x()), Math.abs(c.cell().z())))
              .thenComparing(DynamicCityDistrictPlanner::compare));
      List<GridPos> candidateCells = candidates.stream().map(Candidate::cell).toList();
      for (int i = 0; i < candidatesPerDistrict[district]; i++) {
        slots.add(new CompactSlot(id, candidateCells));
      }
    }
    // Every slot accepts every candidate, and the constructor already checked that there are at
    // least as many candidates as slots. A complete matching therefore exists, and the failure
    // exception guards only against a broken invariant.
    Map<GridPos, Integer> slotByCell = new HashMap<>();
    GridPos[] candidateBySlot = new GridPos[slots.size()];
    for (int slot = 0; slot < slots.size(); slot++) {
      if (!augmentCompact(slot, slots, slotByCell, candidateBySlot, new boolean[slots.size()])) {
        throw new IllegalStateException("C3 compact lot matching failed at slot " + slot);
      }
    }
    int plotWidth = gridCellSize; // C3: lots span exactly one road-grid cell
    int plotDepth = gridCellSize;
    Map<String, List<Candidate>> assigned = new LinkedHashMap<>();
    for (int index = 0; index < districtRoads.size(); index++) {
      assigned.put("district_" + index, new ArrayList<>());
    }
    for (int slot = 0; slot < slots.size(); slot++) {
      Candidate candidate = all.get(candidateBySlot[slot]);
      if (candidate == null) {
        throw new IllegalStateException("C3 matched an alien plot");
      }
      assigned.get(slots.get(slot).districtId()).add(candidate);
    }
    Map<String, List<Plot>> plots = new LinkedHashMap<>();
    // Each district's plots are sorted by compare and then named with a two-digit index, giving
    // ids like district_0_plot_00.
    for (Map.Entry<String, List<Candidate>> entry : assigned.entrySet()) {
      entry.getValue().sort(DynamicCityDistrictPlanner::compare);
      ArrayList<Plot> districtPlots = new ArrayList<>(entry.getValue().size());
      for (int index = 0; index < entry.getValue().size(); index++) {
        Candidate candidate = entry.getValue().get(index);
        districtPlots.add(
            new Plot(
                entry.getKey() + "_plot_" + String.format(Locale.ROOT, "%02d", index),
                candidate.cell(),
                candidate.frontage(),
                plotWidth,
                plotDepth));
      }
      plots.put(entry.getKey(), List.copyOf(districtPlots));
    }
    return Collections.unmodifiableMap(plots);
  }

  // Plot size along one axis: the grid cell size, capped by the room the role
  // envelope leaves beyond the span of roads and matched cells.
  private static int c3PlotDimension(
      Set<GridPos> districtRoads, GridPos[] matchedCandidates, int gridCellSize, int envelopeAsymmetric, boolean alongX) {
    int min = districtRoads.stream().mapToInt(c -> alongX ? c.x() : c.z()).min().orElseThrow();
    int max = districtRoads.stream().mapToInt(c -> alongX ? c.x() : c.z()).max().orElseThrow();
    for (GridPos candidate : matchedCandidates) {
      int value = alongX ? candidate.x() : candidate.z();
      min = Math.min(min, value);
      max = Math.max(max, value);
    }
    int span = Math.multiplyExact(max - min, gridCellSize);
    int remaining = Math.multiplyExact(envelopeAsymmetric, 2) - span;
    if (remaining < 1) {
      throw new IllegalStateException(
          "C3_ROLE_ENVELOPE_TOO_SMALL_FOR_GRID: "
              + span
              + ">="
              + Math.multiplyExact(envelopeAsymmetric, 2));
    }
    return Math.min(gridCellSize, remaining);
  }

  /**
   * Built fresh for each planC3 call and shared by all of its connectors. The four block-id fields
   * are what C3Connector checks for the vanilla namespace and what materialIds collects.
   */
  private static CityDistrictLayout.BridgeRule c3VanillaBridgeRule() {
    // Datapack-free approved policy: vanilla block IDs only.
    return new CityDistrictLayout.BridgeRule(
        true,
        4,
        32,
        32,
        2,
        8,
        12,
        3,
        "minecraft:polished_andesite",
        "minecraft:smooth_stone",
        "minecraft:iron_bars",
        List.of(
            "minecraft:stone_bricks",
            "minecraft:cracked_stone_bricks",
            "minecraft:mossy_stone_bricks",
            "minecraft:polished_andesite"),
        "exec-b7e53602-ac7a-40d7-b339-d3a99bf6b33c");
  }

  /// Plans a bounded cardinal graph of four to six cross-shaped districts joined
  /// by straight cardinal connectors, with expansion sockets recorded at the
  /// farthest road cell.
  public Blueprint planC1(
      long settlementSeed, int gridCellSize, boolean reserveEntrance) {
    // The draws are made in a fixed order: district count, offset, then rotation and mirror after
    // the connectors are built. Any change to that order changes the layout for every seed.
    if (gridCellSize <= 0) {
      throw new IllegalArgumentException("grid cell size must be positive");
    }
    DeterministicRandom layoutRandom = new DeterministicRandom(DeterministicRandom
        .derive(settlementSeed, 533695363674669067L));
    int districtCount = 4 + layoutRandom.nextInt(3);
    int spacing = 7;
    // The offset selects which direction in the list the first satellite takes. Later satellites
    // follow the list order, wrapping with & 3.
    int offset = layoutRandom.nextInt(4);
    List<GridPos> directions = List.of(
        new GridPos(1, 0),
        new GridPos(0, 1),
        new GridPos(-1, 0),
        new GridPos(0, -1));
    List<GridPos> centers = new ArrayList<>();
    centers.add(new GridPos(0, 0));
    for (int index = 0; index < Math.min(4, districtCount - 1); index++) {
      GridPos direction = directions.get((offset + index) & 3);
      centers.add(new GridPos(
          direction.x() * spacing,
          direction.z() * spacing));
    }
    // The sixth district sits diagonally, at the sum of the first two satellite directions.
    // Example: with offset 0, directions (1,0) and (0,1) give centre (7,7).
    if (districtCount == 6) {
      GridPos first = directions.get(offset);
      GridPos second = directions.get((offset + 1) & 3);
      centers.add(new GridPos(
          (first.x() + second.x()) * spacing,
          (first.z() + second.z()) * spacing));
    }
    List<Set<GridPos>> districtRoads = new ArrayList<>();
    centers.forEach(center -> districtRoads.add(longCross(center)));
    List<List<GridPos>> connectors = new ArrayList<>();
    // Districts 1 to 4 each connect to the main district. In the six-district case, district 5
    // connects to district 1, which shares its first direction, so that connector runs straight
    // along the second direction.
    for (int index = 1; index < Math.min(5, districtCount); index++) {
      connectors.add(shortestCardinalConnector(districtRoads.getFirst(), districtRoads.get(index)));
    }
    if (districtCount == 6) {
      connectors.add(shortestCardinalConnector(districtRoads.get(1), districtRoads.get(5)));
    }
    // Rotation and mirroring are applied to roads and connectors together. Both are grid
    // isometries, so adjacency and connector contiguity survive the transform.
    int rotation = layoutRandom.nextInt(4);
    boolean mirrored = layoutRandom.nextInt(2) == 1;
    for (int index = 0; index < districtRoads.size(); index++) {
      districtRoads.set(index, transform(districtRoads.get(index), rotation, mirrored));
    }
    for (int index = 0; index < connectors.size(); index++) {
      connectors.set(
          index,
          connectors.get(index).stream().map(cell -> transform(cell, rotation, mirrored)).toList());
    }
    // Unlike the C2 plan, connector cells here lie between the crosses and must be added to the
    // graph explicitly.
    Set<GridPos> roadCells = new TreeSet<>();
    districtRoads.forEach(roadCells::addAll);
    connectors.forEach(roadCells::addAll);
    RoadGraph graph = inducedGraph(roadCells);
    Optional<GridPos> reservedEntrance =
        reserveEntrance ? RoadNetworkPlanner.reservedV2PlotCell(graph, settlementSeed) : Optional.empty();
    List<Plot> allPlots = new ArrayList<>();
    List<CityDistrictLayout.District> districts = new ArrayList<>();
    for (int index = 0; index < districtCount; index++) {
      String districtId = "district_" + index;
      // Each district mixes its index into the seed, so equal cross shapes still rank their
      // candidates differently. District 0 uses the raw seed.
      List<Plot> plots =
          districtPlots(
              districtId,
              districtRoads.get(index),
              graph,
              gridCellSize,
              DEFAULT_BUILDINGS_PER_DISTRICT,
              settlementSeed ^ ((long) index * 0x5a5a5a5a5a5a5a5aL),
              reservedEntrance.orElse(null));
      // districtPlots' first pass takes one lot per road cell without checking the cap, so a
      // nine-cell cross can yield up to nine lots. Only a shortfall below eight fails here.
      if (plots.size() < DEFAULT_BUILDINGS_PER_DISTRICT) {
        throw new IllegalStateException(
            "C1 district lacks eight compact frontages: "
                + districtId
                + "="
                + plots.size());
      }
      allPlots.addAll(plots);
      districts.add(
          new CityDistrictLayout.District(
              districtId,
              index == 0 ? CityDistrictLayout.DistrictRole.MAIN : CityDistrictLayout.DistrictRole.SATELLITE,
              districtRoads.get(index),
              plots.stream().map(Plot::cell).collect(Collectors.toSet()),
              plots.size()));
    }
    List<CityDistrictLayout.Connector> layoutConnectors = new ArrayList<>();
    for (int index = 0; index < connectors.size(); index++) {
      // Connector indices map to 0 → index + 1, except that the last connector in the six-district
      // case links district 1 to district 5, matching the order in which the connectors were added
      // above.
      int from = districtCount == 6 && index == connectors.size() - 1 ? 1 : 0;
      int to = districtCount == 6 && index == connectors.size() - 1 ? 5 : (index + 1);
      layoutConnectors.add(
          new CityDistrictLayout.Connector(
              "district_" + from + "_to_" + to,
              "district_" + from,
              "district_" + to,
              connectors.get(index),
              10,
              CityDistrictLayout.BridgeRule.approved()));
    }
    GridPos mainFarthest = farthestRoadCell(districtRoads, new GridPos(0, 0));
    CardinalDirection mainOutward = outwardFromOrigin(mainFarthest);
    CityDistrictLayout layout =
        new CityDistrictLayout(
            1,
            3,
            "b7_settlements:city_layout/terrain_districts_c1",
            districts,
            layoutConnectors,
            List.of(
                new CityDistrictLayout.ExpansionSocket(
                    "normal_growth_0",
                    CityDistrictLayout.ExpansionRole.NORMAL_DISTRICT,
                    districts.getLast().id(),
                    mainFarthest,
                    mainOutward,
                    96),
                new CityDistrictLayout.ExpansionSocket(
                    "tier_six_growth_0",
                    CityDistrictLayout.ExpansionRole.TIER_SIX_DISTRICT,
                    districts.getLast().id(),
                    mainFarthest,
                    mainOutward.rotateClockwise(1),
                    256),
                new CityDistrictLayout.ExpansionSocket(
                    "large_external_0",
                    CityDistrictLayout.ExpansionRole.LARGE_EXTERNAL_STRUCTURE,
                    districts.getFirst().id(),
                    farthestRoadCell(List.of(districtRoads.getFirst()), mainFarthest),
                    mainOutward.rotateClockwise(2),
                    384)));
    return new Blueprint(graph, List.copyOf(allPlots), layout);
  }

  // Plus-shaped road with four arms of length two around the center.
  private static Set<GridPos> longCross(GridPos center) {
    LinkedHashSet<GridPos> cells = new LinkedHashSet<>();
    cells.add(center);
    for (int distance = 1; distance <= 2; distance++) {
      cells.add(new GridPos(center.x() + distance, center.z()));
      cells.add(new GridPos(center.x() - distance, center.z()));
      cells.add(new GridPos(center.x(), center.z() + distance));
      cells.add(new GridPos(center.x(), center.z() - distance));
    }
    return Set.copyOf(cells);
  }

  /**
   * Finds the closest pair of cells by Manhattan distance. The first pair in sorted order wins
   * ties, because the comparison is strict. It then walks along x, then along z, so the result is
   * an L or a straight line including both endpoints. Example: (2,0) to (5,0) gives (2,0), (3,0),
   * (4,0), (5,0). Overlapping districts (distance 0) are rejected.
   */
  private static List<GridPos> shortestCardinalConnector(
      Set<GridPos> fromDistrict, Set<GridPos> toDistrict) {
    GridPos bestFrom = null;
    GridPos bestTo = null;
    int bestDistance = Integer.MAX_VALUE;
    for (GridPos from : fromDistrict.stream().sorted().toList()) {
      for (GridPos to : toDistrict.stream().sorted().toList()) {
        int distance = Math.abs(from.x() - to.x()) + Math.abs(from.z() - to.z());
        if (distance < bestDistance) {
          bestDistance = distance;
          bestFrom = from;
          bestTo = to;
        }
      }
    }
    if (bestFrom == null || bestTo == null || bestDistance < 1) {
      throw new IllegalStateException("district connector endpoints are invalid");
    }
    ArrayList<GridPos> connector = new ArrayList<>();
    connector.add(bestFrom);
    int currentX = bestFrom.x();
    int currentZ = bestFrom.z();
    while (currentX != bestTo.x()) {
      currentX += Integer.signum(bestTo.x() - currentX);
      connector.add(new GridPos(currentX, currentZ));
    }
    while (currentZ != bestTo.z()) {
      currentZ += Integer.signum(bestTo.z() - currentZ);
      connector.add(new GridPos(currentX, currentZ));
    }
    return List.copyOf(connector);
  }

  /**
   * Ties in distance go to the greater GridPos, because the thenComparing sits inside max.
   */
  private static GridPos farthestRoadCell(List<Set<GridPos>> districtRoads, GridPos origin) {
    return districtRoads.stream()
        .flatMap(Set::stream)
        .max(Comparator.comparingInt((GridPos cell) -> Math.abs(cell.x() - origin.x())
                + Math.abs(cell.z() - origin.z()))
            .thenComparing(GridPos::compareTo))
        .orElseThrow();
  }

  /**
   * Picks the dominant axis, with |x| == |z| counting as the x axis. The origin itself maps to
   * EAST.
   */
  private static CardinalDirection outwardFromOrigin(GridPos plotOrRoadCell) {
    if (Math.abs(plotOrRoadCell.x()) >= Math.abs(plotOrRoadCell.z())) {
      return plotOrRoadCell.x() >= 0 ? CardinalDirection.EAST : CardinalDirection.WEST;
    }
    return plotOrRoadCell.z() >= 0 ? CardinalDirection.SOUTH : CardinalDirection.NORTH;
  }

  private static Set<GridPos> transformedTemplate(int[][] offsets, boolean mirrored) {
    LinkedHashSet<GridPos> cells = new LinkedHashSet<>();
    for (int[] offset : offsets) {
      cells.add(new GridPos(mirrored ? -offset[0] : offset[0], offset[1]));
    }
    return Set.copyOf(cells);
  }

  /**
   * Reflects each offset through the origin and then shifts it, so the template's (0,0) lands on
   * (xTranslation, zTranslation) and its negative offsets land at or beyond that point.
   */
  private static Set<GridPos> translatedMirroredTemplate(
      int[][] offsets, int xTranslation, int zTranslation) {
    LinkedHashSet<GridPos> cells = new LinkedHashSet<>();
    for (int[] offset : offsets) {
      cells.add(new GridPos(xTranslation - offset[0], zTranslation - offset[1]));
    }
    return Set.copyOf(cells);
  }

  // Straight path along x, or a detour that steps out by `bend` at xTrunk and
  // returns to z = 0 at the far end.
  private static List<GridPos> connectorPath(int length, int xTrunk, int bend) {
    ArrayList<GridPos> path = new ArrayList<>();
    path.add(new GridPos(0, 0));
    if (bend == 0) {
      for (int x = 1; x <= length; x++) {
        path.add(new GridPos(x, 0));
      }
      return List.copyOf(path);
    }
    for (int x = 1; x <= xTrunk; x++) {
      path.add(new GridPos(x, 0));
    }
    for (int z = 1; z <= bend; z++) {
      path.add(new GridPos(xTrunk, z));
    }
    for (int x = xTrunk + 1; x <= length; x++) {
      path.add(new GridPos(x, bend));
    }
    for (int z = bend - 1; z >= 0; z--) {
      path.add(new GridPos(length, z));
    }
    return List.copyOf(path);
  }

  private static Set<GridPos> transform(Set<GridPos> cells, int rotation, boolean mirrored) {
    LinkedHashSet<GridPos> transformed = new LinkedHashSet<>();
    cells.forEach(cell -> transformed.add(transform(cell, rotation, mirrored)));
    return Set.copyOf(transformed);
  }

  /**
   * Mirrors x first, then applies each quarter turn as (x, z) → (-z, x). Example: (1,0) becomes
   * (0,1) after one turn and (-1,0) after two. The origin is fixed, and a rotation of 0 or a
   * negative value leaves the cell unrotated.
   */
  private static GridPos transform(GridPos cell, int rotation, boolean mirrored) {
    int x = mirrored ? -cell.x() : cell.x();
    int z = cell.z();
    for (int i = 0; i < rotation; i++) {
      int nextX = -z;
      int nextZ = x;
      x = nextX;
      z = nextZ;
    }
    return new GridPos(x, z);
  }

  /**
   * Links each cell to every neighbour present in the set, so each link is recorded from both
   * sides. The LinkedHashMap keeps the input's iteration order for the graph's entries.
   */
  private static RoadGraph inducedGraph(Set<GridPos> cells) {
    Map<GridPos, Set<CardinalDirection>> links = new LinkedHashMap<>();
    for (GridPos cell : cells) {
      EnumSet<CardinalDirection> directions = EnumSet.noneOf(CardinalDirection.class);
      for (CardinalDirection direction : CardinalDirection.values()) {
        if (cells.contains(cell.offset(direction))) {
          directions.add(direction);
        }
      }
      links.put(cell, directions);
    }
    return new RoadGraph(links);
  }

  // Manhattan distance from a cell to the nearest road cell of the set.
  private static int distanceToRoadSet(GridPos cell, Set<GridPos> roads) {
    int best = Integer.MAX_VALUE;
    for (GridPos road : roads) {
      best = Math.min(best, Math.abs(cell.x() - road.x()) + Math.abs(cell.z() - road.z()));
    }
    return best;
  }

  private record CompactSlot(String districtId, List<GridPos> candidateCells) {
    private CompactSlot {
      candidateCells = List.copyOf(candidateCells);
    }
  }

  // Matches four distinct frontage lots to each quarter over the whole graph,
  // with each quarter preferring lots nearest its own roads.
  private static Map<String, List<Plot>> compactDistrictPlots(
      List<Set<GridPos>> districtRoads,
      RoadGraph graph,
      int gridCellSize,
      long settlementSeed,
      GridPos reservedEntrance) {
    Map<GridPos, Candidate> all =
        districtCandidates(graph.cells(), graph, settlementSeed, reservedEntrance);
    if (all.size() < COMPACT_BUILDINGS_PER_DISTRICT * MINIMUM_DISTRICT_COUNT) {
      throw new IllegalStateException("C2 compact fabric lacks sixteen unique lots: " + all.size());
    }
    List<CompactSlot> slots = new ArrayList<>(COMPACT_BUILDINGS_PER_DISTRICT * MINIMUM_DISTRICT_COUNT);
    for (int district = 0; district < districtRoads.size(); district++) {
      String id = "district_" + district;
      List<Candidate> candidates = new ArrayList<>(all.values());
      Set<GridPos> local = districtRoads.get(district);
      candidates.sort(Comparator.comparingInt((Candidate c) -> distanceToRoadSet(c.cell(), local))
          .thenComparing(DynamicCityDistrictPlanner::compare));
      List<GridPos> candidateCells = candidates.stream().map(Candidate::cell).toList();
      for (int i = 0; i < COMPACT_BUILDINGS_PER_DISTRICT; i++) {
        slots.add(new CompactSlot(id, candidateCells));
      }
    }
    // Four quarters with four slots each must give sixteen. A different road list length would
    // surface here before matching.
    if (slots.size() != COMPACT_BUILDINGS_PER_DISTRICT * MINIMUM_DISTRICT_COUNT) {
      throw new IllegalStateException("C2 compact slot count drifted");
    }
    Map<GridPos, Integer> slotByCell = new HashMap<>();
    GridPos[] cellBySlot = new GridPos[slots.size()];
    for (int slot = 0; slot < slots.size(); slot++) {
      if (!augmentCompact(slot, slots, slotByCell, cellBySlot, new boolean[slots.size()])) {
        throw new IllegalStateException("C2 compact lot matching failed at slot " + slot);
      }
    }
    Map<String, List<Candidate>> byDistrict = new LinkedHashMap<>();
    for (int index = 0; index < districtRoads.size(); index++) {
      byDistrict.put("district_" + index, new ArrayList<>());
    }
    for (int slot = 0; slot < slots.size(); slot++) {
      CompactSlot district = slots.get(slot);
      Candidate candidate = all.get(cellBySlot[slot]);
      if (candidate == null) {
        throw new IllegalStateException("C2 matched an alien lot");
      }
      byDistrict.get(district.districtId()).add(candidate);
    }
    Map<String, List<Plot>> result = new LinkedHashMap<>();
    for (Map.Entry<String, List<Candidate>> entry : byDistrict.entrySet()) {
      entry.getValue().sort(DynamicCityDistrictPlanner::compare);
      ArrayList<Plot> plots = new ArrayList<>(entry.getValue().size());
      for (int index = 0; index < entry.getValue().size(); index++) {
        Candidate candidate = entry.getValue().get(index);
        plots.add(
            new Plot(
                entry.getKey() + "_plot_" + String.format(Locale.ROOT, "%02d", index),
                candidate.cell(),
                candidate.frontage(),
                gridCellSize,
                gridCellSize));
      }
      result.put(entry.getKey(), List.copyOf(plots));
    }
    // The returned map has no defined iteration order. plan looks quarters up by id, so order does
    // not matter there.
    return Map.copyOf(result);
  }

  private static Map<GridPos, Candidate> districtCandidates(
      Set<GridPos> roads, RoadGraph graph, long seed, GridPos reserved) {
    return districtCandidates(
        roads, graph, seed, reserved == null ? Set.of() : Set.of(reserved));
  }

  /// Collects every cell beside the given roads that is neither road nor
  /// excluded, keeping the lowest-ordered candidate for each cell.
  private static Map<GridPos, Candidate> districtCandidates(
      Set<GridPos> roads, RoadGraph graph, long seed, Set<GridPos> excludedCells) {
    Set<GridPos> blocked = excludedCells == null ? Set.of() : Set.copyOf(excludedCells);
    Map<GridPos, Candidate> candidates = new HashMap<>();
    for (GridPos road : roads.stream().sorted().toList()) {
      for (CardinalDirection direction : CardinalDirection.values()) {
        GridPos cell = road.offset(direction);
        if (!graph.cells().contains(cell) && !blocked.contains(cell)) {
          candidates.merge(
              cell,
              new Candidate(road, cell, direction.opposite(), DeterministicRandom.forCell(seed, cell, 0x44594e5f504c4f54L ^ road.hashCode())),
              (current, next) -> compare(current, next) <= 0 ? current : next);
        }
      }
    }
    return Map.copyOf(candidates);
  }

  /**
   * Uses no randomness: every candidate's order is 0, and the list is sorted by cell, then road,
   * then frontage ordinal. The result is empty only when every cell beside a road is occupied.
   */
  private static Optional<Candidate> canonicalFutureFrontage(
      RoadGraph graph, Set<GridPos> occupiedCells) {
    Objects.requireNonNull(graph, "C3 future-frontage road graph");
    Set<GridPos> occupied = occupiedCells == null ? Set.of() : Set.copyOf(occupiedCells);
    List<Candidate> candidates = new ArrayList<>();
    for (GridPos road : graph.cells().stream().sorted().toList()) {
      for (CardinalDirection direction : CardinalDirection.values()) {
        GridPos cell = road.offset(direction);
        if (!graph.cells().contains(cell) && !occupied.contains(cell)) {
          candidates.add(new Candidate(road, cell, direction.opposite(), 0L));
        }
      }
    }
    candidates.sort(
        Comparator.comparing(Candidate::cell)
            .thenComparing(Candidate::road)
            .thenComparingInt(candidate -> candidate.frontage().ordinal()));
    return candidates.stream().findFirst();
  }

  /**
   * Augmenting-path step of bipartite matching. The slot tries its cells in preference order,
   * taking a free cell or pushing that cell's current owner onto another cell recursively. The
   * visited array stops a slot being revisited within one augmentation. Recursion depth is bounded
   * by the number of slots.
   */
  private static boolean augmentCompact(
      int slot,
      List<CompactSlot> slots,
      Map<GridPos, Integer> slotByCell,
      GridPos[] cellBySlot,
      boolean[] visited) {
    if (visited[slot]) {
      return false;
    }
    visited[slot] = true;
    for (GridPos cell : slots.get(slot).candidateCells()) {
      Integer owner = slotByCell.get(cell);
      if (owner == null || augmentCompact(owner, slots, slotByCell, cellBySlot, visited)) {
        slotByCell.put(cell, slot);
        cellBySlot[slot] = cell;
        return true;
      }
    }
    return false;
  }

  /// Builds a main district at the origin and one satellite joined by a single
  /// connector; each district needs at least six frontage plots.
  public Blueprint planC0(
      long settlementSeed, int gridCellSize, boolean reserveEntrance) {
    if (gridCellSize <= 0) {
      throw new IllegalArgumentException("grid cell size must be positive");
    }
    DeterministicRandom layoutRandom = new DeterministicRandom(DeterministicRandom
        .derive(settlementSeed, LAYOUT_SALT));
    // The satellite offset is 3 or 4, and a bend is possible only at 4. Since xTranslation - 3 is
    // 0 or 1, the trunk draw always uses a bound of 1.
    int xTranslation = 3 + layoutRandom.nextInt(2);
    int bend = xTranslation == 4 && layoutRandom.nextInt(2) == 1 ? 1 : 0;
    int xTrunk = 2 + layoutRandom.nextInt(Math.max(1, xTranslation - 3));
    Set<GridPos> mainTemplate = transformedTemplate(
        DISTRICT_TEMPLATES[layoutRandom.nextInt(DISTRICT_TEMPLATES.length)],
        false);
    Set<GridPos> satelliteTemplate = translatedMirroredTemplate(
        DISTRICT_TEMPLATES[layoutRandom.nextInt(DISTRICT_TEMPLATES.length)],
        xTranslation,
        0);
    List<GridPos> connector = connectorPath(xTranslation, xTrunk, bend);
    int rotation = layoutRandom.nextInt(4);
    boolean mirrored = layoutRandom.nextInt(2) == 1;
    // Main, satellite and connector all get the same transform, so the connector still meets the
    // main district at the origin and the satellite at its shifted template origin.
    Set<GridPos> mainCells = transform(mainTemplate, rotation, mirrored);
    Set<GridPos> satelliteCells = transform(satelliteTemplate, rotation, mirrored);
    List<GridPos> connectorCells = connector.stream()
        .map(cell -> transform(cell, rotation, mirrored))
        .toList();
    Set<GridPos> roadCells = new TreeSet<>();
    roadCells.addAll(mainCells);
    roadCells.addAll(satelliteCells);
    roadCells.addAll(connectorCells);
    RoadGraph graph = inducedGraph(roadCells);
    Optional<GridPos> reservedEntrance = reserveEntrance
        ? RoadNetworkPlanner.reservedV2PlotCell(graph, settlementSeed)
        : Optional.empty();
    List<Plot> mainPlots = districtPlots(
        "district_0",
        mainCells,
        graph,
        gridCellSize,
        DEFAULT_BUILDINGS_PER_DISTRICT,
        settlementSeed,
        reservedEntrance.orElse(null));
    // XOR-ing a constant into the satellite's seed gives it a different candidate order from the
    // main district. Lots may still come from cells beside the connector, because only graph cells
    // are excluded.
    List<Plot> satellitePlots = districtPlots(
        "district_1",
        satelliteCells,
        graph,
        gridCellSize,
        DEFAULT_BUILDINGS_PER_DISTRICT,
        settlementSeed ^ 0x5a5a5a5a5a5a5a5aL,
        reservedEntrance.orElse(null));
    // The threshold is six lots per district, lower than the cap of eight used to select them.
    if (mainPlots.size() < 6 || satellitePlots.size() < 6) {
      throw new IllegalStateException(
          "dynamic district topology lacks compact building frontage: main="
          + mainPlots.size()
          + ", satellite="
          + satellitePlots.size()
          + ", separation="
          + xTranslation
          + ", bend="
          + bend);
    }
    List<Plot> allPlots = new ArrayList<>(mainPlots.size() + satellitePlots.size());
    allPlots.addAll(mainPlots);
    allPlots.addAll(satellitePlots);
    // The connector path starts at (0,0), which every transform leaves fixed, so the main-side
    // socket cell is always the origin.
    GridPos mainFarthest = connectorCells.getFirst();
    GridPos satelliteFarthest = connectorCells.getLast();
    // The direction points from the second connector cell back to the first, that is, away from
    // the connector.
    CardinalDirection mainOutward = outwardDirection(connectorCells.get(1), mainFarthest);
    CardinalDirection satelliteOutward = outwardDirection(
        connectorCells.get(connectorCells.size() - 2), satelliteFarthest);
    CityDistrictLayout layout = new CityDistrictLayout(
        1,
        2,
        "b7_settlements:city_layout/dynamic_districts_v2",
        List.of(
            new CityDistrictLayout.District(
                "district_0",
                CityDistrictLayout.DistrictRole.MAIN,
                mainCells,
                mainPlots.stream().map(Plot::cell).collect(Collectors.toSet()),
                mainPlots.size()),
            new CityDistrictLayout.District(
                "district_1",
                CityDistrictLayout.DistrictRole.SATELLITE,
                satelliteCells,
                satellitePlots.stream().map(Plot::cell).collect(Collectors.toSet()),
                satellitePlots.size())),
        List.of(new CityDistrictLayout.Connector(
                "district_0_to_1",
                "district_0",
                "district_1",
                connectorCells,
                10,
                CityDistrictLayout.BridgeRule.approved())),
        List.of(
            new CityDistrictLayout.ExpansionSocket(
                "normal_growth_0",
                CityDistrictLayout.ExpansionRole.NORMAL_DISTRICT,
                "district_1",
                satelliteFarthest,
                satelliteOutward,
                96),
            new CityDistrictLayout.ExpansionSocket(
                "tier_six_growth_0",
                CityDistrictLayout.ExpansionRole.TIER_SIX_DISTRICT,
                "district_1",
                satelliteFarthest,
                satelliteOutward.rotateClockwise(1),
                256),
            new CityDistrictLayout.ExpansionSocket(
                "large_external_0",
                CityDistrictLayout.ExpansionRole.LARGE_EXTERNAL_STRUCTURE,
                "district_0",
                mainFarthest,
                mainOutward.rotateClockwise(3),
                384)));
    return new Blueprint(graph, List.copyOf(allPlots), layout);
  }

  /**
   * Greedy selection. First, each road cell in sorted order takes its best-ranked candidate that
   * faces it and is not yet taken. Then the remaining candidates in compare order fill up to
   * maximumPlots. The filter adds a cell only on its first pass, and findFirst stops after one
   * success, so a rejected candidate does not mark its cell.
   */
  private static List<Plot> districtPlots(
      String districtId,
      Set<GridPos> roads,
      RoadGraph graph,
      int gridCellSize,
      int maximumPlots,
      long seed,
      GridPos reservedEntrance) {
    Map<GridPos, Candidate> candidatesByCell = new HashMap<>();
    for (GridPos road : roads.stream().sorted().toList()) {
      for (CardinalDirection direction : CardinalDirection.values()) {
        GridPos candidateCell = road.offset(direction);
        if (!graph.cells().contains(candidateCell) && !candidateCell.equals(reservedEntrance)) {
          candidatesByCell.merge(
              candidateCell,
              new Candidate(
                  road,
                  candidateCell,
                  direction.opposite(),
                  DeterministicRandom.forCell(
                      seed, candidateCell, PLOT_SALT ^ road.hashCode())),
              (current, next) -> compare(current, next) <= 0 ? current : next);
        }
      }
    }
    List<Candidate> candidates = new ArrayList<>(candidatesByCell.values());
    candidates.sort(DynamicCityDistrictPlanner::compare);
    LinkedHashSet<GridPos> selectedCells = new LinkedHashSet<>();
    List<Candidate> selected = new ArrayList<>(maximumPlots);
    for (GridPos road : roads.stream().sorted().toList()) {
      candidates.stream()
          .filter(candidate -> candidate.road().equals(road))
          .filter(candidate -> selectedCells.add(candidate.cell()))
          .findFirst()
          .ifPresent(selected::add);
    }
    for (Candidate candidate : candidates) {
      if (selected.size() >= maximumPlots) {
        break;
      }
      if (selectedCells.add(candidate.cell())) {
        selected.add(candidate);
      }
    }
    // The final sort is by compare, so plot ids follow the random order key rather than road
    // order.
    selected.sort(DynamicCityDistrictPlanner::compare);
    ArrayList<Plot> plots = new ArrayList<>(selected.size());
    for (int index = 0; index < selected.size(); index++) {
      Candidate candidate = selected.get(index);
      plots.add(new Plot(
          districtId + "_plot_" + String.format(Locale.ROOT, "%02d", index),
          candidate.cell(),
          candidate.frontage(),
          gridCellSize,
          gridCellSize));
    }
    return List.copyOf(plots);
  }

  /**
   * road is the cell being faced, cell is the plot cell, frontage points from the plot to that
   * road, and order is the seed-derived ranking key.
   */
  private record Candidate(GridPos road, GridPos cell, CardinalDirection frontage, long order) {}

  /// Road graph, plots and district layout of a planned settlement.
  public record Blueprint(RoadGraph graph, List<Plot> plots, CityDistrictLayout layout) {
    /**
     * Connector cells must lie in the graph, and the plot count must equal the layout's
     * maximumPlannedBuildings total.
     */
    public Blueprint {
      if (!graph.cells().containsAll(layout.connectorRoadCells())) {
        throw new IllegalArgumentException("district connector leaves the road graph");
      }
      plots = List.copyOf(plots);
      if (plots.size() != layout.maximumPlannedBuildings()) {
        throw new IllegalArgumentException("district plot capacity drifted");
      }
    }
  }

  /**
   * Compares order as unsigned, so keys with the top bit set sort after all others. Ties fall to
   * cell order and then to frontage ordinal, which makes the order total for distinct cells.
   */
  private static int compare(Candidate left, Candidate right) {
    int byOrder = Long.compareUnsigned(left.order(), right.order());
    if (byOrder != 0) {
      return byOrder;
    }
    int byCell = left.cell().compareTo(right.cell());
    if (byCell != 0) {
      return byCell;
    }
    return Comparator.comparingInt(CardinalDirection::ordinal).compare(left.frontage(), right.frontage());
  }

  /**
   * Returns the direction whose step equals plot minus edge. Any pair that is not one cardinal
   * step apart throws.
   */
  private static CardinalDirection outwardDirection(GridPos edge, GridPos plot) {
    int stepX = plot.x() - edge.x();
    int stepZ = plot.z() - edge.z();
    for (CardinalDirection direction : CardinalDirection.values()) {
      if (direction.stepX() == stepX && direction.stepZ() == stepZ) {
        return direction;
      }
    }
    throw new IllegalArgumentException("connector endpoint is not cardinally adjacent");
  }

  /**
   * Sorts the cells through a TreeSet, then copies them into a LinkedHashSet, keeping sorted
   * iteration while contains uses hashing. Nulls throw with the given label.
   */
  private static Set<GridPos> immutableOrderedCells(Set<GridPos> cells, String name) {
    Objects.requireNonNull(cells, name);
    TreeSet<GridPos> ordered = new TreeSet<>();
    cells.forEach(cell -> ordered.add(Objects.requireNonNull(cell, name)));
    return Collections.unmodifiableSet(new LinkedHashSet<>(ordered));
  }

  private static void requireVanillaId(String id, String label) {
    if (id == null || !id.startsWith("minecraft:")) {
      throw new IllegalArgumentException(label + " must use the minecraft namespace");
    }
  }

  /**
   * Breadth-first search from the smallest cell that also checks each recorded link points to a
   * graph cell and is mirrored from the other side. Cells reached twice are skipped by the seen
   * check.
   */
  private static void validateConnectedGraph(RoadGraph graph) {
    if (graph.cells().isEmpty()) {
      throw new IllegalArgumentException("C3 road graph is empty");
    }
    Set<GridPos> seen = new HashSet<>();
    ArrayDeque<GridPos> queue = new ArrayDeque<>();
    queue.add(graph.cells().stream().min(GridPos::compareTo).orElseThrow());
    while (!queue.isEmpty()) {
      GridPos cell = queue.removeFirst();
      if (!seen.add(cell)) {
        continue;
      }
      for (CardinalDirection direction : graph.connections().getOrDefault(cell, Set.of())) {
        GridPos neighbor = cell.offset(direction);
        if (!graph.cells().contains(neighbor)
            || !graph.connections().getOrDefault(neighbor, Set.of()).contains(direction.opposite())) {
          throw new IllegalArgumentException("C3 road graph connection is not reciprocal");
        }
        queue.addLast(neighbor);
      }
    }
    if (seen.size() != graph.cells().size()) {
      throw new IllegalArgumentException("C3 local road graph is disconnected");
    }
  }

  /**
   * The C3Blueprint constructor gives every district id an entry in edges, even with no links, so
   * comparing sizes detects any district the walk from the root did not reach.
   */
  private static void validateConnectedDistricts(
      String rootId, Map<String, Set<String>> edges) {
    Set<String> seen = new HashSet<>();
    ArrayDeque<String> queue = new ArrayDeque<>();
    queue.add(rootId);
    while (!queue.isEmpty()) {
      String id = queue.removeFirst();
      if (!seen.add(id)) {
        continue;
      }
      edges.getOrDefault(id, Set.of()).stream().sorted().forEach(queue::addLast);
    }
    if (seen.size() != edges.size()) {
      throw new IllegalArgumentException("C3 district graph is disconnected");
    }
  }
}
