// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.heightproviders.HeightProviderType): a registered kind of height provider and its codec.
package net.minecraft.world.level.levelgen.heightproviders;

import com.mojang.serialization.MapCodec;

public interface HeightProviderType<P extends HeightProvider> {
    /** The vanilla kinds; they register when this type is first used (BuiltInRegistries.bootstrap). */
    HeightProviderType<ConstantHeight> CONSTANT = register("constant", ConstantHeight.CODEC);
    HeightProviderType<UniformHeight> UNIFORM = register("uniform", UniformHeight.CODEC);
    HeightProviderType<BiasedToBottomHeight> BIASED_TO_BOTTOM = register("biased_to_bottom", BiasedToBottomHeight.CODEC);
    HeightProviderType<VeryBiasedToBottomHeight> VERY_BIASED_TO_BOTTOM = register("very_biased_to_bottom", VeryBiasedToBottomHeight.CODEC);
    HeightProviderType<TrapezoidHeight> TRAPEZOID = register("trapezoid", TrapezoidHeight.CODEC);

    MapCodec<P> codec();

    private static <P extends HeightProvider> HeightProviderType<P> register(String name, MapCodec<P> codec) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.HEIGHT_PROVIDER_TYPE, name, () -> codec);
    }
}
