// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.DynamicOps): only the members this pack calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/** How to read and build one kind of encoded tree (JSON, NBT, ...). */
public interface DynamicOps<T> {
    T empty();

    default T emptyMap() { return createMap(Stream.empty()); }

    default T emptyList() { return createList(Stream.empty()); }

    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    default Number getNumberValue(T input, Number defaultValue) { return getNumberValue(input).result().orElse(defaultValue); }

    T createNumeric(Number value);

    default T createByte(byte value) { return createNumeric(value); }

    default T createShort(short value) { return createNumeric(value); }

    default T createInt(int value) { return createNumeric(value); }

    default T createLong(long value) { return createNumeric(value); }

    default T createFloat(float value) { return createNumeric(value); }

    default T createDouble(double value) { return createNumeric(value); }

    default DataResult<Boolean> getBooleanValue(T input) { return getNumberValue(input).map(n -> n.byteValue() != 0); }

    default T createBoolean(boolean value) { return createByte((byte) (value ? 1 : 0)); }

    DataResult<String> getStringValue(T input);

    T createString(String value);

    DataResult<T> mergeToList(T list, T value);

    default DataResult<T> mergeToList(T list, List<T> values) {
        DataResult<T> result = DataResult.success(list);
        for (T value : values) result = result.flatMap(l -> mergeToList(l, value));
        return result;
    }

    DataResult<T> mergeToMap(T map, T key, T value);

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Map.Entry<T, T> e : values.entrySet()) result = result.flatMap(m -> mergeToMap(m, e.getKey(), e.getValue()));
        return result;
    }

    default DataResult<T> mergeToMap(T map, MapLike<T> values) {
        Map<T, T> copy = new LinkedHashMap<>();
        values.entries().forEach(p -> copy.put(p.getFirst(), p.getSecond()));
        return mergeToMap(map, copy);
    }

    /** A primitive can only be written onto an empty prefix. */
    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (!Objects.equals(prefix, empty())) return DataResult.error(() -> "Do not know how to append a primitive value " + value + " to " + prefix, value);
        return DataResult.success(value);
    }

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default DataResult<MapLike<T>> getMap(T input) {
        // Duplicate keys keep the last value here. The library collects with Collectors.toMap and
        // turns the duplicate-key failure into an error result.
        return getMapValues(input).map(entries -> {
            Map<T, T> map = new LinkedHashMap<>();
            entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    T createMap(Stream<Pair<T, T>> map);

    default T createMap(Map<T, T> map) { return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()))); }

    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> input);

    default DataResult<ByteBuffer> getByteBuffer(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            if (!list.stream().allMatch(e -> getNumberValue(e).isSuccess())) return DataResult.error(() -> "Some elements are not bytes: " + input);
            ByteBuffer buffer = ByteBuffer.wrap(new byte[list.size()]);
            for (int i = 0; i < list.size(); i++) buffer.put(i, getNumberValue(list.get(i)).getOrThrow().byteValue());
            return DataResult.success(buffer);
        });
    }

    default T createByteList(ByteBuffer input) {
        ByteBuffer buffer = input.duplicate().clear();
        return createList(IntStream.range(0, buffer.capacity()).mapToObj(i -> createByte(buffer.get(i))));
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            if (!list.stream().allMatch(e -> getNumberValue(e).isSuccess())) return DataResult.error(() -> "Some elements are not ints: " + input);
            return DataResult.success(list.stream().mapToInt(e -> getNumberValue(e).getOrThrow().intValue()));
        });
    }

    default T createIntList(IntStream input) { return createList(input.mapToObj(this::createInt)); }

    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(stream -> {
            List<T> list = stream.toList();
            if (!list.stream().allMatch(e -> getNumberValue(e).isSuccess())) return DataResult.error(() -> "Some elements are not longs: " + input);
            return DataResult.success(list.stream().mapToLong(e -> getNumberValue(e).getOrThrow().longValue()));
        });
    }

    default T createLongList(LongStream input) { return createList(input.mapToObj(this::createLong)); }

    T remove(T input, String key);

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(map -> {
            T value = map.get(key);
            return value == null ? DataResult.error(() -> "No element " + key + " in the map " + input) : DataResult.success(value);
        });
    }

    default ListBuilder<T> listBuilder() { return new ListBuilder.Builder<>(this); }

    default RecordBuilder<T> mapBuilder() { return new RecordBuilder.MapBuilder<>(this); }

    /** Copies a map value of this ops into another ops. */
    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        // A non-map input throws IllegalStateException from getOrThrow in this stub. The library
        // falls back to an empty stream and writes an empty map.
        return outOps.createMap(getMapValues(input).getOrThrow().map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond())))
                .collect(Collectors.toList()).stream());
    }

    /** Copies a list value of this ops into another ops. */
    default <U> U convertList(DynamicOps<U> outOps, T input) {
        // A non-list input likewise throws here, where the library writes an empty list.
        return outOps.createList(getStream(input).getOrThrow().map(e -> convertTo(outOps, e)).collect(Collectors.toList()).stream());
    }
}
