/*
 * Keeps one lock-free flag per cache number, sized to NAMEN, so that each cache is named in the
 * log only once.
 */
package de.calsator.leistung.render;

import de.calsator.leistung.B7Leistung;

import java.util.concurrent.atomic.AtomicIntegerArray;

/** Meldet je Zwischenspeicher (Nummer 0–7) einmal, dass er zum ersten Mal getroffen hat. */
public final class Aktiv {
    /**
     * The index is the number passed to melde; the empty entries have no name.
     */
    private static final String[] NAMEN = {"", "Bunkertür-Texturen", "", "HUD-Glyphen", "Möbel-Vorabsicht",
            "Stations-Texturen", "", ""};
    private static final AtomicIntegerArray GEMELDET = new AtomicIntegerArray(NAMEN.length);

    private Aktiv() {
    }

    public static void melde(int nummer) {
        // getAndSet returns the previous flag, so only the first caller for a number, across all
        // threads, sees 0 and logs.
        if (GEMELDET.getAndSet(nummer, 1) == 0) {
            B7Leistung.LOGGER.info("B7LEISTUNG aktiv: Zwischenspeicher {}", NAMEN[nummer]);
        }
    }
}
