package com.ixnovik.cities.city.v5.runtime;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/* Reiht Haeuser entlang einer Strasse auf, mit Fassadendeko und Gaerten dahinter. */
final class V6Haus {

    private final V6Bauten g;
    private final Style st;
    private final int A;
    private final int D;

    enum Style {
        ALTBAU,
        STADT,
        WOHN,
        SIEDLUNG
    }

    enum Story {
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

    private final List<House> houses = new ArrayList<>();

    private final List<House> rear = new ArrayList<>();

    final class House {
        final int a0, a1, d0, ia1;
        final boolean back;
        final long k;
        final boolean shop;
        final int cond;
        final Story tale;
        int doorA;

        /** Fassadendeko und der Briefkasten neben der Tuer. */
        private void exterior() {
            // Back houses get only an occasional mural and skip the mailbox, poster and shop
            // slogans.
            if (back) {
                if (g.chance(0.5, k, 167L)) {
                    facadeMural(d0 - 1, 0, "crew_tag", "smiley", "tally", "skull");
                }
                return;
            }
            // The side cell is to the right of the door while that stays within ia1, otherwise to
            // the left. The poster below goes on the opposite side, so the two never share a cell.
            int side = doorA + (doorA + 1 <= ia1 ? 1 : -1);
            // A mailbox is placed only when entrance() returns false.
            if (!V6Moebel.entrance(g, k, cond, doorA, d0)) {
                // Briefkasten neben der Tuer
                if (d0 >= 1) {
                    // The raised mailbox needs an untagged, non-air wall block beside the door and
                    // a free cell in front of it. Otherwise, including when the 60% roll fails,
                    // the low mailbox goes at height 1 instead.
                    if (g.tagAt(side, 2, d0) == 0
                            && g.get(side, 2, d0) != null
                            && g.get(side, 2, d0) != V6Bauten.AIR
                            && g.chance(0.6, k, 160L) && g.free(side, 2, d0 - 1)) {
                        g.prop(side, 2, d0 - 1, "mailbox_1", 0);
                    } else {
                        g.prop(side, 1, d0 - 1, "mailbox_2", 0);
                    }
                } else if (g.tagAt(side, 2, d0) == 0
                        && g.get(side, 2, d0) != null
                        && g.get(side, 2, d0) != V6Bauten.AIR
                        && !g.outsideTaken(side, 2, -1)) {
                    // Fassade liegt am Rand: der Briefkasten kommt ausserhalb des Rasters an die Wand
                    net.minecraft.world.level.block.state.BlockState bk =
                            V5Decor.b("doomsday_decoration:mailbox_1", "facing", g.dir(0));
                    // If the block state cannot be resolved, no outside mailbox is placed at all.
                    if (bk != null) {
                        g.outside(java.util.List.of(
                                new V6Bauten.Out(side, -1, 2, bk)));
                    }
                }
            }
            // Aushang auf der anderen Seite der Tuer
            int posterX = doorA + (side > doorA ? -1 : 1);
            switch (tale) {
                case FLUCHT -> g.poster(posterX, 2, d0 - 1, 0,
                        g.chance(0.5, k, 161L) ? 7 : 3, k, 161L);
                case BARRIKADE -> facadeMural(d0 - 1, 0,
                        "sie_kommen_nachts", "hilfe", "gott_hilf_uns", "skull");
                case PREPPER -> facadeMural(d0 - 1, 0, "rescue_x_a", "tally");
                case QUARANTAENE -> {
                    g.poster(posterX, 2, d0 - 1, 0, 6, k, 161L);
                    facadeMural(d0 - 1, 0, "infiziert", "quarantaene", "rescue_x_b");
                }
                case GEPLUENDERT -> facadeMural(d0 - 1, 0,
                        shop ? "pluenderer" : "kein_essen", "kein_essen", "skull");
                case WG -> facadeMural(d0 - 1, 0, "crew_tag", "heart", "smiley");
                case TOT -> facadeMural(d0 - 1, 0, "rescue_x_b", "rescue_x_c");
                case BESETZT -> facadeMural(d0 - 1, 0, "wir_leben_noch", "hilfe", "tally");
                default -> {
                    if (g.chance(0.5, k, 162L)) {
                        g.poster(posterX, 2, d0 - 1, 0, -1, k, 162L);
                    }
                    if (g.chance(0.3, k, 163L)) {
                        facadeMural(d0 - 1, 0, "crew_tag", "heart", "smiley",
                                "skull", "tally", "rescue_x_a");
                    }
                }
            }
            // Laeden bekommen manchmal Pluenderer-Parolen, auch ohne Pluenderungs-Geschichte
            if (shop && tale != Story.GEPLUENDERT && g.chance(0.3, k, 164L)) {
                facadeMural(d0 - 1, 0, "pluenderer", "kein_essen");
            }
        }

        private boolean facadeMural(int z, int dx, String... motive) {
            int n = a1 - a0 + 1;
            for (int i = 0; i < n; i++) {
                // The start column is rotated by a seeded offset and every column is tried once.
                // For example, with n=5 and offset 3 the order is a0+3, a0+4, a0, a0+1, a0+2.
                // Height 2 is tried before height 3, and the first successful mural ends the
                // search; false means no column took a motif.
                int x = a0 + (i + g.rnd(n, k, 168L)) % n;
                for (int y = 2; y <= 3; y++) {
                    if (g.mural(x, y, z, dx, motive)) return true;
                }
            }
            return false;
        }

        /** Schadens-Schicht: Breschen ueber V6Zerfall. */
        private void damage() { V6Zerfall.breaches(g, this); }

        // Zugriffe fuer Helferklassen auf die privaten Methoden von V6Haus
        boolean keepsWayFor(int x, java.util.List<int[]> chain) {
            return keepsWay(x, chain);
        }
        java.util.List<int[]> cellsFor(String f, int x, int y, int z) {
            return cellsOf(f, x, y, z);
        }
        boolean putFor(int x, int y, int z, String f, int rot) {
            return put(x, y, z, f, rot);
        }
        Style style() { return st; }
        java.util.List<int[]> wallSpotsFor(int x, int z, int dx, int y0, int rot) {
            return wallSpots(x, z, dx, y0, rot);
        }
        java.util.List<int[]> propFrontFor(int x, int y, int z, String f, int rot) {
            return propFront(x, y, z, f, rot);
        }
        void keepFor(int x, int y, int z) { keep(x, y, z); }
        boolean isolatesFor(int x, int y, int z) { return isolates(x, y, z); }
        boolean lowOkFor(String f, int z, java.util.List<int[]> cells) {
            return lowOk(f, z, cells);
        }
        void lowAddFor(String f, int z, java.util.List<int[]> cells) {
            lowAdd(f, z, cells);
        }
        boolean bedFor(int x, int lo, int hi, int yS, int y, int z,
                java.util.List<int[]> passage) {
            return special("bed", x, lo, hi, yS, y, z, 190, passage);
        }
    }

    /** Gaerten und Hoefe hinter den Haeusern, mit Zaeunen und Toren. */
    private void garden(int alleyZ0, int alleyZ1) {
        if (houses.isEmpty()) return;
        boolean city = st == Style.ALTBAU || st == Style.STADT;
        boolean rear = !this.rear.isEmpty();
        // City yards start right at alleyZ0; other gardens start two rows later.
        int fenceZ = city ? alleyZ0 : alleyZ0 + 2;
        // With rear houses the back line moves one row further out.
        int rearZ = rear ? alleyZ1 + 1 : alleyZ1;
        // Fewer than three rows between fence and back line means no garden at all. For example,
        // fenceZ=10 and rearZ=12 returns here.
        if (rearZ - fenceZ < 3) return;
        net.minecraft.world.level.block.state.BlockState fence = city
                ? V6Bauten.b("cobblestone_wall") : V6Bauten.b(g.pal().fence());

        // Hinterer Zaun nur ohne Hinterhaeuser
        if (!rear) {
            // Without rear houses the back fence runs along rearZ. With them it runs along D-1
            // instead (see below).
            for (int x = 0; x < A; x++)
                if (g.free(x, 1, rearZ)) g.set(x, 1, rearZ, fence);
        }
        for (int z = fenceZ; z < D - 1; z++) {
            if (g.free(0, 1, z)) g.set(0, 1, z, fence);
            if (g.free(A - 1, 1, z)) g.set(A - 1, 1, z, fence);
        }
        if (rear) {
            for (int x = 0; x < A; x++) {
                if (g.free(x, 1, D - 1)) g.set(x, 1, D - 1, fence);
            }
        }

        // Pfad vom Haus in den Garten
        for (int i = 0; i < houses.size(); i++) {
            House h = houses.get(i);
            // The path runs along column ia1 for at most three rows behind the house and stops
            // before rearZ. It only covers cells with nothing at ground level.
            for (int z = h.d1 + 1; z < Math.min(rearZ, h.d1 + 4); z++) {
                if (g.free(h.ia1, 1, z) && g.get(h.ia1, 0, z) == null) {
                    g.ground(h.ia1, z, V6Bauten.b(city ? "cobblestone" : "dirt_path"));
                    g.keep(h.ia1, z);
                }
            }
        }

        if (rear) {
            // Mit Hinterhaeusern: ein gemeinsamer Hof ueber die ganze Breite
            yard(houses.get(0), 1, fenceZ, A - 2, rearZ - 1);
            return;
        }

        // Trennzaun zwischen den Grundstuecken, jeweils mit Tor
        int gateZ = fenceZ + 1;
        net.minecraft.world.level.block.state.BlockState gate = V6Bauten.b(
                g.pal().fence() + "_gate",
                "facing", g.dir(1), "open", "false",
                "in_wall", city ? "true" : "false", "powered", "false");
        for (int i = 1; i < houses.size(); i++) {
            // The divider sits at the integer midpoint between neighbouring houses. For example,
            // a1=7 and a0=12 gives x=9.
            int x = (houses.get(i - 1).a1 + houses.get(i).a0) / 2;
            for (int z = fenceZ; z < rearZ; z++) {
                if (g.free(x, 1, z)) g.set(x, 1, z, fence);
            }
            // If the gate block cannot be resolved, the divider stays a plain fence. The gate
            // itself is set without a free check, so it replaces the fence post just placed.
            if (gate != null) {
                g.set(x, 1, gateZ, gate);
                if (city) g.ground(x, gateZ, V6Bauten.b("cobblestone"));
                // Platz beiderseits des Tors freihalten
                for (int y = 1; y <= 2; y++) {
                    // Both sides of the gate stay clear up to height 2 so it remains passable.
                    g.keepFree(x - 1, y, gateZ);
                    g.keepFree(x + 1, y, gateZ);
                }
            }
        }

        for (int i = 0; i < houses.size(); i++) {
            House h = houses.get(i);
            // The first plot starts at x=1 and the last ends at A-2, inside the side fences. The
            // plots in between are bounded by the divider midpoints.
            int x0 = i == 0 ? 1 : (houses.get(i - 1).a1 + h.a0) / 2 + 1;
            int x1 = i == houses.size() - 1 ? A - 2 : (h.a1 + houses.get(i + 1).a0) / 2;
            if (city) yard(h, x0, fenceZ, x1, rearZ - 1);
            else plot(h, x0, fenceZ, x1, rearZ - 1);
        }

    }

    /** Gepflasterter Hinterhof: Kopfstein mit Kiesflecken, Wildwuchs, Muelltonnen,
     *  Waescheleine und allerlei Geruempel. */
    private void yard(House h, int x0, int z0, int x1, int z1) {
        long s = h.k;
        // Kopfstein, stellenweise Kies
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
                // Only cells with no existing ground block and a free cell above get paving.
                if (g.get(x, 0, z) != null || !g.free(x, 1, z)) continue;
                g.ground(x, z, V6Bauten.b(
                        g.chance(0.25, s, x, z, 200L) ? "gravel" : "cobblestone"));
            }
        }
        int area = (x1 - x0 + 1) * (z1 - z0 + 1);
        // Flecken mit Wildwuchs
        int patches = Math.max(1, area / 140);
        for (int k = 0; k < patches; k++) {
            int px = x0 + 2 + g.rnd(Math.max(1, x1 - x0 - 3), s, k, 207L);
            int pz = z0 + 2 + g.rnd(Math.max(1, z1 - z0 - 3), s, k, 208L);
            for (int x = px - 1; x <= px + 1; x++)
                for (int z = pz - 1; z <= pz + 1; z++)
                    if (g.free(x, 1, z) && !g.used(x, z)) g.wild(x, z);
            // Umgebung des Flecks freihalten
            for (int x = px - 2; x <= px + 2; x++)
                for (int z = pz - 2; z <= pz + 2; z++) g.keep(x, z);
        }
        // room() bounds the following props to the yard. It is reset with room(null) at the end.
        g.room(x0, z0, x1, z1);
        // Muelltonnen an der hinteren Kante
        g.prop(x0, 1, z1, "trashcan", 0);
        g.prop(x0 + 1, 1, z1, g.chance(0.5, s, 201L)
                ? "trashcan_2" : "zcraft_decorations:sfz_lajitong", 0);
        g.prop(x0 + 2, 1, z1, "trashcan_4", 0);
        if (g.chance(0.5, s, 202L)) g.prop(x0 + 4, 1, z1, "trashbag_2", 0);

        // Waescheleine quer ueber den Hof
        if (x1 - x0 + 1 >= 6 && z1 - z0 + 1 >= 4) washing(x0 + 1, Math.min(x1 - 1, x0 + 7), z0 + 2, s);

        String[] junk = {"car", "pallets", "bench", "barrel", "wood", "bikes", "crates", "washing"};
        // One object per 60 cells, at least two. For example, 12x10=120 gives 2.
        int objects = Math.max(2, area / 60);
        for (int k = 0; k < objects; k++) {
            int ox = x0 + 2 + g.rnd(Math.max(1, x1 - x0 - 3), s, k, 209L);
            int oz = z0 + 1 + g.rnd(Math.max(1, z1 - z0 - 1), s, k, 210L);
            if (!g.free(ox, 1, oz) || g.used(ox, oz)) continue;
            switch (junk[g.rnd(junk.length, s, k, 211L)]) {
                case "car" -> g.prop(ox, 1, oz, g.pick(new String[]{
                        "discardwhitecar_2", "discardredcar_2", "discardgreycar_2",
                        "discardbluecar_2", "discardwhitestationwagon", "discardgreypickuptruck"},
                        s, k, 212L), g.rnd(4, s, k, 213L));
                case "pallets" -> g.prop(ox, 1, oz, "woodenpallets", g.rnd(4, s, k, 214L));
                case "bench" -> {
                    g.prop(ox, 1, oz, "bench", g.rnd(4, s, k, 215L));
                    g.prop(ox + 1, 1, oz, "plasticchair", 3);
                }
                case "barrel" -> g.set(ox, 1, oz, V6Bauten.b("water_cauldron",
                        "level", String.valueOf(1 + g.rnd(3, s, k, 216L))));
                case "wood" -> {
                    for (int x = ox; x < ox + 3; x++)
                        if (g.free(x, 1, oz)) g.set(x, 1, oz, g.log("oak_log", 'a'));
                }
                case "bikes" -> g.prop(ox, 1, oz, "motorcycle", g.rnd(4, s, k, 217L));
                case "crates" -> {
                    g.prop(ox, 1, oz, "woodencrate", 0);
                    g.prop(ox + 1, 1, oz, "carton_2", 0);
                }
                default -> {
                    // The washing line is only placed from the third row on. Adding k to the seed
                    // keeps several lines in one yard from looking the same.
                    if (oz >= z0 + 2) washing(ox - 2, ox + 3, oz, s + k);
                }
            }
        }
        g.room(null);
    }

    /** Garten hinter dem Haus: Beete, Komposter, Regentonne, Sitzgruppe, Grill,
     *  manchmal Sandkasten oder Bienenstock. */
    private void plot(House h, int x0, int z0, int x1, int z1) {
        long s = h.k;
        int w = x1 - x0 + 1;
        int l = z1 - z0 + 1;
        // This returns before room() is set, so no reset is needed on this path.
        if (w < 5 || l < 3) return;
        g.room(x0, z0, x1, z1);
        // Beete, je drei Bloecke breit
        int beds = Math.min(3, Math.max(1, w / 5));
        String[] crops = {"carrots", "potatoes", "wheat", "beetroots"};
        // Beds need at least 5 rows and are spaced 4 apart (3 wide plus a gap). A bed that would
        // reach column x1 is dropped, since that column holds the composter and rain barrel.
        for (int b = 0; b < beds && l >= 5; b++) {
            int bx = x0 + 1 + b * 4;
            if (bx + 2 > x1 - 1) break;
            String crop = crops[g.rnd(crops.length, s, b, 210L)];
            // Beetroots top out at age 3, the other crops at 7.
            int maxAge = crop.equals("beetroots") ? 3 : 7;
            for (int x = bx; x < bx + 3; x++) {
                for (int z = z1 - 2; z <= z1 - 1; z++) {
                    if (!g.free(x, 1, z) || g.used(x, z)) continue;
                    g.ground(x, z, V6Bauten.b("farmland", "moisture", "7"));
                    // bei Zustand 1 waechst teils Gras statt Frucht
                    boolean dead = h.cond == 1 && g.chance(0.4, s, x, z, 211L);
                    g.set(x, 1, z, dead
                            ? V6Bauten.b("short_grass")
                            : V6Bauten.b(crop, "age",
                            String.valueOf(g.chance(0.7, s, x, z, 212L)
                                    ? maxAge : maxAge / 2)));
                }
            }
        }
        // Komposter und Regentonne in der hinteren Ecke
        g.set(x1, 1, z1, V6Bauten.b("composter", "level",
                String.valueOf(3 + g.rnd(5, s, 213L))));
        g.set(x1, 1, z1 - 1, V6Bauten.b("water_cauldron", "level", "3"));
        // Geraetehuette
        if (w >= 9 && l >= 7 && g.chance(0.6, s, 214L)) {
            g.shed(x1 - 4, z0 + 1, 4, 3, s);
        }
        // Sitzgruppe am Gartenanfang
        int sx = x0 + 1, sz = z0;
        // The chairs are only placed if the table was placed.
        if (g.prop(sx + 2, 1, sz + 1, "table", 0)) {
            g.prop(sx + 1, 1, sz + 1,
                    g.chance(0.5, s, 215L) ? "zcraft_decorations:folding_chair_1" : "plasticchair", 1);
            g.prop(sx + 3, 1, sz + 1, "plasticchair", 3);
        }
        // Grill
        if (g.chance(0.5, s, 216L)) g.prop(sx + 2, 1, sz + 3, "grill", 0);
        // Sandkasten in der Mitte, wenn Platz ist
        if (l >= 6 && g.chance(0.35, s, 217L)) {
            int bx = x0 + w / 2, bz = z0 + 2;
            for (int x = bx - 1; x <= bx + 1; x++) for (int z = bz; z <= bz + 2; z++) {
                if (!g.free(x, 1, z) || g.used(x, z)) continue;
                // In the 3x3 sandbox the outer ring gets slabs on the sand, and only the centre
                // cell stays open for the teddy bear.
                boolean border = x == bx - 1 || x == bx + 1 || z == bz || z == bz + 2;
                g.ground(x, z, V6Bauten.b("sand"));
                if (border) g.set(x, 1, z, g.slab("oak_slab", false));
            }
            g.prop(bx, 1, bz + 1, "doomsday_decoration:teddybear", 0);
        } else if (st == Style.SIEDLUNG && l >= 6 && g.chance(0.4, s, 218L)) {
            // in Siedlungen manchmal ein Bienenstock
            g.set(x0 + w / 2, 1, z1 - 3,
                    V6Bauten.b("beehive", "facing", g.dir(0), "honey_level", "5"));
        }
        // Bank
        if (g.chance(0.5, s, 219L)) {
            g.prop(x1, 1, z0, "bench", 3);
        }
        // Waescheleine
        if (g.chance(0.4, s, 220L)) washing(x0 + 1, Math.min(x1 - 1, x0 + 6), z0 + 2, s);
        // Muelltonne am hinteren Ende
        g.prop(x0, 1, z1, "trashcan", 0);
        g.room(null);
    }

    /** Waescheleine von x0 bis x1; kuerzere Strecken als vier Bloecke bleiben leer. */
    private void washing(int x0, int x1, int z, long s) {
        if (x1 - x0 < 3) return;
        g.washingLine(x0, x1, z, V6Bauten.b(g.pal().fence()), s ^ 0xE6L);
    }

}
