package de.quavero.settlements.runtime.api;

public record WorldRallyAnchor(String anchorId, WorldPoint position, String blockFacing, String signFacing,
                               int activationRadius, boolean primary, String entranceId) {
}
