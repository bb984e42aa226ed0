/*
 * Rewrites the opening challenges of a challenge catalog and keeps their progress in step with
 * what players carry. katalog() must run first: it rebuilds the stone and log records through
 * their canonical constructors, may append a fiber challenge, and stores the item ids, trigger
 * signals and the aktiv flag that reihenfolge() and tick() depend on. reihenfolge() moves the
 * adjusted challenges to the front of the display list. tick() periodically compares inventory
 * counts with reported progress and reports the shortfall through reflectively found
 * ChallengeService methods. On failure the input lists are returned as given, or counting is
 * switched off for good.
 */
package de.calsator.leistung;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Start-Aufgaben: Die ersten Herausforderungen bekommen neue Ziele und werden
 * nach vorn sortiert.
 *
 *   Steine sammeln   ->  2 lose Steine sammeln
 *   Pflanzenfasern   ->  neu, 1 Pflanzenfaser sammeln (nur wenn der Katalog passt)
 *   Holz sammeln     ->  1 Brett sammeln
 *   Steinaxt         ->  unveraendert
 *
 * Ein Zaehler prueft alle 10 Ticks das Inventar der Spieler und meldet
 * fehlenden Fortschritt an den ChallengeService.
 *
 * Abschalten: -Db7.leistung.startaufgaben=false - Katalog, Reihenfolge und
 * Zaehler bleiben dann unveraendert. Der Zaehler schaltet sich beim ersten
 * Fehler ab.
 */
public final class StartAufgaben {

    /**
     * No instances; all state is static and shared by every caller.
     */
    private StartAufgaben() {
    }

    // ---- der Widerruf ---------------------------------------------------

    static final boolean AN = !"false".equals(
            System.getProperty("b7.leistung.startaufgaben"));

    /**
     * Challenge ids used to find entries in the catalog and display lists and to query progress.
     */
    static final String STEINE = "gather_stone";
    static final String FASERN = "gather_plant_fibers";
    static final String BRETTER = "gather_logs";
    static final String AXT = "craft_stone_axe";

    /**
     * Targets are also caps: pruefen() counts at most this many items when computing what to
     * report.
     */
    static final int ZIEL_STEINE = 2;
    static final int ZIEL_FASERN = 1;
    static final int ZIEL_BRETTER = 1;

    // ---- Zustand --------------------------------------------------------

    private static volatile boolean aktiv;
    /**
     * Set once tick() hits any error and never cleared, so counting stays off for the rest of the
     * run.
     */
    private static volatile boolean kaputt;

    // Ausloeser-Kennungen der angepassten Herausforderungen
    private static Object sigSteine;
    private static Object sigFasern;   // null, wenn die Fasern-Aufgabe nicht eingefuegt wurde
    private static Object sigBretter;

    // Item-Kennungen, die im Inventar gezaehlt werden, und per Reflexion geholte Methoden
    private static Object idStein;
    private static Object idFaser;
    /**
     * Accessor for the record's id component, cached from the first entry index() inspects and
     * reused for every later list.
     */
    private static Method mId;
    private static Method mDaten;
    private static Method mStand;
    private static Method mMelden;
    /**
     * The COLLECTED_ITEM constant of the enum taken by the reflected record method.
     */
    private static Object ausloeser;
    /**
     * Remembers which server instance fertig belongs to, without keeping that server alive.
     */
    private static WeakReference<Object> welt = new WeakReference<>(null);
    /**
     * UUIDs of players who have reached every target and are no longer inspected.
     */
    private static final Set<UUID> fertig = new HashSet<>();

    // ---- Katalog und Reihenfolge ----------------------------------------

    private static int index(List<?> katalog, String id) throws Exception {
        // Linear search; returns the first match or -1, including for an empty list, where mId
        // stays unset.
        for (int i = 0; i < katalog.size(); i++) {
            Object e = katalog.get(i);
            if (mId == null) {
                mId = e.getClass().getMethod("id");
            }
            if (id.equals(mId.invoke(e))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tauscht benannte Felder eines record gegen neue Werte - ueber den
     * kanonischen Konstruktor. Wirft, wenn ein Feld nicht existiert.
     */
    private static Object ersetzen(Object eintrag, Map<String, Object> austausch)
            throws Exception {

        Class<?> c = eintrag.getClass();
        RecordComponent[] felder = c.getRecordComponents();
        Class<?>[] arten = new Class<?>[felder.length];
        Object[] werte = new Object[felder.length];
        // Counts matched keys, because a key naming no record component would otherwise be
        // silently ignored.
        int getauscht = 0;

        for (int i = 0; i < felder.length; i++) {
            arten[i] = felder[i].getType();
            if (austausch.containsKey(felder[i].getName())) {
                werte[i] = austausch.get(felder[i].getName());
                getauscht++;
            } else {
                // Untouched components are read through their accessors, so the rebuilt record
                // keeps the original values.
                werte[i] = felder[i].getAccessor().invoke(eintrag);
            }
        }
        // Component names are unique, so a shortfall means at least one key matched nothing.
        if (getauscht != austausch.size()) {
            throw new IllegalStateException("Feld fehlt in " + c.getName()
                    + ": " + austausch.keySet());
        }
        // Looks up the canonical constructor by the component types in declaration order, which is
        // the order of the values array.
        Constructor<?> konstruktor = c.getDeclaredConstructor(arten);
        konstruktor.setAccessible(true);
        return konstruktor.newInstance(werte);
    }

    /** Die zu ersetzenden Felder einer Herausforderung samt Uebersetzungsschluesseln. */
    private static Map<String, Object> felder(String namel, Object symbol,
                                              Object signal, int ziel, int erfahrung) {
        // Every translation key is derived from one prefix; for example namel "bretter" yields
        // "b7_leistung.challenge.bretter.title".
        String l = "b7_leistung.challenge." + namel;
        Map<String, Object> m = new HashMap<>();
        m.put("iconItemId", symbol);
        m.put("triggerItemId", signal);
        m.put("target", ziel);
        m.put("xpReward", erfahrung);
        m.put("titleTranslationKey", l + ".title");
        m.put("descriptionTranslationKey", l + ".description");
        m.put("hintTranslationKey", l + ".hint");
        m.put("objectiveTranslationKey", l + ".objective");
        return m;
    }

    /**
     * Ersetzt die Steine- und die Holz-Aufgabe und fuegt, wenn die
     * Katalog-Groesse passt, eine Fasern-Aufgabe hinzu. Bei unerwartetem
     * Katalog oder einem Fehler bleibt der Katalog unveraendert.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> katalog(List<?> alle) {
        // When disabled, aktiv stays false, so reihenfolge() and tick() do nothing either.
        if (!AN || alle == null) {
            return (List<Object>) alle;
        }
        try {
            List<Object> liste = new ArrayList<>(alle);
            int i1 = index(liste, STEINE);
            int i3 = index(liste, BRETTER);
            int i4 = index(liste, AXT);
            // All three existing challenges must be present and no fiber challenge may exist yet,
            // which also keeps a repeated call from adding a second one.
            if (i1 < 0 || i3 < 0 || i4 < 0 || index(liste, FASERN) >= 0) {
                B7Leistung.LOGGER.info("B7LEISTUNG Start-Herausforderungen: Katalog"
                        + " unerwartet (Steine {}, Bretter {}, Steinaxt {}) - unveraendert",
                        i1, i3, i4);
                return (List<Object>) alle;
            }

            Object signalSteine = LastBruecke.kennung("b7_leistung", "challenge_signal/lose_steine");
            Object signalFasern = LastBruecke.kennung("b7_leistung", "challenge_signal/pflanzenfasern");
            Object signalBretter = LastBruecke.kennung("b7_leistung", "challenge_signal/bretter");
            Object idSteineItem = LastBruecke.kennung("b7_core", "loose_stone");
            Object idFaserItem = LastBruecke.kennung("b7_gear", "plant_fibers");
            // Captured before the set() below, so the fiber record is built from the unmodified
            // log record.
            Object holzstamm = liste.get(i3); // auch Vorlage fuer die Fasern-Aufgabe
            liste.set(i1, ersetzen(liste.get(i1),
                    felder("lose_steine", idSteineItem, signalSteine, ZIEL_STEINE, 50)));
            liste.set(i3, ersetzen(holzstamm,
                    felder("bretter", LastBruecke.kennung("minecraft", "oak_planks"), signalBretter, ZIEL_BRETTER, 50)));

            // Fasern-Aufgabe nur bei passender Katalog-Groesse
            boolean fasernDabei = alle.size() >= 42 && 42 + 2 * (alle.size() + 1 - 42) <= 64;
            if (fasernDabei) {
                Map<String, Object> felder = felder("pflanzenfasern", idFaserItem, signalFasern, ZIEL_FASERN, 40);
                // eigene id, damit index() die neue Aufgabe findet
                felder.put("id", FASERN);
                liste.add(ersetzen(holzstamm, felder));
            }

            // The static state is set only after every record was built, so a failure above leaves
            // the counter unconfigured.
            idStein = idSteineItem;
            idFaser = idFaserItem;
            sigSteine = signalSteine;
            sigBretter = signalBretter;
            sigFasern = fasernDabei ? signalFasern : null;
            aktiv = true;
            B7Leistung.LOGGER.info("B7LEISTUNG Start-Herausforderungen: lose Steine"
                    + " ({}), {}Bretter ({}), dann Steinaxt - Katalog {} Eintraege",
                    ZIEL_STEINE, fasernDabei ? "Pflanzenfasern (1), " : "", ZIEL_BRETTER, liste.size());
            // Returns an unmodifiable copy; List.copyOf throws on null elements, which the catch
            // below turns into the original list and aktiv false.
            return List.copyOf(liste);
        } catch (Throwable t) {
            // Also reverts aktiv if it had just been set before copyOf failed.
            aktiv = false;
            B7Leistung.LOGGER.info("B7LEISTUNG Start-Herausforderungen: Katalog"
                    + " nicht angepasst ({})", t.toString());
            return (List<Object>) alle;
        }
    }

    /**
     * Baut die Anzeigereihenfolge: Steine, [Fasern], Bretter, Axt, dann der Rest
     * unveraendert.
     */
    @SuppressWarnings("unchecked")
    public static List<Object> reihenfolge(List<?> angezeigt) {
        if (!aktiv || angezeigt == null) {
            return (List<Object>) angezeigt;
        }
        try {
            List<Object> bau = new ArrayList<>(angezeigt.size());

            // Missing ids are skipped, so without the fiber challenge the front holds three
            // entries.
            String[] reihenfolge = { STEINE, FASERN, BRETTER, AXT };
            for (String id : reihenfolge) {
                int idx = index(angezeigt, id);
                if (idx >= 0) {
                    bau.add(angezeigt.get(idx));
                }
            }
            int vorn = bau.size();
            for (Object e : angezeigt) {
                boolean schon = false;
                for (int i = 0; i < vorn; i++) {
                    // Compared by identity against only the front entries, so every other entry
                    // keeps its position relative to the rest.
                    if (bau.get(i) == e) {
                        schon = true;
                    }
                }
                if (!schon) {
                    bau.add(e);
                }
            }
            // A mismatch means the front entries did not match the rest by identity, so the given
            // list is returned as is.
            if (bau.size() != angezeigt.size()) {
                return (List<Object>) angezeigt;
            }
            StringBuilder s = new StringBuilder();
            // Logs up to the first seven ids.
            for (int i = 0; i < Math.min(7, bau.size()); i++) {
                s.append(i == 0 ? "" : ", ").append(mId.invoke(bau.get(i)));
            }
            B7Leistung.LOGGER.info("B7LEISTUNG Start-Herausforderungen:"
                    + " Reihenfolge {}, ... ({} Eintraege)", s, bau.size());
            return List.copyOf(bau);
        } catch (Throwable t) {
            B7Leistung.LOGGER.info("B7LEISTUNG Start-Herausforderungen: Reihenfolge"
                    + " unveraendert ({})", t.toString());
            return (List<Object>) angezeigt;
        }
    }

    /** Der erste Eintrag aus displayOrdered() des Dienstes, oder null. */
    static Object erste(Class<?> dienst) throws Exception {
        // Invoked with a null receiver, so displayOrdered must be a static method of the given
        // class.
        List<?> bau = (List<?>) dienst.getMethod("displayOrdered").invoke(null);
        return bau == null || bau.isEmpty() ? null : bau.get(0);
    }

    // ---- der Zaehler ----------------------------------------------------

    /** Prueft alle 10 Ticks (versetzt auf 5) die Inventare der Spieler. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void tick(int zaehler) {
        // Runs only when the counter modulo 10 is 5, for example at 5, 15 and 25.
        if (!aktiv || kaputt || zaehler % 10 != 5) {
            return;
        }
        try {
            MinecraftServer server = LastBruecke.server();
            if (server == null) {
                return;
            }
            // A different server instance means a new session, so the finished players are
            // forgotten.
            if (welt.get() != server) {
                welt = new WeakReference<>(server);
                fertig.clear();
            }
            List<ServerPlayer> spieler = server.getPlayerList().getPlayers();
            if (spieler.isEmpty()) {
                return;
            }

            if (mMelden == null) {
                // Methoden des ChallengeService einmalig per Reflexion holen
                Class<?> herausforderung = Class.forName(
                        "com.ixnovik.survival.challenge.ChallengeService");
                Method daten = herausforderung.getMethod("data", Player.class);
                // die record-Variante mit vier Parametern
                Method zaehlen = null;
                // If several four-parameter record methods exist, the last one returned wins.
                for (Method m : herausforderung.getMethods()) {
                    if (m.getName().equals("record") && m.getParameterCount() == 4) {
                        zaehlen = m;
                    }
                }
                if (zaehlen == null) {
                    throw new NoSuchMethodException("ChallengeService.record(4)");
                }
                // The enum type is taken from the second parameter; if it has no COLLECTED_ITEM,
                // the exception switches counting off.
                ausloeser = Enum.valueOf((Class<Enum>) zaehlen.getParameterTypes()[1], "COLLECTED_ITEM");
                // progress(String) is looked up on whatever type data(Player) returns.
                mStand = daten.getReturnType().getMethod("progress", String.class);
                mDaten = daten;
                // Assigned last, so the null check above repeats the lookup until it has fully
                // succeeded.
                mMelden = zaehlen;
            }

            for (ServerPlayer spieler1 : spieler) {
                if (!spieler1.isSpectator() && spieler1.isAlive()
                        && !fertig.contains(spieler1.getUUID())) {
                    pruefen(spieler1);
                }
            }
        } catch (Throwable t) {
            kaputt = true;
            B7Leistung.LOGGER.info("B7LEISTUNG Start-Herausforderungen:"
                    + " Zaehlen abgeschaltet ({})", t.toString());
        }
    }

    /**
     * Vergleicht den Inventarbestand (bis zum jeweiligen Ziel) mit dem
     * gemeldeten Stand und meldet die Differenz nach. Sind alle Ziele
     * erreicht, wird der Spieler nicht mehr geprueft.
     */
    private static void pruefen(ServerPlayer spieler) throws Exception {
        Object daten = mDaten.invoke(null, spieler);
        int steine = (int) mStand.invoke(daten, STEINE);
        int bretter = (int) mStand.invoke(daten, BRETTER);
        // ohne Fasern-Aufgabe gilt das Fasern-Ziel als erreicht
        int fasern = sigFasern == null ? 1 : (int) mStand.invoke(daten, FASERN);
        if (steine >= ZIEL_STEINE && bretter >= ZIEL_BRETTER && fasern >= ZIEL_FASERN) {
            fertig.add(spieler.getUUID());
            return;
        }

        int steineBestand = 0;
        int fasernBestand = 0;
        int plankenBestand = 0;
        Inventory inv = spieler.getInventory();
        for (int i = 0, n = inv.getContainerSize(); i < n; i++) {
            ItemStack st = inv.getItem(i);
            if (st.isEmpty()) {
                continue;
            }
            // Any item tagged as planks counts toward the board target, not only oak planks.
            if (st.is(ItemTags.PLANKS)) {
                plankenBestand += st.getCount();
            } else {
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(st.getItem());
                if (idStein.equals(id)) {
                    steineBestand += st.getCount();
                } else if (idFaser.equals(id)) {
                    fasernBestand += st.getCount();
                }
            }
        }

        // Reports only the shortfall: holding 5 stones with progress 1 gives min(5, 2) - 1 = 1,
        // while progress already above the held amount gives a negative value that melden() drops.
        melden(spieler, sigSteine, Math.min(steineBestand, ZIEL_STEINE) - steine);
        melden(spieler, sigBretter, Math.min(plankenBestand, ZIEL_BRETTER) - bretter);
        if (sigFasern != null) {
            melden(spieler, sigFasern, Math.min(fasernBestand, ZIEL_FASERN) - fasern);
        }
    }

    /** Meldet eine positive Anzahl gesammelter Items an den ChallengeService. */
    private static void melden(ServerPlayer spieler, Object signal, int anzahl) throws Exception {
        // Zero and negative differences are not reported, so progress is only ever raised.
        if (anzahl > 0) {
            mMelden.invoke(null, spieler, ausloeser, signal, anzahl);
        }
    }
}
