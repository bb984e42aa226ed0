package de.quavero.settlements.common.vehicle;

import java.util.List;

/**
 * The reviewed two-part vehicles: the block of each part, where the rear part sits relative to the front part
 * (forward, right of the front's facing), and the envelope of cells the whole vehicle covers around its front part.
 */
public record VehicleProfileDocument(int schemaVersion, List<Profile> profiles) {
    public record Profile(String groupId, String primaryRegistryId, String secondaryRegistryId,
                          int rearForwardOffset, int rearRightOffset,
                          int minimumEnvelopeForward, int maximumEnvelopeForward,
                          int minimumEnvelopeRight, int maximumEnvelopeRight) {}
}
