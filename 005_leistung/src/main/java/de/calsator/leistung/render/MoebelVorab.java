package de.calsator.leistung.render;

/** Schalter der Möbel-Vorabsicht; aus mit {@code -Db7.leistung.rein} oder {@code -Db7.leistung.moebelvorab=false}. */
public final class MoebelVorab {
    public static final boolean AN = !Boolean.getBoolean("b7.leistung.rein")
            && !"false".equalsIgnoreCase(System.getProperty("b7.leistung.moebelvorab"));

    private MoebelVorab() {
    }
}
