/*
 * Re-checks a decoded shape sidecar against freshly supplied physical, structure and access
 * inputs, then recompiles and compares the result. reopen first tests hashes, limits, receipt
 * counts and required work units; any difference returns a mismatch built from the fresh inputs
 * with zeroed compile counts. Next, the sidecar's source structure must match the fresh structure.
 * Only then does the compiler run, using the sidecar's shape limits, and any plan it produces must
 * be issued for the same inputs and match the sidecar.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.access.DecodedAccessPlanSet;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentPlan;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructurePlan;

import java.util.Objects;
import java.util.Optional;

public final class ViewpointPhysicalShapePlanReopener {
    /**
     * Used by every reopen call; the package-private constructor lets another compiler be
     * supplied, and it rejects null.
     */
    private final ViewpointPhysicalShapeCompiler compiler;

    public ViewpointPhysicalShapePlanReopener() {
        this(new ViewpointPhysicalShapeCompiler());
    }

    ViewpointPhysicalShapePlanReopener(ViewpointPhysicalShapeCompiler compiler) {
        this.compiler = Objects.requireNonNull(compiler, "compiler");
    }

    public ViewpointPhysicalShapeResult reopen(
            DecodedViewpointPhysicalShapePlan sidecar,
            ViewpointPhysicalIntentPlan freshPhysical,
            ViewpointAccessStructurePlan freshStructure,
            DecodedAccessPlanSet freshAccesses
    ) {
        Objects.requireNonNull(sidecar, "sidecar");
        Objects.requireNonNull(freshPhysical, "freshPhysical");
        Objects.requireNonNull(freshStructure, "freshStructure");
        Objects.requireNonNull(freshAccesses, "freshAccesses");
        // Computed from the fresh inputs before any comparison, so the sidecar's reserved and used
        // work units can both be tested against the same value; each must equal it exactly.
        long requiredWork = ViewpointPhysicalShapeCompiler.requiredWorkUnits(
                freshPhysical,
                freshStructure,
                freshAccesses
        );
        // These equality tests run before compilation, so mismatched inputs never reach the
        // compiler. They cover the structure root, that the physical plan was issued for this
        // structure, the physical root, limits and receipt, the access set and artifact hashes,
        // and the access plan and cell counts.
        if (!sidecar.structurePlanRootSha256().equals(freshStructure.rootSha256())
                || !freshPhysical.issuedFor(freshStructure)
                || !sidecar.physicalPlanRootSha256().equals(freshPhysical.rootSha256())
                || !sidecar.physicalLimits().equals(freshPhysical.limits())
                || !sidecar.physicalReceipt().equals(freshPhysical.receipt())
                || !sidecar.accessSetRootSha256().equals(freshAccesses.setRootSha256())
                || !sidecar.accessArtifactSha256().equals(freshAccesses.artifactSha256())
                || sidecar.shapeReceipt().accessPlans() != freshAccesses.planCount()
                || sidecar.shapeReceipt().accessCells() != freshAccesses.totalCellCount()
                || sidecar.shapeReceipt().reservedWorkUnits() != requiredWork
                || sidecar.shapeReceipt().workUnits() != requiredWork) {
            return mismatch(
                    inputReceipt(sidecar, freshPhysical, freshStructure, freshAccesses),
                    "VIEWPOINT_SHAPE_FRESH_INPUT_MISMATCH"
            );
        }
        // Has its own detail code, so a structural divergence can be told apart from a hash or
        // count divergence.
        if (!sidecar.sourceStructureSidecar().matches(freshStructure)) {
            return mismatch(
                    inputReceipt(sidecar, freshPhysical, freshStructure, freshAccesses),
                    "VIEWPOINT_SHAPE_FRESH_STRUCTURE_MISMATCH"
            );
        }
        // Uses the sidecar's shape limits rather than fresh limits, so the recompiled plan is
        // bounded the same way as the stored one.
        ViewpointPhysicalShapeResult result = compiler.compile(
                freshPhysical,
                freshStructure,
                freshAccesses,
                sidecar.shapeLimits()
        );
        // A compiler failure already carries its own failure kind, detail and receipt, so it is
        // passed through unchanged rather than relabelled as a sidecar mismatch.
        if (result.plan().isEmpty()) {
            return result;
        }
        ViewpointPhysicalShapePlan plan = result.plan().orElseThrow();
        // Unlike the two earlier mismatch paths, this one keeps the receipt from the fresh
        // compilation instead of building one with inputReceipt.
        if (!plan.issuedFor(freshPhysical, freshStructure, freshAccesses)
                || !sidecar.matches(plan)) {
            return mismatch(
                    result.receipt(),
                    "VIEWPOINT_SHAPE_SIDECAR_FRESH_COMPILATION_MISMATCH"
            );
        }
        return result;
    }

    /**
     * Fills only the counts known from the inputs (intents, source claims, claims, transition
     * resolutions, chunks, access plans and cells) and zeros every compile-derived count, because
     * no compilation has run. It also records the sidecar's shape limits root.
     */
    private static ViewpointPhysicalShapeReceipt inputReceipt(
            DecodedViewpointPhysicalShapePlan sidecar,
            ViewpointPhysicalIntentPlan physical,
            ViewpointAccessStructurePlan structure,
            DecodedAccessPlanSet accesses
    ) {
        return new ViewpointPhysicalShapeReceipt(
                physical.intentCount(),
                structure.sourceClaimCount(),
                structure.claimCount(),
                structure.receipt().transitionResolutions(),
                physical.chunkCount(),
                accesses.planCount(),
                accesses.totalCellCount(),
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0L,
                0L,
                sidecar.shapeLimits().rootSha256()
        );
    }

    /**
     * All three mismatch paths share this failure kind and differ only in detail and receipt; the
     * empty plan satisfies the result's rule that a non-NONE failure carries no plan.
     */
    private static ViewpointPhysicalShapeResult mismatch(
            ViewpointPhysicalShapeReceipt receipt,
            String detail
    ) {
        return new ViewpointPhysicalShapeResult(
                Optional.empty(),
                ViewpointPhysicalShapeFailure.SIDECAR_FRESH_COMPILATION_MISMATCH,
                detail,
                receipt
        );
    }
}
