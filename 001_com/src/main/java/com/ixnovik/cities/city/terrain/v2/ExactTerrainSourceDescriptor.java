/*
 * Holds the fixed inputs that identify an exact terrain source, rejects any out-of-range or
 * non-canonical value in the compact constructor, and hashes them into one SHA-256 hex root.
 * canonicalRootSha256 first feeds a domain tag into the digest. writeCanonical then feeds each
 * field in a fixed order through the length-prefixed or fixed-width put helpers. Two descriptors
 * therefore share a root only when every field matches.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.regex.Pattern;

/** Exact immutable inputs of a terrain source, validated on construction. */
public record ExactTerrainSourceDescriptor(
        long worldSeed,
        String dimensionId,
        int minimumY,
        int maximumYExclusive,
        String sourceRootSha256,
        String classifierRootSha256,
        NaturalStage stage
) {
    /**
     * Upper bound on maximumYExclusive minus minimumY; a world from -64 to 320 spans 384 and
     * passes.
     */
    private static final int MAX_VERTICAL_SPAN = 4096;
    /**
     * Lowercase namespace:path form; an uppercase letter or a missing colon fails the match.
     */
    private static final Pattern RESOURCE_ID =
            Pattern.compile("[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * Exactly 64 lowercase hex digits; uppercase hex is rejected, so two roots can be compared as
     * plain strings.
     */
    private static final Pattern SHA_256 = Pattern.compile("[0-9a-f]{64}");

    public ExactTerrainSourceDescriptor {
        Objects.requireNonNull(dimensionId, "dimensionId");
        Objects.requireNonNull(sourceRootSha256, "sourceRootSha256");
        Objects.requireNonNull(classifierRootSha256, "classifierRootSha256");
        Objects.requireNonNull(stage, "stage");
        if (!RESOURCE_ID.matcher(dimensionId).matches()) {
            throw new IllegalArgumentException("Dimension id is not canonical");
        }
        // Subtracts in long so extreme bounds cannot wrap: Integer.MIN_VALUE to Integer.MAX_VALUE
        // gives 4294967295 and is rejected, where int arithmetic would give -1.
        long span = (long) maximumYExclusive - minimumY;
        if (span < 1 || span > MAX_VERTICAL_SPAN) {
            throw new IllegalArgumentException(
                    "Exact terrain vertical domain is invalid or unbounded");
        }
        requireRoot(sourceRootSha256, "source");
        requireRoot(classifierRootSha256, "classifier");
        // Any other stage is refused, so every descriptor that can exist carries this one stage.
        if (stage != NaturalStage.FRESH_STRUCTURE_FREE_CARVERS_NO_BLEND) {
            throw new IllegalArgumentException(
                    "Exact terrain requires the fresh, structure-free, no-blending carvers stage");
        }
    }

    public String canonicalRootSha256() {
        MessageDigest digest = sha256();
        put(digest, "dtc-cities:exact-terrain-source-descriptor:v2");
        writeCanonical(digest);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Field order here is part of the hash; reordering or adding a field changes every root.
     */
    void writeCanonical(MessageDigest digest) {
        put(digest, worldSeed);
        put(digest, dimensionId);
        put(digest, minimumY);
        put(digest, maximumYExclusive);
        put(digest, sourceRootSha256);
        put(digest, classifierRootSha256);
        put(digest, stage.name());
    }

    static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** Writes the string length-prefixed so adjacent fields cannot run together. */
    static void put(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    static void put(MessageDigest digest, int value) {
        // Writes four big-endian bytes, which is ByteBuffer's default order; the long overload
        // writes eight.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
    }

    static void put(MessageDigest digest, long value) {
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
    }

    private static void requireRoot(String root, String label) {
        if (!SHA_256.matcher(root).matches()) {
            throw new IllegalArgumentException(label + " root is not canonical SHA-256");
        }
    }
}
