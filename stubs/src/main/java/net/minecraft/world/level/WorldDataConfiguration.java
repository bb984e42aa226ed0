// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.WorldDataConfiguration): a world's data packs and enabled features.
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;

public record WorldDataConfiguration(DataPackConfig dataPacks, FeatureFlagSet enabledFeatures) {
    /** Vanilla's pack with the default features. */
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(
            new DataPackConfig(java.util.List.of("vanilla"), java.util.List.of()), net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS);
}
