/*
 * Turns a capital terrain plan into bytes and back, with encode and decode as the only entry
 * points. encode writes the payload first, wraps it in magic and length, then appends a digest of
 * that prefix. decode checks the envelope and digest before it parses anything, parses the payload
 * in the exact field order encode writes it, and finally re-encodes the plan and compares byte for
 * byte. The height stream carries no column indices, so both sides rely on the private sampled
 * rule, computed from the same zone and mask rasters, to know which columns it holds.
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
import java.util.Arrays;
import java.util.Objects;

/**
 * Byte layout of one capital detail plan: MAGIC (8 bytes), payload length as a big-endian int,
 * payload, then a 32-byte SHA-256 of DOMAIN followed by magic, length and payload. The payload
 * holds the header fields, the zone and reservation rasters as row-major runs, and the two height
 * rasters for the sampled columns only (unsampled columns are 0 by definition), as deltas to the
 * previous sampled column packed into one byte where both fit. decode accepts only bytes that
 * encode would write again unchanged.
 */
public final class CapitalTerrainPlanCodecV4 {
    private static final byte[] MAGIC = {68, 84, 67, 67, 84, 86, 53, 0};
    /**
     * Hashed ahead of the enveloped bytes, so the stored digest is never a plain SHA-256 of the
     * same bytes.
     */
    private static final byte[] DOMAIN = "dtc-cities-capital-terrain-plan-v5\0".getBytes(StandardCharsets.US_ASCII);
    private static final String SCHEMA = "dtc-cities-pine-capital-terrain-plan-v5";
    private static final int DIGEST_BYTES = 32;
    /**
     * Enforced on both sides, so encode never writes a payload that decode would refuse for its
     * size.
     */
    private static final int MAXIMUM_PAYLOAD_BYTES = 4 * 1024 * 1024;
    private static final int MAXIMUM_STRING_BYTES = 256;
    /** Both deltas within -7..7 pack into one byte (high and low nibble, biased by 7). */
    private static final int PACKED_BIAS = 7;
    /**
     * The largest packed byte is 0xEE (both nibbles 14 for deltas of +7), so this value never
     * collides with a packed pair.
     */
    private static final int ESCAPE = 0xFF;
    /** Every reservation bit except CITY_SURFACE (bit 0). */
    private static final int APPROACH_BITS = 0x3E;

    private CapitalTerrainPlanCodecV4() {}

    /**
     * Fields go out in a fixed order that decodePayload must mirror; adding, removing or
     * reordering a field here needs the same change there.
     */
    public static byte[] encode(final CapitalTerrainPlanV4 plan) {
        Objects.requireNonNull(plan, "plan");
        try {
            final ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
            final DataOutputStream payload = new DataOutputStream(payloadBytes);
            writeString(payload, SCHEMA);
            payload.writeInt(plan.revision());
            writeString(payload, plan.terrainProfile().id());
            writeString(payload, plan.regionalPlanRootSha256());
            writeString(payload, plan.dimensionId());
            writeString(payload, plan.capitalId());
            writeString(payload, plan.biomeId());
            payload.writeLong(plan.worldSeed());
            payload.writeInt(plan.centerX());
            payload.writeInt(plan.centerZ());
            payload.writeInt(plan.spawnX());
            payload.writeInt(plan.spawnZ());
            payload.writeInt(plan.citySurfaceY());
            writeBounds(payload, plan.bounds());
            writeBounds(payload, plan.reservedBounds());
            // Rasters are indexed x + z * width over the plan bounds, which is the layout sampled
            // assumes when it finds neighbours.
            final int count = plan.bounds().area();
            final int[] zones = new int[count];
            final int[] masks = new int[count];
            for (int index = 0; index < count; index++) {
                zones[index] = plan.zoneCodeByIndex(index);
                masks[index] = plan.reservationMaskByIndex(index);
            }
            writeRuns(payload, zones);
            writeRuns(payload, masks);
            final boolean[] sampled = sampled(zones, masks, plan.bounds().width(), plan.bounds().height());
            // Both running values start at 0, so the first sampled column's delta is its absolute
            // height; a natural height of 64 gives dn = 64, which takes the escape path.
            int natural = 0;
            int target = 0;
            for (int index = 0; index < count; index++) {
                if (!sampled[index]) {
                    continue;
                }
                final int nextNatural = plan.naturalGroundYByIndex(index);
                final int nextTarget = plan.targetGroundYByIndex(index);
                final int dn = nextNatural - natural;
                final int dt = nextTarget - target;
                // Example: dn = 3 and dt = -2 give ((3 + 7) << 4) | (-2 + 7) = 0xA5; decode gets
                // 10 - 7 = 3 and 5 - 7 = -2 back.
                if (Math.abs(dn) <= PACKED_BIAS && Math.abs(dt) <= PACKED_BIAS) {
                    payload.writeByte(((dn + PACKED_BIAS) << 4) | (dt + PACKED_BIAS));
                } else {
                    payload.writeByte(ESCAPE);
                    writeVarInt(payload, zigzag(dn));
                    writeVarInt(payload, zigzag(dt));
                }
                natural = nextNatural;
                target = nextTarget;
            }
            payload.flush();
            final byte[] body = payloadBytes.toByteArray();
            if (body.length > MAXIMUM_PAYLOAD_BYTES) {
                throw new CapitalTerrainPlanFormatException("Capital terrain plan exceeds its finite size bound");
            }
            // Sized for the 8 magic bytes, the 4-byte length and the 32-byte digest around the
            // body.
            final ByteArrayOutputStream prefixBytes = new ByteArrayOutputStream(body.length + 44);
            final DataOutputStream prefix = new DataOutputStream(prefixBytes);
            prefix.write(MAGIC);
            prefix.writeInt(body.length);
            prefix.write(body);
            prefix.flush();
            final byte[] authenticated = prefixBytes.toByteArray();
            // copyOf pads the tail with zeros, which the digest then overwrites.
            final byte[] result = Arrays.copyOf(authenticated, authenticated.length + DIGEST_BYTES);
            System.arraycopy(digest(authenticated), 0, result, authenticated.length, DIGEST_BYTES);
            return result;
        } catch (final IOException impossible) {
            throw new IllegalStateException("In-memory capital terrain plan encoding failed", impossible);
        }
    }

    public static CapitalTerrainPlanV4 decode(final byte[] encoded) {
        Objects.requireNonNull(encoded, "encoded");
        try {
            // 44 bytes is the smallest envelope: magic, length and digest around an empty payload.
            if (encoded.length < MAGIC.length + Integer.BYTES + DIGEST_BYTES) {
                throw new CapitalTerrainPlanFormatException("Capital terrain plan is truncated");
            }
            final DataInputStream envelope = new DataInputStream(new ByteArrayInputStream(encoded));
            if (!Arrays.equals(MAGIC, envelope.readNBytes(MAGIC.length))) {
                throw new CapitalTerrainPlanFormatException("Capital terrain plan magic differs");
            }
            final int payloadLength = envelope.readInt();
            if (payloadLength < 0 || payloadLength > MAXIMUM_PAYLOAD_BYTES) {
                throw new CapitalTerrainPlanFormatException("Capital terrain plan payload length is invalid");
            }
            // The exact count of bytes the digest covers; the total must then be exactly this plus
            // the digest, with no trailing bytes.
            final int authenticatedLength = Math.addExact(MAGIC.length + Integer.BYTES, payloadLength);
            if (encoded.length != authenticatedLength + DIGEST_BYTES) {
                throw new CapitalTerrainPlanFormatException("Capital terrain plan is truncated or has trailing bytes");
            }
            final byte[] payload = envelope.readNBytes(payloadLength);
            final byte[] storedDigest = envelope.readNBytes(DIGEST_BYTES);
            // The digest is checked before the payload is parsed, so parsing only runs on bytes
            // whose digest matches.
            if (!MessageDigest.isEqual(storedDigest, digest(Arrays.copyOf(encoded, authenticatedLength)))) {
                throw new CapitalTerrainPlanFormatException("Capital terrain plan digest differs");
            }
            final CapitalTerrainPlanV4 plan = decodePayload(payload);
            // Re-encoding rejects every alternative spelling of the same plan, such as an escaped
            // delta that would fit a packed byte, two adjacent runs of equal value, a nibble of
            // 15, or a varint with redundant bytes.
            if (!Arrays.equals(encoded, encode(plan))) {
                throw new CapitalTerrainPlanFormatException("Capital terrain plan is not canonical");
            }
            return plan;
        } catch (final CapitalTerrainPlanFormatException failure) {
            // Caught first and rethrown as is, because it extends IllegalArgumentException and the
            // last handler would otherwise wrap it a second time.
            throw failure;
        } catch (final EOFException failure) {
            // readInt, readLong and readUnsignedByte throw this when the payload ends early;
            // readString throws it for a short string.
            throw new CapitalTerrainPlanFormatException("Capital terrain plan is truncated", failure);
        } catch (final IOException | ArithmeticException | IllegalArgumentException failure) {
            throw new CapitalTerrainPlanFormatException(
                "Capital terrain plan failed exact decoding: " + failure.getMessage(), failure);
        }
    }

    private static CapitalTerrainPlanV4 decodePayload(final byte[] payloadBytes) throws IOException {
        final DataInputStream input = new DataInputStream(new ByteArrayInputStream(payloadBytes));
        if (!SCHEMA.equals(readString(input))) {
            throw new CapitalTerrainPlanFormatException("Unsupported capital terrain plan schema");
        }
        // Only revision 5 is accepted, whatever revision the plan gave encode.
        if (input.readInt() != 5) {
            throw new CapitalTerrainPlanFormatException("Capital terrain plan revision differs");
        }
        final CapitalTerrainProfileV4 profile = CapitalTerrainProfileV4.fromId(readString(input));
        final String regionalRoot = readString(input);
        final String dimensionId = readString(input);
        final String capitalId = readString(input);
        final String biomeId = readString(input);
        final long seed = input.readLong();
        final int centerX = input.readInt();
        final int centerZ = input.readInt();
        final int spawnX = input.readInt();
        final int spawnZ = input.readInt();
        final int citySurfaceY = input.readInt();
        final CapitalTerrainPlanV4.Bounds bounds = readBounds(input);
        final CapitalTerrainPlanV4.Bounds reservedBounds = readBounds(input);
        // The area is bounded before any raster is allocated.
        final int count = bounds.area();
        if (count > profile.maximumPlanColumns()) {
            throw new CapitalTerrainPlanFormatException("Capital terrain plan raster exceeds its profile bound");
        }
        final int[] zones = readRuns(input, count);
        final int[] masks = readRuns(input, count);
        final boolean[] sampled = sampled(zones, masks, bounds.width(), bounds.height());
        final int[] naturalGroundY = new int[count];
        final int[] targetGroundY = new int[count];
        int natural = 0;
        int target = 0;
        for (int index = 0; index < count; index++) {
            if (!sampled[index]) {
                continue;
            }
            final int packed = input.readUnsignedByte();
            if (packed == ESCAPE) {
                natural = Math.addExact(natural, unzigzag(readVarInt(input)));
                target = Math.addExact(target, unzigzag(readVarInt(input)));
            } else {
                // Packed values here span 0..254, so nibble 15 decodes to a delta of +8; the
                // canonical check in decode then rejects it, because encode would escape that
                // delta.
                natural += (packed >> 4) - PACKED_BIAS;
                target += (packed & 0xF) - PACKED_BIAS;
            }
            naturalGroundY[index] = natural;
            targetGroundY[index] = target;
        }
        // On a ByteArrayInputStream this is the exact count of unread bytes.
        if (input.available() != 0) {
            throw new CapitalTerrainPlanFormatException("Capital terrain plan payload has trailing bytes");
        }
        final byte[] zoneCodes = new byte[count];
        final byte[] reservationMasks = new byte[count];
        for (int index = 0; index < count; index++) {
            // Values came from unsigned bytes in 0..255, so the narrowing keeps all eight bits.
            zoneCodes[index] = (byte) zones[index];
            reservationMasks[index] = (byte) masks[index];
        }
        return new CapitalTerrainPlanV4(profile, regionalRoot, dimensionId, capitalId, biomeId, seed,
            centerX, centerZ, spawnX, spawnZ, citySurfaceY, bounds, reservedBounds,
            naturalGroundY, targetGroundY, zoneCodes, reservationMasks);
    }

    /** Same rule as the plan's terrain-constraint columns: influenced, or next to one. */
    private static boolean[] sampled(final int[] zones, final int[] masks, final int width, final int height) {
        // A column is influenced when its zone is not OUTSIDE or it carries any approach
        // reservation bit.
        final boolean[] influenced = new boolean[zones.length];
        for (int index = 0; index < zones.length; index++) {
            influenced[index] = zones[index] != CapitalTerrainPlanV4.Zone.OUTSIDE.code()
                || (masks[index] & APPROACH_BITS) != 0;
        }
        final boolean[] sampled = new boolean[zones.length];
        for (int index = 0; index < zones.length; index++) {
            // Example with width 4: index 6 is x = 2, z = 1, and its neighbours are 5, 7, 2 and
            // 10.
            final int x = index % width;
            final int z = index / width;
            sampled[index] = influenced[index]
                || (x > 0 && influenced[index - 1])
                || (x + 1 < width && influenced[index + 1])
                || (z > 0 && influenced[index - width])
                || (z + 1 < height && influenced[index + width]);
        }
        return sampled;
    }

    /** Runs of equal byte values in row-major order: run count, then (value, length) pairs. */
    private static void writeRuns(final DataOutputStream output, final int[] values) throws IOException {
        // The run count is written before the pairs, so it is counted in a separate first pass.
        int runs = 0;
        for (int index = 0; index < values.length; index++) {
            if (index == 0 || values[index] != values[index - 1]) {
                runs++;
            }
        }
        writeVarInt(output, runs);
        int start = 0;
        // The loop runs one past the end so the last run is flushed; [2, 2, 0] gives run count 2
        // and pairs (2, 2), (0, 1), and an empty raster gives run count 0 with no pairs.
        for (int index = 1; index <= values.length; index++) {
            if (index == values.length || values[index] != values[start]) {
                output.writeByte(values[start]);
                writeVarInt(output, index - start);
                start = index;
            }
        }
    }

    private static int[] readRuns(final DataInputStream input, final int count) throws IOException {
        final int runs = readVarInt(input);
        // A varint with bit 31 set reads back as negative, and more runs than cells cannot all
        // have a positive length.
        if (runs < 0 || runs > count) {
            throw new CapitalTerrainPlanFormatException("Capital terrain plan run count is invalid");
        }
        final int[] values = new int[count];
        int filled = 0;
        for (int run = 0; run < runs; run++) {
            final int value = input.readUnsignedByte();
            final int length = readVarInt(input);
            // Zero-length runs are refused, and no run may reach past the end of the raster.
            if (length <= 0 || length > count - filled) {
                throw new CapitalTerrainPlanFormatException("Capital terrain plan run length is invalid");
            }
            Arrays.fill(values, filled, filled + length, value);
            filled += length;
        }
        // The runs must fill the raster exactly; fewer cells would leave trailing zeros that were
        // never written.
        if (filled != count) {
            throw new CapitalTerrainPlanFormatException("Capital terrain plan runs do not cover its raster");
        }
        return values;
    }

    private static void writeBounds(final DataOutputStream output, final CapitalTerrainPlanV4.Bounds bounds)
        throws IOException {
        output.writeInt(bounds.minX());
        output.writeInt(bounds.minZ());
        output.writeInt(bounds.maxX());
        output.writeInt(bounds.maxZ());
    }

    private static CapitalTerrainPlanV4.Bounds readBounds(final DataInputStream input) throws IOException {
        // Java evaluates arguments left to right, so the four reads match the min-then-max order
        // writeBounds uses.
        return new CapitalTerrainPlanV4.Bounds(input.readInt(), input.readInt(), input.readInt(), input.readInt());
    }

    private static int zigzag(final int value) {
        // Maps signed to unsigned so small magnitudes stay short: 0 to 0, -1 to 1, 1 to 2, -3 to
        // 5.
        return (value << 1) ^ (value >> 31);
    }

    private static int unzigzag(final int value) {
        // Example: 5 gives (5 >>> 1) ^ -1 = 2 ^ -1 = -3.
        return (value >>> 1) ^ -(value & 1);
    }

    private static void writeVarInt(final DataOutputStream output, int value) throws IOException {
        // Seven bits per byte, low bits first, high bit set on all but the last byte; 300 gives
        // 0xAC 0x02. Because of the unsigned shift, a negative value always takes five bytes.
        while ((value & ~0x7F) != 0) {
            output.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        output.writeByte(value);
    }

    private static int readVarInt(final DataInputStream input) throws IOException {
        int value = 0;
        // At most five bytes (shifts 0 to 28) are read for one 32-bit value.
        for (int shift = 0; shift < 35; shift += 7) {
            final int next = input.readUnsignedByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new CapitalTerrainPlanFormatException("Capital terrain plan varint is too long");
    }

    private static void writeString(final DataOutputStream output, final String value) throws IOException {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Empty strings are refused here and in readString, so the two sides agree on the length
        // range 1..256.
        if (bytes.length == 0 || bytes.length > MAXIMUM_STRING_BYTES) {
            throw new CapitalTerrainPlanFormatException("Capital terrain plan string length is invalid");
        }
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readString(final DataInputStream input) throws IOException {
        final int length = input.readInt();
        if (length <= 0 || length > MAXIMUM_STRING_BYTES) {
            throw new CapitalTerrainPlanFormatException("Capital terrain plan string length is invalid");
        }
        final byte[] bytes = input.readNBytes(length);
        // readNBytes returns fewer bytes at the end of the input instead of throwing, so the
        // shortfall is turned into a truncation failure here.
        if (bytes.length != length) {
            throw new EOFException("truncated string");
        }
        try {
            // REPORT makes malformed or unmappable bytes throw instead of being replaced silently,
            // which would have decoded to a different string.
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        } catch (final CharacterCodingException failure) {
            throw new CapitalTerrainPlanFormatException("Capital terrain plan contains invalid UTF-8", failure);
        }
    }

    private static byte[] digest(final byte[] authenticated) {
        try {
            // MessageDigest instances keep state, so each call takes a fresh one and concurrent
            // calls never share it.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            return digest.digest(authenticated);
        } catch (final NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", impossible);
        }
    }
}
