/*
 * Holds the versioned inputs for zone assignment and gives them one canonical JSON form and a
 * SHA-256 hash. Every construction, decoding included, runs the compact constructor. It sorts ring
 * boundaries and trader anchors by their zone's progression index, normalizes the progression
 * hash, and then hands all components to ZoneLayoutValidator. The public CODEC converts through
 * the private Decoded mirror record: decoding builds a snapshot and turns constructor exceptions
 * into DataResult errors, while encoding validates the snapshot again before copying its fields
 * out. canonicalBytes encodes through that codec under a fixed size ceiling, and canonicalHash
 * digests those bytes.
 */
package de.quavero.settlements.runtime.worldgen.zone;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.quavero.settlements.common.codec.DtcJson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Versioned deterministic inputs for zone assignment.
 *
 * <p>Ring boundaries and trader anchors are stored in progression order, and the progression hash is
 * trimmed and lower-cased, so equal inputs always yield the same canonical bytes and hash.</p>
 */
public record ZoneLayoutSnapshot(
	int schemaVersion,
	int layoutVersion,
	Origin origin,
	List<RingBoundary> ringBoundaries,
	long noiseSalt,
	int noiseAmplitudeBlocks,
	List<TraderAnchor> traderAnchors,
	String progressionHash,
	Optional<ZoneTopologyV3> sharedTopology
) {
	public static final int CURRENT_SCHEMA_VERSION = 1;
	/**
	 * Evaluates to 29,999,984 and bounds every coordinate and radius in the nested records, both
	 * in their constructors and in their codecs' intRange checks.
	 */
	public static final int MAXIMUM_RADIUS_BLOCKS = 30_000_000 - 16;
	public static final int MAX_TRADER_ANCHOR_ID_CHARACTERS = 256;
	public static final int MAX_TRADER_ANCHOR_ID_UTF8_BYTES = 256;
	public static final int HARD_MAX_CANONICAL_BYTES = 16 * 1024;
	private static final String RESOURCE_ID_PATTERN = "[a-z0-9_.-]+:[a-z0-9_./-]+";

	/**
	 * A decoded map becomes a snapshot only through the validating constructor, so malformed input
	 * yields a DataResult error instead of an unchecked exception escaping from the codec.
	 */
	public static final Codec<ZoneLayoutSnapshot> CODEC = Decoded.CODEC.flatXmap(
		decoded -> {
			try {
				return DataResult.success(decoded.toSnapshot());
			} catch (final IllegalArgumentException | NullPointerException exception) {
				return DataResult.error(exception::getMessage);
			}
		},
		snapshot -> DataResult.success(Decoded.from(snapshot))
	);

	public ZoneLayoutSnapshot {
		// Normalize into canonical form before validating.
		origin = Objects.requireNonNull(origin, "zone origin");
		ringBoundaries = canonicalBoundaries(ringBoundaries);
		traderAnchors = canonicalAnchors(traderAnchors);
		// A null hash is stored as blank, and " ABC " becomes "abc", so hashes that differ only in
		// case or padding encode identically.
		progressionHash = progressionHash == null ? "" : progressionHash.trim().toLowerCase(Locale.ROOT);
		sharedTopology = sharedTopology == null ? Optional.empty() : sharedTopology;

		ZoneLayoutValidator.validateComponents(
			schemaVersion,
			layoutVersion,
			origin,
			ringBoundaries,
			noiseSalt,
			noiseAmplitudeBlocks,
			traderAnchors,
			progressionHash,
			sharedTopology
		);
	}

	public ZoneLayoutSnapshot(
		final int schemaVersion,
		final int layoutVersion,
		final Origin origin,
		final List<RingBoundary> ringBoundaries,
		final long noiseSalt,
		final int noiseAmplitudeBlocks,
		final List<TraderAnchor> traderAnchors,
		final String progressionHash
	) {
		// Convenience form for layouts without a shared topology; it still runs the full
		// normalization and validation.
		this(schemaVersion, layoutVersion, origin, ringBoundaries, noiseSalt, noiseAmplitudeBlocks, traderAnchors, progressionHash, Optional.empty());
	}

	/** Returns the deterministic JSON encoding used for hashing; rejects forms above the size ceiling. */
	public byte[] canonicalBytes() {
		// getOrThrow throws if encoding fails, which includes any exception raised by the
		// validation in Decoded.from.
		final byte[] bytes = DtcJson.toJsonBytes(CODEC.encodeStart(JsonOps.INSTANCE, this).getOrThrow());
		// The limit is 16,384 bytes, checked after encoding, so an oversized snapshot can exist
		// but cannot be hashed.
		if (bytes.length > HARD_MAX_CANONICAL_BYTES) {
			throw new IllegalStateException("bounded zone-layout canonical form exceeds its structural ceiling");
		}
		return bytes;
	}

	public String canonicalHash() {
		try {
			// The 32-byte digest becomes 64 lowercase hex characters, which are stable for equal
			// canonical bytes.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(canonicalBytes()));
		} catch (final NoSuchAlgorithmException exception) {
			throw new IllegalStateException("SHA-256 is unavailable", exception);
		}
	}

	private static List<RingBoundary> canonicalBoundaries(final List<RingBoundary> boundaries) {
		if (boundaries == null) {
			throw new IllegalArgumentException("ring boundaries are required");
		}
		// Runs before sorting so a null element fails with a named message rather than inside the
		// comparator.
		boundaries.forEach(boundary -> Objects.requireNonNull(boundary, "ring boundary"));
		// Stream sorting of an ordered list is stable, so entries sharing a progression index keep
		// their input order; toList returns an unmodifiable list.
		return boundaries.stream().sorted(Comparator.comparingInt(boundary -> boundary.zone().progressionIndex())).toList();
	}

	private static List<TraderAnchor> canonicalAnchors(final List<TraderAnchor> anchors) {
		if (anchors == null) {
			throw new IllegalArgumentException("trader anchors are required");
		}
		anchors.forEach(anchor -> Objects.requireNonNull(anchor, "trader anchor"));
		return anchors.stream().sorted(Comparator.comparingInt(anchor -> anchor.zone().progressionIndex())).toList();
	}

	public record Origin(int x, int z) {
		public static final Codec<Origin> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.intRange(-MAXIMUM_RADIUS_BLOCKS, MAXIMUM_RADIUS_BLOCKS).fieldOf("x").forGetter(Origin::x),
			Codec.intRange(-MAXIMUM_RADIUS_BLOCKS, MAXIMUM_RADIUS_BLOCKS).fieldOf("z").forGetter(Origin::z)
		).apply(instance, Origin::new));

		public Origin {
			// Widening to long before Math.abs matters because Math.abs(Integer.MIN_VALUE) stays
			// negative and would slip past the bound.
			if (Math.abs((long) x) > MAXIMUM_RADIUS_BLOCKS || Math.abs((long) z) > MAXIMUM_RADIUS_BLOCKS) {
				throw new IllegalArgumentException("zone origin lies outside the supported world border");
			}
		}
	}

	public record RingBoundary(MacroZone zone, int outerRadiusBlocks, int minimumWidthBlocks) {
		public static final Codec<RingBoundary> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			MacroZone.CODEC.fieldOf("zone").forGetter(RingBoundary::zone),
			Codec.intRange(1, MAXIMUM_RADIUS_BLOCKS).fieldOf("outer_radius_blocks").forGetter(RingBoundary::outerRadiusBlocks),
			Codec.intRange(1, MAXIMUM_RADIUS_BLOCKS).fieldOf("minimum_width_blocks").forGetter(RingBoundary::minimumWidthBlocks)
		).apply(instance, RingBoundary::new));

		public RingBoundary {
			Objects.requireNonNull(zone, "ring zone");
			// Only the outermost zone is excluded here; ordering and overlap between rings are
			// left to the validator.
			if (zone == MacroZone.RADIOACTIVE) {
				throw new IllegalArgumentException("the outermost zone has no finite ring boundary");
			}
			if (outerRadiusBlocks < 1 || outerRadiusBlocks > MAXIMUM_RADIUS_BLOCKS) {
				throw new IllegalArgumentException("ring radius outside supported range");
			}
			if (minimumWidthBlocks < 1 || minimumWidthBlocks > MAXIMUM_RADIUS_BLOCKS) {
				throw new IllegalArgumentException("minimum ring width outside supported range");
			}
		}
	}

	public record TraderAnchor(String anchorId, MacroZone zone, int routeOrdinal, int x, int z) {
		public static final Codec<TraderAnchor> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("anchor_id").forGetter(TraderAnchor::anchorId),
			MacroZone.CODEC.fieldOf("zone").forGetter(TraderAnchor::zone),
			Codec.intRange(0, MacroZone.values().length - 1).fieldOf("route_ordinal").forGetter(TraderAnchor::routeOrdinal),
			Codec.intRange(-MAXIMUM_RADIUS_BLOCKS, MAXIMUM_RADIUS_BLOCKS).fieldOf("x").forGetter(TraderAnchor::x),
			Codec.intRange(-MAXIMUM_RADIUS_BLOCKS, MAXIMUM_RADIUS_BLOCKS).fieldOf("z").forGetter(TraderAnchor::z)
		).apply(instance, TraderAnchor::new));

		public TraderAnchor {
			anchorId = normalizeResourceId(anchorId, "trader anchor id");
			Objects.requireNonNull(zone, "trader anchor zone");
			// For example, an anchor whose zone has progression index 2 must carry route ordinal
			// 2, or construction fails.
			if (routeOrdinal != zone.progressionIndex()) {
				throw new IllegalArgumentException("trader anchor route ordinal must match its macro zone");
			}
			if (Math.abs((long) x) > MAXIMUM_RADIUS_BLOCKS || Math.abs((long) z) > MAXIMUM_RADIUS_BLOCKS) {
				throw new IllegalArgumentException("trader anchor lies outside the supported world border");
			}
		}
	}

	private static String normalizeResourceId(final String value, final String fieldName) {
		// " Mod:Trader_1 " becomes "mod:trader_1"; a null id is treated as blank and then fails
		// the pattern, which needs at least one character on each side of the colon.
		final String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
		if (normalized.length() > MAX_TRADER_ANCHOR_ID_CHARACTERS
			|| normalized.getBytes(StandardCharsets.UTF_8).length > MAX_TRADER_ANCHOR_ID_UTF8_BYTES
			|| !normalized.matches(RESOURCE_ID_PATTERN)) {
			throw new IllegalArgumentException(fieldName + " must be a bounded namespaced resource id");
		}
		return normalized;
	}

	/**
	 * Mirrors the snapshot field for field so the codec has a plain carrier whose construction
	 * does not validate, leaving validation to the snapshot constructor.
	 */
	private record Decoded(
		int schemaVersion,
		int layoutVersion,
		Origin origin,
		List<RingBoundary> ringBoundaries,
		long noiseSalt,
		int noiseAmplitudeBlocks,
		List<TraderAnchor> traderAnchors,
		String progressionHash,
		Optional<ZoneTopologyV3> sharedTopology
	) {
		private static final Codec<Decoded> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.INT.fieldOf("schema_version").forGetter(Decoded::schemaVersion),
			Codec.INT.fieldOf("layout_version").forGetter(Decoded::layoutVersion),
			Origin.CODEC.fieldOf("origin").forGetter(Decoded::origin),
			RingBoundary.CODEC.listOf().fieldOf("ring_boundaries").forGetter(Decoded::ringBoundaries),
			Codec.LONG.fieldOf("noise_salt").forGetter(Decoded::noiseSalt),
			Codec.INT.fieldOf("noise_amplitude_blocks").forGetter(Decoded::noiseAmplitudeBlocks),
			TraderAnchor.CODEC.listOf().fieldOf("trader_anchors").forGetter(Decoded::traderAnchors),
			Codec.STRING.fieldOf("progression_hash").forGetter(Decoded::progressionHash),
			ZoneTopologyV3.CODEC.optionalFieldOf("shared_topology").forGetter(Decoded::sharedTopology)
		).apply(instance, Decoded::new));

		/**
		 * Delegating to the canonical constructor is what makes decoded input normalized and
		 * validated.
		 */
		private ZoneLayoutSnapshot toSnapshot() {
			return new ZoneLayoutSnapshot(
				schemaVersion,
				layoutVersion,
				origin,
				ringBoundaries,
				noiseSalt,
				noiseAmplitudeBlocks,
				traderAnchors,
				progressionHash,
				sharedTopology
			);
		}

		private static Decoded from(final ZoneLayoutSnapshot snapshot) {
			// Encoding rechecks the whole snapshot, so only a snapshot that passes validation
			// reaches the JSON output or the hash.
			ZoneLayoutValidator.validate(snapshot);
			return new Decoded(
				snapshot.schemaVersion(),
				snapshot.layoutVersion(),
				snapshot.origin(),
				snapshot.ringBoundaries(),
				snapshot.noiseSalt(),
				snapshot.noiseAmplitudeBlocks(),
				snapshot.traderAnchors(),
				snapshot.progressionHash(),
				snapshot.sharedTopology()
			);
		}
	}
}
