package de.calsator.leistung;

import static de.calsator.leistung.B7Leistung.LOGGER;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetChunkCacheRadiusPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Dosiert die Lastspitzen beim Erzeugen und Laden der Welt: Zubringer-Zellen
 * im Spiel nach Spielerabstand, Prozessorkappen beim Laden und Betreten,
 * Thread-Vorrang fuer Bild und Spieltakt sowie die Sichtweite in der
 * Prolog-Stadt.
 */
public final class Lastregler {

  private Lastregler() {}

  /** Schalter: {@code -Db7.leistung.lastregler=false} schaltet alles ab. */
  public static final boolean AN =
      !"false".equals(System.getProperty("b7.leistung.lastregler"));

  /** Laeuft ein Klient (nicht der dedizierte Server)? */
  static final boolean KLIENT = klient();

  /** "Spieler in der Naehe" bis zu dieser Entfernung (Bloecke). */
  static final double NAH = 3500;

  /** Hoechstpause der Zubringer-Schleife im Spiel. */
  static final long MAX_PAUSE_MS = 120_000;

  private static boolean klient() {
    try {
      return LastBruecke.klient();
    } catch (Throwable e) {
      return false;
    }
  }

  /** Spielerpositionen in der Oberwelt (x,z), vom Serverthread je Takt geschrieben. */
  static volatile double[] spieler = new double[0];

  /** Ist ein Spieler im Spiel und die Weltvorbereitung vorbei? */
  public static volatile boolean spielLaeuft;

  /** Der Prolog-Sonderfall (niemand in der Oberwelt) beendet die Vorbereitung
   *  je Lauf nur einmal. */
  private static volatile boolean vorbereitungAbgegeben;

  /**
   * Sammelt die Spielerpositionen der Oberwelt und reicht den Takt an den
   * Einstieg weiter. Stehen alle Spieler ausserhalb der Oberwelt, endet die
   * Oberwelt-Vorbereitung einmal.
   */
  static void serverTakt() {
    if (!AN) return;
    VorlagenDfu.takt();
    try {
      MinecraftServer server = LastBruecke.server();
      if (server == null) {
        spieler = new double[0];
        // No server means the session is over: state is reset so the next world starts fresh.
        spielLaeuft = vorbereitungAbgegeben = false;
        prologStadt = null;
        prologGekappt.clear(); // Sitzungsende
        Einstieg.zuruecksetzen();
        return;
      }
      List<ServerPlayer> spielerListe = server.getPlayerList().getPlayers();
      ServerLevel ow = server.overworld();
      double[] pos = new double[spielerListe.size() * 2];
      int i = 0;
      for (ServerPlayer spieler : spielerListe) {
        // Spieler in anderen Dimensionen (z. B. Prolog) zaehlen hier nicht
        if (spieler.level() != ow) continue;
        pos[i++] = spieler.getX();
        pos[i++] = spieler.getZ();
      }
      // A new array is built each tick, so readers of the volatile field always see a complete set
      // of pairs.
      spieler = Arrays.copyOf(pos, i);
      // Spieler vorhanden, aber keiner in der Oberwelt: die Vorbereitung endet
      // einmal. Im Hauptmenue ist die Liste leer, dort endet nichts.
      if (i == 0 && !spielerListe.isEmpty() && !vorbereitungAbgegeben
          && Vorbereitung.volleKraft() && Vorbereitung.phase != Vorbereitung.Phase.ANLEGEN) {
        vorbereitungAbgegeben = true;
        LOGGER.info("B7LEISTUNG Vorbereitung: kein Spieler in der Oberwelt "
            + "(z. B. Prolog) - Oberwelt-Vorbereitung endet jetzt");
        Vorbereitung.betreten();
        if (Vorbereitung.phase == Vorbereitung.Phase.ERZEUGEN) {
          Vorbereitung.fertigNs = System.nanoTime();
          Vorbereitung.phase = Vorbereitung.Phase.FERTIG;
        }
      }
      spielLaeuft = !spielerListe.isEmpty() && !Vorbereitung.volleKraft();
      Einstieg.takt(server, spielerListe);
    } catch (Throwable t) {
      // der Takt darf nie den Server sprengen
    }
  }

  // === Stationssuche ===

  /** Hoechstzahl Orte, nach der die Stationssuche ihren besten Platz nimmt. */
  public static final int STATION_GRENZE =
      Math.max(40, Integer.getInteger("b7.leistung.stationsuche", 100));

  private static ThreadPoolExecutor luftDienst;
  private static volatile boolean luftGemeldet;

  /** Meldet das Ende der Platzsuche fuer die Prolog-Station. */
  public static void stationGrenze(int orte, boolean passend) {
    LOGGER.info("B7LEISTUNG Prolog-Station: Platzsuche nach {} Orten beendet "
        + "({}) - statt bis zu ~1900 Gebiete nachzuladen", orte,
        passend ? "bester Platz bis dahin" : "kein passender Platz, keine Station");
  }

  // === Luftraum-Abtastung ===

  /**
   * Fuehrt die Luftraum-Abtastung (Umgebungsklang) auf einem festen
   * Hintergrund-Thread aus statt je Lauf einen neuen Thread zu starten.
   */
  public static void luftAbtastung(Thread arbeiter) {
    if (!AN || "false".equals(System.getProperty("b7.leistung.luftscan"))) {
      arbeiter.start();
      return;
    }
    try {
      luftDienst().execute(arbeiter);
      if (!luftGemeldet) {
        luftGemeldet = true;
        LOGGER.info("B7LEISTUNG Lastregler: Luftraum-Abtastung (Umgebungsklang) "
            + "auf einem festen Hintergrund-Thread statt je Lauf ein neuer");
      }
    } catch (Throwable vergebens) {
      // If the pool rejects the task, the scan still runs on its own thread.
      arbeiter.start();
    }
  }

  private static synchronized ThreadPoolExecutor luftDienst() {
    if (luftDienst == null) {
      // Ein Arbeiter, der nach 30 s Ruhe endet
      ThreadPoolExecutor dienst = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
          new LinkedBlockingQueue<>(),
          r -> {
            Thread th = new Thread(r, "b7-luftabtastung");
            th.setDaemon(true);
            // NORM_PRIORITY - 2 is 3.
            th.setPriority(Thread.NORM_PRIORITY - 2);
            return th;
          });
      // The single worker also ends after 30 s idle; the next task starts a new one.
      dienst.allowCoreThreadTimeOut(true);
      luftDienst = dienst;
    }
    return luftDienst;
  }

  // === Biom-Adapterspeicher ===

  /** Groesse des Biom-Adapterspeichers. */
  public static final int BIOM_SPEICHER =
      Math.max(64, Integer.getInteger("b7.leistung.biomspeicher", 512));

  private static final ThreadLocal<BlockPos.MutableBlockPos> BIOM_POS =
      ThreadLocal.withInitial(BlockPos.MutableBlockPos::new);

  /** Eine wiederverwendbare Position, nur fuer den aufrufenden Thread gueltig. */
  public static BlockPos.MutableBlockPos biomPos() {
    return BIOM_POS.get();
  }

  // === Prolog-Sichtbegrenzung ===

  /** Sichtweite in der Prolog-Stadt (Chunks); unter 2 abgeschaltet. */
  static final int PROLOG_SICHT = Integer.getInteger("b7.leistung.prologsicht", 8);

  /** Die Prolog-Stadt, fuer die die Sichtweite zuletzt gesetzt wurde. */
  private static Object prologStadt;
  private static int prologNormal = -1;
  /** Spieler mit gekappter Sichtweite: UUID -> Spielerobjekt beim Kappen. */
  private static final Map<UUID, Object> prologGekappt = new HashMap<>();
  private static Object prologServer;
  private static ServerLevel prologStadtLv;
  /** Gemeldete ungeladene Chunks beim Klettern (Protokoll-Begrenzung). */
  private static int kletterGemeldet;
  private static boolean syncGemeldet;

  /** Ab dieser Entfernung vom Startpunkt gelten die Zubringer um ihn als geplant. */
  static final double NAH_START = 2600;

  /** Hoechstdauer des Haltens fuer die Strassenplanung. */
  static final long HALT_MAX_NS = 4 * 60L * 1_000_000_000L;
  /** Hoechstdauer seit Start der Vorbereitung, bis zu der noch gehalten wird. */
  static final long LADEN_MAX_NS = 150L * 1_000_000_000L;

  /** Der Zubringer-Arbeiter der aktuellen Runde. */
  private static volatile Thread feederThread;

  /** Die Zubringer-Kandidaten der aktuellen Runde ({@link #feederKandidaten}). */
  private static volatile List<long[]> kandidaten;

  /** Setzt den Server-Zustand zurueck, wenn der Server endet. */
  static void serverEnde(MinecraftServer server) {
    if (prologServer == server) prologServer = null;
    if (prologStadtLv != null && prologStadtLv.getServer() == server) prologStadtLv = null;
    if (prologStadt instanceof ServerLevel sl && sl.getServer() == server) prologStadt = null;
    prologGekappt.clear();
    Thread fred = feederThread;
    // A live feeder thread is kept.
    if (fred != null && !fred.isAlive()) feederThread = null;
    kandidaten = null;
  }

  /** Kappt je Takt die Sichtweite in der Prolog-Stadt. */
  static void prologTakt(int takt) {
    if (!AN || PROLOG_SICHT < 2) return;
    try {
      MinecraftServer server = LastBruecke.server();
      if (server == null) {
        prologServer = null;
        prologStadtLv = null;
        return;
      }
      // neu suchen bei Serverwechsel, sonst alle 40 Takte, solange keine Stadt da ist
      if (server != prologServer || prologStadtLv == null && takt % 40 == 0) {
        prologServer = server;
        prologStadtLv = stadtSuchen(server);
      }
      if (prologStadtLv == null) return;
      prologSicht(server, server.getPlayerList().getPlayers(), prologStadtLv);
    } catch (Throwable t) {
      // der Takt darf nie den Server sprengen
    }
  }

  private static ServerLevel stadtSuchen(MinecraftServer server) {
    for (ServerLevel level : server.getAllLevels()) {
      if (level.dimension().toString().contains("b7_prologue:town")) return level;
    }
    return null;
  }

  private static void prologSicht(MinecraftServer server, List<ServerPlayer> spielerListe,
      ServerLevel stadt) {
    int normal = server.getPlayerList().getViewDistance();
    // Never raises the radius above the server's normal view distance.
    int sicht = Math.min(normal, PROLOG_SICHT);
    // A new town or a changed view distance clears the record, so every player in the town is sent
    // the new radius.
    if (stadt != prologStadt || normal != prologNormal) {
      prologStadt = stadt;
      prologNormal = normal;
      stadt.getChunkSource().setViewDistance(sicht);
      prologGekappt.clear();
      LOGGER.info("B7LEISTUNG Prolog: Sichtweite in der Prolog-Stadt {} Chunks (sonst {})",
          sicht, normal);
    }
    for (ServerPlayer spieler : spielerListe) {
      boolean drin = spieler.level() == stadt;
      Object marke = prologGekappt.get(spieler.getUUID());
      // Compared by identity: a different object under the same UUID receives the radius again.
      if (drin && marke != spieler) {
        prologGekappt.put(spieler.getUUID(), spieler);
        spieler.connection.send(new ClientboundSetChunkCacheRadiusPacket(sicht));
      } else if (!drin && marke != null) {
        prologGekappt.remove(spieler.getUUID());
        spieler.connection.send(new ClientboundSetChunkCacheRadiusPacket(normal));
      }
    }
  }

  // === Klettern und Bildspeicher ===

  /** Kletterpruefung, die keinen ungeladenen Chunk nachlaedt. */
  public static boolean klettertGeladen(ServerPlayer spieler) {
    if (AN) {
      try {
        BlockPos pos = spieler.blockPosition();
        // >> 4 turns block coordinates into chunk coordinates: x=-1 lies in chunk -1, x=31 in
        // chunk 1.
        if (((ServerLevel) spieler.level()).getChunkSource()
            .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
          // Logs at most three times per run; the counter is never reset.
          if (kletterGemeldet < 3) {
            kletterGemeldet++;
            LOGGER.info("B7LEISTUNG Wegfindung: Chunk unter {} noch nicht geladen - "
                + "Kletterpruefung ohne Nachladen", spieler.getScoreboardName());
          }
          return false;
        }
      } catch (Throwable t) {
        // dann die normale Pruefung
      }
    }
    return spieler.onClimbable();
  }

  /**
   * Schreibt den BlockFrame-Laufzustand auf dem Render thread ohne fsync;
   * auf allen anderen Threads wie gewohnt mit {@link FileChannel#force}.
   */
  public static void bildSpeicher(FileChannel channel, boolean metadaten)
      throws IOException {
    if (AN && "Render thread".equals(Thread.currentThread().getName())) {
      if (!syncGemeldet) {
        syncGemeldet = true;
        LOGGER.info("B7LEISTUNG Lastregler: BlockFrame-Laufzustand im Bild-Thread "
            + "ohne fsync geschrieben");
      }
      return;
    }
    channel.force(metadaten);
  }

  // === Zubringer: Zelle fuer Zelle ===

  /** Bereits abgearbeitete Zellen (Schluessel aus x und z). */
  private static final Set<Long> erledigt = ConcurrentHashMap.newKeySet();

  /** Gesetzt, solange eine vorgezogene Zelle abgetastet wird. */
  public static volatile boolean ausserReihe;

  /** Sind die Zubringer um den Startpunkt geplant? */
  static volatile boolean nahFertig;

  /** Aktuelle Zubringer-Zelle. */
  private static volatile long zelleX = Long.MIN_VALUE;
  private static volatile long zelleZ;
  private static long arbeitAb = System.nanoTime();

  /** Meldungszaehler je Runde. */
  private static int gemeldet, gewartet;

  /** Zeitstempel des ersten Haltwunsches der aktuellen Runde. */
  private static volatile long haltAbNs;
  /** Haelt die Weltvorbereitung gerade fuer die Strassenplanung? */
  public static volatile boolean haeltGerade;
  private static volatile ForkJoinPool hauptstadtPool;

  // Prozessorkappen
  private static K32 k32;
  private static long ursprung;
  private static long kappe;
  private static long betretKappe;
  /** 0 = keine Kappe, 1 = Ladekappe, 2 = Betretkappe. */
  private static int kappeModus;
  private static boolean geprueft;

  /**
   * & binds tighter than ^, so this is (x << 32) ^ (z & 0xffffffff): x fills the high half and z
   * the low half. For example x=1, z=-1 gives 0x1_FFFF_FFFF. Keys are distinct while both values
   * fit in an int.
   */
  private static long schluessel(long x, long z) { return x << 32 ^ z & 0xffffffffL; }

  public static void feederStart() {
    feederThread = Thread.currentThread();
    kandidaten = null;
    erledigt.clear();
    nahFertig = false;
    haltAbNs = 0L;
    gemeldet = gewartet = 0;
    arbeitAb = System.nanoTime();
  }

  public static void feederEnde() { nahFertig = true; }

  /** Merkt sich die Kandidatenliste der aktuellen Runde und gibt sie unveraendert zurueck. */
  public static List<long[]> feederKandidaten(List<long[]> liste) {
    kandidaten = liste;
    return liste;
  }

  /** Markiert eine Zelle als erledigt, wenn {@code bekannt} gesetzt ist. */
  public static void feederBekannt(long x, long z, boolean bekannt) {
    if (bekannt) erledigt.add(schluessel(x, z));
  }

  /** Laeuft das Spiel (Spieler da, Vorbereitung vorbei)? */
  static boolean imSpiel() {
    return AN && spielLaeuft && !Vorbereitung.volleKraft();
  }

  /** Kleinster Abstand der Zellmitte (Zellen zu 2048 Bloecken) zu einem Spieler. */
  static double abstand(long cx, long cz, double[] pos) {
    // Centre of a 2048-block cell: cx=-1 gives -1024, cx=2 gives 5120. With no players the result
    // is Double.MAX_VALUE, which is never near.
    double x = cx * 2048.0 + 1024.0, z = cz * 2048.0 + 1024.0;
    double best = Double.MAX_VALUE;
    for (int i = 0; i + 1 < pos.length; i += 2)
      best = Math.min(best, Math.hypot(pos[i] - x, pos[i + 1] - z));
    return best;
  }

  /**
   * Vor jeder Zubringer-Zelle: ist sie im Spiel weit von allen Spielern weg,
   * werden stattdessen offene Kandidaten nahe einem Spieler vorgezogen, oder
   * es wird gewartet. Liefert {@code true}, wenn {@code halt} eintrat oder der
   * Thread unterbrochen wurde.
   */
  public static boolean vorZelle(ServerLevel level, long[] zelle, double startX, double startZ,
      BooleanSupplier halt, Object sperre, Scanner scanner) {
    if (zelle == null || zelle.length < 2) return false;
    // This runs before the AN check, so nahFertig is set even with the regulator off.
    if (Math.hypot(zelle[0] * 2048.0 + 1024.0 - startX, zelle[1] * 2048.0 + 1024.0 - startZ)
        > NAH_START && !nahFertig) {
      nahFertig = true;
      LOGGER.info("B7LEISTUNG Lastregler: Zubringer um den Startpunkt geplant");
    }
    if (!AN) return false;
    while (!halt.getAsBoolean()) {
      // Outside the game, or with a player in range, the cell is recorded for the pause log and
      // the caller processes it.
      if (!imSpiel() || abstand(zelle[0], zelle[1], spieler) <= NAH) {
        zelleX = zelle[0];
        zelleZ = zelle[1];
        return false;
      }
      long[] nah = nahOffen(zelle);
      if (nah != null) {
        LOGGER.info("B7LEISTUNG Lastregler: Zubringer-Zelle {},{} vorgezogen (Spieler in der Naehe)",
            nah[0], nah[1]);
        ausserReihe = true;
        try {
          scanner.scan(level, nah);
        } finally {
          ausserReihe = false;
        }
        // Marked only after a scan that returns normally, so nahOffen does not pick it again.
        erledigt.add(schluessel(nah[0], nah[1]));
        synchronized (sperre) {
          // halt is checked while holding sperre, so a notify sent under sperre after this check
          // cannot be lost before the wait begins.
          if (!halt.getAsBoolean()) {
            try {
              // Pause: 4x die Rechenzeit, zwischen 250 ms und MAX_PAUSE_MS
              sperre.wait(Math.max(250L,
                  Math.min(MAX_PAUSE_MS, (System.nanoTime() - arbeitAb) / 1_000_000L * 4L)));
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              return true;
            }
          }
        }
        arbeitAb = System.nanoTime();
        continue;
      }
      // Logs once per round; feederStart resets the counter.
      if (gewartet++ == 0) {
        LOGGER.info("B7LEISTUNG Lastregler: Zubringer-Zelle {},{} ist weit weg, wartet im Spiel "
            + "bis ein Spieler naeher kommt", zelle[0], zelle[1]);
      }
      synchronized (sperre) {
        if (!halt.getAsBoolean()) {
          try {
            sperre.wait(5000L);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return true;
          }
        }
      }
      arbeitAb = System.nanoTime();
    }
    return true;
  }

  /** Der naechste offene Kandidat innerhalb {@link #NAH} eines Spielers, sonst {@code null}. */
  private static long[] nahOffen(long[] zelle) {
    List<long[]> liste = kandidaten;
    double[] pos = spieler;
    if (liste == null || pos.length == 0) return null;
    long[] beste = null;
    double besterAbstand = Double.MAX_VALUE;
    for (long[] k : liste) {
      // Skips the current cell, whether it is the same array or equal coordinates, and cells
      // already done.
      if (k == zelle || k[0] == zelle[0] && k[1] == zelle[1]
          || erledigt.contains(schluessel(k[0], k[1]))) continue;
      double a = abstand(k[0], k[1], pos);
      if (a <= NAH && a < besterAbstand) {
        besterAbstand = a;
        beste = k;
      }
    }
    return beste;
  }

  /** Pause zwischen Zubringer-Zellen; im Spiel mindestens 4x die Rechenzeit der Zelle. */
  public static void feederPause(Object obj, long ms) throws InterruptedException {
    long pause = ms;
    if (imSpiel()) {
      // Never negative.
      long cpu = Math.max(0, (System.nanoTime() - arbeitAb) / 1_000_000);
      pause = Math.max(ms, Math.min(MAX_PAUSE_MS, cpu * 4));
      if (gemeldet < 6) {
        gemeldet++;
        LOGGER.info("B7LEISTUNG Lastregler: Zubringer-Zelle {},{} im Spiel {} ms gerechnet, Pause {} ms",
            zelleX, zelleZ, cpu, pause);
      }
    }
    // The caller must hold obj's monitor. With ms 0 outside the game, wait(0) has no timeout.
    obj.wait(pause);
    arbeitAb = System.nanoTime();
  }

  /**
   * Haelt die Weltvorbereitung an, bis die Strassen um den Startpunkt geplant
   * sind, hoechstens {@link #HALT_MAX_NS} und nur bis {@link #LADEN_MAX_NS}
   * nach Start der Vorbereitung.
   */
  public static boolean haltenFuerStrassen() {
    if (!AN || nahFertig || !Vorbereitung.volleKraft() || feederThread == null) {
      haeltGerade = false;
      return false;
    }
    long jetzt = System.nanoTime();
    if (haltAbNs == 0L) {
      haltAbNs = jetzt;
      LOGGER.info("B7LEISTUNG Lastregler: Weltvorbereitung wartet auf die Strassenplanung "
          + "um den Startpunkt");
    }
    // startNs 0 means no limit counted from the start of preparation. Otherwise halting ends after
    // 4 min of halting or 150 s after preparation start, whichever comes first.
    if (jetzt - haltAbNs <= HALT_MAX_NS
        && (Vorbereitung.startNs == 0L || jetzt - Vorbereitung.startNs <= LADEN_MAX_NS)) {
      haeltGerade = true;
      return true;
    }
    // Logs only when a halt actually ends, not on every call after it.
    if (haeltGerade) {
      LOGGER.info("B7LEISTUNG Lastregler: Strassenplanung dauert zu lange, Welt betreten frei "
          + "(Rest im Spiel)");
    }
    haeltGerade = false;
    return false;
  }

  // === Hauptstaedte ===

  /** Laedt Hauptstaedte auf einem eigenen, begrenzten Pool. */
  public static <T> CompletableFuture<T> hauptstadt(Supplier<T> supplier) {
    if (!AN) return CompletableFuture.supplyAsync(supplier);
    return CompletableFuture.supplyAsync(supplier, hauptstadtPool());
  }

  private static ForkJoinPool hauptstadtPool() {
    // The volatile read avoids the lock once the pool exists; inside the lock it is checked again
    // so only one pool is built.
    ForkJoinPool pool = hauptstadtPool;
    if (pool != null) return pool;
    synchronized (Lastregler.class) {
      if (hauptstadtPool == null) {
        int anzahl = Leistungsprofil.get().hauptstaedte;
        ClassLoader loader = Lastregler.class.getClassLoader();
        hauptstadtPool = new ForkJoinPool(anzahl, p -> {
          ForkJoinWorkerThread th = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(p);
          th.setName("b7-hauptstadt-" + th.getPoolIndex());
          th.setDaemon(true);
          // Pool threads get this class's loader as their context loader, so lookups through the
          // context loader find the same classes.
          th.setContextClassLoader(loader);
          return th;
        }, null, false);
        LOGGER.info("B7LEISTUNG Lastregler: Hauptstaedte beim Laden mit {} gleichzeitig", anzahl);
      }
      return hauptstadtPool;
    }
  }

  // === Prozessorkappen (nur Windows, 64 Bit) ===

  /** Prueft einmal, ob die Kappen moeglich sind, und berechnet ihre Masken. */
  private static boolean bereit() {
    if (geprueft) return k32 != null;
    geprueft = true;
    if (!AN || !KLIENT || "false".equals(System.getProperty("b7.leistung.ladekappe"))) return false;
    if (!System.getProperty("os.name", "").startsWith("Windows")
        || !System.getProperty("os.arch", "").contains("64")) return false;
    try {
      K32 kernel = Native.load("kernel32", K32.class);
      LongByReference prozessMaske = new LongByReference();
      LongByReference systemMaske = new LongByReference();
      if (!kernel.GetProcessAffinityMask(kernel.GetCurrentProcess(), prozessMaske, systemMaske)) {
        return false;
      }
      long maske = prozessMaske.getValue();
      int kerne = Long.bitCount(maske);
      // Fewer than 4 processors: no caps.
      if (maske == 0L || kerne < 4) return false;
      // Ladekappe: die hoechsten Prozessoren der Maske
      int ladeKerne = Math.min(kerne, Leistungsprofil.get().ladeKerne);
      long lade = 0L;
      if (ladeKerne < kerne) {
        int n = 0;
        // Takes the highest set bits first. Mask 0xFF with ladeKerne 3 gives 0xE0. If ladeKerne is
        // not below kerne, lade stays 0 and there is no load cap.
        for (int bit = 63; bit >= 0 && n < ladeKerne; bit--) {
          if ((maske & 1L << bit) != 0L) {
            lade |= 1L << bit;
            n++;
          }
        }
      }
      // Betretkappe: die untere Haelfte der Prozessoren
      long betret = 0L;
      if (BETRET_AN && Leistungsprofil.spielKappe(kerne) != null) {
        int n = 0;
        // Takes the lowest set bits up to half the count: 0xFF gives 0x0F, and 5 processors give 2
        // bits.
        for (int bit = 0; bit < 64 && n < kerne / 2; bit++) {
          if ((maske & 1L << bit) != 0L) {
            betret |= 1L << bit;
            n++;
          }
        }
      }
      // With neither cap, k32 stays null, so every later bereit() call returns false.
      if (lade == 0L && betret == 0L) return false;
      k32 = kernel;
      ursprung = maske;
      kappe = lade;
      betretKappe = betret;
      return true;
    } catch (Throwable t) {
      LOGGER.info("B7LEISTUNG Lastregler: Ladekappe nicht verfuegbar ({})", t.toString());
      return false;
    }
  }

  static void kappe(boolean an) {
    kappeSetzen(an ? 1 : 0);
  }

  static synchronized void kappeSetzen(int modus) {
    if (modus == kappeModus || !bereit()) return;
    // A load mode with no mask is only recorded and makes no system call, so a later switch to 0
    // or 2 still counts as a change.
    if (modus == 1 && kappe == 0L) {
      kappeModus = 1;
      return;
    }
    long maske = modus == 1 ? kappe : modus == 2 ? betretKappe : ursprung;
    // A mode with no mask of its own falls back to the full original mask.
    if (maske == 0L) maske = ursprung;
    try {
      if (k32.SetProcessAffinityMask(k32.GetCurrentProcess(), maske)) {
        // The mode changes only on success, so after a failed call the same request is tried again
        // next time.
        kappeModus = modus;
        LOGGER.info("B7LEISTUNG Lastregler: {} ({} von {} Prozessoren)",
            modus == 1 ? "Ladekappe an"
                : modus == 2 ? "Betretkappe an, bis die Umgebung steht"
                : "Ladekappe aus, im Spiel alle Kerne",
            Long.bitCount(maske), Long.bitCount(ursprung));
      }
    } catch (Throwable t) {
      // Kappe bleibt wie sie war
    }
  }

  static final boolean BETRET_AN = !"false".equals(System.getProperty("b7.leistung.betretkappe"));
  private static final long BETRET_MAX_NS =
      Math.max(10L, Long.getLong("b7.leistung.betretkappe.max", 90L)) * 1_000_000_000L;
  private static boolean betretVorbei;
  private static long betretProbeNs;
  private static long betretProbeCpu;
  private static long betretSeit;
  private static int betretRuhig;

  /** Ab wann der Klient im Spiel ist (0 = nicht im Spiel). */
  private static long imSpielSeit;
  /** Zaehlt die Aufrufe von {@link #klientZustand}. */
  private static int taktZaehler;
  private static long klientSeit;
  private static int ruhigeProben;

  /** CPU-Zeit des Prozesses in ns, -1 wenn nicht lesbar. */
  private static long prozessCpuNs() {
    try {
      if (osb == null) osb = ManagementFactory.getOperatingSystemMXBean();
      return ((com.sun.management.OperatingSystemMXBean) osb).getProcessCpuTime();
    } catch (Throwable t) {
      return -1L;
    }
  }

  /**
   * Haelt die Betretkappe, bis die Prozesslast fuenf Sekunden in Folge ruhig
   * war oder {@link #BETRET_MAX_NS} vergangen ist.
   */
  private static void betretTakt(long jetzt) {
    if (betretVorbei) return;
    if (betretSeit == 0L) {
      // Without a readable process CPU time calm cannot be measured, so the entry cap is skipped
      // entirely and all processors are restored.
      if (!BETRET_AN || !bereit() || betretKappe == 0L || prozessCpuNs() < 0L) {
        betretVorbei = true;
        kappeSetzen(0);
        return;
      }
      kappeSetzen(2);
      betretSeit = jetzt;
      betretProbeNs = 0L;
      betretRuhig = 0;
      // kappeSetzen(2) did not take effect (no mask or failed call), so the phase ends at once.
      if (kappeModus != 2) {
        betretVorbei = true;
        kappeSetzen(0);
        return;
      }
    }
    if (jetzt - betretProbeNs >= 1_000_000_000L) {
      long cpu = prozessCpuNs();
      // The first sample only sets the baseline, because there is nothing to compare it with yet.
      if (betretProbeNs != 0L && cpu >= 0L) {
        // belegte Kerne seit der letzten Probe
        double kerne = (double) (cpu - betretProbeCpu) / (jetzt - betretProbeNs);
        // A busy sample resets the count, so only five calm samples in a row (about 5 s at one per
        // second) end the cap.
        betretRuhig = kerne < Math.max(2.0, Long.bitCount(ursprung) / 8.0) ? betretRuhig + 1 : 0;
      }
      betretProbeNs = jetzt;
      betretProbeCpu = cpu;
    }
    if (betretRuhig >= 5 || jetzt - betretSeit > BETRET_MAX_NS) {
      betretVorbei = true;
      kappeSetzen(0);
      LOGGER.info("B7LEISTUNG Lastregler: Betretkappe aus nach {} s ({})",
          Math.round((jetzt - betretSeit) / 1e9),
          betretRuhig >= 5 ? "Umgebung fertig" : "Hoechstdauer");
    }
  }

  public static void start() {
    if (!AN) return;
    Leistungsprofil.get(); // Stufe frueh bestimmen
    if (KLIENT) kappe(true);
    if (KLIENT) Speicher.start();
  }

  /** Klientzustand je Bild: ausserhalb des Spiels Ladekappe, im Spiel Betretkappe, dann alle Kerne. */
  public static void klientZustand(boolean spiel) {
    if (!AN) return;
    try {
      boolean uebergang = false;
      // Leaving the game resets the entry phase, so the next entry caps again.
      if (!spiel) {
        imSpielSeit = 0L;
        betretVorbei = false;
        betretSeit = 0L;
        kappe(true);
      } else {
        long jetzt = System.nanoTime();
        if (imSpielSeit == 0L) imSpielSeit = jetzt;
        // erst nach 3 s im Spiel umschalten
        if (jetzt - imSpielSeit > 3_000_000_000L) {
          if (betretVorbei) kappe(false); else betretTakt(jetzt);
          uebergang = true;
        }
      }
      // Runs every 40 calls, or at once when the desired state differs from the one last applied.
      if (++taktZaehler % 40 == 0 || uebergang != hintergrundGesenkt) {
        hintergrund(uebergang);
        vorrangBild(uebergang);
        jvmThreads(uebergang);
      }
      ruheMessung(spiel);
    } catch (Throwable t) { /* der Takt darf nie ein Spiel sprengen */ }
  }

  /** Ruhemessung einmal je Lauf; {@code -Db7.leistung.ruhemessung=false} schaltet sie ab. */
  private static boolean ruheErledigt =
      "false".equals(System.getProperty("b7.leistung.ruhemessung"));
  private static OperatingSystemMXBean osb;
  private static Integer bildUrsprung;
  private static Integer taktUrsprung;

  /**
   * Misst ausserhalb des Spiels, ab 15 s nach dem ersten Aufruf, die
   * Prozesslast; nach vier ruhigen Proben (unter 1,5 Kernen) wird das
   * Leistungsprofil ruhig gemessen.
   */
  private static void ruheMessung(boolean spiel) {
    if (ruheErledigt) return;
    long jetzt = System.nanoTime();
    if (klientSeit == 0) klientSeit = jetzt;
    if (spiel || jetzt - klientSeit < 15_000_000_000L) { ruhigeProben = 0; return; }
    // Samples only on every tenth call of klientZustand.
    if (taktZaehler % 10 != 0) return;
    double last;
    try {
      if (osb == null) osb = ManagementFactory.getOperatingSystemMXBean();
      // Last in Kernen: Anteil mal Prozessorzahl
      last = ((com.sun.management.OperatingSystemMXBean) osb).getProcessCpuLoad()
          * Runtime.getRuntime().availableProcessors();
    } catch (Throwable t) { ruheErledigt = true; return; }
    // The negated form also rejects NaN. A negative load means it is not available.
    if (!(last >= 0 && last < 1.5)) { ruhigeProben = 0; return; }
    // Four calm samples in a row are needed; any busy sample resets the count above.
    if (++ruhigeProben >= 4) { ruheErledigt = true; Leistungsprofil.ruhigMessen(); }
  }

  // === Vorrang fuer Bild und Spieltakt ===

  static boolean vorrangAktiv() {
    return AN && KLIENT
        && !"false".equals(System.getProperty("b7.leistung.vorrang"))
        && Leistungsprofil.get().stufe <= 2;
  }

  /** Hebt im Spiel den Bild-Thread (aufrufender Thread) auf Prioritaet 7, sonst zurueck. */
  static void vorrangBild(boolean spiel) {
    if (!vorrangAktiv()) return;
    Thread t = Thread.currentThread();
    if (spiel) {
      if (bildUrsprung == null) bildUrsprung = t.getPriority();
      // MAX_PRIORITY - 2 is 8. A thread already at 8 or above is left as it is; the original is
      // saved only the first time.
      if (t.getPriority() < Thread.MAX_PRIORITY - 2) t.setPriority(Thread.MAX_PRIORITY - 2);
    } else if (bildUrsprung != null) {
      t.setPriority(bildUrsprung);
      bildUrsprung = null;
    }
  }

  /** Wie {@link #vorrangBild}, fuer den Spieltakt-Thread. */
  public static void vorrangTakt(boolean spiel) {
    if (!vorrangAktiv()) return;
    Thread t = Thread.currentThread();
    if (spiel) {
      if (taktUrsprung == null) taktUrsprung = t.getPriority();
      if (t.getPriority() < Thread.MAX_PRIORITY - 2) t.setPriority(Thread.MAX_PRIORITY - 2);
    } else if (taktUrsprung != null) {
      t.setPriority(taktUrsprung);
      taktUrsprung = null;
    }
  }

  /** Namensanfaenge der JVM-eigenen Threads, deren Windows-Prioritaet im Spiel angepasst wird. */
  private static final String[] JVM_SENKEN = {
      "C1 CompilerThread", "C2 CompilerThread", // JIT
      "G1 Conc", "G1 Refine", "G1 Main Marker", "G1 Service"}; // GC
  private static final Object JVM_SPERRE = new Object();
  private static volatile boolean jvmSoll;
  private static Thread jvmWaechter;
  /** Nicht Windows: JVM-Thread-Vorrang endgueltig aus. */
  private static boolean jvmAus;

  /** Startet beim ersten Spielen den Waechter und meldet ihm jeden Wechsel. */
  static void jvmThreads(boolean spiel) {
    if (jvmAus || !vorrangAktiv()) return;
    if (jvmWaechter == null) {
      if (!spiel) return;
      if (!System.getProperty("os.name", "").startsWith("Windows")) { jvmAus = true; return; }
      jvmSoll = true;
      jvmWaechter = new Thread(Lastregler::jvmWache, "b7-leistung-jvm");
      jvmWaechter.setDaemon(true);
      jvmWaechter.setPriority(Thread.NORM_PRIORITY);
      jvmWaechter.start();
    } else if (spiel != jvmSoll) {
      jvmSoll = spiel;
      synchronized (JVM_SPERRE) { JVM_SPERRE.notifyAll(); }
    }
  }

  /**
   * Waechter-Thread: setzt die Windows-Prioritaet der JIT- und GC-Threads im
   * Spiel auf 0 und danach auf ihren Ursprung zurueck; sucht im Spiel alle
   * 30 s neue Threads.
   */
  private static void jvmWache() {
    K32 k32;
    try { k32 = Native.load("kernel32", K32.class); }
    catch (Throwable t) {
      LOGGER.info("B7LEISTUNG Lastregler: JVM-Thread-Vorrang nicht verfuegbar ({})", t.toString());
      return;
    }
    // Handles und Ursprungsprioritaeten der gefundenen Threads; fremd = schon geprueft, kein Treffer
    Map<Integer, Pointer> hs = new HashMap<>(); Map<Integer, Integer> ur = new HashMap<>();
    Set<Integer> fremd = new HashSet<>();
    // THREADENTRY32 is seven 4-byte fields, 28 bytes; the thread id is at offset 8 and the owner
    // process id at 12.
    Memory te32 = new Memory(28); // THREADENTRY32
    boolean benSoll = false; long naechste = 0; int rb = 0;
    try {
      int pid = k32.GetCurrentProcessId();
      while (true) {
        boolean s = jvmSoll; long jetzt = System.nanoTime();
        // Comparing a difference keeps the check correct if nanoTime wraps. naechste 0 makes the
        // search run immediately.
        if (s && jetzt - naechste >= 0) {
          // jede zehnte Suche prueft auch die schon als fremd bekannten Threads neu
          rb++; jvmSuche(k32, te32, pid, hs, ur, fremd, rb % 10 == 0);
          naechste = jetzt + 30_000_000_000L;
        }
        int geaend = 0;
        for (Map.Entry<Integer, Pointer> e : hs.entrySet()) {
          // 0 is the normal Windows thread priority. 2 is used when no original was recorded.
          int soll = s ? 0 : ur.getOrDefault(e.getKey(), 2);
          if (k32.GetThreadPriority(e.getValue()) != soll
              && k32.SetThreadPriority(e.getValue(), soll)) geaend++;
        }
        if (s != benSoll) {
          benSoll = s;
          LOGGER.info("B7LEISTUNG Lastregler: Bild-Thread und Spieltakt {} ({} JVM-Threads angepasst)",
              s ? "vor JIT/GC und Hintergrund" : "wieder normal", geaend);
        }
        // Outside the game the timer is reset, so the next entry into the game searches at once.
        if (!s) naechste = 0;
        synchronized (JVM_SPERRE) {
          // jvmSoll is re-read under the lock, so a switch that jvmThreads published just before
          // notifying is not missed. Outside the game wait(0) has no timeout and lasts until the
          // next notify.
          if (jvmSoll == s) JVM_SPERRE.wait(s ? 30_000L : 0L);
        }
      }
    } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    catch (Throwable t) { LOGGER.info("B7LEISTUNG Lastregler: JVM-Thread-Vorrang beendet ({})", t.toString()); }
  }

  /** Sucht die JVM-Threads des Prozesses per Toolhelp-Snapshot und schliesst Handles beendeter Threads. */
  private static void jvmSuche(K32 k32, Memory te32, int pid, Map<Integer, Pointer> hs,
      Map<Integer, Integer> ur, Set<Integer> fremd, boolean alleNeu) {
    Pointer snapshot = k32.CreateToolhelp32Snapshot(4, 0); // TH32CS_SNAPTHREAD
    // -1 is the invalid handle value the snapshot call returns on failure.
    if (snapshot == null || Pointer.nativeValue(snapshot) == -1L) return;
    Set<Integer> lebend = new HashSet<>();
    try {
      // dwSize must be set before Thread32First, or the enumeration fails.
      te32.setInt(0L, 28); // dwSize
      for (boolean weiter = k32.Thread32First(snapshot, te32); weiter;
          weiter = k32.Thread32Next(snapshot, te32)) {
        // The thread snapshot covers every process, so only this process's threads are kept.
        if (te32.getInt(12L) != pid) continue; // th32OwnerProcessID
        int tid = te32.getInt(8L); // th32ThreadID
        lebend.add(tid);
        if (hs.containsKey(tid) || !alleNeu && fremd.contains(tid)) continue;
        // THREAD_QUERY_LIMITED_INFORMATION | THREAD_SET_LIMITED_INFORMATION
        Pointer handle = k32.OpenThread(3072, false, tid);
        if (handle == null) continue;
        boolean senken = false;
        try {
          PointerByReference name = new PointerByReference();
          // A negative HRESULT means failure. The returned text is copied into a Java string
          // before the buffer is released.
          if (k32.GetThreadDescription(handle, name) >= 0 && name.getValue() != null) {
            String text = name.getValue().getWideString(0L);
            k32.LocalFree(name.getValue());
            for (String s : JVM_SENKEN) {
              if (text.startsWith(s)) { senken = true; break; }
            }
          }
        } finally {
          // In the finally the handle is always either kept or closed, even if reading the name
          // throws.
          if (senken) {
            int prio = k32.GetThreadPriority(handle);
            hs.put(tid, handle);
            // Only values from -15 to 15 are kept as the original; anything else is recorded as 2.
            ur.put(tid, prio >= -15 && prio <= 15 ? prio : 2);
            fremd.remove(tid);
          } else {
            k32.CloseHandle(handle);
            fremd.add(tid);
          }
        }
      }
    } finally {
      k32.CloseHandle(snapshot);
    }
    // Handles of threads missing from the snapshot are closed, and their original priorities
    // dropped.
    Iterator<Map.Entry<Integer, Pointer>> it = hs.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<Integer, Pointer> e = it.next();
      if (lebend.contains(e.getKey())) continue;
      k32.CloseHandle(e.getValue());
      ur.remove(e.getKey());
      it.remove();
    }
    // Thread ids can be reused, so foreign ids no longer alive are forgotten.
    fremd.retainAll(lebend);
  }

  // === Hintergrund-Threads ===

  /** Ursprungsparallelitaet des Worker-Main-Pools. */
  private static int wmUrsprung = -1;
  private static Method setzeParallel;

  /**
   * Setzt die Parallelitaet des Worker-Main-Pools im Spiel herab und danach
   * zurueck. Liefert "alt -> neu" bei einer Aenderung, sonst {@code null}.
   */
  static String workerMain(boolean spiel) {
    try {
      if (!(LastBruecke.hintergrundPool() instanceof ForkJoinPool pool)) return null;
      // Looked up by reflection, so if the method is missing the catch returns null and nothing
      // changes.
      if (setzeParallel == null) setzeParallel = ForkJoinPool.class.getMethod("setParallelism", int.class);
      int jetzt = pool.getParallelism();
      if (wmUrsprung < 0) wmUrsprung = jetzt;
      // Never above the original and never below 2: original 7 with profile 1 gives "7 -> 2".
      int soll = spiel ? Math.min(wmUrsprung, Math.max(2, Leistungsprofil.get().hintergrund))
                       : wmUrsprung;
      if (soll == jetzt) return null;
      setzeParallel.invoke(pool, soll);
      return jetzt + " -> " + soll;
    } catch (Throwable t) {
      return null;
    }
  }

  /** Namensanfaenge der Hilfs-Threads, die im Spiel unter normal laufen. */
  private static final String[] HINTERGRUND = {
      "Worker-Main-", "IO-Worker-", "Chunk Render Task Executor",
      "Sodium Async Cull Thread", "CullThread",
      "b7-missionen", "b7-vorab", "Download-", "scalablelux"};
  private static final Map<Thread, Integer> URSPRUNG = new WeakHashMap<>();
  private static Thread[] puffer = new Thread[512];
  /** Hintergrund-Threads gesenkt? */
  private static boolean hintergrundGesenkt;

  /** Senkt im Spiel die Hilfs-Threads auf Prioritaet 4, sonst zurueck auf ihren Ursprung. */
  static void hintergrund(boolean senken) {
    if (!KLIENT || "false".equals(System.getProperty("b7.leistung.vorrang"))) return;
    ThreadGroup wurzel = Thread.currentThread().getThreadGroup();
    while (wurzel.getParent() != null) wurzel = wurzel.getParent();
    // A full buffer may have cut the list short: it is doubled and this round is skipped, and the
    // next call sees every thread.
    int anzahl = wurzel.enumerate(puffer, true);
    if (anzahl >= puffer.length) {
      // Puffer zu klein: vergroessern, der naechste Aufruf erfasst alle
      puffer = new Thread[puffer.length * 2];
      return;
    }
    int geaend = 0;
    for (int i = 0; i < anzahl; i++) {
      Thread t = puffer[i];
      // Clearing the slot stops the shared buffer from keeping finished threads reachable.
      puffer[i] = null;
      if (t == null) continue;
      String name = t.getName();
      boolean treffer = false;
      for (String s : HINTERGRUND) {
        if (name.startsWith(s)) { treffer = true; break; }
      }
      if (!treffer) continue;
      try {
        if (senken) {
          if (t.getPriority() > 4) {
            // putIfAbsent keeps the first original when lowering happens again; only threads above
            // 4 are touched.
            URSPRUNG.putIfAbsent(t, t.getPriority());
            t.setPriority(4);
            geaend++;
          }
        } else {
          // Only threads this class lowered are restored. WeakHashMap lets ended threads drop out
          // on their own.
          Integer alt = URSPRUNG.remove(t);
          if (alt != null && t.getPriority() != alt) {
            t.setPriority(alt);
            geaend++;
          }
        }
      } catch (RuntimeException e) {
        // Thread beendet oder geschuetzt
      }
    }
    String wm = workerMain(senken);
    if (senken != hintergrundGesenkt) {
      hintergrundGesenkt = senken;
      if (wm != null) LOGGER.info("B7LEISTUNG Lastregler: Chunk-Arbeiter (Worker-Main) {}", wm);
      LOGGER.info("B7LEISTUNG Lastregler: Hilfs-Threads {} ({} angepasst)",
          senken ? "im Spiel unter normal" : "wieder normal", geaend);
    }
  }

  /** Tastet eine vorgezogene Zubringer-Zelle ab. */
  public interface Scanner {
    void scan(ServerLevel level, long[] zelle);
  }

  /** Die benoetigten Funktionen aus kernel32. */
  public interface K32 extends Library {
    Pointer GetCurrentProcess();
    boolean GetProcessAffinityMask(Pointer hProcess, LongByReference lpProcessAffinityMask,
        LongByReference lpSystemAffinityMask);
    boolean SetProcessAffinityMask(Pointer hProcess, long dwProcessAffinityMask);
    int GetCurrentProcessId();
    Pointer CreateToolhelp32Snapshot(int dwFlags, int th32ProcessID);
    boolean Thread32First(Pointer hSnapshot, Pointer te);
    boolean Thread32Next(Pointer hSnapshot, Pointer te);
    Pointer OpenThread(int dwDesiredAccess, boolean bInheritHandle, int dwThreadId);
    boolean CloseHandle(Pointer hObject);
    int GetThreadPriority(Pointer hThread);
    boolean SetThreadPriority(Pointer hThread, int nPriority);
    int GetThreadDescription(Pointer hThread, PointerByReference ppszThreadDescription);
    Pointer LocalFree(Pointer hMem);
  }
}
