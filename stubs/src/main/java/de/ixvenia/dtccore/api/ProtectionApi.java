// Stand-in for b7_core (de.ixvenia.dtccore.api.ProtectionApi): protections granted per player; a grant is new only once.
package de.ixvenia.dtccore.api;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.player.Player;

public final class ProtectionApi {
    private static final Map<UUID, Set<ProtectionType>> GRANTED = new ConcurrentHashMap<>();

    private ProtectionApi() {}

    public static boolean grant(Player player, ProtectionType type) {
        Set<ProtectionType> granted = GRANTED.computeIfAbsent(player.getUUID(), id -> EnumSet.noneOf(ProtectionType.class));
        synchronized (granted) {
            return granted.add(type);
        }
    }
}
