package com.ixnovik.cities.city.v5.runtime;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Plätze: Cafétische, Marktstände, Kistenhaufen, Laternen, Denkmäler und
 * Brunnen. Blöcke werden ausschliesslich über den {@link Put} gesetzt.
 */
final class V6Plaetze {

    /**
     * The index order north, east, south, west matches DX and DZ, so F[i] names the direction of
     * step i.
     */
    private static final String[] F = {"north", "east", "south", "west"};

    /* Feste Modell-Listen. */
    private static final String[] CHAIRS = {"plasticchair", "foldingchair", "chair",
        "zcraft_decorations:sfz_dengzi", "zcraft_decorations:sfz_hongsedengzi"};
    private static final String[] AWNINGS = {"shed_1", "shed_2", "shed_3", "shed_4",
        "shed_5", "shed_6", "shed_7"};
    private static final String[] CRATES = {"woodencrate", "zcraft_decorations:sfz_mutouxiangzi",
        "zcraft_decorations:sfz_zhuangmanshuilanzi", "zcraft_decorations:sfz_lanzi"};
    private static final String[] GOODS = {"zcraft_decorations:sfz_lanzi",
        "zcraft_decorations:sfz_zhuangmanshuilanzi", "plasticbox", "plasticbox_2",
        "plasticbox_3", "plasticbox_4", "jar", "zcraft_decorations:sfz_sanluodeshiwu",
        "teapot", "glassware"};
    private static final String[] CAFE_TABLES = {"table", "tabletop"};

    private final V5Decor d;

    /**
     * North is -Z and east is +X. (dr + 2) % 4 is always the opposite direction.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};

    /**
     * Cafétisch bei (cx, cz) mit zwei oder drei Stühlen ringsum, auf Wunsch
     * ein Sonnenschirm an einer der Ecken. Braucht mindestens zwei freie
     * Nachbarfelder.
     */
    private boolean cafeSet(Put p, int cx, int cz, int v, boolean parasol) {
        Sq s = p.s;
        int open = 0;
        // Only the four edge neighbours count toward the two open sides, not the diagonals.
        for (int dr = 0; dr < 4; dr++) if (p.fits(cx + DX[dr], cz + DZ[dr])) open++;
        if (!p.fits(cx, cz) || open < 2) return false;
        int set = p.set;
        p.set = 100 + v;
        // The finally restores the saved p.set on every exit, including the early returns for a
        // missing table or no chairs.
        try {
            if (!p.firstFit(cx, cz, "south", Math.floorMod(v + s.pal.plant(), CAFE_TABLES.length), CAFE_TABLES)) return false;
            int seats = 2 + d.pick(d.hash(s.h, v, 9830L), 2);
            int offS = d.pick(d.hash(s.h, v, 9831L), 4);
            int placed = 0;
            int roll = d.pick(d.hash(s.h, v, 9832L), CHAIRS.length);
            String fixed = null; // der erste gesetzte Stuhl wird an den übrigen Seiten zuerst versucht
            chairs:
            for (int k = 0; k < 4 && placed < seats; k++) {
                int dr = (offS + k) % 4;
                int sx = cx + DX[dr], sz = cz + DZ[dr];
                // A chair faces the opposite side so that it looks at the table. A chair on the
                // north side (dr 0, z - 1) gets "south".
                String model = F[(dr + 2) % 4];
                if (!p.fits(sx, sz)) continue;
                // Later sides try the first chair model again, so chairs match where they can. The
                // fallback loop below skips that model because it has already failed here.
                if (fixed != null && p.model(sx, sz, fixed, model)) { placed++; continue; }
                for (int c = 0; c < CHAIRS.length; c++) {
                    String m = CHAIRS[(roll + c) % CHAIRS.length];
                    if (!m.equals(fixed) && p.model(sx, sz, m, model)) {
                        if (fixed == null) fixed = m;
                        placed++;
                        continue chairs;
                    }
                }
            }
            // The table is already placed, but without any chair the set counts as failed.
            if (placed == 0) return p.fail().ok;
            if (parasol) {
                for (int k = 0; k < 4; k++) {
                    // These are the four diagonal corners in the order (+1,+1), (-1,+1), (+1,-1),
                    // (-1,-1). The first corner where a parasol succeeds ends the search.
                    int px = cx + (k % 2 == 0 ? 1 : -1), pz = cz + (k < 2 ? 1 : -1);
                    if (p.fits(px, pz) && parasol(p, px, pz, s.pal.parasol0() + v)) break;
                }
            }
            return p.ok;
        } finally {
            p.set = set;
        }
    }

    /**
     * Straßenlaterne auf dem Mast ({@code street_pole}). Sorten 0 bis 2
     * tragen einen Modellkopf ({@link B7Lampen}), alle anderen eine
     * klassische Laterne auf drei Mastblöcken.
     */
    private boolean lamp(Put p, int x, int z, int v, boolean operable, String face) {
        BlockState stopfen = V5Decor.b("street_pole", "axis", "y");
        if (v >= 0 && v <= 2) { // vier Mastblöcke, darauf der Modellkopf
            if (stopfen == null || !p.fits(x, z)) return false;
            String model = v == 0 ? (operable ? "streetlamp_1" : "streetlamp_3")
                : v == 1 ? (operable ? "streetlamp_2" : "streetlamp_4")
                : (operable ? "parkstreetlights" : "parkstreetlights_2");
            // Four pole blocks at heights 0 to 3, so the model head goes at height 4.
            for (int h = 0; h < 4; h++) p.set(x, z, h, stopfen);
            // begin and end bracket only the head model, and end runs whether the model fit or
            // not.
            B7Lampen.begin(p.x(x, z), p.z(x, z), operable, ruined());
            boolean ok = p.modelAt(x, z, 4, model, face);
            B7Lampen.end();
            return ok && p.ok;
        }
        if (!p.fits(x, z) || !p.note("minecraft:lantern", x, z)) return false;
        B7Altwelt.merkePost(p.s.pal.post());
        BlockState s = V5Decor.b("street_pole", "axis", "y");
        // Three pole blocks, then the lamp on top.
        p.col(x, z, s, s, s, V5Decor.mc("classic_lamp", "hanging", "false"));
        return p.ok;
    }

    /**
     * Umgestürzte Laterne: ein Maststumpf, davor drei Rohrstücke am Boden
     * und am Ende der abgefallene Kopf.
     */
    private boolean fallenLamp(Put p, int x, int z) {
        BlockState s = V5Decor.b("street_pole", "axis", "y");
        if (s == null || !p.fits(x, z)) return false;
        p.col(x, z, s, s); // Stumpf, zwei Blöcke
        // Restmast als liegendes Rohr
        for (int k = 1; k <= 3; k++) {
            if (!p.model(x, z + k, "steelpipe", "south")) return p.fail().ok;
        }
        // The head lies at z + 4, one cell past the three pipes. Whether that cell fits is passed
        // on.
        p.set(x, z + 4, 0, B7Lampen.fallenHead(p.fits(x, z + 4), p.face("south")));
        return p.ok;
    }

    /**
     * Kleiner Markt: eine Budenreihe mit zwei bis vier Ständen, ab 700
     * Zellen dazu eine Gegenreihe. Gelingt die Reihe nicht, stehen zwei
     * Einzelbuden. Dazu Kistenhaufen, ein Cafétisch und zwei Einzelmodelle.
     */
    private void market(Sq sq) {
        // große Plätze bauen den Markt zum Basar: eine zweite Reihe gegenüber
        int kdn = Math.min(4, 2 + sq.cells / 500);
        boolean basar = sq.cells >= 700;
        if (!place(sq, 0, 100, 200, p -> {
            int by = stallRow(p, kdn, 101);
            if (by < 2) return false;
            if (basar) {
                // Gegenreihe, zur ersten Reihe hin gedreht
                int ok2 = 0;
                for (int q = 0; q < kdn; q++) {
                    // The counter row mirrors the first row at z = 6 with stalls four cells apart.
                    // With by = 3 it gives rx = 10, 6 and 2.
                    int rx = (by - 1) * 4 + 2 - q * 4;
                    int bsor = Math.floorMod(d.pick(d.hash(sq.h, 102L, q), 5) + q + 2, 5);
                    if (stallIn(p, p.x(rx, 6), p.z(rx, 6), (p.r + 2) % 4, bsor, 600 + q)) ok2++;
                }
                // Gasse zwischen den beiden Reihen freiräumen
                for (int q = -1; q <= 4 * by; q++) for (int mh = 2; mh <= 4; mh++) p.clear(q, mh);
            }
            return p.ok;
        })) for (int q = 0; q < 2; q++) {
            // The lambda can only capture an effectively final copy, not the loop variable.
            final int krug = q; // kein Lambda darf die laufende Schleife mitnutzen
            place(sq, 3, 120 + q, 120, p -> stall(p, krug, krug));
        }
        // Crate heaps: two, plus one per full 700 cells, so 1400 cells gives 4.
        for (int i = 0; i < 2 + sq.cells / 700; i++) {
            final int krug = i; place(sq, 0, 130 + i, 40, p -> crates(p, krug));
        }
        place(sq, 1, 140, 60, p -> cafeSet(p, 0, 0, 3, true));
        place(sq, 3, 141, 40, p -> p.model(0, 0, "shopping_cart", F[pick(sq, 142, 4)]));
        place(sq, 3, 143, 40, p -> p.model(0, 0, "zcraft_decorations:mu_tuo_1", "south"));
    }

    /**
     * Eine Bude der Sorte {@code v}: Holzstand mit Plane (0 und 1),
     * Imbissstände (2 und 3), sonst ein Tisch mit Kisten. {@code n} streut
     * den Zufall; {@code s} liefert die Platz-Palette (wood, awning0).
     */
    private boolean stall(Put p, int v, int n) {
        Sq s = p.s;
        long hs = d.hash(s.h, n, 9840L);
        switch (v) {
            case 0, 1: { // Holzstand mit Plane
                String fence = s.pal.wood() + "_fence"; // Zaun aus dem Holz der Palette
                // jede Bude nimmt eine andere Plane
                String awn = AWNINGS[(s.pal.awning0() + 3 * s.awnings++) % AWNINGS.length];
                if (!p.fitsRect(-1, 0, 3, 0) || !p.note("doomsday_decoration:" + awn, 1, 0)) return false;
                // Theke: Fass, Bretter oder Stamm im Wechsel
                BlockState[] back = new BlockState[] {
                    V5Decor.mc("barrel", "facing", "up"),
                    V5Decor.mc(s.pal.wood() + "_planks"),
                    V5Decor.mc("stripped_" + (s.pal.wood().equals("dark_oak") ? "dark_oak" : "spruce") + "_log",
                        "axis", p.face("east").equals("east") || p.face("east").equals("west") ? "x" : "z")};
                int spot = d.pick(hs >>> 10, back.length);
                for (int q = -1; q <= 3; q++) {
                    if (q == -1 || q == 3) {
                        // Zaunpfosten an beiden Enden, drei Blöcke hoch
                        for (int mh = 0; mh <= 2; mh++) p.set(q, 0, mh, V5Decor.mc(fence));
                        continue;
                    }
                    // ein Fass nur, wenn es gesetzt werden darf, sonst Bretter
                    int st = (spot + q) % back.length;
                    // A barrel that cannot be noted falls back to planks (index 1).
                    if (st == 0 && !p.note("minecraft:barrel", q, 0)) st = 1;
                    p.set(q, 0, 0, back[st]);
                    p.modelAt(q, 0, 2, awn, "south", false);
                }
                // manchmal eine Waage in der Mitte der Theke
                int dreh = d.pick(hs >>> 4, 2) == 0 && p.modelAt(1, 0, 1, "scale", "south") ? 1 : -9;
                // Ware auf der Theke: das erste Modell, das passt
                int ware = d.pick(hs >>> 12, GOODS.length);
                // The loop body is empty because the placing happens in the condition. Each cell
                // starts four goods further on and stops at the first model that fits, or after
                // all of them.
                for (int q = 0; q <= 2; q++) {
                    if (q == dreh) continue;
                    for (int pr = 0; pr < GOODS.length && !p.modelAt(q, 0, 1,
                            GOODS[(ware + q * 4 + pr) % GOODS.length], "south"); pr++) {}
                }
                // neben dem Stand Kürbis, Melone oder Heu, sonst eine Kiste
                String[] knoll = {"pumpkin", "melon", "hay_block", "carved_pumpkin"};
                // The offset of 500 applies only to the side piece next to the stand and is taken
                // back before the front is cleared.
                p.set += 500;
                if (p.fits(-2, 0) && d.pick(hs >>> 6, 2) == 0) {
                    String kn = knoll[d.pick(hs, knoll.length)];
                    p.col(-2, 0, kn.equals("hay_block") ? V5Decor.mc(kn, "axis", "y")
                        : kn.equals("carved_pumpkin") ? V5Decor.mc(kn, "facing", p.face("south"))
                            : V5Decor.mc(kn));
                } else if (p.fits(-2, 0)) {
                    p.firstFit(-2, 0, "south", d.pick(hs >>> 8, CRATES.length), CRATES);
                }
                p.set -= 500;
                p.clear(1, 1).clear(1, 2); // vor der Theke bleibt Platz
                return p.ok;
            }
            case 2: { // Imbissstand
                if (!p.model(0, 0, "foodstand_1", "south")) return false;
                p.clear(0, 2);
                return p.ok;
            }
            case 3: { // Imbissstand mit Kiste daneben
                if (!p.model(0, 0, "foodstand_3", "south")) return false;
                p.clear(0, 1).clear(1, 1);
                if (p.fits(-1, 0)) p.firstFit(-1, 0, "south", d.pick(hs, CRATES.length), CRATES);
                return p.ok;
            }
            default: { // Tisch mit Kisten
                if (!p.model(0, 0, "zcraft_decorations:sfz_zhuozi", "south")) return false;
                // Kisten links und rechts vom Tisch
                for (byte sd = -1; sd <= 2; sd += 3)
                    if (p.fits(sd, 0)) p.firstFit(sd, 0, "south", d.pick(hs >>> (2 + sd), CRATES.length), CRATES);
                // manchmal ein Sonnenschirm davor
                if (d.pick(hs >>> 6, 2) == 0) parasol(p, 0, 1, s.pal.parasol0() + 2);
                return p.ok;
            }
        }
    }

    /**
     * Waren-Haufen: zwei bis vier Kisten oder Fässer in zwei Spalten.
     */
    private boolean crates(Put p, int v) {
        long hs = d.hash(p.s.h, v, 9850L);
        // Two to four pieces are placed in the order (0,0), (1,0), (0,1), (1,1), giving two
        // columns.
        int n = 2 + d.pick(hs, 3), ok = 0;
        for (int i = 0; i < n; i++) {
            int dx = i % 2;
            int dz = i / 2;
            if (!p.fits(dx, dz)) continue;
            if (d.pick(hs >>> (4 + i), 4) == 0 && p.note("minecraft:barrel", dx, dz)) {
                p.col(dx, dz, V5Decor.mc("barrel", "facing", "up"));
                ok++;
            } else if (p.firstFit(dx, dz, "south", d.pick(hs >>> (8 + i), CRATES.length), CRATES)) ok++;
        }
        // The heap counts only if at least one piece was placed.
        return ok > 0 && p.ok;
    }

    /**
     * Denkmal in der Platzmitte mit zwei Bänken und einem Baum mit Bank.
     * Hat der Platz schon einen Fokus ({@code fx}), entsteht nur eine
     * Wasserstelle.
     */
    private void memorial(Sq b) {
        if (!Double.isNaN(b.fx)) { waterPoint(b); return; }
        // Only squares of 900 cells or more reach the large plinth. A 3 from pick(b, 200, 4)
        // becomes the fountain.
        int kind = b.cells >= 900 && pick(b, 202, 3) != 0 ? 3
            : pick(b, 200, 4) == 3 ? 4 : pick(b, 200, 4);
        // The cube covers (0,0) to (1,1), so its focus sits at 0.5, between the four cells.
        if (place(b, 1, 201, 300, p -> monument(p, kind)))
            focusOn(b, kind == 1 ? 0.5 : 0.0, kind == 1 ? 0.5 : 0.0);
        // zwei Bänke mit Sitzfläche davor
        for (int i = 0; i < 2; i++) {
            final int o = i;
            place(b, Double.isNaN(b.qx) ? 2 : 5, 210 + i, 80, p -> {
                if (!bench(p, 0, 0, "south", o == 1)) return false;
                seatFront(p, 0, 0, "south", 3);
                return p.ok;
            });
        }
        place(b, 3, 220, 80, p -> treeBench(p, 0)); // Baum mit Bank
    }

    /**
     * Das Mittelstück bei (0,0): Skulptur (0), Würfel mit Laterne (1),
     * Säule (sonst), großer Sockel (3) oder Brunnen (4). Vor Skulptur,
     * Würfel und Säule stehen Blumen und Kerzen.
     */
    private boolean monument(Put p, int kind) {
        Sq s = p.s;
        long hs = d.hash(s.h, kind, 9860L);
        BlockState slab = V5Decor.mc(d.pick(hs, 3) == 0
            ? "mossy_stone_brick_slab" : "stone_brick_slab", "type", "bottom");
        switch (kind) {
            case 0: { // Skulptur mit Trittstufen
                if (!p.model(0, 0, "sculpture", F[d.pick(hs >>> 2, 4)])) return false;
                for (int i = 0; i < 4; i++) p.set(DX[i], DZ[i], 0, slab);
                break;
            }
            case 1: { // 2×2-Würfel mit Laterne, ringsum Stufen
                for (int qx = 0; qx <= 1; qx++) for (int qz = 0; qz <= 1; qz++)
                    p.col(qx, qz, V5Decor.mc("stone_bricks"),
                        qx == 0 && qz == 0 ? V5Decor.mc("chiseled_stone_bricks") : null);
                p.set(0, 0, 2, V5Decor.mc("lantern", "hanging", "false"));
                // Rows z = -1 and z = 2 span x -1 to 2. The next line adds the four side cells,
                // giving a ring of 12 slabs around the cube.
                for (int qx = -1; qx <= 2; qx++) {
                    p.set(qx, -1, 0, slab);
                    p.set(qx, 2, 0, slab);
                }
                p.set(-1, 0, 0, slab).set(-1, 1, 0, slab).set(2, 0, 0, slab).set(2, 1, 0, slab);
                break;
            }
            case 3: { // großer Sockel mit Skulptur oder Säule, an den Ecken Blumen und Kerzen
                if (!p.fitsRect(-2, -2, 2, 2)) return false;
                BlockState base = V5Decor.mc(d.pick(hs >>> 2, 2) == 0 ? "stone_bricks" : "polished_andesite");
                for (int qx = -1; qx <= 1; qx++) for (int qz = -1; qz <= 1; qz++)
                    p.set(qx, qz, 0, qx == 0 && qz == 0 ? V5Decor.mc("chiseled_stone_bricks") : base);
                // Chebyshev distance 2 is the outer ring of the 5×5, which is 16 slabs.
                for (int qx = -2; qx <= 2; qx++) for (int qz = -2; qz <= 2; qz++)
                    if (Math.max(Math.abs(qx), Math.abs(qz)) == 2) p.set(qx, qz, 0, slab);
                if (!p.modelAt(0, 0, 1, "sculpture", F[d.pick(hs >>> 3, 4)])) {
                    // ohne Skulptur: Mauersäule mit Laterne
                    String wall = d.pick(hs >>> 2, 2) == 0 ? "stone_brick_wall" : "andesite_wall";
                    p.set(0, 0, 1, V5Decor.mc(wall)).set(0, 0, 2, V5Decor.mc(wall))
                        .set(0, 0, 3, V5Decor.mc("lantern", "hanging", "false"));
                }
                // The corners of the inner 3×3 hold flowers at i = 0 and 2 (west) and candles at i
                // = 1 and 3 (east), each placed only when the pick is not 0.
                for (int i = 0; i < 4; i++) {
                    int cx = i % 2 == 0 ? -1 : 1;
                    int cz = i < 2 ? -1 : 1;
                    if (d.pick(hs >>> (6 + i), 3) != 0) {
                        p.set(cx, cz, 1, i % 2 == 0 ? V5Decor.mc("potted_" + (i == 0 ? "poppy" : "white_tulip"))
                            : V5Decor.mc("candle", "candles", String.valueOf(1 + d.pick(hs >>> (10 + i), 4)),
                                "lit", "false"));
                    }
                }
                return p.ok;
            }
            case 4:
                // Fountain and large plinth return directly, so only sculpture, cube and column
                // reach the flowers and candles below.
                return fountain(p, hs);
            default: { // Säule mit Trittstufen
                String wall = d.pick(hs >>> 2, 2) == 0 ? "stone_brick_wall" : "andesite_wall";
                p.col(0, 0, V5Decor.mc("chiseled_stone_bricks"), V5Decor.mc(wall), V5Decor.mc(wall), V5Decor.mc(wall));
                for (int i = 0; i < 4; i++) p.set(DX[i], DZ[i], 0, slab); // Trittstufen an allen vier Seiten
                break;
            }
        }
        if (!p.ok) return false;
        int c = d.pick(hs >>> 6, 4); // Seite für Blumen und Kerzen
        // der 2×2-Würfel reicht nach Osten und Süden einen Block weiter
        int ex = 2 * DX[c] + (kind == 1 && DX[c] > 0 ? 1 : 0);
        int ez = 2 * DZ[c] + (kind == 1 && DZ[c] > 0 ? 1 : 0);
        // The empty entry gives plain "candle".
        String[] col = {"", "white_", "red_", "black_", "yellow_"};
        for (int sd = -1; sd <= 1; sd++) {
            // The three cells spread across the chosen side: the pot in the middle, candles left
            // and right.
            int gx = ex + (DZ[c] != 0 ? sd : 0), gz = ez + (DX[c] != 0 ? sd : 0);
            if (!p.fits(gx, gz)) continue;
            if (sd == 0) { // Topf mittig
                String[] pots = {"potted_poppy", "potted_white_tulip", "potted_lily_of_the_valley", "potted_oxeye_daisy"};
                String pot = pots[d.pick(hs >>> 9, pots.length)];
                if (p.note("minecraft:" + pot, gx, gz)) p.col(gx, gz, V5Decor.mc(pot));
                continue;
            }
            // Kerzen zu beiden Seiten
            String cn = col[d.pick(hs >>> (12 + sd + 1), col.length)] + "candle";
            if (p.note("minecraft:" + cn, gx, gz))
                p.col(gx, gz, V5Decor.mc(cn, "candles", String.valueOf(1 + d.pick(hs >>> (16 + sd + 1), 4)), "lit", "false"));
        }
        return p.ok;
    }

    /** Brunnen: Becken 5×5 mit Plattenrand, darin Wasser (trocken Sand,
     *  kalt Eis), in der Mitte eine Säule mit Laterne oder Blume. Der
     *  Ring um das Becken bleibt frei. */
    private boolean fountain(Put p, long hs) {
        if (!p.fitsRect(-2, -2, 2, 2)) return false;
        BlockState slab = V5Decor.mc(d.pick(hs >>> 3, 3) == 0 ? "stone_brick_slab"
            : d.pick(hs >>> 3, 3) == 1 ? "smooth_stone_slab" : "polished_andesite_slab", "type", "bottom");
        BlockState wgrund = dry() ? V5Decor.mc("sand") // kein Wasser in der Wueste — nur das Becken bleibt
            : cold() ? V5Decor.mc("ice") : V5Decor.mc("water");
        for (int q = -2; q <= 2; q++) for (int sd = -2; sd <= 2; sd++) {
            // The rim is the ring at distance 2. The basin is the eight cells around the centre
            // column.
            if (Math.max(Math.abs(q), Math.abs(sd)) == 2) p.set(q, sd, 0, slab);
            else if (q != 0 || sd != 0) {
                p.ground(q, sd, wgrund); // Beckengrund
                // Seerosen nur auf offenem Wasser und nicht in Ruinen; trocken ein toter Busch
                if (!dry() && !cold() && !ruined() && d.pick(hs >>> (8 + (q + 1) * 3 + sd + 1), 4) == 0)
                    p.set(q, sd, 0, V5Decor.mc("lily_pad"));
                else if (dry() && q == 1 && sd == -1) p.set(q, sd, 0, V5Decor.mc("dead_bush"));
                else p.fill0(p.x(q, sd), p.z(q, sd));
            }
        }
        String wall = d.pick(hs >>> 5, 2) == 0 ? "stone_brick_wall" : "andesite_wall";
        String crown = d.pick(hs >>> 6, 2) == 0 ? "potted_red_tulip" : "lantern";
        if (dry() || ruined()) crown = "lantern"; // in Wueste und Zerfall kein Gaertnern mehr
        BlockState cap = crown.equals("lantern")
            ? V5Decor.mc("lantern", "hanging", "false")
            : V5Decor.mc(crown);
        // If the crown block cannot be noted, the column ends at the wall.
        if (!p.note("minecraft:" + crown, 0, 0)) cap = null;
        // Mittelsäule: Sockel, Mauer, oben Laterne oder Blume
        p.col(0, 0, V5Decor.mc("chiseled_stone_bricks"), V5Decor.mc(wall), cap);
        // Ring um das Becken freiräumen
        for (int q = -3; q <= 3; q++) for (int sd = -3; sd <= 3; sd++)
            if (Math.max(Math.abs(q), Math.abs(sd)) == 3) p.clear(q, sd);
        return p.ok;
    }

}
