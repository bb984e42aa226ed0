package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ixnovik.cities.capital.runtime.MinecraftCapitalTerrainSampler;
import com.ixnovik.cities.capital.runtime.NativeNoiseColumnAccess;
import com.ixnovik.cities.capital.runtime.mixin.DtcNoiseChunkClimateSamplerInvoker;
import de.ixvenia.dtccore.api.DangerZone;
import de.ixvenia.dtccore.api.DangerZoneApi;
import de.ixvenia.dtccore.api.ProtectionApi;
import de.ixvenia.dtccore.api.ProtectionType;
import de.quavero.settlements.common.model.PoiTier;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.ExternalMissionPoiRegistration;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldRallyAnchor;
import de.quavero.settlements.runtime.api.WorldRoom;
import de.quavero.settlements.runtime.api.WorldSleeperAnchor;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.api.WorldTraderArea;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.economy.MissionRewardService;
import de.quavero.settlements.runtime.economy.RegistryAuditService;
import de.quavero.settlements.runtime.economy.TraderMenu;
import de.quavero.settlements.runtime.economy.TraderRouteBicycle;
import de.quavero.settlements.runtime.index.MacroPlanTraderChain;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.mission.TraderMissionSavedData;
import de.quavero.settlements.runtime.network.LootSearchRequestPayload;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.reload.DtcCatalogFamily;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcCityWorldV10ChunkGenerator;
import de.quavero.settlements.runtime.worldgen.biome.source.DtcMacroBiomeSource;
import de.quavero.settlements.runtime.worldgen.v10.V10LiveReloadRejectedException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A world of the dtc:dtc_city_normal preset: the V10 generator and its macro-zone biome source decode from the shipped preset;
 * the initial load generation commits with the shipped building and road assets, the V10 policy is published before the level
 * loads and the spawn chunks are prepared (ST3, ST5), the registry audit is written (ST17). Its five-trader chain opens its menu
 * (ST9), offers missions (ST10) and opens trade routes (ST11).
 */
class DtcCityWorldV10StartTest {
    private static StandInLauncher launcher;

    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        Files.writeString(gameDir.resolve("server.properties"), "level-type=dtc:dtc_city_normal\nview-distance=2\n");
        System.setProperty(RegistryAuditService.ENABLE_PROPERTY, "true");
        launcher = StandInLauncher.start(gameDir, false);
        System.clearProperty(RegistryAuditService.ENABLE_PROPERTY);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    /** ST5: the session is frozen, so /reload and a live resource reload are refused and no data load runs. */
    @Test
    void v10WorldFreezesItsLoadGenerationAndRefusesReloads() {
        MinecraftServer server = launcher.server();
        DtcCityWorldV10ChunkGenerator generator = assertInstanceOf(DtcCityWorldV10ChunkGenerator.class,
                server.overworld().getChunkSource().getGenerator());
        assertEquals("dtc:dtc_city_normal", generator.presetId());
        assertInstanceOf(DtcMacroBiomeSource.class, generator.getBiomeSource());
        assertTrue(generator.boundPilotPolicy().isPresent());
        assertTrue(server.overworld().getChunkSource().getLoadedChunksCount() > 0);
        long before = generation();
        assertEquals(0, launcher.runCommand("reload"));
        CompletionException refused = assertThrows(CompletionException.class, () -> server.reloadResources(List.of()).join());
        assertEquals("This V10 city world froze its worldgen data at load; restart the server to apply data pack changes",
                assertInstanceOf(V10LiveReloadRejectedException.class, refused.getCause()).getMessage());
        assertEquals(before, generation());
    }

    /** ST17: the start's economy start on this world, which needs a pinned context, wrote the registry audit asked for. */
    @Test
    void startWritesTheRegistryAuditWithTheCurrencyPresent() throws Exception {
        Path reports = launcher.server().getServerDirectory().resolve("dtc-reports/registry-audit");
        assertTrue(JsonParser.parseString(Files.readString(reports.resolve("runtime-registry-summary.json"))).getAsJsonObject().get("currencyPresent").getAsBoolean());
        assertTrue(Files.readString(reports.resolve("runtime-registry-blocks.json")).contains("b7_settlements:shop_door"));
    }

    /** ST7: /dtcsettlements plan lays a TOWN out of the shipped assets on the street profile; an unknown profile is refused. */
    @Test
    void planCommandPlansWithTheShippedStreetProfileAndRefusesAnUnknownOne() {
        MinecraftServer server = launcher.server();
        List<String> out = new ArrayList<>();
        CommandSourceStack source = new CommandSourceStack(server, server.overworld(), 4, "Server", out::add);
        assertTrue(server.getCommands().performPrefixedCommand(source, "dtcsettlements plan 7 town street") > 0, String.join("\n", out));
        assertTrue(out.getLast().startsWith("DTC plan ") && out.getLast().contains("actual=TOWN"), out.getLast());
        assertEquals(0, server.getCommands().performPrefixedCommand(source, "dtcsettlements plan 7 town avenue"));
        assertEquals("DTC plan failed: unknown road profile avenue", out.getLast());
    }

    /** ST16: b7_core's danger zones follow the world's macro zones, which change on the way out from the spawn. */
    @Test
    void dangerZonesFollowTheMacroZonesOfTheWorld() {
        Set<DangerZone> zones = EnumSet.noneOf(DangerZone.class);
        for (int x = 0; x <= 100_000; x += 1_000) zones.add(DangerZoneApi.zoneAt(launcher.server().overworld(), x, 0));
        assertTrue(zones.size() > 1, zones::toString);
    }

    /**
     * CI4's terrain sampler on the host's noise generator: b7_cities' invokers apply (b7_cities.capital.mixins.json), so it walks
     * the generator's own noise column, stopping early, and its climate cache builds on NoiseChunk's climate sampler.
     */
    @Test
    void capitalTerrainSamplerWalksTheGeneratorsOwnNoiseColumn() {
        MinecraftServer server = launcher.server();
        ServerLevel level = server.overworld();
        var generator = level.getChunkSource().getGenerator();
        assertTrue(MinecraftCapitalTerrainSampler.hasNativeColumnSemantics(generator.getClass()));
        assertInstanceOf(NativeNoiseColumnAccess.class, generator);
        assertTrue(DtcNoiseChunkClimateSamplerInvoker.class.isAssignableFrom(NoiseChunk.class));
        // The early stop is checked against the sampler's own traversal; the surface is the generator's.
        assertEquals(generator.getBaseHeight(40, -24, Heightmap.Types.WORLD_SURFACE_WG, level,
                level.getChunkSource().randomState()), new MinecraftCapitalTerrainSampler(server).sample(40, -24).surfaceY());
    }

    /**
     * ST9: five capitals registered as the cities code does form the trader chain of the V10 world; the interaction key on the
     * tier-1 trader opens the trading menu. ST8: the chunks a player's arrival loads spawn the trader at its anchor. ST10: the board's clearing mission runs from the rally sign
     * through the property reset from the settlements asset to its sleeper waking. ST11: progress opens the route, claimed with
     * the route bicycle and the zone's protection.
     */
    @Test
    void interactionKeyOpensTheTraderWhoOffersMissionsAndOpensTheRoute() {
        MinecraftServer server = launcher.server();
        ServerLevel level = server.overworld();
        UUID first = null;
        // The capitals lie beyond the spawn area and the joining player's view.
        int ox = 600;
        for (int tier = 1; tier <= 5; tier++) {
            String owner = "b7_cities:capital/tier" + tier;
            UUID settlement = ExternalCapitalRegistration.stableSettlementUuid(owner), poi = ExternalCapitalRegistration.stableTraderPoiUuid(owner);
            BlockBox building = new BlockBox(ox + tier * 40, 200, 0, ox + tier * 40 + 10, 210, 10);
            WorldTraderAnchor anchor = new WorldTraderAnchor("trader", new WorldPoint("minecraft:overworld", ox + tier * 40 + 5, 201, 5), 0, 0,
                    "dtc_macro_plan_tier_" + tier, "b7_cities:trader", 1, 2, 1, new WorldTraderArea("area", "minecraft:overworld", building, ""));
            DtcSettlementsApi.get(server).registerExternalCapital(owner, new SettlementRecord(settlement, SettlementSize.CITY, "minecraft:overworld",
                    new BlockBox(ox + tier * 40 - 4, -64, -4, ox + tier * 40 + 14, 319, 24), 1L, List.of(poi), poi),
                    new PoiRecord(poi, settlement, "b7_cities:trader", "minecraft:overworld", building, building, building, List.of(), List.of(),
                            List.of(), List.of(), List.of(), List.of("trader_hub"), List.of(), List.of(), anchor, null, 0, false, 1L, tier, tier));
            first = first == null ? settlement : first;
        }
        assertTrue(MacroPlanTraderChain.resolve(server).isPresent());
        // A house of the tier-1 capital (the mission_house asset) with one sleeper room; it offers a clearing mission.
        BlockBox house = new BlockBox(ox + 36, 200, 16, ox + 43, 207, 23);
        String houseId = "b7_cities:mission/house";
        DtcSettlementsApi.get(server).registerExternalMissionPoi(first, houseId, new PoiRecord(ExternalMissionPoiRegistration.stablePoiUuid(first, houseId),
                first, "b7_settlements:mission_house", "minecraft:overworld", house, house, house, List.of(),
                List.of(new WorldRallyAnchor("rally", new WorldPoint("minecraft:overworld", ox + 37, 201, 12), "north", "north", 3.0D, true, "")),
                List.of(new WorldSleeperAnchor("sleeper", new WorldPoint("minecraft:overworld", ox + 41, 201, 21), 0.5D, 0D, 0.5D, 0D, 0D, 0D,
                        "minecraft:zombie", "", "room", "g", true, 1D, 1, 5, false, false, "", 8D, 0, 1D)),
                List.of(new WorldRoom("room", house, true, false, false, List.of("g"))), List.of(), List.of("clear"), List.of(), List.of(), null, null, 0, false, 1L, 1, 5, PoiTier.T1));
        // ST8: the trader's floor stands; its chunk is not loaded until a player comes near, whose arrival loads the chunks
        // around it, and the chunk's load spawns the trader villager at its anchor.
        level.setBlockAndUpdate(new BlockPos(ox + 45, 200, 5), Blocks.STONE.defaultBlockState());
        ServerPlayer player = launcher.join("Buyer");
        try {
            assertFalse(level.isLoaded(new BlockPos(ox + 45, 201, 5)));
            // Two blocks in front of the trader, facing it.
            player.setPos(ox + 45.5D, 201.0D, 3.5D);
            launcher.tick();
            Villager trader = assertInstanceOf(Villager.class, level.getEntity(TraderIdentity.entityUuid(first)));
            assertEquals(new BlockPos(ox + 45, 201, 5), trader.blockPosition());
            assertTrue(trader.getTags().contains(TraderIdentity.TRADER_TAG));
            // The Phase-4 decor pass put its wilderness pieces on the ground of the chunks the arrival generated.
            assertTrue(BlockPos.betweenClosedStream(new BlockPos(ox + 8, 60, -32), new BlockPos(ox + 87, 100, 47))
                    .anyMatch(pos -> level.getBlockState(pos).is(RuntimeBlocks.GROUND_BRANCH.get())));
            launcher.receive(player, LootSearchRequestPayload.INSTANCE);
            TraderMenu menu = assertInstanceOf(TraderMenu.class, player.containerMenu);
            // ST10: the board offers the house's clearing mission; accepting it puts up the rally sign.
            assertEquals(MissionRewardService.MissionType.CLEAR.name(), menu.selectedMissions().getFirst().type());
            assertTrue(menu.clickMenuButton(player, TraderMenu.MISSION_ACCEPT_BUTTON_BASE));
            assertEquals(TraderMenu.Status.MISSION_ACCEPTED, menu.status());
            assertEquals(RuntimeBlocks.RALLY_SIGN.get(), level.getBlockState(new BlockPos(ox + 37, 201, 12)).getBlock());
            // The key on the sign starts the objective: the sign goes and the property is reset from its template. Entering the
            // room wakes its sleeper.
            player.closeContainer();
            player.setPos(ox + 37.5D, 200.0D, 10.5D);
            launcher.receive(player, LootSearchRequestPayload.INSTANCE);
            TraderMissionSavedData missions = TraderMissionSavedData.get(server);
            assertEquals(TraderMissionSavedData.Phase.OBJECTIVE_ACTIVE, missions.active(player.getUUID()).phase());
            assertTrue(level.getBlockState(new BlockPos(ox + 37, 201, 12)).isAir());
            assertEquals(Blocks.STONE, level.getBlockState(new BlockPos(ox + 36, 200, 16)).getBlock());
            player.setPos(ox + 39.5D, 201.0D, 19.5D);
            tick(10);
            List<Zombie> sleepers = level.getEntitiesOfClass(Zombie.class, new AABB(ox + 36, 200, 16, ox + 44, 208, 24), zombie -> true);
            assertEquals(1, sleepers.size());
            // ST11: three counted tier-1 missions, as the board records each finished one, open the route to the tier-2 trader;
            // claiming it with the bicycle (b7_vehicles:rostesel) unlocks tier 2, starts the route, hands out the bicycle and grants
            // the zone's smoke protection through b7_core (a second grant is no longer new).
            for (int i = 0; i < 3; i++) {
                DtcSettlements.progression().recordSuccessfulNormalMission(player, UUID.randomUUID(), MissionRewardService.MissionType.CLEAR, 1);
            }
            player.setPos(ox + 45.5D, 201.0D, 3.5D);
            launcher.receive(player, LootSearchRequestPayload.INSTANCE);
            TraderMenu reopened = assertInstanceOf(TraderMenu.class, player.containerMenu);
            assertEquals("b7_settlements:claim/route_start_forest_to_burnt_forest", reopened.opening().routeOffer().claimId());
            assertTrue(TraderRouteBicycle.visible(reopened.opening().routeOffer()));
            assertTrue(reopened.clickMenuButton(player, 13_003));
            assertEquals(TraderMenu.Status.ROUTE_CLAIMED, reopened.status());
            assertEquals(1, count(player, BuiltInRegistries.ITEM.get(ResourceLocation.parse("b7_vehicles:rostesel"))));
            assertFalse(ProtectionApi.grant(player, ProtectionType.SMOKE_FILTER));
            var progress = DtcSettlements.progression().view(player, first);
            assertEquals(2, progress.highestUnlockedTier());
            assertEquals(2, progress.activeRoute().targetTier());
        } finally {
            server.getPlayerList().remove(player);
        }
    }

    private static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            launcher.tick();
        }
    }

    private static int count(ServerPlayer player, Item item) {
        return player.getInventory().items.stream().filter(stack -> stack.getItem() == item).mapToInt(ItemStack::getCount).sum();
    }

    private static long generation() {
        return DtcRuntimeCatalogBundle.capture(RuntimeAssetCatalog.get().analysis()).generation(DtcCatalogFamily.TRADER_CATALOG);
    }
}
