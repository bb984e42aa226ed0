/*
 * Holds facts submitted about one structure instance: a capture root, a source evidence root, and
 * cluster and terrain constraints. The constructor checks that both roots have SHA-256 format and
 * hashes them together with the constraint values into a single root, computed once. Every
 * authentication and authorization predicate returns false, so these facts report themselves as
 * unauthenticated and unauthorized.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.ClusterConstraints;
import com.ixnovik.roadnetwork.profile.TerrainConstraints;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public final class SubmittedStructureInstanceFacts {
  private final String captureRootSha256;
  private final ClusterConstraints cluster;
  private final TerrainConstraints terrain;
  private final String sourceEvidenceRootSha256;
  private final String rootSha256;

  public SubmittedStructureInstanceFacts(
      String captureRootSha256,
      ClusterConstraints cluster,
      TerrainConstraints terrain,
      String sourceEvidenceRootSha256) {
    // Both roots are validated before any field is assigned, so a failed check leaves no partially
    // built object.
    if (!CanonicalSha256.isSha256(captureRootSha256)
        || !CanonicalSha256.isSha256(sourceEvidenceRootSha256)) {
      throw new IllegalArgumentException("INVALID_STRUCTURE_INSTANCE_FACT_ROOT");
    }
    this.captureRootSha256 = captureRootSha256;
    this.cluster = Objects.requireNonNull(cluster, "cluster");
    this.terrain = Objects.requireNonNull(terrain, "terrain");
    this.sourceEvidenceRootSha256 = sourceEvidenceRootSha256;
    // Only the listed values go into the root, in this order. Reordering them or adding a value
    // changes every root produced.
    this.rootSha256 = new CanonicalSha256("dtc-road-network:submitted-structure-instance-facts:v1")
        .put(captureRootSha256)
        .put(sourceEvidenceRootSha256)
        .put(cluster.memberCount())
        .put(cluster.radiusBlocks())
        .put(terrain.connectionDistance())
        .put(terrain.slopePerMille())
        .put(terrain.safeSurface())
        .put(terrain.protectedAreaConflict())
        .put(terrain.requiresLargeScaleGrading())
        .finish();
  }

  public String captureRootSha256() { return captureRootSha256; }
  public ClusterConstraints cluster() { return cluster; }
  public TerrainConstraints terrain() { return terrain; }
  public String sourceEvidenceRootSha256() { return sourceEvidenceRootSha256; }
  public String rootSha256() { return rootSha256; }
  /**
   * These five predicates return a constant false whatever was submitted.
   */
  public boolean terrainAuthenticated() { return false; }
  public boolean clusterAuthenticated() { return false; }
  public boolean protectionAuthenticated() { return false; }
  public boolean catalogPublicationAuthorized() { return false; }
  public boolean materializationAuthorized() { return false; }
}
