/*
 * Compiles a structure plan into per-chunk physical cell intents, failing fast and returning
 * either a plan or a failure code with a receipt. compile first checks the input counts against
 * the limits and reserves a work-unit cost, then indexes every unit's transition resolutions by
 * position and groups each chunk's active claims by cell position. Each position becomes one cell
 * intent, which is bucketed by dimension and chunk, issued as chunk intents and wrapped in a plan.
 * Every check throws a private Abort, and that exception, overflow and IllegalArgumentException
 * all end in reject, which freezes the shared MutableReceipt into the result.
 */
package com.ixnovik.roadnetwork.viewpoint.physical;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureChunk;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructurePlan;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureUnit;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessTransitionProof;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Compiles a structure plan into physical cell intents grouped by chunk. */
public final class ViewpointPhysicalIntentCompiler {
    /**
     * One shared token per issue factory, passed as the first argument of each issue call; the
     * private constructors mean only code in this class can create them.
     */
    private static final PlanIssueProof PLAN_ISSUE = new PlanIssueProof();
    private static final ChunkIssueProof CHUNK_ISSUE = new ChunkIssueProof();
    private static final CellIssueProof CELL_ISSUE = new CellIssueProof();

    static final class PlanIssueProof implements ViewpointPhysicalIntentPlan.IssueProof { private PlanIssueProof() {} }
    static final class ChunkIssueProof implements ViewpointPhysicalIntentChunk.IssueProof { private ChunkIssueProof() {} }
    static final class CellIssueProof implements ViewpointPhysicalCellIntent.IssueProof { private CellIssueProof() {} }

    /**
     * Uses ViewpointPhysicalIntentLimits.defaults() for every bound.
     */
    public ViewpointPhysicalIntentResult compile(final ViewpointAccessStructurePlan source) { return compile(source, ViewpointPhysicalIntentLimits.defaults()); }
    public ViewpointPhysicalIntentResult compile(final ViewpointAccessStructurePlan source, final ViewpointPhysicalIntentLimits limits) {
        Objects.requireNonNull(source, "source"); Objects.requireNonNull(limits, "limits");
        // The receipt is built before any check, so even a preflight rejection reports the input
        // counts.
        final MutableReceipt receipt = new MutableReceipt(source, limits);
        // Captured now and compared again during final accounting.
        final String rootSha256 = source.rootSha256();
        try {
            preflight(source, limits);
            // reservedWorkUnits is recorded before the limit test, so a WORK_LIMIT_EXCEEDED
            // receipt still shows the cost that was needed.
            final long required = requiredWorkUnits(source); receipt.reservedWorkUnits = required;
            if (required > limits.maxWorkUnits()) throw abort(ViewpointPhysicalIntentFailure.WORK_LIMIT_EXCEEDED, "required-work:" + required);
            // Positions are kept in canonical order, and a position resolved twice, by one unit or
            // by two, aborts the compile.
            final TreeMap<RoadPosition, ViewpointAccessTransitionProof.Resolution> transitions = new TreeMap<>(RoadPosition.CANONICAL_ORDER);
            for (final ViewpointAccessStructureUnit unit : source.units()) for (final ViewpointAccessTransitionProof.Resolution resolution : unit.transitionProof().resolutions()) {
                if (transitions.putIfAbsent(resolution.position(), resolution) != null) throw abort(ViewpointPhysicalIntentFailure.DUPLICATE_TRANSITION_POSITION, resolution.position().canonicalToken());
            }
            // The distinct resolved positions must equal the count declared in the source receipt.
            if (transitions.size() != source.receipt().transitionResolutions()) throw abort(ViewpointPhysicalIntentFailure.TRANSITION_COVERAGE_MISMATCH, "transition-count");
            final TreeMap<RoadPosition, ArrayList<ViewpointAccessStructureClaim>> byPosition = new TreeMap<>(RoadPosition.CANONICAL_ORDER);
            // Incremented with addExact, so overflow becomes an ARITHMETIC_OVERFLOW rejection.
            int active = 0;
            for (final ViewpointAccessStructureChunk chunk : source.chunks()) {
                // The per-chunk limit is tested on the declared claimCount before its claims are
                // read.
                if (chunk.claimCount() > limits.maxActiveClaimsPerChunk()) throw abort(ViewpointPhysicalIntentFailure.ACTIVE_CLAIMS_PER_CHUNK_LIMIT_EXCEEDED, chunk.dimension() + ":" + chunk.chunk().x() + ":" + chunk.chunk().z());
                for (final ViewpointAccessStructureClaim claim : chunk.claims()) {
                    active = Math.addExact(active, 1);
                    // Each claim must carry the same dimension and chunk as the chunk that lists
                    // it.
                    if (!chunk.dimension().equals(claim.position().dimension()) || !chunk.chunk().equals(claim.chunk())) throw abort(ViewpointPhysicalIntentFailure.SOURCE_ADDRESS_MISMATCH, claim.position().canonicalToken());
                    byPosition.computeIfAbsent(claim.position(), ignored -> new ArrayList<>(2)).add(claim);
                }
            }
            // Both the claim total and the number of distinct positions must match the source's
            // own counts.
            if (active != source.claimCount() || byPosition.size() != source.uniqueCellCount()) throw abort(ViewpointPhysicalIntentFailure.OUTPUT_INVARIANT_MISMATCH, "active-source-count");
            // Ordered by ChunkAddress.compareTo, so chunks come out sorted by dimension, then
            // chunk key.
            final TreeMap<ChunkAddress, ArrayList<ViewpointPhysicalCellIntent>> intentsByChunk = new TreeMap<>();
            final HashSet<ViewpointAccessStructureClaim> attestedClaims = new HashSet<>();
            for (final Map.Entry<RoadPosition, ArrayList<ViewpointAccessStructureClaim>> entry : byPosition.entrySet()) {
                final RoadPosition position = entry.getKey();
                // Sorted by the claims' natural order so it can be compared with the sorted
                // effective claims of a transition.
                final List<ViewpointAccessStructureClaim> claims = entry.getValue().stream().sorted().toList();
                final Optional<ViewpointAccessTransitionProof.Resolution> transition = Optional.ofNullable(transitions.get(position));
                // A cell without a transition must hold exactly one claim; for example, two claims
                // at a position with no resolution abort here.
                if (transition.isEmpty() && claims.size() != 1) throw abort(ViewpointPhysicalIntentFailure.UNPROVED_MULTI_CLAIM_CELL, position.canonicalToken());
                // With a transition present, its effective claims must equal exactly the claims
                // found at the cell.
                if (transition.isPresent() && !transition.orElseThrow().effectiveClaims().stream().sorted().toList().equals(claims)) throw abort(ViewpointPhysicalIntentFailure.TRANSITION_COVERAGE_MISMATCH, position.canonicalToken());
                // The unit comes from the first claim's viewpoint, and every claim at the cell
                // must name that same viewpoint.
                final ViewpointAccessStructureUnit unit = source.unit(claims.getFirst().viewpointId()).orElse(null);
                if (unit == null || claims.stream().anyMatch(claim -> !claim.viewpointId().equals(unit.viewpointId()))) throw abort(ViewpointPhysicalIntentFailure.SOURCE_ADDRESS_MISMATCH, position.canonicalToken() + ":unit");
                final ViewpointPhysicalCellIntent intent;
                // An IllegalArgumentException from issue is translated by cellFailure, with its
                // message appended to the detail.
                try { intent = ViewpointPhysicalCellIntent.issue(CELL_ISSUE, source.rootSha256(), unit.rootSha256(), claims, transition); }
                catch (final IllegalArgumentException rejected) { throw abort(cellFailure(rejected.getMessage()), position.canonicalToken() + ":" + rejected.getMessage()); }
                // The chunk is recomputed from the issued intent's x and z, not taken from the
                // claim.
                final ChunkAddress address = new ChunkAddress(position.dimension(), ChunkKey.containing(intent.position().x(), intent.position().z()));
                final ArrayList<ViewpointPhysicalCellIntent> chunkIntents = intentsByChunk.computeIfAbsent(address, ignored -> new ArrayList<>());
                // Tested before adding, so a limit of n admits n intents and the next one aborts.
                if (chunkIntents.size() >= limits.maxIntentsPerChunk()) throw abort(ViewpointPhysicalIntentFailure.INTENTS_PER_CHUNK_LIMIT_EXCEEDED, address.dimension + ":" + address.chunk.x() + ":" + address.chunk.z());
                chunkIntents.add(intent);
                // Each source claim may be attested by only one intent across the whole plan.
                for (final ViewpointAccessStructureClaim claim : intent.sourceClaims()) { if (!attestedClaims.add(claim)) throw abort(ViewpointPhysicalIntentFailure.OUTPUT_INVARIANT_MISMATCH, position.canonicalToken() + ":duplicate-source-provenance"); receipt.sourceClaimsAttested++; }
                receipt.intentsCompiled++; if (transition.isPresent()) receipt.transitionIntents++;
                if (intent.kind().unresolvedMixedPhysicalState()) receipt.unresolvedMixedIntents++;
            }
            // Tested again on the output, since intents are bucketed by their recomputed chunks.
            if (intentsByChunk.size() > limits.maxChunks()) throw abort(ViewpointPhysicalIntentFailure.CHUNK_LIMIT_EXCEEDED, "output-chunks");
            final ArrayList<ViewpointPhysicalIntentChunk> chunks = new ArrayList<>(intentsByChunk.size());
            for (final Map.Entry<ChunkAddress, ArrayList<ViewpointPhysicalCellIntent>> entry : intentsByChunk.entrySet()) chunks.add(ViewpointPhysicalIntentChunk.issue(CHUNK_ISSUE, entry.getKey().dimension, entry.getKey().chunk, entry.getValue()));
            // workUnits is set only on this success path, and reject clears it, so rejected receipts keep it at zero.
            receipt.outputChunks = chunks.size(); receipt.workUnits = required;
            // The root hash must be unchanged, and the intents, attested source claims and
            // transition intents must match the source's counts.
            if (!rootSha256.equals(source.rootSha256()) || receipt.intentsCompiled != source.uniqueCellCount() || receipt.sourceClaimsAttested != source.sourceClaimCount() || receipt.transitionIntents != source.receipt().transitionResolutions()) throw abort(ViewpointPhysicalIntentFailure.OUTPUT_INVARIANT_MISMATCH, "final-accounting");
            // Frozen before the plan is issued; if issue throws IllegalArgumentException, reject
            // zeroes workUnits and freezes again.
            final ViewpointPhysicalIntentReceipt issuedReceipt = receipt.freeze();
            final ViewpointPhysicalIntentPlan plan = ViewpointPhysicalIntentPlan.issue(PLAN_ISSUE, source, limits, issuedReceipt, chunks);
            return new ViewpointPhysicalIntentResult(Optional.of(plan), ViewpointPhysicalIntentFailure.NONE, "", issuedReceipt);
        } catch (final Abort aborted) { return reject(aborted.failure, aborted.getMessage(), receipt); }
        // Overflow and invalid output are reported with the same frozen receipt as every other failure.
        catch (final ArithmeticException overflow) { return reject(ViewpointPhysicalIntentFailure.ARITHMETIC_OVERFLOW, "arithmetic-overflow", receipt); }
        catch (final IllegalArgumentException invalidOutput) { return reject(ViewpointPhysicalIntentFailure.OUTPUT_INVARIANT_MISMATCH, "output-invariant:" + invalidOutput.getMessage(), receipt); }
    }

    /**
     * Weighted sum of the source counts: 8 + 4 per unit + 8 per transition + 6 per chunk + 10 per
     * claim + 14 per unique cell. With 1 unit, no transitions, 1 chunk, 2 claims and 2 cells:
     * 8+4+0+6+20+28 = 66. Overflow throws ArithmeticException, which compile turns into
     * ARITHMETIC_OVERFLOW.
     */
    public static long requiredWorkUnits(final ViewpointAccessStructurePlan source) {
        Objects.requireNonNull(source, "source");
        long work = 8L;
        work = Math.addExact(work, Math.multiplyExact(4L, source.unitCount()));
        work = Math.addExact(work, Math.multiplyExact(8L, source.receipt().transitionResolutions()));
        work = Math.addExact(work, Math.multiplyExact(6L, source.chunkCount()));
        work = Math.addExact(work, Math.multiplyExact(10L, source.claimCount()));
        return Math.addExact(work, Math.multiplyExact(14L, source.uniqueCellCount()));
    }
    /**
     * Checks run in a fixed order and the first exceeded limit is the one reported.
     */
    private static void preflight(final ViewpointAccessStructurePlan source, final ViewpointPhysicalIntentLimits limits) {
        if (source.unitCount() > limits.maxUnits()) throw abort(ViewpointPhysicalIntentFailure.UNIT_LIMIT_EXCEEDED, "units");
        if (source.sourceClaimCount() > limits.maxSourceClaims()) throw abort(ViewpointPhysicalIntentFailure.SOURCE_CLAIM_LIMIT_EXCEEDED, "source-claims");
        if (source.claimCount() > limits.maxActiveClaims()) throw abort(ViewpointPhysicalIntentFailure.ACTIVE_CLAIM_LIMIT_EXCEEDED, "active-claims");
        if (source.uniqueCellCount() > limits.maxUniqueCells()) throw abort(ViewpointPhysicalIntentFailure.UNIQUE_CELL_LIMIT_EXCEEDED, "unique-cells");
        if (source.receipt().transitionResolutions() > limits.maxTransitions()) throw abort(ViewpointPhysicalIntentFailure.TRANSITION_LIMIT_EXCEEDED, "transitions");
        if (source.chunkCount() > limits.maxChunks()) throw abort(ViewpointPhysicalIntentFailure.CHUNK_LIMIT_EXCEEDED, "chunks");
    }
    /**
     * The receipt is frozen as it stands apart from workUnits, which a rejection reports as zero,
     * so its other counters show how far compilation got before the failure.
     */
    private static ViewpointPhysicalIntentResult reject(final ViewpointPhysicalIntentFailure failure, final String detail, final MutableReceipt receipt) {
        receipt.workUnits = 0L;
        return new ViewpointPhysicalIntentResult(Optional.empty(), failure, detail, receipt.freeze());
    }
    /**
     * Returns rather than throws, so call sites write throw abort(...) and the compiler sees the
     * branch end.
     */
    private static Abort abort(final ViewpointPhysicalIntentFailure failure, final String detail) { return new Abort(failure, detail); }
    /**
     * Order matters: the role test runs first, so a role message that also contains TRANSITION
     * still maps to UNKNOWN_OR_INCOMPATIBLE_ROLE. A null message or an unmatched one maps to
     * OUTPUT_INVARIANT_MISMATCH.
     */
    private static ViewpointPhysicalIntentFailure cellFailure(final String detail) {
        if (detail != null && (detail.startsWith("UNKNOWN_OR_INCOMPATIBLE_VIEWPOINT_ROLE") || detail.equals("CONFLICTING_STAIR_DIRECTIONS"))) return ViewpointPhysicalIntentFailure.UNKNOWN_OR_INCOMPATIBLE_ROLE;
        if (detail != null && detail.contains("UNPROVED_MULTI_CLAIM")) return ViewpointPhysicalIntentFailure.UNPROVED_MULTI_CLAIM_CELL;
        if (detail != null && (detail.contains("TRANSITION") || detail.contains("CLIPPED"))) return ViewpointPhysicalIntentFailure.TRANSITION_COVERAGE_MISMATCH;
        return ViewpointPhysicalIntentFailure.OUTPUT_INVARIANT_MISMATCH;
    }

    /**
     * Sorted by dimension string first, then by the chunk key's own ordering.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) implements Comparable<ChunkAddress> {
        private ChunkAddress { Objects.requireNonNull(dimension, "dimension"); Objects.requireNonNull(chunk, "chunk"); }
        @Override public int compareTo(final ChunkAddress other) { final int byDimension = dimension.compareTo(other.dimension); return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk); }
    }
    private static final class Abort extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final ViewpointPhysicalIntentFailure failure;
        /**
         * Suppression and stack traces are disabled, since the exception only carries a failure
         * code and its detail message.
         */
        private Abort(final ViewpointPhysicalIntentFailure failure, final String detail) { super(detail, null, false, false); this.failure = Objects.requireNonNull(failure, "failure"); }
    }
    /**
     * Input counts are fixed at construction, output counters are advanced by compile, and freeze
     * copies both into an immutable receipt.
     */
    private static final class MutableReceipt {
        private final int inputUnits;
        private final int inputSourceClaims;
        private final int inputActiveClaims;
        private final int inputUniqueCells;
        private final int inputTransitions;
        private final int inputChunks;
        private final String limitsRootSha256;
        private int intentsCompiled;
        private int sourceClaimsAttested;
        private int transitionIntents;
        private int unresolvedMixedIntents;
        private int outputChunks;
        /**
         * Set before the work limit test; workUnits gets the same value only on success.
         */
        private long reservedWorkUnits;
        private long workUnits;

        private MutableReceipt(final ViewpointAccessStructurePlan source, final ViewpointPhysicalIntentLimits limits) {
            inputUnits = source.unitCount();
            inputSourceClaims = source.sourceClaimCount();
            inputActiveClaims = source.claimCount();
            inputUniqueCells = source.uniqueCellCount();
            inputTransitions = source.receipt().transitionResolutions();
            inputChunks = source.chunkCount();
            this.limitsRootSha256 = limits.rootSha256();
        }

        private ViewpointPhysicalIntentReceipt freeze() {
            return new ViewpointPhysicalIntentReceipt(inputUnits, inputSourceClaims, inputActiveClaims, inputUniqueCells, inputTransitions, inputChunks, sourceClaimsAttested, intentsCompiled, transitionIntents, unresolvedMixedIntents, outputChunks, reservedWorkUnits, workUnits, limitsRootSha256);
        }
    }
}
