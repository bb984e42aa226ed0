/*
 * One toString wrapper is applied to the read method of all three profile-state classes listed in
 * the @Mixin array, and each target receives its own copy of the handler. Inside read, every
 * ResourceLocation.toString() is first answered from ZombieTyp.text, calling TEXT_AKTIV.einmal on
 * a hit. On a miss the real text is computed and passed to merkeText.
 */
package de.calsator.leistung.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.server.ZombieTyp;
import de.ixvenia.dtczombie.progression.BloodmoonZombieProfileState;
import de.ixvenia.dtczombie.progression.OutdoorZombieProfileState;
import de.ixvenia.dtczombie.progression.PopulationZombieProfileState;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Ersetzt ResourceLocation.toString() in read der drei Profilzustände durch
 * den gemerkten Text und merkt sich neu berechnete Texte.
 */
@Mixin({ OutdoorZombieProfileState.class,
    PopulationZombieProfileState.class,
    BloodmoonZombieProfileState.class })
public abstract class ZombieProfilTexteMixin {

    // Because the handler is static, read must be static in each target. With require = 0, a
    // target whose read has no such call is left unmodified.
    @WrapOperation(method = "read", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/resources/ResourceLocation;"
                + "toString()Ljava/lang/String;"))
    private static String b7leistung$text(final ResourceLocation id,
            final Operation<String> original) {
        String gemerkt = ZombieTyp.text(id);
        if (gemerkt != null) {
            ZombieTyp.TEXT_AKTIV.einmal();
            return gemerkt;
        }
        String wert = original.call(id);
        ZombieTyp.merkeText(id, wert);
        return wert;
    }
}
