// Stand-in for Mojang DataFixerUpper (com.mojang.datafixers.util.Either): only the members this pack calls.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft) {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    public static <L, R> Either<L, R> left(L value) { return new Either<>(value, null, true); }

    public static <L, R> Either<L, R> right(R value) { return new Either<>(null, value, false); }

    public Optional<L> left() { return isLeft ? Optional.of(left) : Optional.empty(); }

    public Optional<R> right() { return isLeft ? Optional.empty() : Optional.of(right); }

    public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) {
        return isLeft ? l.apply(left) : r.apply(right);
    }

    /** The left value; a right value is thrown (wrapped unless it is an unchecked exception already). */
    public L orThrow() {
        return map(l -> l, r -> {
            // DataFixerUpper wraps every Throwable, unchecked ones too, in a new RuntimeException;
            // this stub rethrows a RuntimeException as it is.
            if (r instanceof RuntimeException e) throw e;
            if (r instanceof Throwable t) throw new RuntimeException(t);
            throw new RuntimeException(String.valueOf(r));
        });
    }

    public <T> Either<T, R> mapLeft(Function<? super L, ? extends T> f) {
        return isLeft ? left(f.apply(left)) : right(right);
    }

    public <T> Either<L, T> mapRight(Function<? super R, ? extends T> f) {
        return isLeft ? left(left) : right(f.apply(right));
    }

    public Either<L, R> ifLeft(Consumer<? super L> c) {
        if (isLeft) c.accept(left);
        return this;
    }

    public Either<L, R> ifRight(Consumer<? super R> c) {
        if (!isLeft) c.accept(right);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Either<?, ?> e && e.isLeft == isLeft && Objects.equals(e.left, left) && Objects.equals(e.right, right);
    }

    @Override
    public int hashCode() { return Objects.hash(isLeft, left, right); }

    @Override
    public String toString() { return (isLeft ? "Left[" + left : "Right[" + right) + "]"; }
}
