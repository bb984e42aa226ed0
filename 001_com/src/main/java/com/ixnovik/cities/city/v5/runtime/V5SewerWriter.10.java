package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.v5.V5Geometry.P;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlockContainer;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writes two sewer levels into the world, together with the street shafts, the links between
 * levels and the stairs. Cells are indexed as x + z * w.
 */
public final class V5SewerWriter {

  private final int originX;
  private final int originZ;
  private final int groundY;
  final int w;
  final int h;
  private final boolean[] lot;
  final Level upper;
  final Level lower;

  /** Street shaft cells, holding their facing. */
  private final Map<Integer, String> streetShafts = new HashMap<>();

  /** Upper cells linked to the level below, holding their facing. */
  private final Map<Integer, String> levelLinks = new HashMap<>();

  /**
   * Stairs. Each holds {@code {x, z, dirX, dirZ, length, topY, fromStreet}}, where the last is 1
   * for a stair from the street and 0 for one between the levels.
   */
  private final List<int[]> stairs = new ArrayList<>();

  /** Cells taken by stairs and the cells bordering them. */
  private final Set<Integer> stairRock = new HashSet<>();

  /**
   * Writes one column of a level, from one below its floor to one above floor plus height, and
   * returns how many blocks changed. Cells of kind 0 are left alone.
   */
  private int writeColumn(
      WorldGenLevel w1, BlockPos.MutableBlockPos m, Level u, int c, int fx, int fz) {
    if (u.kind[c] == 0) {
      return 0;
    }
    int floor = u.floorY;
    int placed = 0;
    for (int y = floor - 1; y <= floor + u.height[c] + 1; y++) {
      BlockState b = designed(u, c, fx, y, fz);
      if (b == null) {
        continue;
      }
      // Machine slots are keyed cell * 16 + (y - floor - 1). For example, cell 10 at floor + 3 is
      // key 162. A machine that cannot stand whole is written as air, so no partial machine is
      // left.
      long[] mech = y > floor ? u.machines.get((long) c * 16 + (y - floor - 1)) : null;
      if (mech != null && !whole(w1, u, mech)) {
        b = Blocks.AIR.defaultBlockState();
      }
      // Floor water that would not be held is swapped for the cell's floor block, so it does not
      // spill.
      if (y == floor && b.is(Blocks.WATER) && !enclosed(w1, u, c)) {
        b = floorBlock(fx, fz, u.style[c]);
      }
      if (y > floor && y < floor + u.height[c] + 1) {
        BlockState[] props = u.props.get(c);
        int dir = y - floor;
        // The identity check clears only the prop this cell was designed to hold at this height,
        // and only when that prop would collide.
        if (props != null
            && dir - 1 < props.length
            && props[dir - 1] == b
            && overreaches(w1, u, c, y, b)) {
          b = Blocks.AIR.defaultBlockState();
        }
      }
      m.set(fx, y, fz);
      BlockState existing = w1.getBlockState(m);
      // Lot cells are written only at groundY - 4 or lower. Other cells are written only below
      // groundY - 1. In both cases the block being replaced must count as natural.
      if (!allowed(c, y, existing)) {
        continue;
      }
      if (existing.equals(b)) {
        continue;
      }
      if (w1.setBlock(m, b, 562)) {
        placed++;
      }
    }
    return placed;
  }

  /**
   * Whether a prop would run into a block that is not air: the block above it when the prop is
   * taller than one block, or any other cell of its footprint.
   */
  private boolean overreaches(WorldGenLevel w1, Level u, int cell, int y, BlockState block) {
    String id = V5Decor.idOf(block);
    double top = V5Zcraft.top(id);
    // A negative top means V5Zcraft has no height for this id. The box table is tried next, and a
    // full block of 16 is assumed when that has none too.
    if (top < 0) {
      double[] box = V6PropBoxes.BOXES.get(id);
      top = box == null ? 16 : box[4];
    }
    int cx = cell % w;
    int cz = cell / w;
    // Only a prop whose top exceeds 17 needs the block above it to be air.
    if (top > 17 && !finalAt(w1, u, cx, y + 1, cz).isAir()) {
      return true;
    }
    String facing = V5Decor.facingOf(block);
    if (facing == null || !V5Zcraft.listed(id)) {
      return false;
    }
    for (int[] o : V5Zcraft.footprintOf(id, facing)) {
      // The prop's own cell is skipped. Only the other cells of its footprint are checked.
      if (o[0] == 0 && o[1] == 0) {
        continue;
      }
      if (!finalAt(w1, u, cx + o[0], y, cz + o[1]).isAir()) {
        return true;
      }
    }
    return false;
  }

  private boolean allowed(int c, int y, BlockState existing) {
    return lot[c]
        ? y <= groundY - 4 && natural(existing, false)
        : y < groundY - 1 && natural(existing, y < groundY - 5);
  }

  /**
   * The block a cell will hold once writing is done: the designed block where it may replace the
   * world's block, the world's own block otherwise.
   */
  private BlockState finalAt(WorldGenLevel w1, Level u, int fx, int y, int fz) {
    BlockState world =
        w1.getBlockState(new BlockPos(originX + fx, y, originZ + fz));
    if (!inside(fx, fz)) {
      return world;
    }
    int c = fx + fz * w;
    if (u.kind[c] == 0) {
      return world;
    }
    BlockState designed = designed(u, c, originX + fx, y, originZ + fz);
    if (designed == null) {
      return world;
    }
    // The designed block wins when it already stands there or when allowed would let it replace
    // the world's block.
    return world.equals(designed) || allowed(c, y, world) ? designed : world;
  }

  /** Whether water on this cell's floor would be held by the blocks below and around it. */
  private boolean enclosed(WorldGenLevel w1, Level u, int c) {
    int fx = c % w;
    int fz = c / w;
    int floor = u.floorY;
    return enclosed(
        finalAt(w1, u, fx, floor - 1, fz),
        finalAt(w1, u, fx + 1, floor, fz),
        finalAt(w1, u, fx - 1, floor, fz),
        finalAt(w1, u, fx, floor, fz + 1),
        finalAt(w1, u, fx, floor, fz - 1));
  }

  /**
   * Whether water is held: the block below must hold water without being water itself, and every
   * block around must hold water.
   */
  public static boolean enclosed(BlockState floor, BlockState... around) {
    // Water as the floor block is rejected, because water below cannot keep the water above in
    // place.
    if (!holdsWater(floor) || floor.is(Blocks.WATER)) {
      return false;
    }
    for (BlockState b : around) {
      if (!holdsWater(b)) {
        return false;
      }
    }
    return true;
  }

  /** Water itself, or a solid block that cannot take water into it. */
  private static boolean holdsWater(BlockState b) {
    // Blocks that can take water in are excluded even when they block motion.
    return b.is(Blocks.WATER) || !(b.getBlock() instanceof LiquidBlockContainer) && b.blocksMotion();
  }

  /** Whether every block of a machine would be placed where it is designed to stand. */
  private boolean whole(WorldGenLevel w1, Level u, long[] mech) {
    for (long k : mech) {
      // This decodes the slot key. For example, 162 gives cell 10 and dy 2, which is y = floorY +
      // 3.
      int c = (int) (k / 16);
      int dy = (int) (k % 16);
      int fx = c % w;
      int fz = c / w;
      int y = u.floorY + 1 + dy;
      BlockState block = designed(u, c, originX + fx, y, originZ + fz);
      // A block designed as air or not designed at all makes the machine not whole.
      if (block == null || block.isAir()) {
        return false;
      }
      BlockState existing = w1.getBlockState(new BlockPos(originX + fx, y, originZ + fz));
      if (!existing.equals(block) && !allowed(c, y, existing)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Places a ladder from y0 to y1, with the given top block one above it when that is not null.
   */
  private int ladder(
      WorldGenLevel w1,
      BlockPos.MutableBlockPos m,
      int fx,
      int fz,
      int y0,
      int y1,
      String facing,
      BlockState top) {
    int placed = 0;
    BlockState ladder = V5Decor.mc("ladder", "facing", facing);
    for (int y = y0; y <= y1 + (top != null ? 1 : 0); y++) {
      m.set(fx, y, fz);
      BlockState existing = w1.getBlockState(m);
      BlockState put = y > y1 ? top : ladder;
      // A ladder with a top block may overwrite anything at groundY - 1 and above, so it can break
      // through to the street.
      boolean allowed = (top != null && y >= groundY - 1)
          || natural(existing, true)
          || ours(existing)
          || existing.is(Blocks.WATER)
          || existing.is(Blocks.STONE)
          || existing.is(Blocks.MUD);
      // Blocks with a block entity are never replaced.
      if (!allowed || existing.equals(put) || existing.hasBlockEntity()) {
        continue;
      }
      if (w1.setBlock(m, put, 562)) {
        placed++;
      }
    }
    return placed;
  }

  private boolean addLink(Level u, int c, P[] bedCenters, boolean[] onBed, double reach) {
    int cx = c % w;
    int cz = c / w;
    P here = new P(cx + 0.5, cz + 0.5);
    P bed = null;
    for (int i = 0; i < bedCenters.length; i++) {
      if (onBed[i] && (bed == null || bedCenters[i].dist(here) < bed.dist(here))) {
        bed = bedCenters[i];
      }
    }
    if (bed == null || bed.dist(here) > reach) {
      return false;
    }
    String facing = upper.awayFromWall(c);
    // The ladder stands one cell behind c, against its facing. For example, facing east at (5, 3)
    // puts the ladder at (4, 3).
    int ladderCell =
        cx + (facing.equals("east") ? -1 : facing.equals("west") ? 1 : 0)
            + (cz + (facing.equals("south") ? -1 : facing.equals("north") ? 1 : 0)) * w;
    List<P> drop = lPath(bed, here);
    if (stairRock.contains(c) || stairRock.contains(ladderCell)) {
      return false;
    }
    // The path must not cross any stair cell.
    for (int o : lineCells(drop, 1.0)) {
      // Off-map cells come back as -1 and are ignored here. The stair paths reject them instead.
      if (o >= 0 && stairRock.contains(o)) {
        return false;
      }
    }
    line(u, drop, 1.0, -1, 4, (byte) 4);
    // The ladder cell is taken out of this level.
    u.kind[ladderCell] = 0;
    levelLinks.put(c, facing);
    return true;
  }

  /**
   * Cells reachable on foot from the first street shaft. Index 0 is the upper level, 1 the level
   * below; level links and stairs between the levels carry the walk across.
   */
  private boolean[][] joinedWalk() {
    boolean[][] ok = new boolean[2][w * h];
    if (streetShafts.isEmpty()) {
      return ok;
    }
    Map<Integer, Integer> landing = new HashMap<>();
    Map<Integer, Integer> foot = new HashMap<>();
    for (int[] s : stairs) {
      if (s[6] == 1) {
        continue;
      }
      // The head is at (x, z) on the upper level, and the foot lies length + 1 steps along the
      // direction. For example, a head at (10, 5) with direction (1, 0) and length 14 has its foot
      // at (25, 5).
      int hi = s[0] + s[2] * (s[4] + 1) + (s[1] + s[3] * (s[4] + 1)) * w;
      int lo = s[0] + s[1] * w;
      landing.put(hi, lo);
      foot.put(lo, hi);
    }
    ArrayDeque<int[]> q = new ArrayDeque<>();
    // The smallest shaft cell is the start, so the walk always begins at the same shaft.
    int spawn = Collections.min(streetShafts.keySet());
    ok[0][spawn] = true;
    q.add(new int[] {0, spawn});
    while (!q.isEmpty()) {
      var node = q.poll();
      int level = node[0];
      int c = node[1];
      // Cross to the other level through a link or a stair.
      Integer down = levelLinks.containsKey(c)
          ? Integer.valueOf(c)
          : level == 0 ? foot.get(c) : landing.get(c);
      if (down != null && !ok[1 - level][down]) {
        ok[1 - level][down] = true;
        q.add(new int[] {1 - level, down});
      }
      Level lv = level == 0 ? upper : lower;
      for (int nb : new int[] {c - 1, c + 1, c - w, c + w}) {
        // The column check stops row wrap-around. Without it, c - 1 at x = 0 would land on x = w -
        // 1 of the previous row.
        if (nb < 0 || nb >= w * h || Math.abs(nb % w - c % w) > 1 || ok[level][nb]) {
          continue;
        }
        if (lv.kind[nb] != 1) {
          continue;
        }
        // On the upper level a blocked cell is walked only when it is a channel, a hidden door,
        // a link or a shaft.
        if (level == 0
            && !lv.channel[nb]
            && !lv.hiddenDoors.contains(nb)
            && blocked(lv, nb, false)
            && !levelLinks.containsKey(nb)
            && !streetShafts.containsKey(nb)) {
          continue;
        }
        ok[level][nb] = true;
        q.add(new int[] {level, nb});
      }
    }
    return ok;
  }

  /**
   * Lays a stair from the street down to this level along the lane's direction, with a path from
   * its foot to the nearest channel point.
   */
  private boolean streetStair(Level u, int[] lane, List<P> channels) {
    int cx = lane[0];
    int cz = lane[1];
    int dx = lane[2];
    int dz = lane[3];
    // With a unit step along one axis, the width offset moves along the other axis.
    int across = Math.abs(dz);
    int along = Math.abs(dx);
    int topY = 12;
    Set<Integer> flight = new HashSet<>();
    // A band seven wide from step 0 must be clear, but only the five-wide part from step 1 on is
    // recorded as flight.
    for (int s = 0; s <= topY; s++) {
      for (int a = -3; a <= 3; a++) {
        int x = cx + dx * s + across * a;
        int z = cz + dz * s + along * a;
        if (!inside(x, z)) {
          return false;
        }
        int c = x + z * w;
        if (lot[c] || u.kind[c] != 0 || stairRock.contains(c)) {
          return false;
        }
        if (s >= 1 && Math.abs(a) <= 2) {
          flight.add(c);
        }
      }
    }
    int baseX = cx + dx * (topY + 1);
    int baseZ = cz + dz * (topY + 1);
    P at = new P(baseX + dx + 0.5, baseZ + dz + 0.5);
    P bed = nearest(channels, at, null);
    // The foot must be within 40 cells of a channel point.
    if (bed == null || bed.dist(at) > 40) {
      return false;
    }
    List<P> drop = new ArrayList<>(List.of(new P(baseX + dx + 0.5, baseZ + dz + 0.5)));
    List<P> run = lPath(at, bed);
    // subList(1, size) throws when run is empty.
    drop.addAll(run.subList(1, run.size()));
    // The path must stay on the map and off the flight and other stairs.
    for (int o : lineCells(drop, 1.5)) {
      if (o < 0 || flight.contains(o) || stairRock.contains(o) || !inside(o % w, o / w)) {
        return false;
      }
    }
    line(u, drop, 1.5, -1, 4, (byte) 2);

    stairs.add(new int[] {cx, cz, dx, dz, topY, groundY, 1});
    for (int c : flight) {
      // Stair rock covers the flight plus its four neighbours, which leaves a one-cell margin for
      // other stairs and paths.
      for (int nb : new int[] {c, c - 1, c + 1, c - w, c + w}) {
        stairRock.add(nb);
      }
    }
    // Keep the cells at the foot of the stair.
    for (int a = -1; a <= 1; a++) {
      u.keep.add(baseX + across * a + (baseZ + along * a) * w);
      u.keep.add(baseX + dx + across * a + (baseZ + dz + along * a) * w);
    }
    return true;
  }

  /** Lays a stair down from the upper level to this one, with a path from its foot to water. */
  private boolean levelStair(Level u, int c, P[] bedCenters, boolean[] onBed) {
    int cx = c % w;
    int cz = c / w;
    if (levelLinks.containsKey(c) || streetShafts.containsKey(c)) {
      return false;
    }
    // Keep apart from other level stairs and from ladders.
    for (int[] s : stairs) {
      // Level stairs are kept at least 60 cells apart, and at least 16 cells from any ladder.
      if (s[6] == 0 && Math.hypot(s[0] - cx, s[1] - cz) < 60) {
        return false;
      }
    }
    for (int o : ladderCells()) {
      if (Math.hypot(o % w - cx, o / w - cz) < 16) {
        return false;
      }
    }
    int[] facing = facingOf(upper.awayFromWall(c));
    // The stair runs against the facing that points away from the wall.
    int dx = -facing[0];
    int dz = -facing[1];
    int across = Math.abs(dz);
    int along = Math.abs(dx);
    int topY = 14;
    // The head of the stair on the upper level, and the cells behind it, must be free passage.
    for (int a = -1; a <= 1; a++) {
      int x = cx + across * a;
      int z = cz + along * a;
      int o = x + z * w;
      if (!inside(x, z) || upper.kind[o] != 1) {
        return false;
      }
      if (upper.channel[o]
          || upper.hiddenDoors.contains(o)
          || streetShafts.containsKey(o)
          || levelLinks.containsKey(o)) {
        return false;
      }
      for (int dy = 0; dy < 16; dy++) {
        if (upper.machines.containsKey((long) o * 16 + dy)) {
          return false;
        }
      }
      if (!inside(x - dx, z - dz) || upper.kind[x - dx + (z - dz) * w] != 1) {
        return false;
      }
    }
    Set<Integer> flight = new HashSet<>();
    for (int s = 1; s <= topY; s++) {
      for (int a = -2; a <= 2; a++) {
        int x = cx + dx * s + across * a;
        int z = cz + dz * s + along * a;
        if (!inside(x, z)) {
          return false;
        }
        int o = x + z * w;
        if (lot[o] || u.kind[o] != 0 || stairRock.contains(o)) {
          return false;
        }
        // On the first step, the middle three cells must be upper kind 2 and no cell may be upper
        // kind 1. Steps 2 to 6 must lie under upper kind 0.
        if (s == 1 && Math.abs(a) <= 1 && upper.kind[o] != 2) {
          return false;
        }
        if (s == 1 && upper.kind[o] == 1) {
          return false;
        }
        if (s > 1 && s <= 6 && upper.kind[o] != 0) {
          return false;
        }
        flight.add(o);
      }
    }
    int baseX = cx + dx * (topY + 1);
    int baseZ = cz + dz * (topY + 1);
    P at = new P(baseX + dx + 0.5, baseZ + dz + 0.5);
    P out = new P(baseX + dx * 3 + 0.5, baseZ + dz * 3 + 0.5);
    // The nearest flagged water point to the cell two steps beyond the foot.
    P bed = null;
    for (int i = 0; i < bedCenters.length; i++) {
      if (onBed[i] && (bed == null || bedCenters[i].dist(out) < bed.dist(out))) {
        bed = bedCenters[i];
      }
    }
    if (bed == null || bed.dist(out) > 40) {
      return false;
    }
    List<P> drop = new ArrayList<>(List.of(at, out));
    List<P> run = lPath(out, bed);
    drop.addAll(run.subList(1, run.size()));
    // The path must stay on the map and off the flight and other stairs.
    for (int o : lineCells(drop, 1.5)) {
      if (o < 0 || flight.contains(o) || stairRock.contains(o) || !inside(o % w, o / w)) {
        return false;
      }
    }
    line(u, drop, 1.5, -1, 4, (byte) 4);

    // Entry 5 holds the upper floor height here. For street stairs it holds groundY.
    stairs.add(new int[] {cx, cz, dx, dz, topY, upper.floorY, 0});
    for (int o : flight) {
      for (int nb : new int[] {o, o - 1, o + 1, o - w, o + w}) {
        stairRock.add(nb);
      }
    }
    // Keep the cells at the head of the stair above and at its foot below.
    for (int a = -1; a <= 1; a++) {
      int o = cx + across * a + (cz + along * a) * w;
      upper.props.remove(o);
      upper.keep.add(o);
      upper.keep.add(o - dx - dz * w);
      u.keep.add(baseX + across * a + (baseZ + along * a) * w);
      u.keep.add(baseX + dx + across * a + (baseZ + dz + along * a) * w);
    }
    return true;
  }

  /** Every cell a set of lines crosses; off-map cells are returned as -1, never wrapped. */
  private List<Integer> lineCells(List<P> waypoints, double width) {
    List<Integer> cells = new ArrayList<>();
    // The search radius covers the width plus one cell. A width of 1.5 searches 3 cells each way.
    int steps = (int) Math.ceil(width) + 1;
    for (int i = 0; i + 1 < waypoints.size(); i++) {
      P a = waypoints.get(i);
      P b = waypoints.get(i + 1);
      // Points are sampled every half cell. A segment of length 3 gives 6 steps and 7 samples, so
      // a cell can be listed more than once.
      int sub = Math.max(1, (int) Math.ceil(a.dist(b) / 0.5));
      for (int s = 0; s <= sub; s++) {
        P p = a.plus(b.minus(a).times((double) s / sub));
        int px = (int) Math.floor(p.x());
        int pz = (int) Math.floor(p.z());
        for (int y = pz - steps; y <= pz + steps; y++) {
          for (int x = px - steps; x <= px + steps; x++) {
            if (Math.hypot(x + 0.5 - p.x(), y + 0.5 - p.z()) > width) {
              continue;
            }
            cells.add(x < 0 || y < 0 || x >= w || y >= h ? -1 : x + y * w);
          }
        }
      }
    }
    return cells;
  }

  /** Foot cells of the stairs from the street (true) or between the levels (false). */
  private List<Integer> stairBottoms(boolean street) {
    List<Integer> bottoms = new ArrayList<>();
    for (int[] s : stairs) {
      if ((s[6] == 1) == street) {
        bottoms.add(s[0] + s[2] * (s[4] + 1) + (s[1] + s[3] * (s[4] + 1)) * w);
      }
    }
    return bottoms;
  }

  /** Adds an exit light in front of every street shaft and every level link. */
  private void wayfinding() {
    for (var s : streetShafts.entrySet()) {
      int[] facing = facingOf(s.getValue());
      // The light goes in the cell in front of the shaft, against its facing, at slot 2. The key
      // is encoded as cell * 16 + 2.
      int c = s.getKey() - facing[0] - facing[1] * w;
      if (upper.kind[c] == 2) {
        upper.exitLights.add((long) c * 16 + 2);
      }
    }
    for (var l : levelLinks.entrySet()) {
      int[] facing = facingOf(l.getValue());
      int c = l.getKey() - facing[0] - facing[1] * w;
      if (lower.kind[c] == 2) {
        lower.exitLights.add((long) c * 16 + 2);
      }
    }
  }

  /** Writes one column of a stair, returning how many blocks were placed. */
  private int stairColumn(
      WorldGenLevel w1,
      BlockPos.MutableBlockPos m,
      int[] chain,
      int column,
      int dy,
      int c,
      int fx,
      int fz) {
    if (lot[c]) {
      return 0;
    }
    boolean street = chain[6] == 1;
    // Each column starts one block lower than the last. Column 1 starts at entry 5 and column 3
    // starts two below it.
    int from = chain[5] - (column - 1);
    int placed = 0;
    for (int y = from - 1; y <= stairTop(chain, column, dy); y++) {
      BlockState b = stairBlock(chain, column, dy, y);
      if (b == null) {
        continue;
      }
      m.set(fx, y, fz);
      BlockState existing = w1.getBlockState(m);
      if (existing.equals(b) || existing.hasBlockEntity()) {
        continue;
      }
      // Street stairs may overwrite any block at groundY - 1 and above. Everywhere else only
      // natural blocks, our own blocks or stair parts are replaced.
      if (!natural(existing, true)
          && !ours(existing)
          && !stairPart(existing)
          && (!street || y < groundY - 1)) {
        continue;
      }
      if (w1.setBlock(m, b, 562)) {
        placed++;
      }
    }
    return placed;
  }
}
