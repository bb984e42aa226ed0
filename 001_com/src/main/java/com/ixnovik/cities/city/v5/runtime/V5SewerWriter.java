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

public final class V5SewerWriter {
    /**
     * Levels sit at groundY - 12 and groundY - 26.
     */
    public static final int UPPER_DEPTH = 12;
    public static final int LOWER_DEPTH = 26;
    private static final int WRITE_FLAGS = 562;
    /**
     * Values for Level.kind.
     */
    public static final byte NONE = 0;
    public static final byte INTERIOR = 1;
    public static final byte WALL = 2;
    /**
     * Values for Level.style. That is a separate array, so they may share numbers with the kind
     * values.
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
    final int w;
    final int h;
    private final long seed;
    private final boolean[] lot;
    private final boolean[] mask;
    final Level upper;
    final Level lower;
    /**
     * Keyed by cell index x + z * w. cells() decodes these keys back to [x, z].
     */
    private final Map<Integer, String> streetShafts = new HashMap<>();
    private final Map<Integer, String> levelLinks = new HashMap<>();
    /**
     * Each stairway: [x, z, dirX, dirZ, length].
     */
    private final List<int[]> stairs = new ArrayList<>();
    private List<int[]> entrances = List.of();
    private static final double STEP_PIXELS = 9.6;
    private final Set<Integer> stairRock = new HashSet<>();
    /**
     * cell -> stairway, step, offset.
     */
    private final Map<Integer, List<int[]>> stairColumns = new HashMap<>();
    private final Set<Long> chunks = new HashSet<>();
    private final List<Chamber> upperChambers = new ArrayList<>();
    private final List<Chamber> lowerHalls = new ArrayList<>();
    private final List<Room> rooms = new ArrayList<>();
    private static final int[][] SIDE_ROOM_SIZES = {{9, 9}, {11, 9}, {13, 11}, {15, 11}, {17, 13}, {11, 11}, {19, 13},
            {21, 15}};
    private static final String[] SIDE_ROOM_KINDS = {"wohnraum", "lager", "schlafplatz", "werkzeug", "schaltraum",
            "pumpenkammer", "kueche", "bunker", "krankenstation", "wohnraum"};
    private static final String[] HALL_KINDS = {"maschinenhalle", "ueberlebendenbasis", "sammlerhalle", "lagerhalle",
            "ueberlebendenbasis", "maschinenhalle"};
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
    private static final Map<String, String[]> ISLAND_SETS = Map.of("basis",
            new String[]{"schlafreihe", "stockbetten", "tafel", "kochstelle", "lagerinsel", "werkbank", "generator",
            "feuerstelle", "zelt", "sofaecke", "lazarett", "kisten"}, "wohnen",
            new String[]{"tafel", "sofaecke", "stockbetten", "schlafreihe", "kisten"}, "lager",
            new String[]{"feuerstelle", "zelt", "kisten", "schlafreihe", "tafel"}, "maschinen",
            new String[]{"pumpeninsel", "generatorblock", "pumpeninsel", "kisten", "werkbank"}, "werkstatt",
            new String[]{"werkbank", "kisten", "generator"}, "kranke", new String[]{"lazarett", "kisten"}, "bunker",
            new String[]{"kisten", "schlafreihe", "tafel"});
    private static final Set<String> TABLETOP = Set.of("radio", "oldtv", "oldtv_2", "sfz_dianshi",
            "sfz_laoshishouyinji");
    private static final String CARRIER = "woodendrawer";
    private static final Set<String> LOW = Set.of("ammunitionbox", "beaker", "blood", "blood_2", "bodybag",
            "drug", "firstaidkit", "flask", "knapsack", "medicalbox", "newspaper", "newspaper_2", "plasticbox",
            "remains_9", "spectrophotometer", "testtuberack", "wastepaper_1", "wastepaper_2", "woodencrate",
            "urinepool", "ammobox_1", "deadpmc_2", "foodandwater", "lightstick_1", "newspaper_1", "paper_2", "scavbed",
            "sfz_dengshanbao", "sfz_dimiandeyifu", "sfz_dishangguantou_1", "sfz_dishangguantou_2",
            "sfz_dishangmeiqiguan", "sfz_dishangxueye", "sfz_dishangxueye_2", "sfz_gouhuo", "sfz_laji", "sfz_laji_4",
            "sfz_sanluodebaozhi", "sfz_shaokaojia", "sfz_shuipinglaji", "sfz_ss", "sfz_zmlaji", "sfz_zmlaji_1",
            "sleepingbag", "toolbox_1", "blood_1");
    private static final Set<String> WALL_PARTS = Set.of("cables", "junction_box", "switch", "bulkhead_lamp",
            "handwheel", "wall_pipe", "fuse_box");
    private static final Map<String, String> TOP_PIECES = Map.of("bar_screen", "bar_screen_top");
    private static final Set<String> UNPOWERED = Set.of("gruft", "kapelle", "pilzkeller", "einsturzhalle");
    private static final Set<String> VALVE_ROOMS = Set.of("pumpwerk", "maschinenhalle", "pumpenkammer", "wartungsraum",
            "halle_alt");
    private final Map<Integer, Integer> softCell = new HashMap<>();
    private static final String[] LITTER_FLAT_ZC = {"sfz_laji", "sfz_laji_4", "sfz_zmlaji", "sfz_zmlaji_1",
            "newspaper_1", "newspaper_2", "paper_2", "sfz_sanluodebaozhi", "sfz_dishangguantou_2", "sfz_shuipinglaji"};
    private static final String[] LITTER_FLAT_DD = {"wastepaper_1", "wastepaper_2", "newspaper", "newspaper_2",
            "ziptopcan"};
    private static final String[] LITTER_BULK_ZC = {"sfz_lajidai", "sfz_laji_6", "sfz_laji_7", "sfz_laji_8", "luntai_3",
            "sfz_zhixiangdui", "sfz_lajitong", "beer_bottle_3", "cardbox_1", "sfz_zawudui"};
    private static final String[] LITTER_BULK_DD = {"trashbag", "trashbag_2", "trashbag_3", "trashcan_3", "bottle",
            "carton"};
    private static final String[] HEAP_ZC = {"la_ji_10", "sfz_laji_7", "sfz_zhixiangdui", "sfz_lajixiang_2"};
    private static final String[] RUBBLE_ZC = {"sfz_yiduizhuantou", "sfz_shizuandui", "sui_shi_dui"};
    private static final String[] FACINGS4 = {"north", "east", "south", "west"};
    /**
     * Matches the 14-block gap between the levels (26 - 12).
     */
    static final int LEVEL_STEPS = 14;

    public V5SewerWriter(String cityId, int originX, int originZ, int groundY, V5TownPlan plan) {
        // No usable mask is passed, so only the 2-cell border margin limits carving.
        this(cityId, originX, originZ, groundY, plan.width(), plan.height(), plan.seed(),
                plan.lots(), plan.sewer(), null, V5SurfacePlan.entrances(plan));
    }

    public V5SewerWriter(String cityId, int originX, int originZ, int groundY, int width,
                         int height, long seed, List<V5TownPlan.Lot> lots, V5Sewer.Network network,
                         boolean[] usable) {
        // Grids built this way have no surface entrances.
        this(cityId, originX, originZ, groundY, width, height, seed, lots, network, usable, List.of());
    }

    private V5SewerWriter(String cityId, int originX, int originZ, int groundY, int width,
                         int height, long seed, List<V5TownPlan.Lot> lots, V5Sewer.Network network,
                         boolean[] usable, List<int[]> entrances) {
        this.cityId = Objects.requireNonNull(cityId, "city id");
        // The mask must hold one entry per cell, row-major. It is cloned, so later edits by the
        // caller do not change this writer.
        if (usable != null && usable.length != width * height) throw new IllegalArgumentException("usable mask size");
        this.mask = usable == null ? null : usable.clone();
        this.originX = originX;
        this.originZ = originZ;
        this.groundY = groundY;
        this.w = width;
        this.h = height;
        // Salted copy of the plan seed. Every hash below derives from it, so the same seed always
        // gives the same layout.
        this.seed = seed ^ 0x5e3e5e3eL;
        this.lot = new boolean[w * h];
        for (V5TownPlan.Lot value : lots) {
            // Lots are clipped to the grid, so a lot hanging over the edge only marks its in-grid
            // cells.
            for (int z = Math.max(0, value.z0()); z < Math.min(h, value.z0() + value.h()); z++) {
                for (int x = Math.max(0, value.x0()); x < Math.min(w, value.x0() + value.w()); x++) {
                    lot[x + z * w] = true;
                }
            }
        }
        this.upper = new Level(groundY - UPPER_DEPTH);
        this.lower = new Level(groundY - LOWER_DEPTH);
        // List.copyOf rejects a null list or null elements.
        this.entrances = List.copyOf(entrances);
        // Planning fills the levels and stair list first. Stair columns and chunks are derived
        // only after planLower and keepOut, so they see the final stairways.
        planUpper(Objects.requireNonNull(network, "sewer network"));
        planLower();
        B7SewerFix.keepOut(this, lots);
        for (int index = 0; index < stairs.size(); index++) {
            int[] stair = stairs.get(index);
            // The spread runs across the stair, perpendicular to its direction. For dir (1,0),
            // length 3 from (10,20), steps land on x 11..13 and each covers z 18..22.
            int spanX = Math.abs(stair[3]);
            int spanZ = Math.abs(stair[2]);
            for (int step = 1; step <= stair[4]; step++) {
                for (int spread = -2; spread <= 2; spread++) {
                    int x = stair[0] + stair[2] * step + spanX * spread;
                    int z = stair[1] + stair[3] * step + spanZ * spread;
                    // One cell can belong to several stairways or steps, so each key holds a list
                    // of [stairway, step, offset].
                    stairColumns.computeIfAbsent(x + z * w, ignored -> new ArrayList<>()).add(new int[]{index, step, spread});
                    // floorDiv keeps negative world coordinates in the right chunk: world x -1 is
                    // chunk -1, not 0.
                    chunks.add(pack(Math.floorDiv(originX + x, 16), Math.floorDiv(originZ + z, 16)));
                }
            }
        }
        wayfinding();
        for (Chamber value : upperChambers) rooms.add(new Room(false, value.kind(), value.x0(), value.z0(), value.w(), value.d()));
        for (Chamber value : lowerHalls) rooms.add(new Room(true, value.kind(), value.x0(), value.z0(), value.w(), value.d()));
        // Any carved cell on either level marks its chunk, so reachesChunk covers tunnels, rooms
        // and stair cells alike.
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

    public boolean reachesChunk(int chunkX, int chunkZ) {
        return chunks.contains(pack(chunkX, chunkZ));
    }

    public int chunkCount() {
        return chunks.size();
    }

    public List<Room> rooms() {
        // The caller gets an unmodifiable snapshot.
        return List.copyOf(rooms);
    }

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
        List<int[]> out = new ArrayList<>();
        for (int[] value : stairs) out.add(value.clone());
        return out;
    }

    private List<int[]> cells(Map<Integer, String> source) {
        List<int[]> out = new ArrayList<>();
        // Sorting by cell index orders by z, then x. The map values are not used here.
        source.keySet().stream().sorted().forEach(cell -> out.add(new int[]{cell % w, cell / w}));
        return out;
    }

    private static long pack(int x, int z) {
        // z is masked to 32 bits so a negative z does not sign-extend over x. (1, -1) packs to
        // 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Mixes the salted seed with all three coordinates, then applies an xor-shift-multiply round,
     * so neighbouring inputs give unrelated values.
     */
    private long hash(long x, long y, long z) {
        long value = seed ^ x * 0x9e3779b97f4a7c15L ^ y * 0xc2b2ae3d27d4eb4fL ^ z * 0x165667b19e3779f9L;
        value = (value ^ (value >>> 33)) * 0xff51afd7ed558ccdL;
        return value ^ (value >>> 33);
    }

    private int pick(long value, int bound) {
        // floorMod keeps the result in [0, bound) even for negative hashes. A zero bound throws
        // ArithmeticException.
        return (int) Math.floorMod(value, (long) bound);
    }

    /**
     * Keeps a margin of 2 cells from the plan's border and honours the usable mask.
     */
    private boolean inside(int x, int z) {
        return x >= 2 && z >= 2 && x < w - 2 && z < h - 2 && (mask == null || mask[x + z * w]);
    }

    /**
     * Walks each leg of the L path in steps of about one cell. It needs the 7x7 box around every
     * sample to be inside, so a tunnel of radius up to 3 fits.
     */
    private boolean linkInside(V5Geometry.P from, V5Geometry.P to) {
        for (int index = 0; index + 1 < lPath(from, to).size(); index++) {
            V5Geometry.P left = lPath(from, to).get(index);
            V5Geometry.P right = lPath(from, to).get(index + 1);
            // At least one step, so a zero-length leg still checks its point. The loop includes
            // both ends.
            int steps = Math.max(1, (int) Math.ceil(left.dist(right)));
            for (int step = 0; step <= steps; step++) {
                V5Geometry.P point = left.plus(right.minus(left).times((double) step / steps));
                if (!areaInside((int) Math.floor(point.x()) - 3, (int) Math.floor(point.z()) - 3, 7, 7)) return false;
            }
        }
        return true;
    }

    private boolean areaInside(int x, int z, int width, int height) {
        for (int yy = z; yy < z + height; yy++) {
            for (int xx = x; xx < x + width; xx++) if (!inside(xx, yy)) return false;
        }
        return true;
    }

    private static BlockState[] column(BlockState... states) {
        return states;
    }

    /**
     * Carves a disk of the given radius around points sampled every half cell. Cells within
     * channel of a sample are also marked as channel.
     */
    private void line(Level level, List<V5Geometry.P> path, double radius, double channel, int height, byte mark) {
        List<V5Geometry.P> sampled = new ArrayList<>();
        for (int index = 0; index + 1 < path.size(); index++) {
            V5Geometry.P left = path.get(index);
            V5Geometry.P right = path.get(index + 1);
            // Half-cell sampling keeps consecutive disks overlapping. A 3-cell leg gives 6
            // samples.
            int steps = Math.max(1, (int) Math.ceil(left.dist(right) / 0.5));
            for (int step = 0; step < steps; step++) sampled.add(left.plus(right.minus(left).times((double) step / steps)));
        }
        // The inner loop stops before each leg's end, so the final point is added once here. An
        // empty path carves nothing, and a single point carves one disk.
        if (!path.isEmpty()) sampled.add(path.get(path.size() - 1));

        // One extra cell beyond the radius covers the offset from flooring the sample.
        int span = (int) Math.ceil(radius) + 1;
        for (V5Geometry.P sample : sampled) {
            int centerX = (int) Math.floor(sample.x());
            int centerZ = (int) Math.floor(sample.z());
            for (int zz = centerZ - span; zz <= centerZ + span; zz++) {
                for (int xx = centerX - span; xx <= centerX + span; xx++) {
                    if (!inside(xx, zz)) continue;
                    // Distance is taken to the cell centre, hence the 0.5.
                    double distance = Math.hypot(xx + 0.5 - sample.x(), zz + 0.5 - sample.z());
                    if (distance > radius) continue;
                    int cell = xx + zz * w;
                    // Style is set only when a cell is first carved, so a crossing tunnel keeps
                    // the earlier mark.
                    if (level.kind[cell] != INTERIOR) level.style[cell] = mark;
                    level.kind[cell] = INTERIOR;
                    if (distance <= channel) level.channel[cell] = true;
                    // Height only grows, so overlapping carves keep the tallest ceiling.
                    if (height > level.height[cell]) level.height[cell] = (byte) height;
                }
            }
        }
    }

    /**
     * L-shaped, axis-aligned path between two cell centres, taking the longer axis first.
     */
    private static List<V5Geometry.P> lPath(V5Geometry.P from, V5Geometry.P to) {
        // Both ends snap to cell centres. From (3.2, 7.9) to (10.0, 9.4): a = (3.5, 7.5), b =
        // (10.5, 9.5). |dx| = 7 ≥ |dz| = 2, so the elbow is (10.5, 7.5). Ties also go x first.
        double ax = Math.floor(from.x()) + 0.5;
        double az = Math.floor(from.z()) + 0.5;
        double bx = Math.floor(to.x()) + 0.5;
        double bz = Math.floor(to.z()) + 0.5;
        V5Geometry.P elbow = Math.abs(bx - ax) >= Math.abs(bz - az)
                ? new V5Geometry.P(bx, az) : new V5Geometry.P(ax, bz);
        return List.of(new V5Geometry.P(ax, az), elbow, new V5Geometry.P(bx, bz));
    }

    /**
     * Unlike line, this always overwrites style. Cells outside the border margin or the mask are
     * skipped. Height only grows.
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
     * lower is true for halls on the deeper level and false for upper chambers.
     */
    public record Room(boolean lower, String kind, int x0, int z0, int w, int d) {
    }

    record Chamber(String kind, int x0, int z0, int w, int d) {
    }

}
