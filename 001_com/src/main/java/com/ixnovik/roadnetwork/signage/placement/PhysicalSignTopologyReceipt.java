/*
 * Summarizes one physical sign topology check as a fixed set of counts and two links to upstream
 * receipts, and folds them all into a single SHA-256 root. The compact constructor checks every
 * value when the record is built. Each binding must be the "NONE" sentinel or a string that
 * CanonicalSha256.isSha256 accepts, and every count must be non-negative. The Optional accessors
 * let callers tell an absent binding from a real digest without comparing strings.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Optional;

public record PhysicalSignTopologyReceipt(
        /**
         * Root of the route alignment receipt, or
         * {@link #NO_ROUTE_ALIGNMENT} when there is none.
         */
        String routeAlignmentBinding,
        String roadFunctionSignBinding,
        int physicalPlans,
        int submittedAuthorizations,
        int verifiedAuthorizations,
        int logicalSigns,
        int targetsVerified,
        int graphNodesIndexed,
        int graphEdgesIndexed,
        int engineeredRoutesIndexed,
        int routeSegmentsIndexed,
        int alignmentStationsAvailable,
        int alignmentStationsChecked,
        int alignmentSegmentMembershipsChecked,
        int alignmentChunkEntriesChecked,
        int junctionPlans,
        int junctionsIndexed,
        int junctionLegsIndexed,
        int junctionWritesIndexed,
        int chunkPlacementsChecked,
        int chunksBound,
        long geometryChecks
) {

    /**
     * Both sentinels hold the same text, "NONE", so one equals check would also match the other;
     * each binding is still tested against its own constant.
     */
    public static final String NO_ROUTE_ALIGNMENT = "NONE";
    public static final String NO_ROAD_FUNCTION_SIGN_BINDING = "NONE";

    public PhysicalSignTopologyReceipt {
        // The sentinel is tested first, so "NONE" passes without being parsed as a digest; any
        // other text must pass the SHA-256 format check or construction fails.
        if (!NO_ROUTE_ALIGNMENT.equals(routeAlignmentBinding)
                && !CanonicalSha256.isSha256(routeAlignmentBinding)) {
            throw new IllegalArgumentException("invalid route alignment receipt binding");
        }
        if (!NO_ROAD_FUNCTION_SIGN_BINDING.equals(roadFunctionSignBinding)
                && !CanonicalSha256.isSha256(roadFunctionSignBinding)) {
            throw new IllegalArgumentException("invalid road-function sign receipt binding");
        }
        // Apart from the non-negative checks, there is one cross-field rule: verified
        // authorizations may not exceed submitted ones. For example, 3 submitted with 4 verified
        // is rejected, while 3 with 3 passes.
        if (physicalPlans < 0
                || submittedAuthorizations < 0
                || verifiedAuthorizations < 0
                || verifiedAuthorizations > submittedAuthorizations
                || logicalSigns < 0
                || targetsVerified < 0
                || graphNodesIndexed < 0
                || graphEdgesIndexed < 0
                || engineeredRoutesIndexed < 0
                || routeSegmentsIndexed < 0
                || alignmentStationsAvailable < 0
                || alignmentStationsChecked < 0
                || alignmentSegmentMembershipsChecked < 0
                || alignmentChunkEntriesChecked < 0
                || junctionPlans < 0
                || junctionsIndexed < 0
                || junctionLegsIndexed < 0
                || junctionWritesIndexed < 0
                || chunkPlacementsChecked < 0
                || chunksBound < 0
                || geometryChecks < 0L) {
            throw new IllegalArgumentException("invalid physical sign topology receipt");
        }
    }

    /**
     * This returns empty only for the sentinel; any other value has already passed the
     * constructor's SHA-256 check.
     */
    public Optional<String> routeAlignmentRootSha256() {
        return NO_ROUTE_ALIGNMENT.equals(routeAlignmentBinding)
                ? Optional.empty()
                : Optional.of(routeAlignmentBinding);
    }

    public Optional<String> roadFunctionSignBindingRootSha256() {
        return NO_ROAD_FUNCTION_SIGN_BINDING.equals(roadFunctionSignBinding)
                ? Optional.empty()
                : Optional.of(roadFunctionSignBinding);
    }

    /**
     * The fields are hashed in declaration order after the versioned domain tag. Reordering them,
     * changing the tag or adding a field changes every root. Absent bindings are hashed as the
     * literal sentinel text, so they still take part in the root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:physical-sign-topology-receipt:v3")
                .put(routeAlignmentBinding)
                .put(roadFunctionSignBinding)
                .put(physicalPlans)
                .put(submittedAuthorizations)
                .put(verifiedAuthorizations)
                .put(logicalSigns)
                .put(targetsVerified)
                .put(graphNodesIndexed)
                .put(graphEdgesIndexed)
                .put(engineeredRoutesIndexed)
                .put(routeSegmentsIndexed)
                .put(alignmentStationsAvailable)
                .put(alignmentStationsChecked)
                .put(alignmentSegmentMembershipsChecked)
                .put(alignmentChunkEntriesChecked)
                .put(junctionPlans)
                .put(junctionsIndexed)
                .put(junctionLegsIndexed)
                .put(junctionWritesIndexed)
                .put(chunkPlacementsChecked)
                .put(chunksBound)
                .put(geometryChecks)
                .finish();
    }
}
