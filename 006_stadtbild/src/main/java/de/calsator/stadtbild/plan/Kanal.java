package de.calsator.stadtbild.plan;

import com.ixnovik.cities.city.v5.V5TownPlan;

/**
 * Kanal-Haken: der Stadtplan des gerade gebauten Kanalnetzes, je Thread.
 * Abschaltbar mit {@code -Db7.kanal=false}; die Knoten werden mit
 * {@code -Db7.kanal.knoten=true} protokolliert.
 */
public final class Kanal {
    private Kanal() {}

    private static final boolean AN = !"false".equals(System.getProperty("b7.kanal"));
    private static final boolean KNOTEN = Boolean.getBoolean("b7.kanal.knoten");

    /** Plan der Stadt, deren Kanal gerade entsteht. */
    public static final ThreadLocal<V5TownPlan> PLAN = new ThreadLocal<>();

    public static boolean an() {
        return AN;
    }

    public static boolean knotenAn() {
        return KNOTEN;
    }
}
