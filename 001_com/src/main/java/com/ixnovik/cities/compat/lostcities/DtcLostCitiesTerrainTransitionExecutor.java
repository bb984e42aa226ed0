/*
 * Runs the Lost Cities terrain correction for the center chunk of one generation region, then
 * flattens that chunk onto a capital city's ground datum. executeIfActive acts only inside a
 * terrain-transition frame. execute checks authority, dimension, seed, profile and vertical range,
 * opens a generation context, and binds the shared chunk driver to the center chunk. While bound,
 * it runs the native shape correction, cuts natural peaks above the datum when a capital owns the
 * chunk, calls the raise for each column, retries water-based peaks and repaints exposed ground.
 * It then flushes the driver and rebuilds the heightmaps. Mineshaft piece boxes from the chunk's
 * structure starts and references limit where writes may go, and runtime or linkage failures after
 * the input checks go to the native failure latch.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityLandUse;
import com.ixnovik.cities.city.surface.CitySurfaceGeometry;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.IntFunction;

import mcjty.lostcities.setup.Config;
import mcjty.lostcities.varia.ChunkCoord;
import mcjty.lostcities.varia.Tools;
import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.ChunkHeightmap;
import mcjty.lostcities.worldgen.GenerationContext;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;
import mcjty.lostcities.worldgen.LostTags;
import mcjty.lostcities.worldgen.lost.BuildingInfo;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.structures.MineshaftStructure;

import org.slf4j.Logger;

/**
 * Transition-root-only adapter around the Lost Cities terrain corrector.
 *
 * <p>The generation context scope stays open across the whole mutation pass, and
 * the driver is bound to the exact center chunk of the generation region until
 * the buffered writes are flushed.</p>
 */
public final class DtcLostCitiesTerrainTransitionExecutor {
    /**
     * Used for trace output gated by the dtc.cities.traceFlatRim and dtc.cities.traceFlatHeightmap
     * system properties, and for the pre-write rejection warning, which is logged without any
     * gate.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Side of the root chunk in columns; loops index a column as (localZ << 4) | localX, so a mask
     * holds ROOT_SIDE * ROOT_SIDE = 256 entries.
     */
    static final int ROOT_SIDE = 16;
    /**
     * One native raise call per column of a 16 by 16 root, 256 in all.
     */
    static final int MAX_DATUM_RAISE_CALLS = ROOT_SIDE * ROOT_SIDE;
    /**
     * Upper half of the repaint window around the ground datum in recolorSelectedInteriorGround.
     */
    static final int MAX_GROUND_SCAN_ABOVE = 4;
    /**
     * Lower half of the repaint window; this value plus 2 also gives the six-block margin below
     * the datum that the mine-piece checks add to a cut range.
     */
    static final int MAX_GROUND_SCAN_BELOW = 4;
    /**
     * Longest column, counted from the first free Y up to its highest non-air cell, that may still
     * be cut down; taller columns are left alone.
     */
    static final int MAX_NATURAL_PEAK_CUT = 128;

    private DtcLostCitiesTerrainTransitionExecutor() {}

    /** Returns {@code false} when no terrain-transition frame is active. */
    public static boolean executeIfActive(LostCityTerrainFeature feature, WorldGenRegion region,
            ChunkAccess suppliedCenterChunk) {
        // Outside a terrain-transition frame the caller keeps its own handling. Inside one the
        // call is claimed and true is returned even when execute declined to write, because
        // execute's result is not passed on.
        if (!DtcConfiguredFeatureWriteScopeCore.terrainTransitionFrameActive()) {
            return false;
        }
        execute(feature, region, suppliedCenterChunk);
        return true;
    }

    static boolean execute(LostCityTerrainFeature feature, WorldGenRegion region,
            ChunkAccess suppliedCenterChunk) {
        // A null input throws NullPointerException here, before the try block, so it is not routed
        // through the failure latch.
        final var fixedFeature = Objects.requireNonNull(feature, "native Lost Cities feature");
        final var exactRegion = Objects.requireNonNull(region, "exact generation region");
        final var centerChunk = Objects.requireNonNull(suppliedCenterChunk,
                "already supplied center chunk");
        // Read before the try so that the catch block can hand failures to the latch for this
        // server.
        final var server = exactRegion.getLevel().getServer();
        final int chunkX = centerChunk.getPos().x;
        final int chunkZ = centerChunk.getPos().z;

        // Every guard below throws IllegalStateException through require, and the catch turns that
        // into a latch failure; none of them returns false.
        try {
            // Authority must cover this exact region and chunk, not merely any active frame.
            require(DtcConfiguredFeatureWriteScopeCore.terrainTransitionActive(exactRegion, chunkX, chunkZ),
                    "Terrain correction has no exact transition-only root authority");
            require(NativeLostCitiesFailureState.INSTANCE.isArmed(server),
                    "Terrain correction has no armed native failure latch");
            require(Level.OVERWORLD.equals(exactRegion.getLevel().dimension())
                            && Level.OVERWORLD.equals(fixedFeature.provider.getType())
                            && Level.OVERWORLD.equals(fixedFeature.provider.dimension()),
                    "Terrain correction escaped the Overworld");
            // The driver is later bound to centerChunk, so it must be the region's own center and
            // not one of the neighbor chunks the region also exposes.
            require(exactRegion.getCenter().equals(centerChunk.getPos()),
                    "Terrain correction cannot target a neighbor chunk");
            // Reference comparisons ensure that the provider, profile and feature are the same
            // objects that will drive the native pass; editor mode is refused.
            require(fixedFeature.provider.getSeed() == exactRegion.getSeed()
                            && fixedFeature.provider.getProfile() == fixedFeature.profile
                            && fixedFeature.provider.getFeature() == fixedFeature
                            && !fixedFeature.profile.EDITMODE,
                    "Terrain correction has a foreign seed, profile, feature, or editor mode");
            // Chunk and region must share min build height and height. The last clause recomputes
            // the top as min plus height minus one with exact arithmetic, so an overflow throws
            // ArithmeticException and fails through the latch.
            require(centerChunk.getMinBuildHeight() == exactRegion.getMinBuildHeight()
                            && centerChunk.getHeight() == exactRegion.getHeight()
                            && (exactRegion.getMaxBuildHeight() - 1) == Math.subtractExact(
                                    Math.addExact(exactRegion.getMinBuildHeight(), exactRegion.getHeight()), 1),
                    "Terrain correction has a foreign vertical domain");

            // The context stays open until every write below has been flushed. Try-with-resources
            // also closes it on the early false returns.
            try (var generation = GenerationContext.open(exactRegion, fixedFeature.provider.getSeed(),
                    fixedFeature.provider.getType(), chunkX, chunkZ)) {
                // The provider's world must be this very region, because the heightmap and
                // building lookups below go through provider.getWorld().
                require(fixedFeature.provider.getWorld() == exactRegion,
                        "Terrain correction provider differs from its generation region");
                final var driver = fixedFeature.getDriver();
                // The driver is shared state: its previous region and primer are saved here and
                // restored in the finally block on success, early return and exception alike.
                final LevelAccessor previousRegion = driver.getRegion();
                final ChunkAccess previousChunk = driver.getPrimer();
                driver.setPrimer(exactRegion, centerChunk);
                try {
                    // Confirms that setPrimer took the exact region and chunk before anything
                    // reads or writes through the driver.
                    require(driver.getRegion() == exactRegion && driver.getPrimer() == centerChunk,
                            "Terrain correction driver rejected its exact center primer");
                    final ChunkCoord coordinate = new ChunkCoord(fixedFeature.provider.getType(),
                            chunkX, chunkZ);
                    final ChunkHeightmap heightmap = fixedFeature.getHeightmap(coordinate,
                            fixedFeature.provider.getWorld());
                    final BuildingInfo info = BuildingInfo.getBuildingInfo(coordinate,
                            fixedFeature.provider);
                    // Building info must describe this coordinate and this provider object, or the
                    // pass fails.
                    require(info.coord.equals(coordinate) && info.provider == fixedFeature.provider,
                            "Terrain correction metadata belongs to another chunk or provider");

                    final boolean directStructureAvoidance = info.hasDirectStructureAvoidance();
                    // Admits the chunk only when direct structure avoidance is absent or
                    // AVOID_FLATTENING is off, and the profile is the default or void-spheres one.
                    // For example, a chunk with direct structure avoidance under AVOID_FLATTENING
                    // true is declined.
                    final boolean nativeGate = (!directStructureAvoidance
                                    || !Config.AVOID_FLATTENING.get())
                            && (fixedFeature.profile.isDefault()
                            || fixedFeature.profile.isVoidSpheres());
                    final boolean rimTrace = Boolean.getBoolean("dtc.cities.traceFlatRim");
                    if (rimTrace) {
                        LOGGER.info("DTC_RIM_NATIVE_GATE chunk={},{} admitted={} profileDefault={} voidSpheres={} directStructureAvoidance={} avoidFlattening={} nativeGroundY={} policyGroundY={}",
                                chunkX, chunkZ, nativeGate, fixedFeature.profile.isDefault(),
                                fixedFeature.profile.isVoidSpheres(), directStructureAvoidance,
                                Config.AVOID_FLATTENING.get(), info.groundLevel,
                                CitySurfaceRuntime.INSTANCE.binding(server)
                                        .map(binding -> binding.policy().groundY()).orElse(null));
                    }
                    // Declining returns false with nothing written; the finally block still
                    // rebinds the driver and the context still closes.
                    if (!nativeGate) {
                        return false;
                    }

                    // Authority is checked again after the gate and the trace work, right before
                    // the first write.
                    require(DtcConfiguredFeatureWriteScopeCore.terrainTransitionActive(
                                    exactRegion, chunkX, chunkZ),
                            "Terrain-transition authority was revoked before native correction");
                    // The feature itself must implement the native access interface; the cast
                    // below is how the native helpers are reached.
                    require(feature instanceof DtcNativeTerrainTransitionAccess,
                            "Pinned native terrain-transition invoker is absent");
                    final var nativeAccess = (DtcNativeTerrainTransitionAccess) feature;
                    // Without a surface binding there is no layout and no owner, so only the
                    // native correction and the raise at the native ground level run.
                    final var surface = CitySurfaceRuntime.INSTANCE.binding(server)
                            .orElse(null);
                    // Resolve the owning capital and target datum before any native write.
                    final var layout = surface == null ? null : surface.requireCapitalLayout();
                    // An owner is chosen only when exactly one capital covers this chunk with
                    // EMPTY land use. It is kept only if the native ground level equals the policy
                    // ground Y.
                    final var selected = layout == null ? null
                            : internalEmptyOwner(layout, chunkX, chunkZ);
                    final var owner = selected != null
                            && matchesReservedNativeGroundLevel(info.groundLevel,
                                    surface.policy().groundY()) ? selected : null;
                    // With an owner, planner revision 15 or later targets the city's ground Y and
                    // earlier revisions keep the native level; without an owner the native level
                    // is used. For example, native 64 and city 70 give 64 at revision 14 and 70 at
                    // revision 15.
                    final int targetGroundY = owner != null
                            ? reservedEmptyRootTargetGroundLevel(layout.plannerRevision(),
                                    owner.cityGroundY(), info.groundLevel)
                            : info.groundLevel;
                    if (rimTrace) {
                        LOGGER.info("DTC_RIM_OWNER chunk={},{} selectedCity={} ownerCity={} nativeGroundY={} targetGroundY={} plannerRevision={}",
                                chunkX, chunkZ,
                                selected == null ? "none" : selected.id(),
                                owner == null ? "none" : owner.id(),
                                info.groundLevel, targetGroundY,
                                layout == null ? -1 : layout.plannerRevision());
                    }
                    // Null means some structure start or reference in reach is not a valid
                    // mineshaft; an empty list means no mine pieces concern this chunk.
                    final var minePieces = referencedMinePieces(exactRegion, centerChunk);
                    // Writes are refused when the chunk already holds block entities, when a
                    // structure is unknown, or when any column's estimated native or datum write
                    // range reaches a widened mine piece. A rejection returns before any write
                    // made by this method.
                    if (!centerChunk.getBlockEntitiesPos().isEmpty() || minePieces == null
                            || !minePieces.isEmpty() && !mineClearOfNativePipeline(nativeAccess, driver,
                                    coordinate, info, heightmap.getHeight(), exactRegion.getMinBuildHeight(),
                                    exactRegion.getMaxBuildHeight(), targetGroundY, minePieces)) {
                        // The reason text follows the same order as the conditions above.
                        LOGGER.warn("DTC_RIM_PREWRITE_REJECT chunk={},{} city={} reason={} starts={} references={}",
                                chunkX, chunkZ, owner == null ? "none" : owner.id(),
                                !centerChunk.getBlockEntitiesPos().isEmpty() ? "block_entities"
                                        : minePieces == null ? "unknown_structure"
                                                : "piece_intervention_overlap",
                                centerChunk.getAllStarts().keySet(),
                                centerChunk.getAllReferences().keySet());
                        return false;
                    }

                    // Native shape correction runs first through the bound driver; the cut and
                    // raise steps below read its result through the same driver.
                    nativeAccess.dtcCities$correctTerrainShape(fixedFeature.provider.getWorld(),
                            coordinate, heightmap);
                    // Allocated only when there is an owner; the first cut pass marks the columns
                    // whose base at the datum is water.
                    final boolean[] deferredWaterBasePeaks = owner == null ? null : new boolean[ROOT_SIDE * ROOT_SIDE];
                    // minePieces is non-null here, since a null list returned earlier. The
                    // revision 15 flag widens what counts as natural ground and adds soft
                    // vegetation.
                    if (owner != null) {
                        // Cut natural peaks above the city datum before the root is raised;
                        // columns standing on water are remembered for a second pass.
                        final int cut = cutRootNaturalPeaksToCityDatum(nativeAccess, driver, centerChunk,
                                minePieces, targetGroundY, layout.plannerRevision() >= 15, null, deferredWaterBasePeaks);
                        if (rimTrace) {
                            LOGGER.info("DTC_RIM_CUT chunk={},{} city={} targetGroundY={} columns={}",
                                    chunkX, chunkZ, owner.id(), targetGroundY, cut);
                        }
                    }
                    // Each column gets a raise call, with or without an owner. drowned is set when
                    // the native water level lies above the target, for example water level 63
                    // with target 60.
                    final int raised = raiseRootToCityDatum(nativeAccess, targetGroundY,
                            info.waterLevel > targetGroundY);
                    if (rimTrace) {
                        LOGGER.info("DTC_RIM_RAISE chunk={},{} ownerCity={} targetGroundY={} columns={}",
                                chunkX, chunkZ, owner == null ? "none" : owner.id(),
                                targetGroundY, raised);
                    }
                    // The second pass uses the collected mask as its candidate filter and passes
                    // no deferral mask, so a column still standing on water after the raise is
                    // skipped without being queued again.
                    if (owner != null && hasDeferredWaterBasePeak(deferredWaterBasePeaks)) {
                        // After the raise, retry only the columns whose base was water.
                        final int deferredCut = cutRootNaturalPeaksToCityDatum(nativeAccess, driver,
                                centerChunk, minePieces, targetGroundY, layout.plannerRevision() >= 15, deferredWaterBasePeaks, null);
                        if (rimTrace) {
                            LOGGER.info("DTC_RIM_DEFERRED_WATER_CUT chunk={},{} city={} targetGroundY={} columns={}",
                                    chunkX, chunkZ, owner.id(), targetGroundY, deferredCut);
                        }
                    }
                    // Repainting comes after both cut passes and the raise have settled the datum.
                    if (owner != null) {
                        recolorSelectedInteriorGround(driver, centerChunk, surface, owner, targetGroundY);
                    }

                    // Authority and driver binding are confirmed once more, because the flush
                    // commits all buffered writes to the chunk.
                    require(DtcConfiguredFeatureWriteScopeCore.terrainTransitionActive(
                                    exactRegion, chunkX, chunkZ)
                                    && driver.getRegion() == exactRegion
                                    && driver.getPrimer() == centerChunk,
                            "Terrain-transition authority or driver changed before native flush");
                    // Flushes the buffered writes into the center chunk while the driver is still
                    // bound to it.
                    driver.actuallyGenerate(centerChunk);
                    // Rebuilds all 256 columns of the four heightmaps after the flush; the
                    // returned count of block reads only feeds the trace line.
                    final int blockReads = DtcNativeHeightmapClosure.prepareAllColumns(chunkX, chunkZ)
                            .finish(centerChunk);
                    if (Boolean.getBoolean("dtc.cities.traceFlatHeightmap")) {
                        LOGGER.info("DTC_FLAT_HEIGHTMAP_CLOSED chunk={},{} path=reserved_transition columns=256 maps=4 block_reads={}",
                                chunkX, chunkZ, blockReads);
                    }
                    return true;
                } finally {
                    // Restores the saved region and primer on every exit path, so other users of
                    // the shared driver find it as it was.
                    driver.setPrimer(previousRegion, previousChunk);
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            // Runtime and linkage failures alike go through the latch; fail builds the throwable
            // that is rethrown, with the chunk coordinates in its message.
            throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Native capital terrain transition failed at " + chunkX + "," + chunkZ, failure);
        }
    }

    /** Raises every center column to the datum; returns the number of columns the native helper moved. */
    static int raiseRootToCityDatum(DtcNativeTerrainTransitionAccess nativeAccess,
            int surfaceY, boolean drowned) {
        Objects.requireNonNull(nativeAccess, "native terrain-transition access");
        int raised = 0;
        for (int localZ = 0; localZ < ROOT_SIDE; localZ++) {
            for (int localX = 0; localX < ROOT_SIDE; localX++) {
                // A return of Short.MIN_VALUE is counted as no move; any other value counts the
                // column as raised.
                if (nativeAccess.dtcCities$moveTerrainUp(localX, localZ, surfaceY, drowned)
                        != Short.MIN_VALUE) {
                    raised++;
                }
            }
        }
        return raised;
    }

    /** Cuts safe natural peaks above the datum in each root column; returns the number of columns cut. */
    static int cutRootNaturalPeaksToCityDatum(DtcNativeTerrainTransitionAccess nativeAccess,
            ChunkDriver driver, ChunkAccess chunk, List<BoundingBox> minePieces,
            int surfaceY, boolean expandedRev15Natural, boolean[] candidateMask,
            boolean[] deferredWaterBasePeaks) {
        Objects.requireNonNull(nativeAccess, "native terrain-transition access");
        Objects.requireNonNull(driver, "exact center driver");
        Objects.requireNonNull(chunk, "exact center chunk");
        Objects.requireNonNull(minePieces, "pre-certified mine pieces");
        // Either mask, when given, must hold exactly one entry per root column.
        if (candidateMask != null && candidateMask.length != ROOT_SIDE * ROOT_SIDE
                || deferredWaterBasePeaks != null && deferredWaterBasePeaks.length != ROOT_SIDE * ROOT_SIDE) {
            throw new IllegalArgumentException("Root-local peak masks must cover 256 columns");
        }
        // A chunk with block entities is never cut, matching the pre-write rejection in execute.
        if (!chunk.getBlockEntitiesPos().isEmpty()) {
            if (Boolean.getBoolean("dtc.cities.traceFlatRim")) {
                LOGGER.info("DTC_RIM_CUT_GUARD chunk={},{} reason=block_entities count={}",
                        chunk.getPos().x, chunk.getPos().z, chunk.getBlockEntitiesPos().size());
            }
            return 0;
        }

        // The datum itself stays, and cutting starts one block above it; addExact throws instead
        // of wrapping. When the first free Y is at or above the build top there is nothing to cut.
        final int firstFreeY = Math.addExact(surfaceY, 1);
        final int maximum = chunk.getMaxBuildHeight();
        if (firstFreeY >= maximum) {
            return 0;
        }
        // The driver cursor is saved here and restored in finally, because current(...)
        // repositions it.
        final int previousX = driver.getX();
        final int previousY = driver.getY();
        final int previousZ = driver.getZ();
        int cut = 0;
        final boolean rimTrace = Boolean.getBoolean("dtc.cities.traceFlatRim");
        try {
            for (int localZ = 0; localZ < ROOT_SIDE; localZ++) {
                for (int localX = 0; localX < ROOT_SIDE; localX++) {
                    // Same layout as the masks, z * 16 + x; local (3, 2) is index 35.
                    final int columnIndex = (localZ << 4) | localX;
                    if (candidateMask != null && !candidateMask[columnIndex]) {
                        continue;
                    }
                    final int x = localX;
                    final int z = localZ;
                    final boolean boundaryColumn = x == 0 || x == 15 || z == 0 || z == 15;
                    // One-element arrays let the lambda record trace details for boundary columns.
                    final BlockState[] unsafe = new BlockState[1];
                    final int[] unsafeY = new int[] { -1 };
                    final int[] highestNonAirY = new int[] { -1 };
                    // Classifies each cell from the top down. Air is AIR. Natural ground is
                    // NATURAL, and under revision 15 so are ores, deepslate and similar stones.
                    // Under revision 15, plain vegetation is SOFT. Anything else is UNSAFE and
                    // disqualifies the column.
                    final var peak = safeNaturalPeakColumn(firstFreeY, maximum, y -> {
                        BlockState state = driver.getBlock(x, y, z);
                        if (rimTrace && boundaryColumn && !state.isAir() && highestNonAirY[0] < 0) {
                            highestNonAirY[0] = y;
                        }
                        // Keeps the topmost block that makes the column unsafe, for trace output
                        // only.
                        if (rimTrace && boundaryColumn && unsafe[0] == null && !state.isAir()
                                && !naturalGround(state)
                                && (!expandedRev15Natural || !additionalRev15NaturalGround(state))
                                && (!expandedRev15Natural || !benignRev15Vegetation(state))) {
                            unsafe[0] = state;
                            unsafeY[0] = y;
                        }
                        return state.isAir() ? PeakCell.AIR : !naturalGround(state)
                                && (!expandedRev15Natural || !additionalRev15NaturalGround(state))
                                ? expandedRev15Natural && benignRev15Vegetation(state)
                                    ? PeakCell.SOFT : PeakCell.UNSAFE
                                : PeakCell.NATURAL;
                    });
                    // A top below firstFreeY means the column was rejected, was all air or held
                    // only soft cells.
                    int top = peak.groundTopY();
                    if (top < firstFreeY) {
                        if (rimTrace && boundaryColumn && highestNonAirY[0] >= firstFreeY) {
                            LOGGER.info("DTC_RIM_PEAK_SKIP chunk={},{} local={},{} reason={} firstFreeY={} highestNonAirY={} unsafeY={} unsafeBlock={}",
                                    chunk.getPos().x, chunk.getPos().z, x, z,
                                    unsafe[0] == null ? "cut_bound_or_no_natural" : "unsafe_block",
                                    firstFreeY, highestNonAirY[0], unsafeY[0],
                                    unsafe[0] == null ? "none" : unsafe[0].getBlock());
                        }
                        continue;
                    }
                    // The base at the datum must be air or natural ground. Anything else skips the
                    // column, and a water base is queued for the pass after the raise when a
                    // deferral mask was given.
                    final BlockState base = driver.getBlock(x, surfaceY, z);
                    if (base.isAir() || naturalGround(base)
                            || expandedRev15Natural && additionalRev15NaturalGround(base)) {
                    } else {
                        if (deferredWaterBasePeaks != null && isDeferredWaterBasePeak(base)) {
                            deferredWaterBasePeaks[columnIndex] = true;
                        }
                        if (rimTrace && boundaryColumn) {
                            LOGGER.info("DTC_RIM_PEAK_SKIP chunk={},{} local={},{} reason=unsafe_base baseY={} baseBlock={} peakY={}",
                                    chunk.getPos().x, chunk.getPos().z, x, z, surfaceY, base.getBlock(), top);
                        }
                        continue;
                    }
                    // The complete cut range must stay outside every mine piece's widened envelope.
                    final int worldX = (chunk.getPos().x << 4) + x;
                    // The mine check covers the column from six below the datum up to its highest
                    // observed cell, soft cells included.
                    final int worldZ = (chunk.getPos().z << 4) + z;
                    if (minePieces.isEmpty() || mineClearOfCut(minePieces, worldX, worldZ,
                            surfaceY - MAX_GROUND_SCAN_BELOW - 2, peak.highestObservedY())) {
                        // Under revision 15, vegetation in the cut range is cleared to air before
                        // the column is lowered.
                        if (expandedRev15Natural) {
                            for (int y = firstFreeY; y <= peak.highestObservedY(); y++) {
                                final BlockState state = driver.getBlock(x, y, z);
                                if (benignRev15Vegetation(state)) {
                                    driver.current(x, y, z).block(Blocks.AIR.defaultBlockState());
                                }
                            }
                        }
                        // Handles a one-block peak: the cap is copied onto the datum and its old
                        // cell emptied. For example, with datum 64 and grass only at 65, the grass
                        // moves to 64 and 65 becomes air.
                        if (top == firstFreeY) {
                            final BlockState cap = driver.getBlock(x, top, z);
                            driver.current(x, surfaceY, z).block(cap);
                            driver.current(x, firstFreeY, z).block(Blocks.AIR.defaultBlockState());
                            cut++;
                            if (rimTrace && boundaryColumn) LOGGER.info("DTC_RIM_PEAK_CUT chunk={},{} local={},{} mode=single peakY={}", chunk.getPos().x, chunk.getPos().z, x, z, top);
                        } else {
                            // Taller peaks are moved down by the native helper.
                            final int moved = nativeAccess.dtcCities$moveTerrainDown(
                                    x, z, firstFreeY, maximum);
                            // The column was already checked as natural and clear of mines, so a
                            // no-move result is treated as a broken invariant and throws.
                            if (moved == Short.MIN_VALUE) {
                                throw new IllegalStateException(
                                        "Preflighted reserved natural peak was not moved down");
                            }
                            cut++;
                            if (rimTrace && boundaryColumn) LOGGER.info("DTC_RIM_PEAK_CUT chunk={},{} local={},{} mode=native peakY={}", chunk.getPos().x, chunk.getPos().z, x, z, top);
                        }
                    } else {
                        // The logged start, surfaceY - 6, is the same lower bound the mine check
                        // used.
                        if (rimTrace) LOGGER.info("DTC_RIM_PEAK_SKIP chunk={},{} local={},{} reason=mine_piece_intervention_overlap cutY={}..{}", chunk.getPos().x, chunk.getPos().z, x, z, surfaceY - 6, peak.highestObservedY());
                    }
                }
            }
        } finally {
            driver.current(previousX, previousY, previousZ);
        }
        return cut;
    }

    /**
     * True when any column was queued for the deferred pass; a null mask, as happens without an
     * owner, gives false.
     */
    static boolean hasDeferredWaterBasePeak(boolean[] mask) {
        if (mask == null) return false;
        for (boolean deferred : mask) if (deferred) return true;
        return false;
    }

    /**
     * Only a water block defers a column; other non-natural bases are skipped outright.
     */
    static boolean isDeferredWaterBasePeak(BlockState base) {
        return base.is(Blocks.WATER);
    }

    /** Returns the natural ground top of a column, or -1 when the column is unsafe or too tall. */
    static int safeNaturalPeakTop(int firstFreeY, int maximumExclusive,
            IntFunction<PeakCell> cellAtY) {
        // Same scan as safeNaturalPeakColumn, keeping only the ground top.
        return safeNaturalPeakColumn(firstFreeY, maximumExclusive, cellAtY).groundTopY();
    }

    /**
     * Scans from the build top down to firstFreeY and returns the highest NATURAL Y and the
     * highest non-air Y, or (-1, -1) when an UNSAFE cell appears or the span is too tall.
     */
    static PeakColumn safeNaturalPeakColumn(int firstFreeY, int maximumExclusive,
            IntFunction<PeakCell> cellAtY) {
        Objects.requireNonNull(cellAtY, "buffered center-column cells");
        int groundTop = -1;
        int observedTop = -1;
        // The scan does not stop at the ground top: an UNSAFE cell anywhere down to firstFreeY
        // still rejects the column.
        for (int y = maximumExclusive - 1; y >= firstFreeY; y--) {
            final PeakCell cell = Objects.requireNonNull(cellAtY.apply(y), "buffered cell");
            if (cell == PeakCell.AIR) continue;
            if (cell == PeakCell.UNSAFE) return new PeakColumn(-1, -1);
            if (observedTop < 0) {
                observedTop = y;
                // The span runs from firstFreeY to the highest non-air cell and is computed in
                // long. With firstFreeY 65, a top at 192 spans 128 and passes, while a top at 193
                // spans 129 and is rejected.
                if ((long) observedTop - firstFreeY + 1L > MAX_NATURAL_PEAK_CUT) {
                    return new PeakColumn(-1, -1);
                }
            }
            // The highest natural cell is the ground top; soft cells only extend the observed range.
            if (cell == PeakCell.NATURAL && groundTop < 0) groundTop = y;
        }
        // groundTop stays -1 when only SOFT cells were seen; both values stay -1 for an all-air
        // column.
        return new PeakColumn(groundTop, observedTop);
    }

    /**
     * SOFT is produced only by revision 15 classification; it neither rejects a column nor marks
     * its ground top.
     */
    enum PeakCell { AIR, NATURAL, SOFT, UNSAFE }
    /**
     * Either component is -1 when no such cell exists.
     */
    record PeakColumn(int groundTopY, int highestObservedY) {}

    /** Collects mineshaft piece boxes for {@code center}, or null when any start or reference is not a fully valid mineshaft. */
    static List<BoundingBox> referencedMinePieces(WorldGenRegion region, ChunkAccess center) {
        // Pieces from the chunk's own starts and from each referenced start go into one list; a
        // piece added twice only repeats an overlap check.
        final var pieces = new ArrayList<BoundingBox>();
        // A non-mineshaft start, or a mineshaft start that fails validation, makes the whole
        // result null.
        for (Map.Entry<Structure, StructureStart> entry : center.getAllStarts().entrySet()) {
            if (entry.getKey() instanceof MineshaftStructure
                    && addValidMinePieces(pieces, entry.getValue(), center.getPos())) {
                continue;
            }
            return null;
        }
        for (Map.Entry<Structure, LongSet> entry : center.getAllReferences().entrySet()) {
            if (!(entry.getKey() instanceof MineshaftStructure)) return null;
            for (var packedStart = entry.getValue().iterator(); packedStart.hasNext();) {
                final long packed = packedStart.next();
                final ChunkPos startPos = new ChunkPos(packed);
                // A reference must point within 8 chunks on each axis, compared in long, and to a
                // chunk the region holds. That chunk is fetched at STRUCTURE_STARTS with the load
                // flag false, and a null chunk or an invalid start gives null.
                if (Math.abs((long) startPos.x - center.getPos().x) > 8L
                        || Math.abs((long) startPos.z - center.getPos().z) > 8L
                        || !region.hasChunk(startPos.x, startPos.z)) {
                    return null;
                }
                final ChunkAccess startChunk = region.getChunk(startPos.x, startPos.z,
                        ChunkStatus.STRUCTURE_STARTS, false);
                if (startChunk == null || !addValidMinePieces(
                        pieces, startChunk.getStartForStructure(entry.getKey()), startPos)) {
                    return null;
                }
            }
        }
        return pieces;
    }

    private static boolean addValidMinePieces(List<BoundingBox> pieces, StructureStart start,
            ChunkPos expectedStart) {
        // A start is accepted only if it exists, is valid, sits at the expected chunk and has
        // pieces.
        if (start == null || !start.isValid() || !expectedStart.equals(start.getChunkPos())
                || start.getPieces().isEmpty()) {
            return false;
        }
        for (StructurePiece piece : start.getPieces()) {
            final BoundingBox box = piece.getBoundingBox();
            // A box with inverted bounds fails the whole start. Pieces already appended stay in
            // the list, but the caller then returns null and the list is dropped.
            if (box == null || box.minX() > box.maxX() || box.minY() > box.maxY()
                    || box.minZ() > box.maxZ()) {
                return false;
            }
            pieces.add(box);
        }
        return true;
    }

    /** Checks a cut range against each mine piece widened by 4 blocks sideways, 50 above and 21 below. */
    static boolean mineClearOfCut(List<BoundingBox> minePieces, int worldX, int worldZ,
            int cutMinY, int cutMaxY) {
        for (BoundingBox box : minePieces) {
            // Each box is widened by 4 sideways, 50 upward and 21 downward, compared in long so
            // bounds near the int limits cannot overflow. A box spanning Y 20 to 30 blocks a cut
            // from 40 to 100 inside the widened footprint, since 40 <= 80 and 100 >= -1.
            if (worldX >= box.minX() - 4L && worldX <= box.maxX() + 4L
                    && worldZ >= box.minZ() - 4L && worldZ <= box.maxZ() + 4L
                    && cutMinY <= box.maxY() + 50L && cutMaxY >= box.minY() - 21L) {
                return false;
            }
        }
        return true;
    }

    /** Checks the lowest write of one column, native or city, against the mine pieces. */
    static boolean mineClearOfNativeColumn(List<BoundingBox> pieces, int worldX, int worldZ,
            int minY, int maxExclusive, int cityGroundY, int firstSolidY,
            int nativeMaxTargetY, boolean nativeNoop, boolean nativeMinTargetSolid,
            boolean cityGroundSolidAfterNative) {
        // First, the range from six below the city ground to the build top must be clear.
        if (!mineClearOfCut(pieces, worldX, worldZ, cityGroundY - MAX_GROUND_SCAN_BELOW - 2,
                maxExclusive - 1)) {
            return false;
        }
        int lowestWriteY = Integer.MAX_VALUE;
        // When the native pass lowers terrain, its lowest write is six below the new top. When it
        // fills because the min target is not solid, it may write from minY. A city ground that is
        // not solid after the native pass also counts as a write from minY.
        if (!nativeNoop && firstSolidY > nativeMaxTargetY) {
            lowestWriteY = nativeMaxTargetY - MAX_GROUND_SCAN_BELOW - 2;
        } else if (!nativeNoop && !nativeMinTargetSolid) {
            lowestWriteY = minY;
        }
        if (!cityGroundSolidAfterNative) lowestWriteY = minY;
        // When neither a native nor a city fill write is expected, only the first check applies.
        return lowestWriteY == Integer.MAX_VALUE || mineClearOfCut(pieces, worldX, worldZ, lowestWriteY, maxExclusive - 1);
    }

    /** Estimates the native terrain writes from the buffered columns and checks them against the mine pieces. */
    private static boolean mineClearOfNativePipeline(DtcNativeTerrainTransitionAccess nativeAccess,
            ChunkDriver driver, ChunkCoord coordinate, BuildingInfo info, int nativeHeightmapY,
            int minY, int maxExclusive, int cityGroundY, List<BoundingBox> pieces) {
        // Desired height ranges at four corners: this chunk as NW, the +X neighbor as NE, the +Z
        // neighbor as SW and the diagonal as SE.
        final var nw = info.getDesiredMaxHeightL2(); final var ne = info.getXmax().getDesiredMaxHeightL2();
        final var sw = info.getZmax().getDesiredMaxHeightL2(); final var se = info.getXmax().getZmax().getDesiredMaxHeightL2();
        // The native pass is treated as a no-op when all eight corner bounds are at or above the
        // build top.
        final boolean nativeNoop = nw.min >= maxExclusive && ne.min >= maxExclusive && sw.min >= maxExclusive && se.min >= maxExclusive
                && nw.max >= maxExclusive && ne.max >= maxExclusive && sw.max >= maxExclusive && se.max >= maxExclusive;
        // A corner bound at or above the build top is replaced by the native heightmap Y plus 90
        // for a max, minus 90 for a min.
        final float maxNW = nw.max >= maxExclusive ? nativeHeightmapY + 90 : nw.max;
        final float maxNE = ne.max >= maxExclusive ? nativeHeightmapY + 90 : ne.max;
        final float maxSW = sw.max >= maxExclusive ? nativeHeightmapY + 90 : sw.max;
        final float maxSE = se.max >= maxExclusive ? nativeHeightmapY + 90 : se.max;
        final float minNW = nw.min >= maxExclusive ? nativeHeightmapY - 90 : nw.min;
        final float minNE = ne.min >= maxExclusive ? nativeHeightmapY - 90 : ne.min;
        final float minSW = sw.min >= maxExclusive ? nativeHeightmapY - 90 : sw.min;
        final float minSE = se.min >= maxExclusive ? nativeHeightmapY - 90 : se.min;
        final int chunkX = driver.getPrimer().getPos().x;
        final int chunkZ = driver.getPrimer().getPos().z;
        // Columns whose whole vertical range is clear of every widened piece need no estimate.
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
            final int worldX = (chunkX << 4) + x, worldZ = (chunkZ << 4) + z;
            if (mineClearOfCut(pieces, worldX, worldZ, minY, maxExclusive - 1)) {
                continue;
            }
            // Bilinear weights: x = 0 takes the NW and SW values fully, x = 15 the NE and SE
            // values, and z = 0 the north pair. At x = 5, wx is 10/15.
            final float wx = (15.0f - x) / 15.0f, wz = (15.0f - z) / 15.0f;
            final float maxNorth = maxNE + (maxNW - maxNE) * wx, maxSouth = maxSE + (maxSW - maxSE) * wx;
            final float minNorth = minNE + (minNW - minNE) * wx, minSouth = minSE + (minSW - minSE) * wx;
            final float max = maxSouth + (maxNorth - maxSouth) * wz;
            final float min = minSouth + (minNorth - minSouth) * wz;
            // The noise weight ramps from 0 at a span of 4 or less to 1 at 24 or more; a span of
            // 14 gives (14 - 4) / 20 = 0.5.
            final float noiseWeight = Math.min(1.0f, Math.max(0.0f, max - min - 4.0f) / 20.0f);
            final float noise = nativeAccess.dtcCities$terrainTransitionNoise(coordinate, x, z) * noiseWeight;
            // The max target is capped at the build top and the min target floored at minY.
            final int maxTargetY = (int) Math.min(maxExclusive, max + noise);
            final int minTargetY = Math.max(minY, (int) (min + noise));
            // A target or city ground within six blocks of the bottom, or at or above the top,
            // fails the whole chunk.
            if (maxTargetY < minY + 6 || minTargetY >= maxExclusive || cityGroundY < minY + 6 || cityGroundY >= maxExclusive) {
                return false;
            }
            // Highest native-solid block, or minY - 1 when there is none, which makes the column
            // fail below.
            int firstSolidY = minY - 1;
            for (int y = maxExclusive - 1; y >= minY; y--) if (nativeSolid(driver.getBlock(x, y, z))) { firstSolidY = y; break; }
            // down marks a column whose top lies above the max target, so the native pass will
            // lower it.
            final boolean down = !nativeNoop && firstSolidY > maxTargetY;
            final boolean nativeMinTargetSolid = nativeNoop || nativeSolid(driver.getBlock(x, minTargetY, z));
            final boolean cityGroundSolidAfterNative;
            // After lowering, a city ground at or above the new top is air, and one within six
            // below it reads from the copied layer. With first solid 100, max target 80 and city
            // ground 77, the source is 100 - (79 - 77) = 98.
            if (down && cityGroundY >= maxTargetY) {
                cityGroundSolidAfterNative = false;
            } else if (down && cityGroundY >= maxTargetY - 6) {
                final int copiedSourceY = firstSolidY - (maxTargetY - 1 - cityGroundY);
                cityGroundSolidAfterNative = nativeSolid(driver.getBlock(x, copiedSourceY, z));
            } else {
                cityGroundSolidAfterNative = nativeSolid(driver.getBlock(x, cityGroundY, z));
            }
            final boolean clear = firstSolidY >= minY && mineClearOfNativeColumn(pieces, worldX, worldZ,
                    minY, maxExclusive, cityGroundY, firstSolidY, maxTargetY, nativeNoop,
                    nativeMinTargetSolid, cityGroundSolidAfterNative);
            if (!clear) {
                if (Boolean.getBoolean("dtc.cities.traceFlatRim")) {
                    LOGGER.info("DTC_RIM_PREWRITE_COLUMN chunk={},{} block={},{} solidY={} nativeMaxY={} nativeMinY={} cityY={} minTargetSolid={} citySolidAfterNative={} nativeNoop={}",
                            chunkX, chunkZ, worldX, worldZ, firstSolidY, maxTargetY, minTargetY,
                            cityGroundY, nativeMinTargetSolid, cityGroundSolidAfterNative, nativeNoop);
                }
                return false;
            }
        }
        return true;
    }

    private static boolean nativeSolid(BlockState state) {
        // Air, water, lava, climbable blocks and foliage-tagged blocks do not count as solid in
        // the estimate.
        return !state.isAir() && !state.is(Blocks.WATER) && !state.is(Blocks.LAVA)
                && !state.is(BlockTags.CLIMBABLE) && !Tools.hasTag(state.getBlock(), LostTags.FOLIAGE_TAG);
    }

    /** The native ground level must equal the policy ground level for the root to be reserved. */
    static boolean matchesReservedNativeGroundLevel(int nativeGroundY, int policyGroundY) {
        // Exact equality; any offset between native and policy ground leaves the root unreserved.
        return nativeGroundY == policyGroundY;
    }

    /** From planner revision 15 on, reserved empty roots use the city ground instead of the native level. */
    static int reservedEmptyRootTargetGroundLevel(int plannerRevision, int cityGroundY,
            int nativeGroundY) {
        return plannerRevision >= 15 ? cityGroundY : nativeGroundY;
    }

    /** Returns the single capital whose shape covers this root with empty land use, or null otherwise. */
    static CapitalCity internalEmptyOwner(CapitalSettlementLayout layout, int rootChunkX,
            int rootChunkZ) {
        CapitalCity owner = null;
        for (CapitalCity capital : layout.capitals()) {
            // Offsets are taken in long so that a distant root cannot overflow before the range
            // check.
            final long x = (long) rootChunkX - capital.centerChunkX();
            final long z = (long) rootChunkZ - capital.centerChunkZ();
            // Root coordinates need not be near a city center. Do not narrow them into an
            // incorrect local coordinate; instead skip any capital whose signed local
            // shape cannot exist.
            if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE
                    || z < Integer.MIN_VALUE || z > Integer.MAX_VALUE
                    || !capital.shape().contains((int) x, (int) z)) {
                continue;
            }
            // A covering capital whose land use is not EMPTY, or a second covering capital, gives
            // no owner at all, even if an earlier capital qualified.
            if (capital.landUse(new CityChunk((int) x, (int) z)) != CityLandUse.EMPTY || owner != null) {
                return null;
            }
            owner = capital;
        }
        return owner;
    }

    /** Repaints the topmost exposed natural ground near {@code groundY} with the owner's regional ground. */
    static int recolorSelectedInteriorGround(ChunkDriver driver, ChunkAccess chunk,
            CitySurfaceRuntime.Binding surface, CapitalCity owner, int groundY) {
        // The window is the datum plus or minus four, clamped to the build range. Its top stays
        // three below the build top, so the read at high + 1 and a snow clear at y + 1 stay inside
        // the build height.
        final int low = Math.max(chunk.getMinBuildHeight(), groundY - MAX_GROUND_SCAN_BELOW);
        final int high = Math.min((chunk.getMaxBuildHeight() - 1) - 2, groundY + MAX_GROUND_SCAN_ABOVE);
        // A window clamped to nothing leaves the chunk unchanged.
        if (low > high) return 0;
        final int previousX = driver.getX(), previousY = driver.getY(), previousZ = driver.getZ();
        int changed = 0;
        try { for (int localX = 0; localX < 16; localX++) for (int localZ = 0; localZ < 16; localZ++) {
            // Each column scans downward, starting with the block just above the window as the
            // neighbor above.
            BlockState above = driver.getBlock(localX, high + 1, localZ);
            for (int y = high; y >= low; y--) {
                BlockState current = driver.getBlock(localX, y, localZ);
                // The first natural block whose upper neighbor is air or a snow layer is the
                // exposed ground. Only that block is repainted, then the column's scan stops; a
                // column with no such block in the window is left as it is.
                if ((above.isAir() || above.is(Blocks.SNOW)) && naturalGround(current)) {
                    int worldX = (chunk.getPos().x << 4) + localX, worldZ = (chunk.getPos().z << 4) + localZ;
                    CitySurfaceGeometry.Write write = new CitySurfaceGeometry.Write(new CityBlockPoint(worldX, y, worldZ),
                            CitySurfaceGeometry.regionalGroundAt(worldX, worldZ, owner.biomeRole()), null, owner.id() + "/interior_ground",
                            CitySurfaceGeometry.Kind.PADDING);
                    // The surface binding turns the padding write for the owner's regional ground
                    // into a block state. States are compared by reference, and only real changes
                    // are counted.
                    BlockState regional = surface.state(write);
                    if (current != regional) { driver.current(localX, y, localZ).block(regional); changed++; }
                    // A snow layer on top is removed unless the owner's biome role is SNOW; the
                    // removal is not counted.
                    if (above.is(Blocks.SNOW) && owner.biomeRole() != DtcBiomeRole.SNOW) {
                        driver.current(localX, y + 1, localZ).block(Blocks.AIR.defaultBlockState());
                    }
                    break;
                }
                above = current;
            }
        } } finally { driver.current(previousX, previousY, previousZ); }
        return changed;
    }

    static boolean naturalGround(BlockState state) {
        // States that carry a fluid, such as waterlogged ones, and states with block entities are
        // never natural ground.
        if (!state.getFluidState().isEmpty() || state.hasBlockEntity()) return false;
        return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT)
                || state.is(Blocks.COARSE_DIRT) || state.is(Blocks.PODZOL) || state.is(Blocks.SAND)
                || state.is(Blocks.RED_SAND) || state.is(Blocks.SANDSTONE)
                || state.is(Blocks.RED_SANDSTONE) || state.is(Blocks.GRAVEL) || state.is(Blocks.STONE)
                || state.is(Blocks.TUFF) || state.is(Blocks.BLACKSTONE) || state.is(Blocks.TERRACOTTA)
                || state.is(Blocks.GRAY_TERRACOTTA) || state.is(Blocks.BROWN_TERRACOTTA)
                || state.is(Blocks.ORANGE_TERRACOTTA) || state.is(Blocks.CALCITE)
                || state.is(Blocks.SNOW_BLOCK);
    }

    /**
     * Extra stones and ores that count as natural only when the revision 15 flag is set.
     */
    static boolean additionalRev15NaturalGround(BlockState state) {
        if (!state.getFluidState().isEmpty() || state.hasBlockEntity()) return false;
        return state.is(Blocks.ANDESITE) || state.is(Blocks.DIORITE) || state.is(Blocks.GRANITE)
                || state.is(Blocks.DEEPSLATE) || state.is(Blocks.COAL_ORE)
                || state.is(Blocks.IRON_ORE) || state.is(Blocks.COPPER_ORE)
                || state.is(Blocks.GOLD_ORE) || state.is(Blocks.REDSTONE_ORE)
                || state.is(Blocks.LAPIS_ORE) || state.is(Blocks.DIAMOND_ORE)
                || state.is(Blocks.EMERALD_ORE) || state.is(Blocks.DEEPSLATE_COAL_ORE)
                || state.is(Blocks.DEEPSLATE_IRON_ORE) || state.is(Blocks.DEEPSLATE_COPPER_ORE)
                || state.is(Blocks.DEEPSLATE_GOLD_ORE) || state.is(Blocks.DEEPSLATE_REDSTONE_ORE)
                || state.is(Blocks.DEEPSLATE_LAPIS_ORE) || state.is(Blocks.DEEPSLATE_DIAMOND_ORE)
                || state.is(Blocks.DEEPSLATE_EMERALD_ORE);
    }

    /**
     * Vegetation that the revision 15 flag treats as soft and clears before cutting; Blocks.SNOW
     * here is the thin snow layer, not the full snow block.
     */
    static boolean benignRev15Vegetation(BlockState state) {
        if (!state.getFluidState().isEmpty() || state.hasBlockEntity()) return false;
        return state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS) || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS) || state.is(Blocks.SHORT_GRASS)
                || state.is(Blocks.TALL_GRASS) || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN)
                || state.is(Blocks.DEAD_BUSH) || state.is(Blocks.VINE) || state.is(Blocks.SNOW);
    }

    /**
     * Each guard throws IllegalStateException, which execute hands to the failure latch.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
