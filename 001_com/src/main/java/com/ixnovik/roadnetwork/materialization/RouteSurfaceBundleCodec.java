/*
 * Turns a compiled route surface plan and its verified height profile into one canonical binary
 * sidecar, and turns such bytes back into a bundle. Encoding and decoding both go through
 * Snapshot.checked, which recomputes the height chunk index, height profile, surface plan and
 * content roots from the routes and chunks, so both directions share one definition of valid
 * content. Decoding first checks the size and a hash of the whole array. It then reads the fixed
 * header and compares it with caller-supplied expected roots, reads the variable dimension, route
 * and chunk sections, and finally re-encodes the result and demands byte equality. Format version
 * 1 or 2 follows from whether the geometry policy carries a footpath width.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Canonical sidecar codec for an already-verified or decoded height/surface artifact pair. */
public final class RouteSurfaceBundleCodec {
  /**
   * Eight ASCII bytes that open every bundle; decode compares them before it trusts the version or
   * any count.
   */
  private static final byte[] MAGIC = "DTCRSB01".getBytes(StandardCharsets.US_ASCII);
  /**
   * Version written when the geometry policy's vehicle footpath width is zero; its geometry
   * section holds six ints.
   */
  public static final int FORMAT_VERSION = 1;
  /**
   * Version written when the footpath width is nonzero; its geometry section has a seventh int,
   * and decode rejects a header version that does not match the policy it yields.
   */
  public static final int PROFILED_FORMAT_VERSION = 2;
  public static final int MAX_BYTES = 64 * 1024 * 1024;
  /**
   * Width of every persisted root: 64 ASCII bytes with no length prefix, tested with
   * CanonicalSha256.isSha256 on both read and write.
   */
  private static final int ROOT_BYTES = 64;
  /**
   * Enum names carry a one-byte unsigned length, so this cap of 64 keeps every length within that
   * byte.
   */
  private static final int MAX_ENUM_NAME_BYTES = 64;
  /**
   * The content root is the last field in the stream, so the payload floors reserve these bytes
   * after each variable section.
   */
  private static final int TRAILER_BYTES = ROOT_BYTES;

  private RouteSurfaceBundleCodec() {}

  public static byte[] encode(
      CompiledRouteSurfacePlan surfacePlan, VerifiedRouteSurfaceHeightProfile heightProfile) {
    return encode(surfacePlan, heightProfile, RouteSurfaceBundleCodecLimits.defaults());
  }

  /**
   * Builds a Snapshot from the live plan and profile, which rejects a plan bound to a different
   * height profile root and any content outside the limits, then serializes it. Failures reach the
   * caller as IllegalArgumentException or ArithmeticException, not IOException.
   */
  public static byte[] encode(
      CompiledRouteSurfacePlan surfacePlan,
      VerifiedRouteSurfaceHeightProfile heightProfile,
      RouteSurfaceBundleCodecLimits limits) {
    return encode(Snapshot.fromLive(surfacePlan, heightProfile, limits), limits);
  }

  public static byte[] encode(DecodedRouteSurfaceBundle bundle) {
    return encode(bundle, RouteSurfaceBundleCodecLimits.defaults());
  }

  /**
   * Re-derives a Snapshot from the bundle's fields and encodes only if its recomputed content root
   * equals the one stored in the bundle. A bundle whose routes, chunks or receipts no longer
   * produce that root is therefore refused. decode calls this to re-serialize its own result.
   */
  public static byte[] encode(
      DecodedRouteSurfaceBundle bundle, RouteSurfaceBundleCodecLimits limits) {
    Objects.requireNonNull(bundle, "bundle");
    Snapshot snapshot = Snapshot.fromDecoded(bundle, limits);
    if (!snapshot.contentRootSha256().equals(bundle.contentRootSha256())) {
      throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_CONTENT_ROOT_MISMATCH");
    }
    return encode(snapshot, limits);
  }

  /**
   * Hash of the exact encoded bytes; decode compares it with the caller's expected artifact hash
   * before it parses anything.
   */
  public static String artifactSha256(byte[] encoded) {
    return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded"));
  }

  /**
   * Computes the content root that a bundle of these artifacts would carry, without serializing.
   * Default limits apply, so content over those limits throws here too.
   */
  public static String contentRootSha256(
      CompiledRouteSurfacePlan surfacePlan, VerifiedRouteSurfaceHeightProfile heightProfile) {
    return Snapshot.fromLive(
            surfacePlan, heightProfile, RouteSurfaceBundleCodecLimits.defaults())
        .contentRootSha256();
  }

  /**
   * Collects the roots a decoder needs in order to accept a bundle built from these artifacts;
   * pass the result, together with the artifact hash, to decode. Each root is taken from the
   * snapshot only after Snapshot.checked has recomputed it and matched it.
   */
  public static RouteSurfaceBundleExpectedRoots expectedRoots(
      CompiledRouteSurfacePlan surfacePlan, VerifiedRouteSurfaceHeightProfile heightProfile) {
    Snapshot snapshot =
        Snapshot.fromLive(surfacePlan, heightProfile, RouteSurfaceBundleCodecLimits.defaults());
    return new RouteSurfaceBundleExpectedRoots(
        snapshot.contentRootSha256(),
        snapshot.surfacePlanRootSha256(),
        snapshot.heightProfileRootSha256(),
        snapshot.graphRootSha256(),
        snapshot.engineeringRootSha256(),
        snapshot.alignmentRootSha256());
  }

  public static DecodedRouteSurfaceBundle decode(
      byte[] encoded,
      String expectedArtifactSha256,
      RouteSurfaceBundleExpectedRoots expectedRoots)
      throws IOException {
    return decode(
        encoded, expectedArtifactSha256, expectedRoots, RouteSurfaceBundleCodecLimits.defaults());
  }

  /**
   * Every failure inside the parsing block, including truncation, exact-arithmetic overflow and
   * argument checks in record constructors and Snapshot.checked, reaches the caller as
   * IOException. Bad arguments to this method itself are rejected first, with unchecked
   * exceptions.
   */
  public static DecodedRouteSurfaceBundle decode(
      byte[] encoded,
      String expectedArtifactSha256,
      RouteSurfaceBundleExpectedRoots expectedRoots,
      RouteSurfaceBundleCodecLimits limits)
      throws IOException {
    requireRoot(expectedArtifactSha256, "expected artifact");
    Objects.requireNonNull(expectedRoots, "expectedRoots");
    Objects.requireNonNull(limits, "limits");
    // Size is screened before hashing. Below the fixed floor no bundle can parse, and above
    // limits.maxBytes the array is refused without being hashed; a null array fails the same way.
    if (encoded == null
        || encoded.length < minimumFixedBytes()
        || encoded.length > limits.maxBytes()) {
      throw new IOException("ROUTE_SURFACE_BUNDLE_SIZE_LIMIT");
    }
    // The whole-array hash must match first, so a single changed byte anywhere fails here before
    // any field is read.
    String artifactRoot = artifactSha256(encoded);
    if (!artifactRoot.equals(expectedArtifactSha256)) {
      throw new IOException("ROUTE_SURFACE_BUNDLE_ARTIFACT_ROOT_MISMATCH");
    }
    try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded))) {
      // readNBytes returns fewer bytes only at end of stream; the catch below turns the
      // EOFException into the truncation failure.
      byte[] magic = input.readNBytes(MAGIC.length);
      if (magic.length != MAGIC.length) {
        throw new EOFException();
      }
      // The version is read before the magic comparison so both can be judged in one schema check.
      int formatVersion = input.readInt();
      if (!Arrays.equals(magic, MAGIC)
          || (formatVersion != FORMAT_VERSION && formatVersion != PROFILED_FORMAT_VERSION)) {
        throw new IOException("ROUTE_SURFACE_BUNDLE_SCHEMA_MISMATCH");
      }
      // Counts are bounded by the limits and cross-checked for consistency before any section
      // sized by them is read.
      Counts declared = readCounts(input, limits);
      // Uses the declared counts to require enough remaining bytes for the smallest possible
      // encoding of every later section. A header claiming huge counts over a short array
      // therefore fails before any list is allocated.
      requireMinimumPayload(input, declared);
      String graphRoot = readRoot(input);
      String engineeringRoot = readRoot(input);
      String alignmentRoot = readRoot(input);
      // Each embedded limit, receipt and policy record is followed by its own persisted root,
      // which must equal the root recomputed from the decoded record. This rejects a record whose
      // fields were altered while its root was not.
      RouteSurfaceHeightProfileLimits heightLimits = readHeightLimits(input);
      String persistedHeightLimitsRoot = readRoot(input);
      requireEqual(
          heightLimits.rootSha256(),
          persistedHeightLimitsRoot,
          "ROUTE_SURFACE_BUNDLE_HEIGHT_LIMIT_ROOT_MISMATCH");
      RouteSurfaceHeightProfileReceipt heightReceipt = readHeightReceipt(input);
      String persistedHeightReceiptRoot = readRoot(input);
      requireEqual(
          heightReceipt.rootSha256(),
          persistedHeightReceiptRoot,
          "ROUTE_SURFACE_BUNDLE_HEIGHT_RECEIPT_ROOT_MISMATCH");
      String heightChunkIndexRoot = readRoot(input);
      String heightProfileRoot = readRoot(input);
      // Version 1 yields a footpath width of 0 and version 2 reads one. formatVersion maps the
      // policy back, so a version 2 header carrying width 0 maps to 1 and is rejected; each policy
      // has exactly one byte layout.
      RouteSurfaceGeometryPolicy geometryPolicy = readGeometryPolicy(input, formatVersion);
      if (formatVersion != formatVersion(geometryPolicy)) {
        throw new IOException("ROUTE_SURFACE_BUNDLE_GEOMETRY_SCHEMA_MISMATCH");
      }
      String persistedGeometryPolicyRoot = readRoot(input);
      requireEqual(
          geometryPolicy.rootSha256(),
          persistedGeometryPolicyRoot,
          "ROUTE_SURFACE_BUNDLE_GEOMETRY_POLICY_ROOT_MISMATCH");
      RouteSurfaceCompilationLimits compilationLimits = readCompilationLimits(input);
      String persistedCompilationLimitsRoot = readRoot(input);
      requireEqual(
          compilationLimits.rootSha256(),
          persistedCompilationLimitsRoot,
          "ROUTE_SURFACE_BUNDLE_COMPILATION_LIMIT_ROOT_MISMATCH");
      RouteSurfaceCompilationReceipt surfaceReceipt = readSurfaceReceipt(input);
      String persistedSurfaceReceiptRoot = readRoot(input);
      requireEqual(
          surfaceReceipt.rootSha256(),
          persistedSurfaceReceiptRoot,
          "ROUTE_SURFACE_BUNDLE_SURFACE_RECEIPT_ROOT_MISMATCH");
      String surfacePlanRoot = readRoot(input);

      // Expected roots reject replay before any variable-size graph allocation is trusted.
      requireExpected(
          graphRoot, expectedRoots.graphRootSha256(), "ROUTE_SURFACE_BUNDLE_GRAPH_ROOT_MISMATCH");
      requireExpected(
          engineeringRoot,
          expectedRoots.engineeringRootSha256(),
          "ROUTE_SURFACE_BUNDLE_ENGINEERING_ROOT_MISMATCH");
      requireExpected(
          alignmentRoot,
          expectedRoots.alignmentRootSha256(),
          "ROUTE_SURFACE_BUNDLE_ALIGNMENT_ROOT_MISMATCH");
      requireExpected(
          heightProfileRoot,
          expectedRoots.heightProfileRootSha256(),
          "ROUTE_SURFACE_BUNDLE_EXPECTED_HEIGHT_ROOT_MISMATCH");
      requireExpected(
          surfacePlanRoot,
          expectedRoots.surfacePlanRootSha256(),
          "ROUTE_SURFACE_BUNDLE_EXPECTED_PLAN_ROOT_MISMATCH");

      // Dimension names come first, and stations and chunks refer to them by index; the flags
      // record which indices are actually used.
      ArrayList<String> dimensions = readDimensions(input, declared.dimensions(), limits);
      boolean[] usedDimensions = new boolean[dimensions.size()];
      ArrayList<DecodedRouteSurfaceBundle.RouteHeightData> routes =
          readRoutes(input, dimensions, usedDimensions, declared, limits);
      ArrayList<DecodedRouteSurfaceBundle.SurfaceChunkData> chunks =
          readChunks(input, dimensions, usedDimensions, routes, declared, limits);
      // Every table entry must be referenced by a station or a chunk. This matches the encoder,
      // whose dimension table is exactly the set of dimensions that appear in the routes and
      // chunks.
      for (boolean used : usedDimensions) {
        if (!used) {
          throw new IOException("UNUSED_ROUTE_SURFACE_BUNDLE_DIMENSION");
        }
      }

      String persistedContentRoot = readRoot(input);
      // Any byte after the content root is rejected; read returns -1 only at the end of the array.
      if (input.read() != -1) {
        throw new IOException("TRAILING_ROUTE_SURFACE_BUNDLE_BYTES");
      }
      // Recomputes every derived root and receipt relation from the decoded sections; its
      // IllegalArgumentException and ArithmeticException are converted by the catch below.
      Snapshot snapshot =
          Snapshot.checked(
              graphRoot,
              engineeringRoot,
              alignmentRoot,
              heightLimits,
              heightReceipt,
              heightChunkIndexRoot,
              heightProfileRoot,
              geometryPolicy,
              compilationLimits,
              surfaceReceipt,
              surfacePlanRoot,
              routes,
              chunks,
              limits);
      // Record equality compares all seven counts, work units included, with those the header
      // declared.
      if (!snapshot.counts().equals(declared)) {
        throw new IOException("ROUTE_SURFACE_BUNDLE_DECLARED_COUNT_MISMATCH");
      }
      requireEqual(
          snapshot.contentRootSha256(),
          persistedContentRoot,
          "ROUTE_SURFACE_BUNDLE_CONTENT_ROOT_MISMATCH");
      // The persisted root has already matched the recomputed one, so this check binds the content
      // to the root the caller expects.
      requireExpected(
          persistedContentRoot,
          expectedRoots.contentRootSha256(),
          "ROUTE_SURFACE_BUNDLE_EXPECTED_CONTENT_ROOT_MISMATCH");

      // Reserialization is the final proof that no padding, alternate UTF-8/root text,
      // unsorted placements, duplicate references, or reordered sections were accepted.
      DecodedRouteSurfaceBundle decoded =
          new DecodedRouteSurfaceBundle(
              graphRoot,
              engineeringRoot,
              alignmentRoot,
              heightLimits,
              heightReceipt,
              heightChunkIndexRoot,
              heightProfileRoot,
              geometryPolicy,
              compilationLimits,
              surfaceReceipt,
              surfacePlanRoot,
              routes,
              chunks,
              declared.stations(),
              declared.claims(),
              declared.claimRouteReferences(),
              declared.workUnits(),
              persistedContentRoot,
              artifactRoot);
      // The bundle passed here carries the persisted content root, which encode(bundle) recomputes
      // and compares; the resulting bytes are then compared with the input in full.
      if (!Arrays.equals(encoded, encode(decoded, limits))) {
        throw new IOException("NON_CANONICAL_ROUTE_SURFACE_BUNDLE_BYTES");
      }
      return decoded;
    } catch (EOFException e) {
      throw new IOException("TRUNCATED_ROUTE_SURFACE_BUNDLE", e);
    } catch (ArithmeticException | IllegalArgumentException e) {
      throw new IOException(message(e, "INVALID_ROUTE_SURFACE_BUNDLE"), e);
    }
  }

  /**
   * Writes the sections in the order decode reads them. The header and counts come first, then the
   * fixed roots and the records, each record followed by its root. Dimension names, routes with
   * their stations, chunks with their claims, and the content root follow. Dimensions and route
   * references are written as indices into the snapshot's sorted dimension list and route list.
   */
  private static byte[] encode(Snapshot snapshot, RouteSurfaceBundleCodecLimits limits) {
    try {
      // The buffer refuses any write that would go past limits.maxBytes, so an oversize bundle
      // fails while it is being built.
      LimitedByteArrayOutputStream bytes = new LimitedByteArrayOutputStream(limits.maxBytes());
      try (DataOutputStream output = new DataOutputStream(bytes)) {
        output.write(MAGIC);
        // The version follows the geometry policy: a footpath width of 0 gives version 1,
        // otherwise version 2.
        output.writeInt(formatVersion(snapshot.geometryPolicy()));
        writeCounts(output, snapshot.counts());
        writeRoot(output, snapshot.graphRootSha256());
        writeRoot(output, snapshot.engineeringRootSha256());
        writeRoot(output, snapshot.alignmentRootSha256());
        writeHeightLimits(output, snapshot.heightLimits());
        writeRoot(output, snapshot.heightLimits().rootSha256());
        writeHeightReceipt(output, snapshot.heightReceipt());
        writeRoot(output, snapshot.heightReceipt().rootSha256());
        writeRoot(output, snapshot.heightChunkIndexRootSha256());
        writeRoot(output, snapshot.heightProfileRootSha256());
        writeGeometryPolicy(output, snapshot.geometryPolicy());
        writeRoot(output, snapshot.geometryPolicy().rootSha256());
        writeCompilationLimits(output, snapshot.compilationLimits());
        writeRoot(output, snapshot.compilationLimits().rootSha256());
        writeSurfaceReceipt(output, snapshot.surfaceReceipt());
        writeRoot(output, snapshot.surfaceReceipt().rootSha256());
        writeRoot(output, snapshot.surfacePlanRootSha256());
        for (String dimension : snapshot.dimensions()) {
          writeText(output, dimension, limits);
        }
        Map<String, Integer> dimensionIndexes = indexes(snapshot.dimensions());
        Map<String, Integer> routeIndexes = routeIndexes(snapshot.routes());
        for (DecodedRouteSurfaceBundle.RouteHeightData route : snapshot.routes()) {
          writeText(output, route.routeId(), limits);
          output.writeInt(route.segmentCount());
          output.writeInt(route.stations().size());
          for (VerifiedRouteSurfaceHeightProfile.HeightStation station : route.stations()) {
            RoadPosition position = station.alignmentPosition();
            // Every station dimension is in the table because Snapshot.checked builds the table
            // from station and chunk dimensions; a missing key would fail on unboxing.
            output.writeInt(dimensionIndexes.get(position.dimension()));
            output.writeInt(position.x());
            output.writeInt(position.y());
            output.writeInt(position.z());
            // Five ints per station, 20 bytes, the per-station floor used by readRoutes and
            // requireMinimumPayload. The ordinal is not written because decode rebuilds it from
            // list position.
            output.writeInt(station.topHalfY());
          }
        }
        for (DecodedRouteSurfaceBundle.SurfaceChunkData chunk : snapshot.chunks()) {
          output.writeInt(dimensionIndexes.get(chunk.dimension()));
          output.writeInt(chunk.chunk().x());
          output.writeInt(chunk.chunk().z());
          output.writeInt(chunk.claims().size());
          for (CompiledRouteSurfaceClaim claim : chunk.claims()) {
            PreparedBlockWrite write = claim.write();
            output.writeInt(write.x());
            output.writeInt(write.y());
            output.writeInt(write.z());
            // Three length-prefixed enum names of at least two bytes each, plus three int
            // coordinates, the boolean and the reference count, give the 23-byte per-claim floor
            // used on read.
            writeEnum(output, write.phase());
            writeEnum(output, write.materialRole());
            writeEnum(output, write.materialVariant());
            output.writeBoolean(claim.vehicleCapable());
            output.writeInt(claim.routeIds().size());
            for (String routeId : claim.routeIds()) {
              // References are written as positions in the sorted route list; Snapshot.checked has
              // already verified that each id is a known route.
              output.writeInt(routeIndexes.get(routeId));
            }
          }
        }
        writeRoot(output, snapshot.contentRootSha256());
      }
      return bytes.toByteArray();
    } catch (SizeLimitExceeded e) {
      throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_SIZE_LIMIT", e);
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Dimension names must pass DecodedRouteSurfaceBundle.requireDimension and be strictly ascending
   * by String.compareTo. That matches the TreeSet order the encoder writes and rules out
   * duplicates. With count 0 the list stays empty, though readCounts already demands at least one
   * dimension.
   */
  private static ArrayList<String> readDimensions(
      DataInputStream input, int count, RouteSurfaceBundleCodecLimits limits) throws IOException {
    ArrayList<String> dimensions = new ArrayList<>(count);
    String previous = null;
    for (int index = 0; index < count; index++) {
      String dimension = readText(input, limits);
      try {
        DecodedRouteSurfaceBundle.requireDimension(dimension);
      } catch (IllegalArgumentException e) {
        throw new IOException("INVALID_ROUTE_SURFACE_BUNDLE_DIMENSION", e);
      }
      if (previous != null && previous.compareTo(dimension) >= 0) {
        throw new IOException("NON_CANONICAL_ROUTE_SURFACE_BUNDLE_DIMENSIONS");
      }
      dimensions.add(dimension);
      previous = dimension;
    }
    return dimensions;
  }

  /**
   * Reads each route's id, segment count and stations. Ids must be valid and strictly ascending.
   * Each route has at least one station, and its station count is bounded by what remains of the
   * declared total, so the running sum cannot pass it. Example: with 10 declared stations, a first
   * route taking 6 leaves 4, so the second may declare 1 to 4; if it declares 3 and is the last, 1
   * remains and the end check fails.
   */
  private static ArrayList<DecodedRouteSurfaceBundle.RouteHeightData> readRoutes(
      DataInputStream input,
      List<String> dimensions,
      boolean[] usedDimensions,
      Counts declared,
      RouteSurfaceBundleCodecLimits limits)
      throws IOException {
    ArrayList<DecodedRouteSurfaceBundle.RouteHeightData> routes =
        new ArrayList<>(declared.routes());
    String previousRouteId = null;
    int remainingStations = declared.stations();
    long totalSegments = 0L;
    for (int routeIndex = 0; routeIndex < declared.routes(); routeIndex++) {
      String routeId = readText(input, limits);
      try {
        DecodedRouteSurfaceBundle.requireRouteId(routeId);
      } catch (IllegalArgumentException e) {
        throw new IOException("INVALID_ROUTE_SURFACE_BUNDLE_ROUTE_ID", e);
      }
      if (previousRouteId != null && previousRouteId.compareTo(routeId) >= 0) {
        throw new IOException("NON_CANONICAL_ROUTE_SURFACE_BUNDLE_ROUTES");
      }
      // Each route declares 1 to 2,097,152 segments, and the same ceiling applies to the sum
      // across routes at the end; addExact on a long keeps that sum from wrapping.
      int segmentCount =
          positiveBounded(input, 2_097_152, "ROUTE_SURFACE_BUNDLE_SEGMENT_COUNT_LIMIT");
      totalSegments = Math.addExact(totalSegments, segmentCount);
      int stationCount =
          positiveBounded(
              input, remainingStations, "ROUTE_SURFACE_BUNDLE_STATION_COUNT_LIMIT");
      // Before allocating, requires 20 bytes per station plus the trailing content root still to
      // be in the array.
      requireRemaining(input, stationCount, 20L, 64);
      ArrayList<VerifiedRouteSurfaceHeightProfile.HeightStation> stations =
          new ArrayList<>(stationCount);
      for (int ordinal = 0; ordinal < stationCount; ordinal++) {
        int dimensionIndex =
            boundedIndex(input, dimensions.size(), "UNKNOWN_ROUTE_SURFACE_BUNDLE_DIMENSION");
        // Marks the dimension as used for decode's check that every table entry is referenced.
        usedDimensions[dimensionIndex] = true;
        RoadPosition position =
            new RoadPosition(
                dimensions.get(dimensionIndex), input.readInt(), input.readInt(), input.readInt());
        // A station's ordinal is its position in the route's list, so stations are rebuilt in
        // written order.
        stations.add(
            new VerifiedRouteSurfaceHeightProfile.HeightStation(
                routeId, ordinal, position, input.readInt()));
      }
      routes.add(new DecodedRouteSurfaceBundle.RouteHeightData(routeId, segmentCount, stations));
      remainingStations -= stationCount;
      previousRouteId = routeId;
    }
    // Both failures share one name: stations left unassigned, or a segment total over the ceiling.
    if (remainingStations != 0 || totalSegments > 2_097_152L) {
      throw new IOException("ROUTE_SURFACE_BUNDLE_DECLARED_STATION_TOTAL_MISMATCH");
    }
    return routes;
  }

  /**
   * Reads chunks, each a dimension index, chunk coordinates and a nonempty claim list. Claim
   * counts are bounded by both the remaining declared claims and the per-chunk limit, and
   * reference counts by the remaining declared references, so neither running total can overshoot.
   * Claims within a chunk, and the chunks themselves, must be strictly ascending under their
   * compareTo, which also rejects duplicates.
   */
  private static ArrayList<DecodedRouteSurfaceBundle.SurfaceChunkData> readChunks(
      DataInputStream input,
      List<String> dimensions,
      boolean[] usedDimensions,
      List<DecodedRouteSurfaceBundle.RouteHeightData> routes,
      Counts declared,
      RouteSurfaceBundleCodecLimits limits)
      throws IOException {
    ArrayList<DecodedRouteSurfaceBundle.SurfaceChunkData> chunks =
        new ArrayList<>(declared.chunks());
    int remainingClaims = declared.claims();
    int remainingReferences = declared.claimRouteReferences();
    DecodedRouteSurfaceBundle.SurfaceChunkData previousChunk = null;
    for (int chunkIndex = 0; chunkIndex < declared.chunks(); chunkIndex++) {
      int dimensionIndex =
          boundedIndex(input, dimensions.size(), "UNKNOWN_ROUTE_SURFACE_BUNDLE_DIMENSION");
      usedDimensions[dimensionIndex] = true;
      String dimension = dimensions.get(dimensionIndex);
      ChunkKey chunk = new ChunkKey(input.readInt(), input.readInt());
      // positiveBounded gives each chunk at least one claim; once remainingClaims reaches 0, any
      // further chunk fails here.
      int claimCount =
          positiveBounded(
              input,
              Math.min(remainingClaims, limits.maxClaimsPerChunk()),
              "ROUTE_SURFACE_BUNDLE_CHUNK_CLAIM_LIMIT");
      requireRemaining(input, claimCount, 23L, 64);
      ArrayList<CompiledRouteSurfaceClaim> claims = new ArrayList<>(claimCount);
      CompiledRouteSurfaceClaim previousClaim = null;
      for (int claimIndex = 0; claimIndex < claimCount; claimIndex++) {
        int x = input.readInt();
        int y = input.readInt();
        int z = input.readInt();
        // The values are widened to long before Math.abs, so Integer.MIN_VALUE is measured
        // correctly instead of staying negative.
        if (Math.abs((long) x) > 60_000_000L || Math.abs((long) z) > 60_000_000L) {
          throw new IOException("ROUTE_SURFACE_BUNDLE_COORDINATE_LIMIT");
        }
        WritePhase phase = readEnum(input, WritePhase.class);
        MaterialRole role = readEnum(input, MaterialRole.class);
        MaterialVariant variant = readEnum(input, MaterialVariant.class);
        boolean vehicleCapable = input.readBoolean();
        // Every claim names at least one route; once remainingReferences is 0 the maximum is 0 and
        // this read fails.
        int referenceCount =
            positiveBounded(
                input,
                remainingReferences,
                "ROUTE_SURFACE_BUNDLE_CLAIM_ROUTE_REFERENCE_LIMIT");
        requireRemaining(input, referenceCount, 4L, 64);
        ArrayList<String> routeIds = new ArrayList<>(referenceCount);
        int previousRouteIndex = -1;
        for (int reference = 0; reference < referenceCount; reference++) {
          int routeIndex =
              boundedIndex(input, routes.size(), "UNKNOWN_ROUTE_SURFACE_BUNDLE_ROUTE_REFERENCE");
          // Strictly increasing indices forbid both duplicate and unsorted route references;
          // starting from -1 lets index 0 come first.
          if (routeIndex <= previousRouteIndex) {
            throw new IOException("NON_CANONICAL_ROUTE_SURFACE_BUNDLE_ROUTE_REFERENCES");
          }
          routeIds.add(routes.get(routeIndex).routeId());
          previousRouteIndex = routeIndex;
        }
        CompiledRouteSurfaceClaim claim =
            new CompiledRouteSurfaceClaim(
                new PreparedBlockWrite(x, y, z, phase, new MaterialSlot(role, variant)),
                routeIds,
                vehicleCapable);
        // Claims must rise strictly, so there is one canonical order for a claim list.
        if (previousClaim != null && previousClaim.compareTo(claim) >= 0) {
          throw new IOException("NON_CANONICAL_ROUTE_SURFACE_BUNDLE_CLAIMS");
        }
        claims.add(claim);
        previousClaim = claim;
        remainingReferences -= referenceCount;
      }
      DecodedRouteSurfaceBundle.SurfaceChunkData decodedChunk =
          new DecodedRouteSurfaceBundle.SurfaceChunkData(dimension, chunk, claims);
      if (previousChunk != null && previousChunk.compareTo(decodedChunk) >= 0) {
        throw new IOException("NON_CANONICAL_ROUTE_SURFACE_BUNDLE_CHUNKS");
      }
      chunks.add(decodedChunk);
      previousChunk = decodedChunk;
      remainingClaims -= claimCount;
    }
    // The totals must be used up exactly, so the per-chunk counts add up to the header's claim and
    // reference counts.
    if (remainingClaims != 0 || remainingReferences != 0) {
      throw new IOException("ROUTE_SURFACE_BUNDLE_DECLARED_CLAIM_TOTAL_MISMATCH");
    }
    return chunks;
  }

  /**
   * Reads six int counts and the work-unit long in header order. Dimensions are bounded by the
   * codec's chunk limit, routes and stations must be at least 1, and chunks, claims and references
   * may be 0.
   */
  private static Counts readCounts(DataInputStream input, RouteSurfaceBundleCodecLimits limits)
      throws IOException {
    int dimensions =
        boundedCount(input, limits.maxChunks(), "ROUTE_SURFACE_BUNDLE_DIMENSION_LIMIT");
    int routes = positiveBounded(input, limits.maxRoutes(), "ROUTE_SURFACE_BUNDLE_ROUTE_LIMIT");
    int stations =
        positiveBounded(input, limits.maxStations(), "ROUTE_SURFACE_BUNDLE_STATION_LIMIT");
    int chunks = boundedCount(input, limits.maxChunks(), "ROUTE_SURFACE_BUNDLE_CHUNK_LIMIT");
    int claims = boundedCount(input, limits.maxClaims(), "ROUTE_SURFACE_BUNDLE_CLAIM_LIMIT");
    int references =
        boundedCount(
            input,
            limits.maxClaimRouteReferences(),
            "ROUTE_SURFACE_BUNDLE_CLAIM_ROUTE_REFERENCE_LIMIT");
    // Work units are stored rather than implied, and validateCountRelationships requires them to
    // equal the recomputed sum.
    long work = input.readLong();
    Counts counts = new Counts(dimensions, routes, stations, chunks, claims, references, work);
    validateCountRelationships(counts, limits);
    return counts;
  }

  private static void writeCounts(DataOutputStream output, Counts counts) throws IOException {
    output.writeInt(counts.dimensions());
    output.writeInt(counts.routes());
    output.writeInt(counts.stations());
    output.writeInt(counts.chunks());
    output.writeInt(counts.claims());
    output.writeInt(counts.claimRouteReferences());
    output.writeLong(counts.workUnits());
  }

  /**
   * Shared by decode and Snapshot.checked. Requires at least one dimension and no more routes than
   * stations, since each route has a station. Chunks, claims and references must be all zero or
   * all nonzero, with at least one reference per claim. Example: 2 routes, 10 stations, 3 chunks,
   * 40 claims and 45 references pass, and the header must then carry 100 work units.
   */
  private static void validateCountRelationships(
      Counts counts, RouteSurfaceBundleCodecLimits limits) throws IOException {
    // Structural minimums only; exact counts are enforced after content decoding.
    if (counts.dimensions() < 1
        || counts.routes() > counts.stations()
        || (counts.chunks() == 0) != (counts.claims() == 0)
        || (counts.claims() == 0) != (counts.claimRouteReferences() == 0)
        || counts.claimRouteReferences() < counts.claims()) {
      throw new IOException("INVALID_ROUTE_SURFACE_BUNDLE_COUNT_RELATIONSHIP");
    }
    long expectedWork =
        workUnits(
            counts.routes(),
            counts.stations(),
            counts.chunks(),
            counts.claims(),
            counts.claimRouteReferences());
    // Fails both when the stored value differs from the sum and when the sum is over the
    // configured work ceiling.
    if (counts.workUnits() != expectedWork || expectedWork > limits.maxWorkUnits()) {
      throw new IOException("ROUTE_SURFACE_BUNDLE_WORK_LIMIT");
    }
  }

  /**
   * Lower bound on the bytes left after the fixed header. It is the trailing root plus per-item
   * floors: 7 bytes per dimension, 13 per route (text length, one text byte, segment and station
   * counts), 20 per station, 16 per chunk, 23 per claim and 4 per reference. Exact arithmetic
   * turns overflow into ArithmeticException, which decode reports as invalid.
   */
  private static void requireMinimumPayload(DataInputStream input, Counts counts)
      throws IOException {
    long minimum = TRAILER_BYTES;
    minimum =
        Math.addExact(minimum, Math.multiplyExact(counts.dimensions(), (long) Integer.BYTES + 3L));
    minimum =
        Math.addExact(minimum, Math.multiplyExact(counts.routes(), (long) Integer.BYTES * 3L + 1L));
    minimum =
        Math.addExact(minimum, Math.multiplyExact(counts.stations(), (long) Integer.BYTES * 5L));
    minimum =
        Math.addExact(minimum, Math.multiplyExact(counts.chunks(), (long) Integer.BYTES * 4L));
    minimum = Math.addExact(minimum, Math.multiplyExact(counts.claims(), 23L));
    minimum =
        Math.addExact(
            minimum, Math.multiplyExact(counts.claimRouteReferences(), (long) Integer.BYTES));
    // On a stream over a ByteArrayInputStream, available is the number of unread bytes, so this
    // compares with the true remainder.
    if (minimum > input.available()) {
      throw new IOException("TRUNCATED_ROUTE_SURFACE_BUNDLE_PAYLOAD");
    }
  }

  /**
   * The same floor for one section: count items of at least minimumPerItem bytes, plus trailing
   * bytes, checked before a list is sized from count.
   */
  private static void requireRemaining(
      DataInputStream input, int count, long minimumPerItem, int trailingBytes)
      throws IOException {
    // Exact arithmetic turns an overflowing byte requirement into ArithmeticException, which
    // decode reports as invalid.
    long required = Math.addExact(Math.multiplyExact(count, minimumPerItem), trailingBytes);
    if (required > input.available()) {
      throw new IOException("TRUNCATED_ROUTE_SURFACE_BUNDLE_PAYLOAD");
    }
  }

  /**
   * Four ints in the order readHeightLimits reads them; the root written after them is recomputed
   * on read and compared.
   */
  private static void writeHeightLimits(
      DataOutputStream output, RouteSurfaceHeightProfileLimits limits) throws IOException {
    output.writeInt(limits.maxRoutes());
    output.writeInt(limits.maxSegments());
    output.writeInt(limits.maxStations());
    output.writeInt(limits.maxChunks());
  }

  private static RouteSurfaceHeightProfileLimits readHeightLimits(DataInputStream input)
      throws IOException {
    return new RouteSurfaceHeightProfileLimits(
        input.readInt(), input.readInt(), input.readInt(), input.readInt());
  }

  /**
   * Nine ints, 36 bytes, in the exact order of the receipt constructor arguments that
   * readHeightReceipt passes.
   */
  private static void writeHeightReceipt(
      DataOutputStream output, RouteSurfaceHeightProfileReceipt receipt) throws IOException {
    for (int value :
        List.of(
            receipt.routesSubmitted(),
            receipt.routesExamined(),
            receipt.routesCompiled(),
            receipt.segmentsSubmitted(),
            receipt.segmentsExamined(),
            receipt.stationProposalsExamined(),
            receipt.stationsCompiled(),
            receipt.segmentTransitionsChecked(),
            receipt.chunksIndexed()))
      output.writeInt(value);
  }

  private static RouteSurfaceHeightProfileReceipt readHeightReceipt(DataInputStream input)
      throws IOException {
    return new RouteSurfaceHeightProfileReceipt(
        input.readInt(),
        input.readInt(),
        input.readInt(),
        input.readInt(),
        input.readInt(),
        input.readInt(),
        input.readInt(),
        input.readInt(),
        input.readInt());
  }

  /**
   * Always six ints, then the footpath width only when it is positive; decode reads the seventh
   * int only under version 2.
   */
  private static void writeGeometryPolicy(
      DataOutputStream output, RouteSurfaceGeometryPolicy policy) throws IOException {
    output.writeInt(policy.mainWidthBlocks());
    output.writeInt(policy.secondaryWidthBlocks());
    output.writeInt(policy.trailWidthBlocks());
    output.writeInt(policy.vehicleHeadroomBlocks());
    output.writeInt(policy.pedestrianHeadroomBlocks());
    output.writeInt(policy.subgradeDepthBlocks());
    if (policy.vehicleFootpathWidthBlocks() > 0) {
      output.writeInt(policy.vehicleFootpathWidthBlocks());
    }
  }

  private static RouteSurfaceGeometryPolicy readGeometryPolicy(
      DataInputStream input, int formatVersion) throws IOException {
    int mainWidth = input.readInt();
    int secondaryWidth = input.readInt();
    int trailWidth = input.readInt();
    int vehicleHeadroom = input.readInt();
    int pedestrianHeadroom = input.readInt();
    int subgradeDepth = input.readInt();
    int footpathWidth = formatVersion == PROFILED_FORMAT_VERSION ? input.readInt() : 0;
    return new RouteSurfaceGeometryPolicy(
        mainWidth,
        secondaryWidth,
        trailWidth,
        vehicleHeadroom,
        pedestrianHeadroom,
        subgradeDepth,
        footpathWidth);
  }

  /**
   * Picks the layout from the policy alone, so encoding needs no separate version setting.
   */
  private static int formatVersion(RouteSurfaceGeometryPolicy policy) {
    return policy.vehicleFootpathWidthBlocks() == 0 ? FORMAT_VERSION : PROFILED_FORMAT_VERSION;
  }

  /**
   * Four ints with one long among them, in readCompilationLimits order: routes, stations, write
   * attempts as a long, unique writes, chunks.
   */
  private static void writeCompilationLimits(
      DataOutputStream output, RouteSurfaceCompilationLimits limits) throws IOException {
    output.writeInt(limits.maxRoutes());
    output.writeInt(limits.maxStations());
    output.writeLong(limits.maxWriteAttempts());
    output.writeInt(limits.maxUniqueWrites());
    output.writeInt(limits.maxChunks());
  }

  private static RouteSurfaceCompilationLimits readCompilationLimits(DataInputStream input)
      throws IOException {
    return new RouteSurfaceCompilationLimits(
        input.readInt(), input.readInt(), input.readLong(), input.readInt(), input.readInt());
  }

  /**
   * Six ints, the long write-attempt count, then two ints; readSurfaceReceipt reads them in the
   * same order.
   */
  private static void writeSurfaceReceipt(
      DataOutputStream output, RouteSurfaceCompilationReceipt receipt) throws IOException {
    output.writeInt(receipt.routesSubmitted());
    output.writeInt(receipt.routesCompiled());
    output.writeInt(receipt.stationsExamined());
    output.writeInt(receipt.surfaceStationsCompiled());
    output.writeInt(receipt.structuralStationsSkipped());
    output.writeInt(receipt.crossSectionsCompiled());
    output.writeLong(receipt.writeAttempts());
    output.writeInt(receipt.uniqueWrites());
    output.writeInt(receipt.chunksCompiled());
  }

  private static RouteSurfaceCompilationReceipt readSurfaceReceipt(DataInputStream input)
      throws IOException {
    return new RouteSurfaceCompilationReceipt(
        input.readInt(),
        input.readInt(),
        input.readInt(),
        input.readInt(),
        input.readInt(),
        input.readInt(),
        input.readLong(),
        input.readInt(),
        input.readInt());
  }

  /**
   * Writes the constant's name as a one-byte length followed by ASCII bytes; empty names and names
   * over 64 bytes are refused, so the length fits and decode will accept it.
   */
  private static void writeEnum(DataOutputStream output, Enum<?> value) throws IOException {
    byte[] bytes = Objects.requireNonNull(value, "enum").name().getBytes(StandardCharsets.US_ASCII);
    if (bytes.length < 1 || bytes.length > MAX_ENUM_NAME_BYTES) {
      throw new IllegalArgumentException("INVALID_ROUTE_SURFACE_BUNDLE_ENUM");
    }
    output.writeByte(bytes.length);
    output.write(bytes);
  }

  /**
   * Accepts only names of 1 to 64 bytes that match the uppercase pattern and round-trip to the
   * same bytes, then resolves them by exact name. A name that fits the pattern but is not a
   * constant of type fails as unknown.
   */
  private static <E extends Enum<E>> E readEnum(DataInputStream input, Class<E> type)
      throws IOException {
    int length = input.readUnsignedByte();
    if (length < 1 || length > MAX_ENUM_NAME_BYTES) {
      throw new IOException("ROUTE_SURFACE_BUNDLE_ENUM_LENGTH_LIMIT");
    }
    byte[] bytes = input.readNBytes(length);
    if (bytes.length != length) {
      throw new EOFException();
    }
    String name = new String(bytes, StandardCharsets.US_ASCII);
    if (!name.matches("[A-Z][A-Z0-9_]*")
        || !Arrays.equals(bytes, name.getBytes(StandardCharsets.US_ASCII))) {
      throw new IOException("NON_CANONICAL_ROUTE_SURFACE_BUNDLE_ENUM");
    }
    try {
      return Enum.valueOf(type, name);
    } catch (IllegalArgumentException e) {
      throw new IOException("UNKNOWN_ROUTE_SURFACE_BUNDLE_ENUM", e);
    }
  }

  /**
   * Text is an int byte length followed by UTF-8 bytes; empty text and text over maxTextUtf8Bytes
   * are refused, matching readText.
   */
  private static void writeText(
      DataOutputStream output, String value, RouteSurfaceBundleCodecLimits limits)
      throws IOException {
    Objects.requireNonNull(value, "text");
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    if (bytes.length < 1 || bytes.length > limits.maxTextUtf8Bytes()) {
      throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_TEXT_LIMIT");
    }
    output.writeInt(bytes.length);
    output.write(bytes);
  }

  private static String readText(
      DataInputStream input, RouteSurfaceBundleCodecLimits limits) throws IOException {
    // The length is bounded before reading, so a negative or huge length never sizes a read.
    int length = input.readInt();
    if (length < 1 || length > limits.maxTextUtf8Bytes()) {
      throw new IOException("ROUTE_SURFACE_BUNDLE_TEXT_LIMIT");
    }
    byte[] bytes = input.readNBytes(length);
    if (bytes.length != length) {
      throw new EOFException();
    }
    try {
      // A fresh decoder set to REPORT throws on malformed input instead of substituting
      // replacement characters.
      CharBuffer decoded =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(bytes));
      String value = decoded.toString();
      // Re-encoding must reproduce the bytes exactly, so only one byte form of each string is
      // accepted.
      if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
        throw new IOException("NON_CANONICAL_ROUTE_SURFACE_BUNDLE_TEXT");
      }
      return value;
    } catch (CharacterCodingException e) {
      throw new IOException("INVALID_ROUTE_SURFACE_BUNDLE_UTF8", e);
    }
  }

  /**
   * Roots are written raw, without a length; requireRoot refuses any string that
   * CanonicalSha256.isSha256 rejects, which is the same test readRoot applies.
   */
  private static void writeRoot(DataOutputStream output, String root) throws IOException {
    requireRoot(root, "root");
    output.write(root.getBytes(StandardCharsets.US_ASCII));
  }

  /**
   * Reads exactly 64 bytes as ASCII and rejects them unless isSha256 accepts the text.
   */
  private static String readRoot(DataInputStream input) throws IOException {
    byte[] bytes = input.readNBytes(ROOT_BYTES);
    if (bytes.length != ROOT_BYTES) {
      throw new EOFException();
    }
    String root = new String(bytes, StandardCharsets.US_ASCII);
    if (!CanonicalSha256.isSha256(root)) {
      throw new IOException("CORRUPT_ROUTE_SURFACE_BUNDLE_ROOT");
    }
    return root;
  }

  /**
   * Accepts 0 through maximum inclusive.
   */
  private static int boundedCount(DataInputStream input, int maximum, String failure)
      throws IOException {
    int count = input.readInt();
    if (count < 0 || count > maximum) {
      throw new IOException(failure);
    }
    return count;
  }

  /**
   * Accepts 1 through maximum inclusive; a maximum of 0 rejects every value.
   */
  private static int positiveBounded(DataInputStream input, int maximum, String failure)
      throws IOException {
    int count = input.readInt();
    if (count < 1 || count > maximum) {
      throw new IOException(failure);
    }
    return count;
  }

  /**
   * Accepts 0 through size minus 1, so an empty table rejects every index.
   */
  private static int boundedIndex(DataInputStream input, int size, String failure)
      throws IOException {
    int index = input.readInt();
    if (index < 0 || index >= size) {
      throw new IOException(failure);
    }
    return index;
  }

  /**
   * Maps each value to its list position and returns an unmodifiable copy; the encoder's dimension
   * list comes from a TreeSet, so no entry overwrites another.
   */
  private static Map<String, Integer> indexes(List<String> values) {
    HashMap<String, Integer> indexes = new HashMap<>();
    for (int index = 0; index < values.size(); index++) {
      indexes.put(values.get(index), index);
    }
    return Map.copyOf(indexes);
  }

  /**
   * Maps each route id to its position, the same order decode uses to resolve reference indices;
   * Snapshot.checked has already rejected duplicate ids.
   */
  private static Map<String, Integer> routeIndexes(
      List<DecodedRouteSurfaceBundle.RouteHeightData> routes) {
    HashMap<String, Integer> indexes = new HashMap<>();
    for (int index = 0; index < routes.size(); index++) {
      indexes.put(routes.get(index).routeId(), index);
    }
    return Map.copyOf(indexes);
  }

  /**
   * A floor for the fixed sections: the magic, version, counts, the header roots, the fixed-width
   * limit, receipt and policy records, and the trailing content root. A shorter array cannot hold
   * a bundle; any field left out of the floor is still read and caught at end of stream.
   */
  private static int minimumFixedBytes() {
    return MAGIC.length
        + Integer.BYTES
        + 24
        + Long.BYTES
        + 10 * ROOT_BYTES
        + 16
        + 36
        + 24
        + 16
        + 8
        + 28
        + 8
        + TRAILER_BYTES;
  }

  /**
   * Sum of the five item counts. The first addition is done in int, so overflow there throws; the
   * rest are added in long. Example: 2 + 10 + 3 + 40 + 45 = 100.
   */
  private static long workUnits(int routes, int stations, int chunks, int claims, int references) {
    long work = Math.addExact(routes, stations);
    work = Math.addExact(work, chunks);
    work = Math.addExact(work, claims);
    return Math.addExact(work, references);
  }

  /**
   * Compares a decoded root with a caller-supplied expected one.
   */
  private static void requireExpected(String actual, String expected, String failure)
      throws IOException {
    if (!actual.equals(expected)) {
      throw new IOException(failure);
    }
  }

  /**
   * Compares a persisted root with one recomputed from decoded data.
   */
  private static void requireEqual(String actual, String expected, String failure)
      throws IOException {
    if (!actual.equals(expected)) {
      throw new IOException(failure);
    }
  }

  /**
   * Unchecked failure for roots supplied by callers or held in snapshots; inside decode's try
   * block it becomes IOException.
   */
  private static void requireRoot(String root, String label) {
    if (!CanonicalSha256.isSha256(root)) {
      throw new IllegalArgumentException("invalid " + label + " root");
    }
  }

  /**
   * Keeps the specific failure name when the exception carried one.
   */
  private static String message(Throwable failure, String fallback) {
    String message = failure.getMessage();
    return message == null || message.isBlank() ? fallback : message;
  }

  /**
   * ByteArrayOutputStream that refuses to grow past maximum bytes; count is the inherited number
   * of bytes already buffered.
   */
  private static final class LimitedByteArrayOutputStream extends ByteArrayOutputStream {
    private final int maximum;

    private LimitedByteArrayOutputStream(int maximum) {
      this.maximum = maximum;
    }

    @Override
    public synchronized void write(int value) {
      ensureCapacityFor(1);
      super.write(value);
    }

    @Override
    public synchronized void write(byte[] value, int offset, int length) {
      // Bounds are checked first, so a bad range throws IndexOutOfBoundsException instead of being
      // counted against the limit.
      Objects.checkFromIndexSize(offset, length, value.length);
      ensureCapacityFor(length);
      super.write(value, offset, length);
    }

    /**
     * Written as count > maximum - additional so that count + additional cannot overflow int.
     * Example: with maximum 100 and count 98, writing 4 bytes gives 98 > 96, so it throws.
     */
    private void ensureCapacityFor(int additional) {
      if (additional < 0
          || count > maximum - additional) {
        throw new SizeLimitExceeded();
      }
    }
  }

  /**
   * Unchecked because ByteArrayOutputStream's write methods declare no checked exception; encode
   * catches it apart from IOException.
   */
  private static final class SizeLimitExceeded extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }

  /**
   * Header counts in written order; record equality is used to compare declared counts with
   * recomputed ones.
   */
  private record Counts(
      int dimensions,
      int routes,
      int stations,
      int chunks,
      int claims,
      int claimRouteReferences,
      long workUnits) {}

  /**
   * Orders by dimension name, then chunk key. That gives the TreeMap order used by the height
   * chunk index root, and record equality lets it key the HashSet in heightChunkCount.
   */
  private record ChunkAddress(String dimension, ChunkKey chunk)
      implements Comparable<ChunkAddress> {
    @Override
    public int compareTo(ChunkAddress other) {
      int order = dimension.compareTo(other.dimension);
      return order != 0 ? order : chunk.compareTo(other.chunk);
    }
  }

  /**
   * Validated content of one bundle, which encode writes and decode compares against. Only checked
   * builds it, so every instance has passed all root and receipt checks. dimensions is the sorted,
   * distinct dimension table, and counts holds the totals written in the header.
   */
  private record Snapshot(
      String graphRootSha256,
      String engineeringRootSha256,
      String alignmentRootSha256,
      RouteSurfaceHeightProfileLimits heightLimits,
      RouteSurfaceHeightProfileReceipt heightReceipt,
      String heightChunkIndexRootSha256,
      String heightProfileRootSha256,
      RouteSurfaceGeometryPolicy geometryPolicy,
      RouteSurfaceCompilationLimits compilationLimits,
      RouteSurfaceCompilationReceipt surfaceReceipt,
      String surfacePlanRootSha256,
      List<DecodedRouteSurfaceBundle.RouteHeightData> routes,
      List<DecodedRouteSurfaceBundle.SurfaceChunkData> chunks,
      List<String> dimensions,
      Counts counts,
      String contentRootSha256) {
    /**
     * Requires the plan to name this profile's root, then lists routes in the profile's routeIds
     * order and chunks in the plan's slices order; checked rejects either order if it is not
     * strictly ascending.
     */
    static Snapshot fromLive(
        CompiledRouteSurfacePlan plan,
        VerifiedRouteSurfaceHeightProfile profile,
        RouteSurfaceBundleCodecLimits limits) {
      Objects.requireNonNull(plan, "surfacePlan");
      Objects.requireNonNull(profile, "heightProfile");
      if (!plan.heightProfileRootSha256().equals(profile.rootSha256())) {
        throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_HEIGHT_PROFILE_BINDING_MISMATCH");
      }
      List<DecodedRouteSurfaceBundle.RouteHeightData> routes =
          profile.routeIds().stream()
              .map(
                  routeId ->
                      new DecodedRouteSurfaceBundle.RouteHeightData(
                          routeId,
                          profile.segmentCountForRoute(routeId),
                          profile.stationsForRoute(routeId)))
              .toList();
      List<DecodedRouteSurfaceBundle.SurfaceChunkData> chunks =
          plan.slices().stream()
              .map(
                  chunk ->
                      new DecodedRouteSurfaceBundle.SurfaceChunkData(
                          chunk.dimension(), chunk.chunk(), chunk.claims()))
              .toList();
      return checked(
          plan.graphRootSha256(),
          plan.engineeringRootSha256(),
          plan.alignmentRootSha256(),
          profile.limits(),
          profile.receipt(),
          profile.chunkIndexRootSha256(),
          profile.rootSha256(),
          plan.geometryPolicy(),
          plan.compilationLimits(),
          plan.receipt(),
          plan.rootSha256(),
          routes,
          chunks,
          limits);
    }

    /**
     * Runs the same checks for a bundle that was decoded or assembled elsewhere.
     */
    static Snapshot fromDecoded(
        DecodedRouteSurfaceBundle bundle, RouteSurfaceBundleCodecLimits limits) {
      return checked(
          bundle.graphRootSha256(),
          bundle.engineeringRootSha256(),
          bundle.alignmentRootSha256(),
          bundle.heightLimits(),
          bundle.heightReceipt(),
          bundle.heightChunkIndexRootSha256(),
          bundle.heightProfileRootSha256(),
          bundle.geometryPolicy(),
          bundle.compilationLimits(),
          bundle.surfaceReceipt(),
          bundle.surfacePlanRootSha256(),
          bundle.routes(),
          bundle.chunks(),
          limits);
    }

    /**
     * Central validation. Copies the route and chunk lists, checks their order, references and
     * totals against the codec and embedded limits, then recomputes the height chunk index, height
     * profile and surface plan roots and checks both receipts. Only then does it compute the
     * content root. Failures are IllegalArgumentException or ArithmeticException.
     */
    static Snapshot checked(
        String graphRoot,
        String engineeringRoot,
        String alignmentRoot,
        RouteSurfaceHeightProfileLimits heightLimits,
        RouteSurfaceHeightProfileReceipt heightReceipt,
        String heightChunkIndexRoot,
        String heightProfileRoot,
        RouteSurfaceGeometryPolicy geometryPolicy,
        RouteSurfaceCompilationLimits compilationLimits,
        RouteSurfaceCompilationReceipt surfaceReceipt,
        String surfacePlanRoot,
        List<DecodedRouteSurfaceBundle.RouteHeightData> suppliedRoutes,
        List<DecodedRouteSurfaceBundle.SurfaceChunkData> suppliedChunks,
        RouteSurfaceBundleCodecLimits codecLimits) {
      requireRoot(graphRoot, "graph");
      requireRoot(engineeringRoot, "engineering");
      requireRoot(alignmentRoot, "alignment");
      requireRoot(heightChunkIndexRoot, "height chunk index");
      requireRoot(heightProfileRoot, "height profile");
      requireRoot(surfacePlanRoot, "surface plan");
      Objects.requireNonNull(heightLimits, "heightLimits");
      Objects.requireNonNull(heightReceipt, "heightReceipt");
      Objects.requireNonNull(geometryPolicy, "geometryPolicy");
      Objects.requireNonNull(compilationLimits, "compilationLimits");
      Objects.requireNonNull(surfaceReceipt, "surfaceReceipt");
      Objects.requireNonNull(codecLimits, "codecLimits");
      // List.copyOf gives unmodifiable lists, so later changes to the caller's lists cannot alter
      // a snapshot that has already been hashed.
      List<DecodedRouteSurfaceBundle.RouteHeightData> routes =
          List.copyOf(Objects.requireNonNull(suppliedRoutes, "routes"));
      List<DecodedRouteSurfaceBundle.SurfaceChunkData> chunks =
          List.copyOf(Objects.requireNonNull(suppliedChunks, "chunks"));
      long stationTotal = 0L;
      long segmentTotal = 0L;
      TreeSet<String> routeIds = new TreeSet<>();
      DecodedRouteSurfaceBundle.RouteHeightData previousRoute = null;
      for (DecodedRouteSurfaceBundle.RouteHeightData route : routes) {
        Objects.requireNonNull(route, "route");
        // Besides the strict order, an id equal to one already seen fails the TreeSet add.
        if ((previousRoute != null && previousRoute.compareTo(route) >= 0)
            || !routeIds.add(route.routeId())) {
          throw new IllegalArgumentException("NON_CANONICAL_ROUTE_SURFACE_BUNDLE_ROUTES");
        }
        stationTotal = Math.addExact(stationTotal, route.stations().size());
        segmentTotal = Math.addExact(segmentTotal, route.segmentCount());
        previousRoute = route;
      }
      long claimTotal = 0L;
      long referenceTotal = 0L;
      DecodedRouteSurfaceBundle.SurfaceChunkData previousChunk = null;
      // The dimension table is the sorted union of station dimensions and chunk dimensions, so the
      // encoder writes exactly the used entries that decode demands.
      TreeSet<String> dimensions = new TreeSet<>();
      for (DecodedRouteSurfaceBundle.RouteHeightData route : routes) {
        route.stations()
            .forEach(station -> dimensions.add(station.alignmentPosition().dimension()));
      }
      for (DecodedRouteSurfaceBundle.SurfaceChunkData chunk : chunks) {
        Objects.requireNonNull(chunk, "chunk");
        if (previousChunk != null && previousChunk.compareTo(chunk) >= 0) {
          throw new IllegalArgumentException("NON_CANONICAL_ROUTE_SURFACE_BUNDLE_CHUNKS");
        }
        if (chunk.claims().size() > codecLimits.maxClaimsPerChunk()) {
          throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_CHUNK_CLAIM_LIMIT");
        }
        dimensions.add(chunk.dimension());
        claimTotal = Math.addExact(claimTotal, chunk.claims().size());
        for (CompiledRouteSurfaceClaim claim : chunk.claims()) {
          // Every referenced route id must belong to this snapshot, which lets encode look up its
          // index.
          if (!routeIds.containsAll(claim.routeIds())) {
            throw new IllegalArgumentException("UNKNOWN_ROUTE_SURFACE_BUNDLE_ROUTE_REFERENCE");
          }
          referenceTotal = Math.addExact(referenceTotal, claim.routeIds().size());
        }
        previousChunk = chunk;
      }
      // The totals were summed in long; toIntExact throws if any of them is out of int range.
      int stationCount = Math.toIntExact(stationTotal);
      int segmentCount = Math.toIntExact(segmentTotal);
      int claimCount = Math.toIntExact(claimTotal);
      int referenceCount = Math.toIntExact(referenceTotal);
      int heightChunkCount = heightChunkCount(routes);
      Counts counts =
          new Counts(
              dimensions.size(),
              routes.size(),
              stationCount,
              chunks.size(),
              claimCount,
              referenceCount,
              workUnits(routes.size(), stationCount, chunks.size(), claimCount, referenceCount));
      try {
        // Checks against the codec limits and refuses a snapshot with no routes, stations or
        // dimensions. The IOException from validateCountRelationships is rethrown unchecked to
        // keep this method's failure type uniform.
        if (routes.isEmpty()
            || stationCount == 0
            || dimensions.isEmpty()
            || dimensions.size() > codecLimits.maxChunks()
            || routes.size() > codecLimits.maxRoutes()
            || stationCount > codecLimits.maxStations()
            || chunks.size() > codecLimits.maxChunks()
            || claimCount > codecLimits.maxClaims()
            || referenceCount > codecLimits.maxClaimRouteReferences()
            || counts.workUnits() > codecLimits.maxWorkUnits()) {
          throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_CODEC_LIMIT");
        }
        validateCountRelationships(counts, codecLimits);
      } catch (IOException e) {
        throw new IllegalArgumentException(e.getMessage(), e);
      }
      // The content must also fit the limits embedded in the artifacts themselves; the claim count
      // is compared with the compilation limit on unique writes.
      if (routes.size() > heightLimits.maxRoutes()
          || segmentCount > heightLimits.maxSegments()
          || stationCount > heightLimits.maxStations()
          || heightChunkCount > heightLimits.maxChunks()
          || routes.size() > compilationLimits.maxRoutes()
          || stationCount > compilationLimits.maxStations()
          || claimCount > compilationLimits.maxUniqueWrites()
          || chunks.size() > compilationLimits.maxChunks()) {
        throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_EMBEDDED_LIMIT_EXCEEDED");
      }
      // Order matters: the chunk index root is verified before the height profile root, because
      // the profile hash includes the chunk index root.
      String calculatedHeightChunkRoot = heightChunkIndexRoot(routes, stationCount);
      if (!calculatedHeightChunkRoot.equals(heightChunkIndexRoot)) {
        throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_HEIGHT_CHUNK_INDEX_ROOT_MISMATCH");
      }
      validateHeightReceipt(
          heightReceipt, routes.size(), segmentCount, stationCount, heightChunkCount);
      String calculatedHeightRoot =
          heightProfileRoot(
              graphRoot,
              engineeringRoot,
              alignmentRoot,
              heightLimits,
              heightReceipt,
              heightChunkIndexRoot,
              routes,
              stationCount);
      if (!calculatedHeightRoot.equals(heightProfileRoot)) {
        throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_HEIGHT_PROFILE_ROOT_MISMATCH");
      }
      validateSurfaceReceipt(
          surfaceReceipt, routes.size(), stationCount, claimCount, chunks.size(), compilationLimits);
      // The plan root covers the height profile root, policy, limits, receipt and each chunk's
      // root, so it is verified after those.
      String calculatedPlanRoot =
          surfacePlanRoot(
              graphRoot,
              engineeringRoot,
              alignmentRoot,
              heightProfileRoot,
              geometryPolicy,
              compilationLimits,
              surfaceReceipt,
              chunks,
              claimCount);
      if (!calculatedPlanRoot.equals(surfacePlanRoot)) {
        throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_SURFACE_PLAN_ROOT_MISMATCH");
      }
      // TreeSet iteration yields an ascending list.
      List<String> dimensionList = List.copyOf(dimensions);
      String contentRoot =
          contentRoot(
              graphRoot,
              engineeringRoot,
              alignmentRoot,
              heightLimits,
              heightReceipt,
              heightChunkIndexRoot,
              heightProfileRoot,
              geometryPolicy,
              compilationLimits,
              surfaceReceipt,
              surfacePlanRoot,
              routes,
              chunks,
              counts);
      return new Snapshot(
          graphRoot,
          engineeringRoot,
          alignmentRoot,
          heightLimits,
          heightReceipt,
          heightChunkIndexRoot,
          heightProfileRoot,
          geometryPolicy,
          compilationLimits,
          surfaceReceipt,
          surfacePlanRoot,
          routes,
          chunks,
          dimensionList,
          counts,
          contentRoot);
    }
  }

  /**
   * The receipt must match the content exactly: transitions is segments minus routes, and
   * proposals is stations plus transitions. Example: 2 routes, 5 segments, 40 stations and 6
   * distinct chunks give 3 transitions and 43 proposals, and chunksIndexed must be 6.
   */
  private static void validateHeightReceipt(
      RouteSurfaceHeightProfileReceipt receipt,
      int routes,
      int segments,
      int stations,
      int chunks) {
    int transitions = Math.subtractExact(segments, routes);
    int proposals = Math.addExact(stations, transitions);
    if (receipt.routesSubmitted() != routes
        || receipt.routesExamined() != routes
        || receipt.routesCompiled() != routes
        || receipt.segmentsSubmitted() != segments
        || receipt.segmentsExamined() != segments
        || receipt.stationProposalsExamined() != proposals
        || receipt.stationsCompiled() != stations
        || receipt.segmentTransitionsChecked() != transitions
        || receipt.chunksIndexed() != chunks) {
      throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_HEIGHT_RECEIPT_MISMATCH");
    }
  }

  /**
   * Stations must split exactly into surface and structural ones, cross sections must number from
   * one to two per surface station, and unique writes must equal claims. Example: 40 stations with
   * 30 surface and 10 structural allow 30 to 60 cross sections.
   */
  private static void validateSurfaceReceipt(
      RouteSurfaceCompilationReceipt receipt,
      int routes,
      int stations,
      int claims,
      int chunks,
      RouteSurfaceCompilationLimits limits) {
    if (receipt.routesSubmitted() != routes
        || receipt.routesCompiled() != routes
        || receipt.stationsExamined() != stations
        || receipt.surfaceStationsCompiled() + receipt.structuralStationsSkipped() != stations
        || receipt.crossSectionsCompiled() < receipt.surfaceStationsCompiled()
        || receipt.crossSectionsCompiled() > Math.multiplyExact(receipt.surfaceStationsCompiled(), 2)
        || receipt.writeAttempts() > limits.maxWriteAttempts()
        || receipt.uniqueWrites() != claims
        || receipt.chunksCompiled() != chunks) {
      throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_SURFACE_RECEIPT_MISMATCH");
    }
  }

  /**
   * Counts distinct pairs of dimension and station chunk across all stations; the height receipt
   * must report this number as chunksIndexed.
   */
  private static int heightChunkCount(List<DecodedRouteSurfaceBundle.RouteHeightData> routes) {
    Set<ChunkAddress> addresses = new HashSet<>();
    routes.forEach(
        route ->
            route
                .stations()
                .forEach(
                    station ->
                        addresses.add(
                            new ChunkAddress(
                                station.alignmentPosition().dimension(), station.chunk()))));
    return addresses.size();
  }

  /**
   * Groups stations by address in TreeMap order, sorts each group by the station's natural order,
   * and hashes the chunk and station totals followed by each address with its station roots. The
   * root therefore does not depend on route order within a chunk.
   */
  private static String heightChunkIndexRoot(
      List<DecodedRouteSurfaceBundle.RouteHeightData> routes, int stationCount) {
    TreeMap<ChunkAddress, List<VerifiedRouteSurfaceHeightProfile.HeightStation>> chunks =
        new TreeMap<>();
    routes.forEach(
        route ->
            route
                .stations()
                .forEach(
                    station ->
                        chunks
                            .computeIfAbsent(
                                new ChunkAddress(
                                    station.alignmentPosition().dimension(), station.chunk()),
                                ignored -> new ArrayList<>())
                            .add(station)));
    chunks.replaceAll((ignored, stations) -> stations.stream().sorted().toList());
    CanonicalSha256 hash =
        new CanonicalSha256("dtc-road-network:route-surface-height-chunk-index:v1")
            .put(chunks.size())
            .put(stationCount);
    chunks.forEach(
        (address, stations) -> {
          hash.put(address.dimension())
              .put(address.chunk().x())
              .put(address.chunk().z())
              .put(stations.size());
          stations.forEach(station -> hash.put(station.rootSha256()));
        });
    return hash.finish();
  }

  /**
   * Hashes the roots of the profile's inputs and the totals, then each route's id, segment count
   * and station roots in list order, which checked has already required to be strictly ascending.
   */
  private static String heightProfileRoot(
      String graphRoot,
      String engineeringRoot,
      String alignmentRoot,
      RouteSurfaceHeightProfileLimits limits,
      RouteSurfaceHeightProfileReceipt receipt,
      String chunkIndexRoot,
      List<DecodedRouteSurfaceBundle.RouteHeightData> routes,
      int stationCount) {
    CanonicalSha256 hash =
        new CanonicalSha256("dtc-road-network:verified-route-surface-height-profile:v1")
            .put(graphRoot)
            .put(engineeringRoot)
            .put(alignmentRoot)
            .put(limits.rootSha256())
            .put(receipt.rootSha256())
            .put(chunkIndexRoot)
            .put(routes.size())
            .put(stationCount);
    routes.forEach(
        route -> {
          hash.put(route.routeId()).put(route.segmentCount()).put(route.stations().size());
          route.stations().forEach(station -> hash.put(station.rootSha256()));
        });
    return hash.finish();
  }

  /**
   * Covers the plan's own inputs and totals, followed by each chunk's root in list order.
   */
  private static String surfacePlanRoot(
      String graphRoot,
      String engineeringRoot,
      String alignmentRoot,
      String heightProfileRoot,
      RouteSurfaceGeometryPolicy policy,
      RouteSurfaceCompilationLimits limits,
      RouteSurfaceCompilationReceipt receipt,
      List<DecodedRouteSurfaceBundle.SurfaceChunkData> chunks,
      int claims) {
    CanonicalSha256 hash =
        new CanonicalSha256("dtc-road-network:compiled-route-surface-plan:v4")
            .put(graphRoot)
            .put(engineeringRoot)
            .put(alignmentRoot)
            .put(heightProfileRoot)
            .put(policy.rootSha256())
            .put(limits.rootSha256())
            .put(receipt.rootSha256())
            .put(chunks.size())
            .put(claims);
    chunks.forEach(chunk -> hash.put(chunk.rootSha256()));
    return hash.finish();
  }

  /**
   * Binds the format version, every embedded root, all seven counts, and each route and chunk, so
   * changing the layout version or any count changes the content root.
   */
  private static String contentRoot(
      String graphRoot,
      String engineeringRoot,
      String alignmentRoot,
      RouteSurfaceHeightProfileLimits heightLimits,
      RouteSurfaceHeightProfileReceipt heightReceipt,
      String heightChunkIndexRoot,
      String heightProfileRoot,
      RouteSurfaceGeometryPolicy geometryPolicy,
      RouteSurfaceCompilationLimits compilationLimits,
      RouteSurfaceCompilationReceipt surfaceReceipt,
      String surfacePlanRoot,
      List<DecodedRouteSurfaceBundle.RouteHeightData> routes,
      List<DecodedRouteSurfaceBundle.SurfaceChunkData> chunks,
      Counts counts) {
    CanonicalSha256 hash =
        new CanonicalSha256("dtc-road-network:route-surface-bundle-sidecar:v1")
            .put(formatVersion(geometryPolicy))
            .put(graphRoot)
            .put(engineeringRoot)
            .put(alignmentRoot)
            .put(heightLimits.rootSha256())
            .put(heightReceipt.rootSha256())
            .put(heightChunkIndexRoot)
            .put(heightProfileRoot)
            .put(geometryPolicy.rootSha256())
            .put(compilationLimits.rootSha256())
            .put(surfaceReceipt.rootSha256())
            .put(surfacePlanRoot)
            .put(counts.dimensions())
            .put(counts.routes())
            .put(counts.stations())
            .put(counts.chunks())
            .put(counts.claims())
            .put(counts.claimRouteReferences())
            .put(counts.workUnits());
    routes.forEach(
        route -> {
          hash.put(route.routeId()).put(route.segmentCount()).put(route.stations().size());
          route.stations().forEach(station -> hash.put(station.rootSha256()));
        });
    chunks.forEach(chunk -> hash.put(chunk.rootSha256()));
    return hash.finish();
  }
}
