// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.common.world.BiomeModifier): a data-driven change to biomes, read from data/<ns>/neoforge/biome_modifier/.
package net.neoforged.neoforge.common.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public interface BiomeModifier {
    /** {"type": registered serializer id, ...its fields}. */
    Codec<BiomeModifier> DIRECT_CODEC = Codec.lazyInitialized(() ->
            NeoForgeRegistries.BIOME_MODIFIER_SERIALIZERS.byNameCodec().dispatch(BiomeModifier::codec, codec -> codec));

    /** Changes the biome's settings (the host runs every modifier over every biome once the data is loaded). */
    void modify(Holder<Biome> biome);

    MapCodec<? extends BiomeModifier> codec();
}
