package com.ixnovik.cities.city.v5.runtime;
import net.minecraft.world.level.block.state.BlockState;

final class V6Bauten {
    final int A;
    final int D;

    // ---------------------------------------------------------------- timber yard
    private void timberYard() {
        groundBox(0, 0, A - 1, D - 1, b("coarse_dirt"));
        // log piles (6x2 footprint), partly stacked a second layer high
        for (int z = 2; z + 2 < D - 4; z += 4) {
            // x + 6 < A - 1 ends each 6-wide pile at or before A-3.
            for (int x = 2; x + 6 < A - 1; x += 8) {
                String species = pick(new String[]{"oak_log", "spruce_log", "birch_log",
                        "dark_oak_log"}, x, z, 360);
                for (int px = x; px < x + 6; px++) {
                    for (int pz = z; pz < z + 2; pz++) {
                        set(px, 1, pz, log(species, 'a'));
                        // Only the front row of a pile can get a second layer.
                        if (pz == z && chance(0.7, px, pz, 361)) set(px, 2, pz, log(species, 'a'));
                    }
                }
            }
        }
        // plank row under a slab roof, carried by stripped log posts
        int sx = 2;
        int sz = D - 4;
        // The shed is 7 wide, cut short on narrow plots.
        for (int x = sx; x < sx + 7 && x < A - 1; x++) {
            set(x, 1, sz, b("oak_planks"));
            set(x, 4, sz, slab("spruce_slab", false));
            set(x, 4, sz + 1, slab("spruce_slab", false));
            set(x, 4, sz - 1, slab("spruce_slab", false));
        }
        set(sx, 1, sz + 1, log("stripped_oak_log", 'y'));
        set(sx, 2, sz + 1, log("stripped_oak_log", 'y'));
        set(sx, 3, sz + 1, log("stripped_oak_log", 'y'));
        set(sx + 6, 1, sz + 1, log("stripped_oak_log", 'y'));
        set(sx + 6, 2, sz + 1, log("stripped_oak_log", 'y'));
        set(sx + 6, 3, sz + 1, log("stripped_oak_log", 'y'));
        // back posts, then stonecutter, crafting table and toolbox
        for (int y = 1; y <= 3; y++) {
            set(sx, y, sz - 1, log("stripped_oak_log", 'y'));
            if (sx + 6 < A - 1) set(sx + 6, y, sz - 1, log("stripped_oak_log", 'y'));
        }
        // The stonecutter and crafting table are only placed on free cells.
        if (free(A - 3, 1, D - 3)) set(A - 3, 1, D - 3, b("stonecutter", "facing", dir(0)));
        if (free(A - 4, 1, D - 3)) set(A - 4, 1, D - 3, b("crafting_table"));
        prop(A - 2, 1, D - 3, "toolbox", 3);
    }

    // ---------------------------------------------------------------- water point
    private void waterPoint() {
        groundBox(0, 0, A - 1, D - 1, b("gravel"));
        int cx = A / 2;
        int cz = D / 2;
        // props at the four corners, a 3x3 block of filled cauldrons in the middle
        for (int[] st : new int[][]{{-3, -2}, {3, -2}, {-3, 2}, {3, 2}}) {
            // Corner props sit at (±3, ±2) from the centre, outside the 3x3 cauldron block.
            prop(cx + st[0], 1, cz + st[1], "zcraft_decorations:shui_xiang_1", 0);
        }
        for (int x = cx - 1; x <= cx + 1; x++)
            for (int z = cz - 1; z <= cz + 1; z++) set(x, 1, z, b("water_cauldron", "level", "3"));
        set(cx, 2, cz, b("iron_chain", "axis", "y"));
        prop(cx - 5, 1, cz, "zcraft_decorations:sfz_zhangp", 0);
        prop(cx + 5, 1, cz, "zcraft_decorations:foodandwater", 0);
        // sandbag row along the front edge, with gaps
        for (int x = 0; x < A; x++) if (x % 3 != 1) prop(x, 1, 0, "zcraft_decorations:sandbag_1", 0);
        decal(cx, 2, cz + 3, 2, "poster", 370);
    }

    // ----------------------------------------------------------------- memorial
    private void memorial() {
        groundBox(0, 0, A - 1, D - 1, null);
        int cx = A / 2;
        int cz = D / 2;
        // gravel plaza
        for (int x = cx - 4; x <= cx + 4; x++)
            for (int z = cz - 2; z <= cz + 2; z++) ground(x, z, b("gravel"));
        // spruce plank wall with posters on every other column
        for (int x = cx - 4; x <= cx + 4; x++) {
            set(x, 1, cz + 3, b("spruce_planks"));
            set(x, 2, cz + 3, b("spruce_planks"));
            set(x, 3, cz + 3, slab("spruce_slab", false));
            // Parity uses absolute x, so which columns get posters depends on whether cx is even.
            if (x % 2 == 0) decal(x, 2, cz + 2, 0, "poster", 390, x);
        }
        // candles or flowers in front of the wall
        for (int x = cx - 3; x <= cx + 3; x++) {
            if (!free(x, 1, cz + 1)) continue;
            set(x, 1, cz + 1, chance(0.5, x, 391)
                ? b("candle", "candles", String.valueOf(1 + rnd(4, x, 392)), "lit", "false")
                : b(pick(new String[]{"poppy", "cornflower", "oxeye_daisy", "white_tulip",
                "lily_of_the_valley"}, x, 393)));
        }
        // a few markers (fence post with a trapdoor beside it)
        for (int i = 0; i < 5; i++) {
            // Math.max keeps the bound at least 1 on small plots.
            int x = 2 + rnd(Math.max(1, A - 4), 394, i);
            // Markers stay in front of the plaza, which starts at cz-2.
            int z = 1 + rnd(Math.max(1, cz - 4), 395, i);
            // A marker is skipped unless both post cells are free.
            if (!free(x, 1, z) || !free(x, 2, z)) continue;
            set(x, 1, z, b("spruce_fence"));
            set(x, 2, z, b("spruce_fence"));
            if (free(x + 1, 2, z)) set(x + 1, 2, z, b("spruce_trapdoor", "facing", dir(1), "open", "true",
                    "half", "bottom"));
        }
        prop(cx - 2, 1, cz - 3, "bench", 2);
        prop(cx + 2, 1, cz - 3, "bench", 2);
    }

    // ================================================================ Spielplatz
    /** block from the b7_cities namespace; callers skip the device when this is null */
    static BlockState leisure(String path, String... props) { return V5Decor.b("b7_cities:" + path, props); }

    /** fenced (or hedged) yard with a front gate, play devices, benches, bin, lamp and poster */
    private void playground() {
        groundBox(0, 0, A - 1, D - 1, null);
        // persistent=true keeps the hedge leaves from decaying.
        BlockState fence = chance(0.4, 600L) ? b("oak_leaves", "persistent", "true") : b(pal.fence());
        int gate = A / 2;
        for (int x = 0; x < A; x++) {
            set(x, 1, 0, Math.abs(x - gate) <= 1 ? null : fence);
            set(x, 1, D - 1, fence);
        }
        for (int z = 1; z < D - 1; z++) { set(0, 1, z, fence); set(A - 1, 1, z, fence); }
        // gravel gate path, kept clear
        for (int z = 0; z < 3; z++) {
            ground(gate, z, b("gravel"));
            ground(gate - 1, z, b("gravel"));
            keep(gate, z);
            keep(gate - 1, z);
        }
        // device list, larger yards get the full set
        String[] story = A * D >= 768
            ? new String[]{"swing", "slide", "carousel", "seesaw", "springs", "climb", "sandpit"}
            : new String[]{"swing", "springs", "sandpit", "seesaw", "slide"};
        // deterministic shuffle; the first device stays in place
        for (int i = story.length - 1; i > 1; i--) {
            int j = 1 + rnd(i, 620L, i);
            String t = story[i]; story[i] = story[j]; story[j] = t;
        }
        // Layout: devices flow row by row with a random gap, optionally mirrored along x
        boolean flipped = chance(0.5, 621L);
        int m = 2 + rnd(2, 622L);
        // Each {x width, z depth} entry matches the KIND entry at the same index, so the two
        // arrays must be reordered together.
        int[][] FP = {{5, 5}, {7, 3}, {5, 5}, {5, 3}, {5, 1}, {5, 2}, {5, 4}};
        String[] KIND = {"swing", "slide", "carousel", "seesaw", "springs", "climb", "sandpit"};
        int cx = 2, cz = 3 + rnd(2, 623L), rowH = 0;
        for (String kind : story) {
            int[] f = null;
            // A kind missing from KIND leaves f null and fails on the next line, so every story
            // entry must appear in KIND.
            for (int i = 0; i < KIND.length; i++) if (KIND[i].equals(kind)) f = FP[i];
            // Wrap to a new row when the device would pass x = A-2; the new row starts below the
            // deepest device of the last row plus the gap m.
            if (cx + f[0] > A - 2) { cx = 2; cz += rowH + m; rowH = 0; }
            // The first device too deep for the remaining space ends the layout, and all later
            // devices are skipped.
            if (cz + f[1] > D - 2) break;
            // Mirroring keeps the footprint inside the yard: A=30, cx=2 and width 5 give x0=23,
            // covering 23..27. The cursor only advances when the device was placed, so a missing
            // block frees its slot for the next one.
            if (device(kind, flipped ? (A - cx - f[0]) : cx, cz)) { cx += f[0] + m; rowH = Math.max(rowH, f[1]); }
        }
        // benches alternating between the side fences, plus a bin
        for (int z = 3; z < D - 2; z += 9) {
            // With z = 3, 12, 21, z/9 gives 0, 1, 2, so benches alternate between the west fence
            // (x=1) and the east fence (x=A-2).
            if ((z / 9) % 2 == 0) prop(1, 1, z, "bench", 1); else prop(A - 2, 1, z, "bench", 3);
        }
        prop(gate + 2, 1, 1, "trashcan", 0);
        // street lamp beside the gate
        BlockState[] col = V5Decor.lampColumn("parkstreetlights", dir(2));
        // The lamp is only built when a column is returned and its base cell is free.
        if (col != null && free(gate - 3, 1, 1)) for (int y = 0; y < col.length; y++) set(gate - 3, 1 + y, 1, col[y]);
        poster(gate + 3, 2, 1, 2, -1, 601);
    }

    /** lay one playground device with its footprint; returns false if the device block is missing */
    private boolean device(String kind, int x0, int z0) {
        // One colour per position, so all four chute parts of a slide match.
        String col = pick(new String[]{"red", "yellow", "blue", "green"}, x0, z0, 610L);
        switch (kind) {
            case "swing" -> {
                BlockState seat = leisure("swing_seat", "facing", dir(2));
                // Returning before any ground is laid leaves the area untouched when the block is
                // missing.
                if (seat == null) return false;
                int z = z0 + 2;
                for (int x = x0; x < x0 + 5; x++) for (int zz = z0; zz < z0 + 5; zz++) ground(x, zz, b("sand"));
                for (int x = x0; x < x0 + 5; x++) for (int zz = z0; zz < z0 + 5; zz++) keep(x, zz);
                // two posts and a crossbeam, seats hanging below
                for (int y = 1; y <= 4; y++) { set(x0, y, z, log("stripped_spruce_log", 'y')); set(x0 + 4, y, z, log("stripped_spruce_log", 'y')); }
                for (int x = x0 + 1; x < x0 + 4; x++) set(x, 4, z, log("stripped_spruce_log", 'a'));
                set(x0 + 1, 1, z, seat);
                set(x0 + 3, 1, z, seat);
                return true;
            }
            case "slide" -> {
                BlockState hide = leisure("slide_chute", "facing", dir(1), "part", "top", "color", col);
                if (hide == null) return false;
                // Using the middle row of the 3-deep footprint keeps the guard posts at z-1 and
                // z+1 inside it.
                int z = z0 + 1;
                int px = x0 + 1; // platform column
                for (int x = x0; x < x0 + 7; x++) for (int zz = z0; zz < z0 + 3; zz++) { ground(x, zz, b("sand")); keep(x, zz); }
                set(px, 1, z, b("spruce_planks"));
                set(px,2,  z, b("spruce_planks"));
                set(px, 3, z, b("spruce_planks"));
                // The ladder sits at x0, and the chute runs from x0+2 to x0+5, inside the 7-wide
                // footprint.
                for (int y = 1; y <= 3; y++) set(px - 1, y, z, b("ladder", "facing", dir(3)));
                // tall guard posts beside the platform, then the chute going down
                for (int y = 1; y <= 4; y++) { set(px, y, z - 1, b(pal.fence())); set(px, y, z + 1, b(pal.fence())); }
                set(px + 1, 3, z, hide);
                set(px + 2, 2, z, leisure("slide_chute", "facing", dir(1), "part", "middle", "color", col));
                set(px + 3, 1, z, leisure("slide_chute", "facing", dir(1), "part", "bottom", "color", col));
                set(px + 4, 1, z, leisure("slide_chute", "facing", dir(1), "part", "end", "color", col));
                return true;
            }
            case "carousel" -> {
                BlockState a = leisure("carousel", "facing", dir(0));
                if (a == null) return false;
                for (int x = x0; x < x0 + 5; x++) for (int z = z0; z < z0 + 5; z++) {
                    // Cells within Manhattan distance 3 of the centre become smooth stone. The
                    // four corners (distance 4) stay gravel.
                    ground(x, z, b((Math.abs(x - x0 - 2) + Math.abs(z - z0 - 2) <= 3) ? "smooth_stone" : "gravel"));
                    keep(x, z);
                }
                set(x0 + 2, 1, z0 + 2, a);
                return true;
            }
            case "seesaw" -> {
                BlockState s = leisure("seesaw", "facing", dir(1));
                if (s == null) return false;
                // Only the middle row gets sand, but all three rows are reserved.
                for (int x = x0; x < x0 + 5; x++) for (int z = z0; z < z0 + 3; z++) { if (z == z0 + 1) ground(x, z, b("sand")); keep(x, z); }
                set(x0 + 2, 1, z0 + 1, s);
                return true;
            }
            case "springs" -> {
                String[] variants = {"horse", "duck", "motorbike"};
                boolean any = false;
                for (int i = 0; i < 3; i++) {
                    BlockState r = leisure("spring_rider", "facing", dir(0), "variant", variants[rnd(3, x0, i, 611L)]);
                    if (r == null) return false;
                    set(x0 + i * 2, 1, z0, r);
                    ground(x0 + i * 2, z0, b("sand"));
                    any = true;
                }
                return any;
            }
            case "climb" -> {
                BlockState net = leisure("climbing_net", "facing", dir(0));
                if (net == null) return false;
                for (int y = 1; y <= 4; y++) { set(x0, y, z0 + 1, log("stripped_spruce_log", 'y')); set(x0 + 4, y, z0 + 1, log("stripped_spruce_log", 'y')); }
                for (int x = x0 + 1; x < x0 + 4; x++) {
                    for (int y = 1; y <= 3; y++) set(x, y, z0 + 1, net);
                    set(x, 4, z0 + 1, log("stripped_spruce_log", 'a'));
                }
                for (int x = x0; x < x0 + 5; x++) for (int z = z0; z < z0 + 2; z++) { ground(x, z, b("sand")); keep(x, z); }
                return true;
            }
            default -> {
                // sandpit: slab framed sand pit with a teddy and a bucket
                for (int x = x0; x < x0 + 5; x++) for (int z = z0; z < z0 + 4; z++) {
                    // The outer ring of the 5x4 area gets slabs, leaving a 3x2 open sand bed.
                    boolean border = x == x0 || x == x0 + 4 || z == z0 || z == z0 + 3;
                    ground(x, z, b("sand"));
                    if (border) set(x, 1, z, slab("spruce_slab", false));
                    keep(x, z);
                }
                prop(x0 + 2, 1, z0 + 1, "teddybear", rnd(4, x0, 612));
                prop(x0 + 1, 1, z0 + 2, "bucket", 0);
                return true;
            }
        }
    }

    private final Pal pal;
}
