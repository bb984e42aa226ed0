// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.NoiseRouter): the density functions a noise generator reads.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction depth, DensityFunction initialDensityWithoutJaggedness, DensityFunction finalDensity) {
    public NoiseRouter mapAll(DensityFunction.Visitor visitor) {
        return new NoiseRouter(depth.mapAll(visitor), initialDensityWithoutJaggedness.mapAll(visitor), finalDensity.mapAll(visitor));
    }
}
