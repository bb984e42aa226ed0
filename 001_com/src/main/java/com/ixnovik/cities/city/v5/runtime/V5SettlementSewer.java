/*
 * Fits a v5 sewer network under a settlement's footprint. The settlement must first hold a fully
 * covered rectangle of chunks at least MINIMUM_CHUNKS per side. The footprint's bounding box is
 * then turned into a block grid, streets come from runs of chunks, lots come from building
 * placements, and the network is planned with a seed derived from the world seed and city id.
 * Rooms, secrets and corridors outside the inset footprint are dropped before a V5SewerWriter is
 * built, and an empty result at any stage yields null.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.planning.NaturalSettlementPlanner;
import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Adapts the v5 sewer planner to a segmented settlement footprint. */
public final class V5SettlementSewer {
  /**
   * Minimum side, in chunks, of the fully covered rectangle found by largestRectangle, so a 3 by 5
   * footprint is rejected.
   */
  static final int MINIMUM_CHUNKS = 4;
  /**
   * Offset from a chunk's west or north edge to its middle block position, where street centre
   * lines run.
   */
  private static final double ROAD_CENTRE = 7.5;
  /** Distance in blocks that a usable cell must keep from the edge of the footprint. */
  static final int CORE_INSET = 3;

  private V5SettlementSewer() {}

  /**
   * Returns a sewer writer for the settlement, or null when its core footprint holds no rectangle
   * of at least {@link #MINIMUM_CHUNKS} chunks per side or the planned network is empty.
   */
  public static V5SewerWriter of(NaturalSettlementLayout layout) {
    NaturalSettlementLayout core = NaturalSettlementPlanner.withoutWildernessSatellites(layout);
    Set<CityChunk> chunks = core.shape().chunks();
    // Only the rectangle's two sides are checked here.
    int[] rectangle = largestRectangle(chunks);
    if (rectangle == null || rectangle[2] < MINIMUM_CHUNKS || rectangle[3] < MINIMUM_CHUNKS) {
      return null;
    }
    // Chunk bounding box of the footprint; grid cell (0,0) is the north-west block of chunk
    // (minChunkX, minChunkZ).
    int minChunkX = Integer.MAX_VALUE;
    int minChunkZ = Integer.MAX_VALUE;
    int maxChunkX = Integer.MIN_VALUE;
    int maxChunkZ = Integer.MIN_VALUE;
    for (CityChunk chunk : chunks) {
      minChunkX = Math.min(minChunkX, chunk.x());
      minChunkZ = Math.min(minChunkZ, chunk.z());
      maxChunkX = Math.max(maxChunkX, chunk.x());
      maxChunkZ = Math.max(maxChunkZ, chunk.z());
    }
    int widthChunks = maxChunkX - minChunkX + 1;
    int depthChunks = maxChunkZ - minChunkZ + 1;
    int width = widthChunks * 16;
    int depth = depthChunks * 16;
    boolean[] usable = usable(chunks, minChunkX, minChunkZ, width, depth);
    // Only street chunks inside the footprint's bounding box are scanned, so streets and lots
    // share one grid.
    List<V5Street> streets = streets(core.streets(), minChunkX, minChunkZ, widthChunks, depthChunks);
    if (streets.isEmpty()) {
      return null;
    }
    List<V5TownPlan.Lot> lots = new ArrayList<>();
    for (CityBuildingPlacement placement : core.buildings()) {
      // Converts the placement's chunk rectangle to grid blocks and clips it to the grid, skipping
      // a placement that ends up empty; a topLeft x of minChunkX + 2 with widthChunks 3 gives minX
      // 32 and right 80.
      int minX = (placement.topLeft().x() - minChunkX) * 16;
      int minZ = (placement.topLeft().z() - minChunkZ) * 16;
      int right = minX + placement.widthChunks() * 16;
      int bottom = minZ + placement.depthChunks() * 16;
      minX = Math.max(0, minX);
      minZ = Math.max(0, minZ);
      right = Math.min(width, right);
      bottom = Math.min(depth, bottom);
      if (minX < right && minZ < bottom) {
        lots.add(new V5TownPlan.Lot(
            placement.buildingId(), minX, minZ, right - minX, bottom - minZ, 0, V5TownPlan.Side.N, ""));
      }
    }
    long seed = seed(core.worldSeed(), core.cityId());
    // Planning runs on the whole bounding-box grid with a raster built from the streets alone;
    // gaps in the footprint are handled only afterwards by inside().
    V5Sewer.Network network =
        V5Sewer.plan(
            streets, V5Raster.build(width, depth, streets, List.of(), List.of(), List.of()),
            List.of(), lots, null, seed);
    if (network.edges().isEmpty()) {
      return null;
    }
    V5Sewer.Network constrained = inside(network, usable, width, depth);
    // Grid x 0 lies at world block (centerChunkX + minChunkX) * 16, so the shape's chunk
    // coordinates act as offsets from the centre chunk.
    int originX = (core.centerChunkX() + minChunkX) * 16;
    int originZ = (core.centerChunkZ() + minChunkZ) * 16;
    V5SewerWriter writer =
        new V5SewerWriter(
            core.cityId(), originX, originZ, core.cityGroundY(), width, depth, seed, lots,
            constrained, usable);
    // A writer with no shaft cells is discarded as well.
    return writer.shaftCells().isEmpty() ? null : writer;
  }

  /**
   * Marks the block cells whose whole 7 by 7 square (side 2 * CORE_INSET + 1) lies on footprint
   * chunks inside the grid. Cells within 3 blocks of a missing chunk or of the grid edge are never
   * usable, so a lone chunk keeps only its middle 10 by 10 cells.
   */
  static boolean[] usable(Set<CityChunk> chunks, int minChunkX, int minChunkZ, int width, int depth) {
    boolean[] coherent = new boolean[width * depth];
    for (int z = 0; z < depth; z++) {
      for (int x = 0; x < width; x++) {
        coherent[x + z * width] =
            chunks.contains(new CityChunk(minChunkX + x / 16, minChunkZ + z / 16));
      }
    }
    boolean[] usable = new boolean[width * depth];
    for (int z = 0; z < depth; z++) {
      for (int x = 0; x < width; x++) {
        boolean all = true;
        for (int dz = -CORE_INSET; dz <= CORE_INSET && all; dz++) {
          for (int dx = -CORE_INSET; dx <= CORE_INSET && all; dx++) {
            int nx = x + dx;
            int nz = z + dz;
            all =
                nx >= 0 && nz >= 0 && nx < width && nz < depth && coherent[nx + nz * width];
          }
        }
        usable[x + z * width] = all;
      }
    }
    return usable;
  }

  /**
   * Finds the largest rectangle of chunks that are all in the set, as {minX, minZ, widthChunks,
   * depthChunks} in chunk coordinates. A 2-D prefix sum gives each candidate's chunk count in
   * constant time, while every corner and extent in the bounding box is tried.
   */
  static int[] largestRectangle(Set<CityChunk> chunks) {
    int minX = Integer.MAX_VALUE;
    int minZ = Integer.MAX_VALUE;
    int maxX = Integer.MIN_VALUE;
    int maxZ = Integer.MIN_VALUE;
    for (CityChunk chunk : chunks) {
      minX = Math.min(minX, chunk.x());
      minZ = Math.min(minZ, chunk.z());
      maxX = Math.max(maxX, chunk.x());
      maxZ = Math.max(maxZ, chunk.z());
    }
    int width = maxX - minX + 1;
    int depth = maxZ - minZ + 1;
    // prefix[z][x] counts the present chunks in the first z rows and x columns of the bounding
    // box.
    int[][] prefix = new int[depth + 1][width + 1];
    for (int z = 0; z < depth; z++) {
      for (int x = 0; x < width; x++) {
        int present = chunks.contains(new CityChunk(minX + x, minZ + z)) ? 1 : 0;
        prefix[z + 1][x + 1] =
            present + prefix[z][x + 1] + prefix[z + 1][x] - prefix[z][x];
      }
    }
    int[] best = null;
    long bestArea = 0L;
    double bestDistance = Double.MAX_VALUE;
    for (int z = 0; z < depth; z++) {
      for (int x = 0; x < width; x++) {
        for (int z2 = z + 1; z2 <= depth; z2++) {
          for (int x2 = x + 1; x2 <= width; x2++) {
            int area = (x2 - x) * (z2 - z);
            // A smaller candidate can never win, so it skips the count check.
            if (area < bestArea) {
              continue;
            }
            int count =
                prefix[z2][x2] - prefix[z][x2] - prefix[z2][x] + prefix[z][x];
            // Every wider rectangle on these rows contains the same gap, so the x2 loop stops.
            if (count != area) {
              break;
            }
            // Distance from the rectangle's centre to chunk (0,0); columns x to x2 - 1 centre on
            // (x + x2) / 2 - 0.5, so columns 0 to 3 centre on 1.5.
            double distance =
                Math.hypot(minX + (x + x2) / 2.0 - 0.5, minZ + (z + z2) / 2.0 - 0.5);
            // Equal areas also reach this test, so among equally large rectangles the one nearest
            // chunk (0,0) wins.
            if (area > bestArea || distance < bestDistance) {
              best = new int[] {minX + x, minZ + z, x2 - x, z2 - z};
              bestArea = area;
              bestDistance = distance;
            }
          }
        }
      }
    }
    return best;
  }

  /**
   * Builds one straight street for each maximal run of two or more consecutive chunks, first along
   * every row and then along every column, ending at chunk middles in grid blocks. A lone chunk
   * forms no street. A run is MAIN when it lies on row z 0 or column x 0 and covers chunk 0.
   */
  static List<V5Street> streets(
      Set<CityChunk> chunks, int minX, int minZ, int width, int depth) {
    List<V5Street> result = new ArrayList<>();
    for (int z = minZ; z < minZ + depth; z++) {
      for (int x = minX; x < minX + width; ) {
        if (!chunks.contains(new CityChunk(x, z))) {
          x++;
          continue;
        }
        int start = x;
        while (x + 1 < minX + width && chunks.contains(new CityChunk(x + 1, z))) {
          x++;
        }
        if (x > start) {
          boolean main = z == 0 && start <= 0 && x >= 0;
          // Row z maps to block depth (z - minZ) * 16 + 7.5, and a run from chunk 2 to 4 with minX
          // 0 spans x 39.5 to 71.5.
          double zBlock = (z - minZ) * 16 + ROAD_CENTRE;
          result.add(
              new V5Street(
                  "h" + z + "_" + start, main ? V5Street.Kind.MAIN : V5Street.Kind.LOCAL,
                  List.of(
                      new V5Geometry.P((start - minX) * 16 + ROAD_CENTRE, zBlock),
                      new V5Geometry.P((x - minX) * 16 + ROAD_CENTRE, zBlock)),
                  false));
        }
        x++;
      }
    }
    for (int x = minX; x < minX + width; x++) {
      for (int z = minZ; z < minZ + depth; ) {
        if (!chunks.contains(new CityChunk(x, z))) {
          z++;
          continue;
        }
        int start = z;
        while (z + 1 < minZ + depth && chunks.contains(new CityChunk(x, z + 1))) {
          z++;
        }
        if (z > start) {
          boolean main = x == 0 && start <= 0 && z >= 0;
          double xBlock = (x - minX) * 16 + ROAD_CENTRE;
          result.add(
              new V5Street(
                  "v" + x + "_" + start, main ? V5Street.Kind.MAIN : V5Street.Kind.LOCAL,
                  List.of(
                      new V5Geometry.P(xBlock, (start - minZ) * 16 + ROAD_CENTRE),
                      new V5Geometry.P(xBlock, (z - minZ) * 16 + ROAD_CENTRE)),
                  false));
        }
        z++;
      }
    }
    return result;
  }

  /**
   * Keeps only the rooms, secrets and corridors that lie on usable cells; nodes, edges, manholes
   * and the other parts pass through as planned.
   */
  private static V5Sewer.Network inside(
      V5Sewer.Network network, boolean[] usable, int width, int depth) {
    List<V5Sewer.Room> rooms = new ArrayList<>();
    for (V5Sewer.Room room : network.rooms()) {
      if (fits(room.x(), room.z(), room.w(), room.d(), usable, width, depth)) {
        rooms.add(room);
      }
    }
    List<V5Sewer.Secret> secrets = new ArrayList<>();
    for (V5Sewer.Secret secret : network.secrets()) {
      if (fits(secret.x(), secret.z(), secret.w(), secret.d(), usable, width, depth)) {
        secrets.add(secret);
      }
    }
    List<V5Geometry.P[]> corridors = new ArrayList<>();
    for (V5Geometry.P[] corridor : network.corridors()) {
      boolean fits = true;
      for (int index = 0; index + 1 < corridor.length && fits; index++) {
        // Samples each segment about once per block, including both ends; when two points coincide
        // steps is 0, and the guard below avoids dividing by it.
        int steps = (int) Math.ceil(corridor[index].dist(corridor[index + 1]));
        for (int step = 0; step <= steps && fits; step++) {
          V5Geometry.P point =
              corridor[index].plus(
                  corridor[index + 1].minus(corridor[index]).times(
                      steps == 0 ? 0.0 : (double) step / steps));
          // Each sample counts as a 3 by 3 box, so together with the margin a 9 by 9 square must
          // be usable.
          fits = fits(point.x(), point.z(), 3, 3, usable, width, depth);
        }
      }
      if (fits) {
        corridors.add(corridor);
      }
    }
    return new V5Sewer.Network(
        network.nodes(), network.edges(), network.root(), network.flowTo(), network.manholes(),
        List.copyOf(rooms), List.copyOf(secrets), network.collapses(), List.copyOf(corridors),
        network.houseLinks(), network.plantInlet());
  }

  /** Checks that the footprint plus a 3-block margin lies on usable cells away from the grid edge. */
  private static boolean fits(
      double centreX, double centreZ, int width, int depth, boolean[] usable, int gridWidth,
      int gridDepth) {
    // Top-left of the centred footprint, moved out by the 3-block margin; a 5-wide room centred at
    // 10.0 gives 7 - 3 = 4 and scans x 4 to 14.
    int x = (int) Math.floor(centreX - width / 2.0) - 3;
    int z = (int) Math.floor(centreZ - depth / 2.0) - 3;
    for (int yz = z; yz < z + depth + 6; yz++) {
      for (int xx = x; xx < x + width + 6; xx++) {
        // Cells within 2 blocks of the grid edge are rejected before the array is read, which also
        // keeps negative indices out.
        if (xx < 2
            || yz < 2
            || xx >= gridWidth - 2
            || yz >= gridDepth - 2
            || !usable[xx + yz * gridWidth]) {
          return false;
        }
      }
    }
    return true;
  }

  /** FNV-1a over the city id, finished with a 64-bit mix step. */
  static long seed(long worldSeed, String cityId) {
    // Mixing in the world seed first gives equal city ids in different worlds different seeds.
    long value = worldSeed ^ 0x53455745524c4eL;
    for (int index = 0; index < cityId.length(); index++) {
      value ^= cityId.charAt(index);
      value *= 0x100000001b3L;
    }
    value ^= value >>> 33;
    value *= 0xff51afd7ed558ccdL;
    return value ^ (value >>> 33);
  }
}
