/*
 * Starts one server-side launcher and runs every test on that shared server and its overworld. The
 * tests cover catalog binding, the biome contract, the water command, deko, leisure and
 * construction block behaviour, Lost Cities masking, fence post-processing and loot. Tests that
 * place blocks join their own player and build at their own offset from that player. The restart
 * test stops the launcher and starts a new one in a subfolder. The @AfterAll hook then stops
 * whichever launcher is current.
 */
package com.ixnovik.cities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.cities.biome.BiomeContractResult;
import com.ixnovik.cities.biome.BiomeContractStatus;
import com.ixnovik.cities.biome.BiomeContractValidator;
import com.ixnovik.cities.biome.BiomeRegistryView;
import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.biome.NeoForgeBiomeProviderProbe;
import com.ixnovik.cities.city.terrain.v4.CapitalTerrainGeometryV6;
import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.cities.city.v5.V5TownPlan;
import com.ixnovik.cities.city.v5.runtime.V5SurfacePlan;
import com.ixnovik.cities.city.v6.V6Character;
import com.ixnovik.cities.city.v6.V6TownPlanner;
import com.ixnovik.cities.compat.LostCitiesCompatibility;
import com.ixnovik.cities.compat.LostCitiesCompatibilityStatus;
import com.ixnovik.cities.compat.lostcities.LostCitiesImcBridge;
import com.ixnovik.cities.deko.DekoProps;
import com.ixnovik.cities.deko.block.CanAlarmBlock;
import com.ixnovik.cities.deko.neu.NeuProps;
import com.ixnovik.cities.leisure.block.LeisureProperties;
import com.ixnovik.cities.leisure.construction.ConstructionProperties;
import com.ixnovik.cities.leisure.network.SitRequestPayload;
import com.ixnovik.cities.leisure.seat.SeatEntity;
import com.ixnovik.cities.water.WaterSupplyService;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.NativeRuntimeModRequirements;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CI1, CI2, CI3, CI6, CI7, CI8, CI12, CI14, CI15, CI16, CI17: DtcCities started by the launcher on a world whose preset lacks the DTC biomes. */
class DtcCitiesStartTest {
    @TempDir
    static Path gameDir;
    /**
     * Not final, because the restart test replaces it.
     */
    static StandInLauncher launcher;

    @BeforeAll
    static void start() {
        // The flag is false here, while the client start test passes true.
        launcher = StandInLauncher.start(gameDir, false);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    private static String id(String path) {
        // Prefixes a path with the b7_cities namespace used for the mod's blocks, block entities
        // and placement modifiers.
        return "b7_cities:" + path;
    }

    @Test
    void catalogIsPublishedAndPinnedAndBindsItsNativeAssets() {
        MinecraftServer server = launcher.server();
        // Throws unless the server has a bound catalog generation; the receipt exposes its
        // descriptor and snapshot.
        var receipt = DtcCities.requireBoundCatalogGeneration(server);
        String root = receipt.descriptor().rootSha256();
        // The bound root hash must equal current.root_sha256 in the bundled generations.json.
        assertEquals(JsonParser.parseReader(new java.io.InputStreamReader(DtcCitiesStartTest.class.getResourceAsStream(
                "/data/b7_cities/catalog/generations.json"))).getAsJsonObject().getAsJsonObject("current").get("root_sha256").getAsString(), root);
        // Binding must also leave a pin file in the world folder.
        assertTrue(Files.isRegularFile(server.getWorldPath(LevelResource.ROOT).resolve("data/b7_cities/catalog_pin.dat")));
        Set<ResourceLocation> ids = receipt.snapshot().buildings().stream().map(b -> b.id()).collect(Collectors.toSet());
        // Native assets are bound to the catalog root and building ids, and the result must pass
        // requireInstalled.
        NativeRuntimeModRequirements.requireInstalled(NativeAssetCatalog.load(server.getResourceManager()).bindToCatalog(root, ids));
        // Binding the same assets to a different root must be refused.
        assertThrows(IllegalArgumentException.class,
                () -> NativeAssetCatalog.load(server.getResourceManager()).bindToCatalog("0".repeat(64), ids));
    }

    /** CI3: the contract needs each role tag to hold exactly its biome; a player joining this world without them is told cities stay off. */
    @Test
    void biomeContractNeedsEachRoleTagToHoldExactlyItsBiome() {
        // Joining a player on this world must send the translation key for a world without the
        // mod's biomes.
        assertTrue(launcher.join("newcomer").received.stream().anyMatch(line -> line.getContents() instanceof TranslatableContents text
                && text.getKey().equals("message.b7_cities.kein_block7_welttyp")));
        // Each role tag holds only its own biome, which is the shape the contract accepts.
        Map<TagKey<Biome>, Set<ResourceKey<Biome>>> tags = new HashMap<>();
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            tags.put(role.tagKey(), Set.of(role.registryKey()));
        }
        // The view reports every biome as present and answers tag lookups from the map, so changes
        // to the map show up in the next evaluation.
        BiomeRegistryView registry = new BiomeRegistryView() {
            public boolean contains(ResourceKey<Biome> key) {
                return true;
            }

            public Optional<Set<ResourceKey<Biome>>> tagMembers(TagKey<Biome> tag) {
                return Optional.ofNullable(tags.get(tag));
            }
        };
        BiomeContractValidator validator = new BiomeContractValidator();
        assertEquals(BiomeContractStatus.READY, validator.evaluate(NeoForgeBiomeProviderProbe.INSTANCE, registry).status());
        // Adding the snow biome to the desert tag breaks the exactly-one rule.
        tags.put(DtcBiomeRole.DESERT.tagKey(), Set.of(DtcBiomeRole.DESERT.registryKey(), DtcBiomeRole.SNOW.registryKey()));
        BiomeContractResult mixed = validator.evaluate(NeoForgeBiomeProviderProbe.INSTANCE, registry);
        assertEquals(BiomeContractStatus.INACTIVE_CONTRACT_INVALID, mixed.status());
        // The reason must name the biome the desert tag is required to hold; it also serves as the
        // failure message.
        assertTrue(mixed.reason().contains("must contain exactly b7_biomes:desert"), mixed.reason());
    }

    @Test
    void waterCommandSwitchesTheWaterworksOfABoundTown() {
        MinecraftServer server = launcher.server();
        List<String> lines = new ArrayList<>();
        // Runs at permission level 4 and collects every reply into lines.
        CommandSourceStack source = new CommandSourceStack(server, server.overworld(), 4, "test", lines::add);
        // The source is not yet placed in a bound town, so the command returns 0 and reports no
        // tap water.
        assertEquals(0, server.getCommands().performPrefixedCommand(source, "dtcwater"));
        assertTrue(lines.get(0).contains("kein Leitungswasser"), lines::toString);
        // Plans a pine town from seed 42 using one house and one water treatment plant footprint,
        // then places it at height 70 on the capital terrain's plan origin.
        var geometry = CapitalTerrainGeometryV6.of(42L, MandatoryCapitalRegionsV4.BiomeRole.PINE_FOREST);
        var catalog = List.of(new V5TownPlan.Footprint("b7_cities:haus1", 11, 9, V5TownPlan.Side.S, 5, 8, Set.of("wohnen"), 400),
                new V5TownPlan.Footprint("b7_cities:watertreatmentplant", 30, 24, V5TownPlan.Side.S, 15, 23, Set.of("industrie"), 1));
        V5TownPlan town = V6TownPlanner.plan(new V6TownPlanner.Request(42L, V6Character.PINE, geometry.shape().tiles().size(),
                catalog, Map.of("b7_cities:haus1", "house", "b7_cities:watertreatmentplant", "industry"), Map.of(), geometry.shape()));
        var surface = new V5SurfacePlan(DtcBiomeRole.PINE_FOREST, "b7_cities:capital-pine_forest", 70,
                geometry.planOriginX(0), geometry.planOriginZ(0), town);
        // Binds the water supply for this single surface and takes its one region.
        var region = WaterSupplyService.bind(server, List.of(surface)).get(0);
        // The pump house is fitted with b7_furniture's pump set (the water cauldron only stands in without it).
        Set<String> pumpHouse = new HashSet<>();
        // Scans a 7x7 block of chunks around the gate's chunk. i % 7 - 3 and i / 7 - 3 run from -3
        // to 3, so i = 0 is (-3, -3) and i = 48 is (3, 3).
        for (int i = 0; i < 49; i++) {
            surface.writesForChunk((region.waterworks().gateX() >> 4) + i % 7 - 3, (region.waterworks().gateZ() >> 4) + i / 7 - 3)
                    .forEach(w -> pumpHouse.add(BuiltInRegistries.BLOCK.getKey(w.state().getBlock()).toString()));
        }
        assertTrue(pumpHouse.contains("b7_furniture:waterworks_pump_set"), pumpHouse::toString);
        // The command source is moved to the waterworks gate so that it lies inside the bound
        // town.
        CommandSourceStack inTown = source.withPosition(new Vec3(region.waterworks().gateX(), 71, region.waterworks().gateZ()));
        lines.clear();
        // The first off returns 1, a repeated off returns 0, and the plain status command inside
        // the town returns 1.
        assertEquals(1, server.getCommands().performPrefixedCommand(inTown, "dtcwater waterworks off"));
        assertEquals(0, server.getCommands().performPrefixedCommand(inTown, "dtcwater waterworks off"));
        assertEquals(1, server.getCommands().performPrefixedCommand(inTown, "dtcwater"));
        // The third collected line must report the waterworks as off.
        assertTrue(lines.get(2).contains("Wasserwerk AUS"), lines::toString);
    }

    /** CI16: a right click on the pack's log seat seats the player, and so does the sit key's request on a b7_cities:sittable bench of doomsday_decoration. */
    @Test
    void seatIsRegisteredAndSeatsThePlayer() {
        ResourceLocation seat = ResourceLocation.parse(id("log_seat"));
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.join("sitter");
        BlockPos pos = player.blockPosition().above(2);
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(seat).defaultBlockState(), 3);
        // Simulates a right click on the seat's top face with no item in hand.
        level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        assertInstanceOf(SeatEntity.class, player.getVehicle());
        // Dismounting first ensures the second check sees a seat created by the sit request.
        player.stopRiding();
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.parse("doomsday_decoration:bench")).defaultBlockState(), 3);
        // Sends the sit request through the server's packet handling with the block's centre as
        // the hit point.
        launcher.receive(player, new SitRequestPayload(pos, pos.getX() + 0.5F, pos.getY() + 0.5F, pos.getZ() + 0.5F));
        assertInstanceOf(SeatEntity.class, player.getVehicle());
    }

    @Test
    void dekoNeuConstructionAndSignBlocksAreRegisteredAndABrittleFloorCollapses() {
        for (String path : List.of("barrier_tape", "poster_wide", "military_crate", "cement_mixer", "crane_cabin", "shop_sign_apotheke", "nose_sign_key")) {
            assertTrue(BuiltInRegistries.BLOCK.containsKey(ResourceLocation.parse(id(path))), path);
        }
        for (String path : List.of("neudeko_container", "old_wardrobe")) {
            assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(ResourceLocation.parse(id(path))), path);
        }
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.join("walker");
        BlockPos pos = player.blockPosition().above(3);
        BlockState floor = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id("brittle_floor"))).defaultBlockState();
        level.setBlock(pos, floor, 3);
        // Stepping on the floor must only schedule a block tick, not remove the floor at once.
        floor.getBlock().stepOn(level, pos, floor, player);
        assertTrue(level.getBlockTicks().hasScheduledTick(pos, floor.getBlock()));
        // After 30 ticks the scheduled collapse must have turned the floor into air.
        for (int tick = 0; tick < 30; tick++) {
            launcher.tick();
        }
        assertTrue(level.getBlockState(pos).isAir());
    }

    /**
     * CI6, CI7: the data pack's two modifier types decode and keep the Lost Cities feature off every chunk of a world with no
     * natural-city session; without Lost Cities the handshake stays UNAVAILABLE, the structure probe is refused, and the
     * runtime contract ends in DtcCitiesMixinPlugin's check that its world-generation mixins applied.
     */
    @Test
    void lostCitiesFeatureIsMaskedAndItsHandshakeStaysUnavailableWithoutLostCities() {
        MinecraftServer server = launcher.server();
        ServerLevel level = server.overworld();
        // RegistryOps lets the codecs resolve registry references. The context wraps chunk (0, 0),
        // loaded to FULL.
        var ops = RegistryOps.create(JsonOps.INSTANCE, server.registryAccess());
        var context = new PlacementContext(new WorldGenRegion(level, level.getChunk(0, 0, ChunkStatus.FULL, true)),
                level.getChunkSource().getGenerator());
        for (String type : List.of("natural_city_mask", "disabled_lostcities_mode")) {
            // Each modifier is decoded from a JSON object that holds only its type id.
            PlacementModifier modifier = PlacementModifier.CODEC.parse(ops, JsonParser.parseString("{\"type\":\"" + id(type) + "\"}"))
                    .getOrThrow();
            // Zero positions from (8, 64, 8) means the modifier removes the feature from this
            // chunk.
            assertEquals(0, modifier.getPositions(context, RandomSource.create(1), new BlockPos(8, 64, 8)).count(), type);
        }
        LostCitiesCompatibility lostCities = new LostCitiesCompatibility();
        // With no Lost Cities present, both initialisation and the handshake must report
        // UNAVAILABLE.
        assertEquals(LostCitiesCompatibilityStatus.UNAVAILABLE, lostCities.initialize());
        assertEquals(LostCitiesCompatibilityStatus.UNAVAILABLE, lostCities.completeHandshakePhase());
        IllegalStateException notReady = assertThrows(IllegalStateException.class,
                () -> lostCities.prepareStructureConflictProbe(level, "0".repeat(64)));
        // The refusal must carry the status in its message.
        assertTrue(notReady.getMessage().contains("status=UNAVAILABLE"), notReady.getMessage());
        assertThrows(IllegalStateException.class, () -> DtcCities.requireActiveStructureProbe(server, null));
        // Without Lost Cities, requireRuntimeMixins must throw.
        assertThrows(IllegalStateException.class, LostCitiesImcBridge::requireRuntimeMixins);
    }

    /** CI15: two fences a generation step writes with their shapes left as they are get joined once the host post-processes the chunk. */
    @Test
    void fencesAGenerationStepWroteAreJoinedWhenTheirChunkIsPostProcessed() {
        ServerLevel level = launcher.server().overworld();
        ServerChunkCache chunks = level.getChunkSource();
        // Keeps the current generation step so it can be restored afterwards.
        var generation = chunks.generation;
        // x and z are 40 * 16 + 5 = 645, and the east neighbour is 646; both lie in chunk (40,
        // 40).
        BlockPos west = new BlockPos(40 * 16 + 5, 200, 40 * 16 + 5);
        Map<BlockPos, BlockState> written = Map.of(west, Blocks.OAK_FENCE.defaultBlockState(), west.east(), Blocks.OAK_FENCE.defaultBlockState());
        // At the FEATURES step of chunk (40, 40), writes two adjoining fences with
        // UPDATE_KNOWN_SHAPE, which leaves their connections unset.
        chunks.generation = generation.andThen((status, chunk) -> {
            if (status == ChunkStatus.FEATURES && chunk.getPos().equals(new ChunkPos(40, 40))) {
                written.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE));
            }
        });
        try {
            level.getChunk(40, 40, ChunkStatus.FULL, true);
        } finally {
            // The step is restored in finally, so later tests generate normally even if loading
            // fails.
            chunks.generation = generation;
        }
        // After the FULL load, the west fence must connect to the east.
        assertTrue(level.getBlockState(west).getValue(FenceBlock.EAST));
    }

    /**
     * CI16, CI17: a player mining the upper half of a construction fence gets the fence back once (its loot table drops the
     * lower half only), and a broken photo frame the player clicks is told in words.
     */
    @Test
    void aMinedConstructionFenceDropsItselfOnceAndAPhotoFrameReadsInWords() {
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.join("builder");
        BlockPos lower = player.blockPosition().offset(3, 6, 3);
        Block fence = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id("construction_fence")));
        level.setBlock(lower, fence.defaultBlockState(), 3);
        // The upper half is set separately, with PART set to UPPER.
        level.setBlock(lower.above(), fence.defaultBlockState().setValue(ConstructionProperties.PART, DoubleBlockHalf.UPPER), 3);
        // Breaking the upper half must also remove the lower one.
        assertTrue(player.gameMode.destroyBlock(lower.above()));
        assertTrue(level.getBlockState(lower).isAir());
        // Collects item entities within one block of the lower half; exactly one fence item must
        // have dropped.
        List<ItemStack> drops = level.getEntitiesOfClass(ItemEntity.class, new AABB(lower).inflate(1)).stream().map(ItemEntity::getItem).toList();
        assertEquals(1, drops.size(), drops::toString);
        assertSame(fence.asItem(), drops.get(0).getItem());
        assertEquals(1, drops.get(0).getCount());
        BlockPos frame = lower.above(3);
        // A photo frame in its BROKEN tilt; clicking it must leave the broken-frame message as the
        // player's last received line.
        level.setBlock(frame, BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id("photo_frame"))).defaultBlockState()
                .setValue(DekoProps.TILT, DekoProps.Tilt.BROKEN), 3);
        level.getBlockState(frame).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(frame), Direction.UP, frame, false));
        assertEquals("message.b7_cities.photo_frame.broken", ((TranslatableContents) player.received.getLast().getContents()).getKey());
    }

    /**
     * CI16: a player opening a crane cab's box and a medical crate of the military grade finds them filled from their own
     * tables, b7_cities:construction/crane_cabin and b7_cities:neudeko/military_crate_medical_military.
     */
    @Test
    void aPlayerOpeningACraneCabAndAMedicalCrateFindsTheirLoot() throws Exception {
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.join("looter");
        BlockPos cab = player.blockPosition().offset(-3, 6, -3);
        BlockPos crate = cab.above(3);
        level.setBlock(cab, BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id("crane_cabin"))).defaultBlockState(), 3);
        level.setBlock(crate, BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id("military_crate"))).defaultBlockState()
                .setValue(NeuProps.KIND, NeuProps.Kind.MEDICAL).setValue(NeuProps.LOOT, NeuProps.Loot.MILITARY), 3);
        // Map.of has no set iteration order, which is harmless here because each entry is checked
        // on its own.
        for (var table : Map.of(cab, "construction/crane_cabin", crate, "neudeko/military_crate_medical_military").entrySet()) {
            BlockPos pos = table.getKey();
            // Opening the block is what fills its container from its loot table.
            level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
            Container box = (Container) level.getBlockEntity(pos);
            List<String> held = new ArrayList<>();
            for (int slot = 0; slot < box.getContainerSize(); slot++) {
                if (!box.getItem(slot).isEmpty()) {
                    held.add(BuiltInRegistries.ITEM.getKey(box.getItem(slot).getItem()).getPath());
                }
            }
            assertFalse(held.isEmpty(), pos::toString);
            // Reads the bundled loot table as text. Each held item path must appear in it as
            // "minecraft:<path>".
            String items = new String(DtcCitiesStartTest.class.getResourceAsStream("/data/b7_cities/loot_table/" + table.getValue() + ".json").readAllBytes());
            assertTrue(held.stream().allMatch(item -> items.contains("\"minecraft:" + item + "\"")), held::toString);
        }
    }

    /** A slide chute built from the bottom up: its lone lower section turns from top to bottom once a section is set diagonally above it. */
    @Test
    void aChuteSectionSetDiagonallyAboveTurnsTheLowerSectionIntoTheBottom() {
        ServerLevel level = launcher.server().overworld();
        BlockPos lower = launcher.join("slider").blockPosition().offset(-6, 6, 6);
        BlockState top = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id("slide_chute"))).defaultBlockState()
                .setValue(HorizontalDirectionalBlock.FACING, Direction.EAST).setValue(LeisureProperties.SLIDE_PART, LeisureProperties.SlidePart.TOP);
        // Places a TOP section facing east, then a second TOP section one block west and one up.
        // The lower section must then become BOTTOM.
        level.setBlock(lower, top, 3);
        level.setBlock(lower.west().above(), top, 3);
        assertEquals(LeisureProperties.SlidePart.BOTTOM, level.getBlockState(lower).getValue(LeisureProperties.SLIDE_PART));
    }

    /** A can alarm wire hanging in the air stays only while a wall holds each of its ends. */
    @Test
    void aCanAlarmWireHangingInTheAirNeedsAWallAtBothEnds() {
        ServerLevel level = launcher.server().overworld();
        BlockPos wire = launcher.join("trapper").blockPosition().offset(6, 8, -6);
        // A wire along the X axis with both START and END set.
        BlockState hung = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id("can_alarm"))).defaultBlockState()
                .setValue(CanAlarmBlock.AXIS, Direction.Axis.X).setValue(CanAlarmBlock.START, true).setValue(CanAlarmBlock.END, true);
        // With stone only to the east the wire cannot stay; adding stone to the west lets it stay.
        level.setBlock(wire.east(), Blocks.STONE.defaultBlockState(), 3);
        assertFalse(hung.canSurvive(level, wire));
        level.setBlock(wire.west(), Blocks.STONE.defaultBlockState(), 3);
        assertTrue(hung.canSurvive(level, wire));
    }

    @Test
    void stopReleasesTheWorldAndASecondStartBindsAgain() {
        MinecraftServer first = launcher.server();
        // Once the launcher stops, the old server must no longer have a bound world catalog.
        launcher.stop();
        assertThrows(RuntimeException.class, () -> DtcCities.requireBoundWorldCatalog(first));
        // The second world goes in a subfolder of the same temp directory. It must be a new server
        // that binds its catalog again.
        launcher = StandInLauncher.start(gameDir.resolve("second"), false);
        assertNotSame(first, launcher.server());
        DtcCities.requireBoundCatalogGeneration(launcher.server());
    }
}
