/*
 * Defines the road-sign board block, whose master state (MASTER true) carries the block entity
 * that stores the content and positions of a multi-cell board. Every cell is drawn invisibly and
 * only supplies an outline and a collision plate chosen from its facing and ANGLED flag. Breaking
 * a non-master cell scans nearby space for the master whose boardParts include that cell and
 * removes the master. Removing a master goes through onRemove, and removeParts clears every listed
 * cell that still matches the master's facing and tilt. Non-master cells are built as
 * RoadSignPanelBlock by state(...), not as this block.
 */
package com.ixnovik.roadnetwork.roadsign;

import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The master cell of a board. It owns the full content and all board geometry lives in its block
 * entity. Everything placed around it is derived from the master's facing and tilt.
 */
public final class RoadSignBlock extends BaseEntityBlock {

    public static final EnumProperty<Direction> FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Only a true MASTER state gets a block entity; state(facing, false, ...) returns a panel
     * block, so MASTER false appears here mainly as the default state.
     */
    public static final BooleanProperty MASTER = BooleanProperty.create("master");
    /**
     * Picks the outline and collision shapes, and must match the master's value for a cell or post
     * to count as part of its board.
     */
    public static final BooleanProperty ANGLED = BooleanProperty.create("angled");
    private static final MapCodec<RoadSignBlock> CODEC = simpleCodec(RoadSignBlock::new);

    /**
     * Box units are pixels: 16 wide along X, one pixel thick centred at Z 8, used when the facing
     * lies on the Z axis.
     */
    private static final VoxelShape NORTH_SOUTH = Block.box(0, 0, 7.5, 16, 16, 8.5);
    private static final VoxelShape EAST_WEST = Block.box(7.5, 0, 0, 8.5, 16, 16);
    // Outline target for cells of an angled board, which do not line up with a block face.
    private static final VoxelShape ANGLED_TARGET = Block.box(2, 0, 2, 14, 16, 14);

    public RoadSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MASTER, false)
                .setValue(ANGLED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MASTER, ANGLED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No block model is drawn for any cell, master or not.
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shape(state.getValue(FACING), state.getValue(ANGLED));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return collision(state.getValue(FACING), state.getValue(ANGLED));
    }

    /** A thin plate across the block centre, oriented by the facing axis. */
    static VoxelShape plate(Direction facing) {
        // For example, NORTH or SOUTH lie on the Z axis and get NORTH_SOUTH, while EAST or WEST
        // get EAST_WEST.
        return facing.getAxis() == Direction.Axis.Z ? NORTH_SOUTH : EAST_WEST;
    }

    /** The outline shape: angled boards use the larger square target, straight ones the plate. */
    static VoxelShape shape(Direction facing, boolean angled) {
        return angled ? ANGLED_TARGET : plate(facing);
    }

    /** The collision shape: angled boards have none, straight ones collide as the plate. */
    static VoxelShape collision(Direction facing, boolean angled) {
        return angled ? Shapes.empty() : plate(facing);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Port211.preRemove is called with the old and new state before the vanilla onRemove runs.
        Port211.preRemove(state, level, pos, newState);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Non-master states return null, so only one block entity per board holds the content.
        return state.getValue(MASTER) ? new RoadSignBlockEntity(pos, state) : null;
    }

    /**
     * A master, a non-master of this block, or a panel counts only when both facing and ANGLED
     * equal the given values; any other block gives false.
     */
    static boolean boardCell(BlockState state, Direction facing, boolean angled) {
        if (state.getBlock() instanceof RoadSignBlock) {
            return state.getValue(FACING) == facing && state.getValue(ANGLED) == angled;
        }
        if (state.getBlock() instanceof RoadSignPanelBlock) {
            return state.getValue(RoadSignPanelBlock.FACING) == facing
                    && state.getValue(RoadSignPanelBlock.ANGLED) == angled;
        }
        return false;
    }

    /**
     * Matches only posts marked angled with the same facing, so straight posts are never taken.
     */
    static boolean anglePost(BlockState state, Direction facing) {
        return state.getBlock() instanceof RoadSignPostBlock
                && state.getValue(RoadSignPostBlock.ANGLED)
                && state.getValue(RoadSignPostBlock.FACING) == facing;
    }

    /**
     * Clears the listed positions, skipping the master's own position and any other master so an
     * overlapping board keeps its owner. A cell is removed only if it still matches this board's
     * facing and tilt, and posts only when the board is angled.
     */
    static void removeParts(Level level, BlockPos master, BlockState masterState, Set<BlockPos> parts) {
        Direction facing = masterState.getValue(FACING);
        boolean angled = masterState.getValue(ANGLED);
        for (BlockPos part : parts) {
            if (part.equals(master)) {
                continue;
            }
            BlockState state = level.getBlockState(part);
            if (isMaster(state)) {
                continue;
            }
            if (boardCell(state, facing, angled) || (angled && anglePost(state, facing))) {
                level.removeBlock(part, false);
            }
        }
    }

    static void breakOwningBoard(Level level, BlockPos part) {
        // The search runs on the server only; on the client nothing is removed.
        if (level.isClientSide()) {
            return;
        }
        // Search the volume a board can span for the master whose board contains this part.
        int lateral = RoadSignContent.MAX_WIDTH + 1;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dy = -RoadSignContent.MAX_HEIGHT - 1; dy <= RoadSignBlockEntity.MAX_DROP + 1; dy++) {
            for (int dx = -lateral; dx <= lateral; dx++) {
                for (int dz = -lateral; dz <= lateral; dz++) {
                    cursor.set(part.getX() + dx, part.getY() + dy, part.getZ() + dz);
                    BlockState state = level.getBlockState(cursor);
                    // The block entity's own part list decides membership, so a master nearby that
                    // belongs to a different board is passed over.
                    if (isMaster(state) && level.getBlockEntity(cursor) instanceof RoadSignBlockEntity sign
                            && sign.boardParts().contains(part)) {
                        // Only the first matching master is removed; its removal is left to clear
                        // the remaining cells.
                        level.removeBlock(cursor.immutable(), false);
                        return;
                    }
                }
            }
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking a non-master part takes the whole board down through its master.
        if (!state.getValue(MASTER)) {
            breakOwningBoard(level, pos);
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    /**
     * True only for this block in its MASTER state; panels never qualify.
     */
    static boolean isMaster(BlockState state) {
        return state.getBlock() instanceof RoadSignBlock && state.getValue(MASTER);
    }

    public static BlockState state(Direction facing, boolean master) {
        // The two-argument form always builds a straight (not angled) board state.
        return state(facing, master, false);
    }

    public static BlockState state(Direction facing, boolean master, boolean angled) {
        // A non-master request yields the panel block with the same facing and tilt, which holds
        // no block entity.
        if (!master) {
            return RoadSignBlocks.ROAD_SIGN_PANEL.get().defaultBlockState()
                    .setValue(RoadSignPanelBlock.FACING, facing)
                    .setValue(RoadSignPanelBlock.ANGLED, angled);
        }
        return RoadSignBlocks.ROAD_SIGN.get().defaultBlockState()
                .setValue(FACING, facing)
                .setValue(MASTER, true)
                .setValue(ANGLED, angled);
    }
}
