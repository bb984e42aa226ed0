/*
 * Holds ten caps for a bridge-support extension run and checks each against a fixed hard ceiling
 * at construction. defaults builds an instance at the ceilings themselves. rootSha256 digests the
 * budget version and every cap into one root.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Absolute hard ceilings for Core bridge-support extension work and memory. */
public record CoreBridgeSupportExtensionLimits(
        int maxBaseChunks,
        int maxBaseClaims,
        int maxExtensionChunks,
        int maxExtensionClaims,
        int maxAffectedBaseClaims,
        int maxReservations,
        int maxFinalClaims,
        int maxOutputChunks,
        int maxClaimsPerChunk,
        long maxWorkUnits) {

    /**
     * BUDGET_VERSION is the first value hashed by rootSha256. Several ceilings alias base values:
     * affected-base and final claims share the base-claim ceiling of 32_000_000, and output chunks
     * share the base-chunk ceiling of 262_144.
     */
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_BASE_CHUNKS = 262_144;
    public static final int HARD_MAX_BASE_CLAIMS = 32_000_000;
    public static final int HARD_MAX_EXTENSION_CHUNKS = 262_144;
    public static final int HARD_MAX_EXTENSION_CLAIMS = 16_777_216;
    public static final int HARD_MAX_AFFECTED_BASE_CLAIMS = HARD_MAX_BASE_CLAIMS;
    public static final int HARD_MAX_RESERVATIONS = 2_097_152;
    public static final int HARD_MAX_FINAL_CLAIMS = HARD_MAX_BASE_CLAIMS;
    public static final int HARD_MAX_OUTPUT_CHUNKS = HARD_MAX_BASE_CHUNKS;
    public static final int HARD_MAX_CLAIMS_PER_CHUNK = 262_144;
    public static final long HARD_MAX_WORK_UNITS = 268_435_456L;

    /**
     * Eight caps may be anything from zero up to their ceiling. Claims per chunk and work units
     * must be at least 1. Any value out of range throws IllegalArgumentException naming the field.
     */
    public CoreBridgeSupportExtensionLimits {
        require(maxBaseChunks, HARD_MAX_BASE_CHUNKS, "maxBaseChunks");
        require(maxBaseClaims, HARD_MAX_BASE_CLAIMS, "maxBaseClaims");
        require(maxExtensionChunks, HARD_MAX_EXTENSION_CHUNKS, "maxExtensionChunks");
        require(maxExtensionClaims, HARD_MAX_EXTENSION_CLAIMS, "maxExtensionClaims");
        require(maxAffectedBaseClaims,
                HARD_MAX_AFFECTED_BASE_CLAIMS,
                "maxAffectedBaseClaims");
        require(maxReservations, HARD_MAX_RESERVATIONS, "maxReservations");
        require(maxFinalClaims, HARD_MAX_FINAL_CLAIMS, "maxFinalClaims");
        require(maxOutputChunks, HARD_MAX_OUTPUT_CHUNKS, "maxOutputChunks");
        requirePositive(maxClaimsPerChunk,
                HARD_MAX_CLAIMS_PER_CHUNK,
                "maxClaimsPerChunk");
        if (maxWorkUnits < 1L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("invalid maxWorkUnits");
        }
    }

    /**
     * Every argument equals its own ceiling, which each check allows, so this call never throws.
     */
    public static CoreBridgeSupportExtensionLimits defaults() {
        return new CoreBridgeSupportExtensionLimits(
                HARD_MAX_BASE_CHUNKS, HARD_MAX_BASE_CLAIMS,
                HARD_MAX_EXTENSION_CHUNKS, HARD_MAX_EXTENSION_CLAIMS,
                HARD_MAX_AFFECTED_BASE_CLAIMS, HARD_MAX_RESERVATIONS,
                HARD_MAX_FINAL_CLAIMS, HARD_MAX_OUTPUT_CHUNKS,
                HARD_MAX_CLAIMS_PER_CHUNK, HARD_MAX_WORK_UNITS);
    }

    public String rootSha256() {
        // BUDGET_VERSION is cast to long to select the long overload of put, the same one
        // maxWorkUnits uses; the int caps go through the int overload.
        return new CanonicalSha256(
                "dtc-road-network:core-bridge-support-extension-limits:v1")
                .put((long) BUDGET_VERSION)
                .put(maxBaseChunks)
                .put(maxBaseClaims)
                .put(maxExtensionChunks)
                .put(maxExtensionClaims)
                .put(maxAffectedBaseClaims)
                .put(maxReservations)
                .put(maxFinalClaims)
                .put(maxOutputChunks)
                .put(maxClaimsPerChunk)
                .put(maxWorkUnits)
                .finish();
    }

    private static void require(int value, int max, String name) {
        if (value < 0 || value > max) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }

    private static void requirePositive(int value, int max, String name) {
        if (value < 1 || value > max) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
