package de.ixvenia.b7overgrowth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainGeometryV6;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;
import com.ixnovik.cities.city.v6.V6Character;
import com.ixnovik.cities.city.v6.V6TownPlanner;
import de.ixvenia.b7overgrowth.gen.ShopKinds;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher starts b7_overgrowth (with the client side, which builds the creative tabs); a V6 capital town is then built as b7_cities builds it. */
class B7OvergrowthStartTest {
    @TempDir
    static Path gameDir;
    static StandInLauncher launcher;
    /** Ids of the blocks the town writes. */
    static final Set<ResourceLocation> written = new HashSet<>();

    @BeforeAll
    static void startAndBuildTown() {
        launcher = StandInLauncher.start(gameDir, true);
        var geometry = CapitalTerrainGeometryV6.of(42L, MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST);
        var catalog = List.of(new V5TownPlan.Footprint("b7_cities:laden1", 9, 9, V5TownPlan.Side.S, 4, 8, Set.of("industrie", "land", "villen"), 400));
        V5TownPlan town = V6TownPlanner.plan(new V6TownPlanner.Request(42L, V6Character.PINE, geometry.shape().tiles().size(),
                catalog, Map.of("b7_cities:laden1", "shop"), Map.of(), geometry.shape()));
        var surface = new V5SurfacePlan(DtcBiomeRole.PINE_FOREST, "b7_cities:capital-pine_forest", 70, geometry.planOriginX(0), geometry.planOriginZ(0), town);
        for (var chunk : surface.indexedChunks()) {
            surface.writesForChunk(chunk.x(), chunk.z()).forEach(w -> written.add(BuiltInRegistries.BLOCK.getKey(w.state().getBlock())));
        }
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /** OG1: its five blocks, their items and its tab are registered. */
    @Test
    void blocksItemsAndTabAreRegistered() {
        List<String> names = List.of("weeds", "asphalt_weeds", "asphalt_weeds_dry", "sidewalk_moss", "sidewalk_weeds_dry");
        for (String name : names) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(B7Overgrowth.MOD_ID, name);
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id), name);
            assertTrue(BuiltInRegistries.ITEM.containsKey(id), name);
        }
        var tab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath(B7Overgrowth.MOD_ID, "overgrowth"));
        assertEquals(names.size(), tab.getDisplayItems().size());
    }

    /** OG2: the town's garages get b7_furniture's garage doors, and each run of them is rolled into its garage roller of the door's colour. */
    @Test
    void garagesGetFurnitureGarageDoors() {
        for (String colour : List.of("white", "gray", "silver", "black")) {
            assertTrue(written.contains(ResourceLocation.parse("b7_furniture:garage_roller_" + colour + "_4x3")), colour);
        }
        assertTrue(ShopKinds.GARAGE_ROLL.get() > 0);
        assertEquals(0, ShopKinds.GARAGE_KEPT.get());
    }

    /** OG3: the town's shop houses get a shop kind when they furnish their shop room, a kebab shop its spit machine and a kiosk its counter items. */
    @Test
    void shopsGetAKindAndMachines() {
        assertTrue(ShopKinds.DECIDED.get() > 0 && ShopKinds.MACHINES.get() > 0 && ShopKinds.COUNTER_ITEMS.get() > 0, ShopKinds.stats());
        assertTrue(written.contains(ResourceLocation.parse("b7_furniture:gastro_doner_spit")));
    }
}
