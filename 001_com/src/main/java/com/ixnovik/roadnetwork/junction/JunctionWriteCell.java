/*
 * Names one block position together with the role it is written in, and gives the chunk, digest
 * and canonical order (position, then role) for that pair.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

public record JunctionWriteCell(RoadPosition position, JunctionWriteRole role)
        implements Comparable<JunctionWriteCell> {
    public static final Comparator<JunctionWriteCell> CANONICAL_ORDER = Comparator
            .comparing(JunctionWriteCell::position, RoadPosition.CANONICAL_ORDER)
            .thenComparing(JunctionWriteCell::role);

    public JunctionWriteCell {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(role, "role");
    }

    /**
     * Only x and z choose the chunk and the height plays no part, so cells stacked in one column
     * always share a chunk.
     */
    public ChunkKey chunk() {
        return ChunkKey.containing(position.x(), position.z());
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:junction-write-cell:v1")
                .put(position.canonicalToken()).put(role.name()).finish();
    }

    @Override
    public int compareTo(JunctionWriteCell other) {
        // Delegates to CANONICAL_ORDER, so natural sorting and the comparator agree.
        return CANONICAL_ORDER.compare(this, other);
    }
}
