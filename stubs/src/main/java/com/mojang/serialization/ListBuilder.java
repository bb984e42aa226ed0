// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.ListBuilder): only the members this pack calls.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Collects encoded list elements, then merges them onto a prefix. */
public interface ListBuilder<T> {
    DynamicOps<T> ops();

    DataResult<T> build(T prefix);

    ListBuilder<T> add(T value);

    ListBuilder<T> add(DataResult<T> value);

    ListBuilder<T> withErrorsFrom(DataResult<?> result);

    ListBuilder<T> mapError(UnaryOperator<String> onError);

    default DataResult<T> build(DataResult<T> prefix) { return prefix.flatMap(this::build); }

    /** The plain builder every ops gets unless it brings its own. */
    final class Builder<T> implements ListBuilder<T> {
        private final DynamicOps<T> ops;
        private DataResult<List<T>> items = DataResult.success(new ArrayList<>());

        public Builder(DynamicOps<T> ops) { this.ops = ops; }

        @Override
        public DynamicOps<T> ops() { return ops; }

        @Override
        public ListBuilder<T> add(T value) {
            items = items.map(l -> { l.add(value); return l; });
            return this;
        }

        @Override
        public ListBuilder<T> add(DataResult<T> value) {
            items = items.apply2((l, v) -> { l.add(v); return l; }, value);
            return this;
        }

        @Override
        public ListBuilder<T> withErrorsFrom(DataResult<?> result) {
            items = items.flatMap(l -> result.map(r -> l));
            return this;
        }

        @Override
        public ListBuilder<T> mapError(UnaryOperator<String> onError) {
            items = items.mapError(onError);
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            // The ops gets this builder's mutable ArrayList, where DataFixerUpper passes an
            // immutable list; the fresh list started afterwards matches DataFixerUpper.
            DataResult<T> built = items.flatMap(l -> ops.mergeToList(prefix, l));
            items = DataResult.success(new ArrayList<>());
            return built;
        }
    }
}
