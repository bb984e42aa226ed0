// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.Codec): only the members this pack calls.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

/** Encodes values of A into any ops' tree and decodes them back. */
public interface Codec<A> {
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) { return encode(input, ops, ops.empty()); }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) { return decode(ops, input).map(Pair::getFirst); }

    default <T> DataResult<A> parse(Dynamic<T> input) { return parse(input.getOps(), input.getValue()); }

    /** Base of the codecs that read and write one value with no prefix. */
    abstract class Primitive<A> implements Codec<A> {
        private final String name;

        protected Primitive(String name) { this.name = name; }

        protected abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);

        protected abstract <T> T write(DynamicOps<T> ops, A value);

        @Override
        public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return ops.mergeToPrimitive(prefix, write(ops, input)); }

        @Override
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return read(ops, input).map(r -> Pair.of(r, ops.empty())); }

        @Override
        public String toString() { return name; }
    }

    Codec<Boolean> BOOL = new Primitive<>("Bool") {
        protected <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
        protected <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
    };
    Codec<Byte> BYTE = new Primitive<>("Byte") {
        protected <T> DataResult<Byte> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::byteValue); }
        protected <T> T write(DynamicOps<T> ops, Byte value) { return ops.createByte(value); }
    };
    Codec<Short> SHORT = new Primitive<>("Short") {
        protected <T> DataResult<Short> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::shortValue); }
        protected <T> T write(DynamicOps<T> ops, Short value) { return ops.createShort(value); }
    };
    Codec<Integer> INT = new Primitive<>("Int") {
        protected <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
        protected <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
    };
    Codec<Long> LONG = new Primitive<>("Long") {
        protected <T> DataResult<Long> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
        protected <T> T write(DynamicOps<T> ops, Long value) { return ops.createLong(value); }
    };
    Codec<Float> FLOAT = new Primitive<>("Float") {
        protected <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
        protected <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
    };
    Codec<Double> DOUBLE = new Primitive<>("Double") {
        protected <T> DataResult<Double> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }
        protected <T> T write(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }
    };
    Codec<String> STRING = new Primitive<>("String") {
        protected <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
        protected <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
    };
    Codec<ByteBuffer> BYTE_BUFFER = new Primitive<>("ByteBuffer") {
        protected <T> DataResult<ByteBuffer> read(DynamicOps<T> ops, T input) { return ops.getByteBuffer(input); }
        protected <T> T write(DynamicOps<T> ops, ByteBuffer value) { return ops.createByteList(value); }
    };
    Codec<java.util.stream.IntStream> INT_STREAM = new Primitive<>("IntStream") {
        protected <T> DataResult<java.util.stream.IntStream> read(DynamicOps<T> ops, T input) { return ops.getIntStream(input); }
        protected <T> T write(DynamicOps<T> ops, java.util.stream.IntStream value) { return ops.createIntList(value); }
    };
    /** Keeps the tree as it is, with its ops. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            // DataFixerUpper returns the prefix unchanged when the input already holds its ops'
            // empty value, and marks PASSTHROUGH results experimental; this stub does neither.
            T value = input.convert(ops).getValue();
            if (Objects.equals(prefix, ops.empty())) return DataResult.success(value);
            return ops.getMap(value).flatMap(map -> ops.mergeToMap(prefix, map));
        }

        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }
    };

    static <A> Codec<A> unit(java.util.function.Supplier<A> value) { return MapCodec.unit(value).codec(); }

    static <A> Codec<A> unit(A value) { return unit(() -> value); }

    /** A codec built on first use, for codecs that refer to themselves. */
    static <A> Codec<A> lazyInitialized(java.util.function.Supplier<Codec<A>> delegate) {
        // DataFixerUpper builds the delegate codec once and reuses it; here delegate.get() runs
        // again on every encode and decode.
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return delegate.get().encode(input, ops, prefix); }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return delegate.get().decode(ops, input); }
        };
    }

    static Codec<Integer> intRange(int min, int max) { return INT.validate(checkRange(min, max)); }

    static Codec<Float> floatRange(float min, float max) { return FLOAT.validate(checkRange(min, max)); }

    static Codec<Double> doubleRange(double min, double max) { return DOUBLE.validate(checkRange(min, max)); }

    static <N extends Number & Comparable<N>> Function<N, DataResult<N>> checkRange(N min, N max) {
        return value -> value.compareTo(min) >= 0 && value.compareTo(max) <= 0
                ? DataResult.success(value)
                : DataResult.error(() -> "Value " + value + " outside of range [" + min + ":" + max + "]", value);
    }

    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        // Unlike DataFixerUpper's EitherCodec, which prints as EitherCodec[first, second], this
        // codec has Object's toString.
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Either<F, S> input, DynamicOps<T> ops, T prefix) {
                return input.map(f -> first.encode(f, ops, prefix), s -> second.encode(s, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<Either<F, S>, T>> decode(DynamicOps<T> ops, T input) {
                DataResult<Pair<Either<F, S>, T>> f = first.decode(ops, input).map(p -> p.mapFirst(Either::left));
                if (f.isSuccess()) return f;
                DataResult<Pair<Either<F, S>, T>> s = second.decode(ops, input).map(p -> p.mapFirst(Either::right));
                if (s.isSuccess()) return s;
                return f.apply2((a, b) -> a, s).mapError(m -> "Failed to parse either. " + m);
            }
        };
    }

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                RecordBuilder<T> builder = ops.mapBuilder();
                input.forEach((k, v) -> builder.add(keyCodec.encodeStart(ops, k), elementCodec.encodeStart(ops, v)));
                return builder.build(prefix);
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    DataResult<Map<K, V>> result = DataResult.success(new LinkedHashMap<>());
                    for (Pair<T, T> e : map.entries().toList()) {
                        DataResult<Pair<K, V>> entry = keyCodec.parse(ops, e.getFirst()).apply2(Pair::of, elementCodec.parse(ops, e.getSecond()));
                        // Here a repeated key keeps its last value; DataFixerUpper keeps the first
                        // and adds a duplicate-entry error.
                        result = result.apply2((m, p) -> { m.put(p.getFirst(), p.getSecond()); return m; }, entry);
                    }
                    return result.map(m -> Pair.of(Collections.unmodifiableMap(m), input));
                });
            }
        };
    }

    /** A list whose size must lie in [minSize, maxSize]. */
    default Codec<List<A>> listOf(int minSize, int maxSize) {
        return listOf().validate(list -> list.size() >= minSize && list.size() <= maxSize ? DataResult.success(list)
                : DataResult.error(() -> "List size " + list.size() + " outside [" + minSize + ", " + maxSize + "]"));
    }

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
                ListBuilder<T> builder = ops.listBuilder();
                for (A a : input) builder.add(element.encodeStart(ops, a));
                return builder.build(prefix);
            }

            @Override
            public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    DataResult<List<A>> result = DataResult.success(new ArrayList<>());
                    for (T t : stream.toList()) result = result.apply2((l, a) -> { l.add(a); return l; }, element.parse(ops, t));
                    return result.map(l -> Pair.of(List.copyOf(l), ops.empty()));
                });
            }

            @Override
            public String toString() { return "ListCodec[" + element + "]"; }
        };
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).<A>map(a -> a).flatMap(a -> base.encode(a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return base.decode(ops, input).flatMap(p -> to.apply(p.getFirst()).<S>map(s -> s).map(s -> Pair.of(s, p.getSecond())));
            }

            // DataFixerUpper names the result after the base with [flatXmapped] appended, or
            // [xmapped] for xmap; here the base's name is reused as is.
            @Override
            public String toString() { return base.toString(); }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to, Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatComapMap(Function<? super A, ? extends S> to, Function<? super S, ? extends DataResult<? extends A>> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), from);
    }

    default Codec<A> validate(Function<A, DataResult<A>> check) { return flatXmap(check, check); }

    default Codec<A> withLifecycle(Lifecycle lifecycle) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) { return base.encode(input, ops, prefix).setLifecycle(lifecycle); }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) { return base.decode(ops, input).setLifecycle(lifecycle); }
        };
    }

    default Codec<A> stable() { return withLifecycle(Lifecycle.stable()); }

    /** The value under one key of a map. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> base = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.of(ops.createString(name)); }

            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.error(() -> "No key " + name + " in " + input);
                return base.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return prefix.add(name, base.encodeStart(ops, input));
            }

            @Override
            public String toString() { return "Field[" + name + ": " + base + "]"; }
        };
    }

    /** An absent key reads as empty; an empty value is not written. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> base = this;
        return new MapCodec<>() {
            @Override
            public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.of(ops.createString(name)); }

            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
                T value = input.get(name);
                if (value == null) return DataResult.success(Optional.empty());
                return base.parse(ops, value).map(Optional::of).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
                return input.isPresent() ? prefix.add(name, base.encodeStart(ops, input.get())) : prefix;
            }
        };
    }

    /** An absent key reads as the default; the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue), a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    /** A map holding the type under typeKey and the rest of the value read by that type's codec. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        Codec<A> typeCodec = this;
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
                A t = type.apply(input);
                MapCodec<E> c = (MapCodec<E>) codec.apply(t);
                RecordBuilder<T> builder = ops.mapBuilder();
                builder.add(typeKey, typeCodec.encodeStart(ops, t));
                return c.encode(input, ops, builder).build(prefix);
            }

            @Override
            public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> {
                    T typeValue = map.get(typeKey);
                    if (typeValue == null) return DataResult.error(() -> "Input does not contain a key [" + typeKey + "]: " + input);
                    return typeCodec.parse(ops, typeValue).flatMap(t -> codec.apply(t).decode(ops, map).<E>map(e -> e))
                            .map(e -> Pair.of(e, input));
                });
            }
        };
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    default <E> Codec<E> dispatchStable(Function<? super E, ? extends A> type, Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec).stable();
    }
}
