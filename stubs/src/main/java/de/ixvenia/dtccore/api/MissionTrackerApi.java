// Stand-in for b7_core (de.ixvenia.dtccore.api.MissionTrackerApi): mods register mission providers by id; the core's own mission HUD is not part of the stand-in.
package de.ixvenia.dtccore.api;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class MissionTrackerApi {
    public enum Kind { MISSION, TRADE_ROUTE }

    public record ActiveMission(String id, Kind kind, String titleKey, String descriptionKey, String phaseKey, String detail,
                                int tier, int requiredMask, int objectiveMask, int areaState, int areaSeconds, boolean tracked) {
    }

    public record CompletedMission(String id, Kind kind, String titleKey, String detail, int tier) {
    }

    public record Snapshot(long revision, Optional<ActiveMission> active, List<CompletedMission> completed) {
        public static final Snapshot EMPTY = new Snapshot(0L, Optional.empty(), List.of());
    }

    public interface Provider {
        Snapshot snapshot();

        void setTracked(String id, boolean tracked);
    }

    private static final Map<String, Provider> PROVIDERS = new ConcurrentHashMap<>();

    private MissionTrackerApi() {}

    public static void registerProvider(String id, Provider provider) {
        PROVIDERS.put(id, provider);
    }

    /** Whether the core's own mission HUD is on screen; the stand-in has none. */
    public static boolean externalHudVisible() {
        return false;
    }
}
