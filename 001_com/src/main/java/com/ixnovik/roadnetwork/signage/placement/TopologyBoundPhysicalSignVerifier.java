/*
 * Checks a set of physical sign placement plans against the topology projection, localized layout
 * plan, logical sign plan, sign replay, routing topology and route alignment they claim to derive
 * from, and issues a verified sign set only when every check passes. Each public verify overload
 * ends in verifyInternal, which first cross-checks the artifact roots, then captures the plans,
 * sorts them, and checks them one at a time. It then walks every authorization in a fixed order,
 * checking it against the layout, checking its limits and checking its routing evidence. A single
 * MutableReceipt is threaded through every step and charged work units, so any rejection reports
 * how far verification got. Results are built only by reject or by the final success path, so a
 * result carries either a verified value or a failure, never both.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingArc;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingNode;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingTopology;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundPlannedSign;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundSignPlan;
import com.ixnovik.roadnetwork.signage.junction.VerifiedTopologyBoundSignReplay;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedSignLayout;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedSignLayoutPlan;
import com.ixnovik.roadnetwork.signage.junction.physical.TopologyBoundPhysicalSignProjection;
import com.ixnovik.roadnetwork.signage.junction.physical.TopologyBoundPhysicalSignProjectionEntry;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stateless verifier: all counters live in a per-call MutableReceipt, so one instance can serve
 * separate calls.
 */
public final class TopologyBoundPhysicalSignVerifier {

    /**
     * Single shared token handed to VerifiedTopologyBoundPhysicalSigns.issue; because the nested
     * class has a private constructor, only this class can create such a token.
     */
    private static final VerificationIssueProof VERIFICATION_ISSUE_PROOF =
            new VerificationIssueProof();

    /**
     * Marker type that implements the issue-proof interface; it has no state and exists only so
     * the issue call can be given a value that code outside this class cannot construct.
     */
    static final class VerificationIssueProof
            implements VerifiedTopologyBoundPhysicalSigns.IssueProof {

        private VerificationIssueProof() {
        }
    }

    /**
     * Convenience overload for plans supplied directly, using the default limits; no decoded
     * artifact is involved, so the final artifact hash is recorded as "NONE".
     */
    public TopologyBoundPhysicalSignVerificationResult verify(
            Collection<PhysicalSignPlacementPlan> inputPhysicalPlans,
            TopologyBoundPhysicalSignProjection projection,
            LocalizedSignLayoutPlan layoutPlan,
            TopologyBoundSignPlan logicalPlan,
            VerifiedTopologyBoundSignReplay replay,
            JunctionRoutingTopology topology,
            VerifiedRouteAlignment alignment) {
        return verify(inputPhysicalPlans, projection, layoutPlan, logicalPlan, replay, topology, alignment,
                TopologyBoundPhysicalSignVerificationLimits.defaults());
    }

    /**
     * Same as above with caller-supplied limits; passing null for decoded skips the final binding
     * comparison.
     */
    public TopologyBoundPhysicalSignVerificationResult verify(
            Collection<PhysicalSignPlacementPlan> inputPhysicalPlans,
            TopologyBoundPhysicalSignProjection projection,
            LocalizedSignLayoutPlan layoutPlan,
            TopologyBoundSignPlan logicalPlan,
            VerifiedTopologyBoundSignReplay replay,
            JunctionRoutingTopology topology,
            VerifiedRouteAlignment alignment,
            TopologyBoundPhysicalSignVerificationLimits limits) {
        return verifyInternal(inputPhysicalPlans, projection, layoutPlan, logicalPlan, replay, topology,
                alignment, limits, null);
    }

    /**
     * Overload for a decoded artifact, using the default limits.
     */
    public TopologyBoundPhysicalSignVerificationResult verify(
            DecodedTopologyBoundPhysicalSignPlanSet decoded,
            TopologyBoundPhysicalSignProjection projection,
            LocalizedSignLayoutPlan layoutPlan,
            TopologyBoundSignPlan logicalPlan,
            VerifiedTopologyBoundSignReplay replay,
            JunctionRoutingTopology topology,
            VerifiedRouteAlignment alignment) {
        return verify(decoded, projection, layoutPlan, logicalPlan, replay, topology, alignment,
                TopologyBoundPhysicalSignVerificationLimits.defaults());
    }

    /**
     * Verifies a decoded artifact: its two declared source roots are compared first, then its
     * plans go through the full check, and at the end its stored binding must equal the one
     * recomputed here.
     */
    public TopologyBoundPhysicalSignVerificationResult verify(
            DecodedTopologyBoundPhysicalSignPlanSet decoded,
            TopologyBoundPhysicalSignProjection projection,
            LocalizedSignLayoutPlan layoutPlan,
            TopologyBoundSignPlan logicalPlan,
            VerifiedTopologyBoundSignReplay replay,
            JunctionRoutingTopology topology,
            VerifiedRouteAlignment alignment,
            TopologyBoundPhysicalSignVerificationLimits limits) {
        Objects.requireNonNull(decoded, "decoded");
        // Fast rejection before any plan is touched; projection and layoutPlan are used here
        // before verifyInternal checks them for null.
        if (!decoded.topologyProjectionRootSha256().equals(projection.rootSha256())
                || !decoded.localizedLayoutPlanRootSha256().equals(layoutPlan.rootSha256())) {
            // The receipt records only the submitted plan count, since no plan was examined or
            // charged.
            MutableReceipt receipt = new MutableReceipt(decoded.plans().size());
            return reject(TopologyBoundPhysicalSignVerificationFailure.SOURCE_PROJECTION_MISMATCH,
                    decoded.artifactSha256(), receipt);
        }
        // The decoded set is passed on so its stored binding can be compared with the recomputed
        // one once every authorization has been verified.
        return verifyInternal(decoded.plans(), projection, layoutPlan, logicalPlan, replay, topology,
                alignment, limits, decoded);
    }

    private TopologyBoundPhysicalSignVerificationResult verifyInternal(
            Collection<PhysicalSignPlacementPlan> inputPhysicalPlans,
            TopologyBoundPhysicalSignProjection projection,
            LocalizedSignLayoutPlan layoutPlan,
            TopologyBoundSignPlan logicalPlan,
            VerifiedTopologyBoundSignReplay replay,
            JunctionRoutingTopology topology,
            VerifiedRouteAlignment alignment,
            TopologyBoundPhysicalSignVerificationLimits limits,
            DecodedTopologyBoundPhysicalSignPlanSet decoded) {
        // Every argument except decoded is required; a null one throws NullPointerException rather
        // than producing a rejected result.
        Objects.requireNonNull(inputPhysicalPlans, "inputPhysicalPlans");
        Objects.requireNonNull(projection, "projection");
        Objects.requireNonNull(layoutPlan, "layoutPlan");
        Objects.requireNonNull(logicalPlan, "logicalPlan");
        Objects.requireNonNull(replay, "replay");
        Objects.requireNonNull(topology, "topology");
        Objects.requireNonNull(alignment, "alignment");
        Objects.requireNonNull(limits, "limits");
        final int submittedPlans;
        // size() is called inside a try because a custom or concurrently changed collection may
        // throw; that case becomes an UNSTABLE_PHYSICAL_PLAN_COLLECTION rejection with a receipt
        // of zero plans.
        try {
            submittedPlans = inputPhysicalPlans.size();
        } catch (RuntimeException exception) {
            return reject(TopologyBoundPhysicalSignVerificationFailure.UNSTABLE_PHYSICAL_PLAN_COLLECTION,
                    "physical plan size unavailable", new MutableReceipt(0));
        }
        // Clamped at zero so an odd collection reporting a negative size cannot create a receipt
        // with a negative plan count.
        MutableReceipt receipt = new MutableReceipt(Math.max(0, submittedPlans));
        // An empty submission is rejected as well as an oversized one; for example, with
        // maxPhysicalPlans 64, sizes 0 and 65 are rejected and 1 to 64 are accepted.
        if (submittedPlans <= 0 || submittedPlans > limits.maxPhysicalPlans()) {
            return reject(TopologyBoundPhysicalSignVerificationFailure.PHYSICAL_PLAN_LIMIT,
                    "plans=" + submittedPlans, receipt);
        }
        // All cross-artifact root checks run before the plans are iterated, so mismatched inputs
        // cost no work units.
        TopologyBoundPhysicalSignVerificationResult rootRejection = validateArtifactRoots(
                projection, layoutPlan, logicalPlan, replay, topology, alignment, receipt);
        if (rootRejection != null) {
            return rootRejection;
        }

        // Plans are copied into a local list so the later passes never read the caller's
        // collection again.
        ArrayList<PhysicalSignPlacementPlan> plans = new ArrayList<>(submittedPlans);
        try {
            for (PhysicalSignPlacementPlan plan : inputPhysicalPlans) {
                // Stops an iterator that yields more elements than size() reported, so the capture
                // can never grow past the declared count or the limit.
                if (plans.size() >= submittedPlans || plans.size() >= limits.maxPhysicalPlans()) {
                    return reject(TopologyBoundPhysicalSignVerificationFailure
                            .UNSTABLE_PHYSICAL_PLAN_COLLECTION,
                            "physical plan iteration exceeded declared size", receipt);
                }
                // Each captured plan costs one work unit.
                if (!charge(receipt, 1, limits)) {
                    return reject(TopologyBoundPhysicalSignVerificationFailure.WORK_LIMIT,
                            "physical plan capture", receipt);
                }
                plans.add(Objects.requireNonNull(plan, "physicalPlan"));
                receipt.examinedPhysicalPlans++;
            }
            // Checks both that the iterator yielded fewer elements than declared and that size()
            // changed while iterating.
            if (plans.size() != submittedPlans || inputPhysicalPlans.size() != submittedPlans) {
                return reject(TopologyBoundPhysicalSignVerificationFailure
                        .UNSTABLE_PHYSICAL_PLAN_COLLECTION,
                        "physical plan collection changed during capture", receipt);
            }
        } catch (RuntimeException exception) {
            return reject(TopologyBoundPhysicalSignVerificationFailure
                    .UNSTABLE_PHYSICAL_PLAN_COLLECTION, exception.getClass().getSimpleName(), receipt);
        }
        // Sorting by root hash makes the later digests independent of the submission order and
        // places duplicate roots next to each other, so one adjacent-pair scan finds them all.
        plans.sort(Comparator.comparing(PhysicalSignPlacementPlan::rootSha256));
        for (int index = 1; index < plans.size(); index++) {
            if (plans.get(index - 1).rootSha256().equals(plans.get(index).rootSha256())) {
                return reject(TopologyBoundPhysicalSignVerificationFailure.DUPLICATE_PHYSICAL_PLAN,
                        plans.get(index).rootSha256(), receipt);
            }
        }
        int declaredAuthorizations = 0;
        for (PhysicalSignPlacementPlan plan : plans) {
            // A plan must be marked topology-bound localized and must carry both optional roots
            // equal to this projection and layout plan; an empty Optional fails the filter and
            // rejects the plan.
            if (!plan.topologyBoundLocalized()
                    || plan.topologyProjectionRootSha256()
                    .filter(projection.rootSha256()::equals).isEmpty()
                    || plan.localizedLayoutPlanRootSha256()
                    .filter(layoutPlan.rootSha256()::equals).isEmpty()) {
                return reject(TopologyBoundPhysicalSignVerificationFailure
                        .NON_LOCALIZED_PHYSICAL_PLAN, plan.rootSha256(), receipt);
            }
            // Every plan must be built under the physical sign policy that the layout plan names.
            if (!plan.policyRootSha256().equals(layoutPlan.physicalSignPolicyRootSha256())) {
                return reject(TopologyBoundPhysicalSignVerificationFailure
                        .LOCALIZED_LAYOUT_MISMATCH, plan.rootSha256(), receipt);
            }
            // Written as a subtraction so the running sum cannot overflow; with maxAuthorizations
            // 100, 95 already declared and a plan bringing 6, 95 > 94 rejects.
            if (declaredAuthorizations > limits.maxAuthorizations() - plan.authorizations().size()) {
                // The true total is not computed on this path, so the receipt records limit + 1 to
                // show that the limit was exceeded.
                receipt.submittedAuthorizations = limits.maxAuthorizations() + 1;
                return reject(TopologyBoundPhysicalSignVerificationFailure.AUTHORIZATION_LIMIT,
                        "authorizations exceed limit", receipt);
            }
            declaredAuthorizations += plan.authorizations().size();
        }
        receipt.submittedAuthorizations = declaredAuthorizations;
        // Only the counts are compared here; the per-site matching happens in the authorization
        // loop below.
        if (declaredAuthorizations != projection.entries().size()
                || declaredAuthorizations != logicalPlan.signs().size()
                || declaredAuthorizations != layoutPlan.layouts().size()) {
            return reject(TopologyBoundPhysicalSignVerificationFailure
                    .PHYSICAL_SIGN_SET_MISMATCH, "sign sets are not one-to-one", receipt);
        }

        // Flattens the authorizations in sorted-plan order while collecting the totals that go
        // into the set binding.
        ArrayList<PhysicalSignPlacementAuthorization> authorizations
                = new ArrayList<>(declaredAuthorizations);
        int targetCount = 0;
        int panelCount = 0;
        int lineCount = 0;
        int textCodePoints = 0;
        int structureCellCount = 0;
        int probeCellCount = 0;
        int chunkCount = 0;
        // Digest over every authorization's required cross-binding root, tagged with a domain
        // string and version 2 and tied to the projection and layout roots.
        CanonicalSha256 referenceDigest = new CanonicalSha256(
                "dtc-road-network:physical-sign-topology-reference-set:v2-localized")
                .put(2L)
                .put(projection.rootSha256())
                .put(layoutPlan.rootSha256());
        // Digest for the whole plan set; it starts with the plan count and continues, in the loop
        // below, with each plan root in sorted order.
        CanonicalSha256 planSetDigest = new CanonicalSha256(
                "dtc-road-network:physical-sign-plan-set:v2-localized")
                .put(2L)
                .put(projection.rootSha256())
                .put(layoutPlan.rootSha256())
                .put(plans.size());
        for (PhysicalSignPlacementPlan plan : plans) {
            planSetDigest.put(plan.rootSha256());
            // These sums use Math.addExact, so an int overflow throws ArithmeticException out of
            // verify instead of returning a rejection.
            chunkCount = Math.addExact(chunkCount, plan.chunkCount());
            for (PhysicalSignPlacementAuthorization authorization : plan.authorizations()) {
                authorizations.add(authorization);
                referenceDigest.put(authorization.requiredTopologyCrossBindingRootSha256());
                targetCount = Math.addExact(targetCount, authorization.sign().targets().size());
                panelCount = Math.addExact(panelCount, authorization.panelCount());
                lineCount = Math.addExact(lineCount, authorization.lineCount());
                textCodePoints = Math.addExact(textCodePoints, authorization.textCodePoints());
                structureCellCount = Math.addExact(structureCellCount,
                        authorization.geometry().structureCells().size());
                probeCellCount = Math.addExact(probeCellCount,
                        authorization.sourceRequest().probeSnapshot().cells().size());
            }
        }
        // The authorization count is appended last, so two reference lists that differ only in
        // length cannot produce the same digest.
        String topologyReferenceSetRootSha256 = referenceDigest.put(declaredAuthorizations).finish();
        // The set root commits to every aggregate count and to the reference-set root, so a
        // decoded binding cannot change any one of them without changing this hash.
        String setRootSha256 = planSetDigest
                .put(declaredAuthorizations)
                .put(targetCount)
                .put(panelCount)
                .put(lineCount)
                .put(textCodePoints)
                .put(structureCellCount)
                .put(probeCellCount)
                .put(chunkCount)
                .put(topologyReferenceSetRootSha256)
                .finish();
        // Recomputed binding that a decoded artifact's stored binding must equal exactly.
        PhysicalSignPlanSetBinding setBinding = new PhysicalSignPlanSetBinding(setRootSha256,
                topologyReferenceSetRootSha256, plans.size(), declaredAuthorizations, targetCount,
                panelCount, lineCount, textCodePoints, structureCellCount, probeCellCount,
                chunkCount);
        // Sorting by dimension, site id and sign id gives a fixed order, so the authorization-set
        // digest does not depend on how signs were split across plans.
        authorizations.sort(Comparator
                .comparing((PhysicalSignPlacementAuthorization authorization) ->
                        authorization.sign().dimension())
                .thenComparing(authorization -> authorization.sign().siteId())
                .thenComparing(authorization -> authorization.sign().id()));

        // signIds and siteIds catch repeated signs; structureCells holds every claimed block
        // position across all signs; chunkSet collects distinct chunks in sorted order.
        Set<Object> signIds = new HashSet<>();
        Set<String> siteIds = new HashSet<>();
        Set<Object> structureCells = new HashSet<>();
        TreeSet<Object> chunkSet = new TreeSet<>();
        CanonicalSha256 authorizationSet = new CanonicalSha256(
                "dtc-road-network:topology-bound-physical-sign-authorization-set:v1")
                .put(authorizations.size());
        for (PhysicalSignPlacementAuthorization authorization : authorizations) {
            // One base work unit per authorization, charged before any lookup.
            if (!charge(receipt, 1, limits)) {
                return reject(TopologyBoundPhysicalSignVerificationFailure.WORK_LIMIT,
                        "authorization", receipt);
            }
            // A second authorization for an existing sign id or an existing site id is rejected;
            // the detail is always the site id.
            if (!signIds.add(authorization.sign().id())
                    || !siteIds.add(authorization.sign().siteId())) {
                return reject(TopologyBoundPhysicalSignVerificationFailure
                        .DUPLICATE_AUTHORIZATION, authorization.sign().siteId(), receipt);
            }
            String siteId = authorization.sign().siteId();
            // Projection and layout are both looked up by site id; since the counts already match
            // one-to-one, finding every site here means the sets are the same.
            TopologyBoundPhysicalSignProjectionEntry entry = projection.entry(siteId).orElse(null);
            LocalizedSignLayout layout = layoutPlan.layout(siteId).orElse(null);
            // The authorized geometry sign must equal the projection entry's sign, not just share
            // its site id.
            if (entry == null || !authorization.sign().equals(entry.geometrySign())) {
                return reject(TopologyBoundPhysicalSignVerificationFailure
                        .PHYSICAL_SIGN_SET_MISMATCH, siteId, receipt);
            }
            // The layout must be the one produced for this site's logical sign, matched by that
            // sign's root hash.
            if (layout == null || !layout.logicalSignRootSha256()
                    .equals(entry.topologySign().rootSha256())) {
                return reject(TopologyBoundPhysicalSignVerificationFailure
                        .LOCALIZED_LAYOUT_MISMATCH, siteId, receipt);
            }
            if (authorization.purpose() != entry.topologySign().purpose()) {
                return reject(TopologyBoundPhysicalSignVerificationFailure.PURPOSE_MISMATCH,
                        siteId, receipt);
            }
            // The authorized text width is the larger of the two language counts; with 18 German
            // and 14 English code points, textCodePoints must be 18.
            if (authorization.panelCount() != layout.panelCount()
                    || authorization.lineCount() != layout.lineCount()
                    || authorization.textCodePoints()
                    != Math.max(layout.germanCodePoints(), layout.englishCodePoints())) {
                return reject(TopologyBoundPhysicalSignVerificationFailure
                        .LAYOUT_METRICS_MISMATCH, siteId, receipt);
            }
            int localTargets = authorization.sign().targets().size();
            // Overflow-safe cumulative target limit, in the same form as the authorization check;
            // the count is added only after the work charge also succeeds.
            if (receipt.targetsChecked > limits.maxTargets() - localTargets) {
                return reject(TopologyBoundPhysicalSignVerificationFailure.TARGET_LIMIT,
                        siteId, receipt);
            }
            if (!charge(receipt, localTargets, limits)) {
                return reject(TopologyBoundPhysicalSignVerificationFailure.WORK_LIMIT,
                        "targets:" + siteId, receipt);
            }
            receipt.targetsChecked += localTargets;
            List<SignStructureCell> authorizedStructureCells = authorization.geometry().structureCells();
            // Cumulative structure-cell limit across all signs, checked before the cells are
            // walked.
            if (receipt.structureCellsChecked > limits.maxStructureCells()
                    - authorizedStructureCells.size()) {
                return reject(TopologyBoundPhysicalSignVerificationFailure
                        .STRUCTURE_CELL_LIMIT, siteId, receipt);
            }
            if (!charge(receipt, authorizedStructureCells.size(), limits)) {
                return reject(TopologyBoundPhysicalSignVerificationFailure.WORK_LIMIT,
                        "structure cells:" + siteId, receipt);
            }
            for (SignStructureCell cell : authorizedStructureCells) {
                // Any block position claimed by two signs, or twice by one sign, rejects the whole
                // set, since two signs cannot write the same block.
                if (!structureCells.add(cell.position())) {
                    return reject(TopologyBoundPhysicalSignVerificationFailure
                            .OVERLAPPING_PHYSICAL_WRITE, cell.position().canonicalToken(),
                            receipt);
                }
                // Chunks may repeat across cells; only distinct chunks count toward the limit,
                // which is checked as each one is added so a rejection stops at the first excess.
                chunkSet.add(cell.chunk());
                if (chunkSet.size() > limits.maxChunks()) {
                    return reject(TopologyBoundPhysicalSignVerificationFailure.CHUNK_LIMIT,
                            "chunks=" + chunkSet.size(), receipt);
                }
            }
            receipt.structureCellsChecked += authorizedStructureCells.size();
            // Six lookups per sign match verifyEvidence: one node, one arc, two stations by
            // ordinal and two stations by position.
            if (receipt.evidenceLookups > limits.maxEvidenceLookups() - 6) {
                return reject(TopologyBoundPhysicalSignVerificationFailure
                        .EVIDENCE_LOOKUP_LIMIT, siteId, receipt);
            }
            if (!charge(receipt, 6, limits)) {
                return reject(TopologyBoundPhysicalSignVerificationFailure.WORK_LIMIT,
                        "topology evidence:" + siteId, receipt);
            }
            receipt.evidenceLookups += 6;
            // All topology and alignment checks for this sign run only after the cheaper local
            // checks and limits above have passed.
            Evidence evidence = verifyEvidence(authorization, entry, topology, alignment);
            if (evidence.failure() != TopologyBoundPhysicalSignVerificationFailure.NONE) {
                return reject(evidence.failure(), evidence.detail(), receipt);
            }
            // Each verified sign adds its own roots, those of its projection entry and layout, and
            // the evidence tokens, so the final digest binds exactly the evidence that was
            // checked.
            authorizationSet.put(authorization.rootSha256())
                    .put(authorization.sourceRequestRootSha256())
                    .put(entry.rootSha256())
                    .put(layout.rootSha256())
                    .put(evidence.junctionNodeRootSha256())
                    .put(evidence.approachArcRootSha256())
                    .put(evidence.decisionStationToken())
                    .put(evidence.anchorStationToken());
            receipt.verifiedAuthorizations++;
        }

        // Recorded before the charge so a work-limit rejection still reports how many chunks were
        // bound.
        receipt.chunksBound = chunkSet.size();
        if (!charge(receipt, chunkSet.size(), limits)) {
            return reject(TopologyBoundPhysicalSignVerificationFailure.WORK_LIMIT,
                    "chunk set", receipt);
        }
        // Only for decoded input: the stored binding must equal the recomputed one field by field,
        // and its two root hashes are also compared on their own.
        if (decoded != null && (!decoded.binding().equals(setBinding)
                || !decoded.binding().setRootSha256().equals(setRootSha256)
                || !decoded.binding().topologyReferenceSetRootSha256().equals(
                topologyReferenceSetRootSha256))) {
            return reject(TopologyBoundPhysicalSignVerificationFailure
                    .PHYSICAL_ARTIFACT_BINDING_MISMATCH, decoded.artifactSha256(), receipt);
        }
        // The same frozen receipt goes into the verified value and into the result.
        TopologyBoundPhysicalSignVerificationReceipt finalReceipt = receipt.freeze();
        VerifiedTopologyBoundPhysicalSigns verified = VerifiedTopologyBoundPhysicalSigns.issue(
                VERIFICATION_ISSUE_PROOF, logicalPlan.routeRevision(), setRootSha256,
                decoded == null ? "NONE" : decoded.artifactSha256(),
                topologyReferenceSetRootSha256, authorizationSet.finish(),
                logicalPlan.rootSha256(), projection.rootSha256(), layoutPlan.rootSha256(),
                replay.rootSha256(), topology.rootSha256(), logicalPlan.graphRootSha256(),
                logicalPlan.engineeringRootSha256(), logicalPlan.alignmentRootSha256(), limits,
                plans.size(), authorizations.size(), receipt.targetsChecked, finalReceipt);
        // The only success path: its failure is NONE and its detail is empty.
        return new TopologyBoundPhysicalSignVerificationResult(Optional.of(verified),
                TopologyBoundPhysicalSignVerificationFailure.NONE, "", finalReceipt);
    }

    /**
     * Returns null when every supplied artifact agrees with the logical plan, otherwise the first
     * mismatch found; the checks go projection, layout counts, replay, topology, alignment.
     */
    private static TopologyBoundPhysicalSignVerificationResult validateArtifactRoots(
            TopologyBoundPhysicalSignProjection projection,
            LocalizedSignLayoutPlan layoutPlan,
            TopologyBoundSignPlan logicalPlan,
            VerifiedTopologyBoundSignReplay replay,
            JunctionRoutingTopology topology,
            VerifiedRouteAlignment alignment,
            MutableReceipt receipt) {
        // The projection must be derived from this logical plan and from the same road graph.
        if (!projection.topologySignPlanRootSha256().equals(logicalPlan.rootSha256())
                || !projection.graphRootSha256().equals(logicalPlan.graphRootSha256())) {
            return reject(TopologyBoundPhysicalSignVerificationFailure
                    .SOURCE_PROJECTION_MISMATCH, projection.rootSha256(), receipt);
        }
        // Layout and logical plan must agree on both the number of signs and the total number of
        // targets.
        if (layoutPlan.layouts().size() != logicalPlan.signs().size()
                || layoutPlan.targetCount() != logicalPlan.targetCount()) {
            return reject(TopologyBoundPhysicalSignVerificationFailure
                    .LOCALIZED_LAYOUT_MISMATCH, layoutPlan.rootSha256(), receipt);
        }
        // Every root the replay records must equal the one the logical plan names, and its route
        // revision must match too, so the replay refers to this exact plan.
        if (!replay.planRootSha256().equals(logicalPlan.rootSha256())
                || replay.routeRevision() != logicalPlan.routeRevision()
                || !replay.graphRootSha256().equals(logicalPlan.graphRootSha256())
                || !replay.engineeringRootSha256().equals(logicalPlan.engineeringRootSha256())
                || !replay.alignmentRootSha256().equals(logicalPlan.alignmentRootSha256())
                || !replay.topologyRootSha256().equals(
                logicalPlan.junctionRoutingTopologyRootSha256())
                || !replay.roadFunctionPlanRootSha256().equals(
                logicalPlan.roadFunctionPlanRootSha256())
                || !replay.bindingSetRootSha256().equals(
                logicalPlan.roadFunctionSignBindingSetRootSha256())
                || !replay.nameSetRootSha256().equals(logicalPlan.nameSetRootSha256())
                || !replay.planningLimitsRootSha256().equals(logicalPlan.limitsRootSha256())) {
            return reject(TopologyBoundPhysicalSignVerificationFailure
                    .SIGN_REPLAY_MISMATCH, replay.rootSha256(), receipt);
        }
        // The supplied topology must be the one the logical plan names, built from the same graph,
        // engineering and alignment inputs.
        if (!topology.rootSha256().equals(logicalPlan.junctionRoutingTopologyRootSha256())
                || !topology.graphRootSha256().equals(logicalPlan.graphRootSha256())
                || !topology.engineeringRootSha256().equals(logicalPlan.engineeringRootSha256())
                || !topology.alignmentRootSha256().equals(logicalPlan.alignmentRootSha256())) {
            return reject(TopologyBoundPhysicalSignVerificationFailure
                    .ROUTING_TOPOLOGY_MISMATCH, topology.rootSha256(), receipt);
        }
        // The alignment must be the one named by the plan and must rest on the same graph and
        // engineering roots.
        if (!alignment.rootSha256().equals(logicalPlan.alignmentRootSha256())
                || !alignment.graphRootSha256().equals(logicalPlan.graphRootSha256())
                || !alignment.engineeringRootSha256().equals(logicalPlan.engineeringRootSha256())) {
            return reject(TopologyBoundPhysicalSignVerificationFailure.ALIGNMENT_MISMATCH,
                    alignment.rootSha256(), receipt);
        }
        return null;
    }

    /**
     * Checks one sign's physical request against routing topology and alignment, returning either
     * the first failure with a detail or the hashes and station tokens to be digested.
     */
    private static Evidence verifyEvidence(PhysicalSignPlacementAuthorization authorization,
            TopologyBoundPhysicalSignProjectionEntry entry,
            JunctionRoutingTopology topology,
            VerifiedRouteAlignment alignment) {
        PhysicalSignPlacementRequest request = authorization.sourceRequest();
        TopologyBoundPlannedSign sign = entry.topologySign();

        JunctionRoutingNode node = topology.node(sign.junctionRoutingNodeId()).orElse(null);
        // The request's decision point must be exactly the position of the junction node the
        // logical sign names.
        if (node == null || !node.position().equals(request.decisionPoint())) {
            return Evidence.failure(TopologyBoundPhysicalSignVerificationFailure
                    .DECISION_POINT_MISMATCH, sign.siteId());
        }
        JunctionRoutingArc arc = topology.arc(sign.approachArcId()).orElse(null);
        if (arc == null) {
            return Evidence.failure(TopologyBoundPhysicalSignVerificationFailure
                    .APPROACH_ARC_MISSING, sign.approachArcId());
        }
        // The approach arc must touch the junction at exactly one end; an arc that touches it at
        // neither end, or at both ends as a loop, fails.
        boolean starts = arc.startNodeId().equals(node.id());
        boolean ends = arc.endNodeId().equals(node.id());
        if (starts == ends) {
            return Evidence.failure(TopologyBoundPhysicalSignVerificationFailure
                    .APPROACH_ARC_NOT_INCIDENT, sign.siteId());
        }
        if (!arc.routeId().equals(sign.routeId())) {
            return Evidence.failure(TopologyBoundPhysicalSignVerificationFailure
                    .APPROACH_ROUTE_MISMATCH, sign.siteId());
        }
        // The logical sign, the arc and the physical sign must all carry the same effective road
        // class.
        if (arc.effectiveRoadClass() != sign.effectiveRoadClass()
                || authorization.sign().roadClass() != arc.effectiveRoadClass()) {
            return Evidence.failure(TopologyBoundPhysicalSignVerificationFailure
                    .ROAD_CLASS_MISMATCH, sign.siteId());
        }
        // Arc, logical sign, anchor and decision point must all lie in the same dimension.
        if (!arc.dimension().equals(sign.dimension())
                || !request.anchor().dimension().equals(arc.dimension())
                || !request.decisionPoint().dimension().equals(arc.dimension())) {
            return Evidence.failure(TopologyBoundPhysicalSignVerificationFailure
                    .DIMENSION_MISMATCH, sign.siteId());
        }

        // The decision ordinal is at the end of the arc that meets the node; the anchor sits
        // reactionLeadBlocks stations from it, moving toward the arc's other end.
        int decisionOrdinal = ends ? arc.endStationOrdinal() : arc.startStationOrdinal();
        // Computed in long so adding or subtracting the lead cannot wrap; for example, end ordinal
        // 120 with a lead of 40 gives an anchor ordinal of 80.
        long anchorOrdinalValue = ends
                ? (long) decisionOrdinal - authorization.purpose().reactionLeadBlocks()
                : (long) decisionOrdinal + authorization.purpose().reactionLeadBlocks();
        // The anchor must still lie on the arc; an end ordinal of 30 with a lead of 40 gives -10,
        // which is below a start of 0, so the arc is too short.
        if (anchorOrdinalValue < arc.startStationOrdinal()
                || anchorOrdinalValue > arc.endStationOrdinal()
                || anchorOrdinalValue > Integer.MAX_VALUE) {
            return Evidence.failure(TopologyBoundPhysicalSignVerificationFailure
                    .APPROACH_ARC_TOO_SHORT, sign.siteId());
        }
        int anchorOrdinal = (int) anchorOrdinalValue;
        // Each station is fetched twice, by ordinal and by position, and the two results must
        // match.
        VerifiedRouteAlignment.AlignedStation decisionStation = alignment.station(
                arc.routeId(), decisionOrdinal).orElse(null);
        VerifiedRouteAlignment.AlignedStation alignedDecision = alignment.stationAt(
                arc.routeId(), request.decisionPoint()).orElse(null);
        VerifiedRouteAlignment.AlignedStation anchorStation = alignment.station(
                arc.routeId(), anchorOrdinal).orElse(null);
        VerifiedRouteAlignment.AlignedStation alignedAnchor = alignment.stationAt(
                arc.routeId(), request.anchor()).orElse(null);
        // Both lookups must agree and the positions must coincide, so the decision point and
        // anchor are on the route at the expected ordinals.
        if (decisionStation == null || anchorStation == null
                || !decisionStation.equals(alignedDecision)
                || !anchorStation.equals(alignedAnchor)
                || !decisionStation.position().equals(node.position())
                || !anchorStation.position().equals(request.anchor())) {
            return Evidence.failure(TopologyBoundPhysicalSignVerificationFailure
                    .ALIGNMENT_STATION_MISMATCH, sign.siteId());
        }
        // The declared travel direction must equal the real heading from anchor to decision point,
        // which has to lie along one axis.
        CardinalDirection actualDirection = directionToward(request.anchor(),
                request.decisionPoint());
        if (actualDirection == null || actualDirection != request.travelDirection()) {
            return Evidence.failure(TopologyBoundPhysicalSignVerificationFailure
                    .DIRECTION_MISMATCH, sign.siteId());
        }
        return Evidence.success(node.rootSha256(), arc.rootSha256(),
                decisionStation.canonicalToken(), anchorStation.canonicalToken());
    }

    /**
     * Maps the anchor-to-decision vector onto a compass direction, with positive x as EAST and
     * positive z as SOUTH; a diagonal or zero vector gives null.
     */
    private static CardinalDirection directionToward(RoadPosition anchor, RoadPosition decision) {
        // Differences are taken in long so int coordinates at opposite extremes cannot overflow.
        long dx = (long) decision.x() - anchor.x();
        long dz = (long) decision.z() - anchor.z();
        if (dx > 0 && dz == 0) {
            return CardinalDirection.EAST;
        }
        if (dx < 0 && dz == 0) {
            return CardinalDirection.WEST;
        }
        if (dz > 0 && dx == 0) {
            return CardinalDirection.SOUTH;
        }
        if (dz < 0 && dx == 0) {
            return CardinalDirection.NORTH;
        }
        return null;
    }

    /**
     * Adds units to the receipt's work counter only if the total stays within maxWorkUnits; a
     * refused charge leaves the counter unchanged.
     */
    private static boolean charge(MutableReceipt receipt, long units,
            TopologyBoundPhysicalSignVerificationLimits limits) {
        // Negative units are refused; the subtraction avoids overflow, so with a max of 1000, 995
        // used and 6 requested, 995 > 994 refuses.
        if (units < 0 || receipt.workUnits > limits.maxWorkUnits() - units) {
            return false;
        }
        receipt.workUnits += units;
        return true;
    }

    /**
     * Builds a failed result with the receipt frozen at this point, so partial counts show how far
     * verification got.
     */
    private static TopologyBoundPhysicalSignVerificationResult reject(
            TopologyBoundPhysicalSignVerificationFailure failure, String detail,
            MutableReceipt receipt) {
        return new TopologyBoundPhysicalSignVerificationResult(Optional.empty(), failure,
                detail, receipt.freeze());
    }

    /**
     * Internal result of verifyEvidence; on success failure is NONE and detail is empty.
     */
    private record Evidence(
            TopologyBoundPhysicalSignVerificationFailure failure,
            String detail,
            String junctionNodeRootSha256,
            String approachArcRootSha256,
            String decisionStationToken,
            String anchorStationToken) {

        private static Evidence success(String junctionNodeRootSha256,
                String approachArcRootSha256, String decisionStationToken,
                String anchorStationToken) {
            return new Evidence(TopologyBoundPhysicalSignVerificationFailure.NONE, "",
                    junctionNodeRootSha256, approachArcRootSha256, decisionStationToken,
                    anchorStationToken);
        }

        /**
         * Failure results fill all four evidence fields with empty strings; callers read them only
         * when failure is NONE.
         */
        private static Evidence failure(TopologyBoundPhysicalSignVerificationFailure failure,
                String detail) {
            return new Evidence(failure, detail, "", "", "", "");
        }
    }

    /**
     * Running counters for one verify call, changed only by that call and copied into an immutable
     * receipt by freeze.
     */
    private static final class MutableReceipt {

        private final int submittedPhysicalPlans;
        private int examinedPhysicalPlans;
        private int submittedAuthorizations;
        private int verifiedAuthorizations;
        private int targetsChecked;
        private int structureCellsChecked;
        private int chunksBound;
        private int evidenceLookups;
        /**
         * Kept as long so the work budget can exceed the int range.
         */
        private long workUnits;

        private MutableReceipt(int submittedPhysicalPlans) {
            this.submittedPhysicalPlans = submittedPhysicalPlans;
        }

        /**
         * Takes a snapshot; later changes to these counters do not affect an earlier frozen
         * receipt.
         */
        private TopologyBoundPhysicalSignVerificationReceipt freeze() {
            return new TopologyBoundPhysicalSignVerificationReceipt(submittedPhysicalPlans,
                    examinedPhysicalPlans, submittedAuthorizations, verifiedAuthorizations,
                    targetsChecked, structureCellsChecked, chunksBound, evidenceLookups, workUnits);
        }
    }
}
