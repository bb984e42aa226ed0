/*
 * Describes one block write at x, y, z for a given phase and material slot, with a total order
 * used to sort writes. Null phase or slot is rejected, and the role-only constructor fills in a
 * full-block slot.
 */
package com.ixnovik.roadnetwork.materialization;

import java.util.Comparator;
import java.util.Objects;

public record PreparedBlockWrite(
        int x,
        int y,
        int z,
        WritePhase phase,
        MaterialSlot materialSlot) implements Comparable<PreparedBlockWrite> {
    /**
     * Sorts by phase first, so every write of an earlier phase comes before any write of a later
     * one, then by ascending y, z and x. The slot breaks remaining ties, so two writes compare
     * equal only when every field matches.
     */
    public static final Comparator<PreparedBlockWrite> CANONICAL_ORDER =
            Comparator.comparing(PreparedBlockWrite::phase)
                    .thenComparingInt(PreparedBlockWrite::y)
                    .thenComparingInt(PreparedBlockWrite::z)
                    .thenComparingInt(PreparedBlockWrite::x)
                    .thenComparing(PreparedBlockWrite::materialSlot);

    public PreparedBlockWrite {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(materialSlot, "materialSlot");
    }

    public PreparedBlockWrite(int x, int y, int z, WritePhase phase, MaterialRole materialRole) {
        this(x, y, z, phase, MaterialSlot.fullBlock(materialRole));
    }

    public MaterialRole materialRole() {
        return materialSlot.role();
    }

    public MaterialVariant materialVariant() {
        return materialSlot.variant();
    }

    @Override
    public int compareTo(PreparedBlockWrite other) {
        return CANONICAL_ORDER.compare(this, other);
    }
}
