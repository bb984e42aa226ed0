/*
 * Wall-mounted photo frame whose PHOTO_VARIANT picks both the outline and the caption. Placement
 * only sets the variant through hashedVariant from the clicked position. The outline uses PORTRAIT
 * to choose TALL or WIDE and then indexes by facing. Use builds a caption key from the variant
 * and, when the tilt is BROKEN, nests it inside the broken-frame message before handing it to
 * caption.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A photo frame on the wall. Its variant picks the photo and the outline; using it shows a caption,
 * wrapped in a broken-frame message when the frame is broken.
 */
public final class PhotoFrameBlock extends DekoBlock {
    private static final MapCodec<PhotoFrameBlock> CODEC = simpleCodec(PhotoFrameBlock::new);

    // Photo variants that hang upright and use the tall outline.
    private static final boolean[] PORTRAIT = {false, true, true, false, false, true, false, false, true, false, false, true};

    /**
     * TALL is 11 wide and 12.5 high; WIDE is 12 wide and 11.5 high. Both sit at z 15 to 16.
     */
    private static final VoxelShape[] TALL = DekoShapes.rotations(2.5, 2.5, 15, 13.5, 15, 16);
    private static final VoxelShape[] WIDE = DekoShapes.rotations(2, 3, 15, 14, 14.5, 16);

    public PhotoFrameBlock(final Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(DekoProps.PHOTO_VARIANT, 0)
            .setValue(DekoProps.TILT, DekoProps.Tilt.STRAIGHT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DekoProps.PHOTO_VARIANT, DekoProps.TILT);
    }

    @Override
    protected Mount mount(final BlockState state) {
        return Mount.WALL;
    }

    @Override
    protected VoxelShape outline(final BlockState state) {
        // The variant indexes PORTRAIT directly: variant 1 gives TALL, and variant 0 gives WIDE.
        return (PORTRAIT[(int) state.getValue(DekoProps.PHOTO_VARIANT)] ? TALL : WIDE)[DekoShapes.index(state.getValue(FACING))];
    }

    @Override
    protected BlockState placedState(final BlockState state, final BlockPlaceContext context) {
        return hashedVariant(state, DekoProps.PHOTO_VARIANT, context.getClickedPos());
    }

    @Override
    protected InteractionResult useWithoutItem(
        final BlockState state,
        final Level level,
        final BlockPos pos,
        final Player player,
        final BlockHitResult hit
    ) {
        // Example: variant 3 produces the key message.b7_cities.photo_frame.3.
        var text = Component.translatable("message.b7_cities.photo_frame." + state.getValue(DekoProps.PHOTO_VARIANT));
        if (state.getValue(DekoProps.TILT) == DekoProps.Tilt.BROKEN) {
            // The broken message receives the photo caption as its argument, so the caption stays
            // visible inside it.
            text = Component.translatable("message.b7_cities.photo_frame.broken", text);
        }
        // There is no side check here, so caption is called on both client and server.
        return caption(level, player, text);
    }
}
