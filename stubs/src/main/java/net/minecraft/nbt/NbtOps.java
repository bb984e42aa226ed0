// Stand-in for Minecraft 1.21.1 (net.minecraft.nbt.NbtOps): only the members this pack calls; builds and reads real NBT trees.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override public Tag empty() { return EndTag.INSTANCE; }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input.getId()) {
            case Tag.TAG_END -> outOps.empty();
            case Tag.TAG_BYTE -> outOps.createByte(((NumericTag) input).getAsByte());
            case Tag.TAG_SHORT -> outOps.createShort(((NumericTag) input).getAsShort());
            case Tag.TAG_INT -> outOps.createInt(((NumericTag) input).getAsInt());
            case Tag.TAG_LONG -> outOps.createLong(((NumericTag) input).getAsLong());
            case Tag.TAG_FLOAT -> outOps.createFloat(((NumericTag) input).getAsFloat());
            case Tag.TAG_DOUBLE -> outOps.createDouble(((NumericTag) input).getAsDouble());
            case Tag.TAG_STRING -> outOps.createString(input.getAsString());
            case Tag.TAG_COMPOUND -> convertMap(outOps, input);
            case Tag.TAG_INT_ARRAY -> outOps.createIntList(java.util.Arrays.stream(((IntArrayTag) input).getAsIntArray()));
            case Tag.TAG_LONG_ARRAY -> outOps.createLongList(java.util.Arrays.stream(((LongArrayTag) input).getAsLongArray()));
            case Tag.TAG_BYTE_ARRAY -> outOps.createByteList(java.nio.ByteBuffer.wrap(((ByteArrayTag) input).getAsByteArray()));
            default -> convertList(outOps, input);
        };
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag number ? DataResult.success(number.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public Tag createNumeric(Number value) { return DoubleTag.valueOf(value.doubleValue()); }
    @Override public Tag createByte(byte value) { return ByteTag.valueOf(value); }
    @Override public Tag createShort(short value) { return ShortTag.valueOf(value); }
    @Override public Tag createInt(int value) { return IntTag.valueOf(value); }
    @Override public Tag createLong(long value) { return LongTag.valueOf(value); }
    @Override public Tag createFloat(float value) { return FloatTag.valueOf(value); }
    @Override public Tag createDouble(double value) { return DoubleTag.valueOf(value); }
    @Override public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        if (list.getId() == Tag.TAG_END) {
            ListTag created = new ListTag();
            created.add(value);
            return DataResult.success(created);
        }
        // Only a ListTag or the empty tag is taken and a differing element type fails, where
        // Minecraft also merges into the array tags and wraps mixed elements in compounds.
        if (!(list instanceof ListTag existing)) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        ListTag copy = existing.copy();
        try {
            copy.add(value);
        } catch (UnsupportedOperationException exception) {
            return DataResult.error(() -> "Mixed list element types: " + list, list);
        }
        return DataResult.success(copy);
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map.getId() != Tag.TAG_END) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag copy = map instanceof CompoundTag compound ? compound.copy() : new CompoundTag();
        copy.put(key.getAsString(), value);
        return DataResult.success(copy);
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(compound.getAllKeys().stream().map(key -> Pair.of((Tag) StringTag.valueOf(key), compound.get(key))));
    }

    @Override
    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag compound = new CompoundTag();
        map.forEach(pair -> compound.put(pair.getFirst().getAsString(), pair.getSecond()));
        return compound;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        // Compound elements come back as they are, where Minecraft unwraps a compound whose only
        // key is empty, so a mixed list built by createList reads back wrapped here.
        return input instanceof CollectionTag<?> collection
                ? DataResult.success(collection.stream().map(tag -> (Tag) tag))
                : DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public Tag createList(Stream<Tag> input) {
        List<Tag> tags = new ArrayList<>(input.toList());
        if (tags.isEmpty()) return new ListTag();
        byte type = tags.getFirst().getId();
        ListTag list = new ListTag();
        // A list of only bytes, ints or longs stays a ListTag here, where Minecraft builds the
        // matching array tag.
        if (tags.stream().allMatch(tag -> tag.getId() == type)) {
            list.addAll(tags);
            return list;
        }
        // Mixed element types are wrapped the way the game does, in compounds with an empty key.
        for (Tag tag : tags) {
            if (tag instanceof CompoundTag compound) {
                list.add(compound);
            } else {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", tag);
                list.add(wrapper);
            }
        }
        return list;
    }

    /** Number lists of one kind are the array tags, as the game writes them. */
    @Override
    public Tag createByteList(java.nio.ByteBuffer input) {
        java.nio.ByteBuffer buffer = input.duplicate().clear();
        byte[] data = new byte[buffer.capacity()];
        buffer.get(data);
        return new ByteArrayTag(data);
    }

    @Override
    public Tag createIntList(java.util.stream.IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    @Override
    public Tag createLongList(java.util.stream.LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    @Override
    public Tag remove(Tag input, String key) {
        if (!(input instanceof CompoundTag compound)) return input;
        CompoundTag copy = compound.copy();
        copy.remove(key);
        return copy;
    }

    @Override public String toString() { return "NBT"; }
}
