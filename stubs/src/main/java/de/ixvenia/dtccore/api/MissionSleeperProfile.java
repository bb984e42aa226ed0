// Stand-in for b7_core (de.ixvenia.dtccore.api.MissionSleeperProfile): the threat profile of one mission sleeper and the marker that confirms it on the entity.
package de.ixvenia.dtccore.api;

import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

public record MissionSleeperProfile(Profile profile, UUID poiId, UUID missionId, String anchorId) {
    public static final String MARKER_KEY = "b7_core.mission_sleeper_profile";
    private static final Set<String> SUPPORTED = Set.of("minecraft:zombie", "minecraft:husk", "minecraft:drowned",
            "minecraft:zombie_villager");

    public enum Profile { NORMAL, FERAL }

    public static boolean supported(String entityType) {
        return entityType != null && SUPPORTED.contains(entityType);
    }

    /** No marker, or this profile's own marker. */
    public boolean acceptsMarker(CompoundTag data) {
        return !data.contains(MARKER_KEY) || marker().equals(data.getString(MARKER_KEY));
    }

    public boolean matches(Entity entity) {
        return marker().equals(entity.getPersistentData().getString(MARKER_KEY));
    }

    public void mark(Entity entity) {
        entity.getPersistentData().putString(MARKER_KEY, marker());
    }

    private String marker() {
        return profile.name() + ":" + missionId + ":" + anchorId;
    }
}
