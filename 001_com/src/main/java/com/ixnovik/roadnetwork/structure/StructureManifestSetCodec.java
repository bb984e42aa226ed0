/*
 * Encodes a collection of structure manifests into one size-bounded binary artifact and decodes it
 * back, accepting only byte-for-byte canonical input. Encoding sorts the manifests by root digest
 * and checks count and part limits. It then writes a header (magic, version, manifest count, total
 * part count), each manifest's fields and its parts, and finally a set root computed over the
 * sorted roots. Decoding hashes the whole buffer and reads the same layout, checking ordering and
 * limits as it goes. It rebuilds each manifest through StructureManifestPlanner and compares it
 * with the stored root, then checks the set root and trailing bytes, and finally requires that
 * re-encoding reproduces the input.
 */
package com.ixnovik.roadnetwork.structure;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.BoundedByteArrayOutputStream;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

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
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Binary artifact codec for a canonical, root-sorted set of structure manifests. */
public final class StructureManifestSetCodec {
  /**
   * The eight ASCII bytes at the start of each artifact; decode compares them before reading any
   * count.
   */
  private static final byte[] MAGIC = "DTCSTRM1".getBytes(StandardCharsets.US_ASCII);
  public static final int FORMAT_VERSION = 1;
  /**
   * 128 MiB, that is 134,217,728 bytes, bounds both the encoded output and any input given to
   * decode or artifactSha256.
   */
  public static final int MAX_BYTES = 128 * 1024 * 1024;
  public static final int MAX_MANIFESTS = 16_384;
  /**
   * Bounds the sum of part counts over all manifests; encode and decode both enforce it.
   */
  public static final int MAX_TOTAL_PARTS = 2_097_152;
  /**
   * Counted in UTF-8 bytes, not chars, so multi-byte text reaches the limit with fewer characters.
   */
  public static final int MAX_TEXT_UTF8_BYTES = 512;

  private StructureManifestSetCodec() {}

  public static byte[] encode(Collection<StructureManifest> manifests) {
    return encode(manifests, MAX_BYTES);
  }

  /**
   * maxBytes must lie in 1..MAX_BYTES; the bounded buffer is given that limit and the size-limit
   * error code.
   */
  public static byte[] encode(Collection<StructureManifest> manifests, int maxBytes) {
    if (maxBytes < 1 || maxBytes > MAX_BYTES)
      throw new IllegalArgumentException("INVALID_STRUCTURE_ARTIFACT_BYTE_LIMIT");
    // Sorting, duplicate rejection and part-limit checks all happen here, before any byte is
    // written.
    var ordered = canonical(manifests);
    // Computed a second time because the header needs the total ahead of the manifests.
    var totalParts = totalParts(ordered);
    try {
      var buffer = new BoundedByteArrayOutputStream(maxBytes, "STRUCTURE_ARTIFACT_SIZE_LIMIT");
      try (var output = new DataOutputStream(buffer)) {
        output.write(MAGIC);
        output.writeInt(FORMAT_VERSION);
        output.writeInt(ordered.size());
        output.writeInt(totalParts);
        // Per manifest: root, schema version, route id, revision, kind ordinal, dimension, part
        // count, then the parts; decode reads these fields in the same order.
        for (var manifest : ordered) {
          writeRoot(output, manifest.rootSha256());
          output.writeInt(manifest.schemaVersion());
          writeText(output, manifest.routeId());
          output.writeLong(manifest.routeRevision());
          // The kind is stored as its declaration position, so reordering StructureKind constants
          // changes what existing artifacts decode to.
          output.writeByte(manifest.kind().ordinal());
          writeText(output, manifest.dimension());
          output.writeInt(manifest.partCount());
          // Decode requires the parts to be strictly increasing by chunk and then by
          // CANONICAL_ORDER, so this iteration order must produce that sequence or the artifact
          // will not decode.
          for (var chunk : manifest.chunkKeys())
            for (var part : manifest.partsForChunk(chunk)) writePart(output, part);
        }
        // The trailer is the set root of the sorted manifests, not a hash of the preceding bytes.
        writeRoot(output, setRootSha256(ordered));
      }
      // The try-with-resources has already closed the data stream here, so every written byte has
      // reached the buffer.
      return buffer.toByteArray();
    } catch (IOException exception) {
      // Any IOException during writing is rethrown unchecked.
      throw new IllegalStateException("in-memory structure encoding failed", exception);
    }
  }

  /**
   * Applies the same size check as decode, so the digest matches what decode computes as
   * artifactSha256.
   */
  public static String artifactSha256(byte[] bytes) {
    requireEncodedSize(bytes);
    return CanonicalSha256.bytes(bytes);
  }

  /**
   * Neither digest is pinned; only the artifact's internal consistency is checked.
   */
  public static DecodedStructureManifestSet decode(byte[] bytes) {
    return decodeInternal(bytes, null, null);
  }

  /**
   * Both expected values must be well-formed SHA-256 strings. The artifact digest is compared
   * before parsing and the set root after.
   */
  public static DecodedStructureManifestSet decode(
      byte[] bytes, String expectedArtifactSha256, String expectedSetRootSha256) {
    if (!CanonicalSha256.isSha256(expectedArtifactSha256)
        || !CanonicalSha256.isSha256(expectedSetRootSha256))
      throw new IllegalArgumentException("INVALID_EXPECTED_STRUCTURE_ARTIFACT_ROOT");
    return decodeInternal(bytes, expectedArtifactSha256, expectedSetRootSha256);
  }

  /**
   * The manifests are sorted first, so input order does not affect the result. The digest covers
   * the count, then each root in ascending order, and duplicate roots throw.
   */
  public static String setRootSha256(Collection<StructureManifest> manifests) {
    var ordered = canonical(manifests);
    var digest =
        new CanonicalSha256("dtc-road-network:structure-manifest-set:v1").put(ordered.size());
    ordered.forEach(manifest -> digest.put(manifest.rootSha256()));
    return digest.finish();
  }

  private static DecodedStructureManifestSet decodeInternal(
      byte[] bytes, String expectedArtifactSha256, String expectedSetRootSha256) {
    requireEncodedSize(bytes);
    // Hashed before parsing, so a pinned digest mismatch fails without reading any structure.
    var artifactSha256 = CanonicalSha256.bytes(bytes);
    if (expectedArtifactSha256 != null && !artifactSha256.equals(expectedArtifactSha256))
      throw new IllegalArgumentException("STRUCTURE_ARTIFACT_DIGEST_MISMATCH");
    try (var input = new DataInputStream(new ByteArrayInputStream(bytes))) {
      // Magic and version must both match before any count is trusted.
      if (!Arrays.equals(input.readNBytes(MAGIC.length), MAGIC)
          || input.readInt() != FORMAT_VERSION)
        throw new IllegalArgumentException("STRUCTURE_ARTIFACT_SCHEMA_MISMATCH");
      // Zero manifests is allowed, giving the smallest legal artifact.
      var manifestCount = readCount(input, MAX_MANIFESTS, "STRUCTURE_MANIFEST_COUNT_LIMIT");
      var declaredTotalParts =
          readCount(input, MAX_TOTAL_PARTS, "STRUCTURE_TOTAL_PART_COUNT_LIMIT");
      var manifests = new ArrayList<StructureManifest>(manifestCount);
      var encodedTotalParts = 0;
      String previousRoot = null;
      for (var ordinal = 0; ordinal < manifestCount; ordinal++) {
        var root = readRoot(input, "TRUNCATED_STRUCTURE_MANIFEST_ROOT");
        // Roots must be strictly ascending. An equal root is a duplicate and a smaller one is out
        // of order, so both fail, mirroring the sort used by encode.
        if (previousRoot != null && previousRoot.compareTo(root) >= 0)
          throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_STRUCTURE_MANIFESTS");
        var schemaVersion = input.readInt();
        var routeId = readText(input);
        var routeRevision = input.readLong();
        var kind =
            enumOrdinal(StructureKind.class, input.readUnsignedByte(), "UNKNOWN_STRUCTURE_KIND");
        var dimension = readText(input);
        // Each manifest needs between 1 and 65536 parts, the same range that totalParts enforces
        // on encode.
        var partCount = readPositiveCount(input, 65536, "STRUCTURE_PART_COUNT_LIMIT");
        // The running total is checked per manifest, so an oversized artifact fails before all of
        // its parts are read.
        encodedTotalParts = Math.addExact(encodedTotalParts, partCount);
        if (encodedTotalParts > MAX_TOTAL_PARTS)
          throw new IllegalArgumentException("STRUCTURE_TOTAL_PART_COUNT_LIMIT");
        var parts = new ArrayList<StructurePart>(partCount);
        StructurePart previousPart = null;
        for (var partOrdinal = 0; partOrdinal < partCount; partOrdinal++) {
          // Positions take the manifest's dimension, because parts are stored without one.
          var part = readPart(input, dimension);
          // Parts must be strictly increasing, so two parts that compare equal are rejected as
          // duplicates.
          if (previousPart != null && encodedPartOrder(previousPart, part) >= 0)
            throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_STRUCTURE_PARTS");
          parts.add(part);
          previousPart = part;
        }
        // Chunk slices are derived again from the decoded parts rather than read from the bytes.
        var rawPlan =
            new PreparedStructurePlan(
                schemaVersion,
                routeId,
                routeRevision,
                kind,
                parts,
                PreparedStructurePlan.fromParts(routeId, routeRevision, kind, parts).chunkSlices());
        // The planner validates the rebuilt plan again, and its rejection reason is appended to
        // the error code.
        var planResult = new StructureManifestPlanner().plan(rawPlan);
        if (!(planResult instanceof StructurePlanResult.Accepted accepted))
          throw new IllegalArgumentException(
              "INVALID_PERSISTED_STRUCTURE_MANIFEST:"
                  + ((StructurePlanResult.Rejected) planResult).reason());
        var manifest = accepted.manifest();
        // The root comes from the rebuilt manifest, so a change to any stored field shows up as a
        // mismatch with the stored root.
        if (!manifest.rootSha256().equals(root))
          throw new IllegalArgumentException("STRUCTURE_MANIFEST_ROOT_MISMATCH");
        manifests.add(manifest);
        previousRoot = root;
      }
      // The header total must equal the sum of the per-manifest part counts.
      if (encodedTotalParts != declaredTotalParts)
        throw new IllegalArgumentException("STRUCTURE_TOTAL_PART_COUNT_MISMATCH");
      var declaredSetRoot = readRoot(input, "TRUNCATED_STRUCTURE_SET_ROOT");
      // read returns -1 only at end of input, so any extra byte is rejected.
      if (input.read() != -1)
        throw new IllegalArgumentException("TRAILING_STRUCTURE_ARTIFACT_BYTES");
      var setRoot = setRootSha256(manifests);
      // The recomputed root must match the trailer and, when one is given, the caller's expected
      // value.
      if (!setRoot.equals(declaredSetRoot)
          || (expectedSetRootSha256 != null && !setRoot.equals(expectedSetRootSha256)))
        throw new IllegalArgumentException("STRUCTURE_SET_ROOT_MISMATCH");
      // Re-encoding must reproduce the input exactly, so only canonical bytes are accepted.
      if (!Arrays.equals(bytes, encode(manifests)))
        throw new IllegalArgumentException("NON_CANONICAL_STRUCTURE_ARTIFACT_BYTES");
      return new DecodedStructureManifestSet(manifests, setRoot, artifactSha256);
    } catch (EOFException exception) {
      throw new IllegalArgumentException("TRUNCATED_STRUCTURE_ARTIFACT", exception);
    } catch (IOException | ArithmeticException exception) {
      throw new IllegalArgumentException("INVALID_STRUCTURE_ARTIFACT", exception);
    }
  }

  /**
   * Layout: part id, group id, role ordinal byte, station, x, y and z ints, and a 0/1 verified
   * byte. The dimension is omitted because the manifest supplies it.
   */
  private static void writePart(DataOutputStream output, StructurePart part) throws IOException {
    writeText(output, part.partId());
    writeText(output, part.groupId());
    output.writeByte(part.role().ordinal());
    output.writeInt(part.station());
    output.writeInt(part.position().x());
    output.writeInt(part.position().y());
    output.writeInt(part.position().z());
    output.writeByte(part.safetyVerified() ? 1 : 0);
  }

  private static StructurePart readPart(DataInputStream input, String dimension)
      throws IOException {
    var partId = readText(input);
    var groupId = readText(input);
    var role =
        enumOrdinal(
            StructurePartRole.class, input.readUnsignedByte(), "UNKNOWN_STRUCTURE_PART_ROLE");
    var station = input.readInt();
    var position = new RoadPosition(dimension, input.readInt(), input.readInt(), input.readInt());
    var verified = input.readUnsignedByte();
    // Only 0 and 1 are accepted, so each boolean has exactly one byte form.
    if (verified > 1) throw new IllegalArgumentException("NON_CANONICAL_STRUCTURE_BOOLEAN");
    // The StructurePart constructor applies the identifier rules and the non-negative station
    // check to the decoded values.
    return new StructurePart(partId, groupId, role, station, position, verified == 1);
  }

  /**
   * Chunk comparison comes first. For example, a part with station 9 in a lower chunk sorts before
   * a part with station 1 in a higher chunk.
   */
  private static int encodedPartOrder(StructurePart left, StructurePart right) {
    var chunk = left.expectedChunk().compareTo(right.expectedChunk());
    return chunk != 0 ? chunk : StructurePart.CANONICAL_ORDER.compare(left, right);
  }

  /**
   * Nulls in the collection throw NullPointerException, and the count limit is checked both before
   * and during iteration.
   */
  private static List<StructureManifest> canonical(Collection<StructureManifest> manifests) {
    Objects.requireNonNull(manifests, "manifests");
    var declaredCount = manifests.size();
    if (declaredCount > MAX_MANIFESTS)
      throw new IllegalArgumentException("STRUCTURE_MANIFEST_COUNT_LIMIT");
    var ordered = new ArrayList<StructureManifest>(declaredCount);
    for (var manifest : manifests) {
      // Catches a collection that yields more elements than its size reported.
      if (ordered.size() >= MAX_MANIFESTS)
        throw new IllegalArgumentException("STRUCTURE_MANIFEST_COUNT_LIMIT");
      ordered.add(Objects.requireNonNull(manifest, "manifest"));
    }
    // Catches a collection that yields fewer elements than its size reported.
    if (ordered.size() != declaredCount)
      throw new IllegalArgumentException("UNSTABLE_STRUCTURE_MANIFEST_COLLECTION");
    // Uses plain string order on the roots, the same order decode checks with compareTo.
    ordered.sort(Comparator.comparing(StructureManifest::rootSha256));
    var roots = ordered.stream().map(StructureManifest::rootSha256).toList();
    if (new HashSet<>(roots).size() != roots.size())
      throw new IllegalArgumentException("DUPLICATE_STRUCTURE_MANIFEST");
    // Called only for its limit checks; the total is not kept.
    totalParts(ordered);
    return ordered;
  }

  /**
   * For example, 32 manifests of 65536 parts each reach exactly 2,097,152, so a 33rd manifest of
   * any size throws.
   */
  private static int totalParts(List<StructureManifest> manifests) {
    var total = 0;
    for (var manifest : manifests) {
      if (manifest.partCount() < 1 || manifest.partCount() > 65536)
        throw new IllegalArgumentException("STRUCTURE_PART_COUNT_LIMIT");
      total = Math.addExact(total, manifest.partCount());
      if (total > MAX_TOTAL_PARTS)
        throw new IllegalArgumentException("STRUCTURE_TOTAL_PART_COUNT_LIMIT");
    }
    return total;
  }

  private static void writeText(DataOutputStream output, String value) throws IOException {
    final byte[] bytes;
    try {
      // The strict encoder reports unpaired surrogates instead of replacing them.
      var encoded =
          StandardCharsets.UTF_8
              .newEncoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .encode(CharBuffer.wrap(value));
      bytes = new byte[encoded.remaining()];
      encoded.get(bytes);
    } catch (CharacterCodingException exception) {
      throw new IllegalArgumentException("MALFORMED_STRUCTURE_TEXT", exception);
    }
    // Requires 1 to 512 UTF-8 bytes and no control characters. For example, 200 three-byte
    // characters make 600 bytes and are rejected.
    if (bytes.length < 1
        || bytes.length > MAX_TEXT_UTF8_BYTES
        || value.codePoints().anyMatch(Character::isISOControl))
      throw new IllegalArgumentException("STRUCTURE_TEXT_LIMIT");
    output.writeInt(bytes.length);
    output.write(bytes);
  }

  private static String readText(DataInputStream input) throws IOException {
    // The length prefix is 1 to 512, so empty text never decodes.
    var length = readPositiveCount(input, MAX_TEXT_UTF8_BYTES, "STRUCTURE_TEXT_LIMIT");
    var bytes = input.readNBytes(length);
    // readNBytes returns fewer bytes only at end of input, so this becomes an EOFException and is
    // reported as truncation.
    if (bytes.length != length) throw new EOFException("TRUNCATED_STRUCTURE_TEXT");
    final String value;
    try {
      value =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(bytes))
              .toString();
    } catch (CharacterCodingException exception) {
      throw new IllegalArgumentException("MALFORMED_STRUCTURE_UTF8", exception);
    }
    // Rejects blank text and control characters, and requires that the bytes equal the string's
    // UTF-8 encoding.
    if (value.isBlank()
        || value.codePoints().anyMatch(Character::isISOControl)
        || !Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8)))
      throw new IllegalArgumentException("NON_CANONICAL_STRUCTURE_TEXT");
    return value;
  }

  private static void writeRoot(DataOutputStream output, String root) throws IOException {
    if (!CanonicalSha256.isSha256(root))
      throw new IllegalArgumentException("INVALID_STRUCTURE_ROOT");
    // Written without a length prefix; readRoot reads back exactly 64 bytes.
    output.write(root.getBytes(StandardCharsets.US_ASCII));
  }

  private static String readRoot(DataInputStream input, String truncationCode) throws IOException {
    var bytes = input.readNBytes(64);
    if (bytes.length != 64) throw new EOFException(truncationCode);
    var root = new String(bytes, StandardCharsets.US_ASCII);
    // Bytes that do not form a valid digest string are rejected here, before any comparison.
    if (!CanonicalSha256.isSha256(root))
      throw new IllegalArgumentException("INVALID_STRUCTURE_ROOT");
    return root;
  }

  private static int readCount(DataInputStream input, int maximum, String code)
      throws IOException {
    var value = input.readInt();
    // A negative int, for example one with its top bit set, is rejected along with anything above
    // the maximum.
    if (value < 0 || value > maximum) throw new IllegalArgumentException(code);
    return value;
  }

  private static int readPositiveCount(DataInputStream input, int maximum, String code)
      throws IOException {
    var value = readCount(input, maximum, code);
    if (value == 0) throw new IllegalArgumentException(code);
    return value;
  }

  /**
   * Maps a stored byte back to the constant at that declaration position; values at or beyond the
   * constant count are rejected.
   */
  private static <T extends Enum<T>> T enumOrdinal(Class<T> type, int ordinal, String code) {
    var values = type.getEnumConstants();
    if (ordinal < 0 || ordinal >= values.length) throw new IllegalArgumentException(code);
    return values[ordinal];
  }

  private static void requireEncodedSize(byte[] bytes) {
    // Magic, three header ints and the trailing 64-character set root.
    var minimum = MAGIC.length + 12 + 64;
    // The minimum is 8 + 12 + 64 = 84 bytes, which is exactly an artifact with zero manifests. A
    // null array fails the same check.
    if (bytes == null || bytes.length < minimum || bytes.length > MAX_BYTES)
      throw new IllegalArgumentException("STRUCTURE_ARTIFACT_SIZE_LIMIT");
  }
}
