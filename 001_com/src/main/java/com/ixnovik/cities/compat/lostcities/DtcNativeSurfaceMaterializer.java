/*
 * Adds city surface blocks to chunks while the Lost Cities generator is producing them, and closes
 * the chunk's heightmaps once that generation returns. alignedPartOffset shifts a native part's
 * vertical offset by the surface binding's per-chunk offset. beforeNativeFlush picks the chunk's
 * writes, checks them against the persisted chunk decision, drops unsupported road wrecks, adds
 * bridge rails and pedestrian boundary cells measured from the chunk's own terrain, and then
 * places each block through the generator's driver. afterNativeGeneration confirms the chunk is
 * the region's centre and has a MATERIALIZE decision before finishing heightmap closure for every
 * column. In both hooks, a runtime or linkage failure is passed to NativeLostCitiesFailureState,
 * and its result is thrown.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.surface.CitySurfaceGeometry;
import com.ixnovik.cities.city.surface.CitySurfaceRuntime;
import com.ixnovik.cities.natural.runtime.MaterializedCityIdentity;
import com.ixnovik.cities.natural.runtime.NativeLostCitiesFailureState;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecisionSource;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationSessions;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import mcjty.lostcities.worldgen.ChunkDriver;
import mcjty.lostcities.worldgen.LostCityTerrainFeature;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

public final class DtcNativeSurfaceMaterializer {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once from the system property when the class loads; when true, each successful
     * heightmap closure is logged with the chunk, the owner and the number of block reads.
     */
    private static final boolean TRACE_FLAT_HEIGHTMAP = Boolean.getBoolean("dtc.cities.traceFlatHeightmap");

    private DtcNativeSurfaceMaterializer() {
    }

    /**
     * The native offset comes back unchanged when the region is not a WorldGenRegion or the server
     * has no surface binding. Otherwise the chunk's vertical offset is added, so a native offset
     * of 5 with a chunk offset of -2 gives 3. addExact throws on int overflow instead of wrapping.
     */
    public static int alignedPartOffset(ChunkDriver driver, int nativeOffsetY) {
        if (!(driver.getRegion() instanceof WorldGenRegion region)) {
            return nativeOffsetY;
        }
        CitySurfaceRuntime.Binding surface = CitySurfaceRuntime.INSTANCE.binding(region.getLevel().getServer())
                .orElse(null);
        if (surface == null) {
            return nativeOffsetY;
        }
        ChunkPos chunk = driver.getPrimer().getPos();
        return Math.addExact(nativeOffsetY, surface.nativeVerticalOffset(chunk.x, chunk.z));
    }

    /**
     * Does nothing outside the overworld or when the server has no surface binding. Every write is
     * validated before the first block changes, so a rejected chunk receives no partial surface.
     */
    public static void beforeNativeFlush(
            LostCityTerrainFeature feature,
            WorldGenRegion region,
            ChunkAccess chunk) {
        MinecraftServer server = region.getLevel().getServer();
        CitySurfaceRuntime.Binding surface = CitySurfaceRuntime.INSTANCE.binding(server).orElse(null);
        if (surface == null || !Level.OVERWORLD.equals(region.getLevel().dimension())) {
            return;
        }
        int cx = chunk.getPos().x;
        int cz = chunk.getPos().z;
        // A capital footpath boundary swaps the chunk's ordinary writes for the footpath base
        // writes.
        CitySurfaceGeometry.BoundaryIntent boundary = surface.capitalFootpathBoundary(cx, cz).orElse(null);
        List<CitySurfaceGeometry.Write> writes = boundary == null
                ? surface.writesFor(cx, cz)
                : surface.capitalFootpathBaseWrites(boundary);
        boolean gatewayBody = surface.isCapitalGatewayTile(cx, cz);
        // With a boundary present, the method goes on even when there are no writes, because
        // boundary cells may still be added further down.
        if (writes.isEmpty() && boundary == null) {
            return;
        }
        try {
            ChunkDriver driver = feature.getDriver();
            // The active write scope, the driver, its primer and the feature's provider must all
            // point at this exact region and chunk; otherwise block writes could land in a
            // different chunk.
            if (!DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive()
                    || DtcConfiguredFeatureWriteScopeCore.activeWorld() != region
                    || driver.getPrimer() != chunk
                    || driver.getRegion() != region
                    || feature.provider.getWorld() != region) {
                throw new IllegalStateException(
                        "Surface materialization escaped its exact native region/driver/chunk");
            }
            NaturalCityChunkDecisionSource decisions = NaturalCityMaterializationSessions.INSTANCE
                    .decisions(server)
                    .orElseThrow();
            NaturalCityChunkDecision decision = decisions.decisionFor(cx, cz);
            if (decision.action() != NaturalCityChunkDecision.Action.MATERIALIZE) {
                throw new IllegalStateException("A reserved/outside chunk cannot receive supplemental DTC cells");
            }
            // The owner prefix every write must carry is this parent id followed by a slash.
            String parent = decision.identity().orElseThrow().id();
            if (gatewayBody && decision.materialization().orElseThrow() != NaturalCityChunkDecision.Materialization.STREET) {
                throw new IllegalStateException("Certified gateway body has no native STREET materialization");
            }
            // Only STREET chunks get wreck filtering and bridge rails, both measured against the
            // binding's ground height for the chunk.
            if (decision.materialization().orElseThrow() == NaturalCityChunkDecision.Materialization.STREET) {
                int ground = surface.groundYFor(cx, cz);
                writes = retainOnlyCompleteRoadWrecks(writes, candidate ->
                        roadWreckTerrainSuitable(chunk, candidate, ground));
                CitySurfaceGeometry.BridgeRailIntent railIntent =
                        surface.capitalBridgeRailIntent(cx, cz).orElse(null);
                if (railIntent != null) {
                    if (!railIntent.ownerId().startsWith(parent + "/")) {
                        throw new IllegalStateException("Bridge rail differs from its capital owner");
                    }
                    // Index 0 covers the chunk's low edge and index 1 its high edge, as built by
                    // observedBridgeExposure.
                    boolean[][] exposure = observedBridgeExposure(chunk, railIntent, ground);
                    writes = CitySurfaceGeometry.combine(writes,
                            surface.bridgeRailWrites(railIntent, exposure[0], exposure[1]));
                }
            }
            // A boundary is accepted only when the parent city owns it and the chunk itself is
            // materialized as FOOTPATH.
            if (boundary != null) {
                if (!boundary.ownerId().startsWith(parent + "/")
                        || decision.materialization().orElseThrow()
                                != NaturalCityChunkDecision.Materialization.FOOTPATH) {
                    throw new IllegalStateException("Pedestrian boundary is not an owned native footpath");
                }
                NaturalCityChunkDecision adjacent = decisions.decisionFor(
                        Math.addExact(cx, boundary.outward().chunkOffsetX()),
                        Math.addExact(cz, boundary.outward().chunkOffsetZ()));
                // Observed boundary cells are added only where the outward neighbour is reserved
                // or outside the city. Next to another materialized chunk, only the base writes
                // are kept.
                if (adjacent.action() == NaturalCityChunkDecision.Action.RESERVED
                        || adjacent.action() == NaturalCityChunkDecision.Action.OUTSIDE) {
                    writes = CitySurfaceGeometry.combine(writes,
                            observedPedestrianBoundary(surface, boundary, chunk));
                }
            }
            // The gateway check runs on the final write list, with the chunk's block origin (chunk
            // coordinate times 16) and its ground height.
            if (gatewayBody) {
                CitySurfaceGeometry.requireCompleteFlatGatewayBody(writes, Math.multiplyExact(cx, 16),
                        Math.multiplyExact(cz, 16), surface.groundYFor(cx, cz), surface.policy());
            }
            // Ownership is checked for every write before any block is touched, so one stray cell
            // aborts the whole chunk.
            for (CitySurfaceGeometry.Write write : writes) {
                requireOwner(write, cx, cz, parent);
            }
            // Wreck filtering or boundary rejection can leave the list empty; there is then
            // nothing to place.
            if (writes.isEmpty()) {
                return;
            }

            // The driver's cursor is saved here and restored in the finally block, so the native
            // generator resumes at the position it had.
            int x = driver.getX();
            int y = driver.getY();
            int z = driver.getZ();
            try (DtcNativeSurfaceStateScope.Scope ignored = DtcNativeSurfaceStateScope.enter(driver)) {
                for (CitySurfaceGeometry.Write write : writes) {
                    CityBlockPoint p = write.position();
                    BlockState state = surface.state(write);
                    driver.currentAbsolute(new BlockPos(p.x(), p.y(), p.z()));
                    // A cell that already holds the target state is skipped, so unchanged cells
                    // are never rewritten.
                    if (driver.getBlock() != state) {
                        driver.block(state);
                    }
                }
            } finally {
                driver.current(x, y, z);
            }
        } catch (RuntimeException | LinkageError failure) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Native chunk-local surface materialization failed at " + cx + "," + cz, failure);
        }
    }

    /**
     * Does nothing outside the overworld, without a surface binding, or when no native
     * materialization is active.
     */
    public static void afterNativeGeneration(WorldGenRegion region, ChunkAccess chunk) {
        MinecraftServer server = region.getLevel().getServer();
        CitySurfaceRuntime.Binding surface = CitySurfaceRuntime.INSTANCE.binding(server).orElse(null);
        if (surface == null || !Level.OVERWORLD.equals(region.getLevel().dimension())) {
            return;
        }
        if (!DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive()) {
            return;
        }
        int cx = chunk.getPos().x;
        int cz = chunk.getPos().z;
        try {
            // The chunk must be the region's centre, and the region must return this same instance
            // for its coordinates.
            if (!DtcConfiguredFeatureWriteScopeCore.nativeMaterializationActive()
                    || DtcConfiguredFeatureWriteScopeCore.activeWorld() != region
                    || !region.getCenter().equals(chunk.getPos())
                    || region.getChunk(cx, cz) != chunk) {
                throw new IllegalStateException(
                        "Flat heightmap completion escaped its exact native city chunk");
            }
            NaturalCityChunkDecisionSource decisions = NaturalCityMaterializationSessions.INSTANCE
                    .decisions(server)
                    .orElseThrow();
            NaturalCityChunkDecision decision = decisions.decisionFor(cx, cz);
            if (decision.action() != NaturalCityChunkDecision.Action.MATERIALIZE) {
                throw new IllegalStateException("City heightmap completion has no materialized city decision");
            }
            // Prepares all 256 columns of the chunk and finishes them on it; the returned count of
            // block reads is used only for the trace line.
            int blockReads = DtcNativeHeightmapClosure.prepareAllColumns(cx, cz).finish(chunk);
            if (TRACE_FLAT_HEIGHTMAP) {
                LOGGER.info(
                        "DTC_FLAT_HEIGHTMAP_CLOSED chunk={},{} owner={} path=lostcities_generate_return columns=256 maps=4 block_reads={}",
                        cx, cz, decision.identity().orElseThrow().id(), blockReads);
            }
        } catch (RuntimeException | LinkageError failure) {
            throw NativeLostCitiesFailureState.INSTANCE.fail(server,
                    "Flat city final heightmap completion failed at " + cx + "," + cz, failure);
        }
    }

    /**
     * All or nothing: if any of the 16 lateral boundary columns or any resulting write fails a
     * check, the result is an empty list. Otherwise the result is the binding's boundary writes
     * built from the measured floors.
     */
    private static List<CitySurfaceGeometry.Write> observedPedestrianBoundary(
            CitySurfaceRuntime.Binding surface,
            CitySurfaceGeometry.BoundaryIntent intent,
            ChunkAccess chunk) {
        // One floor per lateral step, in lateral order, because boundaryWrites receives them as a
        // list.
        ArrayList<Integer> floors = new ArrayList<>(16);
        int ground = surface.groundYFor(chunk.getPos().x, chunk.getPos().z);
        for (int lateral = 0; lateral < 16; lateral++) {
            CityBlockPoint point = CitySurfaceGeometry.boundaryPosition(intent, 0, lateral, ground);
            int x = Math.floorMod(point.x(), 16);
            int z = Math.floorMod(point.z(), 16);
            int floor = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            // The column must have nothing above its floor (both worldgen heightmaps agree) and
            // lie within 12 blocks of ground, with room above it below the build limit. With
            // ground 64, a floor of 77 differs by 13 and rejects the boundary.
            if (floor != chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z)
                    || Math.abs((long) floor - ground) > 12L
                    || floor < chunk.getMinBuildHeight()
                    || floor + 1 >= (chunk.getMaxBuildHeight() - 1)) {
                return List.of();
            }
            BlockPos pos = new BlockPos(point.x(), floor, point.z());
            BlockState state = chunk.getBlockState(pos);
            // The floor block must be dry, without a block entity, neither leaves nor logs, and
            // have a full-cube collision shape.
            if (!state.getFluidState().isEmpty()
                    || state.hasBlockEntity()
                    || state.is(BlockTags.LEAVES)
                    || state.is(BlockTags.LOGS)
                    || !Block.isShapeFullBlock(state.getCollisionShape(EmptyBlockGetter.INSTANCE, pos))) {
                return List.of();
            }
            floors.add(floor);
        }
        List<CitySurfaceGeometry.Write> writes = surface.boundaryWrites(intent, floors);
        for (CitySurfaceGeometry.Write write : writes) {
            CityBlockPoint p = write.position();
            // Each produced cell must also sit inside the build range, on a target that is not
            // fluid, a block entity or bedrock.
            if (p.y() < chunk.getMinBuildHeight() || p.y() >= (chunk.getMaxBuildHeight() - 1)) {
                return List.of();
            }
            BlockState state = chunk.getBlockState(new BlockPos(p.x(), p.y(), p.z()));
            if (!state.getFluidState().isEmpty() || state.hasBlockEntity() || state.is(Blocks.BEDROCK)) {
                return List.of();
            }
        }
        return writes;
    }

    /** Rejects any surface write before state lookup, block-entity creation, or Minecraft mutation. */
    static void requireOwner(
            CitySurfaceGeometry.Write write,
            int chunkX,
            int chunkZ,
            String parentCityId) {
        CityBlockPoint p = write.position();
        // floorDiv keeps negative coordinates in the right chunk: x = -1 belongs to chunk -1,
        // where plain division gives 0. The slash in the prefix keeps a parent "a" from matching
        // owners under "ab/".
        if (Math.floorDiv(p.x(), 16) != chunkX
                || Math.floorDiv(p.z(), 16) != chunkZ
                || !write.ownerId().startsWith(parentCityId + "/")) {
            throw new IllegalArgumentException("Surface cell escaped its chunk or persisted parent decision");
        }
    }

    /**
     * A wreck needs a dry, full-block, near-grade support under every cell of its 3x3 footprint,
     * all inside this chunk, so no neighboring chunk is read.
     */
    private static boolean roadWreckTerrainSuitable(
            ChunkAccess chunk,
            CitySurfaceGeometry.Write wreck,
            int ground) {
        // Walks the 3x3 footprint centred on the wreck's position.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int x = wreck.position().x() + dx;
                int z = wreck.position().z() + dz;
                if (Math.floorDiv(x, 16) != chunk.getPos().x
                        || Math.floorDiv(z, 16) != chunk.getPos().z) {
                    return false;
                }
                int localX = Math.floorMod(x, 16);
                int localZ = Math.floorMod(z, 16);
                // Both worldgen heightmaps are read for the footprint column, so the grade test
                // can tell an open floor from one covered by water or other blocks.
                int floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, localX, localZ);
                int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, localX, localZ);
                if (!roadWreckNearGrade(floor, top, ground)) {
                    return false;
                }
                BlockPos pos = new BlockPos(x, floor, z);
                BlockState state = chunk.getBlockState(pos);
                // Same support rules as pedestrian boundaries: dry, no block entity, not leaves or
                // logs, and a full collision cube.
                if (!state.getFluidState().isEmpty()
                        || state.hasBlockEntity()
                        || state.is(BlockTags.LEAVES)
                        || state.is(BlockTags.LOGS)
                        || !Block.isShapeFullBlock(state.getCollisionShape(EmptyBlockGetter.INSTANCE, pos))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The column has nothing above its floor and sits no more than three blocks from road grade. */
    static boolean roadWreckNearGrade(int oceanFloor, int worldSurface, int ground) {
        // With ground 64, equal heights of 66 pass and equal heights of 68 fail. The long cast
        // keeps the subtraction from overflowing.
        return oceanFloor == worldSurface && Math.abs((long) oceanFloor - ground) <= 3L;
    }

    /** Exposed where the floor lies at least five blocks below grade, or three below when under water. */
    static boolean bridgeRailExposure(int oceanFloor, boolean waterAtSurface, int ground) {
        // With ground 64, a floor of 60 is only four below, so it counts as exposed only when wet;
        // a floor of 59 counts as exposed either way.
        return (long) ground - oceanFloor >= 5L
                || waterAtSurface && (long) ground - oceanFloor >= 3L;
    }

    /** Both side vectors come from the chunk's worldgen heightmaps along its two edges. */
    private static boolean[][] observedBridgeExposure(
            ChunkAccess chunk,
            CitySurfaceGeometry.BridgeRailIntent intent,
            int ground) {
        boolean[][] sides = {new boolean[16], new boolean[16]};
        // Shifting by 4 gives the chunk's block origin, used to turn local columns into world
        // positions for the fluid read.
        int bx = chunk.getPos().x << 4;
        int bz = chunk.getPos().z << 4;
        for (int side = 0; side < 2; side++) {
            for (int along = 0; along < 16; along++) {
                // For a north-south rail, the sides are the columns x = 0 and x = 15, and the
                // index steps along z. Otherwise the sides are z = 0 and z = 15, and the index
                // steps along x.
                int x = intent.northSouth() ? side == 0 ? 0 : 15 : along;
                int z = intent.northSouth() ? along : side == 0 ? 0 : 15;
                int floor = chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
                int top = chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
                // The column counts as wet only when the surface is above the floor and the block
                // just below the surface height holds a fluid.
                boolean wet = top > floor
                        && top > chunk.getMinBuildHeight()
                        && !chunk.getBlockState(new BlockPos(bx + x, top - 1, bz + z)).getFluidState().isEmpty();
                sides[side][along] = bridgeRailExposure(floor, wet, ground);
            }
        }
        return sides;
    }

    /**
     * Keeps only wreck pairs whose halves match in material, facing and owner and both stand on
     * suitable terrain. Any other wreck cell is replaced by road clearance.
     */
    static List<CitySurfaceGeometry.Write> retainOnlyCompleteRoadWrecks(
            List<CitySurfaceGeometry.Write> writes,
            Predicate<CitySurfaceGeometry.Write> terrainSuitable) {
        // Wrecks are indexed by position so each half can find its mate directly; a later wreck at
        // the same position replaces an earlier one.
        Map<CityBlockPoint, CitySurfaceGeometry.Write> wrecks = new HashMap<>();
        for (CitySurfaceGeometry.Write write : writes) {
            if (write.material().isWreck()) {
                wrecks.put(write.position(), write);
            }
        }
        // With no wreck cells, the input list is returned as it is.
        if (wrecks.isEmpty()) {
            return writes;
        }
        Set<CityBlockPoint> accepted = new HashSet<>();
        for (CitySurfaceGeometry.Write primary : wrecks.values()) {
            // Pairs are checked from the half that is not part 1. Its mate lies three blocks back
            // against its facing: a primary at x = 10 whose facing has an x offset of 1 looks for
            // its mate at x = 7.
            if (primary.material().isWreckPart1()) {
                continue;
            }
            var facing = primary.facing();
            CityBlockPoint matePosition = new CityBlockPoint(
                    primary.position().x() - 3 * facing.chunkOffsetX(),
                    primary.position().y(),
                    primary.position().z() - 3 * facing.chunkOffsetZ());
            CitySurfaceGeometry.Write mate = wrecks.get(matePosition);
            if (mate != null
                    && mate.material() == primary.material().wreckMate()
                    && mate.facing() == PrimaryTraderSite.Direction.values()[(facing.ordinal() + 2) % 4]
                    && mate.ownerId().equals(primary.ownerId())
                    && terrainSuitable.test(primary)
                    && terrainSuitable.test(mate)) {
                accepted.add(primary.position());
                accepted.add(mate.position());
            }
        }
        // Input order is kept. Non-wreck writes pass through unchanged, and each unaccepted wreck
        // cell becomes road clearance at the same position.
        return writes.stream()
                .map(candidate -> candidate.material().isWreck()
                        && !accepted.contains(candidate.position())
                        ? retainRoadClearance(candidate, false)
                        : candidate)
                .toList();
    }

    /**
     * When suitable is true the wreck comes back unchanged. Otherwise an AIR street cell with no
     * facing takes its place, keeping the wreck's position and owner, so requireOwner still
     * accepts it.
     */
    static CitySurfaceGeometry.Write retainRoadClearance(CitySurfaceGeometry.Write wreck, boolean suitable) {
        return suitable ? wreck : new CitySurfaceGeometry.Write(
                wreck.position(), CitySurfaceGeometry.Material.AIR, null,
                wreck.ownerId(), CitySurfaceGeometry.Kind.STREET);
    }

}
