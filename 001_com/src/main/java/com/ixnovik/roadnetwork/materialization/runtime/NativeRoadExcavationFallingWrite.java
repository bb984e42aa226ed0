/*
 * Admits an excavation write to air over a natural falling block only when the write and the
 * observation address the same cell and the evidence is exactly state plus protection. The terrain
 * check itself is delegated to NativeRoadSubgradeFallingWrite.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Collection;
import java.util.Optional;

final class NativeRoadExcavationFallingWrite {

    private NativeRoadExcavationFallingWrite() {
    }

    /**
     * Returns empty on any mismatch, such as another phase, another material role or a different
     * coordinate. A size of two together with both memberships means no other purpose is present.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactSource(
            final PreparedBlockWrite write,
            final PhysicalEvidenceObservation observation,
            final Collection<PhysicalEvidencePurpose> evidence) {
        if (write == null
                || observation == null
                || write.phase() != WritePhase.EXCAVATE
                || write.materialRole() != MaterialRole.EXCAVATED_AIR
                || write.x() != observation.x()
                || write.y() != observation.y()
                || write.z() != observation.z()
                || evidence == null
                || evidence.size() != 2
                || !evidence.contains(PhysicalEvidencePurpose.WRITE_STATE)
                || !evidence.contains(PhysicalEvidencePurpose.WRITE_PROTECTION)) {
            return Optional.empty();
        }
        // Calls the terrain check directly, since the evidence was already validated here.
        return NativeRoadSubgradeFallingWrite.exactDryNaturalTerrain(observation);
    }
}
