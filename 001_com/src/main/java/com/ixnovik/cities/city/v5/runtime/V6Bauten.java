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

/**
 * Static tables here are shared by every instance: building kinds, prop model bounds, mural motifs
 * and laundry names. The other fields are per-instance state. PROPS bounds may run outside 0 to
 * 16, so a prop can reach past its own block. The bathtub spans 0 to 32 on z, two blocks, and the
 * picnic bench spans -16 to 32 on both x and z, three blocks each way. Map.ofEntries throws at
 * class initialization on a duplicate id. The map it builds throws NullPointerException on
 * get(null) instead of returning null.
 */
final class V6Bauten {

    /**
     * Across MURALS, w runs from 1 to 4 and h from 1 to 2.
     */
    record Motif(String id, int w, int h) {}

    record Out(int a, int d, int y, BlockState state) {}

    /**
     * Set.of makes this immutable. A duplicate name throws at class initialization, and
     * contains(null) throws NullPointerException rather than returning false.
     */
    static final Set<String> KINDS = Set.of("altbau", "stadthaus", "wohnhaus", "siedlungshaus", "kiosk", "imbiss",
            "garagen", "werkstatt", "tankstelle", "trafo", "laube", "ruine", "bauluecke", "hinterhof",
            "biergarten", "notlager", "checkpoint", "autowracks", "grillplatz", "zeltplatz", "garagenhof",
            "gewaechshaus", "huehnerhof", "bolzplatz", "schuttplatz", "containerlager", "holzlager",
            "wasserstelle", "wagenburg", "gedenkstaette", "bauernhof", "spielplatz", "baustelle");
    static final int H = 30;
    /**
     * These values index DA, DD and dirs. They must stay 0 to 3 and keep this order, or the & 3
     * wraparound on direction indices no longer lands on the right side.
     */
    static final int FRONT = 0, RIGHT = 1, BACK = 2, LEFT = 3;
    /**
     * Offsets per direction index, read together with DD. FRONT steps d by -1, RIGHT steps a by
     * +1, BACK steps d by +1 and LEFT steps a by -1. Entries two indices apart are exact
     * negatives, so (i + 2) & 3 gives the opposite side. (i + 1) & 3 gives the next entry in
     * FRONT, RIGHT, BACK, LEFT order.
     */
    static final int[] DA = {0, 1, 0, -1};
    /**
     * Must stay aligned with DA entry for entry. Reordering one array alone changes which side
     * each direction constant names. It also breaks the rule that indices two apart are opposites.
     */
    static final int[] DD = {-1, 0, 1, 0};
    static final int YLO = -6;
    /**
     * Air's default state, read once when the class initializes.
     */
    static final BlockState AIR = Blocks.AIR.defaultBlockState();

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
     * Static and concurrent, so entries from every instance and thread land in one map, kept
     * sorted by key. ConcurrentSkipListMap rejects a null key with NullPointerException.
     */
    static final Map<String, Integer> FAILS = new ConcurrentSkipListMap<>();
    private final V5Decor dec;
    private final V6Decor.Frame fr;
    private final V5TownPlan.Filler filler;
    /**
     * Final, so both stay fixed for the life of the instance.
     */
    final int A, D;
    private final long seed;
    private final BlockState[] cell;
    private final BlockState[] floor;
    private final boolean[] used;
    private final boolean[] wild;
    private final byte[] tag;
    /**
     * The tag codes are nonzero because a newly allocated byte array holds 0 in every slot. That
     * leaves 0 to mean an entry with no tag. A new code must avoid 0 and the existing values.
     */
    static final byte DOOR = 1, LADDER = 2, STEP = 3;
    /**
     * One slot per direction index, the same length as DA and DD.
     */
    private final String[] dirs = new String[4];
    private final String axisA, axisD;
    private final Pal pal;
    private int salt;
    /**
     * Holds boxed Integer values. remove(int) on this list removes by position, not by value;
     * removing a value needs remove(Integer.valueOf(x)).
     */
    private final List<Integer> ways = new ArrayList<>();      // Gangfläche
    private BlockState wayStone;
    private int[] room;
    /**
     * Static cache shared by all instances and safe for concurrent access. ConcurrentHashMap
     * rejects null keys and null values, so neither a null BlockState nor a null array can be
     * stored.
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
     * BitSet grows on demand, so no capacity is fixed here. Bits never set read as false.
     */
    private final BitSet reserved = new BitSet();

    private final List<List<Out>> outside = new ArrayList<>();

    /**
     * Sizes run from 1 by 1 (smiley) up to 4 by 2. Several ids share a size, so a size alone does
     * not identify a motif.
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

    private static final String[] LAUNDRY = {"shirt", "trousers", "towel", "sheet", "socks"};

}
