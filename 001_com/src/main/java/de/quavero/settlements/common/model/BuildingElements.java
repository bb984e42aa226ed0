/*
 * Groups the building records that a building definition carries, all of them plain data built
 * from Geometry's positions, bounds, facings, offsets and rotations. Other records refer to one
 * another only by string id, such as roomId, groupId, entranceId and buildingId. The records do
 * not check ranges or resolve those ids. GenericMarker is the only record that copies its
 * collection.
 */
package de.quavero.settlements.common.model;

import de.quavero.settlements.common.model.Geometry.BlockPosition;
import de.quavero.settlements.common.model.Geometry.Bounds;
import de.quavero.settlements.common.model.Geometry.Facing;
import de.quavero.settlements.common.model.Geometry.Offset;
import de.quavero.settlements.common.model.Geometry.QuarterRotation;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** The authored elements of a building definition, all in the asset's local coordinates. */
public final class BuildingElements {
    private BuildingElements() {
    }

    public record Anchor(String anchorId, BlockPosition position, Facing facing) {
    }

    public record RallyAnchor(String anchorId, BlockPosition position, Facing blockFacing, Facing signFacing,
                              int activationRadius, boolean primary, String entranceId) {
    }

    /**
     * The tier bounds, weight, spawn probability and activation values are stored as given, with
     * no range checks.
     */
    public record SleeperAnchor(String anchorId, BlockPosition blockPosition, Offset offset, double bodyYaw,
                                double headYaw, double pitch, String entityType, String mobPool, String roomId,
                                String groupId, boolean mandatory, int weight, int minimumTier, int maximumTier,
                                boolean exteriorAllowed, boolean roofAllowed, String pose, int activationRadius,
                                int activationDelayTicks, double spawnProbability, SleeperType sleeperType) {
    }

    /**
     * sleeperGroups is stored as given, not copied.
     */
    public record Room(String roomId, Bounds bounds, boolean interior, boolean exterior, boolean roof,
                       List<String> sleeperGroups) {
    }

    public record FetchCandidate(String candidateId, String candidateGroup, BlockPosition position, Facing facing,
                                 double weight, String roomId, int minimumTier, int maximumTier,
                                 int fallbackPriority) {
    }

    public record RequiredSpace(int width, int height, int depth) {
    }

    /**
     * requiredFreeSpace gives the width, height and depth the trader needs around its anchor.
     */
    public record TraderAnchor(String anchorId, BlockPosition position, double bodyYaw, double headYaw,
                               String traderRole, String buildingId, RequiredSpace requiredFreeSpace) {
    }

    public record GenericMarker(String markerId, String markerType, BlockPosition position, Facing facing,
                                Map<String, String> settings) {
        public GenericMarker {
            // A null settings map becomes empty; Map.copyOf makes it unmodifiable and throws on
            // null keys or values.
            settings = settings == null ? Map.of() : Map.copyOf(settings);
        }
    }

    /**
     * allowedRotations is stored as given, not copied, so later changes to the caller's set show
     * through.
     */
    public record RoadFrontage(String connectorId, BlockPosition position, Facing side, int roadSurfaceY,
                               int requiredLotWidth, int distanceToRoadEdge, String requiredRoadProfile,
                               Set<QuarterRotation> allowedRotations, int connectorWidth,
                               String connectionCategory) {
    }

    /** Result of the loot scan that authored the loot nodes; it carries the hash it was made for. */
    public record LootScan(String contentHash, int nodeCount) {
    }
}
