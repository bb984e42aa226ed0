package de.quavero.settlements.runtime.mission;

import java.util.UUID;

/** Stored trader state of one settlement: activated, spawned, and the entity UUID it claimed. */
public record TraderSpawnState(UUID settlementUuid, boolean activated, boolean spawned, UUID entityUuid) {}
