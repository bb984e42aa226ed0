/*
 * Builds a 2×2-block concrete pipe cross-section from four blocks of this type, each holding one
 * quarter of a ring centred on the corner the four share. Placement picks the clicked block's
 * quarter from the facing, checks the other three positions through MultiBlock.free, and
 * setPlacedBy fills them in. bottomLeft and slice turn any quarter's position back into the full
 * list of four, which placement, filling and breaking all use. Shapes are precomputed per quarter
 * and axis from stepped ring strips.
 */
package com.ixnovik.cities.leisure.construction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Бетонная труба 2×2 блока: четыре четверти кольца ({@link ConstructionProperties#QUARTER})
 * вдоль оси {@link ConstructionProperties#AXIS}.
 */
public class ConcretePipeBlock extends Block {
    public static final MapCodec<ConcretePipeBlock> CODEC = simpleCodec(ConcretePipeBlock::new);

    /**
     * Quarter of the bottom-left block; used for the default state and for placement when facing
     * the positive axis direction.
     */
    public static final int LOOT_QUARTER = 2;

    public ConcretePipeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(ConstructionProperties.AXIS, Direction.Axis.X)
                .setValue(ConstructionProperties.QUARTER, LOOT_QUARTER));
    }

    /**
     * Кубоиды четверти кольца (внешний радиус 16, внутренний 13) ступенями по 2 пикселя,
     * на всю ширину по X. {@code bottom} — центр кольца на нижней грани блока,
     * {@code byZ} — центр кольца на грани Z = 16.
     */
    static double[] ringBoxes(int quarter) {
        // Quarters 0 and 1 are the top row, so their ring centre lies on the block's bottom face;
        // even quarters are the left column, centred on the face at Z = 16.
        boolean bottom = quarter < 2;
        boolean byZ = quarter % 2 == 0;
        double py = bottom ? 0 : 16;
        double pz = byZ ? 16 : 0;
        java.util.List<Double> out = new java.util.ArrayList<>();
        // Eight 2-pixel strips across Z, each sized from the circles at its inner edge a; 169 and
        // 256 are the squares of INNER_RADIUS and OUTER_RADIUS. For quarter 0, a = 0 gives Y 13 to
        // 16 over Z 14 to 16, and a = 14 lies past the inner radius, so that strip runs from Y 0
        // up to about 7.75.
        for (double a = 0; a < 16; a += 2) {
            double b = a + 2;
            double yIn = a < 13 ? Math.sqrt(169 - a * a) : 0;
            double yOut = Math.sqrt(256 - a * a);
            double lo = bottom ? py + yIn : py - yOut;
            double hi = bottom ? py + yOut : py - yIn;
            double za = byZ ? pz - b : pz + a;
            double zb = byZ ? pz - a : pz + b;
            // Clamping keeps strips inside the block, and strips thinner than 0.01 are dropped
            // rather than added as empty cuboids.
            lo = Math.max(0, lo);
            hi = Math.min(16, hi);
            if (hi - lo < 0.01) continue;
            // Six numbers per strip, min X, Y, Z then max X, Y, Z, always spanning the full X
            // width.
            double[] pax = {0, lo, za, 16, hi, zb};
            for (double v : pax) out.add(v);
        }
        double[] arr = new double[out.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = out.get(i);
        return arr;
    }

    @Override
    protected com.mojang.serialization.MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ConstructionProperties.AXIS, ConstructionProperties.QUARTER);
    }

    /** Радиусы кольца трубы в пикселях, см. {@link #ringBoxes}. */
    public static final double OUTER_RADIUS = 16;
    public static final double INNER_RADIUS = 13;

    /** 4 квадранта ({@link #ringBoxes}) × 2 оси ({@code AXIS}: X, Z). */
    private static final net.minecraft.world.phys.shapes.VoxelShape[][] SHAPES = new net.minecraft.world.phys.shapes.VoxelShape[4][];

    static {
        // Indexed as SHAPES[quarter][axis], with 0 for X and 1 for Z.
        for (int q = 0; q < 4; q++) {
            var pair = com.ixnovik.cities.leisure.block.ShapeUtil.rotations(ringBoxes(q));
            SHAPES[q] = new net.minecraft.world.phys.shapes.VoxelShape[]{ pair[0], pair[1] };
        }
    }

    @Override
    protected net.minecraft.world.phys.shapes.VoxelShape getShape(BlockState state, net.minecraft.world.level.BlockGetter getter, BlockPos pos,
            net.minecraft.world.phys.shapes.CollisionContext context) {
        return SHAPES[state.getValue(ConstructionProperties.QUARTER)]
                [state.getValue(ConstructionProperties.AXIS) == Direction.Axis.X ? 0 : 1];
    }

    /** Левая сторона трубы, см. {@link #slice}: NORTH для X, EAST для Z. */
    public static Direction left(Direction.Axis axis) {
        // Left is the negative-Z side for an X pipe and the positive-X side for a Z pipe; slice
        // takes right as the opposite side.
        return axis == Direction.Axis.X ? Direction.NORTH : Direction.EAST;
    }

    /** Нижний левый блок трубы по позиции четверти {@code quarter}. */
    public static BlockPos bottomLeft(BlockPos clicked, Direction.Axis axis, int quarter) {
        // Top-row quarters step down one block and right-column quarters step left, so each of the
        // four blocks yields the same bottom-left corner.
        BlockPos p = quarter < 2 ? clicked.below() : clicked;
        return quarter % 2 == 1 ? p.relative(left(axis)) : p;
    }

    /** Все четыре узла слайса по порядку {@code QUARTER}. */
    public static java.util.List<BlockPos> slice(BlockPos bottomLeft, Direction.Axis axis) {
        Direction right = left(axis).getOpposite();
        // Order is top-left, top-right, bottom-left, bottom-right, so a block's index in this list
        // equals its QUARTER value.
        return java.util.List.of(
                bottomLeft.above(),
                bottomLeft.above().relative(right),
                bottomLeft,
                bottomLeft.relative(right));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection();
        Direction.Axis axis = facing.getAxis();
        // The clicked block always becomes a bottom block. Facing south gives quarter 2, with the
        // pipe extending west and up; facing north gives quarter 3, with bottomLeft one block
        // east, so the pipe extends east and up.
        int quarter = facing.getAxisDirection() == Direction.AxisDirection.POSITIVE ? LOOT_QUARTER : LOOT_QUARTER + 1;
        BlockPos bottomLeft = bottomLeft(context.getClickedPos(), axis, quarter);
        java.util.List<BlockPos> others = new java.util.ArrayList<>(slice(bottomLeft, axis));
        others.remove(context.getClickedPos()); // сама позиция установки в проверку не входит
        // Returning null cancels the placement when any of the other three positions is not free.
        if (!MultiBlock.free(context, others)) return null;
        return defaultBlockState().setValue(ConstructionProperties.AXIS, axis)
                .setValue(ConstructionProperties.QUARTER, quarter);
    }

    @Override
    public void setPlacedBy(net.minecraft.world.level.Level level, BlockPos pos, BlockState state,
            net.minecraft.world.entity.LivingEntity placer, net.minecraft.world.item.ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the server places the three companion blocks, each with QUARTER set to its slice
        // index; flag 3 also updates neighbours and notifies clients.
        if (level.isClientSide()) return;
        Direction.Axis axis = state.getValue(ConstructionProperties.AXIS);
        java.util.List<BlockPos> parts = slice(bottomLeft(pos, axis, state.getValue(ConstructionProperties.QUARTER)), axis);
        for (int i = 0; i < 4; i++) {
            if (parts.get(i).equals(pos)) continue; // клик-блок уже стоит
            level.setBlock(parts.get(i), state.setValue(ConstructionProperties.QUARTER, i), 3);
        }
    }

    @Override
    public BlockState playerWillDestroy(net.minecraft.world.level.Level level, BlockPos pos, BlockState state,
            net.minecraft.world.entity.player.Player player) {
        Direction.Axis axis = state.getValue(ConstructionProperties.AXIS);
        java.util.List<BlockPos> slice = slice(bottomLeft(pos, axis, state.getValue(ConstructionProperties.QUARTER)), axis);
        // Slice index 2 is the bottom-left block. The predicate accepts a position only if it
        // still holds this pipe with the same axis and a QUARTER equal to its index, so a
        // neighbouring slice is not matched.
        MultiBlock.breakTogether(level, pos, player, slice.get(2), slice,
                (q, s) -> s.is(this)
                        && s.getValue(ConstructionProperties.AXIS) == axis
                        && s.getValue(ConstructionProperties.QUARTER) == q);
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected boolean canSurvive(BlockState state, net.minecraft.world.level.LevelReader world, BlockPos pos) {
        return true; // пропы-детали без опоры
    }

    @Override
    protected boolean isPathfindable(BlockState state, net.minecraft.world.level.pathfinder.PathComputationType type) {
        return false; // мобы не прокладывают путь сквозь трубу
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        Direction.Axis a = state.getValue(ConstructionProperties.AXIS);
        // Swap is true exactly when the rotation turns the old left side into the opposite of the
        // new axis's left. For example, an X pipe turned counter-clockwise has its north side
        // facing west, while left for Z is east; XOR 1 then exchanges quarters 0 with 1 and 2 with
        // 3.
        boolean swap = switch (rotation) {
            case CLOCKWISE_90 -> a == Direction.Axis.Z;
            case COUNTERCLOCKWISE_90 -> a == Direction.Axis.X;
            case CLOCKWISE_180 -> true;
            default -> false;
        };
        BlockState rotated = ConstructionProperties.rotateAxis(state, rotation);
        // при смене стороны меняем левую и правую четверти, ряд сохраняется
        return swap
                ? rotated.setValue(ConstructionProperties.QUARTER,
                        state.getValue(ConstructionProperties.QUARTER) ^ 1)
                : rotated;
    }
}
