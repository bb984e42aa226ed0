/*
 * Lists the artifacts a native-evidence commit binds: the manifest itself and one entry for each
 * listed sidecar artifact. Each constant carries a persistent name and a hard byte cap. Sidecar
 * entries copy both values from their NativeEvidenceBundleArtifact role, so the two enums stay in
 * step.
 */
package com.ixnovik.roadnetwork.persistence;

import java.util.Objects;
import java.util.Optional;

/** Artifacts bound by a native-evidence commit: the manifest plus each sidecar artifact. */
public enum NativeEvidenceCommitArtifact {
  /**
   * The manifest has its own name and a 65536-byte cap, and it is the only constant without a
   * sidecar role.
   */
  MANIFEST("manifest", 64L * 1024L, null),
  ROUTE_SURFACE_BUNDLE(NativeEvidenceBundleArtifact.ROUTE_SURFACE_BUNDLE),
  PHYSICAL_STRUCTURE_PLAN_INDEX(NativeEvidenceBundleArtifact.PHYSICAL_STRUCTURE_PLAN_INDEX),
  VEHICLE_CORRIDOR_SET_INDEX(NativeEvidenceBundleArtifact.VEHICLE_CORRIDOR_SET_INDEX),
  VEHICLE_TURN_PROFILE_SET(NativeEvidenceBundleArtifact.VEHICLE_TURN_PROFILE_SET),
  VEHICLE_DRIVEABILITY_SET(NativeEvidenceBundleArtifact.VEHICLE_DRIVEABILITY_SET),
  COMPLETE_NATIVE_EVIDENCE_DEMAND(NativeEvidenceBundleArtifact.COMPLETE_NATIVE_EVIDENCE_DEMAND);

  private final String persistentName;
  private final long hardMaximumBytes;
  private final NativeEvidenceBundleArtifact sidecarRole;
  /**
   * Stores the values as given, so a null sidecar role is allowed here.
   */
  NativeEvidenceCommitArtifact(String persistentName, long hardMaximumBytes,
      NativeEvidenceBundleArtifact sidecarRole) {
    this.persistentName = persistentName;
    this.hardMaximumBytes = hardMaximumBytes;
    this.sidecarRole = sidecarRole;
  }
  /**
   * Takes the name and byte cap from the sidecar role, so changing a bundle artifact's limits
   * changes this enum too. A null role fails at once.
   */
  NativeEvidenceCommitArtifact(NativeEvidenceBundleArtifact sidecarRole) {
    this(Objects.requireNonNull(sidecarRole, "sidecarRole").persistentName(),
        sidecarRole.hardMaximumBytes(), sidecarRole);
  }
  public String persistentName() { return persistentName; }
  public long hardMaximumBytes() { return hardMaximumBytes; }
  /**
   * Empty only for MANIFEST.
   */
  public Optional<NativeEvidenceBundleArtifact> sidecarRole() {
    return Optional.ofNullable(sidecarRole);
  }
}
