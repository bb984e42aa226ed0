/*
 * Records the counts and roots produced by compiling a physical structure plan, and checks that
 * they are consistent before the record exists. The compact constructor pins budget version 1 and
 * geometry version 2, bounds every count and enforces examined ≤ submitted and structures ≤
 * bindings examined. It requires each root to be a SHA-256 string and recomputes the receipt root
 * from the other fields, rejecting a mismatch. create computes that root first and then calls the
 * constructor, so its result passes the root check, but the count checks still apply.
 * calculateRoot is the one digest shared by both paths.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Compilation receipt for a physical structure plan. */
public record PhysicalStructureReceipt(
        int budgetVersion,
        int geometryVersion,
        long routeRevision,
        int routesSubmitted,
        int manifestsSubmitted,
        int bindingsSubmitted,
        int routesExamined,
        int manifestsExamined,
        int bindingsExamined,
        int structuresCompiled,
        int bridgesCompiled,
        int tunnelsCompiled,
        int stationsCompiled,
        int pierGroupsCompiled,
        int portalRingsCompiled,
        int lightsCompiled,
        long writeAttempts,
        int uniqueWrites,
        int chunksCompiled,
        PhysicalStructureFailure outcome,
        String engineeringRootSha256,
        String geometryBindingRootSha256,
        String manifestSetRootSha256,
        String routeSurfaceRootSha256,
        String geometryPolicyRootSha256,
        String limitsRootSha256,
        String receiptRootSha256) {
    /** Compiled structures that are neither bridges nor tunnels. */
    public int constructionEndsCompiled() {
        // Never negative, because the constructor requires bridges plus tunnels ≤ structures, and
        // at most 32 by the same checks; 10 structures with 4 bridges and 3 tunnels give 3.
        return structuresCompiled - bridgesCompiled - tunnelsCompiled;
    }

    /**
     * Every component is validated here, so a receipt whose counts or roots disagree with
     * receiptRootSha256 cannot be constructed.
     */
    public PhysicalStructureReceipt {
        // The cast to long keeps bridgesCompiled + tunnelsCompiled from wrapping when both are
        // near Integer.MAX_VALUE. The uniqueWrites cap of 67108864 and the chunksCompiled cap of
        // 262144 equal the claim and chunk caps in PhysicalStructurePlanIndexData.
        if (budgetVersion != 1
                || geometryVersion != 2
                || routeRevision < 1L
                || routesSubmitted < 0
                || manifestsSubmitted < 0
                || bindingsSubmitted < 0
                || routesExamined < 0
                || routesExamined > routesSubmitted
                || manifestsExamined < 0
                || manifestsExamined > manifestsSubmitted
                || bindingsExamined < 0
                || bindingsExamined > bindingsSubmitted
                || structuresCompiled < 0
                || structuresCompiled > bindingsExamined
                || bridgesCompiled < 0
                || tunnelsCompiled < 0
                || (long) bridgesCompiled + tunnelsCompiled > structuresCompiled
                || (long) (structuresCompiled - bridgesCompiled) - tunnelsCompiled > 32L
                || stationsCompiled < 0
                || pierGroupsCompiled < 0
                || portalRingsCompiled < 0
                || lightsCompiled < 0
                || writeAttempts < 0L
                || uniqueWrites < 0
                || chunksCompiled < 0
                || routesSubmitted
                        > 262145
                || manifestsSubmitted
                        > 16385
                || bindingsSubmitted
                        > 16385
                || stationsCompiled
                        > 2097152
                || writeAttempts
                        > 268435456L
                || uniqueWrites > 67108864
                || chunksCompiled > 262144) {
            throw new IllegalArgumentException(
                    "invalid physical structure receipt counts");
        }
        // Checked before the root recomputation, which calls outcome.name().
        Objects.requireNonNull(outcome, "outcome");
        // Covers all seven roots, including receiptRootSha256 itself.
        for (final String root : new String[]{engineeringRootSha256,
                geometryBindingRootSha256, manifestSetRootSha256,
                routeSurfaceRootSha256, geometryPolicyRootSha256,
                limitsRootSha256, receiptRootSha256}) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException(
                        "invalid physical structure receipt root");
            }
        }
        // budgetVersion and geometryVersion are not passed in; calculateRoot hashes the constants
        // 1 and 2, which matches only because the check above pins both versions.
        if (!calculateRoot(routeRevision, routesSubmitted, manifestsSubmitted,
                bindingsSubmitted, routesExamined, manifestsExamined,
                bindingsExamined, structuresCompiled, bridgesCompiled,
                tunnelsCompiled, stationsCompiled, pierGroupsCompiled,
                portalRingsCompiled, lightsCompiled, writeAttempts,
                uniqueWrites, chunksCompiled, outcome, engineeringRootSha256,
                geometryBindingRootSha256, manifestSetRootSha256,
                routeSurfaceRootSha256, geometryPolicyRootSha256,
                limitsRootSha256).equals(receiptRootSha256)) {
            throw new IllegalArgumentException(
                    "physical structure receipt root mismatch");
        }
    }

    /**
     * Computes the receipt root from the given values and fixes the versions at 1 and 2.
     * Out-of-range counts, a null outcome or a malformed root still make the constructor throw.
     */
    static PhysicalStructureReceipt create(
            long routeRevision,
            int routesSubmitted,
            int manifestsSubmitted,
            int bindingsSubmitted,
            int routesExamined,
            int manifestsExamined,
            int bindingsExamined,
            int structuresCompiled,
            int bridgesCompiled,
            int tunnelsCompiled,
            int stationsCompiled,
            int pierGroupsCompiled,
            int portalRingsCompiled,
            int lightsCompiled,
            long writeAttempts,
            int uniqueWrites,
            int chunksCompiled,
            PhysicalStructureFailure outcome,
            String engineeringRootSha256,
            String geometryBindingRootSha256,
            String manifestSetRootSha256,
            String routeSurfaceRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256) {
        final String root = calculateRoot(routeRevision, routesSubmitted,
                manifestsSubmitted, bindingsSubmitted, routesExamined,
                manifestsExamined, bindingsExamined, structuresCompiled,
                bridgesCompiled, tunnelsCompiled, stationsCompiled,
                pierGroupsCompiled, portalRingsCompiled, lightsCompiled,
                writeAttempts, uniqueWrites, chunksCompiled, outcome,
                engineeringRootSha256, geometryBindingRootSha256,
                manifestSetRootSha256, routeSurfaceRootSha256,
                geometryPolicyRootSha256, limitsRootSha256);
        return new PhysicalStructureReceipt(1, 2,
                routeRevision, routesSubmitted, manifestsSubmitted,
                bindingsSubmitted, routesExamined, manifestsExamined,
                bindingsExamined, structuresCompiled, bridgesCompiled,
                tunnelsCompiled, stationsCompiled, pierGroupsCompiled,
                portalRingsCompiled, lightsCompiled, writeAttempts,
                uniqueWrites, chunksCompiled, outcome, engineeringRootSha256,
                geometryBindingRootSha256, manifestSetRootSha256,
                routeSurfaceRootSha256, geometryPolicyRootSha256,
                limitsRootSha256, root);
    }

    /**
     * Hashes a domain tag, the constants 1 and 2, then every count in component order, the outcome
     * by enum name and the six roots. Renaming an outcome constant or reordering these calls
     * changes every receipt root, and therefore the plan and index roots built on it.
     */
    private static String calculateRoot(long routeRevision,
                                        int routesSubmitted,
                                        int manifestsSubmitted,
                                        int bindingsSubmitted,
                                        int routesExamined,
                                        int manifestsExamined,
                                        int bindingsExamined,
                                        int structuresCompiled,
                                        int bridgesCompiled,
                                        int tunnelsCompiled,
                                        int stationsCompiled,
                                        int pierGroupsCompiled,
                                        int portalRingsCompiled,
                                        int lightsCompiled,
                                        long writeAttempts,
                                        int uniqueWrites,
                                        int chunksCompiled,
                                        PhysicalStructureFailure outcome,
                                        String engineeringRootSha256,
                                        String geometryBindingRootSha256,
                                        String manifestSetRootSha256,
                                        String routeSurfaceRootSha256,
                                        String geometryPolicyRootSha256,
                                        String limitsRootSha256) {
        return new CanonicalSha256(
                "dtc-road-network:physical-structure-receipt:v2")
                .put(1L).put(2L)
                .put(routeRevision).put(routesSubmitted)
                .put(manifestsSubmitted).put(bindingsSubmitted)
                .put(routesExamined).put(manifestsExamined)
                .put(bindingsExamined).put(structuresCompiled).put(bridgesCompiled)
                .put(tunnelsCompiled).put(stationsCompiled).put(pierGroupsCompiled)
                .put(portalRingsCompiled).put(lightsCompiled).put(writeAttempts)
                .put(uniqueWrites).put(chunksCompiled).put(outcome.name())
                .put(engineeringRootSha256)
                .put(geometryBindingRootSha256)
                .put(manifestSetRootSha256)
                .put(routeSurfaceRootSha256)
                .put(geometryPolicyRootSha256)
                .put(limitsRootSha256)
                .finish();
    }
}
