/*
 * Each server tick, works out which settlement property every online player stands in. It sends
 * the POI tier HUD when a player enters a property that has a mission tier. Per-player state,
 * keyed by UUID, records the current POI and dimension, plus which POI was last shown and when; a
 * player is skipped while the POI and dimension stay the same. remove and clear drop this state
 * and forward the same call to the exploration sleeper service.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.network.PoiTierHudPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/** Sends the POI tier HUD when a player's current property changes. */
public final class PoiEntryHudService {
    static final int SAME_PROPERTY_COOLDOWN_TICKS = 60;

    private final ExplorationSleeperService explorationSleepers;
    private final Map<UUID, EntryState> states = new HashMap<>();

    public PoiEntryHudService() {
        this(new ExplorationSleeperService());
    }

    public PoiEntryHudService(ExplorationSleeperService explorationSleepers) {
        this.explorationSleepers = explorationSleepers;
    }

    public void tick(MinecraftServer server) {
        final var tick = server.getTickCount();
        final var index = SettlementIndexSavedData.get(server);
        for (final var player : server.getPlayerList().getPlayers()) {
            // A player seen for the first time gets an empty state with no POI shown.
            final var previous = states.getOrDefault(player.getUUID(), EntryState.empty());
            final var dimension = player.level().dimension().location().toString();
            final var property = index.propertyAt(dimension, player.blockPosition()).orElse(null);
            final var current = property == null ? null : property.poiUuid();
            if (Objects.equals(previous.currentPoi(), current) && previous.dimension().equals(dimension)) {
                continue;
            }

            // The new position is stored even when no HUD is sent, so a suppressed entry is not
            // retried while the player stays put.
            var next = previous.withCurrent(dimension, current);
            if (property != null
                    && property.missionTier() != null
                    && shouldShow(property.poiUuid(), previous.lastShownPoi(),
                    tick, previous.lastShownTick())
                    && player.connection != null) {
                PacketDistributor.sendToPlayer(player,
                        new PoiTierHudPayload(property.missionTier().level()));
                next = next.withShown(property.poiUuid(), tick);
            }
            states.put(player.getUUID(), next);
        }
    }

    public void remove(ServerPlayer player) {
        states.remove(player.getUUID());
        explorationSleepers.remove(player);
    }

    public void clear() {
        states.clear();
        explorationSleepers.clear();
    }

    int trackedPlayers() {
        return states.size();
    }

    static boolean shouldShow(UUID currentPoi, UUID lastShownPoi, int tick, int lastShownTick) {
        // Example: POI A is shown at tick 90, and the player leaves and re-enters A at tick 130.
        // The gap of 40 is below 60, so nothing is sent; re-entering at tick 150 would show it. A
        // different POI is always shown.
        return !currentPoi.equals(lastShownPoi) || tick - lastShownTick >= SAME_PROPERTY_COOLDOWN_TICKS;
    }

    private record EntryState(
            String dimension,
            UUID currentPoi,
            UUID lastShownPoi,
            int lastShownTick) {

        static EntryState empty() {
            // lastShownPoi is null, so the first property entered is always shown. The far-past
            // tick keeps the subtraction in shouldShow from overflowing while tick counts stay
            // below about one billion.
            return new EntryState("", null, null, Integer.MIN_VALUE / 2);
        }

        EntryState withCurrent(String dimension, UUID poi) {
            return new EntryState(dimension, poi, lastShownPoi, lastShownTick);
        }

        EntryState withShown(UUID poi, int tick) {
            return new EntryState(dimension, currentPoi, poi, tick);
        }
    }
}
