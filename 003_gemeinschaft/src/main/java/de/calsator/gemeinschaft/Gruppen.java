package de.calsator.gemeinschaft;

import java.util.HashMap;
import java.util.Map;

/**
 * Gruppen bilden: Einladungen (nur im Speicher), Beitritt und Austritt. Die
 * Gruppen selbst stehen in {@link Daten}.
 */
public final class Gruppen {

    /** Hoechstzahl der Mitglieder einer Gruppe. */
    static final int GROESSE = 8;

    /** Eingeladener -> Einladender. */
    private static final Map<String, String> EINLADUNGEN = new HashMap<>();

    private Gruppen() {}

    /** {@code von} laedt {@code wen} ein; liefert einen Fehlerschluessel oder {@code null}. */
    public static synchronized String einladen(String von, String wen) {
        if (von.equals(wen)) {
            return "b7_gemeinschaft.party.self";
        }
        if (Daten.gruppeVon(wen) != null) {
            return "b7_gemeinschaft.party.already_in_party";
        }
        Daten.Gruppe gruppe = Daten.gruppeVon(von);
        if (gruppe != null && !gruppe.fuehrer.equals(von)) {
            return "b7_gemeinschaft.party.not_leader";
        }
        if (gruppe != null && gruppe.mitglieder.size() >= GROESSE) {
            return "b7_gemeinschaft.party.full";
        }
        EINLADUNGEN.put(wen, von);
        return null;
    }

    /** Nimmt die offene Einladung an; liefert die Gruppe oder {@code null}. */
    public static synchronized Daten.Gruppe annehmen(String wer) {
        String von = EINLADUNGEN.remove(wer);
        if (von == null || Daten.gruppeVon(wer) != null) {
            return null;
        }
        Daten.Gruppe gruppe = Daten.gruppeVon(von);
        if (gruppe == null) {
            gruppe = new Daten.Gruppe();
            gruppe.fuehrer = von;
            gruppe.mitglieder.add(von);
            Daten.inhalt().gruppen.add(gruppe);
        } else if (!gruppe.fuehrer.equals(von) || gruppe.mitglieder.size() >= GROESSE) {
            return null;
        }
        gruppe.mitglieder.add(wer);
        Daten.geaendert();
        return gruppe;
    }

    /** Lehnt die offene Einladung ab; liefert den Einladenden oder {@code null}. */
    public static synchronized String ablehnen(String wer) {
        return EINLADUNGEN.remove(wer);
    }

    /**
     * Verlaesst die Gruppe; liefert sie mit den uebrigen Mitgliedern oder
     * {@code null}. Ein Fuehrer gibt die Fuehrung weiter, eine Gruppe mit nur
     * einem Mitglied loest sich auf.
     */
    public static synchronized Daten.Gruppe verlassen(String wer) {
        Daten.Gruppe gruppe = Daten.gruppeVon(wer);
        if (gruppe == null) {
            return null;
        }
        gruppe.mitglieder.remove(wer);
        if (gruppe.mitglieder.size() < 2) {
            Daten.inhalt().gruppen.remove(gruppe);
        } else if (gruppe.fuehrer.equals(wer)) {
            gruppe.fuehrer = gruppe.mitglieder.get(0);
        }
        Daten.geaendert();
        return gruppe;
    }

    /** Wer {@code wer} eingeladen hat, solange die Einladung offen ist. */
    public static synchronized String offeneEinladungVon(String wer) {
        return EINLADUNGEN.get(wer);
    }
}
