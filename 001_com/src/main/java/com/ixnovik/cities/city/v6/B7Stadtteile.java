/*
 * Records the district grid of each town-plan attempt under that attempt's seed. When a surface
 * plan with the same seed and the same width and height arrives, it binds that grid to the plan's
 * city so world positions can be looked up as district ids. assign and assigned fill the bounded
 * GEPLANT cache. surface moves a grid into STAEDTE and rebuilds the liste array, which at scans
 * without locking. Errors are logged or swallowed rather than thrown.
 */
package com.ixnovik.cities.city.v6;

import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;

public final class B7Stadtteile {

    public static final int NONE = 0;
    public static final int ALTSTADT = 1;
    public static final int CITY = 2;
    public static final int INNEN = 3;
    public static final int VORSTADT = 4;
    public static final int VILLEN = 5;
    public static final int INDUSTRIE = 6;
    public static final int LAND = 7;
    public static final int STADTTEIL = 8;

    private static final org.slf4j.Logger LOG = com.mojang.logging.LogUtils.getLogger();
    // Hoechstzahl gemerkter Karten noch nicht gebundener Planversuche
    private static final int MERKEN = 96;
    private static final java.util.concurrent.atomic.AtomicInteger VERSUCHE =
            new java.util.concurrent.atomic.AtomicInteger();

    private record Karte(int w, int h, byte[] d) {}
    private record Stadt(String rolle, String id, int x0, int z0, Karte karte) {}

    /**
     * Insertion order plus removeEldestEntry drops the oldest grid once more than MERKEN are held;
     * the synchronized wrapper serializes calls from several threads.
     */
    private static final java.util.Map<Long, Karte> GEPLANT =
            java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<Long, Karte>() {
                @Override
                protected boolean removeEldestEntry(java.util.Map.Entry<Long, Karte> e) {
                    return size() > MERKEN;
                }
            });
    private static final java.util.Map<String, Stadt> STAEDTE = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Replaced as a whole, never changed in place, so at iterates a consistent snapshot.
     */
    private static volatile Stadt[] liste = new Stadt[0];

    private B7Stadtteile() {}

    public static void clear() {
        try {
            STAEDTE.clear();
            liste = new Stadt[0];
            GEPLANT.clear();
            VERSUCHE.set(0);
        } catch (Throwable ignored) {
        }
    }

    public static void fertig() {
        try {
            // Counts grids that were never bound before discarding them.
            int haengend = GEPLANT.size();
            GEPLANT.clear();
            LOG.info("B7_STADTTEILE fertig staedte={} planversuche={} verworfen={}",
                    liste.length, VERSUCHE.get(), haengend);
        } catch (Throwable ignored) {
        }
    }

    /** Weist die Stadtteil-Karte zu und merkt sie anschliessend. */
    static void assign(V6Town town) {
        V6Districts.assign(town);
        assigned(town);
    }

    /** Merkt die Stadtteil-Karte eines Planversuchs unter dessen Seed. */
    static void assigned(V6Town town) {
        try {
            // Only grids with exactly W times H cells are kept, for example 3072 bytes for a 64 by
            // 48 town.
            if (town == null || town.district == null || town.district.length != town.W * town.H) return;
            // Cloned so later writes to town.district leave the stored grid unchanged; a repeated
            // seed overwrites the earlier attempt.
            GEPLANT.put(town.seed, new Karte(town.W, town.H, town.district.clone()));
            VERSUCHE.incrementAndGet();
        } catch (Throwable t) {
            LOG.warn("B7_STADTTEILE Karte eines Planversuchs nicht gemerkt", t);
        }
    }

    /** Bindet die gemerkte Karte an die Stadt des uebergebenen Oberflaechenplans. */
    @SuppressWarnings("unused")
    public static void surface(Object surface) {
        try {
            if (!(surface instanceof V5SurfacePlan sp)) return;
            V5TownPlan p = sp.plan();
            if (p == null) return;
            Karte karte = GEPLANT.get(p.seed());
            if (karte == null) {
                LOG.info("B7_STADTTEILE stadt={} ohne Stadtteil-Karte (Plan-Seed {}, gemerkt {})",
                        sp.cityId(), p.seed(), GEPLANT.size());
                return;
            }
            // On a size mismatch the grid stays cached until it is evicted or cleared by fertig.
            if (karte.w() != p.width() || karte.h() != p.height()) {
                LOG.warn("B7_STADTTEILE stadt={} karte {}x{} passt nicht zum Plan {}x{}",
                        sp.cityId(), karte.w(), karte.h(), p.width(), p.height());
                return;
            }
            // The put and the snapshot rebuild happen under one lock so two concurrent binds
            // cannot publish a snapshot missing the other city; a repeated cityId replaces its
            // earlier entry.
            synchronized (STAEDTE) {
                STAEDTE.put(sp.cityId(), new Stadt(String.valueOf(sp.biomeRole()), sp.cityId(),
                        sp.originX(), sp.originZ(), karte));
                liste = STAEDTE.values().toArray(new Stadt[0]);
            }
            // Removed only after binding, so each cached grid binds to one city.
            GEPLANT.remove(p.seed());
            int[] zaehl = new int[16];
            // Masking with 15 keeps the index in 0..15 even for negative bytes.
            for (byte d : karte.d()) zaehl[d & 15]++;
            LOG.info("B7_STADTTEILE stadt={} rolle={} ursprung={},{} groesse={}x{} altstadt={} city={} innen={} vorstadt={} villen={} industrie={} land={} stadtteil={}",
                    sp.cityId(), sp.biomeRole(), sp.originX(), sp.originZ(), karte.w(), karte.h(),
                    zaehl[ALTSTADT], zaehl[CITY], zaehl[INNEN], zaehl[VORSTADT], zaehl[VILLEN],
                    zaehl[INDUSTRIE], zaehl[LAND], zaehl[STADTTEIL]);
        } catch (Throwable t) {
            LOG.warn("B7_STADTTEILE Karte nicht gebunden", t);
        }
    }

    /** Stadtteil-Id am absoluten Weltplatz (0 = ausserhalb jeder bekannten Stadt). */
    public static int at(int x, int z) {
        for (Stadt s : liste) {
            int lx = x - s.x0(), lz = z - s.z0();
            Karte k = s.karte();
            // With origin x 100 and width 64, x 163 gives lx 63 and is inside, while x 164 gives
            // lx 64 and is skipped.
            if (lx < 0 || lz < 0 || lx >= k.w() || lz >= k.h()) continue;
            // The grid is row-major, so the index is lx plus lz times the width.
            byte c = k.d()[lx + lz * k.w()];
            // A NONE cell falls through to later cities, so where cities overlap the first
            // non-zero cell in snapshot order wins.
            if (c != NONE) return c;
        }
        return NONE;
    }

    /** Diagnose: wie viele Staedte haben bisher ihre Karte gemeldet. */
    public static int towns() { return liste.length; }
}
