/*
 * Audits candidate vehicle envelopes against the policy's envelope and stops at the first failure.
 * The collection is size-checked, copied once into a snapshot, sorted by natural order and scanned
 * for duplicate vehicle ids, and each candidate is then compared field by field in a fixed rule
 * order. Every result carries the policy root and a digest of the sorted snapshot, so the same set
 * yields the same digest whatever order it arrived in.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * Verifier-side envelope compatibility audit.
 *
 * <p>A complete candidate set is first snapshotted, bounded and bound to the
 * policy root.  Each field is then compared directly so that a failed result
 * identifies the first rule in a stable order.</p>
 */
public final class VehicleEnvelopeCompatibilityAudit {
    /**
     * Upper bound on the submitted count; larger collections are rejected before any element is
     * read.
     */
    public static final int HARD_MAX_CANDIDATES = 256;

    /**
     * Checks that every candidate envelope stays within the policy geometry.
     *
     * <p>Oversized candidate collections are rejected before any candidate is
     * compared.</p>
     */
    public VehicleEnvelopeCompatibilityResult audit(
        VehicleGeometryPolicy policy,
        Collection<CandidateVehicleEnvelope> candidates
    ) {
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(candidates, "candidates");
        int submitted = candidates.size();
        String policyRoot = policy.rootSha256();
        // An empty collection fails with NO_CANDIDATES and the digest of an empty snapshot.
        if (submitted == 0) {
            return result(VehicleEnvelopeCompatibilityFailure.NO_CANDIDATES, null, 0, 0, List.of(), policyRoot);
        }
        // A negative reported size is reported as zero submitted and rejected alongside oversize
        // collections.
        if (submitted < 0 || submitted > HARD_MAX_CANDIDATES) {
            return result(
                VehicleEnvelopeCompatibilityFailure.CANDIDATE_LIMIT_EXCEEDED,
                null,
                Math.max(0, submitted),
                0,
                List.of(),
                policyRoot
            );
        }
        ArrayList<CandidateVehicleEnvelope> snapshot = new ArrayList<>(submitted);
        // Iteration is compared with the size read earlier: more elements than reported stop here,
        // and fewer elements or a changed size fail at the next check. A null element throws
        // NullPointerException.
        for (CandidateVehicleEnvelope candidate : candidates) {
            if (snapshot.size() == submitted) {
                return result(VehicleEnvelopeCompatibilityFailure.UNSTABLE_CANDIDATES, null, submitted, 0, List.of(), policyRoot);
            }
            snapshot.add(Objects.requireNonNull(candidate, "candidate"));
        }
        if (snapshot.size() != submitted || candidates.size() != submitted) {
            return result(VehicleEnvelopeCompatibilityFailure.UNSTABLE_CANDIDATES, null, submitted, 0, List.of(), policyRoot);
        }
        // Sorts by the candidates' natural order; duplicate detection compares each id only with
        // the previous one, so it depends on that order placing equal vehicle ids next to each
        // other.
        snapshot.sort(null);
        List<CandidateVehicleEnvelope> ordered = List.copyOf(snapshot);
        VehicleKinematicEnvelope expected = policy.envelope();
        // Starts as null so the first candidate never counts as a duplicate.
        String previousVehicleId = null;
        int compared = 0;
        for (CandidateVehicleEnvelope candidate : ordered) {
            if (candidate.vehicleId().equals(previousVehicleId)) {
                return result(
                    VehicleEnvelopeCompatibilityFailure.DUPLICATE_VEHICLE_ID,
                    candidate.vehicleId(),
                    submitted,
                    compared,
                    ordered,
                    policyRoot
                );
            }
            previousVehicleId = candidate.vehicleId();
            // Counts the candidate before comparison, so a failing candidate is included; for
            // example, a width failure on the third sorted candidate reports 3 compared, while a
            // duplicate is not counted.
            compared++;
            VehicleEnvelopeCompatibilityFailure failure = compare(expected, candidate.envelope());
            if (failure != VehicleEnvelopeCompatibilityFailure.NONE) {
                return result(failure, candidate.vehicleId(), submitted, compared, ordered, policyRoot);
            }
        }
        return result(VehicleEnvelopeCompatibilityFailure.NONE, null, submitted, compared, ordered, policyRoot);
    }

    /**
     * Rules run in a fixed order and the first breach wins; for example, a candidate too wide and
     * too tall reports BODY_WIDTH_EXCEEDED. Ground clearance is the only field that must be at
     * least the policy value; every other field must not exceed it.
     */
    private static VehicleEnvelopeCompatibilityFailure compare(
        VehicleKinematicEnvelope expected,
        VehicleKinematicEnvelope candidate
    ) {
        if (candidate.bodyWidthBlocks() > expected.bodyWidthBlocks()) {
            return VehicleEnvelopeCompatibilityFailure.BODY_WIDTH_EXCEEDED;
        }
        if (candidate.bodyHeightBlocks() > expected.bodyHeightBlocks()) {
            return VehicleEnvelopeCompatibilityFailure.BODY_HEIGHT_EXCEEDED;
        }
        if (candidate.lateralClearanceBlocks() > expected.lateralClearanceBlocks()) {
            return VehicleEnvelopeCompatibilityFailure.LATERAL_CLEARANCE_EXCEEDED;
        }
        if (candidate.verticalClearanceBlocks() > expected.verticalClearanceBlocks()) {
            return VehicleEnvelopeCompatibilityFailure.VERTICAL_CLEARANCE_EXCEEDED;
        }
        if (candidate.groundClearanceHalfBlocks() < expected.groundClearanceHalfBlocks()) {
            return VehicleEnvelopeCompatibilityFailure.GROUND_CLEARANCE_INSUFFICIENT;
        }
        if (candidate.wheelbaseBlocks() > expected.wheelbaseBlocks()) {
            return VehicleEnvelopeCompatibilityFailure.WHEELBASE_EXCEEDED;
        }
        if (candidate.frontOverhangBlocks() > expected.frontOverhangBlocks()) {
            return VehicleEnvelopeCompatibilityFailure.FRONT_OVERHANG_EXCEEDED;
        }
        if (candidate.rearOverhangBlocks() > expected.rearOverhangBlocks()) {
            return VehicleEnvelopeCompatibilityFailure.REAR_OVERHANG_EXCEEDED;
        }
        if (candidate.minimumTurnRadiusBlocks() > expected.minimumTurnRadiusBlocks()) {
            return VehicleEnvelopeCompatibilityFailure.TURN_RADIUS_EXCEEDED;
        }
        return VehicleEnvelopeCompatibilityFailure.NONE;
    }

    /**
     * fault is the offending vehicle id, or null when no single candidate is at fault.
     */
    private static VehicleEnvelopeCompatibilityResult result(
        VehicleEnvelopeCompatibilityFailure failure,
        String fault,
        int submitted,
        int compared,
        List<CandidateVehicleEnvelope> ordered,
        String policyRoot
    ) {
        // Digest of the sorted candidate snapshot; empty when rejected before sorting.
        CanonicalSha256 snapshot = new CanonicalSha256("dtc-road-network:candidate-vehicle-envelope-set:v1")
            .put(ordered.size());
        // The count is hashed first and each candidate root follows in sorted order.
        for (CandidateVehicleEnvelope candidate : ordered) {
            snapshot.put(candidate.rootSha256());
        }
        return new VehicleEnvelopeCompatibilityResult(
            failure,
            fault,
            submitted,
            compared,
            snapshot.finish(),
            policyRoot
        );
    }
}
