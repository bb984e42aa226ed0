package de.quavero.settlements.runtime.api;

import de.quavero.settlements.common.model.SleeperType;

public record WorldSleeperAnchor(String anchorId, WorldPoint position, double offsetX, double offsetY, double offsetZ,
                                 double bodyYaw, double headYaw, double pitch, String entityType, String mobPool,
                                 String roomId, String groupId, boolean mandatory, int weight, int minimumTier,
                                 int maximumTier, boolean exteriorAllowed, boolean roofAllowed, String pose,
                                 int activationRadius, int activationDelayTicks, double spawnProbability,
                                 SleeperType sleeperType) {
}
