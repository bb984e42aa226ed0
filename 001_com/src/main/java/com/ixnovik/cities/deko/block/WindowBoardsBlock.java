/*
 * Builds a decorative boards block whose FACING comes from the placing player. PART and LEVEL are
 * recomputed from neighbours that are the same block with the same facing, so adjacent boards join
 * into a grid of edge, middle and single pieces. On placement, the wood type and bloody flag are
 * copied from the first matching neighbour, and then shaped fills in the grid position. Every
 * neighbour update runs shaped again, and mirroring swaps the left and right edge pieces.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Vernagelte Bretter vor Fenstern und T&uuml;ren: gleich ausgerichtete Nachbarn verbinden
 * sich zu einem Raster aus Teil ({@link #PART}) und Reihe ({@link #LEVEL}).
 */
public final class WindowBoardsBlock extends DekoBlock {
    private static final MapCodec<WindowBoardsBlock> CODEC = simpleCodec(WindowBoardsBlock::new);
    public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);
    /**
     * Vertical position within a column of boards; the state name is level although the enum is
     * Course.
     */
    public static final EnumProperty<Course> LEVEL = EnumProperty.create("level", Course.class);
    public static final EnumProperty<Wood> WOOD = EnumProperty.create("wood", Wood.class);
    public static final BooleanProperty BLOODY = BooleanProperty.create("bloody");

    public enum Part implements DekoProps.Named { SINGLE, LEFT, MIDDLE, RIGHT }
    public enum Course implements DekoProps.Named { SINGLE, BOTTOM, MIDDLE, TOP }
    public enum Wood implements DekoProps.Named { OAK, SPRUCE, BIRCH, DARK_OAK; }

    /**
     * Holds one outline per horizontal facing, built from a box spanning z 12.25 to 16 of 16, so
     * the boards are a thin slab at one side of the block.
     */
    private static final VoxelShape[] SHAPE =
            DekoShapes.rotations(0, 0, 12.25, 16, 16, 16);

    public WindowBoardsBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // These defaults are overwritten on placement: FACING always, PART and LEVEL by shaped,
        // and WOOD and BLOODY only when a matching neighbour exists.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, Part.SINGLE)
                .setValue(LEVEL, Course.SINGLE)
                .setValue(WOOD, Wood.OAK)
                .setValue(BLOODY, false));
    }

    /**
     * The switch covers every Wood constant and has no default, so adding a wood type needs a new
     * case here or the switch no longer compiles.
     */
    public static MapColor mapColor(BlockState state) {
        return switch (state.getValue(WOOD)) {
            case OAK -> MapColor.WOOD;
            case SPRUCE -> MapColor.PODZOL;
            case BIRCH -> MapColor.SAND;
            case DARK_OAK -> MapColor.COLOR_BROWN;
        };
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All five properties must be registered here, otherwise the setValue calls in the
        // constructor would reject them.
        builder.add(FACING, PART, LEVEL, WOOD, BLOODY);
    }

    @Override
    protected DekoBlock.Mount mount(BlockState state) {
        return DekoBlock.Mount.OPENING;
    }

    @Override
    protected boolean solid() {
        return true;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        // DekoShapes.index maps the facing to its slot in SHAPE.
        return SHAPE[DekoShapes.index(state.getValue(FACING))];
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }

    /**
     * Only block identity and FACING are compared, so boards of different wood or bloodiness still
     * join into one grid.
     */
    private static boolean like(BlockState self, BlockState other) {
        return other.getBlock() == self.getBlock()
                && other.getValue(FACING) == self.getValue(FACING);
    }

    /** Teil und Reihe aus den gleich ausgerichteten Nachbarn neu ableiten. */
    public static BlockState shaped(BlockState state, BlockGetter level, BlockPos pos) {
        // Left is the facing turned counter-clockwise and right is its opposite. For a board
        // facing NORTH, left is WEST and right is EAST.
        Direction left = state.getValue(FACING).getCounterClockWise();
        boolean leftLike = like(state, level.getBlockState(pos.relative(left)));
        boolean rightLike = like(state, level.getBlockState(pos.relative(left.getOpposite())));
        boolean below = like(state, level.getBlockState(pos.below()));
        boolean above = like(state, level.getBlockState(pos.above()));
        // A board with only a right neighbour is the LEFT end of its row. Example: three
        // north-facing boards in a row from west to east become LEFT, MIDDLE and RIGHT.
        Part part = leftLike && rightLike ? Part.MIDDLE : rightLike ? Part.LEFT
                : leftLike ? Part.RIGHT : Part.SINGLE;
        // A board with only a board above it is the BOTTOM of its column. In a stack of two, the
        // lower board is BOTTOM and the upper one is TOP.
        Course course = above && below ? Course.MIDDLE : above ? Course.BOTTOM
                : below ? Course.TOP : Course.SINGLE;
        return state.setValue(PART, part).setValue(LEVEL, course);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos pos = context.getClickedPos();
        LevelReader level = context.getLevel();
        // The player's horizontal look direction is reversed, so the boards face the player.
        BlockState state = defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        // Holzart und Blutflecken vom ersten gleich ausgerichteten Nachbarn erben
        Direction left = state.getValue(FACING).getCounterClockWise();
        // Neighbours are checked left, right, below, above, and the loop stops at the first match,
        // so a left neighbour's wood wins over one above.
        for (Direction direction : new Direction[]{left, left.getOpposite(), Direction.DOWN, Direction.UP}) {
            BlockState near = level.getBlockState(pos.relative(direction));
            if (like(state, near)) {
                state = state.setValue(WOOD, near.getValue(WOOD)).setValue(BLOODY, near.getValue(BLOODY));
                break;
            }
        }
        // shaped runs after the inheritance step and reads only FACING and block identity, so the
        // copied WOOD and BLOODY pass through unchanged.
        return shaped(state, level, pos);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction side, BlockState neighbor,
                                      LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // The changed side and neighbour are ignored. All four neighbours are rescanned on any
        // update, so PART and LEVEL always match the current surroundings while FACING, WOOD and
        // BLOODY are kept.
        return shaped(state, level, pos);
    }

    /** Beim Spiegeln tauschen linkes und rechtes Randst&uuml;ck. */
    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState mirrored = super.mirror(state, mirror);
        // Without mirroring the row order is unchanged. Any other mirror reverses left and right,
        // so the two edge pieces must trade places while MIDDLE and SINGLE stay as they are.
        if (mirror == Mirror.NONE) {
            return mirrored;
        }
        Part part = mirrored.getValue(PART);
        return mirrored.setValue(PART, part == Part.LEFT ? Part.RIGHT
                : part == Part.RIGHT ? Part.LEFT : part);
    }
}
