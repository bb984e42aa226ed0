/*
 * Provides SHA-256 helpers for building tamper-evident digests of gateway data. There is a plain
 * hex digest of raw bytes, a check for the 64-character lowercase hex form, and a Writer that
 * feeds typed, named, length-prefixed fields into one digest. A Writer first hashes its domain
 * string. Callers then chain field methods in a fixed order and call finish exactly once. The
 * lowercase hex result can be passed to another Writer's root method, so digests nest.
 */
package com.ixnovik.cities.city.gateway;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;

/** Explicitly tagged, endian-stable canonical digest primitives for gateway contracts. */
final class GatewayCanonicalSha256 {
    private GatewayCanonicalSha256() {
    }

    static Writer writer(String domain) {
        return new Writer(domain);
    }

    static String artifactDigest(byte[] bytes) {
        Objects.requireNonNull(bytes, "artifact bytes");
        return HexFormat.of().formatHex(newDigest().digest(bytes));
    }

    static boolean isCanonicalRoot(String value) {
        // HexFormat.of() emits lowercase hex, so every digest produced in this class passes this
        // check. Uppercase, shorter or longer strings fail.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    static final class Writer {
        private final MessageDigest digest = newDigest();
        private boolean finished;

        private Writer(String domain) {
            // The domain is hashed first as an ordinary text field, which separates digests of
            // different record kinds even when their remaining fields coincide.
            text("domain", Objects.requireNonNull(domain, "hash domain"));
        }

        Writer text(String name, String value) {
            ensureOpen();
            Objects.requireNonNull(value, name);
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // Each field is a tag byte, a 4-byte name length, the name bytes, then the value. Text
            // values are also length-prefixed, so ("ab","c") and ("a","bc") hash differently.
            // Example: text("domain","ab") feeds 's', 00 00 00 06, "domain", 00 00 00 02, "ab".
            label(name, (byte) 's');
            integerBytes(bytes.length);
            digest.update(bytes);
            return this;
        }

        Writer root(String name, String value) {
            if (!isCanonicalRoot(value)) {
                throw new IllegalArgumentException(name + " is not a canonical SHA-256 root");
            }
            return text(name, value);
        }

        Writer integer(String name, int value) {
            ensureOpen();
            label(name, (byte) 'i');
            integerBytes(value);
            return this;
        }

        Writer longValue(String name, long value) {
            ensureOpen();
            label(name, (byte) 'l');
            // ByteBuffer writes big-endian by default, so a long always contributes the same 8
            // bytes on every platform.
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
            return this;
        }

        Writer bool(String name, boolean value) {
            ensureOpen();
            label(name, (byte) 'b');
            digest.update((byte) (value ? 1 : 0));
            return this;
        }

        String finish() {
            ensureOpen();
            // MessageDigest.digest resets the digest, so this flag is what stops later calls from
            // silently starting a fresh hash.
            finished = true;
            return HexFormat.of().formatHex(digest.digest());
        }

        private void label(String name, byte tag) {
            Objects.requireNonNull(name, "hash field");
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            digest.update(tag);
            integerBytes(bytes.length);
            digest.update(bytes);
        }

        private void integerBytes(int value) {
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        private void ensureOpen() {
            if (finished) {
                throw new IllegalStateException("Canonical SHA-256 writer is already finished");
            }
        }
    }
}
