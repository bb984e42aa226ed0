// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ServerPlayerGameMode): a server player's game mode.
package net.minecraft.server.level;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private net.minecraft.world.level.GameType gameType = net.minecraft.world.level.GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public net.minecraft.world.level.GameType getGameModeForPlayer() {
        return gameType;
    }

    /**
     * A click with the item in hand on a block face, as the client's use packet reaches the server: NeoForge's
     * RightClickBlock first, then the block's use with the item (and without it when the block passes), unless the
     * player sneaks with something in hand; last the item's own use on the block.
     */
    public net.minecraft.world.InteractionResult useItemOn(ServerPlayer player, net.minecraft.world.level.Level level,
            net.minecraft.world.item.ItemStack stack, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        if (gameType == net.minecraft.world.level.GameType.SPECTATOR) return net.minecraft.world.InteractionResult.PASS;
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit));
        if (event.isCanceled()) return event.getCancellationResult();
        boolean bypass = player.isSecondaryUseActive() && !(player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty());
        if (event.getUseBlock().isTrue() || event.getUseBlock().isDefault() && !bypass) {
            net.minecraft.world.level.block.state.BlockState state = level.getBlockState(hit.getBlockPos());
            net.minecraft.world.ItemInteractionResult withItem = state.useItemOn(stack, level, player, hand, hit);
            if (withItem.consumesAction()) return withItem.result();
            if (withItem == net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == net.minecraft.world.InteractionHand.MAIN_HAND) {
                net.minecraft.world.InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (event.getUseItem().isFalse() || stack.isEmpty()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        return stack.useOn(new net.minecraft.world.item.context.UseOnContext(player, hand, hit));
    }

    /**
     * The player breaks the block at pos, as the host finishes a mined block: NeoForge's BreakEvent (cancelled keeps the
     * block), the block's playerWillDestroy, its removal, then outside creative its drops through playerDestroy when the
     * player holds the right tool for it.
     */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos) {
        ServerLevel level = player.serverLevel();
        net.minecraft.world.level.block.state.BlockState state = level.getBlockState(pos);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(
                level, pos, state, player)).isCanceled()) {
            return false;
        }
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
        net.minecraft.world.level.block.Block block = state.getBlock();
        net.minecraft.world.level.block.state.BlockState destroyed = block.playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (player.isCreative()) {
            return true;
        }
        net.minecraft.world.item.ItemStack tool = player.getMainHandItem().copy();
        if (removed && player.hasCorrectToolForDrops(destroyed)) {
            block.playerDestroy(level, player, pos, destroyed, blockEntity, tool);
        }
        return true;
    }

    /** Sets the mode and the abilities that go with it: creative builds instantly, adventure and spectator may not build. */
    public void changeGameModeForPlayer(net.minecraft.world.level.GameType gameType) {
        this.gameType = gameType;
        net.minecraft.world.entity.player.Abilities abilities = player.getAbilities();
        abilities.instabuild = gameType == net.minecraft.world.level.GameType.CREATIVE;
        abilities.mayfly = abilities.invulnerable = gameType == net.minecraft.world.level.GameType.CREATIVE
                || gameType == net.minecraft.world.level.GameType.SPECTATOR;
        abilities.mayBuild = !gameType.isBlockPlacingRestricted();
    }
}
