package com.ixnovik.cities.signs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Grid layout of multi-block signs. Part {@code i} sits at column
 * {@code i % columns} (counter-clockwise of the facing) and row
 * {@code i / columns} above the anchor.
 */
public final class SignLayout {
    private SignLayout() {}

    /** Block update flags for placing signs during world generation. */
    public static final int WORLDGEN_FLAGS = 18;

    /** The occupied grid cell for a part index at a given facing. */
    public static BlockPos partPos(BlockPos anchor, Direction facing, int part, int columns) {
        // Example: facing north, counter-clockwise is west. With 3 columns, part 4 is 1 block west
        // and 1 block up.
        return anchor
                .relative(facing.getCounterClockWise(), part % columns)
                .above(part / columns);
    }

    /** The cell directly in front of the anchor, in the facing direction. */
    public static BlockPos wallOrigin(BlockPos anchor, Direction facing) {
        return anchor.relative(facing);
    }

    /** State for one part of a sign: same everything, different {@link SignBlock#part}. */
    public static BlockState partState(BlockState anchorState, int part) {
        IntegerProperty prop = ((SignBlock) anchorState.getBlock()).partProperty();
        // Without a part property every cell gets the anchor state unchanged.
        return prop == null ? anchorState : anchorState.setValue(prop, part);
    }

    /** Stamps a full multi-block sign at an anchor, all parts in one pass. */
    public static void placeAll(LevelAccessor level, BlockPos anchor, BlockState anchorState, int flags) {
        SignBlock block = (SignBlock) anchorState.getBlock();
        Direction facing = anchorState.getValue(SignBlock.FACING);
        // At least one part, so a sign with no grid still places its anchor.
        int partCount = Math.max(1, block.columns() * block.rows());
        for (int p = 0; p < partCount; p++) {
            // Overwrites whatever occupies each cell, unlike setPlacedBy, which only fills
            // replaceable cells.
            level.setBlock(partPos(anchor, facing, p, block.columns()), partState(anchorState, p), flags);
        }
    }
}
