// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.NoiseChunk): walks the cells of one chunk's terrain noise; the stand-in has no density functions, so every state is the default one (null).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Cell positions only matter to the density functions, which the stand-in lacks, so moving through the cells keeps no state. */
public class NoiseChunk {
    private final NoiseSettings noiseSettings;

    public NoiseChunk(int cellCountXZ, RandomState random, int firstNoiseX, int firstNoiseZ, NoiseSettings noiseSettings,
            DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluidPicker, Blender blender) {
        this.noiseSettings = noiseSettings;
    }

    public void initializeForFirstCellX() {
    }

    public void advanceCellX(int cell) {
    }

    public void selectCellYZ(int cellY, int cellZ) {
    }

    public void swapSlices() {
    }

    public void stopInterpolation() {
    }

    public void updateForY(int y, double fraction) {
    }

    public void updateForX(int x, double fraction) {
    }

    public void updateForZ(int z, double fraction) {
    }

    /** The lowest block height at which the terrain can start, for a quart column at block x/z. */
    public int preliminarySurfaceLevel(int x, int z) {
        return noiseSettings.minY();
    }

    /** The state the material rules give at the current position; null means the default block. */
    protected BlockState getInterpolatedState() {
        return null;
    }
}
