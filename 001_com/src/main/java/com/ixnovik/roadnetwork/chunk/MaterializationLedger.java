/*
 * Holds an immutable per-chunk status map tied to a plan root, plus a SHA-256 root computed over
 * that plan root and every entry in key order. planned() seeds each chunk as PLANNED, and
 * transition() returns a new ledger for each status change. encode() and decode() round-trip the
 * ledger as a binary record, and decode() recomputes the trailing root and checks it. Every
 * construction path goes through the private constructor, so the root always matches the map it
 * was computed from.
 */
package com.ixnovik.roadnetwork.chunk;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Immutable planned/materialized/skipped state bound to the corresponding plan root. */
public final class MaterializationLedger {
	/**
	 * Eight-byte schema tag that encode() writes first and decode() compares byte for byte; any
	 * other tag makes decode() fail with LEDGER_SCHEMA_MISMATCH.
	 */
	private static final byte[] MAGIC = "DTCRLED1".getBytes(StandardCharsets.US_ASCII);
	/**
	 * Upper bound on entries, enforced by both planned() and decode(); it also caps how many
	 * entries decode() will read.
	 */
	public static final int MAX_CHUNKS = 262144;

	/**
	 * Only PLANNED can change, and only to MATERIALIZED or SKIPPED. encode() stores the ordinal
	 * while the root hashes the name, so reordering the constants changes the bytes and renaming
	 * them changes the root.
	 */
	public enum Status {
		PLANNED, MATERIALIZED, SKIPPED
	}

	private final String planRootSha256;
	private final Map<ChunkKey, Status> statuses;
	private final String rootSha256;

	private MaterializationLedger(final String planRootSha256, final Map<ChunkKey, Status> states) {
		this.planRootSha256 = planRootSha256;
		this.statuses = Collections.unmodifiableMap(new TreeMap<>(states));
		// The digest covers the domain label, the plan root, the entry count, then x, z and status
		// name for each entry in TreeMap order, so equal maps give equal roots whatever order the
		// caller inserted them in.
		CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:materialization-ledger:v1").put(planRootSha256)
				.put(states.size());
		this.statuses.forEach((key, status) -> digest.put(key.x()).put(key.z()).put(status.name()));
		this.rootSha256 = digest.finish();
	}

	public static MaterializationLedger planned(final String planRootSha256, final Collection<ChunkKey> chunks) {
		requireRoot(planRootSha256);
		Objects.requireNonNull(chunks);
		if (chunks.isEmpty() || chunks.size() > MAX_CHUNKS) {
			throw new IllegalArgumentException("CHUNK_COUNT_LIMIT");
		}
		final TreeMap<ChunkKey, Status> states = new TreeMap<>();
		for (final ChunkKey chunk : chunks) {
			// A null chunk and a repeated chunk both fail with DUPLICATE_CHUNK; put returning a
			// previous value is how a repeat is detected.
			if (chunk == null || states.put(chunk, Status.PLANNED) != null) {
				throw new IllegalArgumentException("DUPLICATE_CHUNK");
			}
		}
		return new MaterializationLedger(planRootSha256, states);
	}

	public MaterializationLedger transition(final ChunkKey chunk, final Status next) {
		Objects.requireNonNull(chunk);
		Objects.requireNonNull(next);
		Status current = statuses.get(chunk);
		if (current == null) {
			throw new IllegalArgumentException("UNKNOWN_CHUNK");
		}
		// Rejects any move to PLANNED, including PLANNED to PLANNED, and any change away from
		// MATERIALIZED or SKIPPED. For example MATERIALIZED to SKIPPED throws, while MATERIALIZED
		// to MATERIALIZED passes here and returns this below.
		if (next == Status.PLANNED || current != Status.PLANNED && current != next) {
			throw new IllegalStateException("INVALID_STATUS_TRANSITION");
		}
		if (current == next) {
			return this;
		}
		TreeMap<ChunkKey, Status> states = new TreeMap<>(statuses);
		states.put(chunk, next);
		return new MaterializationLedger(planRootSha256, states);
	}

	public String planRootSha256() {
		return planRootSha256;
	}

	public String rootSha256() {
		return rootSha256;
	}

	public Map<ChunkKey, Status> statuses() {
		return statuses;
	}

	public Status status(final ChunkKey chunk) {
		return statuses.get(chunk);
	}

	public byte[] encode() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(MAGIC);
			out.write(planRootSha256.getBytes(StandardCharsets.US_ASCII));
			out.writeInt(statuses.size());
			for (Map.Entry<ChunkKey, Status> entry : statuses.entrySet()) {
				out.writeInt(entry.getKey().x());
				out.writeInt(entry.getKey().z());
				out.writeByte(entry.getValue().ordinal());
			}
			out.write(rootSha256.getBytes(StandardCharsets.US_ASCII));
			out.flush();
			return bytes.toByteArray();
		} catch (IOException impossible) {
			throw new AssertionError(impossible);
		}
	}

	public static MaterializationLedger decode(final byte[] payload, final String planRootSha256) throws IOException {
		requireRoot(planRootSha256);
		// Header, one entry (x, z, status) and trailing root at minimum.
		if (payload == null || payload.length < MAGIC.length + 64 + Integer.BYTES + 2 * Integer.BYTES + 1 + 64) {
			throw new IOException("TRUNCATED_LEDGER");
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload))) {
			if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)) {
				throw new IOException("LEDGER_SCHEMA_MISMATCH");
			}
			String storedPlanRoot = new String(in.readNBytes(64), StandardCharsets.US_ASCII);
			if (!storedPlanRoot.equals(planRootSha256)) {
				throw new IOException("PLAN_ROOT_MISMATCH");
			}
			int count = in.readInt();
			if (count < 1 || count > MAX_CHUNKS) {
				throw new IOException("CHUNK_COUNT_LIMIT");
			}
			TreeMap<ChunkKey, Status> states = new TreeMap<>();
			ChunkKey previous = null;
			for (int index = 0; index < count; index++) {
				ChunkKey chunk = new ChunkKey(in.readInt(), in.readInt());
				int ordinal = in.readUnsignedByte();
				// Requiring strictly increasing keys matches the TreeMap order encode() writes and
				// rules out duplicates, so each ledger has exactly one accepted byte layout.
				if (previous != null && chunk.compareTo(previous) <= 0) {
					throw new IOException("UNSORTED_LEDGER");
				}
				if (ordinal >= Status.values().length) {
					throw new IOException("UNKNOWN_LEDGER_STATUS");
				}
				states.put(chunk, Status.values()[ordinal]);
				previous = chunk;
			}
			String storedRoot = new String(in.readNBytes(64), StandardCharsets.US_ASCII);
			if (in.read() != -1) {
				throw new IOException("TRAILING_LEDGER_BYTES");
			}
			MaterializationLedger ledger = new MaterializationLedger(storedPlanRoot, states);
			// The rebuilt ledger hashes the decoded entries afresh, so altered key or status bytes
			// show up as a mismatch with the stored root.
			if (!ledger.rootSha256.equals(storedRoot)) {
				throw new IOException("LEDGER_ROOT_MISMATCH");
			}
			return ledger;
		} catch (EOFException exception) {
			throw new IOException("TRUNCATED_LEDGER", exception);
		}
	}

	private static void requireRoot(final String root) {
		if (!CanonicalSha256.isSha256(root)) {
			throw new IllegalArgumentException("Invalid plan root");
		}
	}
}
