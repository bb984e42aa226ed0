/*
 * Hooks the start of Block.playerDestroy and hands the level, player, position and broken state to
 * BuriedDigScope.harvested before any of the method's own harvest steps run. The block entity and
 * tool are received but not passed on.
 */
package de.quavero.settlements.runtime.mixin;

import de.quavero.settlements.runtime.mission.BuriedDigScope;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports a player's harvest of a broken block to BuriedDigScope. */
@Mixin(Block.class)
abstract class BuriedDigHarvestMixin {
    /**
     * At HEAD without cancellable, so the scope is told first and playerDestroy always runs
     * unchanged afterwards.
     */
    @Inject(method = "playerDestroy", at = @At("HEAD"))
    private void dtc$buriedHarvest(Level level, Player player, BlockPos pos, BlockState state,
            BlockEntity blockEntity, ItemStack tool, CallbackInfo callback) {
        BuriedDigScope.harvested(level, player, pos, state);
    }
}
