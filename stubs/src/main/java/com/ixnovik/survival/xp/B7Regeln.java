// Stand-in for b7_survival (com.ixnovik.survival.xp.B7Regeln): the pages of the world-settings screen and the world's rule values it sets.
package com.ixnovik.survival.xp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class B7Regeln {
    /** Rule keys per page; b7_survival's own three pages first. */
    public static final List<List<String>> SEITEN = new ArrayList<>(List.of(List.of(), List.of(), List.of()));

    /** The world's rule values by key, as the world settings last set them (Done); a rule not set keeps its default. */
    public static final Map<String, Integer> WERTE = new ConcurrentHashMap<>();

    private B7Regeln() {}
}
