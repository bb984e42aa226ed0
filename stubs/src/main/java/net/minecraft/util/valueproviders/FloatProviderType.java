// Stand-in for Minecraft 1.21.1 (net.minecraft.util.valueproviders.FloatProviderType): a registered kind of float provider and its codec.
package net.minecraft.util.valueproviders;

import com.mojang.serialization.MapCodec;

public interface FloatProviderType<P> {
    MapCodec<P> codec();
}
