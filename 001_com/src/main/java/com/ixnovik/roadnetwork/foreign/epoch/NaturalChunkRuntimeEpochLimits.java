/*
 * Holds six validated caps for one runtime epoch, covering callback counts, failure detail length
 * and work units. The constructor rejects any set outside the hard caps or inconsistent with the
 * submitted count. Fixed presets come from defaults() and hardLimits(), and rootSha256() condenses
 * the chosen values into one digest.
 */
package com.ixnovik.roadnetwork.foreign.epoch;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record NaturalChunkRuntimeEpochLimits(
    int maxSubmittedCallbacks,
    int maxUniqueCallbacks,
    int maxSuccessfulCallbacks,
    int maxFailedCallbacks,
    int maxFailureDetailChars,
    long maxWorkUnits
) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_SUBMITTED_CALLBACKS = 8192;
    public static final int HARD_MAX_UNIQUE_CALLBACKS = 8192;
    public static final int HARD_MAX_SUCCESSFUL_CALLBACKS = 8192;
    public static final int HARD_MAX_FAILED_CALLBACKS = 8192;
    public static final int HARD_MAX_FAILURE_DETAIL_CHARS = 512;
    public static final long HARD_MAX_WORK_UNITS = 1_000_000L;

    /**
     * Each count must lie between 0 and its hard cap, and the unique, successful and failed caps
     * may not exceed the submitted cap; for example, failed 600 with submitted 512 throws. Work
     * units must be at least 1, so a zero budget is rejected.
     */
    public NaturalChunkRuntimeEpochLimits {
        if (maxSubmittedCallbacks < 0 || maxSubmittedCallbacks > HARD_MAX_SUBMITTED_CALLBACKS
            || maxUniqueCallbacks < 0 || maxUniqueCallbacks > HARD_MAX_UNIQUE_CALLBACKS
            || maxUniqueCallbacks > maxSubmittedCallbacks
            || maxSuccessfulCallbacks < 0 || maxSuccessfulCallbacks > HARD_MAX_SUCCESSFUL_CALLBACKS
            || maxSuccessfulCallbacks > maxSubmittedCallbacks
            || maxFailedCallbacks < 0 || maxFailedCallbacks > HARD_MAX_FAILED_CALLBACKS
            || maxFailedCallbacks > maxSubmittedCallbacks
            || maxFailureDetailChars < 0 || maxFailureDetailChars > HARD_MAX_FAILURE_DETAIL_CHARS
            || maxWorkUnits < 1L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_RUNTIME_EPOCH_LIMITS");
        }
    }
    public static NaturalChunkRuntimeEpochLimits defaults() {
        // These values pass the checks because 512 failed is no more than 2,048 submitted and
        // 300,000 work units is within 1 to 1,000,000.
        return new NaturalChunkRuntimeEpochLimits(2_048, 2_048, 2_048, 512, 512, 300_000L);
    }
    public static NaturalChunkRuntimeEpochLimits hardLimits() {
        return new NaturalChunkRuntimeEpochLimits(
            HARD_MAX_SUBMITTED_CALLBACKS, HARD_MAX_UNIQUE_CALLBACKS, HARD_MAX_SUCCESSFUL_CALLBACKS,
            HARD_MAX_FAILED_CALLBACKS, HARD_MAX_FAILURE_DETAIL_CHARS, HARD_MAX_WORK_UNITS);
    }
    /**
     * Feeds the version, widened to long, and then every limit in declaration order into the
     * tagged hasher, so reordering these puts changes the digest.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:natural-chunk-runtime-epoch-limits:v1")
            .put((long) BUDGET_VERSION).put(maxSubmittedCallbacks).put(maxUniqueCallbacks)
            .put(maxSuccessfulCallbacks).put(maxFailedCallbacks).put(maxFailureDetailChars)
            .put(maxWorkUnits).finish();
    }
}
