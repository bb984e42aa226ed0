/*
 * Groups the reservations that fall in one chunk of one dimension. It sorts them by position,
 * checks that each lies in that chunk at a distinct position, and computes a root over the
 * dimension, the chunk coordinates and the reservation roots. Every instance holds between 1 and
 * HARD_MAX_RESERVATIONS_PER_CHUNK reservations.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Canonical reservations owned by exactly one world chunk. */
public final class CoreRoadReservationChunk {

    private final String dimension;
    private final ChunkKey chunk;
    private final List<CoreRoadReservation> reservations;
    private final String rootSha256;

    CoreRoadReservationChunk(
            String dimension,
            ChunkKey chunk,
            Collection<CoreRoadReservation> reservations) {
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(reservations, "reservations");
        ArrayList<CoreRoadReservation> sorted = new ArrayList<>(reservations);
        // A null comparator uses CoreRoadReservation.compareTo, which is the canonical order of
        // positions.
        sorted.sort(null);
        // The cap is the hard maximum from CorePhysicalSignMergeLimits, not a configured limit.
        if (sorted.isEmpty()
                || sorted.size() > CorePhysicalSignMergeLimits.HARD_MAX_RESERVATIONS_PER_CHUNK) {
            throw new IllegalArgumentException("core-road reservation chunk limit");
        }
        Set<RoadPosition> positions = new HashSet<>();
        for (CoreRoadReservation reservation : sorted) {
            RoadPosition position = Objects.requireNonNull(reservation, "reservation").position();
            // Each position must share the chunk's dimension, lie in the chunk that
            // ChunkKey.containing gives for its x and z, and not repeat. Sorting compares
            // positions only, so without this check two reservations at one position would both
            // survive.
            if (!dimension.equals(position.dimension())
                    || !chunk.equals(ChunkKey.containing(position.x(), position.z()))
                    || !positions.add(position)) {
                throw new IllegalArgumentException("invalid core-road reservation chunk");
            }
        }
        this.reservations = List.copyOf(sorted);
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:core-road-reservation-chunk:v1")
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(sorted.size());
        sorted.forEach(reservation -> sha.put(reservation.rootSha256()));
        rootSha256 = sha.finish();
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<CoreRoadReservation> reservations() {
        return reservations;
    }

    public String rootSha256() {
        return rootSha256;
    }

    private static String requireDimension(String value) {
        // Rejects null, anything over 256 characters, and anything not shaped as a lowercase
        // namespace, a colon and a path. For example, ns:path/sub passes, while Ns:path or a value
        // with no colon throws.
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid core-road dimension");
        }
        return value;
    }
}
