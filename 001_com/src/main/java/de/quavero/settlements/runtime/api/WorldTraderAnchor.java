/*
 * A trader's position and facing, role, building, required free space and the area it is meant to
 * stand in.
 */
package de.quavero.settlements.runtime.api;

public record WorldTraderAnchor(String anchorId, WorldPoint position, double bodyYaw, double headYaw,
                                String traderRole, String buildingId, int requiredFreeWidth,
                                int requiredFreeHeight, int requiredFreeDepth, WorldTraderArea intendedArea) {
}
