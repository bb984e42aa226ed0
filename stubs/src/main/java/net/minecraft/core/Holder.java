// Stand-in for Minecraft 1.21.1 (net.minecraft.core.Holder): direct and registry-reference holders.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean isBound();

    boolean is(ResourceLocation location);

    boolean is(ResourceKey<T> key);

    boolean is(Predicate<ResourceKey<T>> predicate);

    boolean is(TagKey<T> tag);

    default boolean is(Holder<T> other) {
        return this.equals(other) || unwrapKey().isPresent() && unwrapKey().equals(other.unwrapKey());
    }

    Stream<TagKey<T>> tags();

    /** A direct value may be written anywhere; a registered one only against its own registry. */
    default boolean canSerializeIn(HolderOwner<T> owner) {
        return true;
    }

    Optional<ResourceKey<T>> unwrapKey();

    Kind kind();

    default ResourceKey<T> getKey() {
        return unwrapKey().orElse(null);
    }

    default Holder<T> getDelegate() {
        return this;
    }

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    enum Kind { REFERENCE, DIRECT }

    record Direct<T>(T value) implements Holder<T> {
        public boolean isBound() { return true; }
        public boolean is(ResourceLocation location) { return false; }
        public boolean is(ResourceKey<T> key) { return false; }
        public boolean is(Predicate<ResourceKey<T>> predicate) { return false; }
        public boolean is(TagKey<T> tag) { return false; }
        public Stream<TagKey<T>> tags() { return Stream.of(); }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }
        public Kind kind() { return Kind.DIRECT; }
    }

    class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private T value;
        /**
         * Starting empty makes an unbound reference report no tags, so is(tag) gives false and
         * tags() is empty, whereas Minecraft's Reference throws an IllegalStateException when its
         * tags are read before binding.
         */
        private Set<TagKey<T>> tags = Set.of();

        public Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        public Registry<T> owner() {
            return owner;
        }

        @Override
        public boolean canSerializeIn(HolderOwner<T> owner) {
            return owner.canSerializeIn(HolderOwner.of(this.owner));
        }

        @Override
        public T value() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner);
            }
            return value;
        }

        public void bindValue(T value) {
            this.value = value;
        }

        public void bindTags(java.util.Collection<TagKey<T>> tags) {
            this.tags = Set.copyOf(tags);
        }

        public boolean isBound() { return value != null; }
        public boolean is(ResourceLocation location) { return key.location().equals(location); }
        public boolean is(ResourceKey<T> key) { return this.key == key; }
        public boolean is(Predicate<ResourceKey<T>> predicate) { return predicate.test(key); }
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }
        public Stream<TagKey<T>> tags() { return tags.stream(); }
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }
        public Kind kind() { return Kind.REFERENCE; }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
