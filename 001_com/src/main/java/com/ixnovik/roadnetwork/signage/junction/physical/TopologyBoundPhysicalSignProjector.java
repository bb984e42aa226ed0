/*
 * Turns a TopologyBoundSignPlan into a TopologyBoundPhysicalSignProjection. project first checks
 * the sign count, the target count and the work (signs plus targets) against the limits, before
 * building anything. It then copies each logical target into a SignTarget and builds one
 * PlannedSign per logical sign. Each pair is wrapped in an entry, and a SignPlan is built over the
 * logical graph root. Last, it issues the projection with this class's proof. The one-argument
 * form uses default limits.
 */
package com.ixnovik.roadnetwork.signage.junction.physical;

import com.ixnovik.roadnetwork.signage.PlannedSign;
import com.ixnovik.roadnetwork.signage.SignPlan;
import com.ixnovik.roadnetwork.signage.SignTarget;
import com.ixnovik.roadnetwork.signage.junction.JunctionSignTarget;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundPlannedSign;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundSignPlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class TopologyBoundPhysicalSignProjector {
    /**
     * One shared proof instance. Its private constructor means only this class can create it.
     */
    private static final ProjectionIssueProof PROJECTION_ISSUE_PROOF =
            new ProjectionIssueProof();

    static final class ProjectionIssueProof
            implements TopologyBoundPhysicalSignProjection.IssueProof {
        private ProjectionIssueProof() {
        }
    }

    /**
     * Same as the two-argument form with TopologyBoundPhysicalSignProjectionLimits.defaults().
     */
    public TopologyBoundPhysicalSignProjection project(TopologyBoundSignPlan logicalPlan) {
        return project(
                logicalPlan,
                TopologyBoundPhysicalSignProjectionLimits.defaults()
        );
    }

    public TopologyBoundPhysicalSignProjection project(
            TopologyBoundSignPlan logicalPlan,
            TopologyBoundPhysicalSignProjectionLimits limits
    ) {
        Objects.requireNonNull(logicalPlan, "plan");
        Objects.requireNonNull(limits, "limits");
        // An empty plan is refused here. The projection constructor repeats these bounds.
        if (logicalPlan.signs().isEmpty()
                || logicalPlan.signs().size() > limits.maxSigns()) {
            throw new IllegalArgumentException(
                    "TOPOLOGY_BOUND_PHYSICAL_SIGN_PROJECTION_SIGN_LIMIT"
            );
        }
        if (logicalPlan.targetCount() > limits.maxTargets()) {
            throw new IllegalArgumentException(
                    "TOPOLOGY_BOUND_PHYSICAL_SIGN_PROJECTION_TARGET_LIMIT"
            );
        }
        // The long cast keeps the sum from overflowing int. For example, 10 signs with 30 targets
        // give 40 work units.
        long workUnits = (long) logicalPlan.signs().size() + logicalPlan.targetCount();
        if (workUnits > limits.maxWorkUnits()) {
            throw new IllegalArgumentException(
                    "TOPOLOGY_BOUND_PHYSICAL_SIGN_PROJECTION_WORK_LIMIT"
            );
        }
        List<PlannedSign> geometrySigns = new ArrayList<>(logicalPlan.signs().size());
        List<TopologyBoundPhysicalSignProjectionEntry> entries =
                new ArrayList<>(logicalPlan.signs().size());
        for (TopologyBoundPlannedSign logicalSign : logicalPlan.signs()) {
            // Targets keep their logical order, which the entry's index-by-index comparison needs.
            List<SignTarget> targets = new ArrayList<>(logicalSign.targets().size());
            for (JunctionSignTarget target : logicalSign.targets()) {
                targets.add(new SignTarget(
                        target.destinationNodeId(),
                        target.destinationDisplayName(),
                        target.biomeDisplayName(),
                        target.distanceBlocks(),
                        target.arrow(),
                        target.nextArcId(),
                        target.pathRootSha256()
                ));
            }
            PlannedSign geometrySign = PlannedSign.create(
                    logicalSign.siteId(),
                    logicalSign.dimension(),
                    logicalSign.junctionRoutingNodeId(),
                    logicalSign.approachArcId(),
                    logicalSign.effectiveRoadClass(),
                    logicalSign.mount(),
                    targets
            );
            geometrySigns.add(geometrySign);
            entries.add(new TopologyBoundPhysicalSignProjectionEntry(
                    logicalSign,
                    geometrySign
            ));
        }
        // Signs are added in logical plan order; the projection sorts its entries on its own.
        SignPlan geometryPlan = SignPlan.create(
                logicalPlan.graphRootSha256(),
                geometrySigns
        );
        // The logical plan's targetCount is passed as the receipt. The projection recounts targets
        // from the signs and throws if the two differ.
        return TopologyBoundPhysicalSignProjection.issue(
                PROJECTION_ISSUE_PROOF,
                logicalPlan.rootSha256(),
                logicalPlan.graphRootSha256(),
                limits,
                geometryPlan,
                logicalPlan.targetCount(),
                workUnits,
                entries
        );
    }
}
