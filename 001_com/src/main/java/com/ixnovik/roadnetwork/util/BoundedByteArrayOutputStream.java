/*
 * Collects written bytes in memory like ByteArrayOutputStream but refuses any write that would
 * push the total past a fixed ceiling, throwing LimitExceededException with the caller's message.
 * Both write methods pass through ensureCapacityFor, which grows the buffer by doubling and caps
 * it at the ceiling.
 */
package com.ixnovik.roadnetwork.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Objects;

/**
 * Bounded byte aggregator. The capacity starts at no more than 32 bytes, grows
 * deterministically and never exceeds the declared ceiling.
 */
public final class BoundedByteArrayOutputStream extends ByteArrayOutputStream {
    private final int maximum;
    private final String failure;

    public static final class LimitExceededException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        public LimitExceededException(String message) {
            super(message);
        }
    }

    public BoundedByteArrayOutputStream(int maximum, String failure) {
        // The initial buffer is 32 bytes, or the ceiling if that is smaller. requireMaximum runs
        // first, so a ceiling below 1 fails before any allocation.
        super(Math.min(32, requireMaximum(maximum)));
        this.maximum = maximum;
        this.failure = Objects.requireNonNull(failure, "failure");
        if (failure.isBlank()) {
            throw new IllegalArgumentException("blank failure");
        }
    }

    @Override
    public synchronized void write(int value) {
        ensureCapacityFor(1);
        buf[count++] = (byte) value;
    }

    @Override
    public synchronized void write(byte[] values, int offset, int length) {
        Objects.checkFromIndexSize(offset, length, values.length);
        ensureCapacityFor(length);
        System.arraycopy(values, offset, buf, count, length);
        count += length;
    }

    private void ensureCapacityFor(int additional) {
        // Comparing count with maximum - additional avoids int overflow in count + additional.
        // Negative lengths are rejected with the same exception.
        if (additional < 0 || count > maximum - additional) throw new LimitExceededException(failure);
        int required = count + additional;
        if (required <= buf.length) return;
        // With a ceiling of 100, a 32-byte buffer that needs 35 grows to 64. When 70 is needed
        // next, 64 exceeds 50, so the buffer jumps straight to 100.
        int candidate = Math.max(required, buf.length <= maximum / 2 ? buf.length * 2 : maximum);
        if (candidate > maximum) candidate = maximum;
        buf = Arrays.copyOf(buf, candidate);
    }

    synchronized int backingCapacity() {
        return buf.length;
    }

    private static int requireMaximum(int maximum) {
        if (maximum < 1) throw new IllegalArgumentException("invalid byte ceiling");
        return maximum;
    }
}
