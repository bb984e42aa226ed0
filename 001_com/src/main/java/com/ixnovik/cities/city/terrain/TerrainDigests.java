/*
 * Shared SHA-256 helpers. hash runs a writer against a fresh digest and returns lowercase hex. put
 * feeds a value's toString as UTF-8, preceded by its byte length as a 4-byte big-endian integer,
 * so neighbouring values cannot run together.
 */
package com.ixnovik.cities.city.terrain;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.function.Consumer;

final class TerrainDigests {
    private TerrainDigests() {}

    static String hash(Consumer<MessageDigest> writer) {
        try {
            var digest = MessageDigest.getInstance("SHA-256");
            writer.accept(digest);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
    }

    static void put(MessageDigest digest, Object value) {
        var bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }
}
