package de.quavero.dtc.biomes.worldgen;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * Read-only planned-terrain view used by worldgen consumers that need the V4
 * column for a given block position.
 */
public interface DtcV4PlannedTerrain {
    /**
     * Planned column together with its two worldgen heightmap values.
     *
     * @param oceanFloorFreeY ocean-floor heightmap value of the column.
     * @param worldSurfaceFreeY world-surface heightmap value of the column.
     */
    record ColumnSample(NoiseColumn column, int oceanFloorFreeY, int worldSurfaceFreeY) {
        public ColumnSample {
            Objects.requireNonNull(column, "planned density column");
        }

        public SurfaceSample surface() {
            SurfaceFluid fluid = SurfaceFluid.NONE;
            // Half-open range from the ocean-floor free Y up to, but not including, the
            // world-surface free Y. If the two are equal or inverted, the loop does not run and
            // the fluid stays NONE.
            for (int y = oceanFloorFreeY; y < worldSurfaceFreeY; y++) {
                fluid = fluid.merge(SurfaceFluid.of(column.getBlock(y).getFluidState()));
            }
            // A free Y is one above the topmost block the heightmap counts, so minus one reads
            // that block itself.
            final BlockState terrainBlock = column.getBlock(oceanFloorFreeY - 1);
            return new SurfaceSample(
                    oceanFloorFreeY,
                    worldSurfaceFreeY,
                    fluid,
                    SurfaceSample.dryFullSupport(terrainBlock));
        }
    }

    enum SurfaceFluid {
        NONE,
        WATER,
        LAVA,
        OTHER;

        static SurfaceFluid of(FluidState state) {
            if (state.isEmpty()) {
                return NONE;
            }
            // Still and flowing forms count as the same kind.
            if (state.getType().isSame(Fluids.WATER) || state.getType().isSame(Fluids.FLOWING_WATER)) {
                return WATER;
            }
            if (state.getType().isSame(Fluids.LAVA) || state.getType().isSame(Fluids.FLOWING_LAVA)) {
                return LAVA;
            }
            // Any other non-empty fluid falls into OTHER.
            return OTHER;
        }

        /**
         * NONE is the identity and equal kinds are kept. Two different kinds collapse to OTHER, so
         * WATER then LAVA gives OTHER, and OTHER never turns back.
         */
        SurfaceFluid merge(SurfaceFluid other) {
            if (this == NONE) {
                return other;
            }
            if (other == NONE || this == other) {
                return this;
            }
            return OTHER;
        }
    }

    record SurfaceSample(
        /** Ocean-floor heightmap value of the column. */
        int oceanFloorFreeY,
        /** World-surface heightmap value of the column. */
        int worldSurfaceFreeY,
        /** Merged fluid between {@link #oceanFloorFreeY} and {@link #worldSurfaceFreeY}. */
        SurfaceFluid surfaceFluid,
        /** True when the block below the ocean floor is dry, non-air and a full collision block. */
        boolean dryFullSupport
    ) {
        public SurfaceSample {
            Objects.requireNonNull(surfaceFluid, "planned surface fluid");
        }

        /**
         * Judged in an empty getter at the origin, so a shape that depends on neighbours or
         * position is seen without world context.
         */
        static boolean dryFullSupport(BlockState state) {
            return !state.isAir()
                    && state.getFluidState().isEmpty()
                    && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
        }
    }

    int baseHeight(int blockX, int blockZ, Heightmap.Types types);

    NoiseColumn baseColumn(int blockX, int blockZ);

    /**
     * Samples the planned column with its ocean-floor and world-surface heights.
     */
    default ColumnSample sampleColumn(int blockX, int blockZ) {
        final int oceanFloor = baseHeight(blockX, blockZ, Heightmap.Types.OCEAN_FLOOR_WG);
        final int worldSurface = baseHeight(blockX, blockZ, Heightmap.Types.WORLD_SURFACE_WG);
        return new ColumnSample(baseColumn(blockX, blockZ), oceanFloor, worldSurface);
    }

    default SurfaceSample sampleSurface(int blockX, int blockZ) {
        return sampleColumn(blockX, blockZ).surface();
    }

    /**
     * Exact regional surface together with its city reservation. Unsupported
     * by default.
     */
    default PreparedSurface sampleSurfaceWithReservation(int blockX, int blockZ) {
        // Implementations that offer exact prepared surfaces must override this.
        throw new UnsupportedOperationException("Exact regional surface and reservation query is unavailable");
    }

    /**
     * Returns an already prepared surface sample if one is available; empty by
     * default.
     */
    default Optional<PreparedSurface> peekPreparedSurface(int blockX, int blockZ) {
        // Empty only means nothing is prepared yet, not that the column is free of reservation.
        return Optional.empty();
    }

    /**
     * Final surface and city-reservation facts for one column.
     */
    record PreparedSurface(
        SurfaceSample surface,
        boolean cityReserved
    ) {
        public PreparedSurface {
            Objects.requireNonNull(surface, "prepared final surface");
        }
    }

    DtcV4CityTerrainPlan plan();
}
