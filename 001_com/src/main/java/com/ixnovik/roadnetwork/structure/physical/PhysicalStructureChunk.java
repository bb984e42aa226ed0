/*
 * Builds one chunk's canonical write set from a collection of claims. The constructor checks the
 * count, sorts the claims into natural order and rejects any write outside the chunk's 16 by 16
 * column or repeating a cell. It gathers sorted, distinct route ids and manifest roots along with
 * a vehicle flag, then hashes all of it into rootSha256. Because of the sorting, the same claims
 * give the same lists and root whatever their input order. claimAt answers point lookups from a
 * map keyed by cell.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/** Immutable writes owned by one physical chunk. */
public final class PhysicalStructureChunk {
  private final String dimension;
  private final ChunkKey chunk;
  private final List<String> routeIds;
  private final List<String> manifestRoots;
  private final boolean vehicleCapable;
  private final List<PhysicalStructureClaim> claims;
  private final List<PreparedBlockWrite> writes;
  private final Map<Cell, PhysicalStructureClaim> claimsByCell;
  private final String rootSha256;

  PhysicalStructureChunk(
      String dimension, ChunkKey chunk, Collection<PhysicalStructureClaim> orderedClaims, int limit) {
    this.dimension = requireDimension(dimension);
    this.chunk = Objects.requireNonNull(chunk, "chunk");
    Objects.requireNonNull(orderedClaims, "claims");
    // Valid counts run from 1 to the smaller of limit and 262144; an empty collection throws.
    int size = orderedClaims.size();
    if (size <= 0
        || size > limit
        || size > 262144) {
      throw new IllegalArgumentException("physical structure chunk write limit");
    }
    ArrayList<PhysicalStructureClaim> ordered = new ArrayList<>(size);
    for (PhysicalStructureClaim claim : orderedClaims) {
      // Guards against a collection whose iteration yields more elements than its size reported.
      if (ordered.size() >= size) {
        throw new IllegalArgumentException("unstable physical chunk claims");
      }
      ordered.add(Objects.requireNonNull(claim, "claim"));
    }
    // Checking both counts again catches a collection that yielded fewer elements or changed size
    // during the copy.
    if (ordered.size() != size || orderedClaims.size() != size) {
      throw new IllegalArgumentException("unstable physical chunk claims");
    }
    // A null comparator sorts by natural order, so claims must be Comparable; a claim that is not
    // throws ClassCastException.
    ordered.sort(null);
    Set<Cell> seen = new HashSet<>();
    Map<Cell, PhysicalStructureClaim> byCell = new HashMap<>();
    TreeSet<String> routes = new TreeSet<>();
    TreeSet<String> manifests = new TreeSet<>();
    boolean hasVehicle = false;
    for (PhysicalStructureClaim claim : ordered) {
      PreparedBlockWrite write = claim.write();
      Cell cell = new Cell(write.x(), write.y(), write.z());
      // floorDiv maps negative coordinates to the right chunk: x = -1 gives chunk -1, where plain
      // division would give 0, and x = 35 gives chunk 2.
      if (Math.floorDiv(write.x(), 16) != chunk.x()
          || Math.floorDiv(write.z(), 16) != chunk.z()
          || !seen.add(cell)) {
        throw new IllegalArgumentException("invalid physical structure chunk claim");
      }
      routes.add(claim.routeId());
      manifests.add(claim.manifestRootSha256());
      hasVehicle |= claim.vehicleCapable();
      // Duplicate cells have already thrown above, so this put never replaces an earlier claim.
      byCell.put(cell, claim);
    }
    this.routeIds = List.copyOf(routes);
    this.manifestRoots = List.copyOf(manifests);
    this.vehicleCapable = hasVehicle;
    this.claims = List.copyOf(ordered);
    this.writes = ordered.stream().map(PhysicalStructureClaim::write).toList();
    this.claimsByCell = Map.copyOf(byCell);
    // Hashes the dimension, chunk coordinates, route ids, manifest roots, vehicle flag and claim
    // roots, in that order. Each list is preceded by its size, so the point where one list ends
    // and the next begins is part of the hash.
    CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:physical-structure-chunk:v2")
        .put(this.dimension)
        .put(chunk.x())
        .put(chunk.z())
        .put(this.routeIds.size());
    this.routeIds.forEach(sha::put);
    sha.put(this.manifestRoots.size());
    this.manifestRoots.forEach(sha::put);
    sha.put(this.vehicleCapable).put(this.claims.size());
    this.claims.forEach(claim -> sha.put(claim.rootSha256()));
    this.rootSha256 = sha.finish();
  }

  public String dimension() {
    return dimension;
  }

  public ChunkKey chunk() {
    return chunk;
  }

  public List<String> routeIds() {
    return routeIds;
  }

  public List<String> manifestRoots() {
    return manifestRoots;
  }

  public boolean vehicleCapable() {
    return vehicleCapable;
  }

  public List<PhysicalStructureClaim> claims() {
    return claims;
  }

  public List<PreparedBlockWrite> writes() {
    return writes;
  }

  public String rootSha256() {
    return rootSha256;
  }

  public Optional<PhysicalStructureClaim> claimAt(int x, int y, int z) {
    return Optional.ofNullable(claimsByCell.get(new Cell(x, y, z)));
  }

  /**
   * Record equality on all three coordinates makes this usable as a map and set key.
   */
  private record Cell(int x, int y, int z) {}

  private static String requireDimension(String dimension) {
    // A dimension must have the form namespace:path in lowercase letters, digits and a few
    // symbols, with at most 256 characters, for example "example:main"; null throws.
    if (dimension == null
        || dimension.length() > 256
        || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
      throw new IllegalArgumentException("invalid physical structure dimension");
    }
    return dimension;
  }
}
