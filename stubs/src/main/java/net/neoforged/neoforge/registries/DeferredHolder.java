// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.registries.DeferredHolder): a holder that binds once its registry has the entry.
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    @SuppressWarnings("unchecked")
    protected Registry<R> getRegistry() {
        return (Registry<R>) BuiltInRegistries.REGISTRY.get(key.registry());
    }

    private Holder<R> bind(boolean throwOnMissing) {
        if (holder == null) {
            Registry<R> registry = getRegistry();
            if (registry != null) {
                holder = registry.getHolder(key).orElse(null);
            } else if (throwOnMissing) {
                throw new IllegalStateException("Registry not present for " + this + ": " + key.registry());
            }
            if (holder == null && throwOnMissing) {
                // When the registry has no entry for the key, this stub throws
                // IllegalStateException here, so get fails this way; NeoForge's bind throws only
                // for a missing registry, and its get then throws NullPointerException for an
                // unbound value.
                throw new IllegalStateException("Registry " + key.registry() + " has no entry for " + key.location());
            }
        }
        return holder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        return (T) bind(true).value();
    }

    public Optional<T> asOptional() {
        return isBound() ? Optional.of(get()) : Optional.empty();
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        return bind(false) != null && holder.isBound();
    }

    public ResourceLocation getId() {
        return key.location();
    }

    @Override
    public ResourceKey<R> getKey() {
        return key;
    }

    @Override
    public Holder<R> getDelegate() {
        return bind(true);
    }

    @Override
    public boolean is(ResourceLocation id) {
        return id.equals(key.location());
    }

    @Override
    public boolean is(ResourceKey<R> other) {
        return other == key;
    }

    @Override
    public boolean is(Predicate<ResourceKey<R>> predicate) {
        return predicate.test(key);
    }

    @Override
    public boolean is(TagKey<R> tag) {
        return bind(false) != null && holder.is(tag);
    }

    @Override
    public Stream<TagKey<R>> tags() {
        return bind(false) != null ? holder.tags() : Stream.empty();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public Kind kind() {
        return Kind.REFERENCE;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Holder<?> h && h.kind() == Kind.REFERENCE && h.getKey() == key;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
