package com.ixnovik.cities.city.v5.runtime;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.state.BlockState;

/** Ein Block von Häusern: Hausreihen, Einzelhäuser und Hinterhäuser. */
final class V6Haus {
    static final byte WINDOW = 4;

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

    V6Haus(V6Bauten g, Style st) {
        this.g = g;
        this.st = st;
        A = g.A;
        D = g.D;
    }

    void build() {
        // Abstand der Häuser zur Straße
        int front = switch (st) {
            case ALTBAU, STADT -> g.chance(0.3, 2L) ? 1 : 0;
            case WOHN -> 2 + g.rnd(2, 1L);
            case SIEDLUNG -> 3 + g.rnd(3, 1L);
        };
        // Lücke zwischen den Häusern; 0 = geschlossene Reihe
        int gap = switch (st) {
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
        int margin = gap > 0 ? 2 : 0;
        int span = A - 2 * margin;
        // Estimates the house count from the average width plus one gap. For example, ALTBAU with
        // A=40, no gap and margin 0 gives round(40/9) = 4 houses.
        int count = Math.max(1, (int) Math.round((double) (span + gap) / ((minW + maxW) / 2 + gap)));
        while (count > 1 && (span - (count - 1) * gap) / count < minW) count--;
        int[] widths = new int[count];
        int left = span - (count - 1) * gap;
        for (int j = 0; j < count; j++) {
            int remaining = count - j;
            // The last house takes whatever is left, so it can exceed maxW. Earlier houses vary by
            // -2..+2 around an even share, clamped to [minW, maxW]. They are also capped so each
            // remaining house still has minW left.
            int w = Math.min(remaining == 1 ? left
                            : Math.max(minW, Math.min(maxW, left / remaining + g.rnd(5, 10L, j) - 2)),
                    left - (remaining - 1) * minW);
            widths[j] = w;
            left -= w;
        }
        int total = 0;
        for (int w : widths) total += w;
        int a;
        // A single house much wider than maxW is shrunk to maxW and centred in its plot.
        if (count == 1 && widths[0] > maxW + 2) {
            a = margin + (widths[0] - maxW) / 2;
            widths[0] = maxW;
        } else {
            // The widths add up to span minus the gaps.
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
            // Depth is capped so the house ends at least four blocks before D.
            int depth = Math.min(maxDepth - g.rnd(3, 20L, j), D - front - 4);
            // A plot too narrow or shallow for a house stays empty, but a still advances past it.
            if (depth >= 7 && w >= 7) {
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
        int backEdge = front;
        // One past the deepest front house, or front if there are no houses.
        for (House house : houses) backEdge = Math.max(backEdge, house.d1 + 1);
        int gardenEnd = D - 1;
        // Hinterhäuser nur in Altbau- und Stadtblöcken mit genug Hoftiefe
        if ((st == Style.ALTBAU || st == Style.STADT) && D - backEdge >= 17 && !houses.isEmpty()) {
            // The rear house is 6 to 8 deep and its back wall sits at D-2.
            int depth = 6 + g.rnd(3, 400L);
            int rearD1 = D - 2;
            int rearD0 = rearD1 - depth + 1;
            int slots = A >= 44 ? 2 : 1;
            // Slots start at x=2. For A=44, slotW=20 and w is at most 14. The random shift is
            // 0..4, so a rear house ends at least two blocks before its slot ends.
            int slotW = (A - 4) / slots;
            for (int j = 0; j < slots; j++) {
                int w = Math.min(14, slotW - 2 - g.rnd(4, 401L, j));
                if (w >= 7) {
                    int rearA0 = 2 + j * slotW + g.rnd(Math.max(1, slotW - w - 1), 402L, j);
                    // i starts at 50, so the seed g.h(300 + i) differs from those of the front
                    // houses, whose i counts up from 0.
                    rear.add(new House(rearA0, rearA0 + w - 1, rearD0, rearD1, 50 + j, slots, false, true));
                }
            }
            // The garden stops two blocks short of the rear houses.
            if (!rear.isEmpty()) gardenEnd = rearD0 - 2;
        }
        for (House house : houses) house.build();
        for (House house : rear) house.build();
        // Adds the number of houses placed per style to the shared counter.
        V6Bauten.FAILS.merge("haus:" + st.name().toLowerCase(), houses.size(), Integer::sum);
        V6Bauten.FAILS.merge("haus:hinterhaus", rear.size(), Integer::sum);
        garden(backEdge, gardenEnd);
        V6Schilder.houses(g, st, houses);
        // Decoration runs only after every house, the garden and the signs are in place.
        for (House house : houses) house.dress();
        for (House house : rear) house.dress();
    }

    final class House {
        final int a0, a1, d0, d1, i, n;
        final int ia0, ia1, id0, id1;
        final boolean row, back, remise;
        final long k;
        final V6Bauten.Pal p;
        final int floors, story, roof;
        final boolean shop, office;
        final int cond;                // 2 = vernagelt, 3 = beschädigt
        final boolean cellar;
        final int hidden;              // 0 = kein Versteck, sonst dessen Art
        final boolean stairs;
        final int run;
        final Story tale;
        final List<int[]> roomBoxes = new ArrayList<>();
        final List<String> roomUses = new ArrayList<>();
        final List<int[]> secrets = new ArrayList<>();
        int doorA;
        boolean barred;
        final BlockState wall, wall2, base, trim, floorB, inner;

        House(int a0, int a1, int d0, int d1, int i, int n, boolean row, boolean back) {
            this.a0 = a0; this.a1 = a1; this.d0 = d0; this.d1 = d1;
            this.i = i; this.n = n; this.row = row; this.back = back;
            // The interior lies one block inside the outer walls on each side.
            ia0 = a0 + 1; ia1 = a1 - 1; id0 = d0 + 1; id1 = d1 - 1;
            k = g.h(300 + i);
            p = V6Bauten.Pal.of(g.role(), k);
            int w = a1 - a0 + 1;
            // Rear houses get one or two floors.
            floors = back ? 1 + g.rnd(2, k, 1L) : switch (st) {
                case ALTBAU  -> 2 + g.rnd(3, k, 1L);
                case STADT   -> 3 + g.rnd(3, k, 1L);
                case WOHN    -> 2 + g.rnd(2, k, 1L);
                case SIEDLUNG -> 1 + g.rnd(2, k, 1L);
            };
            remise = back && g.chance(0.55, k, 12L);
            story = 4;  // Geschosshöhe in Blöcken
            // The DESERT role forces roof type 2 whatever the style.
            roof = "DESERT".equals(g.roleName()) ? 2
                    : switch (st) {
                case ALTBAU  -> w <= 9 ? 1 : (g.chance(0.5, k, 2L) ? 1 : 0);
                case STADT   -> g.chance(0.55, k, 2L) ? 2 : (w <= 10 ? 1 : 0);
                case WOHN    -> g.chance(0.3, k, 2L) ? 2 : (g.chance(0.3, k, 3L) ? 3 : (g.chance(0.5, k, 4L) ? 0 : 1));
                case SIEDLUNG -> g.chance(0.35, k, 2L) ? 3 : (g.chance(0.6, k, 3L) ? 0 : 1);
            };
            shop = !back && (st == Style.ALTBAU && g.chance(0.5, k, 4L)
                    || st == Style.STADT && g.chance(0.65, k, 4L)
                    || st == Style.WOHN && g.chance(0.12, k, 4L));
            office = !back && !shop && st == Style.STADT && g.chance(0.6, k, 5L);
            // Geschichte und Zustand des Hauses
            tale = pickStory();
            // The thresholds split 100 values into 40/30/15/15 for conditions 0/1/2/3 in the
            // default case.
            int rot = g.rnd(100, k, 77L);
            cond = switch (tale) {
                case GEPLUENDERT -> 1;
                case BARRIKADE, BESETZT -> 2;
                case FLUCHT, OMA, FEIER -> rot < 75 ? 0 : 1;
                case QUARANTAENE, TOT -> rot < 60 ? 0 : 3;
                default -> rot < 40 ? 0 : rot < 70 ? 1 : rot < 85 ? 2 : 3;
            };
            // Rear houses never count as barred, so they do not affect the access check for the
            // front row.
            barred = cond == 2 && !back;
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
            // Stairs need at least two floors and an inner width of two runs, which is 8 blocks at
            // story 4.
            stairs = floors >= 2 && (ia1 - ia0 + 1) >= 2 * run;
            wall = V6Bauten.b(p.wall()); wall2 = V6Bauten.b(p.wall2()); base = V6Bauten.b(p.base());
            trim = V6Bauten.b(p.trim()); floorB = V6Bauten.b(p.floorBlock());
            inner = V6Bauten.b(innerWall());
        }

        private String innerWall() {
            return switch (g.rnd(5, k, 9L)) {
                case 0 -> "white_terracotta"; case 1 -> "smooth_quartz";
                case 2 -> p.floorBlock();     case 3 -> "calcite"; default -> "white_concrete";
            };
        }

        int yTop() { return story * floors; }
        int w() { return a1 - a0 + 1; }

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

        void dress() {
            new V6Deko(g, k, tale, cond).dress(a0, a1, d0, d1, floors, story,
                    roof, doorA, shop, back, row, cellar, roomBoxes, roomUses);
            V6Wandteile.wallPartsWithoutWall(g, a0 - 1, a1 + 1, d0 - 1, d1 + 1);
        }

        /** Fachwerk: senkrechte Ständer in der Außenwand über einer Öffnung werden zu liegenden Stürzen. */
        private void timberLintels() {
            if (!p.timber()) return;
            BlockState log = g.log(p.wall2(), 'y');
            // A shop's ground floor has no timber framing, matching wallBlock.
            for (int f = (shop ? 1 : 0); f < floors; f++) {
                int base = f * story;
                // Starts at base+2: base+1 is the sill beam and base+4 belongs to the ceiling
                // beam, which are already horizontal.
                for (int y = base + 2; y < base + story; y++) {
                    for (int z = d0; z <= d1; z++) for (int x = a0; x <= a1; x++) {
                        if (!(z == d0 || z == d1 || x == a0 || x == a1)) continue;
                        BlockState cur = g.get(x, y, z);
                        if (cur == null || !cur.equals(log)) continue;
                        // nur über einem Fenster, einem mit 1 markierten Block oder einem Loch
                        byte t = g.tagAt(x, y - 1, z);
                        // 4 is the WINDOW tag. A null block below counts as an opening.
                        if (t != 4 && t != 1 && g.get(x, y - 1, z) != null) continue;
                        boolean fr = z == d0 || z == d1;
                        // Front and back walls lie along a, side walls along d.
                        g.set(x, y, z, g.log(p.wall2(), fr ? 'a' : 'd'));
                    }
                }
            }
        }

        private void shell() {
            BlockState fg = V6Bauten.b(g.pick(
                    new String[]{"polished_andesite", "smooth_stone", "polished_diorite",
                            "white_terracotta", "stone_bricks"}, k, 5L));
            for (int z = d0; z <= d1; z++) for (int x = a0; x <= a1; x++) g.ground(x, z, shop ? fg : floorB);
            for (int f = 0; f < floors; f++) {
                int y0 = f * story;
                for (int y = y0 + 1; y <= y0 + story; y++) for (int z = d0; z <= d1; z++) for (int x = a0; x <= a1; x++) {
                    boolean edge = x == a0 || x == a1 || z == d0 || z == d1;
                    if (edge) g.set(x, y, z, wallBlock(x, y, z, f));
                    else if (y == y0 + story) g.set(x, y, z, floorB);  // Geschossdecke
                }
            }
        }

        private BlockState wallBlock(int x, int y, int z, int f) {
            int y0 = f * story;
            boolean corner = (x == a0 || x == a1) && (z == d0 || z == d1);
            // The lowest course is always the base block, even on timber houses.
            if (y == 1) return base;
            // Fachwerk: Ständer an den Ecken und jedem dritten Block; Schwellen und Decke als liegende Balken
            if (p.timber() && f >= (shop ? 1 : 0)) {
                // iz is the distance from the wall's start. For example, x = a0+6 on the front
                // gives 6, which makes a column.
                int iz = (z == d0 || z == d1) ? (x - a0) : (z - d0);
                boolean column = corner || iz % 3 == 0;
                char axis = (z == d0 || z == d1) ? 'a' : 'd';
                // Beams sit at the ceiling of every floor and at the sill of every floor above the
                // ground.
                boolean beam = y == y0 + story || (y == y0 + 1 && f > 0);
                if (beam) return g.log(p.wall2(), axis);
                return column ? g.log(p.wall2(), 'y') : wall;
            }
            if (corner) return p.wall2().equals(p.wall()) ? trim : wall2;  // Ecke: trim, wenn beide Wandblöcke gleich sind
            if (f > 0 && y == y0 + 1 && st != Style.SIEDLUNG) return trim;  // Geschossgesims
            if (y == yTop() && st == Style.STADT) return trim;              // Traufgesims
            return wall;
        }

        private boolean windowAt(int i, int total, int f) {
            // The corner positions 0 and total-1 never get a window.
            if (i <= 0 || i >= total - 1) return false;
            return switch (f) {
                // For total=9, the ground floor has windows at 1, 3, 5 and 7.
                case 0 -> i % 2 == 1;
                case 1 -> i % 3 != 0;
                // Upper floors have windows in pairs, at positions 1 and 2 of every four.
                default -> i % 4 == 1 || i % 4 == 2;
            };
        }

        private int pattern() { return g.rnd(3, k, 41L); }

        /** Ob im Geschoss f an der Innenposition i eine Querwand steht. */
        private boolean frontPartition(int f, int i) {
            int l = ia1 - ia0 + 1;
            if ((shop && f == 0) || (remise && f == 0)) return false;
            // An office ground floor has only the office wall, and only if the interior is large
            // enough.
            if (office && f == 0) return l >= 9 && id1 - 1 - id0 >= 4 && i == officeA() - 1;
            // Interiors shorter than 8 get no partitions.
            if (l < 8) return false;
            if (i == partitionA()) return true;
            int bathA = bathA(f);
            return bathA > 0 && i == bathA - 1;
        }

        /** Position der Büro-Zwischenwand. */
        private int officeA() {
            int a = ia1 - 3;
            if (a - 1 == doorA) a = ia1 - 2; // Querwand darf die einzige Durchgangs-Tür nicht verschließen
            return a;
        }

        private BlockState glass(int x, int y, int z) {
            // Only the ground floor (y up to 4 at story 4) of nailed houses is boarded.
            if (cond == 2 && y <= 4) {
                // Side numbers: front 2, back 0, side at a0 1, side at a1 3.
                int side = z == d0 ? 2 : z == d1 ? 0 : x == a0 ? 1 : 3;
                BlockState nail = nail(x, y, z, side);
                if (nail != null) return nail;
                BlockState barricade = V5Decor.b("horror_element_mod:" + (String) g.pick(new String[]{"barricadeoak",
                                "barricadespruce", "barricade_birch", "barricade_darkoak", "barricade_oak_bloody",
                                "barricade_spruce_bloody"}, k, x, z, 43L),
                        "facing", g.dir(side));
                // If the barricade block is unavailable, the floor block closes the opening.
                return barricade != null ? barricade : V6Bauten.b(p.floorBlock());
            }
            // Returning null leaves an opening instead of a pane: 35% of panes for condition 1,
            // 25% for condition 3.
            if (cond == 1 && g.chance(0.35, k, x, y, z, 42L)) return null;
            if (cond == 3 && g.chance(0.25, k, x, y, z, 42L)) return null;
            return V6Bauten.b(p.pane());
        }

        private final List<int[]> nailed = new ArrayList<>();
        private final String[] boardWoods = {"oak", "spruce", "birch", "dark_oak", "oak", "spruce"};
        private int[] hatch;
        private boolean hatchDone;

        /**
         * Vernagelt: setzt Fensterbretter. Zusammenhängende Bretter teilen Holzart und Blutspuren;
         * Teil und Ebene jedes Bretts richten sich nach den Nachbarn. Ein Drittel der Bretter wird blutig.
         */
        private BlockState nail(int x, int y, int z, int side) {
            // If the board block is unavailable, the caller falls back to a barricade.
            if (boards(side, "single", "single", "oak", false) == null) return null;
            nailed.removeIf(e -> e[0] == x && e[1] == y && e[2] == z);   // alten Eintrag an dieser Stelle ersetzen
            int[] cell = {x, y, z, side, 0, 0};              // x,y,z,side,woodIndex,blutig
            List<int[]> group = new ArrayList<>(); group.add(cell);
            // Collects every boarded entry connected to this cell, directly or through others.
            // contains compares arrays by identity.
            for (int j = 0; j < group.size(); j++)
                for (int[] mm : nailed)
                    if (!group.contains(mm) && holdsBoards(mm) && joined(group.get(j), mm)) group.add(mm);
            // Takes wood and blood from the first neighbour found. The loop below then forces that
            // value onto the whole group.
            if (group.size() > 1) { cell[4] = group.get(1)[4]; cell[5] = group.get(1)[5]; }   // zusammenhängende Bretter sind einheitlich
            else { cell[4] = g.rnd(boardWoods.length, k, x, y, z, 44L);
                cell[5] = g.chance(1.0 / 3.0, k, x, y, z, 45L) ? 1 : 0; }
            nailed.add(cell);
            g.set(x, y, z, boards(side, "single", "single", boardWoods[cell[4]], cell[5] == 1));
            for (int[] m : group) {
                m[4] = cell[4]; m[5] = cell[5];
                // Turns the facing direction into the sideways direction used to find left and
                // right neighbours.
                int sd = (m[3] + 3) % 4;   // seitliche Richtung zur Blickrichtung
                boolean l = boardsAt(m[0] + V6Bauten.DA[sd], m[1], m[2] + V6Bauten.DD[sd], m[3]),
                        r = boardsAt(m[0] - V6Bauten.DA[sd], m[1], m[2] - V6Bauten.DD[sd], m[3]),
                        bo = boardsAt(m[0], m[1] - 1, m[2], m[3]), t = boardsAt(m[0], m[1] + 1, m[2], m[3]);
                String part = l && r ? "middle" : r ? "left" : l ? "right" : "single";
                String level = t && bo ? "middle" : t ? "bottom" : bo ? "top" : "single";
                g.set(m[0], m[1], m[2], boards(m[3], part, level, boardWoods[m[4]], m[5] == 1));
            }
            // Returns the block as set by the group pass, with its final part and level.
            return g.get(x, y, z);
        }

        private BlockState boards(int side, String part, String level, String wood, boolean bloody) {
            return V5Decor.b("b7_cities:window_boards", "facing", g.dir(side), "part", part, "level", level,
                    "wood", wood, "bloody", String.valueOf(bloody));
        }

    }

    private final V6Bauten g;
    private final Style st;
    private final int A;
    private final int D;
    private final List<House> houses = new ArrayList<>();
    private final List<House> rear = new ArrayList<>();
}
