/*
 * Runs one prepared supplemental-only slice through the native Lost Cities chunk driver, for the
 * chunk the region is centred on. A PreparedChunk is built first from a persisted V5 chunk and a
 * prepared supplemental plan. Its constructor requires that the chunk has no building tile actions
 * and that the slice's targets match the chunk's declared recipe cells. execute then checks the V7
 * session binding and re-checks liveness several times while it stages each target into the
 * driver. It flushes once, confirms every target landed and that no floor or helper appeared,
 * finishes heightmaps and returns a Receipt. Any IOException, runtime exception or linkage error
 * is passed to the shared native failure state.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.GenerationContext;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * Applies only a cold supplemental slice through the exact native driver scope.
 * It has no floor or helper phase.
 */
public final class DtcTerracedSupplementalChunkExecutor {

    private DtcTerracedSupplementalChunkExecutor() {}

    static Receipt execute(
            LostCityTerrainFeature feature,
            WorldGenRegion region,
            ChunkAccess access,
            AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
            AtomicTerracedRuntimeBindingV7Store.LiveContext context,
            PreparedChunk prepared,
            DtcTerracedWorkMetrics metrics,
            Object admittedReloadEpoch,
            DtcTerracedSupplementalRuntimeBinding supplemental,
            DtcTerracedSupplementalStructureBinding structures) {
        Objects.requireNonNull(feature, "native feature");
        Objects.requireNonNull(region, "exact generation region");
        Objects.requireNonNull(access, "already supplied own chunk");
        Objects.requireNonNull(session, "exact V7 chunk session");
        Objects.requireNonNull(context, "live V7 context");
        Objects.requireNonNull(prepared, "cold supplemental slice");
        Objects.requireNonNull(metrics, "bound work metrics");
        Objects.requireNonNull(admittedReloadEpoch, "current reload epoch");
        Objects.requireNonNull(supplemental, "published supplemental lifetime");
        Objects.requireNonNull(structures, "certified supplemental target binding");
        // Taken before the try so that the failure handler can name the server even when an early
        // check fails.
        MinecraftServer server = region.getLevel().getServer();
        int chunkX = access.getPos().x;
        int chunkZ = access.getPos().z;
        try {
            // Both checks run before the driver is touched, so a mismatched binding or stale
            // context fails before anything is staged.
            prepared.requireSession(session, context);
            prepared.requireLive(feature, region, access, session, context,
                    admittedReloadEpoch, supplemental, structures);
            // Block entities at every target position are preflighted before any block changes.
            DtcNativeSupplementalBlockEntityGuard.preflight(access,
                    prepared.slice.targetStates().keySet());
            try (DtcTerracedWorkMetrics.Scope scope = metrics.time(
                    DtcTerracedWorkMetrics.Phase.CHUNK_MATERIALIZATION);
                 GenerationContext.Scope ignored = GenerationContext.open(
                        region, region.getSeed(), region.getLevel().dimension(),
                        chunkX, chunkZ)) {
                ChunkDriver driver = feature.getDriver();
                // Saves the driver's previous region and primer; the finally block puts them back
                // even when staging or flushing throws.
                LevelAccessor oldRegion = driver.getRegion();
                ChunkAccess oldPrimer = driver.getPrimer();
                driver.setPrimer(region, access);
                try (DtcNativeDriverObservationScope observations =
                             DtcNativeDriverObservationScope.openSupplemental(
                                     driver, access, prepared.slice.surfaceInput(),
                                     metrics)) {
                    // Targets are staged through the driver cursor, then liveness is re-checked so
                    // that a change during staging stops the run before the flush.
                    prepared.apply(driver);
                    prepared.requireLive(feature, region, access, session, context,
                            admittedReloadEpoch, supplemental, structures);
                    // Marks the start of flush observation; after actuallyGenerate, verifyFlushed
                    // requires each target to be the identical state in the chunk.
                    observations.beginFlush();
                    driver.actuallyGenerate(access);
                    prepared.verifyFlushed(access);
                    DtcNativeDriverObservationScope.Receipt observed =
                            observations.finish();
                    observations.close();
                    // A supplemental-only run must produce no native floors and no helper
                    // registrations.
                    require(observed.floorCount() == 0
                                    && observed.helperRegistrations() == 0,
                            "Supplemental-only execution observed an invented native "
                                    + "floor/helper");
                    prepared.requireLive(feature, region, access, session, context,
                            admittedReloadEpoch, supplemental, structures);
                    // Heightmaps are finished over the target positions prepared in the
                    // constructor, and their cell-read count goes to the metrics.
                    metrics.recordHeightmapCellReads(prepared.heightmaps.finish(access));
                    prepared.requireLive(feature, region, access, session, context,
                            admittedReloadEpoch, supplemental, structures);
                    metrics.recordBlockWrites(observed.surfaceWriteCount());
                    // The Receipt constructor re-checks the observation counts, so an inconsistent
                    // run throws here, still inside the catch.
                    return new Receipt(chunkX, chunkZ,
                            prepared.slice.v5ChunkRootSha256(),
                            prepared.slice.rootSha256(), observed);
                } finally {
                    driver.setPrimer(oldRegion, oldPrimer);
                }
            }
        } catch (IOException | RuntimeException | LinkageError exception) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Prepared supplemental chunk failed at " + chunkX + "," + chunkZ,
                    exception);
        }
    }

    /** Exact immutable supplemental-only payload for one native chunk. */
    public static final class PreparedChunk {

        /**
         * plan, slice and heightmaps are fixed at construction, and the chunk coordinates are read
         * from slice.
         */
        private final DtcTerracedPreparedSupplementalPlan plan;
        private final DtcTerracedPreparedSupplementalPlan.Slice slice;
        private final DtcNativeHeightmapClosure.Prepared heightmaps;

        private PreparedChunk(
                TerracedCityExecutionPlanV5.ChunkExecution chunk,
                DtcTerracedPreparedSupplementalPlan genuinePlan) {
            Objects.requireNonNull(chunk, "exact persisted V5 chunk");
            plan = Objects.requireNonNull(genuinePlan,
                    "genuine S8/core-agreement plan");
            plan.requirePreparedEnvironment();
            // Chunks with building tile actions and chunks with no recipes are both rejected.
            require(chunk.nativeTileActions().isEmpty()
                            && !chunk.recipes().isEmpty(),
                    "Supplemental-only preparation cannot accept a building tile "
                            + "or empty chunk");
            // slice must be assigned here because chunkX() and chunkZ(), used for the heightmaps
            // below, read from it.
            slice = plan.requireChunk(chunk.position().x(), chunk.position().z());
            // The slice must match the chunk's canonical root and have one ordered target per
            // declared recipe cell (12 declared cells need 12 targets). It must also use
            // conditional writes and carry no native approach initial states.
            require(slice.v5ChunkRootSha256().equals(chunk.canonicalRootSha256())
                            && !slice.orderedTargets().isEmpty()
                            && slice.orderedTargets().size()
                            == chunk.declaredRecipeCells()
                            && slice.surfaceInput().conditionalWrites()
                            && slice.surfaceInput()
                            .nativeApproachInitialStates().isEmpty(),
                    "Supplemental-only source/V5/target closure differs");
            heightmaps = DtcNativeHeightmapClosure.prepareSurface(
                    chunkX(), chunkZ(), slice.targetStates().keySet());
        }

        public static PreparedChunk prepare(
                TerracedCityExecutionPlanV5.ChunkExecution chunk,
                DtcTerracedPreparedSupplementalPlan genuinePlan) {
            return new PreparedChunk(chunk, genuinePlan);
        }

        private void requireSession(
                AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
                AtomicTerracedRuntimeBindingV7Store.LiveContext context)
                throws IOException {
            // The session binding must point to this plan's V5 and native-payload roots.
            AtomicTerracedRuntimeBindingV7Store.Binding binding =
                    session.binding(context);
            require(binding.v5ExecutionPlanRootSha256()
                            .equals(plan.v5PlanRootSha256())
                            && binding.nativePayloadPlanRootSha256()
                            .equals(plan.nativePayloadPlanRootSha256()),
                    "Supplemental-only V7 whole-plan or native-payload root differs");
            TerracedCityExecutionPlanV5.ChunkExecution chunk = session
                    .requireV5Chunk(context, chunkX(), chunkZ());
            // Re-reads the persisted V5 chunk through the session; it must match the slice root,
            // and readChunk must return no stored native calls.
            require(chunk.canonicalRootSha256().equals(slice.v5ChunkRootSha256())
                            && chunk.nativeTileActions().isEmpty()
                            && session.readChunk(context, chunkX(), chunkZ())
                            .isEmpty(),
                    "Supplemental-only V7 slice differs or contains native calls");
        }

        private void requireLive(
                LostCityTerrainFeature feature,
                WorldGenRegion region,
                ChunkAccess access,
                AtomicTerracedRuntimeBindingV7Store.RuntimeSession session,
                AtomicTerracedRuntimeBindingV7Store.LiveContext context,
                Object admittedReloadEpoch,
                DtcTerracedSupplementalRuntimeBinding supplemental,
                DtcTerracedSupplementalStructureBinding structures) {
            MinecraftServer server = region.getLevel().getServer();
            // The access must be this slice's chunk and also the region's centre, so a neighbour
            // chunk is never written.
            require(access.getPos().x == chunkX() && access.getPos().z == chunkZ()
                            && region.getCenter().equals(access.getPos()),
                    "Supplemental-only execution cannot use a neighbour chunk");
            supplemental.requireLive(plan, session, context, server,
                    admittedReloadEpoch);
            structures.requireLive(plan, region, access);
            // Identity comparison: after any reload the resource manager is a different object
            // from the admitted epoch, so this check fails.
            require(server.getResourceManager() == admittedReloadEpoch,
                    "Supplemental-only execution belongs to a stale reload epoch");
            // The provider must belong to this region and be overworld by both type and dimension,
            // with edit mode off.
            require(feature.provider.getWorld() == region
                            && Level.OVERWORLD.equals(feature.provider.getType())
                            && Level.OVERWORLD.equals(
                            feature.provider.dimension())
                            && !feature.profile.EDITMODE,
                    "Supplemental-only native feature has a foreign provider or "
                            + "editor side effects");
            AtomicTerracedRuntimeBindingV7Store.Binding binding =
                    session.binding(context);
            // Exclusive top of the build range; addExact throws on int overflow instead of
            // wrapping. For a minimum of -64 and a height of 384 it is 320.
            int maxY = Math.addExact(region.getMinBuildHeight(), region.getHeight());
            require(binding.worldSeed() == region.getSeed()
                            && binding.dimensionId().equals(region.getLevel()
                            .dimension().location().toString())
                            && binding.minimumY() == region.getMinBuildHeight()
                            && binding.maximumYExclusive() == maxY
                            && access.getMinBuildHeight() == region.getMinBuildHeight()
                            && access.getHeight() == region.getHeight(),
                    "Supplemental-only V7 world/dimension or own-chunk height differs");
        }

        private void apply(ChunkDriver driver) {
            // The driver cursor is saved so it can be restored after staging.
            int restoreX = driver.getX();
            int restoreY = driver.getY();
            int restoreZ = driver.getZ();
            try (DtcNativeSurfaceStateScope.Scope ignored =
                         DtcNativeSurfaceStateScope.enter(driver)) {
                for (Map.Entry<BlockPos, BlockState> entry
                        : slice.orderedTargets()) {
                    // Compares by reference, which works because block states are shared
                    // instances; cells that already match are not written, and the receipt counts
                    // them as already equal.
                    driver.currentAbsolute(entry.getKey());
                    if (driver.getBlock() != entry.getValue()) {
                        driver.block(entry.getValue());
                    }
                }
            } finally {
                // Restores the cursor even if a write throws.
                driver.current(restoreX, restoreY, restoreZ);
            }
        }

        private void verifyFlushed(ChunkAccess access) {
            for (Map.Entry<BlockPos, BlockState> entry : slice.orderedTargets()) {
                // After the flush, each target must be the identical state instance in the chunk.
                if (access.getBlockState(entry.getKey()) != entry.getValue()) {
                    throw new IllegalStateException(
                            "Native flush differs from the exact supplemental "
                                    + "target at " + entry.getKey());
                }
            }
        }

        public int chunkX() {
            return slice.chunkX();
        }

        public int chunkZ() {
            return slice.chunkZ();
        }

        public int targetCellCount() {
            return slice.orderedTargets().size();
        }

        public String v5ChunkRootSha256() {
            return slice.v5ChunkRootSha256();
        }

        /**
         * Fixed false for every prepared chunk, as is authorizesWrites.
         */
        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesWrites() {
            return false;
        }
    }

    /** Exact native result for one already-supplied chunk. */
    public record Receipt(
            int chunkX,
            int chunkZ,
            String v5ChunkRootSha256,
            String preparedSliceRootSha256,
            DtcNativeDriverObservationScope.Receipt observations) {
        public Receipt {
            Objects.requireNonNull(v5ChunkRootSha256);
            Objects.requireNonNull(preparedSliceRootSha256);
            Objects.requireNonNull(observations);
            // Both roots must be 64 lowercase hex characters, with exactly one flush and no floors
            // or helpers. There must be at least one surface read, and reads must split exactly
            // into writes plus already-equal cells, e.g. 10 reads = 7 writes + 3 equal.
            require(v5ChunkRootSha256.matches("[0-9a-f]{64}")
                            && preparedSliceRootSha256.matches("[0-9a-f]{64}")
                            && observations.floorCount() == 0
                            && observations.helperRegistrations() == 0
                            && observations.flushCount() == 1
                            && observations.surfaceReadCount() > 0
                            && observations.surfaceReadCount()
                            == observations.surfaceWriteCount()
                            + observations.surfaceAlreadyEqualCount()
                            && !observations.worldEvidence()
                            && !observations.authorizesWrites(),
                    "Supplemental-only receipt differs from its exact conditional "
                            + "cell/flush closure");
        }

        public boolean worldEvidence() {
            return false;
        }

        public boolean authorizesWrites() {
            return false;
        }
    }

    /**
     * Failures in this class are reported as IllegalStateException, which execute catches as a
     * RuntimeException.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
