package de.calsator.world.port211;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;

/**
 * Reads values from one saved-data compound.
 */

public final class ValueInput
{
    /**
     * The live compound is kept as-is, and tag() returns this same instance.
     */
    private final CompoundTag tag;
    private final HolderLookup.Provider lookup;

    /**
     * Creates one reading view over a compound tag.
     *
     * @param tag the saved-data compound
     * @param lookup the registry lookup provider
     */
    private ValueInput(CompoundTag tag, HolderLookup.Provider lookup)
    {
        this.tag = tag;
        this.lookup = lookup;
    }

    /**
     * Creates one reading view over a compound tag.
     *
     * @param tag the saved-data compound
     * @param lookup the registry lookup provider
     * @return the value-input view
     */
    public static ValueInput of(CompoundTag tag, HolderLookup.Provider lookup)
    {
        return new ValueInput(tag, lookup);
    }

    /**
     * Returns the wrapped compound.
     *
     * @return the saved-data compound
     */
    public CompoundTag tag()
    {
        return tag;
    }

    /**
     * Returns the registry lookup provider used for dynamic NBT contexts.
     *
     * @return the registry lookup provider
     */
    public HolderLookup.Provider lookup()
    {
        return lookup;
    }

    /**
     * Parses one key with a codec; a missing key or a parse failure yields an empty result.
     *
     * @param key the saved-data key
     * @param codec the value codec
     * @param <T> the value type
     * @return the parsed value
     */
    public <T> Optional<T> read(String key, Codec<T> codec)
    {
        var value = tag.get(key);
        if (value == null) return Optional.empty();
        // The context comes from the registry lookup, so codecs that refer to registries can
        // resolve; a parse error is discarded and gives an empty result.
        return codec.parse(lookup.createSerializationContext(NbtOps.INSTANCE), value).result();
    }

    /**
     * Returns one child compound view when the key holds a compound.
     *
     * @param key the saved-data key
     * @return the child view
     */
    public Optional<ValueInput> child(String key)
    {
        // A key holding a value of any other type is treated as missing.
        if (!(tag.get(key) instanceof CompoundTag child)) return Optional.empty();
        return Optional.of(new ValueInput(child, lookup));
    }

    /**
     * Returns a child compound view or an empty substitute.
     *
     * @param key the saved-data key
     * @return the child view
     */
    public ValueInput childOrEmpty(String key)
    {
        // The substitute compound is detached from this tag, so reading from it always gives
        // fallbacks.
        return child(key).orElseGet(() -> new ValueInput(new CompoundTag(), lookup));
    }

    /**
     * Returns one child compound list.
     *
     * @param key the saved-data key
     * @return the child-view list
     */
    public Optional<ValueInputList> childrenList(String key)
    {
        // A non-list value under the key is treated as missing.
        if (!(tag.get(key) instanceof ListTag list)) return Optional.empty();
        return Optional.of(new ValueInputList(list, lookup));
    }

    /**
     * Returns a child compound list or an empty substitute.
     *
     * @param key the saved-data key
     * @return the child-view list
     */
    public ValueInputList childrenListOrEmpty(String key)
    {
        // The substitute list is new and empty, so iterating it yields nothing.
        return childrenList(key).orElseGet(() -> new ValueInputList(new ListTag(), lookup));
    }

    /**
     * Returns one codec-backed typed list.
     *
     * @param key the saved-data key
     * @param codec the element codec
     * @param <T> the element type
     * @return the typed list
     */
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec)
    {
        // A non-list value under the key is treated as missing.
        if (!(tag.get(key) instanceof ListTag list)) return Optional.empty();
        return Optional.of(new TypedInputList<>(list, codec, lookup));
    }

    /**
     * Returns a typed list or an empty substitute.
     *
     * @param key the saved-data key
     * @param codec the element codec
     * @param <T> the element type
     * @return the typed list
     */
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec)
    {
        // The substitute list is new and empty, so iterating it yields nothing.
        return list(key, codec).orElseGet(() -> new TypedInputList<>(new ListTag(), codec, lookup));
    }

    /**
     * Reads one boolean with a fallback.
     *
     * @param key the saved-data key
     * @param fallback the fallback value
     * @return the parsed value
     */
    public boolean getBooleanOr(String key, boolean fallback)
    {
        return Port211.getBooleanOr(tag, key, fallback);
    }

    /**
     * Reads one byte with a fallback.
     *
     * @param key the saved-data key
     * @param fallback the fallback value
     * @return the parsed value
     */
    public byte getByteOr(String key, byte fallback)
    {
        return Port211.getByteOr(tag, key, fallback);
    }

    /**
     * Reads one short with a fallback.
     *
     * @param key the saved-data key
     * @param fallback the fallback value
     * @return the parsed value
     */
    public int getShortOr(String key, short fallback)
    {
        // The value is returned widened to an int.
        return Port211.getShortOr(tag, key, fallback);
    }

    /**
     * Reads one integer when present.
     *
     * @param key the saved-data key
     * @return the parsed value
     */
    public Optional<Integer> getInt(String key)
    {
        return Port211.getInt(tag, key);
    }

    /**
     * Reads one integer with a fallback.
     *
     * @param key the saved-data key
     * @param fallback the fallback value
     * @return the parsed value
     */
    public int getIntOr(String key, int fallback)
    {
        return Port211.getIntOr(tag, key, fallback);
    }

    /**
     * Reads one long when present.
     *
     * @param key the saved-data key
     * @return the parsed value
     */
    public Optional<Long> getLong(String key)
    {
        return Port211.getLong(tag, key);
    }

    /**
     * Reads one long with a fallback.
     *
     * @param key the saved-data key
     * @param fallback the fallback value
     * @return the parsed value
     */
    public long getLongOr(String key, long fallback)
    {
        return Port211.getLongOr(tag, key, fallback);
    }

    /**
     * Reads one float with a fallback.
     *
     * @param key the saved-data key
     * @param fallback the fallback value
     * @return the parsed value
     */
    public float getFloatOr(String key, float fallback)
    {
        return Port211.getFloatOr(tag, key, fallback);
    }

    /**
     * Reads one double with a fallback.
     *
     * @param key the saved-data key
     * @param fallback the fallback value
     * @return the parsed value
     */
    public double getDoubleOr(String key, double fallback)
    {
        return Port211.getDoubleOr(tag, key, fallback);
    }

    /**
     * Reads one string when present.
     *
     * @param key the saved-data key
     * @return the parsed value
     */
    public Optional<String> getString(String key)
    {
        return Port211.getString(tag, key);
    }

    /**
     * Reads one string with a fallback.
     *
     * @param key the saved-data key
     * @param fallback the fallback value
     * @return the parsed value
     */
    public String getStringOr(String key, String fallback)
    {
        return Port211.getStringOr(tag, key, fallback);
    }

    /**
     * Reads one integer array when present.
     *
     * @param key the saved-data key
     * @return the parsed value
     */
    public Optional<int[]> getIntArray(String key)
    {
        return Port211.getIntArray(tag, key);
    }

    /**
     * Iterates compound elements as child input views.
     */
    public static final class ValueInputList implements Iterable<ValueInput>
    {
        private final List<ValueInput> items = new ArrayList<>();

        /**
         * The list is decoded once at construction; later changes to the source list are not seen.
         */
        ValueInputList(ListTag list, HolderLookup.Provider lookup)
        {
            // Non-compound elements are skipped without error, so the count can be lower than the
            // source list's size and source order is kept.
            for (var element : list)
                if (element instanceof CompoundTag compound)
                    items.add(new ValueInput(compound, lookup));
        }

        /**
         * Reports whether the decoded list has no usable entries.
         *
         * @return whether no entries were decoded
         */
        public boolean isEmpty()
        {
            return items.isEmpty();
        }

        /**
         * Streams the decoded entries.
         *
         * @return the entry stream
         */
        public Stream<ValueInput> stream()
        {
            return items.stream();
        }

        /**
         * Iterates the decoded entries in source order.
         *
         * @return the entry iterator
         */
        @Override
        public Iterator<ValueInput> iterator()
        {
            return items.iterator();
        }
    }

    /**
     * Iterates elements decoded by one codec.
     *
     * @param <T> the decoded element type
     */
    public static final class TypedInputList<T> implements Iterable<T>
    {
        private final List<T> items = new ArrayList<>();

        /**
         * The list is decoded once at construction, with one serialization context shared by all
         * elements.
         */
        TypedInputList(ListTag list, Codec<T> codec, HolderLookup.Provider lookup)
        {
            var context = lookup.createSerializationContext(NbtOps.INSTANCE);
            // Elements that fail to parse are dropped without error, and the remaining elements
            // keep their source order.
            for (var element : list)
                codec.parse(context, element).result().ifPresent(items::add);
        }

        /**
         * Reports whether the decoded list has no usable entries.
         *
         * @return whether no entries were decoded
         */
        public boolean isEmpty()
        {
            return items.isEmpty();
        }

        /**
         * Streams the decoded entries.
         *
         * @return the entry stream
         */
        public Stream<T> stream()
        {
            return items.stream();
        }

        /**
         * Iterates the decoded entries in source order.
         *
         * @return the entry iterator
         */
        @Override
        public Iterator<T> iterator()
        {
            return items.iterator();
        }
    }
}
