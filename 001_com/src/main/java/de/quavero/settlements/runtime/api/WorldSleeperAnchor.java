/*
 * Places one sleeper in the world: a block position refined by offsets, body and head yaw and
 * pitch, entity type or mob pool, room and group, spawn weight, tier range, exterior and roof
 * permissions, pose, activation radius and delay, and a spawn probability held as a boxed Double,
 * so it can be null. The shorter constructor leaves the sleeper type null.
 */
package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.SleeperType;

/** A sleeper's block in the world; it stands at that block plus the offsets. A null sleeper type is an indoor sleeper. */
public record WorldSleeperAnchor(String anchorId, WorldPoint blockPosition, double offsetX, double offsetY, double offsetZ,
                                 double bodyYaw, double headYaw, double pitch, String entityType, String mobPool,
                                 String roomId, String groupId, boolean mandatory, double weight, int minimumTier,
                                 int maximumTier, boolean exteriorAllowed, boolean roofAllowed, String pose,
                                 double activationRadius, int activationDelayTicks, Double spawnProbability,
                                 SleeperType sleeperType) {
    /** An indoor (untyped) sleeper. */
    public WorldSleeperAnchor(String anchorId, WorldPoint blockPosition, double offsetX, double offsetY, double offsetZ,
                              double bodyYaw, double headYaw, double pitch, String entityType, String mobPool,
                              String roomId, String groupId, boolean mandatory, double weight, int minimumTier,
                              int maximumTier, boolean exteriorAllowed, boolean roofAllowed, String pose,
                              double activationRadius, int activationDelayTicks, Double spawnProbability) {
        // Passes null as the sleeper type and forwards every other value unchanged.
        this(anchorId, blockPosition, offsetX, offsetY, offsetZ, bodyYaw, headYaw, pitch, entityType, mobPool, roomId, groupId,
                mandatory, weight, minimumTier, maximumTier, exteriorAllowed, roofAllowed, pose, activationRadius,
                activationDelayTicks, spawnProbability, null);
    }
}
