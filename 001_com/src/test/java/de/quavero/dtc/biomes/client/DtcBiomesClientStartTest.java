package de.quavero.dtc.biomes.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.mojang.serialization.Lifecycle;
import de.quavero.dtc.biomes.api.DtcRiverGroundAttachments;
import de.quavero.dtc.biomes.api.DtcRiverGroundData;
import de.quavero.dtc.biomes.client.render.DtcRiverGroundCarrier;
import de.quavero.dtc.biomes.worldgen.DtcV4WorldgenContract;
import java.nio.file.Files;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;
import net.caffeinemc.mods.sodium.client.world.cloned.ClonedChunkSection;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.LevelSummary;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** BI10, BI11, BI12 [C]: what a client start registers and bakes for b7_biomes, and B7World's client mixins (nothing is drawn). */
class DtcBiomesClientStartTest {
    private static StandInLauncher launcher;
    private static Path gameDir;

    @BeforeAll
    static void start(@TempDir Path dir) {
        gameDir = dir;
        launcher = StandInLauncher.start(dir, true);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
    }

    private static Biome biome(String path) {
        return launcher.server().registryAccess().registryOrThrow(Registries.BIOME).get(ResourceLocation.fromNamespaceAndPath("b7_biomes", path));
    }

    /** A render view whose every column lies in the given biome; as the host's client level it tints only through the registered colour resolvers. */
    private static BlockAndTintGetter viewIn(Biome biome) {
        return new BlockAndTintGetter() {
            public BlockEntity getBlockEntity(BlockPos pos) {
                return null;
            }

            public BlockState getBlockState(BlockPos pos) {
                return Blocks.AIR.defaultBlockState();
            }

            public int getHeight() {
                return 384;
            }

            public int getMinBuildHeight() {
                return -64;
            }

            public int getBlockTint(BlockPos pos, ColorResolver resolver) {
                return launcher.colorResolvers().contains(resolver) ? resolver.getColor(biome, pos.getX(), pos.getZ()) : 0;
            }
        };
    }

    @Test
    void presetLeavesConfigAndSpriteSourcesAreRegistered() throws Exception {
        // BI10: the create-world screen of a fresh Default dialog switches to the DTC preset; a typed seed keeps Default.
        MappedRegistry<WorldPreset> presets = new MappedRegistry<>(Registries.WORLD_PRESET);
        Holder<WorldPreset> normal = presets.register(WorldPresets.NORMAL, new WorldPreset(Map.of()));
        presets.register(DtcV4WorldgenContract.WORLD_PRESET, new WorldPreset(Map.of()));
        RegistryAccess context = RegistryAccess.of(Map.of(Registries.WORLD_PRESET, presets.freeze()));
        CreateWorldScreen fresh = new CreateWorldScreen(new WorldCreationUiState(context, new WorldCreationUiState.WorldTypeEntry(normal)));
        Minecraft.getInstance().setScreen(fresh);
        assertEquals(Optional.of(DtcV4WorldgenContract.WORLD_PRESET), fresh.getUiState().getWorldType().preset().unwrapKey());
        WorldCreationUiState seeded = new WorldCreationUiState(context, new WorldCreationUiState.WorldTypeEntry(normal));
        seeded.setSeed("7");
        Minecraft.getInstance().setScreen(new CreateWorldScreen(seeded));
        assertEquals(Optional.of(WorldPresets.NORMAL), seeded.getWorldType().preset().unwrapKey());
        // BI10: the host's spruce tint is wrapped: frosted in the snow biome (through the cold resolver it registered), plain in the pine forest.
        BlockState spruce = Blocks.SPRUCE_LEAVES.defaultBlockState();
        int plain = launcher.blockColors().getColor(spruce, viewIn(biome("pine_forest")), BlockPos.ZERO, 0);
        assertEquals(FastColor.ARGB32.lerp(0.72F, plain, 0xFFEEF3F5), launcher.blockColors().getColor(spruce, viewIn(biome("snow")), BlockPos.ZERO, 0));
        // BI10: the client config file is written and read (overlay ground families, not the classic tiles).
        assertTrue(Files.readString(gameDir.resolve("config/b7_biomes-client.toml")).contains("wangWalls = true"));
        assertFalse(DtcBiomesClientConfig.stitchGroundFamily(true));
        // BI11: the five generated-sprite source types of the block atlas.
        assertEquals(List.of("ground_transitions", "stone_sides", "base_ground_sides", "whole_ground_sides", "ground_overlays"),
                launcher.spriteSourceTypes().keySet().stream().filter(id -> id.getNamespace().equals("b7_biomes")).map(ResourceLocation::getPath).toList());
    }

    @Test
    void groundModelsAreWrappedWithSpritesOfTheStitchedAtlas() throws Exception {
        // BI11: the block atlas holds what the mods' sprite sources generated, e.g. a ground-overlay pair of the pine forest's first two materials.
        ResourceLocation pair = ResourceLocation.fromNamespaceAndPath("b7_biomes", "block/ground_overlay/pine_forest/pair_0_1_1");
        assertEquals(pair, launcher.blockAtlas().getSprite(pair).contents().name());
        // ModifyBakingResult: the biome-aware wrapper, made only from sprites the atlas holds, replaced the ground blocks' models.
        for (BlockState ground : List.of(Blocks.GRASS_BLOCK.defaultBlockState(), Blocks.STONE.defaultBlockState())) {
            var model = Minecraft.getInstance().getModelManager().getModel(BlockModelShaper.stateToModelLocation(ground));
            assertEquals("DtcBiomeAwareBlockStateModel", model.getClass().getSimpleName());
        }
    }

    private static CompoundTag stem(String type, String generator, String settings, String source, String preset) {
        CompoundTag biomeSource = new CompoundTag();
        biomeSource.putString("type", source);
        biomeSource.putString("preset", preset);
        CompoundTag generatorTag = new CompoundTag();
        generatorTag.putString("type", generator);
        generatorTag.putString("settings", settings);
        generatorTag.put("biome_source", biomeSource);
        CompoundTag stem = new CompoundTag();
        stem.putString("type", type);
        stem.put("generator", generatorTag);
        return stem;
    }

    /** A saved world with the given overworld generator beside vanilla's nether and end (world-gen settings in level.dat and in their own file). */
    private static void saveWorld(Path folder, String overworldGenerator) throws IOException {
        CompoundTag dimensions = new CompoundTag();
        dimensions.put("minecraft:overworld", stem("minecraft:overworld", overworldGenerator, "b7_biomes:dtc_overworld_v4", "b7_biomes:macro_regions_v4", ""));
        dimensions.put("minecraft:the_nether", stem("minecraft:the_nether", "minecraft:noise", "minecraft:nether", "minecraft:multi_noise", "minecraft:nether"));
        dimensions.put("minecraft:the_end", stem("minecraft:the_end", "minecraft:noise", "minecraft:end", "minecraft:the_end", ""));
        CompoundTag worldGen = new CompoundTag();
        worldGen.put("dimensions", dimensions);
        CompoundTag data = new CompoundTag();
        data.put("WorldGenSettings", worldGen);
        CompoundTag levelDat = new CompoundTag();
        levelDat.put("Data", data);
        CompoundTag settingsFile = new CompoundTag();
        settingsFile.put("data", worldGen);
        Files.createDirectories(folder.resolve("data/minecraft"));
        NbtIo.writeCompressed(levelDat, folder.resolve("level.dat"));
        NbtIo.writeCompressed(settingsFile, folder.resolve("data/minecraft/world_gen_settings.dat"));
    }

    @Test
    void shippedWorldsSkipTheExperimentalQuestionAndLoseTheirBadge(@TempDir Path saves) throws Exception {
        // BI12: the port262 mixins are on the config's client list: they apply when the agent runs for a client (argument "client").
        assumeTrue(MixinEnvironment.getDefaultEnvironment().getSide() == MixinEnvironment.Side.CLIENT);
        // Experimental settings that are not the shipped managed setup (here: no V4 dimensions) are still asked about first.
        Screen shown = Minecraft.getInstance().screen;
        boolean[] created = {false};
        CreateWorldScreen parent = new CreateWorldScreen(new WorldCreationUiState(RegistryAccess.of(Map.of()), new WorldCreationUiState.WorldTypeEntry(null)));
        WorldOpenFlows.confirmWorldCreation(Minecraft.getInstance(), parent, Lifecycle.experimental(), () -> created[0] = true, false);
        assertFalse(created[0]);
        assertInstanceOf(ConfirmScreen.class, Minecraft.getInstance().screen);
        Minecraft.getInstance().setScreen(shown);
        // The shipped V4 preset's world is created at once, without the question.
        Holder<WorldPreset> v4 = launcher.server().registryAccess().registryOrThrow(Registries.WORLD_PRESET).getHolder(DtcV4WorldgenContract.WORLD_PRESET).orElseThrow();
        CreateWorldScreen shipped = new CreateWorldScreen(new WorldCreationUiState(launcher.server().registryAccess(), new WorldCreationUiState.WorldTypeEntry(v4)));
        WorldOpenFlows.confirmWorldCreation(Minecraft.getInstance(), shipped, Lifecycle.experimental(), () -> created[0] = true, false);
        assertTrue(created[0]);
        assertSame(shown, Minecraft.getInstance().screen);
        // The world list: a shipped V4 world's row shows no experimental badge, another data-pack world's row does.
        saveWorld(saves.resolve("a_shipped"), "b7_biomes:overworld_noise_v4");
        saveWorld(saves.resolve("b_legacy"), "b7_biomes:overworld_noise");
        List<ResourceLocation> badges = new ArrayList<>();
        GuiGraphics graphics = new GuiGraphics() {
            @Override
            public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
                badges.add(sprite);
            }
        };
        List<LevelSummary> summaries = new LevelStorageSource(saves).loadLevelSummaries();
        new WorldSelectionList.WorldListEntry(summaries.get(0)).render(graphics, 0, 0, 30, 220, 36, 0, 0, false, 1.0F);
        assertEquals(List.of(), badges);
        new WorldSelectionList.WorldListEntry(summaries.get(1)).render(graphics, 1, 36, 30, 220, 36, 0, 0, false, 1.0F);
        assertEquals(1, badges.size());
    }

    @Test
    void sodiumSectionCopiesCarryTheChunksRiverGround() {
        // BI11: the Sodium support mixin whose target the Sodium stand-in holds (ClonedChunkSection; LevelSlice has none).
        assumeTrue(MixinEnvironment.getDefaultEnvironment().getSide() == MixinEnvironment.Side.CLIENT);
        LevelChunk chunk = (LevelChunk) launcher.server().overworld().getChunk(0, 0, ChunkStatus.FULL, true);
        DtcRiverGroundData ground = DtcRiverGroundData.empty(0, 0);
        chunk.setData(DtcRiverGroundAttachments.GROUND.get(), ground);
        Object copy = new ClonedChunkSection(launcher.server().overworld(), chunk, chunk.getSection(0), SectionPos.of(0, -4, 0));
        assertSame(ground, ((DtcRiverGroundCarrier) copy).dtc$riverGroundData());
    }
}
