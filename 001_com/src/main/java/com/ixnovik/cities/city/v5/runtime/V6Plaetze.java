package com.ixnovik.cities.city.v5.runtime;

/**
 * Holds fixed name tables and constants for placement, all static.
 */
final class V6Plaetze {

    // Facing names with their matching x/z unit offsets, index by index.
    private static final String[] F = {"north", "east", "south", "west"};
    /**
     * Index i pairs with F[i] and DZ[i]; reordering one array without the others turns that
     * facing's step the wrong way.
     */
    private static final int[] DX = {0, 1, 0, -1};
    /**
     * Negative z is north and positive z is south, so south steps {0, +1}.
     */
    private static final int[] DZ = {-1, 0, 1, 0};

    /**
     * Namespace prefix joined onto names below; entries without it stay bare, and one LYING entry
     * carries its own different prefix.
     */
    private static final String Z = "zcraft_decorations:";

    // Benches.
    private static final String[] BENCHES = {
        "parkbenches", Z + "mu_deng_zi", Z + "shi_deng_zi",
        "bench"
    };
    /**
     * Equals the BENCHES count, 4 here, so it follows any entry added there.
     */
    private static final int STAIRS = V6Plaetze.BENCHES.length;

    // Trash bins.
    private static final String[] BINS = {
                    "trashcan",
                    "trashcan_2",
                    "trashcan_3",
                    "indoorgarbagebin",
                    Z + "sfz_lajitong"
            };

    // Number of street lamp styles.
    private static final int LAMP_STYLES = 4;

    // Wood families for fences.
    private static final String[] WOODS = {"spruce", "dark_oak", "oak",
            "birch"};

    // Wall-post materials.
    private static final String[] POSTS = {
            "polished_blackstone_wall", "stone_brick_wall", "andesite_wall",
            "cobblestone_wall", "deepslate_brick_wall"
    };

    private static final String[] CHAIRS = {
            "plasticchair", "foldingchair", "chair", Z + "sfz_dengzi",
            Z + "sfz_hongsedengzi"
    };

    private static final String[] TABLES = {"tabletop", "table"};

    // Shade structures: parasols and awnings.
    private static final String[] PARASOLS = {"parasol_1", "parasol_2", "parasol_3", "parasol_4", "parasol_5", "parasol_6", "parasol_7"};
    private static final String[] AWNINGS = {"shed_1", "shed_2", "shed_3", "shed_4", "shed_5", "shed_6", "shed_7"};

    private static final String[] CRATES = {"woodencrate", Z + "sfz_mutouxiangzi", Z + "sfz_zhuangmanshuilanzi", Z + "sfz_lanzi"};
    private static final String[] FLOWERS = {"poppy", "dandelion", "cornflower", "azure_bluet", "oxeye_daisy", "allium", "red_tulip", "white_tulip", "lily_of_the_valley", "orange_tulip"};

    // Litter.
    private static final String[] BAGS = {"trashbag", "trashbag_2", "trashbag_3", Z + "sfz_lajidai"};
    private static final String[] PAPER = {"wastepaper_1", "wastepaper_2", "newspaper", "newspaper_2", Z + "sfz_sanluodebaozhi", Z + "sfz_laji_3", Z + "sfz_laji_4", Z + "sfz_laji_5", Z + "sfz_laji"};

    private static final String[] CANS = {"ziptopcan", "bottle", "cup", Z + "sfz_shuipinglaji"};
    private static final String[] CARDBOARD = {Z + "sfz_laji_6", Z + "sfz_laji_7", Z + "sfz_laji_8", Z + "sfz_zhixiang"};

    private static final double NEAR = 8.0;
    private static final int NEIGHBOURS = 96;

    // Lying bodies and blood patches.
    private static final String[] LYING = {
            "remains_2", "remains_3", "remains_5", "remains_9", "remains_22",
            "remains_33", "remains_55", "remains_99", "remains_222", "remains_333",
            "remains_555", "remains_999",
            Z + "sfz_siren_1", Z + "sfz_siren_2",
            Z + "sfz_siren_8", Z + "sfz_siren_9",
            "horror_element_mod:rotten_body"
    };
    private static final String[] BLOOD = {
            "blood", "blood_4", "blood_5", "blood_6",
            Z + "sfz_dishangxueye", Z + "sfz_dishangxueye_2"
    };

    private static final String[] LUGGAGE = {
            "luggage", "redluggage", "blueluggage", "greenluggage",
            "greyluggage", "khakiluggage", "blackluggage"
    };
    /**
     * The first two entries also appear in CRATES.
     */
    private static final String[] GOODS = {
            Z + "sfz_lanzi", Z + "sfz_zhuangmanshuilanzi",
            "plasticbox", "plasticbox_2", "plasticbox_3", "plasticbox_4",
            "jar", Z + "sfz_sanluodeshiwu", "teapot", "glassware"
    };

    /**
     * Same two names as TABLES in reverse order, so the same index picks a different name from
     * each array.
     */
    private static final String[] CAFE_TABLES = {"table", "tabletop"};

    private static final String[] MORE_BENCHES = {Z + "sfz_publicseats_1", "subwayseats", Z + "sfz_publicseats"};
}
