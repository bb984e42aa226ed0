// Stand-in for Minecraft 1.21.1 (net.minecraft.resources.RegistryFileCodec): a holder written as its registry id, or inline when it has none.
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;

public final class RegistryFileCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;
    private final Codec<E> elementCodec;

    private RegistryFileCodec(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        this.registryKey = registryKey;
        this.elementCodec = elementCodec;
    }

    public static <E> RegistryFileCodec<E> create(ResourceKey<? extends Registry<E>> registryKey, Codec<E> elementCodec) {
        return new RegistryFileCodec<>(registryKey, elementCodec);
    }

    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        Optional<ResourceKey<E>> key = input.unwrapKey();
        if (key.isPresent()) return ResourceLocation.CODEC.encode(key.get().location(), ops, prefix);
        return elementCodec.encode(input.value(), ops, prefix);
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        DataResult<Pair<ResourceLocation, T>> id = ResourceLocation.CODEC.decode(ops, input);
        if (id.isError()) return elementCodec.decode(ops, input).map(p -> p.mapFirst(Holder::direct));
        // With ops that carry no registries, an id gives an error here, whereas the game's codec
        // decodes the input inline as an element in that case.
        if (!(ops instanceof RegistryOps<T> registryOps)) return DataResult.error(() -> "Can't look up " + registryKey.location() + " ids without registries");
        Optional<HolderGetter<E>> getter = registryOps.getter(registryKey);
        if (getter.isEmpty()) return DataResult.error(() -> "Registry does not exist: " + registryKey.location());
        ResourceLocation location = id.getOrThrow().getFirst();
        ResourceKey<E> key = ResourceKey.create(registryKey, location);
        return getter.get().get(key).<DataResult<Pair<Holder<E>, T>>>map(h -> DataResult.success(Pair.of(h, id.getOrThrow().getSecond())))
                .orElseGet(() -> DataResult.error(() -> "Failed to get element " + key));
    }
}
