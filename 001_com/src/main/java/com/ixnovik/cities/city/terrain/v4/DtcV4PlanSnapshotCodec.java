/*
 * Packs a regional plan and its capital detail plans into one self-checking byte array and unpacks
 * it again, in one of two layouts chosen by DetailPlanSetKind and told apart by an eight-byte
 * magic prefix. Each layout writes the magic, length-prefixed component blobs from the regional
 * and detail codecs, then a SHA-256 digest over everything before it, salted with a per-layout
 * domain string. Decoding checks lengths, digest and component decoding, then re-encodes the
 * result and requires identical bytes. So only the exact bytes encode produces for a snapshot are
 * accepted.
 */
package com.ixnovik.cities.city.terrain.v4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;

public final class DtcV4PlanSnapshotCodec {
    private static final byte[] LEGACY_MAGIC = new byte[]{'D', 'T', 'C', 'C', 'V', '5', 'S', '\0'};

    private static final byte[] ALL_CAPITALS_MAGIC = new byte[]{'D', 'T', 'C', 'C', 'V', '5', 'A', '\0'};

    private static final byte[] LEGACY_DIGEST_DOMAIN = "dtc-cities-v5-regional-and-pine-snapshot\0"
            .getBytes(StandardCharsets.US_ASCII);

    private static final byte[] ALL_CAPITALS_DIGEST_DOMAIN = "dtc-cities-v5-regional-and-all-capitals-snapshot\0"
            .getBytes(StandardCharsets.US_ASCII);

    private static final int DIGEST_BYTES = 32;

    /**
     * Per-component ceilings, enforced on both encode and decode; requireLength also rejects a
     * zero length, so an empty component never round-trips.
     */
    private static final int MAXIMUM_REGIONAL_BYTES = 2_097_216;

    private static final int MAXIMUM_DETAIL_BYTES = 4_194_368;

    private static final int CAPITAL_COUNT = 5;

    /**
     * Largest legacy envelope: 8 magic + two 4-byte lengths + 2,097,216 + 4,194,368 + 32 digest =
     * 6,299,632 bytes.
     */
    private static final int MAXIMUM_LEGACY_SNAPSHOT_BYTES = LEGACY_MAGIC.length + 8
            + MAXIMUM_REGIONAL_BYTES + MAXIMUM_DETAIL_BYTES + DIGEST_BYTES;

    /**
     * Largest envelope of either layout, used as decode's first size gate: 8 + 4 + 2,097,216 + 4
     * (count) + 5 × (1 role byte + 4 length + 4,194,368) + 32 = 23,069,129 bytes.
     */
    public static final int MAXIMUM_SNAPSHOT_BYTES = ALL_CAPITALS_MAGIC.length + 8
            + MAXIMUM_REGIONAL_BYTES + (CAPITAL_COUNT * (1 + 4 + MAXIMUM_DETAIL_BYTES)) + DIGEST_BYTES;

    private DtcV4PlanSnapshotCodec() {
    }

    public enum DetailPlanSetKind {
        LEGACY_PINE_ONLY,
        ALL_CAPITALS
    }

    /**
     * Immutable pairing of one regional plan with the detail plans its kind requires; the compact
     * constructor is the single gate, so every instance, including decoded ones, satisfies the
     * layout rules that encode relies on.
     */
    public record Snapshot(
            MandatoryCapitalRegionsV4 regionalPlan,
            DetailPlanSetKind detailPlanSetKind,
            Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> detailPlansByRole) {
        public Snapshot {
            Objects.requireNonNull(regionalPlan, "regional plan");
            Objects.requireNonNull(detailPlanSetKind, "detail-plan set kind");
            Objects.requireNonNull(detailPlansByRole, "detail plans by role");
            // Copying into an EnumMap fixes iteration to enum declaration order and detaches the
            // snapshot from the caller's map.
            EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> canonical = new EnumMap<>(
                    MandatoryCapitalRegionsV4.BiomeRole.class);
            detailPlansByRole.forEach((role, plan) -> {
                Objects.requireNonNull(role, "detail-plan role");
                Objects.requireNonNull(plan, "capital detail plan");
                if (canonical.put(role, plan) != null) {
                    throw new IllegalArgumentException("Duplicate V4 capital detail role: " + role);
                }
            });
            switch (detailPlanSetKind) {
                case LEGACY_PINE_ONLY -> {
                    if (canonical.size() != 1
                            || !canonical.containsKey(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST)) {
                        throw new IllegalArgumentException(
                                "Legacy V4 snapshot must contain exactly its Pine detail plan");
                    }
                }
                case ALL_CAPITALS -> {
                    // Requires every BiomeRole constant and a count equal to CAPITAL_COUNT; the
                    // encoder writes CAPITAL_COUNT and then one entry per values() element, and
                    // this check keeps those two numbers equal.
                    if (canonical.size() != CAPITAL_COUNT
                            || !canonical.keySet().equals(EnumSet.allOf(MandatoryCapitalRegionsV4.BiomeRole.class))) {
                        throw new IllegalArgumentException(
                                "Fresh V4 snapshot must contain exactly all five capital details");
                    }
                }
            }
            // Each plan must agree with the regional plan under its own role; any failure there
            // propagates out of the constructor, and decoders wrap IllegalArgumentException as a
            // format error.
            canonical.forEach((role, plan) -> plan.requireBoundTo(regionalPlan, role));
            detailPlansByRole = Collections.unmodifiableMap(canonical);
        }

        /**
         * Convenience for the legacy layout: a single Pine plan under PINE_FOREST.
         */
        public Snapshot(
                MandatoryCapitalRegionsV4 regionalPlan,
                CapitalTerrainPlanV4 pinePlan) {
            this(regionalPlan, DetailPlanSetKind.LEGACY_PINE_ONLY,
                    Map.of(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST, pinePlan));
        }

        public static Snapshot allCapitals(
                MandatoryCapitalRegionsV4 regionalPlan,
                Map<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> plans) {
            return new Snapshot(regionalPlan, DetailPlanSetKind.ALL_CAPITALS, plans);
        }

        public CapitalTerrainPlanV4 pinePlan() {
            return capitalPlan(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST);
        }

        /**
         * Throws IllegalStateException rather than returning null; for example, a LEGACY_PINE_ONLY
         * snapshot asked for any role other than PINE_FOREST fails here.
         */
        public CapitalTerrainPlanV4 capitalPlan(MandatoryCapitalRegionsV4.BiomeRole role) {
            Objects.requireNonNull(role, "biome role");
            CapitalTerrainPlanV4 plan = detailPlansByRole.get(role);
            if (plan == null) {
                throw new IllegalStateException("Snapshot kind " + detailPlanSetKind
                        + " has no detail plan for " + role.serializedName());
            }
            return plan;
        }

        public boolean hasCapitalPlan(MandatoryCapitalRegionsV4.BiomeRole role) {
            return detailPlansByRole.containsKey(Objects.requireNonNull(role, "biome role"));
        }
    }

    public static byte[] encode(Snapshot snapshot) {
        Objects.requireNonNull(snapshot, "V4 plan snapshot");
        return switch (snapshot.detailPlanSetKind()) {
            case LEGACY_PINE_ONLY -> encodeLegacy(snapshot);
            case ALL_CAPITALS -> encodeAllCapitals(snapshot);
        };
    }

    /**
     * Entry point for untrusted bytes: rejects anything shorter than 48 bytes (magic + 8 + digest)
     * or longer than the all-capitals ceiling before choosing a layout by magic.
     */
    public static Snapshot decode(byte[] encoded) {
        Objects.requireNonNull(encoded, "encoded V4 plan snapshot");
        int minimum = LEGACY_MAGIC.length + 8 + DIGEST_BYTES;
        if (encoded.length < minimum || encoded.length > MAXIMUM_SNAPSHOT_BYTES) {
            throw new CapitalTerrainPlanFormatException("V4 plan snapshot length is outside its finite bounds");
        }
        byte[] magic = Arrays.copyOf(encoded, LEGACY_MAGIC.length);
        if (Arrays.equals(magic, LEGACY_MAGIC)) {
            // The general bound admits up to 23,069,129 bytes, so legacy input also gets its
            // tighter 6,299,632-byte limit before parsing.
            if (encoded.length > MAXIMUM_LEGACY_SNAPSHOT_BYTES) {
                throw new CapitalTerrainPlanFormatException("Legacy V4 Pine-only snapshot exceeds its finite bound");
            }
            return decodeLegacy(encoded);
        }
        if (Arrays.equals(magic, ALL_CAPITALS_MAGIC)) {
            return decodeAllCapitals(encoded);
        }
        throw new CapitalTerrainPlanFormatException("V4 plan snapshot magic differs");
    }

    private static byte[] encodeLegacy(Snapshot snapshot) {
        byte[] regional = MandatoryCapitalRegionsCodecV4.encode(snapshot.regionalPlan());
        byte[] pine = CapitalTerrainPlanCodecV4.encode(snapshot.pinePlan());
        // Bounds are checked before writing so encode never produces bytes that decode's
        // requireLength would reject.
        requireComponentBounds(regional, pine);
        try {
            // Initial capacity is exactly the pre-digest length; the digest is added by
            // appendDigest in a second buffer.
            ByteArrayOutputStream authenticatedBytes = new ByteArrayOutputStream(
                    LEGACY_MAGIC.length + 8 + regional.length + pine.length);
            DataOutputStream authenticated = new DataOutputStream(authenticatedBytes);
            authenticated.write(LEGACY_MAGIC);
            authenticated.writeInt(regional.length);
            authenticated.write(regional);
            authenticated.writeInt(pine.length);
            authenticated.write(pine);
            authenticated.flush();
            return appendDigest(authenticatedBytes.toByteArray(), LEGACY_DIGEST_DOMAIN);
        } catch (IOException impossible) {
            throw new IllegalStateException("In-memory V4 snapshot encoding failed", impossible);
        }
    }

    private static byte[] encodeAllCapitals(Snapshot snapshot) {
        byte[] regional = MandatoryCapitalRegionsCodecV4.encode(snapshot.regionalPlan());
        if (regional.length > MAXIMUM_REGIONAL_BYTES) {
            throw new CapitalTerrainPlanFormatException("V4 regional plan exceeds its finite component bound");
        }
        try {
            ByteArrayOutputStream authenticatedBytes = new ByteArrayOutputStream();
            DataOutputStream authenticated = new DataOutputStream(authenticatedBytes);
            authenticated.write(ALL_CAPITALS_MAGIC);
            authenticated.writeInt(regional.length);
            authenticated.write(regional);
            // The count is written even though it is fixed, and decode rejects any other value.
            authenticated.writeInt(CAPITAL_COUNT);
            for (MandatoryCapitalRegionsV4.BiomeRole role : MandatoryCapitalRegionsV4.BiomeRole.values()) {
                byte[] detail = CapitalTerrainPlanCodecV4.encode(snapshot.capitalPlan(role));
                requireLength(detail.length, MAXIMUM_DETAIL_BYTES, role.serializedName() + " detail plan");
                // The role is stored as its ordinal, so the declaration order of BiomeRole
                // constants is part of the wire format: reordering or inserting constants makes
                // previously written snapshots fail decode.
                authenticated.writeByte(role.ordinal());
                authenticated.writeInt(detail.length);
                authenticated.write(detail);
            }
            authenticated.flush();
            byte[] result = appendDigest(authenticatedBytes.toByteArray(), ALL_CAPITALS_DIGEST_DOMAIN);
            // Final check against the public ceiling that decode applies before parsing.
            if (result.length > MAXIMUM_SNAPSHOT_BYTES) {
                throw new CapitalTerrainPlanFormatException("All-capitals V4 snapshot exceeds its finite bound");
            }
            return result;
        } catch (IOException impossible) {
            throw new IllegalStateException("In-memory V4 snapshot encoding failed", impossible);
        }
    }

    private static Snapshot decodeLegacy(byte[] encoded) {
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded));
            requireMagic(input, LEGACY_MAGIC);
            int regionalLength = input.readInt();
            // Validates the declared length before allocating or reading, so a huge or negative
            // length cannot drive readNBytes.
            requireLength(regionalLength, MAXIMUM_REGIONAL_BYTES, "regional plan");
            byte[] regional = readExact(input, regionalLength, "regional plan");
            int pineLength = input.readInt();
            requireLength(pineLength, MAXIMUM_DETAIL_BYTES, "Pine plan");
            // addExact turns any int overflow into ArithmeticException, which is wrapped as a
            // format error below.
            int authenticatedLength = Math.addExact(LEGACY_MAGIC.length + 8,
                    Math.addExact(regionalLength, pineLength));
            // Checked before reading the Pine bytes: the whole array must be exactly header plus
            // both components plus 32 digest bytes, rejecting both trailing data and short input
            // up front.
            requireExactEnvelopeLength(encoded, authenticatedLength);
            byte[] pine = readExact(input, pineLength, "Pine plan");
            // Digest is verified before either component codec parses its bytes.
            requireDigest(input, encoded, authenticatedLength, LEGACY_DIGEST_DOMAIN);
            Snapshot snapshot = new Snapshot(
                    MandatoryCapitalRegionsCodecV4.decode(regional),
                    CapitalTerrainPlanCodecV4.decode(pine));
            // Re-encoding and comparing byte-for-byte rejects inputs that decode to a valid
            // snapshot but differ from the canonical bytes, such as alternative component
            // encodings that the component decoders accept.
            requireCanonical(encoded, snapshot);
            return snapshot;
        } catch (CapitalTerrainPlanFormatException failure) {
            throw failure;
        } catch (EOFException failure) {
            throw new CapitalTerrainPlanFormatException("V4 plan snapshot is truncated", failure);
        } catch (IOException | ArithmeticException | IllegalArgumentException failure) {
            throw exactDecodeFailure(failure);
        }
    }

    private static Snapshot decodeAllCapitals(byte[] encoded) {
        try {
            // Unlike the legacy path, total size is not known from the header, so the
            // authenticated span is taken as everything but the last 32 bytes.
            int authenticatedLength = encoded.length - DIGEST_BYTES;
            if (authenticatedLength <= ALL_CAPITALS_MAGIC.length) {
                throw new CapitalTerrainPlanFormatException("All-capitals V4 snapshot is truncated");
            }
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded));
            requireMagic(input, ALL_CAPITALS_MAGIC);
            int regionalLength = input.readInt();
            requireLength(regionalLength, MAXIMUM_REGIONAL_BYTES, "regional plan");
            byte[] regional = readExact(input, regionalLength, "regional plan");
            int count = input.readInt();
            if (count != CAPITAL_COUNT) {
                throw new CapitalTerrainPlanFormatException(
                        "All-capitals V4 snapshot does not contain exactly five details");
            }
            EnumMap<MandatoryCapitalRegionsV4.BiomeRole, CapitalTerrainPlanV4> plans = new EnumMap<>(
                    MandatoryCapitalRegionsV4.BiomeRole.class);
            // Details must appear in enum order with matching role bytes, e.g. the third entry
            // must carry ordinal 2; any other order is rejected, not reordered.
            for (MandatoryCapitalRegionsV4.BiomeRole expected : MandatoryCapitalRegionsV4.BiomeRole.values()) {
                int roleCode = input.readUnsignedByte();
                if (roleCode != expected.ordinal()) {
                    throw new CapitalTerrainPlanFormatException(
                            "All-capitals V4 details are not in canonical biome-role order");
                }
                int detailLength = input.readInt();
                requireLength(detailLength, MAXIMUM_DETAIL_BYTES, expected.serializedName() + " detail plan");
                // Each detail blob is decoded as it is read, before the digest is checked.
                plans.put(expected, CapitalTerrainPlanCodecV4.decode(
                        readExact(input, detailLength, expected.serializedName() + " detail plan")));
            }
            // ByteArrayInputStream reports the exact remaining count, so exactly 32 bytes must
            // remain here: fewer means truncation, more means trailing data.
            if (input.available() != DIGEST_BYTES) {
                throw new CapitalTerrainPlanFormatException(
                        "All-capitals V4 snapshot is truncated or has trailing bytes");
            }
            requireDigest(input, encoded, authenticatedLength, ALL_CAPITALS_DIGEST_DOMAIN);
            Snapshot snapshot = Snapshot.allCapitals(
                    MandatoryCapitalRegionsCodecV4.decode(regional),
                    plans);
            requireCanonical(encoded, snapshot);
            return snapshot;
        } catch (CapitalTerrainPlanFormatException failure) {
            throw failure;
        } catch (EOFException failure) {
            throw new CapitalTerrainPlanFormatException("V4 plan snapshot is truncated", failure);
        } catch (IOException | ArithmeticException | IllegalArgumentException failure) {
            throw exactDecodeFailure(failure);
        }
    }

    private static void requireComponentBounds(byte[] regional, byte[] detail) {
        if (regional.length > MAXIMUM_REGIONAL_BYTES || detail.length > MAXIMUM_DETAIL_BYTES) {
            throw new CapitalTerrainPlanFormatException("V4 plan snapshot exceeds its finite component bounds");
        }
    }

    /**
     * Accepts 1 through maximum inclusive; zero and negative lengths fail, so a negative int read
     * from corrupted input never reaches readNBytes.
     */
    private static void requireLength(int length, int maximum, String component) {
        if (length <= 0 || length > maximum) {
            throw new CapitalTerrainPlanFormatException(
                    "V4 " + component + " length is outside its finite bound");
        }
    }

    /**
     * readNBytes returns a shorter array at end of stream, and this converts that into
     * EOFException so callers report it as truncation.
     */
    private static byte[] readExact(DataInputStream input, int length, String component) throws IOException {
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("truncated " + component);
        }
        return bytes;
    }

    private static void requireMagic(DataInputStream input, byte[] expected) throws IOException {
        // A short read yields a shorter array, which fails the equality and is reported as a magic
        // mismatch.
        if (!Arrays.equals(expected, input.readNBytes(expected.length))) {
            throw new CapitalTerrainPlanFormatException("V4 plan snapshot magic differs");
        }
    }

    private static void requireExactEnvelopeLength(byte[] encoded, int authenticatedLength) {
        if (encoded.length != Math.addExact(authenticatedLength, DIGEST_BYTES)) {
            throw new CapitalTerrainPlanFormatException("V4 plan snapshot is truncated or has trailing bytes");
        }
    }

    private static void requireDigest(
            DataInputStream input,
            byte[] encoded,
            int authenticatedLength,
            byte[] domain) throws IOException {
        // Reads the stored digest from the stream position, which the callers have already placed
        // just after the authenticated span.
        byte[] storedDigest = input.readNBytes(DIGEST_BYTES);
        if (storedDigest.length != DIGEST_BYTES
                || !MessageDigest.isEqual(storedDigest,
                digest(Arrays.copyOf(encoded, authenticatedLength), domain))) {
            throw new CapitalTerrainPlanFormatException("V4 plan snapshot digest differs");
        }
    }

    private static void requireCanonical(byte[] encoded, Snapshot snapshot) {
        // encode dispatches on the decoded snapshot's kind, so this also confirms the magic
        // matches the kind the decoded snapshot produced.
        if (!Arrays.equals(encoded, encode(snapshot))) {
            throw new CapitalTerrainPlanFormatException("V4 plan snapshot is not canonical");
        }
    }

    private static CapitalTerrainPlanFormatException exactDecodeFailure(Exception failure) {
        return new CapitalTerrainPlanFormatException(
                "V4 plan snapshot failed exact decoding: " + failure.getMessage(),
                failure);
    }

    private static byte[] appendDigest(byte[] authenticated, byte[] domain) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream(authenticated.length + DIGEST_BYTES);
        result.write(authenticated);
        result.write(digest(authenticated, domain));
        return result.toByteArray();
    }

    /**
     * Hashes the domain string first, then the authenticated bytes, so identical bytes give
     * different digests under the two layouts and one layout's digest never validates the other.
     */
    private static byte[] digest(byte[] authenticated, byte[] domain) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(domain);
            return digest.digest(authenticated);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", impossible);
        }
    }
}
