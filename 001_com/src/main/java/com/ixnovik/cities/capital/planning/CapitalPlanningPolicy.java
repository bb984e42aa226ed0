/*
 * Holds the numeric parameters of one capital site search revision and rejects invalid
 * combinations at construction. The compact constructor checks the revision range, the candidate
 * count bound, grid alignment, the horizontal extent, non-overlapping core footprints, the relief
 * order and the minimum capital distance. It uses exact arithmetic, so overflow throws. Factory
 * methods give one preset per revision from 1 to 8, and current() returns revision 8. The
 * remaining methods derive candidate and terrain sample counts from these fields.
 */
package com.ixnovik.cities.capital.planning;

/**
 * Validated parameters of the capital site search for one planning revision.
 */
public record CapitalPlanningPolicy(
        int revision,
        int candidateGridRadius,
        int candidateSpacing,
        int cityStencilRadius,
        int outerCoreRingRadius,
        int terrainSampleStep,
        int maxTotalRelief,
        int maxLocalSlope,
        int minimumCapitalDistance) {
    public static final int MINIMUM_SUPPORTED_REVISION = 1;
    public static final int CURRENT_REVISION = 8;
    /**
     * Upper bound on (2 * radius + 1)^2 grid cells multiplied by the phase count.
     */
    private static final int MAX_CANDIDATES = 1_000_000;
    /**
     * Phases per grid cell from revision 2 on; revision 1 uses one.
     */
    private static final int V2_CANDIDATE_PHASES = 16;
    /**
     * Role multiplier applied in maximumTerrainSamples.
     */
    private static final int DTC_ROLE_COUNT = 5;

    public CapitalPlanningPolicy {
        if (revision < MINIMUM_SUPPORTED_REVISION || revision > CURRENT_REVISION) {
            throw new IllegalArgumentException("Unsupported capital planning policy revision: " + revision);
        }
        if (candidateGridRadius < 1) {
            throw new IllegalArgumentException("Candidate grid radius must be positive");
        }
        // Example: radius 20 gives side 41, and 41 * 41 * 16 = 26,896 candidates, well under the
        // bound; the long exact math throws instead of wrapping.
        final long side = Math.addExact(Math.multiplyExact(2L, candidateGridRadius), 1L);
        if (Math.multiplyExact(Math.multiplyExact(side, side), candidatePhaseCount(revision)) > MAX_CANDIDATES) {
            throw new IllegalArgumentException("Candidate grid exceeds the finite policy bound");
        }
        // With step 32, stencil 128 and outer ring 256 pass: both are multiples of 32, and 32 <=
        // 128 < 256.
        if (terrainSampleStep <= 0
                || cityStencilRadius < terrainSampleStep
                || outerCoreRingRadius <= cityStencilRadius
                || cityStencilRadius % terrainSampleStep != 0
                || outerCoreRingRadius % terrainSampleStep != 0) {
            throw new IllegalArgumentException(
                    "Stencil and outer core radii must be increasing positive multiples of the sample step");
        }
        // Farthest sampled offset is half the spacing plus radius times spacing plus the outer
        // ring; for the presets 1,024 + 40,960 + 256 = 42,240, within the 29,000,000 limit.
        if (candidateSpacing <= 0
                || candidateSpacing % terrainSampleStep != 0
                || Math.addExact(
                        Math.addExact(candidateSpacing / 2L, (long) candidateGridRadius * candidateSpacing),
                        outerCoreRingRadius) > 29_000_000L) {
            throw new IllegalArgumentException("Candidate spacing must align to the sample grid and stay within horizontal bounds");
        }
        // Presets pass with spacing 2,048 > 2 * 256 = 512.
        if (candidateSpacing <= Math.multiplyExact(2, outerCoreRingRadius)) {
            throw new IllegalArgumentException("Candidate cells must not overlap their sampled core footprints");
        }
        // Equal limits are allowed, as in the later presets with 12 and 12.
        if (maxTotalRelief < 0 || maxLocalSlope < 0 || maxLocalSlope > maxTotalRelief) {
            throw new IllegalArgumentException("Relief limits must satisfy 0 <= local slope <= total relief");
        }
        // Presets use 4,096, which meets the floor and exceeds 2 * 256.
        if (minimumCapitalDistance < 4096
                || minimumCapitalDistance <= Math.multiplyExact(2, outerCoreRingRadius)) {
            throw new IllegalArgumentException("Capital distance must separate complete core footprints");
        }
    }

    public static CapitalPlanningPolicy conservativeV1() {
        return new CapitalPlanningPolicy(1, 10, 2048, 128, 256, 32, 12, 4, 4096);
    }

    /**
     * From revision 2 on, the presets differ from revision 1 only in grid radius 20 and local
     * slope 12, and differ from each other only in the revision.
     */
    public static CapitalPlanningPolicy conservativeV2() {
        return new CapitalPlanningPolicy(2, 20, 2048, 128, 256, 32, 12, 12, 4096);
    }

    public static CapitalPlanningPolicy conservativeV3() {
        return new CapitalPlanningPolicy(3, 20, 2048, 128, 256, 32, 12, 12, 4096);
    }

    public static CapitalPlanningPolicy clearingAwareV4() {
        return new CapitalPlanningPolicy(4, 20, 2048, 128, 256, 32, 12, 12, 4096);
    }

    public static CapitalPlanningPolicy spawnNearV5() {
        return new CapitalPlanningPolicy(5, 20, 2048, 128, 256, 32, 12, 12, 4096);
    }

    public static CapitalPlanningPolicy qualityFirstV6() {
        return new CapitalPlanningPolicy(6, 20, 2048, 128, 256, 32, 12, 12, 4096);
    }

    public static CapitalPlanningPolicy surfaceAwareV7() {
        return new CapitalPlanningPolicy(7, 20, 2048, 128, 256, 32, 12, 12, 4096);
    }

    public static CapitalPlanningPolicy footprintSearchV8() {
        return new CapitalPlanningPolicy(8, 20, 2048, 128, 256, 32, 12, 12, 4096);
    }

    public static CapitalPlanningPolicy current() {
        return footprintSearchV8();
    }

    /**
     * Example: revision 8 gives 41 * 41 * 16 = 26,896; revision 1 gives 21 * 21 * 1 = 441. The
     * constructor's bound keeps this within int range.
     */
    public int candidateCountPerRole() {
        final int side = Math.addExact(Math.multiplyExact(2, candidateGridRadius), 1);
        return Math.multiplyExact(Math.multiplyExact(side, side), candidatePhaseCount());
    }

    public int candidatePhaseCount() {
        return candidatePhaseCount(revision);
    }

    /**
     * Revision 1 samples a full square over the outer ring: 256 / 32 = 8, so side 17 and 289
     * samples.
     */
    public int samplesPerCandidate() {
        if (revision == 1) {
            final int side = Math.addExact(Math.multiplyExact(2, outerCoreRingRadius / terrainSampleStep), 1);
            return Math.multiplyExact(side, side);
        }
        // Later revisions use a fixed number of samples per candidate.
        return 17;
    }

    /**
     * Example: revision 8 gives 5 * 26,896 * 17 = 2,286,160, plus 495 = 2,286,655; revision 1
     * gives 5 * 441 * 289 = 637,245.
     */
    public long maximumTerrainSamples() {
        final long candidateSamples = Math.multiplyExact(
                Math.multiplyExact((long) DTC_ROLE_COUNT, candidateCountPerRole()), samplesPerCandidate());
        if (revision >= 4) {
            // From revision 4 on, a fixed extra sample budget is added.
            return Math.addExact(candidateSamples, 495L);
        }
        return candidateSamples;
    }

    private static int candidatePhaseCount(final int revision) {
        return revision == 1 ? 1 : V2_CANDIDATE_PHASES;
    }
}
