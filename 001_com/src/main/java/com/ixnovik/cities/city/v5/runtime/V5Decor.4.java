package com.ixnovik.cities.city.v5.runtime;
import com.ixnovik.cities.city.surface.v4.V4PublicSpaceStamps;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class V5Decor {

    final Map<Integer, List<BlockState>> columns = new HashMap<>();
    final List<String> laid = new ArrayList<>();
    private final Map<String, Integer> designUse = new HashMap<>();
    private V6Plaetze plaetze;
    final V5TownPlan plan;
    final V5Raster raster;
    final int w;
    final int originX;
    final int originZ;
    final boolean[] lot;
    final byte[] classes;

    // Clears fence/pane connections that point at a neighbour column which cannot join them.
    private List<BlockState> unhooked(int index, List<BlockState> column, Map<Integer, List<BlockState>> sightState) {
        List<BlockState> corrected = null;
        int flatX = index % this.w, flatZ = index / this.w;
        BooleanProperty[] sides = {CrossCollisionBlock.NORTH, CrossCollisionBlock.EAST,
            CrossCollisionBlock.SOUTH, CrossCollisionBlock.WEST};
        for (int src = 0; src < column.size(); src++) {
            BlockState state = column.get(src);
            if (state == null || !(state.getBlock() instanceof CrossCollisionBlock)) continue;
            BlockState fixed = state;
            for (int d = 0; d < 4; d++) {
                if (!fixed.getValue(sides[d])) continue;
                int nx = flatX + SIDES[d].getStepX(), nz = flatZ + SIDES[d].getStepZ();
                // Pending state in sightState takes precedence over laid columns; a neighbour
                // outside the raster counts as empty.
                List<BlockState> neighbor = inside(nx, nz)
                    ? (sightState.containsKey(nx + nz * this.w)
                        ? sightState.get(nx + nz * this.w) : this.columns.get(nx + nz * this.w))
                    : null;
                // Neighbours are compared at the same list position, so a shorter neighbour column
                // counts as empty and its connection is cleared.
                BlockState face = neighbor != null && src < neighbor.size() ? neighbor.get(src) : null;
                if (face == null || face.isAir() || !joins(state.getBlock(), face, SIDES[d].getOpposite())) {
                    fixed = fixed.setValue(sides[d], false);
                }
            }
            if (fixed != state) {
                // The column is copied only on the first change, so an untouched column is
                // returned as the same list.
                if (corrected == null) corrected = new ArrayList<>(column);
                corrected.set(src, fixed);
            }
        }
        return corrected == null ? column : corrected;
    }

    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    // True for block ids that make up a car.
    static boolean carPart(String id) {
        return V6Bauten.carHalf(id) != 0
            || (id.startsWith("doomsday_decoration:")
                && (id.contains("sedan") || id.contains(":taxi_")));
    }

    private V4PublicSpaceStamps.Stamp park(String design, V5TownPlan.Side facing, int spec, int lx, int lz) {
        return V4PublicSpaceStamps.design(true, design, facing == null ? null : direction(facing), (spec & 1) != 0, spec, this.originX + lx, this.originZ + lz);
    }

    private V4PublicSpaceStamps.Stamp plazaDesign(String design, V5TownPlan.Side facing, int spec, int lx, int lz) {
        return V4PublicSpaceStamps.design(false, design, facing == null ? null : direction(facing), (spec & 1) != 0, spec, this.originX + lx, this.originZ + lz);
    }

    /** Lays the market on the town plaza, if the plan has one. */
    void market() {
        V5TownPlan.Plaza plaza = this.plan.plaza();
        if (plaza != null) {
            plaetze().market(plaza);
        }
    }

    // Claims a design if its family is still below its limit.
    private boolean take(boolean park, String design) {
        String category = (park ? "park:" : "plaza:") + design;
        // The check uses the family counter, so a design can be refused because a sibling was
        // already laid.
        if (this.designUse.getOrDefault(family(category), 0) >= designLimit(category)) return false;
        this.designUse.merge(family(category), 1, Integer::sum);
        this.laid.add(category);
        return true;
    }

    // Markets may be laid twice; every other design family once.
    private static int designLimit(String category) {
        return category.equals("plaza:MARKET") ? 2 : 1;
    }

    // Park rings and plaza fountains count as one family.
    private static String family(String category) {
        // Because the limit is looked up per category, a ring and a fountain share one counter and
        // allow only one of the two.
        return category.equals("park:RING") || category.equals("plaza:FOUNTAIN")
            ? "fountain" : category;
    }

    /** The least used design from the pool that is still below its limit, or null if none is. */
    private String fresh(boolean park, String[] pool, long seed) {
        String best = null;
        int bestUse = Integer.MAX_VALUE;
        for (int s = 0; s < pool.length; s++) {
            // The scan starts at a seed-chosen offset, and the strict comparison below keeps the
            // first least-used design, so ties rotate with the seed.
            String design = pool[(s + pick(seed, pool.length)) % pool.length];
            String category = (park ? "park:" : "plaza:") + design;
            int use = this.designUse.getOrDefault(family(category), 0);
            if (use < designLimit(category) && use < bestUse) { best = design; bestUse = use; }
        }
        // Every design in the pool has reached its family limit.
        if (best == null) return null;
        String category = (park ? "park:" : "plaza:") + best;
        // Claims the winner the same way take does.
        this.designUse.merge(family(category), 1, Integer::sum);
        this.laid.add(category);
        return best;
    }

    void fillers() {
        int index = 0;
        for (V5TownPlan.Filler filler : this.plan.fillers()) {
            // The counter is incremented first, so the first filler gets index 1; it seeds every
            // hash and soil value below.
            index++;
            // Buildable fillers are built; if that fails, everything but playgrounds
            // and construction sites becomes a small garden.
            if (V6Bauten.builds(filler.kind())) {
                V6Decor avDecor = new V6Decor(this);
                V6Decor.Frame avFrame = avDecor.new Frame(filler, index);
                if (new V6Bauten(this, avFrame, filler, index).lay()) {
                    this.laid.add("bau:" + filler.kind());
                    continue;
                }
                // A playground or construction site whose building fails keeps its kind and goes
                // on to the design list.
                if (!filler.kind().equals("spielplatz") && !filler.kind().equals("baustelle")) {
                    this.laid.add("bau-garten:" + filler.kind());
                    // The replacement keeps the lot's bounds and facing, and the checks below then
                    // see the kind "garten_klein".
                    filler = new V5TownPlan.Filler("garten_klein", filler.x0(),
                        filler.z0(), filler.w(), filler.h(), filler.facing());
                    // fall through to the garden branch
                }
            }
            if (V6Decor.lays(filler.kind())) {
                new V6Decor(this).lay(filler, index);
                continue;
            }
            // Markets are laid by plaetze where possible; otherwise the designs below apply.
            if (filler.kind().equals("markt") && plaetze().filler(filler, index)) continue;
            String[] designs = switch (filler.kind()) {
                case "spielplatz" -> new String[]{"PLAYGROUND", "RING", "CLASSIC_CROSS"};
                case "basketball" -> new String[]{"BASKETBALL", "TENNIS"};
                case "kleingarten" -> new String[]{"ALLOTMENT"};
                case "camp" -> new String[]{"CAMP", "MEADOW"};
                case "brache" -> new String[]{"MEADOW", "RUIN"};
                case "baustelle" -> new String[]{"RUIN"};
                case "lager", "schrott" -> new String[]{"JUNKYARD"};
                case "garten_klein" -> new String[]{"POCKET_GARDEN"};
                case "markt" -> new String[]{"MARKET", "CLASSIC"};
                case "bushalt" -> new String[]{"BUS_STOP"};
                default -> null;
            };
            boolean parking = filler.kind().equals("parkplatz");
            if (designs == null && !parking) continue;
            boolean capped = filler.kind().equals("bushalt");
            boolean solid = filler.kind().equals("garten_klein") || filler.kind().equals("markt") || capped;
            boolean plazaStyle = solid;
            boolean market = filler.kind().equals("markt") || capped;
            // Split the lot into 16x16 squares, centred in the lot.
            int qw = filler.w() / 16;
            int qh = filler.h() / 16;
            int base = filler.x0() + (filler.w() - qw * 16) / 2;
            int baseZ = filler.z0() + (filler.h() - qh * 16) / 2;
            // Packing against the road edge moves all the spare blocks to the far side.
            if (capped) { // bus stop packs against its road-facing edge
                if (filler.facing() == V5TownPlan.Side.N) baseZ = filler.z0();
                if (filler.facing() == V5TownPlan.Side.S) baseZ = filler.z0() + filler.h() - qh * 16;
                if (filler.facing() == V5TownPlan.Side.W) base = filler.x0();
                if (filler.facing() == V5TownPlan.Side.E) base = filler.x0() + filler.w() - qw * 16;
                apron(filler); // pavement from the edge to the road
            }
            // For N/S-facing lots the span runs along x (gx) and the road row is a gz row; for E/W
            // it is the other way round.
            boolean wIsZ = filler.facing().dz != 0;
            int spanW = wIsZ ? qw : qh;
            // N and W lots touch the road at row 0; S and E lots touch it at the last row.
            int roadRow = filler.facing() == V5TownPlan.Side.N || filler.facing() == V5TownPlan.Side.W ? 0 : (wIsZ ? qh : qw) - 1;
            for (int gx = 0; gx < qw; gx++) for (int gz = 0; gz < qh; gz++) {
                int px = base + gx * 16, pz = baseZ + gz * 16;
                // The low bit of this value sets the boolean flag passed to the stamp designs.
                int plaSpec = pick(hash(index, gx, gz), 4);
                if (parking) {
                    stamp(com.ixnovik.cities.city.surface.v4.V4PublicSpaceStamps.parking(
                        direction(filler.facing()), (int) (hash(index, gx, gz) & 0xffff)),
                        px, pz, (byte) 8, false);
                    continue;
                }
                if (capped) {
                    int along = wIsZ ? gx : gz;
                    int across = wIsZ ? gz : gx;
                    // The stop is placed at index (spanW - 1) / 2: 1 for a span of 3 or 4, so an
                    // even span leans to the lower index.
                    if (across == roadRow && along == (spanW - 1 - 0) / 2) {
                        // the stop tile sits mid-span on the road row
                        this.laid.add("plaza:BUS_STOP");
                        stamp(plazaDesign("BUS_STOP", filler.facing(), plaSpec, px, pz), px, pz, (byte) 4, false);
                    } else if (across == roadRow) {
                        squareTile(px, pz, 300 + index * 16 + gx * 4 + gz, false, 2); // along the road: paved
                    } else {
                        greenTile(px, pz, 500 + index * 16 + gx * 4 + gz);
                    }
                    continue;
                }
                // Plaza-style lots draw from "plaza:" counters and the others from "park:", so one
                // design name is counted separately per style.
                String design = fresh(!plazaStyle, designs, hash(index, gx, gz + 9));
                // Once the pool is used up, the remaining squares get fallback ground that matches
                // the lot's kind.
                if (design == null) { // exhausted: paved square / green patch
                    boolean industrialArea = filler.kind().equals("lager") || filler.kind().equals("schrott") || filler.kind().equals("baustelle");
                    if (market && !capped && centrepiece(px, pz, 400 + index * 16 + gx * 4 + gz)) {
                        // centrepiece laid
                    } else if (market) squareTile(px, pz, 300 + index * 16 + gx * 4 + gz, false);
                    else if (industrialArea) yardTile(px, pz, 900 + index * 16 + gx * 4 + gz, filler.kind().equals("baustelle"));
                    else if (filler.kind().equals("kleingarten")) allotmentArea(px, pz, 16, 16, 500 + index * 16 + gx * 4 + gz);
                    else greenTile(px, pz, 500 + index * 16 + gx * 4 + gz);
                    continue;
                }
                if (plazaStyle) stamp(plazaDesign(design, filler.facing(), plaSpec, px, pz), px, pz, (byte) 4, false);
                else stamp(park(design, filler.facing(), plaSpec, px, pz), px, pz, (byte) 9, false);
            }
            if (parking) continue; // parking lots get no edge strips
            strips(filler, index, base, baseZ, qw, qh, capped, market);
        }
    }

    private void strips(V5TownPlan.Filler filler, int index, int base, int baseZ, int qw, int qh, boolean capped, boolean market) {
        List<int[]> strips = new ArrayList<>();
        // A lot less than 16 blocks wide in either direction gets no squares, so the whole lot
        // becomes one strip.
        if (qw == 0 || qh == 0) strips.add(new int[]{filler.x0(), filler.z0(), filler.w(), filler.h()});
        else {
            int ex = base + qw * 16, ez = baseZ + qh * 16;
            // The west and east strips run the full height and the north and south strips span
            // only the squares, so the strips never overlap.
            strips.add(new int[]{filler.x0(), filler.z0(), base - filler.x0(), filler.h()});
            strips.add(new int[]{ex, filler.z0(), filler.x0() + filler.w() - ex, filler.h()});
            strips.add(new int[]{base, filler.z0(), qw * 16, baseZ - filler.z0()});
            strips.add(new int[]{base, ez, qw * 16, filler.z0() + filler.h() - ez});
        }
        boolean industrialArea = filler.kind().equals("lager") || filler.kind().equals("schrott") || filler.kind().equals("baustelle");
        // For bus stops, the part of each strip inside the waiting area is paved
        // and the rest is green.
        int[] square = capped ? busStopWaitingArea(filler) : null;
        long soil = 700 + index * 16L;
        for (int[] strip : strips) {
            // The seed is incremented before use, so each strip gets its own seed, starting at 701
            // + 16 * index.
            soil++;
            // Strips with no width or height are skipped, for example when the squares fill the
            // lot exactly.
            if (strip[2] <= 0 || strip[3] <= 0) continue;
            if (capped) {
                int[] dry = intersect(strip, square);
                if (dry != null) squareArea(dry[0], dry[1], dry[2], dry[3], soil, false);
                // Green pieces are offset by 100 so they are not seeded like the paved piece of
                // the same strip.
                for (int[] wet : subtract(strip, square)) greenArea(wet[0], wet[1], wet[2], wet[3], soil + 100);
            } else if (market) squareArea(strip[0], strip[1], strip[2], strip[3], soil, false);
            else if (industrialArea) yardArea(strip[0], strip[1], strip[2], strip[3], soil, filler.kind().equals("baustelle"));
            else if (filler.kind().equals("kleingarten")) allotmentArea(strip[0], strip[1], strip[2], strip[3], soil);
            else greenArea(strip[0], strip[1], strip[2], strip[3], soil);
        }
    }

    /** The {x0,z0,w,h} of the bus stop's waiting area along its road-facing edge. */
    static int[] busStopWaitingArea(V5TownPlan.Filler filler) {
        boolean wIsZ = filler.facing().dz != 0; // span runs along the road for N/S-facing stops
        // The depth is capped at 16. Example: a lot facing S with h = 40 gets z = z0 + 24 and a
        // depth of 16.
        int waiting = Math.min(16, wIsZ ? filler.h() : filler.w());
        int x = filler.facing() == V5TownPlan.Side.E ? filler.x0() + filler.w() - waiting : filler.x0();
        int z = filler.facing() == V5TownPlan.Side.S ? filler.z0() + filler.h() - waiting : filler.z0();
        return wIsZ ? new int[]{x, z, filler.w(), waiting} : new int[]{x, z, waiting, filler.h()};
    }

    private static int[] intersect(int[] a, int[] b) {
        int x0 = Math.max(a[0], b[0]), z0 = Math.max(a[1], b[1]);
        // Rectangles are {x, z, w, h} with an exclusive far edge, so rectangles that only touch
        // give null.
        int x1 = Math.min(a[0] + a[2], b[0] + b[2]), z1 = Math.min(a[1] + a[3], b[1] + b[3]);
        return x1 > x0 && z1 > z0 ? new int[]{x0, z0, x1 - x0, z1 - z0} : null;
    }

    /** a \ b, up to 4 rectangles (frame around the intersection). */
    private static List<int[]> subtract(int[] a, int[] b) {
        int[] cut = intersect(a, b);
        // With no overlap, a is returned unchanged as the only piece.
        if (cut == null) return List.of(a);
        java.util.ArrayList<int[]> frame = new java.util.ArrayList<>();
        int ax1 = a[0] + a[2], az1 = a[1] + a[3], cx1 = cut[0] + cut[2], cz1 = cut[1] + cut[3];
        // The strips above and below take a's full width; the side pieces cover only the cut's
        // rows, so no pieces overlap.
        if (cut[1] > a[1]) frame.add(new int[]{a[0], a[1], a[2], cut[1] - a[1]});
        if (az1 > cz1) frame.add(new int[]{a[0], cz1, a[2], az1 - cz1});
        if (cut[0] > a[0]) frame.add(new int[]{a[0], cut[1], cut[0] - a[0], cut[3]});
        if (ax1 > cx1) frame.add(new int[]{cx1, cut[1], ax1 - cx1, cut[3]});
        return frame;
    }

    /** Paves the ground from a bus stop's road-facing edge out to the road, up to six
    blocks; a line is paved only if it reaches a road or walk over unclaimed ground. */
    private void apron(V5TownPlan.Filler filler) {
        V5TownPlan.Side facing = filler.facing();
        boolean wIsZ = facing.dz != 0; // the kerb runs along x for N/S-facing stops
        // edge is the first line just outside the lot on its facing side, and step moves further
        // outward.
        int edge = facing == V5TownPlan.Side.N ? filler.z0() - 1 : facing == V5TownPlan.Side.S ? filler.z0() + filler.h() : facing == V5TownPlan.Side.W ? filler.x0() - 1 : filler.x0() + filler.w();
        int step = wIsZ ? facing.dz : facing.dx, start = wIsZ ? filler.x0() : filler.z0(), end = start + (wIsZ ? filler.w() : filler.h());
        for (int along = start; along < end; along++) {
            List<int[]> pending = new java.util.ArrayList<>();
            boolean reachesRoad = false;
            // At most six tiles per line are tried; the line is kept in pending until it reaches a
            // road or walk.
            for (int step2 = 0; step2 < 6 && !reachesRoad; step2++) {
                int fx = wIsZ ? along : edge + step2 * step, fz = wIsZ ? edge + step2 * step : along;
                if (!inside(fx, fz)) break;
                int ix = fx + fz * this.w;
                if (this.raster.road[ix] || this.raster.walk[ix]) { reachesRoad = true; break; } // paved enough
                if (this.lot[ix] || this.raster.street(ix) || this.raster.island[ix] || this.raster.plaza[ix] || this.classes[ix] != 0)
                    break; // owned ground: keep it
                pending.add(new int[]{fx, fz});
            }
            // A line that hits owned ground, leaves the raster or runs six tiles without reaching
            // a road is left untouched.
            if (reachesRoad) for (int[] tile : pending) {
                // The roll is seeded by position, so the same tile always gets the same block.
                long roll = hash(tile[0], tile[1], 61);
                groundAt(tile[0], tile[1], pick(roll, 7) == 0 ? mc("cracked_stone_bricks")
                        : pick(roll, 11) == 0 ? mc("polished_andesite") : mc("stone_bricks"), (byte) 4);
            }
        }
    }

    private void greenTile(int px, int pz, long soil) {
        greenArea(px, pz, 16, 16, soil);
    }
}
