/*
 * Reads and writes the chosen profile as the constant's name in one text file inside the config
 * folder.
 */
package de.calsator.leistung;

import java.nio.file.Files;
import java.nio.file.Path;

/** Die gespeicherte {@link Leistungswahl} in {@code config/b7_leistung_profil.txt}. */
public final class LeistungsEinstellung {
    private LeistungsEinstellung() {
    }

    private static Path datei() {
        return LastBruecke.konfigOrdner().resolve("b7_leistung_profil.txt");
    }

    /** Die gespeicherte Wahl; ohne lesbare Datei {@link Leistungswahl#AUTOMATISCH}. */
    public static Leistungswahl gewaehlt() {
        try {
            // Trim drops the newline that speichern writes; a missing file or an unknown or empty
            // name makes valueOf or readString throw, which falls back to AUTOMATISCH.
            return Leistungswahl.valueOf(Files.readString(datei()).trim());
        } catch (Exception fehlt) {
            return Leistungswahl.AUTOMATISCH;
        }
    }

    public static void speichern(Leistungswahl wahl) {
        try {
            // Creates the folder first; any I/O failure surfaces as IllegalStateException.
            Files.createDirectories(datei().getParent());
            Files.writeString(datei(), wahl.name() + "\n");
        } catch (Exception e) {
            throw new IllegalStateException("Leistungsprofil nicht gespeichert: " + e, e);
        }
    }
}
