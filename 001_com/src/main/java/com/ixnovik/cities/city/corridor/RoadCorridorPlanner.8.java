package com.ixnovik.cities.city.corridor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Plans road-corridor interventions. */
public final class RoadCorridorPlanner {
  /** Vertical approach used by a planned corridor. */
  public enum Variant {
    CONTOUR,
    SWITCHBACK,
    TUNNEL,
    BRIDGE
  }

  /** Probed material at one vertical cell. */
  public enum Cell {
    AIR,
    SOLID,
    BEARING,
    FLUID,
    UNKNOWN
  }

  /** Vertical classification of a road centerline sample. */
  public enum Segment {
    SURFACE,
    OPEN_CUT,
    PORTAL,
    TUNNEL,
    BRIDGE,
    DEEP_CUT
  }

  /** Concrete excavation, fill, clearance, and structure actions. */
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

  /** Why a forbidden placement is protected. */
  public enum ProtectionKind {
    ROOF,
    SIDE_MASS,
    ABUTMENT_SUPPORT,
    FLOW,
    FOUNDATION_SUPPORT
  }

  /** Validated centerline point; negative zero is normalized to zero. */
  public record Point(double x, double surfaceY, double z) {
    public Point {
      // NaN and infinities are rejected, and x and z are limited to ±30,000,000. surfaceY has no
      // range here and is bounded later against the corridor limits.
      if (!Double.isFinite(x)
          || !Double.isFinite(surfaceY)
          || !Double.isFinite(z)
          || Math.abs(x) > 30_000_000
          || Math.abs(z) > 30_000_000) {
        throw new IllegalArgumentException("Invalid corridor coordinate");
      }
      // Records compare double components with Double.compare, which tells -0.0 from 0.0. Since
      // -0.0 == 0.0 is true, this replaces negative zero with positive zero, so equal coordinates
      // give equal points and equal hashes.
      if (x == 0.0) {
        x = 0.0;
      }
      if (surfaceY == 0.0) {
        surfaceY = 0.0;
      }
      if (z == 0.0) {
        z = 0.0;
      }
    }
  }

  /** Route endpoints of a corridor. */
  public record Connection(Point start, Point end) {
    public Connection {
      Objects.requireNonNull(start);
      Objects.requireNonNull(end);
    }
  }

  /** Probed terrain column; fluid, if any, must lie above the ground. */
  public record Column(int groundY, int fluidTopY, Feature feature) {
    public static final int NO_FLUID = Integer.MIN_VALUE;

    public Column {
      Objects.requireNonNull(feature);
      if (fluidTopY != NO_FLUID && fluidTopY <= groundY) {
        throw new IllegalArgumentException("Fluid below ground");
      }
    }
  }

  /** Inclusive Y interval at one horizontal column. */
  public record Intervention(int x, int minY, int maxY, int z, Action action) {}

  /** Protected placement interval. */
  public record Protection(
      int x, int minY, int maxY, int z, ProtectionKind kind) {
    public Protection {
      if (minY > maxY) {
        throw new IllegalArgumentException("Empty protection interval");
      }
      Objects.requireNonNull(kind, "protection kind");
    }
  }

  /** Integer span over the centerline stations. */
  public record Span(
      Segment segment,
      int firstStation,
      int lastStation,
      int entryConnection,
      int exitConnection,
      double length) {}

  /** Side of a bridge edge. */
  public enum BridgeSide {
    LEFT,
    RIGHT
  }

  /**
   * Only edge-sharing neighbours are used, never diagonals, so bridge edges must connect face to
   * face.
   */
  private static final int[][] CARDINAL_NEIGHBORS = {
    {-1, 0}, {0, -1}, {0, 1}, {1, 0}
  };

  private record Xz(int x, int z) implements Comparable<Xz> {
    @Override
    public int compareTo(Xz other) {
      int result = Integer.compare(x, other.x);
      return result == 0 ? Integer.compare(z, other.z) : result;
    }
  }

  /** Planning state of one centerline station. */
  private static final class Row {
    final int index;
    final int floor;
    final int minGround;
    final int maxCut;
    final Point point;
    final List<Xz> width;
    final List<Xz> sides;
    /**
     * Segment is the only mutable field; resolvePortals changes DEEP_CUT rows to PORTAL.
     */
    Segment segment;

    Row(int index, Point point, List<Xz> width, List<Xz> sides, int floor,
        int minGround, int maxCut, Segment segment) {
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

  /** Keeps one bridge-edge column per position; only shared abutments may overlap. */
  static List<BridgeEdgeColumn> physicalBridgeEdgeColumns(
      List<BridgeEdgeColumn> columns, CorridorLimits limits) {
    Map<Xz, List<BridgeEdgeColumn>> owners = new TreeMap<>();
    columns.forEach(column ->
        claimPhysicalBridgeEdge(owners, new Xz(column.x(), column.z()), column, limits));
    // Keys sort by x then z, so the output follows that order, and only the first claimant of a
    // shared abutment is kept.
    return owners.values().stream().map(List::getFirst).toList();
  }

  private static void claimPhysicalBridgeEdge(
      Map<Xz, List<BridgeEdgeColumn>> owners, Xz xz,
      BridgeEdgeColumn column, CorridorLimits limits) {
    List<BridgeEdgeColumn> list = owners.computeIfAbsent(
        xz, ignored -> new ArrayList<>(2));
    // Equal columns are ignored, so repeated input never counts as a conflict.
    if (list.stream().anyMatch(column::equals)) {
      return;
    }
    // A position holds at most two columns, and the second must be the shared abutment of the
    // first.
    if (list.size() >= 2
        || (!list.isEmpty()
            && !sameSharedBridgeAbutment(list.getFirst(), column))) {
      reject("BRIDGE_EDGE_OWNER_OR_HEIGHT_CONFLICT");
    }
    list.add(column);
    // The budget counts distinct positions, not claimed columns.
    if (owners.size() > limits.maxColumns()) {
      reject("BRIDGE_EDGE_BUDGET");
    }
  }

  static boolean sameSharedBridgeAbutment(
      BridgeEdgeColumn first, BridgeEdgeColumn second) {
    // Equal spans are excluded, so one span can never claim a position twice through its own
    // abutments.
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
    // Two abutments count as one physical column only where two bridge spans meet at a single
    // surface station, exiting one span and entering the other.
    return (first.span().exitConnection() == sharedStation
            && second.span().entryConnection() == sharedStation)
        || (second.span().exitConnection() == sharedStation
            && first.span().entryConnection() == sharedStation);
  }

  private record BridgeEdgeJoin(
      Xz position,
      BridgeEdgeColumn edge,
      int firstComponent,
      int secondComponent,
      boolean rawRing) {}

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
    chain.forEach((position, edge) -> {
      projectionWork(work, 1);
      // The walk starts from every column of this span and side that sits at the entry connection
      // station.
      if (edge.station() == span.entryConnection()) {
        visited.add(position);
        pending.add(position);
      }
    });
    if (pending.isEmpty()) {
      reject("BRIDGE_EDGE_TWO_ABUTMENTS_REQUIRED");
    }
    boolean reached = false;
    while (!pending.isEmpty()) {
      projectionWork(work, 1);
      Xz current = pending.removeFirst();
      BridgeEdgeColumn column = chain.get(current);
      reached |= column.station() == span.exitConnection();
      for (int[] offset : CARDINAL_NEIGHBORS) {
        projectionWork(work, 1);
        Xz next = new Xz(current.x + offset[0], current.z + offset[1]);
        BridgeEdgeColumn neighbor = chain.get(next);
        // A step may rise or fall by at most one cell between edge-adjacent columns, and their
        // intervals from minimumY to bodyY must overlap.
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
    // The chain must reach the exit connection station, and every column of this span and side
    // must be reachable, so a detached piece fails.
    if (!reached || visited.size() != chain.size()) {
      reject("BRIDGE_EDGE_DISCONNECTED");
    }
  }

  private static List<BridgeEdgeColumn> bindBridgeEdgeActions(
      List<BridgeEdgeColumn> columns,
      Collection<Intervention> interventions,
      CorridorLimits limits) {
    return bindBridgeEdgeActions(columns, interventions, limits, null);
  }

  private static List<BridgeEdgeColumn> bindBridgeEdgeActions(
      List<BridgeEdgeColumn> columns,
      Collection<Intervention> interventions,
      CorridorLimits limits,
      BridgeEdgeProjectionCounter work) {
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
        // An abutment at either end connection may also bind to a BRIDGE_EDGE_DECK intervention,
        // such as a neighbouring span's deck at a shared station.
        boolean sharedAbutment =
            column.abutment()
                && (column.station() == column.span().entryConnection()
                    || column.station() == column.span().exitConnection())
                && candidate.action() == Action.BRIDGE_EDGE_DECK;
        if (candidate.action() != column.baseAction() && !sharedAbutment) {
          continue;
        }
        // Only an intervention whose top equals the column's body height can bind. Two such
        // matches are ambiguous and rejected.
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
      boolean supportFill = base.action() == Action.BRIDGE_EDGE_ABUTMENT;
      if (!supportFill) {
        // A deck base must cover exactly the column's interval.
        if (base.minY() != column.minimumY()) {
          reject("BRIDGE_EDGE_DECK_INTERVAL_DRIFT");
        }
      } else {
        if (base.minY() > column.minimumY()) {
          reject("BRIDGE_EDGE_ABUTMENT_GAP");
        }
        // Example: minimumY 70 with base minY 67 gives a support loss of 3, which is allowed only
        // with fill enabled and maxRetainingHeight of at least 3.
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
      // The bound column takes its lower end from the base, so an abutment's support fill becomes
      // part of its interval.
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
    // Every typed intervention must be bound to some column. Unbound ones, or equal interventions
    // listed twice, make the counts differ.
    int typedBases = typed.values().stream().mapToInt(List::size).sum();
    if (validatedTypedBases.size() != typedBases) {
      reject("BRIDGE_EDGE_EXTRA_TYPED_BASE");
    }
    return List.copyOf(result);
  }

  private static BridgeEdgeColumn writeBridgeEdge(
      BridgeEdgeColumn column, Probe probe, Set<Intervention> interventions,
      Set<Protection> obligations, FillLedger fill) {
    Xz xz = new Xz(column.x(), column.z());
    Column ground = probe.column(xz);
    CorridorLimits limits = probe.limits;
    int guard = column.bodyY() + limits.clearance();
    BridgeEdgeColumn written = column;
    // An abutment over a fluid column is written as an ordinary deck column without support fill.
    // It is checked against terrain, flow and freeboard like any span column.
    boolean supportedAbutment =
        column.abutment() && ground.fluidTopY() != Column.NO_FLUID;
    if (column.abutment() && !supportedAbutment) {
      if (limits.fillLimits().enabled()
          && ground.groundY() < column.minimumY()) {
        // Fill height counts the cells from just above ground up to just below minimumY: ground 60
        // and minimumY 64 give 3.
        int height = Math.subtractExact(
            column.minimumY(), ground.groundY() + 1);
        if (limits.maxRetainingHeight() == 0
            || height > limits.maxRetainingHeight()) {
          reject("BRIDGE_EDGE_UNSUPPORTED_ABUTMENT");
        }
        if (probe.cell(xz, ground.groundY()) != Cell.BEARING) {
          reject("BRIDGE_EDGE_UNSUPPORTED_ABUTMENT");
        }
        // Every cell from just above the bearing cell up to the deck must be open air for the
        // fill.
        for (int y = ground.groundY() + 1; y <= column.bodyY(); y++) {
          if (probe.cell(xz, y) != Cell.AIR) {
            reject("BRIDGE_EDGE_ABUTMENT_OBSTRUCTION");
          }
        }
        int supportBase = Math.addExact(ground.groundY(), 1);
        written = new BridgeEdgeColumn(column.span(), column.side(),
            column.station(), column.x(), column.z(),
            supportBase, column.bodyY(), true);
        obligations.add(new Protection(xz.x, ground.groundY(),
            ground.groundY(), xz.z, ProtectionKind.ABUTMENT_SUPPORT));
        fill.record(xz, column.bodyY(), height, false);
      } else {
        // Without fill, the ground must reach at least one cell below the deck body.
        if (ground.groundY() < column.bodyY() - 1) {
          reject("BRIDGE_EDGE_UNSUPPORTED_ABUTMENT");
        }
        bearing(probe, xz, column.minimumY() - limits.foundationDepth(),
            column.bodyY() - 1, "BRIDGE_EDGE_UNSUPPORTED_ABUTMENT");
        obligations.add(new Protection(
            xz.x, column.minimumY() - limits.foundationDepth(),
            column.minimumY() - 1, xz.z,
            ProtectionKind.ABUTMENT_SUPPORT));
      }
    } else {
      if (supportedAbutment) {
        written = new BridgeEdgeColumn(column.span(), column.side(),
            column.station(), column.x(), column.z(),
            column.minimumY(), column.bodyY(), false);
      }
      // A span column may not touch terrain; the ground must lie strictly below the deck
      // underside.
      if (ground.groundY() >= column.minimumY()) {
        reject("BRIDGE_EDGE_TERRAIN_COLLISION");
      }
      // Freeboard counts the free cells between the fluid top and the deck underside: fluid top 62
      // and minimumY 66 leave cells 63..65, three in all.
      if (ground.fluidTopY() != Column.NO_FLUID
          && column.minimumY() - ground.fluidTopY() - 1
            < limits.waterFreeboard()) {
        reject("BRIDGE_EDGE_WATER_FREEBOARD");
      }
      for (int y = ground.groundY() + 1; y < column.minimumY(); y++) {
        // With no fluid, fluidTopY is Integer.MIN_VALUE, so no cell is expected to be FLUID and
        // the whole gap under the deck must be AIR.
        Cell expected = y <= ground.fluidTopY() ? Cell.FLUID : Cell.AIR;
        if (probe.cell(xz, y) != expected) {
          reject("BRIDGE_EDGE_FLOW_OBSTRUCTION");
        }
      }
      protectBridgeVoidOrDirectBearing(probe, ground, xz,
          column.minimumY(), obligations,
          "BRIDGE_EDGE_DIRECT_BEARING_REQUIRED");
      for (int y = column.minimumY(); y <= column.bodyY(); y++) {
        if (probe.cell(xz, y) != Cell.AIR) {
          reject("BRIDGE_EDGE_DECK_OBSTRUCTION");
        }
      }
    }
    // Guard cells above the body, up to the clearance height, must already be air.
    for (int y = column.bodyY() + 1; y <= guard; y++) {
      if (probe.cell(xz, y) != Cell.AIR) {
        reject("BRIDGE_EDGE_GUARD_OBSTRUCTION");
      }
    }
    add(interventions, probe, xz, written.minimumY(), written.bodyY(),
        written.baseAction(), false);
    add(interventions, probe, xz, column.bodyY() + 1, column.bodyY() + 1,
        Action.BRIDGE_EDGE_GUARD, false);
    add(interventions, probe, xz, column.bodyY() + 2, guard,
        Action.CLEARANCE, false);
    return written;
  }

  private static double[] geometry(
      Connection connection, List<Point> centerline, CorridorLimits limits) {
    // At least two stations are needed to form one segment.
    if (centerline.size() < 2 || centerline.size() > limits.maxStations()) {
      reject("STATION_BUDGET");
    }
    if (!same(centerline.getFirst(), connection.start())
        || !same(centerline.getLast(), connection.end())) {
      reject("ENDPOINT_DRIFT");
    }
    double[] prefix = new double[centerline.size()];
    double previousGrade = Double.NaN;
    double previousCurvature = Double.NaN;
    for (int i = 0; i < centerline.size(); i++) {
      Point point = centerline.get(i);
      // Each surface point must leave room for foundations below and for clearance plus minimum
      // tunnel cover above.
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
      // Samples closer than 0.1 or farther than maxSampleGap apart are rejected. The 1.0E-8 slack
      // on each limit absorbs rounding.
      if (length < 0.1 || length > limits.maxSampleGap() + 1.0E-8) {
        reject("CENTERLINE_SAMPLING");
      }
      // prefix[i] is the horizontal distance from the first station; prefix[0] stays 0.
      prefix[i] = prefix[i - 1] + length;
      // Example: a rise of 0.5 over a run of 10 is a grade of 0.05.
      double grade = (point.surfaceY() - previous.surfaceY()) / length;
      if (Math.abs(grade) > limits.maxGrade() + 1.0E-8) {
        reject("GRADIENT");
      }
      // The NaN starting grade skips the change check on the first segment.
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
        // This is the signed turn angle from the cross and dot products. StrictMath gives
        // identical results on every JVM, so the same centerline always passes or fails the same
        // way.
        double turn = StrictMath.atan2(
            firstX * secondZ - firstZ * secondX,
            firstX * secondX + firstZ * secondZ);
        // Curvature divides by the mean of the two segment lengths. A 90 degree turn between two
        // segments of length 10 gives about 0.157, a radius near 6.4.
        double ds = (length + horizontal(before, previous)) / 2.0;
        double curvature = turn / ds;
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
      boolean tunnelBefore = first > 0 && rows.get(first - 1).segment == Segment.TUNNEL;
      boolean tunnelAfter = last + 1 < rows.size()
          && rows.get(last + 1).segment == Segment.TUNNEL;
      // This relies on enum order: only the TUNNEL and BRIDGE variants may carry deep cuts. A
      // deep-cut run must also touch a tunnel on exactly one side.
      if (variant.ordinal() < Variant.TUNNEL.ordinal()
          || tunnelBefore == tunnelAfter
          || runLength(rows, prefix, first, last) > limits.maxPortalLength()) {
        reject("DEEP_OPEN_CUT");
      }
      for (int j = first; j <= last; j++) {
        if (rows.get(j).maxCut > limits.maxPortalCutDepth()) {
          reject("PORTAL_CUT_DEPTH");
        }
        // Accepted deep-cut rows become PORTAL, so validateSpans later folds them into the
        // adjoining tunnel span.
        rows.get(j).segment = Segment.PORTAL;
      }
    }

    // Open-cut runs are measured separately; relabelled portal rows no longer count.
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
      // Tunnel spans join TUNNEL and PORTAL rows, while bridge spans join only BRIDGE rows.
      while (i + 1 < rows.size() && (bridge
          ? rows.get(i + 1).segment == Segment.BRIDGE
          : rows.get(i + 1).segment == Segment.TUNNEL
              || rows.get(i + 1).segment == Segment.PORTAL)) {
        i++;
      }
      int last = i;
      // A span may not start or end the centerline; it needs a station on each side to connect to.
      if (first == 0 || last == rows.size() - 1) {
        reject(bridge ? "TWO_ABUTMENTS_REQUIRED" : "TWO_PORTALS_REQUIRED");
      }
      if (!surface(rows.get(first - 1).segment)
          || !surface(rows.get(last + 1).segment)) {
        reject("END_CONNECTION");
      }
      double length = runLength(rows, prefix, first, last);
      if (bridge && length > limits.maxUnsupportedBridgeSpan()) {
        reject("UNSUPPORTED_SPAN");
      }
      if (!bridge
          && (length < limits.minTunnelLength()
              || length > limits.maxTunnelLength())) {
        reject("TUNNEL_LENGTH");
      }
      // Entry and exit are the neighbouring surface stations, which bridge abutments use to match
      // shared stations. Runs made only of portals are still reported as TUNNEL.
      spans.add(new Span(
          bridge ? Segment.BRIDGE : Segment.TUNNEL,
          first, last, first - 1, last + 1, length));
    }
    return spans;
  }

  private static void validateTunnel(Row row, Probe probe, Set<Protection> obligations) {
    CorridorLimits limits = probe.limits;
    int floor = row.floor;
    // Example: floor 50, clearance 4, cover 3 and foundation depth 2 give top 54. solid is then
    // checked over 49..57 under the roadway, and the roof is protected over 55..57.
    int top = floor + limits.clearance();
    for (Xz xz : row.width) {
      solid(probe, xz, floor - limits.foundationDepth() + 1,
          top + limits.minTunnelCover(), "TUNNEL_CAVITY_OR_FLUID");
      obligations.add(new Protection(xz.x, top + 1,
          top + limits.minTunnelCover(), xz.z, ProtectionKind.ROOF));
    }
    // Side columns need solid mass only from the floor up, without the foundation depth.
    for (Xz xz : row.sides) {
      solid(probe, xz, floor, top + limits.minTunnelCover(), "TUNNEL_SIDE_MASS");
      obligations.add(new Protection(xz.x, floor,
          top + limits.minTunnelCover(), xz.z, ProtectionKind.SIDE_MASS));
    }
  }

}
