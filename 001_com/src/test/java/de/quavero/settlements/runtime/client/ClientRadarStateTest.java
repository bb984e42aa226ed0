package de.quavero.settlements.runtime.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;
import java.util.List;
import org.junit.jupiter.api.Test;

class ClientRadarStateTest {
    private static RadarSnapshotPayload snapshot(long revision, boolean mission, String phase) {
        return new RadarSnapshotPayload(revision, "trader/1", "Trader", "PINE_TRADER", 2, "minecraft:overworld", 10, 64, 20,
                mission, mission ? "m-1" : "", mission ? "FETCH_TOOLS" : "", 2, phase, 0, 0, 0, 0,
                mission ? "mission/m-1/rally" : "trader/1", "cabin_01", "RALLY", 2, "minecraft:overworld", -30, 70, 5, List.of());
    }

    /** ST20: the radar snapshot reaches the client through the handler registered at client setup and aims the compass by mission stage. */
    @Test
    void radarSnapshotAimsTheCompassAtTheMissionStage() {
        RuntimeClientRegistration.registerPayloadHandlers(null);
        ClientRadarState.reset();
        assertNull(ClientRadarState.currentTarget());

        Port211.handleClient(snapshot(5, true, "TRAVEL_TO_RALLY"), null);
        RadarPresentationModel.Target rally = ClientRadarState.currentTarget();
        assertEquals(RadarPresentationModel.State.MISSION_RALLY, rally.state());
        assertEquals(-30, rally.x());

        // An older snapshot arriving late is ignored; a newer one without a mission points back at the trader.
        Port211.handleClient(snapshot(4, false, ""), null);
        assertEquals(-30, ClientRadarState.currentTarget().x());
        Port211.handleClient(snapshot(6, false, ""), null);
        assertEquals(RadarPresentationModel.State.TRADER, ClientRadarState.currentTarget().state());
        assertEquals(10, ClientRadarState.currentTarget().x());

        // A target due east of a player looking south sits a quarter turn to the left (-90 degrees) on the compass.
        assertEquals(-90.0D, CompassMath.relativeDegrees(0, 0, 0.0F, 10, 0), 1.0E-9D);
        ClientRadarState.reset();
    }
}
