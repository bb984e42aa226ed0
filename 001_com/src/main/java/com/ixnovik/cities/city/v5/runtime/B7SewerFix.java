/*
 * Keeps sewer cells clear around building lots with deep cellars. A fixed table maps building ids
 * to cellar depth in blocks, and depth() resolves several id spellings against it. keepOut() goes
 * through the town plan's lots and empties the upper sewer level over each lot with depth ≥6,
 * including a one-cell ring around it; lots with depth ≥16 also lose the lower level. After all
 * lots are handled, walls are redrawn on both levels in one pass, but only if at least one deep
 * lot was found.
 */
package com.ixnovik.cities.city.v5.runtime;

import com.ixnovik.cities.city.v5.V5TownPlan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Haelt die Kanalzellen rund um Lots mit tiefem Keller (≥6 Bloecke) frei;
 * ab ≥16 Bloecken auch die untere Ebene.
 */
public final class B7SewerFix {
    /** buildingId → Keller-Tiefe in Bloecken. */
    static final Map<String, Integer> DEPTH = new HashMap<>();

    static {
        // Every entry is 10, 15 or 20, so each listed building passes the ≥6 limit. Only the 20
        // entries also clear the lower level.
        DEPTH.put("b7_cities:dtc_aussenbunker_falkenriegel_t5", 15);
        DEPTH.put("b7_cities:dtc_aussenbunker_graufels_t6", 20);
        DEPTH.put("b7_cities:dtc_bahnwart_t3", 10);
        DEPTH.put("b7_cities:dtc_bergpass_gasthof_t4", 15);
        DEPTH.put("b7_cities:dtc_bunker_apotheke_t4", 10);
        DEPTH.put("b7_cities:dtc_bunker_baeckerei_t2", 10);
        DEPTH.put("b7_cities:dtc_bunker_birkenhain_t3", 10);
        DEPTH.put("b7_cities:dtc_bunker_brachland_t3", 10);
        DEPTH.put("b7_cities:dtc_bunker_buchenhang_t5", 10);
        DEPTH.put("b7_cities:dtc_bunker_eichengrund_t4", 15);
        DEPTH.put("b7_cities:dtc_bunker_eisenberg_t6", 15);
        DEPTH.put("b7_cities:dtc_bunker_erlenbach_t3", 15);
        DEPTH.put("b7_cities:dtc_bunker_garage_t3", 10);
        DEPTH.put("b7_cities:dtc_bunker_gasthaus_t3", 10);
        DEPTH.put("b7_cities:dtc_bunker_hirschgrund_t2", 10);
        DEPTH.put("b7_cities:dtc_bunker_hochmoor_t3", 10);
        DEPTH.put("b7_cities:dtc_bunker_kahlenberg_t4", 10);
        DEPTH.put("b7_cities:dtc_bunker_kiefernheide_t4", 10);
        DEPTH.put("b7_cities:dtc_bunker_kiosk_t2", 10);
        DEPTH.put("b7_cities:dtc_bunker_kleeacker_t2", 10);
        DEPTH.put("b7_cities:dtc_bunker_kraehenfeld_t2", 10);
        DEPTH.put("b7_cities:dtc_bunker_metzgerei_t3", 10);
        DEPTH.put("b7_cities:dtc_bunker_mietshaus_t3", 10);
        DEPTH.put("b7_cities:dtc_bunker_moorbach_t5", 15);
        DEPTH.put("b7_cities:dtc_bunker_nordwall_t6", 15);
        DEPTH.put("b7_cities:dtc_bunker_reihenhaus_t2", 10);
        DEPTH.put("b7_cities:dtc_bunker_schieferhalde_t5", 10);
        DEPTH.put("b7_cities:dtc_bunker_stadtbank_t6", 10);
        DEPTH.put("b7_cities:dtc_bunker_tannenruh_t3", 10);
        DEPTH.put("b7_cities:dtc_bunker_trafostation_t3", 10);
        DEPTH.put("b7_cities:dtc_bunker_villa_t5", 10);
        DEPTH.put("b7_cities:dtc_bunker_wendelin_t3", 10);
        DEPTH.put("b7_cities:dtc_bunker_werkstatt_t4", 10);
        DEPTH.put("b7_cities:dtc_bunker_wiesengrund_t2", 10);
        DEPTH.put("b7_cities:dtc_elsenapotheke_t3", 10);
        DEPTH.put("b7_cities:dtc_fernmeldestube_t3", 15);
        DEPTH.put("b7_cities:dtc_forschungspark_nord_t6", 15);
        DEPTH.put("b7_cities:dtc_haus_am_rain_t3", 15);
        DEPTH.put("b7_cities:dtc_kastanienhof_t3", 15);
        DEPTH.put("b7_cities:dtc_klinik_berken_t4", 10);
        DEPTH.put("b7_cities:dtc_lindenpassage_t4", 10);
        DEPTH.put("b7_cities:dtc_megaklinik_sonnenring_t6", 20);
        DEPTH.put("b7_cities:dtc_mil_distelrain_t4", 10);
        DEPTH.put("b7_cities:dtc_mil_faehrgasse_t3", 10);
        DEPTH.put("b7_cities:dtc_mil_faerbergasse_t3", 10);
        DEPTH.put("b7_cities:dtc_mil_gaenseweide_t4", 10);
        DEPTH.put("b7_cities:dtc_mil_galgenberg_t5", 10);
        DEPTH.put("b7_cities:dtc_mil_kasernengasse_t4", 10);
        DEPTH.put("b7_cities:dtc_mil_kiesweg_t4", 10);
        DEPTH.put("b7_cities:dtc_mil_kornmarkt_t3", 10);
        DEPTH.put("b7_cities:dtc_mil_pestalozzi_t5", 10);
        DEPTH.put("b7_cities:dtc_mil_schlehenhang_t3", 10);
        DEPTH.put("b7_cities:dtc_mil_schwarzach_t6", 10);
        DEPTH.put("b7_cities:dtc_mil_ulmenstein_t6", 10);
        DEPTH.put("b7_cities:dtc_mil_viehmarkt_t3", 10);
        DEPTH.put("b7_cities:dtc_mil_zollhaus_t4", 10);
        DEPTH.put("b7_cities:dtc_nordwerk_giesserei_t4", 15);
        DEPTH.put("b7_cities:dtc_observatorium_t5", 15);
        DEPTH.put("b7_cities:dtc_rechenwerk_t5", 10);
        DEPTH.put("b7_cities:dtc_siedlungshaus_kirschgarten_t1", 10);
        DEPTH.put("b7_cities:dtc_stadtarchiv_t5", 20);
        DEPTH.put("b7_cities:dtc_storm_wasserlabor_t5", 15);
        DEPTH.put("b7_cities:dtc_theater_falk_t4", 10);
        DEPTH.put("b7_cities:dtc_turm_aurora_t6", 15);
        DEPTH.put("b7_cities:dtc_zeughaus_t6", 15);
    }

    static int depth(String buildingId) {
        if (buildingId == null) return 0;
        Integer v = DEPTH.get(buildingId);
        // A bare id gets the table namespace. Example: "dtc_zeughaus_t6" gives 15.
        if (v == null && buildingId.indexOf(':') < 0) v = DEPTH.get("b7_cities:" + buildingId);
        if (v == null && buildingId.startsWith("b7_cities:")) v = DEPTH.get("b7_cities:" + buildingId.substring(11));
        // Ids containing a path use only the last segment. Example: "other:city/dtc_bahnwart_t3"
        // looks up "b7_cities:dtc_bahnwart_t3" and gives 10.
        if (v == null) { int sl = buildingId.lastIndexOf('/'); if (sl >= 0) v = DEPTH.get("b7_cities:" + buildingId.substring(sl + 1)); }
        // Unknown ids give 0, which keepOut treats as a shallow cellar and skips.
        return v == null ? 0 : v;
    }

    /** Leert die Kanalzellen um tiefe Keller und zieht die Waende neu. */
    public static void keepOut(V5SewerWriter writer, List<V5TownPlan.Lot> lots) {
        int keptClear = 0, deep = 0;
        for (V5TownPlan.Lot lot : lots) {
            int d = depth(lot.buildingId());
            if (d < 6) continue;
            deep++;
            boolean riese = d >= 16;
            // Both bounds are inclusive and start one before the lot, giving a one-cell margin on
            // each side. Example: x0=10, w=4 covers x 9..14.
            for (int z = lot.z0() - 1; z <= lot.z0() + lot.h(); z++) {
                for (int x = lot.x0() - 1; x <= lot.x0() + lot.w(); x++) {
                    // Margin cells can fall outside the sewer grid at the edges, so they are
                    // skipped. The grid is stored row-major, with index x + z * w.
                    if (x < 0 || z < 0 || x >= writer.w || z >= writer.h) continue;
                    int i = x + z * writer.w;
                    // clear() returns 1 only for cells that were occupied, so keptClear counts
                    // cells actually emptied, not cells visited.
                    keptClear += clear(writer.upper, i);
                    if (riese) keptClear += clear(writer.lower, i);
                }
            }
        }
        // Redrawing walls after all clearing has finished means walls follow the final layout.
        // Both levels are redrawn even when only the upper one changed.
        if (deep > 0) { writer.walls(writer.upper); writer.walls(writer.lower); }
        LOG.info("B7 sewer: {} deep-cellar lots kept clear ({} cells)", deep, keptClear);
    }

    private static int clear(V5SewerWriter.Level lv, int i) {
        // kind 0 marks an empty cell, which is left alone and not counted.
        if (lv.kind[i] == 0) return 0;
        // All per-cell arrays and the props entry keyed by this index are reset together, so no
        // leftover channel, height or properties remain on an emptied cell.
        lv.kind[i] = 0;
        lv.channel[i] = false;
        lv.height[i] = 0;
        lv.props.remove(Integer.valueOf(i));
        return 1;
    }

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("B7SewerFix");
}
