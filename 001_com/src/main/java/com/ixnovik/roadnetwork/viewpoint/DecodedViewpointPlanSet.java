package com.ixnovik.roadnetwork.viewpoint;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/**
 * Revalidated exact plan set.
 *
 * <p>
 * The aggregate totals are derived from the plans and then checked against the
 * declared values, so a self-consistent but contradictory artifact is rejected
 * before callers see it.
 */
public final class DecodedViewpointPlanSet {
    private final List<ViewpointPlanner.Plan> plans;
    private final int totalCandidateCount;
    private final int totalPlatformCellCount;
    private final int totalPlatformChunkCount;
    private final int totalSelectionCount;
    private final int totalRejectionCount;
    private final String setRootSha256;
    private final String artifactSha256;

    /**
     * @param plans                   decoded plans
     * @param totalCandidateCount     declared and recomputed candidate total
     * @param totalPlatformCellCount  declared and recomputed platform cell total
     * @param totalPlatformChunkCount declared and recomputed platform chunk total
     * @param totalSelectionCount     declared and recomputed selection total
     * @param totalRejectionCount     declared and recomputed rejection total
     * @param setRootSha256           canonical plan-set root
     * @param artifactSha256          exact artifact digest
     */
    DecodedViewpointPlanSet(List<ViewpointPlanner.Plan> plans, int totalCandidateCount, int totalPlatformCellCount,
            int totalPlatformChunkCount, int totalSelectionCount, int totalRejectionCount, String setRootSha256,
            String artifactSha256) {
        // The totals and the root are computed over this immutable copy, which is also what is
        // stored, so later changes to the caller's list cannot affect either.
        this.plans = List.copyOf(Objects.requireNonNull(plans, "plans"));
        int candidates = 0;
        int cells = 0;
        int chunks = 0;
        int selections = 0;
        int rejections = 0;
        for (ViewpointPlanner.Plan plan : this.plans) {
            Objects.requireNonNull(plan, "plan");
            // addExact throws on int overflow instead of wrapping, so an oversized artifact cannot
            // wrap around to match a declared total.
            candidates = Math.addExact(candidates, plan.candidates().size());
            selections = Math.addExact(selections, plan.selections().size());
            rejections = Math.addExact(rejections, plan.rejections().size());
            for (ViewpointPlanner.Candidate candidate : plan.candidates()) {
                // Cell and chunk totals run over every candidate's platform across all plans; for
                // example, candidates with 12 and 20 cells give 32.
                cells = Math.addExact(cells, candidate.platformAuthorization().geometryCellCount());
                chunks = Math.addExact(chunks, candidate.platformAuthorization().chunks().size());
            }
        }
        // All five declared totals must equal the recomputed ones, and a single mismatch rejects
        // the set.
        if (candidates != totalCandidateCount
                || cells != totalPlatformCellCount
                || chunks != totalPlatformChunkCount
                || selections != totalSelectionCount
                || rejections != totalRejectionCount) {
            throw new IllegalArgumentException("VIEWPOINT_DECLARED_TOTAL_MISMATCH");
        }
        // The artifact digest is only checked for format. The set root must equal the root
        // recomputed from the plans.
        if (!CanonicalSha256.isSha256(setRootSha256)
                || !CanonicalSha256.isSha256(artifactSha256)
                || !setRootSha256.equals(ViewpointPlanSetCodec.setRootSha256(this.plans))) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_ARTIFACT_ROOT");
        }
        // Declared values are stored only after both checks pass, so every getter equals a value
        // derived from the plans.
        this.totalCandidateCount = totalCandidateCount;
        this.totalPlatformCellCount = totalPlatformCellCount;
        this.totalPlatformChunkCount = totalPlatformChunkCount;
        this.totalSelectionCount = totalSelectionCount;
        this.totalRejectionCount = totalRejectionCount;
        this.setRootSha256 = setRootSha256;
        this.artifactSha256 = artifactSha256;
    }

    public List<ViewpointPlanner.Plan> plans() {
        return plans;
    }

    public int planCount() {
        return plans.size();
    }

    public int totalCandidateCount() {
        return totalCandidateCount;
    }

    public int totalPlatformCellCount() {
        return totalPlatformCellCount;
    }

    public int totalPlatformChunkCount() {
        return totalPlatformChunkCount;
    }

    public int totalSelectionCount() {
        return totalSelectionCount;
    }

    public int totalRejectionCount() {
        return totalRejectionCount;
    }

    public String setRootSha256() {
        return setRootSha256;
    }

    public String artifactSha256() {
        return artifactSha256;
    }

}
