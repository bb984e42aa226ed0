/*
 * Represents a planning outcome as one of exactly two records, each rejecting null components at
 * construction, so a switch over Accepted and Rejected is exhaustive.
 */
package com.ixnovik.roadnetwork.structure;

import java.util.Objects;

/** Outcome of {@link StructureManifestPlanner#plan}: an accepted manifest or a rejection. */
public sealed interface StructurePlanResult {
  record Accepted(StructureManifest manifest) implements StructurePlanResult {
    public Accepted {
      Objects.requireNonNull(manifest, "manifest");
    }
  }

  record Rejected(StructurePlanFailure reason, String detail) implements StructurePlanResult {
    public Rejected {
      Objects.requireNonNull(reason, "reason");
      Objects.requireNonNull(detail, "detail");
    }
  }
}
