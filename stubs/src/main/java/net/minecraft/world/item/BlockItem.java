// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.BlockItem): the item form of a block, placed by a player's use on a block face.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                context.getHitResult()));
    }

    /**
     * Places the block where the click lands: the block's state for placement, set in the level, told who placed it;
     * then NeoForge's EntityPlaceEvent, whose cancellation puts back what the placement changed (the block and its
     * neighbours, as a door's upper half). The item is used up unless the player builds in creative.
     */
    public InteractionResult place(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!level.getBlockState(pos).canBeReplaced(context)) return InteractionResult.FAIL;
        BlockState state = block.getStateForPlacement(context);
        if (state == null || !state.canSurvive(level, pos)) return InteractionResult.FAIL;
        Map<BlockPos, BlockState> before = new HashMap<>();
        before.put(pos, level.getBlockState(pos));
        for (Direction direction : Direction.values()) before.put(pos.relative(direction), level.getBlockState(pos.relative(direction)));
        if (!level.setBlock(pos, state, Block.UPDATE_ALL | Block.UPDATE_IMMEDIATE)) return InteractionResult.FAIL;
        Player player = context.getPlayer();
        ItemStack stack = context.getItemInHand();
        BlockState placed = level.getBlockState(pos);
        placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        BlockState against = level.getBlockState(pos.relative(context.getClickedFace().getOpposite()));
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, placed, against, player)).isCanceled()) {
            before.forEach((where, old) -> {
                if (level.getBlockState(where) != old) level.setBlock(where, old, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            });
            return InteractionResult.FAIL;
        }
        stack.consume(1, player);
        return level.isClientSide ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }
}
