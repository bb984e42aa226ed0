/*
 * Holds one trader frontage's binding to a road and checks all of it in the compact constructor,
 * so a constructed instance already meets every rule. String fields must match fixed lowercase
 * patterns, and the numeric fields must fall in fixed inclusive ranges. The applied rotation must
 * be one of the allowed ones. The traversal path must run from 2 to MAX_PATH_CELLS cells, end at
 * the road-access position and hold the frontage at or before the road edge. It must also have no
 * repeated cell, stay on the first cell's y level and move one block per step. accessAnchorIdFor
 * derives the anchor string that pairs with a frontage ID.
 */
package com.ixnovik.cities.city.model;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Binding between a trader frontage and the road it connects to.
 *
 * @param accessAnchorId canonical road-access anchor path
 * @param requiredRoadProfileId the exact road profile this frontage may join
 * @param traversalPath ordered, gap-free, single-level route that contains the
 *                      frontage before the road edge and ends at the road-access position
 */
public record TraderRoadConnection(
        String accessAnchorId,
        String requiredRoadProfileId,
        CityBlockPoint frontagePosition,
        String connectionCategory,
        int connectorWidth,
        int requiredLotWidth,
        int distanceToRoadEdge,
        int localRoadSurfaceY,
        Set<PrimaryTraderSite.Direction> allowedRotations,
        PrimaryTraderSite.Direction appliedRotation,
        CityBlockPoint roadEdgePosition,
        CityBlockPoint roadAccessPosition,
        List<CityBlockPoint> traversalPath) {

    /**
     * Inclusive upper bound on traversal path cells; the lower bound of 2 is fixed in the
     * constructor.
     */
    public static final int MAX_PATH_CELLS = 256;

    public TraderRoadConnection {
        accessAnchorId = requirePath(accessAnchorId, "road-access anchor");
        requiredRoadProfileId = requireId(requiredRoadProfileId, "required road profile");
        frontagePosition = Objects.requireNonNull(frontagePosition, "frontage position");
        connectionCategory = requireOptionalToken(connectionCategory, "connection category");
        // Inclusive ranges: connectorWidth 0 to 1024, requiredLotWidth 1 to 1024,
        // distanceToRoadEdge 0 to 1024, localRoadSurfaceY -64 to 319.
        if (connectorWidth < 0 || connectorWidth > 1024 || requiredLotWidth < 1
                || requiredLotWidth > 1024 || distanceToRoadEdge < 0 || distanceToRoadEdge > 1024
                || localRoadSurfaceY < -64 || localRoadSurfaceY > 319) {
            throw new IllegalArgumentException("Trader road-frontage dimensions are invalid");
        }
        // Set.copyOf gives an unmodifiable copy and throws on null elements, so later changes to
        // the caller's set cannot reach the record.
        allowedRotations = Set.copyOf(Objects.requireNonNull(allowedRotations, "allowed frontage rotations"));
        appliedRotation = Objects.requireNonNull(appliedRotation, "applied frontage rotation");
        if (allowedRotations.isEmpty() || !allowedRotations.contains(appliedRotation)) {
            throw new IllegalArgumentException("Applied frontage rotation is not allowed by catalog metadata");
        }
        roadEdgePosition = Objects.requireNonNull(roadEdgePosition, "road-edge position");
        roadAccessPosition = Objects.requireNonNull(roadAccessPosition, "road-access position");
        // List.copyOf likewise freezes the path and rejects null cells before any index or
        // equality check below.
        traversalPath = List.copyOf(Objects.requireNonNull(traversalPath, "trader road traversal path"));
        if (traversalPath.size() < 2 || traversalPath.size() > MAX_PATH_CELLS) {
            throw new IllegalArgumentException("Trader road traversal path has invalid length");
        }
        if (!traversalPath.getLast().equals(roadAccessPosition)) {
            throw new IllegalArgumentException("Trader road traversal path must end at its road-access anchor");
        }
        // A road edge missing from the path gives -1, which is below any found frontage index, so
        // it fails the same check. The road edge may also share the frontage's cell.
        int frontageIndex = traversalPath.indexOf(frontagePosition);
        int roadEdgeIndex = traversalPath.indexOf(roadEdgePosition);
        if (frontageIndex < 0 || roadEdgeIndex < frontageIndex) {
            throw new IllegalArgumentException("Trader road traversal path omits its ordered frontage/road edge");
        }
        // The equal sizes show that no cell repeats. For example, [A, B, A] collapses to a set of
        // 2 against a list of 3 and is rejected.
        if (new HashSet<>(traversalPath).size() != traversalPath.size()) {
            throw new IllegalArgumentException("Trader road traversal path contains a loop");
        }
        // The level is taken from the first cell; the three named positions are checked first so
        // their mismatch gets its own message.
        int surfaceY = traversalPath.getFirst().y();
        if (frontagePosition.y() != surfaceY || roadEdgePosition.y() != surfaceY
                || roadAccessPosition.y() != surfaceY) {
            throw new IllegalArgumentException("Trader road traversal path is not on one walkable surface");
        }
        for (int index = 0; index < traversalPath.size(); index++) {
            CityBlockPoint current = traversalPath.get(index);
            if (current.y() != surfaceY) {
                throw new IllegalArgumentException("Trader road traversal path changes vertical level");
            }
            // A distance of exactly 1 means a face-adjacent neighbour. A diagonal step such as
            // (0,64,0) to (1,64,1) gives 2, and a repeated cell gives 0, so both are rejected.
            if (index > 0 && manhattan(traversalPath.get(index - 1), current) != 1L) {
                throw new IllegalArgumentException("Trader road traversal path contains a block-level gap");
            }
        }
    }

    /**
     * For example, "market/stall_1" becomes "market/stall_1/road_access". The input is validated
     * with the same path pattern used for accessAnchorId.
     */
    public static String accessAnchorIdFor(String frontageId) {
        return requirePath(frontageId, "frontage") + "/road_access";
    }

    /**
     * Widening to long keeps the differences from overflowing when coordinates lie near the int
     * limits.
     */
    private static long manhattan(CityBlockPoint left, CityBlockPoint right) {
        return Math.abs((long) left.x() - right.x())
                + Math.abs((long) left.y() - right.y())
                + Math.abs((long) left.z() - right.z());
    }

    /**
     * Requires a namespace:path form. "city:street/main" passes, while "City:main" fails on the
     * uppercase letter and "street/main" fails without a colon.
     */
    private static String requireId(String value, String label) {
        Objects.requireNonNull(value, label + " ID");
        if (!value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(label + " ID is not canonical: " + value);
        }
        return value;
    }

    /**
     * Like an ID path but without a namespace, so a colon makes the value fail.
     */
    private static String requirePath(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!value.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(label + " is not canonical: " + value);
        }
        return value;
    }

    /**
     * The empty string is accepted as "no category"; otherwise the value must start with a
     * lowercase letter.
     */
    private static String requireOptionalToken(String value, String label) {
        Objects.requireNonNull(value, label);
        if (!value.isEmpty() && !value.matches("[a-z][a-z0-9_]*")) {
            throw new IllegalArgumentException(label + " is not canonical: " + value);
        }
        return value;
    }
}
