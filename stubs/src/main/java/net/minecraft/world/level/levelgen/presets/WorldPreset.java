// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.presets.WorldPreset): a named set of dimensions with their generators.
package net.minecraft.world.level.levelgen.presets;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.LevelStem;

public class WorldPreset {
    /**
     * Unlike the game, decoding here does not require an overworld entry, so a preset without one
     * decodes and overworld() gives empty.
     */
    public static final com.mojang.serialization.Codec<WorldPreset> DIRECT_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(instance -> instance.group(
            com.mojang.serialization.Codec.unboundedMap(net.minecraft.resources.ResourceLocation.CODEC.xmap(
                    id -> ResourceKey.create(net.minecraft.core.registries.Registries.LEVEL_STEM, id), ResourceKey::location), LevelStem.CODEC)
                    .fieldOf("dimensions").forGetter(preset -> preset.dimensions)).apply(instance, WorldPreset::new));
    private final Map<ResourceKey<LevelStem>, LevelStem> dimensions;

    public WorldPreset(Map<ResourceKey<LevelStem>, LevelStem> dimensions) {
        this.dimensions = Map.copyOf(dimensions);
    }

    public net.minecraft.world.level.levelgen.WorldDimensions createWorldDimensions() {
        return new net.minecraft.world.level.levelgen.WorldDimensions(dimensions);
    }

    public Optional<LevelStem> overworld() {
        return Optional.ofNullable(dimensions.get(LevelStem.OVERWORLD));
    }
}
