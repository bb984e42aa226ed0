package de.quavero.settlements.runtime.api;

import java.util.UUID;

/** Progress of one quest on a POI; the revision counts phase changes. */
public record MissionProgress(UUID questUuid, UUID poiUuid, String capability, MissionPhase phase, int revision) {
    public MissionProgress advance(MissionPhase next) {
        return new MissionProgress(questUuid, poiUuid, capability, next, revision + 1);
    }
}
