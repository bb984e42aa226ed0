// Stand-in for b7_core (de.ixvenia.dtccore.api.RecoveryRadarApi): the recovery markers (dropped backpacks) the core tracks for the local player.
package de.ixvenia.dtccore.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RecoveryRadarApi {
    public record Marker(String dimension, int x, int y, int z) {
    }

    private static final List<Marker> MARKERS = new CopyOnWriteArrayList<>();

    private RecoveryRadarApi() {}

    public static List<Marker> markers() {
        return List.copyOf(MARKERS);
    }
}
