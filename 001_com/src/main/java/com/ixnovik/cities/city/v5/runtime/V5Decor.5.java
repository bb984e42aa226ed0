package com.ixnovik.cities.city.v5.runtime;
import com.ixnovik.cities.city.v5.V5Raster;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntBinaryOperator;
import net.minecraft.world.level.block.state.BlockState;

// Per-area decoration placers: greens, allotments, yards and squares.
public final class V5Decor {
    final List<String> laid = new ArrayList<>();
    final V5Raster raster;
    final int w;
    final int originX;
    final int originZ;
    static final String[] FACINGS = {"north", "east", "south", "west"};
    private boolean marketSite;

    // Grass area with an optional curved footpath, flower patch, shrubs and path-side benches.
    void greenArea(int x0, int z0, int width, int depth, long seed) {
        if (width >= 3 && depth >= 3) {
            laid.add("green");
            long areaHash = hash(originX + x0, originZ + z0, seed);
            // footpath cells, indexed dx * depth + dz
            boolean[] path = new boolean[width * depth];
            // Paths need at least 10x10 and a nonzero pick.
            if (width >= 10 && depth >= 10 && pick(areaHash, 3) != 0) {
                // possible path ends on the west, east, north and south edges
                int[][] ends = {{0, depth / 4 + pick(areaHash >>> 4, depth / 2)},
                        {width - 1, depth / 4 + pick(areaHash >>> 8, depth / 2)},
                        {width / 4 + pick(areaHash >>> 12, width / 2), 0},
                        {width / 4 + pick(areaHash >>> 16, width / 2), depth - 1}};
                int from = pick(areaHash >>> 20, 4);
                // Adding 1 to a pick below 3 before the modulo means to never equals from, so the
                // path always joins two different edges.
                int to = (from + 1 + pick(areaHash >>> 24, 3)) % 4;
                double ctrlX = width / 4 + pick(areaHash >>> 28, width / 2);
                double ctrlZ = depth / 4 + pick(areaHash >>> 32, depth / 2);
                // quadratic Bezier between the two ends, two cells wide
                for (int step = 0; step <= 64; step++) {
                    double t = step / 64.0;
                    double px = (1.0 - t) * (1.0 - t) * ends[from][0] + 2.0 * t * (1.0 - t) * ctrlX
                            + t * t * ends[to][0];
                    double pz = (1.0 - t) * (1.0 - t) * ends[from][1] + 2.0 * t * (1.0 - t) * ctrlZ
                            + t * t * ends[to][1];
                    for (int off = 0; off <= 1; off++) {
                        // The second cell is x + 1, so the path widens only along x; it can land
                        // at width, hence the bounds test.
                        int cx = (int) Math.floor(px) + off;
                        int cz = (int) Math.floor(pz);
                        if (cx >= 0 && cz >= 0 && cx < width && cz < depth) {
                            path[cx * depth + cz] = true;
                        }
                    }
                }
            }
            String[] flowers = {"poppy", "dandelion", "cornflower", "azure_bluet", "oxeye_daisy", "allium", "red_tulip",
                    "white_tulip", "lily_of_the_valley", "blue_orchid"};
            String flower = flowers[pick(areaHash >>> 36, flowers.length)];
            // A centre in 1..width-2 keeps the 3x3 patch on the area; this relies on the width >=
            // 3 guard above.
            int flowerX = 1 + pick(areaHash >>> 40, width - 2);
            int flowerZ = 1 + pick(areaHash >>> 44, depth - 2);
            // Worked: a 16x16 green with pick 2 gets 256 * 3 / 256 = 3 shrubs; small areas still
            // get one.
            int shrubCount = Math.max(1, width * depth * (1 + pick(areaHash >>> 48, 3)) / 256);
            int[][] shrubs = new int[shrubCount][];
            for (int n = 0; n < shrubCount; n++) {
                shrubs[n] = new int[]{1 + pick(hash(areaHash, n, 1L), width - 2),
                        1 + pick(hash(areaHash, n, 2L), depth - 2)};
            }
            // Read as (!centreOnPath && pick != 0) ? 0 : 1..2, so a path through the centre always
            // asks for benches. With no path, no cell finds a path neighbour and nothing is placed
            // whatever the count.
            int benches = !path[width / 2 * depth + depth / 2] && pick(areaHash >>> 52, 2) != 0
                    ? 0 : 1 + pick(areaHash >>> 54, 2);
            for (int dx = 0; dx < width; dx++) {
                for (int dz = 0; dz < depth; dz++) {
                    int x = x0 + dx;
                    int z = z0 + dz;
                    // The raster is row-major with stride w; plaza cells and cells outside are
                    // left untouched.
                    if (inside(x, z) && !raster.plaza[x + z * w]) {
                        long cellHash = hash(x, z, seed);
                        // Path takes priority, then shrubs, flowers, grass and stones, in that
                        // order.
                        if (path[dx * depth + dz]) {
                            groundAt(x, z, pick(cellHash, 5) == 0 ? mc("coarse_dirt") : mc("dirt_path"), (byte) 7);
                        } else {
                            boolean shrub = false;
                            for (int[] s : shrubs) {
                                // Shrubs are plus-shaped, Manhattan distance at most 1. The pick
                                // depends only on the cell, so a cell is kept for all shrubs or
                                // for none.
                                shrub |= Math.abs(s[0] - dx) + Math.abs(s[1] - dz) <= 1 && pick(cellHash, 4) != 0;
                            }
                            if (shrub) {
                                column(x, z,
                                        mc(pick(cellHash, 3) == 0 ? "flowering_azalea"
                                        : pick(cellHash, 2) == 0 ? "azalea" : "sweet_berry_bush"));
                            } else if (Math.abs(flowerX - dx) <= 1 && Math.abs(flowerZ - dz) <= 1
                                    && pick(cellHash, 3) != 0) {
                                column(x, z, mc(flower));
                            } else if (pick(cellHash, 9) == 0) {
                                column(x, z, mc(pick(cellHash >>> 8, 3) == 0 ? "fern" : "short_grass"));
                            } else if (pick(cellHash, 97) == 0) {
                                column(x, z, mc(pick(cellHash >>> 8, 2) == 0 ? "mossy_cobblestone" : "cobblestone"));
                            }
                        }
                    }
                }
            }
            // benches beside the footpath, facing it
            int placed = 0;
            // At most 256 tries; the loop ends once the wanted benches are down.
            for (int attempt = 0; attempt < 256 && placed < benches; attempt++) {
                // dx and dz stay in 1..width-2 and 1..depth-2, so the neighbour reads below never
                // leave the path array.
                int dx = 1 + pick(hash(areaHash, attempt, 3L), width - 2);
                int dz = 1 + pick(hash(areaHash, attempt, 4L), depth - 2);
                if (!path[dx * depth + dz]) {
                    // East, west, south, north are tried in that order; the bench faces the first
                    // path neighbour.
                    String facing = path[(dx + 1) * depth + dz] ? "east"
                            : path[(dx - 1) * depth + dz] ? "west"
                            : path[dx * depth + dz + 1] ? "south" : path[dx * depth + dz - 1] ? "north" : null;
                    if (facing != null) {
                        int x = x0 + dx;
                        int z = z0 + dz;
                        if (open(x, z)) {
                            BlockState state = prop("parkbenches", facing);
                            // Without the park bench prop, vanilla stairs stand in and no claim is
                            // made; with it, the bench is placed only when claim succeeds.
                            if (state == null || claim(x, z, "doomsday_decoration:parkbenches", facing)) {
                                if (state == null) {
                                    // Stairs face opposite so their open side, the seat, looks
                                    // toward the path.
                                    state = mc("spruce_stairs", "facing", opposite(facing));
                                }
                                column(x, z, state);
                                // Only the first bench can get a lamp and trash can. They sit two
                                // cells either side along the path: east and west of a bench
                                // facing north or south, south and north of one facing east or
                                // west.
                                if (++placed == 1 && pick(areaHash >>> 56, 2) == 0) {
                                    // lamp on one side of the first bench, trash can on the other
                                    int[] offset = !facing.equals("east") && !facing.equals("west") ? new int[]{2, 0}
                                            : new int[]{0, 2};
                                    BlockState[] lamp = lampColumn("parkstreetlights", facing);
                                    if (lamp != null && open(x + offset[0], z + offset[1])) {
                                        column(x + offset[0], z + offset[1], lamp);
                                    }
                                    BlockState trash = prop("trashcan", facing);
                                    if (trash != null && open(x - offset[0], z - offset[1])) {
                                        column(x - offset[0], z - offset[1], trash);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Fenced garden with a gate, crop rows and a few farm objects; small areas become greens.
    void allotmentArea(int x0, int z0, int width, int depth, long seed) {
        // Anything under 8 in either direction becomes a green, which itself lays nothing below 3.
        if (width >= 8 && depth >= 8) {
            laid.add("garden");
            long areaHash = hash(originX + x0, originZ + z0, seed);
            // trodden border
            for (int dx = 0; dx < width; dx++) {
                for (int dz = 0; dz < depth; dz++) {
                    if ((dx == 0 || dz == 0 || dx == width - 1 || dz == depth - 1) && onArea(x0 + dx, z0 + dz, false)) {
                        groundAt(x0 + dx, z0 + dz,
                                pick(hash(x0 + dx, z0 + dz, seed + 1L), 4) == 0 ? mc("coarse_dirt") : mc("dirt_path"),
                                (byte) 7);
                    }
                }
            }
            String[] fences = {"spruce_fence", "oak_fence", "dark_oak_fence", "birch_fence"};
            String fence = fences[pick(areaHash, fences.length)];
            int gateSide = pick(areaHash >>> 4, 4);
            // Worked for width 8: pick(h, 3) gives gateAt 2..4, so the two gate cells reach at
            // most 5 = width-3 and never touch the corner posts at 1 and 6.
            int gateAt = 2 + pick(areaHash >>> 6, Math.max(1, (gateSide % 2 == 0 ? width : depth) - 5));
            HashSet<Integer> fenceCells = new HashSet<>();
            for (int dx = 1; dx <= width - 2; dx++) {
                for (int dz = 1; dz <= depth - 2; dz++) {
                    if (dx == 1 || dz == 1 || dx == width - 2 || dz == depth - 2) {
                        // 0 north, 1 east, 2 south, 3 west
                        int side = dz == 1 ? 0 : dx == width - 2 ? 1 : dz == depth - 2 ? 2 : 3;
                        int along = side % 2 == 0 ? dx : dz;
                        if (side == gateSide && (along == gateAt || along == gateAt + 1)) {
                            groundAt(x0 + dx, z0 + dz, mc("coarse_dirt"), (byte) 7);
                        } else if (onArea(x0 + dx, z0 + dz, false) && !nearEdge(x0 + dx, z0 + dz)) {
                            // Cells are collected in a set keyed by raster index and placed after
                            // the ring loop.
                            fenceCells.add(x0 + dx + (z0 + dz) * w);
                        }
                    }
                }
            }
            Iterator<Integer> iterator = fenceCells.iterator();
            while (iterator.hasNext()) {
                int cell = iterator.next();
                // Decodes the x + z * w key; each cell gets the same fence, so set iteration order
                // does not matter.
                column(cell % w, cell / w, mc(fence));
            }
            boolean rowsAlongZ = pick(areaHash >>> 10, 2) == 0;
            String[] crops = {"wheat", "carrots", "potatoes", "beetroots"};
            int span = rowsAlongZ ? depth : width;
            for (int dx = 3; dx <= width - 4; dx++) {
                for (int dz = 3; dz <= depth - 4; dz++) {
                    int row = (rowsAlongZ ? dz : dx) - 3;
                    int x = x0 + dx;
                    int z = z0 + dz;
                    if (onArea(x, z, false)) {
                        long cellHash = hash(x, z, seed);
                        // beds two rows wide, every third row is a walkway
                        if (row % 3 != 2 && row + 3 <= span - 4) {
                            // Keyed by row / 3 so both rows of a bed share its fallow state and
                            // crop.
                            long bedHash = hash(areaHash, row / 3, 51L);
                            if (pick(bedHash, 4) == 0) {
                                // fallow bed
                                groundAt(x, z, mc("coarse_dirt"), (byte) 11);
                                // 0 berry bush, 1 dead bush, 2 grass, 3 fern, 4..5 left bare.
                                int weed = pick(cellHash, 6);
                                if (weed < 2) {
                                    column(x, z, mc(weed == 0 ? "sweet_berry_bush" : "dead_bush"));
                                } else if (weed < 4) {
                                    column(x, z, mc(weed == 2 ? "short_grass" : "fern"));
                                }
                            } else {
                                String crop = crops[pick(bedHash >>> 8, crops.length)];
                                int maxAge = crop.equals("beetroots") ? 3 : 7;
                                // Farmland moisture takes 0..7.
                                groundAt(x, z, mc("farmland", "moisture", Integer.toString(pick(cellHash, 8))),
                                        (byte) 11);
                                if (pick(cellHash >>> 4, 9) != 0) {
                                    // Ages fall in maxAge-3..maxAge: 4..7 for most crops, 0..3 for
                                    // beetroots, whose top age is 3.
                                    column(x, z,
                                            mc(crop, "age", Integer.toString(Math.max(0, maxAge - pick(cellHash >>> 8, 4)))));
                                }
                            }
                        } else {
                            groundAt(x, z, pick(cellHash, 4) == 0 ? mc("coarse_dirt") : mc("dirt_path"), (byte) 7);
                        }
                    }
                }
            }
            String[] objects = {"composter", "barrel", "hay_block", "scarecrow", "pumpkin", "water_cauldron", "melon",
                    "woodencrate"};
            int wanted = 2 + pick(areaHash >>> 14, 3);
            int placed = 0;
            for (int attempt = 0; placed < wanted && attempt < 40; attempt++) {
                long objHash = hash(areaHash, attempt, 53L);
                // along the north/south inner edge, or along the west/east one
                boolean northSouth = pick(objHash, 2) == 0;
                // Objects sit on the walkway ring just inside the fence, at offset 2 or at width-3
                // or depth-3.
                int dx = northSouth ? 2 + pick(objHash >>> 4, width - 4) : pick(objHash >>> 4, 2) == 0 ? 2 : width - 3;
                int dz = northSouth ? pick(objHash >>> 8, 2) == 0 ? 2 : depth - 3 : 2 + pick(objHash >>> 8, depth - 4);
                int x = x0 + dx;
                int z = z0 + dz;
                if (onArea(x, z, false)) {
                    String kind = objects[pick(objHash >>> 12, objects.length)];
                    BlockState[] states;
                    switch (kind) {
                        case "composter":
                            states = new BlockState[]{mc("composter", "level",
                                    Integer.toString(1 + pick(objHash >>> 16, 7)))};
                            break;
                        case "barrel":
                            states = new BlockState[]{mc("barrel", "facing", "up")};
                            break;
                        case "hay_block":
                            states = new BlockState[]{mc("hay_block", "axis", "y")};
                            break;
                        case "scarecrow":
                            // The scarecrow is a three-block column of fence, hay and carved
                            // pumpkin.
                            states = new BlockState[]{mc("oak_fence"), mc("hay_block", "axis", "y"),
                                    mc("carved_pumpkin", "facing", FACINGS[pick(objHash >>> 16, 4)])};
                            break;
                        case "water_cauldron":
                            states = new BlockState[]{mc("water_cauldron", "level",
                                    Integer.toString(1 + pick(objHash >>> 16, 3)))};
                            break;
                        case "woodencrate":
                            states = new BlockState[]{prop("woodencrate", FACINGS[pick(objHash >>> 16, 4)])};
                            break;
                        default:
                            states = new BlockState[]{mc(kind)};
                            break;
                    }
                    // An object counts only when anyBlock accepts its states; failed tries still
                    // use up one of the 40 attempts.
                    if (anyBlock(states)) {
                        column(x, z, states);
                        placed++;
                    }
                }
            }
        } else {
            greenArea(x0, z0, width, depth, seed);
        }
    }

    /**
     * Yards placed per tile always cover 16x16.
     */
    private void yardTile(int x0, int z0, long seed, boolean site) {
        yardArea(x0, z0, 16, 16, seed, site);
    }

    // Gravel (or, on building sites, sand) heaps with scattered materials or yard clutter.
    void yardArea(int x0, int z0, int width, int depth, long seed, boolean site) {
        if (width >= 3 && depth >= 3) {
            laid.add(site ? "site" : "yard");
            long areaHash = hash(originX + x0, originZ + z0, seed);
            // Worked: 16x16 with pick 0 gives one pile, with pick 2 three.
            int pileCount = Math.max(1, width * depth * (1 + pick(areaHash, 3)) / 256);
            // each pile: x, z, height
            int[][] piles = new int[pileCount][];
            for (int n = 0; n < pileCount; n++) {
                piles[n] = new int[]{1 + pick(hash(areaHash, n, 21L), width - 2), 1 + pick(hash(areaHash, n, 22L), depth - 2),
                        1 + pick(hash(areaHash, n, 23L), 2)};
            }
            // Sand appears only on building sites; yards always use gravel.
            String fill = site ? pick(areaHash >>> 8, 2) == 0 ? "sand" : "gravel" : "gravel";
            for (int dx = 0; dx < width; dx++) {
                for (int dz = 0; dz < depth; dz++) {
                    int x = x0 + dx;
                    int z = z0 + dz;
                    if (inside(x, z) && !raster.plaza[x + z * w]) {
                        long cellHash = hash(x, z, seed);
                        int height = 0;
                        for (int[] pile : piles) {
                            // Pile height minus Chebyshev distance plus one: a height-2 pile gives
                            // 3 at its centre, 2 one ring out and 1 two rings out; a height-1 pile
                            // gives 2 at its centre and 1 around it.
                            height = Math.max(height,
                                    pile[2] - Math.max(Math.abs(pile[0] - dx), Math.abs(pile[1] - dz)) + 1);
                        }
                        if (height >= 2) {
                            column(x, z, mc(fill), mc(fill));
                        } else if (height == 1 && pick(cellHash, 3) != 0) {
                            column(x, z, mc(fill));
                        } else if (pick(cellHash, 17) == 0) {
                            String[] clutter = site
                                    ? new String[]{"bricks", "oak_planks", "spruce_fence", "scaffolding", "barrel"}
                                    : new String[]{"barrel", "oildrum", "woodencrate", "doomsday_decoration:acrate",
                                    "zcraft_decorations:sfz_luntai_2", "zcraft_decorations:cardbox_1"};
                            String kind = clutter[pick(cellHash >>> 8, clutter.length)];
                            BlockState state = !kind.equals("oildrum") && !kind.equals("woodencrate")
                                    ? kind.indexOf(':') > 0 ? b(kind, "facing", "north")
                                    : kind.equals("barrel") ? mc("barrel", "facing", "up")
                                    : kind.equals("spruce_fence") ? mc("spruce_fence") : mc(kind) : prop(kind, "north");
                            if (state != null) {
                                boolean stackable = kind.equals("barrel") || kind.equals("oildrum")
                                        || kind.equals("bricks") || kind.equals("oak_planks");
                                if (kind.equals("spruce_fence")) {
                                    // Fences go three high; stackable kinds are doubled one time
                                    // in three.
                                    column(x, z, state, state, state);
                                } else if (stackable && pick(cellHash >>> 12, 3) == 0) {
                                    column(x, z, state, state);
                                } else {
                                    column(x, z, state);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Anything other than east, west or south, including north, maps to south.
     */
    static String opposite(String facing) {
        String result;
        switch (facing) {
            case "east":
                result = "west";
                break;
            case "west":
                result = "east";
                break;
            case "south":
                result = "north";
                break;
            default:
                result = "south";
                break;
        }
        return result;
    }

    // Chooses the square layout; at most one building site per market when the flag is set.
    private void squareTile(int x0, int z0, long seed, boolean exposed) {
        int roll = pick(hash(originX + x0, originZ + z0, seed), 8);
        // Rolls 0..1 give layout 1 and 2..3 a building site if allowed; all other rolls, and a
        // refused site, give layout 0. Exposed squares allow a site only while marketSite is
        // unset; unexposed ones are not limited.
        boolean site = roll >= 2 && roll < 4 && siteObjects() && (!exposed || !marketSite);
        // The flag is set after the test, so the square that raises it still keeps its site;
        // nothing here clears it, so the limit spans every call on this instance.
        if (site && exposed) {
            marketSite = true;
        }
        squareTile(x0, z0, seed, exposed, roll < 2 ? 1 : site ? 3 : 0);
    }

    // Layouts: 0 central bed with benches, 1 three small beds, 3 building site, otherwise lamps and a notice.
    void squareTile(int x0, int z0, long seed, boolean exposed, int layout) {
        laid.add("square");
        long tileHash = hash(originX + x0, originZ + z0, seed);
        boolean swap = pick(tileHash >>> 4, 2) == 0;
        // tile-local coordinates, optionally mirrored across the diagonal
        IntBinaryOperator toX = (a, b) -> x0 + (swap ? b : a);
        IntBinaryOperator toZ = (a, b) -> z0 + (swap ? a : b);
        String[] facings = swap ? new String[]{"east", "west"} : new String[]{"south", "north"};
        String[] crossFacings = swap ? new String[]{"south", "north"} : new String[]{"east", "west"};
        if (layout == 0) {
            bed(toX, toZ, 6, 6, 4, 4, tileHash, exposed);
            boolean fourBenches = pick(tileHash >>> 8, 6) == 0;
            bench(toX.applyAsInt(7, 4), toZ.applyAsInt(7, 4), facings[0], exposed);
            bench(toX.applyAsInt(8, 11), toZ.applyAsInt(8, 11), facings[1], exposed);
            if (fourBenches) {
                bench(toX.applyAsInt(4, 8), toZ.applyAsInt(4, 8), crossFacings[0], exposed);
                bench(toX.applyAsInt(11, 7), toZ.applyAsInt(11, 7), crossFacings[1], exposed);
            }
            propAt(toX.applyAsInt(8, 4), toZ.applyAsInt(8, 4), "trashcan", facings[0], exposed);
            lampAt(toX.applyAsInt(2, 2), toZ.applyAsInt(2, 2), facings[0], exposed);
            lampAt(toX.applyAsInt(13, 13), toZ.applyAsInt(13, 13), facings[1], exposed);
        } else if (layout == 1) {
            for (int bedX : new int[]{2, 7, 12}) {
                bed(toX, toZ, bedX, 7, 2, 2, hash(tileHash, bedX, 61L), exposed);
            }
            bench(toX.applyAsInt(5, 5), toZ.applyAsInt(5, 5), facings[0], exposed);
            bench(toX.applyAsInt(10, 10), toZ.applyAsInt(10, 10), facings[1], exposed);
            propAt(toX.applyAsInt(6, 5), toZ.applyAsInt(6, 5), "trashcan", facings[0], exposed);
            lampAt(toX.applyAsInt(0, 7), toZ.applyAsInt(0, 7), crossFacings[0], exposed);
            lampAt(toX.applyAsInt(15, 8), toZ.applyAsInt(15, 8), crossFacings[1], exposed);
        } else if (layout == 3) {
            // The 2..13 rectangle maps onto itself under the swap, so raw coordinates are used
            // here.
            buildingSite(x0 + 2, z0 + 2, x0 + 13, z0 + 13,
                    (new String[]{"north", "east", "south", "west"})[pick(tileHash >>> 12, 4)], exposed, tileHash);
            lampAt(toX.applyAsInt(0, 0), toZ.applyAsInt(0, 0), facings[0], exposed);
            lampAt(toX.applyAsInt(15, 15), toZ.applyAsInt(15, 15), facings[1], exposed);
        } else {
            lampAt(toX.applyAsInt(2, 2), toZ.applyAsInt(2, 2), facings[0], exposed);
            lampAt(toX.applyAsInt(13, 13), toZ.applyAsInt(13, 13), facings[1], exposed);
            propAt(toX.applyAsInt(13, 2), toZ.applyAsInt(13, 2), "missingpersonnotice", facings[0], exposed);
        }
    }
}
