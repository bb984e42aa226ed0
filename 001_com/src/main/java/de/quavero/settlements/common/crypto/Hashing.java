/*
 * SHA-256 digests as lowercase hex, plus a format check that matches validates before hashing.
 */
package de.quavero.settlements.common.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Lowercase hex SHA-256 helpers. */
public final class Hashing {
    private Hashing() {
    }

    public static String sha256(byte[] bytes) {
        try {
            // HexFormat.of() writes lowercase digits, giving 64 characters for a 32-byte digest.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    public static boolean isSha256(String value) {
        // Only exactly 64 lowercase hex digits pass, so an uppercase digest does not match.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    public static boolean matches(byte[] bytes, String expectedSha256) {
        // A malformed expected value returns false without hashing the bytes.
        return isSha256(expectedSha256) && sha256(bytes).equals(expectedSha256);
    }
}
