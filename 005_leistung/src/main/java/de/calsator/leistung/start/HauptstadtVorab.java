/*
 * Prepares capital and town data when an existing world loads, reusing the saved capital plan
 * instead of planning anew. kapitalBestehend reads the plan through the private file mirror Datei
 * and requires it to resolve as READY. It then binds the plan to the current terrain and catalog
 * and stores server, identity, plan and resolution in a single guarded slot. nimm hands that
 * resolution out once, only to a saved-data storage of the same server whose identity and stored
 * plan still match. staedte builds town plans from the bound capital, computing sewers on a
 * separate thread while blocks are decoded.
 */
package de.calsator.leistung.start;

import com.ixnovik.cities.capital.model.CapitalLayout;
import com.ixnovik.cities.catalog.WorldCatalogPinResolver;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CapitalCatalogPlanIndex;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineCatalogPlan;
import com.ixnovik.cities.city.materialization.v4.DtcV4PineMaterializer;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlan;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanResolution;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanResolver;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlanStorage;
import com.ixnovik.cities.city.persistence.SavedDataCapitalSettlementPlanStorage;
import com.ixnovik.cities.city.planning.CityLayoutPolicy;
import com.ixnovik.cities.city.planning.PineCapitalLayoutPlannerV4;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.runtime.V4CapitalPrecompute;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.runtime.V5Capitals;
import com.ixnovik.cities.city.v5.runtime.V5Sewers;
import com.ixnovik.cities.natural.persistence.CapitalAnchorRoot;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import de.calsator.leistung.B7Leistung;
import de.calsator.leistung.mixin.start.HauptstadtLebenszyklusZugriff;
import de.calsator.leistung.mixin.start.PlanSpeicherZugriff;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Vorabrechnung der Hauptstädte und Städte beim Laden bestehender Welten.
 * Der gespeicherte Hauptstadt-Plan wird nur gelesen und gebunden, nie
 * geschrieben.
 */
public final class HauptstadtVorab {
    /** Abschaltbar über {@code b7.leistung.rein} oder
     *  {@code b7.leistung.hauptstadtvorab=false}. */
    public static final boolean AN = !Boolean.getBoolean("b7.leistung.rein")
            && !"false".equalsIgnoreCase(System.getProperty(
                    "b7.leistung.hauptstadtvorab"));

    /**
     * Snapshot of one preload; nimm compares server, identity and plan before returning the
     * resolution.
     */
    private record Gemerkt(MinecraftServer server,
            CapitalSettlementPlanResolver.Identity identitaet,
            CapitalSettlementPlan plan,
            CapitalSettlementPlanResolution aufloesung) {
    }

    /**
     * Single pending entry, read and written only under the HauptstadtVorab class monitor; it is
     * null when nothing was preloaded or when the entry was consumed or discarded.
     */
    private static Gemerkt gemerkt;

    private HauptstadtVorab() {
    }

    // ------------------------------------------------------------------
    // Hauptstädte beim Laden eines bestehenden Weltstands
    // ------------------------------------------------------------------

    /**
     * Bindet den gespeicherten Hauptstadt-Plan einer bestehenden Welt und
     * merkt sich das Ergebnis für {@link #nimm}.
     */
    @SuppressWarnings("unchecked")
    public static V4CapitalPrecompute.Capital kapitalBestehend(
            V4CapitalPrecompute.Inputs in) {
        // Start time for the log line; the elapsed nanoseconds are divided by 1_000_000, so
        // 2_500_000_000 ns is logged as 2500 ms.
        long t0 = System.nanoTime();
        WorldCatalogPinResolver.BoundCatalog catalog = in.catalog();
        String root = HauptstadtLebenszyklusZugriff
                .b7leistung$katalogWurzel(catalog);
        Set<ResourceLocation> ids = HauptstadtLebenszyklusZugriff
                .b7leistung$gebaeudeIds(catalog);
        // Assets are bound to the catalog root and its building ids; the resulting asset hash
        // feeds both the identity and the layout binding below.
        NativeAssetCatalog nativeAssets = NativeAssetCatalog
                .load(in.resources())
                .bindToCatalog(root, ids);
        CityLayoutPolicy policy = CityLayoutPolicy.load(in.resources());
        // List.copyOf gives an unmodifiable list that is shared by bindExisting and the returned
        // Capital, and it throws if a candidate is null.
        var cand = List.copyOf(
                CityBuildingMetadataAdapter.candidates(catalog.snapshot(),
                        nativeAssets));
        MandatoryCapitalRegionsV4 r = in.regional();
        CapitalLayout layout = new CapitalLayout(r.worldSeed(), root,
                PineCapitalLayoutPlannerV4.capitalAnchors(r));
        // The identity combines seed, catalog root and the hashes of anchor layout, policy, native
        // assets and regional data; nimm accepts the entry only for an identity equal to this one.
        CapitalSettlementPlanResolver.Identity i
                = new CapitalSettlementPlanResolver.Identity(
                        r.worldSeed(), root,
                        CapitalAnchorRoot.sha256(layout), policy.rootSha256(),
                        nativeAssets.assetRootSha256(),
                        r.canonicalRootSha256());
        var datei = new Datei(in.server());
        CapitalSettlementPlanResolution aufloesung
                = new CapitalSettlementPlanResolver()
                .resolve(datei, false, i, () -> {
                    // Ohne gespeicherten Plan wird hier nichts neu geplant.
                    throw new IllegalStateException(
                            "bestehende Welt ohne gespeicherten"
                            + " Hauptstadt-Plan");
                });
        // Nur ein fertig gelesener Plan wird übernommen.
        if (aufloesung.status()
                != CapitalSettlementPlanResolution.Status.READY) {
            throw new IllegalStateException(
                    "Hauptstadt-Plan nicht bereit: "
                    + aufloesung.status());
        }
        // Datei memoizes its first read, so this returns the same Optional the resolver saw if it
        // loaded through the mirror, without reading the file again; orElseThrow fails when no
        // plan exists.
        CapitalSettlementPlan plan = datei.load().orElseThrow();
        CapitalSettlementLayout layout2 = aufloesung.requireLayout();
        // Binds the stored layout to the current regional data, terrain plans and candidates
        // rather than planning anew.
        PineCapitalLayoutV4 pine = new PineCapitalLayoutPlannerV4()
                .bindExisting(r, in.terrainPlans(), root,
                        nativeAssets.assetRootSha256(), policy, cand,
                        layout2);
        // The slot is written only after every step above succeeded, so a failed preload stores no
        // new entry.
        synchronized (HauptstadtVorab.class) {
            gemerkt = new Gemerkt(in.server(), i, plan, aufloesung);
        }
        B7Leistung.LOGGER.info(
                "B7LEISTUNG aktiv: Hauptstädte beim Laden vorab"
                + " (gespeicherter Plan gelesen und gebunden in {} ms,"
                + " Städte folgen im Hintergrund)",
                (System.nanoTime() - t0) / 1_000_000L);
        return new V4CapitalPrecompute.Capital(nativeAssets, policy,
                cand, layout2, pine);
    }

    /**
     * Liefert die vorab gemerkte Auflösung, wenn Speicher, Server,
     * Identität und gespeicherter Plan mit der Vorabrechnung
     * übereinstimmen; sonst {@code null}. Der Merkeintrag wird dabei
     * verbraucht.
     */
    public static CapitalSettlementPlanResolution nimm(
            CapitalSettlementPlanStorage spiegelr, boolean generiert,
            CapitalSettlementPlanResolver.Identity i) {
        // These early returns, like the identity and server checks below, leave the slot
        // untouched; only reaching the plan comparison consumes it. Lookups made with the file
        // mirror itself never receive the entry.
        if (spiegelr instanceof Datei || generiert || i == null) {
            return null;
        }
        if (!(spiegelr instanceof SavedDataCapitalSettlementPlanStorage)) {
            return null;
        }
        Gemerkt g;
        // The slot is copied under the lock and then used outside it.
        synchronized (HauptstadtVorab.class) {
            g = gemerkt;
        }
        if (g == null || !i.equals(g.identitaet())) {
            return null;
        }
        PlanSpeicherZugriff sp = (PlanSpeicherZugriff) spiegelr;
        // The server is compared by reference, so an entry from another server instance in the
        // same process is never handed out.
        if (sp.b7leistung$server() != g.server()) {
            return null;
        }
        // The stored plan is read again and compared with equals to the plan read during the
        // preload; an empty or different plan discards the entry, so the caller resolves on its
        // own.
        Optional<CapitalSettlementPlan> jetzt = spiegelr.load();
        if (jetzt.isEmpty() || !jetzt.orElseThrow().equals(g.plan())) {
            B7Leistung.LOGGER.info(
                    "B7LEISTUNG Hauptstadt-Vorabrechnung: gespeicherter"
                    + " Plan anders als vorab gelesen – Stadt-Mod"
                    + " prüft selbst");
            leeren();
            return null;
        }
        // The entry is cleared before returning, so a second call with the same arguments gets
        // null.
        leeren();
        return g.aufloesung();
    }

    /** Verwirft den gemerkten Eintrag. */
    public static synchronized void leeren() {
        // Being static synchronized, this locks the same class monitor as the blocks in
        // kapitalBestehend and nimm.
        gemerkt = null;
    }

    // ------------------------------------------------------------------
    // Städte
    // ------------------------------------------------------------------

    /** Schalter für die Städte-Vorabrechnung. */
    public static final boolean STAEDTE_PARALLEL = !Boolean.getBoolean(
            "b7.leistung.rein") && !"false".equalsIgnoreCase(
                    System.getProperty("b7.leistung.staedteparallel"));

    /**
     * Rechnet die Städte zur gebundenen Hauptstadt; die Kanalisation wird
     * dabei in einem eigenen Thread parallel zum Dekodieren berechnet.
     */
    public static V4CapitalPrecompute.Towns staedte(
            V4CapitalPrecompute.Inputs in,
            V4CapitalPrecompute.Capital kapit) {
        WorldCatalogPinResolver.BoundCatalog catalog = in.catalog();
        PineCapitalLayoutV4 pine = kapit.pineLayout();
        DtcV4CapitalCatalogPlanIndex capitalPlan
                = DtcV4PineCatalogPlan.projectAvailableRoles(pine,
                        catalog.snapshot(), kapit.nativeCatalog());
        var terrainPlans = in.terrainPlans();
        // The surface plan is passed as a supplier, so V5Capitals.build decides whether and when
        // it is built.
        V5Capitals.Result plans = V5Capitals.build(pine,
                catalog.snapshot(), kapit.nativeCatalog(), capitalPlan,
                () -> V4PineCitySurfacePlan.fromAvailableRoles(pine,
                        kapit.candidates(),
                        terrainPlans),
                in.regional());
        // Sewer computation only needs the plans, so it runs on its own thread while this thread
        // decodes the catalog; catching Throwable makes sure the future is completed even on
        // failure.
        var canals = new CompletableFuture<V5Sewers>();
        Thread canalThread = new Thread(() -> {
            try {
                canals.complete(V5Sewers.of(plans.plans().values()));
            } catch (Throwable t) {
                canals.completeExceptionally(t);
            }
        }, "b7-kanal-vorab");
        // Daemon status keeps this thread from holding the JVM open on shutdown.
        canalThread.setDaemon(true);
        canalThread.start();
        var decoded
                = DtcV4PineMaterializer.decode(
                        plans.catalog(), in.blocks());
        // join blocks until the sewers are done and rethrows a failure from the thread wrapped in
        // CompletionException.
        V5Sewers canalPlan = canals.join();
        return new V4CapitalPrecompute.Towns(pine, capitalPlan, plans,
                canalPlan, decoded, in.blocks());
    }

    // ------------------------------------------------------------------
    // Planspiegel aus der Datendatei
    // ------------------------------------------------------------------

    private static final class Datei implements CapitalSettlementPlanStorage {
        /**
         * Absolute, normalized world data directory, passed together with path to the accessor
         * checks and reads.
         */
        private final Path dataRoot;
        private final Path path;
        /**
         * Memo of the first read; it stays null until load runs, after which even an empty result
         * is kept.
         */
        private Optional<CapitalSettlementPlan> gelesen;

        Datei(MinecraftServer server) {
            this.dataRoot = server.getWorldPath(LevelResource.ROOT)
                    .resolve("data").toAbsolutePath().normalize();
            this.path = PlanSpeicherZugriff.b7leistung$pfad(server)
                    .toAbsolutePath().normalize();
        }

        @Override
        public PathState inspectPath() {
            return PlanSpeicherZugriff.b7leistung$pruefen(dataRoot, path);
        }

        /**
         * Synchronized so that concurrent callers share one file read.
         */
        @Override
        public synchronized Optional<CapitalSettlementPlan> load() {
            if (gelesen == null) {
                gelesen = PlanSpeicherZugriff.b7leistung$lesen(dataRoot, path);
            }
            return gelesen;
        }

        @Override
        public void storeAndFlush(CapitalSettlementPlan plan) {
            // Die Vorabrechnung schreibt nie selbst
            throw new UnsupportedOperationException(
                    "Vorab-Rechnung schreibt nicht");
        }

        /**
         * Returns the memoized read instead of reading the file again.
         */
        @Override
        public Optional<CapitalSettlementPlan> readBack() {
            return load();
        }
    }
}
