/*
 * Writes a name plan (world seed, ordered entries, root digest) as one fixed binary layout and
 * reads it back under strict checks. encode writes magic, version, seed, entry count, then each
 * entry's length-prefixed UTF-8 strings and kind byte, then the root as raw ASCII, into a buffer
 * bounded by a byte limit. decode checks size, header, seed, count, every field, trailing bytes
 * and the expected root, then re-encodes the built plan and demands byte-for-byte equality. Most
 * decode failures surface as IOException carrying a code string.
 */
package com.ixnovik.roadnetwork.naming;

import com.ixnovik.roadnetwork.util.BoundedByteArrayOutputStream;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Bounded binary codec for deterministic name plans, checked against an expected root digest. */
public final class NamePlanCodec {
    /**
     * Eight ASCII bytes that open every encoding; decode compares them before reading anything
     * else.
     */
    private static final byte[] MAGIC = "DTCNAME1".getBytes(StandardCharsets.US_ASCII);

    public static final int FORMAT_VERSION = 1;
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes; caps both encode's limit argument and the length of
     * decode's input.
     */
    public static final int MAX_BYTES = 32 * 1024 * 1024; // NAME_PLAN_SIZE_LIMIT

    private NamePlanCodec() {
    }

    /**
     * decode calls this overload to re-encode, so the canonical check always uses the maximum
     * limit.
     */
    public static byte[] encode(DeterministicNamePlanner.Plan plan) {
        return encode(plan, MAX_BYTES);
    }

    public static byte[] encode(DeterministicNamePlanner.Plan plan, int byteLimit) {
        if (plan == null) {
            throw new IllegalArgumentException("null name plan");
        }
        if (byteLimit < 1 || byteLimit > MAX_BYTES) {
            throw new IllegalArgumentException("INVALID_NAME_PLAN_BYTE_LIMIT");
        }
        try {
            BoundedByteArrayOutputStream buffer =
                    new BoundedByteArrayOutputStream(byteLimit, "NAME_PLAN_SIZE_LIMIT");
            DataOutputStream out = new DataOutputStream(buffer);
            out.write(MAGIC);
            out.writeInt(FORMAT_VERSION);
            out.writeLong(plan.worldSeed());
            out.writeInt(plan.entries().size());
            for (DeterministicNamePlanner.Entry entry : plan.entries()) {
                text(out, entry.stableId());
                // The kind is stored as its enum ordinal in one byte, so reordering or inserting
                // Kind constants changes how stored plans decode.
                out.writeByte(entry.kind().ordinal());
                text(out, entry.displayName());
                text(out, entry.biomeId());
                text(out, entry.biomeDisplayName());
            }
            root(out, plan.rootSha256());
            out.flush();
            return buffer.toByteArray();
        } catch (IOException ex) {
            throw new AssertionError(ex);
        }
    }

    public static DeterministicNamePlanner.Plan decode(byte[] bytes, long expectedSeed,
                                                       String expectedRoot) throws IOException {
        // 8 + 4 + 8 + 4 + 64 = 88 bytes, the size with zero entries; since count must be at least
        // 1, any accepted input is longer.
        int minimum = MAGIC.length + Integer.BYTES + Long.BYTES + Integer.BYTES + 64;
        if (bytes == null || bytes.length < minimum || bytes.length > MAX_BYTES) {
            throw new IOException("NAME_PLAN_SIZE_LIMIT");
        }
        // This check sits outside the try, so a bad expected root reaches the caller as
        // IllegalArgumentException, not IOException.
        if (!CanonicalSha256.isSha256(expectedRoot)) {
            throw new IllegalArgumentException("invalid expected name root");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)
                    || in.readInt() != FORMAT_VERSION) {
                throw new IOException("NAME_PLAN_SCHEMA_MISMATCH");
            }
            long seed = in.readLong();
            if (seed != expectedSeed) {
                throw new IOException("NAME_PLAN_SEED_MISMATCH");
            }
            int count = in.readInt();
            if (count < 1 || count > 16_384) {
                throw new IOException("NAME_TARGET_BUDGET");
            }
            List<DeterministicNamePlanner.Entry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                String stableId = text(in);
                int kindOrdinal = in.readUnsignedByte();
                // readUnsignedByte yields 0 to 255, so only the upper bound needs checking.
                if (kindOrdinal >= DeterministicNamePlanner.Kind.values().length) {
                    throw new IOException("UNKNOWN_NAME_KIND");
                }
                // Java evaluates arguments left to right, so the three text(in) calls read display
                // name, biome id and biome display name in the order encode wrote them.
                entries.add(new DeterministicNamePlanner.Entry(
                        stableId, DeterministicNamePlanner.Kind.values()[kindOrdinal],
                        text(in), text(in), text(in)));
            }
            String declaredRoot = readRoot(in);
            // Any byte after the root, even one, is rejected.
            if (in.read() != -1) {
                throw new IOException("TRAILING_NAME_PLAN_BYTES");
            }
            // An IllegalArgumentException from building the plan falls into the INVALID_NAME_PLAN
            // catch below.
            DeterministicNamePlanner.Plan plan = new DeterministicNamePlanner.Plan(
                    seed, entries, declaredRoot);
            if (!declaredRoot.equals(expectedRoot)) {
                throw new IOException("NAME_PLAN_ROOT_MISMATCH");
            }
            // Re-encoding must reproduce the input exactly.
            if (!Arrays.equals(bytes, encode(plan))) {
                throw new IOException("NON_CANONICAL_NAME_PLAN_BYTES");
            }
            return plan;
        } catch (EOFException ex) {
            throw new IOException("TRUNCATED_NAME_PLAN", ex);
        } catch (IllegalArgumentException ex) {
            throw new IOException("INVALID_NAME_PLAN", ex);
        }
    }

    private static void text(DataOutputStream out, String value) throws IOException {
        byte[] encoded = value.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters: 400 three-byte characters make 1,200 bytes
        // and are rejected; an empty string is rejected too.
        if (encoded.length < 1 || encoded.length > 1024) {
            throw new IllegalArgumentException("NAME_TEXT_LIMIT");
        }
        // Four-byte big-endian length prefix, mirrored by readInt in the reading overload.
        out.writeInt(encoded.length);
        out.write(encoded);
    }

    private static String text(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 1 || length > 1024) {
            throw new IOException("NAME_TEXT_LIMIT");
        }
        byte[] encoded = in.readNBytes(length);
        if (encoded.length != length) {
            // decode catches EOFException and reports TRUNCATED_NAME_PLAN.
            throw new EOFException("TRUNCATED_NAME_TEXT");
        }
        String value = new String(encoded, StandardCharsets.UTF_8);
        // Malformed UTF-8 decodes to replacement characters whose re-encoded bytes differ from the
        // input, so only well-formed UTF-8 survives this round trip.
        if (!Arrays.equals(encoded, value.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("NON_CANONICAL_NAME_TEXT");
        }
        return value;
    }

    private static void root(DataOutputStream out, String root) throws IOException {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid name root");
        }
        // The root has no length prefix; readRoot reads exactly 64 bytes back.
        out.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(DataInputStream in) throws IOException {
        // readNBytes returns fewer than 64 bytes only at end of input, which becomes a truncation
        // error.
        byte[] bytes = in.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException("TRUNCATED_NAME_ROOT");
        }
        String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("INVALID_NAME_ROOT");
        }
        return root;
    }
}
