/*
 * Decides whether a prepared surface write may take its exact source state from an observation.
 * exactSource rejects writes outside the road-surface roles and shapes, coordinates that differ
 * from the observation's, and any purpose set other than the state-plus-protection pair. A write
 * that passes all of these gets the subgrade helper's result for the observation, unchanged. The
 * two role predicates differ only in that trail surface and gateway paving are accepted as full
 * blocks but not as bottom slabs.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.Optional;

final class NativeRoadSurfaceFallingWrite {

    private NativeRoadSurfaceFallingWrite() {
    }

    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactSource(PreparedBlockWrite write,
                                                                               PhysicalEvidenceObservation exactObservation,
                                                                               Collection<PhysicalEvidencePurpose> purposes) {
        // Every guard yields an empty result rather than throwing. Purposes must have exactly two
        // entries and include both WRITE_STATE and WRITE_PROTECTION, so a list holding WRITE_STATE
        // twice has size 2 but still fails. Example: a TRAIL_SURFACE bottom slab passes
        // roadSurfaceRole but fails slabSurfaceRole and is rejected.
        if (write == null
                || exactObservation == null
                || write.phase() != WritePhase.SURFACE
                || (write.materialVariant() != MaterialVariant.FULL_BLOCK
                && write.materialVariant() != MaterialVariant.BOTTOM_SLAB)
                || !roadSurfaceRole(write.materialRole())
                || (write.materialVariant() == MaterialVariant.BOTTOM_SLAB
                && !slabSurfaceRole(write.materialRole()))
                || write.x() != exactObservation.x()
                || write.y() != exactObservation.y()
                || write.z() != exactObservation.z()
                || purposes == null || purposes.size() != 2
                || !purposes.contains(PhysicalEvidencePurpose.WRITE_STATE)
                || !purposes.contains(PhysicalEvidencePurpose.WRITE_PROTECTION)) {
            return Optional.empty();
        }
        // The decision passes to the observation itself only once the write's role, shape and
        // position are accepted.
        return NativeRoadSubgradeFallingWrite.exactDryNaturalTerrain(exactObservation);
    }

    private static boolean roadSurfaceRole(MaterialRole role) {
        return role == MaterialRole.ROAD_SURFACE
                || role == MaterialRole.TRAIL_SURFACE
                || role == MaterialRole.ROAD_MARKING
                || role == MaterialRole.GATEWAY_PAVING
                || role == MaterialRole.ROAD_FOOTPATH
                || role == MaterialRole.ROAD_FOOTPATH_CRACKED
                || role == MaterialRole.ROAD_FOOTPATH_PATCHED;
    }

    private static boolean slabSurfaceRole(MaterialRole role) {
        return role == MaterialRole.ROAD_SURFACE
                || role == MaterialRole.ROAD_MARKING
                || role == MaterialRole.ROAD_FOOTPATH
                || role == MaterialRole.ROAD_FOOTPATH_CRACKED
                || role == MaterialRole.ROAD_FOOTPATH_PATCHED;
    }
}
