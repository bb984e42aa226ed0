// Stand-in for Minecraft 1.21.1 (net.minecraft.core.RegistryCodecs): holder sets written as "#tag", one id, or a list.
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Optional;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class RegistryCodecs {
    private RegistryCodecs() {
    }

    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> key) {
        return homogeneousList(key, new Codec<E>() {
            @Override
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return DataResult.error(() -> "Inline elements are not allowed in " + key.location());
            }

            @Override
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                return DataResult.error(() -> "Inline elements are not allowed in " + key.location());
            }
        });
    }

    /** "#ns:tag" for a tag of the registry, else one element or a list of them (ids, or inline with the element codec). */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> key, Codec<E> elementCodec) {
        Codec<Holder<E>> element = RegistryFileCodec.create(key, elementCodec);
        Codec<HolderSet<E>> direct = Codec.either(element.listOf(), element).xmap(
                either -> HolderSet.<E>direct(either.<List<Holder<E>>>map(list -> list, List::of)),
                set -> com.mojang.datafixers.util.Either.<List<Holder<E>>, Holder<E>>left(set.contents()));
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                Optional<String> text = ops.getStringValue(input).result();
                if (text.isEmpty() || !text.get().startsWith("#")) {
                    return direct.decode(ops, input);
                }
                if (!(ops instanceof RegistryOps<T> registryOps)) {
                    return DataResult.error(() -> "Can't look up tags without registries");
                }
                TagKey<E> tag = TagKey.create(key, ResourceLocation.parse(text.get().substring(1)));
                return registryOps.<E>getter(key).flatMap(getter -> getter.get(tag))
                        .<DataResult<Pair<HolderSet<E>, T>>>map(set -> DataResult.success(Pair.of(set, ops.empty())))
                        .orElseGet(() -> DataResult.error(() -> "Missing tag " + tag.location() + " in " + key.location()));
            }

            @Override
            public <T> DataResult<T> encode(HolderSet<E> input, DynamicOps<T> ops, T prefix) {
                return input.unwrapKey().map(tag -> DataResult.success(ops.createString("#" + tag.location())))
                        .orElseGet(() -> direct.encode(input, ops, prefix));
            }
        };
    }
}
