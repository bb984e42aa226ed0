/*
 * A rally point with facings, activation radius, primary flag and entrance id.
 */
package de.quavero.settlements.runtime.api;

public record WorldRallyAnchor(String anchorId, WorldPoint position, String blockFacing, String signFacing,
                               double activationRadius, boolean primary, String entranceId) {
}
