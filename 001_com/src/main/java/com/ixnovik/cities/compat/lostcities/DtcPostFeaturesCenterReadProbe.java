/*
 * Runs once a chunk's FEATURES generation future completes. When the completed chunk is the
 * submitted center at the expected position, is owned by the exterior halo and the planner
 * revision is at least 14, it reads all 16x16 columns' heightmaps and surface fluid into a
 * perimeter inspection. observeGenerationFeaturesFuture binds the Minecraft reader and delegates
 * to observeFuture, which attaches captureCompletion to the future. The CenterReader interface
 * keeps the capture logic independent of ChunkAccess. Any failed gate or column read yields an
 * empty result, so a Capture exists only when all 256 columns were read.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnership;
import com.ixnovik.cities.city.surface.FlatCapitalPerimeterReadProbe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Bounded, center-only reader.
 *
 * It samples only the submitted center chunk once its
 * {@link ChunkStatus#FEATURES} future completes with that same chunk and the
 * chunk is owned by the exterior halo. Any other completion yields an empty
 * result.
 */
public final class DtcPostFeaturesCenterReadProbe {
    /**
     * Bounds each column's fluid scan to 512 reads, or at most 131,072 per chunk.
     */
    private static final int MAX_VERTICAL_FLUID_READS = 512;

    /**
     * Static-only holder; never instantiated.
     */
    private DtcPostFeaturesCenterReadProbe() {
    }

    /**
     * Public entry point: unpacks the expected ChunkPos into x and z and uses the Minecraft-backed
     * reader.
     */
    public static CompletableFuture<Optional<Capture>> observeGenerationFeaturesFuture(
            CompletableFuture<ChunkAccess> future,
            ChunkAccess submittedCenter,
            ChunkPos expectedCenter,
            FlatCapitalHaloOwnership.Index haloIndex) {
        Objects.requireNonNull(expectedCenter, "expected center position");
        return observeFuture(future, submittedCenter, expectedCenter.x, expectedCenter.z,
                haloIndex, MINECRAFT_CENTER_READER);
    }

    /**
     * The generic chunk type C together with the reader parameter lets the same logic run over any
     * chunk representation.
     */
    static <C> CompletableFuture<Optional<Capture>> observeFuture(
            CompletableFuture<C> future,
            C submittedCenter,
            int expectedCenterX,
            int expectedCenterZ,
            FlatCapitalHaloOwnership.Index haloIndex,
            CenterReader<C> reader) {
        Objects.requireNonNull(future, "generation FEATURES future");
        Objects.requireNonNull(submittedCenter, "submitted center chunk");
        Objects.requireNonNull(haloIndex, "future halo index");
        Objects.requireNonNull(reader, "center-only reader");
        // thenApply captures only on its completed non-cancelled path.
        return future.thenApply(finishedCenter -> captureCompletion(
                submittedCenter, finishedCenter, expectedCenterX, expectedCenterZ, haloIndex, reader));
    }

    /**
     * Returns empty unless every gate holds and every column reads coherently. Otherwise it
     * returns the inspection along with its timing and the thread that ran it.
     */
    static <C> Optional<Capture> captureCompletion(
            C submittedCenter,
            C finishedCenter,
            int expectedCenterX,
            int expectedCenterZ,
            FlatCapitalHaloOwnership.Index haloIndex,
            CenterReader<C> reader) {
        Objects.requireNonNull(submittedCenter, "submitted center chunk");
        Objects.requireNonNull(haloIndex, "future halo index");
        Objects.requireNonNull(reader, "center-only reader");
        // Uses identity (!=), not equals, so the future must finish with the very object
        // submitted. The cheap gates run before any chunk data is read.
        if (finishedCenter != submittedCenter
                || haloIndex.selection().identity().plannerRevision() < 14
                || haloIndex.ownerAtChunk(expectedCenterX, expectedCenterZ)
                .filter(owner -> owner.kind() == FlatCapitalHaloOwnership.Kind.EXTERIOR_HALO)
                .isEmpty()
                || reader.chunkX(finishedCenter) != expectedCenterX
                || reader.chunkZ(finishedCenter) != expectedCenterZ
                || !reader.generationFeaturesComplete(finishedCenter)) {
            return Optional.empty();
        }

        // Timing starts after the gates, so elapsedNanos covers only the reads and the inspection.
        long started = System.nanoTime();
        final int floor = reader.minimumY(finishedCenter);
        final int topExclusive = reader.maximumYExclusive(finishedCenter);
        // A chunk with no vertical range gives nothing to sample.
        if (floor >= topExclusive) {
            return Optional.empty();
        }
        boolean structureReferences = reader.hasAnyStructureReferences(finishedCenter);
        // Columns are added with x in the outer loop and z in the inner loop, so column (x, z)
        // sits at index x * 16 + z.
        List<FlatCapitalPerimeterReadProbe.Column> columns = new ArrayList<>(256);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Both worldgen heightmaps must exist; if either is missing, the whole capture is
                // empty.
                OptionalInt floorRead = reader.firstFreeY(finishedCenter, Surface.OCEAN_FLOOR, x, z);
                if (floorRead.isEmpty()) {
                    return Optional.empty();
                }
                OptionalInt surfaceRead =
                        reader.firstFreeY(finishedCenter, Surface.WORLD_SURFACE, x, z);
                if (surfaceRead.isEmpty()) {
                    return Optional.empty();
                }
                int oceanFloor = floorRead.getAsInt();
                int worldSurface = surfaceRead.getAsInt();
                // With floor -64 and top 320, oceanFloor 60 and worldSurface 63 pass, while
                // worldSurface 600 or oceanFloor 70 above the surface rejects.
                if (oceanFloor < floor
                        || worldSurface > topExclusive
                        || oceanFloor > worldSurface
                        || worldSurface - oceanFloor > MAX_VERTICAL_FLUID_READS) {
                    // Reject incoherent heightmap readings.
                    return Optional.empty();
                }

                FlatCapitalPerimeterReadProbe.Fluid fluid =
                        FlatCapitalPerimeterReadProbe.Fluid.DRY;
                // Scans down from just below the surface and counts the contiguous run of the
                // topmost fluid. Water at 62, 61 and 60 gives WATER with depth 3; water at 62 then
                // lava at 61 gives WATER with depth 1; a dry block at 62 leaves DRY with depth 0.
                int depth = 0;
                for (int y = worldSurface - 1; y >= oceanFloor; y--) {
                    FlatCapitalPerimeterReadProbe.Fluid seen =
                            reader.fluidAt(finishedCenter, x, y, z);
                    if (seen == FlatCapitalPerimeterReadProbe.Fluid.DRY) {
                        break;
                    }
                    if (depth == 0) {
                        fluid = seen;
                    }
                    if (seen != fluid) {
                        break;
                    }
                    depth++;
                }
                // When both heights are equal, the loop above reads nothing; requiring
                // worldSurface > floor keeps worldSurface - 1 at or above the minimum Y.
                if (worldSurface == oceanFloor && worldSurface > floor) {
                    // Open-ceiling water has H==h but no water in its column scan.
                    FlatCapitalPerimeterReadProbe.Fluid topBlock =
                            reader.fluidAt(finishedCenter, x, worldSurface - 1, z);
                    if (topBlock != FlatCapitalPerimeterReadProbe.Fluid.DRY) {
                        fluid = topBlock;
                        depth = 1;
                    }
                }
                // Clearances are not read by this probe, so both are UNKNOWN.
                columns.add(new FlatCapitalPerimeterReadProbe.Column(
                        oceanFloor,
                        worldSurface,
                        fluid,
                        depth,
                        FlatCapitalPerimeterReadProbe.Clearance.UNKNOWN,
                        FlatCapitalPerimeterReadProbe.Clearance.UNKNOWN));
            }
        }

        // The structure-reference flag was read once before the column scan.
        FlatCapitalPerimeterReadProbe.Inspection inspection = FlatCapitalPerimeterReadProbe.inspect(
                expectedCenterX,
                expectedCenterZ,
                structureReferences,
                columns);
        // The duration is clamped to zero or more to satisfy Capture's check; the thread fields
        // record the thread running this method.
        return Optional.of(new Capture(
                inspection,
                Math.max(0L, System.nanoTime() - started),
                Thread.currentThread().threadId(),
                Thread.currentThread().getName()));
    }

    /**
     * The Minecraft reader maps these to the OCEAN_FLOOR_WG and WORLD_SURFACE_WG heightmaps.
     */
    enum Surface {
        OCEAN_FLOOR,
        WORLD_SURFACE
    }

    /**
     * localX and localZ are in-chunk offsets 0..15. firstFreeY returns empty when the chunk has no
     * heightmap of that kind.
     */
    interface CenterReader<C> {
        int chunkX(C chunk);
        int chunkZ(C chunk);
        boolean generationFeaturesComplete(C chunk);
        int minimumY(C chunk);
        int maximumYExclusive(C chunk);
        boolean hasAnyStructureReferences(C chunk);
        OptionalInt firstFreeY(C chunk, Surface surface, int localX, int localZ);
        FlatCapitalPerimeterReadProbe.Fluid fluidAt(C chunk, int localX, int y, int localZ);
    }

    private static final CenterReader<ChunkAccess> MINECRAFT_CENTER_READER = new CenterReader<>() {
        @Override
        public int chunkX(ChunkAccess chunk) {
            return chunk.getPos().x;
        }

        @Override
        public int chunkZ(ChunkAccess chunk) {
            return chunk.getPos().z;
        }

        @Override
        public boolean generationFeaturesComplete(ChunkAccess chunk) {
            // Requires the persisted status to equal FEATURES exactly; a chunk persisted at any
            // other status fails the gate.
            return chunk.getPersistedStatus() == ChunkStatus.FEATURES;
        }

        @Override
        public int minimumY(ChunkAccess chunk) {
            return chunk.getMinBuildHeight();
        }

        @Override
        public int maximumYExclusive(ChunkAccess chunk) {
            // addExact throws ArithmeticException instead of wrapping if the sum overflows.
            return Math.addExact(chunk.getMinBuildHeight(), chunk.getHeight());
        }

        @Override
        public boolean hasAnyStructureReferences(ChunkAccess chunk) {
            return chunk.hasAnyStructureReferences();
        }

        @Override
        public OptionalInt firstFreeY(ChunkAccess chunk, Surface surface, int localX, int localZ) {
            var type = surface == Surface.OCEAN_FLOOR
                    ? Heightmap.Types.OCEAN_FLOOR_WG
                    : Heightmap.Types.WORLD_SURFACE_WG;
            // Linear search through the chunk's heightmaps; empty when the requested type is not
            // present.
            for (Map.Entry<Heightmap.Types, Heightmap> entry : chunk.getHeightmaps()) {
                if (entry.getKey() == type) {
                    return OptionalInt.of(entry.getValue().getFirstAvailable(localX, localZ));
                }
            }
            return OptionalInt.empty();
        }

        @Override
        public FlatCapitalPerimeterReadProbe.Fluid fluidAt(ChunkAccess chunk, int localX, int y, int localZ) {
            // Converts local offsets to world block coordinates using the chunk's minimum block X
            // and Z.
            int x = chunk.getPos().getMinBlockX() + localX;
            int z = chunk.getPos().getMinBlockZ() + localZ;
            FluidState fluid = chunk.getFluidState(new BlockPos(x, y, z));
            if (fluid.isEmpty()) {
                return FlatCapitalPerimeterReadProbe.Fluid.DRY;
            }
            // Water and lava are identified with isSame; every other non-empty fluid is OTHER.
            return fluid.getType().isSame(Fluids.WATER)
                    ? FlatCapitalPerimeterReadProbe.Fluid.WATER
                    : fluid.getType().isSame(Fluids.LAVA)
                    ? FlatCapitalPerimeterReadProbe.Fluid.LAVA
                    : FlatCapitalPerimeterReadProbe.Fluid.OTHER;
        }
    };

    /**
     * Result of one successful center read.
     */
    public record Capture(
            FlatCapitalPerimeterReadProbe.Inspection inspection,
            long elapsedNanos,
            long completionThreadId,
            String completionThreadName) {
        /**
         * Rejects a null inspection or thread name, a negative duration and a non-positive thread
         * ID.
         */
        public Capture {
            Objects.requireNonNull(inspection, "center-chunk inspection");
            Objects.requireNonNull(completionThreadName, "completion thread name");
            if (elapsedNanos < 0L) {
                throw new IllegalArgumentException("Negative capture duration");
            }
            if (completionThreadId <= 0L) {
                throw new IllegalArgumentException("Invalid thread ID");
            }
        }
    }
}
