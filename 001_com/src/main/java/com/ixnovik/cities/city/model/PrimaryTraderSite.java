/*
 * Validates the placement of one primary trader so that its IDs, anchors, positions and road
 * connection agree. The entrance and frontage must face the same direction, the road connection
 * must start at the entrance position and use the access anchor derived from the frontage ID, and
 * moving the frontage position by the connection's distance in the frontage direction must land
 * exactly on the road edge. A site inside the capital has a border distance of zero, and an
 * external site is 1 to 128 blocks away, with 32 to 96 reported as preferred.
 */
package com.ixnovik.cities.city.model;

import com.ixnovik.cities.biome.DtcBiomeRole;

import java.util.Objects;

/**
 * Validated location of one primary trader and its road connection.
 */
public record PrimaryTraderSite(
        String id,
        String capitalId,
        DtcBiomeRole biomeRole,
        String placementId,
        String buildingId,
        String traderAnchorId,
        CityBlockPoint traderPosition,
        String entranceAnchorId,
        CityBlockPoint entrancePosition,
        Direction entranceDirection,
        String frontageId,
        Direction frontageDirection,
        CityChunk roadAccessChunk,
        TraderRoadConnection roadConnection,
        boolean insideCapital,
        int distanceFromBorderBlocks
) {
    /**
     * The preferred window 32..96 lies inside the hard external limit of 128 that the constructor
     * enforces.
     */
    public static final int PREFERRED_EXTERNAL_MIN_BLOCKS = 32;
    public static final int PREFERRED_EXTERNAL_MAX_BLOCKS = 96;
    public static final int MAX_EXTERNAL_DISTANCE_BLOCKS = 128;

    public PrimaryTraderSite {
        biomeRole = Objects.requireNonNull(biomeRole, "trader biome role");
        id = requireId(id, "trader site");
        capitalId = requireId(capitalId, "capital");
        placementId = requireId(placementId, "trader placement");
        buildingId = requireId(buildingId, "trader building");
        traderAnchorId = requirePath(traderAnchorId, "trader anchor");
        traderPosition = Objects.requireNonNull(traderPosition, "trader position");
        entranceAnchorId = requirePath(entranceAnchorId, "entrance anchor");
        entrancePosition = Objects.requireNonNull(entrancePosition, "entrance position");
        entranceDirection = Objects.requireNonNull(entranceDirection, "entrance direction");
        frontageId = requirePath(frontageId, "frontage");
        frontageDirection = Objects.requireNonNull(frontageDirection, "frontage direction");
        roadAccessChunk = Objects.requireNonNull(roadAccessChunk, "trader road access");
        roadConnection = Objects.requireNonNull(roadConnection, "trader road connection");
        // Both directions must be equal, so a frontage cannot face a different side of the
        // building than the entrance.
        if (entranceDirection != frontageDirection) {
            throw new IllegalArgumentException(
                    "Primary entrance and road frontage face different directions");
        }
        // The access anchor must be the one derived from this frontage ID, and the traversal path
        // must begin exactly at the entrance.
        if (!roadConnection.accessAnchorId()
                .equals(TraderRoadConnection.accessAnchorIdFor(frontageId))
                || !roadConnection.traversalPath().getFirst()
                        .equals(entrancePosition)) {
            throw new IllegalArgumentException(
                    "Trader road connection is not bound to its stable entrance/frontage anchors");
        }
        // For example, frontage (10, 64, 5) facing EAST with distance 3 must give a road edge of
        // (13, 64, 5); Y is never shifted.
        if (!shift(roadConnection.frontagePosition(), frontageDirection,
                roadConnection.distanceToRoadEdge())
                .equals(roadConnection.roadEdgePosition())) {
            throw new IllegalArgumentException(
                    "Trader road edge differs from the catalog frontage distance");
        }
        // Internal sites must report zero distance from the border.
        if (insideCapital && distanceFromBorderBlocks != 0) {
            throw new IllegalArgumentException(
                    "An internal trader site has zero outside-border distance");
        }
        // External sites must lie between 1 and 128 blocks from the border inclusive; zero is
        // reserved for internal sites.
        if (!insideCapital
                && (distanceFromBorderBlocks < 1
                || distanceFromBorderBlocks > MAX_EXTERNAL_DISTANCE_BLOCKS)) {
            throw new IllegalArgumentException(
                    "An external trader site must be 1..128 blocks from the actual border");
        }
    }

    /** Always the primary trader role. */
    public Role role() {
        return Role.PRIMARY_TRADER;
    }

    /**
     * Inclusive on both ends, and always false for an internal site.
     */
    public boolean isPreferredExternalDistance() {
        return !insideCapital
                && distanceFromBorderBlocks >= PREFERRED_EXTERNAL_MIN_BLOCKS
                && distanceFromBorderBlocks <= PREFERRED_EXTERNAL_MAX_BLOCKS;
    }

    /** ID of the primary trader site for a biome role. */
    public static String idFor(DtcBiomeRole biomeRole) {
        Objects.requireNonNull(biomeRole, "trader biome role");
        // For a role whose identifier path is desert, this gives b7_cities:trader/desert_primary.
        return "b7_cities:trader/" + biomeRole.identifier().getPath() + "_primary";
    }

    private static CityBlockPoint shift(
            CityBlockPoint point, Direction direction, int distance) {
        // The offsets are unit steps of -1, 0 or 1, so multiplying by distance moves that many
        // blocks along one axis; the Exact methods throw instead of wrapping.
        return new CityBlockPoint(
                Math.addExact(point.x(),
                        Math.multiplyExact(direction.chunkOffsetX(), distance)),
                point.y(),
                Math.addExact(point.z(),
                        Math.multiplyExact(direction.chunkOffsetZ(), distance)));
    }

    /** Trader role of a site. */
    public enum Role { PRIMARY_TRADER }

    /** Horizontal facing with its chunk offset. */
    public enum Direction {
        /**
         * North decreases Z and south increases it; east and west move along X.
         */
        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        private final int chunkOffsetX;
        private final int chunkOffsetZ;

        Direction(int chunkOffsetX, int chunkOffsetZ) {
            this.chunkOffsetX = chunkOffsetX;
            this.chunkOffsetZ = chunkOffsetZ;
        }

        public int chunkOffsetX() { return chunkOffsetX; }
        public int chunkOffsetZ() { return chunkOffsetZ; }
    }

    /**
     * Same canonical form as the layout IDs: a namespace, a colon and a path.
     */
    private static String requireId(String value, String label) {
        Objects.requireNonNull(value, label + " ID");
        if (!value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    label + " ID is not canonical: " + value);
        }
        return value;
    }

    /**
     * Accepts a bare path with no namespace; a colon makes it fail.
     */
    private static String requirePath(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!value.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    label + " is not canonical: " + value);
        }
        return value;
    }
}
