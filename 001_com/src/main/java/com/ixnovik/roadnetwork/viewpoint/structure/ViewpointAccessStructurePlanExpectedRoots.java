/*
 * Holds the thirteen SHA-256 roots a stored plan sidecar is expected to have, each validated on
 * construction. capture reads them from a live plan: the sidecar root via
 * ViewpointAccessStructurePlanCodec, the plan root, the nine input roots, and the roots of the
 * plan's limits and receipt, so another plan or sidecar can be compared root for root.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Expected sidecar and source roots of a viewpoint access structure plan. */
public record ViewpointAccessStructurePlanExpectedRoots(
        String sidecarRootSha256,
        String planRootSha256,
        String viewpointSetRootSha256,
        String viewpointArtifactSha256,
        String accessSetRootSha256,
        String accessArtifactSha256,
        String accessTopologyRootSha256,
        String viewpointTopologyRootSha256,
        String referenceSetRootSha256,
        String graphRootSha256,
        String engineeringRootSha256,
        String structureLimitsRootSha256,
        String structureReceiptRootSha256
) {
    /**
     * Every component must pass CanonicalSha256.isSha256, so a null or malformed root fails here
     * with the field's name.
     */
    public ViewpointAccessStructurePlanExpectedRoots {
        require(sidecarRootSha256, "sidecarRootSha256");
        require(planRootSha256, "planRootSha256");
        require(viewpointSetRootSha256, "viewpointSetRootSha256");
        require(viewpointArtifactSha256, "viewpointArtifactSha256");
        require(accessSetRootSha256, "accessSetRootSha256");
        require(accessArtifactSha256, "accessArtifactSha256");
        require(accessTopologyRootSha256, "accessTopologyRootSha256");
        require(viewpointTopologyRootSha256, "viewpointTopologyRootSha256");
        require(referenceSetRootSha256, "referenceSetRootSha256");
        require(graphRootSha256, "graphRootSha256");
        require(engineeringRootSha256, "engineeringRootSha256");
        require(structureLimitsRootSha256, "structureLimitsRootSha256");
        require(structureReceiptRootSha256, "structureReceiptRootSha256");
    }

    /**
     * A null plan throws NullPointerException before the codec is called; argument order matches
     * the record components.
     */
    public static ViewpointAccessStructurePlanExpectedRoots capture(ViewpointAccessStructurePlan plan) {
        if (plan == null) {
            throw new NullPointerException("plan");
        }
        return new ViewpointAccessStructurePlanExpectedRoots(
                ViewpointAccessStructurePlanCodec.sidecarRootSha256(plan),
                plan.rootSha256(),
                plan.viewpointSetRootSha256(),
                plan.viewpointArtifactSha256(),
                plan.accessSetRootSha256(),
                plan.accessArtifactSha256(),
                plan.accessTopologyRootSha256(),
                plan.viewpointTopologyRootSha256(),
                plan.referenceSetRootSha256(),
                plan.graphRootSha256(),
                plan.engineeringRootSha256(),
                plan.limits().rootSha256(),
                plan.receipt().rootSha256()
        );
    }

    /**
     * Same check for all thirteen fields; only the error message differs.
     */
    private static void require(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
