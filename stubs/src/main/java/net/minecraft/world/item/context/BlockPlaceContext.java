// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.context.BlockPlaceContext): where and how a player places a block.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BlockPlaceContext {
    private final Level level;
    private final Player player;
    private final BlockPos pos;
    private final Direction horizontalDirection;

    public BlockPlaceContext(Level level, Player player, BlockPos pos, Direction horizontalDirection) {
        this.level = level;
        this.player = player;
        this.pos = pos;
        this.horizontalDirection = horizontalDirection;
    }

    public Level getLevel() {
        return level;
    }

    public Player getPlayer() {
        return player;
    }

    public BlockPos getClickedPos() {
        return pos;
    }

    public Direction getHorizontalDirection() {
        return horizontalDirection;
    }
    private Direction clickedFace = Direction.UP;
    private net.minecraft.world.phys.Vec3 clickLocation;
    private net.minecraft.world.item.ItemStack itemInHand = net.minecraft.world.item.ItemStack.EMPTY;
    private boolean replacingClickedOnBlock;

    /** A click on a face of a block: the new block goes into the clicked block when that one is replaceable, else next to it. */
    public BlockPlaceContext(Level level, Player player, net.minecraft.world.InteractionHand hand,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.phys.BlockHitResult hit) {
        this(level, player, level.getBlockState(hit.getBlockPos()).canBeReplaced() ? hit.getBlockPos()
                : hit.getBlockPos().relative(hit.getDirection()),
                player == null ? Direction.NORTH : Direction.fromYRot(player.getYRot()));
        this.clickedFace = hit.getDirection();
        this.clickLocation = hit.getLocation();
        this.itemInHand = stack;
        this.replacingClickedOnBlock = level.getBlockState(hit.getBlockPos()).canBeReplaced();
    }

    public Direction getClickedFace() {
        return clickedFace;
    }

    /** Where the click hit; placed without a click, the middle of the block. */
    public net.minecraft.world.phys.Vec3 getClickLocation() {
        return clickLocation == null ? net.minecraft.world.phys.Vec3.atCenterOf(pos) : clickLocation;
    }

    public net.minecraft.world.item.ItemStack getItemInHand() {
        return itemInHand;
    }

    public boolean replacingClickedOnBlock() {
        return replacingClickedOnBlock;
    }
}
