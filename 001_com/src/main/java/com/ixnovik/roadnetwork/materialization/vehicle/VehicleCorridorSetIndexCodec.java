/*
 * Encodes a vehicle corridor set index into a fixed binary layout and decodes it back under strict
 * validation. The writer emits the magic and format version, three set-level roots, a set receipt
 * and totals, then for each entry its route id, schema version, five roots, counts, compilation
 * receipt and entry root, and last the index root. The reader consumes the same order and bounds
 * every count and length. It checks each entry root and the index root against the values the
 * parsed records report, and checks any expected hashes. It then re-encodes the result and
 * requires byte equality with the input, so each read helper must stay in step with its write
 * helper.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class VehicleCorridorSetIndexCodec {
  /**
   * Eight ASCII bytes that must open every artifact. Decode compares them exactly, and its
   * minimum-size check counts their length.
   */
  private static final byte[] MAGIC = "DTCVCI01".getBytes(StandardCharsets.US_ASCII);

  public static final int FORMAT_VERSION = 1;
  /**
   * 32 MiB, that is 33,554,432 bytes. Encode throws IllegalArgumentException above it, and decode
   * throws IOException before hashing or parsing.
   */
  public static final int MAX_BYTES = 32 * 1024 * 1024;

  /**
   * Enum names carry a one-byte length prefix, so this cap must stay at or below 255.
   */
  private static final int MAX_ENUM_NAME_BYTES = 96;

  private VehicleCorridorSetIndexCodec() {}

  /**
   * Both public encode overloads unwrap to the same data record, which lets decode re-encode its
   * own result for the canonical-bytes check.
   */
  public static byte[] encode(VehicleCorridorSetIndex index) {
    return encode(Objects.requireNonNull(index, "index").data());
  }

  public static byte[] encode(DecodedVehicleCorridorSetIndex index) {
    return encode(Objects.requireNonNull(index, "index").data());
  }

  /**
   * The hash covers the complete encoded bytes; decode computes it on the raw input and stores it
   * in the decoded result.
   */
  public static String artifactSha256(byte[] bytes) {
    return CanonicalSha256.bytes(Objects.requireNonNull(bytes, "encoded"));
  }

  /**
   * With no expectations, only the artifact's internal consistency is verified: magic, version,
   * bounds, entry and index roots, and canonical bytes.
   */
  public static DecodedVehicleCorridorSetIndex decode(byte[] artifact) throws IOException {
    return decodeInternal(artifact, null, null, null);
  }

  public static DecodedVehicleCorridorSetIndex decode(
      byte[] artifact,
      String expectedArtifactSha256,
      String expectedIndexRootSha256,
      String expectedSetRootSha256)
      throws IOException {
    // All three expectations are checked before parsing, so a malformed expected value surfaces as
    // IllegalArgumentException rather than IOException.
    requireExpectedRoot(expectedArtifactSha256, "artifact");
    requireExpectedRoot(expectedIndexRootSha256, "index");
    requireExpectedRoot(expectedSetRootSha256, "set");
    return decodeInternal(
        artifact,
        expectedArtifactSha256,
        expectedIndexRootSha256,
        expectedSetRootSha256);
  }

  /**
   * Writing to an in-memory stream raises no IOException in practice, so it is wrapped in
   * AssertionError. Invalid roots, route ids or enum names throw IllegalArgumentException from the
   * helpers instead.
   */
  private static byte[] encode(VehicleCorridorSetIndexData data) {
    try {
      var buffer = new ByteArrayOutputStream();
      var out = new DataOutputStream(buffer);
      out.write(MAGIC);
      out.writeInt(FORMAT_VERSION);
      root(out, data.setRootSha256());
      root(out, data.alignmentRootSha256());
      root(out, data.heightProfileRootSha256());
      writeSetReceipt(out, data.receipt());
      out.writeInt(data.totalStations());
      out.writeInt(data.totalClaims());
      // The count is written as a plain int; decode rejects more than 262,144 entries.
      out.writeInt(data.entries().size());
      for (VehicleCorridorSetIndexEntry entry : data.entries()) {
        routeId(out, entry.routeId());
        out.writeInt(entry.preparedSchemaVersion());
        root(out, entry.alignmentRootSha256());
        root(out, entry.heightProfileRootSha256());
        root(out, entry.preparedEvidenceRootSha256());
        root(out, entry.preparedCorridorRootSha256());
        root(out, entry.compiledCorridorRootSha256());
        out.writeInt(entry.stationCount());
        out.writeInt(entry.claimCount());
        writeCompilationReceipt(out, entry.compilationReceipt());
        root(out, entry.rootSha256());
      }
      root(out, data.rootSha256());
      out.flush();
      byte[] bytes = buffer.toByteArray();
      // The size limit is checked only after the whole artifact is built, so an oversized index is
      // rejected rather than truncated.
      if (bytes.length > MAX_BYTES) {
        throw new IllegalArgumentException("VEHICLE_INDEX_ARTIFACT_SIZE_LIMIT");
      }
      return bytes;
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  private static DecodedVehicleCorridorSetIndex decodeInternal(
      byte[] artifact,
      String expectedArtifactSha256,
      String expectedIndexRootSha256,
      String expectedSetRootSha256)
      throws IOException {
    // An artifact needs at least the 8 magic bytes plus the 4-byte version, so 12 bytes.
    // Larger-than-limit input is refused before it is hashed.
    if (artifact == null
        || artifact.length < MAGIC.length + Integer.BYTES
        || artifact.length > MAX_BYTES) {
      throw new IOException("VEHICLE_INDEX_ARTIFACT_SIZE_LIMIT");
    }
    // The hash is taken over the untouched input bytes, so an expected artifact hash is compared
    // before any parsing work.
    String artifactSha = artifactSha256(artifact);
    if (expectedArtifactSha256 != null && !expectedArtifactSha256.equals(artifactSha)) {
      throw new IOException("VEHICLE_INDEX_ARTIFACT_ROOT_MISMATCH");
    }
    try (var in = new DataInputStream(new ByteArrayInputStream(artifact))) {
      // readNBytes returns fewer bytes on short input, which then fails the comparison and is
      // reported as a schema mismatch.
      if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)
          || in.readInt() != FORMAT_VERSION) {
        throw new IOException("VEHICLE_INDEX_SCHEMA_MISMATCH");
      }
      String setRoot = readRoot(in);
      String alignmentRoot = readRoot(in);
      String heightProfileRoot = readRoot(in);
      VehicleCorridorSetReceipt receipt = readSetReceipt(in);
      // Set totals may be zero, unlike per-entry counts. The caps are 1,000,000 stations,
      // 4,000,000 claims and 262,144 routes.
      int totalStations = boundedCount(
          in,
          1000000,
          "VEHICLE_INDEX_TOTAL_STATION_LIMIT");
      int totalClaims = boundedCount(
          in,
          4000000,
          "VEHICLE_INDEX_TOTAL_CLAIM_LIMIT");
      int entryCount = boundedCount(
          in,
          262144,
          "VEHICLE_INDEX_ROUTE_COUNT_LIMIT");
      // The capacity comes from a count already capped at 262,144, so a hostile count cannot force
      // a huge preallocation.
      var entries = new ArrayList<VehicleCorridorSetIndexEntry>(entryCount);
      for (int index = 0; index < entryCount; index++) {
        String routeId = readRouteId(in);
        int schemaVersion = in.readInt();
        String routeAlignmentRoot = readRoot(in);
        String routeHeightProfileRoot = readRoot(in);
        String preparedRoot = readRoot(in);
        String preparedCorridorRoot = readRoot(in);
        String compiledRoot = readRoot(in);
        // Each route must have at least one station and one claim: 0 fails with the limit code,
        // and so does 65,537 stations.
        int stationCount = positiveBoundedCount(
            in,
            65536,
            "VEHICLE_INDEX_STATION_COUNT_LIMIT");
        int claimCount = positiveBoundedCount(
            in,
            4000000,
            "VEHICLE_INDEX_CLAIM_COUNT_LIMIT");
        VehicleCorridorCompilationReceipt routeReceipt = readCompilationReceipt(in);
        String entryRoot = readRoot(in);
        VehicleCorridorSetIndexEntry entry = new VehicleCorridorSetIndexEntry(
            routeId,
            schemaVersion,
            routeAlignmentRoot,
            routeHeightProfileRoot,
            preparedRoot,
            preparedCorridorRoot,
            compiledRoot,
            stationCount,
            claimCount,
            routeReceipt);
        // The stored entry root must equal the root the rebuilt entry reports, so any altered
        // field in the entry is detected here.
        if (!entry.rootSha256().equals(entryRoot)) {
          throw new IOException("VEHICLE_INDEX_ENTRY_ROOT_MISMATCH");
        }
        entries.add(entry);
      }
      String indexRoot = readRoot(in);
      // read returns -1 only at end of input; even one extra byte after the index root rejects the
      // artifact.
      if (in.read() != -1) {
        throw new IOException("TRAILING_VEHICLE_INDEX_BYTES");
      }
      VehicleCorridorSetIndexData data;
      // The data constructor may reject inconsistent totals or entries with ArithmeticException or
      // IllegalArgumentException. Its message is kept when present, otherwise the generic code is
      // used.
      try {
        data = new VehicleCorridorSetIndexData(
            setRoot,
            alignmentRoot,
            heightProfileRoot,
            receipt,
            totalStations,
            totalClaims,
            entries);
      } catch (ArithmeticException | IllegalArgumentException e) {
        throw new IOException(messageOr(e, "INVALID_VEHICLE_INDEX"), e);
      }
      // Two checks share one failure code: the stored index root against the computed one, and, if
      // given, the caller's expectation.
      if (!data.rootSha256().equals(indexRoot)
          || (expectedIndexRootSha256 != null
              && !data.rootSha256().equals(expectedIndexRootSha256))) {
        throw new IOException("VEHICLE_INDEX_ROOT_MISMATCH");
      }
      if (expectedSetRootSha256 != null
          && !data.setRootSha256().equals(expectedSetRootSha256)) {
        throw new IOException("VEHICLE_INDEX_SET_ROOT_MISMATCH");
      }
      // artifactSha was computed from the input; since the re-encoding below must match the input
      // byte for byte, it equals the hash of the canonical encoding too.
      var decoded = new DecodedVehicleCorridorSetIndex(data, artifactSha);
      // Re-encoding must reproduce the input exactly.
      byte[] canonical = encode(decoded);
      if (!Arrays.equals(artifact, canonical)) {
        throw new IOException("NON_CANONICAL_VEHICLE_INDEX_BYTES");
      }
      return decoded;
    } catch (EOFException e) {
      throw new IOException("TRUNCATED_VEHICLE_INDEX", e);
    } catch (IllegalArgumentException e) {
      throw new IOException(messageOr(e, "INVALID_VEHICLE_INDEX"), e);
    }
  }

  /**
   * Layout is nine ints, four longs, two enum names and seven 64-character roots, in exactly the
   * order readSetReceipt passes them to the constructor.
   */
  private static void writeSetReceipt(
      DataOutputStream out,
      VehicleCorridorSetReceipt receipt)
      throws IOException {
    for (var value : List.of(
        receipt.routesSubmitted(),
        receipt.routesExamined(),
        receipt.vehicleRoutes(),
        receipt.nonVehicleRoutes(),
        receipt.corridorsCompiled(),
        receipt.stationsPlanned(),
        receipt.stationsCompiled(),
        receipt.claimsPlanned(),
        receipt.claimsCompiled())) {
      out.writeInt(value);
    }
    out.writeLong(receipt.sourceLookups());
    out.writeLong(receipt.preflightWorkUnits());
    out.writeLong(receipt.childWorkUnits());
    out.writeLong(receipt.workUnits());
    writeEnumName(out, receipt.outcome());
    writeEnumName(out, receipt.routeFailure());
    for (var root : List.of(
        receipt.engineeringRootSha256(),
        receipt.surfacePlanRootSha256(),
        receipt.physicalPlanRootSha256(),
        receipt.physicalEvidenceRootSha256(),
        receipt.policyRootSha256(),
        receipt.limitsRootSha256(),
        receipt.corridorIndexRootSha256())) {
      root(out, root);
    }
  }

  /**
   * Java evaluates constructor arguments left to right, so the stream is consumed in parameter
   * order, which must match writeSetReceipt.
   */
  private static VehicleCorridorSetReceipt readSetReceipt(DataInputStream in)
      throws IOException {
    return new VehicleCorridorSetReceipt(
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readLong(),
        in.readLong(),
        in.readLong(),
        in.readLong(),
        readEnumName(in, VehicleCorridorSetFailure.class,
            "UNKNOWN_VEHICLE_INDEX_SET_OUTCOME"),
        readEnumName(in, VehicleCorridorCompilationFailure.class,
            "UNKNOWN_VEHICLE_INDEX_ROUTE_OUTCOME"),
        readRoot(in),
        readRoot(in),
        readRoot(in),
        readRoot(in),
        readRoot(in),
        readRoot(in),
        readRoot(in));
  }

  /**
   * Layout is seven ints, three longs, one enum name and four roots, mirrored field for field by
   * readCompilationReceipt.
   */
  private static void writeCompilationReceipt(
      DataOutputStream out,
      VehicleCorridorCompilationReceipt receipt)
      throws IOException {
    for (var value : List.of(
        receipt.stationsSubmitted(),
        receipt.stationsExamined(),
        receipt.claimsPlanned(),
        receipt.claimsIssued(),
        receipt.surfaceStations(),
        receipt.bridgeStations(),
        receipt.tunnelStations())) {
      out.writeInt(value);
    }
    out.writeLong(receipt.sourceLookups());
    out.writeLong(receipt.evidenceLookups());
    out.writeLong(receipt.workUnits());
    writeEnumName(out, receipt.outcome());
    root(out, receipt.sourceArtifactRootSha256());
    root(out, receipt.sourceBindingRootSha256());
    root(out, receipt.policyRootSha256());
    root(out, receipt.limitsRootSha256());
  }

  /**
   * Arguments are read left to right, matching the order written by writeCompilationReceipt.
   */
  private static VehicleCorridorCompilationReceipt readCompilationReceipt(
      DataInputStream in)
      throws IOException {
    return new VehicleCorridorCompilationReceipt(
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readInt(),
        in.readLong(),
        in.readLong(),
        in.readLong(),
        readEnumName(in, VehicleCorridorCompilationFailure.class,
            "UNKNOWN_VEHICLE_INDEX_COMPILATION_OUTCOME"),
        readRoot(in),
        readRoot(in),
        readRoot(in),
        readRoot(in));
  }

  /**
   * A 4-byte length prefix followed by ASCII bytes; validation runs first, so the length is always
   * 1 to 160.
   */
  private static void routeId(DataOutputStream out, String value) throws IOException {
    byte[] bytes = requireRouteId(value).getBytes(StandardCharsets.US_ASCII);
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  /**
   * The length is bounded before reading, so at most 160 bytes are allocated for a route id.
   */
  private static String readRouteId(DataInputStream in) throws IOException {
    int length = in.readInt();
    if (length < 1 || length > 160) {
      throw new IOException("VEHICLE_INDEX_ROUTE_ID_LENGTH_LIMIT");
    }
    byte[] bytes = in.readNBytes(length);
    if (bytes.length != length) {
      throw new EOFException("TRUNCATED_VEHICLE_INDEX_ROUTE_ID");
    }
    String routeId = new String(bytes, StandardCharsets.US_ASCII);
    try {
      requireRouteId(routeId);
    } catch (IllegalArgumentException e) {
      throw new IOException("INVALID_VEHICLE_INDEX_ROUTE_ID", e);
    }
    // The bytes must survive an ASCII round trip, so the decoded id re-encodes to exactly what was
    // read.
    if (!Arrays.equals(bytes, routeId.getBytes(StandardCharsets.US_ASCII))) {
      throw new IOException("NON_CANONICAL_VEHICLE_INDEX_ROUTE_ID");
    }
    return routeId;
  }

  /**
   * Allowed characters are lowercase letters, digits and . _ : / -; for example "route-7/a"
   * passes, while "Route" fails on the uppercase R.
   */
  private static String requireRouteId(String value) {
    if (value == null
        || value.isEmpty()
        || value.length() > 160
        || !value.matches("[a-z0-9._:/-]+")) {
      throw new IllegalArgumentException("INVALID_VEHICLE_INDEX_ROUTE_ID");
    }
    return value;
  }

  /**
   * Written as one length byte then the name. The checks keep the name within 1 to 96 bytes and in
   * uppercase-underscore form so readEnumName accepts it.
   */
  private static void writeEnumName(DataOutputStream out, Enum<?> value)
      throws IOException {
    Objects.requireNonNull(value, "value");
    byte[] bytes = value.name().getBytes(StandardCharsets.US_ASCII);
    if (bytes.length < 1
        || bytes.length > MAX_ENUM_NAME_BYTES
        || !value.name().matches("[A-Z][A-Z0-9_]*")
        || !value.name().equals(new String(bytes, StandardCharsets.US_ASCII))) {
      throw new IllegalArgumentException("INVALID_VEHICLE_INDEX_ENUM_NAME");
    }
    out.writeByte(bytes.length);
    out.write(bytes);
  }

  private static <E extends Enum<E>> E readEnumName(
      DataInputStream in,
      Class<E> type,
      String failure)
      throws IOException {
    // readUnsignedByte gives 0 to 255; a length of 0 or anything above 96 is rejected before
    // reading.
    int length = in.readUnsignedByte();
    if (length < 1 || length > MAX_ENUM_NAME_BYTES) {
      throw new IOException("VEHICLE_INDEX_ENUM_NAME_LENGTH_LIMIT");
    }
    byte[] bytes = in.readNBytes(length);
    if (bytes.length != length) {
      throw new EOFException("TRUNCATED_VEHICLE_INDEX_ENUM_NAME");
    }
    String name = new String(bytes, StandardCharsets.US_ASCII);
    if (!name.matches("[A-Z][A-Z0-9_]*")
        || !Arrays.equals(bytes, name.getBytes(StandardCharsets.US_ASCII))) {
      throw new IOException("NON_CANONICAL_VEHICLE_INDEX_ENUM_NAME");
    }
    try {
      // An unknown constant name makes valueOf throw, which is reported with the caller's
      // outcome-specific failure code.
      return Enum.valueOf(type, name);
    } catch (IllegalArgumentException e) {
      throw new IOException(failure, e);
    }
  }

  /**
   * Roots have no length prefix; readRoot takes exactly 64 bytes per root, so the layout stays
   * aligned only for 64-character roots.
   */
  private static void root(DataOutputStream out, String root) throws IOException {
    if (!CanonicalSha256.isSha256(root)) {
      throw new IllegalArgumentException("INVALID_VEHICLE_INDEX_ROOT");
    }
    out.write(root.getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * A short read means the stream ended mid-root and is reported as truncation; 64 bytes that fail
   * the hash-format check are reported as corruption.
   */
  private static String readRoot(DataInputStream in) throws IOException {
    byte[] bytes = in.readNBytes(64);
    if (bytes.length != 64) {
      throw new EOFException("TRUNCATED_VEHICLE_INDEX_ROOT");
    }
    String root = new String(bytes, StandardCharsets.US_ASCII);
    if (!CanonicalSha256.isSha256(root)) {
      throw new IOException("CORRUPT_VEHICLE_INDEX_ROOT");
    }
    return root;
  }

  /**
   * Values with the high bit set read as negative and are rejected, as is anything above max; zero
   * is allowed.
   */
  private static int boundedCount(DataInputStream in, int max, String failure)
      throws IOException {
    int value = in.readInt();
    if (value < 0 || value > max) {
      throw new IOException(failure);
    }
    return value;
  }

  /**
   * Same as boundedCount except that zero is rejected, so the range is 1 to max.
   */
  private static int positiveBoundedCount(DataInputStream in, int max, String failure)
      throws IOException {
    int value = in.readInt();
    if (value < 1 || value > max) {
      throw new IOException(failure);
    }
    return value;
  }

  private static void requireExpectedRoot(String value, String label) {
    if (!CanonicalSha256.isSha256(value)) {
      throw new IllegalArgumentException("invalid expected " + label + " root");
    }
  }

  /**
   * Exceptions without a message fall back to the supplied code so the IOException always carries
   * one.
   */
  private static String messageOr(Throwable throwable, String fallback) {
    return throwable.getMessage() == null ? fallback : throwable.getMessage();
  }
}
