// Stand-in for b7_core (de.ixvenia.dtccore.api.DangerZoneApi): providers are registered by id; the first one that answers decides the zone.
package de.ixvenia.dtccore.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.server.level.ServerLevel;

public final class DangerZoneApi {
    @FunctionalInterface
    public interface Provider {
        DangerZone zoneAt(ServerLevel level, int x, int z);
    }

    private static final Map<String, Provider> PROVIDERS = new ConcurrentHashMap<>();

    private DangerZoneApi() {}

    public static void registerProvider(String id, Provider provider) {
        if (PROVIDERS.putIfAbsent(id, provider) != null) throw new IllegalStateException("danger zone provider already registered: " + id);
    }

    public static DangerZone zoneAt(ServerLevel level, int x, int z) {
        for (Provider provider : PROVIDERS.values()) {
            DangerZone zone = provider.zoneAt(level, x, z);
            if (zone != null) return zone;
        }
        return DangerZone.START_FOREST;
    }
}
