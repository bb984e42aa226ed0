package de.quavero.dtc.biomes.client.render;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A render-time level view (a meshing region) that can tell the ground models which visual biome
 * a position has and whether that biome is known yet.
 */
public interface DtcRenderBiomeView {
    /** Whether a position's biome is known, and whether it is a DTC biome. */
    enum Availability {
        KNOWN_DTC,
        KNOWN_NATIVE,
        UNAVAILABLE
    }

    DtcVisualBiome dtc$getVisualBiome(BlockPos position);

    /** The ground family the river-ground data records for this state, else the column biome. */
    DtcVisualBiome dtc$getGroundVisualBiome(BlockPos position, BlockState state);

    boolean dtc$hasGroundData(BlockPos position);

    Availability dtc$getBiomeAvailability(BlockPos position);

    Availability dtc$getGroundAvailability(BlockPos position, BlockState state);

    void dtc$attachBiomeSnapshot(DtcBiomeRenderSnapshot snapshot);
}
