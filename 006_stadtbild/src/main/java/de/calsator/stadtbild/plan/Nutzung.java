/*
 * Sorts buildings into a Klasse from their identifier and a category string, and sets flag bits
 * and per-character style factors from substrings of the short name. It then turns these into a
 * weight for one of eight usage rules. info builds one Info per identifier and caches it; gewicht
 * reads that Info and takes a base weight from a nested switch on rule number and class. That
 * weight is then scaled by how the class relates to a reference class and, for residential classes
 * only, by a style factor. ZUORDNUNG is filled once in the static block and only read afterwards,
 * while the INFO cache is a concurrent map shared by all callers.
 */
package de.calsator.stadtbild.plan;

import com.ixnovik.cities.city.v6.V6Character;

import de.calsator.stadtbild.Welt;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Nutzung eines Gebäudes: Klasse, Merkmale und Stilfaktoren sowie das Gewicht
 * einer Nutzungsregel je Gebäude. Abschaltbar mit
 * {@code -Db7.stadtbild.nutzung=false}.
 */
public final class Nutzung {

    /**
     * Read once when the class loads, so changing the property later has no effect. Any value
     * other than "false" in any letter case, and also an unset property, leaves the switch on.
     */
    private static final boolean SCHALTER =
            !"false".equalsIgnoreCase(System.getProperty("b7.stadtbild.nutzung"));
    /**
     * Both the property switch and Welt.AN must be true.
     */
    public static boolean an() { return SCHALTER && Welt.AN; }

    public enum Klasse {
        /** Geschäft. */
        LADEN,
        /** Zentrale Gebäude (theater, rathaus, stadtarchiv). */
        ZENTRUM,
        /** Dienst-Gebäude (schule/pestalozzi, feuerwache). */
        DIENST,
        /** Werkstatt, Tanke, Gasthof. */
        GEWERBE,
        /** Fabriken (INDUSTRIAL). */
        INDUSTRIE,
        /** Lager, Kühlhaus (WAREHOUSE). */
        LAGER,
        /** Mehrfamilien-artig (RESIDENTIAL_SMALL, Wohnturm). */
        WOHN_DICHT,
        /** Einfamilienhaus (kleines RESIDENTIAL_LARGE, Blockhaus). */
        WOHN_HAUS,
        /** Landhaus (großes RESIDENTIAL_LARGE). */
        WOHN_LAND,
        /** Scheune, Bauernhaus (FARM). */
        HOF,
        /** Klinik (MEDICAL). */
        KLINIK,
        /** Friedhof, Observatorium, Zeughaus, Forschungspark, unbekannte Kategorien. */
        SONDER
    }

    private Nutzung() {}

    /**
     * Bits of the merkmale mask, each set by info when the short name contains the substring noted
     * beside it; one name can set several bits, e.g. "sprucecabinandyard" sets both LAENDLICH and
     * HUETTE.
     */
    static final int TURM = 1 << 0;        // turm_aurora, rechenwerk
    static final int KULTUR = 1 << 1;      // theater, rathaus, stadtarchiv
    static final int SCHULE = 1 << 2;      // schule/feuerwache/pestalozzi
    static final int OBSERV = 1 << 3;      // observ*
    static final int FRIEDHOF = 1 << 4;    // friedhof/graveyard
    static final int GASTHOF = 1 << 5;     // gasthof
    static final int TANKE = 1 << 6;       // gas_station
    static final int DINER = 1 << 7;       // diner
    static final int WERKSTATT = 1 << 8;   // werkstatt
    static final int LAENDLICH = 1 << 9;   // farm/log/spruce/country/cabin
    static final int HUETTE = 1 << 10;     // cabin/spruce/cobblestone
    static final int ZEUGHAUS = 1 << 11;   // zeughaus
    static final int FORSCHUNG = 1 << 12;  // forschungspark
    /** Sperre: solche Gebäude erhalten bei keiner Regel ein Gewicht
     *  (watertreatmentplant, hospital_1, megaklinik, theater_falk). */
    static final int SONDERBAU = 1 << 13;

    /** Klasse, Größe, Merkmale und Stilfaktoren (je {@link V6Character})
     *  eines Gebäudes. */
    public record Info(Klasse klasse, int big, int merkmale, double[] stil) {}

    // Feste Zuordnung Kurzname → Klasse.
    private static final Map<String, Klasse> ZUORDNUNG = new HashMap<>();
    static {
        // Each loop files short names (the part after any ':') under one class; an entry here
        // outranks the category string in klasse.
        for (String n : new String[]{"coffee_shop_02","dtc_bunker_apotheke_t4","dtc_bunker_baeckerei_t2",
                "dtc_bunker_kiosk_t2","dtc_bunker_metzgerei_t3","dtc_bunker_gasthaus_t3",
                "dtc_kaufhaus_merkur_t4","dtc_kneipe_glueckauf_t2","dtc_ladenzeile_marktbrunnen_t3",
                "dtc_lindenpassage_t4","dtc_supermarkt_frischkauf_t4","dtc_waffenhandel_hubertus_t4",
                "dtc_westend_post_t3","dtc_elsenapotheke_t3","diner1"})
            ZUORDNUNG.put(n, Klasse.LADEN);
        for (String n : new String[]{"cdc","dtc_buerohaus_meridian_t6","dtc_rechenwerk_t5",
                "dtc_turm_aurora_t6","dtc_rathaus_altmarkt_t5","dtc_polizeirevier_mitte_t6",
                "dtc_bunker_stadtbank_t6","dtc_hotel_kaiserhof_t5","dtc_theater_falk_t4",
                "dtc_stadtarchiv_t5","dtc_fernmeldestube_t3","dtc_postamt_kirchplatz_t3"})
            ZUORDNUNG.put(n, Klasse.ZENTRUM);
        for (String n : new String[]{"dtc_westring_feuerwache_t4","dtc_mil_faehrgasse_t3",
                "dtc_mil_kasernengasse_t4","dtc_roterziegel_schule_t3",
                "dtc_mil_pestalozzi_t5","dtc_mil_kiesweg_t4"})
            ZUORDNUNG.put(n, Klasse.DIENST);
        for (String n : new String[]{"gas_station_01","dtc_bunker_werkstatt_t4",
                "dtc_baumarkt_werkzeugkiste_t3","dtc_bunker_trafostation_t3",
                "dtc_mil_kornmarkt_t3","dtc_mil_viehmarkt_t3","dtc_mil_zollhaus_t4",
                "dtc_bergpass_gasthof_t4"})
            ZUORDNUNG.put(n, Klasse.GEWERBE);
        // Some of these names also carry the SONDERBAU bit ("megaklinik", "hospital_1"), so
        // gewicht gives them 0 under every rule despite their class; the same holds for
        // watertreatmentplant below.
        for (String n : new String[]{"dtc_megaklinik_sonnenring_t6","abandoned_hospital_1",
                "dtc_bettenhaus_st_afra_t6","dtc_klinik_berken_t4"})
            ZUORDNUNG.put(n, Klasse.KLINIK);
        for (String n : new String[]{"dtc_kanal_werkhof_t3","dtc_nordwerk_giesserei_t4",
                "dtc_saegering_t4","dtc_seidenwaescherei_t4","dtc_storm_wasserlabor_t5",
                "watertreatmentplant"})
            ZUORDNUNG.put(n, Klasse.INDUSTRIE);
        for (String n : new String[]{"dtc_kuehlhaus_sued_t4","dtc_ostspeicher_t5","warehouse1"})
            ZUORDNUNG.put(n, Klasse.LAGER);
        for (String n : new String[]{"dtc_bunker_mietshaus_t3","dtc_eckhaus_waschsalon_t3",
                "dtc_mietshaus_lerchenweg_t4","dtc_wohnturm_kranichhoehe_t5",
                "dtc_bunker_reihenhaus_t2","dtc_doppelhaus_holunderweg_t2",
                "dtc_reihenhaus_ginsterzeile_t3","dtc_kubushaus_weisser_wuerfel_t2"})
            ZUORDNUNG.put(n, Klasse.WOHN_DICHT);
        for (String n : new String[]{"dtc_haus_quittenweg_t2","dtc_siedlungshaus_kirschgarten_t1",
                "dtc_muehlenkate_t3","dtc_bahnwart_t3","mediumhouse","dtc_bunker_garage_t3",
                "md_modern_duplex_house","modernhouseyardandgarage","stingraysmodernhouseandyard",
                "haus1","haus2","cabin_01","cabin_06","dtc_mil_faerbergasse_t3",
                "cobblestonecountryhouseandyard","sprucecabinandyard","cabinmansion"})
            ZUORDNUNG.put(n, Klasse.WOHN_HAUS);
        for (String n : new String[]{"barn01","farmbarn","dtc_hofgruen_t3","countryfarmhouseyard1"})
            ZUORDNUNG.put(n, Klasse.HOF);
        for (String n : new String[]{"friedhof","halloweengraveyard","dtc_observatorium_t5",
                "dtc_forschungspark_nord_t6","dtc_zeughaus_t6"})
            ZUORDNUNG.put(n, Klasse.SONDER);
    }

    /**
     * Keyed by the full ident, prefix included, while ZUORDNUNG uses short names; two idents that
     * differ only in prefix get separate entries.
     */
    private static final ConcurrentHashMap<String, Info>
            INFO = new ConcurrentHashMap<>();

    /** Gebäude-Info (gecacht je Ident, neu berechnet bei anderer Größe).
     *  Klasse bevorzugt die Zuordnungstabelle, sonst die Kategorie. */
    public static Info info(String ident, String tiomfelKat, int big) {
        // An entry is reused only when big matches; tiomfelKat is not compared, so the class comes
        // from the call that filled the entry. get and put are separate steps, so concurrent
        // callers may both compute an Info and the later put stays.
        Info i = INFO.get(ident);
        if (i != null && i.big() == big) return i;
        // All flag tests below run on the short name; e.g. "x:dtc_mil_pestalozzi_t5" becomes
        // "dtc_mil_pestalozzi_t5" and sets SCHULE.
        String k = kurz(ident);
        int m = 0;
        if (k.contains("turm_aurora") || k.contains("rechenwerk")) m |= TURM;
        if (k.contains("theater") || k.contains("stadtarchiv") || k.contains("rathaus")) m |= KULTUR;
        if (k.contains("schule") || k.contains("feuerwache") || k.contains("pestalozzi")) m |= SCHULE;
        if (k.contains("observ")) m |= OBSERV;
        if (k.contains("friedhof") || k.contains("graveyard")) m |= FRIEDHOF;
        if (k.contains("gasthof")) m |= GASTHOF;
        if (k.contains("gas_station")) m |= TANKE;
        if (k.contains("diner")) m |= DINER;
        if (k.contains("werkstatt")) m |= WERKSTATT;
        if (k.contains("farm") || k.contains("log") || k.contains("spruce") || k.contains("country") || k.contains("cabin")) m |= LAENDLICH;
        if (k.contains("cabin") || k.contains("spruce") || k.contains("cobblestone")) m |= HUETTE;
        if (k.contains("zeughaus")) m |= ZEUGHAUS;
        if (k.contains("forschungspark")) m |= FORSCHUNG;
        // SONDERBAU makes gewicht return 0 before the rule or class is looked at.
        if (k.contains("watertreatmentplant") || k.contains("hospital_1") || k.contains("megaklinik")) m |= SONDERBAU;
        if (k.contains("theater_falk")) m |= SONDERBAU;

        // One factor per V6Character constant, indexed by ordinal, so gewicht only has to look it
        // up.
        double[] stil = new double[V6Character.values().length];
        for (V6Character c : V6Character.values())
            stil[c.ordinal()] = stil(k, c);
        // klasse shortens the ident itself, so the full ident is passed on together with this
        // call's big.
        Info neu = new Info(klasse(ident, tiomfelKat, big), big,
                m, stil);
        INFO.put(ident, neu);
        return neu;
    }

    /**
     * Cuts at the first ':' only: "a:b:c" gives "b:c", and a name without ':' comes back
     * unchanged.
     */
    public static String kurz(String ident) {
        int p = ident.indexOf(':');
        return p >= 0 ? ident.substring(p + 1) : ident;
    }

    /**
     * Lookup order is table, then null category (LADEN), then the switch. Null must be caught
     * first because a switch on a null String throws. For RESIDENTIAL_LARGE, big 48 gives
     * WOHN_LAND and 47 gives WOHN_HAUS; unknown strings give SONDER.
     */
    public static Klasse klasse(String ident, String tiomfelKat, int big) {
        Klasse z = ZUORDNUNG.get(kurz(ident));
        if (z != null) return z;
        if (tiomfelKat == null) return Klasse.LADEN;
        return switch (tiomfelKat) {
            case "COMMERCIAL" -> Klasse.LADEN;
            case "INDUSTRIAL" -> Klasse.INDUSTRIE;
            case "WAREHOUSE" -> Klasse.LAGER;
            case "RESIDENTIAL_SMALL" -> Klasse.WOHN_DICHT;
            case "RESIDENTIAL_LARGE" -> big >= 48 ? Klasse.WOHN_LAND : Klasse.WOHN_HAUS;
            case "FARM" -> Klasse.HOF;
            case "MEDICAL" -> Klasse.KLINIK;
            case "LANDMARK" -> Klasse.ZENTRUM;
            default -> Klasse.SONDER;
        };
    }

    /** Welche Klassen gelten "verwandt". */
    static boolean verwandt(Klasse a, Klasse b) {
        // Symmetric but not transitive: LADEN is related to both ZENTRUM and DIENST, yet ZENTRUM
        // and DIENST are not related to each other.
        if (a == b) return true;
        return paar(a, b, Klasse.LADEN, Klasse.ZENTRUM)
                || paar(a, b, Klasse.WOHN_DICHT, Klasse.WOHN_HAUS)
                || paar(a, b, Klasse.WOHN_HAUS, Klasse.WOHN_LAND)
                || paar(a, b, Klasse.INDUSTRIE, Klasse.LAGER)
                || paar(a, b, Klasse.GEWERBE, Klasse.LAGER)
                || paar(a, b, Klasse.LADEN, Klasse.DIENST)
                || paar(a, b, Klasse.HOF, Klasse.WOHN_LAND)
                || paar(a, b, Klasse.KLINIK, Klasse.DIENST);
    }

    /**
     * True for the pair in either order.
     */
    private static boolean paar(Klasse a, Klasse b, Klasse x, Klasse y) {
        return (a == x && b == y) || (a == y && b == x);
    }

    /** Gewicht einer Nutzungsregel, {@code 0} = klar raus. {@code bezugKlasse}
     *  = Klasse des Bezugs (null = kein Faktor): gleiche Klasse ×3,
     *  verwandte ×1.5, fremde ×0.6. {@code spitze} = gewünschter Stil
     *  (null = kein Faktor), wirkt nur auf Wohnklassen.
     *  @param regelnr Nummer der Nutzungsregel (1–8)
     *  @param schar "MAIN" oder "RING" zählt als oberer Ring */
    public static double gewicht(String ident, String tiomfelKat, int big,
                                 byte regelnr, String schar, Klasse bezugKlasse,
                                 V6Character spitze) {
        return gewicht(info(ident, tiomfelKat, big), regelnr,
                "MAIN".equals(schar) || "RING".equals(schar), bezugKlasse, spitze);
    }

    /**
     * The caller supplies the ring flag directly; the String overload sets it only for "MAIN" or
     * "RING".
     */
    public static double gewicht(Info info, byte regelnr, boolean obererRing,
                                 Klasse bezugKlasse,
                                 V6Character spitze) {
        int m = info.merkmale();
        int big = info.big();
        // Sonderbau-Sperre
        if ((m & SONDERBAU) != 0) return 0;
        // Each rule number picks its own class table. Classes not listed and rule numbers outside
        // 1 to 8 give 0, and since regelnr is a byte, negative values also fall to default.
        double gew = switch (regelnr) {
            case 1 -> switch (info.klasse()) {
                // The tower bit wins over KULTUR. E.g. a ZENTRUM with KULTUR and big 60 gets 3,
                // while a plain ZENTRUM of big 60 gets 0 because only big up to 48 earns 1.5.
                case ZENTRUM -> (m & TURM) != 0 ? 0
                        : (m & KULTUR) != 0 ? 3 : big <= 48 ? 1.5 : 0;
                case LADEN -> big <= 48 ? 3 : 0;
                case DIENST -> big <= 32 ? 1 : 0;
                case KLINIK -> big <= 32 ? 1 : 0;
                case WOHN_DICHT -> big <= 42 ? 2.5 : 0;
                case WOHN_HAUS -> big <= 36 ? 0.7 : 0;
                default -> 0;
            };
            case 2 -> switch (info.klasse()) {
                case LADEN -> 3.5;
                case DIENST -> 0.6;
                case KLINIK -> big <= 48 ? 1 : 0;
                case WOHN_DICHT -> big <= 42 ? 0.6 : 0;
                // The tower test comes before the observatory test, so a tower scores 5 even if
                // the observatory bit were also set.
                case ZENTRUM -> (m & TURM) != 0 ? 5
                        : (m & OBSERV) != 0 ? 0 : 3;
                default -> 0;
            };
            case 3 -> switch (info.klasse()) {
                // Small shops count for rule 3 only in the upper ring; elsewhere they get 0
                // whatever their size.
                case LADEN -> obererRing && big <= 32 ? 0.6 : 0;
                case DIENST -> (m & SCHULE) != 0 ? 1 : 0.3;
                case WOHN_DICHT -> 3;
                case WOHN_HAUS -> big <= 47 ? 2 : 0.6;
                case WOHN_LAND -> big <= 62 ? 0.4 : 0;
                case KLINIK -> big <= 48 ? 0.6 : 0;
                default -> 0;
            };
            case 4 -> switch (info.klasse()) {
                // Both conditions are needed: gas_station_01 (TANKE) in the upper ring gets 1.5,
                // elsewhere 0.
                case GEWERBE -> obererRing && (m & (TANKE | DINER | WERKSTATT)) != 0
                        ? 1.5 : 0;
                case LADEN -> obererRing && (m & DINER) != 0 ? 1.5 : 0;
                case WOHN_LAND -> big <= 80 ? 2.2 : 0.4;
                case WOHN_HAUS -> 3;
                case WOHN_DICHT -> big <= 32 ? 0.5 : 0;
                case SONDER -> (m & FRIEDHOF) != 0 ? 0.6 : 0;
                default -> 0;
            };
            case 5 -> switch (info.klasse()) {
                case WOHN_HAUS -> big >= 40 ? 0.8 : 0;
                case WOHN_LAND -> big >= 55 ? 3 : 1.5;
                case SONDER -> (m & OBSERV) != 0 ? 1 : 0;
                default -> 0;
            };
            case 6 -> switch (info.klasse()) {
                case LAGER, INDUSTRIE -> 3;
                case SONDER -> (m & (ZEUGHAUS | FORSCHUNG)) != 0 ? 2.5 : 0;
                // An inn is excluded from rule 6 but favored in rule 7 with 1.5, which needs no
                // ring.
                case GEWERBE -> (m & GASTHOF) == 0 ? 2 : 0;
                default -> 0;
            };
            case 7 -> switch (info.klasse()) {
                case HOF -> 3;
                case WOHN_LAND -> (m & LAENDLICH) != 0 ? 1.2 : 0;
                case WOHN_HAUS -> (m & HUETTE) != 0 ? 0.8 : 0;
                case GEWERBE -> (m & GASTHOF) != 0 ? 1.5
                        : obererRing && (m & TANKE) != 0 ? 0.8 : 0;
                case SONDER -> (m & (OBSERV | FRIEDHOF)) != 0 ? 1 : 0;
                default -> 0;
            };
            case 8 -> switch (info.klasse()) {
                case DIENST -> 2.5;
                case LADEN -> (m & TURM) != 0 ? 0 : 3;
                case KLINIK -> big <= 48 ? 2 : 0;
                case WOHN_DICHT -> 1.2;
                case ZENTRUM -> big <= 32 ? 0.6 : 0;
                default -> 0;
            };
            default -> 0;
        };
        // An excluded building returns 0 here, before either factor is applied.
        if (gew <= 0) return 0;
        // Worked: rule 3, WOHN_HAUS, big 40 gives 2. A WOHN_HAUS reference makes it 6, WOHN_DICHT
        // (related) makes it 3.0, and LAGER makes it 1.2.
        if (bezugKlasse != null) gew *= bezugKlasse == info.klasse() ? 3
                : verwandt(bezugKlasse, info.klasse()) ? 1.5 : 0.6;
        // E.g. sprucecabinandyard, rule 4, no reference, spitze SNOW: base 3 times 1.9 gives 5.7.
        // With a WOHN_HAUS reference as well, the result is 17.1.
        if (spitze != null && (info.klasse() == Klasse.WOHN_HAUS
                || info.klasse() == Klasse.WOHN_LAND
                || info.klasse() == Klasse.WOHN_DICHT))
            gew *= info.stil()[spitze.ordinal()];
        return gew;
    }

    /** Stilfaktor eines Gebäudes für einen Charakter, abgeleitet aus
     *  Bestandteilen des Kurznamens (null = 1). */
    static double stil(String k, V6Character c) {
        // info never passes null, because it loops over values(); the null case only matters for
        // direct callers.
        if (c == null) return 1;
        boolean holz = k.contains("log") || k.contains("spruce") || k.contains("cabin")
                || k.contains("birchwood");
        boolean alpin = k.contains("alpine") || k.contains("alpin");
        boolean modern = k.contains("modern") || k.contains("stingray")
                || k.contains("duplex") || k.contains("kubushaus");
        // haus1 and haus2 count only as exact names, while the other tests match anywhere in the
        // name (or at its start, for dtc_bunker).
        boolean bunker = k.startsWith("dtc_bunker") || k.contains("mietshaus")
                || k.equals("haus1") || k.equals("haus2") || k.contains("wohnturm");
        boolean herrschaft = k.contains("mansion") || k.contains("largewhite")
                || k.contains("elegantwhite") || k.contains("redbrick") || k.contains("andesite");
        return switch (c) {
            // The two factors multiply. E.g. modernhouseyardandgarage gets 0.7 under PINE, 0.5
            // under SNOW and 1.7 under DESERT.
            case PINE -> (holz ? 1.7 : 1) * (modern ? 0.7 : 1);
            case SNOW -> ((alpin || holz) ? 1.9 : 1) * (modern ? 0.5 : 1);
            // Wüste: Moderne und Weißes gehoben, Holz/Alpin abgestuft
            case DESERT -> ((modern || k.contains("white")) ? 1.7 : 1) * ((holz || alpin) ? 0.35 : 1);
            // E.g. dtc_bunker_mietshaus_t3 gets 1.6 here and 1.8 under WASTE, while cabinmansion
            // (herrschaft) gets 0.6 here and 0.45 under WASTE.
            case BURNT -> (bunker ? 1.6 : 1) * (herrschaft ? 0.6 : 1);
            case WASTE -> (bunker ? 1.8 : 1) * (herrschaft || alpin ? 0.45 : 1);
            // Any constant not listed above leaves the weight unchanged with factor 1.
            default -> 1;
        };
    }
}
