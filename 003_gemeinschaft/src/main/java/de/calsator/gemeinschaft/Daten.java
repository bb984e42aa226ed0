/*
 * Keeps the community's saved state (claims, players, allies and groups) in one static Inhalt that
 * Gson reads from and writes to a JSON file in the world folder. laden must run first: it sets the
 * file path and replaces the state. Callers then change the objects reached through inhalt() and
 * mark each change with geaendert(). speichernWennNoetig writes only while that flag is set, and
 * schliessen saves once more before resetting everything.
 */
package de.calsator.gemeinschaft;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gespeicherter Stand der Gemeinschaft: Ansprueche, Spieler, Verbuendete und
 * Gruppen, als JSON im Weltordner.
 */
public final class Daten {

    public static final Logger LOG = LoggerFactory.getLogger(Gemeinschaft.ID);

    /** Dateiname im Weltordner. */
    static final String DATEI = "b7_gemeinschaft.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Ein gesetzter Anspruchblock. */
    public static final class Anspruch {
        public String dim;
        public int x;
        public int y;
        public int z;
        public String besitzer;
        public long gesetzt;
    }

    /** Was von einem Spieler bekannt ist. */
    public static final class Spieler {
        public String name;
        public long zuletzt;
        public boolean bett;
        public String bettDim;
        public int bx;
        public int by;
        public int bz;
    }

    /** Eine Gruppe; der Fuehrer ist auch Mitglied. */
    public static final class Gruppe {
        /**
         * The leader's UUID is in this list too, and gruppeVon finds a player's group only through
         * it.
         */
        public List<String> mitglieder = new ArrayList<>();
        public String fuehrer;
    }

    /** Alles, was gespeichert wird. */
    public static final class Inhalt {
        public List<Anspruch> ansprueche = new ArrayList<>();
        public Map<String, Spieler> spieler = new LinkedHashMap<>();
        /**
         * Keyed by the UUID that added the allies, so the relation is one-sided: an entry for one
         * player says nothing about the other's own set.
         */
        public Map<String, Set<String>> freunde = new LinkedHashMap<>();
        public List<Gruppe> gruppen = new ArrayList<>();
    }

    private static Inhalt inhalt = new Inhalt();
    /**
     * Null before laden, after schliessen and after an unreadable file; speichernWennNoetig writes
     * nothing while it is null.
     */
    private static Path datei;
    private static boolean geaendert;

    private Daten() {}

    /**
     * Returns the live state, not a copy: code that changes it must call geaendert() or the change
     * is not saved.
     */
    public static Inhalt inhalt() {
        return inhalt;
    }

    /** Liest den Stand aus dem Weltordner; ohne Datei beginnt er leer. */
    public static synchronized void laden(Path weltordner) {
        datei = weltordner.resolve(DATEI);
        // State and flag are reset before reading, so a missing file, an empty file (where Gson
        // returns null) or a parse failure all leave an empty state.
        inhalt = new Inhalt();
        geaendert = false;
        if (!Files.exists(datei)) {
            return;
        }
        try (Reader leser = Files.newBufferedReader(datei, StandardCharsets.UTF_8)) {
            Inhalt gelesen = GSON.fromJson(leser, Inhalt.class);
            if (gelesen != null) {
                inhalt = gelesen;
            }
        } catch (IOException | RuntimeException fehler) {
            LOG.error("Gemeinschaftsdaten {} nicht lesbar", datei, fehler);
            // Dropping the path makes every later save return early, so the unreadable file stays
            // on disk unchanged while play continues on the empty state.
            datei = null;
        }
    }

    /** Speichert und vergisst den Stand, wenn der Server anhaelt. */
    public static synchronized void schliessen() {
        // Saving must come first, since the reset below clears the flag and the path it needs.
        speichernWennNoetig();
        datei = null;
        inhalt = new Inhalt();
        geaendert = false;
    }

    public static synchronized void geaendert() {
        geaendert = true;
    }

    public static synchronized void speichernWennNoetig() {
        if (!geaendert || datei == null) {
            return;
        }
        // Writing to a sibling temp file and moving it over the target means a failed write leaves
        // the previous file intact.
        Path neu = datei.resolveSibling(DATEI + ".tmp");
        try {
            try (Writer schreiber = Files.newBufferedWriter(neu, StandardCharsets.UTF_8)) {
                GSON.toJson(inhalt, schreiber);
            }
            Files.move(neu, datei, StandardCopyOption.REPLACE_EXISTING);
            // The flag is cleared only after the move succeeds; on an IOException it stays set, so
            // the next call tries again.
            geaendert = false;
        } catch (IOException fehler) {
            LOG.error("Gemeinschaftsdaten {} nicht gespeichert", datei, fehler);
        }
    }

    /** Legt den Spieler an oder aktualisiert seinen Namen. */
    public static Spieler spielerAnlegen(String uuid, String name) {
        // A new entry alone does not mark a change, but a non-null name does: a fresh Spieler has
        // no name yet, so a first call with a name always counts.
        Spieler spieler = inhalt.spieler.computeIfAbsent(uuid, u -> new Spieler());
        if (name != null && !name.equals(spieler.name)) {
            spieler.name = name;
            geaendert();
        }
        return spieler;
    }

    public static Spieler spieler(String uuid) {
        return inhalt.spieler.get(uuid);
    }

    /** Gespeicherter Name, sonst die UUID selbst. */
    public static String name(String uuid) {
        Spieler spieler = spieler(uuid);
        return spieler != null && spieler.name != null ? spieler.name : uuid;
    }

    /** UUID zum gespeicherten Namen (Gross-/Kleinschreibung egal), sonst {@code null}. */
    public static String uuidVonName(String name) {
        // Linear scan in insertion order; if two players share a name the first entry wins, and
        // name must not be null.
        for (Map.Entry<String, Spieler> eintrag : inhalt.spieler.entrySet()) {
            if (name.equalsIgnoreCase(eintrag.getValue().name)) {
                return eintrag.getKey();
            }
        }
        return null;
    }

    /** Die Verbuendeten, die {@code uuid} selbst eingetragen hat. */
    public static Set<String> freunde(String uuid) {
        Set<String> freunde = inhalt.freunde.get(uuid);
        return freunde == null ? Set.of() : freunde;
    }

    public static boolean freundHinzu(String uuid, String freund) {
        boolean neu = inhalt.freunde.computeIfAbsent(uuid, u -> new LinkedHashSet<>()).add(freund);
        if (neu) {
            geaendert();
        }
        return neu;
    }

    public static boolean freundWeg(String uuid, String freund) {
        Set<String> freunde = inhalt.freunde.get(uuid);
        if (freunde == null || !freunde.remove(freund)) {
            return false;
        }
        if (freunde.isEmpty()) {
            inhalt.freunde.remove(uuid);
        }
        geaendert();
        return true;
    }

    public static Gruppe gruppeVon(String uuid) {
        // Returns the first group listing the UUID; Gruppen only lets a player join while
        // gruppeVon finds no group for him, which keeps the match unique.
        for (Gruppe gruppe : inhalt.gruppen) {
            if (gruppe.mitglieder.contains(uuid)) {
                return gruppe;
            }
        }
        return null;
    }
}
