package de.calsator.stadtbild.plan;

/** Abstand ohne die Ueberlauf-Vorsorge von Math.hypot; fuer Stadtraster-Werte reicht das. */
public final class Schnell {
    private Schnell() {}

    public static double hypot(double x, double y) {
        return Math.sqrt(x * x + y * y);
    }
}
