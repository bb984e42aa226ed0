/*
 * Carries counts from a materialization pass, with per-phase write counts copied into an EnumMap
 * and wrapped read-only. Any negative count is rejected. A null map or a null phase count throws
 * NullPointerException.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public record MaterializationReceipt(int examinedWrites,
    Map<WritePhase, Integer> writesByPhase,
    int registryLookups,
    int neighbourChunkAccesses,
    int chunkTickets,
    int fullCatalogScans) {
    public MaterializationReceipt {
        EnumMap<WritePhase, Integer> phases = new EnumMap<>(WritePhase.class);
        phases.putAll(writesByPhase);
        writesByPhase = Collections.unmodifiableMap(phases);
        if (examinedWrites < 0
            || writesByPhase.values().stream().anyMatch(value -> value < 0)
            || registryLookups < 0
            || neighbourChunkAccesses < 0
            || chunkTickets < 0
            || fullCatalogScans < 0) {
            throw new IllegalArgumentException("NEGATIVE_MATERIALIZATION_RECEIPT");
        }
    }
}
