// Stand-in for Minecraft 1.21.1 (net.minecraft.util.valueproviders.FloatProviderType): a registered kind of float provider and its codec.
package net.minecraft.util.valueproviders;

import com.mojang.serialization.MapCodec;

public interface FloatProviderType<P extends FloatProvider> {
    /** The vanilla kinds; they register when this type is first used (BuiltInRegistries.bootstrap). */
    FloatProviderType<ConstantFloat> CONSTANT = register("constant", ConstantFloat.CODEC);
    FloatProviderType<UniformFloat> UNIFORM = register("uniform", UniformFloat.CODEC);
    FloatProviderType<ClampedNormalFloat> CLAMPED_NORMAL = register("clamped_normal", ClampedNormalFloat.CODEC);
    FloatProviderType<TrapezoidFloat> TRAPEZOID = register("trapezoid", TrapezoidFloat.CODEC);

    MapCodec<P> codec();

    private static <P extends FloatProvider> FloatProviderType<P> register(String name, MapCodec<P> codec) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.FLOAT_PROVIDER_TYPE, name, () -> codec);
    }
}
