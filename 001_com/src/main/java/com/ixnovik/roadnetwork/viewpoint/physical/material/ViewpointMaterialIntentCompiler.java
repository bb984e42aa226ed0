/*
 * Turns a physical shape plan into a material-intent plan in a single pass that either issues
 * every chunk or returns a rejection with no plan. compile first checks the source's declared
 * counts against the limits and prices the work, then walks every source chunk and intent. For
 * each source shape it derives a material source intent, and for each intent it resolves one
 * disposition, counting everything into a mutable receipt as it goes. Output is grouped in a map
 * sorted by dimension then chunk, and a final accounting compares the counts against the source
 * plan's own receipt before the plan is issued. Abort, ArithmeticException and
 * IllegalArgumentException are all turned into a result that carries the receipt frozen at the
 * point of failure.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentKind;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeChunk;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeIntent;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeKind;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapePlan;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalSourceShape;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessTransitionProof;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/** Pure, all-or-nothing compiler from physical shape answers to material demand. */
public final class ViewpointMaterialIntentCompiler {

    /**
     * Proof token passed to ViewpointMaterialIntentPlan.issue; its private constructor means only
     * code inside this compiler can create one.
     */
    static final class PlanIssueProof implements ViewpointMaterialIntentPlan.IssueProof {
        private PlanIssueProof() {
        }
    }

    /**
     * Proof token handed to ViewpointMaterialIntentChunk.issue, creatable only inside this
     * compiler.
     */
    static final class ChunkIssueProof implements ViewpointMaterialIntentChunk.IssueProof {
        private ChunkIssueProof() {
        }
    }

    /**
     * Proof token handed to ViewpointMaterialIntent.issue, creatable only inside this compiler.
     */
    static final class IntentIssueProof implements ViewpointMaterialIntent.IssueProof {
        private IntentIssueProof() {
        }
    }

    /**
     * Proof token handed to ViewpointMaterialSourceIntent.issue, creatable only inside this
     * compiler.
     */
    static final class SourceIssueProof implements ViewpointMaterialSourceIntent.IssueProof {
        private SourceIssueProof() {
        }
    }

    /**
     * One shared instance of each token is reused for every issue call; the tokens hold no state.
     */
    private static final PlanIssueProof PLAN_ISSUE = new PlanIssueProof();
    private static final ChunkIssueProof CHUNK_ISSUE = new ChunkIssueProof();
    private static final IntentIssueProof INTENT_ISSUE = new IntentIssueProof();
    private static final SourceIssueProof SOURCE_ISSUE = new SourceIssueProof();

    /**
     * Sort key for output chunks: it orders by dimension name, then by ChunkKey's own ordering.
     * This makes the issued chunk order independent of the order in which the source lists its
     * chunks.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) implements Comparable<ChunkAddress> {
        private ChunkAddress {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override
        public int compareTo(ChunkAddress other) {
            int cmp = dimension.compareTo(other.dimension);
            return cmp == 0 ? chunk.compareTo(other.chunk) : cmp;
        }
    }

    /** Compiles with the canonical throughput limits. */
    public ViewpointMaterialIntentResult compile(ViewpointPhysicalShapePlan source) {
        // ViewpointMaterialIntentLimits.defaults() sets every limit to its hard ceiling.
        return compile(source, ViewpointMaterialIntentLimits.defaults());
    }

    /** Attempts an all-or-nothing compilation; a rejected call returns no plan. */
    public ViewpointMaterialIntentResult compile(
            ViewpointPhysicalShapePlan source, ViewpointMaterialIntentLimits limits) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(limits, "limits");
        // The receipt is built before the try block, so every rejection path can still report the
        // input counts and whatever was counted before the failure.
        MutableReceipt receipt = new MutableReceipt(source, limits);
        // Captured up front and compared again in the final accounting, so a source whose root
        // changes during compilation is rejected.
        String sourceRoot = source.rootSha256();
        try {
            preflight(source, limits);
            // Priced from the counts the source receipt declares, not from walking the chunks. For
            // example, 1 chunk, 2 intents, 3 source claims, 2 active claims and 0 transitions cost
            // 16+8+40+30+12+0 = 106.
            long workUnits = requiredWorkUnits(source);
            // Recorded before the limit check, so a WORK_LIMIT_EXCEEDED receipt shows the amount
            // that was required.
            receipt.reservedWorkUnits = workUnits;
            if (workUnits > limits.maxWorkUnits()) {
                throw abort(
                        ViewpointMaterialIntentFailure.WORK_LIMIT_EXCEEDED,
                        "required-work:" + workUnits);
            }
            // Every chunk is size-checked before any derivation starts, so an oversized chunk
            // causes rejection without any partial work.
            for (ViewpointPhysicalShapeChunk sourceChunk : source.chunks()) {
                if (sourceChunk.intentCount() > limits.maxIntentsPerChunk()) {
                    throw abort(
                            ViewpointMaterialIntentFailure.INTENTS_PER_CHUNK_LIMIT_EXCEEDED,
                            sourceChunk.dimension() + ":" + sourceChunk.chunk().x()
                                    + ":" + sourceChunk.chunk().z());
                }
            }
            TreeMap<ChunkAddress, List<ViewpointMaterialIntent>> byChunk = new TreeMap<>();
            // These sets span all chunks. An intent, source shape or active shape that appears
            // twice anywhere in the plan, as judged by equals and hashCode, is rejected.
            Set<ViewpointPhysicalShapeIntent> seenIntents = new HashSet<>();
            Set<ViewpointPhysicalSourceShape> seenSources = new HashSet<>();
            Set<ViewpointPhysicalSourceShape> seenActive = new HashSet<>();
            for (ViewpointPhysicalShapeChunk sourceChunk : source.chunks()) {
                ChunkAddress address = new ChunkAddress(
                        sourceChunk.dimension(), sourceChunk.chunk());
                List<ViewpointMaterialIntent> created =
                        new ArrayList<>(sourceChunk.intentCount());
                for (ViewpointPhysicalShapeIntent sourceIntent : sourceChunk.intents()) {
                    // Rejects the intent if it was already seen, if the plan's lookup at its
                    // position does not return this same object (an identity check), if its
                    // dimension differs from the chunk's, or if the chunk containing its x,z is
                    // not the chunk it is listed under.
                    if (!seenIntents.add(sourceIntent)
                            || source.intentAt(sourceIntent.position()).orElse(null)
                                    != sourceIntent
                            || !address.dimension().equals(sourceIntent.position().dimension())
                            || !address.chunk().equals(ChunkKey.containing(
                                    sourceIntent.position().x(),
                                    sourceIntent.position().z()))) {
                        throw abort(
                                ViewpointMaterialIntentFailure.SOURCE_ADDRESS_MISMATCH,
                                sourceIntent.position().canonicalToken());
                    }
                    // Unresolved kinds are rejected before any source shape is derived or counted.
                    rejectUnresolved(sourceIntent);
                    List<ViewpointMaterialSourceIntent> sources =
                            new ArrayList<>(sourceIntent.sourceShapes().size());
                    for (ViewpointPhysicalSourceShape sourceShape
                            : sourceIntent.sourceShapes()) {
                        // A source shape repeated within one intent, or shared by two intents,
                        // fails here.
                        if (!seenSources.add(sourceShape)) {
                            throw abort(
                                    ViewpointMaterialIntentFailure
                                            .OUTPUT_INVARIANT_MISMATCH,
                                    sourceIntent.position().canonicalToken()
                                            + ":duplicate-source");
                        }
                        // Every source shape is derived, including those that will not be
                        // selected; all of them are stored on the issued intent.
                        sources.add(derive(sourceShape));
                        receipt.sourceMaterialsDerived++;
                    }
                    // Active shapes are only checked for uniqueness and counted here;
                    // resolveDisposition ties them to a derived source for non-merge intents.
                    for (ViewpointPhysicalSourceShape active
                            : sourceIntent.activeSourceShapes()) {
                        if (!seenActive.add(active)) {
                            throw abort(
                                    ViewpointMaterialIntentFailure
                                            .OUTPUT_INVARIANT_MISMATCH,
                                    sourceIntent.position().canonicalToken()
                                            + ":duplicate-active");
                        }
                        receipt.activeSourceMaterialsAttested++;
                    }
                    ViewpointMaterialDisposition disposition =
                            resolveDisposition(sourceIntent, sources);
                    created.add(ViewpointMaterialIntent.issue(
                            INTENT_ISSUE, source.rootSha256(), sourceIntent, sources,
                            disposition));
                    receipt.outputIntents++;
                    // Counted so the final accounting can compare it with the source receipt's
                    // transitionIntents.
                    if (sourceIntent.transitionResolution().isPresent()) {
                        receipt.transitionIntents++;
                    }
                    // Material cells are tallied by shape kind. Only FULL_CUBE, ASCENDING_STAIR
                    // and GUARD_BARRIER are accepted, and any other kind aborts the whole compile.
                    if (disposition.materialCell()) {
                        receipt.materialCells++;
                        switch (disposition.shapeKind()) {
                        case FULL_CUBE -> receipt.fullCubeCells++;
                        case ASCENDING_STAIR -> receipt.stairCells++;
                        case GUARD_BARRIER -> receipt.guardCells++;
                        default -> throw abort(
                                ViewpointMaterialIntentFailure.ROLE_SHAPE_MISMATCH,
                                sourceIntent.position().canonicalToken());
                        }
                    } else {
                        receipt.clearanceReservations++;
                    }
                }
                // A chunk that produced no intents, or a second source chunk at an address already
                // filled, aborts the compile.
                if (created.isEmpty()
                        || byChunk.putIfAbsent(address, created) != null) {
                    throw abort(
                            ViewpointMaterialIntentFailure.OUTPUT_INVARIANT_MISMATCH,
                            sourceChunk.dimension() + ":" + sourceChunk.chunk().x()
                                    + ":" + sourceChunk.chunk().z());
                }
            }
            // Checked again on the distinct addresses actually built; preflight only saw the
            // declared chunkCount.
            if (byChunk.size() > limits.maxChunks()) {
                throw abort(
                        ViewpointMaterialIntentFailure.CHUNK_LIMIT_EXCEEDED,
                        "output-chunks");
            }
            // The TreeMap is iterated in ChunkAddress order, which fixes the order of the issued
            // chunks.
            List<ViewpointMaterialIntentChunk> chunks =
                    new ArrayList<>(byChunk.size());
            for (Map.Entry<ChunkAddress, List<ViewpointMaterialIntent>> entry
                    : byChunk.entrySet()) {
                chunks.add(ViewpointMaterialIntentChunk.issue(
                        CHUNK_ISSUE, entry.getKey().dimension(), entry.getKey().chunk(),
                        entry.getValue()));
            }
            receipt.outputChunks = chunks.size();
            receipt.workUnits = workUnits;
            // Final accounting: the root must be unchanged and every count must equal what the
            // source declared. The work price and the preflight limits came from those declared
            // counts, so any disagreement between the source's receipt and its contents fails
            // here.
            if (!sourceRoot.equals(source.rootSha256())
                    || seenIntents.size() != source.intentCount()
                    || receipt.sourceMaterialsDerived
                    != source.receipt().sourceClaimsAttested()
                    || receipt.activeSourceMaterialsAttested
                    != source.receipt().activeClaimsAttested()
                    || receipt.transitionIntents
                    != source.receipt().transitionIntents()
                    || receipt.outputIntents != source.intentCount()
                    || receipt.outputChunks != source.chunkCount()) {
                throw abort(
                        ViewpointMaterialIntentFailure.OUTPUT_INVARIANT_MISMATCH,
                        "final-accounting");
            }
            // Frozen once, so the plan and the result hold the same receipt.
            ViewpointMaterialIntentReceipt frozenReceipt = receipt.freeze();
            ViewpointMaterialIntentPlan plan = ViewpointMaterialIntentPlan.issue(
                    PLAN_ISSUE, source, limits, frozenReceipt, chunks);
            return new ViewpointMaterialIntentResult(
                    Optional.of(plan), ViewpointMaterialIntentFailure.NONE, "",
                    frozenReceipt);
        } catch (Abort abort) {
            // Abort carries its own failure code and a detail that is never blank.
            return reject(abort.failure, abort.getMessage(), receipt);
        } catch (ArithmeticException exception) {
            // Raised by the exact arithmetic in requiredWorkUnits.
            return reject(
                    ViewpointMaterialIntentFailure.ARITHMETIC_OVERFLOW,
                    "arithmetic-overflow", receipt);
        } catch (IllegalArgumentException exception) {
            // Covers the issue calls and the negative-count check in requiredWorkUnits. A negative
            // declared count passes preflight, because it is below every limit, and is then
            // reported here.
            return reject(
                    ViewpointMaterialIntentFailure.OUTPUT_INVARIANT_MISMATCH,
                    "output-invariant:" + exception.getMessage(), receipt);
        }
    }

    /** Returns the exact canonical material work formula for a source plan. */
    public static long requiredWorkUnits(ViewpointPhysicalShapePlan source) {
        Objects.requireNonNull(source, "source");
        return requiredWorkUnits(
                source.chunkCount(), source.intentCount(),
                source.receipt().sourceClaimsAttested(),
                source.receipt().activeClaimsAttested(),
                source.receipt().transitionIntents());
    }

    /**
     * Work = 16 + 8·chunks + 20·intents + 10·sourceClaims + 6·activeClaims + 8·transitions. Exact
     * operations throw instead of wrapping, and negative counts are refused before any arithmetic.
     */
    static long requiredWorkUnits(
            int chunks, int intents, int sourceClaims, int activeClaims,
            int transitions) {
        if (chunks < 0 || intents < 0 || sourceClaims < 0
                || activeClaims < 0 || transitions < 0) {
            throw new IllegalArgumentException(
                    "negative viewpoint material work count");
        }
        long work = 16L;
        work = Math.addExact(work, Math.multiplyExact(8L, chunks));
        work = Math.addExact(work, Math.multiplyExact(20L, intents));
        work = Math.addExact(work, Math.multiplyExact(10L, sourceClaims));
        work = Math.addExact(work, Math.multiplyExact(6L, activeClaims));
        work = Math.addExact(work, Math.multiplyExact(8L, transitions));
        return work;
    }

    /**
     * The checks run in a fixed order (intents, source materials, active materials, transitions,
     * chunks), so when several limits are exceeded, the first one in that order decides the
     * failure code.
     */
    private static void preflight(
            ViewpointPhysicalShapePlan source,
            ViewpointMaterialIntentLimits limits) {
        if (source.intentCount() > limits.maxInputIntents()) {
            throw abort(
                    ViewpointMaterialIntentFailure.INPUT_INTENT_LIMIT_EXCEEDED,
                    "input-intents");
        }
        if (source.receipt().sourceClaimsAttested()
                > limits.maxSourceMaterials()) {
            throw abort(
                    ViewpointMaterialIntentFailure.SOURCE_MATERIAL_LIMIT_EXCEEDED,
                    "source-materials");
        }
        if (source.receipt().activeClaimsAttested()
                > limits.maxActiveSourceMaterials()) {
            throw abort(
                    ViewpointMaterialIntentFailure
                            .ACTIVE_SOURCE_MATERIAL_LIMIT_EXCEEDED,
                    "active-source-materials");
        }
        if (source.receipt().transitionIntents() > limits.maxTransitions()) {
            throw abort(
                    ViewpointMaterialIntentFailure.TRANSITION_LIMIT_EXCEEDED,
                    "transitions");
        }
        if (source.chunkCount() > limits.maxChunks()) {
            throw abort(
                    ViewpointMaterialIntentFailure.CHUNK_LIMIT_EXCEEDED,
                    "chunks");
        }
    }

    /**
     * A pedestrian ramp, on the intent or on any of its source shapes, is reported before a merge.
     * Any other kind whose disposition is not resolved is reported as ROLE_SHAPE_MISMATCH.
     */
    private static void rejectUnresolved(ViewpointPhysicalShapeIntent intent) {
        if (intent.kind() == ViewpointPhysicalShapeKind
                .UNRESOLVED_PEDESTRIAN_RAMP
                || intent.sourceShapes().stream().anyMatch(source -> source.kind()
                        == ViewpointPhysicalShapeKind.UNRESOLVED_PEDESTRIAN_RAMP)) {
            throw abort(
                    ViewpointMaterialIntentFailure.UNRESOLVED_PEDESTRIAN_RAMP,
                    intent.position().canonicalToken());
        }
        if (intent.kind() == ViewpointPhysicalShapeKind.UNRESOLVED_MERGE) {
            throw abort(
                    ViewpointMaterialIntentFailure.UNRESOLVED_MERGE,
                    intent.position().canonicalToken());
        }
        if (!intent.kind().dispositionResolved()) {
            throw abort(
                    ViewpointMaterialIntentFailure.ROLE_SHAPE_MISMATCH,
                    intent.position().canonicalToken());
        }
    }

    /**
     * Decodes the source claim into a semantic, asks the role policy for a material role or a
     * clearance reservation, then issues the source intent. Each failing step maps to its own
     * failure code, with the claim's root as the detail.
     */
    static ViewpointMaterialSourceIntent derive(
            ViewpointPhysicalSourceShape source) {
        ViewpointPhysicalIntentKind.Semantic semantic;
        try {
            semantic = ViewpointPhysicalIntentKind.decode(source.sourceClaim());
        } catch (IllegalArgumentException exception) {
            throw abort(
                    ViewpointMaterialIntentFailure
                            .UNKNOWN_OR_INCOMPATIBLE_ROLE,
                    source.sourceClaim().rootSha256());
        }
        ViewpointMaterialRolePolicy.Resolution role =
                ViewpointMaterialRolePolicy.resolve(
                        semantic, source.kind(), source.ascendingDirection());
        // The failure code comes from the policy itself, so role conflicts keep their specific
        // reason.
        if (!role.successful()) {
            throw abort(role.failure(), source.sourceClaim().rootSha256());
        }
        try {
            return ViewpointMaterialSourceIntent.issue(
                    SOURCE_ISSUE, source, semantic, role.materialRole(),
                    role.clearanceReservation());
        } catch (IllegalArgumentException exception) {
            throw abort(
                    ViewpointMaterialIntentFailure.ROLE_SHAPE_MISMATCH,
                    source.sourceClaim().rootSha256()
                            + ":" + exception.getMessage());
        }
    }

    /**
     * Chooses the one derived source that decides the intent's output. A merge transition needs a
     * proved identical merge form, and the choice is made by ViewpointMaterialMergePolicy. Any
     * other intent needs exactly one active shape, which is matched to its derived source.
     */
    private static ViewpointMaterialDisposition resolveDisposition(
            ViewpointPhysicalShapeIntent intent,
            List<ViewpointMaterialSourceIntent> sources) {
        if (sources.isEmpty()) {
            throw abort(
                    ViewpointMaterialIntentFailure.OUTPUT_INVARIANT_MISMATCH,
                    intent.position().canonicalToken() + ":no-sources");
        }
        Optional<ViewpointAccessTransitionProof.Resolution> transition =
                intent.transitionResolution();
        // The switch runs only when a transition is present, because && short-circuits; only the
        // three merge kinds count as a merge.
        boolean merge = transition.isPresent()
                && switch (transition.orElseThrow().kind()) {
                case MERGE_TRAVERSABLE, MERGE_SUPPORT, MERGE_CLEARANCE -> true;
                default -> false;
                };
        ViewpointMaterialSourceIntent selected;
        if (merge) {
            if (!intent.identicalMergeFormProved()) {
                throw abort(
                        ViewpointMaterialIntentFailure
                                .AMBIGUOUS_MERGE_MATERIAL,
                        intent.position().canonicalToken());
            }
            selected = ViewpointMaterialMergePolicy.select(
                    transition.orElseThrow().kind(), sources)
                    .orElseThrow(() -> abort(
                            ViewpointMaterialIntentFailure
                                    .AMBIGUOUS_MERGE_MATERIAL,
                            intent.position().canonicalToken()));
        } else {
            if (intent.activeSourceShapes().size() != 1) {
                throw abort(
                        ViewpointMaterialIntentFailure.TRANSITION_MISMATCH,
                        intent.position().canonicalToken());
            }
            ViewpointPhysicalSourceShape active =
                    intent.activeSourceShapes().getFirst();
            // Matches by identity, so the active shape must be the very object that was derived,
            // not just an equal one.
            selected = sources.stream()
                    .filter(source -> source.sourceShape() == active).findFirst()
                    .orElseThrow(() -> abort(
                            ViewpointMaterialIntentFailure.TRANSITION_MISMATCH,
                            intent.position().canonicalToken()));
        }
        // A clearance reservation is accepted only on an intent marked reservationOnly, and it
        // yields the shared reservation instance instead of a cell.
        if (selected.clearanceReservation()) {
            if (!intent.reservationOnly()) {
                throw abort(
                        ViewpointMaterialIntentFailure.ROLE_SHAPE_MISMATCH,
                        intent.position().canonicalToken());
            }
            return ViewpointClearanceReservation.instance();
        }
        // A source that is neither a reservation nor carries a material role cannot form a cell.
        MaterialRole role =
                selected.materialRole().orElseThrow(() -> abort(
                        ViewpointMaterialIntentFailure.ROLE_SHAPE_MISMATCH,
                        intent.position().canonicalToken()));
        try {
            return new ViewpointMaterialCell(
                    role, intent.kind(), intent.ascendingDirection(),
                    intent.guardProfile());
        } catch (IllegalArgumentException exception) {
            throw abort(
                    ViewpointMaterialIntentFailure.ROLE_SHAPE_MISMATCH,
                    intent.position().canonicalToken() + ":" + exception.getMessage());
        }
    }

    /**
     * A rejected result always has an empty plan; a blank detail falls back to the failure's name.
     */
    private static ViewpointMaterialIntentResult reject(
            ViewpointMaterialIntentFailure failure, String detail,
            MutableReceipt receipt) {
        return new ViewpointMaterialIntentResult(
                Optional.empty(), failure, nonBlank(detail, failure.name()),
                receipt.freeze());
    }

    private static Abort abort(
            ViewpointMaterialIntentFailure failure, String detail) {
        return new Abort(failure, nonBlank(detail, failure.name()));
    }

    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Suppression and stack-trace capture are switched off, which keeps creating it cheap. It only
     * carries a failure code from deep helpers back to compile.
     */
    private static final class Abort extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final ViewpointMaterialIntentFailure failure;

        private Abort(ViewpointMaterialIntentFailure failure, String detail) {
            super(detail, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * The input fields are fixed from the source's declared counts when the receipt is built. The
     * counters grow during compile, and freeze can snapshot them at any point, including after a
     * partial run.
     */
    private static final class MutableReceipt {
        private final int inputIntents;
        private final int inputSourceMaterials;
        private final int inputActiveSourceMaterials;
        private final int inputTransitions;
        private final int inputChunks;
        private final String limitsRootSha256;
        private int sourceMaterialsDerived;
        private int activeSourceMaterialsAttested;
        private int transitionIntents;
        private int outputIntents;
        private int materialCells;
        private int clearanceReservations;
        private int fullCubeCells;
        private int stairCells;
        private int guardCells;
        private int outputChunks;
        private long reservedWorkUnits;
        private long workUnits;

        private MutableReceipt(
                ViewpointPhysicalShapePlan source,
                ViewpointMaterialIntentLimits limits) {
            inputIntents = source.intentCount();
            inputSourceMaterials =
                    source.receipt().sourceClaimsAttested();
            inputActiveSourceMaterials =
                    source.receipt().activeClaimsAttested();
            inputTransitions = source.receipt().transitionIntents();
            inputChunks = source.chunkCount();
            limitsRootSha256 = limits.rootSha256();
        }

        private ViewpointMaterialIntentReceipt freeze() {
            return new ViewpointMaterialIntentReceipt(
                    inputIntents, inputSourceMaterials,
                    inputActiveSourceMaterials, inputTransitions, inputChunks,
                    sourceMaterialsDerived, activeSourceMaterialsAttested,
                    transitionIntents, outputIntents, materialCells,
                    clearanceReservations, fullCubeCells, stairCells,
                    guardCells, outputChunks, reservedWorkUnits, workUnits,
                    limitsRootSha256);
        }
    }
}
