/*
 * Plans road signs for a RoadSignPlanner run and speeds it up in two ways. For one run, planSigns
 * builds a Stand of city indices and keeps it in a thread-local. It then precomputes destination
 * lists for junction exits and long table edges, one batch at a time, on a helper pool. These
 * lists are stored under packed node/edge keys, and beyond and assign return them when called on
 * the same thread for the same planner. Across runs, plan keeps the last plan in a soft reference.
 * When only a few corridors were appended, it passes an Auftrag through another thread-local, so
 * planSigns replans only corridors near the new ones, and merges those signs with the old plan. If
 * precomputation fails it is switched off for the rest of the run; if partial planning fails, a
 * full plan is made instead.
 */
package com.ixnovik.roadnetwork.corridor;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Beschleunigte Schilderplanung: berechnet Ziellisten vorab und mehrfädig und plant bei neu
 * hinzugekommenen Korridoren nur die betroffenen Korridore neu.
 */
public final class B7Schild {

  private B7Schild() {
  }

  /**
   * A destination list that also records, for each entry, the index of its city in Stand order.
   * This lets assign compare distances by array slot instead of by city id.
   */
  static final class Liste extends ArrayList<RoadSignPlanner.Destination> {
    /**
     * Stadtindex (Reihenfolge in {@code cityNodes}) je Eintrag, in derselben Reihenfolge wie die
     * Liste sortiert.
     */
    final int[] stadt;
    private int hash;
    private boolean hashDa;

    Liste(int groesse) {
      super(groesse);
      stadt = new int[groesse];
    }

    /** Der Hashwert wird einmal berechnet und danach wiederverwendet. */
    @Override
    public int hashCode() {
      // The cached hash is only correct if the list is not changed after the first call; liste
      // fills the list completely before returning it.
      if (!hashDa) {
        hash = super.hashCode();
        hashDa = true;
      }
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      // The identity check skips the element-by-element comparison that ArrayList.equals would do.
      return o == this || super.equals(o);
    }
  }

  /**
   * Vorberechneter Stand eines Planungslaufs: Städte, ihre Knoten, Hauptstädte, Sackgassen und die
   * vorab berechneten Ziellisten je Abgang.
   */
  private static final class Stand {
    final RoadSignPlanner p;
    /**
     * City ids in the iteration order of cityNodes; position s in this array is the city index
     * used by stadtKnoten, hauptstadt, min and Liste.stadt.
     */
    final String[] stadtId;
    final int[][] stadtKnoten;
    final boolean[] hauptstadt;
    /**
     * Ids of all dead-end nodes, used by reach to decide whether any dead end lies beyond an exit.
     */
    final int[] sackgassen;
    /**
     * Scratch array with one slot per city, overwritten by every assign call that takes the fast
     * path.
     */
    final double[] min;
    /**
     * Junction lists for the current batch only, keyed by schluessel(node, edge index); cleared
     * after each batch is planned.
     */
    final Map<Long, Liste> kreuzung = new HashMap<>();
    final Map<Long, List<RoadSignPlanner.Destination>> tafel = new HashMap<>();
    /**
     * Set to false by aus after the first precomputation failure; the batches that follow then
     * plan without precomputed lists.
     */
    boolean vorab = true;

    Stand(RoadSignPlanner p) {
      this.p = p;
      int size = p.cityNodes.size();
      stadtId = new String[size];
      stadtKnoten = new int[size][];
      hauptstadt = new boolean[size];
      int idx = 0;
      for (Map.Entry<String, List<Integer>> entry : p.cityNodes.entrySet()) {
        stadtId[idx] = entry.getKey();
        List<Integer> value = entry.getValue();
        int[] knoten = new int[value.size()];
        for (int j = 0; j < knoten.length; j++) {
          knoten[j] = value.get(j);
        }
        stadtKnoten[idx] = knoten;
        hauptstadt[idx] = p.names.capital(entry.getKey());
        idx++;
      }
      int n = 0;
      // The array is sized for every node, then trimmed to the dead-end count n.
      int[] ids = new int[p.nodes.size()];
      for (RoadSignPlanner.Node node : p.nodes) {
        if (node.deadEnd) {
          ids[n++] = node.id;
        }
      }
      this.sackgassen = Arrays.copyOf(ids, n);
      this.min = new double[size];
    }

    /** Entfernung zu jeder Stadt hinter diesem Abgang und ob eine Sackgasse erreichbar ist. */
    RoadSignPlanner.Reach reach(int knoten, int kante) {
      // For each city, the distance is the smallest distance to any of its nodes, or infinity if
      // none can be reached. Example: a city with nodes 4 and 9, where ab[4]=120 and ab[9]=80,
      // gets 80.
      double[] ab = p.distances(p.nodes.get(knoten).edges.get(kante).to(), p.place(knoten));
      double[] stadtDist = new double[stadtKnoten.length];
      for (int s = 0; s < stadtDist.length; s++) {
        double best = Double.POSITIVE_INFINITY;
        int[] knotenIds = stadtKnoten[s];
        for (int k : knotenIds) {
          best = Math.min(best, ab[k]);
        }
        stadtDist[s] = best;
      }
      boolean erreichbar = false;
      int[] sackgassenIds = this.sackgassen;
      for (int id : sackgassenIds) {
        // One finite distance to a dead-end node is enough, so the scan stops there.
        if (Double.isFinite(ab[id])) {
          erreichbar = true;
          break;
        }
      }
      return new RoadSignPlanner.Reach(stadtDist, erreichbar);
    }
  }

  /**
   * Timing output is switched on by the system property b7.schild.zeit. Z_WEG adds up nanoseconds
   * spent getting reaches, Z_LISTE nanoseconds spent building lists, and Z_ANZ counts tasks.
   */
  private static final boolean ZEIT = Boolean.getBoolean("b7.schild.zeit");
  private static final LongAdder Z_WEG = new LongAdder();
  private static final LongAdder Z_LISTE = new LongAdder();
  private static final LongAdder Z_ANZ = new LongAdder();

  private static void stufe(String label, long start) {
    if (ZEIT) {
      // Prints the milliseconds elapsed since planSigns started, not the time taken by this stage
      // alone.
      System.out.println("[B7Schild] bis " + label + " ms=" + (System.nanoTime() - start) / 1_000_000);
    }
  }

  static long schluessel(int hoch, int tief) {
    // Puts the node id in the high 32 bits and the edge index in the low 32. The mask stops a
    // negative index from sign-extending over the high half. Example: (3, 5) gives 3·2^32 + 5 =
    // 12884901893.
    return ((long) hoch) << 32 | (tief & 0xFFFFFFFFL);
  }

  /** Kreuzungen, deren Ziellisten gemeinsam vorab berechnet werden. */
  private static final int KREUZUNGEN_JE_STAPEL = 96;
  /** Tafelkanten, deren Ziellisten gemeinsam vorab berechnet werden. */
  private static final int TAFELN_JE_STAPEL = 1536;
  /**
   * A thread-local, so beyond and assign can reach this run's Stand without it being passed
   * through the planner.
   */
  private static final ThreadLocal<Stand> STAND = new ThreadLocal<>();

  private static synchronized ThreadPoolExecutor helfer() {
    if (helfer == null) {
      // The default is half the processors, limited to 1..8. Example: 12 processors give 6.
      int max = Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() / 2));
      try {
        // The b7.schild.threads property overrides the default; a value that does not parse is
        // ignored, and values below 1 become 1.
        max = Math.max(1, Integer.parseInt(System.getProperty("b7.schild.threads", Integer.toString(max))));
      } catch (NumberFormatException ignored) {
      }
      faeden = max;
      AtomicInteger zaehler = new AtomicInteger();
      // The pool gets one thread fewer than faeden, because the calling thread also does work in
      // parallel. With faeden = 6 the pool has 5 threads.
      int kern = Math.max(1, max - 1);
      // The queue is unbounded, so submit does not reject tasks. Core threads time out after 30
      // seconds, so an idle pool shrinks to zero threads.
      ThreadPoolExecutor executor = new ThreadPoolExecutor(kern, kern, 30, TimeUnit.SECONDS,
          new LinkedBlockingQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "dtc-road-sign-worker-" + zaehler.incrementAndGet());
        thread.setDaemon(true);
        thread.setPriority(Thread.NORM_PRIORITY - 1);
        return thread;
      });
      executor.allowCoreThreadTimeOut(true);
      helfer = executor;
    }
    return helfer;
  }

  private static ThreadPoolExecutor helfer;
  /**
   * Total number of working threads including the caller. It is set inside helfer(), so parallel
   * reads it only after calling helfer().
   */
  private static int faeden = 1;

  /**
   * Verteilt die Indizes {@code 0..anzahl-1} auf den aufrufenden Faden und die Helferfäden; der
   * erste aufgetretene Fehler wird als {@link ExecutionException} weitergereicht.
   */
  private static void parallel(int anzahl, IntConsumer consumer) throws Exception {
    if (anzahl <= 0) {
      return;
    }
    ThreadPoolExecutor executor = helfer();
    AtomicInteger naechster = new AtomicInteger();
    AtomicReference<Throwable> fehler = new AtomicReference<>();
    Runnable runnable = () -> {
      try {
        // Every runnable takes the next free index from the shared counter, so fast threads take
        // over the remaining indices.
        for (int index = naechster.getAndIncrement(); index < anzahl; index = naechster.getAndIncrement()) {
          consumer.accept(index);
        }
      } catch (Throwable t) {
        fehler.compareAndSet(null, t);
        // Moving the counter to anzahl makes the other threads stop after the index they are
        // working on.
        naechster.set(anzahl);
      }
    };
    // At most faeden-1 helpers, and never more than anzahl-1, because the caller takes a share
    // itself. Example: faeden = 6 and anzahl = 3 submit 2 helpers.
    Future<?>[] futures = new Future<?>[Math.max(0, Math.min(faeden - 1, anzahl - 1))];
    for (int k = 0; k < futures.length; k++) {
      futures[k] = executor.submit(runnable);
    }
    // Because the caller also works through indices, the work gets done even when every pool
    // thread is busy.
    runnable.run();
    boolean unterbrochen = false;
    for (Future<?> future : futures) {
      // An interrupt is remembered and the wait is repeated, so the method does not return while
      // helpers may still be writing into the caller's arrays. The interrupt flag is restored
      // afterwards.
      while (true) {
        try {
          future.get();
          break;
        } catch (InterruptedException ignored) {
          unterbrochen = true;
        } catch (ExecutionException e) {
          fehler.compareAndSet(null, e.getCause());
          break;
        }
      }
    }
    if (unterbrochen) {
      Thread.currentThread().interrupt();
    }
    if (fehler.get() != null) {
      throw new ExecutionException(fehler.get());
    }
  }

  /**
   * Plant Kreuzungen, Sackgassen, Tunnel, Ortsschilder und Tafeln. Die Ziellisten der Kreuzungen
   * und Tafeln werden stapelweise mehrfädig vorab berechnet; schlägt das fehl, wird ohne
   * Vorabberechnung weitergeplant. Bei einem Teilauftrag werden nur betroffene Korridore geplant.
   */
  static void planSigns(RoadSignPlanner planner) {
    long nanoTime = System.nanoTime();
    Stand stand = null;
    try {
      // If b7.schild.aus is set, or the Stand constructor throws, stand stays null and every
      // lookup falls back to beyondOriginal and assignOriginal.
      if (!Boolean.getBoolean("b7.schild.aus")) {
        stand = new Stand(planner);
      }
    } catch (RuntimeException ignored) {
      // ohne Stand wird ohne Vorabberechnung geplant
    }
    // The Stand is set before any planning, so that beyond and assign calls on this thread during
    // this run find it.
    STAND.set(stand);
    stufe("stand", nanoTime);
    try {
    // An Auftrag is present only while teilplan runs on this thread. The affected set is written
    // back to it; if computing that set fails, betroffen stays null and this run plans everything.
    Auftrag auftrag = AUFTRAG.get();
    Set<String> betroffen = null;
    if (auftrag != null) {
      try {
        betroffen = betroffene(planner, auftrag.neue, auftrag.orte);
        auftrag.betroffen = betroffen;
      } catch (RuntimeException ignored) {
        betroffen = null;
      }
    }
    ArrayList<RoadSignPlanner.Node> kreuzungen = new ArrayList<>();
    for (RoadSignPlanner.Node n : planner.nodes) {
      if (!n.junction()) {
        continue;
      }
      List<int[]> ausgaenge = planner.exits(n);
      // Only junctions with at least three exits are planned. In a partial run, a junction must
      // also have an exit on an affected corridor.
      if (ausgaenge.size() < 3) {
        continue;
      }
      if (betroffen != null && !trifft(planner, ausgaenge, betroffen)) {
        continue;
      }
      kreuzungen.add(n);
    }
    for (int i = 0; i < kreuzungen.size(); i += KREUZUNGEN_JE_STAPEL) {
      List<RoadSignPlanner.Node> gruppe = kreuzungen.subList(i, Math.min(kreuzungen.size(), i + KREUZUNGEN_JE_STAPEL));
      // stand.vorab is checked again for each batch, so after a failure the remaining batches are
      // planned without precomputed lists.
      if (stand != null && stand.vorab) {
        vorabKreuzungen(stand, gruppe);
      }
      for (RoadSignPlanner.Node n : gruppe) {
        planner.planJunction(n);
      }
      if (stand != null) {
        // The map is cleared after each batch, so it only ever holds one batch of lists.
        stand.kreuzung.clear();
      }
    }
    stufe("kreuzungen", nanoTime);
    for (CorridorNetwork.Corridor corridor : planner.corridors) {
      // Dead-end signs go to corridors whose target city id is "construction".
      if ("construction".equals(corridor.toCityId())
          && (betroffen == null || betroffen.contains(corridor.id()))) {
        planner.planDeadEnd(corridor);
      }
    }
    for (CorridorNetwork.Corridor corridor : planner.corridors) {
      if (betroffen != null && !betroffen.contains(corridor.id())) {
        continue;
      }
      planner.planTunnels(corridor);
    }
    for (RoadSignPlanner.Node node : planner.nodes) {
      for (RoadSignPlanner.Edge edge : node.edges) {
        // Place signs go to corridor edges that lead into a node belonging to a city.
        if (edge.corridor() != null && planner.nodes.get(edge.to()).cityId != null
            && (betroffen == null || betroffen.contains(edge.corridor()))) {
          planner.planPlace(node, edge);
        }
      }
    }
    stufe("sackgassen/tunnel/orte", nanoTime);
    ArrayList<int[]> tafeln = new ArrayList<>();
    for (RoadSignPlanner.Node n : planner.nodes) {
      for (int i = 0; i < n.edges.size(); i++) {
        String korridor = n.edges.get(i).corridor();
        if (korridor != null && (betroffen == null || betroffen.contains(korridor))) {
          // Each table candidate is stored as {node id, edge index}, for every corridor edge.
          tafeln.add(new int[]{n.id, i});
        }
      }
    }
    for (int i = 0; i < tafeln.size(); i += TAFELN_JE_STAPEL) {
      List<int[]> gruppe = tafeln.subList(i, Math.min(tafeln.size(), i + TAFELN_JE_STAPEL));
      if (stand != null && stand.vorab) {
        vorabTafeln(stand, gruppe);
      }
      for (int[] e : gruppe) {
        planner.planTable(planner.nodes.get(e[0]), e[1]);
      }
      if (stand != null) {
        stand.tafel.clear();
      }
    }
    stufe("tafeln", nanoTime);
    } finally {
      // The Stand is removed even when planning throws, and the timing counters are printed and
      // reset.
      STAND.remove();
      if (ZEIT) {
        System.out.println("[B7Schild] Wegsuche ms=" + Z_WEG.sumThenReset() / 1_000_000
            + " Listen ms=" + Z_LISTE.sumThenReset() / 1_000_000
            + " Aufgaben=" + Z_ANZ.sumThenReset());
      }
    }
  }

  private static void aus(Stand stand, Throwable e) {
    stand.vorab = false;
    // Only an InterruptedException passed in directly makes this method restore the thread's
    // interrupt flag.
    if (e instanceof InterruptedException) {
      Thread.currentThread().interrupt();
    }
  }

  // -- Stufe 1: Wegsuche —————————————————

  private static void vorabKreuzungen(Stand stand, List<RoadSignPlanner.Node> gruppe) {
    try {
    RoadSignPlanner p = stand.p;
    // The LinkedHashMap keeps exits in encounter order, and an exit shared by several junctions in
    // the batch is computed only once.
    LinkedHashMap<Long, int[]> map = new LinkedHashMap<>();
    for (RoadSignPlanner.Node n : gruppe) {
      for (int[] e : p.exits(n)) {
        map.putIfAbsent(schluessel(e[0], e[1]), e);
      }
    }
    int[][] paare = map.values().toArray(new int[0][]);
    RoadSignPlanner.Reach[] reachs = new RoadSignPlanner.Reach[paare.length];
    Liste[] listes = new Liste[paare.length];
    parallel(paare.length, k -> {
      long t0 = ZEIT ? System.nanoTime() : 0;
      // A reach already in p.reaches is reused. During the parallel phase, workers only read that
      // map and write to their own slot k.
      RoadSignPlanner.Reach r = p.reaches.get(schluessel(paare[k][0], paare[k][1]));
      reachs[k] = r != null ? r : stand.reach(paare[k][0], paare[k][1]);
      long t1 = ZEIT ? System.nanoTime() : 0;
      listes[k] = liste(stand, paare[k][0], paare[k][1], reachs[k].cities(), 0);
      if (ZEIT) {
        Z_WEG.add(t1 - t0);
        Z_LISTE.add(System.nanoTime() - t1);
        Z_ANZ.increment();
      }
    });
    for (int k = 0; k < paare.length; k++) {
      long schl = schluessel(paare[k][0], paare[k][1]);
      // Reaches are stored by the caller thread after the parallel phase. putIfAbsent keeps any
      // entry already present.
      p.reaches.putIfAbsent(schl, reachs[k]);
      stand.kreuzung.put(schl, listes[k]);
    }
    } catch (Exception | Error e) {
      // On any failure, including an Error, the whole batch falls back to the regular computation
      // and precomputation is switched off.
      stand.kreuzung.clear();
      aus(stand, e);
    }
  }

  private static Liste liste(Stand stand, int knoten, int kante, double[] ds, double versatz) {
    RoadSignPlanner.Edge edge = stand.p.nodes.get(knoten).edges.get(kante);
    String stadtId = stand.p.nodes.get(knoten).cityId;
    int anzahl = 0;
    // The first pass only counts entries, so that the arrays below can be sized exactly.
    for (int k = 0; k < ds.length; k++) {
      if (!stand.stadtId[k].equals(stadtId) && Double.isFinite(ds[k])) {
        anzahl++;
      }
    }
    RoadSignPlanner.Destination[] destinations = new RoadSignPlanner.Destination[anzahl];
    Integer[] integers = new Integer[anzahl];
    int[] stadtIdx = new int[anzahl];
    int n = 0;
    for (int k = 0; k < ds.length; k++) {
      double v = ds[k];
      if (stand.stadtId[k].equals(stadtId) || !Double.isFinite(v)) {
        continue;
      }
      // Each distance is the reach distance plus the exit edge length plus versatz.
      destinations[n] = new RoadSignPlanner.Destination(stand.stadtId[k], v + edge.length() + versatz);
      stadtIdx[n] = k;
      integers[n] = n;
      n++;
    }
    // An index array is sorted instead of the destinations, so that stadt can be reordered the
    // same way. Example: stadtId [A,B,C], own city A, ds [10,300,120], edge length 50, versatz 0
    // gives C at 170, then B at 350, with stadt {2,1}.
    Arrays.sort(integers, (a, b) -> ORDNUNG.compare(destinations[a], destinations[b]));
    Liste liste = new Liste(n);
    for (int k = 0; k < n; k++) {
      liste.add(destinations[integers[k]]);
      liste.stadt[k] = stadtIdx[integers[k]];
    }
    return liste;
  }

  /**
   * Orders by ascending distance, then by city id, so that equal distances still give a fixed
   * order.
   */
  private static final Comparator<RoadSignPlanner.Destination> ORDNUNG =
      Comparator.comparingDouble(RoadSignPlanner.Destination::distance)
          .thenComparing(RoadSignPlanner.Destination::cityId);

  private static void vorabTafeln(Stand stand, List<int[]> gruppe) {
    try {
    RoadSignPlanner p = stand.p;
    int[][] paare = gruppe.toArray(new int[0][]);
    // kurz[k] stays null for edges that are skipped, and only non-null entries are stored in
    // tafel.
    List<RoadSignPlanner.Destination>[] kurz = new List[paare.length];
    parallel(paare.length, k -> {
      RoadSignPlanner.Edge e = p.nodes.get(paare[k][0]).edges.get(paare[k][1]);
      // Edges shorter than 170 get no precomputed list and use beyondOriginal instead.
      if (e.length() < 170) {
        return;
      }
      long t0 = ZEIT ? System.nanoTime() : 0;
      RoadSignPlanner.Reach r = p.reaches.get(schluessel(paare[k][0], paare[k][1]));
      double[] ds = r != null ? r.cities() : stand.reach(paare[k][0], paare[k][1]).cities();
      long t1 = ZEIT ? System.nanoTime() : 0;
      // The offset -90 must match the value that beyond checks for table lookups. Reaches computed
      // here are not added to p.reaches.
      kurz[k] = kurz(stand, paare[k][0], e, ds, -90);
      if (ZEIT) {
        Z_WEG.add(t1 - t0);
        Z_LISTE.add(System.nanoTime() - t1);
        // Z_ANZ counts a table task only if it had to compute its reach anew.
        if (r == null) {
          Z_ANZ.increment();
        }
      }
    });
    for (int k = 0; k < paare.length; k++) {
      if (kurz[k] != null) {
        stand.tafel.put(schluessel(paare[k][0], paare[k][1]), kurz[k]);
      }
    }
    } catch (Exception | Error e) {
      stand.tafel.clear();
      aus(stand, e);
    }
  }

  /**
   * Die drei nächsten Ziele hinter der Kante, dazu die nächste Hauptstadt, wenn keine der drei
   * eine Hauptstadt ist.
   */
  private static List<RoadSignPlanner.Destination> kurz(Stand stand, int knoten, RoadSignPlanner.Edge edge, double[] ds,
                                    double versatz) {
    String stadtId = stand.p.nodes.get(knoten).cityId;
    RoadSignPlanner.Destination[] best = new RoadSignPlanner.Destination[3];
    boolean[] capital = new boolean[3];
    int n = 0;
    RoadSignPlanner.Destination zulaessige = null;
    for (int k = 0; k < ds.length; k++) {
      double v = ds[k];
      if (stand.stadtId[k].equals(stadtId) || !Double.isFinite(v)) {
        continue;
      }
      RoadSignPlanner.Destination destination = new RoadSignPlanner.Destination(stand.stadtId[k], v + edge.length() + versatz);
      boolean hauptstadt = stand.hauptstadt[k];
      // zulaessige tracks the nearest capital among all candidates, including ones that do not
      // make the top three.
      if (hauptstadt && (zulaessige == null || ORDNUNG.compare(destination, zulaessige) < 0)) {
        zulaessige = destination;
      }
      int platz = n;
      // Insertion into a sorted top-three array. Example: distances 200, 100, 150 and 50 arriving
      // in that order give [200], then [100,200], then [100,150,200], then [50,100,150]. A later
      // candidate at 250 stays at slot 3 and is skipped.
      while (platz > 0 && ORDNUNG.compare(destination, best[platz - 1]) < 0) {
        platz--;
      }
      if (platz >= 3) {
        continue;
      }
      // Entries are shifted down from slot platz; the entry in slot 2 is dropped when the array is
      // already full.
      for (int m = Math.min(n, 2); m > platz; m--) {
        best[m] = best[m - 1];
        capital[m] = capital[m - 1];
      }
      best[platz] = destination;
      capital[platz] = hauptstadt;
      if (n < 3) {
        n++;
      }
    }
    ArrayList<RoadSignPlanner.Destination> out = new ArrayList<>(4);
    boolean mit = false;
    for (int k = 0; k < n; k++) {
      out.add(best[k]);
      mit |= capital[k];
    }
    // The nearest capital is appended only if none of the kept entries is a capital, so the result
    // has at most four entries. It is a plain ArrayList, not a Liste.
    if (!mit && zulaessige != null) {
      out.add(zulaessige);
    }
    return out;
  }

  // -- Stufe 2: Anwendung ————————————————

  /**
   * Liefert die vorab berechnete Zielliste dieses Abgangs, sofern eine vorliegt, sonst die
   * gewöhnliche Berechnung.
   */
  static List<RoadSignPlanner.Destination> beyond(RoadSignPlanner planner, int knoten, int kante,
                                 double versatz, boolean kreuzung) {
    Stand stand = STAND.get();
    // Stored lists are used only for the planner that owns the Stand and only with the offsets
    // used to build them: 0 for junctions and -90 for tables. For tables, the stored list holds
    // only kurz's entries, at most four.
    if (stand != null && stand.p == planner) {
      if (kreuzung && versatz == 0) {
        Liste liste = stand.kreuzung.get(schluessel(knoten, kante));
        if (liste != null) {
          return liste;
        }
      } else if (!kreuzung && versatz == -90) {
        List<RoadSignPlanner.Destination> list = stand.tafel.get(schluessel(knoten, kante));
        if (list != null) {
          return list;
        }
      }
    }
    return beyondOriginal(planner, knoten, kante, versatz, kreuzung);
  }

  /** Alle erreichbaren Ziele hinter dem Abgang ohne vorab berechnete Listen, nach Entfernung sortiert. */
  static List<RoadSignPlanner.Destination> beyondOriginal(RoadSignPlanner planner, int knoten, int kante,
                                 double versatz, boolean kreuzung) {
    RoadSignPlanner.Edge edge = planner.nodes.get(knoten).edges.get(kante);
    // Here ds is read in the key order of cityNodes; a city is skipped if it is the node's own
    // city or cannot be reached.
    double[] ds = planner.reach(knoten, kante, kreuzung).cities();
    String stadtId = planner.nodes.get(knoten).cityId;
    ArrayList<RoadSignPlanner.Destination> list = new ArrayList<>();
    int k = 0;
    for (String id : planner.cityNodes.keySet()) {
      double v = ds[k++];
      if (!id.equals(stadtId) && Double.isFinite(v)) {
        list.add(new RoadSignPlanner.Destination(id, v + edge.length() + versatz));
      }
    }
    list.sort(ORDNUNG);
    return list;
  }

  /**
   * Ordnet jedes Ziel den Abgängen zu, über die es am kürzesten erreichbar ist; ein Abgang ohne
   * solches Ziel behält sein erstes. Sind alle Ziellisten vorab berechnet, wird über die
   * Stadtindizes gerechnet, sonst über {@link #assignOriginal}.
   */
  static Map<RoadSignPlanner.Option, List<RoadSignPlanner.Destination>> assign(List<RoadSignPlanner.Option> options) {
    boolean vorbereitet = STAND.get() != null;
    outer:
    if (vorbereitet) {
      for (RoadSignPlanner.Option option : options) {
        if (!(option.destinations() instanceof Liste)) {
          vorbereitet = false;
          break outer;
        }
      }
    }
    if (!vorbereitet) {
      return assignOriginal(options);
    }
    double[] minDist = STAND.get().min;
    // The shared scratch array is reset on every call and holds, per city index, the shortest
    // distance over all options.
    Arrays.fill(minDist, Double.POSITIVE_INFINITY);
    for (RoadSignPlanner.Option option : options) {
      Liste liste = (Liste) option.destinations();
      int size = liste.size();
      for (int k = 0; k < size; k++) {
        double v = liste.get(k).distance();
        int stadt = liste.stadt[k];
        minDist[stadt] = Math.min(minDist[stadt], v);
      }
    }
    LinkedHashMap<RoadSignPlanner.Option, List<RoadSignPlanner.Destination>> map = new LinkedHashMap<>();
    for (RoadSignPlanner.Option option : options) {
      Liste liste = (Liste) option.destinations();
      int size = liste.size();
      int zl = 0;
      for (int k = 0; k < size; k++) {
        // Entries within 1e-6 of the minimum count as shortest, so a city tied between several
        // exits stays on all of them. The count sizes the list exactly, and the second loop stops
        // once it is used up.
        if (liste.get(k).distance() <= minDist[liste.stadt[k]] + 1.0E-6) {
          zl++;
        }
      }
      ArrayList<RoadSignPlanner.Destination> dest = new ArrayList<>(Math.max(1, zl));
      for (int k = 0; k < size && zl > 0; k++) {
        RoadSignPlanner.Destination destination = liste.get(k);
        if (destination.distance() <= minDist[liste.stadt[k]] + 1.0E-6) {
          dest.add(destination);
          zl--;
        }
      }
      // An option that keeps nothing still shows its first, nearest destination. An option with an
      // empty list maps to an empty list.
      if (dest.isEmpty() && !liste.isEmpty()) {
        dest.add(liste.get(0));
      }
      map.put(option, dest);
    }
    return map;
  }

  /**
   * Tastet den Bereich von {@code von} bis {@code bis} in Schritten von 0.05 ab und liefert die
   * dabei getroffenen Spalten in der Reihenfolge ihres ersten Auftretens, ohne Doppelte.
   */
  static List<int[]> sampled(RoadSignPlanner.Footprint footprint, double von, double bis, double[] werte) {
    // Example: von 0 and bis 0.12 give n = 3 and samples at 0, 0.05, 0.10 and 0.12, because the
    // last step is clamped to bis. If bis equals von, there is one sample.
    int n = (int) Math.ceil((bis - von) / 0.05);
    int[][] cells = new int[16][];
    int anz = 0;
    for (int schritt = 0; schritt <= n; schritt++) {
      double m = Math.min(bis, von + schritt * 0.05);
      for (double wert : werte) {
        int[] cell = footprint.column(m, wert);
        boolean schon = false;
        // Cells are compared on their first two components. The search is linear and goes
        // backwards, because a repeated cell is most likely a recent one.
        for (int j = anz - 1; j >= 0; j--) {
          if (cells[j][0] == cell[0] && cells[j][1] == cell[1]) {
            schon = true;
            break;
          }
        }
        if (!schon) {
          if (anz == cells.length) {
            cells = Arrays.copyOf(cells, anz * 2);
          }
          cells[anz++] = cell;
        }
      }
    }
    return List.of(Arrays.copyOf(cells, anz));
  }

  /** Zuordnung über die Stadtnamen, wenn nicht alle Ziellisten vorab berechnet sind. */
  static Map<RoadSignPlanner.Option, List<RoadSignPlanner.Destination>> assignOriginal(List<RoadSignPlanner.Option> options) {
    LinkedHashMap<RoadSignPlanner.Option, List<RoadSignPlanner.Destination>> map = new LinkedHashMap<>();
    // This is the same rule as in assign, but the minimum is kept per city id in a map and there
    // is no index array.
    HashMap<String, Double> minimal = new HashMap<>();
    for (RoadSignPlanner.Option o : options) {
      for (RoadSignPlanner.Destination d : o.destinations()) {
        minimal.merge(d.cityId(), d.distance(), Math::min);
      }
    }
    for (RoadSignPlanner.Option option : options) {
      ArrayList<RoadSignPlanner.Destination> taken = new ArrayList<>();
      for (RoadSignPlanner.Destination destination : option.destinations()) {
        if (destination.distance() <= minimal.get(destination.cityId()) + 1.0E-6) {
          taken.add(destination);
        }
      }
      if (taken.isEmpty() && !option.destinations().isEmpty()) {
        taken.add(option.destinations().get(0));
      }
      map.put(option, taken);
    }
    return map;
  }

  // Teilplanung: bei wenigen neuen Korridoren werden nur die betroffenen Korridore neu geplant.

  private static final int MAX_TEILE = Integer.getInteger("b7.schild.teil.max", 30);
  /**
   * Given in minutes and converted to nanoseconds; the long factors make the product
   * overflow-free. The default 10 gives 600,000,000,000.
   */
  private static final long MAX_ALTER = Integer.getInteger("b7.schild.teil.minuten", 10)
      * 60L * 1_000_000_000L;
  /**
   * The maximum number of appended corridors for which a partial plan is tried.
   */
  private static final int MAX_NEU = 64;
  /**
   * The grid cell size, in corridor sample coordinates, used by betroffene.
   */
  private static final int RASTER = 64;
  /**
   * Partial plans are only tried for networks with at least this many corridors.
   */
  private static final int AB_KORRIDOREN = Integer.getInteger("b7.schild.teil.ab", 1000);
  /**
   * Weglänge um geänderte Orte und neue Korridore, innerhalb derer Korridore als betroffen gelten.
   */
  private static final double UMKREIS = Integer.getInteger("b7.schild.teil.umkreis", 4000);

  private static final Logger LOG = LoggerFactory.getLogger("B7Schild");
  private static final ThreadLocal<Auftrag> AUFTRAG = new ThreadLocal<>();
  /**
   * A soft reference, so the garbage collector may drop the old plan under memory pressure; the
   * next plan call is then a full one.
   */
  private static volatile SoftReference<Basis> basis;

  /**
   * Art des letzten Laufs ("voll", "gleich" oder "teil") und die dabei neu geplanten Korridore.
   */
  static volatile String letzteArt = "";
  static volatile Set<String> letzteBetroffene = Set.of();

  private static final class Auftrag {
    final Set<String> neue;
    final Set<String> orte;
    /**
     * Written by planSigns on the same thread; it stays null if that step did not run or failed.
     */
    Set<String> betroffen;

    Auftrag(Set<String> neue, Set<String> orte) {
      this.neue = neue;
      this.orte = orte;
    }
  }

  private static final class Basis {
    final List<CorridorNetwork.Corridor> korridore;
    final List<CorridorNetwork.SettlementEntry> orte;
    final RoadSignPlanner.Plan plan;
    /**
     * The time of the last full plan. Partial plans carry it over, so MAX_ALTER is measured from
     * the last full plan.
     */
    final long vollNanos;
    final int teile;

    Basis(List<CorridorNetwork.Corridor> korridore, List<CorridorNetwork.SettlementEntry> orte,
        RoadSignPlanner.Plan plan, long vollNanos, int teile) {
      this.korridore = korridore;
      this.orte = orte;
      this.plan = plan;
      this.vollNanos = vollNanos;
      this.teile = teile;
    }
  }

  static void vergessen() {
    // Dropping the base makes the next plan call a full one.
    basis = null;
  }

  /**
   * Plant die Schilder; wenn möglich nur für die Korridore, die von neu hinzugekommenen betroffen
   * sind, sonst vollständig. {@code -Db7.schild.aus} verwendet die bloße Planung;
   * {@code -Db7.schild.pruefen} vergleicht eine Teilplanung mit einer vollständigen.
   */
  static RoadSignPlanner.Plan plan(CorridorNetwork network, RoadSignPlanner.Names names) {
    // With either switch set, the plain planner runs and the stored base is neither used nor
    // updated.
    if (Boolean.getBoolean("b7.schild.aus")
        || !Boolean.parseBoolean(System.getProperty("b7.schild.teil", "true"))) {
      return RoadSignPlanner.plan(network, names);
    }
    // A new Namen wrapper is made on each call that gets this far, so its caches last only for
    // this call.
    names = namen(network, names);
    List<CorridorNetwork.Corridor> aktuell = network.corridors();
    SoftReference<Basis> ref = basis;
    Basis alt = ref == null ? null : ref.get();
    if (alt != null) {
      try {
        RoadSignPlanner.Plan plan = teilplan(alt, network, aktuell, names);
        if (plan != null) {
          return plan;
        }
      } catch (RuntimeException e) {
        // Any runtime failure in the partial path is logged, and the code falls through to a full
        // plan.
        LOG.warn("B7 road: partial sign update failed, planning everything", e);
      }
    }
    RoadSignPlanner.Plan plan = RoadSignPlanner.plan(network, names);
    // A full plan resets the partial-plan count to 0 and starts a new age.
    basis = new SoftReference<>(new Basis(aktuell, network.settlements(), plan, System.nanoTime(), 0));
    letzteArt = "voll";
    letzteBetroffene = Set.of();
    return plan;
  }

  private static RoadSignPlanner.Plan teilplan(Basis alt, CorridorNetwork network, List<CorridorNetwork.Corridor> neu,
      RoadSignPlanner.Names names) {
    int prefix = alt.korridore.size();
    // The old corridor list must be a prefix of the new one. Each old corridor must be the same
    // object, or equal, to the corridor at the same position.
    if (neu.size() < prefix) {
      return null;
    }
    boolean gleich = true;
    for (int i = 0; i < prefix; i++) {
      CorridorNetwork.Corridor a = alt.korridore.get(i);
      CorridorNetwork.Corridor b = neu.get(i);
      if (a != b) {
        gleich = false;
        if (!a.equals(b)) {
          return null;
        }
      }
    }

    int added = neu.size() - prefix;
    // The old plan is reused only when nothing was added, every corridor is the identical
    // object and the settlements are unchanged. Otherwise a full replan follows.
    if (added == 0) {
      if (!gleich || !alt.orte.equals(network.settlements())) {
        return null;
      }
      letzteArt = "gleich";
      letzteBetroffene = Set.of();
      return alt.plan;
    }

    // Any of these limits forces a full plan: too few corridors overall, too many added, too many
    // partial plans in a row, or a full plan that is too old.
    if (neu.size() < AB_KORRIDOREN
        || added > MAX_NEU
        || alt.teile >= MAX_TEILE
        || System.nanoTime() - alt.vollNanos > MAX_ALTER) {
      return null;
    }
    Set<String> neueIds = new HashSet<>();
    for (int i = prefix; i < neu.size(); i++) {
      neueIds.add(neu.get(i).id());
    }
    // An appended id that already exists in the prefix, or a duplicate among the appended ids,
    // rules out a partial plan.
    for (int i = 0; i < prefix; i++) {
      if (neueIds.contains(neu.get(i).id())) {
        return null;
      }
    }
    if (neueIds.size() != added) {
      return null;
    }

    HashMap<String, CorridorNetwork.SettlementEntry> alteOrte = new HashMap<>();
    for (CorridorNetwork.SettlementEntry entry : alt.orte) {
      alteOrte.put(entry.cityId(), entry);
    }
    Set<String> orte = new HashSet<>();
    // A city counts as changed if its entry is new or differs from the old one. Cities that were
    // removed are not counted.
    for (CorridorNetwork.SettlementEntry entry : network.settlements()) {
      if (!entry.equals(alteOrte.get(entry.cityId()))) {
        orte.add(entry.cityId());
      }
    }

    Auftrag auftrag = new Auftrag(neueIds, orte);
    // The Auftrag is visible on this thread only while RoadSignPlanner.plan runs. Removing it in
    // finally keeps it from reaching later runs after a failure.
    AUFTRAG.set(auftrag);
    RoadSignPlanner.Plan voll;
    try {
      voll = RoadSignPlanner.plan(network, names);
    } finally {
      AUFTRAG.remove();
    }
    Set<String> betroffen = auftrag.betroffen;
    // Without an affected set, voll is a complete plan and becomes the new base.
    if (betroffen == null) {
      basis = new SoftReference<>(new Basis(neu, network.settlements(), voll, System.nanoTime(), 0));
      letzteArt = "voll";
      letzteBetroffene = Set.of();
      return voll;
    }

    // Old signs are reused only if no existing corridor's road number differs between the new and
    // the old plan.
    for (int i = 0; i < prefix; i++) {
      String id = neu.get(i).id();
      if (!Objects.equals(voll.roadNumbers().get(id), alt.plan.roadNumbers().get(id))) {
        return null;
      }
    }

    HashMap<String, Map<Integer, List<RoadSignPlanner.Sign>>> signs = new HashMap<>();
    int total = 0;
    for (CorridorNetwork.Corridor corridor : neu) {
      String id = corridor.id();
      // Affected corridors take their signs from the new run, all others from the old plan.
      // Corridors with no signs, or an empty sign map, are left out, and total counts every sign
      // kept.
      Map<Integer, List<RoadSignPlanner.Sign>> quelle = betroffen.contains(id)
          ? voll.signs().get(id)
          : alt.plan.signs().get(id);
      if (quelle == null || quelle.isEmpty()) {
        continue;
      }
      signs.put(id, quelle);
      for (List<RoadSignPlanner.Sign> list : quelle.values()) {
        total += list.size();
      }
    }

    RoadSignPlanner.Plan plan = new RoadSignPlanner.Plan(Map.copyOf(signs), voll.roadNumbers(), total);
    // The base keeps the old vollNanos and adds one to teile, so MAX_TEILE and MAX_ALTER
    // eventually force a full plan.
    basis = new SoftReference<>(
        new Basis(neu, network.settlements(), plan, alt.vollNanos, alt.teile + 1));
    letzteArt = "teil";
    letzteBetroffene = betroffen;
    LOG.info("B7 road: signs replanned for {} of {} corridors ({} new)",
        betroffen.size(), neu.size(), added);
    if (Boolean.getBoolean("b7.schild.pruefen")) {
      pruefen(network, names, plan, betroffen);
    }
    return plan;
  }

  private static void pruefen(CorridorNetwork network, RoadSignPlanner.Names names,
      RoadSignPlanner.Plan teil, Set<String> betroffen) {
    // Makes an extra full plan. A mismatch on an affected corridor counts as wrong; a mismatch on
    // a corridor whose old signs were kept counts as stale.
    RoadSignPlanner.Plan voll = RoadSignPlanner.plan(network, names);
    int falsch = 0;
    int veraltet = 0;
    for (CorridorNetwork.Corridor corridor : network.corridors()) {
      String id = corridor.id();
      if (Objects.equals(teil.signs().get(id), voll.signs().get(id))) {
        continue;
      }
      if (betroffen.contains(id)) {
        falsch++;
      } else {
        veraltet++;
      }
    }
    LOG.info("B7 road: check against full plan: wrong={} stale={} signs={}/{} numbers={}",
        falsch, veraltet, teil.count(), voll.count(), teil.roadNumbers().equals(voll.roadNumbers()));
  }

  private static boolean trifft(RoadSignPlanner planner, List<int[]> ausgaenge, Set<String> korridore) {
    for (int[] e : ausgaenge) {
      if (korridore.contains(planner.nodes.get(e[0]).edges.get(e[1]).corridor())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Mehrquellen-Dijkstra von geänderten Orten und den Knoten neuer Korridore aus: jeder Korridor
   * mit einer Kante an einem Knoten höchstens {@link #UMKREIS} entfernt gilt als betroffen.
   */
  private static void umkreis(RoadSignPlanner planner, Set<String> neue, Set<String> orte, Set<String> betroffen) {
    // Multi-source Dijkstra. Changed cities and nodes with an edge on a new corridor start at
    // distance 0.
    double[] dist = new double[planner.nodes.size()];
    Arrays.fill(dist, Double.POSITIVE_INFINITY);
    PriorityQueue<double[]> q = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
    for (RoadSignPlanner.Node node : planner.nodes) {
      boolean quelle = node.cityId != null && orte.contains(node.cityId);
      for (int k = 0; !quelle && k < node.edges.size(); k++) {
        String korridor = node.edges.get(k).corridor();
        quelle = korridor != null && neue.contains(korridor);
      }
      if (quelle) {
        dist[node.id] = 0;
        q.add(new double[]{0, node.id});
      }
    }
    while (!q.isEmpty()) {
      double[] aktuell = q.poll();
      int index = (int) aktuell[1];
      // A queue entry that is older than the node's best distance is skipped, in place of a
      // decrease-key step.
      if (aktuell[0] > dist[index]) {
        continue;
      }
      for (RoadSignPlanner.Edge edge : planner.nodes.get(index).edges) {
        if (edge.corridor() != null) {
          // Each outgoing corridor of a settled node is marked, even if that edge reaches past
          // UMKREIS. Example: with UMKREIS 4000, a node at 3900 and an edge of 200, the corridor
          // is marked but its end at 4100 is not queued.
          betroffen.add(edge.corridor());
        }
        double neuD = aktuell[0] + edge.length();
        if (neuD > UMKREIS || neuD >= dist[edge.to()]) {
          continue;
        }
        dist[edge.to()] = neuD;
        q.add(new double[]{neuD, edge.to()});
      }
    }
  }

  private static long zelle(int x, int y) {
    // Since the low 32 bits of the shifted x are zero, XOR works like OR here. Example: zelle(1,
    // -1) is 0x1FFFFFFFF.
    return ((long) x) << 32 ^ (y & 0xffffffffL);
  }

  /**
   * Korridore, deren Schilder neu zu planen sind: die neuen, alle an Kreuzungen mit einem neuen
   * Korridor, alle im {@link #UMKREIS} und alle, die durch eine Rasterzelle neben einem neuen
   * Korridor verlaufen.
   */
  private static Set<String> betroffene(RoadSignPlanner planner, Set<String> neue, Set<String> orte) {
    HashSet<String> betroffen = new HashSet<>(neue);
    for (RoadSignPlanner.Node n : planner.nodes) {
      List<int[]> ausgaenge = planner.exits(n);
      // At a node where any exit lies on a new corridor, every exit corridor of that node is
      // affected.
      if (ausgaenge.isEmpty() || !trifft(planner, ausgaenge, neue)) {
        continue;
      }
      for (int[] e : ausgaenge) {
        betroffen.add(planner.nodes.get(e[0]).edges.get(e[1]).corridor());
      }
    }
    if (UMKREIS > 0) {
      umkreis(planner, neue, orte, betroffen);
    }
    HashSet<Long> zellen = new HashSet<>();
    for (CorridorNetwork.Corridor corridor : planner.corridors) {
      if (!neue.contains(corridor.id())) {
        continue;
      }
      for (CorridorNetwork.Sample sample : corridor.samples()) {
        // Flooring before floorDiv makes negative coordinates fall into the lower cell. Example: x
        // = 130.7 lands in cell 2 and x = -1 in cell -1. The cell and its eight neighbours are
        // marked.
        int gx = Math.floorDiv((int) Math.floor(sample.x()), RASTER);
        int gz = Math.floorDiv((int) Math.floor(sample.z()), RASTER);
        for (int dx = -1; dx <= 1; dx++) {
          for (int dz = -1; dz <= 1; dz++) {
            zellen.add(zelle(gx + dx, gz + dz));
          }
        }
      }
    }
    long[] zellenFeld = new long[zellen.size()];
    int zi = 0;
    for (long z : zellen) {
      zellenFeld[zi++] = z;
    }
    // The cells are sorted so the scan below can use binary search.
    Arrays.sort(zellenFeld);
    for (CorridorNetwork.Corridor corridor : planner.corridors) {
      if (betroffen.contains(corridor.id())) {
        continue;
      }
      for (CorridorNetwork.Sample sample : corridor.samples()) {
        // A corridor becomes affected as soon as one of its samples lies in a marked cell.
        if (Arrays.binarySearch(zellenFeld, zelle(
            Math.floorDiv((int) Math.floor(sample.x()), RASTER),
            Math.floorDiv((int) Math.floor(sample.z()), RASTER))) >= 0) {
          betroffen.add(corridor.id());
          break;
        }
      }
    }
    return betroffen;
  }

  /**
   * Umhüllt die Namen mit einem Zwischenspeicher, der Namen und Untertitel aus dem Korridornetz
   * liest; {@code -Db7.schild.namen=alt} behält die Vorgabe.
   */
  static RoadSignPlanner.Names namen(CorridorNetwork network, RoadSignPlanner.Names vorgabe) {
    // An existing Namen is returned as it is, so the same object is not wrapped twice.
    if ("alt".equals(System.getProperty("b7.schild.namen")) || vorgabe instanceof Namen) {
      return vorgabe;
    }
    return new Namen(network, vorgabe);
  }

  /** Zwischenspeicher für Namen und Untertitel aus dem Korridornetz, sonst aus der Vorgabe. */
  private static final class Namen implements RoadSignPlanner.Names {
    private final CorridorNetwork netz;
    private final RoadSignPlanner.Names sonst;
    private final HashMap<String, String> name = new HashMap<>();
    private final HashMap<String, String> gebiet = new HashMap<>();

    Namen(CorridorNetwork netz, RoadSignPlanner.Names sonst) {
      this.netz = netz;
      this.sonst = sonst;
    }

    /**
     * Synchronized, so concurrent callers do not write to the HashMap caches at the same time.
     */
    @Override
    public synchronized String name(String cityId) {
      String wert = name.get(cityId);
      if (wert == null) {
        Optional<CorridorNetwork.SettlementEntry> eintrag = netz.settlement(cityId);
        // A name from the network's settlement entry is preferred; otherwise the default names are
        // asked.
        wert = eintrag.isPresent() ? eintrag.get().name() : sonst.name(cityId);
        name.put(cityId, wert);
      }
      return wert;
    }

    @Override
    public boolean capital(String cityId) {
      // Not cached; capitals are always decided by the default names.
      return sonst.capital(cityId);
    }

    @Override
    public synchronized String subtitle(String cityId) {
      String wert = gebiet.get(cityId);
      if (wert == null) {
        // Capitals keep the subtitle from the default names. Other cities get a localized region
        // from their settlement's biome role, or "" if the network has no entry for them.
        if (sonst.capital(cityId)) {
          wert = sonst.subtitle(cityId);
        } else {
          Optional<CorridorNetwork.SettlementEntry> eintrag = netz.settlement(cityId);
          wert = eintrag.isPresent()
              ? CorridorSignage.localizedRegion(FeederPlanner.roleKey(eintrag.get().biomeRole()))
              : "";
        }
        gebiet.put(cityId, wert);
      }
      return wert;
    }
  }
}
