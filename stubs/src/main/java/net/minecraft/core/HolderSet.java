// Stand-in for Minecraft 1.21.1 (net.minecraft.core.HolderSet): direct lists and named tags of holders.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() {
        return contents().stream();
    }

    default int size() {
        return contents().size();
    }

    default Holder<T> get(int index) {
        return contents().get(index);
    }

    /**
     * For a named tag this searches the tag's bound list, whereas Minecraft's Named asks the
     * holder whether it carries the tag, so the two can disagree when they are bound differently.
     */
    default boolean contains(Holder<T> holder) {
        return contents().contains(holder);
    }

    default Optional<TagKey<T>> unwrapKey() {
        return Optional.empty();
    }

    /** Whether every holder belongs to the owner's registry (a direct value belongs anywhere). */
    default boolean canSerializeIn(HolderOwner<T> owner) {
        return stream().allMatch(holder -> holder.canSerializeIn(owner));
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return contents().iterator();
    }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    static <T> Direct<T> empty() {
        return new Direct<>(List.of());
    }

    /** A set that holds its holders as a list: the direct lists and the named tags. */
    interface ListBacked<T> extends HolderSet<T> {
    }

    record Direct<T>(List<Holder<T>> contents) implements ListBacked<T> {
    }

    final class Named<T> implements ListBacked<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) {
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }

        public void bind(List<Holder<T>> contents) {
            this.contents = List.copyOf(contents);
        }

        @Override
        public List<Holder<T>> contents() {
            return contents;
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.of(key);
        }
    }
}
