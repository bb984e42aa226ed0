/*
 * Adds the alias journal port to NeoForge mapped registries and forwards alias changes to
 * V9RegistryAliasJournalHooks. Each completed addAlias reports the alias and its target, and each
 * completed clear reports that the aliases were dropped. The port method returns the hooks'
 * snapshot for this registry, so callers can get it by casting a registry to
 * V9RegistryAliasJournalPort.
 */
package de.quavero.settlements.runtime.mixin.v9;

import de.quavero.settlements.runtime.worldgen.v9.facts.V9RegistryAliasJournalHooks;
import de.quavero.settlements.runtime.worldgen.v9.facts.V9RegistryAliasJournalPort;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.BaseMappedRegistry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BaseMappedRegistry.class, remap = false)
public abstract class V9BaseMappedRegistryAliasJournalMixin implements V9RegistryAliasJournalPort {
    @Inject(method = "addAlias", at = @At("RETURN"), remap = false)
    private void dtcSettlements$recordV9Alias(
        final ResourceLocation alias,
        final ResourceLocation target,
        final CallbackInfo callback
    ) {
        // The cast through Object is needed because the mixin class is not a subtype of
        // BaseMappedRegistry at compile time.
        V9RegistryAliasJournalHooks.afterAliasAdded((BaseMappedRegistry<?>) (Object) this, alias, target);
    }

    @Inject(method = "clear", at = @At("RETURN"), remap = false)
    private void dtcSettlements$clearV9Aliases(final boolean unfreeze, final CallbackInfo callback) {
        V9RegistryAliasJournalHooks.afterAliasesCleared((BaseMappedRegistry<?>) (Object) this);
    }

    @Override
    public final V9RegistryAliasJournalHooks.Snapshot dtcSettlements$v9AliasJournalSnapshot() {
        return V9RegistryAliasJournalHooks.snapshotFromRegistry((BaseMappedRegistry<?>) (Object) this);
    }

}
