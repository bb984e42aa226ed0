/*
 * Holds one validated, ordered cell of a coarse corridor and renders it as a NUL-delimited token.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SegmentType;

import java.util.Objects;

/** One step of a coarse corridor. */
public record CoarseCorridorStep(
        int ordinal,
        CoarseCellKey cell,
        RoadPosition position,
        SegmentType segmentType) {

    public CoarseCorridorStep {
        if (ordinal < 0) throw new IllegalArgumentException("NEGATIVE_CORRIDOR_ORDINAL");
        Objects.requireNonNull(cell, "cell");
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(segmentType, "segmentType");
        // NONE passes the null check as a real enum value, so it is rejected here; every step must
        // carry an actual segment kind.
        if (segmentType == SegmentType.NONE) {
            throw new IllegalArgumentException("NONE_IS_NOT_A_CORRIDOR_STEP");
        }
    }

    public String canonicalToken() {
        // The NUL separators keep fields apart, so x=1,z=23 and x=12,z=3 give different tokens.
        return ordinal + "\0" + cell.x() + "\0" + cell.z() + "\0"
                + position.canonicalToken() + "\0" + segmentType.name();
    }
}
