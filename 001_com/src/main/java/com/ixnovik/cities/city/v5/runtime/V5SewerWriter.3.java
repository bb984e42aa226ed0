package com.ixnovik.cities.city.v5.runtime;
import com.ixnovik.cities.city.v5.V5Geometry;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;

/**
 * v5 Kanal-Ebene: Hallen, Kammern und ihre Einrichtung.
 */
public final class V5SewerWriter {

    final int w, h;

    private final long seed;
    private final List<Chamber> upperChambers = new ArrayList<>();

    private static final String[] HALL_KINDS = {
            "maschinenhalle", "ueberlebendenbasis", "sammlerhalle",
            "lagerhalle", "ueberlebendenbasis", "maschinenhalle"};

    record Chamber(String kind, int x0, int z0, int w, int d) {}

    /**
     * Hallen der Oberebene: 2-3 Segmente in einer Flucht, getrennt durch
     * Zwischenmauern mit Durchgang, per Gang an die naechste Treppe angebunden.
     */
    private void halls(Level level, List<V5Geometry.P> stairRooms) {
        // The XOR gives halls their own random stream, and the same seed always gives the same
        // halls.
        var rng = new Random(seed ^ 0x48414c4cL);
        int added = 0, placed = 0, attempts = 0;
        // At most two halls are placed, after 400 attempts in all. Two halls of three segments
        // reach the cap of six chambers.
        while (attempts < 400 && placed < 2 && added < 6) {
            attempts++;
            int segs = 2 + rng.nextInt(2);
            boolean along_x = rng.nextBoolean();
            int wth = 18 + rng.nextInt(3) * 4;
            // Umriss = Summe der Segmentlaengen plus je eine Zwischenmauer
            int lens[] = new int[segs];
            // Starts at segs - 1 for the one-block walls between segments. For lengths 22, 26 and
            // 30 the sum is 80.
            int lenSum = segs - 1;
            for (int g = 0; g < segs; g++) { lens[g] = 22 + rng.nextInt(4) * 4; lenSum += lens[g]; }
            int hw = along_x ? lenSum : wth, hd = along_x ? wth : lenSum;
            // Keeps 24 blocks of margin per side. max(1, ...) keeps the nextInt bound positive
            // when the hall is wider than the map minus the margins.
            int ox = 24 + rng.nextInt(Math.max(1, w - 48 - hw));
            int oz = 24 + rng.nextInt(Math.max(1, h - 48 - hd));
            if (!roomFits(level, ox, oz, hw, hd, 3)) continue;
            var centre = new V5Geometry.P(ox + hw / 2.0, oz + hd / 2.0);
            V5Geometry.P nearest = nearest(stairRooms, centre, null);
            if (nearest == null || nearest.dist(centre) > 80) continue;
            if (!clearOfStairs(lPath(centre, nearest), 1.5)) continue;

            // Segmente aneinandergereiht, getrennt durch 1er-Mauern mit Durchgang
            int cursor = 0;
            V5Geometry.P segCentre = null;
            for (int g = 0; g < segs; g++) {
                int sx = along_x ? ox + cursor : ox, sz = along_x ? oz : oz + cursor;
                int sw = along_x ? lens[g] : wth, sd = along_x ? wth : lens[g];
                rect(level, sx, sz, sw, sd, 7, (byte) 1);
                // Kinds continue across both halls via added. At most six chambers means the
                // indices stay within the six entries.
                upperChambers.add(new Chamber(HALL_KINDS[added % HALL_KINDS.length], sx, sz, sw, sd));
                added++;
                if (g > 0) // Durchgang in der Zwischenmauer (5 Bloecke breit, mind. 5 hoch)
                    for (int k = -2; k <= 2; k++) {
                        // cursor - 1 is the dividing wall in front of segment g. The doorway is
                        // centred on the hall width, k from -2 to 2.
                        int xx = along_x ? ox + cursor - 1 : ox + wth / 2 + k;
                        int zz = along_x ? oz + wth / 2 + k : oz + cursor - 1;
                        // Height is only raised, never lowered, so the doorway is at least 5 high.
                        int a = zz * w + xx; level.kind[a] = 1; level.height[a] = (byte) Math.max(level.height[a], 5);
                        level.style[a] = 1;
                    }
                var sc = new V5Geometry.P(sx + sw / 2.0, sz + sd / 2.0);
                // The main corridor leaves from the segment closest to the stair room.
                if (segCentre == null || sc.dist(nearest) < segCentre.dist(nearest)) segCentre = sc;
                cursor += lens[g] + 1;
            }
            line(level, lPath(segCentre, nearest), 1.5, -1, 4, (byte) 2);
            // zweite Anbindung von der gegenueberliegenden Hallenflanke aus
            var hookPrev = along_x ? new V5Geometry.P(segCentre.x() < centre.x() ? ox + hw - 3 : ox + 3, oz + hd / 2.0)
                    : new V5Geometry.P(ox + hw / 2.0, segCentre.z() < centre.z() ? oz + hd - 3 : oz + 3);
            // nearest is passed to exclude the stair already linked, so the second link goes to
            // another stair room.
            var hookTarget = nearest(stairRooms, hookPrev, nearest);
            if (hookTarget != null && hookTarget.dist(hookPrev) <= 60 && clearOfStairs(lPath(hookPrev, hookTarget), 1.5))
                line(level, lPath(hookPrev, hookTarget), 1.5, -1, 4, (byte) 2);
            // Counts even if the second link was not built.
            placed++;
        }
    }

    /** Stuetzenreihen im Raster 6: Schaft aus base, oben cap. */
    private void pillars(Level level, Chamber c, BlockState base, BlockState cap) { pillars(level, c, base, cap, 6); }

    /** Stuetzenreihen mit eigenem Raster. */
    private void pillars(Level level, Chamber c, BlockState base, BlockState cap, int pitch) {
        for (int z = c.z0() + 3; z < c.z0() + c.d() - 3; z += pitch)
            for (int x = c.x0() + 3; x < c.x0() + c.w() - 3; x += pitch) {
                if (!freeFloor(level, x, z)) continue;
                int i = z * w + x;
                // Column height follows the cell height, with cap on top. At height 0 the column
                // is empty.
                BlockState[] col = new BlockState[level.height[i]];
                for (int y = 0; y < col.length; y++) col[y] = (y == col.length - 1) ? cap : base;
                // The column goes into props, so later free-floor and containsKey checks skip this
                // cell.
                level.props.put(i, col);
            }
    }

    /** Richtet eine Kammer je nach ihrer Art ein. */
    private void furnishChamber(Level level, Chamber c, long salt) {
        List<Integer> wall = wallSide(level, c.x0(), c.z0(), c.w(), c.d());
        switch (c.kind()) {
            case "wohnraum" -> survivorQuarters(level, c, wall, salt);
            case "werkzeug" -> {
                station(level, wall, "ruined_forge", salt + 40);
                islands(level, c.x0(), c.z0(), c.w(), c.d(), "werkstatt", 24, salt);
                furnishZc(level, wall, new String[]{
                        "toolcart_1", "gong_zuo_tai_1", "sfz_daxinggongjuxiang",
                        "warehouseshelves_1", "sfz_huowujia", "toolbox_1", "sfz_tiejiazi"}, 2, salt);
                // je ein Vanilla-Arbeitsblock auf das erste freie Wandfeld
                for (String s : new String[]{"anvil", "grindstone", "crafting_table"})
                    for (int i : wall)
                        if (!level.props.containsKey(i)) { put(level, i % w, i / w, 0, V5Decor.mc(s)); break; }
                lights(level, wall, 1, "lantern");
            }
            case "kueche" -> {
                furnishZc(level, wall, new String[]{
                        "sfz_zaotai", "sfz_shipingui", "sfz_zhuangmanshuilanzi", "foodandwater",
                        "sfz_dishangguantou_1", "sfz_lanzi", "washbasin", "sfz_kongshipingui"}, 2, salt);
                centrePiece(level, c, new String[]{"sfz_zhuozi", "folding_table"},
                        new String[]{"sfz_dengzi", "folding_chair_1"}, salt);
                lights(level, wall, 1, "lantern");
            }
            case "krankenstation" -> {
                islands(level, c.x0(), c.z0(), c.w(), c.d(), "kranke", 30, salt);
                furnishZc(level, wall, new String[]{"medicalbed_1", "infusionstand", "sfz_dakaideyiliaoxiang", "sfz_yaojiazi", "hospitalpartitioncurtain_1", "operatabed"}, 2, salt);
                furnishRoom(level, wall, new String[]{"medicalbox", "firstaidkit", "stretcher", "bodybag"}, 3, salt, null);
                lights(level, wall, 2, "lantern");
            }
            case "ueberlebendenbasis" -> survivorBase(level, c, wall, salt);
            case "lager" -> {
                furnishZc(level, wall, new String[]{
                        "warehouseshelves_1", "cardbox_1", "sfz_csmuxiang", "sfz_shuiniguan", "sfz_youtong"}, 2, salt);
                furnishRoom(level, wall, new String[]{"woodencrate", "woodenpallets", "plasticbox", "goodsshelves", "carton"}, 2, salt, "barrel");
                lights(level, wall, 1, "lantern");
            }
            case "schlafplatz" -> {
                furnishZc(level, wall, new String[]{
                        "sleepingbag", "scavbed", "junkbed", "foodandwater", "lightstick_1",
                        "sfz_dengshanbao", "fierbarrol_1"}, 2, salt);
                furnishRoom(level, wall, new String[]{"knapsack", "bottle", "ziptopcan", "foldingchair"}, 3, salt, null);
            }
            case "schaltraum" -> {
                cabinet(level, wall, salt);
                cabinet(level, wall, salt + 1);
                for (int i : wall) {
                    if (level.props.containsKey(i) || pick(hash(i, salt, 82), 3) != 0
                            || !placeMachine(level, i % w, i / w, 0, "fuse_box", level.awayFromWall(i), false)) continue;
                    // Schalter auf ein Nachbarfeld an derselben Wand
                    String f = level.awayFromWall(i);
                    // Facing north or south means the wall runs along x, so neighbours are ±1.
                    // Otherwise they are ±w.
                    int step = !f.equals("north") && !f.equals("south") ? w : 1;
                    // i + step is tried first, and the loop stops at the first placed switch.
                    for (int n : new int[]{i + step, i - step})
                        if (level.kind[n] == 1 && level.byWall(n) && level.awayFromWall(n).equals(f)
                                && placeMachine(level, n % w, n / w, 1, "switch", f, false)) break;
                }
                furnishZc(level, wall, new String[]{"electric_box_1", "controlltable_1"}, 2, salt);
                lights(level, wall, 2, "lantern");
            }
            case "pumpenkammer" -> {
                // The west wall is tried only if the north set fails. Wheels come only when one
                // set was placed.
                if (pumpSet(level, c.x0() + 2, c.z0(), "north", true) || pumpSet(level, c.x0(), c.z0() + 2, "west", true))
                    wheels(level, c.x0(), c.z0(), c.w(), c.d(), 2, salt);
                lights(level, wall, 1, "lantern");
            }
            case "bunker" -> {
                guardPost(level, c.x0(), c.z0(), c.w(), c.d(), salt);
                islands(level, c.x0(), c.z0(), c.w(), c.d(), "bunker", 28, salt);
                furnishZc(level, wall, new String[]{
                        "military_box_1", "ammobox_1", "weaponboxbig_1", "sandbag_1", "sfz_tiejiachuang"}, 2, salt);
                furnishRoom(level, wall, new String[]{"weaponbox", "ammunitionbox", "weapon_rack", "medicalbox"}, 3, salt, null);
                lights(level, wall, 1, "lantern");
            }
            case "maschinenhalle" -> {
                // Pumpen-Sets paarweise an beiden Laengswaenden, versetzt um 3
                boolean alongX = c.w() >= c.d();
                // South sets start 6 in and north sets 3 in, which staggers the two walls by 3.
                // For a length of 30, s runs 0, 6, 12, 18.
                for (int s = 0; s < (alongX ? c.w() : c.d()) - 8; s += 6) {
                    if (alongX) { pumpSet(level, c.x0() + 3 + s, c.z0(), "north", true);
                        pumpSet(level, c.x0() + 6 + s, c.z0() + c.d() - 1, "south", true); }
                    else { pumpSet(level, c.x0(), c.z0() + 3 + s, "west", true);
                        pumpSet(level, c.x0() + c.w() - 1, c.z0() + 6 + s, "east", true); }
                }
                islands(level, c.x0(), c.z0(), c.w(), c.d(), "maschinen", 34, salt);
                furnishZc(level, wall, new String[]{"electric_box_1", "controlltable_3", "alternator"}, 3, salt);
                wheels(level, c.x0(), c.z0(), c.w(), c.d(), 4, salt);
                lights(level, wall, 4, "lantern");
            }
            case "sammlerhalle" -> {
                // Kanal im Inneren, danach die Stuetzenfelder wieder trocken legen
                for (int z = c.z0() + 4; z < c.z0() + c.d() - 4; z++)
                    for (int x = c.x0() + 4; x < c.x0() + c.w() - 4; x++) { int i = z * w + x;
                        if (inside(x, z) && level.kind[i] == 1 && !level.props.containsKey(i)) level.channel[i] = true; }
                pillars(level, c, V5Decor.mc("bricks"), V5Decor.mc("chiseled_stone_bricks"));
                for (int z = c.z0() + 4; z < c.z0() + c.d() - 4; z += 6)
                    for (int x = c.x0() + 3; x < c.x0() + c.w() - 3; x += 6) { int i = z * w + x;
                        if (inside(x, z) && level.kind[i] == 1 && level.props.containsKey(i)) level.channel[i] = false; }
                wheels(level, c.x0(), c.z0(), c.w(), c.d(), 4, salt);
                lights(level, wall, 4, "lantern");
            }
            case "lagerhalle" -> {
                // Regalreihen im Abstand 4, mit Luecken; teils eine Kiste obenauf
                for (int z = c.z0() + 2; z < c.z0() + c.d() - 2; z += 4)
                    for (int x = c.x0() + 3; x < c.x0() + c.w() - 3; x++) {
                        if (!freeFloor(level, x, z) || pick(hash(x, z, 83), 4) == 0) continue;
                        var shelf = V5Zcraft.state("warehouseshelves_1", "north");
                        // A barrel stands in when the shelf state is unavailable.
                        put(level, x, z, 0, shelf != null ? shelf : V5Decor.mc("barrel", "facing", "up"));
                        if (pick(hash(x, z, 84), 2) == 0) put(level, x, z, 1, V5Decor.prop("woodencrate", "north"));
                    }
                lights(level, wall, 3, "lantern");
            }
            default -> {
                survivorBase(level, c, wall, salt);
            }
        }
    }

    /** Drehung eines Facings um n x 90 Grad. */
    private static final String[] FACINGS4 = {"north", "east", "south", "west"};
    private static String turn(String f, int n) {
        // Short and long names are both accepted. Any other string counts as west.
        int i = switch (f) { case "n", "north" -> 0; case "e", "east" -> 1; case "s", "south" -> 2; default -> 3; };
        // n must not be negative, or the index goes below zero. Callers pass rot 0 to 3.
        return FACINGS4[(i + n) % 4];
    }

    /** Geraete, die auf einer Schublade stehen statt auf dem Boden. */
    private static final Set<String> TABLETOP =
            Set.of("radio", "oldtv", "oldtv_2", "sfz_dianshi", "sfz_laoshishouyinji");

    /**
     * Verteilt Inseln aus dem Set in der Kammer (3 Felder Wandabstand),
     * etwa eine je density Felder. Liefert die Zahl gesetzter Inseln.
     */
    private int islands(Level level, int x0, int z0, int width, int depth, String set, int density, long salt) {
        String[] kinds = ISLAND_SETS.get(set);
        int minX = x0 + 3, minZ = z0 + 3;
        // maxX and maxZ are inclusive, which leaves three free cells on every side.
        int maxX = x0 + width - 4, maxZ = z0 + depth - 4;
        // Unknown sets and chambers under 7 cells wide or deep get no islands.
        if (kinds == null || maxX < minX || maxZ < minZ) return 0;
        // Example: inner area 24 x 14 = 336 with density 34 gives 9 islands. There is always at
        // least one.
        int target = Math.max(1, (maxX - minX + 1) * (maxZ - minZ + 1) / density);
        Set<Integer> taken = new HashSet<>();
        int placed = 0;
        // Gives up after 60 tries per wanted island.
        for (int t = 0; t < 60 * target && placed < target; t++) {
            long hv = hash(salt, t, 131L);
            // The kind advances with each placed island, plus an offset of 0 or 1 from the hash.
            String kind = kinds[(placed + pick(hv, 2)) % kinds.length];
            int rot = pick(hv >>> 3, 4);
            if (island(level, minX + pick(hv >>> 7, maxX - minX + 1), minZ + pick(hv >>> 17, maxZ - minZ + 1),
                    ISLANDS.get(kind), rot, minX, minZ, maxX, maxZ, taken))
                placed++;
        }
        return placed;
    }

    /**
     * Setzt eine Insel bei (cx, cz), um rot x 90 Grad gedreht. Zeilenformat:
     * "dx dz Typ-Id [Facing [Hoehe]]". Erst wird alles geprueft (Grenzen, Abstand
     * zu anderen Inseln, freier Boden), dann gesetzt; sonst false.
     */
    private boolean island(Level level, int cx, int cz, String[] lines, int rot, int minX, int minZ, int maxX, int maxZ,
            Set<Integer> taken) {
        record Item(int x, int z, int k, char type, String id, String facing) {}
        List<Item> items = new ArrayList<>();
        Set<Integer> cells = new HashSet<>();
        for (String entry : lines) {
            String[] parts = entry.split(" ");
            int dx = Integer.parseInt(parts[0]);
            int dz = Integer.parseInt(parts[1]);
            // Each pass turns the offset 90 degrees: (dx, dz) becomes (-dz, dx), so (2, 0) with
            // rot 1 gives (0, 2).
            for (int r = 0; r < rot; r++) { int t = -dz; dz = dx; dx = t; }
            char type = parts[2].charAt(0);
            // The type code is the first character of parts[2], and the id starts at the third
            // character.
            String id = parts[2].length() > 2 ? parts[2].substring(2) : "";
            // The facing is turned by the same rot as the offsets, so the island keeps its shape.
            // Without a facing it is "north", unturned.
            String facing = parts.length > 3 ? turn(parts[3], rot) : "north";
            int k = parts.length > 4 ? Integer.parseInt(parts[4]) : 0;
            Item item = new Item(cx + dx, cz + dz, k, type, id, facing);
            List<int[]> footprint;
            switch (type) {
                case 'X' -> footprint = V5Machines.cells(id, facing);
                case 'Z' -> {
                    List<int[]> f = new ArrayList<>(V5Zcraft.footprint(id, zf(id, facing)));
                    // The Zcraft footprint is extended by the anchor cell (0, 0).
                    f.add(new int[]{0, 0});
                    footprint = f;
                }
                default -> footprint = List.of(new int[]{0, 0});
            }
            Set<Integer> seen = new HashSet<>();
            for (int[] off : footprint) {
                int x = item.x() + off[0], z = item.z() + off[1];
                // A cell listed twice in one footprint is checked only once.
                if (!seen.add(x + z * w)) continue;
                if (x < minX || z < minZ || x > maxX || z > maxZ) return false;
                int i = x + z * w;
                // ein Feld Abstand zu bereits gesetzten Inseln
                for (int ddz = -1; ddz <= 1; ddz++)
                    for (int ddx = -1; ddx <= 1; ddx++)
                        if (taken.contains(i + ddx + ddz * w)) return false;
                // Items with k > 0 may stack on a cell this island already claimed. 'R' risers
                // skip the free-floor test.
                if (!(item.k() > 0 && cells.contains(i)) && !freeFloor(level, x, z) && type != 'R') return false;
                // Two ground items of one island may not share a cell. 'R' cells are never
                // claimed, so they add no spacing.
                if (type != 'R' && item.k() == 0 && !cells.add(i)) return false;
            }
            if (type == 'Z' && V5Zcraft.state(id, zf(id, facing)) == null) return false;
            if (type == 'Z' && TABLETOP.contains(id)
                    && (level.height[item.x() + item.z() * w] < 2 || V5Decor.prop("woodendrawer", facing) == null))
                return false;
            if (type == 'X' && !machineFits(level, item.x(), item.z(), 0, id, facing, false)) return false;
            items.add(item);
        }
        // Placement starts only after every item passed its checks, so a rejected island writes
        // nothing to the level.
        for (Item item : items) {
            switch (item.type()) {
                case 'D' -> put(level, item.x(), item.z(), item.k(), V5Decor.prop(item.id(), item.facing()));
                case 'L' -> put(level, item.x(), item.z(), 0, V5Decor.mc("lantern", "hanging", "false"));
                case 'M' -> put(level, item.x(), item.z(), item.k(),
                        item.id().equals("barrel") ? V5Decor.mc("barrel", "facing", "up") : V5Decor.mc(item.id()));
                case 'R' -> {
                    int i = item.x() + item.z() * w;
                    // Risers fill from y 2 up to one below the cell height.
                    for (int y = 2; y < level.height[i]; y++)
                        placeMachine(level, item.x(), item.z(), y, "pipe_riser", item.facing(), false);
                }
                case 'X' -> placeMachine(level, item.x(), item.z(), 0, item.id(), item.facing(), false);
                case 'Z' -> {
                    // Footprint-Felder reservieren, das Ankerfeld bekommt den Block
                    for (int[] off : V5Zcraft.footprint(item.id(), zf(item.id(), item.facing()))) {
                        int i = item.x() + off[0] + (item.z() + off[1]) * w;
                        // An empty BlockState array reserves the footprint cells in props, so
                        // later containsKey and free-floor checks treat them as occupied.
                        if (!level.props.containsKey(i)) level.props.put(i, new BlockState[0]);
                    }
                    // The anchor's reservation is dropped so the real block can be put there.
                    level.props.remove(Integer.valueOf(item.x() + item.z() * w));
                    boolean onTable = TABLETOP.contains(item.id());
                    if (onTable) put(level, item.x(), item.z(), 0, V5Decor.prop("woodendrawer", item.facing()));
                    put(level, item.x(), item.z(), onTable ? 1 : 0,
                            V5Zcraft.state(item.id(), zf(item.id(), item.facing())));
                    level.owned.add(item.x() + item.z() * w);
                }
                default -> { }
            }
        }
        // Later islands check a one-cell ring around these cells, which keeps a gap between
        // islands.
        taken.addAll(cells);
        // Cells must hold at least one ground item (k 0, not 'R'), otherwise next() throws. The
        // anchor is whichever cell the HashSet yields first, not the island centre.
        int anchor = cells.iterator().next();
        level.soft.put(anchor, cells.stream().mapToInt(Integer::intValue).toArray());
        level.softFull.add(anchor);
        return true;
    }

}
