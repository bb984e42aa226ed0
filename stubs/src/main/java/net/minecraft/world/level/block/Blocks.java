// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.Blocks): the vanilla blocks the pack names, registered under their ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;

/**
 * Unlike vanilla, many blocks here are plain Block with strength(1.5F, 6.0F), where vanilla gives
 * them their own class or hardness. For example, cactus is a CactusBlock of hardness 0.4, dirt has
 * 0.5, glass 0.3, and the barrier is a BarrierBlock.
 */
public final class Blocks {
    public static final Block ACACIA_LEAVES = register("acacia_leaves", new LeavesBlock(Properties.of().strength(0.2F).noOcclusion()));
    public static final Block ACACIA_LOG = register("acacia_log", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block AIR = register("air", new AirBlock(Properties.of().replaceable().noCollission().air()));
    public static final Block ALLIUM = register("allium", new FlowerBlock(Properties.of().noCollission().instabreak()));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block AZURE_BLUET = register("azure_bluet", new FlowerBlock(Properties.of().noCollission().instabreak()));
    public static final Block BAMBOO = register("bamboo", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of().strength(2.5F)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block BASALT = register("basalt", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block BIRCH_LEAVES = register("birch_leaves", new LeavesBlock(Properties.of().strength(0.2F).noOcclusion()));
    public static final Block BIRCH_LOG = register("birch_log", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block BIRCH_SLAB = register("birch_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block BLACKSTONE = register("blackstone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BLAST_FURNACE = register("blast_furnace", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BLUE_CONCRETE = register("blue_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BLUE_ORCHID = register("blue_orchid", new FlowerBlock(Properties.of().noCollission().instabreak()));
    public static final Block BRICKS = register("bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BROWN_CARPET = register("brown_carpet", new CarpetBlock(Properties.of().strength(0.1F)));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new Block(Properties.of().noCollission().instabreak()));
    public static final Block BROWN_MUSHROOM_BLOCK = register("brown_mushroom_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CACTUS = register("cactus", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CALCITE = register("calcite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CAMPFIRE = register("campfire", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CARVED_PUMPKIN = register("carved_pumpkin", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CAULDRON = register("cauldron", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CAVE_AIR = register("cave_air", new AirBlock(Properties.of().replaceable().noCollission().air()));
    public static final Block CHAIN = register("chain", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CHAIN_COMMAND_BLOCK = register("chain_command_block", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F)));
    public static final Block CLAY = register("clay", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COAL_ORE = register("coal_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().noCollission().instabreak()));
    public static final Block COMMAND_BLOCK = register("command_block", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block COPPER_ORE = register("copper_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CORNFLOWER = register("cornflower", new FlowerBlock(Properties.of().noCollission().instabreak()));
    public static final Block CRACKED_DEEPSLATE_BRICKS = register("cracked_deepslate_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRACKED_STONE_BRICKS = register("cracked_stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Properties.of().requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    public static final Block DANDELION = register("dandelion", new FlowerBlock(Properties.of().noCollission().instabreak()));
    public static final Block DARK_OAK_LEAVES = register("dark_oak_leaves", new LeavesBlock(Properties.of().strength(0.2F).noOcclusion()));
    public static final Block DARK_OAK_LOG = register("dark_oak_log", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block DARK_OAK_SLAB = register("dark_oak_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block DEAD_BUSH = register("dead_bush", new Block(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_COAL_ORE = register("deepslate_coal_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_COPPER_ORE = register("deepslate_copper_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_DIAMOND_ORE = register("deepslate_diamond_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_EMERALD_ORE = register("deepslate_emerald_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_GOLD_ORE = register("deepslate_gold_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_LAPIS_ORE = register("deepslate_lapis_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DEEPSLATE_REDSTONE_ORE = register("deepslate_redstone_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIAMOND_BLOCK = register("diamond_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIORITE = register("diorite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block EMERALD_ORE = register("emerald_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block END_PORTAL = register("end_portal", new Block(Properties.of().noCollission().instabreak()));
    public static final Block END_PORTAL_FRAME = register("end_portal_frame", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block FERN = register("fern", new Block(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block FIRE = register("fire", new Block(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block FROSTED_ICE = register("frosted_ice", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GLOW_LICHEN = register("glow_lichen", new Block(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block GOLD_ORE = register("gold_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GRANITE = register("granite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GRAVEL = register("gravel", new ColoredFallingBlock(Properties.of().strength(0.5F)));
    public static final Block GRAY_CONCRETE = register("gray_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GRAY_TERRACOTTA = register("gray_terracotta", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GREEN_CONCRETE = register("green_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block HANGING_ROOTS = register("hanging_roots", new Block(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block ICE = register("ice", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block IRON_BARS = register("iron_bars", new IronBarsBlock(Properties.of().strength(1.5F, 6.0F)));
    public static final Block IRON_ORE = register("iron_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block JACK_O_LANTERN = register("jack_o_lantern", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block JIGSAW = register("jigsaw", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block JUNGLE_LEAVES = register("jungle_leaves", new LeavesBlock(Properties.of().strength(0.2F).noOcclusion()));
    public static final Block JUNGLE_LOG = register("jungle_log", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block JUNGLE_SLAB = register("jungle_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block KELP = register("kelp", new Block(Properties.of().noCollission().instabreak()));
    public static final Block KELP_PLANT = register("kelp_plant", new Block(Properties.of().noCollission().instabreak()));
    public static final Block LADDER = register("ladder", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block LANTERN = register("lantern", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block LAPIS_ORE = register("lapis_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block LARGE_FERN = register("large_fern", new DoublePlantBlock(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().replaceable().noCollission().liquid()));
    public static final Block LEVER = register("lever", new Block(Properties.of().noCollission().instabreak()));
    public static final Block LIGHT = register("light", new LightBlock(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block LIGHT_GRAY_CONCRETE = register("light_gray_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block LIGHT_GRAY_TERRACOTTA = register("light_gray_terracotta", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block LILY_OF_THE_VALLEY = register("lily_of_the_valley", new FlowerBlock(Properties.of().noCollission().instabreak()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MELON = register("melon", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSS_CARPET = register("moss_carpet", new CarpetBlock(Properties.of().strength(0.1F)));
    public static final Block MUD = register("mud", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MUD_BRICKS = register("mud_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MUSHROOM_STEM = register("mushroom_stem", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block NETHER_BRICK_FENCE = register("nether_brick_fence", new FenceBlock(Properties.of().strength(2.0F, 3.0F).forceSolidOn()));
    public static final Block NETHER_PORTAL = register("nether_portal", new Block(Properties.of().noCollission().instabreak()));
    /**
     * Unlike vanilla, where the oak door is a DoorBlock of hardness 3.0 with its door states, this
     * field registers minecraft:oak_door as a plain Block. Field initializers run before the
     * static block, so the oak DoorBlock built in the wood loop is discarded by register.
     */
    public static final Block OAK_DOOR = register("oak_door", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(Properties.of().strength(2.0F, 3.0F).forceSolidOn()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().strength(0.2F).noOcclusion()));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block OAK_STAIRS = register("oak_stairs", new StairBlock(OAK_PLANKS.defaultBlockState(), Properties.of().strength(1.5F, 6.0F)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().requiresCorrectToolForDrops().strength(50.0F, 1200.0F)));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block ORANGE_CONCRETE = register("orange_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block ORANGE_TERRACOTTA = register("orange_terracotta", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block ORANGE_TULIP = register("orange_tulip", new FlowerBlock(Properties.of().noCollission().instabreak()));
    public static final Block OXEYE_DAISY = register("oxeye_daisy", new FlowerBlock(Properties.of().noCollission().instabreak()));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block PACKED_MUD = register("packed_mud", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block PINK_PETALS = register("pink_petals", new Block(Properties.of().noCollission().instabreak()));
    public static final Block PINK_TULIP = register("pink_tulip", new FlowerBlock(Properties.of().noCollission().instabreak()));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block POINTED_DRIPSTONE = register("pointed_dripstone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_ANDESITE_SLAB = register("polished_andesite_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block POLISHED_DEEPSLATE_SLAB = register("polished_deepslate_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block POPPY = register("poppy", new FlowerBlock(Properties.of().noCollission().instabreak()));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block PUMPKIN = register("pumpkin", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block REDSTONE_ORE = register("redstone_ore", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_MUSHROOM = register("red_mushroom", new Block(Properties.of().noCollission().instabreak()));
    public static final Block RED_MUSHROOM_BLOCK = register("red_mushroom_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_SAND = register("red_sand", new ColoredFallingBlock(Properties.of().strength(0.5F)));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_TERRACOTTA = register("red_terracotta", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_TULIP = register("red_tulip", new FlowerBlock(Properties.of().noCollission().instabreak()));
    public static final Block REINFORCED_DEEPSLATE = register("reinforced_deepslate", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block REPEATING_COMMAND_BLOCK = register("repeating_command_block", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SAND = register("sand", new ColoredFallingBlock(Properties.of().strength(0.5F)));
    public static final Block SANDSTONE = register("sandstone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SANDSTONE_SLAB = register("sandstone_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block SEAGRASS = register("seagrass", new Block(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block SEA_LANTERN = register("sea_lantern", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SHORT_GRASS = register("short_grass", new Block(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block SKELETON_SKULL = register("skeleton_skull", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_STONE = register("smooth_stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SMOOTH_STONE_SLAB = register("smooth_stone_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().replaceable().strength(0.1F)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block SOUL_LANTERN = register("soul_lantern", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SPRUCE_LEAVES = register("spruce_leaves", new LeavesBlock(Properties.of().strength(0.2F).noOcclusion()));
    public static final Block SPRUCE_LOG = register("spruce_log", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block SPRUCE_SIGN = register("spruce_sign", new StandingSignBlock(Properties.of().strength(1.0F).noCollission()));
    public static final Block SPRUCE_SLAB = register("spruce_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICK_STAIRS = register("stone_brick_stairs", new StairBlock(STONE_BRICKS.defaultBlockState(), Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICK_WALL = register("stone_brick_wall", new WallBlock(Properties.of().strength(2.0F, 6.0F).forceSolidOn()));
    public static final Block STRIPPED_OAK_LOG = register("stripped_oak_log", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block STRIPPED_SPRUCE_LOG = register("stripped_spruce_log", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block STRUCTURE_BLOCK = register("structure_block", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block STRUCTURE_VOID = register("structure_void", new StructureVoidBlock(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(Properties.of().noCollission().instabreak()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(Properties.of().noCollission()));
    public static final Block TALL_GRASS = register("tall_grass", new DoublePlantBlock(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block TALL_SEAGRASS = register("tall_seagrass", new Block(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block TERRACOTTA = register("terracotta", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block TUFF = register("tuff", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block TUFF_BRICKS = register("tuff_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight", new RotatedPillarBlock(Properties.of().strength(2.0F)));
    public static final Block VINE = register("vine", new VineBlock(Properties.of().replaceable().noCollission().instabreak()));
    public static final Block VOID_AIR = register("void_air", new AirBlock(Properties.of().replaceable().noCollission().air()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().replaceable().noCollission().liquid()));
    public static final Block WATER_CAULDRON = register("water_cauldron", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block WHITE_TULIP = register("white_tulip", new FlowerBlock(Properties.of().noCollission().instabreak()));
    public static final Block YELLOW_TERRACOTTA = register("yellow_terracotta", new Block(Properties.of().strength(1.5F, 6.0F)));

    private Blocks() {
    }

    public static final Block GREEN_CARPET = register("green_carpet", new CarpetBlock(Properties.of().strength(0.1F)));
    public static final Block GREEN_WOOL = register("green_wool", new Block(Properties.of().strength(0.8F)));

    // The vanilla block families the pack names by id (woods, stone and copper shapes, colours).
    static {
        String[] woods = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};
        for (String w : woods) {
            Block planks = register(w + "_planks", new Block(Properties.of().strength(2.0F, 3.0F)));
            shapes(w, planks, false);
            register(w + "_fence", new FenceBlock(Properties.of().strength(2.0F, 3.0F)));
            register(w + "_fence_gate", new FenceGateBlock(Properties.of().strength(2.0F, 3.0F), null, null));
            // Every wood's door and trapdoor gets BlockSetType.OAK here, while vanilla gives each
            // wood its own set type. Buttons and pressure plates are plain Block, while vanilla
            // uses ButtonBlock and PressurePlateBlock with their powered and facing states.
            register(w + "_door", new DoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK, Properties.of().strength(3.0F).noOcclusion()));
            register(w + "_trapdoor", new TrapDoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.OAK, Properties.of().strength(3.0F).noOcclusion()));
            register(w + "_button", new Block(Properties.of().noCollission().strength(0.5F)));
            register(w + "_pressure_plate", new Block(Properties.of().noCollission().strength(0.5F)));
            for (String log : new String[] {w + "_log", w + "_wood", "stripped_" + w + "_log", "stripped_" + w + "_wood"}) {
                register(log, new RotatedPillarBlock(Properties.of().strength(2.0F)));
            }
            register(w + "_leaves", new LeavesBlock(Properties.of().strength(0.2F).noOcclusion()));
        }
        // Each base block and its stairs, slab and wall get one hardness here. In vanilla this
        // varies by material: cobblestone and bricks take 2.0, and quartz block 0.8.
        String[][] stones = {{"stone", "stone", ""}, {"cobblestone", "cobblestone", "w"}, {"mossy_cobblestone", "mossy_cobblestone", "w"},
                {"stone_brick", "stone_bricks", "w"}, {"mossy_stone_brick", "mossy_stone_bricks", "w"}, {"brick", "bricks", "w"},
                {"mud_brick", "mud_bricks", "w"}, {"sandstone", "sandstone", "w"}, {"smooth_sandstone", "smooth_sandstone", ""},
                {"red_sandstone", "red_sandstone", "w"}, {"andesite", "andesite", "w"}, {"polished_andesite", "polished_andesite", ""},
                {"diorite", "diorite", "w"}, {"polished_diorite", "polished_diorite", ""}, {"granite", "granite", "w"},
                {"polished_granite", "polished_granite", ""}, {"cobbled_deepslate", "cobbled_deepslate", "w"},
                {"polished_deepslate", "polished_deepslate", "w"}, {"deepslate_brick", "deepslate_bricks", "w"},
                {"deepslate_tile", "deepslate_tiles", "w"}, {"blackstone", "blackstone", "w"}, {"polished_blackstone", "polished_blackstone", "w"},
                {"polished_blackstone_brick", "polished_blackstone_bricks", "w"}, {"nether_brick", "nether_bricks", "w"},
                {"quartz", "quartz_block", ""}, {"prismarine", "prismarine", "w"}, {"end_stone_brick", "end_stone_bricks", "w"},
                {"tuff", "tuff", "w"}, {"tuff_brick", "tuff_bricks", "w"}, {"polished_tuff", "polished_tuff", "w"},
                {"smooth_red_sandstone", "smooth_red_sandstone", ""}, {"cut_copper", "cut_copper", ""},
                {"exposed_cut_copper", "exposed_cut_copper", ""}, {"weathered_cut_copper", "weathered_cut_copper", ""},
                {"oxidized_cut_copper", "oxidized_cut_copper", ""}, {"waxed_weathered_cut_copper", "waxed_weathered_cut_copper", ""},
                {"smooth_quartz", "smooth_quartz", ""}};
        for (String[] stone : stones) {
            Block base = register(stone[1], new Block(Properties.of().strength(1.5F, 6.0F)));
            shapes(stone[0], base, !stone[2].isEmpty());
        }
        for (String id : new String[] {"cracked_stone_bricks", "chiseled_stone_bricks", "cracked_deepslate_tiles", "cracked_deepslate_bricks",
                "chiseled_deepslate", "cracked_nether_bricks", "cracked_polished_blackstone_bricks", "cut_sandstone", "smooth_stone",
                "bone_block", "bookshelf", "coal_block", "hay_block", "crafting_table", "furnace", "smoker", "jukebox", "redstone_lamp",
                "composter", "decorated_pot", "lightning_rod", "muddy_mangrove_roots", "scaffolding", "cake", "tripwire_hook",
                "chain", "lantern", "torch", "wall_torch", "redstone_wall_torch", "iron_door", "glass", "flowering_azalea", "azalea",
                "azalea_leaves", "lily_pad", "wheat", "carrots", "potatoes", "beetroots", "candle", "stone_button", "potted_flowering_azalea_bush",
                "potted_azalea_bush", "potted_azure_bluet", "potted_birch_sapling", "potted_cornflower", "potted_dandelion", "potted_dead_bush",
                "potted_fern", "potted_poppy", "potted_red_tulip", "potted_spruce_sapling", "potted_white_tulip", "flower_pot",
                "potted_cactus", "potted_oxeye_daisy", "potted_lily_of_the_valley", "smithing_table", "iron_block", "cut_red_sandstone",
                "chiseled_sandstone", "chiseled_red_sandstone", "chiseled_bookshelf", "copper_block", "exposed_copper", "weathered_copper",
                "oxidized_copper", "dried_kelp_block", "honeycomb_block", "birch_sign", "birch_wall_sign", "birch_hanging_sign",
                "birch_wall_hanging_sign"}) {
            // In vanilla most of these ids have their own classes and hardness: FurnaceBlock,
            // CraftingTableBlock, TorchBlock, CropBlock, FlowerPotBlock and sign blocks. Torches
            // and crops break instantly there, but here each is a plain Block of hardness 1.5 with
            // no extra states.
            register(id, new Block(Properties.of().strength(1.5F, 6.0F)));
        }
        register("cut_sandstone_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
        register("cut_red_sandstone_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
        register("lilac", new DoublePlantBlock(Properties.of().replaceable().noCollission().instabreak()));
        register("peony", new DoublePlantBlock(Properties.of().replaceable().noCollission().instabreak()));
        register("wither_rose", new FlowerBlock(Properties.of().noCollission().instabreak()));
        register("smooth_stone_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
        register("glass_pane", new IronBarsBlock(Properties.of().strength(0.3F).noOcclusion()));
        register("iron_trapdoor", new TrapDoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.IRON, Properties.of().strength(5.0F).noOcclusion()));
        // Vanilla builds copper trapdoors with BlockSetType.COPPER, not IRON as here.
        register("waxed_copper_trapdoor", new TrapDoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.IRON, Properties.of().strength(3.0F).noOcclusion()));
        register("waxed_weathered_copper_trapdoor", new TrapDoorBlock(net.minecraft.world.level.block.state.properties.BlockSetType.IRON, Properties.of().strength(3.0F).noOcclusion()));
        register("beehive", new BeehiveBlock(Properties.of().strength(0.6F)));
        register("anvil", new AnvilBlock(Properties.of().strength(5.0F, 1200.0F)));
        register("chipped_anvil", new AnvilBlock(Properties.of().strength(5.0F, 1200.0F)));
        register("bell", new BellBlock(Properties.of().strength(5.0F)));
        register("damaged_anvil", new AnvilBlock(Properties.of().strength(5.0F, 1200.0F)));
        register("grindstone", new GrindstoneBlock(Properties.of().strength(2.0F, 6.0F)));
        register("stonecutter", new StonecutterBlock(Properties.of().strength(3.5F)));
        register("tripwire", new TripWireBlock(Properties.of().noCollission().instabreak()));
        String[] colours = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray", "light_gray", "cyan",
                "purple", "blue", "brown", "green", "red", "black"};
        // Colours with a concrete, terracotta, carpet or wool id registered by an earlier field
        // keep that earlier block. So blue, gray, green, light_gray, orange and white concrete
        // stay at 1.5/6.0 instead of vanilla's 1.8. Terracotta of brown, gray, light_gray, orange,
        // red, white and yellow also stays at 1.5/6.0 instead of 1.25/4.2.
        for (String c : colours) {
            register(c + "_wool", new Block(Properties.of().strength(0.8F)));
            register(c + "_carpet", new CarpetBlock(Properties.of().strength(0.1F)));
            register(c + "_concrete", new Block(Properties.of().strength(1.8F)));
            register(c + "_concrete_powder", new Block(Properties.of().strength(0.5F)));
            register(c + "_terracotta", new Block(Properties.of().strength(1.25F, 4.2F)));
            register(c + "_stained_glass", new Block(Properties.of().strength(0.3F).noOcclusion()));
            register(c + "_stained_glass_pane", new IronBarsBlock(Properties.of().strength(0.3F).noOcclusion()));
            // Vanilla beds are BedBlock with facing, part and occupied states; here each bed is a
            // plain Block.
            register(c + "_bed", new Block(Properties.of().strength(0.2F).noOcclusion()));
            register(c + "_candle", new CandleBlock(Properties.of().strength(0.1F)));
        }
    }

    /** Stairs and slab (and wall) of a material, named {@code base_stairs}, {@code base_slab}, {@code base_wall}. */
    private static void shapes(String base, Block full, boolean wall) {
        register(base + "_stairs", new StairBlock(full.defaultBlockState(), Properties.of().strength(1.5F, 6.0F)));
        register(base + "_slab", new SlabBlock(Properties.of().strength(2.0F, 6.0F)));
        if (wall) register(base + "_wall", new WallBlock(Properties.of().strength(2.0F, 6.0F).forceSolidOn()));
    }

    /** Registers the block under its vanilla id; an id registered already keeps its first block. */
    private static Block register(String id, Block block) {
        ResourceLocation key = ResourceLocation.withDefaultNamespace(id);
        return BuiltInRegistries.BLOCK.containsKey(key) ? BuiltInRegistries.BLOCK.get(key)
                : Registry.register(BuiltInRegistries.BLOCK, key, block);
    }
}
