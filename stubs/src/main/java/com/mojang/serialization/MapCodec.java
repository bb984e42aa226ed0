// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.MapCodec): only the members this pack calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** Encodes a value as some entries of a map. */
public abstract class MapCodec<A> {
    public abstract <T> Stream<T> keys(DynamicOps<T> ops);

    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input);

    public abstract <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix);

    public final <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return RecordCodecBuilder.of(getter, this); }

    /** The entries as a map of their own. */
    public Codec<A> codec() {
        MapCodec<A> map = this;
        // Always encodes through ops.mapBuilder() and decodes through ops.getMap, where
        // DataFixerUpper switches to its compressed list form when the ops compress maps.
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return map.encode(input, ops, ops.mapBuilder()).build(prefix); }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(m -> map.decode(ops, m)).map(a -> Pair.of(a, input));
            }

            @Override
            public String toString() { return map.toString(); }
        };
    }

    public MapCodec<A> fieldOf(String name) { return codec().fieldOf(name); }

    public <S> MapCodec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        MapCodec<A> base = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) { return base.keys(ops); }

            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, MapLike<T> input) {
                return base.decode(ops, input).flatMap(a -> to.apply(a).<S>map(s -> s));
            }

            @Override
            public <T> RecordBuilder<T> encode(S input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                DataResult<? extends A> a = from.apply(input);
                if (a.isError()) return prefix.withErrorsFrom(a);
                return base.encode(a.getOrThrow(), ops, prefix);
            }

            // Only the base name, where DataFixerUpper appends "[flatXmapped]" here.
            @Override
            public String toString() { return base.toString(); }
        };
    }

    /**
     * Built on flatXmap, so toString shows the base name alone, where DataFixerUpper's xmap
     * appends "[xmapped]".
     */
    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    /** A failed decode reads as the given value. */
    public MapCodec<A> orElse(A value) {
        MapCodec<A> base = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) { return base.keys(ops); }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                DataResult<A> result = base.decode(ops, input);
                return result.isSuccess() ? result : DataResult.success(value, result.lifecycle());
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return base.encode(input, ops, prefix); }
        };
    }

    public MapCodec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }

    public MapCodec<A> stable() {
        MapCodec<A> base = this;
        // With no toString this prints as Object's default, unlike DataFixerUpper, where the
        // lifecycle-wrapped codec prints as its base.
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) { return base.keys(ops); }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return base.decode(ops, input).setLifecycle(Lifecycle.stable()); }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return base.encode(input, ops, prefix).setLifecycle(Lifecycle.stable());
            }
        };
    }

    public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }

    /** Writes nothing and always reads the given value. */
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.empty(); }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) { return DataResult.success(value.get()); }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) { return prefix; }
        };
    }
}
