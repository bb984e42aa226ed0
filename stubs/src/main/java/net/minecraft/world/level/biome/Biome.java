// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.Biome): a biome's climate, read from data.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;

public final class Biome {
    /**
     * A biome file without an effects field decodes here with all-zero colours, whereas
     * Minecraft's biome codec requires that field.
     */
    public static final Codec<Biome> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.fieldOf("has_precipitation").forGetter(Biome::hasPrecipitation),
            Codec.FLOAT.fieldOf("temperature").forGetter(Biome::getBaseTemperature),
            Codec.FLOAT.fieldOf("downfall").forGetter(Biome::getDownfall),
            net.minecraft.world.level.levelgen.placement.PlacedFeature.LIST_OF_LISTS_CODEC.optionalFieldOf("features", java.util.List.of())
                    .forGetter(b -> b.generationSettings.features().stream().map(set -> set.contents()).toList()),
            BiomeSpecialEffects.CODEC.optionalFieldOf("effects", new BiomeSpecialEffects(0, 0, 0, 0)).forGetter(b -> b.effects),
            MobSpawnSettings.CODEC.forGetter(b -> b.mobSpawnSettings)).apply(instance, Biome::new));
    /** The climate part of a biome. */
    public record ClimateSettings(boolean hasPrecipitation, float temperature, float downfall) {
        public static final com.mojang.serialization.MapCodec<ClimateSettings> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
                Codec.BOOL.fieldOf("has_precipitation").forGetter(ClimateSettings::hasPrecipitation),
                Codec.FLOAT.fieldOf("temperature").forGetter(ClimateSettings::temperature),
                Codec.FLOAT.fieldOf("downfall").forGetter(ClimateSettings::downfall)).apply(instance, ClimateSettings::new));
    }

    public static final Codec<Holder<Biome>> CODEC = RegistryFileCodec.create(Registries.BIOME, DIRECT_CODEC);
    public static final Codec<net.minecraft.core.HolderSet<Biome>> LIST_CODEC = net.minecraft.core.RegistryCodecs.homogeneousList(Registries.BIOME, DIRECT_CODEC);

    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;
    private final BiomeGenerationSettings generationSettings;
    /** The stand-in's vanilla biome files carry no effects or spawns; those biomes get zero colours and no spawners. */
    private BiomeSpecialEffects effects = new BiomeSpecialEffects(0, 0, 0, 0);
    private MobSpawnSettings mobSpawnSettings = new MobSpawnSettings(java.util.Map.of(), java.util.Map.of());

    private Biome(boolean hasPrecipitation, float temperature, float downfall,
            java.util.List<java.util.List<Holder<net.minecraft.world.level.levelgen.placement.PlacedFeature>>> features,
            BiomeSpecialEffects effects, MobSpawnSettings mobSpawnSettings) {
        this(hasPrecipitation, temperature, downfall, features);
        this.effects = effects;
        this.mobSpawnSettings = mobSpawnSettings;
    }
    private final net.neoforged.neoforge.common.world.ModifiableBiomeInfo modifiableBiomeInfo =
            new net.neoforged.neoforge.common.world.ModifiableBiomeInfo(() -> new net.neoforged.neoforge.common.world.ModifiableBiomeInfo.BiomeInfo(
                    new ClimateSettings(hasPrecipitation(), getBaseTemperature(), getDownfall()), effects, getGenerationSettings(), mobSpawnSettings));

    public Biome(boolean hasPrecipitation, float temperature, float downfall) {
        this(hasPrecipitation, temperature, downfall, java.util.List.of());
    }

    public Biome(boolean hasPrecipitation, float temperature, float downfall,
            java.util.List<java.util.List<net.minecraft.core.Holder<net.minecraft.world.level.levelgen.placement.PlacedFeature>>> features) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
        // Every constructor passes an empty carver map, so getCarvers yields nothing for any
        // carving step, whereas Minecraft decodes a biome's carvers from its data.
        this.generationSettings = new BiomeGenerationSettings(java.util.Map.of(), features);
    }

    /** NeoForge: the biome as its modifiers left it. */
    public net.neoforged.neoforge.common.world.ModifiableBiomeInfo modifiableBiomeInfo() {
        return modifiableBiomeInfo;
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
