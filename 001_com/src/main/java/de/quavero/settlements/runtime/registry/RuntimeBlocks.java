/*
 * Declares the settlements blocks and some of their block items in two deferred registers. Most
 * entries go through small factory methods that fix strength, sound, push reaction, occlusion and
 * collision for a family of blocks. Decor blocks also pass a voxel shape and a collision flag to
 * StaticDecorBlock. Nested classes define a metal shop door, a satchel that carries a supply-kind
 * state property and a rally sign that emits particles. register first calls
 * CityRoadBlocksV2.bootstrap, then attaches the block register and the item register to the bus.
 */
package de.quavero.settlements.runtime.registry;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RuntimeBlocks {
    /**
     * Both registers use the b7_settlements namespace. Nothing declared below reaches the game
     * until register passes them to the bus.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("b7_settlements");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("b7_settlements");

    /**
     * PushReaction.DESTROY makes a piston break the block instead of moving it. noOcclusion keeps
     * it from hiding the faces of neighbouring blocks.
     */
    public static final DeferredBlock<RubbleBlock> RUBBLE = BLOCKS.registerBlock("rubble", RubbleBlock::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.STONE)
            .sound(SoundType.STONE)
            .strength(1.6F, 5.0F)
            .pushReaction(PushReaction.DESTROY)
            .noOcclusion());
    /**
     * The item reuses the block's id "rubble". Only some blocks get an item: none of the
     * landscape, decor, bridge or rally sign blocks have one declared here.
     */
    public static final DeferredItem<BlockItem> RUBBLE_ITEM = ITEMS.registerSimpleBlockItem("rubble", RUBBLE);

    /**
     * Logs are RotatedPillarBlocks, so they keep an axis. The landscapeLog helper gives every log
     * hardness and resistance 2.0.
     */
    public static final DeferredBlock<RotatedPillarBlock> FOREST_PINE_LOG = landscapeLog("forest_pine_log", MapColor.WOOD, SoundType.WOOD);
    public static final DeferredBlock<Block> FOREST_PINE_NEEDLES = landscapeFoliage("forest_pine_needles", MapColor.PLANT);
    public static final DeferredBlock<RotatedPillarBlock> CHARRED_LOG = landscapeLog("charred_log", MapColor.COLOR_BLACK, SoundType.WOOD);
    public static final DeferredBlock<RotatedPillarBlock> FROST_PINE_LOG = landscapeLog("frost_pine_log", MapColor.TERRACOTTA_LIGHT_BLUE, SoundType.WOOD);
    public static final DeferredBlock<Block> FROST_PINE_NEEDLES = landscapeFoliage("frost_pine_needles", MapColor.COLOR_LIGHT_BLUE);
    public static final DeferredBlock<RotatedPillarBlock> MUTATED_LOG = landscapeLog("mutated_log", MapColor.TERRACOTTA_GREEN, SoundType.WOOD);
    public static final DeferredBlock<Block> MUTATED_FOLIAGE = landscapeFoliage("mutated_foliage", MapColor.COLOR_GREEN);
    public static final DeferredBlock<Block> DRY_SHRUB = landscapeShrub("dry_shrub", MapColor.COLOR_BROWN);

    /**
     * Block.box coordinates are in pixels from 0 to 16 per axis. This shape joins a 14 by 2 by 4
     * bar lying along x with a 2 by 2 by 5 stub. staticDecor turns hardness 0.6 into resistance
     * max(1.0, 1.2) = 1.2.
     */
    public static final DeferredBlock<StaticDecorBlock> GROUND_BRANCH = staticDecor("ground_branch", MapColor.WOOD, SoundType.WOOD, 0.6F,
        Shapes.or(Block.box(1, 0, 6, 15, 2, 10), Block.box(3, 0, 3, 5, 2, 8)), true);
    /**
     * Built directly rather than through staticDecor, because HoneyStumpBlock takes properties and
     * a shape but no collision flag. The shape is a 10 by 9 by 10 trunk with three low root pieces
     * reaching the block edges.
     */
    public static final DeferredBlock<HoneyStumpBlock> FOREST_STUMP = BLOCKS.registerBlock("forest_stump",
        properties -> new HoneyStumpBlock(properties, Shapes.or(Block.box(3, 0, 3, 13, 9, 13),
            Block.box(0, 0, 6, 5, 3, 11), Block.box(11, 0, 4, 16, 3, 9),
            Block.box(5, 0, 0, 10, 2, 5))),
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD)
            .sound(SoundType.WOOD)
            .strength(1.5F, 3.0F)
            .pushReaction(PushReaction.DESTROY)
            .noOcclusion());
    /**
     * Collision is false, so entities pass through this 1 to 1.5 pixel high shape. Its resistance
     * is max(1.0, 0.8) = 1.0, which shows the floor in staticDecor at work.
     */
    public static final DeferredBlock<StaticDecorBlock> EMBER_NEST = staticDecor("ember_nest", MapColor.COLOR_BLACK, SoundType.SOUL_SAND, 0.4F,
        Shapes.or(Block.box(1, 0, 2, 15, 1, 14), Block.box(4, 0, 0, 12, 1.5, 16)), false);
    public static final DeferredBlock<StaticDecorBlock> COAL_CHUNKS = staticDecor("coal_chunks", MapColor.COLOR_BLACK, SoundType.STONE, 1.0F,
        Shapes.or(Block.box(2, 0, 2, 9, 4, 9), Block.box(8, 0, 7, 15, 3, 14)), true);
    public static final DeferredBlock<StaticDecorBlock> DRY_LOG_PILE = staticDecor("dry_log_pile", MapColor.WOOD, SoundType.WOOD, 1.4F,
        Shapes.or(Block.box(1, 0, 2, 15, 5, 7), Block.box(2, 0, 8, 14, 4, 13)), true);
    public static final DeferredBlock<StaticDecorBlock> CHARRED_LOG_PILE = staticDecor("charred_log_pile", MapColor.COLOR_BLACK, SoundType.WOOD, 1.4F,
        Shapes.or(Block.box(1, 0, 2, 15, 5, 7), Block.box(2, 0, 8, 14, 4, 13)), true);
    public static final DeferredBlock<StaticDecorBlock> SCRAP_HEAP = staticDecor("scrap_heap", MapColor.METAL, SoundType.METAL, 2.0F,
        Shapes.or(Block.box(1, 0, 2, 15, 7, 14), Block.box(4, 6, 4, 12, 11, 12)), true);
    /**
     * The four boxes form a 4-pixel-high ring around an open 6 by 6 centre spanning x 5..11 and z
     * 5..11.
     */
    public static final DeferredBlock<StaticDecorBlock> DISCARDED_TIRE = staticDecor("discarded_tire", MapColor.COLOR_BLACK, SoundType.WOOL, 1.2F,
        Shapes.or(Block.box(1, 0, 1, 15, 4, 5), Block.box(1, 0, 11, 15, 4, 15),
            Block.box(1, 0, 5, 5, 4, 11), Block.box(11, 0, 5, 15, 4, 11)), true);
    /**
     * All three barrels share one 12 by 16 by 12 column shape and hardness 2.4, which gives
     * resistance 4.8. Only the map colour sets them apart.
     */
    public static final DeferredBlock<StaticDecorBlock> INERT_RUST_BARREL = staticDecor("inert_rust_barrel", MapColor.TERRACOTTA_ORANGE, SoundType.METAL, 2.4F,
        Block.box(2, 0, 2, 14, 16, 14), true);
    public static final DeferredBlock<StaticDecorBlock> INERT_RADIOACTIVE_BARREL = staticDecor("inert_radioactive_barrel", MapColor.TERRACOTTA_GREEN, SoundType.METAL, 2.4F,
        Block.box(2, 0, 2, 14, 16, 14), true);
    public static final DeferredBlock<StaticDecorBlock> INERT_YELLOW_BARREL = staticDecor("inert_yellow_barrel", MapColor.COLOR_YELLOW, SoundType.METAL, 2.4F,
        Block.box(2, 0, 2, 14, 16, 14), true);
    /**
     * A plain full cube. PushReaction.NORMAL lets pistons move it, unlike the decor blocks.
     */
    public static final DeferredBlock<Block> BRIDGE_ASPHALT = BLOCKS.registerBlock("bridge_asphalt", Block::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_BLACK)
            .sound(SoundType.STONE)
            .strength(2.0F, 6.0F)
            .pushReaction(PushReaction.NORMAL));
    /**
     * The shape is only 0.04 pixel tall and has no collision. Hardness 0.15 gives resistance
     * max(1.0, 0.3) = 1.0.
     */
    public static final DeferredBlock<StaticDecorBlock> BRIDGE_CRACK_OVERLAY = staticDecor("bridge_crack_overlay", MapColor.COLOR_BLACK, SoundType.STONE, 0.15F,
        Block.box(0, 0, 0, 16, 0.04, 16), false);
    /**
     * A 3-pixel floor plus four walls up to full height. They leave a hollow 9 pixels wide (x
     * 3..12) and 10 deep (z 3..13) from y 3 upward.
     */
    public static final DeferredBlock<StaticDecorBlock> BRIDGE_POTHOLE = staticDecor("bridge_pothole", MapColor.COLOR_BLACK, SoundType.STONE, 1.8F,
        Shapes.or(Block.box(0, 0, 0, 16, 3, 16), Block.box(0, 3, 0, 16, 16, 3),
            Block.box(0, 3, 13, 16, 16, 16), Block.box(0, 3, 3, 3, 16, 13),
            Block.box(12, 3, 3, 16, 16, 13)), true);
    /**
     * One full-height strip covers z 0..7 and another covers x 0..9 over the rest. The remaining
     * corner drops to a 3-pixel slab carrying a 4 by 7 by 4 chunk.
     */
    public static final DeferredBlock<StaticDecorBlock> BRIDGE_BROKEN_SIDEWALK = staticDecor("bridge_broken_sidewalk", MapColor.STONE, SoundType.STONE, 1.8F,
        Shapes.or(Block.box(0, 0, 0, 16, 16, 7), Block.box(0, 0, 7, 9, 16, 16),
            Block.box(9, 0, 7, 16, 3, 16), Block.box(9, 0, 7, 13, 7, 11)), true);
    public static final DeferredBlock<StaticDecorBlock> BRIDGE_FALLEN_DEBRIS = staticDecor("bridge_fallen_debris", MapColor.STONE, SoundType.STONE, 2.0F,
        Shapes.or(Block.box(1, 0, 2, 8, 4, 10), Block.box(8, 0, 7, 15, 3, 14),
            Block.box(3, 3, 4, 11, 6, 11), Block.box(1, 5, 7, 15, 7, 9)), true);

    /**
     * QuestSatchelBlock adds this property in createBlockStateDefinition, so it must exist before
     * any satchel is constructed. The block is built only when the register fires, after this
     * static field is set.
     */
    public static final EnumProperty<QuestSupplyKind> QUEST_SUPPLY_KIND =
        EnumProperty.create("supply_kind", QuestSupplyKind.class);
    /**
     * A hardness of -1 makes the block unbreakable by mining, and a resistance of 3,600,000 makes
     * it effectively immune to explosions. PushReaction.BLOCK stops pistons from moving it.
     */
    public static final DeferredBlock<Block> QUEST_SATCHEL = BLOCKS.registerBlock("quest_satchel", QuestSatchelBlock::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.COLOR_ORANGE)
            .sound(SoundType.METAL)
            .strength(-1.0F, 3_600_000.0F)
            .pushReaction(PushReaction.BLOCK)
            .noOcclusion());
    public static final DeferredItem<BlockItem> QUEST_SATCHEL_ITEM = ITEMS.registerSimpleBlockItem("quest_satchel", QUEST_SATCHEL);

    /**
     * The constructor reference can reach ShopDoorBlock's private constructor because the nested
     * class sits inside RuntimeBlocks.
     */
    public static final DeferredBlock<DoorBlock> SHOP_DOOR = BLOCKS.registerBlock("shop_door", ShopDoorBlock::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL)
            .sound(SoundType.METAL)
            .strength(5.0F, 6.0F)
            .pushReaction(PushReaction.DESTROY)
            .noOcclusion());
    public static final DeferredItem<BlockItem> SHOP_DOOR_ITEM = ITEMS.registerSimpleBlockItem("shop_door", SHOP_DOOR);

    public static final DeferredBlock<FixedBoardedDoorBlock> BOARDED_WOOD_DOOR = BLOCKS.registerBlock("boarded_wood_door", FixedBoardedDoorBlock::new,
        BlockBehaviour.Properties.of()
            .mapColor(MapColor.WOOD)
            .sound(SoundType.WOOD)
            .strength(3.5F, 4.0F)
            .pushReaction(PushReaction.BLOCK)
            .noOcclusion());
    public static final DeferredItem<BlockItem> BOARDED_WOOD_DOOR_ITEM = ITEMS.registerSimpleBlockItem("boarded_wood_door", BOARDED_WOOD_DOOR);

    /**
     * The wood and metal variants use the same door class family. They differ only in colour,
     * sound and strength: wood is 3.5/4.0, metal is 5.0/6.0.
     */
    public static final DeferredBlock<CellarBilcoDoorBlock.Wood> CELLAR_BILCO_DOOR_WOOD =
        BLOCKS.registerBlock("cellar_bilco_door_wood", CellarBilcoDoorBlock.Wood::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.WOOD).sound(SoundType.WOOD)
                .strength(3.5F, 4.0F).pushReaction(PushReaction.BLOCK).noOcclusion());
    public static final DeferredItem<BlockItem> CELLAR_BILCO_DOOR_WOOD_ITEM =
        ITEMS.registerSimpleBlockItem("cellar_bilco_door_wood", CELLAR_BILCO_DOOR_WOOD);
    public static final DeferredBlock<CellarBilcoDoorBlock.Metal> CELLAR_BILCO_DOOR_METAL =
        BLOCKS.registerBlock("cellar_bilco_door_metal", CellarBilcoDoorBlock.Metal::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.METAL).sound(SoundType.METAL)
                .strength(5.0F, 6.0F).pushReaction(PushReaction.BLOCK).noOcclusion());
    public static final DeferredItem<BlockItem> CELLAR_BILCO_DOOR_METAL_ITEM =
        ITEMS.registerSimpleBlockItem("cellar_bilco_door_metal", CELLAR_BILCO_DOOR_METAL);

    public static final DeferredBlock<ExteriorSidelightDoorBlock> EXTERIOR_SIDELIGHT_DOOR =
        BLOCKS.registerBlock("exterior_sidelight_door", ExteriorSidelightDoorBlock::new,
            BlockBehaviour.Properties.of()
                .mapColor(MapColor.WOOD)
                .sound(SoundType.WOOD)
                .strength(3.5F, 4.0F)
                .pushReaction(PushReaction.BLOCK)
                .noOcclusion());
    public static final DeferredItem<BlockItem> EXTERIOR_SIDELIGHT_DOOR_ITEM =
        ITEMS.registerSimpleBlockItem("exterior_sidelight_door", EXTERIOR_SIDELIGHT_DOOR);

    /**
     * No map colour or sound is set, so Properties defaults apply. It is unbreakable and immovable
     * like the satchel, and no item is registered for it.
     */
    public static final DeferredBlock<Block> RALLY_SIGN = BLOCKS.registerBlock("rally_sign", RallySignBlock::new,
        BlockBehaviour.Properties.of().strength(-1.0F, 3_600_000.0F).pushReaction(PushReaction.BLOCK).noOcclusion());

    private RuntimeBlocks() {
    }

    /**
     * Logs break under piston push and keep the axis state that RotatedPillarBlock provides.
     */
    private static DeferredBlock<RotatedPillarBlock> landscapeLog(String name, MapColor color, SoundType sound) {
        return BLOCKS.registerBlock(name, RotatedPillarBlock::new,
            BlockBehaviour.Properties.of()
                .mapColor(color)
                .sound(sound)
                .strength(2.0F, 2.0F)
                .pushReaction(PushReaction.DESTROY));
    }

    /**
     * The single-argument strength sets hardness and resistance both to 0.2. Foliage does not
     * occlude, but unlike a shrub it still has collision.
     */
    private static DeferredBlock<Block> landscapeFoliage(String name, MapColor color) {
        return BLOCKS.registerBlock(name, Block::new, BlockBehaviour.Properties.of()
            .mapColor(color)
            .sound(SoundType.GRASS)
            .strength(0.2F)
            .pushReaction(PushReaction.DESTROY)
            .noOcclusion());
    }

    /**
     * Same as foliage except noCollission, so entities walk through the shrub.
     */
    private static DeferredBlock<Block> landscapeShrub(String name, MapColor color) {
        return BLOCKS.registerBlock(name, Block::new, BlockBehaviour.Properties.of()
            .mapColor(color)
            .sound(SoundType.GRASS)
            .strength(0.2F)
            .pushReaction(PushReaction.DESTROY)
            .noCollission()
            .noOcclusion());
    }

    /**
     * Resistance is max(1.0, 2 × hardness): 0.6 gives 1.2, 0.15 gives 1.0 and 2.4 gives 4.8. The
     * lambda captures shape and collision, so each registration builds its block with its own
     * values.
     */
    private static DeferredBlock<StaticDecorBlock> staticDecor(String name, MapColor color, SoundType sound,
                                                               float hardness, VoxelShape shape, boolean collision) {
        return BLOCKS.registerBlock(name, properties -> new StaticDecorBlock(properties, shape, collision),
            BlockBehaviour.Properties.of()
                .mapColor(color)
                .sound(sound)
                .strength(hardness, Math.max(1.0F, hardness * 2.0F))
                .pushReaction(PushReaction.DESTROY)
                .noOcclusion());
    }

    public static void register(IEventBus bus) {
        // This runs before either register is attached to the bus.
        CityRoadBlocksV2.bootstrap();
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }

    /**
     * A DoorBlock whose only change is its own BlockSetType, which supplies the sounds and
     * interaction rules.
     */
    public static final class ShopDoorBlock extends DoorBlock {
        /**
         * simpleCodec rebuilds the door from properties alone. codec() must return it so the
         * block's codec matches this subclass rather than the plain DoorBlock.
         */
        public static final MapCodec<ShopDoorBlock> CODEC = simpleCodec(ShopDoorBlock::new);
        /**
         * The flags are, in order: open by hand (true), open by wind charge (true) and buttons
         * triggered by arrows (false). The sensitivity and sound type follow, then the door,
         * trapdoor, pressure plate and button sounds in close/open and off/on pairs. Together they
         * make a metal-sounding door that players can still open by hand.
         */
        private static final BlockSetType SHOP_METAL = new BlockSetType("b7_settlements:shop_door",
            true, true, false,
            BlockSetType.PressurePlateSensitivity.EVERYTHING,
            SoundType.METAL,
            SoundEvents.IRON_DOOR_CLOSE,
            SoundEvents.IRON_DOOR_OPEN,
            SoundEvents.IRON_TRAPDOOR_CLOSE,
            SoundEvents.IRON_TRAPDOOR_OPEN,
            SoundEvents.METAL_PRESSURE_PLATE_CLICK_OFF,
            SoundEvents.METAL_PRESSURE_PLATE_CLICK_ON,
            SoundEvents.STONE_BUTTON_CLICK_OFF,
            SoundEvents.STONE_BUTTON_CLICK_ON);

        private ShopDoorBlock(BlockBehaviour.Properties properties) {
            super(SHOP_METAL, properties);
        }

        @Override
        public MapCodec<? extends DoorBlock> codec() {
            return CODEC;
        }
    }

    private static final class QuestSatchelBlock extends Block {
        private QuestSatchelBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // This must follow super, because the base constructor builds stateDefinition by
            // calling createBlockStateDefinition. Every satchel starts as GENERAL unless a caller
            // sets the supply kind.
            registerDefaultState(stateDefinition.any().setValue(QUEST_SUPPLY_KIND, QuestSupplyKind.GENERAL));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(QUEST_SUPPLY_KIND);
        }
    }

    private static final class RallySignBlock extends Block {
        private RallySignBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // The default facing is NORTH. The facing is a horizontal-only property, so it can
            // never point up or down.
            registerDefaultState(stateDefinition.any().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.HORIZONTAL_FACING);
        }

        @Override
        public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
            // Roughly one client display tick in ten spawns an END_ROD particle 1.05 blocks above
            // the block centre, drifting slowly upward at 0.01 per tick.
            if (random.nextInt(10) == 0) {
                level.addParticle(ParticleTypes.END_ROD, pos.getX() + 0.5D, pos.getY() + 1.05D, pos.getZ() + 0.5D,
                    0.0D, 0.01D, 0.0D);
            }
        }
    }
}
