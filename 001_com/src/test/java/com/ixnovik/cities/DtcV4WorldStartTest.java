package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainPlanV4;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.compat.settlements.CitiesTraderSiteNavigation;
import com.ixnovik.cities.natural.runtime.NaturalBiomeWorldgenReloadGuard;
import com.ixnovik.cities.water.WaterSupplyService;
import com.ixnovik.roadnetwork.corridor.CorridorLifecycle;
import com.ixnovik.roadnetwork.corridor.CorridorNetwork;
import de.calsator.world.port262.city.CityBerrySafety;
import de.ixvenia.dtccore.api.AreaProtectionApi;
import de.quavero.dtc.biomes.worldgen.DtcV4ChunkGenerator;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.TraderSafezoneGeometry;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.economy.TraderMenuData;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import de.quavero.settlements.runtime.mission.BuriedMissionRun;
import de.quavero.settlements.runtime.mission.MissionSleeperSpawner;
import de.quavero.settlements.runtime.mission.TraderMissionSavedData;
import de.quavero.settlements.runtime.network.LootSearchRequestPayload;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;
import de.quavero.settlements.runtime.network.TraderBuyPayload;
import de.quavero.settlements.runtime.network.TraderHatchReplyPayload;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.safezone.TraderSafezoneConditions;
import de.quavero.settlements.runtime.safezone.TraderSafezonePhase;
import de.quavero.settlements.runtime.safezone.TraderSafezoneSavedData;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.resource.ContextAwareReloadListener;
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
 * regions (CI14), publishes the five capitals' road gateways (CI11) and sets the first spawn on the pine plan's spawn
 * (CI9), where the roads' terrain query answers its planned ground (CC9); a second start reads what the first saved
 * and reopens the same gateway publication. In the first start a player goes through the pine capital's trader yard and
 * mission, another digs up a buried mission and meets its zombie wave (ST16), a natural city joins the roads, a
 * corridor's chunk holds asphalt and a reload changing the worldgen roots is refused (the helpers below).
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
        List<String> gateways = new ArrayList<>();
        MinecraftServer server = null;
        try {
            for (int start = 0; start < 2; start++) {
                StandInLauncher launcher = startV4(gameDir);
                server = launcher.server();
                try {
                    GatewayPublicationRuntimeReady.Capability gateway = GatewayPublicationRuntimeReady.INSTANCE.current(server).orElseThrow();
                    assertEquals(5, gateway.index().cities().size());
                    gateways.add(gateway.indexRootSha256());
                    if (start == 0) {
                        CapitalTerrainPlanV4 pine = DtcCities.v4TerrainLifecycle().requireBound(server).pinePlan();
                        assertEquals(new BlockPos(pine.spawnX(), (Integer) seen.get(0), pine.spawnZ()), server.overworld().getSharedSpawnPos());
                        assertEquals(new DtcV4TerrainView.PlannedSurface((Integer) seen.get(0) - 1, DtcV4TerrainView.SurfaceKind.DRY_PASSABLE),
                                DtcCities.findBoundV4Terrain(server.overworld()).orElseThrow().plannedSurface(pine.spawnX(), pine.spawnZ()));
                        TraderSafezoneSavedData.View yard = traderYardStandsAndItsHatchAnswers(launcher);
                        yardIsSecuredWithTheWrenchFromItsCache(launcher, yard);
                        theReleasedTraderTradesAndGivesTheDepotMission(launcher, yard, capitalDepotRegisters(launcher));
                        aBuriedMissionsDigBringsItsZombieWave(launcher, yard);
                        aNaturalCityJoinsTheRoadNetworkAndAnswersWithItsGatewayBindings(launcher);
                        corridorChunkHoldsAsphalt(launcher);
                        reloadChangingTheWorldgenRootsIsRefused(launcher, gameDir);
                    }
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
        assertEquals(gateways.get(0), gateways.get(1));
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
    private static TraderSafezoneSavedData.View traderYardStandsAndItsHatchAnswers(StandInLauncher launcher) {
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
        assertEquals(AreaProtectionApi.Decision.DENY, AreaProtectionApi.decide(level, hatch, AreaProtectionApi.Operation.BREAK, player));
        return yards.getFirst();
    }

    /**
     * ST12, ST13, ST14: the player takes the wrench out of the yard's tool cache (wherever B7Haendler moved its loot),
     * starts the yard generator with it by the interaction key and the radar counts every lamp lit; the player kills the
     * yard zombies, and the yard is secured and its trader released.
     */
    private static void yardIsSecuredWithTheWrenchFromItsCache(StandInLauncher launcher, TraderSafezoneSavedData.View yard) {
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.server().getPlayerList().getPlayerByName("Visitor");
        AABB area = yard.geometry().area();
        ResourceKey<LootTable> tools = ResourceKey.create(Registries.LOOT_TABLE, ResourceLocation.parse("b7_cities:chests/trader_bunker_tools"));
        BlockPos cache = BlockPos.betweenClosedStream(BlockPos.containing(area.minX, area.minY, area.minZ),
                        BlockPos.containing(area.maxX - 1, area.maxY - 1, area.maxZ - 1))
                .filter(pos -> level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity box && tools.equals(box.getLootTable()))
                .map(BlockPos::immutable).findFirst().orElseThrow();
        player.setPos(cache.getX() + 0.5D, cache.getY() + 1.0D, cache.getZ() + 0.5D);
        pressKey(launcher, player, Vec3.atCenterOf(cache));
        AbstractContainerMenu box = player.containerMenu;
        Slot hand = box.slots.stream().filter(slot -> slot.container == player.getInventory() && slot.getContainerSlot() == player.getInventory().selected)
                .findFirst().orElseThrow();
        for (Slot slot : List.copyOf(box.slots)) {
            if (slot.container == player.getInventory() || slot.getItem().isEmpty()) continue;
            boolean wrench = BuiltInRegistries.ITEM.getKey(slot.getItem().getItem()).toString().equals("b7_furniture:wrench");
            box.clicked(slot.index, 0, wrench ? ClickType.PICKUP : ClickType.QUICK_MOVE, player);
            if (wrench) box.clicked(hand.index, 0, ClickType.PICKUP, player);
        }
        player.closeContainer();
        assertEquals("b7_furniture:wrench", BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).toString());
        BlockPos generator = yard.geometry().generator();
        player.setPos(generator.getX() + 0.5D, generator.getY() + 1.0D, generator.getZ() + 0.5D);
        launcher.tick();
        pressKey(launcher, player, Vec3.atCenterOf(generator));
        String lit = "B7SZ|" + yard.geometry().lamps().size() + "|" + yard.geometry().lamps().size() + "|";
        int killed = 0;
        TraderSafezoneSavedData.View now = yard;
        for (int tick = 0; tick < 600 && !now.releasedTrader(); tick++) {
            launcher.tick();
            if (player.receivedPayloads.stream().noneMatch(payload -> payload instanceof RadarSnapshotPayload radar
                    && radar.primaryName().startsWith(lit))) continue;
            for (Zombie zombie : level.getEntitiesOfClass(Zombie.class, TraderSafezoneConditions.yard(yard.geometry()), Zombie::isAlive)) {
                player.setPos(zombie.getX(), zombie.getY(), zombie.getZ());
                killed += zombie.hurt(new DamageSource(player, player), Float.MAX_VALUE) && !zombie.isAlive() ? 1 : 0;
            }
            now = TraderSafezoneSavedData.get(launcher.server()).state(yard.settlementUuid()).orElseThrow();
        }
        assertTrue(killed > 0 && now.phase() == TraderSafezonePhase.SECURED && now.releasedTrader(), now + " killed " + killed);
    }

    /**
     * ST10: the pine capital's depot registers once a player loads its chunk. The depot stands at x 5176, z 1474..1476 in
     * this seed's town, which moves with the catalog root.
     */
    private static UUID capitalDepotRegisters(StandInLauncher launcher) {
        ServerPlayer player = launcher.server().getPlayerList().getPlayerByName("Visitor");
        player.setPos(5176.5D, 80.0D, 1474.5D);
        launcher.server().overworld().getChunkSource().move(player);
        List<PoiRecord> depots = List.of();
        for (int tick = 0; tick < 600 && depots.isEmpty(); tick++) {
            launcher.tick();
            depots = SettlementIndexSavedData.get(launcher.server()).findPois("minecraft:overworld", player.blockPosition(), 8, 1).stream()
                    .filter(poi -> poi.buildingId().equals("b7_settlements:plain_depot")).toList();
        }
        return depots.getFirst().poiUuid();
    }

    /**
     * ST9, ST10: at the released trader (its first menu, opened with the interaction key, gives the gift) a buy, a sale of
     * what the cache held and another buy go through and a buy beyond the player's money is refused; the depot's clearing
     * mission on its board is accepted, its rally sign stands at the depot's rally anchor, the key there starts it (the
     * depot's property reset) and the player who kills its zombies gets the reward at the trader.
     */
    private static void theReleasedTraderTradesAndGivesTheDepotMission(StandInLauncher launcher, TraderSafezoneSavedData.View yard,
            UUID depot) {
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.server().getPlayerList().getPlayerByName("Visitor");
        BlockPos anchor = yard.canonicalTraderAnchor();
        player.setPos(anchor.getX() + 2.5D, anchor.getY(), anchor.getZ() + 0.5D);
        level.getChunkSource().move(player);
        for (int tick = 0; tick < 600 && !(player.containerMenu instanceof TraderMenu); tick++) {
            launcher.tick();
            if (tick % 20 == 19) pressKey(launcher, player, Vec3.atCenterOf(anchor).add(0.0D, 0.5D, 0.0D));
        }
        TraderMenu menu = assertInstanceOf(TraderMenu.class, player.containerMenu);
        assertTrue(player.getInventory().items.stream().anyMatch(stack -> stack.is(Items.STONE_SHOVEL)));
        List<TraderMenu.Status> replies = new ArrayList<>();
        int offer = IntStream.range(0, menu.selectedOffers().size())
                .filter(index -> menu.availableToBuy(index) > 1 && menu.quoteBuy(menu.selectedOffers().get(index), 1) <= menu.money())
                .findFirst().orElseThrow();
        String bought = menu.selectedOffers().get(offer).itemId();
        launcher.receive(player, new TraderBuyPayload(menu.containerId, menu.selectedTier(), offer, 1));
        replies.add(menu.status());
        int sold = IntStream.range(0, player.getInventory().items.size()).filter(slot -> !player.getInventory().items.get(slot).isEmpty()
                && !BuiltInRegistries.ITEM.getKey(player.getInventory().items.get(slot).getItem()).toString().equals(bought)
                && menu.quoteSale(player.getInventory().items.get(slot)) > 0).findFirst().orElseThrow();
        menu.clickMenuButton(player, TraderMenu.SELL_BUTTON_BASE + sold * TraderMenu.SELL_BUTTON_STRIDE
                + player.getInventory().items.get(sold).getCount() - 1);
        replies.add(menu.status());
        launcher.receive(player, new TraderBuyPayload(menu.containerId, menu.selectedTier(), offer, 1));
        replies.add(menu.status());
        int dear = IntStream.range(0, menu.selectedOffers().size())
                .filter(index -> menu.availableToBuy(index) > 0
                        && menu.quoteBuy(menu.selectedOffers().get(index), menu.availableToBuy(index)) > menu.money())
                .findFirst().orElseThrow();
        launcher.receive(player, new TraderBuyPayload(menu.containerId, menu.selectedTier(), dear, menu.availableToBuy(dear)));
        replies.add(menu.status());
        List<TraderMenuData.MissionOfferView> missions = menu.selectedMissions();
        menu.clickMenuButton(player, TraderMenu.MISSION_ACCEPT_BUTTON_BASE
                + IntStream.range(0, missions.size()).filter(index -> missions.get(index).poiUuid().equals(depot)
                        && missions.get(index).type().equals("CLEAR")).findFirst().orElseThrow());
        replies.add(menu.status());
        player.closeContainer();
        assertEquals(List.of(TraderMenu.Status.PURCHASED, TraderMenu.Status.SOLD, TraderMenu.Status.PURCHASED, TraderMenu.Status.INSUFFICIENT_MONEY,
                TraderMenu.Status.MISSION_ACCEPTED), replies);
        TraderMissionSavedData.ActiveMission mission = TraderMissionSavedData.get(launcher.server()).active(player.getUUID());
        assertEquals(TraderMissionSavedData.Phase.TRAVEL_TO_RALLY, mission.phase());
        BlockPos rally = DtcSettlementsApi.get(launcher.server()).getRallyAnchor(depot).orElseThrow().position().blockPos();
        player.setPos(mission.targetX() + 0.5D, mission.targetY(), mission.targetZ() + 0.5D);
        level.getChunkSource().move(player);
        for (int tick = 0; tick < 100 && !level.getBlockState(rally).is(RuntimeBlocks.RALLY_SIGN.get()); tick++) launcher.tick();
        assertTrue(level.getBlockState(rally).is(RuntimeBlocks.RALLY_SIGN.get()), level.getBlockState(rally)::toString);
        pressKey(launcher, player, Vec3.atCenterOf(rally));
        TraderMissionSavedData saved = TraderMissionSavedData.get(launcher.server());
        assertEquals(TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE, saved.active(player.getUUID()).phase());
        String tag = MissionSleeperSpawner.missionTag(mission.missionUuid());
        int killed = 0;
        for (int tick = 0; tick < 400 && saved.active(player.getUUID()).phase() == TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE; tick++) {
            launcher.tick();
            for (Zombie zombie : level.getEntitiesOfClass(Zombie.class, new AABB(rally).inflate(32.0D), zombie -> zombie.getTags().contains(tag))) {
                killed += zombie.hurt(new DamageSource(player, player), Float.MAX_VALUE) && !zombie.isAlive() ? 1 : 0;
            }
        }
        player.setPos(anchor.getX() + 2.5D, anchor.getY(), anchor.getZ() + 0.5D);
        level.getChunkSource().move(player);
        for (int tick = 0; tick < 200 && saved.active(player.getUUID()).phase() != TraderMissionSavedData.Phase.REWARD_AVAILABLE; tick++) launcher.tick();
        pressKey(launcher, player, Vec3.atCenterOf(anchor).add(0.0D, 0.5D, 0.0D));
        TraderMenu reward = assertInstanceOf(TraderMenu.class, player.containerMenu);
        reward.clickMenuButton(player, TraderMenu.MISSION_CLAIM_BUTTON_BASE);
        int cleared = killed;
        assertTrue(cleared > 0 && reward.status() == TraderMenu.Status.MISSION_REWARDED, () -> cleared + " " + reward.status() + " " + saved.active(player.getUUID()));
        player.closeContainer();
    }

    /**
     * ST16: at the released trader another player finds a wilderness buried-supplies mission on the board once its site is
     * warmed, accepts it, starts it at its rally sign with the interaction key and digs the soil by hand: the first stage
     * dug, the mission's zombie wave comes (WildernessBuriedWaves).
     */
    private static void aBuriedMissionsDigBringsItsZombieWave(StandInLauncher launcher, TraderSafezoneSavedData.View yard) {
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.join("Digger");
        BlockPos anchor = yard.canonicalTraderAnchor();
        player.setPos(anchor.getX() + 2.5D, anchor.getY(), anchor.getZ() + 0.5D);
        level.getChunkSource().move(player);
        TraderMissionSavedData missions = TraderMissionSavedData.get(launcher.server());
        for (int tick = 0; tick < 600 && missions.active(player.getUUID()) == null; tick++) {
            launcher.tick();
            if (tick % 20 != 19) continue;
            pressKey(launcher, player, Vec3.atCenterOf(anchor).add(0.0D, 0.5D, 0.0D));
            if (!(player.containerMenu instanceof TraderMenu menu)) continue;
            List<TraderMenuData.MissionOfferView> offers = menu.selectedMissions();
            IntStream.range(0, offers.size()).filter(index -> offers.get(index).type().equals(BuriedMissionRun.TYPE)).findFirst()
                    .ifPresent(index -> menu.clickMenuButton(player, TraderMenu.MISSION_ACCEPT_BUTTON_BASE + index));
            player.closeContainer();
        }
        TraderMissionSavedData.ActiveMission mission = missions.active(player.getUUID());
        assertEquals(BuriedMissionRun.TYPE, mission.type());
        BlockPos sign = new BlockPos(mission.targetX(), mission.targetY(), mission.targetZ());
        player.setPos(sign.getX() + 1.5D, sign.getY(), sign.getZ() + 0.5D);
        level.getChunkSource().move(player);
        for (int tick = 0; tick < 100 && !level.getBlockState(sign).is(RuntimeBlocks.RALLY_SIGN.get()); tick++) launcher.tick();
        pressKey(launcher, player, Vec3.atCenterOf(sign));
        BuriedMissionRun run = missions.buriedSearch(mission.missionUuid());
        BlockPos center = new BlockPos(run.center().x(), run.center().y(), run.center().z());
        BlockPos target = new BlockPos(run.target().x(), run.target().y(), run.target().z());
        player.setPos(center.getX() + 0.5D, center.getY() + 1.0D, center.getZ() + 0.5D);
        BlockPos.betweenClosedStream(center.offset(-2, -1, -2), center.offset(2, 0, 2)).map(BlockPos::immutable)
                .filter(pos -> !pos.equals(target) && !level.getBlockState(pos).isAir())
                .takeWhile(pos -> missions.buriedSearch(mission.missionUuid()).stageEnds().isEmpty())
                .forEach(player.gameMode::destroyBlock);
        String tag = MissionSleeperSpawner.missionTag(mission.missionUuid());
        List<Zombie> wave = List.of();
        for (int tick = 0; tick < 40 && wave.isEmpty(); tick++) {
            launcher.tick();
            wave = level.getEntitiesOfClass(Zombie.class, new AABB(center).inflate(32.0D), zombie -> zombie.getTags().contains(tag));
        }
        assertTrue(!wave.isEmpty(), () -> String.valueOf(missions.buriedSearch(mission.missionUuid())));
    }

    /** The player turns to the point and presses the interaction key (its client sends the loot-search request). */
    private static void pressKey(StandInLauncher launcher, ServerPlayer player, Vec3 point) {
        Vec3 look = point.subtract(player.getEyePosition());
        player.setYRot((float) Math.toDegrees(Math.atan2(-look.x, look.z)));
        player.setXRot((float) Math.toDegrees(-Math.atan2(look.y, Math.hypot(look.x, look.z))));
        launcher.receive(player, LootSearchRequestPayload.INSTANCE);
    }

    /**
     * CC6, CI19: the feeder planner joins a natural city near spawn to the corridor network, and over that city's box
     * the road query answers with its gateway bindings (each terminal's exact 3-7-3 plane derived).
     */
    private static void aNaturalCityJoinsTheRoadNetworkAndAnswersWithItsGatewayBindings(StandInLauncher launcher) throws InterruptedException {
        List<CorridorNetwork.SettlementEntry> cities = List.of();
        for (int tick = 0; tick < 1200 && cities.stream().noneMatch(CorridorNetwork.SettlementEntry::connected); tick++, Thread.sleep(50)) {
            launcher.tick();
            cities = CorridorLifecycle.boundNetwork(launcher.server()).orElseThrow().settlements();
        }
        CorridorNetwork.SettlementEntry city = cities.stream().filter(CorridorNetwork.SettlementEntry::connected).findFirst().orElseThrow();
        assertTrue(DtcCities.findBoundV4AdditionalGatewayRoadBindings(launcher.server().overworld(), city.minX(), city.minZ(),
                city.maxX(), city.maxZ()).stream().anyMatch(binding -> binding.cityId().equals(city.cityId()) && !binding.gatewayIds().isEmpty()));
    }

    /** RD5: b7_roads:corridor_road writes the corridors: under the middle of one, once its chunk is generated, lies b7_roads asphalt. */
    private static void corridorChunkHoldsAsphalt(StandInLauncher launcher) {
        ServerLevel level = launcher.server().overworld();
        CorridorNetwork.Corridor corridor = CorridorLifecycle.boundNetwork(launcher.server()).orElseThrow().corridors().getFirst();
        CorridorNetwork.Sample middle = corridor.samples().get(corridor.samples().size() / 2);
        BlockPos at = BlockPos.containing(middle.x(), middle.floorY(), middle.z());
        level.getChunk(at.getX() >> 4, at.getZ() >> 4, ChunkStatus.FULL, true);
        assertTrue(BlockPos.betweenClosedStream(at.below(2), at.above(2))
                .anyMatch(pos -> BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString().startsWith("b7_roads:asphalt")), at::toString);
    }

    /**
     * CI12: a data reload whose biome tags differ from those the world was planned with is refused before it applies: the
     * natural-city guard among the server's reload listeners fails over the server's packs and one that adds a biome to
     * #minecraft:is_river.
     */
    private static void reloadChangingTheWorldgenRootsIsRefused(StandInLauncher launcher, Path gameDir) throws Exception {
        MinecraftServer server = launcher.server();
        Path pack = gameDir.resolve("river_pack");
        Files.createDirectories(pack.resolve("data/minecraft/tags/worldgen/biome"));
        Files.writeString(pack.resolve("data/minecraft/tags/worldgen/biome/is_river.json"), "{\"values\": [\"b7_biomes:snow\"]}");
        List<PackResources> packs = new ArrayList<>(((MultiPackResourceManager) server.getResourceManager()).listPacks().toList());
        packs.add(new PathPackResources("river_pack", pack));
        PreparableReloadListener guard = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(server.getServerResources().managers(), server.registryAccess()))
                .getListeners().stream().filter(listener -> listener instanceof NaturalBiomeWorldgenReloadGuard).findFirst().orElseThrow();
        ((ContextAwareReloadListener) guard).injectContext(server.registryAccess());
        PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
            @Override
            public <T> CompletableFuture<T> wait(T value) {
                return CompletableFuture.completedFuture(value);
            }
        };
        CompletionException refused = assertThrows(CompletionException.class, () -> guard.reload(barrier, new MultiPackResourceManager(PackType.SERVER_DATA, packs),
                ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, Runnable::run, Runnable::run).join());
        assertTrue(refused.getCause().getMessage().startsWith("Datapack reload rejected before apply"), refused.getCause()::toString);
    }

    /** Starts a world of the shipped V4 preset in gameDir (view distance 2); the caller stops it. */
    private static StandInLauncher startV4(Path gameDir) throws java.io.IOException {
        Files.writeString(gameDir.resolve("server.properties"), "level-type=b7_biomes:dtc_overworld_v4\nview-distance=2\n");
        return StandInLauncher.start(gameDir, false);
    }
}
