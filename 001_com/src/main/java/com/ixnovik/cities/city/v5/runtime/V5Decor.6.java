package com.ixnovik.cities.city.v5.runtime;
import com.ixnovik.cities.city.v5.V5Raster;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Street furniture and decor: ground overrides and block columns keyed by cell index
 * ({@code x + z * w}). A prop is only placed on an open cell of the right zone,
 * otherwise it is skipped.
 */
public final class V5Decor {

    final Map<Integer, BlockState> ground = new HashMap<>();
    final Map<Integer, List<BlockState>> columns = new HashMap<>();
    /** Names of what was laid. */
    final java.util.List<String> laid = new java.util.ArrayList<>();
    final V5Raster raster;
    final int w;
    final int originX;
    final int originZ;
    final long seed;
    final boolean[] lot;
    /** When set, paveGround may also pave plaza cells. */
    boolean plazaWork;
    private int centrepieces;

    /** Lays one of three centrepiece kits, with its axes swapped per island; at most
     *  three centrepieces are laid. */
    private boolean centrepiece(int x, int z, long salt) {
        if (centrepieces >= 3) return false;
        // Adding the counter before the mod 3 makes the three centrepieces of one seed cycle
        // through all three kits, starting from a seeded kind.
        final int kind = Math.floorMod(pick(seed >>> 7, 3) + centrepieces, 3);
        // Counted even if every cell of the kit is then skipped by onArea.
        centrepieces++;
        laid.add("centre:" + kind);
        final long hash = hash(originX + x, originZ + z, salt);
        final boolean flip = pick(hash >>> 4, 2) == 0; // the kit axis varies per island
        // Kit coordinates (u, v) become cells; flip transposes the kit, and uSides and vSides swap
        // with it so facings follow the axes.
        final java.util.function.IntBinaryOperator U = (u, v) -> x + (flip ? v : u);
        final java.util.function.IntBinaryOperator V = (u, v) -> z + (flip ? u : v);
        final String[] uSides = flip ? new String[] { "east", "west" } : new String[] { "south", "north" };
        final String[] vSides = flip ? new String[] { "south", "north" } : new String[] { "east", "west" };
        if (kind == 0) {
            // two rows of three market stalls with wool awnings
            final String[] wools = { "red", "blue", "green", "yellow", "orange", "light_blue", "lime", "purple" };
            final String[] focals = { "barrel", "hay_block", "composter", "pumpkin", "melon", "cauldron" };
            int wool = 0;
            for (int row = 0; row < 2; row++) {
                // Row 0 covers dv 4..5 and row 1 covers dv 10..11. The cap row (5 or 10) is the
                // side facing the aisle at dv 6..9.
                final int base = row == 0 ? 4 : 10, cap = row == 0 ? base + 1 : base;
                for (int column : new int[] { 1, 6, 11 }) {
                    // The post-incremented counter gives each of the six stalls its own hash, so
                    // colours and contents vary per stall.
                    final long wh = hash(hash, wool++, 71);
                    final BlockState curb = mc(wools[pick(wh, wools.length)] + "_wool"), cloth = mc("white_wool");
                    for (int du = column; du < column + 3; du++) {
                        for (int dv = base; dv < base + 2; dv++) {
                            final int px = U.applyAsInt(du, dv), pz = V.applyAsInt(du, dv);
                            if (!onArea(px, pz, false)) continue;
                            // Offsets 0 and 2 take the coloured wool and offset 1 takes white,
                            // which stripes the awning.
                            final BlockState layer = (du - column) % 2 == 0 ? curb : cloth;
                            if (du == column || du == column + 2) column(px, pz, mc("oak_fence"), mc("oak_fence"), layer);
                            else if (dv == cap) column(px, pz, mc("barrel", "facing", "up"),
                                    pick(wh >>> 8, 2) == 0 ? mc("potted_flowering_azalea_bush") : null, layer);
                            else {
                                final String focal = focals[pick(wh >>> 12, focals.length)];
                                column(px, pz, focal.equals("hay_block") ? mc(focal, "axis", "y") : mc(focal), null, layer);
                            }
                        }
                    }
                }
            }
            lampAt(U.applyAsInt(0, 7), V.applyAsInt(0, 7), vSides[0], false);
            lampAt(U.applyAsInt(15, 8), V.applyAsInt(15, 8), vSides[1], false);
            propAt(U.applyAsInt(15, 7), V.applyAsInt(15, 7), "trashcan", vSides[1], false);
        } else if (kind == 1) {
            // square pavilion: slab roof on corner posts, lantern post in the middle
            final String wood = pick(hash >>> 8, 2) == 0 ? "spruce" : "dark_oak";
            final BlockState roof = mc(wood + "_slab", "type", "bottom"), fence = mc(wood + "_fence");
            for (int du = 4; du <= 10; du++) for (int dv = 4; dv <= 10; dv++) {
                final int px = U.applyAsInt(du, dv), pz = V.applyAsInt(du, dv);
                if (!onArea(px, pz, false)) continue;
                final boolean edge = du == 4 || du == 10, end = dv == 4 || dv == 10;
                if (edge && end) column(px, pz, fence, fence, fence, roof);
                else if (du == 7 && dv == 7) column(px, pz, mc("oak_fence"), mc("oak_pressure_plate"),
                        mc("lantern", "hanging", "true"), roof);
                else column(px, pz, null, null, null, roof);
            }
            // two parkbenches under the roof, on either side of the middle post
            for (int[] seat : new int[][] { { 7, 5 }, { 7, 9 } }) {
                final int px = U.applyAsInt(seat[0], seat[1]), pz = V.applyAsInt(seat[0], seat[1]);
                final var keep = columns.get(px + pz * w);
                final BlockState bench = prop("parkbenches", seat[1] < 7 ? uSides[0] : uSides[1]);
                // The seats at (7,5) and (7,9) are open roof cells whose ground slot is null. A
                // cell skipped by onArea, or a missing bench, gets nothing.
                if (keep != null && bench != null && keep.get(0) == null) {
                    // The bench goes into a copy that replaces the stored list, rather than
                    // editing the stored list.
                    final var copy = new java.util.ArrayList<>(keep);
                    copy.set(0, bench);
                    columns.put(px + pz * w, copy);
                }
            }
            // two small beds in opposite corners
            bed(U, V, 1, 1, 2, 2, hash(hash, 1, 61), false);
            bed(U, V, 13, 13, 2, 2, hash(hash, 2, 61), false);
            lampAt(U.applyAsInt(1, 14), V.applyAsInt(1, 14), uSides[0], false);
            lampAt(U.applyAsInt(14, 1), V.applyAsInt(14, 1), uSides[1], false);
        } else {
            // terracotta kiosk on a slab floor
            final BlockState drum = mc(pick(hash >>> 8, 2) == 0 ? "white_terracotta" : "light_gray_terracotta");
            final BlockState floor = mc("dark_oak_slab", "type", "bottom");
            for (int du = 5; du <= 10; du++) for (int dv = 5; dv <= 9; dv++) {
                final int px = U.applyAsInt(du, dv), pz = V.applyAsInt(du, dv);
                if (!onArea(px, pz, false)) continue;
                final boolean stage = du >= 6 && du <= 9 && dv >= 6 && dv <= 8;
                final boolean front = stage && (du == 6 || du == 9 || dv == 6 || dv == 8);
                if (!stage) column(px, pz, null, null, null, floor);
                else if (front && dv == 6 && (du == 7 || du == 8)) column(px, pz, drum,
                        mc("smooth_stone_slab", "type", "bottom"), null, floor);
                else if (front && dv == 8 && du == 7) column(px, pz, null, null, drum, floor);
                else if (front) column(px, pz, drum, drum, drum, floor);
                else column(px, pz, mc("barrel", "facing", "up"), null, null, floor);
            }
            bench(U.applyAsInt(4, 3), V.applyAsInt(4, 3), uSides[0], false);
            bench(U.applyAsInt(11, 3), V.applyAsInt(11, 3), uSides[0], false);
            propAt(U.applyAsInt(5, 3), V.applyAsInt(5, 3), "trashcan", uSides[0], false);
            propAt(U.applyAsInt(11, 10), V.applyAsInt(11, 10), "missingpersonnotice", uSides[1], false);
            lampAt(U.applyAsInt(2, 2), V.applyAsInt(2, 2), uSides[0], false);
            lampAt(U.applyAsInt(13, 13), V.applyAsInt(13, 13), uSides[1], false);
        }
        return true;
    }

    /** A planting bed: grass with azaleas, rimmed with brick slabs when larger than 2x2. */
    void bed(java.util.function.IntBinaryOperator U, java.util.function.IntBinaryOperator V,
             int u0, int v0, int uw, int vh, long salt, boolean plaza) {
        final String curb = pick(salt, 3) == 0 ? "mossy_stone_brick_slab" : "stone_brick_slab";
        for (int du = u0; du < u0 + uw; du++) for (int dv = v0; dv < v0 + vh; dv++) {
            final int px = U.applyAsInt(du, dv), pz = V.applyAsInt(du, dv);
            if (!onArea(px, pz, plaza)) continue;
            // The rim needs both sides longer than 2, so a 2 by 2 bed is all grass.
            final boolean rim = uw > 2 && vh > 2
                    && (du == u0 || dv == v0 || du == u0 + uw - 1 || dv == v0 + vh - 1);
            if (rim) column(px, pz, mc(curb, "type", "bottom"));
            else {
                paveGround(px, pz, mc("grass_block"));
                final long h = hash(px, pz, 62);
                column(px, pz, mc(pick(h, 3) == 0 ? "flowering_azalea" : "azalea"));
            }
        }
    }

    /** Whether the construction-site blocks are available. */
    static boolean siteObjects() {
        // One fence state stands in as the probe for the whole set of site blocks.
        return site("construction_fence", "axis", "x", "part", "lower", "cover", "none") != null;
    }

    private static BlockState site(String path, String... properties) {
        return b("b7_cities:" + path, properties);
    }

    /** A construction site: perimeter fence with a gate gap, warning lights and a
     *  keep-out sign, sand piles, a mixer, a loaded wheelbarrow, material pallets,
     *  concrete pipe sections, a portable toilet, a generator, a floodlight and a
     *  hard hat. Nothing is laid when the site blocks are missing or the area is too small. */
    void buildingSite(int minX, int minZ, int maxX, int maxZ, String front, boolean cutouts, long salt) {
        if (!siteObjects()) {
            return; // site blocks missing
        }
        // runU is the length of the front side and runV the depth away from it.
        final int runU = front.equals("north") || front.equals("south") ? maxX - minX + 1 : maxZ - minZ + 1;
        final int runV = front.equals("north") || front.equals("south") ? maxZ - minZ + 1 : maxX - minX + 1;
        // The site needs at least 8 by 7 cells.
        if (runU < 8 || runV < 7) return; // too small for a site
        // Maps site coordinates so that u runs along the front side and v = 0 is always the front
        // row, whichever side is the front.
        final java.util.function.IntBinaryOperator U = switch (front) {
            case "north" -> (u, v) -> minX + u;
            case "south" -> (u, v) -> maxX - u;
            case "west" -> (u, v) -> minX + v;
            default -> (u, v) -> maxX - v;
        };
        final java.util.function.IntBinaryOperator V = switch (front) {
            case "north" -> (u, v) -> minZ + v;
            case "south" -> (u, v) -> maxZ - v;
            case "west" -> (u, v) -> maxZ - u;
            default -> (u, v) -> minZ + u;
        };
        final String facingUP = opposite(front);
        final String alongU = front.equals("north") || front.equals("south") ? "x" : "z";
        final String alongV = alongU.equals("x") ? "z" : "x";
        // 1: the yard floor: mixed coarse dirt, gravel and dirt
        for (int u = 0; u < runU; u++) for (int v = 0; v < runV; v++) {
            // floorMod keeps negative hashes in 0..4. Two values in five give coarse dirt, two
            // gravel and one dirt.
            final long m = Math.floorMod(hash(salt, u, v), 5);
            paveGround(U.applyAsInt(u, v), V.applyAsInt(u, v), mc(
                    m < 2 ? "coarse_dirt" : m < 4 ? "gravel" : "dirt"));
        }
        // 2: perimeter fence with one gate gap in the front side
        final int gateU = runU / 2 - 1;
        for (int u = 0; u < runU; u++) for (int side = 0; side < 2; side++) {
            final int v = side == 0 ? 0 : runV - 1;
            if (side == 0 && (u == gateU || u == gateU + 1)) continue;
            // About one fence cell in 7 on the front and one in 5 on the back gets the green
            // cover.
            final long roll = Math.floorMod(hash(salt, u, 7 + side), side == 0 ? 7 : 5);
            fence(U.applyAsInt(u, v), V.applyAsInt(u, v), alongU,
                    roll == 0 ? "green" : "none", cutouts); // an occasional green cover
        }
        // v stops short of both ends because the corners already belong to the front and back
        // rows.
        for (int v = 1; v < runV - 1; v++) for (int side = 0; side < 2; side++) {
            final int u = side == 0 ? 0 : runU - 1;
            fence(U.applyAsInt(u, v), V.applyAsInt(u, v), alongV, "none", cutouts);
        }
        // 3: warning lights on the four corners and beside the gate
        final BlockState sentry = site("warning_light", "facing", front);
        for (final int[] sl : new int[][] { { 0, 0 }, { runU - 1, 0 }, { 0, runV - 1 },
                { runU - 1, runV - 1 }, { gateU - 1, 0 }, { gateU + 2, 0 } }) {
            final int key = U.applyAsInt(sl[0], sl[1]) + V.applyAsInt(sl[0], sl[1]) * w;
            final List<BlockState> keep = columns.get(key);
            // A light is stacked only on a two-block fence column that was actually laid.
            // Arrays.asList gives a fixed-size list.
            if (sentry != null && keep != null && keep.size() == 2)
                columns.put(key, Arrays.asList(keep.get(0), keep.get(1), sentry));
        }
        final BlockState keepOut = site("keep_out_sign", "facing", front);
        // v = -1 puts the sign one cell outside the front fence, past the warning light at gateU +
        // 2.
        if (keepOut != null && onArea(U.applyAsInt(gateU + 3, -1), V.applyAsInt(gateU + 3, -1), cutouts))
            column(U.applyAsInt(gateU + 3, -1), V.applyAsInt(gateU + 3, -1), null, keepOut);
        // 4: a sand pile around the pile anchor, next to the mixer
        final int yx = 2, yz = runV - 3; // pile anchor
        for (int u = yx - 1; u <= yx + 2; u++) for (int v = yz - 2; v <= yz + 1; v++) {
            final int ring = Math.abs(u - yx) + Math.abs(v - yz);
            // Sand depth falls with distance from the anchor: 8 at the centre, 5 beside it, 3 on
            // diagonals, 2 two cells away and 1 further out.
            final int layers = ring == 0 ? 8 : ring == 1 ? 5 : Math.abs(u - yx) == 1 && Math.abs(v - yz) == 1 ? 3 : ring == 2 ? 2 : 1;
            // leave room for the mixer and the wheelbarrow
            if ((u == yx + 2 && v == yz) || (u == yx + 2 && v == yz - 2)) continue;
            final BlockState pile = site("loose_pile", "material", "sand", "layers", String.valueOf(layers));
            // the centre of the pile gets a second block on top
            if (u == yx && v == yz) column(U.applyAsInt(u, v), V.applyAsInt(u, v),
                    pile, site("loose_pile", "material", "sand", "layers", "2"));
            else column(U.applyAsInt(u, v), V.applyAsInt(u, v), pile);
        }
        // The mixer and wheelbarrow take the two cells the pile loop skipped.
        column(U.applyAsInt(yx + 2, yz), V.applyAsInt(yx + 2, yz),
                site("cement_mixer", "facing", facingUP));
        column(U.applyAsInt(yx + 2, yz - 2), V.applyAsInt(yx + 2, yz - 2),
                site("wheelbarrow", "facing", front, "fill", "sand"));
        // 5: pallets along the back fence, varied loads, random gaps
        final String[] loads = { "bricks", "cement", "blocks", "pipes", "wrapped" };
        // Up to four pallets stand in the row just inside the back fence. Math.max keeps them past
        // the pile, which reaches u = yx + 2. For example, runU = 8 gives u = 6 and 5.
        for (int u = runU - 2; u >= Math.max(yx + 3, runU - 5); u--) {
            // About one pallet slot in five is left empty.
            if (Math.floorMod(hash(salt, u, 31), 5) == 0) continue;
            column(U.applyAsInt(u, runV - 2), V.applyAsInt(u, runV - 2),
                    site("material_pallet", "facing", front, "load", loads[Math.floorMod(hash(salt, u, 32), 5)]));
        }
        // 6: three concrete pipe sections, each two cells wide and two blocks high
        final int pipeU = runU - 5, pipeV = Math.max(2, runV / 2 - 1);
        // Pipes need their two rows to end before the pallet row and to start past u = yx + 1.
        // With runU = 8, pipeU is 3, so no pipes are laid.
        if (pipeV + 1 < runV - 2 && pipeU > yx + 1) for (int side = 0; side < 3; side++) {
            final int u = pipeU + side;
            final int x0 = U.applyAsInt(u, pipeV), z0 = V.applyAsInt(u, pipeV);
            final int x1 = U.applyAsInt(u, pipeV + 1), z1 = V.applyAsInt(u, pipeV + 1);
            // Picks which cell takes quarters 2 and 0. When running along x that is the lower z
            // cell, otherwise the higher x cell, so both halves line up in the world whichever
            // side is the front.
            final boolean lowFirst = alongU.equals("x") ? z0 < z1 : x0 > x1;
            column(lowFirst ? x0 : x1, lowFirst ? z0 : z1,
                    site("concrete_pipe", "axis", alongU, "quarter", "2"),
                    site("concrete_pipe", "axis", alongU, "quarter", "0"));
            column(lowFirst ? x1 : x0, lowFirst ? z1 : z0,
                    site("concrete_pipe", "axis", alongU, "quarter", "3"),
                    site("concrete_pipe", "axis", alongU, "quarter", "1"));
        }
        // 7: the portable toilet
        final String toward = switch (front) {
            case "north" -> "west"; case "south" -> "east"; case "west" -> "south"; default -> "north";
        };
        // Just inside the fence, in line with the keep-out sign outside.
        column(U.applyAsInt(gateU + 3, 1), V.applyAsInt(gateU + 3, 1),
                site("portable_toilet", "facing", toward, "part", "lower", "open", "false"),
                site("portable_toilet", "facing", toward, "part", "upper", "open", "false"));
        // 8: generator and floodlight in the front corner, a hard hat beside the gate
        propAt(U.applyAsInt(1, 1), V.applyAsInt(1, 1), "generator", front, cutouts);
        propAt(U.applyAsInt(1, 2), V.applyAsInt(1, 2), "floodlight", front, cutouts);
        column(U.applyAsInt(gateU - 1, 2), V.applyAsInt(gateU - 1, 2),
                site("hard_hat", "facing", facingUP));
    }

    private void fence(int u, int v, String alongU, String cover, boolean cutouts) {
        if (!onArea(u, v, cutouts)) {
            return;
        }
        column(u, v, site("construction_fence", "axis", alongU, "part", "lower", "cover", cover),
                site("construction_fence", "axis", alongU, "part", "upper", "cover", cover));
    }

    /**
     * Reserves the cells a prop's box covers around its anchor as empty columns.
     * Returns false when one of them is not open or is near an edge, and true when
     * the prop has no known box.
     */
    boolean claim(int u, int v, String propId, String frontSide) {
        double[] box = V5Ruinwerk.box(propId);
        if (box == null) {
            box = V6PropBoxes.BOXES.get(propId);
        }
        if (box == null) {
            return true;
        }
        final int turn = facingTurn(propId);
        final String side = turn == 0 ? frontSide : turn(frontSide, turn);
        // Box coordinates are divided by 16 per cell and shrunk by 3 at each end, so a small
        // overhang claims no neighbour. For example, a max of 18 gives floor(15/16) = 0 and claims
        // nothing, while 20 gives floor(17/16) = 1 and claims the next cell.
        final int minU = (int) Math.floor((box[0] + 3.0) / 16.0);
        final int minV = (int) Math.floor((box[1] + 3.0) / 16.0);
        final int maxU = (int) Math.floor((box[2] - 3.0) / 16.0);
        final int maxV = (int) Math.floor((box[3] - 3.0) / 16.0);
        final var cells = new java.util.ArrayList<int[]>();
        for (int du = minU; du <= maxU; du++) for (int dv = minV; dv <= maxV; dv++) {
            // The anchor cell itself is left to the caller.
            if (du == 0 && dv == 0) continue;
            // Rotates the offset to the prop's facing; north and any unknown side keep it
            // unturned.
            final int[] o = switch (side) {
                case "east" -> new int[] { -dv, du }; case "south" -> new int[] { -du, -dv };
                case "west" -> new int[] { dv, -du }; default -> new int[] { du, dv };
            };
            // All-or-nothing: every covered cell is checked before any is written, so a failed
            // claim leaves the columns untouched.
            if (!open(u + o[0], v + o[1]) || nearEdge(u + o[0], v + o[1])) {
                return false;
            }
            cells.add(o);
        }
        for (final int[] o : cells) {
            // An empty list is stored for each covered cell, so it holds a column with no blocks.
            columns.put(u + o[0] + (v + o[1]) * w, List.of());
        }
        return true;
    }

    /** A park bench facing the given side; spruce stairs when the bench prop is missing. */
    void bench(int u, int v, String front, boolean plaza) {
        if (!onArea(u, v, plaza)) return;
        final BlockState model = prop("parkbenches", front);
        // The open, edge and claim checks apply only to the bench prop. Claim goes last because it
        // writes columns. The stair fallback only needs onArea.
        if (model != null && (!open(u, v) || nearEdge(u, v)
                || !claim(u, v, "doomsday_decoration:parkbenches", front))) return;
        column(u, v, model != null ? model
                : V5Decor.mc("spruce_stairs", "facing", opposite(front))); // fallback seat
    }

    /** Places a prop facing the given side, if the prop is available. */
    void propAt(int u, int v, String propId, String front, boolean plaza) {
        if (!onArea(u, v, plaza)) return;
        final BlockState model = prop(propId, front);
        if (model != null) column(u, v, model);
    }

    /** Places a park street lamp facing the given side, if the lamp is available. */
    void lampAt(int u, int v, String front, boolean plaza) {
        if (!onArea(u, v, plaza)) return;
        final BlockState[] lamp = lampColumn("parkstreetlights", front);
        if (lamp != null) column(u, v, lamp);
    }

    /** Sets the ground block of a cell that is not lot, road, walk or island, and
        not plaza unless plazaWork is set. */
    void paveGround(int u, int v, BlockState surface) {
        if (inside(u, v) && surface != null) {
            final int idx = u + v * w;
            // Lot, road, walk and island cells keep their ground. Plaza cells are paved only while
            // plazaWork is set.
            if (!lot[idx] && !raster.road[idx] && !raster.walk[idx] && !raster.island[idx]
                    && (!raster.plaza[idx] || plazaWork)) {
                ground.put(idx, surface);
            }
        }
    }

    /** A row through the middle of a square along its longer axis: stations every
        6 cells, alternating lamps and a seeded potted plant. */
    private void squareArea(int qu, int qv, int size, int spanOther, long salt, boolean plaza) {
        // Squares thinner than 3 cells either way get nothing.
        if (size < 3 || spanOther < 3) return;
        laid.add("square");
        final long h = hash(originX + qu, originZ + qv, salt);
        final boolean alongU = size >= spanOther;
        final int span = alongU ? size : spanOther;
        final int cross = alongU ? spanOther : size;
        final String[] planters = { "potted_azalea_bush", "potted_flowering_azalea_bush", "potted_spruce_sapling" };
        final String planter = planters[pick(h, planters.length)];
        final String facing = alongU ? "south" : "east";
        // The row runs down the middle of the shorter side.
        final int off = cross / 2;
        for (int f = 3; f < span - 1; f += 6) {
            // lamps and planters alternate along the axis
            final int u = alongU ? qu + f : qu + off, v = alongU ? qv + off : qv + f;
            // Stations sit at f = 3, 9, 15, 21 and so on. Lamps take 3, 15, 27 and planters the
            // rest. For example, span 20 gives a lamp at 3, a planter at 9 and a lamp at 15.
            if ((f - 3) % 12 == 0) lampAt(u, v, facing, plaza);
            else if (onArea(u, v, plaza)) column(u, v, mc(planter));
        }
    }

    boolean onArea(int u, int v, boolean plaza) {
        // Plaza status must match exactly: false excludes plaza cells and true requires them.
        return inside(u, v) && raster.plaza[u + v * w] == plaza && open(u, v);
    }

}
