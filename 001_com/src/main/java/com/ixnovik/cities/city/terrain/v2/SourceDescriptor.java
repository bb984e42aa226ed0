/*
 * Holds a terrain source's seed, dimension, vertical range, three SHA-256 roots and stage, and
 * validates them on construction. canonicalRootSha256 and writeCanonical hash the fields in one
 * fixed order, the first into a fresh digest behind a version tag, the second into a digest the
 * caller owns. The static sha256 and put helpers give a fixed byte encoding.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.regex.Pattern;

public record SourceDescriptor(
		long worldSeed, String dimensionId, int minimumY, int maximumYExclusive,
		String generatorRootSha256, String settingsRootSha256,
		String classifierRootSha256, Stage stage) {
	private static final int MAX_VERTICAL_SPAN = 4_096;
	private static final Pattern RESOURCE_ID = Pattern.compile(
			"[a-z0-9_.-]+:[a-z0-9/._-]+");
	private static final Pattern SHA_256 = Pattern.compile("[0-9a-f]{64}");

	public enum Stage {
		NOISE_ESTIMATE
	}

	public SourceDescriptor {
		Objects.requireNonNull(dimensionId, "dimensionId");
		Objects.requireNonNull(generatorRootSha256, "generatorRootSha256");
		Objects.requireNonNull(settingsRootSha256, "settingsRootSha256");
		Objects.requireNonNull(classifierRootSha256, "classifierRootSha256");
		Objects.requireNonNull(stage, "stage");
		if (!RESOURCE_ID.matcher(dimensionId).matches()) {
			throw new IllegalArgumentException("Dimension id is not canonical");
		}
		// Computed in long so extreme int bounds cannot overflow; -64 to 320 gives 384 and passes,
		// while equal bounds give 0 and fail.
		long span = (long) maximumYExclusive - minimumY;
		if (span < 1L || span > MAX_VERTICAL_SPAN) {
			throw new IllegalArgumentException(
					"Source vertical domain is invalid or unbounded");
		}
		requireRoot(generatorRootSha256, "generator");
		requireRoot(settingsRootSha256, "settings");
		requireRoot(classifierRootSha256, "classifier");
		// NOISE_ESTIMATE is the only stage accepted.
		if (stage != Stage.NOISE_ESTIMATE) {
			throw new IllegalArgumentException("Unsupported surface source stage");
		}
	}

	/**
	 * Version tag first, then every field in declaration order.
	 */
	public String canonicalRootSha256() {
		MessageDigest digest = sha256();
		put(digest, "dtc-cities:terrain-source-descriptor:v2");
		put(digest, worldSeed);
		put(digest, dimensionId);
		put(digest, minimumY);
		put(digest, maximumYExclusive);
		put(digest, generatorRootSha256);
		put(digest, settingsRootSha256);
		put(digest, classifierRootSha256);
		put(digest, stage.name());
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * Same field order as canonicalRootSha256 but without the tag; the caller finishes the digest.
	 */
	void writeCanonical(MessageDigest digest) {
		put(digest, worldSeed);
		put(digest, dimensionId);
		put(digest, minimumY);
		put(digest, maximumYExclusive);
		put(digest, generatorRootSha256);
		put(digest, settingsRootSha256);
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

	/**
	 * A 4-byte big-endian length comes before the UTF-8 bytes, so "ab","c" and "a","bc" hash
	 * differently.
	 */
	static void put(MessageDigest digest, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
		digest.update(bytes);
	}

	static void put(MessageDigest digest, int value) {
		// Ints and longs are written at a fixed width, big-endian, with no length prefix.
		digest.update(ByteBuffer.allocate(4).putInt(value).array());
	}

	static void put(MessageDigest digest, long value) {
		digest.update(ByteBuffer.allocate(8).putLong(value).array());
	}

	private static void requireRoot(String value, String name) {
		if (!SHA_256.matcher(value).matches()) {
			throw new IllegalArgumentException(
					name + " root is not canonical SHA-256");
		}
	}
}
