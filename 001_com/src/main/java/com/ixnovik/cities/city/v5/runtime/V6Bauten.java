/*
 * Lays out one plot's building or yard on a local block grid and hands the result to the town
 * decorator. The constructor ties the grid to a frame that supplies its size (A cells along the
 * front edge, D away from it), a per-plot seed and the mapping to world coordinates. lay() picks a
 * private layout method, or a helper class that receives this object, by the filler's kind, then
 * runs decay, sofaShapes and commit in that order. Layout code writes through set, ground, prop
 * and decal, which track claimed columns, per-cell tags, reserved cells and groups of cells in
 * front of the plot. Block states come from b(), which records the id and properties of each state
 * so later passes can read, reshape or swap it.
 */
package com.ixnovik.cities.city.v5.runtime;
import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.regex.Pattern;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import com.ixnovik.cities.biome.DtcBiomeRole;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.Locale;
import java.util.Optional;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The static tables and counters are shared by every instance and use concurrent maps or an atomic
 * counter. The grids, flags, lists and room box belong to one instance: layout code fills them and
 * commit writes them out.
 */
public class V6Bauten {

    /**
     * Graffiti motif: id is the suffix of the graffiti block id, and w and h give its size in wall
     * tiles. mural hangs it as w by h tiles whose part property counts row by row from the top, so
     * tile (tx, ty) gets part ty * w + tx.
     */
    record Motif(String id, int w, int h) {}

    /**
     * A cell in front of the plot (d below 0), collected by tiles. a and d are local coordinates
     * and y is the height. commit writes a whole group of these only when every cell in it passes
     * the decorator's checks.
     */
    public record Out(int a, int d, int y, BlockState state) {}

    /**
     * Filler kinds this class can lay. Each one has a case in layTimed, and builds() reports
     * whether a kind is in this set.
     */
    static final Set<String> KINDS = Set.of("altbau", "stadthaus", "wohnhaus", "siedlungshaus", "kiosk", "imbiss",
            "garagen", "werkstatt", "tankstelle", "trafo", "laube", "ruine", "bauluecke", "hinterhof",
            "biergarten", "notlager", "checkpoint", "autowracks", "grillplatz", "zeltplatz", "garagenhof",
            "gewaechshaus", "huehnerhof", "bolzplatz", "schuttplatz", "containerlager", "holzlager",
            "wasserstelle", "wagenburg", "gedenkstaette", "bauernhof", "spielplatz", "baustelle");
    /**
     * Upper height bound of the grid, matching the exclusive 30 in inY and the scans that start at
     * level 29.
     */
    static final int H = 30;
    /**
     * Local side indices. They index DA, DD and dirs, and adding 2 modulo 4 gives the opposite
     * side, which door, car and the stair and sofa shaping rely on.
     */
    static final int FRONT = 0, RIGHT = 1, BACK = 2, LEFT = 3;
    /**
     * Step along a for each side: RIGHT adds one and LEFT subtracts one, while FRONT and BACK
     * leave a unchanged.
     */
    static final int[] DA = {0, 1, 0, -1};
    /**
     * Step along d for each side. FRONT subtracts one, toward the d = 0 edge: beyond it tiles may
     * place outside cells and commit lays entry paths at d = -1 to -6. BACK adds one.
     */
    static final int[] DD = {-1, 0, 1, 0};
    /**
     * Lowest basement level. idx adds 6, so this level maps to layer 0 of the cell array.
     */
    static final int YLO = -6;
    public static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** Model bounds per block id: {xFrom, zFrom, xTo, zTo, height} in 1/16 of a block. */
    private static final Map<String, double[]> PROPS = Map.ofEntries(
            Map.entry("doomsday_decoration:sofa", new double[]{0, 0, 16, 16, 19}),
            Map.entry("doomsday_decoration:table", new double[]{0, 0, 16, 16, 16}),
            Map.entry("doomsday_decoration:chair", new double[]{1, 1, 15, 15, 24}),
            Map.entry("doomsday_decoration:fridge", new double[]{0, 0, 16, 16, 32}),
            Map.entry("doomsday_decoration:washingmachine", new double[]{0, 0, 16, 16, 21}),
            Map.entry("doomsday_decoration:bathtub", new double[]{0, 0, 16, 32, 22}),
            Map.entry("doomsday_decoration:oldtv", new double[]{0, 0.8, 19.5, 15, 17}),
            Map.entry("doomsday_decoration:pottedplant", new double[]{1, 2, 15, 14, 32}),
            Map.entry("doomsday_decoration:vendingmachine", new double[]{-4, 0, 20, 16, 24}),
            Map.entry("doomsday_decoration:vendingmachine_2", new double[]{-4, 0, 20, 16, 24}),
            Map.entry("doomsday_decoration:atm", new double[]{0, 0, 16, 16, 32}),
            Map.entry("doomsday_decoration:publictelephone", new double[]{1.9, 2, 14.1, 13, 32}),
            Map.entry("doomsday_decoration:shopping_cart", new double[]{0, -6, 16, 17.4, 20.5}),
            Map.entry("doomsday_decoration:shelf", new double[]{0, 0, 32, 16, 32}),
            Map.entry("doomsday_decoration:shelf_2", new double[]{0, 0, 32, 16, 32}),
            Map.entry("doomsday_decoration:cabinet", new double[]{0, 0, 32, 16, 32}),
            Map.entry("doomsday_decoration:metalcabinet", new double[]{0, 0, 16, 16, 16}),
            Map.entry("doomsday_decoration:woodencabinet", new double[]{0, 0, 16, 16, 16}),
            Map.entry("doomsday_decoration:woodendrawer", new double[]{0, 0, 16, 16, 16}),
            Map.entry("doomsday_decoration:desk", new double[]{-16, -1.5, 16, 16, 16}),
            Map.entry("doomsday_decoration:office_chair", new double[]{-1, 1.3, 17, 16, 24}),
            Map.entry("doomsday_decoration:tablelamp", new double[]{4, 4, 12, 12, 14}),
            Map.entry("doomsday_decoration:bed", new double[]{0, 0, 16, 32, 16.3}),
            Map.entry("doomsday_decoration:trashcan", new double[]{2.4, 2.4, 13.6, 13.6, 17.2}),
            Map.entry("doomsday_decoration:indoorgarbagebin", new double[]{1.5, 3.5, 14.5, 12.5, 17}),
            Map.entry("doomsday_decoration:cashregister", new double[]{0.9, 1, 15.1, 16, 11.4}),
            Map.entry("doomsday_decoration:goodsshelves", new double[]{0, 4, 16, 16, 16}),
            Map.entry("doomsday_decoration:washbasin", new double[]{2.5, 7, 13.5, 16, 20.5}),
            Map.entry("doomsday_decoration:closestool", new double[]{3, 1, 13, 16, 23}),
            Map.entry("doomsday_decoration:radiator", new double[]{0, 11, 16, 16, 16}),
            Map.entry("doomsday_decoration:microwaveoven", new double[]{1, 4, 15, 12, 9}),
            Map.entry("doomsday_decoration:electricoven", new double[]{0, 0, 16, 16, 17}),
            Map.entry("doomsday_decoration:coffee_machine", new double[]{2.5, 0, 13, 16, 16}),
            Map.entry("doomsday_decoration:bookpile", new double[]{5, 4, 11, 12, 4}),
            Map.entry("doomsday_decoration:oildrum", new double[]{0.5, 0.5, 15.5, 15.5, 16}),
            Map.entry("doomsday_decoration:gastank", new double[]{2.8, 2.8, 13.2, 13.2, 16}),
            Map.entry("doomsday_decoration:generator", new double[]{1.6, 0, 14.4, 16, 11.2}),
            Map.entry("doomsday_decoration:toolbox", new double[]{0, 2.5, 16, 13, 10}),
            Map.entry("doomsday_decoration:stroller", new double[]{2, -2.3, 14, 17.7, 19.5}),
            Map.entry("doomsday_decoration:teddybear", new double[]{3, 7, 13, 16, 15.5}),
            Map.entry("doomsday_decoration:bench", new double[]{0.5, 1, 15.5, 15, 10}),
            Map.entry("doomsday_decoration:picnic_bench", new double[]{-16, -16, 32, 32, 16}),
            Map.entry("doomsday_decoration:mailbox_1", new double[]{3.5, 10, 12.5, 16, 14}),
            Map.entry("doomsday_decoration:newspaper", new double[]{2, 1, 16, 16, 0.1}),
            Map.entry("doomsday_decoration:missingpersonnotice", new double[]{0, 15.9, 16, 16, 16}),
            Map.entry("doomsday_decoration:barriergate", new double[]{0, 7, 13, 16, 16}),
            Map.entry("doomsday_decoration:floodlight", new double[]{2, 3, 14, 13, 14.7}),
            Map.entry("doomsday_decoration:spotlight", new double[]{0.1, 3.6, 15.8, 12.3, 24.8}),
            Map.entry("doomsday_decoration:warningpost", new double[]{5, 5, 11, 11, 16}),
            Map.entry("doomsday_decoration:grill", new double[]{0, 1.8, 16, 14.2, 16}),
            Map.entry("doomsday_decoration:hangingclothes", new double[]{0, 15, 16, 16, 16}),
            Map.entry("doomsday_decoration:gasstation", new double[]{0, 2, 16, 14, 32}),
            Map.entry("doomsday_decoration:motorcycle", new double[]{1, -12.1, 15.5, 26.5, 23.4}),
            Map.entry("doomsday_decoration:woodenpallets", new double[]{-5, -4, 21, 20, 16}),
            Map.entry("doomsday_decoration:woodencrate", new double[]{0, 1.5, 16, 14.5, 7.5}),
            Map.entry("doomsday_decoration:carton", new double[]{1, 1, 15, 15, 12}),
            Map.entry("doomsday_decoration:plasticbox", new double[]{0, 2, 16, 14, 8}),
            Map.entry("doomsday_decoration:trafficcone", new double[]{2, 2, 14, 14, 15}),
            Map.entry("doomsday_decoration:fire_hydrant", new double[]{1, 1, 15, 12, 16}),
            Map.entry("doomsday_decoration:plasticchair", new double[]{1, 0, 15, 15.5, 25.9}),
            Map.entry("doomsday_decoration:glassshards", new double[]{0, 0, 16, 16, 0.1}),
            Map.entry("doomsday_decoration:blood", new double[]{0, 0, 16, 16, 0.1}),
            Map.entry("doomsday_decoration:trashbag", new double[]{3, 3, 13, 13, 13}),
            Map.entry("doomsday_decoration:discardbluecar_1", new double[]{-16, -16, 32, 32, 30}),
            Map.entry("doomsday_decoration:discardredcar_1", new double[]{-16, -16, 32, 32, 30}),
            Map.entry("doomsday_decoration:discardgreencar_1", new double[]{-16, -16, 32, 32, 30}),
            Map.entry("doomsday_decoration:discardwhitecar_1", new double[]{-16, -16, 32, 32, 30}),
            Map.entry("doomsday_decoration:discardgreycar_1", new double[]{-16, -16, 32, 32, 30}),
            Map.entry("doomsday_decoration:discardgreenjeep_1", new double[]{-16, -16, 32, 32, 32}),
            Map.entry("doomsday_decoration:discardwhitevan_1", new double[]{-16, -16, 32, 32, 32}),
            Map.entry("doomsday_decoration:discardgreypickuptruck", new double[]{-13, -16, 29, 32, 32}),
            Map.entry("doomsday_decoration:discardpolicecar_1", new double[]{-16, -16, 32, 32, 30}),
            Map.entry("zcraft_decorations:aircondishen", new double[]{0, 11, 32, 16, 12}),
            Map.entry("zcraft_decorations:sandbag_1", new double[]{0, 0, 16, 16, 19.7}),
            Map.entry("zcraft_decorations:sandbag_2", new double[]{0, 0, 16, 16, 19.7}),
            Map.entry("zcraft_decorations:hesco_sandwall", new double[]{-1, -1, 17, 17, 17}),
            Map.entry("zcraft_decorations:barbed_wire_1", new double[]{0, 0, 16, 16.2, 13.3}),
            Map.entry("zcraft_decorations:sfz_militarytent", new double[]{-12, -8, 28, 24, 19.5}),
            Map.entry("zcraft_decorations:sfz_zhangp", new double[]{-15.7, -16, 31.7, 32, 27.2}),
            Map.entry("zcraft_decorations:sleepingbag", new double[]{1, 1, 15, 31, 2}),
            Map.entry("zcraft_decorations:fierbarrol_1", new double[]{-1.5, 0.5, 17.5, 15.6, 17}),
            Map.entry("zcraft_decorations:sfz_gouhuo", new double[]{-1.3, -0.5, 16.6, 15.3, 2.2}),
            Map.entry("zcraft_decorations:luntai_1", new double[]{-0.3, -1.5, 16.4, 15.2, 16}),
            Map.entry("zcraft_decorations:sfz_youtong", new double[]{1.5, 1.5, 16, 14.8, 16}),
            Map.entry("zcraft_decorations:toolcart_1", new double[]{0, 2, 18, 16, 21}),
            Map.entry("zcraft_decorations:gong_zuo_tai_1", new double[]{-8.3, 4.9, 25, 20.9, 29.1}),
            Map.entry("zcraft_decorations:sfz_yiduizhuantou", new double[]{0.1, -0.5, 15.9, 16.2, 17.2}),
            Map.entry("zcraft_decorations:sui_shi_dui", new double[]{-16, -15.9, 31.7, 32, 3.2}),
            Map.entry("zcraft_decorations:sfz_dishangsanluodezhuantou", new double[]{2, -3, 13, 21, 4.6}),
            Map.entry("zcraft_decorations:sfz_zawudui", new double[]{-3.5, -3, 20.5, 18.5, 18}),
            Map.entry("zcraft_decorations:cardbox_1", new double[]{0, 0, 16, 16, 16}),
            Map.entry("zcraft_decorations:foodandwater", new double[]{2.9, 2, 11.9, 12, 5}),
            Map.entry("zcraft_decorations:sfz_laoshishouyinji", new double[]{2.3, 6.8, 13, 8.9, 7.7}),
            Map.entry("zcraft_decorations:chao_shi_huo_jia_1", new double[]{-8, 0, 24, 18.3, 32}),
            Map.entry("zcraft_decorations:sfz_huowujia", new double[]{-4, 0, 20, 16, 16}),
            Map.entry("zcraft_decorations:sfz_dianshi", new double[]{1, 3, 15, 12, 10}),
            Map.entry("zcraft_decorations:sfz_zaotai", new double[]{1, 1, 15, 15, 20}),
            Map.entry("zcraft_decorations:sfz_bingxiang", new double[]{0, -1, 16, 16, 32}),
            Map.entry("zcraft_decorations:oldwardrobe_1", new double[]{0, 8, 16, 16, 32}),
            Map.entry("zcraft_decorations:toilet_1", new double[]{2.5, 3.5, 13.5, 16, 16}),
            Map.entry("zcraft_decorations:washbasin", new double[]{2, 5, 14, 16, 16}),
            Map.entry("zcraft_decorations:sfz_dengzi", new double[]{1.6, 1.8, 14.4, 14.6, 24.9}),
            Map.entry("zcraft_decorations:dian_xiang_1", new double[]{-2, -1, 18, 17, 30.9}),
            Map.entry("zcraft_decorations:shui_xiang_1", new double[]{-1.8, -2.5, 17.8, 18.9, 16.5}),
            Map.entry("zcraft_decorations:sfz_lajitong", new double[]{0, 0, 16, 16, 15.9}),
            Map.entry("zcraft_decorations:trash_bag_1", new double[]{-4.5, -1, 18, 16.2, 20.5}),
            Map.entry("zcraft_decorations:sfz_laji", new double[]{1, 6, 15, 15.5, 1.5}),
            Map.entry("zcraft_decorations:broken_chair_1", new double[]{2, 2, 14, 22.5, 13}),
            Map.entry("zcraft_decorations:broken_table_1", new double[]{-5.5, -3.5, 15.5, 17.5, 16}),
            Map.entry("zcraft_decorations:sfz_shaokaojia", new double[]{-8, -1, 22, 17, 7}),
            Map.entry("zcraft_decorations:ammobox_1", new double[]{1.3, 7.1, 15.8, 14, 5.8}),
            Map.entry("zcraft_decorations:military_box_1", new double[]{-5, -0.5, 21, 16.5, 16}),
            Map.entry("zcraft_decorations:folding_chair_1", new double[]{0.8, 0, 15.2, 17.6, 18.9}),
            Map.entry("zcraft_decorations:heater_1", new double[]{3, 3, 13, 17, 31.7}),
            Map.entry("zcraft_decorations:newspaper_1", new double[]{-2.6, -2.5, 18.8, 17.9, 0}));


    /**
     * Failure and event counters keyed by a reason string, such as the filler kind followed by
     * ":gate" from commit or the poster key from poster(). merge with Integer::sum adds one per
     * event, and the skip-list map keeps its keys sorted while accepting updates from several
     * threads.
     */
    static final Map<String, Integer> FAILS = new ConcurrentSkipListMap<>();
    /**
     * Town decorator. This class reads its biome role, gate, inside and open tests and path
     * raster, and hands it columns, ground, cellars and litter-free cells through its write calls.
     */
    private final V5Decor dec;
    /**
     * Plot frame. It supplies the along and across sizes and the seed, names world facings through
     * face(), maps local cells to world cells through x() and z(), tests columns with free() and
     * takes the floor surfaces in commit.
     */
    private final V6Decor.Frame fr;
    /**
     * Filler for this plot. Its kind selects the layout in layTimed, and its facing decides the
     * axis names in the constructor and the footprint rotation in worldToLocal.
     */
    private final V5TownPlan.Filler filler;
    /**
     * Plot size in cells along the front edge (A) and away from it (D). Every flat per-column
     * array below has A * D entries indexed d * A + a.
     */
    final int A, D;
    /**
     * Per-plot seed that h() starts from. Every rnd, chance and pick result depends only on it and
     * on the keys passed in, so the same plot lays out the same way each time.
     */
    private final long seed;
    /**
     * Structure cells for levels -6 to 29 in idx order. Null means nothing has been placed, while
     * cleared basement cells hold AIR. Level 0 has a slot here too, but set and get send that
     * level to floor instead.
     */
    private final BlockState[] cell;
    /**
     * Surface of the y = 0 plane per column. Null means no surface has been laid; commit then
     * gives claimed columns that are not wild the biome's lawn().
     */
    private final BlockState[] floor;
    /**
     * Claimed columns. In commit every claimed column, and every column with a floor surface, must
     * pass the frame and gate tests, or the whole plot is refused.
     */
    private final boolean[] used;
    /**
     * Columns left as natural terrain. commit gives them no lawn even when they are claimed, and
     * wild() also clears their floor surface.
     */
    private final boolean[] wild;
    /**
     * Tag byte per cell, with the same indexing as cell. decay, rubbleFits and the vine pass in
     * overgrow leave tagged cells alone, near() ignores the value 4, and door() writes 1 on both
     * door halves.
     */
    private final byte[] tag;
    /**
     * Named tag values. near() also reacts to a 3 one level below a neighbouring cell, not only to
     * tags at the same level.
     */
    static final byte DOOR = 1, LADDER = 2, STEP = 3;
    /**
     * World facing names of the four local sides, from fr.face with the DA and DD steps. dir()
     * reads them, and localOf and frontsKept compare world facings against them.
     */
    private final String[] dirs = new String[4];
    /**
     * Block-state axis names ("x" or "z") of the local a and d directions. log() and the tripwire
     * in washingLine use them to orient blocks along the plot.
     */
    private final String axisA, axisD;
    private final Pal pal;
    /**
     * Seed part for the shed door chance. shed(x, z, w, d, seed) sets it, while backyard calls the
     * four-argument shed directly and so reuses whatever value is stored.
     */
    private int salt;
    /**
     * a-coordinates of entry paths, without duplicates. commit paves each one from d = -1 to -6 in
     * front of the plot, and litterFree keeps those cells free of litter.
     */
    private final List<Integer> ways = new ArrayList<>();      // Gangfläche
    /**
     * Stone for every entry path. Each way() call overwrites it, so the stone passed by the last
     * caller paves all paths.
     */
    private BlockState wayStone;
    /**
     * Box {a0, d0, a1, d1} inside which place() must keep a prop's whole footprint; null means no
     * limit. Layout code sets it before furnishing a room and clears it with room(null), so props
     * placed later outdoors are not refused by the old box.
     */
    private int[] room;
    /**
     * Maps a state to {canonical id, key, value, ...} as first passed to b(). idOf, swap,
     * stairSpec, doorWay and decay read it, and a state that was not built through b() has no
     * entry, so idOf returns "" for it.
     */
    private static final Map<BlockState, String[]> SPEC = new ConcurrentHashMap<>();

    // Prop ids whose facing does not matter.
    private static final Pattern FRONT_EGAL = Pattern.compile("(pallet|palette|oildrum|drum|rubble|pile|book|ammo|battery"
            + "|plasticbox|carton|cardboard|bottle|trash|notleuchte_?$"
            + "|luggage|suitcase|koffer|backpack|rucksack|jerrycan|kanister|canister|gas_can|^can$|bucket|eimer"
            + "|tire|reifen|extinguisher|feuerloescher"
            + "|chair|stuhl|stool|hocker|bench|bank$|sofa|couch|armchair|sessel"
            + "|bed|bett|table|tisch$|_table|desk_?lamp|lamp|plant|pot"
            + "|bodybag|corpse|leiche"
            + "|basket|korb|barrel|fass|crate|kiste|box$|karton|sack|bag$|muell|bin$|cooler$|awning|markise"
            + "|sign|schild|picture|bild|painting|clock|uhr|mirror|spiegel|curtain|vorhang"
            + "|teddy|plush|note$|notiz|zettel|paper|cup$|mug|tasse|toy|spielzeug|doll|puppe)");
    // Prop ids that may stand in front of the front side.
    private static final Pattern VOR_FRONT_OK = Pattern.compile("(chair|stuhl|stool|hocker|seat"
            + "|carpet|teppich|rug|mat$|decal|litter|scattered|shards|paper|blood|crack"
            + "|plant|lamp|lantern|laterne|bodybag|corpse|leiche|remains"
            + "|rubble|debris|note$|zettel)");

    /**
     * Cells kept empty for props, indexed like cell. free() treats a reserved cell as taken even
     * though it holds no block, and decay, rubbleFits and litterFree consult it.
     */
    private final BitSet reserved = new BitSet();

    /**
     * Groups of outside cells collected by tiles. commit writes or drops each group as a whole, so
     * a mural is never half hung in front of the plot.
     */
    private final List<List<Out>> outside = new ArrayList<>();

    /**
     * Motif catalogue with tile sizes. motif() returns the first entry for an unknown id.
     */
    static final Motif[] MURALS = {
            new Motif("hilfe", 3, 1), new Motif("wir_leben_noch", 4, 2),
            new Motif("nicht_trinken", 3, 2), new Motif("schule_notlager", 4, 2),
            new Motif("infiziert", 4, 2), new Motif("kein_essen", 3, 1),
            new Motif("sie_kommen_nachts", 4, 2), new Motif("crew_tag", 3, 2),
            new Motif("skull", 2, 2), new Motif("heart", 2, 2),
            new Motif("wasser_200m", 3, 2), new Motif("rescue_x_a", 2, 2),
            new Motif("rescue_x_b", 2, 2), new Motif("rescue_x_c", 2, 2),
            new Motif("pluenderer", 4, 2), new Motif("quarantaene", 4, 1),
            new Motif("smiley", 1, 1), new Motif("gott_hilf_uns", 4, 1),
            new Motif("tally", 2, 1)};

    /**
     * Clothesline variants. clothesline draws from these and steps to the next entry when a draw
     * would repeat its neighbour.
     */
    private static final String[] LAUNDRY = {"shirt", "trousers", "towel", "sheet", "socks"};

/*
 * Local block grid for one building: structure cells per column and height, the y=0 floor plane, column occupancy
 * and per-cell tags, plus helpers that place stairs, doors and decor props onto that grid.
 */
    private static final Map<String, String[]> WEATHER = Map.ofEntries(Map.entry("minecraft:stone_bricks",
            new String[]{"minecraft:cracked_stone_bricks", "minecraft:mossy_stone_bricks"}),
            Map.entry("minecraft:cobblestone", new String[]{"minecraft:mossy_cobblestone"}),
            Map.entry("minecraft:stone_brick_stairs", new String[]{"minecraft:mossy_stone_brick_stairs"}),
            Map.entry("minecraft:stone_brick_slab", new String[]{"minecraft:mossy_stone_brick_slab"}),
            Map.entry("minecraft:cobblestone_slab", new String[]{"minecraft:mossy_cobblestone_slab"}),
            Map.entry("minecraft:cobblestone_wall", new String[]{"minecraft:mossy_cobblestone_wall"}),
            Map.entry("minecraft:polished_blackstone_bricks",
            new String[]{"minecraft:cracked_polished_blackstone_bricks"}),
            Map.entry("minecraft:deepslate_tiles", new String[]{"minecraft:cracked_deepslate_tiles"}),
            Map.entry("minecraft:deepslate_bricks", new String[]{"minecraft:cracked_deepslate_bricks"}),
            Map.entry("minecraft:nether_bricks", new String[]{"minecraft:cracked_nether_bricks"}),
            Map.entry("minecraft:cut_copper",
            new String[]{"minecraft:weathered_cut_copper", "minecraft:oxidized_cut_copper"}),
            Map.entry("minecraft:exposed_cut_copper",
            new String[]{"minecraft:weathered_cut_copper", "minecraft:oxidized_cut_copper"}),
            Map.entry("minecraft:weathered_cut_copper", new String[]{"minecraft:oxidized_cut_copper"}),
            Map.entry("minecraft:weathered_cut_copper_stairs", new String[]{"minecraft:oxidized_cut_copper_stairs"}),
            Map.entry("minecraft:cut_copper_slab", new String[]{"minecraft:weathered_cut_copper_slab"}),
            Map.entry("minecraft:white_concrete",
            new String[]{"minecraft:white_terracotta", "minecraft:light_gray_concrete"}),
            Map.entry("minecraft:light_gray_concrete",
            new String[]{"minecraft:gray_concrete", "minecraft:light_gray_terracotta"}),
            Map.entry("minecraft:smooth_stone_slab", new String[]{"minecraft:cobblestone_slab"}),
            Map.entry("minecraft:sandstone", new String[]{"minecraft:smooth_sandstone", "minecraft:cut_sandstone"}),
            Map.entry("minecraft:smooth_sandstone", new String[]{"minecraft:sandstone"}),
            Map.entry("minecraft:mud_bricks", new String[]{"minecraft:packed_mud"}),
            Map.entry("minecraft:bricks", new String[]{"minecraft:bricks"}),
            Map.entry("minecraft:glass_pane", new String[0]));
    /**
     * Total nanoseconds spent in lay() across all plots. lay() adds to it in a finally block, so
     * layouts that throw are timed too.
     */
    static final AtomicLong NANOS = new AtomicLong();

    static boolean builds(String kind) {
        return KINDS.contains(kind);
    }

    /**
     * Sets up an empty grid for one plot of a frame. index tells apart the plots that share the
     * frame's seed.
     */
    V6Bauten(V5Decor dec, V6Decor.Frame fr, V5TownPlan.Filler f, int index) {
        this.dec = dec;
        this.fr = fr;
        this.filler = f;
        this.A = fr.along;
        this.D = fr.across;
        // The frame seed is mixed with (index + 1) times a constant, so index 0 still changes the
        // seed rather than multiplying the mix away.
        this.seed = fr.seed ^ 7726577997794352421L * (index + 1);
        // 36 levels per column: the basement -6 to -1, the unused level-0 slot and levels 1 to 29.
        // tag has the same size and layout.
        this.cell = new BlockState[A * D * 36];
        this.floor = new BlockState[A * D];
        this.used = new boolean[A * D];
        this.wild = new boolean[A * D];
        this.tag = new byte[A * D * 36];
        // dirs[i] is the world facing the frame assigns to one local step of DA[i], DD[i].
        for (int i = 0; i < 4; i++) dirs[i] = fr.face(DA[i], DD[i]);
        // Local axis names follow the filler's facing: a runs along x when it faces along z.
        boolean alongZ = f.facing().dz != 0;
        axisA = alongZ ? "x" : "z";
        axisD = alongZ ? "z" : "x";
        // Materials are chosen once per plot from the biome role and this seed, so every building
        // method of the plot draws from the same set.
        this.pal = Pal.of(dec.role, seed);
    }

    /**
     * Flat index: y is shifted by 6 and counted first, then d, then a. For A = 10 and D = 8, the
     * cell at a 2, y 1, d 3 lands at ((1 + 6) * 8 + 3) * 10 + 2 = 592.
     */
    private int idx(int x, int y, int z) { return ((y + 6) * D + z) * A + x; }
    public boolean in(int a, int d) { return a >= 0 && d >= 0 && a < A && d < D; }
    /**
     * Level 0 is excluded because it lives in floor. Every cell access goes through this test
     * together with in().
     */
    private boolean inY(int y) { return y >= -6 && y < 30 && y != 0; }
    /** Set a structural coordinate. y=0 is the floor plane; negative y is the basement. */
    public void set(int a, int y, int d, BlockState s) {
        // Writes outside the footprint are dropped without a trace.
        if (!in(a, d)) return;
        // On the floor plane a null state leaves the surface as it is but still claims the column,
        // so set(a, 0, d, null) is a pure claim.
        if (y == 0) { if (s != null) floor[d * A + a] = s; used[d * A + a] = true; return; }
        if (!inY(y)) return;
        // At other levels a null state erases the cell and still claims the column; containers
        // uses this to open a door gap in a box that keeps its claim.
        cell[idx(a, y, d)] = s; used[d * A + a] = true;
    }
    /**
     * Returns null for no block, for cells outside the footprint and for levels outside -6 to 29;
     * level 0 reads the floor surface.
     */
    public BlockState get(int a, int y, int d) { return !in(a, d) ? null : y == 0 ? floor[d * A + a] : !inY(y) ? null : cell[idx(a, y, d)]; }
    /** Remove one block inside the footprint and its tag; basement cells become air. */
    void clear(int a, int y, int d) { if (in(a, d) && inY(y)) { cell[idx(a, y, d)] = y < 0 ? AIR : null; tag[idx(a, y, d)] = 0; } }
    /**
     * Sets and tags in one step. At level 0 the column is claimed but the tag is dropped, because
     * tag() accepts only levels that inY allows.
     */
    void tagged(int a, int y, int d, BlockState s, byte cls) { set(a, y, d, s); tag(a, y, d, cls); }
    void tag(int a, int y, int d, byte cls) { if (in(a, d) && inY(y)) tag[idx(a, y, d)] = cls; }
    /**
     * Untagged cells and cells out of range read as 0, so callers need no bounds checks.
     */
    public byte tagAt(int a, int y, int d) { return !in(a, d) || !inY(y) ? 0 : tag[idx(a, y, d)]; }
    /** True when this cell or a neighbour carries a tag other than 0 or 4, or a neighbour stands on a cell tagged 3. */
    public boolean near(int a, int y, int d) {
        // overgrow uses this to keep litter off cells next to doors, ladders and steps; a tag on
        // the cell itself counts as well.
        for (int i = 0; i < 4; i++) {
            byte c = tagAt(a + DA[i], y, d + DD[i]);
            // Precedence groups this as (c is neither 0 nor 4) or (the cell one level below the
            // neighbour is tagged 3).
            if (c != 0 && c != 4 || tagAt(a + DA[i], y - 1, d + DD[i]) == 3) return true;
        }
        byte c = tagAt(a, y, d);
        return c != 0 && c != 4;
    }
    /**
     * Limits later place() calls to the inclusive box a0 to a1, d0 to d1.
     */
    void room(int a0, int d0, int a1, int d1) { room = new int[]{a0, d0, a1, d1}; }
    /**
     * Sets the limit box directly; room(null) removes the limit.
     */
    void room(int[] r) { room = r; }
    /**
     * Reports false outside the footprint, unlike usedAt, which reports true there.
     */
    public boolean used(int a, int d) { return in(a, d) && used[d * A + a]; }
    /**
     * Claims a column without placing anything; the y argument is not used.
     */
    void mark(int a, int y, int d) { if (in(a, d)) used[d * A + a] = true; }

    DtcBiomeRole role() { return dec.role; }
    /**
     * Uses the same default name as Pal.of, so a missing role gets the same materials, decay rate
     * and litter choice.
     */
    String roleName() { return dec.role == null ? "PINE_FOREST" : dec.role.name(); }
    public V5Decor decor() { return dec; }
    V6Decor.Frame frame() { return fr; }
    Pal pal() { return pal; }

    /** Fills the box a0..a1, y0..y1, d0..d1 with one state. */
    void fill(int a0, int y, int d0, int a1, int w1, int d1, BlockState s) {
        // Loops heights y to w1, then d, then a, all inclusive. Each write goes through set, so
        // level 0 becomes a floor surface and cells out of range are dropped.
        for (int h = y; h <= w1; h++) for (int b = d0; b <= d1; b++) for (int a = a0; a <= a1; a++) set(a, h, b, s);
    }

    /** Sets the floor plane surface of one column without claiming it. */
    void ground(int a, int d, BlockState s) { if (in(a, d) && s != null) floor[d * A + a] = s; }
    /**
     * Inclusive rectangle of floor surfaces; like ground, it does not claim the columns.
     */
    void groundBox(int a0, int d0, int a1, int d1, BlockState s) { for (int d = d0; d <= d1; d++) for (int a = a0; a <= a1; a++) ground(a, d, s); }
    /** True outside the footprint or where the column is already claimed. */
    boolean usedAt(int a, int d) { return !in(a, d) || used[d * A + a]; }
    /**
     * Same as mark without a level. A claimed column makes later used() checks skip it and must
     * pass the frame test in commit.
     */
    void keep(int a, int d) { if (in(a, d)) used[d * A + a] = true; }
    /** Leaves a column as natural terrain: no floor surface. */
    void wild(int a, int d) { if (in(a, d)) { floor[d * A + a] = null; wild[d * A + a] = true; } }

    /** Records an entry-way index once and the stone used to pave it. */
    void way(int i, BlockState stone) {
        // A path already listed is not added again, so it is paved once.
        if (!ways.contains(i)) ways.add(i);
        wayStone = stone;
    }

    /** Deterministic per-plot hash for local part decisions. */
    public long h(long... ks) { long s = seed; for (long k : ks) { s = (s ^ (k + -7046029254386353131L + (s << 6) + (s >>> 2))) * -4658895280553007687L; s ^= s >>> 31; } return s; }
    /**
     * n of 0 or 1 yields 0 without hashing. floorMod keeps negative hashes in 0 to n - 1, so a
     * hash of -5 with n = 4 gives 3.
     */
    public int rnd(int n, long... ks) { return n <= 1 ? 0 : (int) Math.floorMod(h(ks), (long) n); }
    /**
     * Drops the low 11 bits of the hash and scales the rest by a small constant into a fraction
     * that is compared with p. The fraction is never negative, so p = 0 never passes.
     */
    boolean chance(double p, long... ks) { return (h(ks) >>> 11) * 1.110223e-16F < p; }
    <T> T pick(T[] a, long... ks) { return a[rnd(a.length, ks)]; }
    /** Axis names of the local a and d directions. */
    String axisA() { return axisA; }
    String axisD() { return axisD; }
    /**
     * floorMod lets callers pass k + 2 or k + 3 without reducing it, and negative values wrap:
     * dir(-1) is dirs[3].
     */
    public String dir(int i) { return dirs[Math.floorMod(i, 4)]; }

    /** (block id, properties) -> state; the spec it was first built from is remembered. */
    static BlockState b(String id, String... kv) {
        // Ids without a namespace get "minecraft:", so b("stone_bricks") and
        // b("minecraft:stone_bricks") ask for the same block.
        String full = id.indexOf(':') >= 0 ? id : "minecraft:" + id;
        // V5Decor.b builds the state and returns null when the block or a property value cannot be
        // built.
        BlockState s = V5Decor.b(full, kv);
        if (s != null && !SPEC.containsKey(s)) {          // first spec for a state wins
            String[] spec = new String[kv.length + 1];
            // The stored id is the canonical form from V5Ruinwerk, which later substring tests on
            // idOf match against.
            spec[0] = V5Ruinwerk.canonicalAsked(full);
            System.arraycopy(kv, 0, spec, 1, kv.length);
            // putIfAbsent keeps the first spec even if another thread stored one between the
            // containsKey check and this call.
            SPEC.putIfAbsent(s, spec);
        }
        // Null when the block could not be built; callers test for null where a block may be
        // missing, for example before placing a prop or a decal.
        return s;
    }

    /** The block id a state was built from, or "". */
    public static String idOf(BlockState s) { String[] sp = s == null ? null : SPEC.get(s); return sp == null ? "" : sp[0]; }

    /** The same properties again with another id. */
    static BlockState swap(BlockState s, String id) {
        // States not made through b() have no spec, so swap returns null for them.
        String[] sp = SPEC.get(s);
        // Copies the original key/value pairs that follow the id. b() returns null when the new
        // block lacks one of these properties or values.
        return sp == null ? null : b(id, java.util.Arrays.copyOfRange(sp, 1, sp.length));
    }

    /**
     * Resolves the shape of every stair on the grid from its neighbours in the same half, the way vanilla joins
     * stair corners: a perpendicular stair ahead gives an outer corner, one behind an inner corner.
     */
    private void stairShapes() {
        // Maps each world facing name back to its local side index so stair facings can be turned
        // into DA and DD steps.
        java.util.HashMap<String, Integer> idx = new java.util.HashMap<>();
        for (int d = 0; d < 4; d++) idx.put(dir(d), d);
        // Changes are collected during the scan and applied afterwards, so every stair is judged
        // against its neighbours' original shapes.
        java.util.ArrayList<int[]> hit = new java.util.ArrayList<>();
        java.util.ArrayList<BlockState> to = new java.util.ArrayList<>();
        // Level 0 is skipped: the floor plane is not reshaped. Levels -6 to 29 are scanned
        // otherwise.
        for (int y = -6; y < 30; y++) if (y != 0) for (int d = 0; d < D; d++) for (int a = 0; a < A; a++) {
            String[] sp = stairSpec(get(a, y, d));
            if (sp == null) continue;
            String facing = prop(sp, "facing"), half = prop(sp, "half");
            // A facing that is not one of the four side names leaves k null, and the stair is
            // skipped.
            Integer k = facing == null ? null : idx.get(facing);
            if (k == null || half == null) continue;
            String shape = "straight";
            // The stair ahead is the one one step in the direction of this stair's facing; it must
            // have the same half to join.
            String[] ahead = stairSpec(get(a + DA[k], y, d + DD[k]));
            if (ahead != null && half.equals(prop(ahead, "half"))) {
                Integer o = idx.get(prop(ahead, "facing"));
                // It must face across this stair (its side index has the other parity), and the
                // cell on the far side must not already hold a matching stair. Example: a stair
                // facing side 0 with the one ahead facing side 3 gives outer_left; if that one
                // faces side 1, the result is outer_right.
                if (o != null && o % 2 != k % 2 && canTake(a, y, d, (o + 2) % 4, facing, half))
                    shape = o == (k + 3) % 4 ? "outer_left" : "outer_right";
            }
            // An inner corner is tested only when no outer corner was found, using the stair
            // behind this one instead of the one ahead.
            if (shape.equals("straight")) {
                String[] behind = stairSpec(get(a - DA[k], y, d - DD[k]));
                if (behind != null && half.equals(prop(behind, "half"))) {
                    Integer o = idx.get(prop(behind, "facing"));
                    if (o != null && o % 2 != k % 2 && canTake(a, y, d, o, facing, half))
                        shape = o == (k + 3) % 4 ? "inner_left" : "inner_right";
                }
            }
            // Stairs that already have the wanted shape are skipped, and a missing shape property
            // counts as straight.
            if (shape.equals(prop(sp, "shape")) || (shape.equals("straight") && prop(sp, "shape") == null)) continue;
            String[] p = java.util.Arrays.copyOfRange(sp, 1, sp.length);
            boolean set = false;
            // Replaces the value of an existing shape pair, or appends a new pair when there is
            // none.
            for (int i = 0; i + 1 < p.length; i += 2) if (p[i].equals("shape")) { p[i + 1] = shape; set = true; }
            if (!set) { p = java.util.Arrays.copyOf(p, p.length + 2); p[p.length - 2] = "shape"; p[p.length - 1] = shape; }
            // Rebuilding through b() also records the new state's spec, so later passes see the
            // shaped stair's id and properties.
            BlockState st = b(sp[0], p);
            if (st != null) { hit.add(new int[]{a, y, d}); to.add(st); }
        }
        for (int i = 0; i < hit.size(); i++) {
            int[] c = hit.get(i);
            // Writes straight into cell, so the column claims and tags stay as they were.
            cell[idx(c[0], c[1], c[2])] = to.get(i);
        }
    }

    /** The neighbouring stair fuses with us at this corner unless it has our facing and half. */
    private boolean canTake(int a, int y, int d, int dir, String facing, String half) {
        // An empty neighbour, or any difference in facing or half, lets the corner form.
        String[] n = stairSpec(get(a + DA[dir], y, d + DD[dir]));
        return n == null || !facing.equals(prop(n, "facing")) || !half.equals(prop(n, "half"));
    }

    /** Spec of a vanilla stair state, or null. */
    private static String[] stairSpec(BlockState s) {
        if (s == null || s == AIR) return null;
        String[] sp = SPEC.get(s);
        // Only vanilla stair ids take part, so stairs from other namespaces keep the shape they
        // were given.
        if (sp == null || !sp[0].startsWith("minecraft:") || !sp[0].endsWith("_stairs")) return null;
        return sp;
    }
    private static String prop(String[] sp, String k) {
        // Pairs start after the id at index 1; a trailing key without a value is ignored.
        for (int i = 1; i + 1 < sp.length; i += 2) if (sp[i].equals(k)) return sp[i + 1];
        return null;
    }

    /** Stairs facing dir[k], bottom or top half. */
    BlockState stairs(String id, int k, boolean top) { return b(id, "facing", dir(k), "half", top ? "top" : "bottom", "shape", "straight"); }
    /** Slab bottom or top. */
    BlockState slab(String id, boolean top) { return b(id, "type", top ? "top" : "bottom"); }
    /** Log/pillar oriented along column a, d or vertical y. */
    BlockState log(String id, char ax) { return b(id, "axis", ax == 'y' ? "y" : ax == 'a' ? axisA : axisD); }
    /** Trapdoor at dir[k], open or not, bottom or top half. */
    BlockState trapdoor(String id, int k, boolean open, boolean top) { return b(id, "facing", dir(k), "open", open ? "true" : "false", "half", top ? "top" : "bottom"); }

    /** Two-block door at (a, y..y+1, d) facing dir[k + 2]; both halves are tagged 1. */
    void door(int a, int y, int d, String kind, int k, boolean open, boolean right) {
        // The door faces the side opposite k: door(..., 0, ...) gets the facing dir(2).
        String facing = dir(k + 2);
        // Both halves get tag 1. Tagged cells are kept out of decay, rubble, vine and litter
        // placement, and doorWay finds doors by this tag.
        tagged(a, y, d, b(kind, "facing", facing, "half", "lower", "hinge", right ? "right" : "left", "open", open ? "true" : "false"), (byte) 1);
        tagged(a, y + 1, d, b(kind, "facing", facing, "half", "upper", "hinge", right ? "right" : "left", "open", open ? "true" : "false"), (byte) 1);
    }

    /** A decor prop by alias: two-part cars are placed as a pair, everything else as one prop. */
    public boolean prop(int a, int y, int d, String kind, int k) {
        // The alias decides whether the id is a two-part car. An unknown alias goes to place(),
        // which then refuses it.
        String alias = V5Decor.alias(kind);
        return alias != null && carHalf(alias) != 0 ? car(a, y, d, alias, k) : place(a, y, d, kind, k, true);
    }
    /** 0 for no car, 1 for the front half, 2 for the rear half of a two-part car. */
    static int carHalf(String kind) {
        // Only ids in the decoration namespace tested here can be cars; the rest of the id is
        // judged by substrings.
        if (!kind.startsWith("doomsday_decoration:")) return 0;
        // substring(20) cuts off that namespace prefix together with its colon.
        String r = kind.substring(20); boolean v =
                r.contains("car_") || r.contains("jeep_") || r.contains("van_") || r.endsWith("pickuptruck") || r.endsWith("stationwagon");
        // Shopping carts are excluded. Ids ending in _1, and police ids ending in _3, are front
        // halves; any other vehicle id is a rear half. Example: an id ending in discardredcar_1
        // gives 1, and ids ending in discardredcar_2 or discardgreypickuptruck give 2.
        return v && !r.startsWith("shopping") && !r.startsWith("cart") ? (r.endsWith("_1") || (r.endsWith("_3") && r.contains("police")) ? 1 : 2) : 0;
    }
    /** The other half of a car (1 and 2, 3 and 4 pair up), or null when that block does not exist. */
    static String carPartner(String kind) {
        // Cuts off the same 20-character namespace prefix as carHalf.
        String r = kind.substring(20), p;
        // Pickup trucks and station wagons pair with the car_1 id of the same stem:
        // discardgreypickuptruck pairs with discardgreycar_1.
        if (r.endsWith("pickuptruck") || r.endsWith("stationwagon")) {
            p = r.substring(0, r.length() - (r.endsWith("pickuptruck") ? 11 : 12)) + "car_1";
        } else {
            char last = r.charAt(r.length() - 1);
            // Digits pair 1 with 2 and 3 with 4; any other last character is treated like 4 and
            // maps to 3.
            char other = last == '1' ? '2' : last == '2' ? '1' : last == '3' ? '4' : '3';
            p = r.substring(0, r.length() - 1) + other;
        }
        kind = "doomsday_decoration:" + p;
        // The partner counts as existing when a north-facing state can be built for it.
        return V5Decor.b(kind, "facing", "north") != null ? kind : null;
    }
    /** Places both halves of a car three cells apart, or neither. */
    private boolean car(int a, int y, int d, String kind, int k) {
        String partner = carPartner(kind);
        // Without a partner block nothing is placed and the call fails.
        if (partner == null) return false;
        boolean front = carHalf(kind) == 1;
        // Geometry is worked out from the front half. A rear half flips k and stays at (a, d)
        // while its front half goes three cells ahead.
        k = front ? k : (k + 2) % 4;
        // The front half sits at (a1, d1) and the rear half three cells behind it, against
        // direction k. Example: a front half at a 5, d 4 with k = 0 (step d - 1) puts the rear
        // half at a 5, d 7.
        int a1 = front ? a : a + 3 * DA[k], d1 = front ? d : d + 3 * DD[k], a2 = a1 - 3 * DA[k], d2 = d1 - 3 * DD[k];
        String id1 = front ? kind : partner, id2 = front ? partner : kind;
        // Both halves are first checked without writing, so a failed half leaves the grid
        // untouched.
        if (!place(a1, y, d1, id1, k, false) || !place(a2, y, d2, id2, (k + 2) % 4, false)) return false;
        // Only then are both written, the rear half facing the opposite way.
        place(a1, y, d1, id1, k, true); place(a2, y, d2, id2, (k + 2) % 4, true);
        return true;
    }
    /** Checks a prop against its footprint and headroom; with write set it also reserves the cells and places it. */
    private boolean place(int a, int y, int d, String kind, int k, boolean write) {
        // Ids without an alias cannot be placed.
        String file = V5Decor.alias(kind);
        if (file == null) return false;
        // turn adds the model's own facing offset to the requested side, so the state's facing and
        // the rotated footprint agree.
        int turn = Math.floorMod(k + V5Decor.facingTurn(file), 4);
        // Raised models stand one level higher; rise lifts the block itself and is added to the
        // headroom.
        int rise = V5Decor.raised(file) ? 1 : 0;
        List<int[]> fp = footprint(file, turn);
        for (int[] c : fp) {
            int aa = a + c[0], dd = d + c[1];
            // Any footprint cell off the plot refuses the whole prop.
            if (!in(aa, dd)) return false;
            // An owned room is a collision container. Do not spill a prop through its rear wall.
            if (room != null && (aa < room[0] || dd < room[1] || aa > room[2] || dd > room[3])) return false;
            // Each footprint cell at the base level must be empty and unreserved.
            if (!free(aa, y, dd)) return false;
        }
        BlockState s = V5Decor.b(file, "facing", dir(turn));
        if (s == null) return false;
        // Model height in blocks, rounded up after a 0.15 allowance, plus rise. Example: a
        // 19-pixel model gives ceil(1.1875 - 0.15) = 2, and a 16-pixel model gives ceil(0.85) = 1.
        int lift = (int) Math.ceil(box(file)[4] / 16.0 - 0.15) + rise;
        // The levels from y + 1 up to below y + lift must be free as well, so tall props do not
        // cut into blocks above.
        for (int[] c : fp) for (int yy = 1; yy < lift; yy++) { int aa = a + c[0], dd = d + c[1], y2 = y + yy; if (!free(aa, y2, dd)) return false; }
        // Props taller than 3 pixels may not cover any cell in a door's passage, from the base up
        // to their height.
        if (box(file)[4] > 3.0) for (int[] c : fp) for (int yy = 0; yy < Math.max(1, lift); yy++) {
            int aa = a + c[0], dd = d + c[1], y2 = y + yy;
            if (doorWay(aa, y2, dd)) return false;      // Do not put a tall prop whose footprint eats the door mouth.
        }
        // ga, gd is the cell one step in direction k from the anchor; needs is true for props
        // listed as needing a clear front.
        int ga = a + DA[k], gd = d + DD[k]; boolean needs = fronted(kind, file);
        if (needs && in(ga, gd)) {
            // If the front cell belongs to the prop's own footprint, it is not checked.
            boolean own = false; for (int[] c : fp) own |= a + c[0] == ga && d + c[1] == gd;
            // The cell in front must stay walkable and must not cover a cell tagged 3.
            if (!own && (!free(ga, y, gd) || !free(ga, y + 1, gd) || tagAt(ga, y, gd) == 3)) return false; }
        // Cars skip the facing rules; other props must leave their real front clear and must not
        // stand where another prop's front points.
        if (carHalf(file) == 0 && !frontsKept(a, y + rise, d, s, fp, file)) return false;
        // With write false this is a pure test; car() uses it to check both halves before writing
        // either.
        if (!write) return true;
        // Every footprint cell is reserved up to max(1, lift) levels, except the anchor at y +
        // rise, which receives the block itself.
        for (int[] c : fp) for (int yy = 0; yy < Math.max(1, lift); yy++) if (c[0] != 0 || c[1] != 0 || yy != rise) reserve(a + c[0], y + yy, d + c[1]);
        // The front cell is kept free without claiming its column, so nothing later fills it while
        // the floor stays as it is.
        if (needs && in(ga, gd) && free(ga, y, gd)) keepFree(ga, y, gd);
        set(a, y + rise, d, s);
        return true;
    }

    static boolean fronted(String n, String f) {
        // A model id in the FRONTED set qualifies directly. Otherwise the given name is checked,
        // with the default decoration namespace added when it has none.
        if (f != null && V6PropBoxes.FRONTED.contains(f)) return true;
        String t = n.indexOf(':') >= 0 ? n : "doomsday_decoration:" + n;
        return V6PropBoxes.FRONTED.contains(t);
    }

    static String realId(BlockState s) {
        if (s == null) return "";
        // Reads the registry key of the block, independent of SPEC. A runtime exception while
        // reading it yields "".
        try { return String.valueOf(net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(s.getBlock())); }
        catch (RuntimeException e) { return ""; }
    }

    private static String realFront(BlockState s) {
        // Returns null, meaning there is no front to keep clear, for air, unregistered blocks and
        // ids whose path matches FRONT_EGAL. Otherwise V6Fronten names the world facing of the
        // block's front.
        if (s == null || s == AIR) return null;
        String id = realId(s);
        if (id.isEmpty()) return null;
        String path = id.substring(id.indexOf(':') + 1);
        if (FRONT_EGAL.matcher(path).find()) return null;
        return V6Fronten.front(id, s);
    }

    private int localOf(String world) {
        // Returns -1 when the name is not one of the four side names.
        for (int f = 0; f < 4; f++) if (dirs[f].equals(world)) return f;
        return -1;
    }

    /**
     * Two rules for a prop about to occupy these cells at level y. First, the cells in front of
     * its real front must be air or a piece matching VOR_FRONT_OK. Second, unless the prop itself
     * matches VOR_FRONT_OK or is 3 pixels tall or less, no neighbouring block may have its front
     * pointing into its cells. x and z here are local a and d.
     */
    private boolean frontsKept(int x, int y, int z, BlockState st, java.util.List<int[]> cells, String world) {
        String id = realId(st);
        String path = id.substring(id.indexOf(':') + 1);

        /* 1) Vor seiner ECHTEN Front muss Luft oder ein Stück stehen, das davor stehen darf. */
        String front = realFront(st);
        // With no real front, for example for props whose facing does not matter, the first rule
        // is skipped.
        if (front != null) {
            int face = localOf(front);
            // For each footprint cell the cell one step toward the front is checked. Cells that
            // belong to the footprint and cells off the plot are skipped.
            if (face >= 0) for (int[] c : cells) {
                int fx = x + c[0] + DA[face], fz = z + c[1] + DD[face];
                boolean inside = false;
                for (int[] d : cells) if (x + d[0] == fx && z + d[1] == fz) { inside = true; break; }
                if (inside || !in(fx, fz)) continue;
                BlockState at = get(fx, y, fz);
                // Air or a piece allowed in front passes; anything else refuses the prop.
                if (isAir(at) || VOR_FRONT_OK.matcher(realId(at)).find()) continue;
                return false;
            }
        }

        /* 2) Außer bei Kleinkram und flachen Stücken darf keine benachbarte Front
         *    in die eigenen Zellen zeigen. */
        if (VOR_FRONT_OK.matcher(path).find() || box(world)[4] <= 3.0) return true;
        // Second rule: every footprint cell's four side neighbours are checked.
        for (int[] c : cells) {
            int wx = x + c[0], wz = z + c[1];
            for (int f = 0; f < 4; f++) {
                // The neighbour at minus DA[f], DD[f]: if its front faces dirs[f], it points
                // straight into this cell.
                int cx = wx - DA[f], cz = wz - DD[f];
                if (!in(cx, cz)) continue;
                String cf = realFront(get(cx, y, cz));
                if (cf != null && cf.equals(dirs[f])) return false; // berührt sich sonst
            }
        }
        return true;
    }

    /** Steht eine Tür quer zur Nachbarzelle, liegt die Zelle in ihrem Durchgang. */
    boolean doorWay(int x, int y, int z) {
        // A door counts when it is tagged 1 and faces along the line between it and this cell.
        // Example: a door one step to the right (side 1) facing dirs[1] or dirs[3] puts this cell
        // in its passage, while one facing dirs[0] does not.
        for (int f = 0; f < 4; f++) {
            int dx = x + DA[f], dz = z + DD[f];
            if (tagAt(dx, y, dz) != 1) continue;
            BlockState s = get(dx, y, dz);
            String[] sp = s == null ? null : SPEC.get(s);
            // Only states built through b() with an id ending in "_door" give a facing. Other
            // tag-1 cells, such as the workshop gate cells, do not count here.
            String face = sp != null && sp[0].endsWith("_door") ? prop(sp, "facing") : null;
            if (face != null && (face.equals(dirs[f]) || face.equals(dirs[(f + 2) % 4]))) return true;
        }
        return false;
    }

    /** Reserviert die Zelle, ohne die Grundfläche als belegt zu zählen. */
    void keepFree(int x, int y, int z) {
        // Marks the cell reserved so free() reports it taken; the column stays unclaimed.
        if (in(x, z) && inY(y)) reserved.set(idx(x, y, z));
    }

    /** Reserviert die Zelle und zählt die Grundfläche als belegt. */
    void reserve(int x, int y, int z) {
        if (!in(x, z) || !inY(y)) return;
        reserved.set(idx(x, y, z));
        // Unlike keepFree, this also claims the column.
        used[z * A + x] = true;
    }

    public boolean free(int x, int y, int z) {
        if (!in(x, z) || !inY(y)) return false;
        BlockState s = cell[idx(x, y, z)];
        // AIR counts as empty, so cleared basement cells are free too.
        return (s == null || s == AIR) && !reserved.get(idx(x, y, z));
    }

    boolean freeBelow(int x, int y, int z) { return free(x, y, z); }

    boolean propBelow(int x, int y, int z, String id, int face) {
        return prop(x, y, z, id, face);
    }

    /* ===== Requisiten ===== */

    /** Abmessungen eines Requisits in Pixeln, aus der ersten Quelle, die es kennt. */
    static double[] box(String id) {
        // The sources are asked in order and the first known size wins, so an id listed in several
        // tables takes the earlier entry.
        double[] b = V6EchteBoxen.of(id);
        if (b != null) return b;
        b = V5Ruinwerk.box(id);
        if (b != null) return b;
        b = V6PropBoxes.BOXES.get(id);
        if (b == null) b = V6Zerfall.BOXES.get(id);
        if (b == null) b = PROPS.get(id);
        if (b == null) b = V6Fallen.BOXES.get(id);
        // Cars absent from every table get a default: front halves the full -16 to 32 box, rear
        // halves a box slightly narrower on x.
        if (b == null && carHalf(id) != 0) b = carHalf(id) == 1
            ? new double[] {-16, -16, 32, 32, 32}
            : new double[] {-13, -16, 29, 32, 32};
        if (b != null) return b;
        // Unknown ids count as one full block.
        return new double[] {0, 0, 16, 16, 16}; // Vollblock als Vorgabe
    }

    List<int[]> footprint(String id, int face) {
        double[] b = box(id);
        // Each side is pulled in by 3 pixels before dividing by 16, so an overhang of up to 3
        // pixels stays in the cell. Example: 0 to 32 pixels on z gives floor(3/16) = 0 and
        // floor(29/16) = 1, two cells; -4 to 20 on x gives -1 and 1, three cells.
        int gx0 = (int) Math.floor((b[0] + 3.0) / 16), gx1 = (int) Math.floor((b[2] - 3.0) / 16);
        int gz0 = (int) Math.floor((b[1] + 3.0) / 16), gz1 = (int) Math.floor((b[3] - 3.0) / 16);
        /* Zu schmal für eine ganze Zelle: dann zählt die Mittelzelle. */
        if (gx0 > gx1) gx0 = gx1 = (int) Math.floor((b[0] + b[2]) / 32);
        if (gz0 > gz1) gz0 = gz1 = (int) Math.floor((b[1] + b[3]) / 32);
        String fd = dir(face);
        java.util.List<int[]> out = new ArrayList<>();
        for (int sx = Math.min(gx0, gx1); sx <= Math.max(gx0, gx1); sx++)
            for (int sz = Math.min(gz0, gz1); sz <= Math.max(gz0, gz1); sz++) {
                // Rotates the model-space cell offset to the requested world facing; north leaves
                // it unchanged.
                int[] p = switch (fd) {
                    case "east" -> new int[] {-sz, sx};
                    case "south" -> new int[] {-sx, -sz};
                    case "west" -> new int[] {sz, -sx};
                    default -> new int[] {sx, sz};
                };
                // The world-space offset is then turned into local a and d offsets.
                out.add(worldToLocal(p[0], p[1]));
            }
        return out;
    }

    int[] worldToLocal(int dx, int dz) {
        // Undoes the filler's facing. For an east-facing filler a world step (dx, dz) becomes (dz,
        // -dx) in local terms; north leaves it unchanged.
        return switch (filler.facing()) {
            case E -> new int[] {dz, -dx};
            case S -> new int[] {-dx, -dz};
            case W -> new int[] {-dz, dx};
            default -> new int[] {dx, dz};
        };
    }

    /** Merkt eine Gruppe Zellen vor der Parzelle vor. */
    void outside(java.util.List<Out> cells) { if (!cells.isEmpty()) outside.add(cells); }
    /**
     * Linear scan over every cell of every stored group.
     */
    boolean outsideTaken(int x, int y, int z) {
        for (java.util.List<Out> cells : outside) for (Out c : cells) {
            if (c.a() == x && c.y() == y && c.d() == z) return true;
        }
        return false;
    }

    public int worldX(int lx, int lz) { return fr.x(lx, lz); }
    public int worldZ(int lx, int lz) { return fr.z(lx, lz); }

    static Motif motif(String id) {
        for (Motif m : MURALS) if (m.id().equals(id)) return m;
        return MURALS[0];
    }

    /** Plakat an der Wand: zuerst eines aus dem Plakatbestand des Orts, sonst ein eigenes. */
    boolean poster(int x, int y, int z, int wallFace, int variant, long... salt) {
        // A negative variant first tries the town's poster stock, peeking at the card offered for
        // this world position.
        if (variant < 0) {
            V6Plakate plakate = V6Plakate.of(dec);
            V6Plakate.Card card = plakate == null ? null : plakate.peek(0, worldX(x, z), worldZ(x, z));
            BlockState face = card == null ? null : V6Plakate.state(card, dir(wallFace), "wall", null);
            // When the card's state exists and the tile hangs, the card is committed and the event
            // is counted in FAILS under "plakate@plot".
            if (face != null && tiles(x, y, z, wallFace, 1, 1, (tx, ty) -> face)) {
                plakate.commit(card, worldX(x, z), y, worldZ(x, z));
                FAILS.merge("plakate@plot", 1, Integer::sum);
                return true;
            }
        }
        // Otherwise, and for an explicit variant, the variant is drawn through rnd(13, salt) from
        // a fixed 13-entry list in which some values appear twice.
        int v = variant >= 0 ? variant : (new int[] {0, 1, 2, 3, 8, 9, 10, 11, 12, 14, 15, 0, 1})[rnd(13, salt)];
        BlockState face = V5Decor.b("b7_cities:missing_poster", "facing", dir(wallFace), "variant", String.valueOf(v));
        // Without the poster block nothing is hung.
        if (face == null) return false;
        V6Plakate plakate = V6Plakate.of(dec);
        V6Plakate.Card card = new V6Plakate.Card(4, v, false);
        // The same card already hanging nearby blocks a repeat.
        if (plakate != null && plakate.hangsNear(card, worldX(x, z), worldZ(x, z))) return false;
        if (!tiles(x, y, z, wallFace, 1, 1, (tx, ty) -> face)) return false;
        // A successful hang is recorded in the stock so later posters nearby can see it.
        if (plakate != null) plakate.commit(card, worldX(x, z), y, worldZ(x, z));
        return true;
    }

    /**
     * Motiv an einer Wand: das erste der genannten Motive, das unter y Platz hat und
     * sich ganz aufhängen lässt.
     */
    boolean mural(int x, int y, int z, int wallFace, String... ids) {
        String facing = dir(wallFace);
        for (String id : ids) {
            Motif m = motif(id);
            // base is the lowest tile row; a motif that would reach level 0 or below is skipped.
            // Example: y = 3 with h = 2 gives base 2 and is tried; y = 1 with h = 2 gives base 0
            // and is skipped.
            int base = y - m.h() + 1;
            if (base < 1) continue;
            // A missing part-0 state ends the whole call with false instead of trying the next id.
            if (V5Decor.b("b7_cities:graffiti_" + m.id(), "facing", facing, "part", "0") == null) return false; // Modell fehlt
            // Part numbers count row by row: in a 4-wide motif the tile at tx 1, ty 1 is part 5.
            if (tiles(x, y, z, wallFace, m.w(), m.h(), (tx, ty) -> V5Decor.b("b7_cities:graffiti_" + m.id(),
                    "facing", facing, "part", String.valueOf(ty * m.w() + tx)))) return true;
        }
        return false;
    }

    /** Hängt w×h Tafeln vor eine feste Wand, von y aus nach unten; alles oder nichts. */
    private boolean tiles(int x, int y, int z, int wallFace, int w, int h,
                          java.util.function.BiFunction<Integer, Integer, BlockState> faces) {
        // Tile columns run from the anchor toward side wallFace + 3, one cell per tx.
        int side = (wallFace + 3) % 4;
        int top = y;
        java.util.List<Out> solid = new java.util.ArrayList<>();
        for (int ty = 0; ty < h; ty++)
            for (int tx = 0; tx < w; tx++) {
                // Rows go down from y. This first loop only checks, so nothing is written unless
                // every tile fits.
                int cx = x + tx * DA[side], cz = z + tx * DD[side], cy = top - ty;
                // wallFace is the side the tile faces, so the supporting wall lies one step the
                // other way.
                BlockState face = get(cx - DA[wallFace], cy, cz - DD[wallFace]); // die Wand, vor die gehängt wird
                // The wall must hold a block and be untagged, so doors, ladders and steps never
                // carry a tile.
                if (face == null || face == AIR || tagAt(cx - DA[wallFace], cy, cz - DD[wallFace]) != 0) return false;
                /* Glas, Türen, Zäune, Gitter, Laub, Treppen, Stufen, Laternen und Wolle sind keine Wand. */
                String fid = idOf(face);
                // Substring tests on the SPEC id. A wall state not built through b() has the id ""
                // and passes these tests.
                if (fid.contains("pane") || fid.contains("door") || fid.contains("fence")
                    || fid.contains("bars") || fid.contains("leaves") || fid.contains("_stairs")
                    || fid.contains("_slab") || fid.contains("lantern") || fid.contains("wool")) return false;
                // Inside the plot the tile's own cell must be free. Off the plot it must lie in
                // front (d below 0), within the plot's a range and not already taken by another
                // group.
                if (in(cx, cz)) {
                    if (!free(cx, cy, cz)) return false;
                } else if (cz >= 0 || cx < 0 || cx >= A || outsideTaken(cx, cy, cz)) return false;
            }
        for (int ty = 0; ty < h; ty++)
            for (int tx = 0; tx < w; tx++) {
                int cx = x + tx * DA[side], cz = z + tx * DD[side], cy = top - ty;
                // A null face leaves its tile empty without failing the call.
                BlockState face = faces.apply(tx, ty);
                if (face == null) continue;
                if (in(cx, cz)) set(cx, cy, cz, face);
                else solid.add(new Out(cx, cz, cy, face));
            }
        // The outside tiles form one group, so commit writes all of them or none.
        if (!solid.isEmpty()) outside(solid);
        return true;
    }

    /** Ein Aufkleber je Anlass: Plakat, Rettungszeichen oder Graffiti. */
    void decal(int x, int y, int z, int wallFace, String kind, long... salt) {
        // "poster" takes the stock path; "rescue" hangs one of three rescue marks one level
        // higher; any other kind is handled as graffiti.
        switch (kind) {
            case "poster" -> poster(x, y, z, wallFace, -1, salt);
            case "rescue" -> mural(x, y + 1, z, wallFace,
                (new String[] {"rescue_x_a", "rescue_x_b", "rescue_x_c"})[rnd(3, salt)]);
            default -> {
                String[] tags = {"smiley", "tally", "skull", "heart", "crew_tag",
                    "hilfe", "kein_essen", "gott_hilf_uns", "sie_kommen_nachts", "wir_leben_noch"};
                // The tag is drawn from a fixed list of ten motifs, and the call falls back to two
                // small motifs when the chosen one does not fit.
                String tag = tags[rnd(tags.length, salt)];
                // zwei kleine Motive als Ersatz, falls das gewählte keinen Platz hat
                mural(x, y + 1, z, wallFace, tag, "smiley", "tally");
            }
        }
    }

    /**
     * Übergibt das Gebäude an die Welt. Scheitert, wenn eine belegte Zelle nicht frei ist
     * oder am Tor liegt; Zellen vor der Parzelle werden gruppenweise verworfen.
     */
    boolean commit() {
        // B7V6Ordnung.ordne runs first, before the stair shapes and before any check.
        B7V6Ordnung.ordne(this);
        // Stair shapes are fixed before anything is written, so the world receives the joined
        // corners.
        stairShapes();
        for (int z = 0; z < D; z++)
            for (int x = 0; x < A; x++) {
                // Every column with a floor surface or a claim must be free in the frame and away
                // from the gate. A single failure refuses the plot before anything reaches the
                // world.
                if ((floor[z * A + x] != null || used[z * A + x])
                    && (!fr.free(x, z) || dec.nearGate(fr.x(x, z), fr.z(x, z)))) {
                    int wx = fr.x(x, z), wz = fr.z(x, z);
                    // The reason is chosen in the order gate, outside, taken, else scene, and
                    // counted under the filler kind.
                    FAILS.merge(filler.kind() + (dec.nearGate(wx, wz) ? ":gate"
                        : !dec.inside(wx, wz) ? ":outside" : !dec.open(wx, wz) ? ":taken" : ":scene"), 1, Integer::sum);
                    return false;
                }
            }
        // Claimed columns without a surface get the biome's lawn, except wild ones.
        for (int z = 0; z < D; z++)
            for (int x = 0; x < A; x++)
                if (used[z * A + x] && floor[z * A + x] == null && !wild[z * A + x]) floor[z * A + x] = lawn();

        // Outside cells per column, keyed by packed a and d; each array is indexed by y - 1.
        Map<Long, BlockState[]> columns = new HashMap<>();
        for (java.util.List<Out> cells : outside) {
            boolean ok = true;
            for (Out o : cells) {
                int wx = fr.x(o.a(), o.d()), wz = fr.z(o.a(), o.d());
                // A group is dropped when any of its cells lies off the front strip, outside the
                // town, on ground that is not open, or near the gate.
                if (o.d() >= 0 || o.a() < 0 || o.a() >= A || !dec.inside(wx, wz) || !dec.open(wx, wz)
                    || dec.nearGate(wx, wz)) { ok = false; break; }
            }
            if (!ok) continue;
            for (Out o : cells) {
                // a goes in the high 32 bits and d, masked, in the low 32, so a negative d does
                // not spill into a. a 3, d -1 packs to (3 << 32) ^ 0xffffffff and unpacks to 3 and
                // -1.
                long key = ((long) o.a() << 32) ^ (o.d() & 0xffffffffL);
                BlockState[] col = columns.get(key);
                // The column array grows when a cell lies above its current length; existing
                // entries are copied over.
                if (col == null || col.length < o.y()) {
                    BlockState[] grown = new BlockState[Math.max(o.y(), col == null ? 0 : col.length)];
                    if (col != null) System.arraycopy(col, 0, grown, 0, col.length);
                    col = grown;
                    columns.put(key, grown);
                }
                // The first group that fills a cell keeps it.
                if (col[o.y() - 1] == null) col[o.y() - 1] = o.state();
            }
        }

        // Zugangswege bis zu sechs Zellen vor die Parzelle, bis Weg, Straße oder Belegtes kommt
        for (Integer way : ways) {
            int x = way;
            for (int z = -1; z >= -6; z--) {
                int wx = fr.x(x, z), wz = fr.z(x, z);
                // Each path stops at the town edge, at an existing walkway or road, or at ground
                // that is not open.
                if (!dec.inside(wx, wz) || dec.raster.walk[wx + wz * dec.w] || dec.raster.road[wx + wz * dec.w]
                    || !dec.open(wx, wz)) break;
                // Paves with the last stone given to way(), passing code 7 to groundAt.
                dec.groundAt(wx, wz, wayStone, (byte) 7);
            }
        }
        // Outside columns are handed over after the entry paths and before the footprint columns.
        for (Map.Entry<Long, BlockState[]> e : columns.entrySet()) {
            int x = (int) (e.getKey() >> 32);
            int z = e.getKey().intValue();
            dec.buildingColumn(fr.x(x, z), fr.z(x, z), e.getValue());
        }

        for (int z = 0; z < D; z++)
            for (int x = 0; x < A; x++) {
                BlockState ground = floor[z * A + x];
                // Surfaces are handed to the frame with code 4.
                if (ground != null) fr.ground(x, z, ground, (byte) 4);
                int top = 0;
                // top is the highest filled level; the column array covers levels 1 to top and
                // keeps null gaps where nothing was placed.
                for (int y = 29; y >= 1; y--) if (cell[idx(x, y, z)] != null) { top = y; break; }
                int bottom = 0;
                // The scan from -6 upward stops at the first filled level, so bottom is the
                // deepest basement cell.
                for (int y = -6; y <= -1; y++) if (cell[idx(x, y, z)] != null) { bottom = y; break; }
                if (top > 0) {
                    BlockState[] col = new BlockState[top];
                    for (int y = 1; y <= top; y++) col[y - 1] = cell[idx(x, y, z)];
                    dec.buildingColumn(fr.x(x, z), fr.z(x, z), col);
                }
                if (bottom < 0) {
                    ArrayList<BlockState> below = new ArrayList<>();
                    // Cellar cells are listed from -1 downward to bottom.
                    for (int y = -1; y >= bottom; y--) below.add(cell[idx(x, y, z)]);
                    dec.cellar(fr.x(x, z), fr.z(x, z), below);
                }
            }
        // Litter clearing runs only after the plot has passed every check.
        litterFree();
        return true;
    }

    /** Hält Türen, Tore, reservierte Zellen und Zugangswege frei von Streugut. */
    private void litterFree() {
        for (int z = 0; z < D; z++)
            for (int x = 0; x < A; x++) {
                BlockState s = cell[idx(x, 1, z)];
                // Around a door (tag 1) or a gate at level 1, the whole 3 by 3 neighbourhood is
                // kept free of litter.
                if (tagAt(x, 1, z) == 1 || (s != null && idOf(s).endsWith("_gate"))) {
                    for (int dx = -1; dx <= 1; dx++)
                        for (int dz = -1; dz <= 1; dz++)
                            dec.keepLitterFree(fr.x(x + dx, z + dz), fr.z(x + dx, z + dz));
                } else if (s == null && reserved.get(idx(x, 1, z))) {
                    dec.keepLitterFree(fr.x(x, z), fr.z(x, z));
                }
            }
        for (Integer way : ways) {
            int x = way;
            // These are the same six cells in front of the plot that commit may pave.
            for (int z = -1; z >= -6; z--) dec.keepLitterFree(fr.x(x, z), fr.z(x, z));
        }
    }

    /** Wäscheleine zwischen zwei Pfosten von x0 bis x1 in Zeile z. */
    void washingLine(int x0, int x1, int z, BlockState post, long salt) {
        // The posts need at least one cell between them, and a post state must exist.
        if (x1 - x0 < 2 || post == null) return;
        // Any occupied cell at levels 1 to 3 from post to post cancels the line.
        for (int x = x0; x <= x1; x++) for (int y = 1; y <= 3; y++) if (!free(x, y, z)) return;
        for (int y = 1; y <= 3; y++) { set(x0, y, z, post); set(x1, y, z, post); }
        // The line blocks are preferred. When clothesline reports the block missing, tripwire with
        // hanging clothes is used instead.
        if (clothesline(x0 + 1, z, x1 - 1, z, 0, salt)) return;
        // The tripwire connects along the local a axis, whose world name selects the east and west
        // or the north and south connections.
        BlockState wire = axisA.equals("x")
            ? b("tripwire", "attached", "true", "east", "true", "west", "true", "powered", "false")
            : b("tripwire", "attached", "true", "north", "true", "south", "true", "powered", "false");
        for (int x = x0 + 1; x < x1; x++) {
            if (wire != null) set(x, 3, z, wire);
            // About 70 percent of the cells get clothes under the wire; the rest are only claimed.
            if (chance(0.7, x, z, salt)) prop(x, 2, z, "hangingclothes", 0);
            else mark(x, 2, z);
        }
    }

    /**
     * Absperrschranke: Tor auf vx/vy/vz, dahinter Pfosten in Richtung dir,
     * bis len erreicht ist oder ein Pfosten nicht mehr passt.
     */
    boolean barrier(int vx, int vy, int vz, int dir, int len) {
        // The gate and its poles face one side clockwise of dir.
        int nd = Math.floorMod(dir + 1, 4);
        // Without the gate nothing is built and false is returned.
        if (!prop(vx, vy, vz, "barriergate", nd)) return false;
        for (int s = 1; s <= len; s++) {
            int nx = vx + DA[dir] * s, nz = vz + DD[dir] * s;
            // Poles stop at the first one that does not fit; a short run still counts as success.
            if (!prop(nx, vy, nz, "barriergatepole", nd)) break;
        }
        return true;
    }

    /**
     * Waescheleine von (x1, z1) nach (x2, z2) auf Hoehe 3; gleiche Stuecke
     * direkt nebeneinander werden vermieden.
     */
    boolean clothesline(int x1, int z1, int x2, int z2, int dir, long seed) {
        // Returns false before placing anything when the rope variant cannot be built.
        if (V5Decor.b("b7_cities:clothesline", "facing", dir(dir), "variant", "rope") == null) return false; // Block fehlt: keine Leine
        // The step count is the longer axis distance, and signum steps walk straight or diagonal
        // lines.
        int n = Math.max(Math.abs(x2 - x1), Math.abs(z2 - z1));
        int ux = Integer.signum(x2 - x1), uz = Integer.signum(z2 - z1);
        String prev = "";
        for (int s = 0; s <= n; s++) {
            int px = x1 + ux * s, pz = z1 + uz * s;
            // Each cell holds laundry with 80 percent chance, otherwise bare rope.
            String v = chance(0.8, px, pz, seed)
                    ? LAUNDRY[rnd(LAUNDRY.length, px, pz, seed + 1)] : "rope";
            // A repeat of the previous variant is shifted: rope becomes shirt, laundry the next
            // entry. socks after socks gives shirt.
            if (v.equals(prev)) v = v.equals("rope") ? "shirt" : LAUNDRY[(Arrays.asList(LAUNDRY).indexOf(v) + 1) % LAUNDRY.length];
            prev = v;
            set(px, 3, pz, V5Decor.b("b7_cities:clothesline", "facing", dir(dir), "variant", v));
            // The column is claimed at level 2, under the line.
            mark(px, 2, pz);
        }
        return true;
    }

    /** Voller, massiver Vanilla-Block? */
    static boolean solidFull(BlockState s) {
        if (s == null || s == AIR) return false;
        String id = idOf(s);
        // Only vanilla ids can be full. States not built through b() have the id "" and fail here.
        if (!id.startsWith("minecraft:")) return false;
        // Any id containing one of these fragments is not a full block; glass and the other
        // see-through blocks fall out here.
        for (String p : new String[]{"pane", "glass", "door", "fence", "bars", "_stairs", "_slab",
                "_wall", "lantern", "leaves", "wool", "carpet", "vine", "lichen", "snow", "litter",
                "cauldron", "chain", "ladder", "sign", "banner", "_bed", "potted", "candle",
                "cobweb", "scaffolding", "torch", "button", "pressure", "rail", "lily", "grass",
                "bush", "flower", "composter", "barrel", "lectern", "anvil", "grindstone", "bell",
                "campfire", "farmland", "path", "wheat", "carrots", "potatoes", "beetroots", "_stem",
                "_crop", "tripwire", "fern", "azalea", "sapling", "propagule", "dandelion", "poppy",
                "tulip", "orchid", "allium", "bluet", "daisy", "cornflower", "rose_bush", "wither_rose",
                "lilac", "peony", "pitcher", "petals", "eyeblossom", "chest", "stonecutter",
                "enchanting", "brewing", "hopper", "cake", "_head", "skull", "decorated_pot", "pickle",
                "kelp", "seagrass", "sugar_cane", "cactus", "bamboo", "dripleaf", "dripstone", "roots",
                "fungus", "sprouts", "_bud", "amethyst_cluster", "conduit", "heavy_core", "_egg",
                "frogspawn", "lever", "repeater", "comparator", "daylight", "end_rod", "lightning_rod",
                "chorus", "spore_blossom", "sculk_vein", "sculk_sensor", "shrieker", "shelf", "statue",
                "trapdoor", "coral_fan", "end_portal_frame", "soul_fire", "beacon"}) {
            if (id.contains(p)) return false;
        }
        // Exact ids and suffixes that the fragment list does not catch.
        return !(id.endsWith("_coral") || id.endsWith("mushroom") || id.equals("minecraft:fire")
                || id.equals("minecraft:water") || id.equals("minecraft:lava") || id.equals("minecraft:light")
                || id.equals("minecraft:barrier") || id.equals("minecraft:air")
                || id.equals("minecraft:cave_air") || id.equals("minecraft:structure_void"));
    }

    /** Zerfall: fertige Fassaden altern. */
    private void decay() {
        String bio = roleName();
            // The base rate of 0.18 gets a per-plot share of 0.00 to 0.29 from rnd(30, 900); a
            // roll of 12 gives p = 0.30.
            double p = 0.18 + rnd(30, 900L) / 100.0;
        // Two roles age faster.
        if (bio.equals("RADIOACTIVE_WASTELAND") || bio.equals("BURNT_FOREST")) p += 0.10;
        // Frische Loecher merken, damit keine zwei direkt nebeneinander entstehen.
        java.util.BitSet cut = new java.util.BitSet();
        // The loop variable y runs over d here, and the floor plane is not aged.
        for (int y = 0; y < D; y++) for (int x = 0; x < A; x++) for (int yy = 1; yy < 30; yy++) {
            int i = idx(x, yy, y);
            BlockState s = cell[i];
            // Doors, ladders, steps and reserved cells stay intact.
            if (s == null || s == AIR || tag[i] == 1 || tag[i] == 2 || tag[i] == 3 || reserved.get(i)) continue;
            String id = idOf(s);
            // States not built through b() have no id and are left alone.
            if (id.isEmpty()) continue;
            long h = h(x, yy, y, 901);
            // Per-cell fraction from the hash; every rate below is compared with it.
            double r = (h >>> 11) * 0x1.0p-53F;
            if (id.endsWith("glass_pane")) {
                // Panes fall at half the rate, unless V6Zerfall reports that they frame a door or
                // are the last pane.
                if (r < p * 0.5 && !V6Zerfall.framesDoor(this, x, yy, y) && !V6Zerfall.lastPane(this, x, yy, y)) {
                    cell[i] = null;   // Scherben, kein Block
                }
            } else {
                String[] repl = WEATHER.get(id);
                // Weathering at 0.8 p swaps the block for one of its listed variants; (h & 7)
                // modulo the list length picks which.
                if (repl != null && repl.length > 0 && r < p * 0.8) {
                    // Stairs, slabs and walls keep their properties through swap; full blocks are
                    // rebuilt from the bare id.
                    BlockState ns = id.endsWith("_stairs") || id.endsWith("_slab") || id.endsWith("_wall")
                            ? swap(s, repl[(int) (h & 7) % repl.length]) : b(repl[(int) (h & 7) % repl.length]);
                    if (ns != null) cell[i] = ns;
                } else if ((id.endsWith("_stairs") || id.endsWith("_slab")) && yy > 4
                        && r < p * 0.06 && get(x, yy + 1, y) == null && roofAround(x, yy, y)
                        && !holeNear(cut, x, yy, y) && !hangsOn(x, yy, y)) {
                    // Ein Dachziegel fehlt; ohne Schutthaufen darunter bleibt er liegen.
                    cell[i] = null;
                    // A stair or slab above level 4 may drop at 0.06 p when nothing sits on it,
                    // roof surrounds it, no fresh hole is near and nothing hangs below. The hole
                    // stays only if rubble fits underneath, otherwise the tile is put back; kept
                    // holes are recorded so their neighbours are spared.
                    if (holeRubble(x, yy, y)) cut.set(i); else cell[i] = s;
                }
            }
        }
        // Vines, litter and cobwebs use the same rate.
        overgrow(p, bio);
    }

    /**
     * Ein gefallener Ziegel landet als Schutthaufen auf der naechsten Flaeche
     * darunter; eine untere Nachbarstufe am Lochrand wird zur Stufenplatte.
     */
    private boolean holeRubble(int hx, int hy, int hz) {
        int top = hy - 1;
        while (top > 0 && isAir(get(hx, top, hz))) top--;   // naechste Flaeche darunter suchen
        // At least one empty level is needed. A hole at 7 over a surface at 5 leaves rubble at 6;
        // a surface at 6 cancels.
        if (hy - top < 2 || !rubbleFits(hx, top + 1, hz)) return false;
        // The main pile has 1 to 3 layers; the one-layer variant is used for neighbours.
        BlockState small = leisure("loose_pile", "material", "rubble",
                "layers", String.valueOf(1 + rnd(3, hx, hy, hz, 7101)));
        BlockState smallThin = leisure("loose_pile", "material", "rubble", "layers", "1");
        if (small == null || smallThin == null) return false;
        set(hx, top + 1, hz, small);
        // ein Brocken rollt nicht alleine: Nachbarbrocken
        int more = 1 + rnd(2, hx, hy, hz, 7102);
        int start = rnd(4, hx, hy, hz, 7103);
        for (int k = 0; k < 4 && more > 0; k++) {
            int side = (start + k) % 4;
            if (rubbleFits(hx + DA[side], top + 1, hz + DD[side])) {
                set(hx + DA[side], top + 1, hz + DD[side], smallThin);
                more--;
            }
        }
        // eine untere Stufe am Rand der frischen Luecke wird zum Stumpf
        int dirStart = rnd(4, hx, hy, hz, 7104);
        for (int k = 0; k < 4; k++) {
            int side = (dirStart + k) % 4;
            int sx = hx + DA[side], sz = hz + DD[side];
            String[] ss = stairSpec(get(sx, hy, sz));
            if (ss != null && "bottom".equals(prop(ss, "half"))
                    && openAbove(sx, hy + 1, sz) && !hangsOn(sx, hy, sz)) {
                BlockState stub = b(ss[0].substring(0, ss[0].length() - "_stairs".length()) + "_slab", "type", "bottom");
                if (stub != null) {
                    cell[idx(sx, hy, sz)] = stub;
                    break;
                }
            }
        }
        // Returns true once the main pile is down, however many neighbour piles fitted.
        return true;
    }

    /**
     * Treats null, the shared AIR and any state that reports air as empty.
     */
    private static boolean isAir(BlockState s) { return s == null || s == AIR || s.isAir(); }

    private boolean openAbove(int x, int y, int z) {
        // Every level from y up to 29 must be empty.
        for (int yy = y; yy < 30; yy++) if (!isAir(get(x, yy, z))) return false;
        return true;
    }

    private boolean rubbleFits(int x, int y, int z) {
        // The pile cell and the cell above it must both be real levels inside the plot.
        if (!in(x, z) || y < 1 || !inY(y) || !inY(y + 1)) return false;
        // Schutt braucht einen vollen Block darunter; auf Hoehe 1 genuegt auch leerer Grund.
        BlockState below = get(x, y - 1, z);
        // At level 1 an empty floor plane below also counts as support.
        boolean floor = y == 1 ? (below == null || solidFull(below)) : solidFull(below);
        if (!floor || !isAir(get(x, y, z)) || !isAir(get(x, y + 1, z))) return false;
        int i = idx(x, y, z);
        // The pile's own cell may not be reserved or tagged 1 to 3.
        if (reserved.get(i) || tag[i] == 1 || tag[i] == 2 || tag[i] == 3) return false;
        for (int k = 0; k < 4; k++) {
            // Nor may any side neighbour at the same level carry those tags.
            byte t = tagAt(x + DA[k], y, z + DD[k]);
            if (t == 1 || t == 2 || t == 3) return false;
        }
        return true;
    }

    /**
     * Sofa-Formen aus der Nachbarschaft ableiten, NACHDEM alle Bloecke liegen:
     * ein quer stehendes Sofa dahinter ergibt eine Ecke, seitliche Nachbarn
     * mit gleicher Ausrichtung ergeben Mittel- und Endstuecke.
     */
    private void sofaShapes() {
        // World facing name to local side index.
        Map<String, Integer> byName = new HashMap<>();
        for (int k = 0; k < 4; k++) byName.put(dir(k), k);
        List<int[]> pos = new ArrayList<>();
        List<BlockState> out = new ArrayList<>();
        for (int y = -6; y < 30; y++) {
            if (y == 0) continue;
            for (int z = 0; z < D; z++) for (int x = 0; x < A; x++) {
                BlockState s = get(x, y, z);
                if (!isSofa(s)) continue;
                String f = stateValue(s, "facing");
                Direction fd = f == null ? null : Direction.byName(f);
                // Only sofas with a horizontal facing and a shape property are reshaped.
                if (fd == null || fd.getAxis().isVertical() || stateValue(s, "shape") == null) continue;
                // The neighbour behind the sofa, against its facing.
                BlockState back = sideState(x, y, z, fd.getOpposite(), byName);
                String bf = isSofa(back) ? stateValue(back, "facing") : null;
                String wanted;
                // A sofa behind facing clockwise of this one makes a right corner;
                // counter-clockwise makes a left corner.
                if (fd.getClockWise().getName().equals(bf)) wanted = "corner_right";
                else if (fd.getCounterClockWise().getName().equals(bf)) wanted = "corner_left";
                else {
                    boolean hasLeft = sofaJoins(x, y, z, fd, fd.getCounterClockWise(), byName);
                    boolean hasRight = sofaJoins(x, y, z, fd, fd.getClockWise(), byName);
                    // Otherwise the side neighbours with the same facing decide. Both give middle,
                    // only the counter-clockwise one gives "right", only the clockwise one gives
                    // "left", and none gives "default".
                    wanted = hasLeft && hasRight ? "middle" : hasLeft ? "right" : hasRight ? "left" : "default";
                }
                if (wanted.equals(stateValue(s, "shape"))) continue;
                BlockState ns = withValue(s, "shape", wanted);
                // Changes are collected and written after the scan, so every sofa sees its
                // neighbours' original shapes.
                if (ns != null && ns != s) { pos.add(new int[]{x, y, z}); out.add(ns); }
            }
        }
        for (int i = 0; i < pos.size(); i++) {
            int[] p = pos.get(i);
            cell[idx(p[0], p[1], p[2])] = out.get(i);
        }
    }

    /** Hat der seitliche Nachbar ein Sofa mit derselben Ausrichtung? */
    private boolean sofaJoins(int x, int y, int z, Direction fd, Direction side, Map<String, Integer> byName) {
        BlockState s = sideState(x, y, z, side, byName);
        return s != null && !isAir(s) && isSofa(s) && fd.getName().equals(stateValue(s, "facing"));
    }

    private BlockState sideState(int x, int y, int z, Direction d, Map<String, Integer> byName) {
        // Vertical directions have no entry and yield null.
        Integer k = byName.get(d.getName());
        return k == null ? null : get(x + DA[k], y, z + DD[k]);
    }

    private static boolean isSofa(BlockState s) {
        if (s == null || s == AIR) return false;
        // Walks the block's class hierarchy and compares class names, so subclasses of the named
        // sofa block count too.
        for (Class<?> c = s.getBlock().getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals("de.ixvenia.dtcfurniture.block.SofaBlock")) return true;
        }
        return false;
    }

    private static String stateValue(BlockState s, String name) {
        for (Property<?> p : s.getProperties()) {
            // Values are returned in lower case so they compare directly with facing and shape
            // names.
            if (p.getName().equals(name)) return String.valueOf(s.getValue(p)).toLowerCase(Locale.ROOT);
        }
        return null;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState withValue(BlockState s, String name, String value) {
        for (Property p : s.getProperties()) {
            if (!p.getName().equals(name)) continue;
            // The property parses the value. An unknown value, or a missing property, gives null.
            Optional v = p.getValue(value);
            return v.isPresent() ? (BlockState) s.setValue(p, (Comparable) v.get()) : null;
        }
        return null;
    }

    /** Haengt etwas darunter (Laterne, Kette, Kranhaken)? Dann nicht loskappen. */
    private boolean hangsOn(int x, int y, int z) {
        // Looks at the cell directly below.
        String upId = idOf(get(x, y - 1, z));
        return upId.endsWith("lantern") || upId.endsWith("chain") || upId.endsWith("crane_hook");
    }

    /** Liegt im 3x3x3-Umkreis schon ein frisches Loch? */
    private boolean holeNear(java.util.BitSet cut, int x, int y, int z) {
        // The 3 by 3 by 3 box around the cell, limited to the grid.
        for (int dy = -1; dy <= 1; dy++)
            for (int dz = -1; dz <= 1; dz++)
                for (int dx = -1; dx <= 1; dx++)
                    if (in(x + dx, z + dz) && inY(y + dy) && cut.get(idx(x + dx, y + dy, z + dz))) return true;
        return false;
    }

    /** Liegt an allen vier Seiten (auf gleicher Hoehe oder eine darueber/darunter) Dach? */
    private boolean roofAround(int x, int y, int z) {
        for (int k = 0; k < 4; k++) {
            boolean rimOk = false;
            // Each side needs a stair or slab at the same level or one level above or below.
            for (int yy = y - 1; yy <= y + 1 && !rimOk; yy++) {
                String s = idOf(get(x + DA[k], yy, z + DD[k]));
                rimOk = s.endsWith("_stairs") || s.endsWith("_slab");
            }
            if (!rimOk) return false;
        }
        return true;
    }

    /**
     * Bewuchs: Ranken an vollen Hauswaenden bis Hoehe 8, danach Streu je nach
     * Biom und vereinzelt Spinnweben in freien Zellen.
     */
    private void overgrow(double p, String bio) {
        // Highest non-air level per column, 0 when nothing stands above the floor.
        int[] topY = new int[A * D];
        for (int y = 0; y < D; y++) for (int x = 0; x < A; x++) {
            for (int yy = 29; yy >= 1; yy--) {
                BlockState s = cell[idx(x, yy, y)];
                if (s != null && s != AIR) { topY[y * A + x] = yy; break; }
            }
        }
        BlockState[] vine = new BlockState[4];
        // One role gets glow lichen instead of vines.
        boolean green = bio.equals("RADIOACTIVE_WASTELAND");
        for (int k = 0; k < 4; k++) {
            String dn = dir(k);
            // The property named by the side's world facing is set true, so vine[k] clings toward
            // local side k.
            vine[k] = green ? b("glow_lichen", dn, "true") : b("vine", dn, "true");
        }
        for (int y = 0; y < D; y++) for (int x = 0; x < A; x++) {
            int sy = topY[y * A + x];
            // Vines start above the column's own top and at least at level 2, and stop below level
            // 9.
            for (int yy = Math.max(2, sy + 1); yy < 9; yy++) {
                // Only empty, unreserved, untagged cells grow vines.
                if (!free(x, yy, y) || tag[idx(x, yy, y)] != 0) continue;
                for (int k = 0; k < 4; k++) {
                    int nx = x + DA[k], nz = y + DD[k];
                    BlockState n = get(nx, yy, nz);
                    // The neighbour on side k must be an untagged full vanilla block.
                    if (n == null || n == AIR || tagAt(nx, yy, nz) != 0 || !solidFull(n)) continue;
                    // Each neighbour column allows vines up to a random height of 2 to 7, and
                    // deserts grow far fewer.
                    if (topY[y * A + x] <= yy && yy <= 2 + rnd(6, nx, nz, 902)
                            && chance(p * (bio.equals("DESERT") ? 0.15 : 0.9), nx, nz, 903)) {
                        if (vine[k] != null) cell[idx(x, yy, y)] = vine[k];
                        // One vine per cell; the column is claimed.
                        used[y * A + x] = true; break;
                    }
                }
            }
        }
        // Streu je nach Biom
        String litter = switch (bio) {
            case "SNOW" -> "snow";
            case "DESERT" -> "sand";
            case "BURNT_FOREST" -> "black_carpet";
            // The default litter is decided once per plot.
            default -> chance(0.5, 904) ? "moss_carpet" : "leaf_litter";
        };
        for (int y = 0; y < D; y++) for (int x = 0; x < A; x++) {
            int sy = topY[y * A + x];
            // Levels from 1 up to below the column's top.
            for (int yy = 1; yy < sy; yy++) {
                BlockState below = get(x, yy - 1, y);
                // Above level 1 litter needs a full block underneath.
                if (yy > 1 && !solidFull(below)) continue;
                // auf Hoehe 1 nur ueber gelegtem Boden oder Bewuchs
                if (yy == 1 && floor[y * A + x] == null && !used[y * A + x]) continue;
                // Litter needs its own cell and the one above free.
                if (!free(x, yy, y) || !free(x, yy + 1, y)) continue;
                if (near(x, yy, y)) continue;   // Streu bloss kein Geh-Weg-Austritt
                // Litter falls at 0.07 p. Failing that, a cobweb may hang two levels up under a
                // block, at 0.05 p.
                if (!chance(p * 0.07, x, yy, y, 905)) {
                    if (!chance(p * 0.05, x, yy, y, 909) || !free(x, yy + 2, y)
                            || !(get(x, yy + 3, y) != null && get(x, yy + 3, y) != AIR)) continue;
                    set(x, yy + 2, y, b("cobweb"));        // Spinne vom Dach
                    continue;
                }
                BlockState region = switch (litter) {
                    case "snow" -> b("snow", "layers", "1");
                    case "sand" -> b("sand");               // Sandfang kommt gleich
                    case "leaf_litter" -> b("leaf_litter", "segment_amount",
                            String.valueOf(1 + rnd(4, x, yy, y, 906)), "facing", dir(rnd(4, x, y, 907)));
                    default -> b(litter);
                };
                boolean[] side = new boolean[4];
                int n = 0;
                for (int k = 0; k < 4; k++) {
                    BlockState s = get(x + DA[k], yy, y + DD[k]);
                    side[k] = s != null && s != AIR;
                    if (side[k]) n++;
                }
                // Sand lies only where exactly two side neighbours meet at a right angle, one on
                // each axis.
                boolean corner = n == 2 && (side[0] || side[2]) && (side[1] || side[3]);   // Sand nur in Ecken
                if (region != null && (!litter.equals("sand") || corner)) set(x, yy, y, region);
            }
        }
    }

    /** Pflanze auf Hoehe 1 setzen und den Boden darunter passend machen. */
    void plant(int x, int z, BlockState s) {
        if (s == null || !in(x, z)) return;
        String id = idOf(s);
        // The surface under the plant, or the lawn the column would get.
        String under = idOf(floor[z * A + x] != null ? floor[z * A + x] : lawn());
        // Crops need farmland; a dead bush accepts earth, sand or terracotta; every other plant
        // needs earth or farmland. A surface that does not fit is replaced.
        if (id.endsWith(":wheat") || id.endsWith(":carrots") || id.endsWith(":potatoes")
                || id.endsWith(":beetroots")) {
            if (!under.endsWith(":farmland")) ground(x, z, b("farmland", "moisture", "7"));
        } else if (id.endsWith(":dead_bush")) {
            if (!earth(under) && !under.endsWith("sand") && !under.contains("terracotta")) ground(x, z, b("coarse_dirt"));
        } else if (!earth(under) && !under.endsWith(":farmland")) {
            ground(x, z, b("coarse_dirt"));
        }
        set(x, 1, z, s);
    }

    /** Erdiger Boden, auf dem Pflanzen ohne Umbau wachsen. */
    static boolean earth(String id) {
        return id.endsWith(":dirt") || id.endsWith(":grass_block") || id.endsWith(":coarse_dirt") || id.endsWith(":podzol")
                || id.endsWith(":rooted_dirt") || id.endsWith(":moss_block") || id.endsWith(":mud")
                || id.endsWith(":mycelium") || id.endsWith(":muddy_mangrove_roots");
    }

    /** Standard-Bodenblock des Bioms. */
    BlockState lawn() {
        String id = switch (dec.role == null ? "" : dec.role.name()) {
            case "DESERT" -> "sand";
            case "BURNT_FOREST", "RADIOACTIVE_WASTELAND" -> "coarse_dirt";
            case "SNOW" -> "snow_block";
            default -> "grass_block";
        };
        return b(id);
    }

    boolean lay() {
        long t0 = System.nanoTime();
        try {
            return layTimed();
        } finally {
            // The time is added even when a layout throws.
            NANOS.addAndGet(System.nanoTime() - t0);
        }
    }

    private boolean layTimed() {
        // Each kind in KINDS has a case here; any other kind returns false without building.
        switch (filler.kind()) {
            case "altbau" -> new V6Haus(this, V6Haus.Style.ALTBAU).build();
            case "stadthaus" -> new V6Haus(this, V6Haus.Style.STADT).build();
            case "wohnhaus" -> new V6Haus(this, V6Haus.Style.WOHN).build();
            case "siedlungshaus" -> new V6Haus(this, V6Haus.Style.SIEDLUNG).build();
            case "kiosk" -> kiosk(false);
            case "imbiss" -> kiosk(true);
            case "garagen" -> garages();
            case "werkstatt" -> workshop();
            case "tankstelle" -> fuel();
            case "trafo" -> transformer();
            case "laube" -> allotment();
            case "ruine" -> ruin();
            case "bauluecke" -> new V6Baustelle(this, false).build();
            case "baustelle" -> new V6Baustelle(this, true).build();
            case "hinterhof" -> backyard();
            case "biergarten" -> beerGarden();
            case "notlager" -> new V6Hoefe(this).camp();
            case "checkpoint" -> checkpoint();
            case "autowracks" -> wrecks();
            case "grillplatz" -> grillPlace();
            case "garagenhof" -> garageCourt();
            case "spielplatz" -> {
                // The playground is skipped when the swing seat block cannot be built.
                if (leisure("swing_seat", "facing", "north") == null) return false;
                playground();
            }
            case "gewaechshaus" -> greenhouses();
            case "huehnerhof" -> new V6Hoefe(this).henYard();
            case "bolzplatz" -> kickPitch();
            case "schuttplatz" -> rubbleYard();
            case "containerlager" -> containers();
            case "holzlager" -> timberYard();
            case "wasserstelle" -> waterPoint();
            case "wagenburg" -> new V6Hoefe(this).wagonFort();
            case "gedenkstaette" -> memorial();
            case "bauernhof" -> new V6Hoefe(this).farmyard();
            case "zeltplatz" -> new V6Hoefe(this).tentPlace();
            default -> { return false; }
        }
        // Aging runs after the layout, sofa shapes after aging, and commit last, whose result is
        // returned.
        decay();
        sofaShapes();
        return commit();
    }

    void shed(int x, int z, int w, int d, long seed) {
        // Stores the seed used for this shed's door chance.
        salt = (int) seed;
        shed(x, z, w, d);
    }

    private void shed(int x, int z, int w, int d) {
        int x2 = x + w - 1;
        int z2 = z + d - 1;
        // One blocked cell at level 1 cancels the whole shed.
        for (int ix = x; ix <= x2; ix++)
            for (int iz = z; iz <= z2; iz++)
                if (!free(ix, 1, iz)) return;
        BlockState state = b(pal.floorBlock());
        // Hollow walls three high, a slab roof at level 4, a door in the front wall at x + 1 and
        // coarse dirt inside.
        for (int y = 1; y <= 3; y++)
            for (int ix = x; ix <= x2; ix++)
                for (int iz = z; iz <= z2; iz++)
                    if (ix == x || ix == x2 || iz == z || iz == z2) set(ix, y, iz, state);
        for (int ix = x; ix <= x2; ix++)
            for (int iz = z; iz <= z2; iz++)
                set(ix, 4, iz, slab(pal.floorSlab(), false));
        door(x + 1, 1, z, pal.door(), 0, chance(0.4, 95, salt), false);
        groundBox(x, z, x2, z2, b("coarse_dirt"));
    }

    private void box(int x, int z, int x2, int z2, int h, BlockState wall, BlockState roof) {
        // Hollow walls up to h and a solid roof at h + 1 over the whole rectangle.
        for (int y = 1; y <= h; y++)
            for (int ix = x; ix <= x2; ix++)
                for (int iz = z; iz <= z2; iz++)
                    if (ix == x || ix == x2 || iz == z || iz == z2) set(ix, y, iz, wall);
        for (int ix = x; ix <= x2; ix++)
            for (int iz = z; iz <= z2; iz++)
                set(ix, h + 1, iz, roof);
    }

    private void kiosk(boolean imbiss) {
        // The width leaves at least 6 cells. With A = 20 an imbiss is min(14, 11) = 11 wide from a
        // 2, and a kiosk is 7 wide centred at a 6.
        int w = imbiss ? Math.min(A - 6, 11) : Math.min(A - 6, 7);
        int d = Math.min(D - 7, imbiss ? 6 : 5);
        int x = imbiss ? 2 : (A - w) / 2;
        // The stand starts at d 4, leaving rows 1 and 2 for the terrace.
        int z = 4;
        int x2 = x + w - 1, z2 = z + d - 1;
        var wallBlock = b(pick(new String[]{"white_concrete", "light_gray_concrete",
                "yellow_terracotta", "spruce_planks", "red_terracotta", "cyan_terracotta",
                "white_terracotta"}, 100));
        // The whole plot is paved first and the stand's floor afterwards.
        groundBox(0, 0, A - 1, D - 1, b(pick(
                new String[]{"stone_bricks", "polished_andesite", "smooth_stone", "bricks"}, 101)));
        groundBox(x, z, x2, z2, b("smooth_stone"));
        box(x, z, x2, z2, 3, wallBlock, slab("smooth_stone_slab", false));
        // serving counter band along the front wall with the cash register on top
        String tone = pick(new String[]{"white", "light_gray", "oak", "spruce"}, 106);
        // Along the front wall, level 2 is opened as a window between the corners, and a counter
        // runs behind it at z + 1.
        for (int ix = x + 1; ix < x2; ix++) {
            clear(ix, 2, z); // serving window in the front wall
            // Kitchen drawers are used when V6Moebel reports the furniture blocks; otherwise a top
            // slab.
            var drawer = V6Moebel.rf() ? b("refurbished_furniture:" + tone + "_kitchen_drawer",
                    "facing", dir(0), "open", "false") : null;
            set(ix, 1, z + 1, drawer != null ? drawer : slab("smooth_stone_slab", true));
        }
        // Side door in the right wall.
        door(x2, 1, z + 2, "spruce_door", 1, false, false);
        // awning
        String awning = pick(new String[]{"red_concrete", "blue_concrete", "green_concrete",
                "orange_concrete", "yellow_concrete"}, 103);
        // Awning at level 4, one cell wider than the stand on each side, two rows in front plus
        // the wall row.
        for (int ix = x - 1; ix <= x2 + 1; ix++) {
            for (int iz = z - 2; iz < z; iz++)
                set(ix, 4, iz, b(iz == z - 2 ? awning : "white_wool"));
            set(ix, 4, z, b(awning));
        }
        // interior stock
        room(x + 1, z + 1, x2 - 1, z2 - 1);
        // Interior stock is kept within the walls by the room box.
        prop(x + 1, 1, z2 - 1, "fridge_2", 0);
        prop(x + 2, 1, z2 - 1, "goodsshelves_2", 0);
        prop(x2 - 1, 1, z2 - 1, "goodsshelves_3", 0);
        if (imbiss) {
            prop(x + 3, 1, z2 - 1, "zcraft_decorations:kao_xiang", 0);
            prop(x + 4, 1, z2 - 1, "zcraft_decorations:chu_gui_3", 0);
            prop(x + 5, 1, z2 - 1, "grill", 0);
            prop(x2 - 2, 1, z2 - 1, "fridge", 0);
        }
        // The limit is cleared, so the register on the counter and the terrace props are not
        // tested against the interior box.
        room(null);
        // cash register on the counter
        prop(x + 2, 2, z + 1, "cashregister", 2);
        // terrace: tables and plastic chairs facing out
        for (int n = 0; n < (imbiss ? 3 : 2); n++) {
            int tx = (imbiss ? x : 1) + 1 + n * 3;
            // Terrace tables stop at the plot edge.
            if (tx + 1 >= A) break;
            prop(tx, 1, 1, "table", 0);
            prop(tx + 1, 1, 1, "plasticchair", 3);
            if (chance(0.6, 104, n)) prop(tx, 1, 2, "plasticchair", 0);
        }
        if (imbiss) {
            // picnic benches and a bin beside the stand
            int px = x2 + 4;
            // The second picnic bench needs D of at least 13.
            if (px + 2 < A) prop(px, 1, 4, "picnic_bench", 0);
            if (px + 2 < A && D >= 13) prop(px, 1, 9, "picnic_bench", 0);
            if (x2 + 2 < A) prop(x2 + 2, 1, 2, "zcraft_decorations:sfz_lajitong", 0);
        }
        // props
        prop(Math.max(0, x - 2), 1, z + 1, "trashcan", 0);
        // Clamped so the bin and the vending machine stay on the plot.
        prop(Math.min(A - 1, x2 + 2), 1, z, "vendingmachine", 0);
        prop(Math.max(0, x - 1), 1, z - 1, "zcraft_decorations:newspaper_3", 0);
        // menu board by the window
        int fx = Math.max(0, x - 3);
        // A fence post and a black block make the menu board when the cell is free.
        if (free(fx, 1, z + 3)) {
            set(fx, 1, z + 3, b("dark_oak_fence"));
            set(fx, 2, z + 3, b("black_concrete"));
        }
        // hedge along the back edge
        for (int ix = 0; ix < A; ix++)
            if (free(ix, 1, D - 1)) set(ix, 1, D - 1, b("oak_leaves", "persistent", "true"));
        // Poster on the outer face of the front wall.
        decal(x, 2, z - 1, 0, "poster", 105);
        V6Schilder.kiosk(this, imbiss, x, x2, z, z2);
    }

    /** One roll-up garage door segment: top block plus, when closed, the blocks below it; an iron trapdoor if the door block is missing. */
    void garageDoor(int x, int z, int y, int side, boolean open, String colour, int trapSide) {
        String doorName = "mcwdoors:garage_" + colour + "_door";
        String facing = dir(side + 1);
        var top = b(doorName, "facing", facing, "part", "top", "open",
                open ? "true" : "false", "powered", "false");
        // When the garage door block is missing, one closed iron trapdoor goes in the top cell
        // only.
        if (top == null) {
            set(x, y, z, b("iron_trapdoor", "facing", dir(trapSide), "half", "top", "open", "false"));
            return;
        }
        set(x, y, z, top);
        // A closed door fills the levels below its top with middle parts; an open one shows only
        // the top.
        if (!open) {
            var lower = b(doorName, "facing", facing, "part", "middle", "open", "false",
                    "powered", "false");
            for (int yy = 1; yy < y; yy++) set(x, yy, z, lower);
        }
    }

    private String garageColour(long... seeds) {
        // Gray and white are listed twice, so they come up twice as often as the others.
        return pick(new String[]{"white", "gray", "silver", "gray", "black", "white"}, seeds);
    }

    private void garages() {
        // Bays are 5 wide and share side walls; A = 24 gives 4 bays starting at a (24 - 20 - 1) /
        // 2 = 1.
        int count = Math.max(1, (A - 2) / 5);
        int depth = Math.min(D - 4, 7);
        int firstX = (A - count * 5 - 1) / 2;
        int z0 = 3;
        var wall = b(pick(new String[]{"light_gray_concrete", "bricks", "stone_bricks",
                "gray_concrete", "white_terracotta"}, 110));
        // The apron covers the rows in front of the bays.
        groundBox(0, 0, A - 1, z0 - 1, b("gray_concrete")); // shared apron
        for (int n = 0; n < count; n++) {
            int x0 = firstX + n * 5, x1 = x0 + 5;
            // side and back walls
            for (int y = 1; y <= 3; y++)
                for (int iz = z0; iz < z0 + depth; iz++)
                    for (int ix = x0; ix <= x1; ix++)
                        if (ix == x0 || ix == x1 || iz == z0 + depth - 1) set(ix, y, iz, wall);
            // Floor inside the walls, short of the back wall.
            groundBox(x0 + 1, z0, x1 - 1, z0 + depth - 2, b("gray_concrete"));
            boolean open = chance(0.45, 111, n);
            String colour = garageColour(113, n);
            // roll-up door across the front, each bay its own colour
            for (int ix = x0 + 1; ix < x1; ix++)
                garageDoor(ix, z0, 3, 2, open, colour, 2);
            // parked car in open bays and in some closed ones
            if (open || chance(0.6, 114, n)) {
                // If the car does not fit, a tyre stands in the bay.
                if (!prop(x0 + 2, 1, z0 + 3, pick(new String[]{
                        "discardbluecar_1", "discardredcar_1", "discardgreencar_1",
                        "discardwhitecar_1", "discardgreycar_1"}, 112, n), 0))
                    prop(x0 + 2, 1, z0 + 2, "zcraft_decorations:luntai_1", 0); // wheels stand in for the hulk
                prop(x0 + 4, 1, z0 + depth - 2, "zcraft_decorations:sfz_youtong", 0);
            }
            // flat roof
            for (int ix = x0; ix <= x1; ix++)
                for (int iz = z0; iz < z0 + depth; iz++)
                    set(ix, 4, iz, slab("smooth_stone_slab", false));
        }
    }

    /** Workshop with vehicle bays, oil drums and a tool wall. */
    private void workshop() {
        // Width is 60 percent of A, at least 11 and at most A - 4; A = 30 gives 18.
        int w = Math.max(11, Math.min(A - 4, (int) (A * 0.6)));
        int d = Math.max(9, Math.min(D - 6, (int) (D * 0.6)));
        // The hall sits against the right and back edges, leaving the front-left yard free.
        int x0 = A - w - 1, x1 = A - 2, z1 = D - 2, z0 = z1 - d + 1;
        var wall = b(pick(new String[]{"bricks", "light_gray_concrete", "stone_bricks",
                "cyan_terracotta", "gray_concrete"}, 120));
        var inner = b(pick(new String[]{"light_gray_concrete", "white_concrete", "iron_block"}, 121));
        groundBox(0, 0, A - 1, D - 1, b("gray_concrete"));
        // The two lower rows are in the outer material, the upper rows in the inner one.
        for (int y = 1; y <= 5; y++)
            for (int ix = x0; ix <= x1; ix++)
                for (int iz = z0; iz <= z1; iz++)
                    if (ix == x0 || ix == x1 || iz == z0 || iz == z1)
                        set(ix, y, iz, y <= 2 ? wall : inner);
        for (int ix = x0; ix <= x1; ix++)
            for (int iz = z0; iz <= z1; iz++)
                set(ix, 6, iz, slab("smooth_stone_slab", false));
        // ceiling beams
        var deepslate = b("polished_deepslate");
        int pitStart = x0 + 5;
        // Beams every 5 cells from x0 + 5.
        for (int ix = pitStart; ix < x1 - 1; ix += 5)
            for (int iz = z0 + 1; iz < z1; iz++)
                set(ix, 5, iz, deepslate);
        // support pillars in deep halls
        if (d > 14) {
            // Only halls deeper than 14 get two pillars on the middle row.
            int zMid = (z0 + z1) / 2;
            for (int ix : new int[]{x0 + w / 3, x0 + 2 * w / 3})
                for (int y = 1; y <= 5; y++)
                    set(ix, y, zMid, b("polished_deepslate_wall"));
        }
        // open vehicle gate, four blocks wide
        int doorX = x0 + 2;
        String colour = garageColour(123);
        for (int ix = doorX; ix < doorX + 4; ix++) {
            // The gate opening is cleared three high.
            for (int y = 1; y <= 3; y++) clear(ix, y, z0);
            // Tag 1 makes the door-aware checks keep the gate mouth open.
            tag(ix, 1, z0, (byte) 1);
            garageDoor(ix, z0, 4, 2, true, colour, 2);
        }
        door(x1 - 2, 1, z0, "spruce_door", 0, false, true); // office door
        // windows in the side walls
        for (int iz = z0 + 2; iz < z1 - 1; iz += 2) {
            set(x0, 4, iz, b("glass_pane"));
            set(x1, 4, iz, b("glass_pane"));
        }
        // Interior props stay inside the walls.
        room(x0 + 1, z0 + 1, x1 - 1, z1 - 1);
        prop(doorX + 1, 1, z0 + 3, pick(new String[]{"discardgreypickuptruck",
                "discardwhitecar_2", "discardbluecar_2"}, 122), 0);
        prop(x1 - 2, 1, z1 - 1, "zcraft_decorations:gong_zuo_tai_8", 0); // workbench
        prop(x1 - 1, 1, z0 + 2, "zcraft_decorations:sfz_huojia", 3);
        prop(x1 - 1, 1, z0 + 4, "toolbox", 3);
        prop(x1 - 1, 1, z0 + 5, "zcraft_decorations:sfz_daxinggongjuxiang", 3);
        // locker area and a bench
        prop(x0 + 1, 1, z1 - 1, "lockers", 0);
        prop(x0 + 2, 1, z1 - 1, "lockers_2", 0);
        if (free(x0 + 3, 1, z1 - 1)) set(x0 + 3, 1, z1 - 1, b("crafting_table"));
        if (free(x0 + 4, 1, z1 - 1)) set(x0 + 4, 1, z1 - 1, b("chipped_anvil", "facing", dir(1)));
        // oil store
        prop(x0 + 1, 1, z0 + 1, "oildrum", 1);
        prop(x0 + 1, 1, z0 + 2, "zcraft_decorations:sfz_youtong", 1);
        // office corner: desk + chair against the back wall
        if (prop(x1 - 4, 1, z1 - 1, "desk_2", 0))
            prop(x1 - 4, 1, z1 - 2, "office_chair", 2);
        // The room limit ends before the lantern, the yard fence and the yard clutter.
        room(null);
        // ceiling work light
        int cx = (x0 + x1) / 2, cz = (z0 + z1) / 2;
        set(cx, get(cx, 5, cz) == null ? 5 : 4, cz, b("lantern", "hanging", "true"));
        // perimeter fence + gate towards the road
        var bars = b("iron_bars");
        // The front fence leaves a gap at a 2 to 6.
        for (int ix = 0; ix < A; ix++)
            if (ix < 2 || ix > 6) for (int y = 1; y <= 2; y++) if (free(ix, y, 0)) set(ix, y, 0, bars);
        for (int iz = 1; iz < D; iz++)
            for (int y = 1; y <= 2; y++) {
                if (free(0, y, iz)) set(0, y, iz, bars);
                if (free(A - 1, y, iz)) set(A - 1, y, iz, bars);
            }
        for (int ix = 0; ix < A; ix++)
            for (int y = 1; y <= 2; y++) if (free(ix, y, D - 1)) set(ix, y, D - 1, bars);
        // vehicles and clutter in the yard
        String[] ss = {"discardgreypickuptruck", "discardredpickuptruck", "discardbluepickuptruck",
                "discardwhitecar_2", "discardgreencar_2", "discardwhitevan_2", "discardgreenjeep_2"};
        int placed = 0;
        // Up to four wrecks in a grid left of the hall.
        for (int bx = 3; bx + 2 < x0 - 1 && placed < 4; bx += 4)
            for (int bz = 4; bz + 2 < D - 1 && placed < 4; bz += 5)
                if (prop(bx, 1, bz, ss[rnd(ss.length, bx, bz, 123)], rnd(4, bx, bz, 124))) placed++;
        // More wrecks along row 2 in front of the hall when it starts at d 5 or more, up to six in
        // all.
        for (int ix = x0; ix <= x1 && placed < 6; ix += 4)
            if (z0 >= 5 && prop(ix + 1, 1, 2, ss[rnd(ss.length, ix, 125)], 1)) placed++;
        for (int n = 0; n < 8; n++) {
            // Eight tries for clutter at random free, unclaimed cells.
            int px = 1 + rnd(Math.max(1, A - 2), 126, n), pz = 1 + rnd(Math.max(1, D - 2), 127, n);
            if (free(px, 1, pz) && !used(px, pz))
                prop(px, 1, pz, pick(new String[]{"zcraft_decorations:luntai_1", "oildrum",
                        "zcraft_decorations:sfz_youtong", "woodenpallets", "zcraft_decorations:sfz_zawudui",
                        "gastank"}, 128, n), rnd(4, 129, n));
        }
        // Two tyres stacked in the corner.
        if (free(1, 1, 1) && free(1, 2, 1)) { prop(1, 1, 1, "zcraft_decorations:luntai_1", 0); prop(1, 2, 1, "zcraft_decorations:luntai_1", 1); }
        // Graffiti on the outside of the hall's left wall.
        decal(x0 - 1, 2, z0 + 2, 3, "graffiti", 130);
        V6Schilder.workshop(this, x0, x1, z0, z1, doorX);
    }

/*
 * Sonderbauten einer Parzelle: Tankstelle, Umspannwerk, Schrebergarten,
 * Ruine, Hinterhof und Biergarten.
 */

    // ---- stadteigene Bauten ----

    private void fuel() {
        // Betonhof, Zapfsäulen unter einem Dach, Shop daneben oder dahinter.
        groundBox(0, 0, A - 1, D - 1, b("gray_concrete"));
        // 22 wide on plots 44 or wider, else 14, never more than A - 4.
        int canopyW = Math.min(A - 4, A >= 44 ? 22 : 14);
        int canopyX0 = 2;
        int canopyX1 = canopyX0 + canopyW - 1;
        int canopyZ0 = 2;
        // The canopy ends at row 10 at most and spans at least 5 rows: D = 12 gives min(3, 10) =
        // 3, raised to 7.
        int canopyZ1 = Math.min(D - 9, 10);
        if (canopyZ1 - canopyZ0 < 5) canopyZ1 = canopyZ0 + 5;

        String corner = pick(new String[] {
            "red_concrete", "green_concrete", "blue_concrete",
            "yellow_concrete", "orange_concrete"}, 130);
        // Dachstützen aus Steinziegelmauer, vorn und hinten je Reihe.
        ArrayList<Integer> xs = new ArrayList<>(List.of(canopyX0 + 1));
        // Pillar columns: one inside each end, plus one every 6 cells between. A canopy from 2 to
        // 15 gets 3, 9 and 14.
        for (int sx = canopyX0 + 3; sx + 2 <= canopyX1 - 2; sx += 6) {
            if (sx + 4 < canopyX1 - 3) xs.add(sx + 4);
        }
        xs.add(canopyX1 - 1);
        for (int x : xs) {
            // Each pillar column has a post in the front and back rows.
            for (int z : new int[] {canopyZ0 + 1, canopyZ1 - 1}) {
                for (int y = 1; y <= 4; y++) set(x, y, z, b("stone_brick_wall"));
            }
        }
        // Dach: Rand in Akzentfarbe, die Mitte weiss.
        for (int x = canopyX0; x <= canopyX1; x++) {
            for (int z = canopyZ0; z <= canopyZ1; z++) {
                boolean edge = x == canopyX0 || x == canopyX1
                    || z == canopyZ0 || z == canopyZ1;
                set(x, 5, z, edge ? b(corner) : b("white_concrete"));
            }
        }
        // Zapfsäulen auf Inseln in der Mitte unter dem Dach.
        int padZ = (canopyZ0 + canopyZ1) / 2;
        // Three islands on canopies 20 or wider, else two; an island that would reach the last two
        // cells is dropped.
        for (int s = 0; s < (canopyW >= 20 ? 3 : 2); s++) {
            int px = canopyX0 + 3 + s * 6;
            if (px + 2 > canopyX1 - 2) break;
            // Stone in the middle and bottom slabs on both sides.
            for (int x = px; x <= px + 2; x++) {
                set(x, 1, padZ, x == px + 1 ? b("smooth_stone")
                    : slab("smooth_stone_slab", false));
            }
            // The pump stands on the stone at level 2.
            prop(px + 1, 2, padZ, "gasstation", 0);
            if (chance(0.5, 131, s)) {
                prop(px + 1, 1, padZ + 2, pick(new String[] {
                    "discardredcar_2", "discardwhitecar_2",
                    "discardgreenjeep_2", "discardwhitestationwagon"}, 132, s), 1);
            }
        }
        // Shop-Block: auf breiter Parzelle neben dem Dach, sonst dahinter.
        int shopX0 = A >= 44 ? canopyX1 + 3 : canopyX0;
        int shopX1 = A >= 44 ? A - 3 : canopyX1;
        int shopZ0 = A >= 44 ? canopyZ0 : canopyZ1 + 2;
        int shopZ1 = Math.min(D - 2, shopZ0 + 7);
        // The shop is built only when at least 7 wide and 5 deep.
        if (shopX1 - shopX0 >= 6 && shopZ1 - shopZ0 >= 4) {
            box(shopX0, shopZ0, shopX1, shopZ1, 3,
                b("white_concrete"), slab("smooth_stone_slab", false));
            for (int x = shopX0; x <= shopX1; x++)
                set(x, 3, shopZ0, b(corner));
            int doorX = (shopX0 + shopX1) / 2;
            // Glass band at level 2 except at the door.
            for (int x = shopX0 + 1; x < shopX1; x++)
                if (x != doorX) set(x, 2, shopZ0, b("glass_pane"));
            door(doorX, 1, shopZ0, "iron_door", 0, true, false);
            groundBox(shopX0, shopZ0, shopX1, shopZ1, b("smooth_stone"));
            room(shopX0 + 1, shopZ0 + 1, shopX1 - 1, shopZ1 - 1);
            prop(shopX0 + 1, 1, shopZ1 - 1, "fridge_2", 0);
            prop(shopX0 + 2, 1, shopZ1 - 1, "insulationcabinet", 0);
            prop(shopX0 + 4, 1, shopZ1 - 1, "goodsshelves_2", 0);
            prop(shopX0 + 1, 1, shopZ0 + 3, "goodsshelves_4", 1);
            prop(shopX1 - 1, 1, shopZ0 + 2, "atm", 3);
            // The cash register stands on an andesite counter block.
            if (free(shopX1 - 2, 1, shopZ0 + 1)) {
                set(shopX1 - 2, 1, shopZ0 + 1, b("polished_andesite"));
                prop(shopX1 - 2, 2, shopZ0 + 1, "cashregister", 2);
            }
            // Regal in der hinteren Ecke, danach den Raum wieder freigeben.
            prop(shopX1 - 1, 1, shopZ1 - 1,
                "zcraft_decorations:chao_shi_huo_jia_1", 0);
            // The room limit is cleared before the vending machine outside.
            room(null);
            prop(Math.max(0, shopX0 - 1), 1, shopZ0, "vendingmachine", 0);
        }
        // Schild; gelingt es nicht, steht ein Pfosten an der Strassenseite.
        boolean signed = V6Schilder.fuel(this, canopyX0, canopyX1, canopyZ0,
            shopX1 - shopX0 >= 6 && shopZ1 - shopZ0 >= 4 ? shopX0 : -1,
            shopX1, shopZ0);
        // Without a sign, a post at A - 2 on the front row stands in.
        if (!signed) {
            set(A - 2, 1, 0, b("stone_brick_wall"));
            set(A - 2, 2, 0, b("stone_brick_wall"));
            set(A - 2, 3, 0, b(corner));
            set(A - 2, 4, 0, b("white_concrete"));
        }
        // Öl-Fass, Sammelbehälter, Hydrant am Rand.
        prop(0, 1, 1, "oildrum", 0);
        prop(1, 1, D - 2, "zcraft_decorations:sfz_youtong", 0);
        prop(Math.min(A - 1, canopyX1 + 1), 1, canopyZ1, "fire_hydrant", 0);
    }

    private void transformer() {
        // Umspannwerk: Häuschen in der Mitte, Gitterzaun rundum.
        int midX = A / 2, midZ = D / 2;
        // A 4 by 4 hut centred on the plot.
        int hutX = midX - 2, hutZ = midZ - 2;
        groundBox(0, 0, A - 1, D - 1, b("gravel"));
        BlockState wall = b(pick(new String[] {
            "bricks", "stone_bricks", "light_gray_concrete"}, 140));
        for (int y = 1; y <= 5; y++)
            for (int x = hutX; x <= hutX + 3; x++)
                for (int z = hutZ; z <= hutZ + 3; z++)
                    if (x == hutX || x == hutX + 3 || z == hutZ || z == hutZ + 3)
                        set(x, y, z, wall);
        // Top slabs over the hut and one cell beyond.
        for (int x = hutX - 1; x <= hutX + 4; x++)
            for (int z = hutZ - 1; z <= hutZ + 4; z++)
                set(x, 6, z, slab("stone_brick_slab", true));
        door(hutX + 1, 1, hutZ, "iron_door", 0, false, false);
        // Blitzableiter, Lüftungsgitter und Schalthebel.
        set(hutX + 1, 7, hutZ + 1, b("lightning_rod"));
        set(hutX + 2, 7, hutZ + 2, b("lightning_rod"));
        set(hutX + 2, 3, hutZ, b("iron_bars"));
        set(hutX + 2, 2, hutZ - 1,
            b("lever", "face", "wall", "facing", dir(0), "powered", "false"));
        // Aggregat im Häuschen, Warnpfahl vor der Tür.
        prop(hutX + 1, 1, hutZ + 2, "generator", 0);
        prop(hutX + 3, 1, hutZ - 1, "warningpost", 0);
        // Stahlgitterzaun, vorn vor der Tür offen.
        BlockState grid = b("iron_bars");
        // Fence two high on rows 1 and D - 2 and columns 1 and A - 2, open at hutX + 1 in the
        // front row, in line with the door.
        for (int x = 1; x < A - 1; x++)
            for (int y = 1; y <= 2; y++) {
                if (x != hutX + 1) set(x, y, 1, grid);
                set(x, y, D - 2, grid);
            }
        for (int z = 1; z < D - 1; z++)
            for (int y = 1; y <= 2; y++) {
                set(1, y, z, grid);
                set(A - 2, y, z, grid);
            }
    }

    // ---- Schrebergarten: Hecke oder Zaun, Gatter zum Weg ----

    private void allotment() {
        // Leaves with 35 percent chance, otherwise the palette fence.
        BlockState hedge = chance(0.35, 140)
            ? b(pick(new String[] {
                "oak_leaves", "spruce_leaves", "azalea_leaves"}, 141),
                "persistent", "true")
            : b(pal.fence());
        // Gate column between 2 and A - 3.
        int gateX = 2 + rnd(Math.max(1, A - 4), 142);
        // The gate id is the fence id with "_fence" replaced by "_fence_gate".
        for (int x = 0; x < A; x++) {
            set(x, 1, 0, x == gateX
                ? b(pal.fence().replace("_fence", "_fence_gate"),
                    "facing", dir(0), "open", chance(0.4, 143) ? "true" : "false")
                : hedge);
            set(x, 1, D - 1, hedge);
        }
        for (int z = 1; z < D - 1; z++) {
            set(0, 1, z, hedge);
            set(A - 1, 1, z, hedge);
        }
        // Gartenhäuschen an der rückwärtigen Hecke, an der einen oder der
        // anderen Seite.
        int shedW = 4 + rnd(3, 144), shedD = 3 + rnd(2, 145);
        boolean shedLeft = chance(0.5, 146);
        // When shedLeft is true the shed sits at the high-a end, and the compost goes to a 1.
        int shedX = shedLeft ? A - shedW - 2 : 2;
        int shedZ = D - shedD - 2;
        shedHut(shedX, shedZ, shedW, shedD);
        // Weg vom Gatter bis zum Häuschen, Beete links und rechts.
        int pathX = gateX;
        // The path runs from row 1 to the shed and is claimed so the beds skip it.
        for (int z = 1; z < shedZ; z++) {
            ground(pathX, z, b(chance(0.5, z, 147) ? "dirt_path" : "gravel"));
            keep(pathX, z);
        }
        // Beetreihen alle drei Felder, je zwei tief.
        boolean rooted = chance(0.3, 148);
        // In rooted mode beds get rooted dirt and wild plants instead of crops.
        String[] staples = {"carrots", "potatoes", "wheat", "beetroots"};
        // Beds start every 3 rows and are two rows deep, leaving one row between.
        for (int row = 2; row < shedZ - 1; row += 3) {
            for (int x = 2; x < A - 2; x++) {
                if (Math.abs(x - pathX) <= 0) continue;
                if (used(x, row)) continue;
                // One crop per group of four columns in each bed row.
                String crop = staples[rnd(staples.length, x / 4, row, 149)];
                // Ripe age is 3 for beetroots and 7 otherwise; about a quarter of plants get half
                // that.
                int ripe = crop.equals("beetroots") ? 3 : 7;
                for (int z = row; z <= row + 1 && z < shedZ - 1; z++) {
                    if (used(x, z)) continue;
                    ground(x, z, rooted ? b("rooted_dirt")
                        : b("farmland", "moisture", "7"));
                    // Wurzelerde trägt Wildwuchs, Ackerboden Feldfrüchte in
                    // zwei Reifestufen.
                    if (rooted) {
                        if (chance(0.6, x, z, 150))
                            plant(x, z, b(pick(new String[] {
                                "fern", "short_grass", "poppy", "dandelion",
                                "sweet_berry_bush", "dead_bush", "oxeye_daisy"},
                                x, z, 151)));
                    } else if (chance(0.85, x, z, 152)) {
                        set(x, 1, z, b(crop, "age", String.valueOf(
                            chance(0.75, x, z, 153) ? ripe : ripe / 2)));
                    }
                }
            }
        }
        // Kompost + Regentonne hinten, auf der Seite ohne Häuschen.
        int servX = shedLeft ? 1 : A - 2;
        // Compost and water on the side away from the shed.
        if (free(servX, 1, D - 2))
            set(servX, 1, D - 2, b("composter", "level",
                String.valueOf(3 + rnd(5, 154))));
        if (free(servX, 1, D - 3))
            set(servX, 1, D - 3, b("water_cauldron", "level",
                String.valueOf(1 + rnd(3, 155))));
        // Einige Details: Teich, Bienenstock, Beeren, Sitzplatz,
        // Vogelscheuche, Rankgitter, Holzstapel.
        String[] feats = {"pond", "bees", "berries", "table",
            "scarecrow", "frame", "wood"};
        // Two or three features at random spots in front of the shed.
        int featCount = 2 + rnd(2, 156);
        for (int f = 0; f < featCount; f++) {
            String feat = feats[rnd(feats.length, 157, f)];
            int fx = 3 + rnd(Math.max(1, A - 7), 158, f);
            int fz = 2 + rnd(Math.max(1, shedZ - 5), 159, f);
            switch (feat) {
                case "pond" -> {
                    // A pond needs a 3 by 2 patch with no claimed column.
                    boolean dry = true;
                    for (int x = fx; x < fx + 3 && dry; x++)
                        for (int z = fz; z < fz + 2; z++)
                            if (used(x, z)) { dry = false; }
                    if (dry) {
                        for (int x = fx; x < fx + 3; x++)
                            for (int z = fz; z < fz + 2; z++) {
                                // Water becomes the floor surface, and the cells are claimed.
                                ground(x, z, b("water"));
                                keep(x, z);
                            }
                        if (free(fx + 1, 1, fz))
                            set(fx + 1, 1, fz, b("lily_pad"));
                    }
                }
                case "bees" -> {
                    if (free(fx, 1, fz) && !used(fx, fz))
                        set(fx, 1, fz, b("beehive", "facing", dir(0),
                            "honey_level", "5"));
                }
                case "berries" -> {
                    for (int a = fx; a < fx + 3; a++)
                        if (free(a, 1, fz) && !used(a, fz))
                            plant(a, fz, b("sweet_berry_bush", "age", "3"));
                }
                case "table" -> {
                    prop(fx, 1, fz, "table", 0);
                    prop(fx + 1, 1, fz, "zcraft_decorations:folding_chair_1", 3);
                    prop(fx - 1, 1, fz, "plasticchair", 1);
                }
                // Vogelscheuche: Pfosten, Heuballen, Kürbiskopf.
                case "scarecrow" -> {
                    if (free(fx, 1, fz) && free(fx, 2, fz) && free(fx, 3, fz)
                        && !used(fx, fz)) {
                        set(fx, 1, fz, fenceOf());
                        set(fx, 2, fz, b("hay_block"));
                        set(fx, 3, fz, b("carved_pumpkin", "facing", dir(0)));
                    }
                }
                // Rankgitter aus Zaunpfosten.
                case "frame" -> {
                    for (int x = fx; x < fx + 4; x++)
                        for (int y = 1; y <= 2; y++)
                            if (free(x, y, fz) && !used(x, fz))
                                set(x, y, fz, fenceOf());
                }
                default -> {
                    for (int a = fx; a < fx + 3; a++)
                        if (free(a, 1, fz) && !used(a, fz))
                            set(a, 1, fz, log("oak_log", 'a'));
                }
            }
        }
        // Gartenbank neben dem Häuschen.
        prop(shedLeft ? shedX - 2 : shedX + shedW + 1, 1, shedZ + 1, "bench",
            shedLeft ? 1 : 3);
        // Poster on the shed's front face.
        decal(shedX + 1, 2, shedZ - 1, 0, "poster", 160);
    }

    private BlockState fenceOf() { return b(pal.fence()); }

    /** Hütte mit Flachdach, Tür, Fenster, Laterne und Regalen. */
    private void shedHut(int x0, int z0, int w, int d) {
        int x1 = x0 + w - 1, z1 = z0 + d - 1;
        BlockState wall = b(pal.floorBlock());
        groundBox(x0, z0, x1, z1, b(pal.floorBlock()));
        for (int y = 1; y <= 3; y++)
            for (int x = x0; x <= x1; x++)
                for (int z = z0; z <= z1; z++) {
                    boolean edge = x == x0 || x == x1 || z == z0 || z == z1;
                    if (!edge) continue;
                    // Corners get vertical logs: wall2 when it is a log, otherwise stripped
                    // spruce.
                    boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
                    set(x, y, z, corner
                        ? log(pal.wall2().contains("log") ? pal.wall2()
                            : "stripped_spruce_log", 'y') : wall);
                }
        door(x0 + 1, 1, z0, pal.door(), 0, chance(0.3, 160), false);
        // Window at mid-width, at least two cells from the corner.
        int windowX = Math.max(x0 + 2, x0 + w / 2);
        if (windowX < x1) set(windowX, 2, z0, b("glass_pane"));
        // Flaches Slab-Dach mit Überstand, vorn weiter vorgezogen.
        for (int x = x0 - 1; x <= x1 + 1; x++)
            for (int z = z0 - 2; z <= z1; z++)
                set(x, 4, z, slab(pal.roofSlab(), false));
        // Laterne vor der Tür, Regale an der Rückwand.
        set(x0 + 3, 3, z0 - 1, b("lantern", "hanging", "true"));
        prop(x0 + 1, 1, z1 - 1, "zcraft_decorations:sfz_huowujia", 0);
        prop(x0 + 3, 1, z1 - 1, "woodencabinet", 0);
    }

    // ---- Ruine ----

    private void ruin() { V6Zerfall.ruin(this); }

    // ---- Hinterhof: Pflaster oder Schotter, Müllplatz, Requisiten ----

    private void backyard() {
        // Gepflasterter Hof mit Mauer oder offener Hof mit Zaun und
        // Schotterflecken.
        boolean walled = chance(0.6, 199);
        // Walled yards pave every column with gravel, mossy cobblestone or cobblestone; open yards
        // get gravel patches only.
        for (int x = 0; x < A; x++)
            for (int z = 0; z < D; z++) {
                if (walled)
                    ground(x, z, b(chance(0.2, x, z, 200) ? "gravel"
                        : (chance(0.15, x, z, 198) ? "mossy_cobblestone" : "cobblestone")));
                else if (chance(0.35, x, z, 200))
                    ground(x, z, b("gravel"));
            }
        // Umrandung, Tor zur Gasse.
        BlockState rim = b(walled ? "cobblestone_wall" : pal.fence());
        for (int x = 0; x < A; x++) {
            // Three-cell gap in the front row around A / 2.
            if (Math.abs(x - A / 2) > 1) set(x, 1, 0, rim);
        }
        for (int z = 1; z < D; z++) {
            set(0, 1, z, rim);
            set(A - 1, 1, z, rim);
        }
        for (int x = 0; x < A; x++) set(x, 1, D - 1, rim);
        // Schuppen an der hinteren Wand.
        for (int sx = 2; sx + 4 < A - 2 && D >= 9; sx += 6)
            if (chance(0.6, sx, 201)) shed(sx, D - 5, 4, 3);
        // Verwildert ein paar Ecken.
        int patches = Math.max(1, (A * D) / 160);
        for (int p = 0; p < patches; p++) {
            // Patch centres keep a margin from the edges.
            int x = 3 + rnd(Math.max(1, A - 6), p, 202);
            int z = 3 + rnd(Math.max(1, D - 8), p, 203);
            // A 3 by 3 patch of free, unclaimed columns is left as terrain.
            for (int wx = x - 1; wx <= x + 1; wx++)
                for (int wz = z - 1; wz <= z + 1; wz++)
                    if (!used(wx, wz) && free(wx, 1, wz)) wild(wx, wz);
            // A 5 by 5 area around it is claimed so gear avoids it.
            for (int wx = x - 2; wx <= x + 2; wx++)
                for (int wz = z - 2; wz <= z + 2; wz++) keep(wx, wz);
        }
        // Mülltonnen am Tor.
        prop(A / 2 - 3, 1, 1, "trashcan", 0);
        prop(A / 2 - 4, 1, 1, "zcraft_decorations:sfz_lajitong", 0);
        prop(A / 2 + 3, 1, 1, "trashcan_4", 0);
        // Zufallsrequisiten: Waschleine, Autowrack, Motorrad, Sitzecke,
        // Regentonne, Holz, Kisten, Grill.
        String[] gear = {"washing", "car", "bikes", "bench",
            "barrel", "wood", "crates", "grill"};
        // At least 3 gear items, one per 70 cells.
        int gearCount = Math.max(3, (A * D) / 70);
        for (int g = 0; g < gearCount; g++) {
            int x = 2 + rnd(Math.max(1, A - 5), g, 204);
            int z = 3 + rnd(Math.max(1, D - 9), g, 205);
            // Taken spots are skipped, not retried.
            if (!free(x, 1, z) || used(x, z)) continue;
            String item = gear[rnd(gear.length, g, 206)];
            switch (item) {
                case "washing" -> {
                    // The line needs a free post cell four columns on, inside the side fences.
                    if (x + 4 < A - 1 && free(x + 4, 1, z))
                        washingLine(x, x + 4, z, fenceOf(), 207);
                }
                case "car" -> prop(x, 1, z, pick(new String[] {
                    "discardwhitecar_2", "discardredcar_2",
                    "discardgreycar_2", "discardwhitestationwagon"}, g, 208), rnd(4, g, 209));
                case "bikes" -> prop(x, 1, z, "motorcycle", rnd(4, g, 210));
                case "bench" -> {
                    prop(x, 1, z, "table", 0);
                    prop(x + 1, 1, z, "plasticchair", 3);
                    if (chance(0.5, g, 211))
                        prop(x - 1, 1, z, "zcraft_decorations:broken_chair_1", 1);
                }
                case "barrel" -> set(x, 1, z, b("water_cauldron", "level",
                    String.valueOf(1 + rnd(3, g, 212))));
                case "wood" -> {
                    for (int a = x; a < x + 3; a++)
                        if (free(a, 1, z) && !used(a, z))
                            set(a, 1, z, log("oak_log", 'a'));
                }
                case "crates" -> {
                    prop(x, 1, z, "woodencrate", 0);
                    prop(x + 1, 1, z, "plasticbox_2", 0);
                }
                default -> prop(x, 1, z, "grill", rnd(4, g, 213));
            }
        }
        // Graffiti nahe dem Tor.
        decal(A / 2 + 2, 2, 1, 2, "graffiti", 214);
    }

    // ---- Biergarten ----

    private void beerGarden() {
        // Schotterfläche.
        groundBox(0, 0, A - 1, D - 1, b("gravel"));
        // Zaun vorn mit Tor in der Mitte, Laternen auf jedem vierten Pfosten.
        BlockState rail = b(pal.fence());
        // Three-cell gap in the middle; every fourth post is raised and topped with a lantern.
        for (int x = 0; x < A; x++) {
            if (Math.abs(x - A / 2) > 1) {
                set(x, 1, 0, rail);
                if (x % 4 == 0) { set(x, 2, 0, rail);
                    set(x, 3, 0, b("lantern")); }
            }
        }
        // Picknickbänke in Reihen.
        for (int x = 3; x + 2 < A; x += 5) {
            // Picnic benches every 5 cells, leaving the last rows for the bar.
            for (int z = 3; z + 2 < D - 4; z += 5)
                prop(x, 1, z, "picnic_bench", 0);
        }
        // Theke an der Rückseite, Fässer dahinter.
        for (int x = 2; x < Math.min(A - 2, 9); x++) {
            set(x, 1, D - 3, b(pal.floorBlock()));
            // Barrels behind the counter at 60 percent.
            if (chance(0.6, x, 210)) set(x, 1, D - 2, b("barrel", "facing", "up"));
        }
        // Schankdach über der Theke auf Zaunpfosten.
        for (int x = 1; x < Math.min(A - 1, 10); x++)
            for (int z = D - 4; z < D; z++)
                set(x, 4, z, slab(pal.floorSlab(), false));
        // Roof posts at both ends and the middle, front and back of the roof.
        int rx0 = Math.min(A - 2, 9), rz0 = D - 4, rz1 = D - 1;
        for (int x : new int[] {1, (1 + rx0) / 2, rx0})
            for (int z : new int[] {rz0, rz1})
                for (int y = 1; y <= 3; y++) set(x, y, z, rail);
        // Grasfleck vorn an der Seite.
        for (int x = A - 4; x < A - 1; x++)
            for (int z = 2; z < 5 && z < D; z++)
                ground(x, z, b("grass_block"));
        V6Schilder.beerGarden(this);
    }

    private void checkpoint() {
        groundBox(0, 0, A - 1, D - 1, b("gravel"));
        // Sandbag walls across the lanes, leaving a gap in the middle
        for (int x = 0; x < A; x++) {
            // Gap at a 5 to 7 for the barrier; every third cell is a hesco wall.
            if (x < 5 || x > 7) {
                prop(x, 1, 1, x % 3 == 0 ? "zcraft_decorations:hesco_sandwall" : "zcraft_decorations:sandbag_2", 0);
            }
        }
        // Gate at a 5 with two poles toward side 1, filling the gap.
        barrier(5, 1, 1, 1, 2);
        // Guard booth as a small hut
        int bx = A - 6, bz = 3;
        // A 4 by 4 hollow booth three high, 6 cells from the right edge.
        for (int y = 1; y <= 3; y++) {
            for (int x = bx; x < bx + 4; x++) {
                for (int z = bz; z < bz + 4; z++) {
                    boolean wall = x == bx || x == bx + 3 || z == bz || z == bz + 3;
                    if (wall) {
                        set(x, y, z, b("spruce_planks"));
                    }
                }
            }
        }
        set(bx + 1, 2, bz, b("glass_pane"));
        set(bx + 2, 2, bz, b("glass_pane"));
        // Open door in the left wall.
        door(bx, 1, bz + 2, "spruce_door", 3, true, false);
        // Roof with one cell of overhang.
        for (int x = bx - 1; x < bx + 5; x++) {
            for (int z = bz - 1; z < bz + 5; z++) {
                set(x, 4, z, slab("spruce_slab", false));
            }
        }
        prop(bx + 1, 1, bz + 1, "zcraft_decorations:ammobox_1", 0);
        prop(bx + 2, 1, bz + 2, "zcraft_decorations:military_box_1", 0);
        prop(2, 1, 4, "discardgreenjeep_1", 1);
        prop(1, 1, D - 2, "spotlight", 0);
        for (int k = 0; k < 3; k++) {
            prop(5 + k, 1, 3 + k % 2, "trafficcone", 0);
        }
        // Barbed wire along the back row where free.
        for (int x = 0; x < A; x++) {
            if (free(x, 1, D - 1)) {
                prop(x, 1, D - 1, "zcraft_decorations:barbed_wire_1", 0);
            }
        }
        // V6Fallen adds its scene last.
        V6Fallen.fallenCheckpoint(this);
    }

    // Wreck yard: a fenced grid of abandoned vehicles with scattered tyres and drums
    private void wrecks() {
        groundBox(0, 0, A - 1, D - 1, b("gravel"));
        BlockState fence = b("iron_bars");
        // Two-high bars with a 3-cell gap in the middle.
        for (int x = 0; x < A; x++) {
            if (Math.abs(x - A / 2) > 1) {
                set(x, 1, 0, fence);
                set(x, 2, 0, fence);
            }
        }

        String[] vehicles = {"discardbluecar_1", "discardredcar_1", "discardgreencar_1", "discardwhitecar_1",
                "discardgreycar_1", "discardgreenjeep_1", "discardwhitevan_1", "discardgreypickuptruck",
                "discardpolicecar_1"};
        int slot = 0;
        // Vehicle slots four blocks apart, each with a random vehicle and rotation
        for (byte z = 3; z + 1 < D; z += 4) {
            // Slots every 4 cells from a 2 and d 3.
            for (byte x = 2; x + 1 < A; x += 4) {
                String v = vehicles[rnd(vehicles.length, x, z, 231)];
                // 80 percent of slots get a vehicle. A front-half vehicle may get a driver, passed
                // the same rotation value.
                if (chance(0.8, x, z, 230) && prop(x, 1, z, v, rnd(4, x, z, 232)) && v.endsWith("_1")
                        && chance(0.35, x, z, 237)) {
                    V6Fallen.driver(this, x, z, rnd(4, x, z, 232));
                }
                slot++;
            }
        }
        // Six random loose items; failures are ignored.
        for (int k = 0; k < 6; k++) {
            prop(rnd(A, 233, k), 1, 1 + rnd(Math.max(1, D - 1), 234, k),
                    pick(new String[]{"zcraft_decorations:luntai_1", "oildrum", "zcraft_decorations:sfz_youtong"}, 235, k),
                    rnd(4, 236, k));
        }
    }

    // Garage court: a row of garage bays on the north side and, if the plot is
    // deep enough, a second row on the south side. Each bay gets a random
    // interior or stays empty.
    private void garageCourt() {
        groundBox(0, 0, A - 1, D - 1, b("gray_concrete"));
        // Each row of bays is 8 deep.
        int depth = 8;
        int bays = Math.max(1, (A - 2) / 5);
        int x0 = (A - bays * 5 - 1) / 2;
        BlockState brick = b(pick(new String[]{"light_gray_concrete", "bricks", "stone_bricks", "gray_concrete"}, 300));

        for (int side = 0; side < 2; side++) {
            boolean south = side == 1;
            // A second row on the far side needs D of at least 22.
            if (south && D < 2 * depth + 6) {
                break;
            }
            // The near row starts at d 1, the far one 9 from the back.
            int top = south ? D - depth - 1 : 1;
            for (int bay = 0; bay < bays; bay++) {
                int bx = x0 + bay * 5, ex = bx + 5;
                // Doors face the courtyard: the near row's door is its last row, the far row's its
                // first.
                int door = south ? top : top + depth - 1;
                for (int y = 1; y <= 3; y++) {
                    for (int z = top; z < top + depth; z++) {
                        for (int x = bx; x <= ex; x++) {
                            boolean wall = x == bx || x == ex || z == top || z == top + depth - 1;
                            // The door row is open between the corners for the garage doors.
                            if (wall && !(z == door && x != bx && x != ex)) {
                                set(x, y, z, brick);
                            }
                        }
                    }
                }
                for (int x = bx; x <= ex; x++) {
                    for (int z = top; z < top + depth; z++) {
                        set(x, 4, z, slab("smooth_stone_slab", false));
                    }
                }
                boolean open = chance(0.45, 301, side, bay);
                // One colour per side, shared by every bay of a row.
                String doorColor = garageColour(309, side);
                for (int x = bx + 1; x < ex; x++) {
                    garageDoor(x, door, 3, south ? 2 : 0, open, doorColor, south ? 0 : 2);
                }

                // backZ lies next to the closed wall, frontZ next to the door, and into steps from
                // back to front.
                int backZ = south ? top + depth - 2 : top + 1;
                int frontZ = south ? top + 1 : top + depth - 2;
                int rot = south ? 0 : 2;
                int into = south ? -1 : +1; // from wall toward courtyard
                // One bay in six stays empty; otherwise one of four fittings.
                int kind = chance(1.0 / 6, 310, side, bay) ? -1 : rnd(4, 311, side, bay);
                if (kind >= 0) {
                    room(bx + 1, top + 1, ex - 1, top + depth - 2);
                }

                if (kind == 0) {
                    // Parked bay: one worn-out vehicle; if it does not fit, the bay becomes a workshop
                    if (!prop(bx + 2, 1, south ? top + 2 : top + 5,
                            pick(new String[]{"discardbluecar_2", "discardredcar_2", "discardwhitestationwagon",
                                    "discardgreypickuptruck", "discardgreencar_2", "discardblackcar_2"}, 303, side, bay), rot)) {
                        // A car that does not fit turns the bay into a workshop.
                        kind = 2;
                    }
                }
                if (kind == 1) {
                    // Storage: shelves or lockers on the back wall, boxes in front
                    prop(bx + 1, 1, backZ, "zcraft_decorations:sfz_huojia", rot);
                    prop(bx + 3, 1, backZ,
                            chance(0.5, 312, side, bay) ? "zcraft_decorations:sfz_huojia" : "lockers", rot);
                    prop(bx + 1, 1, backZ + 2 * into, "woodencrate", rot);
                    prop(bx + 2, 1, backZ + 2 * into,
                            pick(new String[]{"plasticbox", "plasticbox_2", "carton", "woodencrate"}, 313, side, bay), rot);
                    if (chance(0.5, 314, side, bay)) {
                        prop(bx + 3, 1, backZ + 3 * into, "woodenpallets", rnd(4, 315, side, bay));
                    }
                } else if (kind == 2) {
                    // Workshop: toolbox, tyre, oil drum
                    prop(bx + 1, 1, backZ, "toolbox", rot);
                    prop(bx + 3, 1, backZ, "zcraft_decorations:luntai_1", 0);
                    prop(bx + 4, 1, backZ + 2 * into, "oildrum", rnd(4, 316, side, bay));
                    if (chance(0.6, 317, side, bay)) {
                        prop(bx + 2, 1, backZ + 3 * into, "woodenpallets", rnd(4, 318, side, bay));
                    }
                    if (chance(0.5, 319, side, bay)) {
                        prop(bx + 1, 1, backZ + 2 * into, "woodencrate", rot);
                    }
                } else if (kind == 3) {
                    // Junk: a few loose items, aisle kept open
                    prop(bx + 2 + rnd(2, 320, side, bay), 1, backZ + into,
                            pick(new String[]{"woodenpallets", "zcraft_decorations:luntai_1", "trashbag", "carton"}, 321, side, bay), rnd(4, 322, side, bay));
                    prop(bx + 2 + rnd(2, 323, side, bay), 1, frontZ - into,
                            pick(new String[]{"trashbag", "oildrum", "woodenpallets", "plasticbox"}, 324, side, bay), rnd(4, 325, side, bay));
                }
                if (kind >= 0) {
                    room(null);
                }
            }
        }

        for (int k = 0; k < 4; k++) {
            // Clutter in the courtyard between the rows.
            prop(1 + rnd(A - 2, 304, k), 1,
                    depth + 2 + rnd(Math.max(1, D - 2 * depth - 4), 305, k),
                    pick(new String[]{"oildrum", "zcraft_decorations:luntai_1", "trashbag", "woodenpallets"}, 306, k),
                    rnd(4, 307, k));
        }
        decal(x0 + 1, 2, depth + 1, 0, "graffiti", 308);
    }

    // Greenhouses: glass-walled huts over farmland with planting rows
    private void greenhouses() {
        groundBox(0, 0, A - 1, D - 1, b("coarse_dirt"));
        // One greenhouse per strip along Z, all centred and of the same width
        int width = Math.min(A - 4, 13);
        // Each house is 7 deep with 3 rows between houses.
        int depth = 7;
        for (int z0 = 2; z0 + depth < D - 1; z0 += depth + 3) {
            int x0 = (A - width) / 2, x1 = x0 + width - 1, z = z0, z1 = z0 + depth - 1;
            for (int x = x0; x <= x1; x++) {
                for (int zz = z; zz <= z1; zz++) {
                    // Walls are stone bricks at level 1 and glass at 2 and 3.
                    boolean wall = x == x0 || x == x1 || zz == z || zz == z1;
                    if (wall) {
                        set(x, 1, zz, b("stone_bricks"));
                        set(x, 2, zz, b("glass"));
                        set(x, 3, zz, b("glass"));
                    } else if (zz == (z + z1) / 2) {
                        // The middle row is a gravel path.
                        ground(x, zz, b("gravel"));
                    } else {
                        ground(x, zz, b("farmland", "moisture", "7"));
                        // One crop per group of three columns.
                        String crop = pick(new String[]{"carrots", "potatoes", "beetroots", "wheat"}, x / 3, z0, 310);
                        int age = crop.equals("beetroots") ? 3 : 7;
                        set(x, 1, zz, chance(0.75, x, zz, 311) ? b(crop, "age", String.valueOf(age)) : b("short_grass"));
                    }
                    set(x, 4, zz, b("glass"));
                }
            }
            // A few openings in the roof
            for (int k = 0; k < 4; k++) {
                // Four random roof cells are opened; draws may repeat.
                clear(x0 + 1 + rnd(width - 2, z0, k, 312), 4, z + 1 + rnd(depth - 2, z0, k, 313));
            }
            // Door in the left wall on the path row; cauldron outside.
            door(x0, 1, (z + z1) / 2, "spruce_door", 3, chance(0.5, z0, 314), false);
            set(x0 - 1, 1, z, b("water_cauldron", "level", "3"));
        }
        prop(2, 1, D - 2, "zcraft_decorations:gong_zuo_tai_1", 0);
        if (free(4, 1, D - 2)) {
            set(4, 1, D - 2, b("composter", "level", "6"));
        }
        prop(A - 2, 1, D - 2, "woodencrate", 0);
    }

    // Makeshift football pitch: iron fence box, goal frames, benches
    private void kickPitch() {
        groundBox(0, 0, A - 1, D - 1, null);
        BlockState fence = b("iron_bars");
        for (int x = 0; x < A; x++) {
            for (int y = 1; y <= 2; y++) {
                set(x, y, 0, fence);
                set(x, y, D - 1, fence);
            }
        }
        for (int z = 1; z < D - 1; z++) {
            for (int y = 1; y <= 2; y++) {
                // Fence two high round the pitch, open at D / 2 on the left side.
                if (z != D / 2) {
                    set(0, y, z, fence);
                }
                set(A - 1, y, z, fence);
            }
        }
        int cx = A / 2;
        // Goal frames at d 2 and D - 3: posts at cx ± 2 and a crossbar at level 3.
        for (int[] goal : new int[][]{{2, 2}, {D - 3, 0}}) {
            for (int x = cx - 2; x <= cx + 2; x++) {
                set(x, 3, goal[0], b("iron_bars"));
            }
            set(cx - 2, 1, goal[0], b("iron_bars"));
            set(cx - 2, 2, goal[0], b("iron_bars"));
            set(cx + 2, 1, goal[0], b("iron_bars"));
            set(cx + 2, 2, goal[0], b("iron_bars"));
        }
        // Worn patches at 70 percent near the goals and the centre line.
        for (int x = cx - 3; x <= cx + 3; x++) {
            for (int z : new int[]{3, 4, D / 2, D - 4, D - 5}) {
                if (chance(0.7, x, z, 330)) {
                    ground(x, z, b("coarse_dirt"));
                }
            }
        }
        prop(1, 1, 3, "bench", 1);
        prop(1, 1, D - 4, "bench", 1);
        prop(cx + 1, 1, D / 2, "doomsday_decoration:theballofdomination", 0);
        prop(A - 2, 1, 2, "trashcan", 3);
    }

    // Rubble yard: piles of broken blocks behind an iron fence
    private void rubbleYard() {
        groundBox(0, 0, A - 1, D - 1, b("gravel"));
        // At least 4 piles, one per 70 cells.
        for (int n = 0; n < Math.max(4, A * D / 70); n++) {
            int cx = 2 + rnd(Math.max(1, A - 4), 340, n);
            int cz = 2 + rnd(Math.max(1, D - 4), 341, n);
            // Radius 1 to 3.
            int r = 1 + rnd(3, 342, n);
            String[] block = {"cobblestone", "gravel", "andesite", "cracked_stone_bricks", "bricks", "tuff"};
            for (int x = cx - r; x <= cx + r; x++) {
                for (int z = cz - r; z <= cz + r; z++) {
                    // Pyramid height: r + 1 at the centre, one less per ring; r = 2 gives 3, 2 and
                    // 1.
                    int h = r + 1 - Math.max(Math.abs(x - cx), Math.abs(z - cz));
                    for (int y = 1; y <= h; y++) {
                        // Level 1 needs an unclaimed column; above that a free cell is enough, so
                        // a pile continues up its own column.
                        if (free(x, y, z) && !used(x, z) || free(x, y, z) && y > 1) {
                            set(x, y, z, b(block[rnd(block.length, x, y, z, 343)]));
                        }
                    }
                }
            }
        }
        prop(A - 4, 1, 2, "trashcan_4", 0);
        prop(2, 1, D - 3, "zcraft_decorations:sui_shi_dui", 0);
        prop(A / 2, 1, D - 3, "zcraft_decorations:sfz_yiduizhuantou", 0);
        BlockState fence = b("iron_bars");
        for (int x = 0; x < A; x++) {
            if (Math.abs(x - A / 2) > 2) {
                for (int y = 1; y <= 2; y++) {
                    if (free(x, y, 0)) {
                        set(x, y, 0, fence);
                    }
                }
            }
        }
        drapeRubble(1, 1, A - 2, D - 2, 344);
    }

    // Measures the stack of solid full blocks in each column and lays loose
    // rubble on top, thicker next to higher neighbours.
    void drapeRubble(int x0, int z0, int x1, int z1, long salt) {
        // Without the rubble pile block nothing is draped.
        if (leisure("loose_pile", "material", "rubble", "layers", "1") == null) {
            return;
        }
        int w = x1 - x0 + 1;
        int[] height = new int[w * (z1 - z0 + 1)];
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int y = 0;
                // Height is the run of full blocks from level 1 up, capped at 8.
                while (y < 8 && solidFull(get(x, y + 1, z))) {
                    y++;
                }
                height[(z - z0) * w + (x - x0)] = y;
            }
        }
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int h = height[(z - z0) * w + (x - x0)];
                int py = h + 1;
                // The cell on top must be free; ground-level piles also need level 2 free.
                if (!free(x, py, z) || h == 0 && !free(x, 2, z)) {
                    continue;
                }
                int higher = 0, lower = 0;
                boolean heavyCorner = false;
                for (int d = 0; d < 4; d++) {
                    int nx = x + DA[d], nz = z + DD[d];
                    // Neighbours outside the area count as height 0.
                    int nh = nx < x0 || nx > x1 || nz < z0 || nz > z1 ? 0 : height[(nz - z0) * w + (nx - x0)];
                    if (nh > h) {
                        higher++;
                    } else if (nh < h) {
                        lower++;
                    }
                    // The diagonal between side d and the next side.
                    int cx = x + DA[d] + DA[(d + 1) % 4], cz = z + DD[d] + DD[(d + 1) % 4];
                    if (cx >= x0 && cx <= x1 && cz >= z0 && cz <= z1 && height[(cz - z0) * w + (cx - x0)] > h) {
                        heavyCorner = true;
                    }
                }
                int layers;
                // Two or more higher neighbours give thick piles: 4 on the ground or beside a
                // drop, else 6.
                if (higher >= 2) {
                    layers = h == 0 || lower > 0 ? 4 : 6;
                } else if (higher == 1) {
                    // One higher neighbour: 2 or 3 on the ground, 2 with two drops, else 4.
                    layers = h == 0 ? 2 + rnd(2, x, z, salt) : lower >= 2 ? 2 : 4;
                } else if (heavyCorner) {
                    // Only a higher diagonal: 1 on the ground, else 2.
                    layers = h == 0 ? 1 : 2;
                } else if (h > 0 && lower == 4) {
                    // A raised column with all four neighbours lower gets 1 or 2 layers.
                    layers = 1 + rnd(2, x, z, salt + 1); // island: just a scatter
                } else {
                    // Columns with none of these get nothing.
                    continue;
                }
                set(x, py, z, leisure("loose_pile", "material", "rubble", "layers", String.valueOf(layers)));
            }
        }
    }

    // Container yard: stacked containers in rows, a small office and a fence
    private void containers() {
        // B7Wracks may build the yard itself; then nothing more is done here.
        if (B7Wracks.container(this)) {
            return;
        }
        groundBox(0, 0, A - 1, D - 1, b("gray_concrete"));
        String[] colors = {"red", "blue", "green", "orange", "cyan", "white", "brown", "gray"};
        int row = 0;
        // Rows every 5 cells; the first row stops 7 cells earlier, leaving the corner for the
        // office.
        for (byte z = 2; z + 3 < D - 1; z += 5) {
            for (byte x = 2; x + 7 < (row == 0 ? A - 7 : A - 1); x += 9) {
                // A stack of one or two: each box stands on the one below
                int stack = 1 + rnd(2, x, z, 350);
                for (int k = 0; k < stack; k++) {
                    String body = colors[rnd(colors.length, x, z, k, 351)] + "_concrete";
                    // Each box is 3 high, so the second of a stack starts at level 4.
                    int y0 = 1 + k * 3;
                    for (int px = x; px < x + 8; px++) {
                        for (int pz = z; pz < z + 3; pz++) {
                            for (int py = y0; py < y0 + 3; py++) {
                                // Only the shell is filled; the box is hollow.
                                boolean shell = px == x || px == x + 7 || pz == z || pz == z + 2
                                        || py == y0 || py == y0 + 2;
                                if (shell) {
                                    set(px, py, pz, b(body));
                                }
                            }
                        }
                    }
                    // A door into the bottom box, open to a nook of loose cargo
                    if (k == 0 && chance(0.5, x, z, 352)) {
                        clear(x + 7, y0 + 1, z + 1);
                        clear(x + 7, y0, z + 1);
                        set(x + 7, y0, z + 1, null);
                        // Cargo stays in the single inner row.
                        room(x + 1, z + 1, x + 6, z + 1);
                        prop(x + 2, y0, z + 1, "woodencrate", 0);
                        prop(x + 4, y0, z + 1, "plasticbox", 0);
                        prop(x + 5, y0, z + 1, "carton_2", 0);
                        room(null);
                    }
                }
            }
            row++;
        }
        // Office of 4 by 3 cells, two high, in the front-right corner.
        box(A - 5, 1, A - 2, 3, 2, b("white_concrete"), slab("smooth_stone_slab", false));
        door(A - 4, 1, 1, "iron_door", 0, true, false);
        for (int k = 0; k < 5; k++) {
            prop(1 + rnd(A - 2, 353, k), 1, 1 + rnd(D - 2, 354, k),
                    pick(new String[]{"woodenpallets", "oildrum", "zcraft_decorations:sfz_zawudui",
                            "zcraft_decorations:liftcart"}, 355, k), rnd(4, 356, k));
        }

        BlockState fence = b("iron_bars");
        for (int x = 0; x < A; x++) {
            // Front bars, open at a 1 to 5 and at the office door column.
            if (Math.abs(x - 3) > 2 && x != A - 4) {
                for (int y = 1; y <= 2; y++) {
                    if (free(x, y, 0)) {
                        set(x, y, 0, fence);
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- timber yard
    private void timberYard() {
        groundBox(0, 0, A - 1, D - 1, b("coarse_dirt"));
        // log piles (6x2 footprint), partly stacked a second layer high
        for (int z = 2; z + 2 < D - 4; z += 4) {
            // Piles 6 by 2 every 8 cells along a and 4 along d; the front half gets a second layer
            // at 70 percent.
            for (int x = 2; x + 6 < A - 1; x += 8) {
                String species = pick(new String[]{"oak_log", "spruce_log", "birch_log",
                        "dark_oak_log"}, x, z, 360);
                for (int px = x; px < x + 6; px++) {
                    for (int pz = z; pz < z + 2; pz++) {
                        set(px, 1, pz, log(species, 'a'));
                        if (pz == z && chance(0.7, px, pz, 361)) set(px, 2, pz, log(species, 'a'));
                    }
                }
            }
        }
        // plank row under a slab roof, carried by stripped log posts
        int sx = 2;
        // Plank row under a three-row slab roof 4 rows from the back.
        int sz = D - 4;
        for (int x = sx; x < sx + 7 && x < A - 1; x++) {
            set(x, 1, sz, b("oak_planks"));
            set(x, 4, sz, slab("spruce_slab", false));
            set(x, 4, sz + 1, slab("spruce_slab", false));
            set(x, 4, sz - 1, slab("spruce_slab", false));
        }
        set(sx, 1, sz + 1, log("stripped_oak_log", 'y'));
        set(sx, 2, sz + 1, log("stripped_oak_log", 'y'));
        set(sx, 3, sz + 1, log("stripped_oak_log", 'y'));
        set(sx + 6, 1, sz + 1, log("stripped_oak_log", 'y'));
        set(sx + 6, 2, sz + 1, log("stripped_oak_log", 'y'));
        set(sx + 6, 3, sz + 1, log("stripped_oak_log", 'y'));
        // back posts, then stonecutter, crafting table and toolbox
        for (int y = 1; y <= 3; y++) {
            set(sx, y, sz - 1, log("stripped_oak_log", 'y'));
            // The back right post only when inside the plot.
            if (sx + 6 < A - 1) set(sx + 6, y, sz - 1, log("stripped_oak_log", 'y'));
        }
        if (free(A - 3, 1, D - 3)) set(A - 3, 1, D - 3, b("stonecutter", "facing", dir(0)));
        if (free(A - 4, 1, D - 3)) set(A - 4, 1, D - 3, b("crafting_table"));
        prop(A - 2, 1, D - 3, "toolbox", 3);
    }

    // ---------------------------------------------------------------- water point
    private void waterPoint() {
        groundBox(0, 0, A - 1, D - 1, b("gravel"));
        int cx = A / 2;
        int cz = D / 2;
        // props at the four corners, a 3x3 block of filled cauldrons in the middle
        for (int[] st : new int[][]{{-3, -2}, {3, -2}, {-3, 2}, {3, 2}}) {
            // Water tanks at the four corners.
            prop(cx + st[0], 1, cz + st[1], "zcraft_decorations:shui_xiang_1", 0);
        }
        // A 3 by 3 block of filled cauldrons.
        for (int x = cx - 1; x <= cx + 1; x++)
            for (int z = cz - 1; z <= cz + 1; z++) set(x, 1, z, b("water_cauldron", "level", "3"));
        set(cx, 2, cz, b("iron_chain", "axis", "y"));
        prop(cx - 5, 1, cz, "zcraft_decorations:sfz_zhangp", 0);
        prop(cx + 5, 1, cz, "zcraft_decorations:foodandwater", 0);
        // sandbag row along the front edge, with gaps
        for (int x = 0; x < A; x++) if (x % 3 != 1) prop(x, 1, 0, "zcraft_decorations:sandbag_1", 0);
        decal(cx, 2, cz + 3, 2, "poster", 370);
    }

    // ----------------------------------------------------------------- memorial
    private void memorial() {
        groundBox(0, 0, A - 1, D - 1, null);
        int cx = A / 2;
        int cz = D / 2;
        // gravel plaza
        for (int x = cx - 4; x <= cx + 4; x++)
            for (int z = cz - 2; z <= cz + 2; z++) ground(x, z, b("gravel"));
        // spruce plank wall with posters on every other column
        for (int x = cx - 4; x <= cx + 4; x++) {
            set(x, 1, cz + 3, b("spruce_planks"));
            set(x, 2, cz + 3, b("spruce_planks"));
            set(x, 3, cz + 3, slab("spruce_slab", false));
            // Posters on every even column, hung on the wall one row behind.
            if (x % 2 == 0) decal(x, 2, cz + 2, 0, "poster", 390, x);
        }
        // candles or flowers in front of the wall
        for (int x = cx - 3; x <= cx + 3; x++) {
            // Free cells in front get unlit candles or a flower.
            if (!free(x, 1, cz + 1)) continue;
            set(x, 1, cz + 1, chance(0.5, x, 391)
                ? b("candle", "candles", String.valueOf(1 + rnd(4, x, 392)), "lit", "false")
                : b(pick(new String[]{"poppy", "cornflower", "oxeye_daisy", "white_tulip",
                "lily_of_the_valley"}, x, 393)));
        }
        // a few markers (fence post with a trapdoor beside it)
        for (int i = 0; i < 5; i++) {
            // Five marker tries in the front part of the plot.
            int x = 2 + rnd(Math.max(1, A - 4), 394, i);
            int z = 1 + rnd(Math.max(1, cz - 4), 395, i);
            if (!free(x, 1, z) || !free(x, 2, z)) continue;
            set(x, 1, z, b("spruce_fence"));
            set(x, 2, z, b("spruce_fence"));
            if (free(x + 1, 2, z)) set(x + 1, 2, z, b("spruce_trapdoor", "facing", dir(1), "open", "true",
                    "half", "bottom"));
        }
        prop(cx - 2, 1, cz - 3, "bench", 2);
        prop(cx + 2, 1, cz - 3, "bench", 2);
    }

    // ================================================================ Spielplatz
    /** block from the b7_cities namespace; callers skip the device when this is null */
    static BlockState leisure(String path, String... props) { return V5Decor.b("b7_cities:" + path, props); }

    /** fenced (or hedged) yard with a front gate, play devices, benches, bin, lamp and poster */
    private void playground() {
        groundBox(0, 0, A - 1, D - 1, null);
        BlockState fence = chance(0.4, 600L) ? b("oak_leaves", "persistent", "true") : b(pal.fence());
        int gate = A / 2;
        for (int x = 0; x < A; x++) {
            set(x, 1, 0, Math.abs(x - gate) <= 1 ? null : fence);
            set(x, 1, D - 1, fence);
        }
        for (int z = 1; z < D - 1; z++) { set(0, 1, z, fence); set(A - 1, 1, z, fence); }
        // gravel gate path, kept clear
        for (int z = 0; z < 3; z++) {
            // The two gate columns are gravel for three rows and claimed.
            ground(gate, z, b("gravel"));
            ground(gate - 1, z, b("gravel"));
            keep(gate, z);
            keep(gate - 1, z);
        }
        // device list, larger yards get the full set
        String[] story = A * D >= 768
            ? new String[]{"swing", "slide", "carousel", "seesaw", "springs", "climb", "sandpit"}
            : new String[]{"swing", "springs", "sandpit", "seesaw", "slide"};
        // deterministic shuffle; the first device stays in place
        for (int i = story.length - 1; i > 1; i--) {
            // Shuffles only positions 1 and up, so the swing stays first.
            int j = 1 + rnd(i, 620L, i);
            String t = story[i]; story[i] = story[j]; story[j] = t;
        }
        // Layout: devices flow row by row with a random gap, optionally mirrored along x
        boolean flipped = chance(0.5, 621L);
        // Gap between devices, 2 or 3.
        int m = 2 + rnd(2, 622L);
        // Width and depth per device, in the same order as KIND.
        int[][] FP = {{5, 5}, {7, 3}, {5, 5}, {5, 3}, {5, 1}, {5, 2}, {5, 4}};
        String[] KIND = {"swing", "slide", "carousel", "seesaw", "springs", "climb", "sandpit"};
        int cx = 2, cz = 3 + rnd(2, 623L), rowH = 0;
        for (String kind : story) {
            int[] f = null;
            for (int i = 0; i < KIND.length; i++) if (KIND[i].equals(kind)) f = FP[i];
            // Wraps to the next row when the device would pass A - 2.
            if (cx + f[0] > A - 2) { cx = 2; cz += rowH + m; rowH = 0; }
            // Stops once a device would pass D - 2.
            if (cz + f[1] > D - 2) break;
            // Flipped layouts mirror the a position; the cursor moves only after a device was
            // built.
            if (device(kind, flipped ? (A - cx - f[0]) : cx, cz)) { cx += f[0] + m; rowH = Math.max(rowH, f[1]); }
        }
        // benches alternating between the side fences, plus a bin
        for (int z = 3; z < D - 2; z += 9) {
            // Benches every 9 rows, alternating: row 3 left, row 12 right.
            if ((z / 9) % 2 == 0) prop(1, 1, z, "bench", 1); else prop(A - 2, 1, z, "bench", 3);
        }
        prop(gate + 2, 1, 1, "trashcan", 0);
        // street lamp beside the gate
        BlockState[] col = V5Decor.lampColumn("parkstreetlights", dir(2));
        // Lamp column stacked from level 1 when the cell is free.
        if (col != null && free(gate - 3, 1, 1)) for (int y = 0; y < col.length; y++) set(gate - 3, 1 + y, 1, col[y]);
        poster(gate + 3, 2, 1, 2, -1, 601);
    }

    /** lay one playground device with its footprint; returns false if the device block is missing */
    private boolean device(String kind, int x0, int z0) {
        // One colour per device position.
        String col = pick(new String[]{"red", "yellow", "blue", "green"}, x0, z0, 610L);
        switch (kind) {
            case "swing" -> {
                BlockState seat = leisure("swing_seat", "facing", dir(2));
                if (seat == null) return false;
                // Posts and beam on the middle row of the 5 by 5 sand square.
                int z = z0 + 2;
                for (int x = x0; x < x0 + 5; x++) for (int zz = z0; zz < z0 + 5; zz++) ground(x, zz, b("sand"));
                for (int x = x0; x < x0 + 5; x++) for (int zz = z0; zz < z0 + 5; zz++) keep(x, zz);
                // two posts and a crossbeam, seats hanging below
                for (int y = 1; y <= 4; y++) { set(x0, y, z, log("stripped_spruce_log", 'y')); set(x0 + 4, y, z, log("stripped_spruce_log", 'y')); }
                for (int x = x0 + 1; x < x0 + 4; x++) set(x, 4, z, log("stripped_spruce_log", 'a'));
                set(x0 + 1, 1, z, seat);
                set(x0 + 3, 1, z, seat);
                return true;
            }
            case "slide" -> {
                BlockState hide = leisure("slide_chute", "facing", dir(1), "part", "top", "color", col);
                if (hide == null) return false;
                int z = z0 + 1;
                // The platform column, with the ladder on its low-a side.
                int px = x0 + 1; // platform column
                for (int x = x0; x < x0 + 7; x++) for (int zz = z0; zz < z0 + 3; zz++) { ground(x, zz, b("sand")); keep(x, zz); }
                set(px, 1, z, b("spruce_planks"));
                set(px,2,  z, b("spruce_planks"));
                set(px, 3, z, b("spruce_planks"));
                for (int y = 1; y <= 3; y++) set(px - 1, y, z, b("ladder", "facing", dir(3)));
                // tall guard posts beside the platform, then the chute going down
                for (int y = 1; y <= 4; y++) { set(px, y, z - 1, b(pal.fence())); set(px, y, z + 1, b(pal.fence())); }
                set(px + 1, 3, z, hide);
                set(px + 2, 2, z, leisure("slide_chute", "facing", dir(1), "part", "middle", "color", col));
                set(px + 3, 1, z, leisure("slide_chute", "facing", dir(1), "part", "bottom", "color", col));
                set(px + 4, 1, z, leisure("slide_chute", "facing", dir(1), "part", "end", "color", col));
                return true;
            }
            case "carousel" -> {
                BlockState a = leisure("carousel", "facing", dir(0));
                if (a == null) return false;
                for (int x = x0; x < x0 + 5; x++) for (int z = z0; z < z0 + 5; z++) {
                    ground(x, z, b((Math.abs(x - x0 - 2) + Math.abs(z - z0 - 2) <= 3) ? "smooth_stone" : "gravel"));
                    keep(x, z);
                }
                set(x0 + 2, 1, z0 + 2, a);
                return true;
            }
            case "seesaw" -> {
                BlockState s = leisure("seesaw", "facing", dir(1));
                if (s == null) return false;
                // Sand only on the middle row; all three rows are claimed.
                for (int x = x0; x < x0 + 5; x++) for (int z = z0; z < z0 + 3; z++) { if (z == z0 + 1) ground(x, z, b("sand")); keep(x, z); }
                set(x0 + 2, 1, z0 + 1, s);
                return true;
            }
            case "springs" -> {
                String[] variants = {"horse", "duck", "motorbike"};
                boolean any = false;
                for (int i = 0; i < 3; i++) {
                    BlockState r = leisure("spring_rider", "facing", dir(0), "variant", variants[rnd(3, x0, i, 611L)]);
                    // A missing rider variant ends the device with false.
                    if (r == null) return false;
                    set(x0 + i * 2, 1, z0, r);
                    ground(x0 + i * 2, z0, b("sand"));
                    any = true;
                }
                return any;
            }
            case "climb" -> {
                BlockState net = leisure("climbing_net", "facing", dir(0));
                if (net == null) return false;
                for (int y = 1; y <= 4; y++) { set(x0, y, z0 + 1, log("stripped_spruce_log", 'y')); set(x0 + 4, y, z0 + 1, log("stripped_spruce_log", 'y')); }
                for (int x = x0 + 1; x < x0 + 4; x++) {
                    for (int y = 1; y <= 3; y++) set(x, y, z0 + 1, net);
                    set(x, 4, z0 + 1, log("stripped_spruce_log", 'a'));
                }
                for (int x = x0; x < x0 + 5; x++) for (int z = z0; z < z0 + 2; z++) { ground(x, z, b("sand")); keep(x, z); }
                return true;
            }
            default -> {
                // sandpit: slab framed sand pit with a teddy and a bucket
                for (int x = x0; x < x0 + 5; x++) for (int z = z0; z < z0 + 4; z++) {
                    // Slab border around a 5 by 4 sand pit.
                    boolean border = x == x0 || x == x0 + 4 || z == z0 || z == z0 + 3;
                    ground(x, z, b("sand"));
                    if (border) set(x, 1, z, slab("spruce_slab", false));
                    keep(x, z);
                }
                prop(x0 + 2, 1, z0 + 1, "teddybear", rnd(4, x0, 612));
                prop(x0 + 1, 1, z0 + 2, "bucket", 0);
                return true;
            }
        }
    }

    // ── 烧烤摊 / 露营地 ──
    private void grillPlace() {
        groundBox(0, 0, A - 1, D - 1, null);
        // Pavilion width 9 to 11, never more than A - 6.
        int ca = Math.min(A - 6, 9 + rnd(3, 630));
        int cb = 6;                                   // 凉亭进深
        // 0 places it left, 2 right, 1 centred.
        int l = rnd(3, 631);
        int l0 = l == 0 ? 2 : (l == 2 ? A - ca - 2 : (A - ca) / 2);
        // The pavilion rows run from D - 8 to D - 3.
        int l1 = l0 + ca - 1, b1 = D - cb - 2, b2 = D - 3;
        // 碎石小径：从场地前沿沿凉亭中轴铺设
        int inX = Math.max(1, Math.min(A - 3, (l0 + l1) / 2));
        // Two gravel columns from the front edge to just before the pavilion, claimed.
        for (int z = 0; z < D - cb - 3; z++) {
            ground(inX, z, b("gravel")); ground(inX + 1, z, b("gravel")); keep(inX, z); keep(inX + 1, z);
        }
        // 凉亭（木板地台 + 立柱 + 后墙 + 前梁）
        groundBox(l0, b1, l1, b2, b("spruce_planks"));
        String logName = "stripped_spruce_log";
        // Posts at the four corners and at mid-width front and back.
        for (int[] p : new int[][]{{l0, b1}, {l1, b1}, {l0, b2}, {l1, b2}, {(l0 + l1) / 2, b1}, {(l0 + l1) / 2, b2}})
            for (int h = 1; h <= 4; h++) set(p[0], h, p[1], log(logName, 'y'));
        for (int x = l0; x <= l1; x++) {                       // 后墙板
            set(x, 4, b2, b("spruce_planks")); set(x, 3, b2, b("spruce_planks")); set(x, 2, b2, b("spruce_planks"));
        }
        for (int x = l0 + 1; x < l1; x++) {
            if (x == (l0 + l1) / 2) continue;
            set(x, 4, b1, log(logName, 'a'));                  // 前梁
        }
        // —— 屋顶：前后坡对称，两坡相交处补半砖 ——
        for (int o = 0; o <= (cb + 1) / 2; o++) {
            // Two slopes rise one level per row from one cell outside each side; where they meet,
            // a slab caps the ridge.
            for (int x = l0 - 1; x <= l1 + 1; x++) {
                if (b1 - 1 + o <= b2 + 1 - o) {
                    set(x, 4 + o, b1 - 1 + o, stairs("spruce_stairs", 2, false));   // 前坡
                    set(x, 4 + o, b2 + 1 - o, stairs("spruce_stairs", 0, false));   // 后坡
                }
                if (b1 - 1 + o == b2 + 1 - o) set(x, 4 + o, b1 - 1 + o, slab("spruce_slab", false));
            }
        }
        // 凉亭内野餐长椅
        room(l0 + 1, b1 + 1, l1 - 1, b2 - 1);
        {
            // A second bench only on pavilions 10 or wider.
            prop(l0 + 2, 1, b1 + 2, "picnic_bench", 1);
            if (ca >= 10) prop(l1 - 2, 1, b1 + 2, "picnic_bench", 1);
        }
        room(null);
        int cx = (l0 + l1) / 2;
        set(cx, 1, b2 - 1, b("bricks"));                              // 围炉
        set(cx, 2, b2 - 1, b("campfire", "lit", "false", "facing", dir(0)));
        set(cx - 1, 1, b2 - 1, b("smoker", "facing", dir(0), "lit", "false"));
        set(cx + 1, 1, b2 - 1, b("bricks"));
        set(cx + 1, 2, b2 - 1, b("brick_slab", "type", "bottom"));
        set(cx, 3, b2 - 1, b("bricks"));
        // Finds the first filled cell above level 2 at this spot and hangs the lantern just under
        // it.
        for (int y = 2; y < 29; y++) {                               // 灯笼：向上找到第一处实心方块，挂在其下
            BlockState up = get(cx, y + 1, b1 + 2);
            if (up == null || up == AIR) continue;   // 上方仍为空：继续往上
            if (free(cx, y, b1 + 2)) set(cx, y, b1 + 2, b("lantern", "hanging", "true"));
            break;
        }
        // —— 露营地：营火 + 石圈 + 座椅 + 烤架 + 长椅 ——
        {
            // Fire centre near the middle, shifted by (A - 20) / 4 on wide plots: A = 28 with a
            // roll of 2 gives 14 + 2 = 16. Never nearer than row 5.
            int fx = A / 2 + (rnd(3, 632) - 1) * Math.max(0, (A - 20) / 4), fz = Math.max(5, b1 - 5);   // 火堆位置
            for (int x = fx - 3; x <= fx + 3; x++) for (int z = fz - 3; z <= fz + 3; z++) {
                // Gravel within 2.4 cells, a cobblestone ring to 3.2.
                double d = Math.hypot(x - fx, z - fz);
                if (d <= 3.2) ground(x, z, b(d > 2.4 ? "cobblestone" : "gravel"));
            }
            set(fx, 1, fz, b("campfire", "lit", "false", "facing", dir(0)));
            for (int[] n : new int[][]{{-1, 0}, {1, 0}, {0, -1}, {0, 1}}) set(fx + n[0], 1, fz + n[1], slab("cobblestone_slab", false));
            // 木墩（log_seat）与露营椅交替；缺则用剥皮原木
            int[][] seats = {{-3, 0, 1}, {3, 0, 3}, {0, 3, 0}, {-2, 2, 0}, {2, 2, 0}};
            // Log seats and camping chairs alternate; a missing block is replaced by a lying
            // stripped log.
            for (int s = 0; s < seats.length; s++) {
                int[] sp = seats[s];
                BlockState chair = leisure(s % 2 == 0 ? "log_seat" : "camping_chair", "facing", dir(sp[2]));
                set(fx + sp[0], 1, fz + sp[1], chair != null ? chair : log("stripped_oak_log", sp[0] == 0 ? 'a' : 'd'));
            }
            BlockState grill = leisure("bbq_grill", "facing", dir(0), "lit", "false", "signal_fire", "false", "waterlogged", "false");
            if (grill != null) set(fx + 3, 1, fz - 2, grill);
            else prop(fx + 3, 1, fz - 2, "grill", 3);
            // 烧烤架：营火另一侧
            prop(fx - 3, 1, fz - 2, "zcraft_decorations:sfz_shaokaojia", 1);
            // 场地角落野餐长椅，最多 3 处
            int camps = 0;
            // Up to three of the four corners get a bench.
            for (int[] pp : new int[][]{{3, 3}, {A - 4, 3}, {3, b1 - 3}, {A - 4, b1 - 3}})
                if (camps < 3 && prop(pp[0], 1, pp[1], "picnic_bench", rnd(2, pp[0], pp[1], 240) == 0 ? 0 : 1)) camps++;
            // 凉亭较宽一侧：原木堆 + 水炼药锅
            int side = l0 < A - l1 - 1 ? 1 : 0, pathZ = D - 4;
            int shx = side == 0 ? 1 : A - 4;
            // The pile is built only where it clears the pavilion by a cell.
            boolean shOk = side == 0 ? shx + 2 < l0 - 1 : shx > l1 + 1;
            for (int x = shx; shOk && x < shx + 3; x++) {          // 原木堆
                set(x, 1, pathZ, log("oak_log", 'a')); set(x, 2, pathZ, log("oak_log", 'a')); set(x, 3, pathZ, slab("spruce_slab", false));
            }
            int bx = side != 0 ? shx - 1 : shx + 3;                // 原木堆旁的水炼药锅
            if (shOk && (side != 0 ? bx > l1 + 1 : bx < l0 - 1) && free(bx, 1, pathZ)) set(bx, 1, pathZ, b("water_cauldron", "level", "3"));
            // 垃圾桶
            prop(A - 2, 1, 1, "trashcan", 0);
            prop(A - 3, 1, 1, "zcraft_decorations:sfz_lajitong", 0);
            // 灯柱（场地角 2 根）
            for (int[] pp : new int[][]{{1, 1}, {A - 2, b1 - 1}})
                if (free(pp[0], 1, pp[1])) { set(pp[0], 1, pp[1], b(pal.fence())); set(pp[0], 2, pp[1], b(pal.fence())); set(pp[0], 3, pp[1], b("lantern")); }
            // 两侧树篱（持久叶）
            for (int z = 2; z < D - 1; z++) {
                if (free(0, 1, z) && !used(0, z)) set(0, 1, z, b("oak_leaves", "persistent", "true"));
                if (free(A - 1, 1, z) && !used(A - 1, z)) set(A - 1, 1, z, b("oak_leaves", "persistent", "true"));
            }
            // 凉亭侧面涂鸦
            decal(l0 - 1, 2, b2, 3, "graffiti", 241);
        }
    }

    boolean canvasTent(int x, int z, String col) {
        // The tent needs an unclaimed 5 by 5 square inside the plot.
        int len = 4;   // 简易帆布帐篷（占地 5×5，须全部在界内且未占用）
        for (int X = x; X < x + 5; X++) for (int Z = z; Z < z + len + 1; Z++) if (used(X, Z) || !in(X, Z)) return false;
        // Tents in the back half face one way, those in the front half the other.
        boolean south = z > D / 2;                 // 按所在半场决定帐篷朝向
        int ridge = south ? 0 : 2, lowFace = (ridge + 2) % 4;
        String tk = "b7_cities:tent_canvas_" + col;
        // Each row: outer stairs at level 1, inner at level 2, a slab on top.
        for (int t = 0; t < len; t++) {
            int Z = south ? z + t : z + len - 1 - t;
            set(x, 1, Z, b(tk + "_stairs", "facing", dir(1), "half", "bottom", "shape", "straight"));               // 外沿
            set(x + 1, 2, Z, b(tk + "_stairs", "facing", dir(1), "half", "bottom", "shape", "straight"));
            set(x + 3, 2, Z, b(tk + "_stairs", "facing", dir(3), "half", "bottom", "shape", "straight"));
            set(x + 4, 1, Z, b(tk + "_stairs", "facing", dir(3), "half", "bottom", "shape", "straight"));             // 外沿
            set(x + 2, 3, Z, b(tk + "_slab", "type", "bottom"));
            keep(x + 1, Z); keep(x + 2, Z); keep(x + 3, Z);
            ground(x + 1, Z, b("coarse_dirt")); ground(x + 2, Z, b("coarse_dirt")); ground(x + 3, Z, b("coarse_dirt"));
        }
        int rz = south ? z + len - 1 : z;
        set(x + 1, 1, rz, b(tk)); set(x + 2, 1, rz, b(tk)); set(x + 2, 2, rz, b(tk)); set(x + 3, 1, rz, b(tk));        // 帐篷后墙
        for (int bx : new int[]{1, 3}) {           // 两个睡袋，头端靠后墙
            String bc = "b7_cities:sleeping_bag_" + pick(new String[]{"green", "blue", "orange", "olive"}, x, bx, 253);
            // Foot two rows in from the back wall, head one row.
            int fz = south ? rz - 2 : rz + 2, hz = south ? rz - 1 : rz + 1;
            set(x + bx, 1, fz, b(bc, "facing", dir(lowFace), "part", "foot", "occupied", "false"));
            set(x + bx, 1, hz, b(bc, "facing", dir(lowFace), "part", "head", "occupied", "false"));
        }
        return true;
    }

    /** 按群系角色与种子选出的一套建材。 */
    record Pal(String wall, String wall2, String base, String trim, String trimStair,
               String roofStair, String roofSlab, String roofFull, String floorBlock, String floorSlab,
               String door, String trapdoor, String frame, String pane, String fence,
               boolean timber, String flat) {
        static Pal of(DtcBiomeRole role, long seed) {
            // k in 0 to 996 from the seed bits. Wall, roof, wood and trim read different divisions
            // of it, so they vary separately.
            int k = Math.floorMod(seed >>> 17, 997);
            String r = role == null ? "PINE_FOREST" : role.name();
            // 墙色组（按群系挑选，k 定调）
            String[][] walls = switch (r) {
                case "DESERT" -> new String[][]{{"smooth_sandstone", "cut_sandstone"}, {"sandstone", "smooth_sandstone"},
                        {"white_terracotta", "terracotta"}, {"mud_bricks", "packed_mud"}, {"orange_terracotta", "terracotta"},
                        {"yellow_terracotta", "white_terracotta"}, {"smooth_red_sandstone", "cut_red_sandstone"}};
                case "SNOW" -> new String[][]{{"spruce_planks", "stripped_spruce_log"}, {"stone_bricks", "polished_andesite"},
                        {"white_concrete", "light_gray_concrete"}, {"bricks", "stone_bricks"}, {"calcite", "polished_diorite"},
                        {"dark_oak_planks", "stripped_dark_oak_log"}, {"light_blue_terracotta", "white_terracotta"}};
                case "BURNT_FOREST" -> new String[][]{{"bricks", "polished_blackstone_bricks"}, {"stone_bricks", "cracked_stone_bricks"},
                        {"dark_oak_planks", "stripped_dark_oak_log"}, {"light_gray_terracotta", "gray_terracotta"},
                        {"mud_bricks", "polished_blackstone"}, {"white_terracotta", "brown_terracotta"}, {"tuff_bricks", "polished_tuff"}};
                case "RADIOACTIVE_WASTELAND" -> new String[][]{{"gray_concrete", "light_gray_concrete"}, {"cyan_terracotta", "light_gray_terracotta"},
                        {"bricks", "stone_bricks"}, {"exposed_cut_copper", "weathered_cut_copper"}, {"light_gray_concrete", "polished_andesite"},
                        {"tuff_bricks", "polished_tuff"}, {"white_terracotta", "gray_terracotta"}};
                default -> new String[][]{{"white_terracotta", "stripped_oak_log"}, {"bricks", "stone_bricks"},
                        {"calcite", "stripped_spruce_log"}, {"stone_bricks", "polished_andesite"}, {"yellow_terracotta", "white_terracotta"},
                        {"light_gray_terracotta", "stripped_dark_oak_log"}, {"spruce_planks", "stripped_spruce_log"},
                        {"pink_terracotta", "white_terracotta"}, {"light_blue_terracotta", "white_terracotta"}, {"orange_terracotta", "white_terracotta"}};
            };
            // The wall pair is picked by k modulo the role's list length.
            String[] wc = walls[k % walls.length];
            // 屋顶套件（半砖、楼梯、整块）
            String[][] roofs = switch (r) {
                case "DESERT" -> new String[][]{{"cut_sandstone_slab", "smooth_sandstone_stairs", "smooth_sandstone"},
                        {"red_sandstone_slab", "red_sandstone_stairs", "red_sandstone"}};
                case "SNOW" -> new String[][]{{"spruce_slab", "spruce_stairs", "spruce_planks"},
                        {"deepslate_tile_slab", "deepslate_tile_stairs", "deepslate_tiles"},
                        {"dark_oak_slab", "dark_oak_stairs", "dark_oak_planks"}};
                case "BURNT_FOREST" -> new String[][]{{"deepslate_tile_slab", "deepslate_tile_stairs", "deepslate_tiles"},
                        {"blackstone_slab", "blackstone_stairs", "blackstone"}, {"dark_oak_slab", "dark_oak_stairs", "dark_oak_planks"}};
                case "RADIOACTIVE_WASTELAND" -> new String[][]{{"cut_copper_slab", "weathered_cut_copper_stairs", "weathered_cut_copper"},
                        {"deepslate_tile_slab", "deepslate_tile_stairs", "deepslate_tiles"}, {"stone_brick_slab", "stone_brick_stairs", "stone_bricks"}};
                default -> new String[][]{{"stone_brick_slab", "stone_brick_stairs", "stone_bricks"},
                        {"deepslate_tile_slab", "deepslate_tile_stairs", "deepslate_tiles"}, {"dark_oak_slab", "dark_oak_stairs", "dark_oak_planks"},
                        {"spruce_slab", "spruce_stairs", "spruce_planks"}, {"blackstone_slab", "blackstone_stairs", "blackstone"}};
            };
            String[] rf = roofs[(k / 7) % roofs.length];
            // 木作组（木板、半砖、门、活板门、栅栏）
            String[][] dwfs = {{"spruce_planks", "spruce_slab", "spruce_door", "spruce_trapdoor", "spruce_fence"},
                    {"oak_planks", "oak_slab", "oak_door", "oak_trapdoor", "oak_fence"},
                    {"dark_oak_planks", "dark_oak_slab", "dark_oak_door", "dark_oak_trapdoor", "dark_oak_fence"},
                    {"birch_planks", "birch_slab", "birch_door", "birch_trapdoor", "birch_fence"},
                    {"jungle_planks", "jungle_slab", "jungle_door", "jungle_trapdoor", "jungle_fence"}};
            String[] dwf = dwfs[(k / 3) % dwfs.length];
            // 腰线（整块 + 楼梯；沙漠固定用砂岩组，其余只在前 5 组中选）
            String[][] trims = {{"stone_bricks", "stone_brick_stairs"}, {"polished_andesite", "polished_andesite_stairs"},
                    {"smooth_stone", "stone_stairs"}, {"polished_diorite", "polished_diorite_stairs"},
                    {"polished_deepslate", "polished_deepslate_stairs"}, {"cut_sandstone", "sandstone_stairs"}};
            // Deserts always use the sandstone trim; other roles pick among the first five.
            String[] tr = r.equals("DESERT") ? trims[5] : trims[(k / 11) % 5];
            String fl = switch (r) {
                case "DESERT" -> "sandstone";
                case "BURNT_FOREST" -> "polished_blackstone_bricks";
                case "RADIOACTIVE_WASTELAND" -> "polished_andesite";
                default -> (k % 3 == 0) ? "cobblestone" : (k % 3 == 1) ? "stone_bricks" : "andesite";
            };
            // Timber framing when the second wall material is a stripped log and the main wall is
            // not planks.
            boolean timber = wc[1].startsWith("stripped_") && !wc[0].endsWith("planks");
            // Tinted panes when k is a multiple of 5.
            String pane = (k % 5 == 0) ? "light_gray_stained_glass_pane" : "glass_pane";
            String flat = r.equals("DESERT") ? "smooth_sandstone_slab" : "smooth_stone_slab";
            // The wood set fills floorBlock, floorSlab, door, trapdoor and fence; the floor stone
            // goes to base, and the second wall material also serves as frame.
            return new Pal(wc[0], wc[1], fl, tr[0], tr[1], rf[1], rf[0], rf[2],
                    dwf[0], dwf[1], dwf[2], dwf[3], wc[1], pane, dwf[4], timber, flat);
        }
    }

}
