/*
 * Checks a candidate route's vertical profile for breakover and reports NOT_REJECTED, REJECTED or
 * UNPROVEN without ever issuing proof or authority. check first refuses inputs that exceed the
 * station and work budgets. It then confirms the segments form one contiguous cardinal chain,
 * samples one station per block into a SampledRoute and checks every adjacent height step. Height
 * changes are fed in station order to a dense-ramp selection, and the chord replay runs only when
 * some station is marked as ramp; a replay failure becomes a REJECTED result that may carry an
 * UnderbodyWitness. A mutable Counts gathers work throughout and is frozen into the Receipt of
 * every Result, including early exits.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.materialization.RouteSurfaceHeightInterpolation;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * First-stage verifier for the longitudinal vertical model.
 *
 * <p>This class stops after the breakover verdict. It never combines the
 * verdict with terrain, physical or turn checks, and it grants no
 * materialization authority.</p>
 */
public final class VehicleLongitudinalPreflight {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private VehicleLongitudinalPreflight() {
    }

    /**
     * NOT_REJECTED is reached only when every step check passes and either no ramp station exists
     * or the chord replay accepts.
     */
    public enum Outcome {
        /** No vertical predicate rejects this deterministic station sequence. */
        NOT_REJECTED,

        /** A vertical predicate rejects the sequence. */
        REJECTED,

        /** Bounded work or invalid input prevents acceptance. */
        UNPROVEN
    }

    /**
     * Copy of the counters taken when a Result is built, so an early exit shows how far work got.
     * workUnits already includes chordWorkUnits, and chordWorkUnits stays zero when no ramp
     * station was found.
     */
    public record Receipt(
            int segmentsSubmitted,
            int segmentsExamined,
            int stationsPlanned,
            int stationsProduced,
            int transitionsExamined,
            int heightTransitions,
            long chordWorkUnits,
            long workUnits
    ) {
    }

    /** Self-contained explanation of an underbody protrusion rejection. */
    public static final class UnderbodyWitness {
        private final String candidateId;
        private final String policyRoot;
        private final int firstOrdinal;
        private final int lastOrdinal;
        private final int rearOrdinal;
        private final int frontOrdinal;
        private final int badOrdinal;
        /**
         * Block coordinates of the offending station, read from the sampled arrays.
         */
        private final int badX;
        private final int badZ;
        /**
         * Each is -1, 0 or 1: the sign of the coordinate change from the rear station to the next
         * one, which gives the travel direction at the rear.
         */
        private final int stepX;
        private final int stepZ;
        private final int firstTopHalfY;
        private final int lastTopHalfY;
        private final int rearTopHalfY;
        private final int frontTopHalfY;
        private final int badTopHalfY;
        /**
         * protrusion and limit are copied from the failure's protrusion and clearance values.
         */
        private final long protrusion;
        private final long limit;

        /**
         * Copies everything it reports at construction, so the witness does not depend on the
         * station arrays afterwards. Every index it reads has already been bounded by
         * underbodyWitness.
         */
        private UnderbodyWitness(
                EngineeringCandidate candidate,
                VehicleGeometryPolicy policy,
                VehicleDriveabilityVerifier.ChordFailure failure,
                SampledRoute stations
        ) {
            candidateId = candidate.id();
            policyRoot = policy.rootSha256();
            firstOrdinal = failure.first();
            lastOrdinal = failure.last();
            rearOrdinal = failure.rear();
            frontOrdinal = failure.front();
            badOrdinal = failure.offendingOrdinal();
            badX = stations.x[badOrdinal];
            badZ = stations.z[badOrdinal];
            // rearOrdinal + 1 stays in range because the caller requires rear <= first < last <=
            // front < stationCount.
            stepX = Integer.compare(stations.x[rearOrdinal + 1], stations.x[rearOrdinal]);
            stepZ = Integer.compare(stations.z[rearOrdinal + 1], stations.z[rearOrdinal]);
            firstTopHalfY = stations.top[firstOrdinal];
            lastTopHalfY = stations.top[lastOrdinal];
            rearTopHalfY = stations.top[rearOrdinal];
            frontTopHalfY = stations.top[frontOrdinal];
            badTopHalfY = stations.top[badOrdinal];
            protrusion = failure.protrusion();
            limit = failure.clearance();
        }

        public String candidateId() { return candidateId; }
        public String policyRootSha256() { return policyRoot; }
        public int firstOrdinal() { return firstOrdinal; }
        public int lastOrdinal() { return lastOrdinal; }
        public int rearOrdinal() { return rearOrdinal; }
        public int frontOrdinal() { return frontOrdinal; }
        public int badOrdinal() { return badOrdinal; }
        public int badX() { return badX; }
        public int badZ() { return badZ; }
        public int stepX() { return stepX; }
        public int stepZ() { return stepZ; }
        public int firstTopHalfY() { return firstTopHalfY; }
        public int lastTopHalfY() { return lastTopHalfY; }
        public int rearTopHalfY() { return rearTopHalfY; }
        public int frontTopHalfY() { return frontTopHalfY; }
        public int badTopHalfY() { return badTopHalfY; }
        public long protrusion() { return protrusion; }
        public long limit() { return limit; }
    }

    /**
     * Partial admission result. No vehicle proof and no materialization
     * authority are issued even when the longitudinal verdict is
     * {@code NOT_REJECTED}.
     */
    public static final class Result {
        private final Outcome outcome;
        private final VehicleDriveabilityFailure failure;
        private final String candidateId;
        private final String policyRoot;
        private final String detail;
        private final Receipt receipt;
        private final UnderbodyWitness underbodyWitness;

        private Result(Outcome outcome, VehicleDriveabilityFailure failure,
                       String detail, EngineeringCandidate candidate,
                       VehicleGeometryPolicy policy, Counts counts) {
            this(outcome, failure, detail, candidate, policy, counts, null);
        }

        private Result(Outcome outcome, VehicleDriveabilityFailure failure,
                       String detail, EngineeringCandidate candidate,
                       VehicleGeometryPolicy policy, Counts counts,
                       UnderbodyWitness underbodyWitness) {
            this.outcome = outcome;
            this.failure = failure;
            this.detail = detail;
            candidateId = candidate.id();
            policyRoot = policy.rootSha256();
            // freeze copies the counters at this moment, so later changes to Counts do not alter
            // this receipt.
            receipt = counts.freeze();
            this.underbodyWitness = underbodyWitness;
        }

        public Outcome outcome() { return outcome; }
        public VehicleDriveabilityFailure failure() { return failure; }
        public String detail() { return detail; }
        public Receipt receipt() { return receipt; }
        public String candidateId() { return candidateId; }
        public String policyRootSha256() { return policyRoot; }
        /**
         * Present only for REJECTED results, and even then only when the failure passes the shape
         * checks in underbodyWitness.
         */
        public Optional<UnderbodyWitness> underbodyWitness() { return Optional.ofNullable(underbodyWitness); }
        /**
         * Both flags are constant false for every outcome: this stage issues no proof and no
         * authority.
         */
        public boolean materializationAuthorized() { return false; }
        public boolean vehicleProofIssued() { return false; }
    }

    public static Result check(EngineeringCandidate candidate,
                               VehicleGeometryPolicy policy,
                               VehicleDriveabilityLimits limits) {
        Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(limits, "limits");
        // Counts is created before any check so that every early return still carries a receipt.
        Counts counts = new Counts(candidate.segments().size());
        // There is one station per block plus the start, so the length must be strictly below
        // maxStations. With maxStations 100, a length of 99 gives 100 stations and passes, while a
        // length of 100 is refused before any array is allocated.
        if (candidate.lengthBlocks() >= limits.maxStations()) {
            return result(Outcome.UNPROVEN,
                    VehicleDriveabilityFailure.STATION_BUDGET_EXCEEDED,
                    "longitudinal station budget before allocation",
                    candidate, policy, counts);
        }
        int stationCount = Math.toIntExact(candidate.lengthBlocks() + 1L);
        counts.stationsPlanned = stationCount;
        // Pre-charges the three fixed loops: one unit per segment, one per sampled station and one
        // per adjacent transition. For example, 3 segments and 11 stations need 3 + 11 + 10 = 24
        // units. The chord replay is budgeted separately later.
        if ((long) counts.segmentsSubmitted + stationCount
                + (long) stationCount - 1L > limits.maxWorkUnits()) {
            return result(Outcome.UNPROVEN,
                    VehicleDriveabilityFailure.WORK_BUDGET_EXCEEDED,
                    "longitudinal expansion budget before allocation",
                    candidate, policy, counts);
        }

        // An ArithmeticException from any exact operation in this block becomes UNPROVEN, and its
        // receipt holds the counts reached so far.
        try {
            RouteSegment previous = null;
            // The first segment fixes the route ID and dimension that every later segment must
            // match.
            String routeId = candidate.segments().getFirst().routeId();
            String dimension = candidate.segments().getFirst().start().dimension();
            long inputLength = 0L;
            for (RouteSegment segment : candidate.segments()) {
                counts.segmentsExamined++;
                counts.workUnits++;
                long deltaX = (long) segment.end().x() - segment.start().x();
                long deltaZ = (long) segment.end().z() - segment.start().z();
                long horizontal = Math.addExact(Math.abs(deltaX), Math.abs(deltaZ));
                long deltaY = (long) segment.end().y() - segment.start().y();
                // Rejects a segment unless it moves along exactly one axis, its declared length
                // equals its horizontal run, and its rise is at most its run. Its ordinal must
                // equal its position from 0, it must stay in the same route and dimension, and it
                // must start where the previous segment ended. The first test is true when both
                // deltas are zero or both are non-zero. Example: start (0,64,0) to end (5,66,0)
                // with length 5 passes, but an end of (5,70,0) fails because a rise of 6 exceeds
                // the run of 5.
                if ((deltaX == 0L) == (deltaZ == 0L)
                        || horizontal != segment.lengthBlocks()
                        || Math.abs(deltaY) > horizontal
                        || segment.ordinal() != counts.segmentsExamined - 1
                        || !routeId.equals(segment.routeId())
                        || !dimension.equals(segment.start().dimension())
                        || !dimension.equals(segment.end().dimension())
                        || previous != null && !previous.end().equals(segment.start())) {
                    return result(Outcome.UNPROVEN,
                            VehicleDriveabilityFailure.STATION_SEQUENCE_INVALID,
                            "longitudinal input geometry is not the final cardinal sequence",
                            candidate, policy, counts);
                }
                // The summed runs must equal the candidate's length, so that the sampling loop
                // fills exactly stationCount slots.
                inputLength = Math.addExact(inputLength, horizontal);
                previous = segment;
            }
            if (inputLength != candidate.lengthBlocks()) {
                return result(Outcome.UNPROVEN,
                        VehicleDriveabilityFailure.STATION_SEQUENCE_INVALID,
                        "longitudinal length mismatch", candidate, policy, counts);
            }

            SampledRoute stations = new SampledRoute(stationCount);
            int ordinal = 0;
            for (RouteSegment segment : candidate.segments()) {
                int length = Math.toIntExact(segment.lengthBlocks());
                // Segment ends are turned into surface tops with fullBlockTop. The magnitude and
                // the sign of their difference are then passed separately to centeredTop for each
                // station.
                long startTop = RouteSurfaceHeightInterpolation.fullBlockTop(segment.start().y());
                long endTop = RouteSurfaceHeightInterpolation.fullBlockTop(segment.end().y());
                long delta = Math.subtractExact(endTop, startTop);
                int increasing = Long.signum(delta);
                // Each is -1, 0 or 1, and the segment check above leaves exactly one of them
                // non-zero.
                int unitX = Integer.compare(segment.end().x(), segment.start().x());
                int unitZ = Integer.compare(segment.end().z(), segment.start().z());
                // Only the first segment emits its index 0. Later segments start at 1 because
                // their start equals the previous end, which was already emitted. Segments of
                // lengths 3 and 2 give 4 + 2 = 6 stations, which is the total length 5 plus one.
                for (int index = ordinal == 0 ? 0 : 1; index <= length; index++) {
                    counts.workUnits++;
                    // Adding in long and then applying toIntExact turns a coordinate beyond int
                    // range into UNPROVEN instead of a wrapped value.
                    int sampleX = Math.toIntExact(
                            segment.start().x() + (long) unitX * index);
                    int sampleZ = Math.toIntExact(
                            segment.start().z() + (long) unitZ * index);
                    stations.x[ordinal] = sampleX;
                    stations.z[ordinal] = sampleZ;
                    stations.top[ordinal] = RouteSurfaceHeightInterpolation.centeredTop(
                            startTop, Math.abs(delta), increasing, index, length);
                    ordinal++;
                    counts.stationsProduced++;
                }
            }

            // Check every adjacent step and feed each height change to the
            // dense-ramp selection.
            boolean[] isRamp = new boolean[stationCount];
            VehicleDenseRampSelection ramps = new VehicleDenseRampSelection(policy);
            boolean sawRamp = false;
            // Station 0 has no predecessor, so stationCount - 1 transitions are examined, matching
            // the pre-charged budget.
            for (int station = 1; station < stationCount; station++) {
                counts.transitionsExamined++;
                counts.workUnits++;
                long stepDelta = (long) stations.top[station] - stations.top[station - 1];
                // A step larger than the policy allows makes the input UNPROVEN rather than
                // REJECTED, and it stops before any further ramp selection.
                if (Math.abs(stepDelta) > policy.maximumAdjacentHalfStep()) {
                    return result(Outcome.UNPROVEN,
                            VehicleDriveabilityFailure.HALF_STEP_LIMIT_EXCEEDED,
                            "longitudinal input exceeds the policy adjacent step",
                            candidate, policy, counts);
                }
                // Only height changes are counted and observed, in increasing station order. A
                // station is marked as ramp when observe returns non-zero, and flat steps leave it
                // unmarked.
                if (stepDelta != 0L) {
                    counts.heightTransitions++;
                    isRamp[station] = ramps.observe(station) != 0;
                    sawRamp |= isRamp[station];
                }
            }
            // With no ramp station, the chord replay is skipped entirely.
            if (sawRamp) {
                // The bound from chordWorkBound must fit within what remains of maxWorkUnits after
                // the three fixed loops; otherwise the replay is never started.
                if (VehicleDriveabilityVerifier.chordWorkBound(stationCount, policy)
                        > limits.maxWorkUnits() - counts.workUnits) {
                    return result(Outcome.UNPROVEN,
                            VehicleDriveabilityFailure.WORK_BUDGET_EXCEEDED,
                            "longitudinal chord budget before traversal",
                            candidate, policy, counts);
                }
                var replay = VehicleDriveabilityVerifier.replayDenseRamp(
                        stations, policy, isRamp);
                // Replay work is recorded on its own and also added to the total.
                counts.chordWorkUnits = replay.workUnits();
                counts.workUnits += replay.workUnits();
                if (!replay.accepted()) {
                    // A rejection that carries no failure record cannot be explained, so it is
                    // reported as UNPROVEN rather than REJECTED.
                    if (replay.failure().isEmpty()) {
                        return result(Outcome.UNPROVEN,
                                VehicleDriveabilityFailure.STATION_SEQUENCE_INVALID,
                                "longitudinal chord has no exact failure witness",
                                candidate, policy, counts);
                    }
                    VehicleDriveabilityVerifier.ChordFailure failure =
                            replay.failure().orElseThrow();
                    // REJECTED always carries BREAKOVER_LIMIT_EXCEEDED and the chord failure's own
                    // detail, and its witness may still be null.
                    return new Result(Outcome.REJECTED,
                            VehicleDriveabilityFailure.BREAKOVER_LIMIT_EXCEEDED,
                            failure.detail(), candidate, policy, counts,
                            underbodyWitness(candidate, policy, failure, stations));
                }
            }

            return result(Outcome.NOT_REJECTED,
                    VehicleDriveabilityFailure.NONE,
                    "no longitudinal rejection; source, terrain, physical and turn proofs remain required",
                    candidate, policy, counts);
        } catch (ArithmeticException ex) {
            return result(Outcome.UNPROVEN,
                    VehicleDriveabilityFailure.STATION_SEQUENCE_INVALID,
                    "longitudinal coordinate arithmetic overflow",
                    candidate, policy, counts);
        }
    }

    /**
     * Builds a Result without a witness, as used for every outcome except REJECTED.
     */
    private static Result result(Outcome outcome, VehicleDriveabilityFailure failure,
                                 String detail, EngineeringCandidate candidate,
                                 VehicleGeometryPolicy policy, Counts counts) {
        return new Result(outcome, failure, detail, candidate, policy, counts);
    }

    /**
     * Returns null unless the failure is an underbody protrusion whose ordinals satisfy 0 <= rear
     * <= first < last <= front < stationCount. The offending ordinal must also lie in [rear,
     * front], and availableStations must equal front - rear + 1. For example, rear 4 and front 10
     * require availableStations 7. These bounds keep every array read in the witness constructor
     * in range.
     */
    private static UnderbodyWitness underbodyWitness(EngineeringCandidate candidate,
                                                     VehicleGeometryPolicy policy,
                                                     VehicleDriveabilityVerifier.ChordFailure failure,
                                                     SampledRoute stations) {
        if (failure.reason() != VehicleDriveabilityVerifier.ChordFailureReason
                .UNDERBODY_PROTRUSION
                || failure.rear() < 0 || failure.front() >= stations.stationCount()
                || failure.rear() > failure.first() || failure.first() >= failure.last()
                || failure.last() > failure.front()
                || failure.offendingOrdinal() < failure.rear()
                || failure.offendingOrdinal() > failure.front()
                || failure.availableStations() != failure.front() - failure.rear() + 1) {
            return null;
        }
        return new UnderbodyWitness(candidate, policy, failure, stations);
    }

    /**
     * Three parallel arrays indexed by station ordinal. check fills them, and the chord replay
     * then reads them through LongitudinalStations.
     */
    private static final class SampledRoute
            implements VehicleDriveabilityVerifier.LongitudinalStations {
        private final int[] x;
        private final int[] z;
        private final int[] top;

        SampledRoute(int stationCount) {
            x = new int[stationCount];
            z = new int[stationCount];
            top = new int[stationCount];
        }

        @Override
        public int stationCount() {
            return top.length;
        }

        @Override
        public int x(int ordinal) {
            return x[ordinal];
        }

        @Override
        public int z(int ordinal) {
            return z[ordinal];
        }

        @Override
        public int topHalfY(int ordinal) {
            return top[ordinal];
        }

        @Override
        public VehicleCorridorStation diagnosticStation(int ordinal) {
            // The surface body follows the parity of the top: an even top gives FULL_BLOCK and an
            // odd top gives BOTTOM_SLAB. The span kind is UNKNOWN and the list is empty, since
            // these arrays hold neither.
            return new VehicleCorridorStation(
                    ordinal,
                    x[ordinal],
                    z[ordinal],
                    top[ordinal],
                    (top[ordinal] & 1) == 0
                            ? VehicleSurfaceBody.FULL_BLOCK
                            : VehicleSurfaceBody.BOTTOM_SLAB,
                    VehicleSpanKind.UNKNOWN,
                    List.of());
        }
    }

    /**
     * Mutable counters updated in place by check. Only segmentsSubmitted is fixed at creation.
     */
    private static final class Counts {
        private final int segmentsSubmitted;
        private int segmentsExamined;
        private int stationsPlanned;
        private int stationsProduced;
        private int transitionsExamined;
        private int heightTransitions;
        private long chordWorkUnits;
        private long workUnits;

        Counts(int segmentsSubmitted) {
            this.segmentsSubmitted = segmentsSubmitted;
        }

        Receipt freeze() {
            return new Receipt(segmentsSubmitted, segmentsExamined, stationsPlanned,
                    stationsProduced, transitionsExamined, heightTransitions,
                    chordWorkUnits, workUnits);
        }
    }
}
