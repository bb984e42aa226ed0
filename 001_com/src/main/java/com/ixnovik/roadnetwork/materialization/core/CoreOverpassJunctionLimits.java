/*
 * Holds sixteen resource ceilings for OVERPASS compilation, and the compact constructor checks
 * each one against its fixed HARD_MAX_ constant, so no instance can exceed those bounds.
 * defaults() builds the widest budget allowed by passing every hard maximum. rootSha256() hashes
 * the budget version and then every field, in declaration order, into a domain-tagged canonical
 * digest, and the plan constructor compares that digest with the receipt's limits root. The hard
 * work-unit ceiling is derived from the other hard maxima using overflow-checked addition.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Explicit OVERPASS compiler bounds; values are resource ceilings. */
public record CoreOverpassJunctionLimits(
        int maxPlans,
        int maxJunctions,
        int maxWrites,
        int maxSourceChunks,
        int maxAffectedCoreChunks,
        int maxAffectedCoreClaims,
        int maxCoreClaimsPerChunk,
        int maxAffectedReservations,
        int maxReservationsPerChunk,
        int maxAffectedPhysicalChunks,
        int maxAffectedPhysicalClaims,
        int maxPhysicalClaimsPerChunk,
        int maxOutputChunks,
        int maxOutputCells,
        int maxCellsPerChunk,
        long maxWorkUnits) {
    /**
     * Hashed first by rootSha256(), so changing it changes the root of every limits instance even
     * when all the fields are equal.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_PLANS = 4_096;
    public static final int HARD_MAX_JUNCTIONS = 16_384;
    public static final int HARD_MAX_WRITES = 1_048_576;
    public static final int HARD_MAX_SOURCE_CHUNKS = 262_144;
    public static final int HARD_MAX_AFFECTED_CORE_CHUNKS = 262_144;
    public static final int HARD_MAX_AFFECTED_CORE_CLAIMS = 32_000_000;
    public static final int HARD_MAX_CORE_CLAIMS_PER_CHUNK = 262_144;
    public static final int HARD_MAX_AFFECTED_RESERVATIONS = 2_097_152;
    public static final int HARD_MAX_RESERVATIONS_PER_CHUNK = 1_048_576;
    public static final int HARD_MAX_AFFECTED_PHYSICAL_CHUNKS = 262_144;
    public static final int HARD_MAX_AFFECTED_PHYSICAL_CLAIMS = 32_000_000;
    public static final int HARD_MAX_PHYSICAL_CLAIMS_PER_CHUNK = 262_144;
    public static final int HARD_MAX_OUTPUT_CHUNKS = 262_144;
    public static final int HARD_MAX_OUTPUT_CELLS = 1_048_576;
    public static final int HARD_MAX_CELLS_PER_CHUNK = 262_144;
    /**
     * Derived rather than written out, through the overflow-checked sum in hardMaximumWork().
     */
    public static final long HARD_MAX_WORK_UNITS = hardMaximumWork();

    /**
     * Zero passes for every field, so a budget can forbid a kind of output entirely. A negative or
     * above-ceiling value in any one field rejects the whole record with a single error code, and
     * that code does not say which field failed.
     */
    public CoreOverpassJunctionLimits {
        if (!within(maxPlans, HARD_MAX_PLANS)
                || !within(maxJunctions, HARD_MAX_JUNCTIONS)
                || !within(maxWrites, HARD_MAX_WRITES)
                || !within(maxSourceChunks, HARD_MAX_SOURCE_CHUNKS)
                || !within(maxAffectedCoreChunks, HARD_MAX_AFFECTED_CORE_CHUNKS)
                || !within(maxAffectedCoreClaims, HARD_MAX_AFFECTED_CORE_CLAIMS)
                || !within(maxCoreClaimsPerChunk, HARD_MAX_CORE_CLAIMS_PER_CHUNK)
                || !within(maxAffectedReservations, HARD_MAX_AFFECTED_RESERVATIONS)
                || !within(maxReservationsPerChunk, HARD_MAX_RESERVATIONS_PER_CHUNK)
                || !within(maxAffectedPhysicalChunks, HARD_MAX_AFFECTED_PHYSICAL_CHUNKS)
                || !within(maxAffectedPhysicalClaims, HARD_MAX_AFFECTED_PHYSICAL_CLAIMS)
                || !within(maxPhysicalClaimsPerChunk, HARD_MAX_PHYSICAL_CLAIMS_PER_CHUNK)
                || !within(maxOutputChunks, HARD_MAX_OUTPUT_CHUNKS)
                || !within(maxOutputCells, HARD_MAX_OUTPUT_CELLS)
                || !within(maxCellsPerChunk, HARD_MAX_CELLS_PER_CHUNK)
                || maxWorkUnits < 0 || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("CORE_OVERPASS_LIMIT_OUT_OF_RANGE");
        }
    }

    /**
     * Every field is set to its hard maximum, so this is the loosest budget the constructor
     * accepts.
     */
    public static CoreOverpassJunctionLimits defaults() {
        return new CoreOverpassJunctionLimits(
                HARD_MAX_PLANS, HARD_MAX_JUNCTIONS, HARD_MAX_WRITES,
                HARD_MAX_SOURCE_CHUNKS, HARD_MAX_AFFECTED_CORE_CHUNKS,
                HARD_MAX_AFFECTED_CORE_CLAIMS, HARD_MAX_CORE_CLAIMS_PER_CHUNK,
                HARD_MAX_AFFECTED_RESERVATIONS, HARD_MAX_RESERVATIONS_PER_CHUNK,
                HARD_MAX_AFFECTED_PHYSICAL_CHUNKS,
                HARD_MAX_AFFECTED_PHYSICAL_CLAIMS,
                HARD_MAX_PHYSICAL_CLAIMS_PER_CHUNK, HARD_MAX_OUTPUT_CHUNKS,
                HARD_MAX_OUTPUT_CELLS, HARD_MAX_CELLS_PER_CHUNK,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * The order of the puts fixes the digest layout. Reordering them or adding a field changes
     * every limits root, and a plan whose receipt carries the old root is then rejected by the
     * plan constructor.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:core-overpass-junction-limits:v1")
                .put((long) BUDGET_VERSION).put(maxPlans).put(maxJunctions)
                .put(maxWrites).put(maxSourceChunks)
                .put(maxAffectedCoreChunks).put(maxAffectedCoreClaims)
                .put(maxCoreClaimsPerChunk).put(maxAffectedReservations)
                .put(maxReservationsPerChunk).put(maxAffectedPhysicalChunks)
                .put(maxAffectedPhysicalClaims).put(maxPhysicalClaimsPerChunk)
                .put(maxOutputChunks).put(maxOutputCells)
                .put(maxCellsPerChunk).put(maxWorkUnits).finish();
    }

    /**
     * Adds the plan and junction counts, three units per write, two per source chunk, and one each
     * per affected core chunk, core claim, reservation, physical chunk and physical claim. With
     * the current constants the total is 70,311,936. Math.addExact turns any overflow into an
     * ArithmeticException instead of a wrapped ceiling.
     */
    private static long hardMaximumWork() {
        return Math.addExact(Math.addExact(Math.addExact(Math.addExact(
                Math.addExact(Math.addExact(Math.addExact(Math.addExact(
                        HARD_MAX_PLANS, HARD_MAX_JUNCTIONS),
                        3L * HARD_MAX_WRITES),
                        2L * HARD_MAX_SOURCE_CHUNKS),
                        (long) HARD_MAX_AFFECTED_CORE_CHUNKS),
                        (long) HARD_MAX_AFFECTED_CORE_CLAIMS),
                        (long) HARD_MAX_AFFECTED_RESERVATIONS),
                        (long) HARD_MAX_AFFECTED_PHYSICAL_CHUNKS),
                        (long) HARD_MAX_AFFECTED_PHYSICAL_CLAIMS);
    }

    /**
     * Both ends are inclusive, so 0 and max pass while -1 and max + 1 fail.
     */
    private static boolean within(int value, int max) {
        return value >= 0 && value <= max;
    }
}
