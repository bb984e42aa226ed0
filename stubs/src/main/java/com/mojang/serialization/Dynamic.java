// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.Dynamic): only the members this pack calls.
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** A value together with the ops that read it. */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops) { this(ops, ops.empty()); }

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = ops;
        this.value = value == null ? ops.empty() : value;
    }

    public DynamicOps<T> getOps() { return ops; }

    public T getValue() { return value; }

    public <U> Dynamic<U> convert(DynamicOps<U> outOps) {
        return new Dynamic<>(outOps, Objects.equals(ops, outOps) ? castValue() : ops.convertTo(outOps, value));
    }

    @SuppressWarnings("unchecked")
    private <U> U castValue() { return (U) value; }

    public DataResult<Map<Dynamic<T>, Dynamic<T>>> getMapValues() {
        return ops.getMapValues(value).map(entries -> {
            Map<Dynamic<T>, Dynamic<T>> map = new LinkedHashMap<>();
            entries.forEach(p -> map.put(new Dynamic<>(ops, p.getFirst()), new Dynamic<>(ops, p.getSecond())));
            return map;
        });
    }

    /**
     * This returns a DataResult directly, while the library's Dynamic.get returns an
     * OptionalDynamic that wraps the same lookup.
     */
    public DataResult<Dynamic<T>> get(String key) { return ops.get(value, key).map(v -> new Dynamic<>(ops, v)); }

    public DataResult<String> asString() { return ops.getStringValue(value); }

    public DataResult<Number> asNumber() { return ops.getNumberValue(value); }

    public <A> DataResult<A> read(Codec<A> codec) { return codec.parse(ops, value); }

    @Override
    public boolean equals(Object o) { return o instanceof Dynamic<?> d && d.ops.equals(ops) && Objects.equals(d.value, value); }

    @Override
    public int hashCode() { return ops.hashCode() * 31 + Objects.hashCode(value); }

    @Override
    public String toString() { return "Dynamic{" + value + "}"; }
}
