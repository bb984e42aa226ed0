/*
 * Hooks the body of the /reload command so the loader hooks can veto it. When
 * beforeServerReloadCommand returns true, the command reports 0. Otherwise the command proceeds
 * unchanged.
 */
package de.quavero.settlements.runtime.mixin.v9;

import com.mojang.brigadier.context.CommandContext;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RuntimeLoadGenerationLoaderHooks;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.commands.ReloadCommand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rejects the server {@code /reload} command when the loader hooks ask for it.
 */
@Mixin(ReloadCommand.class)
abstract class V10ReloadCommandMixin {
    /**
     * The target is the synthetic lambda that holds the command's executes body. require = 1 turns
     * a lambda name that does not match into an application error instead of a silently skipped
     * hook.
     */
    @Inject(
        method = "lambda$register$3(Lcom/mojang/brigadier/context/CommandContext;)I",
        at = @At("HEAD"),
        cancellable = true,
        require = 1
    )
    private static void dtcSettlements$rejectFrozenV10ReloadCommand(
        CommandContext<CommandSourceStack> context,
        CallbackInfoReturnable<Integer> returnable
    ) {
        if (V9RuntimeLoadGenerationLoaderHooks.beforeServerReloadCommand(context)) {
            // Returning 0 skips the vanilla reload.
            returnable.setReturnValue(0);
        }
    }

}
