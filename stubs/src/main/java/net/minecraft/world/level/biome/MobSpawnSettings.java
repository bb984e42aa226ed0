// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.MobSpawnSettings): a biome's spawners and spawn costs, kept as read.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;

/**
 * Unlike Minecraft, the entries stay raw data keyed by string, and creature_spawn_probability is
 * not read.
 */
public record MobSpawnSettings(Map<String, Dynamic<?>> spawners, Map<String, Dynamic<?>> spawnCosts) {
    public static final MapCodec<MobSpawnSettings> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, Codec.PASSTHROUGH).optionalFieldOf("spawners", Map.of()).forGetter(MobSpawnSettings::spawners),
            Codec.unboundedMap(Codec.STRING, Codec.PASSTHROUGH).optionalFieldOf("spawn_costs", Map.of()).forGetter(MobSpawnSettings::spawnCosts))
            .apply(instance, MobSpawnSettings::new));
}
