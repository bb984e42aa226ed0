/*
 * Converts a SignPlan to a big-endian binary form and back, turning any deviation into
 * IllegalArgumentException. The layout is magic, format version, graph digest, sign count, each
 * sign's fields and targets, then the plan digest; every string is a length int plus strict UTF-8
 * bytes. Decoding rebuilds records through their validating constructors, recomputes the digest,
 * and re-encodes to demand byte-for-byte canonical input.
 */
package com.ixnovik.roadnetwork.signage;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.util.BoundedByteArrayOutputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public final class SignPlanCodec {
  private static final int MAGIC = 0x44545350; // "DTSP"
  /**
   * Ceiling for both encode output and decode input: 64 MiB, i.e. 67,108,864 bytes.
   */
  private static final int MAX_ENCODED_BYTES = 64 * 1024 * 1024;
  /**
   * Counted in UTF-8 bytes, so for example at most 1,365 three-byte characters fit.
   */
  private static final int MAX_STRING_BYTES = 4_096;

  private SignPlanCodec() {}

  public static byte[] encode(SignPlan plan) {
    return encode(plan, MAX_ENCODED_BYTES);
  }

  public static byte[] encode(SignPlan plan, int maxEncodedBytes) {
    // Callers may lower the ceiling but not raise it; zero or negative is refused.
    if (maxEncodedBytes < 1 || maxEncodedBytes > MAX_ENCODED_BYTES) {
      throw new IllegalArgumentException("invalid sign plan byte ceiling");
    }
    // Same 4,096-sign limit that readBoundedCount applies during decode.
    if (plan.signs().size() > 4096) {
      throw new IllegalArgumentException("sign count exceeds persistence ceiling");
    }
    try {
      // Given the caller's ceiling and overflow message; an IOException from these in-memory
      // writes becomes IllegalStateException below.
      BoundedByteArrayOutputStream bytes =
          new BoundedByteArrayOutputStream(
              maxEncodedBytes, "encoded sign plan exceeds byte ceiling");
      try (DataOutputStream out = new DataOutputStream(bytes)) {
        out.writeInt(MAGIC);
        out.writeInt(SignPlan.FORMAT_VERSION);
        writeString(out, plan.graphDigest());
        out.writeInt(plan.signs().size());
        int encodedTargets = 0;
        for (PlannedSign sign : plan.signs()) {
          writeString(out, sign.id());
          writeString(out, sign.siteId());
          writeString(out, sign.dimension());
          writeString(out, sign.junctionNodeId());
          writeString(out, sign.approachEdgeId());
          writeString(out, sign.roadClass().name());
          writeString(out, sign.mount().name());
          // Matches decode's limit of 8 targets per sign, checked before the target count is
          // written.
          if (sign.targets().size() > 8) {
            throw new IllegalArgumentException("target count exceeds per-sign ceiling");
          }
          // The plan-wide cap binds before the per-sign one: 2,048 signs of 8 targets reach
          // exactly 16,384, and one more target fails.
          encodedTargets = Math.addExact(encodedTargets, sign.targets().size());
          if (encodedTargets > 16384) {
            throw new IllegalArgumentException("target count exceeds persistence ceiling");
          }
          out.writeInt(sign.targets().size());
          for (SignTarget target : sign.targets()) {
            writeString(out, target.destinationNodeId());
            writeString(out, target.destinationDisplayName());
            // A presence flag precedes the optional biome, so decode knows whether a string
            // follows.
            out.writeBoolean(target.biomeDisplayName().isPresent());
            if (target.biomeDisplayName().isPresent()) {
              writeString(out, target.biomeDisplayName().orElseThrow());
            }
            out.writeLong(target.distanceBlocks());
            writeString(out, target.arrow().name());
            writeString(out, target.nextEdgeId());
            writeString(out, target.pathDigest());
          }
        }
        // Written last so decode can compare it with a digest recomputed from the parsed content.
        writeString(out, plan.deterministicDigest());
      }
      // Taken after try-with-resources has closed, and so flushed, the DataOutputStream.
      return bytes.toByteArray();
    } catch (IOException exception) {
      throw new IllegalStateException("in-memory sign plan encoding failed", exception);
    }
  }

  public static SignPlan decode(byte[] bytes) {
    // A null expected digest skips the graph-snapshot check.
    return decode(bytes, null);
  }

  public static SignPlan decode(byte[] bytes, String expectedGraphDigest) {
    // A 1-byte input passes this check and then fails as truncated on the first readInt.
    if (bytes == null || bytes.length == 0 || bytes.length > MAX_ENCODED_BYTES) {
      throw new IllegalArgumentException("invalid encoded sign plan size");
    }
    try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
      if (in.readInt() != MAGIC || in.readInt() != SignPlan.FORMAT_VERSION) {
        throw new IllegalArgumentException("unsupported sign plan header");
      }
      String graphDigest = readString(in);
      // Bounded before presizing the list, so its capacity never exceeds 4,096.
      int signCount = readBoundedCount(in, 4096, "sign");
      List<PlannedSign> signs = new ArrayList<>(signCount);
      int totalTargets = 0;
      for (int signIndex = 0; signIndex < signCount; signIndex++) {
        String id = readString(in);
        String siteId = readString(in);
        String dimension = readString(in);
        String junctionNodeId = readString(in);
        String approachEdgeId = readString(in);
        RoadClass roadClass = enumValue(RoadClass.class, readString(in));
        SignMount mount = enumValue(SignMount.class, readString(in));
        int targetCount = readBoundedCount(in, 8, "target");
        totalTargets = Math.addExact(totalTargets, targetCount);
        // Checked after each sign's count and before its targets are parsed, using encode's
        // plan-wide ceiling.
        if (totalTargets > 16384) {
          throw new IllegalArgumentException("target count exceeds persistence ceiling");
        }
        List<SignTarget> targets = new ArrayList<>(targetCount);
        for (int targetIndex = 0; targetIndex < targetCount; targetIndex++) {
          String destination = readString(in);
          String displayName = readString(in);
          // readBoolean accepts any nonzero byte, but only 1 survives the canonical re-encode
          // check.
          Optional<String> biome =
              in.readBoolean() ? Optional.of(readString(in)) : Optional.empty();
          long distance = in.readLong();
          TurnArrow arrow = enumValue(TurnArrow.class, readString(in));
          String nextEdge = readString(in);
          String pathDigest = readString(in);
          targets.add(new SignTarget(
              destination, displayName, biome, distance, arrow, nextEdge, pathDigest));
        }
        // The constructor reruns PlannedSign's rules: the id must equal its recomputed content
        // digest, destinations may not repeat, and mount, road-class and biome limits apply.
        signs.add(new PlannedSign(
            id, siteId, dimension, junctionNodeId, approachEdgeId, roadClass, mount, targets));
      }
      String supreme = readString(in);
      // ByteArrayInputStream reports remaining bytes exactly, so leftover data is caught here.
      if (in.available() != 0) {
        throw new IllegalArgumentException("trailing bytes in sign plan");
      }
      // Re-sorts signs, rejects duplicate sites and recomputes the digest that supreme must equal.
      SignPlan plan = SignPlan.create(graphDigest, signs);
      if (!plan.deterministicDigest().equals(supreme)) {
        throw new IllegalArgumentException("sign plan digest mismatch");
      }
      if (expectedGraphDigest != null && !plan.graphDigest().equals(expectedGraphDigest)) {
        throw new IllegalArgumentException("sign plan belongs to another graph snapshot");
      }
      // Rejects input that decodes to a valid plan but differs from canonical bytes, for example
      // signs stored out of canonical order or a boolean byte of 2.
      if (!Arrays.equals(bytes, encode(plan))) {
        throw new IllegalArgumentException("non-canonical sign plan bytes");
      }
      return plan;
    } catch (EOFException exception) {
      // Short reads in readString are rethrown as EOFException, so they land here too.
      throw new IllegalArgumentException("truncated sign plan", exception);
    } catch (IOException | ArithmeticException exception) {
      throw new IllegalArgumentException("malformed sign plan", exception);
    }
  }

  private static void writeString(DataOutputStream out, String value) throws IOException {
    final byte[] encoded;
    try {
      ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .encode(CharBuffer.wrap(value));
      encoded = new byte[buffer.remaining()];
      buffer.get(encoded);
    } catch (CharacterCodingException exception) {
      throw new IllegalArgumentException("persisted string is not strict UTF-8", exception);
    }
    // Empty, over-ceiling and control-character strings are refused, mirroring readString's
    // checks.
    if (encoded.length < 1 || encoded.length > MAX_STRING_BYTES
        || value.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("persisted string exceeds byte ceiling");
    }
    out.writeInt(encoded.length);
    out.write(encoded);
  }

  private static String readString(DataInputStream in) throws IOException {
    int byteCount = in.readInt();
    // Negative lengths are refused here, before readNBytes would reject them itself.
    if (byteCount < 0 || byteCount > MAX_STRING_BYTES) {
      throw new IllegalArgumentException("invalid persisted string length");
    }
    if (byteCount == 0) {
      throw new IllegalArgumentException("empty persisted string");
    }
    // readNBytes returns fewer bytes at end of stream instead of throwing, hence the length check.
    byte[] bytes = in.readNBytes(byteCount);
    if (bytes.length != byteCount) {
      throw new EOFException("truncated persisted string");
    }
    final String value;
    try {
      value = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString();
    } catch (CharacterCodingException exception) {
      throw new IllegalArgumentException("malformed persisted UTF-8", exception);
    }
    // Same control-character rule as writeString, so every accepted string can be re-encoded.
    if (value.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("persisted string contains a control character");
    }
    return value;
  }

  private static int readBoundedCount(DataInputStream in, int maximum, String name)
      throws IOException {
    int count = in.readInt();
    if (count < 0 || count > maximum) {
      throw new IllegalArgumentException(name + " count exceeds persistence ceiling");
    }
    return count;
  }

  /**
   * readString never yields null, so only unknown constant names reach this catch.
   */
  private static <E extends Enum<E>> E enumValue(Class<E> type, String name) {
    try {
      return Enum.valueOf(type, name);
    } catch (IllegalArgumentException exception) {
      throw new IllegalArgumentException(
          "unknown " + type.getSimpleName() + ": " + name, exception);
    }
  }
}
