package de.quavero.settlements.runtime.client;

import de.quavero.settlements.runtime.network.RadarSnapshotPayload;

/** Turns a radar snapshot into the one target the compass points at. */
final class RadarPresentationModel {
    enum State { TRADER, MISSION_RALLY, MISSION_OBJECTIVE, RETURN_TO_TRADER }

    /** What the compass tracks; smoothing restarts when it changes. */
    record Identity(String targetKey, State state) {
    }

    record Target(Identity identity, State state, String dimension, int x, int y, int z, int tier, String symbol,
                  String missionType, int objectiveTargetKind) {
    }

    private RadarPresentationModel() {
    }

    /**
     * The snapshot's primary marker: the rally point or objective while a mission is in that phase,
     * the route destination for a trade route, otherwise the trader (a return to the trader once
     * the objective is done). Null when the snapshot has no marker.
     */
    static Target target(RadarSnapshotPayload snapshot) {
        if (snapshot == null) {
            return null;
        }
        if (!snapshot.missionPresent()) {
            return traderOnly(snapshot);
        }
        State state = switch (snapshot.missionPhase()) {
            case "TRAVEL_TO_RALLY" -> State.MISSION_RALLY;
            case "OBJECTIVE_ACTIVE" -> State.MISSION_OBJECTIVE;
            case "TRADE_ROUTE" -> State.TRADER;
            default -> State.RETURN_TO_TRADER;
        };
        if (snapshot.primaryTargetKey().isEmpty()) {
            return null;
        }
        return new Target(new Identity(snapshot.primaryTargetKey(), state), state, snapshot.primaryDimension(),
                snapshot.primaryX(), snapshot.primaryY(), snapshot.primaryZ(), snapshot.primaryTier(),
                snapshot.primarySymbol(), snapshot.missionType(), snapshot.objectiveTargetKind());
    }

    /** The trader marker alone, ignoring any mission; null when the snapshot names no trader. */
    static Target traderOnly(RadarSnapshotPayload snapshot) {
        if (snapshot == null || snapshot.traderTargetKey().isEmpty()) {
            return null;
        }
        return new Target(new Identity(snapshot.traderTargetKey(), State.TRADER), State.TRADER, snapshot.traderDimension(),
                snapshot.traderX(), snapshot.traderY(), snapshot.traderZ(), snapshot.traderTier(),
                snapshot.traderSymbol(), "", 0);
    }
}
