package de.quavero.settlements.runtime.api;

/**
 * Phases of a mission on a POI: OFFERED, STARTED, RALLY_ACTIVE, OBJECTIVE_ACTIVE, RETURN_REQUIRED,
 * COMPLETED, one step at a time; any open phase may fail or be abandoned.
 */
public enum MissionPhase {
    OFFERED, STARTED, RALLY_ACTIVE, OBJECTIVE_ACTIVE, RETURN_REQUIRED, COMPLETED, FAILED, ABANDONED;

    public boolean terminal() {
        return this == COMPLETED || this == FAILED || this == ABANDONED;
    }

    public boolean canTransitionTo(MissionPhase target) {
        if (terminal() || target == null) return false;
        if (target == FAILED || target == ABANDONED) return true;
        return target.ordinal() == ordinal() + 1 && target != FAILED;
    }
}
