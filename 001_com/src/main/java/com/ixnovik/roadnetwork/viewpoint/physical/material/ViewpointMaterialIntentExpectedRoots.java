/*
 * Holds the expected roots that tie a material-intent plan to the live shape plan and its decoded
 * sidecar. The canonical constructor rejects any component that CanonicalSha256.isSha256 does not
 * accept. capture reads the roots only after confirming that the plan was issued for the live
 * shape and that the sidecar matches it. The sidecar root is computed by
 * ViewpointMaterialIntentPlanCodec from all three inputs.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.DecodedViewpointPhysicalShapePlan;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapePlan;

import java.util.Objects;

/** Expected roots captured from a material-intent plan and its shape sources. */
public record ViewpointMaterialIntentExpectedRoots(
        String sidecarRootSha256,
        String planRootSha256,
        String shapePlanRootSha256,
        String shapeSidecarRootSha256,
        String shapeArtifactSha256,
        String materialMergePolicyRootSha256,
        String materialLimitsRootSha256,
        String materialReceiptRootSha256) {

    public ViewpointMaterialIntentExpectedRoots {
        require(sidecarRootSha256, "sidecarRootSha256");
        require(planRootSha256, "planRootSha256");
        require(shapePlanRootSha256, "shapePlanRootSha256");
        require(shapeSidecarRootSha256, "shapeSidecarRootSha256");
        require(shapeArtifactSha256, "shapeArtifactSha256");
        require(materialMergePolicyRootSha256, "materialMergePolicyRootSha256");
        require(materialLimitsRootSha256, "materialLimitsRootSha256");
        require(materialReceiptRootSha256, "materialReceiptRootSha256");
    }

    /**
     * Both consistency checks run before any root is read, so roots from mismatched sources are
     * never combined. A mismatch throws IllegalArgumentException with a fixed code.
     */
    public static ViewpointMaterialIntentExpectedRoots capture(
            ViewpointMaterialIntentPlan plan,
            ViewpointPhysicalShapePlan liveShape,
            DecodedViewpointPhysicalShapePlan shapeSidecar) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(liveShape, "liveShape");
        Objects.requireNonNull(shapeSidecar, "shapeSidecar");
        if (!plan.issuedFor(liveShape) || !shapeSidecar.matches(liveShape)) {
            throw new IllegalArgumentException(
                    "VIEWPOINT_MATERIAL_EXPECTED_ROOT_SOURCE_MISMATCH");
        }
        return new ViewpointMaterialIntentExpectedRoots(
                ViewpointMaterialIntentPlanCodec.sidecarRootSha256(
                        plan, liveShape, shapeSidecar),
                plan.rootSha256(), plan.shapePlanRootSha256(),
                shapeSidecar.sidecarRootSha256(), shapeSidecar.artifactSha256(),
                plan.materialMergePolicyRootSha256(),
                plan.limits().rootSha256(), plan.receipt().rootSha256());
    }

    /**
     * Null or malformed values both end as IllegalArgumentException naming the field, assuming
     * isSha256 returns false for null.
     */
    private static void require(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
