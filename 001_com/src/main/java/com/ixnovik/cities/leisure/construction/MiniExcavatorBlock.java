/*
 * Places and removes a mini excavator rig as one unit whose cells share a facing and differ in
 * their EXCAVATOR_PART. Placement checks that every other cell of the rig is free. It then writes
 * the body, and setPlacedBy fills in each other part on the server. Breaking any cell finds the
 * body from that cell's part offsets and clears the matching cells through
 * MultiBlock.breakTogether. The body and canopy parts report a seat, and the outline of each part
 * is looked up from a table pre-rotated per facing.
 */
package com.ixnovik.cities.leisure.construction;

import com.ixnovik.cities.leisure.block.ShapeUtil;
import com.ixnovik.cities.leisure.seat.LeisureSeat;
import com.ixnovik.cities.leisure.seat.SeatSpec;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A mini excavator spanning several cells, one per {@link ConstructionProperties.ExcavatorPart}. Each part
 * sits at its {@code forward}/{@code up} offset from the body cell. The body and the canopy offer a seat.
 */
public class MiniExcavatorBlock extends HorizontalDirectionalBlock implements LeisureSeat {
    public static final MapCodec<MiniExcavatorBlock> CODEC = simpleCodec(MiniExcavatorBlock::new);

    /**
     * Each value is the array produced by ShapeUtil.rotations, which getShape reads by
     * ShapeUtil.index of the state's facing.
     */
    private static final Map<ConstructionProperties.ExcavatorPart, VoxelShape[]> SHAPES = new EnumMap<>(ConstructionProperties.ExcavatorPart.class);
    static {
        // The boxes of each part, rotated for every facing.
        SHAPES.put(ConstructionProperties.ExcavatorPart.BODY, ShapeUtil.rotations(
                0.5, 0, 0,   15.5, 10, 16,   5.5, 10, 9,   10.5, 11.5, 14,   5.5, 11.5, 13.4,   10.5, 16, 14.6,
                3.5, 10, 8,  4.5, 13.8, 9.3,   11.5, 10, 8,   12.5, 13.8, 9.3,   1.5, 10, 4.5,   2.5, 16, 5.5,
                13.5, 10, 4.5,  14.5, 16, 5.5,   1.5, 12.5, 14.5,   2.5, 16, 15.5,   13.5, 12.5, 14.5,   14.5, 16, 15.5,
                6, 10, 0,  10, 16, 4));
        SHAPES.put(ConstructionProperties.ExcavatorPart.REAR, ShapeUtil.rotations(
                0.5, 0, 0,   15.5, 10.5, 12.5,
                2, 10, 1,   14, 12.5, 10,   2, 5.2, 12.5,   14, 10.2, 13.6));
        SHAPES.put(ConstructionProperties.ExcavatorPart.FRONT, ShapeUtil.rotations(
                0, 0, 14.8,   16, 4.2, 16,
                7, 5, 3,   9, 16, 16,   5, 0, 0,   11, 7.7, 5.5));
        SHAPES.put(ConstructionProperties.ExcavatorPart.BOOM, ShapeUtil.rotations(
                6.6, 0, 3,   9.4, 9, 16));
        SHAPES.put(ConstructionProperties.ExcavatorPart.CANOPY, ShapeUtil.rotations(
                1, 15, 4,   15, 16, 16,
                1.5, 0, 4.5,   2.5, 15, 5.5,   13.5, 0, 4.5,   14.5, 15, 5.5,
                1.5, 0, 14.5,   2.5, 15, 15.5,   13.5, 0, 14.5,   14.5, 15, 15.5,   5.5, 0, 13.4,   10.5, 1, 14.6,   7, 0, 0,   9, 5.6, 3.8));
    }
    private static final SeatSpec SEAT_BODY = SeatSpec.single(11.5, 8, 11.5, 0);
    private static final SeatSpec SEAT_CANOPY = SeatSpec.single(-4.5, 8, 11.5, 0);

    /**
     * The default state is the body part facing north, which is what getStateForPlacement builds
     * on, so a freshly placed block is always the body.
     */
    public MiniExcavatorBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH).setValue(ConstructionProperties.EXCAVATOR_PART, ConstructionProperties.ExcavatorPart.BODY));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ConstructionProperties.EXCAVATOR_PART);
    }

    private static ConstructionProperties.ExcavatorPart part(BlockState state) {
        return state.getValue(ConstructionProperties.EXCAVATOR_PART);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape depends on both the part and the facing, so each cell of a turned rig shows
        // its own rotated boxes.
        return SHAPES.get(part(state))[ShapeUtil.index(state.getValue(FACING))];
    }

    /** Where {@code part} sits relative to the placed body cell, for a rig facing {@code facing}. */
    public static BlockPos cell(BlockPos body, Direction facing, ConstructionProperties.ExcavatorPart part) {
        // For example, with the body at (0, 64, 0) facing north, a part with forward 2 and up 1
        // lands at (0, 65, -2).
        return body.relative(facing, part.forward).above(part.up);
    }

    /** All cells of the rig with the body at {@code body}. */
    private static List<BlockPos> cells(BlockPos body, Direction facing) {
        List<BlockPos> cells = new ArrayList<>();
        // The list follows the order of ExcavatorPart.values(), and playerWillDestroy relies on
        // this: its predicate matches list index i against values()[i].
        for (ConstructionProperties.ExcavatorPart part : ConstructionProperties.ExcavatorPart.values()) cells.add(cell(body, facing, part));
        return cells;
    }

    /** The body cell, given the block {@code clicked} and the state {@code clickedState} at it. */
    private static BlockPos body(BlockPos clicked, BlockState clickedState) {
        ConstructionProperties.ExcavatorPart part = part(clickedState);
        // This inverts cell: from the example's part at (0, 65, -2) facing north, stepping -2
        // along north gives (0, 65, 0), and going down 1 gives the body at (0, 64, 0).
        return clicked.relative(clickedState.getValue(FACING), -part.forward).below(part.up);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Unlike the portable toilet, the rig uses the look direction itself, not its opposite.
        Direction facing = context.getHorizontalDirection();   // the way the player is looking = the way the rig faces
        List<BlockPos> cells = cells(context.getClickedPos(), facing);
        // This is List.remove(Object), so it drops the entry equal to the clicked position rather
        // than an index. The placement already occupies that cell and checks it separately.
        cells.remove(context.getClickedPos());                 // the body is handled by the placement itself
        // Returning null cancels the placement when any remaining cell is outside the build height
        // or cannot be replaced.
        return MultiBlock.free(context, cells)
                ? defaultBlockState().setValue(FACING, facing) : null;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The extra parts are written only once, on the server, and only when the placed state is
        // the body. The cells were checked by getStateForPlacement just before, so no second check
        // is made here.
        if (!level.isClientSide() && part(state) == ConstructionProperties.ExcavatorPart.BODY) {
            Direction facing = state.getValue(FACING);
            for (ConstructionProperties.ExcavatorPart extra : ConstructionProperties.ExcavatorPart.values()) {
                if (extra == ConstructionProperties.ExcavatorPart.BODY) continue;
                // Each extra cell gets the body's state with only the part changed, so all cells
                // share the body's facing.
                level.setBlock(cell(pos, facing, extra), state.setValue(ConstructionProperties.EXCAVATOR_PART, extra), Block.UPDATE_ALL);
            }
        }
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        Direction facing = state.getValue(FACING);
        BlockPos body = body(pos, state);
        // The body is passed as the recorded cell, so outside creative it is the cell destroyed
        // with drops. The other matching cells are cleared without drops, and cells held by
        // another block, another facing or the wrong part are skipped.
        MultiBlock.breakTogether(level, pos, player, body, cells(body, facing),
                (i, s) -> s.is(this) && s.getValue(FACING) == facing && part(s) == ConstructionProperties.ExcavatorPart.values()[i]);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public SeatSpec seatSpec(BlockState state) {
        ConstructionProperties.ExcavatorPart part = part(state);
        if (part == ConstructionProperties.ExcavatorPart.BODY) return SEAT_BODY;
        // Rear, front and boom cells return null.
        return part == ConstructionProperties.ExcavatorPart.CANOPY ? SEAT_CANOPY : null;   // the other parts have no seat
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The rig needs no supporting block, so a cell is never removed because its neighbours
        // changed.
        return true;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }
}
