/*
 * A two-block sofa barricade: the player places the lower half, and the upper half is then written
 * above it. getStateForPlacement refuses the top of the build range or a space above that cannot
 * be replaced. It faces the sofa toward the placer and picks a colour by hashing the position.
 * setPlacedBy then copies that state into the upper half on the server. updateShape turns either
 * half into air when its partner is missing or mismatched, so breaking one half removes the other.
 * Outline, mount and the solid flag are supplied through DekoBlock's hooks.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Two-block sofa barricade with solid collision.
 * Its colour is picked from the placement position.
 */
public final class BarricadeSofaBlock extends DekoBlock {

    private static final MapCodec<BarricadeSofaBlock> CODEC = simpleCodec(BarricadeSofaBlock::new);

    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /**
     * One outline per horizontal facing, looked up by DekoShapes.index in outline. LOWER and UPPER
     * share their first and last six-number groups and differ only in the middle one (0 and 5 here
     * against 11 and 16 in UPPER, as its second and fifth numbers).
     */
    private static final VoxelShape[] LOWER = DekoShapes.rotations(
            0, 0, 0,
            10.25, 16, 16,

            10.25, 0, 0,
            13, 5, 12,

            10.25, 0, 8.4,
            16, 16, 16
    );

    private static final VoxelShape[] UPPER = DekoShapes.rotations(
            0, 0, 0,
            10.25, 16, 16,

            10.25, 11, 0,
            13, 16, 12,

            10.25, 0, 8.4,
            16, 16, 16
    );

    public BarricadeSofaBlock(BlockBehaviour.Properties p) {
        super(p);

        // HALF stays LOWER and placement never changes it, so a player always places the lower
        // half; placement does override FACING and SOFA_COLOR.
        registerDefaultState(stateDefinition
                .any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER)
                .setValue(DekoProps.SOFA_COLOR, DekoProps.SofaColor.BROWN));
    }

    /**
     * This switch expression lists every SofaColor constant and has no default, so adding a colour
     * stops it compiling until a case is added.
     */
    public static MapColor mapColor(BlockState s) {
        return switch (s.getValue(DekoProps.SOFA_COLOR)) {
            case BROWN -> MapColor.COLOR_BROWN;
            case GREEN -> MapColor.COLOR_GREEN;
            case GREY -> MapColor.COLOR_GRAY;
            case RED -> MapColor.COLOR_RED;
        };
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // All three properties must be registered here, or the setValue calls in the constructor
        // and placement would throw IllegalArgumentException.
        b.add(FACING, HALF, DekoProps.SOFA_COLOR);
    }

    private static boolean lower(BlockState s) {
        return s.getValue(HALF) == DoubleBlockHalf.LOWER;
    }

    @Override
    protected Mount mount(BlockState s) {
        return lower(s) ? Mount.FLOOR : Mount.OPENING;
    }

    @Override
    protected boolean solid() {
        return true;
    }

    @Override
    protected VoxelShape outline(BlockState s) {
        return (lower(s) ? LOWER : UPPER)[DekoShapes.index(s.getValue(FACING))];
    }

    @Override
    protected boolean isPathfindable(BlockState s, PathComputationType t) {
        // False for every path computation type, so mobs do not plan routes through either half.
        return false;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockPos pos = ctx.getClickedPos();
        Level level = ctx.getLevel();

        // The upper half goes one block higher, so the last valid y is refused; with a build limit
        // of 320, y 319 would put the upper half at 320. Returning null cancels the placement.
        if (pos.getY() >= level.getMaxBuildHeight() - 1) return null;
        // The space above must be replaceable in this placement context, or there would be no room
        // for the upper half.
        if (!level.getBlockState(pos.above()).canBeReplaced(ctx)) return null;

        // Mix the position into a hash so the colour is stable per position.
        long h = pos.asLong();
        // Multiplying by a large odd constant and folding the high bits down with an xor-shift
        // spreads neighbouring positions, whose packed longs differ in only a few bits, over
        // different colours.
        h *= -7046029254386353131L;
        h ^= h >>> 29;

        DekoProps.SofaColor[] colors = DekoProps.SofaColor.values();
        // floorMod keeps the index between 0 and 3 even for a negative hash: h = -5 gives 3, where
        // -5 % 4 would give -1.
        DekoProps.SofaColor color = colors[(int) Math.floorMod(h, (long) colors.length)];

        // The opposite of the placer's horizontal direction, so the sofa faces the player.
        return defaultBlockState()
                .setValue(FACING, ctx.getHorizontalDirection().getOpposite())
                .setValue(DekoProps.SOFA_COLOR, color);
    }

    @Override
    public void setPlacedBy(
            Level level,
            BlockPos pos,
            BlockState state,
            @Nullable LivingEntity placer,
            ItemStack stack
    ) {
        super.setPlacedBy(level, pos, state, placer, stack);

        // Only the server writes the upper half, and only for a lower-half state. The upper half
        // is derived from the placed state, so it keeps the same facing and colour, which
        // updateShape's checks require.
        if (!level.isClientSide() && lower(state)) {
            level.setBlock(
                    pos.above(),
                    state.setValue(HALF, DoubleBlockHalf.UPPER),
                    Block.UPDATE_ALL
            );
        }
    }

    @Override
    protected BlockState updateShape(
            BlockState s,
            Direction dir,
            BlockState other,
            LevelAccessor level,
            BlockPos pos,
            BlockPos neighbor
    ) {
        // The lower half watches the block above it; the upper half watches the block below it.
        Direction partner = lower(s) ? Direction.UP : Direction.DOWN;

        // other.is(this) is tested first, so getValue is never read from a foreign block that has
        // no HALF or FACING property. The half then becomes air if its partner has the same half
        // or a different facing.
        if (dir == partner
                && (
                !other.is(this)
                        || other.getValue(HALF) == s.getValue(HALF)
                        || other.getValue(FACING) != s.getValue(FACING)
        )
        ) {
            return Blocks.AIR.defaultBlockState();
        }

        // Changes from every other direction leave the state as it is.
        return s;
    }
}
