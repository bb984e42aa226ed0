/*
 * Checks a batch of physical sign placement requests against a policy and a set of budget limits,
 * and issues either an immutable placement plan or a typed rejection carrying a usage receipt.
 * planInternal copies and sorts the requests, then walks them in canonical order, sharing sets of
 * sign ids, site ids, dimensions, occupied cells and chunks across the whole batch. Each request
 * goes through validateRequest, which rebuilds the geometry the policy expects from anchor, travel
 * direction, mount and panel count, and compares it with the submitted geometry and probe
 * snapshot. A MutableReceipt accumulates the budget counters, and every result freezes it, so a
 * rejection reports the totals reached before the failing check. In the topology-bound variant,
 * text size and panel count come from a localized layout that must agree with a projection entry
 * and the policy root.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.signage.PlannedSign;
import com.ixnovik.roadnetwork.signage.SignMount;
import com.ixnovik.roadnetwork.signage.SignTarget;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedSignLayout;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedSignLayoutPlan;
import com.ixnovik.roadnetwork.signage.junction.physical.TopologyBoundPhysicalSignProjection;
import com.ixnovik.roadnetwork.signage.junction.physical.TopologyBoundPhysicalSignProjectionEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public final class PhysicalSignPlacementPlanner {
    /**
     * Single proof instances passed to the issue factories of authorizations, plans and verified
     * envelopes; only this class can construct them because their constructors are private.
     */
    private static final AuthorizationIssueProof AUTHORIZATION_ISSUE_PROOF = new AuthorizationIssueProof();
    private static final PlanIssueProof PLAN_ISSUE_PROOF = new PlanIssueProof();
    private static final VehicleEnvelopeIssueProof VEHICLE_ENVELOPE_ISSUE_PROOF = new VehicleEnvelopeIssueProof();
    /**
     * Policy supplies the geometric parameters and per-sign text limits; limits supplies the
     * budgets that apply to the whole batch.
     */
    private final PhysicalSignPlacementPolicy policy;
    private final PhysicalSignPlacementLimits limits;

    /**
     * Both collaborators are required; a null argument throws NullPointerException at construction
     * rather than during planning.
     */
    public PhysicalSignPlacementPlanner(
        PhysicalSignPlacementPolicy policy,
        PhysicalSignPlacementLimits limits
    ) {
        this.policy = Objects.requireNonNull(policy, "policy");
        this.limits = Objects.requireNonNull(limits, "limits");
    }

    /**
     * Plans without topology binding: text metrics and panel counts are derived from each sign's
     * own targets.
     */
    public PhysicalSignPlacementResult plan(Collection<PhysicalSignPlacementRequest> inputRequests) {
        return planInternal(inputRequests, null, null);
    }

    /**
     * Plans with topology binding; null projection or layout plan throws immediately, so
     * planInternal sees both present.
     */
    public PhysicalSignPlacementResult planTopologyBoundLocalized(
        Collection<PhysicalSignPlacementRequest> inputRequests,
        TopologyBoundPhysicalSignProjection projection,
        LocalizedSignLayoutPlan layoutPlan
    ) {
        Objects.requireNonNull(projection, "projection");
        Objects.requireNonNull(layoutPlan, "layoutPlan");
        return planInternal(inputRequests, projection, layoutPlan);
    }

    /**
     * Returns a result on every validation failure rather than throwing; only a null collection or
     * a null request element throws. Projection and layoutPlan are either both null or both set.
     */
    private PhysicalSignPlacementResult planInternal(
        Collection<PhysicalSignPlacementRequest> inputRequests,
        TopologyBoundPhysicalSignProjection projection,
        LocalizedSignLayoutPlan layoutPlan
    ) {
        Objects.requireNonNull(inputRequests, "inputRequests");
        MutableReceipt receipt = new MutableReceipt(inputRequests.size());
        boolean topologyBound = projection != null;
        // Rejects unless presence of projection and layout plan agrees and, when bound, the layout
        // plan was built for this policy's root and has the same number of layouts and targets as
        // the projection.
        if (topologyBound != (layoutPlan != null)
            || topologyBound
                && (!layoutPlan.physicalSignPolicyRootSha256().equals(policy.rootSha256())
                    || layoutPlan.layouts().size() != projection.entries().size()
                    || layoutPlan.targetCount() != projection.targetCount())) {
            return reject(
                PhysicalSignPlacementFailure.LOCALIZED_LAYOUT_BINDING_MISMATCH,
                "localized layout/projection/policy roots do not agree",
                receipt
            );
        }
        // First check uses the collection's reported size; the copy below re-counts by iteration,
        // because size() and iteration are not bound to agree.
        if (inputRequests.size() > limits.maxRequests()) {
            return reject(
                PhysicalSignPlacementFailure.REQUEST_BUDGET_EXCEEDED,
                "requests=" + inputRequests.size(),
                receipt
            );
        }
        // Returns null if iteration yields more than 4096 elements, independent of the configured
        // maxRequests.
        List<PhysicalSignPlacementRequest> requests = boundedCanonicalCopy(inputRequests);
        if (requests == null) {
            return reject(
                PhysicalSignPlacementFailure.REQUEST_BUDGET_EXCEEDED,
                "request iteration exceeded limit",
                receipt
            );
        }
        // A fresh receipt is used here so submittedRequests reports the counted size, not the
        // size() the caller's collection reported.
        if (requests.size() > limits.maxRequests()) {
            return reject(
                PhysicalSignPlacementFailure.REQUEST_BUDGET_EXCEEDED,
                "requests=" + requests.size(),
                new MutableReceipt(requests.size())
            );
        }
        // Keeps submittedRequests equal to the number of requests actually processed.
        if (requests.size() != receipt.submittedRequests) {
            receipt = new MutableReceipt(requests.size());
        }
        if (requests.isEmpty()) {
            return reject(PhysicalSignPlacementFailure.EMPTY_PLAN, "no requests", receipt);
        }
        // Shared across all requests in the batch: duplicate ids or site ids, a second dimension,
        // or a reused structure cell anywhere in the batch rejects the whole plan.
        Set<String> signIds = new HashSet<>();
        Set<String> siteIds = new HashSet<>();
        Set<String> dimensions = new HashSet<>();
        Set<RoadPosition> physicalCells = new HashSet<>();
        // Chunk keys touched by all accepted structure cells; the set size is what the chunk
        // budget measures.
        Set<ChunkKey> chunks = new TreeSet<>();
        List<PhysicalSignPlacementAuthorization> authorizations = new ArrayList<>();
        // Requests are in canonical order, so which request is reported on failure does not depend
        // on the caller's ordering.
        for (PhysicalSignPlacementRequest request : requests) {
            PlannedSign sign = request.sign();
            // The first sign fixes the dimension; any later sign in another dimension grows the
            // set to two and fails.
            dimensions.add(sign.dimension());
            if (dimensions.size() != 1) {
                return reject(
                    PhysicalSignPlacementFailure.DIMENSION_MISMATCH,
                    "one plan cannot span dimensions",
                    receipt
                );
            }
            // Short-circuits: when the sign id is already taken the site id is not recorded, but
            // the plan is rejected either way.
            if (!signIds.add(sign.id()) || !siteIds.add(sign.siteId())) {
                return reject(
                    PhysicalSignPlacementFailure.DUPLICATE_SIGN,
                    sign.id(),
                    receipt
                );
            }
            TextMetrics metrics;
            int panelCount;
            // In the bound path the projection entry is looked up by site id and must hold exactly
            // this sign as its geometry sign.
            if (topologyBound) {
                TopologyBoundPhysicalSignProjectionEntry projectionEntry = projection.entry(sign.siteId())
                    .orElse(null);
                LocalizedSignLayout layout = layoutPlan.layout(sign.siteId()).orElse(null);
                if (projectionEntry == null || !projectionEntry.geometrySign().equals(sign)) {
                    return reject(
                        PhysicalSignPlacementFailure.TOPOLOGY_PROJECTION_MISMATCH,
                        sign.siteId(),
                        receipt
                    );
                }
                // The layout must be derived from the same logical sign root as the projection's
                // topology sign and must carry one target per sign target.
                if (layout == null
                    || !layout.logicalSignRootSha256().equals(projectionEntry.topologySign().rootSha256())
                    || layout.targets().size() != sign.targets().size()) {
                    return reject(
                        PhysicalSignPlacementFailure.LOCALIZED_LAYOUT_BINDING_MISMATCH,
                        sign.siteId(),
                        receipt
                    );
                }
                // Panel count comes from the layout but must equal what the policy's lines per
                // panel gives for the layout's line count; for example 5 lines at 2 per panel must
                // declare 3 panels.
                metrics = localizedTextMetrics(layout);
                panelCount = layout.panelCount();
                if (panelCount != panelsFor(metrics.lines())) {
                    return reject(
                        PhysicalSignPlacementFailure.LOCALIZED_LAYOUT_BINDING_MISMATCH,
                        "panel count:" + sign.siteId(),
                        receipt
                    );
                }
            } else {
                // A sign with no targets gives 0 lines and so 0 panels here, which
                // expectedGeometryForPanels later refuses and validateRequest reports as
                // GEOMETRY_OUT_OF_BOUNDS.
                metrics = textMetrics(sign);
                panelCount = panelsFor(metrics.lines());
            }
            // Null means the request passed every per-request check; otherwise the returned
            // rejection ends the whole plan.
            PhysicalSignPlacementResult typedFailure = validateRequest(
                request,
                receipt,
                metrics,
                panelCount
            );
            if (typedFailure != null) {
                return typedFailure;
            }
            // Overlap is tested across the batch after per-request validation, so two individually
            // valid signs sharing a cell still reject the plan.
            for (SignStructureCell cell : request.geometry().structureCells()) {
                if (!physicalCells.add(cell.position())) {
                    return reject(
                        PhysicalSignPlacementFailure.OVERLAPPING_STRUCTURE,
                        sign.id(),
                        receipt
                    );
                }
                chunks.add(cell.chunk());
            }
            // Checked after each request so the batch stops as soon as the running chunk count
            // passes the limit; the receipt records the count that failed.
            if (chunks.size() > limits.maxChunks()) {
                receipt.chunks = chunks.size();
                return reject(
                    PhysicalSignPlacementFailure.CHUNK_BUDGET_EXCEEDED,
                    "chunks=" + chunks.size(),
                    receipt
                );
            }
            // Both counters advance once per accepted request, in the bound and the unbound path
            // alike.
            receipt.validatedRequests++;
            receipt.topologyCrossBindingsRequired++;
            // The authorization records the panel count and text sizes used for validation, so the
            // plan carries the localized values when bound.
            authorizations.add(PhysicalSignPlacementAuthorization.issue(
                AUTHORIZATION_ISSUE_PROOF,
                request,
                panelCount,
                metrics.lines(),
                metrics.codePoints()
            ));
        }
        // Reached only when every request passed; the localized plan additionally records the
        // projection and layout plan roots.
        receipt.chunks = chunks.size();
        PhysicalSignPlacementPlan plan = topologyBound
            ? PhysicalSignPlacementPlan.issueLocalized(
                PLAN_ISSUE_PROOF,
                authorizations,
                policy,
                limits,
                projection.rootSha256(),
                layoutPlan.rootSha256()
            )
            : PhysicalSignPlacementPlan.issue(
                PLAN_ISSUE_PROOF,
                authorizations,
                policy,
                limits
            );
        return new PhysicalSignPlacementResult(
            Optional.of(plan),
            PhysicalSignPlacementFailure.NONE,
            "",
            receipt.freeze()
        );
    }

    /**
     * Computes the geometry a caller should submit for an unbound request. Unlike the planner
     * path, the panel count is forced to at least 1, so a sign with no targets still gets one
     * panel.
     */
    public static PhysicalSignGeometry expectedGeometry(
        PlannedSign sign,
        PhysicalSignPurpose purpose,
        RoadPosition anchor,
        CardinalDirection travelDirection,
        PhysicalSignPlacementPolicy policy
    ) {
        Objects.requireNonNull(sign, "sign");
        Objects.requireNonNull(purpose, "purpose");
        Objects.requireNonNull(anchor, "anchor");
        Objects.requireNonNull(travelDirection, "travelDirection");
        Objects.requireNonNull(policy, "policy");
        // Hard ceiling on targets before text metrics run.
        if (sign.targets().size() > 32_768) {
            throw new IllegalArgumentException("sign target count exceeds hard limit");
        }
        TextMetrics metrics = textMetrics(sign);
        // Ceiling division; for example 7 lines at 3 per panel gives (7 + 2) / 3 = 3 panels.
        int panels = Math.max(1, divideRoundUp(metrics.lines(), policy.maxLinesPerPanel()));
        if (panels > policy.maxPanelsPerSign()) {
            throw new IllegalArgumentException("sign text requires too many panels");
        }
        return expectedGeometryForPanels(
            sign,
            purpose,
            anchor,
            travelDirection,
            policy,
            panels
        );
    }

    /**
     * Bound counterpart of expectedGeometry: the panel count comes from the localized layout,
     * after checking the same bindings planInternal checks. Failures throw
     * IllegalArgumentException whose message is the matching failure name.
     */
    public static PhysicalSignGeometry expectedTopologyBoundLocalizedGeometry(
        PlannedSign trustedGeometrySign,
        PhysicalSignPurpose purpose,
        RoadPosition anchor,
        CardinalDirection travelDirection,
        PhysicalSignPlacementPolicy policy,
        TopologyBoundPhysicalSignProjection projection,
        LocalizedSignLayoutPlan layoutPlan
    ) {
        Objects.requireNonNull(trustedGeometrySign, "sign");
        Objects.requireNonNull(projection, "projection");
        Objects.requireNonNull(layoutPlan, "layoutPlan");
        Objects.requireNonNull(policy, "policy");
        TopologyBoundPhysicalSignProjectionEntry entry = projection.entry(trustedGeometrySign.siteId())
            .orElseThrow(() -> new IllegalArgumentException("TOPOLOGY_PROJECTION_MISMATCH"));
        LocalizedSignLayout layout = layoutPlan.layout(trustedGeometrySign.siteId())
            .orElseThrow(() -> new IllegalArgumentException("LOCALIZED_LAYOUT_BINDING_MISMATCH"));
        // Requires the projection to hold this exact sign, the layout to match the topology sign
        // root, and the layout plan to match this policy's root.
        if (!entry.geometrySign().equals(trustedGeometrySign)
            || !layout.logicalSignRootSha256().equals(entry.topologySign().rootSha256())
            || !layoutPlan.physicalSignPolicyRootSha256().equals(policy.rootSha256())) {
            throw new IllegalArgumentException("LOCALIZED_LAYOUT_BINDING_MISMATCH");
        }
        return expectedGeometryForPanels(
            trustedGeometrySign,
            purpose,
            anchor,
            travelDirection,
            policy,
            layout.panelCount()
        );
    }

    /**
     * Shared geometry builder for both expected-geometry entry points and validateRequest; the
     * submitted geometry must match its output.
     */
    private static PhysicalSignGeometry expectedGeometryForPanels(
        PlannedSign trustedGeometrySign,
        PhysicalSignPurpose purpose,
        RoadPosition anchor,
        CardinalDirection travelDirection,
        PhysicalSignPlacementPolicy policy,
        int panels
    ) {
        Objects.requireNonNull(trustedGeometrySign, "sign");
        Objects.requireNonNull(purpose, "purpose");
        Objects.requireNonNull(anchor, "anchor");
        Objects.requireNonNull(travelDirection, "travelDirection");
        Objects.requireNonNull(policy, "policy");
        // The range check turns a zero or oversized panel count into IllegalArgumentException,
        // which validateRequest maps to GEOMETRY_OUT_OF_BOUNDS.
        if (panels <= 0 || panels > policy.maxPanelsPerSign()) {
            throw new IllegalArgumentException("invalid physical sign panel count");
        }
        // Gantry mounts span the road on two posts; every other mount uses a single post at the
        // roadside offset.
        List<SignStructureCell> structure = trustedGeometrySign.mount() == SignMount.OVERHEAD_GANTRY
            ? gantryStructure(anchor, travelDirection, panels, policy)
            : roadsideStructure(anchor, travelDirection, panels, policy);
        List<RoadPosition> vehicle = vehicleEnvelope(anchor, travelDirection, policy);
        List<RoadPosition> pedestrian = pedestrianEnvelope(anchor, travelDirection, policy);
        // The sight line ends at the bottom of the first panel, whose position depends on the
        // mount.
        RoadPosition target = sightTarget(anchor, travelDirection, trustedGeometrySign.mount(), policy);
        List<RoadPosition> sightLine = sightLine(anchor, travelDirection, target, purpose, policy);
        return new PhysicalSignGeometry(structure, vehicle, pedestrian, sightLine);
    }

    /**
     * Package-level factory that attaches this class's envelope proof, so verified envelopes are
     * issued through here rather than by arbitrary callers.
     */
    static VerifiedVehicleEnvelope issueVerifiedVehicleEnvelope(
        PlannedSign sign,
        PhysicalSignGeometry geometry,
        String sourceTag
    ) {
        return VerifiedVehicleEnvelope.issue(
            VEHICLE_ENVELOPE_ISSUE_PROOF,
            sign,
            geometry,
            sourceTag
        );
    }

    /**
     * Runs the per-request checks in a fixed order and returns the first failure, or null on
     * success. Budget counters in the shared receipt grow as each budget passes, so a request
     * rejected at a later step still leaves its earlier totals in the frozen receipt.
     */
    private PhysicalSignPlacementResult validateRequest(
        PhysicalSignPlacementRequest request,
        MutableReceipt receipt,
        TextMetrics metrics,
        int panels
    ) {
        PlannedSign sign = request.sign();
        // Sign, anchor, decision point, probe snapshot and every required probe position must
        // share one dimension.
        if (!sameDimension(request)) {
            return reject(
                PhysicalSignPlacementFailure.DIMENSION_MISMATCH,
                sign.id(),
                receipt
            );
        }
        if (!classAllowed(request.purpose(), sign.roadClass())) {
            return reject(
                PhysicalSignPlacementFailure.ROAD_CLASS_MISMATCH,
                sign.id(),
                receipt
            );
        }
        if (!mountAllowed(request.purpose(), sign.mount())) {
            return reject(
                PhysicalSignPlacementFailure.PURPOSE_MOUNT_MISMATCH,
                sign.id(),
                receipt
            );
        }
        if (!directionMatches(request)) {
            return reject(
                PhysicalSignPlacementFailure.TRAVEL_DIRECTION_MISMATCH,
                sign.id(),
                receipt
            );
        }
        // The sign must face opposite to travel, so its face points at oncoming traffic.
        if (request.facingDirection() != request.travelDirection().opposite()) {
            return reject(
                PhysicalSignPlacementFailure.FACING_ROTATION_MISMATCH,
                sign.id(),
                receipt
            );
        }
        // Gantry signs must declare the overhead side; all other mounts must be on the right.
        PhysicalSignRoadSide expectedSide = sign.mount() == SignMount.OVERHEAD_GANTRY
            ? PhysicalSignRoadSide.OVERHEAD
            : PhysicalSignRoadSide.RIGHT;
        if (request.roadSide() != expectedSide) {
            return reject(
                PhysicalSignPlacementFailure.ROAD_SIDE_MISMATCH,
                sign.id(),
                receipt
            );
        }
        if (!leadMatches(request)) {
            return reject(
                PhysicalSignPlacementFailure.REACTION_LEAD_MISMATCH,
                sign.id(),
                receipt
            );
        }
        // Checks the budget before adding, so the counter never exceeds its limit.
        if (!add(receipt.targets, sign.targets().size(), limits.maxTargets())) {
            return reject(
                PhysicalSignPlacementFailure.TARGET_BUDGET_EXCEEDED,
                sign.id(),
                receipt
            );
        }
        receipt.targets += sign.targets().size();
        // Per-sign policy limits are checked alongside the batch budgets; the longest line is
        // measured in code points.
        if (metrics.longestLineCodePoints() > policy.maxLineCodePoints()) {
            return reject(
                PhysicalSignPlacementFailure.LINE_TOO_LONG,
                sign.id(),
                receipt
            );
        }
        if (panels > policy.maxPanelsPerSign()) {
            return reject(
                PhysicalSignPlacementFailure.TOO_MANY_PANELS,
                sign.id(),
                receipt
            );
        }
        if (!add(receipt.panels, panels, limits.maxPanels())) {
            return reject(
                PhysicalSignPlacementFailure.PANEL_BUDGET_EXCEEDED,
                sign.id(),
                receipt
            );
        }
        receipt.panels += panels;
        if (!add(receipt.lines, metrics.lines(), limits.maxLines())) {
            return reject(
                PhysicalSignPlacementFailure.LINE_BUDGET_EXCEEDED,
                sign.id(),
                receipt
            );
        }
        receipt.lines += metrics.lines();
        // Fails either on the batch text budget or on the per-sign code point limit; both share
        // one failure code.
        if (!add(receipt.textCodePoints, metrics.codePoints(), limits.maxTextCodePoints())
            || metrics.codePoints() > policy.maxTextCodePointsPerSign()) {
            return reject(
                PhysicalSignPlacementFailure.TEXT_BUDGET_EXCEEDED,
                sign.id(),
                receipt
            );
        }
        receipt.textCodePoints += metrics.codePoints();
        PhysicalSignGeometry expected;
        // Coordinate overflow in position or divideRoundUp surfaces as ArithmeticException, and a
        // bad panel count as IllegalArgumentException; both become GEOMETRY_OUT_OF_BOUNDS instead
        // of escaping.
        try {
            expected = expectedGeometryForPanels(
                sign,
                request.purpose(),
                request.anchor(),
                request.travelDirection(),
                policy,
                panels
            );
        } catch (ArithmeticException | IllegalArgumentException exception) {
            return reject(
                PhysicalSignPlacementFailure.GEOMETRY_OUT_OF_BOUNDS,
                sign.id(),
                receipt
            );
        }
        // Missing cells of a structure role are reported before any whole-geometry mismatch.
        PhysicalSignPlacementFailure geometryFailure = compareGeometry(
            expected,
            request.geometry()
        );
        if (geometryFailure != PhysicalSignPlacementFailure.NONE) {
            return reject(geometryFailure, sign.id(), receipt);
        }
        if (!add(
            receipt.structureCells,
            request.geometry().structureCells().size(),
            limits.maxStructureCells()
        )) {
            return reject(
                PhysicalSignPlacementFailure.STRUCTURE_BUDGET_EXCEEDED,
                sign.id(),
                receipt
            );
        }
        receipt.structureCells += request.geometry().structureCells().size();
        // Trail and viewpoint signs skip envelope verification; every other purpose needs a
        // verified envelope issued for this sign and this geometry.
        if (request.purpose() != PhysicalSignPurpose.TRAIL_OR_VIEWPOINT) {
            VerifiedVehicleEnvelope verified = request.verifiedVehicleEnvelope().orElse(null);
            if (verified == null || !verified.matches(sign, request.geometry())) {
                return reject(
                    PhysicalSignPlacementFailure.VEHICLE_ENVELOPE_UNVERIFIED,
                    sign.id(),
                    receipt
                );
            }
        }
        List<RoadPosition> requiredProbes = request.geometry().requiredProbePositions();
        // The snapshot's cell count is budgeted before the content is compared, so an oversized
        // snapshot fails on budget first.
        if (!add(receipt.probeCells, request.probeSnapshot().cells().size(), limits.maxProbeCells())) {
            return reject(
                PhysicalSignPlacementFailure.PROBE_BUDGET_EXCEEDED,
                sign.id(),
                receipt
            );
        }
        receipt.probeCells += request.probeSnapshot().cells().size();
        // List equality is order-sensitive: the snapshot must list exactly the required positions
        // in the same order, with no extra or missing cell.
        if (!requiredProbes.equals(request.probeSnapshot().cells().stream()
            .map(SignProbeCell::position)
            .toList())) {
            return reject(
                PhysicalSignPlacementFailure.PROBE_SET_INCOMPLETE,
                sign.id(),
                receipt
            );
        }
        // Written as a subtraction from the limit so the running count plus this request's probes
        // is compared without adding to the counter first.
        if (receipt.probeChecks > limits.maxProbeChecks() - requiredProbes.size()) {
            return reject(
                PhysicalSignPlacementFailure.PROBE_BUDGET_EXCEEDED,
                sign.id(),
                receipt
            );
        }
        Map<RoadPosition, SignProbeState> probeStates = new HashMap<>();
        // Since positions match the required list, this loop adds exactly requiredProbes.size()
        // checks.
        for (SignProbeCell cell : request.probeSnapshot().cells()) {
            receipt.probeChecks++;
            probeStates.put(cell.position(), cell.state());
        }
        // Any protected cell in the snapshot rejects the request, including cells outside the
        // structure itself.
        if (probeStates.values().stream().anyMatch(state -> state == SignProbeState.PROTECTED)) {
            return reject(
                PhysicalSignPlacementFailure.PROTECTION_CONFLICT,
                sign.id(),
                receipt
            );
        }
        // Foundations must replace existing support; every other structure cell must be free. A
        // position missing from the map reads null and fails both tests.
        for (SignStructureCell cell : request.geometry().structureCells()) {
            SignProbeState state = probeStates.get(cell.position());
            if (cell.role() == SignStructureRole.FOUNDATION) {
                if (state != SignProbeState.REPLACEABLE_SUPPORT) {
                    return reject(
                        PhysicalSignPlacementFailure.FOUNDATION_SUPPORT_MISSING,
                        sign.id(),
                        receipt
                    );
                }
            } else if (state != SignProbeState.FREE) {
                return reject(
                    PhysicalSignPlacementFailure.STRUCTURE_CELL_BLOCKED,
                    sign.id(),
                    receipt
                );
            }
        }
        // Vehicle envelope, pedestrian path and sight line are tested in that order, so the
        // reported failure is the first of these that has a non-free cell.
        if (!allFree(request.geometry().vehicleEnvelopeCells(), probeStates)) {
            return reject(
                PhysicalSignPlacementFailure.VEHICLE_ENVELOPE_BLOCKED,
                sign.id(),
                receipt
            );
        }
        if (!allFree(request.geometry().pedestrianEnvelopeCells(), probeStates)) {
            return reject(
                PhysicalSignPlacementFailure.PEDESTRIAN_PATH_BLOCKED,
                sign.id(),
                receipt
            );
        }
        if (!allFree(request.geometry().sightLineCells(), probeStates)) {
            return reject(
                PhysicalSignPlacementFailure.SIGHTLINE_OCCLUDED,
                sign.id(),
                receipt
            );
        }
        return null;
    }

    /**
     * Copies into a list, rejecting null elements with NullPointerException, and stops once 4096
     * elements have been read. The sorted, unmodifiable copy fixes the processing order for the
     * planner.
     */
    private static List<PhysicalSignPlacementRequest> boundedCanonicalCopy(
        Collection<PhysicalSignPlacementRequest> source
    ) {
        List<PhysicalSignPlacementRequest> result = new ArrayList<>();
        for (PhysicalSignPlacementRequest request : source) {
            // Checked before adding, so the 4097th element triggers the null return.
            if (result.size() == 4_096) {
                return null;
            }
            result.add(Objects.requireNonNull(request, "request"));
        }
        result.sort(PhysicalSignPlacementRequest.CANONICAL_ORDER);
        return List.copyOf(result);
    }

    private static boolean sameDimension(PhysicalSignPlacementRequest request) {
        String dimension = request.sign().dimension();
        return dimension.equals(request.anchor().dimension())
            && dimension.equals(request.decisionPoint().dimension())
            && dimension.equals(request.probeSnapshot().dimension())
            && request.geometry().requiredProbePositions().stream()
                .allMatch(position -> dimension.equals(position.dimension()));
    }

    /**
     * An exhaustive switch over the purpose enum with no default; adding a purpose forces this
     * mapping to be extended before it compiles.
     */
    private static boolean classAllowed(PhysicalSignPurpose purpose, RoadClass roadClass) {
        return switch (purpose) {
            case HIGHWAY_GANTRY, EXIT_DIRECTION -> roadClass == RoadClass.MAIN;
            case ADVANCE_DIRECTION, CONFIRMATION, CITY_ENTRANCE, CITY_EXIT ->
                roadClass == RoadClass.MAIN
                    || roadClass == RoadClass.SECONDARY;
            case RURAL_DIRECTION, URBAN_DIRECTION_OR_STREET_NAME ->
                roadClass == RoadClass.SECONDARY;
            case TRAIL_OR_VIEWPOINT -> roadClass == RoadClass.TRAIL;
        };
    }

    /**
     * Only advance direction signs may use a bridge approach mount, and only highway gantries may
     * be overhead.
     */
    private static boolean mountAllowed(PhysicalSignPurpose purpose, SignMount mount) {
        return switch (purpose) {
            case HIGHWAY_GANTRY -> mount == SignMount.OVERHEAD_GANTRY;
            case ADVANCE_DIRECTION ->
                mount == SignMount.ROADSIDE || mount == SignMount.BRIDGE_APPROACH;
            case EXIT_DIRECTION, CONFIRMATION, CITY_ENTRANCE, CITY_EXIT,
                RURAL_DIRECTION, URBAN_DIRECTION_OR_STREET_NAME, TRAIL_OR_VIEWPOINT ->
                mount == SignMount.ROADSIDE;
        };
    }

    /**
     * The decision point must lie on the travel axis through the anchor, ahead of it. For a
     * direction with stepX 0 and stepZ 1, anchor z 10 and decision z 74 give dx 0 and signum(dz)
     * 1, which matches. A zero offset has signum 0 and fails against any nonzero step.
     */
    private static boolean directionMatches(PhysicalSignPlacementRequest request) {
        // Differences are taken in long so subtracting extreme int coordinates cannot overflow.
        long dx = (long) request.decisionPoint().x() - request.anchor().x();
        long dz = (long) request.decisionPoint().z() - request.anchor().z();
        CardinalDirection direction = request.travelDirection();
        if (direction.stepX() == 0) {
            return dx == 0
                && Long.signum(dz) == direction.stepZ();
        }
        return dz == 0
            && Long.signum(dx) == direction.stepX();
    }

    /**
     * Anchor and decision point must be at the same height, and their horizontal Manhattan
     * distance must equal the purpose's reaction lead. With directionMatches this places the
     * anchor exactly that many blocks before the decision point.
     */
    private static boolean leadMatches(PhysicalSignPlacementRequest request) {
        if (request.anchor().y() != request.decisionPoint().y()) {
            return false;
        }
        long manhattan = Math.abs((long) request.decisionPoint().x() - request.anchor().x())
            + Math.abs((long) request.decisionPoint().z() - request.anchor().z());
        return manhattan == request.purpose().reactionLeadBlocks();
    }

    /**
     * Unlike expectedGeometry, this does not force a minimum of one panel: 0 lines gives 0.
     */
    private int panelsFor(int lines) {
        return divideRoundUp(lines, policy.maxLinesPerPanel());
    }

    private static int divideRoundUp(int numerator, int denominator) {
        // Ceiling division for a positive denominator; addExact throws ArithmeticException instead
        // of wrapping on huge numerators.
        return Math.floorDiv(Math.addExact(numerator, denominator - 1), denominator);
    }

    /**
     * Each target contributes its destination name, its biome name when present, and a distance
     * line. A target with destination "Riverton", no biome and distance 120 gives 2 lines
     * ("Riverton" with 8 code points and "120 blocks" with 10), for 18 code points and a longest
     * line of 10. Code points count supplementary characters once, and addExact guards the totals.
     */
    private static TextMetrics textMetrics(PlannedSign sign) {
        int lines = 0;
        int codePoints = 0;
        int longest = 0;
        for (SignTarget target : sign.targets()) {
            List<String> targetLines = new ArrayList<>();
            targetLines.add(target.destinationDisplayName());
            target.biomeDisplayName().ifPresent(targetLines::add);
            targetLines.add(target.distanceBlocks() + " blocks");
            for (String line : targetLines) {
                int lineCodePoints = line.codePointCount(0, line.length());
                lines = Math.addExact(lines, 1);
                codePoints = Math.addExact(codePoints, lineCodePoints);
                longest = Math.max(longest, lineCodePoints);
            }
        }
        return new TextMetrics(lines, codePoints, longest);
    }

    /**
     * Takes the larger of the German and English counts, so the text budgets fit whichever
     * language renders longer.
     */
    private static TextMetrics localizedTextMetrics(LocalizedSignLayout layout) {
        return new TextMetrics(
            layout.lineCount(),
            Math.max(layout.germanCodePoints(), layout.englishCodePoints()),
            Math.max(
                layout.longestGermanLineCodePoints(),
                layout.longestEnglishLineCodePoints()
            )
        );
    }

    /**
     * Checks per role that every expected position is present, so missing parts yield a specific
     * failure. Extra cells, or cells under the wrong role, pass this step and are only caught by
     * comparing the two geometries' root hashes.
     */
    private static PhysicalSignPlacementFailure compareGeometry(
        PhysicalSignGeometry expected,
        PhysicalSignGeometry actual
    ) {
        Map<SignStructureRole, Set<RoadPosition>> expectedByRole = byRole(expected);
        Map<SignStructureRole, Set<RoadPosition>> actualByRole = byRole(actual);
        for (SignStructureRole role : SignStructureRole.values()) {
            Set<RoadPosition> expectedPositions = expectedByRole.getOrDefault(role, Set.of());
            Set<RoadPosition> actualPositions = actualByRole.getOrDefault(role, Set.of());
            if (!actualPositions.containsAll(expectedPositions)) {
                return switch (role) {
                    case FOUNDATION -> PhysicalSignPlacementFailure.MISSING_FOUNDATION;
                    case POST -> PhysicalSignPlacementFailure.MISSING_POST;
                    case CROSSBEAM -> PhysicalSignPlacementFailure.MISSING_CROSSBEAM;
                    case PANEL -> PhysicalSignPlacementFailure.MISSING_PANEL;
                };
            }
        }
        return expected.rootSha256().equals(actual.rootSha256())
            ? PhysicalSignPlacementFailure.NONE
            : PhysicalSignPlacementFailure.GEOMETRY_MISMATCH;
    }

    /**
     * Groups structure positions by role; roles without cells are absent from the map, which
     * callers treat as an empty set.
     */
    private static Map<SignStructureRole, Set<RoadPosition>> byRole(
        PhysicalSignGeometry geometry
    ) {
        Map<SignStructureRole, Set<RoadPosition>> result = new EnumMap<>(
            SignStructureRole.class
        );
        for (SignStructureCell cell : geometry.structureCells()) {
            result.computeIfAbsent(cell.role(), ignored -> new HashSet<>()).add(cell.position());
        }
        return result;
    }

    private static boolean allFree(
        List<RoadPosition> positions,
        Map<RoadPosition, SignProbeState> states
    ) {
        // A position absent from the probe map reads null and counts as not free; an empty list
        // counts as all free.
        return positions.stream().allMatch(position -> states.get(position) == SignProbeState.FREE);
    }

    /**
     * Builds a foundation at height -1 and posts at heights 0 to 2 in one column at the roadside
     * lateral offset, then stacks panels upward from height 3. With panel height 2 and two panels,
     * panel 0 covers heights 3 to 4 and panel 1 covers 5 to 6. Each panel spans lateral offsets
     * -width/2 to width/2 around the post; width 3 gives offsets -1, 0 and 1.
     */
    private static List<SignStructureCell> roadsideStructure(
        RoadPosition anchor,
        CardinalDirection travelDirection,
        int panelCount,
        PhysicalSignPlacementPolicy policy
    ) {
        List<SignStructureCell> cells = new ArrayList<>();
        int lateral = policy.roadsideLateralOffsetBlocks();
        cells.add(structure(anchor, travelDirection, 0, lateral, -1, SignStructureRole.FOUNDATION));
        for (int y = 0; y <= 2; y++) {
            cells.add(structure(anchor, travelDirection, 0, lateral, y, SignStructureRole.POST));
        }
        int halfWidth = policy.panelWidthBlocks() / 2;
        for (int panel = 0; panel < panelCount; panel++) {
            int bottomY = 3 + (panel * policy.panelHeightBlocks());
            for (int offset = -halfWidth; offset <= halfWidth; offset++) {
                for (int y = 0; y < policy.panelHeightBlocks(); y++) {
                    cells.add(structure(
                        anchor,
                        travelDirection,
                        0,
                        lateral + offset,
                        bottomY + y,
                        SignStructureRole.PANEL
                    ));
                }
            }
        }
        return cells;
    }

    /**
     * Builds two posts at plus and minus the half span, a crossbeam across the full span, and
     * panels hung beneath it in rows of one or two. With clearance 5, panel height 2 and 3 panels
     * there are 2 per row and 2 rows; the first bottom is 7, the crossbeam sits at 7 + 2 × 2 = 11,
     * and posts fill heights 0 to 10.
     */
    private static List<SignStructureCell> gantryStructure(
        RoadPosition anchor,
        CardinalDirection travelDirection,
        int panelCount,
        PhysicalSignPlacementPolicy policy
    ) {
        List<SignStructureCell> cells = new ArrayList<>();
        int span = policy.gantryHalfSpanBlocks();
        int panelsPerRow = panelCount == 1 ? 1 : 2;
        int rows = divideRoundUp(panelCount, panelsPerRow);
        // The first panel starts two blocks above the vehicle clearance height.
        int firstPanelBottom = policy.vehicleClearanceBlocks() + 2;
        int crossbeamY = firstPanelBottom + (rows * policy.panelHeightBlocks());
        for (int side : List.of(-span, span)) {
            cells.add(structure(anchor, travelDirection, 0, side, -1, SignStructureRole.FOUNDATION));
            for (int y = 0; y < crossbeamY; y++) {
                cells.add(structure(anchor, travelDirection, 0, side, y, SignStructureRole.POST));
            }
        }
        for (int lateral = -span; lateral <= span; lateral++) {
            cells.add(structure(
                anchor,
                travelDirection,
                0,
                lateral,
                crossbeamY,
                SignStructureRole.CROSSBEAM
            ));
        }
        int halfWidth = policy.panelWidthBlocks() / 2;
        for (int panel = 0; panel < panelCount; panel++) {
            // Even-numbered panels go left of center and odd ones right, each centered one block
            // beyond half a panel width so the two panels in a row do not share a column; a single
            // panel stays centered.
            int row = panel / panelsPerRow;
            int laneIndex = panelsPerRow == 1 ? 0 : panel % 2;
            int laneCenter = panelsPerRow == 1 ? 0 : laneIndex == 0 ? -halfWidth - 1 : halfWidth + 1;
            int bottom = firstPanelBottom + (row * policy.panelHeightBlocks());
            for (int lateral = -halfWidth; lateral <= halfWidth; lateral++) {
                for (int y = 0; y < policy.panelHeightBlocks(); y++) {
                    cells.add(structure(
                        anchor,
                        travelDirection,
                        0,
                        laneCenter + lateral,
                        bottom + y,
                        SignStructureRole.PANEL
                    ));
                }
            }
        }
        return cells;
    }

    /**
     * A box centered on the anchor: forward from -half length to +half length, lateral across the
     * vehicle half width, heights 1 to clearance. Its size is (2L + 1) × (2W + 1) × clearance
     * cells.
     */
    private static List<RoadPosition> vehicleEnvelope(
        RoadPosition anchor,
        CardinalDirection travelDirection,
        PhysicalSignPlacementPolicy policy
    ) {
        List<RoadPosition> cells = new ArrayList<>();
        for (int forward = -policy.longitudinalEnvelopeHalfLengthBlocks();
            forward <= policy.longitudinalEnvelopeHalfLengthBlocks();
            forward++) {
            for (int lateral = -policy.vehicleHalfWidthBlocks();
                lateral <= policy.vehicleHalfWidthBlocks();
                lateral++) {
                for (int y = 1; y <= policy.vehicleClearanceBlocks(); y++) {
                    cells.add(position(anchor, travelDirection, forward, lateral, y));
                }
            }
        }
        return cells;
    }

    /**
     * A single lateral column at the pedestrian offset, running the same forward length as the
     * vehicle envelope, from height 1 up to the pedestrian clearance.
     */
    private static List<RoadPosition> pedestrianEnvelope(
        RoadPosition anchor,
        CardinalDirection travelDirection,
        PhysicalSignPlacementPolicy policy
    ) {
        List<RoadPosition> cells = new ArrayList<>();
        for (int forward = -policy.longitudinalEnvelopeHalfLengthBlocks();
            forward <= policy.longitudinalEnvelopeHalfLengthBlocks();
            forward++) {
            for (int y = 1; y <= policy.pedestrianClearanceBlocks(); y++) {
                cells.add(position(
                    anchor,
                    travelDirection,
                    forward,
                    policy.pedestrianLateralOffsetBlocks(),
                    y
                ));
            }
        }
        return cells;
    }

    /**
     * Aims at the bottom of the first panel: clearance + 2 at the road center for a gantry, height
     * 3 at the roadside offset otherwise, matching where each structure builder starts its panels.
     */
    private static RoadPosition sightTarget(
        RoadPosition anchor,
        CardinalDirection travelDirection,
        SignMount mount,
        PhysicalSignPlacementPolicy policy
    ) {
        if (mount == SignMount.OVERHEAD_GANTRY) {
            return position(
                anchor,
                travelDirection,
                0,
                0,
                policy.vehicleClearanceBlocks() + 2
            );
        }
        return position(
            anchor,
            travelDirection,
            0,
            policy.roadsideLateralOffsetBlocks(),
            3
        );
    }

    /**
     * The eye point is behind the anchor by the smaller of the policy's sight distance and the
     * purpose's reaction lead, at lateral 0 and height 2.
     */
    private static List<RoadPosition> sightLine(
        RoadPosition anchor,
        CardinalDirection travelDirection,
        RoadPosition target,
        PhysicalSignPurpose purpose,
        PhysicalSignPlacementPolicy policy
    ) {
        int behind = Math.min(policy.sightDistanceBlocks(), purpose.reactionLeadBlocks());
        RoadPosition start = position(anchor, travelDirection, -behind, 0, 2);
        long dx = (long) target.x() - start.x();
        long dy = (long) target.y() - start.y();
        long dz = (long) target.z() - start.z();
        int maximumDelta = Math.toIntExact(Math.max(
            Math.abs(dx),
            Math.max(Math.abs(dy), Math.abs(dz))
        ));
        // Rasterize the line from the driver's eye point to the sign, one step per block along the longest axis.
        TreeSet<RoadPosition> cells = new TreeSet<>(RoadPosition.CANONICAL_ORDER);
        // Each step rounds all three axes at the same fraction of the longest delta; for deltas
        // (10, 1, 0), step 5 gives y offset round(0.5) = 1. If start and target coincide,
        // maximumDelta is 0 and the single step gives 0.0 / 0 = NaN, which Math.round turns into
        // 0, so only the start cell is added.
        for (int step = 0; step <= maximumDelta; step++) {
            int x = Math.toIntExact(start.x() + Math.round((double) dx * step / maximumDelta));
            int y = Math.toIntExact(start.y() + Math.round((double) dy * step / maximumDelta));
            int z = Math.toIntExact(start.z() + Math.round((double) dz * step / maximumDelta));
            cells.add(new RoadPosition(anchor.dimension(), x, y, z));
        }
        // The sorted set removes repeated cells and fixes the order of the returned list.
        return List.copyOf(cells);
    }

    private static SignStructureCell structure(
        RoadPosition anchor,
        CardinalDirection travelDirection,
        int forward,
        int lateral,
        int height,
        SignStructureRole role
    ) {
        return new SignStructureCell(position(
            anchor,
            travelDirection,
            forward,
            lateral,
            height
        ), role);
    }

    /**
     * Converts road-relative offsets to world coordinates using the direction's forward step and
     * right vector; for a direction with step (1, 0) and right (0, 1), forward 2 and lateral 3 add
     * 2 to x and 3 to z. Exact arithmetic throws ArithmeticException on int overflow, which
     * validateRequest reports as a geometry failure.
     */
    private static RoadPosition position(
        RoadPosition anchor,
        CardinalDirection travelDirection,
        int forward,
        int lateral,
        int height
    ) {
        int x = Math.addExact(
            anchor.x(),
            Math.addExact(
                Math.multiplyExact(travelDirection.stepX(), forward),
                Math.multiplyExact(travelDirection.rightX(), lateral)
            )
        );
        int y = Math.addExact(anchor.y(), height);
        int z = Math.addExact(
            anchor.z(),
            Math.addExact(
                Math.multiplyExact(travelDirection.stepZ(), forward),
                Math.multiplyExact(travelDirection.rightZ(), lateral)
            )
        );
        return new RoadPosition(anchor.dimension(), x, y, z);
    }

    /**
     * Every rejection carries no plan, the failure code, a detail string (usually the sign id) and
     * the receipt as it stood at the point of failure.
     */
    private static PhysicalSignPlacementResult reject(
        PhysicalSignPlacementFailure failure,
        String detail,
        MutableReceipt receipt
    ) {
        return new PhysicalSignPlacementResult(
            Optional.empty(),
            failure,
            detail,
            receipt.freeze()
        );
    }

    // Overflow-safe check that current + delta stays within limit.
    private static boolean add(int current, int delta, int limit) {
        // Also rejects a negative delta; for current 90, delta 15 and limit 100 the test is 90 <=
        // 85, which fails.
        return delta >= 0 && current <= limit - delta;
    }

    /**
     * Per-sign text size used for both the per-sign policy limits and the batch budgets.
     */
    private record TextMetrics(
        int lines,
        int codePoints,
        int longestLineCodePoints
    ) {
    }

    /**
     * Proof types exist only to be passed to the issue factories; their private constructors leave
     * the static fields above as the instances this class creates.
     */
    static final class AuthorizationIssueProof
        implements PhysicalSignPlacementAuthorization.IssueProof {
        private AuthorizationIssueProof() {
        }
    }

    static final class PlanIssueProof
        implements PhysicalSignPlacementPlan.IssueProof {
        private PlanIssueProof() {
        }
    }

    static final class VehicleEnvelopeIssueProof
        implements VerifiedVehicleEnvelope.IssueProof {
        private VehicleEnvelopeIssueProof() {
        }
    }

    /**
     * Mutable counters for one planning call, updated as checks pass and copied into an immutable
     * receipt by freeze.
     */
    private static final class MutableReceipt {
        private final int submittedRequests;
        private int validatedRequests;
        private int targets;
        private int panels;
        private int lines;
        private int textCodePoints;
        private int structureCells;
        private int probeCells;
        /**
         * Kept as a long, unlike the other counters.
         */
        private long probeChecks;
        private int topologyCrossBindingsRequired;
        private int chunks;

        private MutableReceipt(int submittedRequests) {
            this.submittedRequests = submittedRequests;
        }

        /**
         * Takes a snapshot, so the result is unaffected by any later counter updates.
         */
        private PhysicalSignPlacementReceipt freeze() {
            return new PhysicalSignPlacementReceipt(
                submittedRequests,
                validatedRequests,
                targets,
                panels,
                lines,
                textCodePoints,
                structureCells,
                probeCells,
                probeChecks,
                topologyCrossBindingsRequired,
                chunks
            );
        }
    }
}
