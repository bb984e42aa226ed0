// Stand-in for Minecraft 1.21.1 (net.minecraft.core.HolderOwner): the registry a holder belongs to, for checking where it may be serialized.
package net.minecraft.core;

public interface HolderOwner<T> {
    default boolean canSerializeIn(HolderOwner<T> owner) {
        return owner == this;
    }

    /** The owner standing for a registry: equal for the same registry. */
    static <T> HolderOwner<T> of(Registry<T> registry) {
        return new OfRegistry<>(registry);
    }

    record OfRegistry<T>(Registry<T> registry) implements HolderOwner<T> {
        @Override
        public boolean canSerializeIn(HolderOwner<T> owner) {
            return registry != null && equals(owner);
        }
    }
}
