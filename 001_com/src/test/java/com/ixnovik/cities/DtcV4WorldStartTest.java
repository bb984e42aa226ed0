package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.compat.settlements.CitiesNativeTraderProvider;
import com.ixnovik.cities.compat.settlements.CitiesTraderSiteNavigation;
import com.ixnovik.cities.water.WaterSupplyService;
import com.ixnovik.roadnetwork.corridor.CorridorLifecycle;
import com.ixnovik.roadnetwork.corridor.CorridorNetwork;
import de.calsator.world.port262.city.CityBerrySafety;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.settlements.runtime.DtcSettlements;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.network.TraderHatchReplyPayload;
import de.quavero.settlements.runtime.safezone.TraderSafezoneSavedData;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BI3, CC1, CC2, CI10, RD4, CI5, CC7 on a world of the shipped V4 preset: the capitals' terrain is planned and bound to
 * the generator before the overworld exists, the catalog is pinned, the corridor network is planned and saved, the
 * capital layouts are planned, saved and read back, the natural-city field captures the generator contract and is saved,
 * and the natural-settlement generation is pinned. When the overworld loads (before Cities binds it) BI4, CC13, CC10:
 * the planned terrain follows the bound plan at the pine spawn, foreign features are kept off the capital's ground and
 * allowed far from it, and the trader-safezone flag is saved. Cities builds the towns (CC3) with their water supply
 * regions (CI14) and the world starts; a second start reads what the first saved.
 */
class DtcV4WorldStartTest {
    @Test
    void v4WorldStartsAndASecondStartReadsWhatTheFirstSaved(@TempDir Path gameDir) throws Exception {
        List<Object> seen = new ArrayList<>();
        Consumer<LevelEvent.Load> probe = event -> {
            if (!(event.getLevel() instanceof ServerLevel level) || !Level.OVERWORLD.equals(level.dimension()) || !seen.isEmpty()) return;
            DtcV4ChunkGenerator generator = (DtcV4ChunkGenerator) level.getChunkSource().getGenerator();
            CapitalTerrainPlanV4 pine = DtcCities.v4TerrainLifecycle().preparedCapitalPlans(level.getServer()).orElseThrow()
                    .detailPlansByRole().get(MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST);
            int x = pine.spawnX(), z = pine.spawnZ();
            seen.add(generator.boundCityPlan().orElseThrow().targetGroundY(x, z).getAsInt() + 1);
            seen.add(generator.mandatoryPlannedTerrain(level, level.getChunkSource().randomState()).sampleSurface(x, z).worldSurfaceFreeY());
            seen.add(CityBerrySafety.preventsContactDamage(level, new BlockPos(x, 0, z)));
            seen.add(CityBerrySafety.preventsContactDamage(level, new BlockPos(x + 100_000, 0, z + 100_000)));
        };
        List<Integer> waterRegions = new ArrayList<>();
        Consumer<ServerStoppingEvent> water = event -> waterRegions.add(WaterSupplyService.regions(event.getServer()).size());
        NeoForge.EVENT_BUS.addListener(water);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, probe);
        String[] files = {"b7_cities/v4_plan_snapshot.dtcv4", "b7_cities/catalog_pin.dat", "b7_cities/capital_settlement_plan.dat",
                "dtc_road_corridor_network_v1.json.gz", "b7_cities/natural_city_field.dat", "b7_cities/natural_settlement_generation_pin.dat",
                "b7_cities/trader_safezone_world_flag.dat"};
        List<byte[]> saved = new ArrayList<>();
        MinecraftServer server = null;
        try {
            for (int start = 0; start < 2; start++) {
                StandInLauncher launcher = startV4(gameDir);
                server = launcher.server();
                try {
                    if (start == 0) traderYardStandsAndItsHatchAnswers(launcher);
                    if (start == 0) capitalMissionIsOnItsTradersBoard(launcher);
                } finally {
                    launcher.stop();
                }
                Path data = server.getWorldPath(LevelResource.ROOT).resolve("data");
                for (int file = 0; file < files.length; file++) {
                    byte[] bytes = Files.readAllBytes(data.resolve(files[file]));
                    assertTrue(bytes.length > 0, files[file]);
                    if (start == 0) saved.add(bytes);
                    else assertArrayEquals(saved.get(file), bytes, files[file]);
                }
            }
        } finally {
            NeoForge.EVENT_BUS.unregister(probe);
            NeoForge.EVENT_BUS.unregister(water);
        }
        assertEquals(List.of(5, 5), waterRegions);
        assertEquals(List.of(seen.get(0), seen.get(0), true, false), seen);
        DtcV4ChunkGenerator generator = assertInstanceOf(DtcV4ChunkGenerator.class, server.overworld().getChunkSource().getGenerator());
        assertTrue(generator.requiresCityPlan());
        assertTrue(generator.boundCityPlan().isPresent());
        assertTrue(generator.hasRoadCorridorProvider());
    }

    /**
     * CC10, ST12, ST13: a player who comes to the pine capital's trader finds its yard written (the gate at its master,
     * the bunker hatch), the trader registered with that safezone, and a knock on the hatch answered.
     */
    private static void traderYardStandsAndItsHatchAnswers(StandInLauncher launcher) {
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.join("Visitor");
        CityBlockPoint trader = CitiesTraderSiteNavigation.nearest(player).orElseThrow().position();
        player.setPos(trader.x() + 0.5D, trader.y(), trader.z() + 0.5D);
        level.getChunkSource().move(player);
        List<TraderSafezoneSavedData.View> yards = List.of();
        for (int tick = 0; tick < 400 && yards.isEmpty(); tick++) {
            launcher.tick();
            yards = TraderSafezoneSavedData.get(launcher.server()).states();
        }
        TraderSafezoneGeometry yard = yards.getFirst().geometry();
        assertTrue(launcher.runCommand("dtcsettlements stats") > 0);
        BlockPos hatch = yard.bunkerHatch();
        assertEquals("b7_furniture:trader_gate", BuiltInRegistries.BLOCK.getKey(level.getBlockState(yard.gateMaster()).getBlock()).toString());
        assertEquals("b7_furniture:bunker_hatch_classic", BuiltInRegistries.BLOCK.getKey(level.getBlockState(hatch).getBlock()).toString());
        player.setPos(hatch.getX() + 1.5D, hatch.getY(), hatch.getZ() + 0.5D);
        assertTrue(NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, hatch,
                new BlockHitResult(Vec3.atCenterOf(hatch), Direction.UP, hatch, false))).isCanceled());
        assertTrue(player.receivedPayloads.stream().anyMatch(payload -> payload instanceof TraderHatchReplyPayload reply && reply.hatchPos().equals(hatch)));
    }

    /**
     * CC6, CI19: the feeder planner joins a natural city near spawn to the corridor network, and over that city's box
     * the road query answers with its gateway bindings (each terminal's exact 3-7-3 plane derived).
     */
    @Test
    void aNaturalCityJoinsTheRoadNetworkAndAnswersWithItsGatewayBindings(@TempDir Path gameDir) throws Exception {
        StandInLauncher launcher = startV4(gameDir);
        try {
            List<CorridorNetwork.SettlementEntry> cities = List.of();
            for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end
                    && cities.stream().noneMatch(CorridorNetwork.SettlementEntry::connected); Thread.sleep(50)) {
                launcher.tick();
                cities = CorridorLifecycle.boundNetwork(launcher.server()).orElseThrow().settlements();
            }
            CorridorNetwork.SettlementEntry city = cities.stream().filter(CorridorNetwork.SettlementEntry::connected).findFirst().orElseThrow();
            assertTrue(DtcCities.findBoundV4AdditionalGatewayRoadBindings(launcher.server().overworld(), city.minX(), city.minZ(),
                    city.maxX(), city.maxZ()).stream().anyMatch(binding -> binding.cityId().equals(city.cityId()) && !binding.gatewayIds().isEmpty()));
        } finally {
            launcher.stop();
        }
    }

    /**
     * ST10: the pine capital's depot registers once a player loads its chunk, and the tier-1 trader's board offers its
     * clearing mission. The depot stands at x 5240..5242, z 1436 in this seed's town, which moves with the catalog root.
     */
    private static void capitalMissionIsOnItsTradersBoard(StandInLauncher launcher) {
        MacroPlanTraderChain.Trader trader = CitiesNativeTraderProvider.plannedChain(launcher.server()).orElseThrow().traderForTier(1);
        ServerPlayer player = launcher.server().getPlayerList().getPlayerByName("Visitor");
        player.setPos(5241.5D, 80.0D, 1436.5D);
        launcher.server().overworld().getChunkSource().move(player);
        List<TraderMenuData.MissionOfferView> offers = List.of();
        for (int tick = 0; tick < 600 && offers.stream().noneMatch(offer -> offer.poiName().equals("b7_settlements:plain_depot")); tick++) {
            launcher.tick();
            offers = DtcSettlements.missionBoard().offers(player, trader.traderEntityUuid(), trader.settlementUuid(), 1L, 1);
        }
        assertTrue(offers.stream().anyMatch(offer -> offer.poiName().equals("b7_settlements:plain_depot") && offer.type().equals("CLEAR")), offers::toString);
    }

    /** Starts a world of the shipped V4 preset in gameDir (view distance 2); the caller stops it. */
    private static StandInLauncher startV4(Path gameDir) throws java.io.IOException {
        Files.writeString(gameDir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\nview-distance=2\n");
        return StandInLauncher.start(gameDir, false);
    }
}
