/*
 * Decides whether a prepared vehicle corridor can be driven under a geometry policy, and returns
 * either a proof or a failure code, a detail message and a receipt of work counters. Every public
 * verify overload ends in verifyBound. The compiled path goes through verifyCompiled, which first
 * checks that the compiled corridor binds the policy and the turn profile. The detached path uses
 * a fixed source root and no profile. verifyBound checks roots and budgets, walks the stations and
 * their claim slots, then walks the transitions between stations, and finally runs a wheelbase
 * chord check over windows that hold marked half steps. One Counters instance per call gathers
 * work units and the first chord failure for the receipt.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class VehicleDriveabilityVerifier {
    /**
     * Fixed checkpoint source root that is given to proofs built on the detached path, in place of
     * a compiled corridor's root.
     */
    private static final String DETACHED_SOURCE_ROOT = new CanonicalSha256(
            "dtc-road-network:detached-vehicle-corridor-source:v1").put(false).finish();
    public VehicleDriveabilityResult verify(CompiledVehicleCorridor compiled, VehicleGeometryPolicy policy) {
        // Uses the default budgets.
        return verify(compiled, policy, VehicleDriveabilityLimits.defaults());
    }
    public VehicleDriveabilityResult verify(CompiledVehicleCorridor compiled, VehicleGeometryPolicy policy, VehicleDriveabilityLimits limits) {
        // A null profile here means any change of travel direction later fails with
        // TURN_UNSUPPORTED.
        return verifyCompiled(compiled, null, policy, limits);
    }
    public VehicleDriveabilityResult verify(CompiledVehicleCorridor compiled, VerifiedVehicleTurnProfile profile,
            VehicleGeometryPolicy policy) {
        return verify(compiled, profile, policy, VehicleDriveabilityLimits.defaults());
    }
    public VehicleDriveabilityResult verify(CompiledVehicleCorridor compiled, VerifiedVehicleTurnProfile profile,
            VehicleGeometryPolicy policy, VehicleDriveabilityLimits limits) {
        // Unlike the overload without a profile, this one requires a non-null profile, so turns
        // can be checked against it.
        return verifyCompiled(compiled, Objects.requireNonNull(profile, "turnProfile"), policy, limits);
    }
    private VehicleDriveabilityResult verifyCompiled(CompiledVehicleCorridor compiled, VerifiedVehicleTurnProfile profile,
            VehicleGeometryPolicy policy, VehicleDriveabilityLimits limits) {
        Objects.requireNonNull(compiled, "compiled"); Objects.requireNonNull(policy, "policy"); Objects.requireNonNull(limits, "limits");
        PreparedVehicleCorridor corridor = compiled.corridor();
        // The reference is derived from the corridor and policy here, so verifyBound's later root
        // comparisons check it against the same corridor and policy.
        VehicleDriveabilityReference reference = VehicleDriveabilityReference.bind(corridor, policy);
        // The compiled artifact must carry the supplied policy's root; otherwise no traversal is
        // attempted.
        if (!compiled.policyRootSha256().equals(policy.rootSha256())) {
            Counters counters = new Counters(corridor.stationCount(), corridor.claimCount());
            return rejected(VehicleDriveabilityFailure.POLICY_ROOT_MISMATCH, "compiled corridor does not bind the supplied policy", counters);
        }
        if (profile != null && !compiled.acceptsTurnProfile(profile)) {
            Counters counters = new Counters(corridor.stationCount(), corridor.claimCount());
            return rejected(VehicleDriveabilityFailure.TURN_PROFILE_BINDING_MISMATCH,
                    "turn profile is not issued for the compiled corridor sources", counters);
        }
        // compiled=true permits graded bridges, and it turns dense half steps into chord-checked
        // ramps instead of outright rejections during the transition walk.
        return verifyBound(corridor, reference, policy, limits, compiled.rootSha256(), true, profile);
    }

    public VehicleDriveabilityResult verify(PreparedVehicleCorridor corridor, VehicleDriveabilityReference reference,
            VehicleGeometryPolicy policy) {
        return verify(corridor, reference, policy, VehicleDriveabilityLimits.defaults());
    }

    public VehicleDriveabilityResult verify(PreparedVehicleCorridor corridor, VehicleDriveabilityReference reference,
            VehicleGeometryPolicy policy, VehicleDriveabilityLimits limits) {
        // The detached path passes compiled=false and no profile, so graded bridges, direction
        // changes and dense half steps are all rejected.
        return verifyBound(corridor, reference, policy, limits, DETACHED_SOURCE_ROOT, false, null);
    }

    private VehicleDriveabilityResult verifyBound(PreparedVehicleCorridor corridor,
            VehicleDriveabilityReference reference, VehicleGeometryPolicy policy, VehicleDriveabilityLimits limits,
            String checkpointSourceRoot, boolean compiled, VerifiedVehicleTurnProfile profile) {
        Objects.requireNonNull(corridor, "corridor"); Objects.requireNonNull(reference, "reference");
        Objects.requireNonNull(policy, "policy"); Objects.requireNonNull(limits, "limits");
        // Every rejection below snapshots these counters, so the receipt shows how far
        // verification got before failing.
        Counters counters = new Counters(corridor.stationCount(), corridor.claimCount());
        if (!reference.policyRootSha256().equals(policy.rootSha256())) {
            return rejected(VehicleDriveabilityFailure.POLICY_ROOT_MISMATCH,
                "reference does not bind the supplied policy", counters);
        }
        // All five artifact roots and the corridor id must match; a single difference rejects the
        // whole reference.
        if (!reference.corridorId().equals(corridor.corridorId())
                || !reference.sourcePlanRootSha256().equals(corridor.sourcePlanRootSha256())
                || !reference.alignmentRootSha256().equals(corridor.alignmentRootSha256())
                || !reference.heightProfileRootSha256().equals(corridor.heightProfileRootSha256())
                || !reference.evidenceRootSha256().equals(corridor.evidenceRootSha256())) {
            return rejected(VehicleDriveabilityFailure.ARTIFACT_ROOT_MISMATCH,
                "reference does not bind every corridor artifact root", counters);
        }
        // Size budgets are checked before any station is read, so an oversized corridor costs no
        // traversal work.
        if (corridor.stationCount() > limits.maxStations()) {
            return rejected(VehicleDriveabilityFailure.STATION_BUDGET_EXCEEDED,
                "station budget exceeded before traversal", counters);
        }
        if (corridor.claimCount() > limits.maxClaims()) {
            return rejected(VehicleDriveabilityFailure.CLAIM_BUDGET_EXCEEDED,
                "claim budget exceeded before traversal", counters);
        }
        if (corridor.stationCount() < 2) {
            return rejected(VehicleDriveabilityFailure.TOO_FEW_STATIONS,
                "a corridor requires at least two stations", counters);
        }
        // Rejects up front when the exact work of both walks would exceed the budget, using the
        // estimate from requiredWork; the chord check is budgeted separately later.
        if (requiredWork(corridor, policy) > limits.maxWorkUnits()) {
            return rejected(VehicleDriveabilityFailure.WORK_BUDGET_EXCEEDED,
                "exact verification work exceeds budget", counters);
        }

        // Track the height range of all stations for the proof; both are set on the first station
        // because at least two stations exist.
        int minTopHalfY = Integer.MAX_VALUE;
        int maxTopHalfY = Integer.MIN_VALUE;
        for (int index = 0; index < corridor.stationCount(); index++) {
            VehicleCorridorStation station = corridor.stations().get(index);
            counters.stationsExamined++; counters.workUnits++;
            // Ordinals must equal their list position. For example, 0,1,1 is reported as
            // DUPLICATE_STATION at index 2, while 0,2 is reported as STATION_SEQUENCE_INVALID.
            if (station.ordinal() != index) {
                return rejected(index > 0 && station.ordinal() == corridor.stations().get(index - 1).ordinal()
                        ? VehicleDriveabilityFailure.DUPLICATE_STATION
                        : VehicleDriveabilityFailure.STATION_SEQUENCE_INVALID,
                    "station ordinals must be unique and contiguous from zero", counters);
            }
            if (station.incomingSpanKind() == VehicleSpanKind.UNKNOWN) {
                return rejected(VehicleDriveabilityFailure.UNKNOWN_SPAN_KIND,
                    "unknown span kind at station " + index, counters);
            }
            if (station.surfaceBody() == VehicleSurfaceBody.UNKNOWN) {
                return rejected(VehicleDriveabilityFailure.UNKNOWN_SURFACE_BODY,
                    "unknown surface body at station " + index, counters);
            }
            if (!policy.allowedSurfaceBodies().contains(station.surfaceBody())) {
                return rejected(VehicleDriveabilityFailure.SURFACE_VARIANT_MISMATCH,
                    "surface body is not allowed by policy", counters);
            }
            // FULL_BLOCK stations need an even topHalfY and every other body needs an odd one; for
            // example, topHalfY 7 on a FULL_BLOCK station is rejected.
            if ((station.topHalfY() & 1) != parity(station.surfaceBody())) {
                return rejected(VehicleDriveabilityFailure.HEIGHT_PROFILE_VARIANT_MISMATCH,
                    "surface body does not match half-height parity", counters);
            }
            // Claims are keyed by role, lateral offset and layer, so two claims for one slot clash
            // even when their variants differ.
            Map<ClaimKey,VehicleCorridorClaim> stationClaims = new HashMap<>(Math.max(16, station.claims().size() * 2));
            for (VehicleCorridorClaim claim : station.claims()) {
                counters.claimsExamined++; counters.workUnits++;
                // validateClaim confines each role to the one layer or layer range this loop later
                // looks up, and the lateral offset to the expected width. Together with the
                // duplicate check, this makes the claim set exactly the expected slots once the
                // completeness loop passes.
                VehicleDriveabilityFailure claimFailure = validateClaim(claim, policy);
                if (claimFailure != VehicleDriveabilityFailure.NONE) {
                    return rejected(claimFailure, "invalid claim at station " + index, counters);
                }
                if (stationClaims.putIfAbsent(new ClaimKey(claim.role(), claim.lateralOffset(), claim.verticalLayer()), claim) != null) {
                    return rejected(VehicleDriveabilityFailure.DUPLICATE_CLAIM,
                        "duplicate logical claim slot at station " + index, counters);
                }
            }
            // Every lateral offset from -halfWidth to halfWidth needs a floor at layer 0, a
            // support at -1 and clearance at layers 1..headroom. For example, halfWidth 1 and
            // headroom 2 give 3 × 4 = 12 slot lookups per station.
            int halfWidth = policy.halfWidthBlocks();
            // Any body other than FULL_BLOCK expects a BOTTOM_SLAB floor, so all floor claims at a
            // station must share one variant.
            VehicleClaimVariant expectedFloor = station.surfaceBody() == VehicleSurfaceBody.FULL_BLOCK
                ? VehicleClaimVariant.FULL_BLOCK : VehicleClaimVariant.BOTTOM_SLAB;
            for (int lateral = -halfWidth; lateral <= halfWidth; lateral++) {
                VehicleCorridorClaim floor = expected(stationClaims, VehicleClaimRole.FLOOR, lateral, 0, counters);
                if (floor == null) {
                    return rejected(VehicleDriveabilityFailure.CORRIDOR_WIDTH_INCOMPLETE,
                        "floor width is incomplete at station " + index, counters);
                }
                if (floor.variant() != expectedFloor) {
                    return rejected(VehicleDriveabilityFailure.SURFACE_VARIANT_MISMATCH,
                        "floor variants disagree across station width", counters);
                }
                if (expected(stationClaims, VehicleClaimRole.SUPPORT, lateral, -1, counters) == null) {
                    return rejected(VehicleDriveabilityFailure.SUPPORT_INCOMPLETE,
                        "continuous full-block support is missing", counters);
                }
                for (int layer = 1; layer <= policy.corridorHeadroomBlocks(); layer++) {
                    if (expected(stationClaims, VehicleClaimRole.CLEARANCE, lateral, layer, counters) == null) {
                        return rejected(VehicleDriveabilityFailure.HEADROOM_INCOMPLETE,
                            "known air headroom is incomplete", counters);
                    }
                }
            }
            minTopHalfY = Math.min(minTopHalfY, station.topHalfY());
            maxTopHalfY = Math.max(maxTopHalfY, station.topHalfY());
        }

        VehicleTravelDirection initialDirection = null;
        VehicleTravelDirection currentDirection = null;
        int sourceTurnCount = 0;
        VehicleDenseRampSelection halfSteps = new VehicleDenseRampSelection(policy);
        boolean[] halfStepRamp = new boolean[corridor.stationCount()];
        boolean anyHalfStep = false;
        // Second walk over consecutive station pairs, checking adjacency, turns, grade rules and
        // half-step density.
        for (int index = 1; index < corridor.stationCount(); index++) {
            VehicleCorridorStation previous = corridor.stations().get(index - 1);
            VehicleCorridorStation current = corridor.stations().get(index);
            counters.transitionsExamined++; counters.workUnits++;
            // Differences are taken in long so that extreme coordinates cannot overflow before the
            // range check.
            long dx = (long) current.x() - previous.x(); long dz = (long) current.z() - previous.z();
            if (dx < -1 || dx > 1 || dz < -1 || dz > 1) {
                return rejected(VehicleDriveabilityFailure.STATION_SEQUENCE_INVALID,
                    "stations must be adjacent cardinal cells", counters);
            }
            VehicleTravelDirection transitionDirection = VehicleTravelDirection.fromUnitStep((int) dx, (int) dz);
            // A null direction for an in-range step is rejected with the same failure as a step
            // that is too long.
            if (transitionDirection == null) {
                return rejected(VehicleDriveabilityFailure.STATION_SEQUENCE_INVALID,
                    "stations must be adjacent cardinal cells", counters);
            }
            // The first transition fixes the initial direction; any later change of direction
            // counts as a turn.
            if (initialDirection == null) {
                initialDirection = currentDirection = transitionDirection;
            } else if (currentDirection != transitionDirection) {
                if (profile == null) {
                    return rejected(VehicleDriveabilityFailure.TURN_UNSUPPORTED,
                        "a source-bound turn profile is required", counters);
                }
                // A turn is looked up at the station where the direction changes. For example,
                // steps east (0→1) then north (1→2) need a descriptor at ordinal 1 going east to
                // north.
                int ordinal = index - 1;
                VehicleTurnDescriptor turn = profile.turnAt(ordinal).orElse(null);
                if (turn == null || turn.incomingDirection() != currentDirection
                        || turn.outgoingDirection() != transitionDirection) {
                    return rejected(VehicleDriveabilityFailure.TURN_PROFILE_INCOMPLETE,
                        "turn profile does not cover transition at station " + ordinal, counters);
                }
                sourceTurnCount++;
                currentDirection = transitionDirection;
            }
            // Height change between neighbours, in half blocks.
            long delta = (long) current.topHalfY() - previous.topHalfY();
            // A graded bridge is accepted only on the compiled path and only when it actually
            // changes height; a flat graded bridge is rejected too.
            if (current.incomingSpanKind() == VehicleSpanKind.GRADED_BRIDGE && (!compiled || delta == 0)) {
                return rejected(VehicleDriveabilityFailure.SLOPED_PHYSICAL_SPAN,
                    "graded bridge transition needs exact plan-bound grade proof", counters);
            }
            // Physical spans must be level.
            if (current.incomingSpanKind() == VehicleSpanKind.PHYSICAL && delta != 0) {
                return rejected(VehicleDriveabilityFailure.SLOPED_PHYSICAL_SPAN,
                    "v1 has no proof for a sloped physical span", counters);
            }
            if (Math.abs(delta) > policy.maximumAdjacentHalfStep()) {
                return rejected(VehicleDriveabilityFailure.HALF_STEP_LIMIT_EXCEEDED,
                    "adjacent height delta exceeds policy", counters);
            }
            // Second work unit per transition, matching the 2 × (stations − 1) term in
            // requiredWork.
            counters.workUnits++;
            if (delta != 0) {
                counters.halfStepsExamined++;
                // The density flags come from halfSteps. Bit 1 is treated as too-close spacing and
                // bit 2 as too many transitions within a wheelbase. The detached path rejects
                // either one, while the compiled path only marks the station for the chord check.
                int dense = halfSteps.observe(index);
                if ((dense & 1) != 0 && !compiled) {
                    return rejected(VehicleDriveabilityFailure.HALF_STEP_SPACING_EXCEEDED,
                        "half steps are too closely spaced", counters);
                }
                if ((dense & 2) != 0 && !compiled) {
                    return rejected(VehicleDriveabilityFailure.BREAKOVER_LIMIT_EXCEEDED,
                        "wheelbase contains too many half-height transitions", counters);
                }
                // A half step with no density flags is not marked and never triggers a chord
                // window.
                if (dense != 0) {
                    halfStepRamp[index] = true;
                    anyHalfStep = true;
                }
            }
        }
        // Every turn descriptor in the profile must match a real direction change; extra
        // descriptors are rejected by comparing counts.
        if (profile != null && sourceTurnCount != profile.turnCount()) {
            return rejected(VehicleDriveabilityFailure.TURN_PROFILE_INCOMPLETE,
                "turn profile contains unmatched turn descriptors", counters);
        }
        if (anyHalfStep) {
            long chordWork = chordWorkBound(corridor, policy);
            // The chord work bound is compared with the budget left after both walks, which avoids
            // overflow from adding it to workUnits.
            if (chordWork > limits.maxWorkUnits() - counters.workUnits) {
                return rejected(VehicleDriveabilityFailure.WORK_BUDGET_EXCEEDED,
                        "bounded wheelbase chord work exceeds budget", counters);
            }
            // Counters are passed in so the first chord failure is recorded; its detail string
            // replaces the generic message when present.
            if (!denseRampChordSafe(new CorridorStations(corridor), policy, halfStepRamp, counters)) {
                return rejected(VehicleDriveabilityFailure.BREAKOVER_LIMIT_EXCEEDED,
                    counters.chordFailure == null
                        ? "dense ramp exceeds wheelbase clearance or lacks straight overhang proof"
                        : counters.chordFailure.detail(), counters);
            }
        }
        VehicleDriveabilityReceipt receipt = counters.receipt();
        // initialDirection is never null here, because at least two stations mean the first
        // transition either set it or returned a rejection.
        VerifiedVehicleDriveabilityProof proof = new VerifiedVehicleDriveabilityProof(
            corridor, reference, policy, limits, Objects.requireNonNull(initialDirection, "initialDirection"), profile,
            minTopHalfY, maxTopHalfY, receipt, checkpointSourceRoot, compiled);
        return new VehicleDriveabilityResult(Optional.of(proof), VehicleDriveabilityFailure.NONE, "verified", receipt);
    }

    /**
     * Order of checks: unknown role, unknown variant, lateral range, then a per-role layer check
     * (UNEXPECTED_CLAIM) before a variant check that returns that role's own failure.
     */
    private static VehicleDriveabilityFailure validateClaim(VehicleCorridorClaim claim, VehicleGeometryPolicy policy) {
        if (claim.role() == VehicleClaimRole.UNKNOWN) return VehicleDriveabilityFailure.UNKNOWN_CLAIM_ROLE;
        if (claim.variant() == VehicleClaimVariant.UNKNOWN) return VehicleDriveabilityFailure.UNKNOWN_CLAIM_VARIANT;
        if (claim.lateralOffset() < -policy.halfWidthBlocks() || claim.lateralOffset() > policy.halfWidthBlocks()) {
            return VehicleDriveabilityFailure.UNEXPECTED_CLAIM;
        }
        return switch (claim.role()) {
            case FLOOR -> claim.verticalLayer() != 0 ? VehicleDriveabilityFailure.UNEXPECTED_CLAIM :
                (claim.variant() == VehicleClaimVariant.FULL_BLOCK || claim.variant() == VehicleClaimVariant.BOTTOM_SLAB
                    ? VehicleDriveabilityFailure.NONE : VehicleDriveabilityFailure.SURFACE_VARIANT_MISMATCH);
            // Support must be SOLID_FULL_BLOCK exactly one layer below the floor.
            case SUPPORT -> claim.verticalLayer() != -1 ? VehicleDriveabilityFailure.UNEXPECTED_CLAIM :
                (claim.variant() == VehicleClaimVariant.SOLID_FULL_BLOCK
                    ? VehicleDriveabilityFailure.NONE : VehicleDriveabilityFailure.SUPPORT_INCOMPLETE);
            case CLEARANCE -> (claim.verticalLayer() < 1 || claim.verticalLayer() > policy.corridorHeadroomBlocks())
                ? VehicleDriveabilityFailure.UNEXPECTED_CLAIM
                : (claim.variant() == VehicleClaimVariant.AIR
                    ? VehicleDriveabilityFailure.NONE : VehicleDriveabilityFailure.HEADROOM_INCOMPLETE);
            // Unknown roles have already returned above; this arm keeps the switch exhaustive.
            case UNKNOWN -> VehicleDriveabilityFailure.UNKNOWN_CLAIM_ROLE;
        };
    }

    /**
     * Each slot lookup costs one work unit, which matches the stations × claimsRequiredPerStation
     * term in requiredWork.
     */
    private static VehicleCorridorClaim expected(Map<ClaimKey,VehicleCorridorClaim> claims,
            VehicleClaimRole role, int lateral, int layer, Counters counters) {
        counters.expectedSlotsExamined++; counters.workUnits++;
        return claims.get(new ClaimKey(role, lateral, layer));
    }
    private static int parity(VehicleSurfaceBody body) {
        // Parity expected of topHalfY: 0 for FULL_BLOCK and 1 for any other body.
        return body == VehicleSurfaceBody.FULL_BLOCK ? 0 : 1;
    }

    /** Checks the underbody chord of every wheelbase window that contains a marked half step. */
    static boolean denseRampChordSafe(PreparedVehicleCorridor corridor, VehicleGeometryPolicy policy,
            boolean[] halfStepRamp) {
        // With null counters no work is counted and no failure detail is kept; only the boolean is
        // returned.
        return denseRampChordSafe(new CorridorStations(corridor), policy, halfStepRamp, null);
    }

    /**
     * Returns true only if at least one wheelbase window holds a marked half step and every such
     * window passes. A length mismatch returns false without recording a failure.
     */
    private static boolean denseRampChordSafe(LongitudinalStations corridor, VehicleGeometryPolicy policy,
            boolean[] halfStepRamp, Counters counters) {
        int stations = corridor.stationCount();
        int wheelbase = policy.envelope().wheelbaseBlocks();
        if (halfStepRamp.length != stations) return false;
        // A corridor no longer than the wheelbase cannot fit the vehicle at all. The offending
        // ordinal reported is the rear overhang's negative position, or the front end when there
        // is no rear overhang.
        if (stations <= wheelbase) {
            return chordRejected(corridor, policy, 0, ChordFailureReason.ENDPOINT_OVERHANG,
                policy.envelope().rearOverhangBlocks() > 0 ? -policy.envelope().rearOverhangBlocks() : wheelbase + policy.envelope().frontOverhangBlocks(), 0, 0, counters);
        }
        // Prefix counts: halfSteps[i] is the number of marked transitions at indices 1..i. A
        // window start..start+wheelbase contains a mark in start+1..start+wheelbase exactly when
        // its two prefix values differ.
        int[] halfSteps = new int[stations];
        for (int index = 1; index < stations; index++) { if (counters != null) counters.workUnits++;
            halfSteps[index] = halfSteps[index - 1] + (halfStepRamp[index] ? 1 : 0); }
        boolean dense = false;
        // For example, with wheelbase 3 and a single mark at index 4, starts 1, 2 and 3 are
        // checked, and start 4 is skipped because halfSteps[7] equals halfSteps[4].
        for (int start = 0; start + wheelbase < stations; start++) { if (counters != null) counters.workUnits++;
            if (halfSteps[start + wheelbase] != halfSteps[start]) {
                dense = true;
                if (!wheelbaseChordSafe(corridor, policy, start, counters)) return false;
            }
        }
        // False when no window holds a mark, which verifyBound reports as BREAKOVER_LIMIT_EXCEEDED
        // with the generic message.
        return dense;
    }

    static boolean wheelbaseChordSafe(PreparedVehicleCorridor corridor, VehicleGeometryPolicy policy, int start) {
        return wheelbaseChordSafe(new CorridorStations(corridor), policy, start, null);
    }

    /**
     * The axles sit at start and end = start + wheelbase, and the body extends rearOverhang
     * stations before and frontOverhang after. The whole span must lie inside the corridor, be
     * straight, and stay below the axle-to-axle chord by at most the ground clearance.
     */
    private static boolean wheelbaseChordSafe(LongitudinalStations corridor, VehicleGeometryPolicy policy, int start,
            Counters counters) {
        int wheelbase = policy.envelope().wheelbaseBlocks();
        int end = start + wheelbase;
        int first = start - policy.envelope().rearOverhangBlocks();
        int last = end + policy.envelope().frontOverhangBlocks();
        if (first < 0 || last >= corridor.stationCount()) {
            return chordRejected(corridor, policy, start, ChordFailureReason.ENDPOINT_OVERHANG, first < 0 ? first : last, 0, 0, counters);
        }
        // The direction is taken from the first step of the span and must be a single cardinal
        // unit; every later step through last must repeat it exactly.
        int xStep = Integer.compare(corridor.x(first + 1), corridor.x(first));
        int zStep = Integer.compare(corridor.z(first + 1), corridor.z(first));
        if (Math.abs(xStep) + Math.abs(zStep) != 1) {
            return chordRejected(corridor, policy, start, ChordFailureReason.TURN_IN_WINDOW, first + 1, 0, 0, counters);
        }
        for (int index = first + 1; index <= last; index++) {
            if (counters != null) counters.workUnits++;
            if ((long) corridor.x(index) - corridor.x(index - 1) != xStep
                    || (long) corridor.z(index) - corridor.z(index - 1) != zStep) {
                return chordRejected(corridor, policy, start, ChordFailureReason.TURN_IN_WINDOW, index, 0, 0, counters);
            }
        }
        // The chord runs from the rear axle height to the front axle height; slope is the height
        // gain over one wheelbase.
        long topHalfY = corridor.topHalfY(start);
        long slope = corridor.topHalfY(end) - topHalfY;
        // Heights are compared scaled by wheelbase to avoid division: protrusion = wheelbase ×
        // (height above the chord) in half blocks. For example, wheelbase 4, clearance 1, axles
        // both at 0 and a middle station at 2 give 8 > 4, so the window is rejected.
        long allowed = (long) policy.envelope().groundClearanceHalfBlocks() * wheelbase;
        // The overhang stations are measured against the chord line extended past the axles.
        for (int index = first; index <= last; index++) {
            if (counters != null) counters.workUnits++;
            long protrusion = (corridor.topHalfY(index) - topHalfY) * wheelbase
                    - slope * (index - start);
            if (protrusion > allowed) {
                return chordRejected(corridor, policy, start, ChordFailureReason.UNDERBODY_PROTRUSION, index, protrusion, allowed, counters);
            }
        }
        return true;
    }

    enum ChordFailureReason { ENDPOINT_OVERHANG, TURN_IN_WINDOW, UNDERBODY_PROTRUSION }

    /**
     * first and last hold the axle ordinals. rear and front hold the required overhang ordinals,
     * which may fall outside the corridor. stations is a copied sample of at most seven stations.
     */
    record ChordFailure(ChordFailureReason reason, int first, int last, int rear,
            int front, int offendingOrdinal, long protrusion, long clearance,
            int availableStations, List<VehicleCorridorStation> stations) {
        ChordFailure {
            Objects.requireNonNull(reason, "reason");
            stations = List.copyOf(stations);
            if (stations.size() > 7) throw new IllegalArgumentException("diagnostic station bound");
        }

        /**
         * Builds a compact diagnostic. Each station is written as ordinal:x,z,topHalfY plus the
         * first letters of its body and span kind names. Stations are added only while the text,
         * with a suffix, stays within 351 characters.
         */
        String detail() {
            StringBuilder result = new StringBuilder().append("chord[reason=").append(reason)
                    .append(";first=").append(first).append(";last=").append(last)
                    .append(";rear=").append(rear).append(";front=").append(front)
                    .append(";bad=").append(offendingOrdinal);
            if (reason == ChordFailureReason.UNDERBODY_PROTRUSION) {
                result.append(";protrusion=").append(protrusion).append(";limit=")
                        .append(clearance);
            }
            result.append(";stations=");
            int emitted = 0;
            for (VehicleCorridorStation station : stations) {
                String value = (emitted == 0 ? "" : "|") + station.ordinal() + ":" + station.x()
                        + "," + station.z() + "," + station.topHalfY() + ","
                        + station.surfaceBody().name().charAt(0) + ","
                        + station.incomingSpanKind().name().charAt(0);
                String suffix = ";shown=" + (emitted + 1) + "/" + availableStations + "]";
                // The length check uses the suffix for emitted + 1, which is never shorter than
                // the final suffix, so the finished string stays within 351 characters whenever
                // the accepted stations fit.
                if (result.length() + value.length() + suffix.length() > 351) break;
                result.append(value);
                emitted++;
            }
            return result.append(";shown=").append(emitted).append('/').append(availableStations).append(']')
                    .toString();
        }
    }

    /**
     * Result of replaying the chord check alone: the verdict, the first recorded failure, and the
     * work it consumed.
     */
    record ChordReplay(boolean accepted, Optional<ChordFailure> failure, long workUnits) {}

    /**
     * Minimal station access used by the chord check, so it can run over any station source and
     * not just a PreparedVehicleCorridor.
     */
    interface LongitudinalStations {
        int stationCount(); int x(int ordinal); int z(int ordinal); int topHalfY(int ordinal);
        VehicleCorridorStation diagnosticStation(int ordinal);
    }

    static ChordReplay replayDenseRamp(PreparedVehicleCorridor corridor, VehicleGeometryPolicy policy,
            boolean[] halfStepRamp) {
        return replayDenseRamp(new CorridorStations(corridor), policy, halfStepRamp);
    }

    static ChordReplay replayDenseRamp(LongitudinalStations corridor, VehicleGeometryPolicy policy,
            boolean[] halfStepRamp) {
        // Fresh counters with zero claims, so the replayed work units count only the chord check.
        Counters counters = new Counters(corridor.stationCount(), 0);
        boolean accepted = denseRampChordSafe(corridor, policy, halfStepRamp, counters);
        return new ChordReplay(accepted, Optional.ofNullable(counters.chordFailure), counters.workUnits);
    }

    /**
     * Adapter that reads station fields from a PreparedVehicleCorridor by list position.
     */
    private record CorridorStations(PreparedVehicleCorridor source) implements LongitudinalStations {
        @Override public int stationCount() { return source.stationCount(); }
        @Override public int x(int ordinal) { return source.stations().get(ordinal).x(); }
        @Override public int z(int ordinal) { return source.stations().get(ordinal).z(); }
        @Override public int topHalfY(int ordinal) { return source.stations().get(ordinal).topHalfY(); }
        @Override public VehicleCorridorStation diagnosticStation(int ordinal) { return source.stations().get(ordinal); }
    }

    /**
     * Always returns false, so callers can return its result directly. Only the first failure per
     * Counters is kept, and nothing is kept when counters is null.
     */
    private static boolean chordRejected(LongitudinalStations corridor, VehicleGeometryPolicy policy, int start,
            ChordFailureReason reason, int offendingOrdinal, long protrusionHalfBlocks,
            long allowedHalfBlocks, Counters counters) {
        if (counters != null && counters.chordFailure == null) {
            int end = start + policy.envelope().wheelbaseBlocks();
            int requiredFirst = start - policy.envelope().rearOverhangBlocks();
            int requiredLast = end + policy.envelope().frontOverhangBlocks();
            // The required range is clamped to the corridor. For example, start 2, wheelbase 3,
            // rear 1 and front 2 in a corridor of 6 stations give required 1..7, available
            // stations 1..5, and a count of 5.
            int firstAvailable = Math.max(0, requiredFirst);
            int lastExclusive = Math.min(corridor.stationCount(), requiredLast + 1);
            int available = Math.max(0, lastExclusive - firstAvailable);
            List<VehicleCorridorStation> diagnostics = new ArrayList<>(Math.min(7, available));
            for (int index = firstAvailable; index < lastExclusive && diagnostics.size() < 7; index++) {
                diagnostics.add(corridor.diagnosticStation(index));
            }
            counters.chordFailure = new ChordFailure(reason, start, end, requiredFirst, requiredLast,
                    offendingOrdinal, protrusionHalfBlocks, allowedHalfBlocks, available, diagnostics);
        }
        return false;
    }

    /**
     * Work for both walks: stations + claims + 2 × (stations − 1) transition units + stations ×
     * required slots. For example, 10 stations, 30 claims and 3 slots give 10 + 30 + 18 + 30 = 88;
     * overflow saturates to Long.MAX_VALUE, which always exceeds the budget.
     */
    private static long requiredWork(PreparedVehicleCorridor corridor, VehicleGeometryPolicy policy) {
        try {
            long stations = corridor.stationCount();
            long claims = corridor.claimCount();
            long transitions = Math.multiplyExact(Math.max(0L, corridor.stationCount() - 1L), 2L);
            long slots = Math.multiplyExact((long) corridor.stationCount(), policy.claimsRequiredPerStation());
            return Math.addExact(Math.addExact(stations, claims), Math.addExact(transitions, slots));
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    private static long chordWorkBound(PreparedVehicleCorridor corridor, VehicleGeometryPolicy policy) {
        return chordWorkBound(corridor.stationCount(), policy);
    }

    /**
     * Upper bound on chord work: stations − 1 prefix units, plus, for each of the stations −
     * wheelbase window starts, 1 window unit and up to 2 × span + 1 units inside
     * wheelbaseChordSafe. For example, 10 stations with wheelbase 3 and overhangs 1 and 1 give 9 +
     * 7 × 12 = 93.
     */
    static long chordWorkBound(int stations, VehicleGeometryPolicy policy) {
        try {
            return Math.addExact(
                    stations - 1L,
                    Math.multiplyExact(
                            Math.max(0L, (long) stations - policy.envelope().wheelbaseBlocks()),
                            Math.addExact(2L, Math.multiplyExact(2L,
                                    (long) Math.addExact(policy.envelope().wheelbaseBlocks(),
                                            Math.addExact(policy.envelope().frontOverhangBlocks(),
                                                    policy.envelope().rearOverhangBlocks()))))));
        } catch (ArithmeticException exception) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * Every rejection carries no proof and a receipt of the counters at the point of failure.
     */
    private static VehicleDriveabilityResult rejected(VehicleDriveabilityFailure failure, String detail, Counters c) {
        return new VehicleDriveabilityResult(Optional.empty(), failure, detail, c.receipt());
    }

    private record ClaimKey(VehicleClaimRole role, int lateralOffset, int verticalLayer) {}
    /**
     * Mutable tallies owned by a single verification call; its receipt is snapshotted both on
     * success and on each rejection.
     */
    private static final class Counters {
        private final int stationsSubmitted; private final int claimsSubmitted;
        private int stationsExamined; private int claimsExamined; private int transitionsExamined;
        private int expectedSlotsExamined; private int halfStepsExamined; private long workUnits;
        private ChordFailure chordFailure;
        private Counters(int stations, int claims) { this.stationsSubmitted = stations; this.claimsSubmitted = claims; }
        private VehicleDriveabilityReceipt receipt() {
            return new VehicleDriveabilityReceipt(stationsSubmitted, stationsExamined, claimsSubmitted,
                    claimsExamined, transitionsExamined, expectedSlotsExamined, halfStepsExamined, workUnits);
        }
    }
}
