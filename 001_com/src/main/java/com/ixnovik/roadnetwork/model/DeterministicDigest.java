/*
 * Hashes an ordered list of strings with SHA-256 and returns lowercase hex, feeding each string as
 * a four-byte length followed by its UTF-8 bytes. The length prefix keeps token boundaries
 * distinct, so ("ab","c") and ("a","bc") hash differently.
 */
package com.ixnovik.roadnetwork.model;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;

/** Deterministic SHA-256 encoder with length-prefixed UTF-8 fields. */
public final class DeterministicDigest {
    private DeterministicDigest() { }

    public static String sha256Tokens(String... tokens) {
        // List.of throws NullPointerException on a null element, before any hashing starts.
        return sha256Tokens(List.of(tokens));
    }

    public static String sha256Tokens(List<String> tokens) {
        Objects.requireNonNull(tokens, "tokens");
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String token : tokens) {
                byte[] bytes = Objects.requireNonNull(token, "token")
                        .getBytes(StandardCharsets.UTF_8);
                // The prefix counts encoded bytes, not chars, so "é" is prefixed with 2.
                updateInt(digest, bytes.length);
                digest.update(bytes);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Every Java runtime must provide SHA-256", exception);
        }
    }

    /**
     * Writes the int big-endian, so 5 becomes bytes 00 00 00 05.
     */
    private static void updateInt(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }
}
