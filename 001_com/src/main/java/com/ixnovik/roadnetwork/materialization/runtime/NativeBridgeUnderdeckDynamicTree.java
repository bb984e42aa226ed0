/*
 * Decides whether DynamicTrees canopy or dry vegetation observed at a bridge cell may serve as a
 * replaceable source. For deck and abutment SUPPORT writes, the role-specific checks require the
 * cell's purposes to be exactly underdeck, write protection and write state, after which
 * exactDeckSource and exactBankSource resolve the observed state through
 * NativeEvidenceExactRuntimeStateResolver. isolatedUnwrittenCanopy separately recognises
 * replaceable canopy cells demanded only for underdeck evidence.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePurpose;

import java.util.List;
import java.util.Optional;

final class NativeBridgeUnderdeckDynamicTree {

    private NativeBridgeUnderdeckDynamicTree() {}

    /**
     * A deck support write whose cell is demanded only for underdeck, write protection and write
     * state evidence.
     */
    static boolean demandedOnlyForDeckWrite(
            PreparedBlockWrite write, List<PhysicalEvidencePurpose> purposes) {
        return demandedOnlyForBridgeSupport(write, purposes, MaterialRole.BRIDGE_DECK);
    }

    /**
     * An abutment support write whose cell is demanded only for underdeck, write protection and
     * write state evidence.
     */
    static boolean demandedOnlyForBankWrite(
            PreparedBlockWrite write, List<PhysicalEvidencePurpose> purposes) {
        return demandedOnlyForBridgeSupport(write, purposes, MaterialRole.BRIDGE_ABUTMENT);
    }

    /**
     * Size three plus three contains tests means exactly these three purposes, each once:
     * [BRIDGE_UNDERDECK, WRITE_PROTECTION, WRITE_STATE] passes, while adding BRIDGE_CLEARANCE
     * makes the size four and fails.
     */
    private static boolean demandedOnlyForBridgeSupport(
            PreparedBlockWrite write, List<PhysicalEvidencePurpose> purposes, MaterialRole role) {
        return write != null && purposes != null
                && write.phase() == WritePhase.SUPPORT
                && write.materialRole() == role
                && purposes.size() == 3
                && purposes.contains(PhysicalEvidencePurpose.BRIDGE_UNDERDECK)
                && purposes.contains(PhysicalEvidencePurpose.WRITE_PROTECTION)
                && purposes.contains(PhysicalEvidencePurpose.WRITE_STATE);
    }

    /**
     * Empty unless the write and purposes pass the deck test; the observation is only read after
     * that.
     */
    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactDeckSource(
            PreparedBlockWrite write, PhysicalEvidenceObservation observation,
            List<PhysicalEvidencePurpose> purposes) {
        return demandedOnlyForDeckWrite(write, purposes)
                ? exactNaturalSource(observation) : Optional.empty();
    }

    static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactBankSource(
            PreparedBlockWrite write, PhysicalEvidenceObservation observation,
            List<PhysicalEvidencePurpose> purposes) {
        return demandedOnlyForBankWrite(write, purposes)
                ? exactNaturalSource(observation) : Optional.empty();
    }

    /**
     * DynamicTrees leaves and branches go to the tree resolver; every other id goes to the
     * dry-vegetation resolver, which may also come back empty.
     */
    private static Optional<AuthorizedCurrentChunkPatchAdapter.ExactState> exactNaturalSource(
            PhysicalEvidenceObservation observation) {
        if (observation == null) return Optional.empty();
        String id = blockId(observation.exactState().blockState());
        if (id.startsWith("dynamictrees:")
                && (id.endsWith("_leaves") || id.endsWith("_branch"))) {
            return NativeEvidenceExactRuntimeStateResolver
                    .replaceableDynamicTreeCell(observation);
        }
        return NativeEvidenceExactRuntimeStateResolver
                .replaceableDryVegetation(observation);
    }

    /**
     * A replaceable DynamicTrees leaves or branch cell demanded only for underdeck evidence, with
     * completely known facts and no or partial collision.
     */
    static boolean isolatedUnwrittenCanopy(
            PhysicalEvidenceObservation observation, List<PhysicalEvidencePurpose> purposes) {
        // Purposes must equal the single-element underdeck list; any added purpose fails.
        if (observation == null || purposes == null
                || !purposes.equals(List.of(PhysicalEvidencePurpose.BRIDGE_UNDERDECK))) {
            return false;
        }
        var facts = observation.facts();
        String id = blockId(observation.exactState().blockState());
        // Facts must be completely known with no or partial collision before the id and resolver
        // are consulted.
        return facts.completelyKnown()
                && (facts.collision() == PhysicalEvidenceCellFacts.Collision.NONE
                || facts.collision() == PhysicalEvidenceCellFacts.Collision.PARTIAL)
                && id.startsWith("dynamictrees:")
                && (id.endsWith("_leaves") || id.endsWith("_branch"))
                && NativeEvidenceExactRuntimeStateResolver
                        .replaceableDynamicTreeCell(observation).isPresent();
    }

    /**
     * Returns the text before the first '[', or the whole string when there are no properties.
     */
    private static String blockId(String blockState) {
        int properties = blockState.indexOf('[');
        return properties < 0 ? blockState : blockState.substring(0, properties);
    }
}
