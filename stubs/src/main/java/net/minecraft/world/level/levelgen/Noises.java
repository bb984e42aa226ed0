// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.Noises): keys of the named noises.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Only two keys are declared here, whereas Minecraft's Noises declares many more.
 */
public final class Noises {
    public static final ResourceKey<NormalNoise.NoiseParameters> SURFACE = key("surface");
    public static final ResourceKey<NormalNoise.NoiseParameters> SURFACE_SECONDARY = key("surface_secondary");

    private Noises() {
    }

    private static ResourceKey<NormalNoise.NoiseParameters> key(String path) {
        return ResourceKey.create(Registries.NOISE, ResourceLocation.withDefaultNamespace(path));
    }
}
