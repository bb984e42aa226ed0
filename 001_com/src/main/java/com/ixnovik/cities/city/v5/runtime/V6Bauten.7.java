package com.ixnovik.cities.city.v5.runtime;
import net.minecraft.world.level.block.state.BlockState;

final class V6Bauten {
    /**
     * Unit steps in clockwise order starting at -z; the order is what the diagonal lookup in
     * drapeRubble relies on.
     */
    static final int[] DA = {0, 1, 0, -1};
    static final int[] DD = {-1, 0, 1, 0};
    final int A;
    final int D;
    private final boolean[] used;
    private int[] room;

    private void checkpoint() {
        groundBox(0, 0, A - 1, D - 1, b("gravel"));
        // Sandbag walls across the lanes, leaving a gap in the middle
        for (int x = 0; x < A; x++) {
            // Leaves x=5 to 7 open as the lane gap.
            if (x < 5 || x > 7) {
                // Every third column is a hesco wall, the rest are sandbags.
                prop(x, 1, 1, x % 3 == 0 ? "zcraft_decorations:hesco_sandwall" : "zcraft_decorations:sandbag_2", 0);
            }
        }
        barrier(5, 1, 1, 1, 2);
        // Guard booth as a small hut
        int bx = A - 6, bz = 3;
        for (int y = 1; y <= 3; y++) {
            for (int x = bx; x < bx + 4; x++) {
                for (int z = bz; z < bz + 4; z++) {
                    boolean wall = x == bx || x == bx + 3 || z == bz || z == bz + 3;
                    if (wall) {
                        set(x, y, z, b("spruce_planks"));
                    }
                }
            }
        }
        set(bx + 1, 2, bz, b("glass_pane"));
        set(bx + 2, 2, bz, b("glass_pane"));
        door(bx, 1, bz + 2, "spruce_door", 3, true, false);
        // The roof overhangs the 4x4 booth by one block on every side.
        for (int x = bx - 1; x < bx + 5; x++) {
            for (int z = bz - 1; z < bz + 5; z++) {
                set(x, 4, z, slab("spruce_slab", false));
            }
        }
        prop(bx + 1, 1, bz + 1, "zcraft_decorations:ammobox_1", 0);
        prop(bx + 2, 1, bz + 2, "zcraft_decorations:military_box_1", 0);
        prop(2, 1, 4, "discardgreenjeep_1", 1);
        prop(1, 1, D - 2, "spotlight", 0);
        for (int k = 0; k < 3; k++) {
            prop(5 + k, 1, 3 + k % 2, "trafficcone", 0);
        }
        for (int x = 0; x < A; x++) {
            // Only free cells get wire, so props already on the last row are kept.
            if (free(x, 1, D - 1)) {
                prop(x, 1, D - 1, "zcraft_decorations:barbed_wire_1", 0);
            }
        }
        V6Fallen.fallenCheckpoint(this);
    }

    // Wreck yard: a fenced grid of abandoned vehicles with scattered tyres and drums
    private void wrecks() {
        groundBox(0, 0, A - 1, D - 1, b("gravel"));
        BlockState fence = b("iron_bars");
        for (int x = 0; x < A; x++) {
            // Leaves a three-block gate centred on A/2.
            if (Math.abs(x - A / 2) > 1) {
                set(x, 1, 0, fence);
                set(x, 2, 0, fence);
            }
        }

        String[] vehicles = {"discardbluecar_1", "discardredcar_1", "discardgreencar_1", "discardwhitecar_1",
                "discardgreycar_1", "discardgreenjeep_1", "discardwhitevan_1", "discardgreypickuptruck",
                "discardpolicecar_1"};
        int slot = 0;
        // Vehicle slots four blocks apart, each with a random vehicle and rotation
        for (byte z = 3; z + 1 < D; z += 4) {
            for (byte x = 2; x + 1 < A; x += 4) {
                String v = vehicles[rnd(vehicles.length, x, z, 231)];
                // The short-circuit order matters: a driver is only added when the roll passes,
                // the vehicle was actually placed and its name ends in "_1". The driver's rotation
                // roll uses the same arguments as the vehicle's.
                if (chance(0.8, x, z, 230) && prop(x, 1, z, v, rnd(4, x, z, 232)) && v.endsWith("_1")
                        && chance(0.35, x, z, 237)) {
                    V6Fallen.driver(this, x, z, rnd(4, x, z, 232));
                }
                slot++;
            }
        }
        for (int k = 0; k < 6; k++) {
            // The z range starts at 1 so scatter never lands in the fence row.
            prop(rnd(A, 233, k), 1, 1 + rnd(Math.max(1, D - 1), 234, k),
                    pick(new String[]{"zcraft_decorations:luntai_1", "oildrum", "zcraft_decorations:sfz_youtong"}, 235, k),
                    rnd(4, 236, k));
        }
    }

    // Garage court: a row of garage bays on the north side and, if the plot is
    // deep enough, a second row on the south side. Each bay gets a random
    // interior or stays empty.
    private void garageCourt() {
        groundBox(0, 0, A - 1, D - 1, b("gray_concrete"));
        int depth = 8;
        // Neighbouring bays share a wall column (one bay's ex is the next one's bx), so n bays
        // span 5n+1 columns. With A=24 that gives 4 bays over 21 columns starting at x=1.
        int bays = Math.max(1, (A - 2) / 5);
        int x0 = (A - bays * 5 - 1) / 2;
        BlockState brick = b(pick(new String[]{"light_gray_concrete", "bricks", "stone_bricks", "gray_concrete"}, 300));

        for (int side = 0; side < 2; side++) {
            boolean south = side == 1;
            // A second row needs D of at least 22, leaving a courtyard between the two 8-deep
            // rows.
            if (south && D < 2 * depth + 6) {
                break;
            }
            int top = south ? D - depth - 1 : 1;
            for (int bay = 0; bay < bays; bay++) {
                int bx = x0 + bay * 5, ex = bx + 5;
                // Each row's door faces the courtyard: the north row opens on its south wall, the
                // south row on its north wall.
                int door = south ? top : top + depth - 1;
                for (int y = 1; y <= 3; y++) {
                    for (int z = top; z < top + depth; z++) {
                        for (int x = bx; x <= ex; x++) {
                            boolean wall = x == bx || x == ex || z == top || z == top + depth - 1;
                            // The door wall stays open between the two corner columns, leaving a
                            // 4-wide opening for the garage door.
                            if (wall && !(z == door && x != bx && x != ex)) {
                                set(x, y, z, brick);
                            }
                        }
                    }
                }
                for (int x = bx; x <= ex; x++) {
                    for (int z = top; z < top + depth; z++) {
                        set(x, 4, z, slab("smooth_stone_slab", false));
                    }
                }
                boolean open = chance(0.45, 301, side, bay);
                // The colour arguments leave out the bay, so every door on one side shares a
                // colour, while opening is rolled per bay.
                String doorColor = garageColour(309, side);
                for (int x = bx + 1; x < ex; x++) {
                    garageDoor(x, door, 3, south ? 2 : 0, open, doorColor, south ? 0 : 2);
                }

                int backZ = south ? top + depth - 2 : top + 1;
                int frontZ = south ? top + 1 : top + depth - 2;
                int rot = south ? 0 : 2;
                int into = south ? -1 : +1; // from wall toward courtyard
                // One bay in six is left empty (-1). The others get kind 0 to 3.
                int kind = chance(1.0 / 6, 310, side, bay) ? -1 : rnd(4, 311, side, bay);
                if (kind >= 0) {
                    room(bx + 1, top + 1, ex - 1, top + depth - 2);
                }

                if (kind == 0) {
                    // Parked bay: one worn-out vehicle; if it does not fit, the bay becomes a workshop
                    if (!prop(bx + 2, 1, south ? top + 2 : top + 5,
                            pick(new String[]{"discardbluecar_2", "discardredcar_2", "discardwhitestationwagon",
                                    "discardgreypickuptruck", "discardgreencar_2", "discardblackcar_2"}, 303, side, bay), rot)) {
                        // The vehicle check runs before the kind 1 to 3 chain, so a bay whose
                        // vehicle does not fit falls through to the workshop branch below.
                        kind = 2;
                    }
                }
                if (kind == 1) {
                    // Storage: shelves or lockers on the back wall, boxes in front
                    prop(bx + 1, 1, backZ, "zcraft_decorations:sfz_huojia", rot);
                    prop(bx + 3, 1, backZ,
                            chance(0.5, 312, side, bay) ? "zcraft_decorations:sfz_huojia" : "lockers", rot);
                    prop(bx + 1, 1, backZ + 2 * into, "woodencrate", rot);
                    prop(bx + 2, 1, backZ + 2 * into,
                            pick(new String[]{"plasticbox", "plasticbox_2", "carton", "woodencrate"}, 313, side, bay), rot);
                    if (chance(0.5, 314, side, bay)) {
                        prop(bx + 3, 1, backZ + 3 * into, "woodenpallets", rnd(4, 315, side, bay));
                    }
                } else if (kind == 2) {
                    // Workshop: toolbox, tyre, oil drum
                    prop(bx + 1, 1, backZ, "toolbox", rot);
                    prop(bx + 3, 1, backZ, "zcraft_decorations:luntai_1", 0);
                    prop(bx + 4, 1, backZ + 2 * into, "oildrum", rnd(4, 316, side, bay));
                    if (chance(0.6, 317, side, bay)) {
                        prop(bx + 2, 1, backZ + 3 * into, "woodenpallets", rnd(4, 318, side, bay));
                    }
                    if (chance(0.5, 319, side, bay)) {
                        prop(bx + 1, 1, backZ + 2 * into, "woodencrate", rot);
                    }
                } else if (kind == 3) {
                    // Junk: a few loose items, aisle kept open
                    prop(bx + 2 + rnd(2, 320, side, bay), 1, backZ + into,
                            pick(new String[]{"woodenpallets", "zcraft_decorations:luntai_1", "trashbag", "carton"}, 321, side, bay), rnd(4, 322, side, bay));
                    // Keeps the second item one row back from the front row, so the aisle by the
                    // door stays open.
                    prop(bx + 2 + rnd(2, 323, side, bay), 1, frontZ - into,
                            pick(new String[]{"trashbag", "oildrum", "woodenpallets", "plasticbox"}, 324, side, bay), rnd(4, 325, side, bay));
                }
                if (kind >= 0) {
                    room(null);
                }
            }
        }

        for (int k = 0; k < 4; k++) {
            // Scatter rows run from z=10 to D-11; with D=30 that is 10 to 19, which is clear of
            // both garage rows.
            prop(1 + rnd(A - 2, 304, k), 1,
                    depth + 2 + rnd(Math.max(1, D - 2 * depth - 4), 305, k),
                    pick(new String[]{"oildrum", "zcraft_decorations:luntai_1", "trashbag", "woodenpallets"}, 306, k),
                    rnd(4, 307, k));
        }
        decal(x0 + 1, 2, depth + 1, 0, "graffiti", 308);
    }

    // Greenhouses: glass-walled huts over farmland with planting rows
    private void greenhouses() {
        groundBox(0, 0, A - 1, D - 1, b("coarse_dirt"));
        // One greenhouse per strip along Z, all centred and of the same width
        int width = Math.min(A - 4, 13);
        int depth = 7;
        // Greenhouses repeat every 10 blocks: 7 deep plus a 3-block gap.
        for (int z0 = 2; z0 + depth < D - 1; z0 += depth + 3) {
            int x0 = (A - width) / 2, x1 = x0 + width - 1, z = z0, z1 = z0 + depth - 1;
            for (int x = x0; x <= x1; x++) {
                for (int zz = z; zz <= z1; zz++) {
                    boolean wall = x == x0 || x == x1 || zz == z || zz == z1;
                    if (wall) {
                        set(x, 1, zz, b("stone_bricks"));
                        set(x, 2, zz, b("glass"));
                        set(x, 3, zz, b("glass"));
                    } else if (zz == (z + z1) / 2) {
                        ground(x, zz, b("gravel"));
                    } else {
                        ground(x, zz, b("farmland", "moisture", "7"));
                        // The crop is chosen per 3-column band, so crops form stripes across a
                        // greenhouse.
                        String crop = pick(new String[]{"carrots", "potatoes", "beetroots", "wheat"}, x / 3, z0, 310);
                        // Beetroots are fully grown at age 3, the other crops at age 7.
                        int age = crop.equals("beetroots") ? 3 : 7;
                        set(x, 1, zz, chance(0.75, x, zz, 311) ? b(crop, "age", String.valueOf(age)) : b("short_grass"));
                    }
                    set(x, 4, zz, b("glass"));
                }
            }
            // A few openings in the roof
            for (int k = 0; k < 4; k++) {
                // Openings only fall over the interior, never on the walls.
                clear(x0 + 1 + rnd(width - 2, z0, k, 312), 4, z + 1 + rnd(depth - 2, z0, k, 313));
            }
            // The door sits on the west wall, in line with the gravel path along the middle row.
            door(x0, 1, (z + z1) / 2, "spruce_door", 3, chance(0.5, z0, 314), false);
            set(x0 - 1, 1, z, b("water_cauldron", "level", "3"));
        }
        prop(2, 1, D - 2, "zcraft_decorations:gong_zuo_tai_1", 0);
        if (free(4, 1, D - 2)) {
            set(4, 1, D - 2, b("composter", "level", "6"));
        }
        prop(A - 2, 1, D - 2, "woodencrate", 0);
    }

    // Makeshift football pitch: iron fence box, goal frames, benches
    private void kickPitch() {
        groundBox(0, 0, A - 1, D - 1, null);
        BlockState fence = b("iron_bars");
        for (int x = 0; x < A; x++) {
            for (int y = 1; y <= 2; y++) {
                set(x, y, 0, fence);
                set(x, y, D - 1, fence);
            }
        }
        for (int z = 1; z < D - 1; z++) {
            for (int y = 1; y <= 2; y++) {
                // The gap at z=D/2 in the west fence is the entrance.
                if (z != D / 2) {
                    set(0, y, z, fence);
                }
                set(A - 1, y, z, fence);
            }
        }
        int cx = A / 2;
        for (int[] goal : new int[][]{{2, 2}, {D - 3, 0}}) {
            for (int x = cx - 2; x <= cx + 2; x++) {
                set(x, 3, goal[0], b("iron_bars"));
            }
            set(cx - 2, 1, goal[0], b("iron_bars"));
            set(cx - 2, 2, goal[0], b("iron_bars"));
            set(cx + 2, 1, goal[0], b("iron_bars"));
            set(cx + 2, 2, goal[0], b("iron_bars"));
        }
        for (int x = cx - 3; x <= cx + 3; x++) {
            // Worn patches in front of each goal and along the centre line.
            for (int z : new int[]{3, 4, D / 2, D - 4, D - 5}) {
                if (chance(0.7, x, z, 330)) {
                    ground(x, z, b("coarse_dirt"));
                }
            }
        }
        prop(1, 1, 3, "bench", 1);
        prop(1, 1, D - 4, "bench", 1);
        prop(cx + 1, 1, D / 2, "doomsday_decoration:theballofdomination", 0);
        prop(A - 2, 1, 2, "trashcan", 3);
    }

    // Rubble yard: piles of broken blocks behind an iron fence
    private void rubbleYard() {
        groundBox(0, 0, A - 1, D - 1, b("gravel"));
        // At least four piles, more on large plots: 30 by 28 gives 840/70 = 12.
        for (int n = 0; n < Math.max(4, A * D / 70); n++) {
            int cx = 2 + rnd(Math.max(1, A - 4), 340, n);
            int cz = 2 + rnd(Math.max(1, D - 4), 341, n);
            int r = 1 + rnd(3, 342, n);
            String[] block = {"cobblestone", "gravel", "andesite", "cracked_stone_bricks", "bricks", "tuff"};
            for (int x = cx - r; x <= cx + r; x++) {
                for (int z = cz - r; z <= cz + r; z++) {
                    // The pile is a stepped pyramid by Chebyshev distance; r=2 gives heights 3, 2
                    // and 1 from the centre outward.
                    int h = r + 1 - Math.max(Math.abs(x - cx), Math.abs(z - cz));
                    for (int y = 1; y <= h; y++) {
                        // Columns marked as used keep their ground layer free and only get blocks
                        // from y=2 up.
                        if (free(x, y, z) && !used(x, z) || free(x, y, z) && y > 1) {
                            set(x, y, z, b(block[rnd(block.length, x, y, z, 343)]));
                        }
                    }
                }
            }
        }
        prop(A - 4, 1, 2, "trashcan_4", 0);
        prop(2, 1, D - 3, "zcraft_decorations:sui_shi_dui", 0);
        prop(A / 2, 1, D - 3, "zcraft_decorations:sfz_yiduizhuantou", 0);
        BlockState fence = b("iron_bars");
        for (int x = 0; x < A; x++) {
            // Leaves a five-block gate centred on A/2.
            if (Math.abs(x - A / 2) > 2) {
                for (int y = 1; y <= 2; y++) {
                    if (free(x, y, 0)) {
                        set(x, y, 0, fence);
                    }
                }
            }
        }
        // Draping runs after the piles and the fence are placed, so it measures their final
        // heights.
        drapeRubble(1, 1, A - 2, D - 2, 344);
    }

    // Measures the stack of solid full blocks in each column and lays loose
    // rubble on top, thicker next to higher neighbours.
    void drapeRubble(int x0, int z0, int x1, int z1, long salt) {
        // When the rubble layer state resolves to null, nothing is draped at all.
        if (leisure("loose_pile", "material", "rubble", "layers", "1") == null) {
            return;
        }
        int w = x1 - x0 + 1;
        int[] height = new int[w * (z1 - z0 + 1)];
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int y = 0;
                // Counts the unbroken stack of solid full blocks from y=1 up, capped at 8, so a
                // column's height is 0 to 8.
                while (y < 8 && solidFull(get(x, y + 1, z))) {
                    y++;
                }
                // Heights are stored row by row; with w=5, the cell two columns right and three
                // rows down is index 17.
                height[(z - z0) * w + (x - x0)] = y;
            }
        }
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int h = height[(z - z0) * w + (x - x0)];
                int py = h + 1;
                // Skips columns whose top is occupied, and ground-level columns with anything at
                // y=2 above them.
                if (!free(x, py, z) || h == 0 && !free(x, 2, z)) {
                    continue;
                }
                int higher = 0, lower = 0;
                boolean heavyCorner = false;
                for (int d = 0; d < 4; d++) {
                    int nx = x + DA[d], nz = z + DD[d];
                    // Neighbours outside the area count as height 0, so a stack touching the area
                    // edge always sees a lower side there.
                    int nh = nx < x0 || nx > x1 || nz < z0 || nz > z1 ? 0 : height[(nz - z0) * w + (nx - x0)];
                    if (nh > h) {
                        higher++;
                    } else if (nh < h) {
                        lower++;
                    }
                    // The clockwise order makes directions d and (d+1)%4 adjacent, so their sum is
                    // a diagonal; for d=0 that is (1,-1). Unlike the orthogonal neighbours,
                    // diagonals outside the area are ignored.
                    int cx = x + DA[d] + DA[(d + 1) % 4], cz = z + DD[d] + DD[(d + 1) % 4];
                    if (cx >= x0 && cx <= x1 && cz >= z0 && cz <= z1 && height[(cz - z0) * w + (cx - x0)] > h) {
                        heavyCorner = true;
                    }
                }
                // Thicker piles go where more neighbours are higher. Two or more higher sides give
                // 6, or 4 at ground level or when one side also drops away. One higher side gives
                // 2 or 3 at ground level, otherwise 2 when two sides drop and 4 when fewer do. A
                // higher diagonal alone gives 1 or 2, and a stack lower on all four sides gets 1
                // or 2. Everything else stays bare.
                int layers;
                if (higher >= 2) {
                    layers = h == 0 || lower > 0 ? 4 : 6;
                } else if (higher == 1) {
                    layers = h == 0 ? 2 + rnd(2, x, z, salt) : lower >= 2 ? 2 : 4;
                } else if (heavyCorner) {
                    layers = h == 0 ? 1 : 2;
                } else if (h > 0 && lower == 4) {
                    layers = 1 + rnd(2, x, z, salt + 1); // island: just a scatter
                } else {
                    continue;
                }
                set(x, py, z, leisure("loose_pile", "material", "rubble", "layers", String.valueOf(layers)));
            }
        }
    }

    // Container yard: stacked containers in rows, a small office and a fence
    private void containers() {
        // When this returns true, none of the default yard below is built.
        if (B7Wracks.container(this)) {
            return;
        }
        groundBox(0, 0, A - 1, D - 1, b("gray_concrete"));
        String[] colors = {"red", "blue", "green", "orange", "cyan", "white", "brown", "gray"};
        int row = 0;
        // Rows are 5 apart: 3-deep containers plus a 2-block aisle.
        for (byte z = 2; z + 3 < D - 1; z += 5) {
            // The first row stops seven blocks earlier so its containers stay clear of the office
            // at the east end.
            for (byte x = 2; x + 7 < (row == 0 ? A - 7 : A - 1); x += 9) {
                // A stack of one or two: each box stands on the one below
                int stack = 1 + rnd(2, x, z, 350);
                for (int k = 0; k < stack; k++) {
                    String body = colors[rnd(colors.length, x, z, k, 351)] + "_concrete";
                    // Boxes are 3 tall, so the second one starts at y=4, right on the first box's
                    // roof.
                    int y0 = 1 + k * 3;
                    for (int px = x; px < x + 8; px++) {
                        for (int pz = z; pz < z + 3; pz++) {
                            for (int py = y0; py < y0 + 3; py++) {
                                boolean shell = px == x || px == x + 7 || pz == z || pz == z + 2
                                        || py == y0 || py == y0 + 2;
                                if (shell) {
                                    set(px, py, pz, b(body));
                                }
                            }
                        }
                    }
                    // A door into the bottom box, open to a nook of loose cargo
                    if (k == 0 && chance(0.5, x, z, 352)) {
                        clear(x + 7, y0 + 1, z + 1);
                        clear(x + 7, y0, z + 1);
                        set(x + 7, y0, z + 1, null);
                        // The nook is the single inner row z+1 between the end walls.
                        room(x + 1, z + 1, x + 6, z + 1);
                        prop(x + 2, y0, z + 1, "woodencrate", 0);
                        prop(x + 4, y0, z + 1, "plasticbox", 0);
                        prop(x + 5, y0, z + 1, "carton_2", 0);
                        room(null);
                    }
                }
            }
            row++;
        }
        box(A - 5, 1, A - 2, 3, 2, b("white_concrete"), slab("smooth_stone_slab", false));
        door(A - 4, 1, 1, "iron_door", 0, true, false);
        for (int k = 0; k < 5; k++) {
            prop(1 + rnd(A - 2, 353, k), 1, 1 + rnd(D - 2, 354, k),
                    pick(new String[]{"woodenpallets", "oildrum", "zcraft_decorations:sfz_zawudui",
                            "zcraft_decorations:liftcart"}, 355, k), rnd(4, 356, k));
        }

        BlockState fence = b("iron_bars");
        for (int x = 0; x < A; x++) {
            // Leaves a gate at x=1 to 5 and a gap in front of the office door at x=A-4.
            if (Math.abs(x - 3) > 2 && x != A - 4) {
                for (int y = 1; y <= 2; y++) {
                    if (free(x, y, 0)) {
                        set(x, y, 0, fence);
                    }
                }
            }
        }
    }

}
