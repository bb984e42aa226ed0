package de.quavero.settlements.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import de.quavero.settlements.common.model.SettlementSize;
import de.quavero.settlements.runtime.api.BlockBox;
import de.quavero.settlements.runtime.api.DtcSettlementsApi;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.api.SettlementApi;
import de.quavero.settlements.runtime.api.SettlementRecord;
import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.api.WorldTraderAnchor;
import de.quavero.settlements.runtime.api.WorldTraderArea;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.asset.RuntimeStructureNbtValidator;
import de.quavero.settlements.runtime.economy.TraderCatalog;
import de.quavero.settlements.runtime.economy.TraderCategory;
import de.quavero.settlements.runtime.gametest.RuntimeGameTests;
import de.quavero.settlements.runtime.reload.DtcCatalogFamily;
import de.quavero.settlements.runtime.reload.DtcRuntimeCatalogBundle;
import de.quavero.settlements.runtime.worldgen.compat.FoundationSupportProcessor;
import de.ixvenia.dtccore.api.BlockHpApi;
import de.quavero.settlements.runtime.registry.CellarBilcoDoorBlock;
import de.quavero.settlements.runtime.registry.DoorDamageState;
import de.quavero.settlements.runtime.registry.RuntimeBlocks;
import de.quavero.settlements.runtime.mission.TraderIdentity;
import de.quavero.settlements.runtime.mission.TemporaryBlockStateService;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import de.quavero.settlements.common.model.LootNodeMode;
import de.quavero.settlements.common.model.LootGroupingRule;
import de.quavero.settlements.runtime.api.WorldInteractionBox;
import de.quavero.settlements.runtime.api.WorldLootNode;
import de.quavero.settlements.common.model.LootClass;
import de.quavero.settlements.runtime.vending.VendingMenu;
import de.quavero.settlements.runtime.loot.WithdrawalChestMenu;
import de.quavero.settlements.runtime.mission.MissionLootResetScheduler;
import de.quavero.settlements.runtime.network.LootSearchRequestPayload;
import de.quavero.settlements.runtime.network.RadarSnapshotPayload;
import de.quavero.settlements.runtime.vending.VendingMenuData;
import de.ixvenia.dtccore.DtcCore;
import de.quavero.settlements.runtime.economy.CurrencyAdapter;
import net.minecraft.world.item.Item;
import net.minecraft.world.entity.MobSpawnType;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.Map;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * b7_settlements from the start: ST1 content, ST2 doors, ST3 worldgen types, ST4 reload data, ST5 /reload through the guard,
 * ST6 API, ST7 command, ST8 traders, ST13 radar, ST14 interaction key, ST15 vending and loot,
 * ST16 spawn guard, ST18 game tests (ST17: DtcCityWorldV10StartTest).
 */
class DtcSettlementsStartTest {
    private static StandInLauncher launcher;

    @BeforeAll
    static void start(@TempDir Path gameDir) throws Exception {
        // A short view distance keeps the chunks each player loads around it few.
        Files.writeString(gameDir.resolve("server.properties"), "view-distance=2\n");
        launcher = StandInLauncher.start(gameDir, false);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    private static long count(Set<ResourceLocation> ids) {
        return ids.stream().filter(id -> id.getNamespace().equals(DtcSettlements.MOD_ID)).count();
    }

    @Test
    void startRegistersBlocksItemsMenusPayloadsAttachmentsAndTabEntries() {
        assertEquals(45, count(BuiltInRegistries.BLOCK.keySet()));
        assertEquals(20, count(BuiltInRegistries.ITEM.keySet()));
        assertTrue(BuiltInRegistries.ITEM.containsKey(DtcSettlements.id("shop_door")));
        assertFalse(BuiltInRegistries.ITEM.containsKey(DtcSettlements.id("rally_sign")));
        for (String menu : List.of("trader", "drink_vending_machine", "withdrawal_loot")) {
            assertTrue(BuiltInRegistries.MENU.containsKey(DtcSettlements.id(menu)), menu);
        }
        for (String payload : List.of("loot_search_request", "trader_buy", "radar_snapshot", "poi_tier_hud", "trader_hatch_reply")) {
            assertTrue(launcher.payloads().containsKey(DtcSettlements.id(payload)), payload);
        }
        for (String attachment : List.of("phase_five_loot", "buried_soil", "t1_route_bicycle_claim")) {
            assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(DtcSettlements.id(attachment)), attachment);
        }
        // The client fills the building-blocks tab through the mod bus: the six placeable items join it.
        ResourceKey<CreativeModeTab> key = ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace("building_blocks"));
        List<ItemStack> items = new ArrayList<>();
        ModList.get().getModContainerById(DtcSettlements.MOD_ID).orElseThrow().getEventBus().post(new BuildCreativeModeTabContentsEvent(
                BuiltInRegistries.CREATIVE_MODE_TAB.get(key), key, new CreativeModeTab.ItemDisplayParameters(null, false), items));
        assertEquals(6, items.size());
    }

    /** ST3: the worldgen types are registered; the foundation processor decodes from data and fills gaps up to its limit only. */
    @Test
    void worldgenTypesAreRegisteredAndTheFoundationProcessorFillsShortGaps() {
        assertTrue(BuiltInRegistries.CHUNK_GENERATOR.containsKey(DtcSettlements.id("city_world_v10_noise_v1")));
        assertTrue(BuiltInRegistries.BIOME_SOURCE.containsKey(DtcSettlements.id("macro_zones")));
        assertTrue(BuiltInRegistries.STRUCTURE_PLACEMENT.containsKey(DtcSettlements.id("city_aware_random_spread")));
        assertTrue(BuiltInRegistries.STRUCTURE_PROCESSOR.containsKey(DtcSettlements.id("wall_attached_entity_anchor")));
        assertTrue(NeoForgeRegistries.STRUCTURE_MODIFIER_SERIALIZERS.containsKey(DtcSettlements.id("add_dtc_biomes")));
        FoundationSupportProcessor processor = assertInstanceOf(FoundationSupportProcessor.class, StructureProcessorType.SINGLE_CODEC.parse(JsonOps.INSTANCE,
                JsonParser.parseString("{\"processor_type\":\"b7_settlements:foundation_support\",\"structure_id\":\"b7_settlements:building/shop\","
                        + "\"local_ground_y\":0,\"max_gap_blocks\":2,\"fallback_state\":{\"Name\":\"minecraft:stone\"}}")).getOrThrow());
        ServerLevel level = launcher.server().overworld();
        WorldGenRegion region = new WorldGenRegion(level, level.getChunk(0, 0, ChunkStatus.FULL, true));
        // Two foundation blocks at y 100: under the first a gap of two blocks, under the second one of three.
        for (int x = 2; x <= 3; x++) {
            for (int y = 90; y < 100; y++) level.setBlock(new BlockPos(x, y, 2), Blocks.AIR.defaultBlockState(), 3);
        }
        level.setBlock(new BlockPos(2, 97, 2), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(3, 96, 2), Blocks.STONE.defaultBlockState(), 3);
        List<StructureTemplate.StructureBlockInfo> raw = List.of(new StructureTemplate.StructureBlockInfo(new BlockPos(0, 0, 0), Blocks.STONE.defaultBlockState(), null),
                new StructureTemplate.StructureBlockInfo(new BlockPos(1, 0, 0), Blocks.STONE.defaultBlockState(), null));
        List<StructureTemplate.StructureBlockInfo> placed = List.of(new StructureTemplate.StructureBlockInfo(new BlockPos(2, 100, 2), Blocks.STONE.defaultBlockState(), null),
                new StructureTemplate.StructureBlockInfo(new BlockPos(3, 100, 2), Blocks.STONE.defaultBlockState(), null));
        List<StructureTemplate.StructureBlockInfo> result = processor.finalizeProcessing(region, BlockPos.ZERO, BlockPos.ZERO, raw, placed,
                new StructurePlaceSettings().setBoundingBox(new BoundingBox(0, 80, 0, 15, 120, 15)));
        Set<BlockPos> added = new HashSet<>();
        result.subList(0, result.size() - placed.size()).forEach(info -> added.add(info.pos()));
        assertEquals(Set.of(new BlockPos(2, 98, 2), new BlockPos(2, 99, 2)), added);
    }

    /** ST4: every one of the reload families was published from the shipped data. */
    @Test
    void reloadListenersPublishEveryCatalogFromTheShippedData() {
        DtcRuntimeCatalogBundle bundle = DtcRuntimeCatalogBundle.capture(RuntimeAssetCatalog.get().analysis());
        for (DtcCatalogFamily family : DtcCatalogFamily.values()) {
            assertTrue(bundle.generation(family) > 0, family.stableId());
        }
        assertEquals("b7_settlements:five_zones", bundle.biomeProgression().definition().progressionId());
        assertEquals(5, bundle.biomeProgression().zones().size());
        assertTrue(bundle.runtimeAssets().roadProfile("street").isPresent());
        // The reviewed catalogs keep every entry: the items they name are registered (food among the trader's).
        TraderCatalog.Snapshot trader = TraderCatalog.get().analysisSnapshot();
        assertEquals(List.of(), trader.skippedEntries());
        assertFalse(trader.entriesByCategory().get(TraderCategory.FOOD).isEmpty());
        assertTrue(bundle.lootData().entriesById().keySet().containsAll(List.of("minecraft:milk_bucket", "minecraft:potion", "minecraft:bread")));
        assertEquals(ResourceLocation.parse("b7_core:dollars"), trader.currencyId());
        assertEquals(10, bundle.phaseFourDecor().palettesByBiome().size());
    }

    /** ST5: on a world that is no frozen V10 world the load-generation guard lets /reload through: every family is published again. */
    @Test
    void reloadCommandRunsANewDataLoadOnAWorldThatIsNotFrozen() {
        long before = DtcRuntimeCatalogBundle.capture(RuntimeAssetCatalog.get().analysis()).generation(DtcCatalogFamily.values()[0]);
        assertEquals(0, launcher.runCommand("reload"));
        assertTrue(DtcRuntimeCatalogBundle.capture(RuntimeAssetCatalog.get().analysis()).generation(DtcCatalogFamily.values()[0]) > before);
    }

    /** ST6, ST7: a capital registered as the cities code does is found by the API and by /dtcsettlements. */
    @Test
    void apiRegistersACapitalThatLookupsAndTheCommandFind() {
        var server = launcher.server();
        SettlementApi api = DtcSettlementsApi.get(server);
        String owner = "b7_cities:capital/test";
        var settlementUuid = ExternalCapitalRegistration.stableSettlementUuid(owner);
        var poiUuid = ExternalCapitalRegistration.stableTraderPoiUuid(owner);
        BlockBox building = new BlockBox(100, 70, 100, 110, 80, 110);
        WorldTraderAnchor anchor = new WorldTraderAnchor("trader", new WorldPoint("minecraft:overworld", 105, 71, 105), 0, 0,
                "dtc_macro_plan_tier_1", "b7_cities:trader", 1, 2, 1, new WorldTraderArea("area", "minecraft:overworld", building, ""));
        PoiRecord poi = new PoiRecord(poiUuid, settlementUuid, "b7_cities:trader", "minecraft:overworld", building, building, building,
                List.of(), List.of(), List.of(), List.of(), List.of(), List.of("trader_hub"), List.of(), List.of(), anchor, null, 0, false, 1L, 1, 5);
        SettlementRecord capital = new SettlementRecord(settlementUuid, SettlementSize.CITY, "minecraft:overworld",
                new BlockBox(96, -64, 96, 127, 319, 127), 1L, List.of(poiUuid), poiUuid);
        ServerLevel level = server.overworld();
        List<String> out = new ArrayList<>();
        CommandSourceStack source = new CommandSourceStack(server, level, 4, "Server", out::add);
        // /dtcsettlements stats answers with the number of settlements: one more once this capital is registered.
        int settlements = server.getCommands().performPrefixedCommand(source, "dtcsettlements stats");
        assertEquals(ExternalCapitalRegistration.Outcome.REGISTERED, api.registerExternalCapital(owner, capital, poi).outcome());
        assertEquals(ExternalCapitalRegistration.Outcome.ALREADY_REGISTERED, api.registerExternalCapital(owner, capital, poi).outcome());
        assertTrue(api.findSettlementsAround(level, new BlockPos(0, 70, 0), 200).contains(capital));
        assertFalse(api.findSettlementsAround(level, new BlockPos(0, 70, 0), 50).contains(capital));
        assertEquals(poi, api.getPoiByUuid(poiUuid).orElseThrow());
        assertEquals(anchor, api.getTraderAnchor(settlementUuid).orElseThrow());
        // One expedition at a time holds a POI; only the holder releases it.
        UUID first = UUID.randomUUID(), second = UUID.randomUUID();
        assertTrue(api.reservePoi(first, poiUuid));
        assertFalse(api.reservePoi(second, poiUuid));
        assertFalse(api.releasePoi(second, poiUuid));
        assertTrue(api.releasePoi(first, poiUuid));
        assertTrue(api.reservePoi(second, poiUuid));

        assertEquals(1, server.getCommands().performPrefixedCommand(source, "dtcsettlements poi " + poiUuid));
        assertTrue(out.getLast().contains("building=b7_cities:trader"), out.getLast());
        assertEquals(0, server.getCommands().performPrefixedCommand(source, "dtcsettlements poi not-a-uuid"));
        assertEquals("Invalid POI UUID: not-a-uuid", out.getLast());
        assertEquals(1, server.getCommands().performPrefixedCommand(source.withPosition(new net.minecraft.world.phys.Vec3(100, 70, 100)), "dtcsettlements index 64"));
        assertEquals(0, server.getCommands().performPrefixedCommand(source, "dtcsettlements index 70000"));
        assertEquals(settlements + 1, server.getCommands().performPrefixedCommand(source, "dtcsettlements stats"));
        assertTrue(out.getLast().startsWith("DTC stats: settlements="), out.getLast());
        // Asset answers come from the context pinned for the level; a flat world without the V10 generator has none.
        assertEquals(0, server.getCommands().performPrefixedCommand(source, "dtcsettlements plan 7 town street"));
        assertEquals("DTC plan failed: DTC_G1_PINNED_WORLDGEN_CONTEXT_UNAVAILABLE", out.getLast());
        // Without operator rights the command is not there.
        assertEquals(0, server.getCommands().performPrefixedCommand(new CommandSourceStack(server, level, 0, "Player", out::add), "dtcsettlements stats"));
        // A player raised to operator rights still runs it as himself: phasetest takes the player, then refuses this world.
        ServerPlayer op = launcher.join("Op");
        CommandSourceStack asOp = new CommandSourceStack(server, level, 0, "Op", out::add).withEntity(op).withPermission(2);
        assertEquals(0, server.getCommands().performPrefixedCommand(asOp, "dtcsettlements phasetest missions 1 confirm_test_world"));
        assertTrue(op.received.getLast().getString().startsWith("Phase-8 test progress is restricted"), op.received.getLast().getString());
    }

    /**
     * ST18: the game-test holder joins through the RegisterGameTestsEvent the start posts and generates the mod's tests; the shop door
     * (ST2) and the road-network planner scenarios run green in the level.
     */
    @Test
    void gameTestsRegisterThroughTheEventAndDoorAndRoadScenariosPass() {
        assertEquals(Set.of(RuntimeGameTests.class), launcher.gameTests());
        java.util.Collection<TestFunction> tests = RuntimeGameTests.tests();
        assertTrue(tests.stream().anyMatch(test -> test.testName().equals("b7_settlements.vending_menu_e2e")));
        for (TestFunction test : tests) {
            if (test.testName().equals("b7_settlements.shop_door") || test.testName().startsWith("b7_settlements.road_network.")) {
                GameTestHelper helper = new GameTestHelper(launcher.server().overworld());
                test.run(helper);
                assertTrue(helper.hasSucceeded(), test.testName());
            }
        }
    }

    /** ST2 with ST14's key: the interaction key opens a cellar door from any of its cells; damage shows on every cell. */
    @Test
    void interactionKeyOpensACellarDoorAndDamageStagesReachEveryPart() {
        ServerLevel level = launcher.server().overworld();
        CellarBilcoDoorBlock door = (CellarBilcoDoorBlock) RuntimeBlocks.CELLAR_BILCO_DOOR_WOOD.get();
        BlockPos origin = new BlockPos(40, 100, 40);
        BlockState closed = door.defaultBlockState().setValue(CellarBilcoDoorBlock.FACING, Direction.NORTH);
        Map<CellarBilcoDoorBlock.Part, BlockPos> cells = door.positions(origin, Direction.NORTH);
        cells.forEach((part, pos) -> level.setBlock(pos, closed.setValue(CellarBilcoDoorBlock.PART, part), 3));
        BlockPos target = cells.get(CellarBilcoDoorBlock.Part.UPPER_BACK_RIGHT);
        ServerPlayer player = launcher.join("Opener");
        try {
            // Standing above the door and looking straight down at one of its upper cells.
            player.setPos(target.getX() + 0.5D, target.getY() + 2.0D, target.getZ() + 0.5D);
            player.setXRot(90.0F);
            DtcSettlements.handleLootSearchRequest(player);
            for (BlockPos cell : cells.values()) assertTrue(level.getBlockState(cell).getValue(CellarBilcoDoorBlock.OPEN), cell.toString());
        } finally {
            launcher.server().getPlayerList().remove(player);
        }
        BlockHpApi.damage(level, target, 1.0D, 1.0D, BlockHpApi.DamageKind.MELEE, null);
        int maxHp = BlockHpApi.snapshot(level, target).orElseThrow().profile().maxHp();
        BlockHpApi.damage(level, origin, maxHp * 0.6D, 1.0D, BlockHpApi.DamageKind.MELEE, null);
        for (BlockPos cell : cells.values()) {
            assertEquals(DoorDamageState.LARGE, level.getBlockState(cell).getValue(CellarBilcoDoorBlock.DAMAGE), cell.toString());
        }
    }

    /** ST2: a cellar door placed on the top build layer, whose upper cells would lie above the world, is refused; the item is kept. */
    @Test
    void aCellarDoorOnTheTopBuildLayerIsRefusedAndItsItemKept() {
        ServerLevel level = launcher.server().overworld();
        BlockPos ground = new BlockPos(60, level.getMaxBuildHeight() - 2, 60);
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        ServerPlayer player = launcher.join("Builder");
        try {
            ItemStack door = new ItemStack(RuntimeBlocks.CELLAR_BILCO_DOOR_WOOD_ITEM.get());
            RuntimeBlocks.CELLAR_BILCO_DOOR_WOOD_ITEM.get().place(new BlockPlaceContext(level, player, InteractionHand.MAIN_HAND, door,
                    new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
            assertEquals(1, door.getCount());
            assertTrue(level.getBlockState(ground.above()).isAir());
        } finally {
            launcher.server().getPlayerList().remove(player);
        }
    }

    /** A mission's temporary block that is already gone (a player broke it) restores at once and frees its lease. */
    @Test
    void aTemporaryBlockAlreadyGoneRestoresAndFreesItsLease() {
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(8, 150, 200);
        level.getChunk(0, 12, ChunkStatus.FULL, true);
        level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
        TemporaryBlockStateService blocks = new TemporaryBlockStateService();
        assertTrue(blocks.place(level, pos, Blocks.STONE.defaultBlockState(), "test/gone_block"));
        // The temporary block is gone: its cell holds the original block again.
        level.setBlock(pos, Blocks.DIRT.defaultBlockState(), 3);
        assertTrue(blocks.restore(level, "test/gone_block"));
        assertTrue(SettlementIndexSavedData.get(launcher.server()).blockSnapshot("test/gone_block").isEmpty());
    }

    /** A single-block loot node of the given profiled block at pos, as the index holds it. */
    private static WorldLootNode node(UUID poi, BlockPos pos, String block, LootClass lootClass, LootNodeMode mode) {
        WorldPoint point = new WorldPoint("minecraft:overworld", pos.getX(), pos.getY(), pos.getZ());
        return new WorldLootNode(poi, "loot/" + block.replace(':', '_') + "/0", lootClass, "b7_settlements:kiosk", point, List.of(point), 0, false,
                new WorldInteractionBox(pos.getX() * 16, pos.getY() * 16, pos.getZ() * 16, pos.getX() * 16 + 16, pos.getY() * 16 + 16,
                pos.getZ() * 16 + 16), LootGroupingRule.SINGLE_BLOCK, 1, mode);
    }

    /**
     * ST15 with ST14's key (the loot_search_request payload): a POI's vending machine away from the spawn, in the chunks a player's arrival
     * loads, opens with water among its offers and sells a drink for b7_core:dollars (a poor buy is refused); its crate opens the withdrawal menu, stays emptied and its closing starts the property's loot-reset clock. ST13: the login sends the radar; ST16: the property refuses natural zombie spawns.
     */
    @Test
    void interactionKeyOpensAVendingMachineThatSellsADrinkForDollarsAndACrate() {
        ServerLevel level = launcher.server().overworld();
        BlockPos vending = new BlockPos(424, 100, 424), crate = new BlockPos(426, 100, 424);
        level.setBlock(vending, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("doomsday_decoration:vendingmachine_2")).defaultBlockState(), 3);
        level.setBlock(crate, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("doomsday_decoration:acrate_2")).defaultBlockState(), 3);
        UUID poi = UUID.randomUUID();
        BlockBox box = new BlockBox(422, 99, 422, 428, 103, 426);
        DtcSettlementsApi.get(launcher.server()).registerPoi(new PoiRecord(poi, UUID.randomUUID(), "b7_settlements:kiosk", "minecraft:overworld",
                box, box, box, List.of(), List.of(), List.of(), List.of(), List.of(), List.of(), List.of(),
                List.of(node(poi, vending, "doomsday_decoration:vendingmachine_2", LootClass.DRINK_VENDING_MACHINE_SHOP, LootNodeMode.VENDING_SHOP),
                        node(poi, crate, "doomsday_decoration:acrate_2", LootClass.WOODEN_CRATE, LootNodeMode.FREE_LOOT)),
                null, null, 0, false, level.getSeed(), 1, 6));
        ServerPlayer player = launcher.join("Thirsty");
        try {
            // ST13: the login sends the trader radar snapshot.
            assertTrue(player.receivedPayloads.stream().anyMatch(payload -> payload instanceof RadarSnapshotPayload));
            // Standing on the machine, looking straight down at it; the tick loads the chunks around the player.
            assertFalse(level.isLoaded(vending));
            player.setPos(vending.getX() + 0.5D, vending.getY() + 1.0D, vending.getZ() + 0.5D);
            player.setXRot(90.0F);
            launcher.tick();
            launcher.receive(player, LootSearchRequestPayload.INSTANCE);
            VendingMenu menu = assertInstanceOf(VendingMenu.class, player.containerMenu);
            List<VendingMenuData.OfferView> offers = menu.opening().offers();
            assertTrue(offers.stream().anyMatch(offer -> offer.itemId().equals("minecraft:potion")));
            int index = java.util.stream.IntStream.range(0, offers.size()).filter(i -> offers.get(i).unitPrice() > 0).findFirst().orElseThrow();
            Item drink = BuiltInRegistries.ITEM.get(ResourceLocation.parse(offers.get(index).itemId()));
            // One dollar short: refused, nothing moves; with the last dollar the drink is bought.
            player.getInventory().add(new ItemStack(DtcCore.DOLLARS.get(), offers.get(index).unitPrice() - 1));
            menu.clickMenuButton(player, 1000 + index);
            assertEquals(VendingMenu.Status.INSUFFICIENT_MONEY, menu.status());
            assertEquals(offers.get(index).unitPrice() - 1, new CurrencyAdapter().count(player));
            player.getInventory().add(new ItemStack(DtcCore.DOLLARS.get(), 1));
            menu.clickMenuButton(player, 1000 + index);
            assertEquals(VendingMenu.Status.PURCHASED, menu.status());
            assertEquals(0, new CurrencyAdapter().count(player));
            assertEquals(1, player.getInventory().items.stream().filter(stack -> stack.is(drink)).mapToInt(ItemStack::getCount).sum());
            player.doCloseContainer();
            player.setPos(crate.getX() + 0.5D, crate.getY() + 1.0D, crate.getZ() + 0.5D);
            launcher.receive(player, LootSearchRequestPayload.INSTANCE);
            // Everything is taken out; closing touches the kiosk's property (its loot-reset clock starts); reopened, the crate stays empty.
            WithdrawalChestMenu loot = assertInstanceOf(WithdrawalChestMenu.class, player.containerMenu);
            assertTrue(loot.clickMenuButton(player, 2));
            player.closeContainer();
            assertTrue(MissionLootResetScheduler.poisAt("minecraft:overworld", 26, 26).contains(poi));
            launcher.receive(player, LootSearchRequestPayload.INSTANCE);
            WithdrawalChestMenu again = assertInstanceOf(WithdrawalChestMenu.class, player.containerMenu);
            assertTrue(again.slots.subList(0, 9).stream().noneMatch(slot -> slot.hasItem()));
        } finally {
            launcher.server().getPlayerList().remove(player);
        }
        // ST16: natural zombie spawns are refused inside the kiosk's property only; a spawner's pass.
        for (MobSpawnType reason : List.of(MobSpawnType.NATURAL, MobSpawnType.SPAWNER)) {
            for (BlockPos at : List.of(crate, crate.offset(40, 0, 0))) {
                boolean refused = reason == MobSpawnType.NATURAL && at == crate;
                assertEquals(refused, NeoForge.EVENT_BUS.post(new MobSpawnEvent.SpawnPlacementCheck(EntityType.ZOMBIE, level, reason, at))
                        .getResult() == MobSpawnEvent.SpawnPlacementCheck.Result.FAIL, reason + " " + at);
            }
        }
    }

    /**
     * ST19: the reset source decodes a cities part within its byte budget; a part of few packed bytes that inflates past the
     * budget is refused before it is decoded.
     */
    @Test
    void aCitiesResetPartThatInflatesPastItsByteBudgetIsRefused() throws IOException {
        assertEquals(1, RuntimeStructureNbtValidator.decodeCitiesExternal(stonePart(0), 1, 1, 65536).getList("blocks", 10).size());
        byte[] padded = stonePart(70_000);
        assertTrue(padded.length < 65536);
        IOException refused = assertThrows(IOException.class, () -> RuntimeStructureNbtValidator.decodeCitiesExternal(padded, 1, 1, 65536));
        assertTrue(refused.getMessage().contains("budget"), refused.getMessage());
    }

    /** A gzip structure template of one stone block in a 1x1x1 box, followed by a byte array of padding zeros. */
    private static byte[] stonePart(int padding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            out.writeByte(10);
            out.writeUTF("");
            out.writeByte(9);
            out.writeUTF("size");
            out.writeByte(3);
            out.writeInt(3);
            out.writeInt(1);
            out.writeInt(1);
            out.writeInt(1);
            out.writeByte(9);
            out.writeUTF("palette");
            out.writeByte(10);
            out.writeInt(1);
            out.writeByte(8);
            out.writeUTF("Name");
            out.writeUTF("minecraft:stone");
            out.writeByte(0);
            out.writeByte(9);
            out.writeUTF("blocks");
            out.writeByte(10);
            out.writeInt(1);
            out.writeByte(9);
            out.writeUTF("pos");
            out.writeByte(3);
            out.writeInt(3);
            out.writeInt(0);
            out.writeInt(0);
            out.writeInt(0);
            out.writeByte(3);
            out.writeUTF("state");
            out.writeInt(0);
            out.writeByte(0);
            out.writeByte(7);
            out.writeUTF("padding");
            out.writeInt(padding);
            out.write(new byte[padding]);
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    /**
     * ST8: only a villager carrying its settlement's trader identity is spared damage (a player's hit on it is cancelled), death and
     * conversion; an orphan trader may not join.
     */
    @Test
    void traderVillagersAreProtectedOnlyWithTheirSettlementIdentity() {
        ServerLevel level = launcher.server().overworld();
        UUID settlement = UUID.randomUUID();
        Villager trader = new Villager(EntityType.VILLAGER, level);
        trader.setUUID(TraderIdentity.entityUuid(settlement));
        trader.addTag(TraderIdentity.TRADER_TAG);
        trader.addTag(TraderIdentity.settlementTag(settlement));
        Villager impostor = new Villager(EntityType.VILLAGER, level);
        impostor.addTag(TraderIdentity.TRADER_TAG);
        impostor.addTag(TraderIdentity.settlementTag(settlement));
        ServerPlayer hitter = launcher.join("Hitter");
        DamageSource source = new DamageSource(hitter, hitter);
        for (Villager villager : List.of(trader, impostor)) {
            boolean spared = villager == trader;
            assertEquals(!spared, villager.hurt(source, 5.0F));
            assertEquals(spared, NeoForge.EVENT_BUS.post(new LivingDeathEvent(villager, source)).isCanceled());
            assertEquals(spared, NeoForge.EVENT_BUS.post(new LivingConversionEvent.Pre(villager, EntityType.ZOMBIE)).isCanceled());
        }
        Villager orphan = new Villager(EntityType.VILLAGER, level);
        orphan.addTag(TraderIdentity.TRADER_TAG);
        assertTrue(NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(orphan, level, false)).isCanceled());
        launcher.server().getPlayerList().remove(hitter);
    }
}
