/*
 * Holds nine resource ceilings for expanding a chunk archive into native evidence demand, and
 * checks each against a fixed hard maximum when it is built. The constructor first rejects any
 * value out of range. It then rejects any set whose worst-case encoded size would exceed the codec
 * cap. defaults() builds the set made entirely of hard maxima, which passes both checks.
 * rootSha256() hashes the hard maxima together with this instance's values, and
 * maximumEncodedBytes() reports the same size estimate the constructor checked.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Integrated resource limits for the complete native archive expansion. */
public record CompleteNativeEvidenceDemandLimits(
        int maxArchiveChunks,
        int maxOutputChunks,
        int maxPhysicalCells,
        int maxArchivedWriteCells,
        int maxMergedCells,
        int maxMergedColumns,
        int maxMergedIntervals,
        long maxPurposeAssignments,
        long maxWorkUnits) {

    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_ARCHIVE_CHUNKS = 262_144;
    /**
     * Output may hold up to 512 chunks beyond the archive ceiling, giving 262,656; addExact makes
     * a sum that leaves int range fail when the class is initialised instead of wrapping.
     */
    public static final int HARD_MAX_OUTPUT_CHUNKS = Math.addExact(HARD_MAX_ARCHIVE_CHUNKS, 512);
    public static final int HARD_MAX_PHYSICAL_CELLS = 4_000_000;
    public static final int HARD_MAX_ARCHIVED_WRITE_CELLS = 4_000_000;
    public static final int HARD_MAX_MERGED_CELLS = 4_000_000;
    public static final int HARD_MAX_MERGED_COLUMNS = 4_000_000;
    public static final int HARD_MAX_MERGED_INTERVALS = 4_000_000;
    private static final int V1_MAX_PURPOSES_PER_CELL = 14;
    /**
     * The long cast keeps the product in long arithmetic: 4,000,000 merged cells times 14 purposes
     * gives 56,000,000.
     */
    public static final long HARD_MAX_PURPOSE_ASSIGNMENTS =
            Math.multiplyExact((long) HARD_MAX_MERGED_CELLS, V1_MAX_PURPOSES_PER_CELL);
    public static final long HARD_MAX_WORK_UNITS = 128_000_000L;

    /**
     * These four constants drive the encoded-size estimate: a fixed 262,144 bytes, plus 80 per
     * output chunk, plus 10 per merged cell. The total must stay at or below the 67,108,864-byte
     * codec cap.
     */
    private static final long ENCODED_FIXED_ALLOWANCE = 256L * 1024L;
    private static final long ENCODED_BYTES_PER_CHUNK = 80L;
    private static final long ENCODED_BYTES_PER_CELL = 10L;
    private static final long CODEC_MAX_BYTES = 67_108_864L;

    public CompleteNativeEvidenceDemandLimits(
            int maxArchiveChunks,
            int maxOutputChunks,
            int maxPhysicalCells,
            int maxArchivedWriteCells,
            int maxMergedCells,
            int maxMergedColumns,
            int maxMergedIntervals,
            long maxPurposeAssignments,
            long maxWorkUnits) {
        // Every bound is inclusive. Physical cells may be zero, while every other count needs at
        // least one. Output chunks may not be fewer than archive chunks, so maxArchiveChunks 10
        // with maxOutputChunks 9 is rejected.
        if (!within(maxArchiveChunks, 1, HARD_MAX_ARCHIVE_CHUNKS)
                || !within(maxOutputChunks, maxArchiveChunks, HARD_MAX_OUTPUT_CHUNKS)
                || !within(maxPhysicalCells, 0, HARD_MAX_PHYSICAL_CELLS)
                || !within(maxArchivedWriteCells, 1, HARD_MAX_ARCHIVED_WRITE_CELLS)
                || !within(maxMergedCells, 1, HARD_MAX_MERGED_CELLS)
                || !within(maxMergedColumns, 1, HARD_MAX_MERGED_COLUMNS)
                || !within(maxMergedIntervals, 1, HARD_MAX_MERGED_INTERVALS)
                || maxPurposeAssignments < 1L || maxPurposeAssignments > HARD_MAX_PURPOSE_ASSIGNMENTS
                || maxWorkUnits < 1L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("INVALID_COMPLETE_NATIVE_DEMAND_LIMITS");
        }
        // This runs only after the range checks, so the estimate sees bounded values. At the hard
        // maxima it is 262,144 + 80 × 262,656 + 10 × 4,000,000 = 61,274,624 bytes, which passes.
        if (maximumEncodedBytes(maxOutputChunks, maxMergedCells) > CODEC_MAX_BYTES) {
            throw new IllegalArgumentException("COMPLETE_NATIVE_DEMAND_LIMITS_EXCEED_CODEC");
        }
        this.maxArchiveChunks = maxArchiveChunks;
        this.maxOutputChunks = maxOutputChunks;
        this.maxPhysicalCells = maxPhysicalCells;
        this.maxArchivedWriteCells = maxArchivedWriteCells;
        this.maxMergedCells = maxMergedCells;
        this.maxMergedColumns = maxMergedColumns;
        this.maxMergedIntervals = maxMergedIntervals;
        this.maxPurposeAssignments = maxPurposeAssignments;
        this.maxWorkUnits = maxWorkUnits;
    }

    public static CompleteNativeEvidenceDemandLimits defaults() {
        return new CompleteNativeEvidenceDemandLimits(HARD_MAX_ARCHIVE_CHUNKS,
                HARD_MAX_OUTPUT_CHUNKS,
                HARD_MAX_PHYSICAL_CELLS, HARD_MAX_ARCHIVED_WRITE_CELLS,
                HARD_MAX_MERGED_CELLS,
                HARD_MAX_MERGED_COLUMNS, HARD_MAX_MERGED_INTERVALS,
                HARD_MAX_PURPOSE_ASSIGNMENTS,
                HARD_MAX_WORK_UNITS);
    }

    /**
     * The hard maxima and this instance's values are hashed in a fixed order after a versioned
     * domain string. Changing any hard constant or reordering the puts changes the root, even for
     * identical limits.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:complete-native-evidence-demand-limits:v1")
                .put(BUDGET_VERSION)
                .put(HARD_MAX_ARCHIVE_CHUNKS)
                .put(HARD_MAX_OUTPUT_CHUNKS)
                .put(HARD_MAX_PHYSICAL_CELLS)
                .put(HARD_MAX_ARCHIVED_WRITE_CELLS)
                .put(HARD_MAX_MERGED_CELLS)
                .put(HARD_MAX_MERGED_COLUMNS)
                .put(HARD_MAX_MERGED_INTERVALS)
                .put(HARD_MAX_PURPOSE_ASSIGNMENTS)
                .put(HARD_MAX_WORK_UNITS)
                .put(maxArchiveChunks)
                .put(maxOutputChunks)
                .put(maxPhysicalCells)
                .put(maxArchivedWriteCells)
                .put(maxMergedCells)
                .put(maxMergedColumns)
                .put(maxMergedIntervals)
                .put(maxPurposeAssignments)
                .put(maxWorkUnits)
                .finish();
    }

    public long maximumEncodedBytes() {
        return maximumEncodedBytes(maxOutputChunks, maxMergedCells);
    }

    /**
     * Exact arithmetic throws ArithmeticException instead of silently wrapping if an intermediate
     * product or sum left long range.
     */
    private static long maximumEncodedBytes(int chunks, int cells) {
        return Math.addExact(ENCODED_FIXED_ALLOWANCE,
                Math.addExact(Math.multiplyExact(ENCODED_BYTES_PER_CHUNK, chunks),
                Math.multiplyExact(ENCODED_BYTES_PER_CELL, cells)));
    }

    private static boolean within(int value, int min, int max) {
        return value >= min && value <= max;
    }
}
