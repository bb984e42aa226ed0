package com.ixnovik.roadnetwork.corridor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks on B7 corridors and main routes: cliffs between adjacent samples, hairpins, corridors running
 * beside another one, and out-and-back stretches and sharp corners at waypoints of a main route.
 */
public final class B7RoadFix {

    /**
     * Static helpers only; never instantiated.
     */
    private B7RoadFix() {}

    private static final Logger LOG = LoggerFactory.getLogger("B7RoadFix");

    /** Largest height step between two adjacent samples, in half blocks. */
    static final int MAX_SAMPLE_STEP_HALF = 4;
    /** Turns of this many degrees or more count as a hairpin. */
    static final double KNICK_GRAD = 120.0;
    /** The test window for {@link #knick} in samples. */
    static final int KNICK_FENSTER = 10;

    /**
     * The largest turn in degrees inside any {@value #KNICK_FENSTER}-sample span, measured between
     * headings taken over {@value #GLATT} samples. Shared samples split the road into separate runs.
     */
    static double knick(List<CorridorNetwork.Sample> s) {
        double gross = 0;
        List<CorridorNetwork.Sample> lauf = new ArrayList<>();
        // Runs one step past the end so that a null sentinel flushes the last run like a shared
        // sample would.
        for (int i = 0; i <= s.size(); i++) {
            CorridorNetwork.Sample p = i < s.size() ? s.get(i) : null;
            if (p == null || p.kind() == CorridorNetwork.Kind.SHARED) {
                if (!lauf.isEmpty()) {
                    gross = Math.max(gross, knickEigen(lauf));
                    lauf = new ArrayList<>();
                }
                continue;
            }
            lauf.add(p);
        }
        return gross;
    }

    /** {@link #knick} for one contiguous run of own samples. */
    static double knickEigen(List<CorridorNetwork.Sample> l) {
        int n = l.size();
        // Runs shorter than 17 samples count as straight (turn 0); 17 samples give 12 headings and
        // two window comparisons.
        if (n < 17) return 0;
        double[] kurs = new double[n - GLATT];
        // Heading i points from sample i to sample i + GLATT, which smooths out single-sample
        // jitter.
        for (int i = 0; i < kurs.length; i++) kurs[i] =
                Math.atan2(l.get(i + GLATT).z() - l.get(i).z(), l.get(i + GLATT).x() - l.get(i).x());
        double hart = 0;
        for (int i = 0; i + KNICK_FENSTER < kurs.length; i++) {
            double dNext = Math.abs(kurs[i + KNICK_FENSTER] - kurs[i]);
            // Folds the difference into 0..pi, so headings of 170 and -170 degrees differ by 20,
            // not 340.
            if (dNext > Math.PI) dNext = 2.0 * Math.PI - dNext;
            if (dNext > hart) hart = dNext;
        }
        return Math.toDegrees(hart);
    }

    /**
     * Samples between the two ends of a heading in knickEigen.
     */
    static final int GLATT = 5;

    /**
     * Rejected feeders as {corridor, score, reason}; non-null only between feederAnfang and
     * feederErgebnis on the same thread.
     */
    private static final ThreadLocal<List<Object[]>> WEICH = new ThreadLocal<>();

    /**
     * Keyed by identity, so equal but distinct corridors get their own box. A corridor whose
     * samples change after its first lookup keeps its old box.
     */
    private static final Map<CorridorNetwork.Corridor, double[]> BOX =
            Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Is this corridor running along another one? It is when {@value #NEBEN_PROBEN} consecutive samples
     * each lie {@value #NEBEN_MIN} to {@value #NEBEN_MAX} blocks from the nearest sample of the other
     * corridor with a roughly parallel heading - tested from both corridors' sides.
     *
     * @return the id of the route it runs along, or {@code null}
     */
    static String nebenher(CorridorNetwork.Corridor c, List<CorridorNetwork.Corridor> rest) {
        List<CorridorNetwork.Sample> a = c.samples();
        int n = a.size();
        if (n < NEBEN_PROBEN) return null;
        double[] bA = box(c);
        // Must stay at least NEBEN_MAX (44) so that every sample within range of this corridor
        // lies inside the widened box.
        double grenze = 48.0;
        for (CorridorNetwork.Corridor andere : rest) {
            if (andere == c) continue;
            double[] bB = box(andere);
            if (bB[2] < bA[0] - grenze || bB[0] > bA[2] + grenze
                    || bB[3] < bA[1] - grenze || bB[1] > bA[3] + grenze) continue;
            List<CorridorNetwork.Sample> b = andere.samples();
            int m = b.size();
            int[] nah = new int[m];
            int k = 0;
            for (int j = 0; j < m; j++) {
                CorridorNetwork.Sample p = b.get(j);
                if (p.x() >= bA[0] - grenze && p.x() <= bA[2] + grenze
                        && p.z() >= bA[1] - grenze && p.z() <= bA[3] + grenze) {
                    nah[k++] = j;
                }
            }
            // Corridors with fewer than 13 samples near this one's box are not tested.
            if (k < 13) continue;
            int folge = 0;
            for (int i = 0; i < n; i++) {
                CorridorNetwork.Sample p = a.get(i);
                double d2Mut = Double.MAX_VALUE;
                int bMut = -1;
                for (int t = 0; t < k; t++) {
                    CorridorNetwork.Sample q = b.get(nah[t]);
                    double d2 = (q.x() - p.x()) * (q.x() - p.x()) + (q.z() - p.z()) * (q.z() - p.z());
                    if (d2 < d2Mut) {
                        d2Mut = d2;
                        bMut = nah[t];
                    }
                }
                boolean parallel = false;
                // Compares squared distances, e.g. 9..44 blocks becomes 81..1936.
                if (bMut >= 0 && d2Mut >= NEBEN_MIN * NEBEN_MIN && d2Mut <= NEBEN_MAX * NEBEN_MAX) {
                    // Headings span two samples each way, clamped at the corridor ends.
                    CorridorNetwork.Sample ai = a.get(Math.max(0, i - 2));
                    CorridorNetwork.Sample aj = a.get(Math.min(n - 1, i + 2));
                    CorridorNetwork.Sample bi = b.get(Math.max(0, bMut - 2));
                    CorridorNetwork.Sample bj = b.get(Math.min(m - 1, bMut + 2));
                    double ux = aj.x() - ai.x(), uz = aj.z() - ai.z();
                    double vx = bj.x() - bi.x(), vz = bj.z() - bi.z();
                    double lu = Math.hypot(ux, uz), lv = Math.hypot(vx, vz);
                    // The absolute cosine lets opposite directions count as parallel. 0.86 allows
                    // about 31 degrees between headings. Zero-length headings from repeated points
                    // never count.
                    parallel = lu > 0 && lv > 0
                            && Math.abs(ux * vx + uz * vz) / (lu * lv) > PARALLEL_COS;
                }
                folge = parallel ? folge + 1 : 0;
                if (folge >= NEBEN_PROBEN) return andere.id();
            }
            // The same test from the other corridor's side; a gap in its nearby samples restarts the count.
            folge = 0;
            // Starts at -2 so that the first nearby index never continues a run.
            int zvor = -2;
            for (int t = 0; t < k; t++) {
                int bi0 = nah[t];
                if (bi0 != zvor + 1) folge = 0;
                zvor = bi0;
                CorridorNetwork.Sample q = b.get(bi0);
                double d2Mut = Double.MAX_VALUE;
                int aMut = -1;
                for (int i = 0; i < n; i++) {
                    CorridorNetwork.Sample p = a.get(i);
                    double d2 = (q.x() - p.x()) * (q.x() - p.x()) + (q.z() - p.z()) * (q.z() - p.z());
                    if (d2 < d2Mut) {
                        d2Mut = d2;
                        aMut = i;
                    }
                }
                boolean parallel = false;
                if (aMut >= 0 && d2Mut >= NEBEN_MIN * NEBEN_MIN && d2Mut <= NEBEN_MAX * NEBEN_MAX) {
                    CorridorNetwork.Sample ai = a.get(Math.max(0, aMut - 2));
                    CorridorNetwork.Sample aj = a.get(Math.min(n - 1, aMut + 2));
                    CorridorNetwork.Sample bi = b.get(Math.max(0, bi0 - 2));
                    CorridorNetwork.Sample bj = b.get(Math.min(m - 1, bi0 + 2));
                    double ux = aj.x() - ai.x(), uz = aj.z() - ai.z();
                    double vx = bj.x() - bi.x(), vz = bj.z() - bi.z();
                    double lu = Math.hypot(ux, uz), lv = Math.hypot(vx, vz);
                    parallel = lu > 0 && lv > 0
                            && Math.abs(ux * vx + uz * vz) / (lu * lv) > PARALLEL_COS;
                }
                folge = parallel ? folge + 1 : 0;
                if (folge >= NEBEN_PROBEN) return andere.id();
            }
        }
        return null;
    }

    /** A corridor's bounding box {minX, minZ, maxX, maxZ}, cached by identity. */
    private static double[] box(CorridorNetwork.Corridor c) {
        double[] b = BOX.get(c);
        if (b == null) {
            double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE;
            double x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
            for (CorridorNetwork.Sample p : c.samples()) {
                x0 = Math.min(x0, p.x());
                x1 = Math.max(x1, p.x());
                z0 = Math.min(z0, p.z());
                z1 = Math.max(z1, p.z());
            }
            b = new double[] {x0, z0, x1, z1};
            // Clearing everything bounds the cache; boxes are then recomputed on demand.
            if (BOX.size() > 40000) BOX.clear();
            BOX.put(c, b);
        }
        return b;
    }

    /** Distance range, in blocks, at which a nearby sample counts as running alongside. */
    static final double NEBEN_MIN = 9;
    static final double NEBEN_MAX = 44;

    /** Minimum absolute cosine between two headings for them to count as parallel. */
    static final double PARALLEL_COS = 0.86;
    /**
     * Consecutive qualifying samples needed, in either pass.
     */
    static final int NEBEN_PROBEN = 27;

    /**
     * Drops a corridor with a hairpin or one running beside another corridor. Feeders are only checked
     * while a feeder scan is open (see {@link #feederAnfang}).
     */
    public static Optional<CorridorNetwork.Corridor> stil(Optional<CorridorNetwork.Corridor> vor,
                                                          List<CorridorNetwork.Corridor> andere) {
        // Null and empty input are returned unchanged.
        if (vor == null || vor.isEmpty()) return vor;
        try {
            CorridorNetwork.Corridor c = vor.get();
            // Outside a feeder scan, feeders pass unchecked.
            if (c.id().startsWith("feeder:") && WEICH.get() == null) return vor;
            double gross = knick(c.samples());
            if (gross >= KNICK_GRAD) return ablehnen(c, gross, "hairpin of " + Math.round(gross) + " degrees");
            String nah = andere == null ? null : nebenher(c, andere);
            // Score 300 is above any hairpin score (120..180), so the feeder fallback prefers any
            // hairpin to a parallel run.
            if (nah != null) return ablehnen(c, 300, "runs beside " + nah);
            return vor;
        } catch (RuntimeException ex) {
            // vor is non-empty here. A failed check keeps the corridor.
            LOG.warn("B7 road: style check failed for {}: {}", vor.get().id(), ex.toString());
            return vor;
        }
    }

    private static Optional<CorridorNetwork.Corridor> ablehnen(CorridorNetwork.Corridor c, double grad,
                                                               String warum) {
        LOG.info("B7 road: dropped {} - {}", c.id(), warum);
        var weich = WEICH.get();
        if (weich != null && c.id().startsWith("feeder:")) {
            // Remembered so that feederErgebnis can fall back to the mildest rejected feeder.
            weich.add(new Object[] {c, grad, warum});
        }
        return Optional.empty();
    }

    /** Opens a feeder scan on this thread; rejected feeders are collected until {@link #feederErgebnis}. */
    public static void feederAnfang() {
        WEICH.set(new ArrayList<>());
    }

    /**
     * Closes the feeder scan. If it found nothing, the rejected feeder with the lowest rejection score
     * is kept after all.
     */
    public static Optional<CorridorNetwork.Corridor> feederErgebnis(Optional<CorridorNetwork.Corridor> vor) {
        List<Object[]> weich = WEICH.get();
        // Removed before any early return, so the scan always ends here, even when vor already
        // holds a corridor.
        WEICH.remove();
        if (vor == null || !vor.isEmpty() || weich == null || weich.isEmpty()) return vor;
        Object[] mild = weich.get(0);
        for (Object[] w : weich) {
            // Strict comparison keeps the earliest rejected feeder among equal scores.
            if ((Double) w[1] < (Double) mild[1]) mild = w;
        }
        LOG.info("B7 road: kept {} after all ({}) - no cleaner exit", ((CorridorNetwork.Corridor) mild[0]).id(),
                mild[2]);
        return Optional.of((CorridorNetwork.Corridor) mild[0]);
    }

    /**
     * Drops a corridor whose height changes by more than {@link #MAX_SAMPLE_STEP_HALF} half blocks
     * between two adjacent samples.
     */
    public static Optional<CorridorNetwork.Corridor> filter(Optional<CorridorNetwork.Corridor> vor) {
        if (vor == null || vor.isEmpty()) return vor;
        List<CorridorNetwork.Sample> s = vor.get().samples();
        for (int i = 1; i < s.size(); i++) {
            // Heights are in half blocks. A 3-block step (6) is dropped; a 2-block step (4)
            // passes.
            int dn = Math.abs(s.get(i).halfY() - s.get(i - 1).halfY());
            if (dn > MAX_SAMPLE_STEP_HALF) {
                LOG.info("B7 road: dropped {} - cliff of {} blocks at sample {} ({}, {})",
                        vor.get().id(), dn / 2.0, i,
                        (int) s.get(i).x(), (int) s.get(i).z());
                return Optional.empty();
            }
        }
        return vor;
    }

    /**
     * The level of a road piece at {@code t = 0} (entry) to {@code t = 1} (exit): interpolated between
     * the samples' half-block heights and rounded to half blocks.
     */
    public static double level(CorridorPieceIndex.IndexedPiece piece, double t) {
        CorridorNetwork.Sample from = piece.from();
        CorridorNetwork.Sample to = piece.to();
        double a = from.halfY();
        double b = to == null ? a : to.halfY();
        // t outside 0..1 is clamped; a piece without a to sample is flat.
        double frac = Math.max(0, Math.min(1, t));
        // Rounds in half-block units, then converts to blocks: from 10, to 13, t 0.5 gives 11.5,
        // rounded 12, level 6.0.
        return Math.round(a + (b - a) * frac) / 2.0;
    }

    /** Route points on either side of a waypoint closer than this make an out-and-back stretch. */
    static final double STICH_NAH = 12.0;

    /** Corners at least this sharp, in degrees, get eased. */
    static final double ECKE_GRAD = 100;

    /** Leg length of the corner test, in route points. */
    static final int ECKE_ARM = 5;

    /** {@link #ohneStich(Optional, CorridorRouter, List)} without corner easing. */
    public static Optional<CorridorRouter.Route> ohneStich(Optional<CorridorRouter.Route> vor,
                                                           List<double[]> punkte) {
        return ohneStich(vor, null, punkte);
    }

    /**
     * Removes out-and-back stretches of the main route at each waypoint {x, z} and, with a router,
     * eases sharp corners left behind there.
     */
    public static Optional<CorridorRouter.Route> ohneStich(Optional<CorridorRouter.Route> vor,
                                                           CorridorRouter router, List<double[]> punkte) {
        if (vor == null || vor.isEmpty() || punkte == null || punkte.isEmpty()) return vor;
        try {
            // Works on a copy; the original route is returned as-is when nothing changed.
            List<double[]> v = new ArrayList<>(vor.get().points());
            boolean geaendert = false;
            for (double[] p : punkte) {
                // Each waypoint {x, z} sees the list as left by earlier waypoints.
                int[] r = stichEntfernen(v, p[0], p[1]);
                geaendert |= r[0] > 0;
                if (router != null && r[1] >= 0) {
                    geaendert |= eckeEntschaerfen(v, r[1], router, p);
                }
            }
            if (!geaendert) return vor;
            // Expansions and cost are carried over from the original route unchanged.
            return Optional.of(new CorridorRouter.Route(v, vor.get().expansions(), vor.get().cost()));
        } catch (RuntimeException ex) {
            LOG.warn("B7 road: out-and-back check failed: {}", ex.toString());
            return vor;
        }
    }

    /**
     * The sharpest bend among the route points {@code von..bis}.
     *
     * @return {turn in degrees, the index of its apex or -1}
     */
    static double[] ecke(List<double[]> v, int von, int bis) {
        double grad = 0;
        int wo = -1;
        // The apex stays ECKE_ARM points from both ends so both legs exist. Returns -1 when the
        // range is empty or nothing turns.
        for (int i = Math.max(ECKE_ARM, von); i <= Math.min(v.size() - 1 - ECKE_ARM, bis); i++) {
            double[] a = v.get(i - ECKE_ARM);
            double[] b = v.get(i);
            double[] c = v.get(i + ECKE_ARM);
            double dNext = Math.abs(Math.atan2(c[1] - b[1], c[0] - b[0])
                    - Math.atan2(b[1] - a[1], b[0] - a[0]));
            if (dNext > Math.PI) dNext = 2.0 * Math.PI - dNext;
            if (Math.toDegrees(dNext) > grad) {
                grad = Math.toDegrees(dNext);
                wo = i;
            }
        }
        return new double[] {grad, wo};
    }

    /**
     * Eases the sharpest corner near route index {@code wo}: reroutes between points ever further out
     * on both sides and keeps a shorter replacement whenever its corner is milder.
     */
    static boolean eckeEntschaerfen(List<double[]> v, int wo, CorridorRouter router, double[] punkt) {
        boolean geaendert = false;
        // Only corners within three points of the waypoint are searched.
        int von = wo - 3;
        int bis = wo + 3;
        // Reach in route points on each side; a failed attempt retries with the next, wider one.
        for (int reich : new int[] {10, 16, 24, 34, 46}) {
            int n = v.size();
            double[] e = ecke(v, von, bis);
            // Stops once the corner is milder than ECKE_GRAD or its apex sits at an end of the
            // route.
            if (e[0] < ECKE_GRAD || e[1] < 1 || e[1] > n - 2) break;
            int spitze = (int) e[1];
            int anfang = Math.max(0, spitze - reich);
            int ende = Math.min(n - 1, spitze + reich);
            Optional<CorridorRouter.Route> neu =
                    router.route(v.get(anfang)[0], v.get(anfang)[1], v.get(ende)[0], v.get(ende)[1]);
            if (neu.isEmpty()) continue;
            List<double[]> w = neu.get().points();
            // A replacement must have fewer points than the span it replaces and must start and
            // end within half a block of the span's ends.
            if (w.size() < 2 || w.size() >= ende - anfang + 1
                    || abstand(w.get(0), v.get(anfang)) > 0.5
                    || abstand(w.get(w.size() - 1), v.get(ende)) > 0.5) continue;
            // Keeps v up to anfang, w without its two ends, then v from ende on. The copy is
            // complete before v is cleared below.
            List<double[]> ersatz = new ArrayList<>(v.subList(0, anfang + 1));
            ersatz.addAll(w.subList(1, w.size() - 1));
            ersatz.addAll(v.subList(ende, n));
            int neuVon = anfang - 2;
            // Covers the spliced points, from two before anfang to two past the rejoined ende
            // point.
            int neuBis = anfang + w.size() + 1;
            double danach = ecke(ersatz, neuVon, neuBis)[0];
            if (danach >= e[0]) continue;
            v.clear();
            v.addAll(ersatz);
            von = neuVon;
            bis = neuBis;
            LOG.info("B7 road: main route corner of {} degrees at waypoint {} {} eased - {} route points replaced by {} (sharpest corner there now {} degrees)",
                    Math.round(e[0]), (int) punkt[0], (int) punkt[1], ende - anfang - 1, w.size() - 2,
                    Math.round(danach));
            geaendert = true;
        }
        return geaendert;
    }

    /**
     * Removes up to four out-and-back stretches at the waypoint snapped to the 8-block grid.
     *
     * @return {number of removed points, index of the waypoint's point after removal or -1}
     */
    static int[] stichEntfernen(List<double[]> v, double x, double z) {
        // Snaps to the 8-block grid, e.g. 13 becomes 16 and 11 becomes 8.
        double gx = Math.round(x / 8.0) * 8.0;
        double gz = Math.round(z / 8.0) * 8.0;
        int entfernt = 0;
        int wo = -1;
        // Finds the waypoint's index even if nothing is removed, so corner easing can still run
        // there.
        for (int i = 1; i < v.size() - 1 && wo < 0; i++) {
            if (Math.abs(v.get(i)[0] - gx) < 0.5 && Math.abs(v.get(i)[1] - gz) < 0.5) {
                wo = i;
            }
        }
        for (int runde = 0; runde < 4; runde++) {
            int n = v.size();
            int spitze = -1;
            int tiefe = 0;
            for (int i = 1; i < n - 1 && tiefe == 0; i++) {
                if (Math.abs(v.get(i)[0] - gx) < 0.5 && Math.abs(v.get(i)[1] - gz) < 0.5) {
                    int k = 0;
                    // Counts the pairs of points mirrored around the waypoint that lie within
                    // STICH_NAH of each other.
                    while (i - k - 1 >= 0 && i + k + 1 < n
                            && abstand(v.get(i - k - 1), v.get(i + k + 1)) <= STICH_NAH) {
                        k++;
                    }
                    if (k > 0) {
                        spitze = i;
                        tiefe = k;
                    }
                }
            }
            if (tiefe == 0) break;
            int von = spitze - tiefe + 1;
            // If the outermost pair coincides, its outbound copy goes too. With apex 10, depth 3:
            // points 8..12 are removed, or 8..13 when points 7 and 13 coincide.
            int bis = abstand(v.get(spitze - tiefe), v.get(spitze + tiefe)) < 0.5
                    ? spitze + tiefe : spitze + tiefe - 1;
            for (int i = bis; i >= von; i--) {
                v.remove(i);
            }
            entfernt += bis - von + 1;
            // The point just before the removed stretch now stands in for the waypoint, which was
            // itself removed.
            wo = spitze - tiefe;
            LOG.info("B7 road: main route no longer runs out and back at waypoint {} {} - removed {} route points (about {} blocks of road)",
                    (int) x, (int) z, bis - von + 1, tiefe * 16);
        }
        return new int[] {entfernt, wo};
    }

    private static double abstand(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], a[1] - b[1]);
    }
}
