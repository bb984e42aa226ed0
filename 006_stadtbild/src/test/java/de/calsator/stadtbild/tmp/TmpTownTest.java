package de.calsator.stadtbild.tmp;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainGeometryV6;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;
import com.ixnovik.cities.city.v6.V6Character;
import com.ixnovik.cities.city.v6.V6TownPlanner;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TmpTownTest {
    @Test
    void load(@TempDir Path dir) throws Exception {
        StandInLauncher launcher = StandInLauncher.start(dir, false);
        try {
            var geometry = CapitalTerrainGeometryV6.of(42L, MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST);
            var catalog = List.of(new V5TownPlan.Footprint("b7_cities:laden1", 9, 9, V5TownPlan.Side.S, 4, 8, Set.of("industrie", "land", "villen"), 400));
            V5TownPlan town = V6TownPlanner.plan(new V6TownPlanner.Request(42L, V6Character.PINE, geometry.shape().tiles().size(),
                    catalog, Map.of("b7_cities:laden1", "shop"), Map.of(), geometry.shape()));
            var surface = new V5SurfacePlan(DtcBiomeRole.PINE_FOREST, "b7_cities:capital-pine_forest", 70, geometry.planOriginX(0), geometry.planOriginZ(0), town);
            var ids = new java.util.TreeMap<String, Integer>();
            for (var c : surface.indexedChunks()) for (var w : surface.writesForChunk(c.x(), c.z())) ids.merge(String.valueOf(BuiltInRegistries.BLOCK.getKey(w.state().getBlock())), 1, Integer::sum);
            ids.forEach((k, v) -> System.out.println("ID " + k + " " + v));
        } finally {
            launcher.stop();
        }
    }
}
