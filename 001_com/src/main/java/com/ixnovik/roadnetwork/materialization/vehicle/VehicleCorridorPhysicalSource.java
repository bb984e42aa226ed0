/*
 * Sealed contract met only by physical evidence and demand bindings, letting callers check plan
 * issuance, root hash and evaluation state, and look up binding roots.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.Optional;

sealed interface VehicleCorridorPhysicalSource
        permits VehicleCorridorPhysicalEvidence, VehicleCorridorPhysicalDemandBinding {
    boolean issuedFor(PhysicalStructurePlan plan);

    String rootSha256();

    boolean evaluated();

    /**
     * Looks up a binding root by dimension, x, y, z and evidence purpose.
     */
    Optional<String> bindingRootAt(String dimension, int x, int y, int z, PhysicalEvidencePurpose purpose);
}
