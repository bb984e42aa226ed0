package com.ixnovik.roadnetwork;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.roadnetwork.corridor.CorridorFeatures;
import com.ixnovik.roadnetwork.corridor.CorridorLifecycle;
import com.ixnovik.roadnetwork.materialization.runtime.ProductionCurrentRoadPlanRevisionAssembler;
import com.ixnovik.roadnetwork.profile.runtime.ReusableStructureTemplateReloadListener;
import com.ixnovik.roadnetwork.profile.runtime.StructureProfileReloadListener;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlock;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlockEntity;
import com.ixnovik.roadnetwork.roadsign.RoadSignBlocks;
import com.ixnovik.roadnetwork.roadsign.RoadSignContent;
import com.ixnovik.roadnetwork.surface.RoadSurfaceBlocks;
import de.calsator.world.port211.Port211;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.locale.Language;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** b7_roads started by the launcher: RD1 blocks, RD2 boards, RD3 mode, RD4 corridor start, RD5 feature, RD6 listeners, RD8 API. */
class DtcRoadNetworkStartTest {
    private static StandInLauncher launcher;

    @BeforeAll
    static void start(@TempDir Path gameDir) {
        launcher = StandInLauncher.start(gameDir, false);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(DtcRoadNetwork.MOD_ID, path);
    }

    @Test
    void startRegistersRoadContentAndLoadsStructureData() {
        for (String block : new String[] {"asphalt", "asphalt_marking", "sidewalk", "sidewalk_cracked", "sidewalk_broken",
                "asphalt_slab", "asphalt_marking_slab", "sidewalk_slab", "construction_warning_sign", "construction_cement_bags"}) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(id(block)), block);
            assertTrue(BuiltInRegistries.ITEM.containsKey(id(block)), block);
        }
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id("road_sign")));
        assertTrue(NeoForgeRegistries.ATTACHMENT_TYPES.containsKey(id("deferred_current_chunk_pending")));
        // RD5: the data's placed feature runs the registered feature, and the biome modifier adds it to the overworld.
        MinecraftServer server = launcher.server();
        PlacedFeature road = server.registryAccess().registryOrThrow(Registries.PLACED_FEATURE).get(id("corridor_road"));
        assertSame(CorridorFeatures.CORRIDOR_ROAD.get(), road.feature().value().feature());
        assertTrue(server.registryAccess().registryOrThrow(Registries.BIOME).stream()
                .anyMatch(biome -> biome.getGenerationSettings().hasFeature(road)));
        // RD6: the shipped profile and template pass the listeners' canonical checks.
        assertEquals(StructureProfileReloadListener.Phase.READY, DtcRoadNetwork.structureProfileStatus().phase());
        assertEquals(ReusableStructureTemplateReloadListener.Phase.READY, DtcRoadNetwork.structureTemplateStatus().phase());
    }

    /** RD3, RD4, RD8: without a config the legacy planner stays off; corridor mode binds nothing on a world with no V4 plan. */
    @Test
    void defaultModeKeepsLegacyPlannerOffAndBindsNoCorridorsWithoutV4Plan() {
        assertFalse(DtcRoadNetwork.bindCurrentRoadPlanRevisionAssembler(ProductionCurrentRoadPlanRevisionAssembler.INSTANCE));
        MinecraftServer server = launcher.server();
        assertTrue(CorridorLifecycle.boundNetwork(server).isEmpty());
        assertFalse(Files.exists(Port211.dataPath(server).resolve("dtc_road_corridor_network_v1.json.gz")));
    }

    /** RD2: breaking one panel of a generated board takes the whole board down. */
    @Test
    void breakingOnePanelRemovesTheWholeBoard() {
        ServerLevel level = launcher.server().overworld();
        BlockPos master = new BlockPos(0, 80, 0);
        level.setBlock(master, RoadSignBlocks.ROAD_SIGN.get().defaultBlockState().setValue(RoadSignBlock.MASTER, true), 3);
        RoadSignBlockEntity sign = (RoadSignBlockEntity) level.getBlockEntity(master);
        sign.setContentForGeneration(new RoadSignContent(RoadSignContent.Style.NOTICE, 3, 2, List.of()));
        Set<BlockPos> parts = sign.boardParts();
        BlockState panel = RoadSignBlocks.ROAD_SIGN_PANEL.get().defaultBlockState();
        parts.stream().filter(p -> !p.equals(master)).forEach(p -> level.setBlock(p, panel, 3));
        assertEquals(6, parts.size());
        BlockPos broken = parts.stream().filter(p -> !p.equals(master)).findFirst().orElseThrow();
        panel.getBlock().playerWillDestroy(level, broken, panel, null);
        level.removeBlock(broken, false);
        for (BlockPos part : parts) assertTrue(level.getBlockState(part).isAir(), part.toString());
    }

    /** The four mods of 001_com, whose blocks ship their assets and loot. */
    private static final List<String> PACK = List.of("b7_cities", "b7_roads", "b7_biomes", "b7_settlements");

    private static JsonObject jarJson(String path) throws Exception {
        var in = DtcRoadNetworkStartTest.class.getResourceAsStream("/" + path);
        assertTrue(in != null, path);
        try (in) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void models(JsonElement json, List<String> into) {
        if (json.isJsonObject()) json.getAsJsonObject().entrySet().forEach(e -> {
            if (e.getKey().equals("model")) into.add(e.getValue().getAsString());
            else models(e.getValue(), into);
        });
        else if (json.isJsonArray()) json.getAsJsonArray().forEach(e -> models(e, into));
    }

    /**
     * Every block of the pack's mods has a blockstate whose models are in the jar, an item model where it has an item, a loot
     * table the server loaded (unless the code gives it none) and its name; the biomes, presets and texts the code names resolve.
     */
    @Test
    void everyBlockShipsItsStateModelsLootAndName() throws Exception {
        MinecraftServer server = launcher.server();
        for (ResourceLocation id : BuiltInRegistries.BLOCK.keySet()) {
            if (!PACK.contains(id.getNamespace())) continue;
            List<String> models = new ArrayList<>();
            models(jarJson("assets/" + id.getNamespace() + "/blockstates/" + id.getPath() + ".json"), models);
            assertFalse(models.isEmpty(), id.toString());
            for (String model : models) {
                ResourceLocation file = ResourceLocation.parse(model);
                jarJson("assets/" + file.getNamespace() + "/models/" + file.getPath() + ".json");
            }
            if (BuiltInRegistries.ITEM.containsKey(id)) jarJson("assets/" + id.getNamespace() + "/models/item/" + id.getPath() + ".json");
            Block block = BuiltInRegistries.BLOCK.get(id);
            if (!block.getLootTable().location().getPath().equals("empty")) {
                assertTrue(server.reloadableRegistries().getLootTable(block.getLootTable()) != LootTable.EMPTY, id.toString());
            }
            assertTrue(Language.getInstance().has("block." + id.getNamespace() + "." + id.getPath()), id.toString());
        }
        server.registryAccess().registryOrThrow(Registries.BIOME).keySet().stream().filter(id -> PACK.contains(id.getNamespace()))
                .forEach(id -> assertTrue(Language.getInstance().has(id.toLanguageKey("biome")), id.toString()));
        for (String key : List.of("generator.b7_biomes.dtc_overworld_v4", "generator.dtc.dtc_city_normal", "entity.b7_settlements.trader",
                "key.b7_settlements.search_loot", "key.category.b7_settlements.controls", "biome.b7_roads.snow", "text.b7_roads.localized_pair")) {
            assertTrue(Language.getInstance().has(key), key);
        }
    }

    /** What lies dropped in the block at pos, taken up. */
    private static List<ItemStack> pickUp(ServerLevel level, BlockPos pos) {
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, new AABB(pos));
        items.forEach(ItemEntity::discard);
        return items.stream().map(ItemEntity::getItem).toList();
    }

    /** RD1: a player mining road blocks with a pickaxe gets them back (a double slab as two slabs); a bare hand gets nothing. */
    @Test
    void minedRoadBlocksDropThemselvesToAPickaxe() {
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.join("Miner");
        try {
            BlockPos pos = new BlockPos(4, 90, 4);
            level.setBlock(pos, RoadSurfaceBlocks.ASPHALT.get().defaultBlockState(), 3);
            assertTrue(player.gameMode.destroyBlock(pos));
            assertTrue(level.getBlockState(pos).isAir());
            assertEquals(List.of(), pickUp(level, pos));

            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("stone_pickaxe"))));
            level.setBlock(pos, RoadSurfaceBlocks.ASPHALT.get().defaultBlockState(), 3);
            assertTrue(player.gameMode.destroyBlock(pos));
            List<ItemStack> asphalt = pickUp(level, pos);
            assertEquals(1, asphalt.size());
            assertSame(RoadSurfaceBlocks.ASPHALT.get().asItem(), asphalt.get(0).getItem());
            assertEquals(1, asphalt.get(0).getCount());

            level.setBlock(pos, RoadSurfaceBlocks.SIDEWALK_SLAB.get().defaultBlockState().setValue(SlabBlock.TYPE, SlabType.DOUBLE), 3);
            assertTrue(player.gameMode.destroyBlock(pos));
            List<ItemStack> slabs = pickUp(level, pos);
            assertEquals(1, slabs.size());
            assertSame(RoadSurfaceBlocks.SIDEWALK_SLAB.get().asItem(), slabs.get(0).getItem());
            assertEquals(2, slabs.get(0).getCount());
        } finally {
            launcher.server().getPlayerList().remove(player);
        }
    }

    @Test
    void generationModeFollowsThePropertiesFile(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("b7_roads.properties");
        assertFalse(RoadGenerationMode.load(file));
        assertTrue(RoadGenerationMode.corridorNetwork(file));
        Files.writeString(file, "generation=on\ncorridor_network=OFF\n");
        assertTrue(RoadGenerationMode.load(file));
        assertFalse(RoadGenerationMode.corridorNetwork(file));
        Files.writeString(file, "generation=maybe\n");
        assertThrows(IllegalArgumentException.class, () -> RoadGenerationMode.load(file));
    }
}
