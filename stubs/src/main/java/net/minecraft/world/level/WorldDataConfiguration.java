// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.WorldDataConfiguration): a world's data packs and enabled features.
package net.minecraft.world.level;

import net.minecraft.world.flag.FeatureFlagSet;

public record WorldDataConfiguration(DataPackConfig dataPacks, FeatureFlagSet enabledFeatures) {
}
