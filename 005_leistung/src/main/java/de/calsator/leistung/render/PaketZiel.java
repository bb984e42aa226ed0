package de.calsator.leistung.render;

/**
 * Klammert einen HUD-Durchgang: zwischen {@link #anfang} und {@link #ende} gehören alle
 * Zeichenaufrufe zu einem Paket; {@link #imHud()} sagt, ob gerade eines offen ist.
 */
public final class PaketZiel {
    private static int tiefe;

    private PaketZiel() {
    }

    public static void anfang() {
        tiefe++;
    }

    public static void ende() {
        if (tiefe > 0) tiefe--;
        if (tiefe == 0) Glyphen.schliesse();
    }

    public static boolean imHud() {
        return tiefe > 0;
    }
}
