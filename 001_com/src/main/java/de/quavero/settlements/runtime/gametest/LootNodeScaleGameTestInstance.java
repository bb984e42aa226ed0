/*
 * Runs a GameTest that, after a warmup delay, builds a settlement index over ten thousand
 * generated loot nodes, times repeated exact position lookups, and samples loaded chunks, entity
 * count and average tick time before the work, right after it, and again some ticks later. Control
 * passes from run to startWorkload after the warmup, then to finish after the observation delay.
 * The samples from startWorkload are kept in instance fields so that finish can compute deltas.
 * startWorkload asserts node counts and unchanged chunk and entity counts. finish writes a JSON
 * report and passes unless a known average tick time reaches the ceiling.
 */
package de.quavero.settlements.runtime.gametest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.calsator.world.port211.gametest.BuiltinTestFunctions;
import de.calsator.world.port211.gametest.FunctionGameTestInstance;
import de.calsator.world.port211.gametest.TestData;
import de.calsator.world.port211.gametest.TestEnvironmentDefinition;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.loot.LootNodeSavedData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Server-observed performance audit over 10,000 metadata loot nodes laid out on a
 * 100×100 grid: builds the settlement index, runs exact position lookups against it,
 * then observes the server's MSPT after the workload. The fixture creates no blocks,
 * block entities, entities, tickets, or chunk loads.
 */
public final class LootNodeScaleGameTestInstance extends FunctionGameTestInstance {
    private static final int NODE_COUNT = 10_000;
    /**
     * With 10,000 nodes this gives 100 rows of 100: x is index % 100 and z is index / 100, so x
     * and z each run from 0 to 99.
     */
    private static final int GRID_WIDTH = 100;
    /**
     * Both delays are in game ticks and are passed to runAfterDelay.
     */
    private static final int WARMUP_TICKS = 60;
    private static final int OBSERVATION_TICKS = 120;
    /** Generous server-health ceiling; unavailable MSPT metrics intentionally do not fail. */
    private static final double AFTER_AVERAGE_MSPT_SAFETY_CEILING = 200.0;
    private static final String DIMENSION = "minecraft:overworld";
    private static final String ASSET_ID = "b7_settlements:loot_scale_server_fixture";
    private static final UUID POI_UUID = UUID.fromString("0cb87e63-97af-5f91-84a8-a2f1d0df5a02");
    private static final UUID SETTLEMENT_UUID = UUID.fromString("7b977c51-739e-5df0-8df4-7468f0fd9842");

    /**
     * Written by startWorkload and read by finish; finish is only scheduled after startWorkload
     * has set all three.
     */
    private ServerSample before;
    private ServerSample immediateAfterWorkload;
    private WorkloadSample workload;

    public LootNodeScaleGameTestInstance(TestData<Holder<TestEnvironmentDefinition<?>>> environment) {
        // run below does not call the superclass version, so the result comes from the assertions,
        // fail and succeed calls in this class.
        super(BuiltinTestFunctions.ALWAYS_PASS, environment);
    }

    @Override
    public void run(GameTestHelper helper) {
        helper.runAfterDelay(WARMUP_TICKS, () -> startWorkload(helper));
    }

    private void startWorkload(GameTestHelper helper) {
        try {
            ServerLevel level = helper.getLevel();
            before = serverSample(level);
            long heapBefore = usedHeap();
            // The build time covers generating the node list and registering the POI, not only the
            // index insert.
            long buildStarted = System.nanoTime();
            SettlementIndexSavedData data = new SettlementIndexSavedData();
            List<WorldLootNode> nodes = nodes();
            data.registerPoi(poi(nodes));
            long indexBuildNanos = System.nanoTime() - buildStarted;

            int lookupCount = 128_000;
            long lookupStarted = System.nanoTime();
            int lookupMisses = 0;
            for (int i = 0; i < lookupCount; i++) {
                // 7919 is odd and not a multiple of 5, so it shares no factor with 10,000 and each
                // block of 10,000 iterations visits every node exactly once in scattered order.
                // For example, i = 2 gives 15838 mod 10000 = 5838. The largest product, 127999 ×
                // 7919, is about 1.01 billion and stays within int range. The 128,000 lookups are
                // 12.8 passes, so each node is looked up 12 or 13 times.
                WorldLootNode node = nodes.get(Math.floorMod(i * 7919, NODE_COUNT));
                if (data.lootNodeAt(DIMENSION, node.anchor().blockPos()).isEmpty()) {
                    lookupMisses++;
                }
            }
            long lookupNanos = System.nanoTime() - lookupStarted;
            // A fresh state store is created only to record how many persisted states exist before
            // any node is opened; the assertion below expects zero.
            LootNodeSavedData state = new LootNodeSavedData();
            // The heap delta is clamped at zero because a garbage collection between the two
            // readings can make the raw difference negative.
            workload = new WorkloadSample(data.lootNodeCount(), state.persistedStateCount(), lookupMisses,
                    indexBuildNanos, lookupCount, lookupNanos, Math.max(0L, usedHeap() - heapBefore));
            immediateAfterWorkload = serverSample(level);
            helper.assertValueEqual(workload.logicalNodes(), NODE_COUNT,
                    "server-side scale workload logical nodes");
            helper.assertValueEqual(workload.persistedStatesBeforeOpen(), 0,
                    "unopened server-side scale workload states");
            helper.assertValueEqual(workload.lookupMisses(), 0,
                    "exact server-side scale workload lookup misses");
            // These compare global server counts, so work from other tests running at the same
            // time can also change them.
            helper.assertValueEqual(immediateAfterWorkload.loadedChunks(), before.loadedChunks(),
                    "metadata/index workload must not load or ticket a chunk");
            helper.assertValueEqual(immediateAfterWorkload.entities(), before.entities(),
                    "metadata/index workload must not create a loot entity");
            // A failed assertion above throws before this line, so finish is never scheduled and
            // the catch below fails the test instead.
            helper.runAfterDelay(OBSERVATION_TICKS, () -> finish(helper));
        } catch (Throwable error) {
            helper.fail("10k loot-node server workload failed: " + error);
        }
    }

    private void finish(GameTestHelper helper) {
        try {
            ServerSample after = serverSample(helper.getLevel());
            // A negative average means no metric could be read, and that case counts as within the
            // ceiling.
            boolean withinCeiling = after.averageMspt() < 0.0
                    || after.averageMspt() < AFTER_AVERAGE_MSPT_SAFETY_CEILING;
            // LinkedHashMap keeps the top-level report keys in insertion order. The nested Map.of
            // maps have no defined key order.
            Map<String, Object> report = new LinkedHashMap<>();
            report.put("schemaVersion", 1);
            report.put("status", withinCeiling ? "PASS" : "FAIL");
            report.put("scope", "dedicated GameTest server observation");
            report.put("warmupTicks", WARMUP_TICKS);
            report.put("postWorkloadObservationTicks", OBSERVATION_TICKS);
            report.put("workload", workload.asMap());
            report.put("before", before.asMap());
            report.put("immediateAfterWorkload", immediateAfterWorkload.asMap());
            report.put("after", after.asMap());
            // When either sample is -1.0 because the metric is unavailable, that value still
            // enters the difference; for example, -1.0 before and 5.0 after gives 6.0.
            report.put("immediateDelta", Map.of(
                    "loadedChunks", immediateAfterWorkload.loadedChunks() - before.loadedChunks(),
                    "entities", immediateAfterWorkload.entities() - before.entities(),
                    "averageMspt", immediateAfterWorkload.averageMspt() - before.averageMspt()));
            report.put("postObservationDelta", Map.of(
                    "loadedChunks", after.loadedChunks() - before.loadedChunks(),
                    "entities", after.entities() - before.entities(),
                    "averageMspt", after.averageMspt() - before.averageMspt()));
            report.put("safety", Map.of("afterAverageMsptCeiling", AFTER_AVERAGE_MSPT_SAFETY_CEILING,
                    "afterAverageMsptWithinCeiling", withinCeiling, "unknownMetricPasses", true));
            report.put("interpretation", Map.of("fixtureCreatesBlocks", false,
                    "fixtureCreatesBlockEntities", false, "fixtureCreatesEntities", false,
                    "fixtureRequestsChunksOrTickets", false,
                    "globalDeltasAreObservational",
                    "Other concurrently scheduled GameTests may affect global server counts; the static JVM audit is the ownership proof."));
            // The report is written before the ceiling assertion, so a run that fails the ceiling
            // still leaves a report on disk.
            writeReport(report);
            helper.assertTrue(withinCeiling,
                    "post-workload average MSPT exceeded generous 200ms safety ceiling");
            helper.succeed();
        } catch (Throwable error) {
            helper.fail("10k loot-node server report failed: " + error);
        }
    }

    private static ServerSample serverSample(ServerLevel level) {
        int entities = 0;
        // The entity count is found by walking the iterable, one increment per entity.
        for (Entity ignored : level.getAllEntities()) {
            entities++;
        }
        return new ServerSample(level.getChunkSource().getLoadedChunksCount(), entities,
                averageMspt(level.getServer()));
    }

    private static double averageMspt(MinecraftServer server) {
        // The nanosecond variant is tried first and converted to milliseconds, so 12,500,000
        // becomes 12.5. The second name's value is used as it is.
        for (String name : List.of("getAverageTickTimeNanos", "getAverageTickTime")) {
            try {
                // getMethod finds only public methods. A missing method or a failed call moves on
                // to the next name.
                Object value = server.getClass().getMethod(name).invoke(server);
                if (value instanceof Number number) {
                    double raw = number.doubleValue();
                    return name.endsWith("Nanos") ? raw / 1_000_000.0 : raw;
                }
            } catch (ReflectiveOperationException ignored) {
                // Metric not exposed under this name; try the next one.
            }
        }
        // -1.0 marks the metric as unavailable for the ceiling check and in the report's
        // averageMsptAvailable flag.
        return -1.0;
    }

    private static List<WorldLootNode> nodes() {
        List<WorldLootNode> nodes = new ArrayList<>(NODE_COUNT);
        for (int index = 0; index < NODE_COUNT; index++) {
            int x = index % GRID_WIDTH;
            int z = index / GRID_WIDTH;
            WorldPoint anchor = new WorldPoint(DIMENSION, x, 64, z);
            // Ids are padded to five digits, so index 42 becomes "server_scale_00042" with its
            // anchor at x 42, y 64, z 0. The interaction box is a separate 16-block cell at x×16
            // and z×16, between heights 1024 and 1040.
            nodes.add(new WorldLootNode(POI_UUID, "server_scale_" + String.format(Locale.ROOT, "%05d", index),
                    LootClass.FRIDGE, ASSET_ID, anchor, List.of(anchor), 0, false,
                    new WorldInteractionBox(x * 16, 1024, z * 16, x * 16 + 16, 1040, z * 16 + 16),
                    LootGroupingRule.SINGLE_BLOCK, 1, LootNodeMode.FREE_LOOT));
        }
        // The returned list cannot be modified, and the lookup loop indexes into it by position.
        return List.copyOf(nodes);
    }

    private static PoiRecord poi(List<WorldLootNode> nodes) {
        // One box covering the whole grid at height 64 is passed for all three bounds arguments.
        BlockBox bounds = new BlockBox(0, 64, 0, GRID_WIDTH - 1, 64, GRID_WIDTH - 1);
        return new PoiRecord(POI_UUID, SETTLEMENT_UUID, ASSET_ID, DIMENSION, bounds, bounds, bounds,
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                nodes, null, null, 0, false, 24_301L, 1, 6);
    }

    private static void writeReport(Map<String, Object> report) throws Exception {
        String configured = System.getProperty("dtc.loot.performanceReportDir");
        // The system property takes precedence over the environment variable, and a blank value
        // counts as not set.
        if (configured == null || configured.isBlank()) configured = System.getenv("DTC_LOOT_PERFORMANCE_REPORT_DIR");
        Path directory = configured == null || configured.isBlank() ? defaultReportDirectory() : Path.of(configured);
        Files.createDirectories(directory);
        Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
        // The file name is fixed, so each run overwrites the previous report in the same
        // directory.
        Files.writeString(directory.resolve("loot-node-10000-server-report.json"),
                gson.toJson(report) + System.lineSeparator(), StandardCharsets.UTF_8);
    }

    private static Path defaultReportDirectory() {
        Path current = Path.of("").toAbsolutePath().normalize();
        // Checks the working directory and up to five of its ancestors, stopping early once the
        // filesystem root is passed.
        for (int distance = 0; distance < 6 && current != null; distance++, current = current.getParent()) {
            Path module = current.resolve("dtc-settlements-runtime");
            // A sibling runtime module with sources is checked first; otherwise the current
            // directory is used if it is itself that module.
            if (Files.isDirectory(module.resolve("src/main/java"))) {
                return module.resolve("build/reports/loot-system/phase-11");
            }
            if (Files.isDirectory(current.resolve("src/main/java/de/quavero/settlements/runtime"))) {
                return current.resolve("build/reports/loot-system/phase-11");
            }
        }
        // The fallback is relative and resolves against the working directory.
        return Path.of("build", "reports", "loot-system", "phase-11");
    }

    private static long usedHeap() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap includes garbage that has not yet been collected, so the delta is only
        // approximate.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    private record ServerSample(int loadedChunks, int entities, double averageMspt) {
        private Map<String, Object> asMap() {
            return Map.of("loadedChunks", loadedChunks, "entities", entities,
                    "averageMspt", averageMspt, "averageMsptAvailable", averageMspt >= 0.0);
        }
    }

    private record WorkloadSample(int logicalNodes, int persistedStatesBeforeOpen, int lookupMisses,
            long indexBuildNanos, int lookupOperations, long lookupNanos, long approximateHeapDeltaBytes) {
        private Map<String, Object> asMap() {
            return Map.of("logicalNodes", logicalNodes,
                    "persistedStatesBeforeOpen", persistedStatesBeforeOpen,
                    "lookupMisses", lookupMisses,
                    "indexBuildNanos", indexBuildNanos,
                    "lookupOperations", lookupOperations,
                    "lookupNanos", lookupNanos,
                    "meanLookupNanos", (double) lookupNanos / lookupOperations,
                    "approximateHeapDeltaBytes", approximateHeapDeltaBytes);
        }
    }
}
