package de.calsator.gemeinschaft;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToIntFunction;

import net.minecraft.server.MinecraftServer;

/**
 * Gemeinsame Bausteine von Land-Sicherung und Flächenschutz: Besitzrecht,
 * Haltbarkeitsrechnung, Ablauf, Schutzradius und Überlappungsprüfung.
 */
public final class Schutz {

    /** Sondermarke für „nicht zerstörbar". */
    public static final double UNZERSTOERBAR = Double.POSITIVE_INFINITY;

    /**
     * One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000. Because it is a long, day counts
     * multiplied by it are computed in long.
     */
    static final long TAG_MS = 24L * 60 * 60 * 1000;

    /** Radius der Neulings-Zonen in Blöcken. */
    static final int NEULING_RADIUS = 32;

    /** Liefert die Stufe eines Spielers; wird von außen gesetzt. */
    public static volatile ToIntFunction<UUID> stufe;

    private Schutz() {
    }

    public static long jetzt() {
        return System.currentTimeMillis();
    }

    public static boolean online(MinecraftServer server, String spielerUuid) {
        // A malformed UUID string makes UUID.fromString throw, and that case counts as offline.
        try {
            return server != null
                    && server.getPlayerList().getPlayer(UUID.fromString(spielerUuid)) != null;
        } catch (IllegalArgumentException ungueltig) {
            return false;
        }
    }

    /** Halber Schutzradius um das Kernstück; {@link #deckt} ist INKLUSIV. */
    public static int halbe(MinecraftServer server) {
        // Example: landClaimSize 17 gives 8, so the zone spans 8 blocks on each side of the core,
        // 17 in all. The minimum of 1 keeps at least a 3x3 area even for sizes 0 or 1.
        return Math.max(1, Regeln.wert(server, "landClaimSize") / 2);
    }

    // ------------------------------------------------------------- Besitzrecht

    /**
     * Darf {@code gast} bauen, wo {@code besitzer} Bodenrecht hält? Gruppe und
     * Freundesliste des Besitzers gelten gleichberechtigt.
     */
    public static boolean darfBauen(String besitzer, String gast) {
        if (besitzer.equals(gast)) {
            return true;
        }
        // Only the owner's own friend list counts here. Unlike verbuendet, the guest's list is not
        // consulted.
        if (Daten.freunde(besitzer).contains(gast)) {
            return true;
        }
        Daten.Gruppe gruppe = Daten.gruppeVon(besitzer);
        return gruppe != null && gruppe.mitglieder.contains(gast);
    }

    /**
     * Sind die beiden verbündet? Die Freundesliste zählt in beide Richtungen,
     * dazu die Gruppe von {@code spieler}.
     */
    public static boolean verbuendet(String spieler, String anderer) {
        if (spieler.equals(anderer)) {
            return true;
        }
        // The friend test runs in both directions, but only the group of spieler is checked below.
        if (Daten.freunde(spieler).contains(anderer) || Daten.freunde(anderer).contains(spieler)) {
            return true;
        }
        Daten.Gruppe gruppe = Daten.gruppeVon(spieler);
        return gruppe != null && gruppe.mitglieder.contains(anderer);
    }

    // ----------------------------------------------------------- Haltbarkeit

    /**
     * Zuletzt gesehen: online ist das {@code jetzt}, sonst der spätere Wert aus
     * letztem Besuch und Setzzeit des Anspruchs.
     */
    static long zuletzt(MinecraftServer server, Daten.Anspruch anspruch) {
        if (online(server, anspruch.besitzer)) {
            return jetzt();
        }
        Daten.Spieler spieler = Daten.spieler(anspruch.besitzer);
        // Without a player record only the claim's setting time counts.
        return Math.max(spieler == null ? 0 : spieler.zuletzt, anspruch.gesetzt);
    }

    /** Verjährt? Online verjährt niemand. */
    public static boolean abgelaufen(MinecraftServer server, Daten.Anspruch anspruch) {
        // The comparison is strict. With expiry 7 days, a claim expires once more than 604,800,000
        // ms have passed since the owner was last seen.
        return jetzt() - zuletzt(server, anspruch) > Regeln.wert(server, "landClaimExpiryTime") * TAG_MS;
    }

    /**
     * Übersteigt der Anspruch das Kontingent des Besitzers? Gezählt werden die
     * später gesetzten Ansprüche desselben Besitzers.
     */
    public static boolean uebrigAusAnzahl(MinecraftServer server, Daten.Anspruch anspruch) {
        int anzahl = Regeln.wert(server, "landClaimCount");
        int aelter = 0;
        for (Daten.Anspruch anderer : Daten.inhalt().ansprueche) {
            if (anderer == anspruch || !anderer.besitzer.equals(anspruch.besitzer)) {
                continue;
            }
            // This counts the owner's claims set after this one. Equal times are broken by
            // hashCode, so only one of the pair counts the other. With landClaimCount 3, the three
            // newest stay and every older one is surplus. A count of 0 makes every claim surplus.
            if (anderer.gesetzt > anspruch.gesetzt
                    || (anderer.gesetzt == anspruch.gesetzt && anderer.hashCode() > anspruch.hashCode())) {
                aelter++;
            }
        }
        return aelter >= anzahl;
    }

    /** Schützt dieser Anspruch wirklich? Zahl und Verjährung entscheiden. */
    public static boolean aktiv(MinecraftServer server, Daten.Anspruch anspruch) {
        return !uebrigAusAnzahl(server, anspruch) && !abgelaufen(server, anspruch);
    }

    /** Liegt die Position im Schutzradius? Kanten zählen mit. */
    public static boolean deckt(MinecraftServer server, Daten.Anspruch anspruch, String dim, double x, double z) {
        int halbe = halbe(server);
        // floor maps fractional positions to their block, e.g. x = -0.5 lies in block -1.
        return anspruch.dim.equals(dim)
                && Math.abs(Math.floor(x) - anspruch.x) <= halbe
                && Math.abs(Math.floor(z) - anspruch.z) <= halbe;
    }

    /**
     * Fremde, aktive Schutzzone an dieser Stelle, oder {@code null}.
     * {@code spieler} {@code null} prüft ohne Ausnahme für Besitzer und Verbündete.
     */
    public static Daten.Anspruch fremderAnspruch(MinecraftServer server, String dim, double x, double z, String spieler) {
        for (Daten.Anspruch anspruch : Daten.inhalt().ansprueche) {
            if (!deckt(server, anspruch, dim, x, z)) {
                continue;
            }
            // The owner and allies are filtered before aktiv, which scans every claim. An inactive
            // claim is skipped, so it never hides an active one at the same spot.
            if (spieler != null && darfBauen(anspruch.besitzer, spieler)) {
                continue;
            }
            if (aktiv(server, anspruch)) {
                return anspruch;
            }
        }
        return null;
    }

    /** Der Anspruch, dessen Kernstück genau an dieser Stelle liegt, sonst {@code null}. */
    public static Daten.Anspruch anspruchAn(String dim, int x, int y, int z) {
        for (Daten.Anspruch anspruch : Daten.inhalt().ansprueche) {
            if (anspruch.x == x && anspruch.y == y && anspruch.z == z && anspruch.dim.equals(dim)) {
                return anspruch;
            }
        }
        return null;
    }

    /**
     * Teiler für den Schaden an fremdem Boden. 1.0 = kein Schutz, 2.0 = halber
     * Schaden, {@link #UNZERSTOERBAR} = Modifikator 0. Offline gilt erst nach
     * {@code landClaimOfflineDelay} Minuten der Offline-Modifikator, der dann je
     * nach {@code landClaimDecayMode} bis zur Verjährung abnimmt.
     */
    public static double haerte(MinecraftServer server, Daten.Anspruch anspruch) {
        if (!aktiv(server, anspruch)) {
            return 1.0;
        }
        boolean online = online(server, anspruch.besitzer);
        // max(0, ...) keeps a backwards clock from giving negative offline time.
        long offline = online ? 0 : Math.max(0, jetzt() - zuletzt(server, anspruch));
        boolean onlinePhase = online
                || offline < Regeln.wert(server, "landClaimOfflineDelay") * 60000L;
        int wert = Regeln.wert(server,
                onlinePhase ? "landClaimOnlineDurabilityModifier" : "landClaimOfflineDurabilityModifier");
        // 0 means indestructible in either phase.
        if (wert == 0) {
            return UNZERSTOERBAR;
        }
        // Values of 1 or less, negatives included, give 1.0, i.e. no reduction.
        if (onlinePhase || wert <= 1) {
            return Math.max(1, wert);
        }
        // anteil is capped at 1 once the full expiry time has passed. Example: modifier 4 and half
        // the expiry gone. Mode 0 gives 1 + 3 * 0.5 = 2.5, mode 1 gives 4^0.5 = 2, and mode 2
        // stays at 4.
        double anteil = Math.min(1.0, offline / (double) (Regeln.wert(server, "landClaimExpiryTime") * TAG_MS));
        return switch (Regeln.wert(server, "landClaimDecayMode")) {
            case 1 -> Math.max(1.0, Math.pow(wert, 1.0 - anteil));
            case 2 -> wert;
            default -> 1.0 + (wert - 1) * (1.0 - anteil);
        };
    }

    /**
     * Prüft, ob an dieser Stelle ein Anspruch gesetzt werden darf.
     * {@code null} = frei, sonst Meldungsschlüssel und störender Anspruch.
     */
    public static Object[] platzierung(MinecraftServer server, String dim, int x, int z, String spieler) {
        int halbe = halbe(server);
        // Example: halbe 8 and dead zone 5 give max(17, 14) = 17, the minimum spacing at which two
        // zones cannot overlap. Dead zone 12 gives 21.
        int neutral = Math.max(2 * halbe + 1, halbe + Regeln.wert(server, "landClaimDeadZone") + 1);
        for (Daten.Anspruch anspruch : Daten.inhalt().ansprueche) {
            // Own, allied and inactive claims never block placement.
            if (!anspruch.dim.equals(dim) || darfBauen(anspruch.besitzer, spieler) || !aktiv(server, anspruch)) {
                continue;
            }
            // Chebyshev distance, matching the square zones.
            int max = Math.max(Math.abs(anspruch.x - x), Math.abs(anspruch.z - z));
            if (max <= halbe) {
                return new Object[]{"b7_gemeinschaft.claim.in_foreign", anspruch};
            }
            if (max < neutral) {
                return new Object[]{"b7_gemeinschaft.claim.dead_zone", anspruch};
            }
        }
        return null;
    }

    // --------------------------------------------------------- Neulings-Zonen

    public record Zone(String dim, double x, double y, double z, long bisTick) { }

    /** Kurzlebige Zonen, nur im Speicher gehalten. */
    private static final List<Zone> NEULINGE = new ArrayList<>();

    /** Setzt eine Neulings-Zone; eine ältere an derselben Stelle wird ersetzt. */
    public static synchronized void neulingZone(String dim, double x, double y, double z, long bisTick) {
        // Zones match by dimension, x and z with exact double equality; y is ignored.
        NEULINGE.removeIf(altes -> altes.dim.equals(dim) && altes.x == x && altes.z == z);
        NEULINGE.add(new Zone(dim, x, y, z, bisTick));
    }

    public static synchronized void neulingeAufraeumen(long jetztTick) {
        // bisTick <= jetztTick counts as over, the same rule spawnVerboten uses.
        NEULINGE.removeIf(zone -> zone.bisTick <= jetztTick);
    }

    /**
     * Ist Spawn an dieser Stelle gesperrt? Gesperrt sind aktive Schutzzonen, die
     * Umgebung nicht verjährter Betten und laufende Neulings-Zonen
     * ({@link #NEULING_RADIUS} Blöcke).
     */
    public static boolean spawnVerboten(MinecraftServer server, String dim, double x, double y, double z, long jetztTick) {
        // Passing null means no owner exceptions, so any active claim blocks.
        if (fremderAnspruch(server, dim, x, z, null) != null) {
            return true;
        }
        int tot = Regeln.wert(server, "bedrollDeadZoneSize");
        if (tot > 0) {
            long ablauf = Regeln.wert(server, "bedrollExpiryTime") * TAG_MS;
            long jetzt = jetzt();
            // Squared distances avoid sqrt. Example: size 4 compares against 16.
            double quadrat = (double) tot * tot;
            for (Map.Entry<String, Daten.Spieler> eintrag : Daten.inhalt().spieler.entrySet()) {
                Daten.Spieler sp = eintrag.getValue();
                if (!sp.bett || !dim.equals(sp.bettDim)) {
                    continue;
                }
                // The +0.5 measures from the bed block's centre.
                double dx = sp.bx + 0.5 - x;
                double dy = sp.by + 0.5 - y;
                double dz = sp.bz + 0.5 - z;
                // A bed blocks spawns while its owner was seen within bedrollExpiryTime days or is
                // online.
                if (dx * dx + dy * dy + dz * dz <= quadrat
                        && (jetzt - sp.zuletzt <= ablauf || online(server, eintrag.getKey()))) {
                    return true;
                }
            }
        }
        // Same monitor as the synchronized static methods that change NEULINGE.
        synchronized (Schutz.class) {
            for (Zone zone : NEULINGE) {
                // Zones past their tick are skipped even if cleanup has not removed them yet.
                if (zone.bisTick <= jetztTick || !zone.dim.equals(dim)) {
                    continue;
                }
                double dx = zone.x - x;
                double dz = zone.z - z;
                // Horizontal distance only: 32 * 32 = 1024.
                if (dx * dx + dz * dz <= NEULING_RADIUS * NEULING_RADIUS) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Stufe über den gesetzten Hook; -1, wenn keiner gesetzt ist oder er fehlschlägt. */
    public static int stufeVon(UUID spieler) {
        // The volatile field is read once, so a concurrent change between the null test and the
        // call cannot hit a null.
        ToIntFunction<UUID> hook = stufe;
        try {
            return hook == null ? -1 : hook.applyAsInt(spieler);
        } catch (RuntimeException | LinkageError storung) {
            return -1;
        }
    }

    /** Eine Stunde in Spielzeit, in Ticks, nach der eingestellten Tageslänge. */
    public static long stundenTicks(MinecraftServer server) {
        int minuten = Regeln.wert(server, "dayMinutes");
        if (minuten <= 0) {
            minuten = 60;
        }
        // 1200 ticks per minute. Example: 20 minutes gives 24,000 / 24 = 1000 ticks, the fallback
        // 60 gives 3000, and the floor is 1.
        return Math.max(1, minuten * 1200L / 24);
    }
}
