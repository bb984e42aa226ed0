/*
 * Memoizes OutdoorZombieProfileState.supported per entity type and zombie class in
 * ZombieTyp.DRAUSSEN. On a hit the HEAD hook calls PROFIL_AKTIV.einmal and returns the stored
 * answer. On a miss the method computes the answer and the RETURN hook stores it.
 */
package de.calsator.leistung.mixin.server;

import de.calsator.leistung.server.ZombieTyp;
import de.ixvenia.dtczombie.progression.OutdoorZombieProfileState;

import net.minecraft.world.entity.monster.Zombie;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Liest, ob ein Draußen-Profil für die Art gilt, aus der Merkkarte und merkt
 * sich sonst das berechnete Ergebnis.
 */
@Mixin(OutdoorZombieProfileState.class)
public abstract class ZombieDraussenMixin {

    @Inject(method = "supported(Lnet/minecraft/world/entity/monster/Zombie;)Z",
        at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7leistung$gemerkt(final Zombie zombie,
            final CallbackInfoReturnable<Boolean> zurueck) {
        Object wert = ZombieTyp.DRAUSSEN.hole(zombie.getType(),
                zombie.getClass());
        // Null means the pair has no entry yet; any stored value is the Boolean that merke
        // receives below.
        if (wert != null) {
            ZombieTyp.PROFIL_AKTIV.einmal();
            zurueck.setReturnValue((Boolean) wert);
        }
    }

    /**
     * This hook is skipped when HEAD cancelled, so each computed answer is stored once per miss
     * rather than on every call.
     */
    @Inject(method = "supported(Lnet/minecraft/world/entity/monster/Zombie;)Z",
        at = @At("RETURN"), require = 0)
    private static void b7leistung$merken(final Zombie zombie,
            final CallbackInfoReturnable<Boolean> zurueck) {
        ZombieTyp.DRAUSSEN.merke(zombie.getType(), zombie.getClass(),
                zurueck.getReturnValue());
    }
}
