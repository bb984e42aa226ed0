// Stand-in for Minecraft 1.21.1 (net.minecraft.core.RegistryAccess): the registries a level or server sees, as a map by key.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /** The built-in registries plus the given (data-driven) ones, which win on the same key. */
    static RegistryAccess of(Map<ResourceKey<? extends Registry<?>>, Registry<?>> dynamic) {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> all = new LinkedHashMap<>(dynamic);
        return new Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<?> registry = all.get(key);
                if (registry == null) {
                    registry = BuiltInRegistries.REGISTRY.get((ResourceKey) key);
                }
                return Optional.ofNullable((Registry<E>) registry);
            }


            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public java.util.stream.Stream<ResourceKey<? extends Registry<?>>> listRegistries() {
                java.util.Set<ResourceKey<? extends Registry<?>>> keys = new java.util.LinkedHashSet<>();
                for (Object key : BuiltInRegistries.REGISTRY.registryKeySet()) keys.add((ResourceKey<? extends Registry<?>>) key);
                keys.addAll(all.keySet());
                return keys.stream();
            }
        };
    }

    RegistryAccess EMPTY = of(Map.of());

    /** Registries that no longer change: what a running server hands out (every access made by {@link #of} is one). */
    interface Frozen extends RegistryAccess {
    }
}
