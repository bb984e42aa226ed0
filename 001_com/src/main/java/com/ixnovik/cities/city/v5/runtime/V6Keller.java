/*
 * Lays out and furnishes a house cellar at floor level Y = -3, between column st and the corridor
 * partition at house.ia1 - 1, over rows house.id0..house.id1. rooms() is the entry point: it takes
 * the priority-ordered job list from uses() and either fills one undivided room or calls
 * cordRooms(), which splits the space with brick walls or passes it to slattedCellar() and
 * abteile() for slatted compartments. Furnishing goes through wallProp() and vanillaAtWall(),
 * which scan house.wallSpotsFor() spots from a seeded start and reserve the cell in front of each
 * item through house.keepFor, so later items leave walkways open. Random choices come from
 * bauten.rnd, chance and pick, keyed by seed plus constant salts. Slat walls are recorded in
 * fences as they are placed and only get their connection states in connectFences(), which runs
 * last.
 */
package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Plant und möbliert den Keller eines Hauses: Räume oder Lattenabteile
 * neben dem Korridor, Türen, Beleuchtung und Einrichtung je Nutzung.
 */
final class V6Keller {
    /**
     * Cellar floor row; walls fill Y..Y+2, lamps hang at Y+2, and Y+3 is checked for a ceiling
     * block before anything is hung.
     */
    private static final int Y = -3;

    /**
     * Modded slat-wall and slat-door ids; slatWall() and slatDoor() fall back to spruce fence and
     * spruce door when V6Bauten.b yields null for these.
     */
    private static final String FENCE = "b7_doorkick:cellar_slat_wall";
    private static final String SLATDOOR = "b7_doorkick:cellar_slat_door";
    /**
     * Block id used for every segment of the boiler pipe, set with a "facing" property.
     */
    private static final String PIPE = "waxed_exposed_lightning_rod";

    /**
     * Neighbour block ids that a slat wall connects to in connectFences(), besides the cellar wall
     * state itself and other slat walls.
     */
    private static final Set<String> SOLID = Set.of("minecraft:cracked_stone_bricks", "minecraft:stone_bricks",
            "minecraft:cobblestone", "minecraft:bricks", "minecraft:andesite", "minecraft:mossy_stone_bricks",
            "minecraft:blast_furnace", "minecraft:barrel", "minecraft:crafting_table");

    /** Verräumtes: Kisten, Kartons, Koffer. */
    private static final String[] STORED = {"carton", "carton_3", "plasticbox_2", "plasticbox_3", "plasticbox_4",
            "luggage", "blueluggage", "redluggage", "stroller", "woodendrawer", "zcraft_decorations:yi_gui_1", "bucket",
            "woodencrate", "zcraft_decorations:sfz_zhixiang"};
    /**
     * Shelf models used in compartments, archive rooms and the default room.
     */
    private static final String[] SHELVES = {"shelf_3", "shelf_4", "shelf"};
    /**
     * Two-high shelf models for the storage and pantry jobs, passed to shelvesTwoHigh().
     */
    private static final String[] GOODS = {"goodsshelves_2", "goodsshelves_3", "goodsshelves_4", "goodsshelves_5",
            "goodsshelves_6"};

    /**
     * Seed salt for every random choice in this class; salts differ per call site so choices stay
     * independent.
     */
    private final V6Bauten bauten;
    private final V6Haus.House house;
    private final long seed;
    /**
     * Cellar wall state; pipeRun() and dryingLine() compare with == against it to detect real wall
     * behind or at the ends.
     */
    private final BlockState wall;
    /** Positionen der Lattenwände für connectFences. */
    private final List<int[]> fences = new ArrayList<>();

    /**
     * Only stores references; nothing is placed until rooms() is called.
     */
    V6Keller(V6Bauten bauten, V6Haus.House house, BlockState wall) {
        this.bauten = bauten;
        this.house = house;
        this.seed = house.k;
        this.wall = wall;
    }

    /**
     * Kellerinneres zwischen st und dem Korridor. cg ist die Zeile des
     * Treppenabgangs (Integer.MIN_VALUE: keiner).
     */
    void rooms(int st, int cg) {
        // Corridor column; the partition wall sits at corr - 1 and rooms span st..corr - 2.
        int corr = house.ia1;
        int ry0 = house.id0;
        int ry1 = house.id1;
        List<String> uses = uses();
        // With fewer than three columns between st and the partition, no partition is built and
        // the whole strip st..corr becomes a single room with the first job that is not "abteile".
        if (corr - 1 - st < 3) {
            room(uses.get(0).equals("abteile") ? uses.get(1) : uses.get(0), st, ry0, corr, ry1);
            lamp(st, ry0, corr, ry1);
        } else cordRooms(st, cg, uses);
        // Spinnweben in der Korridorecke unter der Decke
        if (bauten.chance(0.6, seed, 142) && bauten.free(corr, Y + 2, ry0) && bauten.tagAt(corr, Y + 2, ry0) == 0)
            bauten.set(corr, Y + 2, ry0, V6Bauten.b("cobweb"));
        // Must come after all fences and doors exist, because connection states depend on the
        // final neighbours.
        connectFences();
    }

    private void cordRooms(int st, int cg, List<String> uses) {
        int corr = house.ia1;
        int ry0 = house.id0;
        int ry1 = house.id1;
        // A leading "abteile" job switches to the slatted layout, which builds its own partition,
        // brick room and door.
        if (uses.get(0).equals("abteile")) {
            slattedCellar(st, cg, uses);
            corridorLamps();
            return;
        }
        // volle Trennwand zum Korridor
        for (int rz = ry0; rz <= ry1; rz++) {
            // Full-height partition along corr - 1; doors are cut into it later by furnishRooms().
            for (int y = Y; y <= Y + 2; y++) bauten.set(corr - 1, y, rz, wall);
        }
        int lw1 = corr - 2;
        int lh = ry1 - ry0 + 1;
        // Number of lengthwise rooms from the row count: lh 11 or more gives 3, 7..10 gives 2,
        // fewer gives 1.
        int nr = lh >= 11 ? 3 : (lh >= 7 ? 2 : 1);
        List<int[]> rooms = new ArrayList<>(); // {wx0,wz0,wx1,wz1,doorX,doorZ}
        // A single room at least 9 columns wide is split crosswise instead, giving one room at the
        // corridor and one behind it.
        if (nr == 1 && lw1 - st + 1 >= 9) {
            // Teilung quer, Trennwand um -1..+1 versetzt
            int w1 = st + (lw1 - st) / 2 + bauten.rnd(3, seed, 170) - 1;
            for (int rz = ry0; rz <= ry1; rz++) {
                for (int y = Y; y <= Y + 2; y++) bauten.set(w1, y, rz, wall);
            }
            // Both door rows are chosen over the full row range with different salts, so the two
            // doors usually sit in different rows.
            int d0 = doorRow(ry0, ry1, ry1, 171);
            int d1 = doorRow(ry0, ry1, ry1, 172);
            // The corridor room's door is in the partition; the back room's door is in the
            // dividing wall at w1.
            rooms.add(new int[] {w1 + 1, ry0, lw1, ry1, corr - 1, d0}); // am Korridor
            rooms.add(new int[] {st, ry0, w1 - 1, ry1, w1, d1});        // dahinter
        } else {
            // Teilung längs in nr Räume, Rest zufällig verteilt
            int free = lh - (nr - 1);
            int[] seg = new int[nr];
            for (int k = 0; k < nr; k++) seg[k] = free / nr;
            // free % nr single rows are added starting at a seeded index, wrapping around, so each
            // goes to a different segment.
            for (int k = 0; k < free % nr; k++) seg[(k + bauten.rnd(nr, seed, 173)) % nr]++;
            // Half the time one row moves from the first room to the last, only when the first
            // keeps more than 3 rows.
            if (nr > 1 && seg[0] > 3 && bauten.chance(0.5, seed, 174)) { seg[0]--; seg[nr - 1]++; }
            int sz = ry0;
            for (int k = 0; k < nr; k++) {
                int sz1 = sz + seg[k] - 1;
                // keine Trennwand direkt vor dem Treppenabgang
                if (k < nr - 1 && sz1 + 1 == cg) { if (sz1 - sz + 1 > 3) sz1--; else sz1++; }
                // The last room always runs to ry1, absorbing any shift made by the stair
                // adjustment.
                if (k == nr - 1) sz1 = ry1;
                rooms.add(new int[] {st, sz, lw1, sz1, corr - 1, doorRow(sz, sz1, ry1, 175 + k)});
                if (k < nr - 1)
                    for (int rx = st; rx <= lw1; rx++) {
                        for (int y = Y; y <= Y + 2; y++) bauten.set(rx, y, sz1 + 1, wall);
                    }
                // Next room starts past the divider row at sz1 + 1.
                sz = sz1 + 2;
            }
        }
        // größte Räume zuerst, damit die wichtigsten Nutzungen den meisten Platz bekommen
        List<int[]> rs = new ArrayList<>(rooms);
        // Sorts by area descending; rs.get(k) is then paired with jobs.get(k), so the first job
        // goes to the largest room.
        rs.sort((p, q) -> Integer.compare((q[2] - q[0] + 1) * (q[3] - q[1] + 1),
                (p[2] - p[0] + 1) * (p[3] - p[1] + 1)));
        List<String> jobs = new ArrayList<>();
        // Duplicate jobs are dropped; uses() always adds heizung, abstell and vorrat, so jobs has
        // at least three entries, enough for the at most three rooms built here.
        for (String j : uses) if (!j.equals("abteile") && !jobs.contains(j)) jobs.add(j);
        furnishRooms(rs, jobs);
        corridorLamps();
    }

    /** Erst alle Türen setzen, danach möblieren, damit keine Einrichtung eine Tür verstellt. */
    private void furnishRooms(List<int[]> rs, List<String> jobs) {
        for (int k = 0; k < rs.size(); k++) {
            int[] r = rs.get(k);
            String job = jobs.get(k);
            // Door chances are salted with the room's first row r[1], so rooms in one house can
            // get different door types and states.
            String dt = bauten.chance(0.5, seed, r[1], 176) ? "spruce_door" : "oak_door";
            if (job.equals("schutz")) dt = "dark_oak_door";  // Schutzraum: dunkle, stets geschlossene Tür
            // For schutz the fourth door argument is always false; for other jobs it is true with
            // chance 0.35.
            bauten.door(r[4], Y, r[5], dt, 1, !job.equals("schutz") && bauten.chance(0.35, seed, r[1], 177), bauten.chance(0.5, seed, r[1], 178));
        }
        for (int i = 0; i < rs.size(); i++) {
            int[] rm = rs.get(i);
            String job = jobs.get(i);
            // Furnishing uses the room rectangle {x0, z0, x1, z1} stored in the first four
            // entries.
            room(job, rm[0], rm[1], rm[2], rm[3]);
            lamp(rm[0], rm[1], rm[2], rm[3]);
        }
    }

    /** Korridorbeleuchtung. */
    private void corridorLamps() {
        int cg = house.ia1;
        int ry0 = house.id0;
        int ry1 = house.id1;
        // etwa eine Laterne je 6 Blöcke Korridor, jeweils nahe der Abschnittsmitte
        int lh = ry1 - ry0 + 1, lsl = Math.max(1, (lh + 3) / 6);
        for (int k = 0; k < lsl; k++) {
            // Centre of section k: with lh = 14 and lsl = 2 the centres are ry0 + 3 and ry0 + 10.
            int cz = ry0 + (2 * k + 1) * lh / (2 * lsl);
            for (int i = 0; i < lh; i++) {
                // Searches outward alternating sides: offsets 0, -1, +1, -2, +2 ... from cz,
                // skipping rows outside ry0..ry1.
                int rz = cz + (i % 2 == 0 ? i / 2 : -(i / 2 + 1));
                if (rz < ry0 || rz > ry1) continue;
                // A lantern needs a free, untagged cell at Y+2 and a block above it at Y+3; only
                // the first match per section is used.
                if (bauten.free(cg, Y + 2, rz) && bauten.tagAt(cg, Y + 2, rz) == 0 && bauten.get(cg, Y + 3, rz) != null) {
                    bauten.set(cg, Y + 2, rz, V6Bauten.b("lantern", "hanging", "true"));
                    break;
                }
            }
        }
    }

    /** Lattenkeller: optional ein gemauerter Raum, der Rest Abteile beiderseits eines Gangs. */
    private void slattedCellar(int st, int cg, List<String> uses) {
        int corr = house.ia1;
        int ry0 = house.id0;
        int ry1 = house.id1;
        int lw1 = corr - 2;
        // Same full partition as in cordRooms, with a single door added below at row dz.
        for (int rz = ry0; rz <= ry1; rz++) {
            for (int y = Y; y <= Y + 2; y++) bauten.set(corr - 1, y, rz, wall);
        }
        int lh = ry1 - ry0 + 1;
        // Optional brick room at the ry0 end: 4 rows if lh is 12 or more, 3 if lh is 8..11, none
        // below 8.
        int dsz = lh >= 12 ? 4 : lh >= 8 ? 3 : 0;
        // If its wall row ry0 + dsz would meet the stair row, the depth swaps between 3 and 4,
        // moving the wall one row.
        if (dsz > 0 && ry0 + dsz == cg) dsz = dsz == 4 ? 3 : 4; // Trennwand nicht vor den Treppenabgang
        List<int[]> rooms = new ArrayList<>();
        int sz = ry0;
        if (dsz > 0) {
            // The brick room has at most this one entry, so furnishRooms() gets only jobs.get(0)
            // for it.
            rooms.add(new int[] {st, ry0, lw1, ry0 + dsz - 1, corr - 1, doorRow(ry0, ry0 + dsz - 1, ry1, 175)});
            for (int rx = st; rx <= lw1; rx++) {
                for (int y = Y; y <= Y + 2; y++) bauten.set(rx, y, ry0 + dsz, wall);
            }
            sz = ry0 + dsz + 1;
        }
        // Gang der Abteile: mittig, wenn genug Platz, und möglichst auf Höhe des Treppenabgangs
        int dz = (ry1 - sz + 1) >= 7 ? (sz + ry1) / 2 : sz;
        if (dz == cg - 1 || dz == cg + 1) dz = cg;
        dz = Math.max(sz, Math.min(dz, ry1 - 1));
        List<String> jobs = new ArrayList<>();
        // abstell is excluded here because abteile() itself falls back to an abstell room when no
        // compartment fits.
        for (String j : uses) if (!j.equals("abteile") && !j.equals("abstell") && !jobs.contains(j)) jobs.add(j);
        furnishRooms(rooms, jobs);
        // Partition door opens onto the aisle row; salted by dz so it differs from the brick room
        // door.
        bauten.door(corr - 1, Y, dz, bauten.chance(0.5, seed, dz, 176) ? "spruce_door" : "oak_door", 1, bauten.chance(0.35, seed, dz, 177), bauten.chance(0.5, seed, dz, 178));
        // Passes the stair row as cg2[1], or null when there is no stair.
        abteile(st, sz, lw1, ry1, dz, cg == Integer.MIN_VALUE ? null : new int[] {st, cg});
    }

    /** Abteile links und rechts des Gangs dz; keine Lattenwand in der Zeile des Treppenabgangs. */
    private void abteile(int st, int sz, int lw1, int ry1, int dz, int[] cg2) {
        // lh here is the width st..lw1 in columns, not the row count.
        int lh = lw1 - st + 1;
        boolean built = false;
        for (int u = -1; u <= 1; u += 2) {
            int fz = dz + u;
            // u = -1 builds the side sz..dz-2 with its slat wall on row dz-1; u = +1 builds
            // dz+2..ry1 with the wall on dz+1.
            int z0 = u < 0 ? sz : dz + 2, z1 = u < 0 ? dz - 2 : ry1;
            // A side needs at least 2 rows behind its slat wall, and is skipped if its wall row is
            // the stair row.
            if (z1 - z0 + 1 < 2) continue;
            if (cg2 != null && fz == cg2[1]) continue;
            built = true;
            for (int rx = st; rx <= lw1; rx++) {
                for (int y = Y; y <= Y + 2; y++) fence(rx, y, fz);
            }
            // Compartments per side: lh = 8 gives 3 of width 2 (st..st+1, st+3..st+4, st+6..st+7)
            // with slat walls at st+2 and st+5; lh = 7 gives 2 of width 3.
            int zls = Math.max(1, (lh + 1) / 3); // Anzahl Abteile auf dieser Seite
            int bsz = (lh - (zls - 1)) / zls, rest = (lh - (zls - 1)) % zls;
            int a = st;
            for (int k = 0; k < zls; k++) {
                // The first rest compartments get one extra column so the widths add up to lh
                // minus the divider columns.
                int b = a + bsz - 1 + (k < rest ? 1 : 0);
                if (k < zls - 1) for (int z = z0; z <= z1; z++) {
                    for (int y = Y; y <= Y + 2; y++) fence(b + 1, y, z);
                }
                // Door column at the middle, shifted by 0 or +1 when the compartment is wider than
                // one column.
                int px2 = a + (b - a) / 2 + (b > a ? bauten.rnd(2, seed, a, fz, 200) : 0); // Tür etwa mittig
                // Door goes into the slat wall row fz with direction argument 2 for the lower side
                // and 0 for the upper side.
                bauten.door(px2, Y, fz, slatDoor(), u < 0 ? 2 : 0, bauten.chance(0.3, seed, a, fz, 201), bauten.chance(0.5, seed, a, fz, 202));
                compartment(a, z0, b, z1, fz);
                a = b + 2;
            }
        }
        // Neither side was built, so the whole area becomes one storage room.
        if (!built) room("abstell", st, sz, lw1, ry1); // zu eng für Abteile: ein Abstellraum
        // One lamp is sought along the aisle row.
        lamp(st, dz, lw1, dz);
    }

    /** Ein Kellerabteil: eventuell ein Regal, dazu 2–3 verräumte Dinge. */
    private void compartment(int x0, int z0, int x1, int z1, int fz) {
        // bauten.room(...) wraps the placements and is reset with bauten.room(null) at the end.
        bauten.room(x0, z0, x1, z1);
        List<int[]> spots = house.wallSpotsFor(x0, z0, x1, z1, Y);
        // Item budget 2 or 3; the loop allows 3 × budget tries, so failed placements do not stop
        // filling early.
        int budget = 2 + bauten.rnd(2, seed, x0, fz, 203);
        int used = 0;
        // A shelf is tried first, only in compartments at least two columns wide, and counts
        // toward the budget.
        if (x1 - x0 >= 1 && bauten.chance(0.6, seed, x0, fz, 204))
            if (wallProp(bauten.pick(SHELVES, seed, x0, fz, 205), spots, 206 + 13L * x0 + fz, null) != null) used++;
        for (int j = 0; j < 3 * budget && used < budget; j++)
            if (wallProp(STORED[bauten.rnd(STORED.length, seed, x0, fz, j, 207)], spots, 208 + 13L * x0 + 5L * fz + j, null) != null) used++;
        bauten.room(null);
    }

    /** Türzeile im Bereich sz..sz1, möglichst nicht an den Enden. */
    private int doorRow(int sz, int sz1, int ry1, long salt) {
        // Prefers rows strictly inside sz..sz1 and below ry1: sz = 2, sz1 = 6, ry1 = 10 gives 3 +
        // rnd(3), i.e. 3..5.
        int lo = sz + 1, hi = Math.min(sz1 - 1, ry1 - 1);
        // When no inner row exists, e.g. sz = sz1 = 2, the result is clamped into sz..min(sz1, ry1
        // - 1), here 2.
        return hi < lo ? Math.max(sz, Math.min(sz1, ry1 - 1)) : lo + bauten.rnd(hi - lo + 1, seed, salt);
    }

    /** Nutzungen der Kellerräume, wichtigste zuerst. */
    List<String> uses() {
        List<String> jobs = new ArrayList<>();
        V6Haus.Style st = house.style();
        // Residential cellars are houses that are not back, shop or office buildings, in WOHN or
        // STADT style, or ALTBAU with 3 or more floors.
        boolean wohnen = !house.back && !house.shop && !house.office
                && (st == V6Haus.Style.WOHN || st == V6Haus.Style.STADT
                || (st == V6Haus.Style.ALTBAU && house.floors >= 3));
        boolean priv = !house.shop && !house.office;
        // Story and building type add their jobs first, so they are most likely to be assigned to
        // the largest rooms.
        if (house.tale == V6Haus.Story.PREPPER) { jobs.add("schutz"); jobs.add("vorrat"); }
        if (house.shop) jobs.add("lager");
        if (house.office) jobs.add("archiv");
        if (house.back && house.remise) jobs.add("werkstatt");
        if (house.tale == V6Haus.Story.HANDWERKER && !jobs.contains("werkstatt")) jobs.add("werkstatt");
        if (bauten.chance(0.8, seed, 161)) jobs.add("heizung");
        if (priv && bauten.chance(wohnen ? 0.7 : 0.6, seed, 162)) jobs.add("wasch");
        if (priv && !jobs.contains("vorrat") && bauten.chance(0.5, seed, 163)) jobs.add("vorrat");
        if (priv && !jobs.contains("werkstatt") && bauten.chance(st == V6Haus.Style.SIEDLUNG ? 0.5 : 0.25, seed, 164)) jobs.add("werkstatt");
        // A wine cellar is inserted at index 1 (or 0 if the list is empty), right after the
        // highest-priority job.
        if (priv && st == V6Haus.Style.ALTBAU && bauten.chance(0.25, seed, 165)) jobs.add(Math.min(1, jobs.size()), "wein");
        // auffüllen, damit jeder Raum eine Nutzung bekommt
        String[] pool = house.shop ? new String[] {"lager", "heizung", "abstell"}
                : house.office ? new String[] {"archiv", "heizung", "abstell"}
                : wohnen ? new String[] {"vorrat", "heizung", "wasch", "abstell"}
                : new String[] {"vorrat", "heizung", "wasch", "werkstatt", "abstell"};
        for (String j : pool) if (!jobs.contains(j)) jobs.add(j);
        // Guarantees heizung, abstell and vorrat exist; e.g. a shop with no heizung roll ends as
        // lager, heizung, abstell, vorrat.
        for (String j : new String[] {"heizung", "abstell", "vorrat"}) if (!jobs.contains(j)) jobs.add(j);
        return jobs;
    }

    /** Richtet einen Kellerraum nach seiner Nutzung ein. */
    private void room(String job, int x0, int z0, int x1, int z1) {
        // Empty or inverted rectangles are ignored, which can happen for very narrow splits.
        if (x1 < x0 || z1 < z0) return;
        bauten.room(x0, z0, x1, z1);
        List<int[]> spots = house.wallSpotsFor(x0, z0, x1, z1, Y);
        // Per-room salt base from the room corner, so two rooms with the same job get different
        // random choices.
        long r2 = 180 + 31L * x0 + 7L * z0;
        switch (job) {
            case "heizung" -> {
                // Schrank nahe am Heizkessel
                int[] luke = boiler(x0, z0, x1, z1, spots, r2);
                // The cabinet is limited to spots within Manhattan distance 2 of the boiler, and
                // is skipped when no boiler fits.
                if (luke != null) wallProp(bauten.chance(0.5, seed, r2, 1) ? "lockers" : "metalcabinet", spots, r2 + 1, c -> Math.abs(c[0] - luke[0]) + Math.abs(c[1] - luke[1]) <= 2);
                wallProp("zcraft_decorations:sfz_youtong", spots, r2 + 2, null);
                wallProp(bauten.chance(0.5, seed, r2, 3) ? "zcraft_decorations:sfz_youtong" : "oildrum", spots, r2 + 3, null);
                if (bauten.chance(0.4, seed, r2, 4)) wallProp("bucket", spots, r2 + 4, null);
            }
            case "wasch" -> {
                // zweite Maschine direkt neben der ersten, gleiche Wand
                int[] m1 = wallProp(bauten.chance(0.5, seed, r2, 10) ? "washingmachine" : "zcraft_decorations:sfz_xiyiji", spots, r2 + 10, null);
                // The second machine must be on the same wall side and exactly one cell from the
                // first.
                if (m1 != null) wallProp(bauten.chance(0.5, seed, r2, 11) ? "washingmachine" : "zcraft_decorations:sfz_xiyiji", spots, r2 + 11,
                        c -> c[2] == m1[2] && Math.abs(c[0] - m1[0]) + Math.abs(c[1] - m1[1]) == 1);
                sink(spots, r2 + 12);
                wallProp(bauten.pick(new String[] {"plasticbox", "plasticbox_3", "plasticbox_4"}, seed, r2, 13), spots, r2 + 13, null);
                if (bauten.chance(0.5, seed, r2, 14)) wallProp("bucket", spots, r2 + 14, null);
                dryingLine(x0, z0, x1, z1, r2 + 15);
            }
            case "vorrat" -> {
                // 2 or 3 shelf stacks; salts r2 + 21 onward are kept clear of the later props at
                // r2 + 30.
                shelvesTwoHigh(GOODS, 2 + bauten.rnd(2, seed, r2, 20), spots, r2 + 21);
                wallProp("freezer", spots, r2 + 30, null);
                wallProp("woodencrate", spots, r2 + 31, null);
                if (bauten.chance(0.6, seed, r2, 32)) wallProp("woodencrate", spots, r2 + 32, null);
                if (bauten.chance(0.5, seed, r2, 33)) vanillaAtWall(V6Bauten.b("barrel", "facing", "up", "open", "false"), spots, r2 + 33);
            }
            case "werkstatt" -> {
                // Werkbank; wenn keine passt, eine Werkbank mit Werkzeugkasten darauf
                if (wallProp("zcraft_decorations:gong_zuo_tai_8", spots, r2 + 40, null) == null
                        && wallProp("zcraft_decorations:gong_zuo_tai_1", spots, r2 + 41, null) == null) {
                    int[] ct = vanillaAtWall(V6Bauten.b("crafting_table"), spots, r2 + 42);
                    if (ct != null && bauten.free(ct[0], Y + 1, ct[1])) bauten.prop(ct[0], Y + 1, ct[1], "toolbox", ct[2]);
                }
                wallProp("toolbox", spots, r2 + 43, null);
                if (bauten.chance(0.6, seed, r2, 44)) wallProp("zcraft_decorations:sfz_daxinggongjuxiang", spots, r2 + 44, null);
                // Schleifstein an einer freien Wandstelle
                for (int k = 0; k < spots.size(); k++) {
                    // Starts at a seeded spot and wraps around, so every spot is tried once for
                    // the grindstone.
                    int[] sp = spots.get((k + bauten.rnd(spots.size(), seed, r2, 45)) % spots.size());
                    if (free(sp, List.of(new int[] {sp[0], sp[1]}))) {
                        // Grindstone facing is bauten.dir(sp[2] + 1) rather than the spot's own
                        // direction index.
                        bauten.set(sp[0], Y, sp[1], V6Bauten.b("grindstone", "face", "floor", "facing", bauten.dir(sp[2] + 1)));
                        break;
                    }
                }
                wallProp(bauten.chance(0.5, seed, r2, 46) ? "metalcabinet" : "lockers", spots, r2 + 46, null);
            }
            case "wein" -> {
                // 3–6 Fässer, je zwei übereinander, mit freiem Platz davor
                int want = 3 + bauten.rnd(4, seed, r2, 50);
                for (int k = 0; k < want; k++) {
                    int[] sp = null;
                    for (int i = 0; i < spots.size() && sp == null; i++) {
                        int[] c = spots.get((i + bauten.rnd(spots.size(), seed, r2, 51, k)) % spots.size());
                        int fx = c[0] + V6Bauten.DA[c[2]], fz = c[1] + V6Bauten.DD[c[2]];
                        if (free(c, List.of(new int[] {c[0], c[1]})) && bauten.free(fx, Y, fz) && bauten.free(fx, Y + 1, fz)) sp = c;
                    }
                    if (sp == null) break;
                    BlockState wein = V6Bauten.b("barrel", "facing", bauten.dir(sp[2]), "open", "false");
                    bauten.set(sp[0], Y, sp[1], wein);
                    bauten.set(sp[0], Y + 1, sp[1], wein);
                    // Reserves the front cell so later props keep the barrel reachable.
                    house.keepFor(sp[0] + V6Bauten.DA[sp[2]], Y, sp[1] + V6Bauten.DD[sp[2]]);
                }
            }
            case "schutz" -> {
                // The shelter bed goes first so it claims spots before the wall props that follow.
                house.bedFor(x0, z0, x1, z1, Y, 7, spots);
                wallProp("weapon_rack_4", spots, r2 + 60, null);
                wallProp(bauten.chance(0.5, seed, r2, 61) ? "weaponbox" : "zcraft_decorations:sfz_wuqimuxiang", spots, r2 + 61, null);
                wallProp(bauten.chance(0.5, seed, r2, 62) ? "ammunitionbox" : "zcraft_decorations:sfz_csdanyaoxiang", spots, r2 + 62, null);
                wallProp("shelf_4", spots, r2 + 63, null);
                wallProp("generator", spots, r2 + 64, null);
                wallProp("gastank", spots, r2 + 65, null);
                // Funkgerät auf der Schublade
                int[] dr = wallProp("woodendrawer", spots, r2 + 66, null);
                // Radio goes on the drawer only when the cell above it is free.
                if (dr != null && bauten.free(dr[0], Y + 1, dr[1])) bauten.prop(dr[0], Y + 1, dr[1], "radio", dr[2]);
                wallProp("zcraft_decorations:sfz_sanluodeshiwu", spots, r2 + 67, null);
                wallProp("firstaidkit", spots, r2 + 68, null);
            }
            case "lager" -> {
                shelvesTwoHigh(GOODS, 2 + bauten.rnd(3, seed, r2, 70), spots, r2 + 71);
                for (int k = 0; k < 3; k++) {
                    wallProp(bauten.pick(new String[] {"carton", "carton_3", "zcraft_decorations:sfz_zhixiang", "woodencrate", "plasticbox_2"}, seed, r2, 75, k), spots, r2 + 76 + k, null);
                }
            }
            case "archiv" -> {
                // Aktenschränke an derselben Wandseite wie der erste
                int want = 2 + bauten.rnd(2, seed, r2, 80);
                int[] first = null;
                for (int k = 0; k < want; k++) {
                    int[] fix = first;
                    int[] c = wallProp("zcraft_decorations:sfz_wenjiangui", spots, r2 + 81 + k, fix == null ? null : s -> s[2] == fix[2]);
                    if (c != null && first == null) first = c;
                }
                wallProp(bauten.pick(SHELVES, seed, r2, 85), spots, r2 + 85, null);
                wallProp("officedrawers_1", spots, r2 + 86, null);
                for (int k = 0; k < 2; k++)
                    wallProp(bauten.pick(new String[] {"carton", "carton_3", "zcraft_decorations:sfz_zhixiang"}, seed, r2, 87, k), spots, r2 + 88 + k, null);
            }
            default -> {
                // Default for abstell and any other job: a shelf and three random stored items.
                wallProp(bauten.pick(SHELVES, seed, r2, 90), spots, r2 + 90, null);
                for (int k = 0; k < 3; k++) wallProp(STORED[bauten.rnd(STORED.length, seed, r2, 91, k)], spots, r2 + 91 + k, null);
            }
        }
        // Ends the scope opened by bauten.room(x0, z0, x1, z1).
        bauten.room(null);
    }

    /** Regale, zwei übereinander, bevorzugt an derselben Wandseite wie das erste. */
    private void shelvesTwoHigh(String[] models, int want, List<int[]> spots, long r2) {
        int[] prev = null;
        for (int k = 0; k < want; k++) {
            // Final copy of prev so the lambda can capture it.
            int[] fix = prev;
            String m = models[bauten.rnd(models.length, seed, r2, k)];
            // First tries the same wall side as the first shelf, then falls back to any side with
            // a different salt.
            int[] sp = wallProp(m, spots, r2 + 1 + k, fix == null ? null : s -> s[2] == fix[2]);
            if (sp == null) sp = wallProp(m, spots, r2 + 11L + k, null);
            if (sp == null) continue;
            if (prev == null) prev = sp;
            // zweites Regal obendrauf
            if (bauten.free(sp[0], Y + 1, sp[1])) bauten.prop(sp[0], Y + 1, sp[1], m, sp[2]);
        }
    }

    /** Wandstelle zwei Blöcke hoch frei, nichts Nahes, isoliert nichts und lässt den Laufweg offen. */
    private boolean free(int[] c, List<int[]> keep) {
        // Needs a free two-high wall cell, not near other items, not isolating anything, and a
        // walkway that stays open with the keep cells reserved.
        return bauten.free(c[0], Y, c[1]) && bauten.free(c[0], Y + 1, c[1]) && !bauten.near(c[0], Y, c[1])
                && !house.isolatesFor(c[0], Y, c[1]) && house.keepsWayFor(Y, keep);
    }

    /** Stellt ein Modell an eine passende freie Wandstelle; liefert die Stelle oder null. */
    private int[] wallProp(String model, List<int[]> spots, long r2, Predicate<int[]> ok) {
        // Seeded start index with wrap-around: each spot is tried exactly once per call.
        for (int consumed = 0; consumed < spots.size(); consumed++) {
            int[] c = spots.get((consumed + bauten.rnd(spots.size(), seed, r2)) % spots.size());
            if (ok != null && !ok.test(c)) continue;
            if (!bauten.free(c[0], Y, c[1]) || bauten.near(c[0], Y, c[1]) || house.isolatesFor(c[0], Y, c[1])) continue;
            // Model footprint from house.cellsFor; an empty footprint is treated as just the spot
            // cell.
            List<int[]> cells = house.cellsFor(model, c[0], c[1], c[2]);
            if (cells.isEmpty()) cells = List.of(new int[] {c[0], c[1]});
            // vor jeder Zelle, die nicht selbst zum Modell gehört, muss Platz bleiben
            List<int[]> fronts = new ArrayList<>();
            boolean fok = true;
            for (int[] cc : cells) {
                // Front cell of each footprint cell, stepped by DA and DD for the spot direction
                // c[2]; fronts inside the footprint are not checked.
                int fx = cc[0] + V6Bauten.DA[c[2]], fz = cc[1] + V6Bauten.DD[c[2]];
                boolean own = false;
                for (int[] o : cells) if (o[0] == fx && o[1] == fz) own = true;
                if (!own) {
                    // A front cell must be free two high and untagged; all fronts are checked
                    // before deciding.
                    if (!bauten.free(fx, Y, fz) || !bauten.free(fx, Y + 1, fz) || bauten.tagAt(fx, Y, fz) != 0) fok = false;
                    fronts.add(new int[] {fx, fz});
                }
            }
            // The spot is rejected unless the low-item check and walkway check pass for the whole
            // footprint.
            if (!fok || !house.lowOkFor(model, Y, cells) || !house.keepsWayFor(Y, cells)) continue;
            if (house.propFrontFor(c[0], Y, c[1], model, c[2]) == null) continue;
            // Registers the footprint and reserves all front cells only after every check passed,
            // so a rejected spot leaves no reservations.
            house.lowAddFor(model, Y, cells);
            for (int[] f : fronts) house.keepFor(f[0], Y, f[1]);
            return c;
        }
        return null;
    }

    /** Setzt einen Vanilla-Block an eine freie Wandstelle; liefert die Stelle oder null. */
    private int[] vanillaAtWall(BlockState state, List<int[]> spots, long r2) {
        for (int k = 0; k < spots.size(); k++) {
            int[] c = spots.get((k + bauten.rnd(spots.size(), seed, r2)) % spots.size());
            // The spot cell itself is passed as the walkway keep list.
            if (free(c, List.of(new int[] {c[0], c[1]}))) { bauten.set(c[0], Y, c[1], state); return c; }
        }
        return null;
    }

    /** Ausguss als Kessel, leer bei cond == 1, sonst mit Wasser. */
    private void sink(List<int[]> spots, long r2) {
        // cond == 1 gives an empty cauldron; otherwise water level 1..3.
        vanillaAtWall(house.cond == 1 ? V6Bauten.b("cauldron")
                : V6Bauten.b("water_cauldron", "level", String.valueOf(1 + bauten.rnd(3, seed, r2))), spots, r2);
    }

    /** Heizkessel mit Rohr nach oben und unter der Decke an der Wand entlang; liefert die Stelle oder null. */
    private int[] boiler(int x0, int z0, int x1, int z1, List<int[]> spots, long r2) {
        for (int k = 0; k < spots.size(); k++) {
            int[] c = spots.get((k + bauten.rnd(spots.size(), seed, r2)) % spots.size());
            int cx = c[0], cz = c[1];
            int fx = cx + V6Bauten.DA[c[2]], fz = cz + V6Bauten.DD[c[2]];
            // Needs a free ceiling cell for the pipe, a two-high free front cell and a free wall
            // spot.
            if (!bauten.free(cx, Y + 2, cz) || !bauten.free(fx, Y, fz)
                    || !bauten.free(fx, Y + 1, fz) || !free(c, List.of(new int[] {cx, cz}))) continue;
            bauten.set(cx, Y, cz, V6Bauten.b("blast_furnace", "facing", bauten.dir(c[2]), "lit", "false"));
            house.keepFor(fx, Y, fz);
            bauten.set(cx, Y + 1, cz, V6Bauten.b(PIPE, "facing", "up"));
            // Rohr in die Richtung mit dem längeren Lauf
            int pd0 = (c[2] + 1) % 4, pl0 = pipeRun(cx, cz, c[2], pd0, x0, z0, x1, z1);
            int pd1 = (c[2] + 3) % 4, pl1 = pipeRun(cx, cz, c[2], pd1, x0, z0, x1, z1);
            int pd = pd0, pl = pl0;
            if (pl1 > pl0 || (pl1 == pl0 && bauten.chance(0.5, seed, r2, 1))) { pd = pd1; pl = pl1; }
            // The top segment points along the run, or up when no run fits.
            bauten.set(cx, Y + 2, cz, V6Bauten.b(PIPE, "facing", pl > 0 ? bauten.dir(pd) : "up"));
            for (int i = 1; i <= pl; i++)
                bauten.set(cx + V6Bauten.DA[pd] * i, Y + 2, cz + V6Bauten.DD[pd] * i, V6Bauten.b(PIPE, "facing", bauten.dir(pd)));
            return c;
        }
        return null;
    }

    /** Länge (bis 4) eines Rohrlaufs unter der Decke in Richtung d1, solange er frei im Raum und an der Wand liegt. */
    private int pipeRun(int cx, int cz, int dir, int d1, int x0, int z0, int x1, int z1) {
        int len = 0;
        for (int i = 1; i <= 4; i++) {
            int bx = cx + V6Bauten.DA[d1] * i, bz = cz + V6Bauten.DD[d1] * i;
            // A segment counts only inside the room, free at Y+2, and with the cellar wall
            // directly behind it (one step back along dir); the first failure ends the run, capped
            // at 4.
            if (bx >= x0 && bx <= x1 && bz >= z0 && bz <= z1 && bauten.free(bx, Y + 2, bz)
                    && bauten.get(bx - V6Bauten.DA[dir], Y + 2, bz - V6Bauten.DD[dir]) == wall) len = i;
            else break;
        }
        return len;
    }

    /** Wäscheleine aus Stolperdraht unter der Decke, von Wand zu Wand entlang der längeren Raumseite. */
    private void dryingLine(int x0, int z0, int x1, int z1, long r2) {
        // Runs along x when the x span is at least the z span; e.g. a 5×3 room gets a 5-block line
        // along x.
        boolean alongX = (x1 - x0) >= (z1 - z0);
        int len = alongX ? (x1 - x0 + 1) : (z1 - z0 + 1);
        if (len < 3) return;
        int fix0 = alongX ? z0 : x0, fix1 = alongX ? z1 : x1;
        for (int t = 0; t <= fix1 - fix0; t++) {
            // Tries each fixed row or column once, starting at a seeded one.
            int fix = fix0 + (t + bauten.rnd(fix1 - fix0 + 1, seed, r2)) % (fix1 - fix0 + 1);
            int a0 = alongX ? x0 : z0, a1 = alongX ? x1 : z1;
            int dx = alongX ? 3 : 0, dz2 = alongX ? 1 : 2;
            boolean pass = true;
            for (int a = a0; a <= a1; a++) {
                int px = alongX ? a : fix, pz = alongX ? fix : a;
                // The whole line at Y+2 must be free and untagged, so lamps or pipes already
                // placed block it.
                if (!bauten.free(px, Y + 2, pz) || bauten.tagAt(px, Y + 2, pz) != 0) { pass = false; break; }
            }
            if (!pass) continue;
            // an beiden Enden muss Wand sein
            int bx0 = alongX ? (a0 - 1) : fix, bz0 = alongX ? fix : (a0 - 1);
            int bx1 = alongX ? (a1 + 1) : fix, bz1 = alongX ? fix : (a1 + 1);
            // Both cells just beyond the line's ends must be the cellar wall state, so the hooks
            // hang on real walls.
            if (bauten.get(bx0, Y + 2, bz0) == wall && bauten.get(bx1, Y + 2, bz1) == wall) {
                for (int a = a0; a <= a1; a++) {
                    int px = alongX ? a : fix, pz = alongX ? fix : a;
                    // Ends get hooks facing dz2 at a0 and dx at a1; cells in between get tripwire
                    // connected along the line only.
                    if (a == a0 || a == a1) bauten.set(px, Y + 2, pz, V6Bauten.b("tripwire_hook",
                            "facing", bauten.dir(a == a0 ? dz2 : dx), "attached", "true", "powered", "false"));
                    else bauten.set(px, Y + 2, pz, V6Bauten.b("tripwire",
                            "attached", "true", "disarmed", "false", "powered", "false",
                            bauten.dir(dx), "true", bauten.dir(dz2), "true",
                            bauten.dir(alongX ? 0 : 3), "false", bauten.dir(alongX ? 2 : 1), "false"));
                }
                return;
            }
        }
    }

    /** Hängende Laterne möglichst nahe der Raummitte. */
    private void lamp(int x0, int z0, int x1, int z1) {
        // Example: a room x 0..4, z 0..2 has centre (2, 1); rings grow by Chebyshev distance up to
        // the larger span.
        int cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
        for (int pass = 0; pass < 2; pass++)
            for (int ring = 0; ring <= Math.max(x1 - x0, z1 - z0); ring++)
                for (int z = cz - ring; z <= cz + ring; z++)
                    for (int x = cx - ring; x <= cx + ring; x++) {
                        // Only cells on the current ring and inside the room are considered.
                        if (Math.max(Math.abs(x - cx), Math.abs(z - cz)) != ring || x < x0 || x > x1 || z < z0 || z > z1) continue;
                        // im ersten Durchgang nur, wenn auch darunter frei ist
                        if (bauten.free(x, Y + 2, z) && bauten.tagAt(x, Y + 2, z) == 0 && bauten.get(x, Y + 3, z) != null
                                && (pass == 1 || bauten.free(x, Y + 1, z))) {
                            bauten.set(x, Y + 2, z, V6Bauten.b("lantern", "hanging", "true"));
                            return;
                        }
                    }
    }

    /** Lattentür, ersatzweise Fichtentür. */
    private static String slatDoor() {
        // Checks the door id through V6Bauten.b and returns a door id string, not a state.
        return V6Bauten.b(SLATDOOR) != null ? SLATDOOR : "spruce_door";
    }

    /** Lattenwand, ersatzweise Fichtenzaun. */
    private static BlockState slatWall(String[] props) {
        // The same props are passed to the fallback fence.
        BlockState w = V6Bauten.b(FENCE, props);
        return w != null ? w : V6Bauten.b("spruce_fence", props);
    }

    private void fence(int x, int y, int z) {
        // Placed without properties first; connectFences() replaces it with the connected state.
        bauten.set(x, y, z, slatWall(new String[0]));
        // Records y as well as x and z, since walls are three blocks high.
        fences.add(new int[] {x, y, z});
    }

    /** Verbindet die Lattenwände mit benachbarten Lattenwänden, Lattentüren, Mauern und festen Blöcken. */
    private void connectFences() {
        // Keys of all recorded slat walls, so neighbour checks do not depend on reading back block
        // states.
        HashSet<Long> fset = new HashSet<>();
        for (int[] f : fences) fset.add(key(f[0], f[1], f[2]));
        for (int[] f : fences) {
            // Tag 1 cells are skipped here and are also not counted as connecting neighbours
            // below.
            if (bauten.tagAt(f[0], f[1], f[2]) == 1) continue; // überbaute Stelle bleibt unverändert
            // Ten entries: four direction-name/boolean pairs, then waterlogged = false.
            String[] props = new String[10];
            for (int d = 0; d < 4; d++) {
                int nx = f[0] + V6Bauten.DA[d], nz = f[2] + V6Bauten.DD[d];
                boolean c = fset.contains(key(nx, f[1], nz)) && bauten.tagAt(nx, f[1], nz) != 1;
                BlockState nb = bauten.get(nx, f[1], nz);
                // A slat door counts as a connection only for directions d whose DA entry is
                // nonzero.
                boolean door = nb != null && SLATDOOR.equals(V6Bauten.idOf(nb)) && V6Bauten.DA[d] != 0;
                boolean conn = c || door || (nb != null && (nb == wall || SOLID.contains(V6Bauten.idOf(nb))));
                props[2 * d] = bauten.dir(d);
                props[2 * d + 1] = conn ? "true" : "false";
            }
            props[8] = "waterlogged";
            props[9] = "false";
            bauten.set(f[0], f[1], f[2], slatWall(props));
        }
    }

    /**
     * Offsets each coordinate by 64 and packs x at bit 40, y at bit 20 and z in the low bits; (0,
     * -3, 5) becomes (64 << 40) | (61 << 20) | 69.
     */
    private static long key(int x, int y, int z) {
        return ((long) (x + 64) << 40) | ((long) (y + 64) << 20) | (z + 64);
    }

}
