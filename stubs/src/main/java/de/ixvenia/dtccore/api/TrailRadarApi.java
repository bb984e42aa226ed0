// Stand-in for b7_core (de.ixvenia.dtccore.api.TrailRadarApi): the animal-trail view the core keeps for the local player; hidden until the core tracks a trail.
package de.ixvenia.dtccore.api;

import java.util.List;

public final class TrailRadarApi {
    public enum Phase { HIDDEN, SEARCHING, NO_TRAIL, TRACKING }

    public record Marker(String species, double x, double z) {
    }

    public record View(Phase phase, String dimension, int remainingTicks, List<Marker> markers) {
        public static final View HIDDEN = new View(Phase.HIDDEN, "", 0, List.of());
    }

    private static volatile View view = View.HIDDEN;

    private TrailRadarApi() {}

    public static View view() {
        return view;
    }
}
