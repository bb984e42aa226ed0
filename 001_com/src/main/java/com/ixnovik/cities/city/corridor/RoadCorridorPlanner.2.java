package com.ixnovik.cities.city.corridor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

public final class RoadCorridorPlanner {
  public enum Variant { CONTOUR, SWITCHBACK, TUNNEL, BRIDGE }
  public enum Segment { SURFACE, OPEN_CUT, PORTAL, TUNNEL, BRIDGE, DEEP_CUT }
  public enum Action {
    SURFACE, CLEARANCE, EXCAVATION, FILL, FOUNDATION, BRIDGE_DECK, ABUTMENT,
    BRIDGE_EDGE_DECK, BRIDGE_EDGE_ABUTMENT, BRIDGE_EDGE_GUARD, LOCAL_DECK
  }
  public enum ProtectionKind {
    ROOF, SIDE_MASS, ABUTMENT_SUPPORT, FLOW, FOUNDATION_SUPPORT
  }
  private static final int[][] CARDINAL_NEIGHBORS = { { -1, 0 }, { 0, -1 }, { 0, 1 }, { 1, 0 } };

  /**
   * Coordinates must be finite and within 30,000,000 of the origin. Negative zero is rewritten to
   * positive zero because record equality compares doubles bitwise, so -0.0 and 0.0 would
   * otherwise make unequal points. toString, which feeds the patch root, would also differ.
   */
  public record Point(double x, double surfaceY, double z) {
    public Point {
      if (!Double.isFinite(x) || !Double.isFinite(surfaceY) || !Double.isFinite(z)
          || Math.abs(x) > 30_000_000 || Math.abs(z) > 30_000_000)
        throw new IllegalArgumentException("Invalid corridor coordinate");
      if (x == 0) x = 0;
      if (surfaceY == 0) surfaceY = 0;
      if (z == 0) z = 0;
    }
  }

  public record CrossSectionCell(int x, int z) implements Comparable<CrossSectionCell> {
    public CrossSectionCell {
      // Widened to long because Math.abs(Integer.MIN_VALUE) is still negative and would slip past
      // the bound.
      if (Math.abs((long) x) > 30_000_000 || Math.abs((long) z) > 30_000_000)
        throw new IllegalArgumentException("Invalid cross-section coordinate");
    }

    @Override
    public int compareTo(CrossSectionCell other) {
      int compared = Integer.compare(x, other.x);
      return compared == 0 ? Integer.compare(z, other.z) : compared;
    }
  }

  public record Intervention(int x, int minY, int maxY, int z, Action action) {}

  public record Protection(int x, int minY, int maxY, int z, ProtectionKind kind) {
    public Protection {
      if (minY > maxY) throw new IllegalArgumentException("Empty protection interval");
      Objects.requireNonNull(kind, "protection kind");
    }
  }

  public record Plan(String candidateId, Variant variant, List<Point> centerline,
      List<Surface> surfaces, List<Intervention> interventions, List<Protection> protections,
      List<Span> spans, double cost) {
    /**
     * List.copyOf gives unmodifiable lists and throws on null lists or elements.
     */
    public Plan {
      centerline = List.copyOf(centerline);
      surfaces = List.copyOf(surfaces);
      interventions = List.copyOf(interventions);
      protections = List.copyOf(protections);
      spans = List.copyOf(spans);
    }

    public Stage stage() {
      return Stage.GEOMETRY_CHECKED;
    }

    public Set<OpenGate> openGates() {
      return Set.of(OpenGate.values());
    }
  }

  /**
   * Orders by x, then z. The TreeMap and TreeSet below depend on it, so column order, and with it
   * the patch root, is deterministic.
   */
  private record Xz(int x, int z) implements Comparable<Xz> {
    @Override
    public int compareTo(Xz other) {
      int compared = Integer.compare(x, other.x);
      return compared == 0 ? Integer.compare(z, other.z) : compared;
    }
  }

  public static final class SharedEndpointPatch {
    private final String bridgeLinkId;
    private final String providerLinkId;
    private final String sharedNodeId;
    private final String root;
    private final Point sharedEndpoint;
    private final ValidatedPlan originalBridge;
    private final ValidatedPlan provider;
    private final int junctionRadius;
    private final List<SharedEndpointPatchColumn> columns;
    private final List<CrossSectionCell> anchorColumns;
    private final List<SharedEndpointPatchColumn> anchorEvidence;

    private SharedEndpointPatch(String bridgeLinkId, String providerLinkId,
        String sharedNodeId, Point sharedEndpoint, ValidatedPlan originalBridge,
        ValidatedPlan provider, int junctionRadius,
        List<SharedEndpointPatchColumn> columns, List<SharedEndpointPatchColumn> anchors) {
      this.bridgeLinkId = bridgeLinkId;
      this.providerLinkId = providerLinkId;
      this.sharedNodeId = sharedNodeId;
      this.sharedEndpoint = sharedEndpoint;
      this.originalBridge = originalBridge;
      this.provider = provider;
      this.junctionRadius = junctionRadius;
      this.columns = List.copyOf(columns);
      this.anchorEvidence = List.copyOf(anchors);
      this.anchorColumns = anchors.stream()
          .map(column -> new CrossSectionCell(column.providerSurface().x(),
              column.providerSurface().z()))
          .toList();
      // The root covers identities, endpoint, radius, both plans' roots and every column in list
      // order. Reordering the columns or these parts changes the root.
      var parts = new ArrayList<String>(List.of(
          "shared-endpoint-patch:v2", bridgeLinkId, providerLinkId, sharedNodeId,
          sharedEndpoint.toString(), Integer.toString(junctionRadius),
          originalBridge.geometryRootSha256(), originalBridge.validationRootSha256(),
          provider.geometryRootSha256(), provider.validationRootSha256()));
      columns.forEach(column -> parts.add(column.rootSha256()));
      anchors.forEach(column -> parts.add(column.rootSha256()));
      this.root = sharedRoot(parts);
    }

    public String bridgeLinkId() { return bridgeLinkId; }
    public String providerLinkId() { return providerLinkId; }
    public String sharedNodeId() { return sharedNodeId; }
    public Point sharedEndpoint() { return sharedEndpoint; }
    public ValidatedPlan originalBridge() { return originalBridge; }
    public ValidatedPlan provider() { return provider; }
    public int junctionRadius() { return junctionRadius; }
    public List<SharedEndpointPatchColumn> columns() { return columns; }
    public List<CrossSectionCell> anchorColumns() { return anchorColumns; }

    public String rootSha256() {
      return root;
    }
  }

  /**
   * Checks only the bridge side, the shared node and endpoint, and column contents. Provider
   * identity and provider roots are not compared, so patches from different providers match when
   * their columns are identical.
   */
  public static boolean compatibleSharedEndpointColumns(SharedEndpointPatch first,
      SharedEndpointPatchColumn firstColumn, SharedEndpointPatch second,
      SharedEndpointPatchColumn secondColumn) {
    Objects.requireNonNull(first);
    Objects.requireNonNull(firstColumn);
    Objects.requireNonNull(second);
    Objects.requireNonNull(secondColumn);
    return first.bridgeLinkId().equals(second.bridgeLinkId())
        && first.sharedNodeId().equals(second.sharedNodeId())
        && first.sharedEndpoint().equals(second.sharedEndpoint())
        && first.junctionRadius() == second.junctionRadius()
        && first.originalBridge().geometryRootSha256().equals(
            second.originalBridge().geometryRootSha256())
        && first.originalBridge().validationRootSha256().equals(
            second.originalBridge().validationRootSha256())
        && Objects.equals(firstColumn.originalSurface(), secondColumn.originalSurface())
        && Objects.equals(firstColumn.originalEdge(), secondColumn.originalEdge())
        && firstColumn.originalWrites().equals(secondColumn.originalWrites())
        && firstColumn.transferredProtections().equals(
            secondColumn.transferredProtections())
        && firstColumn.providerSurface().equals(secondColumn.providerSurface())
        && firstColumn.providerFill().equals(secondColumn.providerFill())
        && firstColumn.providerSurfaceWrite().equals(
            secondColumn.providerSurfaceWrite())
        && firstColumn.providerClearance().equals(
            secondColumn.providerClearance())
        && firstColumn.providerBearing().equals(
            secondColumn.providerBearing());
  }

  public static Optional<SharedEndpointPatch> sharedEndpointPatch(String bridgeNodeId,
      String providerNodeId, String sharedNodeId, Point sharedEndpoint,
      ValidatedPlan original, ValidatedPlan provider, CorridorLimits limits,
      int junctionRadius) {
    return sharedEndpointPatch(bridgeNodeId, providerNodeId, sharedNodeId,
        sharedEndpoint, original, provider, limits, junctionRadius, ignored -> {});
  }

  public static Optional<SharedEndpointPatch> sharedEndpointPatch(String bridgeNodeId,
      String providerNodeId, String sharedNodeId, Point sharedEndpoint,
      ValidatedPlan original, ValidatedPlan provider, CorridorLimits limits,
      int junctionRadius, LongConsumer budget) {
    return sharedEndpointPatch(bridgeNodeId, providerNodeId, sharedNodeId,
        sharedEndpoint, original, provider, limits, junctionRadius, budget,
        ignored -> {});
  }

  /**
   * Identities, the junction radius and the shared endpoint are checked first. A mismatch throws;
   * any other mismatch returns empty. A null identity throws from id.length(). Every visited
   * element is charged to the budget through peek. anyMatch and noneMatch stop early, so only the
   * elements actually streamed are charged.
   */
  public static Optional<SharedEndpointPatch> sharedEndpointPatch(String bridgeNodeId,
      String providerNodeId, String sharedNodeId, Point sharedEndpoint,
      ValidatedPlan original, ValidatedPlan provider, CorridorLimits limits,
      int junctionRadius, LongConsumer budget, Consumer<String> diagnostic) {
    Objects.requireNonNull(sharedEndpoint);
    Objects.requireNonNull(original);
    Objects.requireNonNull(provider);
    Objects.requireNonNull(limits);
    Objects.requireNonNull(budget);
    Objects.requireNonNull(diagnostic);
    budget.accept(1);
    // Each identity has the form namespace:path, in lowercase, digits and _.- with / also allowed
    // in the path, and at most 224 characters.
    for (var id : List.of(bridgeNodeId, providerNodeId, sharedNodeId))
      if (id.length() > 224 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
        throw new IllegalArgumentException("Invalid shared patch identity");
    if (junctionRadius < 1 || junctionRadius > 48)
      throw new IllegalArgumentException("Shared patch junction bound");
    var originalPlan = original.plan();
    var providerPlan = provider.plan();
    // The original must be a bridge, and the provider a contour or switchback with no bridge or
    // tunnel spans. Both must be built on the same terrain, and neither may already carry
    // shared-endpoint construction. One of the provider's ends must be the shared endpoint.
    if (bridgeNodeId.equals(providerNodeId)
        || originalPlan.variant() != Variant.BRIDGE
        || original.sharedEndpointConstruction().active()
        || provider.sharedEndpointConstruction().active()
        || (providerPlan.variant() != Variant.CONTOUR
            && providerPlan.variant() != Variant.SWITCHBACK)
        || providerPlan.spans().stream().peek(span -> budget.accept(1))
            .anyMatch(span -> span.segment() == Segment.BRIDGE
                || span.segment() == Segment.TUNNEL)
        || original.terrainRoot == null
        || !original.terrainRoot.equals(provider.terrainRoot)
        || (!same(providerPlan.centerline().getFirst(), sharedEndpoint)
            && !same(providerPlan.centerline().getLast(), sharedEndpoint)))
      return Optional.empty();
    // A centreline whose first and last points both equal the endpoint resolves to station 0.
    int sharedStation = same(originalPlan.centerline().getFirst(), sharedEndpoint) ? 0
        : same(originalPlan.centerline().getLast(), sharedEndpoint)
            ? originalPlan.centerline().size() - 1 : -1;
    if (sharedStation < 0) return Optional.empty();
    // At least one bridge span must enter or leave at the shared station.
    if (originalPlan.spans().stream().peek(span -> budget.accept(1)).noneMatch(span ->
        span.segment() == Segment.BRIDGE && (span.entryConnection() == sharedStation
            || span.exitConnection() == sharedStation))) return Optional.empty();
    // Anchors must fall inside this cross-section at the shared station.
    Set<Xz> junction = Set.copyOf(crossSection(
        originalPlan.centerline(), sharedStation,
        limits.totalWidth() + 2, 0,
        new BridgeEdgeProjectionCounter(budget)));
    budget.accept(junction.size());
    Map<Xz, Surface> originalSurfaces = new HashMap<>();
    originalPlan.surfaces().forEach(surface -> {
      budget.accept(1);
      originalSurfaces.put(new Xz(surface.x(), surface.z()), surface);
    });
    Map<Xz, BridgeEdgeColumn> originalEdges = new HashMap<>();
    for (var edge : validatedBridgeEdgeColumns(original, limits,
        new BridgeEdgeProjectionCounter(budget))) {
      budget.accept(1);
      // Two edge columns on one cell make the bridge ambiguous, so no patch is built.
      if (originalEdges.put(new Xz(edge.x(), edge.z()), edge) != null)
        return Optional.empty();
    }
    var originalWrites = interventionColumns(originalPlan.interventions(), budget);
    var providerWrites = interventionColumns(providerPlan.interventions(), budget);
    var originalProtections = protectionColumns(originalPlan.protections(), budget);
    budget.accept(providerPlan.protections().size());
    var providerProtections = Set.copyOf(providerPlan.protections());
    var components = new TreeMap<Xz, Surface>();
    var anchors = new TreeSet<Xz>();
    for (var surface : providerPlan.surfaces()) {
      budget.accept(1);
      var coordinate = new Xz(surface.x(), surface.z());
      // Distance is taken from the cell centre, and cells exactly at the radius are kept. With the
      // endpoint at (10.5, 4.5) and radius 3, cell (13, 4) has distance 3 and stays.
      if (StrictMath.hypot(coordinate.x() + .5 - sharedEndpoint.x(),
          coordinate.z() + .5 - sharedEndpoint.z()) > junctionRadius) continue;
      var originalSurface = originalSurfaces.get(coordinate);
      var originalEdge = originalEdges.get(coordinate);
      // A provider cell is kept only if it lies on an original surface or abutment at the junction
      // (an anchor), on bridge body, or on an abutment. Any kept cell therefore has an original
      // surface or an original edge.
      boolean anchor = junction.contains(coordinate) && ((originalSurface != null
              && surface(originalSurface.segment()))
          || (originalEdge != null && originalEdge.abutment()
              && originalEdge.station() == sharedStation));
      boolean bridgeBody = (originalSurface != null
              && originalSurface.segment() == Segment.BRIDGE)
          || (originalEdge != null && !originalEdge.abutment());
      boolean abutment = originalEdge != null && originalEdge.abutment()
          || (originalSurface != null && surface(originalSurface.segment())
              && originalWrites.getOrDefault(coordinate, List.of()).stream()
                  .peek(write -> budget.accept(1))
                  .anyMatch(write -> write.action() == Action.ABUTMENT));
      if (!anchor && !bridgeBody && !abutment) continue;
      components.put(coordinate, surface);
      if (anchor) anchors.add(coordinate);
      // Too many columns is an error, not an empty result.
      if (components.size() > limits.maxColumns())
        throw new IllegalArgumentException("Shared patch column budget");
    }
    if (anchors.isEmpty()) return Optional.empty();
    budget.accept(anchors.size());
    // Ties in distance fall back to Xz order, so the seed is always the same for the same input.
    var seed = anchors.stream()
        .min(Comparator.comparingDouble((Xz value) -> StrictMath.hypot(
                value.x() + .5 - sharedEndpoint.x(),
                value.z() + .5 - sharedEndpoint.z()))
            .thenComparing(Comparator.naturalOrder()))
        .orElseThrow();
    // Flood fill from the anchor closest to the shared endpoint.
    var seen = new TreeSet<Xz>(Set.of(seed));
    var pending = new ArrayDeque<>(List.of(seed));
    while (!pending.isEmpty()) {
      budget.accept(1);
      var current = pending.removeFirst();
      for (var delta : CARDINAL_NEIGHBORS) {
        budget.accept(1);
        var next = new Xz(current.x() + delta[0], current.z() + delta[1]);
        if (components.containsKey(next) && seen.add(next)) pending.addLast(next);
      }
    }
    var plainEvidence = new ArrayList<SharedEndpointPatchColumn>();
    var anchorEvidence = new ArrayList<SharedEndpointPatchColumn>();
    for (var coordinate : seen) {
      budget.accept(1);
      var evidence = positivePatchColumn(originalSurfaces.get(coordinate),
          originalEdges.get(coordinate), components.get(coordinate),
          originalWrites.getOrDefault(coordinate, List.of()),
          originalProtections.getOrDefault(coordinate, List.of()),
          providerWrites.getOrDefault(coordinate, List.of()), providerProtections,
          sharedEndpoint, limits, budget);
      // The patch is all or nothing: one failing column reports a diagnostic and cancels the whole
      // patch.
      if (evidence == null) {
        var columnProviderWrites =
            providerWrites.getOrDefault(coordinate, List.of());
        // This rebuilds the bearing expected by positivePatchColumn for the report only. It looks
        // at no more than the first four writes.
        var expectedFill = columnProviderWrites.stream().limit(4).filter(
                write -> write.action() == Action.FILL).findFirst().orElse(null);
        var expectedBearing = expectedFill == null ? null : new Protection(
            coordinate.x(), expectedFill.minY() - 1, expectedFill.minY() - 1,
            coordinate.z(), ProtectionKind.FOUNDATION_SUPPORT);
        var columnOriginalWrites =
            originalWrites.getOrDefault(coordinate, List.of());
        var columnOriginalProtections =
            originalProtections.getOrDefault(coordinate, List.of());
        var rejected = "shared_patch_column_rejected{"
            + "at=" + coordinate.x() + "," + coordinate.z() + ","
            + "original_geometry_root=" + original.geometryRootSha256() + ","
            + "original_validation_root=" + original.validationRootSha256() + ","
            + "provider_geometry_root=" + provider.geometryRootSha256() + ","
            + "provider_validation_root=" + provider.validationRootSha256() + ","
            + "anchor_count=" + anchors.size() + ","
            + "anchors=" + anchors.stream().limit(4).toList() + ","
            + "connected_count=" + seen.size() + ","
            + "original_surface=" + originalSurfaces.get(coordinate) + ","
            + "original_edge=" + originalEdges.get(coordinate) + ","
            + "original_write_count=" + columnOriginalWrites.size() + ","
            + "original_writes="
            + columnOriginalWrites.stream().limit(4).toList() + ","
            + "original_protection_count=" + columnOriginalProtections.size() + ","
            + "original_protections="
            + columnOriginalProtections.stream().limit(4).toList() + ","
            + "provider_surface=" + components.get(coordinate) + ","
            + "provider_write_count=" + columnProviderWrites.size() + ","
            + "provider_writes="
            + columnProviderWrites.stream().limit(4).toList() + ","
            + "expected_provider_bearing=" + expectedBearing + ","
            + "provider_bearing_present=" + (expectedBearing != null
                && providerProtections.contains(expectedBearing))
            + "}";
        // The report is capped at 4096 characters: 4092 kept plus the four-character "...}".
        diagnostic.accept(rejected.length() <= 4096
            ? rejected : rejected.substring(0, 4092) + "...}");
        return Optional.empty();
      }
      if (anchors.contains(coordinate)) anchorEvidence.add(evidence);
      else plainEvidence.add(evidence);
    }
    // A patch made only of anchor columns changes nothing beyond the junction, so it is refused.
    if (plainEvidence.isEmpty()) return Optional.empty();
    return Optional.of(new SharedEndpointPatch(bridgeNodeId, providerNodeId,
        sharedNodeId, sharedEndpoint, original, provider, junctionRadius,
        plainEvidence, anchorEvidence));
  }

  /**
   * Returns null unless the column matches the exact shape below. When originalEdge is null,
   * original is non-null because of how columns were selected above.
   */
  private static SharedEndpointPatchColumn positivePatchColumn(
      Surface original, BridgeEdgeColumn originalEdge, Surface provider,
      List<Intervention> originalWrites, List<Protection> originalProtections,
      List<Intervention> providerWrites, Set<Protection> providerProtections,
      Point sharedEndpoint, CorridorLimits limits, LongConsumer budget) {
    // The provider surface must be a full-height surface at exactly the endpoint's height and must
    // line up with the original's body height.
    if (provider.isLowerSlab() || !surface(provider.segment())
        || Double.compare(provider.surfaceY(), sharedEndpoint.surfaceY()) != 0
        || (original != null && (original.isLowerSlab()
            || original.topHalfY() != provider.topHalfY()))
        || originalEdge != null
            && originalEdge.bodyY() != provider.bodyY()) return null;
    int x = provider.x(), z = provider.z(), bodyY = provider.bodyY();
    // The original's base write is the edge's own action; otherwise it is a deck for bridge
    // surfaces and an abutment for the rest.
    var originalAction = originalEdge != null ? originalEdge.baseAction()
        : original.segment() == Segment.BRIDGE ? Action.BRIDGE_DECK : Action.ABUTMENT;
    var originalSurface = originalWrites.stream().peek(write -> budget.accept(1))
        .filter(write -> write.action() == originalAction).toList();
    if (originalSurface.size() != 1) return null;
    var originalSurfaceWrite = originalSurface.getFirst();
    // A deck write tops out at bodyY. An abutment tops out one lower because a separate SURFACE
    // write sits at bodyY.
    if (originalSurfaceWrite.minY() >= bodyY
        || originalSurfaceWrite.maxY() != (originalAction == Action.ABUTMENT
            ? bodyY - 1 : bodyY)) return null;
    var providerFills = providerWrites.stream().peek(write -> budget.accept(1))
        .filter(write -> write.action() == Action.FILL).toList();
    if (providerFills.size() != 1) return null;
    var fill = providerFills.getFirst();
    // Exactly one provider fill, topping out just under the surface and reaching at least as deep
    // as the original base.
    if (fill.x() != x || fill.z() != z || fill.maxY() != bodyY - 1
        || fill.minY() > originalSurfaceWrite.minY()) return null;
    var providerSurface = new Intervention(
        x, bodyY, bodyY, z, Action.SURFACE);
    var providerClearance = new Intervention(
        x, bodyY + 1, bodyY + limits.clearance(), z, Action.CLEARANCE);
    // Bearing sits one block below the fill. With fill 60..63 it is at 59.
    var providerBearing = new Protection(x, fill.minY() - 1,
        fill.minY() - 1, z, ProtectionKind.FOUNDATION_SUPPORT);
    List<Protection> transferredProtections = List.of();
    // A deeper fill is only allowed under decks. The original must then hold exactly one FLOW over
    // the gap, and it moves to the patch. With fill from 60 and deck from 64, FLOW covers 60..63.
    if (fill.minY() < originalSurfaceWrite.minY()) {
      if (originalAction != Action.BRIDGE_DECK
          && originalAction != Action.BRIDGE_EDGE_DECK) return null;
      var originalFlow = new Protection(x, fill.minY(),
          originalSurfaceWrite.minY() - 1, z, ProtectionKind.FLOW);
      budget.accept(originalProtections.size());
      if (!Set.copyOf(originalProtections).equals(Set.of(originalFlow))) return null;
      transferredProtections = List.of(originalFlow);
    }
    budget.accept(providerWrites.size());
    // Sets ignore order and duplicates. The provider must write only the fill, the surface at
    // bodyY and clearance from bodyY+1 to bodyY+clearance.
    if (!Set.copyOf(providerWrites).equals(
            Set.of(fill, providerSurface, providerClearance))
        || !providerProtections.contains(providerBearing)) return null;
    // Without a transfer, the original must have no FLOW and must already support the bearing's
    // level.
    if (transferredProtections.isEmpty() && (originalProtections.stream()
            .peek(protection -> budget.accept(1))
            .anyMatch(protection -> protection.kind() == ProtectionKind.FLOW)
        || originalProtections.stream().peek(protection -> budget.accept(1))
            .noneMatch(protection -> (protection.kind()
                    == ProtectionKind.FOUNDATION_SUPPORT
                || protection.kind() == ProtectionKind.ABUTMENT_SUPPORT)
                && protection.maxY() == providerBearing.maxY()))) return null;
    var expectedOriginal = new HashSet<Intervention>(List.of(originalSurfaceWrite));
    if (originalEdge != null) {
      expectedOriginal.add(originalEdge.guard());
      // Edge columns expect the guard plus clearance starting two above the body; other columns
      // expect clearance starting one above.
      expectedOriginal.add(new Intervention(
          x, bodyY + 2, bodyY + limits.clearance(), z, Action.CLEARANCE));
    } else {
      if (originalAction == Action.ABUTMENT) {
        expectedOriginal.add(new Intervention(x, bodyY, bodyY, z, Action.SURFACE));
      }
      expectedOriginal.add(new Intervention(
          x, bodyY + 1, bodyY + limits.clearance(), z, Action.CLEARANCE));
    }
    budget.accept(originalWrites.size());
    if (!Set.copyOf(originalWrites).equals(expectedOriginal)) return null;
    return new SharedEndpointPatchColumn(original, originalEdge, provider, fill,
        providerSurface, providerClearance, providerBearing,
        originalWrites, transferredProtections);
  }

}
