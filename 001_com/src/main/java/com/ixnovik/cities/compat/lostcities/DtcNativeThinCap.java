/*
 * Caps thin terrain in owned capital city chunks in two steps that must run in order for the same
 * chunk on the same thread. First, capIfOwned runs once per column: it copies the column's top
 * full block up to city ground level and records that column in a thread-local bit set. Then
 * suppressDeepStreetFillIfOwned reads that set and places stone just below ground in every column
 * that was not capped and lacks full support, but only if all of those positions may be replaced.
 * Both steps act only when ownsCurrentNativeChunk accepts the chunk.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.natural.runtime.MaterializedCityIdentity;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecisionSource;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;

import java.lang.ref.WeakReference;
import java.util.BitSet;
import java.util.function.IntPredicate;

import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.lost.BuildingInfo;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * In owned CAPITAL natural chunks, copies the top full terrain block of a column that ends at or below
 * the city ground up onto the city ground level, and fills missing support below uncapped columns.
 */
public final class DtcNativeThinCap {
    /**
     * One bit per column of a 16 by 16 chunk, indexed by columnIndex from 0 to 255.
     */
    private static final int CHUNK_COLUMNS = 16 * 16;
    /**
     * Holds the coverage for the chunk this thread is working on. It is replaced when the chunk,
     * the building info or the ground Y changes, and it is removed at the end of
     * suppressDeepStreetFillIfOwned.
     */
    private static final ThreadLocal<CapCoverage> CAP_COVERAGE = new ThreadLocal<>();

    private DtcNativeThinCap() { }

    /** Returns the source Y copied onto city ground for one column, or null when the column is not capped. */
    public static Integer capIfOwned(
            LostCityTerrainFeature feature, BuildingInfo info, int localX, int localZ, int cityGroundY) {
        if (!ownsCurrentNativeChunk(feature, info)) return null;
        ChunkDriver driver = feature.getDriver();
        ChunkAccess chunk = driver.getPrimer();
        CapCoverage coverage = CAP_COVERAGE.get();
        // If any of the three keys differs, for example when a new chunk starts, fresh coverage is
        // made and the old capped bits are dropped.
        if (coverage == null || !coverage.matches(chunk, info, cityGroundY)) {
            coverage = new CapCoverage(chunk, info, cityGroundY);
            CAP_COVERAGE.set(coverage);
        }
        // The heightmap value is used as the first free Y above the column's floor.
        int floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
        // Example with a minimum of -64 and ground at 70: a floor of 64 needs a cap and has source
        // Y 63. A floor of 71 is above ground, so nothing is capped. A floor of -64 means the
        // column is empty.
        if (!needsCap(floor, cityGroundY, chunk.getMinBuildHeight())) return null;
        int sourceY = sourceBlockY(floor, chunk.getMinBuildHeight());
        BlockState source = driver.getBlock(localX, sourceY, localZ);
        BlockPos floorPos = new BlockPos((chunk.getPos().x << 4) + localX, sourceY, (chunk.getPos().z << 4) + localZ);
        // Only a full solid block is copied: not air, fluid, a block entity, bedrock, leaves or a
        // log, and its collision shape must be a full cube.
        boolean fullFloor = !source.isAir()
            && source.getFluidState().isEmpty()
            && !source.hasBlockEntity()
            && !source.is(Blocks.BEDROCK)
            && !source.is(BlockTags.LEAVES)
            && !source.is(BlockTags.LOGS)
            && Block.isShapeFullBlock(source.getCollisionShape(EmptyBlockGetter.INSTANCE, floorPos));
        if (!fullFloor) return null;
        // Only the block at city ground is written; the blocks between sourceY and ground are left
        // as they are.
        driver.current(localX, cityGroundY, localZ).block(source);
        // Recording the column here makes the later support fill skip it.
        coverage.capped.set(columnIndex(localX, localZ));
        return sourceY;
    }

    /**
     * Places stone just below city ground in every uncapped column that lacks full support there, but only
     * when all such positions are replaceable. Always clears this thread's cap coverage.
     */
    public static boolean suppressDeepStreetFillIfOwned(LostCityTerrainFeature feature, BuildingInfo info) {
        try {
            if (!ownsCurrentNativeChunk(feature, info)) return false;
            ChunkDriver driver = feature.getDriver();
            ChunkAccess chunk = driver.getPrimer();
            int groundY = info.getCityGroundLevel();
            // The support row sits one block below ground, so it must be at or above the chunk's
            // minimum build height.
            if (groundY - 1 < chunk.getMinBuildHeight()) return false;
            CapCoverage coverage = CAP_COVERAGE.get();
            // When the coverage is missing or stale, every column is treated as uncapped.
            BitSet cappedColumns = coverage != null && coverage.matches(chunk, info, groundY)
                ? coverage.capped : new BitSet(CHUNK_COLUMNS);
            // A column counts as supported when the block below ground is solid and non-fluid with
            // a full collision shape. Only the columns without such support are collected.
            BitSet hardSupport = missingSupportColumns(cappedColumns, column -> {
                int localX = column >> 4;
                int localZ = column & 15;
                BlockState supportState = driver.getBlock(localX, groundY - 1, localZ);
                BlockPos supportPos = new BlockPos((chunk.getPos().x << 4) + localX, groundY - 1,
                    (chunk.getPos().z << 4) + localZ);
                return !supportState.isAir() && supportState.getFluidState().isEmpty()
                    && Block.isShapeFullBlock(supportState.getCollisionShape(EmptyBlockGetter.INSTANCE, supportPos));
            });
            // The fill is all or nothing. If any target holds a block entity or bedrock, nothing
            // is written and the method returns false.
            if (!allSupportsReplaceable(hardSupport, column -> {
                BlockState supportState = driver.getBlock(column >> 4, groundY - 1, column & 15);
                return !supportState.hasBlockEntity() && !supportState.is(Blocks.BEDROCK);
            })) return false;
            BlockState stone = Blocks.STONE.defaultBlockState();
            for (int column = hardSupport.nextSetBit(0); column >= 0; column = hardSupport.nextSetBit(column + 1)) {
                driver.current(column >> 4, groundY - 1, column & 15).block(stone);
            }
            return true;
        } finally {
            // Runs on every exit, including early returns and exceptions, so the next chunk on
            // this thread starts with no coverage.
            CAP_COVERAGE.remove();
        }
    }

    /**
     * Returns the columns that are neither capped nor already hard-supported. It tests the
     * predicate only for uncapped columns.
     */
    static BitSet missingSupportColumns(BitSet cappedColumns, IntPredicate hasExistingHardSupport) {
        BitSet missing = new BitSet(CHUNK_COLUMNS);
        for (int column = 0; column < CHUNK_COLUMNS; column++) {
            if (!cappedColumns.get(column) && !hasExistingHardSupport.test(column)) missing.set(column);
        }
        return missing;
    }

    /**
     * An empty set returns true, so the caller writes nothing and still reports success.
     */
    static boolean allSupportsReplaceable(BitSet missingSupport, IntPredicate supportReplaceable) {
        for (int column = missingSupport.nextSetBit(0); column >= 0; column = missingSupport.nextSetBit(column + 1)) {
            if (!supportReplaceable.test(column)) return false;
        }
        return true;
    }

    private static int columnIndex(int localX, int localZ) {
        // For example, localX 3 and localZ 5 give (3 << 4) | 5 = 53. Callers decode with column >>
        // 4 and column & 15.
        return (localX << 4) | localZ;
    }

    /**
     * Weak references let a finished chunk be collected. A cleared reference returns null, which
     * can never match the non-null chunk passed to matches.
     */
    private static final class CapCoverage {
        private final WeakReference<ChunkAccess> chunk;
        private final WeakReference<BuildingInfo> info;
        private final int groundY;
        private final BitSet capped = new BitSet(CHUNK_COLUMNS);

        private CapCoverage(ChunkAccess chunk, BuildingInfo info, int groundY) {
            this.chunk = new WeakReference<>(chunk);
            this.info = new WeakReference<>(info);
            this.groundY = groundY;
        }

        private boolean matches(ChunkAccess chunk, BuildingInfo info, int groundY) {
            // The chunk and info are compared by identity, not equality.
            return this.chunk.get() == chunk && this.info.get() == info && this.groundY == groundY;
        }
    }

    /**
     * Accepts a chunk only when all of these hold: native materialization is active; the driver's
     * region, the provider's world and the active world are the same overworld region; the info's
     * coordinates equal the primer chunk's; the surface binding has a capital tile there whose
     * ground Y equals the info's; and the decision materializes a capital.
     */
    private static boolean ownsCurrentNativeChunk(LostCityTerrainFeature feature, BuildingInfo info) {
        if (!DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive()) return false;
        ChunkDriver driver = feature.getDriver();
        if (!(driver.getRegion() instanceof WorldGenRegion region)
                || driver.getPrimer() == null || feature.provider.getWorld() != region
                || DtcConfiguredFeatureWriteScopeCore.activeWorld() != region
                || !Level.OVERWORLD.equals(region.getLevel().dimension())) return false;
        ChunkAccess chunk = driver.getPrimer();
        int cx = chunk.getPos().x, cz = chunk.getPos().z;
        if (info.coord.chunkX() != cx || info.coord.chunkZ() != cz) return false;
        MinecraftServer server = region.getLevel().getServer();
        CitySurfaceRuntime.Binding surface = CitySurfaceRuntime.INSTANCE.binding(server).orElse(null);
        if (surface == null || !surface.hasCapitalTile(cx, cz)
                || info.getCityGroundLevel() != surface.groundYFor(cx, cz)) return false;
        NaturalCityChunkDecisionSource decisions = NaturalCityMaterializationSessions.INSTANCE.decisions(server).orElse(null);
        if (decisions == null) return false;
        NaturalCityChunkDecision decision = decisions.decisionFor(cx, cz);
        // orElseThrow throws if a MATERIALIZE decision has no identity or no materialization.
        return decision.action() == NaturalCityChunkDecision.Action.MATERIALIZE
            && decision.identity().orElseThrow().kind() == MaterializedCityIdentity.Kind.CAPITAL
            && supportsThinCap(decision.materialization().orElseThrow());
    }

    static boolean needsCap(int firstFreeY, int cityGroundY, int minimumY) {
        return firstFreeY > minimumY && firstFreeY <= cityGroundY;
    }

    static int sourceBlockY(int firstFreeY, int minimumY) {
        // A column whose first free Y is at the minimum has no block below it to copy, so this
        // throws instead of returning a Y below the world.
        if (firstFreeY <= minimumY) throw new IllegalArgumentException("Column has no source surface block");
        return firstFreeY - 1;
    }

    static boolean supportsThinCap(NaturalCityChunkDecision.Materialization materialization) {
        // Thin caps are allowed only for materializations that do not use a building part.
        return !materialization.usesBuildingPart();
    }
}
