package de.quavero.settlements.runtime.api;

import java.util.UUID;

/** The fetch candidate chosen for a quest. */
public record FetchAssignment(UUID questUuid, UUID poiUuid, String candidateId, WorldPoint position,
                              long selectionSeed) {
}
