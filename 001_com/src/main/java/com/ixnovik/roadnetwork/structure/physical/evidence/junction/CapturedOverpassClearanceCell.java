/*
 * Pairs one demanded overpass clearance cell with the physical observation captured at the same
 * address, rejecting the pair when the dimension or any coordinate differs, and hashes both roots
 * into its own root. Accessors read through to the observation. The ordering sorts by dimension,
 * then y, then z, then x, and CapturedOverpassClearanceChunk uses it to require strictly ascending
 * cells.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceCellFacts;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceExactState;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

public final class CapturedOverpassClearanceCell
        implements Comparable<CapturedOverpassClearanceCell> {
    private final OverpassClearanceCell demandCell;
    private final PhysicalEvidenceObservation observation;
    private final String rootSha256;

    /**
     * Package-private, so only code in this package builds captured cells; the root takes the
     * demand cell root before the observation root.
     */
    CapturedOverpassClearanceCell(
            final OverpassClearanceCell demandCell,
            final PhysicalEvidenceObservation observation
    ) {
        this.demandCell = Objects.requireNonNull(demandCell, "demandCell");
        this.observation = Objects.requireNonNull(observation, "observation");
        final RoadPosition source = demandCell.position();
        if (!source.dimension().equals(observation.dimension())
                || source.x() != observation.x()
                || source.y() != observation.y()
                || source.z() != observation.z()) {
            throw new IllegalArgumentException(
                    "overpass clearance observation address mismatch"
            );
        }
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:captured-overpass-clearance-cell:v1"
        )
                .put(demandCell.rootSha256())
                .put(observation.rootSha256())
                .finish();
    }

    public String dimension() { return observation.dimension(); }
    public int x() { return observation.x(); }
    public int y() { return observation.y(); }
    public int z() { return observation.z(); }
    public ChunkKey chunk() { return observation.chunk(); }
    public OverpassClearanceCell demandCell() { return demandCell; }
    public PhysicalEvidenceObservation observation() { return observation; }
    public PhysicalEvidenceExactState exactState() {
        return observation.exactState();
    }
    public PhysicalEvidenceCellFacts facts() { return observation.facts(); }
    public String rootSha256() { return rootSha256; }
    /**
     * Identity comparison against the exact demand cell instance; the chunk uses it to match each
     * captured cell to the demand cell at the same list offset.
     */
    public boolean capturedFor(final OverpassClearanceCell candidate) {
        return demandCell == candidate;
    }

    /**
     * Order is dimension name, then y, then z, then x; within one dimension, a cell at y 5 sorts
     * before one at y 6 whatever their x and z, and within one y, z decides before x.
     */
    @Override
    public int compareTo(final CapturedOverpassClearanceCell other) {
        final int dimensionComparison = dimension().compareTo(other.dimension());
        if (dimensionComparison != 0) {
            return dimensionComparison;
        }
        final int yComparison = Integer.compare(y(), other.y());
        if (yComparison != 0) {
            return yComparison;
        }
        final int zComparison = Integer.compare(z(), other.z());
        return zComparison == 0 ? Integer.compare(x(), other.x()) : zComparison;
    }
}
