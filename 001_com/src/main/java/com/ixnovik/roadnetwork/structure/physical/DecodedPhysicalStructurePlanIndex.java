/*
 * Offers a read-only view over decoded index data together with the hash of the artifact it was
 * decoded from. Almost every accessor passes straight through to the data, so the root hashes,
 * receipt, entries and portal forefields are exactly what the decoder stored. matches compares
 * this view with a built index, and materializationAuthorized reports that a decoded index grants
 * no permission to materialize.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Decoded physical structure plan index; not itself authorized for materialization. */
public final class DecodedPhysicalStructurePlanIndex {
  private final PhysicalStructurePlanIndexData data;
  private final String artifactSha256;

  /**
   * Package-private, so it is built only by code in this package; an artifact hash that fails
   * CanonicalSha256.isSha256, including null, throws.
   */
  DecodedPhysicalStructurePlanIndex(PhysicalStructurePlanIndexData data, String artifactSha256) {
    this.data = Objects.requireNonNull(data, "data");
    if (!CanonicalSha256.isSha256(artifactSha256)) {
      throw new IllegalArgumentException("INVALID_PHYSICAL_INDEX_ARTIFACT_ROOT");
    }
    this.artifactSha256 = artifactSha256;
  }

  /**
   * Gives the raw data to package code.
   */
  PhysicalStructurePlanIndexData data() {
    return data;
  }

  /**
   * A fixed value rather than one read from the data, unlike planFormatVersion below.
   */
  public int formatVersion() {
    return 1;
  }

  public int planFormatVersion() {
    return data.planFormatVersion();
  }

  public long routeRevision() {
    return data.routeRevision();
  }

  public String graphRootSha256() {
    return data.graphRootSha256();
  }

  public String engineeringRootSha256() {
    return data.engineeringRootSha256();
  }

  public String geometryBindingRootSha256() {
    return data.geometryBindingRootSha256();
  }

  public String manifestSetRootSha256() {
    return data.manifestSetRootSha256();
  }

  public String routeSurfaceRootSha256() {
    return data.routeSurfaceRootSha256();
  }

  public String routeHeightProfileRootSha256() {
    return data.routeHeightProfileRootSha256();
  }

  public String geometryPolicyRootSha256() {
    return data.geometryPolicyRootSha256();
  }

  public String limitsRootSha256() {
    return data.limitsRootSha256();
  }

  public String chunkIndexRootSha256() {
    return data.chunkIndexRootSha256();
  }

  public String planRootSha256() {
    return data.planRootSha256();
  }

  public PhysicalStructureReceipt receipt() {
    return data.receipt();
  }

  public int totalClaims() {
    return data.totalClaims();
  }

  /**
   * Counts chunks as the number of index entries, one entry per chunk.
   */
  public int chunkCount() {
    return data.entries().size();
  }

  public List<PhysicalStructurePlanChunkIndexEntry> entries() {
    return data.entries();
  }

  public List<TunnelPortalForefield> portalForefields() {
    return data.portalForefields();
  }

  /**
   * Scans the forefields in list order and returns the first one whose portal dimension, manifest
   * root and station all match. If none matches, or if a null argument fails the equals test on
   * the stored value, the result is empty.
   */
  public Optional<TunnelPortalForefield> portalForefield(
      String dimension, String manifestRootSha256, int portalStation) {
    return data.portalForefields().stream()
        .filter(forefield -> forefield.portal().dimension().equals(dimension)
            && forefield.manifestRootSha256().equals(manifestRootSha256)
            && forefield.portalStation() == portalStation)
        .findFirst();
  }

  /**
   * Lookup is left entirely to the data's own entry method.
   */
  public Optional<PhysicalStructurePlanChunkIndexEntry> entry(String dimension, ChunkKey key) {
    return data.entry(dimension, key);
  }

  public String rootSha256() {
    return data.rootSha256();
  }

  public String artifactSha256() {
    return artifactSha256;
  }

  /**
   * Compares only the index root, plan root and chunk index root. The other roots and the artifact
   * hash take no part, so two indexes can match even when those differ.
   */
  public boolean matches(PhysicalStructurePlanIndex index) {
    Objects.requireNonNull(index, "index");
    return rootSha256().equals(index.rootSha256())
        && planRootSha256().equals(index.planRootSha256())
        && chunkIndexRootSha256().equals(index.chunkIndexRootSha256());
  }

  /**
   * Returns false whatever the data holds.
   */
  public boolean materializationAuthorized() {
    return false;
  }
}
