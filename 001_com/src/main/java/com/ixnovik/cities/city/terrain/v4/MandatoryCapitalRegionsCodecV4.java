/*
 * Serializes a mandatory-capital plan to a self-checking byte snapshot and reads it back. encode
 * writes the payload fields in a fixed big-endian order through DataOutputStream. It then wraps
 * the payload in magic bytes and a length prefix and appends a SHA-256 digest computed under a
 * domain prefix. decode checks the envelope and digest before parsing, then re-encodes the result
 * and demands identical bytes, so each plan has exactly one accepted encoding. The field order in
 * encode and decodePayload must stay in lockstep, and both share the string, bounds and digest
 * helpers.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class MandatoryCapitalRegionsCodecV4 {
    /**
     * Marker that introduces the optional trailing terrain-profile field; decodePayload looks for
     * it only when payload bytes remain after the protection zones.
     */
    static final String TERRAIN_PROFILE_FIELD = "terrain_profile";

    /**
     * Eight-byte envelope prefix that decode compares byte for byte, so changing it makes every
     * earlier snapshot unreadable.
     */
    private static final byte[] MAGIC = {68, 84, 67, 77, 82, 86, 53, 0};
    /**
     * Hashed ahead of the authenticated bytes in digest, so the same bytes hashed under a
     * different prefix give a different checksum; the trailing NUL is part of the prefix.
     */
    private static final byte[] DOMAIN = "dtc-cities-mandatory-capital-regions-v5\0".getBytes(StandardCharsets.US_ASCII);
    private static final int DIGEST_BYTES = 32;
    /**
     * Payload ceiling of 2,097,152 bytes, enforced on encode and checked against the stored length
     * on decode before any payload is read.
     */
    private static final int MAXIMUM_PAYLOAD_BYTES = 2 * 1024 * 1024;
    /**
     * Limit on the UTF-8 byte count of each string, not its character count.
     */
    private static final int MAXIMUM_STRING_BYTES = 256;
    /**
     * Decode-side caps on zone and span counts, checked before the loops read or allocate
     * anything.
     */
    private static final int MAXIMUM_PROTECTION_ZONES = 4_096;
    private static final int MAXIMUM_ROW_SPANS_PER_ZONE = 100_000;

    private MandatoryCapitalRegionsCodecV4() {}

    /**
     * Output layout is MAGIC, a four-byte payload length, the payload, then 32 digest bytes; a
     * 1,000-byte payload gives 8 + 4 + 1,000 + 32 = 1,044 bytes. Throws
     * CapitalTerrainPlanFormatException when a string is empty or over 256 bytes, or when the
     * payload exceeds its bound.
     */
    public static byte[] encode(final MandatoryCapitalRegionsV4 plan) {
        Objects.requireNonNull(plan, "plan");
        try {
            final ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
            final DataOutputStream payload = new DataOutputStream(payloadBytes);
            // The schema name and revision 5 lead the payload, and decodePayload rejects any other
            // values here.
            writeString(payload, "dtc-cities-mandatory-capital-regions-v5");
            payload.writeInt(5);
            payload.writeLong(plan.worldSeed());
            writeString(payload, plan.dimensionId());
            writeString(payload, plan.macroLayoutRootSha256());
            // Field order: revision, profile, seam, hydrology, relief, then break.
            payload.writeInt(plan.environmentContractRevision());
            writeString(payload, plan.environmentProfile());
            payload.writeInt(plan.environmentSeamBlendBlocks());
            payload.writeInt(plan.hydrologyClearanceBlocks());
            payload.writeInt(plan.reliefClearanceBlocks());
            payload.writeInt(plan.openBreakClearanceBlocks());
            // On decode only exactly five anchors are accepted, each with as many gateways as
            // Direction has constants.
            payload.writeInt(plan.anchors().size());
            for (final MandatoryCapitalRegionsV4.CapitalRegion capital : plan.anchors()) {
                writeString(payload, capital.stableId());
                writeString(payload, capital.biomeRole().serializedName());
                writeString(payload, capital.biomeId());
                payload.writeInt(capital.centerX());
                payload.writeInt(capital.centerZ());
                payload.writeInt(capital.spawnX());
                payload.writeInt(capital.spawnZ());
                payload.writeInt(capital.groundY());
                writeBounds(payload, capital.availableRoom());
                writeBounds(payload, capital.terrainReservation());
                writeBounds(payload, capital.structureExclusion());
                payload.writeInt(capital.gateways().size());
                for (final MandatoryCapitalRegionsV4.GatewayRequirement gateway : capital.gateways()) {
                    // Gateway directions and zone kinds are stored by enum constant name and read
                    // back with valueOf, so renaming a constant breaks decoding of existing
                    // snapshots.
                    writeString(payload, gateway.direction().name());
                    writeBounds(payload, gateway.bounds());
                    payload.writeInt(gateway.groundY());
                    payload.writeInt(gateway.usableWidthBlocks());
                }
            }
            payload.writeInt(plan.protectionZones().size());
            for (final MandatoryCapitalRegionsV4.ProtectionZone zone : plan.protectionZones()) {
                writeString(payload, zone.stableCityId());
                writeString(payload, zone.kind().name());
                final List<MandatoryCapitalRegionsV4.RowSpan> spans = zone.footprint().rowSpans();
                payload.writeInt(spans.size());
                // Spans are written in the order z, minX, maxX, which matches the RowSpan
                // constructor argument order used on decode.
                for (final MandatoryCapitalRegionsV4.RowSpan span : spans) {
                    payload.writeInt(span.z());
                    payload.writeInt(span.minX());
                    payload.writeInt(span.maxX());
                }
            }
            // Classic profiles write no trailing field; other profiles append
            // their id and both placement sizes.
            final CapitalTerrainProfileV4 profile = plan.terrainProfile();
            if (!profile.isClassic()) {
                writeString(payload, TERRAIN_PROFILE_FIELD);
                writeString(payload, profile.id());
                payload.writeInt(profile.nominalCoreDiameterBlocks());
                payload.writeInt(profile.planRadiusBlocks());
            }
            payload.flush();
            final byte[] body = payloadBytes.toByteArray();
            // Checked before the envelope is built, so an oversized plan fails here rather than
            // producing a snapshot that decode would reject.
            if (body.length > MAXIMUM_PAYLOAD_BYTES) {
                throw new CapitalTerrainPlanFormatException("Mandatory-capital snapshot exceeds its finite size bound");
            }
            final ByteArrayOutputStream prefixBytes = new ByteArrayOutputStream();
            final DataOutputStream prefix = new DataOutputStream(prefixBytes);
            prefix.write(MAGIC);
            prefix.writeInt(body.length);
            prefix.write(body);
            prefix.flush();
            // The digest covers MAGIC and the length prefix as well as the body, so altering any
            // of them is detected.
            final byte[] authenticated = prefixBytes.toByteArray();
            final ByteArrayOutputStream result = new ByteArrayOutputStream();
            result.write(authenticated);
            result.write(digest(authenticated));
            return result.toByteArray();
        } catch (final IOException impossible) {
            throw new IllegalStateException("In-memory mandatory-capital encoding failed", impossible);
        }
    }

    /**
     * Returns the plan only after the envelope, digest, payload and canonical re-encoding checks
     * all pass, and reports every rejection as CapitalTerrainPlanFormatException.
     */
    public static MandatoryCapitalRegionsV4 decode(final byte[] encoded) {
        Objects.requireNonNull(encoded, "encoded");
        try {
            // 44 bytes (8 magic + 4 length + 32 digest) is the smallest possible snapshot, one
            // with an empty payload.
            if (encoded.length < MAGIC.length + Integer.BYTES + DIGEST_BYTES) {
                throw new CapitalTerrainPlanFormatException("Mandatory-capital snapshot is truncated");
            }
            final DataInputStream envelope = new DataInputStream(new ByteArrayInputStream(encoded));
            if (!Arrays.equals(MAGIC, envelope.readNBytes(MAGIC.length))) {
                throw new CapitalTerrainPlanFormatException("Mandatory-capital snapshot magic differs");
            }
            final int payloadLength = envelope.readInt();
            // A negative or oversized length is rejected before it is used to size any read.
            if (payloadLength < 0 || payloadLength > MAXIMUM_PAYLOAD_BYTES) {
                throw new CapitalTerrainPlanFormatException("Mandatory-capital payload length is invalid");
            }
            final int authenticatedLength = Math.addExact(MAGIC.length + Integer.BYTES, payloadLength);
            // The length must match exactly: with payloadLength 1,000 the array must be 1,012 + 32
            // = 1,044 bytes, so both truncation and trailing bytes fail here.
            if (encoded.length != authenticatedLength + DIGEST_BYTES) {
                throw new CapitalTerrainPlanFormatException("Mandatory-capital snapshot is truncated or has trailing bytes");
            }
            final byte[] payload = envelope.readNBytes(payloadLength);
            final byte[] expectedDigest = envelope.readNBytes(DIGEST_BYTES);
            // The digest is recomputed over the first authenticatedLength bytes, which are the
            // bytes encode hashed. MessageDigest.isEqual takes the same time wherever the arrays
            // differ.
            if (!MessageDigest.isEqual(expectedDigest, digest(Arrays.copyOf(encoded, authenticatedLength)))) {
                throw new CapitalTerrainPlanFormatException("Mandatory-capital snapshot digest differs");
            }
            final MandatoryCapitalRegionsV4 result = decodePayload(payload);
            // Re-encoding and comparing rejects any payload that parses but is not what encode
            // would write. One example is a trailing profile field written for a profile that
            // encode treats as classic, since encode omits that field.
            if (!Arrays.equals(encoded, encode(result))) {
                throw new CapitalTerrainPlanFormatException("Mandatory-capital snapshot is not canonical");
            }
            return result;
        } catch (final CapitalTerrainPlanFormatException failure) {
            throw failure;
        } catch (final EOFException failure) {
            throw new CapitalTerrainPlanFormatException("Mandatory-capital snapshot is truncated", failure);
        } catch (final IOException | ArithmeticException | IllegalArgumentException failure) {
            throw new CapitalTerrainPlanFormatException(
                "Mandatory-capital snapshot failed exact decoding: " + failure.getMessage(),
                failure
            );
        }
    }

    /**
     * Reads the fields in exactly encode's order, with each read consuming the next bytes. A field
     * added or reordered on only one side shifts every value read after it.
     */
    private static MandatoryCapitalRegionsV4 decodePayload(final byte[] payloadBytes) throws IOException {
        final DataInputStream input = new DataInputStream(new ByteArrayInputStream(payloadBytes));
        requireString(input, "dtc-cities-mandatory-capital-regions-v5", "schema");
        requireInt(input, 5, "revision");
        final long seed = input.readLong();
        final String dimensionId = readString(input);
        final String macroRoot = readString(input);
        final int environmentContractRevision = input.readInt();
        final String environmentProfile = readString(input);
        final int environmentSeamBlendBlocks = input.readInt();
        final int hydrologyClearance = input.readInt();
        final int reliefClearance = input.readInt();
        final int openBreakClearance = input.readInt();
        final int count = input.readInt();
        // Exactly five anchors are accepted.
        if (count != 5) {
            throw new CapitalTerrainPlanFormatException("Mandatory-capital count is not exactly five");
        }
        final List<MandatoryCapitalRegionsV4.CapitalRegion> capitals = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            final String stableId = readString(input);
            final MandatoryCapitalRegionsV4.BiomeRole role = MandatoryCapitalRegionsV4.BiomeRole.fromSerializedName(readString(input));
            final String biomeId = readString(input);
            final int centerX = input.readInt();
            final int centerZ = input.readInt();
            final int spawnX = input.readInt();
            final int spawnZ = input.readInt();
            final int groundY = input.readInt();
            final MandatoryCapitalRegionsV4.Bounds available = readBounds(input);
            final MandatoryCapitalRegionsV4.Bounds terrain = readBounds(input);
            final MandatoryCapitalRegionsV4.Bounds structures = readBounds(input);
            final int gatewayCount = input.readInt();
            // The gateway count must equal the number of Direction constants.
            if (gatewayCount != MandatoryCapitalRegionsV4.Direction.values().length) {
                throw new CapitalTerrainPlanFormatException("Mandatory capital does not contain four gateways");
            }
            final List<MandatoryCapitalRegionsV4.GatewayRequirement> gateways = new ArrayList<>();
            for (int gatewayIndex = 0; gatewayIndex < gatewayCount; gatewayIndex++) {
                final MandatoryCapitalRegionsV4.Direction direction;
                try {
                    direction = MandatoryCapitalRegionsV4.Direction.valueOf(readString(input));
                } catch (final IllegalArgumentException failure) {
                    throw new CapitalTerrainPlanFormatException("Unknown mandatory-capital gateway direction", failure);
                }
                // Java evaluates arguments left to right, so readBounds and then the two readInt
                // calls consume bytes in the order encode wrote bounds, groundY and
                // usableWidthBlocks.
                gateways.add(new MandatoryCapitalRegionsV4.GatewayRequirement(
                    direction,
                    readBounds(input),
                    input.readInt(),
                    input.readInt()
                ));
            }
            capitals.add(new MandatoryCapitalRegionsV4.CapitalRegion(
                stableId,
                role,
                biomeId,
                centerX,
                centerZ,
                spawnX,
                spawnZ,
                groundY,
                available,
                terrain,
                structures,
                gateways
            ));
        }
        final int zoneCount = input.readInt();
        // Accepts at least five zones and at most 4,096.
        if (zoneCount < 5 || zoneCount > MAXIMUM_PROTECTION_ZONES) {
            throw new CapitalTerrainPlanFormatException("Mandatory-capital protection-zone count is invalid");
        }
        final List<MandatoryCapitalRegionsV4.ProtectionZone> protectionZones = new ArrayList<>();
        for (int zoneIndex = 0; zoneIndex < zoneCount; zoneIndex++) {
            final String stableCityId = readString(input);
            final MandatoryCapitalRegionsV4.ProtectionZoneKind kind;
            try {
                kind = MandatoryCapitalRegionsV4.ProtectionZoneKind.valueOf(readString(input));
            } catch (final IllegalArgumentException failure) {
                throw new CapitalTerrainPlanFormatException("Unknown mandatory-capital protection-zone kind", failure);
            }
            final int spanCount = input.readInt();
            // Each zone needs between 1 and 100,000 spans, and the checked count also sets the
            // ArrayList capacity.
            if (spanCount <= 0 || spanCount > MAXIMUM_ROW_SPANS_PER_ZONE) {
                throw new CapitalTerrainPlanFormatException("Mandatory-capital row-span count is invalid");
            }
            final List<MandatoryCapitalRegionsV4.RowSpan> spans = new ArrayList<>(spanCount);
            for (int spanIndex = 0; spanIndex < spanCount; spanIndex++) {
                // Arguments are read left to right as z, minX, maxX, the order encode wrote them.
                spans.add(new MandatoryCapitalRegionsV4.RowSpan(input.readInt(), input.readInt(), input.readInt()));
            }
            protectionZones.add(new MandatoryCapitalRegionsV4.ProtectionZone(
                stableCityId,
                kind,
                new MandatoryCapitalRegionsV4.RasterFootprint(spans)
            ));
        }
        // A payload without a trailing field uses the persisted default profile;
        // otherwise the profile id and both placement sizes must follow.
        CapitalTerrainProfileV4 profile = CapitalTerrainProfileV4.PERSISTED_DEFAULT;
        // ByteArrayInputStream.available reports the count of unread bytes, so a nonzero value
        // means a trailer follows the zones.
        if (input.available() != 0) {
            requireString(input, TERRAIN_PROFILE_FIELD, "trailing field");
            profile = CapitalTerrainProfileV4.fromId(readString(input));
            // The stored core diameter and plan radius must equal the values the resolved profile
            // reports now, so a snapshot saved with other sizes under the same id is rejected.
            requireInt(input, profile.nominalCoreDiameterBlocks(), "profile core diameter");
            requireInt(input, profile.planRadiusBlocks(), "profile plan radius");
        }
        // Any bytes left after the optional trailer count as an unknown field and fail the decode.
        if (input.available() != 0) {
            throw new CapitalTerrainPlanFormatException("Mandatory-capital payload has unknown fields");
        }
        return new MandatoryCapitalRegionsV4(
            profile,
            seed,
            dimensionId,
            macroRoot,
            environmentContractRevision,
            environmentProfile,
            environmentSeamBlendBlocks,
            hydrologyClearance,
            reliefClearance,
            openBreakClearance,
            capitals,
            protectionZones
        );
    }

    /**
     * The order minX, minZ, maxX, maxZ must match the argument order in readBounds.
     */
    private static void writeBounds(
        final DataOutputStream output,
        final MandatoryCapitalRegionsV4.Bounds bounds
    ) throws IOException {
        output.writeInt(bounds.minX());
        output.writeInt(bounds.minZ());
        output.writeInt(bounds.maxX());
        output.writeInt(bounds.maxZ());
    }

    private static MandatoryCapitalRegionsV4.Bounds readBounds(
        final DataInputStream input
    ) throws IOException {
        return new MandatoryCapitalRegionsV4.Bounds(
            input.readInt(),
            input.readInt(),
            input.readInt(),
            input.readInt()
        );
    }

    /**
     * The length prefix is the UTF-8 byte count, so "é" is written as length 2 followed by two
     * bytes. Empty strings and strings over 256 bytes are rejected, so no field can be empty.
     */
    private static void writeString(
        final DataOutputStream output,
        final String value
    ) throws IOException {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length == 0 || bytes.length > MAXIMUM_STRING_BYTES) {
            throw new CapitalTerrainPlanFormatException("Mandatory-capital string length is invalid");
        }
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readString(final DataInputStream input) throws IOException {
        final int length = input.readInt();
        if (length <= 0 || length > MAXIMUM_STRING_BYTES) {
            throw new CapitalTerrainPlanFormatException("Mandatory-capital string length is invalid");
        }
        // readNBytes returns fewer bytes at the end of input instead of throwing, and the
        // EOFException raised here becomes a truncation error in decode.
        final byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("truncated string");
        }
        try {
            // A strict decoder reports malformed or unmappable bytes instead of replacing them, so
            // invalid UTF-8 is rejected rather than silently altered.
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        } catch (final CharacterCodingException failure) {
            throw new CapitalTerrainPlanFormatException("Mandatory-capital snapshot contains invalid UTF-8", failure);
        }
    }

    private static void requireString(
        final DataInputStream input,
        final String expected,
        final String name
    ) throws IOException {
        // name only labels the error message.
        final String actual = readString(input);
        if (!expected.equals(actual)) {
            throw new CapitalTerrainPlanFormatException("Unsupported mandatory-capital " + name + ": " + actual);
        }
    }

    private static void requireInt(
        final DataInputStream input,
        final int expected,
        final String name
    ) throws IOException {
        final int actual = input.readInt();
        if (actual != expected) {
            throw new CapitalTerrainPlanFormatException("Mandatory-capital " + name + " differs");
        }
    }

    /**
     * Returns the 32-byte SHA-256 of DOMAIN followed by the given bytes, using a fresh
     * MessageDigest on each call so no state is shared between calls.
     */
    private static byte[] digest(final byte[] authenticated) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            return digest.digest(authenticated);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", impossible);
        }
    }
}
