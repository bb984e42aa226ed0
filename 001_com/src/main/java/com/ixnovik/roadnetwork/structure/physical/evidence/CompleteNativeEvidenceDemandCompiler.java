/*
 * Checks that a verified road plan bundle, a physical structure plan, its prepared physical
 * evidence demand and the policy and limit objects all carry the same revision, dimension and
 * roots. It then snapshots a caller-supplied collection of archived write-cell demands, which must
 * hold exactly one demand per archive chunk, and merges physical intervals and archived cells into
 * one sorted map from chunk to cell to set of evidence purposes. The merged map becomes a list of
 * CompleteNativeEvidenceDemand chunks, checked against per-chunk native capture limits and
 * whole-demand budgets. Before publishing, the inputs are checked again for changes. A Roots
 * snapshot and a mutable Counters object are shared by every step so that each result, accepted or
 * rejected, carries a receipt. Inside the main sequence, failures are raised as the private Abort
 * exception and returned as a rejected result rather than thrown.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.evidence.ArchivedChunkWriteCellDemand;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureChunk;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/** Merges physical and archived write-cell requirements into one complete native evidence demand. */
public final class CompleteNativeEvidenceDemandCompiler {

    /**
     * Returns a result holding either the published demand with failure NONE, or an empty Optional
     * with a failure code and message. In both cases the result carries a receipt built from the
     * Roots and Counters gathered up to that point.
     */
    public CompleteNativeEvidenceDemandResult compile(
            VerifiedRoadPlanBundle bundle,
            PhysicalStructurePlan physicalPlan,
            PreparedPhysicalEvidenceDemand physicalDemand,
            PhysicalEvidencePolicy evidencePolicy,
            PhysicalEvidenceLimits evidenceLimits,
            NativeCurrentChunkEvidenceLimits nativeCaptureLimits,
            Collection<ArchivedChunkWriteCellDemand> archivedWriteDemands,
            CompleteNativeEvidenceDemandLimits limits
    ) {
        // These null checks and the root capture below run outside the try block, so a null
        // argument or a throwing root accessor escapes as an exception instead of becoming a
        // rejected result.
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(physicalPlan, "physicalPlan");
        Objects.requireNonNull(physicalDemand, "physicalDemand");
        Objects.requireNonNull(evidencePolicy, "evidencePolicy");
        Objects.requireNonNull(evidenceLimits, "evidenceLimits");
        Objects.requireNonNull(nativeCaptureLimits, "nativeCaptureLimits");
        Objects.requireNonNull(archivedWriteDemands, "archivedWriteDemands");
        Objects.requireNonNull(limits, "completeLimits");

        // Roots are captured before any validation for two reasons: a rejection receipt can still
        // report every input root, and ensureStableInputs can later detect inputs whose roots
        // changed while the merge ran.
        Roots roots = Roots.capture(
                bundle,
                physicalPlan,
                physicalDemand,
                evidencePolicy,
                evidenceLimits,
                nativeCaptureLimits,
                limits
        );
        // The receipt counters start from the archive chunk count and physical cell count, clamped
        // into 0..262144 and 0..4000000. validateBundleAndPhysicalInputs overwrites the physical
        // count with the raw value, but only once that value has passed its limit.
        Counters counters = new Counters(
                saturated(bundle.archivePreflight().chunkCount(), 262144),
                saturated(physicalDemand.uniqueCellCount(), 4000000));
        try {
            validateBundleAndPhysicalInputs(
                    bundle,
                    physicalPlan,
                    physicalDemand,
                    evidencePolicy,
                    evidenceLimits,
                    limits,
                    counters
            );
            // The size read here becomes the expected size that stableCopy must see on every later
            // read of the same collection.
            int archivedSubmitted = declaredSize(archivedWriteDemands, limits, counters);

            // This first projection uses only declared sizes, so an oversized request is rejected
            // before any collection is iterated or any cell is expanded; the last argument is the
            // preflight chunk count.
            long preliminaryWork = projectedWork(
                    archivedSubmitted,
                    physicalDemand.uniqueCellCount(),
                    physicalDemand.purposeAssignmentCount(),
                    bundle.archivePreflight().chunkCount());
            accountWork(preliminaryWork, limits, counters);

            // Only the sizes are compared here. The set object itself is kept so that
            // ensureStableInputs can check that the archive index still reports an equal set after
            // the merge.
            Set<ChunkKey> archiveChunks = bundle.chunkArchive().chunks();
            if (archiveChunks.size() != bundle.archivePreflight().chunkCount()) {
                throw abort(CompleteNativeEvidenceDemandFailure.BUNDLE_PREFLIGHT_MISMATCH,
                        "archive index and preflight chunk sets disagree");
            }
            // The snapshot is sorted and immutable, so every later pass and the post-merge re-copy
            // see the demands in the same order, whatever order the caller's collection iterates
            // in.
            List<ArchivedChunkWriteCellDemand> snapshot = stableCopy(
                    archivedWriteDemands, archivedSubmitted);
            // The returned TreeMap is keyed by ChunkKey, so its values iterate in chunk order;
            // that order feeds both the set root and the archived merge.
            TreeMap<ChunkKey, ArchivedChunkWriteCellDemand> demandsByChunk =
                    validateArchivedDemands(bundle, snapshot, archiveChunks, limits, counters);
            // The set root is recorded only after all demands validate; until then any receipt
            // reports UNAVAILABLE_ROOT for it.
            roots.archivedWriteDemandSetRoot = archivedDemandSetRoot(
                    bundle, demandsByChunk.values());
            // The second projection uses the actual summed archived cell count in place of the
            // chunk count, charging 6 units per archived cell. For example, 10 demands, 100
            // physical cells, 150 assignments and 500 archived cells give 30 + 200 + 300 + 3000 =
            // 3530 units.
            accountWork(projectedWork(
                            counters.archiveDemandsSubmitted,
                            physicalDemand.uniqueCellCount(),
                            physicalDemand.purposeAssignmentCount(),
                            counters.archivedCellsSubmitted),
                    limits,
                    counters);

            // Outer keys order by dimension then chunk. Inner keys order by x, then z, then y.
            // Each value is the union of every purpose requested for that cell.
            TreeMap<ChunkAddress, TreeMap<CellAddress, EnumSet<PhysicalEvidencePurpose>>> merged =
                    new TreeMap<>();
            // Physical cells merge first, then archived cells. The final purpose sets are unions
            // and do not depend on this order, but which budget check trips first can.
            mergePhysical(bundle, physicalDemand, merged, nativeCaptureLimits, limits, counters);
            mergeArchived(bundle, demandsByChunk.values(), merged, nativeCaptureLimits, limits, counters);
            List<CompleteNativeEvidenceDemand.Chunk> chunks =
                    finish(merged, nativeCaptureLimits, limits, counters);
            // Stability is rechecked after the merge and before the authority object is built, so
            // a demand is never published from inputs that changed while it was being derived.
            ensureStableInputs(bundle, physicalPlan, physicalDemand, evidencePolicy,
                    evidenceLimits, nativeCaptureLimits, limits, roots, archiveChunks,
                    archivedWriteDemands, snapshot);

            CompleteNativeEvidenceDemand authority = new CompleteNativeEvidenceDemand(
                    physicalPlan.routeRevision(),
                    bundle.manifest().rootSha256(),
                    bundle.manifest().chunkArchiveSha256(),
                    physicalPlan.rootSha256(),
                    physicalDemand.rootSha256(),
                    roots.archivedWriteDemandSetRoot,
                    evidencePolicy,
                    evidenceLimits,
                    nativeCaptureLimits,
                    limits,
                    chunks
            );

            // The totals that the published object reports must equal the counters kept while
            // merging and finishing; any mismatch is treated as an unsafe derivation.
            if (authority.chunkCount() != counters.outputChunks
                    || authority.cellCount() != counters.outputCells
                    || authority.columnCount() != counters.outputColumns
                    || authority.intervalCount() != counters.outputIntervals
                    || authority.purposeAssignmentCount()
                            != counters.outputPurposeAssignments) {
                throw abort(CompleteNativeEvidenceDemandFailure.UNSAFE_DERIVATION,
                        "output accounting changed during publication");
            }

            CompleteNativeEvidenceDemandReceipt receipt = receipt(
                    roots,
                    counters,
                    CompleteNativeEvidenceDemandFailure.NONE,
                    authority.rootSha256()
            );
            return new CompleteNativeEvidenceDemandResult(
                    Optional.of(authority),
                    CompleteNativeEvidenceDemandFailure.NONE,
                    "accepted",
                    receipt
            );
        } catch (Abort abort) {
            // An Abort carries its own failure code and message, and both are passed through
            // unchanged.
            return rejected(roots, counters, abort.failure, abort.getMessage());
        } catch (ArithmeticException exception) {
            return rejected(
                    roots,
                    counters,
                    CompleteNativeEvidenceDemandFailure.COORDINATE_OVERFLOW,
                    "complete native demand arithmetic overflow"
            );
        } catch (RuntimeException exception) {
            return rejected(
                    roots,
                    counters,
                    CompleteNativeEvidenceDemandFailure.UNSAFE_DERIVATION,
                    exception.getMessage() == null
                            ? "invalid complete native demand input"
                            : exception.getMessage()
            );
        }
    }

    /**
     * Runs its checks in a fixed order, and the first check that fails decides the failure code.
     * Only after every check passes is the raw physical cell count recorded.
     */
    private static void validateBundleAndPhysicalInputs(
            VerifiedRoadPlanBundle bundle,
            PhysicalStructurePlan physicalPlan,
            PreparedPhysicalEvidenceDemand physicalDemand,
            PhysicalEvidencePolicy evidencePolicy,
            PhysicalEvidenceLimits evidenceLimits,
            CompleteNativeEvidenceDemandLimits limits,
            Counters counters
    ) {
        // The preflight must still agree with the manifest, archive and palette that it was
        // computed from.
        if (!bundle.archivePreflight().matches(
                bundle.manifest(), bundle.chunkArchive(), bundle.materialPalette())) {
            throw abort(CompleteNativeEvidenceDemandFailure.BUNDLE_PREFLIGHT_MISMATCH,
                    "bundle archive preflight is no longer exact");
        }
        // The plan's route revision must equal both the manifest revision and the route-geometry
        // revision, and its graph, engineering, binding and manifest-set roots must equal the
        // bundle's.
        if (physicalPlan.routeRevision() != bundle.manifest().revision()
                || physicalPlan.routeRevision()
                        != bundle.structureRouteGeometry().routeRevision()
                || !physicalPlan.graphRootSha256().equals(
                        bundle.manifest().engineeredGraphRootSha256())
                || !physicalPlan.engineeringRootSha256().equals(
                        bundle.manifest().engineeringRootSha256())
                || !physicalPlan.geometryBindingRootSha256().equals(
                        bundle.structureRouteGeometry().bindingRootSha256())
                || !physicalPlan.manifestSetRootSha256().equals(
                        bundle.structureRouteGeometry().manifestSetRootSha256())) {
            throw abort(CompleteNativeEvidenceDemandFailure.PHYSICAL_PLAN_BUNDLE_MISMATCH,
                    "physical plan is not rooted in the verified bundle");
        }
        // Every slice in the physical plan must use the manifest's dimension, so later merges can
        // key chunks by a single dimension.
        String dimension = bundle.manifest().dimension();
        for (PhysicalStructureChunk slice : physicalPlan.slices()) {
            if (!dimension.equals(slice.dimension())) {
                throw abort(CompleteNativeEvidenceDemandFailure.DIMENSION_MISMATCH,
                        "physical plan contains a foreign dimension");
            }
        }
        // The prepared demand must be issued for this exact plan object and must also record the
        // plan's current root.
        if (!physicalDemand.issuedFor(physicalPlan)
                || !physicalDemand.physicalPlanRootSha256().equals(
                        physicalPlan.rootSha256())) {
            throw abort(CompleteNativeEvidenceDemandFailure.PHYSICAL_DEMAND_IDENTITY_MISMATCH,
                    "prepared demand is not issued for the exact live physical plan");
        }
        if (!physicalDemand.evidencePolicyRootSha256().equals(
                evidencePolicy.rootSha256())) {
            throw abort(CompleteNativeEvidenceDemandFailure.EVIDENCE_POLICY_ROOT_MISMATCH,
                    "physical evidence policy root mismatch");
        }
        if (!physicalDemand.evidenceLimitsRootSha256().equals(
                evidenceLimits.rootSha256())) {
            throw abort(CompleteNativeEvidenceDemandFailure.EVIDENCE_LIMITS_ROOT_MISMATCH,
                    "physical evidence limits root mismatch");
        }
        // Both budgets are checked before any expansion, so an oversized bundle or physical demand
        // fails without allocating merge state.
        if (bundle.archivePreflight().chunkCount() > limits.maxArchiveChunks()) {
            throw abort(CompleteNativeEvidenceDemandFailure.ARCHIVE_CHUNK_BUDGET_EXCEEDED,
                    "archive chunk count exceeds complete-demand limit");
        }
        if (physicalDemand.uniqueCellCount() > limits.maxPhysicalCells()) {
            throw abort(CompleteNativeEvidenceDemandFailure.PHYSICAL_CELL_BUDGET_EXCEEDED,
                    "physical evidence cells exceed complete-demand limit");
        }
        // On a rejection before this line, the receipt keeps the clamped value set by the Counters
        // constructor.
        counters.physicalCellsSubmitted = physicalDemand.uniqueCellCount();
    }

    /**
     * Reads the collection size once; a size() call that throws is reported as an unstable
     * collection rather than a generic failure.
     */
    private static int declaredSize(
            Collection<ArchivedChunkWriteCellDemand> collection,
            CompleteNativeEvidenceDemandLimits limits,
            Counters counters
    ) {
        final int size;
        try {
            size = collection.size();
        } catch (RuntimeException exception) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                    "archive demand collection size is unstable");
        }
        // A negative size or one above maxArchiveChunks is rejected. The receipt records the size
        // clamped into 0..262144; for example, a reported size of 300000 shows as 262144.
        if (size < 0 || size > limits.maxArchiveChunks()) {
            counters.archiveDemandsSubmitted = saturated(size, 262144);
            throw abort(CompleteNativeEvidenceDemandFailure.ARCHIVE_CHUNK_BUDGET_EXCEEDED,
                    "archive demand collection exceeds its bound");
        }
        counters.archiveDemandsSubmitted = size;
        return size;
    }

    /**
     * Called twice: once to take the snapshot, and again from ensureStableInputs to re-read the
     * same collection. The size is read before and after iteration and the elements are counted
     * while iterating, so a collection that changes in any of these windows is rejected.
     */
    private static List<ArchivedChunkWriteCellDemand> stableCopy(
            Collection<ArchivedChunkWriteCellDemand> collection,
            int expectedSize
    ) {
        final int declared;
        try {
            declared = collection.size();
        } catch (RuntimeException exception) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                    "archive demand collection size is unstable");
        }
        // The first read must equal the size that declaredSize accepted, which catches a change
        // between the two calls.
        if (declared != expectedSize) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                    "archive demand collection changed before snapshot");
        }
        ArrayList<ArchivedChunkWriteCellDemand> copy =
                new ArrayList<>(expectedSize);
        // Obtaining the iterator, hasNext and next are all wrapped, so a failing iterator is
        // reported as UNSTABLE_ARCHIVE_DEMAND_COLLECTION.
        final Iterator<ArchivedChunkWriteCellDemand> iterator;
        try {
            iterator = collection.iterator();
        } catch (RuntimeException exception) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                    "archive demand iterator is unstable");
        }
        while (stableHasNext(iterator)) {
            // This guard runs before each element is taken, so a collection that keeps growing is
            // stopped at the first element past the expected size instead of being copied without
            // bound.
            if (copy.size() >= expectedSize) {
                throw abort(CompleteNativeEvidenceDemandFailure
                                .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                        "archive demand collection grew during snapshot");
            }
            ArchivedChunkWriteCellDemand demand = stableNext(iterator);
            // A null element is reported as UNSAFE_DERIVATION rather than as instability.
            if (demand == null) {
                throw abort(CompleteNativeEvidenceDemandFailure.UNSAFE_DERIVATION,
                        "archive demand collection contains null");
            }
            copy.add(demand);
        }
        final int after;
        try {
            after = collection.size();
        } catch (RuntimeException exception) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                    "archive demand collection changed after snapshot");
        }
        // Both the size re-read and the number of elements actually yielded must equal the
        // expected size; an iterator that returns fewer elements than size() reports fails here.
        if (after != expectedSize || copy.size() != expectedSize) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                    "archive demand collection changed during snapshot");
        }
        // Sorting with DEMAND_ORDER makes two equal collections produce identical snapshots even
        // when they iterate in different orders.
        copy.sort(DEMAND_ORDER);
        return List.copyOf(copy);
    }

    /**
     * Checks each demand in order: its chunk is in the archive set, it is issued for this bundle,
     * its roots match, its dimension matches, its chunk is not a duplicate, and its cells stay
     * within budget. A final pass then requires every archive chunk to have a demand, so the
     * result has exactly one entry per archive chunk.
     */
    private static TreeMap<ChunkKey, ArchivedChunkWriteCellDemand> validateArchivedDemands(
            VerifiedRoadPlanBundle bundle,
            List<ArchivedChunkWriteCellDemand> demands,
            Set<ChunkKey> archiveChunks,
            CompleteNativeEvidenceDemandLimits limits,
            Counters counters
    ) {
        TreeMap<ChunkKey, ArchivedChunkWriteCellDemand> result = new TreeMap<>();
        long cells = 0L;
        for (ArchivedChunkWriteCellDemand demand : demands) {
            // This counts every demand that reached the checks, including the one that failed, so
            // a receipt shows how far validation got.
            counters.archiveDemandsExamined++;
            if (!archiveChunks.contains(demand.chunk())) {
                throw abort(CompleteNativeEvidenceDemandFailure.EXTRA_ARCHIVE_DEMAND,
                        "archive write demand targets a non-preflight chunk");
            }
            if (!demand.issuedFor(bundle)) {
                throw abort(
                        CompleteNativeEvidenceDemandFailure.CROSS_BUNDLE_ARCHIVE_DEMAND,
                        "archive write demand is not issued for the exact bundle");
            }
            if (!demand.bundleManifestRootSha256().equals(bundle.manifest().rootSha256())
                    || !demand.archivePreflightRootSha256().equals(
                            bundle.archivePreflight().rootSha256())
                    || !demand.planRootSha256().equals(
                            bundle.manifest().chunkPlanRootSha256())) {
                throw abort(CompleteNativeEvidenceDemandFailure
                                .ARCHIVE_DEMAND_ROOT_MISMATCH,
                        "archive write demand roots do not match the bundle");
            }
            if (!bundle.manifest().dimension().equals(demand.dimension())) {
                throw abort(CompleteNativeEvidenceDemandFailure.DIMENSION_MISMATCH,
                        "archive write demand has a foreign dimension");
            }
            // putIfAbsent both records the demand and detects a second demand for the same chunk
            // in one step.
            if (result.putIfAbsent(demand.chunk(), demand) != null) {
                throw abort(CompleteNativeEvidenceDemandFailure.DUPLICATE_ARCHIVE_DEMAND,
                        "more than one archive write demand targets a chunk");
            }
            // The running sum is a long with exact addition, so a sum outside the long range
            // becomes COORDINATE_OVERFLOW instead of wrapping past the budget check.
            cells = Math.addExact(cells, demand.cellCount());
            if (cells > limits.maxArchivedWriteCells()) {
                // The receipt records the overshooting sum clamped to at most 4000000.
                counters.archivedCellsSubmitted = saturated(cells, 4000000);
                throw abort(CompleteNativeEvidenceDemandFailure
                                .ARCHIVED_CELL_BUDGET_EXCEEDED,
                        "archived write cells exceed complete-demand limit");
            }
        }
        // If the accepted total does not fit in an int, toIntExact throws and the call is rejected
        // as COORDINATE_OVERFLOW.
        counters.archivedCellsSubmitted = Math.toIntExact(cells);
        // This pass catches the opposite gap to the membership check above: an archive chunk that
        // no demand targets.
        for (ChunkKey chunk : archiveChunks) {
            if (!result.containsKey(chunk)) {
                throw abort(CompleteNativeEvidenceDemandFailure.MISSING_ARCHIVE_DEMAND,
                        "preflight chunk has no archive write demand");
            }
        }
        return result;
    }

    /**
     * Expands each interval into single cells by walking y from the inclusive minimum to the
     * exclusive maximum. For example, an interval from 64 to 67 yields cells at y = 64, 65 and 66,
     * each merged with that interval's purposes.
     */
    private static void mergePhysical(
            VerifiedRoadPlanBundle bundle,
            PreparedPhysicalEvidenceDemand demand,
            TreeMap<ChunkAddress, TreeMap<CellAddress, EnumSet<PhysicalEvidencePurpose>>> merged,
            NativeCurrentChunkEvidenceLimits nativeLimits,
            CompleteNativeEvidenceDemandLimits limits,
            Counters counters
    ) {
        String dimension = bundle.manifest().dimension();
        // The dimension is checked per column as well, because the demand's columns are a separate
        // source from the plan slices checked earlier.
        for (PhysicalEvidenceColumn column : demand.columns()) {
            if (!dimension.equals(column.dimension())) {
                throw abort(CompleteNativeEvidenceDemandFailure.DIMENSION_MISMATCH,
                        "physical demand contains a foreign dimension");
            }
            for (PhysicalEvidenceInterval interval : column.intervals()) {
                for (long y = interval.minYInclusive();
                     y < interval.maxYExclusive();
                     y++) {
                    counters.physicalCellsExamined++;
                    // toIntExact rejects a y value outside the int range as COORDINATE_OVERFLOW
                    // before any cell address is built.
                    mergeCell(merged, dimension, column.x(), Math.toIntExact(y),
                            column.z(), interval.purposes(), nativeLimits, limits, counters);
                }
            }
        }
        // Every expanded position is counted, repeats included, so this check passes only when the
        // expansion yields exactly the number of cells the demand declared.
        if (counters.physicalCellsExamined != demand.uniqueCellCount()) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .PHYSICAL_DEMAND_IDENTITY_MISMATCH,
                    "physical demand cell count changed during expansion");
        }
    }

    /**
     * Every archived cell is merged with both write purposes. Demands arrive in chunk order from
     * the validated map, and each is checked again against the bundle in case its identity changed
     * after validation.
     */
    private static void mergeArchived(
            VerifiedRoadPlanBundle bundle,
            Collection<ArchivedChunkWriteCellDemand> demands,
            TreeMap<ChunkAddress, TreeMap<CellAddress, EnumSet<PhysicalEvidencePurpose>>> merged,
            NativeCurrentChunkEvidenceLimits nativeLimits,
            CompleteNativeEvidenceDemandLimits limits,
            Counters counters
    ) {
        List<PhysicalEvidencePurpose> required = List.of(
                PhysicalEvidencePurpose.WRITE_STATE,
                PhysicalEvidencePurpose.WRITE_PROTECTION
        );
        for (ArchivedChunkWriteCellDemand demand : demands) {
            if (!demand.issuedFor(bundle)) {
                throw abort(CompleteNativeEvidenceDemandFailure
                                .CROSS_BUNDLE_ARCHIVE_DEMAND,
                        "archive demand identity changed during expansion");
            }
            for (ArchivedChunkWriteCellDemand.Cell cell : demand.cells()) {
                counters.archivedCellsExamined++;
                // The demand's own dimension is used here; validateArchivedDemands has already
                // required it to equal the manifest dimension.
                mergeCell(merged, demand.dimension(), cell.x(), cell.y(), cell.z(),
                        required, nativeLimits, limits, counters);
            }
        }
        // The expanded count must equal the summed cellCount values, so a demand whose cells()
        // disagrees with its cellCount is rejected.
        if (counters.archivedCellsExamined != counters.archivedCellsSubmitted) {
            throw abort(CompleteNativeEvidenceDemandFailure.UNSAFE_DERIVATION,
                    "archived write cell count changed during expansion");
        }
    }

    /**
     * Adds one cell's purposes to the merged map. The chunk is derived from x and z with
     * ChunkKey.containing. Chunk and cell entries are created lazily, and each creation is checked
     * against its budget first. Purpose assignments are counted only by how much the cell's set
     * actually grows.
     */
    private static void mergeCell(
            TreeMap<ChunkAddress, TreeMap<CellAddress, EnumSet<PhysicalEvidencePurpose>>> merged,
            String dimension,
            int x,
            int y,
            int z,
            Collection<PhysicalEvidencePurpose> purposes,
            NativeCurrentChunkEvidenceLimits nativeLimits,
            CompleteNativeEvidenceDemandLimits limits,
            Counters counters
    ) {
        ChunkKey chunkKey = ChunkKey.containing(x, z);
        ChunkAddress chunk = new ChunkAddress(dimension, chunkKey);
        TreeMap<CellAddress, EnumSet<PhysicalEvidencePurpose>> cells = merged.get(chunk);
        if (cells == null) {
            // The check runs before insertion: with a limit of 4, creating a fifth distinct chunk
            // fails, while adding cells to existing chunks does not.
            if (merged.size() >= limits.maxOutputChunks()) {
                throw abort(CompleteNativeEvidenceDemandFailure
                                .OUTPUT_CHUNK_BUDGET_EXCEEDED,
                        "merged demand chunk count exceeds its bound");
            }
            cells = new TreeMap<>();
            merged.put(chunk, cells);
        }
        CellAddress address = new CellAddress(x, y, z);
        EnumSet<PhysicalEvidencePurpose> retained = cells.get(address);
        if (retained == null) {
            // outputCells counts distinct cells across all chunks. A cell requested by both
            // physical and archived demand counts once.
            if (counters.outputCells >= limits.maxMergedCells()) {
                throw abort(CompleteNativeEvidenceDemandFailure
                                .OUTPUT_CELL_BUDGET_EXCEEDED,
                        "merged demand cell count exceeds its bound");
            }
            // The per-chunk native cell limit is also enforced here, at insertion time, so one
            // oversized chunk fails before the whole merge completes.
            if (cells.size() >= nativeLimits.maxCells()) {
                throw abort(CompleteNativeEvidenceDemandFailure
                                .NATIVE_CAPTURE_LIMIT_EXCEEDED,
                        "one merged chunk exceeds native cell limit");
            }
            retained = EnumSet.noneOf(PhysicalEvidencePurpose.class);
            cells.put(address, retained);
            counters.outputCells++;
        }
        // Only the growth of the set is counted. For example, a cell already holding WRITE_STATE
        // that receives both write purposes grows from one purpose to two, adding one assignment.
        int before = retained.size();
        retained.addAll(purposes);
        long assignments = Math.addExact(
                counters.outputPurposeAssignments,
                retained.size() - before);
        if (assignments > limits.maxPurposeAssignments()) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .PURPOSE_ASSIGNMENT_BUDGET_EXCEEDED,
                    "merged purpose assignments exceed their bound");
        }
        counters.outputPurposeAssignments = assignments;
    }

    /**
     * Converts the merged map into output chunks in key order and enforces the native column,
     * interval and cell limits on each chunk. It also enforces the cumulative column and interval
     * budgets. The column, interval and chunk counters are written only after every chunk has
     * passed.
     */
    private static List<CompleteNativeEvidenceDemand.Chunk> finish(
            TreeMap<ChunkAddress, TreeMap<CellAddress, EnumSet<PhysicalEvidencePurpose>>> merged,
            NativeCurrentChunkEvidenceLimits nativeLimits,
            CompleteNativeEvidenceDemandLimits limits,
            Counters counters
    ) {
        ArrayList<CompleteNativeEvidenceDemand.Chunk> chunks =
                new ArrayList<>(merged.size());
        int columns = 0;
        int intervals = 0;
        long assignments = 0L;
        for (Map.Entry<ChunkAddress, TreeMap<CellAddress, EnumSet<PhysicalEvidencePurpose>>> chunkEntry
                : merged.entrySet()) {
            ArrayList<CompleteNativeEvidenceDemand.Cell> cells =
                    new ArrayList<>(chunkEntry.getValue().size());
            // Cells are added in CellAddress order, so the cells of one x,z column sit next to
            // each other with y ascending, and each purpose list follows the enum's declaration
            // order.
            chunkEntry.getValue().forEach((address, purposes) -> cells.add(
                    new CompleteNativeEvidenceDemand.Cell(
                            address.x(), address.y(), address.z(), List.copyOf(purposes))));
            CompleteNativeEvidenceDemand.Chunk chunk = new CompleteNativeEvidenceDemand.Chunk(
                    chunkEntry.getKey().dimension(),
                    chunkEntry.getKey().chunk(),
                    cells
            );
            // Column and interval counts come from the built chunk itself, so these limits apply
            // to the final shape rather than to raw cell counts.
            if (chunk.columnCount() > nativeLimits.maxColumns()
                    || chunk.intervalCount() > nativeLimits.maxIntervals()
                    || chunk.cells().size() > nativeLimits.maxCells()) {
                throw abort(CompleteNativeEvidenceDemandFailure
                                .NATIVE_CAPTURE_LIMIT_EXCEEDED,
                        "one merged chunk exceeds native capture limits");
            }
            // Exact addition turns an int overflow in the running totals into COORDINATE_OVERFLOW
            // before the budget comparison can be fooled by a wrapped value.
            columns = Math.addExact(columns, chunk.columnCount());
            intervals = Math.addExact(intervals, chunk.intervalCount());
            assignments = Math.addExact(assignments, chunk.purposeAssignmentCount());
            if (columns > limits.maxMergedColumns()) {
                throw abort(CompleteNativeEvidenceDemandFailure
                                .OUTPUT_COLUMN_BUDGET_EXCEEDED,
                        "merged demand column count exceeds its bound");
            }
            if (intervals > limits.maxMergedIntervals()) {
                throw abort(CompleteNativeEvidenceDemandFailure
                                .OUTPUT_INTERVAL_BUDGET_EXCEEDED,
                        "merged demand interval count exceeds its bound");
            }
            chunks.add(chunk);
        }
        // The assignments that the chunks report must add up to the total counted during merging;
        // any difference means the chunk construction changed what was merged.
        if (assignments != counters.outputPurposeAssignments) {
            throw abort(CompleteNativeEvidenceDemandFailure.UNSAFE_DERIVATION,
                    "merged purpose assignment accounting changed");
        }
        counters.outputChunks = chunks.size();
        counters.outputColumns = columns;
        counters.outputIntervals = intervals;
        return List.copyOf(chunks);
    }

    /**
     * First checks that every captured root and the archive chunk set are unchanged. It then
     * re-copies the caller's collection and requires the same demand objects, in the same sorted
     * order, as the original snapshot.
     */
    private static void ensureStableInputs(
            VerifiedRoadPlanBundle bundle,
            PhysicalStructurePlan physicalPlan,
            PreparedPhysicalEvidenceDemand physicalDemand,
            PhysicalEvidencePolicy evidencePolicy,
            PhysicalEvidenceLimits evidenceLimits,
            NativeCurrentChunkEvidenceLimits nativeLimits,
            CompleteNativeEvidenceDemandLimits limits,
            Roots roots,
            Set<ChunkKey> archiveChunks,
            Collection<ArchivedChunkWriteCellDemand> collection,
            List<ArchivedChunkWriteCellDemand> snapshot
    ) {
        if (!roots.stillMatches(
                bundle,
                physicalPlan,
                physicalDemand,
                evidencePolicy,
                evidenceLimits,
                nativeLimits,
                limits
        ) || !archiveChunks.equals(bundle.chunkArchive().chunks())) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                    "complete demand roots changed during merge");
        }
        List<ArchivedChunkWriteCellDemand> current;
        try {
            // Any failure inside the re-copy, including a null element that stableCopy would
            // report as UNSAFE_DERIVATION, is reported here as an unstable collection.
            current = stableCopy(collection, snapshot.size());
        } catch (Abort abort) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                    "archive demand collection changed during merge");
        }
        if (snapshot.size() != current.size()) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                    "archive demand collection size changed during merge");
        }
        // Both lists are sorted the same way, so matching indexes compare the same position. The
        // objects must be identical references, not merely demands with equal roots.
        for (int index = 0; index < snapshot.size(); index++) {
            ArchivedChunkWriteCellDemand left = snapshot.get(index);
            ArchivedChunkWriteCellDemand right = current.get(index);
            if (left != right
                    || !left.rootSha256().equals(right.rootSha256())) {
                throw abort(CompleteNativeEvidenceDemandFailure
                                .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                        "archive demand identity changed during merge");
            }
        }
    }

    /**
     * Digests a fixed domain label, the bundle's manifest, archive and preflight roots, and the
     * demand count, followed by each demand's identifying fields. Because the demands arrive in
     * chunk order from the validated map, the digest does not depend on the caller's iteration
     * order.
     */
    private static String archivedDemandSetRoot(
            VerifiedRoadPlanBundle bundle,
            Collection<ArchivedChunkWriteCellDemand> demands
    ) {
        CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:archived-write-cell-demand-set:v1"
        )
                .put(bundle.manifest().rootSha256())
                .put(bundle.manifest().chunkArchiveSha256())
                .put(bundle.archivePreflight().rootSha256())
                .put(demands.size());
        for (ArchivedChunkWriteCellDemand demand : demands) {
            digest.put(demand.dimension())
                    .put(demand.chunk().x())
                    .put(demand.chunk().z())
                    .put(demand.planRootSha256())
                    .put(demand.sliceRootSha256())
                    .put(demand.protectionMaskRootSha256())
                    .put(demand.cellCount())
                    .put(demand.rootSha256());
        }
        return digest.finish();
    }

    /**
     * Projects 3 units per archived demand, 2 per physical cell, 2 per physical assignment and 6
     * per archive chunk or cell. For example, 10 demands, 100 cells, 150 assignments and 10 chunks
     * give 30 + 200 + 300 + 60 = 590. The multiplications widen to long, and any overflow throws.
     */
    private static long projectedWork(
            int archivedDemands,
            int physicalCells,
            long physicalAssignments,
            int archiveChunks
    ) {
        long work = Math.addExact(Math.multiplyExact(physicalAssignments, 2L),
                Math.multiplyExact(archiveChunks, 6L));
        work = Math.addExact(Math.multiplyExact(physicalCells, 2L), work);
        return Math.addExact(Math.multiplyExact(archivedDemands, 3L), work);
    }

    /**
     * The projection is stored, clamped to 128000000, before the comparison, so a rejection
     * receipt still shows the work that was refused. A later call overwrites the earlier value.
     */
    private static void accountWork(
            long work,
            CompleteNativeEvidenceDemandLimits limits,
            Counters counters
    ) {
        counters.workUnits = Math.min(work, 128000000L);
        if (work > limits.maxWorkUnits()) {
            throw abort(CompleteNativeEvidenceDemandFailure.WORK_BUDGET_EXCEEDED,
                    "complete demand projected work exceeds its bound");
        }
    }

    /**
     * A rejection carries no authority, and its receipt uses UNAVAILABLE_ROOT in place of an
     * authority root.
     */
    private static CompleteNativeEvidenceDemandResult rejected(
            Roots roots,
            Counters counters,
            CompleteNativeEvidenceDemandFailure failure,
            String message
    ) {
        return new CompleteNativeEvidenceDemandResult(
                Optional.empty(),
                failure,
                message,
                receipt(roots, counters, failure,
                        CompleteNativeEvidenceDemandReceipt.UNAVAILABLE_ROOT)
        );
    }

    /**
     * Gathers the route revision, every counter, the failure code and every root into one receipt.
     * The same builder serves both accepted and rejected results.
     */
    private static CompleteNativeEvidenceDemandReceipt receipt(
            Roots roots,
            Counters counters,
            CompleteNativeEvidenceDemandFailure failure,
            String authorityRoot
    ) {
        return CompleteNativeEvidenceDemandReceipt.create(
                roots.routeRevision,
                counters.archiveChunksSubmitted,
                counters.archiveDemandsSubmitted,
                counters.archiveDemandsExamined,
                counters.physicalCellsSubmitted,
                counters.physicalCellsExamined,
                counters.archivedCellsSubmitted,
                counters.archivedCellsExamined,
                counters.outputChunks,
                counters.outputCells,
                counters.outputColumns,
                counters.outputIntervals,
                counters.outputPurposeAssignments,
                counters.workUnits,
                failure,
                roots.planManifestRoot,
                roots.chunkArchiveRoot,
                roots.archivePreflightRoot,
                roots.physicalPlanRoot,
                roots.physicalDemandRoot,
                roots.evidencePolicyRoot,
                roots.evidenceLimitsRoot,
                roots.nativeLimitsRoot,
                roots.completeLimitsRoot,
                roots.archivedWriteDemandSetRoot,
                authorityRoot
        );
    }

    /**
     * Wraps hasNext so an iterator failure becomes UNSTABLE_ARCHIVE_DEMAND_COLLECTION rather than
     * falling through to the generic handler.
     */
    private static boolean stableHasNext(
            Iterator<ArchivedChunkWriteCellDemand> iterator
    ) {
        try {
            return iterator.hasNext();
        } catch (RuntimeException exception) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                    "archive demand iterator failed");
        }
    }

    /**
     * Wraps next so an iterator failure becomes UNSTABLE_ARCHIVE_DEMAND_COLLECTION rather than
     * falling through to the generic handler.
     */
    private static ArchivedChunkWriteCellDemand stableNext(
            Iterator<ArchivedChunkWriteCellDemand> iterator
    ) {
        try {
            return iterator.next();
        } catch (RuntimeException exception) {
            throw abort(CompleteNativeEvidenceDemandFailure
                            .UNSTABLE_ARCHIVE_DEMAND_COLLECTION,
                    "archive demand iterator failed");
        }
    }

    /**
     * Clamps a value into 0..maximum for receipt reporting. For example, saturated(-5, 262144) is
     * 0 and saturated(5000000, 4000000) is 4000000.
     */
    private static int saturated(long value, int maximum) {
        return value < 0L ? 0 : (int) Math.min(value, maximum);
    }

    /**
     * Returns the exception instead of throwing it, so each call site writes throw abort(...) and
     * the compiler can see that control ends there.
     */
    private static Abort abort(
            CompleteNativeEvidenceDemandFailure failure,
            String message
    ) {
        return new Abort(failure, message);
    }

    /**
     * Orders by dimension, then chunk, then demand root. The root only breaks ties between demands
     * for the same chunk, which validation later rejects as duplicates.
     */
    private static final Comparator<ArchivedChunkWriteCellDemand> DEMAND_ORDER =
            Comparator.comparing(ArchivedChunkWriteCellDemand::dimension)
                    .thenComparing(ArchivedChunkWriteCellDemand::chunk)
                    .thenComparing(ArchivedChunkWriteCellDemand::rootSha256);

    /**
     * The merge key for a chunk; it orders by dimension and then by ChunkKey, and both components
     * must be non-null.
     */
    private record ChunkAddress(
            String dimension,
            ChunkKey chunk
    ) implements Comparable<ChunkAddress> {
        private ChunkAddress {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override
        public int compareTo(ChunkAddress other) {
            int result = dimension.compareTo(other.dimension);
            return result != 0 ? result : chunk.compareTo(other.chunk);
        }
    }

    /**
     * The merge key for a cell; it orders by x, then z, then y, so all heights of one column are
     * adjacent and ascending.
     */
    private record CellAddress(
            int x,
            int y,
            int z
    ) implements Comparable<CellAddress> {
        @Override
        public int compareTo(CellAddress other) {
            int result = Integer.compare(x, other.x);
            if (result == 0) {
                result = Integer.compare(z, other.z);
            }
            if (result == 0) {
                result = Integer.compare(y, other.y);
            }
            return result;
        }
    }

    /**
     * A mutable tally shared by every step of one compile call. Each field is updated as its stage
     * runs, and the receipt reads whatever values have been reached, even on rejection.
     */
    private static final class Counters {
        private int archiveChunksSubmitted;
        private int archiveDemandsSubmitted;
        private int archiveDemandsExamined;
        private int physicalCellsSubmitted;
        private int physicalCellsExamined;
        private int archivedCellsSubmitted;
        private int archivedCellsExamined;
        private int outputChunks;
        private int outputCells;
        private int outputColumns;
        private int outputIntervals;
        /**
         * These two are long because assignments and projected work are summed with exact long
         * arithmetic against long budgets.
         */
        private long outputPurposeAssignments;
        private long workUnits;

        private Counters(int archiveChunksSubmitted, int physicalCellsSubmitted) {
            this.archiveChunksSubmitted = archiveChunksSubmitted;
            this.physicalCellsSubmitted = physicalCellsSubmitted;
        }
    }

    /**
     * The input roots captured at the start of compile. Only the archived demand set root is
     * mutable, and it stays UNAVAILABLE_ROOT until the archived demands have validated.
     */
    private static final class Roots {
        private final long routeRevision;
        private final String planManifestRoot;
        private final String chunkArchiveRoot;
        private final String archivePreflightRoot;
        private final String physicalPlanRoot;
        private final String physicalDemandRoot;
        private final String evidencePolicyRoot;
        private final String evidenceLimitsRoot;
        private final String nativeLimitsRoot;
        private final String completeLimitsRoot;
        private String archivedWriteDemandSetRoot =
                CompleteNativeEvidenceDemandReceipt.UNAVAILABLE_ROOT;

        private Roots(
                long routeRevision,
                String planManifestRoot,
                String chunkArchiveRoot,
                String archivePreflightRoot,
                String physicalPlanRoot,
                String physicalDemandRoot,
                String evidencePolicyRoot,
                String evidenceLimitsRoot,
                String nativeLimitsRoot,
                String completeLimitsRoot
        ) {
            this.routeRevision = routeRevision;
            this.planManifestRoot = planManifestRoot;
            this.chunkArchiveRoot = chunkArchiveRoot;
            this.archivePreflightRoot = archivePreflightRoot;
            this.physicalPlanRoot = physicalPlanRoot;
            this.physicalDemandRoot = physicalDemandRoot;
            this.evidencePolicyRoot = evidencePolicyRoot;
            this.evidenceLimitsRoot = evidenceLimitsRoot;
            this.nativeLimitsRoot = nativeLimitsRoot;
            this.completeLimitsRoot = completeLimitsRoot;
        }

        /**
         * Reads the route revision and nine roots from the inputs once, in the same order the
         * receipt reports them.
         */
        private static Roots capture(
                VerifiedRoadPlanBundle bundle,
                PhysicalStructurePlan physicalPlan,
                PreparedPhysicalEvidenceDemand physicalDemand,
                PhysicalEvidencePolicy evidencePolicy,
                PhysicalEvidenceLimits evidenceLimits,
                NativeCurrentChunkEvidenceLimits nativeLimits,
                CompleteNativeEvidenceDemandLimits limits
        ) {
            return new Roots(
                    physicalPlan.routeRevision(),
                    bundle.manifest().rootSha256(),
                    bundle.manifest().chunkArchiveSha256(),
                    bundle.archivePreflight().rootSha256(),
                    physicalPlan.rootSha256(),
                    physicalDemand.rootSha256(),
                    evidencePolicy.rootSha256(),
                    evidenceLimits.rootSha256(),
                    nativeLimits.rootSha256(),
                    limits.rootSha256()
            );
        }

        /**
         * Compares the captured revision and nine roots with the inputs' current values. The
         * archived demand set root is not compared here, because ensureStableInputs checks the
         * demands themselves by identity.
         */
        private boolean stillMatches(
                VerifiedRoadPlanBundle bundle,
                PhysicalStructurePlan physicalPlan,
                PreparedPhysicalEvidenceDemand physicalDemand,
                PhysicalEvidencePolicy evidencePolicy,
                PhysicalEvidenceLimits evidenceLimits,
                NativeCurrentChunkEvidenceLimits nativeLimits,
                CompleteNativeEvidenceDemandLimits limits
        ) {
            return routeRevision == physicalPlan.routeRevision()
                    && planManifestRoot.equals(bundle.manifest().rootSha256())
                    && chunkArchiveRoot.equals(bundle.manifest().chunkArchiveSha256())
                    && archivePreflightRoot.equals(bundle.archivePreflight().rootSha256())
                    && physicalPlanRoot.equals(physicalPlan.rootSha256())
                    && physicalDemandRoot.equals(physicalDemand.rootSha256())
                    && evidencePolicyRoot.equals(evidencePolicy.rootSha256())
                    && evidenceLimitsRoot.equals(evidenceLimits.rootSha256())
                    && nativeLimitsRoot.equals(nativeLimits.rootSha256())
                    && completeLimitsRoot.equals(limits.rootSha256());
        }
    }

    /**
     * Carries a failure code alongside the message. Suppression and stack traces are turned off,
     * since this exception only carries control back to compile's catch block.
     */
    private static final class Abort extends RuntimeException {
        private final CompleteNativeEvidenceDemandFailure failure;

        private Abort(
                CompleteNativeEvidenceDemandFailure failure,
                String message
        ) {
            super(message, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }
}
