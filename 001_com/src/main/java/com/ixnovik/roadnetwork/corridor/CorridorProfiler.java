package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.ixnovik.roadnetwork.corridor.CorridorNetwork.Kind;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.function.BiFunction;
import java.util.stream.IntStream;

/**
 * Profiles one leg of a corridor: the world points it turns between, joined to a road's exits,
 * become a centre line where each sample carries an absolute height and the structure it needs.
 *
 * <h2>The algorithm</h2>
 *
 * <ol>
 *   <li><b>Centre line.</b> The leg is simplified, extended along both exit legs, filleted at its
 *       corners and resampled every {@link #SPACING} blocks.
 *   <li><b>Merge.</b> Samples within {@link #SHARE_DISTANCE_BLOCKS} of an existing road are moved
 *       onto it and take its height; up to {@link #MERGE_BLEND_SAMPLES} neighbours are drawn toward
 *       it.
 *   <li><b>Target.</b> Ground height, raised over water by {@link #WATER_CLEARANCE_BLOCKS}; city-owned
 *       ground, merged samples and both ends are pinned.
 *   <li><b>Grade.</b> The target is smoothed and limited to {@link #GRADE_PER_SAMPLE} per sample.
 *   <li><b>Classify.</b> Each sample becomes shared, bridge, tunnel or earthwork; short bridge and
 *       tunnel runs are dropped.
 * </ol>
 */
public final class CorridorProfiler {

  /** Spacing between centre-line samples. */
  public static final double SPACING = 4.0;

  /** Waypoints closer than this to the end of an exit leg are dropped from the centre line. */
  public static final int EXIT_LEG_BLOCKS = 24;

  /** Maximum height change between neighbouring samples. */
  public static final double GRADE_PER_SAMPLE = 0.5;

  /** Height kept above the water surface (or the ground beneath it, if higher) over water. */
  public static final int WATER_CLEARANCE_BLOCKS = 4;

  /** Height above ground beyond which a sample becomes a bridge. */
  public static final int MAX_FILL_BLOCKS = 8;
  /** Depth below ground beyond which a sample becomes a tunnel. */
  public static final int MAX_CUT_BLOCKS = 7;

  /** Tolerance for dropping waypoints when simplifying the leg. */
  static final double SIMPLIFY_TOLERANCE = 18.0;

  /** Largest fillet radius at a corner. */
  static final double CURVE_RADIUS = 96.0;

  /** Below this the two legs are nearly collinear and the join is not worth rounding. */
  private static final double MIN_FILLET_ANGLE = Math.toRadians(1.0);

  /** Smoothing half-window, in samples, before grade limiting. */
  private static final int SMOOTH_WINDOW = 6;

  /** Bridge runs shorter than this become earthwork unless they cross water. */
  private static final int MIN_BRIDGE_RUN = 3;

  /** Tunnel runs shorter than this become earthwork. */
  private static final int MIN_TUNNEL_RUN = 4;

  /**
   * Maximum pinned-plateau length repaired before grade classification.
   *
   * <p>A short city-owned run that sits above or below both of its pinned neighbours (for example a
   * two-sample stair step between two levels) is levelled. A longer plateau is left as it is.
   */
  static final int MAX_PINNED_SPIKE_SAMPLES = 2;

  /** Vertical adjustment limit for a repaired pinned-plateau spike. */
  static final double MAX_PINNED_SPIKE_ADJUSTMENT_BLOCKS = 1.0;

  /** How close to an existing road the centre line counts as on it. */
  public static final double SHARE_DISTANCE_BLOCKS = 8.5;

  /** Samples on either side of a merge over which the line is drawn toward the road. */
  public static final int MERGE_BLEND_SAMPLES = 8;

  /** Reach, in blocks, of a merge onto an existing road. */
  public static final double MERGE_REACH_BLOCKS = 48.0;

  private final RoadCorridorContracts.Terrain terrain;
  /**
   * Maps an (x, z) point to the nearest existing road point or null. As used here, index 0 and 1
   * are that point's x and z, index 2 its height and index 3 its distance from the query.
   */
  private final BiFunction<Double, Double, double[]> existingRoad;

  static final double MIN_BLOCKED_RADIUS = 4.0;

  public CorridorProfiler(RoadCorridorContracts.Terrain terrain, BiFunction<Double, Double, double[]> existingRoad) {
    this.terrain = Objects.requireNonNull(terrain, "terrain");
    this.existingRoad = Objects.requireNonNull(existingRoad, "existing road projection");
  }

  /**
   * Where a corridor meets a road: the point on the road, the direction of its leg, the height at
   * the point, the leg length and the curve allowance at the corner after the leg.
   */
  public record Exit(
      double x, double z, double y, double dirX, double dirZ, double legBlocks, double curveBlocks) {

    /**
     * Direction is normalised, so (3, 4) becomes (0.6, 0.8). The leg is at least one block, and
     * the curve allowance is clamped to between 0 and the leg.
     */
    public Exit {
      double length = Math.hypot(dirX, dirZ);
      if (length <= 1.0e-9) {
        throw new IllegalArgumentException("exit without direction");
      }
      dirX = dirX / length;
      dirZ = dirZ / length;
      legBlocks = Math.max(1.0, legBlocks);
      curveBlocks = Math.max(0.0, Math.min(legBlocks, curveBlocks));
    }

    public Exit(double x, double z, double y, double dirX, double dirZ, double legBlocks) {
      this(x, z, y, dirX, dirZ, legBlocks, 0.0);
    }

    public static Exit of(double x, double z, double y, int dx, int dz, double leg) {
      return new Exit(x, z, y, dx, dz, leg);
    }

    public static Exit of(
        double x, double z, double y, int dx, int dz, double leg, double curveBlocks) {
      return new Exit(x, z, y, dx, dz, leg, curveBlocks);
    }

    double stepX() {
      return dirX;
    }

    double stepZ() {
      return dirZ;
    }
  }

  /** Profiles a leg with nothing blocked and merging onto existing roads enabled. */
  public List<CorridorNetwork.Sample> profile(List<double[]> legXZ, Exit from, Exit to) {
    // No blocked blocks, merging enabled.
    return profile(legXZ, from, to, null, true);
  }

  @FunctionalInterface
  public interface Blocked {
    /**
     * Takes block coordinates, the floors of x and z.
     */
    boolean blocked(int blockX, int blockZ);
  }

  /**
   * Profiles a leg into a matched {@code (x, z, absoluteY, kind)} sample list. The first and last
   * samples are pinned to the exits; everything between is graded.
   *
   * @param blocked blocks the centre line must not cross, or {@code null}
   * @param mergeEnabled whether samples near an existing road are drawn toward it
   */
  public List<CorridorNetwork.Sample> profile(
      List<double[]> legXZ, Exit from, Exit to, Blocked blocked, boolean mergeEnabled) {
    List<double[]> line = centerline(legXZ, from, to, blocked);
    int count = line.size();

    // Merge before reading heights, because a merged sample moves and must be read where it ends
    // up.
    boolean[] onExisting = new boolean[count];
    // Holds the road height for each merged sample; it becomes that sample's pinned target.
    double[] committed = new double[count];
    mergeOntoExisting(line, onExisting, committed, mergeEnabled);

    double[] ground = new double[count];
    boolean[] waterAt = new boolean[count];
    double[] water = new double[count];
    boolean[] cityOwned = new boolean[count];
    // Each index writes only its own array slots, so the parallel lookup needs no locking. It runs
    // in parallel only when the terrain allows it.
    IntStream lookup = IntStream.range(0, count);
    if (terrain.supportsConcurrentQueries()) {
      lookup = lookup.parallel();
    }
    lookup.forEach(i -> {
      double[] p = line.get(i);
      // Math.floor keeps negative coordinates in the right block: -0.5 maps to block -1, not 0.
      int bx = (int) Math.floor(p[0]);
      int bz = (int) Math.floor(p[1]);
      var surface = terrain.exactSurface(bx, bz);
      ground[i] = surface.groundY();
      waterAt[i] = surface.water();
      water[i] = surface.waterSurfaceY();
      cityOwned[i] = terrain.cityOwned(bx, bz);
    });

    // Target height: ground, and a clearance above the water where there is water. City-owned
    // ground is never reshaped, so it is pinned to itself.
    double[] target = new double[count];
    double[] floor = new double[count];
    boolean[] pinned = new boolean[count];
    for (int i = 0; i < count; i++) {
      target[i] = ground[i];
      floor[i] = Double.NEGATIVE_INFINITY;
      if (waterAt[i]) {
        // Clearance is measured from whichever is higher, the water or the ground beneath it.
        double surface = Math.max(ground[i], water[i]);
        floor[i] = surface + WATER_CLEARANCE_BLOCKS;
        target[i] = floor[i];
      }
      if (cityOwned[i]) {
        pinned[i] = true;
        // City ownership overrides the water clearance for the target. The floor stays set, but a
        // pinned sample is re-pinned after grading.
        target[i] = ground[i];
      }
      if (onExisting[i]) {
        pinned[i] = true;
        target[i] = committed[i];
      }
    }
    // The ends are pinned last, so the exit heights win over city ownership, water and merges.
    pinned[0] = true;
    target[0] = from.y();
    pinned[count - 1] = true;
    target[count - 1] = to.y();

    // A short stair step inside a city-owned plateau is levelled to a neighbour before grading,
    // so the grade limiter does not see a one-sample notch.
    levelPinnedSpikes(target, pinned, cityOwned, onExisting);

    double[] graded = gradeLimitedProfile(target, floor, pinned);

    Kind[] kind = new Kind[count];
    for (int i = 0; i < count; i++) {
      double above = graded[i] - ground[i];
      if (onExisting[i]) {
        kind[i] = Kind.SHARED;
      } else if (waterAt[i] && graded[i] > ground[i] + 1.0) {
        // Over water, any clearance above the ground makes a bridge, before the fill threshold.
        kind[i] = Kind.BRIDGE;
      } else if (above > MAX_FILL_BLOCKS) {
        kind[i] = Kind.BRIDGE;
      } else if (-above > MAX_CUT_BLOCKS) {
        kind[i] = Kind.TUNNEL;
      } else {
        kind[i] = Kind.EARTHWORK;
      }
      // A city-owned sample that is graded into bridge or tunnel height still becomes earthwork.
      if (cityOwned[i] && kind[i] != Kind.SHARED) {
        // City-owned ground always stays earthwork.
        kind[i] = Kind.EARTHWORK;
      }
    }

    // One-sample noise does not justify a structure.
    suppressShortRuns(kind, Kind.BRIDGE, MIN_BRIDGE_RUN, waterAt);
    // Tunnels get no water exemption.
    suppressShortRuns(kind, Kind.TUNNEL, MIN_TUNNEL_RUN, null);

    var samples = new ArrayList<CorridorNetwork.Sample>(count);
    for (int i = 0; i < count; i++) {
      double[] p = line.get(i);
      // Heights leave as whole half-block steps, rounded half up: 64.3 becomes 128.6 and then 129,
      // which is 64.5 blocks.
      int halfSteps = (int) Math.round(graded[i] * 2.0);
      samples.add(new CorridorNetwork.Sample(p[0], p[1], halfSteps, kind[i]));
    }
    return samples;
  }

  /**
   * Moves every sample that sits on an existing road onto that road and takes its height, drawing
   * the neighbouring samples toward it first when merging is enabled.
   */
  private void mergeOntoExisting(
      List<double[]> line, boolean[] onExisting, double[] committed, boolean enabled) {
    int count = line.size();
    double[][] nearest = new double[count][];
    for (int i = 0; i < count; i++) {
      double[] p = line.get(i);
      nearest[i] = existingRoad.apply(p[0], p[1]);
      onExisting[i] = nearest[i] != null && nearest[i][3] <= SHARE_DISTANCE_BLOCKS;
    }

    // A sample beside a road is snapped onto it, which is a change of direction. Carry the snap
    // back through the approach so the swerve is spread across samples instead of sitting on one.
    double[][] seated = new double[count][];
    for (int i = 0; i < count; i++) {
      double[] p = line.get(i);
      if (!enabled || onExisting[i] || nearest[i] == null) {
        // Samples already on a road, with no road nearby, or with merging disabled stay put.
        seated[i] = p;
        continue;
      }
      // Distance to the nearest on-road sample within the blend window, either side.
      int gap = Integer.MAX_VALUE;
      for (int step = 1; step <= MERGE_BLEND_SAMPLES; step++) {
        if ((i - step >= 0 && onExisting[i - step]) || (i + step < count && onExisting[i + step])) {
          gap = step;
          break;
        }
      }
      // A road is near, but no on-road sample lies within the window, so the point stays put.
      if (gap == Integer.MAX_VALUE) {
        seated[i] = p;
        continue;
      }
      // The nearer the closest on-road sample, the larger the pull: a gap of 1 moves the sample
      // 8/9 of the way to the road, a gap of 8 only 1/9.
      double share = (MERGE_BLEND_SAMPLES - gap + 1) / (MERGE_BLEND_SAMPLES + 1.0);
      seated[i] = new double[] {
        p[0] + (nearest[i][0] - p[0]) * share, p[1] + (nearest[i][1] - p[1]) * share
      };
    }

    for (int i = 0; i < count; i++) {
      double[] p = seated[i];
      // Samples already on a road keep their first projection. Blended samples are projected
      // again, because the pull may have brought them within share distance.
      double[] after = onExisting[i] ? nearest[i] : existingRoad.apply(p[0], p[1]);
      if (after != null && after[3] <= SHARE_DISTANCE_BLOCKS) {
        onExisting[i] = true;
        line.set(i, new double[] {after[0], after[1]});
        committed[i] = after[2];
      } else {
        // Still off the road after blending: keep the blended point.
        onExisting[i] = false;
        line.set(i, p);
      }
    }

    // A lone sample off the road between two that are on it is seated onto the road as well.
    for (int i = 1; i + 1 < count; i++) {
      if (!onExisting[i] && onExisting[i - 1] && onExisting[i + 1]) {
        double[] p = line.get(i);
        // Both neighbours are on the road, so the projection is accepted at any distance; only a
        // null result leaves the sample off the road.
        double[] seat = existingRoad.apply(p[0], p[1]);
        if (seat != null) {
          onExisting[i] = true;
          line.set(i, new double[] {seat[0], seat[1]});
          committed[i] = seat[2];
        }
      }
    }
  }

  /**
   * Flattens a city-owned run of at most {@link #MAX_PINNED_SPIKE_SAMPLES} samples that lies between
   * two pinned neighbours and sits above or below both of them, moving it to the nearer neighbour's
   * level when that stays within {@link #MAX_PINNED_SPIKE_ADJUSTMENT_BLOCKS} of its original height.
   */
  static void levelPinnedSpikes(
      double[] target, boolean[] pinned, boolean[] cityOwned, boolean[] onExisting) {
    double[] supported = target.clone();
    int last = target.length - 1;
    boolean changed = true;
    // At most one pass per sample; a pass that levels nothing ends the loop.
    for (int pass = 0; changed && pass <= last; pass++) {
      changed = false;
      for (int runStart = 1; runStart < last; ) {
        int runEnd = runStart;
        // A run is a stretch of equal targets. It starts at index 1 and stops before the last
        // index, so the pinned exit samples are never levelled.
        while (runEnd + 1 < last && target[runEnd + 1] == target[runStart]) {
          runEnd++;
        }
        if (runEnd - runStart + 1 <= MAX_PINNED_SPIKE_SAMPLES
            && pinned[runStart - 1]
            && pinned[runEnd + 1]
            && pinnedCityRun(cityOwned, onExisting, runStart, runEnd)) {
          double above = target[runStart - 1];
          double below = target[runEnd + 1];
          double current = target[runStart];
          double level;
          if (current < above && current < below) {
            // A hole between two plateaus fills up to the lower of them.
            level = Math.min(above, below);
          } else if (current > above && current > below) {
            // A crest between two plateaus drops to the higher of them.
            level = Math.max(above, below);
          } else {
            // A run between the two levels is a step, not a spike, and is left alone.
            level = current;
          }
          // Checked against the heights before any levelling, so repeated passes cannot move a
          // sample past its budget.
          if (level != current && supportedPinnedSpikeTarget(supported, runStart, runEnd, level)) {
            java.util.Arrays.fill(target, runStart, runEnd + 1, level);
            changed = true;
          }
        }
        runStart = runEnd + 1;
      }
    }
  }

  private static boolean supportedPinnedSpikeTarget(
      double[] supported, int start, int end, double level) {
    // A non-finite level or original height is never levelled.
    if (!Double.isFinite(level)) {
      return false;
    }
    for (int index = start; index <= end; index++) {
      double original = supported[index];
      if (!Double.isFinite(original)) {
        return false;
      }
      double adjustment = level - original;
      if (Math.abs(adjustment) > MAX_PINNED_SPIKE_ADJUSTMENT_BLOCKS
          || adjustment > MAX_FILL_BLOCKS
          || -adjustment > MAX_CUT_BLOCKS) {
        return false;
      }
    }
    return true;
  }

  private static boolean pinnedCityRun(
      boolean[] cityOwned, boolean[] onExisting, int start, int end) {
    for (int i = start; i <= end; i++) {
      // A run containing any merged sample is not levelled.
      if (!cityOwned[i] || onExisting[i]) {
        return false;
      }
    }
    return true;
  }

  private static void suppressShortRuns(Kind[] kind, Kind target, int minLen, boolean[] overWater) {
    // Turns runs of the target kind shorter than minLen into earthwork. With MIN_BRIDGE_RUN 3, a
    // two-sample bridge over dry land becomes earthwork; any water sample in the run keeps it.
    for (int i = 0; i < kind.length; ) {
      if (kind[i] != target) {
        i++;
        continue;
      }
      int start = i;
      while (i < kind.length && kind[i] == target) {
        i++;
      }
      int len = i - start;
      // A structure that spans water is kept even when short.
      boolean crossesWater = false;
      if (overWater != null) {
        for (int k = start; k < i; k++) {
          if (overWater[k]) {
            crossesWater = true;
          }
        }
      }
      if (len < minLen && !crossesWater) {
        java.util.Arrays.fill(kind, start, i, Kind.EARTHWORK);
      }
    }
  }

  /**
   * Grade-limits a target profile, keeping pinned samples at their target and respecting the water
   * floors.
   *
   * @param floors per-sample lower bound, or {@code -INF} where there is none
   */
  static double[] gradeLimitedProfile(double[] target, double[] floors, boolean[] pinned) {
    // Here last is the array length, not the last index.
    int last = target.length;
    double maxDelta = GRADE_PER_SAMPLE;

    double[] smooth = new double[last];
    for (int i = 0; i < last; i++) {
      if (pinned[i]) {
        smooth[i] = target[i];
        continue;
      }
      double sum = 0.0;
      int n = 0;
      for (int k = -SMOOTH_WINDOW; k <= SMOOTH_WINDOW; k++) {
        int idx = i + k;
        if (idx >= 0 && idx < last) {
          sum += target[idx];
          n++;
        }
      }
      // The window keeps up to 13 samples and shrinks at the ends. It always includes the sample
      // itself, so n is at least 1.
      smooth[i] = Math.max(sum / n, floors[i]);
    }

    // Upper (forward) and lower (back) envelopes, each grade-limited from both ends.
    double[] forward = smooth.clone();
    double[] back = new double[last];
    for (int i = 0; i < last; i++) {
      back[i] = Math.max(smooth[i], floors[i]);
    }
    for (int i = 1; i < last; i++) {
      // Cuts peaks down to the grade going forward; the line after fills valleys up to it. The
      // backward pass below repeats both from the other end.
      forward[i] = Math.min(forward[i], forward[i - 1] + maxDelta);
      back[i] = Math.max(back[i], back[i - 1] - maxDelta);
    }
    for (int i = last - 2; i >= 0; i--) {
      forward[i] = Math.min(forward[i], forward[i + 1] + maxDelta);
      back[i] = Math.max(back[i], back[i + 1] - maxDelta);
    }

    double[] out = new double[last];
    for (int i = 0; i < last; i++) {
      // The result never drops below the valley-filled envelope or the water floor.
      out[i] = Math.max(back[i], (forward[i] + back[i]) / 2.0);
      out[i] = Math.max(out[i], floors[i]);
    }

    // Re-pin fixed samples, then clamp the free ones to the grade in both directions.
    for (int round = 0; round < 6; round++) {
      for (int i = 0; i < last; i++) {
        if (pinned[i]) {
          out[i] = target[i];
        }
      }
      for (int i = 1; i < last; i++) {
        if (pinned[i]) {
          continue;
        }
        out[i] = clamp(out[i], out[i - 1] - maxDelta, out[i - 1] + maxDelta);
        out[i] = Math.max(out[i], floors[i]);
      }
      for (int i = last - 2; i >= 0; i--) {
        if (pinned[i]) {
          continue;
        }
        out[i] = clamp(out[i], out[i + 1] - maxDelta, out[i + 1] + maxDelta);
        out[i] = Math.max(out[i], floors[i]);
      }
    }
    // Pinned samples end exactly on their target, even where a water floor lies above it.
    for (int i = 0; i < last; i++) {
      if (pinned[i]) {
        out[i] = target[i];
      }
    }
    return out;
  }

  private static double clamp(double value, double lo, double hi) {
    return Math.max(lo, Math.min(hi, value));
  }

  /** The centre line alone, for tests and diagnostics. */
  static List<double[]> centerline(List<double[]> legXZ, Exit from, Exit to) {
    return centerline(legXZ, from, to, null);
  }

  /**
   * Starts at the first exit, runs along its leg, follows the simplified waypoints, and arrives
   * along the second exit's leg; the corners are then filleted and the line resampled every
   * {@link #SPACING} blocks.
   */
  static List<double[]> centerline(List<double[]> legXZ, Exit from, Exit to, Blocked blocked) {
    var out = new ArrayList<double[]>();
    // An exit's direction points away from the road into the corridor. An exit at (100, 50) facing
    // (1, 0) with a 16-block leg reaches (116, 50).
    double[] arriveAt = {
      to.x() + to.stepX() * to.legBlocks(), to.z() + to.stepZ() * to.legBlocks()
    };
    double[] leaveAt = {
      from.x() + from.stepX() * from.legBlocks(), from.z() + from.stepZ() * from.legBlocks()
    };
    out.add(new double[] {from.x(), from.z()});
    out.add(leaveAt);
    for (var p : simplify(legXZ, SIMPLIFY_TOLERANCE, blocked)) {
      // Waypoints close to the end of an exit leg are dropped; the leg carries the line there.
      if (distance(p, leaveAt) < EXIT_LEG_BLOCKS) {
        continue;
      }
      if (distance(p, arriveAt) < EXIT_LEG_BLOCKS) {
        continue;
      }
      out.add(p);
    }
    out.add(arriveAt);
    out.add(new double[] {to.x(), to.z()});
    removeDuplicates(out);
    return resample(filleted(out, from.curveBlocks(), to.curveBlocks(), blocked), SPACING);
  }

  private static void removeDuplicates(List<double[]> line) {
    // Walks backwards from the second-to-last point, so removals do not shift points still to
    // visit. The first and last points are never removed.
    for (int i = line.size() - 2; i >= 1; i--) {
      if (distance(line.get(i), line.get(i + 1)) < 1.0) {
        line.remove(i);
      }
    }
  }

  /**
   * Rounds each turn into an arc of at most {@link #CURVE_RADIUS}, capped so neighbouring fillets
   * cannot overlap, then densifies the line to about one point per block.
   *
   * <p>A corner flatter than {@link #MIN_FILLET_ANGLE} is kept as a single point rather than
   * rounded.
   */
  static List<double[]> filleted(List<double[]> line, double exitLegBlocks, double arriveLegBlocks) {
    return filleted(line, exitLegBlocks, arriveLegBlocks, null);
  }

  static List<double[]> filleted(
      List<double[]> line, double exitLegBlocks, double arriveLegBlocks, Blocked blocked) {
    int last = line.size();
    var out = new ArrayList<double[]>();
    out.add(line.get(0));
    if (last < 3) {
      out.add(line.get(last - 1));
      return densify(out);
    }
    for (int i = 1; i + 1 < last; i++) {
      double[] a = line.get(i - 1);
      double[] corner = line.get(i);
      double[] b = line.get(i + 1);
      double lenA = distance(a, corner);
      double lenB = distance(corner, b);
      // A corner with a zero-length neighbouring segment is dropped from the output, not kept.
      if (lenA < 1.0e-6 || lenB < 1.0e-6) {
        continue;
      }
      double ax = (corner[0] - a[0]) / lenA;
      double az = (corner[1] - a[1]) / lenA;
      double bx = (b[0] - corner[0]) / lenB;
      double bz = (b[1] - corner[1]) / lenB;
      double turn = Math.acos(Math.max(-1.0, Math.min(1.0, ax * bx + az * bz)));
      if (turn < MIN_FILLET_ANGLE) {
        out.add(corner);
        continue;
      }
      // At the ends the setback is limited by the exit's curve allowance, elsewhere by half of each
      // neighbouring segment.
      double allowance =
          Math.min(
              i == 1 ? exitLegBlocks : lenA / 2.0,
              i + 2 == last ? arriveLegBlocks : lenB / 2.0);
      // The half angle is capped just short of 90°, so a near U-turn still has a finite tangent.
      double half = Math.min(turn, Math.PI - 1.0e-3) / 2.0;
      double tangent = Math.tan(half);

      // Halve the radius until the arc's points avoid the blocked blocks.
      List<double[]> arc = null;
      // Keeps the setback, radius times tan(half), within the allowance. For a 90° turn tan(45°)
      // is 1, so an allowance of 30 gives radius 30 and a 30-block setback. A radius under 1 skips
      // the loop and keeps the plain corner.
      double radius = Math.min(CURVE_RADIUS, allowance / tangent);
      while (radius >= 1.0) {
        arc = arc(corner, ax, az, bx, bz, turn, tangent, radius);
        if (blocked == null || !touches(arc, blocked)) {
          break;
        }
        arc = null;
        // Below this radius a blocked corner falls back to a plain waypoint.
        if (radius < CURVE_RADIUS / 12.0) {
          break;
        }
        radius = radius / 2.0;
      }
      if (arc == null) {
        out.add(corner);
        continue;
      }
      out.addAll(arc);
    }
    out.add(line.get(last - 1));
    return densify(out);
  }

  private static List<double[]> arc(
      double[] corner,
      double ax,
      double az,
      double bx,
      double bz,
      double turn,
      double tangent,
      double radius) {
    double setback = radius * tangent;
    double[] arcStart = {corner[0] - ax * setback, corner[1] - az * setback};
    // The sign of the cross product gives the turn direction; the centre lies on that side of the
    // approach.
    double turnSense = ax * bz - az * bx >= 0 ? 1.0 : -1.0;
    // The centre lies one radius from the arc start, on the left normal of the approach for a left
    // turn and the right normal otherwise.
    double centreX = arcStart[0] - az * radius * turnSense;
    double centreZ = arcStart[1] + ax * radius * turnSense;
    double startAngle = Math.atan2(arcStart[1] - centreZ, arcStart[0] - centreX);
    // About one point per block of arc length, at least 2. A 96-block radius through 90° gives
    // ceil(150.8), which is 151 steps.
    int steps = Math.max(2, (int) Math.ceil(radius * turn));
    var arc = new ArrayList<double[]>(steps + 1);
    arc.add(arcStart);
    for (int i = 1; i <= steps; i++) {
      double angle = startAngle + turnSense * turn * i / steps;
      arc.add(new double[] {
        centreX + radius * Math.cos(angle), centreZ + radius * Math.sin(angle)
      });
    }
    return arc;
  }

  /** Whether any sampled point of an arc overlaps a block the centre line must not cross. */
  private static boolean touches(List<double[]> arc, Blocked blocked) {
    for (double[] point : arc) {
      if (blocked.blocked((int) Math.floor(point[0]), (int) Math.floor(point[1]))) {
        return true;
      }
    }
    return false;
  }

  private static List<double[]> densify(List<double[]> line) {
    var out = new ArrayList<double[]>();
    out.add(line.get(0));
    for (int i = 1; i < line.size(); i++) {
      double[] a = line.get(i - 1);
      double[] b = line.get(i);
      // Each segment is cut into pieces of at most one block. A zero-length segment still adds one
      // repeated point, which resample skips.
      int segments = Math.max(1, (int) Math.ceil(distance(a, b)));
      for (int k = 1; k <= segments; k++) {
        out.add(lerp(a, b, (double) k / segments));
      }
    }
    return out;
  }

  private static double[] lerp(double[] a, double[] b, double t) {
    return new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t};
  }

  /** Places samples one spacing apart along the line, ending exactly on its last point. */
  private static List<double[]> resample(List<double[]> points, double spacing) {
    var out = new ArrayList<double[]>();
    out.add(points.get(0));
    double carry = 0.0;
    for (int i = 1; i < points.size(); i++) {
      double[] a = points.get(i - 1);
      double[] b = points.get(i);
      double len = distance(a, b);
      if (len <= 1.0e-9) {
        continue;
      }
      // Carry is the distance already covered since the last sample. With spacing 4, a 10-block
      // segment samples at 4 and 8 and leaves carry 2, so the next segment samples first at 2.
      double t = spacing - carry;
      while (t <= len) {
        out.add(lerp(a, b, t / len));
        t += spacing;
      }
      carry = len - (t - spacing);
    }
    double[] end = points.get(points.size() - 1);
    // The true end is appended when it lies more than half a spacing past the last sample;
    // otherwise it replaces that sample. The final gap is therefore between 2 and about 6 blocks.
    if (distance(out.get(out.size() - 1), end) > spacing * 0.5) {
      out.add(end);
    } else {
      out.set(out.size() - 1, end);
    }
    return out;
  }

  /** Ramer-Douglas-Peucker: drops waypoints that lie within {@code tolerance} of a straight run. */
  static List<double[]> simplify(List<double[]> points, double tolerance) {
    return simplify(points, tolerance, null);
  }

  /**
   * As {@link #simplify(List, double)}, but a chord that crosses a blocked block is split at its
   * farthest waypoint even within tolerance.
   */
  static List<double[]> simplify(List<double[]> points, double tolerance, Blocked blocked) {
    if (points.size() < 3) {
      return new ArrayList<>(points);
    }
    boolean[] keep = new boolean[points.size()];
    keep[0] = true;
    keep[points.size() - 1] = true;
    simplifyRange(points, 0, points.size() - 1, tolerance, keep, blocked);
    var out = new ArrayList<double[]>();
    for (int i = 0; i < points.size(); i++) {
      if (keep[i]) {
        out.add(points.get(i));
      }
    }
    return out;
  }

  private static void simplifyRange(
      List<double[]> points, int from, int to, double tolerance, boolean[] keep, Blocked blocked) {
    double worst = -1.0;
    int worstIndex = -1;
    for (int i = from + 1; i < to; i++) {
      double d = pointToSegment(points.get(i), points.get(from), points.get(to));
      if (d > worst) {
        worst = d;
        worstIndex = i;
      }
    }
    // No interior point, or every point within tolerance on an unblocked chord, ends the split.
    if (worstIndex < 0
        || (worst <= tolerance
            && (blocked == null || !crossesBlocked(points.get(from), points.get(to), blocked)))) {
      return;
    }
    keep[worstIndex] = true;
    simplifyRange(points, from, worstIndex, tolerance, keep, blocked);
    simplifyRange(points, worstIndex, to, tolerance, keep, blocked);
  }

  private static boolean crossesBlocked(double[] from, double[] to, Blocked blocked) {
    // Checks interior points roughly every 2 blocks. A chord shorter than 2 blocks is not checked
    // at all.
    int samples = (int) Math.ceil(distance(from, to) / 2.0);
    for (int i = 1; i < samples; i++) {
      double t = (double) i / samples;
      int x = (int) Math.floor(from[0] + (to[0] - from[0]) * t);
      int z = (int) Math.floor(from[1] + (to[1] - from[1]) * t);
      if (blocked.blocked(x, z)) {
        return true;
      }
    }
    return false;
  }

  private static double pointToSegment(double[] p, double[] a, double[] b) {
    double dx = b[0] - a[0];
    double dz = b[1] - a[1];
    double len2 = dx * dx + dz * dz;
    // The projection is clamped to the segment. A degenerate segment measures from its first
    // point.
    double t =
        len2 <= 1e-9 ? 0.0 : Math.max(0, Math.min(1, ((p[0] - a[0]) * dx + (p[1] - a[1]) * dz) / len2));
    return Math.hypot(p[0] - (a[0] + dx * t), p[1] - (a[1] + dz * t));
  }

  private static double distance(double[] a, double[] b) {
    return Math.hypot(a[0] - b[0], a[1] - b[1]);
  }

  /** The largest absolute change between consecutive heights, or empty for fewer than two. */
  static OptionalDouble worstGrade(double[] heightsInHalfs) {
    double worst = 0.0;
    for (int i = 1; i < heightsInHalfs.length; i++) {
      worst = Math.max(worst, Math.abs(heightsInHalfs[i] - heightsInHalfs[i - 1]));
    }
    // With fewer than two heights there is no grade, so the result is empty rather than 0.
    return heightsInHalfs.length < 2 ? OptionalDouble.empty() : OptionalDouble.of(worst);
  }
}
