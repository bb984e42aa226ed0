package de.quavero.settlements.runtime.worldgen.v3.plan;

import de.quavero.settlements.runtime.planner.CityDistrictLayout;
import de.quavero.settlements.runtime.planner.GridPos;
import de.quavero.settlements.runtime.planner.SettlementPlan;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainRegion;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class WorldBlueprintV3CityMaterializer {
  record RoadBuild(WorldBlueprintV3.RoadGraphSpec graph, WorldBlueprintV3.EntranceSpec entrance,
                   WorldBlueprintV3.Bounds builtBounds, Map<String, WorldBlueprintV3.Point> plotEntrances,
                   List<WorldBlueprintV3.BridgeSpec> bridges) {
    /**
     * Copies the list so later changes by the caller cannot reach the record. List.copyOf rejects
     * a null list or null elements.
     */
    RoadBuild { bridges = List.copyOf(bridges); }
  }

  /**
   * Every listed city field and each district's id, bounds and plots must equal the expected
   * template; otherwise this throws IllegalStateException.
   */
  private static void requireC3AbstractCityReplay(WorldBlueprintV3.CitySpec actual, WorldBlueprintV3.CitySpec expected) {
    if (!actual.id().equals(expected.id()) || actual.zone() != expected.zone()
        || !actual.center().equals(expected.center()) || actual.traderCount() != expected.traderCount()
        || actual.hasFutureLargePoiSocket() != expected.hasFutureLargePoiSocket()
        || !actual.officialEntrance().equals(expected.officialEntrance())
        || !actual.builtBounds().equals(expected.builtBounds())
        || actual.districts().size() != expected.districts().size()) throw new IllegalStateException("C3 abstract city differs from its translated sealed template");
    // Districts are matched by index. The size check above guarantees both lists are equally long
    // here.
    for (int index = 0; index < expected.districts().size(); index++) {
      WorldBlueprintV3.DistrictSpec expected_district = expected.districts().get(index), actual_district = actual.districts().get(index);
      if (!expected_district.id().equals(actual_district.id()) || !expected_district.bounds().equals(actual_district.bounds())
          || !expected_district.plots().equals(actual_district.plots())) throw new IllegalStateException("C3 abstract district/lot projection drifted: " + expected_district.id());
    }
    // Zero offsets mean the replayed graph must match the expected one exactly, with no
    // translation.
    requireTranslatedHorizontalRoadGraph(expected.roadGraph(), actual.roadGraph(), 0, 0);
  }

  private static Map<String, WorldBlueprintV3.RoadPath> translatedC3HorizontalPaths(WorldBlueprintV3.RoadGraphSpec graph, int dx, int dz) {
    Objects.requireNonNull(graph, "sealed C3 horizontal road graph");
    HashMap<String, WorldBlueprintV3.RoadPath> paths = new HashMap<>();
    for (WorldBlueprintV3.RoadPath source : graph.paths()) {
      WorldBlueprintV3.RoadPath translated = new WorldBlueprintV3.RoadPath(source.id(), source.fromNodeId(),
          source.toNodeId(), source.roadClass(), source.widthBlocks(), source.materialProfile(),
          source.centerLine().stream().map(point -> translated(point, dx, dz)).toList(), source.technicalStraight(),
          source.plannedStraight(), List.of(), List.of(), List.of());
      // A repeated path id would silently replace an earlier path, so it is rejected instead.
      if (paths.put(translated.id(), translated) != null) throw new IllegalStateException("sealed C3 horizontal graph contains duplicate path ids");
    }
    // The returned map is unmodifiable.
    return Map.copyOf(paths);
  }

  private static WorldBlueprintV3.RoadPath requireSealedHorizontalPath(Map<String, WorldBlueprintV3.RoadPath> paths, String id) {
    WorldBlueprintV3.RoadPath path = paths.get(id);
    if (path == null) throw new IllegalStateException("sealed C3 horizontal graph lacks path " + id);
    return path;
  }

  static WorldBlueprintV3.RoadPath requireSealedAccessPath(Map<String, WorldBlueprintV3.RoadPath> paths, String id,
                                                           String fromNodeId, String toNodeId,
                                                           WorldBlueprintV3.RoadClass class_, int widthBlocks,
                                                           String materialProfile, WorldBlueprintV3.Point from,
                                                           WorldBlueprintV3.Point to) {
    WorldBlueprintV3.RoadPath path = requireSealedHorizontalPath(paths, id);
    // The stored path must equal, by record equality, the path the factory builds from these exact
    // arguments. Any drift in ids, class, width, material or endpoints fails.
    if (!path.equals(WorldBlueprintV3Factory.buildingAccessPath(id, fromNodeId, toNodeId, class_,
        widthBlocks, materialProfile, from, to)))
      throw new IllegalStateException("sealed C3 access identity/category/class/width/material/geometry drifted: " + id);
    return path;
  }

  private static void requireTranslatedHorizontalRoadGraph(WorldBlueprintV3.RoadGraphSpec expected,
                                                           WorldBlueprintV3.RoadGraphSpec actual, int dx, int dz) {
    // Paths are compared by position, so both graphs must list them in the same order, not just
    // hold the same set.
    if (expected.planVersion() != actual.planVersion() || !expected.districtNodeIds().equals(actual.districtNodeIds())
        || !expected.plotNodeIds().equals(actual.plotNodeIds()) || expected.paths().size() != actual.paths().size()) {
      throw new IllegalStateException("C3 horizontal road graph identity replay drifted");
    }
    for (int index = 0; index < expected.paths().size(); index++) {
      WorldBlueprintV3.RoadPath source = expected.paths().get(index), replay = actual.paths().get(index);
      // Each source point is shifted by (dx, dz) before comparison. For example, (10, -4) with
      // dx=32 and dz=0 must replay as (42, -4).
      List<WorldBlueprintV3.Point> translatedLine = source.centerLine().stream().map(point -> translated(point, dx, dz)).toList();
      if (!source.id().equals(replay.id()) || !source.fromNodeId().equals(replay.fromNodeId())
          || !source.toNodeId().equals(replay.toNodeId()) || source.roadClass() != replay.roadClass()
          || source.widthBlocks() != replay.widthBlocks() || !source.materialProfile().equals(replay.materialProfile())
          || source.technicalStraight() != replay.technicalStraight()
          || source.plannedStraight() != replay.plannedStraight() || !translatedLine.equals(replay.centerLine())
          || !source.flatRanges().equals(replay.flatRanges()))
        throw new IllegalStateException("C3 horizontal road path replay drifted: " + source.id() + "; "
            + horizontalRoadPathDrift(source, replay, translatedLine));
    }
  }

  /**
   * Reports only the first geometric difference, checked in a fixed order. It falls back to a
   * generic label when the mismatch lies in ids, class, width, material or straightness flags.
   */
  private static String horizontalRoadPathDrift(WorldBlueprintV3.RoadPath source, WorldBlueprintV3.RoadPath replay,
                                                List<WorldBlueprintV3.Point> translatedLine) {
    if (!source.fromNodeId().equals(replay.fromNodeId())) return "from_node=" + source.fromNodeId() + "->" + replay.fromNodeId();
    if (!source.toNodeId().equals(replay.toNodeId())) return "to_node=" + source.toNodeId() + "->" + replay.toNodeId();
    // The shared prefix is scanned first, so a differing point is reported before a length
    // mismatch.
    int limit = Math.min(translatedLine.size(), replay.centerLine().size());
    for (int point = 0; point < limit; point++) if (!translatedLine.get(point).equals(replay.centerLine().get(point))) {
      return "center_line[" + point + "]=" + translatedLine.get(point) + "->" + replay.centerLine().get(point);
    }
    if (translatedLine.size() != replay.centerLine().size()) return "center_line_size=" + translatedLine.size() + "->" + replay.centerLine().size();
    if (!source.flatRanges().equals(replay.flatRanges())) return "flat_ranges=" + source.flatRanges() + "->" + replay.flatRanges();
    return "non-geometric metadata";
  }

  private static WorldBlueprintV3.Point translated(WorldBlueprintV3.Point point, int dx, int dz) {
    // addExact throws ArithmeticException on int overflow instead of wrapping to a far-away
    // coordinate.
    return new WorldBlueprintV3.Point(Math.addExact(point.x(), dx), Math.addExact(point.z(), dz));
  }

  private static WorldBlueprintV3.Bounds translated(WorldBlueprintV3.Bounds bounds, int dx, int dz) {
    return new WorldBlueprintV3.Bounds(Math.addExact(bounds.minX(), dx), Math.addExact(bounds.minZ(), dz),
        Math.addExact(bounds.maxX(), dx), Math.addExact(bounds.maxZ(), dz));
  }

  private static Map<String, Integer> persistedDistrictBaseYs(SettlementPlan plan, WorldBlueprintV3.CitySpec city) {
    HashMap<String, Integer> persisted = new HashMap<>();
    for (WorldBlueprintV3.DistrictSpec district : city.districts())
      if (persisted.put(district.id(), district.baseY()) != null) throw new IllegalStateException("persisted V3 city contains duplicate district heights");
    LinkedHashMap<String, Integer> ordered = new LinkedHashMap<>();
    for (CityDistrictLayout.District district : plan.cityLayout().districts()) {
      Integer baseY = persisted.get(district.id());
      if (baseY == null) throw new IllegalStateException("persisted V3 city lacks district height " + district.id());
      ordered.put(district.id(), baseY);
    }
    // Every plan district was found above, so a size difference can only come from persisted ids
    // the plan does not know.
    if (ordered.size() != persisted.size()) throw new IllegalStateException("persisted V3 city contains an unknown district height");
    return Map.copyOf(ordered);
  }

  private static RoadBuild curvedRoadGraph(long worldSeed, WorldBlueprintV3.CitySpec city, SettlementPlan plan,
                                           int originX, int originZ, Map<String, TerrainRegion.Rect> districtBounds,
                                           int horizontalBlocks, Map<GridPos, Integer> persistedSurface, int sampleY,
                                           boolean usePersistedSurface, boolean failIfUnrepresentable,
                                           boolean failIfSurfaceNotFlat) {
    // Takes the id, zone and outward entrance direction from the persisted city and passes empty
    // extras for the remaining options.
    return curvedRoadGraph(worldSeed, city.id(), city.zone(), city.officialEntrance().outward(), plan, originX, originZ,
        districtBounds, horizontalBlocks, persistedSurface, sampleY, usePersistedSurface, failIfUnrepresentable,
        failIfSurfaceNotFlat, false, Map.of(), null);
  }

  /** Road geometry only, without persisted surface heights. */
  static RoadBuild c3LocalRoadGeometry(long worldSeed, String cityId, MacroZone zone, WorldBlueprintV3.Direction outward,
                                       SettlementPlan plan, int originX, int originZ,
                                       Map<String, TerrainRegion.Rect> districtBounds, int horizontalBlocks,
                                       boolean failIfUnrepresentable, boolean failIfSurfaceNotFlat) {
    // An empty surface map and a fixed sample height of 63 are passed with persisted-surface use
    // switched off.
    return curvedRoadGraph(worldSeed, cityId, zone, outward, plan, originX, originZ, districtBounds, horizontalBlocks,
        Map.of(), 63, false, failIfUnrepresentable, failIfSurfaceNotFlat, true,
        Map.of(), null);
  }
}
