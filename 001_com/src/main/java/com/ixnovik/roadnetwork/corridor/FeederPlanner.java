package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.cities.roads.RoadCorridorContracts;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/**
 * Background worker that feeds cities into the corridor network. On a fresh network it first plans
 * cross-links and branches, then scans cells around the corridors for cities, plans their feeders
 * and spurs, and publishes each result as a new network snapshot in the
 * {@link CorridorLifecycle.Binding}.
 *
 * <p>Completed cells are read from the network snapshot ({@code cellScanned}) and settlements that
 * are already in the network are skipped, so after a restart only unfinished cells are scanned
 * again.</p>
 */
final class FeederPlanner implements Runnable {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Cell edge in blocks. */
    static final int CELL_BLOCKS = 2048;
    /** One Cities query side; each cell is 4 quadrant queries. */
    static final int QUERY_BLOCKS = 1024;
    /** Only every eighth corridor sample seeds the scan area. */
    private static final int TRUNK_SAMPLE_STRIDE = 8;
    /** Pause between scanned cells. */
    private static final long PAUSE_BETWEEN_CELLS_MS = 250;

    /** Name parts for placeholder settlement names. */
    private static final String[] STEMS = {
            "Birken", "Eichen", "Linden", "Tannen", "Buchen", "Erlen", "Ahorn", "Espen",
            "Ulmen", "Weiden", "Kiefern", "Fichten", "Wolfs", "Raben", "Falken", "Hirsch",
            "Fuchs", "Bären", "Dachs", "Eulen", "Reiher", "Krähen", "Habichts", "Storchen",
            "Stein", "Sand", "Moor", "Nebel", "Sturm", "Frost", "Grau", "Schwarz",
            "Weißen", "Roten", "Grün", "Silber", "Gold", "Alt", "Neuen", "Hohen",
            "Wild", "Kalten", "Lichten", "Mühlen", "Kessel", "Ross", "Schilf", "Ginster"
    };
    private static final String[] ENDINGS = {
            "au", "bach", "berg", "brunn", "dorf", "feld", "hagen", "hain",
            "heim", "hof", "rode", "stein", "tal", "wald", "weiler", "furt"
    };

    private final CorridorLifecycle.Binding binding;
    private final Thread thread;
    private volatile boolean stopped;
    /** Best known city objects by id - seeded from this run's queries, refreshed by retries. */
    private final Map<String, RoadCorridorContracts.Settlement> known = new LinkedHashMap<>();
    /**
     * The city source. When unset, cities come from
     * {@link RoadCorridorContracts#additionalCitiesIntersecting}.
     */
    interface CityQuery {
        List<RoadCorridorContracts.Settlement> intersecting(ServerLevel level, int minX, int minZ, int maxX, int maxZ);
    }
    /**
     * Static, so one override applies to every planner instance.
     */
    static volatile CityQuery query;
    private static List<RoadCorridorContracts.Settlement> citiesIntersecting(
            ServerLevel level, int minX, int minZ, int maxX, int maxZ) {
        // Reads the volatile once, so the null check and the call use the same override.
        CityQuery override = query;
        return override != null ? override.intersecting(level, minX, minZ, maxX, maxZ)
                : RoadCorridorContracts.additionalCitiesIntersecting(level, minX, minZ, maxX, maxZ);
    }
    private final Object pause = new Object();
    /** Upper bound on cross-links planned for a fresh network. */
    private static final int MAX_CROSS_LINKS = 10;
    /** Upper bound on branches planned for a fresh network. */
    private static final int MAX_BRANCHES = 72;
    /** Radius around spawn that {@link #nearSpawn} tests against. */
    static final double GENERATED_SPAWN_RADIUS_BLOCKS = 480.0d;
    private volatile double spawnX;
    private volatile double spawnZ;
    private int branchCount;
    private int deadEndCount;

    FeederPlanner(CorridorLifecycle.Binding binding) {
        this.binding = binding;
        // A daemon thread never keeps the JVM alive at shutdown.
        this.thread = new Thread(this, "dtc-road-feeder-planner");
        this.thread.setDaemon(true);
        this.thread.setPriority(Thread.MIN_PRIORITY + 1);
    }

    void start() {
        thread.start();
    }

    void stop() {
        stopped = true;
        // Wakes both the between-cell pause and the wait for a player, so a stop never has to wait
        // out a timeout.
        synchronized (pause) {
            pause.notifyAll();
        }
    }

    /** Bounded wait for the worker thread with a logged timeout. */
    void awaitStop(long millis) {
        // When called from the worker itself, join would only wait out the timeout on its own
        // thread.
        if (Thread.currentThread() == thread) {
            return;
        }
        try {
            thread.join(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
        if (thread.isAlive()) {
            LOGGER.info("DTC Road feeder planner still finishing a Cities query after {} ms; it stops after it", millis);
        }
    }

    @Override
    public void run() {
        // Cross-links and branches are planned first; the feeder scan only starts once that succeeded.
        try {
            ServerLevel overworld = binding.server.overworld();
            BlockPos spawn = overworld.getLevelData().getSpawnPos();
            // Set before any planning, because nearSpawn and the wait-for-player check read these.
            spawnX = spawn.getX();
            spawnZ = spawn.getZ();
            if (!planCrossLinksAndBranches()) {
                LOGGER.warn("DTC Road initial cross-link/branch planning failed; feeder scan postponed to the next start");
                return;
            }
            // Computed after the mesh publish, so new cross-links and branches also widen the scan
            // area.
            List<long[]> cells = candidateCells(binding.network(), spawn.getX(), spawn.getZ());
            int pending = 0;
            for (long[] cell : cells) {
                // Counted only for the log line. The loop below checks each cell again.
                if (!binding.network().cellScanned(cell[0], cell[1])) {
                    pending++;
                }
            }
            LOGGER.info("DTC Road feeder scan cells={} pending={} reach={}", cells.size(), pending, 3 * CELL_BLOCKS);
            int scanned = 0;
            for (long[] cell : cells) {
                if (stopped) {
                    return;
                }
                if (binding.network().cellScanned(cell[0], cell[1])) {
                    continue;
                }
                b7$scanWennSpieler(overworld, cell);
                scanned++;
                // stopped is checked under the monitor. stop() sets the flag before taking the
                // lock and notifying, so either the flag is seen here or the notify ends the wait.
                synchronized (pause) {
                    if (!stopped) {
                        pause.wait(PAUSE_BETWEEN_CELLS_MS);
                    }
                }
            }
            // Found-but-unconnected cities get another planning attempt after the scan.
            retryUnconnected(overworld);
            LOGGER.info("DTC Road feeder scan complete cells_scanned={} corridors={} settlements={}",
                    scanned, binding.network().corridors().size(), binding.network().settlements().size());
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before the thread ends.
            Thread.currentThread().interrupt();
        } catch (RuntimeException failure) {
            // Any runtime failure ends the whole scan. Cells not yet marked are scanned at the
            // next start.
            LOGGER.error("DTC Road feeder planner stopped", failure);
        }
    }

    /** True while a point lies within {@link #GENERATED_SPAWN_RADIUS_BLOCKS} of spawn. */
    private boolean nearSpawn(double x, double z) {
        // Strictly inside: a point exactly 480 blocks away does not count as near spawn.
        return Math.hypot(x - spawnX, z - spawnZ) < GENERATED_SPAWN_RADIUS_BLOCKS;
    }

    /**
     * Plans the whole-network mesh once per fresh network: cross-links
     * ({@link CorridorNetworkPlanner#planCrossLinks}), then branches and dead ends
     * ({@link CorridorNetworkPlanner#planBranches}), published together. A network that already
     * carries {@code cross:}/{@code branch:} ids, settlements or scanned cells skips the planning.
     * Returns false when planning threw, the planner was stopped, or the publish was refused.
     */
    private boolean planCrossLinksAndBranches() {
        CorridorNetwork current = binding.network();
        // True when the network already has a cross: or branch: corridor, a settlement entry or a
        // scanned cell. Mesh planning is then skipped and reported as success, so it runs only on
        // a network with none of these.
        boolean fresh = current.corridors().stream()
                .anyMatch(c -> c.id().startsWith("cross:") || c.id().startsWith("branch:"))
                || !(current.settlements().isEmpty() && current.scannedCells().isEmpty());
        if (fresh) {
            return true;
        }
        long crossStarted = System.nanoTime();
        List<CorridorNetwork.Corridor> crossLinks;
        try {
            crossLinks = new CorridorNetworkPlanner(binding.context).planCrossLinks(
                    current.corridors(), List.of(), MAX_CROSS_LINKS);
        } catch (RuntimeException failure) {
            LOGGER.warn("DTC Road cross-link planning failed", failure);
            return false;
        }
        LOGGER.info("DTC Road cross-links planned count={} ms={}",
                crossLinks.size(), (System.nanoTime() - crossStarted) / 1_000_000L);
        // Stop checks between stages end planning without publishing a partial mesh.
        if (stopped) {
            return false;
        }
        long branchStarted = System.nanoTime();
        List<CorridorNetwork.Corridor> withCross = new ArrayList<>(current.corridors());
        withCross.addAll(crossLinks);
        List<CorridorNetwork.Corridor> branches;
        try {
            branches = new CorridorNetworkPlanner(binding.context).planBranches(
                    withCross, List.of(), MAX_BRANCHES, this::nearSpawn, spawnX, spawnZ);
        } catch (RuntimeException failure) {
            LOGGER.warn("DTC Road branch planning failed", failure);
            return false;
        }
        for (CorridorNetwork.Corridor branch : branches) {
            // Ids starting with end: count as dead ends, all others as branches.
            if (branch.id().startsWith("end:")) {
                deadEndCount++;
            } else {
                branchCount++;
            }
        }
        LOGGER.info("DTC Road branches planned count={} dead_ends={} ms={}",
                branchCount, deadEndCount, (System.nanoTime() - branchStarted) / 1_000_000L);
        List<CorridorNetwork.Corridor> plannedMesh = new ArrayList<>(crossLinks);
        plannedMesh.addAll(branches);
        if (stopped) {
            return false;
        }
        if (!plannedMesh.isEmpty()) {
            // Mesh-only publish: no settlement entries, no scanned cells.
            return binding.publish(binding.network().with(plannedMesh, List.of(), List.of()), true);
        }
        return true;
    }

    /**
     * Cells within three cells of every sampled non-feeder corridor point, nearest to the given
     * spawn position first.
     */
    static List<long[]> candidateCells(CorridorNetwork network, int spawnBlockX, int spawnBlockZ) {
        Set<Long> seen = new HashSet<>();
        List<long[]> cells = new ArrayList<>();
        int reach = 3 * CELL_BLOCKS;
        for (CorridorNetwork.Corridor corridor : network.corridors()) {
            // Feeder corridors do not widen the scan area.
            if (corridor.id().startsWith("feeder:")) {
                continue;
            }
            List<CorridorNetwork.Sample> samples = corridor.samples();
            // Only samples 0, 8, 16, ... are used. A 6144-block reach still covers the corridor
            // between them.
            for (int i = 0; i < samples.size(); i += TRUNK_SAMPLE_STRIDE) {
                CorridorNetwork.Sample sample = samples.get(i);
                // Reach is 3 * 2048 = 6144 blocks. floorDiv rounds negatives down: sample x = -1
                // gives floorDiv(-6145, 2048) = -4 and floorDiv(6143, 2048) = 2, so 7 cells per
                // axis and up to 49 cells per sample.
                long minCellX = Math.floorDiv((long) Math.floor(sample.x()) - reach, CELL_BLOCKS);
                long maxCellX = Math.floorDiv((long) Math.floor(sample.x()) + reach, CELL_BLOCKS);
                long minCellZ = Math.floorDiv((long) Math.floor(sample.z()) - reach, CELL_BLOCKS);
                long maxCellZ = Math.floorDiv((long) Math.floor(sample.z()) + reach, CELL_BLOCKS);
                for (long cellX = minCellX; cellX <= maxCellX; cellX++) {
                    for (long cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                        // Packs both cell coordinates into one key: cellX in the high 32 bits, the
                        // low 32 bits of cellZ below. Masking keeps a negative cellZ from flipping
                        // the high bits. Keys stay distinct while cellX fits in 32 bits.
                        if (seen.add((cellX << 32) ^ (cellZ & 0xFFFFFFFFL))) {
                            cells.add(new long[]{cellX, cellZ});
                        }
                    }
                }
            }
        }
        // Sorts by distance from spawn to the cell center (cell * 2048 + 1024), so the scan works
        // outward from spawn.
        cells.sort(Comparator.comparingDouble(cell -> Math.hypot(
                cell[0] * (double) CELL_BLOCKS + CELL_BLOCKS / 2.0 - spawnBlockX,
                cell[1] * (double) CELL_BLOCKS + CELL_BLOCKS / 2.0 - spawnBlockZ)));
        return cells;
    }

    private boolean b7$gemeldet;

    /**
     * Discovers the cities of one cell (4 sequential quadrant queries), plans their feeders and
     * spurs, and publishes one snapshot: new corridors, settlement entries including the
     * unconnected ones, and the scanned cell when every query succeeded.
     */
    void scanCell(ServerLevel level, long[] cell) {
        long started = System.nanoTime();
        List<RoadCorridorContracts.Settlement> discovered = new ArrayList<>();
        Set<String> discoveredIds = new HashSet<>();
        boolean complete = true;
        long cellOriginX = cell[0] * CELL_BLOCKS;
        long cellOriginZ = cell[1] * CELL_BLOCKS;
        // 2048 / 1024 = 2 steps per axis, so 4 quadrant queries. Each query's max corner is
        // inclusive, queryX + 1023.
        for (long queryX = cellOriginX; queryX < cellOriginX + CELL_BLOCKS; queryX += QUERY_BLOCKS) {
            for (long queryZ = cellOriginZ; queryZ < cellOriginZ + CELL_BLOCKS; queryZ += QUERY_BLOCKS) {
                if (stopped) {
                    return;
                }
                List<RoadCorridorContracts.Settlement> found;
                try {
                    found = citiesIntersecting(level, (int) queryX, (int) queryZ,
                            (int) (queryX + QUERY_BLOCKS - 1), (int) (queryZ + QUERY_BLOCKS - 1));
                } catch (CancellationException shutdownRace) {
                    // A cancellation while stopping returns without publishing, so the cell is not
                    // marked scanned.
                    if (stopped) {
                        // Cancelled at world close - the next start scans the cell again.
                        LOGGER.info("DTC Road feeder query abandoned at world close cell={},{} quadrant={},{} ({}); the cell is scanned at the next start",
                                cell[0], cell[1], queryX, queryZ, shutdownRace.getMessage());
                        return;
                    }
                    // Outside shutdown a cancellation counts as a failed query; the cell stays incomplete.
                    complete = false;
                    LOGGER.warn("DTC Road feeder query failed cell={},{} quadrant={},{}", cell[0], cell[1], queryX, queryZ, shutdownRace);
                    continue;
                } catch (RuntimeException failure) {
                    complete = false;
                    LOGGER.warn("DTC Road feeder query failed cell={},{} quadrant={},{}", cell[0], cell[1], queryX, queryZ, failure);
                    continue;
                }
                if (stopped) {
                    return;
                }
                for (RoadCorridorContracts.Settlement settlement : found) {
                    // Deduplicates by city id, because one city can intersect several quadrants.
                    if (discoveredIds.add(settlement.cityId())) {
                        discovered.add(settlement);
                    }
                }
            }
        }
        for (RoadCorridorContracts.Settlement settlement : discovered) {
            // Keeps the first object seen for an id. Only the retry lookup replaces entries.
            known.putIfAbsent(settlement.cityId(), settlement);
        }
        List<CorridorNetwork.Corridor> burst = new ArrayList<>();
        List<CorridorNetwork.SettlementEntry> entries = new ArrayList<>();
        for (RoadCorridorContracts.Settlement settlement : discovered) {
            if (stopped) {
                return;
            }
            // Settlements already in the network are not planned again, which lets a rescan after
            // restart skip them.
            if (binding.network().settlement(settlement.cityId()).isPresent()) {
                continue;
            }
            // The burst is passed in so feeders planned in the same cell see each other.
            Optional<CorridorNetwork.Corridor> feeder = planOne(settlement, burst);
            // Unconnected cities get an entry too; retryUnconnected picks them up later.
            entries.add(entryFor(settlement, feeder.isPresent()));
            feeder.ifPresent(burst::add);
            // A connected city also gets its spurs in the same burst.
            if (feeder.isPresent()) {
                burst.addAll(planSpurs(settlement, burst));
            }
        }
        // Returning here publishes nothing from this cell, and it is scanned again at the next
        // start.
        if (stopped) {
            return;
        }
        // One swap publishes feeders, settlement entries, and the scanned cell together. An
        // incomplete cell is NOT marked scanned - a later pass queries it again.
        binding.publish(binding.network().with(burst,
                complete ? List.of(cell) : List.of(), entries), !burst.isEmpty());
        LOGGER.info("DTC Road feeder cell scanned cell={},{} settlements={} feeders={} ms={} revision={}",
                cell[0], cell[1], discovered.size(), burst.size(), (System.nanoTime() - started) / 1_000_000L, binding.revision());
    }

    /**
     * Retries feeder planning for settlements that were discovered but not connected, and plans
     * spurs for connected ones that still have an unused exit. Settlements not known from this run
     * are looked up again around their center.
     */
    private void retryUnconnected(ServerLevel level) {
        // Iterates over a fixed copy, since each publish in the loop swaps the network snapshot.
        for (CorridorNetwork.SettlementEntry entry : List.copyOf(binding.network().settlements())) {
            if (stopped) {
                return;
            }
            RoadCorridorContracts.Settlement settlement = known.get(entry.cityId());
            if (settlement == null) {
                try {
                    // Looks up a 3x3-block box around the stored center. If several results share
                    // the id, the last one is kept.
                    for (RoadCorridorContracts.Settlement found : citiesIntersecting(level,
                            entry.centerX() - 1, entry.centerZ() - 1, entry.centerX() + 1, entry.centerZ() + 1)) {
                        if (found.cityId().equals(entry.cityId())) {
                            settlement = found;
                        }
                    }
                } catch (CancellationException shutdownRace) {
                    if (stopped) {
                        LOGGER.info("DTC Road feeder retry lookup abandoned at world close city={} ({})",
                                entry.cityId(), shutdownRace.getMessage());
                        return;
                    }
                    LOGGER.warn("DTC Road feeder retry lookup failed city={}", entry.cityId(), shutdownRace);
                    continue;
                } catch (RuntimeException failure) {
                    LOGGER.warn("DTC Road feeder retry lookup failed city={}", entry.cityId(), failure);
                    continue;
                }
                if (stopped) {
                    return;
                }
                if (settlement == null) {
                    continue;
                }
                // Refreshes the known object so later planning uses it instead of stored bounds.
                known.put(settlement.cityId(), settlement);
            }
            if (entry.connected()) {
                // Connected cities only get spurs for exits that are still unused.
                if (!hasUnusedExit(settlement)) {
                    continue;
                }
                // Planned against the current network only, with no burst.
                List<CorridorNetwork.Corridor> afterRetry = planSpurs(settlement, List.of());
                if (stopped) {
                    return;
                }
                if (!afterRetry.isEmpty()) {
                    binding.publish(binding.network().with(afterRetry, List.of(), List.of()), true);
                }
                continue;
            }
            Optional<CorridorNetwork.Corridor> retried = planOne(settlement, List.of());
            if (retried.isEmpty()) {
                continue;
            }
            // retried is non-empty here.
            List<CorridorNetwork.Corridor> retryBurst = new ArrayList<>(List.of(retried.orElseThrow()));
            retryBurst.addAll(planSpurs(settlement, retryBurst));
            if (stopped) {
                return;
            }
            // Republishes the settlement entry as connected in the same snapshot as its corridors.
            binding.publish(binding.network().with(retryBurst, List.of(),
                    List.of(entryFor(settlement, true))), true);
        }
    }

    /** True when at least one city exit is still unused in the current corridor network. */
    private boolean hasUnusedExit(RoadCorridorContracts.Settlement city) {
        List<CorridorNetwork.Corridor> corridors = binding.network().corridors();
        for (RoadCorridorContracts.Exit exit : city.exits()) {
            if (!CorridorNetworkPlanner.exitUsed(exit, corridors)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plans the spur corridors of one connected city against the current network plus the given
     * burst, and counts the resulting branches and dead ends.
     */
    private List<CorridorNetwork.Corridor> planSpurs(RoadCorridorContracts.Settlement settlement,
            List<CorridorNetwork.Corridor> burst) {
        List<CorridorNetwork.Corridor> allCorridors = new ArrayList<>(binding.network().corridors());
        allCorridors.addAll(burst);
        List<RoadCorridorContracts.Bounds> bounds = new ArrayList<>();
        for (CorridorNetwork.SettlementEntry stored : binding.network().settlements()) {
            // Settlements with a known object go to the planner as cities. The rest are passed
            // only as bounds.
            if (!known.containsKey(stored.cityId())) {
                // Settlements without a known city object still protect their real footprint.
                bounds.add(new RoadCorridorContracts.Bounds(stored.minX(), stored.minZ(), stored.maxX(), stored.maxZ()));
            }
        }
        // Hold back when branches and spurs outnumber construction corridors about seven to one.
        int branchSlots = 0;
        int constructionCorridors = 0;
        for (CorridorNetwork.Corridor corridor : allCorridors) {
            String id = corridor.id();
            // A corridor counts as construction by its target city id, whatever its own id prefix.
            if ("construction".equals(corridor.toCityId())) {
                constructionCorridors++;
            } else if (id.startsWith("branch:") || id.startsWith("spur:")) {
                branchSlots++;
            }
        }
        // Integer division makes this a step rule. With 1 construction corridor, 12 branch slots
        // give 13/7 = 1 (no hold back) and 13 give 14/7 = 2 (hold back). With none, holding back
        // starts at 6 slots, since 7/7 = 1 > 0.
        boolean holdBack = (branchSlots + 1) / 7 > constructionCorridors;
        List<CorridorNetwork.Corridor> corridors;
        try {
            corridors = new CorridorNetworkPlanner(binding.context)
                    .planSpurs(settlement, new ArrayList<>(known.values()), bounds, allCorridors, holdBack, this::nearSpawn);
        } catch (RuntimeException failure) {
            LOGGER.warn("DTC Road spur planning failed city={}", settlement.cityId(), failure);
            return List.of();
        }
        for (CorridorNetwork.Corridor corridor : corridors) {
            if (corridor.id().startsWith("end:")) {
                deadEndCount++;
            } else {
                branchCount++;
            }
        }
        return corridors;
    }

    /**
     * The name comes from nameFor, so it stays the same across restarts once stored.
     */
    private CorridorNetwork.SettlementEntry entryFor(RoadCorridorContracts.Settlement settlement, boolean connected) {
        return new CorridorNetwork.SettlementEntry(settlement.cityId(), nameFor(settlement.cityId()),
                settlement.biomeRole(), settlement.centerX(), settlement.centerZ(), connected,
                settlement.reservation().minX(), settlement.reservation().minZ(),
                settlement.reservation().maxX(), settlement.reservation().maxZ());
    }

    /** Plans the city's feeder against the current network. Empty = not built / out of reach. */
    private Optional<CorridorNetwork.Corridor> planOne(RoadCorridorContracts.Settlement settlement,
            List<CorridorNetwork.Corridor> burst) {
        long started = System.nanoTime();
        CorridorNetwork network = binding.network();
        List<CorridorNetwork.Corridor> allCorridors = new ArrayList<>(network.corridors());
        allCorridors.addAll(burst);
        List<RoadCorridorContracts.Bounds> bounds = new ArrayList<>();
        for (CorridorNetwork.SettlementEntry stored : network.settlements()) {
            if (!known.containsKey(stored.cityId())) {
                // Settlements without a known city object still protect their real footprint.
                bounds.add(new RoadCorridorContracts.Bounds(stored.minX(), stored.minZ(), stored.maxX(), stored.maxZ()));
            }
        }
        Optional<CorridorNetwork.Corridor> corridor;
        try {
            corridor = new CorridorNetworkPlanner(binding.context)
                    .planFeeder(settlement, new ArrayList<>(known.values()), bounds, allCorridors);
        } catch (RuntimeException failure) {
            LOGGER.warn("DTC Road feeder planning failed city={}", settlement.cityId(), failure);
            corridor = Optional.empty();
        }
        // Also assigns and caches the placeholder name when no feeder was planned.
        String name = nameFor(settlement.cityId());
        if (corridor.isPresent()) {
            LOGGER.info("DTC Road feeder planned city={} name={} joins={} samples={} length={} ms={}",
                    settlement.cityId(), name, corridor.orElseThrow().toCityId(),
                    corridor.orElseThrow().samples().size(), Math.round(corridor.orElseThrow().lengthBlocks()),
                    (System.nanoTime() - started) / 1_000_000L);
        } else {
            LOGGER.info("DTC Road feeder not planned city={} name={} center={},{} (out of reach or unroutable)",
                    settlement.cityId(), name, settlement.centerX(), settlement.centerZ());
        }
        return corridor;
    }

    // --- Placeholder settlement names ----

    /** Hash-derived name, stable across restarts; skips names that are already in use. */
    static String nameFor(String cityId, Collection<String> collisions) {
        // 64-bit FNV-1a over the id's chars. It depends only on the id, so the same id always
        // starts from the same name.
        long hash = 1469598103934665603L;
        for (char character : cityId.toCharArray()) {
            hash ^= character;
            hash *= 0x100000001b3L;
        }
        // floorMod keeps the index non-negative when the hash is negative. The ending uses bits
        // shifted by 17, so stem and ending vary separately.
        int stem = Math.floorMod(hash, STEMS.length);
        int ending = Math.floorMod(hash >>> 17, ENDINGS.length);
        // Walks all 48 * 16 = 768 combinations. The ending advances every step and the stem every
        // 16 steps, so the first free name near the hashed pair is taken.
        for (int step = 0; step < STEMS.length * ENDINGS.length; step++) {
            String candidate = STEMS[(stem + step / ENDINGS.length) % STEMS.length]
                    + ENDINGS[(ending + step) % ENDINGS.length];
            if (!collisions.contains(candidate)) {
                return candidate;
            }
        }
        // Reached only when all 768 names collide. Appends hash mod 1000, a number from 0 to 999.
        return STEMS[stem] + ENDINGS[ending] + " " + Math.floorMod(hash, 1000L);
    }
    private final Map<String, String> namesByCity = new LinkedHashMap<>();
    private String nameFor(String cityId) {
        String cached = namesByCity.get(cityId);
        if (cached != null) {
            return cached;
        }
        Set<String> collisions = new HashSet<>(namesByCity.values());
        // A stored name wins over a computed one, so names persist across restarts. All other
        // stored names, plus those cached this run, count as collisions.
        for (CorridorNetwork.SettlementEntry stored : binding.network().settlements()) {
            if (stored.cityId().equals(cityId)) {
                namesByCity.put(cityId, stored.name());
                return stored.name();
            }
            collisions.add(stored.name());
        }
        String name = nameFor(cityId, collisions);
        namesByCity.put(cityId, name);
        return name;
    }

    /** Lowercase, dash-separated form of an enum-style role id (ROADSIDE_VILLAGE). */
    static String roleKey(String majorRole) {
        // For example, ROADSIDE_VILLAGE becomes roadside-village.
        return majorRole.toLowerCase(Locale.ROOT).replace('_', '-');
    }

    /** Scans the cell once {@link #b7$warteAufSpieler} allows it. */
    private void b7$scanWennSpieler(ServerLevel level, long[] cell) throws InterruptedException {
        if (b7$warteAufSpieler(cell)) {
            scanCell(level, cell);
        }
    }

    /**
     * Returns true at once for cells within the empty radius around spawn; otherwise blocks until
     * a player is online (true) or the planner is stopped (false).
     */
    private boolean b7$warteAufSpieler(long[] cell) throws InterruptedException {
        // The default of 2600 blocks applies when the system property b7.strassen.leerradius is
        // unset or unparsable.
        double leerRadius = 2600.0;
        try {
            leerRadius = Double.parseDouble(System.getProperty("b7.strassen.leerradius", "2600"));
        } catch (RuntimeException egal) {
            // An unparsable value keeps the default radius.
        }
        // Distance of the cell center from spawn.
        double entfernung = Math.hypot(
                cell[0] * (double) CELL_BLOCKS + CELL_BLOCKS / 2.0 - spawnX,
                cell[1] * (double) CELL_BLOCKS + CELL_BLOCKS / 2.0 - spawnZ);
        // Cells within the radius are scanned even with nobody online.
        if (entfernung <= leerRadius) {
            return true;
        }
        while (!stopped) {
            // Polls the player count. A stop ends the loop and returns false, so the cell is not
            // scanned.
            if (binding.server.getPlayerCount() > 0) {
                return true;
            }
            // Logs once per planner instance, not once per waiting cell.
            if (!b7$gemeldet) {
                b7$gemeldet = true;
                LOGGER.info("B7 road: no player online - feeder scan waits at cell {},{} ({} blocks from spawn) until a player is online",
                        cell[0], cell[1], Math.round(entfernung));
            }
            synchronized (pause) {
                if (!stopped) {
                    // Re-checks every 5 seconds; stop() wakes it earlier.
                    pause.wait(5_000L);
                }
            }
        }
        return false;
    }
}
