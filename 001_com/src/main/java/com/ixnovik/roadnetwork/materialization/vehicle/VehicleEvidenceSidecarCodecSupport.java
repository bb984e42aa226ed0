/*
 * Provides the shared binary encoding for vehicle evidence sidecars: SHA-256 roots, route ids,
 * enum names, the geometry policy, four limit records and bounded counts. Each writer has a reader
 * that consumes the same fields in the same order. Readers rebuild the value through its
 * constructor, so its range checks run again, and then compare the recomputed root with the
 * persisted one. Bad arguments on the write side throw IllegalArgumentException. Bad or short
 * stream data on the read side throws IOException or EOFException.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;

/** Package-private canonical primitives for vehicle evidence sidecar codecs. */
final class VehicleEvidenceSidecarCodecSupport {
	/**
	 * Route ids are restricted to ASCII, so this byte cap equals the character cap enforced by
	 * requireRouteId.
	 */
	static final int MAX_ROUTE_ID_BYTES = 160;
	/**
	 * Enum name lengths are written as one byte, and 96 fits in its unsigned range.
	 */
	static final int MAX_ENUM_NAME_BYTES = 96;

	private VehicleEvidenceSidecarCodecSupport() {
	}

	/**
	 * The root goes out as raw ASCII with no length prefix, so readers depend on its fixed width.
	 */
	static void writeRoot(DataOutputStream out, String root) throws IOException {
		if (!CanonicalSha256.isSha256(root)) {
			throw new IllegalArgumentException("INVALID_VEHICLE_SIDECAR_ROOT");
		}
		out.write(root.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * Reads exactly 64 bytes, throws EOFException when the stream ends early, and rejects text
	 * that isSha256 does not accept.
	 */
	static String readRoot(DataInputStream in) throws IOException {
		byte[] bytes = in.readNBytes(64);
		if (bytes.length != 64) {
			throw new EOFException("TRUNCATED_VEHICLE_SIDECAR_ROOT");
		}
		String root = new String(bytes, StandardCharsets.US_ASCII);
		if (!CanonicalSha256.isSha256(root)) {
			throw new IOException("CORRUPT_VEHICLE_SIDECAR_ROOT");
		}
		return root;
	}

	/**
	 * The format is a four-byte length followed by the ASCII bytes. Validation runs first, so
	 * nothing is written for a bad id.
	 */
	static void writeRouteId(DataOutputStream out, String routeId) throws IOException {
		requireRouteId(routeId);
		byte[] bytes = routeId.getBytes(StandardCharsets.US_ASCII);
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/**
	 * The length is checked before any bytes are read, which bounds the allocation to 160 bytes. A
	 * negative or zero length is rejected as well.
	 */
	static String readRouteId(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 1 || length > MAX_ROUTE_ID_BYTES) {
			throw new IOException("VEHICLE_SIDECAR_ROUTE_ID_LENGTH_LIMIT");
		}
		byte[] bytes = in.readNBytes(length);
		if (bytes.length != length) {
			throw new EOFException("TRUNCATED_VEHICLE_SIDECAR_ROUTE_ID");
		}
		String routeId = new String(bytes, StandardCharsets.US_ASCII);
		try {
			requireRouteId(routeId);
		} catch (IllegalArgumentException exception) {
			throw new IOException("INVALID_VEHICLE_SIDECAR_ROUTE_ID", exception);
		}
		// ASCII decoding turns bytes it cannot map into replacement characters, so re-encoding and
		// comparing rejects any input that does not round-trip byte for byte.
		if (!Arrays.equals(bytes, routeId.getBytes(StandardCharsets.US_ASCII))) {
			throw new IOException("NON_CANONICAL_VEHICLE_SIDECAR_ROUTE_ID");
		}
		return routeId;
	}

	/**
	 * Only names that start with an uppercase letter, followed by uppercase letters, digits or
	 * underscores, are accepted. The length prefix is a single byte.
	 */
	static void writeEnum(DataOutputStream out, Enum<?> value) throws IOException {
		if (value == null || !value.name().matches("[A-Z][A-Z0-9_]*")) {
			throw new IllegalArgumentException("INVALID_VEHICLE_SIDECAR_ENUM");
		}
		byte[] bytes = value.name().getBytes(StandardCharsets.US_ASCII);
		if (bytes.length < 1 || bytes.length > MAX_ENUM_NAME_BYTES
				|| !value.name().equals(new String(bytes, StandardCharsets.US_ASCII))) {
			throw new IllegalArgumentException("INVALID_VEHICLE_SIDECAR_ENUM");
		}
		out.writeByte(bytes.length);
		out.write(bytes);
	}

	/**
	 * unknownCode becomes the IOException message when the name is well formed but is not a
	 * constant of enumType. This lets each caller report its own code.
	 */
	static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> enumType, String unknownCode)
			throws IOException {
		int length = in.readUnsignedByte();
		if (length < 1 || length > MAX_ENUM_NAME_BYTES) {
			throw new IOException("VEHICLE_SIDECAR_ENUM_NAME_LENGTH_LIMIT");
		}
		byte[] bytes = in.readNBytes(length);
		if (bytes.length != length) {
			throw new EOFException("TRUNCATED_VEHICLE_SIDECAR_ENUM");
		}
		String name = new String(bytes, StandardCharsets.US_ASCII);
		if (!name.matches("[A-Z][A-Z0-9_]*")
				|| !Arrays.equals(bytes, name.getBytes(StandardCharsets.US_ASCII))) {
			throw new IOException("NON_CANONICAL_VEHICLE_SIDECAR_ENUM");
		}
		try {
			return Enum.valueOf(enumType, name);
		} catch (IllegalArgumentException exception) {
			throw new IOException(unknownCode, exception);
		}
	}

	/**
	 * Field order here must match readPolicy exactly. The policy version comes first, then the ten
	 * envelope ints in the envelope record's component order, then the five corridor and step
	 * ints, then the surface count, the sorted surface names and the root.
	 */
	static void writePolicy(DataOutputStream out, VehicleGeometryPolicy policy)
			throws IOException {
		VehicleKinematicEnvelope envelope = policy.envelope();
		out.writeInt(policy.schemaVersion());
		out.writeInt(envelope.schemaVersion());
		out.writeInt(envelope.bodyWidthBlocks());
		out.writeInt(envelope.bodyHeightBlocks());
		out.writeInt(envelope.lateralClearanceBlocks());
		out.writeInt(envelope.verticalClearanceBlocks());
		out.writeInt(envelope.groundClearanceHalfBlocks());
		out.writeInt(envelope.wheelbaseBlocks());
		out.writeInt(envelope.frontOverhangBlocks());
		out.writeInt(envelope.rearOverhangBlocks());
		out.writeInt(envelope.minimumTurnRadiusBlocks());
		out.writeInt(policy.corridorWidthBlocks());
		out.writeInt(policy.corridorHeadroomBlocks());
		out.writeInt(policy.maximumAdjacentHalfStep());
		out.writeInt(policy.minimumHalfStepSpacingBlocks());
		out.writeInt(policy.maximumHalfStepsPerWheelbase());
		out.writeInt(policy.allowedSurfaceBodies().size());
		// Sorting by the enum natural order (ordinal) gives one byte sequence for a set, whatever
		// its iteration order.
		for (VehicleSurfaceBody body : policy.allowedSurfaceBodies()
				.stream().sorted().toList()) {
			writeEnum(out, body);
		}
		writeRoot(out, policy.rootSha256());
	}

	/**
	 * Java evaluates constructor arguments left to right, so the ten readInt calls fill the
	 * envelope in the same order writePolicy wrote them.
	 */
	static VehicleGeometryPolicy readPolicy(DataInputStream in) throws IOException {
		int geometryPolicyVersion = in.readInt();
		VehicleKinematicEnvelope envelope = new VehicleKinematicEnvelope(in.readInt(),
				in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(),
				in.readInt(), in.readInt(), in.readInt(), in.readInt());
		int width = in.readInt();
		int headroom = in.readInt();
		int maximumHalfStep = in.readInt();
		int spacing = in.readInt();
		int maximumHalfStepsPerWheelbase = in.readInt();
		int surfaceCount = in.readInt();
		// The count must be at least 1 and no more than the number of VehicleSurfaceBody
		// constants. A larger count cannot be canonical, because duplicates are refused.
		if (surfaceCount < 1 || surfaceCount > VehicleSurfaceBody.values().length) {
			throw new IOException("VEHICLE_SIDECAR_SURFACE_BODY_COUNT_LIMIT");
		}
		EnumSet<VehicleSurfaceBody> surfaces = EnumSet.noneOf(VehicleSurfaceBody.class);
		VehicleSurfaceBody previous = null;
		for (int index = 0; index < surfaceCount; index++) {
			VehicleSurfaceBody body =
					readEnum(in, VehicleSurfaceBody.class, "UNKNOWN_VEHICLE_SIDECAR_SURFACE_BODY");
			// Each body must have a strictly higher ordinal than the one before. Out-of-order or
			// repeated entries are rejected even though they would produce the same set.
			if (previous != null && previous.compareTo(body) >= 0 || !surfaces.add(body)) {
				throw new IOException("NON_CANONICAL_VEHICLE_SIDECAR_SURFACE_BODIES");
			}
			previous = body;
		}
		// Building the policy repeats all its range checks, and comparing its recomputed root with
		// the stored one catches any field that decoded to a different value.
		VehicleGeometryPolicy policy = new VehicleGeometryPolicy(geometryPolicyVersion,
				envelope, width, headroom, maximumHalfStep, spacing,
				maximumHalfStepsPerWheelbase, surfaces);
		String expectedRoot = readRoot(in);
		if (!policy.rootSha256().equals(expectedRoot)) {
			throw new IOException("VEHICLE_SIDECAR_POLICY_ROOT_MISMATCH");
		}
		return policy;
	}
	static void writeTurnSetLimits(DataOutputStream out, VehicleTurnProfileSetLimits limits)
			throws IOException {
		out.writeInt(limits.maxRoutes());
		out.writeInt(limits.maxTurns());
		out.writeInt(limits.maxSweepCells());
		out.writeLong(limits.maxSourceLookups());
		out.writeLong(limits.maxWorkUnits());
		writeRoot(out, limits.rootSha256());
	}

	/**
	 * Constructor arguments are read left to right: three ints, then two longs, matching
	 * writeTurnSetLimits.
	 */
	static VehicleTurnProfileSetLimits readTurnSetLimits(DataInputStream in) throws IOException {
		VehicleTurnProfileSetLimits limits = new VehicleTurnProfileSetLimits(in.readInt(),
				in.readInt(), in.readInt(), in.readLong(), in.readLong());
		requirePersistedRoot(in, limits.rootSha256(), "VEHICLE_TURN_SET_LIMITS_ROOT_MISMATCH");
		return limits;
	}

	static void writeTurnLimits(DataOutputStream out, VehicleTurnProfileLimits limits)
			throws IOException {
		out.writeInt(limits.maxTurns());
		out.writeInt(limits.maxSweepCells());
		out.writeLong(limits.maxSourceLookups());
		out.writeLong(limits.maxWorkUnits());
		writeRoot(out, limits.rootSha256());
	}

	/**
	 * Reads two ints and two longs in writeTurnLimits order, then checks the root.
	 */
	static VehicleTurnProfileLimits readTurnLimits(DataInputStream in) throws IOException {
		VehicleTurnProfileLimits limits = new VehicleTurnProfileLimits(in.readInt(), in.readInt(),
				in.readLong(), in.readLong());
		requirePersistedRoot(in, limits.rootSha256(), "VEHICLE_TURN_LIMITS_ROOT_MISMATCH");
		return limits;
	}

	static void writeDriveSetLimits(DataOutputStream out, VehicleDriveabilitySetLimits limits)
			throws IOException {
		out.writeInt(limits.maxRoutes());
		out.writeInt(limits.maxStations());
		out.writeInt(limits.maxClaims());
		out.writeLong(limits.maxWorkUnits());
		writeRoot(out, limits.rootSha256());
	}

	/**
	 * Reads three ints and one long in writeDriveSetLimits order.
	 */
	static VehicleDriveabilitySetLimits readDriveSetLimits(DataInputStream in) throws IOException {
		VehicleDriveabilitySetLimits limits = new VehicleDriveabilitySetLimits(in.readInt(),
				in.readInt(), in.readInt(), in.readLong());
		requirePersistedRoot(in, limits.rootSha256(), "VEHICLE_DRIVE_SET_LIMITS_ROOT_MISMATCH");
		return limits;
	}

	static void writeDriveLimits(DataOutputStream out, VehicleDriveabilityLimits limits)
			throws IOException {
		out.writeInt(limits.maxStations());
		out.writeInt(limits.maxClaims());
		out.writeLong(limits.maxWorkUnits());
		writeRoot(out, limits.rootSha256());
	}

	/**
	 * Reads two ints and one long in writeDriveLimits order.
	 */
	static VehicleDriveabilityLimits readDriveLimits(DataInputStream in) throws IOException {
		VehicleDriveabilityLimits limits = new VehicleDriveabilityLimits(in.readInt(),
				in.readInt(), in.readLong());
		requirePersistedRoot(in, limits.rootSha256(), "VEHICLE_DRIVE_LIMITS_ROOT_MISMATCH");
		return limits;
	}

	/**
	 * Allows zero. Negative values read from a corrupt stream fail the same check as oversized
	 * ones.
	 */
	static int boundedCount(DataInputStream in, int maximum, String message) throws IOException {
		int count = in.readInt();
		if (count < 0 || count > maximum) {
			throw new IOException(message);
		}
		return count;
	}

	/**
	 * Same as boundedCount, except that zero is also rejected.
	 */
	static int positiveBoundedCount(DataInputStream in, int maximum, String message)
			throws IOException {
		int count = in.readInt();
		if (count < 1 || count > maximum) {
			throw new IOException(message);
		}
		return count;
	}

	/**
	 * This checks a caller-supplied root, so it throws IllegalArgumentException rather than
	 * IOException, and its message includes the label.
	 */
	static void requireExpectedRoot(String expectedRootSha256, String label) {
		if (!CanonicalSha256.isSha256(expectedRootSha256)) {
			throw new IllegalArgumentException("invalid expected " + label + " root");
		}
	}

	/**
	 * Used where an exception may carry no message, so a stable code is still available.
	 */
	static String messageOr(Throwable throwable, String fallback) {
		return throwable.getMessage() == null ? fallback : throwable.getMessage();
	}

	/**
	 * The persisted root is read and checked for format before the equality test. A malformed root
	 * therefore surfaces as CORRUPT_VEHICLE_SIDECAR_ROOT, not as the mismatch message.
	 */
	private static void requirePersistedRoot(DataInputStream in, String expected, String message)
			throws IOException {
		if (!expected.equals(readRoot(in))) {
			throw new IOException(message);
		}
	}

	/**
	 * Allowed characters are lowercase ASCII letters, digits and . _ : / -. Since each one is a
	 * single byte, the character length limit is also the byte limit.
	 */
	private static void requireRouteId(String routeId) {
		if (routeId == null || routeId.isEmpty() || routeId.length() > MAX_ROUTE_ID_BYTES
				|| !routeId.matches("[a-z0-9._:/-]+")) {
			throw new IllegalArgumentException("INVALID_VEHICLE_SIDECAR_ROUTE_ID");
		}
	}
}
