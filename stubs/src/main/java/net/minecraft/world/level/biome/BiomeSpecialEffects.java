// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.BiomeSpecialEffects): a biome's fog, water and sky colours.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record BiomeSpecialEffects(int fogColor, int waterColor, int waterFogColor, int skyColor) {
    /**
     * Decodes only the four required colours. Minecraft's codec also reads optional foliage,
     * grass, particle, sound and music entries.
     */
    public static final Codec<BiomeSpecialEffects> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("fog_color").forGetter(BiomeSpecialEffects::fogColor),
            Codec.INT.fieldOf("water_color").forGetter(BiomeSpecialEffects::waterColor),
            Codec.INT.fieldOf("water_fog_color").forGetter(BiomeSpecialEffects::waterFogColor),
            Codec.INT.fieldOf("sky_color").forGetter(BiomeSpecialEffects::skyColor)).apply(instance, BiomeSpecialEffects::new));
}
