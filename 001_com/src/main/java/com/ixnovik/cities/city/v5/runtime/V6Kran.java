/*
 * Plans a tower crane around an origin and places it through a Canvas, either all of it or
 * nothing. build checks minimum sizes, then plan() records every block in parallel position/state
 * lists, plus cells to hold and cells to keep, and tests all of them with free. Only if that
 * succeeds does write() lay the concrete foundation and pass keeps, holds and blocks to the
 * canvas. Offsets along the jib are scaled by V6Bauten.DA[jib] onto X, and offsets across it are
 * added to Z unchanged. The mast head sits at mastHeight+1, with the railing and walkway at
 * mastHeight+2.
 */
package com.ixnovik.cities.city.v5.runtime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Ein Baukran auf Betonfundament: Mast, Ausleger, Gegenausleger, Maschinendeck,
 * Laufkatze mit Haken.
 */
final class V6Kran {

    /** Spielraum-Schnittstelle zur konkreten Welt. */
    interface Canvas {
        /**
         * plan tests every planned, held and kept cell with this before anything is written, and a
         * single false aborts the whole crane.
         */
        boolean free(int x, int y, int z);

        void set(int x, int y, int z, BlockState state);

        void hold(int x, int y, int z);

        /**
         * Takes no height; write calls it for each foundation column.
         */
        void ground(int x, int z, BlockState state);

        void keep(int x, int y, int z);

        /**
         * Maps a side index to a direction name used as a block-state property; "east" or "west"
         * for the jib index makes the beams use the x axis.
         */
        String dir(int side);

        /**
         * Gives the ground height under the trolley, which limits how far the hook may hang.
         */
        int top(int x, int z);

        /**
         * Called with fixed salts 781 and 782 to vary the trolley position and the hook height.
         */
        long hash(long salt);
    }

    static final int MAST_MIN = 17;
    static final String RAIL = "nether_brick_fence";

    private final Canvas canvas;
    private final int originX;
    private final int originZ;
    /** Auslegerrichtung als Index für dir(). */
    private final int jib;
    private final int mastHeight;
    private final int jibLength;
    private final int counterweightLen;

    /**
     * Entry i of cells is placed with entry i of blocks; put is the only method that adds to
     * either list, so the two stay aligned.
     */
    private final List<int[]> cells = new ArrayList<>();
    private final List<BlockState> blocks = new ArrayList<>();
    /**
     * Cells that get no block but must be free; they are passed to hold in write and are filled
     * only by machineDeck.
     */
    private final List<int[]> held = new ArrayList<>();
    /**
     * Access cells that must stay free (ladder entry, cabin access, space beside the signage);
     * they are passed to keep in write.
     */
    private final List<int[]> kept = new ArrayList<>();

    private V6Kran(Canvas canvas, int originX, int originZ, int jib,
                   int mastHeight, int jibLength, int counterweightLen) {
        this.canvas = canvas;
        this.originX = originX;
        this.originZ = originZ;
        this.jib = jib;
        this.mastHeight = mastHeight;
        this.jibLength = jibLength;
        this.counterweightLen = counterweightLen;
    }

    static boolean build(Canvas canvas, int originX, int originZ, int jib,
                         int mastHeight, int jibLength, int counterweightLen) {
        // Rejects small dimensions before any canvas call, so false here means nothing was placed.
        if (jibLength < 6 || counterweightLen < 3 || mastHeight < 8) return false;
        var kran = new V6Kran(canvas, originX, originZ, jib, mastHeight,
                jibLength, counterweightLen);
        // write runs only if plan returned true, so a failed plan leaves the canvas untouched.
        return kran.plan() && kran.write();
    }

    private int worldX(int along) {
        // Example: originX 100, along 5 and a DA[jib] of -1 give 95.
        return originX + along * V6Bauten.DA[jib];
    }

    private int worldZ(int across) {
        // The across offset is not turned by jib.
        return originZ + across;
    }

    private void put(int dx, int y, int dz, BlockState state) {
        cells.add(new int[] {worldX(dx), y, worldZ(dz)});
        blocks.add(state);
    }

    private static BlockState leisure(String path, String... props) {
        return V6Bauten.leisure(path, props);
    }

    private static BlockState minecraftBlock(String path, String... props) {
        return V5Decor.b("minecraft:" + path, props);
    }

    private boolean plan() {
        String axis = this.canvas.dir(jib).equals("east") || this.canvas.dir(jib).equals("west") ? "x" : "z";
        String jibDir = this.canvas.dir(jib);
        String mastDir = this.canvas.dir(0);
        BlockState mast = leisure("crane_mast");
        BlockState jibBeam = leisure("crane_jib", "axis", axis);
        BlockState cab = leisure("crane_cab", "facing", jibDir);
        BlockState counterweight = leisure("crane_counterweight");
        BlockState trolley = leisure("crane_trolley", "axis", axis);
        BlockState hook = leisure("crane_hook");
        BlockState fence = minecraftBlock(RAIL);
        BlockState ladder = minecraftBlock("ladder", "facing", mastDir, "waterlogged", "false");
        BlockState hatch = minecraftBlock("waxed_copper_trapdoor",
                "facing", mastDir, "half", "top", "open", "false",
                "powered", "false", "waterlogged", "false");
        // trolley and hook are left out here; if either is missing, only the trolley section is
        // skipped.
        if (mast == null || jibBeam == null || cab == null || counterweight == null
                || fence == null || ladder == null || hatch == null) return false;
        // Railing and walkway level, one above the 5x5 mast head at mastHeight+1.
        int jibY = mastHeight + 2;
        var cabins = new BlockState[4];
        String[] cabinParts = new String[] {"front_lower", "front_upper", "rear_lower", "rear_upper"};
        for (int k = 0; k < 4; k++) {
            cabins[k] = leisure("crane_cabin", "facing", jibDir,
                    "part", cabinParts[k], "open", "false");
        }
        // All four cabin parts must resolve, otherwise the single cab block is used in the railing
        // instead.
        boolean cabinsOk = cabins[0] != null && cabins[1] != null
                && cabins[2] != null && cabins[3] != null;
        // Kabine unter dem Ausleger, falls dort Platz ist.
        int base = mastHeight - 1;
        // Example mastHeight 12: base is 11, the cabin occupies along 2–3 at y 11–12 with beams at
        // y 10, and along 1 at y 11–12 serves as access.
        boolean baseFree = cabinsOk
                && this.canvas.free(worldX(2), base, worldZ(0))
                && this.canvas.free(worldX(2), base + 1, worldZ(0))
                && this.canvas.free(worldX(3), base, worldZ(0))
                && this.canvas.free(worldX(3), base + 1, worldZ(0))
                && this.canvas.free(worldX(2), base - 1, worldZ(0))
                && this.canvas.free(worldX(3), base - 1, worldZ(0))
                && this.canvas.free(worldX(1), base, worldZ(0))
                && this.canvas.free(worldX(1), base + 1, worldZ(0));

        // Mast mit Leiter in der Mitte.
        for (int y = 1; y <= mastHeight; y++) {
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                // The centre column is the ladder; mast cell (1,0) from base upward becomes cabin
                // access when baseFree; (0,-1) stays open at y 1–2 as the ladder entry.
                if (dx == 0 && dz == 0) put(0, y, 0, ladder);
                else if (baseFree && dx == 1 && dz == 0 && y >= base) {
                    // Zugang zur Kabine an der Auslegerseite freihalten.
                    kept.add(new int[] {worldX(1), y, worldZ(0)});
                } else if (!(dx == 0 && dz == -1 && y <= 2)) {
                    put(dx, y, dz, mast);
                } // Einstieg zur Leiter bleibt offen.
            }
        }
        // Zugang zum Mastfuß freihalten.
        for (int y = 1; y <= 2; y++) {
            // Two cells deep in front of the ladder entry stay free at y 1–2.
            kept.add(new int[] {worldX(0), y, worldZ(-1)});
            kept.add(new int[] {worldX(0), y, worldZ(-2)});
        }
        var noticeLower = leisure("fence_notice", "facing", mastDir, "part", "lower", "variant", "keep_out");
        var noticeUpper = leisure("fence_notice", "facing", mastDir, "part", "upper", "variant", "keep_out");
        var keepOutSign = leisure("keep_out_sign", "facing", mastDir);
        var fenceLower = leisure("construction_fence", "axis", axis, "part", "lower", "cover", "none");
        var fenceUpper = leisure("construction_fence", "axis", axis, "part", "upper", "cover", "none");
        // Tries the notice variant first, then fence plus sign; if neither fits, no signage is
        // placed, and each variant keeps (0,-3) open.
        if (noticeLower != null && noticeUpper != null
                && this.canvas.free(worldX(1), 1, worldZ(-2)) && this.canvas.free(worldX(1), 2, worldZ(-2))
                && this.canvas.free(worldX(0), 1, worldZ(-3)) && this.canvas.free(worldX(0), 2, worldZ(-3))) {
            put(1, 1, -2, noticeLower);
            put(1, 2, -2, noticeUpper);
            for (int y = 1; y <= 2; y++) kept.add(new int[] {worldX(0), y, worldZ(-3)});
        } else if (keepOutSign != null && fenceLower != null && fenceUpper != null
                && this.canvas.free(worldX(1), 1, worldZ(-2)) && this.canvas.free(worldX(1), 2, worldZ(-2))
                && this.canvas.free(worldX(1), 2, worldZ(-3))
                && this.canvas.free(worldX(0), 1, worldZ(-3)) && this.canvas.free(worldX(0), 2, worldZ(-3))) {
            put(1, 1, -2, fenceLower);
            put(1, 2, -2, fenceUpper);
            put(1, 2, -3, keepOutSign);
            for (int y = 1; y <= 2; y++) kept.add(new int[] {worldX(0), y, worldZ(-3)});
        }
        // Mastkopf: geschlossenes Quadrat, mittig die Zugangsluke.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            // The hatch at the centre sits directly above the ladder column.
            put(x, mastHeight + 1, z, x == 0 && z == 0 ? hatch : jibBeam);
        }
        // Geländer um den Mastkopf; ohne Platz unter dem Ausleger sitzt die Kabine im Geländer.
        boolean altCab = cabinsOk && !baseFree;
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            // Only the ring of the 5x5 square gets railing.
            if (Math.abs(x) != 2 && Math.abs(z) != 2) continue;
            if (x == 2 && z == 0) continue; // Durchgang zum Ausleger
            if (x == -2 && Math.abs(z) <= 1) continue; // Durchgang zu Gegenausleger
            if (altCab && x == 2 && z == -1) continue; // Einbaustelle der Kabine
            // The cab block appears only at (2,-2) and only when the four-part cabin is
            // unavailable.
            put(x, jibY, z, x == 2 && z == -2 && !cabinsOk ? cab : fence);
        }
        if (baseFree) {
            put(3, base, 0, cabins[0]);
            put(3, base + 1, 0, cabins[1]);
            put(2, base, 0, cabins[2]);
            put(2, base + 1, 0, cabins[3]);
            put(2, base - 1, 0, jibBeam);
            put(3, base - 1, 0, jibBeam);
        } else if (altCab) {
            put(2, jibY, -1, cabins[0]);
            put(2, jibY + 1, -1, cabins[1]);
            put(1, jibY, -1, cabins[2]);
            put(1, jibY + 1, -1, cabins[3]);
        }

        // Ausleger.
        for (int x = 3; x <= 2 + jibLength; x++) {
            // Example jibLength 6: beams at along 3–8, three wide, with railing on both sides and
            // an end cap at (8,0).
            for (int z = -1; z <= 1; z++) put(x, mastHeight + 1, z, jibBeam);
            put(x, jibY, -1, fence);
            put(x, jibY, 1, fence);
        }
        // Geländerabschluss am Auslegerende
        put(2 + jibLength, jibY, 0, fence);
        // Gegenausleger mit Gegengewicht.
        int tail = -2 - counterweightLen;
        // Example counterweightLen 3: tail is -5, the deck covers along -5 to -3, and the
        // counterweight fills the middle three cells at -5.
        for (int x = tail; x <= -3; x++) for (int z = -2; z <= 2; z++) {
            boolean cw = x == tail && Math.abs(z) <= 1;
            put(x, mastHeight + 1, z, cw ? counterweight : jibBeam);
            if (Math.abs(z) == 2) put(x, jibY, z, fence);
        }
        // Gegengewicht auch unter und über dem Gegenausleger.
        for (int z = -1; z <= 1; z++) {
            put(tail, mastHeight, z, counterweight);
            put(tail, jibY, z, counterweight);
        }
        machineDeck(jibY, tail);
        // Warnlichter an beiden Enden.
        var candle = minecraftBlock("red_candle", "candles", "1", "lit", "true", "waterlogged", "false");
        if (candle != null && this.canvas.free(worldX(2 + jibLength), jibY + 1, worldZ(0)))
            put(2 + jibLength, jibY + 1, 0, candle);
        if (candle != null && this.canvas.free(worldX(tail), jibY + 1, worldZ(0)))
            put(tail, jibY + 1, 0, candle);
        // Laufkatze mit Kette und Haken.
        int trolleyX = 2 + Math.min(jibLength - 1,
                Math.max(3, jibLength / 2 + (int) Math.floorMod(canvas.hash(781L), (long) Math.max(1, jibLength / 3))));
        // Example jibLength 9: 4 plus hash mod 3 gives 4–6, the clamps keep that, and trolleyX
        // becomes 6–8, never beyond the last jib cell at 2+jibLength.
        if (trolley != null && hook != null) {
            int groundY = this.canvas.top(worldX(trolleyX), worldZ(0));
            // Example mastHeight 12, ground 0: the modulus is 6, so the hook lands at y 3–8, and
            // never lower than two above ground.
            int hookY = Math.max(groundY + 2,
                    mastHeight - 4 - (int) Math.floorMod(canvas.hash(782L), (long) Math.max(1, mastHeight - groundY - 6)));
            put(trolleyX, mastHeight, 0, trolley);
            // The chain hangs only if there is room for at least one link between the trolley at
            // mastHeight and the hook.
            if (hookY <= mastHeight - 2) {
                var chain = minecraftBlock("iron_chain", "axis", "y", "waterlogged", "false");
                for (int y = mastHeight - 1; y > hookY; y--) put(trolleyX, y, 0, chain);
                put(trolleyX, hookY, 0, hook);
                // Unter dem Haken hängt eine Palette, wenn dort Platz ist.
                var pallet = leisure("material_pallet", "facing", mastDir, "load", "bricks");
                // The pallet must not go below ground height and needs a free cell.
                if (pallet != null && hookY - 1 >= groundY
                        && this.canvas.free(worldX(trolleyX), hookY - 1, worldZ(0)))
                    put(trolleyX, hookY - 1, 0, pallet);
            }
        }

        // All three lists are checked only after planning, so partial layouts are never written.
        for (var c : cells)
            if (!this.canvas.free(c[0], c[1], c[2])) return false;
        for (var c : held) if (!this.canvas.free(c[0], c[1], c[2])) return false;
        for (var c : kept) if (!this.canvas.free(c[0], c[1], c[2])) return false;
        // Der Laufweg auf Geländerhöhe muss frei oder selbst geplant sein.
        for (int x = tail + 1; x <= 1 + jibLength; x++) for (int z = -1; z <= 1; z++) {
            // Beyond along 2 only the middle row is walkway; the mast head and counter-jib cover
            // three rows, and both heights jibY and jibY+1 must be clear.
            if (x > 2 && z != 0) continue;
            for (int y = jibY; y <= jibY + 1; y++) {
                if (!planned(worldX(x), y, worldZ(z)) && !this.canvas.free(worldX(x), y, worldZ(z)))
                    return false;
            }
        }
        return true;
    }

    /**
     * Linear scan over all planned cells, so each call costs O(cells).
     */
    private boolean planned(int x, int y, int z) {
        for (var c : cells) if (c[0] == x && c[1] == y && c[2] == z) return true;
        return false;
    }

    /**
     * Maschinendeck auf dem Gegenausleger: Werkzeugkisten und Generator, je nach
     * Länge des Gegenauslegers.
     */
    private void machineDeck(int jibY, int tail) {
        // The facing is computed from the side one step round from the counter-jib index.
        int gegenAus = (jib + 2) % 4; // Richtung des Gegenauslegers
        String facing = this.canvas.dir((gegenAus + 3) % 4);
        // Under build's minimum counterweightLen of 3, tail is at most -5, so this branch applies
        // whenever plan runs.
        if (-3 > tail) {
            var p = V5Decor.prop("toolbox", this.canvas.dir(2));
            if (p != null) put(-3, jibY, -1, p);
            var t = V5Decor.prop("zcraft_decorations:dian_xiang_9", this.canvas.dir(0));
            if (t != null) { put(-3, jibY, 1, t); held.add(new int[] {worldX(-3), jibY + 1, worldZ(1)}); }
        }
        // Needs tail below -5, that is counterweightLen of at least 4; the held cells reserve
        // neighbouring space next to and above these props.
        if (-5 > tail) {
            var gw = V5Decor.prop("zcraft_decorations:sfz_daxinggongjuxiang", facing);
            if (gw != null) { put(-4, jibY, -1, gw); held.add(new int[] {worldX(-5), jibY, worldZ(-1)}); }
            var mo = V5Decor.prop("zcraft_decorations:sfz_fadianji", facing);
            if (mo != null) {
                put(-4, jibY, 1, mo);
                held.add(new int[] {worldX(-5), jibY, worldZ(1)});
                held.add(new int[] {worldX(-4), jibY + 1, worldZ(1)});
                held.add(new int[] {worldX(-5), jibY + 1, worldZ(1)});
            }
        }
    }

    private boolean write() {
        // Betonfundament: unter dem Mast immer, am Rand nur auf freien oder eigenen Zellen.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            // The inner 3x3 under the mast always gets concrete; ring columns are skipped when y 1
            // is occupied by something not planned here.
            if (Math.abs(x) > 1 || Math.abs(z) > 1) {
                if (!this.canvas.free(worldX(x), 1, worldZ(z)) && !planned(worldX(x), 1, worldZ(z)))
                    continue;
            }
            this.canvas.ground(worldX(x), worldZ(z), minecraftBlock("gray_concrete"));
        }
        // Keeps and holds are registered before any block is set.
        for (var k : kept) this.canvas.keep(k[0], k[1], k[2]);
        for (var h : held) this.canvas.hold(h[0], h[1], h[2]);
        for (int i = 0; i < cells.size(); i++) {
            var c = cells.get(i);
            this.canvas.set(c[0], c[1], c[2], blocks.get(i));
        }
        // Foundation and placement report no failure, so success has already been decided by plan.
        return true;
    }
}
