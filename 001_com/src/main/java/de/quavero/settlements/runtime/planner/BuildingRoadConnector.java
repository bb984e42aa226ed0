package de.quavero.settlements.runtime.planner;

import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;
import de.quavero.settlements.common.transform.CoordinateTransform;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Where a building meets its road, in the building's authoring coordinates. A connector with a
 * blank id is the legacy stand-in for buildings without an authored road frontage.
 */
public record BuildingRoadConnector(
        String connectorId,
        BlockPosition localPosition,
        CardinalDirection localSide,
        int roadSurfaceY,
        int requiredLotWidth,
        int distanceToRoadEdge,
        String requiredRoadProfile,
        Set<QuarterRotation> allowedRotations,
        int connectorWidth,
        String connectionCategory
) {
    public BuildingRoadConnector {
        connectorId = connectorId == null ? "" : connectorId;
        Objects.requireNonNull(localPosition, "localPosition");
        Objects.requireNonNull(localSide, "localSide");
        requiredRoadProfile = requiredRoadProfile == null ? "" : requiredRoadProfile;
        allowedRotations = allowedRotations == null || allowedRotations.isEmpty()
                ? Set.copyOf(EnumSet.allOf(QuarterRotation.class))
                : Set.copyOf(EnumSet.copyOf(allowedRotations));
    }

    /** A connector with no authored position: the frontage side of a plain rectangular lot. */
    public static BuildingRoadConnector legacy(String roadProfile, CardinalDirection frontageSide,
                                               Set<QuarterRotation> allowedRotations, int frontageWidth) {
        return new BuildingRoadConnector("", new BlockPosition(0, 0, 0), frontageSide, 0, frontageWidth, 0,
                roadProfile, allowedRotations, 0, null);
    }

    public boolean authored() {
        return !connectorId.isBlank();
    }

    public boolean allows(QuarterRotation rotation) {
        return allowedRotations.contains(rotation);
    }

    /**
     * Places the connector the way the building is placed: mirror across X, turn, then move the
     * authoring origin onto the target origin. The road surface keeps its height above the origin.
     */
    public Transformed transformAround(BlockPosition authoringOrigin, BlockPosition targetOrigin,
                                       QuarterRotation rotation, boolean mirrored) {
        AssetTransform transform = new AssetTransform(rotation, mirrored);
        BlockPosition position = CoordinateTransform.transformAround(localPosition, authoringOrigin, targetOrigin,
                transform);
        CardinalDirection side = localSide;
        if (mirrored && (side == CardinalDirection.EAST || side == CardinalDirection.WEST)) {
            side = side.opposite();
        }
        side = side.rotateClockwise(rotation.quarterTurnsClockwise());
        int surfaceY = Math.addExact(targetOrigin.y(), Math.subtractExact(roadSurfaceY, authoringOrigin.y()));
        return new Transformed(connectorId, position, side, surfaceY, requiredLotWidth, distanceToRoadEdge,
                requiredRoadProfile, connectorWidth, connectionCategory);
    }

    /** The connector turned (and mirrored) in place, around the authoring origin. */
    public Transformed transform(QuarterRotation rotation, boolean mirrored) {
        BlockPosition origin = new BlockPosition(0, 0, 0);
        return transformAround(origin, origin, rotation, mirrored);
    }

    /** A connector placed in the world. */
    public record Transformed(
            String connectorId,
            BlockPosition position,
            CardinalDirection side,
            int roadSurfaceY,
            int requiredLotWidth,
            int distanceToRoadEdge,
            String requiredRoadProfile,
            int connectorWidth,
            String connectionCategory
    ) {
    }
}
