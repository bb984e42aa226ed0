// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.NoiseChunk): evaluates a router's terrain density block by block (no cell interpolation) and picks solid, fluid or air.
package net.minecraft.world.level.levelgen;

import java.util.List;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseChunk implements DensityFunction.FunctionContext {
    private final NoiseSettings noiseSettings;
    private final NoiseRouter router;
    private final DensityFunction initialDensityNoJaggedness;
    private final DensityFunctions.BeardifierOrMarker beardifier;
    private final Aquifer.FluidPicker fluidPicker;
    private final long climateSeed;
    private int blockX;
    private int blockY;
    private int blockZ;

    public NoiseChunk(int cellCountXZ, RandomState random, int firstNoiseX, int firstNoiseZ, NoiseSettings noiseSettings,
            DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluidPicker, Blender blender) {
        this.noiseSettings = noiseSettings;
        this.beardifier = beardifier;
        this.fluidPicker = fluidPicker;
        this.climateSeed = random.seed();
        this.blockX = firstNoiseX;
        this.blockZ = firstNoiseZ;
        NoiseRouter mapped = random.router().mapAll(this::wrap);
        this.router = mapped;
        this.initialDensityNoJaggedness = mapped.initialDensityWithoutJaggedness();
    }

    /** How this chunk takes each function of the router: holders resolved, markers kept as this chunk's own, the beardifier swapped for its own. */
    protected DensityFunction wrap(DensityFunction function) {
        if (function instanceof DensityFunctions.HolderHolder holder) return holder.function().value();
        if (function instanceof DensityFunctions.MarkerOrMarked marked) return new DensityFunctions.Marker(marked.type(), marked.wrapped());
        if (function instanceof DensityFunctions.BeardifierOrMarker) return beardifier;
        return function;
    }

    /**
     * A climate sampler of this chunk's noise. The stand-in's climate is the seeded climate noise of the random state the chunk
     * was made from (its router holds no climate functions), so the sampler is a new one over that state's seed.
     */
    protected Climate.Sampler cachedClimateSampler(NoiseRouter router, List<Climate.ParameterPoint> spawnTarget) {
        return new Climate.Sampler(climateSeed);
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
        blockY = y;
    }

    public void updateForX(int x, double fraction) {
        blockX = x;
    }

    public void updateForZ(int z, double fraction) {
        blockZ = z;
    }

    @Override public int blockX() { return blockX; }
    @Override public int blockY() { return blockY; }
    @Override public int blockZ() { return blockZ; }

    /** The highest cell bottom whose density without jaggedness passes 0.390625, scanning down from the top. */
    public int preliminarySurfaceLevel(int x, int z) {
        for (int y = noiseSettings.minY() + noiseSettings.height(); y >= noiseSettings.minY(); y -= noiseSettings.getCellHeight()) {
            if (initialDensityNoJaggedness.compute(new DensityFunction.SinglePointContext(x, y, z)) > 0.390625D) return y;
        }
        return Integer.MAX_VALUE;
    }

    /** The state at the current position; null means the default block (solid terrain). */
    protected BlockState getInterpolatedState() {
        double density = router.finalDensity().compute(this) + beardifier.compute(this);
        return density > 0.0D ? null : fluidPicker.computeFluid(blockX, blockY, blockZ).at(blockY);
    }
}
