package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.access.AccessAuthorization;
import com.ixnovik.roadnetwork.access.DecodedAccessPlanSet;
import com.ixnovik.roadnetwork.access.RampPlanner;
import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.access.topology.AccessPlanKind;
import com.ixnovik.roadnetwork.access.topology.VerifiedAccessBinding;
import com.ixnovik.roadnetwork.access.topology.VerifiedAccessTopology;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.DecodedViewpointPlanSet;
import com.ixnovik.roadnetwork.viewpoint.VerifiedViewpointTopology;
import com.ixnovik.roadnetwork.viewpoint.ViewpointPlanner;
import com.ixnovik.roadnetwork.viewpoint.ViewpointPlatformAuthorization;
import com.ixnovik.roadnetwork.viewpoint.ViewpointPlatformPlanner;
import com.ixnovik.roadnetwork.viewpoint.ViewpointTopologyReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Compiles one verified viewpoint topology and its identified references into
 * a rooted whole-platform/access structure. This compiler derives the complete
 * geometry claim set, proves every allowed terminal and same-viewpoint contact,
 * and freezes one exact chunk index.
 */
public final class ViewpointAccessStructureCompiler {
    /**
     * Runs the full compilation with ViewpointAccessStructureLimits.defaults(); every check and
     * failure path is that of the six-argument overload below.
     */
    public ViewpointAccessStructureResult compile(
            DecodedViewpointPlanSet viewpoints,
            DecodedAccessPlanSet accesses,
            VerifiedAccessTopology accessTopology,
            VerifiedViewpointTopology viewpointTopology,
            Collection<ViewpointTopologyReference> references) {
        return compile(
                viewpoints,
                accesses,
                accessTopology,
                viewpointTopology,
                references,
                ViewpointAccessStructureLimits.defaults());
    }

    /**
     * Null arguments throw NullPointerException before any work starts. After that, recognised
     * failures return a result with an empty plan, a failure code, a detail text and the receipt
     * as filled so far. The success path returns the issued plan with failure NONE and an empty
     * detail.
     */
    public ViewpointAccessStructureResult compile(
            DecodedViewpointPlanSet viewpoints,
            DecodedAccessPlanSet accesses,
            VerifiedAccessTopology accessTopology,
            VerifiedViewpointTopology viewpointTopology,
            Collection<ViewpointTopologyReference> references,
            ViewpointAccessStructureLimits limits) {
        Objects.requireNonNull(viewpoints, "viewpoints");
        Objects.requireNonNull(accesses, "accesses");
        Objects.requireNonNull(accessTopology, "accessTopology");
        Objects.requireNonNull(viewpointTopology, "viewpointTopology");
        Objects.requireNonNull(references, "references");
        Objects.requireNonNull(limits, "limits");
        // Created before the try block so every rejection path, including those from caught
        // exceptions, can freeze it and report the counters reached so far.
        MutableReceipt receipt = new MutableReceipt(
                viewpoints.totalSelectionCount(),
                accesses.planCount(),
                limits);
        try {
            // Uses addExact because an int overflow here would silently pass the budget check
            // below; overflow instead reaches the ArithmeticException handler and becomes
            // ARITHMETIC_OVERFLOW.
            int sourceCells = Math.addExact(
                    viewpoints.totalPlatformCellCount(),
                    accesses.totalCellCount());
            // These checks use only counts the decoded sets already expose, so oversized input is
            // rejected before any plan, selection or reference is iterated.
            if (viewpoints.totalSelectionCount() > limits.maxSelections()
                    || accesses.planCount() > limits.maxDecodedAccessPlans()
                    || sourceCells > limits.maxSourceCells()) {
                return reject(
                        ViewpointAccessStructureFailure.INPUT_BUDGET_EXCEEDED,
                        "decoded viewpoint/access inputs exceed the configured bound",
                        receipt);
            }
            // Returns null when artifact roots, network roots and counts all agree, otherwise a
            // ready-made rejection result that is passed straight through.
            ViewpointAccessStructureResult identity = verifyIdentities(
                    viewpoints, accesses, accessTopology, viewpointTopology, receipt);
            if (identity != null) {
                return identity;
            }
            // The estimate uses the configured maximum reference count, not the caller's count, so
            // it is fixed before the caller's collection is touched and covers any reference count
            // that the snapshot will accept.
            long requiredWork = requiredWorkUnits(
                    viewpoints, accesses, limits.maxReferences());
            // Recorded before the comparison so a rejected receipt still shows the estimate;
            // workUnits is only filled once the estimate fits the budget.
            receipt.reservedWorkUnits = requiredWork;
            if (requiredWork > limits.maxWorkUnits()) {
                return reject(
                        ViewpointAccessStructureFailure.WORK_BUDGET_EXCEEDED,
                        "complete compilation work exceeds the configured bound",
                        receipt);
            }
            receipt.workUnits = requiredWork;
            // The snapshot is bounded, null-free, canonically sorted and immutable, so later steps
            // never read the caller's collection again.
            List<ViewpointTopologyReference> referenceSnapshot =
                    snapshotReferences(references, limits, receipt);
            // Selections and references must pair one-to-one by viewpoint id, so equal counts are
            // required before ids are compared.
            if (referenceSnapshot.size() != viewpoints.totalSelectionCount()) {
                return reject(
                        ViewpointAccessStructureFailure.REFERENCE_COUNT_MISMATCH,
                        "selected viewpoints and references are not one-to-one",
                        receipt);
            }
            // The root is computed over the canonically sorted snapshot, so the caller's iteration
            // order does not affect it; a mismatch means these are not the references the
            // viewpoint topology was verified with.
            String computedReferenceRoot = referenceSetRoot(referenceSnapshot);
            if (!computedReferenceRoot.equals(viewpointTopology.referenceSetRootSha256())) {
                return reject(
                        ViewpointAccessStructureFailure.REFERENCE_SET_ROOT_MISMATCH,
                        "references belong to another verified viewpoint topology",
                        receipt);
            }
            TreeMap<String, ViewpointTopologyReference> referenceById =
                    new TreeMap<>();
            for (ViewpointTopologyReference reference : referenceSnapshot) {
                // A reference without a route alignment root is accepted; one that carries a root
                // must name the same route alignment as the access topology.
                if (reference.routeAlignmentRootSha256() != null
                        && !reference.routeAlignmentRootSha256().equals(
                                accessTopology.routeAlignmentRootSha256())) {
                    return reject(
                            ViewpointAccessStructureFailure.TOPOLOGY_ROOT_MISMATCH,
                            "viewpoint and access topology use different route alignments",
                            receipt);
                }
                // putIfAbsent returns the earlier reference when a viewpoint id repeats, which
                // marks a duplicate; the first one stays in the map but compilation stops anyway.
                ViewpointTopologyReference ignoredReference =
                        referenceById.putIfAbsent(reference.viewpointId(), reference);
                if (ignoredReference != null) {
                    return reject(
                            ViewpointAccessStructureFailure.DUPLICATE_REFERENCE,
                            reference.viewpointId(),
                            receipt);
                }
            }
            // Flattened from every decoded plan and sorted by candidate id, so units are compiled
            // in a deterministic order independent of plan grouping.
            List<ViewpointPlanner.Selection> selections =
                    selections(viewpoints, receipt);
            TreeMap<String, ViewpointPlanner.Selection> selectionById =
                    new TreeMap<>();
            // Holds platform authorization roots, so the same platform cannot be used by two
            // selections even under different viewpoint ids.
            HashSet<String> selectedPlatformRoots = new HashSet<>();
            for (ViewpointPlanner.Selection selection : selections) {
                String id = selection.candidate().id();
                if (selectionById.putIfAbsent(id, selection) != null) {
                    return reject(
                            ViewpointAccessStructureFailure.DUPLICATE_SELECTION,
                            id,
                            receipt);
                }
                if (!selectedPlatformRoots.add(selection.candidate()
                        .platformAuthorization().rootSha256())) {
                    return reject(
                            ViewpointAccessStructureFailure.PLATFORM_REFERENCE_MISMATCH,
                            "one platform was selected more than once",
                            receipt);
                }
                // Every selection must have a reference with the same viewpoint id; the reference
                // fields themselves are compared later in compileUnit.
                ViewpointTopologyReference reference = referenceById.get(id);
                if (reference == null) {
                    return reject(
                            ViewpointAccessStructureFailure.MISSING_REFERENCE,
                            id,
                            receipt);
                }
            }
            // Catches references whose viewpoint id no selection uses, so the pairing is checked
            // in both directions.
            for (String referenceId : referenceById.keySet()) {
                if (!selectionById.containsKey(referenceId)) {
                    return reject(
                            ViewpointAccessStructureFailure.EXTRA_REFERENCE,
                            referenceId,
                            receipt);
                }
            }
            // Stair and ramp plans share one id space; the index is immutable and keyed by access
            // id.
            Map<String, AccessEvidence> accessPlans =
                    indexAccess(accesses, receipt);
            // Shared across all units, so one access plan can serve only one role in one unit; a
            // second request for the same id aborts with DUPLICATE_ACCESS_USE.
            HashSet<String> usedAccessPlans = new HashSet<>();
            // One accumulator spans all units, so overlaps between different viewpoints and the
            // plan-wide claim and chunk budgets are checked across the whole compilation, not per
            // unit.
            MutablePlan mutable = new MutablePlan(limits);
            ArrayList<ViewpointAccessStructureUnit> units =
                    new ArrayList<>(selections.size());
            // Units are compiled in selection id order, so each chunk's claim list is filled in
            // that order and, within a unit, in claim order.
            for (ViewpointPlanner.Selection selection : selections) {
                ViewpointAccessStructureUnit unit = compileUnit(
                        selection,
                        referenceById.get(selection.candidate().id()),
                        accessPlans,
                        accessTopology,
                        usedAccessPlans,
                        mutable,
                        limits);
                units.add(unit);
                receipt.unitsCompiled++;
            }
            // byChunk is a TreeMap keyed by DimensionChunk, so the chunk list comes out sorted by
            // dimension name and then by chunk key.
            ArrayList<ViewpointAccessStructureChunk> chunks =
                    new ArrayList<>(mutable.byChunk.size());
            for (Map.Entry<DimensionChunk, ArrayList<ViewpointAccessStructureClaim>> entry
                    : mutable.byChunk.entrySet()) {
                chunks.add(new ViewpointAccessStructureChunk(
                        entry.getKey().dimension(),
                        entry.getKey().chunk(),
                        entry.getValue()));
            }
            receipt.platformClaims = mutable.platformClaims;
            receipt.pedestrianClaims = mutable.pedestrianClaims;
            receipt.vehicleClaims = mutable.vehicleClaims;
            receipt.activeClaims = mutable.activeClaims;
            receipt.transitionResolutions = mutable.transitionResolutions;
            receipt.clippedClaims = mutable.clippedClaims;
            // Counts distinct positions holding at least one active claim, so a merged
            // pedestrian/vehicle pair at one cell counts as one unique cell.
            receipt.uniqueCells = mutable.claimsByPosition.size();
            receipt.chunksCompiled = chunks.size();
            // Frozen once, so the plan and the result carry the same receipt snapshot.
            ViewpointAccessStructureReceipt frozenReceipt = receipt.freeze();
            // The single PLAN_ISSUE_PROOF instance is passed along with the input roots, both
            // topology roots, the recomputed reference root and the frozen limits and receipt.
            ViewpointAccessStructurePlan plan = ViewpointAccessStructurePlan.issue(
                    PLAN_ISSUE_PROOF,
                    viewpoints.setRootSha256(),
                    viewpoints.artifactSha256(),
                    accesses.setRootSha256(),
                    accesses.artifactSha256(),
                    accessTopology.rootSha256(),
                    viewpointTopology.rootSha256(),
                    computedReferenceRoot,
                    viewpointTopology.graphRootSha256(),
                    viewpointTopology.engineeringRootSha256(),
                    units,
                    chunks,
                    limits,
                    frozenReceipt);
            return new ViewpointAccessStructureResult(
                    Optional.of(plan),
                    ViewpointAccessStructureFailure.NONE,
                    "",
                    frozenReceipt);
        } catch (Abort abort) {
            // Aborts thrown from any helper carry their own failure code and detail, which are
            // reported unchanged.
            return reject(abort.failure, abort.getMessage(), receipt);
        } catch (ArithmeticException overflow) {
            // Raised by any addExact, multiplyExact or subtractExact in the compilation, including
            // coordinate offsets and budget counters.
            return reject(
                    ViewpointAccessStructureFailure.ARITHMETIC_OVERFLOW,
                    "viewpoint/access structure arithmetic overflow",
                    receipt);
        } catch (IllegalArgumentException malformed) {
            // Covers argument checks in record constructors, such as a terminal seam that excludes
            // its endpoint or access evidence with neither or both plan kinds; a blank message
            // falls back to a fixed text.
            return reject(
                    ViewpointAccessStructureFailure.INVALID_INPUT,
                    nonBlank(malformed.getMessage(), "invalid compound structure input"),
                    receipt);
        }
    }
    /**
     * The private constructor means only this compiler can create an instance; the single instance
     * is handed to ViewpointAccessStructurePlan.issue.
     */
    static final class PlanIssueProof
            implements ViewpointAccessStructurePlan.IssueProof {
        private PlanIssueProof() {
        }
    }

    /**
     * Same pattern as PlanIssueProof, passed to ViewpointAccessTransitionProof.issue when a unit's
     * transition proof is built.
     */
    static final class TransitionIssueProof
            implements ViewpointAccessTransitionProof.IssueProof {
        private TransitionIssueProof() {
        }
    }
    /**
     * One shared instance of each proof type; neither holds state.
     */
    private static final PlanIssueProof PLAN_ISSUE_PROOF = new PlanIssueProof();
    private static final TransitionIssueProof TRANSITION_ISSUE_PROOF =
            new TransitionIssueProof();

    /**
     * Returns null on success so compile can tell a pass from a ready-made rejection without an
     * exception.
     */
    private static ViewpointAccessStructureResult verifyIdentities(
            DecodedViewpointPlanSet viewpoints,
            DecodedAccessPlanSet accesses,
            VerifiedAccessTopology accessTopology,
            VerifiedViewpointTopology viewpointTopology,
            MutableReceipt receipt) {
        // Access roots must equal those recorded by both topologies, while viewpoint roots are
        // checked only against the viewpoint topology; any one of the six mismatches rejects with
        // ARTIFACT_ROOT_MISMATCH.
        if (!viewpoints.setRootSha256().equals(
                viewpointTopology.viewpointSetRootSha256())
                || !viewpoints.artifactSha256().equals(
                        viewpointTopology.viewpointArtifactSha256())
                || !accesses.setRootSha256().equals(
                        viewpointTopology.accessSetRootSha256())
                || !accesses.artifactSha256().equals(
                        viewpointTopology.accessArtifactSha256())
                || !accesses.setRootSha256().equals(
                        accessTopology.accessSetRootSha256())
                || !accesses.artifactSha256().equals(
                        accessTopology.accessArtifactSha256())) {
            return reject(
                    ViewpointAccessStructureFailure.ARTIFACT_ROOT_MISMATCH,
                    "decoded artifacts do not match both topology capabilities",
                    receipt);
        }
        // Both topologies must have been verified against the same road graph and engineering
        // roots, otherwise their coordinates and bindings cannot be combined.
        if (!accessTopology.graphRootSha256().equals(
                viewpointTopology.graphRootSha256())
                || !accessTopology.engineeringRootSha256().equals(
                        viewpointTopology.engineeringRootSha256())) {
            return reject(
                    ViewpointAccessStructureFailure.TOPOLOGY_ROOT_MISMATCH,
                    "access and viewpoint topology belong to different networks",
                    receipt);
        }
        // The viewpoint count is checked against the topology's declared count and against its
        // receipt's verified count; access plan and cell counts are checked against the access
        // topology.
        if (viewpointTopology.selectionCount() != viewpoints.totalSelectionCount()
                || viewpointTopology.receipt().verifiedSelections()
                        != viewpoints.totalSelectionCount()
                || accessTopology.planCount() != accesses.planCount()
                || accessTopology.cellCount() != accesses.totalCellCount()) {
            return reject(
                    ViewpointAccessStructureFailure.SELECTION_COUNT_MISMATCH,
                    "decoded counts differ from the verified topology counts",
                    receipt);
        }
        return null;
    }

    /**
     * Copies an untrusted collection under a size bound, turning any inconsistent behaviour or
     * runtime failure during the copy into UNSTABLE_INPUT.
     */
    private static List<ViewpointTopologyReference> snapshotReferences(
            Collection<ViewpointTopologyReference> source,
            ViewpointAccessStructureLimits limits,
            MutableReceipt receipt) {
        int expectedSize;
        try {
            // size() is caller code and may throw; that failure is reported as UNSTABLE_INPUT
            // instead of escaping compile.
            expectedSize = source.size();
        } catch (RuntimeException unstable) {
            throw abort(
                    ViewpointAccessStructureFailure.UNSTABLE_INPUT,
                    "reference collection size is unreadable");
        }
        // A negative size is recorded as zero in the receipt, then rejected by the check below.
        receipt.submittedReferences = Math.max(0, expectedSize);
        if (expectedSize < 0 || expectedSize > limits.maxReferences()) {
            throw abort(
                    ViewpointAccessStructureFailure.INPUT_BUDGET_EXCEEDED,
                    "reference count exceeds the configured bound");
        }
        ArrayList<ViewpointTopologyReference> copy =
                new ArrayList<>(expectedSize);
        try {
            for (ViewpointTopologyReference reference : source) {
                // Checked before adding, so a collection reporting size 3 whose iterator yields a
                // fourth element aborts at the fourth without growing the copy past the declared
                // size.
                if (copy.size() >= expectedSize) {
                    throw abort(
                            ViewpointAccessStructureFailure.UNSTABLE_INPUT,
                            "reference collection exposed surplus values");
                }
                if (reference == null) {
                    throw abort(
                            ViewpointAccessStructureFailure.UNSTABLE_INPUT,
                            "reference collection contains null");
                }
                copy.add(reference);
            }
            // Both the number copied and a second size() call must equal the first reading, which
            // detects a collection that shrank or changed during iteration.
            if (copy.size() != expectedSize || source.size() != expectedSize) {
                throw abort(
                        ViewpointAccessStructureFailure.UNSTABLE_INPUT,
                        "reference collection changed while copying");
            }
        } catch (Abort abort) {
            // Aborts raised inside the loop already carry a specific reason and are rethrown so
            // the generic handler below does not replace them.
            throw abort;
        } catch (RuntimeException unstable) {
            // Any other runtime failure from iteration, such as a concurrent modification, becomes
            // UNSTABLE_INPUT.
            throw abort(
                    ViewpointAccessStructureFailure.UNSTABLE_INPUT,
                    "reference collection failed during bounded copy");
        }
        // Canonical order makes the reference root and the later id lookups independent of the
        // caller's ordering; List.copyOf freezes the result.
        copy.sort(ViewpointTopologyReference.CANONICAL_ORDER);
        return List.copyOf(copy);
    }

    /**
     * Gathers selections from every decoded plan, checks the total against the declared count, and
     * returns them sorted by candidate id as an immutable list.
     */
    private static List<ViewpointPlanner.Selection> selections(
            DecodedViewpointPlanSet viewpoints,
            MutableReceipt receipt) {
        ArrayList<ViewpointPlanner.Selection> values =
                new ArrayList<>(viewpoints.totalSelectionCount());
        for (ViewpointPlanner.Plan plan : viewpoints.plans()) {
            values.addAll(plan.selections());
        }
        // A total that differs from totalSelectionCount means the decoded set gave inconsistent
        // answers, which aborts with SELECTION_COUNT_MISMATCH.
        if (values.size() != viewpoints.totalSelectionCount()) {
            throw abort(
                    ViewpointAccessStructureFailure.SELECTION_COUNT_MISMATCH,
                    "decoded selection count changed during traversal");
        }
        values.sort(Comparator.comparing(selection -> selection.candidate().id()));
        return List.copyOf(values);
    }

    /**
     * Builds an immutable access-id index over stair plans then ramp plans; an id used twice, even
     * once as a stair and once as a ramp, aborts.
     */
    private static Map<String, AccessEvidence> indexAccess(
            DecodedAccessPlanSet accesses,
            MutableReceipt receipt) {
        HashMap<String, AccessEvidence> values =
                new HashMap<>(accesses.planCount());
        for (StairPlanner.Plan plan : accesses.stairPlans()) {
            AccessEvidence ignored = values.putIfAbsent(
                    plan.accessId(), AccessEvidence.stair(plan));
            if (ignored != null) {
                throw abort(
                        ViewpointAccessStructureFailure.DUPLICATE_ACCESS_PLAN,
                        plan.accessId());
            }
        }
        for (RampPlanner.Plan plan : accesses.rampPlans()) {
            AccessEvidence ignored = values.putIfAbsent(
                    plan.accessId(), AccessEvidence.ramp(plan));
            if (ignored != null) {
                throw abort(
                        ViewpointAccessStructureFailure.DUPLICATE_ACCESS_PLAN,
                        plan.accessId());
            }
        }
        // decodedAccessPlans holds accesses.planCount() from receipt creation, so the index size
        // must match the declared plan count.
        if (values.size() != receipt.decodedAccessPlans) {
            throw abort(
                    ViewpointAccessStructureFailure.DUPLICATE_ACCESS_PLAN,
                    "decoded access plan count changed while indexing");
        }
        return Map.copyOf(values);
    }

    /**
     * Proves one selection against its reference, builds every claim for its platform and
     * accesses, and resolves overlaps inside the unit. It then feeds the claims to the shared
     * accumulator and returns the unit record with roots for both the full and the active claim
     * sets.
     */
    private static ViewpointAccessStructureUnit compileUnit(
            ViewpointPlanner.Selection selection,
            ViewpointTopologyReference reference,
            Map<String, AccessEvidence> accessById,
            VerifiedAccessTopology accessTopology,
            Set<String> usedAccessPlans,
            MutablePlan mutable,
            ViewpointAccessStructureLimits limits) {
        ViewpointPlanner.Candidate candidate = selection.candidate();
        ViewpointPlatformAuthorization authorization =
                candidate.platformAuthorization();
        // Every field shared by candidate, platform authorization, reference and publication
        // authorization must agree; the first mismatch aborts with the candidate id as detail.
        if (!candidate.id().equals(reference.viewpointId())
                || !candidate.roadId().equals(reference.roadId())
                || !authorization.platformId().equals(reference.platformId())
                || !samePosition(candidate.position(),
                        reference.viewpointPosition())
                || !authorization.viewpointPosition().equals(
                        reference.viewpointPosition())
                || !authorization.accessEndpoint().equals(
                        reference.platformAccessEndpoint())
                || !authorization.accessAuthorization()
                        .equals(candidate.accessProof().pedestrianAccess())
                || !selection.publicationAuthorization().accessPlanSha256()
                        .equals(candidate.accessProof().pedestrianAccess().planSha256())) {
            throw abort(
                    ViewpointAccessStructureFailure.PLATFORM_REFERENCE_MISMATCH,
                    candidate.id());
        }
        // The pedestrian role passes vehicle=false, so its access plan must use a mode that is not
        // vehicle capable.
        AccessEvidence pedestrian = requireAccess(
                reference.pedestrianAccessId(),
                candidate.accessProof().pedestrianAccess(),
                reference.pedestrianMode(),
                false,
                reference.dimension(),
                accessById,
                accessTopology,
                usedAccessPlans);
        boolean vehicleSelected =
                candidate.accessProof().connectedToVehicleRoad();
        // The candidate's connectedToVehicleRoad flag, the reference's vehicle id and the
        // candidate's vehicle access proof must all say the same thing; for example, a flag of
        // true with a null reference id aborts.
        if (vehicleSelected != (reference.vehicleAccessId() != null)
                || vehicleSelected != (candidate.accessProof().vehicleAccess() != null)) {
            throw abort(
                    ViewpointAccessStructureFailure.VEHICLE_ACCESS_MISMATCH,
                    candidate.id());
        }
        AccessEvidence vehicle = null;
        HandoffPolicy handoffPolicy = null;
        if (vehicleSelected) {
            vehicle = requireAccess(
                    reference.vehicleAccessId(),
                    candidate.accessProof().vehicleAccess(),
                    reference.vehicleMode(),
                    true,
                    reference.dimension(),
                    accessById,
                    accessTopology,
                    usedAccessPlans);
            // The handoff is proved before any claims are built, so a pedestrian/vehicle pair
            // without one exact bounded shared endpoint aborts early.
            handoffPolicy = HandoffPolicy.prove(
                    reference.dimension(), pedestrian, vehicle);
        }
        // Capacity is the exact total of platform and access cells; addExact keeps that sum from
        // overflowing silently.
        ArrayList<ViewpointAccessStructureClaim> all = new ArrayList<>(Math.addExact(
                authorization.geometryCellCount(),
                Math.addExact(
                        pedestrian.cellCount(),
                        vehicle == null ? 0 : vehicle.cellCount())));
        // Platform claims are added first, then pedestrian and then vehicle claims;
        // resolveTransitions relies on this order when it takes the first and last claim at a
        // shared position.
        for (ViewpointPlatformPlanner.Cell cell : authorization.cells()) {
            all.add(new ViewpointAccessStructureClaim(
                    reference.viewpointId(),
                    ViewpointAccessStructureComponent.PLATFORM,
                    authorization.platformId(),
                    authorization.rootSha256(),
                    position(reference.dimension(), cell.position()),
                    "PLATFORM:" + cell.role().name()));
        }
        appendAccessClaims(
                reference.viewpointId(),
                reference.dimension(),
                pedestrian,
                ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS,
                all);
        if (vehicle != null) {
            appendAccessClaims(
                    reference.viewpointId(),
                    reference.dimension(),
                    vehicle,
                    ViewpointAccessStructureComponent.VEHICLE_ACCESS,
                    all);
        }
        // Only this unit's claims are examined, so overlaps with other viewpoints are left to the
        // accumulator, which rejects them.
        TransitionPolicy transitionPolicy = resolveTransitions(
                reference,
                authorization,
                pedestrian,
                vehicle,
                handoffPolicy,
                all);
        ArrayList<ViewpointAccessStructureClaim> active = new ArrayList<>(all.size());
        for (ViewpointAccessStructureClaim claim : all) {
            // Every source claim is reserved, including those the proof suppresses, so cell
            // ownership and the source claim and chunk budgets include clipped cells.
            mutable.reserveSource(claim);
            // Suppressed claims, such as a clipped guard, are kept in the full claim set and its
            // root but are not added to the active plan.
            if (transitionPolicy.proof().suppresses(claim)) {
                continue;
            }
            mutable.addActive(claim, active, transitionPolicy.proof());
        }
        // Adds this unit's resolution and clipped counts to the plan-wide totals after all its
        // claims are placed.
        mutable.addTransition(transitionPolicy.proof());
        // A TreeSet yields the unit's distinct chunks in sorted order for the unit record.
        TreeSet<ChunkKey> chunks = new TreeSet<>();
        active.forEach(claim -> chunks.add(claim.chunk()));
        // Applies the chunk limit to each unit's active claims, in addition to the plan-wide chunk
        // limit enforced during reservation.
        if (chunks.size() > limits.maxChunks()) {
            throw abort(
                    ViewpointAccessStructureFailure.CHUNK_BUDGET_EXCEEDED,
                    reference.viewpointId());
        }
        // The unit keeps both the full claim count and root and the active claim count and root,
        // so consumers can check what the transition proof removed.
        return new ViewpointAccessStructureUnit(
                reference,
                authorization.rootSha256(),
                pedestrian.rootSha256(),
                vehicle == null
                        ? Optional.empty()
                        : Optional.of(vehicle.rootSha256()),
                handoffPolicy == null
                        ? Optional.empty()
                        : Optional.of(handoffPolicy.handoff()),
                all.size(),
                ViewpointAccessStructurePlan.claimSetRoot(all),
                active.size(),
                List.copyOf(chunks),
                ViewpointAccessStructurePlan.claimSetRoot(active),
                transitionPolicy.proof());
    }

    /**
     * Looks up one access plan by id and proves it against the candidate's authorization, the
     * expected mode and role, the access topology's binding and the unit's dimension. It marks the
     * id as used so it cannot be requested again.
     */
    private static AccessEvidence requireAccess(
            String requestedId,
            AccessAuthorization authorization,
            AccessAuthorization.Mode expectedMode,
            boolean vehicle,
            String unitDimension,
            Map<String, AccessEvidence> accessById,
            VerifiedAccessTopology accessTopology,
            Set<String> usedAccessPlans) {
        AccessEvidence evidence = accessById.get(requestedId);
        if (evidence == null) {
            throw abort(
                    ViewpointAccessStructureFailure.ACCESS_PLAN_MISSING,
                    requestedId);
        }
        // Set.add returns false when the id was already requested by any earlier unit or role.
        if (!usedAccessPlans.add(requestedId)) {
            throw abort(
                    ViewpointAccessStructureFailure.DUPLICATE_ACCESS_USE,
                    requestedId);
        }
        // The decoded evidence must carry the same authorization the candidate proved, its own id,
        // the mode named by the reference, and a vehicle capability matching the requested role.
        if (!evidence.authorization().equals(authorization)
                || !evidence.id().equals(requestedId)
                || evidence.authorization().mode() != expectedMode
                || evidence.authorization().mode().vehicleCapable() != vehicle) {
            throw abort(
                    ViewpointAccessStructureFailure.ACCESS_MODE_MISMATCH,
                    requestedId);
        }
        // Each requested access must have a binding in the verified access topology; a missing one
        // aborts with ACCESS_BINDING_MISSING.
        VerifiedAccessBinding binding = accessTopology.binding(requestedId)
                .orElseThrow(() -> abort(
                        ViewpointAccessStructureFailure.ACCESS_BINDING_MISSING,
                        requestedId));
        // The binding must match the evidence in plan root, cell count, stair or ramp kind, mode,
        // both connection blocks and chunk set; the evidence chunks are sorted into a list for
        // that last comparison.
        if (!binding.planRootSha256().equals(evidence.rootSha256())
                || binding.geometryCellCount() != evidence.cellCount()
                || binding.planKind() != evidence.kind()
                || binding.mode() != evidence.authorization().mode()
                || !binding.sourceConnection().equals(
                        evidence.authorization().sourceConnection())
                || !binding.destinationConnection().equals(
                        evidence.authorization().destinationConnection())
                || !binding.chunks().equals(evidence.chunks().stream()
                        .sorted().toList())) {
            throw abort(
                    ViewpointAccessStructureFailure.ACCESS_ROOT_MISMATCH,
                    requestedId);
        }
        // Checked last: a correctly bound plan that lives in another dimension aborts with
        // ACCESS_DIMENSION_MISMATCH.
        if (!binding.dimension().equals(unitDimension)) {
            throw abort(
                    ViewpointAccessStructureFailure.ACCESS_DIMENSION_MISMATCH,
                    requestedId);
        }
        return evidence;
    }

    /**
     * Groups a unit's claims by position and requires each shared position to hold exactly two
     * claims explained by a platform-seam or vehicle-handoff rule. It issues a transition proof
     * that lists one resolution per shared position.
     */
    private static TransitionPolicy resolveTransitions(
            ViewpointTopologyReference reference,
            ViewpointPlatformAuthorization authorization,
            AccessEvidence pedestrian,
            AccessEvidence vehicle,
            HandoffPolicy handoffPolicy,
            List<ViewpointAccessStructureClaim> claims) {
        // The platform's access endpoint, placed in the unit's dimension, is where the pedestrian
        // access must meet the platform.
        RoadPosition endpoint =
                position(reference.dimension(), authorization.accessEndpoint());
        // Proving the seam aborts when the endpoint is not exactly one of the pedestrian plan's
        // two connections or its terminal cross-section is incomplete.
        TerminalSeam pedestrianSeam = TerminalSeam.prove(
                reference.dimension(),
                endpoint,
                pedestrian,
                ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS,
                claims);
        TerminalSeam pedestrianHandoffSeam = null;
        TerminalSeam vehicleHandoffSeam = null;
        if (vehicle != null) {
            // The handoff is the single endpoint the pedestrian and vehicle plans share, and both
            // plans must present a full terminal cross-section there.
            RoadPosition handoff = Objects.requireNonNull(
                    handoffPolicy, "handoff").handoff();
            pedestrianHandoffSeam = TerminalSeam.prove(
                    reference.dimension(),
                    handoff,
                    pedestrian,
                    ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS,
                    claims);
            vehicleHandoffSeam = TerminalSeam.prove(
                    reference.dimension(),
                    handoff,
                    vehicle,
                    ViewpointAccessStructureComponent.VEHICLE_ACCESS,
                    claims);
        }
        // A TreeMap with the canonical position order lists resolutions in a deterministic order;
        // each list starts at capacity 2, since a valid overlap has two claims.
        TreeMap<RoadPosition, ArrayList<ViewpointAccessStructureClaim>> byPosition =
                new TreeMap<>(RoadPosition.CANONICAL_ORDER);
        for (ViewpointAccessStructureClaim claim : claims) {
            byPosition.computeIfAbsent(
                    claim.position(), position -> new ArrayList<>(2)).add(claim);
        }
        ArrayList<ViewpointAccessTransitionProof.Resolution> resolutions =
                new ArrayList<>();
        for (Map.Entry<RoadPosition, ArrayList<ViewpointAccessStructureClaim>> entry
                : byPosition.entrySet()) {
            List<ViewpointAccessStructureClaim> co = entry.getValue();
            // Cells with a single claim need no resolution.
            if (co.size() == 1) {
                continue;
            }
            // Three or more claims at one cell can never be resolved and abort with the position's
            // canonical token.
            if (co.size() != 2) {
                throw abort(
                        ViewpointAccessStructureFailure.CELL_COLLISION,
                        entry.getKey().canonicalToken());
            }
            // Claims were appended platform, pedestrian and then vehicle, so first is the claim
            // from the earlier component and last the one from the later.
            ViewpointAccessStructureClaim first = co.getFirst();
            ViewpointAccessStructureClaim last = co.getLast();
            ViewpointAccessTransitionProof.ResolutionKind kind =
                    platformResolution(first, last, pedestrianSeam);
            // The vehicle rule is tried only when the platform rule did not apply and the unit has
            // a vehicle access.
            if (kind == null && handoffPolicy != null) {
                kind = vehicleResolution(
                        first,
                        last,
                        handoffPolicy,
                        pedestrianHandoffSeam,
                        vehicleHandoffSeam);
            }
            // A pair that neither rule explains is a collision.
            if (kind == null) {
                throw abort(
                        ViewpointAccessStructureFailure.CELL_COLLISION,
                        entry.getKey().canonicalToken());
            }
            resolutions.add(new ViewpointAccessTransitionProof.Resolution(
                    kind, first, last));
        }
        // Issued with the shared transition token and the viewpoint, platform, pedestrian and
        // optional vehicle identities, the platform endpoint, the optional handoff and the
        // resolutions.
        ViewpointAccessTransitionProof proof = ViewpointAccessTransitionProof.issue(
                TRANSITION_ISSUE_PROOF,
                reference.viewpointId(),
                reference.rootSha256(),
                authorization.platformId(),
                authorization.rootSha256(),
                pedestrian.id(),
                pedestrian.rootSha256(),
                vehicle == null ? Optional.empty() : Optional.of(vehicle.id()),
                vehicle == null
                        ? Optional.empty()
                        : Optional.of(vehicle.rootSha256()),
                endpoint,
                handoffPolicy == null
                        ? Optional.empty()
                        : Optional.of(handoffPolicy.handoff()),
                resolutions);
        return new TransitionPolicy(proof);
    }

    /**
     * Resolves a platform claim meeting a pedestrian access claim at the seam, returning null when
     * neither the clip nor the deduplicate rule applies.
     */
    private static ViewpointAccessTransitionProof.ResolutionKind
            platformResolution(
                    ViewpointAccessStructureClaim first,
                    ViewpointAccessStructureClaim second,
                    TerminalSeam seam) {
        ViewpointAccessStructureClaim platform =
                component(first, second, ViewpointAccessStructureComponent.PLATFORM);
        ViewpointAccessStructureClaim access = component(
                first,
                second,
                ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS);
        // Only a platform guard may overlap the pedestrian access; any other pair, such as two
        // platform claims or a platform surface cell, is not handled here.
        if (platform == null || access == null || !platform.guard()) {
            return null;
        }
        // Clipping needs a clearance access cell one block above the endpoint over a seam
        // cross-section cell; for endpoint y 64, a guard at y 65 is clipped when the cell at y 64
        // below it is in the cross-section.
        if (access.handoffUse() == ViewpointAccessStructureClaim.HandoffUse.CLEARANCE
                && platform.position().y() == Math.addExact(seam.endpoint().y(), 1)
                && seam.traversable().contains(below(platform.position()))) {
            return ViewpointAccessTransitionProof.ResolutionKind
                    .CLIP_PLATFORM_GUARD_FOR_ACCESS;
        }
        // Otherwise both claims must be guards at one of the seam's exact guard positions, so the
        // platform guard is deduplicated into the access guard.
        return access.guard() && seam.guards().contains(platform.position())
                ? ViewpointAccessTransitionProof.ResolutionKind
                        .DEDUPLICATE_PLATFORM_GUARD_TO_ACCESS_GUARD
                : null;
    }

    /**
     * Resolves a pedestrian claim meeting a vehicle claim around the handoff, either by merging
     * cells of the same use or by clipping a pedestrian guard that blocks the vehicle's clearance.
     */
    private static ViewpointAccessTransitionProof.ResolutionKind
            vehicleResolution(
                    ViewpointAccessStructureClaim first,
                    ViewpointAccessStructureClaim second,
                    HandoffPolicy handoffPolicy,
                    TerminalSeam pedestrianSeam,
                    TerminalSeam vehicleSeam) {
        ViewpointAccessStructureClaim pedestrian = component(
                first, second, ViewpointAccessStructureComponent.PEDESTRIAN_ACCESS);
        ViewpointAccessStructureClaim vehicle = component(
                first, second, ViewpointAccessStructureComponent.VEHICLE_ACCESS);
        if (pedestrian == null || vehicle == null) {
            return null;
        }
        ViewpointAccessStructureClaim.HandoffUse pedestrianUse =
                pedestrian.handoffUse();
        // Merging needs both claims to share a usable handoff role and the handoff policy to
        // accept their position; the role selects which merge kind is returned.
        if (pedestrianUse != ViewpointAccessStructureClaim.HandoffUse.INCOMPATIBLE
                && pedestrianUse == vehicle.handoffUse()
                && handoffPolicy.compatible(first, second)) {
            return switch (pedestrianUse) {
                case TRAVERSABLE ->
                        ViewpointAccessTransitionProof.ResolutionKind.MERGE_TRAVERSABLE;
                case SUPPORT ->
                        ViewpointAccessTransitionProof.ResolutionKind.MERGE_SUPPORT;
                case CLEARANCE ->
                        ViewpointAccessTransitionProof.ResolutionKind.MERGE_CLEARANCE;
                // INCOMPATIBLE is excluded by the condition above, so this branch only completes
                // the switch.
                case INCOMPATIBLE ->
                        throw new IllegalStateException(
                                "incompatible handoff was admitted");
            };
        }
        // The clip rule needs a pedestrian guard overlapping vehicle clearance.
        if (!pedestrian.guard()
                || vehicle.handoffUse()
                        != ViewpointAccessStructureClaim.HandoffUse.CLEARANCE) {
            return null;
        }
        RoadPosition position = pedestrian.position();
        // The guard must sit exactly one block above the handoff; for a handoff at y 70 only a
        // claim at y 71 qualifies.
        if (position.y() != Math.addExact(handoffPolicy.handoff().y(), 1)) {
            return null;
        }
        // The guard must be one of the pedestrian seam's exact guard positions and stand over a
        // cell of the vehicle seam's cross-section.
        if (pedestrianSeam.guards().contains(position)
                && vehicleSeam.traversable().contains(below(position))) {
            return ViewpointAccessTransitionProof.ResolutionKind
                    .CLIP_PEDESTRIAN_GUARD_FOR_VEHICLE;
        }
        return null;
    }

    /**
     * Returns whichever of the two claims belongs to the given component, checking first then
     * second, or null when neither does.
     */
    private static ViewpointAccessStructureClaim component(
            ViewpointAccessStructureClaim first,
            ViewpointAccessStructureClaim second,
            ViewpointAccessStructureComponent component) {
        if (first.component() == component) {
            return first;
        }
        if (second.component() == component) {
            return second;
        }
        return null;
    }

    /**
     * subtractExact makes a y coordinate at Integer.MIN_VALUE raise ArithmeticException instead of
     * wrapping.
     */
    private static RoadPosition below(RoadPosition position) {
        return new RoadPosition(
                position.dimension(),
                position.x(),
                Math.subtractExact(position.y(), 1),
                position.z());
    }

    /**
     * Wraps the unit's transition proof; the constructor rejects a null proof.
     */
    private record TransitionPolicy(
            ViewpointAccessTransitionProof proof) {
        private TransitionPolicy {
            Objects.requireNonNull(proof, "proof");
        }
    }

    /**
     * Describes where an access plan meets a fixed endpoint: the cross-section cells at the
     * endpoint level and the guard cells found just outside it one block up.
     */
    private record TerminalSeam(
            RoadPosition endpoint,
            Set<RoadPosition> traversable,
            Set<RoadPosition> guards) {
        // Immutable endpoint terminal seam; endpoint must be traversable.
        private TerminalSeam {
            // Set.copyOf makes both sets immutable and rejects null elements; an endpoint missing
            // from the cross-section raises IllegalArgumentException, which compile reports as
            // INVALID_INPUT.
            Objects.requireNonNull(endpoint, "endpoint");
            Set<RoadPosition> passageCells = Set.copyOf(traversable);
            Set<RoadPosition> guardCells = Set.copyOf(guards);
            if (!passageCells.contains(endpoint)) {
                throw new IllegalArgumentException(
                        "terminal seam excludes its endpoint");
            }
            traversable = passageCells;
            guards = guardCells;
        }

        /**
         * Builds the seam for one access component at one endpoint from the unit's claims. It
         * needs the endpoint to be exactly one of the plan's connections, and it derives the
         * direction and half-width of the access at that end to test every cross-section cell.
         */
        private static TerminalSeam prove(
                String dimension,
                RoadPosition endpoint,
                AccessEvidence evidence,
                ViewpointAccessStructureComponent component,
                List<ViewpointAccessStructureClaim> claims) {
            AccessAuthorization.BlockPosition endpointBlock =
                    new AccessAuthorization.BlockPosition(
                            endpoint.x(), endpoint.y(), endpoint.z());
            boolean source = evidence.authorization().sourceConnection()
                    .equals(endpointBlock);
            boolean destination = evidence.authorization()
                    .destinationConnection().equals(endpointBlock);
            // An endpoint matching both connections or neither one is not a single terminal, so it
            // aborts.
            if (source == destination) {
                throw abort(
                        ViewpointAccessStructureFailure.CELL_COLLISION,
                        "access seam is not one exact endpoint");
            }
            int dx;
            int dz;
            int radius;
            // A stair uses its requested direction and a fixed radius of 1, giving a cross-section
            // three cells wide.
            if (evidence.stair() != null) {
                dx = evidence.stair().request().direction().dx();
                dz = evidence.stair().request().direction().dz();
                radius = 1;
            } else {
                List<RampPlanner.Station> centerline =
                        evidence.ramp().request().centerline();
                // For a ramp, the first centerline station is used when the endpoint is the source
                // and the last when it is the destination; the neighbouring station gives the
                // tangent.
                RampPlanner.Position attached = source
                        ? centerline.getFirst().center()
                        : centerline.getLast().center();
                RampPlanner.Position adjacent = source
                        ? centerline.get(1).center()
                        : centerline.get(centerline.size() - 2).center();
                // The ramp's end station must sit exactly on the endpoint, otherwise the seam is
                // rejected.
                if (attached.x() != endpoint.x()
                        || attached.y() != endpoint.y()
                        || attached.z() != endpoint.z()) {
                    throw abort(
                            ViewpointAccessStructureFailure.CELL_COLLISION,
                            "ramp seam endpoint differs from its centerline");
                }
                // The tangent must be one step along x or z; the long absolute values keep the sum
                // from overflowing in the check below.
                int rawDx = source
                        ? adjacent.x() - attached.x()
                        : attached.x() - adjacent.x();
                int rawDz = source
                        ? adjacent.z() - attached.z()
                        : attached.z() - adjacent.z();
                if (Math.abs((long) rawDx) + Math.abs((long) rawDz) != 1L) {
                    throw abort(
                            ViewpointAccessStructureFailure.CELL_COLLISION,
                            "ramp seam has no exact cardinal tangent");
                }
                dx = Integer.signum(rawDx);
                dz = Integer.signum(rawDz);
                // Integer division gives the half-width; a width of 5 gives radius 2, so the
                // cross-section spans 5 cells.
                radius = evidence.ramp().request().width() / 2;
            }
            HashSet<RoadPosition> traversable = new HashSet<>();
            HashSet<RoadPosition> guards = new HashSet<>();
            // Only claims of the given component count: TRAVERSABLE ones supply passage cells and
            // guard claims supply guard cells.
            for (ViewpointAccessStructureClaim claim : claims) {
                if (claim.component() != component) {
                    continue;
                }
                if (claim.handoffUse()
                        == ViewpointAccessStructureClaim.HandoffUse.TRAVERSABLE) {
                    traversable.add(claim.position());
                }
                if (claim.guard()) {
                    guards.add(claim.position());
                }
            }
            HashSet<RoadPosition> crossSection = new HashSet<>();
            // Each cell across the access at the endpoint level must be traversable. For example,
            // with dx 1, dz 0, radius 1 and endpoint (10,64,20), the cross-section is (10,64,19),
            // (10,64,20) and (10,64,21).
            for (int lateral = -radius; lateral <= radius; lateral++) {
                RoadPosition cell = offsetLateral(
                        dimension, endpoint, dx, dz, lateral, 0);
                if (!traversable.contains(cell)) {
                    throw abort(
                            ViewpointAccessStructureFailure.CELL_COLLISION,
                            "access terminal cross-section is incomplete");
                }
                crossSection.add(cell);
            }
            HashSet<RoadPosition> exactGuards = new HashSet<>();
            // Guard positions lie one step beyond each edge of the cross-section and one block up,
            // such as (10,65,18) and (10,65,22) in the example above; only those actually claimed
            // as guards are kept.
            for (int lateral : new int[] {-radius - 1, radius + 1}) {
                RoadPosition guard = offsetLateral(
                        dimension, endpoint, dx, dz, lateral, 1);
                if (guards.contains(guard)) {
                    exactGuards.add(guard);
                }
            }
            return new TerminalSeam(endpoint, crossSection, exactGuards);
        }

        /**
         * Moves lateral steps along the horizontal perpendicular (-dz, dx) of the access direction
         * and yOffset blocks up. Because lateral runs over a symmetric range, the sign of the
         * direction does not change the resulting sets.
         */
        private static RoadPosition offsetLateral(
                String dimension,
                RoadPosition endpoint,
                int dx,
                int dz,
                int lateral,
                int yOffset) {
            return new RoadPosition(
                    dimension,
                    Math.addExact(
                            endpoint.x(), Math.multiplyExact(-dz, lateral)),
                    Math.addExact(endpoint.y(), yOffset),
                    Math.addExact(
                            endpoint.z(), Math.multiplyExact(dx, lateral)));
        }
    }

    /**
     * An x/z column used to match claims above or below a shared handoff cell.
     */
    private record HorizontalColumn(int x, int z) {
    }

    /**
     * Holds the one endpoint shared by the pedestrian and vehicle plans, plus the small set of
     * traversable cells both plans share near it and the columns of those cells.
     */
    private record HandoffPolicy(
            RoadPosition handoff,
            Set<RoadPosition> sharedTraversableCells,
            Set<HorizontalColumn> sharedTraversableColumns) {
        private static HandoffPolicy prove(
                String dimension,
                AccessEvidence pedestrian,
                AccessEvidence vehicle) {
            // Aborts unless the two plans share exactly one connection block.
            AccessAuthorization.BlockPosition handoff =
                    sharedEndpoint(
                            pedestrian.authorization(),
                            vehicle.authorization());
            Set<AccessAuthorization.BlockPosition> walking =
                    pedestrian.traversable();
            Set<AccessAuthorization.BlockPosition> driving =
                    vehicle.traversable();
            ArrayList<AccessAuthorization.BlockPosition> shared =
                    new ArrayList<>();
            // The intersection is built by iterating the smaller traversable set and probing the
            // larger one.
            Set<AccessAuthorization.BlockPosition> small =
                    walking.size() <= driving.size() ? walking : driving;
            Set<AccessAuthorization.BlockPosition> large =
                    small == walking ? driving : walking;
            for (AccessAuthorization.BlockPosition cell : small) {
                if (large.contains(cell)) {
                    shared.add(cell);
                }
            }
            // Between one and three shared traversable cells are allowed, and the handoff block
            // must be among them.
            if (shared.isEmpty() || shared.size() > 3 || !shared.contains(handoff)) {
                throw abort(
                        ViewpointAccessStructureFailure.VEHICLE_ACCESS_MISMATCH,
                        "vehicle/pedestrian traversable handoff is not bounded");
            }
            TreeSet<HorizontalColumn> columns = new TreeSet<>(
                    Comparator.comparingInt(HorizontalColumn::x)
                            .thenComparingInt(HorizontalColumn::z));
            HashSet<RoadPosition> cells = new HashSet<>();
            for (AccessAuthorization.BlockPosition cell : shared) {
                // Every shared cell must be at the handoff's y and within horizontal Manhattan
                // distance 2; with a handoff at (5,70,5), (6,70,5) passes while (5,71,5) or
                // (8,70,5) aborts.
                long distance = Math.abs((long) cell.x() - handoff.x())
                        + Math.abs((long) cell.z() - handoff.z());
                if (cell.y() != handoff.y() || distance > 2L) {
                    throw abort(
                            ViewpointAccessStructureFailure.VEHICLE_ACCESS_MISMATCH,
                            "vehicle/pedestrian handoff exceeds the verified envelope");
                }
                columns.add(new HorizontalColumn(cell.x(), cell.z()));
                cells.add(new RoadPosition(
                        dimension, cell.x(), cell.y(), cell.z()));
            }
            // Positions gain the unit's dimension, and columns keep only x and z so claims above
            // or below the shared cells can be matched.
            return new HandoffPolicy(
                    new RoadPosition(
                            dimension, handoff.x(), handoff.y(), handoff.z()),
                    Set.copyOf(cells),
                    Set.copyOf(columns));
        }

        /**
         * Accepts a pair only when it is a pedestrian and a vehicle claim of the same viewpoint,
         * in a shared column, with the same usable handoff role.
         */
        private boolean compatible(
                ViewpointAccessStructureClaim first,
                ViewpointAccessStructureClaim second) {
            if (!first.viewpointId().equals(second.viewpointId())
                    || first.component() == second.component()
                    || first.component()
                            == ViewpointAccessStructureComponent.PLATFORM
                    || second.component()
                            == ViewpointAccessStructureComponent.PLATFORM) {
                return false;
            }
            boolean pedestrianVehicle = first.component()
                            == ViewpointAccessStructureComponent
                                    .PEDESTRIAN_ACCESS
                    && second.component()
                            == ViewpointAccessStructureComponent
                                    .VEHICLE_ACCESS
                    || first.component()
                            == ViewpointAccessStructureComponent.VEHICLE_ACCESS
                    && second.component()
                            == ViewpointAccessStructureComponent
                                    .PEDESTRIAN_ACCESS;
            if (!pedestrianVehicle) {
                return false;
            }
            // The column is taken from the second claim; callers pass two claims at the same
            // position, so either claim gives the same column.
            if (!sharedTraversableColumns.contains(
                    new HorizontalColumn(
                            second.position().x(), second.position().z()))) {
                return false;
            }
            ViewpointAccessStructureClaim.HandoffUse use = first.handoffUse();
            if (use == ViewpointAccessStructureClaim.HandoffUse.INCOMPATIBLE
                    || use != second.handoffUse()) {
                return false;
            }
            // Support and clearance claims may merge anywhere in a shared column, but traversable
            // claims must sit on an exact shared traversable cell.
            return use != ViewpointAccessStructureClaim.HandoffUse.TRAVERSABLE
                    || sharedTraversableCells.contains(second.position());
        }

        /**
         * Collects the pedestrian connections that equal either vehicle connection, without
         * repeats, and requires exactly one.
         */
        private static AccessAuthorization.BlockPosition sharedEndpoint(
                AccessAuthorization pedestrian,
                AccessAuthorization vehicle) {
            ArrayList<AccessAuthorization.BlockPosition> shared =
                    new ArrayList<>(2);
            for (AccessAuthorization.BlockPosition endpoint : List.of(
                    pedestrian.sourceConnection(),
                    pedestrian.destinationConnection())) {
                if ((endpoint.equals(vehicle.sourceConnection())
                        || endpoint.equals(vehicle.destinationConnection()))
                        && !shared.contains(endpoint)) {
                    shared.add(endpoint);
                }
            }
            // A pedestrian plan whose two connections both match vehicle connections gives two
            // shared endpoints and is rejected, as is a pair with none.
            if (shared.size() != 1) {
                throw abort(
                        ViewpointAccessStructureFailure.VEHICLE_ACCESS_MISMATCH,
                        "vehicle and pedestrian access require one exact shared endpoint");
            }
            return shared.getFirst();
        }
    }

    /**
     * Gives stair and ramp plans one view, with id, root, cells, chunks, authorization, kind and
     * traversable cells chosen from whichever plan is present.
     */
    private record AccessEvidence(
            StairPlanner.Plan stair,
            RampPlanner.Plan ramp) {
        // Stair or ramp evidence for one compound component; exactly one is set.
        private AccessEvidence {
            if ((stair == null) == (ramp == null)) {
                throw new IllegalArgumentException(
                        "exactly one access plan kind is required");
            }
        }

        static AccessEvidence stair(StairPlanner.Plan plan) {
            return new AccessEvidence(Objects.requireNonNull(plan), null);
        }

        static AccessEvidence ramp(RampPlanner.Plan plan) {
            return new AccessEvidence(null, Objects.requireNonNull(plan));
        }

        String id() {
            return stair != null ? stair.accessId() : ramp.accessId();
        }

        String rootSha256() {
            return stair != null ? stair.rootSha256() : ramp.rootSha256();
        }

        int cellCount() {
            return stair != null ? stair.cells().size() : ramp.cells().size();
        }

        Set<ChunkKey> chunks() {
            return stair != null ? stair.chunks() : ramp.chunks();
        }

        AccessAuthorization authorization() {
            return stair != null ? stair.authorization() : ramp.authorization();
        }

        AccessPlanKind kind() {
            return stair != null ? AccessPlanKind.STAIR : AccessPlanKind.RAMP;
        }

        /**
         * Stair treads and landings, or ramp surface and turning-landing cells, form the walkable
         * cells; they are rebuilt as dimensionless block positions on every call.
         */
        Set<AccessAuthorization.BlockPosition> traversable() {
            HashSet<AccessAuthorization.BlockPosition> values = new HashSet<>();
            if (stair != null) {
                for (StairPlanner.Cell cell : stair.cells()) {
                    if (cell.role() == StairPlanner.Role.TREAD
                            || cell.role() == StairPlanner.Role.LANDING) {
                        values.add(new AccessAuthorization.BlockPosition(
                                cell.position().x(),
                                cell.position().y(),
                                cell.position().z()));
                    }
                }
            } else {
                for (RampPlanner.Cell cell : ramp.cells()) {
                    if (cell.role() == RampPlanner.CellRole.SURFACE
                            || cell.role()
                                    == RampPlanner.CellRole.TURNING_LANDING) {
                        values.add(new AccessAuthorization.BlockPosition(
                                cell.position().x(),
                                cell.position().y(),
                                cell.position().z()));
                    }
                }
            }
            return Set.copyOf(values);
        }
    }

    private record DimensionChunk(String dimension, ChunkKey chunk)
            implements Comparable<DimensionChunk> {
        // One deterministic dimension/chunk sharding key.
        private DimensionChunk {
            ViewpointAccessStructureClaim.requireResourceId(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        /**
         * Orders by dimension name first and then by chunk key, which sets the order of byChunk
         * and of the compiled chunk list.
         */
        @Override
        public int compareTo(DimensionChunk other) {
            int byDimension = dimension.compareTo(other.dimension);
            return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
        }
    }

    /**
     * Accumulates claims across every unit of one compilation: source ownership and budgets for
     * all claims, and the active claims indexed by position and by chunk.
     */
    private static final class MutablePlan {
        private final ViewpointAccessStructureLimits limits;
        /**
         * Active claims per position; at most two, and two only when the transition proof merges
         * them.
         */
        private final Map<
                RoadPosition, ArrayList<ViewpointAccessStructureClaim>>
                claimsByPosition = new HashMap<>();
        /**
         * First viewpoint to claim each position, including suppressed claims, used to reject
         * overlaps between different viewpoints.
         */
        private final Map<RoadPosition, String> sourceOwnerByPosition =
                new HashMap<>();
        /**
         * Number of source claims, suppressed or not, in each dimension/chunk, checked against the
         * per-chunk limit.
         */
        private final TreeMap<DimensionChunk, Integer> sourceClaimsByChunk =
                new TreeMap<>();
        /**
         * Active claims per dimension/chunk in insertion order; it becomes the plan's chunk index.
         */
        private final TreeMap<
                DimensionChunk, ArrayList<ViewpointAccessStructureClaim>>
                byChunk = new TreeMap<>();
        private int platformClaims;
        private int pedestrianClaims;
        private int vehicleClaims;
        private int activeClaims;
        private int transitionResolutions;
        private int clippedClaims;

        private MutablePlan(ViewpointAccessStructureLimits limits) {
            this.limits = limits;
        }

        /**
         * Records ownership and budgets for one source claim. A position already owned by the same
         * viewpoint is allowed, because the transition proof decides within-unit overlaps.
         */
        private void reserveSource(ViewpointAccessStructureClaim claim) {
            String existing = sourceOwnerByPosition.putIfAbsent(
                    claim.position(), claim.viewpointId());
            if (existing != null && !existing.equals(claim.viewpointId())) {
                throw abort(
                        ViewpointAccessStructureFailure.CELL_COLLISION,
                        claim.position().canonicalToken());
            }
            // The check runs before the counter is raised; with maxClaims 10 and ten claims
            // already counted, the eleventh aborts, so the total never passes the limit.
            if (Math.addExact(
                    platformClaims,
                    Math.addExact(pedestrianClaims, vehicleClaims))
                    >= limits.maxClaims()) {
                throw abort(
                        ViewpointAccessStructureFailure.CELL_BUDGET_EXCEEDED,
                        "compound claim count exceeds the configured bound");
            }
            DimensionChunk key = new DimensionChunk(
                    claim.position().dimension(), claim.chunk());
            int chunkCount = sourceClaimsByChunk.getOrDefault(key, 0);
            // Same pattern per chunk: a chunk already holding maxClaimsPerChunk source claims
            // rejects the next one.
            if (chunkCount >= limits.maxClaimsPerChunk()) {
                throw abort(
                        ViewpointAccessStructureFailure.CHUNK_CELL_BUDGET_EXCEEDED,
                        key.dimension() + ":" + key.chunk().x() + ":" + key.chunk().z());
            }
            sourceClaimsByChunk.put(key, Math.addExact(chunkCount, 1));
            // Checked after insertion, so the first claim in a new chunk that takes the count past
            // maxChunks aborts.
            if (sourceClaimsByChunk.size() > limits.maxChunks()) {
                throw abort(
                        ViewpointAccessStructureFailure.CHUNK_BUDGET_EXCEEDED,
                        "compound chunk count exceeds the configured bound");
            }
            switch (claim.component()) {
                case PLATFORM -> platformClaims++;
                case PEDESTRIAN_ACCESS -> pedestrianClaims++;
                case VEHICLE_ACCESS -> vehicleClaims++;
            }
        }

        /**
         * Places one active claim; a second claim at an occupied position is allowed only when the
         * unit's proof merges the pair, and a third always collides.
         */
        private void addActive(
                ViewpointAccessStructureClaim claim,
                List<ViewpointAccessStructureClaim> results,
                ViewpointAccessTransitionProof proof) {
            ArrayList<ViewpointAccessStructureClaim> same =
                    claimsByPosition.computeIfAbsent(
                            claim.position(), ignored -> new ArrayList<>(2));
            if (!same.isEmpty()) {
                // merges is asked with the existing claim first and the new claim second, which
                // follows the order in which the unit's claims are added.
                if (same.size() >= 2 || !proof.merges(same.getFirst(), claim)) {
                    throw abort(
                            ViewpointAccessStructureFailure.CELL_COLLISION,
                            claim.position().canonicalToken());
                }
            }
            DimensionChunk key = new DimensionChunk(
                    claim.position().dimension(), claim.chunk());
            ArrayList<ViewpointAccessStructureClaim> chunk =
                    byChunk.computeIfAbsent(key, ignored -> new ArrayList<>());
            same.add(claim);
            chunk.add(claim);
            results.add(claim);
            activeClaims++;
        }

        /**
         * Adds a unit's resolution and clipped counts to the totals with overflow checks.
         */
        private void addTransition(ViewpointAccessTransitionProof proof) {
            transitionResolutions = Math.addExact(
                    transitionResolutions,
                    proof.resolutionCount());
            clippedClaims = Math.addExact(clippedClaims, proof.clippedClaimCount());
        }
    }

    /**
     * Counters filled as compilation proceeds; it can be frozen at any point, so a rejection
     * reports the progress reached before the failure.
     */
    private static final class MutableReceipt {
        private final int submittedSelections;
        private int submittedReferences;
        private final int decodedAccessPlans;
        private int unitsCompiled;
        private int platformClaims;
        private int pedestrianClaims;
        private int vehicleClaims;
        private int activeClaims;
        private int transitionResolutions;
        private int clippedClaims;
        private int uniqueCells;
        private int chunksCompiled;
        private long reservedWorkUnits;
        private long workUnits;
        private final ViewpointAccessStructureLimits limits;

        private MutableReceipt(
                int submittedSelections,
                int decodedAccessPlans,
                ViewpointAccessStructureLimits limits) {
            this.submittedSelections = submittedSelections;
            this.decodedAccessPlans = decodedAccessPlans;
            this.limits = limits;
        }

        /**
         * Snapshots the counters together with the limits root into an immutable receipt.
         */
        private ViewpointAccessStructureReceipt freeze() {
            return new ViewpointAccessStructureReceipt(
                    submittedSelections,
                    submittedReferences,
                    decodedAccessPlans,
                    unitsCompiled,
                    platformClaims,
                    pedestrianClaims,
                    vehicleClaims,
                    activeClaims,
                    transitionResolutions,
                    clippedClaims,
                    uniqueCells,
                    chunksCompiled,
                    reservedWorkUnits,
                    workUnits,
                    limits.rootSha256());
        }
    }

    /**
     * Hashes the count and then each reference root in the given order under a fixed domain label;
     * compile passes the canonically sorted snapshot, so equal reference sets give equal roots.
     */
    static String referenceSetRoot(List<ViewpointTopologyReference> values) {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:viewpoint-topology-reference-set:v1")
                .put(values.size());
        values.forEach(value -> sha.put(value.rootSha256()));
        return sha.finish();
    }

    /**
     * Weighted cost of a full compilation; for example, 1 viewpoint plan, 2 selections, 3 access
     * plans, 4 references and 100 source cells give 128+8+128+48+64+1200+5600+6+8 = 7190.
     */
    static long requiredWorkUnits(
            DecodedViewpointPlanSet viewpoints,
            DecodedAccessPlanSet accesses,
            int referenceCount) {
        long sourceCells = Math.addExact(
                viewpoints.totalPlatformCellCount(), accesses.totalCellCount());
        long value = 128L;
        value = Math.addExact(value, Math.multiplyExact(
                viewpoints.planCount(), 8L));
        value = Math.addExact(value, Math.multiplyExact(
                viewpoints.totalSelectionCount(), 64L));
        value = Math.addExact(value, Math.multiplyExact(
                accesses.planCount(), 16L));
        value = Math.addExact(
                value, Math.multiplyExact(referenceCount, 16L));
        value = Math.addExact(value, Math.multiplyExact(sourceCells, 12L));
        value = Math.addExact(value, Math.multiplyExact(sortWork(sourceCells), 8L));
        value = Math.addExact(
                value,
                Math.multiplyExact(
                        sortWork(viewpoints.totalSelectionCount()), 3L));
        value = Math.addExact(value, sortWork(referenceCount));
        return value;
    }

    private static long sortWork(long count) {
        // Returns count times the number of bits needed for count-1, which is ceil(log2(count));
        // 100 gives 100*7 = 700, and counts below 2 are returned unchanged.
        return count < 2 ? count : Math.multiplyExact(
                count, 64 - Long.numberOfLeadingZeros(count - 1));
    }

    /**
     * Builds a failure result with no plan, using the failure name when the detail is null or
     * blank, and a receipt frozen at this moment.
     */
    private static ViewpointAccessStructureResult reject(
            ViewpointAccessStructureFailure failure,
            String detail,
            MutableReceipt receipt) {
        return new ViewpointAccessStructureResult(
                Optional.empty(),
                failure,
                nonBlank(detail, failure.name()),
                receipt.freeze());
    }

    /**
     * Returns the exception instead of throwing it, so callers can write throw abort(...) and can
     * use it as an orElseThrow supplier.
     */
    private static Abort abort(
            ViewpointAccessStructureFailure failure,
            String detail) {
        return new Abort(failure, nonBlank(detail, failure.name()));
    }

    /**
     * Treats null, empty and whitespace-only text as missing and returns the fallback.
     */
    private static String nonBlank(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * One claim per access cell. Stair cells carry their ascending direction
     * ("STAIR:TREAD:NORTH"), ramp cells only their role ("RAMP:SURFACE").
     */
    private static void appendAccessClaims(
            String viewpointId,
            String dimension,
            AccessEvidence evidence,
            ViewpointAccessStructureComponent component,
            ArrayList<ViewpointAccessStructureClaim> claims) {
        // Claims follow the plan's cell order and are placed in the unit's dimension, while owner
        // id and root come from the access plan.
        if (evidence.stair() != null) {
            for (StairPlanner.Cell cell : evidence.stair().cells()) {
                claims.add(new ViewpointAccessStructureClaim(viewpointId, component, evidence.id(),
                        evidence.rootSha256(), position(dimension, cell.position()),
                        "STAIR:" + cell.role().name() + ":" + cell.ascendingDirection().name()));
            }
        } else {
            for (RampPlanner.Cell cell : evidence.ramp().cells()) {
                claims.add(new ViewpointAccessStructureClaim(viewpointId, component, evidence.id(),
                        evidence.rootSha256(), position(dimension, cell.position()),
                        "RAMP:" + cell.role().name()));
            }
        }
    }

    /**
     * These three overloads attach the unit's dimension to the coordinates of platform, stair and
     * ramp positions respectively.
     */
    private static RoadPosition position(
            String dimension,
            ViewpointPlatformPlanner.Position source) {
        return new RoadPosition(
                dimension, source.x(), source.y(), source.z());
    }

    private static RoadPosition position(
            String dimension,
            StairPlanner.Position source) {
        return new RoadPosition(
                dimension, source.x(), source.y(), source.z());
    }

    private static RoadPosition position(
            String dimension,
            RampPlanner.Position source) {
        return new RoadPosition(
                dimension, source.x(), source.y(), source.z());
    }

    /**
     * Compares coordinates field by field because the candidate and platform positions are
     * different types.
     */
    private static boolean samePosition(
            ViewpointPlanner.Position candidate,
            ViewpointPlatformPlanner.Position platform) {
        return candidate.x() == platform.x()
                && candidate.y() == platform.y()
                && candidate.z() == platform.z();
    }

    /**
     * Carries a failure code up to compile, which turns it into a rejection result; it never
     * leaves this class.
     */
    private static final class Abort extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final ViewpointAccessStructureFailure failure;

        private Abort(
                ViewpointAccessStructureFailure failure,
                String message) {
            // Suppression and stack traces are disabled, because only the failure code and message
            // are used.
            super(message, null, false, false);
            this.failure = failure;
        }
    }
}
