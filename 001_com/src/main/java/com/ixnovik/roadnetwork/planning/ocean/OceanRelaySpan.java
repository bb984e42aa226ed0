package com.ixnovik.roadnetwork.planning.ocean;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * One immutable straight-line open-water interval between exactly two
 * structural supports. Start and end retain their route coordinates; relay
 * endpoints are owned exactly once, by the span that has them as the start.
 */
public record OceanRelaySpan(
        int ordinal,
        RoadPosition start,
        RoadPosition end,
        EndpointRole startRole,
        EndpointRole endRole,
        int lengthBlocks
) {
    public enum EndpointRole {
        LAND_ABUTMENT,
        RELAY_JOINT
    }

    public OceanRelaySpan {
        if (ordinal < 0 || lengthBlocks < 1) {
            throw new IllegalArgumentException("INVALID_OCEAN_RELAY_SPAN");
        }
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        Objects.requireNonNull(startRole, "startRole");
        Objects.requireNonNull(endRole, "endRole");
        // alongX holds when x is constant, so the span runs along z. Requiring exactly one flag
        // rejects both a zero-length span and a diagonal one.
        boolean alongX = start.x() == end.x();
        boolean alongZ = start.z() == end.z();
        // Differences are taken in long so extreme int coordinates cannot overflow before the
        // comparison with lengthBlocks.
        long length = alongX
                ? Math.abs((long) end.z() - start.z())
                : Math.abs((long) end.x() - start.x());
        if (!start.dimension().equals(end.dimension())
                || start.y() != end.y()
                || alongX == alongZ
                || length != lengthBlocks) {
            throw new IllegalArgumentException("INVALID_OCEAN_RELAY_SPAN_GEOMETRY");
        }
    }

    /**
     * Every span owns the station at its own start. Its end station is owned
     * only when the end is a land abutment; a relay end is owned by the
     * following span.
     */
    public int firstOwnedDeckOffsetBlocks() {
        return 0;
    }

    /** Inclusive station relative to this span's start endpoint. */
    public int lastOwnedDeckOffsetBlocks() {
        // For lengthBlocks 10, a relay end gives offsets 0..9 and a land end gives 0..10. That
        // matches ownedDeckStationCount of 10 or 11.
        return endRole == EndpointRole.LAND_ABUTMENT
                ? lengthBlocks
                : lengthBlocks - 1;
    }

    /** Number of deck stations owned by this span. */
    public long ownedDeckStationCount() {
        return (long) lengthBlocks
                + (endRole == EndpointRole.LAND_ABUTMENT ? 1L : 0L);
    }

    public boolean ownsStartRelayJoint() {
        return startRole == EndpointRole.RELAY_JOINT;
    }

    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:ocean-relay-span:v1")
                .put(ordinal)
                .put(start.canonicalToken())
                .put(end.canonicalToken())
                .put(startRole.name())
                .put(endRole.name())
                .put(lengthBlocks)
                .finish();
    }
}
