/*
 * Bounds the work of a Core physical-sign merge with ten positive ceilings, each checked against a
 * fixed hard maximum when the record is built. rootSha256 hashes the version and every ceiling, so
 * a receipt can bind to the exact limits used. defaults() returns the hard maxima themselves.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Versioned work ceilings for deterministic Core route-column reservations.
 *
 * <p>The successful-reservation limits are below their occurrence limits by default.</p>
 */
public record CorePhysicalSignMergeLimits(
        int maxPlans,
        int maxAuthorizations,
        int maxTargets,
        int maxStructureClaims,
        int maxProbeCells,
        int maxReservationOccurrences,
        int maxReservations,
        int maxReservationChunks,
        int maxReservationsPerChunk,
        long maxWorkUnits) {

    /**
     * Hashed first in rootSha256, so changing it changes the root of every limits instance.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_PLANS = 4_096;
    public static final int HARD_MAX_AUTHORIZATIONS = 4_096;
    public static final int HARD_MAX_TARGETS = 16_384;
    public static final int HARD_MAX_STRUCTURE_CLAIMS = 1_048_576;
    public static final int HARD_MAX_PROBE_CELLS = 2_097_152;
    /**
     * 3 × 2,097,152 = 6,291,456, which still fits in an int.
     */
    public static final int HARD_MAX_RESERVATION_OCCURRENCES = HARD_MAX_PROBE_CELLS * 3;
    public static final int HARD_MAX_RESERVATIONS = HARD_MAX_PROBE_CELLS;
    public static final int HARD_MAX_RESERVATION_CHUNKS = 262_144;
    public static final int HARD_MAX_RESERVATIONS_PER_CHUNK = 1_048_576;
    /**
     * The cast on the first term makes the whole sum long: 4,096 + 4,096 + 1,048,576 + 6,291,456 =
     * 7,348,224. Targets and probe cells are left out, matching the receipt's work-unit sum of
     * examined plans, authorizations, structure claims and reservation occurrences.
     */
    public static final long HARD_MAX_WORK_UNITS = (long) HARD_MAX_PLANS
            + HARD_MAX_AUTHORIZATIONS
            + HARD_MAX_STRUCTURE_CLAIMS
            + HARD_MAX_RESERVATION_OCCURRENCES;

    public CorePhysicalSignMergeLimits {
        require(maxPlans, HARD_MAX_PLANS, "maxPlans");
        require(maxAuthorizations, HARD_MAX_AUTHORIZATIONS, "maxAuthorizations");
        require(maxTargets, HARD_MAX_TARGETS, "maxTargets");
        require(maxStructureClaims, HARD_MAX_STRUCTURE_CLAIMS, "maxStructureClaims");
        require(maxProbeCells, HARD_MAX_PROBE_CELLS, "maxProbeCells");
        require(maxReservationOccurrences, HARD_MAX_RESERVATION_OCCURRENCES,
                "maxReservationOccurrences");
        require(maxReservations, HARD_MAX_RESERVATIONS, "maxReservations");
        require(maxReservationChunks, HARD_MAX_RESERVATION_CHUNKS, "maxReservationChunks");
        require(maxReservationsPerChunk, HARD_MAX_RESERVATIONS_PER_CHUNK,
                "maxReservationsPerChunk");
        // Checked separately because it is a long; zero is rejected, as it is for the int
        // ceilings.
        if (maxWorkUnits <= 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    public static CorePhysicalSignMergeLimits defaults() {
        return new CorePhysicalSignMergeLimits(
                HARD_MAX_PLANS,
                HARD_MAX_AUTHORIZATIONS,
                HARD_MAX_TARGETS,
                HARD_MAX_STRUCTURE_CLAIMS,
                HARD_MAX_PROBE_CELLS,
                HARD_MAX_RESERVATION_OCCURRENCES,
                HARD_MAX_RESERVATIONS,
                HARD_MAX_RESERVATION_CHUNKS,
                HARD_MAX_RESERVATIONS_PER_CHUNK,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * The puts run in a fixed order, so reordering them or changing the label changes the root for
     * identical limits; the version is put as a long.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:core-physical-sign-merge-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxPlans)
                .put(maxAuthorizations)
                .put(maxTargets)
                .put(maxStructureClaims)
                .put(maxProbeCells)
                .put(maxReservationOccurrences)
                .put(maxReservations)
                .put(maxReservationChunks)
                .put(maxReservationsPerChunk)
                .put(maxWorkUnits)
                .finish();
    }

    /**
     * Accepts 1 through hardMaximum inclusive; for maxPlans, both 0 and 4,097 throw.
     */
    private static void require(int value, int hardMaximum, String name) {
        if (value <= 0 || value > hardMaximum) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
