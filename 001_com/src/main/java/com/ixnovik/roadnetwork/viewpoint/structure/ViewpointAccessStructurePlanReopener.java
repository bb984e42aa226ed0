/*
 * Re-verifies a decoded plan sidecar by compiling a fresh plan from freshly supplied viewpoint,
 * access, topology and reference inputs, using the sidecar's own structure limits. If the fresh
 * compile yields no plan, its result is returned as is. Otherwise the sidecar must match the fresh
 * plan, or a failure result with ARTIFACT_ROOT_MISMATCH is returned; on a match the fresh result
 * is returned.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.access.DecodedAccessPlanSet;
import com.ixnovik.roadnetwork.access.topology.VerifiedAccessTopology;
import com.ixnovik.roadnetwork.viewpoint.DecodedViewpointPlanSet;
import com.ixnovik.roadnetwork.viewpoint.VerifiedViewpointTopology;
import com.ixnovik.roadnetwork.viewpoint.ViewpointTopologyReference;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

/** Fresh recompilation and comparison for a decoded sidecar. */
public final class ViewpointAccessStructurePlanReopener {
    private final ViewpointAccessStructureCompiler compiler;

    /**
     * Default wiring with a newly built compiler.
     */
    public ViewpointAccessStructurePlanReopener() {
        this(new ViewpointAccessStructureCompiler());
    }

    /**
     * Package-private so code in this package can supply its own compiler instance.
     */
    ViewpointAccessStructurePlanReopener(ViewpointAccessStructureCompiler compiler) {
        this.compiler = Objects.requireNonNull(compiler, "compiler");
    }

    public ViewpointAccessStructureResult reopen(DecodedViewpointAccessStructurePlan sidecar,
                                                 DecodedViewpointPlanSet freshViewpoints,
                                                 DecodedAccessPlanSet freshAccesses,
                                                 VerifiedAccessTopology freshAccessTopology,
                                                 VerifiedViewpointTopology freshViewpointTopology,
                                                 Collection<ViewpointTopologyReference> freshReferences) {
        // The sidecar is checked first; the other arguments are checked in order as compile's
        // arguments are evaluated.
        Objects.requireNonNull(sidecar, "sidecar");
        ViewpointAccessStructureResult fresh = compiler.compile(
                Objects.requireNonNull(freshViewpoints, "freshViewpoints"),
                Objects.requireNonNull(freshAccesses, "freshAccesses"),
                Objects.requireNonNull(freshAccessTopology, "freshAccessTopology"),
                Objects.requireNonNull(freshViewpointTopology, "freshViewpointTopology"),
                Objects.requireNonNull(freshReferences, "freshReferences"),
                sidecar.structureLimits()
        );
        // A failed fresh compile is passed through with its own failure and receipt, and the
        // sidecar is never compared.
        if (fresh.plan().isEmpty()) {
            return fresh;
        }
        if (!sidecar.matches(fresh.plan().orElseThrow())) {
            // The mismatch result carries no plan but keeps the fresh compile's receipt.
            return new ViewpointAccessStructureResult(Optional.empty(),
                    ViewpointAccessStructureFailure.ARTIFACT_ROOT_MISMATCH,
                    "VIEWPOINT_STRUCTURE_SIDECAR_FRESH_COMPILATION_MISMATCH", fresh.receipt());
        }
        return fresh;
    }
}
