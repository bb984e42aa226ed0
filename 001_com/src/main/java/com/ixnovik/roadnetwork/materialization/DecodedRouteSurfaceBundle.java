/*
 * Holds a decoded route surface bundle after its canonical form has been checked. It carries the
 * root hashes of each stage, along with limits, policy and receipts, per-route height stations and
 * per-chunk surface claims. The constructor checks every root string with CanonicalSha256.isSha256
 * and rejects negative counts. It also requires routes in strictly increasing route-ID order and
 * chunks in strictly increasing dimension-then-chunk-key order, then builds lookup maps for route
 * and chunk. The nested records enforce their own invariants as they are built. The capability
 * flags are fixed constants that no field influences.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Decoded route surface bundle: verified route heights, surface chunks, and their canonical roots.
 */
public final class DecodedRouteSurfaceBundle {
  private final String graphRootSha256;
  private final String engineeringRootSha256;
  private final String alignmentRootSha256;
  private final RouteSurfaceHeightProfileLimits heightLimits;
  private final RouteSurfaceHeightProfileReceipt heightReceipt;
  private final String heightChunkIndexRootSha256;
  private final String heightProfileRootSha256;
  private final RouteSurfaceGeometryPolicy geometryPolicy;
  private final RouteSurfaceCompilationLimits compilationLimits;
  private final RouteSurfaceCompilationReceipt surfaceReceipt;
  private final String surfacePlanRootSha256;
  private final List<RouteHeightData> routes;
  private final List<SurfaceChunkData> chunks;
  /**
   * Built from a TreeMap but copied with Map.copyOf, so its iteration order is unspecified;
   * callers wanting canonical order should use routes().
   */
  private final Map<String, RouteHeightData> routeIndex;
  /**
   * Keeps the TreeMap ordering by Address, which matches the chunk list order checked in the
   * constructor.
   */
  private final NavigableMap<Address, SurfaceChunkData> chunkIndex;
  /**
   * These counts are only checked to be non-negative here; nothing in this class compares them
   * against the route or chunk lists.
   */
  private final int stationCount;
  private final int claimCount;
  private final int claimRouteReferenceCount;
  private final long codecWorkUnits;
  private final String contentRootSha256;
  private final String artifactSha256;

  DecodedRouteSurfaceBundle(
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
      Collection<RouteHeightData> routes,
      Collection<SurfaceChunkData> chunks,
      int stationCount,
      int claimCount,
      int claimRouteReferenceCount,
      long codecWorkUnits,
      String contentRootSha256,
      String artifactSha256) {
    this.graphRootSha256 = requireRoot(graphRootSha256, "graph");
    this.engineeringRootSha256 = requireRoot(engineeringRootSha256, "engineering");
    this.alignmentRootSha256 = requireRoot(alignmentRootSha256, "alignment");
    this.heightLimits = Objects.requireNonNull(heightLimits, "heightLimits");
    this.heightReceipt = Objects.requireNonNull(heightReceipt, "heightReceipt");
    this.heightChunkIndexRootSha256 =
        requireRoot(heightChunkIndexRootSha256, "height chunk index");
    this.heightProfileRootSha256 = requireRoot(heightProfileRootSha256, "height profile");
    this.geometryPolicy = Objects.requireNonNull(geometryPolicy, "geometryPolicy");
    this.compilationLimits = Objects.requireNonNull(compilationLimits, "compilationLimits");
    this.surfaceReceipt = Objects.requireNonNull(surfaceReceipt, "surfaceReceipt");
    this.surfacePlanRootSha256 = requireRoot(surfacePlanRootSha256, "surface plan");
    this.contentRootSha256 = requireRoot(contentRootSha256, "content");
    this.artifactSha256 = requireRoot(artifactSha256, "artifact");
    this.stationCount = requireNonNegative(stationCount, "stationCount");
    this.claimCount = requireNonNegative(claimCount, "claimCount");
    this.claimRouteReferenceCount =
        requireNonNegative(claimRouteReferenceCount, "claimRouteReferenceCount");
    if (codecWorkUnits < 0L) {
      throw new IllegalArgumentException("invalid codecWorkUnits");
    }
    this.codecWorkUnits = codecWorkUnits;

    // The input is copied once, so the list that is validated is the same snapshot that gets
    // stored.
    var canonicalRoutes = new ArrayList<>(routes);
    var routesById = new TreeMap<String, RouteHeightData>();
    RouteHeightData previousRoute = null;
    for (var route : canonicalRoutes) {
      Objects.requireNonNull(route, "route");
      // Route comparison uses only routeId, so the ">= 0" test rejects both out-of-order and
      // repeated IDs. For example, the sequence "a", "b", "b" fails on the second "b" because
      // compareTo returns 0.
      if ((previousRoute != null && previousRoute.compareTo(route) >= 0)
          || routesById.putIfAbsent(route.routeId(), route) != null) {
        throw new IllegalArgumentException("NON_CANONICAL_ROUTE_SURFACE_BUNDLE_ROUTES");
      }
      previousRoute = route;
    }
    this.routes = List.copyOf(canonicalRoutes);
    this.routeIndex = Map.copyOf(routesById);

    var canonicalChunks = new ArrayList<>(chunks);
    var chunksByAddress = new TreeMap<Address, SurfaceChunkData>();
    SurfaceChunkData previousChunk = null;
    for (var chunk : canonicalChunks) {
      Objects.requireNonNull(chunk, "chunk");
      // Chunks must ascend by dimension string first, then by ChunkKey. So every
      // "minecraft:overworld" chunk precedes any "minecraft:the_nether" chunk, whatever their
      // keys.
      if ((previousChunk != null && previousChunk.compareTo(chunk) >= 0)
          || chunksByAddress.putIfAbsent(new Address(chunk.dimension(), chunk.chunk()), chunk)
              != null) {
        throw new IllegalArgumentException("NON_CANONICAL_ROUTE_SURFACE_BUNDLE_CHUNKS");
      }
      previousChunk = chunk;
    }
    this.chunks = List.copyOf(canonicalChunks);
    // The only reference to the TreeMap is this unmodifiable view, so the index cannot change
    // after construction.
    this.chunkIndex = Collections.unmodifiableNavigableMap(chunksByAddress);
  }

  public String graphRootSha256() {
    return graphRootSha256;
  }

  public String engineeringRootSha256() {
    return engineeringRootSha256;
  }

  public String alignmentRootSha256() {
    return alignmentRootSha256;
  }

  public RouteSurfaceHeightProfileLimits heightLimits() {
    return heightLimits;
  }

  public String heightLimitsRootSha256() {
    return heightLimits.rootSha256();
  }

  public RouteSurfaceHeightProfileReceipt heightReceipt() {
    return heightReceipt;
  }

  public String heightChunkIndexRootSha256() {
    return heightChunkIndexRootSha256;
  }

  public String heightProfileRootSha256() {
    return heightProfileRootSha256;
  }

  public RouteSurfaceGeometryPolicy geometryPolicy() {
    return geometryPolicy;
  }

  public String geometryPolicyRootSha256() {
    return geometryPolicy.rootSha256();
  }

  public RouteSurfaceCompilationLimits compilationLimits() {
    return compilationLimits;
  }

  public String compilationLimitsRootSha256() {
    return compilationLimits.rootSha256();
  }

  public RouteSurfaceCompilationReceipt surfaceReceipt() {
    return surfaceReceipt;
  }

  public String surfacePlanRootSha256() {
    return surfacePlanRootSha256;
  }

  public List<RouteHeightData> routes() {
    return routes;
  }

  public List<SurfaceChunkData> chunks() {
    return chunks;
  }

  public int routeCount() {
    return routes.size();
  }

  public int stationCount() {
    return stationCount;
  }

  public int chunkCount() {
    return chunks.size();
  }

  public int claimCount() {
    return claimCount;
  }

  public int claimRouteReferenceCount() {
    return claimRouteReferenceCount;
  }

  public long codecWorkUnits() {
    return codecWorkUnits;
  }

  public String contentRootSha256() {
    return contentRootSha256;
  }

  public String artifactSha256() {
    return artifactSha256;
  }

  /**
   * Returns the route with this ID, or null. The returned data is passive and does not authorize
   * any action.
   */
  public RouteHeightData route(String routeId) {
    // A null ID throws NullPointerException instead of returning null; a missing ID returns null.
    return routeIndex.get(Objects.requireNonNull(routeId, "routeId"));
  }

  /**
   * O(log chunks) lookup. The raw chunk is passive topology. This accessor does not authorize
   * chunk loading or materialization.
   */
  public SurfaceChunkData chunk(String dimension, ChunkKey chunk) {
    // Address orders the same way as SurfaceChunkData, so this lookup finds exactly the entries
    // inserted by the constructor.
    return chunkIndex.get(
        new Address(
            Objects.requireNonNull(dimension, "dimension"), Objects.requireNonNull(chunk, "chunk")));
  }

  /**
   * These flags are constants: the two verification flags return true, and every authentication or
   * authorization flag returns false, whatever the bundle holds.
   */
  public boolean canonicalArtifactVerified() {
    return true;
  }

  public boolean expectedRootsMatched() {
    return true;
  }

  public boolean sourceAuthenticated() {
    return false;
  }

  public boolean citiesOwnershipAuthenticated() {
    return false;
  }

  public boolean runtimeProtectionAuthenticated() {
    return false;
  }

  public boolean persistenceAuthorized() {
    return false;
  }

  public boolean publicationAuthorized() {
    return false;
  }

  public boolean worldAccessAuthorized() {
    return false;
  }

  public boolean chunkLoadingAuthorized() {
    return false;
  }

  public boolean materializationAuthorized() {
    return false;
  }

  private static int requireNonNegative(int value, String name) {
    if (value < 0) throw new IllegalArgumentException("invalid " + name);
    return value;
  }

  /**
   * Accepts non-blank IDs of at most 512 UTF-16 chars that contain no ISO control code point, such
   * as tab or newline.
   */
  static String requireRouteId(String value) {
    if (value == null
        || value.isBlank()
        || value.length() > 512
        || value.codePoints().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("INVALID_ROUTE_SURFACE_BUNDLE_ROUTE_ID");
    }
    return value;
  }

  static String requireDimension(String value) {
    // The length cap is checked before the regex runs. The value must be a lowercase
    // "namespace:path", so "minecraft:overworld" passes while "Minecraft:overworld" or a value
    // without a colon fails.
    if (value == null || value.length() > 256 || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("INVALID_ROUTE_SURFACE_BUNDLE_DIMENSION");
    }
    return value;
  }

  private static String requireRoot(String rootSha256, String name) {
    // The exact accepted format is decided by CanonicalSha256.isSha256; the name only builds the
    // error message.
    if (!CanonicalSha256.isSha256(rootSha256)) {
      throw new IllegalArgumentException("invalid " + name + " root");
    }
    return rootSha256;
  }

  /**
   * One route's verified heights. Stations are ordered by {@link #ordinal()} from zero, and
   * adjacent stations differ by at most two half-blocks.
   */
  public record RouteHeightData(
      String routeId, int segmentCount, List<VerifiedRouteSurfaceHeightProfile.HeightStation> stations)
      implements Comparable<RouteHeightData> {
    public RouteHeightData(
        String routeId,
        int segmentCount,
        Collection<VerifiedRouteSurfaceHeightProfile.HeightStation> stations) {
      // The canonical constructor below runs next, so the route ID is checked again and the
      // station list is copied again there.
      this(requireRouteId(routeId), segmentCount, List.copyOf(stations));
    }

    public RouteHeightData {
      routeId = requireRouteId(routeId);
      // The segment count only has to be at least 1; it is not compared with the number of
      // stations.
      if (segmentCount < 1)
        throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_SEGMENT_COUNT_LIMIT");
      stations = List.copyOf(Objects.requireNonNull(stations, "stations"));
      if (stations.isEmpty()) {
        throw new IllegalArgumentException("EMPTY_ROUTE_SURFACE_HEIGHT_ROUTE");
      }
      VerifiedRouteSurfaceHeightProfile.HeightStation previous = null;
      for (int index = 0; index < stations.size(); index++) {
        var station = Objects.requireNonNull(stations.get(index), "station");
        // Each station must carry this record's route ID and have an ordinal equal to its list
        // index, so ordinals run 0, 1, 2 and so on. Adjacent topHalfY values may differ by at most
        // 2, computed in long to avoid int overflow: 10 to 12 is accepted, 10 to 13 is rejected.
        if (!routeId.equals(station.routeId())
            || station.ordinal() != index
            || previous != null
                && Math.abs((long) station.topHalfY() - previous.topHalfY()) > 2L) {
          throw new IllegalArgumentException("INVALID_ROUTE_SURFACE_HEIGHT_STATION");
        }
        previous = station;
      }
      // Both route endpoints must sit on full blocks.
      if (stations.getFirst().surfaceBody() != VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK
          || stations.getLast().surfaceBody()
              != VerifiedRouteSurfaceHeightProfile.SurfaceBody.FULL_BLOCK) {
        throw new IllegalArgumentException("ROUTE_SURFACE_HEIGHT_ENDPOINT_NOT_FULL_BLOCK");
      }
    }

    @Override
    public int compareTo(RouteHeightData other) {
      // Ordering uses the route ID alone, so two records with the same ID compare equal even if
      // their stations differ.
      return this.routeId.compareTo(other.routeId);
    }
  }

  /**
   * Prepared surface ownership in one chunk. {@code rootSha256} and chunk contributor membership
   * are derived from the exact order-independent claim set.
   */
  public record SurfaceChunkData(
      String dimension,
      ChunkKey chunk,
      List<CompiledRouteSurfaceClaim> claims,
      List<String> routeIds,
      boolean vehicleCapable,
      String rootSha256)
      implements Comparable<SurfaceChunkData> {
    public SurfaceChunkData(
        String dimension, ChunkKey chunk, Collection<CompiledRouteSurfaceClaim> claims) {
      // Claims are canonicalized first, then the private constructor derives the route IDs, the
      // vehicle flag and the root from them. The compact constructor's cross-check therefore
      // succeeds for any claims that pass validation.
      this(dimension, chunk, canonicalClaims(claims));
    }

    private SurfaceChunkData(
        String dimension, ChunkKey chunk, List<CompiledRouteSurfaceClaim> claims) {
      this(
          requireDimension(dimension),
          Objects.requireNonNull(chunk, "chunk"),
          claims,
          contributors(claims),
          vehicleCapable(claims),
          calculateChunkRoot(dimension, chunk, claims));
    }

    public SurfaceChunkData {
      dimension = requireDimension(dimension);
      Objects.requireNonNull(chunk, "chunk");
      // Claims are re-sorted here, so their order does not affect the record. The supplied
      // routeIds, vehicleCapable and rootSha256 must then equal values recomputed from the claims,
      // or construction fails with a binding mismatch.
      claims = canonicalClaims(claims);
      var derivedRouteIds = contributors(claims);
      var derivedVehicleCapable = vehicleCapable(claims);
      var derivedRoot = calculateChunkRoot(dimension, chunk, claims);
      if (!(derivedRouteIds.equals(routeIds))
          || vehicleCapable != derivedVehicleCapable
          || !derivedRoot.equals(rootSha256)) {
        throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_CHUNK_BINDING_MISMATCH");
      }
      // At this point routeIds equals the derived list, so the copy only fixes it as an
      // unmodifiable list.
      routeIds = List.copyOf(routeIds);
      rootSha256 = requireRoot(rootSha256, "chunk");
    }

    @Override
    public int compareTo(SurfaceChunkData other) {
      int result = this.dimension.compareTo(other.dimension);
      return result != 0 ? result : this.chunk.compareTo(other.chunk);
    }

    private static List<CompiledRouteSurfaceClaim> canonicalClaims(
        Collection<CompiledRouteSurfaceClaim> input) {
      Objects.requireNonNull(input, "claims");
      var sorted = new ArrayList<>(input);
      // Sorting with a null comparator uses the claims' natural ordering, which makes the root
      // independent of input order.
      sorted.sort(null);
      // A chunk must hold between 1 and 262144 claims inclusive; an empty claim set is rejected.
      if (sorted.isEmpty() || sorted.size() > 262144) {
        throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_CHUNK_CLAIM_LIMIT");
      }
      // No two claims may write the same x, y, z cell, even when they belong to different routes.
      var cells = new HashSet<Cell>();
      for (var claim : sorted) {
        Objects.requireNonNull(claim, "claim");
        var write = claim.write();
        if (!cells.add(new Cell(write.x(), write.y(), write.z()))) {
          throw new IllegalArgumentException("DUPLICATE_ROUTE_SURFACE_BUNDLE_CELL");
        }
      }
      return List.copyOf(sorted);
    }

    private static List<String> contributors(List<CompiledRouteSurfaceClaim> claims) {
      var result = new TreeSet<String>();
      // Produces the union of all claims' route IDs, deduplicated and sorted by the TreeSet.
      claims.forEach(claim -> result.addAll(claim.routeIds()));
      return List.copyOf(result);
    }

    private static boolean vehicleCapable(List<CompiledRouteSurfaceClaim> claims) {
      return claims.stream().anyMatch(CompiledRouteSurfaceClaim::vehicleCapable);
    }

    private static String calculateChunkRoot(
        String dimension, ChunkKey key, List<CompiledRouteSurfaceClaim> claims) {
      for (var claim : claims) {
        var write = claim.write();
        // floorDiv rounds toward negative infinity, so block x = -1 maps to chunk -1, x = 15 to
        // chunk 0 and x = 16 to chunk 1. Every claim must lie in this chunk's column; y is not
        // checked.
        if (Math.floorDiv(write.x(), 16) != key.x()
            || Math.floorDiv(write.z(), 16) != key.z()) {
          throw new IllegalArgumentException("ROUTE_SURFACE_BUNDLE_CHUNK_ADDRESS_MISMATCH");
        }
      }
      var routeIds = contributors(claims);
      // The fields are hashed in this order: dimension, chunk x, chunk z, contributor count, each
      // ID, vehicle flag, claim count, then each claim root in sorted order. Changing the tag, the
      // order or any field changes every chunk root.
      var digest = new CanonicalSha256("dtc-road-network:compiled-route-surface-chunk:v3")
          .put(dimension)
          .put(key.x())
          .put(key.z())
          .put(routeIds.size());
      routeIds.forEach(digest::put);
      digest.put(vehicleCapable(claims)).put(claims.size());
      claims.forEach(claim -> digest.put(claim.rootSha256()));
      return digest.finish();
    }
  }

  /**
   * Address is the private key type for chunkIndex, and its ordering matches
   * SurfaceChunkData.compareTo.
   */
  private record Address(String dimension, ChunkKey chunk) implements Comparable<Address> {
    @Override
    public int compareTo(Address other) {
      int result = this.dimension.compareTo(other.dimension);
      return result != 0 ? result : this.chunk.compareTo(other.chunk);
    }
  }

  /**
   * The record's value equality and hashCode let the HashSet detect two claims that write the same
   * position.
   */
  private record Cell(int x, int y, int z) {}
}
