package com.ixnovik.cities.city.v5.runtime;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.surface.v4.V4PublicSpaceStamps;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class V5Decor {

  final V5TownPlan plan;
  final V5Raster raster;
  final int w;

  final int h;

  final long seed;

  final boolean[] lot;
  final byte[] classes;

  // Sparse ground overlay, keyed by cell index.
  final Map<Integer, BlockState> ground = new HashMap<>();
  final Map<Integer, Byte> groundClass = new HashMap<>();

  // Sparse stacks of blocks standing on a cell, keyed by cell index.
  final Map<Integer, List<BlockState>> columns = new HashMap<>();
  // Stacks laid below the ground of a cell.
  final Map<Integer, List<BlockState>> below = new HashMap<>();
  final List<String> laid = new ArrayList<>();
  private V6Plaetze plaetze;

  boolean plazaWork;
  final List<int[]> gates = new ArrayList<>();

  /**
   * Static and concurrent, so it is shared by every instance.
   */
  private static final Map<BlockState, String[]> ORIGINS = new java.util.concurrent.ConcurrentHashMap<>();
    private static final String[] AMBIGUOUS = new String[0];

  // Blocks whose axis property is derived from the given facing.
  private static final java.util.Set<String> AXIS_FROM_FACING =
      java.util.Set.of("b7_cities:barbed_wire");

  static String[] origin(BlockState state) {
    String[] known = state == null ? null : ORIGINS.get(state);
    // AMBIGUOUS is matched by identity. Only that exact array reads as no origin; any other empty
    // array would be returned.
    return known != null && known != AMBIGUOUS ? known : null;
  }

  private static BlockState resolve(String name, String... props) {
    // A bare name gets the doomsday_decoration namespace. A name that already has a colon is used
    // as given.
    String id = name.indexOf(':') >= 0 ? name : "doomsday_decoration:" + name;
    net.minecraft.resources.ResourceLocation key = net.minecraft.resources.ResourceLocation.tryParse(id);
    if (key == null) {
      return null;
    }
    java.util.Optional<net.minecraft.world.level.block.Block> found = BuiltInRegistries.BLOCK.getOptional(key);
    if (found.isEmpty()) {
      return null;
    }
    BlockState state = found.get().defaultBlockState();
    if (state.isAir()) {
      return null;
    }
    // The set is matched against the namespaced id. This runs before the property loop, so the
    // derived axis is applied with the other pairs.
    if (AXIS_FROM_FACING.contains(id)) {
      props = axisFromFacing(props);
    }
    // Props are name/value pairs. A trailing unpaired name is ignored, and names the block lacks
    // are skipped.
    for (int i = 0; i + 1 < props.length; i += 2) {
      net.minecraft.world.level.block.state.properties.Property<?> prop =
          found.get().getStateDefinition().getProperty(props[i]);
      if (prop != null) {
        state = with(state, prop, props[i + 1]);
      }
    }
    // Blocks are dry unless waterlogged is asked for explicitly.
    boolean waterlogged = false;
    // Only the name is checked, so passing "waterlogged","false" also counts as explicit, and the
    // loop above set its value.
    for (int i = 0; i + 1 < props.length; i += 2) {
      waterlogged |= props[i].equals("waterlogged");
    }
    if (!waterlogged && state.hasProperty(BlockStateProperties.WATERLOGGED)) {
      state = state.setValue(BlockStateProperties.WATERLOGGED, false);
    }
    return state;
  }

  private static <T extends Comparable<T>> BlockState with(BlockState s, net.minecraft.world.level.block.state.properties.Property<T> prop, String value) {
    // A value the property cannot parse leaves the state unchanged.
    return prop.getValue(value).map(t -> s.setValue(prop, t)).orElse(s);
  }

  static BlockState mc(String block, String... props) {
    return b("minecraft:" + block, props);
  }

  // An aliased prop facing the given way, turned by the block's own facing offset.
  static BlockState prop(String alias, String facing) {
    String id = alias(alias);
    if (id == null) {
      return null;
    }
    int turn = facingTurn(id);
    // A turn of zero passes the facing through unchanged.
    return b(alias, "facing", turn == 0 ? facing : turn(facing, turn));
  }

  // Four street poles topped by the lamp.
  static BlockState[] lampColumn(String alias, String facing) {
    BlockState pole = b("street_pole", "axis", "y");
    BlockState lamp = prop(alias, facing);
    if (pole == null || lamp == null) {
      return null;
    }
    // Four poles and the lamp on top. The column is null if either block fails to resolve.
    BlockState[] column = new BlockState[5];
    java.util.Arrays.fill(column, pole);
    column[column.length - 1] = lamp;
    return column;
  }

  boolean inside(int x, int y) {
    return x >= 0 && y >= 0 && x < w && y < h;
  }

  boolean open(int x, int y) {
    if (!inside(x, y)) {
      return false;
    }
    // Cells are row-major. With w = 100, cell (3, 2) is index 203.
    int i = x + y * w;
    // Plaza cells count as open only while plaza work is on.
    return !lot[i] && !raster.road[i] && !raster.walk[i] && !raster.island[i]
        && !columns.containsKey(i) && (!raster.plaza[i] || plazaWork);
  }

  // Within 20 cells of the border or 26 cells of a gate.
  boolean nearEdge(int x, int y) {
    // The gate test is a square 51 cells wide (|dx| < 26), not a circle.
    if (x < 20 || y < 20 || x >= w - 20 || y >= h - 20) {
      return true;
    }
    for (int[] g : gates) {
      if (Math.abs(x - g[0]) < 26 && Math.abs(y - g[1]) < 26) {
        return true;
      }
    }
    return false;
  }

  boolean nearGate(int x, int y) {
    // Same gate square as nearEdge, but only a one-cell border.
    if (x < 1 || y < 1 || x >= w - 1 || y >= h - 1) {
      return true;
    }
    for (int[] g : gates) {
      if (Math.abs(x - g[0]) < 26 && Math.abs(y - g[1]) < 26) {
        return true;
      }
    }
    return false;
  }

  /** A column on open ground, placed as given, without lifting. */
  void buildingColumn(int x, int y, BlockState... storey) {
    // Unlike column(), this is allowed up to the 20-cell border, and the storey is not lifted.
    if (open(x, y) && !nearGate(x, y) && anyBlock(storey)) {
      columns.put(x + y * w, java.util.Arrays.asList(storey));
    }
  }

  static boolean anyBlock(BlockState... storey) {
    for (BlockState state : storey) {
      if (state != null) {
        return true;
      }
    }
    return false;
  }

  /** A lifted column on open ground away from the edge and the gates. */
  void column(int x, int y, BlockState... storey) {
    if (open(x, y) && !nearEdge(x, y) && anyBlock(storey)) {
      columns.put(x + y * w, lift(java.util.Arrays.asList(storey)));
    }
  }

  /** Blocks laid under an open cell or a cell that already has a column. */
  void cellar(int x, int y, List<BlockState> down) {
    if ((!open(x, y) && !columns.containsKey(x + y * w)) || nearGate(x, y) || down.isEmpty()) {
      return;
    }
    // open() can be false only because a column stands here. The cell may still be a lot or
    // street, so those are refused again.
    if (lot[x + y * w] || raster.street(x + y * w)) {
      return;
    }
    below.put(x + y * w, down);
  }

  /** Street dressing: may also stand on the pavement. */
  void walkColumn(int x, int y, BlockState... storey) {
    // Pavement, plaza and island cells are allowed; only lots, roads and cells that already have a
    // column are refused.
    if (inside(x, y) && !nearEdge(x, y) && anyBlock(storey)) {
      int i = x + y * w;
      if (lot[i] || raster.road[i] || columns.containsKey(i)) {
        return;
      }
      columns.put(i, lift(java.util.Arrays.asList(storey)));
    }
  }

  /** Grounds one cell that no lot or street owns. */
  void groundAt(int x, int y, BlockState top, byte classTag) {
    if (!inside(x, y) || top == null) {
      return;
    }
    int i = x + y * w;
    if (lot[i] || raster.street(i)) {
      return;
    }
    ground.put(i, top);
    // An existing class tag is kept; only unclassed cells take this tag, though the ground block
    // is always replaced.
    if (classes[i] == 0) {
      groundClass.put(i, classTag);
    }
  }

  // Seeded 64-bit mix of three values.
  long hash(long a, long b, long c) {
    // Multiplication binds tighter than ^, so each input is scaled before it meets the seed. The
    // shift-xor-multiply steps then spread high bits into the low bits that pick() reads. The same
    // seed and inputs always give the same hash, so decoration repeats for a seed.
    long h = seed ^ a * -7046029254386353131L ^ b * -4417276706812531889L ^ c * 1609587929392839161L;

    h = (h ^ h >>> 33) * -49064778989728563L;
    return h ^ h >>> 33;
  }

  int pick(long hash, int bound) {
    // floorMod keeps the result in [0, bound) for negative hashes; for example, floorMod(-7, 4) =
    // 1. A bound of zero throws ArithmeticException.
    return (int) Math.floorMod(hash, bound);
  }

  // Fountains are laid here; other islands get a style, the first four
  // rotated by the seed.
  void roundabouts() {
    String[] flowers = {"poppy", "dandelion", "cornflower", "azure_bluet", "oxeye_daisy", "allium"};
    int pick = pick(seed, 4);
    int seen = 0;
    for (V5TownPlan.Roundabout ring : plan.roundabouts()) {
      if (!ring.fountain()) {
        // The first four non-fountain islands get styles 0..3, rotated by the seed, and later ones
        // cycle through 4..7. With pick 2 the order is 2, 3, 0, 1, 4, 5, 6, 7, 4, and so on. Style
        // 3 has no case of its own, so it gets the default lamp style.
        otherIsland(ring, seen < 4 ? (pick + seen) % 4 : 4 + (seen - 4) % 4);
        seen++;
        continue;
      }
      // The scan box is ceil(radius) + 1 around the centre. Cells outside the island are skipped,
      // not drawn.
      int span = (int) Math.ceil(ring.island()) + 1;
      for (int y = (int) ring.z() - span; y <= (int) ring.z() + span; y++) {
        for (int x = (int) ring.x() - span; x <= (int) ring.x() + span; x++) {
          if (!inside(x, y) || !raster.island[x + y * w]) {
            continue;
          }
          // Distance is taken from the cell centre. The rings are: a pillar under 0.8, water under
          // 3.6, a brick rim with slabs under 4.7, and flowers beyond.
          double d = Math.hypot(x + 0.5 - ring.x(), y + 0.5 - ring.z());
          int i = x + y * w;
          if (ring.fountain()) {
            if (d < 0.8) {
              ground.put(i, mc("chiseled_stone_bricks"));
              columns.put(i, java.util.Arrays.asList(mc("chiseled_stone_bricks"), mc("stone_bricks"),
                  mc("chiseled_stone_bricks"), mc("lantern", "hanging", "false")));
            } else if (d < 3.6) {
              ground.put(i, mc("water"));
            } else if (d < 4.7) {
              long hh = hash(x, y, 1);
              // Both tests share one hash: cracked on 1 in 9, otherwise mossy on 1 in 13.
              ground.put(i, pick(hh, 9) == 0 ? mc("cracked_stone_bricks")
                  : pick(hh, 13) == 0 ? mc("mossy_stone_bricks") : mc("stone_bricks"));
              columns.put(i, java.util.Arrays.asList(mc("stone_brick_slab", "type", "bottom")));
            } else {
              // Only about one outer cell in three gets a flower.
              if (pick(hash(x, y, 2), 3) != 0) {
                continue;
              }
              String flower = flowers[pick(hash(x, y, 3), flowers.length)];
              columns.put(i, java.util.Arrays.asList(mc(flower)));
            }
          }
        }
      }
    }
  }

  // True unless a west, north or north-west neighbour is also a centre cell.
  private boolean firstCentre(V5TownPlan.Roundabout ring, int x, int y) {
    // A centre on a grid corner gives up to four cells with d near 0.707, all under 0.8. For a
    // ring at (10.0, 10.0), cells 9 and 10 on each axis qualify, and only (9, 9) passes. This
    // keeps single-block features from repeating.
    for (int[] o : new int[][]{{-1, 0}, {0, -1}, {-1, -1}}) {
      int i = (x + o[0]) + (y + o[1]) * w;
      if (inside(x + o[0], y + o[1]) && raster.island[i]
          && Math.hypot(x + o[0] + 0.5 - ring.x(), y + o[1] + 0.5 - ring.z()) < 0.8) {
        return false;
      }
    }
    return true;
  }

  // Dresses an island without a fountain in the given style, inside a
  // smooth stone rim.
  private void otherIsland(V5TownPlan.Roundabout ring, int style) {
    String[] flowers = {"poppy", "dandelion", "cornflower", "azure_bluet", "oxeye_daisy",
        "allium", "red_tulip", "white_tulip"};
    int span = (int) Math.ceil(ring.island()) + 1;
    // Cells at d >= wall become a smooth stone rim whatever the style, one block inside the island
    // radius.
    double wall = ring.island() - 1.0;
    // The lamp is resolved once per island. If it is null, the default style lays no lamp.
    BlockState[] lamp = lampColumn("parkstreetlights", "north");
    for (int y = (int) ring.z() - span; y <= (int) ring.z() + span; y++) {
      for (int x = (int) ring.x() - span; x <= (int) ring.x() + span; x++) {
        if (!inside(x, y) || !raster.island[x + y * w]) {
          continue;
        }
        double d = Math.hypot(x + 0.5 - ring.x(), y + 0.5 - ring.z());
        int i = x + y * w;
        long hh = hash(x, y, 4);
        if (d >= wall) {
          ground.put(i, mc("smooth_stone"));
          columns.put(i, java.util.Arrays.asList(mc("smooth_stone_slab", "type", "bottom")));
          continue;
        }
        switch (style) {
          case 0 -> {
            if (d < 1.6) {
              columns.put(i, java.util.Arrays.asList(mc("flowering_azalea")));
            } else if (d > 2.6 && d < wall - 0.6 && pick(hh, 3) != 0) {
              columns.put(i, java.util.Arrays.asList(
                  mc(flowers[pick(hash(x, y, 5), flowers.length)])));
            }
          }
          case 1 -> {
            if (d < 0.8) {
              ground.put(i, mc("stone_bricks"));
              columns.put(i, java.util.Arrays.asList(
                  mc("stone_brick_wall"), mc("stone_brick_wall"),
                  mc("chiseled_stone_bricks"), mc("lantern", "hanging", "false")));
            } else if (d < 2.2) {
              ground.put(i, pick(hh, 3) == 0 ? mc("mossy_cobblestone") : mc("cobblestone"));
            } else if (d < wall - 0.6) {
              if (pick(hh, 3) == 0) {
                columns.put(i, java.util.Arrays.asList(
                    mc(pick(hh >>> 8, 2) == 0 ? "white_tulip" : "lily_of_the_valley")));
              }
            }
          }
          case 2 -> {
            if (d < wall - 0.8 && pick(hh, 5) < 3) {
              columns.put(i, java.util.Arrays.asList(
                  mc(pick(hh >>> 8, 3) == 0 ? "flowering_azalea" : "azalea")));
            } else if (pick(hh, 3) == 0) {
              columns.put(i, java.util.Arrays.asList(
                  mc(pick(hh >>> 8, 2) == 0 ? "fern" : "short_grass")));
            }
          }
          case 4 -> {
            // An oak with a small crown in the centre.
            if (d < 0.8 && firstCentre(ring, x, y)) {
              columns.put(i, java.util.Arrays.asList(
                  mc("oak_log"), mc("oak_log"), mc("oak_log"),
                  mc("oak_leaves", "persistent", "true")));
            } else if (d < 2.4) {
              // Null entries leave gaps, so the leaves hang at heights three and four around the
              // trunk.
              columns.put(i, java.util.Arrays.asList(null, null,
                  mc("oak_leaves", "persistent", "true"),
                  d < 1.6 ? mc("oak_leaves", "persistent", "true") : null));
            } else if (d < wall - 0.6 && pick(hh, 4) == 0) {
              columns.put(i, java.util.Arrays.asList(
                  mc(pick(hh >>> 8, 2) == 0 ? "fern" : "short_grass")));
            }
          }
          case 5 -> {
            if (d < 1.3) {
              ground.put(i, mc("mossy_cobblestone"));
              columns.put(i, d < 0.8 && firstCentre(ring, x, y)
                  ? java.util.Arrays.asList(mc("mossy_cobblestone"), mc("cobblestone"))
                  : java.util.Arrays.asList(mc(pick(hh, 2) == 0
                      ? "mossy_cobblestone" : "cobblestone")));
            } else if (d < 2.6) {
              ground.put(i, pick(hh, 3) == 0 ? mc("coarse_dirt") : mc("gravel"));
            } else if (d < wall - 0.6 && pick(hh, 3) == 0) {
              columns.put(i, java.util.Arrays.asList(
                  mc(pick(hh >>> 8, 3) == 0 ? "dead_bush" : "fern")));
            }
          }
          case 6 -> {
            // A small spruce in the centre.
            if (d < 0.8 && firstCentre(ring, x, y)) {
              columns.put(i, java.util.Arrays.asList(
                  mc("spruce_log"), mc("spruce_log"),
                  mc("spruce_leaves", "persistent", "true"),
                  mc("spruce_leaves", "persistent", "true"),
                  mc("spruce_leaves", "persistent", "true")));
            } else if (d < 1.6) {
              columns.put(i, java.util.Arrays.asList(null,
                  mc("spruce_leaves", "persistent", "true"),
                  mc("spruce_leaves", "persistent", "true")));
            } else if (d < 2.4) {
              columns.put(i, java.util.Arrays.asList(null,
                  mc("spruce_leaves", "persistent", "true")));
            } else if (d < wall - 0.6 && pick(hh, 3) == 0) {
              columns.put(i, java.util.Arrays.asList(mc("fern")));
            }
          }
          case 7 -> {
            // A paved court around a cauldron, ringed by tall flowers.
            if (d < 0.8 && firstCentre(ring, x, y)) {
              ground.put(i, mc("stone_bricks"));
              columns.put(i, java.util.Arrays.asList(mc("cauldron")));
            } else if (d < 1.6) {
              ground.put(i, mc("stone_bricks"));
            } else if (d < wall - 0.8) {
              if (pick(hh, 2) == 0) {
                String plume = pick(hh >>> 8, 2) == 0 ? "lilac" : "peony";
                columns.put(i, java.util.Arrays.asList(
                    mc(plume, "half", "lower"), mc(plume, "half", "upper")));
              }
            }
          }
          default -> {
            if (d < 0.8) {
              // One lamp on the first centre cell.
              if (lamp != null && !columns.containsKey(i)) {
                boolean free = true;
                // This is the same test as firstCentre, so only one centre cell gets the lamp.
                for (int[] o : new int[][]{{-1, 0}, {0, -1}, {-1, -1}}) {
                  int j = (x + o[0]) + (y + o[1]) * w;
                  if (inside(x + o[0], y + o[1]) && raster.island[j]
                      && Math.hypot(x + o[0] + 0.5 - ring.x(), y + o[1] + 0.5 - ring.z()) < 0.8) {
                    free = false;
                  }
                }
                if (free) {
                  columns.put(i, java.util.Arrays.asList(lamp));
                }
              }
            } else if (d >= 3.0 && d < 4.0) {
              columns.put(i, java.util.Arrays.asList(
                  mc("azalea_leaves", "persistent", "true")));
            } else if (d < 3.0 && pick(hh, 2) == 0) {
              columns.put(i, java.util.Arrays.asList(
                  mc(flowers[pick(hash(x, y, 6), flowers.length)])));
            }
          }
        }
      }
    }
    // One entry per dressed island records the style used.
    laid.add("island:" + style);
  }

  void quarterSquares() {
    plaetze().quarters();
  }

  /**
   * A 16x16 stamp with its corner at (ox, oy). The plaza flag selects either plaza cells or
   * non-plaza cells, never both.
   */
  private void stamp(V4PublicSpaceStamps.Stamp stamp, int ox, int oy, byte tag, boolean plaza) {
    if (stamp == null) {
      return;
    }
    // Insertion order keeps the passes below deterministic.
    Map<Integer, List<BlockState>> layers = new LinkedHashMap<>();
    for (int lx = 0; lx < 16; lx++) {
      for (int ly = 0; ly < 16; ly++) {
        int x = ox + lx;
        int y = oy + ly;
        if (!inside(x, y)) {
          continue;
        }
        int i = x + y * w;
        // Only cells outside lots, streets and islands, on the requested
        // side of the plaza field.
        if (lot[i] || raster.road[i] || raster.walk[i] || raster.island[i] || raster.plaza[i] != plaza) {
          continue;
        }
        BlockState top = stamp.groundAt(lx, ly);
        if (top != null) {
          ground.put(i, top);
          if (classes[i] == 0) {
            groundClass.put(i, tag);
          }
        }
        List<BlockState> storeys = stamp.columnAt(lx, ly);
        // Ground is laid even near the edge; columns are not, and an existing column is never
        // replaced.
        if (!storeys.isEmpty() && !columns.containsKey(i) && !nearEdge(x, y)) {
          layers.put(i, lift(storeys));
        }
      }
    }
    for (Map.Entry<Integer, List<BlockState>> c : layers.entrySet()) {
      // Values are swapped with setValue, which is not a structural change, so iterating here is
      // allowed. unhooked sees the whole pending map.
      c.setValue(unhooked(c.getKey(), c.getValue(), layers));
    }
    for (Map.Entry<Integer, List<BlockState>> c : layers.entrySet()) {
      BlockState first = null;
      for (BlockState s : c.getValue()) {
        if (first == null && s != null) {
          first = s;
        }
      }
      if (first != null && carPart(idOf(first))) {
        // A car part is kept only if another car part stands three cells
        // behind it along its facing.
        String facing = facingOf(first);
        int sx = "east".equals(facing) ? 1 : "west".equals(facing) ? -1 : 0;
        int sy = "south".equals(facing) ? 1 : "north".equals(facing) ? -1 : 0;
        // A key decodes as x = i % w, y = i / w. A part facing east looks for its partner at x -
        // 3.
        int px = (c.getKey() % w) - 3 * sx;
        int py = (c.getKey() / w) - 3 * sy;
        // Partners are looked up in layers, not columns, so whether a partner is itself dropped
        // does not affect this part.
        List<BlockState> behind =
            inside(px, py) ? layers.get(px + py * w) : null;
        BlockState firstBehind = null;
        if (behind != null) {
          for (BlockState s : behind) {
            if (firstBehind == null && s != null) {
              firstBehind = s;
            }
          }
        }
        // A car part with no facing is always dropped.
        if (facing == null || firstBehind == null || !carPart(idOf(firstBehind))) {
          continue;
        }
      }
      columns.put(c.getKey(), c.getValue());
    }
  }

  private static PrimaryTraderSite.Direction direction(V5TownPlan.Side side) {
    return switch (side) {
      case N -> PrimaryTraderSite.Direction.NORTH;
      case E -> PrimaryTraderSite.Direction.EAST;
      case S -> PrimaryTraderSite.Direction.SOUTH;
      case W -> PrimaryTraderSite.Direction.WEST;
    };
  }
}
