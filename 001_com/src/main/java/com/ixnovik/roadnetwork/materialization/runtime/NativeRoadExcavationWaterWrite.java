/*
 * Admits an excavation write to air over still water when the write and the observation share a
 * cell, reusing the subgrade water check for the evidence and fluid rules.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.Optional;

final class NativeRoadExcavationWaterWrite {

    private NativeRoadExcavationWaterWrite() {
    }

    /**
     * Only phase, role and coordinates are checked here; the evidence and water facts are
     * validated by NativeRoadSubgradeWaterWrite.exactSource, which also returns empty on null
     * evidence.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactSource(
            final PreparedBlockWrite write, final PhysicalEvidenceObservation observation,
            final Collection<PhysicalEvidencePurpose> evidence) {
        if (write == null || observation == null
                || write.phase() != WritePhase.EXCAVATE
                || write.materialRole() != MaterialRole.EXCAVATED_AIR
                || write.x() != observation.x()
                || write.y() != observation.y()
                || write.z() != observation.z()) {
            return Optional.empty();
        }
        return NativeRoadSubgradeWaterWrite.exactSource(observation, evidence);
    }
}
