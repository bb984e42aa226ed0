/*
 * Hangs poster blocks on one town's block columns and records each placement in shared tallies.
 * `town` gets the single instance stored on the decor through `of`, and `run` then does the pass.
 * `run` snapshots the columns, paints plot kinds from the plan fillers and scans the columns in
 * key order, collecting five kinds of candidate spot. It places egg cards first, then fills
 * shelters, boards, fences and walls. Cards come from `peek`, which picks the least-used fitting
 * card not already hanging within 32 blocks. `commit` records each card, and `roomy` reads the
 * spatial grid that `mark` fills to keep spacing. Every write goes through `put`, so later checks
 * see the new blocks.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.compat.ModSuccession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Poster pass: deals a shuffled deck of poster cards onto fence, shelter, board,
 * wall and tree spots of a town, so that the same card never hangs twice close
 * together, plus a few hidden egg cards.
 */
final class V6Plakate {

    /**
     * Card kinds. Each value indexes `COUNT` and the tally names in `commit`, so these six values
     * must stay 0 to 5 and in this order.
     */
    static final int SHEET = 0;
    static final int TEAROFF = 1;
    static final int WIDE = 2;
    static final int TALL = 3;
    static final int MISSING = 4;
    static final int POLE_OLD = 5;
    /**
     * Variants per kind, indexed by the kind constants, so a deck card's variant runs from 0 to
     * COUNT-1. With both optional blocks present the deck holds 50*4+16+8 = 224 cards.
     */
    private static final int[] COUNT = {50, 50, 50, 50, 16, 8};

    /**
     * Spot kinds that `fits` matches cards against. `WIDE_FENCE`, `WIDE_WALL` and `TALL_WALL` only
     * come from `wide` and `tall`, and `POLE` only from `pole`.
     */
    static final int WALL = 0;
    static final int FENCE = 1;
    static final int BOARD = 2;
    static final int POLE = 3;
    static final int WIDE_WALL = 4;
    static final int WIDE_FENCE = 5;
    static final int TALL_WALL = 6;
    static final int TREE = 7;

    /**
     * Both distances are half-widths of a square window compared with strict less-than on x and z.
     * A card at x=10 blocks the same card at x=41 but not at x=42.
     */
    static final int SAME_CARD_DISTANCE = 32;
    static final int EGG_DISTANCE = 64;
    private static final int SPACING = 4;

    /**
     * Index 0 to 3 is north, east, south, west. `DELTA_X`/`DELTA_Z` give the unit step for each
     * index, so north is -z, and `facingIndex` maps a name back to its index.
     */
    private static final String[] FACING_NAMES = {"north", "east", "south", "west"};
    private static final int[] DELTA_X = {0, 1, 0, -1};
    private static final int[] DELTA_Z = {-1, 0, 1, 0};

    /**
     * Record equality makes a card usable as a map key. Egg sheets use variants 50 to 55 and egg
     * tearoffs 50 to 51, beyond the deck ranges of 0 to 49, so egg and deck cards never share a
     * key.
     */
    record Card(int kind, int variant, boolean egg) {
    }

    private final V5Decor decor;
    /**
     * Shuffled once in the constructor. Its order decides ties in `peek`, so the same seed always
     * prefers the same cards.
     */
    private final List<Card> deck = new ArrayList<>();
    /**
     * Times each card has been committed. Eggs use a missing key to mean the card has not been
     * placed yet.
     */
    private final Map<Card, Integer> uses = new HashMap<>();
    /**
     * Positions {x, y, z} where each card was committed, as read by `near`. A wide poster records
     * only its first block here.
     */
    private final Map<Card, List<int[]>> where = new HashMap<>();
    private final List<Card> eggOrder = new ArrayList<>();
    /**
     * Positions of the eggs placed so far. `eggs` stops once the list reaches `eggWant` and keeps
     * new eggs 64 blocks away from these.
     */
    private final List<int[]> eggAt = new ArrayList<>();
    /** How many eggs this town wants: one or two. */
    private final int eggWant;
    /**
     * Every marked block position. The arrays are the same ones stored in `grid`.
     */
    private final List<int[]> placed = new ArrayList<>();
    private final Random rnd;
    /**
     * Marked positions bucketed by 16-block cell, with the key holding cell x in the high 32 bits
     * and cell z in the low 32. `roomy` and `mark` must build the key the same way.
     */
    private final Map<Long, List<int[]>> grid = new HashMap<>();

    /** Column snapshot while a town pass runs; null otherwise. */
    private List<BlockState>[] cols;
    /** Classification flags, cached per state. */
    private static final Map<BlockState, Integer> FLAGS = new ConcurrentHashMap<>();
    /**
     * Flag bits from `flags`. The literals used elsewhere are 1 air, 2 full solid non-leaf block
     * (a wall), 4 prop namespace, 8 door/gate/ladder/trapdoor/sign/scaffolding, 16 this mod's own
     * wall decoration and 0x20 passable. These named bits add finer classes.
     */
    private static final int DOOR = 1 << 6;
    private static final int HOARDING = 1 << 7;
    private static final int BOARD_BLOCK = 1 << 8;
    private static final int PANE = 1 << 9;
    private static final int TRUNK = 1 << 10;
    private static final int GARAGE = 1 << 11;
    /** Namespaces (with their successor mods) whose blocks count as props. */
    private static final String[] PROP_NS = ModSuccession.withSuccessorPrefixes(
            "doomsday_decoration:", "zcraft_decorations:", "horror_element_mod:",
            "refurbished_furniture:", "mcwfurnitures:");
    /**
     * Plot kind per cell, indexed x + z * w. It is filled at the start of `run` and cleared at its
     * end, so plot lookups only work during a pass.
     */
    private String[] plotOf;

    /** One deck per V5Decor; null when the poster sheet block is unavailable. */
    static V6Plakate of(V5Decor decor) {
        // Probes for the poster sheet block. If it cannot be built, no deck is made and the whole
        // pass is skipped.
        if (V5Decor.b("b7_cities:poster_sheet", "facing", "north",
                "mount", "wall", "variant", "0") == null) {
            return null;
        }
        // Locking on the decor makes concurrent callers share one deck stored in
        // `decor.posterDeck`, so use counts and positions carry across every caller for that
        // decor.
        synchronized (decor) {
            if (decor.posterDeck == null) {
                decor.posterDeck = new V6Plakate(decor);
            }
            return decor.posterDeck;
        }
    }

    private V6Plakate(V5Decor decor) {
        this.decor = decor;
        // Probes the two optional blocks. Kinds whose block is missing are left out of the deck,
        // so `peek` can never draw them.
        boolean hasMissing = V5Decor.b("b7_cities:missing_poster",
                "facing", "north", "variant", "0") != null;
        boolean hasPole = V5Decor.b("b7_cities:pole_posters",
                "facing", "north", "variant", "0") != null;
        for (int kind = 0; kind < COUNT.length; kind++) {
            // `&&` binds tighter than `||`, so each kind is skipped only when its own block is
            // missing.
            if (kind == MISSING && !hasMissing || kind == POLE_OLD && !hasPole) {
                continue;
            }
            for (int variant = 0; variant < COUNT[kind]; variant++) {
                deck.add(new Card(kind, variant, false));
            }
        }
        // The seed is mixed so the same decor seed always gives the same shuffle. The deck shuffle
        // must come before the egg shuffle, because both draw from this `rnd`.
        rnd = new Random(decor.seed * 2685821657736338717L + 20903L);
        Collections.shuffle(deck, rnd);
        /** Egg cards: sheets 50-55 and tearoffs 50-51, in shuffled order. */
        for (int variant = 50; variant <= 55; variant++) {
            eggOrder.add(new Card(SHEET, variant, true));
        }
        eggOrder.add(new Card(TEAROFF, 50, true));
        eggOrder.add(new Card(TEAROFF, 51, true));
        Collections.shuffle(eggOrder, rnd);
        // Bit 21 of a hash of the town origin gives 0 or 1, so `eggWant` is 1 or 2 and stays fixed
        // for a given origin.
        eggWant = 1 + (int) ((decor.hash(decor.originX, decor.originZ, 0xE66L) >>> 21) & 1);
    }

    /** Which spot kinds a card may hang on. */
    static boolean fits(Card card, int spot) {
        // Two egg sheets are tied to one spot kind each: variant 54 fits only walls and variant 55
        // only trees. The other egg cards fall through to the rules for their kind, so egg
        // tearoffs fit walls, fences, boards and poles.
        if (card.egg() && card.kind() == SHEET && card.variant() == 54) {
            return spot == WALL;
        }
        if (card.egg() && card.kind() == SHEET && card.variant() == 55) {
            return spot == TREE;
        }
        return switch (card.kind()) {
            case SHEET -> spot == WALL || spot == FENCE;
            case TEAROFF -> spot == WALL || spot == FENCE || spot == BOARD || spot == POLE;
            case WIDE -> spot == WIDE_WALL || spot == WIDE_FENCE;
            case TALL -> spot == TALL_WALL;
            case MISSING -> spot == WALL;
            case POLE_OLD -> spot == POLE;
            default -> false;
        };
    }

    /**
     * Tests whether the card already hangs within `distance` on both x and z, ignoring height. A
     * card with no recorded positions is never near.
     */
    private boolean near(Card card, int x, int z, int distance) {
        List<int[]> spots = where.get(card);
        if (spots == null) {
            return false;
        }
        for (int[] spot : spots) {
            if (Math.abs(spot[0] - x) < distance && Math.abs(spot[2] - z) < distance) {
                return true;
            }
        }
        return false;
    }

    /** The least-used fitting card that does not already hang nearby; an unused one ends the search. */
    Card peek(int spot, int x, int z) {
        // Scans the deck in shuffled order and keeps a fitting card with strictly fewer uses than
        // the best so far. Ties keep the earlier card, and a card hanging within 32 blocks is
        // skipped however few uses it has. It returns null when no fitting card is clear of the
        // spot.
        Card best = null;
        int bestUses = Integer.MAX_VALUE;
        for (Card card : deck) {
            if (fits(card, spot)) {
                int used = uses.getOrDefault(card, 0);
                if (used < bestUses && !near(card, x, z, SAME_CARD_DISTANCE)) {
                    best = card;
                    bestUses = used;
                    // Zero uses is the lowest count possible, so no later card can do better.
                    if (used == 0) {
                        break;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Gives callers the same 32-block same-card test that `peek` applies.
     */
    boolean hangsNear(Card card, int x, int z) {
        return near(card, x, z, SAME_CARD_DISTANCE);
    }

    /** Records a placed card and counts it in the tallies. */
    void commit(Card card, int x, int y, int z) {
        // The card's position goes into `where`, and `mark` adds it to `grid`. From then on it
        // counts against the same card within 32 blocks and against `roomy`.
        uses.merge(card, 1, Integer::sum);
        where.computeIfAbsent(card, k -> new ArrayList<>()).add(new int[]{x, y, z});
        mark(x, y, z);
        // The kind indexes the name array, so kinds must stay 0 to 5. Egg cards are tallied under
        // one shared key whatever their kind.
        V6Bauten.FAILS.merge(card.egg() ? "plakate:egg"
                : "plakate:" + new String[]{"sheet", "tearoff", "wide", "tall",
                "missing", "pole"}[card.kind()], 1, Integer::sum);
    }

    /** True when no placed poster lies closer than `radius` horizontally and
     * 3 vertically; looked up in grid buckets of 16. */
    boolean roomy(int x, int y, int z, int radius) {
        // Visits every 16-block bucket that the square from x-radius to x+radius touches. The
        // arithmetic shift floors negative values too. With x=17 and radius 4, the range 13 to 21
        // gives buckets 0 and 1.
        for (int chunkZ = (z - radius) >> 4; chunkZ <= (z + radius) >> 4; chunkZ++) {
            for (int chunkX = (x - radius) >> 4; chunkX <= (x + radius) >> 4; chunkX++) {
                List<int[]> bucket = grid.get(((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL));
                if (bucket != null) {
                    for (int[] spot : bucket) {
                        // The horizontal test is strict and the vertical one is within 2 blocks.
                        // With radius 2, a mark two columns away does not count, but one column
                        // away does.
                        if (Math.abs(spot[0] - x) < radius && Math.abs(spot[2] - z) < radius
                                && Math.abs(spot[1] - y) < 3) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    private void mark(int x, int y, int z) {
        // One array is shared by `placed` and the grid bucket, keyed the same way `roomy` looks it
        // up.
        int[] spot = {x, y, z};
        placed.add(spot);
        grid.computeIfAbsent(((long) (x >> 4) << 32) ^ ((z >> 4) & 0xFFFFFFFFL),
                k -> new ArrayList<>()).add(spot);
    }

    /** Block state for a card at a spot; mount is wall, fence or board. */
    static BlockState state(Card card, String facing, String mount, String part) {
        // Maps a card to its block with the given properties. `part` matters only for wide and
        // tall posters, and the missing poster takes no mount. Pole cards fall to the default and
        // give null, because `pole` builds those blocks itself.
        String variant = String.valueOf(card.variant());
        return switch (card.kind()) {
            case SHEET -> V5Decor.b("b7_cities:poster_sheet",
                    "facing", facing, "mount", mount, "variant", variant);
            case TEAROFF -> V5Decor.b("b7_cities:poster_tearoff",
                    "facing", facing, "mount", mount, "variant", variant);
            case WIDE -> V5Decor.b("b7_cities:poster_wide",
                    "facing", facing, "mount", mount, "part", part, "variant", variant);
            case TALL -> V5Decor.b("b7_cities:poster_tall",
                    "facing", facing, "part", part, "variant", variant);
            case MISSING -> V5Decor.b("b7_cities:missing_poster",
                    "facing", facing, "variant", variant);
            default -> null;
        };
    }

    /** A pole card for a pole at the given position, committed when a state exists. */
    BlockState pole(int x, int z, String facing) {
        // Picks a pole-fitting card, an old pole card or a tearoff, and returns its block state.
        // Nothing is written to the columns here, and the card is recorded at height 2.
        Card card = peek(POLE, x, z);
        if (card == null) {
            return null;
        }
        BlockState state = card.kind() == POLE_OLD
                ? V5Decor.b("b7_cities:pole_posters", "facing", facing,
                "variant", String.valueOf(card.variant()))
                : V5Decor.b("b7_cities:poster_pole", "facing", facing,
                "variant", String.valueOf(card.variant()));
        if (state != null) {
            commit(card, x, 2, z);
            // A pole card is tallied twice: under its kind by `commit` and under the pole location
            // key.
            V6Bauten.FAILS.merge("plakate@pole", 1, Integer::sum);
        }
        return state;
    }

    // -- column map -------------------------------------------------------

    private BlockState at(int x, int y, int z) {
        // Heights are 1-based: height y is list index y-1. Positions outside the grid, at height 0
        // or below, or above the column top give null, which `flags` treats as air.
        if (!decor.inside(x, z) || y <= 0) {
            return null;
        }
        // The snapshot array is used while a pass runs, and the decor map otherwise. `put` keeps
        // both in step.
        List<BlockState> column = cols != null ? cols[x + z * decor.w]
                : decor.columns.get(x + z * decor.w);
        return column == null || y - 1 >= column.size() ? null : column.get(y - 1);
    }

    private static int flags(BlockState state) {
        // Null and the shared air state are air and passable without a lookup. Other states are
        // classified once and cached in a static map shared by every deck.
        if (state == null || state == V6Bauten.AIR) {
            return 1 | 0x20;
        }
        Integer hit = FLAGS.get(state);
        if (hit != null) {
            return hit;
        }
        String id = V5Decor.idOf(state);
        int f = 0;
        if (id.endsWith(":air") || id.endsWith(":cave_air")) {
            f |= 1 | 0x20;
        }
        // Leaves are excluded even when full and solid, so foliage never counts as a wall.
        if (V6Bauten.solidFull(state) && !id.contains("leaves")) {
            f |= 2;
        }
        for (String ns : PROP_NS) {
            if (id.startsWith(ns)) {
                f |= 4;
            }
        }
        if (id.endsWith("_door") || id.endsWith("_gate") || id.contains("ladder")
                || id.endsWith("_trapdoor") || id.endsWith("_sign") || id.contains("scaffolding")) {
            f |= 8;
        }
        if (id.startsWith("b7_cities:") && (id.contains("poster") || id.contains("graffiti")
                || id.contains("note") || id.contains("drawing") || id.contains("calendar")
                || id.contains("photo"))) {
            f |= 16;
        }
        // Air is already passable, so the passable-id test runs only for non-air blocks.
        if ((f & 1) == 0 && V6Deko.passableId(id)) {
            f |= 0x20;
        }
        // Trapdoors also end in "_door", so they are excluded here. They still carry the busy bit
        // 8 set above.
        if (id.endsWith("_door") && !id.endsWith("_trapdoor")) {
            f |= DOOR;
        }
        if (id.equals("b7_cities:construction_fence")) {
            f |= HOARDING;
        }
        if (id.equals("b7_cities:notice_board")) {
            f |= BOARD_BLOCK;
        }
        if (id.contains("glass_pane")) {
            f |= PANE;
        }
        // Only upright logs count as trunks. A log lying along x or z does not.
        if (id.endsWith("_log") && "y".equals(prop(state, "axis"))) {
            f |= TRUNK;
        }
        if (id.contains(":garage_") && id.endsWith("_door")) {
            f |= GARAGE;
        }
        FLAGS.put(state, f);
        return f;
    }

    private static boolean isAir(BlockState state) {
        return (flags(state) & 1) != 0;
    }

    private int flagsAt(int x, int y, int z) {
        return flags(at(x, y, z));
    }

    private boolean air(int x, int y, int z) {
        return decor.inside(x, z) && isAir(at(x, y, z));
    }

    private void put(int x, int y, int z, BlockState state) {
        // Builds a new list rather than changing the old one, pads with nulls up to height y, then
        // writes index y-1. For example, a column of size 2 with y=4 gains two nulls and index 3
        // takes the state. y must be at least 1.
        int key = x + z * decor.w;
        List<BlockState> old = decor.columns.get(key);
        List<BlockState> column = old == null ? new ArrayList<>() : new ArrayList<>(old);
        while (column.size() < y) {
            column.add(null);
        }
        column.set(y - 1, state);
        // Storing the new list in both the decor map and the snapshot lets later `at` lookups in
        // this pass see the poster.
        decor.columns.put(key, column);
        if (cols != null) {
            cols[key] = column;
        }
    }

    private static String id(BlockState state) {
        return state == null ? "" : V5Decor.idOf(state);
    }

    private static String prop(BlockState state, String name) {
        if (state == null) {
            return null;
        }
        Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
        if (property == null) {
            return null;
        }
        Comparable<?> value = state.getValue(property);
        // Enum-like values give their serialized name, and anything else its lowercased text. For
        // example, a boolean true gives "true". It returns null when the block has no such
        // property.
        return value instanceof StringRepresentable sr ? sr.getSerializedName()
                : String.valueOf(value).toLowerCase(Locale.ROOT);
    }

    /**
     * Returns -1 for any name that is not one of the four horizontal facings.
     */
    private static int facingIndex(String facing) {
        for (int i = 0; i < 4; i++) {
            if (FACING_NAMES[i].equals(facing)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean wallBlock(BlockState state) {
        return state != null && (flags(state) & 2) != 0;
    }

    private boolean wall(int x, int y, int z) {
        return wallBlock(at(x, y, z));
    }

    /** Six blocks of air above: no posters under eaves or in porches. */
    private boolean outdoor(int x, int y, int z) {
        // A column that ends below y+6 still passes, because heights above its top read as null,
        // which counts as air.
        for (int dy = 1; dy <= 6; dy++) {
            if (!isAir(at(x, y + dy, z))) {
                return false;
            }
        }
        return true;
    }

    /** A door, gate, ladder, trapdoor, sign or scaffolding beside the spot,
     * at its height or one below. */
    private boolean busyBeside(int x, int y, int z) {
        // Checks the four neighbours at the spot's height and one below. The busy bit 8 also
        // covers trapdoors and signs, not only doors.
        for (int dir = 0; dir < 4; dir++) {
            for (int dy = y - 1; dy <= y; dy++) {
                if ((flagsAt(x + DELTA_X[dir], dy, z + DELTA_Z[dir]) & 8) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True on the lowest level or when the block below the spot is passable. */
    private boolean standing(int x, int y, int z) {
        // Heights above the column top read as null, which is passable, so only a non-passable
        // block directly below fails. A spot at height 1 always passes.
        return y - 1 <= 0 || (flagsAt(x, y - 1, z) & 0x20) != 0;
    }

    private boolean crowded(int x, int y, int z) {
        // Any block of this mod's own poster or drawing family in the 3x3x3 cube around the spot
        // counts as crowded. Already placed posters are therefore seen through the columns as well
        // as through `roomy`.
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = y - 1; dy <= y + 1; dy++) {
                    if ((flagsAt(x + dx, dy, z + dz) & 16) != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isProp(BlockState state) {
        return state != null && (flags(state) & 4) != 0;
    }

    /** False when a prop block within three blocks gets in the way of the spot. */
    private boolean propClear(int x, int y, int z) {
        // Scans a 7x7 area from two blocks below the spot to one above, not going below height 1.
        // Each prop block found is tested against the spot with `blocks`.
        for (int dz = z - 3; dz <= z + 3; dz++) {
            for (int dx = x - 3; dx <= x + 3; dx++) {
                if (!decor.inside(dx, dz)) {
                    continue;
                }
                List<BlockState> column = cols != null ? cols[dx + dz * decor.w]
                        : decor.columns.get(dx + dz * decor.w);
                // A cell without a column holds no blocks. `at` would return null there anyway, so
                // skipping it only saves the height loop.
                if (column == null) {
                    continue;
                }
                for (int dy = Math.max(1, y - 2); dy <= y + 1; dy++) {
                    BlockState state = at(dx, dy, dz);
                    if (isProp(state) && blocks(state, dx, dy, dz, x, y, z)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /** Whether a prop's collision box, turned to its facing, overlaps the spot
     * block, or its front strip reaches the spot at mid height. */
    private static boolean blocks(BlockState state, int bx, int by, int bz,
                                  int wx, int wy, int wz) {
        // Coordinates are in sixteenths of a block. `box` holds x0, z0, x1, z1 and the height, and
        // an unknown facing is read as north, so no turn is applied.
        String id = V5Decor.idOf(state);
        double[] box = V6Bauten.box(id);
        String facing = V5Decor.facingOf(state);
        int turn = Math.max(0, facingIndex(facing == null ? "north" : facing));
        double x0 = box[0], z0 = box[1], x1 = box[2], z1 = box[3];
        for (int i = 0; i < turn; i++) {
            // Each pass turns the box a quarter turn about the block centre: (x, z) becomes (16-z,
            // x). With turn 1, a strip at x 0..16, z 0..4 becomes x 12..16, z 0..16.
            double nx0 = 16 - z1, nx1 = 16 - z0;
            double nz0 = x0, nz1 = x1;
            x0 = nx0;
            x1 = nx1;
            z0 = nz0;
            z1 = nz1;
        }
        // For raised ids the box's lower edge is set one block below the prop block.
        double ceiling = V5Decor.raised(id) ? -16 : 0;
        double height = box[4];
        // These are the offsets of the spot block relative to the prop block, in sixteenths.
        double dx = 16 * (wx - bx), dz = 16 * (wz - bz), dy = 16 * (wy - by);
        // The prop box is shrunk by 0.6 on each face and must overlap the spot cube by more than
        // 1.2 along all three axes. If the prop is in the spot's own cell with a full-width box, x
        // overlaps by min(15.4,16) - max(0.6,0) = 14.8.
        double ox = Math.min(x1 - 0.6, dx + 16) - Math.max(x0 + 0.6, dx);
        double oy = Math.min(height - 0.6, dy + 16) - Math.max(ceiling + 0.6, dy);
        double oz = Math.min(z1 - 0.6, dz + 16) - Math.max(z0 + 0.6, dz);
        if (ox > 1.2 && oy > 1.2 && oz > 1.2) {
            return true;
        }
        if (facing == null) {
            return false;
        }
        /** The 12-deep strip in front of the prop, between a quarter and four
         * fifths of its height. */
        int facingTurn = V5Decor.facingTurn(id);
        // `frontTurn` picks which side of the turned box is the front. Cases 0 to 3 put the strip
        // toward -z, +x, +z and -x, each inset by 2 along the side it runs on.
        int frontTurn = Math.floorMod(turn - facingTurn, 4);
        double mid = Math.min(height - ceiling, 20);
        // `mid` is capped at 20. A box 16 high with its lower edge at 0 gives a band from 4 to
        // 12.8, so a spot one block up (dy=16) is outside it, and a spot at the prop's level is
        // inside.
        if (dy + 16 < ceiling + mid * 0.25 || dy > ceiling + mid * 0.8) {
            return false;
        }
        double nx0 = 0, nx1 = 0, nz0 = 0, nz1 = 0;
        switch (frontTurn) {
            case 0 -> {
                nx0 = x0 + 2;
                nx1 = x1 - 2;
                nz0 = z0 - 12;
                nz1 = z0;
            }
            case 1 -> {
                nx0 = x1;
                nx1 = x1 + 12;
                nz0 = z0 + 2;
                nz1 = z1 - 2;
            }
            case 2 -> {
                nx0 = x0 + 2;
                nx1 = x1 - 2;
                nz0 = z1;
                nz1 = z1 + 12;
            }
            default -> {
                nx0 = x0 - 12;
                nx1 = x0;
                nz0 = z0 + 2;
                nz1 = z1 - 2;
            }
        }
        // The `>=` tests make touching edges count. A spot directly on the -z side of a prop whose
        // box starts at z0=0, with front case 0, touches the strip and is blocked.
        return Math.min(nx1, dx + 16) >= Math.max(nx0, dx)
                && Math.min(nz1, dz + 16) >= Math.max(nz0, dz);
    }

    // -- plot map ---------------------------------------------------------

    private String plot(int x, int z) {
        // Outside the grid there is no plot, and the result is null.
        return decor.inside(x, z) ? plotOf[x + z * decor.w] : null;
    }

    private boolean marketSquare(int x, int z) {
        String kind = plot(x, z);
        // Plots of kind "markt" count, and so do plaza cells unless their plot is "bushalt". `&&`
        // binds before `||`.
        return "markt".equals(kind)
                || decor.raster.plaza[x + z * decor.w] && !"bushalt".equals(kind);
    }

    // -- pass -------------------------------------------------------------

    static void town(V5Decor decor) {
        // Adds the elapsed time in microseconds to the "plakate-us" tally. The system property
        // "plakate.debug" also prints milliseconds and the egg target to stderr.
        long t0 = System.nanoTime();
        V6Plakate plakate = of(decor);
        if (plakate == null) {
            return;
        }
        plakate.run();
        V6Bauten.FAILS.merge("plakate-us", (int) ((System.nanoTime() - t0) / 1000), Integer::sum);
        if (Boolean.getBoolean("plakate.debug")) {
            System.err.println("plakate town pass ms=" + (System.nanoTime() - t0) / 1_000_000.0
                    + " eggs wanted " + plakate.eggWant);
        }
    }

    private void run() {
        // The snapshot array holds the same list objects as `decor.columns`, indexed x + z * w.
        // `put` later replaces a cell's list in both places together.
        cols = new List[decor.w * decor.h];
        for (Map.Entry<Integer, List<BlockState>> e : decor.columns.entrySet()) {
            cols[e.getKey()] = e.getValue();
        }
        plotOf = new String[decor.w * decor.h];
        for (V5TownPlan.Filler filler : decor.plan.fillers()) {
            // Each filler is clipped to the grid. Where fillers overlap, the later one in the plan
            // wins.
            for (int z = Math.max(0, filler.z0()); z < Math.min(decor.h, filler.z0() + filler.h()); z++) {
                for (int x = Math.max(0, filler.x0()); x < Math.min(decor.w, filler.x0() + filler.w()); x++) {
                    plotOf[x + z * decor.w] = filler.kind();
                }
            }
        }

        /** Scan the columns in key order and collect the spots per kind. */
        List<Spot> fences = new ArrayList<>();
        List<Spot> shelters = new ArrayList<>();
        List<Spot> boards = new ArrayList<>();
        List<Spot> walls = new ArrayList<>();
        List<Spot> trees = new ArrayList<>();
        List<Integer> keys = new ArrayList<>(decor.columns.keySet());
        // Sorting fixes the scan order to ascending key, row by row along z, so spot lists and
        // placements repeat for the same input.
        Collections.sort(keys);
        for (int key : keys) {
            int x = key % decor.w;
            int z = key / decor.w;
            List<BlockState> column = decor.columns.get(key);
            if (column == null || column.isEmpty()) {
                continue;
            }
            // Index 0 is height 1. A hoarding or notice board sits at this height, and panes,
            // walls and trunks are also checked at height 2.
            int l1 = flags(column.get(0));
            if ((l1 & HOARDING) != 0) {
                fenceSpots(x, z, column, fences);
            } else if ((l1 & BOARD_BLOCK) != 0) {
                boardSpot(x, z, column.get(0), boards);
            }
            if (column.size() < 2) {
                continue;
            }
            int l2 = flags(column.get(1));
            if ((l2 & PANE) != 0 && "bushalt".equals(plot(x, z))) {
                shelterSpots(x, z, shelters);
            }
            if ((l2 & 2) != 0 && (l1 & 2) != 0) {
                wallSpots(x, z, walls);
            }
            if ((l2 & TRUNK) != 0) {
                treeSpots(x, z, trees);
            }
        }

        // Eggs are placed first, so they get first pick of the spots. Every later placement must
        // then pass `roomy` or `crowded` against them.
        eggs(fences, shelters, boards, walls, trees);
        placeShelters(shelters);
        placeBoards(boards);
        placeFences(fences);
        placeWalls(walls);
        // The snapshot and plot map are dropped once the pass ends. `at` then reads
        // `decor.columns` directly, and plot lookups no longer work.
        cols = null;
        plotOf = null;
    }

    /** A candidate spot of one of the five kinds. */
    private record Spot(int type, int x, int y, int z, int facing, int x2, int y2, int z2,
                        String where) {
    }

    /** Air at the spot, off the road and away from gates. */
    private boolean reachable(int x, int y, int z) {
        // `air` checks the bounds first, and `&&` stops before the road array is indexed outside
        // the grid.
        return air(x, y, z) && !decor.raster.road[x + z * decor.w]
                && !decor.nearGate(x, z);
    }

    private void fenceSpots(int x, int z, List<BlockState> column, List<Spot> out) {
        // A fence spot needs hoarding at heights 1 and 2. Both spots sit at height 2 on the two
        // sides across the hoarding's axis: north and south for axis x, east and west otherwise.
        if (column.size() < 2 || (flags(column.get(1)) & HOARDING) == 0) {
            return;
        }
        int[] facings = "x".equals(prop(column.get(0), "axis")) ? new int[]{0, 2} : new int[]{1, 3};
        String kind = plot(x, z);
        for (int dir : facings) {
            int x1 = x + DELTA_X[dir];
            int z1 = z + DELTA_Z[dir];
            if (!reachable(x1, 2, z1) || !standing(x1, 2, z1)) {
                continue;
            }
            /** Only the side that leaves the fence's own plot, not fenced in,
             * and never from public ground onto private ground. */
            String other = plot(x1, z1);
            // This compares plot kind strings, so a neighbouring plot of the same kind is also
            // skipped. A fence with no plot never matches.
            if (kind != null && kind.equals(other)) {
                continue;
            }
            // `&&` binds first: the side is skipped when fenced in, or when the cell behind the
            // fence is public and the front cell is not.
            if (fencedIn(x1, z1, dir) || publicCell(x - DELTA_X[dir], z - DELTA_Z[dir])
                    && !publicCell(x1, z1)) {
                continue;
            }
            out.add(new Spot(FENCE, x1, 2, z1, dir, 0, 0, 0, "fence"));
        }
    }

    /** A walk, road or plaza cell. */
    private boolean publicCell(int x, int z) {
        // Cells outside the grid are never public.
        if (!decor.inside(x, z)) {
            return false;
        }
        int idx = x + z * decor.w;
        return decor.raster.walk[idx] || decor.raster.road[idx] || decor.raster.plaza[idx];
    }

    /** Hoardings within 16 blocks on two or more of three sides: a fenced yard. */
    private boolean fencedIn(int x, int z, int skip) {
        // Looks up to 16 steps outward (the `skip` direction) and to both sides, stopping at the
        // grid edge. It counts at most one hoarding per direction at height 1. A hoarding 5 blocks
        // ahead plus one 10 blocks to a side makes 2, so the cell is fenced in.
        int found = 0;
        for (int dir : new int[]{skip, (skip + 1) % 4, (skip + 3) % 4}) {
            for (int step = 1; step <= 16; step++) {
                int cx = x + DELTA_X[dir] * step;
                int cz = z + DELTA_Z[dir] * step;
                if (!decor.inside(cx, cz)) {
                    break;
                }
                if ((flagsAt(cx, 1, cz) & HOARDING) != 0) {
                    found++;
                    break;
                }
            }
        }
        return found >= 2;
    }

    private void boardSpot(int x, int z, BlockState boardState, List<Spot> out) {
        // The spot is the cell in front of the board at height 1, the board's own level. A board
        // with no facing gives nothing.
        String facing = V5Decor.facingOf(boardState);
        int dir = facing == null ? -1 : facingIndex(facing);
        if (dir < 0) {
            return;
        }
        int x1 = x + DELTA_X[dir];
        int z1 = z + DELTA_Z[dir];
        if (!reachable(x1, 1, z1)) {
            return;
        }
        String kind = plot(x, z);
        // Boards in camp plot kinds are labelled "camp_board", which makes them egg candidates.
        boolean camp = kind != null && (kind.equals("notlager") || kind.equals("zeltplatz")
                || kind.equals("wagenburg"));
        out.add(new Spot(BOARD, x1, 1, z1, dir, 0, 0, 0, camp ? "camp_board" : "board"));
    }

    private void shelterSpots(int x, int z, List<Spot> out) {
        // `back` needs a non-air block on either side of the pane across the spot direction. The
        // roof test skips the spot when heights 3 and 4 above it are both air.
        for (int dir = 0; dir < 4; dir++) {
            int x1 = x + DELTA_X[dir];
            int z1 = z + DELTA_Z[dir];
            if (!decor.inside(x1, z1) || !air(x1, 2, z1)
                    || decor.raster.road[x1 + z1 * decor.w]) {
                continue;
            }
            /** the pane continues on at least one side */
            boolean back = !isAir(at(x + DELTA_X[(dir + 1) % 4], 2, z + DELTA_Z[(dir + 1) % 4]))
                    || !isAir(at(x - DELTA_X[(dir + 1) % 4], 2, z - DELTA_Z[(dir + 1) % 4]));
            /** something overhead: the shelter roof */
            if (isAir(at(x1, 4, z1)) && isAir(at(x1, 3, z1))
                    || !standing(x1, 2, z1)) {
                continue;
            }
            if (back) {
                out.add(new Spot(FENCE, x1, 2, z1, dir, 0, 0, 0, "shelter"));
            }
        }
    }

    private void wallSpots(int x, int z, List<Spot> out) {
        /** A wall block at both heights. */
        if (!wall(x, 2, z) || !wall(x, 1, z)) {
            return;
        }
        for (int dir = 0; dir < 4; dir++) {
            int x1 = x + DELTA_X[dir];
            int z1 = z + DELTA_Z[dir];
            // A wall spot must be air at height 2, with six clear blocks above, off the road, with
            // a passable block or nothing below it and no busy block beside it.
            if (!air(x1, 2, z1) || !outdoor(x1, 2, z1)
                    || !reachable(x1, 2, z1) || !standing(x1, 2, z1)
                    || busyBeside(x1, 2, z1)) {
                continue;
            }
            // The garage label takes priority over the door label. The label chooses the roll odds
            // in `placeWalls` and whether the spot can take an egg.
            out.add(new Spot(WALL, x1, 2, z1, dir, 0, 0, 0,
                    garageBeside(x, z) ? "garage" : doorNear(x1, 2, z1) ? "door" : "wall"));
        }
    }

    /** A garage door one or two blocks up beside the wall block. */
    private boolean garageBeside(int x, int z) {
        // Checks the wall block's four neighbours at heights 1 and 2 for the garage door bit.
        for (int dir = 0; dir < 4; dir++) {
            for (int dy = 1; dy <= 2; dy++) {
                if ((flagsAt(x + DELTA_X[dir], dy, z + DELTA_Z[dir]) & GARAGE) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean doorNear(int x, int y, int z) {
        // Searches a 5x5 area one block below the spot. The DOOR bit leaves out trapdoors.
        for (int dz = -2; dz <= 2; dz++) {
            for (int dx = -2; dx <= 2; dx++) {
                if ((flagsAt(x + dx, y - 1, z + dz) & DOOR) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A walk or plaza cell within `radius`. */
    private boolean nearWalk(int x, int z, int radius) {
        // A square search of side 2*radius+1, ignoring cells outside the grid.
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int cx = x + dx, cz = z + dz;
                if (decor.inside(cx, cz) && (decor.raster.walk[cx + cz * decor.w]
                        || decor.raster.plaza[cx + cz * decor.w])) {
                    return true;
                }
            }
        }
        return false;
    }

    private void treeSpots(int x, int z, List<Spot> out) {
        // The trunk must reach height 1 as well as 2. Lot cells, cells near the edge and trunks
        // with no walk or plaza within 6 are skipped.
        if (decor.lot[x + z * decor.w] || decor.nearEdge(x, z)
                || (flagsAt(x, 1, z) & TRUNK) == 0 || !nearWalk(x, z, 6)) {
            return;
        }
        for (int dir = 0; dir < 4; dir++) {
            int x1 = x + DELTA_X[dir];
            int z1 = z + DELTA_Z[dir];
            // The cell below the spot must be actual air, a stricter test than `standing`, which
            // also accepts other passable blocks.
            if (reachable(x1, 2, z1) && standing(x1, 2, z1) && isAir(at(x1, 1, z1))) {
                out.add(new Spot(TREE, x1, 2, z1, dir, 0, 0, 0, "tree"));
            }
        }
    }

    // -- placement --------------------------------------------------------

    /** One single at a spot, card drawn for the spot kind unless one is given. */
    private boolean single(Spot spot, String mount, Card forced) {
        // Any failure returns false before anything is written, so a caller can try another shape
        // at the same spot.
        if (!air(spot.x(), spot.y(), spot.z())
                || crowded(spot.x(), spot.y(), spot.z())
                || !propClear(spot.x(), spot.y(), spot.z())) {
            return false;
        }
        // The mount string chooses the spot kind: "board" and "fence" map directly, and shelter
        // spots arrive as "fence". Any other mount gives TREE for tree spots and WALL otherwise.
        int spotKind = mount.equals("board") ? BOARD
                : mount.equals("fence") ? FENCE : spot.type() == TREE ? TREE : WALL;
        // A given card bypasses `peek` and its 32-block same-card test, and `fits` is not
        // rechecked here.
        Card card = forced != null ? forced : peek(spotKind, spot.x(), spot.z());
        if (card == null) {
            return false;
        }
        BlockState state = state(card, FACING_NAMES[spot.facing()],
                card.kind() == MISSING ? null : mount, null);
        if (state == null) {
            return false;
        }
        // The block is written before `commit`, so the next spot's `crowded` check sees it through
        // the columns.
        put(spot.x(), spot.y(), spot.z(), state);
        commit(card, spot.x(), spot.y(), spot.z());
        V6Bauten.FAILS.merge("plakate@" + spot.where(), 1, Integer::sum);
        return true;
    }

    /** A two-block poster: the spot and a partner block beside it. False on
     * geometry or card trouble, before anything is placed. */
    private boolean wide(Spot spot, String mount, boolean fencePair) {
        /** The partner is on the left of the facing. */
        int left = (spot.facing() + 3) % 4;
        // Index (facing+3)%4 steps once backward through north, east, south, west. For facing
        // north (0) the partner lies west (3). `wx`,`wz` is the block behind the partner.
        int x1 = spot.x() + DELTA_X[left];
        int z1 = spot.z() + DELTA_Z[left];
        int wx = x1 - DELTA_X[spot.facing()];
        int wz = z1 - DELTA_Z[spot.facing()];
        /** behind the partner: hoarding or pane for a fence pair, wall at two heights otherwise */
        if (fencePair ? (flagsAt(wx, spot.y(), wz) & (HOARDING | PANE)) == 0 : !wall(wx, spot.y(), wz)
                || !fencePair && !wall(wx, spot.y() - 1, wz)) {
            return false;
        }
        // The partner must be reachable, have support, be uncrowded and have no props in the way.
        // The spot itself only needs air, uncrowded space and no props, since the scan already
        // checked the rest.
        if (!reachable(x1, spot.y(), z1) || !standing(x1, spot.y(), z1)
                || crowded(x1, spot.y(), z1) || crowded(spot.x(), spot.y(), spot.z())
                || !propClear(spot.x(), spot.y(), spot.z()) || !propClear(x1, spot.y(), z1)
                || !air(spot.x(), spot.y(), spot.z())) {
            return false;
        }
        if (!fencePair && (!outdoor(x1, spot.y(), z1) || busyBeside(x1, spot.y(), z1))) {
            return false;
        }
        Card card = peek(fencePair ? WIDE_FENCE : WIDE_WALL, spot.x(), spot.z());
        if (card == null) {
            return false;
        }
        // The spot gets part "left" and the partner part "right". Both states must exist before
        // either is written.
        BlockState right = state(card, FACING_NAMES[spot.facing()], mount, "left");
        BlockState rightOfPair = state(card, FACING_NAMES[spot.facing()], mount, "right");
        if (right == null || rightOfPair == null) {
            return false;
        }
        put(spot.x(), spot.y(), spot.z(), right);
        put(x1, spot.y(), z1, rightOfPair);
        // Only the spot goes into `where` for the same-card check, but both blocks are marked so
        // `roomy` sees the pair.
        commit(card, spot.x(), spot.y(), spot.z());
        V6Bauten.FAILS.merge("plakate@" + spot.where() + "-wide", 1, Integer::sum);
        mark(x1, spot.y(), z1);
        return true;
    }

    private boolean tall(Spot spot) {
        /** Needs the wall to go on behind the block above, with air there. */
        int up = spot.y() + 1;
        // Needs a wall behind the block above, air at both heights, no crowding and no props in
        // the way at either height.
        if (!wall(spot.x() - DELTA_X[spot.facing()], up, spot.z() - DELTA_Z[spot.facing()])
                || !air(spot.x(), up, spot.z()) || !air(spot.x(), spot.y(), spot.z())
                || crowded(spot.x(), up, spot.z()) || crowded(spot.x(), spot.y(), spot.z())
                || !propClear(spot.x(), spot.y(), spot.z()) || !propClear(spot.x(), up, spot.z())) {
            return false;
        }
        Card card = peek(TALL_WALL, spot.x(), spot.z());
        if (card == null) {
            return false;
        }
        BlockState bottom = state(card, FACING_NAMES[spot.facing()], null, "lower");
        BlockState top = state(card, FACING_NAMES[spot.facing()], null, "upper");
        if (bottom == null || top == null) {
            return false;
        }
        put(spot.x(), spot.y(), spot.z(), bottom);
        put(spot.x(), up, spot.z(), top);
        // Only the lower block is committed and marked. `roomy`'s 2-block vertical window still
        // reaches the upper one from any height near it.
        commit(card, spot.x(), spot.y(), spot.z());
        V6Bauten.FAILS.merge("plakate@" + spot.where() + "-tall", 1, Integer::sum);
        return true;
    }

    // -- the roll ---------------------------------------------------------

    private long h(int x, int z, int salt) {
        // Hashes world coordinates (origin plus local), offset by 40704 plus the salt, so each
        // roll depends only on world position and salt.
        return decor.hash(decor.originX + x, decor.originZ + z, 40704 + salt);
    }

    private boolean chance(int x, int z, int salt, double p) {
        // The unsigned shift keeps the value non-negative before the modulo. With p = 0.22,
        // results 0 to 2199 of 0 to 9999 pass, about 22 %.
        return (h(x, z, salt) >>> 11) % 10_000 < p * 10_000.0;
    }

    /** Bus shelters: at most two per 12-block cell, the first may be a wide pair. */
    private void placeShelters(List<Spot> spots) {
        // Counts successful placements per 12x12 cell, keyed by integer-divided coordinates.
        // `have` only rises when a wide or single poster is actually placed.
        Map<String, Integer> placed = new HashMap<>();
        for (Spot spot : spots) {
            String key = spot.x() / 12 + ":" + spot.z() / 12;
            int have = placed.getOrDefault(key, 0);
            if (have >= 2 || !roomy(spot.x(), spot.y(), spot.z(), 2)) {
                continue;
            }
            boolean done = false;
            if (have == 0 && chance(spot.x(), spot.z(), 1, 0.5)) {
                done = wide(spot, "fence", true);
            }
            // The first shelter poster of a cell falls back to a single with 90 % odds, and the
            // second with 40 %.
            if (!done && chance(spot.x(), spot.z(), 2, have == 0 ? 0.9 : 0.4)) {
                done = single(spot, "fence", null);
            }
            if (done) {
                placed.put(key, have + 1);
            }
        }
    }

    /**
     * Boards are rolled at 60 % with no `roomy` check. `single` still rejects a crowded spot.
     */
    private void placeBoards(List<Spot> spots) {
        for (Spot spot : spots) {
            if (chance(spot.x(), spot.z(), 3, 0.6)) {
                single(spot, "board", null);
            }
        }
    }

    /** Hoardings, ordered by facing then position; sometimes a wide pair,
     * otherwise a single. */
    private void placeFences(List<Spot> spots) {
        // The sort reorders the caller's list in place. The fence list was already used by `eggs`,
        // so only the order of placement here changes.
        spots.sort(Comparator.comparingInt(Spot::facing)
                .thenComparingInt(Spot::z).thenComparingInt(Spot::x));
        for (Spot spot : spots) {
            if (!chance(spot.x(), spot.z(), 4, 0.22) || !roomy(spot.x(), spot.y(), spot.z(), 2)) {
                continue;
            }
            // A wide pair is tried only when the 40 % roll passes. Either a failed roll or a
            // failed pair falls through to a single.
            if (!chance(spot.x(), spot.z(), 5, 0.4) || !wide(spot, "fence", true)) {
                single(spot, "fence", null);
            }
        }
    }

    /** Facades: rare, more often by doors and garages. */
    private void placeWalls(List<Spot> spots) {
        // Rolls use salt 6 plus the facing, so the four sides of one wall column roll on their
        // own. The `roomy` radius here is 4, against 2 for fences and shelters.
        for (Spot spot : spots) {
            double chance;
            switch (spot.where()) {
                case "door" -> chance = 0.06;
                case "garage" -> chance = 0.3;
                default -> chance = 0.035;
            }
            if (!chance(spot.x(), spot.z(), 6 + spot.facing(), chance)
                    || !roomy(spot.x(), spot.y(), spot.z(), 4)) {
                continue;
            }
            /** 22 % try a wide poster, 18 % a tall one; what does not fit
             * falls back to a single. */
            int big = (int) ((h(spot.x(), spot.z(), 11) >>> 13) % 100);
            boolean done = big < 22 ? wide(spot, "wall", false)
                    : big < 40 && tall(spot);
            if (done) {
                continue;
            }
            single(spot, "wall", null);
        }
    }

    /**
     * Collects shelters, fences, camp boards, wall spots by a door or in or behind a playground
     * plot, and trees, then drops any on the market square. The rest are tried in hash order.
     */
    private void eggs(List<Spot> fences, List<Spot> shelters, List<Spot> boards,
                      List<Spot> walls, List<Spot> trees) {
        /** Egg candidates: shelters, fences, camp boards, walls by doors or
         * playgrounds, and trees - never on the market square. */
        List<Spot> order = new ArrayList<>();
        order.addAll(shelters);
        order.addAll(fences);
        for (Spot spot : boards) {
            if (spot.where().equals("camp_board")) {
                order.add(spot);
            }
        }
        for (Spot spot : walls) {
            String kind = plot(spot.x(), spot.z());
            if (spot.where().equals("door") || "spielplatz".equals(kind)
                    || "spielplatz".equals(plot(spot.x() - DELTA_X[spot.facing()],
                    spot.z() - DELTA_Z[spot.facing()]))) {
                order.add(spot);
            }
        }
        order.addAll(trees);
        order.removeIf(spot -> marketSquare(spot.x(), spot.z()));
        /** Candidates in hash order. */
        order.sort(Comparator.comparingLong(spot -> h(spot.x(), spot.z(), 77 + spot.facing())));
        for (Spot spot : order) {
            // Ends once the target of one or two eggs is met.
            if (eggAt.size() >= eggWant) {
                break;
            }
            boolean apart = true;
            for (int[] at : eggAt) {
                if (Math.abs(at[0] - spot.x()) < EGG_DISTANCE
                        && Math.abs(at[2] - spot.z()) < EGG_DISTANCE) {
                    apart = false;
                }
            }
            // An egg must be 64 or more blocks from every egg placed before it on x or z, and
            // clear of marks within radius 3.
            if (!apart || !roomy(spot.x(), spot.y(), spot.z(), 3)) {
                continue;
            }
            // Shelter spots have type FENCE and so take the fence mount. Tree and wall spots take
            // the wall mount, which `single` then maps to TREE or WALL.
            String mount = spot.type() == FENCE ? "fence"
                    : spot.type() == BOARD ? "board" : "wall";
            /** the first unused egg card that fits the spot gets one try */
            for (Card card : eggOrder) {
                // A card joins `uses` only after a successful commit, so a card that fails here
                // can be tried again at a later spot. Tree spots can take only sheet 55.
                if (!uses.containsKey(card) && fits(card, spot.type() == TREE ? TREE : spot.type())) {
                    if (single(spot, mount, card)) {
                        eggAt.add(new int[]{spot.x(), spot.y(), spot.z()});
                        V6Bauten.FAILS.merge("plakate:egg@" + spot.where(), 1, Integer::sum);
                    }
                    // Only the first unused fitting card is tried at each spot, whether or not it
                    // was placed.
                    break;
                }
            }
        }
    }
}
