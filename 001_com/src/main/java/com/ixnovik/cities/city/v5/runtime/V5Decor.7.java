package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Raster;
import com.ixnovik.cities.city.v5.V5Street;
import com.ixnovik.cities.city.v5.V5TownPlan;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Decorates a town plan's parcels, streets and scenes. w is the raster row width used in the index
 * x + z * w.
 */
public final class V5Decor {
    final V5TownPlan plan;
    final V5Raster raster;
    final int w;

    static final String[] FACINGS = {"north", "east", "south", "west"};

    /* ===== parks ============================================================ */

    void parcels() {
        // pid is raised before first use, so the first parcel hashes as 1.
        int pid = 0;
        for (V5TownPlan.Parcel p : plan.parcels()) {
            pid++;
            if (p.use().equals("friedhof")) { cemetery(p); continue; }
            if (p.use().equals("wasserwerk")) { waterworks(p); continue; }
            String[] pool = switch (p.use()) {
                case "park" -> new String[]{"POND", "RING", "CLASSIC_CROSS", "MEADOW"};
                case "sport" -> new String[]{"BASKETBALL", "TENNIS"};
                case "spiel" -> new String[]{"PLAYGROUND", "MEADOW", "RING"};
                case "kleingarten" -> new String[]{"ALLOTMENT"};
                case "zeltlager" -> new String[]{"CAMP"};
                default -> new String[]{"MEADOW"};
            };
            // the parcel is tiled in 16m plots; only plots fully inside the radius are used
            int k = 0;
            for (int ti = 0; ti < 4; ti++) {
                for (int tj = 0; tj < 4; tj++) {
                    // tiles grow away from the parcel centre on the side given by sx / sz
                    int tx = p.sx() >= 0 ? (int) Math.floor(p.cx()) + 1 + ti * 16
                            : (int) Math.floor(p.cx()) - 16 - ti * 16;
                    int tz = p.sz() >= 0 ? (int) Math.floor(p.cz()) + 1 + tj * 16
                            : (int) Math.floor(p.cz()) - 16 - tj * 16;
                    boolean inOld = true;
                    // All four corners, including the far edge at +16, must lie within radius - 1
                    // of the centre. A tile that is only partly inside is skipped, so a small
                    // radius can leave a parcel with no tiles at all.
                    for (int[] c : new int[][]{{tx, tz}, {tx + 16, tz}, {tx, tz + 16}, {tx + 16, tz + 16}}) {
                        if (Math.hypot(c[0] - p.cx(), c[1] - p.cz()) > p.radius() - 1) inOld = false;
                    }
                    if (!inOld) continue;
                    k++;
                    // When fresh returns no kind, allotment parcels get an allotment area and all
                    // other parcels get a green tile.
                    String kind = fresh(true, pool, hash(pid, ti, tj + 1));
                    if (kind == null && p.use().equals("kleingarten")) {
                        // The seed is 700 + pid * 16 + ti * 4 + tj. Since ti * 4 + tj runs 0..15,
                        // each tile of each parcel gets its own value, e.g. pid 2, ti 1, tj 3
                        // gives 739.
                        allotmentArea(tx, tz, 16, 16, 700 + pid * 16 + ti * 4 + tj);
                    } else if (kind == null) {
                        greenTile(tx, tz, 700 + pid * 16 + ti * 4 + tj);
                    } else {
                        V4PublicSpaceStamps.Stamp sp = park(kind, null, pick(hash(pid, ti, tj), 4), tx, tz);
                        stamp(sp, tx, tz, (byte) 9, false);
                    }
                }
            }
        }
    }

    /* ===== the cemetery: rows of graves inside the wall ring ===== */

    private void cemetery(V5TownPlan.Parcel p) {
        BlockState[] walls = {mc("mossy_cobblestone_wall"), mc("cobblestone_wall"),
                mc("stone_brick_wall"), mc("mossy_stone_brick_wall")};
        // the walled compound
        int rx = (int) Math.ceil(p.radius());
        for (int z = (int) p.cz() - rx; z <= (int) p.cz() + rx; z++) {
            for (int x = (int) p.cx() - rx; x <= (int) p.cx() + rx; x++) {
                // Distances are measured from the block centre, hence the + 0.5.
                double pdx = x + 0.5 - p.cx(), pdz = z + 0.5 - p.cz();
                double d = Math.hypot(pdx, pdz);
                if (d > p.radius() - 3) continue;             // the wall ring
                // Only blocks at least 3 blocks past the centre line on the sx or sz side are
                // kept. Graves therefore fill just that part of the disc, and a zero sx or sz
                // leaves that axis unrestricted.
                if (p.sx() != 0 && pdx * p.sx() < 3) continue; // the gate gap
                if (p.sz() != 0 && pdz * p.sz() < 3) continue;
                // floorMod keeps the 4 x 6 grid steady across negative coordinates. Column 1, rows
                // 1..3 form a grave bay, and column 3, row 0 may hold a lantern.
                int rxx = Math.floorMod(x, 4), rzz = Math.floorMod(z, 6);
                if (rxx == 1 && rzz >= 1 && rzz <= 3) {
                    // grave bay
                    long h = hash(x / 4, z / 6, 11);
                    // About one bay in seven stays bare.
                    if (pick(h, 7) == 0) continue;            // an empty plot
                    groundAt(x, z, pick(h, 3) == 0 ? mc("rooted_dirt") : mc("coarse_dirt"), (byte) 13);
                    // Row 1 of a bay gets the marker and row 3 may get a flower, so each grave
                    // reads marker, plot, flower along z.
                    if (rzz == 1) {
                        if (pick(h, 4) == 0) column(x, z, mc("spruce_fence"), mc("spruce_fence"));
                        else column(x, z, walls[pick(h >>> 8, walls.length)]);
                    } else if (rzz == 3 && pick(h, 5) == 0) {
                        column(x, z, mc(pick(h, 2) == 0 ? "poppy" : "wither_rose"));
                    }
                } else if (rxx == 3 && rzz == 0 && pick(hash(x, z, 12), 9) == 0) {
                    column(x, z, mc("lantern", "hanging", "false"));
                }
            }
        }
    }

    private void waterworks(V5TownPlan.Parcel p) { B7Waterworks.build(this, p); }

    /* Street lamps along the sidewalks, facing the road */

    void lamps() {
        int id = 0;
        for (V5Street s : plan.streets()) {
            id++;
            if (s.kind() == V5Street.Kind.SERVICE || s.kind() == V5Street.Kind.ROUNDABOUT
                    || s.kind() == V5Street.Kind.LANE || s.kind() == V5Street.Kind.FUSSWEG) continue;
            double half = s.kind().total / 2.0;
            int side = 1;
            // The first lamp sits 10 + pick(..., 20) blocks in, and lamps stop 8 blocks short of
            // the end.
            double o = 10 + pick(hash(id, 0, 13), 20);
            while (o < s.length() - 8) {
                int seg = s.indexAt(o);
                V5Geometry.P pos = s.point(seg), t = s.tangent(seg);
                V5Geometry.P n = new V5Geometry.P(-t.z(), t.x());
                // side starts at 1 and flips before use, so the first lamp of a street stands on
                // side -1 and later ones alternate.
                side = -side;
                // half - 1 places the lamp one block inside the street's outer edge.
                V5Geometry.P at = pos.plus(n.times(side * (half - 1)));
                int x = (int) Math.floor(at.x()), z = (int) Math.floor(at.z());
                // inside() must be checked before indexing walk and road, which use the index x +
                // z * w.
                if (inside(x, z) && raster.walk[x + z * w] && !raster.road[x + z * w]) {
                    // no lamps close to a junction
                    boolean crowded = false;
                    for (V5Geometry.P j : raster.junctions) if (j.dist(at) < 14) crowded = true;
                    if (!crowded) {
                        // This vector points from the lamp back toward the centre line, so the
                        // lamp faces the road. The larger axis decides the facing.
                        double vx = -n.x() * side, vz = -n.z() * side;
                        String facing = Math.abs(vx) > Math.abs(vz) ? (vx > 0 ? "east" : "west") : (vz > 0 ? "south" : "north");
                        // the lamp must reach over a road; otherwise take the first facing
                        // that does, or leave the spot empty
                        if (!roadAhead(x, z, facing)) {
                            facing = null;
                            for (String f : FACINGS) if (facing == null && roadAhead(x, z, f)) facing = f;
                            // The continue skips the step at the end of the loop, so it must
                            // advance o here, or the loop would never end.
                            if (facing == null) { o += 36; continue; }
                        }
                        BlockState[] lamp = lampColumn("streetlamp_1", facing);
                        if (lamp != null) walkColumn(x, z, lamp);
                    }
                }
                // Lamps are spaced 36 blocks apart along the street, whether or not one was
                // placed.
                o += 36;
            }
        }
    }

    /** Is the street just ahead in given facing direction? (checks the immediate 3 blocks) */
    private boolean roadAhead(int x, int z, String f) {
        // Any string other than the four FACINGS gives dx = dz = 0, so only the lamp's own cell is
        // tested.
        int dx = f.equals("east") ? 1 : f.equals("west") ? -1 : 0;
        int dz = f.equals("south") ? 1 : f.equals("north") ? -1 : 0;
        for (int k = 1; k <= 3; k++) {
            int ax = x + dx * k, az = z + dz * k;
            if (inside(ax, az) && raster.road[ax + az * w]) return true;
        }
        return false;
    }

    /* Hand-crafted scenes stamped around the city */

    void scenes() {
        int id = 0;
        for (V5TownPlan.Scene sc : plan.scenes()) {
            // id is post-incremented, so scenes are numbered from 0, unlike parcels.
            Scene scene = new Scene(sc, id++);
            switch (sc.kind()) {
                case "heli" -> heli(scene);
                case "checkpoint" -> checkpoint(scene);
                case "camp" -> camp(scene);
                case "grab" -> grave(scene);
                case "gefecht" -> lastStand(scene);
                case "lazarett" -> fieldHospital(scene);
                case "bus" -> schoolBus(scene);
                case "picknick" -> picnic(scene);
                case "hochsitz" -> huntingStand(scene);
                case "abwurf" -> supplyDrop(scene);
                case "garten" -> survivorGarden(scene);
                case "feuer" -> pyre(scene);
                case "wohnmobil" -> camper(scene);
                case "funk" -> radioPost(scene);
                default -> { }
            }
            // ZombieCraft props for the scene's kind
            zcraft(scene, sc.kind());
        }
    }

    // ZombieCraft props placed per scene kind, relative to the scene centre
    private void zcraft(Scene scene, String kind) {
        switch (kind) {
            case "heli" -> {
                scene.zc(0, 5, "sui_shi_dui", "north");
                scene.zc(-5, -1, "fierbarrol_1", "north");
                scene.zc(5, 3, "shi_ti_5", "east");
                scene.zc(-2, -5, "deadpmc_2", "south");
                scene.zc(6, -1, "sfz_dishangxueye", "north");
            }
            case "checkpoint" -> {
                scene.zc(-6, -3, "hesco_sandwall", "north");
                scene.zc(6, -3, "hesco_sandwall", "north");
                scene.zc(-3, -6, "barbed_wire_1", "north");
                scene.zc(3, -6, "barbed_wire_1", "north");
                scene.zc(-5, 4, "sfz_militarytent", "south");
                scene.zc(5, 0, "m_2hmg", "south");
                scene.zc(5, 4, "military_box_1", "west");
                scene.zc(-1, 5, "ammobox_1", "north");
                scene.zc(0, -6, "sfz_luzhang", "north");
            }
            case "camp" -> {
                scene.zc(-5, -6, "sfz_zhangp", "south");
                scene.zc(6, 5, "sfz_zhangp_2", "west");
                scene.zc(2, 3, "sleepingbag", "east");
                scene.zc(-2, -2, "sleepingbag", "west");
                scene.zc(4, -1, "sfz_shaokaojia", "north");
                scene.zc(-3, 3, "foodandwater", "north");
                scene.zc(3, 5, "sfz_dengshanbao", "south");
            }
            case "grab" -> {
                scene.zc(0, 5, "shi_ti_1", "north");
                scene.zc(5, -5, "shi_ti_9", "east");
                scene.zc(-4, 6, "sfz_dishangxueye", "north");
            }
            case "gefecht" -> {
                scene.zc(-3, 3, "deadpmc_5", "east");
                scene.zc(3, 4, "deadpmc_9", "west");
                scene.zc(-1, -2, "bulletshell_1", "north");
                scene.zc(1, -3, "bulletshell_1", "east");
                scene.zc(2, 0, "sfz_shouqiang", "north");
                scene.zc(-5, -2, "sandbag_1", "north");
                scene.zc(5, -2, "sandbag_2", "north");
                scene.zc(0, 5, "blood_1", "north");
            }
            case "lazarett" -> {
                scene.zc(-4, 4, "medicalbed_1", "north");
                scene.zc(-2, 4, "medicalbed_1", "north");
                scene.zc(0, 5, "infusionstand", "north");
                scene.zc(2, 4, "operatabed", "north");
                scene.zc(4, 5, "sfz_dakaideyiliaoxiang", "north");
                scene.zc(6, -4, "hospitalpartitioncurtain_1", "west");
            }
            case "bus" -> {
                scene.zc(-3, 5, "sfz_ss", "north");
                scene.prop(4, -3, "trashbag_2", "north");
                scene.zc(0, 5, "sfz_dishangxueye_2", "north");
            }
            case "picknick" -> {
                scene.zc(0, -1, "foodandwater", "north");
                scene.zc(-4, 3, "folding_chair_1", "east");
            }
            case "hochsitz" -> {
                scene.zc(-3, -2, "sfz_ss", "north");
                scene.zc(4, -2, "sfz_gouhuo", "north");
            }
            case "abwurf" -> {
                scene.zc(4, 1, "military_box_1", "south");
                scene.zc(-4, 2, "weaponboxbig_1", "east");
                scene.zc(-1, -3, "ammobox_1", "north");
                scene.zc(2, -3, "lightstick_1", "north");
            }
            case "garten" -> {
                scene.zc(6, 3, "sfz_dengshanbao", "west");
            }
            case "feuer" -> {
                scene.zc(-3, 3, "shi_ti_5", "south");
                scene.zc(3, 3, "sfz_ranhaodetietong", "north");
            }
            case "wohnmobil" -> {
                scene.zc(0, 6, "folding_table", "north");
                scene.zc(-3, 6, "folding_chair_1", "east");
                scene.zc(5, 3, "sfz_gouhuo", "north");
                scene.zc(-5, -3, "luntai_1", "north");
            }
            case "funk" -> {
                scene.zc(-3, -2, "satellitereceiver", "south");
                scene.zc(-4, 1, "solarpad", "north");
                scene.zc(-4, 3, "solarpad", "north");
                scene.zc(3, -3, "sfz_fadianji", "west");
                scene.zcOn(3, 5, "sfz_laoshishouyinji", "north",
                        mc("barrel", "facing", "up"));
            }
            default -> { }
        }
    }

    /** Helicopter crash: a wreck model if one fits, otherwise a block-built hull
        with tail boom, rotor blades and props around it. */
    private void heli(Scene s) {
        // On success the block-built hull is skipped entirely.
        if (B7Wracks.heli(this, s.cx, s.cz, s.turns, s.h)) return;     // the wreck model was placed

        s.disc(6.5, mc("coarse_dirt"), mc("gravel"), mc("black_concrete_powder"), mc("coarse_dirt"));
        BlockState lZebra = mc("gray_concrete"), dark = mc("black_concrete"), glass = mc("gray_stained_glass_pane");
        // hull
        for (int dx = -3; dx <= 2; dx++) {
            // The upper layer is left empty at dx -3 and -2, which gives the hull a broken top
            // toward the tail.
            s.col(dx, 0, dark, dx >= -1 ? lZebra : null);
            s.col(dx, 1, dark, dx == 2 ? glass : lZebra);
        }
        s.col(3, 0, dark, glass);
        s.col(3, 1, dark, glass);
        // tail boom
        for (int dx = -7; dx <= -4; dx++) s.col(dx, 0, dark);
        s.col(-8, 0, dark, mc("iron_bars"));
        // shattered rotor blades as iron trapdoor blades
        BlockState blade = mc("iron_trapdoor", "half", "bottom", "facing", s.face("north"));
        // dx & 1 alternates the blade rows, with even dx at z = -3 and odd dx at z = -4, over x =
        // -1..4.
        for (int dx = -2; dx <= 3; dx++) s.col(dx + 1, -3 - (dx & 1), blade);
        s.col(5, 3, blade);
        s.col(6, 4, blade);
        // casualties + loot
        s.prop(-1, 3, "bodybag", "east");
        s.prop(4, -2, "remains_1", "south");
        s.prop(-3, -3, "oildrum", "north");
    }

    /** Road checkpoint: a sandbag line with two lanes, cones, a green wool block,
        props, a fence post with an open gate and spent shells. */
    private void checkpoint(Scene s) {
        // gravel plate with a dirt rim
        s.disc(5.5, mc("gravel"), mc("coarse_dirt"));
        // straight sandbag line with openings
        BlockState barrier = b("sandbag_2", "facing", s.face("south"));
        // If the sandbag block is unavailable, b() returns null and a sandstone wall stands in.
        if (barrier == null) barrier = mc("sandstone_wall");
        for (int dx = -4; dx <= 4; dx++) {
            // Skipping |dx| <= 1 leaves a 3-wide lane gap at x = -1..1.
            if (Math.abs(dx) <= 1) continue;                   // the lane gap
            s.col(dx, -3, barrier);                            // mid-line
        }
        for (int dx : new int[]{-4, 4}) s.col(dx, -2, barrier, barrier);  // wing returns
        // traffic cones guide into the lanes
        s.prop(-1, -4, "trafficcone_2", "south");
        s.prop(1, -4, "trafficcone_2", "south");
        // a 3x3 green wool block behind the line
        BlockState hesco = mc("green_wool");
        for (int dx = -1; dx <= 1; dx++) {
            s.col(dx, 2, hesco, mc("green_carpet"));
            s.col(dx, 4, hesco, mc("green_carpet"));
            // The middle row carries wool only on its upper layer, with its lower layer left
            // empty.
            s.col(dx, 3, null, hesco);
        }
        // checkpoint furniture behind the line
        s.prop(3, 3, "woodencrate", "west");
        s.prop(3, 2, "oildrum", "west");
        s.prop(-3, 1, "bodybag", "east");
        // fence post with an open gate on top
        s.col(0, 0, mc("oak_fence"), mc("oak_fence_gate", "facing", s.face("east"), "open", "true"));
        s.prop(-2, -1, "remains_4", "south");
        s.prop(2, -1, "remains_3", "east");
        BlockState casings = b("b7_cities:spent_shells", "facing", s.face("north"), "variant", "1");
        // The second shell state is only tried when the first one resolved.
        if (casings != null) { s.col(-3, -2, casings); s.col(0, -2, b("b7_cities:spent_shells", "facing", s.face("east"), "variant", "2")); }
    }

    /** Survivor camp: three wool tents around an unlit campfire, chairs and crates. */
    private void camp(Scene s) {
        // earth clearing with a trampled inner ring
        s.disc(6.0, mc("coarse_dirt"), mc("dirt_path"), mc("coarse_dirt"));
        // unlit campfire in the centre
        s.col(0, 0, mc("campfire", "lit", "false"));
        // three tents, colours rotated by the scene hash
        int[][] tents = {{-4, -3}, {3, -4}, {-3, 4}};
        String[] cols = {"white_wool", "lime_wool", "brown_wool"};
        for (int t = 0; t < tents.length; t++) {
            // s.h & 1 shifts the colour order by 0 or 1. The order is white, lime, brown or lime,
            // brown, white, and never one of the other rotations.
            BlockState cloth = mc(cols[(t + (int) (s.h & 1)) % cols.length]);
            for (int i = 0; i < 3; i++) {
                s.col(tents[t][0] + i, tents[t][1], cloth);
                s.col(tents[t][0] + i, tents[t][1] + 2, cloth);
                // The middle row is the tent's inside. Only its last block, i == 2, gets a fence
                // post under the cloth.
                s.col(tents[t][0] + i, tents[t][1] + 1,
                        i == 2 ? mc("oak_fence") : null, cloth);
            }
        }
        // furniture + provisions
        s.prop(2, 1, "foldingchair", "west");
        s.prop(-2, 1, "plasticchair", "east");
        s.prop(1, -2, "knapsack", "south");
        s.prop(-1, 3, "woodencrate", "north");
        s.prop(4, 2, "trashbag", "west");
        s.col(0, 2, mc("barrel", "facing", "up"));             // supply barrel
    }

    /** Mass grave: dug-up dirt rows with fence posts, body bags and a lantern. */
    private void grave(Scene s) {
        // three dirt rows, each with a line of fence posts along it
        for (int row = -2; row <= 2; row += 2) {
            for (int dx = -5; dx <= 5; dx++) {
                // The hash takes no scene value, so every mass grave gets the same rooted-dirt
                // pattern.
                s.ground(dx, row, pick(hash(dx, row, 31), 3) == 0 ? mc("rooted_dirt") : mc("coarse_dirt"));
                s.ground(dx, row + 1, mc("coarse_dirt"));
            }
            // Posts stand one row before each dirt pair. For rows 0 and 2 they land on the second
            // dirt line of the row before.
            for (int dx = -5; dx <= 5; dx += 2) s.col(dx, row - 1, mc("spruce_fence"), mc("spruce_fence"));
        }
        // the bodybags
        s.prop(-6, 4, "bodybag", "east");
        s.prop(-6, 5, "bodybag", "east");
        s.prop(6, -4, "bodybag", "west");
        s.col(-7, -3, mc("lantern", "hanging", "false"));
    }

    /** Last stand: a sandbag line, the fallen behind it, bones and a skull. */
    private void lastStand(Scene s) {
        // trampled gravel with dirt shoulders
        s.disc(5.0, mc("coarse_dirt"), mc("gravel"), mc("coarse_dirt"));
        // straight sandbag barricade facing north
        BlockState sand = b("sandbag", "facing", s.face("north"));
        for (int dx = -4; dx <= 4; dx++) {
            s.col(dx, -1, sand != null ? sand : mc("sandstone_wall"));
        }
        // casualties
        s.prop(-2, 1, "remains_1", "north");
        s.prop(2, 1, "remains_1", "east");
        s.prop(0, 2, "bodybag", "west");
        s.prop(4, 2, "oildrum", "south");
        // bones in front of the line
        s.col(-3, -3, mc("bone_block", "axis", "x"));
        // pick(s.h, 16) gives one of the skull's sixteen rotation steps.
        s.col(3, -3, mc("skeleton_skull", "rotation", String.valueOf(pick(s.h, 16))));
    }

    /** Field hospital: a white wool tent with a red roof band, body bags inside
        and crates by the open side. */
    private void fieldHospital(Scene s) {
        // trampled clearing
        s.disc(6.0, mc("gravel"), mc("coarse_dirt"));
        // white wool walls and roof, red centre band, open east flap
        BlockState cloth = mc("white_wool");
        for (int dx = -3; dx <= 3; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // The footprint is 7 x 5 with walls three blocks high. The cell at (3, 0) is left
                // open as the flap.
                boolean wall = Math.abs(dz) == 2 || Math.abs(dx) == 3;
                boolean flap = dx == 3 && dz == 0;   // the open door
                if (wall && !flap) s.col(dx, dz, cloth, cloth, cloth);
                else if (Math.abs(dz) <= 1) s.col(dx, dz, null, null, null, dx == 0 && dz == 0 ? mc("red_wool") : cloth);
            }
        }
        // The red band spans the whole of x = 0 across dz -1..1, not just the centre cell set
        // above.
        for (int dz = -1; dz <= 1; dz++) s.col(0, dz, null, null, null, mc("red_wool"));
        // the patients + a chair
        s.prop(-2, 0, "bodybag", "east");
        s.prop(-2, 1, "bodybag", "east");
        s.prop(1, -1, "foldingchair", "west");
        // supplies outside the tent
        s.prop(5, -2, "bodybag", "south");
        s.prop(5, 2, "woodencrate", "west");
        s.prop(5, 3, "woodencrate", "west");
    }

    /** School bus: a wreck model if one fits, otherwise a yellow block hull
        with luggage scattered around it. */
    private void schoolBus(Scene s) {
        if (B7Wracks.bus(this, s.cx, s.cz, s.turns, s.h)) return;      // the wreck model was placed

        s.disc(6.0, mc("gravel"), mc("coarse_dirt"));
        // 3-wide block hull
        BlockState yellow = mc("yellow_concrete"), white = mc("yellow_terracotta"), glass = mc("glass_pane"), dark = mc("black_concrete");
        for (int dx = -4; dx <= 4; dx++) {
            // The dark ends sit at |dx| = 3, one block in from the yellow tips at |dx| = 4.
            boolean ends = dx == -3 || dx == 3;
            s.col(dx, -1, ends ? dark : yellow, white);
            // The middle row is glass along the body and yellow at both tips.
            s.col(dx, 0, Math.abs(dx) == 4 ? yellow : glass, yellow);   // windows between the ends
            s.col(dx, 1, ends ? dark : yellow, white);
        }
        // baggage around the bus
        s.prop(-2, 3, "luggage", "south");
        s.prop(1, 4, "knapsack", "north");
        s.prop(3, 3, "bodybag", "west");
        s.prop(-5, -3, "luggage", "east");
    }

    /** Picnic: a chequered blanket, two chairs, a balloon, a stroller and a trash bag. */
    private void picnic(Scene s) {
        // checkered blanket 4×3
        for (int dx = -1; dx <= 2; dx++) for (int dz = -1; dz <= 1; dz++) {
            // Java's % yields -1 for odd negative sums, so those cells still come out white and
            // the checker holds across x = -1.
            s.col(dx, dz, mc((dx + dz) % 2 == 0 ? "red_carpet" : "white_carpet"));
        }
        s.prop(-3, 0, "plasticchair", "east");
        s.prop(4, 1, "foldingchair", "west");
        s.prop(2, 3, "balloon", "south");
        s.prop(-2, -3, "stroller", "south");
        s.prop(1, -3, "trashbag", "north");
    }
}
