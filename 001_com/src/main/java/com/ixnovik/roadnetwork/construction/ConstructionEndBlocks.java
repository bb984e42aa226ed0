/*
 * Registers two decorative construction-site blocks and their block items under the b7_roads
 * namespace through NeoForge deferred registers. Both blocks share a base that stores a horizontal
 * facing in block state and precomputes one shape per direction by rotating a north-facing list of
 * boxes. register must receive the mod event bus so that the deferred entries are created.
 */
package com.ixnovik.roadnetwork.construction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Construction-site prop blocks. */
public final class ConstructionEndBlocks {
    /**
     * Blocks and items use the same namespace so each item can share its block's registry name.
     */
    private static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("b7_roads");
    private static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("b7_roads");

    /**
     * The registry passes the shared properties to the block constructor; the map colour and sound
     * are the only per-block differences.
     */
    public static final DeferredBlock<WarningSignBlock> WARNING_SIGN =
            BLOCKS.registerBlock(
                    "construction_warning_sign",
                    WarningSignBlock::new,
                    properties().mapColor(MapColor.COLOR_YELLOW).sound(SoundType.METAL));
    public static final DeferredBlock<CementBagsBlock> CEMENT_BAGS =
            BLOCKS.registerBlock(
                    "construction_cement_bags",
                    CementBagsBlock::new,
                    properties().mapColor(MapColor.SAND).sound(SoundType.SAND));

    /**
     * Simple block items place the matching block, so placement goes through getStateForPlacement
     * below.
     */
    public static final DeferredItem<BlockItem> WARNING_SIGN_ITEM =
            ITEMS.registerSimpleBlockItem("construction_warning_sign", WARNING_SIGN);
    public static final DeferredItem<BlockItem> CEMENT_BAGS_ITEM =
            ITEMS.registerSimpleBlockItem("construction_cement_bags", CEMENT_BAGS);

    private ConstructionEndBlocks() {
    }

    /**
     * Hardness 1.5 and blast resistance 3.0. noOcclusion stops these partial shapes from hiding
     * neighbouring faces, and PushReaction.BLOCK makes pistons unable to move them.
     */
    private static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.of()
                .strength(1.5f, 3.0f)
                .noOcclusion()
                .pushReaction(PushReaction.BLOCK);
    }

    /**
     * Both registers must be attached for the DeferredBlock and DeferredItem handles above to
     * resolve.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }

    /**
     * Builds four shapes once per block instance, so each getShape call is a lookup rather than a
     * rebuild.
     */
    private abstract static class StaticFacingProp extends HorizontalDirectionalBlock {
        private final VoxelShape north;
        private final VoxelShape east;
        private final VoxelShape south;
        private final VoxelShape west;

        protected StaticFacingProp(
                BlockBehaviour.Properties properties, double[][] northBoxes) {
            super(properties);
            // The rotation count is the number of clockwise quarter turns from north: east 1,
            // south 2, west 3.
            this.north = shape(northBoxes, 0);
            this.east = shape(northBoxes, 1);
            this.south = shape(northBoxes, 2);
            this.west = shape(northBoxes, 3);
            // FACING already exists in stateDefinition here, because the superclass constructor
            // built it through createBlockStateDefinition.
            registerDefaultState(
                    stateDefinition.any().setValue(FACING, Direction.NORTH));
        }

        @Override
        protected void createBlockStateDefinition(
                StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // Uses the opposite of the player's horizontal direction, so the front faces the
            // player: a player looking north places a south-facing prop.
            return defaultBlockState()
                    .setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        @Override
        protected VoxelShape getShape(
                BlockState state, BlockGetter level,
                BlockPos pos, CollisionContext context) {
            return switch (state.getValue(FACING)) {
                case NORTH -> north;
                case EAST -> east;
                case SOUTH -> south;
                case WEST -> west;
                // HorizontalDirectionalBlock's FACING holds only the four horizontal values, so
                // this branch only guards the switch.
                default -> throw new IllegalStateException("Horizontal facing required");
            };
        }

        @Override
        protected VoxelShape getCollisionShape(
                BlockState state, BlockGetter level,
                BlockPos pos, CollisionContext context) {
            // Collision follows the outline exactly, so entities collide with the visible parts
            // rather than a full cube.
            return getShape(state, level, pos, context);
        }

        // Rotates the north-facing boxes a quarter turn clockwise per step.
        private static VoxelShape shape(double[][] northBoxes, int rotations) {
            // Starts empty and unions every box, so an empty box array yields an empty shape.
            VoxelShape shape = Shapes.empty();
            for (double[] box : northBoxes) {
                double x1 = box[0];
                double y1 = box[1];
                double z1 = box[2];
                double x2 = box[3];
                double y2 = box[4];
                double z2 = box[5];
                // Each turn maps x to 16 minus z and z to the old x. For example, the bag box
                // (1,0,1 to 7.5,5,15) becomes (1,0,1 to 15,5,7.5) after one turn; y never changes.
                for (int i = 0; i < rotations; i++) {
                    double nextX1 = 16.0 - z2;
                    double nextX2 = 16.0 - z1;
                    z1 = x1;
                    z2 = x2;
                    x1 = nextX1;
                    x2 = nextX2;
                }
                shape = Shapes.or(shape, Block.box(x1, y1, z1, x2, y2, z2));
            }
            return shape;
        }
    }

    public static final class WarningSignBlock extends StaticFacingProp {
        /**
         * simpleCodec rebuilds the block from its properties, which is all this constructor needs.
         */
        private static final MapCodec<WarningSignBlock> CODEC =
                simpleCodec(WarningSignBlock::new);
        public WarningSignBlock(BlockBehaviour.Properties properties) {
            // Three north-facing boxes in pixel units (0 to 16).
            super(properties, new double[][]{
                    {3, 0, 4, 13, 1, 12},
                    {7, 1, 7, 9, 8, 9},
                    {1, 8, 7, 15, 16, 9}
            });
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }
    }

    public static final class CementBagsBlock extends StaticFacingProp {
        private static final MapCodec<CementBagsBlock> CODEC =
                simpleCodec(CementBagsBlock::new);
        public CementBagsBlock(BlockBehaviour.Properties properties) {
            // Two bottom bags 5 pixels tall with two smaller bags stacked on top of them, all
            // given facing north.
            super(properties, new double[][]{
                    {1, 0, 1, 7.5, 5, 15},
                    {8.5, 0, 1, 15, 5, 15},
                    {2, 5, 2, 14, 10, 7.5},
                    {2, 5, 8.5, 14, 10, 14}
            });
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return CODEC;
        }
    }
}
