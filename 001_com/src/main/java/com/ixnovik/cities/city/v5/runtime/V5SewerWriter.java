/*
 * Plans a two-level sewer under a town plan and writes it into world-generation chunks. All
 * planning happens in the constructor. planUpper carves the upper level from the network's
 * channels, rooms, corridors and secret rooms, then adds side rooms, halls, walls, machines,
 * furniture and litter. planLower lays a grid of passages and rooms one level lower, joins the two
 * levels with ladders and stairs, and furnishes the lower level the same way. Each Level keeps
 * per-cell grids (kind, style, ceiling height, channel flag) and a column of prop block states per
 * cell, plus sets marking cells that are kept clear, reserved by footprints, or removable as soft
 * features. writeCurrentChunk is then called once per chunk: it renders columns through designed,
 * writes only where allowed permits, and adds ladders, shaft trapdoors and stair columns.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.v5.V5Geometry;
import com.ixnovik.cities.city.v5.V5Sewer;
import com.ixnovik.cities.city.v5.V5TownPlan;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.world.level.block.state.BlockState;
import java.util.Random;
import java.util.ArrayDeque;
import java.util.Collections;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CarpetBlock;
import java.util.LinkedHashSet;
import static com.ixnovik.cities.city.v5.runtime.V5Decor.mc;
import com.ixnovik.cities.city.materialization.v4.DtcV4MaterializationSessions;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import com.ixnovik.cities.city.v5.V5Geometry.P;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.LiquidBlockContainer;

/**
 * All random choices come from hash over the mixed seed or from Random instances seeded from it,
 * so planning does not depend on world state. Only writeCurrentChunk and its helpers read the
 * world.
 */
public final class V5SewerWriter {
    /**
     * The upper floor lies this many blocks below groundY. With groundY 64 the upper floor block
     * is at y 52 and its first open layer at 53.
     */
    public static final int UPPER_DEPTH = 12;
    /**
     * The lower floor lies at groundY minus 26, so y 38 for groundY 64. The 14 blocks between the
     * two floors match the 14 steps of a level stair and LEVEL_STEPS.
     */
    public static final int LOWER_DEPTH = 26;
    private static final int WRITE_FLAGS = 562;
    /**
     * Values of Level.kind: 0 is untouched rock, 1 a carved floor cell, 2 a wall cell that walls()
     * builds around floor. The code mostly writes the raw numbers 0, 1 and 2.
     */
    public static final byte NONE = 0;
    public static final byte INTERIOR = 1;
    public static final byte WALL = 2;
    /**
     * Values of Level.style, passed as raw bytes by the carving calls: 0 for network channel
     * tunnels, 1 for rooms and hall segments, 2 for corridors, 3 for secret rooms, 4 for lower
     * passages, 5 for lower rooms and halls. Wall, floor and ceiling materials are chosen from
     * this value.
     */
    public static final byte TUNNEL = 0;
    public static final byte ROOM = 1;
    public static final byte CORRIDOR = 2;
    public static final byte SECRET = 3;
    public static final byte CATACOMB = 4;
    public static final byte CHAMBER = 5;
    private final String cityId;
    private final int originX;
    private final int originZ;
    private final int groundY;
    /**
     * Grid size in cells. Every per-cell array is indexed as x + z * w, with x and z relative to
     * originX and originZ.
     */
    final int w;
    final int h;
    /**
     * Plan seed xored with a constant. hash and every Random in this class derive from it.
     */
    private final long seed;
    /**
     * True for cells covered by any lot. Street stairs and manholes avoid these cells, stair
     * columns skip them, and allowed() limits writes on them to deeper and natural blocks only.
     */
    private final boolean[] lot;
    /**
     * Copy of the optional usable mask. When it is null, inside() checks only the border margin.
     */
    private final boolean[] mask;
    /**
     * The two levels. Both are built in the constructor and are not replaced later.
     */
    final Level upper;
    final Level lower;
    /**
     * Upper-level cell → the direction facing away from its wall. writeCurrentChunk puts a ladder
     * there from the upper level up to the street, topped by a trapdoor.
     */
    private final Map<Integer, String> streetShafts = new HashMap<>();
    /**
     * Cell → facing for ladders between the levels. The same cell index is used on both levels,
     * and the ladder runs from the lower floor up to the upper floor.
     */
    private final Map<Integer, String> levelLinks = new HashMap<>();
    /**
     * Each stairway: [x, z, dirX, dirZ, length].
     */
    private final List<int[]> stairs = new ArrayList<>();
    /**
     * Street stair lanes as [x, z, dirX, dirZ]. The public constructor that takes a mask passes an
     * empty list, so that path builds no street stairs.
     */
    private List<int[]> entrances = List.of();
    private static final double STEP_PIXELS = 9.6;
    /**
     * Cells of every stair flight plus their four-neighbours. roomFits, clearOfStairs, addLink and
     * the stair builders refuse these cells, so carving done after a stair is placed does not cut
     * into it.
     */
    private final Set<Integer> stairRock = new HashSet<>();
    /**
     * cell -> stairway, step, offset.
     */
    private final Map<Integer, List<int[]>> stairColumns = new HashMap<>();
    /**
     * Packed chunk coordinates of every carved, walled or stair cell. reachesChunk answers from
     * this set, so chunks outside the sewer are skipped before any column work.
     */
    private final Set<Long> chunks = new HashSet<>();
    /**
     * Side rooms and hall segments of the upper level. furnishChamber and kindAt read them during
     * planning. The constructor copies them into rooms only afterwards.
     */
    private final List<Chamber> upperChambers = new ArrayList<>();
    /**
     * Lower halls, at most five. They are found by centre distance and kept out of placedRooms.
     */
    private final List<Chamber> lowerHalls = new ArrayList<>();
    /**
     * Every room with its level flag. kindAt reads this list, so the kind it reports depends on
     * which entries have been added by the time it is called.
     */
    private final List<Room> rooms = new ArrayList<>();
    /**
     * Width and depth pairs for upper side rooms. sideRooms swaps the two when the room lies
     * beside the channel along x.
     */
    private static final int[][] SIDE_ROOM_SIZES = {{9, 9}, {11, 9}, {13, 11}, {15, 11}, {17, 13}, {11, 11}, {19, 13},
            {21, 15}};
    /**
     * Kinds for side rooms, chosen by hash. wohnraum appears twice, so it comes up in 2 of 10
     * picks.
     */
    private static final String[] SIDE_ROOM_KINDS = {"wohnraum", "lager", "schlafplatz", "werkzeug", "schaltraum",
            "pumpenkammer", "kueche", "bunker", "krankenstation", "wohnraum"};
    /**
     * Kinds for hall segments, cycled by the number of segments added so far. The repeated entries
     * make those kinds come up twice per cycle of six.
     */
    private static final String[] HALL_KINDS = {"maschinenhalle", "ueberlebendenbasis", "sammlerhalle", "lagerhalle",
            "ueberlebendenbasis", "maschinenhalle"};
    /**
     * Furniture groups keyed by name. Each line reads "dx dz Type:id [facing [layer]]" relative to
     * the island anchor. island() reads Z as a V5Zcraft prop, M as a named block (barrels stand
     * upright), D as a V5Decor prop, X as a machine, L as a standing lantern, and R as a riser
     * stack from layer 2 upward. Offsets and facings are rotated together.
     */
    private static final Map<String, String[]> ISLANDS = Map.ofEntries(Map.entry("schlafreihe",
            new String[]{"0 0 Z:sfz_tiejiachuang n", "2 0 Z:sfz_tiejiachuang n", "4 0 Z:sfz_tiejiachuang n",
            "1 0 Z:sfz_dengshanbao n", "3 1 Z:foodandwater n", "1 1 M:barrel"}),
            Map.entry("stockbetten",
            new String[]{"0 0 Z:bunk_bed n", "3 0 Z:bunk_bed n", "1 1 Z:sfz_dengshanbao s", "4 1 Z:locker_1 s"}),
            Map.entry("tafel",
            new String[]{"0 0 Z:sfz_zhuozi n", "0 -1 Z:sfz_dengzi s", "1 -1 Z:folding_chair_1 s", "0 1 Z:sfz_dengzi n",
            "1 1 Z:sfz_dengzi n", "2 0 L", "-1 0 Z:foodandwater e"}),
            Map.entry("kochstelle",
            new String[]{"0 0 Z:sfz_zaotai n", "2 0 Z:sfz_shipingui n", "3 0 Z:washbasin n", "1 2 Z:sfz_shaokaojia s",
            "3 2 Z:sfz_zhuangmanshuilanzi s", "4 2 M:barrel", "0 2 M:smoker"}),
            Map.entry("lagerinsel",
            new String[]{"0 0 Z:warehouseshelves_1 n", "1 0 Z:warehouseshelves_1 n", "2 0 Z:warehouseshelves_1 n",
            "0 1 Z:warehouseshelves_1 s", "1 1 Z:warehouseshelves_1 s", "2 1 Z:warehouseshelves_1 s",
            "3 0 Z:cardbox_1 n", "3 1 M:barrel", "3 1 D:woodencrate s 1"}),
            Map.entry("werkbank",
            new String[]{"0 0 Z:gong_zuo_tai_1 n", "2 0 Z:toolcart_1 n", "-2 0 Z:toolbox_1 n", "0 2 Z:sfz_dengzi n",
            "2 2 M:anvil", "-2 2 M:smithing_table"}),
            Map.entry("generator",
            new String[]{"0 0 Z:sfz_fadianji n", "2 0 Z:sfz_youtong n", "2 1 Z:sfz_youtong n",
            "0 1 Z:sfz_dishangmeiqiguan n", "-1 0 Z:electric_box_1 w"}),
            Map.entry("feuerstelle",
            new String[]{"0 0 Z:sfz_gouhuo n", "0 -1 Z:sfz_dengzi s", "1 0 Z:sfz_dengzi w", "0 1 Z:sfz_dengzi n",
            "-1 0 Z:sleepingbag e", "2 1 Z:foodandwater n"}),
            Map.entry("zelt",
            new String[]{"0 0 Z:sfz_militarytent n", "2 1 Z:sfz_dengshanbao n", "-2 0 Z:fierbarrol_1 n",
            "0 -1 Z:sfz_dimiandeyifu n"}),
            Map.entry("sofaecke",
            new String[]{"0 0 Z:sfz_changshafa n", "0 -3 Z:sfz_dianshi s", "0 -2 M:red_carpet", "1 -2 M:red_carpet",
            "1 -1 M:red_carpet", "1 0 Z:sfz_dengzi w", "-1 -2 Z:heater_1 s"}),
            Map.entry("wachposten",
            new String[]{"0 0 Z:sandbag_1 n", "1 0 Z:sandbag_1 n", "-1 0 Z:sandbag_1 n", "0 1 Z:m_2hmg n",
            "1 1 Z:ammobox_1 n", "-1 1 Z:military_box_1 n"}),
            Map.entry("lazarett",
            new String[]{"0 0 Z:medicalbed_1 n", "1 0 Z:infusionstand n", "2 0 Z:medicalbed_1 n",
            "3 0 Z:infusionstand n", "-1 0 Z:hospitalpartitioncurtain_1 e", "1 2 Z:sfz_dakaideyiliaoxiang n"}),
            Map.entry("kisten",
            new String[]{"0 0 M:barrel", "1 0 D:woodencrate e", "0 0 D:woodencrate n 1", "0 1 M:barrel", "1 1 M:barrel",
            "1 1 M:barrel 1", "2 0 Z:sfz_csmuxiang n", "2 1 Z:cardbox_1 n"}),
            Map.entry("pumpeninsel",
            new String[]{"0 0 X:pump_unit e", "2 0 X:pipe e", "3 0 X:gate_valve e", "4 0 X:pipe_elbow w", "1 0 R",
            "0 2 Z:controlltable_3 n"}),
            Map.entry("generatorblock",
            new String[]{"0 0 D:fixedgenerator n", "2 0 Z:sfz_fadianji n", "4 0 Z:sfz_youtong n", "4 1 Z:sfz_youtong n",
            "1 2 X:control_cabinet n", "-1 1 Z:alternator n"}));
    /**
     * Set name → island names for islands(). Names listed more than once are picked more often,
     * because islands() walks the array by a counter.
     */
    private static final Map<String, String[]> ISLAND_SETS = Map.of("basis",
            new String[]{"schlafreihe", "stockbetten", "tafel", "kochstelle", "lagerinsel", "werkbank", "generator",
            "feuerstelle", "zelt", "sofaecke", "lazarett", "kisten"}, "wohnen",
            new String[]{"tafel", "sofaecke", "stockbetten", "schlafreihe", "kisten"}, "lager",
            new String[]{"feuerstelle", "zelt", "kisten", "schlafreihe", "tafel"}, "maschinen",
            new String[]{"pumpeninsel", "generatorblock", "pumpeninsel", "kisten", "werkbank"}, "werkstatt",
            new String[]{"werkbank", "kisten", "generator"}, "kranke", new String[]{"lazarett", "kisten"}, "bunker",
            new String[]{"kisten", "schlafreihe", "tafel"});
    /**
     * Props that stand on a woodendrawer one layer up. Such a cell needs a ceiling height of at
     * least 2, and zc also requires a single-cell footprint.
     */
    private static final Set<String> TABLETOP = Set.of("radio", "oldtv", "oldtv_2", "sfz_dianshi",
            "sfz_laoshishouyinji");
    private static final String CARRIER = "woodendrawer";
    /**
     * Props low enough to walk over. Their cells go into Level.flat, and blocked() then ignores
     * their base layer.
     */
    private static final Set<String> LOW = Set.of("ammunitionbox", "beaker", "blood", "blood_2", "bodybag",
            "drug", "firstaidkit", "flask", "knapsack", "medicalbox", "newspaper", "newspaper_2", "plasticbox",
            "remains_9", "spectrophotometer", "testtuberack", "wastepaper_1", "wastepaper_2", "woodencrate",
            "urinepool", "ammobox_1", "deadpmc_2", "foodandwater", "lightstick_1", "newspaper_1", "paper_2", "scavbed",
            "sfz_dengshanbao", "sfz_dimiandeyifu", "sfz_dishangguantou_1", "sfz_dishangguantou_2",
            "sfz_dishangmeiqiguan", "sfz_dishangxueye", "sfz_dishangxueye_2", "sfz_gouhuo", "sfz_laji", "sfz_laji_4",
            "sfz_sanluodebaozhi", "sfz_shaokaojia", "sfz_shuipinglaji", "sfz_ss", "sfz_zmlaji", "sfz_zmlaji_1",
            "sleepingbag", "toolbox_1", "blood_1");
    /**
     * Machine types mounted on a wall. placeMachine records their layers as thin so walks pass
     * them, clearWallPartsAround strips them near level links, and machineFits keeps them off
     * cells next to a ladder.
     */
    private static final Set<String> WALL_PARTS = Set.of("cables", "junction_box", "switch", "bulkhead_lamp",
            "handwheel", "wall_pipe", "fuse_box");
    private static final Map<String, String> TOP_PIECES = Map.of("bar_screen", "bar_screen_top");
    /**
     * Room kinds that get neither wall installations nor handwheels.
     */
    private static final Set<String> UNPOWERED = Set.of("gruft", "kapelle", "pilzkeller", "einsturzhalle");
    /**
     * Room kinds where a handwheel may go even with no channel within four cells.
     */
    private static final Set<String> VALVE_ROOMS = Set.of("pumpwerk", "maschinenhalle", "pumpenkammer", "wartungsraum",
            "halle_alt");
    /**
     * Scratch map from a cell to the anchor of the soft feature covering it. unblock and pockets
     * fill it before a walk and clear it afterwards. blocked() reads it through softCovers.
     */
    private final Map<Integer, Integer> softCell = new HashMap<>();
    /**
     * Flat litter. The _ZC pools hold V5Zcraft ids used through zcFloor, and the _DD pools hold
     * V5Decor.prop ids.
     */
    private static final String[] LITTER_FLAT_ZC = {"sfz_laji", "sfz_laji_4", "sfz_zmlaji", "sfz_zmlaji_1",
            "newspaper_1", "newspaper_2", "paper_2", "sfz_sanluodebaozhi", "sfz_dishangguantou_2", "sfz_shuipinglaji"};
    private static final String[] LITTER_FLAT_DD = {"wastepaper_1", "wastepaper_2", "newspaper", "newspaper_2",
            "ziptopcan"};
    private static final String[] LITTER_BULK_ZC = {"sfz_lajidai", "sfz_laji_6", "sfz_laji_7", "sfz_laji_8", "luntai_3",
            "sfz_zhixiangdui", "sfz_lajitong", "beer_bottle_3", "cardbox_1", "sfz_zawudui"};
    private static final String[] LITTER_BULK_DD = {"trashbag", "trashbag_2", "trashbag_3", "trashcan_3", "bottle",
            "carton"};
    /**
     * Heaps are used only in the dense litter patches, rubble only in grimy style 4 or 5 cells.
     */
    private static final String[] HEAP_ZC = {"la_ji_10", "sfz_laji_7", "sfz_zhixiangdui", "sfz_lajixiang_2"};
    private static final String[] RUBBLE_ZC = {"sfz_yiduizhuantou", "sfz_shizuandui", "sui_shi_dui"};
    /**
     * Facings in clockwise order. turn() adds quarter turns as an index into this array, and
     * litter picks a random facing from it.
     */
    private static final String[] FACINGS4 = {"north", "east", "south", "west"};
    /**
     * Equals LOWER_DEPTH minus UPPER_DEPTH (26 - 12).
     */
    static final int LEVEL_STEPS = 14;

    /**
     * Builds from a whole town plan with no usable mask. The street stair lanes come from
     * V5SurfacePlan.entrances.
     */
    public V5SewerWriter(String cityId, int originX, int originZ, int groundY, V5TownPlan plan) {
        this(cityId, originX, originZ, groundY, plan.width(), plan.height(), plan.seed(),
                plan.lots(), plan.sewer(), null, V5SurfacePlan.entrances(plan));
    }

    /**
     * Builds with an optional usable mask and no street stairs.
     */
    public V5SewerWriter(String cityId, int originX, int originZ, int groundY, int width,
                         int height, long seed, List<V5TownPlan.Lot> lots, V5Sewer.Network network,
                         boolean[] usable) {
        this(cityId, originX, originZ, groundY, width, height, seed, lots, network, usable, List.of());
    }

    /**
     * Does all the planning. planUpper must run first, because planLower reads the upper grid for
     * shaft and stair spots and appends to the shared rooms, stairs and link maps.
     */
    private V5SewerWriter(String cityId, int originX, int originZ, int groundY, int width,
                         int height, long seed, List<V5TownPlan.Lot> lots, V5Sewer.Network network,
                         boolean[] usable, List<int[]> entrances) {
        this.cityId = Objects.requireNonNull(cityId, "city id");
        // A non-null mask must cover the grid exactly, one flag per cell.
        if (usable != null && usable.length != width * height) throw new IllegalArgumentException("usable mask size");
        this.mask = usable == null ? null : usable.clone();
        this.originX = originX;
        this.originZ = originZ;
        this.groundY = groundY;
        this.w = width;
        this.h = height;
        // Mixing the seed here gives every hash and Random in this class a stream different from
        // one seeded with the plan seed directly.
        this.seed = seed ^ 0x5e3e5e3eL;
        this.lot = new boolean[w * h];
        // Lot rectangles are clipped to the grid, so a lot hanging over the edge still marks its
        // in-grid cells.
        for (V5TownPlan.Lot value : lots) {
            for (int z = Math.max(0, value.z0()); z < Math.min(h, value.z0() + value.h()); z++) {
                for (int x = Math.max(0, value.x0()); x < Math.min(w, value.x0() + value.w()); x++) {
                    lot[x + z * w] = true;
                }
            }
        }
        // Both floors are fixed relative to groundY, so the height gap between the levels is
        // always the same.
        this.upper = new Level(groundY - UPPER_DEPTH);
        this.lower = new Level(groundY - LOWER_DEPTH);
        this.entrances = List.copyOf(entrances);
        // planUpper throws a NullPointerException right away if the network is null.
        planUpper(Objects.requireNonNull(network, "sewer network"));
        planLower();
        // Runs B7SewerFix.keepOut with the lots after both levels are planned and before stair
        // columns and chunks are recorded.
        B7SewerFix.keepOut(this, lots);
        // Indexes every stair by cell. Each step from 1 to its length gets five columns across,
        // spread -2 to 2, and each column records (stair index, step, spread). spanX and spanZ are
        // taken from the other axis so the spread runs sideways to the stair: a stair at (40, 50)
        // heading (1, 0) puts step 3, spread -2 at cell (43, 48). The stair's chunks are added
        // too.
        for (int index = 0; index < stairs.size(); index++) {
            int[] stair = stairs.get(index);
            int spanX = Math.abs(stair[3]);
            int spanZ = Math.abs(stair[2]);
            for (int step = 1; step <= stair[4]; step++) {
                for (int spread = -2; spread <= 2; spread++) {
                    int x = stair[0] + stair[2] * step + spanX * spread;
                    int z = stair[1] + stair[3] * step + spanZ * spread;
                    stairColumns.computeIfAbsent(x + z * w, ignored -> new ArrayList<>()).add(new int[]{index, step, spread});
                    chunks.add(pack(Math.floorDiv(originX + x, 16), Math.floorDiv(originZ + z, 16)));
                }
            }
        }
        // Runs after all shafts and links are final, because exit lights go into the wall behind
        // each of them.
        wayfinding();
        // Chambers are appended here. During planning kindAt saw them only through upperChambers
        // and lowerHalls.
        for (Chamber value : upperChambers) rooms.add(new Room(false, value.kind(), value.x0(), value.z0(), value.w(), value.d()));
        for (Chamber value : lowerHalls) rooms.add(new Room(true, value.kind(), value.x0(), value.z0(), value.w(), value.d()));
        // Every non-rock cell on both levels, walls included, marks its chunk, so reachesChunk
        // covers whatever writeColumn can place.
        for (Level level : List.of(upper, lower)) {
            for (int i = 0; i < w * h; i++) if (level.kind[i] != NONE) {
                chunks.add(pack(Math.floorDiv(originX + i % w, 16), Math.floorDiv(originZ + i / w, 16)));
            }
        }
    }

    public String cityId() {
        return cityId;
    }

    public int originX() {
        return originX;
    }

    public int originZ() {
        return originZ;
    }

    public int width() {
        return w;
    }

    public int height() {
        return h;
    }

    public Level upper() {
        return upper;
    }

    public Level lower() {
        return lower;
    }

    /**
     * Uses the same packing as the constructor, so chunk coordinates must be absolute, not
     * relative to the plan origin.
     */
    public boolean reachesChunk(int chunkX, int chunkZ) {
        return chunks.contains(pack(chunkX, chunkZ));
    }

    public int chunkCount() {
        return chunks.size();
    }

    /**
     * Returns an unmodifiable snapshot.
     */
    public List<Room> rooms() {
        return List.copyOf(rooms);
    }

    /**
     * Cells come out sorted by index, that is row by row and then by column, as [x, z] pairs.
     */
    public List<int[]> shaftCells() {
        return cells(streetShafts);
    }

    public List<int[]> levelLinkCells() {
        return cells(levelLinks);
    }

    /**
     * [x, z, dirX, dirZ, length] for every stairway.
     */
    public List<int[]> stairways() {
        // Each copy has the seven entries streetStair and levelStair store: x, z, dirX, dirZ and
        // step count, then the Y of the top step at index 5 and a 1 at index 6 for a street stair,
        // 0 for a stair between the levels.
        List<int[]> out = new ArrayList<>();
        for (int[] value : stairs) out.add(value.clone());
        return out;
    }

    private List<int[]> cells(Map<Integer, String> source) {
        List<int[]> out = new ArrayList<>();
        // An index splits back into x = cell % w and z = cell / w.
        source.keySet().stream().sorted().forEach(cell -> out.add(new int[]{cell % w, cell / w}));
        return out;
    }

    private static long pack(int x, int z) {
        // x fills the high 32 bits and z the low 32. Masking z keeps a negative z from setting the
        // high bits, so (-1, 2) packs to 0xFFFFFFFF00000002.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    private long hash(long x, long y, long z) {
        // Multiplies each coordinate by its own odd constant, xors them into the seed, then
        // scrambles the result with shift-xor and a multiply. The result depends only on the seed
        // and the three inputs, so every call with the same cell and salt repeats its choice.
        long value = seed ^ x * 0x9e3779b97f4a7c15L ^ y * 0xc2b2ae3d27d4eb4fL ^ z * 0x165667b19e3779f9L;
        value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
        return value ^ (value >>> 33);
    }

    private int pick(long value, int bound) {
        // floorMod keeps the result between 0 and bound - 1 even for negative hashes: pick(-7, 3)
        // is 2. A bound of 0 throws ArithmeticException.
        return (int) Math.floorMod(value, (long) bound);
    }

    /**
     * Keeps a margin of 2 cells from the plan's border and honours the usable mask.
     */
    private boolean inside(int x, int z) {
        // A cell passing this check has all eight neighbours on the grid, which byWall,
        // awayFromWall and walls() read without bounds checks.
        return x >= 2 && z >= 2 && x < w - 2 && z < h - 2 && (mask == null || mask[x + z * w]);
    }

    private boolean linkInside(V5Geometry.P from, V5Geometry.P to) {
        // Walks the L path between two grid nodes in steps of about one block. At each sample it
        // demands a 7x7 block of cells centred there that passes inside(). planLower uses this so
        // a lower passage stays at least three cells clear of the margin and the mask.
        for (int index = 0; index + 1 < lPath(from, to).size(); index++) {
            V5Geometry.P left = lPath(from, to).get(index);
            V5Geometry.P right = lPath(from, to).get(index + 1);
            // At least one step, so a zero-length segment still checks its start point.
            int steps = Math.max(1, (int) Math.ceil(left.dist(right)));
            for (int step = 0; step <= steps; step++) {
                V5Geometry.P point = left.plus(right.minus(left).times((double) step / steps));
                if (!areaInside((int) Math.floor(point.x()) - 3, (int) Math.floor(point.z()) - 3, 7, 7)) return false;
            }
        }
        return true;
    }

    /**
     * True only when every cell of the rectangle passes inside(). A rectangle of width or height 0
     * is trivially true.
     */
    private boolean areaInside(int x, int z, int width, int height) {
        for (int yy = z; yy < z + height; yy++) {
            for (int xx = x; xx < x + width; xx++) if (!inside(xx, yy)) return false;
        }
        return true;
    }

    /**
     * Returns the varargs array itself, as a prop column whose index 0 is the first layer above
     * the floor.
     */
    private static BlockState[] column(BlockState... states) {
        return states;
    }

    /**
     * Carves a tube of floor along a path. Every sampled cell within radius becomes floor, cells
     * within channel become water channel (a negative channel marks none), and height only ever
     * rises. For example, a trunk carved with radius 3.5 and channel 1.5 comes out about seven
     * cells wide with about three water cells down the middle.
     */
    private void line(Level level, List<V5Geometry.P> path, double radius, double channel, int height, byte mark) {
        List<V5Geometry.P> sampled = new ArrayList<>();
        for (int index = 0; index + 1 < path.size(); index++) {
            V5Geometry.P left = path.get(index);
            V5Geometry.P right = path.get(index + 1);
            // Samples every half block, so no cell within radius is skipped even on diagonal
            // segments.
            int steps = Math.max(1, (int) Math.ceil(left.dist(right) / 0.5));
            for (int step = 0; step < steps; step++) sampled.add(left.plus(right.minus(left).times((double) step / steps)));
        }
        // The sampling loop stops short of each segment's end, so the final waypoint is added on
        // its own. An empty path samples nothing.
        if (!path.isEmpty()) sampled.add(path.get(path.size() - 1));

        // Half-size of the square searched around each sample. Radius 2.5 gives span 4, a 9x9
        // square.
        int span = (int) Math.ceil(radius) + 1;
        for (V5Geometry.P sample : sampled) {
            int centerX = (int) Math.floor(sample.x());
            int centerZ = (int) Math.floor(sample.z());
            for (int zz = centerZ - span; zz <= centerZ + span; zz++) {
                for (int xx = centerX - span; xx <= centerX + span; xx++) {
                    if (!inside(xx, zz)) continue;
                    double distance = Math.hypot(xx + 0.5 - sample.x(), zz + 0.5 - sample.z());
                    if (distance > radius) continue;
                    int cell = xx + zz * w;
                    // Style is set only when the cell was not floor before, so whatever carved a
                    // cell first keeps its look: a corridor running into a channel does not
                    // restyle the channel.
                    if (level.kind[cell] != INTERIOR) level.style[cell] = mark;
                    level.kind[cell] = INTERIOR;
                    if (distance <= channel) level.channel[cell] = true;
                    // Keeps the tallest ceiling where tubes overlap. A lower tube never lowers an
                    // earlier room.
                    if (height > level.height[cell]) level.height[cell] = (byte) height;
                }
            }
        }
    }

    /**
     * L-shaped, axis-aligned path between two cell centres, taking the longer axis first.
     */
    private static List<V5Geometry.P> lPath(V5Geometry.P from, V5Geometry.P to) {
        // Snaps both ends to cell centres so the two legs run along cell rows.
        double ax = Math.floor(from.x()) + 0.5;
        double az = Math.floor(from.z()) + 0.5;
        double bx = Math.floor(to.x()) + 0.5;
        double bz = Math.floor(to.z()) + 0.5;
        // The longer axis comes first, and a tie goes to x. From cell (0, 0) to (10, 3) the elbow
        // is at x 10.5, z 0.5.
        V5Geometry.P elbow = Math.abs(bx - ax) >= Math.abs(bz - az)
                ? new V5Geometry.P(bx, az) : new V5Geometry.P(ax, bz);
        return List.of(new V5Geometry.P(ax, az), elbow, new V5Geometry.P(bx, bz));
    }

    /**
     * Unlike line, rect overwrites style on every cell it covers, so a room drawn over an earlier
     * tube takes the room's look. Height still only rises.
     */
    private void rect(Level level, int x0, int z0, int rw, int rh, int height, byte mark) {
        for (int z = z0; z < z0 + rh; z++) {
            for (int x = x0; x < x0 + rw; x++) {
                if (!inside(x, z)) continue;
                int cell = x + z * w;
                level.kind[cell] = INTERIOR;
                level.height[cell] = (byte) Math.max(level.height[cell], height);
                level.style[cell] = mark;
            }
        }
    }

    /**
     * A placed room: the level it is on, its kind, and its rectangle as corner plus width and
     * depth.
     */
    public record Room(boolean lower, String kind, int x0, int z0, int w, int d) {
    }

    /**
     * A chamber rectangle with its kind. Being a record, equal values compare equal, which
     * connectRooms relies on when counting joins per chamber.
     */
    record Chamber(String kind, int x0, int z0, int w, int d) {
    }

    /**
     * Turns rock next to floor into wall. A kind-0 cell with any of its eight neighbours being
     * floor becomes kind 2, taking the height and style of its tallest floor neighbour. Run it
     * after the level's carving, since later carving can leave floor beside bare rock.
     */
    void walls(Level g) {
        // Results go into a separate array and are applied afterwards, so walls created in this
        // pass do not seed more walls further out.
        byte[] nh = new byte[w * h];
        // The outermost rows and columns are skipped because the 3x3 scan reads one cell further
        // out.
        for (int z = 1; z < h - 1; z++) {
            for (int x = 1; x < w - 1; x++) {
                int idx = x + z * w;
                if (g.kind[idx] != 0) continue;
                int hh = 0;
                byte st = 0;
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nb = idx + dx + dz * w;
                        // The strictly tallest floor neighbour wins, with the first one scanned
                        // kept on ties, and the wall takes that neighbour's style and hence its
                        // material.
                        if (g.kind[nb] == 1 && g.height[nb] > hh) {
                            hh = g.height[nb];
                            st = g.style[nb];
                        }
                    }
                }
                if (hh > 0) {
                    nh[idx] = (byte) hh;
                    g.style[idx] = st;
                }
            }
        }
        for (int i = 0; i < nh.length; i++) {
            if (nh[i] > 0) {
                g.kind[i] = 2;
                g.height[i] = nh[i];
            }
        }
    }

    /** Hält an den Rändern des Rechtecks Durchgänge zu angrenzendem Boden frei. */
    private void markDoors(Level g, int x0, int z0, int w, int d) {
        for (int z = z0; z < z0 + d; z++) {
            for (int x = x0; x < x0 + w; x++) {
                if (!inside(x, z) || g.kind[x + z * this.w] != 1) continue;
                // Only border cells get a nonzero outward step: a cell on the west edge gets (-1,
                // 0), and a corner cell gets two steps. Interior cells produce only zero steps and
                // are skipped below.
                int[][] out = {{x == x0 ? -1 : 0, 0}, {x == x0 + w - 1 ? 1 : 0, 0},
                        {0, z == z0 ? -1 : 0}, {0, z == z0 + d - 1 ? 1 : 0}};
                for (int[] o : out) {
                    if (o[0] == 0 && o[1] == 0) continue;
                    int nx = x + o[0], nz = z + o[1];
                    if (!inside(nx, nz) || g.kind[nx + nz * this.w] != 1) continue;
                    // Channel cells are never kept as doorways, so water crossing the edge does
                    // not count as a door.
                    if (g.channel[x + z * this.w] || g.channel[nx + nz * this.w]) continue;
                    g.keep.add(x + z * this.w);
                    g.keep.add(nx + nz * this.w);
                    /* Tor plus eine Schwelle innen. */
                    int ix = x - o[0], iz = z - o[1];
                    if (inside(ix, iz) && !g.channel[ix + iz * this.w]) {
                        g.keep.add(ix + iz * this.w);
                    }
                }
            }
        }
    }

    /** Freie Bodenzellen an einer Wand im Rechteck, die weder Kanal, Requisit, Geheimtür noch
     *  freizuhaltende Zelle sind. */
    private List<Integer> wallSide(Level g, int x0, int z0, int w, int d) {
        List<Integer> out = new ArrayList<>();
        for (int z = z0; z < z0 + d; z++) for (int x = x0; x < x0 + w; x++) {
            if (!inside(x, z)) continue;
            int idx = x + z * this.w;
            if (g.kind[idx] != 1 || g.channel[idx] || g.props.containsKey(idx) || g.hiddenDoors.contains(idx)
                    || g.keep.contains(idx)) continue;
            // byWall needs an orthogonal wall neighbour, so the result is the room's inner rim in
            // row order. Callers rely on this order to place stations, cabinets and lights.
            if (g.byWall(idx)) out.add(idx);
        }
        return out;
    }

    /**
     * A lantern, or any block with a hanging property, in its hanging form for ceiling mounting.
     */
    private static BlockState hanging(String block) { return V5Decor.mc(block, "hanging", "true"); }

    /** Plant das obere Niveau: Kanäle, Räume, Gänge, Kammern, Türen und Ausstattung. */
    private void planUpper(V5Sewer.Network v5) {
        Level g = upper;
        for (V5Sewer.Edge e : v5.edges()) {
            boolean tr = e.size() == V5Sewer.Size.TRUNK;
            // Trunks carve 3.5 wide with a 1.5 channel and a 5-high ceiling. Other edges carve 2.5
            // with a 0.75 channel and height 4. Both use style 0.
            line(g, e.path(), tr ? 3.5 : 2.5, tr ? 1.5 : 0.75, tr ? 5 : 4, (byte) 0);
        }
        // The first pumpwerk room, if any, anchors the discharge line.
        V5Sewer.Room pumwerk = v5.rooms().stream()
                .filter(r -> r.kind().equals("pumpwerk")).findFirst().orElse(null);
        if (v5.root() >= 0 && pumwerk != null) {
            V5Geometry.P rp = v5.nodes().get(v5.root());
            V5Geometry.P pp = new V5Geometry.P(pumwerk.x(), pumwerk.z());
            // Discharge line from the network root to the pumpwerk, then on to the plant inlet
            // when one exists. It is carved trunk-sized, with a channel.
            line(g, lPath(rp, pp), 3.5, 1.5, 5, (byte) 0);
            if (v5.plantInlet() != null) {
                line(g, lPath(pp, v5.plantInlet()), 3.5, 1.5, 5, (byte) 0);
            }
        }
        for (V5Sewer.Room r : v5.rooms()) {
            // Room centres are converted to corners. A 9-wide room at x 20.0 gives x0 =
            // round(15.5) = 16.
            int x0 = (int) Math.round(r.x() - r.w() / 2.0), z0 = (int) Math.round(r.z() - r.d() / 2.0);
            // Rooms are 7 high, style 1, and overwrite whatever the channels carved inside them.
            rect(g, x0, z0, r.w(), r.d(), 7, (byte) 1);
            rooms.add(new Room(false, r.kind(), x0, z0, r.w(), r.d()));
        }
        List<V5Geometry.P> sample = new ArrayList<>();
        for (V5Sewer.Edge e : v5.edges()) {
            // Every third path point of every edge. These samples are the targets for corridors,
            // service passages and halls.
            for (int i = 0; i < e.path().size(); i += 3) {
                sample.add(e.path().get(i));
            }
        }
        // Only wartungsraum, werkstatt and lagerhalle get an extra corridor to the nearest channel
        // sample.
        for (V5Sewer.Room r : v5.rooms()) {
            if (!r.kind().equals("wartungsraum") && !r.kind().equals("werkstatt") && !r.kind().equals("lagerhalle")) {
                continue;
            }
            V5Geometry.P rp = new V5Geometry.P(r.x(), r.z());
            V5Geometry.P to = nearest(sample, rp, null);
            if (to != null) {
                // A channel width of -1 keeps the corridor dry. Style 2 marks it as a corridor.
                line(g, lPath(rp, to), 1.5, -1.0, 4, (byte) 2);
            }
        }
        /* Korridore mit höchstens 110 Blöcken Länge werden ausgehoben. */
        for (V5Geometry.P[] c : v5.corridors()) {
            // Manhattan length of the corridor polyline. Corridors over 110 blocks are skipped
            // whole.
            double len = 0;
            for (int i = 0; i + 1 < c.length; i++) {
                len += Math.abs(c[i + 1].x() - c[i].x()) + Math.abs(c[i + 1].z() - c[i].z());
            }
            if (len > 110) {
                continue;
            }
            for (int i = 0; i + 1 < c.length; i++) {
                line(g, lPath(c[i], c[i + 1]), 1.5, -1.0, 4, (byte) 2);
            }
        }
        // Street stairs may end near any channel sample or near the discharge line, which is
        // sampled about every three blocks.
        List<V5Geometry.P> driven = new ArrayList<>(sample);
        V5Sewer.Room pw = v5.rooms().stream().filter(r -> r.kind().equals("pumpwerk")).findFirst().orElse(null);
        if (v5.root() >= 0 && pw != null) {
            V5Geometry.P pwp = new V5Geometry.P(pw.x(), pw.z());
            List<V5Geometry.P> main = new ArrayList<>(lPath(v5.nodes().get(v5.root()), pwp));
            if (v5.plantInlet() != null) {
                main.addAll(lPath(pwp, v5.plantInlet()));
            }
            for (int i = 0; i + 1 < main.size(); i++) {
                V5Geometry.P a = main.get(i), b = main.get(i + 1);
                // The number of sub-steps gives spacing of at most three blocks. For a 10-block
                // segment, seg is 4 and the points fall every 2.5 blocks.
                int seg = Math.max(1, (int) Math.ceil(a.dist(b) / 3.0));
                for (int k = 0; k <= seg; k++) {
                    driven.add(a.plus(b.minus(a).times((double) k / seg)));
                }
            }
        }
        // Street stairs are placed before side rooms, service passages and halls so their
        // stairRock is already reserved when those check clearOfStairs and roomFits.
        for (int[] e : entrances) {
            streetStair(g, e, driven);
        }
        // From here the carving order decides which features win space. Service passages come
        // first, then side rooms, halls, room joins and secret rooms.
        serviceGaenge(g, sample);
        sideRooms(g, v5);
        halls(g, sample);
        connectRooms(g);
        // Secret rooms come after the other carving, because each needs an already carved cell to
        // anchor its passage.
        for (V5Sewer.Secret s : v5.secrets()) {
            secret(g, s);
        }
        /* Abstiege, deren Schacht nicht ganz im Fels liegt, werden gestrichen. */
        stairs.removeIf(s -> s[6] == 1 && !runInRock(g, s));
        /* Erst jetzt entstehen die Wände um alles, was zuvor ausgehoben wurde. */
        walls(g);
        // Basins run after walls: they only flag channels and place columns inside existing floor.
        basins(g, v5);
        /* Türzellen an den Rändern aller Räume, Kammern und Geheimräume freihalten. */
        for (V5Sewer.Room r : v5.rooms()) {
            markDoors(g, (int) Math.round(r.x() - r.w() / 2.0), (int) Math.round(r.z() - r.d() / 2.0), r.w(), r.d());
        }
        for (Chamber ch : upperChambers) {
            markDoors(g, ch.x0, ch.z0, ch.w, ch.d);
        }
        for (V5Sewer.Secret s : v5.secrets()) {
            markDoors(g, (int) Math.round(s.x() - s.w() / 2.0), (int) Math.round(s.z() - s.d() / 2.0), s.w(), s.d());
        }
        // Machines take wall cells before the furniture passes, so wallSide lists computed
        // afterwards already exclude them.
        machinesUpper(g, v5);
        // Chamber salts start at 3000 and increase, so each chamber draws different hashes from
        // room and corridor salts.
        int ci = 3000;
        for (Chamber ch : upperChambers) {
            furnishChamber(g, ch, ci++);
        }
        // Network rooms are furnished after chambers.
        furnishUpper(g, v5);
        tunnelLife(g, v5);
        // Collapses go on the network's listed points and replace props already standing there.
        for (V5Geometry.P hall : v5.collapses()) collapse(g, hall);
        // Manholes are chosen after furnishing, so only cells still without props qualify.
        manholes(g, v5);
        // Installations, litter, settle and overgrowth fill what is left. unblock then clears soft
        // features that cut off floor from the ladders, and pockets fill floor that is still
        // unreachable.
        installations(g, true);
        litter(g, true);
        settle(g);
        overgrowth(g, true);
        unblock(g, ladderCells());
        pockets(g, ladderCells());
    }

    /** Der nächste Punkt der Liste — mindestens 40 Blöcke von {@code nicht} entfernt. */
    private static V5Geometry.P nearest(List<V5Geometry.P> pts, V5Geometry.P from, V5Geometry.P nicht) {
        // Returns null for an empty list, or when every point lies within 40 of nicht.
        V5Geometry.P best = null;
        for (V5Geometry.P q : pts) {
            if (nicht != null && q.dist(nicht) < 40) {
                continue;
            }
            if (best == null || q.dist(from) < best.dist(from)) {
                best = q;
            }
        }
        return best;
    }

    /** Bis zu zwei kurze Versorgungsgänge, die von einem Kanalpunkt abzweigen und zum Netz zurückführen. */
    private void serviceGaenge(Level g, List<V5Geometry.P> sample) {
        // Fewer than eight samples leaves no room to pick two ends at least 40 apart, so nothing
        // is built.
        if (sample.size() < 8) {
            return;
        }
        // Own Random so the passages do not shift when other planning steps change what they draw.
        Random r = new Random(seed ^ 0x6a6e6765L);
        int made = 0;
        for (int tries = 0; tries < 80 && made < 2; tries++) {
            V5Geometry.P from = sample.get(r.nextInt(sample.size()));
            // Picks one of the four axis directions.
            double ang = r.nextInt(4) * Math.PI / 2.0;
            // Projects 24 to 44 blocks from a channel sample.
            V5Geometry.P toPt = from.plus(new V5Geometry.P(Math.cos(ang), Math.sin(ang)).times(24 + r.nextInt(21)));
            if (!inside((int) toPt.x(), (int) toPt.z())) {
                continue;
            }
            // Return target: the channel sample nearest the end point that lies at least 40 from
            // the start, so the passage forms a loop rather than a spur back to its own origin.
            V5Geometry.P on = nearest(sample, toPt, from);
            if (on == null || on.dist(toPt) > 70) {
                continue;
            }
            /* Endpunkte auf Zellmitten gerundet. */
            List<V5Geometry.P> half = List.of(
                    new V5Geometry.P(Math.floor(from.x()) + 0.5, Math.floor(from.z()) + 0.5),
                    new V5Geometry.P(Math.floor(toPt.x()) + 0.5, Math.floor(toPt.z()) + 0.5));
            // Both legs must stay clear of stair cells at radius 1.5 before either is carved.
            if (!clearOfStairs(half, 1.5) || !clearOfStairs(lPath(toPt, on), 1.5)) {
                continue;
            }
            // A straight dry corridor out, then an L-shaped one back, both 4 high in style 2.
            line(g, half, 1.5, -1.0, 4, (byte) 2);
            line(g, lPath(toPt, on), 1.5, -1.0, 4, (byte) 2);
            made++;
        }
    }

    /** Passt ein Raum mit Mindestabstand in unberührten Fels — und berührt er keine Stiege? */
    private boolean roomFits(Level upper, int x0, int z0, int w, int d, int gap) {
        // The rectangle grown by gap on every side must be untouched rock on the grid and outside
        // stairRock. A 9x9 room with gap 2 checks a 13x13 area.
        for (int qz = z0 - gap; qz < z0 + d + gap; qz++) {
            for (int qx = x0 - gap; qx < x0 + w + gap; qx++) {
                if (!inside(qx, qz) || upper.kind[qx + qz * this.w] != 0 || stairRock.contains(qx + qz * this.w)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Berührt die Linie keine für Treppen reservierte Felszelle? */
    private boolean clearOfStairs(List<V5Geometry.P> line, double r) {
        // Returns true early when no stairs have been placed.
        if (stairRock.isEmpty()) {
            return true;
        }
        // Cells off the grid come back as -1 and are ignored here.
        for (int idx : lineCells(line, r)) {
            if (idx >= 0 && stairRock.contains(idx)) {
                return false;
            }
        }
        return true;
    }

    /** Ein Abstieg taugt nur, wenn sein Schacht samt seitlichem Puffer keine Bodenzelle trifft. */
    private boolean runInRock(Level g, int[] s) {
        // Same sideways spread as the stair column index: steps 1 to length, five cells across. A
        // flight fails as soon as any of its cells became floor through later carving.
        int pxl = Math.abs(s[3]), pzl = Math.abs(s[2]);
        for (int k = 1; k <= s[4]; k++) {
            for (int p = -2; p <= 2; p++) {
                int idx = s[0] + s[2] * k + pxl * p + ((s[1] + s[3] * k + pzl * p) * w);
                if (g.kind[idx] == 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Seitenkammern neben den Kanälen, abwechselnd links und rechts in unregelmäßigen Abständen. */
    private void sideRooms(Level g, V5Sewer.Network v5) {
        // Counts edges so each edge draws its own hashes for spacing, side and room choice.
        int hauptgang = 0;
        for (V5Sewer.Edge e : v5.edges()) {
            hauptgang++;
            boolean tr = e.size() == V5Sewer.Size.TRUNK;
            double wh = tr ? 3.5 : 2.5;
            List<V5Geometry.P> seg = e.path();
            double carried = 0;
            // The first room goes 14 to 33 blocks along the edge, on a side picked by hash.
            double nxt = 14 + pick(hash(hauptgang, 1, 31), 20);
            int flip = pick(hash(hauptgang, 2, 31), 2) == 0 ? 1 : -1;
            // Starts at 2 and stops 3 before the end because the tangent uses the points two
            // behind and two ahead.
            for (int i = 2; i + 2 < seg.size(); i++) {
                carried += seg.get(i).dist(seg.get(i - 1));
                if (carried < nxt) {
                    continue;
                }
                // The next slot (30 to 50 blocks further) and the side flip are set before the fit
                // test, so a rejected spot still uses up its slot.
                nxt += 30 + pick(hash(hauptgang, i, 32), 21);
                flip = -flip;
                V5Geometry.P pp = seg.get(i);
                // Unit tangent over four path points, turned 90 degrees to one side by flip.
                V5Geometry.P tg = seg.get(i + 2).minus(seg.get(i - 2)).unit();
                V5Geometry.P per = new V5Geometry.P(-tg.z() * flip, tg.x() * flip);
                int[] dim = SIDE_ROOM_SIZES[pick(hash(hauptgang, i, 33), SIDE_ROOM_SIZES.length)];
                // ax is true when the room sits east or west of the channel. Its extent along x
                // then comes from dim[1].
                boolean ax = Math.abs(per.x()) > Math.abs(per.z());
                int rw = ax ? dim[1] : dim[0], rd = ax ? dim[0] : dim[1];
                // Distance from the path point to the room centre: channel half-width, three
                // blocks of rock, and half the room. For a trunk (3.5) and a room 11 wide along
                // the offset, that is 3.5 + 3 + 5.5 = 12.
                double off = wh + 3.0 + (ax ? rw : rd) / 2.0;
                double cx = pp.x() + (ax ? Math.signum(per.x()) * off : 0);
                double cz = pp.z() + (ax ? 0 : Math.signum(per.z()) * off);
                int x0 = (int) Math.round(cx - rw / 2.0);
                int z0 = (int) Math.round(cz - rd / 2.0);
                // The room needs a two-cell rock margin, and its link must clear stair cells.
                if (!roomFits(g, x0, z0, rw, rd, 2) || !clearOfStairs(lPath(pp,
                        new V5Geometry.P(x0 + rw / 2.0, z0 + rd / 2.0)), 1.0)) {
                    continue;
                }
                String rk = SIDE_ROOM_KINDS[pick(hash(hauptgang, i, 34), SIDE_ROOM_KINDS.length)];
                // wohnraum, lager and pumpenkammer get 6-high ceilings, the others 5.
                int height = rk.equals("wohnraum") || rk.equals("lager") || rk.equals("pumpenkammer")
                        ? 6 : 5;
                rect(g, x0, z0, rw, rd, height, (byte) 1);
                // The main link from the channel to the room centre: radius 1, dry, 3 high.
                line(g, lPath(pp, new V5Geometry.P(x0 + rw / 2.0, z0 + rd / 2.0)), 1.0, -1.0, 3, (byte) 2);
                /* Schmaler Nebenzugang von der Kammer zurück zum Kanal, nur durch Fels. */
                int span = ax ? rd : rw;
                // Offset of the side door from the room centre along the channel. span is the
                // room's extent along the channel, and only spans of 10 or more (inset at least 3)
                // get one. A span of 13 gives inset 4.
                int inset = span / 2 - 2;
                if (inset >= 3 && i + 2 < seg.size()) {
                    V5Geometry.P nx = seg.get(Math.min(seg.size() - 1, i + 2));
                    // Moves the door toward the next path point along the channel axis.
                    V5Geometry.P at = new V5Geometry.P(x0 + rw / 2.0 + (ax ? 0 : Math.signum(nx.x() - pp.x()) * inset),
                            z0 + rd / 2.0 + (ax ? Math.signum(nx.z() - pp.z()) * inset : 0));
                    // Nearest of the next 40 path points to the door, starting from the room's own
                    // point.
                    V5Geometry.P beadle = pp;
                    for (int k = i; k < Math.min(seg.size(), i + 40); k++) {
                        if (seg.get(k).dist(at) < beadle.dist(at)) {
                            beadle = seg.get(k);
                        }
                    }
                    List<V5Geometry.P> stub = lPath(beadle, at);
                    // The stub is carved only if it clears stairs and passes only through rock or
                    // style-0 channel floor outside the room.
                    if (clearOfStairs(stub, 1.0) && passageOnlyThroughRock(g, stub, x0, z0, rw, rd)) {
                        line(g, stub, 1.0, -1.0, 3, (byte) 2);
                    }
                }
                // The chamber is recorded even when the stub is rejected, since its main link
                // already exists.
                upperChambers.add(new Chamber(rk, x0, z0, rw, rd));
            }
        }
    }

    /** Der Zugang darf außerhalb der Kammer keinen gestalteten Boden (Stil ungleich 0) queren und
     *  muss mindestens eine Felszelle durchstoßen. */
    private boolean passageOnlyThroughRock(Level g, List<V5Geometry.P> poly, int x0, int z0, int cw, int cd) {
        // Cells of the passage at radius 1 are checked one by one. Any off-map or out-of-mask cell
        // fails. Outside the chamber, a floor cell with a style other than 0 fails, and at least
        // one rock cell must be crossed, so a passage that only runs along existing channel floor
        // is rejected.
        boolean free = false;
        for (int idx : lineCells(poly, 1.0)) {
            if (idx < 0 || !inside(idx % w, idx / w)) {
                return false;
            }
            int px = idx % w, pz = idx / w;
            boolean inside = px >= x0 && pz >= z0 && px < x0 + cw && pz < z0 + cd;
            if (!inside) {
                if (g.kind[idx] == 1 && g.style[idx] != 0) {
                    return false;
                }
                if (g.kind[idx] == 0) {
                    free = true;
                }
            }
        }
        return free;
    }

    /** Verbindet nahe Seitenkammern paarweise durch kurze Gänge, höchstens zwei je Kammer. */
    private void connectRooms(Level g) {
        // Counts joins per chamber. Chamber being a record, two equal chambers would share a
        // count.
        Map<Chamber, Integer> chamberJoins = new HashMap<>();
        for (int i = 0; i < upperChambers.size(); i++) {
            for (int j = i + 1; j < upperChambers.size(); j++) {
                Chamber a = upperChambers.get(i), b = upperChambers.get(j);
                if (chamberJoins.getOrDefault(a, 0) >= 2 || chamberJoins.getOrDefault(b, 0) >= 2) {
                    continue;
                }
                List<V5Geometry.P> path = null;
                // Overlap of the two rooms on each axis. Five shared rows or columns are needed
                // for a passage to fit between them.
                int overlapZ0 = Math.max(a.z0, b.z0), overlapZ1 = Math.min(a.z0 + a.d, b.z0 + b.d);
                int overlapX0 = Math.max(a.x0, b.x0), overlapX1 = Math.min(a.x0 + a.w, b.x0 + b.w);
                if (overlapZ1 - overlapZ0 >= 5) {
                    // Facing edges when the rooms sit side by side in x. With a over x 10 to 18
                    // and b starting at 25, gap0 is 19 and gap1 25: a six-cell gap, bridged from x
                    // 18.5 to 25.5 at the middle of the shared rows. Overlapping rooms give a
                    // negative gap and are skipped.
                    int gap0 = Math.min(a.x0 + a.w, b.x0 + b.w);
                    int gap1 = Math.max(a.x0, b.x0);
                    if (gap1 - gap0 >= 1 && gap1 - gap0 <= 12) {
                        double zm = (overlapZ0 + overlapZ1) / 2.0;
                        path = List.of(new V5Geometry.P(gap0 - 1 + 0.5, Math.floor(zm) + 0.5),
                                new V5Geometry.P(gap1 + 0.5, Math.floor(zm) + 0.5));
                    }
                } else if (overlapX1 - overlapX0 >= 5) {
                    int gap0 = Math.min(a.z0 + a.d, b.z0 + b.d);
                    int gap1 = Math.max(a.z0, b.z0);
                    if (gap1 - gap0 >= 1 && gap1 - gap0 <= 12) {
                        double xm = (overlapX0 + overlapX1) / 2.0;
                        path = List.of(new V5Geometry.P(Math.floor(xm) + 0.5, gap0 - 1 + 0.5),
                                new V5Geometry.P(Math.floor(xm) + 0.5, gap1 + 0.5));
                    }
                }
                // A null path means the rooms are not aligned, or are too far apart (over 12) or
                // touching.
                if (path == null || !clearOfStairs(path, 1.5)) {
                    continue;
                }
                boolean ok = true;
                for (int k : lineCells(path, 1.5)) {
                    if (k < 0 || !inside(k % w, k / w)) {
                        ok = false;
                        break;
                    }
                    int qx = k % w, qz = k / w;
                    boolean overIn = qx >= a.x0 && qz >= a.z0 && qx < a.x0 + a.w && qz < a.z0 + a.d;
                    boolean overOut = qx >= b.x0 && qz >= b.z0 && qx < b.x0 + b.w && qz < b.z0 + b.d;
                    // Outside both rooms every crossed cell must still be rock, so passages do not
                    // cut through other carved space.
                    if (!overIn && !overOut && g.kind[k] != 0) {
                        ok = false;
                    }
                }
                if (ok) {
                    line(g, path, 1.5, -1.0, 4, (byte) 2);
                    // Counts are raised only for joins actually carved.
                    chamberJoins.merge(a, 1, Integer::sum);
                    chamberJoins.merge(b, 1, Integer::sum);
                }
            }
        }
    }

/*
 * v5 Kanal-Ebene: Hallen, Kammern und ihre Einrichtung.
 */

    /**
     * Hallen der Oberebene: 2-3 Segmente in einer Flucht, getrennt durch
     * Zwischenmauern mit Durchgang, per Gang an die naechste Treppe angebunden.
     */
    private void halls(Level level, List<V5Geometry.P> stairRooms) {
        // Own Random, so hall layout depends only on the seed and the channel samples.
        var rng = new Random(seed ^ 0x48414c4cL);
        int added = 0, placed = 0, attempts = 0;
        // Gives up after 400 attempts, two halls, or six segments.
        while (attempts < 400 && placed < 2 && added < 6) {
            attempts++;
            // A hall is 2 or 3 segments in a row. The width across the row is 18, 22 or 26.
            int segs = 2 + rng.nextInt(2);
            boolean along_x = rng.nextBoolean();
            int wth = 18 + rng.nextInt(3) * 4;
            // Umriss = Summe der Segmentlaengen plus je eine Zwischenmauer
            int lens[] = new int[segs];
            // Each segment is 22, 26, 30 or 34 long, with one rock cell between segments. Segments
            // of 22 and 26 make lenSum 1 + 22 + 26 = 49.
            int lenSum = segs - 1;
            for (int g = 0; g < segs; g++) { lens[g] = 22 + rng.nextInt(4) * 4; lenSum += lens[g]; }
            int hw = along_x ? lenSum : wth, hd = along_x ? wth : lenSum;
            // Keeps the hall at least 24 cells from the low edges. Math.max stops nextInt getting
            // a bound of 0 or less on small plans.
            int ox = 24 + rng.nextInt(Math.max(1, w - 48 - hw));
            int oz = 24 + rng.nextInt(Math.max(1, h - 48 - hd));
            // The whole outline must be rock with a three-cell margin.
            if (!roomFits(level, ox, oz, hw, hd, 3)) continue;
            var centre = new V5Geometry.P(ox + hw / 2.0, oz + hd / 2.0);
            // The nearest channel sample must lie within 80 of the hall centre, and the link to it
            // must clear stairs.
            V5Geometry.P nearest = nearest(stairRooms, centre, null);
            if (nearest == null || nearest.dist(centre) > 80) continue;
            if (!clearOfStairs(lPath(centre, nearest), 1.5)) continue;

            // Segmente aneinandergereiht, getrennt durch 1er-Mauern mit Durchgang
            int cursor = 0;
            // Tracks the segment centre closest to the chosen channel point. The first link starts
            // there.
            V5Geometry.P segCentre = null;
            for (int g = 0; g < segs; g++) {
                int sx = along_x ? ox + cursor : ox, sz = along_x ? oz : oz + cursor;
                int sw = along_x ? lens[g] : wth, sd = along_x ? wth : lens[g];
                // Each segment is 7 high, style 1, and is also recorded as its own chamber, so
                // furnishing treats segments separately.
                rect(level, sx, sz, sw, sd, 7, (byte) 1);
                upperChambers.add(new Chamber(HALL_KINDS[added % HALL_KINDS.length], sx, sz, sw, sd));
                added++;
                if (g > 0) // Durchgang in der Zwischenmauer (5 Bloecke breit, mind. 5 hoch)
                    for (int k = -2; k <= 2; k++) {
                        // cursor - 1 is the rock strip left before this segment. k spreads the
                        // opening over five cells around the middle of the hall width. The cells
                        // are written directly, and roomFits already covered the outline.
                        int xx = along_x ? ox + cursor - 1 : ox + wth / 2 + k;
                        int zz = along_x ? oz + wth / 2 + k : oz + cursor - 1;
                        int a = zz * w + xx; level.kind[a] = 1; level.height[a] = (byte) Math.max(level.height[a], 5);
                        level.style[a] = 1;
                    }
                var sc = new V5Geometry.P(sx + sw / 2.0, sz + sd / 2.0);
                // The segment whose centre is nearest the channel point gets the first link.
                if (segCentre == null || sc.dist(nearest) < segCentre.dist(nearest)) segCentre = sc;
                cursor += lens[g] + 1;
            }
            // Dry corridor from the chosen segment to the channel point.
            line(level, lPath(segCentre, nearest), 1.5, -1, 4, (byte) 2);
            // zweite Anbindung von der gegenueberliegenden Hallenflanke aus
            var hookPrev = along_x ? new V5Geometry.P(segCentre.x() < centre.x() ? ox + hw - 3 : ox + 3, oz + hd / 2.0)
                    : new V5Geometry.P(ox + hw / 2.0, segCentre.z() < centre.z() ? oz + hd - 3 : oz + 3);
            // The second link starts three cells in from the opposite end of the hall and must
            // reach a channel sample at least 40 from the first target and within 60 of itself.
            var hookTarget = nearest(stairRooms, hookPrev, nearest);
            if (hookTarget != null && hookTarget.dist(hookPrev) <= 60 && clearOfStairs(lPath(hookPrev, hookTarget), 1.5))
                line(level, lPath(hookPrev, hookTarget), 1.5, -1, 4, (byte) 2);
            // The hall counts as placed even when no second link was possible.
            placed++;
        }
    }

    /** Stuetzenreihen im Raster 6: Schaft aus base, oben cap. */
    private void pillars(Level level, Chamber c, BlockState base, BlockState cap) { pillars(level, c, base, cap, 6); }

    /** Stuetzenreihen mit eigenem Raster. */
    private void pillars(Level level, Chamber c, BlockState base, BlockState cap, int pitch) {
        // Pillars start three cells in from the chamber edges and step by pitch. Cells that are
        // not free floor are skipped.
        for (int z = c.z0() + 3; z < c.z0() + c.d() - 3; z += pitch)
            for (int x = c.x0() + 3; x < c.x0() + c.w() - 3; x += pitch) {
                if (!freeFloor(level, x, z)) continue;
                int i = z * w + x;
                // The column fills the cell's full height, base blocks topped by the cap, so
                // blocked() treats it as solid.
                BlockState[] col = new BlockState[level.height[i]];
                for (int y = 0; y < col.length; y++) col[y] = (y == col.length - 1) ? cap : base;
                level.props.put(i, col);
            }
    }

    /** Richtet eine Kammer je nach ihrer Art ein. */
    private void furnishChamber(Level level, Chamber c, long salt) {
        // Computes the wall rim once. Each case then places its furniture, and later placements
        // find the cells earlier ones took already occupied.
        List<Integer> wall = wallSide(level, c.x0(), c.z0(), c.w(), c.d());
        switch (c.kind()) {
            case "wohnraum" -> survivorQuarters(level, c, wall, salt);
            case "werkzeug" -> {
                station(level, wall, "ruined_forge", salt + 40);
                islands(level, c.x0(), c.z0(), c.w(), c.d(), "werkstatt", 24, salt);
                furnishZc(level, wall, new String[]{
                        "toolcart_1", "gong_zuo_tai_1", "sfz_daxinggongjuxiang",
                        "warehouseshelves_1", "sfz_huowujia", "toolbox_1", "sfz_tiejiazi"}, 2, salt);
                // je ein Vanilla-Arbeitsblock auf das erste freie Wandfeld
                for (String s : new String[]{"anvil", "grindstone", "crafting_table"})
                    for (int i : wall)
                        if (!level.props.containsKey(i)) { put(level, i % w, i / w, 0, V5Decor.mc(s)); break; }
                // One lantern at most for the workshop, hung in front of the rim.
                lights(level, wall, 1, "lantern");
            }
            case "kueche" -> {
                furnishZc(level, wall, new String[]{
                        "sfz_zaotai", "sfz_shipingui", "sfz_zhuangmanshuilanzi", "foodandwater",
                        "sfz_dishangguantou_1", "sfz_lanzi", "washbasin", "sfz_kongshipingui"}, 2, salt);
                centrePiece(level, c, new String[]{"sfz_zhuozi", "folding_table"},
                        new String[]{"sfz_dengzi", "folding_chair_1"}, salt);
                lights(level, wall, 1, "lantern");
            }
            case "krankenstation" -> {
                islands(level, c.x0(), c.z0(), c.w(), c.d(), "kranke", 30, salt);
                furnishZc(level, wall, new String[]{"medicalbed_1", "infusionstand", "sfz_dakaideyiliaoxiang", "sfz_yaojiazi", "hospitalpartitioncurtain_1", "operatabed"}, 2, salt);
                furnishRoom(level, wall, new String[]{"medicalbox", "firstaidkit", "stretcher", "bodybag"}, 3, salt, null);
                lights(level, wall, 2, "lantern");
            }
            case "ueberlebendenbasis" -> survivorBase(level, c, wall, salt);
            case "lager" -> {
                furnishZc(level, wall, new String[]{
                        "warehouseshelves_1", "cardbox_1", "sfz_csmuxiang", "sfz_shuiniguan", "sfz_youtong"}, 2, salt);
                furnishRoom(level, wall, new String[]{"woodencrate", "woodenpallets", "plasticbox", "goodsshelves", "carton"}, 2, salt, "barrel");
                lights(level, wall, 1, "lantern");
            }
            case "schlafplatz" -> {
                furnishZc(level, wall, new String[]{
                        "sleepingbag", "scavbed", "junkbed", "foodandwater", "lightstick_1",
                        "sfz_dengshanbao", "fierbarrol_1"}, 2, salt);
                furnishRoom(level, wall, new String[]{"knapsack", "bottle", "ziptopcan", "foldingchair"}, 3, salt, null);
            }
            case "schaltraum" -> {
                cabinet(level, wall, salt);
                cabinet(level, wall, salt + 1);
                // Roughly one rim cell in three gets a fuse box. A switch then goes at layer 1 on
                // a neighbour along the same wall facing the same way.
                for (int i : wall) {
                    if (level.props.containsKey(i) || pick(hash(i, salt, 82), 3) != 0
                            || !placeMachine(level, i % w, i / w, 0, "fuse_box", level.awayFromWall(i), false)) continue;
                    // Schalter auf ein Nachbarfeld an derselben Wand
                    String f = level.awayFromWall(i);
                    // A wall to the north or south runs along x, so neighbours along it are one
                    // index apart. Otherwise they are a row (w) apart.
                    int step = !f.equals("north") && !f.equals("south") ? w : 1;
                    for (int n : new int[]{i + step, i - step})
                        if (level.kind[n] == 1 && level.byWall(n) && level.awayFromWall(n).equals(f)
                                && placeMachine(level, n % w, n / w, 1, "switch", f, false)) break;
                }
                furnishZc(level, wall, new String[]{"electric_box_1", "controlltable_1"}, 2, salt);
                lights(level, wall, 2, "lantern");
            }
            case "pumpenkammer" -> {
                // Tries a pump set against the north wall, else the west wall. Handwheels are
                // added only if one fits.
                if (pumpSet(level, c.x0() + 2, c.z0(), "north", true) || pumpSet(level, c.x0(), c.z0() + 2, "west", true))
                    wheels(level, c.x0(), c.z0(), c.w(), c.d(), 2, salt);
                lights(level, wall, 1, "lantern");
            }
            case "bunker" -> {
                guardPost(level, c.x0(), c.z0(), c.w(), c.d(), salt);
                islands(level, c.x0(), c.z0(), c.w(), c.d(), "bunker", 28, salt);
                furnishZc(level, wall, new String[]{
                        "military_box_1", "ammobox_1", "weaponboxbig_1", "sandbag_1", "sfz_tiejiachuang"}, 2, salt);
                furnishRoom(level, wall, new String[]{"weaponbox", "ammunitionbox", "weapon_rack", "medicalbox"}, 3, salt, null);
                lights(level, wall, 1, "lantern");
            }
            case "maschinenhalle" -> {
                // Pumpen-Sets paarweise an beiden Laengswaenden, versetzt um 3
                boolean alongX = c.w() >= c.d();
                // Pump sets every 6 cells along both long walls, the far wall offset by 3 so the
                // two rows alternate. The loop stops 8 short of the length.
                for (int s = 0; s < (alongX ? c.w() : c.d()) - 8; s += 6) {
                    if (alongX) { pumpSet(level, c.x0() + 3 + s, c.z0(), "north", true);
                        pumpSet(level, c.x0() + 6 + s, c.z0() + c.d() - 1, "south", true); }
                    else { pumpSet(level, c.x0(), c.z0() + 3 + s, "west", true);
                        pumpSet(level, c.x0() + c.w() - 1, c.z0() + 6 + s, "east", true); }
                }
                islands(level, c.x0(), c.z0(), c.w(), c.d(), "maschinen", 34, salt);
                furnishZc(level, wall, new String[]{"electric_box_1", "controlltable_3", "alternator"}, 3, salt);
                wheels(level, c.x0(), c.z0(), c.w(), c.d(), 4, salt);
                lights(level, wall, 4, "lantern");
            }
            case "sammlerhalle" -> {
                // Kanal im Inneren, danach die Stuetzenfelder wieder trocken legen
                pillars(level, c, V5Decor.mc("bricks"), V5Decor.mc("chiseled_stone_bricks"));
                // Floods the inner area (four in from each edge) as channel, skipping cells with
                // props, then makes pillar cells on the 6-cell grid dry.
                for (int z = c.z0() + 4; z < c.z0() + c.d() - 4; z++)
                    for (int x = c.x0() + 4; x < c.x0() + c.w() - 4; x++) { int i = z * w + x;
                        if (inside(x, z) && level.kind[i] == 1 && !level.props.containsKey(i)) level.channel[i] = true; }
                for (int z = c.z0() + 3; z < c.z0() + c.d() - 3; z += 6)
                    for (int x = c.x0() + 3; x < c.x0() + c.w() - 3; x += 6) { int i = z * w + x;
                        if (inside(x, z) && level.kind[i] == 1 && level.props.containsKey(i)) level.channel[i] = false; }
                wheels(level, c.x0(), c.z0(), c.w(), c.d(), 4, salt);
                lights(level, wall, 4, "lantern");
            }
            case "lagerhalle" -> {
                // Regalreihen im Abstand 4, mit Luecken; teils eine Kiste obenauf
                for (int z = c.z0() + 2; z < c.z0() + c.d() - 2; z += 4)
                    for (int x = c.x0() + 3; x < c.x0() + c.w() - 3; x++) {
                        // One shelf spot in four is left empty.
                        if (!freeFloor(level, x, z) || pick(hash(x, z, 83), 4) == 0) continue;
                        // Uses an upright barrel when the V5Zcraft shelf has no state.
                        var shelf = V5Zcraft.state("warehouseshelves_1", "north");
                        put(level, x, z, 0, shelf != null ? shelf : V5Decor.mc("barrel", "facing", "up"));
                        // Every other shelf gets a crate at layer 1.
                        if (pick(hash(x, z, 84), 2) == 0) put(level, x, z, 1, V5Decor.prop("woodencrate", "north"));
                    }
                lights(level, wall, 3, "lantern");
            }
            // Unknown kinds, including maschinenhalle's siblings from HALL_KINDS without a case,
            // fall back to a survivor base.
            default -> {
                survivorBase(level, c, wall, salt);
            }
        }
    }
    /**
     * Accepts short or long facing names. Anything else counts as west. Two turns from "e" give
     * "west".
     */
    private static String turn(String f, int n) {
        int i = switch (f) { case "n", "north" -> 0; case "e", "east" -> 1; case "s", "south" -> 2; default -> 3; };
        return FACINGS4[(i + n) % 4];
    }

    /**
     * Verteilt Inseln aus dem Set in der Kammer (3 Felder Wandabstand),
     * etwa eine je density Felder. Liefert die Zahl gesetzter Inseln.
     */
    private int islands(Level level, int x0, int z0, int width, int depth, String set, int density, long salt) {
        // Islands keep three cells from each wall. maxX and maxZ are the last allowed cells.
        String[] kinds = ISLAND_SETS.get(set);
        int minX = x0 + 3, minZ = z0 + 3;
        int maxX = x0 + width - 4, maxZ = z0 + depth - 4;
        if (kinds == null || maxX < minX || maxZ < minZ) return 0;
        // About one island per density cells, at least one. A 15x11 chamber has a 9x5 area, 45
        // cells, so density 24 gives a target of 1.
        int target = Math.max(1, (maxX - minX + 1) * (maxZ - minZ + 1) / density);
        Set<Integer> taken = new HashSet<>();
        int placed = 0;
        // Each island gets up to 60 tries before the loop gives up.
        for (int t = 0; t < 60 * target && placed < target; t++) {
            long hv = hash(salt, t, 131L);
            // Walks the set in order from the count already placed, with a hash bit sometimes
            // skipping one entry.
            String kind = kinds[(placed + pick(hv, 2)) % kinds.length];
            // Different bit slices of one hash pick the rotation, x and z, so they vary
            // independently.
            int rot = pick(hv >>> 3, 4);
            if (island(level, minX + pick(hv >>> 7, maxX - minX + 1), minZ + pick(hv >>> 17, maxZ - minZ + 1),
                    ISLANDS.get(kind), rot, minX, minZ, maxX, maxZ, taken))
                placed++;
        }
        return placed;
    }

    /**
     * Setzt eine Insel bei (cx, cz), um rot x 90 Grad gedreht. Zeilenformat:
     * "dx dz Typ-Id [Facing [Hoehe]]". Erst wird alles geprueft (Grenzen, Abstand
     * zu anderen Inseln, freier Boden), dann gesetzt; sonst false.
     */
    private boolean island(Level level, int cx, int cz, String[] lines, int rot, int minX, int minZ, int maxX, int maxZ,
            Set<Integer> taken) {
        // One parsed entry: absolute cell, layer k, type letter, id and turned facing.
        record Item(int x, int z, int k, char type, String id, String facing) {}
        List<Item> items = new ArrayList<>();
        Set<Integer> cells = new HashSet<>();
        for (String entry : lines) {
            String[] parts = entry.split(" ");
            int dx = Integer.parseInt(parts[0]);
            int dz = Integer.parseInt(parts[1]);
            // Each quarter turn maps (dx, dz) to (-dz, dx), clockwise like turn(): (2, 0) with rot
            // 1 becomes (0, 2), and facing east becomes south.
            for (int r = 0; r < rot; r++) { int t = -dz; dz = dx; dx = t; }
            char type = parts[2].charAt(0);
            // The id follows the type letter and colon. Bare letters such as L and R have none.
            String id = parts[2].length() > 2 ? parts[2].substring(2) : "";
            String facing = parts.length > 3 ? turn(parts[3], rot) : "north";
            // An optional layer puts the entry on top of a cell this island already used.
            int k = parts.length > 4 ? Integer.parseInt(parts[4]) : 0;
            Item item = new Item(cx + dx, cz + dz, k, type, id, facing);
            List<int[]> footprint;
            switch (type) {
                // Machines use their own footprint. V5Zcraft props add the anchor to theirs, and
                // other types take one cell.
                case 'X' -> footprint = V5Machines.cells(id, facing);
                case 'Z' -> {
                    List<int[]> f = new ArrayList<>(V5Zcraft.footprint(id, zf(id, facing)));
                    f.add(new int[]{0, 0});
                    footprint = f;
                }
                default -> footprint = List.of(new int[]{0, 0});
            }
            Set<Integer> seen = new HashSet<>();
            for (int[] off : footprint) {
                int x = item.x() + off[0], z = item.z() + off[1];
                // A cell listed twice in one footprint is checked only once.
                if (!seen.add(x + z * w)) continue;
                // Any cell outside the island area rejects the whole island.
                if (x < minX || z < minZ || x > maxX || z > maxZ) return false;
                int i = x + z * w;
                // ein Feld Abstand zu bereits gesetzten Inseln
                for (int ddz = -1; ddz <= 1; ddz++)
                    for (int ddx = -1; ddx <= 1; ddx++)
                        if (taken.contains(i + ddx + ddz * w)) return false;
                // A cell must be free floor unless it is a stacked entry on a cell this island
                // already claimed. Risers skip the check because they stand in another entry's
                // cell.
                if (!(item.k() > 0 && cells.contains(i)) && !freeFloor(level, x, z) && type != 'R') return false;
                // Base-layer entries claim their cells. A second base entry on a claimed cell
                // rejects the island.
                if (type != 'R' && item.k() == 0 && !cells.add(i)) return false;
            }
            // V5Zcraft props without a block state, tabletop items without room for a drawer, and
            // machines that do not fit reject the whole island before anything is placed.
            if (type == 'Z' && V5Zcraft.state(id, zf(id, facing)) == null) return false;
            if (type == 'Z' && TABLETOP.contains(id)
                    && (level.height[item.x() + item.z() * w] < 2 || V5Decor.prop("woodendrawer", facing) == null))
                return false;
            if (type == 'X' && !machineFits(level, item.x(), item.z(), 0, id, facing, false)) return false;
            items.add(item);
        }
        // All checks passed, so every entry is now placed.
        for (Item item : items) {
            switch (item.type()) {
                case 'D' -> put(level, item.x(), item.z(), item.k(), V5Decor.prop(item.id(), item.facing()));
                case 'L' -> put(level, item.x(), item.z(), 0, V5Decor.mc("lantern", "hanging", "false"));
                case 'M' -> put(level, item.x(), item.z(), item.k(),
                        item.id().equals("barrel") ? V5Decor.mc("barrel", "facing", "up") : V5Decor.mc(item.id()));
                case 'R' -> {
                    int i = item.x() + item.z() * w;
                    for (int y = 2; y < level.height[i]; y++)
                        placeMachine(level, item.x(), item.z(), y, "pipe_riser", item.facing(), false);
                }
                case 'X' -> placeMachine(level, item.x(), item.z(), 0, item.id(), item.facing(), false);
                case 'Z' -> {
                    // Footprint-Felder reservieren, das Ankerfeld bekommt den Block
                    for (int[] off : V5Zcraft.footprint(item.id(), zf(item.id(), item.facing()))) {
                        int i = item.x() + off[0] + (item.z() + off[1]) * w;
                        if (!level.props.containsKey(i)) level.props.put(i, new BlockState[0]);
                    }
                    level.props.remove(Integer.valueOf(item.x() + item.z() * w));
                    boolean onTable = TABLETOP.contains(item.id());
                    if (onTable) put(level, item.x(), item.z(), 0, V5Decor.prop("woodendrawer", item.facing()));
                    put(level, item.x(), item.z(), onTable ? 1 : 0,
                            V5Zcraft.state(item.id(), zf(item.id(), item.facing())));
                    // Marked owned so settle leaves this prop as placed.
                    level.owned.add(item.x() + item.z() * w);
                }
                default -> { }
            }
        }
        // Claimed cells block neighbouring islands within one cell.
        taken.addAll(cells);
        // Any claimed cell serves as anchor. The island becomes one soft feature whose removal in
        // removeSoft clears every cell.
        int anchor = cells.iterator().next();
        level.soft.put(anchor, cells.stream().mapToInt(Integer::intValue).toArray());
        level.softFull.add(anchor);
        return true;
    }

    private void centrePiece(Level lv, Chamber ch, String[] tables, String[] chairs,
                             long seed) {
        // The table goes in the chamber centre. Chairs go north, south and two cells east, each
        // facing the table, and only if the table was placed.
        int cx = ch.x0() + ch.w() / 2, cz = ch.z0() + ch.d() / 2;
        if (zc(lv, cx, cz, tables[pick(hash(cx, cz, seed), tables.length)],
                "north")) {
            zc(lv, cx, cz - 1, chairs[pick(hash(cx, cz, seed + 1), chairs.length)],
                    "south");
            zc(lv, cx, cz + 1, chairs[pick(hash(cx, cz, seed + 2), chairs.length)],
                    "north");
            zc(lv, cx + 2, cz, chairs[pick(hash(cx, cz, seed + 3), chairs.length)],
                    "west");
        }
    }

    /** 幸存者生活区：床铺、柜子、沙发与食品用品、折叠桌椅等居家物品。 */
    private void survivorQuarters(Level lv, Chamber ch, List<Integer> col, long seed) {
        // Wall rim first: beds, cabinets, sofa and heater, on about half the free rim cells.
        furnishZc(lv, col, new String[]{"bunk_bed", "sfz_tiejiachuang", "sfz_mubanchuang",
                        "scavbed", "junkbed", "sleepingbag", "sfz_huowujia", "sfz_tiejiazi",
                        "locker_1", "coathanger_1", "sfz_changshafa",
                        "sfz_bilu_1", "heater_1"},
                2, seed);
        // The centre table is a fallback for when no wohnen island fits.
        if (islands(lv, ch.x0(), ch.z0(), ch.w(), ch.d(), "wohnen", 28, seed) == 0) {
            centrePiece(lv, ch, new String[]{"sfz_zhuozi", "folding_table", "broken_table_1"},
                    new String[]{"sfz_dengzi", "folding_chair_1", "broken_chair_1"}, seed);
        }
        // Small items on the rim cells still free, with a different salt from the first pass.
        furnishZc(lv, col, new String[]{"sfz_laoshishouyinji", "sfz_dianshi", "foodandwater",
                        "sfz_dimiandeyifu", "lightstick_1", "sfz_dengshanbao"},
                2, seed + 9);
        // Carpets fill the free cells within two of the centre, about three in four, in brown or
        // red.
        for (int z = ch.z0() + 2; z < ch.z0() + ch.d() - 2; z++)
            for (int x = ch.x0() + 2; x < ch.x0() + ch.w() - 2; x++)
                if (freeFloor(lv, x, z) && pick(hash(x, z, seed), 4) != 0
                        && Math.abs(x - (ch.x0() + ch.w() / 2)) <= 2
                        && Math.abs(z - (ch.z0() + ch.d() / 2)) <= 2)
                    put(lv, x, z, 0, V5Decor.mc(pick(hash(x, z, seed + 4), 2) == 0
                            ? "brown_carpet" : "red_carpet"));
        lights(lv, col, 2, "lantern");
    }

    /** 幸存者基地：床铺、灶台、货架、工作台、发电机、柜子等功能设备。 */
    private void survivorBase(Level lv, Chamber ch, List<Integer> col, long seed) {
        // Pillars every 9 cells, then a guard post, islands, rim props, a cabinet and small items.
        // Each step takes only cells the earlier ones left free.
        pillars(lv, ch, V5Decor.mc("stone_bricks"), V5Decor.mc("chiseled_stone_bricks"), 9);
        guardPost(lv, ch.x0(), ch.z0(), ch.w(), ch.d(), seed);
        islands(lv, ch.x0(), ch.z0(), ch.w(), ch.d(), "basis", 26, seed);
        furnishZc(lv, col, new String[]{"bunk_bed", "sfz_tiejiachuang", "sleepingbag",
                        "scavbed", "sfz_zaotai", "sfz_shaokaojia", "sfz_shipingui",
                        "sfz_zhuangmanshuilanzi", "warehouseshelves_1", "sfz_huowujia",
                        "sfz_csmuxiang", "cardbox_1", "gong_zuo_tai_1", "toolcart_1",
                        "sfz_fadianji", "sfz_dianping", "sfz_qiangjiazi", "sfz_xiao_sha_qiang",
                        "washbasin", "coathanger_1", "sfz_lanzi"},
                2, seed);
        cabinet(lv, col, seed);
        furnishRoom(lv, col,
                new String[]{"woodencrate", "knapsack", "radio", "bed", "foldingchair"},
                3, seed + 3, "barrel");
        lights(lv, col, 4, "lantern");
    }

    /** 暗门房间：沿 door→房间中心的曼哈顿 L 路径开通道，从房间一端往回扫；
     *  路径须接上已开挖的格子，否则整间放弃。 */
    private void secret(Level lv, V5Sewer.Secret s) {
        // Corner of the secret room from its centre.
        int x0 = (int) Math.round(s.x() - s.w() / 2.0), z0 = (int) Math.round(s.z() - s.d() / 2.0);
        var path = lPath(s.door(), new V5Geometry.P(s.x(), s.z()));
        var line = new ArrayList<int[]>();
        // Turns the L path from the door waypoint to the room centre into unit cell steps, x first
        // then z within each leg.
        for (int i = 0; i + 1 < path.size(); i++) {
            int cx = (int) Math.floor(path.get(i).x()), cz = (int) Math.floor(path.get(i).z());
            int tx = (int) Math.floor(path.get(i + 1).x()), tz = (int) Math.floor(path.get(i + 1).z());
            line.add(new int[]{cx, cz});
            while (cx != tx || cz != tz) {
                if (cx != tx) cx += Integer.signum(tx - cx);
                else cz += Integer.signum(tz - cz);
                line.add(new int[]{cx, cz});
            }
        }
        var cells = new ArrayList<Integer>();
        boolean anchored = false;
        // Scans from the room end back toward the door. Cells inside the room are skipped, rock
        // cells are collected as the passage, and the scan stops at the first already-carved floor
        // cell, which anchors it.
        for (int j = line.size() - 1; j >= 0 && !anchored; j--) {
            int cx = line.get(j)[0], cz = line.get(j)[1];
            if (cx >= x0 && cx < x0 + s.w() && cz >= z0 && cz < z0 + s.d()) continue;
            // Running off the grid ends the scan unanchored.
            if (!inside(cx, cz)) break;
            int i = cx + cz * w;
            if (lv.kind[i] == 1) anchored = true;
            else if (!cells.contains(i)) cells.add(i);
        }
        // Without an anchor neither the room nor the passage is carved.
        if (!anchored) return;
        for (int z = z0; z < z0 + s.d(); z++)
            for (int x = x0; x < x0 + s.w(); x++) {
                if (!inside(x, z)) continue;
                int i = x + z * w;
                // Existing floor of another style keeps its look. Only rock and earlier secret
                // floor become secret floor, at least 3 high.
                if (lv.kind[i] == 1 && lv.style[i] != 3) continue;
                lv.kind[i] = 1;
                lv.height[i] = (byte) Math.max(lv.height[i], 3);
                lv.style[i] = 3;
            }
        // The passage is 2 high, style 3.
        for (int i : cells) {
            lv.kind[i] = 1;
            lv.height[i] = (byte) Math.max(lv.height[i], 2);
            lv.style[i] = 3;
        }
        // The last collected cell lies beside existing floor, and designed() walls its first two
        // layers with cracked stone bricks.
        if (!cells.isEmpty()) lv.hiddenDoors.add(cells.get(cells.size() - 1));  // 入口：紧邻已有通道的一格
    }

    /** 蓄水池与溢流室内部标为水渠；蓄水池每 6 格立石砖柱，溢流室中线铺石砖台阶板。 */
    private void basins(Level lv, V5Sewer.Network n) {
        // Only rueckhaltebecken and ueberlaufkammer rooms are changed.
        for (var r : n.rooms()) {
            boolean pit = r.kind().equals("rueckhaltebecken"),
                    shaft = r.kind().equals("ueberlaufkammer");
            if (!pit && !shaft) continue;
            int x0 = (int) Math.round(r.x() - r.w() / 2.0), z0 = (int) Math.round(r.z() - r.d() / 2.0);
            for (int z = z0 + 3; z < z0 + r.d() - 3; z++)
                for (int x = x0 + 3; x < x0 + r.w() - 3; x++) {
                    if (!inside(x, z)) continue;
                    int i = x + z * w;
                    if (lv.kind[i] != 1) continue;
                    lv.channel[i] = true;
                    // In a rueckhaltebecken, cells whose offset from the corner is a multiple of 6
                    // on both axes get a dry seven-block column. With the inner area starting at
                    // +3, the first one is at +6, +6.
                    if (pit && Math.floorMod(x - x0, 6) == 0 && Math.floorMod(z - z0, 6) == 0) {
                        lv.channel[i] = false;
                        lv.props.put(i, column(V5Decor.mc("stone_bricks"), V5Decor.mc("stone_bricks"),
                                V5Decor.mc("stone_bricks"), V5Decor.mc("stone_bricks"),
                                V5Decor.mc("stone_bricks"), V5Decor.mc("stone_bricks"),
                                V5Decor.mc("chiseled_stone_bricks")));
                    }
                    // In an ueberlaufkammer the centre column along x keeps its water but gets a
                    // bottom slab on layer 1.
                    if (shaft && x == x0 + r.w() / 2)
                        lv.props.put(i, column(V5Decor.mc("stone_brick_slab", "type", "bottom")));
                }
        }
    }

    /** 沿墙格子按 1/oneIn 概率摆放家具，返回放置数量。 */
    private int furnishRoom(Level lv, List<Integer> col, String[] kinds, int oneIn,
                            long seed, String cargo) {
        // Each rim cell gets a roughly 1 in oneIn chance, decided by its own hash. Occupied cells
        // are skipped.
        int placed = 0;
        for (int i : col) {
            long hh = hash(i, seed, 3);
            if (pick(hh, oneIn) != 0 || lv.props.containsKey(i)) continue;
            String kind = kinds[pick(hh >>> 5, kinds.length)];
            BlockState head = V5Decor.prop(kind, lv.awayFromWall(i));
            // Flat kinds are marked so walks pass over them.
            boolean placedFlat = head != null && LOW.contains(kind);
            // When the kind has no prop, cargo replaces it about one time in three.
            if (head == null && cargo != null && pick(hh, 3) == 0)
                head = V5Decor.mc(cargo, "facing", "up");
            BlockState top = head != null && TABLETOP.contains(kind)
                    ? V5Decor.prop("woodendrawer", lv.awayFromWall(i)) : null;
            // Tabletop kinds need height 2 for drawer plus item. Kinds with no state and no cargo
            // place nothing.
            if (top != null && lv.height[i] < 2 || head == null) continue;
            lv.props.put(i, top != null ? column(top, head) : column(head));
            // Each piece is a single-cell soft feature that unblock may remove.
            lv.soft.put(i, new int[]{i});
            if (placedFlat) lv.flat.add(i);
            placed++;
        }
        return placed;
    }

    /** 灯具：沿墙格子等距悬挂，最多 max 盏；一盏都没挂上时逐格补挂一盏。 */
    private void lights(Level lv, List<Integer> col, int max, String lamp) {
        // Tries evenly spaced rim cells. 20 cells with max 2 gives step 10 and tries cells 0 and
        // 10.
        int placed = 0, step = Math.max(1, col.size() / Math.max(1, max));
        for (int i = 0; i < col.size() && placed < max; i += step)
            if (hangLight(lv, col.get(i), lamp)) placed++;
        // If none of the spaced cells worked, the rim is scanned cell by cell for one lantern.
        for (int i = 0; i < col.size() && placed < Math.min(1, max); i++)
            if (hangLight(lv, col.get(i), lamp)) placed++;
    }

    private boolean hangLight(Level lv, int i, String lamp) {
        // The lamp goes in the floor cell one step out from the wall, at its top layer, so it
        // hangs in front of the wall rather than above the rim cell itself.
        String f = lv.awayFromWall(i);
        int above = i + (f.equals("east") ? 1 : f.equals("west") ? -1 : f.equals("south") ? w : -w);
        if (above < 0 || above >= w * h || lv.kind[above] != 1) return false;
        int y = lv.height[above] - 1;
        var old = lv.props.get(above);
        // An empty column marks an occupied footprint. An occupied top layer, or an occupied layer
        // right below it, also blocks the lamp.
        if (old != null && (old.length == 0 || y < old.length && old[y] != null)) return false;
        if (old != null && y - 1 >= 0 && y - 1 < old.length && old[y - 1] != null) return false;
        put(lv, above % w, above / w, y, hanging(lamp));
        return true;
    }

    /** 按房间类型布置家具并挂灯；工坊补工作站；暗门小房间另行布置。 */
    private void furnishUpper(Level lv, V5Sewer.Network n) {
        // Room counter feeding the salts, so each room gets its own hashes.
        int rn = 0;
        for (var r : n.rooms()) {
            rn++;
            int x0 = (int) Math.round(r.x() - r.w() / 2.0), z0 = (int) Math.round(r.z() - r.d() / 2.0);
            var col = wallSide(lv, x0, z0, r.w(), r.d());
            String[] kinds = switch (r.kind()) {
                case "wartungsraum" -> new String[]{"metalcabinet", "toolbox", "woodencrate",
                        "medicalbox", "stretcher", "foldingchair", "radio", "knapsack",
                        "firstaidkit", "lockers"};
                case "lagerhalle" -> new String[]{"woodencrate", "woodenpallets", "oildrum",
                        "plasticbox", "goodsshelves", "carton", "woodencrate", "acrate"};
                case "verteilerhalle" -> new String[]{"trashbag", "woodencrate", "bodybag",
                        "oildrum", "knapsack"};
                case "pumpwerk" -> new String[]{"electricbox", "metalcabinet", "toolbox",
                        "oiltank", "metaldrawer", "fire_extinguisher"};
                case "rueckhaltebecken" -> new String[]{"trashbag_2", "oildrum",
                        "remains_3", "bottle"};
                case "ueberlaufkammer" -> new String[]{"trashbag_2", "oildrum", "remains_3",
                        "bottle"};
                case "werkstatt" -> new String[]{"toolbox", "weapon_rack", "generator",
                        "metaldrawer", "electricbox", "weaponbox", "ammunitionbox"};
                default -> new String[]{"trashbag"};
            };
            String[] large = switch (r.kind()) {
                case "wartungsraum" -> new String[]{"electric_box_1", "controlltable_1",
                        "toolcart_1", "scavbed", "heater_1", "sfz_dakaideyiliaoxiang"};
                case "lagerhalle" -> new String[]{"sfz_shuiniguan", "sfz_gangguandui",
                        "warehouseshelves_1", "cardbox_1", "sfz_csmuxiang", "sfz_shuiniguan_1"};
                case "pumpwerk" -> new String[]{"electric_box_1", "controlltable_3",
                        "toolcart_1", "sfz_youtong"};
                case "werkstatt" -> new String[]{"gong_zuo_tai_1", "sfz_daxinggongjuxiang", "toolcart_1",
                        "toolbox_1", "sfz_dishangmeiqiguan"};
                default -> new String[]{"sfz_lajidai", "sfz_ss", "sfz_zawudui"};
            };
            // Large V5Zcraft props on about a third of rim cells, then small props and lights.
            furnishZc(lv, col, large, 3, 900 + rn);
            int sizeMore = furnishRoom(lv, col, kinds, 3, rn, "barrel");
            // Wider rooms get more lights: one extra per 16 cells of width.
            lights(lv, col, 2 + r.w() / 16, "lantern");
            // Vanilla work blocks, each on the first rim cell still free.
            if (r.kind().equals("werkstatt"))  // 工坊补工作站：砧、磨石、锻造台、工作台
                for (String st : new String[]{"anvil", "grindstone", "smithing_table",
                        "crafting_table"}) {
                    for (int i : col)
                        if (!lv.props.containsKey(i)) {
                            lv.props.put(i, column(st.equals("grindstone")
                                    ? V5Decor.mc(st, "face", "floor") : V5Decor.mc(st)));
                            break;
                        }
                }
            if ((r.kind().equals("wartungsraum") || r.kind().equals("werkstatt")) && !col.isEmpty()) {
                int carpet = col.get(pick(hash(rn, 7, 7), col.size()));
                if (!lv.props.containsKey(carpet)) lv.props.put(carpet, column(V5Decor.mc("brown_carpet")));
            }
            // A room that got no small props still gets one barrel on its first rim cell if free.
            if (sizeMore == 0 && !col.isEmpty() && !lv.props.containsKey(col.get(0)))
                lv.props.put(col.get(0), column(V5Decor.mc("barrel", "facing", "up")));
        }
        // 暗门小房间：床铺、杂物，再放一支未点燃的蜡烛。
        int sr = 0;
        // Secret rooms are furnished after the network rooms, with salts from 950 and 100.
        for (var s : n.secrets()) {
            sr++;
            var col = wallSide(lv, (int) Math.round(s.x() - s.w() / 2.0),
                    (int) Math.round(s.z() - s.d() / 2.0), s.w(), s.d());
            furnishZc(lv, col, new String[]{"scavbed", "junkbed", "sleepingbag",
                            "foodandwater", "lightstick_1", "sfz_dengshanbao",
                            "sfz_laoshishouyinji", "ammobox_1",
                            "sfz_dishangguantou_1"}, 2, 950 + sr);
            furnishRoom(lv, col, new String[]{"bed", "knapsack", "foldingchair",
                    "table", "radio", "ziptopcan", "bottle", "firstaidkit", "weaponbox", "ammunitionbox", "woodencrate", "remains_2", "blood"}, 2, 100 + sr, "barrel");
            if (!col.isEmpty()) {
                int candle = col.get(pick(hash(sr, 1, 9), col.size()));
                if (!lv.props.containsKey(candle))
                    lv.props.put(candle, column(V5Decor.mc("candle", "lit", "false", "candles", "2")));
            }
        }
    }

    /** 沿管线路径每隔一段挂灯（仅主干）或在贴墙格子放杂物。 */
    private void life(Level lv, List<V5Geometry.P> pts, long seed, boolean trunk, String lamp, int every) {
        // Distance along the path. Lamps go first at 20 to 39 blocks and then every 44, clutter
        // first at 6 and then every `every` to 2*`every` - 1 blocks.
        double d = 0, nextLamp = 20 + pick(hash(seed, 0, 1), 20), nextClutter = 6;
        for (int i = 1; i < pts.size(); i++) {
            d += pts.get(i).dist(pts.get(i - 1));
            var c = pts.get(i);
            boolean wantLamp = trunk && d >= nextLamp, wantLet = d >= nextClutter;
            if (!wantLamp && !wantLet) continue;
            // When both are due at one point only the lamp is placed, but both thresholds move on.
            if (wantLamp) nextLamp += 44;
            if (wantLet) nextClutter += every + pick(hash(seed, i, 2), every);
            // Takes the first dry, free rim cell in a square widening from 0 to 4 cells around the
            // path point, skipping hidden doors and kept cells.
            int pick = -1;
            for (int r = 0; r <= 4 && pick < 0; r++)
                for (int dz = -r; dz <= r && pick < 0; dz++)
                    for (int dx = -r; dx <= r && pick < 0; dx++) {
                        int cx = (int) Math.floor(c.x()) + dx, cz = (int) Math.floor(c.z()) + dz;
                        if (!inside(cx, cz)) continue;
                        int i0 = cx + cz * w;
                        if (lv.kind[i0] == 1 && !lv.channel[i0] && !lv.props.containsKey(i0)
                                && !lv.hiddenDoors.contains(i0)
                                && !lv.keep.contains(i0) && lv.byWall(i0)) pick = i0;
                    }
            if (pick < 0) continue;
            // A lamp is hung in front of that rim cell, and no clutter goes there.
            if (wantLamp) { hangLight(lv, pick, lamp); continue; }
            long hh = hash(pick, seed, 5);
            String[] creature = {"sfz_ss", "deadpmc_2", "sfz_lajidai", "sfz_laji",
                    "sfz_dishangxueye", "sleepingbag", "foodandwater", "sfz_zawudui",
                    "luntai_1", "sfz_dishangguantou_1", "fierbarrol_1",
                    "sfz_yiduizhuantou", "lightstick_1"};
            // About two tries in three place a V5Zcraft prop. The rest, and failed props, fall
            // through to the column below.
            if (pick(hh, 3) != 0 && zc(lv, pick % w, pick / w,
                    creature[pick(hh >>> 4, creature.length)], lv.awayFromWall(pick))) continue;
            int hgt = lv.height[pick];
            var wall = new BlockState[hgt];
            long h1 = hash(pick, seed, 4);
            String[] clutter = {"trashbag", "trashbag_2", "bottle", "wastepaper_1",
                    "remains_1", "bodybag", "urinepool", "carton",
                    "knapsack", "newspaper", "remains_5", "blood_2", "trashbag_3", "luggage"};
            // In damaged styles 4 and 5, 9 of 12 rolls give clutter, 2 a cobweb at the top layer
            // and 1 a bone block. Other styles always get clutter.
            boolean damaged = lv.style[pick] == 4 || lv.style[pick] == 5;
            int roll = pick(h1, 12);
            if (roll < 9 || !damaged) {
                String kind = clutter[pick(h1 >>> 7, clutter.length)];
                wall[0] = V5Decor.prop(kind, lv.awayFromWall(pick));
                if (wall[0] != null && LOW.contains(kind)) lv.flat.add(pick);
            }
            else if (roll < 11) wall[hgt - 1] = V5Decor.mc("cobweb");
            else wall[0] = V5Decor.mc("bone_block", "axis", "y");
            // A missing clutter prop falls back to a crate. The cell is skipped only if that is
            // missing too.
            if (wall[0] == null && wall[hgt - 1] == null)
                wall[0] = V5Decor.prop("woodencrate", lv.awayFromWall(pick));
            if (wall[0] == null && wall[hgt - 1] == null) continue;
            lv.props.put(pick, wall);
            // Only base-layer items are soft. A cobweb alone is not registered.
            if (wall[0] != null) lv.soft.put(pick, new int[]{pick});
        }
    }

    /** 为每条管线布置沿途的灯和杂物。 */
    private void tunnelLife(Level lv, V5Sewer.Network n) {
        // Edges are numbered from 1 as seeds, so each tunnel gets different spacing.
        int seed = 0;
        for (var e : n.edges()) {
            var pts = e.path();
            seed++;
            life(lv, pts, seed, e.size() == V5Sewer.Size.TRUNK, "lantern", 9);
        }
    }

    /**
     * Collapses on the upper level run in the shallow mode.
     */
    private void collapse(Level lv, V5Geometry.P c) {
        collapse(lv, c, false);
    }

/*
 * v5 阴沟写入：在逐格的 {@link Level} 上摆放塌方、井盖、zcraft 器材与下水道机器。
 * 所有摆位走 {@link Level} 的读写接口。
 */

    /** 塌陷：在点周围半径约 4 格内堆碎石；靠墙格只在顶层放蛛网。 */
    private void collapse(Level L, V5Geometry.P town, boolean deep) {
        // Affects cells within 4.2 of the centre. Only channel tunnels (style 0), lower passages
        // (style 4), and in deep mode style 5 rooms are hit. Deep mode also spares cells that
        // already hold props.
        int cx = (int) Math.floor(town.x()), cz = (int) Math.floor(town.z());
        for (int dz = -4; dz <= 4; dz++) for (int dx = -4; dx <= 4; dx++) {
            int x = cx + dx, z = cz + dz;
            if (!inside(x, z)) continue;
            int k = x + z * w;
            if (L.kind[k] != 1 || !(L.style[k] == 0 || L.style[k] == 4
                    || (deep && L.style[k] == 5)) || (deep && L.props.containsKey(k))) continue;
            double dist = Math.hypot(dx, dz); if (dist > 4.2) continue;
            boolean wall = L.byWall(k);
            // Open cells get a rubble stack that shrinks with distance: height 5 at distance 2
            // gives 3 blocks, and at least 1 block is always placed. Wall-side cells get only a
            // cobweb at the top and are kept clear.
            int sink = wall ? 0 : Math.max(1, (int) Math.round(L.height[k] - dist));
            long h = hash(x, z, 6);
            BlockState[] cell = new BlockState[L.height[k]]; // 碎石堆高随距中心距离递减
            for (int m = 0; m < Math.min(sink, L.height[k]); m++)
                cell[m] = switch (pick(h >>> m * 3, 4)) {
                    case 0 -> V5Decor.mc("gravel");
                    case 1 -> V5Decor.mc("andesite");
                    case 2 -> V5Decor.mc("mossy_cobblestone");
                    default -> V5Decor.mc("cobblestone");
                };
            if (wall) { // 靠墙：顶层放蛛网并保留该格
                cell[L.height[k] - 1] = V5Decor.mc("cobweb"); L.keep.add(k);
            }
            // Rubble cells stop being water so the pile sits on floor.
            if (sink > 0) L.channel[k] = false; // 堆了碎石的格不再作水道
            L.props.put(k, cell);
            // Piles are full soft features, so unblock removes the whole pile if it cuts off a
            // route.
            if (sink > 0) { L.soft.put(k, new int[]{k}); L.softFull.add(k); }
        }
    }

    /** 井盖：在每个井位附近找一格靠墙的空地作为街道井道。 */
    private void manholes(Level L, V5Sewer.Network net) {
        // Manholes closer than 30 to one already placed are skipped.
        List<V5Geometry.P> made = new ArrayList<>();
        for (V5Geometry.P mh : net.manholes()) {
            if (made.stream().anyMatch(m -> m.dist(mh) < 30)) continue; // 30 格内只放一个
            int best = -1;
            for (int r = 0; r <= 4 && best < 0; r++)
                for (int dz = -r; dz <= r && best < 0; dz++)
                    for (int dx = -r; dx <= r && best < 0; dx++) {
                        int tx = (int) Math.floor(mh.x()) + dx, tz = (int) Math.floor(mh.z()) + dz;
                        // Shaft cells must lie 20 or more cells from every edge and outside lots,
                        // on dry, bare, channel-tunnel floor against a wall.
                        if (!inside(tx, tz) || tx < 20 || tz < 20 || tx >= w - 20 || tz >= h - 20) continue;
                        int k = tx + tz * w;
                        if (L.kind[k] != 1 || L.channel[k] || L.style[k] != 0
                                || lot[k] || L.props.containsKey(k)
                                || !L.byWall(k)) continue;
                        best = k;
                    }
            if (best < 0) continue;
            // The facing away from the wall becomes the ladder's facing, and the wall behind is
            // where wayfinding puts its exit light.
            streetShafts.put(best, L.awayFromWall(best));
            made.add(mh);
        }
    }

    /** b7 下水道机器方块 + 朝向。 */
    static BlockState machine(String type, String facingCn) {
        // The machine block for a type with its facing. machineFits treats a null result as not
        // placeable.
        return V5Decor.b("b7_cities:sewer_" + type,
                "facing", facingCn);
    }

    /**
     * North, south and east map to their opposites. Anything else counts as west and yields east.
     */
    private static String opposite(String facingCn) {
        return switch (facingCn) {
            case "north" -> "south";
            case "south" -> "north";
            case "east" -> "west";
            default -> "east";
        };
    }

    /** 摆一件 zcraft 器材，并登记为软体。 */
    private boolean zc(Level L, int x, int z, String key, String oppositeCn) {
        // Placements through this overload are soft, so unblock may remove them.
        return zc(L, x, z, key, oppositeCn, true);
    }

    private boolean canZc(Level L, int x, int z, String key, String oppositeCn) {
        // Same fit test as zc without placing: the prop needs a state, and its anchor and
        // footprint must be free floor.
        if (V5Zcraft.state(key, zf(key, oppositeCn)) == null) return false;
        if (!freeFloor(L, x, z)) return false;
        for (int[] o : V5Zcraft.footprint(key, zf(key, oppositeCn)))
            if (!freeFloor(L, x + o[0], z + o[1])) return false;
        return true;
    }

    private boolean zc(Level L, int x, int z, String key, String oppositeCn, boolean soft) {
        BlockState bs = V5Zcraft.state(key, zf(key, oppositeCn));
        if (bs == null) return false;
        List<int[]> fp = V5Zcraft.footprint(key, zf(key, oppositeCn));
        boolean tabletop = TABLETOP.contains(key);
        BlockState base = tabletop ? V5Decor.prop("woodendrawer", oppositeCn) : null;
        // A tabletop item needs a drawer state, height 2 and a one-cell footprint.
        if (tabletop && (base == null || L.height[x + z * w] < 2 || fp.size() > 1)) return false;
        for (int[] o : fp) if (!freeFloor(L, x + o[0], z + o[1])) return false;
        int k = x + z * w;
        if (!freeFloor(L, x, z)) return false;
        // All cells were checked free above. The anchor leads the cell list so the soft entry
        // stays keyed to it.
        List<Integer> cells = new ArrayList<>(); cells.add(k);
        for (int[] o : fp) {
            int ok = (x + o[0]) + (z + o[1]) * w;
            L.props.put(ok, new BlockState[0]); // 空列：只占格，不摆物块
            if (ok != k) cells.add(ok);
        }
        // The anchor column spans the full height. A tabletop item sits at layer 1 on its drawer.
        BlockState[] col = new BlockState[L.height[k]];
        col[0] = tabletop ? base : bs;
        if (tabletop) col[1] = bs;
        L.props.put(k, col);
        // Non-soft placements, such as guard posts, are never evicted by unblock.
        if (soft) L.soft.put(k, cells.stream().mapToInt(Integer::intValue).toArray());
        // Only single-cell, non-tabletop LOW props count as flat.
        if (LOW.contains(key) && fp.size() <= 1 && !tabletop) L.flat.add(k);
        // Owned, so settle does not turn or move it.
        L.owned.add(k);
        return true;
    }

    /** 按 1/periodHouse 的概率在各格摆一件池中器材，返回摆成的件数。 */
    private int furnishZc(Level L, List<Integer> room, String[] pool,
                                 int periodHouse, long salt) {
        // Each cell draws about a 1 in periodHouse chance and a pool entry from one hash. Returns
        // how many props were actually placed.
        int n = 0;
        for (int k : room) {
            long h = hash(k, salt, 71);
            if (pick(h, periodHouse) != 0) continue;
            n += zc(L, k % w, k / w, pool[pick(h >>> 5, pool.length)],
                    L.awayFromWall(k)) ? 1 : 0;
        }
        return n;
    }

    /** 可摆放的空地面。 */
    private boolean freeFloor(Level L, int x, int z) {
        // Free floor is carved, dry and empty of props, and not a hidden door, kept cell or
        // reserved/overlay footprint cell.
        if (!inside(x, z)) return false;
        int k = x + z * w;
        return L.kind[k] == 1 && !L.channel[k] && !L.props.containsKey(k)
                && !L.hiddenDoors.contains(k) && !L.keep.contains(k) && !L.reserved.contains(k) && !L.overlay.contains(k);
    }

    /** 在格 (x,z) 的第 y 层写入方块，必要时把该列扩到整高。 */
    private void put(Level L, int x, int z, int y, BlockState s) {
        // Writes nothing for a null state, a non-floor cell or a layer at or above the ceiling.
        if (s == null || !inside(x, z)) return;
        int k = x + z * w;
        if (L.kind[k] != 1 || y >= L.height[k]) return;
        BlockState[] col = L.props.get(k);
        // A missing or short column, including an empty footprint marker, is replaced by a
        // full-height one keeping the old layers. Writing into a marker cell therefore turns it
        // into a real column.
        if (col == null || col.length < L.height[k]) {
            BlockState[] grown = new BlockState[L.height[k]];
            if (col != null) System.arraycopy(col, 0, grown, 0, col.length);
            col = grown; L.props.put(k, col);
        }
        col[y] = s;
    }

    /** 放一台机器：基格底层放本体，其余位置放代理方块。 */
    private boolean placeMachine(Level L, int x, int z, int baseY,
                                        String type, String facingCn, boolean overBelt) {
        // All checks happen first, so a machine is placed whole or not at all.
        if (!machineFits(L, x, z, baseY, type, facingCn, overBelt)) return false;
        BlockState real = machine(type, facingCn), proxy = proxy(type, facingCn);
        String pieceType = topPiece(type);
        List<int[]> cells = V5Machines.cells(type, facingCn);
        int levels = V5Machines.levels(type);
        boolean thin = WALL_PARTS.contains(type);
        long[] drive = new long[cells.size() * levels]; int n = 0;
        for (int[] o : cells) for (int dy = 0; dy < levels; dy++) {
            // The machine block itself goes only at the anchor's bottom layer. Every other part is
            // a proxy.
            boolean front = o[0] == 0 && o[1] == 0 && dy == 0;
            // A bar screen takes its top piece at the third layer above the anchor.
            boolean top = pieceType != null && o[0] == 0 && o[1] == 0 && dy == 2;
            put(L, x + o[0], z + o[1], baseY + dy, front ? real
                    : top ? proxy(type, facingCn, pieceType) : proxy);
            // Packs cell and layer as cell * 16 + layer, the same key writeColumn, whole and store
            // use. Cell 1000 at layer 2 is 16002. Layers stay below 16 because heights stay small.
            long at = ((long) (x + o[0]) + (long) (z + o[1]) * w) * 16 + baseY + dy;
            if (thin) L.thin.add(at); // 贴墙件登记为薄件
            drive[n++] = at;
        }
        // Every part of a multi-part machine maps to the whole group, so writeColumn can drop all
        // parts together if any part cannot be written.
        if (drive.length > 1) for (long d : drive) L.machines.put(d, drive); // 多格件登记为一组
        return true;
    }

    private static String zf(String key, String oppositeCn) {
        // Adds the per-model turn V5Decor reports for this V5Zcraft id to the wanted facing, or
        // keeps the facing when the turn is 0.
        int cal = V5Decor.facingTurn("zcraft_decorations:" + key);
        return cal == 0 ? oppositeCn : V5Decor.turn(oppositeCn, cal);
    }

    private static String topPiece(String type) {
        // Only bar screens have a top piece.
        return type.equals("bar_screen") ? "bar_screen_top" : null;
    }

    /** 清掉 (x,z) 周围八格中的贴墙件。 */
    private void clearWallPartsAround(Level L, int x, int z) {
        // Strips wall parts from the eight cells around a ladder and drops their thin marks,
        // whatever their layer.
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            if ((dx == 0 && dz == 0) || !inside(x + dx, z + dz)) continue;
            int k = (x + dx) + (z + dz) * w;
            BlockState[] col = L.props.get(k);
            if (col == null) continue;
            for (int y = 0; y < col.length; y++)
                if (col[y] != null && wallPart(col[y])) {
                    col[y] = null;
                    L.thin.remove(k * 16L + y);
                }
        }
    }

    /**
     * Compares by identity against the machine state of each wall part type and facing.
     */
    private static boolean wallPart(BlockState s) {
        for (String type : WALL_PARTS) {
            String[] facings = {"north", "south", "east", "west"};
            for (String f : facings)
                if (s == machine(type, f)) return true;
        }
        return false;
    }

    /**
     * True for cells holding a street shaft or level link ladder.
     */
    public boolean ladderAt(int x, int z) {
        if (!inside(x, z)) return false;
        int k = x + z * w;
        return streetShafts.containsKey(k) || levelLinks.containsKey(k);
    }

    /** 周围八格中是否有井道或层间连接。 */
    private boolean besideLadder(int x, int z) {
        for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
            if ((dx == 0 && dz == 0) || !inside(x + dx, z + dz)) continue;
            int k = (x + dx) + (z + dz) * w;
            if (streetShafts.containsKey(k) || levelLinks.containsKey(k)) return true;
        }
        return false;
    }

    private static BlockState proxy(String type, String facingCn) {
        return proxy(type, facingCn, "none");
    }

    /** 代理方块：inset 按机器类型取 2 / 1 / 0。 */
    private static BlockState proxy(String type, String facingCn, String piece) {
        // Fuse boxes get inset 2 and control cabinets 1. Every other type is flush.
        String inset = type.equals("fuse_box") ? "2" : type.equals("control_cabinet") ? "1" : "0";
        return V5Decor.b("b7_cities:sewer_machine_proxy", "facing", facingCn, "inset", inset, "piece", piece);
    }

    /** 机器能否放下：各格须在同一区块内，避开井道、层间连接与已占位置。 */
    private boolean machineFits(Level L, int x, int z, int baseY,
                                       String type, String facingCn, boolean overBelt) {
        // A type with no machine state cannot be placed.
        if (machine(type, facingCn) == null) return false;
        BlockState proxy = proxy(type, facingCn);
        List<int[]> cells = V5Machines.cells(type, facingCn);
        int levels = V5Machines.levels(type);
        if (!(cells.size() <= 1 && levels <= 1 || proxy != null)) return false; // 多格机器需要代理方块
        // Every part must lie in the anchor's chunk, so the whole machine is written in one
        // writeCurrentChunk call. With originX 0, an anchor at x 15 with a part at x 16 falls in
        // chunks 0 and 1 and is refused.
        int chunkX = Math.floorDiv(originX + x, 16), chunkZ = Math.floorDiv(originZ + z, 16);
        for (int[] o : cells) {
            int tx = x + o[0], tz = z + o[1];
            if (!inside(tx, tz)) return false;
            if (Math.floorDiv(originX + tx, 16) != chunkX || Math.floorDiv(originZ + tz, 16) != chunkZ) return false;
            int k = tx + tz * w;
            // Channels are allowed only when overBelt is set, as for screens and ceiling pipes.
            if (L.kind[k] != 1 || (!overBelt && L.channel[k]) || L.hiddenDoors.contains(k)) return false;
            // Kept cells refuse only floor-level parts. Wall and ceiling parts may hang above a
            // doorway.
            if (baseY == 0 && L.keep.contains(k)) return false;
            if (streetShafts.containsKey(k) || levelLinks.containsKey(k)) return false;
            if (WALL_PARTS.contains(type) && besideLadder(tx, tz)) return false;
            // The stack must fit under the ceiling: a 2-level machine at base 0 needs height 2.
            if (baseY + levels > L.height[k]) return false;
            BlockState[] col = L.props.get(k);
            // Empty footprint markers and occupied layers both refuse.
            if (col != null && col.length == 0) return false;
            for (int dy = 0; dy < levels; dy++)
                if (col != null && baseY + dy < col.length && col[baseY + dy] != null) return false;
        }
        return true;
    }

    /** 泵组：背后一格须为 kind 2；沿反方向摆 管—闸阀—管—(立管)—泵机。 */
    private boolean pumpSet(Level L, int x, int z, String outCn, boolean withRiser) {
        // The set runs from the wall into the room. (dx, dz) is the step away from the wall:
        // "north" output means the wall is north and the set runs south.
        int dx = outCn.equals("east") ? -1 : outCn.equals("west") ? 1 : 0;
        int dz = outCn.equals("south") ? -1 : outCn.equals("north") ? 1 : 0;
        // The cell behind the first pipe must be a wall.
        if (!inside(x - dx, z - dz) || L.kind[(x - dx) + (z - dz) * w] != 2) return false;
        for (int i = 0; i <= 6; i++) // 沿线 7 格须为空地面
            if (!freeFloor(L, x + dx * i, z + dz * i)) return false;
        // The pump goes first. If it does not fit, nothing is placed. For an outCn of north
        // starting on row z0 the order is pipe z0, valve z0+1, pipe z0+2, riser z0+3, pump z0+4.
        if (!placeMachine(L, x + 4 * dx, z + 4 * dz, 0, "pump_unit", outCn, false)) return false;
        placeMachine(L, x, z, 0, "pipe", outCn, false);
        placeMachine(L, x + dx, z + dz, 0, "gate_valve", outCn, false);
        placeMachine(L, x + 2 * dx, z + 2 * dz, 0, "pipe", outCn, false);
        int lx = x + 3 * dx, lz = z + 3 * dz; // 立管从第 2 层升到顶
        // The riser climbs from layer 2 to just under the ceiling of its cell.
        int rise = L.height[lx + lz * w];
        if (withRiser) {
            for (int y = 2; y < rise; y++) placeMachine(L, lx, lz, y, "pipe_riser", outCn, false);
        }
        return true;
    }

    /** 集管：沿一排同高格在顶层铺悬管，两端放弯头或三通，可沿墙延伸时向较短一侧延伸。 */
    private void header(Level L, List<int[]> run, boolean eastWest) {
        // Expects run cells in ascending order along the axis. lo and hi come from the first and
        // last.
        if (run.size() < 2) return;
        int x0 = run.get(0)[0], z0 = run.get(0)[1];
        int y = L.height[x0 + z0 * w] - 1;
        String facing = eastWest ? "east" : "south"; // 三通与低端弯头朝东/南
        String back = eastWest ? "west" : "north";   // 高端弯头朝西/北
        int lo = eastWest ? x0 : z0;
        int hi = eastWest ? run.get(run.size() - 1)[0] : run.get(run.size() - 1)[1];
        for (int[] o : run) if (L.height[o[0] + o[1] * w] - 1 != y) return; // 高度不一则放弃
        // Distance from each end to the nearest wall in a straight unobstructed line, or -1 when
        // blocked.
        int ext1 = wallRun(L, x0, z0, hi, y, eastWest, 1);
        int ext2 = wallRun(L, x0, z0, lo, y, eastWest, -1);
        // Pipes extend toward the nearer wall, the high end on a tie, and toward neither when both
        // directions are blocked.
        boolean bore1 = ext1 >= 0 && (ext2 < 0 || ext1 <= ext2);
        boolean bore2 = !bore1 && ext2 >= 0;
        for (int[] o : run) {
            int v = eastWest ? o[0] : o[1];
            // Ends become tees where the pipe continues to a wall and elbows where it stops. Inner
            // run cells are always tees.
            String piece = v == lo
                    ? (bore2 ? "pipe_tee" : "pipe_elbow")
                    : v == hi ? (bore1 ? "pipe_tee" : "pipe_elbow") : "pipe_tee";
            String f = !piece.equals("pipe_elbow") ? facing
                    : v == lo ? facing : back;
            BlockState[] col = L.props.get(o[0] + o[1] * w);
            if (col != null && y < col.length) col[y] = null; // 先清掉该层原有方块
            placeMachine(L, o[0], o[1], y, piece, f, true);
        }
        // Hung pipes fill the cells between the run cells and along the chosen extension.
        for (int v = lo + 1; v < hi; v++)
            placeMachine(L, eastWest ? v : x0, eastWest ? z0 : v, y, "pipe_hung", facing, true);
        if (bore1) for (int i = 1; i <= ext1; i++)
            placeMachine(L, eastWest ? hi + i : x0, eastWest ? z0 : hi + i, y, "pipe_hung", facing, true);
        if (bore2) for (int i = 1; i <= ext2; i++)
            placeMachine(L, eastWest ? lo - i : x0, eastWest ? z0 : lo - i, y, "pipe_hung", facing, true);
    }

    /** 从端点沿轴向外找可延伸的悬管长度：遇到 kind 2 格返回已走格数，受阻则返回 -1。 */
    private int wallRun(Level L, int x0, int z0, int endV, int y,
                               boolean eastWest, int sign) {
        // Looks at most 63 cells out. Leaving the grid, rock, a different ceiling height or an
        // occupied top layer returns -1.
        for (int i = 1; i < 64; i++) {
            int x = eastWest ? endV + sign * i : x0;
            int z = eastWest ? z0 : endV + sign * i;
            if (!inside(x, z)) return -1;
            int k = x + z * w;
            // Reaching a wall returns the number of open cells crossed, so a wall right next to
            // the end gives 0.
            if (L.kind[k] == 2) return i - 1;
            if (L.kind[k] != 1 || L.height[k] - 1 != y) return -1;
            BlockState[] col = L.props.get(k);
            if (col != null && (col.length == 0 || (y < col.length && col[y] != null))) return -1;
        }
        return -1;
    }

    /** 格栅：放在矩形边框上两侧仍是水道的水道格；朝向与水流相背时翻转。 */
    private void screens(Level L, V5Sewer.Network net, int x0, int z0,
                                int sw, int sh) {
        // Only cells on the rectangle's border that are water channel are considered.
        for (int z = z0; z < z0 + sh; z++) for (int x = x0; x < x0 + sw; x++) {
            boolean west = x == x0, east = x == x0 + sw - 1;
            boolean north = z == z0, south = z == z0 + sh - 1;
            if (!(west || east || north || south) || !inside(x, z)) continue;
            int k = x + z * w;
            if (L.kind[k] != 1 || !L.channel[k]) continue;
            String facing = west ? "east" : east ? "west" : north ? "south" : "north";
            // On a north or south edge the border runs along x, so the channel must continue at
            // x-1 and x+1. Otherwise along z. This puts screens inside the channel's width where
            // it crosses the edge.
            int step = facing.equals("north") || facing.equals("south") ? 1 : w;
            if (!L.channel[k - step] || !L.channel[k + step]) continue;
            int[] out = facingOf(facing);
            int[] flow = flowAt(net, x, z);
            // A screen faces into the room unless flow runs against that direction. On the west
            // edge (facing east), flow (-1, 0) gives a negative dot product and the screen turns
            // west.
            boolean teeth = flow != null && flow[0] * out[0] + flow[1] * out[1] < 0;
            placeMachine(L, x, z, 0, "bar_screen",
                    teeth ? reverse(facing) : facing, true);
        }
    }

    private static String reverse(String facing) {
        return switch (facing) {
            case "east" -> "west"; case "west" -> "east";
            case "south" -> "north"; default -> "south";
        };
    }

    /** Die Fließrichtung (dx, dz) des nächstgelegenen Kanalabschnitts an
     *  dieser Zelle, oder null, wenn kein Kanal nahe genug liegt
     */
    public int[] flowAt(V5Sewer.Network n, int x, int z) {
        // Checks the distance from the cell centre to every edge segment and keeps the nearest one
        // closer than 6.
        double bx = x + 0.5;
        double bz = z + 0.5;
        double best = 6; // nur Kanäle näher als sechs Blöcke zählen
        V5Geometry.P fx = null, tx = null;
        for (var e : n.edges()) {
            var towardTo = drainsForward(n, e);
            var path = e.path();
            for (int i = 0; i + 1 < path.size(); i++) {
                var a = path.get(i);
                var b = path.get(i + 1);
                double d = segmentDistance(a, b, bx, bz);
                if (d < best) {
                    best = d;
                    // Orders the segment's ends by drainage, so the direction runs downstream.
                    fx = towardTo ? a : b;
                    tx = towardTo ? b : a;
                }
            }
        }
        // Druckleitung von der Wurzel durchs Pumpwerk zum Einlass der Anlage
        var plantR = n.rooms().stream().filter(r -> r.kind().equals("pumpwerk")).findFirst().orElse(null);
        // The discharge line, root to pumpwerk to inlet, always counts as flowing forward and wins
        // when it is closer.
        if (n.root() >= 0 && plantR != null) {
            var plant = new V5Geometry.P(plantR.x(), plantR.z());
            var disch = new ArrayList<>(lPath(n.nodes().get(n.root()), plant));
            if (n.plantInlet() != null) disch.addAll(lPath(plant, n.plantInlet()));
            for (int i = 0; i + 1 < disch.size(); i++) {
                var a = disch.get(i);
                var b = disch.get(i + 1);
                double d = segmentDistance(a, b, bx, bz);
                if (d < best) {
                    best = d;
                    fx = a;
                    tx = b;
                }
            }
        }
        if (fx == null) return null;
        double ddx = tx.x() - fx.x();
        double ddz = tx.z() - fx.z();
        if (ddx == 0 && ddz == 0) return null;
        // Rounds to the dominant axis, x on a tie. A segment running (3, -5) returns (0, -1).
        return Math.abs(ddx) >= Math.abs(ddz) ? new int[]{ddx > 0 ? 1 : -1, 0} : new int[]{0, ddz > 0 ? 1 : -1};
    }

    private static boolean drainsForward(V5Sewer.Network n, V5Sewer.Edge e) {
        // An explicit flowTo link in either direction decides. Otherwise the end with no more
        // steps to the root counts as downstream.
        var t = n.flowTo().get(e.from());
        if (t != null && t == e.to()) return true;
        var u = n.flowTo().get(e.to());
        if (u != null && u == e.from()) return false;
        return stepsToRoot(n, e.to()) <= stepsToRoot(n, e.from());
    }

    /** Schritte entlang flowTo bis zur Wurzel (Integer.MAX_VALUE, wenn die Kette abbricht) */
    private static int stepsToRoot(V5Sewer.Network n, int v) {
        // Follows flowTo at most node-count + 1 times. A broken chain returns MAX_VALUE and so
        // never counts as downstream.
        Integer x = v;
        int s = 0;
        while (x != null && x != n.root() && s <= n.nodes().size()) {
            x = n.flowTo().get(x);
            s++;
        }
        return x == null ? Integer.MAX_VALUE : s;
    }

    /** Abstand des Punkts (px, pz) von der Strecke a–b */
    private static double segmentDistance(V5Geometry.P a, V5Geometry.P b, double px, double pz) {
        double dx = b.x() - a.x();
        double dz = b.z() - a.z();
        double l2 = dx * dx + dz * dz;
        // Projects the point onto the segment and clamps to the ends. From (0, 0) to (10, 0),
        // point (4, 3) gives t 0.4 and distance 3, and point (-2, 0) clamps to t 0 and distance 2.
        double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, ((px - a.x()) * dx + (pz - a.z()) * dz) / l2));
        return Math.hypot(a.x() + t * dx - px, a.z() + t * dz - pz);
    }

    /** Handräder an einzelnen Wandzellen der Box, wo sie zu Kanal oder Ventilraum gehören */
    private void wheels(Level L, int x, int z, int w, int d, int every, long salt) {
        // The parameter w here is the box width. Cell indices use this.w. Each rim cell has a 1 in
        // every*3 chance, and the wheel goes at layer 1 facing into the room.
        for (int idx : wallSide(L, x, z, w, d)) {
            int cx = idx % this.w, cz = idx / this.w;
            if (pick(hash(idx, salt, 61), every * 3) != 0) continue;
            if (!wheelBelongs(L, cx, cz)) continue;
            placeMachine(L, cx, cz, 1, "handwheel", L.awayFromWall(idx), false);
        }
    }

    /** Eine Arbeitsstation an der ersten Wandzelle, vor der alle ihre Zellen frei sind */
    private boolean station(Level L, List<Integer> walls, String archetype, long salt) {
        for (int n = 0; n < walls.size(); n++) {
            // Starts at a hash-chosen rim cell and wraps around, taking the first cell where every
            // station cell one step out from the wall is free floor.
            int idx = walls.get((n + pick(hash(salt, 7, 7), Math.max(1, walls.size()))) % walls.size());
            var dir = L.awayFromWall(idx);
            int[] u = facingOf(dir);
            // alle Zellen der Station, einen Schritt von der Wand weg, müssen frei sein
            int x = idx % w, z = idx / w; boolean ok = true;
            for (var c : V5Machines.cells(archetype, dir))
                ok &= freeFloor(L, x + c[0] + u[0], z + c[1] + u[1]);
            if (ok && placeMachine(L, x, z, 0, archetype, dir, false))
                return true;
        }
        return false;
    }

    /** Schaltschrank an einer Wandzelle mit freiem Boden davor */
    private boolean cabinet(Level L, List<Integer> walls, long salt) {
        for (int n = 0; n < walls.size(); n++) {
            // Same rotation as station. A cabinet needs free floor directly in front of it.
            int idx = walls.get((n + pick(hash(salt, 5, 5), Math.max(1, walls.size()))) % walls.size());
            var dir = L.awayFromWall(idx);
            int[] u = facingOf(dir);
            if (!freeFloor(L, idx % w + u[0], idx / w + u[1])) continue;
            if (placeMachine(L, idx % w, idx / w, 0, "control_cabinet", dir, false))
                return true;
        }
        // ohne Platz für einen Schrank wenigstens ein Sicherungskasten
        for (int idx : walls)
            if (placeMachine(L, idx % w, idx / w, 0, "fuse_box",
                    L.awayFromWall(idx), false))
                return true;
        return false;
    }

    /** Die Raumart der Zelle, null außerhalb aller Räume */
    private String kindAt(Level L, int x, int z) {
        // Rooms of the matching level are checked before chambers. The first match in list order
        // wins.
        boolean lower = L == this.lower;
        for (var r : rooms)
            if (r.lower() == lower && x >= r.x0() && z >= r.z0()
                    && x < r.x0() + r.w() && z < r.z0() + r.d()) return r.kind();
        for (var c : lower ? lowerHalls : upperChambers)
            if (x >= c.x0() && z >= c.z0() && x < c.x0() + c.w() && z < c.z0() + c.d())
                return c.kind();
        return null;
    }

    /** Ein Handrad gehört in stromversorgte Räume nahe einem Kanal oder in Ventilräume */
    private boolean wheelBelongs(Level L, int x, int z) {
        // Unpowered rooms never get wheels.
        var kind = kindAt(L, x, z);
        if (kind != null && UNPOWERED.contains(kind)) return false;
        // ein Kanal im Umkreis von vier Zellen …
        for (int dz = -4; dz <= 4; dz++)
            for (int dx = -4; dx <= 4; dx++)
                if (L.isChannel(x + dx, z + dz)) return true;
        // … sonst nur in einem Ventilraum
        return kind != null && VALVE_ROOMS.contains(kind);
    }

    /** Die Blickrichtung (eine von vier) von einem Richtungsvektor */
    private static String facingOf(int dx, int dz) {
        // x wins over z: (1, 1) gives east.
        return dx > 0 ? "east" : dx < 0 ? "west" : dz > 0 ? "south" : "north";
    }

    /** Ein MG-Posten an einem Durchgang der Box: drei Sandsäcke quer,
     *  dahinter MG und Munitionskiste
     */
    private boolean guardPost(Level L, int bx, int bz, int bw, int bd, long salt) {
        // Doorway spots are border floor cells whose outward neighbour across the edge is also
        // floor, each with its outward direction.
        var spots = new ArrayList<int[]>();
        for (int z = bz; z < bz + bd; z++)
            for (int x = bx; x < bx + bw; x++) {
                if (!inside(x, z) || L.kind[x + z * this.w] != 1) continue;
                for (var s : new int[][]{{x == bx ? -1 : 0, 0}, {x == bx + bw - 1 ? 1 : 0, 0},
                                         {0, z == bz ? -1 : 0}, {0, z == bz + bd - 1 ? 1 : 0}}) {
                    if (s[0] != 0 || s[1] != 0) {
                        int ox = x + s[0], oz = z + s[1];
                        if (inside(ox, oz) && L.kind[ox + oz * this.w] == 1)
                            spots.add(new int[]{x, z, s[0], s[1]});
                    }
                }
            }
        if (spots.isEmpty()) return false;
        for (int n = 0; n < spots.size(); n++) {
            // Starts at a hash-chosen spot and takes the first one where everything fits.
            var sp = spots.get((n + pick(hash(salt, 3, 13), spots.size())) % spots.size());
            int sx = sp[2], sz = sp[3]; // Wandnormale
            int px = sz != 0 ? 1 : 0, pz = sx != 0 ? 1 : 0; // parallel zur Wand
            // Going inward from a doorway on the west edge (sx -1), the sandbag row is three cells
            // in and the gun five, with its ammo box one cell to the side.
            int mx = sp[0] - 3 * sx, mz = sp[1] - 3 * sz;   // Sandsackreihe
            int bx2 = sp[0] - 5 * sx, bz2 = sp[1] - 5 * sz; // MG dahinter
            var d = facingOf(sx, sz);
            var opp = opposite(d);
            // All five props are tested first so none are placed unless all fit. Sandbags and ammo
            // take the outward facing and the gun its opposite.
            boolean ok = canZc(L, bx2, bz2, "m_2hmg", opp)
                      && canZc(L, bx2 + px, bz2 + pz, "ammobox_1", d);
            for (int s = -1; s <= 1 && ok; s++)
                ok = canZc(L, mx + s * px, mz + s * pz, "sandbag_1", d);
            if (!ok) continue;
            // Placed as non-soft, so unblock never removes a guard post.
            for (int s = -1; s <= 1; s++) zc(L, mx + s * px, mz + s * pz, "sandbag_1", d, false);
            zc(L, bx2, bz2, "m_2hmg", opp, false);
            zc(L, bx2 + px, bz2 + pz, "ammobox_1", d, false);
            return true;
        }

        return false;
    }

    /** Freistehende Pumpe mit Rohr, Schieber und Bogen in Blickrichtung,
     *  nur wenn alle vier Teile passen
     */
    private boolean freePump(Level L, int px, int pz, String facing) {
        // Parts go at 0, +2, +3 and +4 along the facing. The elbow faces back, and the riser takes
        // +1.
        var d = facingOf(facing);
        var rear = opposite(facing);
        int p1x = px + 2 * d[0], p1z = pz + 2 * d[1];
        int p2x = px + 3 * d[0], p2z = pz + 3 * d[1];
        int p3x = px + 4 * d[0], p3z = pz + 4 * d[1]; // der Bogen zeigt zurück
        if (!machineFits(L, px, pz, 0, "pump_unit", facing, false)
                || !machineFits(L, p1x, p1z, 0, "pipe", facing, false)
                || !machineFits(L, p2x, p2z, 0, "gate_valve", facing, false)
                || !machineFits(L, p3x, p3z, 0, "pipe_elbow", rear, false)) return false;
        placeMachine(L, px, pz, 0, "pump_unit", facing, false);
        placeMachine(L, p1x, p1z, 0, "pipe", facing, false);
        placeMachine(L, p2x, p2z, 0, "gate_valve", facing, false);
        placeMachine(L, p3x, p3z, 0, "pipe_elbow", rear, false);
        // Steigrohr neben der Pumpe bis unter die Decke
        int ex = px + d[0], ez = pz + d[1];
        for (int y = 2; y < L.height[ex + ez * this.w]; y++)
            placeMachine(L, ex, ez, y, "pipe_riser", facing, false);
        return true;
    }

    /** Der Richtungsvektor (dx, dz) einer Blickrichtung; unbekannte zählen als West */
    private static int[] facingOf(String facing) {
        // Unknown names, including null-free defaults such as "w", fall back to west.
        return switch (facing) {
            case "north" -> new int[]{0, -1};
            case "south" -> new int[]{0, 1};
            case "east" -> new int[]{1, 0};
            default -> new int[]{-1, 0};
        };
    }

    /** Maschinen in den Räumen der oberen Ebene, je nach Raumart */
    private void machinesUpper(Level L, V5Sewer.Network net) {
        // Room counter used as salt for cabinets and wheels.
        int salt = 0;
        for (var rm : net.rooms()) {
            salt++;
            int ix = (int) Math.round(rm.x() - rm.w() / 2.0);
            int iz = (int) Math.round(rm.z() - rm.d() / 2.0);
            var inner = wallSide(L, ix, iz, rm.w(), rm.d());
            switch (rm.kind()) {
                case "pumpwerk" -> {
                    screens(L, net, ix, iz, rm.w(), rm.d());
                    // Pumpensätze an beiden Längswänden, alle vier Zellen einer
                    var along = rm.w() >= rm.d();
                    int len = along ? rm.w() : rm.d();
                    var frontPipes = new ArrayList<int[]>();
                    var backPipes = new ArrayList<int[]>();
                    // Sets every 4 cells along both long walls, the far wall offset by 2. Along x
                    // with ix 10, c 0 puts a set at x 12 on the north wall and one at x 14 on the
                    // south wall.
                    for (int c = 0; c + 3 < len; c += 4) {
                        int u = (along ? ix : iz) + 2 + c;
                        if (along) {
                            // For each set that fits, the riser cell three in from the wall is
                            // recorded for the ceiling header.
                            if (pumpSet(L, u, iz, "north", true)) frontPipes.add(new int[]{u, iz + 3});
                            if (pumpSet(L, u + 2, iz + rm.d() - 1, "south", true)) backPipes.add(new int[]{u + 2, iz + rm.d() - 4});
                        } else {
                            if (pumpSet(L, ix, u, "west", true)) frontPipes.add(new int[]{ix + 3, u});
                            if (pumpSet(L, ix + rm.w() - 1, u + 2, "east", true)) backPipes.add(new int[]{ix + rm.w() - 4, u + 2});
                        }
                    }
                    // Headers join the risers of each wall at the ceiling when all share one
                    // ceiling height.
                    header(L, frontPipes, along);
                    header(L, backPipes, along);
                    cabinet(L, inner, salt);
                    cabinet(L, inner, salt + 50);
                    wheels(L, ix, iz, rm.w(), rm.d(), 3, salt);
                }
                case "verteilerhalle", "rueckhaltebecken" -> {
                    screens(L, net, ix, iz, rm.w(), rm.d());
                    cabinet(L, inner, salt);
                    wheels(L, ix, iz, rm.w(), rm.d(), 4, salt);
                }
                case "ueberlaufkammer" -> {
                    cabinet(L, inner, salt);
                    screens(L, net, ix, iz, rm.w(), rm.d());
                    wheels(L, ix, iz, rm.w(), rm.d(), 3, salt);
                }
                case "wartungsraum" -> {
                    cabinet(L, inner, salt);
                    boolean fit = pumpSet(L, ix + 2, iz, "north", true)
                               || pumpSet(L, ix, iz + 2, "west", true);
                    if (fit) wheels(L, ix, iz, rm.w(), rm.d(), 3, salt);
                }
                case "werkstatt" -> {
                    // Workshop pieces go at fixed offsets from the centre. Any that do not fit are
                    // skipped.
                    int sx = ix + rm.w() / 2, sz = iz + rm.d() / 2;
                    placeMachine(L, sx, sz, 0, "pump_unit", "east", false);
                    placeMachine(L, sx - 3, sz + 2, 0, "gate_valve", "south", false);
                    for (int u = -2; u <= 2; u += 2)
                        placeMachine(L, sx + u, sz - 3, 0, "pipe", "north", false);
                    station(L, inner, "ruined_forge", 300 + salt);
                    cabinet(L, inner, salt);
                }
                case "lagerhalle" -> {
                    // Rohrreihen, manche doppelt gestapelt
                    for (int z = iz + 2; z < iz + rm.d() - 2; z += 4)
                        for (int x = ix + 3; x < ix + rm.w() - 3; x += 2) {
                            // Pipe rows every 4 cells, every other cell, about four in five
                            // placed, half of them stacked two high.
                            if (pick(hash(x, z, 62), 5) == 0) continue;
                            if (!placeMachine(L, x, z, 0, "pipe", "north", false)) continue;
                            if (pick(hash(x, z, 63), 2) == 0)
                                placeMachine(L, x, z, 1, "pipe", "north", false);
                        }
                    cabinet(L, inner, salt);
                }
                default -> {
                }
            }
        }
    }

    /** Maschinen in den Hallen der unteren Ebene, je nach Raumart */
    private void machinesLower(Level L, List<int[]> bx, String[] kinds) {
        // Room counter for salts. Box entries are [nodeX, nodeZ, x0, z0, width, depth, type
        // index].
        int n = 0;
        for (var b : bx) {
            n++;
            // These locals shadow the fields w and h. Cell maths below uses this.w.
            int x = b[2], z = b[3], w = b[4], d = b[5];
            var kind = kinds[b[6]];
            var walls = wallSide(L, x, z, w, d);
            switch (kind) {
                case "zisterne" -> {
                    // erste Stelle an der Nordseite, an der die freie Pumpe passt
                    for (int sx = x + 1; sx + 5 < x + w; sx++)
                        if (freePump(L, sx, z + 1, "east")) break;
                    wheels(L, x, z, w, d, 3, 500 + n);
                }
                case "funkraum" -> cabinet(L, walls, 600 + n);
                case "labor" -> {
                    station(L, walls, "ruined_chemistry_bench", 650 + n);
                    cabinet(L, walls, 600 + n);
                }
                case "lazarett", "ueberlebendenlager", "schmugglerlager" -> {
                    // nur ein Sicherungskasten an der ersten passenden Wandzelle
                    for (int idx : walls)
                        if (placeMachine(L, idx % this.w, idx / this.w, 0, "fuse_box",
                                L.awayFromWall(idx), false)) break;
                }
                default -> {
                    // Other kinds get wheels one time in three, at the sparsest rate.
                    if (pick(hash(n, 9, 9), 3) == 0)
                        wheels(L, x, z, w, d, 5, 600 + n);
                }
            }
        }
    }

    /** Nur eine gerade Wand (beide Nachbarn entlang der Wand sind gleiche
     *  Wandzellen mit gleicher Blickrichtung) trägt Installationen
     */
    private boolean straightWall(Level L, int idx) {
        // A cell qualifies when it and both its neighbours along the wall are dry floor against a
        // wall on the same side, which keeps installations off corners and door edges.
        if (L.kind[idx] != 1 || L.channel[idx] || !L.byWall(idx)) return false;
        var a = L.awayFromWall(idx);
        int al = a.equals("north") || a.equals("south") ? 1 : w;
        for (int s : new int[]{-al, al}) {
            int n = idx + s;
            if (L.kind[n] != 1 || L.channel[n] || !L.byWall(n)
                    || !L.awayFromWall(n).equals(a)) return false;
        }
        return true;
    }

    /** Wandeinbauten an geraden Wänden: Kabel, Verteilerkästen, Rohre,
     *  Lampen, Schalter, Sicherungen und Handräder
     */
    private void installations(Level L, boolean lowerFloor) {
        // Skips three cells at each edge so straightWall's neighbour reads stay on the grid.
        for (int z = 3; z < h - 3; z++)
            for (int x = 3; x < w - 3; x++) {
                int idx = x + z * w;
                if (!straightWall(L, idx)) continue;
                // Hidden doors and secret floor stay bare so nothing gives them away.
                if (L.hiddenDoors.contains(idx) || L.style[idx] == 3) continue;
                if (streetShafts.containsKey(idx) || levelLinks.containsKey(idx)) continue;
                String a = L.awayFromWall(idx);
                int al = a.equals("north") || a.equals("south") ? 1 : w;
                int along = al == 1 ? x : z;
                int st = L.style[idx];
                boolean exposed = st == 4 || st == 5;
                if (exposed && pick(hash(idx, 1, 91), 3) != 0) continue; // die meisten ohne Einbauten
                var kindAt = kindAt(L, x, z);
                if (kindAt != null && UNPOWERED.contains(kindAt)) continue;

                // With height 4 the top layer is 3. Cables need a top layer of at least 2.
                int top = L.height[idx] - 1; // oberste Zelle unter der Decke
                if (top >= 2)
                    // Kabel, alle neun Zellen entlang der Wand ein Verteilerkasten
                    placeMachine(L, x, z, top, Math.floorMod(along, 9) == 4 ? "junction_box" : "cables",
                            a, false);
                if (st == 0 && top - 1 >= 2) // Rohre an der Wand, eine Stufe tiefer
                    placeMachine(L, x, z, top - 1, "wall_pipe", a, false);
                // A lamp about every 20 cells along the wall at layer 2. The offset changes per
                // 32-cell region so lamps do not line up across the whole map.
                if ((st == 0 || st == 2 || exposed)
                        && Math.floorMod(along + pick(hash(x / 32, z / 32, 92), 7), 20) == 0)
                    placeMachine(L, x, z, 2, "bulkhead_lamp", a, false);
                // Room styles draw one hash for about a 1 in 23 switch, else about 1 in 31 fuse
                // box, else about 1 in 67 handwheel where it belongs.
                if (st == 1 || st == 5) {
                    long e = hash(idx, 2, 93);
                    if (pick(e, 23) == 0)
                        placeMachine(L, x, z, 1, "switch", a, false);
                    else if (pick(e, 31) == 1)
                        placeMachine(L, x, z, 0, "fuse_box", a, false);
                    else if (pick(e, 67) == 2 && wheelBelongs(L, x, z))
                        placeMachine(L, x, z, 1, "handwheel", a, false);
                }
            }
    }

    /** Lays out the lower level: a node grid joined by corridors, halls and rooms, links to the upper level, then decoration. */
    private void planLower() {
        // Own Random seeded from the mixed seed. Node count, edge curves, room sizes and shuffles
        // all draw from it in order.
        Level L = lower;
        Random random = new Random(seed ^ 0x6b6174616bL);
        int margin = 26, spacing = 16;
        // Nodes every 16 cells, starting 26 in. A 200-wide plan gives (200 - 52) / 16 + 1 = 10
        // columns, and at least 2 are used.
        int columns = Math.max(2, (w - margin * 2) / spacing + 1);
        int rows = Math.max(2, (h - margin * 2) / spacing + 1);
        V5Geometry.P[] nodes = new V5Geometry.P[columns * rows];
        boolean[] ok = new boolean[columns * rows];
        for (int row = 0; row < rows; row++) for (int column = 0; column < columns; column++) {
            int index = column + row * columns;
            nodes[index] = new V5Geometry.P(margin + column * spacing + .5, margin + row * spacing + .5);
            // A node counts only if the 9x9 block around it passes inside().
            ok[index] = areaInside((int) Math.floor(nodes[index].x()) - 4, (int) Math.floor(nodes[index].z()) - 4, 9, 9);
        }
        int centerColumn = columns / 2, centerRow = rows / 2;
        boolean[] columnMajor = new boolean[columns], rowMajor = new boolean[rows];
        // Major columns are the outer ones and every third from the centre. Major rows are the
        // outer ones and every fourth from the centre. With 10 columns and centre 5, columns 0, 2,
        // 5, 8 and 9 are major.
        for (int column = 0; column < columns; column++)
            columnMajor[column] = column == 0 || column == columns - 1 || Math.floorMod(column - centerColumn, 3) == 0;
        for (int row = 0; row < rows; row++)
            rowMajor[row] = row == 0 || row == rows - 1 || Math.floorMod(row - centerRow, 4) == 0;
        List<int[]> candidates = new ArrayList<>();
        for (int row = 0; row < rows; row++)
            for (int column = 0; column < columns; column++) {
                int index = column + row * columns;
                if (!ok[index])
                    continue;
                // Candidate links run east along major rows and south along major columns, between
                // good nodes, when the passage fits.
                if (column + 1 < columns && rowMajor[row] && ok[index + 1]
                        && linkInside(nodes[index], nodes[index + 1]))
                    candidates.add(new int[]{index, index + 1});
                if (row + 1 < rows && columnMajor[column] && ok[index + columns]
                        && linkInside(nodes[index], nodes[index + columns]))
                    candidates.add(new int[]{index, index + columns});
            }
        boolean[] anchored = new boolean[columns * rows];
        int anchor = -1;
        // The anchor is the first good major node at or after the centre in row-major order. If
        // there is none, the lower level stays uncarved.
        for (int index = centerColumn + centerRow * columns; index < columns * rows && anchor < 0; index++)
            if (ok[index] && (columnMajor[index % columns] || rowMajor[index / columns]))
                anchor = index;
        if (anchor >= 0) {
            anchored[anchor] = true;
            boolean grew = true;
            // Spreads anchoring along candidate links until stable, then adds one link from an
            // unanchored good major node to an anchored grid neighbour, and repeats until no such
            // link exists.
            while (grew) {
                grew = false;
                boolean again = true;
                while (again) {
                    again = false;
                    for (int[] edge : candidates)
                        if (anchored[edge[0]] != anchored[edge[1]]) {
                            anchored[edge[0]] = anchored[edge[1]] = true;
                            again = true;
                        }
                }
                for (int index = 0; index < columns * rows && !grew; index++) {
                    if (anchored[index] || !ok[index]
                            || !(columnMajor[index % columns] || rowMajor[index / columns]))
                        continue;
                    for (int neighbour : neighbours(index, columns, rows))
                        if (anchored[neighbour] && linkInside(nodes[index], nodes[neighbour])) {
                            candidates.add(new int[]{Math.min(index, neighbour), Math.max(index, neighbour)});
                            grew = true;
                            break;
                        }
                }
            }
            // Links that never joined the anchored net are dropped.
            candidates.removeIf(edge -> !anchored[edge[0]] || !anchored[edge[1]]);
            int[] degree = new int[columns * rows];
            for (int[] edge : candidates) {
                degree[edge[0]]++;
                degree[edge[1]]++;
                // Links on the centre row or centre column are the main passages: radius 2.5 and
                // height 5. Others are 1.5 wide and 4 high.
                boolean major = edge[0] / columns == centerRow && edge[1] / columns == centerRow
                        || edge[0] % columns == centerColumn && edge[1] % columns == centerColumn;
                // About one in five minor passages gets a narrow 0.5 channel down the middle.
                boolean curve = !major && random.nextInt(100) < 20;
                line(L, lPath(nodes[edge[0]], nodes[edge[1]]), major ? 2.5 : 1.5, curve ? .5 : -1,
                        major ? 5 : 4, (byte) 4);
            }
            // Room kinds are used in order by a running counter, so the list sets the sequence.
            // Repeated kinds appear more often.
            String[] roomTypes = {
                "gruft", "zisterne", "ueberlebendenlager", "schmugglerlager", "labor", "funkraum",
                "lazarett", "einsturzhalle", "pilzkeller", "kapelle",
                "gruft", "ueberlebendenlager", "zisterne", "schmugglerlager"};
            List<Integer> smallJunctions = new ArrayList<>(), hubJunctions = new ArrayList<>();
            // Nodes with three or more links are hubs. Nodes with exactly two are small junctions,
            // and dead ends get neither.
            for (int index = 0; index < columns * rows; index++)
                if (anchored[index] && degree[index] >= 3)
                    hubJunctions.add(index);
                else if (anchored[index] && degree[index] == 2)
                    smallJunctions.add(index);
            Collections.shuffle(hubJunctions, random);
            Collections.shuffle(smallJunctions, random);
            // Hubs are tried first for small rooms, after the shuffled small junctions list is
            // prefixed with them.
            smallJunctions.addAll(0, hubJunctions);
            List<int[]> placedRooms = new ArrayList<>();
            int typeIndex = 0;
            List<Integer> centralHallNodes = new ArrayList<>();
            // Halls are tried at the centre row, three columns either side of the centre, then at
            // the hubs.
            for (int column : new int[]{centerColumn - 3, centerColumn, centerColumn + 3})
                if (column >= 0 && column < columns && anchored[column + centerRow * columns])
                    centralHallNodes.add(column + centerRow * columns);
            centralHallNodes.addAll(hubJunctions);
            for (int index : centralHallNodes) {
                // At most five halls, each centre at least 44 from another.
                if (lowerHalls.size() >= 5)
                    break;
                V5Geometry.P node = nodes[index];
                boolean far = true;
                for (Chamber hall : lowerHalls)
                    if (Math.hypot(hall.x0() + hall.w() / 2.0 - node.x(), hall.z0() + hall.d() / 2.0 - node.z()) < 44)
                        far = false;
                if (!far)
                    continue;
                // Halls on the centre row near the middle are 29 or 33 wide. Others are 25, 29 or
                // 33. Depth is 19, 22 or 25.
                int width = (index / columns == centerRow && Math.abs(index % columns - centerColumn) <= 3)
                        ? 29 + random.nextInt(2) * 4 : 25 + random.nextInt(3) * 4,
                        depth = 19 + random.nextInt(3) * 3;
                int x0 = (int) Math.floor(node.x()) - (width >> 1), z0 = (int) Math.floor(node.z()) - (depth >> 1);
                if (x0 < 4 || z0 < 4 || x0 + width > w - 4 || z0 + depth > h - 4
                        || !areaInside(x0 - 2, z0 - 2, width + 4, depth + 4))
                    continue;
                // Halls are 9 high, style 5. Their kind cycles through three names. The -1 type
                // marks them in placedRooms.
                rect(L, x0, z0, width, depth, 9, (byte) 5);
                lowerHalls.add(new Chamber((new String[]{"halle_zisterne", "halle_basis", "halle_alt"})[lowerHalls.size() % 3], x0, z0, width, depth));
                placedRooms.add(new int[]{(int) node.x(), (int) node.z(), x0, z0, width, depth, -1});
            }
            int[][] measures = {{13, 11}, {15, 11}, {15, 13}, {17, 13}, {19, 13}, {19, 15}, {21, 15}, {15, 15}};
            for (int index : smallJunctions) {
                // At most 40 small rooms.
                if (typeIndex >= 40)
                    break;
                V5Geometry.P node = nodes[index];
                boolean free = true;
                for (int[] other : placedRooms)
                    if (Math.hypot(other[0] - node.x(), other[1] - node.z()) < 30)
                        free = false;
                if (!free)
                    continue;
                // Small rooms must lie at least 30 from every placed room or hall centre and at
                // least 4 cells from every hall rectangle.
                int[] measure = measures[random.nextInt(measures.length)];
                int kw = measure[0], kd = measure[1];
                int x0 = (int) Math.floor(node.x()) - (kw >> 1), z0 = (int) Math.floor(node.z()) - (kd >> 1);
                for (Chamber hall : lowerHalls)
                    if (x0 < hall.x0() + hall.w() + 4 && hall.x0() < x0 + kw + 4
                            && z0 < hall.z0() + hall.d() + 4 && hall.z0() < z0 + kd + 4)
                        free = false;
                if (!free || !areaInside(x0 - 2, z0 - 2, kw + 4, kd + 4))
                    continue;
                // Rooms of 190 or more cells get height 7, the rest 6: 15x13 = 195 gives 7, 15x11
                // = 165 gives 6.
                rect(L, x0, z0, kw, kd, kw * kd >= 190 ? 7 : 6, (byte) 5);
                placedRooms.add(new int[]{(int) node.x(), (int) node.z(), x0, z0, kw, kd, typeIndex % roomTypes.length});
                typeIndex++;
            }
            // Hall entries are dropped here, so placedRooms holds only typed rooms from now on.
            placedRooms.removeIf(other -> other[6] < 0);
            for (int[] other : placedRooms)
                rooms.add(new Room(true, roomTypes[other[6]], other[2], other[3], other[4], other[5]));
            List<Integer> shaftCandidates = new ArrayList<>();
            // Possible ladder spots on the upper level: dry, bare channel-tunnel floor against a
            // wall, not already a street shaft.
            for (int index = 0; index < w * h; index++)
                if (upper.kind[index] == 1 && !upper.channel[index] && upper.style[index] == 0
                        && upper.byWall(index) && !upper.props.containsKey(index) && !streetShafts.containsKey(index))
                    shaftCandidates.add(index);
            Collections.shuffle(shaftCandidates, random);
            List<int[]> coveredPoints = new ArrayList<>();
            // Up to 10 links, each at least 55 from the earlier ones, to a lower node within 30.
            for (int index : shaftCandidates) {
                if (levelLinks.size() >= 10)
                    break;
                int x = index % w, z = index / w;
                boolean far = true;
                for (int[] point : coveredPoints)
                    if (Math.hypot(point[0] - x, point[1] - z) < 55)
                        far = false;
                if (far && addLink(L, index, nodes, anchored, 30)) coveredPoints.add(new int[]{x, z});
            }
            // Level stairs are tried in the same shuffled order until four exist.
            for (int index : shaftCandidates) {
                if (stairBottoms(false).size() >= 4)
                    break;
                levelStair(L, index, nodes, anchored);
            }
            // Upper cells the walk from the first street shaft misses get a link down when a lower
            // node lies within 48. The walk is redone after each new link.
            boolean[][] reachable = joinedWalk();
            for (int index : shaftCandidates)
                if (!reachable[0][index] && !levelLinks.containsKey(index) && upper.walkable(index % w, index / w)
                        && addLink(L, index, nodes, anchored, 48)) {
                    reachable = joinedWalk();
                }
            // Wall parts near link ladders are removed on the upper level.
            for (int index : levelLinks.keySet()) {
                clearWallPartsAround(upper, index % w, index / w);
            }
            // Lower walls are built only after all lower carving, including link and stair
            // passages.
            walls(L);
            for (Map.Entry<Integer, String> entry : levelLinks.entrySet()) {
                int cell = entry.getKey();
                String direction = entry.getValue();
                // The cell toward the upper wall, which addLink reset to rock, becomes a wall at
                // least 4 high. The link cell is made dry and bare so the ladder has room.
                int clear = cell + (direction.equals("east") ? -1 : direction.equals("west") ? 1 : 0)
                        + (direction.equals("south") ? -1 : direction.equals("north") ? 1 : 0) * w;
                L.kind[clear] = 2;
                L.height[clear] = (byte) Math.max(4, L.height[cell]);
                L.style[clear] = 4;
                L.channel[cell] = false;
                L.props.remove(cell);
            }
            // Keeps doorways clear before machines and furniture go in.
            for (int[] other : placedRooms)
                markDoors(L, other[2], other[3], other[4], other[5]);
            for (Chamber hall : lowerHalls)
                markDoors(L, hall.x0(), hall.z0(), hall.w(), hall.d());
            machinesLower(L, placedRooms, roomTypes);
            int hallNumber = 0;
            for (Chamber hall : lowerHalls) {
                hallNumber++;
                List<Integer> hallSeats = wallSide(L, hall.x0(), hall.z0(), hall.w(), hall.d());
                // Cistern halls get pillars and a flooded centre, then every cell with a non-empty
                // column is made dry again.
                if (hall.kind().equals("halle_zisterne")) {
                    pillars(L, hall, V5Decor.mc("deepslate_bricks"), V5Decor.mc("chiseled_deepslate"));
                    for (int z = hall.z0() + 3; z < hall.z0() + hall.d() - 3; z++)
                        for (int x = hall.x0() + 3; x < hall.x0() + hall.w() - 3; x++) {
                            int index = x + z * w;
                            if (inside(x, z) && L.kind[index] == 1 && !L.props.containsKey(index))
                                L.channel[index] = true;
                        }
                }
                if (hall.kind().equals("halle_alt"))
                    pillars(L, hall, V5Decor.mc("deepslate_bricks"), V5Decor.mc("chiseled_deepslate"));
                for (int z = hall.z0(); z < hall.z0() + hall.d(); z++)
                    for (int x = hall.x0(); x < hall.x0() + hall.w(); x++) {
                        int index = x + z * w;
                        if (inside(x, z) && L.props.containsKey(index) && L.props.get(index).length > 0)
                            L.channel[index] = false;
                    }
                if (hall.kind().equals("halle_basis"))
                    survivorBase(L, hall, hallSeats, 2200 + hallNumber);
                if (hall.kind().equals("halle_alt")) {
                    pumpSet(L, hall.x0() + 2, hall.z0(), "north", true);
                    pumpSet(L, hall.x0() + hall.w() - 3, hall.z0(), "north", true);
                    islands(L, hall.x0(), hall.z0(), hall.w(), hall.d(), "maschinen", 40, 2300 + hallNumber);
                    furnishZc(L, hallSeats, new String[]{
                            "sui_shi_dui", "sfz_gangguandui", "electric_box_1",
                            "sfz_shuiniguan", "deadpmc_2"}, 4, 2000 + hallNumber);
                }
                wheels(L, hall.x0(), hall.z0(), hall.w(), hall.d(), 5, 2100 + hallNumber);
                lights(L, hallSeats, 3, "soul_lantern");
            }
            // Furnishes the small rooms after the halls, sharing the same Random.
            furnishLower(L, placedRooms, roomTypes, random);
            for (int[] edge : candidates) {
                // Each passage gets lamps (soul lanterns, on one passage in four) and clutter
                // every 7 to 13 blocks.
                life(L, lPath(nodes[edge[0]], nodes[edge[1]]), 1000 + edge[0] * 31L + edge[1],
                        random.nextInt(4) == 0, "soul_lantern", 7);
            }
            // Dead ends get one crate on the node cell or up to two cells east, whichever is first
            // free.
            for (int index = 0; index < columns * rows; index++) {
                if (!anchored[index] || degree[index] != 1)
                    continue;
                int ex = (int) Math.floor(nodes[index].x()), ez = (int) Math.floor(nodes[index].z());
                for (int dx = 0; dx <= 2; dx++) {
                    int place = (ex + dx) + ez * w;
                    if (inside(ex + dx, ez) && L.kind[place] == 1
                            && !L.channel[place] && !L.props.containsKey(place)) {
                        long crateSeed = hash(ex, ez, 77);
                        String[] crate = {"woodencrate", "weaponbox", "ammunitionbox", "medicalbox", "knapsack", "remains_4", "toolbox", "luggage"};
                        BlockState box = V5Decor.prop(crate[pick(crateSeed, crate.length)], "south");
                        L.props.put(place, column(box != null ? box : V5Decor.mc("barrel", "facing", "up")));
                        break;
                    }
                }
            }
            // Up to three collapses at linked nodes, about one node in twenty.
            for (int index = 0, collapsed = 0; index < columns * rows && collapsed < 3; index++)
                if (anchored[index] && degree[index] >= 2 && random.nextInt(20) == 0) {
                    collapse(L, nodes[index]);
                    collapsed++;
                }
            installations(L, false);
            litter(L, false);
            settle(L);
            overgrowth(L, false);
            // Level links are the walk seeds for unblock. Level stair feet are added for pockets.
            unblock(L, new ArrayList<>(levelLinks.keySet()));
            List<Integer> sources = new ArrayList<>(levelLinks.keySet());
            sources.addAll(stairBottoms(false));
            pockets(L, sources);
        }
    }

    private static boolean walkThrough(BlockState state) {
        // Blocks a walk may pass through. Lanterns count because they hang or stand small.
        return state.isAir() || state.is(Blocks.VINE) || state.is(Blocks.GLOW_LICHEN) || state.is(Blocks.COBWEB)
                || state.is(Blocks.HANGING_ROOTS) || state.is(Blocks.MOSS_CARPET)
                || state.getBlock() instanceof CarpetBlock || state.getBlock() instanceof CandleBlock
                || state.is(Blocks.BROWN_MUSHROOM) || state.is(Blocks.RED_MUSHROOM)
                || state.is(Blocks.LANTERN) || state.is(Blocks.SOUL_LANTERN) || state.is(Blocks.SKELETON_SKULL);
    }

    /**
     * With softLayer, a cell covered by a soft feature counts as open, giving reachability as if
     * soft features were gone.
     */
    private boolean blocked(Level L, int index, boolean softLayer) {
        if (softLayer && softCovers(L, index))
            return false;
        if (L.reserved.contains(index))
            return true;
        BlockState[] props = L.props.get(index);
        if (props == null)
            return false;
        if (props.length == 0)
            return true;
        // Only the first two layers matter for walking.
        for (int k = 0; k < Math.min(2, props.length); k++) {
            BlockState state = props[k];
            if (state == null || walkThrough(state))
                continue;
            // Flat base layers and thin wall parts never block.
            if (k == 0 && L.flat.contains(index))
                continue;
            if (L.thin.contains(index * 16L + k))
                continue;
            return true;
        }
        return false;
    }

    private boolean softCovers(Level L, int index) {
        // Reads only the scratch map, so it answers only while unblock or pockets has filled it.
        return softCell.containsKey(index);
    }

    private boolean[] walk(Level L, List<Integer> starts, boolean softLayer) {
        // Breadth-first over four-neighbour floor cells. Starts that are not floor are ignored.
        boolean[] seen = new boolean[w * h];
        var queue = new ArrayDeque<Integer>();
        for (int start : starts)
            if (L.kind[start] == 1 && !seen[start]) {
                seen[start] = true;
                queue.add(start);
            }
        while (!queue.isEmpty()) {
            int index = queue.poll();
            for (int dest : new int[]{index - 1, index + 1, index - w, index + w})
                if (dest >= 0 && dest < w * h && !seen[dest] && L.kind[dest] == 1
                        && !blocked(L, dest, softLayer)) {
                    seen[dest] = true;
                    queue.add(dest);
                }
        }
        return seen;
    }


    /**
     * Compares the two walks from the seeds and evicts the soft features that
     * separate the cells only the second walk reaches. Stops when a pass evicts
     * nothing, or after 40 passes.
     */
    private void unblock(Level level, List<Integer> seeds) {
        // Each pass rebuilds the soft map because removals change it.
        for (int pass = 0; pass < 40; pass++) {
            softCell.clear();
            for (Map.Entry<Integer, int[]> e : level.soft.entrySet()) {
                for (int c : e.getValue()) softCell.put(c, e.getKey());
            }
            // The first walk honours every soft feature. The second treats them as passable. Cells
            // only the second reaches are cut off by soft features.
            boolean[] before = walk(level, seeds, false);
            softCell.clear();
            for (Map.Entry<Integer, int[]> e : level.soft.entrySet()) {
                for (int c : e.getValue()) softCell.put(c, e.getKey());
            }
            boolean[] reach = walk(level, seeds, true);
            // Group the cells only the second walk reaches into connected gaps.
            Set<Integer> evict = new HashSet<>();
            int[] comp = new int[w * h];
            int mark = 0;
            for (int seed = 0; seed < w * h; seed++) {
                if (reach[seed] && !before[seed] && comp[seed] == 0) {
                    mark++;
                    List<Integer> gap = new ArrayList<>();
                    ArrayDeque<Integer> qu = new ArrayDeque<>();
                    qu.add(seed);
                    comp[seed] = mark;
                    boolean offline = false;
                    while (!qu.isEmpty()) {
                        int c = qu.poll();
                        gap.add(c);
                        // A gap counts only if it holds floor that would be open once its features
                        // are gone.
                        if (!blocked(level, c, false)) offline = true;
                        for (int n : new int[]{c - 1, c + 1, c - w, c + w}) {
                            if (n >= 0 && n < w * h && comp[n] == 0 && reach[n] && !before[n]) {
                                comp[n] = mark;
                                qu.add(n);
                            }
                        }
                    }
                    if (!offline) continue; // every cell of the gap is blocked anyway
                    // Evict the features bordering already reachable cells ...
                    boolean fromField = false;
                    for (int c : gap) {
                        if (!softCell.containsKey(c)) continue;
                        for (int n : new int[]{c - 1, c + 1, c - w, c + w}) {
                            if (n >= 0 && n < w * h && before[n]) {
                                fromField = true;
                                evict.add(softCell.get(c));
                            }
                        }
                    }
                    // ... or, when none does, every feature in the gap.
                    if (!fromField) {
                        for (int c : gap) {
                            if (softCell.containsKey(c)) {
                                evict.add(softCell.get(c));
                            }
                        }
                    }
                }
            }
            softCell.clear();
            // A pass that evicts nothing ends the loop.
            if (evict.isEmpty()) return;
            for (int f : evict) {
                removeSoft(level, f);
            }
        }
    }

    /**
     * Turns each single listed Zcraft prop to the first facing whose footprint
     * cells are free and claims those cells; a prop that fits no facing loses
     * its base layer.
     */
    void settle(Level level) {
        // Goes through prop cells in index order, so earlier cells claim footprint space first.
        List<Integer> cells = new ArrayList<>(level.props.keySet());
        Collections.sort(cells);
        for (int c : cells) {
            // Owned props were placed with their footprint already checked.
            if (level.owned.contains(c)) continue;
            BlockState[] col = level.props.get(c);
            if (col == null || col.length == 0 || col[0] == null) continue;
            String[] o = V5Decor.origin(col[0]);
            if (o == null || o[1] == null) continue;
            if (!V5Zcraft.listed(o[0])) continue;
            // Tall props claim their footprint as reserved, short ones as overlay.
            boolean tall = V5Zcraft.top(o[0]) > 9.6;
            String keep = null;
            List<Integer> grip = null;
            // Tries the current facing, its opposite, a right turn, and the turn opposite that.
            for (String f : List.of(o[1], opposite(o[1]), turnRight(o[1]), opposite(turnRight(o[1])))) {
                List<Integer> need = new ArrayList<>();
                boolean clear = true;
                for (int[] off : V5Zcraft.footprintOf(o[0], f)) {
                    if (off[0] == 0 && off[1] == 0) continue;
                    int x = c % w + off[0], y = c / w + off[1];
                    if (!underEdgeFree(level, x, y, tall)) { clear = false; break; }
                    need.add(x + y * w);
                }
                if (clear) { keep = f; grip = need; break; }
            }
            // A null means no facing fit. The base layer is then dropped, and the column too if
            // nothing else remains.
            BlockState f = keep == null ? null : keep.equals(o[1]) ? col[0] : V5Decor.b(o[0], "facing", keep);
            if (f == null) {
                col[0] = null;
                boolean any = false;
                for (BlockState b : col) any |= b != null;
                if (!any) level.props.remove(c);
                level.soft.remove(c);
                level.flat.remove(c);
                continue;
            }
            col[0] = f;
            // Single-cell props keep their base layer but gain no soft entry or owned mark here.
            if (!grip.isEmpty()) {
                int[] key = new int[grip.size() + 1];
                key[0] = c;
                for (int i = 0; i < grip.size(); i++) {
                    int r = grip.get(i);
                    key[i + 1] = r;
                    if (tall) level.reserved.add(r); else level.overlay.add(r);
                }
                level.soft.put(c, key);
                level.owned.add(c);
            }
        }
    }

    /** Whether [x,y] is a free floor cell a prop footprint may extend into;
     *  tall props also need the second layer empty. */
    private boolean underEdgeFree(Level level, int x, int y, boolean tall) {
        // Same exclusions as floorSlot. Ladders count as occupied.
        if (!inside(x, y)) return false;
        int c = x + y * w;
        if (level.kind[c] != 1 || level.channel[c]
                || level.hiddenDoors.contains(c) || level.keep.contains(c)
                || streetShafts.containsKey(c) || levelLinks.containsKey(c)
                || level.reserved.contains(c) || level.overlay.contains(c)) {
            return false;
        }
        BlockState[] col = level.props.get(c);
        if (col == null) return true;
        if (col.length == 0 || col[0] != null) return false;
        // A short prop overlays layer 1. A tall one needs it empty.
        return !tall || col.length < 2 || col[1] == null;
    }

    /**
     * Clockwise turn. Anything unknown counts as west and becomes north.
     */
    private static String turnRight(String f) {
        return switch (f) {
            case "north" -> "east";
            case "east" -> "south";
            case "south" -> "west";
            default -> "north";
        };
    }

    /**
     * Fills floor cells that the carved flood reaches but the walk does not
     * with crates or drums.
     */
    private void pockets(Level level, List<Integer> seeds) {
        // Soft features count as passable here, so only floor that stays unreachable even without
        // them gets filled.
        softCell.clear();
        for (Map.Entry<Integer, int[]> e : level.soft.entrySet()) {
            for (int c : e.getValue()) softCell.put(c, e.getKey());
        }
        boolean[] reach = walk(level, seeds, true);
        softCell.clear();
        // The carved flood ignores props and shows where floor exists at all.
        boolean[] carved = carvedReach(level, seeds);
        for (int c = 0; c < w * h; c++) {
            if (!reach[c] && carved[c] && level.kind[c] == 1
                    && !level.channel[c] && !level.hiddenDoors.contains(c)
                    && !blocked(level, c, false)) {
                store(level, c);
            }
        }
    }

    /** Flood over floor cells from the seeds, ignoring props. */
    private boolean[] carvedReach(Level level, List<Integer> seeds) {
        // Unlike walk, this flood checks that a step stays in the same or adjacent column, so it
        // never wraps across rows.
        boolean[] v = new boolean[w * h];
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int s : seeds) {
            if (level.kind[s] == 1 && !v[s]) {
                v[s] = true;
                q.add(s);
            }
        }
        while (!q.isEmpty()) {
            int c = q.poll();
            for (int n : new int[]{c - 1, c + 1, c - w, c + w}) {
                // the column check keeps the flood from wrapping across rows
                if (n >= 0 && n < w * h && !v[n] && level.kind[n] == 1
                        && Math.abs(n % w - c % w) <= 1) {
                    v[n] = true;
                    q.add(n);
                }
            }
        }
        return v;
    }

    private void store(Level level, int c) {
        // One in three cells gets a crate, the rest a drum, with a barrel fallback.
        BlockState b = V5Decor.prop(pick(hash(c, 7, 91), 3) == 0 ? "acrate" : "oildrum", "north");
        if (b == null) b = V5Decor.mc("barrel", "facing", "up");
        BlockState[] col = level.props.get(c);
        // An existing column gets the crate only when its base is empty and no machine owns that
        // layer.
        if (col == null) level.props.put(c, column(b));
        else if (col.length > 0 && col[0] == null && !level.machines.containsKey((long) c * 16)) col[0] = b;
    }

    /**
     * Removes a soft feature. A full one takes the props and machines of all
     * its cells with it; otherwise only the base layer of each cell is cleared.
     */
    void removeSoft(Level level, int f) {
        // Removing the entry first means a second call for the same anchor does nothing.
        int[] cells = level.soft.remove(f);
        if (cells == null) return;
        if (level.softFull.remove(f)) {
            for (int c : cells) {
                level.props.remove(c);
                level.reserved.remove(c);
                level.overlay.remove(c);
                for (int r = 0; r < 16; r++) level.machines.remove((long) c * 16 + r);
            }
            return;
        }
        for (int c : cells) {
            level.reserved.remove(c);
            level.overlay.remove(c);
            BlockState[] col = level.props.get(c);
            if (col != null) {
                if (col.length == 0) {
                    level.props.remove(c);
                } else {
                    col[0] = null;
                    boolean any = false;
                    for (BlockState b : col) any |= b != null;
                    if (!any) level.props.remove(c);
                }
            }
        }
        level.flat.remove(f);
        level.owned.remove(f);
    }

    /**
     * Street shafts first, then level links. Used as walk seeds on the upper level.
     */
    private List<Integer> ladderCells() {
        List<Integer> cells = new ArrayList<>(streetShafts.keySet());
        cells.addAll(levelLinks.keySet());
        return cells;
    }

    /** Whether [x,y] is a free floor cell whose lowest {@code band} layers are empty. */
    private boolean floorSlot(Level level, int x, int y, int band) {
        // The band layers must be empty and the ceiling at least one higher: band 2 needs height
        // 3.
        if (!inside(x, y)) return false;
        int c = x + y * w;
        if (level.kind[c] != 1 || level.channel[c]
                || level.hiddenDoors.contains(c) || level.keep.contains(c)
                || streetShafts.containsKey(c) || levelLinks.containsKey(c)
                || level.height[c] < band + 1
                || level.reserved.contains(c) || level.overlay.contains(c)) {
            return false;
        }
        BlockState[] col = level.props.get(c);
        if (col == null) return true;
        if (col.length == 0) return false;
        // Only the band layers are checked. Higher layers may hold hanging items.
        for (int i = 0; i < band && i < col.length; i++) {
            if (col[i] != null) return false;
        }
        return true;
    }

    /**
     * Places a Zcraft prop at [x,y] and reserves its footprint. Ground props
     * take a single cell and are marked flat; others also need the cells in
     * front of their footprint free.
     */
    private boolean zcFloor(Level level, int x, int y, String id, String f, boolean ground) {
        // Tabletop items need a drawer, which this placement does not add.
        if (TABLETOP.contains(id)) return false;
        BlockState g0 = V5Zcraft.state(id, zf(id, f));
        if (g0 == null) return false;
        int levels = ground ? 1 : V5Zcraft.levels(id);
        if (!floorSlot(level, x, y, levels)) return false;
        int c0 = x + y * w;
        // Keeps insertion order so the anchor stays first in the soft entry.
        Set<Integer> byFit = new LinkedHashSet<>();
        byFit.add(c0);
        if (!ground) {
            for (int[] off : V5Zcraft.footprint(id, zf(id, f))) {
                if (!floorSlot(level, x + off[0], y + off[1], levels)) return false;
                byFit.add((x + off[0]) + (y + off[1]) * w);
            }
            // The cell in front of every footprint cell must be in the footprint or free for two
            // layers, so bulky props never face straight into a wall or another prop.
            int[] door = facingOf(f);
            for (int c : byFit) {
                int nx = c % w + door[0], ny = c / w + door[1];
                if (!byFit.contains(nx + ny * w) && !floorSlot(level, nx, ny, 2)) return false;
            }
        }
        // Only the anchor gets a block. The other cells are reserved.
        put(level, x, y, 0, g0);
        for (int c : byFit) if (c != c0) level.reserved.add(c);
        level.soft.put(c0, byFit.stream().mapToInt(Integer::intValue).toArray());
        level.owned.add(c0);
        if (ground) level.flat.add(c0);
        return true;
    }

    private void litter(Level level, boolean shelter) {
        // Different seeds per level so upper and lower litter patterns differ.
        long seed = shelter ? 111 : 112;
        for (int y = 3; y < h - 3; y++) for (int x = 3; x < w - 3; x++) {
            int c = x + y * w;
            if (level.kind[c] != 1 || level.channel[c]) continue;
            boolean grime = level.style[c] == 4 || level.style[c] == 5;
            // Later choices read separate bit slices of this one hash.
            long n = hash(c, seed, 7);
            // Patches of about 10x10 cells that are littered more heavily.
            boolean cold = pick(hash(x / 10, y / 10, seed + 2), 9) == 0;
            // Bulk litter against straight walls, facing away from the wall.
            if (level.byWall(c) && straightWall(level, c)) {
                String f = level.awayFromWall(c);
                int ox = f.equals("east") ? 1 : f.equals("west") ? -1 : 0;
                int oz = f.equals("south") ? 1 : f.equals("north") ? -1 : 0;
                // Bulk litter needs the cell in front to be free. Its chance is 1 in 2 in dense
                // patches, else 1 in 9 in channel tunnels, 1 in 12 in corridors, 1 in 10 in grimy
                // cells and 1 in 14 elsewhere.
                if (floorSlot(level, x + ox, y + oz, 2)
                        && pick(n, cold ? 2 : (level.style[c] == 0 ? 9 : level.style[c] == 2 ? 12 : grime ? 10 : 14)) == 0) {
                    // Dense patches get heaps one time in three, grimy cells rubble one time in
                    // three, otherwise bulk litter.
                    String id = cold && pick(n >>> 9, 3) == 0 ? HEAP_ZC[pick(n >>> 13, HEAP_ZC.length)]
                        : grime && pick(n >>> 9, 3) == 0 ? RUBBLE_ZC[pick(n >>> 13, RUBBLE_ZC.length)]
                        : LITTER_BULK_ZC[pick(n >>> 13, LITTER_BULK_ZC.length)];
                    if (zcFloor(level, x, y, id, f, false)) continue;
                    BlockState b = V5Decor.prop(LITTER_BULK_DD[pick(n >>> 17, LITTER_BULK_DD.length)], f);
                    if (b != null && floorSlot(level, x, y, 1)) {
                        put(level, x, y, 0, b);
                        level.soft.put(c, new int[]{c});
                        continue;
                    }
                }
            }
            // Flat litter anywhere else.
            if (pick(n >>> 21, cold ? 3 : (level.style[c] == 0 || level.style[c] == 2) ? 11 : (grime ? 14 : 18)) != 0) continue;
            // Wall cells face away from their wall. Open cells take a hash-chosen facing.
            String f = level.byWall(c) ? level.awayFromWall(c) : FACINGS4[pick(n >>> 25, 4)];
            // Two tries in three use a flat V5Zcraft prop, otherwise a V5Decor prop.
            if (pick(n >>> 27, 3) != 0 && zcFloor(level, x, y, LITTER_FLAT_ZC[pick(n >>> 29, LITTER_FLAT_ZC.length)], f, true)) continue;
            String id = LITTER_FLAT_DD[pick(n >>> 33, LITTER_FLAT_DD.length)];
            BlockState b = V5Decor.prop(id, f);
            if (b != null && floorSlot(level, x, y, 1)) {
                put(level, x, y, 0, b);
                level.soft.put(c, new int[]{c});
                if (LOW.contains(id)) level.flat.add(c);
            }
        }
    }

    /** Vines and glow lichen along walls, hanging roots and moss in grimy cells. */
    private void overgrowth(Level level, boolean shelter) {
        // Different seeds per level.
        long seed = shelter ? 121 : 122;
        for (int y = 3; y < h - 3; y++) for (int x = 3; x < w - 3; x++) {
            int c = x + y * w;
            if (level.kind[c] != 1 || level.hiddenDoors.contains(c)
                    || streetShafts.containsKey(c) || levelLinks.containsKey(c)) continue;
            BlockState[] col = level.props.get(c);
            if (col != null && col.length == 0) continue;
            boolean grime = level.style[c] == 4 || level.style[c] == 5;
            int top = level.height[c] - 1;
            long n = hash(c, seed, 9);
            // Each side with a wall neighbour becomes a face for vines and lichen.
            List<String> walls = new ArrayList<>(4);
            if (level.kind[c - 1] == 2) walls.add("west");
            if (level.kind[c + 1] == 2) walls.add("east");
            if (level.kind[c - w] == 2) walls.add("north");
            if (level.kind[c + w] == 2) walls.add("south");
            if (walls.isEmpty()) {
                // No wall to grow on: roots from the ceiling, moss on the floor.
                if (grime && !level.channel[c] && pick(n, 40) == 0 && (col == null || top >= col.length || col[top] == null)) {
                    put(level, x, y, top, V5Decor.mc("hanging_roots"));
                }
                if (grime && !level.channel[c] && pick(n >>> 7, 30) == 0 && floorSlot(level, x, y, 1)) {
                    put(level, x, y, 0, V5Decor.mc("moss_carpet"));
                }
                continue;
            }
            // Vine chance per 4x4 patch varies by style: 48 percent for grimy, down to 16 for
            // rooms. Within a chosen patch, four cells in five get vines.
            int pct = grime ? 48 : level.style[c] == 0 ? 36 : level.style[c] == 3 ? 34
                : level.style[c] == 2 ? 26 : 16;
            if (pick(hash(x / 4, y / 4, seed + 1), 100) < pct && pick(n, 5) != 0) {
                String[] sets = new String[walls.size() * 2];
                for (int i = 0; i < walls.size(); i++) {
                    sets[2 * i] = walls.get(i);
                    sets[2 * i + 1] = "true";
                }
                BlockState v = V5Decor.mc("vine", sets);
                // Vines run 1 to top layers down from the top. With top 4 and len 3, layers 4, 3
                // and 2 get vines.
                int len = 1 + pick(n >>> 8, Math.max(1, top));
                // Vines hang down from the top layer, staying above an occupied base layer.
                int min = top - len;
                BlockState[] co = level.props.get(c);
                // Vines stop above layer 1 when the base layer holds a prop, and never reach layer
                // 0.
                int floor = co != null && co.length > 0 && co[0] != null ? 2 : 1;
                for (int yy = top; yy > min && yy >= floor; yy--) {
                    BlockState[] colm = level.props.get(c);
                    if (colm == null || yy >= colm.length || colm[yy] == null) put(level, x, y, yy, v);
                }
            }
            if (grime && pick(hash(x / 3, y / 3, seed + 3), 7) == 0 && pick(n >>> 16, 3) == 0) {
                String[] sets = new String[walls.size() * 2];
                for (int i = 0; i < walls.size(); i++) {
                    sets[2 * i] = walls.get(i);
                    sets[2 * i + 1] = "true";
                }
                BlockState l = V5Decor.mc("glow_lichen", sets);
                // Lichen climbs up from the floor, skipping water at layer 0. Each placement has
                // an even chance of ending the patch.
                for (int yy = 0; yy <= 2; yy++) {
                    BlockState[] colm = level.props.get(c);
                    if ((colm == null || yy >= colm.length || colm[yy] == null)
                            && (yy != 0 || !level.channel[c])) {
                        put(level, x, y, yy, l);
                        if (pick(n >>> (20 + yy), 2) == 0) break; // a patch, not a coat
                    }
                }
            }
            if (grime && !level.channel[c] && pick(n >>> 24, 9) == 0 && floorSlot(level, x, y, 1)) {
                put(level, x, y, 0, V5Decor.mc("moss_carpet"));
            }
        }
    }

    /**
     * Grid neighbours with bounds checks, no wrapping.
     */
    private static List<Integer> neighbours(int i,int w,int h){
        List<Integer> n=new ArrayList<>(4);
        int x=i%w,z=i/w;
        if(x>0)n.add(i-1);
        if(x<w-1)n.add(i+1);
        if(z>0)n.add(i-w);
        if(z<h-1)n.add(i+w);
        return n;
    }

    /** die untere ebene bekommt den planmaessigen ausbau (bereiche). */
    private void furnishLower(Level d,List<int[]> rooms,String[] shapes,Random r){
        // Zone counter for salts. The Random parameter is not drawn from here.
        int zone=0;
        for(int[] rm:rooms){
            zone++;
            // Local w and h shadow the fields. Cell maths uses this.w.
            int x=rm[2],z=rm[3],w=rm[4],h=rm[5];
            String t=shapes[rm[6]];
            if(t.equals("zisterne")){
                // pfeiler im 4er-raster, der rest des bodens wird wasserrinne
                for(int zz=z+2;zz<z+h-2;zz++)for(int xx=x+2;xx<x+w-2;xx++){
                    if(!inside(xx,zz))continue;int i=xx+zz*this.w;
                    if(d.kind[i]!=1)continue;
                    // Pillars sit where both offsets from the corner are 2 mod 4, so a room from x
                    // 10 has pillars at 12, 16, 20.
                    boolean p=Math.floorMod(xx-x,4)==2&&Math.floorMod(zz-z,4)==2;
                    d.channel[i]=!p;
                    if(p)d.props.put(i,column(V5Decor.mc("deepslate_bricks"),
                        V5Decor.mc("deepslate_bricks"),V5Decor.mc("deepslate_bricks"),
                        V5Decor.mc("deepslate_bricks"),V5Decor.mc("deepslate_bricks"),
                        V5Decor.mc("chiseled_deepslate")));
                }
            }
            List<Integer> peri=wallSide(d,x,z,w,h);
            String[] clutter;
            switch(t){
                case "gruft"->clutter=new String[]{
                    "shi_ti_1","shi_ti_5","sfz_ss","sfz_dishangxueye"};
                case "ueberlebendenlager"->clutter=new String[]{
                    "sleepingbag","scavbed","junkbed","sfz_gouhuo",
                    "fierbarrol_1","foodandwater","sfz_dengshanbao",
                    "sfz_mubanchuang","lightstick_1"};
                case "schmugglerlager"->clutter=new String[]{
                    "weaponboxbig_1","military_box_1","ammobox_1",
                    "sfz_csmuxiang","cardbox_1"};
                case "lazarett"->clutter=new String[]{
                    "medicalbed_1","infusionstand","operatabed",
                    "sfz_dakaideyiliaoxiang","hospitalpartitioncurtain_1"};
                case "funkraum"->clutter=new String[]{
                    "controlltable_1","electric_box_1","sfz_laoshishouyinji","sfz_fadianji"};
                case "labor"->clutter=new String[]{
                    "sfz_fushetong","operatabed","electric_box_1"};
                case "einsturzhalle"->clutter=new String[]{"sui_shi_dui","sfz_shizuandui","sfz_yiduizhuantou","deadpmc_2"};
                default->clutter=new String[]{"sfz_lajidai","sfz_ss"};
            }
            // Some room kinds map to an island set. The others get only rim furniture.
            String church=switch(t){case "ueberlebendenlager"->"lager";case "lazarett"->"kranke";
                case "schmugglerlager"->"bunker";case "funkraum","labor"->"werkstatt";default->null;};
            if(church!=null)islands(d,x,z,w,h,church,24,1400+zone);
            furnishZc(d,peri,clutter,2,1200+zone);
            switch(t){
                case "gruft"->{
                    // Every free rim cell in a gruft gets one of four: bone and skull, remains,
                    // unlit candles, or cobweb.
                    for(int cell:peri){
                        long hh=hash(cell,zone,5L);
                        if(d.props.containsKey(cell))continue;
                        int p=pick(hh,4);
                        d.props.put(cell,p==0?column(V5Decor.mc("bone_block","axis","y"),
                            V5Decor.mc("skeleton_skull","rotation",String.valueOf(pick(hh,16))))
                            :p==1?column(V5Decor.prop("remains_"+(1+pick(hh>>>3,9)),d.awayFromWall(cell)))
                            :p==2?column(V5Decor.mc("candle","lit","false","candles","3"))
                            :column(V5Decor.mc("cobweb")));
                    }
                }
                case "ueberlebendenlager"->{
                    furnishRoom(d,peri,new String[]{"bed","knapsack","foldingchair","table","woodencrate",
                        "ziptopcan","radio","bottle","firstaidkit","plasticbox"},2,200+zone,"barrel");
                    // lagerfeuer in der raummitte
                    int c=x+w/2+(z+h/2)*this.w;
                    // The campfire goes only on dry, free floor at the centre.
                    if(d.kind[c]==1&&!d.channel[c]&&!d.props.containsKey(c))
                        d.props.put(c,column(V5Decor.mc("campfire","lit","false")));
                    lights(d,peri,1,"lantern");
                }
                case "schmugglerlager"->{
                    furnishRoom(d,peri,new String[]{"woodencrate","weaponbox","ammunitionbox","weapon_rack",
                        "oildrum","acrate","woodenpallets"},2,300+zone,"barrel");
                    lights(d,peri,1,"lantern");
                }
                case "zisterne"->{
                    furnishRoom(d,peri,new String[]{"trashbag","remains_6","bodybag"},3,700+zone,null);
                    lights(d,peri,1,"soul_lantern");
                }
                case "labor"->{
                    furnishRoom(d,peri,new String[]{"microscope","testtuberack","centrifuge","beaker","flask",
                        "petridish","constanttemperatureincubator","spectrophotometer",
                        "chemicalprotectiveclothing","medicalbox","bodybag","metalcabinet"},2,400+zone,null);
                    lights(d,peri,2,"lantern");
                }
                case "funkraum"->{
                    furnishRoom(d,peri,new String[]{"radio","broadcaster","wireless","monitor","crt","desk",
                        "office_chair","generator","electricbox"},2,500+zone,null);
                    lights(d,peri,1,"lantern");
                }
                case "lazarett"->{
                    furnishRoom(d,peri,new String[]{"medical_bed","stretcher","medicalbox","firstaidkit",
                        "bodybag","wheelchair","blood","drug"},2,600+zone,null);
                    lights(d,peri,1,"lantern");
                }
                case "einsturzhalle"->collapse(d,new V5Geometry.P(x+w/2.0,z+h/2.0),true);
                case "pilzkeller"->
                    {for(int zz=z;zz<z+h;zz++)for(int xx=x;xx<x+w;xx++){
                        if(!inside(xx,zz))continue;int i=xx+zz*this.w;
                        if(d.kind[i]!=1||d.channel[i]||d.props.containsKey(i))continue;
                        int p=pick(hash(xx,zz,88L),6);
                        if(p==0)d.props.put(i,column(V5Decor.mc("brown_mushroom")));
                        else if(p==1)d.props.put(i,column(V5Decor.mc("red_mushroom")));
                        else if(p==2&&d.byWall(i))d.props.put(i,column(
                            V5Decor.mc("mushroom_stem"),V5Decor.mc("brown_mushroom_block")));
                    }}
                case "kapelle"->{
                    lights(d,peri,1,"soul_lantern");
                    // altar an der nordwand, davor bankreihen in jeder zweiten zeile
                    int ax=x+w/2,az=z+1;
                    // The altar sits one row in from the north edge at the centre. Pews follow
                    // every second row from the third, leaving the centre column as an aisle.
                    if(inside(ax,az)&&d.kind[ax+az*this.w]==1&&!d.channel[ax+az*this.w]
                            &&!d.props.containsKey(ax+az*this.w))
                        d.props.put(ax+az*this.w,column(V5Decor.mc("chiseled_stone_bricks"),
                            V5Decor.mc("candle","lit","false","candles","4")));
                    for(int zz=z+3;zz<z+h-1;zz+=2)for(int xx=x+1;xx<x+w-1;xx++){
                        if(xx==x+w/2||!inside(xx,zz))continue;int i=xx+zz*this.w;
                        if(d.kind[i]==1&&!d.channel[i]&&!d.props.containsKey(i))
                            d.props.put(i,column(V5Decor.mc("spruce_stairs","facing","south")));
                    }
                }
                default->furnishRoom(d,peri,new String[]{"trashbag","remains_6","bodybag"},3,700+zone,null);
            }
        }
    }

    /**
     * Decides which world blocks counts as replaceable ground. Air counts only when the caller
     * allows it, and blocks with block entities never do.
     */
    static boolean natural(BlockState b,boolean channelIsNatural){
if(b.isAir())return channelIsNatural;
if(b.hasBlockEntity())return false;
return
                b.is(BlockTags.BASE_STONE_OVERWORLD)||b.is(BlockTags.DIRT)||
                b.is(BlockTags.SAND)||b.is(BlockTags.TERRACOTTA)||
                b.is(Blocks.GRAVEL)||b.is(Blocks.SANDSTONE)||b.is(Blocks.RED_SANDSTONE)||
                b.is(Blocks.CLAY)||b.is(Blocks.WATER)||b.is(Blocks.SNOW_BLOCK)||
                b.is(Blocks.PACKED_ICE)||b.is(Blocks.ICE)||
                b.is(BlockTags.COAL_ORES)||b.is(BlockTags.IRON_ORES)||
                b.is(BlockTags.COPPER_ORES)||b.is(BlockTags.GOLD_ORES)||
                b.is(BlockTags.REDSTONE_ORES)||b.is(BlockTags.LAPIS_ORES)||
                b.is(BlockTags.DIAMOND_ORES)||b.is(BlockTags.EMERALD_ORES)||
                b.is(Blocks.CALCITE)||b.is(Blocks.SMOOTH_BASALT)||
                b.is(Blocks.AMETHYST_BLOCK)||b.is(Blocks.MOSS_BLOCK)||
                b.is(Blocks.MUD)||b.is(Blocks.PACKED_MUD)||b.is(Blocks.POWDER_SNOW);
    }

    /**
     * The masonry this writer places. Ladders and stairs may replace it.
     */
    private static boolean ours(BlockState b){
        return b.is(Blocks.STONE_BRICKS)||b.is(Blocks.MOSSY_STONE_BRICKS)||
            b.is(Blocks.CRACKED_STONE_BRICKS)||b.is(Blocks.BRICKS)||
            b.is(Blocks.POLISHED_ANDESITE)||b.is(Blocks.MOSSY_COBBLESTONE)||
            b.is(Blocks.COBBLESTONE)||b.is(Blocks.DEEPSLATE_BRICKS)||
            b.is(Blocks.CRACKED_DEEPSLATE_BRICKS)||b.is(Blocks.COBBLED_DEEPSLATE)||
            b.is(Blocks.TUFF_BRICKS)||b.is(Blocks.MUD_BRICKS);
    }


    /**
     * A hash of position picks a value 0 to 19 as weights. In style 1, above floor level 10
     * percent are mossy, 10 percent cracked and 80 percent bricks.
     */
    private BlockState wallBlock(Level d,int x,int y,int z,byte style){
        int c=pick(hash(x*31L+y,z,17L),20);
        return switch(style){
            case 1->y<=d.floorY?mc("stone_bricks"):c<2?mc("mossy_stone_bricks")
                :c<4?mc("cracked_stone_bricks"):mc("bricks");
            case 2->c<3?mc("cracked_stone_bricks"):mc("polished_andesite");
            case 3->c<6?mc("mossy_cobblestone"):mc("cobblestone");
            case 4->c<3?mc("cracked_deepslate_bricks"):c<6?mc("cobbled_deepslate")
                :c<8?mc("mossy_cobblestone"):mc("deepslate_bricks");
            case 5->c<4?mc("mud_bricks"):c<6?mc("cracked_deepslate_bricks")
                :mc("tuff_bricks");
            default->c<4?mc("mossy_stone_bricks"):c<6?mc("cracked_stone_bricks")
                :mc("stone_bricks");
        };
    }

    /**
     * Flat hash per column, so a cell's floor block stays the same whichever chunk writes it.
     */
    private BlockState floorBlock(int x,int z,byte style){
        long h=hash(x,z,19L);
        return switch(style){
            case 1->pick(h,5)==0?mc("cracked_stone_bricks"):mc("polished_andesite");
            case 2->mc("stone");
            case 3->mc("spruce_planks");
            case 4,5->pick(h,4)==0?mc("mud"):mc("cobbled_deepslate");
            default->pick(h,6)==0?mc("mossy_stone_bricks"):mc("stone_bricks");
        };
    }

    /**
     * Only the default style varies by hash.
     */
    private BlockState ceilingBlock(int x,int z,byte style){
        return switch(style){
            case 1->mc("bricks");
            case 2->mc("polished_andesite");
case 3->mc("spruce_planks");
            case 4,5->mc("deepslate_bricks");
            default->pick(hash(x,z,23L),7)==0?mc("mossy_stone_bricks"):mc("stone_bricks");
        };
    }

    /**
     * Returns early for chunks no sewer cell touches. Otherwise walks the 16x16 columns in grid
     * range.
     */
    public boolean writeCurrentChunk(DtcV4MaterializationSessions.CurrentChunkContext c){
        Objects.requireNonNull(c,"current-chunk context");
        int cx=c.currentChunkPos().x,cz=c.currentChunkPos().z;
        if(!reachesChunk(cx,cz))return false;
        WorldGenRegion g=c.writeLevel();
        BlockPos.MutableBlockPos p=new BlockPos.MutableBlockPos();
        int n=0;
        for(int dz=0;dz<16;dz++)for(int dx=0;dx<16;dx++){
            int x=cx*16+dx,z=cz*16+dz;
            int lx=x-originX,lz=z-originZ;
            // Columns outside the plan are skipped.
            if(lx<0||lz<0||lx>=w||lz>=h)continue;
            int i=lx+lz*w;
// The lower level is written before the upper.
n+=writeColumn(g,p,lower,i,x,z);
            n+=writeColumn(g,p,upper,i,x,z);
            String link=levelLinks.get(i);
            // The link ladder runs from the first lower layer to the upper floor, with no top
            // block.
            if(link!=null)n+=ladder(g,p,x,z,lower.floorY+1,upper.floorY,link,null);
            String sh=streetShafts.get(i);
            if(sh!=null){
                // Copper trapdoor, or spruce when no copper state comes back. It closes the shaft
                // at ground level.
                BlockState trap=mc("waxed_weathered_copper_trapdoor",
                    "half","top","open","false","facing",sh);
                if(trap==null)trap=mc("spruce_trapdoor",
                    "half","top","open","false","facing",sh);
                n+=ladder(g,p,x,z,upper.floorY+1,groundY-1,sh,trap);
            }
            List<int[]> sc=stairColumns.get(i);
            // Every stair column recorded for this cell is written.
            if(sc!=null)for(int[] s:sc)n+=stairColumn(g,p,stairs.get(s[0]),s[1],s[2],i,x,z);
        }
        return n>0;
    }

    /**
     * Returns null for rock cells and cells off the grid. Coordinates are relative to the plan
     * origin.
     */
    public net.minecraft.world.level.block.state.BlockState designedAt(Level d,int x,int y,int z){
        return d.cellKind(x,z)==0?null:designed(d,x+z*w,originX+x,y,originZ+z);
    }

    /**
     * A column spans floorY - 1 to floorY + height + 1. With floor 52 and height 5: 51 is the
     * sub-floor, 52 the floor, 53 to 57 prop layers 0 to 4, and 58 the ceiling.
     */
    private net.minecraft.world.level.block.state.BlockState designed(Level d,int i,int x,int y,int z){
        int floor=d.floorY,ceil=floor+d.height[i]+1;
        if(y<floor-1||y>ceil)return null;
        // Wall cells are masonry from sub-floor to ceiling, apart from an exit light at its packed
        // layer.
        if(d.kind[i]==2)return d.exitLights.contains(i*16L+(y-floor))?
            mc("verdant_froglight","axis","y"):wallBlock(d,x,y,z,d.style[i]);
        // Under water the sub-floor is mud in grimy styles and mossy cobblestone elsewhere.
        if(y==floor-1)return d.channel[i]?mc(d.style[i]==4||d.style[i]==5?"mud":
            "mossy_cobblestone"):wallBlock(d,x,y,z,d.style[i]);
        if(y==floor)return d.channel[i]?Blocks.WATER.defaultBlockState():floorBlock(x,z,d.style[i]);
        if(y==ceil)return ceilingBlock(x,z,d.style[i]);
        int h=y-floor;
        var base=Blocks.AIR.defaultBlockState();
        // Hidden doors show cracked bricks on their first two layers unless a prop overrides them.
        if(d.hiddenDoors.contains(i)&&h<=2)base=mc("cracked_stone_bricks");
        BlockState[] lines=d.props.get(i);
        if(lines!=null&&h-1<lines.length&&lines[h-1]!=null)base=lines[h-1];
        return base;
    }


  private int writeColumn(
      WorldGenLevel w1, BlockPos.MutableBlockPos m, Level u, int c, int fx, int fz) {
    if (u.kind[c] == 0) {
      return 0;
    }
    int floor = u.floorY;
    int placed = 0;
    for (int y = floor - 1; y <= floor + u.height[c] + 1; y++) {
      BlockState b = designed(u, c, fx, y, fz);
      if (b == null) {
        continue;
      }
      // The packed machine key uses the prop layer, one below y - floor.
      long[] mech = y > floor ? u.machines.get((long) c * 16 + (y - floor - 1)) : null;
      // If any part of the machine cannot be placed where it belongs, this part becomes air, so no
      // half machine is left.
      if (mech != null && !whole(w1, u, mech)) {
        b = Blocks.AIR.defaultBlockState();
      }
      // Water that would leak keeps a floor block instead.
      if (y == floor && b.is(Blocks.WATER) && !enclosed(w1, u, c)) {
        b = floorBlock(fx, fz, u.style[c]);
      }
      // A prop that would push into a non-air block once everything is written is left out.
      if (y > floor && y < floor + u.height[c] + 1) {
        BlockState[] props = u.props.get(c);
        int dir = y - floor;
        if (props != null
            && dir - 1 < props.length
            && props[dir - 1] == b
            && overreaches(w1, u, c, y, b)) {
          b = Blocks.AIR.defaultBlockState();
        }
      }
      m.set(fx, y, fz);
      BlockState existing = w1.getBlockState(m);
      // The world block must pass allowed(). Identical blocks are skipped so the return counts
      // real changes.
      if (!allowed(c, y, existing)) {
        continue;
      }
      if (existing.equals(b)) {
        continue;
      }
      if (w1.setBlock(m, b, 562)) {
        placed++;
      }
    }
    return placed;
  }

  /**
   * Whether a prop would run into a block that is not air: the block above it when the prop is
   * taller than one block, or any other cell of its footprint.
   */
  private boolean overreaches(WorldGenLevel w1, Level u, int cell, int y, BlockState block) {
    // The prop's height comes from V5Zcraft, then from the box table, defaulting to 16.
    String id = V5Decor.idOf(block);
    double top = V5Zcraft.top(id);
    if (top < 0) {
      double[] box = V6PropBoxes.BOXES.get(id);
      top = box == null ? 16 : box[4];
    }
    int cx = cell % w;
    int cz = cell / w;
    // Props taller than one block need air above them.
    if (top > 17 && !finalAt(w1, u, cx, y + 1, cz).isAir()) {
      return true;
    }
    String facing = V5Decor.facingOf(block);
    if (facing == null || !V5Zcraft.listed(id)) {
      return false;
    }
    for (int[] o : V5Zcraft.footprintOf(id, facing)) {
      if (o[0] == 0 && o[1] == 0) {
        continue;
      }
      if (!finalAt(w1, u, cx + o[0], y, cz + o[1]).isAir()) {
        return true;
      }
    }
    return false;
  }

  /**
   * On lots only natural blocks at groundY - 4 and below are replaced, never air. Elsewhere
   * writing stops below groundY - 1, and air is replaced only up to groundY - 6. With groundY 64:
   * lots up to 60, elsewhere up to 62, air up to 58.
   */
  private boolean allowed(int c, int y, BlockState existing) {
    return lot[c]
        ? y <= groundY - 4 && natural(existing, false)
        : y < groundY - 1 && natural(existing, y < groundY - 5);
  }

  /**
   * The block a cell will hold once writing is done: the designed block where it may replace the
   * world's block, the world's own block otherwise.
   */
  private BlockState finalAt(WorldGenLevel w1, Level u, int fx, int y, int fz) {
    // Coordinates are relative to the plan origin. Off-grid and rock cells return the world block.
    BlockState world =
        w1.getBlockState(new BlockPos(originX + fx, y, originZ + fz));
    if (!inside(fx, fz)) {
      return world;
    }
    int c = fx + fz * w;
    if (u.kind[c] == 0) {
      return world;
    }
    BlockState designed = designed(u, c, originX + fx, y, originZ + fz);
    if (designed == null) {
      return world;
    }
    // Designed blocks win only where they match the world or may replace it.
    return world.equals(designed) || allowed(c, y, world) ? designed : world;
  }

  /** Whether water on this cell's floor would be held by the blocks below and around it. */
  private boolean enclosed(WorldGenLevel w1, Level u, int c) {
    // Checks the block below the water and its four neighbours as they will be after writing.
    int fx = c % w;
    int fz = c / w;
    int floor = u.floorY;
    return enclosed(
        finalAt(w1, u, fx, floor - 1, fz),
        finalAt(w1, u, fx + 1, floor, fz),
        finalAt(w1, u, fx - 1, floor, fz),
        finalAt(w1, u, fx, floor, fz + 1),
        finalAt(w1, u, fx, floor, fz - 1));
  }

  /**
   * Whether water is held: the block below must hold water without being water itself, and every
   * block around must hold water.
   */
  public static boolean enclosed(BlockState floor, BlockState... around) {
    // The floor may not be water, so pools cannot stack.
    if (!holdsWater(floor) || floor.is(Blocks.WATER)) {
      return false;
    }
    for (BlockState b : around) {
      if (!holdsWater(b)) {
        return false;
      }
    }
    return true;
  }

  /** Water itself, or a solid block that cannot take water into it. */
  private static boolean holdsWater(BlockState b) {
    // Blocks that can take liquid into them do not count, even when solid.
    return b.is(Blocks.WATER) || !(b.getBlock() instanceof LiquidBlockContainer) && b.blocksMotion();
  }

  /** Whether every block of a machine would be placed where it is designed to stand. */
  private boolean whole(WorldGenLevel w1, Level u, long[] mech) {
    // Each key decodes to its cell and prop layer, with y = floorY + 1 + layer.
    for (long k : mech) {
      int c = (int) (k / 16);
      int dy = (int) (k % 16);
      int fx = c % w;
      int fz = c / w;
      int y = u.floorY + 1 + dy;
      BlockState block = designed(u, c, originX + fx, y, originZ + fz);
      if (block == null || block.isAir()) {
        return false;
      }
      BlockState existing = w1.getBlockState(new BlockPos(originX + fx, y, originZ + fz));
      if (!existing.equals(block) && !allowed(c, y, existing)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Places a ladder from y0 to y1, with the given top block one above it when that is not null.
   */
  private int ladder(
      WorldGenLevel w1,
      BlockPos.MutableBlockPos m,
      int fx,
      int fz,
      int y0,
      int y1,
      String facing,
      BlockState top) {
    // Ladders from y0 to y1, plus the top block one above when given.
    int placed = 0;
    BlockState ladder = V5Decor.mc("ladder", "facing", facing);
    for (int y = y0; y <= y1 + (top != null ? 1 : 0); y++) {
      m.set(fx, y, fz);
      BlockState existing = w1.getBlockState(m);
      BlockState put = y > y1 ? top : ladder;
      // Near the surface a shaft may replace anything but block entities. Deeper it may only
      // replace ground, its own masonry, water, stone or mud.
      boolean allowed = (top != null && y >= groundY - 1)
          || natural(existing, true)
          || ours(existing)
          || existing.is(Blocks.WATER)
          || existing.is(Blocks.STONE)
          || existing.is(Blocks.MUD);
      if (!allowed || existing.equals(put) || existing.hasBlockEntity()) {
        continue;
      }
      if (w1.setBlock(m, put, 562)) {
        placed++;
      }
    }
    return placed;
  }

  /**
   * Links the upper cell c to the nearest anchored lower node within reach.
   */
  private boolean addLink(Level u, int c, P[] bedCenters, boolean[] onBed, double reach) {
    int cx = c % w;
    int cz = c / w;
    P here = new P(cx + 0.5, cz + 0.5);
    P bed = null;
    for (int i = 0; i < bedCenters.length; i++) {
      if (onBed[i] && (bed == null || bedCenters[i].dist(here) < bed.dist(here))) {
        bed = bedCenters[i];
      }
    }
    if (bed == null || bed.dist(here) > reach) {
      return false;
    }
    // The ladder faces away from the upper wall. ladderCell is the cell on the wall side.
    String facing = upper.awayFromWall(c);
    int ladderCell =
        cx + (facing.equals("east") ? -1 : facing.equals("west") ? 1 : 0)
            + (cz + (facing.equals("south") ? -1 : facing.equals("north") ? 1 : 0)) * w;
    List<P> drop = lPath(bed, here);
    // Neither cell may be a stair cell, and the passage below must avoid stairs.
    if (stairRock.contains(c) || stairRock.contains(ladderCell)) {
      return false;
    }
    // The path must not cross any stair cell.
    for (int o : lineCells(drop, 1.0)) {
      if (o >= 0 && stairRock.contains(o)) {
        return false;
      }
    }
    // The lower passage runs from the node to the link cell: radius 1, dry, 4 high, style 4.
    line(u, drop, 1.0, -1, 4, (byte) 4);
    // The wall-side cell goes back to rock on the lower level. planLower later makes it a wall.
    u.kind[ladderCell] = 0;
    levelLinks.put(c, facing);
    return true;
  }

  /**
   * Cells reachable on foot from the first street shaft. Index 0 is the upper level, 1 the level
   * below; level links and stairs between the levels carry the walk across.
   */
  private boolean[][] joinedWalk() {
    // Index 0 is upper, 1 lower. With no street shaft nothing is reachable.
    boolean[][] ok = new boolean[2][w * h];
    if (streetShafts.isEmpty()) {
      return ok;
    }
    Map<Integer, Integer> landing = new HashMap<>();
    Map<Integer, Integer> foot = new HashMap<>();
    // Level stairs only. landing maps the cell one past the last step (the foot on the lower
    // level) to the stair's head cell on the upper level, and foot maps the other way.
    for (int[] s : stairs) {
      if (s[6] == 1) {
        continue;
      }
      int hi = s[0] + s[2] * (s[4] + 1) + (s[1] + s[3] * (s[4] + 1)) * w;
      int lo = s[0] + s[1] * w;
      landing.put(hi, lo);
      foot.put(lo, hi);
    }
    ArrayDeque<int[]> q = new ArrayDeque<>();
    // The walk starts from the street shaft with the smallest index.
    int spawn = Collections.min(streetShafts.keySet());
    ok[0][spawn] = true;
    q.add(new int[] {0, spawn});
    while (!q.isEmpty()) {
      var node = q.poll();
      int level = node[0];
      int c = node[1];
      // Cross to the other level through a link or a stair.
      Integer down = levelLinks.containsKey(c)
          ? Integer.valueOf(c)
          : level == 0 ? foot.get(c) : landing.get(c);
      // A link crosses at the same cell. A stair crosses between its head and its foot.
      if (down != null && !ok[1 - level][down]) {
        ok[1 - level][down] = true;
        q.add(new int[] {1 - level, down});
      }
      Level lv = level == 0 ? upper : lower;
      for (int nb : new int[] {c - 1, c + 1, c - w, c + w}) {
        // The column check stops steps from wrapping across rows.
        if (nb < 0 || nb >= w * h || Math.abs(nb % w - c % w) > 1 || ok[level][nb]) {
          continue;
        }
        if (lv.kind[nb] != 1) {
          continue;
        }
        // On the upper level a blocked cell is walked only when it is a channel, a hidden door,
        // a link or a shaft.
        if (level == 0
            && !lv.channel[nb]
            && !lv.hiddenDoors.contains(nb)
            && blocked(lv, nb, false)
            && !levelLinks.containsKey(nb)
            && !streetShafts.containsKey(nb)) {
          continue;
        }
        ok[level][nb] = true;
        q.add(new int[] {level, nb});
      }
    }
    return ok;
  }

  /**
   * Lays a stair from the street down to this level along the lane's direction, with a path from
   * its foot to the nearest channel point.
   */
  private boolean streetStair(Level u, int[] lane, List<P> channels) {
    // A lane at (cx, cz) heading (dx, dz) descends 12 steps. With groundY 64, step 1 sits at y 64
    // and step 12 at 53, one above the upper floor at 52.
    int cx = lane[0];
    int cz = lane[1];
    int dx = lane[2];
    int dz = lane[3];
    int across = Math.abs(dz);
    int along = Math.abs(dx);
    int topY = 12;
    Set<Integer> flight = new HashSet<>();
    // Steps 0 to 12, seven cells across, must be rock on the grid, outside lots and stair cells.
    // The flight itself is steps 1 to 12, five cells across.
    for (int s = 0; s <= topY; s++) {
      for (int a = -3; a <= 3; a++) {
        int x = cx + dx * s + across * a;
        int z = cz + dz * s + along * a;
        if (!inside(x, z)) {
          return false;
        }
        int c = x + z * w;
        if (lot[c] || u.kind[c] != 0 || stairRock.contains(c)) {
          return false;
        }
        if (s >= 1 && Math.abs(a) <= 2) {
          flight.add(c);
        }
      }
    }
    // The foot is one step past the last step. The path starts one further on.
    int baseX = cx + dx * (topY + 1);
    int baseZ = cz + dz * (topY + 1);
    // The nearest driven channel point must lie within 40.
    P at = new P(baseX + dx + 0.5, baseZ + dz + 0.5);
    P bed = nearest(channels, at, null);
    if (bed == null || bed.dist(at) > 40) {
      return false;
    }
    List<P> drop = new ArrayList<>(List.of(new P(baseX + dx + 0.5, baseZ + dz + 0.5)));
    List<P> run = lPath(at, bed);
    drop.addAll(run.subList(1, run.size()));
    // The path must stay on the map and off the flight and other stairs.
    for (int o : lineCells(drop, 1.5)) {
      // Path cells at radius 1.5 may not leave the grid or touch the flight or another stair.
      if (o < 0 || flight.contains(o) || stairRock.contains(o) || !inside(o % w, o / w)) {
        return false;
      }
    }
    // The path is a dry corridor, 4 high, style 2.
    line(u, drop, 1.5, -1, 4, (byte) 2);

    // Stored as x, z, dirX, dirZ, step count, y of the top step, and 1 for a street stair.
    stairs.add(new int[] {cx, cz, dx, dz, topY, groundY, 1});
    // Flight cells and their four-neighbours become stair cells.
    for (int c : flight) {
      for (int nb : new int[] {c, c - 1, c + 1, c - w, c + w}) {
        stairRock.add(nb);
      }
    }
    // Keep the cells at the foot of the stair.
    for (int a = -1; a <= 1; a++) {
      // The foot and the cell beyond it, three wide, are kept clear.
      u.keep.add(baseX + across * a + (baseZ + along * a) * w);
      u.keep.add(baseX + dx + across * a + (baseZ + dz + along * a) * w);
    }
    return true;
  }

  /** Lays a stair down from the upper level to this one, with a path from its foot to water. */
  private boolean levelStair(Level u, int c, P[] bedCenters, boolean[] onBed) {
    // Descends 14 steps from the upper level, through its wall, to the lower level.
    int cx = c % w;
    int cz = c / w;
    if (levelLinks.containsKey(c) || streetShafts.containsKey(c)) {
      return false;
    }
    // Keep apart from other level stairs and from ladders.
    for (int[] s : stairs) {
      // At least 60 from other level stairs and 16 from any ladder.
      if (s[6] == 0 && Math.hypot(s[0] - cx, s[1] - cz) < 60) {
        return false;
      }
    }
    for (int o : ladderCells()) {
      if (Math.hypot(o % w - cx, o / w - cz) < 16) {
        return false;
      }
    }
    // The stair runs into the wall, opposite the facing away from it.
    int[] facing = facingOf(upper.awayFromWall(c));
    int dx = -facing[0];
    int dz = -facing[1];
    int across = Math.abs(dz);
    int along = Math.abs(dx);
    // 14 steps: step 1 at the upper floor's y, and with floor 52 step 14 at 39, one above the
    // lower floor at 38.
    int topY = 14;
    // The head of the stair on the upper level, and the cells behind it, must be free passage.
    for (int a = -1; a <= 1; a++) {
      // The head is three cells across at c, all free upper floor without machines at any layer,
      // with floor behind each.
      int x = cx + across * a;
      int z = cz + along * a;
      int o = x + z * w;
      if (!inside(x, z) || upper.kind[o] != 1) {
        return false;
      }
      if (upper.channel[o]
          || upper.hiddenDoors.contains(o)
          || streetShafts.containsKey(o)
          || levelLinks.containsKey(o)) {
        return false;
      }
      // Machine keys use layers up to 15.
      for (int dy = 0; dy < 16; dy++) {
        if (upper.machines.containsKey((long) o * 16 + dy)) {
          return false;
        }
      }
      if (!inside(x - dx, z - dz) || upper.kind[x - dx + (z - dz) * w] != 1) {
        return false;
      }
    }
    Set<Integer> flight = new HashSet<>();
    // Flight cells must be lower rock outside lots and stairs. Step 1's middle three must be upper
    // wall and none of step 1 upper floor. Steps 2 to 6 must be upper rock.
    for (int s = 1; s <= topY; s++) {
      for (int a = -2; a <= 2; a++) {
        int x = cx + dx * s + across * a;
        int z = cz + dz * s + along * a;
        if (!inside(x, z)) {
          return false;
        }
        int o = x + z * w;
        if (lot[o] || u.kind[o] != 0 || stairRock.contains(o)) {
          return false;
        }
        if (s == 1 && Math.abs(a) <= 1 && upper.kind[o] != 2) {
          return false;
        }
        if (s == 1 && upper.kind[o] == 1) {
          return false;
        }
        if (s > 1 && s <= 6 && upper.kind[o] != 0) {
          return false;
        }
        flight.add(o);
      }
    }
    // The foot is one step past step 14. at is one further, and out three further.
    int baseX = cx + dx * (topY + 1);
    int baseZ = cz + dz * (topY + 1);
    P at = new P(baseX + dx + 0.5, baseZ + dz + 0.5);
    // The target is the nearest anchored node to out, within 40.
    P out = new P(baseX + dx * 3 + 0.5, baseZ + dz * 3 + 0.5);
    // The nearest flagged water point to the cell two steps beyond the foot.
    P bed = null;
    for (int i = 0; i < bedCenters.length; i++) {
      if (onBed[i] && (bed == null || bedCenters[i].dist(out) < bed.dist(out))) {
        bed = bedCenters[i];
      }
    }
    if (bed == null || bed.dist(out) > 40) {
      return false;
    }
    // The path runs at, out, then an L to the node.
    List<P> drop = new ArrayList<>(List.of(at, out));
    List<P> run = lPath(out, bed);
    drop.addAll(run.subList(1, run.size()));
    // The path must stay on the map and off the flight and other stairs.
    for (int o : lineCells(drop, 1.5)) {
      if (o < 0 || flight.contains(o) || stairRock.contains(o) || !inside(o % w, o / w)) {
        return false;
      }
    }
    // A dry lower passage, 4 high, style 4.
    line(u, drop, 1.5, -1, 4, (byte) 4);

    // Type 0 marks a level stair. The top step sits at the upper floor's y.
    stairs.add(new int[] {cx, cz, dx, dz, topY, upper.floorY, 0});
    for (int o : flight) {
      for (int nb : new int[] {o, o - 1, o + 1, o - w, o + w}) {
        stairRock.add(nb);
      }
    }
    // Keep the cells at the head of the stair above and at its foot below.
    for (int a = -1; a <= 1; a++) {
      // At the head, upper props are cleared and the head and the cell behind are kept. At the
      // foot, the lower floor is kept.
      int o = cx + across * a + (cz + along * a) * w;
      upper.props.remove(o);
      upper.keep.add(o);
      upper.keep.add(o - dx - dz * w);
      u.keep.add(baseX + across * a + (baseZ + along * a) * w);
      u.keep.add(baseX + dx + across * a + (baseZ + dz + along * a) * w);
    }
    return true;
  }

  /** Every cell a set of lines crosses; off-map cells are returned as -1, never wrapped. */
  private List<Integer> lineCells(List<P> waypoints, double width) {
    // Samples each segment every half block and lists cells within width of each sample. Cells
    // repeat, and off-grid cells appear as -1.
    List<Integer> cells = new ArrayList<>();
    int steps = (int) Math.ceil(width) + 1;
    for (int i = 0; i + 1 < waypoints.size(); i++) {
      P a = waypoints.get(i);
      P b = waypoints.get(i + 1);
      int sub = Math.max(1, (int) Math.ceil(a.dist(b) / 0.5));
      for (int s = 0; s <= sub; s++) {
        P p = a.plus(b.minus(a).times((double) s / sub));
        int px = (int) Math.floor(p.x());
        int pz = (int) Math.floor(p.z());
        for (int y = pz - steps; y <= pz + steps; y++) {
          for (int x = px - steps; x <= px + steps; x++) {
            if (Math.hypot(x + 0.5 - p.x(), y + 0.5 - p.z()) > width) {
              continue;
            }
            cells.add(x < 0 || y < 0 || x >= w || y >= h ? -1 : x + y * w);
          }
        }
      }
    }
    return cells;
  }

  /** Foot cells of the stairs from the street (true) or between the levels (false). */
  private List<Integer> stairBottoms(boolean street) {
    // The foot is the cell one step past the last step.
    List<Integer> bottoms = new ArrayList<>();
    for (int[] s : stairs) {
      if ((s[6] == 1) == street) {
        bottoms.add(s[0] + s[2] * (s[4] + 1) + (s[1] + s[3] * (s[4] + 1)) * w);
      }
    }
    return bottoms;
  }

  /** Adds an exit light in front of every street shaft and every level link. */
  private void wayfinding() {
    // The exit light goes into the wall cell behind each ladder, two layers above the floor, and
    // only if that cell is a wall.
    for (var s : streetShafts.entrySet()) {
      int[] facing = facingOf(s.getValue());
      int c = s.getKey() - facing[0] - facing[1] * w;
      if (upper.kind[c] == 2) {
        upper.exitLights.add((long) c * 16 + 2);
      }
    }
    for (var l : levelLinks.entrySet()) {
      int[] facing = facingOf(l.getValue());
      int c = l.getKey() - facing[0] - facing[1] * w;
      if (lower.kind[c] == 2) {
        lower.exitLights.add((long) c * 16 + 2);
      }
    }
  }

  /** Writes one column of a stair, returning how many blocks were placed. */
  private int stairColumn(
      WorldGenLevel w1,
      BlockPos.MutableBlockPos m,
      int[] chain,
      int column,
      int dy,
      int c,
      int fx,
      int fz) {
    // Lot cells get no stair blocks.
    if (lot[c]) {
      return 0;
    }
    boolean street = chain[6] == 1;
    // The step's y: top y minus (column - 1).
    int from = chain[5] - (column - 1);
    int placed = 0;
    for (int y = from - 1; y <= stairTop(chain, column, dy); y++) {
      BlockState b = stairBlock(chain, column, dy, y);
      if (b == null) {
        continue;
      }
      m.set(fx, y, fz);
      BlockState existing = w1.getBlockState(m);
      if (existing.equals(b) || existing.hasBlockEntity()) {
        continue;
      }
      // Street stairs may replace anything but block entities from groundY - 1 up. Otherwise only
      // ground, own masonry or stair parts.
      if (!natural(existing, true)
          && !ours(existing)
          && !stairPart(existing)
          && (!street || y < groundY - 1)) {
        continue;
      }
      if (w1.setBlock(m, b, 562)) {
        placed++;
      }
    }
    return placed;
  }

    /**
     * Per-level grids and the prop sets shared by planning, walking and writing.
     */
    public final class Level {
        /**
         * Cell → prop column. Index 0 is the first layer above the floor. An empty array marks a
         * cell taken by a footprint with nothing written.
         */
        final Map<Integer, BlockState[]> props = new HashMap<>();
        /**
         * Per-cell kind, style and ceiling height in layers, all indexed x + z * w.
         */
        final byte[] kind, style, height;
        final boolean[] channel;
        final int floorY;
        /**
         * Hidden doors, cells kept clear of props, and cells reserved by tall footprints.
         */
        final Set<Integer> hiddenDoors = new HashSet<>(), keep = new HashSet<>(), reserved = new HashSet<>();
        /**
         * Soft feature anchor → the cells it covers. unblock may remove these.
         */
        final Map<Integer, int[]> soft = new HashMap<>();
        /**
         * softFull anchors take all layers with them on removal. flat cells have a base layer a
         * walk may cross.
         */
        final Set<Integer> softFull = new HashSet<>(), flat = new HashSet<>();
        /**
         * Footprint cells of short props.
         */
        final Set<Integer> overlay = new HashSet<>();
        /**
         * Anchors whose footprint is final. settle skips them.
         */
        final Set<Integer> owned = new HashSet<>();
        /**
         * Packed cell * 16 + layer keys of wall parts.
         */
        final Set<Long> thin = new HashSet<>();
        /**
         * Packed wall cell * 16 + layer where designed() puts an exit light.
         */
        final Set<Long> exitLights = new HashSet<>();
        /**
         * Packed key of each machine part → the whole group's keys.
         */
        final Map<Long, long[]> machines = new HashMap<>();

        Level(int fy) {
            floorY = fy;
            int n = w * h;
            kind = new byte[n];
            channel = new boolean[n];
            height = new byte[n];
            style = new byte[n];
        }

        /**
         * Reads the four neighbours without bounds checks. Callers keep cells inside the margin.
         */
        boolean byWall(int c) {
            return kind[c - 1] == 2 || kind[c + 1] == 2 || kind[c - w] == 2 || kind[c + w] == 2;
        }

        public int floorY() { return floorY; }

        /**
         * Off-grid reads count as rock.
         */
        public byte cellKind(int x, int z) {
            return (x < 0 || z < 0 || x >= w || z >= h) ? 0 : kind[x + z * w];
        }

        /**
         * True when every machine part still has a non-air block in its column.
         */
        public boolean machinesWhole() {
            // each packed entry is cell * 16 + prop slot
            for (long[] cells : machines.values()) for (long packed : cells) {
                int c = (int) (packed / 16), off = (int) (packed % 16);
                BlockState[] coats = props.get(c);
                if (coats == null || off >= coats.length || coats[off] == null
                        || coats[off].isAir()) return false;
            }
            return true;
        }

        public int machineCells() { return machines.size(); }

        public boolean isChannel(int x, int z) {
            return cellKind(x, z) == 1 && channel[x + z * w];
        }

        public int cellHeight(int x, int z) {
            return cellKind(x, z) == 0 ? 0 : height[x + z * w];
        }

        public byte cellStyle(int x, int z) {
            return cellKind(x, z) == 0 ? -1 : style[x + z * w];
        }

        public boolean isHiddenDoor(int x, int z) {
            return cellKind(x, z) != 0 && hiddenDoors.contains(x + z * w);
        }

        public BlockState[] propsAt(int x, int z) {
            return cellKind(x, z) == 0 ? null : props.get(x + z * w);
        }
        /**
         * Walkable means floor that blocked() does not refuse, soft features included.
         */
        public boolean walkable(int x, int z) {
            return cellKind(x, z) == 1 && !blocked(this, x + z * w, false);
        }

        /**
         * West wall → east, east wall → west, north wall → south, otherwise north.
         */
        String awayFromWall(int c) {
            if (kind[c - 1] == 2) return "east";
            if (kind[c + 1] == 2) return "west";
            return kind[c - w] == 2 ? "south" : "north";
        }
    }

    /**
     * Street steps 1 to 4 reach the surface and open to the sky. Rails sit at groundY + 1 along
     * the sides up to step 5 and across the middle at step 5. Other steps have a ceiling 4 above
     * the step.
     */
    private int stairTop(int[] sp, int t, int b) {
        boolean atodd = (sp[6] == 1);
        int par = sp[5] - (t - 1);
        boolean landing = Math.abs(b) == 2;
        boolean breach = atodd && par + 3 >= groundY;
        boolean rails = atodd && (landing ? t <= 5 : t == 5);
        return rails ? groundY + 1 : breach ? Math.max(groundY + 2, par + 3) : par + 4;
    }

    /**
     * Side columns (spread ±2) are masonry, with a froglight at the first and last step. Middle
     * columns get a stair over a brick base, three layers of air, and a ceiling.
     */
    public BlockState stairBlock(int[] sp, int t, int b, int y) {
        int ddx = sp[2], ddz = sp[3], dw = sp[4], dep = sp[5];
        boolean rand = (sp[6] == 1);
        int par = dep - (t - 1);
        boolean breach = rand && par + 3 >= groundY;
        boolean landing = Math.abs(b) == 2;
        // The stair faces back toward the head: a flight heading east faces west.
        String face = ddx > 0 ? "west" : (ddx < 0) ? "east" : (ddz > 0) ? "north" : "south";
        int top = stairTop(sp, t, b);
        if (y < par - 1 || y > top) return null;
        // Rail positions take precedence over everything else.
        if (y == groundY + 1 && rand && (landing ? t <= 5 : t == 5)) return railing(sp, t, b);
        if (landing) {
            if (breach && y > groundY) return null;
            return (y == par + 2 && (t == 1 || t == dw))
                ? V5Decor.mc("verdant_froglight", "axis", "y")
                : V5Decor.mc("stone_bricks");
        }
        if (y == par - 1) return V5Decor.mc("stone_bricks");
        if (y == par) return V5Decor.mc("stone_brick_stairs",
            "facing", face, "half", "bottom", "shape", "straight");
        // Breaching steps stay open above the stair.
        if (y <= par + 3 || breach) return Blocks.AIR.defaultBlockState();
        // A ceiling froglight at the middle column on every fourth step from step 2.
        if (b != 0 || y != par + 4 || t % 4 != 2)
            return V5Decor.mc("stone_bricks");
        return V5Decor.mc("ochre_froglight", "axis", "y");
    }

    /**
     * Connects to neighbouring rail positions on each side.
     */
    private static BlockState railing(int[] sp, int t, int b) {
        int ddx = sp[2], ddz = sp[3], px = Math.abs(ddz), pz = Math.abs(ddx);
        boolean n = false, s = false, e = false, wst = false;
        for (int[] q : new int[][]{ {t + 1, b, ddx, ddz}, {t - 1, b, -ddx, -ddz},
                {t, b + 1, px, pz}, {t, b - 1, -px, -pz} }) {
            boolean step = q[0] >= 1 && q[0] <= 5
                && (Math.abs(q[1]) == 2 || (q[0] == 5 && Math.abs(q[1]) <= 2));
            if (!step) continue;
            if (q[3] < 0) n = true;
            if (q[3] > 0) s = true;
            if (q[2] > 0) e = true;
            if (q[2] < 0) wst = true;
        }
        return V5Decor.mc("iron_bars", "north", Boolean.toString(n),
            "south", Boolean.toString(s), "east", Boolean.toString(e), "west", Boolean.toString(wst));
    }

    /**
     * Blocks stair columns may replace when rewriting.
     */
    private static boolean stairPart(BlockState b) {
        return b.is(Blocks.STONE_BRICK_STAIRS) || b.is(Blocks.IRON_BARS)
            || b.is(Blocks.LANTERN)
            || b.is(Blocks.VERDANT_FROGLIGHT) || b.is(Blocks.OCHRE_FROGLIGHT);
    }

}
