// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.WorldDimensions): the dimensions of a world by stem key.
package net.minecraft.world.level.levelgen;

import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public record WorldDimensions(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
    public WorldDimensions(net.minecraft.core.Registry<LevelStem> stems) {
        this(stems.holders().collect(java.util.stream.Collectors.toMap(net.minecraft.core.Holder.Reference::key, net.minecraft.core.Holder.Reference::value)));
    }
}
