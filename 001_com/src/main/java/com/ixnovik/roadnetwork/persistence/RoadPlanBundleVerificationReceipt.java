/*
 * Counts the bytes, decodes, plans, junction and access items, archive slices, preflight work,
 * bindings, gateway and sign checks and routing steps of one bundle verification. The compact
 * constructor checks only signs and three preflight orderings; other counters are independent, so
 * nothing ties junctions to junctionWrites or accessPlans to accessCells. Unlike the reopen
 * receipt, the world, registry and chunk counters here only have to be non-negative, not zero.
 * totalBytes sums the eight per-artifact byte counters and leaves out the slice byte counters.
 */
package com.ixnovik.roadnetwork.persistence;

/**
 * The internal accounting for one bundle verification.  Every counter must be
 * non-negative.
 */
public record RoadPlanBundleVerificationReceipt(long engineeredGraphBytes,
                                                long engineeringArtifactBytes,
                                                long namePlanBytes,
                                                long signPlanBytes,
                                                long structureArtifactBytes,
                                                long junctionArtifactBytes,
                                                long accessArtifactBytes,
                                                long archiveBytes,
                                                int engineeredGraphDecodes,
                                                int engineeringArtifactDecodes,
                                                int namePlanDecodes,
                                                int signPlanDecodes,
                                                int structureArtifactDecodes,
                                                int junctionArtifactDecodes,
                                                int accessArtifactDecodes,
                                                int archiveOpens,
                                                int structureManifests,
                                                int junctionPlans,
                                                int junctions,
                                                int junctionWrites,
                                                int junctionChunks,
                                                int accessPlans,
                                                int accessCells,
                                                int accessRequestStations,
                                                int accessChunks,
                                                int artifactArchiveSliceDecodes,
                                                long artifactArchiveSliceBytes,
                                                long artifactWriteCoordinatesValidated,
                                                long crossArtifactProtectionChecks,
                                                int preflightIndexedChunks,
                                                int preflightSlicesRead,
                                                long preflightSliceBytesRead,
                                                int preflightSlicesDecoded,
                                                long preflightWritesValidated,
                                                long preflightStructureBindingsValidated,
                                                long preflightMaterialBindingsValidated,
                                                long preflightOwnershipChecks,
                                                int gatewayPublications,
                                                int gatewayEndpointsValidated,
                                                int nameEntriesIndexed,
                                                int signTargetsValidated,
                                                int routedSigns,
                                                long routingVisitedNodes,
                                                long routingEdgesExamined,
                                                long routingPathEdgesValidated,
                                                int worldAccesses,
                                                int registryLookups,
                                                int chunkTickets) {

    // Every failed check, a negative value or a broken ordering alike, throws the same
    // NEGATIVE_BUNDLE_VERIFICATION_RECEIPT code, so the message does not say which field was at
    // fault.
    public RoadPlanBundleVerificationReceipt {
        // Besides signs, this requires slices decoded ≤ slices read ≤ indexed chunks, and material
        // bindings ≤ writes validated. For example, 10 indexed chunks with 8 slices read and 8
        // decoded passes, while 9 decoded out of 8 read throws.
        if (engineeredGraphBytes < 0L || engineeringArtifactBytes < 0L || namePlanBytes < 0L
                || signPlanBytes < 0L || structureArtifactBytes < 0L
                || junctionArtifactBytes < 0L || accessArtifactBytes < 0L || archiveBytes < 0L
                || engineeredGraphDecodes < 0 || engineeringArtifactDecodes < 0
                || namePlanDecodes < 0 || signPlanDecodes < 0
                || structureArtifactDecodes < 0 || junctionArtifactDecodes < 0
                || accessArtifactDecodes < 0 || archiveOpens < 0 || structureManifests < 0
                || gatewayPublications < 0
                || junctionPlans < 0 || junctions < 0 || junctionWrites < 0
                || junctionChunks < 0 || accessPlans < 0 || accessCells < 0
                || accessRequestStations < 0 || accessChunks < 0
                || artifactArchiveSliceDecodes < 0 || artifactArchiveSliceBytes < 0L
                || artifactWriteCoordinatesValidated < 0L
                || crossArtifactProtectionChecks < 0L
                || preflightIndexedChunks < 0 || preflightSlicesRead < 0
                || preflightSliceBytesRead < 0L || preflightSlicesDecoded < 0
                || preflightWritesValidated < 0L
                || preflightStructureBindingsValidated < 0L
                || preflightMaterialBindingsValidated < 0L || preflightOwnershipChecks < 0L
                || preflightSlicesRead > preflightIndexedChunks
                || preflightSlicesDecoded > preflightSlicesRead
                || preflightMaterialBindingsValidated > preflightWritesValidated
                || gatewayEndpointsValidated < 0 || nameEntriesIndexed < 0
                || signTargetsValidated < 0 || routedSigns < 0
                || routingVisitedNodes < 0L || routingEdgesExamined < 0L
                || routingPathEdgesValidated < 0L || worldAccesses < 0
                || registryLookups < 0 || chunkTickets < 0) {
            throw new IllegalArgumentException("NEGATIVE_BUNDLE_VERIFICATION_RECEIPT");
        }
    }

    // Adds the graph, engineering, name plan, sign plan, structure, junction, access and archive
    // byte counts with Math.addExact. An overflow past Long.MAX_VALUE at any partial sum throws
    // ArithmeticException instead of wrapping to a negative total. Example: 100 + 40 + 0 + 0 + 60
    // + 0 + 0 + 300 gives 500. artifactArchiveSliceBytes and preflightSliceBytesRead are not
    // counted.
    public long totalBytes() {
        return Math.addExact(Math.addExact(Math.addExact(Math.addExact(Math.addExact(
                Math.addExact(Math.addExact(engineeredGraphBytes, engineeringArtifactBytes),
                        namePlanBytes), signPlanBytes), structureArtifactBytes),
                junctionArtifactBytes), accessArtifactBytes), archiveBytes);
    }
}
