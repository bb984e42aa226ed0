// Stand-in for b7_survival (com.ixnovik.survival.xp.B7Regeln): the pages of the world-settings screen.
package com.ixnovik.survival.xp;

import java.util.ArrayList;
import java.util.List;

public final class B7Regeln {
    /** Rule keys per page; b7_survival's own three pages first. */
    public static final List<List<String>> SEITEN = new ArrayList<>(List.of(List.of(), List.of(), List.of()));

    private B7Regeln() {}
}
