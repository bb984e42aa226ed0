package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Moebliert Stadtplaetze je nach Thema des Platzes.
 */
final class V6Plaetze {

    /**
     * Order runs clockwise, so adding a quarter-turn count modulo 4 rotates a facing.
     */
    private static final String[] F = {"north", "east", "south", "west"};

    private static final String[] FLOWERS = {"poppy", "dandelion", "cornflower",
        "azure_bluet", "oxeye_daisy", "allium", "red_tulip", "white_tulip",
        "lily_of_the_valley", "orange_tulip"};

    /** Hash- und Auswahl-Helfer. */
    private final V5Decor d;

    /** Typ eines Platzes. */
    enum Theme {
        MARKT(256), DENKMAL(200), CAFE(160), BUS(160), SPIEL(200),
        FEST(480), KIRCHE(200), PARK(256), WENDE(300), NOTLAGER(400);
        /** Mindestflaeche in Zellen. */
        final int minCells;
        Theme(int minCells) { this.minCells = minCells; }
    }

    /** Wasserstelle knapp ausserhalb des Fokus-Rings, zum Fokus ausgerichtet. */
    private void waterPoint(Sq sq) {
        double best = Double.MAX_VALUE;
        int bx = 0, bz = 0, bf = 0;
        // Cells are stored row by row: with W=10, index 23 is x0+3, z0+2.
        for (int i = 0; i < sq.W * sq.H; i++) {
            if (!sq.area[i] || sq.keep[i]) {
                continue;
            }
            int x = sq.x0 + i % sq.W, z = sq.z0 + i / sq.W;
            double d = Math.hypot(x + 0.5 - sq.fx, z + 0.5 - sq.fz);
            // Keeps only cells in a band just outside the focus radius, e.g. fr=3 allows distances
            // 3.5 to 5.5.
            if (d < sq.fr + 0.5 || d > sq.fr + 2.5) {
                continue;
            }
            if (sq.dPath[i] < 2) {
                continue;
            }
            // Adds a jitter of 0-3 to the distance, so the nearest ring cell does not always win.
            double score = d + this.d.pick(this.d.hash(sq.h, i, 9870L), 4);
            if (score < best) {
                best = score;
                bx = x;
                bz = z;
                double ddx = sq.fx - (x + 0.5), ddz = sq.fz - (z + 0.5);
                // Picks a facing index 0-3 from the axis with the larger offset toward the focus;
                // on a tie the x axis wins.
                bf = Math.abs(ddx) >= Math.abs(ddz) ? (ddx > 0 ? 3 : 1) : (ddz > 0 ? 0 : 2);
            }
        }
        // best stays at its start value only when no cell qualified; then no water point is
        // placed.
        if (best < Double.MAX_VALUE) {
            Put put = new Put(sq, bx, bz, bf, false);
            // Tisch mit Kanistern und Eimern links und rechts.
            put.model(0, 0, "zcraft_decorations:sfz_zhuozi", "south");
            String[] sskul = {"zcraft_decorations:sfz_youtong", "bucket",
                "zcraft_decorations:sfz_zhuangmanshuilanzi", "gastank"};
            // Random start index, so neighbouring squares differ in model order.
            int k0 = pick(sq, 300L, sskul.length);
            int k = 0;
            for (int dx : new int[]{-2, -1, 2, 3}) {
                if (put.fits(dx, 0)) {
                    put.model(dx, 0, sskul[(k0 + k) % sskul.length], "south");
                }
                // k advances even for offsets that do not fit, so each offset keeps the same model
                // whether or not its neighbours fit.
                k++;
            }
            put.commit();
        }
        // Absperrung; Ersatzmodell, wo die Barriere nicht passt.
        place(sq, 2, 310L, 60, put -> {
            // Three or four barrier segments.
            int n = 3 + pick(sq, 311L, 2);
            for (int k = 0; k < n; k++) {
                // Where the barrier does not fit, the fallback model is tried in the same cell.
                if (!put.model(k, 0, "isolationbarrier_1", "south")) {
                    put.model(k, 0, "zcraft_decorations:sfz_luzhang", "south");
                }
            }
            return put.ok;
        });
        // Info-Tafel.
        place(sq, 0, 320L, 60, put -> noticeBoard(put, 0, 0));
        // Baum mit Bank, dazu zwei Baenke.
        place(sq, 3, 330L, 80, put -> treeBench(put, 0));
        for (int v = 0; v < 2; v++) {
            // Copy for the lambda; seeds 340 and 341 keep the two benches apart.
            final int vv = v;
            place(sq, 5, 340 + v, 80, put -> {
                if (!bench(put, 0, 0, "south", vv == 1)) {
                    return false;
                }
                seatFront(put, 0, 0, "south", 3);
                return put.ok;
            });
        }
    }

    /** Freiflaechencafe mit Tischsaetzen, Pflanzkuebeln und Schild. */
    private void cafe(Sq sq) {
        boolean erhoeht = pick(sq, 400L, 3) != 0; // 2/3 mit eigenem Bodenbelag
        String[] wk = {sq.pal.wood() + "_planks", "smooth_stone",
            "polished_andesite", "bricks"};
        BlockState boden = V5Decor.mc(wk[pick(sq, 401L, wk.length)]);
        // Zwei bis vier Tisch-Einheiten.
        int tische = Math.min(4, 2 + sq.cells / 500);
        place(sq, 0, 402L, 120, put -> {
            int n = 0;
            for (int k = 0; k < tische; k++) {
                // Units are spaced four cells apart.
                int dx = k * 4;
                // Stops at the first unit that does not fit, so placed units are always contiguous
                // from offset 0.
                if (!put.fits(dx, 2)) {
                    break;
                }
                boolean oben = d.pick(d.hash(sq.h, k, 403L), 4) != 0;
                if (!cafeSet(put, dx, 2, k, oben)) {
                    break;
                }
                n++;
            }
            // Fewer than two units rejects the whole cafe.
            if (n < 2) {
                return false;
            }
            if (erhoeht) {
                // Floor spans x -1 to n*4-2 over rows 1-3; with n=3 that is x -1..10, and the
                // right planter goes at 11.
                for (int x = -1; x <= n * 4 - 2; x++) {
                    for (int y = 1; y <= 3; y++) {
                        put.ground(x, y, boden);
                    }
                }
            }
            // Pflanzkuebel an beiden Enden.
            if (put.fits(-2, 2)) {
                planter(put, -2, 2, 0);
            }
            if (put.fits(n * 4 - 1, 2)) {
                planter(put, n * 4 - 1, 2, 1);
            }
            // Schild.
            if (put.fits(-2, 4)) {
                put.model(-2, 4, "sign", "south");
            }
            return put.ok;
        });
        // Einzelner Hocker oder Tisch, zufaellig gedreht.
        place(sq, 3, 410L, 60, put -> put.model(0, 0,
            pick(sq, 411L, 2) == 0 ? "zcraft_decorations:deng_zi_2" : "zcraft_decorations:zhuo_zi_1",
            F[pick(sq, 412L, 4)]));
        // Einzelnes Modell, zufaellig gedreht.
        place(sq, 3, 413L, 40, true, put ->
            put.model(0, 0, "zcraft_decorations:sfz_daoxiadehongdengzi",
                F[pick(sq, 414L, 4)]));
        // Einzelner Tischsatz.
        place(sq, 1, 420L, 60, put -> cafeSet(put, 0, 0, 5, true));
    }

    /** Bushaltestelle + Fahrradstaender. */
    private void bus(Sq sq) {
        place(sq, 4, 500L, 120, put -> shelter(put));
        place(sq, 2, 510L, 60, put -> bikeRack(put));
        // Fahrkartenautomat und Telefon, jeweils mit freier Zelle davor.
        place(sq, 0, 520L, 60, put -> put.model(0, 0,
            "zcraft_decorations:shou_piao_ji_1", "south") && put.clear(0, 1).ok);
        place(sq, 0, 530L, 60, put -> put.model(0, 0,
            "publictelephone", "south") && put.clear(0, 1).ok);
    }

    /** 5x2-Unterstand: Mauerstuetzen, Glasrueckwand, Plattendach, Sitz, Haltestellenschild. */
    private boolean shelter(Put put) {
        Sq sq = put.s;
        // Shelter style comes from fixed bits of the square hash, so one square always builds the
        // same shelter.
        BlockState wand = V5Decor.mc(d.pick(sq.h >>> 5, 2) == 0
            ? "deepslate_brick_wall" : "polished_blackstone_wall");
        BlockState dach = V5Decor.mc(d.pick(sq.h >>> 6, 2) == 0
            ? "deepslate_brick_slab" : "smooth_stone_slab", "type", "bottom");
        BlockState glas = V5Decor.mc("glass_pane");
        for (int x = 0; x <= 4; x++) {
            // Posts stand at x=0 and x=4; between them the back row z=2 gets glass and the front
            // row only the roof at height 3.
            boolean stuetze = x == 0 || x == 4;
            for (int z = 1; z <= 2; z++) {
                if (stuetze) {
                    put.col(x, z, wand, wand, wand, dach);
                } else if (z == 2) {
                    put.col(x, z, glas, glas, glas, dach);
                } else {
                    put.set(x, z, 3, dach);
                }
            }
        }
        // Stops before seats and sign when the frame failed.
        if (!put.ok) {
            return false;
        }
        // Sitz: ein Hocker oder zwei Baenke.
        String[] kotze = {"zcraft_decorations:mu_deng_zi", "bench"};
        String k = kotze[d.pick(sq.h >>> 7, 2)];
        if (k.equals("bench")) {
            // Two benches at x=1 and x=3.
            for (int x = 1; x <= 3; x += 2) {
                put.model(x, 1, "bench", "north");
            }
        } else {
            put.model(2, 1, k, "north");
        }
        // Haltestellenschild auf einem Pfosten.
        BlockState pfosten = V5Decor.b("roadsignpole", "facing", put.face("east"));
        if (pfosten != null && put.fits(6, 0)) {
            put.set(6, 0, 0, pfosten);
            put.set(6, 0, 1, pfosten);
            put.modelAt(6, 0, 2, "bus_stop_board", "east");
        }
        // Abfalleimer.
        if (put.fits(-2, 1)) {
            bin(put, -2, 1, "north", false);
        }
        return put.ok;
    }

    /** Fahrradstaender aus Eisengittern. */
    private boolean bikeRack(Put put) {
        // Hashing with the anchor x gives 3 or 4 stands, varying by position.
        int n = 3 + d.pick(d.hash(put.s.h, put.ax, 9880L), 2); // 3-4 Staender
        for (int x = 0; x < n; x++) {
            if (!put.fits(x, 0)) {
                return false;
            }
            put.set(x, 0, 0, V5Decor.mc("iron_bars"));
        }
        // Auf Spielplaetzen gelegentlich ein Kinderwagen daneben.
        if (put.s.theme == Theme.SPIEL
                && d.pick(d.hash(put.s.h, put.az, 9881L), 2) == 0
                && put.fits(n, 0)) {
            put.model(n, 0, "stroller", "east");
        }
        // Keeps the cells in front of the first and last stand empty.
        put.clear(0, 1).clear(n - 1, 1);
        return put.ok;
    }

    /** Spielplatz: Sandflaeche mit Federwippen und Wippe, Eltern-Bank, Kinderwagen. */
    private void play(Sq sq) {
        String[] tiere = {"horse", "duck", "motorbike"};
        int ziel = pick(sq, 600L, 3);
        if (place(sq, 1, 601L, 200, put -> {
            // Sandflaeche 7x5; jede Zelle muss frei sein.
            for (int dx = -1; dx <= 5; dx++) {
                for (int dz = -1; dz <= 3; dz++) {
                    // All 35 cells are checked before any sand is laid, so a rejected sand area
                    // leaves no partial ground.
                    if (!put.s.free(put.x(dx, dz), put.z(dx, dz))) {
                        return false;
                    }
                }
            }
            for (int dx = -1; dx <= 5; dx++) {
                for (int dz = -1; dz <= 3; dz++) {
                    put.ground(dx, dz, V5Decor.mc("sand"));
                }
            }
            // Zwei Federwippen mit unterschiedlicher Variante.
            BlockState feder = V5Decor.b("b7_cities:spring_rider",
                "facing", put.face("south"), "variant", tiere[ziel]);
            BlockState feder2 = V5Decor.b("b7_cities:spring_rider",
                "facing", put.face("east"), "variant", tiere[(ziel + 1) % 3]);
            // The spring rider must be available and noted at both positions before either is set.
            if (feder == null || !put.note("b7_cities:spring_rider", 0, 0)
                    || !put.note("b7_cities:spring_rider", 0, 2)) {
                return false;
            }
            put.set(0, 0, 0, feder);
            put.set(0, 2, 0, feder2);
            // Wippe, zufaellig gekippt.
            BlockState wippe = V5Decor.b("b7_cities:seesaw", "facing", put.face("east"),
                "tipped", d.pick(sq.h >>> 9, 2) == 0 ? "true" : "false");
            if (wippe != null) {
                put.set(3, 1, 0, wippe);
                // Zeile der Wippe freihalten.
                for (int dx = 1; dx <= 5; dx++) {
                    if (dx != 3) {
                        put.clear(dx, 1);
                    }
                }
            }
            if (put.fits(2, 3)) {
                put.model(2, 3, "zcraft_decorations:sfz_xiao_sha_qiang", "south");
            }
            // Eimer an der Sandflaeche.
            if (put.fits(3, -1)) {
                put.model(3, -1, "bucket", "south");
            }
            return put.ok;
        })) {
            focusOn(sq, 2.0, 1.0);
            sq.play.add(new int[]{(int) sq.qx, (int) sq.qz});
        }
        // Eltern-Bank mit Abfalleimer.
        place(sq, Double.isNaN(sq.qx) ? 2 : 5, 610L, 80, put -> {
            if (!bench(put, 0, 0, "south", false)) {
                return false;
            }
            seatFront(put, 0, 0, "south", 3);
            if (put.fits(2, 0)) {
                bin(put, 2, 0, "south", false);
            }
            return put.ok;
        });
        // Kinderwagen.
        place(sq, 3, 620L, 60, put -> put.model(0, 0, "stroller",
            F[pick(sq, 621L, 4)]));
    }

    private void festival(Sq sq) {
        // Buehne 7x3 aus Holzbrettern mit Lautsprecher, Licht und Mikrofon.
        if (place(sq, 0, 700L, 160, put -> {
            BlockState brett = V5Decor.mc(sq.pal.wood() + "_planks");
            // 7x3 stage at height 0; the props at height 1 stand on it.
            for (int bx = 0; bx < 7; bx++) {
                for (int bz = 0; bz < 3; bz++) {
                    put.set(bx, bz, 0, brett);
                }
            }
            if (!put.ok) {
                return false;
            }
            put.modelAt(0, 0, 1, "speaker", "south");
            put.modelAt(6, 0, 1, "spotlight_2", "south");
            put.modelAt(3, 1, 1, "microphone", "south");
            put.modelAt(5, 2, 1, "spotlight", F[pick(sq, 701L, 4)]);
            // Zeile vor der Buehne frei halten.
            for (int bx = 0; bx < 7; bx++) {
                put.clear(bx, 3);
            }
            return put.ok;
        })) {
            focusOn(sq, 3.0, 1.0);
        }
        // Picknickbank bzw. Tisch mit zwei Hockern.
        for (int t = 0; t < 2; t++) {
            final int ti = t;
            place(sq, 1, 710 + t, 80, put -> {
                if (ti == 0) {
                    return put.model(0, 0, "picnic_bench", "south");
                }
                if (!put.model(0, 0, "zcraft_decorations:sfz_zhuozi", "south")) {
                    return false;
                }
                put.model(0, -1, "zcraft_decorations:mu_deng_zi", "south");
                put.model(0, 1, "zcraft_decorations:mu_deng_zi", "north");
                return put.ok;
            });
        }
        // Absperrung mit Leitkegel.
        place(sq, 2, 720L, 80, put -> {
            for (int k = 0; k < 3; k++) {
                put.model(k, 0, "isolationbarrier_1", "south");
            }
            put.model(4, 0, "trafficcone", "south");
            return put.ok;
        });
        // Zwei Luftballons; der zweite ist optional.
        place(sq, 3, 730L, 40, put -> {
            // The first balloon is required; the second is optional and does not affect the
            // result.
            if (!put.model(0, 0, "balloon", F[pick(sq, 731L, 4)])) {
                return false;
            }
            put.model(1, 0, "balloon", "south");
            return true;
        });
        // Imbissstand mit freier Zelle davor.
        place(sq, 0, 740L, 60, put -> put.model(0, 0, "foodstand_1", "south")
            && put.clear(0, 2).ok);
    }

    private void church(Sq sq) {
        // Grabmal als Mittelpunkt.
        if (place(sq, 1, 800L, 160, put -> {
            put.col(0, 0, V5Decor.mc(d.pick(sq.h >>> 11, 2) == 0
                ? "chiseled_stone_bricks" : "polished_andesite"),
                V5Decor.mc("stone_brick_wall"), V5Decor.mc("stone_brick_wall"));
            if (!put.ok) {
                return false;
            }
            put.model(0, 1, "gravestone", "south");
            // Nicht brennende Kerzen links und rechts.
            for (int dx = -1; dx <= 1; dx += 2) {
                // Left candle is white, right one plain.
                String k = (dx < 0 ? "white_" : "") + "candle";
                if (put.fits(dx, 1) && put.note("minecraft:" + k, dx, 1)) {
                    // Gives 2 to 4 candles, always unlit.
                    put.col(dx, 1, V5Decor.mc(k, "candles",
                        String.valueOf(2 + d.pick(sq.h >>> 13 + dx + 1, 3)), "lit", "false"));
                }
            }
            put.clear(0, 2);
            return put.ok;
        })) {
            focusOn(sq, 0.0, 1.0);
        }
        // Baumreihe mit zwei Baenken davor.
        place(sq, 0, 810L, 120, put -> {
            // Three trees at x 0, 4 and 8, with benches at 2 and 6 between them.
            int n = 3;
            for (int k = 0; k < n; k++) {
                if (!tree(put, k * 4, 1, sq.pal.tree())) {
                    return false;
                }
            }
            put.set = 1;
            if (bench(put, 2, 3, "south", false)) {
                seatFront(put, 2, 3, "south", 3);
            }
            put.set = 2;
            if (bench(put, 6, 3, "south", true)) {
                seatFront(put, 6, 3, "south", 3);
            }
            return put.ok;
        });
        // Info-Tafel.
        place(sq, 2, 820L, 80, put -> noticeBoard(put, 0, 0));
        // Einzelne Bank.
        place(sq, 5, 830L, 80, put -> {
            if (!bench(put, 0, 0, "south", true)) {
                return false;
            }
            seatFront(put, 0, 0, "south", 3);
            return put.ok;
        });
    }

    private void park(Sq sq) {
        // Ein bis drei Rasenflaechen; die erste bestimmt den Fokus.
        int rasen = 1 + Math.min(2, sq.cells / 500);
        // One to three lawns, e.g. 1000 cells gives 3.
        for (int r = 0; r < rasen; r++) {
            final int ri = r;
            if (place(sq, 1, 900 + r, 160, put -> lawn(put, ri))
                    && r == 0) {
                focusOn(sq, 2.5, 2.0);
            }
        }
        // Teich, nur ohne Kaelte und Trockenheit.
        if (!cold() && !dry() && place(sq, 1, 910L, 120, put -> pond(put))
                && Double.isNaN(sq.qx)) {
            // The pond sets the focus only when no lawn did.
            focusOn(sq, 1.0, 1.0);
        }
        // Zwei Baenke.
        for (int v = 0; v < 2; v++) {
            final int vv = v;
            // Uses 2 while the square has no focus yet, 5 otherwise.
            place(sq, Double.isNaN(sq.qx) ? 2 : 5, 920 + v, 80, put -> {
                if (!bench(put, 0, 0, "south", vv == 1)) {
                    return false;
                }
                seatFront(put, 0, 0, "south", 3);
                return put.ok;
            });
        }
    }

    /**
     * Rasenflaeche 6x5 mit Baum in der Mitte, Azaleen, Blumen und Gras.
     * Die Ecken bleiben teils ohne Rasen. Bei Trockenheit grobe Erde und
     * totes Gestruepp.
     */
    private boolean lawn(Put put, int ri) {
        Sq sq = put.s;
        long s = d.hash(sq.h, ri, 9890L);
        int w = 6, h = 5;
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                // Every cell is checked before any change, so a lawn that does not fit leaves
                // nothing behind.
                if (!put.fits(x, z)) {
                    return false;
                }
            }
        }
        // One flower type for the whole lawn.
        int flower = d.pick(s, FLOWERS.length);
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                boolean ecke = (x == 0 || x == w - 1) && (z == 0 || z == h - 1);
                // Each corner keeps its turf on about half the squares; the shift x*5+z differs
                // per corner (0, 4, 25, 29), so corners vary independently.
                if (!ecke || d.pick(s >>> (x * 5 + z), 2) != 0) {
                    put.ground(x, z, V5Decor.mc(dry() ? "coarse_dirt" : "grass_block"));
                }
            }
        }
        if (!tree(put, 2, 2, sq.pal.tree())) {
            return false;
        }
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                // Skips the 3x3 block around the tree at (2,2).
                if (Math.abs(x - 2) <= 1 && Math.abs(z - 2) <= 1) {
                    continue; // Umfeld des Baums bleibt frei
                }
                if (!put.fits(x, z)) {
                    continue;
                }
                long q = d.hash(s, x, z);
                // pick is 0-5: 0 azalea, 1-2 the lawn's one flower, 3 grass or fern, 4-5 nothing.
                // When dry, only 0 gives a dead bush, one cell in six.
                int pick = d.pick(q, 6);
                if (dry()) {
                    if (pick == 0) {
                        put.col(x, z, V5Decor.mc("dead_bush"));
                    }
                    continue;
                }
                if (pick == 0) {
                    put.col(x, z, V5Decor.mc(d.pick(q >>> 4, 2) == 0
                        ? "azalea" : "flowering_azalea"));
                } else if (pick <= 2) {
                    put.col(x, z, V5Decor.mc(FLOWERS[flower]));
                } else if (pick == 3) {
                    put.col(x, z, V5Decor.mc(d.pick(q >>> 4, 2) == 0
                        ? "short_grass" : "fern"));
                }
            }
        }
        return put.ok;
    }

    /** Teich mit Seerosen und Bruchsteinufer, eine Seite offen. */
    private boolean pond(Put put) {
        long s = d.hash(put.s.h, put.ax, 9900L);
        // Width is 3 or 4, depth 2 or 3, from different bits of one hash.
        int w = 3 + d.pick(s, 2), h = 2 + d.pick(s >>> 2, 2);
        // Wasserflaeche samt Uferring muss passen.
        for (int x = -1; x <= w; x++) {
            for (int z = -1; z <= h; z++) {
                if (!put.fits(x, z)) {
                    return false;
                }
            }
        }
        // Wasser, teils mit Seerosen obenauf.
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < h; z++) {
                put.ground(x, z, V5Decor.mc("water"));
                if (d.pick(s >>> (4 + x * 3 + z), 4) == 0) {
                    put.col(x, z, V5Decor.mc("lily_pad"));
                } else {
                    put.set(x, z, 0, null);
                }
                put.clear(x, z);
            }
        }
        // Uferring; eine Seite bleibt offen.
        int offen = d.pick(s >>> 20, 4);
        for (int x = -1; x <= w; x++) {
            for (int z = -1; z <= h; z++) {
                // Skips interior cells; only the ring gets cobblestone.
                if (x != -1 && z != -1 && x != w && z != h) {
                    continue;
                }
                // Corner cells take the first matching side: (-1,-1) and (w,-1) count as side 0,
                // (w,h) as side 1, (-1,h) as side 2; only the rest of column -1 is side 3.
                int seite = z == -1 ? 0 : x == w ? 1 : z == h ? 2 : 3;
                if (seite == offen) {
                    continue;
                }
                put.ground(x, z, V5Decor.mc(d.pick(d.hash(s, x, z), 3) == 0
                    ? "mossy_cobblestone" : "cobblestone"));
            }
        }
        put.clear(0, 0);
        return put.ok;
    }

    /** Wendeplatz: abgestellte Autos, Absperrpfosten, Leitkegel, Fahrkartenautomat. */
    private void turning(Sq sq) {
        String[] autos = {"blue", "green", "grey", "red", "white", "black", "khaki"};
        // One to three cars, e.g. 1000 cells gives 3.
        int n = 1 + Math.min(2, sq.cells / 500);
        int start = pick(sq, 1000L, autos.length);
        for (int k = 0; k < n; k++) {
            // Colours step by two modulo 7; because 7 is odd, up to three cars never share a
            // colour, e.g. start 5 gives 5, 0, 2.
            String farbe = autos[(start + k * 2) % autos.length];
            place(sq, 3, 1001 + k, 200, put -> car(put, farbe));
        }
        place(sq, 2, 1010L, 60, put -> {
            for (int k = 0; k < 3; k++) {
                // Posts at x 0, 2 and 4; the middle one is the warning post.
                put.model(k * 2, 0, k == 1 ? "warningpost" : "zcraft_decorations:lu_zhang_1", "south");
            }
            return put.ok;
        });
        // Drei versetzte Leitkegel.
        place(sq, 3, 1020L, 40, true, put -> {
            String[] kegel = {"trafficcone", "trafficcone_2", "trafficcone_3"};
            for (int k = 0; k < 3; k++) {
                // Cones go at (0,0), (1,1) and (2,0).
                if (put.fits(k, k %2)) {
                    // Adding put.r to the index rotates each cone's facing by quarter turns.
                    put.model(k, k % 2, kegel[k], F[(k + put.r) % 4]);
                }
            }
            return put.ok;
        });
        place(sq, 0, 1030L, 60, put -> put.model(0, 0,
            "zcraft_decorations:shou_piao_ji_1", "south") && put.clear(0, 1).ok);
    }

    /** Abgestelltes Auto aus zwei Modellteilen mit Parkmarkierung zu beiden Seiten. */
    private boolean car(Put put, String farbe) {
        // The block id is built from the colour, e.g. "blue" gives discardbluecar_1.
        String bau = "doomsday_decoration:discard" + farbe + "car_1";
        String rad = "doomsday_decoration:discard" + farbe + "car_2";
        if (V5Decor.b(bau, "facing", "north") == null
                || V5Decor.b(rad, "facing", "north") == null) {
            return false;
        }
        BlockState parkflaeche = V4CityRoadPalette.parkingMarkingState();
        // Beide Markierungsstreifen muessen auf freien Zellen liegen.
        for (int dz = -2; dz <= 4; dz++) {
            if (!put.s.free(put.x(-2, dz), put.z(-2, dz))
                    || !put.s.free(put.x(2, dz), put.z(2, dz))) {
                return false;
            }
        }
        if (!put.model(0, 0, bau, "north")) {
            return false;
        }
        if (!put.model(0, 3, rad, "south")) {
            // If the second part fails after the first was placed, the result comes from fail().
            return put.fail().ok;
        }
        // Parkmarkierung links und rechts.
        for (int dz = -2; dz <= 4; dz++) {
            put.ground(-2, dz, parkflaeche);
            put.ground(2, dz, parkflaeche);
        }
        return put.ok;
    }
}
