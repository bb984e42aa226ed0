/*
 * Converts a LocalizedNamePlanner.Plan to and from a binary layout. The layout has a magic tag, a
 * version, the seed and an entry count, then per entry a stable id, a kind byte, German/English
 * text pairs, a biome id, an optional city reference and a 64-character entry root, and finally
 * the plan root. decode checks the size and the SHA-256 of the whole byte array before parsing
 * anything. While parsing it checks each entry root and strict ascending order, then rebuilds the
 * plan through Plan.reopen and compares it with the expected plan root. Last, it re-encodes the
 * plan and accepts the input only if the bytes are identical.
 */
package com.ixnovik.roadnetwork.naming;

import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner.Entry;
import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner.Kind;
import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner.Plan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * SHA-256-sealed binary form of a pure localized-name plan. All lengths precede
 * data, large arrays are rejected before allocation, text is strict UTF-8, and
 * acceptance requires byte-for-byte canonical re-encoding.
 */
public final class LocalizedNamePlanCodec {
    public static final int FORMAT_VERSION = 2;
    /**
     * 32 MiB, that is 33,554,432 bytes; encode and decode both enforce it.
     */
    public static final int MAX_BYTES = 32 * 1024 * 1024;
    private static final byte[] MAGIC = "DTCNAM02".getBytes(StandardCharsets.US_ASCII);

    private LocalizedNamePlanCodec() {}

    public static byte[] encode(Plan plan) {
        Objects.requireNonNull(plan, "plan");
        // The literal 16,384 equals DeterministicNamePlanner.MAX_TARGETS, and decode checks the
        // same range.
        if (plan.entries().isEmpty()
                || plan.entries().size() > 16_384) {
            throw new IllegalArgumentException("LOCALIZED_NAME_TARGET_BUDGET");
        }
        try {
            // The stream refuses any write that would exceed MAX_BYTES, so an oversized plan fails
            // without building the full array; the resulting SizeLimitExceeded becomes an
            // IllegalArgumentException.
            LimitedByteArrayOutputStream bytes =
                    new LimitedByteArrayOutputStream(MAX_BYTES);
            try (var out = new DataOutputStream(bytes)) {
                out.write(MAGIC);
                out.writeInt(FORMAT_VERSION);
                out.writeLong(plan.worldSeed());
                out.writeInt(plan.entries().size());
                for (Entry entry : plan.entries()) {
                    text(out, entry.stableId());
                    // Only the ordinal is stored, so decoding depends on the declaration order of
                    // Kind's constants.
                    out.writeByte(entry.kind().ordinal());
                    localized(out, entry.displayName());
                    text(out, entry.biomeId());
                    localized(out, entry.biomeDisplayName());
                    // Tag byte 0 means no city reference and 1 means a length-prefixed reference
                    // follows; decode rejects any other tag.
                    out.writeByte(entry.cityReference().isPresent() ? 1 : 0);
                    if (entry.cityReference().isPresent()) {
                        text(out, entry.cityReference().orElseThrow());
                    }
                    // Roots are written as 64 raw ASCII characters with no length prefix.
                    root(out, entry.rootSha256());
                }
                root(out, plan.rootSha256());
            }
            // The byte array is taken only after try-with-resources has closed, and so flushed,
            // the DataOutputStream.
            return bytes.toByteArray();
        } catch (SizeLimitExceeded tooLarge) {
            throw new IllegalArgumentException("LOCALIZED_NAME_PLAN_SIZE_LIMIT", tooLarge);
        } catch (IOException impossible) {
            throw new AssertionError(impossible);
        }
    }

    public static String artifactSha256(byte[] encoded) {
        return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded"));
    }

    public static Plan decode(
            byte[] encoded,
            String expectedArtifactRoot,
            long expectedWorldSeed,
            String expectedPlanRoot)
            throws IOException {
        // These checks run before the try block, so a malformed expected root reaches the caller
        // as IllegalArgumentException rather than IOException.
        requireRoot(expectedArtifactRoot, "artifact");
        requireRoot(expectedPlanRoot, "plan");
        // 8 magic + 4 version + 8 seed + 4 count + 64 plan root = 88 bytes, the fixed overhead
        // present in every valid encoding.
        int minimum = MAGIC.length + Integer.BYTES + Long.BYTES + Integer.BYTES
                + 64;
        if (encoded == null || encoded.length < minimum || encoded.length > MAX_BYTES) {
            throw new IOException("LOCALIZED_NAME_PLAN_SIZE_LIMIT");
        }
        // The whole artifact is hashed before any field is parsed, so bytes that do not match the
        // expected root are never interpreted.
        if (!artifactSha256(encoded).equals(expectedArtifactRoot)) {
            throw new IOException("LOCALIZED_NAME_ARTIFACT_ROOT_MISMATCH");
        }

        try (var in = new DataInputStream(new ByteArrayInputStream(encoded))) {
            byte[] magic = in.readNBytes(MAGIC.length);
            if (!Arrays.equals(magic, MAGIC)
                    || in.readInt() != FORMAT_VERSION) {
                throw new IOException("LOCALIZED_NAME_PLAN_SCHEMA_MISMATCH");
            }
            long worldSeed = in.readLong();
            if (worldSeed != expectedWorldSeed) {
                throw new IOException("LOCALIZED_NAME_PLAN_SEED_MISMATCH");
            }
            int count = in.readInt();
            // The count is bounded before the ArrayList is allocated, so a forged count cannot
            // force a huge allocation.
            if (count < 1 || count > 16_384) {
                throw new IOException("LOCALIZED_NAME_TARGET_BUDGET");
            }

            ArrayList<Entry> entries = new ArrayList<>(count);
            Entry previous = null;
            for (int index = 0; index < count; index++) {
                String stableId = text(in);
                // An unsigned byte gives 0 to 255, and only ordinals below the number of Kind
                // constants are accepted.
                int kindOrdinal = in.readUnsignedByte();
                if (kindOrdinal >= Kind.values().length) {
                    throw new IOException("UNKNOWN_LOCALIZED_NAME_KIND");
                }
                LocalizedText displayName = localized(in);
                String biomeId = text(in);
                LocalizedText biomeDisplayName = localized(in);
                int cityTag = in.readUnsignedByte();
                if (cityTag > 1) {
                    throw new IOException("INVALID_LOCALIZED_NAME_OPTIONAL");
                }
                Optional<String> cityReference = cityTag == 1
                        ? Optional.of(text(in))
                        : Optional.empty();
                Entry entry = new Entry(stableId, Kind.values()[kindOrdinal],
                        displayName, biomeId, biomeDisplayName, cityReference);
                String persistedRoot = readRoot(in);
                // The Entry recomputes its own root from its fields, and that value must equal the
                // stored 64 characters.
                if (!entry.rootSha256().equals(persistedRoot)) {
                    throw new IOException("LOCALIZED_NAME_ENTRY_ROOT_MISMATCH");
                }
                // Each entry must compare strictly greater than the previous one, which rejects
                // out-of-order input and duplicates in one check.
                if (previous != null && previous.compareTo(entry) >= 0) {
                    throw new IOException("NON_CANONICAL_OR_DUPLICATE_LOCALIZED_NAME_ENTRY");
                }
                entries.add(entry);
                previous = entry;
            }

            String persistedPlanRoot = readRoot(in);
            // read() returns -1 only at end of input, so any extra byte after the plan root is
            // rejected.
            if (in.read() != -1) {
                throw new IOException("TRAILING_LOCALIZED_NAME_PLAN_BYTES");
            }

            Plan decoded = Plan.reopen(worldSeed, entries, persistedPlanRoot);
            if (!persistedPlanRoot.equals(expectedPlanRoot)) {
                throw new IOException("LOCALIZED_NAME_PLAN_ROOT_MISMATCH");
            }
            // Re-encoding rejects any input that parses to an equal plan but differs in bytes,
            // which keeps one byte form per plan.
            if (!Arrays.equals(encoded, encode(decoded))) {
                throw new IOException("NON_CANONICAL_LOCALIZED_NAME_PLAN_BYTES");
            }
            return decoded;
        } catch (EOFException truncated) {
            throw new IOException("TRUNCATED_LOCALIZED_NAME_PLAN", truncated);
        } catch (CharacterCodingException malformedUtf8) {
            throw new IOException("INVALID_LOCALIZED_NAME_UTF8", malformedUtf8);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("INVALID_LOCALIZED_NAME_PLAN", invalid);
        }
    }

    private static void localized(DataOutputStream out, LocalizedText value)
            throws IOException {
        text(out, value.german());
        text(out, value.english());
    }

    private static LocalizedText localized(DataInputStream in) throws IOException {
        return new LocalizedText(text(in), text(in));
    }

    /**
     * Writes a 4-byte big-endian length followed by the UTF-8 bytes, from 1 to 1024 bytes; "Wüste"
     * takes 6 bytes because ü encodes as two.
     */
    private static void text(DataOutputStream out, String value) throws IOException {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        if (encoded.length < 1
                || encoded.length > DeterministicNamePlanner.MAX_TEXT_UTF8_BYTES) {
            throw new IllegalArgumentException("LOCALIZED_NAME_TEXT_LIMIT");
        }
        out.writeInt(encoded.length);
        out.write(encoded);
    }

    private static String text(DataInputStream in) throws IOException {
        int length = in.readInt();
        // The length is checked before readNBytes, so one text value never allocates more than
        // 1024 bytes.
        if (length < 1
                || length > DeterministicNamePlanner.MAX_TEXT_UTF8_BYTES) {
            throw new IOException("LOCALIZED_NAME_TEXT_LIMIT");
        }
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("TRUNCATED_NAME_TEXT");
        }
        // REPORT makes malformed or unmappable input throw CharacterCodingException instead of
        // inserting replacement characters.
        String decoded = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        // The decoded string must re-encode to the same bytes, otherwise decoding fails as invalid
        // UTF-8.
        if (!Arrays.equals(bytes, decoded.getBytes(StandardCharsets.UTF_8))) {
            throw new CharacterCodingException();
        }
        return decoded;
    }

    private static void root(DataOutputStream out, String root) throws IOException {
        requireRoot(root, "persisted");
        out.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(DataInputStream in) throws IOException {
        byte[] bytes = in.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException("TRUNCATED_NAME_ROOT");
        }
        String root = new String(bytes, StandardCharsets.US_ASCII);
        // The 64 bytes must form a string that CanonicalSha256.isSha256 accepts.
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("INVALID_LOCALIZED_NAME_ROOT");
        }
        return root;
    }

    private static void requireRoot(String root, String description) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException(
                    "invalid expected localized-name " + description + " root");
        }
    }

    /**
     * The exception is unchecked, so it passes through DataOutputStream's write methods untouched
     * and is caught by name in encode.
     */
    private static final class SizeLimitExceeded extends RuntimeException {}

    private static final class LimitedByteArrayOutputStream extends ByteArrayOutputStream {
        private final int maximum;

        private LimitedByteArrayOutputStream(int maximum) {
            this.maximum = maximum;
        }

        /**
         * Every write override checks the limit before delegating, so the buffer never holds more
         * than maximum bytes.
         */
        @Override
        public synchronized void write(int value) {
            ensureCapacityFor(1);
            super.write(value);
        }

        @Override
        public synchronized void write(byte[] source, int offset, int length) {
            // An invalid range throws IndexOutOfBoundsException before any capacity check or copy.
            Objects.checkFromIndexSize(offset, length, source.length);
            ensureCapacityFor(length);
            super.write(source, offset, length);
        }

        private void ensureCapacityFor(int additionalBytes) {
            // Subtracting from maximum avoids int overflow in count + additionalBytes. With
            // maximum 33,554,432 and count 33,554,430, writing 4 bytes fails because 33,554,430 >
            // 33,554,428.
            if (additionalBytes < 0 || count > maximum - additionalBytes) {
                throw new SizeLimitExceeded();
            }
        }
    }
}
