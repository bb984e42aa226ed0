package de.calsator.leistung;

/**
 * Ob die Zusatzstadt-Planung auf Verdacht vorausrechnen darf: während des Serverstarts immer,
 * danach nur mit {@code zusatzstadt_vorausrechnen_im_spiel}.
 */
public final class Voraus {
    /** Vorausrechnen gerade erlaubt. */
    public static volatile boolean erlaubt = true;

    private Voraus() {
    }

    public static void serverStart() {
        erlaubt = true;
    }

    public static void serverGestartet() {
        try {
            erlaubt = B7Leistung.WELTGEN_VORAUS_IM_SPIEL.get();
        } catch (RuntimeException nichtGeladen) {
            erlaubt = false;
        }
    }
}
