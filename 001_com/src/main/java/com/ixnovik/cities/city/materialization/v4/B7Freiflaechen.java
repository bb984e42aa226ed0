/*
 * Places litter, decoration and overgrowth on open city ground around buildings, one chunk per
 * run. nachMuell is the entry point: it either runs a chunk at once or, between vorStadt and
 * nachStadt on the same thread, queues the arguments and replays them in nachStadt. Each run
 * builds a Lauf, which reads the city surface plan of its own and neighbouring chunks, masks
 * building templates, entrances and corridors, assigns lot kinds, samples the world around the
 * city height and hands all of this to a B7FreiPlaner, whose resulting placement list is written
 * back only inside the own chunk. Static counters, a per-thread index object and caches of blocks
 * and lot kinds are shared by all runs and threads.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.city.surface.v4.V4AdditionalCitySurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4CapitalSurfacePlanIndex;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;

import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Muell, Deko und Bewuchs fuer staedtische Freiflaechen: Hoefe, Brachen, Plaetze,
 * Gehwegraender und Parkplaetze; Beete und Laufbahnen verwildern. Der Lauf liest
 * Stadtplan, Gebaeude und Welt eines Chunks, {@link B7FreiPlaner} plant die Setzungen,
 * geschrieben wird nur innerhalb des eigenen Chunks.
 */
public final class B7Freiflaechen {
    private static final Logger LOG = LoggerFactory.getLogger("B7Freiflaechen");

    /**
     * Abschaltbar mit -Db7.freiflaechen=false oder =0.
     * -Db7.freiflaechen.stats: Zellen-/Setz-Zaehler alle 128 Chunks ins Log;
     * -Db7.freiflaechen.protokoll: gesetzte Weltpositionen und Stadthoehen mitschreiben.
     */
    static final boolean AN = !"false".equalsIgnoreCase(System.getProperty("b7.freiflaechen", "true"))
                              && !"0".equals(System.getProperty("b7.freiflaechen", "1"));
    /**
     * Boolean.getBoolean is true only when the property value is "true", ignoring case; any other
     * value or no value leaves the switch off.
     */
    static final boolean STATS = Boolean.getBoolean("b7.freiflaechen.stats");
    static final boolean PROT = Boolean.getBoolean("b7.freiflaechen.protokoll");
    /** Gesetzte Freiflaechen-Bloecke als (worldX, worldY, worldZ, Art, Zellen-Typ). */
    public static final ConcurrentLinkedQueue<int[]> PROTOKOLL = new ConcurrentLinkedQueue<>();
    /** Laufzeit aller erfolgreichen Laeufe. */
    public static final AtomicLong NANOS = new AtomicLong();
    /** Chunk-Schluessel -> ermittelte Stadthoehe (Integer.MIN_VALUE: keine). */
    public static final Map<Long, Integer> LAEUFE = new ConcurrentHashMap<>();

    /** Flags fuer setBlock in put(). */
    static final int FLAGS = 562;

    /**
     * Plan index set by index(Object) for the current thread and captured by nachMuell into each
     * queued or immediate run, so a later index call does not change runs already queued. Only
     * V4CapitalSurfacePlanIndex and V4AdditionalCitySurfacePlanIndex are used by a run.
     */
    private static final ThreadLocal<Object> INDEX = new ThreadLocal<>();
    /** Waehrend einer Stadt-Materialisierung werden Laeufe gesammelt und in nachStadt nachgeholt. */
    private static final ThreadLocal<Boolean> IN_STADT = new ThreadLocal<>();
    /**
     * Argument arrays queued while IN_STADT is set; the list object is reused per thread, so
     * nachStadt copies it before replaying.
     */
    private static final ThreadLocal<List<Object[]>> WARTEN =
            ThreadLocal.withInitial(ArrayList::new);
    /**
     * CHUNKS counts runs that reached zaehlen (only with STATS); FEHLER counts runs that threw;
     * FEHLT counts placements whose block id resolved to nothing; KANN_NICHT counts placements the
     * world refused or that failed a check.
     */
    private static final AtomicLong CHUNKS = new AtomicLong();
    private static final AtomicLong FEHLER = new AtomicLong();
    private static final AtomicLong FEHLT = new AtomicLong();
    private static final AtomicLong KANN_NICHT = new AtomicLong();
    /**
     * Running totals indexed like B7FreiPlaner.TYPNAME and ARTNAME; they only grow with STATS or
     * on successful placements and are printed by zaehlen.
     */
    private static final AtomicLongArray ZELLEN = new AtomicLongArray(B7FreiPlaner.TYPNAME.length);
    private static final AtomicLongArray GESETZT = new AtomicLongArray(B7FreiPlaner.ARTNAME.length);
    /**
     * Cache from block id to registry lookup; Optional.empty also caches ids that do not resolve
     * or resolve to air, so a miss is looked up only once per process.
     */
    private static final Map<String, Optional<Block>> BLOCK = new ConcurrentHashMap<>();

    private B7Freiflaechen() {}

    /**
     * Stores the index for this thread; it stays in place until the next call, nothing here
     * removes it.
     */
    public static void index(Object index) {
        INDEX.set(index);
    }

    /**
     * Starts collecting: from now on nachMuell on this thread only queues. Clearing drops
     * arguments left from an earlier vorStadt that never reached nachStadt.
     */
    public static void vorStadt() {
        IN_STADT.set(Boolean.TRUE);
        WARTEN.get().clear();
    }

    /**
     * Ends collecting and replays queued runs in call order; the flag passed in is returned
     * unchanged, so a caller can wrap its own result with this call.
     */
    public static boolean nachStadt(boolean ergebnis) {
        IN_STADT.remove();
        List<Object[]> w = WARTEN.get();
        if (w.isEmpty()) return ergebnis;
        // Replays from a copy after clearing the per-thread list, so the list is empty again even
        // if a replayed run reaches vorStadt or nachMuell on this thread.
        List<Object[]> kopie = new ArrayList<>(w);
        w.clear();
        for (Object[] a : kopie) lauf(a);
        return ergebnis;
    }

    /**
     * Called per chunk with the city surface writes and related data. Does nothing when switched
     * off or without region or chunk. All arguments plus the current thread's index are packed
     * into one array, positions 0 to 8, in the order lauf casts them back.
     */
    public static void nachMuell(WorldGenRegion region, DtcV4CatalogTemplatePlan.ChunkKey chunk,
                                 DtcBiomeRole role, List<V4PineCitySurfacePlan.SurfaceWrite> stadt,
                                 DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot natural,
                                 List<DtcV4RoadCorridorContract.Piece> korridor,
                                 Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings,
                                 Set<Long> freikorridor) {
        if (!AN || region == null || chunk == null) return;
        Object idx = INDEX.get();
        Object[] a = {region, chunk, role, stadt, natural, korridor, buildings, freikorridor, idx};
        // IN_STADT holds either TRUE or nothing, so the identity comparison with Boolean.TRUE also
        // covers the unset (null) case.
        if (IN_STADT.get() == Boolean.TRUE) WARTEN.get().add(a);
        else lauf(a);
    }

    /**
     * Volatile flag guarding the one-time activation log line; it is read and set without a lock.
     */
    private static volatile boolean gemeldet;

    /**
     * Runs one chunk from a packed argument array. Any Throwable, including errors, is caught and
     * counted, so a failing chunk never reaches the caller; NANOS only grows for runs that finish.
     */
    static void lauf(Object[] a) {
        var chunk = (DtcV4CatalogTemplatePlan.ChunkKey) a[1];
        if (!gemeldet) { gemeldet = true;
            LOG.info("B7_FREIFLAECHEN aktiv (Muell, Deko und Bewuchs fuer Hoefe, Brachen, Plaetze, Gehwegraender, Parkplaetze; Beete und Laufbahnen verwildert)");
        }
        long t0 = System.nanoTime();
        try {
            new Lauf((WorldGenRegion) a[0], chunk, (DtcBiomeRole) a[2],
                    (List<V4PineCitySurfacePlan.SurfaceWrite>) a[3],
                    (DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot) a[4],
                    (List<DtcV4RoadCorridorContract.Piece>) a[5],
                    (Collection<DtcV4CatalogTemplateWriter.LoadedBuilding>) a[6],
                    (Set<Long>) a[7], a[8]).run();
            NANOS.addAndGet(System.nanoTime() - t0);
        } catch (Throwable t) {
            long n = FEHLER.incrementAndGet();
            // Warns only when the failure count is a power of two: n & (n - 1) is zero for 1, 2,
            // 4, 8, 16, so the 1st, 2nd, 4th and 8th failures are logged while the 3rd and the 5th
            // to 7th are not.
            if ((n & (n - 1)) == 0)
                LOG.warn("B7_FREIFLAECHEN Chunk {},{} uebersprungen ({}. Mal): {}",
                        chunk.x(), chunk.z(), n, t.toString());
        }
    }

    /** Ein Chunk-Lauf. Die Zellen decken den Chunk plus 3 Bloecke Rand je Seite ab (22x22). */
    static final class Lauf {
        final WorldGenRegion level;
        final DtcV4CatalogTemplatePlan.ChunkKey chunk;
        final DtcBiomeRole role;
        final List<V4PineCitySurfacePlan.SurfaceWrite> stadt;
        final DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot natural;
        final List<DtcV4RoadCorridorContract.Piece> korridor;
        final Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings;
        final Set<Long> freikorridor;
        final Object index;
        final B7FreiPlaner P = new B7FreiPlaner();
        /**
         * World coordinates of the chunk's minimum corner; local cell coordinates run from -3 to
         * 18 relative to them.
         */
        final int bx, bz;
        /**
         * Single mutable position reused by st and by the collision checks; bodenBlock reads
         * whatever position the last st call left in it.
         */
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        /** Aus den Stadtplaenen: Zellen-Typ, Deko vorhanden, Oberflaeche vorhanden. */
        final byte[] planTyp = new byte[484];
        /**
         * All three arrays have 484 = 22 x 22 entries, one per cell from local -3 to 18 on both
         * axes, indexed through B7FreiPlaner.idx.
         */
        final boolean[] planDeko = new boolean[484];
        final boolean[] planHat = new boolean[484];
        /**
         * Readiness cache for the chunks the margin cells fall in, keyed with x in the high and z
         * in the low 32 bits, so each neighbour chunk is queried once per run.
         */
        final Map<Long, Boolean> nachbarFertig = new HashMap<>();

        /**
         * Null lists and sets become empty ones, so later loops need no null checks; role and
         * natural may stay null and are checked where they are used.
         */
        Lauf(WorldGenRegion level, DtcV4CatalogTemplatePlan.ChunkKey chunk, DtcBiomeRole role,
             List<V4PineCitySurfacePlan.SurfaceWrite> stadt,
             DtcV4CatalogTemplateWriter.NaturalSurfaceSnapshot natural,
             List<DtcV4RoadCorridorContract.Piece> korridor,
             Collection<DtcV4CatalogTemplateWriter.LoadedBuilding> buildings,
             Set<Long> freikorridor, Object index) {
            this.index = index;
            this.level = level;
            this.chunk = chunk;
            this.role = role;
            this.natural = natural;
            this.stadt = stadt == null ? List.of() : stadt;
            this.korridor = korridor == null ? List.of() : korridor;
            this.buildings = buildings == null ? List.of() : buildings;
            this.freikorridor = freikorridor == null ? Set.of() : freikorridor;
            this.bx = chunk.minBlockX();
            this.bz = chunk.minBlockZ();
        }

        /**
         * Order matters: the city height is needed by gebaeude to filter parts, gebaeude fills
         * umrisse for grundstuecke, and welt reads the plan arrays and template marks set before
         * it. Only after all of these is the plan built and written.
         */
        void run() {
            int L = stadtHoehe();
            // Records the city height per chunk key only with the protocol on, including the
            // Integer.MIN_VALUE marker for chunks without a city.
            if (PROT) LAEUFE.put((((long) chunk.x()) << 32) ^ (chunk.z() & 0xFFFFFFFFL), L);
            if (L == Integer.MIN_VALUE) return; // keine Stadt-Zone
            P.L = L;
            P.bx = bx;
            P.bz = bz;
            P.seed = level.getSeed();
            // Ids in the minecraft namespace count as available without lookup; any other id must
            // resolve through block to a non-air block.
            P.vorhanden = ns -> ns.startsWith("minecraft:") || block(ns) != null;
            // The role becomes a small number: SNOW 1, BURNT_FOREST 2, DESERT 3,
            // RADIOACTIVE_WASTELAND 4, and every other role, including a null role (treated as
            // PINE_FOREST), 0.
            P.role = switch (role == null ? DtcBiomeRole.PINE_FOREST : role) {
                case SNOW -> 1;
                case BURNT_FOREST -> 2;
                case DESERT -> 3;
                case RADIOACTIVE_WASTELAND -> 4;
                default -> 0;
            };
            // The own chunk is read first; neighbour writes read afterwards overwrite planTyp for
            // any cell they share, while planHat and planDeko are only ever set to true.
            planLesen(stadt, true);
            nachbarnLesen();
            gebaeude();
            grundstuecke();
            welt();
            schreiben(P.plane());
            if (STATS) zaehlen();
        }

        /** Stadthoehe = haeufigste Hoehe der SURFACE-Setzungen; sonst die Strassenhoehe eines Gebaeudes. */
        int stadtHoehe() {
            // Example: SURFACE writes at y 64, 64 and 65 give votes 64:2 and 65:1, so 64 is the
            // city height. On a tie the first entry in HashMap order stays, since only strictly
            // more votes replace it.
            Map<Integer, Integer> tally = new HashMap<>();
            for (var w : stadt)
                if (w.layer() == V4PineCitySurfacePlan.Layer.SURFACE)
                    tally.merge(w.position().y(), 1, Integer::sum);
            int best = Integer.MIN_VALUE, votes = 0;
            for (var e : tally.entrySet()) if (e.getValue() > votes) { votes = e.getValue(); best = e.getKey(); }
            if (best != Integer.MIN_VALUE) return best;
            // keine SURFACE-Setzung: Katalog-Gebaeude tragen ihr worldRoadSurfaceY
            for (var l : buildings) try { return l.plan().worldRoadSurfaceY(); } catch (Throwable ignored) {}
            // Integer.MIN_VALUE tells run that the chunk has no city zone and nothing is placed.
            return Integer.MIN_VALUE;
        }

        /**
         * Writes outside the 22x22 window are dropped. DECORATION writes only mark planDeko,
         * SURFACE writes set planHat and the cell type, other layers are ignored; PARKING_ACCESS
         * cells are also marked in the B7FreiPlaner frei array.
         */
        void planLesen(List<V4PineCitySurfacePlan.SurfaceWrite> blatt, boolean eigene) {
            for (var w : blatt) {
                int idx = idxW(w.position().x(), w.position().z());
                if (idx < 0) continue;
                if (w.layer() == V4PineCitySurfacePlan.Layer.DECORATION) { planDeko[idx] = true; continue; }
                if (w.layer() != V4PineCitySurfacePlan.Layer.SURFACE) continue;
                planHat[idx] = true;
                planTyp[idx] = typVon(w);
                if (w.kind() == V4PineCitySurfacePlan.V4SurfaceKind.PARKING_ACCESS)
                    P.frei[idx] = true;
            }
        }

        /**
         * Cell types: 1 street, 2 sidewalk, 3 plaza, 4 parking, 5 building approach, 6 footpath, 7
         * park, 8 park on coarse dirt, 9 building padding, 11 park on sand, 12 park on water. Type
         * 10 and the default 9 are assigned in welt for cells without a plan surface.
         */
        static byte typVon(V4PineCitySurfacePlan.SurfaceWrite w) {
            return switch (w.kind()) {
                case STREET -> w.roadRole() == V4CityRoadPalette.SurfaceRole.SIDEWALK
                        ? (byte) 2 : (byte) 1;
                case PLAZA -> (byte) 3;
                case FOOTPATH -> (byte) 6;
                case PARKING_ACCESS, PARKING -> (byte) 4;
                case BUILDING_APPROACH -> (byte) 5;
                case BUILDING_PADDING -> (byte) 9;
                case PARK -> {
                    var b = w.state();
                    yield b.is(Blocks.COARSE_DIRT) ? (byte) 8
                          : b.is(Blocks.SAND) ? (byte) 11
                          : b.is(Blocks.WATER) ? (byte) 12
                          : (byte) 7;
                }
            };
        }

        /** Oberflaechen der acht Nachbar-Chunks aus dem Stadtplan-Index lesen. */
        void nachbarnLesen() {
            // Without an index only the own chunk's plan writes are known.
            if (index == null) return;
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                if (dx == 0 && dz == 0) continue;
                List<V4PineCitySurfacePlan.SurfaceWrite> nb;
                try {
                    // An index of another type ends the whole neighbour loop, while a lookup that
                    // throws skips only that neighbour.
                    if (index instanceof V4CapitalSurfacePlanIndex ci)
                        nb = ci.writesForChunk(chunk.x() + dx, chunk.z() + dz);
                    else if (index instanceof V4AdditionalCitySurfacePlanIndex ai)
                        nb = ai.writesForChunk(chunk.x() + dx, chunk.z() + dz);
                    else return;
                } catch (Throwable ignored) { continue; }
                // Neighbour writes go through the same window test, so only their cells within 3
                // blocks of this chunk are kept.
                planLesen(nb, false);
            }
        }

        /** Gebaeude-Vorlagen, Haendler-Zonen, Eingaenge, geschuetzte Zellen und Korridore freihalten. */
        void gebaeude() {
            for (var l : buildings) {
                DtcV4CatalogTemplatePlan.BuildingSlice p;
                // A building whose plan cannot be loaded contributes no free cells, template cells
                // or hull.
                try { p = l.plan(); } catch (Throwable ignored) { continue; }
                // 5 Bloecke Abstand um jeden Haendler
                try {
                    if (DtcV4TraderSafezone.isTrader(p)) {
                        var g = DtcV4TraderSafezone.geometry(p.frame());
                        var a = g.area();
                        // Example: a trader area from x 10 to 14 marks x 5 to 19; markiere clips
                        // the rectangle to the window.
                        markiere(P.frei, a.minX() - 5, a.minZ() - 5,
                                a.maxX() + 5, a.maxZ() + 5);
                    }
                } catch (Throwable ignored) {}
                int[] hull = null;
                for (var part : p.parts()) {
                    var wb = part.worldBounds();
                    // nur Teile, die die Stadthoehe beruehren
                    if (wb.maxY() < P.L - 1 || wb.minY() > P.L + 2) continue;
                    markiere(P.vorlage, wb.minX(), wb.minZ(), wb.maxX(), wb.maxZ());
                    // The hull is the bounding rectangle of all counted parts, stored with the
                    // building id for grundstuecke.
                    hull = hull == null ? new int[]{wb.minX(), wb.minZ(), wb.maxX(), wb.maxZ()}
                            : new int[]{Math.min(hull[0], wb.minX()), Math.min(hull[1], wb.minZ()),
                                Math.max(hull[2], wb.maxX()), Math.max(hull[3], wb.maxZ())};
                }
                if (hull != null) umrisse.add(new Object[]{p.buildingId().toString(), hull});
                // Eingaenge frei, dazu vier Schritte in Blickrichtung
                for (var cl : p.preparation().entranceClearances()) {
                    var a = cl.anchor();
                    // Half-width is at least 2: a required width of 3 gives 3 / 2 + 1 = 2 and a
                    // width of 6 gives 4, so the cleared square is 5x5 or 9x9.
                    int h = Math.max(2, cl.requiredFreeWidth() / 2 + 1);
                    markiere(P.frei, a.x() - h, a.z() - h, a.x() + h, a.z() + h);
                    int dx = 0, dz = 0;
                    // Facings other than the four horizontal ones leave both steps at zero, so the
                    // four extra squares repeat the anchor square.
                    switch (cl.facing()) {
                        case NORTH -> dz = -1;
                        case SOUTH -> dz = 1;
                        case EAST -> dx = 1;
                        case WEST -> dx = -1;
                        default -> {}
                    }
                    // Example: facing NORTH with h = 2 also clears squares centred 1 to 4 blocks
                    // north, giving a strip 5 wide that runs from 6 blocks north to 2 blocks south
                    // of the anchor.
                    for (int k = 1; k <= 4; k++)
                        markiere(P.frei, a.x() + dx * k - h, a.z() + dz * k - h,
                                a.x() + dx * k + h, a.z() + dz * k + h);
                }
                // Each protected ground cell is kept free together with its eight neighbours.
                for (var c : p.protectedTemplateGroundCells())
                    markiere(P.frei, c.x() - 1, c.z() - 1, c.x() + 1, c.z() + 1);
            }
            // Entries hold world x in the high and world z in the low 32 bits; cells outside the
            // window are ignored.
            for (var t : freikorridor) {
                int idx = idxW((int) (t >> 32), (int) (long) t);
                if (idx >= 0) P.frei[idx] = true;
            }
            // Every window cell is tested against the corridor pieces; paved columns are kept
            // free, and a test that throws leaves the cell unchanged.
            if (!korridor.isEmpty()) for (int idx = 0; idx < 484; idx++) {
                try {
                    if (DtcV4RoadCorridorContract.pavedColumn(korridor,
                            bx + B7FreiPlaner.lx(idx), bz + B7FreiPlaner.lz(idx)))
                        P.frei[idx] = true;
                } catch (Throwable ignored) {}
            }
        }

        /**
         * Grundstuecks-Art und Vorderseite aus den V5-Grundstuecken. Fehlen diese, bekommt jede
         * Zelle die Art des naechsten Gebaeude-Umrisses (Abstand unter 11).
         */
        void grundstuecke() {
            // Turns true once any V5 lot reaches the window; the hull-distance fallback below then
            // does not run.
            boolean bezirke = false;
            // Only a capital index with a known role can supply V5 lots; an exception ends the lot
            // pass but keeps lots already applied.
            if (index instanceof V4CapitalSurfacePlanIndex ci && role != null)
                try {
                    if (ci.requireRole(role) instanceof V5SurfacePlan p) {
                        int gx = p.originX(), gz = p.originZ();
                        for (var lot : p.plan().lots()) {
                            // Lot corners are relative to the plan origin; la and lb are the world
                            // minimum, ra and rb the inclusive maximum, e.g. x0 2, w 5 and origin
                            // x 100 give x 102 to 106.
                            int la = lot.x0() + gx, lb = lot.z0() + gz;
                            int ra = la + lot.w() - 1, rb = lb + lot.h() - 1;
                            // Lots not touching the window bx-3 to bx+18 (and likewise in z) are
                            // skipped.
                            if (ra < bx - 3 || la > bx + 15 + 3 || rb < bz - 3 || lb > bz + 15 + 3) continue;
                            bezirke = true;
                            byte art = lotArt(lot.buildingId());
                            // Umriss aller Gebaeude, die das Grundstueck schneiden
                            int[] hx = null;
                            for (Object[] u : umrisse) {
                                int[] hu = (int[]) u[1];
                                // Overlap test on inclusive bounds; the merged hull of all
                                // overlapping buildings may reach beyond the lot.
                                if (hu[2] >= la && hu[0] <= ra && hu[3] >= lb && hu[1] <= rb)
                                    hx = hx == null ? hu.clone() : new int[]{
                                        Math.min(hx[0], hu[0]), Math.min(hx[1], hu[1]),
                                        Math.max(hx[2], hu[2]), Math.max(hx[3], hu[3])};
                            }
                            // vorne: vor dem Umriss, ohne Umriss die ersten 5 Bloecke zur Strassenseite
                            V5TownPlan.Side side = lot.facing();
                            for (int z = Math.max(lb, bz - 3); z <= Math.min(rb, bz + 15 + 3); z++)
                                for (int x = Math.max(la, bx - 3); x <= Math.min(ra, bx + 15 + 3); x++) {
                                    int idx = idxW(x, z);
                                    if (idx < 0) continue;
                                    // Where lots overlap, the one processed later overwrites kind
                                    // and front flag.
                                    P.lotArt[idx] = art;
                                    // With a hull, a cell is front when it lies beyond the hull on
                                    // the facing side, e.g. facing dz < 0 means z below the hull's
                                    // minimum z. Without a hull the 5 rows nearest the facing edge
                                    // are front, e.g. facing +x on a lot ending at x 106 marks x
                                    // 102 to 106.
                                    P.vorne[idx] = hx != null ? side.dz < 0 ? z < hx[1] : side.dz > 0 ? z > hx[3]
                                            : side.dx > 0 ? x > hx[2] : x < hx[0]
                                            : side.dz < 0 ? z - lb < 5 : side.dz > 0 ? rb - z < 5
                                            : side.dx > 0 ? ra - x < 5 : x - la < 5;
                                }
                        }
                    }
                } catch (Throwable ignored) {}
            if (bezirke) return;
            // Fallback: each cell takes the kind of the nearest hull at Chebyshev distance below
            // 11. d is zero or negative inside a hull, so a cell in overlapping hulls goes to the
            // one it lies deepest in; cells farther away keep their lotArt value.
            for (int idx = 0; idx < 484; idx++) {
                int wx = bx + B7FreiPlaner.lx(idx), wz = bz + B7FreiPlaner.lz(idx);
                int naechst = 11;
                for (Object[] u : umrisse) {
                    int[] hu = (int[]) u[1];
                    int d = Math.max(Math.max(hu[0] - wx, wx - hu[2]), Math.max(hu[1] - wz, wz - hu[3]));
                    if (d < naechst) {
                        naechst = d;
                        P.lotArt[idx] = lotArt((String) u[0]);
                    }
                }
            }
        }

        /** Kategorie je Gebaeude-Id, aus dem Katalog-JSON gelesen, sonst aus dem Namen geraten. */
        private static final Map<String, Byte> ART = new ConcurrentHashMap<>();
        // 1 Haus 2 Laden 3 Fabrik/Militaer 4 Hof/Farm
        static byte lotArt(String ziel) {
            // A null id gives 0, which is none of the kinds 1 to 4. Results are cached per id
            // string, so each resource is read once per process.
            if (ziel == null) return 0;
            return ART.computeIfAbsent(ziel, id -> {
            String cat = "";
            try {
                // A namespaced id is split at its first colon, a bare id uses the b7_cities
                // namespace; e.g. "foo:bar/x" reads /data/foo/building/bar/x.json from the
                // classpath.
                String rel = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
                String ns = id.contains(":") ? id.substring(0, id.indexOf(':')) : "b7_cities";
                try (var in = B7Freiflaechen.class.getResourceAsStream(
                        "/data/" + ns + "/building/" + rel + ".json")) {
                    if (in != null) {
                        String js = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        // Only the first uppercase category value is taken by a regex, without
                        // parsing the JSON; a missing resource or category leaves cat empty.
                        var mm = Pattern.compile(
                                "\"category\"\\s*:\\s*\"([A-Z_]+)\"").matcher(js);
                        if (mm.find()) cat = mm.group(1);
                    }
                }
            } catch (Throwable ignored) {}
            // RESIDENTIAL* gives 1, commercial-like categories 2, industrial-like 3, FARM 4. Any
            // other or empty category falls through to substrings of the lowercased id, with
            // industrial words checked before shop words and those before farm words, and 1 as
            // default.
            if (cat.startsWith("RESIDENTIAL")) return (byte) 1;
            if (cat.equals("COMMERCIAL") || cat.equals("LANDMARK")
                    || cat.equals("MEDICAL") || cat.equals("TRADER")) return (byte) 2;
            if (cat.equals("INDUSTRIAL") || cat.equals("WAREHOUSE")
                    || cat.equals("MILITARY")) return (byte) 3;
            if (cat.equals("FARM")) return (byte) 4;
            String s = id.toLowerCase(Locale.ROOT);
            return s.matches(".*(werk|lager|halle|garage|depot|kaserne|mil_|factory|warehouse).*") ? (byte) 3
                    : s.matches(".*(laden|shop|markt|kiosk|praxis|amt|schule|kirche|bank|hotel|gast|cafe|klinik|apotheke).*") ? (byte) 2
                    : s.matches(".*(hof|farm|scheune|barn|stall).*") ? (byte) 4 : (byte) 1;
            }).byteValue();
        }

        /**
         * Filled by gebaeude and read by grundstuecke, so gebaeude has to run first.
         */
        final List<Object[]> umrisse = new ArrayList<>(); // {buildingId, [x0,z0,x1,z1]}


        /**
         * Marks an inclusive rectangle given in world coordinates, corners in either order,
         * clipped to local -3 to 18. A rectangle entirely outside the window leaves the start
         * above the end on some axis, so nothing is marked.
         */
        void markiere(boolean[] ziel, int x0, int z0, int x1, int z1) {
            int vonX = Math.max(-3, Math.min(x0, x1) - bx);
            int bisX = Math.min(18, Math.max(x0, x1) - bx);
            int vonZ = Math.max(-3, Math.min(z0, z1) - bz);
            int bisZ = Math.min(18, Math.max(z0, z1) - bz);
            for (int z = vonZ; z <= bisZ; z++)
                for (int x = vonX; x <= bisX; x++)
                    ziel[B7FreiPlaner.idx(x, z)] = true;
        }

        // ---------------------------------------------------------------- erkunden

        /** Zellen im eigenen Chunk sind lesbar, Randzellen nur, wenn ihr Chunk schon FEATURES erreicht hat. */
        boolean lesbar(int idx) {
            int lx = B7FreiPlaner.lx(idx), lz = B7FreiPlaner.lz(idx);
            if (lx >= 0 && lx < 16 && lz >= 0 && lz < 16) return true;
            // floorDiv keeps negative coordinates right: local x -3 at bx 0 is world x -3, which
            // lies in chunk -1, not chunk 0.
            int cx = Math.floorDiv(bx + lx, 16);
            int cz = Math.floorDiv(bz + lz, 16);
            return nachbarFertig.computeIfAbsent((((long) cx) << 32) ^ (cz & 0xFFFFFFFFL), k -> {
                try {
                    var c = level.getChunk(cx, cz);
                    // A chunk that cannot be fetched or throws counts as not ready and is cached
                    // that way for the rest of the run.
                    return c != null && c.getPersistedStatus().isOrAfter(ChunkStatus.FEATURES);
                } catch (Throwable ignored) {
                    return false;
                }
            });
        }

        /**
         * Moves the shared position m; checks that later pass m to a collision test depend on this
         * call.
         */
        BlockState st(int x, int y, int z) {
            return level.getBlockState(m.set(x, y, z));
        }

        /**
         * Replaceable blocks without fluid, plus moss and brown carpet, flowers and saplings count
         * as plants; air never does.
         */
        static boolean pflanze(BlockState b) {
            if (b.isAir()) return false;
            return (b.canBeReplaced() && b.getFluidState().isEmpty())
                    || b.is(Blocks.MOSS_CARPET) || b.is(Blocks.BROWN_CARPET)
                    || b.is(BlockTags.FLOWERS) || b.is(BlockTags.SAPLINGS);
        }

        /**
         * Compares the registry id as text, so no block class from that namespace is needed here.
         */
        static boolean mais(BlockState b) {
            return !b.isAir() && "b7_ruins:corn_plant".equals(
                    BuiltInRegistries.BLOCK.getKey(b.getBlock()).toString());
        }

        /** blockt die Bewegung, ohne Pflanze zu sein. */
        static boolean sperrt(BlockState b) {
            return !b.isAir() && !pflanze(b) && b.blocksMotion();
        }

        static boolean zaun(BlockState b) {
            return b.is(BlockTags.FENCES) || b.is(BlockTags.WALLS)
                    || b.getBlock() instanceof IronBarsBlock;
        }

        /** oeffnet die Wand - Tuer, Tor, Luke, Leiter, Rolltor. */
        static boolean oeffnung(BlockState b) {
            // Tags and ladders first; otherwise the block path is matched against OEFFNUNG, and
            // paths containing fallen or pile are excluded.
            if (b.isAir()) return false;
            if (b.is(BlockTags.DOORS) || b.is(BlockTags.FENCE_GATES)
                    || b.is(BlockTags.TRAPDOORS) || b.getBlock() instanceof LadderBlock) return true;
            String n = BuiltInRegistries.BLOCK.getKey(b.getBlock()).getPath();
            return OEFFNUNG.matcher(n).find() && !n.contains("fallen") && !n.contains("pile");
        }
        /**
         * The lookbehinds keep indoor and outdoor from matching door; roller must start a name
         * segment and tor must form a whole segment, so a path such as "motor_block" does not
         * match.
         */
        static final Pattern OEFFNUNG = Pattern.compile(
                "((?<!in)(?<!out)door|gate|ladder|(^|_)roller|rolltor|shutter|garage|hatch|bilco|luke|leiter|(^|_)tor(_|$))");

        /**
         * Ground kinds: 1 stone, 2 soil-like, 3 anything else, 4 gravel or compacted_gravel, 5
         * sand, red sand or snow block, 6 path, farmland, slabs or stairs, 7 orange or red
         * terracotta. Checks run in this order, so a slab of any material gives 6.
         */
        static byte bodenArt(BlockState b) {
            if (b.is(Blocks.STONE)) return 1;
            if (b.is(Blocks.ORANGE_TERRACOTTA) || b.is(Blocks.RED_TERRACOTTA))
                return 7;
            if (b.is(Blocks.DIRT_PATH) || b.is(Blocks.FARMLAND) || b.is(BlockTags.SLABS) || b.is(BlockTags.STAIRS))
                return 6;
            if (b.is(Blocks.GRASS_BLOCK) || b.is(Blocks.DIRT) || b.is(Blocks.COARSE_DIRT)
                    || b.is(Blocks.PODZOL) || b.is(Blocks.ROOTED_DIRT) || b.is(Blocks.MOSS_BLOCK)
                    || b.is(Blocks.MUD) || b.is(Blocks.PACKED_MUD) || b.is(Blocks.MYCELIUM))
                return 2;
            if (b.is(Blocks.GRAVEL)) return 4;
            if (b.is(Blocks.SAND) || b.is(Blocks.RED_SAND) || b.is(Blocks.SNOW_BLOCK))
                return 5;
            if (BuiltInRegistries.BLOCK.getKey(b.getBlock()).getPath().contains("compacted_gravel"))
                return 4;
            return 3;
        }

        /** taugt als Boden: fester Vollblock, Stufe, Treppe, Pfad oder Acker. */
        boolean bodenBlock(BlockState b) {
            // The full-block test uses the shared m, so b has to be the state last read through st
            // at that position.
            if (b.isAir() || pflanze(b) || b.liquid()
                    || b.is(BlockTags.LEAVES) || b.is(BlockTags.LOGS)) return false;
            return b.is(BlockTags.SLABS) || b.is(BlockTags.STAIRS)
                    || b.is(Blocks.DIRT_PATH) || b.is(Blocks.FARMLAND)
                    || b.isCollisionShapeFullBlock(level, m);
        }

        /**
         * Samples the world for all 484 cells and fills the B7FreiPlaner per-cell arrays.
         * Unreadable margin cells are flagged unsafe and get only the plan type; every block read
         * below happens only for readable cells.
         */
        void welt() {
            final int L = P.L;
            for (int idx = 0; idx < 484; idx++) {
                int wx = bx + B7FreiPlaner.lx(idx), wz = bz + B7FreiPlaner.lz(idx);
                boolean da = lesbar(idx);
                P.bekannt[idx] = da;
                if (!da) { P.unsicher[idx] = true; P.typ[idx] = planTyp[idx]; continue; }

                // Boden von L+1 abwaerts bis L-2 suchen
                int gx = Integer.MIN_VALUE; BlockState gb = null;
                // Scans four levels, L+1 down to L-2; the first ground-like block wins, e.g. a
                // slab at L+1 above stone at L gives ground height L+1.
                for (int wy = L + 1; wy >= L - 2; wy--) {
                    BlockState b = st(wx, wy, wz);
                    if (bodenBlock(b)) { gx = wy; gb = b; break; }
                }
                BlockState l1 = st(wx, L + 1, wz), l2 = st(wx, L + 2, wz);
                BlockState l3 = st(wx, L + 3, wz);
                // The column is closed when L+1 and L+2 are both solid non-plants, or either holds
                // a fence, wall, bars or leaves.
                boolean zu = sperrt(l1) && sperrt(l2) || zaun(l1) || zaun(l2)
                        || l1.is(BlockTags.LEAVES) || l2.is(BlockTags.LEAVES);
                // A wall is a closed column whose ground is not at L+1, or ground at L+1 with
                // solid blocks at L+2 and L+3.
                P.wand[idx] = zu && gx != L + 1
                        || gx == L + 1 && sperrt(l2) && sperrt(l3);
                // m is set again before each shape test because the test reads m, and the last st
                // call left it elsewhere.
                P.hoch[idx] = P.wand[idx] && l3.isCollisionShapeFullBlock(level, m.set(wx, L + 3, wz))
                        && l1.isCollisionShapeFullBlock(level, m.set(wx, L + 1, wz));
                P.tuer[idx] = oeffnung(st(wx, L, wz)) || oeffnung(l1) || oeffnung(l2);

                // offene Wasserquelle auf Hoehe L oder L-1 ist ein Graben
                for (int wy = L; wy >= L - 1; wy--) {
                    BlockState s = st(wx, wy, wz);
                    if (s.is(Blocks.WATER) && s.getFluidState().isSource() && st(wx, wy + 1, wz).isAir()) {
                        P.graben[idx] = true; P.grabenY[idx] = wy; break;
                    }
                    if (!s.isAir()) break;
                }

                // No ground in the four levels: the cell gets type 0 and none of the ground fields
                // below.
                if (gx == Integer.MIN_VALUE) { P.typ[idx] = 0; continue; }
                P.gy[idx] = gx;
                P.boden[idx] = bodenArt(gb);
                P.bahnRot[idx] = gb.is(Blocks.RED_TERRACOTTA);
                P.bahnFleck[idx] = gb.is(Blocks.BROWN_TERRACOTTA) || gb.is(Blocks.COARSE_DIRT);

                BlockState ueber = st(wx, gx + 1, wz), hoch = st(wx, gx + 2, wz);
                // Loose ground: 1 dirt path, 2 bare soil, 3 grass or moss, 4 gravel, 0 anything
                // else.
                P.lose[idx] = gb.is(Blocks.DIRT_PATH) ? (byte) 1
                        : gb.is(Blocks.COARSE_DIRT) || gb.is(Blocks.DIRT) || gb.is(Blocks.PODZOL)
                        || gb.is(Blocks.ROOTED_DIRT) || gb.is(Blocks.PACKED_MUD) ? (byte) 2
                        : gb.is(Blocks.GRASS_BLOCK) || gb.is(Blocks.MOSS_BLOCK)
                        ? (byte) 3
                        : (gb.is(Blocks.GRAVEL) ? (byte) 4 : (byte) 0);
                // Farmland gives 1 with a crop on it, 2 when empty and 4 with anything else; corn
                // on any other ground gives 3.
                if (gb.is(Blocks.FARMLAND)) {
                    // 1 Frucht, 2 leer, 4 anderes darauf
                    boolean korn = ueber.is(BlockTags.CROPS) || ueber.getBlock() instanceof CropBlock;
                    P.acker[idx] = (byte) (korn ? 1 : ueber.isAir() ? 2 : 4);
                    if (korn) P.frucht[idx] = BuiltInRegistries.BLOCK.getKey(ueber.getBlock()).toString();
                } else if (mais(ueber)) P.acker[idx] = 3;
                P.nass[idx] = !ueber.getFluidState().isEmpty();

                P.pflanze[idx] = pflanze(ueber);
                P.belegt[idx] = !ueber.isAir() && !pflanze(ueber);

                // Laub darueber merken; fester Block bis 10 ueber dem Boden ist ein Dach
                boolean kroneW = false;
                // Looks from 3 to 12 above ground: leaves set laub and the scan goes on, and the
                // first other non-air non-plant block at most 10 above ground is a roof and ends
                // the scan.
                for (int z2 = gx + 3; z2 <= gx + 12 && !kroneW; z2++) {
                    BlockState bl = st(wx, z2, wz);
                    if (bl.is(BlockTags.LEAVES)) P.laub[idx] = true;
                    else kroneW = z2 <= gx + 10 && !bl.isAir() && !pflanze(bl);
                }
                try {
                    // A snapshot query that throws leaves natur as it was for this cell.
                    P.natur[idx] = natural != null && natural.preservesSurfaceColumn(wx, wz);
                } catch (Throwable ignored) {}

                // Open means no roof, no wall, a passable block on the ground and free headroom
                // two above ground, where leaves at L+2 also let it pass.
                P.offen[idx] = !kroneW && !P.wand[idx]
                        && (ueber.isAir() || pflanze(ueber) || !sperrt(ueber))
                        && (hoch.isAir() || pflanze(hoch) || l2.is(BlockTags.LEAVES));

                // A plan surface wins; otherwise template cells become 10 and all others 9.
                P.typ[idx] = planHat[idx] ? planTyp[idx]
                        : P.vorlage[idx] ? (byte) 10 : (byte) 9;
            }
        }

        /**
         * The window is local -3 to 18 on both axes, e.g. for bx 32 world x 29 to 50; anything
         * else returns -1.
         */
        int idxW(int wx, int wz) {
            int x = wx - bx, z = wz - bz;
            if (x < -3 || x >= 19 || z < -3 || z >= 19) return -1;
            return B7FreiPlaner.idx(x, z);
        }

        // ------------------------------------------------------------------ schreiben

        static Block block(String id) {
            // Ids pass through Catalog211Remap.blockId before parsing; unparsable ids and air
            // resolve to null.
            return BLOCK.computeIfAbsent(id, k -> {
                var rl = ResourceLocation.tryParse(Catalog211Remap.blockId(k));
                return rl == null ? Optional.<Block>empty()
                        : BuiltInRegistries.BLOCK.getOptional(rl).filter(b -> b != Blocks.AIR);
            }).orElse(null);
        }

        /**
         * Applies comma-separated name=value pairs; pairs without '=', unknown properties and
         * invalid values are skipped, e.g. "facing=east,foo=1" sets only facing when the block has
         * no foo property.
         */
        static BlockState zustand(Block b, String props) {
            BlockState s = b.defaultBlockState();
            if (!props.isEmpty()) {
                for (String p : props.split(",")) {
                    int eq = p.indexOf('=');
                    if (eq < 0) continue;
                    var prop = b.getStateDefinition().getProperty(p.substring(0, eq));
                    if (prop == null) continue;
                    s = setze(s, prop, p.substring(eq + 1));
                }
            }
            // nie wassergefuellt setzen
            var wet = b.getStateDefinition().getProperty("waterlogged");
            return wet == null ? s : setze(s, wet, "false");
        }

        /**
         * Generic so the parsed value matches the property type; an unparsable value returns the
         * state unchanged.
         */
        static <T extends Comparable<T>> BlockState setze(BlockState s, Property<T> p, String wert) {
            return p.getValue(wert).map(v -> s.setValue(p, v)).orElse(s);
        }

        /**
         * Own chunk only, the 3-block margins excluded.
         */
        boolean drin(int wx, int wz) {
            return wx >= bx && wx < bx + 16 && wz >= bz && wz < bz + 16;
        }

        /**
         * Every write goes through here and is dropped outside the own chunk, so margin cells can
         * be planned but are never written.
         */
        boolean put(BlockPos p, BlockState s) {
            if (!drin(p.getX(), p.getZ())) return false;
            return level.setBlock(p, s, FLAGS);
        }

        /**
         * Writes the plan in list order. Kind 0 swaps stone ground, 6 grows a tree, 7 replaces
         * vegetation through ersatz, and every other kind places a block into air. Order matters:
         * a ground swap records the old state so a failed placement directly above can undo it,
         * and an upper half is skipped when the lower half before it failed.
         */
        void schreiben(List<B7FreiPlaner.Setzen> muster) {
            // ersetzter Boden je Position, damit bodenZurueck ihn wiederherstellen kann
            Map<Long, BlockState> boden = new HashMap<>();
            boolean oben = false; // untere Haelfte gescheitert: zugehoerige obere Haelfte auslassen
            for (var s : muster) {
                var pos = new BlockPos(s.x, s.y, s.z);
                if (!drin(s.x, s.z)) continue; // nur im eigenen Chunk
                try {
                    switch (s.art) {
                case 0 -> {
                    var unter = block(s.id);
                    BlockState w = level.getBlockState(pos);
                    // Boden nur dort tauschen, wo blanker Stein liegt
                    if (unter != null && w.is(Blocks.STONE)) {
                        if (put(pos, unter.defaultBlockState())) {
                            boden.put(pos.asLong(), w);
                            GESETZT.incrementAndGet(s.art);
                        }
                    } else fehlt();
                }
                case 6 -> {
                    BlockState w = level.getBlockState(pos);
                    // Without dynamic tree support a tree is only tried on dirt-tagged ground;
                    // anything else counts as refused.
                    if (!DtcV4DynamicTrees.available() && !w.is(BlockTags.DIRT)) {
                        kannNicht();
                    } else {
                        // Direction index 0 to 3 comes from two bits of a hash of seed and
                        // position, so the same world and position always give the same direction.
                        Direction richtung = Direction.from2DDataValue(
                                (int) (B7FreiPlaner.mix(level.getSeed(), pos.asLong()) >>> 40 & 3L));
                        if (DtcV4DynamicTrees.grow(level, new DtcV4DynamicTrees.Site(pos, s.id, 2, richtung,
                                B7FreiPlaner.mix(level.getSeed(), pos.asLong() + 77L)))) {
                            GESETZT.incrementAndGet(s.art);
                            if (PROT) PROTOKOLL.add(new int[]{s.x, s.y + 1, s.z, s.art, s.typ});
                        } else kannNicht();
                    }
                }
                case 7 -> ersatz(s, pos);
                default -> {
                    boolean obereHaelfte = s.props.contains("half=upper");
                    // oben carries over from the previous entry, so this relies on a lower half
                    // directly preceding its upper half in the list.
                    if (obereHaelfte && oben) continue;
                    Block b = block(s.id);
                    if (b == null) {
                        fehlt();
                        // A missing lower half suppresses the following upper half; any other
                        // missing block clears the flag.
                        oben = s.props.contains("half=lower");
                        bodenZurueck(pos, boden);
                        continue;
                    }
                    // Only air is overwritten here; an occupied spot counts as refused and
                    // suppresses a following upper half.
                    if (!level.getBlockState(pos).isAir()) {
                        kannNicht();
                        oben = true;
                        continue;
                    }
                    // mehrteilige Katalog-Moebel setzt maschine()
                    if (!s.props.contains("part=-1") && (b.getStateDefinition().getProperty("part") == null
                            || !s.id.startsWith("b7_furniture:"))) {
                        BlockState bs = zustand(b, s.props);
                        if (!bs.canSurvive(level, pos)) {
                            // Art 1 darf auf Gras ausweichen
                            if (s.art != 1 || obereHaelfte
                                    || !Blocks.SHORT_GRASS.defaultBlockState().canSurvive(level, pos)
                                    || s.props.contains("half=lower")) {
                                kannNicht();
                                oben = true;
                                bodenZurueck(pos, boden);
                                continue;
                            }
                            bs = Blocks.SHORT_GRASS.defaultBlockState();
                        }
                        if (put(pos, bs)) {
                            GESETZT.incrementAndGet(s.art);
                            oben = false;
                            // The protocol keeps kinds 2 and 4 and those kind 3 blocks that block
                            // motion.
                            if (PROT && (s.art == 4 || s.art == 2 || s.art == 3 && bs.blocksMotion()))
                                PROTOKOLL.add(new int[]{s.x, s.y, s.z, s.art, s.typ});
                        } else {
                            oben = true;
                            bodenZurueck(pos, boden);
                        }
                        continue;
                    }
                    if (maschine(b, pos, s.props)) {
                        GESETZT.incrementAndGet(s.art);
                        if (PROT && (s.art == 4 || s.art == 3 || s.art == 2))
                            PROTOKOLL.add(new int[]{s.x, s.y, s.z, s.art, s.typ});
                    } else kannNicht();
                    oben = false;
                }
                    }
                } catch (Throwable t) { kannNicht(); }
            }
        }

        /** Ersetzt Bewuchs, Feldfruechte oder (mit boden=1) den Boden selbst. */
        void ersatz(B7FreiPlaner.Setzen s, BlockPos pos) {
            // Removal with minecraft:air only clears crops or corn and leaves everything else.
            BlockState w = level.getBlockState(pos);
            boolean acker = w.is(BlockTags.CROPS) || w.getBlock() instanceof CropBlock || mais(w);
            if (s.id.equals("minecraft:air")) { if (acker) put(pos, Blocks.AIR.defaultBlockState()); return; }
            Block b = block(s.id);
            if (b == null) { fehlt(); return; }
            var bs = zustand(b, s.props);
            // boden=1 replaces the ground block itself, and only ground listed in
            // ersetzbarerBoden.
            if (s.props.contains("boden=1")) {
                if (ersetzbarerBoden(w)) {
                    if (put(pos, bs)) GESETZT.incrementAndGet(s.art);
                } else kannNicht();
                return;
            }
            // Other replacements need air, a crop or a replaceable block without fluid.
            boolean frei = w.isAir() || acker
                    || w.canBeReplaced() && w.getFluidState().isEmpty();
            if (!frei) { kannNicht(); return; }
            // Crops are set only directly on farmland.
            if (b instanceof CropBlock) {
                if (level.getBlockState(pos.below()).is(Blocks.FARMLAND)) {
                    if (put(pos, bs)) GESETZT.incrementAndGet(s.art);
                } else kannNicht();
                return;
            }
            // A state that cannot survive: an upper half is dropped, clearing a crop if one was
            // there; otherwise short grass is tried, and if that cannot survive either the crop is
            // cleared and the entry counts as refused.
            if (!bs.canSurvive(level, pos)) {
                if (s.props.contains("half=upper")) { if (acker) put(pos, Blocks.AIR.defaultBlockState()); return; }
                bs = Blocks.SHORT_GRASS.defaultBlockState();
                if (!bs.canSurvive(level, pos)) {
                    if (acker) put(pos, Blocks.AIR.defaultBlockState());
                    kannNicht();
                    return;
                }
            }
            if (put(pos, bs)) GESETZT.incrementAndGet(s.art);
        }

        static boolean ersetzbarerBoden(BlockState w) {
            return w.is(Blocks.FARMLAND) || w.is(Blocks.WATER) && w.getFluidState().isSource()
                    || w.is(Blocks.ORANGE_TERRACOTTA) || w.is(Blocks.RED_TERRACOTTA) || w.is(Blocks.TERRACOTTA) || w.is(Blocks.BROWN_TERRACOTTA) || w.is(Blocks.DIRT_PATH)
                    || w.is(Blocks.COARSE_DIRT) || w.is(Blocks.DIRT) || w.is(Blocks.PODZOL)
                    || w.is(Blocks.ROOTED_DIRT) || w.is(Blocks.PACKED_MUD)
                    || w.is(Blocks.GRASS_BLOCK) || w.is(Blocks.MOSS_BLOCK) || w.is(Blocks.GRAVEL);
        }

        /**
         * Restores the ground this run swapped directly below pos; removing the entry means it is
         * restored at most once.
         */
        void bodenZurueck(BlockPos pos, Map<Long, BlockState> boden) {
            var below = pos.below();
            var unter = boden.remove(below.asLong());
            if (unter != null) put(below, unter);
        }

        /**
         * Setzt einen mehrzelligen Block ueber seine Methoden cells/cellState (per Reflection).
         * Alle Zellen muessen im Chunk und frei sein; Zellen auf Ankerhoehe brauchen festen Boden.
         */
        boolean maschine(Block b, BlockPos pos, String props) {
            try {
                // facing comes from the props and falls back to north when absent or not a
                // direction name.
                Direction facing = Direction.NORTH;
                for (String p : props.split(","))
                    if (p.startsWith("facing=")) facing = Direction.byName(p.substring(7));
                if (facing == null) facing = Direction.NORTH;
                // cells and cellState are looked up by name on the block's class; a block without
                // them throws and the method returns false.
                var cells = b.getClass().getMethod("cells", BlockPos.class, Direction.class);
                var cellState = b.getClass().getMethod(
                        "cellState", int.class, Direction.class, int.class);
                var ziele = (List<BlockPos>) cells.invoke(b, pos, facing);
                // All cells are checked before any is written, so a refused multi-cell block
                // leaves nothing behind; only cells at anchor height need a sturdy top face below
                // them.
                for (BlockPos q : ziele) {
                    if (!drin(q.getX(), q.getZ()) || !level.getBlockState(q).isAir()) return false;
                    if (!level.getBlockState(q.below()).isFaceSturdy(level, q.below(), Direction.UP)
                            && q.getY() == pos.getY()) return false;
                }
                for (int i = 0; i < ziele.size(); i++)
                    put(ziele.get(i), (BlockState) cellState.invoke(b, i, facing, 0));
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }

        static void fehlt() {
            FEHLT.incrementAndGet();
        }

        static void kannNicht() {
            KANN_NICHT.incrementAndGet();
        }

        /**
         * Adds this run's per-type cell counts to the totals and logs a summary on every 128th
         * counted chunk, e.g. the 128th and 256th; type 0 is left out of the cell list.
         */
        void zaehlen() {
            for (int i = 0; i < P.zellen.length; i++) ZELLEN.addAndGet(i, P.zellen[i]);
            long n = CHUNKS.incrementAndGet();
            if (n % 128 == 0) {
                StringBuilder sb = new StringBuilder("B7_FREIFLAECHEN chunks=").append(n).append(" zellen{");
                for (int i = 1; i < B7FreiPlaner.TYPNAME.length; i++)
                    sb.append(i > 1 ? " " : "").append(B7FreiPlaner.TYPNAME[i]).append('=').append(ZELLEN.get(i));
                sb.append("} gesetzt{");
                for (int i = 0; i < B7FreiPlaner.ARTNAME.length; i++)
                    sb.append(i > 0 ? " " : "").append(B7FreiPlaner.ARTNAME[i]).append('=').append(GESETZT.get(i));
                sb.append("} ms=").append(NANOS.get() / 1_000_000)
                        .append(" fehlt=").append(FEHLT.get())
                        .append(" kannNicht=").append(KANN_NICHT.get())
                        .append(" fehler=").append(FEHLER.get());
                LOG.info(sb.toString());
            }
        }
    }
}
