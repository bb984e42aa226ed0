/*
 * Holds one validated, placeable vehicle. The compact constructor copies the zone and context
 * sets. It rejects a template that has no weight, zones or contexts, a rear offset outside its
 * forward/right envelope or at (0, 0), or negative clearance or retry limits. envelopeCellCount
 * gives the size of that envelope in cells.
 */
package de.quavero.settlements.runtime.worldgen.vehicle;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Set;

/** One placeable two-part vehicle: its parts, shape, weight, zones, contexts and placement limits. */
public record VehicleTemplate(
        String groupId,
        String primaryRegistryId,
        String secondaryRegistryId,
        int weight,
        Set<MacroZone> zones,
        Set<Context> allowedContexts,
        boolean parked,
        int rearForwardOffset,
        int rearRightOffset,
        int minimumEnvelopeForward,
        int maximumEnvelopeForward,
        int minimumEnvelopeRight,
        int maximumEnvelopeRight,
        int clearanceBlocks,
        int maxPlacementRetries) {
    public enum Context { ROAD_EDGE, WILDERNESS }

    public VehicleTemplate {
        // Set.copyOf stores immutable copies and throws on a null set or a null element, so the
        // emptiness checks below run on the copies.
        zones = Set.copyOf(zones);
        allowedContexts = Set.copyOf(allowedContexts);
        if (weight < 1 || zones.isEmpty() || allowedContexts.isEmpty()) {
            throw new IllegalArgumentException("vehicle " + groupId + " needs a weight, zones and contexts");
        }
        // Each envelope range is inclusive and must not be inverted. Because && binds tighter than
        // ||, the last clause rejects only a rear offset of exactly (0, 0).
        if (minimumEnvelopeForward > maximumEnvelopeForward || minimumEnvelopeRight > maximumEnvelopeRight
                || rearForwardOffset < minimumEnvelopeForward || rearForwardOffset > maximumEnvelopeForward
                || rearRightOffset < minimumEnvelopeRight || rearRightOffset > maximumEnvelopeRight
                || rearForwardOffset == 0 && rearRightOffset == 0) {
            throw new IllegalArgumentException("vehicle " + groupId + " rear part lies outside its envelope");
        }
        // Zero is allowed for both limits; only negative values fail.
        if (clearanceBlocks < 0 || maxPlacementRetries < 0) {
            throw new IllegalArgumentException("vehicle " + groupId + " has negative placement limits");
        }
    }

    /**
     * Counts the cells of the inclusive envelope. For example, forward -2..1 and right 0..1 give 4
     * * 2 = 8.
     */
    public int envelopeCellCount() {
        return (maximumEnvelopeForward - minimumEnvelopeForward + 1) * (maximumEnvelopeRight - minimumEnvelopeRight + 1);
    }
}
