/*
 * Block for a paper note with three attachments: it stays on WALL unless placed on an upward face,
 * where it becomes FLOOR over a block with a full collision shape and TABLE over anything else.
 * Placement on top also faces the note toward the player, and on every face NOTE_VARIANT is set
 * through hashedVariant from the clicked position. The outline comes from the attachment and the
 * facing. Use plays a page-turn sound and passes the variant to clientOpener only on the client,
 * while both sides return SUCCESS.
 */
package com.ixnovik.cities.deko.block;

import com.ixnovik.cities.deko.DekoProps;
import com.mojang.serialization.MapCodec;

import java.util.function.IntConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
 * A paper note that hangs on a wall or lies flat on a floor or table. Using it on the client plays
 * a page sound and hands its variant to {@link #clientOpener}.
 */
public final class PaperNoteBlock extends DekoBlock {
    private static final MapCodec<PaperNoteBlock> CODEC = simpleCodec(PaperNoteBlock::new);

    /**
     * WALL is a one-pixel-deep box at z 15 to 16; FLAT is a one-pixel-tall sheet on the block
     * floor, shared by FLOOR and TABLE.
     */
    private static final VoxelShape[] WALL = DekoShapes.rotations(2.5, 2.0, 15, 13.5, 15, 16);
    private static final VoxelShape[] FLAT = DekoShapes.rotations(2, 0, 2, 14, 1, 14);

    /** Client hook that shows the note with the given variant. */
    public static volatile IntConsumer clientOpener = variant -> {
    };

    public PaperNoteBlock(final Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(DekoProps.ATTACH, DekoProps.Attach.WALL)
            .setValue(DekoProps.NOTE_VARIANT, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DekoProps.ATTACH, DekoProps.NOTE_VARIANT);
    }

    @Override
    protected Mount mount(final BlockState state) {
        return state.getValue(DekoProps.ATTACH) == DekoProps.Attach.WALL ? Mount.WALL : Mount.FLOOR;
    }

    @Override
    protected VoxelShape outline(final BlockState state) {
        // TABLE is not WALL, so it uses the FLAT shapes just like FLOOR.
        return (state.getValue(DekoProps.ATTACH) == DekoProps.Attach.WALL ? WALL : FLAT)[DekoShapes.index(state.getValue(FACING))];
    }

    @Override
    protected BlockState placedState(final BlockState state, final BlockPlaceContext context) {
        var placed = state;
        if (context.getClickedFace() == Direction.UP) {
            final var below = context.getClickedPos().below();
            // A full-collision block below gives FLOOR; a block with a partial shape, such as a
            // bottom slab, gives TABLE.
            final var rim = context.getLevel().getBlockState(below).isCollisionShapeFullBlock(context.getLevel(), below);
            placed = placed
                .setValue(DekoProps.ATTACH, rim ? DekoProps.Attach.FLOOR : DekoProps.Attach.TABLE)
                .setValue(FACING, context.getHorizontalDirection().getOpposite());
        }
        // The variant depends only on the position, so the same spot always gets the same note, on
        // any face.
        return hashedVariant(placed, DekoProps.NOTE_VARIANT, context.getClickedPos());
    }

    @Override
    protected InteractionResult useWithoutItem(
        final BlockState state,
        final Level level,
        final BlockPos pos,
        final Player player,
        final BlockHitResult hit
    ) {
        // The server plays nothing and shows nothing, but still reports SUCCESS.
        if (level.isClientSide()) {
            level.playSound(player, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.8F, 1.1F);
            clientOpener.accept(state.getValue(DekoProps.NOTE_VARIANT));
        }
        return InteractionResult.SUCCESS;
    }
}
