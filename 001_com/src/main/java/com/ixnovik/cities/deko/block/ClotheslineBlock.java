/*
 * Defines a free-hanging clothesline whose state holds a facing and a laundry item. The outline
 * comes from a per-laundry table of four precomputed rotations, indexed by DekoShapes.index of the
 * facing. Placement turns the line to run out from the clicked face and picks the laundry from a
 * position hash, so the same spot always gets the same item. The OPENING mount gives no support
 * direction, so the base class never breaks it when a neighbour changes.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** A laundry line spanning the block, with a piece of washing on it. */
public final class ClotheslineBlock extends DekoBlock {

    private static final MapCodec<ClotheslineBlock> CODEC = simpleCodec(ClotheslineBlock::new);

    /** Per-laundry shapes: the line plus the hanging item. */
    private static final Map<DekoProps.Laundry, VoxelShape[]> SHAPES = new EnumMap<>(DekoProps.Laundry.class);

    /** The line itself. */
    private static final double[] LINE = {
            0, 14, 7.25, 16, 16, 8.75
    };

    static {
        // ROPE is the bare line. Each other item adds one box after the line's six numbers, so
        // rotations reads it as a second box.
        SHAPES.put(DekoProps.Laundry.ROPE, DekoShapes.rotations(LINE));
        SHAPES.put(DekoProps.Laundry.SHIRT, DekoShapes.rotations(concat(LINE, 1.5, 5.5, 7.5, 14.5, 14.0, 8.5)));
        SHAPES.put(DekoProps.Laundry.TROUSERS, DekoShapes.rotations(concat(LINE, 4.5, 1.0, 7.5, 11.5, 14.0, 8.5)));
        SHAPES.put(DekoProps.Laundry.TOWEL, DekoShapes.rotations(concat(LINE, 3.0, 7.5, 7.25, 13.0, 14.0, 8.75)));
        SHAPES.put(DekoProps.Laundry.SHEET, DekoShapes.rotations(concat(LINE, 0.5, 0.5, 7.25, 15.5, 14.0, 8.75)));
        SHAPES.put(DekoProps.Laundry.SOCKS, DekoShapes.rotations(concat(LINE, 1.5, 8.5, 7.5, 14.0, 14.0, 8.5)));
    }

    /**
     * Copies base first, so the line stays box one and the item becomes box two.
     */
    private static double[] concat(double[] base, double... extra) {
        double[] all = new double[base.length + extra.length];
        System.arraycopy(base, 0, all, 0, base.length);
        System.arraycopy(extra, 0, all, base.length, extra.length);
        return all;
    }

    public ClotheslineBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(DekoProps.LAUNDRY, DekoProps.Laundry.SHIRT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DekoProps.LAUNDRY);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.OPENING;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        // Every Laundry value needs an entry in SHAPES, or get returns null. For example, SOCKS
        // facing WEST reads SHAPES[SOCKS][3].
        return SHAPES.get(state.getValue(DekoProps.LAUNDRY))[DekoShapes.index(state.getValue(FACING))];
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // A horizontal clicked face is turned clockwise, which lays the line along that face's
        // normal. Clicking the EAST face gives SOUTH, and rotation 2 puts the line at x 0..16, z
        // 7.25..8.75. Top and bottom faces fall back to the opposite of the player's heading.
        Direction facing = face.getAxis().isHorizontal()
                ? face.getClockWise()
                : context.getHorizontalDirection().getOpposite();
        // Position hash picks the laundry item deterministically.
        long entropy = context.getClickedPos().asLong() * 0x9E3779B97F4A7C15L;
        // Folds the product's high bits into the low bits that the modulo reads.
        entropy ^= entropy >>> 29;
        DekoProps.Laundry[] all = DekoProps.Laundry.values();
        BlockState state = defaultBlockState().setValue(FACING, facing);
        // floorMod keeps the index in range for negative hashes: with six values, -7 gives 5,
        // where % would give -1.
        return state.setValue(DekoProps.LAUNDRY,
                all[Math.floorMod(entropy, all.length)]);
    }

}
