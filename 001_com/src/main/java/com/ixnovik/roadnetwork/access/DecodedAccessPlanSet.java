/*
 * Bundles the stair and ramp plans of one decoded artifact with a declared total cell count and
 * two SHA-256 roots. It accepts them only when the summed plan cells equal that total and both
 * roots are well-formed.
 */
package com.ixnovik.roadnetwork.access;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/** Immutable access-plan set with a verified total cell count and SHA-256 set and artifact roots. */
public final class DecodedAccessPlanSet {
  private final List<StairPlanner.Plan> stairPlans;
  private final List<RampPlanner.Plan> rampPlans;
  private final int totalCellCount;
  private final String setRootSha256;
  private final String artifactSha256;

  DecodedAccessPlanSet(List<StairPlanner.Plan> stairPlans, List<RampPlanner.Plan> rampPlans, int totalCellCount, String setRootSha256, String artifactSha256) {
    // List.copyOf takes immutable snapshots and throws on null elements, so later edits to the
    // caller's lists cannot alter the set.
    this.stairPlans = List.copyOf(Objects.requireNonNull(stairPlans, "stairPlans"));
    this.rampPlans = List.copyOf(Objects.requireNonNull(rampPlans, "rampPlans"));
    int cells = 0;
    // addExact throws on int overflow instead of wrapping. For example, stair plans of 3 and 5
    // cells plus a ramp plan of 4 need totalCellCount 12, and two empty lists need 0.
    for (StairPlanner.Plan plan : this.stairPlans) cells = Math.addExact(cells, plan.cells().size());
    for (RampPlanner.Plan plan : this.rampPlans) cells = Math.addExact(cells, plan.cells().size());
    if (cells != totalCellCount) throw new IllegalArgumentException("ACCESS_TOTAL_CELL_COUNT_MISMATCH");
    if (!CanonicalSha256.isSha256(setRootSha256) || !CanonicalSha256.isSha256(artifactSha256)) {
      throw new IllegalArgumentException("INVALID_ACCESS_ARTIFACT_ROOT");
    }
    this.totalCellCount = totalCellCount;
    this.setRootSha256 = setRootSha256;
    this.artifactSha256 = artifactSha256;
  }

  public List<StairPlanner.Plan> stairPlans() { return stairPlans; }
  public List<RampPlanner.Plan> rampPlans() { return rampPlans; }
  public int planCount() { return stairPlans.size() + rampPlans.size(); }
  public int totalCellCount() { return totalCellCount; }
  public String setRootSha256() { return setRootSha256; }
  public String artifactSha256() { return artifactSha256; }
}
