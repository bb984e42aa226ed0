/*
 * Holds a per-player cache of PlayerState records keyed by player UUID, and clears sleeper state
 * when a property's mission is reset. resetForMission clears the property's saved activation,
 * discards monsters tied to the property, and drops cached state for players on that property.
 * Cache entries are also dropped for a player on a property check or removal, and for everyone on
 * clear.
 */
package de.quavero.settlements.runtime.mission;

import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;

public final class ExplorationSleeperService {
    /**
     * Keyed by player UUID and never shared outside this instance.
     */
    private final Map<UUID, PlayerState> players = new HashMap<>();

    /** Forgets the cached state of the player. */
    public void onPropertyCheck(ServerPlayer player, PoiRecord property) {
        players.remove(player.getUUID());
    }

    /** Clears the property's sleeper activation, discards its leftover sleepers and forgets player state on it. */
    public void resetForMission(ServerLevel level, PoiRecord property) {
        var data = SettlementIndexSavedData.get(level.getServer());
        data.clearMissionActivation(activationId(property.poiUuid()));
        var tag = MissionSleeperSpawner.explorationTag(property.poiUuid());
        var bounds = property.propertyBounds();
        // Property bounds are inclusive block coordinates, so 1.0 is added to cover the last block
        // before inflating 64 blocks horizontally and 16 vertically. Bounds x 0..15 give a box
        // from 0 to 16, widened to -64 through 80.
        var area = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                bounds.maxX() + 1.0, bounds.maxY() + 1.0, bounds.maxZ() + 1.0).inflate(64.0, 16.0, 64.0);
        // Discards a monster if it carries this property's exploration tag, or if it is a mission
        // sleeper whose mission has reached a terminal phase on this property.
        level.getEntitiesOfClass(Monster.class, area,
                monster -> monster.getTags().contains(tag)
                        || terminalMissionSleeper(data, property.poiUuid(), monster.getTags()))
                .forEach(Entity::discard);
        players.entrySet().removeIf(entry -> property.poiUuid().equals(entry.getValue().poiUuid()));
    }

    /**
     * True only when the tags give an exact mission UUID, the index has progress for it, that
     * progress belongs to propertyId, and its phase is terminal. Any missing step yields false.
     */
    static boolean terminalMissionSleeper(SettlementIndexSavedData index,
            UUID propertyId, Set<String> tags) {
        return MissionSleeperSpawner.exactMissionUuid(tags)
                .flatMap(index::missionProgress)
                .filter(progress -> progress.poiUuid().equals(propertyId)
                        && progress.phase().terminal())
                .isPresent();
    }

    public void remove(ServerPlayer player) {
        players.remove(player.getUUID());
    }

    public void clear() {
        players.clear();
    }

    /**
     * Name-based UUID from a prefixed string, so the same property always maps to the same
     * activation id.
     */
    static UUID activationId(UUID propertyId) {
        return UUID.nameUUIDFromBytes(("dtc-exploration-sleepers:" + propertyId)
                .getBytes(StandardCharsets.UTF_8));
    }

    private record PlayerState(String dimension, UUID poiUuid, long blockPosition, boolean suppressed,
                               boolean spectator, Set<String> rooms) {
        /**
         * The parameters named bounds and ready are compared with suppressed and spectator.
         */
        boolean sameCheck(String value, UUID id, long position, boolean bounds, boolean ready) {
            return dimension.equals(value) && Objects.equals(poiUuid, id) && blockPosition == position
                    && suppressed == bounds && spectator == ready;
        }

        boolean sameProperty(String value, UUID id) {
            return dimension.equals(value) && Objects.equals(poiUuid, id);
        }
    }
}
