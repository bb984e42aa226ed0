package com.ixnovik.cities.city.v5.runtime;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

final class V6Haus {
    private final V6Bauten g;

    final class House {
        final int d0, d1, i, ia0, ia1, id0;
        final long k;
        final V6Bauten.Pal p;
        final int floors, story;
        final boolean shop, office;
        final Story tale;
        /** Räume: {x1,z1,x2,z2,y,geschoss} */
        final List<int[]> roomBoxes = new java.util.ArrayList<>();
        final List<String> roomUses = new java.util.ArrayList<>();
        int doorA;
        private final String[] boardWoods = { "oak", "spruce", "birch", "dark_oak", "oak", "spruce" };

        /** Eine Requisite irgendwo im Raum {@code {x1,z1,x2,z2,y}} unterbringen. */
        private boolean putIn(int[] rm, String prop, long salt) {
            // Props for which hung is true are never placed here.
            if (hung(prop)) return false;
            int x1 = rm[0], z1 = rm[1], x2 = rm[2], z2 = rm[3], y = rm[4];
            int area = (x2 - x1 + 1) * (z2 - z1 + 1);
            g.room(x1, z1, x2, z2);
            // The finally resets the room to null on every return path, including the early
            // successes.
            try {
                for (int n = 0; n < area; n++) {
                    // reihum ab einer zufälligen Zelle
                    int cell = (n + g.rnd(area, k, salt)) % area;
                    // Cells are numbered row by row. In room {2,3,5,4}, the width is 4, so cell 5
                    // is x = 2 + 5 % 4 = 3 and z = 3 + 5 / 4 = 4.
                    int x = x1 + cell % (x2 - x1 + 1);
                    int z = z1 + cell / (x2 - x1 + 1);
                    // Both the cell and the cell above it must be free, and the cell must not be
                    // next to something or cut off.
                    if (!g.free(x, y, z) || !g.free(x, y + 1, z) || g.near(x, y, z) || isolates(x, y, z)) continue;
                    int rot = g.rnd(4, k, salt, n);
                    if (tall(prop) && windowBehind(x, y, z, prop, rot)) continue;
                    String alias = V5Decor.alias(prop);
                    double[] box = alias == null ? null : V6Bauten.box(alias);
                    // flache, hoch sitzende Stücke brauchen eine feste Wand im Rücken
                    if (box != null && box[3] - box[1] <= 2.0 && box[1] >= 14.0 && box[4] >= 8.0) {
                        int wall = -1;
                        // Directions are tried starting at rot. The first neighbour that is solid,
                        // not tagged 4, 1 or 2, and not a pane, glass or door becomes the backing
                        // wall, and the piece is turned to face that way.
                        for (int d = 0; d < 4 && wall < 0; d++) {
                            int dir = (rot + d) % 4;
                            int wx = x - V6Bauten.DA[dir], wz = z - V6Bauten.DD[dir];
                            BlockState state = g.get(wx, y, wz);
                            byte tag = g.tagAt(wx, y, wz);
                            if (state != null && state != V6Bauten.AIR && tag != 4 && tag != 1 && tag != 2
                                    && !V6Bauten.idOf(state).contains("pane")
                                    && !V6Bauten.idOf(state).contains("glass")
                                    && !V6Bauten.idOf(state).contains("door")) wall = dir;
                        }
                        if (wall < 0) continue;
                        rot = wall;
                    }
                    // Tischaufsätze kommen auf eine Kommode
                    boolean onTop = alias != null && V6PropBoxes.TABLETOP.contains(alias);
                    List<int[]> cells = cellsOf(onTop ? "woodendrawer" : prop, x, z, rot);
                    // Tabletop pieces skip lowOk because they stand on the drawer.
                    if (!onTop && !lowOk(prop, y, cells)) continue;
                    // The copy is taken before the chair cell is added, so lowAdd records only the
                    // prop's own cells.
                    List<int[]> low = new ArrayList<>(cells);
                    // vor dem Schreibtisch bleibt Platz für den Stuhl
                    if (desk(prop)) cells.add(new int[] { x + V6Bauten.DA[rot], z + V6Bauten.DD[rot] });
                    if (!keepsWay(y, cells)) continue;
                    // "minecraft:" is 10 characters, so "minecraft:cake" becomes the block "cake".
                    // It is set as a single block, with no front check.
                    if (prop.startsWith("minecraft:")) { g.set(x, y, z, V6Bauten.b(prop.substring(10))); return true; }
                    if (onTop) {
                        // The drawer is placed first through propFront. The tabletop piece goes
                        // one level above it, so y + 2 must also be free. If the drawer fails, the
                        // next cell is tried.
                        if (g.free(x, y + 2, z) && propFront(x, y, z, "woodendrawer", rot) != null) {
                            g.prop(x, y + 1, z, prop, rot);
                            return true;
                        }
                    } else {
                        List<int[]> front = propFront(x, y, z, prop, rot);
                        if (front != null) {
                            lowAdd(prop, y, low);
                            if (desk(prop)) chair(x, y, z, rot, front, x1, z1, x2, z2);
                            return true;
                        }
                    }
                }
                return false;
            } finally { g.room(null); }
        }

        /** Der erste Raum mit einer der Nutzungen, sonst der größte Raum. */
        private int[] roomOf(String... uses) {
            for (String use : uses)
                for (int ri = 0; ri < roomUses.size(); ri++) if (roomUses.get(ri).equals(use)) return roomBoxes.get(ri);
            int[] best = null;
            for (int[] rr : roomBoxes)
                if (best == null || (rr[2] - rr[0] + 1) * (rr[3] - rr[1] + 1) > (best[2] - best[0] + 1) * (best[3] - best[1] + 1))
                    best = rr;
            return best;
        }

        private static final String[] SOFA = { "brown", "green", "red", "grey" };

        private boolean barricade(List<int[]> rooms, int topFt) {
            int [] rm = null;
            // There is no break here, so when several rooms match, the last one wins.
            for (int[] rr : rooms) if (doorA >= rr[0] && doorA <= rr[2] && rr[1] == id0) rm = rr;
            if (rm == null || !g.free(doorA, topFt, id0) || !g.free(doorA, topFt + 1, id0)) return false;
            if (!reaches(topFt, List.of(new int[]{doorA, id0}))) return false;
            g.room(rm);
            try {
                // Sofa quer vor der Tür, sonst ein hochkant gestelltes Sofa
                boolean couch = !shop && g.chance(0.5, k, 611L) && couchAcross(rm, topFt)
        		|| upended(rm, topFt);
                if (couch) boardUp();
                return couch;
            } finally { g.room(null); }
        }

        /** Ein hochkant gestelltes Sofa in der Tür, dahinter ein Schrank. */
        private boolean upended(int[] rm, int topFt) {
            String red = g.pick(SOFA, k, 600L);
            BlockState lo = V5Decor.b("b7_cities:barricade_sofa", "facing", g.dir(2),
        	    "half", "lower", "color", red);
            BlockState hi = V5Decor.b("b7_cities:barricade_sofa", "facing", g.dir(2),
        	    "half", "upper", "color", red);
            // Both halves are set directly. Only if either state is unavailable does a single prop
            // take their place.
            if (lo != null && hi != null) { g.set(doorA, topFt, id0, lo); g.set(doorA, topFt + 1, id0, hi); }
            else if (!put(doorA, topFt, id0, "zcraft_decorations:yi_gui_1", 2)) return false;
            int z1 = id0 + 1; // hinter dem Sofa
            String tall = shop ? g.pick(new String[] { "goodsshelves", "goodsshelves_2", "metalcabinet" }, k, 601L)
        	    : office ? g.pick(new String[] { "metalcabinet", "officedrawers_2", "woodendrawer_2" }, k, 601L)
        	    : g.pick(new String[] { "woodendrawer", "woodendrawer_2", "woodencabinet", "woodencabinet_2" }, k, 601L);
            // This gives rot 2 with chance 0.5, rot 3 with 0.25 and rot 1 with 0.25.
            int rot = g.chance(0.5, k, 602L) ? 2 : g.chance(0.5, k, 603L) ? 3 : 1;
            // The tall piece is placed from inside this condition by propFront, with rot 2 as a
            // second try. The crate on top follows only for pieces starting with "wooden" and only
            // on the 0.35 chance, so a cabinet can stand without a crate.
            if (z1 <= rm[3] && g.free(doorA, topFt, z1) && g.free(doorA, topFt + 1, z1)
        	    && !g.near(doorA, topFt, z1) && !isolates(doorA, topFt, z1)
        	    && keepsWay(topFt, cellsOf(tall, doorA, z1, rot))
        	    && (propFront(doorA, topFt, z1, tall, rot) != null
        		    || rot != 2 && propFront(doorA, topFt, z1, tall, 2) != null)
        	    && tall.startsWith("wooden") && g.chance(.35, k, 604L))
        	put(doorA, topFt + 1, z1, "woodencrate", 2);
            sides(rm, topFt, 1, -1);
            return true;
        }

        /** Ein Sofa quer vor der Tür. */
        private boolean couchAcross(int[] rm, int topFt) {
            String sofa = g.pick(new String[] { "sofa_2", "sofa_2", "zcraft_decorations:sfz_changshafa" },
        	    k, 612L);
            List<int[]> mine = cellsOf(sofa, doorA, id0, 2);
            // The sofa is rejected unless its footprint is exactly three cells.
            if (mine.size() != 3) return false; // das Sofa muss drei Zellen belegen
            // All three sofa cells must lie in row id0, inside the room's x span, and be free at
            // both heights. Only cells other than doorA are also checked with near and isolates.
            for (int[] szet : mine) if (szet[1] == id0
        	&& szet[0] >= rm[0] && szet[0] <= rm[2]
        	&& g.free(szet[0], topFt, szet[1]) && g.free(szet[0], topFt + 1, szet[1])) {
        	if (szet[0] != doorA && (g.near(szet[0], topFt, szet[1])
        		|| isolates(szet[0], topFt, szet[1]))) return false;
            } else return false;
            if (!reaches(topFt, mine) || propFront(doorA, topFt, id0, sofa, 2) == null) return false;
            // A gap of 2 keeps the side pieces two cells from doorA, while the upended sofa uses
            // 1.
            sides(rm, topFt, 2, g.chance(0.5, k, 613L) ? 1 : -1);
            return true;
        }

        /** Regale und Kisten links und rechts neben die Tür stellen. */
        private void sides(int[] rm, int topFt, int gap, int first) {
            for (int si = 0; si < 2; si++) {
        	// The first side is first * gap from doorA, and the second is on the opposite side.
        	// For example, doorA 10, gap 2 and first -1 give 8, then 12.
        	int sx = doorA + first * (si == 0 ? 1 : -1) * gap;
        	if (sx < rm[0] || sx > rm[2]) continue;
        	if (!g.free(sx, topFt, id0) || !g.free(sx, topFt + 1, id0)
        		|| g.near(sx, topFt, id0) || isolates(sx, topFt, id0)) continue;
        	boolean dicht = nearWindow(sx, topFt, id0);
        	// Only the first side, and only when it is not by a window, gets a tall piece turned
        	// sideways (3 or 1). Everything else is a crate facing 2.
        	boolean leftTight = si == 0 && !dicht;
        	String tall = leftTight ? (shop || office ? "lockers" : g.pick(new String[] {
        		"zcraft_decorations:yi_gui_2", "minecraft:bookshelf", "minecraft:bookshelf" }, k, 606L))
        		: g.pick(new String[] { "acrate", "acrate", "zcraft_decorations:cardbox_1" }, k, first * (si == 0 ? 1 : -1), 607L);
        	int srot = leftTight ? (first < 0 ? 3 : 1) : 2;
        	// The second side is left empty half the time.
        	if (si == 1 && g.chance(0.5, k, 608L)) continue;
        	if (leftTight && windowBehind(sx, topFt, id0, tall, srot)) continue;
        	if (!keepsWay(topFt, cellsOf(tall, sx, id0, srot))) continue;
        	// Every "minecraft:" pick is placed as two stacked bookshelf blocks.
        	if (tall.startsWith("minecraft:"))
        	    { g.set(sx, topFt, id0, V6Bauten.b("bookshelf")); g.set(sx, topFt + 1, id0, V6Bauten.b("bookshelf")); }
        	else if (propFront(sx, topFt, id0, tall, srot) != null && !dicht
        		&& tall.equals("acrate") && g.chance(0.5, k, first * (si == 0 ? 1 : -1), 609L))
        	    put(sx, topFt + 1, id0, "carton", 2);
        	    }
        }

        /** Bretter vor die Haustür nageln. */
        private void boardUp() {
            BlockState[] pl = new BlockState[2];
            String horiz = g.pick(boardWoods, k, 640L);
            boolean dark = g.chance(1.0 / 3.0, k, 641L);
            for (int bi = 0; bi < 2; bi++) {
                pl[bi] = boards(0, "single", bi == 0 ? "bottom" : "top", horiz, dark);
                // There are three fallbacks in turn: boards, then horror barricades, then the
                // palette trapdoor, whose last argument is true only for the upper plank.
                if (pl[bi] == null)
                    pl[bi] = V5Decor.b("horror_element_mod:" + g.pick(new String[] {
                	    "barricadeoak", "barricadespruce", "barricade_birch", "barricade_darkoak",
                	    "barricade_oak_bloody", "barricade_spruce_bloody" }, k, bi, 610L),
                	    "facing", g.dir(0));
		if (pl[bi] == null)
		    pl[bi] = g.trapdoor(p.trapdoor(), 0, true, bi == 1);
	    }
            // With d0 at 1 or more, the planks go inside the plot at d0 - 1, and only if both
            // cells are free. Otherwise they are passed to g.outside at -1.
            if (d0 >= 1) {
        	if (g.free(doorA, 1, d0 - 1) && g.free(doorA, 2, d0 - 1)) {
        	    g.set(doorA, 1, d0 - 1, pl[0]);
        	    g.set(doorA, 2, d0 - 1, pl[1]);
        	}
            } else
        	g.outside(List.of(new V6Bauten.Out(doorA, -1, 1, pl[0]), new V6Bauten.Out(doorA, -1, 2, pl[1])));
        }

        /** Der Raum mit der Tür zur Straße — das wirklich benutzte Zimmer. */
        private int[] frontRoom() {
            // Only a ground-floor room (index 5 == 0) whose x span holds doorA and whose z1 equals
            // id0 counts.
            for (int[] rm : roomBoxes) if (rm[5] == 0 && doorA >= rm[0] && doorA <= rm[2] && rm[1] == id0) return rm;
            return roomOf("wohnen", "wohnkueche", "kueche");
        }

        /** Die Requisiten zur Geschichte des Hauses verteilen. */
        private void story() {
            int[] fr = frontRoom();
            switch (tale) {
		case FLUCHT -> {
            	/** Fluchtgepäck im Vorderzimmer. */
            	if (fr != null) {
                    putIn(fr, "luggage", 501);
                    putIn(fr, g.chance(.5, k, 502L) ? "blueluggage" : "redluggage", 503);
                    putIn(fr, "knapsack", 504);
                    putIn(fr, "teddybear", 505);
                }
            }
            case BARRIKADE -> {
            	int[] hin = lastRoom();
                if (hin != null) {
                    putIn(hin, "zcraft_decorations:sleepingbag", 511);
                    putIn(hin, "zcraft_decorations:sleepingbag", 512);
                    putIn(hin, "zcraft_decorations:foodandwater", 513);
                    putIn(hin, "firstaidkit", 514);
                    putIn(hin, "blood", 515);
                    putIn(hin, "zcraft_decorations:sandbag_1", 516);
                }
                if (fr != null) {
                    /** Leiche und Blut im Vorderzimmer. */
                    putIn(fr, "horror_element_mod:blood_" + (1 + g.rnd(10, k, 517L)), 517);
                    putIn(fr, "bodybag", 518);
                    putIn(fr, "horror_element_mod:blood_" + (1 + g.rnd(10, k, 519L)), 519);
                }
            }
            case PREPPER -> {
        	int[] hin = lastRoom();
                if (hin != null) {
                    putIn(hin, "zcraft_decorations:sfz_lvsebeibao", 521);
                    putIn(hin, "zcraft_decorations:map_1", 522);
                }
            }
            case OMA -> {
        	int[] hin = roomOf("wohnen", "wohnkueche");
                if (hin != null) {
                    putIn(hin, "wheelchair", 531);
                    putIn(hin, "drug", 532);
                    putIn(hin, "drug", 533);
                    putIn(hin, "cabinet_2", 534);
                    putIn(hin, "zcraft_decorations:clock", 535);
                    putIn(hin, "pottedplant", 536);
                    putIn(hin, "pottedplant_2", 537);
                }
            }
            case QUARANTAENE -> {
                int[] hin = lastRoom();
                if (hin != null) {
                    putIn(hin, "bodybag", 541);
                    putIn(hin, "zcraft_decorations:sfz_sanluoyaopin", 542);
                    putIn(hin, "zcraft_decorations:yao_xiang_1", 543);
                    putIn(hin, "blood", 544);
                }
                // Fenster vorn und hinten weiß verglasen
                for (int fl = 0; fl < floors; fl++) { int yy = fl * story;
                    for (int xx = ia0; xx <= ia1; xx++) for (int hh = 2; hh <= 3; hh++) {
                        if (g.tagAt(xx, yy + hh, d0) == 4)
                            g.tagged(xx, yy + hh, d0, V6Bauten.b("white_stained_glass_pane"), (byte) 4);
                        if (g.tagAt(xx, yy + hh, d1) == 4)
                            g.tagged(xx, yy + hh, d1, V6Bauten.b("white_stained_glass_pane"), (byte) 4);
                    } }
            }
            case GEPLUENDERT -> {
        	int[] hin = roomOf("wohnen", "wohnkueche");
                if (hin != null) putIn(hin, "horror_element_mod:broken_tv", 550);
        	for (int[] q : roomBoxes) {
                    // Salts shift by x1, so rooms with different x1 scatter differently. For
                    // example, x1 = 7 gives 558, 559 and 560.
                    putIn(q, "zcraft_decorations:sfz_laji", 551 + q[0]);
                    putIn(q, "glassshards", 552 + q[0]);
        	    putIn(q, "zcraft_decorations:broken_chair_1", 553 + q[0]);
                }
            }
            case WG -> {
        	// jedes Zimmer außerhalb des Erdgeschosses wird ein Schlafplatz
        	for (int[] q : roomBoxes) {
        	    // Ground-floor rooms are skipped.
        	    if (q[5] == 0) continue;
	                putIn(q, "zcraft_decorations:sleepingbag", 561 + q[0]);
	                putIn(q, "zcraft_decorations:beer_bottle_1", 562 + q[0]);
	                putIn(q, "trashbag", 563 + q[0]);
                }
                int[] stube = roomOf("wohnen", "wohnkueche");
                if (stube != null) {
                    putIn(stube, "radio", 564);
                    putIn(stube, "zcraft_decorations:beer_bottle_2", 565);
                    putIn(stube, "carton_2", 566);
                }
            }
            case JAEGER -> {
                int[] hin = roomOf("wohnen", "arbeit", "wohnkueche");
                if (hin != null) {
                    putIn(hin, "weapon_rack_4", 571);
                    putIn(hin, "ammunitionbox", 572);
                    putIn(hin, "zcraft_decorations:map_1", 573);
                    putIn(hin, "knapsack", 574);
                }
            }
            case FEIER -> {
                int[] hin = roomOf("wohnen", "kueche", "wohnkueche");
                if (hin != null) {
                    putIn(hin, "minecraft:cake", 581);
                    putIn(hin, "balloon", 582);
                    putIn(hin, "balloon", 583);
                    putIn(hin, "balloon", 584);
                    putIn(hin, "carton", 585);
                    putIn(hin, "zcraft_decorations:broken_chair_1", 586);
                    putIn(hin, "teddybear", 587);
                }
            }
            case FUNKER -> {
        	int[] hin = roomOf("arbeit", "kind", "schlafen");
                if (hin != null) {
                    putIn(hin, "radio", 591);
                    putIn(hin, "zcraft_decorations:map_1", 592);
                    putIn(hin, "desk", 593);
                }
            }
            case TOT -> {
        	int[] hin = roomOf("schlafen");
                if (hin != null) {
                    putIn(hin, "bodybag", 601);
                    putIn(hin, "horror_element_mod:blood_" + (1 + g.rnd(10, k, 602L)), 602);
                    putIn(hin, "drug", 603);
                }
            }
            case BESETZT -> {
                int[] hin = roomOf("wohnen", "wohnkueche", "kueche");
                if (hin != null) {
                    putIn(hin, "zcraft_decorations:sleepingbag", 611);
                    putIn(hin, "zcraft_decorations:sleepingbag", 612);
                    putIn(hin, "minecraft:crafting_table", 613);
                    putIn(hin, "zcraft_decorations:foodandwater", 614);
                    putIn(hin, "minecraft:barrel", 615);
                    putIn(hin, "zcraft_decorations:shui_xiang_1", 616);
                    putIn(hin, "radio", 617);
                }
            }
		default -> {
            }
            }
        }

        /** Der erste Raum im obersten Geschoss. */
        private int[] lastRoom() {
            int[] r = null;
            // Strict > keeps the earliest room among those on the top floor. If there are no
            // rooms, the result is null.
            for (int[] rr : roomBoxes) if (r == null || rr[5] > r[5]) r = rr;
            return r;
        }
    }

}
