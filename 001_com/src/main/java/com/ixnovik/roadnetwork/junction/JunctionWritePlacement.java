/*
 * Ties a write cell to its encounter id, ordering by cell and then by id, so that different
 * encounters writing the same cell end up next to each other once sorted.
 */
package com.ixnovik.roadnetwork.junction;

import java.util.Objects;

public record JunctionWritePlacement(String encounterId, JunctionWriteCell write)
        implements Comparable<JunctionWritePlacement> {
    public JunctionWritePlacement {
        encounterId = JunctionLeg.requireText(encounterId, "encounterId");
        Objects.requireNonNull(write, "write");
    }

    @Override
    public int compareTo(JunctionWritePlacement other) {
        int result = write.compareTo(other.write);
        return result != 0 ? result : encounterId.compareTo(other.encounterId);
    }
}
