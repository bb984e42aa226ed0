package com.ixnovik.cities.city.v5.runtime;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainGeometryV6;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v6.V6Character;
import com.ixnovik.cities.city.v6.V6TownPlanner;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/** CC3: a V6 town planned inside the pine capital's outline keeps its gates open and writes surface blocks. */
class V6CapitalTownTest {
    @Test
    void pineCapitalTownPlansAndWritesItsStreets() {
        Blocks.AIR.defaultBlockState(); // the host registers the vanilla blocks before any world is built
        long worldSeed = 42L;
        var geometry = CapitalTerrainGeometryV6.of(worldSeed, MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST);
        var shape = geometry.shape();
        var catalog = List.of(
                new V5TownPlan.Footprint("b7_cities:haus1", 11, 9, V5TownPlan.Side.S, 5, 8, Set.of("wohnen"), 400),
                new V5TownPlan.Footprint("b7_cities:laden1", 9, 9, V5TownPlan.Side.S, 4, 8, Set.of("industrie", "land", "villen"), 400));
        Map<String, String> categories = Map.of("b7_cities:haus1", "house", "b7_cities:laden1", "shop");
        V5TownPlan town = V6TownPlanner.plan(new V6TownPlanner.Request(worldSeed, V6Character.PINE,
                shape.tiles().size(), catalog, categories, Map.of(), shape));
        V6TownPlanner.requireCapital(town, shape, List.of());
        assertFalse(town.streets().isEmpty());
        assertFalse(town.lots().isEmpty());

        var surface = new V5SurfacePlan(DtcBiomeRole.PINE_FOREST, "b7_cities:capital-pine_forest", 70,
                geometry.planOriginX(0), geometry.planOriginZ(0), town);
        assertTrue(surface.indexedChunks().stream()
                .anyMatch(chunk -> !surface.writesForChunk(chunk.x(), chunk.z()).isEmpty()));
    }
}
