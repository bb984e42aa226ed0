// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.RecordBuilder): only the members this pack calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

/** Collects encoded map entries, then merges them onto a prefix. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    RecordBuilder<T> setLifecycle(Lifecycle lifecycle);

    RecordBuilder<T> mapError(UnaryOperator<String> onError);

    DataResult<T> build(T prefix);

    default DataResult<T> build(DataResult<T> prefix) { return prefix.flatMap(this::build); }

    default RecordBuilder<T> add(String key, T value) { return add(ops().createString(key), value); }

    default RecordBuilder<T> add(String key, DataResult<T> value) { return add(ops().createString(key), value); }

    default <E> RecordBuilder<T> add(String key, E value, Codec<E> codec) { return add(key, codec.encodeStart(ops(), value)); }

    /** The plain builder every ops gets unless it brings its own. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private DataResult<Map<T, T>> entries = DataResult.success(new LinkedHashMap<>());

        public MapBuilder(DynamicOps<T> ops) { this.ops = ops; }

        @Override
        public DynamicOps<T> ops() { return ops; }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries = entries.map(m -> { m.put(key, value); return m; });
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            entries = entries.apply2((m, v) -> { m.put(key, v); return m; }, value);
            return this;
        }

        @Override
        public RecordBuilder<T> add(DataResult<T> key, DataResult<T> value) {
            entries = entries.apply2((m, kv) -> { m.put(kv.getFirst(), kv.getSecond()); return m; }, key.apply2(Pair::of, value));
            return this;
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            entries = entries.flatMap(m -> result.map(r -> m));
            return this;
        }

        @Override
        public RecordBuilder<T> setLifecycle(Lifecycle lifecycle) {
            entries = entries.setLifecycle(lifecycle);
            return this;
        }

        @Override
        public RecordBuilder<T> mapError(UnaryOperator<String> onError) {
            entries = entries.mapError(onError);
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            // The ops gets the mutable LinkedHashMap, where DataFixerUpper merges an immutable map
            // built from its ImmutableMap builder.
            DataResult<T> built = entries.flatMap(m -> ops.mergeToMap(prefix, m));
            entries = DataResult.success(new LinkedHashMap<>());
            return built;
        }
    }
}
