/*
 * Picks a matching set of block names for one house from biome-specific material families,
 * deterministically from the plot location and a per-house seed. A caller first registers the plot
 * with grundstueck, which hashes the biome and the 48-block cell containing the plot centre into a
 * per-thread base value and also stores the house type. waehle then reads that base and chooses a
 * family, preferring families that list the house type; roof, cornice and plinth come from the
 * base, while the wall row and the wood and glass choices come from the house seed. fertig clears
 * the per-thread state, which otherwise stays in effect for later calls on the same thread.
 */
package de.calsator.stadtbild.haus;

import java.util.ArrayList;
import java.util.Map;

/**
 * Biome-gebundene Materialfamilien für Gebäude.
 *
 * <p>Dieselbe Familie gilt für WÄNDE, SOCKEL, DACH und GESIMSE – je Biom gibt
 * es 3–4 Familien (harmonisch UND abwechslungsreich). Jede Materialfamilie
 * nennt die Hausarten, zu denen sie passt ({@link Familie#arten}), sodass
 * Stadtviertel nicht beliebig aus Typhäusern gewürfelt wirken.
 *
 * <p><b>Abwechslung:</b> Jedes Haus bekommt leicht abweichende, Seed-
 * deterministische Varianten (Holzart, Glasart). <b>Nichts ist zufällig</b> –
 * die Wahl folgt nur aus Grundstückshash und Haus-Seed ({@link #misch}).
 *
 * <p>Solange {@link #grundstueck} nicht aufgerufen wurde, liefert
 * {@link #waehle} {@code null}. Abstellbar über
 * {@code -Db7.stadtpalette=false}.
 */
public final class Stadtpalette {

    /** Schalter der Palette (Rollback auf die feste Variante ohne Code-Eingriff). */
    static final boolean AN = !"false".equals(System.getProperty("b7.stadtpalette"));

    // --- Dachzeilen [Stufe, Treppe, Block] ----------------------------------

    private static final String[] SCHIEFER = {"deepslate_tile_slab", "deepslate_tile_stairs", "deepslate_tiles"};
    /**
     * These row arrays are shared by reference among several families' roof lists, so editing one
     * row changes every family that names it.
     */
    private static final String[] EICHE_D = {"dark_oak_slab", "dark_oak_stairs", "dark_oak_planks"};
    private static final String[] FICHTE = {"spruce_slab", "spruce_stairs", "spruce_planks"};
    private static final String[] SANDDACH = {"cut_sandstone_slab", "smooth_sandstone_stairs", "smooth_sandstone"};
    private static final String[] ROTSAND = {"red_sandstone_slab", "red_sandstone_stairs", "red_sandstone"};
    private static final String[] SCHWARZ = {"blackstone_slab", "blackstone_stairs", "blackstone"};
    private static final String[] KUPFER = {"cut_copper_slab", "weathered_cut_copper_stairs", "weathered_cut_copper"};
    private static final String[] STEINZ = {"stone_brick_slab", "stone_brick_stairs", "stone_bricks"};

    // --- Gesimszeilen [Block, Treppe] ---------------------------------------

    private static final String[] G_STEIN = {"stone_bricks", "stone_brick_stairs"};
    private static final String[] G_ANDESIT = {"polished_andesite", "polished_andesite_stairs"};
    private static final String[] G_GLATT = {"smooth_stone", "stone_stairs"};
    private static final String[] G_DIORIT = {"polished_diorite", "polished_diorite_stairs"};
    private static final String[] G_SAND = {"cut_sandstone", "sandstone_stairs"};

    /**
     * One material family: waende rows are [wall, pillar], daecher rows follow the roof-row order,
     * gesimse rows are [block, stairs], sockel is a flat list of plinth blocks, and arten is a
     * comma-separated list of house types searched as text in waehle. Every array must be
     * non-empty because wahl takes a remainder by its length.
     */
    private record Familie(String name, String[][] waende, String[][] daecher,
        String[][] gesimse, String[] sockel, String arten) { }

    /** Fasst Materialzeilen zu einer Auswahlliste zusammen. */
    private static String[][] l(String[]... zeilen) {
        // Returns the varargs array itself, so l(A, B) is just a two-row array holding the same
        // row objects A and B.
        return zeilen;
    }

    /**
     * Immutable map from biome name to its families; a biome name missing here falls back to the
     * PINE_FOREST list in waehle. Family order matters, because the index wahl picks depends on
     * array length and position.
     */
    private static final Map<String, Familie[]> FAMILIEN = Map.of(
        // Nadelwald: Fachwerkalt (weiß+Fachwerk), Ziegel, Putzbau, Holzhaus
        "PINE_FOREST", new Familie[] {
            new Familie("fachwerk", l(new String[] {"white_terracotta", "stripped_oak_log"},
                new String[] {"calcite", "stripped_spruce_log"},
                new String[] {"light_gray_terracotta", "stripped_dark_oak_log"}),
                l(EICHE_D, FICHTE, SCHIEFER),
                l(G_STEIN, G_ANDESIT),
                new String[] {"cobblestone", "stone_bricks"},
                "altbau,siedlungshaus"),
            new Familie("ziegel", l(new String[] {"bricks", "stone_bricks"},
                new String[] {"stone_bricks", "polished_andesite"}),
                l(SCHIEFER, EICHE_D),
                l(G_STEIN, G_ANDESIT),
                new String[] {"stone_bricks", "andesite"},
                "stadthaus,wohnhaus,altbau"),
            new Familie("putz", l(new String[] {"yellow_terracotta", "white_terracotta"},
                new String[] {"pink_terracotta", "white_terracotta"},
                new String[] {"light_blue_terracotta", "white_terracotta"},
                new String[] {"orange_terracotta", "white_terracotta"}),
                l(SCHIEFER, EICHE_D, FICHTE),
                l(G_GLATT, G_DIORIT),
                new String[] {"stone_bricks", "andesite"},
                "wohnhaus,stadthaus,siedlungshaus"),
            new Familie("holz", l(new String[] {"spruce_planks", "stripped_spruce_log"}),
                l(FICHTE, EICHE_D),
                l(G_STEIN),
                new String[] {"cobblestone"},
                "siedlungshaus")
        },
        // Wüste: Sandstein, Rotsand, Lehm, Terrakotta
        "DESERT", new Familie[] {
            new Familie("sandstein", l(new String[] {"smooth_sandstone", "cut_sandstone"},
                new String[] {"sandstone", "smooth_sandstone"}),
                l(SANDDACH),
                l(G_SAND),
                new String[] {"sandstone"},
                "stadthaus,wohnhaus,altbau"),
            new Familie("rotsand", l(new String[] {"smooth_red_sandstone", "cut_red_sandstone"}),
                l(ROTSAND),
                l(G_SAND),
                new String[] {"sandstone"},
                "stadthaus,altbau"),
            new Familie("lehm", l(new String[] {"mud_bricks", "packed_mud"}),
                l(SANDDACH, ROTSAND),
                l(G_SAND),
                new String[] {"sandstone"},
                "siedlungshaus,altbau"),
            new Familie("terrakotta", l(new String[] {"white_terracotta", "terracotta"},
                new String[] {"orange_terracotta", "terracotta"},
                new String[] {"yellow_terracotta", "white_terracotta"}),
                l(ROTSAND, SANDDACH),
                l(G_SAND),
                new String[] {"sandstone"},
                "wohnhaus,siedlungshaus")
        },
        // Schnee: Blockhaus, Stein, Putz
        "SNOW", new Familie[] {
            new Familie("holz", l(new String[] {"spruce_planks", "stripped_spruce_log"},
                new String[] {"dark_oak_planks", "stripped_dark_oak_log"}),
                l(FICHTE, EICHE_D),
                l(G_STEIN),
                new String[] {"cobblestone", "stone_bricks"},
                "siedlungshaus,altbau"),
            new Familie("stein", l(new String[] {"stone_bricks", "polished_andesite"},
                new String[] {"bricks", "stone_bricks"},
                new String[] {"calcite", "polished_diorite"}),
                l(SCHIEFER),
                l(G_STEIN, G_ANDESIT),
                new String[] {"stone_bricks"},
                "stadthaus,wohnhaus,altbau"),
            new Familie("putz", l(new String[] {"white_concrete", "light_gray_concrete"},
                new String[] {"light_blue_terracotta", "white_terracotta"}),
                l(SCHIEFER, FICHTE),
                l(G_GLATT, G_DIORIT),
                new String[] {"stone_bricks"},
                "wohnhaus,stadthaus")
        },
        // Verbrannter Wald: Ziegel, Stein, Putz, Holz mit Schwarzstein-Sockel
        "BURNT_FOREST", new Familie[] {
            new Familie("ziegel", l(new String[] {"bricks", "polished_blackstone_bricks"},
                new String[] {"mud_bricks", "polished_blackstone"}),
                l(SCHIEFER, SCHWARZ),
                l(G_STEIN, G_ANDESIT),
                new String[] {"polished_blackstone_bricks"},
                "stadthaus,wohnhaus,altbau"),
            new Familie("stein", l(new String[] {"stone_bricks", "cracked_stone_bricks"},
                new String[] {"tuff_bricks", "polished_tuff"}),
                l(SCHWARZ, SCHIEFER),
                l(G_STEIN, G_ANDESIT),
                new String[] {"polished_blackstone_bricks"},
                "stadthaus,altbau"),
            new Familie("putz", l(new String[] {"light_gray_terracotta", "gray_terracotta"},
                new String[] {"white_terracotta", "brown_terracotta"}),
                l(SCHIEFER),
                l(G_GLATT, G_ANDESIT),
                new String[] {"polished_blackstone_bricks"},
                "wohnhaus,siedlungshaus"),
            new Familie("holz", l(new String[] {"dark_oak_planks", "stripped_dark_oak_log"}),
                l(EICHE_D, SCHWARZ),
                l(G_STEIN),
                new String[] {"polished_blackstone_bricks"},
                "siedlungshaus")
        },
        // Verstrahlte Ödnis: Beton, Ziegel, Putz, Kupfer
        "RADIOACTIVE_WASTELAND", new Familie[] {
            new Familie("beton", l(new String[] {"gray_concrete", "light_gray_concrete"},
                new String[] {"light_gray_concrete", "polished_andesite"}),
                l(STEINZ, SCHIEFER),
                l(G_ANDESIT, G_GLATT),
                new String[] {"polished_andesite"},
                "wohnhaus,stadthaus"),
            new Familie("ziegel", l(new String[] {"bricks", "stone_bricks"},
                new String[] {"tuff_bricks", "polished_tuff"}),
                l(SCHIEFER, STEINZ),
                l(G_STEIN, G_ANDESIT),
                new String[] {"polished_andesite"},
                "altbau,stadthaus"),
            new Familie("putz", l(new String[] {"cyan_terracotta", "light_gray_terracotta"},
                new String[] {"white_terracotta", "gray_terracotta"}),
                l(STEINZ),
                l(G_GLATT, G_ANDESIT),
                new String[] {"polished_andesite"},
                "siedlungshaus,wohnhaus"),
            new Familie("kupfer", l(new String[] {"exposed_cut_copper", "weathered_cut_copper"}),
                l(KUPFER),
                l(G_ANDESIT),
                new String[] {"polished_andesite"},
                "werkstatt,stadthaus")
        });

    /**
     * Per-thread mixed base hash of the current plot, wrapped in a one-element array; null means
     * no plot is registered, which makes waehle return null.
     */
    private static final ThreadLocal<long[]> GRUND = new ThreadLocal<>();
    /**
     * Per-thread house type of the current plot; it may be null, in which case the type preference
     * in waehle is skipped.
     */
    private static final ThreadLocal<String> ART = new ThreadLocal<>();

    private Stadtpalette() { }

    /** Legt die Palettenbasis für ein Grundstück im aktuellen Thread fest. */
    public static void grundstueck(String biom, int x, int z,
        int breite, int tiefe, String art) {

        // AN is fixed at class load, so a disabled palette never stores anything, and waehle's
        // null check on GRUND alone already yields null.
        if (!AN) {
            return;
        }
        // Plot centre by integer division, e.g. x=100 and breite=15 give mx=107.
        int mx = x + breite / 2;
        int mz = z + tiefe / 2;
        // The centre is grouped into 48-block cells with floorDiv, so negative coordinates round
        // down (mx=-1 lands in cell -1, not 0), and mx=107 lands in cell 2 (blocks 96..143). All
        // plots whose centres share a cell and biome get the same base, and so the same family,
        // roof, cornice and plinth choices. The biome's int hash is widened to long before the
        // multiplication.
        long basis = biom.hashCode() * -7046029254386353131L
            ^ Math.floorDiv(mx, 48) * -4417276706812531889L
            ^ Math.floorDiv(mz, 48) * 1609587929392839161L;
        // The raw XOR goes through misch, so neighbouring cells produce unrelated bases.
        GRUND.set(new long[] {misch(basis)});
        ART.set(art);
    }

    /**
     * Clears the plot registration; call it after the plot's houses are chosen, otherwise a thread
     * reused for other work still sees the old base and type, and waehle returns non-null there.
     */
    public static void fertig() {
        GRUND.remove();
        ART.remove();
    }

    /**
     * Scrambles all 64 bits through three rounds of XOR with the value shifted right by 33, with a
     * multiplication by a fixed constant after each of the first two, so small input differences
     * such as the salts XORed in waehle spread over the whole result.
     */
    private static long misch(long wert) {
        long z = (wert ^ (wert >>> 33)) * -49064778989728563L;
        z = (z ^ (z >>> 33)) * -4265267296055464877L;
        return z ^ (z >>> 33);
    }

    /**
     * Maps a seed to an index in 0..anzahl-1 by treating the mixed value as unsigned, so negative
     * hashes never give a negative index; anzahl must be positive, since zero throws
     * ArithmeticException.
     */
    private static int wahl(long seed, int anzahl) {
        return (int) Long.remainderUnsigned(misch(seed), anzahl);
    }

    /**
     * Wählt die Palette für ein Haus oder {@code null}, wenn kein Grundstück
     * gesetzt oder die Palette abgeschaltet ist. Entscheidungsbasis ist
     * AUSSCHLIESSLICH der Grundstücks-Hash und der Haus-Seed – nicht die
     * globale Zufallsquelle.
     */
    public static Object[] waehle(String biom, long seed) {
        // Only the base from grundstueck and the seed parameter feed the choices below, so the
        // same plot, type and seed always yield the same array.
        long[] g = GRUND.get();
        if (g == null || !AN) {
            return null;
        }
        Familie[] fs = FAMILIEN.get(biom);
        if (fs == null) {
            fs = FAMILIEN.get("PINE_FOREST");
        }
        long basis = g[0];
        String art = ART.get();

        // Familien, die zur Hausart passen, werden bevorzugt.
        ArrayList<Familie> passend = new ArrayList<>();
        for (Familie f : fs) {
            // String.contains on the comma list, so a house type equal to any listed entry selects
            // the family.
            if (art != null && f.arten().contains(art)) {
                passend.add(f);
            }
        }
        // This pick and biomWahl below use the same salt 0xB on the plot base. All houses in a
        // cell therefore agree on the biome-wide family, and all houses of one type agree on the
        // pick among matching families. When passend is empty, this expression already equals
        // biomWahl.
        Familie wand = passend.isEmpty()
            ? fs[wahl(basis ^ 0xBL, fs.length)]
            : passend.get(wahl(basis ^ 0xBL, passend.size()));
        // Die biomweite Wahl gilt, wenn sie ohnehin zur Hausart passt.
        Familie biomWahl = fs[wahl(basis ^ 0xBL, fs.length)];
        // Resulting rule: keep the biome-wide family unless it does not list the house type and at
        // least one family does. Example in PINE_FOREST with art "stadthaus": passend holds ziegel
        // and putz. If biomWahl is holz, which lists only siedlungshaus, wand stays the pick
        // between ziegel and putz; otherwise biomWahl wins.
        if (art == null || biomWahl.arten().contains(art) || passend.isEmpty()) {
            wand = biomWahl;
        }

        // Haus-individuelle Wahl (innerhalb) – Seed-stabil.
        String[] innenWand = wand.waende()[wahl(seed ^ 0x51L, wand.waende().length)];
        // The wall row above is salted from the house seed and differs per house, but roof,
        // cornice and plinth depend only on the plot base and the family. Houses in one cell that
        // end up with the same family therefore share them. Each part uses its own salt, so the
        // three indices vary independently.
        String[] dach = wand.daecher()[wahl(basis ^ 0xCL, wand.daecher().length)];
        String[] gesims = wand.gesimse()[wahl(basis ^ 0xDL, wand.gesimse().length)];
        String sockel = wand.sockel()[wahl(basis ^ 0xEL, wand.sockel().length)];

        // Abwechslung (leicht, vom Haus-Seed festgelegt):
        int var = (int) Math.floorMod(seed >>> 17, 997L);
        String[][] holz = {
            {"spruce_planks", "spruce_slab", "spruce_door",
                "spruce_trapdoor", "spruce_fence"},
            {"oak_planks", "oak_slab", "oak_door",
                "oak_trapdoor", "oak_fence"},
            {"dark_oak_planks", "dark_oak_slab", "dark_oak_door",
                "dark_oak_trapdoor", "dark_oak_fence"},
            {"birch_planks", "birch_slab", "birch_door",
                "birch_trapdoor", "birch_fence"},
            {"jungle_planks", "jungle_slab", "jungle_door",
                "jungle_trapdoor", "jungle_fence"}
        };
        // var = (seed >>> 17) mod 997 lies in 0..996, and the wood row is (var / 3) mod 5; var 20
        // gives 6 mod 5 = 1, the oak row. Each row is ordered planks, slab, door, trapdoor, fence,
        // matching the hv indices in the result.
        String[] hv = holz[(var / 3) % holz.length];
        // True for stripped-log pillars on non-plank walls, e.g. white_terracotta with
        // stripped_oak_log. False for spruce_planks with stripped_spruce_log, or for bricks with
        // stone_bricks.
        boolean log = innenWand[1].startsWith("stripped_")
            && !innenWand[0].endsWith("planks");
        // One var value in five (0, 5, 10, ...) selects tinted glass, so var 20 also gets the
        // tinted pane.
        String glas = (var % 5 == 0) ? "light_gray_stained_glass_pane" : "glass_pane";
        // Compares the biome argument as passed, so an unknown biome that fell back to the
        // PINE_FOREST families still gets the smooth stone slab; only exactly "DESERT" gets
        // sandstone.
        String vordach = "DESERT".equals(biom) ? "smooth_sandstone_slab" : "smooth_stone_slab";

        // Callers read this array by fixed position, so inserting an entry shifts every later
        // index. It has 17 entries: indices 1 and 12 both hold the wall pillar, and index 16 is an
        // autoboxed Boolean while the rest are block-name strings.
        return new Object[] {
            innenWand[0],   // 0 Wand
            innenWand[1],   // 1 Wandpfeiler
            sockel,         // 2 Sockel
            gesims[0],      // 3 Gesimsblock
            gesims[1],      // 4 Gesimstreppe
            dach[1],        // 5 Dachtreppe
            dach[0],        // 6 Dachstufe
            dach[2],        // 7 Dachblock
            hv[0],          // 8 Holz
            hv[1],          // 9 Holzstufe
            hv[2],          // 10 Holztür
            hv[3],          // 11 Holzluke
            innenWand[1],   // 12 Wandpfeiler
            glas,           // 13 Fensterglas
            hv[4],          // 14 Zaun
            vordach,        // 15 Vordach
            log             // 16 Stammpfeiler an Nicht-Bretter-Wand
        };
    }
}
