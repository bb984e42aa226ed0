/*
 * Builds an immutable set of retired building ids once at class load, from one fixed id, a default
 * group and a comma-separated system property. It then answers whether an id is retired and drops
 * retired candidates from a planning list, comparing only the part after the first colon.
 */
package com.ixnovik.cities.city.catalog;

import com.ixnovik.cities.city.planning.CityBuildingCandidate;

import java.util.Set;

/**
 * Einheitlicher Ausschluss abgesetzter Gebäude aus dem Plan.
 */
public final class RetiredBuildings {
    /** Feste Liste; Zusatz per -Db7.gebaeude.raus=id,id. */
    public static final Set<String> IDS;

    static {
        java.util.LinkedHashSet<String> set = new java.util.LinkedHashSet<>(java.util.List.of(
                "b7_cities:dtc_turm_aurora_t6"
        ));
        // The default group is kept unless the property is exactly "false"; leaving it unset keeps
        // it.
        if (!"false".equals(System.getProperty("b7.gebaeude.raus.nutzer"))) {
            set.addAll(java.util.List.of(
                    "b7_cities:dtc_lindenpassage_t4",
                    "b7_cities:dtc_roterziegel_schule_t3",
                    "b7_cities:dtc_ostspeicher_t5",
                    "b7_cities:dtc_westend_post_t3",
                    "b7_cities:dtc_kuehlhaus_sued_t4"
            ));
        }
        String extra = System.getProperty("b7.gebaeude.raus");
        if (extra != null) {
            for (String s : extra.split(",")) {
                String id = s.trim();
                if (!id.isEmpty()) {
                    // Bare ids get the b7_cities namespace, so "x_t3" becomes "b7_cities:x_t3";
                    // blank entries such as those from ",," are skipped.
                    set.add(id.contains(":") ? id : "b7_cities:" + id);
                }
            }
        }
        // Set.copyOf makes IDS unmodifiable and does not keep insertion order.
        IDS = java.util.Set.copyOf(set);
    }

    private RetiredBuildings() {
    }

    /** true wenn die Id (auch unter anderem Namespace) abgesetzt ist. */
    public static boolean retired(String id) {
        if (id == null) {
            return false;
        }
        if (IDS.contains(id)) {
            return true;
        }
        int colon = id.indexOf(':');
        // colon > 0 rejects ids that start with ":". With the default group,
        // "other:dtc_ostspeicher_t5" matches through "b7_cities:dtc_ostspeicher_t5".
        return colon > 0 && IDS.contains("b7_cities:" + id.substring(colon + 1));
    }

    /** Kandidatenliste gefiltert: abgesetzte Gebäude sind für den Plan nicht da. */
    public static java.util.List<CityBuildingCandidate> plannable(
            java.util.List<CityBuildingCandidate> candidates
    ) {
        // Returns the same list when nothing is retired, and otherwise a new unmodifiable list.
        return candidates.stream().noneMatch(c -> retired(c.buildingId()))
                ? candidates
                : candidates.stream().filter(c -> !retired(c.buildingId())).toList();
    }
}
