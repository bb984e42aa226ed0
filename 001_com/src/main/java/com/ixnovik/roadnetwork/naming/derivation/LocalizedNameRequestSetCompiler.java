/*
 * Turns a road-function plan, a gateway-city identity index and per-target biome evidence into an
 * ordered list of localized-name planner requests, runs the planner over them, and returns either
 * a prepared request set or a rejection. compile first checks that every input binds the same
 * graph digest and that the evidence carries the required flags, then applies caller limits and a
 * work estimate before any per-item loop. Three passes follow: assignments build designation
 * expectations, city-bound assignments are matched against gateway cities, and evidence entries
 * become planner requests. One MutableReceipt counts work across all steps, and each exit freezes
 * it into the returned result with its failure code.
 */
package com.ixnovik.roadnetwork.naming.derivation;

import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.gateway.GatewayCityIdentityIndex;
import com.ixnovik.roadnetwork.routing.RoadFunctionAssignment;
import com.ixnovik.roadnetwork.routing.RoadFunctionPlan;
import com.ixnovik.roadnetwork.routing.localized.LocalizedRoadDesignationCompiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class LocalizedNameRequestSetCompiler {
    /**
     * Multipliers used only by requiredWorkUnits: the sort/search term is four passes of
     * n·(ceilLog2(n)+1), and the fixed term charges sixteen units per evidence entry.
     */
    private static final long PLANNER_SORT_INDEX_PASSES = 4L;
    private static final long PLANNER_FIXED_PASSES = 16L;

    /**
     * Its constructor is private, so only code inside this compiler can create one; the single
     * ISSUE_PROOF instance below is what compile passes to PreparedLocalizedNameRequestSet.issue.
     */
    static final class RequestSetIssueProof implements PreparedLocalizedNameRequestSet.IssueProof {
        private RequestSetIssueProof() {
        }
    }

    private static final RequestSetIssueProof ISSUE_PROOF = new RequestSetIssueProof();

    /**
     * Convenience overload that applies LocalizedNameRequestSetLimits.defaults(); worldSeed may be
     * any long, and null object arguments are rejected by the full overload.
     */
    public LocalizedNameRequestSetResult compile(
            long worldSeed,
            SparseRoadGraph graph,
            RoadFunctionPlan plan,
            GatewayCityIdentityIndex cityIdentities,
            NamedTargetBiomeEvidenceIndex biomeEvidence
    ) {
        return compile(
                worldSeed,
                graph,
                plan,
                cityIdentities,
                biomeEvidence,
                LocalizedNameRequestSetLimits.defaults()
        );
    }

    /**
     * Every outcome is returned as a result value rather than thrown: each check that fails calls
     * reject, which records the failure code and the counters reached so far. Checks run from
     * cheapest to most expensive, so a bad binding or an oversized input is refused before any
     * per-assignment work is done.
     */
    public LocalizedNameRequestSetResult compile(
            long worldSeed,
            SparseRoadGraph graph,
            RoadFunctionPlan plan,
            GatewayCityIdentityIndex cityIdentities,
            NamedTargetBiomeEvidenceIndex biomeEvidence,
            LocalizedNameRequestSetLimits limits
    ) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(plan, "roadFunctionPlan");
        Objects.requireNonNull(cityIdentities, "cityIdentities");
        Objects.requireNonNull(biomeEvidence, "biomeEvidence");
        Objects.requireNonNull(limits, "limits");
        List<RoadFunctionAssignment> assignments = plan.assignments();
        List<String> cityIds = cityIdentities.cityIds();
        // The graph digest is computed once and becomes the reference value that the plan, the
        // city index and the evidence must all repeat.
        String graphRootSha256 = graph.deterministicDigest();
        // The receipt is built before any validation so that even the earliest rejection carries
        // the submitted sizes and input roots.
        MutableReceipt receipt = new MutableReceipt(
                worldSeed,
                graphRootSha256,
                plan,
                cityIdentities,
                biomeEvidence,
                limits
        );
        if (!plan.graphRootSha256().equals(graphRootSha256)) {
            return reject(
                    LocalizedNameRequestSetFailure.GRAPH_FUNCTION_PLAN_MISMATCH,
                    "road-function plan does not bind the supplied graph",
                    receipt
            );
        }
        if (!cityIdentities.graphRootSha256().equals(graphRootSha256)) {
            return reject(
                    LocalizedNameRequestSetFailure.GRAPH_CITY_IDENTITY_MISMATCH,
                    "gateway-city identities do not bind the supplied graph",
                    receipt
            );
        }
        // Evidence must name the same graph, the exact road-function plan root and the exact
        // city-index root; matching the graph alone is not enough.
        if (!biomeEvidence.graphRootSha256().equals(graphRootSha256)
                || !biomeEvidence.roadFunctionPlanRootSha256().equals(plan.rootSha256())
                || !biomeEvidence.gatewayCityIdentityIndexRootSha256()
                .equals(cityIdentities.rootSha256())) {
            return reject(
                    LocalizedNameRequestSetFailure.BIOME_EVIDENCE_BINDING_MISMATCH,
                    "biome evidence does not bind the exact graph/function/city inputs",
                    receipt
            );
        }
        // Accepted evidence must be marked descriptive-only, must not claim an authenticated
        // source, and must require city authentication; any other combination is refused with the
        // binding-mismatch code.
        if (!biomeEvidence.descriptiveOnly()
                || biomeEvidence.sourceAuthenticated()
                || !biomeEvidence.citiesAuthenticationRequired()) {
            return reject(
                    LocalizedNameRequestSetFailure.BIOME_EVIDENCE_BINDING_MISMATCH,
                    "biome evidence has an invalid trust boundary",
                    receipt
            );
        }

        // These three sizes are fixed from here on; the later loops and the work formula are all
        // expressed in terms of them.
        int assignmentCount = assignments.size();
        int distinctCityCount = cityIds.size();
        int evidenceCount = biomeEvidence.size();
        if (assignmentCount > limits.maxAssignmentsExamined()) {
            return reject(
                    LocalizedNameRequestSetFailure.ASSIGNMENT_BUDGET_EXCEEDED,
                    "assignment count exceeds the caller ceiling",
                    receipt
            );
        }
        if (distinctCityCount > limits.maxDistinctCities()) {
            return reject(
                    LocalizedNameRequestSetFailure.CITY_BUDGET_EXCEEDED,
                    "distinct city count exceeds the caller ceiling",
                    receipt
            );
        }
        if (evidenceCount > limits.maxEvidenceEntriesExamined()) {
            return reject(
                    LocalizedNameRequestSetFailure.EVIDENCE_BUDGET_EXCEEDED,
                    "biome evidence count exceeds the caller ceiling",
                    receipt
            );
        }
        try {
            // Minimum work is one unit per assignment, per city and per evidence entry, summed in
            // long with addExact. For example, 10 assignments, 3 cities and 8 entries reserve 21
            // units.
            if (Math.addExact(Math.addExact((long) assignmentCount, distinctCityCount), evidenceCount)
                    > limits.maxWorkUnits()) {
                return reject(
                        LocalizedNameRequestSetFailure.WORK_BUDGET_EXCEEDED,
                        "minimum derivation work exceeds the caller ceiling",
                        receipt
                );
            }
        } catch (ArithmeticException exception) {
            return reject(
                    LocalizedNameRequestSetFailure.COUNTER_OVERFLOW,
                    "minimum work reservation overflowed",
                    receipt
            );
        }
        try {
            // Lower-bound planner estimate with no city-bound assignments and no lookups yet. It
            // is skipped when there are more cities than evidence entries, because
            // requiredWorkUnits throws on that input; that case is refused later by the
            // evidence-count check. Inputs outside requiredWorkUnits' ranges surface here as
            // COUNTER_OVERFLOW.
            if (distinctCityCount <= evidenceCount
                    && requiredWorkUnits(assignmentCount, 0, 0L, distinctCityCount, evidenceCount)
                    > limits.maxWorkUnits()) {
                return reject(
                        LocalizedNameRequestSetFailure.WORK_BUDGET_EXCEEDED,
                        "planner work preflight exceeds the caller ceiling",
                        receipt
                );
            }
        } catch (IllegalArgumentException | ArithmeticException exception) {
            return reject(
                    LocalizedNameRequestSetFailure.COUNTER_OVERFLOW,
                    "planner work preflight overflowed",
                    receipt
            );
        }

        // designations maps each distinct designation id to the kind, biome and city reference
        // first seen for it; cityBoundAssignments keeps, in plan order, the assignments whose name
        // kind needs a city, for the matching pass below.
        Map<String, DesignationExpectation> designations = new HashMap<>();
        List<RoadFunctionAssignment> cityBoundAssignments = new ArrayList<>();
        long cityContextLookupCount = 0;
        try {
            // First pass over assignments: one work unit each, and each must carry a designation
            // id with road-style evidence. Any ArithmeticException inside the loop becomes
            // COUNTER_OVERFLOW.
            for (RoadFunctionAssignment assignment : assignments) {
                receipt.assignmentsExamined++;
                receipt.workUnits = Math.addExact(receipt.workUnits, 1);
                String designationId = assignment.designationReference().orElse(null);
                if (designationId == null) {
                    return reject(
                            LocalizedNameRequestSetFailure.MISSING_DESIGNATION_REFERENCE,
                            assignment.edgeId(),
                            receipt
                    );
                }
                // binarySearch gives correct results only if cityIds is sorted ascending; the code
                // relies on that order. A designation id that is also a city id would make one
                // evidence entry serve two roles, so it is refused.
                if (Collections.binarySearch(cityIds, designationId) >= 0) {
                    return reject(
                            LocalizedNameRequestSetFailure.TARGET_ROLE_COLLISION,
                            designationId,
                            receipt
                    );
                }
                NamedTargetBiomeEvidence evidence = biomeEvidence.evidence(designationId).orElse(null);
                if (evidence == null) {
                    return reject(
                            LocalizedNameRequestSetFailure.MISSING_BIOME_EVIDENCE,
                            designationId,
                            receipt
                    );
                }
                // Road evidence must not declare a city kind; only entries for gateway cities do.
                if (evidence.declaredCityKind().isPresent()) {
                    return reject(
                            LocalizedNameRequestSetFailure.ROAD_EVIDENCE_ROLE_MISMATCH,
                            designationId,
                            receipt
                    );
                }
                // The name kind comes from the assignment's road function, not from the evidence,
                // and decides whether a city reference is required.
                LocalizedNamePlanner.Kind kind =
                        LocalizedRoadDesignationCompiler.requiredNameKind(assignment.function());
                if (kind.requiresCityReference()) {
                    if (evidence.cityReference().isEmpty()) {
                        return reject(
                                LocalizedNameRequestSetFailure.ROAD_EVIDENCE_ROLE_MISMATCH,
                                designationId + ":missing-city-reference",
                                receipt
                        );
                    }
                    // Reserves the lookups the matching pass will make: one for each endpoint plus
                    // one per destination in either direction. Two and three destinations give 2 +
                    // 5 = 7 lookups.
                    long assignmentLookups = Math.addExact(
                            2L,
                            Math.addExact(
                                    assignment.firstToSecondDestinations().size(),
                                    assignment.secondToFirstDestinations().size()
                            )
                    );
                    // Compared as remaining headroom (limit minus used) rather than used plus new,
                    // so the comparison itself cannot overflow.
                    if (assignmentLookups
                            > limits.maxCityContextLookups() - cityContextLookupCount) {
                        return reject(
                                LocalizedNameRequestSetFailure.CITY_CONTEXT_LOOKUP_BUDGET_EXCEEDED,
                                "city-context lookup count exceeds the caller ceiling",
                                receipt
                        );
                    }
                    long nextLookupCount =
                            Math.addExact(cityContextLookupCount, assignmentLookups);
                    // Re-runs the work estimate with this assignment counted: incrementExact adds
                    // the assignment that is about to be appended, and nextLookupCount includes
                    // its lookups.
                    if (distinctCityCount <= evidenceCount
                            && requiredWorkUnits(
                            assignmentCount,
                            Math.incrementExact(cityBoundAssignments.size()),
                            nextLookupCount,
                            distinctCityCount,
                            evidenceCount
                    ) > limits.maxWorkUnits()) {
                        return reject(
                                LocalizedNameRequestSetFailure.WORK_BUDGET_EXCEEDED,
                                "city-context work exceeds the caller ceiling",
                                receipt
                        );
                    }
                    // Counters are committed only after both budget checks pass, so a rejection
                    // leaves them at the last accepted assignment.
                    cityContextLookupCount = nextLookupCount;
                    cityBoundAssignments.add(assignment);
                } else if (evidence.cityReference().isPresent()) {
                    return reject(
                            LocalizedNameRequestSetFailure.ROAD_EVIDENCE_ROLE_MISMATCH,
                            designationId + ":unexpected-city-reference",
                            receipt
                    );
                }
                DesignationExpectation prior = designations.get(designationId);
                if (prior == null) {
                    // A new designation is refused when the map is already at the limit, so at
                    // most maxDistinctDesignations entries are ever stored.
                    if (designations.size() >= limits.maxDistinctDesignations()) {
                        return reject(
                                LocalizedNameRequestSetFailure.DESIGNATION_BUDGET_EXCEEDED,
                                "distinct designation count exceeds the caller ceiling",
                                receipt
                        );
                    }
                    // Repeats the running estimate before recording a new designation; the
                    // estimate itself has no designation term, so this uses the same counts as the
                    // last city-bound check.
                    if (distinctCityCount <= evidenceCount
                            && requiredWorkUnits(
                            assignmentCount,
                            cityBoundAssignments.size(),
                            cityContextLookupCount,
                            distinctCityCount,
                            evidenceCount
                    ) > limits.maxWorkUnits()) {
                        return reject(
                                LocalizedNameRequestSetFailure.WORK_BUDGET_EXCEEDED,
                                "designation work exceeds the caller ceiling",
                                receipt
                        );
                    }
                    designations.put(
                            designationId,
                            new DesignationExpectation(
                                    kind,
                                    evidence.biomeId(),
                                    evidence.cityReference()
                            )
                    );
                } else if (prior.kind() != kind) {
                    return reject(
                            LocalizedNameRequestSetFailure.SHARED_DESIGNATION_KIND_MISMATCH,
                            designationId,
                            receipt
                    );
                }
            }
        } catch (ArithmeticException exception) {
            return reject(
                    LocalizedNameRequestSetFailure.COUNTER_OVERFLOW,
                    "designation/context counters overflowed",
                    receipt
            );
        }
        receipt.distinctDesignations = designations.size();

        int expectedTargetCount;
        try {
            // Every city and every distinct designation needs exactly one request, so their sum is
            // both the expected request count and the expected evidence count.
            expectedTargetCount = Math.addExact(distinctCityCount, designations.size());
        } catch (ArithmeticException exception) {
            return reject(
                    LocalizedNameRequestSetFailure.COUNTER_OVERFLOW,
                    "request count overflowed",
                    receipt
            );
        }
        if (expectedTargetCount > limits.maxRequestsPrepared()) {
            return reject(
                    LocalizedNameRequestSetFailure.REQUEST_BUDGET_EXCEEDED,
                    "derived request count exceeds the caller ceiling",
                    receipt
            );
        }
        // Evidence must cover the targets exactly: fewer entries means a target has none, more
        // means an entry names nothing expected. For example, 3 cities and 4 designations require
        // exactly 7 entries.
        if (evidenceCount < expectedTargetCount) {
            return reject(
                    LocalizedNameRequestSetFailure.MISSING_BIOME_EVIDENCE,
                    "biome evidence does not cover every expected target",
                    receipt
            );
        }
        if (evidenceCount > expectedTargetCount) {
            return reject(
                    LocalizedNameRequestSetFailure.EXTRA_BIOME_EVIDENCE,
                    "biome evidence contains an unexpected target",
                    receipt
            );
        }
        final long requiredWorkUnits;
        try {
            // Now the estimate uses the final counts; distinctCityCount ≤ evidenceCount holds here
            // because of the equality just checked.
            requiredWorkUnits = requiredWorkUnits(
                    assignmentCount,
                    cityBoundAssignments.size(),
                    cityContextLookupCount,
                    distinctCityCount,
                    evidenceCount
            );
        } catch (IllegalArgumentException | ArithmeticException exception) {
            return reject(
                    LocalizedNameRequestSetFailure.COUNTER_OVERFLOW,
                    "derivation work reservation overflowed",
                    receipt
            );
        }
        receipt.requiredWorkUnits = requiredWorkUnits;
        if (requiredWorkUnits > limits.maxWorkUnits()) {
            return reject(
                    LocalizedNameRequestSetFailure.WORK_BUDGET_EXCEEDED,
                    "derivation work exceeds the caller ceiling",
                    receipt
            );
        }

        // Second pass: each city-bound assignment must touch its referenced city. The orElseThrow
        // calls cannot fail, because the first pass kept only assignments with a designation id,
        // matching evidence and a city reference.
        for (RoadFunctionAssignment assignment : cityBoundAssignments) {
            receipt.cityBoundAssignmentsExamined++;
            receipt.workUnits += 1;
            String designationId = assignment.designationReference().orElseThrow();
            String expectedCityId = biomeEvidence.evidence(designationId)
                    .orElseThrow()
                    .cityReference()
                    .orElseThrow();
            boolean matches = false;
            // Non-short-circuit |= evaluates matchesCity for every endpoint and destination even
            // after a match, so the lookup counter always reaches the amount reserved in the first
            // pass.
            matches |= matchesCity(
                    cityIdentities,
                    assignment.firstNodeId(),
                    expectedCityId,
                    receipt
            );
            matches |= matchesCity(
                    cityIdentities,
                    assignment.secondNodeId(),
                    expectedCityId,
                    receipt
            );
            for (String destinationId : assignment.firstToSecondDestinations()) {
                matches |= matchesCity(
                        cityIdentities,
                        destinationId,
                        expectedCityId,
                        receipt
                );
            }
            for (String destinationId : assignment.secondToFirstDestinations()) {
                matches |= matchesCity(
                        cityIdentities,
                        destinationId,
                        expectedCityId,
                        receipt
                );
            }
            // No endpoint or destination node mapped to the expected city, so the road's city
            // reference is not supported by the graph.
            if (!matches) {
                return reject(
                        LocalizedNameRequestSetFailure.CITY_CONTEXT_MISMATCH,
                        designationId + ":" + expectedCityId,
                        receipt
                );
            }
        }
        // Cross-checks the lookups actually made against the reservation; any difference is
        // reported as an accounting failure.
        if (receipt.cityContextLookups != cityContextLookupCount) {
            return reject(
                    LocalizedNameRequestSetFailure.COUNTER_OVERFLOW,
                    "city-context accounting mismatch",
                    receipt
            );
        }

        // Third check: each gateway city must have its own evidence entry that declares a city
        // kind and carries no city reference.
        for (String cityId : cityIds) {
            receipt.distinctCitiesExamined++;
            receipt.workUnits += 1;
            NamedTargetBiomeEvidence evidence = biomeEvidence.evidence(cityId).orElse(null);
            if (evidence == null) {
                return reject(
                        LocalizedNameRequestSetFailure.MISSING_BIOME_EVIDENCE,
                        cityId,
                        receipt
                );
            }
            if (evidence.declaredCityKind().isEmpty() || evidence.cityReference().isPresent()) {
                return reject(
                        LocalizedNameRequestSetFailure.CITY_EVIDENCE_ROLE_MISMATCH,
                        cityId,
                        receipt
                );
            }
        }

        // Requests are appended in biomeEvidence.entries() order, and that order is what
        // requestSetRoot and the planner see.
        List<LocalizedNamePlanner.Request> plannerRequests =
                new ArrayList<>(expectedTargetCount);
        try {
            for (NamedTargetBiomeEvidence evidence : biomeEvidence.entries()) {
                receipt.evidenceEntriesExamined++;
                receipt.workUnits += 1;
                // An entry is a city request if its target id is a gateway city and a road request
                // otherwise; the same sorted-list assumption applies to binarySearch here.
                boolean cityTarget = Collections.binarySearch(cityIds, evidence.targetId()) >= 0;
                LocalizedNamePlanner.Request request;
                if (cityTarget) {
                    if (evidence.declaredCityKind().isEmpty() || evidence.cityReference().isPresent()) {
                        return reject(
                                LocalizedNameRequestSetFailure.CITY_EVIDENCE_ROLE_MISMATCH,
                                evidence.targetId(),
                                receipt
                        );
                    }
                    request = new LocalizedNamePlanner.Request(
                            evidence.targetId(),
                            evidence.declaredCityKind().orElseThrow(),
                            evidence.biomeId()
                    );
                    receipt.cityRequestsPrepared++;
                } else {
                    // Road evidence must match the stored expectation exactly, with the same city
                    // reference and biome, and a city reference present exactly when the kind
                    // requires one.
                    DesignationExpectation expected = designations.get(evidence.targetId());
                    if (expected == null) {
                        return reject(
                                LocalizedNameRequestSetFailure.EXTRA_BIOME_EVIDENCE,
                                evidence.targetId(),
                                receipt
                        );
                    }
                    if (evidence.declaredCityKind().isPresent()
                            || !evidence.cityReference().equals(expected.cityReference())
                            || !evidence.biomeId().equals(expected.biomeId())
                            || expected.kind().requiresCityReference()
                            != evidence.cityReference().isPresent()
                    ) {
                        return reject(
                                LocalizedNameRequestSetFailure.ROAD_EVIDENCE_ROLE_MISMATCH,
                                evidence.targetId(),
                                receipt
                        );
                    }
                    // A referenced city must have evidence that declares a city kind, and the
                    // road's biome must equal that city's biome.
                    if (evidence.cityReference().isPresent()) {
                        NamedTargetBiomeEvidence cityEvidence = biomeEvidence.evidence(
                                evidence.cityReference().orElseThrow()
                        ).orElse(null);
                        if (cityEvidence == null || cityEvidence.declaredCityKind().isEmpty()) {
                            return reject(
                                    LocalizedNameRequestSetFailure.CITY_EVIDENCE_ROLE_MISMATCH,
                                    evidence.cityReference().orElseThrow(),
                                    receipt
                            );
                        }
                        if (!cityEvidence.biomeId().equals(evidence.biomeId())) {
                            return reject(
                                    LocalizedNameRequestSetFailure.CITY_BIOME_MISMATCH,
                                    evidence.targetId(),
                                    receipt
                            );
                        }
                    }
                    request = new LocalizedNamePlanner.Request(
                            evidence.targetId(),
                            expected.kind(),
                            evidence.biomeId(),
                            evidence.cityReference()
                    );
                    receipt.roadRequestsPrepared++;
                }
                plannerRequests.add(request);
                receipt.requestsPrepared++;
            }
        } catch (IllegalArgumentException exception) {
            return reject(
                    LocalizedNameRequestSetFailure.NAME_GENERATION_REJECTED,
                    safeDetail(exception),
                    receipt
            );
        }
        // Each pass adds one unit per item and matchesCity adds one per lookup, so the running
        // total must equal derivationWorkUnits for the same counts. A difference, or a request
        // list of the wrong size, is refused as an accounting mismatch.
        if (receipt.workUnits != derivationWorkUnits(
                assignmentCount,
                cityBoundAssignments.size(),
                cityContextLookupCount,
                distinctCityCount,
                evidenceCount
        ) || plannerRequests.size() != expectedTargetCount) {
            return reject(
                    LocalizedNameRequestSetFailure.COUNTER_OVERFLOW,
                    "final derivation accounting mismatch",
                    receipt
            );
        }

        // After this point the receipt reports the full reserved estimate instead of the counted
        // derivation work; rejections before it report the counted value.
        receipt.workUnits = requiredWorkUnits;
        // The request-set root is computed before planning, so a planner failure still leaves it
        // in the rejected receipt.
        receipt.requestSetRootSha256 =
                PreparedLocalizedNameRequestSet.requestSetRoot(worldSeed, plannerRequests);
        final LocalizedNamePlanner.Plan localizedNamePlan;
        try {
            localizedNamePlan = new LocalizedNamePlanner().plan(worldSeed, plannerRequests);
        } catch (IllegalArgumentException exception) {
            String detail = safeDetail(exception);
            // A planner message containing POOL_EXHAUSTED is reported as a capacity failure; any
            // other IllegalArgumentException or RuntimeException becomes NAME_GENERATION_REJECTED.
            LocalizedNameRequestSetFailure failure = detail.contains("POOL_EXHAUSTED")
                    ? LocalizedNameRequestSetFailure.NAME_POOL_CAPACITY_EXCEEDED
                    : LocalizedNameRequestSetFailure.NAME_GENERATION_REJECTED;
            return reject(failure, detail, receipt);
        } catch (RuntimeException exception) {
            return reject(
                    LocalizedNameRequestSetFailure.NAME_GENERATION_REJECTED,
                    safeDetail(exception),
                    receipt
            );
        }
        receipt.localizedNamePlanRootSha256 = localizedNamePlan.rootSha256();
        // Frozen with NONE before issuing; if issue throws IllegalArgumentException, reject
        // freezes the same receipt again with GENERATED_SET_REJECTED, keeping both roots.
        LocalizedNameRequestSetReceipt acceptedReceipt =
                receipt.freeze(LocalizedNameRequestSetFailure.NONE);
        try {
            return new LocalizedNameRequestSetResult.Accepted(
                    PreparedLocalizedNameRequestSet.issue(
                            ISSUE_PROOF,
                            worldSeed,
                            graph,
                            plan,
                            cityIdentities,
                            biomeEvidence,
                            limits,
                            acceptedReceipt,
                            plannerRequests,
                            localizedNamePlan
                    )
            );
        } catch (IllegalArgumentException exception) {
            return reject(
                    LocalizedNameRequestSetFailure.GENERATED_SET_REJECTED,
                    safeDetail(exception),
                    receipt
            );
        }
    }

    /**
     * Upper-bound cost estimate. Example: 3 assignments, 1 city-bound, 4 lookups, 2 cities, 5
     * entries give derivation 15, generation 2·96 = 192, syllable tables 3·9,999 = 29,997,
     * sort/search 4·5·(3+1) = 80 and fixed passes 16·5 = 80, for 30,364 units.
     */
    public static long requiredWorkUnits(
            int assignmentCount,
            int cityBoundAssignmentCount,
            long cityContextLookupCount,
            int distinctCityCount,
            int evidenceCount
    ) {
        // Inputs outside these ranges throw IllegalArgumentException; callers in compile turn that
        // into COUNTER_OVERFLOW. Requiring distinctCityCount ≤ evidenceCount keeps the
        // syllable-table multiplier non-negative.
        if (assignmentCount < 0
                || assignmentCount > 65_536
                || cityBoundAssignmentCount < 0
                || cityBoundAssignmentCount > assignmentCount
                || cityContextLookupCount < 0
                || cityContextLookupCount
                > LocalizedNameRequestSetLimits.HARD_MAX_CITY_CONTEXT_LOOKUPS
                || distinctCityCount < 0
                || distinctCityCount > 16_384
                || evidenceCount < 0
                || evidenceCount > 16_384
                || distinctCityCount > evidenceCount) {
            throw new IllegalArgumentException("invalid localized-name request-set work inputs");
        }
        long derivation = derivationWorkUnits(
                assignmentCount,
                cityBoundAssignmentCount,
                cityContextLookupCount,
                distinctCityCount,
                evidenceCount
        );
        // Each city costs 96 units and each non-city entry (a road designation) costs 9,999; all
        // products use multiplyExact in long.
        long generation = Math.multiplyExact((long) distinctCityCount, 96L);
        long syllableTables = Math.multiplyExact((long) (evidenceCount - distinctCityCount), 9_999L);
        long sortSearch = Math.multiplyExact(
                PLANNER_SORT_INDEX_PASSES,
                Math.multiplyExact(
                        evidenceCount,
                        Math.addExact(ceilLog2(evidenceCount), 1L)
                )
        );
        long mutableSets = Math.multiplyExact(PLANNER_FIXED_PASSES, evidenceCount);
        return Math.addExact(
                derivation,
                Math.addExact(
                        generation,
                        Math.addExact(
                                syllableTables,
                                Math.addExact(sortSearch, mutableSets)
                        )
                )
        );
    }

    /**
     * Counts one unit per assignment, per city-bound assignment, per city-context lookup, per city
     * and per evidence entry. This is the amount the three passes in compile add to the receipt
     * one by one.
     */
    private static long derivationWorkUnits(
            int assignmentCount,
            int cityBoundAssignmentCount,
            long cityContextLookupCount,
            int distinctCityCount,
            int evidenceCount
    ) {
        return Math.addExact(
                Math.addExact(
                        assignmentCount,
                        cityBoundAssignmentCount
                ),
                Math.addExact(
                        cityContextLookupCount,
                        Math.addExact(distinctCityCount, evidenceCount)
                )
        );
    }

    /**
     * Smallest k with 2^k ≥ value, taken from the bit length of value − 1: 8 gives 3, 9 gives 4,
     * and 0 or 1 give 0.
     */
    private static long ceilLog2(long value) {
        return value <= 1L ? 0L : 64L - Long.numberOfLeadingZeros(value - 1L);
    }

    /**
     * Counts a lookup and a work unit before querying, so every call is charged whether or not it
     * matches. Returns true only when the node maps to a city whose id equals expectedCityId.
     */
    private static boolean matchesCity(
            GatewayCityIdentityIndex cityIdentities,
            String destinationId,
            String expectedCityId,
            MutableReceipt receipt
    ) {
        receipt.cityContextLookups++;
        receipt.workUnits++;
        return cityIdentities.cityIdForNode(destinationId)
                .filter(expectedCityId::equals)
                .isPresent();
    }

    /**
     * Freezes the shared receipt with the failure code, so a rejected result records exactly how
     * far the counters got.
     */
    private static LocalizedNameRequestSetResult reject(
            LocalizedNameRequestSetFailure failure,
            String detail,
            MutableReceipt receipt
    ) {
        return new LocalizedNameRequestSetResult.Rejected(
                failure,
                detail,
                receipt.freeze(failure)
        );
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, and keeps
     * at most the first 256 characters; a 300-character message is cut to 256.
     */
    private static String safeDetail(RuntimeException exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return exception.getClass().getSimpleName();
        }
        return message.length() <= 256 ? message : message.substring(0, 256);
    }

    /**
     * Values taken from the first assignment seen for a designation; the evidence pass compares
     * each road entry against them.
     */
    private record DesignationExpectation(
            LocalizedNamePlanner.Kind kind,
            String biomeId,
            Optional<String> cityReference
    ) {
        private DesignationExpectation {
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(biomeId, "biomeId");
            Objects.requireNonNull(cityReference, "cityReference");
        }
    }

    /**
     * Input sizes and roots are fixed at construction; the counters are raised by compile and
     * matchesCity, and the two roots are filled in only once the request set and the plan exist.
     */
    private static final class MutableReceipt {
        private final long worldSeed;
        private final long routeRevision;
        private final int assignmentsSubmitted;
        private final int gatewayIdentitiesSubmitted;
        private final int distinctCitiesSubmitted;
        private final int evidenceEntriesSubmitted;
        private final String graphRootSha256;
        private final String roadFunctionPlanRootSha256;
        private final String roadFunctionLimitsRootSha256;
        private final String gatewayCityIdentityIndexRootSha256;
        private final String gatewayCityIdentityLimitsRootSha256;
        private final String biomeEvidenceIndexRootSha256;
        private final String biomeEvidenceSourceRootSha256;
        private final String limitsRootSha256;
        private int assignmentsExamined;
        private int cityBoundAssignmentsExamined;
        private int distinctCitiesExamined;
        private int distinctDesignations;
        private int evidenceEntriesExamined;
        private int requestsPrepared;
        private int cityRequestsPrepared;
        private int roadRequestsPrepared;
        private long cityContextLookups;
        private long workUnits;
        private long requiredWorkUnits;
        private String requestSetRootSha256 = "";
        private String localizedNamePlanRootSha256 = "";

        private MutableReceipt(
                long worldSeed,
                String graphRootSha256,
                RoadFunctionPlan plan,
                GatewayCityIdentityIndex cityIdentities,
                NamedTargetBiomeEvidenceIndex biomeEvidence,
                LocalizedNameRequestSetLimits limits
        ) {
            this.worldSeed = worldSeed;
            this.routeRevision = plan.routeRevision();
            this.assignmentsSubmitted = plan.assignments().size();
            this.gatewayIdentitiesSubmitted = cityIdentities.identities().size();
            this.distinctCitiesSubmitted = cityIdentities.cityIds().size();
            this.evidenceEntriesSubmitted = biomeEvidence.size();
            this.graphRootSha256 = graphRootSha256;
            this.roadFunctionPlanRootSha256 = plan.rootSha256();
            this.roadFunctionLimitsRootSha256 = plan.limitsRootSha256();
            this.gatewayCityIdentityIndexRootSha256 = cityIdentities.rootSha256();
            this.gatewayCityIdentityLimitsRootSha256 = cityIdentities.limitsRootSha256();
            this.biomeEvidenceIndexRootSha256 = biomeEvidence.rootSha256();
            this.biomeEvidenceSourceRootSha256 =
                    biomeEvidence.descriptiveSourceRootSha256();
            this.limitsRootSha256 = limits.rootSha256();
        }

        /**
         * Snapshots the current state into an immutable receipt: format 1, the given failure code,
         * the counters, five zero fields and the input and output roots. It can be called more
         * than once, as when an accepted receipt is followed by a rejection.
         */
        private LocalizedNameRequestSetReceipt freeze(LocalizedNameRequestSetFailure failure) {
            return new LocalizedNameRequestSetReceipt(
                    1,
                    failure,
                    worldSeed,
                    routeRevision,
                    assignmentsSubmitted,
                    assignmentsExamined,
                    cityBoundAssignmentsExamined,
                    gatewayIdentitiesSubmitted,
                    distinctCitiesSubmitted,
                    distinctCitiesExamined,
                    distinctDesignations,
                    evidenceEntriesSubmitted,
                    evidenceEntriesExamined,
                    requestsPrepared,
                    cityRequestsPrepared,
                    roadRequestsPrepared,
                    cityContextLookups,
                    workUnits,
                    requiredWorkUnits,
                    0,
                    0,
                    0,
                    0,
                    0,
                    graphRootSha256,
                    roadFunctionPlanRootSha256,
                    roadFunctionLimitsRootSha256,
                    gatewayCityIdentityIndexRootSha256,
                    gatewayCityIdentityLimitsRootSha256,
                    biomeEvidenceIndexRootSha256,
                    biomeEvidenceSourceRootSha256,
                    limitsRootSha256,
                    requestSetRootSha256,
                    localizedNamePlanRootSha256
            );
        }
    }
}
