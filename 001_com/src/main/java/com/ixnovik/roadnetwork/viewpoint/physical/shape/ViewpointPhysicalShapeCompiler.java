/*
 * Turns a decoded physical intent plan, its paired structure plan and its decoded access set into
 * a chunk-grouped shape plan with a receipt, or into a typed rejection. The public compile method
 * checks count limits, reserves work units and matches the root hashes of the three inputs. It
 * then indexes every stair and ramp plan as per-cell role tokens plus stair tread shapes. Each
 * intent's source claims are matched against that index to give source forms, and each intent is
 * reduced to one shape kind. Guard barriers then get neighbour masks, and the intents are grouped
 * into canonically ordered chunks. Failures travel as a private unchecked Abort that compile turns
 * into a rejection carrying the counters reached so far.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.shape;

import com.ixnovik.roadnetwork.access.DecodedAccessPlanSet;
import com.ixnovik.roadnetwork.access.RampPlanner;
import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalCellIntent;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentChunk;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentKind;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentPlan;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureComponent;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructurePlan;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessTransitionProof;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Deterministic compiler from exact access evidence to bounded physical geometry.
 *
 * <p>Every access component is checked against its stored access-plan root and canonical role
 * token. Platform components use their canonical {@code PLATFORM:} role. Stair treads are
 * grouped into rows of exactly three coplanar treads perpendicular to the stair direction; a row
 * whose predecessor row lies one level lower becomes
 * {@link ViewpointPhysicalShapeKind#ASCENDING_STAIR}, a row with a level predecessor becomes
 * {@link ViewpointPhysicalShapeKind#FULL_CUBE}.
 *
 * <p>Guard barriers get a neighbor profile across three levels. Merge transitions keep one form
 * only when both source forms are identical and resolved; otherwise they stay
 * {@link ViewpointPhysicalShapeKind#UNRESOLVED_MERGE}. Vehicle ramp surfaces are full cubes,
 * while pedestrian ramp surfaces stay {@link ViewpointPhysicalShapeKind#UNRESOLVED_PEDESTRIAN_RAMP}.
 */
public final class ViewpointPhysicalShapeCompiler {
    /**
     * Proof token types handed to the issue factories of the shape, chunk, intent and source-shape
     * types; their private constructors mean only code inside this compiler can create instances.
     */
    static final class PlanIssueProof implements ViewpointPhysicalShapePlan.IssueProof { private PlanIssueProof() {} }
    static final class ChunkIssueProof implements ViewpointPhysicalShapeChunk.IssueProof { private ChunkIssueProof() {} }
    static final class IntentIssueProof implements ViewpointPhysicalShapeIntent.IssueProof { private IntentIssueProof() {} }
    static final class SourceShapeIssueProof implements ViewpointPhysicalSourceShape.IssueProof { private SourceShapeIssueProof() {} }

    /**
     * One shared token instance per factory, reused for every issue call in every compile run.
     */
    private static final PlanIssueProof PLAN_ISSUE = new PlanIssueProof();
    private static final ChunkIssueProof CHUNK_ISSUE = new ChunkIssueProof();
    private static final IntentIssueProof INTENT_ISSUE = new IntentIssueProof();
    private static final SourceShapeIssueProof SOURCE_ISSUE = new SourceShapeIssueProof();

    /**
     * Position key without a dimension, used only inside a single access plan, whose cells all
     * share one dimension.
     */
    private record CellKey(int x, int y, int z) {}
    /**
     * Grouping key for output chunks; the TreeMap in compile relies on this ordering (dimension
     * string first, then chunk) to emit chunks in a deterministic order.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) implements Comparable<ChunkAddress> {
        private ChunkAddress {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }
        @Override public int compareTo(ChunkAddress other) {
            final int byDimension = dimension.compareTo(other.dimension);
            return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
        }
    }
    /**
     * Form derived for one source claim; the constructor keeps the rule that a direction is
     * present exactly when the kind is ASCENDING_STAIR.
     */
    private record SourceForm(ViewpointPhysicalShapeKind kind,
                              Optional<StairPlanner.Direction> direction) {
        private SourceForm {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(direction, "direction");
            if (kind == ViewpointPhysicalShapeKind.ASCENDING_STAIR != direction.isPresent()) {
                throw new IllegalArgumentException("INVALID_SOURCE_FORM_DIRECTION");
            }
        }
    }
    /**
     * Per-cell intermediate result held between claim matching and the guard-profile pass;
     * identicalMergeFormProved is true only for merge transitions whose two sources share one
     * resolved form.
     */
    private record Draft(ViewpointPhysicalCellIntent sourceIntent,
                         List<ViewpointPhysicalSourceShape> sourceShapes,
                         ViewpointPhysicalShapeKind kind,
                         Optional<StairPlanner.Direction> direction,
                         boolean identicalMergeFormProved) {}

    /** Derived support form for one exact stair tread position using static geometry only. */
    record TreadProfile(ViewpointPhysicalShapeKind kind,
                        Optional<StairPlanner.Direction> ascendingDirection) {
        /**
         * Accepts only FULL_CUBE or ASCENDING_STAIR, and requires a direction exactly for
         * ASCENDING_STAIR; any other kind throws IllegalArgumentException.
         */
        TreadProfile {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(ascendingDirection, "ascendingDirection");
            if ((kind == ViewpointPhysicalShapeKind.ASCENDING_STAIR)
                    != ascendingDirection.isPresent()
                    || (kind != ViewpointPhysicalShapeKind.ASCENDING_STAIR
                    && kind != ViewpointPhysicalShapeKind.FULL_CUBE)) {
                throw new IllegalArgumentException("INVALID_TREAD_PROFILE");
            }
        }
    }

    /**
     * Lookup data for one decoded access plan: the role token stored at each cell, in the same
     * text form that structure claims carry, plus tread shapes for stairs (empty for ramps).
     */
    private static final class AccessEvidence {
        private final String accessId;
        private final String rootSha256;
        private final boolean stair;
        private final boolean vehicleRamp;
        private final Map<CellKey, String> roleTokens;
        private final Map<CellKey, ViewpointPhysicalShapeKind> treadShapes;

        private AccessEvidence(String accessId, String rootSha256, boolean stair,
                               boolean vehicleRamp, Map<CellKey, String> roleTokens,
                               Map<CellKey, ViewpointPhysicalShapeKind> treadShapes) {
            this.accessId = accessId;
            this.rootSha256 = rootSha256;
            this.stair = stair;
            this.vehicleRamp = vehicleRamp;
            // Map.copyOf makes both maps immutable and throws on null keys or values.
            this.roleTokens = Map.copyOf(roleTokens);
            this.treadShapes = Map.copyOf(treadShapes);
        }

        /**
         * Stair tokens have the form "STAIR:<role>:<ascending direction>"; a position listed twice
         * aborts with INVALID_STAIR_PROFILE. treadShapes also validates the whole stair geometry,
         * so a malformed stair fails here, before any claim is matched.
         */
        static AccessEvidence stair(StairPlanner.Plan plan) {
            final HashMap<CellKey, String> tokens = new HashMap<>(plan.cells().size());
            for (StairPlanner.Cell cell : plan.cells()) {
                final String token = "STAIR:" + cell.role().name() + ":"
                        + cell.ascendingDirection().name();
                if (tokens.putIfAbsent(key(cell.position()), token) != null) {
                    throw invalidStair("duplicate-cell:" + plan.accessId());
                }
            }
            return new AccessEvidence(plan.accessId(), plan.rootSha256(), true, false,
                    tokens, treadShapes(plan));
        }

        /**
         * Ramp geometry is revalidated before indexing; tokens are "RAMP:<role>" with no
         * direction, and the vehicle flag comes from plan.vehicleRoute().
         */
        static AccessEvidence ramp(RampPlanner.Plan plan) {
            revalidateRamp(plan);
            final HashMap<CellKey, String> tokens = new HashMap<>(plan.cells().size());
            for (RampPlanner.Cell cell : plan.cells()) {
                final String token = "RAMP:" + cell.role().name();
                if (tokens.putIfAbsent(key(cell.position()), token) != null) {
                    throw abort(ViewpointPhysicalShapeFailure.ACCESS_COMPONENT_MISMATCH,
                            "duplicate-ramp-cell:" + plan.accessId());
                }
            }
            return new AccessEvidence(plan.accessId(), plan.rootSha256(), false,
                    plan.vehicleRoute(), tokens, Map.of());
        }

        private static CellKey key(StairPlanner.Position position) {
            return new CellKey(position.x(), position.y(), position.z());
        }

        private static CellKey key(RampPlanner.Position position) {
            return new CellKey(position.x(), position.y(), position.z());
        }
    }

    /**
     * Compile with {@link ViewpointPhysicalShapeLimits#defaults()}.
     *
     * @param plan decoded physical viewpoint plan
     * @param structure paired structure plan
     * @param accesses paired decoded access set
     * @return receipt-backed physical shape plan or terminal rejection
     */
    public ViewpointPhysicalShapeResult compile(ViewpointPhysicalIntentPlan plan,
                                                ViewpointAccessStructurePlan structure,
                                                DecodedAccessPlanSet accesses) {
        // Delegates with the default limit envelope.
        return compile(plan, structure, accesses, ViewpointPhysicalShapeLimits.defaults());
    }

    /**
     * Compile all bound inputs to one shape plan or return a typed terminal rejection.
     *
     * @param plan decoded physical viewpoint plan
     * @param structure paired structure plan
     * @param accesses paired decoded access set
     * @param limits complete finite resource envelope
     * @return receipt-backed physical shape plan or terminal rejection
     */
    public ViewpointPhysicalShapeResult compile(ViewpointPhysicalIntentPlan plan,
                                                ViewpointAccessStructurePlan structure,
                                                DecodedAccessPlanSet accesses,
                                                ViewpointPhysicalShapeLimits limits) {
        // The null messages name the parameter roles rather than the parameter names ("physical"
        // for plan).
        Objects.requireNonNull(plan, "physical");
        Objects.requireNonNull(structure, "structure");
        Objects.requireNonNull(accesses, "accesses");
        Objects.requireNonNull(limits, "limits");

        // Built before the try block so every rejection, even one from preflight, carries the
        // input counts; the progress counters are then filled in as compilation advances.
        final MutableReceipt counters = new MutableReceipt(plan, structure, accesses, limits);
        // Roots captured before any work so the final accounting can confirm the input plans still
        // report the same roots afterwards.
        final String inputPhysicalRoot = plan.rootSha256();
        final String inputStructureRoot = structure.rootSha256();
        try {
            // Count limits are checked before requiredWorkUnits so the weighted sum only sees
            // counts already within the limits; any overflow in that sum still surfaces as
            // ARITHMETIC_OVERFLOW through the catch below.
            preflight(plan, structure, accesses, limits);
            final long reserved = requiredWorkUnits(plan, structure, accesses);
            // Recorded before the comparison, so a WORK_LIMIT_EXCEEDED rejection reports how many
            // units were required.
            counters.reservedWorkUnits = reserved;
            if (reserved > limits.maxWorkUnits()) {
                throw abort(ViewpointPhysicalShapeFailure.WORK_LIMIT_EXCEEDED,
                        "required-work:" + reserved);
            }
            verifyIdentities(plan, structure, accesses);
            // Early check on the input chunks' own counts; the output grouping repeats the check
            // because it recomputes each chunk from the intent position.
            for (ViewpointPhysicalIntentChunk chunk : plan.chunks()) {
                if (chunk.intentCount() > limits.maxIntentsPerChunk()) {
                    throw abort(ViewpointPhysicalShapeFailure.INTENTS_PER_CHUNK_LIMIT_EXCEEDED,
                            chunk.dimension() + ":" + chunk.chunk().x() + ":"
                                    + chunk.chunk().z());
                }
            }

            // Every stair and ramp plan is validated and indexed here, even plans no claim refers
            // to, so one malformed access plan rejects the whole compile.
            final Map<String, AccessEvidence> access = indexAccess(accesses);
            // Keyed by canonical position order so output order does not depend on input order,
            // and so a second intent at an already-seen position is caught by putIfAbsent.
            final TreeMap<RoadPosition, Draft> ordered = new TreeMap<>(
                    RoadPosition.CANONICAL_ORDER);
            // Shared across all cells: each source claim and each active claim may appear in only
            // one cell across the whole plan.
            final HashSet<ViewpointAccessStructureClaim> sourceClaims = new HashSet<>();
            final HashSet<ViewpointAccessStructureClaim> activeClaims = new HashSet<>();
            for (ViewpointPhysicalCellIntent cell : plan.intents()) {
                final ArrayList<ViewpointPhysicalSourceShape> sourceShapes =
                        new ArrayList<>(2);
                for (ViewpointAccessStructureClaim claim : cell.sourceClaims()) {
                    // Form derivation runs before the duplicate check, so a claim that does not
                    // match its access plan is reported as ACCESS_COMPONENT_MISMATCH rather than
                    // as a duplicate.
                    final SourceForm form = deriveSourceForm(claim, access);
                    sourceShapes.add(ViewpointPhysicalSourceShape.issue(SOURCE_ISSUE,
                            claim, form.kind(), form.direction()));
                    if (!sourceClaims.add(claim)) {
                        throw abort(ViewpointPhysicalShapeFailure.OUTPUT_BIJECTION_MISMATCH,
                                claim.rootSha256() + ":duplicate-source");
                    }
                    counters.sourceClaimsAttested++;
                }
                for (ViewpointAccessStructureClaim claim : cell.activeClaims()) {
                    if (!activeClaims.add(claim)) {
                        throw abort(ViewpointPhysicalShapeFailure.OUTPUT_BIJECTION_MISMATCH,
                                claim.rootSha256() + ":duplicate-active");
                    }
                    counters.activeClaimsAttested++;
                }
                // draft() reduces the cell's source shapes to one kind according to its transition
                // resolution; it may abort with a bijection or transition mismatch.
                final Draft draft = draft(cell, sourceShapes);
                if (ordered.putIfAbsent(cell.position(), draft) != null) {
                    throw abort(ViewpointPhysicalShapeFailure.OUTPUT_BIJECTION_MISMATCH,
                            cell.position().canonicalToken());
                }
            }
            // Bijection check: the distinct claims seen must equal the structure's counts and the
            // distinct positions must equal the intent count. For example, a structure declaring 5
            // source claims while the intents name only 4 fails here.
            if (sourceClaims.size() != structure.sourceClaimCount()
                    || activeClaims.size() != structure.claimCount()
                    || ordered.size() != plan.intentCount()) {
                throw abort(ViewpointPhysicalShapeFailure.OUTPUT_BIJECTION_MISMATCH,
                        "source-attestation");
            }

            // All barrier positions are collected in a full pass first, because a barrier's
            // profile depends on neighbours that may come later in canonical order.
            final HashSet<RoadPosition> barriers = new HashSet<>();
            ordered.forEach((position, draft) -> {
                if (draft.kind().guardBarrier()) {
                    barriers.add(position);
                }
            });

            final TreeMap<ChunkAddress, ArrayList<ViewpointPhysicalShapeIntent>> grouped =
                    new TreeMap<>();
            for (Map.Entry<RoadPosition, Draft> source : ordered.entrySet()) {
                final RoadPosition position = source.getKey();
                final Draft draft = source.getValue();
                // Only guard-barrier kinds carry a neighbour profile; every other kind gets an
                // empty Optional.
                final Optional<ViewpointGuardNeighborProfile> profile = draft.kind()
                        .guardBarrier()
                        ? Optional.of(guardProfile(position, barriers))
                        : Optional.empty();
                final ViewpointPhysicalShapeIntent shape = ViewpointPhysicalShapeIntent.issue(
                        INTENT_ISSUE, plan.rootSha256(), draft.sourceIntent(),
                        draft.sourceShapes(), draft.kind(), draft.direction(), profile,
                        draft.identicalMergeFormProved());
                // The chunk comes from x and z only, so intents that differ only in height share a
                // chunk within their dimension.
                final ChunkAddress address = new ChunkAddress(position.dimension(),
                        ChunkKey.containing(position.x(), position.z()));
                final ArrayList<ViewpointPhysicalShapeIntent> chunkIntents = grouped
                        .computeIfAbsent(address, ignored -> new ArrayList<>());
                // Checked before adding, so no output chunk can ever hold more than
                // maxIntentsPerChunk intents.
                if (chunkIntents.size() >= limits.maxIntentsPerChunk()) {
                    throw abort(ViewpointPhysicalShapeFailure.INTENTS_PER_CHUNK_LIMIT_EXCEEDED,
                            position.canonicalToken());
                }
                chunkIntents.add(shape);
                counters.outputIntents++;
                // Each counter reads the issued intent, not the draft, so the receipt reflects
                // what the intent type actually recorded.
                counters.transitionIntents += shape.transitionResolution().isPresent() ? 1 : 0;
                counters.exactForms += shape.exactFormResolved() ? 1 : 0;
                counters.reservationOnly += shape.reservationOnly() ? 1 : 0;
                counters.guardProfiles += shape.kind().guardBarrier() ? 1 : 0;
                counters.unresolvedRamps += shape.kind()
                        == ViewpointPhysicalShapeKind.UNRESOLVED_PEDESTRIAN_RAMP ? 1 : 0;
                counters.unresolvedMerges += shape.kind()
                        == ViewpointPhysicalShapeKind.UNRESOLVED_MERGE ? 1 : 0;
            }
            // Checked after grouping because output chunks are recomputed from positions and need
            // not equal the input chunk count.
            if (grouped.size() > limits.maxChunks()) {
                throw abort(ViewpointPhysicalShapeFailure.CHUNK_LIMIT_EXCEEDED,
                        "output-chunks");
            }
            final ArrayList<ViewpointPhysicalShapeChunk> chunks =
                    new ArrayList<>(grouped.size());
            // TreeMap iteration gives chunks in ChunkAddress order, and each chunk's intents are
            // already in canonical position order from the ordered map.
            grouped.forEach((address, shapes) -> chunks.add(ViewpointPhysicalShapeChunk.issue(
                    CHUNK_ISSUE, address.dimension(), address.chunk(), shapes)));
            counters.outputChunks = chunks.size();
            // Reported work equals the reservation; actual work is not measured separately.
            counters.workUnits = reserved;
            // Final accounting: the input roots must be unchanged, every intent and claim must be
            // attested, and the number of intents carrying a transition must equal the structure
            // receipt's transition count.
            if (!inputPhysicalRoot.equals(plan.rootSha256())
                    || !inputStructureRoot.equals(structure.rootSha256())
                    || counters.outputIntents != plan.intentCount()
                    || counters.sourceClaimsAttested != structure.sourceClaimCount()
                    || counters.activeClaimsAttested != structure.claimCount()
                    || counters.transitionIntents != structure.receipt()
                    .transitionResolutions()) {
                throw abort(ViewpointPhysicalShapeFailure.OUTPUT_BIJECTION_MISMATCH,
                        "final-accounting");
            }
            // The receipt is frozen once and shared by the issued plan and the result.
            final ViewpointPhysicalShapeReceipt receipt = counters.freeze();
            final ViewpointPhysicalShapePlan issued = ViewpointPhysicalShapePlan.issue(
                    PLAN_ISSUE, plan, structure, accesses, limits, receipt, chunks);
            return new ViewpointPhysicalShapeResult(Optional.of(issued),
                    ViewpointPhysicalShapeFailure.NONE, "", receipt);
        } catch (Abort failure) {
            return reject(failure.failure, failure.getMessage(), counters);
        } catch (ArithmeticException failure) {
            return reject(ViewpointPhysicalShapeFailure.ARITHMETIC_OVERFLOW,
                    "shape arithmetic overflow", counters);
        } catch (IllegalArgumentException failure) {
            return reject(ViewpointPhysicalShapeFailure.OUTPUT_INVARIANT_MISMATCH,
                    nonBlank(failure.getMessage(), "invalid shape output"), counters);
        }
    }

    /**
     * Exact deterministic work requirement for these inputs.
     *
     * @param plan physical viewpoint plan containing tile intents
     * @param structure paired structure plan containing source claims and transitions
     * @param accesses paired access set containing decoded footprints
     * @return positive required work-unit count
     */
    public static long requiredWorkUnits(ViewpointPhysicalIntentPlan plan,
                                         ViewpointAccessStructurePlan structure,
                                         DecodedAccessPlanSet accesses) {
        Objects.requireNonNull(plan, "physical");
        Objects.requireNonNull(structure, "structure");
        Objects.requireNonNull(accesses, "accesses");
        // Weighted sum starting at a base of 64, using exact arithmetic so overflow throws
        // ArithmeticException. For example, 1 access plan with 10 cells, 5 source claims, 4 active
        // claims, 4 intents, 1 transition and 1 chunk gives 64+8+120+40+24+112+8+4 = 380.
        long units = 64;
        units = Math.addExact(units, Math.multiplyExact(8L, accesses.planCount()));
        units = Math.addExact(units, Math.multiplyExact(12L, accesses.totalCellCount()));
        units = Math.addExact(units, Math.multiplyExact(8L, structure.sourceClaimCount()));
        units = Math.addExact(units, Math.multiplyExact(6L, structure.claimCount()));
        units = Math.addExact(units, Math.multiplyExact(28L, plan.intentCount()));
        units = Math.addExact(units, Math.multiplyExact(8L,
                structure.receipt().transitionResolutions()));
        return Math.addExact(units, Math.multiplyExact(4L, plan.chunkCount()));
    }

    /**
     * Resolve the derived shape for one stair tread position.
     *
     * @param plan exact stair plan
     * @param tread exact tread position in {@code plan}
     * @return immutable source-shape profile
     */
    static TreadProfile treadProfile(StairPlanner.Plan plan,
                                     StairPlanner.Position tread) {
        // Recomputes the tread shapes for the whole plan on every call, so an invalid stair
        // anywhere in the plan fails even when the asked position is fine; a position that is not
        // a tread aborts with INVALID_STAIR_PROFILE.
        final ViewpointPhysicalShapeKind kind = treadShapes(Objects.requireNonNull(plan,
                "plan")).get(new CellKey(tread.x(), tread.y(), tread.z()));
        if (kind == null) {
            throw invalidStair("unknown-tread-position");
        }
        // The direction comes from the stair request; treadShapes has already required every
        // cell's ascending direction to equal it.
        return new TreadProfile(kind, kind == ViewpointPhysicalShapeKind.ASCENDING_STAIR
                ? Optional.of(plan.request().direction()) : Optional.empty());
    }

    /**
     * Exact shape for one stored ramp cell.
     *
     * @param plan exact ramp plan
     * @param cell exact stored cell
     * @return shape for the cell's role in a vehicle or pedestrian ramp
     */
    static ViewpointPhysicalShapeKind rampCellShape(RampPlanner.Plan plan,
                                                    RampPlanner.Cell cell) {
        // Revalidates the ramp, then requires the cell to be one of the plan's stored cells (by
        // equality), so a cell from another plan aborts with ACCESS_COMPONENT_MISMATCH.
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(cell, "cell");
        revalidateRamp(plan);
        if (!plan.cells().contains(cell)) {
            throw abort(ViewpointPhysicalShapeFailure.ACCESS_COMPONENT_MISMATCH,
                    "foreign-ramp-cell:" + plan.accessId());
        }
        final String token = "RAMP:" + cell.role().name();
        // Applies the same role table that claim matching uses, choosing the vehicle or pedestrian
        // table by the plan's route flag.
        return (plan.vehicleRoute() ? vehicleRampForm(token)
                : pedestrianRampForm(token)).kind();
    }

    /**
     * Checks each input count against its limit in a fixed order, so when several are exceeded the
     * first in this order names the failure; a count equal to its limit passes.
     */
    private static void preflight(ViewpointPhysicalIntentPlan plan,
                                  ViewpointAccessStructurePlan structure,
                                  DecodedAccessPlanSet accesses,
                                  ViewpointPhysicalShapeLimits limits) {
        if (plan.intentCount() > limits.maxInputIntents()) {
            throw abort(ViewpointPhysicalShapeFailure.INPUT_INTENT_LIMIT_EXCEEDED,
                    "input-intents");
        }
        if (structure.sourceClaimCount() > limits.maxSourceClaims()) {
            throw abort(ViewpointPhysicalShapeFailure.SOURCE_CLAIM_LIMIT_EXCEEDED,
                    "source-claims");
        }
        if (structure.claimCount() > limits.maxActiveClaims()) {
            throw abort(ViewpointPhysicalShapeFailure.ACTIVE_CLAIM_LIMIT_EXCEEDED,
                    "active-claims");
        }
        if (structure.receipt().transitionResolutions() > limits.maxTransitions()) {
            throw abort(ViewpointPhysicalShapeFailure.TRANSITION_LIMIT_EXCEEDED,
                    "transitions");
        }
        if (accesses.planCount() > limits.maxAccessPlans()) {
            throw abort(ViewpointPhysicalShapeFailure.ACCESS_PLAN_LIMIT_EXCEEDED,
                    "access-plans");
        }
        if (accesses.totalCellCount() > limits.maxAccessCells()) {
            throw abort(ViewpointPhysicalShapeFailure.ACCESS_CELL_LIMIT_EXCEEDED,
                    "access-cells");
        }
        if (plan.chunkCount() > limits.maxChunks()) {
            throw abort(ViewpointPhysicalShapeFailure.CHUNK_LIMIT_EXCEEDED, "chunks");
        }
    }

    /**
     * The physical plan must have been issued for this structure and name its root as source; the
     * structure must also record the access set's root, artifact hash and decoded plan count.
     */
    private static void verifyIdentities(ViewpointPhysicalIntentPlan plan,
                                         ViewpointAccessStructurePlan structure,
                                         DecodedAccessPlanSet accesses) {
        if (!plan.issuedFor(structure)
                || !plan.sourcePlanRootSha256().equals(structure.rootSha256())) {
            throw abort(ViewpointPhysicalShapeFailure.SOURCE_IDENTITY_MISMATCH,
                    "physical/structure identity");
        }
        if (!structure.accessSetRootSha256().equals(accesses.setRootSha256())
                || !structure.accessArtifactSha256().equals(accesses.artifactSha256())
                || structure.receipt().decodedAccessPlans() != accesses.planCount()) {
            throw abort(ViewpointPhysicalShapeFailure.ACCESS_ROOT_MISMATCH,
                    "structure/access roots");
        }
    }

    /**
     * Stairs are indexed first, then ramps, all keyed by access id, so a stair and a ramp sharing
     * an id also abort as DUPLICATE_ACCESS_PLAN.
     */
    private static Map<String, AccessEvidence> indexAccess(DecodedAccessPlanSet accesses) {
        final HashMap<String, AccessEvidence> result = new HashMap<>(accesses.planCount());
        for (StairPlanner.Plan stair : accesses.stairPlans()) {
            putAccess(result, AccessEvidence.stair(stair));
        }
        for (RampPlanner.Plan ramp : accesses.rampPlans()) {
            putAccess(result, AccessEvidence.ramp(ramp));
        }
        // Catches a set whose declared plan count differs from the number of stair and ramp plans
        // it actually lists.
        if (result.size() != accesses.planCount()) {
            throw abort(ViewpointPhysicalShapeFailure.DUPLICATE_ACCESS_PLAN,
                    "access-index-count");
        }
        return Map.copyOf(result);
    }

    private static void putAccess(Map<String, AccessEvidence> target,
                                  AccessEvidence evidence) {
        if (target.putIfAbsent(evidence.accessId, evidence) != null) {
            throw abort(ViewpointPhysicalShapeFailure.DUPLICATE_ACCESS_PLAN,
                    evidence.accessId);
        }
    }

    /**
     * Platform claims are resolved from their role token alone; every other claim must name an
     * indexed access plan with the same root and carry exactly the token stored at its x, y, z
     * cell.
     */
    private static SourceForm deriveSourceForm(ViewpointAccessStructureClaim claim,
                                               Map<String, AccessEvidence> access) {
        if (claim.component() == ViewpointAccessStructureComponent.PLATFORM) {
            return platformForm(claim.roleToken());
        }
        final AccessEvidence evidence = access.get(claim.componentId());
        final CellKey key = new CellKey(claim.position().x(), claim.position().y(),
                claim.position().z());
        if (evidence == null || !evidence.rootSha256.equals(claim.componentRootSha256())
                || !claim.roleToken().equals(evidence.roleTokens.get(key))) {
            throw abort(ViewpointPhysicalShapeFailure.ACCESS_COMPONENT_MISMATCH,
                    claim.rootSha256());
        }
        // Pedestrian access may be a ramp (pedestrian table) or a stair; for a stair the token's
        // middle segment selects a stair intent kind, for example "STAIR:TREAD:<direction>"
        // becomes STAIR_TREAD.
        if (claim.component() == ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS) {
            if (!evidence.stair) {
                return pedestrianRampForm(claim.roleToken());
            }
            final ViewpointPhysicalIntentKind stairRole;
            try {
                stairRole = ViewpointPhysicalIntentKind.valueOf(stairSemanticName(
                        claim.roleToken()));
            } catch (IllegalArgumentException failure) {
                throw invalidStair("unknown-role-token:" + claim.roleToken());
            }
            return switch (stairRole) {
                case STAIR_TREAD -> {
                    // Tread shape comes from the evidence precomputed per plan; the direction is
                    // read back from the token, which matched the stored token built from the
                    // cell's own ascending direction.
                    final ViewpointPhysicalShapeKind shape = evidence.treadShapes.get(key);
                    if (shape == null) {
                        throw invalidStair("missing-tread:" + claim.componentId());
                    }
                    yield new SourceForm(shape, shape == ViewpointPhysicalShapeKind
                            .ASCENDING_STAIR
                            ? Optional.of(stairDirection(claim.roleToken()))
                            : Optional.empty());
                }
                case STAIR_LANDING, STAIR_SUPPORT -> form(
                        ViewpointPhysicalShapeKind.FULL_CUBE);
                case STAIR_CLEARANCE -> form(
                        ViewpointPhysicalShapeKind.RESERVATION_ONLY);
                case STAIR_LEFT_GUARD, STAIR_RIGHT_GUARD -> form(
                        ViewpointPhysicalShapeKind.GUARD_BARRIER);
                // Reached for intent kinds that parse from a stair token but have no stair form
                // here.
                default -> throw invalidStair("unexpected-stair-semantic");
            };
        }
        // Any claim that is neither platform nor pedestrian must point at a vehicle ramp; a stair
        // or a pedestrian ramp there is a mismatch.
        if (evidence.stair || !evidence.vehicleRamp) {
            throw abort(ViewpointPhysicalShapeFailure.ACCESS_COMPONENT_MISMATCH,
                    claim.componentId() + ":vehicle-mode");
        }
        return vehicleRampForm(claim.roleToken());
    }

    /**
     * Fixed table from platform role token to form; an unknown token aborts with
     * OUTPUT_INVARIANT_MISMATCH, unlike ramp tables, which use ACCESS_COMPONENT_MISMATCH.
     */
    private static SourceForm platformForm(String roleToken) {
        return switch (roleToken) {
            case "PLATFORM:SURFACE", "PLATFORM:FOUNDATION",
                    "PLATFORM:SUPPORT" -> form(ViewpointPhysicalShapeKind.FULL_CUBE);
            case "PLATFORM:CLEARANCE" -> form(
                    ViewpointPhysicalShapeKind.RESERVATION_ONLY);
            case "PLATFORM:GUARD" -> form(ViewpointPhysicalShapeKind.GUARD_BARRIER);
            default -> throw abort(ViewpointPhysicalShapeFailure.OUTPUT_INVARIANT_MISMATCH,
                    "unknown-platform-role:" + roleToken);
        };
    }

    /**
     * Pedestrian ramps leave the walking surface and turning landing unresolved; supports are
     * solid, clearance only reserves space, and the three guard roles become barriers.
     */
    private static SourceForm pedestrianRampForm(String roleToken) {
        return switch (roleToken) {
            case "RAMP:SURFACE", "RAMP:TURNING_LANDING" -> form(
                    ViewpointPhysicalShapeKind.UNRESOLVED_PEDESTRIAN_RAMP);
            case "RAMP:SUPPORT" -> form(ViewpointPhysicalShapeKind.FULL_CUBE);
            case "RAMP:CLEARANCE" -> form(ViewpointPhysicalShapeKind.RESERVATION_ONLY);
            case "RAMP:LEFT_GUARD", "RAMP:RIGHT_GUARD",
                    "RAMP:TURNING_GUARD" -> form(ViewpointPhysicalShapeKind.GUARD_BARRIER);
            default -> throw abort(ViewpointPhysicalShapeFailure.ACCESS_COMPONENT_MISMATCH,
                    "unknown-pedestrian-ramp-role:" + roleToken);
        };
    }

    /**
     * Same table as the pedestrian one except that surface and turning landing become full cubes.
     */
    private static SourceForm vehicleRampForm(String roleToken) {
        return switch (roleToken) {
            case "RAMP:SURFACE", "RAMP:TURNING_LANDING", "RAMP:SUPPORT" -> form(
                    ViewpointPhysicalShapeKind.FULL_CUBE);
            case "RAMP:CLEARANCE" -> form(ViewpointPhysicalShapeKind.RESERVATION_ONLY);
            case "RAMP:LEFT_GUARD", "RAMP:RIGHT_GUARD",
                    "RAMP:TURNING_GUARD" -> form(ViewpointPhysicalShapeKind.GUARD_BARRIER);
            default -> throw abort(ViewpointPhysicalShapeFailure.ACCESS_COMPONENT_MISMATCH,
                    "unknown-vehicle-ramp-role:" + roleToken);
        };
    }

    private static SourceForm form(ViewpointPhysicalShapeKind kind) {
        return new SourceForm(kind, Optional.empty());
    }

    /**
     * Sources are sorted by their natural order so first and last are deterministic. With no
     * transition there must be exactly one source. Merge transitions keep a form only when proved
     * identical. Other transitions keep the form of the single surviving active claim.
     */
    private static Draft draft(ViewpointPhysicalCellIntent cell,
                               List<ViewpointPhysicalSourceShape> sources) {
        final List<ViewpointPhysicalSourceShape> sorted = sources.stream().sorted()
                .toList();
        final Optional<ViewpointAccessTransitionProof.Resolution> transition = cell
                .transitionResolution();
        if (transition.isEmpty()) {
            // Zero or several sources without a transition means claims and intents are not
            // one-to-one.
            if (sorted.size() != 1) {
                throw abort(ViewpointPhysicalShapeFailure.OUTPUT_BIJECTION_MISMATCH,
                        cell.position().canonicalToken());
            }
            final ViewpointPhysicalSourceShape sourceShape = sorted.getFirst();
            return new Draft(cell, sorted, sourceShape.kind(),
                    sourceShape.ascendingDirection(), false);
        }
        final boolean merge = switch (transition.orElseThrow().kind()) {
            case MERGE_TRAVERSABLE, MERGE_SUPPORT, MERGE_CLEARANCE -> true;
            default -> false;
        };
        if (merge) {
            // Any merge that does not have exactly two sources, for example three, becomes
            // UNRESOLVED_MERGE rather than being rejected.
            final boolean identical = sorted.size() == 2
                    && identicalMergeFormProved(sorted.getFirst().kind(),
                    sorted.getFirst().ascendingDirection(), sorted.getLast().kind(),
                    sorted.getLast().ascendingDirection());
            if (identical) {
                final ViewpointPhysicalSourceShape sourceShape = sorted.getFirst();
                return new Draft(cell, sorted, sourceShape.kind(),
                        sourceShape.ascendingDirection(), true);
            }
            return new Draft(cell, sorted, ViewpointPhysicalShapeKind.UNRESOLVED_MERGE,
                    Optional.empty(), false);
        }
        // Non-merge transitions must name exactly one surviving active claim, and that claim must
        // be one of the cell's source claims.
        if (cell.activeClaims().size() != 1) {
            throw abort(ViewpointPhysicalShapeFailure.TRANSITION_MISMATCH,
                    cell.position().canonicalToken());
        }
        final ViewpointAccessStructureClaim survivor = cell.activeClaims().getFirst();
        final ViewpointPhysicalSourceShape sourceShape = sorted.stream()
                .filter(candidate -> candidate.sourceClaim().equals(survivor)).findFirst()
                .orElseThrow(() -> abort(ViewpointPhysicalShapeFailure.TRANSITION_MISMATCH,
                        cell.position().canonicalToken()));
        return new Draft(cell, sorted, sourceShape.kind(), sourceShape.ascendingDirection(),
                false);
    }

    /**
     * Return true only when identical source forms prove one exact merged solid.
     *
     * @param firstKind first source form
     * @param firstDirection first source direction, absent for non-stairs
     * @param secondKind second source form
     * @param secondDirection second source direction, absent for non-stairs
     * @return true when both forms are resolved and their forms and directions are equal
     */
    static boolean identicalMergeFormProved(ViewpointPhysicalShapeKind firstKind,
                                            Optional<StairPlanner.Direction> firstDirection,
                                            ViewpointPhysicalShapeKind secondKind,
                                            Optional<StairPlanner.Direction> secondDirection) {
        // Each direction must agree with its own kind, both kinds must report a resolved
        // disposition, and kind and direction must match. Two ASCENDING_STAIR forms with different
        // directions therefore return false.
        Objects.requireNonNull(firstKind, "firstKind");
        Objects.requireNonNull(firstDirection, "firstDirection");
        Objects.requireNonNull(secondKind, "secondKind");
        Objects.requireNonNull(secondDirection, "secondDirection");
        return firstKind == ViewpointPhysicalShapeKind.ASCENDING_STAIR
                == firstDirection.isPresent()
                && secondKind == ViewpointPhysicalShapeKind.ASCENDING_STAIR
                == secondDirection.isPresent() && firstKind.dispositionResolved()
                && secondKind.dispositionResolved() && firstKind == secondKind
                && firstDirection.equals(secondDirection);
    }

    /**
     * Builds three 4-bit neighbour masks for the levels y-1, y and y+1: bit 1 for z-1, bit 2 for
     * x+1, bit 4 for z+1 and bit 8 for x-1. Diagonals and the cells straight above and below are
     * not checked. For example, barriers at x+1 and x-1 on the same level give middle = 2|8 = 10.
     */
    static ViewpointGuardNeighborProfile guardProfile(RoadPosition position,
                                                      Set<RoadPosition> barriers) {
        int lower = 0;
        int middle = 0;
        int upper = 0;
        final int[][] offsets = {{0, -1, 1}, {1, 0, 2}, {0, 1, 4}, {-1, 0, 8}};
        for (int[] offset : offsets) {
            lower |= guardAt(position, offset[0], -1, offset[1], barriers) ? offset[2] : 0;
            middle |= guardAt(position, offset[0], 0, offset[1], barriers) ? offset[2] : 0;
            upper |= guardAt(position, offset[0], 1, offset[1], barriers) ? offset[2] : 0;
        }
        return new ViewpointGuardNeighborProfile(lower, middle, upper);
    }

    private static boolean guardAt(RoadPosition center, int dx, int dy, int dz,
                                   Set<RoadPosition> barriers) {
        // Long arithmetic lets neighbours beyond the int range count as absent instead of wrapping
        // to the far side.
        final long x = (long) center.x() + dx;
        final long y = (long) center.y() + dy;
        final long z = (long) center.z() + dz;
        if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE
                || y < Integer.MIN_VALUE || y > Integer.MAX_VALUE
                || z < Integer.MIN_VALUE || z > Integer.MAX_VALUE) {
            return false;
        }
        // Neighbours are looked up in the centre's own dimension only.
        return barriers.contains(new RoadPosition(center.dimension(), (int) x, (int) y,
                (int) z));
    }

    /**
     * Every cell must ascend in the request direction and occupy a unique position. Each tread is
     * projected onto the stair axis relative to the lower landing origin: forward is the dot
     * product with the direction, and side is the perpendicular offset, which must be -1, 0 or 1.
     * Treads are then grouped into rows by forward distance.
     */
    private static Map<CellKey, ViewpointPhysicalShapeKind> treadShapes(
            StairPlanner.Plan plan) {
        final StairPlanner.Direction direction = plan.request().direction();
        final StairPlanner.Position lower = plan.request().lowerLandingOrigin();
        final HashMap<CellKey, StairPlanner.Cell> cells =
                new HashMap<>(plan.cells().size());
        final TreeMap<Integer, ArrayList<StairPlanner.Cell>> treads = new TreeMap<>();
        for (StairPlanner.Cell cell : plan.cells()) {
            if (cell.ascendingDirection() != direction
                    || cells.putIfAbsent(AccessEvidence.key(cell.position()), cell)
                    != null) {
                throw invalidStair("invalid-cell:" + plan.accessId());
            }
            if (cell.role() != StairPlanner.Role.TREAD) {
                continue;
            }
            final long dx = (long) cell.position().x() - lower.x();
            final long dz = (long) cell.position().z() - lower.z();
            // Example: with direction dx=1, dz=0 and a tread at origin plus (3, y, -1), forward =
            // 3 and side = 3*0 + (-1)*1 = -1.
            final long forward = dx * direction.dx() + dz * direction.dz();
            final long side = dx * -direction.dz() + dz * direction.dx();
            if (forward < Integer.MIN_VALUE || forward > Integer.MAX_VALUE
                    || side < -1 || side > 1) {
                throw invalidStair("invalid-tread-coordinate:" + plan.accessId());
            }
            treads.computeIfAbsent((int) forward, ignored -> new ArrayList<>(3))
                    .add(cell);
        }

        final HashMap<CellKey, ViewpointPhysicalShapeKind> result = new HashMap<>();
        // Each row must hold exactly three treads at distinct sides and one common height. Each
        // tread looks one step back against the stair direction at the same height and one lower.
        // Exactly one of those cells must be a tread or landing, and all three treads must agree
        // on which.
        for (List<StairPlanner.Cell> row : treads.values()) {
            if (row.size() != 3) {
                throw invalidStair("incomplete-tread-row:" + plan.accessId());
            }
            final HashSet<Long> side = new HashSet<>();
            Integer rise = null;
            Boolean elevated = null;
            for (StairPlanner.Cell cell : row) {
                final long dx = (long) cell.position().x() - lower.x();
                final long dz = (long) cell.position().z() - lower.z();
                if (!side.add(dx * -direction.dz() + dz * direction.dx())
                        || rise != null && rise != cell.position().y()) {
                    throw invalidStair("noncanonical-tread-row:" + plan.accessId());
                }
                rise = cell.position().y();
                // subtractExact throws ArithmeticException at the int edge, which compile reports
                // as ARITHMETIC_OVERFLOW.
                final CellKey predecessor = new CellKey(Math.subtractExact(
                        cell.position().x(), direction.dx()), cell.position().y(),
                        Math.subtractExact(cell.position().z(), direction.dz()));
                final CellKey below = new CellKey(predecessor.x(),
                        Math.subtractExact(predecessor.y(), 1), predecessor.z());
                final boolean horizontal = traversable(cells.get(predecessor));
                final boolean beneath = traversable(cells.get(below));
                // Both or neither predecessor being traversable gives no single support level, so
                // the row is rejected as ambiguous.
                if (horizontal == beneath) {
                    throw invalidStair("ambiguous-predecessor-row:" + plan.accessId());
                }
                if (elevated != null && elevated != beneath) {
                    throw invalidStair("mixed-predecessor-row:" + plan.accessId());
                }
                elevated = beneath;
            }
            if (!Set.of(-1L, 0L, 1L).equals(side) || elevated == null) {
                throw invalidStair("incomplete-tread-profile:" + plan.accessId());
            }
            // Example: if the cells behind a row at height 5 are traversable only at height 4, the
            // row becomes ASCENDING_STAIR; if they are traversable at height 5, it becomes
            // FULL_CUBE.
            final ViewpointPhysicalShapeKind kind = elevated
                    ? ViewpointPhysicalShapeKind.ASCENDING_STAIR
                    : ViewpointPhysicalShapeKind.FULL_CUBE;
            for (StairPlanner.Cell tread : row) {
                if (result.putIfAbsent(AccessEvidence.key(tread.position()), kind)
                        != null) {
                    throw invalidStair("duplicate-tread-profile:" + plan.accessId());
                }
            }
        }
        // Cross-check that every tread in the plan received exactly one profile.
        final long totalTreads = plan.cells().stream().filter(cell -> cell.role()
                == StairPlanner.Role.TREAD).count();
        if (result.size() != totalTreads) {
            throw invalidStair("tread-profile-count:" + plan.accessId());
        }
        return Map.copyOf(result);
    }

    /**
     * A missing cell counts as not traversable; only treads and landings support the next row.
     */
    private static boolean traversable(StairPlanner.Cell cell) {
        return cell != null && (cell.role() == StairPlanner.Role.TREAD
                || cell.role() == StairPlanner.Role.LANDING);
    }

    /**
     * Re-checks ramp geometry from the request. There must be at least two stations, matching
     * vehicle flags, and a minimum run per rise of at least 1 for vehicles or 2 for pedestrians.
     * Each step must move one unit in x or z, rise at most one unit, never revisit a centre, and
     * rise only in the overall direction.
     */
    private static void revalidateRamp(RampPlanner.Plan plan) {
        final List<RampPlanner.Station> line = plan.request().centerline();
        if (line.size() < 2 || plan.request().vehicleRoute() != plan.vehicleRoute()
                || plan.request().minimumHorizontalRunPerRise() < (plan.vehicleRoute()
                ? 1 : 2)) {
            throw abort(ViewpointPhysicalShapeFailure.ACCESS_COMPONENT_MISMATCH,
                    "invalid-ramp-request:" + plan.accessId());
        }
        final HashSet<RampPlanner.Position> occupied = new HashSet<>();
        // The overall sign of rise, first station to last; 0 means the ramp is level and may not
        // rise on any step.
        final int direction = Integer.compare(
                line.getLast().center().y(), line.getFirst().center().y());
        int horizontalRun = 0;
        for (int index = 0; index < line.size(); index++) {
            final RampPlanner.Position current = line.get(index).center();
            if (!occupied.add(current)) {
                throw abort(ViewpointPhysicalShapeFailure.ACCESS_COMPONENT_MISMATCH,
                        "self-intersecting-ramp:" + plan.accessId());
            }
            if (index == 0) {
                continue;
            }
            final RampPlanner.Position previous = line.get(index - 1).center();
            final long dx = (long) current.x() - previous.x();
            final long dy = (long) current.y() - previous.y();
            final long dz = (long) current.z() - previous.z();
            if (Math.abs(dx) + Math.abs(dz) != 1 || Math.abs(dy) > 1) {
                throw abort(ViewpointPhysicalShapeFailure.ACCESS_COMPONENT_MISMATCH,
                        "unsafe-ramp-step:" + plan.accessId());
            }
            if (direction == 0 ? dy != 0L : dy != 0L && Long.signum(dy) != direction) {
                throw abort(ViewpointPhysicalShapeFailure.ACCESS_COMPONENT_MISMATCH,
                        "non-monotonic-ramp:" + plan.accessId());
            }
            // The run counts steps since the last rise, including the rising step. Example with
            // minimum 2: level, rise passes with run 2, but a rise straight after another rise has
            // run 1 and fails.
            horizontalRun++;
            if (dy != 0L) {
                if (horizontalRun < plan.request().minimumHorizontalRunPerRise()) {
                    throw abort(ViewpointPhysicalShapeFailure.ACCESS_COMPONENT_MISMATCH,
                            "ramp-grade-exceeded:" + plan.accessId());
                }
                horizontalRun = 0;
            }
        }
    }

    /**
     * Requires exactly three colon-separated parts with "STAIR" first; split with limit -1 keeps
     * empty segments, so a token such as "STAIR:TREAD" (two parts) or one with an extra colon is
     * rejected.
     */
    private static String stairSemanticName(String token) {
        final String[] parts = token.split(":", -1);
        if (parts.length != 3 || !"STAIR".equals(parts[0])) {
            throw invalidStair("invalid-role-token:" + token);
        }
        return "STAIR_" + parts[1];
    }

    /**
     * The third segment must be the exact name of a StairPlanner.Direction constant.
     */
    private static StairPlanner.Direction stairDirection(String token) {
        final String[] parts = token.split(":", -1);
        if (parts.length != 3) {
            throw invalidStair("invalid-role-token:" + token);
        }
        try {
            return StairPlanner.Direction.valueOf(parts[2]);
        } catch (IllegalArgumentException failure) {
            throw invalidStair("invalid-direction:" + token);
        }
    }

    /**
     * Shared failure code for every stair geometry and token problem.
     */
    private static Abort invalidStair(String message) {
        return abort(ViewpointPhysicalShapeFailure.INVALID_STAIR_PROFILE, message);
    }

    /**
     * A rejection never carries a plan; the receipt is frozen from whatever counters were reached
     * before the failure.
     */
    private static ViewpointPhysicalShapeResult reject(ViewpointPhysicalShapeFailure failure,
                                                       String message,
                                                       MutableReceipt counters) {
        return new ViewpointPhysicalShapeResult(Optional.empty(), failure,
                nonBlank(message, failure.name()), counters.freeze());
    }

    /**
     * Returns rather than throws, so callers write "throw abort(...)" and can also pass it to
     * orElseThrow.
     */
    private static Abort abort(ViewpointPhysicalShapeFailure failure, String message) {
        return new Abort(failure, nonBlank(message, failure.name()));
    }

    /**
     * Null or whitespace-only messages fall back to the failure name.
     */
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Control-flow exception with suppression and stack trace disabled, so creating one costs only
     * the message and failure code.
     */
    private static final class Abort extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final ViewpointPhysicalShapeFailure failure;
        private Abort(ViewpointPhysicalShapeFailure failure, String message) {
            super(message, null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Input counts and the limits root are fixed at construction; progress counters are
     * incremented during compile and may be frozen at any point, including mid-failure.
     */
    private static final class MutableReceipt {
        private final int inputIntents;
        private final int inputSourceClaims;
        private final int inputActiveClaims;
        private final int inputTransitions;
        private final int inputChunks;
        private final int accessPlans;
        private final int accessCells;
        private final String limitsRootSha256;
        private int sourceClaimsAttested;
        private int activeClaimsAttested;
        private int transitionIntents;
        private int outputIntents;
        private int exactForms;
        private int reservationOnly;
        private int guardProfiles;
        private int unresolvedRamps;
        private int unresolvedMerges;
        private int outputChunks;
        /**
         * Set before the work-limit comparison; workUnits is set only on the success path, so
         * rejected runs report zero work done.
         */
        private long reservedWorkUnits;
        private long workUnits;

        private MutableReceipt(ViewpointPhysicalIntentPlan plan,
                               ViewpointAccessStructurePlan structure,
                               DecodedAccessPlanSet accesses,
                               ViewpointPhysicalShapeLimits limits) {
            this.inputIntents = plan.intentCount();
            this.inputSourceClaims = structure.sourceClaimCount();
            this.inputActiveClaims = structure.claimCount();
            this.inputTransitions = structure.receipt().transitionResolutions();
            this.inputChunks = plan.chunkCount();
            this.accessPlans = accesses.planCount();
            this.accessCells = accesses.totalCellCount();
            this.limitsRootSha256 = limits.rootSha256();
        }

        private ViewpointPhysicalShapeReceipt freeze() {
            return new ViewpointPhysicalShapeReceipt(inputIntents, inputSourceClaims,
                    inputActiveClaims, inputTransitions, inputChunks, accessPlans,
                    accessCells, sourceClaimsAttested, activeClaimsAttested,
                    transitionIntents, outputIntents, exactForms, reservationOnly,
                    guardProfiles, unresolvedRamps, unresolvedMerges, outputChunks,
                    reservedWorkUnits, workUnits, limitsRootSha256);
        }
    }
}
