// Stand-in for Minecraft 1.21.1 (net.minecraft.util.valueproviders.FloatProvider): a float drawn from a distribution; a plain number is a constant.
package net.minecraft.util.valueproviders;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import net.minecraft.util.RandomSource;

public abstract class FloatProvider {
    /** A bare number reads as a constant; any other provider is a map typed by its registered kind. */
    public static final Codec<FloatProvider> CODEC = Codec.lazyInitialized(() -> Codec.either(Codec.FLOAT,
            net.minecraft.core.registries.BuiltInRegistries.FLOAT_PROVIDER_TYPE.byNameCodec()
                    .<FloatProvider>dispatch(FloatProvider::getType, FloatProviderType::codec))
            .xmap(e -> e.<FloatProvider>map(ConstantFloat::of, p -> p),
                    p -> p instanceof ConstantFloat c ? Either.left(c.getValue()) : Either.right(p)));

    public abstract float sample(RandomSource random);

    public abstract FloatProviderType<?> getType();
}
