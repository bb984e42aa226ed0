// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.Biome): a biome's climate, read from data.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public final class Biome {
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::hasPrecipitation),
            Codec.FLOAT.fieldOf("temperature").forGetter(Biome::getBaseTemperature),
            Codec.FLOAT.fieldOf("downfall").forGetter(Biome::getDownfall),
            net.minecraft.world.level.levelgen.placement.PlacedFeature.LIST_OF_LISTS_CODEC.optionalFieldOf("features", java.util.List.of())
                    .forGetter(b -> b.generationSettings.features().stream().map(set -> set.contents()).toList())).apply(instance, Biome::new));
    public static final Codec<Holder<Biome>> CODEC = RegistryFileCodec.create(Registries.BIOME, DIRECT_CODEC);

    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;
    private final BiomeGenerationSettings generationSettings;

    public Biome(boolean hasPrecipitation, float temperature, float downfall) {
        this(hasPrecipitation, temperature, downfall, java.util.List.of());
    }

    public Biome(boolean hasPrecipitation, float temperature, float downfall,
            java.util.List<java.util.List<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.placement.PlacedFeature>>> features) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
        this.generationSettings = new BiomeGenerationSettings(java.util.Map.of(), features);
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public float getBaseTemperature() {
        return temperature;
    }

    public float getDownfall() {
        return downfall;
    }
}
