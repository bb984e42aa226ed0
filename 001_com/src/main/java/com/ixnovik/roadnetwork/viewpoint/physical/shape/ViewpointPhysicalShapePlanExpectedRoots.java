/*
 * Holds twelve expected SHA-256 roots that identify a shape plan together with its physical,
 * structure and access sources. The compact constructor rejects any value that
 * CanonicalSha256.isSha256 does not accept, and capture() reads each root from a built plan, its
 * physical intent plan and the decoded structure sidecar.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentPlan;
import com.ixnovik.roadnetwork.viewpoint.structure.DecodedViewpointAccessStructurePlan;

import java.util.Objects;

/** Immutable set of expected SHA-256 roots for a shape-plan artifact. */
public record ViewpointPhysicalShapePlanExpectedRoots(String sidecarRootSha256,
		String planRootSha256, String physicalPlanRootSha256, String physicalLimitsRootSha256,
		String physicalReceiptRootSha256, String structurePlanRootSha256,
		String structureSidecarRootSha256, String structureArtifactSha256,
		String accessSetRootSha256, String accessArtifactSha256, String shapeLimitsRootSha256,
		String shapeReceiptRootSha256) {
	public ViewpointPhysicalShapePlanExpectedRoots {
		// Checked in component order, so the first invalid field is the one reported.
		require(sidecarRootSha256, "sidecarRootSha256");
		require(planRootSha256, "planRootSha256");
		require(physicalPlanRootSha256, "physicalPlanRootSha256");
		require(physicalLimitsRootSha256, "physicalLimitsRootSha256");
		require(physicalReceiptRootSha256, "physicalReceiptRootSha256");
		require(structurePlanRootSha256, "structurePlanRootSha256");
		require(structureSidecarRootSha256, "structureSidecarRootSha256");
		require(structureArtifactSha256, "structureArtifactSha256");
		require(accessSetRootSha256, "accessSetRootSha256");
		require(accessArtifactSha256, "accessArtifactSha256");
		require(shapeLimitsRootSha256, "shapeLimitsRootSha256");
		require(shapeReceiptRootSha256, "shapeReceiptRootSha256");
	}

	/**
	 * ViewpointPhysicalShapePlanCodec computes the sidecar root from all three inputs. The access,
	 * shape limits and shape receipt roots come from the plan, the physical plan, limits and
	 * receipt roots come from the physical plan, and the structure roots come from the sidecar.
	 */
	public static ViewpointPhysicalShapePlanExpectedRoots capture(
			ViewpointPhysicalShapePlan plan, ViewpointPhysicalIntentPlan physical,
			DecodedViewpointAccessStructurePlan structureSidecar) {
		Objects.requireNonNull(plan, "plan");
		Objects.requireNonNull(physical, "physical");
		Objects.requireNonNull(structureSidecar, "structureSidecar");
		return new ViewpointPhysicalShapePlanExpectedRoots(
				ViewpointPhysicalShapePlanCodec.sidecarRootSha256(plan, physical, structureSidecar),
				plan.rootSha256(), physical.rootSha256(), physical.limits().rootSha256(),
				physical.receipt().rootSha256(), structureSidecar.planRootSha256(),
				structureSidecar.sidecarRootSha256(), structureSidecar.artifactSha256(),
				plan.accessSetRootSha256(), plan.accessArtifactSha256(),
				plan.limits().rootSha256(), plan.receipt().rootSha256());
	}

	/**
	 * Shared check applied to every component; the exception message names the failing field.
	 */
	private static void require(String value, String name) {
		if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("invalid " + name);
	}
}
