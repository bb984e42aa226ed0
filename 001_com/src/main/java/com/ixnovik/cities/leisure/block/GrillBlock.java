package com.ixnovik.cities.leisure.block;

import com.ixnovik.cities.leisure.LeisureBlockEntities;
import com.ixnovik.cities.leisure.blockentity.GrillBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A grill that works like a campfire: it lights, cooks campfire recipes and cools down the
 * same way, using its own block entity type.
 */
public class GrillBlock extends CampfireBlock {
    /** The grate on top and the body under it. */
    private static final VoxelShape SHAPE = Shapes.or(
        Block.box(2, 9, 2, 14, 16, 14),
        Block.box(3, 0, 3, 13, 9, 13)
    );

    public GrillBlock(Properties properties) {
        // Spawns particles and deals one point of fire damage, like a normal campfire.
        super(true, 1, properties);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GrillBlockEntity(pos, state);
    }

    /**
     * The campfire tickers, wired to the grill's own block entity type: cooking while lit on
     * the server, cooling down while unlit, and particles while lit on the client.
     */
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Every ticker is bound to the grill's type, so createTickerHelper gives null for any
        // other type.
        BlockEntityType<GrillBlockEntity> grill = LeisureBlockEntities.GRILL.get();

        if (level instanceof ServerLevel server) {
            if (state.getValue(LIT)) {
                return createTickerHelper(type, grill, (world, worldPosition, blockState, blockEntity) ->
                    CampfireBlockEntity.cookTick(server, worldPosition, blockState, (GrillBlockEntity) blockEntity));
            }

            // While unlit on the server, cooking progress cools down as it does on a campfire.
            return createTickerHelper(type, grill, (world, worldPosition, blockState, blockEntity) ->
                CampfireBlockEntity.cooldownTick(world, worldPosition, blockState, (CampfireBlockEntity) blockEntity));
        } else {
            // The client ticks only to show particles while lit; unlit grills get no client
            // ticker.
            return state.getValue(LIT) ? createTickerHelper(type, grill, CampfireBlockEntity::particleTick) : null;
        }
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // One shape for every state, regardless of facing or LIT.
        return SHAPE;
    }

    /**
     * Sneaking players pass; otherwise the grill behaves like a campfire.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack item, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // A sneaking click skips the block, so the campfire's item handling never sees it.
        if (player.isShiftKeyDown()) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }

        return super.useItemOn(item, state, level, pos, player, hand, hit);
    }
}
