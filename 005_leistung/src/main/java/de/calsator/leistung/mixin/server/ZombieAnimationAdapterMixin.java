/*
 * Memoizes ZombieAnimationService.adapterFor per pair of entity type and runtime class in
 * ZombieTyp.ADAPTER. The HEAD hook looks the pair up. On a hit it calls ADAPTER_AKTIV.einmal and
 * cancels the method with the stored value passed through ArtKlasse.wert. On a miss the method
 * body runs, and the RETURN hook stores whatever it produced.
 */
package de.calsator.leistung.mixin.server;

import de.calsator.leistung.server.ArtKlasse;
import de.calsator.leistung.server.ZombieTyp;
import de.ixvenia.dtczombie.animation.server.ZombieAnimationService;

import net.minecraft.world.entity.monster.Zombie;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Beantwortet adapterFor aus der Merkkarte je Art und Klasse; ohne Treffer
 * läuft der Aufruf normal und das Ergebnis wird gemerkt.
 */
@Mixin(ZombieAnimationService.class)
public abstract class ZombieAnimationAdapterMixin {

    @Inject(method = "adapterFor(Lnet/minecraft/world/entity/monster/Zombie;)"
        + "Lde/ixvenia/dtczombie/animation/server/"
        + "ZombieAnimationService$HumanoidAdapter;",
        at = @At("HEAD"), cancellable = true, require = 0)
    private static void b7leistung$gemerkt(final Zombie zombie,
            final CallbackInfoReturnable<Object> zurueck) {
        // A null from hole means no entry, so a null adapter can never be served from the map.
        Object wert = ZombieTyp.ADAPTER.hole(zombie.getType(), zombie.getClass());
        if (wert != null) {
            ZombieTyp.ADAPTER_AKTIV.einmal();
            zurueck.setReturnValue(ArtKlasse.wert(wert));
        }
    }

    /**
     * This hook does not run after a HEAD cancel, because that cancel returns before the method's
     * own return instructions. Results are therefore only stored on a miss.
     */
    @Inject(method = "adapterFor(Lnet/minecraft/world/entity/monster/Zombie;)"
        + "Lde/ixvenia/dtczombie/animation/server/"
        + "ZombieAnimationService$HumanoidAdapter;",
        at = @At("RETURN"), require = 0)
    private static void b7leistung$merken(final Zombie zombie,
            final CallbackInfoReturnable<Object> zurueck) {
        ZombieTyp.ADAPTER.merke(zombie.getType(), zombie.getClass(),
                zurueck.getReturnValue());
    }
}
