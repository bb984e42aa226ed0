/*
 * Memoizes PopulationZombieProfileState.supported per entity type and zombie class in
 * ZombieTyp.BEVOELKERUNG. The HEAD hook answers from the map and cancels on a hit, calling
 * PROFIL_AKTIV.einmal. On a miss the method runs and the RETURN hook stores its boolean.
 */
package de.calsator.leistung.mixin.server;

import de.calsator.leistung.server.ZombieTyp;
import de.ixvenia.dtczombie.progression.PopulationZombieProfileState;

import net.minecraft.world.entity.monster.Zombie;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Liest, ob ein Bevölkerungs-Profil für die Art gilt, aus der Merkkarte und
 * merkt sich sonst das berechnete Ergebnis.
 */
@Mixin(PopulationZombieProfileState.class)
public abstract class ZombieBevoelkerungMixin {

    @Inject(method = "supported(Lnet/minecraft/world/entity/monster/Zombie;)Z",
        at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7leistung$gemerkt(final Zombie zombie,
            final CallbackInfoReturnable<Boolean> zurueck) {
        Object wert = ZombieTyp.BEVOELKERUNG.hole(zombie.getType(),
                zombie.getClass());
        // Null marks a miss; a stored value is cast back to the Boolean that the RETURN hook below
        // stores for this map.
        if (wert != null) {
            ZombieTyp.PROFIL_AKTIV.einmal();
            zurueck.setReturnValue((Boolean) wert);
        }
    }

    /**
     * This hook only runs when the original body returns, since a HEAD cancel leaves before its
     * return instructions.
     */
    @Inject(method = "supported(Lnet/minecraft/world/entity/monster/Zombie;)Z",
        at = @At("RETURN"), require = 0)
    private static void b7leistung$merken(final Zombie zombie,
            final CallbackInfoReturnable<Boolean> zurueck) {
        ZombieTyp.BEVOELKERUNG.merke(zombie.getType(), zombie.getClass(),
                zurueck.getReturnValue());
    }
}
