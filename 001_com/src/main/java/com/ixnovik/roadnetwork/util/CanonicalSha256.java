/*
 * Feeds a SHA-256 digest with a domain string followed by values and returns the result as
 * lowercase hex. Each value is written as a 4-byte big-endian length followed by its UTF-8 or raw
 * bytes. Numbers and booleans go through the string path, so put(5L) hashes the same as put("5"),
 * and put(true) the same as put("1").
 */
package com.ixnovik.roadnetwork.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Canonical SHA-256 framing.
 *
 * <p>
 * UTF-8 strings and byte arrays are length-prefixed and nulls are rejected, so
 * adjacent inputs cannot collide across boundaries.
 */
public final class CanonicalSha256 {
    private final MessageDigest digest;

    public CanonicalSha256(String domain) {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
        // The domain is framed like any other value, so a null domain fails here, and different
        // domains give different digests for the same values.
        put(domain);
    }

    public CanonicalSha256 put(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Canonical value is null");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        putLength(bytes.length);
        digest.update(bytes);
        return this;
    }

    public CanonicalSha256 put(long value) {
        return put(Long.toString(value));
    }

    public CanonicalSha256 put(boolean value) {
        return put(value ? "1" : "0");
    }

    public CanonicalSha256 putBytes(byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException("Canonical bytes are null");
        }
        putLength(value.length);
        digest.update(value);
        return this;
    }

    public String finish() {
        // MessageDigest.digest resets its state, so any put after this starts without the domain
        // prefix.
        return HexFormat.of().formatHex(digest.digest());
    }

    public static String bytes(byte[] value) {
        try {
            // Plain SHA-256 of the bytes, with no length prefix and no domain.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value));
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    public static boolean isSha256(String value) {
        // Accepts exactly 64 lowercase hex characters; uppercase hex and null are rejected.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    private void putLength(int length) {
        digest.update((byte) (length >>> 24));
        digest.update((byte) (length >>> 16));
        digest.update((byte) (length >>> 8));
        digest.update((byte) length);
    }
}
