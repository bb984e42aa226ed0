// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.biome.BiomeSource): a source of biomes, decoded by its registered type.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

public abstract class BiomeSource implements BiomeResolver {
    public static final Codec<BiomeSource> CODEC = BuiltInRegistries.BIOME_SOURCE.byNameCodec()
            .dispatchStable(BiomeSource::codec, Function.identity());

    private Set<Holder<Biome>> possibleBiomes;

    protected BiomeSource() {
    }

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    /** Every biome this source can return, collected once. */
    public Set<Holder<Biome>> possibleBiomes() {
        // This returns a modifiable set built on the first call, whereas Minecraft memoizes an
        // immutable set.
        if (possibleBiomes == null)
            possibleBiomes = collectPossibleBiomes().distinct().collect(Collectors.toCollection(LinkedHashSet::new));
        return possibleBiomes;
    }
}
