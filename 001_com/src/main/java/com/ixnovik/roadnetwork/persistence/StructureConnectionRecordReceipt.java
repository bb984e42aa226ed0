/*
 * Seals the counts and hash roots of one structure connection record pass under a receipt root
 * computed over all of them. The factories go through createInternal, which fixes the budget
 * version at 1, computes the root with calculateRoot and passes everything to the canonical
 * constructor. That constructor checks the count rules again, recomputes the root and rejects any
 * receipt whose stored root differs. A receipt without a resolved catalog root is hashed with the
 * v1 layout, and a receipt with one uses the v2 layout, which adds coverage, the reload revision
 * and the snapshot pair root.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/** Bounded fact receipt whose root binds every count and root it carries. */
public record StructureConnectionRecordReceipt(
        int budgetVersion, StructureConnectionRecordFailure outcome,
        int submittedDispositions, int coverageEntriesIndexed, int examinedDispositions, int connectedRecords,
        int skippedRecords, long workUnits, String limitsRootSha256,
        String catalogRootSha256, Optional<String> resolvedCatalogRootSha256, long resourceReloadRevision,
        Optional<String> resourceSnapshotPairRootSha256, String reachabilityRootSha256,
        String recordSetRootSha256, String receiptRootSha256) {
    /** Constructor for unpaired receipts; it cannot claim resource coverage. */
    public StructureConnectionRecordReceipt(
            int budgetVersion, StructureConnectionRecordFailure outcome,
            int submittedDispositions, int examinedDispositions, int connectedRecords, int skippedRecords,
            long workUnits, String limitsRootSha256, String catalogRootSha256,
            String reachabilityRootSha256, String recordSetRootSha256, String receiptRootSha256) {
        // Fills coverage with 0, both optionals with empty and the revision with 0, so the
        // canonical constructor checks the supplied receipt root against the v1 layout.
        this(budgetVersion, outcome, submittedDispositions, 0, examinedDispositions, connectedRecords, skippedRecords,
                workUnits, limitsRootSha256, catalogRootSha256, Optional.empty(), 0L, Optional.empty(),
                reachabilityRootSha256, recordSetRootSha256, receiptRootSha256);
    }

    /**
     * Every construction path ends here, so the count rules and the root check below hold for any
     * receipt that exists.
     */
    public StructureConnectionRecordReceipt {
        Objects.requireNonNull(outcome, "outcome");
        // Each optional must be non-null and, when present, must hold a valid SHA-256 root; the
        // checked value is reassigned to the component.
        resolvedCatalogRootSha256 = requireOptionalRoot(resolvedCatalogRootSha256, "resolvedCatalogRootSha256");
        resourceSnapshotPairRootSha256 = requireOptionalRoot(resourceSnapshotPairRootSha256,
                "resourceSnapshotPairRootSha256");
        boolean pairCatalog = resolvedCatalogRootSha256.isPresent();
        boolean pairReload = resourceSnapshotPairRootSha256.isPresent();
        // Coverage and examined counts may not exceed submitted, and connected plus skipped may
        // not exceed examined. A positive reload revision goes with a present snapshot pair root,
        // and zero goes with an absent one. Without a resolved catalog root there can be no pair
        // root and coverage must be 0. Work units must equal coverage plus examined, summed as
        // long: 10 covered and 10 examined require exactly 20.
        if (budgetVersion != 1 || submittedDispositions < 0 || coverageEntriesIndexed < 0 || coverageEntriesIndexed > submittedDispositions
                || examinedDispositions < 0 || examinedDispositions > submittedDispositions || connectedRecords < 0
                || skippedRecords < 0 || connectedRecords + skippedRecords > examinedDispositions
                || resourceReloadRevision < 0L || pairReload != resourceReloadRevision > 0L
                || (!pairCatalog && (pairReload || coverageEntriesIndexed != 0))
                || workUnits != (long) coverageEntriesIndexed + examinedDispositions) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_CONNECTION_RECEIPT_COUNTS");
        }
        // A NONE outcome requires a finished pass: everything submitted was examined and ended as
        // connected or skipped, and a paired receipt also needs its snapshot pair root and full
        // coverage. Other outcomes may stop partway.
        if (outcome == StructureConnectionRecordFailure.NONE && (examinedDispositions != submittedDispositions
                || connectedRecords + skippedRecords != submittedDispositions
                || (pairCatalog && (!pairReload || coverageEntriesIndexed != submittedDispositions)))) {
            throw new IllegalArgumentException("INCOMPLETE_STRUCTURE_CONNECTION_RECORD_SET");
        }
        requireRoot(limitsRootSha256);
        requireRoot(catalogRootSha256);
        requireRoot(reachabilityRootSha256);
        requireRoot(recordSetRootSha256);
        requireRoot(receiptRootSha256);
        // Recomputes the root from the checked fields, so changing any count or root without
        // recomputing gives a mismatch.
        if (!calculateRoot(budgetVersion, outcome, submittedDispositions, coverageEntriesIndexed, examinedDispositions, connectedRecords,
                skippedRecords, workUnits, limitsRootSha256, catalogRootSha256,
                resolvedCatalogRootSha256, resourceReloadRevision, resourceSnapshotPairRootSha256, reachabilityRootSha256,
                recordSetRootSha256).equals(receiptRootSha256)) {
            throw new IllegalArgumentException("STRUCTURE_CONNECTION_RECEIPT_ROOT_MISMATCH");
        }
    }

    /**
     * Unpaired factory: the receipt is hashed with the v1 layout and carries no coverage or
     * resource reload data.
     */
    static StructureConnectionRecordReceipt create(
            StructureConnectionRecordFailure outcome, int submittedDispositions, int examinedDispositions,
            int connectedRecords, int skippedRecords, long workUnits, String limitsRootSha256,
            String catalogRootSha256, String reachabilityRootSha256,
            String recordSetRootSha256) {
        return createInternal(outcome, submittedDispositions, 0, examinedDispositions, connectedRecords,
                skippedRecords, workUnits, limitsRootSha256, catalogRootSha256, Optional.empty(), 0L, Optional.empty(),
                reachabilityRootSha256, recordSetRootSha256);
    }

    /**
     * The resolved catalog root must be non-null and selects the v2 layout. The snapshot pair root
     * may still be empty, but then the revision must be 0 and the outcome cannot be NONE.
     */
    static StructureConnectionRecordReceipt createPaired(
            StructureConnectionRecordFailure outcome, int submittedDispositions,
            int coverageEntriesIndexed, int examinedDispositions, int connectedRecords, int skippedRecords, long workUnits,
            String limitsRootSha256, String catalogRootSha256, String resolvedCatalogRootSha256,
            long resourceReloadRevision, Optional<String> resourceSnapshotPairRootSha256,
            String reachabilityRootSha256, String recordSetRootSha256) {
        return createInternal(outcome, submittedDispositions, coverageEntriesIndexed, examinedDispositions,
                connectedRecords, skippedRecords, workUnits, limitsRootSha256, catalogRootSha256,
                Optional.of(Objects.requireNonNull(resolvedCatalogRootSha256, "resolvedCatalogRootSha256")),
                resourceReloadRevision, resourceSnapshotPairRootSha256, reachabilityRootSha256, recordSetRootSha256);
    }

    private static StructureConnectionRecordReceipt createInternal(
            StructureConnectionRecordFailure outcome, int submittedDispositions, int coverageEntriesIndexed,
            int examinedDispositions, int connectedRecords, int skippedRecords, long workUnits,
            String limitsRootSha256, String catalogRootSha256, Optional<String> resolvedCatalogRootSha256,
            long resourceReloadRevision, Optional<String> resourceSnapshotPairRootSha256,
            String reachabilityRootSha256, String recordSetRootSha256) {
        // The constructor accepts 1 and no other budget version.
        int budget = 1;
        String root = calculateRoot(budget, outcome, submittedDispositions, coverageEntriesIndexed, examinedDispositions,
                connectedRecords, skippedRecords, workUnits, limitsRootSha256, catalogRootSha256, resolvedCatalogRootSha256,
                resourceReloadRevision, resourceSnapshotPairRootSha256, reachabilityRootSha256, recordSetRootSha256);
        return new StructureConnectionRecordReceipt(budget, outcome, submittedDispositions, coverageEntriesIndexed,
                examinedDispositions, connectedRecords, skippedRecords, workUnits, limitsRootSha256,
                catalogRootSha256, resolvedCatalogRootSha256, resourceReloadRevision, resourceSnapshotPairRootSha256,
                reachabilityRootSha256, recordSetRootSha256, root);
    }

    /**
     * The fields are fed in a fixed order under distinct domain strings. A receipt hashed with the
     * v1 layout and one hashed with the v2 layout therefore do not share a root.
     */
    private static String calculateRoot(int budget, StructureConnectionRecordFailure outcome, int submittedDispositions,
            int coverageEntriesIndexed, int examinedDispositions, int connectedRecords, int skippedRecords,
            long workUnits, String limitsRoot, String catalogRoot, Optional<String> resolvedCatalogRoot,
            long resourceReloadRevision, Optional<String> resourceSnapshotPairRoot, String reachabilityRoot, String recordSetRoot) {
        // v1 leaves out coverage, the resolved root, the revision and the pair root; the
        // constructor forces these to 0 or empty for unpaired receipts.
        if (resolvedCatalogRoot.isEmpty()) {
            return new CanonicalSha256("dtc-road-network:structure-connection-record-receipt:v1")
                    .put(budget).put(outcome.name()).put(submittedDispositions).put(examinedDispositions).put(connectedRecords)
                    .put(skippedRecords).put(workUnits).put(limitsRoot).put(catalogRoot).put(reachabilityRoot)
                    .put(recordSetRoot).finish();
        }
        // An absent snapshot pair root is hashed as the literal "<unpaired>", so the v2 layout
        // always has the same number of fields.
        return new CanonicalSha256("dtc-road-network:structure-connection-record-receipt:v2")
                .put(budget).put(outcome.name()).put(submittedDispositions).put(coverageEntriesIndexed).put(examinedDispositions)
                .put(connectedRecords).put(skippedRecords).put(workUnits).put(limitsRoot).put(catalogRoot)
                .put(resolvedCatalogRoot.orElseThrow()).put(resourceReloadRevision)
                .put(resourceSnapshotPairRoot.orElse("<unpaired>")).put(reachabilityRoot).put(recordSetRoot).finish();
    }

    /**
     * Rejects a null Optional and validates the content only when present, returning the same
     * Optional.
     */
    private static Optional<String> requireOptionalRoot(Optional<String> root, String field) {
        Optional<String> value = Objects.requireNonNull(root, field);
        value.ifPresent((Consumer<String>) StructureConnectionRecordReceipt::requireRoot);
        return value;
    }

    /**
     * All root fields share this single error code, so the message does not say which root failed.
     */
    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_CONNECTION_ROOT");
        }
    }
}
