package de.calsator.leistung;

/**
 * Chunk-Erzeugung ohne Leerlauf zwischen den Schritten (Schalter {@code weltgen_ablauf}): die
 * Aufgabenfolgen der Weltgen- und Licht-Schritte werden gebündelt abgearbeitet.
 */
public final class Ablauf {
    private Ablauf() {
    }

    public static boolean an() {
        try {
            return !Boolean.getBoolean("b7.leistung.rein") && B7Leistung.WELTGEN_ABLAUF.get();
        } catch (RuntimeException nichtGeladen) {
            return false;
        }
    }

    /** Ob die Aufgabenfolge dieses Namens gebündelt geleert wird. */
    public static boolean leeren(String name) {
        return "worldgen".equals(name) || "light".equals(name);
    }
}
