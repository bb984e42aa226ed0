/*
 * Decorates town filler areas by kind and furnishes the larger secondary plaza squares. The kinds
 * are fields, pastures, meadows, parks, cemeteries and sports grounds, and any other kind that
 * reaches lay becomes a construction site. Each filler is wrapped in a Frame that turns local (u
 * along, v across) coordinates into world cells by the filler's facing, so every layout is written
 * once in local terms. All output goes into the shared V5Decor, through groundAt, column and its
 * bench, lamp, prop, bed and site helpers, or by editing its columns map directly. Variety comes
 * from dec.hash of world positions with fixed salts, fed to dec.pick. squares flood-fills the
 * plaza raster and calls furnish once for each large region; furnish keeps dec.plazaWork set while
 * it works and draws advertising column variants from a deck that this instance keeps across
 * calls.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.IntBinaryOperator;
import java.util.function.ToDoubleBiFunction;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Apart from the advertising column deck it keeps no state of its own; everything else lives in
 * the V5Decor it wraps. lay sends six kinds to their builders by name and lets every other kind,
 * hochhausplatz among them, fall through to the construction site.
 */
final class V6Decor {

    /**
     * True only for the seven kinds in KINDS; lay's switch names six of them and reaches
     * hochhausplatz through its default branch.
     */
    static boolean lays(String kind) { return KINDS.contains(kind); }

    private static final Set<String> KINDS =
            Set.of("acker", "weide", "wiese", "park", "friedhof", "sportplatz", "hochhausplatz");
    /**
     * Used for field borders, fallow strips and meadows, always indexed with pick(...,
     * FIELD_FLOWERS.length), so the list can grow without touching those callers.
     */
    private static final String[] FIELD_FLOWERS = {"poppy", "cornflower", "oxeye_daisy", "dandelion", "azure_bluet"};
    /**
     * Only the cemetery uses this list; the index comes from the grave's own hash, so every flower
     * on one grave is the same kind.
     */
    private static final String[] GRAVE_FLOWERS = {
            "poppy", "cornflower", "oxeye_daisy", "lily_of_the_valley", "white_tulip", "red_tulip", "allium"};

    /**
     * Shared decoration state: the origin, the raster, the plan, the columns map keyed by x + z *
     * w, and the hash, pick and placement helpers that every method here writes through.
     */
    private final V5Decor dec;
    V6Decor(V5Decor dec) { this.dec = dec; }

    /** An area as its own coordinate system: u runs along, v across,
     *  turned by the filler's facing. */
    final class Frame {
        /**
         * The area being decorated; its facing decides how x, z and face map local values below.
         */
        final V5TownPlan.Filler filler;
        /**
         * When the facing has a nonzero dz, u runs over the width and along is w; otherwise the
         * two swap. A 20 by 12 filler whose facing has dz != 0 gives along 20 and across 12.
         */
        final int along;
        final int across;
        /** Hash base for this filler. */
        final long seed;

        /**
         * The seed hashes the filler's world corner with salt 4000 + index, so two fillers that
         * share a corner still get different layouts as long as their indices differ.
         */
        Frame(V5TownPlan.Filler filler, int index) {
            this.filler = filler;
            boolean alongZ = filler.facing().dz != 0;
            this.along = alongZ ? filler.w() : filler.h();
            this.across = alongZ ? filler.h() : filler.w();
            this.seed = dec.hash(dec.originX + filler.x0(),
                    dec.originZ + filler.z0(), 4000 + index);
        }

        /** Local (u along, v across) to world x. */
        int x(int u, int v) {
            // For N, u counts up from x0; for S it counts back from the far edge (w = 10, u = 0
            // gives x0 + 9). For W and E, x follows v instead, and E is mirrored in the same way.
            return switch (filler.facing()) {
                case N -> filler.x0() + u;
                case S -> filler.x0() + filler.w() - 1 - u;
                case W -> filler.x0() + v;
                case E -> filler.x0() + filler.w() - 1 - v;
            };
        }

        /** Local (u along, v across) to world z. */
        int z(int u, int v) {
            // Matches x: N and E step z forward from z0 (by v and by u), while S and W count back
            // from z0 + h - 1. Each (u, v) in range therefore lands on its own cell of the
            // filler's rectangle.
            return switch (filler.facing()) {
                case N -> filler.z0() + v;
                case S -> filler.z0() + filler.h() - 1 - v;
                case W -> filler.z0() + filler.h() - 1 - u;
                case E -> filler.z0() + u;
            };
        }

        /** Turns a local direction (du, dv) into a compass facing. */
        String face(int du, int dv) {
            // Rotates the local vector by the same rule that x and z use, which gives a world step
            // (wu, wv) in which east is +x and south is +z.
            int wu;
            int wv;
            switch (filler.facing()) {
                case N -> { wu = du; wv = dv; }
                case S -> { wu = -du; wv = -dv; }
                case W -> { wu = dv; wv = -du; }
                default -> { wu = -dv; wv = du; }
            }
            // Only one axis is named: any x component wins over z, and a zero vector falls through
            // to north. Facing W with (0, -1) gives wu = -1, so the result is west.
            return wu > 0 ? "east"
                    : wu < 0 ? "west"
                    : wv > 0 ? "south" : "north";
        }

        /**
         * Every placement helper below checks these bounds before converting coordinates, because
         * x and z would map out-of-range values onto cells outside the filler.
         */
        boolean in(int u, int v) {
            return u >= 0 && v >= 0 && u < along && v < across;
        }

        /**
         * Hashes the world cell rather than the local one, so for a given salt a cell gets the
         * same value whichever frame asks.
         */
        long h(int u, int v, long salt) {
            return dec.hash(x(u, v), z(u, v), salt);
        }

        /**
         * The test used before single props: the cell is in bounds, open in the decor, and outside
         * every scene's margin.
         */
        boolean free(int u, int v) {
            return in(u, v) && dec.open(x(u, v), z(u, v))
                    && !nearScene(x(u, v), z(u, v));
        }

        /** Free and also away from the area's edge. */
        boolean clear(int u, int v) {
            // Bounds come first, before x and z are converted.
            if (!in(u, v)) {
                return false;
            }
            int wx = x(u, v);
            int wz = z(u, v);
            // Adds nearEdge to the free test. The crane row and the formwork deck use it because
            // whole rectangles there must lie well inside the area.
            return dec.open(wx, wz) && !dec.nearEdge(wx, wz)
                    && !nearScene(wx, wz);
        }

        /** Places a column of states, unless the cell is outside the
         *  frame or near a scene. */
        void col(int u, int v, BlockState... states) {
            // Only bounds and scene distance are checked here, not dec.open. Layouts that must
            // avoid cells already taken test free or clear themselves first.
            if (in(u, v) && !nearScene(x(u, v), z(u, v))) {
                dec.column(x(u, v), z(u, v), states);
            }
        }

        void ground(int u, int v, BlockState state, byte light) {
            // Ground is set even near scenes; only the bounds are checked, and the light byte is
            // passed on unchanged.
            if (in(u, v)) {
                dec.groundAt(x(u, v), z(u, v), state, light);
            }
        }

        void bench(int u, int v, int du, int dv) {
            // Quietly skips a taken cell, so callers can aim benches at fixed spots without
            // checking first.
            if (!free(u, v)) {
                return;
            }
            dec.bench(x(u, v), z(u, v), face(du, dv), false);
        }

        void lamp(int u, int v, int du, int dv) {
            if (!free(u, v)) {
                return;
            }
            dec.lampAt(x(u, v), z(u, v), face(du, dv), false);
        }

        /** A named prop facing (du, dv), if the cell is free. */
        void prop(int u, int v, String system, int du, int dv) {
            if (!free(u, v)) {
                return;
            }
            // V5Decor.prop can yield null, and then nothing is placed.
            BlockState s = V5Decor.prop(system, face(du, dv));
            if (s != null) {
                dec.column(x(u, v), z(u, v), s);
            }
        }

        /** May a part be set at height ROOM of the column at (u, v)?
         *  Only away from the edge and scenes, and only where that
         *  height is still empty. */
        boolean mergeable(int u, int v, int room) {
            // A negative room index is rejected before it could reach col.get.
            if (!in(u, v) || room < 0) {
                return false;
            }
            int wx = x(u, v);
            int wz = z(u, v);
            if (dec.nearEdge(wx, wz) || nearScene(wx, wz)) {
                return false;
            }
            List<BlockState> col = dec.columns.get(wx + wz * dec.w);
            // With no column yet, the cell must be open. With a column, the height must lie past
            // its end or on a null slot. For a column [fence, null, lantern], room 1 and room 5
            // are mergeable but room 2 is not.
            return col == null ? dec.open(wx, wz) : room >= col.size() || col.get(room) == null;
        }

        /** Sets one part into an existing column, keeping the rest. */
        void merge(int u, int v, int room, BlockState state) {
            // mergeable carries the bounds, edge, scene and occupancy checks, so merge never
            // replaces an existing part.
            if (!mergeable(u, v, room) || state == null) {
                return;
            }
            int col = x(u, v) + z(u, v) * dec.w;
            List<BlockState> cur = dec.columns.get(col);
            // Works on a copy and puts the copy back, so a list read from the map earlier stays as
            // it was.
            List<BlockState> next = cur == null ? new ArrayList<>() : new ArrayList<>(cur);
            // Pads with nulls up to the room index. A two-part column merged at room 4 becomes
            // five entries, with nulls at 2 and 3.
            while (next.size() <= room) {
                next.add(null);
            }
            next.set(room, state);
            dec.columns.put(col, next);
        }

        /** Column height (number of stacked parts) at (u, v). */
        int top(int u, int v) {
            if (!in(u, v)) {
                return 0;
            }
            List<BlockState> col = dec.columns.get(x(u, v) + z(u, v) * dec.w);
            if (col == null) {
                return 0;
            }
            // Scans from the top so that trailing nulls do not count: [a, null, b, null] has top
            // 3, and an all-null column has top 0.
            for (int p = col.size() - 1; p >= 0; p--) {
                if (col.get(p) != null) {
                    return p + 1;
                }
            }
            return 0;
        }
    }

    /** Is world x/z within a scene's radius, plus a margin? */
    private boolean nearScene(int x, int z) {
        // Measures from the cell centre (x + 0.5, z + 0.5) to every scene in the plan, with a
        // margin of 1.5 beyond the radius. It runs once for each cell asked about, so its cost
        // grows with the number of scenes.
        for (V5TownPlan.Scene scene : dec.plan.scenes()) {
            if (Math.hypot(x + 0.5 - scene.x(), z + 0.5 - scene.z())
                    < scene.radius() + 1.5) {
                return true;
            }
        }
        return false;
    }

    void lay(V5TownPlan.Filler filler, int index) {
        // A fresh Frame is built for each call, so the index given here feeds the frame seed and,
        // through it, every choice made for the area.
        Frame frame = new Frame(filler, index);
        switch (filler.kind()) {
            case "acker" -> field(frame);
            case "weide" -> pasture(frame);
            case "wiese" -> meadow(frame);
            case "park" -> park(frame);
            case "friedhof" -> cemetery(frame);
            case "sportplatz" -> sports(frame);
            default -> site(frame);
        }
        // The tag is added after the builder has run and uses the filler's kind as given, even
        // when the default branch handled it.
        dec.laid.add("v6:" + filler.kind());
    }

    /**
     * Clamps the bound to at least 1, so sizes that shrink to zero or below on small areas still
     * reach dec.pick with a positive bound; along - 4 with along 3 is one case. Callers use the
     * result as an index below n.
     */
    private int pick(long h, int n) {
        return dec.pick(h, Math.max(1, n));
    }

    // The advertising column variants are dealt from a shuffled deck,
    // so each set appears once per round.
    private static final int COLUMN_SETS = 8;

    /**
     * The current order of variants 0..7. columnsDealt counts every deal made on this instance,
     * across all squares.
     */
    private final int[] columnDeck = new int[COLUMN_SETS];
    private int columnsDealt;

    /**
     * At the start of each round of eight it refills the deck with 0..7 and shuffles it. Deals
     * 0..7 therefore give each variant once, and deal 8 starts round 1 in a new order.
     */
    private int nextColumnSet() {
        int i = columnsDealt % COLUMN_SETS;
        if (i == 0) {
            for (int k = 0; k < COLUMN_SETS; k++) {
                columnDeck[k] = k;
            }
            // The round number columnsDealt / 8 alone seeds the shuffle, so a round's order does
            // not depend on where the square lies.
            long h = dec.hash(9200L, columnsDealt / COLUMN_SETS, 0L);
            // Fisher–Yates from the top: slot k swaps with a j chosen among 0..k, which keeps the
            // deck a permutation.
            for (int k = COLUMN_SETS - 1; k > 0; k--) {
                int j = dec.pick(dec.hash(h, k, 1L), k + 1);
                int t = columnDeck[k];
                columnDeck[k] = columnDeck[j];
                columnDeck[j] = t;
            }
        }
        columnsDealt++;
        // i was taken before the increment, so the first deal of a round reads slot 0 of the
        // freshly shuffled deck.
        return columnDeck[i];
    }

    // ============================================================
    //  ACKER
    // ============================================================

    /**
     * A field: a dirt path along v = 0..2, crop strips with
     * irrigation ditches, fallow strips, a scarecrow, and a
     * harvest corner at the far end.
     */
    private void field(Frame f) {
        int along = f.along;
        int across = f.across;

        // Wheat and potatoes appear twice, so they are picked about twice as often as carrots or
        // beetroots.
        String[] crops = {"wheat", "carrots", "potatoes", "beetroots", "wheat", "potatoes"};

        // ERNTE: Vogelscheuche auf einem Streifen, Heu in der Ecke.
        int harvest = along - 8;
        // The harvest yard covers u from along - 8 up to the border and v up to gap, which is rows
        // 3 to 7 beside the track.
        int gap = 7;
        int strips = Math.max(1, (along - 2) / 9);
        // The scarecrow strip is chosen among the full nine-wide strips. With along 40 there are
        // 4, so the scarecrow stands at u 3, 12, 21 or 30, halfway across in v.
        int scarecrow = 3 + 9 * pick(f.seed >>> 3, strips);
        f.col(scarecrow, across / 2,
                V5Decor.mc("oak_fence"),
                V5Decor.mc("hay_block", "axis", "y"),
                V5Decor.mc("carved_pumpkin", "facing", f.face(0, -1)));
        // Each entry is {du, dv, height}, measured from the yard's start at v = 3; height 2 stacks
        // two bales. Together the six bales form a small heap inside the yard.
        for (int[] bale : new int[][]{{1, 1, 2}, {2, 1, 2}, {1, 2, 2}, {2, 2, 1}, {3, 1, 1}, {1, 3, 1}}) {
            BlockState hay = V5Decor.mc("hay_block", "axis", "y");
            f.col(harvest + bale[0], 3 + bale[1],
                    bale[2] == 2 ? new BlockState[]{hay, hay} : new BlockState[]{hay});
        }

        // Fass, Komposter und Kessel beim Heu.
        f.col(harvest + 5, 4, V5Decor.mc("barrel", "facing", "up"));
        f.col(harvest + 5, 5, V5Decor.mc("composter", "level", "4"));
        f.col(harvest + 4, 6, V5Decor.mc("water_cauldron", "level", "2"));

        // This loop runs after the scarecrow and hay are placed. Its branches are tried in order
        // (track, border, yard, ditch, fallow, crop), and the first branch that matches settles
        // the cell.
        for (int u = 0; u < along; u++) {
            for (int v = 0; v < across; v++) {
                long h = f.h(u, v, 31);

                // Rows 0..2 form the farm track. The middle row is grass, and elsewhere one cell
                // in five is coarse dirt instead of path.
                if (v <= 2) {
                    // FELDWEG.
                    f.ground(u, v, v == 1 ? V5Decor.mc("grass_block")
                            : pick(h, 5) == 0 ? V5Decor.mc("coarse_dirt")
                            : V5Decor.mc("dirt_path"), (byte) 7);
                    if (v == 1 && pick(h, 4) == 0) {
                        f.col(u, v, V5Decor.mc("short_grass"));
                    }
                    continue;
                }
                // The border is made of the two u ends and the far v row; the near side has
                // already gone to the track above.
                if (u == 0 || u == along - 1 || v == across - 1) {
                    // FELDRAND.
                    f.ground(u, v, V5Decor.mc("grass_block"), (byte) 9);
                    // Of eight buckets, two give short grass and one gives a field flower; the
                    // rest leave bare grass.
                    int seed = pick(h, 8);
                    if (seed <= 1) {
                        f.col(u, v, V5Decor.mc("short_grass"));
                    } else if (seed == 2) {
                        f.col(u, v, V5Decor.mc(
                                FIELD_FLOWERS[pick(h >>> 8, FIELD_FLOWERS.length)]));
                    }
                    continue;
                }
                if (u >= harvest && v <= gap) {
                    // ERNTEPLATZ: festgetretene Erde.
                    f.ground(u, v,
                            pick(h, 3) == 0 ? V5Decor.mc("dirt")
                                    : V5Decor.mc("coarse_dirt"), (byte) 13);
                    continue;
                }

                // STREIFEN zu neun Spalten, mit einem Graben in der Mitte, wo er passt.
                int strip = (u - 1) / 9;
                // Strips are nine columns wide and start at u = 1, just after the border. rowAt is
                // the position inside the strip, and the ditch sits at rowAt 4, the strip's
                // middle.
                int rowAt = (u - 1) % 9;
                // A strip is contoured only if its ditch column u = strip * 9 + 5 lies before the
                // border. With along 40, strip 3 has its ditch at 32 and qualifies. Strip 4 would
                // need 41, so that short last strip gets no ditch.
                boolean contoured = strip * 9 + 5 <= along - 2;
                // The ditch runs from v = 4 to across - 3, which leaves farmland rows between it
                // and the track and between it and the far border.
                if (contoured && rowAt == 4 && v >= 4 && v <= across - 3) {
                    f.ground(u, v, V5Decor.mc("water"), (byte) 15);
                    continue;
                }
                // BRACHE: jeder fünfte Streifen, im Mittel.
                boolean fallow = pick(dec.hash(f.seed, strip, 33L), 5) == 0;
                // The choice is made once per strip from the frame seed, so a strip lies fallow or
                // is cropped as a whole.
                if (fallow) {
                    f.ground(u, v, pick(h, 4) == 0 ? V5Decor.mc("coarse_dirt")
                            : V5Decor.mc("grass_block"), (byte) 9);
                    // Of twelve buckets, four give short grass, one a two-part tall grass, one a
                    // dead bush and one a flower; the rest stay bare.
                    int weed = pick(h >>> 4, 12);
                    if (weed < 4) {
                        f.col(u, v, V5Decor.mc("short_grass"));
                    } else if (weed == 4) {
                        f.col(u, v, V5Decor.mc("tall_grass", "half", "lower"),
                                V5Decor.mc("tall_grass", "half", "upper"));
                    } else if (weed == 5) {
                        f.col(u, v, V5Decor.mc("dead_bush"));
                    } else if (weed == 6) {
                        f.col(u, v, V5Decor.mc(
                                FIELD_FLOWERS[pick(h >>> 12, FIELD_FLOWERS.length)]));
                    }
                    continue;
                }
                // Zwei Streifen teilen sich eine Frucht; am Graben ist der Boden nass.
                String crop = crops[pick(dec.hash(f.seed, strip / 2, 34L), crops.length)];
                // The crop hash uses strip / 2, so strips 0 and 1, 2 and 3, and so on share a
                // crop. Beetroots top out at age 3 and the others at 7. Taking 0..2 off keeps
                // plants near ripe, so wheat ends up at age 5, 6 or 7.
                int ripe = crop.equals("beetroots") ? 3 : 7;
                // Every farmland cell of a contoured strip gets full moisture, not only the cells
                // next to the ditch; other strips get a random moisture of 0..3.
                boolean wet = contoured;
                f.ground(u, v, V5Decor.mc("farmland",
                        "moisture", wet ? "7" : Integer.toString(pick(h, 4))), (byte) 11);
                // Fifteen cells in sixteen carry a crop; the rest show bare farmland.
                if (pick(h >>> 4, 16) != 0) {
                    f.col(u, v, V5Decor.mc(crop,
                            "age", Integer.toString(Math.max(0, ripe - pick(h >>> 8, 3)))));
                }
            }
        }
    }

    // ============================================================
    //  WIESE
    // ============================================================

    /** A meadow: a few hay bales, grass, flowers and ferns. */
    private void meadow(Frame f) {
        int along = f.along;
        int across = f.across;

        // Places zero to two hay bales, each two cells in from the low sides. Because pick clamps
        // its bound, a frame narrower than five puts every bale on row 2.
        for (int i = 0, n = pick(f.seed >>> 6, 3); i < n; i++) {
            long hh = dec.hash(f.seed, i, 45);
            f.col(2 + pick(hh, along - 4), 2 + pick(hh >>> 12, across - 4),
                    V5Decor.mc("hay_block", "axis", "y"));
        }

        for (int u = 0; u < along; u++) {
            for (int v = 0; v < across; v++) {
                long h = f.h(u, v, 46);
                // Of thirty buckets, six give short grass, two tall grass and one a flower, and a
                // quarter of the next bucket gives a fern; the other twenty leave the cell bare.
                // The meadow never sets ground, so the existing surface stays.
                int seed = pick(h, 30);
                if (seed < 6) {
                    f.col(u, v, V5Decor.mc("short_grass"));
                } else if (seed < 8) {
                    f.col(u, v, V5Decor.mc("tall_grass", "half", "lower"),
                            V5Decor.mc("tall_grass", "half", "upper"));
                } else if (seed == 8) {
                    f.col(u, v, V5Decor.mc(
                            FIELD_FLOWERS[pick(h >>> 8, FIELD_FLOWERS.length)]));
                } else if (seed == 9 && pick(h >>> 16, 4) == 0) {
                    f.col(u, v, V5Decor.mc("fern"));
                }
            }
        }
    }

    // ============================================================
    //  WEIDE
    // ============================================================

    /**
     * A pasture: a fence ring with a gate, a stable, a water trough,
     * hay, and trampled ground near gate, trough and stable.
     */
    private void pasture(Frame f) {
        int along = f.along;
        int across = f.across;

        String[] woods = {"spruce", "oak", "dark_oak", "birch"};
        // One wood type per pasture feeds the fence, the gate, the stable walls and the roof
        // slabs, so they all match.
        String wood = woods[pick(f.seed, woods.length)];
        BlockState rail = V5Decor.mc(wood + "_fence");
        BlockState rim = V5Decor.mc(wood + "_slab", "type", "bottom");
        BlockState floor = V5Decor.mc(wood + "_planks");
        // The gate stands in the middle of the v = 0 side.
        int gateU = along / 2;

        // STALL: Bretterwände, Pfosten an der offenen Seite, Dach aus Halbstufen.
        int stableL = Math.max(3, Math.min(along - 10,
                along / 2 - 3 + (pick(f.seed >>> 4, 2) == 0 ? -along / 4 : along / 4)));
        // The stable is pushed a quarter of the length left or right of centre, then clamped to
        // start between 3 and along - 10. With along 40 it starts at 7 or 27 and, being seven
        // cells wide, ends at 13 or 33.
        int stableR = stableL + 6;
        // The stable is five rows deep and ends one row before the fence on the far side.
        int stableT = across - 6;
        int stableB = across - 2;

        // Every stable column has four slots with the roof slab in slot 3, so walls, posts and
        // open cells share one roof height.
        for (int u = stableL; u <= stableR; u++) {
            for (int v = stableT; v <= stableB; v++) {
                long h = f.h(u, v, 41);
                boolean back = v == stableB;
                boolean side = u == stableL || u == stableR;
                boolean door = v == stableT && (side || u == (stableL + stableR) / 2);
                // The back row, and the side columns behind the front row, are solid plank walls.
                // In the front row only the two corners and the middle get fence posts, which
                // leaves the rest open.
                if (back || (side && v > stableT)) {
                    f.col(u, v, floor, floor, floor, rim);
                } else if (door) {
                    f.col(u, v, rail, rail, rail, rim);
                } else if (v >= stableB - 2 && pick(h, 3) == 0) {
                    f.col(u, v, V5Decor.mc("hay_block", "axis", "y"), null, null, rim);
                } else {
                    f.col(u, v, null, null, null, rim);
                }
            }
        }

        // WASSERTROG neben dem Gatter, HEUBLOCK zwischen zwei Zaunstücken.
        int troughU = gateU + 3;
        // Three cauldrons stand just inside the fence, starting three cells past the gate. Each
        // gets its own fill level of 1 to 3.
        for (int u = 0; u < 3; u++) {
            f.col(troughU + u, 1, V5Decor.mc("water_cauldron",
                    "level", Integer.toString(1 + pick(f.h(troughU + u, 1, 42), 3))));
        }
        // A free-standing hay bale goes somewhere in the middle half of the pasture, with two-high
        // fence pieces on both sides of it along u.
        int hayU = along / 4 + pick(f.seed >>> 8, along / 2);
        int hayV = across / 3 + pick(f.seed >>> 12, across / 3);
        f.col(hayU, hayV, V5Decor.mc("hay_block", "axis", "y"));
        f.col(hayU + 1, hayV, rail, rail);
        f.col(hayU - 1, hayV, rail, rail);

        // WEIDEZAUN ringsum mit einem Gatter, hier und da eine Lücke.
        for (int u = 0; u < along; u++) {
            for (int v = 0; v < across; v++) {
                // Only the outer ring takes fence. The gate faces out of the pasture through
                // face(0, -1) and is open one time in three.
                boolean ring = u == 0 || v == 0 || u == along - 1 || v == across - 1;
                if (!ring) {
                    continue;
                }
                if (v == 0 && u == gateU) {
                    f.col(u, v, V5Decor.mc(wood + "_fence_gate",
                            "facing", f.face(0, -1),
                            "open", pick(f.seed >>> 16, 3) == 0 ? "true" : "false"));
                } else if (pick(f.h(u, v, 43), 23) != 0) {
                    f.col(u, v, rail);
                }
            }
        }

        // Zwei 3x3-Flecken bleiben unberührt.
        int[][] troughs = {
                {along / 4 + pick(f.seed >>> 20, along / 6), across / 3 + pick(f.seed >>> 24, across / 3)},
                {3 * along / 4 - pick(f.seed >>> 28, along / 6), across / 3 + pick(f.seed >>> 32, across / 3)}
        };
        // Two 3 by 3 patches, one in each half, are skipped by this ground loop, so they keep
        // whatever surface and props they already had.
        for (int u = 0; u < along; u++) {
            for (int v = 0; v < across; v++) {
                boolean onTrough = false;
                for (int[] t : troughs) {
                    onTrough |= Math.abs(t[0] - u) <= 1 && Math.abs(t[1] - v) <= 1;
                }
                if (onTrough) {
                    continue;
                }
                long h = f.h(u, v, 44);
                // MATSCH: nahe Gatter, Trog und Stall.
                double nearWater = Math.min(Math.hypot(u - gateU, v),
                        Math.hypot(u - troughU - 1.0, v - 1.0));
                // nearWater is the distance to the nearer of the gate cell and the middle of the
                // trough row. The stable footprint plus a one-cell margin caps it at 1, so the
                // ground in and around the stable is always trampled.
                boolean deep = u >= stableL - 1 && u <= stableR + 1 && v >= stableT - 1;
                double wet = deep ? Math.min(nearWater, 1.0) : nearWater;
                // The threshold is 4, 5 or 6. A cell 5 away is trampled only when the threshold is
                // 6, one time in three; a cell closer than 4 always is.
                if (wet < 4 + pick(h, 3)) {
                    // Trampled ground is one fifth each mud, podzol and grass, and two fifths
                    // coarse dirt.
                    int r = pick(h >>> 4, 5);
                    f.ground(u, v, r == 0 ? V5Decor.mc("mud")
                            : r == 1 ? V5Decor.mc("podzol")
                            : r == 2 ? V5Decor.mc("grass_block")
                            : V5Decor.mc("coarse_dirt"), (byte) 13);
                } else {
                    f.ground(u, v, V5Decor.mc("grass_block"), (byte) 9);
                    // Of sixty buckets, seven give short grass, one a dandelion and one tall
                    // grass; the rest stay plain grass.
                    int seed = pick(h >>> 4, 60);
                    if (seed < 7) {
                        f.col(u, v, V5Decor.mc("short_grass"));
                    } else if (seed == 7) {
                        f.col(u, v, V5Decor.mc("dandelion"));
                    } else if (seed == 8) {
                        f.col(u, v, V5Decor.mc("tall_grass", "half", "lower"),
                                V5Decor.mc("tall_grass", "half", "upper"));
                    }
                }
            }
        }
    }

    // ============================================================
    //  PARK
    // ============================================================

    /**
     * A park: a fountain in the middle, a rounded ring path with
     * spokes, benches, lamps, flower beds and a few azaleas.
     */
    private void park(Frame f) {
        int along = f.along;
        int across = f.across;
        // Marks path and plaza cells, indexed u * across + v. Later loops read it to keep props,
        // beds and azaleas off the paths.
        boolean[] land = new boolean[along * across];

        // RINGWEG: ein Rechteck mit runden Ecken, drei Blöcke breit.
        double cu = (along - 1) / 2.0;
        // The centre in cell coordinates; with along 60, cu is 29.5.
        double cv = (across - 1) / 2.0;
        double rr = 5, stadium = 9;
        // a and b are the half-extents of the ring's centre line, held rr + 1.5 cells in from the
        // edges; with along 60, a is 23.5.
        double a = along / 2.0 - rr - 1.5;
        double b = across / 2.0 - rr - 1.5;
        for (int u = 0; u < along; u++) {
            for (int v = 0; v < across; v++) {
                // This is a signed distance to a rectangle whose corners are rounded by radius
                // stadium. On a straight side it reduces to |u - cu| - a, and |d| <= 1.5 keeps a
                // three-cell band. With along 60, the cells with |u - cu| of 22.5, 23.5 or 24.5
                // become path there.
                double du = Math.abs(u - cu) - (a - stadium);
                double dv = Math.abs(v - cv) - (b - stadium);
                double d = Math.hypot(Math.max(du, 0), Math.max(dv, 0))
                        + Math.min(Math.max(du, dv), 0) - stadium;
                if (Math.abs(d) <= 1.5) {
                    land[u * across + v] = true;
                }
            }
        }

        // Everything within ten cells of the centre becomes the fountain plaza.
        double plazaR = 10.0;

        // WEGE zur Mitte.
        brush(land, along, across, cu, 0, cu, cv, 1);
        // The first two lines cross the whole area along v through the centre. The two along u
        // only reach rr + 2 = 7 cells in from each end, which is about where the ring's straight
        // side runs, so they join the ring rather than the centre.
        brush(land, along, across, cu, cv, cu, across - 1, 1);
        brush(land, along, across, 0, cv, rr + 2, cv, 1);
        brush(land, along, across, along - 1, cv, along - 1 - rr - 2, cv, 1);
        // Four diagonals start where the rounded corners pass 45 degrees, at the corner arc's
        // centre plus 0.707 of its radius, and run to the centre.
        for (int sx = -1; sx <= 1; sx += 2) {
            for (int sv = -1; sv <= 1; sv += 2) {
                brush(land, along, across,
                        cu + sx * (a - stadium + 0.707 * stadium),
                        cv + sv * (b - stadium + 0.707 * stadium), cu, cv, 1);
            }
        }

        // SPRINGBRUNNEN in der Mitte.
        int hc = (int) Math.round(cu);
        // The fountain column goes in the cell nearest the centre. The ground loop gives that one
        // cell stone bricks, so the column does not stand in the basin water.
        int hv = (int) Math.round(cv);
        f.col(hc, hv, V5Decor.mc("chiseled_stone_bricks"),
                V5Decor.mc("chiseled_stone_bricks"),
                V5Decor.mc("stone_brick_wall"),
                V5Decor.mc("lantern", "hanging", "false"));

        for (int u = 0; u < along; u++) {
            for (int v = 0; v < across; v++) {
                double d = Math.hypot(u - cu, v - cv);
                long h = f.h(u, v, 51);
                // Rings by distance from the centre: water up to 4.5, a slab rim to 5.6, paving to
                // 7, then gravel out to plazaR. Every plaza cell is added to land here, after the
                // ring and the spokes.
                if (d <= plazaR) {
                    land[u * across + v] = true;
                    if (u == hc && v == hv) {
                        f.ground(u, v, V5Decor.mc("stone_bricks"), (byte) 4);
                    } else if (d <= 4.5) {
                        f.ground(u, v, V5Decor.mc("water"), (byte) 15);
                    } else if (d <= 5.6) {
                        f.ground(u, v, V5Decor.mc("stone_bricks"), (byte) 4);
                        f.col(u, v, V5Decor.mc(pick(h, 5) == 0
                                ? "mossy_stone_brick_slab" : "stone_brick_slab",
                                "type", "bottom"));
                    } else if (d <= 7.0) {
                        f.ground(u, v, pick(h, 6) == 0
                                ? V5Decor.mc("cracked_stone_bricks")
                                : V5Decor.mc("stone_bricks"), (byte) 4);
                    } else {
                        f.ground(u, v, gravel(h), (byte) 7);
                    }
                } else if (land[u * across + v]) {
                    f.ground(u, v, gravel(h), (byte) 7);
                    if (pick(h >>> 12, 40) == 0) {
                        f.col(u, v, V5Decor.mc("short_grass"));
                    }
                }
            }
        }

        // BÄNKE am Brunnen, mit Blick zu ihm.
        for (int i = 0; i < 4; i += 2) {
            // With i = 0 and 2 the angles are 60 and 240 degrees, so the two benches face each
            // other across the fountain at radius 8.3, in the gravel band.
            double deg = 60 + 60 * i + (i >= 2 ? 60 : 0);
            int bu = (int) Math.round(cu + 8.3 * Math.cos(Math.toRadians(deg)));
            int bv = (int) Math.round(cv + 8.3 * Math.sin(Math.toRadians(deg)));
            // The bench turns toward the fountain along one axis only. At 60 degrees the offset is
            // about 4 in u and 7 in v, so du is dropped and the bench faces along v.
            int du = (int) Math.signum(Math.round(cu - bu));
            int dv = (int) Math.signum(Math.round(cv - bv));
            if (Math.abs(cu - bu) >= Math.abs(cv - bv)) dv = 0; else du = 0;
            f.bench(bu, bv, du, dv);
        }

        // LATERNEN links und rechts vom Brunnen.
        f.lamp((int) Math.round(cu - 9.3), hv, 1, 0);
        // The lamps stand 9.3 cells to either side on the fountain's row, each facing inward.
        f.lamp((int) Math.round(cu + 9.3), hv, -1, 0);

        // KERZEN und Blumentöpfe auf dem Brunnenplatz.
        String[] litter = {"candle", "potted_poppy", "candle",
                "potted_dandelion", "candle", "potted_oxeye_daisy"};
        int li = 0;
        // Three objects per side, at t = 2..4, on the low-v side of a circle of radius 8.5 around
        // the centre; t = 3 gives pv = round(cv - 7.95).
        for (int dir = -1; dir <= 1; dir += 2) {
            for (int t = 2; t <= 4; t++) {
                int pu = hc + dir * t;
                int pv = (int) Math.round(cv - Math.sqrt(Math.max(0.0, 72.25 - t * t)));
                // li advances even when a cell is skipped, so one blocked spot does not change
                // which object the later spots get.
                String obj = litter[li++ % litter.length];
                if (!f.free(pu, pv)) {
                    continue;
                }
                // Candles come in groups of 1 to 4 and are left unlit.
                f.col(pu, pv, obj.equals("candle")
                        ? V5Decor.mc("candle",
                                "candles", Integer.toString(1 + pick(f.h(pu, pv, 52), 4)),
                                "lit", "false")
                        : V5Decor.mc(obj));
            }
        }

        // STECKBRIEF am Brunnen.
        f.prop(hc - 5, (int) Math.round(cv - 7.5), "missingpersonnotice", 0, -1);

        // BLUMENBEETE links und rechts: innen eine Farbe, außen eine andere.
        String[] groundFlowers = {"poppy", "cornflower", "azure_bluet", "oxeye_daisy",
                "allium", "red_tulip", "white_tulip", "orange_tulip"};
        // Two round beds lie at cu - 7 and cu + 7 on row v = rr + 6 = 11. Each is a disk of radius
        // 2.6 whose middle, within 1.2, takes one flower and whose rest takes another.
        for (int dir = -1; dir <= 1; dir += 2) {
            double bu = cu + dir * 7;
            double bv = rr + 6;
            // Shifts of 8 or 10 for the inner colour and 16 or 18 for the outer give each side its
            // own pair of colours.
            String inner = groundFlowers[pick(f.seed >>> (8 + dir + 1), groundFlowers.length)];
            String outer = groundFlowers[pick(f.seed >>> (16 + dir + 1), groundFlowers.length)];
            for (int du = (int) bu - 3; du <= (int) bu + 3; du++) {
                for (int dv = (int) bv - 3; dv <= (int) bv + 3; dv++) {
                    // The in check comes first, so the land index is never computed for a cell
                    // outside the frame.
                    if (!f.in(du, dv) || land[du * across + dv]) {
                        continue;
                    }
                    double dd = Math.hypot(du - bu, dv - bv);
                    if (dd > 2.6) {
                        continue;
                    }
                    f.ground(du, dv, V5Decor.mc("grass_block"), (byte) 9);
                    f.col(du, dv, V5Decor.mc(dd < 1.2 ? inner : outer));
                }
            }
        }

        // BÄNKE an den Wegen, manche mit Papierkorb daneben.
        alongPaths(f, land, 17, 53, (pu, pv, wdu, wdv) -> {
            // There is about one bench for each 17 by 17 block. A third of them get a trash can on
            // the next cell along the path, not between the bench and the path.
            f.bench(pu, pv, wdu, wdv);
            if (pick(f.h(pu, pv, 54), 3) == 0) {
                int vu = pu + (wdu == 0 ? 1 : 0);
                int vv = pv + (wdv == 0 ? 1 : 0);
                // The trash can's cell is only kept off path cells here; prop then checks that the
                // cell is free.
                if (f.in(vu, vv) && !land[vu * across + vv]) {
                    f.prop(vu, vv, "trashcan", wdu, wdv);
                }
            }
        });

        // LAMPEN an den Wegen.
        alongPaths(f, land, 15, 55, (pu, pv, wdu, wdv) -> f.lamp(pu, pv, wdu, wdv));

        // AZALEEN vereinzelt im Rasen, nicht direkt am Weg.
        for (int u = 1; u < along - 1; u++) {
            // Azaleas grow only on lawn that does not touch a path on any side, on about one cell
            // in 150, and half of them flower.
            for (int v = 1; v < across - 1; v++) {
                if (land[u * across + v] || nearPath(land, along, across, u, v)) {
                    continue;
                }
                long h = f.h(u, v, 56);
                if (pick(h, 150) == 0) {
                    f.col(u, v, V5Decor.mc(pick(h >>> 8, 2) == 0 ? "flowering_azalea" : "azalea"));
                }
            }
        }
    }

    /** Marks a line from (u0, v0) to (u1, v1), HALF cells to each side. */
    private static void brush(boolean[] land, int along, int across, double u0, double v0, double u1, double v1,
                              int half) {
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(u1 - u0, v1 - v0) * 3));
        for (int s = 0; s <= steps; s++) {
            double k = s / (double) steps;
            int cu = (int) Math.round(u0 + (u1 - u0) * k);
            int cv = (int) Math.round(v0 + (v1 - v0) * k);
            // Each sample marks a square of side 2 * half + 1, clipped to the area; half 1 gives
            // paths three wide.
            for (int du = -half; du <= half; du++) {
                for (int dv = -half; dv <= half; dv++) {
                    int u = cu + du, v = cv + dv;
                    if (u >= 0 && v >= 0 && u < along && v < across) {
                        land[u * across + v] = true;
                    }
                }
            }
        }
    }

    private static BlockState gravel(long h) {
        // Reads bits 20 and up. For the same cell the park also uses the low bits and h >>> 12, so
        // this choice comes from different bits than those. Of twenty values, three give coarse
        // dirt, two dirt path and fifteen gravel.
        int r = (int) Math.floorMod(h >>> 20, 20L);
        return r < 3 ? V5Decor.mc("coarse_dirt")
                : r < 5 ? V5Decor.mc("dirt_path")
                : V5Decor.mc("gravel");
    }

    /**
     * Only the four side neighbours count, and neighbours outside the area count as no path.
     */
    private static boolean nearPath(boolean[] land, int along, int across, int u, int v) {
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int uu = u + d[0], vv = v + d[1];
            if (uu < 0 || vv < 0 || uu >= along || vv >= across) {
                continue;
            }
            if (land[uu * across + vv]) {
                return true;
            }
        }
        return false;
    }

    /** Four in five step x step blocks get one spot: a free cell next
     *  to a path, starting the search at a random cell of the block.
     *  (wdu, wdv) points to the path. */
    private void alongPaths(Frame f, boolean[] land, int step, long salt, Spot spot) {
        int along = f.along;
        int across = f.across;
        // Blocks start at (0, 0) and advance by step; one block in five is skipped by its hash.
        for (int u0 = 0; u0 < along; u0 += step) {
            for (int v0 = 0; v0 < across; v0 += step) {
                long hh = dec.hash(f.seed, u0 * 1000L + v0, salt);
                if (pick(hh, 5) == 0) {
                    continue;
                }
                // The scan starts at a hashed cell and wraps through all step * step cells,
                // reading cell % step as u and cell / step as v. The first suitable cell after the
                // start is used.
                int start = pick(hh >>> 8, step * step);
                for (int k = 0; k < step * step; k++) {
                    int cell = (start + k) % (step * step);
                    int u = u0 + cell % step;
                    int v = v0 + cell / step;
                    // Staying one cell inside every side lets the neighbour lookups below index
                    // land without bounds checks. Cells of a partial block past the edge fail here
                    // as well.
                    if (u < 1 || v < 1 || u >= along - 1 || v >= across - 1 || land[u * across + v]) {
                        continue;
                    }
                    int[] toPath = null;
                    // When several sides touch a path, the last match in the order +u, -u, +v, -v
                    // is used.
                    for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                        if (land[(u + d[0]) * across + v + d[1]]) {
                            toPath = d;
                        }
                    }
                    // A cell must touch a path and be free, and at most one cell per block is
                    // used.
                    if (toPath != null && f.free(u, v)) {
                        spot.at(u, v, toPath[0], toPath[1]);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Callback for alongPaths: (u, v) is the chosen lawn cell and (wdu, wdv) the unit step toward
     * the path next to it.
     */
    interface Spot {
        void at(int u, int v, int wdu, int wdv);
    }

    // ============================================================
    //  FRIEDHOF
    // ============================================================

    private void cemetery(Frame f) {
        int along = f.along;
        int across = f.across;
        // gx is the column of the gate and of the middle path. The chapel starts 15 rows before
        // the far side, so its last row is across - 5.
        int gx = along / 2;
        int chu = across - 15; // first row of the chapel

        // One draw picks the wall style: stone brick with mossy stone brick stretches, or
        // cobblestone with mossy cobblestone stretches.
        boolean weathered = pick(f.seed, 2) == 0;
        BlockState masonry = V5Decor.mc(weathered ? "stone_brick_wall" : "cobblestone_wall");
        BlockState old = V5Decor.mc(weathered ? "mossy_stone_brick_wall" : "mossy_cobblestone_wall");

        // The chapel goes in first; the grave loop later skips its box and only lays gravel around
        // it.
        chapel(f, gx, chu);

        // LATERNENPFEILER links und rechts vom Tor.
        for (int side = -2; side <= 2; side += 4) {
            // side takes -2 and +2, so the two lantern pillars flank the three-cell gate.
            f.col(gx + side, 0,
                    V5Decor.mc("stone_bricks"), V5Decor.mc("stone_bricks"),
                    V5Decor.mc("stone_bricks"),
                    V5Decor.mc("lantern", "hanging", "false"));
        }

        // MAUER mit Pfeilern und einem Tor.
        for (int u = 0; u < along; u++) {
            for (int v = 0; v < across; v++) {
                // Only the outer ring is walled.
                if (u != 0 && v != 0 && u != along - 1 && v != across - 1) {
                    continue;
                }
                long h = f.h(u, v, 61);
                // The gate is the three cells around gx on the v = 0 side, laid as gravel with no
                // wall.
                if (v == 0 && Math.abs(u - gx) <= 1) {
                    f.ground(u, v, V5Decor.mc("gravel"), (byte) 7);
                    continue;
                }
                f.ground(u, v, V5Decor.mc("grass_block"), (byte) 9);
                // Pillars stand every eight cells. On the two v sides that means where u is a
                // multiple of 8, plus the last column; on the u sides, where v is a multiple of 8.
                boolean pillar = v != 0 && v != across - 1
                        ? v % 8 == 0
                        : u % 8 == 0 || u == along - 1;
                if (pillar) {
                    f.col(u, v, V5Decor.mc("stone_bricks"),
                            V5Decor.mc("stone_bricks"), V5Decor.mc("stone_brick_slab", "type", "bottom"));
                } else {
                    // The style is chosen per band of five along u + v, so mossy and plain runs
                    // alternate instead of changing cell by cell.
                    BlockState face = pick(dec.hash(f.seed, (u + v) / 5, 62), 3) == 0 ? old : masonry;
                    // Height is chosen per group of about three cells. One group in 29 is left as
                    // a gap, and the rest are mostly two high with an occasional one-high run.
                    long hh = dec.hash(f.seed, (u * 7 + v) / 3, 63);
                    if (pick(hh, 29) != 0) {
                        if (pick(hh, 11) == 0) {
                            f.col(u, v, face);
                        } else {
                            f.col(u, v, face, face);
                        }
                    }
                }
            }
        }

        // WASSER und zwei Bänke am Querweg.
        int sv = across / 2 - 1;
        // The cross path takes rows sv and sv + 1, just before the middle of v.
        f.col(gx + 3, sv - 2, V5Decor.mc("water_cauldron", "level", "1"));
        // Both benches look toward the cross path: the one before it faces +v and the one after it
        // faces -v.
        f.bench(gx - 3, sv - 2, 0, 1);
        f.bench(gx + 3, sv + 3, 0, -1);

        // GRABREIHEN: Stein, dann zwei Beetreihen und zwei Reihen Rasen,
        // mit Wegen am Rand, zur Kapelle und quer hindurch.
        for (int u = 1; u < along - 1; u++) {
            for (int v = 1; v < across - 1; v++) {

                // KAPELLE: nur mit Kies eingefasst.
                if (u >= gx - 5 && u <= gx + 5 && v >= chu - 1 && v <= chu + 11) {
                    // The chapel box plus a one-cell ring: the ring becomes gravel, and the inside
                    // is left as chapel built it.
                    if (u == gx - 5 || u == gx + 5 || v == chu - 1 || v == chu + 11) {
                        f.ground(u, v, V5Decor.mc("gravel"), (byte) 7);
                    }
                    continue;
                }

                long h = f.h(u, v, 64);
                boolean edge = u == 1 || u == along - 2 || v == 1 || v == across - 2;
                // The middle path is three cells wide around gx and runs from the gate up to the
                // chapel.
                boolean behindChapel = Math.abs(u - gx) <= 1 && v < chu;
                boolean onPath = v == sv || v == sv + 1;
                if (edge || behindChapel || onPath) {
                    f.ground(u, v, pick(h, 6) == 0
                            ? V5Decor.mc("coarse_dirt") : V5Decor.mc("gravel"), (byte) 7);
                    continue;
                }
                // Alle acht Reihen bleibt neben dem Mittelweg ein Platz frei.
                if (Math.abs(u - gx) == 3 && Math.floorMod(v - 4, 8) == 0 && v < chu - 2) {
                    // Beside the middle path, at |u - gx| = 3, rows 4, 12, 20 and so on before the
                    // chapel are skipped outright and get no new ground.
                    continue;
                }
                // Cells near a scene stay plain lawn instead of becoming graves.
                if (nearScene(f.x(u, v), f.z(u, v))) {
                    f.ground(u, v, V5Decor.mc("grass_block"), (byte) 9);
                    continue;
                }

                // Graves repeat every five rows, counted from row 2 before the cross path and from
                // sv + 2 after it. Rows 0 to 2 are the headstone and two bed rows, and rows 3 and
                // 4 are lawn. With sv = 19, v = 9 gives row 2 and v = 21 gives row 0.
                int row = Math.floorMod(v - (v < sv ? 2 : sv + 2), 5);
                // Graves sit in every third column from u = 2. The columns at |u - gx| = 2, beside
                // the middle path, stay lawn.
                int slot = Math.floorMod(u - 2, 3);
                boolean mid = Math.abs(u - gx) == 2;
                if (slot != 0 || row > 2 || mid) {
                    f.ground(u, v, V5Decor.mc("grass_block"), (byte) 9);
                    if (pick(h >>> 6, 14) == 0) {
                        f.col(u, v, V5Decor.mc("short_grass"));
                    }
                    continue;
                }
                // v - row is the grave's headstone row, so the headstone and both bed rows share
                // one hash. They therefore agree on whether the grave exists, whether it is
                // overgrown, its soil and its flower.
                long hg = dec.hash(f.seed, u * 1000L + (v - row), 65);
                // One grave in nine is left out as lawn.
                if (pick(hg, 9) == 0) {
                    f.ground(u, v, V5Decor.mc("grass_block"), (byte) 9);
                    continue;
                }
                // Jedes fünfte Grab ist verwildert: Gras statt Erde, keine Blumen.
                boolean gone = pick(hg >>> 4, 5) == 0;

                if (row == 0) {
                    // GRABSTEIN: Mauer, Steinblock oder Holzpfosten.
                    f.ground(u, v, V5Decor.mc("grass_block"), (byte) 9);

                    // Of twenty buckets, seventeen pick a stone block and the last three give a
                    // two-high spruce fence post.
                    int s = pick(hg >>> 8, 20);
                    BlockState stone = s < 4 ? V5Decor.mc("mossy_cobblestone_wall")
                            : s < 8 ? V5Decor.mc("stone_brick_wall")
                            : s < 11 ? V5Decor.mc("cobblestone_wall")
                            : s < 13 ? V5Decor.mc("mossy_stone_brick_wall")
                            : s < 15 ? V5Decor.mc("chiseled_stone_bricks")
                            : s < 17 ? V5Decor.mc("polished_andesite") : null;
                    if (stone == null) {
                        f.col(u, v, V5Decor.mc("spruce_fence"), V5Decor.mc("spruce_fence"));
                    } else {
                        f.col(u, v, stone);
                    }
                } else {
                    // The soil comes from the grave's hash, so both bed rows match; an overgrown
                    // grave gets grass instead.
                    String[] soils = {"podzol", "coarse_dirt", "rooted_dirt", "moss_block", "grass_block"};
                    f.ground(u, v, V5Decor.mc(gone ? "grass_block"
                            : soils[pick(hg >>> 12, soils.length)]), (byte) 13);
                    // Each cell draws from its own hash. An overgrown grave gets a dead bush on
                    // one cell in ten and short grass on two. Any other grave gets a flower on
                    // three cells in ten, plus, in the first bed row only, unlit candles (1 to 3)
                    // on one in ten and a standing lantern on one in ten.
                    int seed = pick(h >>> 8, 10);
                    if (gone) {
                        if (seed < 3) {
                            f.col(u, v, V5Decor.mc(seed == 0 ? "dead_bush" : "short_grass"));
                        }
                    } else if (seed < 3) {
                        f.col(u, v, V5Decor.mc(GRAVE_FLOWERS[pick(hg >>> 16, GRAVE_FLOWERS.length)]));
                    } else if (seed == 3 && row == 1) {
                        f.col(u, v, V5Decor.mc("candle",
                                "candles", Integer.toString(1 + pick(h >>> 12, 3)), "lit", "false"));
                    } else if (seed == 4 && row == 1) {
                        f.col(u, v, V5Decor.mc("lantern", "hanging", "false"));
                    }
                }
            }
        }
    }

    /** A small chapel: stone walls with stained glass, pews, an altar,
     *  and a stepped dark oak roof. */
    private void chapel(Frame f, int gx, int base) {
        // One glass colour per cemetery, used for every window.
        String[] glass = {"yellow", "orange", "red", "blue"};
        BlockState pane = V5Decor.mc(glass[pick(f.seed >>> 8, glass.length)] + "_stained_glass_pane");
        // Pews are stairs facing local -v, toward the entrance on the base row.
        BlockState bench = V5Decor.mc("spruce_stairs", "facing", f.face(0, -1), "half", "bottom");

        for (int u = gx - 4; u <= gx + 4; u++) {
            for (int v = base; v <= base + 10; v++) {
                long h = f.h(u, v, 66);
                BlockState masonry = pick(h, 6) == 0 ? V5Decor.mc("mossy_stone_bricks")
                        : pick(h, 9) == 0 ? V5Decor.mc("cracked_stone_bricks")
                        : V5Decor.mc("stone_bricks");
                // Ten slots: walls fill 0 to 4, gable steps 5 to 8, and the roof goes at 5 + (4 -
                // d), or at 9 on the ridge.
                BlockState[] stack = new BlockState[10];
                boolean side = u == gx - 4 || u == gx + 4;
                boolean end = v == base || v == base + 10;
                int d = Math.abs(u - gx);
                // The interior has an andesite floor and pews in rows base + 3, 5 and 7 at d 1 to
                // 3, which leaves a one-cell aisle at d 0. At base + 9 an altar of three chiseled
                // blocks carries candles on its two outer blocks.
                if (!side && !end) {
                    f.ground(u, v, V5Decor.mc("polished_andesite"), (byte) 4);
                    if ((v == base + 3 || v == base + 5 || v == base + 7)
                            && d >= 1 && d <= 3) {
                        stack[0] = bench;
                    }
                    if (v == base + 9 && d <= 1) {
                        stack[0] = V5Decor.mc("chiseled_stone_bricks");
                        if (d == 1) {
                            stack[1] = V5Decor.mc("candle",
                                    "candles", "3", "lit", "false");
                        }
                    }
                } else {
                    // MAUER: fünf Blöcke hoch.
                    for (int i = 0; i < 5; i++) {
                        stack[i] = masonry;
                    }
                    // The doorway is two high, in the middle of the front wall.
                    if (u == gx && v == base) {
                        stack[0] = stack[1] = null; // Eingang
                    }
                    // Side windows in the pew rows fill heights 1 and 2; one in four is left as an
                    // open hole instead of glass.
                    if (side && (v == base + 3 || v == base + 5 || v == base + 7)) {
                        BlockState light = pick(h >>> 8, 4) == 0 ? null : pane;
                        stack[1] = light;
                        stack[2] = light;
                    }
                    // The back wall's middle gets a taller pane at heights 2 and 3.
                    if (v == base + 10 && u == gx) {
                        stack[2] = pane;
                        stack[3] = pane;
                    }
                    // The front and back gables rise one block per step toward the middle: d = 0
                    // fills 5 to 8, d = 3 only 5, and d = 4 nothing.
                    if (end) {
                        // Giebel: gestuft von den Ecken zur Mitte.
                        for (int i = 5; i < 5 + (4 - d); i++) {
                            stack[i] = masonry;
                        }
                    }
                }
                // The roof sits just above the wall or gable. Stairs at 5 + (4 - d) face the
                // middle, so d = 4 has them at 5 and d = 1 at 8, and d = 0 gets a slab ridge at 9.
                // The roof covers every cell of the footprint, walls included.
                if (d == 0) {
                    stack[9] = V5Decor.mc("dark_oak_slab", "type", "bottom");
                } else {
                    stack[5 + (4 - d)] = V5Decor.mc("dark_oak_stairs",
                            "facing", f.face(u < gx ? 1 : -1, 0), "half", "bottom");
                }
                f.col(u, v, stack);
            }
        }
    }

    // ============================================================
    //  SPORTPLATZ
    // ============================================================

    /** Sportplatz: rote Bahn um ein Rasenfeld mit weißen Linien und
     *  Toren, Tribüne, Bänke, Flutlichtmasten und ein Gitterzaun. */
    private void sports(Frame f) {
        // The pitch runs along the longer side. The layout is written in (long, short)
        // coordinates, and u and v map them back to the frame's axes.
        boolean longWise = f.along >= f.across;
        int along = longWise ? f.along : f.across;
        int across = longWise ? f.across : f.along;
        // Lang- und Querachse auf die Achsen des Rahmens abbilden.
        IntBinaryOperator u = (du, dv) -> longWise ? du : dv;
        // Both operators take (long, short) and return one frame axis, so every placement below
        // converts before calling the frame.
        IntBinaryOperator v = (du, dv) -> longWise ? dv : du;
        // out is the local direction of a growing short coordinate, from the stand toward the
        // pitch; the benches face it.
        int[] out = longWise ? new int[]{0, 1} : new int[]{1, 0};

        // The track ring spans 2..along - 3 by 6..across - 3, and the pitch sits three cells
        // inside it. Rows 1..5 in front of the track hold the stand and the benches.
        int left = 2, right = along - 3;
        int top = 6, bottom = across - 3;
        int innerL = left + 3, innerR = right - 3;
        int innerT = top + 3, innerB = bottom - 3;
        double cu = (innerL + innerR) / 2.0;
        double cv = (innerT + innerB) / 2.0;

        // TORE an beiden Enden des Feldes.
        int fence = (int) Math.round(cv);
        // Goals stand on both goal lines, seven cells wide around round(cv). The end posts are
        // three high, and between them only the crossbar at slot 2 is set.
        for (int cu2 : new int[]{innerL, innerR}) {
            for (int cv2 = fence - 3; cv2 <= fence + 3; cv2++) {
                BlockState panel = V5Decor.mc("diorite_wall");
                if (Math.abs(cv2 - fence) == 3) {
                    f.col(u.applyAsInt(cu2, cv2), v.applyAsInt(cu2, cv2), panel, panel, panel);
                } else {
                    f.col(u.applyAsInt(cu2, cv2), v.applyAsInt(cu2, cv2), null, null, panel);
                }
            }
        }
        // PFOSTEN mit Scheinwerfer an den Ecken der Bahn.
        for (int[] p : new int[][]{{left - 1, top - 1}, {right + 1, top - 1},
                                   {left - 1, bottom + 1}, {right + 1, bottom + 1}}) {
            // Floodlight masts stand one cell outside each corner of the track: nine wall blocks
            // with a lamp on top.
            BlockState mast = V5Decor.mc("andesite_wall");
            f.col(u.applyAsInt(p[0], p[1]), v.applyAsInt(p[0], p[1]),
                    mast, mast, mast, mast, mast, mast, mast, mast, mast,
                    V5Decor.mc("redstone_lamp"));
        }

        // TRIBÜNE: gestufte Andesitreihen, mit Durchgängen alle 14 Blöcke.
        for (int uu = 10; uu <= along - 11; uu++) {
            // Stand columns run from uu = 10, with an aisle at 10, 24, 38 and every 14 after that.
            if ((uu - 10) % 14 == 0) continue;
            for (int vv = 1; vv <= 4; vv++) {
                // The steps fall toward the pitch: row 1 has three blocks under a slab, and row 4
                // has the slab alone.
                int h = 4 - vv;
                BlockState[] line = new BlockState[h + 1];
                for (int i = 0; i < h; i++) line[i] = V5Decor.mc("andesite");
                line[h] = V5Decor.mc("andesite_slab", "type", "bottom");
                f.col(u.applyAsInt(uu, vv), v.applyAsInt(uu, vv), line);
            }
        }

        // BÄNKE vor der Tribüne.
        for (int s = -1; s <= 1; s += 2) {
            // Four benches at round(cu) ± 3 and ± 6 on row 5, between the stand and the track.
            for (int t = 3; t <= 6; t += 3) {
                int bu = (int) Math.round(cu) + s * t;
                f.bench(u.applyAsInt(bu, 5), v.applyAsInt(bu, 5), out[0], out[1]);
            }
        }

        // ZAUN aus Gitterstäben, offen an der Einfahrt, hier und da eine Lücke.
        int hw = f.along / 2;
        // hw and the aV test use the frame's own axes, so the three-cell entrance always lies in
        // the middle of the frame's v = 0 side, whichever way the pitch runs.
        for (int uu = 0; uu < along; uu++) {
            for (int vv = 0; vv < across; vv++) {
                if (uu != 0 && vv != 0 && uu != along - 1 && vv != across - 1) continue;
                int aU = u.applyAsInt(uu, vv), aV = v.applyAsInt(uu, vv);
                if (aV == 0 && Math.abs(aU - hw) <= 1) continue;
                // One ring cell in 31 is left open.
                if (pick(f.h(aU, aV, 71), 31) != 0) {
                    f.col(aU, aV, V5Decor.mc("iron_bars"), V5Decor.mc("iron_bars"));
                }
            }
        }

        for (int uu = 0; uu < along; uu++) {
            for (int vv = 0; vv < across; vv++) {
                int aU = u.applyAsInt(uu, vv), aV = v.applyAsInt(uu, vv);
                long h = f.h(aU, aV, 72);
                boolean inRing = uu >= left && uu <= right && vv >= top && vv <= bottom;
                boolean inField = uu >= innerL && uu <= innerR && vv >= innerT && vv <= innerB;
                if (inRing && !inField) {
                    // BAHN: rot, mit braunen und erdigen Flecken.
                    int r = pick(h, 20);
                    // Fourteen cells in twenty are red, three brown and three coarse dirt, and
                    // half of the dirt cells carry grass.
                    f.ground(aU, aV, r < 14 ? V5Decor.mc("red_terracotta")
                            : r < 17 ? V5Decor.mc("brown_terracotta")
                            : V5Decor.mc("coarse_dirt"), (byte) 12);
                    if (r >= 17 && pick(h >>> 8, 2) == 0) {
                        f.col(aU, aV, V5Decor.mc("short_grass"));
                    }
                } else if (inField) {
                    // RASEN mit weißen Linien: Rand, Mittellinie, Mittelkreis,
                    // Strafräume, Torräume und Elfmeterpunkte.
                    double edge = Math.min(uu - innerL, innerR - uu);
                    // edge is the distance to the nearer goal line and off the signed offset from
                    // the pitch's middle across it. edge is a whole number, so the == tests on it
                    // are exact.
                    double off = vv - cv;
                    // The marked lines are the boundary, the halfway line and a centre circle of
                    // radius 5. Each end adds a penalty area 9 deep and 10.5 to each side, a goal
                    // area 3 deep and 4.5 to each side, and a spot at depth 7. The 0.55 and 0.6
                    // tolerances keep each line about one cell wide.
                    boolean line = uu == innerL || uu == innerR
                            || vv == innerT || vv == innerB
                            || Math.abs(uu - cu) < 0.6
                            || Math.abs(Math.hypot(uu - cu, vv - cv) - 5.0) < 0.55
                            || (edge <= 9.0 && Math.abs(off) <= 10.5
                                && (edge == 9.0 || Math.abs(Math.abs(off) - 10.5) < 0.6))
                            || (edge <= 3.0 && Math.abs(off) <= 4.5
                                && (edge == 3.0 || Math.abs(Math.abs(off) - 4.5) < 0.6))
                            || (edge == 7.0 && Math.abs(off) < 0.6);
                    // One line cell in nine stays grass, as worn paint.
                    if (line && pick(h, 9) != 0) {
                        f.ground(aU, aV, V5Decor.mc("white_concrete"), (byte) 12);
                    } else if (edge <= 3.0
                            && Math.abs(off) <= 4.0 && pick(h >>> 4, 2) == 0) {
                        // In front of each goal, half the cells within 4 of the middle become
                        // coarse dirt.
                        f.ground(aU, aV, V5Decor.mc("coarse_dirt"), (byte) 9);
                    } else {
                        f.ground(aU, aV, V5Decor.mc("grass_block"), (byte) 9);
                        if (pick(h >>> 6, 30) == 0) {
                            f.col(aU, aV, V5Decor.mc("short_grass"));
                        }
                    }
                } else {
                    // Outside the track, rows 1..5 under the stand and benches are gravel;
                    // everything else, row 0 included, is grass.
                    f.ground(aU, aV, vv <= top - 1 && vv >= 1
                            ? V5Decor.mc("gravel") : V5Decor.mc("grass_block"), (byte) 9);
                }
            }
        }
    }

    // ============================================================
    //  BAUSTELLE
    // ============================================================

    /** A construction site: a slab with a formwork shaft and a deck,
     *  a site office, building materials, a fence, and a crane. */
    private void site(Frame f) {
        int along = f.along;
        int across = f.across;
        // The slab leaves eight cells at the low-u end for the crane and materials, and twelve
        // rows before it for the office and the access track.
        int left = 8, right = along - 7, top = 12, bottom = across - 6;
        BlockState fill = V5Decor.mc("light_gray_concrete");
        BlockState bars = V5Decor.mc("iron_bars");
        BlockState yellow = V5Decor.mc("yellow_concrete");

        // Gibt es den Turmdrehkran, bekommt die Baustelle ihn statt des kleinen Krans.
        if (V6Bauten.leisure("crane_mast") != null) {
            // When V6Bauten.leisure finds crane_mast, the slab goes down first and the tower crane
            // merges into its columns afterwards, filling only heights still empty. towerCrane's
            // result is not used.
            siteSlab(f, left, right, top, bottom, fill, bars, yellow);
            towerCrane(f, top + 2);
            return;
        }

        // Otherwise the small crane goes first, on row top + 2, reaching from u = 1 to at most 26
        // cells past its mast at u = 4 and ending four cells short of the far end.
        int craneV = top + 2;
        int craneU = 4;
        int farU = Math.min(along - 4, craneU + 26);
        boolean workClear = true;
        // Every cell of that row must be clear, or no crane is built at all.
        for (int u = craneU - 3; u <= farU; u++) workClear &= f.clear(u, craneV);
        if (workClear) crane(f, craneU, craneV, farU);

        siteSlab(f, left, right, top, bottom, fill, bars, yellow);
    }

    /** A simple crane: a mast, a jib along u at the top, a counterweight
     *  behind the mast, and a load hanging from bars. */
    private void crane(Frame f, int u, int v, int endU) {
        BlockState mast = V5Decor.mc("yellow_concrete");
        BlockState brace = V5Decor.mc("iron_bars");
        // The mast is twelve solid parts, slots 0..11, and the jib runs in slot 11.
        BlockState[] pole = new BlockState[12];
        for (int k = 0; k <= 10; k++) pole[k] = mast;
        pole[11] = mast;
        f.col(u, v, pole);

        // The load hangs two thirds of the way out and at least six cells from the mast; with u =
        // 4 and endU = 30 it hangs at 21. When endU is less than six past the mast, no jib cell
        // reaches that spot and no load is hung.
        int counter = u + Math.max(6, (endU - u) * 2 / 3);
        for (int x = u - 3; x <= endU; x++) {
            if (x == u) continue;
            BlockState[] run = new BlockState[12];
            // Below the jib, only the counterweight, the white block beside the mast and the
            // hanging load are set; other slots stay empty.
            run[11] = mast; // the jib
            // Hinten: Gegengewicht.
            if (x < u && x >= u - 2) run[10] = V5Decor.mc("gray_concrete");
            if (x == u + 1) run[10] = V5Decor.mc("white_concrete");
            if (x == counter) {
                for (int k = 6; k <= 10; k++) {
                    run[k] = brace;
                }
                run[5] = V5Decor.mc("bricks"); // the load
            }
            f.col(x, v, run);
        }
    }

    /** Builds the tower crane at u = 7 on row v, if the area is long
     *  enough for a jib of at least 8. */
    private boolean towerCrane(Frame f, int v) {
        int along = f.along;
        int mastU = 7;
        int tail = 4;
        // The jib is at most 22 cells and must leave four cells plus the mast's two. Reaching the
        // minimum jib of 8 takes along of at least 21.
        int jib = Math.min(22, along - 4 - (mastU + 2));
        if (jib < 8) {
            return false;
        }
        // The mast is 18 to 22 high, from the mast cell's hash.
        int height = 18 + pick(f.h(mastU, v, 84), 5);
        return V6Kran.build(new Plaza(f, mastU, v), mastU, v, 1, height, jib, tail);
    }

    /** The crane's canvas: parts merge into the frame's columns, one
     *  above ground level y = 1. */
    private static final class Plaza implements V6Kran.Canvas {
        /**
         * The frame the crane writes into; mastU and mastV fix the cell whose hash seeds every
         * crane choice.
         */
        private final Frame frame;
        private final int mastU;
        private final int mastV;

        Plaza(Frame frame, int mastU, int mastV) {
            this.frame = frame;
            this.mastU = mastU;
            this.mastV = mastV;
        }

        /**
         * Canvas height y starts at 1 for the first part above ground, which is column slot 0, so
         * y 0 and below are never free.
         */
        @Override
        public boolean free(int u, int y, int v) {
            return y >= 1 && frame.mergeable(u, v, y - 1);
        }

        /**
         * Relies on merge rejecting every cell that free would reject, so a part never overwrites
         * an existing one.
         */
        @Override
        public void set(int u, int y, int v, BlockState state) {
            frame.merge(u, v, y - 1, state);
        }

        /**
         * hold and keep have nothing to record on this canvas and do nothing.
         */
        @Override
        public void hold(int u, int y, int v) {}

        @Override
        public void ground(int u, int v, BlockState state) {
            frame.ground(u, v, state, (byte) 4);
        }

        @Override
        public void keep(int u, int y, int v) {}

        /**
         * Turns direction index d into the local step (DA[d], DD[d]) and then into this frame's
         * compass name.
         */
        @Override
        public String dir(int d) {
            return frame.face(V6Bauten.DA[d], V6Bauten.DD[d]);
        }

        /**
         * Returns the first empty canvas height above the stack. frame.top 3 means slots 0..2 are
         * used, so the next slot is 3, which is y 4.
         */
        @Override
        public int top(int u, int v) {
            return frame.top(u, v) + 1;
        }

        /**
         * Hashes the mast cell with the salt, so the crane's choices depend only on where its mast
         * stands.
         */
        @Override
        public long hash(long salt) {
            return frame.h(mastU, mastV, salt);
        }
    }

    /**
     * Inclusive local rectangle, with x as u and z as v; it stops at the first cell that is not
     * clear.
     */
    private static boolean clearRect(Frame f, int left, int top, int right, int bottom) {
        for (int x = left; x <= right; x++) {
            for (int z = top; z <= bottom; z++) {
                if (!f.clear(x, z)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void siteSlab(Frame f, int left, int right, int top, int bottom,
                          BlockState fill, BlockState bars, BlockState yellow) {
        int along = f.along;
        int across = f.across;
        // The deck starts at least ten rows into the slab, or halfway down it when that is
        // further.
        int zone0 = top + Math.max(10, (bottom - top) / 2);
        // The shaft is a 5 by 5 block that ends two cells before the slab's right and far edges.
        int padU = right - 6;
        int padV = bottom - 6;

        // SCHALUNG: schrumpft erst in v, dann in u, bis ihr Rechteck ganz frei ist.
        int deck0 = padU - 2;
        // The deck stops two cells short of the shaft in u and at first reaches the slab's far
        // edge in v.
        int deck1 = bottom;
        // First the far row is pulled in, down to zone0 + 3, then the right column, down to left +
        // 3, and the whole rectangle is tested again after every step.
        while (deck1 > zone0 + 3 && !clearRect(f, left, zone0, deck0, deck1)) {
            deck1--;
        }
        while (deck0 > left + 3 && !clearRect(f, left, zone0, deck0, deck1)) {
            deck0--;
        }
        // If the rectangle is still not clear at both limits, no deck is built.
        boolean onLand = clearRect(f, left, zone0, deck0, deck1);

        // LEITER auf die Schalung.
        int ladderU = left + 6 <= deck0 ? left + 6 : left;
        // The ladder stands at left + 6, one of the deck's support columns, or at left when the
        // deck is narrower than that, on the row just before the deck. It needs the deck, a clear
        // cell, and that row lying past top.
        boolean ladder = onLand
                && f.clear(ladderU, zone0 - 1) && zone0 - 1 > top;

        for (int u = left; u <= right; u++) {
            for (int v = top; v <= bottom; v++) {
                long h = f.h(u, v, 81);
                // Smooth stone, with cyan terracotta on one cell in nine, covers the whole slab,
                // shaft and deck included.
                f.ground(u, v, pick(h, 9) == 0 ? V5Decor.mc("cyan_terracotta") : V5Decor.mc("smooth_stone"), (byte) 4);

                boolean padArea = u >= padU && u <= padU + 4
                        && v >= padV && v <= padV + 4;
                boolean grid = (u - left) % 6 == 0 && (v - top) % 6 == 0;
                boolean deck = onLand && v >= zone0 && v <= deck1 && u <= deck0;
                // The branches exclude each other in the order ladder, shaft, deck, loose post, so
                // the shaft wins over any deck or post cell inside it.
                if (ladder && u == ladderU && v == zone0 - 1) {
                    BlockState rung = V5Decor.mc("ladder", "facing", f.face(0, -1), "waterlogged", "false");
                    // Five rungs reach up to slot 4, the height of the deck's platform.
                    f.col(u, v, rung, rung, rung, rung, rung);
                } else if (padArea) {
                    // SCHACHT: hohe Wände mit Einfahrt, Gitter auf den Ecken.
                    if (u == padU || u == padU + 4 || v == padV || v == padV + 4) {
                        // Only the shaft's walls are built; its 3 by 3 inside stays open.
                        int hh = 11;
                        BlockState[] post = new BlockState[hh];
                        // The walls are nine high with two slots above them; only the four corners
                        // fill those two slots with bars.
                        for (int i = 0; i < hh - 2; i++) post[i] = fill;
                        // Eine Lücke für die Einfahrt.
                        if (v == padV && u == padU + 2) {
                            // The entrance is in the middle of the wall that faces the slab's
                            // start.
                            post[0] = post[1] = null;
                        }
                        if ((u == padU || u == padU + 4)
                                && (v == padV || v == padV + 4)) {
                            post[hh - 2] = bars;
                            post[hh - 1] = bars;
                        }
                        f.col(u, v, post);
                    }
                } else if (deck) {
                    // SCHALUNG: Stützen im 6er-Raster, Platte oben, Geländer am Rand.
                    BlockState[] hh = new BlockState[6];
                    // Supports four high stand where the six-cell grid lines from left and zone0
                    // meet, with the deck's right and far edges counting as grid lines. Other deck
                    // cells are empty below the platform.
                    boolean rail = ((u - left) % 6 == 0 || u == deck0)
                            && ((v - zone0) % 6 == 0 || v == deck1);
                    if (rail) {
                        for (int i = 0; i < 4; i++) {
                            hh[i] = fill;
                        }
                    }
                    // Every deck cell gets the platform in slot 4.
                    hh[4] = V5Decor.mc("smooth_stone");
                    // Kein Geländer über der Leiter.
                    boolean beam = v == zone0 || u == left || u == deck0 || v == deck1;
                    // The railing in slot 5 runs around the deck's perimeter, except over the cell
                    // where the ladder arrives.
                    if (beam && !(ladder && u == ladderU && v == zone0)) {
                        hh[5] = bars;
                    }
                    f.col(u, v, hh);
                } else if (grid) {
                    // STÜTZEN mit Eisen obenauf.
                    int rise = pick(h >>> 4, 5);
                    // Loose posts on the six-cell grid from (left, top), outside the deck and
                    // shaft, are 0 to 4 blocks high with two bars on top, so some are bars alone.
                    BlockState[] post = new BlockState[rise + 2];
                    for (int i = 0; i < rise; i++) post[i] = fill;
                    post[rise] = bars;
                    post[rise + 1] = bars;
                    f.col(u, v, post);
                }
            }
        }

        // BAUBÜRO mit Tür und zwei Fenstern.
        for (int u = along - 15; u <= along - 9; u++) {
            // A 7 by 3 office: perimeter cells get two-high walls, and every cell gets a roof in
            // slot 2.
            for (int v = 2; v <= 4; v++) {
                boolean post = u == along - 15 || u == along - 9 || v == 2 || v == 4;
                // pick(f.seed, 2) gives the same result throughout the loop, so the whole office
                // has one colour.
                BlockState beam = V5Decor.mc(pick(f.seed, 2) == 0 ? "white_concrete" : "light_blue_terracotta");
                BlockState[] part = new BlockState[]{post ? beam : null, post ? beam : null, beam};
                // The door is in the middle of the front row, with windows at height 1 two cells
                // to either side.
                if (v == 2 && u == along - 12) {
                    part[0] = part[1] = null;
                }
                if (v == 2 && (u == along - 14 || u == along - 10)) {
                    part[1] = V5Decor.mc("glass_pane");
                }
                f.col(u, v, part);
            }
        }

        // Zwei blaue Kabinen neben dem Büro.
        for (int u = along - 6; u <= along - 5; u++) {
            // Two cabins side by side at u = along - 6 and along - 5 on row 2.
            f.col(u, 2,
                    V5Decor.mc("blue_concrete"), V5Decor.mc("blue_concrete"), V5Decor.mc("smooth_stone_slab", "type", "bottom"));
        }

        // BAUSTOFFE: Ziegel, Bretter, Sand und Kies.
        int[][] mark = {{3, 3}, {4, 3}, {3, 4}, {6, 3}, {7, 3}, {6, 5}, {10, 4}, {11, 4}, {10, 5}};
        // Three groups of three cells: bricks two high; planks under a slab; then one double sand
        // stack and two single gravel heaps.
        for (int i = 0; i < mark.length; i++) {
            int u = mark[i][0], v = mark[i][1];
            if (i < 3) {
                f.col(u, v, V5Decor.mc("bricks"), V5Decor.mc("bricks"));
            } else if (i < 6) {
                f.col(u, v, V5Decor.mc("oak_planks"), V5Decor.mc("oak_slab", "type", "bottom"));
            } else {
                f.col(u, v, V5Decor.mc(i == 6 ? "sand" : "gravel"), i == 6 ? V5Decor.mc("sand") : null);
            }
        }

        // FÄSSER.
        f.col(14, 3, V5Decor.mc("barrel", "facing", "up"));
        f.col(15, 3, V5Decor.mc("barrel", "facing", "up"));

        // BAUZAUN ringsum, offen an der Einfahrt, mit Lücken.
        for (int u = 0; u < along; u++) {
            for (int v = 0; v < across; v++) {
                if (u == 0 || v == 0 || u == along - 1 || v == across - 1) {
                    // The entrance is seven cells wide around the middle of the v = 0 side and
                    // lines up with the access track.
                    if (v == 0 && Math.abs(u - along / 2) <= 3) continue;
                    // Gaps are chosen per group of about three cells along u + v, so each opening
                    // is a few cells wide; about one group in thirteen is left open.
                    if (pick(dec.hash(f.seed, (u + v) / 3, 82), 13) == 0) continue;
                    f.col(u, v, bars, bars);
                }
            }
        }

        // Outside the slab, the access track leads from the entrance to the slab's first row.
        // Elsewhere one cell in eleven becomes mud and some of the rest gravel, and the remaining
        // cells keep their ground.
        for (int u = 0; u < along; u++) {
            for (int v = 0; v < across; v++) {
                if (u >= left && u <= right && v >= top && v <= bottom) {
                    continue;
                }
                long h = f.h(u, v, 83);
                // ZUFAHRT von der Einfahrt bis zur Platte.
                if (Math.abs(u - along / 2) <= 3 && v < top) {
                    f.ground(u, v, pick(h, 5) == 0 ? V5Decor.mc("coarse_dirt") : V5Decor.mc("gravel"), (byte) 6);
                } else if (pick(h, 11) == 0) {
                    f.ground(u, v, V5Decor.mc("mud"), (byte) 13);
                } else if (pick(h, 7) == 0) {
                    f.ground(u, v, V5Decor.mc("gravel"), (byte) 13);
                }
            }
        }
    }

    /** Finds the connected plaza areas of at least 300 cells, other
     *  than the main plaza, and furnishes each. */
    void squares() {
        V5TownPlan.Plaza plaza = dec.plan.plaza();
        // w and h are the decor's grid size; cells are indexed u + v * w, with u as the decor's x
        // and v as its z.
        int w = dec.w;
        int h = dec.h;
        boolean[] seen = new boolean[w * h];

        int found = 0;
        // Each unvisited plaza cell starts a new region, so every connected region is filled
        // exactly once.
        for (int seed = 0; seed < w * h; seed++) {
            if (!dec.raster.plaza[seed] || seen[seed]) {
                continue;
            }
            int minU = w, minV = h, maxU = -1, maxV = -1, size = 0;
            // poll takes from the head, so the fill goes breadth-first; the order does not change
            // which region is found.
            ArrayDeque<Integer> stack = new ArrayDeque<>();
            stack.add(seed);
            seen[seed] = true;
            while (!stack.isEmpty()) {
                int cell = stack.poll();
                int u = cell % w, v = cell / w;
                size++;
                minU = Math.min(minU, u);
                minV = Math.min(minV, v);
                maxU = Math.max(maxU, u);
                maxV = Math.max(maxV, v);
                // These are the four side neighbours. On grids wider than two, the test n % w
                // against u catches the wrap from a row's first cell to the previous row's last
                // cell and back.
                for (int n : new int[]{cell - 1, cell + 1, cell - w, cell + w}) {
                    if (n < 0 || n >= w * h || Math.abs(n % w - u) > 1
                            || seen[n] || !dec.raster.plaza[n]) {
                        continue;
                    }
                    seen[n] = true;
                    stack.add(n);
                }
            }
            double su = (minU + maxU) / 2.0;
            double sv = (minV + maxV) / 2.0;
            // Small regions are dropped only after the fill, so their cells stay marked as seen
            // and are not visited again.
            if (size < 300) {
                continue;
            }
            // A region whose bounding-box centre lies inside the main plaza's rectangle is taken
            // to be that plaza and skipped.
            if (plaza != null && su >= plaza.x0() && su <= plaza.x1()
                    && sv >= plaza.z0() && sv <= plaza.z1()) {
                continue; // the main plaza
            }
            // found counts only furnished squares and feeds each square's hash, so skipped regions
            // do not change the choices on the others.
            furnish(minU, minV, maxU, maxV, found++);
        }
    }

    /** Tries a building site in the given corner, largest first (8..13
     *  by 7..11), with one cell of area around it; false if none fits
     *  or site objects are off. */
    private boolean site(int[] corner, int minU, int minV, int maxU, int maxV,
                         BiPredicate<Integer, Integer> free, long hash) {
        if (!V5Decor.siteObjects()) {
            return false;
        }
        int lenU = 0, lenV = 0;
        // Tries lengths in u from min(13, width / 2 - 5) down to 8, and for each, widths in v from
        // min(11, depth / 2 - 5) down to 7, so the longest fit wins and then the widest. A square
        // needs at least 26 cells in u and 24 in v for any try, since 25 gives 25 / 2 - 5 = 7.
        widths:
        for (int len = Math.min(13, (maxU - minU + 1) / 2 - 5); len >= 8; len--) {
            for (int wid = Math.min(11, (maxV - minV + 1) / 2 - 5); wid >= 7; wid--) {
                // Corners that point +u start two cells in from minU and the others end two cells
                // in from maxU; v works the same way.
                int u0 = corner[2] > 0 ? minU + 2 : maxU - 2 - len + 1;
                int v0 = corner[3] > 0 ? minV + 2 : maxV - 2 - wid + 1;
                boolean ok = true;
                // The test covers the site plus a one-cell ring. Every cell must be on the area,
                // and the site's own cells must also pass free.
                for (int u = u0 - 1; ok && u <= u0 + len; u++) {
                    for (int v = v0 - 1; ok && v <= v0 + wid; v++) {
                        boolean mat = u >= u0 && u < u0 + len && v >= v0 && v < v0 + wid;
                        ok = dec.onArea(u, v, true) && (!mat || free.test(u, v));
                    }
                }
                if (ok) {
                    lenU = len;
                    lenV = wid;
                    break widths;
                }
            }
        }
        if (lenU == 0) {
            return false;
        }
        int u0 = corner[2] > 0 ? minU + 2 : maxU - 2 - lenU + 1;
        int v0 = corner[3] > 0 ? minV + 2 : maxV - 2 - lenV + 1;
        // The site faces south in the corners at minV and north in those at maxV, toward the
        // square's middle.
        dec.buildingSite(u0, v0, u0 + lenU - 1, v0 + lenV - 1,
                corner[3] > 0 ? "south" : "north", true, hash);
        return true;
    }

    private void furnish(int minU, int minV, int maxU, int maxV, int found) {
        // THE HUB: the square's centre, or a roundabout on it.
        double cu = (minU + maxU + 1) / 2.0;
        // The +1 counts maxU and maxV as whole cells, so the hub falls at the middle of the cell
        // span: a 40-cell span from 0 gives 20.
        double cv = (minV + maxV + 1) / 2.0;
        // A roundabout whose centre falls in the box, edges included, replaces the hub; if several
        // do, the last one in the plan's list is used.
        for (V5TownPlan.Roundabout circle : dec.plan.roundabouts()) {
            if (circle.x() >= minU && circle.x() <= maxU + 1
                    && circle.z() >= minV && circle.z() <= maxV + 1) {
                cu = circle.x();
                cv = circle.z();
            }
        }

        // THE CURB: every road cell on the square's ring, grouped
        // into the mouths where the roads reach the square.
        List<double[]> curb = new ArrayList<>();
        // The curb is the one-cell frame just outside the bounding box. Only road cells inside the
        // decor grid count, and they are stored as cell centres.
        int w = dec.w;
        for (int v = minV - 1; v <= maxV + 1; v++) {
            for (int u = minU - 1; u <= maxU + 1; u++) {
                if (!dec.inside(u, v) || !(u == minU - 1 || u == maxU + 1
                        || v == minV - 1 || v == maxV + 1)) {
                    continue;
                }
                if (dec.raster.road[u + v * w]) {
                    curb.add(new double[]{u + 0.5, v + 0.5});
                }
            }
        }
        // Curb cells within 1.5 of one another, diagonal neighbours included, are joined
        // transitively into one mouth, which is then reduced to its centroid. The grouping
        // compares every pair of curb cells.
        List<double[]> mouths = new ArrayList<>();
        boolean[] grouped = new boolean[curb.size()];
        for (int i = 0; i < curb.size(); i++) {
            if (grouped[i]) {
                continue;
            }
            double su = 0, sv = 0;
            int n = 0;
            ArrayDeque<Integer> stack = new ArrayDeque<>();
            stack.add(i);
            grouped[i] = true;
            while (!stack.isEmpty()) {
                int cell = stack.poll();
                su += curb.get(cell)[0];
                sv += curb.get(cell)[1];
                n++;
                for (int j = 0; j < curb.size(); j++) {
                    if (!grouped[j] && Math.hypot(
                            curb.get(j)[0] - curb.get(cell)[0],
                            curb.get(j)[1] - curb.get(cell)[1]) <= 1.5) {
                        grouped[j] = true;
                        stack.add(j);
                    }
                }
            }
            mouths.add(new double[]{su / n, sv / n});
        }
        // Furniture keeps clear of the hub and of the line from each
        // mouth to the hub.
        double hubU = cu;
        // hubU and hubV copy the hub into locals that the lambdas below can capture.
        double hubV = cv;
        // Distance from a cell centre to the nearest segment from a mouth to the hub, with the
        // projection clamped to the segment's ends. For mouth (10.5, 0.5), hub (10, 20) and cell
        // (14, 5), k is about 0.25 and the distance about 4.13, which is under 4.5. With no mouths
        // the result stays Double.MAX_VALUE.
        ToDoubleBiFunction<Integer, Integer> curbDist = (u, v) -> {
            double bestC = Double.MAX_VALUE;
            double su = u + 0.5, sv = v + 0.5;
            for (double[] mth : mouths) {
                // distance to the segment from the mouth to the hub
                double ux = hubU - mth[0], uv = hubV - mth[1];
                double len2 = ux * ux + uv * uv;
                // len2 is zero when a mouth sits on the hub; k is then fixed at 0 instead of
                // dividing by zero.
                double k = len2 == 0
                        ? 0 : Math.max(0, Math.min(1,
                        ((su - mth[0]) * ux + (sv - mth[1]) * uv) / len2));
                bestC = Math.min(bestC, Math.hypot(
                        su - (mth[0] + ux * k), sv - (mth[1] + uv * k)));
            }
            return bestC;
        };
        // A cell is free for furniture when it lies at least 9.5 from the hub and at least 4.5
        // from every mouth's approach line.
        BiPredicate<Integer, Integer> free = (u, v) -> Math.hypot(u + 0.5 - hubU,
                v + 0.5 - hubV) >= 9.5 && curbDist.applyAsDouble(u, v) >= 4.5;
        // One hash per square, from its world corner and found, drives the picks below.
        long roll = dec.hash(dec.originX + minU, dec.originZ + minV, 9100 + found);
        // Identity maps, since the square already uses decor coordinates.
        IntBinaryOperator siteU = (pu, pv) -> pu;
        IntBinaryOperator siteV = (pu, pv) -> pv;
        // The flag covers everything placed on this square and is reset in finally, so it is
        // cleared even if a placement throws.
        dec.plazaWork = true;
        try {

        // Each corner is {u, v, du, dv}: a five-cell anchor two cells in from the edge (min + 2,
        // or max - 6 so that it ends at max - 2), with the direction pointing into the square.
        int[][] corners = {
                {minU + 2, minV + 2, 1, 1}, {maxU - 6, minV + 2, -1, 1},
                {minU + 2, maxV - 6, 1, -1}, {maxU - 6, maxV - 6, -1, -1},
        };

        // On every other square one corner may take a building site;
        // the corner the crates go to is skipped.
        boolean large = (found + dec.pick(roll, 2)) % 2 == 0;
        // found's parity plus a hashed bit decides, so about every other square tries a building
        // site.
        int bigSite = -1;
        if (large) {
            // bigCorner is computed with the same dec.pick(roll, 4) as crateCorner below, so it is
            // the crate corner. The site search starts at a second hashed corner, skips that one,
            // and takes the first corner that fits.
            int bigCorner = dec.pick(roll, 4);
            for (int off = 0; off < 4 && bigSite < 0; off++) {
                int k = (dec.pick(roll ^ 0x51eL, 4) + off) % 4;
                if (k != bigCorner
                        && site(corners[k], minU, minV, maxU, maxV, free, roll)) {
                    bigSite = k;
                }
            }
        }

        // BEETE in den übrigen Ecken, wo 5x5 frei ist, mit einer Laterne daneben.
        for (int i = 0; i < 4; i++) {
            int[] corner = corners[i];
            // Every corner without the building site tries a 5 by 5 bed; rows also ends the check
            // loop at once for the site's corner.
            boolean rows = i != bigSite;
            boolean fits5 = true;
            for (int u = corner[0]; rows && u < corner[0] + 5; u++) {
                for (int v = corner[1]; v < corner[1] + 5; v++) {
                    fits5 &= free.test(u, v) && dec.onArea(u, v, true);
                }
            }
            if (rows && fits5) {
                dec.bed(siteU, siteV, corner[0], corner[1], 5, 5,
                        dec.hash(roll, corner[0], corner[1]), true);
                // The lamp goes just outside the bed on its u side toward the square's middle, on
                // the bed's middle row, facing the middle.
                int lintelU = corner[2] > 0 ? corner[0] + 5 : corner[0] - 1;
                int lintelV = corner[1] + 2;
                if (free.test(lintelU, lintelV)) {
                    dec.lampAt(lintelU, lintelV, corner[2] > 0 ? "east" : "west", true);
                }
            }
        }

        // BÄNKE auf einem Kreis um den Mittelpunkt, mit Blick zu ihm.
        for (int slot = 0; slot < 8; slot += 2) {
            // Slots 0, 2, 4 and 6 give angles of 22.5, 112.5, 202.5 and 292.5 degrees at radius
            // 7.5. These cells lie inside the 9.5 hub clearance, so only the mouth lines and the
            // area are tested, not free.
            double angle = Math.PI / 8 + slot * Math.PI / 4.0;
            int u = (int) Math.floor(hubU + 7.5 * Math.cos(angle));
            int v = (int) Math.floor(hubV + 7.5 * Math.sin(angle));
            if (curbDist.applyAsDouble(u, v) < 4.5 || !dec.onArea(u, v, true)) {
                continue;
            }
            double toU = hubU - (u + 0.5), toV = hubV - (v + 0.5);
            // The bench faces the hub along whichever axis has the larger offset, east for +u and
            // south for +v.
            dec.bench(u, v, Math.abs(toU) >= Math.abs(toV) ? toU > 0 ? "east" : "west"
                    : toV > 0 ? "south" : "north", true);
        }

        // BÄNKE am Rand, neben jeder zweiten ein Papierkorb.
        int benchless = 0;
        // Edge benches stand every ten cells, starting six in, on the rows two cells in from both
        // v sides and facing inward; the next loop does the same on the u sides.
        for (int u = minU + 6; u <= maxU - 6; u += 10) {
            for (int[] edge : new int[][]{{minV + 2, 0}, {maxV - 2, 1}}) {
                if (!free.test(u, edge[0])) {
                    continue;
                }
                dec.bench(u, edge[0], edge[1] == 0 ? "south" : "north", true);
                // benchless counts placed benches across both loops, and the first, third, fifth
                // and later odd benches get a trash can on the next cell along the edge.
                if (benchless++ % 2 == 0 && free.test(u + 1, edge[0])) {
                    dec.propAt(u + 1, edge[0], "trashcan",
                            edge[1] == 0 ? "south" : "north", true);
                }
            }
        }
        for (int v = minV + 6; v <= maxV - 6; v += 10) {
            for (int[] edge : new int[][]{{minU + 2, 0}, {maxU - 2, 1}}) {
                if (!free.test(edge[0], v)) {
                    continue;
                }
                dec.bench(edge[0], v, edge[1] == 0 ? "east" : "west", true);
                if (benchless++ % 2 == 0 && free.test(edge[0], v + 1)) {
                    dec.propAt(edge[0], v + 1, "trashcan",
                            edge[1] == 0 ? "east" : "west", true);
                }
            }
        }

        // ONE ADVERTISING COLUMN at the first open spot, its variant
        // dealt from the deck; without the block, a missing person notice.
        BlockState assetColumn = V5Decor.b("b7_cities:advertising_column",
                "facing", "south", "part", "bottom");
        int signsPlaced = 0;
        // Four candidate spots near opposite corners are tried in order, and only the first that
        // passes is used.
        for (int[] spot : new int[][]{
                {minU + 4, minV + 9}, {maxU - 4, maxV - 9},
                {maxU - 4, minV + 9}, {minU + 4, maxV - 9}}) {
            if (signsPlaced >= 1 || !free.test(spot[0], spot[1]) || !dec.open(spot[0], spot[1])
                    || !dec.onArea(spot[0], spot[1], true)) {
                continue;
            }
            // assetColumn, looked up without a variant, only shows whether the block exists; null
            // means it does not.
            if (assetColumn != null) {
                // A variant is dealt only when a column is really placed, so the notice fallback
                // uses up none. All three parts share the dealt variant.
                String pin = String.valueOf(nextColumnSet());
                dec.column(spot[0], spot[1],
                        V5Decor.b("b7_cities:advertising_column",
                                "facing", "south", "part", "bottom", "variant", pin),
                        V5Decor.b("b7_cities:advertising_column",
                                "facing", "south", "part", "middle", "variant", pin),
                        V5Decor.b("b7_cities:advertising_column",
                                "facing", "south", "part", "top", "variant", pin));
            } else {
                dec.propAt(spot[0], spot[1], "missingpersonnotice", "south", true);
            }
            signsPlaced++;
        }

        // A NOTICE BOARD, two cells wide, along the far edge.
        BlockState board = V5Decor.b("b7_cities:notice_board", "facing", "north", "part", "left");
        if (board != null) {
            // The left part goes on the spot and the right part one cell lower in u. Both cells
            // must pass every check, and the first candidate where they do is used.
            for (int[] spot : new int[][]{
                    {minU + 9, maxV - 2}, {maxU - 8, maxV - 2}, {minU + 14, maxV - 2}}) {
                if (free.test(spot[0], spot[1]) && free.test(spot[0] - 1, spot[1])
                        && dec.open(spot[0], spot[1]) && dec.open(spot[0] - 1, spot[1])
                        && dec.onArea(spot[0], spot[1], true)
                        && dec.onArea(spot[0] - 1, spot[1], true)) {
                    dec.column(spot[0], spot[1], board);
                    dec.column(spot[0] - 1, spot[1],
                            V5Decor.b("b7_cities:notice_board", "facing", "north", "part", "right"));
                    break;
                }
            }
        }

        // KISTEN und Fässer in einer Ecke.
        int[] crateCorner = corners[dec.pick(roll, 4)];
        for (int i = 0; i < 5; i++) {
            // Five containers in two rows, three then two, start four rows in from the corner
            // anchor in its v direction. For a corner pointing -u the shift by two makes the same
            // three columns, anchor to anchor + 2, fill from the other end.
            int u = crateCorner[0] + i % 3 * crateCorner[2] + (crateCorner[2] < 0 ? 2 : 0);
            int v = crateCorner[1] + 4 * crateCorner[3] + i / 3 * crateCorner[3];
            if (!free.test(u, v) || !dec.onArea(u, v, true)) {
                continue;
            }
            // Even places get barrels and odd ones wooden crates; when the crate prop is null,
            // that spot stays empty.
            BlockState crate = i % 2 == 0 ? V5Decor.mc("barrel", "facing", "up")
                    : V5Decor.prop("woodencrate", "north");
            if (crate != null) {
                dec.column(u, v, crate);
            }
        }
        } finally {
            dec.plazaWork = false;
        }
    }
}
