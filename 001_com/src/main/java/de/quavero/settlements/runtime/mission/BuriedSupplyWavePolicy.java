package de.quavero.settlements.runtime.mission;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/** The zombie wave of one refinement stage of a buried-supply search. */
final class BuriedSupplyWavePolicy {
    private BuriedSupplyWavePolicy() {}

    /**
     * One wave: its stable id, the mission, the refinement stage it belongs to and its size. Every
     * zombie slot has a stable entity UUID derived from the wave id, so a reloaded zombie is
     * recognised as the same member of the wave.
     */
    record Wave(UUID waveId, UUID missionId, int refinementStage, int zombieCount) {
        Wave {
            Objects.requireNonNull(waveId);
            Objects.requireNonNull(missionId);
            if (refinementStage < 0 || zombieCount < 0 || zombieCount > 31) {
                throw new IllegalArgumentException("invalid buried wave");
            }
        }

        UUID entityId(int slot) {
            if (slot < 0 || slot >= zombieCount) throw new IndexOutOfBoundsException(slot);
            return UUID.nameUUIDFromBytes((waveId + ":" + slot).getBytes(StandardCharsets.UTF_8));
        }
    }
}
