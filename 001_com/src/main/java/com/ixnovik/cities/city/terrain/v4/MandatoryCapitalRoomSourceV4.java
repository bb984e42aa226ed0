package com.ixnovik.cities.city.terrain.v4;

import java.util.List;

/**
 * Supplies the rooms from which mandatory capital regions are planned.
 */
public interface MandatoryCapitalRoomSourceV4 {
    String macroLayoutRootSha256();

    List<Room> mandatoryRooms(
        long worldSeed,
        String dimensionId
    );

    /**
     * Profile-aware variant; by default the profile is ignored and
     * {@link #mandatoryRooms(long, String)} is used.
     */
    default List<Room> mandatoryRooms(
        final long worldSeed,
        final String dimensionId,
        final CapitalTerrainProfileV4 profile
    ) {
        // Implementations that depend on the profile must override this; otherwise every profile
        // gets the same rooms.
        return mandatoryRooms(worldSeed, dimensionId);
    }

    record Room(
        MandatoryCapitalRegionsV4.BiomeRole biomeRole,
        String biomeId,
        int centerX,
        int centerZ,
        int suggestedGroundY,
        MandatoryCapitalRegionsV4.Bounds availableBounds
    ) {}
}
