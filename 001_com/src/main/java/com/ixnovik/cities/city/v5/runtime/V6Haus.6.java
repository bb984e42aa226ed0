package com.ixnovik.cities.city.v5.runtime;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

final class V6Haus {

    private final V6Bauten g;
    private final Style st;

    /** Die Geschichte, die das Haus drinnen erzählt. */
    enum Story {
        /**
         * The order of these constants is the index into every weight array in pickStory, so
         * reordering or inserting a constant moves the weights onto different stories.
         */
        NORMAL,
        FLUCHT,
        BARRIKADE,
        PREPPER,
        OMA,
        QUARANTAENE,
        GEPLUENDERT,
        ARZT,
        WG,
        JAEGER,
        FEIER,
        FUNKER,
        HANDWERKER,
        TOT,
        BESETZT
    }

    /** Ein Haus mit seiner Farbfamilie. */
    final class House {
        final int a0, a1, d0, d1, i;
        /** Innenraum (eine Wand nach innen). */
        final int ia0, ia1, id0, id1;
        final boolean back;
        final long k;
        final V6Bauten.Pal p;
        final int cond;
        final boolean cellar;
        /** Kellerversteck: 0 = keins, 1 = hinter rissiger Wand, 2 = hinter einem Schrank. */
        final int hidden;
        int doorA;
        final BlockState base;

        /** Stellt ein Sondermöbel in den Raum x0..x1 / z0..z1 auf Höhe y. */
        private boolean special(String kind, int x0, int z0, int x1, int z1, int y, int salt, int extra,
                                List<int[]> spots) {
            switch (kind) {
                case "bed": {
                    String color = g.pick(new String[]{"red", "blue", "white", "green", "gray", "brown",
                            "light_blue", "yellow", "cyan", "orange"}, k, salt, x0, 110L);
                    // The scan starts at a random offset and wraps with the modulo, so each spot
                    // is tried once but the first choice varies. An empty list skips the loop
                    // before rnd is called with a zero bound.
                    for (int n = 0; n < spots.size(); n++) {
                        int[] cell = spots.get((n + g.rnd(spots.size(), k, salt, 111L)) % spots.size());
                        int hx = cell[0];
                        int hz = cell[1];
                        int side = cell[2];
                        // The foot lies one step from the wall spot into the room, along the
                        // direction stored in cell[2]. It must stay inside x0..x1 / z0..z1.
                        int fx = hx + V6Bauten.DA[side];
                        int fz = hz + V6Bauten.DD[side];
                        if (fx >= x0 && fx <= x1 && fz >= z0 && fz <= z1 && g.free(hx, y, hz)
                                && g.free(fx, y, fz) && !g.near(hx, y, hz) && !g.near(fx, y, fz)
                                && keepsWay(y, List.of(new int[]{hx, hz}, new int[]{fx, fz}))) {
                            // The bed faces opposite its wall side, with the head against the
                            // wall.
                            int facing = (side + 2) % 4;
                            g.set(hx, y, hz, V6Bauten.b(color + "_bed", "facing", g.dir(facing),
                                    "part", "head", "occupied", "false"));
                            g.set(fx, y, fz, V6Bauten.b(color + "_bed", "facing", g.dir(facing),
                                    "part", "foot", "occupied", "false"));
                            g.mark(hx, y, hz);
                            g.mark(fx, y, fz);
                            return true;
                        }
                    }
                    return false;
                }
                case "sink":
                    for (int[] cell : spots) {
                        if (g.free(cell[0], y, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1]) && keepsWay(y, List.of(new int[]{cell[0], cell[1]}))) {
                            // Im verfallenen Haus ist das Becken leer
                            g.set(cell[0], y, cell[1], cond == 1 ? V6Bauten.b("cauldron")
                                    : V6Bauten.b("water_cauldron", "level",
                                    String.valueOf(1 + g.rnd(3, k, salt, 112L))));
                            return true;
                        }
                    }
                    return false;
                case "bookshelf":
                    for (int[] cell : spots) {
                        // cell[3] == 1 marks a spot under a window, so shelves avoid windows. The
                        // block above must be free because half the time a second shelf is stacked
                        // there.
                        if (cell[3] != 1 && !nearWindow(cell[0], y, cell[1]) && g.free(cell[0], y, cell[1])
                                && g.free(cell[0], y + 1, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1]) && keepsWay(y, List.of(new int[]{cell[0], cell[1]}))) {
                            g.set(cell[0], y, cell[1], V6Bauten.b("bookshelf"));
                            if (g.chance(0.5, k, salt, 113L)) {
                                g.set(cell[0], y + 1, cell[1], V6Bauten.b("bookshelf"));
                            }
                            return true;
                        }
                    }
                    return false;
                case "jukebox":
                    // Only about 30% of calls try a jukebox at all. The rest report failure at
                    // once.
                    if (!g.chance(0.3, k, salt, 114L)) {
                        return false;
                    }
                    for (int[] cell : spots) {
                        if (g.free(cell[0], y, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1]) && keepsWay(y, List.of(new int[]{cell[0], cell[1]}))) {
                            g.set(cell[0], y, cell[1], V6Bauten.b("jukebox"));
                            return true;
                        }
                    }
                    return false;
                case "crafting":
                case "anvil":
                case "grindstone":
                    for (int[] cell : spots) {
                        if (g.free(cell[0], y, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1]) && keepsWay(y, List.of(new int[]{cell[0], cell[1]}))) {
                            BlockState state = switch (kind) {
                                case "crafting" -> V6Bauten.b("crafting_table");
                                case "anvil" -> V6Bauten.b(g.chance(0.5, k, salt, 117L) ? "chipped_anvil"
                                        : "damaged_anvil", "facing", g.dir(cell[2] + 1));
                                default -> V6Bauten.b("grindstone", "face", "floor", "facing", g.dir(cell[2]));
                            };
                            g.set(cell[0], y, cell[1], state);
                            return true;
                        }
                    }
                    return false;
                case "barrel":
                    for (int[] cell : spots) {
                        if (g.free(cell[0], y, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1]) && keepsWay(y, List.of(new int[]{cell[0], cell[1]}))) {
                            g.set(cell[0], y, cell[1], V6Bauten.b("barrel", "facing", "up", "open", "false"));
                            return true;
                        }
                    }
                    return false;
                case "table": {
                    // Tisch in der Raummitte, Stühle links, rechts und manchmal davor
                    int cx = (x0 + x1) / 2;
                    int cz = (z0 + z1) / 2;
                    // The room must be at least 3 wide on both axes, so the chairs on either side
                    // of the center fit inside it.
                    if (x1 - x0 < 2 || z1 - z0 < 2) {
                        return false;
                    }
                    if (!g.free(cx, y, cz) || g.near(cx, y, cz)) {
                        return false;
                    }
                    // The front chair's cell is checked even when no front chair is rolled later.
                    if (!keepsWay(y, List.of(new int[]{cx - 1, cz}, new int[]{cx, cz}, new int[]{cx + 1, cz},
                            new int[]{cx, cz + 1}))) {
                        return false;
                    }
                    // If the table cannot be placed, no chairs are placed. Chair results are
                    // ignored.
                    if (!put(cx, y, cz, "table", 0)) {
                        return false;
                    }
                    put(cx - 1, y, cz, "chair", 1);
                    put(cx + 1, y, cz, "chair", 3);
                    if (g.chance(0.5, k, salt, 115L)) {
                        put(cx, y, cz + 1, cond == 1 ? "zcraft_decorations:broken_chair_1" : "chair", 0);
                    }
                    return true;
                }
                case "rug": {
                    String carpet = g.pick(new String[]{"red_carpet", "brown_carpet", "gray_carpet",
                            "green_carpet", "blue_carpet", "light_gray_carpet", "cyan_carpet"}, k, salt, x0, 116L);
                    int count = 0;
                    // Only the interior is covered, leaving the row along each wall bare. A cell
                    // also needs free headroom. The rug fails only if not one carpet was laid.
                    for (int z = z0 + 1; z < z1; z++) {
                        for (int x = x0 + 1; x < x1; x++) {
                            if (g.free(x, y, z) && !g.near(x, y, z) && g.free(x, y + 1, z)) {
                                g.set(x, y, z, V6Bauten.b(carpet));
                                count++;
                            }
                        }
                    }
                    return count > 0;
                }
                case "counter": {
                    // The counter runs along the x axis, two rows in from z0, or at z1-1 in
                    // shallow rooms.
                    int z = Math.min(z1 - 1, z0 + 2);
                    int from = x0 + 1;
                    int to = Math.min(x1 - 1, x0 + 3);
                    // Die Theke nicht vor die Tür stellen
                    if (doorA >= from && doorA <= to) {
                        from = Math.max(x0 + 1, x1 - 3);
                        to = x1 - 1;
                    }
                    int first = -1;
                    // The length is at least to-from+2, so placed[first+1-from] stays in range
                    // even when first == to. For example, from=5 and to=7 give length 4, and
                    // first=7 reads index 3. Math.max also keeps the size positive when to < from.
                    boolean[] placed = new boolean[Math.max(2, to - from + 2)];
                    String wood = g.pick(new String[]{"oak", "spruce", "birch", "dark_oak"}, k, salt, 118L);
                    for (int x = from; x <= to; x++) {
                        if (g.free(x, y, z) && !g.near(x, y, z)) {
                            BlockState state = V6Moebel.rf()
                                    ? V6Bauten.b("refurbished_furniture:" + wood + "_kitchen_drawer", "facing",
                                    g.dir(0), "open", "false") : null;
                            if (state != null) {
                                g.set(x, y, z, state);
                            } else if (!g.prop(x, y, z, "desk", 2)) {
                                continue;
                            }
                            placed[x - from] = true;
                            if (first < 0) {
                                first = x;
                            }
                        }
                    }
                    if (first < 0) {
                        return false;
                    }
                    g.prop(first, y + 1, z, "cashregister", 2);
                    // The bell goes only on the neighbour of the first counter cell, and only if
                    // that neighbour also got a counter piece.
                    if (placed[first + 1 - from] && g.free(first + 1, y + 1, z)) {
                        g.set(first + 1, y + 1, z, V6Bauten.b("bell", "attachment", "floor", "facing", g.dir(1)));
                    }
                    return true;
                }
                default:
                    return false;
            }
        }

        /** Alle Plätze an den Wänden des Raums: {x, z, Richtung, 1 = unter einem Fenster}. */
        private List<int[]> wallSpots(int x0, int z0, int x1, int z1, int y) {
            List<int[]> spots = new ArrayList<>();
            for (int x = x0; x <= x1; x++) {
                // Side codes: 2 for the z0 wall, 0 for z1, 1 for x0, 3 for x1. Corner cells appear
                // once for each wall they touch.
                spot(spots, x, z0, x, z0 - 1, 2, y);
                spot(spots, x, z1, x, z1 + 1, 0, y);
            }
            for (int z = z0; z <= z1; z++) {
                spot(spots, x0, z, x0 - 1, z, 1, y);
                spot(spots, x1, z, x1 + 1, z, 3, y);
            }
            return spots;
        }

        private void spot(List<int[]> spots, int x, int z, int wallX, int wallZ, int side, int y) {
            BlockState state = g.get(wallX, y, wallZ);
            byte tag = g.tagAt(wallX, y, wallZ);
            // A spot counts only against a real, non-air block whose tag is not 1, 2 or 3. The
            // cellar ladder is tagged 2, so it never counts as a wall.
            if (state != null && state != V6Bauten.AIR && tag != 1 && tag != 2 && tag != 3) {
                // A tag of 4 one or two blocks above the wall sets the window flag.
                boolean window = g.tagAt(wallX, y + 1, wallZ) == 4 || g.tagAt(wallX, y + 2, wallZ) == 4;
                spots.add(new int[]{x, z, side, window ? 1 : 0});
            }
        }

        /** Streut Kram auf den Boden; im verfallenen Haus mehr davon. */
        private void litter(int x0, int z0, int x1, int z1, int y, int salt) {
            String[] junk = {"zcraft_decorations:sfz_laji", "glassshards", "newspaper",
                    "zcraft_decorations:broken_chair_1", "trashbag", "carton", "zcraft_decorations:newspaper_1",
                    "bookpile", "book", "zcraft_decorations:paper_2",
                    cond == 3 ? "blood" : "zcraft_decorations:paper_1", "drug"};
            // Decayed houses (cond 1) get 1 to 4 tries, others 1 to 2. A try that fails any check
            // is dropped, not retried.
            int count = 1 + g.rnd(cond == 1 ? 4 : 2, k, salt, x0, 120L);
            for (int n = 0; n < count; n++) {
                int x = x0 + g.rnd(x1 - x0 + 1, k, salt, x0, n, 121L);
                int z = z0 + g.rnd(z1 - z0 + 1, k, salt, x0, n, 122L);
                String item = junk[g.rnd(junk.length, k, salt, x0, n, 123L)];
                int facing = g.rnd(4, k, salt, x0, n, 124L);
                List<int[]> cells = cellsOf(item, x, z, facing);
                // propFront stays last in the condition, so it runs only after every other check
                // has passed.
                if (g.free(x, y, z) && g.free(x, y + 1, z) && !g.near(x, y, z) && !isolates(x, y, z)
                        && lowOk(item, y, cells) && keepsWay(y, cells) && propFront(x, y, z, item, facing) != null) {
                    lowAdd(item, y, cells);
                }
            }
        }

        /** Geheimfach unter einer Falltür im Boden (nur ohne Keller). */
        private void floorStash() {
            // Math.max keeps the rnd bound at least 1 in rooms too narrow for the normal range.
            int x = ia0 + 1 + g.rnd(Math.max(1, ia1 - ia0 - 1), k, 130L);
            int z = id0 + g.rnd(Math.max(1, id1 - id0 - 1), k, 131L);
            if (!g.free(x, 1, z) || g.near(x, 1, z) || g.get(x, 0, z) == null) {
                return;
            }
            // In a house with a cellar the stash is skipped, and the cellar trapdoor and ladder
            // are used instead.
            if (cellar) {
                return;
            }
            g.set(x, 0, z, g.trapdoor(p.trapdoor(), 0, false, true));
            g.set(x, -1, z, V6Bauten.AIR);
            g.set(x, -2, z, V6Bauten.b(p.base()));
            g.propBelow(x, -1, z, g.pick(new String[]{"plasticbox", "zcraft_decorations:sfz_baoxianxiang",
                    "ammunitionbox", "firstaidkit", "zcraft_decorations:xin_feng_1", "knapsack"}, k, 132L), 0);
            // Base blocks on all four sides at y -1 close the one-block hole below the trapdoor.
            for (int[] offset : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                g.set(x + offset[0], -1, z + offset[1], V6Bauten.b(p.base()));
            }
        }

        /** Baut den Keller unter dem Haus, mit Leiter, optionalem Versteck und Räumen. */
        private void cellar() {
            BlockState wall = V6Bauten.b(g.pick(new String[]{"stone_bricks", "cobblestone", "bricks",
                    "andesite", "mossy_stone_bricks"}, k, 140L));
            BlockState floor = V6Bauten.b(g.pick(new String[]{"smooth_stone", "cobblestone",
                    "stone_bricks", "polished_andesite"}, k, 141L));
            for (int z = d0; z <= d1; z++) {
                for (int x = a0; x <= a1; x++) {
                    // The outer ring becomes wall from y -1 to -3 and the inside is cleared.
                    // Everything sits on y -4, so the furnished level is -3.
                    boolean edge = x == a0 || x == a1 || z == d0 || z == d1;
                    for (int y = -1; y >= -3; y--) {
                        g.set(x, y, z, edge ? wall : V6Bauten.AIR);
                    }
                    g.set(x, -4, z, edge ? wall : floor);
                }
            }
            // The entrance is always in the inner corner ia1/id1, with ladders down to the cellar
            // floor.
            g.set(ia1, 0, id1, g.trapdoor(p.trapdoor(), 0, false, true));
            for (int y = -1; y >= -3; y--) {
                g.tagged(ia1, y, id1, ladder(), (byte) 2);
            }
            int startX = ia0;
            // MIN_VALUE tells the room builder that there is no partition doorway.
            int doorZ = Integer.MIN_VALUE;
            if (hidden > 0) {
                // Zwischenwand trennt das Versteck vom übrigen Keller
                int wallX = ia0 + 3;
                for (int z = id0; z <= id1; z++) {
                    for (int y = -1; y >= -3; y--) {
                        g.set(wallX, y, z, wall);
                    }
                }
                int gapZ = (id0 + id1) / 2;
                boolean cabinet = false;
                if (hidden == 2) {
                    g.set(wallX, -3, gapZ, V6Bauten.AIR);
                    g.set(wallX, -2, gapZ, V6Bauten.AIR);
                    cabinet = put(wallX, -3, gapZ, "zcraft_decorations:yi_gui_2", 1);
                }
                // If the cabinet cannot be placed, the gap is closed with cracked bricks, so the
                // hideout is always sealed on one side or the other.
                if (!cabinet) {
                    g.set(wallX, -3, gapZ, V6Bauten.b("cracked_stone_bricks"));
                    g.set(wallX, -2, gapZ, V6Bauten.b("cracked_stone_bricks"));
                }
                // Both sides of the gap are kept clear at y -3 and -2, so no furniture blocks the
                // way through.
                for (int y = -3; y <= -2; y++) {
                    keep(wallX + 1, y, gapZ);
                    keep(wallX - 1, y, gapZ);
                }
                furnishBelow("versteck", ia0, id0, wallX - 1, id1);
                g.set(ia0, -1, id0, V6Bauten.b("cobweb"));
                startX = wallX + 1;
                doorZ = gapZ;
            }
            new V6Keller(g, this, wall).rooms(startX, doorZ);
        }

        /** Möbliert einen Kellerraum auf Höhe -3 nach der Möbelliste der Art. */
        private void furnishBelow(String kind, int x0, int z0, int x1, int z1) {
            // Empty ranges return before g.room is set, so no room is left active.
            if (x1 < x0 || z1 < z0) {
                return;
            }
            int y = -3;
            g.room(x0, z0, x1, z1);
            String[] items = furniture(kind);
            List<int[]> spots = wallSpots(x0, z0, x1, z1, y);
            // items[0] is not placed, and listing starts at 1. Each entry may list alternatives
            // separated by "|".
            for (int n = 1; n < items.length; n++) {
                String[] options = items[n].split("\\|");
                String choice = options[g.rnd(options.length, k, n, 150L)];
                if (choice.equals("*barrel")) {
                    // Barrels take the first fitting spot in list order, with no random start.
                    for (int[] cell : spots) {
                        if (g.freeBelow(cell[0], y, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1]) && keepsWay(y, List.of(new int[]{cell[0], cell[1]}))) {
                            g.set(cell[0], y, cell[1], V6Bauten.b("barrel", "facing", "up", "open", "false"));
                            break;
                        }
                    }
                } else {
                    for (int m = 0; m < spots.size(); m++) {
                        int[] cell = spots.get((m + g.rnd(spots.size(), k, n, 151L)) % spots.size());
                        if (g.freeBelow(cell[0], y, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1])) {
                            List<int[]> cells = cellsOf(choice, cell[0], cell[1], cell[2]);
                            if (lowOk(choice, y, cells) && keepsWay(y, cells)
                                    && propFront(cell[0], y, cell[1], choice, cell[2]) != null) {
                                lowAdd(choice, y, cells);
                                break;
                            }
                        }
                    }
                }
            }
            // The active room is cleared so that later placements are not bound to this cellar
            // room.
            g.room(null);
        }

        /** Würfelt die Geschichte des Hauses, gewichtet nach Stil (Hinterhäuser eigene Gewichte). */
        private Story pickStory() {
            Story[] stories = Story.values();
            // Each array has one weight per Story constant, in declaration order. The switch has
            // no default, so a new Style constant will not compile until it gets its own row.
            // ALTBAU sums to 100: a roll of 30 gives 30-14=16, 16-12=4, 4-8=-4, which is
            // BARRIKADE.
            int[] weights = switch (st) {
                case ALTBAU -> new int[]{14, 12, 8, 4, 10, 6, 10, 4, 8, 2, 5, 3, 6, 4, 4};
                case STADT -> new int[]{16, 12, 10, 3, 6, 8, 12, 5, 9, 1, 4, 4, 2, 4, 5};
                case WOHN -> new int[]{14, 14, 9, 5, 8, 6, 10, 3, 7, 3, 6, 3, 3, 4, 5};
                case SIEDLUNG -> new int[]{12, 14, 8, 8, 9, 5, 8, 3, 2, 7, 7, 3, 7, 3, 4};
            };
            if (back) {
                // Back houses replace the style weights. ARZT has weight 0 here and can never be
                // picked, while HANDWERKER gets 20.
                weights = new int[]{14, 8, 6, 8, 4, 4, 10, 0, 6, 5, 2, 6, 20, 4, 6};
            }
            int total = 0;
            for (int weight : weights) {
                total += weight;
            }
            int roll = g.rnd(total, k, 79L);
            // Subtracting the weights in turn walks the cumulative ranges. The first story that
            // takes the roll below zero wins, so a story with weight 0 is always skipped.
            for (int n = 0; n < stories.length; n++) {
                roll -= weights[n];
                if (roll < 0) {
                    return stories[n];
                }
            }
            // This is reached only if the roll is at least the weight total.
            return Story.NORMAL;
        }
    }
}
