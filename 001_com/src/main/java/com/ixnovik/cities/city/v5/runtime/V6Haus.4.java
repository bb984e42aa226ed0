package com.ixnovik.cities.city.v5.runtime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

final class V6Haus {

    private final V6Bauten g;

    enum Story { NORMAL, FLUCHT, BARRIKADE, PREPPER, OMA, QUARANTAENE, GEPLUENDERT, ARZT, WG, JAEGER, FEIER, FUNKER, HANDWERKER, TOT, BESETZT }

    final class House {
        final int d1, ia0, ia1, id0, id1;
        final boolean remise;
        final long k;
        final V6Bauten.Pal p;
        final int floors, story;
        final boolean shop, office;
        final int cond;
        final Story tale;
        /** Innenräume aller Geschosse: x0, z0, x1, z1, y, Etage. */
        final List<int[]> roomBoxes = new ArrayList<>();
        final List<String> roomUses = new ArrayList<>();
        int doorA;
        /** Erdgeschoss verbarrikadiert. */
        boolean barred;
        /** Block der Innenwände. */
        final BlockState inner;

        /** Teilt jede Etage in Räume, richtet sie ein und hängt Leuchten auf. */
        private void interior() {
            int iw = ia1 - ia0 + 1;
            for (int fi = 0; fi < floors; fi++) {
                int y = 1 + fi * story;
                int ba = id0, bb = id1 - 1;
                if (bb - ba < 1) continue;
                List<int[]> rooms = new ArrayList<>();
                List<String> uses = new ArrayList<>();
                if (shop && fi == 0) {
                    if (iw >= 8 && bb - ba >= 5) {
                        // Lager hinten, ein Durchgang zum Verkauf.
                        int xl = ia1 - 3;
                        // The storeroom is x xl to ia1 over the three back rows. Its side wall
                        // gets a door in the middle row, and its front wall gets a door next to
                        // the outer wall. With ia1 = 12 and bb = 10, the storeroom covers x 9 to
                        // 12 and z 8 to 10, with walls at x 8 and z 7.
                        partition(y, xl - 1, bb - 2, xl - 1, bb, 'd', bb - 1, true);
                        partition(y, xl, bb - 3, ia1, bb - 3, 'a', ia1 - 1, true);
                        rooms.add(new int[]{xl, bb - 2, ia1, bb});
                        uses.add("lager");
                    }
                    // The shop box spans the whole floor, the storeroom included.
                    rooms.add(new int[]{ia0, ba, ia1, bb}); uses.add("laden");
                } else if (remise && fi == 0) {
                    rooms.add(new int[]{ia0, ba, ia1, bb});
                    uses.add("werkstatt");
                } else if (office && fi == 0) {
                    if (iw >= 9 && bb - ba >= 4) {
                        int xo = officeA();
                        partition(y, xo - 1, ba, xo - 1, bb, 'd', (ba + bb) / 2, true);
                        rooms.add(new int[]{xo, ba, ia1, bb}); uses.add("chef");
                        rooms.add(new int[]{ia0, ba, xo - 2, bb});
                    } else rooms.add(new int[]{ia0, ba, ia1, bb});
                    // This is added once for both branches, so it pairs with the front room or the
                    // single room. rooms and uses must stay index-aligned.
                    uses.add("buero");
                } else {
                    boolean idx0 = fi == 0;
                    boolean lastWohn = fi > 0 || floors == 1;
                    if (iw >= 8) {
                        int xp = partitionA();
                        int xb = bathA(fi);
                        int[] pmc = wellColumns(fi);
                        Set<Integer> pm = new HashSet<>();
                        if (pmc != null) for (int c : pmc) pm.add(c);
                        boolean padA = pmc != null, padB = pmc != null;
                        // padA stays true only if every x left of the partition is a column, or if
                        // that side is empty. padB works the same way for the right side.
                        for (int x = ia0; x < xp; x++) padA &= pm.contains(x);
                        for (int x = xp + 1; x <= ia1; x++) padB &= pm.contains(x);
                        int poEx = (pmc == null) ? Integer.MIN_VALUE
                                : pmc[pmc.length - 1] + (pmc[1] - pmc[0]);
                        int exTrim = Integer.MIN_VALUE;
                        // The default opening in the partition is the last interior row, which
                        // equals bb.
                        int dzx = id1 - 1;
                        if (padA || padB) {
                            // Durchgang der Trennwand dort, wo beide Seiten frei sind
                            dzx = -1;
                            // Walks from the row before the back wall toward the front, looking
                            // for a row where both cells beside the partition lie outside the bath
                            // walls and are not tagged 2. The loop never runs when the partition
                            // stands at poEx, so the back-row fallback below is taken.
                            for (int cz = bb - 1; cz >= ba && dzx < 0 && xp != poEx; cz--) {
                                boolean clean = true;
                                for (int sx : new int[]{xp - 1, xp + 1})
                                    clean &= !(xb > 0 && (sx == xb - 1 && cz <= ba + 3 || cz == ba + 3 && sx >= xb - 1))
                                            && g.tagAt(sx, y, cz) != 2;
                                if (clean) dzx = cz;
                            }
                            if (dzx < 0) { // kein freier Platz: Durchgang hinten, die Säulen neben der Wand entfallen
                                dzx = id1 - 1;
                                int nx = padA ? xp - 1 : xp + 1;
                                pm.remove(nx);
                                // The second column is recorded only if it was in the set. Its
                                // back-row cell is then filled with wall further down.
                                if (pm.remove(nx + (padA ? -1 : 1))) exTrim = nx + (padA ? -1 : 1);
                            }
                        }
                        partition(y, xp, ba, xp, bb, 'd', dzx, false);
                        String wohnName = idx0 ? "wohnen" : "schlafen";
                        // The ground floor gets a kitchen and the first upper floor a children's
                        // room. Higher floors get a seeded pick per house and floor.
                        String arbeit = idx0 ? "kueche" : fi == 1 ? "kind"
                                : g.pick(new String[]{"schlafen", "arbeit", "kind", "abstell"}, k, fi, 81L);
                        // Wohnraum auf die Seite der Haustür.
                        if (doorA > xp && idx0) { String t = wohnName; wohnName = arbeit; arbeit = t; }
                        if (xb > 0) {
                            // The side wall of the bath has no opening, so the bath is entered
                            // only through its front wall at ba + 3.
                            partition(y, xb - 1, ba, xb - 1, ba + 2, 'd', -1, false);
                            int xpz = xb + 1;
                            // The bath door moves one step toward the partition when the cell
                            // behind it is tagged 3.
                            if (g.tagAt(xb + 1, y, ba + 4) == 3) xpz = xb;
                            partition(y, xb - 1, ba + 3, ia1, ba + 3, 'a', xpz, true);
                            rooms.add(new int[]{xb, ba, ia1, ba + 2});
                            uses.add("bad");
                        }
                        rooms.add(new int[]{ia0, ba, xp - 1, bb}); uses.add(wohnName);
                        if (xb > 0) {
                            // Abstellzelle zwischen Trennwand und Bad, sofern breit genug.
                            if (xb - 1 - (xp + 1) >= 2) {
                                rooms.add(new int[]{xp + 1, ba, xb - 2, ba + 3});
                                uses.add("abstell");
                            }
                            rooms.add(new int[]{xp + 1, ba + 4, ia1, bb});
                        } else rooms.add(new int[]{xp + 1, ba, ia1, bb});
                        uses.add(arbeit);
                        // Säulenraster: Zaunpfosten an der Rückwand.
                        BlockState fen = V6Bauten.b(p.fence());
                        // Posts go only into empty, untagged cells of the back row.
                        for (int w : pm)
                            if (g.free(w, y, id1 - 1) && g.tagAt(w, y, id1 - 1) == 0)
                                g.set(w, y, id1 - 1, fen);
                        if (exTrim != Integer.MIN_VALUE) {
                            for (int y2 = y; y2 <= y + 1; y2++) {
                                if (g.free(exTrim, y2, bb)) g.set(exTrim, y2, bb, inner);
                            }
                        }
                        if (pmc != null) {
                            int st = pmc[1] - pmc[0];
                            // Skipped when the partition itself stands at poEx.
                            if (poEx != xp)
                                for (int y2 = y; y2 <= y + 1; y2++) {
                                    keep(poEx, y2, id1 - 1);
                                    keep(poEx, y2, id1 - 2); keep(poEx - st, y2, id1 - 2);
                                }
                        }
                    } else {
                        rooms.add(new int[]{ia0, ba, ia1, bb});
                        uses.add(idx0 ? "wohnkueche" : "schlafen");
                    }
                    // Since floors == 1 makes lastWohn true, only single-storey houses without a
                    // bath reach this, and their last room becomes wohnkueche.
                    if (lastWohn && floors == 1 && !uses.contains("bad")) uses.set(uses.size() - 1, "wohnkueche");
                }
                // barred bleibt nur, wenn die Barrikade gesetzt wurde.
                if (fi == 0 && barred) barred = barricade(rooms, y);
                // Receives the live room and use lists after the layout of the floor is fixed and
                // before furnishing, so any rooms added there are furnished and recorded too.
                V6Fallen.secretRoom(g, this, rooms, uses, y, fi);
                for (int ri = 0; ri < rooms.size(); ri++) {
                    int[] r = rooms.get(ri);
                    // Der letzte Raum im Erdgeschoss erzählt den Beruf.
                    String use = uses.get(ri);
                    if (fi == 0 && !shop && !office && !remise
                            && ri == rooms.size() - 1) {
                        if (tale == Story.ARZT) use = "praxis";
                        else if (tale == Story.HANDWERKER) use = "werkstatt";
                    }
                    furnish(use, r[0], r[1], r[2], r[3], y, fi);
                    roomBoxes.add(new int[]{r[0], r[1], r[2], r[3], y, fi});
                    // Records the use after the tale override, so roomUses can hold praxis or
                    // werkstatt.
                    roomUses.add(use);
                }
                // Leuchte über der Mitte der Rückwand, sofern darüber Decke ist.
                int mxL = (ia0 + ia1) / 2;
                // The lantern hangs at z = id1, one block below the top layer of the storey, and
                // only where the block above exists and is untagged.
                if (g.free(mxL, y + story - 2, id1) && g.get(mxL, y + story - 1, id1) != null
                        && g.tagAt(mxL, y + story - 1, id1) == 0)
                    g.set(mxL, y + story - 2, id1, V6Bauten.b("lantern", "hanging", "true"));
            }
            // Rolled once per house, after all floors are done.
            if (g.chance(0.30, k, 90L)) floorStash();
        }

        /** Zieht eine Innenwand über den Quader und öffnet bei gap einen Durchgang (Tür, wenn door);
         *  gap < 0 heißt kein Durchgang. Angrenzende Blöcke mit Tag 4 werden wieder Wand. */
        private void partition(int y, int xa, int za, int xb, int zb, char axis, int gap, boolean door) {
            for (int x = xa; x <= xb; x++) {
                for (int z = za; z <= zb; z++) {
                    // Walls fill story - 1 blocks upward from y and leave the top layer alone.
                    // Only untagged cells are overwritten.
                    for (int yy = y; yy < y + story - 1; yy++) {
                        if (g.tagAt(x, yy, z) == 0) g.set(x, yy, z, inner);
                    }
                }
            }
            // Recovers the floor index, since y = 1 + fi * story gives fi.
            int fl = Math.max(0, (y - 1) / story);
            for (int x = xa - 1; x <= xb + 1; x++) {
                for (int z = za - 1; z <= zb + 1; z++) {
                    // The end cells are the two cells just past the wall's ends along its length,
                    // not the cells beside it.
                    boolean end = axis == 'a'
                            ? (x == xa - 1 || x == xb + 1) && z >= za && z <= zb
                            : (z == za - 1 || z == zb + 1) && x >= xa && x <= xb;
                    if (end) {
                        for (int yy = y; yy < y + story - 1; yy++) {
                            // Tag 4 cells at the ends turn back into wall with tag 0, so the new
                            // wall meets closed wall.
                            if (g.tagAt(x, yy, z) == 4) g.tagged(x, yy, z, wallBlock(x, yy, z, fl), (byte) 0);
                        }
                    }
                }
            }
            if (gap < 0) return;
            // For axis 'a' the gap is an x coordinate, and for 'd' it is a z coordinate. The other
            // coordinate is the wall's fixed line.
            int dx = axis == 'a' ? gap : xa;
            int dz = axis == 'd' ? gap : za;
            // The opening is two blocks high.
            g.clear(dx, y, dz);
            g.clear(dx, y + 1, dz);
            if (door) {
                // Walls running along x face 0 or 2 depending on their side of id0. Walls along z
                // always face 1.
                int facing = axis == 'a' ? dz > id0 ? 0 : 2 : 1;
                g.door(dx, y, dz, g.chance(0.5, k, dx, dz, 85L) ? p.door() : "oak_door", facing,
                        g.chance(0.4, k, dx, dz, 86L), false);
            } else {
                // Tag 1 marks both cells of an opening that has no door.
                g.tag(dx, y, dz, (byte) 1);
                g.tag(dx, y + 1, dz, (byte) 1);
            }
        }

        // ---- Möblierung: Einrichtungslisten je Raumfunktion; Alternativen mit |, Sonderfälle mit *
        private static final String[][] FURNITURE = {
            {"kueche", "electricoven|zcraft_decorations:sfz_zaotai", "fridge|zcraft_decorations:sfz_bingxiang|fridge_2", "zcraft_decorations:chu_gui_3|zcraft_decorations:chu_gui_4|woodencabinet", "*sink", "*table", "microwaveoven", "coffee_machine", "indoorgarbagebin", "woodencabinet_2", "zcraft_decorations:kao_xiang", "radiator"},
            {"wohnkueche", "electricoven|zcraft_decorations:sfz_zaotai", "fridge|zcraft_decorations:sfz_bingxiang", "*sink", "sofa", "oldtv|zcraft_decorations:sfz_dianshi", "*table", "woodencabinet", "indoorgarbagebin", "*bed", "woodendrawer"},
            {"wohnen", "sofa|sofa_2|zcraft_decorations:sfz_changshafa", "oldtv|zcraft_decorations:sfz_dianshi|oldtv_2", "woodencabinet|woodencabinet_2", "*bookshelf", "pottedplant|pottedplant_2", "radiator", "tablelamp", "*rug", "*jukebox", "redcurtains|whitecurtains", "zcraft_decorations:clock"},
            {"schlafen", "*bed", "zcraft_decorations:yi_gui_1|zcraft_decorations:oldwardrobe_1|lockers", "woodendrawer|woodendrawer_2", "luggage|blueluggage|redluggage", "tablelamp_2", "radiator", "mirror", "*rug", "whitecurtains"},
            {"kind", "*bed", "woodendrawer", "teddybear", "desk", "zcraft_decorations:yi_gui_2", "*rug", "bookpile", "pottedplant"},
            {"bad", "closestool|zcraft_decorations:toilet_1", "washbasin|zcraft_decorations:washbasin", "cabinet_2|cabinet", "washingmachine|zcraft_decorations:sfz_xiyiji", "bathtub", "mirror"},
            {"arbeit", "desk|desk_2", "officedrawers_1", "*bookshelf", "metalcabinet", "carton"},
            {"abstell", "shelf|shelf_3", "plasticbox|plasticbox_2", "carton|carton_2", "luggage", "zcraft_decorations:cardbox_1", "woodencrate"},
            {"laden", "*counter", "goodsshelves|goodsshelves_2|goodsshelves_3", "shelf|shelf_2", "goodsshelves_4|goodsshelves_5", "fridge_2|insulationcabinet", "vendingmachine|vendingmachine_3", "shopping_cart", "zcraft_decorations:chao_shi_huo_jia_1", "goodsshelves_6", "carton"},
            {"lager", "shelf_3|shelf_4", "plasticbox|plasticbox_3", "carton_2|carton_3", "cart", "woodencrate", "zcraft_decorations:sfz_huojia"},
            {"buero", "desk|desk_2|zcraft_decorations:dian_nao_zhuo", "officedrawers_1|officedrawers_2", "desk_3", "zcraft_decorations:sfz_wenjiangui", "metalcabinet", "coffee_machine", "pottedplant", "indoorgarbagebin", "zcraft_decorations:tie_gui_1"},
            {"chef", "desk_3|desk", "safe|zcraft_decorations:sfz_baoxianxiang", "officedrawers_2", "pottedplant_2", "*bookshelf"},
            {"werkstatt", "*crafting", "toolbox|zcraft_decorations:sfz_gongjuxiang", "zcraft_decorations:gong_zuo_tai_8", "*anvil", "*grindstone", "zcraft_decorations:sfz_huojia", "oildrum", "metalcabinet", "lockers", "zcraft_decorations:luntai_1", "zcraft_decorations:toolcart_1", "gastank"},
            {"praxis", "zcraft_decorations:yao_xiang_2|zcraft_decorations:yao_xiang_3", "cabinet_2|cabinet_3", "cart_2", "zcraft_decorations:sfz_yaojiazi", "*bed", "desk", "firstaidkit", "zcraft_decorations:sfz_sanluoyaopin"},
            {"keller", "shelf_3|shelf", "freezer", "washingmachine|zcraft_decorations:sfz_xiyiji", "plasticbox|plasticbox_4", "toolbox|zcraft_decorations:sfz_gongjuxiang", "oildrum", "woodencrate", "*barrel", "gastank", "generator", "zcraft_decorations:sfz_huojia"},
            {"versteck", "safe|zcraft_decorations:sfz_baoxianxiang", "weaponbox|zcraft_decorations:sfz_wuqimuxiang", "ammunitionbox|zcraft_decorations:sfz_csdanyaoxiang", "zcraft_decorations:foodandwater", "firstaidkit", "knapsack", "zcraft_decorations:sleepingbag"},
        };

        private String[] furniture(String use) {
            for (String[] f : FURNITURE) if (f[0].equals(use)) return f;
            // Unknown uses fall back to the first list, so the kueche entry has to stay first.
            return FURNITURE[0];
        }

        void furnish(String use, int xa, int za, int xb, int zb, int y, int fi) {
            if (xb < xa || zb < za) return;
            g.room(xa, za, xb, zb);
            V6Moebel m = V6Moebel.furnish(g, k, cond, tale, use, xa, za, xb, zb, y, fi,
                    (x, z) -> walk(x, y, z), cs -> keepsWay(y, cs));
            String[] items = furniture(use);
            List<int[]> spots = wallSpots(xa, za, xb, zb, y);
            int area = (xb - xa + 1) * (zb - za + 1);
            // The budget is a third of the floor area, at least 3. A 4 by 5 room allows 6 items, a
            // 3 by 3 room allows 3.
            int budget = Math.max(3, area / 3);
            // Items from V6Moebel count against the budget by their weight.
            int used = m == null ? 0 : m.weight();
            // Index 0 is the use name. Only successful placements spend budget, so later entries
            // fill in for items that failed.
            for (int f = 1; f < items.length && used < budget; f++) {
                String id = items[f];
                if (m != null && m.replaces(id)) continue; // curator owns this item
                // A wohnkueche gets a bed only from 40 floor cells up.
                if (use.equals("wohnkueche") && id.equals("*bed") && area < 40) continue;
                if (f > 3 && cond == 1 && g.chance(0.30, k, fi, f, 100L)) continue; // bei cond 1 fallen Nebenmöbel öfter weg
                if (place(id, xa, za, xb, zb, y, fi, f, spots)) used++;
            }
            // Clears the room context set above once placement is over.
            g.room(null);
            // Deckenleuchte mittig unter der Decke, wo Platz ist.
            int cx = (xa + xb) / 2, cz = (za + zb) / 2;
            if (g.free(cx, y + story - 2, cz) && g.get(cx, y + story - 1, cz) != null && g.tagAt(cx, y + story - 1, cz) == 0)
                g.set(cx, y + story - 2, cz, V6Bauten.b("lantern", "hanging", "true"));
            // Conditions 1 and 3 always get litter, all others with a 30 percent chance.
            if (cond == 1 || cond == 3 || g.chance(0.30, k, fi, xa, 101L)) litter(xa, za, xb, zb, y, fi);
        }

        /** Setzt eine der Alternativen aus id an einen freien Wandplatz des Raums. */
        private boolean place(String id, int xa, int za, int xb, int zb, int y, int fi, int n, List<int[]> spots) {
            String[] alts = id.split("\\|");
            // The seeded choice makes the same house, floor and room pick the same alternative
            // every time.
            String pick = alts[g.rnd(alts.length, k, fi, n, xa, 102L)];
            if (pick.startsWith("*")) {
                return special(pick.substring(1), xa, za, xb, zb, y, fi, n, spots);
            }
            if (hung(pick)) {
                return hang(pick, y, fi, n, spots);
            }
            String alias = V5Decor.alias(pick);
            if (alias != null && V6PropBoxes.TABLETOP.contains(alias)) {
                // Tischgerät: der Platz muss auch für den Unterschrank taugen
                String base = !pick.contains("microwave") && !pick.contains("coffee") ? "woodendrawer" : "woodencabinet";
                List<int[]> order = new ArrayList<>();
                for (int i = 0; i < spots.size(); i++) {
                    // Starting at a seeded offset and wrapping around tries every spot exactly
                    // once.
                    order.add(spots.get((i + g.rnd(spots.size(), k, fi, n, 104L)) % spots.size()));
                }
                if (pick.contains("tv") || pick.contains("dianshi")) {
                    // Fernseher bevorzugt gegenüber dem Sofa
                    int cnt = 0, sx = 0, sz = 0;
                    for (int x = xa; x <= xb; x++) {
                        for (int z = za; z <= zb; z++) {
                            if (V6Bauten.idOf(g.get(x, y, z)).contains("sofa")) {
                                cnt++;
                                sx += x;
                                sz += z;
                            }
                        }
                    }
                    if (cnt > 0) {
                        double cx = (double) sx / cnt;
                        double cz = (double) sz / cnt;
                        List<int[]> facing = new ArrayList<>();
                        for (int[] s : order) {
                            double dx = cx - s[0];
                            double dz = cz - s[1];
                            double ahead = dx * V6Bauten.DA[s[2]] + dz * V6Bauten.DD[s[2]];
                            double off = Math.abs(dx * V6Bauten.DD[s[2]] - dz * V6Bauten.DA[s[2]]);
                            // A spot qualifies when the sofa centroid lies at least 2 ahead along
                            // the spot's facing and no farther to the side than ahead, which is a
                            // 45 degree cone. The closest-aligned spots come first, followed by
                            // the rest in rotated order.
                            if (ahead >= 2.0 && off <= ahead) facing.add(s);
                        }
                        facing.sort(Comparator.comparingDouble((int[] s) -> Math.abs((cx - s[0])
                                * V6Bauten.DD[s[2]] - (cz - s[1]) * V6Bauten.DA[s[2]])));
                        List<int[]> rest = new ArrayList<>(order);
                        // removeAll compares int[] by identity. It works because facing holds the
                        // same array objects that order took from spots.
                        rest.removeAll(facing);
                        order = new ArrayList<>(facing);
                        order.addAll(rest);
                    }
                }
                for (int[] s : order) {
                    int x = s[0];
                    int z = s[1];
                    // Needs three free heights because the item is set one block up, at y + 1.
                    if (g.free(x, y, z) && g.free(x, y + 1, z) && g.free(x, y + 2, z) && !g.near(x, y, z)
                            && !isolates(x, y, z) && keepsWay(y, cellsOf(base, x, z, s[2]))
                            && propFront(x, y, z, base, s[2]) != null) {
                        g.prop(x, y + 1, z, pick, s[2]);
                        return true;
                    }
                }
                return false;
            }
            for (int i = 0; i < spots.size(); i++) {
                int[] s = spots.get((i + g.rnd(spots.size(), k, fi, n, 103L)) % spots.size());
                int x = s[0];
                int z = s[1];
                if (g.free(x, y, z) && g.free(x, y + 1, z) && !g.near(x, y, z) && !isolates(x, y, z)
                        && (!tall(pick) || s[3] != 1 && !windowBehind(x, y, z, pick, s[2]))) {
                    List<int[]> cells = cellsOf(pick, x, z, s[2]);
                    if (lowOk(pick, y, cells)) {
                        // Copied before the chair cell is added, so lowAdd records only the item's
                        // own cells.
                        List<int[]> own = new ArrayList<>(cells);
                        // Schreibtische halten das Feld davor für den Stuhl frei
                        if (desk(pick)) cells.add(new int[]{x + V6Bauten.DA[s[2]], z + V6Bauten.DD[s[2]]});
                        if (keepsWay(y, cells)) {
                            List<int[]> front = propFront(x, y, z, pick, s[2]);
                            if (front != null) {
                                lowAdd(pick, y, own);
                                if (desk(pick)) chair(x, y, z, s[2], front, xa, za, xb, zb);
                                if (pick.startsWith("goodsshelves")) stackShelf(pick, x, y, z, s, fi, n);
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
    }
}
