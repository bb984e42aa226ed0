// Stand-in for Minecraft 1.21.1 (net.minecraft.util.KeyDispatchDataCodec): the map codec a dispatched type is written with.
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

public record KeyDispatchDataCodec<A>(MapCodec<A> codec) {
    public static <A> KeyDispatchDataCodec<A> of(MapCodec<A> codec) {
        return new KeyDispatchDataCodec<>(codec);
    }
}
