package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.biome.DtcBiomeRole;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

final class V6Plaetze {

    /**
     * Index i in F, DX and DZ names the same direction; north is -z.
     */
    private static final String[] F = {"north", "east", "south", "west"};
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};

    /** Bankmodelle; der Index STAIRS steht fuer eine Bank aus Holztreppen. */
    private static final String[] BENCHES = {
            "parkbenches", "zcraft_decorations:mu_deng_zi",
            "zcraft_decorations:shi_deng_zi", "bench"};
    /**
     * Bench indices run from 0 to STAIRS inclusive, which is why pickers use STAIRS + 1.
     */
    private static final int STAIRS = V6Plaetze.BENCHES.length;
    private static final String[] BINS = {
            "trashcan", "trashcan_2", "trashcan_3", "indoorgarbagebin",
            "zcraft_decorations:sfz_lajitong"};
    private static final String[] WOODS = {"spruce", "dark_oak", "oak", "birch"};
    private static final String[] POSTS = {"polished_blackstone_wall", "stone_brick_wall",
            "andesite_wall", "cobblestone_wall", "deepslate_brick_wall"};
    private static final String[] PARASOLS = {
            "parasol_1", "parasol_2", "parasol_3", "parasol_4", "parasol_5",
            "parasol_6", "parasol_7"};
    /** Ausweich-Sitzmoebel, falls keine Bank der Palette passt. */
    private static final String[] MORE_BENCHES = {
            "zcraft_decorations:sfz_publicseats_1", "subwayseats",
            "zcraft_decorations:sfz_publicseats"};

    private final V5Decor d;
    private final int w;
    /**
     * Keys of palettes already handed out, so that squares try to differ.
     */
    private final Set<String> palettes = new HashSet<>();
    /**
     * Positions [x, z] per key, read by nearPlaced.
     */
    private final Map<String, List<int[]>> placed = new HashMap<>();

    interface Lay {
        boolean lay(Put put);
    }

    /**
     * Bench and lamp fields hold indices, while bin, wood and post fields hold names; key is the
     * string checked against palettes.
     */
    private record Pal(String key, int bench1, int bench2, int lamp1, int lamp2,
                       String bin1, String bin2, int plant, String wood,
                       String post, int tree, int awning0, int parasol0) {
    }

    private Pal palette(Sq s) {
        long h = d.hash(s.h, 77L, 9500L);
        int bench1 = d.pick(h, STAIRS + 1);
        int lamp1 = d.pick(h >>> 8, 4);
        int bin1 = d.pick(h >>> 16, BINS.length);
        int plant = d.pick(h >>> 24, 4);
        // Bereits vergebene Paletten werden reihum abgewandelt.
        for (int attempt = 0; attempt < 60
                && palettes.contains(bench1 + "-" + lamp1 + "-" + bin1 + "-" + plant); attempt++) {
            switch (attempt % 4) {
                case 0 -> bench1 = (bench1 + 1) % (STAIRS + 1);
                case 1 -> lamp1 = (lamp1 + 1) % 4;
                case 2 -> bin1 = (bin1 + 1) % BINS.length;
                default -> plant = (plant + 1) % 4;
            }
        }
        String key = bench1 + "-" + lamp1 + "-" + bin1 + "-" + plant;
        // Palettes depend on which keys earlier squares took, so changing the order in which
        // squares are handled changes their palettes.
        palettes.add(key);
        // The offset runs from 1 to STAIRS, so the second bench always differs from the first. For
        // example, bench1 3 with a pick of 2 gives (3 + 1 + 2) % 5 = 1. Lamps and bins follow the
        // same rule with their own sizes.
        int bench2 = (bench1 + 1 + d.pick(h >>> 32, STAIRS)) % (STAIRS + 1);
        int lamp2 = (lamp1 + 1 + d.pick(h >>> 36, 3)) % 4;
        int bin2 = (bin1 + 1 + d.pick(h >>> 40, BINS.length - 1)) % BINS.length;
        return new Pal(key, bench1, bench2, lamp1, lamp2, BINS[bin1], BINS[bin2], plant,
                WOODS[d.pick(h >>> 44, WOODS.length)],
                POSTS[d.pick(h >>> 48, POSTS.length)],
                treeKind(d.pick(h >>> 52, 3)),
                d.pick(h >>> 56, 7), d.pick(h >>> 60, 7));
    }

    private int treeKind(int r) {
        // Maps r from 0 to 2 onto the kinds listed at tree. Snow gets birch or spruce, burnt and
        // radioactive land dark oak or a dead trunk, and desert acacia or a dead trunk. Other
        // biomes keep oak, birch or dark oak.
        if (d.role == DtcBiomeRole.SNOW) {
            return r == 0 ? 1 : 3;
        }
        if (d.role == DtcBiomeRole.BURNT_FOREST || d.role == DtcBiomeRole.RADIOACTIVE_WASTELAND) {
            return r == 0 ? 2 : 4;
        }
        if (d.role == DtcBiomeRole.DESERT) {
            return r == 0 ? 5 : 4;
        }
        return r;
    }

    private boolean dry() {
        return d.role == DtcBiomeRole.DESERT;
    }

    private boolean cold() {
        return d.role == DtcBiomeRole.SNOW;
    }

    private boolean ruined() {
        return d.role == DtcBiomeRole.BURNT_FOREST
                || d.role == DtcBiomeRole.RADIOACTIVE_WASTELAND;
    }

    private static double[] box(String model) {
        // Ruin boxes take precedence over this class's table, which takes precedence over
        // V6Bauten.
        double[] ruin = V5Ruinwerk.box(model);
        if (ruin != null) {
            return ruin;
        }
        double[] own = BOXES.get(model);
        return own != null ? own : V6Bauten.box(model);
    }

    /** Liefert die vom Modell belegten Zellen relativ zum Ankerpunkt, gedreht nach Blickrichtung. */
    private static List<int[]> cells(String model, String facing) {
        double[] bounds = box(model);
        List<int[]> list = new ArrayList<>();
        // A box whose bounds[4] is below 1.0 claims only the anchor cell.
        if (bounds[4] < 1.0) {
            list.add(new int[]{0, 0});
            return list;
        }
        // Bounds are in sixteenths of a block. The one-pixel inset stops a model that overhangs a
        // cell edge by a pixel from claiming the next cell: x from 0 to 17 gives only cell 0.
        int minX = (int) Math.floor((bounds[0] + 1.0) / 16.0);
        int minZ = (int) Math.floor((bounds[1] + 1.0) / 16.0);
        int maxX = (int) Math.ceil((bounds[2] - 1.0) / 16.0) - 1;
        int maxZ = (int) Math.ceil((bounds[3] - 1.0) / 16.0) - 1;
        // A box narrower than the inset falls back to the cell of its centre. For example, x from
        // 15 to 17 gives cell 1.
        if (minX > maxX) {
            minX = maxX = (int) Math.floor((bounds[0] + bounds[2]) / 32.0);
        }
        if (minZ > maxZ) {
            minZ = maxZ = (int) Math.floor((bounds[1] + bounds[3]) / 32.0);
        }
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                int[] cell;
                // The cases turn the offset by a quarter, a half or three quarters; north and any
                // unknown facing keep it as is.
                switch (facing) {
                    case "east" -> cell = new int[]{-cz, cx};
                    case "south" -> cell = new int[]{-cx, -cz};
                    case "west" -> cell = new int[]{cz, -cx};
                    default -> cell = new int[]{cx, cz};
                }
                list.add(cell);
            }
        }
        // The anchor cell is always claimed, even when the box lies entirely beside it.
        boolean hasOrigin = false;
        for (int[] cell : list) {
            hasOrigin |= cell[0] == 0 && cell[1] == 0;
        }
        if (!hasOrigin) {
            list.add(new int[]{0, 0});
        }
        return list;
    }

    /** Fasst gleichartige Laternenmodelle unter einem gemeinsamen Schluessel zusammen. */
    private static String capKey(String model) {
        return switch (model) {
            case "doomsday_decoration:streetlamp_1", "doomsday_decoration:streetlamp_3" -> "lamp:single";
            case "doomsday_decoration:streetlamp_2", "doomsday_decoration:streetlamp_4" -> "lamp:double";
            case "doomsday_decoration:parkstreetlights", "doomsday_decoration:parkstreetlights_2" -> "lamp:lantern";
            default -> model;
        };
    }

    /**
     * Every key gets the same limit of 3.
     */
    private static int cap(String key) {
        return 3;
    }

    private static int dirIndex(String facing) {
        for (int i = 0; i < 4; i++) {
            if (F[i].equals(facing)) {
                return i;
            }
        }
        // Unknown facings count as north.
        return 0;
    }

    /** Prueft, ob ein gleichartiges Objekt innerhalb von 8 Bloecken bereits steht. */
    private boolean nearPlaced(String key, int x, int z) {
        List<int[]> positions = placed.get(key);
        if (positions == null) {
            return false;
        }
        for (int[] pos : positions) {
            int dx = pos[0] - x;
            int dz = pos[1] - z;
            // Compares squared distances: 8 blocks in a straight line counts, but 6 and 6 (72)
            // does not.
            if (dx * dx + dz * dz <= 64.0) {
                return true;
            }
        }
        return false;
    }

    private void setGround(int x, int z, BlockState state) {
        if (d.inside(x, z) && state != null) {
            int index = x + z * w;
            // The index is only built after the inside check. Lots, roads, walkways and islands
            // are never covered, and a null state is ignored.
            if (!d.lot[index] && !d.raster.road[index] && !d.raster.walk[index] && !d.raster.island[index]) {
                d.ground.put(index, state);
            }
        }
    }

    private boolean place(Sq sq, int mode, long salt, int tries, Lay lay) {
        return place(sq, mode, salt, tries, false, lay);
    }

    /**
     * Mischt die Zellen des Platzes und sucht je nach Modus eine Stelle samt Blickrichtung:
     * 0 am Rand, 1 im Inneren, 2 neben einem Pfad, 4 an der Strasse, 5 auf das Blickziel
     * ausgerichtet, sonst beliebig.
     */
    private boolean place(Sq sq, int mode, long salt, int tries, boolean variant, Lay lay) {
        int n = sq.W * sq.H;
        int[] order = new int[n];
        for (int k = 0; k < n; k++) {
            order[k] = k;
        }
        long hash = d.hash(sq.h, salt, 9600L);
        // This is a seeded Fisher-Yates shuffle, so the same square and salt always visit the
        // cells in the same order.
        for (int k = n - 1; k > 0; k--) {
            // The bound k + 1 keeps the swap partner within 0 to k.
            int pick = d.pick(d.hash(hash, k, 1L), k + 1);
            int tmp = order[k];
            order[k] = order[pick];
            order[pick] = tmp;
        }
        // Only cells that pass the mode filter use up a try, including ones where lay or commit
        // then fails.
        for (int k = 0; k < n && tries > 0; k++) {
            int cell = order[k];
            if (sq.area[cell] && !sq.keep[cell]) {
                int cx = sq.x0 + cell % sq.W;
                int cz = sq.z0 + cell / sq.W;
                if (sq.free(cx, cz)) {
                    int rot;
                    switch (mode) {
                        case 0:
                            if (sq.dEdge[cell] > 1) {
                                continue;
                            }
                            rot = sq.toEdge[cell];
                            break;
                        case 1:
                            // Needs a distance of at least 3 from both the edge and the path.
                            if (sq.dEdge[cell] >= 3 && sq.dPath[cell] >= 3) {
                                rot = d.pick(d.hash(hash, cell, 2L), 4);
                                break;
                            }
                            continue;
                        case 2:
                            if (sq.dPath[cell] != 1 && sq.dPath[cell] != 2) {
                                continue;
                            }
                            // Turned half round from toPath.
                            rot = (sq.toPath[cell] + 2) % 4;
                            break;
                        case 4:
                            if (!sq.street[cell]) {
                                continue;
                            }
                            rot = -1;
                            // Takes the first road or walkway neighbour in the order north, east,
                            // south, west.
                            for (int dir = 0; dir < 4 && rot < 0; dir++) {
                                int nx = cx + DX[dir];
                                int nz = cz + DZ[dir];
                                if (d.inside(nx, nz)
                                        && (d.raster.road[nx + nz * w] || d.raster.walk[nx + nz * w])) {
                                    rot = dir;
                                }
                            }
                            if (rot < 0) {
                                continue;
                            }
                            break;
                        case 5: {
                            if (Double.isNaN(sq.qx)) {
                                continue;
                            }
                            double dx = sq.qx - (cx + 0.5);
                            double dz = sq.qz - (cz + 0.5);
                            double dist = Math.hypot(dx, dz);
                            // Only cells whose centre lies 3 to 7.5 blocks from the target are
                            // used; a NaN in qx marks a square without a target.
                            if (dist < 3.0 || dist > 7.5) {
                                continue;
                            }
                            // Takes the dominant axis towards the target, with ties going to x,
                            // and turns it half round. A target 5 east and 2 south gives 1, then
                            // 3.
                            rot = ((Math.abs(dx) >= Math.abs(dz) ? (dx > 0.0 ? 1 : 3) : (dz > 0.0 ? 2 : 0)) + 2) % 4;
                            break;
                        }
                        default:
                            rot = d.pick(d.hash(hash, cell, 2L), 4);
                            break;
                    }
                    tries--;
                    Put put = new Put(sq, cx, cz, rot, variant);
                    if (lay.lay(put) && put.commit()) {
                        // Kept so focusOn can aim later placements relative to this one.
                        sq.lastX = cx;
                        sq.lastZ = cz;
                        sq.lastR = rot;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * following runs along the last rotation and across perpendicular to it. For example, rotation
     * 0 at (10, 20) with 4 and 1 gives (14.5, 21.5). The half block matches the cell centres that
     * mode 5 measures from.
     */
    private void focusOn(Sq s, double following, double across) {
        double tx, tz;
        switch (s.lastR) {
            case 1 -> {
                tx = s.lastX - across;
                tz = s.lastZ + following;
            }
            case 2 -> {
                tx = s.lastX - following;
                tz = s.lastZ - across;
            }
            case 3 -> {
                tx = s.lastX + across;
                tz = s.lastZ - following;
            }
            default -> {
                tx = s.lastX + following;
                tz = s.lastZ + across;
            }
        }
        s.qx = tx + .5;
        s.qz = tz + .5;
    }

    private int pick(Sq s, long salt, int n) {
        return d.pick(d.hash(s.h, salt, 9700L), n);
    }

    private BlockState leaves(String wood) {
        // Persistent leaves do not decay when no log is nearby.
        return V5Decor.mc(wood + "_leaves", "persistent", "true");
    }

    private boolean bench(Put put, int ox, int oz, String facing, boolean swap) {
        if (!view(put, ox, oz, facing)) {
            return false;
        }
        if (bench0(put, ox, oz, facing, swap)) {
            return true;
        }
        for (String model : MORE_BENCHES) {
            if (put.model(ox, oz, model, facing)) {
                put.seatCells.add(new int[]{put.x(ox, oz), put.z(ox, oz)});
                return true;
            }
        }
        return false;
    }

    /** Vor der Bank muessen zwei Zellen frei und unversperrt bleiben. */
    private boolean view(Put put, int ox, int oz, String facing) {
        int dir = dirIndex(facing);
        for (int step = 1; step <= 2; step++) {
            int x = put.x(ox + DX[dir] * step, oz + DZ[dir] * step);
            int z = put.z(ox + DX[dir] * step, oz + DZ[dir] * step);
            // Cells whose mask has bit 2 set count as blocked, just like occupied ones.
            if (!put.s.area(x, z) || put.s.occ[put.s.li(x, z)]) {
                return false;
            }
            if (put.mask.containsKey(put.key(x, z))
                    && (put.mask.get(put.key(x, z)) & 2) != 0) {
                return false;
            }
        }
        return true;
    }

    private boolean bench0(Put put, int ox, int oz, String facing, boolean swap) {
        Pal pal = put.s.pal;
        // swap makes the second bench the first choice.
        for (int bench : swap ? new int[]{pal.bench2(), pal.bench1()} : new int[]{pal.bench1(), pal.bench2()}) {
            if (bench != STAIRS) {
                if (put.model(ox, oz, BENCHES[bench], facing)) {
                    put.seatCells.add(new int[]{put.x(ox, oz), put.z(ox, oz)});
                    return true;
                }
            } else {
                // Drei Holztreppen quer zur Blickrichtung bilden eine Sitzreihe.
                String stairFacing = V5Decor.opposite(put.face(facing));
                BlockState state = V5Decor.mc(pal.wood() + "_stairs", "facing", stairFacing, "half", "bottom",
                        "shape", "straight");
                boolean alongX = facing.equals("north") || facing.equals("south");
                int[] offX = alongX ? new int[]{-1, 0, 1} : new int[]{0, 0, 0};
                int[] offZ = alongX ? new int[]{0, 0, 0} : new int[]{-1, 0, 1};
                boolean fits = true;
                for (int k = 0; k < 3; k++) {
                    fits &= put.fits(ox + offX[k], oz + offZ[k]);
                }
                if (fits) {
                    for (int k = 0; k < 3; k++) {
                        put.set(ox + offX[k], oz + offZ[k], 0, state);
                    }
                    put.seatCells.add(new int[]{put.x(ox, oz), put.z(ox, oz)});
                    return put.ok;
                }
            }
        }
        return false;
    }

    private void seatFront(Put put, int ox, int oz, String facing, int width) {
        int dir = dirIndex(facing);
        int dx = DX[dir];
        int dz = DZ[dir];
        // Both ends are inclusive, so an even width clears one extra cell: width 2 clears offsets
        // -1 to 1.
        for (int off = -width / 2; off <= width / 2; off++) {
            put.clear(ox + dx + (dz != 0 ? off : 0), oz + dz + (dx != 0 ? off : 0));
        }
    }

    private boolean bin(Put put, int ox, int oz, String facing, boolean swap) {
        Pal pal = put.s.pal;
        String[] models = swap ? new String[]{pal.bin2(), pal.bin1()} : new String[]{pal.bin1(), pal.bin2()};
        for (String model : models) {
            if (put.model(ox, oz, model, facing)) {
                put.binCells.add(new int[]{put.x(ox, oz), put.z(ox, oz)});
                return true;
            }
        }
        return false;
    }

    private boolean planter(Put put, int ox, int oz, int shift) {
        // floorMod keeps a negative shift within 0 to 3.
        int kind = Math.floorMod(put.s.pal.plant() + shift, 4);
        long hash = d.hash(put.x(ox, oz), put.z(ox, oz), 9810L);
        switch (kind) {
            case 0:
            case 1:
                if (put.model(ox, oz, kind == 0 ? "pottedplant" : "pottedplant_2", "south")) {
                    return true;
                }
                return put.model(ox, oz, kind == 0 ? "pottedplant_2" : "pottedplant", "south");
            case 2: {
                if (!put.fits(ox, oz)) {
                    return false;
                }
                String[] pots = {"white_terracotta", "light_gray_terracotta", "brown_terracotta", "terracotta"};
                String plant = !dry() && !ruined()
                        ? d.pick(hash, 3) == 0 ? "flowering_azalea" : "azalea"
                        : "dead_bush";
                put.col(ox, oz, V5Decor.mc(pots[d.pick(hash >>> 4, pots.length)]), V5Decor.mc(plant));
                return put.ok;
            }
            default: {
                if (!put.fits(ox, oz)) {
                    return false;
                }
                String[] potted = !dry() && !ruined()
                        ? new String[]{"potted_fern", "potted_azalea_bush", "potted_red_tulip",
                        "potted_spruce_sapling", "potted_flowering_azalea_bush", "potted_birch_sapling"}
                        : new String[]{"potted_dead_bush", "potted_cactus", "flower_pot"};
                put.col(ox, oz, V5Decor.mc(potted[d.pick(hash >>> 8, potted.length)]));
                return put.ok;
            }
        }
    }

    /** Baumarten: 0 Eiche, 1 Birke, 2 Schwarzeiche, 3 Fichte, 4 toter Stamm, 5 Akazie. */
    private boolean tree(Put put, int ox, int oz, int kind) {
        long hash = d.hash(put.x(ox, oz), put.z(ox, oz), 9820L);
        // The trunk is 3 or 4 blocks tall.
        int height = 3 + d.pick(hash, 2);
        String log;
        switch (kind) {
            case 1 -> log = "birch_log";
            case 2 -> log = "dark_oak_log";
            case 3 -> log = "spruce_log";
            case 4 -> log = d.pick(hash >>> 2, 2) == 0 ? "stripped_dark_oak_log" : "stripped_spruce_log";
            case 5 -> log = "acacia_log";
            default -> log = "oak_log";
        }
        String wood;
        switch (kind) {
            case 1 -> wood = "birch";
            case 2 -> wood = "dark_oak";
            case 3 -> wood = "spruce";
            case 5 -> wood = "acacia";
            default -> wood = "oak";
        }
        if (!put.fits(ox, oz)) {
            return false;
        }
        for (int y = 0; y < height; y++) {
            put.set(ox, oz, y, V5Decor.mc(log, "axis", "y"));
        }
        put.ground(ox, oz, V5Decor.mc(d.pick(hash >>> 4, 2) == 0 ? "rooted_dirt" : "coarse_dirt"));
        for (int dir = 0; dir < 4; dir++) {
            if (d.pick(hash >>> (6 + dir), 2) == 0) {
                put.ground(ox + DX[dir], oz + DZ[dir], V5Decor.mc("coarse_dirt"));
            }
        }
        if (kind == 4) {
            // Tote Staemme bekommen statt Laub zwei Zaunstummel als Aeste.
            String fence = log.contains("spruce") ? "spruce_fence" : "dark_oak_fence";
            int first = d.pick(hash >>> 12, 4);
            // The offset of 1 to 3 always puts the second branch in a different direction from the
            // first.
            int second = (first + 1 + d.pick(hash >>> 14, 3)) % 4;
            put.set(ox + DX[first], oz + DZ[first], height - 1, V5Decor.mc(fence));
            put.set(ox + DX[second], oz + DZ[second], height - 2, V5Decor.mc(fence));
            return put.ok;
        }
        BlockState state = leaves(wood);
        // A spruce crown starts one block lower and adds a plus-shaped layer and two top blocks;
        // acacia gets only one top block.
        int crown = kind == 3 ? height - 2 : height - 1;
        for (int lx = -1; lx <= 1; lx++) {
            for (int lz = -1; lz <= 1; lz++) {
                if (lx != 0 || lz != 0) {
                    boolean corner = lx != 0 && lz != 0;
                    // A corner is kept unless its pick gives 0; each corner reads its own bits
                    // between 16 and 24.
                    if (!corner || d.pick(hash >>> (16 + (lx + 1) * 3 + lz + 1), 3) != 0) {
                        put.set(ox + lx, oz + lz, crown, state);
                        if (!corner && kind != 3) {
                            put.set(ox + lx, oz + lz, crown + 1, state);
                        }
                    }
                }
            }
        }
        if (kind == 3) {
            for (int dir = 0; dir < 4; dir++) {
                put.set(ox + DX[dir], oz + DZ[dir], crown + 1, state);
            }
            put.set(ox, oz, height, state);
            put.set(ox, oz, height + 1, state);
        } else {
            put.set(ox, oz, height, state);
            if (kind != 5) {
                put.set(ox, oz, height + 1, state);
            }
        }
        // Leaf litter is only added when every block so far was placed.
        if (!dry() && !cold() && put.ok) {
            // Etwas Laubstreu auf zwei Nachbarzellen.
            for (int k = 0; k < 2; k++) {
                int pick = d.pick(hash >>> (40 + k * 3), 8);
                // Maps 0 to 7 onto the eight neighbours: 0 to 2 are the row at z - 1, 3 is x - 1,
                // 4 is x + 1, and 5 to 7 are the row at z + 1.
                int lx = pick < 3 ? pick - 1 : pick < 5 ? pick == 3 ? -1 : 1 : pick - 6;
                int lz = pick < 3 ? -1 : pick < 5 ? 0 : 1;
                if (put.fits(ox + lx, oz + lz)) {
                    put.set(ox + lx, oz + lz, 0,
                            V5Decor.mc("leaf_litter", "segment_amount", String.valueOf(1 + d.pick(hash >>> (50 + k), 4)),
                                    "facing", F[d.pick(hash >>> (54 + k * 2), 4)]));
                }
            }
        }
        return put.ok;
    }

    private boolean parasol(Put put, int ox, int oz, int start) {
        if (!put.fits(ox, oz)) {
            return false;
        }
        BlockState pole = V5Decor.b("roadsignpole", "facing", "south");
        // Without the pole block, nothing is placed.
        if (pole == null) {
            return false;
        }
        // Tries every parasol once, starting at start and wrapping round. The pole goes in at
        // heights 0 and 1 only after a model fits at height 2.
        for (int k = 0; k < PARASOLS.length; k++) {
            if (put.modelAt(ox, oz, 2, PARASOLS[(start + k) % PARASOLS.length], "south")) {
                put.set(ox, oz, 0, pole);
                put.set(ox, oz, 1, pole);
                return put.ok;
            }
        }
        return false;
    }
}
