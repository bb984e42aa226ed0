/*
 * Records the counts, anchor totals, work tally, outcome and ten input SHA-256 roots of one
 * overpass clearance run, and can hash them all into a single receipt digest. The compact
 * constructor enforces arithmetic links between the counts for every outcome. Only when the
 * outcome is NONE does it also require that every submitted plan, junction and write occurrence
 * was examined and every examined overpass bound.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public record OverpassClearanceReceipt(
        long routeRevision,
        int plansSubmitted,
        int plansExamined,
        int junctionsSubmitted,
        int junctionsExamined,
        int overpassesExamined,
        int overpassesBound,
        int writeOccurrencesSubmitted,
        int writeOccurrencesExamined,
        int physicalPlanChunksSubmitted,
        int physicalPlanClaimsSubmitted,
        int affectedPhysicalChunksExamined,
        int affectedPhysicalClaimsExamined,
        int outputChunksPrepared,
        int cellsPrepared,
        int deckAnchors,
        int walkwayAnchors,
        int railBaseAnchors,
        long workUnits,
        OverpassClearanceFailure outcome,
        String junctionSetRootSha256,
        String junctionArtifactSha256,
        String verifiedTopologyRootSha256,
        String graphRootSha256,
        String engineeringRootSha256,
        String alignmentRootSha256,
        String physicalPlanRootSha256,
        String physicalChunkIndexRootSha256,
        String physicalManifestSetRootSha256,
        String limitsRootSha256
) {
    public static final int FORMAT_VERSION = 1;

    public OverpassClearanceReceipt {
        Objects.requireNonNull(outcome, "outcome");
        requireRoot(junctionSetRootSha256, "junctionSetRootSha256");
        requireRoot(junctionArtifactSha256, "junctionArtifactSha256");
        requireRoot(verifiedTopologyRootSha256, "verifiedTopologyRootSha256");
        requireRoot(graphRootSha256, "graphRootSha256");
        requireRoot(engineeringRootSha256, "engineeringRootSha256");
        requireRoot(alignmentRootSha256, "alignmentRootSha256");
        requireRoot(physicalPlanRootSha256, "physicalPlanRootSha256");
        requireRoot(physicalChunkIndexRootSha256, "physicalChunkIndexRootSha256");
        requireRoot(physicalManifestSetRootSha256, "physicalManifestSetRootSha256");
        requireRoot(limitsRootSha256, "limitsRootSha256");
        // Widened to long with addExact so the sum cannot wrap. It must equal cellsPrepared: for
        // example, 3 deck + 2 walkway + 1 rail-base anchors require exactly 6 cells.
        long anchorTotal = Math.addExact(Math.addExact((long) deckAnchors, (long) walkwayAnchors), railBaseAnchors);
        // The same six terms as HARD_MAX_WORK_UNITS in the limits, and workUnits must match this
        // exactly: for example, 1 plan, 2 junctions, 4 writes, 1 chunk, 10 claims and 6 cells give
        // 24.
        long workTotal = Math.addExact(Math.addExact(Math.addExact((long) plansExamined,
                        (long) junctionsExamined), Math.addExact(writeOccurrencesExamined,
                        affectedPhysicalChunksExamined)), Math.addExact(
                affectedPhysicalClaimsExamined, cellsPrepared));
        // Only required on success: nothing left unexamined, at least one overpass, all overpasses
        // bound, at least one cell per overpass and at least one output chunk. Failed outcomes may
        // stop part way.
        boolean outcomeConsistent = plansExamined == plansSubmitted
                && junctionsExamined == junctionsSubmitted && overpassesExamined > 0
                && overpassesBound == overpassesExamined
                && writeOccurrencesExamined == writeOccurrencesSubmitted
                && cellsPrepared >= overpassesExamined && outputChunksPrepared > 0;
        // Holds for every outcome: each examined count lies between 0 and its submitted count, and
        // overpasses come from examined junctions. Bound overpasses never exceed examined ones,
        // and output chunks never outnumber cells.
        if (routeRevision < 1 || !partial(plansSubmitted, plansExamined)
                || !partial(junctionsSubmitted, junctionsExamined)
                || overpassesExamined < 0 || overpassesExamined > junctionsExamined
                || !partial(overpassesExamined, overpassesBound)
                || !partial(writeOccurrencesSubmitted, writeOccurrencesExamined)
                || physicalPlanChunksSubmitted < 0 || physicalPlanClaimsSubmitted < 0
                || affectedPhysicalChunksExamined < 0 || affectedPhysicalClaimsExamined < 0
                || affectedPhysicalClaimsExamined > physicalPlanClaimsSubmitted
                || outputChunksPrepared < 0 || cellsPrepared < 0
                || deckAnchors < 0 || walkwayAnchors < 0 || railBaseAnchors < 0
                || anchorTotal != cellsPrepared
                || outputChunksPrepared > cellsPrepared
                || workUnits != workTotal) {
            throw new IllegalArgumentException("invalid overpass clearance receipt");
        }
        if (outcome == OverpassClearanceFailure.NONE && !outcomeConsistent) {
            throw new IllegalArgumentException("invalid overpass clearance receipt");
        }
    }

    /**
     * The leading 1L and FORMAT_VERSION tag the layout. The outcome enters by enum name, so
     * renaming a constant changes the digest, as does reordering any put.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:overpass-clearance-receipt:v1")
                .put(1L).put((long) FORMAT_VERSION).put(routeRevision)
                .put(plansSubmitted).put(plansExamined)
                .put(junctionsSubmitted).put(junctionsExamined)
                .put(overpassesExamined).put(overpassesBound)
                .put(writeOccurrencesSubmitted).put(writeOccurrencesExamined)
                .put(physicalPlanChunksSubmitted).put(physicalPlanClaimsSubmitted)
                .put(affectedPhysicalChunksExamined).put(affectedPhysicalClaimsExamined)
                .put(outputChunksPrepared).put(cellsPrepared)
                .put(deckAnchors).put(walkwayAnchors).put(railBaseAnchors)
                .put(workUnits).put(outcome.name())
                .put(junctionSetRootSha256).put(junctionArtifactSha256)
                .put(verifiedTopologyRootSha256).put(graphRootSha256)
                .put(engineeringRootSha256).put(alignmentRootSha256)
                .put(physicalPlanRootSha256).put(physicalChunkIndexRootSha256)
                .put(physicalManifestSetRootSha256).put(limitsRootSha256).finish();
    }

    /**
     * True when both values are non-negative and part is at most total. Mind the argument order:
     * partial(overpassesExamined, overpassesBound) limits the bound count by the examined count.
     */
    private static boolean partial(int total, int part) {
        return total >= 0 && part >= 0 && part <= total;
    }

    /**
     * A root rejected by CanonicalSha256.isSha256 fails here, with the field name in the message.
     */
    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
