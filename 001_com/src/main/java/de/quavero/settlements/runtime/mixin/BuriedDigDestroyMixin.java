package de.quavero.settlements.runtime.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.quavero.settlements.runtime.mission.BuriedDigScope;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Runs a player's block break inside BuriedDigScope, which credits a buried-mission dig. */
@Mixin(ServerPlayerGameMode.class)
abstract class BuriedDigDestroyMixin {
    @Shadow @Final
    protected ServerPlayer player;

    /** original.call runs the unchanged break; its replacement and harvest reach the scope inside it. */
    @WrapMethod(method = "destroyBlock")
    private boolean dtc$buriedDig(BlockPos pos, Operation<Boolean> original) {
        return BuriedDigScope.destroy(player, player.serverLevel(), pos, () -> original.call(pos));
    }
}
