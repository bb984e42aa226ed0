/*
 * Holds the caller ceilings for prepared chunk work archive coverage verification: archive, index,
 * payload and slice sizes, the nested local and set coverage limits, and a work budget. The
 * constructor checks each numeric ceiling against its hard maximum. rootSha256 folds the version,
 * the ceilings and the nested limits' own roots into one domain-tagged hash.
 */
package com.ixnovik.roadnetwork.materialization.integration;

import com.ixnovik.roadnetwork.materialization.core.coverage.CorePreparedChunkWriteCoverageLimits;
import com.ixnovik.roadnetwork.materialization.core.coverage.CorePreparedChunkWriteCoverageSetLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Caller ceilings for archive coverage verification, each bounded by a hard maximum. */
public record CorePreparedChunkWorkArchiveCoverageLimits(long maxArchiveBytes,
        long maxArchiveIndexBytes, long maxPayloadBytes, int maxSliceBytes,
        CorePreparedChunkWriteCoverageLimits localCoverageLimits,
        CorePreparedChunkWriteCoverageSetLimits setCoverageLimits, long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;

    public static final long HARD_MAX_ARCHIVE_BYTES = 128L * 1024L * 1024L;
    /**
     * 80 + 84 × 262144 = 80 + 22,020,096 = 22,020,176. addExact and multiplyExact throw on
     * overflow instead of wrapping.
     */
    public static final long HARD_MAX_ARCHIVE_INDEX_BYTES =
            Math.addExact(80L, Math.multiplyExact(84L, 262144));
    public static final long HARD_MAX_PAYLOAD_BYTES = HARD_MAX_ARCHIVE_BYTES;
    public static final int HARD_MAX_SLICE_BYTES = 2 * 1024 * 1024;

    /**
     * Computed once at class initialization from hardMaximumWorkUnits.
     */
    public static final long HARD_MAX_WORK_UNITS = hardMaximumWorkUnits();

    static {
        // Pins the hard work budget so that a change to its formula is detected.
        if (HARD_MAX_WORK_UNITS != 485_003_264L) {
            // An Error thrown from a static initializer propagates unwrapped and marks the class
            // erroneous. This use fails with the AssertionError, and later uses fail with
            // NoClassDefFoundError.
            throw new AssertionError("ARCHIVE_COVERAGE_HARD_WORK_DRIFT");
        }
    }

    public CorePreparedChunkWorkArchiveCoverageLimits {
        require(maxArchiveBytes, HARD_MAX_ARCHIVE_BYTES, "maxArchiveBytes");
        require(maxArchiveIndexBytes, HARD_MAX_ARCHIVE_INDEX_BYTES,
                "maxArchiveIndexBytes");
        require(maxPayloadBytes, HARD_MAX_PAYLOAD_BYTES, "maxPayloadBytes");
        if (maxSliceBytes < 0 || maxSliceBytes > HARD_MAX_SLICE_BYTES) {
            throw new IllegalArgumentException("invalid maxSliceBytes");
        }
        // Nested limits are only null-checked here. Their values reach the budget root through
        // their own rootSha256.
        Objects.requireNonNull(localCoverageLimits, "localCoverageLimits");
        Objects.requireNonNull(setCoverageLimits, "setCoverageLimits");
        require(maxWorkUnits, HARD_MAX_WORK_UNITS, "maxWorkUnits");
    }

    public static CorePreparedChunkWorkArchiveCoverageLimits defaults() {
        return new CorePreparedChunkWorkArchiveCoverageLimits(HARD_MAX_ARCHIVE_BYTES,
                HARD_MAX_ARCHIVE_INDEX_BYTES, HARD_MAX_PAYLOAD_BYTES, HARD_MAX_SLICE_BYTES,
                CorePreparedChunkWriteCoverageLimits.defaults(),
                CorePreparedChunkWriteCoverageSetLimits.defaults(), HARD_MAX_WORK_UNITS);
    }

    /**
     * The version enters as a long. Nested limits contribute their root strings, so the hash binds
     * their contents without repeating their fields.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:core-prepared-chunk-work-archive-coverage-limits:v1")
                .put((long) BUDGET_VERSION).put(maxArchiveBytes).put(maxArchiveIndexBytes)
                .put(maxPayloadBytes).put(maxSliceBytes)
                .put(localCoverageLimits.rootSha256()).put(setCoverageLimits.rootSha256())
                .put(maxWorkUnits).finish();
    }

    private static void require(long value, long max, String name) {
        if (value < 0L || value > max) throw new IllegalArgumentException("invalid " + name);
    }

    /**
     * 6 × 262144 = 1,572,864 plus 3 × 134,217,728 = 402,653,184 gives 404,226,048. Adding 8 ×
     * 2,097,152 = 16,777,216 gives 421,003,264. For the pinned 485,003,264 to hold, the set
     * limits' source coverage term must therefore be 64,000,000.
     */
    private static long hardMaximumWorkUnits() {
        return Math.addExact(
                Math.addExact(
                        Math.multiplyExact(6L, 262144L),
                        Math.multiplyExact(3L, HARD_MAX_ARCHIVE_BYTES)),
                Math.addExact(CorePreparedChunkWriteCoverageSetLimits.HARD_MAX_SOURCE_COVERAGE_WORK_UNITS,
                        Byte.SIZE * (long) HARD_MAX_SLICE_BYTES));
    }
}
