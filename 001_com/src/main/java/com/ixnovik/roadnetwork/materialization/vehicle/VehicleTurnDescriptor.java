/*
 * Identifies one sampled quarter turn by route, center station, directions, radius, surface top
 * and sweep. It validates these fields on construction and exposes a domain-tagged SHA-256 root
 * over all of them, while its ordering uses only the route ID and then the center ordinal.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** Canonical identity of one sampled quarter-turn state. */
public record VehicleTurnDescriptor(
        String routeId,
        int centerOrdinal,
        VehicleTravelDirection incomingDirection,
        VehicleTravelDirection outgoingDirection,
        int radiusBlocks,
        int topHalfY,
        int sweepCellCount,
        String sweepRootSha256
) implements Comparable<VehicleTurnDescriptor> {

    /**
     * compareTo delegates here, so two descriptors with the same route ID and center ordinal
     * compare as 0 even when their other fields differ, unlike the record's equals.
     */
    public static final Comparator<VehicleTurnDescriptor> CANONICAL_ORDER =
            Comparator.comparing(VehicleTurnDescriptor::routeId)
                    .thenComparingInt(VehicleTurnDescriptor::centerOrdinal);

    public VehicleTurnDescriptor {
        // Route IDs must be 1 to 160 characters drawn from lowercase letters, digits and . _ : /
        // -.
        if (routeId == null || routeId.isEmpty() || routeId.length() > 160
                || !routeId.matches("[a-z0-9._:/-]+")) {
            throw new IllegalArgumentException("invalid vehicle turn route ID");
        }
        Objects.requireNonNull(incomingDirection, "incomingDirection");
        Objects.requireNonNull(outgoingDirection, "outgoingDirection");
        // The dot product of the two direction deltas must be zero, so the directions must be
        // perpendicular. Deltas (1,0) and (0,1) give 0 and pass, while (1,0) and (-1,0) give -1
        // and fail. The center ordinal must also be at least 1.
        if (centerOrdinal < 1
                || incomingDirection.deltaX() * outgoingDirection.deltaX()
                + incomingDirection.deltaZ() * outgoingDirection.deltaZ() != 0) {
            throw new IllegalArgumentException("invalid vehicle quarter turn");
        }
        if (radiusBlocks < 1 || radiusBlocks > 128) {
            throw new IllegalArgumentException("invalid vehicle turn radius");
        }
        if (sweepCellCount < 1 || sweepCellCount > 1_000_000
                || !CanonicalSha256.isSha256(sweepRootSha256)) {
            throw new IllegalArgumentException("invalid vehicle turn sweep");
        }
    }

    /**
     * Fields enter the hash in this fixed order, with directions hashed by enum name. Reordering
     * these calls or renaming a constant changes every root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:vehicle-turn-descriptor:v1")
                .put(routeId)
                .put(centerOrdinal)
                .put(incomingDirection.name())
                .put(outgoingDirection.name())
                .put(radiusBlocks)
                .put(topHalfY)
                .put(sweepCellCount)
                .put(sweepRootSha256)
                .finish();
    }

    @Override
    public int compareTo(VehicleTurnDescriptor other) {
        return CANONICAL_ORDER.compare(this, other);
    }
}
