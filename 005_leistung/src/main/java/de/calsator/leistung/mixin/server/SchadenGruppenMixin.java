/*
 * After DamageAssemblies finishes its static initializer, hands the private RESOLVERS map and the
 * DamageAssemblies class to TuerSchaden.resolver.
 */
package de.calsator.leistung.mixin.server;

import de.calsator.leistung.server.TuerSchaden;
import de.ixvenia.dtccore.api.DamageAssemblyResolver;
import de.ixvenia.dtccore.blockhp.DamageAssemblies;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Übergibt nach der statischen Initialisierung die Auflöser-Tabelle an
 * TuerSchaden.
 */
@Mixin(DamageAssemblies.class)
public abstract class SchadenGruppenMixin {

    @Shadow
    @Final
    private static Map<ResourceLocation, DamageAssemblyResolver> RESOLVERS;

    /**
     * TAIL of <clinit> runs after the static field assignments, so RESOLVERS already holds its map
     * when read here. An injection at HEAD would see the field still unassigned.
     */
    @Inject(method = "<clinit>", at = @At("TAIL"), require = 0)
    private static void b7leistung$spiegel(final CallbackInfo info) {
        TuerSchaden.resolver(RESOLVERS, DamageAssemblies.class);
    }
}
