/*
 * Generates one block of houses on a grid held by V6Bauten, A cells along the street and D cells
 * away from it. build() divides the street front into house widths by style and creates a House
 * for each front slot. ALTBAU and STADT blocks with a deep courtyard also get one or two rear
 * houses. Each house is then built in full, and afterwards the gardens or yard, the signs and the
 * decoration of each house are added. Each House fixes all its random choices in its constructor
 * from a seed. Its build passes then run in a fixed order, because later passes read the blocks
 * and tags that earlier ones wrote: window() tags windows 4, partition() tags open doorways 1,
 * core() tags ladders 2, and steps and balcony floors get 3.
 */
package com.ixnovik.cities.city.v5.runtime;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.ArrayDeque;
import java.util.function.IntPredicate;

/** Ein Block von Häusern: Hausreihen, Einzelhäuser und Hinterhäuser. */
public final class V6Haus {
    /**
     * Tag value for window cells. window() and the checks below write and compare the same value
     * as a bare 4, so the two must stay equal.
     */
    static final byte WINDOW = 4;

    /**
     * Block style. build() uses it for widths, setbacks, gaps and depths. House uses it for floor
     * counts, roof shapes, shop and office odds, balconies, shutters, cellar odds and story
     * weights.
     */
    public enum Style {
        ALTBAU,
        STADT,
        WOHN,
        SIEDLUNG
    }

    /**
     * Backstory of a house. pickStory() weights these by position, so the declaration order must
     * match its weight arrays, from NORMAL first to BESETZT last.
     */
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

    /**
     * Caches the grid extent from g. A is the width along the street (the a axis, x in block
     * coordinates) and D the depth away from it (the d axis, z). Houses face the street at d 0,
     * where their front paths start.
     */
    V6Haus(V6Bauten g, Style st) {
        this.g = g;
        this.st = st;
        A = g.A;
        D = g.D;
    }

    /**
     * Lays out the front row and the rear houses, then runs the construction passes. All houses
     * are built before garden() runs, so its free-cell checks see finished walls. dress() runs
     * last, after gardens and signs.
     */
    void build() {
        // Abstand der Häuser zur Straße
        int front = switch (st) {
            // ALTBAU and STADT stand on the street line or, 30 percent of the time, one block
            // back. WOHN steps back 2 or 3 blocks and SIEDLUNG 3 to 5. This reads g.rnd(n, ...) as
            // a draw from 0 to n - 1, which its use as an array index elsewhere implies.
            case ALTBAU, STADT -> g.chance(0.3, 2L) ? 1 : 0;
            case WOHN -> 2 + g.rnd(2, 1L);
            case SIEDLUNG -> 3 + g.rnd(3, 1L);
        };
        // Lücke zwischen den Häusern; 0 = geschlossene Reihe
        int gap = switch (st) {
            // WOHN blocks form a closed row half of the time and otherwise stand detached with
            // 3-block gaps. SIEDLUNG houses always have 4-block gaps.
            case WOHN -> g.chance(0.5, 3L) ? 0 : 3;
            case SIEDLUNG -> 4;
            default -> 0;
        };
        int minW = switch (st) {
            case ALTBAU -> 7;
            case STADT -> 10;
            case WOHN -> 10;
            case SIEDLUNG -> 8;
        };
        int maxW = switch (st) {
            case ALTBAU -> 11;
            case STADT -> 16;
            case WOHN -> 14;
            case SIEDLUNG -> 12;
        };
        // Detached layouts keep two columns clear at each side of the block. Closed rows run from
        // edge to edge.
        int margin = gap > 0 ? 2 : 0;
        int span = A - 2 * margin;
        // Estimates the house count from the mean width plus one gap. Example: STADT with A 48 and
        // no gap has mean (10 + 16) / 2 = 13, and 48 / 13 = 3.69 rounds to 4 houses.
        int count = Math.max(1, (int) Math.round((double) (span + gap) / ((minW + maxW) / 2 + gap)));
        while (count > 1 && (span - (count - 1) * gap) / count < minW) count--;
        int[] widths = new int[count];
        // left is the width still to share out once all gaps are removed. The loop spends it
        // exactly, so the widths always sum to span minus the gaps.
        int left = span - (count - 1) * gap;
        for (int j = 0; j < count; j++) {
            int remaining = count - j;
            // Each width is the fair share left / remaining, jittered by -2 to +2 and clamped to
            // minW..maxW. It is further capped so the houses still to come can each get minW. The
            // last house takes whatever is left, which can exceed maxW. Example: left 48 with 4
            // houses gives 12 plus jitter, 10 to 14, under a cap of 48 - 3 * 10 = 18.
            int w = Math.min(remaining == 1 ? left
                            : Math.max(minW, Math.min(maxW, left / remaining + g.rnd(5, 10L, j) - 2)),
                    left - (remaining - 1) * minW);
            widths[j] = w;
            left -= w;
        }
        int total = 0;
        for (int w : widths) total += w;
        int a;
        // A single house much wider than maxW is narrowed to maxW and centred in its span.
        // Example: an ALTBAU slot 16 wide becomes 11 wide and starts at margin + 2.
        if (count == 1 && widths[0] > maxW + 2) {
            a = margin + (widths[0] - maxW) / 2;
            widths[0] = maxW;
        } else {
            // The widths fill the span exactly, so this offset reduces to margin and the row
            // starts at the block edge or two columns in.
            a = margin + (span - (total + (count - 1) * gap)) / 2;
        }
        int maxDepth = switch (st) {
            case ALTBAU -> 12;
            case STADT -> 14;
            case WOHN -> 12;
            case SIEDLUNG -> 10;
        };
        for (int j = 0; j < count; j++) {
            int w = widths[j];
            // Depth is the style maximum minus 0 to 2. It is capped so at least four rows remain
            // behind the house (D - front - 4).
            int depth = Math.min(maxDepth - g.rnd(3, 20L, j), D - front - 4);
            // A slot too shallow or too narrow for a 7 by 7 house stays empty. a still advances
            // below, so the other houses keep their positions.
            if (depth >= 7 && w >= 7) {
                // j and count feed the house seed and the row-end window logic. row is set only
                // when several houses stand without gaps, and back is false for every front house.
                houses.add(new House(a, a + w - 1, front, front + depth - 1, j, count, gap == 0 && count > 1, false));
            }
            a += w + gap;
        }
        // Geschlossene Reihe über die ganze Breite: mindestens ein Haus bleibt zugänglich
        if (!houses.isEmpty() && gap == 0 && houses.get(0).a0 < 2 && houses.get(houses.size() - 1).a1 > A - 3) {
            boolean anyOpen = false;
            for (House house : houses) anyOpen |= !house.barred;
            if (!anyOpen) houses.get(0).barred = false;
        }
        // backEdge becomes the first row behind the deepest front house. garden() starts its
        // fences and paths from there.
        int backEdge = front;
        for (House house : houses) backEdge = Math.max(backEdge, house.d1 + 1);
        // gardenEnd is the last row the gardens may use. Rear houses pull it forward to two rows
        // before their front wall.
        int gardenEnd = D - 1;
        // Hinterhäuser nur in Altbau- und Stadtblöcken mit genug Hoftiefe
        if ((st == Style.ALTBAU || st == Style.STADT) && D - backEdge >= 17 && !houses.isEmpty()) {
            // Rear houses are 6 to 8 rows deep and end one row before the block's back edge.
            int depth = 6 + g.rnd(3, 400L);
            int rearD1 = D - 2;
            int rearD0 = rearD1 - depth + 1;
            // Blocks at least 44 wide get two rear slots. Each slot is (A - 4) / slots wide,
            // counted from a 2. Example A 48: slotW 22, house width min(14, 20 - 0..3) = 14,
            // placed at 2 + j * 22 plus 0 to 6.
            int slots = A >= 44 ? 2 : 1;
            int slotW = (A - 4) / slots;
            for (int j = 0; j < slots; j++) {
                int w = Math.min(14, slotW - 2 - g.rnd(4, 401L, j));
                if (w >= 7) {
                    int rearA0 = 2 + j * slotW + g.rnd(Math.max(1, slotW - w - 1), 402L, j);
                    // Rear houses take indices from 50, which keeps their seeds g.h(300 + i) apart
                    // from the small indices of the front row.
                    rear.add(new House(rearA0, rearA0 + w - 1, rearD0, rearD1, 50 + j, slots, false, true));
                }
            }
            // garden() later adds one row back, so the garden boundary falls on the row just
            // before the rear houses.
            if (!rear.isEmpty()) gardenEnd = rearD0 - 2;
        }
        // Every front shell is built before any rear house, and all of them before the gardens.
        for (House house : houses) house.build();
        for (House house : rear) house.build();
        // Adds this block's house counts to the shared map, keyed by style and by rear house,
        // summing across blocks.
        V6Bauten.FAILS.merge("haus:" + st.name().toLowerCase(), houses.size(), Integer::sum);
        V6Bauten.FAILS.merge("haus:hinterhaus", rear.size(), Integer::sum);
        garden(backEdge, gardenEnd);
        // Signs go up after the gardens and before dress(), and only front houses are passed.
        V6Schilder.houses(g, st, houses);
        for (House house : houses) house.dress();
        for (House house : rear) house.dress();
    }

    /**
     * One house. a0..a1 by d0..d1 is its footprint including the outer walls, and ia0..ia1 by
     * id0..id1 is its interior. The constructor fixes every random choice. build() writes the
     * blocks and fills roomBoxes and roomUses, which dress(), the story props and helper classes
     * read afterwards.
     */
    public final class House {
        /**
         * i is the house index in its row (50 and up for rear houses) and n the number of houses
         * in that row. facade() uses them to pick door sides and the end walls of a closed row.
         */
        final int a0, a1, d0, d1, i, n;
        /**
         * Interior bounds, one block inside each outer wall. The back interior row id1 carries the
         * stairs and ladders, so rooms end at id1 - 1.
         */
        final int ia0, ia1, id0, id1;
        /**
         * row marks a closed-row house: only the end houses of the row get windows in their outer
         * side walls. back marks a rear house. remise marks a rear house with double front doors
         * and a single workshop room on the ground floor.
         */
        final boolean row, back, remise;
        final long k;
        final V6Bauten.Pal p;
        /**
         * story is the storey height in blocks. roof chooses the shape that roof() dispatches on:
         * 0 a gable sloping toward front and back, 1 a gable sloping toward the sides, 2 flat, 3
         * hipped.
         */
        final int floors, story, roof;
        final boolean shop, office;
        final int cond;                // 2 = vernagelt, 3 = beschädigt
        final boolean cellar;
        final int hidden;              // 0 = kein Versteck, sonst dessen Art
        /**
         * stairs says a straight run fits: at least two floors and an interior at least 2 * run
         * wide. Without it, floors are linked by ladders.
         */
        final boolean stairs;
        /**
         * run is the stair length in steps. It equals the storey height, so one run climbs exactly
         * one floor.
         */
        final int run;
        final Story tale;
        /**
         * Each room interior() builds is stored as {x0, z0, x1, z1, y, floor}, and roomUses holds
         * its use name at the same index.
         */
        final List<int[]> roomBoxes = new ArrayList<>();
        final List<String> roomUses = new ArrayList<>();
        final List<int[]> secrets = new ArrayList<>();
        /**
         * Front door column, set in facade() and read by nearly every later pass. partitionA()
         * memoizes its first result and avoids doorA, so it must not first be called before
         * facade().
         */
        int doorA;
        /**
         * barred starts true for barred front houses. interior() clears it when no barricade fits,
         * and build() clears it on the first house of a fully closed row.
         */
        boolean barred;
        /**
         * Block states resolved once from the palette and the inner-wall choice.
         */
        final BlockState wall, wall2, base, trim, floorB, inner;

        /**
         * Draws every per-house choice from the seed k, and later choices build on earlier ones:
         * style and width decide floors and roof, the story decides the condition, the condition
         * decides barred, and the cellar decides the hiding place.
         */
        House(int a0, int a1, int d0, int d1, int i, int n, boolean row, boolean back) {
            this.a0 = a0; this.a1 = a1; this.d0 = d0; this.d1 = d1;
            this.i = i; this.n = n; this.row = row; this.back = back;
            ia0 = a0 + 1; ia1 = a1 - 1; id0 = d0 + 1; id1 = d1 - 1;
            // Per-house seed. Every later draw passes k plus its own salt, so each choice stays
            // separate from the others.
            k = g.h(300 + i);
            p = V6Bauten.Pal.of(g.role(), k);
            int w = a1 - a0 + 1;
            // Rear houses get 1 or 2 floors. Front houses by style: ALTBAU 2 to 4, STADT 3 to 5,
            // WOHN 2 or 3, SIEDLUNG 1 or 2.
            floors = back ? 1 + g.rnd(2, k, 1L) : switch (st) {
                case ALTBAU  -> 2 + g.rnd(3, k, 1L);
                case STADT   -> 3 + g.rnd(3, k, 1L);
                case WOHN    -> 2 + g.rnd(2, k, 1L);
                case SIEDLUNG -> 1 + g.rnd(2, k, 1L);
            };
            // Only rear houses can be a remise, 55 percent of them.
            remise = back && g.chance(0.55, k, 12L);
            story = 4;  // Geschosshöhe in Blöcken
            // Houses whose role is named DESERT always get a flat roof. Otherwise ALTBAU houses 9
            // wide or less get a side-sloping gable, and STADT houses that are not flat pick the
            // gable shape by width.
            roof = "DESERT".equals(g.roleName()) ? 2
                    : switch (st) {
                case ALTBAU  -> w <= 9 ? 1 : (g.chance(0.5, k, 2L) ? 1 : 0);
                case STADT   -> g.chance(0.55, k, 2L) ? 2 : (w <= 10 ? 1 : 0);
                case WOHN    -> g.chance(0.3, k, 2L) ? 2 : (g.chance(0.3, k, 3L) ? 3 : (g.chance(0.5, k, 4L) ? 0 : 1));
                case SIEDLUNG -> g.chance(0.35, k, 2L) ? 3 : (g.chance(0.6, k, 3L) ? 0 : 1);
            };
            // Shops appear only at the front: half of ALTBAU, 65 percent of STADT, 12 percent of
            // WOHN houses. STADT houses without a shop become offices 60 percent of the time.
            shop = !back && (st == Style.ALTBAU && g.chance(0.5, k, 4L)
                    || st == Style.STADT && g.chance(0.65, k, 4L)
                    || st == Style.WOHN && g.chance(0.12, k, 4L));
            office = !back && !shop && st == Style.STADT && g.chance(0.6, k, 5L);
            // Geschichte und Zustand des Hauses
            tale = pickStory();
            // rot, 0 to 99, is one roll shared by all condition bands. For the default stories 0
            // to 39 gives condition 0, 40 to 69 gives 1, 70 to 84 gives 2 and 85 to 99 gives 3.
            int rot = g.rnd(100, k, 77L);
            cond = switch (tale) {
                case GEPLUENDERT -> 1;
                case BARRIKADE, BESETZT -> 2;
                case FLUCHT, OMA, FEIER -> rot < 75 ? 0 : 1;
                case QUARANTAENE, TOT -> rot < 60 ? 0 : 3;
                default -> rot < 40 ? 0 : rot < 70 ? 1 : rot < 85 ? 2 : 3;
            };
            // Only front houses are barred, since the barricade sits behind the street door.
            barred = cond == 2 && !back;
            // A PREPPER house always has a cellar. The others get one at odds set by style.
            cellar = tale == Story.PREPPER || switch (st) {
                case ALTBAU  -> g.chance(0.75, k, 6L);
                case STADT   -> g.chance(0.45, k, 6L);
                case WOHN    -> g.chance(0.6, k, 6L);
                case SIEDLUNG -> g.chance(0.7, k, 6L);
            };
            // Versteck: der Prepper hat eins, sobald das Haus breit genug ist
            hidden = tale == Story.PREPPER ? (w >= 10 ? 1 + g.rnd(2, k, 8L) : 0)
                : (cellar && w >= 10 && !back ? (g.chance(0.3, k, 7L) ? (g.chance(0.5, k, 8L) ? 1 : 2) : 0) : 0);
            run = story;
            // Example: a 10-wide house has an 8-wide interior, exactly 2 * run, so with two floors
            // it gets stairs. A 9-wide house uses ladders.
            stairs = floors >= 2 && (ia1 - ia0 + 1) >= 2 * run;
            wall = V6Bauten.b(p.wall()); wall2 = V6Bauten.b(p.wall2()); base = V6Bauten.b(p.base());
            trim = V6Bauten.b(p.trim()); floorB = V6Bauten.b(p.floorBlock());
            inner = V6Bauten.b(innerWall());
        }

        /**
         * Picks the inner partition block from five options. Option 2 reuses the palette's floor
         * block.
         */
        private String innerWall() {
            return switch (g.rnd(5, k, 9L)) {
                case 0 -> "white_terracotta"; case 1 -> "smooth_quartz";
                case 2 -> p.floorBlock();     case 3 -> "calcite"; default -> "white_concrete";
            };
        }

        /**
         * Height of the last ceiling row, the top of the walls. Example: two floors of 4 give 8.
         */
        int yTop() { return story * floors; }
        int w() { return a1 - a0 + 1; }

        /**
         * Runs the build passes in a fixed order: walls, windows and doors first, then stairs,
         * balconies and roof, then rooms and cellar, then story props and exterior decoration, and
         * last the lintels, the V6Zerfall and V6Fallen passes and, in damaged houses, the
         * breaches.
         */
        void build() {
            shell();
            facade();
            core();
            // Balkone nur bei Wohn- und Stadtblöcken
            if (st == Style.WOHN || st == Style.STADT) balconies();
            roof();
            interior();
            if (cellar) cellar();
            story();
            exterior();
            timberLintels();
            V6Zerfall.frames(g, this);
            if (cond == 3) damage();
            V6Fallen.house(g, this);
        }

        /**
         * Hands the finished house, its rooms, door column and roof shape to V6Deko. Then it runs
         * V6Wandteile over the footprint widened by one block on each side.
         */
        void dress() {
            new V6Deko(g, k, tale, cond).dress(a0, a1, d0, d1, floors, story,
                    roof, doorA, shop, back, row, cellar, roomBoxes, roomUses);
            V6Wandteile.wallPartsWithoutWall(g, a0 - 1, a1 + 1, d0 - 1, d1 + 1);
        }

        /** Fachwerk: senkrechte Ständer in der Außenwand über einer Öffnung werden zu liegenden Stürzen. */
        private void timberLintels() {
            // Only timber palettes have posts to turn. Shop ground floors are skipped, as
            // wallBlock() never frames them.
            if (!p.timber()) return;
            BlockState log = g.log(p.wall2(), 'y');
            for (int f = (shop ? 1 : 0); f < floors; f++) {
                int base = f * story;
                // y covers the window rows and the row above them on each floor. Each upright post
                // is tested against the cell just below it.
                for (int y = base + 2; y < base + story; y++) {
                    for (int z = d0; z <= d1; z++) for (int x = a0; x <= a1; x++) {
                        if (!(z == d0 || z == d1 || x == a0 || x == a1)) continue;
                        BlockState cur = g.get(x, y, z);
                        // Only upright posts are candidates. Beams already lying along a wall stay
                        // as they are.
                        if (cur == null || !cur.equals(log)) continue;
                        // nur über einem Fenster, einem mit 1 markierten Block oder einem Loch
                        byte t = g.tagAt(x, y - 1, z);
                        // Keeps the post unless the cell below is a window (tag 4), an open
                        // doorway (tag 1) or empty, so no post ends above an opening.
                        if (t != 4 && t != 1 && g.get(x, y - 1, z) != null) continue;
                        // Front and back walls run along a and side walls along d, so the new beam
                        // lies along its own wall.
                        boolean fr = z == d0 || z == d1;
                        g.set(x, y, z, g.log(p.wall2(), fr ? 'a' : 'd'));
                    }
                }
            }
        }

        /**
         * Lays the ground under the footprint, then, for each floor, the outer walls from y0 + 1
         * to y0 + story and a full ceiling of floor blocks in the top row. The ceiling of one
         * floor is the floor of the next.
         */
        private void shell() {
            // Shop floor material, one of five stone blocks chosen by the house seed.
            BlockState fg = V6Bauten.b(g.pick(
                    new String[]{"polished_andesite", "smooth_stone", "polished_diorite",
                            "white_terracotta", "stone_bricks"}, k, 5L));
            for (int z = d0; z <= d1; z++) for (int x = a0; x <= a1; x++) g.ground(x, z, shop ? fg : floorB);
            for (int f = 0; f < floors; f++) {
                int y0 = f * story;
                // Example with two floors: walls fill y 1 to 4 and 5 to 8, ceilings lie at y 4 and
                // 8, and yTop() is 8.
                for (int y = y0 + 1; y <= y0 + story; y++) for (int z = d0; z <= d1; z++) for (int x = a0; x <= a1; x++) {
                    boolean edge = x == a0 || x == a1 || z == d0 || z == d1;
                    if (edge) g.set(x, y, z, wallBlock(x, y, z, f));
                    else if (y == y0 + story) g.set(x, y, z, floorB);  // Geschossdecke
                }
            }
        }

        /**
         * Chooses the outer-wall block for a cell of floor f. partition() calls it too, to refill
         * a window next to a new inner wall with the block the shell would have used there.
         */
        private BlockState wallBlock(int x, int y, int z, int f) {
            int y0 = f * story;
            boolean corner = (x == a0 || x == a1) && (z == d0 || z == d1);
            // The lowest row is the plinth on every wall, framed or not.
            if (y == 1) return base;
            // Fachwerk: Ständer an den Ecken und jedem dritten Block; Schwellen und Decke als liegende Balken
            if (p.timber() && f >= (shop ? 1 : 0)) {
                // iz counts along the wall, from a0 on front and back walls and from d0 on side
                // walls, and posts stand where it is a multiple of 3. Example: a front wall
                // starting at a0 10 has posts at x 10, 13, 16 and 19, plus the corners.
                int iz = (z == d0 || z == d1) ? (x - a0) : (z - d0);
                boolean column = corner || iz % 3 == 0;
                char axis = (z == d0 || z == d1) ? 'a' : 'd';
                // Lying beams fill the ceiling row of each floor and the first row of each upper
                // floor, so every storey boundary is two beams thick.
                boolean beam = y == y0 + story || (y == y0 + 1 && f > 0);
                if (beam) return g.log(p.wall2(), axis);
                return column ? g.log(p.wall2(), 'y') : wall;
            }
            // Checked before the cornice rows, so corners keep their corner block all the way up.
            if (corner) return p.wall2().equals(p.wall()) ? trim : wall2;  // Ecke: trim, wenn beide Wandblöcke gleich sind
            // Upper floors start with a trim band, except in SIEDLUNG.
            if (f > 0 && y == y0 + 1 && st != Style.SIEDLUNG) return trim;  // Geschossgesims
            // STADT houses get a trim row at the top of the wall.
            if (y == yTop() && st == Style.STADT) return trim;              // Traufgesims
            return wall;
        }

        /**
         * Decides whether position i along a wall of length total holds a window. facade() passes
         * pattern() as the third argument. The end positions are corners and never get windows.
         * Example total 10: pattern 0 gives 1, 3, 5, 7; pattern 1 gives 1, 2, 4, 5, 7, 8; pattern
         * 2 gives 1, 2, 5, 6.
         */
        private boolean windowAt(int i, int total, int f) {
            if (i <= 0 || i >= total - 1) return false;
            return switch (f) {
                case 0 -> i % 2 == 1;
                case 1 -> i % 3 != 0;
                default -> i % 4 == 1 || i % 4 == 2;
            };
        }

        /**
         * Window pattern, 0 to 2. It is keyed only by the house seed and a fixed salt, so
         * facade(), partitionA() and bathA() all ask for the same pattern.
         */
        private int pattern() { return g.rnd(3, k, 41L); }

        /** Ob im Geschoss f an der Innenposition i eine Querwand steht. */
        private boolean frontPartition(int f, int i) {
            // Shop and remise ground floors have no wall meeting the front: the shop's storage
            // walls stand at the back, and the remise floor is a single room.
            int l = ia1 - ia0 + 1;
            if ((shop && f == 0) || (remise && f == 0)) return false;
            // On office floors the only wall meeting the front is at officeA() - 1, under the same
            // size test interior() applies before building it.
            if (office && f == 0) return l >= 9 && id1 - 1 - id0 >= 4 && i == officeA() - 1;
            // Interiors narrower than 8 get no partitions, as in interior().
            if (l < 8) return false;
            if (i == partitionA()) return true;
            // The bath wall starts at the front row, so its column bathA - 1 also meets the front
            // wall.
            int bathA = bathA(f);
            return bathA > 0 && i == bathA - 1;
        }

        /** Position der Büro-Zwischenwand. */
        private int officeA() {
            // The office spans officeA() to ia1, four columns, with its wall one column to the
            // left. Example ia1 20: room 17 to 20, wall at 16. If the wall would fall on the door
            // column, the office shrinks to three columns and the wall moves to 17.
            int a = ia1 - 3;
            if (a - 1 == doorA) a = ia1 - 2; // Querwand darf die einzige Durchgangs-Tür nicht verschließen
            return a;
        }

        /**
         * Returns the block for a window cell, or null for an empty opening that window() clears.
         * Barred houses (condition 2) board up the ground-floor windows at y 4 and below.
         * Conditions 1 and 3 lose a share of their panes, drawn per cell.
         */
        private BlockState glass(int x, int y, int z) {
            if (cond == 2 && y <= 4) {
                // Side index of the wall the cell is on: 2 front, 0 back, 1 the a0 wall, 3 the a1
                // wall. The boards and the fallback barricade face this way.
                int side = z == d0 ? 2 : z == d1 ? 0 : x == a0 ? 1 : 3;
                BlockState nail = nail(x, y, z, side);
                if (nail != null) return nail;
                BlockState barricade = V5Decor.b("horror_element_mod:" + g.pick(new String[]{"barricadeoak",
                                "barricadespruce", "barricade_birch", "barricade_darkoak", "barricade_oak_bloody",
                                "barricade_spruce_bloody"}, k, x, z, 43L),
                        "facing", g.dir(side));
                // Falls back to a plain floor block when neither the board block nor the barricade
                // block exists.
                return barricade != null ? barricade : V6Bauten.b(p.floorBlock());
            }
            if (cond == 1 && g.chance(0.35, k, x, y, z, 42L)) return null;
            if (cond == 3 && g.chance(0.25, k, x, y, z, 42L)) return null;
            return V6Bauten.b(p.pane());
        }

        /**
         * Board cells set so far in this house, each {x, y, z, side, wood index, bloody}. nail()
         * reads them to keep connected boards matching.
         */
        private final List<int[]> nailed = new ArrayList<>();
        /**
         * Wood choices for boards. Oak and spruce are listed twice, so they are drawn twice as
         * often.
         */
        private final String[] boardWoods = {"oak", "spruce", "birch", "dark_oak", "oak", "spruce"};
        /**
         * Cached roof hatch {x, z, facing}, or null. hatchDone tells a computed null apart from
         * "not computed yet".
         */
        private int[] hatch;
        private boolean hatchDone;

        /**
         * Vernagelt: setzt Fensterbretter. Zusammenhängende Bretter teilen Holzart und Blutspuren;
         * Teil und Ebene jedes Bretts richten sich nach den Nachbarn. Ein Drittel der Bretter wird blutig.
         */
        private BlockState nail(int x, int y, int z, int side) {
            // Probes with a plain board first. A null result means the board block is unavailable,
            // and glass() uses its fallback.
            if (boards(side, "single", "single", "oak", false) == null) return null;
            nailed.removeIf(e -> e[0] == x && e[1] == y && e[2] == z);   // alten Eintrag an dieser Stelle ersetzen
            int[] cell = {x, y, z, side, 0, 0};              // x,y,z,side,woodIndex,blutig
            List<int[]> group = new ArrayList<>(); group.add(cell);
            // Grows the group breadth-first: each pass adds stored cells that still hold boards
            // and touch a member on the same face.
            for (int j = 0; j < group.size(); j++)
                for (int[] mm : nailed)
                    if (!group.contains(mm) && holdsBoards(mm) && joined(group.get(j), mm)) group.add(mm);
            if (group.size() > 1) { cell[4] = group.get(1)[4]; cell[5] = group.get(1)[5]; }   // zusammenhängende Bretter sind einheitlich
            else { cell[4] = g.rnd(boardWoods.length, k, x, y, z, 44L);
                cell[5] = g.chance(1.0 / 3.0, k, x, y, z, 45L) ? 1 : 0; }
            nailed.add(cell);
            g.set(x, y, z, boards(side, "single", "single", boardWoods[cell[4]], cell[5] == 1));
            // Every member takes the shared wood and blood. It then takes its part (left, middle,
            // right) from its side neighbours and its level (top, middle, bottom) from the cells
            // above and below. Example: in three boards side by side the centre one gets middle
            // and the outer two get left and right.
            for (int[] m : group) {
                m[4] = cell[4]; m[5] = cell[5];
                int sd = (m[3] + 3) % 4;   // seitliche Richtung zur Blickrichtung
                boolean l = boardsAt(m[0] + V6Bauten.DA[sd], m[1], m[2] + V6Bauten.DD[sd], m[3]),
                        r = boardsAt(m[0] - V6Bauten.DA[sd], m[1], m[2] - V6Bauten.DD[sd], m[3]),
                        bo = boardsAt(m[0], m[1] - 1, m[2], m[3]), t = boardsAt(m[0], m[1] + 1, m[2], m[3]);
                String part = l && r ? "middle" : r ? "left" : l ? "right" : "single";
                String level = t && bo ? "middle" : t ? "bottom" : bo ? "top" : "single";
                g.set(m[0], m[1], m[2], boards(m[3], part, level, boardWoods[m[4]], m[5] == 1));
            }
            // Returns the block just set, so glass() can pass it to window() for tagging.
            return g.get(x, y, z);
        }

        /**
         * Board block state, or null when the board block cannot be made. nail() and boardUp() use
         * that null to choose a fallback.
         */
        private BlockState boards(int side, String part, String level, String wood, boolean bloody) {
            return V5Decor.b("b7_cities:window_boards", "facing", g.dir(side), "part", part, "level", level,
                    "wood", wood, "bloody", String.valueOf(bloody));
        }

        /**
         * Two board cells are joined when they share a face and are either next to each other in
         * the same row, with an offset parallel to direction (face + 1) % 4 as the cross-product
         * test checks, or directly stacked.
         */
        private boolean joined(int[] a, int[] b) {
            if (a[3] != b[3]) {
                return false;
            }
            int d = (a[3] + 1) % 4;
            int ox = b[0] - a[0];
            int oy = b[1] - a[1];
            int oz = b[2] - a[2];
            return (oy == 0 && Math.abs(ox) + Math.abs(oz) == 1 && ox * V6Bauten.DD[d] == oz * V6Bauten.DA[d])
                    || (ox == 0 && oz == 0 && Math.abs(oy) == 1);
        }

        /**
         * Checks that the grid still holds a board at the stored cell, since a later pass may have
         * replaced it.
         */
        private boolean holdsBoards(int[] c) {
            return V5Decor.idOf(g.get(c[0], c[1], c[2])).equals("b7_cities:window_boards");
        }

        /**
         * The first stored entry at the cell decides. It counts only if it faces the same way and
         * still holds a board.
         */
        private boolean boardsAt(int x, int y, int z, int face) {
            for (int[] e : nailed) {
                if (e[0] == x && e[1] == y && e[2] == z) {
                    return e[3] == face && holdsBoards(e);
                }
            }
            return false;
        }

        /**
         * Writes a window cell and tags it 4 in both branches, even when the pane is missing.
         * Lintels, shutters, partitions and placement checks therefore still treat the hole as a
         * window.
         */
        private void window(int x, int y, int z) {
            BlockState glassState = glass(x, y, z);
            if (glassState == null) {
                g.clear(x, y, z);
                g.tag(x, y, z, (byte) 4);
            } else {
                g.tagged(x, y, z, glassState, (byte) 4);
            }
        }

        /**
         * True where the stair run from floor f climbs along the back wall, so no back window is
         * cut behind a step. Runs start at ia0 on even floors and at ia1 on odd ones, as core()
         * builds them. The top floor has no run.
         */
        private boolean behindSteps(int f, int x) {
            if (!stairs || f + 1 >= floors) {
                return false;
            }
            boolean up = f % 2 == 0;
            int start = up ? ia0 : ia1;
            int dir = up ? 1 : -1;
            for (int s = 0; s < run; s++) {
                if (x == start + dir * s) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Picks the door column, cuts windows into all four walls floor by floor, then sets the
         * doors, the path to the street, the shop front or porch, and the shutters.
         * frontPartition() and behindSteps() keep windows away from inner walls and stair runs
         * that are built later.
         */
        private void facade() {
            int width = w();
            int pat = pattern();
            // Shops get a centred door. In a closed row, even-indexed houses put the door two in
            // from a0 and odd ones two in from a1. Other houses draw a column from a0 + 2 onward.
            doorA = shop ? a0 + width / 2 : row ? i % 2 == 0 ? a0 + 2 : a1 - 2 : a0 + 2 + g.rnd(Math.max(1, width - 4), k, 30);
            // Keeps the door at least one column inside the interior on each side. Example: a0 10
            // and a1 20 give interior 11 to 19, so a door at 12 stays and one at 20 becomes 18.
            doorA = Math.max(ia0 + 1, Math.min(ia1 - 1, doorA));
            boolean heavy = st == Style.STADT || st == Style.ALTBAU;
            for (int f = 0; f < floors; f++) {
                int y0 = f * story;
                boolean groundShop = shop && f == 0;
                for (int x = ia0; x <= ia1; x++) {
                    if (groundShop) {
                        // Shop fronts have a pier every fourth column counted from a0 and two-high
                        // display windows (y 2 and 3) between the piers.
                        boolean pier = (x - a0) % 4 == 0;
                        if (!pier && x != doorA) {
                            window(x, 2, d0);
                            window(x, 3, d0);
                        }
                        continue;
                    }
                    if (f == 0 && x == doorA) {
                        continue;
                    }
                    // Front windows skip columns where an inner wall meets the front. Upper floors
                    // of STADT and ALTBAU houses get a second window row.
                    if (windowAt(x - a0, width, pat) && !frontPartition(f, x)) {
                        window(x, y0 + 2, d0);
                        if (heavy && f > 0) {
                            window(x, y0 + 3, d0);
                        }
                    }
                }
                for (int x = ia0; x <= ia1; x++) {
                    // The ground-floor back wall leaves ia1 free for the back door.
                    if (f == 0 && x == ia1) {
                        continue;
                    }
                    // Back windows are shifted one column against the front pattern and skip stair
                    // runs.
                    if (windowAt(x - a0 + 1, width, pat) && !behindSteps(f, x)) {
                        window(x, y0 + 2, d1);
                    }
                }
                // sidePanes marks shop floors big enough for the storage room. Its cross wall at
                // row id1 - 4 meets the a1 wall, so no window is cut there.
                boolean sidePanes = groundShop && ia1 - ia0 + 1 >= 8 && id1 - 1 - id0 >= 5;
                for (int z = id0; z <= id1; z++) {
                    // Side walls get a window in every third row, starting at d0 + 2.
                    if ((z - d0) % 3 == 2) {
                        // In a closed row only the first house has windows in its a0 wall and only
                        // the last in its a1 wall. The inner side walls face a neighbour.
                        if (!row || i == 0) {
                            window(a0, y0 + 2, z);
                        }
                        if ((!row || i == n - 1) && !(sidePanes && z == id1 - 4)) {
                            window(a1, y0 + 2, z);
                        }
                    }
                }
            }
            // The front door is left open in condition 1 houses and in 20 percent of the others,
            // never in a barred house.
            boolean vorn_offen = !barred && (cond == 1 || g.chance(0.20, k, 31));
            g.door(doorA, 1, d0, p.door(), 0, vorn_offen, g.chance(0.5, k, 32));
            if (!shop) {
                // Puts the outer-wall block back at y 3 above the front door of non-shop houses.
                g.set(doorA, 3, d0, wallBlock(doorA, 3, d0, 0));
            }
            if (!back) {
                // Front houses get a back door at ia1, the column the back-window loop left free.
                // It is open only in some condition 1 houses.
                g.door(ia1, 1, d1, p.door(), 2, cond == 1 && g.chance(0.5, k, 33), true);
            }
            if (remise) {
                // The remise double door goes four columns left of the front door, or two right of
                // it if that would pass ia0. Both leaves share one open state.
                int farmeA = doorA - 4 >= ia0 ? doorA - 4 : doorA + 2;
                int farmeB = Math.min(ia1, farmeA + 1);
                if (farmeB > farmeA) {
                    boolean farme_offen = !barred && g.chance(0.4, k, 169);
                    g.door(farmeA, 1, d0, p.door(), 0, farme_offen, true);
                    g.door(farmeB, 1, d0, p.door(), 0, farme_offen, false);
                }
            }
            BlockState pathBlock = V6Bauten.b(g.pick(new String[]{"stone_bricks", "polished_andesite", "cobblestone", "bricks"}, k, 33));
            if (!back) {
                // Path from the block edge at d 0 to the door, with each cell marked through
                // g.keep.
                for (int z = 0; z < d0; z++) {
                    g.ground(doorA, z, pathBlock);
                    g.keep(doorA, z);
                }
                g.way(doorA, pathBlock);
            }
            if (shop) {
                // Shops get an awning, other front houses a porch roof, and rear houses neither.
                shopFront(pathBlock);
            } else if (!back) {
                porch();
            }
            shutters();
        }

        /**
         * Puts a coloured band over the shop front at y story and a striped awning one row out at
         * y story - 1. The awning is built only if every cell is within two columns of a
         * supporting wall cell.
         */
        private void shopFront(BlockState path) {
            String terra = g.pick(new String[]{"red_terracotta", "green_terracotta", "blue_terracotta", "yellow_terracotta", "cyan_terracotta", "black_concrete", "brown_terracotta", "white_concrete"}, k, 34);
            for (int x = ia0; x <= ia1; x++) {
                g.set(x, story, d0, V6Bauten.b(terra));
            }
            String[] striped = {g.pick(new String[]{"red_wool", "green_wool", "blue_wool", "yellow_wool", "orange_wool", "brown_wool"}, k, 35), "white_wool"};
            int row_z = d0 - 1;
            int l = a0, ray = a1;
            if (cond == 3) {
                // Damaged shops (condition 3) lose up to a third of the width from each end.
                l += g.rnd(Math.max(1, w() / 3), k, 36, 0);
                ray -= g.rnd(Math.max(1, w() / 3), k, 36, 1);
            }
            int lo = l, hi = ray;
            // Moves each end inward until the end cell is within two columns of a support.
            while (lo <= hi && heldDist(lo, lo, hi) > 2) {
                lo++;
            }
            while (hi >= lo && heldDist(hi, lo, hi) > 2) {
                hi--;
            }
            // If any inner cell is still more than two columns from a support, the awning is
            // dropped entirely.
            for (int x = lo; x <= hi;) {
                if (heldDist(x, lo, hi) <= 2) {
                    x++;
                } else {
                    return;
                }
            }
            if (lo > hi) {
                return;
            }
            int loF = lo, hiF = hi;
            List<int[]> plate = new ArrayList<>();
            for (int x = loF; x <= hiF; x++) {
                plate.add(new int[]{x, row_z});
            }
            // A house at the block edge (d0 0) has its awning row outside the grid, so the stripes
            // go through g.outside instead.
            boolean rows = row_z >= 0;
            if (rows) {
                for (int[] cell : plate) {
                    // Stripes alternate with the column's parity counted from a0.
                    g.set(cell[0], story - 1, row_z, V6Bauten.b(striped[(cell[0] - a0) % 2]));
                }
            } else {
                List<V6Bauten.Out> stripe = new ArrayList<>();
                for (int[] cell : plate) {
                    stripe.add(new V6Bauten.Out(cell[0], cell[1], story - 1, V6Bauten.b(striped[(cell[0] - a0) % 2])));
                }
                g.outside(stripe);
            }
        }

        /**
         * Distance from x to the nearest supporting column between lo and hi, in the front-wall
         * row under the awning (y story - 1). It returns 99 when none is found. Example: piers at
         * a0, a0 + 4 and a0 + 8 leave every cell within 2.
         */
        private int heldDist(int x, int lo, int hi) {
            int best = 99;
            for (int xi = lo; xi <= hi; xi++) {
                BlockState b2 = g.get(xi, story - 1, d0);
                // Die Hausecken tragen immer, sonst jeder feste Block, der kein Fenster ist.
                boolean sup = xi == a0 || xi == a1
                        || (b2 != null && b2 != V6Bauten.AIR
                        && g.tagAt(xi, story - 1, d0) != 4
                        && !V6Bauten.idOf(b2).contains("pane")
                        && !V6Bauten.idOf(b2).contains("glass"));
                if (sup) {
                    best = Math.min(best, Math.abs(x - xi));
                }
            }
            return best;
        }

        /**
         * Roofs the front door with three stair blocks at y 4, one row out, and hangs a lantern
         * under the right end. At the block edge, STADT houses get nothing and the others get the
         * roof through g.outside.
         */
        private void porch() {
            int row_z = d0 - 1;
            BlockState cop = g.stairs(p.roofStair(), 2, false);
            if (row_z >= 0) {
                for (int x = doorA - 1; x <= doorA + 1; x++) {
                    g.set(x, 4, row_z, cop);
                }
                g.set(doorA + 1, 3, row_z, V6Bauten.b("lantern", "hanging", "true"));
            } else if (st != Style.STADT) {
                List<V6Bauten.Out> dach = new ArrayList<>();
                for (int x = doorA - 1; x <= doorA + 1; x++) {
                    dach.add(new V6Bauten.Out(x, row_z, 4, cop));
                }
                g.outside(dach);
            }
        }

        private void shutters() {
            // Needs a free row in front of the house. STADT houses, barred houses and 40 percent
            // of the rest get no shutters.
            if (d0 < 1 || st == Style.STADT || !g.chance(0.60, k, 37) || cond == 2) {
                return;
            }
            for (int f = shop ? 1 : 0; f < floors; f++) {
                int y0 = f * story;
                for (int x = ia0; x <= ia1; x++) {
                    // Only where a window sits at y0 + 2 and the cell in front of the wall one row
                    // lower is empty, 55 percent of the time per window.
                    if (g.tagAt(x, y0 + 2, d0) == 4
                            && g.get(x, y0 + 1, d0 - 1) == null
                            && g.chance(0.55, k, f, x, 38)) {
                        String flower = g.pick(new String[]{"poppy", "dandelion", "azure_bluet", "red_tulip", "cornflower", "dead_bush", "fern"}, k, f, x, 40);
                        // The ground floor gets a trapdoor at y 1 in front of the wall. Upper
                        // floors get a trapdoor at floor level y0 with a potted flower on top,
                        // only when that cell is free.
                        if (f == 0) {
                            g.set(x, y0 + 1, d0 - 1, g.trapdoor(p.trapdoor(), 2, false, true));
                        } else if (g.get(x, y0, d0 - 1) == null) {
                            g.set(x, y0, d0 - 1, g.trapdoor(p.trapdoor(), 2, false, true));
                            g.set(x, y0 + 1, d0 - 1, V6Bauten.b("potted_" + flower));
                        }
                    }
                }
            }
        }

        private void balconies() {
            // Balconies need two free rows behind the back wall and come 60 percent of the time.
            // Every floor uses the same columns, startX to startX + span - 1.
            if (d1 + 2 >= D || !g.chance(0.60, k, 50)) {
                return;
            }
            // The span is at most 4 and shrinks for narrow houses. Example: width 8 gives 4, width
            // 7 gives 3.
            int span = Math.min(4, w() - 4);
            int startX = a0 + 2 + g.rnd(Math.max(1, w() - span - 3), k, 51);
            for (int f = 1; f < floors; f++) {
                int y0 = f * story;
                int found = -1;
                // Tries door columns from the middle of the span outward.
                for (int cand : new int[]{startX + span / 2, startX + span / 2 - 1, startX + span / 2 + 1, startX, startX + span - 1}) {
                    if (cand >= startX && cand < startX + span && cand >= ia0 && cand <= ia1 - 1) {
                        // The door column needs solid floor that is not a step (tag 3), two free
                        // untagged cells above it and no window in the back wall at that height.
                        boolean stand = g.get(cand, y0, id1) != null && g.tagAt(cand, y0, id1) != 3;
                        boolean free = g.free(cand, y0 + 1, id1) && g.free(cand, y0 + 2, id1) && g.tagAt(cand, y0 + 1, id1) == 0 && g.tagAt(cand, y0 + 2, id1) == 0 && g.tagAt(cand, y0, id1) != 3;
                        if (stand && free && g.tagAt(cand, y0 + 1, d1) == 0) {
                            found = cand;
                            break;
                        }
                    }
                }
                if (found < 0) {
                    continue;
                }
                // Slab platform two rows deep and one column wider than the span on each side,
                // tagged 3. The outer edges get iron bars and the inner cells stay open above.
                for (int bx = startX - 1; bx <= startX + span; bx++) {
                    for (int bz = d1 + 1; bz <= d1 + 2; bz++) {
                        g.tagged(bx, y0, bz, g.slab(p.flat(), true), (byte) 3);
                        boolean rail = bz == d1 + 2 || bx == startX - 1 || bx == startX + span;
                        if (rail) {
                            g.set(bx, y0 + 1, bz, V6Bauten.b("iron_bars"));
                        } else {
                            g.clear(bx, y0 + 1, bz);
                        }
                    }
                }
                g.clear(found, y0 + 2, d1);
                g.door(found, y0 + 1, d1, p.door(), 2, false, false);
                // A chair or plant on the platform, moved one column when the door is at startX.
                g.prop(startX + (found == startX ? 1 : 0), y0 + 1, d1 + 1, g.pick(new String[]{"plasticchair", "pottedplant", "zcraft_decorations:folding_chair_1", "plasticchair"}, k, f, 52), 2);
            }
        }

        /**
         * Links the floors with a stair run along the back interior row when stairs is set, or a
         * ladder at alternating ends otherwise. Then it adds a ladder and trapdoor from the top
         * floor to the roof hatch. The step and ladder tags (3 and 2) keep partitions and
         * furniture off these cells.
         */
        private void core() {
            int back = id1;
            V6Bauten.b(p.fence());
            // Stair block from the palette's floor slab name, e.g. oak_slab becomes oak_stairs.
            String deckStair = p.floorSlab().replace("_slab", "_stairs");
            for (int f = 0; f + 1 < floors; f++) {
                int y0 = f * story;
                if (stairs) {
                    boolean flip = f % 2 == 0;
                    // Step s sits at y0 + 1 + s, with solid blocks below it and air above it up
                    // through the ceiling. Example f 0, run 4: steps at y 1 to 4, the ceiling at y
                    // 4 is opened over the first three, and the fourth step fills the ceiling row
                    // itself.
                    for (int s = 0; s < run; s++) {
                        int x = flip ? ia0 + s : ia1 - s;
                        g.tagged(x, y0 + 1 + s, back, g.stairs(deckStair, flip ? 1 : 3, false), (byte) 3);
                        for (int y = y0 + 1; y < y0 + 1 + s; y++) {
                            g.set(x, y, back, floorB);
                        }
                        for (int y = y0 + 2 + s; y <= y0 + story; y++) {
                            g.clear(x, y, back);
                        }
                    }
                    // top is the first column past the run, on the floor above.
                    int stepX0 = flip ? ia0 : ia1, dirX = flip ? 1 : -1, top = stepX0 + dirX * run;
                    foot(f, y0, stepX0, dirX, deckStair);
                    // Keeps two-high head room beside the first step and at and around the arrival
                    // on the floor above.
                    for (int[] h : new int[][]{{stepX0 + dirX, y0 + 1, back - 1}, {top, y0 + story + 1, back}, {top + dirX, y0 + story + 1, back}, {top, y0 + story + 1, back - 1}}) {
                        keep(h[0], h[1], h[2]);
                        keep(h[0], h[1] + 1, h[2]);
                    }
                } else {
                    // Without stairs the ladder stands against the back wall and switches ends on
                    // every floor.
                    int lx = f % 2 == 0 ? ia0 : ia1;
                    for (int[] h : new int[][]{{lx, y0 + 1, back - 1}, {lx, y0 + 1, back - 2}, {lx, y0 + story + 1, back - 1}}) {
                        keep(h[0], h[1], h[2]);
                        keep(h[0], h[1] + 1, h[2]);
                    }
                    for (int y = y0 + 1; y <= y0 + story; y++) {
                        g.tagged(lx, y, back, ladder(), (byte) 2);
                        // A ladder needs a backing, so window or empty cells of the outer wall
                        // behind it are filled with wall and retagged 0.
                        if (g.tagAt(lx, y, back + 1) == 4 || g.get(lx, y, back + 1) == null) {
                            g.tagged(lx, y, back + 1, wall, (byte) 0);
                        }
                    }
                }
            }
            // Roof access: hatch() gives {x, z, facing}. The ladder climbs the top floor and ends
            // in a trapdoor in the ceiling.
            int[] hc = hatch();
            if (hc == null) {
                return;
            }
            int top = (floors - 1) * story;
            for (int y = top + 1; y < top + story; y++) {
                g.tagged(hc[0], y, hc[1], V6Bauten.b("ladder", "facing", g.dir(hc[2])), (byte) 2);
                // gx, gz is the cell behind the ladder, opposite its facing.
                int gx = hc[0] - V6Bauten.DA[hc[2]], gz_ = hc[1] - V6Bauten.DD[hc[2]];
                if (g.tagAt(gx, y, gz_) == 4 || g.get(gx, y, gz_) == null) {
                    g.tagged(gx, y, gz_, wall, (byte) 0);
                }
            }
            g.tagged(hc[0], top + story, hc[1], g.trapdoor(p.trapdoor(), hc[2], false, true), (byte) 2);
        }

        // Setzt den Antritt am Fuss des Treppenlaufs; ist der Platz davor zugestellt,
        // wird der Antritt zur Seite gedreht oder nur der Durchgang freigehalten.
        private void foot(int f, int y0, int x0, int dir, String deckStair) {
            int back = id1;
            int y = y0 + 1, faceA = 2;
            int x1 = x0, z1 = id1 - 1, x2 = x0, z2 = id1 - 2;
            // First choice: an approach stair right in front of the run's first step. Both cells
            // in front must be clear of walls.
            boolean w1 = walled(f, x2, z2) || walled(f, x1, z1);
            if (w1) {
                // Second choice: the approach stair turns sideways along row id1 - 1, and the cell
                // in front of the first step becomes solid.
                x1 = x0 + dir;
                z1 = id1 - 1;
                faceA = dir > 0 ? 3 : 1;
                x2 = x0 + 2 * dir;
                z2 = id1 - 1;
                boolean w0 = walled(f, x0, id1 - 1);
                // If that also meets a wall, only the head room in front of the run is kept.
                if (w0 || walled(f, x1, z1) || walled(f, x2, z2)) {
                    keep(x0, y, id1 - 1);
                    keep(x0, y + 1, id1 - 1);
                    return;
                }
                g.tagged(x0, y, id1 - 1, floorB, (byte) 3);
                keep(x0, y + 1, id1 - 1);
                keep(x0, y + 2, id1 - 1);
            }
            // Replaces the first step with a full block so the approach stair leads up onto it.
            g.tagged(x0, y, back, floorB, (byte) 3);
            g.tagged(x1, y, z1, g.stairs(deckStair, faceA, false), (byte) 3);
            keep(x1, y + 1, z1);
            keep(x1, y + 2, z1);
            keep(x2, y, z2);
            keep(x2, y + 1, z2);
        }

        // Liegt (x, z) ausserhalb des Innenraums oder auf einer Trennwand des Geschosses?
        private boolean walled(int f, int x, int z) {
            // Mirrors the wall geometry interior() builds for the same floor, so foot() can test
            // cells before those walls exist.
            int iw = ia1 - ia0 + 1;
            int ihF = id0, ihB = id1 - 1;
            if (x < ia0 || x > ia1 || z < id0 || z > id1 - 1) {
                return true;
            }
            // Shop ground floor: the storage room walls at partX - 1 over the last three rows, and
            // along row ihB - 3 from partX on.
            if (shop && f == 0) {
                int partX = ia1 - 3;
                return iw >= 8 && ihB - ihF >= 5
                        && ((x == partX - 1 && z >= ihB - 2) || (z == ihB - 3 && x >= partX));
            }
            if (remise && f == 0) {
                return false;
            }
            if (office && f == 0) {
                return iw >= 9 && ihB - ihF >= 4 && x == officeA() - 1;
            }
            if (iw < 8) {
                return false;
            }
            if (x == partitionA()) {
                return true;
            }
            // Bath walls: column bx - 1 across the first four rows, and row ihF + 3 from that
            // column to the right.
            int bx = bathA(f);
            return bx > 0 && ((x == bx - 1 && z <= ihF + 3) || (z == ihF + 3 && x >= bx - 1));
        }

        /**
         * Ladder facing direction 0, used for the back-row ladders and in the cellar.
         */
        BlockState ladder() {
            return V6Bauten.b("ladder", "facing", g.dir(0));
        }

        /**
         * Computes once where the roof hatch goes, by roof type, or null when the roof leaves no
         * room for one. Later calls return the cached result.
         */
        int[] hatch() {
            if (hatchDone) {
                return hatch;
            }
            hatchDone = true;
            int topF = floors - 2;
            // flip means the top stair run starts from ia0. A one-floor house counts as flipped.
            boolean flip = topF < 0 || topF % 2 == 0;
            int cx = (ia0 + ia1) / 2;
            int cz = Math.min(id1 - 2, (d0 + d1 + 1) / 2);
            int iw = ia1 - ia0 + 1;
            switch (roof) {
                case 0:
                    // Gable sloping toward front and back: hatch in the first interior column at
                    // mid-depth, when half the depth is at least 3.
                    hatch = (d1 - d0 + 1) / 2 >= 3 ? new int[]{ia0, cz, 1} : null;
                    break;
                case 1:
                    // Gable sloping toward the sides: hatch in the back row, next to the centre
                    // column when there are stairs, with the side chosen by flip.
                    hatch = (a1 - a0 + 1) / 2 >= 3
                            ? new int[]{stairs ? (flip ? cx + 1 : cx - 1) : cx, id1, 0}
                            : null;
                    break;
                case 2:
                    // Flat roof: 60 percent, near the back corner at ia1 - 1, or at ia0 + 1 when
                    // there are stairs and the last run starts from ia1.
                    hatch = g.chance(0.60, k, 53)
                            ? new int[]{stairs && !flip ? ia0 + 1 : ia1 - 1, id1, 0}
                            : null;
                    break;
                default:
                    // Hipped roof: hatch just left of the main partition at mid-depth, facing 3.
                    hatch = iw >= 8 && Math.min(a1 - a0 + 1, d1 - d0 + 1) / 2 >= 3
                            ? new int[]{partitionA() - 1, cz, 3}
                            : null;
                    break;
            }
            // A flat roof over ladders moves the hatch to the end of the back row opposite the top
            // ladder.
            if (hatch != null && roof == 2 && floors > 1 && !stairs) {
                hatch[0] = flip ? ia1 : ia0;
            }
            return hatch;
        }

        /**
         * Memo for partitionA(). MIN_VALUE means it has not been computed yet.
         */
        private int am = Integer.MIN_VALUE;

        /**
         * Picks the column of the main cross wall once per house. It takes the column in ia0 +
         * 2..ia1 - 2 nearest a jittered centre, skipping the door column. Columns over the first
         * stair run cost 8 extra, over the second run 4 extra in houses of three or more floors,
         * and under a front window 2 extra. If the range is empty, the centre is returned.
         */
        int partitionA() {
            if (am != Integer.MIN_VALUE) {
                return am;
            }
            int iw = ia1 - ia0 + 1;
            // Example: ia0 11, ia1 20 and two floors with stairs give a centre of 16 or 15.
            // Columns below 15 cost 8 more, so 16 or 15 wins unless a window adds 2.
            int center = ia0 + iw / 2 + (g.chance(0.5, k, 80) ? 0 : -1);
            int best = center, bestCost = Integer.MAX_VALUE;
            for (int x = ia0 + 2; x <= ia1 - 2; x++) {
                if (x == doorA) {
                    continue;
                }
                int cost = Math.abs(x - center);
                if (stairs && floors >= 2 && x < ia0 + run) {
                    cost += 8;
                }
                if (stairs && floors >= 3 && x > ia1 - run) {
                    cost += 4;
                }
                if (windowAt(x - a0, w(), pattern())) {
                    cost += 2;
                }
                if (cost < bestCost) {
                    bestCost = cost;
                    best = x;
                }
            }
            am = best;
            return am;
        }

        // Position along the a axis for the bathroom partition, or -1 if the floor has none.
        int bathA(int floor) {
            // Returns where the bath room starts, or -1. Its wall stands one column left of the
            // returned value.
            int width = ia1 - ia0 + 1;
            int depthStart = this.id0;
            int depthEnd = id1 - 1;
            // Baths exist only on floor 1, or on the ground floor of a one-floor house. The
            // interior must be at least 8 wide and 5 deep.
            if (floor != 1 && floors != 1 || width < 8 || depthEnd - depthStart < 4) {
                return -1;
            }
            // Shop, office and remise ground floors never get a bath.
            if (floor == 0 && (shop || office || remise)) {
                return -1;
            }
            int partition = partitionA();
            // At least four columns must lie right of the main partition.
            if (ia1 - partition < 4) {
                return -1;
            }
            int fallback = -1;
            // Tries a bath starting at ia1 - 2, then at ia1 - 3. gap counts the columns between
            // the main partition and the bath wall, and a gap of 1 is rejected. Example: partition
            // 16 and ia1 20: candidate 18 puts the wall at 17 with gap 0, while candidate 17 would
            // put it on the partition and gets gap -1.
            for (int candidate : new int[]{ia1 - 2, ia1 - 3}) {
                int gap = candidate - 1 - (partition + 1);
                // On the ground floor the front door must lie left of the bath wall.
                if (gap >= 0 && gap != 1 && (floor != 0 || doorA < candidate - 1)) {
                    // prefer a spot whose wall has no window
                    if (!windowAt(candidate - 1 - a0, w(), pattern())) {
                        return candidate;
                    }
                    if (fallback < 0) {
                        fallback = candidate;
                    }
                }
            }
            return fallback;
        }

        // Columns occupied by the stairwell on the given floor; the direction alternates per floor.
        int[] wellColumns(int floor) {
            // Only floors with a run coming up from below have a well.
            if (stairs && floor >= 1 && floor < floors) {
                boolean fromStart = (floor - 1) % 2 == 0;
                int start = fromStart ? ia0 : ia1;
                int step = fromStart ? 1 : -1;
                // The last step of the run fills the ceiling row, so only run - 1 columns are
                // open. Example: floor 1 with ia0 11 gives 11, 12, 13.
                int[] columns = new int[run - 1];
                for (int i = 0; i < run - 1; i++) {
                    columns[i] = start + step * i;
                }
                return columns;
            }
            return null;
        }

        /**
         * Flat and hipped roofs have their own methods. Otherwise this builds a gable of stair
         * layers: roof 0 slopes toward front and back, roof 1 toward the sides.
         */
        private void roof() {
            int yWall = yTop();
            if (roof == 2) {
                flatRoof(yWall);
                return;
            }
            if (roof == 3) {
                hippedRoof(yWall);
                return;
            }
            boolean alongZ = roof == 0;
            int len = alongZ ? d1 - d0 + 1 : a1 - a0 + 1;
            // Each slope has rise layers. An odd length adds a ridge layer of a full block under a
            // slab. Example: depth 11 gives rise 5, six layers and the ridge over d0 + 5. Depth 10
            // gives five layers, with the last pair at d0 + 4 and d0 + 5.
            int rise = len / 2;
            boolean oGiebel = len % 2 == 1;
            // Detached houses with a front-and-back gable get a one-block overhang at each side
            // when the block leaves room for it.
            boolean ueberstand = alongZ && a0 >= 1 && a1 <= A - 2 && !row;
            int ex0 = ueberstand ? a0 - 1 : a0;
            int ex1 = ueberstand ? a1 + 1 : a1;
            for (int i = 0; i < rise + (oGiebel ? 1 : 0); i++) {
                int y = yWall + 1 + i;
                boolean ridgeLayer = oGiebel && i == rise;
                if (alongZ) {
                    for (int x = ex0; x <= ex1; x++) {
                        if (ridgeLayer) {
                            g.set(x, y - 1, d0 + i, V6Bauten.b(p.roofFull()));
                            g.set(x, y, d0 + i, g.slab(p.roofSlab(), false));
                        } else {
                            g.set(x, y, d0 + i, g.stairs(p.roofStair(), 2, false));
                            g.set(x, y, d1 - i, g.stairs(p.roofStair(), 0, false));
                        }
                    }
                    // Gable ends: the triangle between the two slopes is filled in the end walls.
                    for (int z = d0 + i + 1; z <= d1 - i - 1; z++) {
                        g.set(a0, y, z, gable(i, 'd'));
                        g.set(a1, y, z, gable(i, 'd'));
                    }
                } else {
                    for (int z = d0; z <= d1; z++) {
                        if (ridgeLayer) {
                            g.set(a0 + i, y - 1, z, V6Bauten.b(p.roofFull()));
                            g.set(a0 + i, y, z, g.slab(p.roofSlab(), false));
                        } else {
                            g.set(a0 + i, y, z, g.stairs(p.roofStair(), 1, false));
                            g.set(a1 - i, y, z, g.stairs(p.roofStair(), 3, false));
                        }
                    }
                    for (int x = a0 + i + 1; x <= a1 - i - 1; x++) {
                        g.set(x, y, d0, gable(i, 'a'));
                        g.set(x, y, d1, gable(i, 'a'));
                    }
                }
            }
            // Eaves one row out at wall-top height, wherever the grid allows.
            if (alongZ) {
                if (d0 >= 1) {
                    for (int x = ex0; x <= ex1; x++) g.set(x, yWall, d0 - 1, g.stairs(p.roofStair(), 2, false));
                }
                if (d1 + 1 < D) {
                    for (int x = ex0; x <= ex1; x++) g.set(x, yWall, d1 + 1, g.stairs(p.roofStair(), 0, false));
                }
            } else {
                // Side-sloping gables get an attic window in each end wall once the rise reaches
                // 3.
                if (rise >= 3) g.tagged((a0 + a1) / 2, yWall + 2, d0, V6Bauten.b(p.pane()), (byte) 4);
                if (rise >= 3) g.tagged((a0 + a1) / 2, yWall + 2, d1, V6Bauten.b(p.pane()), (byte) 4);
            }
            // The chimney is placed before roofHole() and attic(), which both keep clear of it and
            // of the hatch.
            chimney(yWall, rise, alongZ);
            if (cond == 3) roofHole(yWall, rise);
            attic(yWall, alongZ, rise);
        }

        /**
         * Timber houses alternate plain wall and lying beams layer by layer in the gable.
         */
        private BlockState gable(int layer, char offFacing) {
            if (p.timber()) {
                return layer % 2 == 0 ? wall : g.log(p.wall2(), offFacing);
            }
            return wall;
        }

        /**
         * 70 percent of roofs get a chimney. It is moved if it comes within one cell of the hatch,
         * and its position is stored in chimA and chimD.
         */
        private void chimney(int yWall, int rise, boolean alongZ) {
            if (!g.chance(0.7, k, 60L)) return;
            int cx = alongZ ? (g.chance(0.5, k, 61L) ? a0 + 1 : a1 - 1) : (a0 + a1) / 2 + (g.chance(0.5, k, 62L) ? 2 : -2);
            int cz = alongZ ? (d0 + d1) / 2 + 1 : d1 - 2;
            int[] hp = hatch();
            // keep the chimney off the attic hatch
            if (hp != null && Math.abs(cx - hp[0]) <= 1 && Math.abs(cz - hp[1]) <= 1) {
                if (alongZ) cx = cx == a0 + 1 ? a1 - 1 : a0 + 1;
                else cz = d0 + 2;
            }
            // Example: yWall 8 and rise 5 give chimney blocks from y 9 to 15 and an unlit campfire
            // at 16.
            int top = yWall + rise + 2;
            BlockState cb = V6Bauten.b(g.chance(0.5, k, 63L) ? "bricks" : "stone_bricks");
            for (int y = yWall + 1; y <= top; y++) {
                g.set(cx, y, cz, cb);
            }
            g.set(cx, top + 1, cz, V6Bauten.b("campfire", "lit", "false", "signal_fire", "false"));
            chimA = cx;
            chimD = cz;
        }

        /**
         * Chimney position for roofHole(). -1000 stands for no chimney, a value far from any cell.
         */
        private int chimA = -1000;
        private int chimD = -1000;

        /**
         * Cuts a ragged 3 by 3 hole in damaged roofs, away from chimney and hatch, and drops roof
         * pieces onto the attic floor.
         */
        private void roofHole(int yWall, int rise) {
            int hx = 0;
            int hz = 0;
            // Up to six draws for a centre at least 3 away from the chimney on one axis. After six
            // misses the last draw is used anyway.
            for (int t = 0; t < 6; t++) {
                hx = a0 + 2 + g.rnd(Math.max(1, w() - 4), k, 64L, t);
                hz = d0 + 2 + g.rnd(Math.max(1, d1 - d0 - 3), k, 65L, t);
                if (Math.abs(hx - chimA) >= 3 || Math.abs(hz - chimD) >= 3) break;
            }
            int[] hp = hatch();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    int x = hx + dx;
                    int z = hz + dz;
                    if (Math.abs(x - chimA) <= 1 && Math.abs(z - chimD) <= 1) continue;
                    // Cells within Manhattan distance 2 of the hatch keep their roof.
                    if (hp != null && Math.abs(x - hp[0]) + Math.abs(z - hp[1]) <= 2) continue;
                    // Corner cells are kept half the time, for a ragged edge.
                    if (dx != 0 && dz != 0 && g.chance(0.5, k, x, z, 66L)) continue;
                    for (int y = yWall + 1; y < yWall + rise + 2; y++) {
                        g.clear(x, y, z);
                    }
                    // With a hatch, a piece falls only where it leaves every attic cell reachable
                    // from the hatch.
                    if (hp == null || atticKeeps(yWall + 1, hp, List.of(new int[]{x, z}))) {
                        g.set(x, yWall + 1, z, g.chance(0.5, k, x, z, 67L)
                                ? g.stairs(p.roofStair(), g.rnd(4, k, x, z, 68L), false) : g.slab(p.roofSlab(), false));
                    }
                }
            }
        }

        /**
         * Builds the roof as rings that shrink by one each layer, until a ring becomes a single
         * line, which is capped with slabs. Example 11 by 14: rings at layers 0 to 4 and a slab
         * line at layer 5.
         */
        private void hippedRoof(int yWall) {
            int xa = a0;
            int xb = a1;
            int za = d0;
            int zb = d1;
            for (int i = 0; ; i++) {
                int y = yWall + 1 + i;
                int ax = xa + i;
                int bx = xb - i;
                int az = za + i;
                int bz = zb - i;
                if (ax > bx || az > bz) break;
                if (ax == bx || az == bz) {
                    for (int x = ax; x <= bx; x++) {
                        for (int z = az; z <= bz; z++) {
                            g.set(x, y, z, g.slab(p.roofSlab(), false));
                        }
                    }
                    break;
                }
                for (int x = ax; x <= bx; x++) {
                    g.set(x, y, az, g.stairs(p.roofStair(), 2, false));
                    g.set(x, y, bz, g.stairs(p.roofStair(), 0, false));
                }
                for (int z = az + 1; z < bz; z++) {
                    g.set(ax, y, z, g.stairs(p.roofStair(), 1, false));
                    g.set(bx, y, z, g.stairs(p.roofStair(), 3, false));
                }
            }
            if (d0 >= 1) for (int x = a0; x <= a1; x++) g.set(x, yWall, d0 - 1, g.stairs(p.roofStair(), 2, false));
            if (d1 + 1 < D) for (int x = a0; x <= a1; x++) g.set(x, yWall, d1 + 1, g.stairs(p.roofStair(), 0, false));
            // The rise passed to chimney() and attic() is half the shorter side.
            int rise = Math.min(w(), d1 - d0 + 1) / 2;
            chimney(yWall, rise, true);
            attic(yWall, true, rise);
        }

        /**
         * Two-high parapet on the outer ring, trim on the STADT front, slabs inside except at the
         * hatch opening, then the rooftop props.
         */
        private void flatRoof(int yWall) {
            int[] hp = hatch();
            for (int z = d0; z <= d1; z++) {
                for (int x = a0; x <= a1; x++) {
                    boolean ring = x == a0 || x == a1 || z == d0 || z == d1;
                    if (ring) {
                        g.set(x, yWall + 1, z, st == Style.STADT && z == d0 ? trim : wall);
                        g.set(x, yWall + 2, z, st == Style.STADT && z == d0 ? trim : wall);
                    } else if (hp == null || x != hp[0] || z != hp[1]) {
                        g.set(x, yWall + 1, z, g.slab(p.flat(), false));
                    }
                }
            }
            // Anchor cell for the props. The others are offset two cells from it.
            int applyX = ia0 + 1 + g.rnd(Math.max(1, w() - 5), k, 51L);
            int applyZ = id0 + 1 + g.rnd(Math.max(1, d1 - d0 - 5), k, 52L);
            if (g.chance(0.6, k, 53L)) {
                roofProp(yWall, applyX, applyZ, "zcraft_decorations:aircondishen", g.rnd(4, k, 54L));
            }
            if (g.chance(0.4, k, 55L)) {
                roofProp(yWall, Math.min(ia1 - 1, applyX + 2), Math.max(id0 + 1, applyZ - 2), "zcraft_decorations:satellitereceiver", 0);
            }
            if (g.chance(0.35, k, 56L)) {
                roofProp(yWall, Math.max(ia0 + 1, applyX - 2), Math.min(id1 - 1, applyZ + 1), "zcraft_decorations:shui_xiang_1", g.rnd(4, k, 57L));
            }
            // Three-high brick stack at ia1 - 1, id0 + 1, only when the slab under it exists and
            // the cell above is free.
            if (g.chance(0.5, k, 58L) && g.free(ia1 - 1, yWall + 2, id0 + 1) && g.get(ia1 - 1, yWall + 1, id0 + 1) != null) {
                for (int y = yWall + 1; y <= yWall + 3; y++) g.set(ia1 - 1, y, id0 + 1, V6Bauten.b("bricks"));
            }
            // Rarely, a sleeping spot made of three props.
            if (g.chance(0.15, k, 59L)) {
                roofProp(yWall, ia0 + 1, id0 + 1, "zcraft_decorations:sleepingbag", 1);
                roofProp(yWall, ia0 + 3, id0 + 1, "zcraft_decorations:foodandwater", 0);
                roofProp(yWall, ia0 + 1, id0 + 3, "zcraft_decorations:fierbarrol_1", 0);
            }
        }

        /**
         * Places a prop on a flat roof only if every footprint cell lies on a slab inside the
         * parapet and no neighbour of the footprint at prop height holds a non-vanilla block. It
         * then resets the slabs under the prop with g.slab(..., true) and returns whether the prop
         * was placed.
         */
        private boolean roofProp(int yWall, int x, int z, String modelId, int dial) {
            String alias = V5Decor.alias(modelId);
            if (alias == null) return false;
            // Footprint rotated by the dial plus the model's own facing offset, mod 4, the same
            // rotation every footprint lookup here uses.
            List<int[]> cells = g.footprint(alias, Math.floorMod(dial + V5Decor.facingTurn(alias), 4));
            // every cell must sit on a roof slab inside the parapet
            for (int[] c : cells) {
                int cx = x + c[0];
                int cz = z + c[1];
                if (cx < ia0 + 1 || cx > ia1 - 1 || cz < id0 + 1 || cz > id1 - 1) return false;
                BlockState below = g.get(cx, yWall + 1, cz);
                if (below != null && V6Bauten.idOf(below).endsWith("_slab")) continue;
                return false;
            }
            // no modded block may touch the prop's footprint
            for (int[] c : cells) {
                for (int dir = 0; dir < 4; dir++) {
                    int nx = x + c[0] + V6Bauten.DA[dir];
                    int nz = z + c[1] + V6Bauten.DD[dir];
                    boolean own = false;
                    for (int[] o : cells) if (x + o[0] == nx && z + o[1] == nz) {
                        own = true;
                        break;
                    }
                    BlockState n = own ? null : g.get(nx, yWall + 2, nz);
                    if (n != null && n != V6Bauten.AIR && !V6Bauten.idOf(n).startsWith("minecraft:")) return false;
                }
            }
            if (!g.prop(x, yWall + 2, z, modelId, dial)) return false;
            for (int[] c : cells) {
                g.set(x + c[0], yWall + 1, z + c[1], g.slab(p.flat(), true));
            }
            return true;
        }

        /**
         * Fills the attic when the roof rises at least 3 and there is a hatch. Junk goes along the
         * edges of the usable floor, sometimes a sleeping spot, then cobwebs.
         */
        private void attic(int yWall, boolean alongZ, int rise) {
            if (rise < 3) return;
            int[] hp = hatch();
            if (hp == null) return;
            int y = yWall + 1;
            boolean walm = roof == 3;
            // Usable floor: for a front-and-back gable, the full interior width and two rows in
            // from each eave; for a side gable, the reverse; hipped roofs are inset two on every
            // side.
            int ox0 = alongZ && !walm ? ia0 : a0 + 2;
            int ox1 = alongZ && !walm ? ia1 : a1 - 2;
            int oz0 = !alongZ && !walm ? id0 : d0 + 2;
            int oz1 = !alongZ && !walm ? id1 : d1 - 2;
            if (ox1 < ox0 || oz1 < oz0) return;
            g.room(ox0, oz0, ox1, oz1);
            String[] junk = {"carton", "zcraft_decorations:cardbox_1", "luggage", "redluggage", "plasticbox",
                    "zcraft_decorations:oldwardrobe_1", "woodencrate", "zcraft_decorations:broken_chair_1",
                    "knapsack", "bookpile", "zcraft_decorations:xing_li_xiang_1", "doomsday_decoration:carton_2"};
            List<int[]> ringCells = new ArrayList<>();
            for (int x = ox0; x <= ox1; x++) {
                for (int z = oz0; z <= oz1; z++) {
                    if (x == ox0 || x == ox1 || z == oz0 || z == oz1) {
                        // Edge cells within distance 2 of the hatch stay empty.
                        if (Math.abs(x - hp[0]) + Math.abs(z - hp[1]) <= 2) continue;
                        ringCells.add(new int[]{x, z});
                    }
                }
            }
            if (ox1 - ox0 >= 2 && oz1 - oz0 >= 2 && !ringCells.isEmpty()) {
                int placed = 0;
                // At most 30 tries for up to 5 pieces.
                for (int t = 0; t < 30 && placed < 5; t++) {
                    int[] c = ringCells.get(g.rnd(ringCells.size(), k, t, 70L));
                    if (!g.free(c[0], y, c[1]) || g.near(c[0], y, c[1]) || isolates(c[0], y, c[1])) continue;
                    String model = junk[g.rnd(junk.length, k, t, 72L)];
                    // Each piece faces inward from the edge it stands on.
                    int dial = c[0] == ox0 ? 1 : c[0] == ox1 ? 3 : c[1] == oz0 ? 2 : 0;
                    String alias2 = V5Decor.alias(model);
                    if (alias2 == null) continue;
                    // props must stay against the walls, never reach into the open middle
                    boolean inside = false;
                    for (int[] fp : g.footprint(alias2, Math.floorMod(dial + V5Decor.facingTurn(alias2), 4))) {
                        int fx = c[0] + fp[0];
                        int fz = c[1] + fp[1];
                        inside |= fx > ox0 && fx < ox1 && fz > oz0 && fz < oz1;
                    }
                    if (inside) continue;
                    List<int[]> cells = cellsOf(model, c[0], c[1], dial);
                    // lowOk() limits clusters of low props, and atticKeeps() keeps every cell
                    // reachable from the hatch reachable.
                    if (!lowOk(model, y, cells) || !atticKeeps(y, hp, cells)) continue;
                    if (g.prop(c[0], y, c[1], model, dial)) {
                        lowAdd(model, y, cells);
                        placed++;
                    }
                }
                // 25 percent of attics get a sleeping bag, supplies and a bag in three corners,
                // plus an unlit candle.
                if (g.chance(0.25, k, 74L)) {
                    for (int[] spot : new int[][]{{ox0, oz0}, {ox1, oz1}, {ox1, oz0}}) {
                        if (Math.abs(spot[0] - hp[0]) + Math.abs(spot[1] - hp[1]) <= 2 || isolates(spot[0], y, spot[1])) continue;
                        String m = spot[0] == ox0 ? "zcraft_decorations:sleepingbag" : spot[1] == oz1 ? "zcraft_decorations:foodandwater" : "zcraft_decorations:sfz_heisebeibao";
                        int d = spot[0] == ox0 ? (alongZ ? 1 : 2) : 0;
                        if (!atticKeeps(y, hp, cellsOf(m, spot[0], spot[1], d))) continue;
                        g.prop(spot[0], y, spot[1], m, d);
                    }
                    if (g.free(ox1 - 1, y, oz1) && Math.abs(ox1 - 1 - hp[0]) + Math.abs(oz1 - hp[1]) > 2
                            && atticKeeps(y, hp, List.of(new int[]{ox1 - 1, oz1}))) {
                        g.set(ox1 - 1, y, oz1, V6Bauten.b("candle", "candles", "2", "lit", "false"));
                    }
                }
            }
            // g.room is reset before the cobwebs are placed.
            g.room(null);
            for (int t = 0; t < 4 && !ringCells.isEmpty(); t++) {
                int[] c = ringCells.get(g.rnd(ringCells.size(), k, t, 75L));
                // A cobweb goes one row above the floor, only into a free cell with something
                // above it or beside it.
                boolean nearRafter = g.get(c[0], y + 2, c[1]) != null;
                for (int dir = 0; dir < 4; dir++) nearRafter |= g.get(c[0] + V6Bauten.DA[dir], y + 1, c[1] + V6Bauten.DD[dir]) != null;
                if (nearRafter && g.free(c[0], y + 1, c[1])) g.set(c[0], y + 1, c[1], V6Bauten.b("cobweb"));
            }
        }

        /** Teilt jede Etage in Räume, richtet sie ein und hängt Leuchten auf. */
        private void interior() {
            // For each floor it splits the interior by use, builds the walls, hands the rooms to
            // the barricade and secret-room code, furnishes each room, records it and hangs a
            // lantern. The order matters: furniture checks read the partition tags.
            int iw = ia1 - ia0 + 1;
            for (int fi = 0; fi < floors; fi++) {
                // y is the floor level of storey fi. The rows ba..bb leave the back row id1 to
                // stairs and ladders.
                int y = 1 + fi * story;
                int ba = id0, bb = id1 - 1;
                if (bb - ba < 1) continue;
                List<int[]> rooms = new ArrayList<>();
                List<String> uses = new ArrayList<>();
                if (shop && fi == 0) {
                    // Shop storage in the back corner at ia1, when the floor is large enough:
                    // walls at xl - 1 and along row bb - 3, each with a door.
                    if (iw >= 8 && bb - ba >= 5) {
                        // Lager hinten, ein Durchgang zum Verkauf.
                        int xl = ia1 - 3;
                        partition(y, xl - 1, bb - 2, xl - 1, bb, 'd', bb - 1, true);
                        partition(y, xl, bb - 3, ia1, bb - 3, 'a', ia1 - 1, true);
                        rooms.add(new int[]{xl, bb - 2, ia1, bb});
                        uses.add("lager");
                    }
                    rooms.add(new int[]{ia0, ba, ia1, bb}); uses.add("laden");
                } else if (remise && fi == 0) {
                    rooms.add(new int[]{ia0, ba, ia1, bb});
                    uses.add("werkstatt");
                } else if (office && fi == 0) {
                    // Office: the chef room right of officeA(), reached through a door at
                    // mid-depth.
                    if (iw >= 9 && bb - ba >= 4) {
                        int xo = officeA();
                        partition(y, xo - 1, ba, xo - 1, bb, 'd', (ba + bb) / 2, true);
                        rooms.add(new int[]{xo, ba, ia1, bb}); uses.add("chef");
                        rooms.add(new int[]{ia0, ba, xo - 2, bb});
                    } else rooms.add(new int[]{ia0, ba, ia1, bb});
                    uses.add("buero");
                } else {
                    boolean idx0 = fi == 0;
                    boolean lastWohn = fi > 0 || floors == 1;
                    // Residential floors at least 8 wide get the main partition, an optional bath
                    // and handling for the stair well.
                    if (iw >= 8) {
                        int xp = partitionA();
                        int xb = bathA(fi);
                        int[] pmc = wellColumns(fi);
                        Set<Integer> pm = new HashSet<>();
                        if (pmc != null) for (int c : pmc) pm.add(c);
                        // padA or padB means every column on that side of the partition is a well
                        // column. The doorway then has to sit where neither side is blocked.
                        boolean padA = pmc != null, padB = pmc != null;
                        for (int x = ia0; x < xp; x++) padA &= pm.contains(x);
                        for (int x = xp + 1; x <= ia1; x++) padB &= pm.contains(x);
                        // poEx is the column of the run's final step, where the climb arrives.
                        int poEx = (pmc == null) ? Integer.MIN_VALUE
                                : pmc[pmc.length - 1] + (pmc[1] - pmc[0]);
                        int exTrim = Integer.MIN_VALUE;
                        int dzx = id1 - 1;
                        if (padA || padB) {
                            // Durchgang der Trennwand dort, wo beide Seiten frei sind
                            dzx = -1;
                            // Searches from the back toward the front for a doorway row whose two
                            // neighbours are clear of bath walls and ladders. It is skipped when
                            // the partition stands on the arrival column.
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
                                if (pm.remove(nx + (padA ? -1 : 1))) exTrim = nx + (padA ? -1 : 1);
                            }
                        }
                        // The main partition gets an open passage tagged 1, not a door.
                        partition(y, xp, ba, xp, bb, 'd', dzx, false);
                        String wohnName = idx0 ? "wohnen" : "schlafen";
                        // The ground floor gets wohnen and kueche, floor 1 schlafen and kind, and
                        // higher floors schlafen plus a random use.
                        String arbeit = idx0 ? "kueche" : fi == 1 ? "kind"
                                : g.pick(new String[]{"schlafen", "arbeit", "kind", "abstell"}, k, fi, 81L);
                        // Wohnraum auf die Seite der Haustür.
                        if (doorA > xp && idx0) { String t = wohnName; wohnName = arbeit; arbeit = t; }
                        // The bath sits in the front corner at ia1: a wall at xb - 1 over its
                        // first three rows, and a wall along row ba + 3 with a door. The door
                        // moves one column when a step tag sits behind xb + 1.
                        if (xb > 0) {
                            partition(y, xb - 1, ba, xb - 1, ba + 2, 'd', -1, false);
                            int xpz = xb + 1;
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
                        // Fence posts go in front of the well openings, where the cells are still
                        // free and untagged.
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
                            // Keeps the arrival cell and its neighbours free two high, so the
                            // stairs stay usable.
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
                    // A one-floor house without a bath turns its last room into a wohnkueche.
                    if (lastWohn && floors == 1 && !uses.contains("bad")) uses.set(uses.size() - 1, "wohnkueche");
                }
                // barred bleibt nur, wenn die Barrikade gesetzt wurde.
                if (fi == 0 && barred) barred = barricade(rooms, y);
                // Rooms go to V6Fallen for secret rooms before any furniture is placed.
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
                    // Records each room with its height and floor. story(), dress(), roomOf() and
                    // lastRoom() read this list later.
                    roomBoxes.add(new int[]{r[0], r[1], r[2], r[3], y, fi});
                    roomUses.add(use);
                }
                // Leuchte über der Mitte der Rückwand, sofern darüber Decke ist.
                int mxL = (ia0 + ia1) / 2;
                // A lantern hangs only where the ceiling cell above exists and is untagged.
                if (g.free(mxL, y + story - 2, id1) && g.get(mxL, y + story - 1, id1) != null
                        && g.tagAt(mxL, y + story - 1, id1) == 0)
                    g.set(mxL, y + story - 2, id1, V6Bauten.b("lantern", "hanging", "true"));
            }
            // 30 percent chance of a floor stash. floorStash() itself gives up in houses with a
            // cellar.
            if (g.chance(0.30, k, 90L)) floorStash();
        }

        /** Zieht eine Innenwand über den Quader und öffnet bei gap einen Durchgang (Tür, wenn door);
         *  gap < 0 heißt kein Durchgang. Angrenzende Blöcke mit Tag 4 werden wieder Wand. */
        private void partition(int y, int xa, int za, int xb, int zb, char axis, int gap, boolean door) {
            // Walls are three high (story - 1 rows) and only fill untagged cells, so ladders,
            // steps and windows survive.
            for (int x = xa; x <= xb; x++) {
                for (int z = za; z <= zb; z++) {
                    for (int yy = y; yy < y + story - 1; yy++) {
                        if (g.tagAt(x, yy, z) == 0) g.set(x, yy, z, inner);
                    }
                }
            }
            // Floor index from y. Example: y 5 gives floor 1.
            int fl = Math.max(0, (y - 1) / story);
            for (int x = xa - 1; x <= xb + 1; x++) {
                for (int z = za - 1; z <= zb + 1; z++) {
                    // The end cells lie one beyond each end of the wall, along its axis.
                    boolean end = axis == 'a'
                            ? (x == xa - 1 || x == xb + 1) && z >= za && z <= zb
                            : (z == za - 1 || z == zb + 1) && x >= xa && x <= xb;
                    if (end) {
                        for (int yy = y; yy < y + story - 1; yy++) {
                            if (g.tagAt(x, yy, z) == 4) g.tagged(x, yy, z, wallBlock(x, yy, z, fl), (byte) 0);
                        }
                    }
                }
            }
            if (gap < 0) return;
            int dx = axis == 'a' ? gap : xa;
            int dz = axis == 'd' ? gap : za;
            g.clear(dx, y, dz);
            g.clear(dx, y + 1, dz);
            if (door) {
                // Walls along a open toward 0 when they are off the front row, otherwise toward 2.
                // Walls along d always open toward 1.
                int facing = axis == 'a' ? dz > id0 ? 0 : 2 : 1;
                g.door(dx, y, dz, g.chance(0.5, k, dx, dz, 85L) ? p.door() : "oak_door", facing,
                        g.chance(0.4, k, dx, dz, 86L), false);
            } else {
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

        /**
         * Looks up the list by use name. Unknown uses fall back to the first list, kueche.
         */
        private String[] furniture(String use) {
            for (String[] f : FURNITURE) if (f[0].equals(use)) return f;
            return FURNITURE[0];
        }

        /**
         * Furnishes one room. V6Moebel places its pieces first and reports their weight and the
         * items they cover. The use list then fills in until the budget is spent, followed by a
         * ceiling lantern and possibly litter.
         */
        void furnish(String use, int xa, int za, int xb, int zb, int y, int fi) {
            if (xb < xa || zb < za) return;
            g.room(xa, za, xb, zb);
            V6Moebel m = V6Moebel.furnish(g, k, cond, tale, use, xa, za, xb, zb, y, fi,
                    (x, z) -> walk(x, y, z), cs -> keepsWay(y, cs));
            String[] items = furniture(use);
            List<int[]> spots = wallSpots(xa, za, xb, zb, y);
            int area = (xb - xa + 1) * (zb - za + 1);
            // The budget is one item per three cells, at least 3. Example: 5 by 6 is 30 cells, a
            // budget of 10; a curator weight of 4 leaves 6 items.
            int budget = Math.max(3, area / 3);
            int used = m == null ? 0 : m.weight();
            // Entry 0 is the use name, so items start at index 1. Failed placements do not count
            // against the budget.
            for (int f = 1; f < items.length && used < budget; f++) {
                String id = items[f];
                if (m != null && m.replaces(id)) continue; // curator owns this item
                if (use.equals("wohnkueche") && id.equals("*bed") && area < 40) continue;
                if (f > 3 && cond == 1 && g.chance(0.30, k, fi, f, 100L)) continue; // bei cond 1 fallen Nebenmöbel öfter weg
                if (place(id, xa, za, xb, zb, y, fi, f, spots)) used++;
            }
            g.room(null);
            // Deckenleuchte mittig unter der Decke, wo Platz ist.
            int cx = (xa + xb) / 2, cz = (za + zb) / 2;
            if (g.free(cx, y + story - 2, cz) && g.get(cx, y + story - 1, cz) != null && g.tagAt(cx, y + story - 1, cz) == 0)
                g.set(cx, y + story - 2, cz, V6Bauten.b("lantern", "hanging", "true"));
            // Litter goes into every room of condition 1 or 3 and into 30 percent of rooms
            // elsewhere.
            if (cond == 1 || cond == 3 || g.chance(0.30, k, fi, xa, 101L)) litter(xa, za, xb, zb, y, fi);
        }

        /** Setzt eine der Alternativen aus id an einen freien Wandplatz des Raums. */
        private boolean place(String id, int xa, int za, int xb, int zb, int y, int fi, int n, List<int[]> spots) {
            String[] alts = id.split("\\|");
            // Picks one alternative with a draw keyed by floor, item index and room corner.
            String pick = alts[g.rnd(alts.length, k, fi, n, xa, 102L)];
            if (pick.startsWith("*")) {
                return special(pick.substring(1), xa, za, xb, zb, y, fi, n, spots);
            }
            if (hung(pick)) {
                return hang(pick, y, fi, n, spots);
            }
            String alias = V5Decor.alias(pick);
            // Tabletop devices need a base below them, which propFront() places. Microwaves and
            // coffee machines stand on a cabinet, other devices on a drawer.
            if (alias != null && V6PropBoxes.TABLETOP.contains(alias)) {
                // Tischgerät: der Platz muss auch für den Unterschrank taugen
                String base = !pick.contains("microwave") && !pick.contains("coffee") ? "woodendrawer" : "woodencabinet";
                List<int[]> order = new ArrayList<>();
                for (int i = 0; i < spots.size(); i++) {
                    // Goes through the spots starting from a random one.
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
                    // Keeps the spots where the sofa centre lies at least 2 cells ahead and no
                    // further to the side than ahead. Those nearest the line of sight come first,
                    // then the rest.
                    if (cnt > 0) {
                        double cx = (double) sx / cnt;
                        double cz = (double) sz / cnt;
                        List<int[]> facing = new ArrayList<>();
                        for (int[] s : order) {
                            double dx = cx - s[0];
                            double dz = cz - s[1];
                            double ahead = dx * V6Bauten.DA[s[2]] + dz * V6Bauten.DD[s[2]];
                            double off = Math.abs(dx * V6Bauten.DD[s[2]] - dz * V6Bauten.DA[s[2]]);
                            if (ahead >= 2.0 && off <= ahead) facing.add(s);
                        }
                        facing.sort(Comparator.comparingDouble((int[] s) -> Math.abs((cx - s[0])
                                * V6Bauten.DD[s[2]] - (cz - s[1]) * V6Bauten.DA[s[2]])));
                        List<int[]> rest = new ArrayList<>(order);
                        rest.removeAll(facing);
                        order = new ArrayList<>(facing);
                        order.addAll(rest);
                    }
                }
                for (int[] s : order) {
                    int x = s[0];
                    int z = s[1];
                    // Base and device must both fit: three free rows, no neighbour conflict, and a
                    // base footprint that leaves the paths open.
                    if (g.free(x, y, z) && g.free(x, y + 1, z) && g.free(x, y + 2, z) && !g.near(x, y, z)
                            && !isolates(x, y, z) && keepsWay(y, cellsOf(base, x, z, s[2]))
                            && propFront(x, y, z, base, s[2]) != null) {
                        // The device goes one row up, on top of the base.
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
                // Tall items avoid spots under a window and footprints beside one.
                if (g.free(x, y, z) && g.free(x, y + 1, z) && !g.near(x, y, z) && !isolates(x, y, z)
                        && (!tall(pick) || s[3] != 1 && !windowBehind(x, y, z, pick, s[2]))) {
                    List<int[]> cells = cellsOf(pick, x, z, s[2]);
                    if (lowOk(pick, y, cells)) {
                        // own keeps the footprint without the chair cell, for the low-cluster
                        // record.
                        List<int[]> own = new ArrayList<>(cells);
                        // Schreibtische halten das Feld davor für den Stuhl frei
                        if (desk(pick)) cells.add(new int[]{x + V6Bauten.DA[s[2]], z + V6Bauten.DD[s[2]]});
                        if (keepsWay(y, cells)) {
                            List<int[]> front = propFront(x, y, z, pick, s[2]);
                            if (front != null) {
                                lowAdd(pick, y, own);
                                if (desk(pick)) chair(x, y, z, s[2], front, xa, za, xb, zb);
                                // Goods shelves may get a second shelf on top.
                                if (pick.startsWith("goodsshelves")) stackShelf(pick, x, y, z, s, fi, n);
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
        /**
         * Items that hang on a wall instead of standing on the floor.
         */
        private static boolean hung(String id) {
            return id.contains("curtain") || id.equals("mirror")
                    || id.contains("clock") || id.contains("missingperson");
        }

        /**
         * Mirrors go above a washbasin first. Other items try the wall spots from a random start,
         * one row above the floor.
         */
        private boolean hang(String id, int y, int hx, int hz, List<int[]> wall) {
            boolean curtain = id.contains("curtain");
            if (curtain) return false;
            if (id.equals("mirror")) {
                for (int[] c : wall) {
                    if (!V6Bauten.idOf(g.get(c[0], y, c[1])).contains("washbasin")) continue;
                    if (hangAt(id, c, y + 1, false)) return true;
                }
            }
            for (int n = 0; n < wall.size(); n++) {
                int[] c = wall.get((n + g.rnd(wall.size(), k, hx, hz, 105L)) % wall.size());
                if (curtain) {
                    int top = curtainRow(c, y);
                    if (top > 0 && hangAt(id, c, top, true)) return true;
                } else if (hangAt(id, c, y + 1, false)) return true;
            }
            return false;
        }

        /**
         * Looks at the cells on both sides of the wall cell behind c for a window at y + 2 or y +
         * 1. It returns that row, or -1.
         */
        private int curtainRow(int[] c, int y) {
            int d = c[2], ox = c[0] - V6Bauten.DA[d], oz = c[1] - V6Bauten.DD[d], side = (d + 1) % 4;
            for (int s : new int[]{1, -1}) {
                int sx = ox + s * V6Bauten.DA[side], sz = oz + s * V6Bauten.DD[side];
                for (int row : new int[]{y + 2, y + 1}) {
                    if (g.tagAt(sx, row, sz) != 4) continue;
                    if (row != y + 2 && g.tagAt(sx, row + 1, sz) == 4) continue;
                    return row;
                }
            }
            return -1;
        }

        /**
         * Hangs id at c against the wall behind it. The back cell must be solid wall, not a
         * window, doorway, ladder, pane or glass. The cell itself must be free and not crowd its
         * neighbours, and the cell in front must be free. The cell below must be free or a
         * washbasin, a test curtains skip.
         */
        private boolean hangAt(String id, int[] c, int y, boolean curtain) {
            int x = c[0], z = c[1], dir = c[2];
            int ox = x - V6Bauten.DA[dir], oz = z - V6Bauten.DD[dir], fx = x + V6Bauten.DA[dir], fz = z + V6Bauten.DD[dir];
            BlockState back = g.get(ox, y, oz); int backT = g.tagAt(ox, y, oz);
            if (back == null || back == V6Bauten.AIR || backT == 4 || backT == 1 || backT == 2
                    || V6Bauten.idOf(back).contains("pane") || V6Bauten.idOf(back).contains("glass")) return false;
            if (!g.free(x, y, z) || g.near(x, y - 1, z) || g.near(x, y, z)) return false;
            if (g.in(fx, fz) && !g.free(fx, y, fz)) return false;
            if (!curtain && y - 1 > 0 && !g.free(x, y - 1, z)
                    && !V6Bauten.idOf(g.get(x, y - 1, z)).contains("washbasin")) return false;
            return g.prop(x, y, z, id, dir);
        }

        /**
         * Items that are kept away from windows, matched by id fragments, plus models whose box
         * value at index 4 is 24 or more.
         */
        private boolean tall(String id) {
            return id.contains("fridge") || id.contains("bingxiang") || id.contains("wardrobe")
                    || id.contains("yi_gui") || id.contains("lockers") || id.contains("shelf")
                    || id.contains("cabinet_2") || id.contains("vending") || id.contains("huojia")
                    || id.contains("wenjiangui") || id.contains("insulation") || id.contains("safe")
                    || id.contains("baoxianxiang") || id.contains("officedrawers") || id.contains("chao_shi")
                    || id.equals("pottedplant") || id.equals("cabinet") || id.contains("cabinet_3")
                    || highModel(id);
        }

        /**
         * Wall-hung ids and vanilla ids never count as high models.
         */
        private boolean highModel(String id) {
            if (id.contains("curtain") || id.contains("mirror") || id.contains("clock")
                    || id.startsWith("minecraft:")) return false;
            String alias = V5Decor.alias(id);
            return alias != null && V6Bauten.box(alias)[4] >= 24;
        }

        /**
         * True if any footprint cell of id at this rotation is next to a window. Ids without a
         * model alias test only the origin.
         */
        private boolean windowBehind(int x, int y, int z, String id, int dir) {
            String alias = V5Decor.alias(id);
            if (alias == null) return nearWindow(x, y, z);
            for (int[] c : g.footprint(alias, Math.floorMod(dir + V5Decor.facingTurn(alias), 4))) {
                if (nearWindow(x + c[0], y, z + c[1])) return true;
            }
            return false;
        }

        /**
         * Cell keys kept free by this house. keep() and propFront() add to it.
         */
        private final Set<Long> kept = new HashSet<>();
        // Packs a cell position into a single key (each coordinate offset by 64).
        private long cellKey(int x, int y, int z) {
            // Each field is 20 bits wide, so keys stay distinct for y and z from -64 to 1048511.
            // Example: (0, 0, 0) gives 64 << 40 | 64 << 20 | 64.
            return ((long) (x + 64) << 40) | ((long) (y + 64) << 20) | (z + 64);
        }

        /**
         * Cells covered by props placed through put(), keyed at floor height. walk() treats them
         * as blocked.
         */
        private final Set<Long> model = new HashSet<>();

        /**
         * Places a prop and records its footprint in model, so walk() treats those cells as
         * blocked even where the grid reads air.
         */
        private boolean put(int x, int y, int z, String id, int dir) {
            if (!g.prop(x, y, z, id, dir)) return false;
            for (int[] c : cellsOf(id, x, z, dir)) model.add(cellKey(c[0], y, c[1]));
            return true;
        }

        /**
         * Marks a cell to stay empty, both in g and in kept.
         */
        private void keep(int x, int y, int z) {
            g.keepFree(x, y, z);
            kept.add(cellKey(x, y, z));
        }

        /**
         * Cells holding low props, used by lowOk() to limit clusters.
         */
        private final Set<Long> low = new HashSet<>();

        /**
         * Low props are modelled items whose box value at index 4 lies above 3.2 and at most 8.8.
         */
        private boolean lowProp(String id) {
            if (id.startsWith("minecraft:")) return false;
            String alias = V5Decor.alias(id);
            if (alias == null) return false;
            double ay = V6Bauten.box(alias)[4];
            return ay > 3.2 && ay <= 8.8;
        }

        // Low props may only form clusters of at most two connected cells.
        private boolean lowOk(String id, int y, List<int[]> cells) {
            if (!lowProp(id)) return true;
            Set<Long> seen = new HashSet<>();
            ArrayDeque<int[]> stack = new ArrayDeque<>();
            // Starts from the new footprint and floods through existing low cells; the new piece
            // plus every low cell it touches must fit in two cells. Example: a one-cell low prop
            // next to a lone low cell makes 2 and passes, next to a two-cell cluster it makes 3
            // and fails.
            for (int[] c : cells) if (seen.add(cellKey(c[0], y, c[1]))) stack.add(c);
            while (!stack.isEmpty()) {
                int[] c = stack.poll();
                for (int d = 0; d < 4; d++) {
                    int nx = c[0] + V6Bauten.DA[d], nz = c[1] + V6Bauten.DD[d];
                    long key = cellKey(nx, y, nz);
                    if (!low.contains(key) || !seen.add(key)) continue;
                    stack.add(new int[]{nx, nz});
                }
            }
            return seen.size() <= 2;
        }

        /**
         * Records low-prop cells after a successful placement.
         */
        private void lowAdd(String id, int y, List<int[]> cells) {
            if (!lowProp(id)) return;
            for (int[] c : cells) low.add(cellKey(c[0], y, c[1]));
        }

        /**
         * A cell is walkable when the floor-level cell is air not taken by a put() model, or
         * carpet, or an open doorway (tag 1), and the cell above is air or a doorway.
         */
        private boolean walk(int x, int y, int z) {
            BlockState s = g.get(x, y, z);
            if (s == null || s == V6Bauten.AIR) {
                if (!g.free(x, y, z) && model.contains(cellKey(x, y, z))) return false;
            } else if (!V6Bauten.idOf(s).contains("carpet") && g.tagAt(x, y, z) != 1) {
                return false;
            }
            BlockState a = g.get(x, y + 1, z);
            return a == null || a == V6Bauten.AIR || g.tagAt(x, y + 1, z) == 1;
        }

        /**
         * Cells an item occupies: one cell for vanilla ids and unknown aliases, none for models
         * whose box value at index 4 is 3 or less, otherwise the rotated footprint.
         */
        private List<int[]> cellsOf(String id, int x, int z, int dir) {
            List<int[]> c = new ArrayList<>();
            String alias = id.startsWith("minecraft:") ? null : V5Decor.alias(id);
            if (alias == null || V6Bauten.box(alias)[4] <= 3) {
                if (alias == null) c.add(new int[]{x, z});
                return c;
            }
            for (int[] f : g.footprint(alias, Math.floorMod(dir + V5Decor.facingTurn(alias), 4))) {
                c.add(new int[]{x + f[0], z + f[1]});
            }
            return c;
        }

        /**
         * Rejects any cell next to an open doorway, then checks that the room stays connected.
         */
        private boolean keepsWay(int y, List<int[]> cells) {
            for (int[] c : cells) if (byDoor(c[0], y, c[1])) return false;
            return reaches(y, cells);
        }

        /**
         * True if an open doorway (tag 1) is on any side of the cell.
         */
        private boolean byDoor(int x, int y, int z) {
            for (int d = 0; d < 4; d++) {
                if (g.tagAt(x + V6Bauten.DA[d], y, z + V6Bauten.DD[d]) == 1) return true;
            }
            return false;
        }

        /**
         * True if blocking cells leaves every attic cell reachable from the hatch still reachable,
         * apart from the blocked cells themselves.
         */
        private boolean atticKeeps(int y, int[] door, List<int[]> cells) {
            if (cells.isEmpty()) return true;
            boolean[] free = atticReach(y, door, null);
            boolean[] rest = atticReach(y, door, cells);
            int w = a1 - a0 + 1;
            for (int i = 0; i < free.length; i++) {
                if (!free[i] || rest[i]) continue;
                int x = a0 + i % w, z = d0 + i / w, hit = 0;
                for (int[] c : cells) hit |= (c[0] == x && c[1] == z) ? 1 : 0;
                if (hit == 0) return false;
            }
            return true;
        }

        /**
         * Breadth-first search from the hatch cell over the whole footprint a0..a1, d0..d1 at
         * height y, skipping cells. The index is (z - d0) * width + (x - a0). It returns an
         * all-false map if the hatch is outside or its cell cannot be walked.
         */
        private boolean[] atticReach(int y, int[] door, List<int[]> cells) {
            int w = a1 - a0 + 1, depth = d1 - d0 + 1;
            boolean[] seen = new boolean[Math.max(0, w * depth)];
            if (w <= 0 || depth <= 0
                    || door[0] < a0 || door[0] > a1 || door[1] < d0 || door[1] > d1) return seen;
            IntPredicate floor = i -> {
                int x = a0 + i % w, z = d0 + i / w;
                if (cells != null) for (int[] c : cells) if (c[0] == x && c[1] == z) return false;
                return walk(x, y, z);
            };
            int start = (door[1] - d0) * w + (door[0] - a0);
            if (!floor.test(start)) return seen;
            ArrayDeque<Integer> q = new ArrayDeque<>();
            seen[start] = true;
            q.add(start);
            while (!q.isEmpty()) {
                int n = q.poll(), x = a0 + n % w, z = d0 + n / w;
                for (int d = 0; d < 4; d++) {
                    int nx = x + V6Bauten.DA[d], nz = z + V6Bauten.DD[d];
                    if (nx < a0 || nx > a1 || nz < d0 || nz > d1) continue;
                    int e = (nz - d0) * w + (nx - a0);
                    if (seen[e] || !floor.test(e)) continue;
                    seen[e] = true;
                    q.add(e);
                }
            }
            return seen;
        }

        /**
         * Counts walkable interior cells reachable from the entrances, with and without the cells
         * blocked. The loss may not exceed cored, the blocked cells that were walkable. Example:
         * with 30 reachable and a prop over two walkable cells, at least 28 must remain. With two
         * or more entrances, each uncovered entrance is also checked on its own, so none is cut
         * off.
         */
        private boolean reaches(int y, List<int[]> cells) {
            if (cells.isEmpty()) return true;
            int all = reach(y, null), rest = reach(y, cells), cored = 0;
            for (int[] c : cells) {
                if (c[0] >= ia0 && c[0] <= ia1 && c[1] >= id0
                        && c[1] <= id1 && walk(c[0], y, c[1])) cored++;
            }
            if (rest < all - cored) return false;
            List<int[]> from = entrances(y);
            if (from.size() < 2) return true;
            for (int[] f : from) {
                int hit = 0;
                for (int[] c : cells) hit |= (c[0] == f[0] && c[1] == f[1]) ? 1 : 0;
                if (hit != 0) continue;
                if (reach(y, cells, f) < reach(y, null, f) - cored) return false;
            }
            return true;
        }

        /**
         * Start cells for reach(). In the cellar (y below 0) these are the two cells beside the
         * ladder corner. On the ground floor they are the cells behind front-wall openings tagged
         * 1 at y 1, plus the back door. On upper floors they are the arrival of the stair run, or
         * the ladder cells.
         */
        private List<int[]> entrances(int y) {
            List<int[]> out = new ArrayList<>();
            if (y < 0) {
                out.add(new int[]{ia1 - 1, id1});
                out.add(new int[]{ia1, id1 - 1});
                return out;
            }
            int fl = (y - 1) / story;
            if (fl == 0) {
                for (int x = ia0; x <= ia1; x++) {
                    if (g.tagAt(x, 1, d0) == 1) out.add(new int[]{x, id0});
                }
                if (g.tagAt(ia1, 1, d1) == 1) out.add(new int[]{ia1, id1});
                return out;
            }
            boolean low = (fl - 1) % 2 == 0;
            int x0 = low ? ia0 : ia1, step = low ? 1 : -1;
            out.add(new int[]{stairs ? x0 + step * (run - 1) : x0, id1});
            if (!stairs) out.add(new int[]{x0, id1 - 1});
            return out;
        }

        /**
         * Counts from the floor's entrances.
         */
        private int reach(int y, List<int[]> cells) { return reach(y, cells, null); }

        // Counts the walkable inner cells reachable from the entrances (or from the given cell).
        private int reach(int y, List<int[]> cells, int[] from) {
            // The search covers the interior ia0..ia1, id0..id1, including the back row.
            int w = ia1 - ia0 + 1, depth = id1 - id0 + 1;
            if (w <= 0 || depth <= 0) return 0;
            boolean[] free = new boolean[w * depth], seen = new boolean[w * depth];
            for (int z = id0; z <= id1; z++) {
                for (int x = ia0; x <= ia1; x++) {
                    int hit = 0;
                    if (cells != null) for (int[] c : cells) hit |= (c[0] == x && c[1] == z) ? 1 : 0;
                    free[(z - id0) * w + (x - ia0)] = hit == 0 && walk(x, y, z);
                }
            }
            ArrayDeque<Integer> q = new ArrayDeque<>();
            for (int[] d : (from != null ? List.of(from) : entrances(y))) {
                if (d[0] < ia0 || d[0] > ia1 || d[1] < id0 || d[1] > id1) continue;
                int i = (d[1] - id0) * w + (d[0] - ia0);
                if (!free[i] || seen[i]) continue;
                seen[i] = true;
                q.add(i);
            }
            int count = 0;
            while (!q.isEmpty()) {
                int n = q.poll();
                count++;
                int x = ia0 + n % w, z = id0 + n / w;
                for (int d = 0; d < 4; d++) {
                    int nx = x + V6Bauten.DA[d], nz = z + V6Bauten.DD[d];
                    if (nx < ia0 || nx > ia1 || nz < id0 || nz > id1) continue;
                    int e = (nz - id0) * w + (nx - ia0);
                    if (!free[e] || seen[e]) continue;
                    seen[e] = true;
                    q.add(e);
                }
            }
            return count;
        }

        /**
         * True if placing something at (x, z) leaves a free two-high neighbour with no other way
         * out. Each such neighbour needs another side that is free two high or a doorway, ladder
         * or step (tags 1 to 3).
         */
        private boolean isolates(int x, int y, int z) {
            for (int d = 0; d < 4; d++) {
                int nx = x + V6Bauten.DA[d], nz = z + V6Bauten.DD[d];
                if (!g.free(nx, y, nz) || !g.free(nx, y + 1, nz)) continue;
                boolean blocked = false;
                for (int d2 = 0; d2 < 4 && !blocked; d2++) {
                    int mx = nx + V6Bauten.DA[d2], mz = nz + V6Bauten.DD[d2];
                    if (mx == x && mz == z) continue;
                    int t = g.tagAt(mx, y, mz);
                    blocked = (g.free(mx, y, mz) && g.free(mx, y + 1, mz))
                            || t == 1 || t == 2 || t == 3;
                }
                if (!blocked) return true;
            }
            return false;
        }

        /**
         * True if any side neighbour has a window one or two rows above y.
         */
        private boolean nearWindow(int x, int y, int z) {
            for (int d = 0; d < 4; d++) {
                int nx = x + V6Bauten.DA[d], nz = z + V6Bauten.DD[d];
                if (g.tagAt(nx, y + 1, nz) == 4 || g.tagAt(nx, y + 2, nz) == 4) return true;
            }
            return false;
        }

        /**
         * Places a prop and reserves the cells straight in front of its footprint. Props without a
         * front, or with a nonzero carHalf, are just placed and return an empty list. Otherwise
         * the front cells inside the grid must be free two high and not a step. It returns those
         * cells, or null when the check or the placement fails.
         */
        private List<int[]> propFront(int x, int y, int z, String id, int dir) {
            List<int[]> block = new ArrayList<>();
            String alias = V5Decor.alias(id);
            if (alias == null) return null;
            if (!V6Bauten.fronted(id, alias) || V6Bauten.carHalf(alias) != 0)
                return put(x, y, z, id, dir) ? block : null;
            List<int[]> feet = g.footprint(alias, Math.floorMod(dir + V5Decor.facingTurn(alias), 4));
            for (int[] f : feet) {
                int fx = x + f[0] + V6Bauten.DA[dir], fz = z + f[1] + V6Bauten.DD[dir];
                boolean own = false;
                for (int[] o : feet) own |= x + o[0] == fx && z + o[1] == fz;
                if (own) continue;
                if (!g.in(fx, fz)) continue;
                if (!g.free(fx, y, fz) || !g.free(fx, y + 1, fz)
                        || g.tagAt(fx, y, fz) == 3) return null;
                block.add(new int[]{fx, fz});
            }
            if (!put(x, y, z, id, dir)) return null;
            for (int[] c : block) keep(c[0], y, c[1]);
            // Also records the cell in front of the origin in kept, when it lies outside the
            // footprint.
            int gx = x + V6Bauten.DA[dir], gz = z + V6Bauten.DD[dir], own = 0;
            for (int[] o : feet) own |= x + o[0] == gx && z + o[1] == gz ? 1 : 0;
            if (own == 0) kept.add(cellKey(gx, y, gz));
            return block;
        }

        /**
         * 70 percent of the time, stacks another goods shelf on one just placed. The wall behind
         * must be plain, the space above free and no window near. Half the time it uses the same
         * model, otherwise a random one.
         */
        private void stackShelf(String id, int x, int y, int z, int[] door, int hx, int hz) {
            int d = door[2], ox = x - V6Bauten.DA[d], oz = z - V6Bauten.DD[d], fx = x + V6Bauten.DA[d], fz = z + V6Bauten.DD[d];
            BlockState back = g.get(ox, y + 1, oz);
            if (back == null || back == V6Bauten.AIR || g.tagAt(ox, y + 1, oz) != 0) return;
            if (nearWindow(x, y, z) || !g.free(x, y + 1, z) || !g.free(x, y + 2, z)
                    || g.near(x, y + 1, z)) return;
            if (g.in(fx, fz) && !g.free(fx, y + 1, fz)) return;
            if (!g.chance(0.70, k, hx, hz, x, z, 106L)) return;
            String set = g.chance(0.5, k, hx, hz, 107L) ? id
                    : g.pick(new String[]{"goodsshelves", "goodsshelves_2", "goodsshelves_3",
                                          "goodsshelves_4", "goodsshelves_5", "goodsshelves_6"}, k, hx, hz, 108L);
            g.prop(x, y + 1, z, set, d);
        }

        /**
         * Desk models, whose front cell is kept for a chair.
         */
        private boolean desk(String id) {
            return id.startsWith("desk") || id.contains("dian_nao_zhuo");
        }

        // Places an office chair on the first cell straight in front of the desk, if that cell is usable.
        private void chair(int dx, int y, int dz, int dir, List<int[]> cells, int x0, int z0, int x1, int z1) {
            // Uses the front cells that propFront() returned for the desk.
            for (int[] c : cells) {
                int x = c[0], z = c[1], rx = x - dx, rz = z - dz;
                // Skips cells not straight ahead. The first straight-ahead cell decides: if it
                // lies outside the room or is taken, no chair is placed.
                if (rx * V6Bauten.DD[dir] != rz * V6Bauten.DA[dir] || rx * V6Bauten.DA[dir] + rz * V6Bauten.DD[dir] <= 0) continue;
                if (x < x0 || x > x1 || z < z0 || z > z1) return;
                if (g.get(x, y, z) != null || g.get(x, y + 1, z) != null
                        || g.near(x, y, z)) return;
                String alias = V5Decor.alias("office_chair");
                if (alias == null) return;
                // The chair faces back toward the desk, direction (dir + 2) mod 4, plus the
                // model's facing offset.
                BlockState s = V5Decor.b(alias, "facing",
                        g.dir(Math.floorMod((dir + 2) % 4 + V5Decor.facingTurn(alias), 4)));
                if (s == null) return;
                g.set(x, y, z, s);
                g.reserve(x, y + 1, z);
                return;
            }
        }

        /** Stellt ein Sondermöbel in den Raum x0..x1 / z0..z1 auf Höhe y. */
        private boolean special(String kind, int x0, int z0, int x1, int z1, int y, int salt, int extra,
                                List<int[]> spots) {
            // Builds the starred entries from the furniture lists with vanilla blocks or fixed
            // prop groups. Each case returns whether something was placed.
            switch (kind) {
                case "bed": {
                    String color = g.pick(new String[]{"red", "blue", "white", "green", "gray", "brown",
                            "light_blue", "yellow", "cyan", "orange"}, k, salt, x0, 110L);
                    // Bed head at a wall spot and foot one step along the spot's side. Both cells
                    // must lie in the room, be free and leave the paths open.
                    for (int n = 0; n < spots.size(); n++) {
                        int[] cell = spots.get((n + g.rnd(spots.size(), k, salt, 111L)) % spots.size());
                        int hx = cell[0];
                        int hz = cell[1];
                        int side = cell[2];
                        int fx = hx + V6Bauten.DA[side];
                        int fz = hz + V6Bauten.DD[side];
                        if (fx >= x0 && fx <= x1 && fz >= z0 && fz <= z1 && g.free(hx, y, hz)
                                && g.free(fx, y, fz) && !g.near(hx, y, hz) && !g.near(fx, y, fz)
                                && keepsWay(y, List.of(new int[]{hx, hz}, new int[]{fx, fz}))) {
                            int facing = (side + 2) % 4;
                            g.set(hx, y, hz, V6Bauten.b(color + "_bed", "facing", g.dir(facing),
                                    "part", "head", "occupied", "false"));
                            g.set(fx, y, fz, V6Bauten.b(color + "_bed", "facing", g.dir(facing),
                                    "part", "foot", "occupied", "false"));
                            g.mark(hx, y, hz);
                            g.mark(fx, y, fz);
                            return true;
                        }
                    }
                    return false;
                }
                case "sink":
                    // Sinks are empty cauldrons in condition 1 houses, otherwise filled to level 1
                    // to 3.
                    for (int[] cell : spots) {
                        if (g.free(cell[0], y, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1]) && keepsWay(y, List.of(new int[]{cell[0], cell[1]}))) {
                            // Im verfallenen Haus ist das Becken leer
                            g.set(cell[0], y, cell[1], cond == 1 ? V6Bauten.b("cauldron")
                                    : V6Bauten.b("water_cauldron", "level",
                                    String.valueOf(1 + g.rnd(3, k, salt, 112L))));
                            return true;
                        }
                    }
                    return false;
                case "bookshelf":
                    for (int[] cell : spots) {
                        // Bookshelves avoid spots under or beside windows. Half of them get a
                        // second layer.
                        if (cell[3] != 1 && !nearWindow(cell[0], y, cell[1]) && g.free(cell[0], y, cell[1])
                                && g.free(cell[0], y + 1, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1]) && keepsWay(y, List.of(new int[]{cell[0], cell[1]}))) {
                            g.set(cell[0], y, cell[1], V6Bauten.b("bookshelf"));
                            if (g.chance(0.5, k, salt, 113L)) {
                                g.set(cell[0], y + 1, cell[1], V6Bauten.b("bookshelf"));
                            }
                            return true;
                        }
                    }
                    return false;
                case "jukebox":
                    // A jukebox appears only 30 percent of the time.
                    if (!g.chance(0.3, k, salt, 114L)) {
                        return false;
                    }
                    for (int[] cell : spots) {
                        if (g.free(cell[0], y, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1]) && keepsWay(y, List.of(new int[]{cell[0], cell[1]}))) {
                            g.set(cell[0], y, cell[1], V6Bauten.b("jukebox"));
                            return true;
                        }
                    }
                    return false;
                case "crafting":
                case "anvil":
                case "grindstone":
                    for (int[] cell : spots) {
                        if (g.free(cell[0], y, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1]) && keepsWay(y, List.of(new int[]{cell[0], cell[1]}))) {
                            BlockState state = switch (kind) {
                                case "crafting" -> V6Bauten.b("crafting_table");
                                case "anvil" -> V6Bauten.b(g.chance(0.5, k, salt, 117L) ? "chipped_anvil"
                                        : "damaged_anvil", "facing", g.dir(cell[2] + 1));
                                default -> V6Bauten.b("grindstone", "face", "floor", "facing", g.dir(cell[2]));
                            };
                            g.set(cell[0], y, cell[1], state);
                            return true;
                        }
                    }
                    return false;
                case "barrel":
                    for (int[] cell : spots) {
                        if (g.free(cell[0], y, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1]) && keepsWay(y, List.of(new int[]{cell[0], cell[1]}))) {
                            g.set(cell[0], y, cell[1], V6Bauten.b("barrel", "facing", "up", "open", "false"));
                            return true;
                        }
                    }
                    return false;
                case "table": {
                    // Tisch in der Raummitte, Stühle links, rechts und manchmal davor
                    int cx = (x0 + x1) / 2;
                    int cz = (z0 + z1) / 2;
                    // The table needs a room at least 3 by 3. It reserves its own cell and the
                    // cells for two side chairs and one in front.
                    if (x1 - x0 < 2 || z1 - z0 < 2) {
                        return false;
                    }
                    if (!g.free(cx, y, cz) || g.near(cx, y, cz)) {
                        return false;
                    }
                    if (!keepsWay(y, List.of(new int[]{cx - 1, cz}, new int[]{cx, cz}, new int[]{cx + 1, cz},
                            new int[]{cx, cz + 1}))) {
                        return false;
                    }
                    if (!put(cx, y, cz, "table", 0)) {
                        return false;
                    }
                    put(cx - 1, y, cz, "chair", 1);
                    put(cx + 1, y, cz, "chair", 3);
                    if (g.chance(0.5, k, salt, 115L)) {
                        put(cx, y, cz + 1, cond == 1 ? "zcraft_decorations:broken_chair_1" : "chair", 0);
                    }
                    return true;
                }
                case "rug": {
                    // The rug covers every free inner cell and leaves the outer ring for
                    // furniture. It succeeds if at least one piece was laid.
                    String carpet = g.pick(new String[]{"red_carpet", "brown_carpet", "gray_carpet",
                            "green_carpet", "blue_carpet", "light_gray_carpet", "cyan_carpet"}, k, salt, x0, 116L);
                    int count = 0;
                    for (int z = z0 + 1; z < z1; z++) {
                        for (int x = x0 + 1; x < x1; x++) {
                            if (g.free(x, y, z) && !g.near(x, y, z) && g.free(x, y + 1, z)) {
                                g.set(x, y, z, V6Bauten.b(carpet));
                                count++;
                            }
                        }
                    }
                    return count > 0;
                }
                case "counter": {
                    // The counter row is two rows in, or the row before the back, and three wide
                    // from x0 + 1. If the door column falls in that stretch, the counter moves to
                    // the other end.
                    int z = Math.min(z1 - 1, z0 + 2);
                    int from = x0 + 1;
                    int to = Math.min(x1 - 1, x0 + 3);
                    // Die Theke nicht vor die Tür stellen
                    if (doorA >= from && doorA <= to) {
                        from = Math.max(x0 + 1, x1 - 3);
                        to = x1 - 1;
                    }
                    int first = -1;
                    // placed has one spare slot, so the check at first + 1 stays in range.
                    boolean[] placed = new boolean[Math.max(2, to - from + 2)];
                    String wood = g.pick(new String[]{"oak", "spruce", "birch", "dark_oak"}, k, salt, 118L);
                    for (int x = from; x <= to; x++) {
                        if (g.free(x, y, z) && !g.near(x, y, z)) {
                            BlockState state = V6Moebel.rf()
                                    ? V6Bauten.b("refurbished_furniture:" + wood + "_kitchen_drawer", "facing",
                                    g.dir(0), "open", "false") : null;
                            if (state != null) {
                                g.set(x, y, z, state);
                            } else if (!g.prop(x, y, z, "desk", 2)) {
                                continue;
                            }
                            placed[x - from] = true;
                            if (first < 0) {
                                first = x;
                            }
                        }
                    }
                    if (first < 0) {
                        return false;
                    }
                    // A cash register on the first counter cell, and a bell on the next one if
                    // that is counter too.
                    g.prop(first, y + 1, z, "cashregister", 2);
                    if (placed[first + 1 - from] && g.free(first + 1, y + 1, z)) {
                        g.set(first + 1, y + 1, z, V6Bauten.b("bell", "attachment", "floor", "facing", g.dir(1)));
                    }
                    return true;
                }
                default:
                    return false;
            }
        }

        /** Alle Plätze an den Wänden des Raums: {x, z, Richtung, 1 = unter einem Fenster}. */
        private List<int[]> wallSpots(int x0, int z0, int x1, int z1, int y) {
            List<int[]> spots = new ArrayList<>();
            for (int x = x0; x <= x1; x++) {
                // The side stored with each spot is the bed code's step into the room: 2 on the z0
                // edge, 0 on z1, 1 on x0, 3 on x1. Corner cells are listed once per wall.
                spot(spots, x, z0, x, z0 - 1, 2, y);
                spot(spots, x, z1, x, z1 + 1, 0, y);
            }
            for (int z = z0; z <= z1; z++) {
                spot(spots, x0, z, x0 - 1, z, 1, y);
                spot(spots, x1, z, x1 + 1, z, 3, y);
            }
            return spots;
        }

        /**
         * A spot counts only if the wall cell is solid and not a doorway, ladder or step. Its
         * fourth value is 1 when a window sits one or two rows above.
         */
        private void spot(List<int[]> spots, int x, int z, int wallX, int wallZ, int side, int y) {
            BlockState state = g.get(wallX, y, wallZ);
            byte tag = g.tagAt(wallX, y, wallZ);
            if (state != null && state != V6Bauten.AIR && tag != 1 && tag != 2 && tag != 3) {
                boolean window = g.tagAt(wallX, y + 1, wallZ) == 4 || g.tagAt(wallX, y + 2, wallZ) == 4;
                spots.add(new int[]{x, z, side, window ? 1 : 0});
            }
        }

        /** Streut Kram auf den Boden; im verfallenen Haus mehr davon. */
        private void litter(int x0, int z0, int x1, int z1, int y, int salt) {
            String[] junk = {"zcraft_decorations:sfz_laji", "glassshards", "newspaper",
                    "zcraft_decorations:broken_chair_1", "trashbag", "carton", "zcraft_decorations:newspaper_1",
                    "bookpile", "book", "zcraft_decorations:paper_2",
                    cond == 3 ? "blood" : "zcraft_decorations:paper_1", "drug"};
            // Condition 1 rooms get 1 to 4 pieces, other rooms 1 or 2. A piece that fails any
            // check is skipped, not retried.
            int count = 1 + g.rnd(cond == 1 ? 4 : 2, k, salt, x0, 120L);
            for (int n = 0; n < count; n++) {
                int x = x0 + g.rnd(x1 - x0 + 1, k, salt, x0, n, 121L);
                int z = z0 + g.rnd(z1 - z0 + 1, k, salt, x0, n, 122L);
                String item = junk[g.rnd(junk.length, k, salt, x0, n, 123L)];
                int facing = g.rnd(4, k, salt, x0, n, 124L);
                List<int[]> cells = cellsOf(item, x, z, facing);
                if (g.free(x, y, z) && g.free(x, y + 1, z) && !g.near(x, y, z) && !isolates(x, y, z)
                        && lowOk(item, y, cells) && keepsWay(y, cells) && propFront(x, y, z, item, facing) != null) {
                    lowAdd(item, y, cells);
                }
            }
        }

        /** Geheimfach unter einer Falltür im Boden (nur ohne Keller). */
        private void floorStash() {
            int x = ia0 + 1 + g.rnd(Math.max(1, ia1 - ia0 - 1), k, 130L);
            int z = id0 + g.rnd(Math.max(1, id1 - id0 - 1), k, 131L);
            // Needs a free, uncrowded floor cell with ground under it. Houses with a cellar get no
            // stash.
            if (!g.free(x, 1, z) || g.near(x, 1, z) || g.get(x, 0, z) == null) {
                return;
            }
            if (cellar) {
                return;
            }
            // A trapdoor in the ground row, an air pocket below holding a prop, and base blocks
            // around and under the pocket.
            g.set(x, 0, z, g.trapdoor(p.trapdoor(), 0, false, true));
            g.set(x, -1, z, V6Bauten.AIR);
            g.set(x, -2, z, V6Bauten.b(p.base()));
            g.propBelow(x, -1, z, g.pick(new String[]{"plasticbox", "zcraft_decorations:sfz_baoxianxiang",
                    "ammunitionbox", "firstaidkit", "zcraft_decorations:xin_feng_1", "knapsack"}, k, 132L), 0);
            for (int[] offset : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                g.set(x + offset[0], -1, z + offset[1], V6Bauten.b(p.base()));
            }
        }

        /** Baut den Keller unter dem Haus, mit Leiter, optionalem Versteck und Räumen. */
        private void cellar() {
            BlockState wall = V6Bauten.b(g.pick(new String[]{"stone_bricks", "cobblestone", "bricks",
                    "andesite", "mossy_stone_bricks"}, k, 140L));
            BlockState floor = V6Bauten.b(g.pick(new String[]{"smooth_stone", "cobblestone",
                    "stone_bricks", "polished_andesite"}, k, 141L));
            // Three cellar rows (y -1 to -3) inside walls on the footprint edge, with the floor at
            // -4.
            for (int z = d0; z <= d1; z++) {
                for (int x = a0; x <= a1; x++) {
                    boolean edge = x == a0 || x == a1 || z == d0 || z == d1;
                    for (int y = -1; y >= -3; y--) {
                        g.set(x, y, z, edge ? wall : V6Bauten.AIR);
                    }
                    g.set(x, -4, z, edge ? wall : floor);
                }
            }
            // Access through a trapdoor and ladder in the back corner at ia1, id1.
            g.set(ia1, 0, id1, g.trapdoor(p.trapdoor(), 0, false, true));
            for (int y = -1; y >= -3; y--) {
                g.tagged(ia1, y, id1, ladder(), (byte) 2);
            }
            int startX = ia0;
            int doorZ = Integer.MIN_VALUE;
            if (hidden > 0) {
                // Zwischenwand trennt das Versteck vom übrigen Keller
                int wallX = ia0 + 3;
                for (int z = id0; z <= id1; z++) {
                    for (int y = -1; y >= -3; y--) {
                        g.set(wallX, y, z, wall);
                    }
                }
                int gapZ = (id0 + id1) / 2;
                boolean cabinet = false;
                // Type 2 puts a wardrobe into the wall at mid-depth. Type 1, or a wardrobe that
                // fails, gets two cracked bricks instead.
                if (hidden == 2) {
                    g.set(wallX, -3, gapZ, V6Bauten.AIR);
                    g.set(wallX, -2, gapZ, V6Bauten.AIR);
                    cabinet = put(wallX, -3, gapZ, "zcraft_decorations:yi_gui_2", 1);
                }
                if (!cabinet) {
                    g.set(wallX, -3, gapZ, V6Bauten.b("cracked_stone_bricks"));
                    g.set(wallX, -2, gapZ, V6Bauten.b("cracked_stone_bricks"));
                }
                // Both sides of the opening are kept free two high.
                for (int y = -3; y <= -2; y++) {
                    keep(wallX + 1, y, gapZ);
                    keep(wallX - 1, y, gapZ);
                }
                furnishBelow("versteck", ia0, id0, wallX - 1, id1);
                g.set(ia0, -1, id0, V6Bauten.b("cobweb"));
                startX = wallX + 1;
                doorZ = gapZ;
            }
            // V6Keller lays out the rest of the cellar from startX. doorZ stays MIN_VALUE when
            // there is no hiding place.
            new V6Keller(g, this, wall).rooms(startX, doorZ);
        }

        /** Möbliert einen Kellerraum auf Höhe -3 nach der Möbelliste der Art. */
        private void furnishBelow(String kind, int x0, int z0, int x1, int z1) {
            if (x1 < x0 || z1 < z0) {
                return;
            }
            // Props stand at -3, on the cellar floor at -4.
            int y = -3;
            g.room(x0, z0, x1, z1);
            String[] items = furniture(kind);
            List<int[]> spots = wallSpots(x0, z0, x1, z1, y);
            for (int n = 1; n < items.length; n++) {
                String[] options = items[n].split("\\|");
                String choice = options[g.rnd(options.length, k, n, 150L)];
                // Only the barrel entry gets special handling here. Every other entry is placed as
                // a model.
                if (choice.equals("*barrel")) {
                    for (int[] cell : spots) {
                        if (g.freeBelow(cell[0], y, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1]) && keepsWay(y, List.of(new int[]{cell[0], cell[1]}))) {
                            g.set(cell[0], y, cell[1], V6Bauten.b("barrel", "facing", "up", "open", "false"));
                            break;
                        }
                    }
                } else {
                    for (int m = 0; m < spots.size(); m++) {
                        int[] cell = spots.get((m + g.rnd(spots.size(), k, n, 151L)) % spots.size());
                        if (g.freeBelow(cell[0], y, cell[1]) && !g.near(cell[0], y, cell[1])
                                && !isolates(cell[0], y, cell[1])) {
                            List<int[]> cells = cellsOf(choice, cell[0], cell[1], cell[2]);
                            if (lowOk(choice, y, cells) && keepsWay(y, cells)
                                    && propFront(cell[0], y, cell[1], choice, cell[2]) != null) {
                                lowAdd(choice, y, cells);
                                break;
                            }
                        }
                    }
                }
            }
            g.room(null);
        }

        /** Würfelt die Geschichte des Hauses, gewichtet nach Stil (Hinterhäuser eigene Gewichte). */
        private Story pickStory() {
            Story[] stories = Story.values();
            // Weights follow Story order, and the ALTBAU weights sum to 100. Example: roll 30
            // there, minus 14 leaves 16, minus 12 leaves 4, minus 8 drops below 0, so BARRIKADE.
            int[] weights = switch (st) {
                case ALTBAU -> new int[]{14, 12, 8, 4, 10, 6, 10, 4, 8, 2, 5, 3, 6, 4, 4};
                case STADT -> new int[]{16, 12, 10, 3, 6, 8, 12, 5, 9, 1, 4, 4, 2, 4, 5};
                case WOHN -> new int[]{14, 14, 9, 5, 8, 6, 10, 3, 7, 3, 6, 3, 3, 4, 5};
                case SIEDLUNG -> new int[]{12, 14, 8, 8, 9, 5, 8, 3, 2, 7, 7, 3, 7, 3, 4};
            };
            if (back) {
                // Rear houses never get ARZT (weight 0) and most often HANDWERKER (20).
                weights = new int[]{14, 8, 6, 8, 4, 4, 10, 0, 6, 5, 2, 6, 20, 4, 6};
            }
            int total = 0;
            for (int weight : weights) {
                total += weight;
            }
            int roll = g.rnd(total, k, 79L);
            for (int n = 0; n < stories.length; n++) {
                roll -= weights[n];
                if (roll < 0) {
                    return stories[n];
                }
            }
            return Story.NORMAL;
        }

        /** Eine Requisite irgendwo im Raum {@code {x1,z1,x2,z2,y}} unterbringen. */
        private boolean putIn(int[] rm, String prop, long salt) {
            if (hung(prop)) return false;
            int x1 = rm[0], z1 = rm[1], x2 = rm[2], z2 = rm[3], y = rm[4];
            int area = (x2 - x1 + 1) * (z2 - z1 + 1);
            g.room(x1, z1, x2, z2);
            // The room bounds set above are reset in finally, also on the early returns inside.
            try {
                for (int n = 0; n < area; n++) {
                    // reihum ab einer zufälligen Zelle
                    int cell = (n + g.rnd(area, k, salt)) % area;
                    int x = x1 + cell % (x2 - x1 + 1);
                    int z = z1 + cell / (x2 - x1 + 1);
                    if (!g.free(x, y, z) || !g.free(x, y + 1, z) || g.near(x, y, z) || isolates(x, y, z)) continue;
                    // The rotation is drawn anew for each try.
                    int rot = g.rnd(4, k, salt, n);
                    if (tall(prop) && windowBehind(x, y, z, prop, rot)) continue;
                    String alias = V5Decor.alias(prop);
                    double[] box = alias == null ? null : V6Bauten.box(alias);
                    // flache, hoch sitzende Stücke brauchen eine feste Wand im Rücken
                    if (box != null && box[3] - box[1] <= 2.0 && box[1] >= 14.0 && box[4] >= 8.0) {
                        // Turns the piece to the first direction, from rot onward, that has solid
                        // wall behind it. With no such wall the next cell is tried.
                        int wall = -1;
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
                    // Tabletop pieces skip the low-cluster test. Their base is checked through
                    // propFront().
                    if (!onTop && !lowOk(prop, y, cells)) continue;
                    List<int[]> low = new ArrayList<>(cells);
                    // vor dem Schreibtisch bleibt Platz für den Stuhl
                    if (desk(prop)) cells.add(new int[] { x + V6Bauten.DA[rot], z + V6Bauten.DD[rot] });
                    if (!keepsWay(y, cells)) continue;
                    // Vanilla ids are set as plain blocks, with the minecraft: prefix cut off.
                    if (prop.startsWith("minecraft:")) { g.set(x, y, z, V6Bauten.b(prop.substring(10))); return true; }
                    if (onTop) {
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

        /**
         * Colours for the barricade sofa block.
         */
        private static final String[] SOFA = { "brown", "green", "red", "grey" };

        /**
         * Barricades the street door from inside. It finds the ground-floor room that contains the
         * door column on the front row, and needs the cell inside the door free two high, with
         * blocking it leaving the floor connected. It then tries a sofa across the door and falls
         * back to an upended one. When a barricade stands it also boards the door outside, and it
         * returns whether barred stays set.
         */
        private boolean barricade(List<int[]> rooms, int topFt) {
            int [] rm = null;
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
            // Prefers the two-part sofa block. Without it, a wardrobe model blocks the door.
            if (lo != null && hi != null) { g.set(doorA, topFt, id0, lo); g.set(doorA, topFt + 1, id0, hi); }
            else if (!put(doorA, topFt, id0, "zcraft_decorations:yi_gui_1", 2)) return false;
            int z1 = id0 + 1; // hinter dem Sofa
            // The piece behind the sofa depends on whether the house is a shop, an office or a
            // home.
            String tall = shop ? g.pick(new String[] { "goodsshelves", "goodsshelves_2", "metalcabinet" }, k, 601L)
        	    : office ? g.pick(new String[] { "metalcabinet", "officedrawers_2", "woodendrawer_2" }, k, 601L)
        	    : g.pick(new String[] { "woodendrawer", "woodendrawer_2", "woodencabinet", "woodencabinet_2" }, k, 601L);
            int rot = g.chance(0.5, k, 602L) ? 2 : g.chance(0.5, k, 603L) ? 3 : 1;
            // The propFront() calls in this test place the piece behind the sofa, first at rot and
            // then at rotation 2. A crate goes on top only for wooden pieces, 35 percent of the
            // time.
            if (z1 <= rm[3] && g.free(doorA, topFt, z1) && g.free(doorA, topFt + 1, z1)
        	    && !g.near(doorA, topFt, z1) && !isolates(doorA, topFt, z1)
        	    && keepsWay(topFt, cellsOf(tall, doorA, z1, rot))
        	    && (propFront(doorA, topFt, z1, tall, rot) != null
        		    || rot != 2 && propFront(doorA, topFt, z1, tall, 2) != null)
        	    && tall.startsWith("wooden") && g.chance(.35, k, 604L))
        	put(doorA, topFt + 1, z1, "woodencrate", 2);
            // Side pieces go directly left and right of the door.
            sides(rm, topFt, 1, -1);
            return true;
        }

        /** Ein Sofa quer vor der Tür. */
        private boolean couchAcross(int[] rm, int topFt) {
            String sofa = g.pick(new String[] { "sofa_2", "sofa_2", "zcraft_decorations:sfz_changshafa" },
        	    k, 612L);
            List<int[]> mine = cellsOf(sofa, doorA, id0, 2);
            if (mine.size() != 3) return false; // das Sofa muss drei Zellen belegen
            // All three sofa cells must lie on the front row inside the room and be free two high.
            // The cells beside the door must not crowd others or cut anything off.
            for (int[] szet : mine) if (szet[1] == id0
        	&& szet[0] >= rm[0] && szet[0] <= rm[2]
        	&& g.free(szet[0], topFt, szet[1]) && g.free(szet[0], topFt + 1, szet[1])) {
        	if (szet[0] != doorA && (g.near(szet[0], topFt, szet[1])
        		|| isolates(szet[0], topFt, szet[1]))) return false;
            } else return false;
            // Side pieces two cells away, beyond the sofa ends, starting on a random side.
            if (!reaches(topFt, mine) || propFront(doorA, topFt, id0, sofa, 2) == null) return false;
            sides(rm, topFt, 2, g.chance(0.5, k, 613L) ? 1 : -1);
            return true;
        }

        /** Regale und Kisten links und rechts neben die Tür stellen. */
        private void sides(int[] rm, int topFt, int gap, int first) {
            for (int si = 0; si < 2; si++) {
        	// The first piece goes on the side given by first and the second mirrors it. The
        	// second is skipped half the time.
        	int sx = doorA + first * (si == 0 ? 1 : -1) * gap;
        	if (sx < rm[0] || sx > rm[2]) continue;
        	if (!g.free(sx, topFt, id0) || !g.free(sx, topFt + 1, id0)
        		|| g.near(sx, topFt, id0) || isolates(sx, topFt, id0)) continue;
        	boolean dicht = nearWindow(sx, topFt, id0);
        	boolean leftTight = si == 0 && !dicht;
        	// The first side, when no window is next to it, gets a tall piece turned sideways.
        	// Otherwise crates facing 2 are used.
        	String tall = leftTight ? (shop || office ? "lockers" : g.pick(new String[] {
        		"zcraft_decorations:yi_gui_2", "minecraft:bookshelf", "minecraft:bookshelf" }, k, 606L))
        		: g.pick(new String[] { "acrate", "acrate", "zcraft_decorations:cardbox_1" }, k, first * (si == 0 ? 1 : -1), 607L);
        	int srot = leftTight ? (first < 0 ? 3 : 1) : 2;
        	if (si == 1 && g.chance(0.5, k, 608L)) continue;
        	if (leftTight && windowBehind(sx, topFt, id0, tall, srot)) continue;
        	if (!keepsWay(topFt, cellsOf(tall, sx, id0, srot))) continue;
        	// Vanilla bookshelf ids become a two-high stack of bookshelves. Crates may get a
        	// carton on top, unless a window is near.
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
            // The boards are bloody one time in three.
            String horiz = g.pick(boardWoods, k, 640L);
            boolean dark = g.chance(1.0 / 3.0, k, 641L);
            for (int bi = 0; bi < 2; bi++) {
                // Bottom and top boards facing 0. The fallbacks are the barricade block, then a
                // trapdoor.
                pl[bi] = boards(0, "single", bi == 0 ? "bottom" : "top", horiz, dark);
                if (pl[bi] == null)
                    pl[bi] = V5Decor.b("horror_element_mod:" + g.pick(new String[] {
                	    "barricadeoak", "barricadespruce", "barricade_birch", "barricade_darkoak",
                	    "barricade_oak_bloody", "barricade_spruce_bloody" }, k, bi, 610L),
                	    "facing", g.dir(0));
		if (pl[bi] == null)
		    pl[bi] = g.trapdoor(p.trapdoor(), 0, true, bi == 1);
	    }
            // Placed in the row in front of the door, or through g.outside when the house touches
            // the block edge.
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
            // Checks ground-floor rooms only, using the floor index stored at rm[5].
            for (int[] rm : roomBoxes) if (rm[5] == 0 && doorA >= rm[0] && doorA <= rm[2] && rm[1] == id0) return rm;
            return roomOf("wohnen", "wohnkueche", "kueche");
        }

        /** Die Requisiten zur Geschichte des Hauses verteilen. */
        private void story() {
            // Places the props for the house's story in the rooms that suit it. putIn() returns
            // false when no cell fits, and that result is not checked.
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
        	// Every room gets trash, shards and a broken chair, salted by its x0 so rooms differ.
        	for (int[] q : roomBoxes) {
                    putIn(q, "zcraft_decorations:sfz_laji", 551 + q[0]);
                    putIn(q, "glassshards", 552 + q[0]);
        	    putIn(q, "zcraft_decorations:broken_chair_1", 553 + q[0]);
                }
            }
            case WG -> {
        	// jedes Zimmer außerhalb des Erdgeschosses wird ein Schlafplatz
        	for (int[] q : roomBoxes) {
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
            for (int[] rr : roomBoxes) if (r == null || rr[5] > r[5]) r = rr;
            return r;
        }

        /** Fassadendeko und der Briefkasten neben der Tuer. */
        private void exterior() {
            // Rear houses only get a possible mural on their front wall.
            if (back) {
                if (g.chance(0.5, k, 167L)) {
                    facadeMural(d0 - 1, 0, "crew_tag", "smiley", "tally", "skull");
                }
                return;
            }
            // The mailbox goes right of the door if that stays inside, otherwise left. The poster
            // goes on the other side.
            int side = doorA + (doorA + 1 <= ia1 ? 1 : -1);
            // V6Moebel.entrance may decorate the entrance itself. The mailbox goes up only when it
            // returns false.
            if (!V6Moebel.entrance(g, k, cond, doorA, d0)) {
                // Briefkasten neben der Tuer
                if (d0 >= 1) {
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
                    if (bk != null) {
                        g.outside(java.util.List.of(
                                new V6Bauten.Out(side, -1, 2, bk)));
                    }
                }
            }
            // Aushang auf der anderen Seite der Tuer
            int posterX = doorA + (side > doorA ? -1 : 1);
            // Each story has its own murals and posters. Other stories get random ones.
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
            // Tries every column from a random start at heights 2 and 3, and stops at the first
            // mural g.mural accepts.
            int n = a1 - a0 + 1;
            for (int i = 0; i < n; i++) {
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
            // Passes its int on to keepsWay() as the floor height y.
            return keepsWay(x, chain);
        }
        java.util.List<int[]> cellsFor(String f, int x, int y, int z) {
            // The arguments go on to cellsOf() as id, x, z and rotation.
            return cellsOf(f, x, y, z);
        }
        boolean putFor(int x, int y, int z, String f, int rot) {
            return put(x, y, z, f, rot);
        }
        Style style() { return st; }
        java.util.List<int[]> wallSpotsFor(int x, int z, int dx, int y0, int rot) {
            // The arguments go on to wallSpots() as x0, z0, x1, z1 and y.
            return wallSpots(x, z, dx, y0, rot);
        }
        java.util.List<int[]> propFrontFor(int x, int y, int z, String f, int rot) {
            return propFront(x, y, z, f, rot);
        }
        void keepFor(int x, int y, int z) { keep(x, y, z); }
        boolean isolatesFor(int x, int y, int z) { return isolates(x, y, z); }
        boolean lowOkFor(String f, int z, java.util.List<int[]> cells) {
            // The int goes on to lowOk() as the floor height.
            return lowOk(f, z, cells);
        }
        void lowAddFor(String f, int z, java.util.List<int[]> cells) {
            lowAdd(f, z, cells);
        }
        boolean bedFor(int x, int lo, int hi, int yS, int y, int z,
                java.util.List<int[]> passage) {
            // The arguments go on to special() as room x0, z0, x1, z1, floor y and salt, with
            // extra fixed at 190 and passage used as the wall spots.
            return special("bed", x, lo, hi, yS, y, z, 190, passage);
        }

    }

    /**
     * Shared builder for the block: grid access, tags, seeds and placement helpers.
     */
    public final V6Bauten g;
    private final Style st;
    /**
     * Block width along the street, copied from g.
     */
    private final int A;
    /**
     * Block depth away from the street, copied from g.
     */
    private final int D;
    /**
     * Front houses in a order and rear houses. garden() reads both.
     */
    private final List<House> houses = new ArrayList<>();
    private final List<House> rear = new ArrayList<>();

/* Reiht Haeuser entlang einer Strasse auf, mit Fassadendeko und Gaerten dahinter. */

    /** Gaerten und Hoefe hinter den Haeusern, mit Zaeunen und Toren. */
    private void garden(int alleyZ0, int alleyZ1) {
        // Lays out the area from backEdge to gardenEnd. It places fences and paths from each back
        // door, then either one shared yard when there are rear houses, or fenced lots per house:
        // yards in ALTBAU and STADT, gardens elsewhere.
        if (houses.isEmpty()) return;
        boolean city = st == Style.ALTBAU || st == Style.STADT;
        boolean rear = !this.rear.isEmpty();
        // City blocks fence right behind the houses. Others leave two rows first.
        int fenceZ = city ? alleyZ0 : alleyZ0 + 2;
        // With rear houses, rearZ is the row just before them.
        int rearZ = rear ? alleyZ1 + 1 : alleyZ1;
        // At least three rows must lie between the fences.
        if (rearZ - fenceZ < 3) return;
        net.minecraft.world.level.block.state.BlockState fence = city
                ? V6Bauten.b("cobblestone_wall") : V6Bauten.b(g.pal().fence());

        // Hinterer Zaun nur ohne Hinterhaeuser
        if (!rear) {
            for (int x = 0; x < A; x++)
                if (g.free(x, 1, rearZ)) g.set(x, 1, rearZ, fence);
        }
        // Side fences run from the garden start to the row before the back edge.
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
            // Path of up to three cells from the back door column ia1 into the garden, only on
            // empty ground.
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
            // The divider stands at the midpoint between neighbours. Example: a1 19 and a0 20 give
            // 19, which is also the last column of the left lot.
            int x = (houses.get(i - 1).a1 + houses.get(i).a0) / 2;
            for (int z = fenceZ; z < rearZ; z++) {
                if (g.free(x, 1, z)) g.set(x, 1, z, fence);
            }
            if (gate != null) {
                g.set(x, 1, gateZ, gate);
                // The gate sits one row in, with both sides kept free two high.
                if (city) g.ground(x, gateZ, V6Bauten.b("cobblestone"));
                // Platz beiderseits des Tors freihalten
                for (int y = 1; y <= 2; y++) {
                    g.keepFree(x - 1, y, gateZ);
                    g.keepFree(x + 1, y, gateZ);
                }
            }
        }

        for (int i = 0; i < houses.size(); i++) {
            House h = houses.get(i);
            // Lot edges run from column 1 and to A - 2 at the ends, and between dividers
            // elsewhere.
            int x0 = i == 0 ? 1 : (houses.get(i - 1).a1 + h.a0) / 2 + 1;
            int x1 = i == houses.size() - 1 ? A - 2 : (h.a1 + houses.get(i + 1).a0) / 2;
            if (city) yard(h, x0, fenceZ, x1, rearZ - 1);
            else plot(h, x0, fenceZ, x1, rearZ - 1);
        }

    }

    /** Gepflasterter Hinterhof: Kopfstein mit Kiesflecken, Wildwuchs, Muelltonnen,
     *  Waescheleine und allerlei Geruempel. */
    private void yard(House h, int x0, int z0, int x1, int z1) {
        // Paves free ground with cobblestone and 25 percent gravel, then adds weedy patches, bins,
        // a washing line and random junk.
        long s = h.k;
        // Kopfstein, stellenweise Kies
        for (int z = z0; z <= z1; z++) {
            for (int x = x0; x <= x1; x++) {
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
        // One junk object per 60 cells, at least two. Spots already taken are skipped.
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
                    // The washing case strings a line from ox - 2 to ox + 3, only at least two
                    // rows from the front edge.
                    if (oz >= z0 + 2) washing(ox - 2, ox + 3, oz, s + k);
                }
            }
        }
        g.room(null);
    }

    /** Garten hinter dem Haus: Beete, Komposter, Regentonne, Sitzgruppe, Grill,
     *  manchmal Sandkasten oder Bienenstock. */
    private void plot(House h, int x0, int z0, int x1, int z1) {
        // Needs a lot at least 5 wide and 3 deep. It lays crop beds, a composter and rain butt in
        // the back corner, an optional shed, seating, a grill, a sandbox or beehive, a bench, a
        // washing line and a bin.
        long s = h.k;
        int w = x1 - x0 + 1;
        int l = z1 - z0 + 1;
        if (w < 5 || l < 3) return;
        g.room(x0, z0, x1, z1);
        // Beete, je drei Bloecke breit
        int beds = Math.min(3, Math.max(1, w / 5));
        String[] crops = {"carrots", "potatoes", "wheat", "beetroots"};
        for (int b = 0; b < beds && l >= 5; b++) {
            int bx = x0 + 1 + b * 4;
            if (bx + 2 > x1 - 1) break;
            String crop = crops[g.rnd(crops.length, s, b, 210L)];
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
        // Chairs are placed only if the table went down.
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
        // Lines spanning fewer than four columns are skipped.
        if (x1 - x0 < 3) return;
        // The seed is mixed with a constant, so the line's draws differ from the caller's.
        g.washingLine(x0, x1, z, V6Bauten.b(g.pal().fence()), s ^ 0xE6L);
    }
}
