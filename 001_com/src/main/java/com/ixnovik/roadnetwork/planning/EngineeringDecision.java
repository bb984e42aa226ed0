package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.DeterministicDigest;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RouteSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.TreeMap;

/**
 * Audited result of classifying one direct connection.
 *
 * <p>A decision either carries a complete set of {@link #segments()} or a typed {@link #skipReason()}.
 * Candidate rejections and budget usage are retained alongside the outcome.</p>
 *
 * @param roadClass road class requested by the consuming subsystem
 * @param directLengthBlocks direct-line length, always positive
 * @param policyRoot lowercase SHA-256 policy root bound to this decision
 * @param candidateSetDigest canonical digest of every submitted candidate
 * @param selectedCandidate exact accepted candidate, or empty for SKIP
 * @param segments exact route segments of the accepted candidate, or empty for SKIP
 * @param cost non-negative cost of the accepted candidate, or empty for SKIP
 * @param skipReason skip cause, or {@code NONE} when accepted
 * @param candidateRejections rejection reason by submitted candidate ID
 * @param budgetReceipt evaluation work usage
 * @param deterministicDigest canonical SHA-256 digest of this decision
 */
public record EngineeringDecision(
        RoadClass roadClass,
        long directLengthBlocks,
        String policyRoot,
        String candidateSetDigest,
        Optional<EngineeringCandidate> selectedCandidate,
        List<RouteSegment> segments,
        OptionalLong cost,
        EngineeringSkipReason skipReason,
        Map<String, CandidateRejectionReason> candidateRejections,
        EngineeringBudgetReceipt budgetReceipt,
        String deterministicDigest
) {
    public EngineeringDecision {
        Objects.requireNonNull(roadClass, "roadClass");
        if (directLengthBlocks <= 0L) {
            throw new IllegalArgumentException("directLengthBlocks must be positive");
        }
        String canonicalPolicyRoot = requireDigest(policyRoot, "policyRoot");
        String canonicalCandidateSetDigest = requireDigest(
                candidateSetDigest, "candidateSetDigest");
        selectedCandidate = Objects.requireNonNull(selectedCandidate, "selectedCandidate");
        segments = List.copyOf(segments);
        cost = Objects.requireNonNull(cost, "cost");
        skipReason = Objects.requireNonNull(skipReason, "skipReason");
        // This is an immutable copy; copying rejects null keys and values.
        candidateRejections = Map.copyOf(new TreeMap<>(candidateRejections));
        Objects.requireNonNull(budgetReceipt, "budgetReceipt");
        Objects.requireNonNull(deterministicDigest, "deterministicDigest");

        boolean accepted = selectedCandidate.isPresent();
        // Four signals must agree: a selected candidate, a cost, non-empty segments and a NONE
        // skip reason. For example, a SKIP with one segment, or an acceptance with reason NONE but
        // no cost, is rejected.
        if (accepted != cost.isPresent() || accepted != !segments.isEmpty()
                || accepted != (skipReason == EngineeringSkipReason.NONE)) {
            throw new IllegalArgumentException("decision must be either complete acceptance or empty SKIP");
        }
        if (accepted) {
            if (!segments.equals(selectedCandidate.orElseThrow().segments()) || cost.orElseThrow() < 0L) {
                throw new IllegalArgumentException("accepted decision does not match its selected candidate");
            }
            // A trail request is only satisfied by a TRAIL strategy, never by a wider vehicle
            // road.
            if (roadClass == RoadClass.TRAIL
                    && selectedCandidate.orElseThrow().strategy() != EngineeringStrategy.TRAIL) {
                throw new IllegalArgumentException("a requested trail cannot be widened into a vehicle road");
            }
        }
        if (candidateRejections.values().stream().anyMatch(reason -> reason == null
                || reason == CandidateRejectionReason.NONE)) {
            throw new IllegalArgumentException("candidate rejection map contains a non-rejection");
        }
        // The receipt must match the outcome: evaluated never exceeds submitted, and the rejected
        // count equals the number of map entries. An acceptance needs at least one submitted
        // candidate and one cost evaluation, and enough sampled stations for its candidate.
        if (budgetReceipt.evaluatedCandidates() > budgetReceipt.submittedCandidates()
                || budgetReceipt.costEvaluations() > budgetReceipt.evaluatedCandidates()
                || budgetReceipt.rejectedCandidates() > budgetReceipt.evaluatedCandidates()
                || budgetReceipt.rejectedCandidates() != candidateRejections.size()
                || (accepted && budgetReceipt.submittedCandidates() == 0)
                || (accepted && selectedCandidate.orElseThrow().sampledStations() > budgetReceipt.sampledStations())
                || (accepted && budgetReceipt.costEvaluations() == 0)) {
            throw new IllegalArgumentException("inconsistent engineering budget receipt");
        }
        // Skipped decisions hash a cost of -1, as skipped() does. Accepted costs must be
        // non-negative, so -1 cannot collide with a real cost.
        String expected = digest(roadClass, directLengthBlocks, canonicalPolicyRoot,
                canonicalCandidateSetDigest, selectedCandidate, segments,
                cost.isPresent() ? cost.orElseThrow() : -1L, skipReason, candidateRejections,
                budgetReceipt);
        // The digest is recomputed from every field and compared, so a decision cannot carry a
        // stale or foreign digest. Any field added to the record must also be added to digest().
        if (!expected.equals(deterministicDigest)) {
            throw new IllegalArgumentException("engineering decision digest mismatch");
        }
        policyRoot = canonicalPolicyRoot;
        candidateSetDigest = canonicalCandidateSetDigest;
    }

    /** Whether a candidate was selected for the direct corridor. */
    public boolean accepted() {
        return selectedCandidate.isPresent();
    }

    /** Road class requested by the consuming subsystem. */
    public RoadClass requestedRoadClass() {
        return roadClass;
    }

    /** Effective road class, which trail acceptance downgrades to {@code TRAIL}. */
    public RoadClass effectiveRoadClass() {
        // A skipped decision has no effective road, whatever was requested.
        if (!accepted()) {
            return RoadClass.NONE;
        }
        return selectedCandidate.orElseThrow().strategy() == EngineeringStrategy.TRAIL
                ? RoadClass.TRAIL
                : roadClass;
    }

    /** Creates an accepted decision for the given candidate and cost. */
    static EngineeringDecision accepted(
            RoadClass roadClass,
            long directLengthBlocks,
            String policyRoot,
            String candidateSetDigest,
            EngineeringCandidate candidate,
            long cost,
            Map<String, CandidateRejectionReason> rejections,
            EngineeringBudgetReceipt budget
    ) {
        // The digest is built from exactly the values passed to the constructor, so its own check
        // succeeds.
        String digest = digest(roadClass, directLengthBlocks, policyRoot, candidateSetDigest,
                Optional.of(candidate), candidate.segments(), cost, EngineeringSkipReason.NONE,
                rejections, budget);
        return new EngineeringDecision(roadClass, directLengthBlocks, policyRoot, candidateSetDigest,
                Optional.of(candidate), candidate.segments(), OptionalLong.of(cost),
                EngineeringSkipReason.NONE, rejections, budget, digest);
    }

    /** Creates a SKIP decision with the given reason. */
    static EngineeringDecision skipped(
            RoadClass requestedRoadClass,
            long directLengthBlocks,
            String policyRoot,
            String candidateSetDigest,
            EngineeringSkipReason reason,
            Map<String, CandidateRejectionReason> rejections,
            EngineeringBudgetReceipt budget
    ) {
        String digest = digest(requestedRoadClass, directLengthBlocks, policyRoot, candidateSetDigest,
                Optional.empty(), List.of(), -1L, reason, rejections, budget);
        return new EngineeringDecision(requestedRoadClass, directLengthBlocks, policyRoot, candidateSetDigest,
                Optional.empty(), List.of(), OptionalLong.empty(), reason, rejections, budget, digest);
    }

    /** Stable identity of all submitted candidates, independent of input order. */
    static String candidateSetDigest(List<EngineeringCandidate> candidates) {
        Objects.requireNonNull(candidates, "candidates");
        List<String> material = new ArrayList<>();
        material.add("engineering-candidate-set-v1");
        // The count precedes the sorted tokens, so duplicate candidates still change the digest.
        material.add(Integer.toString(candidates.size()));
        candidates.stream()
                .sorted(EngineeringCandidate.CANONICAL_ORDER)
                .map(EngineeringCandidate::canonicalToken)
                .forEach(material::add);
        return DeterministicDigest.sha256Tokens(material);
    }

    private static String digest(
            RoadClass roadClass,
            long directLengthBlocks,
            String policyRoot,
            String candidateSetDigest,
            Optional<EngineeringCandidate> selectedCandidate,
            List<RouteSegment> segments,
            long cost,
            EngineeringSkipReason skipReason,
            Map<String, CandidateRejectionReason> rejections,
            EngineeringBudgetReceipt budget
    ) {
        List<String> material = new ArrayList<>();
        // Changing the material layout below should also change this version tag, so that old and
        // new digests never compare equal.
        material.add("engineering-decision-v2");
        material.add(roadClass.name());
        material.add(Long.toString(directLengthBlocks));
        material.add(policyRoot);
        material.add(candidateSetDigest);
        material.add(selectedCandidate.map(EngineeringCandidate::canonicalToken).orElse("SKIP"));
        material.add(skipReason.name());
        material.add(Long.toString(cost));
        // Segments are sorted before hashing. The digest is independent of segment order, even
        // though the equality check above is order-sensitive.
        segments.stream()
                .sorted(RouteSegment.CANONICAL_ORDER)
                .map(RouteSegment::canonicalToken)
                .forEach(material::add);
        // Rejections are hashed in ascending candidate ID order, whatever order the caller's map
        // iterates in.
        new TreeMap<>(rejections).forEach((candidateId, reason) -> material.add(candidateId + "=" + reason.name()));
        // The receipt's toString() is hashed, so changing its text format changes every decision
        // digest.
        material.add(budget.toString());
        return DeterministicDigest.sha256Tokens(material);
    }

    private static String requireDigest(String value, String name) {
        Objects.requireNonNull(value, name);
        // Exactly 64 lowercase hex characters are accepted; uppercase digests are rejected, not
        // normalised.
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " must be a lowercase SHA-256 digest");
        }
        return value;
    }
}
