/*
 * Turns a verified structure target catalog and a verified network reachability result into a
 * verified set of connection records, or into a refusal with a failure code, a detail string and a
 * receipt. One public entry point takes the submitted catalog and refuses reachability bound to a
 * resolved catalog or a resource snapshot pair. The other takes a resolved catalog and first
 * checks that it and the reachability agree on roots, reload revision and snapshot pair. Both then
 * share compileCatalog, which checks budgets and world scope, matches each disposition against the
 * reachability's targeted and skipped ids, and issues the records. A MutableReceipt collects
 * counters and work units along the way and is frozen into the returned receipt on success and on
 * every refusal.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.connectivity.VerifiedNetworkReachability;
import com.ixnovik.roadnetwork.foreign.catalog.StructureTargetDisposition;
import com.ixnovik.roadnetwork.foreign.catalog.StructureTargetOutcome;
import com.ixnovik.roadnetwork.foreign.catalog.VerifiedSubmittedStructureTargetCatalog;
import com.ixnovik.roadnetwork.foreign.resolution.VerifiedResolvedStructureTargetCatalog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Compiles structure dispositions into one durable, world-bound, budgeted connection record set. */
public final class StructureConnectionRecordCompiler {

    /**
     * Uses the hard ceilings from StructureConnectionRecordLimits.hardLimits, which are 4096
     * records and 8192 work units.
     */
    public StructureConnectionRecordCompilation compile(
            VerifiedSubmittedStructureTargetCatalog catalog,
            VerifiedNetworkReachability reachability) {
        return compile(catalog, reachability, StructureConnectionRecordLimits.hardLimits());
    }

    public StructureConnectionRecordCompilation compile(
            VerifiedSubmittedStructureTargetCatalog catalog,
            VerifiedNetworkReachability reachability,
            StructureConnectionRecordLimits limits) {
        Objects.requireNonNull(catalog, "catalog");
        Objects.requireNonNull(reachability, "reachability");
        Objects.requireNonNull(limits, "limits");
        // The receipt is built before any check, so even the first refusal returns counters and
        // roots for this catalog and reachability.
        MutableReceipt receipt = MutableReceipt.legacy(
                catalog.dispositions().size(), limits, catalog, reachability);
        // Reachability that carries a resolved-catalog binding, a snapshot pair binding or a
        // non-zero reload revision must go through the resolved overload. This path accepts only
        // reachability with none of these.
        if (reachability.resolvedStructureCatalogBound()
                || reachability.resourceSnapshotPairBound()
                || reachability.resourceReloadRevision() != 0L) {
            return reject(StructureConnectionRecordFailure.RESOLVED_STRUCTURE_CATALOG_REQUIRED,
                    reachability.rootSha256(), List.of(), receipt);
        }
        return compileCatalog(catalog, reachability, limits, receipt);
    }

    public StructureConnectionRecordCompilation compile(
            VerifiedResolvedStructureTargetCatalog resolvedCatalog,
            VerifiedNetworkReachability reachability) {
        return compile(resolvedCatalog, reachability,
                StructureConnectionRecordLimits.hardLimits());
    }

    public StructureConnectionRecordCompilation compile(
            VerifiedResolvedStructureTargetCatalog resolvedCatalog,
            VerifiedNetworkReachability reachability,
            StructureConnectionRecordLimits limits) {
        Objects.requireNonNull(resolvedCatalog, "resolvedCatalog");
        Objects.requireNonNull(reachability, "reachability");
        Objects.requireNonNull(limits, "limits");
        // The resolved catalog wraps the submitted catalog. Records are compiled from the wrapped
        // dispositions, while the resolved root, reload revision and pair root go into the
        // receipt.
        VerifiedSubmittedStructureTargetCatalog catalog = resolvedCatalog.catalog();
        MutableReceipt receipt = MutableReceipt.resolved(
                catalog.dispositions().size(), limits, catalog, resolvedCatalog, reachability);
        Optional<String> pairRoot =
                resolvedCatalog.receipt().resourceSnapshotPairRootSha256();
        // The resolved catalog must be bound to a resource snapshot pair, with a positive reload
        // revision and a present pair root. A revision of zero or below is refused here.
        if (!resolvedCatalog.resourceSnapshotPairBound()
                || resolvedCatalog.resourceReloadRevision() <= 0L
                || pairRoot.isEmpty()) {
            return reject(StructureConnectionRecordFailure.RESOURCE_SNAPSHOT_PAIR_REQUIRED,
                    resolvedCatalog.rootSha256(), List.of(), receipt);
        }
        // An empty Optional from the reachability is refused the same way as a different root.
        if (reachability.resolvedStructureTargetCatalogRootSha256()
                .filter(resolvedCatalog.rootSha256()::equals).isEmpty()) {
            return reject(StructureConnectionRecordFailure.RESOLVED_STRUCTURE_CATALOG_NOT_BOUND,
                    resolvedCatalog.rootSha256(), List.of(), receipt);
        }
        // On this path a catalog root mismatch is reported with the delegated code. compileCatalog
        // later repeats the same comparison.
        if (reachability.structureTargetCatalogRootSha256()
                .filter(catalog.rootSha256()::equals).isEmpty()) {
            return reject(StructureConnectionRecordFailure.DELEGATED_STRUCTURE_CATALOG_MISMATCH,
                    catalog.rootSha256(), List.of(), receipt);
        }
        // pairRoot is known to be present here, so Optional.equals compares the two root strings.
        // A reachability with an empty pair root fails this check.
        if (reachability.resourceReloadRevision() != resolvedCatalog.resourceReloadRevision()
                || !reachability.resourceSnapshotPairRootSha256().equals(pairRoot)) {
            return reject(StructureConnectionRecordFailure.RESOURCE_SNAPSHOT_PAIR_MISMATCH,
                    pairRoot.orElseThrow(), List.of(), receipt);
        }
        return compileCatalog(catalog, reachability, limits, receipt);
    }

    /**
     * Checks run in a fixed order and the first failure wins. For example, a catalog over the
     * record budget is refused before any binding or world-scope check.
     */
    private StructureConnectionRecordCompilation compileCatalog(
            VerifiedSubmittedStructureTargetCatalog catalog,
            VerifiedNetworkReachability reachability,
            StructureConnectionRecordLimits limits,
            MutableReceipt receipt) {
        // submitted is the disposition count, so with maxRecords 0 any non-empty catalog is
        // refused.
        if (receipt.submitted > limits.maxRecords()) {
            return reject(StructureConnectionRecordFailure.RECORD_BUDGET_EXCEEDED,
                    "structure dispositions exceed record bound", List.of(), receipt);
        }
        if (reachability.structureTargetCatalogRootSha256().filter(catalog.rootSha256()::equals).isEmpty()) {
            return reject(StructureConnectionRecordFailure.STRUCTURE_CATALOG_NOT_BOUND,
                    catalog.rootSha256(), List.of(), receipt);
        }
        if (reachability.worldSeed() != catalog.worldScope().worldSeed()
            || !reachability.worldIdentityRootSha256().equals(catalog.worldScope().worldIdentityRootSha256())) {
            return reject(StructureConnectionRecordFailure.WORLD_SCOPE_MISMATCH,
                    catalog.worldScope().rootSha256(), List.of(), receipt);
        }

        // Only the resolved path charges for indexing the reachability's id lists, at one unit per
        // listed id, before any disposition is charged.
        if (receipt.resolvedCatalogRootSha256.isPresent()) {
            // The sizes are summed as a long so that two large list sizes cannot overflow int
            // before chargeCoverage checks the range.
            long coverageEntries = (long) reachability.targetedStructureSourceIds().size()
                    + reachability.skippedStructureSourceIds().size();
            if (!receipt.chargeCoverage(coverageEntries)) {
                return reject(StructureConnectionRecordFailure.WORK_BUDGET_EXCEEDED,
                        "structure coverage index work budget exhausted", List.of(), receipt);
            }
        }
        // Each id is removed as its disposition is matched. A sourceId repeated in the catalog
        // therefore fails the second time, and any id left after the loop is one the catalog
        // lacks.
        Set<String> expectedTargets = new HashSet<>(reachability.targetedStructureSourceIds());
        Set<String> expectedSkips = new HashSet<>(reachability.skippedStructureSourceIds());
        // Records are added in catalog order, and recordSetRoot receives them in that order.
        ArrayList<ConnectionRecord> records = new ArrayList<>(receipt.submitted);
        for (StructureTargetDisposition disposition : catalog.dispositions()) {
            // The charge comes before examined is counted, so a budget refusal leaves examined at
            // the number of dispositions already processed.
            if (!receipt.chargeDisposition()) {
                return reject(StructureConnectionRecordFailure.WORK_BUDGET_EXCEEDED,
                        "structure connection work budget exhausted", records, receipt);
            }
            receipt.examined++;
            // Any outcome other than TARGETED is handled as a skip.
            if (disposition.outcome() == StructureTargetOutcome.TARGETED) {
                if (!expectedTargets.remove(disposition.sourceId())) {
                    return reject(StructureConnectionRecordFailure.TARGET_COVERAGE_MISMATCH,
                            disposition.sourceId(), records, receipt);
                }
                // A targeted disposition must carry a target node. If it does not, orElseThrow
                // throws NoSuchElementException instead of returning a refusal.
                records.add(ConnectionRecord.connected(disposition.sourceId(),
                        disposition.roadClass(), disposition.targetNode().orElseThrow().id()));
                receipt.connected++;
            } else {
                if (!expectedSkips.remove(disposition.sourceId())) {
                    return reject(StructureConnectionRecordFailure.SKIP_COVERAGE_MISMATCH,
                            disposition.sourceId(), records, receipt);
                }
                // In the same way, a skipped disposition must carry a reason code or orElseThrow
                // throws.
                records.add(ConnectionRecord.skipped(disposition.sourceId(),
                        disposition.reasonCode().orElseThrow()));
                receipt.skipped++;
            }
        }
        // Reached only when every disposition matched. Leftover ids mean the reachability names
        // targets or skips that have no disposition.
        if (!expectedTargets.isEmpty()) {
            return reject(StructureConnectionRecordFailure.TARGET_COVERAGE_MISMATCH,
                    "reachability contains targets absent from catalog", records, receipt);
        }
        if (!expectedSkips.isEmpty()) {
            return reject(StructureConnectionRecordFailure.SKIP_COVERAGE_MISMATCH,
                    "reachability contains skips absent from catalog", records, receipt);
        }

        // The same root is stored in the frozen receipt and passed with the records to the issue
        // call.
        String recordSetRoot = VerifiedStructureConnectionRecords.recordSetRoot(records);
        StructureConnectionRecordReceipt frozen = receipt.freeze(
                StructureConnectionRecordFailure.NONE, recordSetRoot);
        VerifiedStructureConnectionRecords verified;
        // The paired issue also binds the resolved root, the reload revision and the snapshot pair
        // root. The plain issue serves the submitted-catalog path.
        if (receipt.resolvedCatalogRootSha256.isPresent()) {
            verified = VerifiedStructureConnectionRecords.issuePaired(
                    ISSUE_PROOF, catalog.rootSha256(),
                    receipt.resolvedCatalogRootSha256.orElseThrow(),
                    receipt.resourceReloadRevision,
                    receipt.resourceSnapshotPairRootSha256.orElseThrow(),
                    reachability.rootSha256(),
                    reachability.worldSeed(), reachability.worldIdentityRootSha256(),
                    reachability.graphRootSha256(), reachability.engineeringRootSha256(),
                    reachability.accessSetRootSha256(), limits, records, frozen);
        } else {
            verified = VerifiedStructureConnectionRecords.issue(
                    ISSUE_PROOF, catalog.rootSha256(),
                    reachability.rootSha256(),
                    reachability.worldSeed(), reachability.worldIdentityRootSha256(),
                    reachability.graphRootSha256(), reachability.engineeringRootSha256(),
                    reachability.accessSetRootSha256(), limits, records, frozen);
        }
        // A successful result always carries NONE and an empty detail.
        return new StructureConnectionRecordCompilation(
                Optional.of(verified), StructureConnectionRecordFailure.NONE, "", frozen);
    }

    /**
     * Freezes the receipt with the root of the records built before the failure, which is an empty
     * list for refusals before the loop, and returns no verified records.
     */
    private static StructureConnectionRecordCompilation reject(
            StructureConnectionRecordFailure failure, String detail,
            List<ConnectionRecord> partial, MutableReceipt receipt) {
        StructureConnectionRecordReceipt frozen = receipt.freeze(failure,
                VerifiedStructureConnectionRecords.recordSetRoot(partial));
        return new StructureConnectionRecordCompilation(
                Optional.empty(), failure, detail, frozen);
    }

    /**
     * A single instance is handed to every issue call in this class.
     */
    private static final RecordIssueProof ISSUE_PROOF = new RecordIssueProof();

    /**
     * Accumulates counts and work units for one compile call and is created anew on each call.
     */
    private static final class MutableReceipt {
        private final int submitted;
        private final StructureConnectionRecordLimits limits;
        private final VerifiedSubmittedStructureTargetCatalog catalog;
        private final VerifiedNetworkReachability reachability;
        private final Optional<String> resolvedCatalogRootSha256;
        private final long resourceReloadRevision;
        private final Optional<String> resourceSnapshotPairRootSha256;
        /**
         * Set only by chargeCoverage, so it stays 0 on the submitted-catalog path, where freeze
         * leaves it out of the receipt.
         */
        private int coverageEntriesIndexed;
        private int examined;
        private int connected;
        private int skipped;
        private long workUnits;

        private MutableReceipt(
                int submitted, StructureConnectionRecordLimits limits,
                VerifiedSubmittedStructureTargetCatalog catalog,
                VerifiedNetworkReachability reachability,
                Optional<String> resolvedCatalogRootSha256,
                long resourceReloadRevision,
                Optional<String> resourceSnapshotPairRootSha256) {
            this.submitted = submitted;
            this.limits = limits;
            this.catalog = catalog;
            this.reachability = reachability;
            this.resolvedCatalogRootSha256 = resolvedCatalogRootSha256;
            this.resourceReloadRevision = resourceReloadRevision;
            this.resourceSnapshotPairRootSha256 = resourceSnapshotPairRootSha256;
        }

        private static MutableReceipt legacy(
                int submitted, StructureConnectionRecordLimits limits,
                VerifiedSubmittedStructureTargetCatalog catalog,
                VerifiedNetworkReachability reachability) {
            return new MutableReceipt(submitted, limits, catalog, reachability,
                    Optional.empty(), 0L, Optional.empty());
        }

        private static MutableReceipt resolved(
                int submitted, StructureConnectionRecordLimits limits,
                VerifiedSubmittedStructureTargetCatalog catalog,
                VerifiedResolvedStructureTargetCatalog resolvedCatalog,
                VerifiedNetworkReachability reachability) {
            return new MutableReceipt(submitted, limits, catalog, reachability,
                    Optional.of(resolvedCatalog.rootSha256()),
                    resolvedCatalog.resourceReloadRevision(),
                    resolvedCatalog.receipt().resourceSnapshotPairRootSha256());
        }

        /**
         * Refuses a negative amount, more coverage entries than submitted dispositions, an amount
         * too large for the int cast, or a charge that would exceed maxWorkUnits. The last test is
         * written as workUnits > max - amount so the sum cannot overflow. With hard limits and
         * 4096 dispositions, charging 4096 entries leaves exactly 4096 units for the dispositions.
         */
        private boolean chargeCoverage(long amount) {
            if (amount < 0L || amount > submitted
                    || amount > Integer.MAX_VALUE
                    || workUnits > limits.maxWorkUnits() - amount) {
                return false;
            }
            workUnits += amount;
            // The value is assigned rather than added because coverage is charged at most once per
            // compile.
            coverageEntriesIndexed = (int) amount;
            return true;
        }

        /**
         * The test runs before the increment, so exactly maxWorkUnits charges succeed in total.
         * For example, with a limit of 5 and 2 units spent on coverage, the fourth disposition is
         * refused.
         */
        private boolean chargeDisposition() {
            if (workUnits >= limits.maxWorkUnits()) {
                return false;
            }
            workUnits++;
            return true;
        }

        /**
         * Chooses the paired receipt whenever a resolved catalog root was recorded, which matches
         * the issue call chosen in compileCatalog.
         */
        private StructureConnectionRecordReceipt freeze(
                StructureConnectionRecordFailure failure, String recordSetRoot) {
            if (resolvedCatalogRootSha256.isPresent()) {
                return StructureConnectionRecordReceipt.createPaired(
                        failure, submitted, coverageEntriesIndexed,
                        examined, connected, skipped, workUnits,
                        limits.rootSha256(), catalog.rootSha256(),
                        resolvedCatalogRootSha256.orElseThrow(),
                        resourceReloadRevision,
                        resourceSnapshotPairRootSha256,
                        reachability.rootSha256(), recordSetRoot);
            }
            return StructureConnectionRecordReceipt.create(
                    failure, submitted, examined, connected, skipped, workUnits,
                    limits.rootSha256(), catalog.rootSha256(),
                    reachability.rootSha256(), recordSetRoot);
        }
    }

    /**
     * Token type passed to the VerifiedStructureConnectionRecords issue calls. Its private
     * constructor means only code inside this compiler can create one.
     */
    static final class RecordIssueProof implements VerifiedStructureConnectionRecords.IssueProof {
        private RecordIssueProof() {
        }
    }
}
