// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.heightproviders.HeightProvider): a Y drawn from a distribution between anchors.
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.serialization.Codec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

public abstract class HeightProvider {
    /**
     * A bare anchor is not read as a constant height here, unlike in Minecraft.
     */
    public static final Codec<HeightProvider> CODEC = Codec.lazyInitialized(() ->
            net.minecraft.core.registries.BuiltInRegistries.HEIGHT_PROVIDER_TYPE.byNameCodec()
                    .<HeightProvider>dispatch(HeightProvider::getType, HeightProviderType::codec));

    public abstract int sample(RandomSource random, WorldGenerationContext context);

    public abstract HeightProviderType<?> getType();
}
