/*
 * Lays out open-ground districts (wagon fort, camp, tent site, farmyard and hen yard) on a plot A
 * cells wide and D deep. All grid reads and writes, random rolls and placement checks go through
 * the shared builder b. Each entry method first coats the soil and cuts lanes and a gate, then
 * places structures and props through helpers that test for free cells before writing, so pieces
 * placed early take priority. Decoration models go through model(), which turns known bounds into
 * covered cells, tests them all, reserves the overhang and sets one anchor block. Camp and tent
 * site turn their lanes into Bands, cut the Bands into Slots sorted by distance from the gate, and
 * hand facilities out by a plan, falling back to a tent or pitch where one does not fit.
 */
package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Open-ground districts: wagon fort, camp, tent site, farmyard and hen yard,
 * built from vanilla blocks, leisure blocks and decoration models.
 */
final class V6Hoefe {

    /**
     * Shared builder that owns the plot grid, the palette, the seeded rolls and the cell
     * bookkeeping (free, reserved, kept, used).
     */
    private final V6Bauten b;
    /**
     * Plot size read once from the builder; loops treat x as 0..A-1 and z as 0..D-1, so the cells
     * on the plot edge are 0 and A-1 or D-1.
     */
    private final int A, D;
    /**
     * Role name read once; the soil mix, path surface, hut corner logs, hedge and leaf species and
     * some wall materials switch on it.
     */
    private final String role;

    V6Hoefe(V6Bauten b) {
        this.b = b;
        this.A = b.A;
        this.D = b.D;
        this.role = b.roleName();
    }

    /**
     * Leisure-block lookup; callers read a null result as the block being unavailable and fall
     * back to a model or a vanilla block.
     */
    private static BlockState lz(String id, String... prop) { return V6Bauten.leisure(id, prop); }

    /* --------------------------- soil coat --------------------------- */

    private void soil(boolean parade, long seed) {
        // Coats every plot cell with one ground block. v is a roll per cell that picks the
        // material by thresholds, and pl is shared by each 4x4 patch (x/4, z/4), so cells 0..3 by
        // 0..3 share one patch roll and parade grass comes in patches.
        BlockState grass = b.lawn();
        for (int x = 0; x < A; x++) for (int z = 0; z < D; z++) {
            int v = b.rnd(20, x, z, seed);
            int pl = b.rnd(10, x / 4, z / 4, seed + 1);
            // Parade ground gets grass when v is at least 3 and either the patch roll pl is at
            // least 3 or v is at least 14. For example v=2 always gets soil, v=15 always gets
            // grass, and v=8 with pl=1 gets soil.
            if (parade && (pl >= 3 || v >= 14) && v >= 3) { b.ground(x, z, grass); continue; }
            String id;
            // Roles not listed fall to the default mix, the only one that contains grass_block;
            // the thresholds are tuned per role, so for DESERT v=12 gives coarse_dirt and v=18
            // gives packed_mud.
            switch (role) {
                case "DESERT":      id = v < 11 ? "sand" : v < 15 ? "coarse_dirt"
                        : (v < 18 ? "gravel" : "packed_mud"); break;
                case "SNOW":        id = v < 9 ? "snow_block" : v < 15 ? "coarse_dirt"
                        : (v < 18 ? "gravel" : "dirt"); break;
                case "BURNT_FOREST":id = v < 10 ? "coarse_dirt" : v < 14 ? "podzol"
                        : (v < 17 ? "gravel" : "dirt"); break;
                case "RADIOACTIVE_WASTELAND":
                    id = v < 10 ? "coarse_dirt" : v < 14 ? "gravel" : v < 17 ? "packed_mud" : "mud"; break;
                // Default mix on v: below 8 coarse dirt, 8..12 dirt, 13..16 grass block, 17..18
                // gravel, 19 and up podzol.
                default:            id = v < 8 ? "coarse_dirt" : v < 13 ? "dirt" : v < 17 ? "grass_block"
                        : (v < 19 ? "gravel" : "podzol"); break;
            }
            b.ground(x, z, b.b(id));
        }
    }

    /**
     * Lane surface. Only the two forest roles with hardPath get dirt_path; otherwise it is
     * sandstone in desert and gravel elsewhere. Wagon fort and camp pass false, so they get
     * sandstone or gravel in every role.
     */
    private BlockState stone(boolean hardPath) {
        if (hardPath && (role.equals("PINE_FOREST") || role.equals("BURNT_FOREST"))) return b.b("dirt_path");
        String id = role.equals("DESERT") ? "sandstone" : "gravel";
        return b.b(id);
    }

    /** Carves a lane: optional surface on free cells, headroom kept free. */
    private void way(int ax, int az, int bx, int bz, BlockState surface) {
        // Covers the inclusive rectangle between the two corners, given in either order, and skips
        // cells off the plot. The surface is laid only where y 1 is free. keepFree marks y 1 and y
        // 2 on every covered cell whether or not a surface was given, so a null surface only
        // reserves headroom.
        for (int qx = Math.min(ax, bx); qx <= Math.max(ax, bx); qx++)
            for (int qz = Math.min(az, bz); qz <= Math.max(az, bz); qz++) {
                if (!b.in(qx, qz)) continue;
                if (surface != null && b.free(qx, 1, qz)) b.ground(qx, qz, surface);
                b.keepFree(qx, 1, qz);
                b.keepFree(qx, 2, qz);
            }
    }

    /**
     * One-block write that fails on a null state, an off-plot cell or an occupied cell; the
     * boolean lets callers chain fallbacks.
     */
    private boolean put(int x, int y, int z, BlockState state) {
        if (state == null || !b.in(x, z) || !b.free(x, y, z)) return false;
        b.set(x, y, z, state);
        return true;
    }

    /**
     * Pure test that writes nothing: true only if the whole inclusive rectangle is on the plot and
     * every layer y0..y1 is free there. A single off-plot cell fails it, so footprints reaching
     * the plot edge are refused.
     */
    private boolean clear(int ax, int az, int bx, int bz, int y0, int y1) {
        for (int x = Math.min(ax, bx); x <= Math.max(ax, bx); x++)
            for (int z = Math.min(az, bz); z <= Math.max(az, bz); z++) {
                if (!b.in(x, z)) return false;
                for (int y = y0; y <= y1; y++) if (!b.free(x, y, z)) return false;
            }
        return true;
    }

    /* --------------------------- model bakery --------------------------- */

    /** Model bounds in 16ths of a block: min x, min z, max x, max z, height. */
    private static final double[] VEHICLE = { -16, -16, 32, 32, 32 };
    /**
     * Bounds per model id in sixteenths of a block, in the same layout as VEHICLE. A negative
     * minimum or a maximum above 16 means the model spills into neighbouring cells, which cells()
     * turns into extra covered cells.
     */
    private static final java.util.Map<String, double[]> BOX = java.util.Map.ofEntries(
            java.util.Map.entry("zcraft_decorations:sfz_luzhang", new double[]{ 0, 3.5, 32, 12.5, 18 }),
            java.util.Map.entry("zcraft_decorations:sfz_fanshuibu", new double[]{ 0, -2, 32, 11.3, 32 }),
            java.util.Map.entry("doomsday_decoration:stretcher", new double[]{ 0, 0, 16, 32, 19 }),
            java.util.Map.entry("zcraft_decorations:sfz_xuejibed", new double[]{ 0, 0, 32, 16, 16 }),
            java.util.Map.entry("zcraft_decorations:yao_xiang_2", new double[]{ -1.4, 0.8, 17.4, 16, 25.9 }),
            java.util.Map.entry("doomsday_decoration:trailergenerator", new double[]{ 0, 0, 16, 32, 16 }),
            java.util.Map.entry("doomsday_decoration:forklifttruck", new double[]{ -3.1, -16, 19.1, 32, 32 }),
            java.util.Map.entry("horror_element_mod:scarecrow_farmer", new double[]{ -12, 4, 28, 12, 32 }),
            java.util.Map.entry("zcraft_decorations:wc_1", new double[]{ -0.3, -1.1, 16.6, 16.7, 32 }),
            java.util.Map.entry("zcraft_decorations:sfz_zhuangmanshuilanzi", new double[]{ 0, 0, 16, 16, 12 }),
            java.util.Map.entry("zcraft_decorations:sfz_lanzi", new double[]{ 0, 0, 16, 16, 12 }),
            java.util.Map.entry("zcraft_decorations:sfz_xiao_sha_qiang", new double[]{ -1, -1, 17, 17, 18 }),
            java.util.Map.entry("zcraft_decorations:sfz_lvsewuqixiang", new double[]{ -2.3, -1.8, 18.2, 18, 15.8 }),
            java.util.Map.entry("zcraft_decorations:sfz_dishangyiliaobao", new double[]{ 0, 3, 16, 13, 7 }),
            java.util.Map.entry("zcraft_decorations:lu_zhang_1", new double[]{ 0, 0, 16, 16.7, 20 }),
            java.util.Map.entry("zcraft_decorations:lu_zhang_2", new double[]{ -16, 0, 32, 16.7, 20 }),
            java.util.Map.entry("zcraft_decorations:lu_zhang_4", new double[]{ -0.2, 5.2, 15.8, 10.7, 17 }),
            java.util.Map.entry("zcraft_decorations:tuo_jia_1", new double[]{ -2, 0, 18.5, 18.8, 28.9 }),
            java.util.Map.entry("zcraft_decorations:mu_xiang", new double[]{ -0.8, -0.8, 16.6, 16.6, 16.4 }),
            java.util.Map.entry("zcraft_decorations:sfz_csmuxiang", new double[]{ 0, 0, 32, 16, 16 }),
            java.util.Map.entry("zcraft_decorations:sfz_yumi", new double[]{ 0.8, 0.8, 15.2, 15.2, 16 }),
            java.util.Map.entry("zcraft_decorations:shui_ni_dai_1", new double[]{ -15.9, -11.3, 27.3, 29.3, 13.3 }),
            java.util.Map.entry("zcraft_decorations:zheng_peng_1", new double[]{ -15, -15.7, 31.1, 27.2, 27.1 }),
            java.util.Map.entry("zcraft_decorations:sfz_micaizhangpeng", new double[]{ -15.5, -16, 31.5, 32, 23 }),
            java.util.Map.entry("doomsday_decoration:acrate_2", new double[]{ 0, 0, 16, 16, 16 }),
            java.util.Map.entry("doomsday_decoration:acrate_3", new double[]{ 0, 0, 16, 16, 16 }),
            java.util.Map.entry("doomsday_decoration:motorcycle_2", new double[]{ 1, -12.1, 15.5, 26.5, 23.4 }));

    /**
     * Bounds are looked up in order: the V5Ruinwerk table, then BOX, then VEHICLE for doomsday
     * discard ids for which carHalf is non-zero. A null result makes model() fall back to a plain
     * prop.
     */
    private static double[] boxOf(String id) {
        double[] v5 = V5Ruinwerk.box(id);
        if (v5 != null) return v5;
        double[] entry = BOX.get(id);
        if (entry != null) return entry;
        if (id.startsWith("doomsday_decoration:discard") && V6Bauten.carHalf(id) != 0) return VEHICLE;
        return null;
    }

    /** Footprint cells (local deltas) a model covers at the given rotation. */
    private List<int[]> cells(double[] box, int rot) {
        // Turns the bounds into a range of cell offsets after trimming 3/16 from each side, so a
        // slight overhang does not claim a neighbour. For lu_zhang_2, x -16..32 gives
        // floor(-13/16) = -1 to floor(29/16) = 1, three cells, and z 0..16.7 gives floor(3/16) = 0
        // to floor(13.7/16) = 0, one cell.
        int cx0 = (int) Math.floor((box[0] + 3) / 16.0), cz0 = (int) Math.floor((box[1] + 3) / 16.0);
        int cx1 = (int) Math.floor((box[2] - 3) / 16.0), cz1 = (int) Math.floor((box[3] - 3) / 16.0);
        // A range left empty by the trim is pinned to the cell holding the box centre. A box
        // spanning 14..18 would give cx0 = floor(17/16) = 1 and cx1 = floor(15/16) = 0, so it
        // becomes floor(32/32) = 1.
        if (cx0 > cx1) cx0 = cx1 = (int) Math.floor((box[0] + box[2]) / 32.0);
        if (cz0 > cz1) cz0 = cz1 = (int) Math.floor((box[1] + box[3]) / 32.0);
        // Each offset is turned to the model's facing: east maps (x,z) to (-z,x), south negates
        // both, west gives (z,-x), and any other direction keeps it. worldToLocal then maps the
        // turned offset onto the plot's own axes.
        String dir = b.dir(rot);
        List<int[]> out = new ArrayList<>();
        for (int cx = cx0; cx <= cx1; cx++) for (int cz = cz0; cz <= cz1; cz++) {
            int[] r;
            switch (dir) {
                case "east": r = new int[]{ -cz, cx }; break;
                case "south": r = new int[]{ -cx, -cz }; break;
                case "west": r = new int[]{ cz, -cx }; break;
                default: r = new int[]{ cx, cz };
            }
            out.add(b.worldToLocal(r[0], r[1]));
        }
        return out;
    }

    /** Model at a cell facing {@code rot}. */
    private boolean model(int cx, int y, int cz, String id, int rot) {
        return model(cx, y, cz, id, rot, true);
    }

    /** With {@code registerOnFail} false only tests whether the model fits. */
    private boolean model(int cx, int y, int cz, String id, int rot, boolean registerOnFail) {
        // The id is resolved through V5Decor.alias first. If the alias is unknown nothing is
        // placed, even when registerOnFail is true.
        String modelId = V5Decor.alias(id);
        if (modelId == null) return false;
        double[] box = boxOf(modelId);
        // In test mode an unbounded model reports false without trying the prop, so vehicle()
        // counts it as not fitting.
        if (box == null) {
            // no known bounds: fall back to a plain prop
            return registerOnFail && b.prop(cx, y, cz, id, rot);
        }
        // The anchor block is the model's facing variant; if that state is missing the placement
        // fails before any check.
        BlockState s = V5Decor.b(modelId, "facing", b.dir(rot));
        if (s == null) return false;
        List<int[]> cells = cells(box, rot);
        // Height in blocks, at least one, rounded up after a 0.15 allowance. A box 32 high gives
        // ceil(2.0 - 0.15) = 2, 18 high gives ceil(0.975) = 1, and 25.9 high gives ceil(1.47) = 2.
        int tall = Math.max(1, (int) Math.ceil(box[4] / 16.0 - 0.15));
        // Every covered cell must be on the plot and free at every height. Models taller than 3/16
        // must also keep clear of doorway cells. Any failure returns before anything is written.
        for (int[] c : cells) {
            if (!b.in(cx + c[0], cz + c[1])) return false;
            for (int h = 0; h < tall; h++) if (!b.free(cx + c[0], y + h, cz + c[1])) return false;
            // models taller than a thin plate must not block a doorway
            if (box[4] > 3.0) for (int h = 0; h < tall; h++)
                if (b.doorWay(cx + c[0], y + h, cz + c[1])) return false;
        }
        // Test mode ends here: the fit has been checked but nothing reserved or set, which lets a
        // caller check a second piece before committing to the first.
        if (!registerOnFail) return true;
        // reserve every covered cell except the anchor, which holds the block
        for (int[] c : cells) for (int h = 0; h < tall; h++) if (c[0] != 0 || c[1] != 0 || h != 0)
            b.reserve(cx + c[0], y + h, cz + c[1]);
        // Only the anchor gets a block. The other covered cells were reserved above, which keeps
        // later placements out of the model's overhang.
        b.set(cx, y, cz, s);
        return true;
    }

    /** A wrecked car, van or pickup with its second half parked behind it. */
    private boolean vehicle(int cx, int cz, int rot, long seed) {
        // Pairs a front half with a second half. pick below 11 takes a car and 11..16 a van; the
        // second half swaps the trailing 1 for 2, so discardredcar_1 pairs with discardredcar_2. A
        // higher pick takes a coloured car_1 front with that colour's discard pickup truck behind
        // it.
        String[] cars = { "discardbluecar_1", "discardredcar_1", "discardgreencar_1",
                "discardwhitecar_1", "discardgreycar_1", "discardblackcar_1",
                "discardgreenjeep_1", "discardpolicecar_1" };
        String[] vans = { "discardwhitevan_1", "discardgreenvan_1", "discardgreyvan_1",
                "discardyellowvan_1", "discardblackvan_1", "discard_bluevan_1",
                "discard_redvan_1" };
        String[] colors = { "grey", "red", "green", "white" };
        int pick = b.rnd(20, seed, 6000);
        String car;
        String trailer;
        if (pick < 11) {
            car = cars[b.rnd(cars.length, seed, 6001)];
            trailer = car.substring(0, car.length() - 1) + "2";
        } else if (pick < 17) {
            car = vans[b.rnd(vans.length, seed, 6002)];
            trailer = car.substring(0, car.length() - 1) + "2";
        } else {
            String color = colors[b.rnd(colors.length, seed, 6003)];
            car = "discard" + color + "car_1";
            trailer = "discard" + color + "pickuptruck";
        }
        String vehicle = "doomsday_decoration:" + car;
        String trailerId = "doomsday_decoration:" + trailer;
        // the second half sits three cells behind, facing the other way
        int tx = cx - 3 * V6Bauten.DA[rot], tz = cz - 3 * V6Bauten.DD[rot];
        // The second half faces the opposite way: rot 1 gives 3, and rot 3 gives (3+2)%4 = 1.
        int tRot = (rot + 2) % 4;
        // Both halves are checked in test mode first, so one half is not placed when the other is
        // known not to fit.
        if (!model(cx, 1, cz, vehicle, rot, false)
                || !model(tx, 1, tz, trailerId, tRot, false)) return false;
        model(cx, 1, cz, vehicle, rot);
        model(tx, 1, tz, trailerId, tRot);
        return true;
    }

    /**
     * A roll keyed to the cell picks log seat or camping chair. The chair model is the fallback
     * only when that leisure block is missing; if the block exists but the cell is occupied, the
     * seat fails without trying the model.
     */
    private boolean seat(int cx, int cz, int facing, long seed) {
        // Leisure-module block seating first (log_seat / camping_chair).
        String state = b.chance(0.5, cx, cz, seed) ? "log_seat" : "camping_chair";
        BlockState sl = lz(state, "facing", b.dir(facing));
        if (sl != null) return put(cx, 1, cz, sl);
        return model(cx, 1, cz, "plasticchair", facing);
    }

    /** Lamp post: two palette fence blocks with a lantern on top. */
    private boolean lamp(int cx, int cz) {
        // All three layers at the cell must be free; two palette fences and a standing lantern
        // then fill y 1..3.
        if (!clear(cx, cz, cx, cz, 1, 3)) return false;
        BlockState fence = b.b(b.pal().fence());
        b.set(cx, 1, cz, fence);
        b.set(cx, 2, cz, fence);
        b.set(cx, 3, cz, b.b("lantern", "hanging", "false"));
        return true;
    }

    /** A pillar of {@code height} blocks on a free cell. */
    private boolean stack(int cx, int cz, int height, BlockState block) {
        // The pillar is checked for its full height before any block is set. With height 0 the
        // check covers no layers and nothing is placed, but the result is still true when the cell
        // is on the plot.
        if (!clear(cx, cz, cx, cz, 1, height)) return false;
        for (int y = 1; y <= height; y++) b.set(cx, y, cz, block);
        return true;
    }

    /** Two palette fence posts with a clothesline between them; tripwire and
     *  hanging clothes when the clothesline block is not available. */
    private boolean clothesLine(int ax, int az, int bx, int bz, long seed) {
        // When the ends share z the line runs along A, otherwise along D. span is the signed
        // distance bx-ax or bz-az, so the second end must lie at least 3 further along; a reversed
        // pair gives a negative span and fails.
        boolean alongA = az == bz;
        int span = alongA ? bx - ax : bz - az;
        if (span < 3 || !clear(ax, az, bx, bz, 1, 3)) return false;
        BlockState fence = b.b(b.pal().fence());
        for (int y = 1; y <= 3; y++) { b.set(ax, y, az, fence); b.set(bx, y, bz, fence); }
        // The clothesline helper gets only the inner cells between the posts. If it succeeds, the
        // tripwire fallback below is skipped.
        if (b.clothesline(alongA ? ax + 1 : ax, alongA ? az : az + 1,
                alongA ? bx - 1 : bx, alongA ? bz : bz - 1, alongA ? 0 : 1, seed)) return true;
        String axis = alongA ? b.axisA() : b.axisD();
        // Fallback line of tripwire joined along the run's world axis: east and west for x, north
        // and south otherwise.
        BlockState line = b.b("tripwire",
                axis.equals("x")
                        ? new String[]{ "attached", "true", "east", "true", "west", "true", "powered", "false" }
                        : new String[]{ "attached", "true", "north", "true", "south", "true", "powered", "false" });
        // Each inner cell gets the line at y 3. With chance 0.75 clothes are hung at y 2; a cell
        // where the roll fails or the clothes prop does not go in is marked instead.
        for (int k = 1; k < span; k++) {
            int x = alongA ? ax + k : ax, z = alongA ? az : az + k;
            if (line != null) b.set(x, 3, z, line);
            // clothes hang under the line; cells without them are marked
            if (b.chance(0.75, x, z, seed) && b.prop(x, 2, z, "hangingclothes", alongA ? 0 : 1)) continue;
            b.mark(x, 2, z);
        }
        return true;
    }

    /** Two-part notice board facing {@code rot}. */
    private boolean board(int cx, int cz, int rot) {
        // Two-block board. The right half stands one step toward (rot+3)%4 from the left half, and
        // both cells need y 1..2 free. A missing left state places nothing.
        BlockState left = lz("notice_board", "facing", b.dir(rot), "part", "left");
        int side = (rot + 3) % 4;
        int ox = cx + V6Bauten.DA[side], oz = cz + V6Bauten.DD[side];
        if (left == null || !clear(cx, cz, ox, oz, 1, 2)) return false;
        b.set(cx, 1, cz, left);
        b.set(ox, 1, oz, lz("notice_board", "facing", b.dir(rot), "part", "right"));
        // The cell one step in front along rot is kept free, so nothing later is placed against
        // the board's face.
        b.keepFree(cx + V6Bauten.DA[rot], 1, cz + V6Bauten.DD[rot]);
        return true;
    }

    /** Campfire on gravel with a cobblestone rim, slabs around it and seats facing it. */
    private boolean fire(int cx, int cz, int radius, int areaRot, long seed) {
        // Only the 3x3 core must be free at y 1..2. The ground disc beyond it is laid without a
        // check, and the slabs and seats beyond it go through put, which skips occupied cells.
        if (!clear(cx - 1, cz - 1, cx + 1, cz + 1, 1, 2)) return false;
        String gravel = "gravel", stones = "cobblestone";
        for (int x = cx - radius - 1; x <= cx + radius + 1; x++)
            for (int z = cz - radius - 1; z <= cz + radius + 1; z++) {
                // Cells within radius+0.5 of the centre get ground, and those farther out than
                // radius-0.6 form the cobblestone rim. For radius 3, (2,2) at 2.83 is rim, (2,1)
                // at 2.24 stays gravel, and (3,2) at 3.61 gets nothing.
                double r = Math.hypot(x - cx, z - cz);
                if (r <= radius + 0.5 && b.in(x, z))
                    b.ground(x, z, b.b(r > radius - 0.6 ? stones : gravel));
            }
        b.set(cx, 1, cz, b.b("campfire", "lit", "false", "facing", b.dir(0),
                "signal_fire", "false", "waterlogged", "false"));
        // bottom slabs beside the campfire, except on the open side
        for (int ring = 0; ring < 4; ring++) {
            // areaRot is the open side: neither a slab nor a seat goes in that direction. ring
            // indexes the four step directions in DA and DD.
            if (ring == areaRot) continue;
            int sx = cx + V6Bauten.DA[ring], sz = cz + V6Bauten.DD[ring];
            put(sx, 1, sz, b.b("cobblestone_slab", "type", "bottom", "waterlogged", "false"));
        }
        // seats facing the fire, two extra per side on a large ring
        int seats = 0;
        // Main seats sit radius cells out in each closed direction and face back toward the fire
        // through (r+2)%4.
        for (int r = 0; r < 4; r++) {
            if (r == areaRot) continue;
            int sx = cx + radius * V6Bauten.DA[r], sz = cz + radius * V6Bauten.DD[r];
            if (seat(sx, sz, (r + 2) % 4, seed + r)) seats++;
            // On a ring of radius 3 or more, each side gets two extra seats two cells across along
            // (r+1)%4 and one cell nearer the fire. With r stepping +x and (r+1)%4 stepping along
            // z, the main seat is at (cx+3, cz) and the extras at (cx+2, cz±2), each placed with
            // chance 0.7.
            if (radius >= 3) {
                int cross = (r + 1) % 4;
                for (int side : new int[]{ -1, 1 }) {
                    int x2 = sx + side * 2 * V6Bauten.DA[cross] - V6Bauten.DA[r];
                    int z2 = sz + side * 2 * V6Bauten.DD[cross] - V6Bauten.DD[r];
                    if (b.chance(0.7, x2, z2, seed + 9) && seat(x2, z2, (r + 2) % 4, seed + 5 + side)) seats++;
                }
            }
        }
        // Success counts only seats, so a ring whose seats are all blocked reports false even
        // though the ground, campfire and slabs were already set.
        return seats > 0;
    }

    /* --------------------------- huts --------------------------- */

    /**
     * A small hut: walls on {@code y 1..3} with log corners, slab roof at {@code y 4},
     * palette floor, a door on the {@code axisRot} side and a pair of glass panes.
     */
    private boolean hut(int minX, int minZ, int maxX, int maxZ, int axisRot,
                        String wall, boolean glassStyle, long seed) {
        // The whole box, roof layer included, must be free at y 1..4 before anything is written.
        if (!clear(minX, minZ, maxX, maxZ, 1, 4)) return false;
        BlockState wallBlock = b.b(wall);
        // Desert huts take birch corner logs, every other role spruce.
        BlockState corner = b.log(role.equals("DESERT") ? "stripped_birch_log" : "stripped_spruce_log", 'y');
        // Every cell in the box gets the roof slab at y 4 and palette floor ground; only perimeter
        // cells get walls on y 1..3, with vertical logs at the four corners.
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            boolean edge = x == minX || x == maxX || z == minZ || z == maxZ;
            boolean cor = (x == minX || x == maxX) && (z == minZ || z == maxZ);
            if (edge) for (int y = 1; y <= 3; y++) b.set(x, y, z, cor ? corner : wallBlock);
            b.set(x, 4, z, b.slab(b.pal().roofSlab(), false));
            b.ground(x, z, b.b(b.pal().floorBlock()));
        }
        // door on the axisRot side at the wall centre
        int dx, dz;
        // Door at the middle of one wall: axisRot 0 on minZ, 2 on maxZ, 3 on minX, and any other
        // value on maxX. Integer division rounds the middle down, so minX 3 and maxX 8 give x 5.
        if (axisRot == 0 || axisRot == 2) { dx = (minX + maxX) / 2; dz = (axisRot == 0 ? minZ : maxZ); }
        else { dx = (axisRot == 3 ? minX : maxX); dz = (minZ + maxZ) / 2; }
        // The wall just built at y 1 and y 2 is removed so the door block has room.
        b.clear(dx, 1, dz);
        b.clear(dx, 2, dz);
        b.door(dx, 1, dz, b.pal().door(), axisRot, glassStyle, b.chance(0.5, seed));
        // One cell beyond the door along axisRot and one cell back the other way are kept free at
        // two heights, so later placements do not block either side of the door.
        b.keepFree(dx + V6Bauten.DA[axisRot], 1, dz + V6Bauten.DD[axisRot]);
        b.keepFree(dx + V6Bauten.DA[axisRot], 2, dz + V6Bauten.DD[axisRot]);
        b.keepFree(dx - V6Bauten.DA[axisRot], 1, dz - V6Bauten.DD[axisRot]);
        b.keepFree(dx - V6Bauten.DA[axisRot], 2, dz - V6Bauten.DD[axisRot]);
        // windows in the two walls beside the door wall
        if (axisRot == 0 || axisRot == 2) {
            // Panes go at y 2 in the two walls beside the door wall, at the upper middle cell
            // (min+max+1)/2, only when that wall has an inner cell. minZ 2 and maxZ 6 give z 4; a
            // hut two deep (max-min 1) gets no panes.
            if (maxZ - minZ >= 2) { b.set(minX, 2, (minZ + maxZ + 1) / 2, b.b("glass_pane")); b.set(maxX, 2, (minZ + maxZ + 1) / 2, b.b("glass_pane")); }
        } else {
            if (maxX - minX >= 2) { b.set((minX + maxX + 1) / 2, 2, minZ, b.b("glass_pane")); b.set((minX + maxX + 1) / 2, 2, maxZ, b.b("glass_pane")); }
        }
        return true;
    }

    /* --------------------------- the party grid --------------------------- */

    /** A band of sites beside a lane: along-run, outward side, extent. */
    private static final class Band {
        final boolean alongA;          // band runs along the A axis
        final int base;                // cross coordinate of row 0
        final int out;                 // sign pointing AWAY from the main lane
        final int start, end, depth;   // along span, cross depth (from base)
        Band(boolean alongA, int base, int out, int start, int end, int depth) {
            this.alongA = alongA; this.base = base; this.out = out;
            this.start = start; this.end = end; this.depth = depth;
        }
        /**
         * Band coordinates: t runs along the band and cc counts rows from base in the out
         * direction. In an A-band (t, cc) maps to x=t, z=base+out*cc, so base 9, out -1 and cc 2
         * give z 7.
         */
        int mapA(int t, int cc) { return alongA ? t : base + out * cc; }
        int mapD(int t, int cc) { return alongA ? base + out * cc : t; }
        /** Facing from the band toward the lane. */
        int toLane() { return alongA ? (out > 0 ? 0 : 2) : (out > 0 ? 3 : 1); }
        /** Facing away from the lane. */
        int away() { return (toLane() + 2) % 4; }
        /** Facings along the band in the +t and -t direction. */
        int plusS() { return alongA ? 1 : 2; }
        /**
         * minusS is plusS turned half round (1 and 3 for A-bands, 2 and 0 otherwise), so stairs or
         * seats set with the two face each other across the band.
         */
        int minusS() { return alongA ? 3 : 0; }
    }

    /**
     * The band wrappers map band coordinates to plot cells and call the plain helpers. bput needs
     * a free cell, while bset writes over anything and skips only null states.
     */
    private boolean bput(Band band, int t, int y, int cc, BlockState s) {
        return put(band.mapA(t, cc), y, band.mapD(t, cc), s);
    }
    private void bset(Band band, int t, int y, int cc, BlockState s) {
        if (s != null) b.set(band.mapA(t, cc), y, band.mapD(t, cc), s);
    }
    private boolean bmodel(Band band, int t, int y, int cc, String id, int rot) {
        return model(band.mapA(t, cc), y, band.mapD(t, cc), id, rot);
    }
    /**
     * On top of the plain test, this keeps the rectangle inside the band: t0..t1 within start..end
     * and rows c0..c1 within 0..depth-1. It assumes t0 <= t1 and c0 <= c1, which is how the
     * callers here pass them.
     */
    private boolean bclear(Band band, int t0, int c0, int t1, int c1, int y0, int y1) {
        if (t0 < band.start || t1 > band.end || c0 < 0 || c1 >= band.depth) return false;
        return clear(band.mapA(t0, c0), band.mapD(t0, c0), band.mapA(t1, c1), band.mapD(t1, c1), y0, y1);
    }
    private void bway(Band band, int t0, int c0, int t1, int c1, BlockState surface) {
        way(band.mapA(t0, c0), band.mapD(t0, c0), band.mapA(t1, c1), band.mapD(t1, c1), surface);
    }

    /* ------------------------ camp facilities ------------------------ */

    /**
     * A tent 5 along by 4 deep: a canvas block roof with sleeping bags, or a tent
     * model when the canvas blocks are missing.
     */
    private boolean tent(Band band, int t, int cc, String stylePal, long seed) {
        // A tent takes five cells along and four rows deep, three high, all inside the band, and
        // opens toward the lane.
        if (!bclear(band, t, cc, t + 4, cc + 3, 1, 3)) return false;
        int rot = band.toLane();
        // without the canvas blocks the whole tent is one model
        if (lz("tent_canvas_" + stylePal) == null) {
            // The model variant tries one of two tent bodies and then a third model at the same
            // middle anchor, and returns right away. The sleeping bags, aisle and pack below
            // belong only to the canvas tent.
            String body = b.chance(0.5, seed, 6010) ? "zcraft_decorations:sfz_militarytent" : "zcraft_decorations:zheng_peng_1";
            // Anchored at t+2, row cc+1, the middle of the 5x4 site, so models with overhang stay
            // inside the checked area.
            return bmodel(band, t + 2, 1, cc + 1, body, rot)
                    || bmodel(band, t + 2, 1, cc + 1, "zcraft_decorations:sfz_zhangp", rot);
        } else {
            // Cross-section along t: stairs at t (y 1) and t+1 (y 2) face plusS, stairs at t+3 (y
            // 2) and t+4 (y 1) face minusS, and a bottom slab at t+2, y 3 forms the ridge. The
            // loop repeats this over four rows.
            String sid = "b7_cities:tent_canvas_" + stylePal + "_stairs";
            BlockState sPlus = b.b(sid, "facing", b.dir(band.plusS()), "half", "bottom", "shape", "straight");
            BlockState sMinus = b.b(sid, "facing", b.dir(band.minusS()), "half", "bottom", "shape", "straight");
            BlockState ridge = b.b("b7_cities:tent_canvas_" + stylePal + "_slab", "type", "bottom");
            BlockState wall = b.b("b7_cities:tent_canvas_" + stylePal);
            for (int cc2 = 0; cc2 < 4; cc2++) {
                bset(band, t, 1, cc + cc2, sPlus);
                bset(band, t + 1, 2, cc + cc2, sPlus);
                bset(band, t + 3, 2, cc + cc2, sMinus);
                bset(band, t + 4, 1, cc + cc2, sMinus);
                bset(band, t + 2, 3, cc + cc2, ridge);
                for (int x = 1; x <= 3; x++) b.keep(band.mapA(t + x, cc + cc2), band.mapD(t + x, cc + cc2));
            }
            // back wall
            bset(band, t + 1, 1, cc + 3, wall);
            // The back row cc+3 is closed at y 1 under the stairs and at y 1..2 under the ridge;
            // the front row stays open as the entrance.
            bset(band, t + 2, 1, cc + 3, wall);
            bset(band, t + 2, 2, cc + 3, wall);
            bset(band, t + 3, 1, cc + 3, wall);
        }
        // sleeping bags on both sides of the centre aisle
        String[] bags = { "green", "blue", "orange", "olive" };
        // Bags lie in columns t+1 and t+3, foot at row cc+1 and head at cc+2, pointing away from
        // the lane. Each is skipped with chance 0.2, and without the bag block a bag model goes in
        // at the foot cell.
        for (int t2 : new int[]{ 1, 3 }) {
            if (b.chance(0.2, seed, t2, 6011)) continue;
            String bag = "b7_cities:sleeping_bag_" + bags[b.rnd(bags.length, seed, t2, 6012)];
            BlockState foot = b.b(bag, "facing", b.dir(band.away()), "part", "foot", "occupied", "false");
            if (foot != null) {
                bset(band, t + t2, 1, cc + 1, foot);
                bset(band, t + t2, 1, cc + 2, b.b(bag, "facing", b.dir(band.away()), "part", "head", "occupied", "false"));
            } else {
                bmodel(band, t + t2, 1, cc + 1, "zcraft_decorations:sleepingbag", rot);
            }
        }
        bway(band, t + 2, cc, t + 2, cc + 2, null); // aisle between the bags
        // The entrance cell in front of the tent is kept free only when the tent does not start on
        // the band's first row, since row cc-1 would otherwise be off the band.
        if (cc > 0) bway(band, t + 2, cc - 1, t + 2, cc - 1, null); // entrance
        // With chance 0.4 a pack goes in the front row beside the aisle, at t+1 or t+3.
        if (b.chance(0.4, seed, 6013)) {
            String[] packs = { "knapsack", "zcraft_decorations:sfz_lvsebeibao",
                    "zcraft_decorations:sfz_heisebeibao", "blueluggage" };
            bmodel(band, t + (b.chance(0.5, seed, 6014) ? 1 : 3), 1, cc,
                    packs[b.rnd(packs.length, seed, 6015)], rot);
        }
        return true;
    }

    /**
     * A flat canvas roof at {@code y 3} on palette fence posts, {@code len} along
     * by {@code wid} deep.
     */
    private boolean tarp(Band band, int t, int cc, int len, int wid, String palette) {
        // Only the roof layer y 3 is checked over the whole area, and then y 1..2 at each post, so
        // the ground under a tarp may already hold objects.
        if (!bclear(band, t, cc, t + len - 1, cc + wid - 1, 3, 3)) return false;
        // posts at both ends, plus the middle for a long roof
        java.util.List<int[]> posts = new java.util.ArrayList<>();
        // Posts stand at t and t+len-1, plus t+len/2 when len is 6 or more, each on the first and
        // last row. For len 5 and wid 4 there are four posts at (0,0), (0,3), (4,0) and (4,3).
        for (int p : len >= 6 ? new int[]{ 0, len / 2, len - 1 } : new int[]{ 0, len - 1 }) {
            posts.add(new int[]{ t + p, cc });
            posts.add(new int[]{ t + p, cc + wid - 1 });
        }
        // Every post is checked before any fence is set, so a failing post leaves nothing built.
        for (int[] p : posts) if (!bclear(band, p[0], p[1], p[0], p[1], 1, 2)) return false;
        BlockState fence = b.b(b.pal().fence());
        for (int[] p : posts) { bset(band, p[0], 1, p[1], fence); bset(band, p[0], 2, p[1], fence); }
        // canvas slabs, spruce slabs if the canvas block is missing
        BlockState panel = b.b("b7_cities:tent_canvas_" + palette + "_slab", "type", "bottom");
        // Without the canvas slab, spruce slabs form the roof.
        if (panel == null) panel = b.slab("spruce_slab", false);
        for (int x = 0; x < len; x++) for (int cyy = 0; cyy < wid; cyy++) bset(band, t + x, 3, cc + cyy, panel);
        return true;

    }

    /** Picnic benches with a bin and a grill beside them. */
    private boolean picnic(Band band, int t, long seed) {
        // The bench facing is 0 for A-bands and 1 otherwise; the bench anchors one cell in from t
        // on row 2.
        int near = band.alongA ? 0 : 1;
        boolean placed = false;
        placed |= bmodel(band, t + 1, 1, 2, "picnic_bench", near);
        // The bin and grill go in only when columns t+4..t+5, rows 1..3, are free at ground level.
        // The grill block falls back to the grill model when it is missing or blocked.
        if (bclear(band, t + 4, 1, t + 5, 3, 1, 1)) {
            bmodel(band, t + 4, 1, 1, "trashcan_2", band.toLane());
            BlockState gr = lz("bbq_grill", "facing", b.dir(band.toLane()),
                    "lit", "false", "signal_fire", "false", "waterlogged", "false");
            if (gr == null || !bput(band, t + 4, 1, 3, gr))
                bmodel(band, t + 4, 1, 3, "grill", band.toLane());
        }
        // A second bench goes on row 5 only on bands at least seven deep. The result is true if
        // either bench was placed, whatever happened to the bin and grill.
        if (band.depth >= 7) placed |= bmodel(band, t + 1, 1, 5, "picnic_bench", near);
        return placed;
    }

    /** Field kitchen under a tarp: stove, smoker, barrel, table, water and a grill. */
    private boolean kitchen(Band band, int t, int cc, long seed) {
        // The tarp is the only fit test. Items beneath it are placed only where they fit and are
        // otherwise skipped, so a kitchen reports success once its roof is up.
        if (!tarp(band, t, cc, 5, 4, b.chance(0.5, seed) ? "olive" : "green")) return false;
        int rot = band.toLane();
        bmodel(band, t + 1, 1, cc + 3, "zcraft_decorations:sfz_zaotai", rot);
        bput(band, t + 2, 1, cc + 3, b.b("smoker", "facing", b.dir(rot), "lit", "false"));
        bput(band, t + 3, 1, cc + 3, b.b("barrel", "facing", "up", "open", "false"));
        bput(band, t + 3, 2, cc + 3, b.b("lantern", "hanging", "true"));
        if (bmodel(band, t + 1, 1, cc + 1, "table", rot))
            bmodel(band, t + 1, 2, cc + 1, "zcraft_decorations:foodandwater", rot);
        // Water level is 1 plus a roll over 3.
        bput(band, t + 3, 1, cc + 1, b.b("water_cauldron", "level", String.valueOf(1 + b.rnd(3, seed, 1))));
        // leisure grill block, grill model as fallback
        BlockState cook = lz("bbq_grill", "facing", b.dir(rot),
                "lit", "false", "signal_fire", "false", "waterlogged", "false");
        if (cook != null) bput(band, t + 3, 1, cc + 2, cook);
        else bmodel(band, t + 3, 1, cc + 2, "grill", rot);
        // The middle column t+2 is kept free from the front row to row cc+2, leaving a walkway to
        // the stove row.
        bway(band, t + 2, cc, t + 2, cc + 2, null);
        bmodel(band, t + 1, 1, cc + 2, b.chance(0.5, seed, 2) ? "zcraft_decorations:cardbox_1" : "carton_2", rot);
        return true;
    }

    /** Water point: water tanks and baskets at the back, cauldrons and buckets in front. */
    private boolean water(Band band, int t, int cc, long seed) {
        // Five by four, two high, checked inside the band; tanks and baskets fill the back row
        // cc+3 and cauldrons and buckets the front row cc+1.
        if (!bclear(band, t, cc, t + 4, cc + 3, 1, 2)) return false;
        int rot = band.toLane();
        for (int t2 = 1; t2 <= 3; t2++)
            bmodel(band, t + t2, 1, cc + 3, "zcraft_decorations:shui_xiang_1", rot);
        bmodel(band, t, 1, cc + 3, "zcraft_decorations:sfz_zhuangmanshuilanzi", rot);
        bmodel(band, t + 4, 1, cc + 3, "zcraft_decorations:sfz_zhuangmanshuilanzi", rot);
        bmodel(band, t + 4, 1, cc + 2, "zcraft_decorations:sfz_lanzi", rot);
        bput(band, t + 1, 1, cc + 1, b.b("water_cauldron", "level", "3"));
        bput(band, t + 3, 1, cc + 1, b.b("water_cauldron", "level", String.valueOf(1 + b.rnd(3, seed, 1))));
        bmodel(band, t + 2, 1, cc + 1, "bucket", rot);
        bmodel(band, t, 1, cc + 1, "bucket", rot);
        return true;
    }

    /** First aid under a tarp: beds or stretchers, medicine box and kits. */
    private boolean aid(Band band, int t, int cc, long seed) {
        // Blue tarp as the fit test; the bed spots, aisle and kits below are placed only where
        // free.
        if (!tarp(band, t, cc, 5, 4, "blue")) return false;
        int rot = band.toLane();
        for (int t2 : new int[]{ 1, 3 }) {
            // Each bed spot first tries, with chance 0.4, the bed model turned a quarter from the
            // away facing. If the roll fails or the bed does not fit, a stretcher facing the lane
            // is tried instead.
            if (b.chance(0.4, seed, t2)
                    && bmodel(band, t + t2, 1, cc + 1, "zcraft_decorations:sfz_xuejibed", (band.away() + 3) % 4)) continue;
            bmodel(band, t + t2, 1, cc + 1, "doomsday_decoration:stretcher", rot);
        }
        bway(band, t + 2, cc, t + 2, cc + 2, null);
        bmodel(band, t + 2, 1, cc + 3, "zcraft_decorations:yao_xiang_2", rot);
        bmodel(band, t + 1, 1, cc + 3, "firstaidkit", rot);
        bmodel(band, t + 3, 1, cc + 3, "zcraft_decorations:sfz_dishangyiliaobao", rot);
        return true;
    }

    /**
     * Latrine strip: up to three portable toilets (toilet models as fallback),
     * screens at both ends and wash water.
     */
    private boolean latrine(Band band, int t, int cc, long seed) {
        // The whole 5x4 strip must be free two high.
        if (!bclear(band, t, cc, t + 4, cc + 3, 1, 2)) return false;
        int rot = band.toLane();
        int placed = 0;
        for (int t2 = 1; t2 <= 3; t2++) {
            // Toilets stand on the back row cc+3 at t+1..t+3. Plot coordinates are taken here
            // because the two-block toilet is set directly, not through the band wrappers.
            int x = band.mapA(t + t2, cc + 3), z = band.mapD(t + t2, cc + 3);
            // One open roll per toilet, shared by its lower and upper halves so the pair matches.
            String open = b.chance(0.3, seed, t2) ? "true" : "false";
            BlockState lo = lz("portable_toilet", "facing", b.dir(rot), "part", "lower", "open", open);
            if (lo != null && clear(x, z, x, z, 1, 2)) {
                b.set(x, 1, z, lo);
                b.set(x, 2, z, lz("portable_toilet", "facing", b.dir(rot), "part", "upper", "open", open));
                placed++;
            } else if (model(x, 1, z, "zcraft_decorations:wc_1", rot)) placed++;
            bway(band, t + t2, cc + 2, t + t2, cc + 2, null);
        }
        // The end screens are turned a quarter from the away facing, as the bed in the aid station
        // is.
        int awayRot = (band.away() + 3) % 4;
        bmodel(band, t, 1, cc + 2, "zcraft_decorations:sfz_fanshuibu", awayRot);
        bmodel(band, t + 4, 1, cc + 2, "zcraft_decorations:sfz_fanshuibu", awayRot);
        bput(band, t + 4, 1, cc, b.b("water_cauldron", "level", "1"));
        bmodel(band, t, 1, cc, "bucket", rot);
        // Success needs at least one toilet; screens and water alone do not count.
        return placed > 0;
    }

    /** Firewood stack under a slab cover, a chopping block and a tyre. */
    private boolean firewood(Band band, int t, int cc, long seed) {
        // Only the back two rows cc+2..cc+3 must be free three high. The chopping block and tyre
        // in front are placed only where free.
        if (!bclear(band, t, cc + 2, t + 4, cc + 3, 1, 3)) return false;
        String wood = b.pick(new String[]{ "oak_log", "spruce_log", "birch_log" }, seed, 1);
        // Logs lie along the band's own axis, 'a' for A-bands and 'd' otherwise.
        BlockState axial = b.log(wood, band.alongA ? 'a' : 'd');
        for (int t2 = 0; t2 < 5; t2++) {
            bset(band, t + t2, 1, cc + 3, axial);
            bset(band, t + t2, 2, cc + 3, axial);
            bset(band, t + t2, 3, cc + 3, b.slab("spruce_slab", false));
            // The inner columns 1..3 get a front log in row cc+2 with chance 0.8 each, so the two
            // end columns have only the back stack.
            if (t2 > 0 && t2 < 4 && b.chance(0.8, seed, t2)) bset(band, t + t2, 1, cc + 2, axial);
        }
        // chopping block in front of the pile
        bput(band, t + 2, 1, cc, b.log("stripped_oak_log", 'y'));
        bmodel(band, t + 4, 1, cc + 1, "zcraft_decorations:sfz_luntai", band.toLane());
        return true;
    }

    /** Supply tarp: crates, some stacked, and a loaded pallet. */
    private boolean supplies(Band band, int t, int cc, long seed) {
        // Tarp as the fit test. Crates fill t+1..t+3 on rows cc+2 and cc+3 except the aisle cell
        // (t+2, cc+2).
        if (!tarp(band, t, cc, 5, 4, b.chance(0.5, seed) ? "olive" : "orange")) return false;
        int rot = band.toLane();
        String[] crates = { "acrate", "doomsday_decoration:acrate_2", "zcraft_decorations:sfz_lvsewuqixiang",
                "plasticbox", "zcraft_decorations:cardbox_1", "woodencrate", "zcraft_decorations:mu_xiang", "carton" };
        for (int t2 = 1; t2 <= 3; t2++) for (int cc2 = 2; cc2 <= 3; cc2++) {
            // The crate roll is keyed to the cell, so the mix differs per cell. Only an acrate on
            // the back row may get a second acrate on top, with chance 0.6.
            if (t2 == 2 && cc2 == 2) continue; // the aisle
            String crate = crates[b.rnd(crates.length, seed, t2, cc2, 2)];
            if (bmodel(band, t + t2, 1, cc + cc2, crate, rot)) {
                if (cc2 == 3 && crate.equals("acrate") && b.chance(0.6, seed, t2, 3))
                    bmodel(band, t + t2, 2, cc + cc2, "acrate", rot);
            }
        }
        // wrapped pallet block, food model as fallback
        BlockState sup = lz("material_pallet", "facing", b.dir(rot), "load", "wrapped");
        if (sup != null) bput(band, t + 3, 1, cc + 1, sup);
        else bmodel(band, t + 3, 1, cc + 1, "zcraft_decorations:foodandwater", rot);
        bway(band, t + 2, cc, t + 2, cc + 2, null);
        return true;
    }

    /** Generator bay: generator, fuel, cable drum and a floodlight. */
    private boolean power(Band band, int t, int cc, long seed) {
        // The bay is three along by four deep, two high.
        if (!bclear(band, t, cc, t + 2, cc + 3, 1, 2)) return false;
        int rot = band.toLane();
        bmodel(band, t + 1, 1, cc + 3, "generator", rot);
        bmodel(band, t, 1, cc + 3, "gastank", rot);
        bmodel(band, t + 2, 1, cc + 3, "oildrum", rot);
        bmodel(band, t + 2, 1, cc + 2, "zcraft_decorations:sfz_youtong", rot);
        // cable drum lies along the band
        BlockState drum = lz("cable_drum", "axis", band.alongA ? b.axisA() : b.axisD());
        if (drum != null) bput(band, t, 1, cc + 2, drum);
        bmodel(band, t + 1, 1, cc, "floodlight", rot);
        return true;
    }

    /** Clothesline five cells along the band. */
    private boolean line(Band band, int t, int cc, long seed) {
        // Posts at t and t+4 on row cc, giving a span of 4. facility() passes cc+2 for "line", so
        // in a camp band the line runs two rows in from the slot's row.
        return clothesLine(band.mapA(t, cc), band.mapD(t, cc),
                band.mapA(t + 4, cc), band.mapD(t + 4, cc), seed);
    }

    /** Common sleeping tarp: bedrolls and packs, aisle kept open. */
    private boolean beds(Band band, int t, int cc, long seed) {
        if (!tarp(band, t, cc, 5, 4, "green")) return false;
        int rot = band.toLane();
        for (int t2 : new int[]{ 0, 1, 3, 4 }) {
            if (b.chance(0.25, seed, t2)) continue;
            if (!bmodel(band, t + t2, 1, cc + 2, "zcraft_decorations:sleepingbag", rot)) continue;
            if (b.chance(0.3, seed, t2, 1)) bmodel(band, t + t2, 1, cc + 1, "knapsack", rot);
        }
        bway(band, t + 2, cc, t + 2, cc + 3, null);
        return true;
    }

    /** Builds the named facility; false if it did not fit. */
    private boolean facility(String kind, Band band, int t, int cc, String stylePal, long seed) {
        // Dispatch by name; an unknown kind returns false, which callers treat like a failed fit.
        switch (kind) {
            case "tent": return tent(band, t, cc, stylePal, seed);
            case "kitchen": return kitchen(band, t, cc, seed);
            case "water": return water(band, t, cc, seed);
            case "aid": return aid(band, t, cc, seed);
            case "latrine": return latrine(band, t, cc, seed);
            case "wood": return firewood(band, t, cc, seed);
            case "supplies": return supplies(band, t, cc, seed);
            case "power": return power(band, t, cc, seed);
            // The clothesline alone is shifted two rows deeper than the slot row.
            case "line": return line(band, t, cc + 2, seed);
            case "beds": return beds(band, t, cc, seed);
            default: return false;
        }
    }

    /** A candidate site on a band. */
    private record Slot(Band band, int start, int row, double dist) {}

    /** Sites along a band with their distance to the anchor. */
    private List<Slot> slots(Band band, int row, int len, int gap, int anchorX, int anchorZ) {
        // Slots are len cells long with gap cells between them, starting at band.start. Distance
        // runs from the slot's middle cell (t+len/2, row+2) to the anchor. With start 1, end 20,
        // len 5 and gap 1 the slots start at 1, 7 and 13; 19 would end at 23, past the band.
        List<Slot> out = new ArrayList<>();
        // A band with fewer than row+4 rows yields no slots.
        if (row + 4 > band.depth) return out;
        for (int t = band.start; t + len - 1 <= band.end; t += len + gap) {
            int mx = band.mapA(t + len / 2, row + 2), mz = band.mapD(t + len / 2, row + 2);
            out.add(new Slot(band, t, row, Math.hypot(mx - anchorX, mz - anchorZ)));
        }
        return out;
    }

    /**
     * Lanes from the gate and the bands of sites beside them. A plot wider than
     * deep gets a cross lane; otherwise one lane runs straight through.
     */
    private List<Band> lanes(int gx, int gw, BlockState path, boolean wide, int rowC) {
        List<Band> out = new ArrayList<>();
        // A plot wider than deep and wider than 16 gets a stem lane from the gate back to a cross
        // lane at z0..z1, which is two rows, or three when D is 28 or more. D 20 puts the cross
        // lane at z 9..10.
        if (D < A && A > 16) {
            int z0 = D / 2 - 1, z1 = z0 + (D >= 28 ? 2 : 1);
            way(gx, 0, gx + gw - 1, z0, path);
            way(1, z0, A - 2, z1, path);
            // Three bands: the front side of the cross lane is split by the stem into 1..gx-1 and
            // gx+gw..A-2, each z0-1 rows deep and facing toward z 0; the back side spans 1..A-2
            // with D-2-z1 rows.
            sides(out, true, z0 - 1, -1, 1, gx - 1, z0 - 1, rowC, wide, path);
            sides(out, true, z0 - 1, -1, gx + gw, A - 2, z0 - 1, rowC, wide, path);
            sides(out, true, z1 + 1, 1, 1, A - 2, D - 2 - z1, rowC, wide, path);
        } else {
            // Otherwise one lane gw wide runs from the gate to D-2, with bands along D on both
            // sides, each reaching from the lane to the plot edge.
            int x0 = gx, x1 = gx + gw - 1;
            way(x0, 0, x1, D - 2, path);
            sides(out, false, x0 - 1, -1, 1, D - 2, x0 - 1, rowC, wide, path);
            sides(out, false, x1 + 1, 1, 1, D - 2, A - 2 - x1, rowC, wide, path);
        }
        return out;
    }

    /** Bands on one side of a lane; a deep side gets a second band behind a path. */
    private void sides(List<Band> out, boolean alongA, int base, int out1, int t0, int t1,
                       int room, int rowC, boolean wide, BlockState path) {
        // No band on a side fewer than five cells long (t1-t0 below 4) or fewer than four rows
        // deep.
        if (t1 - t0 < 4 || room < 4) return;
        // A side too shallow for two bands of rowC rows plus a path gets one band over its whole
        // depth; rowC 5 and room 10 give one band 10 deep.
        if (room < 2 * rowC + 1) {
            out.add(new Band(alongA, base, out1, t0, t1, room));
            return;
        }
        // A deeper side gets a band of rowC rows at the lane, a path gc rows wide along the far
        // edge, and a second band between them whose out points back toward the lane, so its sites
        // open toward the far path. Room 14, rowC 5, wide, base 9, out +1: gc 2, path rows 21..22,
        // first band rows 9..13, second band base 20 with 7 rows from 20 down to 14.
        out.add(new Band(alongA, base, out1, t0, t1, rowC));
        // Wide layouts give the far path 1 or 2 rows, depending on the room left over after two
        // bands; narrow layouts always give 1.
        int gc = wide ? Math.max(1, Math.min(2, room - 2 * rowC)) : 1;
        int glade = base + out1 * (room - 1);
        int g0 = glade - out1 * (gc - 1);
        if (alongA) way(t0, glade, t1, g0, path);
        else way(glade, t0, g0, t1, path);
        int cc = g0 - out1, rest = room - rowC - gc;
        // The second band is added only with at least four rows; otherwise those rows are left as
        // open ground.
        if (rest >= 4) out.add(new Band(alongA, cc, -out1, t0, t1, rest));
    }

    /* --------------------------- wagon fort --------------------------- */

    void wagonFort() {
        // Fort layout: soil, a gate three cells wide, barricade runs with wrecked vehicles on all
        // four sides, a watchtower and facilities on the back band, and on deep plots side bands,
        // a fire ring, a repair corner and gear by the gate. Seeds in the 5000s key each call
        // site's rolls.
        soil(false, 5000);
        BlockState road = stone(false);
        // the gate: three cells wide in the front wall
        int gx = Math.max(5, Math.min(A - 8, A / 2 - 1 + (b.rnd(3, 5001) - 1) * 2));
        // The gate lane runs from the front edge to row 5, three wide, past the front barricade at
        // z 2.
        way(gx, 0, gx + 2, 5, road);
        for (int x = gx; x <= gx + 2; x++) b.way(x, road);
        // barricade runs along all four walls
        wallRun(true, 2, 1, gx - 1, 5010, false, true);
        wallRun(true, 2, gx + 3, A - 2, 5020, true, false);
        wallRun(true, D - 3, 1, A - 2, 5030, false, false);
        // The side walls at x 2 and A-3 run only over z 4..D-5, leaving the corners to the front
        // and back runs.
        wallRun(false, 2, 4, D - 5, 5040, false, false);
        wallRun(false, A - 3, 4, D - 5, 5050, false, false);
        // cones or wire either side of the gate, scattered barriers along the front edge
        for (int x : new int[]{ gx - 1, gx + 3 }) {
            // A cone or wire on each side of the gate on the front edge, one cell outside the
            // lane's three columns.
            model(x, 1, 0, b.chance(0.5, x, 5060) ? "trafficcone" : "zcraft_decorations:sfz_tiesiwang", 0);
        }
        // Along the front edge, outside the gate area, wire or a tyre with chance 0.22 per cell.
        for (int x = 1; x < A - 1; x++) if (x < gx - 1 || x > gx + 3)
            if (b.chance(0.22, x, 5061))
                model(x, 1, 0, b.chance(0.6, x, 5062) ? "zcraft_decorations:sfz_tiesiwang" : "zcraft_decorations:sfz_luntai", 0);

        // Inner yard bounds, inside the barricade runs.
        int z0 = 4, z1 = D - 5;
        int x0 = 4, x1 = A - 5;
        // deep forts also get site bands along both side walls
        boolean twoGrids = z1 - z0 >= 14;
        // Back band along A at z1-4, five rows growing toward the back wall and spanning x0..x1.
        Band wp = new Band(true, z1 - 4, 1, x0, x1, 5);
        String[] tents = { "olive", "green", "blue", "orange" };
        // watchtower at one end of the back band
        boolean workshopWest = b.chance(0.5, 5070);
        lookout(wp, workshopWest ? x0 : x1 - 2, 1);
        // Deep forts plan six facilities on the back band, shallow forts five.
        java.util.List<String> wa = new java.util.ArrayList<>(List.of("tent", "tent", "kitchen", "tent", "supplies", "water"));
        if (!twoGrids) wa = new java.util.ArrayList<>(List.of("tent", "kitchen", "tent", "water", "tent"));
        int workshopClearance = 4;
        int wax = workshopWest ? x0 + workshopClearance : x0;
        int wax1 = workshopWest ? x1 : x1 - workshopClearance;
        int gi = 0;
        for (String f : wa) {
            // Each facility is tried at wax and then one cell further. On success the cursor moves
            // past the five-cell site plus one cell, 6 from wax or 7 from wax+1. A facility that
            // fails both times is dropped and the next one is tried at the same cursor.
            if (wax + 4 > wax1) break;
            // Facilities sit on row 1 of the back band, leaving row 0 toward the yard open.
            if (facility(f, wp, wax, 1, tents[b.rnd(tents.length, gi, 5071)], 5072 + 13 * gi)) wax += 6;
            else if (facility(f, wp, wax + 1, 1, tents[b.rnd(tents.length, gi, 5071)], 5072 + 13 * gi)) wax += 7;
            gi++;
        }
        // junk on the rest of the back band
        for (int qx = wax; qx <= wax1 && qx <= x1; qx++) if (b.chance(0.5, qx, 5073)) junk(wp, qx, 4, qx, 5074);
        // After the run, each remaining back-band cell up to wax1 gets junk with chance 0.5 on the
        // deepest row, row 4.
        if (twoGrids) {
            // Side bands along D at x0+4 and x1-4, their rows growing outward toward the side
            // walls (out -1 for the west one, +1 for the east). Both span z0+4..z1-5 and so stop
            // one row short of the back band at z1-4.
            Band ep = new Band(false, x0 + 4, -1, z0 + 4, z1 - 5, 5);
            Band eh = new Band(false, x1 - 4, 1, z0 + 4, z1 - 5, 5);
            String[] initialEast = { "water", "wood", "tent" };
            String[] eastHemisphere = { "power", "line", "tent" };
            for (int hi = 0; hi < 2; hi++) {
                Band eb = hi == 0 ? ep : eh;
                String[] initialFront = hi == 0 ? initialEast : eastHemisphere;
                int ex = eb.start;
                // Each side tries its three facilities once; a failure moves the cursor one cell
                // and success six.
                for (int gk = 0; gk < initialFront.length && ex + 4 <= eb.end; gk++) {
                    if (facility(initialFront[gk], eb, ex, 1, tents[b.rnd(tents.length, hi, gk, 5080)], 5081 + 17 * gk + hi)) ex += 6; else ex += 1;
                }
            }
            // The fire ring is centred across the plot and one row behind the middle of the side
            // bands.
            int fx = A / 2, fz = (z0 + 4 + (z1 - 5)) / 2 + 1;
            // Only the middle column of the gate lane is extended from row 5 to four rows short of
            // the fire.
            way(gx + 1, 5, gx + 1, fz - 4, road); // path from the gate to the fire
            // Radius 3, open toward facing 0.
            fire(fx, fz, 3, 0, 5090);
            model(fx - 5, 1, fz + 3, "picnic_bench", 1);
            BlockState rack = lz("bbq_grill", "facing", b.dir(3), "lit", "false",
                    "signal_fire", "false", "waterlogged", "false");
            if (rack == null || !put(fx + 4, 1, fz - 3, rack))
                model(fx + 4, 1, fz - 3, "grill", 3);
            // repair corner beside a wreck
            if (vehicle(fx + 5, fz - 1, 0, 5096)) {
                // The toolbox, tyre and gas tank go in only when the wreck was placed.
                model(fx + 5, 1, fz - 3, "toolbox", 2);
                model(fx + 6, 1, fz - 3, "zcraft_decorations:sfz_luntai", 0);
                model(fx + 4, 1, fz + 4, "gastank", 0);
            }
            // fire barrel with two seats
            int bx = x0 + 6, bz = z0 + 7;
            // The two seats flank the fire barrel and face it, and are placed only when the barrel
            // fits.
            if (model(bx, 1, bz, "zcraft_decorations:fierbarrol_1", 0)) {
                seat(bx - 1, bz, 1, 5097);
                seat(bx + 1, bz, 3, 5098);
            }
            // A four-cell clothesline along the front row of the yard, near the west side.
            clothesLine(x0 + 5, z0 + 4, x0 + 9, z0 + 4, 5099);
            // gear parked inside the gate
            model(gx - 2, 1, 6, "motorcycle", 0);
            // Each item is a separate model call and is skipped where it does not fit.
            model(gx - 5, 1, 6, "woodenpallets", 0);
            model(gx + 3, 1, 6, "plasticchair", 3);
            model(gx + 4, 1, 5, "spotlight", 0);
            model(gx + 5, 1, 5, "zcraft_decorations:sfz_lvsewuqixiang", 0);
        } else {
            // fire barrel with seats beside the gate lane
            int fx = gx > A / 2 ? gx - 6 : gx + 8, fz = 6;
            // The barrel goes six cells left of the gate when the gate is right of the middle,
            // otherwise eight to the right; three seats face it from three sides only when it was
            // placed.
            if (model(fx, 1, fz, "zcraft_decorations:fierbarrol_1", 0)) {
                seat(fx - 1, fz, 1, 5091);
                seat(fx + 1, fz, 3, 5092);
                seat(fx, fz - 1, 2, 5093);
            }
            // clothesline along the front, shorter if the long one does not fit
            int lx = gx > A / 2 ? gx + 4 : x0 + 1;
            // The clothesline first tries a span of 5 on the front row, then a span of 4 one row
            // back.
            if (!clothesLine(lx, z0, lx + 5, z0, 5094))
                clothesLine(lx, z0 + 1, lx + 4, z0 + 1, 5094);
            // The water tank, basket and generator go in the corner on the side away from the
            // gate.
            model(gx > A / 2 ? x0 + 1 : x1 - 1, 1, z0 + 1, "zcraft_decorations:shui_xiang_1", 2);
            model(gx > A / 2 ? x0 + 1 : x1 - 1, 1, z0 + 2, "zcraft_decorations:sfz_zhuangmanshuilanzi", 2);
            model(gx > A / 2 ? x0 + 2 : x1 - 2, 1, z0, "generator", 2);
        }
        // freight along the side edges
        String[] freight = {"oildrum", "zcraft_decorations:sfz_luntai", "woodencrate", "acrate", "trashbag",
                "zcraft_decorations:sfz_youtong", "plasticbox", "gastank",
                "zcraft_decorations:cardbox_1", "bucket" };
        // Each cell on the two side lines x0 and x1 gets freight with chance 0.45, facing inward
        // by side; models that do not fit are skipped.
        for (int z = z0; z <= z1; z++)
            for (int x : new int[]{ x0, x1 }) if (b.chance(0.45, x, z, 5120))
                model(x, 1, z, freight[b.rnd(freight.length, x, z, 5121)], x == x0 ? 1 : 3);
        // freight along the front edge, gate kept open
        for (int x = x0 + 1; x < x1; x++)
            if ((x < gx - 1 || x > gx + 3) && b.chance(0.45, x, 5122))
                model(x, 1, z0, freight[b.rnd(freight.length, x, 5123)], 2);
    }

    /** One random piece of junk on a band cell. */
    private void junk(Band band, int t, int cc, int variety, long seed) {
        // Seven junk kinds, picked by a roll keyed on variety and seed and faced toward the lane.
        String[] freight = {"oildrum", "woodencrate", "zcraft_decorations:sfz_luntai",
                "bucket", "gastank", "acrate", "trashbag"};
        bmodel(band, t, 1, cc, freight[b.rnd(freight.length, variety, seed)], band.toLane());
    }

    /**
     * Barricade run over {@code from..to} at cross coordinate {@code c}: barricade
     * segments with wrecked vehicles in six-cell gaps between them; spare cells pad
     * the first or last segment when asked, the rest fall on random segments.
     */
    private void wallRun(boolean alongA, int c, int from, int to, long seed, boolean padFront,
                         boolean padBack) {
        // Lays one barricade line from from to to at cross coordinate c; an empty or reversed
        // range does nothing.
        int len = to - from + 1;
        if (len <= 0) return;
        // n is the number of six-cell vehicle gaps, with single barricade cells between gaps. len
        // 20 gives n = 3 and spare 20-18-2 = 0; len 13 gives n = 2 and spare 0; len 6 gives one
        // gap and two empty end segments.
        int n = (len + 1) / 7;          // vehicle gaps: six cells each, one barricade cell between
        if (n == 0 && len >= 6) n = 1;
        int[] segs = new int[n + 1];
        for (int i = 1; i < n; i++) segs[i] = 1;
        // Cells left after the gaps and the single cells between them. With no gap (len 5 or less)
        // everything is spare and ends up in the only segment.
        int spare = len - 6 * n - Math.max(0, n - 1);
        if (padFront && spare > 0) { segs[0]++; spare--; }
        if (padBack && spare > 0) { segs[n]++; spare--; }
        // The remaining spare cells each go to a segment picked by a roll, so segment lengths vary
        // along the run.
        for (int k = 0; k < spare; k++) segs[b.rnd(n + 1, seed, k, 5100)]++;
        int z = from;
        // Walks the run in order: a barricade segment, then a six-cell gap holding a vehicle, or
        // barricades when no vehicle fits; the cursor always moves 6 past a gap.
        for (int i = 0; i <= n; i++) {
            if (segs[i] > 0) plug(alongA, c, z, z + segs[i] - 1, seed + i);
            z += segs[i];
            if (i >= n) continue;
            // A run along A faces its vehicles 1 or 3, a run along D faces them 2 or 0, picked by
            // a roll per gap.
            int rot = alongA ? (b.chance(0.5, seed, i, 5101) ? 1 : 3)
                    : (b.chance(0.5, seed, i, 5101) ? 2 : 0);
            // The front half is anchored at gap start+4 for facings 1 and 2 and at start+1 for the
            // others, with the back half three cells behind it.
            int g = rot == 1 || rot == 2 ? z + 4 : z + 1;  // vehicle anchor inside the gap
            // Arguments are swapped for runs along D so that z is always the position along the
            // run.
            if (alongA ? vehicle(g, c, rot, seed * 7 + i) : vehicle(c, g, rot, seed * 7 + i)) { z += 6; continue; }
            plug(alongA, c, z, z + 5, seed + 50 + i); // no vehicle fits: barricades instead
            z += 6;
        }
    }

    /**
     * Fills cells {@code z0..z1} of a wall run with barricade models (pallets,
     * roadblocks, sandbags, tyres, drums), with a tyre or drum beside the run now
     * and then.
     */
    private void plug(boolean alongA, int c, int z0, int z1, long seed) {
        // Fills cells z0..z1 of a run one piece at a time: a three-cell pallet or roadblock
        // anchored at its middle cell, a two-cell barrier, or one cell of a stacked type, each
        // chosen by rolls and room left.
        int z = z0;
        while (z <= z1) {
            int rem = z1 - z + 1;
            // v decides the wide pieces: 0..1 pallets, 2 roadblock, 3..4 two-cell barrier. A
            // failed wide model falls through to the next option and finally to a single cell.
            int v = b.rnd(8, z, c, seed, 5110);
            // Plot cell of the current run position; runs along A use z as x and c as z.
            int cx = alongA ? z : c, cz = alongA ? c : z;
            int rot = alongA ? 0 : 1;
            // The three-cell pieces anchor at z+1 so their footprint covers z..z+2.
            if (rem >= 3 && v < 2 && model(alongA ? z + 1 : c, 1, alongA ? c : z + 1, "woodenpallets", b.rnd(4, z, seed, 5111))) { z += 3; continue; }
            if (rem >= 3 && v == 2 && model(alongA ? z + 1 : c, 1, alongA ? c : z + 1, "zcraft_decorations:lu_zhang_2", rot)) { z += 3; continue; }
            if (rem >= 2 && v < 5 && model(cx, 1, cz, "zcraft_decorations:sfz_luzhang", rot)) { z += 2; continue; }
            // A second roll picks the single-cell type. The top piece goes in only when the bottom
            // one was placed, and in case 2 the wire needs the fallback sandbag.
            switch (b.rnd(4, z, c, seed, 5113)) {
                case 0: if (model(cx, 1, cz, "sandbag_2", rot)) model(cx, 2, cz, "sandbag_2", rot); break; // sandbag run
                case 1: if (model(cx, 1, cz, "zcraft_decorations:sfz_luntai", rot)) model(cx, 2, cz, "zcraft_decorations:sfz_luntai", rot); break; // double tyre wall
                case 2:
                    if (!model(cx, 1, cz, "zcraft_decorations:sfz_xiao_sha_qiang", rot)) // small sandbag wall
                        if (model(cx, 1, cz, "sandbag_2", rot)) model(cx, 2, cz, "zcraft_decorations:sfz_tiesiwang", rot);
                    break;
                default: if (model(cx, 1, cz, "oildrum", rot)) model(cx, 2, cz, "oildrum", rot);
            }
            // a prop beside the run, on the inner side
            int px = alongA ? z : (c < A / 2 ? c - 1 : c + 1);
            int pz = alongA ? (c < D / 2 ? c - 1 : c + 1) : z;
            if (b.chance(0.5, z, seed, 5114))
                model(px, 1, pz, b.chance(0.5, z, seed, 5115) ? "zcraft_decorations:sfz_luntai" : "oildrum", rot);
            // Props and single pieces advance one cell; wide pieces skipped past the advance with
            // continue above.
            z++;
        }
    }

    /** Watchtower: four log legs, plank deck at {@code y 4}, fence rail with a
     *  spotlight, and a ladder on the lane side. */
    private boolean lookout(Band band, int t, int cc) {
        // The tower takes columns t..t+2 on rows cc+1..cc+3, and the ladder column at row cc must
        // also be free. Both are checked six high so the deck at y 4 and the rail and spotlight at
        // y 5 fit.
        if (!bclear(band, t, cc + 1, t + 2, cc + 3, 1, 6)) return false;
        if (!bclear(band, t, cc, t, cc, 1, 6)) return false;
        int rot = band.toLane();
        BlockState log = b.log("stripped_spruce_log", 'y');
        BlockState deck = b.b("spruce_planks");
        BlockState rail = b.b("spruce_fence");
        // Log legs at the four corners of the 3x3 deck, y 1..3.
        for (int[] p : new int[][]{ { 0, 1 }, { 2, 1 }, { 0, 3 }, { 2, 3 } })
            for (int y = 1; y <= 3; y++) bset(band, t + p[0], y, cc + p[1], log);
        // Plank deck at y 4 over the full 3x3.
        for (int x = 0; x < 3; x++) for (int z = 1; z <= 3; z++) bset(band, t + x, 4, cc + z, deck);
        // rail round the deck
        for (int x = 0; x < 3; x++) for (int z = 1; z <= 3; z++) {
            // The rail skips the deck centre and the cell above the ladder; the middle of the back
            // row takes a spotlight, or a fence if it does not fit.
            if (x == 1 && z == 2) continue; // deck centre
            if (x == 0 && z == 1) continue; // opening above the ladder
            if (x == 1 && z == 3) {
                // spotlight on the rail, fence if it does not fit
                if (!bmodel(band, t + 1, 5, cc + 3, "spotlight", rot)) bset(band, t + 1, 5, cc + 3, rail);
                continue;
            }
            bset(band, t + x, 5, cc + z, rail);
        }
        // ladder up to the deck
        BlockState ladder = b.b("ladder", "facing", b.dir(rot), "waterlogged", "false");
        // The ladder climbs y 1..4 on row cc, facing the lane, against the deck's front edge.
        for (int y = 1; y <= 4; y++) bset(band, t, y, cc, ladder);
        // The ladder foot is tagged with code 2 in the builder.
        b.tag(band.mapA(t, cc), 1, band.mapD(t, cc), (byte) 2);
        // The cell in front of the ladder foot is kept free when the band has a row there.
        if (cc >= 1) bway(band, t, cc - 1, t, cc - 1, null); // keep the ladder foot free
        bmodel(band, t + 1, 1, cc + 2, "acrate", rot);
        bmodel(band, t + 1, 1, cc + 3, "zcraft_decorations:sfz_youtong", rot);
        return true;
    }

    /**
     * Camp layout: sandbag wall round the plot with a gate, a notice board, lanes with bands of
     * five-cell sites, facilities planned by distance from the gate, lamps and junk between sites,
     * and fillers at band ends.
     */
    void camp() {
        soil(false, 5200);
        BlockState road = stone(false);
        // Plots 16 or less wide get a two-cell gate, wider plots three; gx centres it.
        int gw = A <= 16 ? 2 : 3;
        int gx = A / 2 - gw / 2;
        // Front and back walls, with the gate cells on the front left open; the cells beside the
        // gate are marked as posts.
        for (int x = 0; x < A; x++) {
            if (x < gx || x >= gx + gw) {       // gate posts beside the opening
                boolean post = (x == gx - 1) || (x == gx + gw);
                wallCell(x, 0, post, 0, 5201);
                wallCell(x, D - 1, false, 0, 5202);
            }
        }
        // Side walls cover z 1..D-2 facing 1; the front and back loops already cover the corners.
        for (int z = 1; z < D - 1; z++) { wallCell(0, z, false, 1, 5203); wallCell(A - 1, z, false, 1, 5204); }
        for (int x = gx; x < gx + gw; x++) b.way(x, road);
        // notice board on one side of the gate, the other side if it does not fit
        boolean leftFirst = b.chance(0.5, 5205);
        // The board tries one gate side picked by a roll, and the other side if that fails.
        if (leftFirst ? !board(gx - 1, 2, 1) : !board(gx + gw, 2, 3)) board(leftFirst ? gx + gw : gx - 1, 2, leftFirst ? 3 : 1);

        // sites along the lanes, nearest the gate first
        List<Band> bands = lanes(gx, gw, road, false, 5);
        List<Slot> slots = new ArrayList<>();
        // Slots start on row 1, five long with a one-cell gap, measured from (A/2, 0), the middle
        // of the front edge.
        for (Band band : bands) slots.addAll(slots(band, 1, 5, 1, A / 2, 0));
        // Sorted nearest first, so a slot's index in the plan ranks its distance from the gate.
        slots.sort((p, q) -> Double.compare(p.dist(), q.dist()));

        // The plan holds one entry per slot; null means a tent.
        int n = slots.size();
        String[] plan = new String[n];
        // Fixed spots by rank: latrine farthest, kitchen at n/2, aid nearest; the rest go through
        // pickFree near a preferred rank and skip taken spots, so order matters. n = 6 gives aid
        // 0, kitchen 3, water 4, latrine 5, tents at 1 and 2.
        if (n >= 3) plan[n - 1] = "latrine";      // farthest from the gate
        if (n >= 2) plan[n / 2] = "kitchen";      // mid-camp
        if (n >= 6) plan[0] = "aid";              // nearest the gate
        if (n >= 5) plan[pickFree(plan, n / 2 + 1)] = "water";
        if (n >= 8) plan[pickFree(plan, n * 3 / 4)] = "wood";
        if (n >= 10) plan[pickFree(plan, n / 4)] = "supplies";
        if (n >= 12) plan[pickFree(plan, n * 2 / 3)] = "power";
        if (n >= 14) plan[pickFree(plan, n / 3)] = "beds";
        // Desert camps draw tent palettes from a pool without green.
        String[] palPool = role.equals("DESERT") ? new String[]{"olive", "orange", "olive", "blue"}
                : new String[]{"olive", "green", "olive", "blue", "orange"};
        for (int i = 0; i < n; i++) {
            Slot s = slots.get(i);
            String f = plan[i] == null ? "tent" : plan[i];
            // The palette roll is keyed to the slot's start and band base.
            String pal = palPool[b.rnd(palPool.length, s.start(), s.band().base, 5207)];
            // A facility that does not fit is replaced by a tent at the same slot; a tent that
            // fails is not retried.
            if (!facility(f, s.band(), s.start(), s.row(), pal, 5210 + 31 * i))
                if (!f.equals("tent")) tent(s.band(), s.start(), s.row(), pal, 5211 + 31 * i); // a tent where the facility did not fit
            // a lamp or some junk between the sites
            if (i % 2 == 0) lamp(s.band().mapA(s.start() + 5, 0), s.band().mapD(s.start() + 5, 0));
            else if (b.chance(0.6, i, 5212)) junk(s.band(), s.start() + 5, s.row() + 3, i, 5213);
        }
        // band ends too short for a site: fire barrel, water tank, junk
        for (Band band : bands) {
            // Start of the leftover past the last whole six-cell step. With start 1 and end 20,
            // 20/6*6 = 18, so cells 19..20 are filler.
            int from = band.start + (band.end - band.start + 1) / 6 * 6;
            for (int t = from; t <= band.end; t++) {
                // First filler cell tries a fire barrel on row 1, the second a water tank on row
                // 3; otherwise or if they fail, junk with chance 0.6 on row 3 or the band's last
                // row.
                if (t == from && model(band.mapA(t, 1), 1, band.mapD(t, 1), "zcraft_decorations:fierbarrol_1", band.toLane())) continue;
                if (t == from + 1 && model(band.mapA(t, 3), 1, band.mapD(t, 3), "zcraft_decorations:shui_xiang_1", band.toLane())) continue;
                if (b.chance(0.6, t, band.base, 5214)) junk(band, t, Math.min(band.depth - 1, 3), t, 5215);
            }
        }
    }

    /**
     * Scans forward from prefer, wrapping round, for the first null entry. When every entry is
     * taken it returns prefer, and the caller overwrites that entry.
     */
    private static int pickFree(String[] plan, int prefer) {
        for (int k = 0; k < plan.length; k++) {
            int i = (prefer + k) % plan.length;
            if (plan[i] == null) return i;
        }
        return prefer;
    }

    /**
     * Corners are the four plot-corner cells; with posts they first try the small sandbag wall.
     */
    private void wallCell(int x, int z, boolean postSite, int axisRot, long seed) {
        boolean corner = (x == 0 || x == A - 1) && (z == 0 || z == D - 1);
        // small sandbag walls at corners and gate posts, sandbags elsewhere
        if (postSite || corner) {
            // If the small wall fits, the cell is done with nothing on top.
            if (model(x, 1, z, "zcraft_decorations:sfz_xiao_sha_qiang", axisRot)) return;
        }
        // If the base sandbag does not fit, the cell stays bare.
        if (!model(x, 1, z, "sandbag_2", axisRot)) return;
        boolean sideWall = x == 0 || x == A - 1;
        // A quarter of cells get a second sandbag. Only when that roll fails can side-wall cells
        // get wire, rolled per 3x3 block so wire comes in runs.
        if (b.chance(0.25, x, z, seed)) { model(x, 2, z, "sandbag_2", axisRot); return; }
        // wire on top only along the side walls
        if (sideWall && b.chance(0.2, x / 3, z / 3, seed + 1))
            model(x, 2, z, "zcraft_decorations:sfz_tiesiwang", axisRot);
    }

    /**
     * Tent site: leaf hedge round the edge, a barrier gate with board and bins, wide lanes with
     * six-cell slots of tent pitches, a wash house farthest from the gate, a fire ring mid-site,
     * picnic spots, a clothesline and lamps at band ends.
     */
    void tentPlace() {
        soil(true, 5600);
        BlockState road = stone(true);
        // Gate width and position as in camp().
        int gw = A <= 16 ? 2 : 3;
        int gx = A / 2 - gw / 2;

        // barrier, notice board and bins at the gate
        b.barrier(gx - 1, 1, 0, 1, gw - 1);
        // The board stands west of the gate on the front edge, facing 0, with bins east of it.
        board(gx - 2, 0, 0);
        model(gx + gw, 1, 0, "trashcan_2", 0);
        model(gx + gw + 1, 1, 0, "trashcan_2", 0);

        // leaf hedge around the site
        String hedge = role.equals("SNOW") ? "spruce_leaves"
                : (role.equals("DESERT") ? "azalea_leaves" : "oak_leaves");
        // Front hedge except the gate cells, back hedge full width, side hedges between.
        for (int x = 0; x < A; x++) { if (x < gx || x >= gx + gw) hedge(x, 0, hedge); hedge(x, D - 1, hedge); }
        for (int z = 1; z < D - 1; z++) { hedge(0, z, hedge); hedge(A - 1, z, hedge); }
        for (int x = gx; x < gx + gw; x++) b.way(x, road);

        // Wide lanes with six-row bands.
        List<Band> bands = lanes(gx, gw, road, true, 6);
        List<Slot> slots = new ArrayList<>();
        // Slots start on row 0, six long with no gap, and only from bands at least six deep, since
        // the pitch needs rows 0..5.
        for (Band band : bands) for (Slot s : slots(band, 0, 6, 0, A / 2, 0))
            if (band.depth >= 6) slots.add(s);
        slots.sort((p, q) -> Double.compare(p.dist(), q.dist()));

        // Plan by distance rank as in camp(), with different kinds; null entries become pitches.
        int n = slots.size();
        String[] plan = new String[n];
        if (n >= 3) plan[n - 1] = "wash";       // farthest from the gate
        if (n >= 2) plan[n / 2] = "fire";       // mid-site
        if (n >= 5) plan[pickFree(plan, n / 4)] = "picnic";
        if (n >= 7) plan[pickFree(plan, n * 3 / 4)] = "line";
        if (n >= 10) plan[pickFree(plan, n / 3)] = "picnic";
        String[] palPool = {"green", "orange", "blue", "olive", "orange", "blue"};
        for (int i = 0; i < n; i++) {
            Slot s = slots.get(i);
            Band band = s.band();
            // Unplanned slots become empty pitches with chance 0.22 (keyed to slot start and band
            // base), otherwise tent pitches.
            String f = plan[i] == null ? (b.chance(0.22, s.start(), band.base, 5655) ? "empty" : "pitch") : plan[i];
            boolean done = switch (f) {
                case "empty" -> emptyPitch(band, s.start(), 5656 + i);
                case "wash" -> washHouse(band, s.start(), 5610 + i);
                // The fire sits at t+2 on row 3 with radius 2, open toward the lane.
                case "fire" -> fire(band.mapA(s.start() + 2, 3), band.mapD(s.start() + 2, 3), 2,
                        band.toLane(), 5620 + i);
                case "picnic" -> picnic(band, s.start(), 5630 + i);
                // The clothesline runs on row 3. Because of the &&, a line whose bin does not fit
                // counts as not done and the slot goes on to try a pitch even though the line
                // stands.
                case "line" -> line(band, s.start(), 3, 5640 + i) // with a bin beside it
                        && bmodel(band, s.start() + 5, 1, 1, "trashcan", band.toLane());
                default -> false;
            };
            // Any kind that did not succeed, including "pitch" itself, ends in a tent pitch
            // attempt.
            if (!done) pitch(band, s.start(), palPool[b.rnd(palPool.length, s.start(), band.base, 5650)], 5660 + 7 * i);
        }
        // a lamp at the end of some bands
        for (Band band : bands) {
            // About half the bands, keyed to their end and base, get a lamp on row 0 at their last
            // cell.
            int t = band.end;
            if (!b.chance(0.5, t, band.base, 5670)) continue;
            lamp(band.mapA(t, 0), band.mapD(t, 0));
        }
    }

    private void hedge(int x, int z, String id) {
        if (!b.free(x, 1, z)) return; // occupied cells stay as they are
        b.set(x, 1, z, b.b(id, "persistent", "true")); // persistent against leaf decay
    }

    /** A tent pitch with a leaf edge and one of three setups in front. */
    private boolean pitch(Band band, int t, String palette, long seed) {
        // The pitch puts a tent on rows 2..5, a leaf edge at t+5, and one setup on rows 0..1 in
        // front.
        int rot = band.toLane();
        // No tent means no pitch at all, so the setups are never placed without a tent.
        if (!tent(band, t, 2, palette, seed)) return false;
        // The leaf edge runs along t+5 on rows 2 up to 5, capped by the band's last row, each leaf
        // with chance 0.85.
        for (int cc = 2; cc <= Math.min(5, band.depth - 1); cc++) if (b.chance(0.85, t, cc, seed))
            bput(band, t + 5, 1, cc, b.b(role.equals("SNOW") ? "spruce_leaves" : "oak_leaves", "persistent", "true"));
        // Setup roll over 4: 0 or 1 is the grill with two seats, 2 the table, and anything else
        // the broken chair set.
        switch (b.rnd(4, seed, 5680)) {
            case 0: case 1: { // grill with two seats
                BlockState hp = lz("bbq_grill", "facing", b.dir(rot), "lit", "false",
                        "signal_fire", "false", "waterlogged", "false");
                // The grill block goes in front of the tent at t+1, with the grill model as
                // fallback.
                if (hp == null || !bput(band, t + 1, 1, 1, hp)) bmodel(band, t + 1, 1, 1, "grill", rot);
                seat(band.mapA(t, 1), band.mapD(t, 1), band.plusS(), seed + 1);
                seat(band.mapA(t + 3, 1), band.mapD(t + 3, 1), band.minusS(), seed + 2);
                break;
            }
            // The chair only joins a table that was placed; the box and seat go in either way.
            case 2: { // table with chair
                if (bmodel(band, t + 3, 1, 1, "table", rot)) {
                    bmodel(band, t + 4, 1, 1, "plasticchair", band.minusS());
                    if (b.chance(0.5, seed, 3)) bmodel(band, t + 3, 2, 1, "zcraft_decorations:foodandwater", rot);
                }
                bmodel(band, t, 1, 1, "plasticbox", rot);
                seat(band.mapA(t + 1, 1), band.mapD(t + 1, 1), rot, seed + 4);
                break;
            }
            // The cold campfire faces the lane; the backpack goes on row 0.
            default: // broken chair, backpack, cold campfire
                bmodel(band, t + 3, 1, 1, "zcraft_decorations:broken_chair_1", b.rnd(4, seed, 5));
                bmodel(band, t + 1, 1, 0, "zcraft_decorations:sfz_dengshanbao", rot);
                bput(band, t + 4, 1, 1, b.b("campfire", "lit", "false", "facing", b.dir(rot),
                        "signal_fire", "false", "waterlogged", "false"));
                break;
        }
        return true;
    }

    /** Abandoned pitch: dirt patches, a cold campfire and one leftover item. */
    private boolean emptyPitch(Band band, int t, long seed) {
        // The whole five-by-five area, rows 1..5, must be free two high; rows 2..5 are then
        // roughed up with coarse dirt at chance 0.7 per cell.
        if (!bclear(band, t, 1, t + 4, 5, 1, 2)) return false;
        for (int tt = 0; tt < 5; tt++) for (int cc = 2; cc <= 5; cc++) if (b.chance(0.7, t + tt, cc, seed))
            b.ground(band.mapA(t + tt, cc), band.mapD(t + tt, cc), b.b("coarse_dirt"));
        // The cold campfire stands on a gravel cell at t+1, row 1.
        int fx = band.mapA(t + 1, 1), fz = band.mapD(t + 1, 1);
        b.ground(fx, fz, b.b("gravel"));
        put(fx, 1, fz, b.b("campfire", "lit", "false", "facing", b.dir(band.toLane()),
                "signal_fire", "false", "waterlogged", "false"));
        // Roll over 3: 0 bedroll, 1 clothes on the ground, anything else a seat.
        switch (b.rnd(3, seed, 1)) {
            case 0 -> bmodel(band, t + 2, 1, 3, "zcraft_decorations:sleepingbag", band.toLane()); // bedroll
            case 1 -> bmodel(band, t + 3, 1, 4, "zcraft_decorations:sfz_dimiandeyifu", band.toLane()); // clothes on the ground
            default -> seat(band.mapA(t + 2, 1), band.mapD(t + 2, 1), band.minusS(), seed + 2);
        }
        // The same leaf edge as a full pitch.
        for (int cc = 2; cc <= Math.min(5, band.depth - 1); cc++) if (b.chance(0.85, t, cc, seed))
            bput(band, t + 5, 1, cc, b.b(role.equals("SNOW") ? "spruce_leaves" : "oak_leaves", "persistent", "true"));
        return true;
    }

    /** Wash house hut with toilet and washbasin, a poster and water outside. */
    private boolean washHouse(Band band, int t, long seed) {
        // Rows 1..4 over five cells, four high, are checked inside the band; hut() runs its own
        // check on the same area.
        if (!bclear(band, t, 1, t + 4, 4, 1, 4)) return false;
        int rot = band.toLane();
        // Desert wash houses use smooth sandstone; elsewhere white concrete or terracotta by a
        // roll.
        String wall = role.equals("DESERT") ? "smooth_sandstone"
                : (b.chance(0.5, seed) ? "white_concrete" : "white_terracotta");
        // The band corners are mapped to plot cells and ordered into min and max, since out may be
        // negative.
        int ax = band.mapA(t, 1), az = band.mapD(t, 1);
        int bx = band.mapA(t + 4, 4), bz = band.mapD(t + 4, 4);
        // The door faces the lane, so it opens toward row 0.
        if (!hut(Math.min(ax, bx), Math.min(az, bz), Math.max(ax, bx), Math.max(az, bz),
                rot, wall, b.chance(0.5, seed, 1), seed)) return false;
        bmodel(band, t + 1, 1, 3, "zcraft_decorations:toilet_1", rot);
        if (!bmodel(band, t + 3, 1, 3, "washbasin", rot))
            bmodel(band, t + 3, 1, 3, "zcraft_decorations:washbasin", rot);
        // The poster goes outside on row 0 at y 2.
        b.poster(band.mapA(t + 1, 0), 2, band.mapD(t + 1, 0), rot, 5, seed);
        bput(band, t + 4, 1, 0, b.b("water_cauldron", "level", "2"));
        bmodel(band, t, 1, 0, "bucket", rot);
        return true;
    }

    /* --------------------------- farmyard --------------------------- */

    void farmyard() {
        // Farmyard: entrance lane from the front, a partly paved yard band across the plot, barn
        // in a back corner with a paddock beside it, field and front yard on either side of the
        // lane. east picks which side the barn and front yard take.
        soil(true, 5400);
        BlockState road = stone(true);
        // Deep plots (D of 28 or more) get a yard band farther back and larger features.
        boolean split = D >= 28;
        boolean east = b.chance(0.5, 5401);
        // The entrance lane is three wide around A/2.
        int x0 = A / 2 - 1, x1 = A / 2 + 1;
        // The yard band covers rows 14..19 on deep plots, otherwise rows 6..7.
        int yz0 = split ? 14 : 6, yz1 = split ? 19 : 7;
        // entrance lane from the gate to the yard band
        way(x0, 0, x1, yz0 - 1, road);
        // Front cells of the lane columns are passed to b.way.
        for (int x = x0; x <= x1; x++) b.way(x, road);
        // yard band across the plot, partly paved
        for (int x = 1; x < A - 1; x++) for (int z = yz0; z <= yz1; z++)
            if (b.chance(0.6, x, z, 5402)) b.ground(x, z, road);
        BlockState fence = b.b(b.pal().fence());
        // Front fence on row 0 except the lane columns, with a lantern on top of the post just
        // west of the lane.
        for (int x = 0; x < A; x++) if (x < x0 || x > x1) put(x, 1, 0, fence);
        put(x0 - 1, 2, 0, b.b("lantern", "hanging", "false"));
        // Barn width is half the plot less 3, at most 14 (A 24 gives 9); depth is 9 on deep plots,
        // else 7.
        int bw = Math.min(A / 2 - 3, 14), bd = split ? 9 : 7;
        // The barn sits against the east side (ending at x A-3) or the west side (starting at x
        // 1), its back at D-2.
        int bx0 = east ? A - 2 - bw : 1, bx1 = bx0 + bw - 1;
        int bz1 = D - 2, bz0 = bz1 - bd + 1;
        barn(bx0, bx1, bz0, bz1);
        // The paddock fills the back strip beside the barn, from two rows behind the yard band to
        // D-2, with a two-cell gap from the barn.
        paddock(east ? 1 : bx1 + 3, yz1 + 2,
                east ? bx0 - 3 : A - 2, D - 2, split, east);
        // The field is in front of the yard band on the barn's side of the lane, the front yard on
        // the other side.
        field(east ? x1 + 2 : 1, 2, east ? A - 2 : x0 - 2, yz0 - 2);
        frontYard(east ? 1 : x1 + 2, east ? x0 - 2 : A - 2, 1, yz0 - 1, east);
        yard(yz0, yz1, x0, x1, east);
    }

    /**
     * Barn: plank walls with log corners, open toward the yard, gable roof of
     * dark oak stairs, hay along the back wall, workbench, cart and storage.
     */
    private void barn(int xa, int xb, int z0, int z1) {
        // h is the barn depth. The check includes one extra column on each side for the roof
        // overhang.
        int h = z1 - z0 + 1;
        if (!clear(xa - 1, z0, xb + 1, z1, 1, 4)) return;
        for (int x = xa; x <= xb; x++) for (int z = z0; z <= z1; z++) {
            b.ground(x, z, b.b("packed_mud"));
            boolean wall = x == xb || z == z1 || x == xa; // the z0 side stays open
            // Walls rise to y 4 on the back and both sides; the front row z0 stays open apart from
            // the corner logs, the beam and the middle post.
            for (int y = 1; y <= 4; y++) if (wall && z != z0) b.set(x, y, z, b.b("spruce_planks"));
            if ((x == xa || x == xb) && (z == z0 || z == z1))
                for (int y = 1; y <= 4; y++) b.set(x, y, z, b.log("spruce_log", 'y'));
        }
        for (int x = xa + 1; x < xb; x++) b.set(x, 4, z0, b.log("stripped_spruce_log", 'a')); // beam over the opening
        // post in the middle of the opening
        for (int y = 1; y <= 3; y++) b.set((xa + xb) / 2, y, z0, b.log("spruce_log", 'y'));
        // gable walls and stair roof
        for (int x = xa + 1; x < xb; x++) { b.set(x, 5, z0, b.b("spruce_planks")); b.set(x, 5, z1, b.b("spruce_planks")); }
        for (int z = z0; z <= z1; z++) {
            // dz grows by one per row from each end toward the middle, so the side walls rise as a
            // gable; depth 7 gives heights above y 4 of 1, 2, 3, 4, 3, 2, 1.
            int dz = Math.min(z - (z0 - 1), z1 + 1 - z);
            for (int y = 5; y < 5 + dz; y++) { b.set(xa, y, z, b.b("spruce_planks")); b.set(xb, y, z, b.b("spruce_planks")); }
        }
        // Stair rows climb one step per row from z0-1 and z1+1 toward the middle, overhanging one
        // column on each side. For odd depths the apex row is capped with planks; depth 7 puts it
        // at z0+3, y 8.
        for (int k = 0; k <= h / 2; k++) for (int x = xa - 1; x <= xb + 1; x++) {
            b.set(x, 5 + k, z0 - 1 + k, b.stairs("dark_oak_stairs", 2, false));
            b.set(x, 5 + k, z1 + 1 - k, b.stairs("dark_oak_stairs", 0, false));
        }
        if (h % 2 == 1) for (int x = xa - 1; x <= xb + 1; x++) b.set(x, 5 + h / 2, z0 + h / 2, b.b("dark_oak_planks"));
        // side windows
        b.set(xa, 2, (z0 + z1) / 2 + 1, b.b("glass_pane"));
        b.set(xb, 2, (z0 + z1) / 2 + 1, b.b("glass_pane"));
        // central aisle
        int mx = (xa + xb) / 2;
        // Two columns from the opening to the row before the back wall are kept free as the aisle.
        way(mx, z0, mx + 1, z1 - 1, null);
        // hay stacked along the back wall
        for (int x = xa + 1; x < xb; x++) {
            // Hay along the back wall skips the aisle columns; stacks are 1 to 3 high, and a
            // second row in front with chance 0.6 is one lower but at least 1.
            if (x == mx || x == mx + 1) continue;
            int h2 = 1 + b.rnd(3, x, 5410);
            for (int y = 1; y <= h2; y++) put(x, y, z1 - 1, b.b("hay_block"));
            if (b.chance(0.6, x, 5411))
                for (int y = 1; y <= Math.max(1, h2 - 1); y++) put(x, y, z1 - 2, b.b("hay_block"));
        }
        // workbench, cart and storage at the front
        model(xa + 2, 1, z0 + 1, "zcraft_decorations:gong_zuo_tai_1", 2);
        // Cart facing picked by a roll; the barrel and composter further in go through put and are
        // skipped if occupied.
        model(xb - 1, 1, z0 + 1, "cart", b.rnd(4, 5412));
        put(xb - 1, 1, z0 + 3, b.b("barrel", "facing", "up", "open", "false"));
        put(xb - 2, 1, z0 + 3, b.b("composter", "level", "7"));
        // With chance 0.4 a forklift stands at the front.
        if (b.chance(0.4, 5413)) model(xb - 3, 1, z0 + 2, "doomsday_decoration:forklifttruck", 0);
    }

    /** Fenced paddock: a gate, churned ground, water, hay and a shelter on large plots. */
    private void paddock(int x0, int z0, int x1, int z1, boolean split, boolean east) {
        // Needs more than five cells across and four deep; smaller areas get no paddock.
        if (x1 - x0 < 5 || z1 - z0 < 4) return;
        BlockState fence = b.b(b.pal().fence());
        // The gate goes in the middle of the front fence.
        int gx = (x0 + x1) / 2;
        for (int x = x0; x <= x1; x++) {
            // The gate id comes from the palette fence id with _fence replaced by _fence_gate,
            // facing 0 and open by a roll.
            if (x == gx) put(x, 1, z0, b.b(b.pal().fence().replace("_fence", "_fence_gate"),
                    "facing", b.dir(0), "open", b.chance(0.5, 5420) ? "true" : "false", "in_wall", "false", "powered", "false"));
            else put(x, 1, z0, fence);
            put(x, 1, z1, fence);
        }
        for (int z = z0 + 1; z < z1; z++) { put(x0, 1, z, fence); put(x1, 1, z, fence); }
        // The cells before and behind the gate are kept free two high.
        b.keepFree(gx, 1, z0 - 1); b.keepFree(gx, 2, z0 - 1);
        b.keepFree(gx, 1, z0 + 1); b.keepFree(gx, 2, z0 + 1);
        // churned ground inside
        for (int x = x0 + 1; x < x1; x++) for (int z = z0 + 1; z < z1; z++) {
            // Ground roll over 10: below 3 mud (packed mud in desert), 3..5 coarse dirt, the rest
            // unchanged.
            int v = b.rnd(10, x, z, 5421);
            if (v < 3) b.ground(x, z, b.b(role.equals("DESERT") ? "packed_mud" : "mud"));
            else if (v < 6) b.ground(x, z, b.b("coarse_dirt"));
        }
        // water cauldrons along one side wall
        int wx = east ? x0 + 1 : x1 - 1;
        // Cauldrons run from z0+2 toward at most z0+4 and stop before z1-1, so shallow paddocks
        // get fewer.
        for (int z = z0 + 2; z < Math.min(z1 - 1, z0 + 5); z++)
            put(wx, 1, z, b.b("water_cauldron", "level", String.valueOf(1 + b.rnd(3, z, 5422))));
        // hay against the back fence
        for (int x = gx - 1; x < gx + 2 && x < x1; x++) {
            // Hay against the back fence on three columns centred on the gate, stopping before the
            // east fence.
            put(x, 1, z1 - 1, b.b("hay_block"));
            if (b.chance(0.5, x, 5423)) put(x, 2, z1 - 1, b.b("hay_block"));
        }
        // loose bales, kept off the gate
        for (int k = 0; k < 3; k++) {
            // Three loose bales at random inner cells. A bale is skipped only when it is within
            // one column of the gate on row z0+2, the first row it can reach.
            int fx = x0 + 2 + b.rnd(Math.max(1, x1 - x0 - 3), k, 5424);
            int fz = z0 + 2 + b.rnd(Math.max(1, z1 - z0 - 3), k, 5425);
            if (Math.abs(fx - gx) > 1 || fz > z0 + 2) put(fx, 1, fz, b.b("hay_block"));
        }
        // shelter on large plots
        if (split && x1 - x0 >= 8) {
            // The shelter takes a 4x3 corner at the back, on the side away from the barn, and
            // needs a plot deep enough to be split and a paddock at least 8 across.
            int tx = east ? x1 - 4 : x0 + 1, tz = z1 - 4;
            // The corner must be free three high; four fence posts hold a slab roof at y 3.
            if (clear(tx, tz, tx + 3, tz + 2, 1, 3)) {
                for (int cx : new int[]{0, 3}) for (int cz : new int[]{0, 2}) {
                    b.set(tx + cx, 1, tz + cz, fence);
                    b.set(tx + cx, 2, tz + cz, fence);
                }
                for (int cx = tx; cx <= tx + 3; cx++) for (int cz = tz; cz <= tz + 2; cz++)
                    b.set(cx, 3, cz, b.slab("spruce_slab", false));
                put(tx + 1, 1, tz + 2, b.b("hay_block"));
                put(tx + 2, 1, tz + 2, b.b("composter", "level", "5"));
            }
        }
        // a few plants
        for (int k = 0; k < 6; k++) {
            // Six plant tries at random inner cells, skipping cells that are occupied or marked
            // used.
            int fx = x0 + 1 + b.rnd(Math.max(1, x1 - x0 - 1), k, 5426);
            int fz = z0 + 1 + b.rnd(Math.max(1, z1 - z0 - 1), k, 5427);
            if (b.free(fx, 1, fz) && !b.used(fx, fz))
                b.plant(fx, fz, b.b(b.chance(0.5, k, 5428) ? "short_grass" : "dandelion"));
        }
    }

    /**
     * Crop field with a water row, some fallow rows, a harvested edge row,
     * a scarecrow and a fence along the far side.
     */
    private void field(int fx0, int fz0, int fx1, int fz1) {
        // Needs at least four columns and three rows.
        if (fx1 - fx0 < 3 || fz1 - fz0 < 2) return;
        String[] crops = {"wheat", "carrots", "potatoes", "beetroots", "wheat"};
        // The middle row becomes the water row.
        int mud = (fz0 + fz1) / 2;
        for (int z = fz0; z <= fz1; z++) {
            // The crop changes every two rows (z/2), and a row is fallow with chance 0.12.
            String crop = crops[b.rnd(crops.length, z / 2, 5430)];
            boolean failed = b.chance(0.12, z, 5431);
            for (int x = fx0; x <= fx1; x++) {
                if (!b.free(x, 1, z)) continue;
                // water row through the middle
                if (z == mud && x > fx0 && x < fx1) {
                    // The water row keeps its two end cells as farmland; the water cells are
                    // passed to b.keep.
                    b.ground(x, z, b.b("water", "level", "0"));
                    b.keep(x, z);
                    continue;
                }
                // Every remaining free cell becomes moist farmland first, even where a crop is
                // later skipped.
                b.ground(x, z, b.b("farmland", "moisture", "7"));
                // Fallow cells get grass or a dead bush half the time, otherwise the farmland is
                // replaced by coarse dirt.
                if (failed) {   // fallow row
                    if (b.chance(0.5, x, z, 5432)) b.plant(x, z, b.b(b.chance(0.6, x, z, 5433) ? "short_grass" : "dead_bush"));
                    else b.ground(x, z, b.b("coarse_dirt"));
                    continue;
                }
                // One cell in ten is left as bare farmland.
                if (!b.chance(0.9, x, z, 5434)) continue; // bare farmland
                // Beetroots top out at age 3, the others at 7; 70% of cells are fully grown and
                // the rest take a roll over maxAge.
                int maxAge = crop.equals("beetroots") ? 3 : 7;
                int age = b.chance(0.7, x, z, 5435) ? maxAge : b.rnd(maxAge, x, z, 5436);
                b.set(x, 1, z, b.b(crop, "age", String.valueOf(age)));
            }
        }
        // one edge row turned into corn or ripe wheat
        int hz = fz0 + (b.chance(0.5, 5437) ? 0 : fz1 - fz0);
        // The harvested edge is the first or last row by a roll, skipped when it is the water row.
        // Each cell holding something at y 1 is cleared and gets a corn model, or ripe wheat if
        // the model does not fit.
        if (hz != mud) for (int x = fx0; x <= fx1; x++)
            if (b.get(x, 1, hz) != null) {
                b.clear(x, 1, hz);
                if (!model(x, 1, hz, "zcraft_decorations:sfz_yumi", b.rnd(4, x, 5438)))
                    b.set(x, 1, hz, b.b("wheat", "age", "7"));
            }
        // scarecrow on a dirt patch, built from blocks if the model does not fit
        int cx = (fx0 + fx1) / 2, cz = mud == fz0 + 1 ? fz1 - 1 : fz0 + 1;
        // The scarecrow row is the second row, or the second-last when the water row is the
        // second. Its three middle cells are cleared and turned to coarse dirt even where crops
        // stood.
        b.clear(cx - 1, 1, cz); b.clear(cx, 1, cz); b.clear(cx + 1, 1, cz);
        b.ground(cx - 1, cz, b.b("coarse_dirt")); b.ground(cx, cz, b.b("coarse_dirt")); b.ground(cx + 1, cz, b.b("coarse_dirt"));
        // The block-built scarecrow is used only when the model fails and the cell is free three
        // high.
        if (!model(cx, 1, cz, "horror_element_mod:scarecrow_farmer", 0) && clear(cx, cz, cx, cz, 1, 3)) {
            b.set(cx, 1, cz, b.b(b.pal().fence()));
            b.set(cx, 2, cz, b.b("hay_block"));
            b.set(cx, 3, cz, b.b("carved_pumpkin", "facing", b.dir(0)));
        }
        // fence along the far edge
        for (int x = fx0; x <= fx1; x++)
            put(x, 1, fz1 + 1, b.b(b.pal().fence()));
    }

    /**
     * Front yard: a shed with tools (or a parked wreck), a well on deep plots,
     * composters, soil and gravel piles and a water tank.
     */
    private void frontYard(int fx0, int fx1, int fz0, int fz1, boolean east) {
        // Needs more than six columns.
        if (fx1 - fx0 < 6) return;
        // Shed width is at most 6 and leaves four columns to spare; its depth is at most 5 and one
        // less than the yard depth.
        int hw = Math.min(6, fx1 - fx0 - 4), hd = Math.min(5, fz1 - fz0 - 1);
        int hx0 = east ? fx0 + 1 : fx1 - hw;
        // a shed if it fits, a wreck otherwise
        if (hd >= 4 && hut(hx0, fz0 + 1, hx0 + hw - 1, fz0 + hd, east ? 1 : 3,
                b.pal().floorBlock(), b.chance(0.5, 5440), 5441)) {
            // The shed needs at least four rows. Its door faces the side away from the lane (1
            // when east, else 3), with the palette floor block as its wall.
            int tx = east ? hx0 + 1 : hx0 + hw - 2;
            model(east ? hx0 + hw - 2 : hx0 + 1, 1, fz0 + 2, "toolbox", east ? 3 : 1);
            BlockState bow = lz("wheelbarrow", "facing", b.dir(east ? 3 : 1), "fill", "empty");
            if (bow != null) put(east ? hx0 + hw - 2 : hx0 + 1, 1, fz0 + hd - 1, bow);
            model(tx, 1, fz0 + hd - 1, "zcraft_decorations:sfz_daxinggongjuxiang", east ? 3 : 1);
        } else {
            // Without a shed, a wreck stands near the lane end of the yard's last row.
            vehicle(east ? fx1 - 5 : fx0 + 5, fz1 - 1, east ? 1 : 3, 5444);
        }
        // well: water in a cobblestone rim, posts, roof, chain and bucket
        int cxw = east ? fx1 - 2 : fx0 + 2, czw = fz1 - 2;
        // The well needs a yard at least eight deep and a free 3x3 four high, at the far corner
        // from the lane.
        if (fz1 - fz0 >= 7 && clear(cxw - 1, czw - 1, cxw + 1, czw + 1, 1, 4)) {
            b.ground(cxw, czw, b.b("water", "level", "0"));
            b.keep(cxw, czw);
            for (int x = cxw - 1; x <= cxw + 1; x++) for (int z = czw - 1; z <= czw + 1; z++)
                if (x != cxw || z != czw)
                    b.set(x, 1, z, b.b(b.chance(0.4, x, z, 5442) ? "mossy_cobblestone" : "cobblestone"));
            // Fence posts stand on both sides of the water at y 2..3, and a slab roof at y 4 spans
            // the three cells.
            for (int x : new int[]{cxw - 1, cxw + 1}) {
                b.set(x, 2, czw, b.b(b.pal().fence()));
                b.set(x, 3, czw, b.b(b.pal().fence()));
            }
            for (int x = cxw - 1; x <= cxw + 1; x++)
                b.set(x, 4, czw, b.slab(b.pal().roofSlab(), false));
            // The chain hangs at y 3 over the water, between the posts; the bucket stands on the
            // rim in front.
            b.set(cxw, 3, czw, b.b("iron_chain", "axis", "y", "waterlogged", "false"));
            model(cxw, 2, czw - 1, "bucket", 0);
        }
        // composters with soil beside them
        int px = east ? fx1 - 1 : fx0 + 1;
        // The soil cells are placed one column toward the lane from the composters.
        int gheap = east ? px - 1 : px + 1;
        // The first composter's level is 3 plus a roll over 5; the second is full.
        put(px, 1, fz0 + 1, b.b("composter", "level", String.valueOf(3 + b.rnd(5, 5443))));
        put(px, 1, fz0 + 2, b.b("composter", "level", "8"));
        put(gheap, 1, fz0 + 1, b.b("rooted_dirt"));
        put(gheap, 1, fz0 + 2, b.b("coarse_dirt"));
        // gravel pile, highest in the first cell
        int loom = east ? px - 2 : px + 2;
        // The gravel pile takes a 2x2 two columns toward the lane, turn giving the direction.
        int turn = east ? -1 : 1;
        // The first cell starts at 3 layers; the other three cells get lower piles only if it went
        // in.
        if (put(loom, 1, fz0 + 1, lz("loose_pile", "material", "gravel", "layers", "3"))) {
            boolean any = put(loom, 1, fz0 + 2, lz("loose_pile", "material", "gravel", "layers", "2"));
            any |= put(loom + turn, 1, fz0 + 1, lz("loose_pile", "material", "gravel", "layers", "1"));
            put(loom + turn, 1, fz0 + 2, lz("loose_pile", "material", "gravel", "layers", "1"));
            // If neither the second cell nor the first side cell got a pile, the first pile is
            // overwritten with a two-layer one.
            if (!any) b.set(loom, 1, fz0 + 1, lz("loose_pile", "material", "gravel", "layers", "2"));
        }
        model(gheap, 1, fz0 + 4, "zcraft_decorations:shui_xiang_1", 0);
    }

    /** Yard band between the fields and the barn: wreck, hay, drums and a generator trailer. */
    private void yard(int z0, int z1, int x0, int x1, boolean east) {
        // A wreck stands in yards at least five rows deep, five cells to the side of the lane.
        if (z1 - z0 >= 4) {
            int tcx = east ? x1 + 5 : x0 - 5;
            vehicle(tcx, z0 + 2, east ? 3 : 1, 5450);
        }
        // hay stacks
        int pcx = east ? A - 5 : 2;
        // Three hay stacks at the plot edge on the barn's side: two high on the last yard row and,
        // in deep yards, one high in front except the middle stack.
        for (int x = pcx; x < pcx + 3; x++) {
            stack(x, z1, 2, b.b("hay_block"));
            if (z1 - z0 >= 4) stack(x, z1 - 1, x == pcx + 1 ? 2 : 1, b.b("hay_block"));
        }
        // drums beside the entrance lane
        int row = east ? x0 - 2 : x1 + 2, dx = east ? -1 : 1;
        // Drums sit beside the entrance lane on the first yard row, with pallets on deep yards.
        model(row, 1, z0, "oildrum", 0);
        model(row + dx, 1, z0, "oildrum", 0);
        model(row, 1, z0 + 1, "zcraft_decorations:sfz_youtong", 0);
        if (z1 - z0 >= 4) model(row + 3 * dx, 1, z0 + 2, "woodenpallets", 0);
        // small hay stacks on the other side
        int bcx = east ? x0 - 4 : x1 + 6;
        // A 2x2 of small hay stacks one or two high stands near the lane on the opposite side.
        for (int x = bcx; x < bcx + 2; x++) for (int z = z1 - 1; z <= z1; z++)
            stack(x, z, 1 + b.rnd(2, x, z, 5452), b.b("hay_block"));
        // The generator trailer sits at the plot edge away from the barn, facing inward.
        model(east ? 2 : A - 3, 1, z0, "doomsday_decoration:trailergenerator", east ? 3 : 1);
    }

    /* --------------------------- henyard --------------------------- */

    void henYard() {
        // Hen yard: fenced pen with a gate, a raised coop at its back linked by paths, pen
        // furnishings, small stair huts, and a feed store and vegetable beds beside the pen.
        soil(true, 5800);
        BlockState road = stone(true);
        // a long plot keeps the pen on one half and the lane beside it; otherwise
        // the pen spans the plot behind a front strip
        boolean longDone = A >= 28, wideDone = D >= 28;
        // longDone plots (A 28 or more) keep the pen on the west half with the lane beside it;
        // otherwise the pen spans the plot behind a front strip.
        int x0, x1, z0, z1, barn;
        // Long layout: pen x 1..A/2+1, from row 6 on deep plots or row 3, to D-2, lane two columns
        // east of the pen. Otherwise the pen is full width from D/2-1 or row 6, with the lane at
        // A/2.
        if (longDone) { x0 = 1; x1 = A / 2 + 1; z0 = wideDone ? 6 : 3; z1 = D - 2; barn = x1 + 2; }
        else { x0 = 1; x1 = A - 2; z0 = wideDone ? D / 2 - 1 : 6; z1 = D - 2; barn = A / 2; }
        // The lane runs to D-3 in the long layout and stops before the pen front otherwise.
        way(barn, 0, barn + 1, longDone ? D - 3 : z0 - 1, road);
        for (int x = barn; x <= barn + 1; x++) b.way(x, road);
        // pen fence with a gate toward the lane
        int gx = longDone ? x1 : barn, gz = longDone ? (z0 + z1) / 2 : z0;
        // The gate faces 1 in the east fence in the long layout, otherwise 0 in the front fence at
        // the lane column.
        BlockState fence = b.b(b.pal().fence());
        BlockState gate = b.b(b.pal().fence().replace("_fence", "_fence_gate"),
                "facing", b.dir(longDone ? 1 : 0), "open", "false", "in_wall", "false", "powered", "false");
        // Front and back fences; the gate replaces the front fence cell only outside the long
        // layout.
        for (int x = x0; x <= x1; x++) {
            put(x, 1, z0, longDone || x != gx ? fence : gate);
            put(x, 1, z1, fence);
        }
        // Side fences; the long layout's gate goes in the east fence at gz.
        for (int z = z0 + 1; z < z1; z++) { put(x0, 1, z, fence); put(x1, 1, z, longDone && z == gz ? gate : fence); }
        // keep both sides of the gate passable
        int bx = longDone ? gx + 1 : gx, bz = longDone ? gz : gz - 1;
        // bx, bz is the cell outside the gate and cx2, cz2 the cell inside. The outside cell gets
        // a road surface, in the long layout joined by a path to the lane; the inside cell is only
        // kept free.
        int cx2 = longDone ? gx - 1 : gx, cz2 = longDone ? gz : gz + 1;
        way(bx, bz, bx, bz, road);
        if (longDone) way(bx, bz, barn - 1, bz, road);
        way(cx2, cz2, cx2, cz2, null);
        // pecked ground
        for (int x = x0 + 1; x < x1; x++)
            for (int z = z0 + 1; z < z1; z++) if (b.chance(0.55, x, z, 5801)) b.ground(x, z, b.b("coarse_dirt"));

        // coop at the back of the pen, with a path from the gate
        int hw = Math.min(6, x1 - x0 - 3), hd = !wideDone && !longDone ? 3 : 4;
        // The coop is at most 6 wide and leaves 3 pen columns free; it is 3 deep in small pens and
        // 4 otherwise, placed west in the long layout and centred otherwise.
        int hx = longDone ? x0 + 2 : (x0 + x1) / 2 - hw / 2;
        // The coop's back row is z1-2, one row in front of the back fence.
        int hz = z1 - hd - 1;
        // The coop may fail to fit; the paths and front composters depend on its position either
        // way.
        boolean coop = coop(hx, hz, hx + hw - 1, hz + hd - 1, 0);
        // hmid is the coop's middle column, where its door and steps go.
        int hmid = (hx + hx + hw - 1) / 2;
        // stemZ is the cell coop() keeps free three rows in front of its door, so paths end there.
        int stemZ = hz - 3;
        // Long layout: the path runs from inside the gate west to hmid+2, then toward stemZ, then
        // across to the door column. Otherwise it runs from the lane column down to stemZ and
        // across to hmid.
        if (coop && longDone) {
            way(x1 - 1, gz, hmid + 2, gz, road);
            way(hmid + 2, gz, hmid + 2, stemZ, road);
            way(hmid, stemZ, hmid + 2, stemZ, road);
        } else if (coop) {
            way(barn, z0 + 1, barn, stemZ, road);
            way(Math.min(barn, hmid), stemZ, Math.max(barn, hmid), stemZ, road);
        }

        // composter and water in the front corner
        int sx = x0 + 1;
        // Composter and two cauldrons in the front-west corner of the pen.
        put(sx, 1, z0 + 1, b.b("composter", "level", "8"));
        put(sx + 1, 1, z0 + 1, b.b("water_cauldron", "level", "2"));
        put(sx, 1, z0 + 2, b.b("water_cauldron", "level", "1"));
        // The sand bath, hay, perch and shelter need a pen at least 8 across.
        if (x1 - x0 >= 8) {
            // sand bath
            int dx0 = x1 - 4, dz0 = z0 + 2;
            // The 3x3 sand bath needs free ground at y 1 and sits near the front-east corner.
            if (clear(dx0, dz0, dx0 + 2, dz0 + 2, 1, 1))
                for (int qx = dx0; qx <= dx0 + 2; qx++)
                    for (int qz = dz0; qz <= dz0 + 2; qz++) b.ground(qx, qz, b.b("sand"));
            // A small hay pile sits in the front row by the east fence.
            put(x1 - 1, 1, z0 + 1, b.b("hay_block"));
            put(x1 - 1, 2, z0 + 1, b.b("hay_block"));
            put(x1 - 2, 1, z0 + 1, b.b("hay_block"));
            // perch: a log on two cobblestone supports
            int lx = x0 + 2, lz = (z0 + hz) / 2;
            // The perch stands halfway between the front fence and the coop, needs at least five
            // rows between them and a free 3x1 two high.
            if (hz - z0 >= 5 && clear(lx, lz, lx + 2, lz, 1, 2)) {
                b.set(lx, 1, lz, b.b("cobblestone")); b.set(lx + 2, 1, lz, b.b("cobblestone"));
                for (int qx = 0; qx < 3; qx++) b.set(lx + qx, 2, lz, b.log("oak_log", 'a'));
            }
            // small shelter on fence posts with hay under it
            int px = x1 - 4, pz = hz - 3;
            // The shelter sits three rows in front of the coop on the east side and needs six rows
            // of room from the front.
            if (pz - z0 >= 6 && clear(px, pz - 1, px + 2, pz, 1, 3)) {
                for (int[] post : new int[][]{{0, -1}, {2, -1}, {0, 0}, {2, 0}}) {
                    b.set(px + post[0], 1, pz + post[1], fence);
                    b.set(px + post[0], 2, pz + post[1], fence);
                }
                for (int qx = px; qx <= px + 2; qx++)
                    for (int qz = pz - 1; qz <= pz; qz++) b.set(qx, 3, qz, b.slab("spruce_slab", false));
                put(px + 1, 1, pz, b.b("hay_block"));
            }
        }
        // small stair huts, more on larger pens
        int idxCap = (x1 - x0) * (hz - z0) >= 150 ? 2 : (x1 - x0) * (hz - z0) >= 60 ? 1 : 0;
        // The number of small huts depends on the pen area in front of the coop: 150 cells or more
        // allows 2, 60 or more allows 1. Up to 12 random spots are tried, so fewer may be placed.
        int idxUsed = 0;
        // ark() also refuses ground already marked used.
        for (int i = 0; i < 12 && idxUsed < idxCap; i++)
            if (ark(x0 + 2 + b.rnd(Math.max(1, x1 - x0 - 4), i, 5807), z0 + 3 + b.rnd(Math.max(1, hz - z0 - 6), i, 5808), b.chance(0.5, i, 5809)))
                idxUsed++;
        // a few hay heaps on free ground
        for (int i = 0; i < 5; i++) {
            // Five hay heap tries; a heap is skipped when its cell or a side neighbour is marked
            // used, and is one or two high.
            int px = x0 + 1 + b.rnd(Math.max(1, x1 - x0 - 1), i, 5810);
            int pz = z0 + 1 + b.rnd(Math.max(1, z1 - z0 - 1), i, 5811);
            // Checks the cell and its x neighbours only.
            if (b.used(px, pz) || b.used(px + 1, pz) || b.used(px - 1, pz)) continue;
            // stack() still needs the cell free.
            stack(px, pz, 1 + (b.chance(0.3, i, 5812) ? 1 : 0), b.b("hay_block"));
        }
        // A basket stands near the front-west corner.
        model(x0 + 3, 1, z0 + 1, "zcraft_decorations:sfz_lanzi", 0);
        // composters in front of the coop, door kept clear
        for (int k = hx + 1; k < hx + hw - 1; k++)
            if (k != hmid) put(k, 1, hz - 1, b.b("composter", "level", String.valueOf(4 + b.rnd(5, k, 5813))));
        // plants
        for (int i = 0; i < 10; i++) {
            // Ten plant tries across the whole pen, skipping occupied or used cells.
            int px = x0 + 1 + b.rnd(Math.max(1, x1 - x0 - 1), i, 5802);
            int pz = z0 + 1 + b.rnd(Math.max(1, z1 - z0 - 1), i, 5803);
            // The species roll picks short grass twice as often as the others.
            if (!b.free(px, 1, pz) || b.used(px, pz)) continue;
            b.plant(px, pz, b.b(b.pick(new String[]{"short_grass", "dandelion", "short_grass", "fern"}, i, 5804)));
        }
        // feed store and vegetable beds beside the pen
        if (longDone) {
            // Long layout: the feed store goes east of the lane at the front and the vegetable
            // beds behind it, down to D-3.
            int px0 = barn + 3, px1 = A - 2;
            // The store reaches at most six cells across; its front depends on wideDone.
            feedStore(px0, 1, Math.min(px1, px0 + 5), wideDone ? 5 : 4, 3);
            beds(px0, wideDone ? 8 : 6, px1, D - 3);
        } else {
            // Otherwise the store is east of the lane in the front strip and the beds west of it,
            // both ending before the pen.
            feedStore(barn + 3, 1, A - 2, Math.min(z0 - 2, 5), 3);
            beds(1, 2, barn - 2, z0 - 2);
        }
    }

    /**
     * Raised coop: log posts, floor at {@code y 2}, walls and slab roof above,
     * stairs up to the door, hay and composter nests inside.
     */
    private boolean coop(int x0, int z0, int x1, int z1, int doorRot) {
        // The check covers one cell around the coop and three rows in front of it for the steps
        // and path, five high for the raised walls and roof.
        if (!clear(x0 - 1, z0 - 3, x1 + 1, z1 + 1, 1, 5)) return false;
        // The walls and floor both use the palette floor block.
        BlockState wall = b.b(b.pal().floorBlock());
        BlockState log = b.log("stripped_oak_log", 'y');
        // mx is the door column and the middle post column.
        int mx = (x0 + x1) / 2;
        // Every cell gets floor at y 2, posts hold it up at the corners and mid front and back,
        // and the perimeter gets walls at y 3..4 with logs at the corners.
        for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
            boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
            // posts at the corners and mid front/back
            if (corner || (x == mx && (z == z0 || z == z1))) for (int y = 1; y <= 1; y++) b.set(x, y, z, log);
            // The raised floor at y 2 leaves y 1 under the coop open apart from the posts.
            b.set(x, 2, z, wall);
            if (edge) {
                b.set(x, 3, z, corner ? log : wall);
                b.set(x, 4, z, corner ? log : wall);
            }
        }
        // The slab roof at y 5 overhangs one cell on every side.
        for (int x = x0 - 1; x <= x1 + 1; x++) for (int z = z0 - 1; z <= z1 + 1; z++) b.set(x, 5, z, b.slab(b.pal().roofSlab(), false));
        // The door opening is the front wall cell at the door column, y 3..4.
        b.clear(mx, 3, z0); b.clear(mx, 4, z0); // door opening
        b.set(x0, 4, (z0 + z1) / 2, b.b("glass_pane"));
        b.set(x1, 4, (z0 + z1) / 2, b.b("glass_pane"));

        // steps up to the door
        b.set(mx, 1, z0 - 1, wall);
        // Two steps: a stair at y 2 in front of the door on a wall block, and a second stair at y
        // 1 one cell further out. Both are tagged 3 in the builder.
        b.set(mx, 2, z0 - 1, b.stairs(b.pal().floorSlab().replace("_slab", "_stairs"), 2, false));
        b.set(mx, 1, z0 - 2, b.stairs(b.pal().floorSlab().replace("_slab", "_stairs"), 2, false));
        b.tag(mx, 1, z0 - 2, (byte) 3);
        b.tag(mx, 2, z0 - 1, (byte) 3);
        // The cell in front of the lower step is kept free, which the hen-yard paths join at
        // stemZ.
        way(mx, z0 - 3, mx, z0 - 3, null);
        // Headroom above the upper step and just inside the door is kept free.
        b.keepFree(mx, 3, z0 - 1); b.keepFree(mx, 4, z0 - 1);
        b.keepFree(mx, 3, z0 + 1); b.keepFree(mx, 4, z0 + 1);

        // nest row along the back wall, door lane kept open
        int bandZ = z1 - 1;
        // Nests along the back row inside, skipping the door column; odd offsets from x0 take hay
        // and even ones full composters.
        for (int x = x0 + 1; x < x1; x++) {
            if (x == mx) continue;
            put(x, 3, bandZ, (x - x0) % 2 == 1 ? b.b("hay_block") : b.b("composter", "level", "8"));
        }
        // The cauldron and fence by the front wall go in only when the coop has an inner row
        // between the front wall and the nest row.
        if (bandZ - 1 > z0) { put(x0 + 1, 3, z0 + 1, b.b("water_cauldron", "level", "2")); put(x1 - 1, 3, z0 + 1, b.b("spruce_fence")); }
        // Ground-level hay and a composter go under the raised floor.
        put(x0 + 1, 1, z1 - 1, b.b("hay_block"));
        put(x1 - 1, 1, z0 + 1, b.b("composter", "level", "6"));
        return true;
    }

    /** A small stair-roof hut, 2x3 or 3x2, on fully unused ground. */
    private boolean ark(int x0, int z0, boolean wide) {
        // wide gives a hut two across by three deep, otherwise three across by two deep.
        int x1 = wide ? x0 + 1 : x0 + 2, z1 = wide ? z0 + 2 : z0 + 1;
        // A one-cell ring round the hut must be free two high and not marked used.
        if (!clear(x0 - 1, z0 - 1, x1 + 1, z1 + 1, 1, 2)) return false;
        for (int x = x0 - 1; x <= x1 + 1; x++) for (int z = z0 - 1; z <= z1 + 1; z++)
            if (b.used(x, z)) return false;
        // The roof stairs come from the palette floor slab id with _slab replaced by _stairs.
        String roof = b.pal().floorSlab().replace("_slab", "_stairs");
        // Two rows of stairs facing each other form the roof: wide huts run three along z facing 1
        // and 3, the others three along x facing 2 and 0.
        for (int k = 0; k < 3; k++) {
            if (wide) {
                b.set(x0, 1, z0 + k, b.stairs(roof, 1, false));
                b.set(x0 + 1, 1, z0 + k, b.stairs(roof, 3, false));
            } else {
                b.set(x0 + k, 1, z0, b.stairs(roof, 2, false));
                b.set(x0 + k, 1, z0 + 1, b.stairs(roof, 0, false));
            }
        }
        return true;
    }

    /** Feed store hut with bucket, barrel and pallet; cement sacks in front. */
    private void feedStore(int x0, int z0, int x1, int z1, int doorRot) {
        // A plot under four cells in either direction gets only a cement sack model at its centre.
        if (x1 - x0 < 3 || z1 - z0 < 3) {
            model((x0 + x1) / 2, 1, (z0 + z1) / 2, "zcraft_decorations:shui_ni_dai_1", 0);
            return;
        }
        // The hut's door faces doorRot. Its contents are placed only if the hut was built, but the
        // sacks outside go in either way.
        if (hut(x0, z0, x1, z1, doorRot, b.pal().floorBlock(), b.chance(0.5, 5810), 5811)) {
            model(x1 - 1, 1, z0 + 1, "bucket", 3);
            put(x1 - 1, 1, z1 - 1, b.b("barrel", "facing", "up", "open", "false"));
            BlockState lo = lz("material_pallet", "facing", b.dir(3), "load", "wrapped");
            if (lo != null) put(x1 - 2, 1, z1 - 1, lo);
            else model(x1 - 2, 1, z1 - 1, "zcraft_decorations:cardbox_1", 3);
        }
        // The sacks stand two rows in front of the store, turned by a roll.
        model(x0 + 1, 1, z1 + 2, "zcraft_decorations:shui_ni_dai_1", b.rnd(4, 5812));
    }

    /** Vegetable beds in strips with paths between, water, composters and a fence. */
    private void beds(int x0, int z0, int x1, int z1) {
        // Needs at least four columns and three rows.
        if (x1 - x0 < 3 || z1 - z0 < 2) return;
        String[] crops = {"carrots", "potatoes", "beetroots", "wheat"};
        for (int z = z0; z <= z1; z++) {
            // Every third row and the last row are paths: with z0 6, rows 6..7 are beds, 8 a path,
            // 9..10 beds, 11 a path. The crop changes every three rows by z/3.
            boolean path = (z - z0) % 3 == 2 || z == z1; // path between strips
            String crop = crops[b.rnd(crops.length, z / 3, 5820)];
            for (int x = x0; x <= x1; x++) {
                // Occupied or used cells, path rows and the two edge columns are left as they are.
                if (!b.free(x, 1, z) || b.used(x, z)) continue;
                if (path || x == x0 || x == x1) continue; // edges stay bare
                b.ground(x, z, b.b("farmland", "moisture", "7"));
                if (!b.chance(0.85, x, z, 5821)) continue;
                // Beetroots top out at age 3 and the others at 7; 60% of planted cells are fully
                // grown.
                int maxAge = crop.equals("beetroots") ? 3 : 7;
                int age = b.chance(0.6, x, z, 5822) ? maxAge : b.rnd(maxAge, x, z, 5823);
                b.set(x, 1, z, b.b(crop, "age", String.valueOf(age)));
            }
        }
        // Water and two composters go on the corner cells of the first rows, which the bed loop
        // left bare.
        put(x0, 1, z0, b.b("water_cauldron", "level", "3"));
        put(x1, 1, z0, b.b("composter", "level", String.valueOf(2 + b.rnd(6, 5824))));
        put(x1, 1, z0 + 1, b.b("composter", "level", "8"));
        // The fence on the last row covers inner columns at chance 0.7 each.
        for (int x = x0 + 1; x < x1; x++) if (b.chance(0.7, x, 5825)) {
            // The second fence block goes on only when the cell now holds a fence, so an occupied
            // cell gets nothing stacked on it.
            put(x, 1, z1, b.b(b.pal().fence()));
            // sometimes two high
            if (V6Bauten.idOf(b.get(x, 1, z1)).endsWith("_fence") && b.chance(0.6, x, 5826)) put(x, 2, z1, b.b(b.pal().fence()));
        }
    }

}
