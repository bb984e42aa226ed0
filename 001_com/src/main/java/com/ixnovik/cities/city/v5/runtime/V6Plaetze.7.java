package com.ixnovik.cities.city.v5.runtime;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

final class V6Plaetze {
    private static final String[] F = {"north", "east", "south", "west"};
    /**
     * The offsets follow the order of F. North is -z and east is +x.
     */
    private static final int[] DX = {0, 1, 0, -1};
    private static final int[] DZ = {-1, 0, 1, 0};
    private static final String[] CRATES = {"woodencrate", "zcraft_decorations:sfz_mutouxiangzi",
            "zcraft_decorations:sfz_zhuangmanshuilanzi", "zcraft_decorations:sfz_lanzi"};
    private static final String[] FLOWERS = {"poppy", "dandelion", "cornflower", "azure_bluet", "oxeye_daisy", "allium",
            "red_tulip", "white_tulip", "lily_of_the_valley", "orange_tulip"};
    private final V5Decor d;

    private int kiosks;
    private int sites;
    private int squares;

    /** Thema eines Platzes mit seiner Mindestgröße in Zellen. */
    enum Theme {
        MARKT(256),
        DENKMAL(200),
        CAFE(160),
        BUS(160),
        SPIEL(200),
        FEST(480),
        KIRCHE(200),
        PARK(256),
        WENDE(300),
        NOTLAGER(400);

        final int minCells;

        Theme(int minCells) {
            this.minCells = minCells;
        }
    }

    private boolean seating(Put put) {
        if (!bench(put, 0, 0, "south", false)) {
            return false;
        }
        long h = d.hash(put.s.h, put.ax, 17);
        if (d.pick(h, 2) == 0 && put.fits(0, 2)) {
            planter(put, 0, 2, 1);
            // The marker is 1 only while the north-facing back bench is set, then it returns to 0.
            put.set = 1;
            bench(put, 0, 4, "north", true);
            put.set = 0;
        } else {
            seatFront(put, 0, 0, "south", 3);
        }
        if (put.fits(2, 0)) {
            bin(put, 2, 0, "south", d.pick(h >>> 2, 2) == 0);
        }
        return put.ok;
    }

    private boolean raisedBed(Put put) {
        Sq s = put.s;
        long h = d.hash(s.h, put.ax, 23);
        // Sizes range from 4..6 by 3..4 cells. The edge cells take half slabs and the inner cells
        // take soil and plants.
        int lx = 4 + d.pick(h, 3);
        int lz = 3 + d.pick(h >>> 2, 2);
        if (!put.fitsRect(0, 0, lx - 1, lz - 1)) {
            return false;
        }
        String rim = d.pick(h >>> 4, 3) == 0 ? "mossy_stone_brick_slab"
                : d.pick(h >>> 4, 3) == 1 ? "stone_brick_slab" : "smooth_stone_slab";
        String herbe = FLOWERS[d.pick(h >>> 6, FLOWERS.length)];
        for (int x = 0; x < lx; x++) {
            for (int z = 0; z < lz; z++) {
                boolean kante = x == 0 || z == 0 || x == lx - 1 || z == lz - 1;
                if (kante) {
                    put.set(x, z, 0, V5Decor.mc(rim, "type", "bottom"));
                } else {
                    put.ground(x, z, V5Decor.mc(dry() ? "coarse_dirt" : "grass_block"));
                    long hh = d.hash(h, x, z);
                    int r = d.pick(hh, 5);
                    // With r from 0..4, dry or ruined beds get dead bush two times in five and
                    // stay bare otherwise. Other beds get azalea two times in five (flowering one
                    // time in three), the chosen flower two times in five and fern one time in
                    // five.
                    String pflanze = dry() || ruined() ? (r < 2 ? "dead_bush" : null)
                            : r < 2 ? (d.pick(hh >>> 4, 3) == 0 ? "flowering_azalea" : "azalea")
                            : r < 4 ? herbe : "fern";
                    if (pflanze != null) {
                        put.set(x, z, 0, V5Decor.mc(pflanze));
                    }
                }
            }
        }
        return put.ok;
    }

    private int stallRow(Put put, int count, int seed) {
        int erfolg = 0;
        for (int i = 0; i < count; i++) {
            // Adding i to the hashed kind shifts the kind by one per position. Stalls are spaced
            // four cells apart along x.
            int art = Math.floorMod(d.pick(d.hash(put.s.h, seed, i), 5) + i, 5);
            if (stallAt(put, i * 4, art, seed * 5 + i)) {
                erfolg++;
            }
        }
        return erfolg;
    }

    /** Einen Stand in eigenem Rahmen bauen und zurückfalten. Scheitert er innen, bleibt nichts von ihm stehen. */
    private boolean stallAt(Put put, int lx, int art, int runde) {
        return stallIn(put, put.x(lx, 0), put.z(lx, 0), put.r, art, runde);
    }

    /**
     * The child put gets its own frame, parent link and marker 1000+runde. Nothing reaches the
     * parent until the stall has built and passed the overlap check, so a rejected stall leaves
     * the parent unchanged.
     */
    private boolean stallIn(Put eltern, int ox, int oz, int rot, int art, int runde) {
        Put put = new Put(eltern.s, ox, oz, rot, false);
        put.parent = eltern;
        put.set = 1000 + runde;
        if (!stall(put, art, runde) || !put.ok) {
            return false;
        }
        // Any shared mask bit on the same key means the stall overlaps something the parent
        // already holds. This check must run before the merges below.
        for (var e : put.mask.entrySet()) {
            if ((eltern.mask.getOrDefault(e.getKey(), 0) & e.getValue()) != 0) {
                return false;
            }
        }
        // Only the non-null layers of each ten-layer column overwrite the parent's column. Layers
        // the stall left empty keep the parent's blocks.
        for (var e : put.cols.entrySet()) {
            BlockState[] zelle = eltern.cols.computeIfAbsent(e.getKey(), k -> new BlockState[10]);
            for (int i = 0; i < zelle.length; i++) {
                if (e.getValue()[i] != null) {
                    zelle[i] = e.getValue()[i];
                }
            }
        }
        for (var e : put.mask.entrySet()) {
            eltern.mask.merge(e.getKey(), e.getValue(), (a, b) -> a | b);
        }
        eltern.clr.addAll(put.clr);
        eltern.gnd.putAll(put.gnd);
        // Id counts are added together, so the parent's totals include every stall folded into it.
        for (var e : put.ids.entrySet()) {
            eltern.ids.merge(e.getKey(), e.getValue(), Integer::sum);
        }
        eltern.marks.addAll(put.marks);
        return true;
    }

    /** Kiosk in der Ecke mit freiem Vorplatz, Papierkorb und Gitter daneben. */
    private boolean kioskCorner(Put put) {
        Sq s = put.s;
        if (!put.model(0, 1, pick(s, put.ax, 2) == 0 ? "zcraft_decorations:bao_ting_1" : "zcraft_decorations:bao_ting_2", "south")) {
            return false;
        }
        put.clear(0, 3);
        put.clear(-1, 3);
        put.clear(1, 3);
        if (put.fits(2, 1)) {
            bin(put, 2, 1, "south", true);
        }
        // The three bars go in only if all three cells fit.
        if (put.fitsRect(-5, 1, -3, 1)) {
            for (int x = -5; x <= -3; x++) {
                put.set(x, 1, 0, V5Decor.mc("iron_bars"));
            }
        }
        kiosks++;
        return put.ok;
    }

    private boolean playSmall(Put put) {
        Sq s = put.s;
        if (!put.fitsRect(-1, -1, 3, 2)) {
            return false;
        }
        String[] arten = {"horse", "duck", "motorbike"};
        int a = pick(s, put.ax, 3);
        // Sandfläche unter den Federwippen
        for (int x = -1; x <= 3; x++) {
            for (int z = -1; z <= 2; z++) {
                put.ground(x, z, V5Decor.mc("sand"));
            }
        }
        BlockState federn = V5Decor.b("b7_cities:spring_rider", "facing", put.face("south"), "variant", arten[a]);
        // (a + 2) % 3 always differs from a, so the two riders never share a variant.
        BlockState rahmen = V5Decor.b("b7_cities:spring_rider", "facing", put.face("west"), "variant", arten[(a + 2) % 3]);
        if (federn == null || rahmen == null || !put.note("b7_cities:spring_rider", 0, 0) || !put.note("b7_cities:spring_rider", 2, 1)) {
            return false;
        }
        put.set(0, 0, 0, federn);
        put.set(2, 1, 0, rahmen);
        put.model(0, 2, "zcraft_decorations:sfz_xiao_sha_qiang", "south");
        // The play spot at the centre cell (1,1) is recorded only when the whole put succeeded.
        if (put.ok) {
            s.play.add(new int[] {put.x(1, 1), put.z(1, 1)});
        }
        return put.ok;
    }

    private boolean tentSmall(Put put) {
        Sq s = put.s;
        String[] zelte = {"zcraft_decorations:zheng_peng_1", "zcraft_decorations:zheng_peng_2",
            "zcraft_decorations:zheng_peng_3", "zcraft_decorations:zheng_peng_4",
            "zcraft_decorations:sfz_militarytent"};
        int start = pick(s, put.ax + 31L * put.az, zelte.length);
        boolean ok = false;
        // The search starts at a hashed tent and wraps around until one model places. It fails
        // only if none fits.
        for (int i = 0; i < zelte.length && !ok; i++) {
            ok = put.model(0, 0, zelte[(start + i) % zelte.length], "south");
        }
        if (!ok) {
            return false;
        }
        put.clear(0, 2);
        if (put.fits(2, 2)) {
            put.firstFit(2, 2, "south", pick(s, put.az, CRATES.length), CRATES);
        }
        if (put.fits(-2, -1)) {
            put.model(-2, -1, "sandbag_3", "east");
        }
        return put.ok;
    }

    private boolean beerTables(Put put) {
        Sq s = put.s;
        // One time in three a single picnic bench stands instead of a table with stools.
        if (pick(s, put.ax, 3) == 0) {
            return put.model(0, 0, "picnic_bench", "south");
        }
        if (!put.model(0, 0, "zcraft_decorations:sfz_zhuozi", "south")) {
            return false;
        }
        put.model(0, -1, "zcraft_decorations:mu_deng_zi", "south");
        put.model(0, 1, "zcraft_decorations:mu_deng_zi", "north");
        return put.ok;
    }

    /** Eine Reihe Versorgung: Körbe, Kanister, Kisten und Tonnen wechseln sich ab. Mindestens zwei müssen stehen. */
    private boolean supplies(Put put, int seed) {
        Sq s = put.s;
        String[] teile = {"zcraft_decorations:sfz_zhuangmanshuilanzi", "zcraft_decorations:sfz_youtong",
            "woodencrate", "zcraft_decorations:sfz_mutouxiangzi", "oildrum", "gastank"};
        int start = pick(s, seed, teile.length);
        int gebaut = 0;
        for (int x = 0; x < 4; x++) {
            if (put.fits(x, 0) && put.model(x, 0, teile[(start + x) % teile.length], "south")) {
                gebaut++;
            }
        }
        return gebaut >= 2 && put.ok;
    }

    private boolean treeBench(Put put, int variante) {
        Sq s = put.s;
        if (!tree(put, 0, 0, s.pal.tree())) {
            return false;
        }
        if (!bench(put, 0, 2, "south", variante % 2 == 1)) {
            // If the bench fails after the tree was set, the whole put is marked failed.
            return put.fail().ok;
        }
        seatFront(put, 0, 2, "south", 3);
        if (d.pick(d.hash(s.h, put.ax, 9910), 3) == 0 && put.fits(2, 2)) {
            bin(put, 2, 2, "south", true);
        }
        return put.ok;
    }

    /** Anschlagbrett aus zwei Blöcken nebeneinander, davor bleibt frei. */
    private boolean noticeBoard(Put put, int lx, int lz) {
        String f = put.face("south");
        BlockState links = V5Decor.b("b7_cities:notice_board", "facing", f, "part", "left");
        BlockState rechts = V5Decor.b("b7_cities:notice_board", "facing", f, "part", "right");
        if (links == null || rechts == null) {
            return false;
        }
        put.set(lx, lz, 0, links);
        put.set(lx + 1, lz, 0, rechts);
        put.clear(lx, lz + 1);
        put.clear(lx + 1, lz + 1);
        return put.ok;
    }

    /** Standorte gesetzter Werbesäulen, für den Mindestabstand. */
    private final List<int[]> pillars = new ArrayList<>();
    /** Gemischte Reihenfolge der acht Motive. */
    private final int[] pillarDeck = new int[8];
    private int pillarsDealt;

    /** Die acht Motive einmal verteilen und redlich mischen, dann erst wiederholt sich etwas. */
    private int pillarSet() {
        int nr = pillarsDealt % 8;
        if (nr == 0) {
            for (int i = 0; i < 8; i++) {
                pillarDeck[i] = i;
            }
            long h = d.hash(9210, pillarsDealt / 8, 0);
            for (int i = 7; i > 0; i--) {
                // The swap partner is drawn from 0..i inclusive, which keeps every ordering
                // equally likely.
                int anderer = d.pick(d.hash(h, i, 1), i + 1);
                int k = pillarDeck[i];
                pillarDeck[i] = pillarDeck[anderer];
                pillarDeck[anderer] = k;
            }
        }
        pillarsDealt++;
        return pillarDeck[nr];
    }

    private boolean pillar(Put put) {
        int px = put.x(0, 0);
        int pz = put.z(0, 0);
        for (int[] p : pillars) {
            // Distances are in world coordinates. The 40-block spacing covers every pillar placed
            // by this instance, across squares.
            if (Math.hypot(p[0] - px, p[1] - pz) < 40) {
                return false;
            }
        }
        if (V5Decor.b("b7_cities:advertising_column", "facing", "south", "part", "bottom") == null || !put.fits(0, 0)) {
            return false;
        }
        // Die Säule braucht den eigenen Fuß und eine freie Zone drumherum
        for (int i = 0; i < 4; i++) {
            // All four neighbours must fit, because they are cleared after the column is set.
            if (!put.fits(DX[i], DZ[i])) {
                return false;
            }
        }
        int set = pillarSet();
        String v = String.valueOf(set);
        String f = put.face("south");
        put.col(0, 0,
                V5Decor.b("b7_cities:advertising_column", "facing", f, "part", "bottom", "variant", v),
                V5Decor.b("b7_cities:advertising_column", "facing", f, "part", "middle", "variant", v),
                V5Decor.b("b7_cities:advertising_column", "facing", f, "part", "top", "variant", v));
        for (int i = 0; i < 4; i++) {
            put.clear(DX[i], DZ[i]);
        }
        // A pillar is recorded only when the whole put succeeded, so failed attempts never block
        // later spacing checks.
        if (put.ok) {
            pillars.add(new int[] {px, pz});
        }
        return put.ok;
    }

    /** Baustelle in einer freien Platzecke, nur auf großen Plätzen passender Themen und höchstens zweimal. */
    private void site(Sq s) {
        if (s.cells < 900 || !V5Decor.siteObjects() || s.theme == Theme.SPIEL || s.theme == Theme.CAFE
                || s.theme == Theme.DENKMAL || s.theme == Theme.KIRCHE) {
            return;
        }
        // Together with the random bit, the parity of the square count lets roughly half of the
        // eligible squares try. The limit is two sites per instance.
        if ((squares + pick(s, 1200, 2)) % 2 != 0 || sites >= 2) {
            return;
        }
        // In einer der vier Ecken eine freie Fläche von 12 bis 8 Blöcken Breite suchen
        int[][] ecken = {{0, 0}, {1, 0}, {0, 1}, {1, 1}};
        int start = pick(s, 1201, 4);
        for (int e = 0; e < 4; e++) {
            int[] ecke = ecken[(start + e) % 4];
            for (int maß = 12; maß >= 8; maß--) {
                // The footprint is maß wide and maß - 1 deep. For corner {0,0} with maß 12, it
                // covers x0+2..x0+13 by z0+2..z0+12. The scan below adds a one-cell ring around
                // it.
                int bx = ecke[0] == 0 ? s.x0 + 2 : s.x1 - 1 - maß;
                int bz = ecke[1] == 0 ? s.z0 + 2 : s.z1 - 1 - (maß - 1);
                boolean frei = true;
                for (int x = bx - 1; frei && x <= bx + maß; x++) {
                    for (int z = bz - 1; frei && z <= bz + maß - 1; z++) {
                        frei = s.free(x, z) && !s.occ[s.li(x, z)];
                    }
                }
                if (!frei) {
                    continue;
                }
                String t = ecke[1] == 0 ? "south" : "north";
                // The passed rectangle is inclusive, so it spans maß by maß - 1 cells.
                d.buildingSite(bx, bz, bx + maß - 1, bz + (maß - 1) - 1, t, s.onPlaza, d.hash(s.h, 1202, e));
                // The ring is kept and occupied as well, which stops later decor from touching the
                // site.
                for (int x = bx - 1; x <= bx + maß; x++) {
                    for (int z = bz - 1; z <= bz + maß - 1; z++) {
                        if (s.in(x, z)) {
                            s.keep[s.li(x, z)] = true;
                            s.occ[s.li(x, z)] = true;
                        }
                    }
                }
                sites++;
                d.laid.add("platz-baustelle");
                return;
            }
        }
    }

    /** Zufällig gemischte Ausstattung, je nach Platzgröße zwei bis acht Stück. */
    private void extras(Sq s) {
        // The target is cells/260 + 1, clamped to 2..8. For example, 300 cells gives 2, 1000 cells
        // gives 4 and 2000 cells gives 8.
        int ziel = Math.max(2, Math.min(8, s.cells / 260 + 1));
        int[] reihe = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // Ten kinds are shuffled, and each kind is tried at most once. The target is therefore a
        // ceiling, and a small square can end with fewer items.
        for (int i = reihe.length - 1; i > 0; i--) {
            int j = pick(s, 1300 + i, i + 1);
            int k = reihe[i];
            reihe[i] = reihe[j];
            reihe[j] = k;
        }
        int stell = 0;
        for (int r = 0; r < reihe.length && stell < ziel; r++) {
            // Slots are spaced ten apart, so slot+1 and slot+2 below never collide with the next
            // kind's slot.
            int slot = 1310 + r * 10;
            boolean ok = switch (reihe[r]) {
                case 0 -> s.theme != Theme.NOTLAGER && s.theme != Theme.WENDE && place(s, 3, slot, 80, put -> treeBench(put, 1));
                case 1 -> place(s, 2, slot, 60, this::pillar);
                // This shares the kiosk limit of two with kioskCorner. It only applies on squares
                // larger than 500 cells.
                case 2 -> kiosks < 2 && s.cells > 500 && place(s, 0, slot, 60, put -> {
                    if (!put.model(0, 1, pick(s, slot + 1, 2) == 0 ? "zcraft_decorations:bao_ting_1"
                            : "zcraft_decorations:bao_ting_2", "south")) {
                        return false;
                    }
                    put.clear(0, 3);
                    if (put.fits(2, 1)) {
                        bin(put, 2, 1, "south", true);
                    }
                    kiosks++;
                    return put.ok;
                });
                case 3 -> s.theme != Theme.BUS && place(s, 0, slot, 60, put -> {
                    if (!put.model(0, 0, "publictelephone", "south")) {
                        return false;
                    }
                    put.clear(0, 1);
                    return put.ok;
                });
                case 4 -> place(s, 0, slot, 60, put -> {
                    int n = 2 + d.pick(d.hash(s.h, slot, 2), 2);
                    int gut = 0;
                    for (int i = 0; i < n * 2; i += 2) {
                        if (planter(put, i, 0, i / 2)) {
                            gut++;
                        }
                    }
                    return gut >= 2 && put.ok;
                });
                case 5 -> place(s, 0, slot, 60, put -> {
                    String[] schmuck = {"vendingmachine", "vendingmachine_2", "vendingmachine_3", "vendingmachine_4"};
                    if (!put.model(0, 0, schmuck[pick(s, slot + 1, schmuck.length)], "south")) {
                        return false;
                    }
                    put.clear(0, 1);
                    return put.ok;
                });
                case 6 -> s.theme != Theme.BUS && place(s, 2, slot, 60, this::bikeRack);
                case 7 -> place(s, 0, slot, 40, put -> put.model(0, 0,
                        pick(s, slot + 1, 2) == 0 ? "mailbox_2" : "fire_hydrant", "south"));
                case 8 -> place(s, 2, slot, 60, put -> {
                    if (!bench(put, 0, 0, "south", true)) {
                        return false;
                    }
                    seatFront(put, 0, 0, "south", 3);
                    if (put.fits(2, 0)) {
                        planter(put, 2, 0, 3);
                    }
                    return put.ok;
                });
                default -> place(s, 3, slot, 40, put -> put.model(0, 0,
                        pick(s, slot + 1, 2) == 0 ? "cart" : "shopping_cart", F[pick(s, slot + 2, 4)]));
            };
            if (ok) {
                stell++;
            }
        }
    }

    private void lamps(Sq s) {
        // The target is cells/260 + 1, clamped to 2..7. Up to twice that many attempts are made.
        int ziel = Math.max(2, Math.min(7, s.cells / 260 + 1));
        List<int[]> statt = new ArrayList<>();
        int stell = 0;
        boolean liegt = ruined() ? pick(s, 1400, 2) == 0 : pick(s, 1400, 4) == 0;
        for (int versuch = 0; versuch < ziel * 2 && stell < ziel; versuch++) {
            // Etwa zwei von drei Masten brennen
            boolean an = pick(s, 1410 + versuch, 3) != 0;
            // The model is chosen from the count of lamps already standing, so every third lamp
            // that stands uses lamp2.
            int modell = stell % 3 == 2 ? s.pal.lamp2() : s.pal.lamp1();
            // Only the final lamp can lie fallen. That happens one time in two on ruined squares
            // and one time in four otherwise.
            boolean kaputt = liegt && stell == ziel - 1;
            boolean ok = place(s, versuch % 2 == 0 ? 2 : 0, 1420 + versuch, 160, put -> {
                int px = put.x(0, 0);
                int pz = put.z(0, 0);
                for (int[] p : statt) {
                    // Lamps within 9 blocks of an earlier lamp on this square are refused.
                    if (Math.hypot(p[0] - px, p[1] - pz) < 9) {
                        return false;
                    }
                }
                boolean gut = kaputt ? fallenLamp(put, 0, 0) : lamp(put, 0, 0, modell, an, "south");
                if (gut) {
                    statt.add(new int[] {px, pz});
                }
                return gut;
            });
            if (ok) {
                stell++;
            }
        }
    }

    /** Papierkörbe je nach Platzgröße bis zur Zielzahl auffüllen. */
    private void bins(Sq s) {
        // The goal is cells/450 + 1, clamped to 1..4, minus the bins already on the square. For
        // example, 1000 cells with one bin gives 3 - 1 = 2. If the square already has more bins
        // than the goal, the loop does not run.
        int ziel = Math.max(1, Math.min(4, s.cells / 450 + 1)) - s.bins.size();
        for (int i = 0; i < ziel; i++) {
            final int art = i;
            // Bin styles alternate by index.
            place(s, 2, 1500 + i, 60, put -> bin(put, 0, 0, "south", art % 2 == 1));
        }
    }

}
