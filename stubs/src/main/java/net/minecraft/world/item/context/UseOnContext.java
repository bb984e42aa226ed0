// Stand-in for Minecraft 1.21.1 (net.minecraft.world.item.context.UseOnContext): a player's use of the held item on a block face.
package net.minecraft.world.item.context;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
    }

    public Level getLevel() {
        return player.level();
    }

    public Player getPlayer() {
        return player;
    }

    public InteractionHand getHand() {
        return hand;
    }

    /**
     * Reads the hand on each call; the game's context keeps the stack given when built.
     */
    public ItemStack getItemInHand() {
        return player.getItemInHand(hand);
    }

    public BlockHitResult getHitResult() {
        return hitResult;
    }
}
