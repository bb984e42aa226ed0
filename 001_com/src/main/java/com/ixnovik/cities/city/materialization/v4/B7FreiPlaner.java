/*
 * Plans how the open ground of one 16×16 chunk is surfaced and furnished, working on flat arrays
 * over a 22×22 grid that adds a 3-cell margin on each side. The caller fills the public input
 * arrays (cell type, ground height, ground kind and per-cell flags), sets L, bx, bz, role and
 * seed, and then calls plane. plane runs a fixed sequence of phases: analysis, zone surfaces,
 * courtyard ground, fields, rail strips, scenes, clothesline, shrubs and a tree, trash, roadside
 * litter and plants. Each phase appends Setzen records and marks cells in the shared used and
 * block arrays, so later phases avoid those cells. Every random choice hashes seed, world
 * coordinates and a salt, so equal inputs always give equal output.
 */
package com.ixnovik.cities.city.materialization.v4;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * B7-FreiPlaner – plant die Freiflächen eines Chunks (16×16 plus 3er-Rand):
 * Bodenbeläge, Vegetation, Szenen, Wäscheleinen, Bäume und Müll.
 *
 * Eingang: erkundete Zellen im 16×16-Chunk plus 3er-Rand.
 * Ausgang: Liste von Platzierungen (Welt-Koordinaten, Block-ID, States, Art).
 */
public final class B7FreiPlaner {

    /**
     * The grid spans local coordinates -3..18 on both axes, and idx stores a cell at (x+M) +
     * (z+M)*S. For example, chunk cell (0,0) maps to 3 + 3*22 = 69.
     */
    public static final int M = 3, N = 16, S = N + 2 * M;   // 22
    // Zonentypen (Chunk-Erkunder)
    public static final byte NONE = 0, STRASSE = 1, GEHWEG = 2, PLATZ = 3, PARKPLATZ = 4,
            ZUFAHRT = 5, FUSSWEG = 6, GRUEN = 7, BRACHE = 8, HOF = 9, TPLHOF = 10, SPIEL = 11, WASSER = 12;
    /**
     * The index of each name equals the byte value of its type constant, so TYPNAME[typ] names a
     * cell's type and zellen gets one counter per type.
     */
    public static final String[] TYPNAME = {"keine", "strasse", "gehweg", "platz", "parkplatz",
            "zufahrt", "fussweg", "gruen", "brache", "hof", "vorlagenhof", "spiel", "wasser"};
    // Bodenarten der Karte
    public static final byte B_NONE = 0, B_NATUR = 1, B_ERDE = 2, B_FEST = 3, B_KIES = 4,
            B_SAND = 5, B_HALB = 6, B_BAHN = 7;
    // Rollen (Werte von role)
    public static final int PINE = 0, SNOW = 1, BURNT = 2, DESERT = 3, RADIO = 4;
    // Arten einer Platzierung
    public static final byte A_BODEN = 0, A_PFLANZE = 1, A_BUSCH = 2, A_MUELL = 3,
            A_OBJEKT = 4, A_LEINE = 5, A_BAUM = 6, A_ERSATZ = 7, A_DECAL = 8;
    /**
     * The index of each name equals the A_* value, so gesetzt[art] and ARTNAME[art] line up.
     */
    public static final String[] ARTNAME = {"boden", "pflanze", "busch", "muell", "objekt", "leine", "baum", "ersatz", "decal"};

    /**
     * A direction d indexes DX, DZ and FACING together: 0 is north (z-1), 1 east, 2 south and 3
     * west. Throughout the code, d+2&3 is the opposite direction, d+1&3 turns clockwise and d+3&3
     * turns counterclockwise.
     */
    static final int[] DX = {0, 1, 0, -1};
    static final int[] DZ = {-1, 0, 1, 0};
    static final String[] FACING = {"north", "east", "south", "west"};

    static final int MAX_BODEN = 150, MAX_PFLANZE = 200, MAX_MUELL = 26, MAX_SZENEN = 4, MAX_BEHAELTER = 3;

    // Grundstücksarten
    public static final byte LOT_KEIN = 0, LOT_WOHNEN = 1, LOT_GEWERBE = 2, LOT_INDUSTRIE = 3, LOT_LAND = 4;
    // Freiflächenzonen
    public static final byte Z_NONE = 0, Z_VORGARTEN = 1, Z_WOHNHOF = 2, Z_GARTEN = 3, Z_VORPLATZ = 4,
            Z_PARKPLATZ = 5, Z_GEWERBEHOF = 6, Z_WERKHOF = 7, Z_HOFPLATZ = 8, Z_BRACHE = 9, Z_VORLAGE = 10;
    /**
     * Indexed by the Z_* zone value. zonen uses the same indices to count the cells of each zone.
     */
    public static final String[] ZONENAME = {"-", "vorgarten", "wohnhof", "garten", "vorplatz", "parkplatz_lot",
            "gewerbehof", "werkhof", "hofplatz", "brache_lot", "vorlage_natur"};
    // Belagsmaterialien
    static final byte M_NONE = -1, M_PFLASTER = 0, M_PLATTEN = 1, M_ASPHALT = 2, M_BETON = 3, M_KIES = 4,
            M_ERDE = 5, M_GRAS = 6, M_GARTEN = 7, M_PFAD = 8;
    /**
     * Filled by oberflaeche, one count per zone. Index 0 (no zone) is never incremented.
     */
    public final int[] zonen = new int[ZONENAME.length];

    /** Eine Platzierung. Koordinaten sind absolute Welt-Koordinaten. */
    public static final class Setzen {
        public final int x, y, z;
        public final String id, props;
        public final byte art;
        /**
         * Type of the source cell, copied in at creation so that toString and consumers can tell
         * where a placement came from.
         */
        public final byte typ;
        Setzen(int x, int y, int z, String id, String props, byte art, byte typ) {
            this.x = x; this.y = y; this.z = z; this.id = id; this.props = props; this.art = art; this.typ = typ;
        }
        @Override public String toString() {
            // Block states are printed in brackets only when props is non-empty.
            return x + " " + y + " " + z + " " + id + (props.isEmpty() ? "" : "[" + props + "]")
                    + " " + ARTNAME[art] + " " + TYPNAME[typ];
        }
    }

    // Eingabe
    public final byte[] typ = new byte[S * S];
    /**
     * Ground height per cell. Integer.MIN_VALUE, set in the constructor, marks an unknown height,
     * and boden(i) rejects such cells.
     */
    public final int[] gy = new int[S * S];
    /**
     * Ground kind (B_*) per cell. Phases overwrite it when they lay new material, so later phases
     * see the ground that now lies there.
     */
    public final byte[] boden = new byte[S * S];
    public final boolean[] offen = new boolean[S * S];
    public final boolean[] belegt = new boolean[S * S];
    public final boolean[] pflanze = new boolean[S * S];
    public final boolean[] wand = new boolean[S * S];
    public final boolean[] hoch = new boolean[S * S];
    /** Prüft, ob eine Block-ID verfügbar ist; fehlende IDs werden nicht gesetzt. */
    public Predicate<String> vorhanden = id -> true;
    /**
     * Door cells. vorbereiten turns them into the tuerDist distance map that keeps objects and
     * bare ground away from doors.
     */
    public final boolean[] tuer = new boolean[S * S];
    public final boolean[] bekannt = new boolean[S * S];
    public final boolean[] vorlage = new boolean[S * S];
    /**
     * Cells that must stay clear. pflanzeOk and objektOk reject them, and oberflaeche marks them
     * as bare.
     */
    public final boolean[] frei = new boolean[S * S];
    /** Unsichere Zellen; in ihrer Nähe werden keine Objekte gesetzt. */
    public final boolean[] unsicher = new boolean[S * S];
    /**
     * Lot kind per cell. zoneVon switches on its numeric value 1..4, which matches
     * LOT_WOHNEN..LOT_LAND.
     */
    public final byte[] lotArt = new byte[S * S];
    /**
     * Marks cells on the front side of a lot. zoneVon uses it to split front yards and forecourts
     * from rear yards.
     */
    public final boolean[] vorne = new boolean[S * S];
    public final boolean[] natur = new boolean[S * S];
    public final boolean[] laub = new boolean[S * S];
    /**
     * bahnRot selects the red terracotta variants. bahnFleck marks patch cells that can join the
     * rail mask when rail ground lies on both sides of them.
     */
    public final boolean[] bahnRot = new boolean[S * S];
    public final boolean[] bahnFleck = new boolean[S * S];
    /** Ackerart der Zelle, 0 = kein Acker. */
    public final byte[] acker = new byte[S * S];
    /** Feldfrucht der Zelle (Block-ID). */
    public final String[] frucht = new String[S * S];
    /** Grabenzellen; grabenY ist ihre Sohlenhöhe. */
    public final boolean[] graben = new boolean[S * S];
    public final int[] grabenY = new int[S * S];
    public final boolean[] nass = new boolean[S * S];
    /**
     * Loose ground kind, which hofboden and bodenErsatz rewrite. Kind 1 cells are grouped as
     * paths, and kinds 2..4 are smoothed against their neighbours.
     */
    public final byte[] lose = new byte[S * S];            // 0 fest, 1 Pfad, 2 Erde, 3 Gras, 4 Kies
    /**
     * hofboden's boden(i) accepts ground at heights L-1 and L. The clothesline hangs at L+3.
     */
    public int L;              // Bodenhöhe
    /**
     * World coordinates of local cell (0,0). wx and wz add the local offset, so margin cells get
     * the same random values that the neighbouring chunk sees for them.
     */
    public int bx, bz;
    /**
     * Compared only by number. Roles 2 and 3 switch many choices to dry ground such as coarse dirt
     * and dry grass, and role 3 alone uses sand and sandstone.
     */
    public int role;           // Rolle, siehe PINE … RADIO
    /**
     * Combined into every rnd call. Changing it reshuffles all decisions while the layout inputs
     * stay fixed.
     */
    public long seed;

    /**
     * Instance field initializers run before this body, so mat, declared further down, already
     * exists here. Filling it with -1 means no material is chosen (M_NONE).
     */
    public B7FreiPlaner() {
        Arrays.fill(gy, Integer.MIN_VALUE);
        Arrays.fill(grabenY, Integer.MIN_VALUE);
        Arrays.fill(mat, (byte) -1);
    }

    /**
     * Does no range check, so callers test the local coordinates first, or use step, which returns
     * -1 outside the grid.
     */
    public static int idx(int x, int z) { return (x + M) + (z + M) * S; }
    /**
     * Inverse of idx. For i = 69, 69 % 22 = 3 gives x 0, and 69 / 22 = 3 gives z 0.
     */
    static int lx(int i) { return i % S - M; }
    static int lz(int i) { return i / S - M; }
    /** Liegt die Zelle im eigentlichen Chunk (ohne Rand)? */
    static boolean inChunk(int i) { int x = lx(i), z = lz(i); return x >= 0 && x < N && z >= 0 && z < N; }
    /**
     * Moves n cells in direction d and returns -1 once the result leaves the 22×22 grid. Callers
     * rely on that by testing n >= 0. Example: step(idx(0,0), 0, 1) gives idx(0,-1) = 3 + 2*22 =
     * 47.
     */
    static int step(int i, int d, int n) {
        int x = lx(i) + DX[d] * n, z = lz(i) + DZ[d] * n;
        if (x < -M || x >= N + M || z < -M || z >= N + M) return -1;
        return idx(x, z);
    }
    int wx(int i) { return bx + lx(i); }
    int wz(int i) { return bz + lz(i); }

    // ========= deterministischer Zufall =========
    static long mix(long a, long b) {
        // Combines two longs by multiplying each with a large odd constant and xoring, then runs
        // xor-shift and multiply rounds, so that neighbouring inputs give unrelated 64-bit
        // outputs.
        long h = (a * 0x9E3779B97F4A7C15L) ^ (b * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 30; h *= 0xBF58476D1CE4E5B9L; h ^= h >>> 27; h *= 0x94D049BB133111EBL; h ^= h >>> 31;
        return h;
    }
    double rnd(int x, int z, int salt) {
        // Hashes seed, world x, z and salt. Keeping the top 53 bits and scaling by 2^-53 gives a
        // double in [0,1). Callers use a distinct salt per decision, so two choices on the same
        // cell do not move together.
        return (mix(mix(seed ^ 0x6A09E667F3BCC909L, x * 341873128712L + z * 132897987541L), salt) >>> 11) * 0x1.0p-53;
    }
    /**
     * Works on world coordinates, not grid indices, so a margin cell draws the same value as the
     * same cell inside the neighbouring chunk.
     */
    double rnd(int i, int salt) { return rnd(wx(i), wz(i), salt); }
    /** Geglättetes Wertrauschen auf einem Gitter der Weite grid. */
    double patch(int x, int z, int grid, int salt) {
        // floorDiv keeps lattice cells consistent for negative coordinates. For example, x = -1
        // with grid 4 gives gx = -1 and fx = 0.75.
        int gx = Math.floorDiv(x, grid), gz = Math.floorDiv(z, grid);
        double fx = (x - (double) gx * grid) / grid, fz = (z - (double) gz * grid) / grid;
        // The smoothstep f²(3-2f) flattens the blend at the lattice points. For x = 5 and grid 4,
        // fx = 0.25 becomes 0.0625 * 2.5 = 0.15625. The four corner values are blended bilinearly,
        // so the result stays in [0,1).
        fx = fx * fx * (3 - 2 * fx); fz = fz * fz * (3 - 2 * fz);
        return (rnd(gx, gz, salt) * (1 - fx) + rnd(gx + 1, gz, salt) * fx) * (1 - fz)
                + (rnd(gx, gz + 1, salt) * (1 - fx) + rnd(gx + 1, gz + 1, salt) * fx) * fz;
    }

    // ========= Gitter-Helfer =========
    /** Liegt der Boden auf Bodenhöhe oder einen Block darunter? */
    boolean boden(int i) { return gy[i] != Integer.MIN_VALUE && (gy[i] >= L - 1) && (gy[i] <= L); }

    /** begehbar: Boden, offen, nicht belegt oder versperrt. Wasser ist keine Nutzfläche. */
    boolean begehbar(int i) {
        // The i >= 0 test comes first so that the -1 returned by step reads as not walkable. block
        // holds cells taken by placed objects, so each blocking placement changes this answer for
        // later checks.
        return i >= 0 && bekannt[i] && offen[i] && !wand[i] && !belegt[i]
                && !block[i] && boden(i) && typ[i] != NONE
                && typ[i] != WASSER;
    }
    /** Objektplatz: begehbar, frei, abseits von Türen und unsicheren Zellen, nicht im Vorlagenhof. */
    boolean objektOk(int i) {
        // Requires a cell inside the chunk proper, at Chebyshev distance of at least 3 from doors
        // and unsafe cells, and on ground other than half-height, sand or none. used[i] makes any
        // earlier placement rule the cell out.
        return i >= 0 && inChunk(i) && begehbar(i) && !pflanze[i] && !used[i] && !frei[i]
                && tuerDist[i] > 2 && unsDist[i] > 2 && boden[i] != B_HALB && boden[i] != B_SAND
                && boden[i] != B_NONE && !vorlageTabu(i);
    }

    /** Platz für flachen Kram. */
    boolean flachOk(int i) { return pflanzeOk(i) && tuerDist[i] > 2 && unsDist[i] > 2 && typ[i] != STRASSE; }
    /** Platz für Pflanzen. */
    boolean pflanzeOk(int i) {
        // tuerDist[i] > 0 excludes only the door cell itself, so plants may grow right next to
        // doors, whereas flachOk and objektOk keep two cells clear.
        return i >= 0 && inChunk(i) && bekannt[i] && offen[i] && !wand[i] && !belegt[i]
                && !block[i] && !used[i] && !pflanze[i] && boden(i)
                && boden[i] != B_HALB && boden[i] != B_NONE && !frei[i]
                && tuerDist[i] > 0 && typ[i] != NONE && typ[i] != WASSER
                && typ[i] != SPIEL;
    }

    boolean vorlageTabu(int i) { return typ[i] == TPLHOF; }

    /** Orthogonale Nachbarn mit Wand, Bit = DX/DZ-Richtung. */
    int wandMaske(int i) {
        // Bit d is set when the neighbour in direction d is a known wall. Unknown cells never
        // count. Example: walls to the north and south give 0b0101.
        int m = 0;
        for (int d = 0; d < 4; d++) {
            int n = step(i, d, 1);
            if (n >= 0 && bekannt[n] && wand[n]) m |= 1 << d;
        }
        return m;
    }
    int wandZahl(int i) { return Integer.bitCount(wandMaske(i)); }

    // ========= Phase 1: Analyse =========
    public final int[] zellen = new int[TYPNAME.length];
    /**
     * One counter per placement kind. setze increments it, and so do the phases that add records
     * directly.
     */
    public final int[] gesetzt = new int[ARTNAME.length];
    /**
     * Running totals that cap the phases: boden_n at 150 in bodenFuer and pflanzen, pflanze_n at
     * 200 in pflanzen, muell_n at 26 in muell, szenen_n at 4 in szenen and behaelter_n at 3 in
     * szene.
     */
    int boden_n, pflanze_n, muell_n, szenen_n, behaelter_n;
    /** Von Objekten versperrte Zellen. */
    final boolean[] block = new boolean[S * S];
    /**
     * Set for every cell that received something. block is additionally set when the object blocks
     * movement, which is what begehbar checks.
     */
    final boolean[] used = new boolean[S * S];
    /**
     * Chebyshev distances from dist: 0 on a source cell, up to 8 nearby, and 9 when no source lies
     * within 8 cells.
     */
    final int[] tuerDist = new int[S * S];
    final int[] unsDist = new int[S * S];
    final int[] wandDist = new int[S * S];
    /**
     * Number of the connected walkable region each cell belongs to, starting at 1. 0 means not
     * walkable.
     */
    final int[] label = new int[S * S];
    /** Freiflächenzone je Zelle (Z_*). */
    final byte[] zone = new byte[S * S];
    /**
     * Final surface material chosen by oberflaeche for zone cells. pflanzen uses it to pick growth
     * chances.
     */
    final byte[] mat = new byte[S * S];
    /**
     * Whether the ground accepts plants. vorbereiten seeds it from B_ERDE, and the surface and
     * ground-replacement steps update it.
     */
    final boolean[] pflanzbar = new boolean[S * S];
    /**
     * Zone cells that stay bare because they lie near a door or are free. pflanzen skips them.
     */
    final boolean[] kahl = new boolean[S * S];
    /**
     * Zone cells whose hard material came out as a soil block, which happens through the blanker
     * branch of materialBlock. pflanzen gives them a 0.85 growth chance.
     */
    final boolean[] loch = new boolean[S * S];
    /**
     * Decay value in [0,1] per zone cell. It drives which block materialBlock picks and how much
     * grows on hard ground.
     */
    final double[] verfall = new double[S * S];
    /**
     * Rail ground plus the patch cells that bridge it, built once in vorbereiten.
     */
    final boolean[] bahnMaske = new boolean[S * S];
    /**
     * Surface records from oberflaeche and bodenFuer. plane puts them ahead of all other records,
     * so ground is listed before anything placed on it.
     */
    final List<Setzen> bodenListe = new ArrayList<>();

    /**
     * Runs once at the start of plane. The door, unsafe and wall distance maps must exist before
     * any placement rules read them. zellen counts only known, open cells inside the chunk at
     * ground level.
     */
    void vorbereiten() {
        dist(tuer, tuerDist);
        dist(unsicher, unsDist);
        dist(wand, wandDist);
        for (int i = 0; i < S * S; i++) pflanzbar[i] = boden[i] == B_ERDE;
        for (int i = 0; i < S * S; i++)
            if (inChunk(i) && bekannt[i] && offen[i] && boden(i)) zellen[typ[i]]++;
        bahnMaskeBauen();
        beschriften();
    }

    /**
     * Brute force: each source cell stamps the Chebyshev distance into a 17×17 window around
     * itself, and ziel keeps the minimum. Example: a door at (5,5) gives cell (7,4) the value
     * max(2,1) = 2.
     */
    static void dist(boolean[] quelle, int[] ziel) {
        Arrays.fill(ziel, 9);
        for (int i = 0; i < S * S; i++) {
            if (!quelle[i]) continue;
            int lx = lx(i), lz = lz(i);
            for (int dz = -8; dz <= 8; dz++) for (int dx = -8; dx <= 8; dx++) {
                int x = lx + dx, z = lz + dz;
                if (x < -M || x >= N + M || z < -M || z >= N + M) continue;
                int j = idx(x, z), d = Math.max(Math.abs(dx), Math.abs(dz));
                if (d < ziel[j]) ziel[j] = d;
            }
        }
    }

    /**
     * Flood-fills the 4-connected walkable cells breadth-first, numbering regions in index order.
     * Every placement that sets block calls this again, because blocking changes begehbar.
     */
    void beschriften() {
        Arrays.fill(label, 0);
        int nr = 0;
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int i = 0; i < S * S; i++) {
            if (label[i] != 0 || !begehbar(i)) continue;
            nr++; label[i] = nr; q.add(i);
            while (!q.isEmpty()) {
                int c = q.poll();
                for (int d = 0; d < 4; d++) {
                    int n = step(c, d, 1);
                    if (n >= 0 && label[n] == 0 && begehbar(n)) { label[n] = nr; q.add(n); }
                }
            }
        }
    }

    /** Bleiben die begehbaren Nachbarn der Zellen ohne sie verbunden (Suche im Umkreis von 3)? */
    boolean zusammenhang(int[] cells) {
        // Collects the walkable 4-neighbours of the given cells, then searches from the first of
        // them while treating the given cells as blocked. The search stays within their bounding
        // box grown by 3. If any neighbour is not reached, blocking the cells would cut a path. A
        // detour longer than that box therefore also counts as a cut.
        boolean[] frisch = new boolean[S * S];
        for (int c : cells) frisch[c] = true;
        List<Integer> anwohner = new ArrayList<>();
        for (int c : cells) for (int d = 0; d < 4; d++) {
            int n = step(c, d, 1);
            if (n >= 0 && !frisch[n] && begehbar(n) && !anwohner.contains(n)) anwohner.add(n);
        }
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (int c : cells) { minX = Math.min(minX, lx(c)); maxX = Math.max(maxX, lx(c)); minZ = Math.min(minZ, lz(c)); maxZ = Math.max(maxZ, lz(c)); }
        minX -= 3; maxX += 3; minZ -= 3; maxZ += 3;
        // With zero or one neighbour there is nothing that could be disconnected.
        if (anwohner.size() <= 1) return true;
        int start = anwohner.get(0);
        boolean[] seen = new boolean[S * S];
        ArrayDeque<Integer> q = new ArrayDeque<>(); seen[start] = true; q.add(start);
        while (!q.isEmpty()) {
            int c = q.poll();
            for (int d = 0; d < 4; d++) {
                int n = step(c, d, 1);
                if (n < 0 || seen[n] || frisch[n] || !begehbar(n)) continue;
                int x = lx(n), z = lz(n);
                // Limits the search to the grown box, so a single blocker in a one-wide corridor
                // fails unless a loop of walkable cells closes within 3 cells.
                if (x < minX || x > maxX || z < minZ || z > maxZ) continue;
                seen[n] = true; q.add(n);
            }
        }
        for (int n : anwohner) if (!seen[n]) return false;
        return true;
    }

    /** Zwei Zellen in Blickrichtung frei. */
    boolean vorneFrei(int i, int blick) {
        // Checks the two cells in the facing direction, so that an object against a wall keeps an
        // approach path free of doors, used cells and non-walkable cells.
        for (int s = 1; s <= 2; s++) {
            int q = step(i, blick, s);
            if (q < 0 || !begehbar(q) || used[q] || tuer[q]) return false;
        }
        return true;
    }

    /**
     * dy is added to the ground height, so 1 places on top of the ground and 2 places the upper
     * half of a two-block plant.
     */
    void setze(int i, int dy, String id, String props, byte art) {
        out.add(new Setzen(wx(i), gy[i] + dy, wz(i), id, props, art, typ[i]));
        gesetzt[art]++;
    }

    /**
     * Every placement marks the cell as used. Only blocking ones also set block, which removes the
     * cell from begehbar.
     */
    void belege(int i, boolean blockiere) {
        used[i] = true;
        if (blockiere) block[i] = true;
    }

    // ========= Hauptlauf =========
    public final List<Setzen> out = new ArrayList<>();

    /**
     * The phase order matters. oberflaeche fills zone, mat and boden, which hofboden's hofOk
     * depends on. verwildern claims field cells before any decoration. Earlier phases take cells
     * and the shared caps first. The ground records are then moved in front of the rest.
     */
    public List<Setzen> plane() {
        vorbereiten();
        oberflaeche();
        hofboden();
        verwildern();
        bahn();
        szenen();
        leine();
        baeume();
        muell();
        strassenrand();
        pflanzen();
        List<Setzen> gesamt = new ArrayList<>(bodenListe);
        gesamt.addAll(out);
        out.clear(); out.addAll(gesamt);
        return out;
    }

    // ========= Phase 2: Oberfläche zonenweise =========

    /** Zone einer Naturboden-Zelle nach Typ und Grundstücksart. */
    byte zoneVon(int i) {
        // Only natural ground at level, known, not wall, ditch or wet, gets a zone. The returned
        // numbers are the Z_* values, for example 10 is Z_VORLAGE and 3 is Z_GARTEN.
        if (!inChunk(i) || !bekannt[i] || wand[i] || boden[i] != B_NATUR || !boden(i) || graben[i] || nass[i]) return 0;
        if (typ[i] == TPLHOF) return 10;
        if (typ[i] == GRUEN) return 3;
        if (typ[i] == BRACHE) return 9;
        if (typ[i] != HOF) return 0;
        // For a courtyard cell with lotArt 2, the cell becomes 4 (forecourt) when it is in front
        // and at most 2 cells from a wall. At wall distance 3 it becomes 5 (parking), and behind
        // it becomes 6. Lot kinds other than 1..4 fall to zone 9.
        switch (lotArt[i]) {
            case 1: return vorne[i] ? (byte) 1 : (wandDist[i] <= 2 ? (byte) 2 : (byte) 3);
            case 2: return vorne[i] ? (wandDist[i] <= 2 ? (byte) 4 : (byte) 5) : (byte) 6;
            case 3: return (vorne[i] && wandDist[i] >= 3) ? (byte) 5 : (byte) 7;
            case 4: return 8;
            default: return 9;
        }
    }

    /** Hauptmaterialien einer Zone als (Material, Gewicht)-Paare. */
    static int[] haupt(byte zn) {
        // Material and weight alternate in the array, and every listed zone's weights sum to 100.
        // Zone 0 yields an empty array, but oberflaeche never draws for zone 0.
        return switch (zn) {
            case 1 -> new int[]{M_GRAS, 80, M_GARTEN, 20};
            case 2 -> new int[]{M_PLATTEN, 45, M_PFLASTER, 35, M_KIES, 20};
            case 3 -> new int[]{M_GRAS, 75, M_GARTEN, 25};
            case 4 -> new int[]{M_PFLASTER, 55, M_PLATTEN, 45};
            case 5 -> new int[]{M_ASPHALT, 100};
            case 6 -> new int[]{M_PFLASTER, 40, M_ASPHALT, 35, M_PLATTEN, 25};
            case 7 -> new int[]{M_ASPHALT, 40, M_BETON, 30, M_KIES, 30};
            case 8 -> new int[]{M_KIES, 50, M_ERDE, 50};
            case 9 -> new int[]{M_ERDE, 55, M_KIES, 45};
            case 10 -> new int[]{M_GRAS, 70, M_GARTEN, 30};
            default -> new int[]{};
        };
    }
    /** Nebenmaterialien einer Zone als (Material, Gewicht)-Paare. */
    static int[] neben(byte zn) {
        return switch (zn) {
            case 1 -> new int[]{M_KIES, 45, M_ERDE, 55};
            case 2 -> new int[]{M_GRAS, 50, M_ERDE, 30, M_GARTEN, 20};
            case 3 -> new int[]{M_ERDE, 65, M_KIES, 35};
            case 4 -> new int[]{M_KIES, 50, M_ERDE, 30, M_GRAS, 20};
            case 5 -> new int[]{M_KIES, 70, M_ERDE, 30};
            case 6 -> new int[]{M_KIES, 45, M_ERDE, 35, M_GRAS, 20};
            case 7 -> new int[]{M_KIES, 40, M_ERDE, 45, M_GRAS, 15};
            case 8 -> new int[]{M_GRAS, 70, M_PFLASTER, 30};
            case 9 -> new int[]{M_GRAS, 60, M_PFLASTER, 40};
            case 10 -> new int[]{M_ERDE, 100};
            default -> new int[]{};
        };
    }
    /**
     * Secondary materials take over where the blended noise u exceeds 1 minus this value. For
     * example, zone 9 switches where u > 0.65.
     */
    static double nebenAnteil(byte zn) {
        return switch (zn) {
            case 1 -> .15; case 2 -> .30; case 3, 10 -> .20; case 4, 5 -> .10;
            case 6 -> .22; case 7 -> .25; case 8 -> .30; case 9 -> .35; default -> 0;
        };
    }
    /**
     * Material of the one-cell strip along walls. Garden-like zones get garden soil, yards and
     * waste lots grass, and the rest plain soil.
     */
    static byte randStreifen(byte zn) {
        return switch (zn) { case 1, 2, 3, 10 -> M_GARTEN; case 8, 9 -> M_GRAS; default -> M_ERDE; };
    }

    /** Großflächiger Fleckwert auf einem verrauscht versetzten Raster. */
    double fleck(int x, int z, int gr, int salt) {
        // (p - 0.5) * 5 lies in [-2.5, 2.5), so the rounded offsets range from -2 to 2. Jittering
        // the lookup position makes the edges of the gr-sized blocks ragged.
        int ox = (int) Math.round((patch(x, z, 4, salt) - .5) * 5);
        int oz = (int) Math.round((patch(x, z, 4, salt + 1) - .5) * 5);
        return rnd(Math.floorDiv(x + ox, gr), Math.floorDiv(z + oz, gr), salt + 2);
    }

    /** Gewichteter Materialwurf. */
    static byte zieh(int[] arten, double r) {
        // Scales r in [0,1) by the total weight and subtracts weights in order until the remainder
        // turns negative. Example: {GRAS 80, GARTEN 20} with r = 0.85 gives v = 85, then 85-80 =
        // 5, then 5-20 < 0, so GARTEN. The last material is only a fallback, and the table must
        // not be empty.
        int tot = 0;
        for (int k = 1; k < arten.length; k += 2) tot += arten[k];
        double v = r * tot;
        for (int k = 0; k < arten.length; k += 2) if ((v -= arten[k + 1]) < 0) return (byte) arten[k];
        return (byte) arten[arten.length - 2];
    }

    /**
     * Same weighted draw as zieh, over alternating id and weight strings. The weights are parsed
     * on every call.
     */
    static String wahl(double r, String... gewichtet) {
        int tot = 0;
        for (int k = 1; k < gewichtet.length; k += 2) tot += Integer.parseInt(gewichtet[k]);
        double v = r * tot;
        for (int k = 0; k < gewichtet.length; k += 2) if ((v -= Integer.parseInt(gewichtet[k + 1])) < 0) return gewichtet[k];
        return gewichtet[gewichtet.length - 2];
    }

    /**
     * Three passes per zone cell: choose a material, smooth isolated cells, then clear around
     * doors. After that, decay is computed from the distance to the material edge, and a block is
     * chosen and recorded.
     */
    void oberflaeche() {
        for (int i = 0; i < S * S; i++) {
            zone[i] = zoneVon(i);
            if (zone[i] != 0) zonen[zone[i]]++;
        }
        byte[] ziel = new byte[S * S];
        Arrays.fill(ziel, (byte) -1);
        for (int i = 0; i < S * S; i++) {
            byte z = zone[i];
            if (z == 0) continue;
            int x = wx(i), q = wz(i);
            // The main material comes from coarse noise on a 40-cell grid, so large areas share
            // one material. The salt includes the zone, so adjacent zones are drawn independently.
            byte a = zieh(haupt(z), patch(x, q, 40, 1600 + z));
            // Mixes a 10-cell and a 4-cell noise, so the secondary material forms medium patches
            // with ragged borders.
            double u = .6 * patch(x, q, 10, 1630 + z) + .4 * patch(x, q, 4, 1631 + z);
            if (u > 1 - nebenAnteil(z)) a = zieh(neben(z), patch(x, q, 23, 1640 + z));
            // Along walls, roughly where a 3-cell noise is below 0.35, the zone's edge-strip
            // material replaces the chosen one, which gives broken rather than continuous strips.
            if (wandDist[i] == 1 && patch(x, q, 3, 1650) < .35) a = randStreifen(z);
            // Geschlossene Zellen bekommen keinen Grünbelag.
            if (!offen[i] && (a == M_GRAS || a == M_GARTEN)) a = M_KIES;
            ziel[i] = a;
        }
        // Vereinzelte Materialzellen an die Mehrheit der Nachbarn angleichen.
        for (int pass = 0; pass < 2; pass++) {
            // Each pass reads from ziel and writes to a clone, so every cell sees the previous
            // pass's values. A cell with no orthogonal match or fewer than two matching neighbours
            // takes the most frequent neighbour material, provided at least 3 neighbours share it.
            // Ties go to the lower material number.
            byte[] nxt = ziel.clone();
            for (int i = 0; i < S * S; i++) {
                if (zone[i] == 0) continue;
                // vz has 9 slots because the materials run from 0 to 8. Neighbours without a
                // material (-1) are skipped.
                int[] vz = new int[9]; int ortho = 0, gleich = 0;
                for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++)
                    if (dx != 0 || dz != 0) {
                        int x = lx(i) + dx, z = lz(i) + dz;
                        if (x < -M || x >= N + M || z < -M || z >= N + M) continue;
                        int j = idx(x, z); if (ziel[j] == -1) continue;
                        vz[ziel[j]]++; if (ziel[j] == ziel[i]) { gleich++; if (dx == 0 || dz == 0) ortho++; }
                    }
                if (ortho < 1 || gleich < 2) {
                    int best = -1;
                    for (int k = 0; k < vz.length; k++)
                        if (vz[k] > 0 && (best < 0 || vz[k] > vz[best])) best = k;
                    if (best >= 0 && vz[best] >= 3) nxt[i] = (byte) best;
                }
            }
            ziel = nxt;
        }
        // Nahe Türen und auf freien Zellen bleibt der Boden kahl.
        for (int i = 0; i < S * S; i++) {
            if (zone[i] == 0) continue;
            // Because && binds tighter than ||, cells within 1 of a door are always bare. At
            // distance 2 roughly half are bare, by noise, and free cells are always bare. A green
            // cover on bare cells turns into soil.
            boolean nackt = tuerDist[i] <= 1 || tuerDist[i] == 2 && patch(wx(i), wz(i), 2, 1660) < .5 || frei[i];
            if (nackt) { kahl[i] = true; if (ziel[i] == M_GRAS || ziel[i] == M_GARTEN) ziel[i] = M_ERDE; }
            // Checked again after smoothing, because a neighbour majority can bring grass back
            // onto a closed cell.
            if (!offen[i] && (ziel[i] == M_GRAS || ziel[i] == M_GARTEN)) ziel[i] = M_KIES;
        }
        int[] rand = randAbstand(ziel);
        for (int i = 0; i < S * S; i++) {
            if (zone[i] == 0) continue;
            int x = wx(i), z = wz(i);
            // Decay starts higher at material edges: 0.55 at edge distance 0..1, 0.35 at 2, 0.2 at
            // 3 and 0.08 inside. Example: distance 1, patch 0.5 and rnd 0.5 give 0.4125 + 0.275 -
            // 0.2 + 0.09 = 0.5775, clamped to [0,1].
            double basis = rand[i] <= 1 ? .55 : rand[i] == 2 ? .35 : rand[i] == 3 ? .2 : .08;
            verfall[i] = Math.max(0, Math.min(1, .75 * basis + .55 * patch(x, z, 5, 1670) - .2 + .18 * rnd(i, 1671)));
        }
        for (int i = 0; i < S * S; i++) {
            byte z = zone[i];
            if (z == 0) continue;
            byte b = ziel[i];
            // Stores the smoothed material for pflanzen, while boden is overwritten below with the
            // kind of the chosen block.
            mat[i] = b;
            String id = materialBlock(i, z, b, verfall[i]);
            bodenListe.add(new Setzen(wx(i), gy[i], wz(i), id, "", A_BODEN, typ[i]));
            gesetzt[A_BODEN]++; boden_n++;
            // Classifies the chosen block by the suffix of its ID. "compacted_sand" does not end
            // in ":sand", so it counts as gravel-like, not as soil.
            boolean erde = id.endsWith("minecraft:grass_block") || id.endsWith(":dirt") || id.endsWith("coarse_dirt")
                    || id.endsWith("podzol") || id.endsWith("rooted_dirt") || id.endsWith("moss_block")
                    || id.endsWith(":mud") || id.endsWith(":sand") || id.endsWith("red_sand");
            boolean hart = b == M_PFLASTER || b == M_PLATTEN || b == M_ASPHALT || b == M_BETON;
            // A hard material that came out as a soil block, the heavily decayed paving case,
            // marks a hole that pflanzen fills with growth.
            loch[i] = hart && erde;
            // Path and farmland blocks count as half-height. Soil counts as sand when its ID ends
            // in "sand", otherwise as earth. Gravel and compacted sand count as gravel, and
            // anything else as solid.
            boden[i] = id.endsWith("minecraft:dirt_path") || id.endsWith("farmland") ? B_HALB
                    : erde ? (id.endsWith("sand") ? B_SAND : B_ERDE) : (id.endsWith("gravel") || id.endsWith("compacted_sand") ? B_KIES : B_FEST);
            pflanzbar[i] = erde;
        }
    }

    /** Abstand jeder Belagszelle zum Belagsrand (bis 5, sonst 9). */
    int[] randAbstand(byte[] ziel) {
        // Breadth-first search from multiple starts. Distance 1 goes to surfaced cells whose
        // orthogonal neighbour is unsurfaced and known, and is a wall, a different type or closed.
        // It also goes to hard cells next to a non-hard material. Expansion runs only through
        // surfaced cells and stops at distance 4. Cells not reached keep 9.
        int[] d = new int[S * S]; Arrays.fill(d, 9);
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int i = 0; i < S * S; i++) {
            if (ziel[i] == -1) continue;
            boolean hart = istHart(ziel[i]);
            for (int dir = 0; dir < 4; dir++) {
                int n = step(i, dir, 1);
                if (n >= 0 && (ziel[n] == -1 ? bekannt[n] && (wand[n] || typ[n] != typ[i] || !offen[n])
                        : hart && !istHart(ziel[n]))) { d[i] = 1; q.add(i); break; }
            }
        }
        while (!q.isEmpty()) {
            int i = q.poll();
            if (d[i] >= 4) continue;
            for (int dir = 0; dir < 4; dir++) {
                int n = step(i, dir, 1);
                if (n >= 0 && ziel[n] != -1 && d[n] > d[i] + 1) { d[n] = d[i] + 1; q.add(n); }
            }
        }
        return d;
    }
    static boolean istHart(byte b) { return b == M_PFLASTER || b == M_PLATTEN || b == M_ASPHALT || b == M_BETON; }

    String materialBlock(int i, byte z, byte m, double verfall) {
        int x = wx(i), q = wz(i);
        double t = .6 * patch(x, q, 2, 1680) + .4 * rnd(i, 1681);
        // Roles 2 and 3 use coarse dirt and dry overgrowth variants in several branches below.
        boolean gutsnah = role == 2 || role == 3;
        // Only very decayed cells (above 0.86) with a high local t lose their paving entirely and
        // show soil instead.
        boolean blanker = verfall > .86 && t > .55;
        String erde = gutsnah ? "minecraft:coarse_dirt" : (t > .75 ? "minecraft:dirt" : "minecraft:coarse_dirt");
        return switch (m) {
            // Role 3 uses sandstone grades. Otherwise a 40-cell noise splits cobblestone areas
            // from stone-brick areas, and decay thresholds pick mossy or cracked variants. With
            // roles 2 and 3 moss is avoided.
            case M_PFLASTER -> role == 3 ? (blanker ? "minecraft:sand" : (verfall < .5 ? "minecraft:smooth_sandstone" : t < .5 ? "minecraft:cut_sandstone" : "minecraft:sandstone"))
                    : blanker ? erde
                    : patch(x, q, 40, 1620) < .5
                            ? (verfall < .45 || gutsnah ? "minecraft:cobblestone" : "minecraft:mossy_cobblestone")
                            : (verfall < .3 ? "minecraft:stone_bricks"
                                    : verfall < .6 || gutsnah ? (t < .5 ? "minecraft:stone_bricks" : "minecraft:cracked_stone_bricks")
                                    : t < .6 ? "minecraft:mossy_stone_bricks" : "minecraft:cracked_stone_bricks");
            case M_PLATTEN -> blanker ? erde
                    : verfall < .3 ? "b7_roads:sidewalk"
                    : verfall < .6 ? (t < .55 ? "b7_roads:sidewalk" : "b7_roads:sidewalk_cracked")
                    : gutsnah ? (t < .5 ? "b7_roads:sidewalk_broken" : "b7_overgrowth:sidewalk_weeds_dry")
                    : t < .45 ? "b7_roads:sidewalk_broken" : "b7_overgrowth:sidewalk_moss";
            // Asphalt turns to gravel only above 0.9 decay with t > 0.6. Above 0.5 decay it shows
            // weeds, the dry kind for roles 2 and 3.
            case M_ASPHALT -> verfall > .9 && t > .6 ? "minecraft:gravel"
                    : verfall < .5 ? "b7_roads:asphalt"
                    : (gutsnah ? "b7_overgrowth:asphalt_weeds_dry" : "b7_overgrowth:asphalt_weeds");
            case M_BETON -> verfall > .9 && t > .6 ? "minecraft:gravel"
                    : verfall > .55 && t > .45 ? "minecraft:andesite" : "minecraft:smooth_stone";
            // A 4-cell noise above 0.6 switches to the compacted variant, and role 3 uses sand
            // instead of gravel.
            case M_KIES -> role == 3
                    ? (patch(x, q, 4, 1690) > .6 ? "b7_cities:compacted_sand" : "minecraft:gravel")
                    : verfall > .75 && t > .5 ? "minecraft:coarse_dirt"
                    : (patch(x, q, 4, 1690) > .6 ? "b7_cities:compacted_gravel" : "minecraft:gravel");
            case M_ERDE -> {
                if (role == 3) yield patch(x, q, 4, 1691) > .55 ? "minecraft:sand" : "minecraft:coarse_dirt";
                double v = patch(x, q, 4, 1691);
                yield v > .68 ? "minecraft:dirt" : v < .2 && !gutsnah ? "minecraft:rooted_dirt" : "minecraft:coarse_dirt";
            }
            // Grass depends on the role. Only role 0 can get moss next to walls, where a 3-cell
            // noise exceeds 0.6.
            case M_GRAS -> switch (role) {
                case 1 -> "minecraft:podzol";
                case 2 -> "minecraft:coarse_dirt";
                case 3 -> "minecraft:sand";
                default -> wandZahl(i) > 0 && role == 0 && patch(x, q, 3, 1692) > .6 ? "minecraft:moss_block" : "minecraft:grass_block";
            };
            // Covers M_GARTEN, the one remaining material. Roles 2 and 4 mix dirt and coarse dirt,
            // role 3 sand, and the others a four-step soil scale.
            default -> switch (role) { case 2, 4 -> patch(x, q, 4, 1693) > .55 ? "minecraft:dirt" : "minecraft:coarse_dirt";
                case 3 -> patch(x, q, 4, 1693) > .6 ? "minecraft:sand" : "minecraft:coarse_dirt";
                default -> { double v = patch(x, q, 4, 1693);
                    yield v > .72 ? "minecraft:podzol" : v > .45 ? "minecraft:dirt" : v > .22 ? "minecraft:coarse_dirt" : "minecraft:rooted_dirt"; } };
        };
    }

    // ========= Hofboden =========

    boolean hofOk(int i) {
        // Selects known, open cells at level outside every zone, with loose ground (lose != 0),
        // and not on rail, field, road, sidewalk or water.
        return i >= 0 && inChunk(i) && bekannt[i] && offen[i] && boden(i)
                && !wand[i] && zone[i] == 0 && typ[i] != STRASSE && typ[i] != GEHWEG
                && typ[i] != WASSER
                && lose[i] != 0 && !bahnMaske[i] && acker[i] == 0;
    }

    /** Ersetzt den Boden einer Zelle durch die lose Art art. */
    void bodenErsatz(int i, String id, byte art) {
        // These replacement records go to out, not to bodenListe. Updating lose, boden and
        // pflanzbar at once lets the later neighbour checks and phases see the new ground. Kind 1
        // is path, 4 gravel and 2 or 3 plantable soil.
        out.add(new Setzen(wx(i), gy[i], wz(i), id, "boden=1", A_ERSATZ, typ[i]));
        gesetzt[A_ERSATZ]++;
        lose[i] = art;
        boden[i] = art == 1 ? B_HALB : art == 4 ? B_KIES : B_ERDE;
        pflanzbar[i] = art == 2 || art == 3;
    }

    /**
     * Kind 3 is grass except for roles 2 and 3, which use coarse dirt. Kind 2 and any other kind
     * become dirt or coarse dirt, depending on a 4-cell noise.
     */
    String loseBlock(int i, byte art) {
        int x = wx(i), z = wz(i);
        return switch (art) {
        case 1 -> "minecraft:dirt_path";
        case 4 -> "minecraft:gravel";
        case 3 -> role == 3 || role == 2 ? "minecraft:coarse_dirt"
                : "minecraft:grass_block";
        default -> patch(x, z, 4, 2420) > .62 ? "minecraft:dirt" : "minecraft:coarse_dirt";
        };
    }

    /**
     * Pfadflächen verfallen (große oder angebundene) oder wachsen zu (kleine, innen liegende);
     * Lücken zwischen Pfadzellen werden geflickt und einzelne lose Flecken angeglichen.
     */
    void hofboden() {
        // First pass: flood-fills 4-connected known path cells (lose 1) into groups. beiRand
        // records whether a group touches the outermost row or column of the grid.
        int[] gruppe = new int[S * S]; Arrays.fill(gruppe, -1); List<int[]> gruppen = new ArrayList<>();
        for (int cell = 0; cell < S * S; cell++) {
            if (lose[cell] != 1 || !bekannt[cell] || gruppe[cell] >= 0) continue;
            List<Integer> z = new ArrayList<>(); boolean beiRand = false;
            ArrayDeque<Integer> q = new ArrayDeque<>(); q.add(cell); gruppe[cell] = gruppen.size();
            while (!q.isEmpty()) {
                int i = q.poll(); z.add(i);
                int lx = lx(i), lz = lz(i);
                // -M and N+M-1 are the grid's first and last columns and rows, -3 and 18.
                if (lx == -M || lz == -M || lx == N + M - 1 || lz == N + M - 1) beiRand = true;
                for (int d = 0; d < 4; d++) {
                    int n = step(i, d, 1);
                    if (n >= 0 && gruppe[n] < 0 && lose[n] == 1 && bekannt[n])
                        { gruppe[n] = gruppen.size(); q.add(n); }
                }
            }
            gruppen.add(z.stream().mapToInt(Integer::intValue).toArray());
            int[] fläche = gruppen.get(gruppen.size() - 1);
            boolean begonnen = false;
            // A group counts as used when any of its cells is within 1 of a door, is free, or
            // touches a road, sidewalk, footpath, square or driveway.
            for (int i : fläche) {
                if (tuerDist[i] <= 1 || frei[i]) begonnen = true;
                for (int d = 0; d < 4 && !begonnen; d++) {
                    int n = step(i, d, 1);
                    if (n >= 0 && (typ[n] == STRASSE || typ[n] == GEHWEG || typ[n] == FUSSWEG
                            || typ[n] == PLATZ || typ[n] == ZUFAHRT)) begonnen = true;
                }
            }
            // Large groups (10 or more), used groups of 3 or more and edge groups of 5 or more
            // decay in places. Smaller interior groups grow over completely. Small edge groups
            // stay unchanged. Example: 4 interior cells with no door contact grow over, while the
            // same 4 next to a street decay.
            boolean komplett = fläche.length >= 10 || (begonnen && fläche.length >= 3)
                    || (beiRand && fläche.length >= 5);
            if (komplett) {
                for (int i : fläche) if (hofOk(i) && !belegt[i] && !pflanze[i]) pfadVerfall(i);
            } else if (!beiRand) {
                for (int i : fläche) if (hofOk(i) && !belegt[i]) ueberwachsen(i);
            }
        }
        // Second pass: fills single-cell gaps in paths. Cells are processed in index order and
        // lose is updated immediately, so a cell converted here can close the gap for a later one.
        for (int cell = 0; cell < S * S; cell++) {
            if (!hofOk(cell) || lose[cell] == 1 || belegt[cell] ||
                    pflanze[cell] || used[cell] || tuer[cell]) continue;
            // Directions 0, 2, 1 and 3 are north, south, east and west.
            int n = step(cell, 0, 1), s = step(cell, 2, 1), o = step(cell, 1, 1), w = step(cell, 3, 1);
            boolean ns = n >= 0 && s >= 0 && lose[n] == 1 && lose[s] == 1;
            boolean we = o >= 0 && w >= 0 && lose[o] == 1 && lose[w] == 1;
            if (ns || we) bodenErsatz(cell, "minecraft:dirt_path", (byte) 1);
        }
        // Lose Zellen ohne gleichartigen orthogonalen Nachbarn nehmen die häufigste Art ringsum an.
        for (int rund = 0; rund < 2; rund++) {
            // Third pass, two rounds: loose cells of kind 2..4 with no orthogonal neighbour of the
            // same kind adopt the kind that most of their 8 neighbours share, if at least 4 do.
            // Decisions read lose as it stood at the start of the round, and kopie is written back
            // afterwards.
            byte[] kopie = lose.clone();
            for (int cell = 0; cell < S * S; cell++) {
                if (!hofOk(cell) || lose[cell] < 2 || used[cell]) continue;
                int[] an = new int[5]; int orth = 0;
                for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dz == 0) continue;
                    int x = lx(cell) + dx, z = lz(cell) + dz;
                    if (x < -M || x >= N + M || z < -M || z >= N + M) continue;
                    int n = idx(x, z); if (!bekannt[n] || lose[n] < 2) continue;
                    an[lose[n]]++;
                    if (lose[n] == lose[cell] && (dx == 0 || dz == 0)) orth++;
                }
                if (orth > 0) continue;
                int art = 0;
                for (int a = 2; a <= 4; a++) if (an[a] > an[art]) art = a;
                // Ties keep the lower kind, because only a strictly larger count replaces it.
                // Gravel is never laid under a plant or on an occupied cell.
                if (art != 0 && an[art] >= 4 && !(art == 4 && (pflanze[cell] || belegt[cell]))) kopie[cell] = (byte) art;
            }
            for (int cell = 0; cell < S * S; cell++)
                if (kopie[cell] != lose[cell]) bodenErsatz(cell, loseBlock(cell, kopie[cell]), kopie[cell]);
        }
    }

    /**
     * Offsets k = 0..7 walk the 8 neighbours: row z-1 for k 0..2, then west and east, then row z+1
     * for k 5..7. Grass wins ties. After the change, 80% of the cells that can take a plant get
     * one.
     */
    void ueberwachsen(int cell) {
        int gras = 0, erde = 0;
        for (int k = 0; k < 8; k++) {
            int x = lx(cell) + (k < 3 ? k - 1 : k == 3 ? -1 : k == 4 ? 1 : k - 6);
            int z = lz(cell) + (k < 3 ? -1 : k < 5 ? 0 : 1);
            if (x < -M || x >= N + M || z < -M || z >= N + M) continue;
            int n = idx(x, z);
            if (lose[n] == 3) gras++; else if (lose[n] == 2) erde++;
        }
        byte art = gras >= erde ? (byte) 3 : (byte) 2;
        bodenErsatz(cell, loseBlock(cell, art), art);
        if (!pflanze[cell] && !used[cell] && rnd(cell, 2430) < .8 && pflanzeOk(cell))
            pflanzeSetzen(cell, pflanze(cell, false));
    }

    /**
     * Only cells where a 4-cell noise exceeds 0.74 decay, or cells with a grass neighbour at a 12%
     * chance. They become grass (coarse dirt for roles 2 and 3) when grass is adjacent, otherwise
     * coarse dirt, and half of them get grass or weeds on top.
     */
    void pfadVerfall(int cell) {
        int x = wx(cell), z = wz(cell), gras = 0;
        for (int d = 0; d < 4; d++) {
            int n = step(cell, d, 1);
            if (n >= 0 && lose[n] == 3) gras++;
        }
        if (!(patch(x, z, 4, 2440) > .74 || gras > 0 && rnd(cell, 2441) < .12)) return;
        bodenErsatz(cell, gras > 0 && role != 3 && role != 2 ? "minecraft:grass_block" : "minecraft:coarse_dirt",
                gras > 0 ? (byte) 3 : (byte) 2);
        if (rnd(cell, 2442) < .5 && pflanzeOk(cell)) {
            setze(cell, 1, gras > 0 ? "minecraft:short_grass" : "b7_overgrowth:weeds",
                    gras > 0 ? "" : unkraut(cell, false), A_PFLANZE);
            belege(cell, false); pflanze_n++;
        }
    }

    /** Feldfrüchte. */
    static final String[] ARTEN = {"minecraft:wheat", "minecraft:carrots", "minecraft:potatoes", "minecraft:beetroots"};

    /** Reifeschwellen für offene bzw. überdachte Felder und Schwelle für verlandete Gräben. */
    static final double FRUCHT_OFFEN = .74, FRUCHT_DACH = .56, GRABEN_VERLANDET = .30;
    public static final String MAIS = "b7_ruins:corn_plant";
    static final double BAHN_GRAS = .8, BAHN_ABGETRETEN = .72;

    /**
     * Handles field and ditch cells inside the chunk. Every branch for a field cell marks it used,
     * so no later phase decorates fields.
     */
    void verwildern() {
        for (int i = 0; i < S * S; i++) {
            if (!inChunk(i) || !bekannt[i]) continue;
            int x = wx(i), z = wz(i);
            // A ditch next to a field silts up where noise exceeds 0.30: mud at the ditch floor
            // and, in 75% of cases, wild growth on top. Ditch cells never reach the field code
            // below.
            if (graben[i] && grabenY[i] != Integer.MIN_VALUE) {
                boolean feld = false;
                for (int d = 0; d < 4; d++) {
                    int n = step(i, d, 1); if (n >= 0 && acker[n] != 0) feld = true;
                }
                if (feld && patch(x, z, 4, 2320) > GRABEN_VERLANDET) {
                    out.add(new Setzen(x, grabenY[i], z, "minecraft:mud", "boden=1", A_ERSATZ, typ[i]));
                    gesetzt[A_ERSATZ]++;
                    if (rnd(i, 2321) < .75) {
                        String[] wuchs = wildwuchs(i);
                        out.add(new Setzen(x, grabenY[i] + 1, z, wuchs[0], wuchs[1], A_ERSATZ, typ[i]));
                        if (wuchs[2].equals("1")) out.add(new Setzen(x, grabenY[i] + 2, z, wuchs[0], "half=upper", A_ERSATZ, typ[i]));
                    }
                }
                continue;
            }
            if (acker[i] == 0 || gy[i] == Integer.MIN_VALUE) continue;
            // A lower threshold under a roof (0.56 instead of 0.74) makes covered fields ripe more
            // often.
            boolean reif = patch(x, z, 3, 2300) > (offen[i] ? FRUCHT_OFFEN : FRUCHT_DACH);
            // Kind 4 only gets soil. Kind 3, when ripe, is left as it is. Other ripe kinds get a
            // crop chosen by 9-cell noise, and unripe fields are turned to soil with weeds or air
            // above.
            if (acker[i] == 4) {
                out.add(new Setzen(x, gy[i], z, ackerErde(i), "boden=1", A_ERSATZ, typ[i]));
                gesetzt[A_ERSATZ]++; used[i] = true;
            } else if (acker[i] == 3 && reif) {
                used[i] = true;
            } else if (acker[i] != 3 && reif) {
                String frucht = ARTEN[Math.min(ARTEN.length - 1, (int) (patch(x, z, 9, 2305) * ARTEN.length))];
                // Age starts at 7, or 3 for beetroots, and 0..3 is subtracted, with a minimum of
                // 1. Examples: wheat with rnd 0.6 loses 2 and gets age 5, and beetroots with rnd
                // 0.9 give max(1, 0) = 1.
                int alter = Math.max(1, (frucht.endsWith("beetroots") ? 3 : 7)
                        - (int) (rnd(i, 2306) * 4));
                // Gleiche Frucht wie vorhanden wird meist stehen gelassen.
                if (acker[i] != 2 && frucht.equals(this.frucht[i]) && rnd(i, 2307) >= .35) alter = -1;
                // An age of -1 leaves the existing crop and writes no record, but the cell is
                // still marked used.
                if (alter >= 0) out.add(new Setzen(x, gy[i] + 1, z, frucht, "age=" + alter, A_ERSATZ, typ[i]));
                used[i] = true;
            } else {
                out.add(new Setzen(x, gy[i], z, ackerErde(i), "boden=1", A_ERSATZ, typ[i]));
                gesetzt[A_ERSATZ]++;
                // In 88% of cases wild growth, completed with an upper half for two-block plants.
                // Otherwise air, which clears whatever stood on the field.
                if (rnd(i, 2304) < .88) {
                    String[] wuchs = wildwuchs(i);
                    out.add(new Setzen(x, gy[i] + 1, z, wuchs[0], wuchs[1], A_ERSATZ, typ[i]));
                    if (wuchs[2].equals("1")) out.add(new Setzen(x, gy[i] + 2, z, wuchs[0], "half=upper", A_ERSATZ, typ[i]));
                } else {
                    out.add(new Setzen(x, gy[i] + 1, z, "minecraft:air", "", A_ERSATZ, typ[i]));
                }
                used[i] = true;
            }
        }
    }

    String ackerErde(int i) {
        int x = wx(i), z = wz(i);
        // Roles 2 and 3 always get coarse dirt. Otherwise a 3-cell noise below 0.55 picks grass,
        // and the rest is split evenly between coarse dirt and dirt. Grass under a roof becomes
        // dirt.
        String erde = role == 2 || role == 3 ? "minecraft:coarse_dirt" : patch(x, z, 3, 2302) < .55
                ? "minecraft:grass_block" : (rnd(i, 2303) < .5 ? "minecraft:coarse_dirt" : "minecraft:dirt");
        if (erde.endsWith("minecraft:grass_block") && !offen[i]) erde = "minecraft:dirt";
        return erde;
    }

    /**
     * Returns {id, props, "1" for a two-block plant}. Outside roles 2 and 3 the shares are
     * cumulative, for example tall grass 30% and short grass 22%, ending with 4% daisies.
     */
    String[] wildwuchs(int i) {
        double r = rnd(i, 2310);
        if (role == 2 || role == 3) return r < .35 ? new String[]{"minecraft:short_dry_grass", "", "0"}
                : r < .6 ? new String[]{"minecraft:tall_dry_grass", "", "0"}
                : r < .8 ? new String[]{"b7_overgrowth:weeds", "kind=2", "0"}
                : new String[]{"minecraft:dead_bush", "", "0"};
        if (r < .30) return new String[]{"minecraft:tall_grass", "half=lower", "1"};
        if (r < .52) return new String[]{"minecraft:short_grass", "", "0"};
        if (r < .70) return new String[]{"b7_overgrowth:weeds", r < .62 ? "kind=0" : "kind=1", "0"};
        if (r < .78) return new String[]{"minecraft:fern", "", "0"};
        if (r < .84) return new String[]{"minecraft:large_fern", "half=lower", "1"};
        if (r < .89) return new String[]{"minecraft:bush", "", "0"};
        if (r < .93) return new String[]{"minecraft:dandelion", "", "0"};
        if (r < .96) return new String[]{"minecraft:poppy", "", "0"};
        return new String[]{"minecraft:oxeye_daisy", "", "0"};
    }

    // ========= Bahnflächen =========

    final int[] bahnWeich = new int[S * S]; final boolean[] bahnGras = new boolean[S * S];
    /** Bahnboden plus Flecken, die beidseitig innerhalb von 3 Zellen an Bahnboden grenzen. */
    void bahnMaskeBauen() {
        // Starts from rail ground at level. Patch cells that reach rail ground within 3 cells on
        // both sides, along either axis, are added. The additions are collected first and merged
        // afterwards.
        for (int i = 0; i < S * S; i++) bahnMaske[i] = bekannt[i] && boden[i] == B_BAHN && boden(i);
        boolean[] zusatz = new boolean[S * S];
        for (int i = 0; i < S * S; i++) {
            if (bahnMaske[i] || !bekannt[i] || !bahnFleck[i] || !boden(i) || wand[i]) continue;
            boolean ost = bahnHalt(i, 1, 0) && bahnHalt(i, -1, 0);
            boolean nordsued = bahnHalt(i, 0, 1) && bahnHalt(i, 0, -1);
            if (ost || nordsued) zusatz[i] = true;
        }
        for (int i = 0; i < S * S; i++) if (zusatz[i]) bahnMaske[i] = true;
    }

    /**
     * Steps up to 3 cells from i in one direction. Reaching rail ground at level answers true. The
     * edge of the grid, an unknown cell, a wall or a cell that is not a patch ends the walk with
     * false.
     */
    boolean bahnHalt(int i, int dx, int dz) {
        int x = lx(i), z = lz(i);
        for (int d = 1; d <= 3; d++) {
            x += dx; z += dz;
            if (x < -M || x >= N + M || z < -M || z >= N + M) return false;
            int n = idx(x, z);
            if (!bekannt[n]) return false;
            if (boden[n] == B_BAHN && boden(n)) return true;
            if (!bahnFleck[n] || wand[n]) return false;
        }
        return false;
    }

    /**
     * Returns the first direction, in the order north, east, south, west, whose neighbour lies
     * outside the mask and is non-wall earth or natural ground, or -1 if there is none.
     */
    int weichSeite(int i) {
        for (int d = 0; d < 4; d++) {
            int n = step(i, d, 1);
            if (n >= 0 && bekannt[n] && !bahnMaske[n] && !wand[n] && (boden[n] == B_ERDE || boden[n] == B_NATUR))
                return d;
        }
        return -1;
    }

    /** Wählt Bahnzellen am weichen Rand aus, die begrünt werden. */
    void bahnGrasPlanen() {
        // Candidates are open, unoccupied mask cells with a soft side where the 5-cell noise
        // exceeds 0.80. bahnWeich stores the direction of that soft side.
        Arrays.fill(bahnWeich, -1); Arrays.fill(bahnGras, false);
        for (int i = 0; i < S * S; i++)
            if (bahnMaske[i] && offen[i] && !belegt[i]) {
                int d = weichSeite(i);
                if (d >= 0 && patch(wx(i), wz(i), 5, 2200) > .80) bahnWeich[i] = d;
            }
        for (int c = 0; c < S * S; c++) {
            if (bahnWeich[c] < 0) continue;
            // g points away from the soft side, so reihe runs from c inward across the mask until
            // the mask ends.
            int d = bahnWeich[c], g = d + 2 & 3;
            List<Integer> reihe = new ArrayList<>();
            for (int i = c; i >= 0 && bahnMaske[i]; i = step(i, g, 1)) reihe.add(i);
            // A row of length 3 or more may lose all but 2 cells, and a shorter row all but 1, so
            // a strip of 1 gets no grass. c is grassed only if fewer than frei other candidates in
            // its row rank higher by noise, with ties broken by lower index. Example: length 4
            // allows 2, so c passes with at most one better.
            int n = reihe.size(), frei = n >= 3 ? n - 2 : n - 1;
            if (frei <= 0) continue;
            double v = patch(wx(c), wz(c), 5, 2200); int besser = 0;
            for (int i : reihe) {
                if (i == c || bahnWeich[i] < 0 || bahnWeich[i] != d && bahnWeich[i] != g) continue;
                double w = patch(wx(i), wz(i), 5, 2200);
                if (w > v || w == v && i < c) besser++;
            }
            if (besser < frei) bahnGras[c] = true;
        }
    }

    /**
     * Probes once whether the line and crack decals exist, and skips decals that are unavailable.
     */
    void bahn() {
        boolean hatLinie = vorhanden.test("b7_furniture:bahnlinie"),
                hatRiss = vorhanden.test("b7_furniture:bodenriss");
        boolean irgendwo = false;
        // Returns early when no mask cell lies inside the chunk, which also skips bahnGrasPlanen.
        for (int i = 0; i < S * S; i++) irgendwo |= bahnMaske[i] && inChunk(i);
        if (!irgendwo) return;
        bahnGrasPlanen();
        for (int i = 0; i < S * S; i++) {
            if (!inChunk(i) || !bahnMaske[i] || !bekannt[i] || !boden(i) || wand[i] || used[i] || belegt[i] || pflanze[i]) continue;
            int x = wx(i), z = wz(i);
            double t = patch(x, z, 5, 2200);
            boolean rot = bahnRot[i] || bahnFleck[i] && rotNachbar(i);
            if (bahnGras[i]) {
                // Grass conversion turns the cell into plantable earth, and 80% of such cells get
                // a plant. The continue keeps terracotta and decals off these cells.
                out.add(new Setzen(x, gy[i], z, role == 3 || role == 2 ? "minecraft:coarse_dirt" : "minecraft:grass_block",
                        "boden=1", A_ERSATZ, typ[i]));
                gesetzt[A_ERSATZ]++; boden[i] = B_ERDE; pflanzbar[i] = true;
                if (rnd(i, 2203) < .8 && pflanzeOk(i)) pflanzeSetzen(i, pflanze(i, false));
                continue;
            }
            // Open cells with a 3-cell noise above 0.72 get plain or brown terracotta. Other patch
            // cells get orange or red, and all remaining cells keep their ground.
            String belag = offen[i] && patch(x, z, 3, 2202) > .72
                    ? (rot ? "minecraft:brown_terracotta" : "minecraft:terracotta")
                    : bahnFleck[i] ? (rot ? "minecraft:red_terracotta" : "minecraft:orange_terracotta") : null;
            if (belag != null) {
                out.add(new Setzen(x, gy[i], z, belag, "boden=1", A_ERSATZ, typ[i]));
                gesetzt[A_ERSATZ]++; boden[i] = B_BAHN;
            }
            if (!pflanzeOk(i)) continue;
            String dir = linieHier(i);
            // A painted line appears only where linieHier finds a suitable strip, and only where
            // 4-cell noise exceeds 0.22, which leaves gaps.
            if (hatLinie && dir != null && patch(x, z, 4, 2210) > .22) {
                setze(i, 1, "b7_furniture:bahnlinie", "facing=" + dir + ",part=-1", A_DECAL);
                belege(i, false);
                continue;
            }
            // Cells with a soft side grow more: 0.08 + 0.20*t, for example 0.18 at t = 0.5,
            // against 0.02 elsewhere. Growth and cracks are alternatives, and cracks are tried
            // only when nothing grew.
            double chance = (weichSeite(i) >= 0 ? .08 + .20 * t : .02);
            if (rnd(i, 2204) < chance) {
                if (role == 0 && rnd(i, 2205) < .35) setze(i, 1, "minecraft:moss_carpet", "", A_PFLANZE);
                else if (laub[i] && rnd(i, 2206) < .5)
                    setze(i, 1, "minecraft:leaf_litter", laubZustand(i), A_PFLANZE);
                else setze(i, 1, "b7_overgrowth:weeds", unkraut(i, rnd(i, 2207) < .4), A_PFLANZE);
                belege(i, false); pflanze_n++;
            } else if (hatRiss && rnd(i, 2208) < .06) {
                setze(i, 1, "b7_furniture:bodenriss", "facing=" + FACING[(int) (rnd(i, 2209) * 4)] + ",part=-1", A_DECAL);
                belege(i, false);
            }
        }
    }

    /**
     * Ties count as red, and a cell with no rail neighbours at all also returns true.
     */
    boolean rotNachbar(int i) {   // mindestens so viele rote wie andere Bahnnachbarn
        int r = 0, g = 0;
        for (int d = 0; d < 4; d++) {
            int n = step(i, d, 1);
            if (n >= 0 && bekannt[n] && boden[n] == B_BAHN) { if (bahnRot[n]) r++; else g++; }
        }
        return r >= g;
    }

    /**
     * Measures the mask's extent through the cell along x and z. A width of 3..7 in z with a
     * length of at least 2*width+2 in x is an east-west strip. For example, width 4 needs a length
     * of at least 10. The line is drawn only where the cell to the north (or west) is also in the
     * mask.
     */
    String linieHier(int i) {
        int lx = lauf(i, 1, 0) + lauf(i, -1, 0) + 1;
        int lz = lauf(i, 0, 1) + lauf(i, 0, -1) + 1;
        if (lz >= 3 && lz <= 7 && lx >= 2 * lz + 2) {    // Streifen verläuft ost-west
            int n = step(i, 0, 1);
            return n >= 0 && bahnMaske[n] ? "north" : null;
        }
        if (lx >= 3 && lx <= 7 && lz >= 2 * lx + 2) {
            int n = step(i, 3, 1);
            return n >= 0 && bahnMaske[n] ? "west" : null;
        }
        return null;
    }

    /**
     * Counts consecutive mask cells beyond i in one direction, stopping at the first non-mask cell
     * or at the grid edge.
     */
    int lauf(int i, int dx, int dz) {
        int n = 0, x = lx(i), z = lz(i);
        for (;;) {
            x += dx; z += dz;
            if (x < -M || x >= N + M || z < -M || z >= N + M) return n;
            int q = idx(x, z);
            if (!bahnMaske[q]) return n;
            n++;
        }
    }

    // ========= Szenen =========
    static final class Teil {
        /**
         * u is the offset along the sideways axis and v the distance away from the wall, both
         * relative to the scene anchor.
         */
        final String id, props; final int u, v;
        final boolean kollidiert;     // belegt und versperrt den Platz
        final boolean wandHalt;       // braucht eine Wand dahinter
        final int ueber;              // 1: beide Querseiten mitbelegen, 2: eine Querseite mitbelegen
        final int blick;              // 0: von der Wand weg, 2: quer, 3: gegen quer, sonst zufällig
        /**
         * Chance that the part appears. The first part actually placed ignores it.
         */
        final double p;
        final boolean behaelter;      // zählt zur Behältergrenze
        /**
         * The haltWand parameter is stored as wandHalt.
         */
        Teil(String id, String props, int u, int v, boolean kollidiert, boolean haltWand, int ueber, int blick, double p, boolean behaelter) {
            this.id = id; this.props = props; this.u = u; this.v = v; this.kollidiert = kollidiert;
            this.wandHalt = haltWand; this.ueber = ueber; this.blick = blick; this.p = p; this.behaelter = behaelter;
        }
    }
    /**
     * Blocking part with a random facing, which needs a wall behind it only when it stands in the
     * wall row (v = 0).
     */
    static Teil t(String id, int u, int v, double p) { return new Teil(id, "", u, v, true, v == 0, 0, 1, p, false); }
    /**
     * Non-blocking flat part with a random facing and no wall requirement.
     */
    static Teil flach(String id, int u, int v, double p) { return new Teil(id, "", u, v, false, false, 0, 1, p, false); }
    /**
     * Blocking part in the wall row that needs a wall behind it. blick chooses the facing.
     */
    static Teil wandT(String id, int u, double p, int blick) { return new Teil(id, "", u, 0, true, true, 0, blick, p, false); }
    /**
     * Closed container against the wall, facing away from it, which counts toward the limit of 3
     * containers.
     */
    static Teil behaelter(String id, int u, double p) { return new Teil(id, "open=false", u, 0, true, true, 0, 0, p, true); }
    /**
     * Blocking part that also takes one or both sideways neighbours, as set by spalt, which goes
     * into ueber.
     */
    static Teil breit(String id, int u, int v, int spalt, int blick, double p) { return new Teil(id, "", u, v, true, v == 0, spalt, blick, p, false); }
    /**
     * gewicht weights the choice in waehle. anWand selects wall anchors rather than open spots and
     * switches the checks in szene.
     */
    record Szene(String name, int gewicht, boolean anWand, Teil[] teile) {}

    static final Szene TONNEN = new Szene("muelltonnen", 3, true, new Teil[]{
            behaelter("b7_decor:trashcan_2", 0, 1.0), behaelter("b7_decor:trashcan_3", 1, .85),
            behaelter("b7_decor:trashcan_2", 2, .35),
            wandT("b7_ruins:trash_bag", -1, .60, 1),
            wandT("b7_ruins:cardboard_box_open", 3, .35, 1),
            flach("b7_ruins:food_scraps", 0, 1, .5), flach("b7_ruins:litter", 1, 1, .5),
            flach("b7_ruins:cans_scattered", -1, 1, .35)});
    static final Szene SPERRMUELL = new Szene("sperrmuell", 2, true, new Teil[]{
            wandT("b7_decor:sofa", 0, 1.0, 0), breit("b7_ruins:mattress", 1, 0, 2, 3, .7),
            wandT("b7_ruins:tv_crt", 3, .5, 0), t("b7_ruins:chair_broken", -1, 0, .5),
            flach("b7_ruins:clothes_floor", 0, 1, .3), flach("b7_decor:newspaper", 1, 1, .4)});
    static final Szene SPERRMUELL2 = new Szene("sperrmuell_klein", 2, true, new Teil[]{
            wandT("b7_ruins:armchair", 0, 1.0, 0), wandT("b7_decor:oldtv", 1, .6, 0),
            t("b7_ruins:stool_fallen", 2, 0, .5), wandT("b7_decor:stroller", -1, .25, 1),
            flach("b7_ruins:papers_scattered", 0, 1, .4)});
    static final Szene PALETTEN = new Szene("paletten", 2, true, new Teil[]{
            wandT("b7_ruins:pallet_stack", 0, 1.0, 1), wandT("b7_ruins:pallet", 1, .8, 1),
            wandT("b7_ruins:brick_pile", 2, .5, 1), wandT("b7_ruins:wrapped_pallet", -1, .25, 1),
            flach("b7_decor:redbrick", 1, 1, .3)});
    static final Szene REIFEN = new Szene("reifen", 1, true, new Teil[]{
            wandT("b7_ruins:tire_stack", 0, 1.0, 1), t("b7_ruins:tire", 1, 0, .8),
            wandT("b7_ruins:oil_drum", 2, .5, 1), flach("b7_ruins:tire", 1, 1, .0)});
    static final Szene FASS = new Szene("regentonne", 1, true, new Teil[]{
            wandT("b7_ruins:oil_drum", 0, 1.0, 1), wandT("b7_settlements:inert_rust_barrel", 1, .4, 1),
            flach("b7_ruins:cans_scattered", 0, 1, .3)});
    static final Szene FAHRRAD = new Szene("fahrrad", 2, true, new Teil[]{
            breit("b7_furniture:fahrrad_angelehnt", 0, 0, 2, 0, 1.0), flach("b7_ruins:litter", 2, 1, .3)});
    static final Szene BANK_HOF = new Szene("hofbank", 1, true, new Teil[]{
            breit("b7_ruins:bench_wood", 0, 0, 1, 0, 1.0), flach("b7_decor:bottle", 2, 0, .5),
            flach("b7_decor:cup_2", -2, 0, .3)});
    static final Szene SAECKE = new Szene("muellsaecke", 3, true, new Teil[]{
            wandT("b7_ruins:trash_bag", 0, 1.0, 1), wandT("b7_furniture:muellsack", 1, .7, 1),
            wandT("b7_ruins:trash_bag", 2, .3, 1),
            flach("b7_ruins:litter", 0, 1, .4), flach("b7_decor:wastepaper_1", 1, 1, .3)});
    static final Szene TONNE1 = new Szene("muelltonne", 1, true, new Teil[]{
            behaelter("b7_decor:trashcan_2", 0, 1.0),
            flach("b7_ruins:litter", 0, 1, .4)});
    static final Szene PARKBANK = new Szene("parkbank", 3, true, new Teil[]{
            breit("b7_decor:parkbenches", 0, 0, 1, 0, 1.0), behaelter("b7_decor:trashcan", 2, .6),
            flach("b7_decor:newspaper", 0, 1, .4), flach("b7_decor:bottle_2", 1, 1, .3)});
    /**
     * Blocking, without a wall, random facing, and counted as a container like the ones built by
     * behaelter.
     */
    static final Szene WAGEN = new Szene("einkaufswagen", 1, false, new Teil[]{
            new Teil("b7_decor:shopping_cart", "", 0, 0, true, false, 0, 1, 1.0, true),
            flach("b7_decor:carton_2", 1, 0, 0), flach("b7_decor:wastepaper_2", 1, 0, .4)});

    // Freistehende Szenen ohne Wand
    static final Szene SCHUTT = new Szene("schutt", 3, false, new Teil[]{
            t("b7_ruins:rubble_pile", 0, 0, 1.0), t("b7_ruins:brick_pile", 1, 0, .6),
            flach("b7_decor:redbrick", -1, 0, .5), flach("b7_decor:glassshards_3", 0, 1, .4)});
    static final Szene BAUHOLZ = new Szene("bauholz", 2, false, new Teil[]{
            breit("b7_ruins:plank_pile", 0, 0, 1, 1, 1.0), t("b7_ruins:pallet_stack", 0, 2, .6),
            t("b7_ruins:sheet_metal_pile", 2, 2, .5)});
    static final Szene REIFEN_FREI = new Szene("reifen_brache", 2, false, new Teil[]{
            t("b7_ruins:tire_stack", 0, 0, 1.0), t("b7_ruins:tire", 1, 0, .7),
            t("b7_settlements:discarded_tire", 0, 1, .5), t("b7_ruins:oil_drum", -1, 1, .3)});
    static final Szene SPERRMUELL_FREI = new Szene("sperrmuell_brache", 2, false, new Teil[]{
            t("b7_ruins:junk_pile", 0, 0, 1.0), t("b7_decor:sofa", 1, 1, .5),
            t("b7_ruins:tv_crt", -1, 1, .4), flach("b7_ruins:clothes_floor", 1, 0, .3)});
    static final Szene FAHRRAD_LIEGT = new Szene("fahrrad_liegend", 1, false, new Teil[]{
            breit("b7_furniture:fahrrad_liegend", 0, 0, 2, 0, 1.0)});

    /** Gruppe einer Zelle: Zonen zählen als 20 + Zone, sonst der Zellentyp. */
    byte gruppe(int i) { return zone[i] != 0
            ? (byte) (20 + zone[i]) : typ[i]; }

    /**
     * Zones are offset by 20 so that they never collide with the cell type values 0..12 in the
     * same switch.
     */
    Szene[] szenenFuer(byte g) { return switch (g) {
        case GEHWEG -> new Szene[]{SAECKE, FAHRRAD, TONNE1};
        case PLATZ -> new Szene[]{PARKBANK, WAGEN, FAHRRAD, SAECKE};
        case PARKPLATZ -> new Szene[]{WAGEN, REIFEN_FREI, SAECKE};
        case ZUFAHRT -> new Szene[]{FASS, PALETTEN, REIFEN};
        case GRUEN -> new Szene[]{SPERRMUELL_FREI, FAHRRAD_LIEGT};
        case BRACHE -> new Szene[]{SCHUTT, BAUHOLZ, REIFEN_FREI, SPERRMUELL_FREI, PALETTEN, FASS};
        case HOF -> new Szene[]{TONNEN, SPERRMUELL, SPERRMUELL2, PALETTEN, REIFEN, FASS, FAHRRAD, BANK_HOF, SAECKE};
        case 20 + Z_VORGARTEN -> new Szene[]{FAHRRAD, TONNE1, SAECKE, SPERRMUELL2};
        case 20 + Z_WOHNHOF -> new Szene[]{TONNEN, SAECKE, FAHRRAD, SPERRMUELL, SPERRMUELL2, BANK_HOF, FASS, PALETTEN};
        case 20 + Z_GARTEN -> new Szene[]{SPERRMUELL2, BANK_HOF, FASS, FAHRRAD_LIEGT};
        case 20 + Z_VORPLATZ -> new Szene[]{BANK_HOF, TONNE1, FAHRRAD, SAECKE};
        case 20 + Z_PARKPLATZ -> new Szene[]{WAGEN, REIFEN_FREI, SAECKE};
        case 20 + Z_GEWERBEHOF -> new Szene[]{TONNEN, PALETTEN, SAECKE, REIFEN, FASS};
        case 20 + Z_WERKHOF -> new Szene[]{PALETTEN, REIFEN, FASS, BAUHOLZ, SCHUTT, REIFEN_FREI};
        case 20 + Z_HOFPLATZ -> new Szene[]{FASS, PALETTEN, REIFEN, BAUHOLZ};
        case 20 + Z_BRACHE -> new Szene[]{SCHUTT, BAUHOLZ, REIFEN_FREI, SPERRMUELL_FREI, FAHRRAD_LIEGT};
        default -> new Szene[]{};
    }; }
    /** Zellen je Szene einer Gruppe; 0 = keine Szenen. */
    static int dichte(byte g) { return switch (g) {
        // Number of group cells per expected scene. For example, HOF at 45 expects one scene per
        // 45 walkable courtyard cells.
        case GEHWEG -> 70; case PLATZ -> 70; case PARKPLATZ -> 90; case ZUFAHRT -> 90;
        case GRUEN -> 160; case BRACHE -> 55; case HOF -> 45;
        case 20 + Z_VORGARTEN -> 70; case 20 + Z_WOHNHOF -> 40; case 20 + Z_GARTEN -> 90;
        case 20 + Z_VORPLATZ -> 60; case 20 + Z_PARKPLATZ -> 90; case 20 + Z_GEWERBEHOF -> 45;
        case 20 + Z_WERKHOF -> 45; case 20 + Z_HOFPLATZ -> 60; case 20 + Z_BRACHE -> 55;
        default -> 0; };
    }

    /** Gehweg-Anker brauchen Gehweg vor sich, Parkplatz-Anker eine große Parkfläche ringsum. */
    boolean ankerOk(int i, byte g, int d) {
        // For a sidewalk, the cell opposite the wall must be sidewalk. A parking anchor needs at
        // least 30 parking cells in the surrounding 7×7 block.
        if (g == GEHWEG) { int n = step(i, d + 2 & 3, 1); return n >= 0 && typ[n] == GEHWEG; }
        if (g == PLATZ) return true;
        if (g == PARKPLATZ) {
            int n = 0;
            for (int dz = -3; dz <= 3; dz++) for (int dx = -3; dx <= 3; dx++) {
                int x = lx(i) + dx, z = lz(i) + dz;
                if (x >= -M && x < N + M && z >= -M && z < N + M && typ[idx(x, z)] == PARKPLATZ) n++;
            }
            return n >= 30;
        }
        return true;
    }

    void szenen() {
        // Groups are processed in this fixed order, so the early ones take the global limit of 4
        // scenes first.
        for (byte g : new byte[]{20 + Z_WOHNHOF, 20 + Z_GEWERBEHOF, 20 + Z_WERKHOF, 20 + Z_BRACHE,
                                 20 + Z_GARTEN, 20 + Z_VORGARTEN, 20 + Z_VORPLATZ, 20 + Z_PARKPLATZ,
                                 20 + Z_HOFPLATZ, HOF, BRACHE, PLATZ, GEHWEG, PARKPLATZ, ZUFAHRT, GRUEN}) {
            Szene[] vorrat = szenenFuer(g); if (vorrat.length == 0) continue;
            List<int[]> haltpunkte = new ArrayList<>(); List<Integer> raeume = new ArrayList<>(); int n = 0;
            for (int i = 0; i < S * S; i++) {
                // n counts every walkable cell of the group. Only cells that pass objektOk become
                // anchors or open spots.
                if (!inChunk(i) || gruppe(i) != g || !begehbar(i)) continue;
                n++; if (!objektOk(i)) continue;
                int maske = wandMaske(i);
                for (int d = 0; d < 4; d++)
                    if ((maske & 1 << d) != 0 && g != PLATZ && ankerOk(i, g, d)) haltpunkte.add(new int[]{i, d});
                // Plätze ankern auch an jedem fremden Nachbarn.
                if (g == PLATZ) for (int d = 0; d < 4; d++) {
                    int s = step(i, d, 1);
                    if (s >= 0 && bekannt[s] && (typ[s] != PLATZ || wand[s])) haltpunkte.add(new int[]{i, d});
                }
                // Open spots have no orthogonal wall and lie at least 3 cells from one, for scenes
                // that stand free.
                if (maske == 0 && wandDist[i] >= 3) raeume.add(i);
            }
            int ziel = dichte(g);
            if (n == 0 || ziel == 0) continue;
            // The fractional part is rounded by a per-chunk random draw. Example: n = 100 and
            // dichte 45 give 2.22, so 2 scenes, or 3 with a 22% chance.
            double misch = (double) n / ziel; int soll = (int) misch
                    + (rnd(bx, bz, 900 + g) < misch - (int) misch ? 1 : 0);
            // Sorting by a random key per anchor and direction shuffles the list
            // deterministically.
            haltpunkte.sort((p, q) -> Double.compare(rnd(p[0], 910 + p[1]), rnd(q[0], 910 + q[1])));
            raeume.sort((p, q) -> Double.compare(rnd(p, 920), rnd(q, 920)));
            int geplant = 0; int versuch = 0;
            // At most 40 attempts per group. Each attempt draws a scene and scans anchors from an
            // offset that moves with the attempt, trying both sideways orientations until one
            // placement succeeds.
            while (geplant < soll && szenen_n < 4 && versuch < 40) {
                Szene sz = waehle(vorrat, versuch * 7 + g); versuch++; boolean ok = false;
                if (sz.anWand()) for (int k = 0; k < haltpunkte.size() && !ok; k++) {
                    int[] h = haltpunkte.get((k + versuch * 5) % haltpunkte.size());
                    for (int rot : new int[]{1, -1}) if (!ok) ok = szene(sz, h[0], h[1], rot);
                } else for (int k = 0; k < raeume.size() && !ok; k++) {
                    int i = raeume.get((k + versuch * 3) % raeume.size());
                    ok = szene(sz, i, (int) (rnd(i, 930) * 4), 1);
                }
                if (ok) { geplant++; szenen_n++; }
            }
        }
    }

    /**
     * Weighted draw over the scene weights, using a per-chunk random value that extra varies
     * between attempts.
     */
    Szene waehle(Szene[] vorrat, int extra) {
        int s = 0; for (Szene v : vorrat) s += v.gewicht();
        double x = rnd(bx, bz, 940 + extra) * s;
        for (Szene v : vorrat) if ((x -= v.gewicht()) < 0) return v;
        return vorrat[vorrat.length - 1];
    }

    /** Baut eine Szene am Anker p mit Wand in Richtung d. Das erste gesetzte Teil muss passen,
     *  sonst wird nichts gebaut; insgesamt höchstens drei Behälter. */
    boolean szene(Szene sz, int p, int d, int rot) {
        // d points toward the wall and zurueck away from it. quer is d turned clockwise when rot >
        // 0 and counterclockwise otherwise, which mirrors the layout. varianten offsets the part
        // salts per anchor.
        int zurueck = d + 2 & 3, quer = rot > 0 ? d + 1 & 3 : d + 3 & 3;
        int varianten = (int) (rnd(p, 950) * 1000);
        List<int[]> platz = new ArrayList<>();   // {zelle, teilindex, kollidiert(0/1), zweite Zelle}
        List<Integer> besetzt = new ArrayList<>();
        int neueBehaelter = 0;
        boolean erstes = true;
        for (int z = 0; z < sz.teile().length; z++) {
            Teil teil = sz.teile()[z];
            // If the block of the first part to be placed is missing, the whole scene is
            // abandoned. A missing later part is only skipped.
            if (!vorhanden.test(teil.id)) {
                if (erstes) return false;
                continue;
            }
            // Only parts after the first placed one are subject to their probability.
            if (!erstes && rnd(p, 960 + z + varianten) >= teil.p) continue;
            int d2 = -1;
            int q = rel(p, quer, zurueck, teil.u, teil.v);
            boolean ok;
            if (teil.kollidiert) {
                // A blocking part needs a free object cell that is not yet taken by this scene. In
                // a wall scene, a part that needs wall support must have a wall behind it.
                ok = q >= 0 && objektOk(q) && !besetzt.contains(q) && (!sz.anWand() || !teil.wandHalt || wandHinter(q, d));
                // Wall-row parts of wall scenes also need two free cells in front. Free-standing
                // scenes instead require all 8 neighbours to be walkable and unused.
                if (ok && sz.anWand() && teil.v == 0) ok = vorneFrei(q, zurueck);
                if (ok && !sz.anWand()) ok = rundumFrei(q);
                // ueber 1 takes both sideways cells, which must pass the same object and wall
                // tests. ueber 2 takes only the clockwise or counterclockwise side and records it
                // as the second cell d2.
                if (ok && teil.ueber == 1) {
                    int r1 = step(q, quer, 1), r2 = step(q, quer + 2 & 3, 1);
                    ok = r1 >= 0 && r2 >= 0 && objektOk(r1) && objektOk(r2)
                            && !besetzt.contains(r1) && !besetzt.contains(r2)
                            && (!sz.anWand() || wandHinter(r1, d) && wandHinter(r2, d));
                    if (ok) { besetzt.add(r1); besetzt.add(r2); }
                } else if (ok && teil.ueber == 2) {
                    int r = step(q, quer, 1);
                    ok = r >= 0 && objektOk(r) && !besetzt.contains(r)
                            && (!sz.anWand() || !teil.wandHalt || wandHinter(r, d));
                    if (ok && sz.anWand() && teil.v == 0) ok = vorneFrei(r, zurueck);
                    if (ok && !sz.anWand()) ok = rundumFrei(r);
                    if (ok) { besetzt.add(r); d2 = r; }
                }
                // Rejects a container that would lift the chunk total above 3. Accepted ones are
                // counted only in neueBehaelter until the scene succeeds.
                if (ok && teil.behaelter) {
                    if (behaelter_n + neueBehaelter >= 3) ok = false; else neueBehaelter++;
                }
            } else {
                // Flat parts only need a cell where flat items may lie, at least 2 from a door and
                // outside template yards.
                ok = q >= 0 && flachOk(q) && !besetzt.contains(q)
                        && tuerDist[q] > 1 && !vorlageTabu(q);
            }
            if (!ok) {
                if (erstes) return false;
                continue;
            }
            erstes = false;
            besetzt.add(q);
            // Entry: {cell, part index, 1 if it blocks, second cell or -1}. Standing trash, such
            // as bottles, counts as blocking even though it is flat.
            platz.add(new int[]{q, z, teil.kollidiert || steht(teil.id) ? 1 : 0, d2});
        }
        if (platz.isEmpty()) return false;
        // Gathers every taken cell that blocks, including the sideways cells of wide parts, which
        // istKoll treats as blocking because they have no entry of their own.
        int[] kollis = besetzt.stream().filter(i -> istKoll(platz, i)).mapToInt(Integer::intValue).toArray();
        // The connectivity check comes before any output, so a scene that would split walkable
        // ground leaves no records or marks.
        if (kollis.length > 0 && !zusammenhang(kollis)) return false;
        for (int[] e : platz) {
            Teil teil = sz.teile()[e[1]]; int i = e[0];
            // blick 0 faces away from the wall, 2 along quer, 3 against quer, and anything else
            // gets a random direction.
            int bl = teil.blick == 0 ? zurueck : teil.blick == 2 ? quer
                    : teil.blick == 3 ? quer + 2 & 3 : (int) (rnd(i, 970 + e[1]) * 4);
            String props = "facing=" + FACING[bl] + (teil.props.isEmpty() ? "" : "," + teil.props);
            int oben = i;
            // Two-cell furniture is placed once, at the cell whose left neighbour (facing turned
            // counterclockwise) is the other cell. Example: facing north makes the axis west, so
            // with the second cell west of i the record goes at i. If the two cells do not line up
            // that way, the part is skipped.
            if (e[3] >= 0 && teil.id.startsWith("b7_furniture:")) {
                // Zweiteilige Möbel werden an der Zelle gesetzt, von der aus die zweite links liegt.
                int achse = Arrays.asList(FACING).indexOf(FACING[bl]) + 3 & 3;
                if (step(i, achse, 1) == e[3]) oben = i;
                else if (step(e[3], achse, 1) == i) oben = e[3];
                else continue;
                props += ",part=-1";
            }
            setze(oben, 1, teil.id, props, teil.kollidiert ? A_OBJEKT : A_MUELL);
            belege(i, teil.kollidiert);
        }
        // Sideways and standing-trash cells are blocked here as well, not only the cells of
        // blocking parts.
        for (int i : besetzt) if (istKoll(platz, i)) { block[i] = true; used[i] = true; }
        behaelter_n += neueBehaelter;
        // Blocked cells change begehbar, so the regions are relabelled.
        beschriften();
        return true;
    }

    /**
     * Cells with no entry of their own, the extra cells of wide parts, count as blocking.
     */
    static boolean istKoll(List<int[]> p, int i) {
        for (int[] e : p) if (e[0] == i) return e[2] == 1;
        return true;
    }

    /** Relative Position: u entlang quer, v von der Wand weg. */
    int rel(int p, int quer, int zurueck, int u, int v) {
        // Example: wall to the north (d = 0) gives zurueck south, and rot 1 gives quer east. Then
        // u = 2, v = 1 lands two cells east and one south of p. Returns -1 off the grid.
        int x = lx(p) + DX[quer] * u + DX[zurueck] * v, z = lz(p) + DZ[quer] * u + DZ[zurueck] * v;
        if (x < -M || x >= N + M || z < -M || z >= N + M) return -1;
        return idx(x, z);
    }

    /**
     * True only for a known wall cell directly in direction d.
     */
    boolean wandHinter(int i, int d) {
        int n = step(i, d, 1);
        return n >= 0 && bekannt[n] && wand[n];
    }

    /**
     * All 8 neighbours must be walkable and unused. Any neighbour beyond the grid edge fails the
     * test.
     */
    boolean rundumFrei(int i) {
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            int x = lx(i) + dx, z = lz(i) + dz;
            if (x < -M || x >= N + M || z < -M || z >= N + M) return false;
            int q = idx(x, z);
            if (q != i && !(begehbar(q) && !used[q])) return false;
        }
        return true;
    }

    // ========= Wäscheleinen zwischen hohen Zellen =========
    void leine() {
        // Role 3 gets no clothesline. Scans chunk rows (dir 0) and columns (dir 1) with index
        // 1..14 for two tall cells with a gap of 3..9 walkable courtyard cells between them. The
        // first accepted gap is used and the method returns, so a chunk gets at most one line.
        if (role == 3) return;
        for (int dir = 0; dir < 2; dir++)
        for (int a = 1; a < N - 1; a++) {
            int start = -1;
            for (int b = 0; b < N; b++) {
                int i = dir == 0 ? idx(b, a) : idx(a, b);
                // A tall cell closes the current gap and opens the next one.
                if (hoch[i] && bekannt[i]) {
                    if (start >= 0 && b - start - 1 >= 3 && b - start - 1 <= 9
                            && leineOk(dir, a, start + 1, b - 1)
                            && rnd(bx + a * 7, bz + start * 13, 980 + dir) < .45) {
                        legeLeine(dir, a, start + 1, b - 1);
                        return;
                    }
                    start = b;
                } else if (!(typ[i] == HOF && begehbar(i))) start = -1;
            }
        }
    }

    /**
     * Every cell under the line must be walkable courtyard, not free and exactly at level L, since
     * the line hangs at L+3.
     */
    boolean leineOk(int dir, int q, int von, int bis) {
        for (int z = von; z <= bis; z++) {
            int i = dir == 0 ? idx(z, q) : idx(q, z);
            if (typ[i] != HOF || !begehbar(i) || frei[i] || gy[i] != L) return false;
        }
        return true;
    }

    /**
     * Each segment shows a garment with a 55% chance, otherwise rope. A garment equal to the one
     * before it becomes rope, so the same garment never hangs twice in a row. Lines along x face
     * north and lines along z face east. 18% of the cells below get clothes on the ground where
     * flat items fit.
     */
    void legeLeine(int dir, int q, int von, int bis) {
        String[] waesche = {"shirt", "trousers", "towel", "sheet", "socks"};
        String letzte = "";
        for (int z = von; z <= bis; z++) {
            int i = dir == 0 ? idx(z, q) : idx(q, z);
            String w = rnd(i, 990) < .55 ? waesche[(int) (rnd(i, 991) * waesche.length)] : "rope";
            if (w.equals(letzte)) w = "rope"; letzte = w;
            out.add(new Setzen(wx(i), L + 3, wz(i), "b7_cities:clothesline",
                    "facing=" + (dir == 0 ? "north" : "east") + ",variant=" + w, A_LEINE, typ[i]));
            gesetzt[A_LEINE]++;
            if (rnd(i, 992) < .18 && flachOk(i)) {
                setze(i, 1, "b7_ruins:clothes_floor", "facing=" + FACING[(int) (rnd(i, 993) * 4)], A_MUELL);
                belege(i, false);
            }
        }
    }

    // ========= Büsche an Wänden und ein Baum in großen Freiflächen =========
    void baeume() {
        // Roles 0, 1 and 4 grow leaf bushes. Any other role gets dead bushes in the same spots.
        String laub = switch (role) {
            case 0 -> "minecraft:oak_leaves";
            case 1 -> "minecraft:spruce_leaves";
            case 4 -> "minecraft:birch_leaves";
            default -> null;
        };
        int platz = 0;
        // Visits courtyard and waste-lot object cells in index order. The count of 6 rises only
        // for leaf bushes, so dead bushes do not use it up.
        for (int i = 0; i < S * S && platz < 6; i++) {
            if (!inChunk(i) || typ[i] != HOF && typ[i] != BRACHE || !objektOk(i) || !wurzelt(i)) continue;
            int w = wandZahl(i);
            // Corners with 2 or more walls have a 30% chance, a single wall 3.5%, and free waste
            // ground 1.2%. Free courtyard cells never get a bush.
            double c = w >= 2 ? .30 : w == 1 ? .035 : typ[i] == BRACHE ? .012 : 0;
            if (c == 0 || rnd(i, 1010) >= c) continue;
            int gegen = -1;
            // gegen faces away from the first wall found, so two cells in front must be free.
            // Without a wall, all neighbours must be free.
            for (int d = 0; d < 4; d++) if ((wandMaske(i) & 1 << d) != 0) { gegen = d + 2 & 3; break; }
            if (gegen >= 0 && !vorneFrei(i, gegen)) continue;
            if (gegen < 0 && !rundumFrei(i)) continue;
            if (!zusammenhang(new int[]{i})) continue;
            if (laub == null) {
                setze(i, 1, "minecraft:dead_bush", "", A_PFLANZE); belege(i, false);
                bodenFuer(i, true); continue;
            }
            bodenFuer(i, true);
            setze(i, 1, laub, "persistent=true", A_BUSCH);
            // 45% of leaf bushes get a second block, making them two high.
            if (rnd(i, 1011) < .45) setze(i, 2, laub, "persistent=true", A_BUSCH);
            belege(i, true); platz++;
            beschriften();
        }
        // Role 3 gets no tree, and the method ends after the bushes.
        String stamm = switch (role) {
            case 0 -> rnd(bx, bz, 1020) < .7 ? "dynamictrees:birch" : "dynamictrees:oak";
            case 1 -> "dynamictrees:spruce";
            case 2 -> "b7_biomes:charred_spruce";
            case 4 -> "b7_biomes:weathered_oak";
            default -> null;
        };
        if (stamm == null) return;
        List<Integer> ziele = new ArrayList<>(); int oeffentlich = 0;
        for (int i = 0; i < S * S; i++) {
            // oeffentlich counts every courtyard and waste-lot cell in the chunk, not just the
            // candidates.
            if (!inChunk(i) || typ[i] != HOF && typ[i] != BRACHE) continue; oeffentlich++;
            int lx = lx(i), lz = lz(i);
            // The 3..12 window keeps the 5×5 test inside the grid. The trunk needs 3 cells to
            // walls and 4 to doors and unsafe cells.
            if (lx < 3 || lx > 12 || lz < 3 || lz > 12
                    || !objektOk(i) || !wurzelt(i) || wandDist[i] < 3
                    || tuerDist[i] < 4 || unsDist[i] < 4) continue;
            boolean frei = true;                        // 5×5 rundum frei
            for (int dz = -2; dz <= 2 && frei; dz++)
                for (int dx = -2; dx <= 2 && frei; dx++) {
                    int j = idx(lx + dx, lz + dz);
                    frei = begehbar(j) && !used[j] && (typ[j] == HOF || typ[j] == BRACHE);
                }
            if (frei) ziele.add(i);
        }
        // At least 60 such cells are needed. The chance is 45% from 160 cells upward and 25% below
        // that.
        if (ziele.isEmpty() || oeffentlich < 60) return;
        double p = oeffentlich >= 160 ? .45 : .25;
        if (rnd(bx, bz, 1021) >= p) return;
        int i = ziele.get((int) (rnd(bx, bz, 1022) * ziele.size()));
        int[] plan = new int[9];
        // Checks that the 3×3 footprint around the trunk, which is blocked below, does not cut any
        // walkable path.
        for (int k = 0; k < 9; k++) plan[k] = idx(lx(i) + k % 3 - 1, lz(i) + k / 3 - 1);
        if (!zusammenhang(plan)) return;
        bodenFuer(i, true);
        out.add(new Setzen(wx(i), gy[i], wz(i), stamm, "radius=1", A_BAUM, typ[i]));
        gesetzt[A_BAUM]++;
        // 3x3 um den Stamm freihalten.
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            used[idx(lx(i) + dx, lz(i) + dz)] = true; block[idx(lx(i) + dx, lz(i) + dz)] = true;
        }
        beschriften();
    }

    /** Legt Erde auf Naturboden; ohne ganz nur solange die Bodengrenze nicht erreicht ist. */
    void bodenFuer(int i, boolean ganz) {
        // Acts only on natural ground. With ganz false, it stops once 150 ground records exist,
        // which leaves the cell unchanged.
        if (boden[i] != B_NATUR) return;
        if (!ganz && boden_n >= 150) return;
        String id = erde(i); bodenListe.add(new Setzen(wx(i), gy[i], wz(i), id, "", A_BODEN, typ[i]));
        gesetzt[A_BODEN]++; boden[i] = B_ERDE;
        // Gravel and packed mud do not take plants, while every other earth block does.
        pflanzbar[i] = !id.endsWith("gravel") && !id.endsWith("packed_mud");
        boden_n++;
    }

    /**
     * Natural ground or plantable ground can hold roots.
     */
    boolean wurzelt(int i) { return boden[i] == B_NATUR || pflanzbar[i]; }

    /**
     * Each role has its own earth palette, drawn by a per-cell random value. Role 0 prefers moss
     * next to walls.
     */
    String erde(int i) {
        double t = rnd(i, 1100);
        boolean an = wandZahl(i) > 0;
        return switch (role) {
            case 0 -> an && t < .25 ? "minecraft:moss_block" : t < .42 ? "minecraft:grass_block" :
                    t < .60 ? "minecraft:coarse_dirt" : t < .76 ? "minecraft:podzol" :
                    t < .90 ? "minecraft:rooted_dirt" : "minecraft:moss_block";
            case 1 -> t < .45 ? "minecraft:coarse_dirt" : t < .75 ? "minecraft:podzol" : "minecraft:dirt";
            case 2 -> t < .55 ? "minecraft:coarse_dirt" : t < .70 ? "minecraft:podzol" :
                    t < .88 ? "minecraft:dirt" : "minecraft:gravel";
            case 3 -> t < .45 ? "minecraft:sand" : t < .75 ? "minecraft:coarse_dirt" :
                    t < .88 ? "minecraft:red_sand" : "minecraft:gravel";
            default -> t < .40 ? "minecraft:coarse_dirt" : t < .55 ? "minecraft:mud" :
                    t < .75 ? "minecraft:packed_mud" : "minecraft:dirt";
        };
    }

    // ========= Pflanzen =========
    String[] pflanze(int i, boolean an) {
        // Each branch returns {id, props, "1" for two-block plants}. The an flag lets role 0 place
        // large ferns next to walls.
        double t = rnd(i, 1200);
        return switch (role) {
            case 0 -> an && t < .1 ? h("minecraft:large_fern", true) : t < .4 ? h("minecraft:short_grass")
                    : t < .53 ? h("minecraft:fern") : t < .65 ? h("minecraft:tall_grass", true)
                    : t < .73 ? h("b7_overgrowth:weeds", "kind=0") : t < .77 ? h("b7_overgrowth:weeds", "kind=1")
                    : t < .82 ? h("minecraft:bush") : t < .85 ? h("minecraft:dandelion")
                    : t < .87 ? h("minecraft:oxeye_daisy")
                    : t < .91 ? h("minecraft:wildflowers", "flower_amount=" + (1 + (int) (rnd(i, 1201) * 4))
                            + ",facing=" + FACING[(int) (rnd(i, 1202) * 4)])
                    : t < .95 ? h("minecraft:leaf_litter", "segment_amount=" + (1 + (int) (rnd(i, 1203) * 4))
                            + ",facing=" + FACING[(int) (rnd(i, 1204) * 4)])
                    : h("minecraft:short_grass");
            case 1 -> t < .35 ? h("minecraft:short_grass") : t < .6 ? h("minecraft:fern")
                    : t < .8 ? h("b7_overgrowth:weeds", "kind=2") : h("minecraft:dead_bush");
            case 2 -> t < .35 ? h("minecraft:short_dry_grass") : t < .48 ? h("minecraft:tall_dry_grass")
                    : t < .70 ? h("minecraft:dead_bush") : t < .92 ? h("b7_overgrowth:weeds", "kind=2") : h("minecraft:short_grass");
            case 3 -> t < .40 ? h("minecraft:short_dry_grass") : t < .70 ? h("minecraft:dead_bush")
                    : t < .82 ? h("minecraft:tall_dry_grass") : h("b7_overgrowth:weeds", "kind=2");
            default -> t < .32 ? h("b7_overgrowth:weeds", "kind=3") : t < .55 ? h("minecraft:short_grass")
                    : t < .70 ? h("minecraft:dead_bush") : t < .85 ? h("minecraft:short_dry_grass") : h("minecraft:fern");
        };
    }
    /**
     * The third element "1" marks a plant that pflanzeSetzen completes with an upper half one
     * block higher.
     */
    static String[] h(String id) { return new String[]{id, "", "0"}; }
    static String[] h(String id, String props) { return new String[]{id, props, "0"}; }
    String[] h(String id, boolean unten) { return new String[]{id, unten ? "half=lower" : "", unten ? "1" : "0"}; }
    /**
     * Places the plant and, for two-block plants, the upper half at height 2. The cell stays
     * walkable.
     */
    void pflanzeSetzen(int i, String[] pf) {
        setze(i, 1, pf[0], pf[1], A_PFLANZE);
        if (pf[2].equals("1")) setze(i, 2, pf[0], "half=upper", A_PFLANZE);
        belege(i, false); pflanze_n++;
    }

    /**
     * zopf selects kind 5 except for roles 2 and 3, which always use kind 2.
     */
    String unkraut(int i, boolean zopf) {
        if (zopf && role != 3 && role != 2) return "kind=5";
        return switch (role) { case 3, 2 -> "kind=2"; case 4
                -> rnd(i, 1300) < .5 ? "kind=3" : "kind=0";
            default -> rnd(i, 1300) < .8 ? "kind=0" : "kind=1"; };
    }

    void pflanzen() {
        // Roles 1 and 3 raise the noise threshold for growth on natural courtyard ground, so less
        // grows there.
        double wachsen = role == 1 ? .58 : role == 3 ? .62 : .44;
        for (int i = 0; i < S * S; i++) {
            if (!inChunk(i)) continue;
            int w = wandZahl(i);
            boolean an = w > 0;
            // Zone cells grow according to their material and decay, and bare cells are skipped.
            if (zone[i] != 0) {
                if (kahl[i] || !pflanzeOk(i)) continue;
                int x = wx(i), z = wz(i); byte mm = mat[i]; double v = verfall[i];
                double nat = patch(x, z, 5, 1710);
                // Example: asphalt with one wall at decay 0.7 gives 0.04 + 0.08 + 0.35*0.5 =
                // 0.295. Holes get 0.85 and grass 0.65 to 0.95.
                double chance = loch[i] ? .85 : switch (mm) {
                    case M_PFLASTER, M_PLATTEN, M_ASPHALT, M_BETON -> .04 + .08 * Math.min(w, 2) + .35 * Math.max(0, v - .2);
                    case M_KIES -> .14 + .10 * Math.min(w, 2) + .30 * v;
                    case M_ERDE -> .35 + .12 * Math.min(w, 2) + .30 * nat;
                    case M_GRAS -> .65 + .30 * nat; case M_GARTEN -> .55 + .35 * nat; default -> 0; };
                // Grass and garden cells keep growing past the limit of 200 plants, while other
                // materials stop there.
                if (rnd(i, 1700) >= chance || pflanze_n >= 200 && mm != M_GRAS && mm != M_GARTEN) continue;
                // Plantable ground gets a real plant, always on grass, garden or holes and
                // otherwise 60% of the time. Role 0 paving may get moss carpet. Everything else
                // gets weeds.
                if (pflanzbar[i] && (mm == M_GRAS || mm == M_GARTEN || loch[i] || rnd(i, 1701) < .6))
                    pflanzeSetzen(i, pflanze(i, an));
                else if (role == 0 && (mm == M_PFLASTER || mm == M_PLATTEN) && (an || v > .6) && rnd(i, 1702) < .35)
                    { setze(i, 1, "minecraft:moss_carpet", "", A_PFLANZE); belege(i, false); pflanze_n++; }
                else { setze(i, 1, "b7_overgrowth:weeds", unkraut(i, an && rnd(i, 1703) < .4), A_PFLANZE); belege(i, false); pflanze_n++; }
                continue;
            }
            // Cells outside zones stop at the plant limit and need room for flat items.
            if (pflanze_n >= 200 || !flachOk(i)) continue;
            byte t = typ[i]; int x = wx(i), z = wz(i);
            // Natural courtyard ground at level gains earth and a plant where noise plus a wall
            // bonus exceeds the role threshold, as long as the ground budget allows. Otherwise
            // weeds grow with a chance that rises with the number of walls.
            if ((t == HOF || t == BRACHE) && boden[i] == B_NATUR && gy[i] == L) {
                if (patch(x, z, 5, 1400) + (an ? .12 : 0) > wachsen && tuerDist[i] > 1 && boden_n < 150) {
                    bodenFuer(i, false); pflanzeSetzen(i, pflanze(i, an));
                } else if (rnd(i, 1401) < .07 + .16 * Math.min(w, 2)) {
                    setze(i, 1, "b7_overgrowth:weeds", unkraut(i, an && rnd(i, 1402) < .4), A_PFLANZE);
                    belege(i, false); pflanze_n++;
                }
            } else if ((t == HOF || t == BRACHE) && boden[i] == B_ERDE) {
                // Earth courtyard cells grow plants at 18% plus 12% per wall, counting at most 2
                // walls.
                if (rnd(i, 1410) < .18 + .12 * Math.min(w, 2)) pflanzeSetzen(i, pflanze(i, an));
            } else if (t == TPLHOF) {
                // Template yards grow plants only on earth and weeds on other hard or natural
                // ground, both less often than courtyards.
                if (boden[i] == B_ERDE) {
                    if (rnd(i, 1420) < .10 + .14 * Math.min(w, 2)) pflanzeSetzen(i, pflanze(i, false));
                } else if (boden[i] == B_NATUR || boden[i] == B_FEST || boden[i] == B_KIES) {
                    if (rnd(i, 1421) < .04 + .12 * Math.min(w, 2))
                        { setze(i, 1, "b7_overgrowth:weeds", unkraut(i, an), A_PFLANZE); belege(i, false); pflanze_n++; }
                }
            } else if ((t == GEHWEG || t == PLATZ || t == ZUFAHRT || t == PARKPLATZ) && an) {
                // Public paved cells next to a wall get weeds in 10% of cases.
                if (rnd(i, 1430) < .10)
                    { setze(i, 1, "b7_overgrowth:weeds", unkraut(i, rnd(i, 1431) < .35), A_PFLANZE); belege(i, false); pflanze_n++; }
            }
        }
    }

    // ========= Laub und Müll am Straßenrand =========
    /** Liegende Fundstücke mit Gewichten. */
    static final String[][] LIEGEN = {{"b7_ruins:backpack_dark", "3"}, {"b7_ruins:backpack", "2"},
            {"b7_ruins:duffel_bag", "2"}, {"b7_cities:hard_hat", "2"}, {"b7_cities:jerrycan", "2"},
            {"b7_ruins:gas_can", "1"}, {"b7_decor:trafficcone", "2"}, {"b7_decor:teddybear", "1"},
            {"b7_ruins:car_battery", "1"}};

    /**
     * Checks the 5×5 window for leaf cover, ignoring cells beyond the grid edge.
     */
    boolean laubNah(int i) {     // Laub im Umkreis von 2
        for (int dz = -2; dz <= 2; dz++) for (int dx = -2; dx <= 2; dx++) {
            int x = lx(i) + dx, z = lz(i) + dz;
            if (x >= -M && x < N + M && z >= -M && z < N + M && laub[idx(x, z)]) return true;
        }
        return false;
    }

    /**
     * True when any orthogonal neighbour is sidewalk.
     */
    boolean rinnstein(int i) {   // Fahrbahn mit Gehweg-Nachbar
        for (int d = 0; d < 4; d++) { int n = step(i, d, 1); if (n >= 0 && typ[n] == GEHWEG) return true; }
        return false;
    }

    /**
     * 1..4 layers and a random facing, each drawn with its own salt.
     */
    String laubZustand(int i) {   // Laubstreu: 1–4 Lagen, zufällige Ausrichtung
        return "segment_amount=" + (1 + (int) (rnd(i, 1801) * 4))
                + ",facing=" + FACING[(int) (rnd(i, 1802) * 4)];
    }

    /**
     * Scans road-like cells in index order and stops after 60 placements.
     */
    void strassenrand() {
        int max = 60, cnt = 0;
        for (int i = 0; i < S * S && cnt < max; i++) {
            byte t = typ[i];
            if (t != STRASSE && t != GEHWEG && t != PARKPLATZ && t != PLATZ && t != ZUFAHRT) continue;
            if (!pflanzeOk(i)) continue;
            // Role 3 never gets leaf litter.
            boolean lb = laubNah(i) && role != 3;
            String dir = "facing=" + FACING[(int) (rnd(i, 1810) * 4)];
            double s = rnd(i, 1811);
            if (t == STRASSE) {
                boolean rs = rinnstein(i);
                // Road cells next to sidewalk start at 0.14, others at 0.02. Leaves nearby add
                // 0.20 or 0.10. Example: curb with leaves gives 0.34.
                double pL = rs ? .14 : .02;
                if (lb) pL += rs ? .20 : .10;
                if (s >= pL) continue;
                if (lb && rnd(i, 1812) < .7) setze(i, 1, "minecraft:leaf_litter", laubZustand(i), A_PFLANZE);
                else if (rs && rnd(i, 1813) < .5) setze(i, 1, "b7_overgrowth:weeds", unkraut(i, false), A_PFLANZE);
                else if (rs && tuerDist[i] > 2) setze(i, 1, zieh(new String[][]
                                {{"b7_decor:newspaper", "3"}, {"b7_decor:wastepaper_1", "2"},
                                 {"b7_ruins:litter", "3"}}, rnd(i, 1814)), dir, A_MUELL);
                else setze(i, 1, "minecraft:leaf_litter", laubZustand(i), A_PFLANZE);
                belege(i, false); cnt++;
                continue;
            }
            // s is split into bands: leaves below pF, flat trash up to pF+pM, lying finds up to
            // pF+pM+pL. Example: sidewalk without leaves gives trash below 0.035 and a find from
            // 0.035 to 0.045.
            double pF = lb ? .30 : .0, pM = t == GEHWEG ? .035 : t == PARKPLATZ ? .040 : .030,
                    pL = t == GEHWEG ? .010 : .012;
            if (s < pF) { setze(i, 1, "minecraft:leaf_litter", laubZustand(i), A_PFLANZE); belege(i, false); cnt++; }
            else if (s < pF + pM && flachOk(i)) {
                String id = zieh(MUELL_FLACH, rnd(i, 1815));
                // Standing trash that would cut a path is swapped for flat paper.
                if (steht(id) && !zusammenhang(new int[]{i})) id = "b7_decor:wastepaper_1";
                setze(i, 1, id, dir, A_MUELL);
                belege(i, steht(id)); if (steht(id)) beschriften(); cnt++; muell_n++;
            }
            else if (s < pF + pM + pL && objektOk(i) && (t != GEHWEG || wandZahl(i) > 0)) {
                // A find needs free space in front of it when it leans against a wall, or all
                // around it when it stands free. It is placed only if blocking the cell keeps the
                // neighbours connected.
                int gegen = -1;
                for (int d2 = 0; d2 < 4; d2++) if ((wandMaske(i) & 1 << d2) != 0) { gegen = d2 + 2 & 3; break; }
                if (gegen >= 0 ? vorneFrei(i, gegen) : rundumFrei(i)) {
                    String id = zieh(LIEGEN, rnd(i, 1816));
                    if (zusammenhang(new int[]{i})) {
                        setze(i, 1, id, dir, A_OBJEKT); belege(i, true); beschriften(); cnt++;
                    }
                }
            }
        }
    }

    /**
     * The weights sum to 40, so newspaper, at 6, is drawn 15% of the time.
     */
    static final String[][] MUELL_FLACH = {
            {"b7_decor:newspaper", "6"}, {"b7_decor:wastepaper_1", "4"}, {"b7_decor:wastepaper_2", "4"},
            {"b7_ruins:papers_scattered", "3"}, {"b7_ruins:newspapers_scattered", "2"},
            {"b7_ruins:litter", "6"}, {"b7_decor:bottle", "3"}, {"b7_decor:bottle_2", "3"},
            {"b7_decor:ziptopcan", "3"}, {"b7_ruins:cans_scattered", "3"}, {"b7_decor:cup_2", "2"},
            {"b7_ruins:food_scraps", "1"}};
    /**
     * Debris used only next to walls, in the branch where r is below 0.40.
     */
    static final String[][] MUELL_WAND = {
            {"b7_decor:glassshards", "2"}, {"b7_decor:glassshards_2", "2"}, {"b7_decor:glassshards_3", "2"},
            {"b7_ruins:clothes_floor", "1"}};
    /**
     * Blocking trash for the wall branch. Bricks and tires are swapped for trash bags outside the
     * types that allow them.
     */
    static final String[][] MUELL_KOLL = {
            {"b7_ruins:trash_bag", "3"}, {"b7_furniture:muellsack", "3"},
            {"b7_ruins:trash_pile_small", "2"}, {"b7_ruins:tire", "1"},
            {"b7_ruins:brick_pile", "1"}, {"b7_ruins:cardboard_box_open", "2"}};

    /**
     * Only these flat items block movement, so placing them triggers the connectivity check and
     * relabelling.
     */
    static boolean steht(String id) {    // stehender Müll versperrt die Zelle
        return id.equals("b7_decor:bottle") || id.equals("b7_decor:bottle_2")
                || id.equals("b7_decor:ziptopcan");
    }

    /** Müllwahrscheinlichkeit je Zelle einer Gruppe. */
    static double muellDichte(byte g) { return switch (g) {
        // Base chance that one cell gets trash. muell multiplies it by a wall factor.
        case GEHWEG -> .014; case PLATZ -> .030; case PARKPLATZ -> .020; case ZUFAHRT -> .020;
        case FUSSWEG -> .008; case GRUEN -> .015; case BRACHE -> .040; case HOF -> .045; case TPLHOF -> .012;
        case 20 + Z_VORGARTEN -> .025; case 20 + Z_WOHNHOF -> .050; case 20 + Z_GARTEN -> .030;
        case 20 + Z_VORPLATZ -> .035; case 20 + Z_PARKPLATZ -> .025; case 20 + Z_GEWERBEHOF -> .045;
        case 20 + Z_WERKHOF -> .040; case 20 + Z_HOFPLATZ -> .030; case 20 + Z_BRACHE -> .045;
        case 20 + Z_VORLAGE -> .012;
        default -> 0; }; }

    /**
     * Same weighted draw as the byte version, over {id, weight} rows.
     */
    static String zieh(String[][] liste, double r) {   // gewichtete Ziehung
        int s = 0; for (String[] e : liste) s += Integer.parseInt(e[1]);
        double x = r * s;
        for (String[] e : liste) if ((x -= Integer.parseInt(e[1])) < 0) return e[0];
        return liste[liste.length - 1][0];
    }

    /**
     * Visits cells in index order and stops once 26 trash items exist.
     */
    void muell() {
        for (int i = 0; i < S * S && muell_n < 26; i++) {
            if (!flachOk(i)) continue;
            byte t = typ[i];
            double d = muellDichte(gruppe(i));
            if (d == 0) continue;
            int w = wandZahl(i);                     // an Wänden und in Ecken mehr Müll
            // The factor is 1 with no wall, 2.2 with one and 3.0 with two or more. Example: a
            // courtyard corner gets 0.045 * 3 = 0.135.
            double faktor = 1 + 1.2 * Math.min(w, 1) + .8 * (w >= 2 ? 1 : 0);
            if (rnd(i, 1500) >= d * faktor) continue;
            String props = "facing=" + FACING[(int) (rnd(i, 1501) * 4)];
            double r = rnd(i, 1502);
            // When the trash sack block is missing, r is moved into [0.22, 1), so the blocking
            // branch below is never taken.
            if (!vorhanden.test("b7_furniture:muellsack") && r < .22) r = .22 + rnd(i, 1506) * .78;
            // Next to walls, on types other than template yard and footpath, r below 0.22 places
            // blocking trash. It needs the two cells in front free and the path structure kept,
            // otherwise the cell is skipped.
            if (w > 0 && t != TPLHOF && t != FUSSWEG && r < .22) {
                if (!objektOk(i)) continue;
                int gegen = -1;
                for (int d2 = 0; d2 < 4; d2++) if ((wandMaske(i) & 1 << d2) != 0) { gegen = d2 + 2 & 3; break; }
                if (!vorneFrei(i, gegen) || !zusammenhang(new int[]{i})) continue;
                String id = zieh(MUELL_KOLL, rnd(i, 1503));
                if (id.endsWith("brick_pile") && t != HOF && t != BRACHE) id = "b7_ruins:trash_bag";
                if (id.endsWith(":tire") && t == GEHWEG) id = "b7_ruins:trash_bag";
                setze(i, 1, id, props, A_MUELL); belege(i, true); beschriften();
            } else {
                // Next to walls, r below 0.40 picks wall debris, otherwise flat trash. Clothes
                // appear only on courtyard and waste ground.
                String id = w > 0 && r < .40 ? zieh(MUELL_WAND, rnd(i, 1504))
                        : zieh(MUELL_FLACH, rnd(i, 1505));
                if (id.endsWith("clothes_floor") && t != HOF && t != BRACHE) id = "b7_decor:newspaper";
                // Standing trash that would cut a path becomes newspaper.
                if (steht(id) && begehbar(i) && !zusammenhang(new int[]{i}))
                    id = "b7_decor:newspaper";
                boolean stehend = steht(id);
                setze(i, 1, id, props, A_MUELL); belege(i, stehend);
                if (stehend) beschriften();
            }
            // Counts every item placed by either branch toward the limit of 26.
            muell_n++;
        }
    }
}
