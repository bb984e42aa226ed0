/*
 * Defines a wall-mounted doorbell plate with eight variants that differ only in plate height. The
 * variant is drawn from a position hash at placement. When the plate is used, the variant number
 * picks the translated action-bar caption. As a WALL mount, the plate breaks when the block behind
 * its facing becomes air or replaceable.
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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A doorbell plate on a wall; using it shows the caption for its variant.
 */
public final class DoorbellPlateBlock extends DekoBlock {

    private static final MapCodec<DoorbellPlateBlock> CODEC = simpleCodec(DoorbellPlateBlock::new);

    /** Plate height in 16ths, per variant. */
    private static final double[] HEIGHT = {4.5, 6, 7.5, 9, 9, 15, 12, 9};
    private static final VoxelShape[][] SHAPES = new VoxelShape[8][];
    static {
        for (int i = 0; i < 8; i++) {
            // Each plate is centred on y = 8 and sits against the back edge at z 15.25..16. Height
            // 4.5 spans y 5.75..10.25, and height 15 spans 0.5..15.5.
            SHAPES[i] = DekoShapes.rotations(5.5, 8 - HEIGHT[i] / 2, 15.25, 10.5, 8 + HEIGHT[i] / 2, 16);
        }
    }

    public DoorbellPlateBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(DekoProps.DOORBELL_VARIANT, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DekoProps.DOORBELL_VARIANT);
    }

    @Override
    protected Mount mount(BlockState state) {
        return Mount.WALL;
    }

    @Override
    protected VoxelShape outline(BlockState state) {
        // The variant value indexes SHAPES directly, so it has to lie in 0..7.
        return SHAPES[state.getValue(DekoProps.DOORBELL_VARIANT)][DekoShapes.index(state.getValue(FACING))];
    }

    @Override
    protected BlockState placedState(BlockState state, BlockPlaceContext context) {
        // hashedVariant takes the property's smallest value plus floorMod(hash, count), so the
        // plate repeats for the same position.
        return hashedVariant(state, DekoProps.DOORBELL_VARIANT, context.getClickedPos());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hitResult) {
        // caption sends the text only on the server side but returns SUCCESS on both sides, so the
        // click is consumed either way.
        return caption(level, player, Component.translatable(
                "message.b7_cities.doorbell_plate." + state.getValue(DekoProps.DOORBELL_VARIANT)));
    }
}
