/*
 * Base class for multi-cell signs: it keeps the facing, kind and column count, and precomputes one
 * shape per facing and part. getShape looks the shape up by facing and by the part value from the
 * subclass's partProperty. setPlacedBy turns the placed block into part 0 and fills the remaining
 * grid cells at positions from SignLayout.partPos. Subclasses add their part property, plus WEAR
 * or LIT, after calling the super method here, which adds only FACING.
 */
package com.ixnovik.cities.signs;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Shared base for every multi-block sign. Holds the horizontal
 * {@link HorizontalDirectionalBlock#FACING}, the {@link #WEAR} property and
 * the {@link #part} index into the grid laid out by {@link SignLayout}.
 *
 * Shapes are baked once into a per-facing array indexed by part.
 */
public abstract class SignBlock extends HorizontalDirectionalBlock {
    /** Wear level, 0..2. */
    public static final IntegerProperty WEAR = IntegerProperty.create("wear", 0, 2);

    private final SignKind kind;
    private final int columns;
    private final VoxelShape[][] shapes; // [facingIndex][part]

    protected SignBlock(Properties properties, SignKind kind, int columns) {
        super(properties);
        this.kind = kind;
        this.columns = columns;
        // The part count is columns times the kind's rows, with a floor of 1 so a zero product
        // still gets one shape. For example, 3 columns and 2 rows give 6 shapes per facing, 24 in
        // all.
        int parts = Math.max(1, columns * kind.rows);
        this.shapes = new VoxelShape[4][parts];
        for (int f = 0; f < 4; f++) {
            for (int p = 0; p < parts; p++) {
                VoxelShape shape = Shapes.empty();
                // Each part's shape is the union of its north-facing boxes, rotated f quarter
                // turns clockwise. Index f therefore has to match facingIndex: 0 north, 1 east, 2
                // south, 3 west.
                for (double[] b : SignShapes.north(kind, p)) {
                    double[] r = SignGeometry.rotate(b, f);
                    shape = Shapes.or(shape, Block.box(r[0], r[1], r[2], r[3], r[4], r[5]));
                }
                shapes[f][p] = shape;
            }
        }
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    public SignKind kind() { return kind; }

    public final int columns() { return columns; }

    public int rows() { return kind.rows; }

    /** The part index property, or null if the sign has no parts. */
    @Nullable
    public abstract IntegerProperty partProperty();

    /** Grid cell this state represents; 0 when there is no part property. */
    public int part(BlockState state) {
        IntegerProperty prop = partProperty();
        return prop == null ? 0 : state.getValue(prop);
    }

    protected abstract MapCodec<? extends SignBlock> codec();

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /**
     * NORTH and any non-horizontal value fall to 0, which is the unrotated north shape row.
     */
    static int facingIndex(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        VoxelShape[] row = shapes[facingIndex(state.getValue(FACING))];
        int part = part(state);
        // A part outside the baked range falls back to part 0's shape instead of throwing.
        return row[part >= 0 && part < row.length ? part : 0];
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Top/bottom clicks give no horizontal face, so face the player instead.
        Direction clicked = ctx.getClickedFace();
        Direction facing = clicked.getAxis().isHorizontal()
                ? clicked
                : ctx.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        IntegerProperty prop = partProperty();
        // Only the server fills the grid. Signs without a part property are single blocks and need
        // nothing more.
        if (level.isClientSide() || prop == null) return;
        // The placed block is part 0.
        BlockState base = state.setValue(prop, 0);
        // The anchor is rewritten only when the item's state had a nonzero part. Flag 3 notifies
        // neighbours and sends the change to clients.
        if (base != state) level.setBlock(pos, base, 3);
        Direction facing = state.getValue(FACING);
        for (int p = 1; p < columns() * rows(); p++) {
            BlockPos cell = SignLayout.partPos(pos, facing, p, columns());
            // Only fill replaceable cells.
            if (level.getBlockState(cell).canBeReplaced()) {
                // Each filled cell copies the anchor state, including FACING and any WEAR or LIT
                // taken from the item, and changes only the part. With 3 columns, part 4 lands one
                // cell counter-clockwise of the facing and one block up. Occupied cells are
                // skipped and left as they are.
                level.setBlock(cell, base.setValue(prop, p), 3);
            }
        }
    }
}
