/*
 * Extends a prepared set of localized-name requests with one viewpoint request per name-released
 * viewpoint selection, plans the combined names, and returns an Accepted name set or a Rejected
 * result. compile first checks that the plan set, topology, base names and biome evidence carry
 * matching root and artifact hashes and descriptive-only trust flags, then checks every count and
 * a precomputed work reservation against the caller's limits before iterating any collection. It
 * then scans selections into an id-ordered map, pairs each named selection with the evidence entry
 * at the same index, merges those requests into the base requests by stable id, re-plans all
 * names, and confirms each base entry kept its root hash. A MutableReceipt records counters and
 * hashes as each stage is reached, and reject freezes it so a failure reports how far the run got.
 * The public static work methods expose the same reservation formula that compile applies.
 */
package com.ixnovik.roadnetwork.viewpoint.localized;

import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.derivation.LocalizedNameRequestSetCompiler;
import com.ixnovik.roadnetwork.naming.derivation.PreparedLocalizedNameRequestSet;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.DecodedViewpointPlanSet;
import com.ixnovik.roadnetwork.viewpoint.VerifiedViewpointTopology;
import com.ixnovik.roadnetwork.viewpoint.ViewpointPlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stateless compiler that derives a single viewpoint naming request for every
 * viewpoint selection that ViewpointPlanner marked name-released. It re-verifies
 * that the planner output, the verified topology, the prepared base name set and
 * the biome evidence are bound to each other, then merges the viewpoint requests
 * into the base request set and plans the final localized names inside the
 * caller-supplied work ceiling.
 *
 * <p>The supplied evidence and base names must be descriptive only; any input
 * claiming source authentication or persistence, publication, materialization,
 * world-access or chunk-loading authority is rejected.
 */
public final class LocalizedViewpointNameCompiler {

    /** Upper bound for plan, selection, evidence, and request identifiers. */
    public static final int MAX_IDENTIFIER_STATE_CHARACTERS = 256;
    /** Fixed state characters per extracted root. */
    public static final int ROOT_STATE_CHARACTERS = 64;
    /** Fixed outer work reserved for every call. */
    public static final long FIXED_OUTER_WORK_UNITS = 16_384L;
    /** Retained state work per merged request. */
    public static final long MAX_REQUEST_STATE_CHARACTER_WORK = 2_048L;
    /** Re-verified base-entry state work per base request. */
    public static final long MAX_BASE_ENTRY_STATE_CHARACTER_WORK = 1_024L;
    /** Retained state work for every final viewpoint binding. */
    public static final long MAX_VIEWPOINT_BINDING_STATE_CHARACTER_WORK = 4_096L;

    /**
     * Pass multipliers used only by outerWorkUnits; each scales one linear term of the
     * reservation, so changing one changes every reservation and may push existing inputs over a
     * caller's work ceiling.
     */
    private static final long BASE_LINEAR_PASSES = 2L;
    private static final long NAMED_LINEAR_PASSES = 7L;
    private static final long TOTAL_REQUEST_LINEAR_PASSES = 2L;
    private static final long CANONICAL_TOTAL_IDENTIFIER_PASSES = 2L;
    private static final long CANONICAL_NAMED_IDENTIFIER_PASSES = 4L;

    /**
     * Compile localized names for one viewpoint planner output set.
     *
     * @param viewpointSet    decoded viewpoint plans
     * @param topology        verified viewpoint topology bound to the planner set
     * @param baseNames       already prepared localized-name request set
     * @param evidence        per-viewpoint biome evidence (descriptive only)
     * @return compiler result (Accepted or Rejected)
     */
    public LocalizedViewpointNameResult compile(
            DecodedViewpointPlanSet viewpointSet,
            VerifiedViewpointTopology topology,
            PreparedLocalizedNameRequestSet baseNames,
            ViewpointBiomeEvidenceIndex evidence
    ) {
        // Uses the default limits; the result is the same as calling the five-argument overload
        // with LocalizedViewpointNameLimits.defaults().
        return compile(viewpointSet, topology, baseNames, evidence, LocalizedViewpointNameLimits.defaults());
    }

    /** Compile localized names under explicit hard caller-supplied ceilings. */
    public LocalizedViewpointNameResult compile(
            DecodedViewpointPlanSet viewpointSet,
            VerifiedViewpointTopology topology,
            PreparedLocalizedNameRequestSet baseNames,
            ViewpointBiomeEvidenceIndex evidence,
            LocalizedViewpointNameLimits limits
    ) {
        // All five inputs are checked before the receipt is built because the MutableReceipt
        // constructor reads hashes and sizes from each of them.
        Objects.requireNonNull(viewpointSet, "viewpoints");
        Objects.requireNonNull(topology, "topology");
        Objects.requireNonNull(baseNames, "baseNames");
        Objects.requireNonNull(evidence, "evidence");
        Objects.requireNonNull(limits, "limits");
        // Creating the receipt first means even the earliest rejection carries the full input
        // lineage and the limits root.
        MutableReceipt receipt = new MutableReceipt(viewpointSet, topology, baseNames, evidence, limits);

        // The topology must describe exactly this viewpoint set and artifact, count the same
        // selections, and sit on the same road graph as the base names.
        if (!topology.viewpointSetRootSha256().equals(viewpointSet.setRootSha256())
                || !topology.viewpointArtifactSha256().equals(viewpointSet.artifactSha256())
                || topology.selectionCount() != viewpointSet.totalSelectionCount()
                || !topology.graphRootSha256().equals(baseNames.graphRootSha256())) {
            return reject(LocalizedViewpointNameFailure.VIEWPOINT_TOPOLOGY_BINDING_MISMATCH,
                    "viewpoint set, artifact, selection count, or graph differs", receipt);
        }
        // Evidence must point at the same graph, viewpoint set, artifact and verified topology,
        // declare itself descriptive-only, and claim none of the six authorities; any single flag
        // fails the whole call.
        if (!evidence.graphRootSha256().equals(baseNames.graphRootSha256())
                || !evidence.viewpointSetRootSha256().equals(viewpointSet.setRootSha256())
                || !evidence.viewpointArtifactSha256().equals(viewpointSet.artifactSha256())
                || !evidence.verifiedViewpointTopologyRootSha256().equals(topology.rootSha256())
                || !evidence.descriptiveOnly()
                || evidence.sourceAuthenticated()
                || evidence.persistenceAuthorized()
                || evidence.publicationAuthorized()
                || evidence.materializationAuthorized()
                || evidence.worldAccessAuthorized()
                || evidence.chunkLoadingAuthorized()) {
            return reject(LocalizedViewpointNameFailure.BIOME_EVIDENCE_BINDING_MISMATCH,
                    "biome evidence lineage or trust posture differs", receipt);
        }
        // Besides the trust flags, the base plan must use the set's world seed and hold one entry
        // per request, which the later base-entry re-verification depends on.
        if (!baseNames.descriptiveOnly()
                || baseNames.sourceAuthenticated()
                || baseNames.persistenceAuthorized()
                || baseNames.publicationAuthorized()
                || baseNames.materializationAuthorized()
                || baseNames.worldAccessAuthorized()
                || baseNames.chunkLoadingAuthorized()
                || baseNames.localizedNamePlan().worldSeed() != baseNames.worldSeed()
                || baseNames.localizedNamePlan().entries().size() != baseNames.requests().size()) {
            return reject(LocalizedViewpointNameFailure.BASE_NAME_BINDING_MISMATCH,
                    "base request set, plan, or trust posture differs", receipt);
        }

        // These four ceilings are compared against sizes the inputs report, so an oversized input
        // is rejected in constant work before any list is walked.
        if (viewpointSet.planCount() > limits.maxPlansExamined()) {
            return reject(LocalizedViewpointNameFailure.PLAN_BUDGET_EXCEEDED,
                    "viewpoint plan count exceeds the caller ceiling", receipt);
        }
        if (viewpointSet.totalSelectionCount() > limits.maxSelectionsExamined()) {
            return reject(LocalizedViewpointNameFailure.SELECTION_BUDGET_EXCEEDED,
                    "viewpoint selection count exceeds the caller ceiling", receipt);
        }
        if (evidence.size() > limits.maxEvidenceEntriesExamined()) {
            return reject(LocalizedViewpointNameFailure.EVIDENCE_BUDGET_EXCEEDED,
                    "viewpoint biome evidence exceeds the caller ceiling", receipt);
        }
        if (baseNames.requests().size() > limits.maxBaseRequestsReverified()) {
            return reject(LocalizedViewpointNameFailure.BASE_REQUEST_BUDGET_EXCEEDED,
                    "base request count exceeds the caller ceiling", receipt);
        }

        int baseCount = baseNames.requests().size();
        // The receipt records the claimed city count before it is validated, so a rejection still
        // shows the value that was offered.
        receipt.baseCityRequests = baseNames.receipt().cityRequestsPrepared();
        // The city count must lie in 0..baseCount; outerWorkUnits and plannerWorkUnits both reject
        // a larger value, so this check turns it into a binding mismatch instead.
        if (baseNames.receipt().cityRequestsPrepared() < 0
                || baseNames.receipt().cityRequestsPrepared() > baseCount) {
            return reject(LocalizedViewpointNameFailure.BASE_NAME_BINDING_MISMATCH,
                    "base receipt has an invalid city request count", receipt);
        }
        if (evidence.size() > limits.maxNamedViewpoints()) {
            return reject(LocalizedViewpointNameFailure.NAMED_VIEWPOINT_BUDGET_EXCEEDED,
                    "viewpoint evidence exceeds the caller name ceiling", receipt);
        }
        // Each evidence entry must match one named selection, so evidence larger than all
        // selections can never pass; this check also guarantees the viewpointRequestCount <=
        // selectionCount precondition of outerWorkUnits.
        if (evidence.size() > viewpointSet.totalSelectionCount()) {
            return reject(LocalizedViewpointNameFailure.EXTRA_BIOME_EVIDENCE,
                    "biome evidence exceeds the total selected viewpoints", receipt);
        }
        int totalRequests;
        try {
            // Int overflow here is reported as COUNTER_OVERFLOW rather than thrown.
            totalRequests = Math.addExact(baseCount, evidence.size());
        } catch (ArithmeticException exception) {
            return reject(LocalizedViewpointNameFailure.COUNTER_OVERFLOW,
                    "localized-viewpoint preflight overflowed", receipt);
        }
        // 16_384 is the same hard total that outerWorkUnits and validateNameCounts enforce, so the
        // reservation below cannot fail on this bound.
        if (totalRequests > limits.maxTotalRequestsPrepared()
                || totalRequests > 16_384) {
            return reject(LocalizedViewpointNameFailure.TOTAL_REQUEST_BUDGET_EXCEEDED,
                    "base and viewpoint requests exceed the caller ceiling", receipt);
        }
        final long outerWork;
        final long plannerWork;
        final long requiredWork;
        try {
            // The reservation uses evidence.size() as the viewpoint count before the scan, so the
            // named count found later must equal it; outerWorkUnits also rejects more than 1_024
            // plans or 32_768 selections with an IllegalArgumentException, reported here as
            // COUNTER_OVERFLOW.
            outerWork = outerWorkUnits(
                    viewpointSet.planCount(), viewpointSet.totalSelectionCount(), baseCount, evidence.size());
            plannerWork = plannerWorkUnits(baseCount, evidence.size(), baseNames.receipt().cityRequestsPrepared());
            requiredWork = Math.addExact(outerWork, plannerWork);
        } catch (IllegalArgumentException exception) {
            return reject(LocalizedViewpointNameFailure.COUNTER_OVERFLOW,
                    "localized-viewpoint work reservation overflowed", receipt);
        }
        receipt.outerWorkUnits = outerWork;
        receipt.plannerWorkUnits = plannerWork;
        receipt.requiredWorkUnits = requiredWork;
        if (requiredWork > limits.maxWorkUnits()) {
            return reject(LocalizedViewpointNameFailure.WORK_BUDGET_EXCEEDED,
                    "localized-viewpoint work exceeds the caller ceiling", receipt);
        }
        // workUnits is set only after the ceiling check, so a work rejection shows required units
        // but zero spent units.
        receipt.workUnits = requiredWork;

        // Keying by candidate id gives ascending-id iteration for the later index pairing with
        // evidence and the merge, and put's return value exposes a repeated id.
        TreeMap<String, SelectedViewpoint> namedSelections = new TreeMap<>();
        try {
            for (ViewpointPlanner.Plan plan : viewpointSet.plans()) {
                receipt.plansExamined++;
                for (ViewpointPlanner.Selection selection : plan.selections()) {
                    receipt.selectionsExamined++;
                    ViewpointPlanner.Candidate candidate = selection.candidate();
                    // A requested name and the name-released flag must agree; a selection that has
                    // one without the other is rejected with its candidate id as detail.
                    boolean hasName = candidate.presentationRequest().requestedName() != null;
                    boolean nameReleased =
                            selection.publicationAuthorization().nameReleased();
                    if (hasName != nameReleased) {
                        return reject(LocalizedViewpointNameFailure.LEGACY_NAME_RELEASE_MISMATCH,
                                candidate.id(), receipt);
                    }
                    if (nameReleased) {
                        // Both caps are enforced inside the loop so the map never grows past the
                        // name ceiling or the evidence count; the receipt then records the
                        // offending count, which is the current size plus one.
                        if (namedSelections.size() >= limits.maxNamedViewpoints()) {
                            receipt.namedSelections = Math.addExact(namedSelections.size(), 1);
                            return reject(LocalizedViewpointNameFailure.NAMED_VIEWPOINT_BUDGET_EXCEEDED,
                                    "name-released viewpoint count exceeds the caller ceiling", receipt);
                        }
                        // When the map already holds as many names as there are evidence entries,
                        // this selection has no entry left to pair with.
                        if (namedSelections.size() >= evidence.size()) {
                            receipt.namedSelections = Math.addExact(namedSelections.size(), 1);
                            return reject(LocalizedViewpointNameFailure.MISSING_BIOME_EVIDENCE, candidate.id(),
                                    receipt);
                        }
                        // put replaces the earlier selection before returning it, but the call is
                        // rejected at once, so the replaced map is never used.
                        SelectedViewpoint previous = namedSelections.put(
                                candidate.id(), new SelectedViewpoint(plan, selection));
                        if (previous != null) {
                            return reject(LocalizedViewpointNameFailure.DUPLICATE_SELECTED_VIEWPOINT,
                                    candidate.id(), receipt);
                        }
                    }
                }
            }
        } catch (ArithmeticException exception) {
            return reject(LocalizedViewpointNameFailure.COUNTER_OVERFLOW,
                    "viewpoint scan accounting overflowed", receipt);
        }
        // The immutable copy keeps ascending candidate-id order, which the index pairing at both
        // evidence loops relies on.
        List<SelectedViewpoint> selected = List.copyOf(namedSelections.values());
        receipt.namedSelections = selected.size();
        if (selected.size() > limits.maxNamedViewpoints()) {
            return reject(LocalizedViewpointNameFailure.NAMED_VIEWPOINT_BUDGET_EXCEEDED,
                    "name-released viewpoint count exceeds the caller ceiling", receipt);
        }
        // After the scan the evidence count must equal the named count exactly; fewer means a name
        // lacks evidence, more means evidence names an unreleased viewpoint.
        if (evidence.size() < selected.size()) {
            return reject(LocalizedViewpointNameFailure.MISSING_BIOME_EVIDENCE,
                    "biome evidence does not cover every named viewpoint", receipt);
        }
        if (evidence.size() > selected.size()) {
            return reject(LocalizedViewpointNameFailure.EXTRA_BIOME_EVIDENCE,
                    "biome evidence contains an unnamed viewpoint", receipt);
        }
        // Despite its name this holds base plus viewpoint requests; it is the merge's expected
        // size and the required final plan entry count.
        int viewpointRequestCount = totalRequests;
        int cityBases = 0;
        // The base set must contain no VIEWPOINT requests, and its city-kind requests are counted
        // to confirm the receipt's prepared city count at the check below.
        for (LocalizedNamePlanner.Request request : baseNames.requests()) {
            if (request.kind() == LocalizedNamePlanner.Kind.VIEWPOINT) {
                return reject(LocalizedViewpointNameFailure.BASE_VIEWPOINT_REQUEST_PRESENT,
                        request.stableId(), receipt);
            }
            if (request.kind().isCity()) {
                cityBases++;
            }
        }
        // A viewpoint id already used by a base request would make two roles share one stable id;
        // mergeRequests also throws on equal ids, but this check reports the id first.
        for (SelectedViewpoint selection : selected) {
            if (baseNames.request(selection.selection().candidate().id()).isPresent()) {
                return reject(LocalizedViewpointNameFailure.TARGET_ROLE_COLLISION,
                        selection.selection().candidate().id(), receipt);
            }
        }
        if (cityBases != baseNames.receipt().cityRequestsPrepared()) {
            return reject(LocalizedViewpointNameFailure.BASE_NAME_BINDING_MISMATCH,
                    "base receipt city request count differs from requests", receipt);
        }

        List<LocalizedNamePlanner.Request> viewpointRequests = new ArrayList<>(selected.size());
        try {
            for (int index = 0; index < selected.size(); index++) {
                SelectedViewpoint selection = selected.get(index);
                String viewpointId = selection.selection().candidate().id();
                // Evidence is read by position, so evidence entries must already be in ascending
                // viewpoint-id order; with named ids a and c, entries in order c, a fail at index
                // 0 and report c.
                ViewpointBiomeEvidence item = evidence.entries().get(index);
                receipt.evidenceEntriesExamined++;
                if (!item.viewpointId().equals(viewpointId)) {
                    return reject(LocalizedViewpointNameFailure.EXTRA_BIOME_EVIDENCE,
                            item.viewpointId(), receipt);
                }
                // Any IllegalArgumentException from building a request in this loop is reported as
                // NAME_GENERATION_REJECTED.
                viewpointRequests.add(new LocalizedNamePlanner.Request(
                        viewpointId, LocalizedNamePlanner.Kind.VIEWPOINT, item.biomeId()));
                receipt.viewpointRequestsPrepared++;
            }
        } catch (IllegalArgumentException exception) {
            return reject(LocalizedViewpointNameFailure.NAME_GENERATION_REJECTED,
                    safeDetail(exception), receipt);
        }

        final List<LocalizedNamePlanner.Request> mergedRequests;
        try {
            // Merging and hashing share one try block, so a merge size mismatch, an id collision,
            // or a non-canonical order all become GENERATED_SET_REJECTED.
            mergedRequests = mergeRequests(baseNames.requests(), viewpointRequests, viewpointRequestCount);
            receipt.totalRequestsPrepared = mergedRequests.size();
            receipt.extendedRequestSetRootSha256 =
                    requestSetRoot(baseNames, viewpointSet, topology, evidence, mergedRequests);
        } catch (IllegalArgumentException exception) {
            return reject(LocalizedViewpointNameFailure.GENERATED_SET_REJECTED,
                    safeDetail(exception), receipt);
        }

        final LocalizedNamePlanner.Plan finalPlan;
        try {
            // The whole merged set is planned afresh under the base world seed rather than
            // planning only the new viewpoint requests.
            finalPlan = new LocalizedNamePlanner().plan(baseNames.worldSeed(), mergedRequests);
        } catch (IllegalArgumentException exception) {
            String detail = safeDetail(exception);
            // An exception message containing POOL_EXHAUSTED is mapped to the capacity failure;
            // any other planner failure, checked or unchecked, becomes NAME_GENERATION_REJECTED.
            return reject(detail.contains("POOL_EXHAUSTED")
                            ? LocalizedViewpointNameFailure.NAME_POOL_CAPACITY_EXCEEDED
                            : LocalizedViewpointNameFailure.NAME_GENERATION_REJECTED,
                    detail, receipt);
        } catch (RuntimeException exception) {
            return reject(LocalizedViewpointNameFailure.NAME_GENERATION_REJECTED,
                    safeDetail(exception), receipt);
        }
        receipt.finalLocalizedNamePlanRootSha256 = finalPlan.rootSha256();
        // One entry per merged request is required; with 3 base requests and 2 viewpoints the plan
        // must hold exactly 5.
        if (finalPlan.entries().size() != viewpointRequestCount) {
            return reject(LocalizedViewpointNameFailure.NAME_GENERATION_REJECTED,
                    "final localized-name plan has an unexpected entry count", receipt);
        }

        // Each base request must have an entry in both the prepared and final plans with an equal
        // root hash, so adding viewpoints may not change any base name.
        for (LocalizedNamePlanner.Request request : baseNames.requests()) {
            LocalizedNamePlanner.Entry prepared = baseNames.localizedNamePlan().entry(request.stableId()).orElse(null);
            LocalizedNamePlanner.Entry repeated = finalPlan.entry(request.stableId()).orElse(null);
            if (prepared == null || repeated == null || !prepared.rootSha256().equals(repeated.rootSha256())) {
                return reject(LocalizedViewpointNameFailure.BASE_ENTRY_CHANGED,
                        request.stableId(), receipt);
            }
            receipt.baseEntriesReverified++;
        }

        List<LocalizedViewpointName> entries = new ArrayList<>(selected.size());
        try {
            for (int index = 0; index < selected.size(); index++) {
                SelectedViewpoint selection = selected.get(index);
                String viewpointId = selection.selection().candidate().id();
                ViewpointBiomeEvidence item = evidence.entries().get(index);
                // A viewpoint missing from the final plan throws NoSuchElementException, caught
                // below with constructor failures as GENERATED_SET_REJECTED.
                LocalizedNamePlanner.Entry planned = finalPlan.entry(viewpointId).orElseThrow();
                entries.add(new LocalizedViewpointName(
                        selection.plan(), selection.selection(), item, planned));
                receipt.bindingsPrepared++;
            }
        } catch (IllegalArgumentException | NoSuchElementException exception) {
            return reject(LocalizedViewpointNameFailure.GENERATED_SET_REJECTED,
                    safeDetail(exception), receipt);
        }
        // bindingSetRoot runs outside a try block, so its ordering exception is not turned into a
        // rejection here.
        receipt.bindingSetRootSha256 = bindingSetRoot(entries);

        // The receipt is frozen with NONE before issuing; if issuing fails, reject freezes it
        // again with the new failure code.
        LocalizedViewpointNameReceipt compiled = receipt.freeze(LocalizedViewpointNameFailure.NONE);
        try {
            // ISSUE_PROOF is passed as the proof argument; only code nested in this class can
            // construct a NameSetIssueProof.
            return new LocalizedViewpointNameResult.Accepted(LocalizedViewpointNameSet.issue(ISSUE_PROOF,
                    viewpointSet, topology, baseNames, evidence, receipt.extendedRequestSetRootSha256, finalPlan,
                    limits, compiled, entries));
        } catch (IllegalArgumentException exception) {
            return reject(LocalizedViewpointNameFailure.GENERATED_SET_REJECTED,
                    safeDetail(exception), receipt);
        }
    }

    /**
     * Inner planner work reservation, delegated to the shared request-set formula.
     */
    public static long plannerWorkUnits(int baseRequestCount, int viewpointCount, int baseCityRequestCount) {
        // Counts are validated first so a negative or oversized value fails with
        // IllegalArgumentException before the shared formula sees it.
        validateNameCounts(baseRequestCount, viewpointCount, baseCityRequestCount);
        return LocalizedNameRequestSetCompiler.requiredWorkUnits(0, 0, 0L, baseCityRequestCount,
                Math.addExact(baseRequestCount, viewpointCount));
    }

    /**
     * Compiler-owned outer work reservation, excluding the inner planner work.
     */
    public static long outerWorkUnits(int planCount, int selectionCount, int baseRequestCount,
            int viewpointRequestCount) {
        // These bounds make every multiplication below small enough for a long, and require no
        // more viewpoint requests than selections.
        if (planCount < 0 || planCount > 1_024 || selectionCount < 0 || selectionCount > 32_768
                || baseRequestCount < 0 || baseRequestCount > 16_384
                || viewpointRequestCount < 0 || viewpointRequestCount > 16_384
                || viewpointRequestCount > selectionCount) {
            throw new IllegalArgumentException("invalid localized-viewpoint work inputs");
        }
        int totalRequests = Math.addExact(baseRequestCount, viewpointRequestCount);
        if (totalRequests > 16_384) {
            throw new IllegalArgumentException("localized-viewpoint request total exceeds the hard maximum");
        }
        long baseMatching = Math.multiplyExact(BASE_LINEAR_PASSES, baseRequestCount);
        long namedLinear = Math.multiplyExact(NAMED_LINEAR_PASSES, viewpointRequestCount);
        long totalLinear = Math.multiplyExact(TOTAL_REQUEST_LINEAR_PASSES, totalRequests);
        // Worked example for plans 1, selections 2, base 2, viewpoints 1: total 3, linear terms
        // 4+7+6, ordering 4+2+6+4=16, footprint 16*256=4096, retained 6144+2048+4096=12288,
        // extraction 128, so the result is 16384+1+2+17+4096+12288+128=32916.
        long orderedSelectionSets = orderedIndexComparisonWork(viewpointRequestCount);
        // With no base requests there is nothing to search, so this term is zero; otherwise each
        // viewpoint pays ceilLog2(base)+1 comparisons.
        long baseOrder = baseRequestCount == 0 ? 0L
                : Math.multiplyExact(viewpointRequestCount,
                        Math.addExact(ceilLog2(baseRequestCount), 1L));
        long mergedOrder = Math.multiplyExact(CANONICAL_TOTAL_IDENTIFIER_PASSES, totalRequests);
        long namedOrder = Math.multiplyExact(CANONICAL_NAMED_IDENTIFIER_PASSES, viewpointRequestCount);
        long namedOrdering = Math.addExact(orderedSelectionSets,
                Math.addExact(baseOrder, Math.addExact(mergedOrder, namedOrder)));
        long identifierFootprint = Math.multiplyExact(namedOrdering, MAX_IDENTIFIER_STATE_CHARACTERS);
        long retainedState = Math.addExact(Math.multiplyExact(totalRequests, MAX_REQUEST_STATE_CHARACTER_WORK),
                Math.addExact(Math.multiplyExact(baseRequestCount, MAX_BASE_ENTRY_STATE_CHARACTER_WORK),
                        Math.multiplyExact(viewpointRequestCount,
                                MAX_VIEWPOINT_BINDING_STATE_CHARACTER_WORK)));
        long identifierExtraction = Math.multiplyExact(Math.multiplyExact(2L, viewpointRequestCount),
                ROOT_STATE_CHARACTERS);
        return Math.addExact(FIXED_OUTER_WORK_UNITS,
                Math.addExact(planCount,
                        Math.addExact(selectionCount,
                                Math.addExact(baseMatching,
                                        Math.addExact(namedLinear,
                                                Math.addExact(totalLinear,
                                                        Math.addExact(identifierFootprint,
                                                                Math.addExact(retainedState,
                                                                        identifierExtraction))))))));
    }

    /** Complete preflight reservation including the independent inner planner work. */
    public static long requiredWorkUnits(int planCount, int selectionCount, int baseRequestCount,
            int viewpointRequestCount, int baseCityRequestCount) {
        // Validates before summing so that both halves see the same checked counts; the sum
        // matches the reservation compile computes before scanning.
        validateNameCounts(baseRequestCount, viewpointRequestCount, baseCityRequestCount);
        return Math.addExact(outerWorkUnits(planCount, selectionCount, baseRequestCount, viewpointRequestCount),
                plannerWorkUnits(baseRequestCount, viewpointRequestCount, baseCityRequestCount));
    }

    /**
     * Counts must be non-negative, the city count cannot exceed base requests, and base plus
     * viewpoint requests cannot exceed 16_384; the addExact cannot overflow once both operands are
     * at most 16_384.
     */
    private static void validateNameCounts(int baseRequestCount, int viewpointRequestCount, int baseCityRequestCount) {
        if (baseRequestCount < 0 || baseRequestCount > 16_384
                || viewpointRequestCount < 0 || viewpointRequestCount > 16_384
                || baseCityRequestCount < 0 || baseCityRequestCount > baseRequestCount
                || Math.addExact(baseRequestCount, viewpointRequestCount) > 16_384)
            throw new IllegalArgumentException("invalid localized-viewpoint name counts");
    }

    /**
     * Charges count*4*(ceilLog2(count)+1); for a count of 3, ceilLog2 is 2, giving 3*4*3=36, and a
     * count of zero costs nothing.
     */
    private static long orderedIndexComparisonWork(int count) {
        return count == 0 ? 0L : Math.multiplyExact(count, Math.multiplyExact(4L, Math.addExact(ceilLog2(count), 1L)));
    }

    /**
     * Returns the smallest k with 2^k >= value, and 0 for 1 or less; for 5, value-1 is 4 with 61
     * leading zeros, so 64-61=3.
     */
    private static long ceilLog2(long value) {
        if (value <= 1L) {
            return 0L;
        }
        return 64L - Long.numberOfLeadingZeros(value - 1L);
    }

    /**
     * Two-pointer merge by stable id in linear time; when one list runs out, the rest of the other
     * is appended unchanged.
     */
    private static List<LocalizedNamePlanner.Request> mergeRequests(
            List<LocalizedNamePlanner.Request> baseRequests,
            List<LocalizedNamePlanner.Request> viewpointRequests,
            int expectedTotal) {
        List<LocalizedNamePlanner.Request> merged = new ArrayList<>(expectedTotal);
        int baseIndex = 0;
        int viewpointIndex = 0;
        while (baseIndex < baseRequests.size() || viewpointIndex < viewpointRequests.size()) {
            if (baseIndex >= baseRequests.size()) {
                merged.add(viewpointRequests.get(viewpointIndex++));
            } else if (viewpointIndex >= viewpointRequests.size()) {
                merged.add(baseRequests.get(baseIndex++));
            } else {
                LocalizedNamePlanner.Request baseRequest = baseRequests.get(baseIndex);
                LocalizedNamePlanner.Request viewpointRequest = viewpointRequests.get(viewpointIndex);
                int comparison = baseRequest.stableId().compareTo(viewpointRequest.stableId());
                // An id present in both lists is a role collision and aborts the merge rather than
                // keeping either request.
                if (comparison == 0) {
                    throw new IllegalArgumentException("LOCALIZED_VIEWPOINT_TARGET_ROLE_COLLISION");
                }
                if (comparison < 0) {
                    merged.add(baseRequest);
                    baseIndex++;
                } else {
                    merged.add(viewpointRequest);
                    viewpointIndex++;
                }
            }
        }
        // The merged size must equal base plus viewpoint count as computed in compile.
        if (merged.size() != expectedTotal) {
            throw new IllegalArgumentException("LOCALIZED_VIEWPOINT_REQUEST_MERGE_SIZE_MISMATCH");
        }
        return merged;
    }

    /**
     * Hashes a domain-tagged digest over the seed, graph, viewpoint and evidence lineage roots,
     * the request count, and one sub-digest per request, so any change to inputs or requests
     * changes the root.
     */
    private static String requestSetRoot(
            PreparedLocalizedNameRequestSet baseNames,
            DecodedViewpointPlanSet viewpointSet,
            VerifiedViewpointTopology topology,
            ViewpointBiomeEvidenceIndex evidence,
            List<LocalizedNamePlanner.Request> extendedRequests
    ) {
        Objects.requireNonNull(extendedRequests, "supplied");
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:localized-viewpoint-name-request-set:v1")
                .put(1L).put(baseNames.worldSeed()).put(baseNames.graphRootSha256())
                .put(viewpointSet.setRootSha256()).put(viewpointSet.artifactSha256())
                .put(topology.rootSha256()).put(baseNames.rootSha256())
                .put(baseNames.requestSetRootSha256()).put(baseNames.localizedNamePlan().rootSha256())
                .put(evidence.rootSha256()).put(evidence.descriptiveSourceRootSha256())
                .put(extendedRequests.size());
        LocalizedNamePlanner.Request previous = null;
        for (LocalizedNamePlanner.Request request : extendedRequests) {
            Objects.requireNonNull(request, "request");
            // Requests must be strictly increasing under Request.compareTo; an equal or backward
            // pair throws, so the hash is only produced for one canonical ordering.
            if (previous != null && previous.compareTo(request) >= 0) {
                throw new IllegalArgumentException("NON_CANONICAL_LOCALIZED_VIEWPOINT_REQUESTS");
            }
            // The presence flag for the city reference is hashed alongside its value, so an absent
            // reference is marked by the flag itself.
            digest.put(new CanonicalSha256("dtc-road-network:localized-viewpoint-name-request:v1")
                    .put(request.stableId()).put(request.kind().name()).put(request.biomeId())
                    .put(request.cityReference().isPresent()).put(request.cityReference().orElse(""))
                    .finish());
            previous = request;
        }
        return digest.finish();
    }

    /**
     * Digests the entry count and each binding's root hash, requiring strictly increasing order
     * under LocalizedViewpointName.compareTo.
     */
    private static String bindingSetRoot(List<LocalizedViewpointName> entries) {
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:localized-viewpoint-name-binding-set:v1")
                .put(entries.size());
        LocalizedViewpointName previous = null;
        for (LocalizedViewpointName entry : entries) {
            Objects.requireNonNull(entry, "name");
            if (previous != null && previous.compareTo(entry) >= 0) {
                throw new IllegalArgumentException("NON_CANONICAL_LOCALIZED_VIEWPOINT_NAMES");
            }
            digest.put(entry.rootSha256());
            previous = entry;
        }
        return digest.finish();
    }

    /**
     * Freezes the receipt with the failure code so counters show how far compile got before
     * stopping.
     */
    private static LocalizedViewpointNameResult reject(
            LocalizedViewpointNameFailure failure,
            String detail,
            MutableReceipt mutable
    ) {
        return new LocalizedViewpointNameResult.Rejected(
                failure, detail, mutable.freeze(failure));
    }

    /**
     * Falls back to the exception's simple class name for a null or blank message and caps detail
     * at 256 characters.
     */
    private static String safeDetail(RuntimeException exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return exception.getClass().getSimpleName();
        }
        return message.length() <= 256 ? message : message.substring(0, 256);
    }

    /**
     * Keeps each named selection with the plan it came from so the final binding can reference
     * both.
     */
    private record SelectedViewpoint(
            ViewpointPlanner.Plan plan,
            ViewpointPlanner.Selection selection
    ) {
    }

    static final class NameSetIssueProof implements LocalizedViewpointNameSet.IssueProof {
        private NameSetIssueProof() {
        }
    }

    private static final NameSetIssueProof ISSUE_PROOF = new NameSetIssueProof();

    /**
     * Final fields snapshot input sizes and lineage hashes at construction; the counters and the
     * three derived roots, which start empty, are filled in as compile reaches each stage.
     */
    private static final class MutableReceipt {
        private final long worldSeed;
        private final int plansSubmitted;
        private int plansExamined;
        private final int selectionsSubmitted;
        private int selectionsExamined;
        private int namedSelections;
        private final int evidenceEntriesSubmitted;
        private int evidenceEntriesExamined;
        private final int baseRequestsSubmitted;
        private int baseCityRequests;
        private int baseEntriesReverified;
        private int totalRequestsPrepared;
        private int viewpointRequestsPrepared;
        private int bindingsPrepared;
        private long outerWorkUnits;
        private long plannerWorkUnits;
        private long workUnits;
        private long requiredWorkUnits;
        private final String graphRootSha256;
        private final String viewpointSetRootSha256;
        private final String viewpointArtifactSha256;
        private final String verifiedViewpointTopologyRootSha256;
        private final String basePreparedSetRootSha256;
        private final String baseRequestSetRootSha256;
        private final String baseLocalizedNamePlanRootSha256;
        private final String biomeEvidenceIndexRootSha256;
        private final String biomeEvidenceSourceRootSha256;
        private final String limitsRootSha256;
        private String extendedRequestSetRootSha256 = "";
        private String finalLocalizedNamePlanRootSha256 = "";
        private String bindingSetRootSha256 = "";

        private MutableReceipt(DecodedViewpointPlanSet viewpointSet,
                VerifiedViewpointTopology topology,
                PreparedLocalizedNameRequestSet baseNames,
                ViewpointBiomeEvidenceIndex evidence,
                LocalizedViewpointNameLimits limits) {
            worldSeed = baseNames.worldSeed();
            plansSubmitted = viewpointSet.planCount();
            selectionsSubmitted = viewpointSet.totalSelectionCount();
            evidenceEntriesSubmitted = evidence.size();
            baseRequestsSubmitted = baseNames.requests().size();
            graphRootSha256 = baseNames.graphRootSha256();
            viewpointSetRootSha256 = viewpointSet.setRootSha256();
            viewpointArtifactSha256 = viewpointSet.artifactSha256();
            verifiedViewpointTopologyRootSha256 = topology.rootSha256();
            basePreparedSetRootSha256 = baseNames.rootSha256();
            baseRequestSetRootSha256 = baseNames.requestSetRootSha256();
            baseLocalizedNamePlanRootSha256 = baseNames.localizedNamePlan().rootSha256();
            biomeEvidenceIndexRootSha256 = evidence.rootSha256();
            biomeEvidenceSourceRootSha256 = evidence.descriptiveSourceRootSha256();
            limitsRootSha256 = limits.rootSha256();
        }

        /**
         * Produces an immutable snapshot, so later updates to this receipt do not alter a result
         * already returned.
         */
        private LocalizedViewpointNameReceipt freeze(LocalizedViewpointNameFailure failure) {
            return new LocalizedViewpointNameReceipt(1,
                    failure, worldSeed, plansSubmitted, plansExamined, selectionsSubmitted,
                    selectionsExamined, namedSelections, evidenceEntriesSubmitted,
                    evidenceEntriesExamined, baseRequestsSubmitted, baseCityRequests,
                    baseEntriesReverified, totalRequestsPrepared, viewpointRequestsPrepared,
                    bindingsPrepared, outerWorkUnits, plannerWorkUnits, workUnits,
                    requiredWorkUnits, 0, 0, 0, 0, 0, graphRootSha256,
                    viewpointSetRootSha256, viewpointArtifactSha256,
                    verifiedViewpointTopologyRootSha256, basePreparedSetRootSha256,
                    baseRequestSetRootSha256, baseLocalizedNamePlanRootSha256,
                    biomeEvidenceIndexRootSha256, biomeEvidenceSourceRootSha256, limitsRootSha256,
                    extendedRequestSetRootSha256, finalLocalizedNamePlanRootSha256,
                    bindingSetRootSha256);
        }
    }
}
