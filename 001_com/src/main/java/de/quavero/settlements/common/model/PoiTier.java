/*
 * Six POI tiers, mapped to levels 1 to 6 by their ordinal.
 */
package de.quavero.settlements.common.model;

/** Mission tier of a POI, level 1 to 6. */
public enum PoiTier {
    T1, T2, T3, T4, T5, T6;

    public int level() {
        return ordinal() + 1;
    }

    /**
     * fromLevel(3) returns T3, and level 0 or 7 throws.
     */
    public static PoiTier fromLevel(int level) {
        if (level < 1 || level > values().length) throw new IllegalArgumentException("POI tier out of range: " + level);
        return values()[level - 1];
    }
}
