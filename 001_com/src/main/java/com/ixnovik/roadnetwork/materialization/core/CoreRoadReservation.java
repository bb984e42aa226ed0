/*
 * Represents one road position reserved by one or more owners, kept in canonical order and hashed
 * once at construction. Reservations order by position alone, so two reservations at the same
 * position compare as equal whatever their owners.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** One destination column and its ordered authorized owners. */
public final class CoreRoadReservation implements Comparable<CoreRoadReservation> {

    private final RoadPosition position;
    private final List<CoreRoadReservationOwner> owners;
    private final String rootSha256;

    CoreRoadReservation(
            RoadPosition position, Collection<CoreRoadReservationOwner> owners) {
        this.position = Objects.requireNonNull(position, "position");
        Objects.requireNonNull(owners, "owners");
        // A null owner throws here. Owners are sorted by their canonical order so the hash does
        // not depend on input order, and toList yields an unmodifiable list.
        this.owners = owners.stream().map(owner -> Objects.requireNonNull(owner, "owner"))
                .sorted().toList();
        // Rejects an empty owner set and duplicates. The HashSet uses record equality, so two
        // owners equal in all five fields count as one.
        if (this.owners.isEmpty() || new HashSet<>(this.owners).size() != this.owners.size()) {
            throw new IllegalArgumentException("invalid reservation owners");
        }
        // The owner count is hashed before the owner roots, which fixes the length of the hashed
        // sequence.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:core-road-reservation:v1")
                .put(position.canonicalToken())
                .put(this.owners.size());
        this.owners.forEach(owner -> sha.put(owner.rootSha256()));
        rootSha256 = sha.finish();
    }

    public RoadPosition position() {
        return position;
    }

    public List<CoreRoadReservationOwner> owners() {
        return owners;
    }

    public String rootSha256() {
        return rootSha256;
    }

    @Override
    public int compareTo(CoreRoadReservation other) {
        return RoadPosition.CANONICAL_ORDER.compare(position, other.position);
    }
}
