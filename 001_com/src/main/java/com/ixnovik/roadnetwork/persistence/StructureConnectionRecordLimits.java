/*
 * Caps the record count and work units a compilation may use, and derives a hash root from the
 * budget version and both caps.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Explicit resource ceilings for a durable structure-connection record set. */
public record StructureConnectionRecordLimits(int maxRecords, long maxWorkUnits) {
    public static final int BUDGET_VERSION = 1;
    public static final int HARD_MAX_RECORDS = 4096;
    public static final long HARD_MAX_WORK_UNITS = 8192L;

    /**
     * Zero is accepted for both caps. Zero records refuses any non-empty catalog, and zero work
     * units refuses the first disposition charge.
     */
    public StructureConnectionRecordLimits {
        if (maxRecords < 0 || maxRecords > HARD_MAX_RECORDS
                || maxWorkUnits < 0L || maxWorkUnits > HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("STRUCTURE_CONNECTION_LIMIT_OUT_OF_RANGE");
        }
    }

    public static StructureConnectionRecordLimits hardLimits() {
        return new StructureConnectionRecordLimits(HARD_MAX_RECORDS, HARD_MAX_WORK_UNITS);
    }

    /**
     * The root covers the version constant and both caps, so changing any of them changes the
     * limits root in receipts.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:structure-connection-record-limits:v1")
            .put((long) BUDGET_VERSION)
            .put(maxRecords)
            .put(maxWorkUnits)
            .finish();
    }
}
