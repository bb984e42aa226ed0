// Stand-in for Mojang DataFixerUpper (com.mojang.serialization.DataResult): only the members this pack calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** A value or an error (possibly with a partial value), with the lifecycle of what produced it. */
public final class DataResult<R> {
    /** The error side of a result. */
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue, Lifecycle lifecycle) {
        public String message() { return messageSupplier.get(); }
    }

    private final R value;
    private final boolean success;
    private final Supplier<String> message;
    private final Lifecycle lifecycle;

    private DataResult(R value, boolean success, Supplier<String> message, Lifecycle lifecycle) {
        this.value = value;
        this.success = success;
        this.message = message;
        this.lifecycle = lifecycle;
    }

    /**
     * The one-argument success gives a stable lifecycle here. The library's one-argument success
     * defaults to experimental, so results built without an explicit lifecycle combine and compare
     * differently.
     */
    public static <R> DataResult<R> success(R value) { return success(value, Lifecycle.stable()); }

    public static <R> DataResult<R> success(R value, Lifecycle lifecycle) { return new DataResult<>(value, true, null, lifecycle); }

    /**
     * The error forms that take no lifecycle also default to stable here, where the library's
     * default to experimental.
     */
    public static <R> DataResult<R> error(Supplier<String> message) { return error(message, Lifecycle.stable()); }

    public static <R> DataResult<R> error(Supplier<String> message, Lifecycle lifecycle) { return new DataResult<>(null, false, message, lifecycle); }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) { return error(message, partial, Lifecycle.stable()); }

    public static <R> DataResult<R> error(Supplier<String> message, R partial, Lifecycle lifecycle) {
        return new DataResult<>(partial, false, message, lifecycle);
    }

    public Optional<R> result() { return success ? Optional.ofNullable(value) : Optional.empty(); }

    public Optional<Error<R>> error() {
        return success ? Optional.empty() : Optional.of(new Error<>(message, Optional.ofNullable(value), lifecycle));
    }

    public Optional<R> resultOrPartial() { return Optional.ofNullable(value); }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (!success) onError.accept(message.get());
        return Optional.ofNullable(value);
    }

    public boolean isSuccess() { return success; }

    public boolean isError() { return !success; }

    public boolean hasResultOrPartial() { return value != null; }

    public Lifecycle lifecycle() { return lifecycle; }

    public DataResult<R> setLifecycle(Lifecycle lifecycle) { return new DataResult<>(value, success, message, lifecycle); }

    public DataResult<R> addLifecycle(Lifecycle lifecycle) { return setLifecycle(this.lifecycle.add(lifecycle)); }

    public DataResult<R> setPartial(R partial) { return success ? this : new DataResult<>(partial, false, message, lifecycle); }

    public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return new DataResult<>(value == null ? null : f.apply(value), success, message, lifecycle);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        if (value == null) return new DataResult<>(null, false, message, lifecycle);
        DataResult<T> next = f.apply(value);
        Lifecycle both = lifecycle.add(next.lifecycle);
        if (success) return next.setLifecycle(both);
        Supplier<String> msg = next.success ? message : () -> message.get() + "; " + next.message.get();
        return new DataResult<>(next.value, false, msg, both);
    }

    /** Combines two results; errors of both are kept. */
    public <R2, S> DataResult<S> apply2(BiFunction<R, R2, S> f, DataResult<R2> other) {
        Lifecycle both = lifecycle.add(other.lifecycle);
        S combined = value != null && other.value != null ? f.apply(value, other.value) : null;
        if (success && other.success) return success(combined, both);
        Supplier<String> msg = success ? other.message : other.success ? message : () -> message.get() + "; " + other.message.get();
        return new DataResult<>(combined, false, msg, both);
    }

    public DataResult<R> mapError(UnaryOperator<String> f) {
        if (success) return this;
        Supplier<String> old = message;
        return new DataResult<>(value, false, () -> f.apply(old.get()), lifecycle);
    }

    /** An error with a partial value becomes a success with it, reporting the message. */
    public DataResult<R> promotePartial(Consumer<String> onError) {
        if (success) return this;
        onError.accept(message.get());
        return value == null ? this : success(value, lifecycle);
    }

    public DataResult<R> ifSuccess(Consumer<? super R> c) {
        if (success) c.accept(value);
        return this;
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> c) {
        error().ifPresent(c);
        return this;
    }

    public R getOrThrow() { return getOrThrow(IllegalStateException::new); }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (success) return value;
        throw exception.apply(message.get());
    }

    public R getPartialOrThrow() { return getPartialOrThrow(IllegalStateException::new); }

    public <E extends Throwable> R getPartialOrThrow(Function<String, E> exception) throws E {
        if (value != null) return value;
        throw exception.apply(message.get());
    }

    public R orElse(R other) { return success ? value : other; }

    public R orElseGet(Supplier<? extends R> other) { return success ? value : other.get(); }

    @Override
    public String toString() {
        return success ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "'" + (value == null ? "" : ": " + value) + "]";
    }
}
