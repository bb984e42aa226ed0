package de.quavero.settlements.runtime.worldgen.v3.zone;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import de.quavero.settlements.runtime.worldgen.zone.ZoneLayoutSnapshot;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The V4 zone topology of a world: the start forest in the middle, the burnt forest, desert and
 * snow sharing the second ring in seeded arcs, the radioactive zone outside them. Each ring is
 * wide enough for a city certificate square and its margin on both sides.
 */
public final class ZoneTopologyV4Factory {
    private static final int START_RADIUS = 2_000;
    private static final int MIDDLE_RADIUS = 6_000;
    private static final int OUTER_RADIUS = 11_000;
    private static final int BOUNDARY_AMPLITUDE = 128;
    private static final long BOUNDARY_SALT = 0x5a4f_4e45_5f42_4e44L;
    private static final long SECTOR_SALT = 0x5a4f_4e45_5f53_4543L;

    private ZoneTopologyV4Factory() {
    }

    public static ZoneTopologyV4 create(long worldSeed, String worldId) {
        long mix = CityWorldV3Math.mix64(worldSeed ^ SECTOR_SALT);
        // The three middle arcs take a third of a turn each, moved by up to 2,048 units per seed.
        int first = 21_845 + Math.floorMod((int) mix, 4_097) - 2_048;
        int second = 21_845 + Math.floorMod((int) (mix >>> 16), 4_097) - 2_048;
        int third = ZoneTopologyV4.TURN_UNITS - first - second;
        List<ZoneTopologyV4.RadialBand> bands = List.of(
                new ZoneTopologyV4.RadialBand(START_RADIUS, 0,
                        List.of(new ZoneTopologyV4.ZoneArc(MacroZone.START_FOREST, ZoneTopologyV4.TURN_UNITS))),
                new ZoneTopologyV4.RadialBand(MIDDLE_RADIUS, Math.floorMod((int) (mix >>> 32), ZoneTopologyV4.TURN_UNITS),
                        List.of(new ZoneTopologyV4.ZoneArc(MacroZone.BURNT_FOREST, first),
                                new ZoneTopologyV4.ZoneArc(MacroZone.DESERT, second),
                                new ZoneTopologyV4.ZoneArc(MacroZone.SNOW, third))),
                new ZoneTopologyV4.RadialBand(OUTER_RADIUS, 0,
                        List.of(new ZoneTopologyV4.ZoneArc(MacroZone.RADIOACTIVE, ZoneTopologyV4.TURN_UNITS))));
        String progression = "b7_settlements:zone_topology_v4|" + (worldId == null ? "" : worldId) + "|"
                + MacroZone.progressionOrder();
        return new ZoneTopologyV4(
                ZoneTopologyV4.CURRENT_SCHEMA_VERSION,
                ZoneTopologyV4.TOPOLOGY_VERSION,
                worldSeed,
                new ZoneLayoutSnapshot.Origin(0, 0),
                bands,
                1_024,
                BOUNDARY_AMPLITUDE,
                768,
                2_048,
                BOUNDARY_SALT,
                SECTOR_SALT,
                OUTER_RADIUS + 1_024,
                CityWorldV3Math.sha256(progression.getBytes(StandardCharsets.UTF_8)));
    }
}
