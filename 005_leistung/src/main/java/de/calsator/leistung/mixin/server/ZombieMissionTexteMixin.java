/*
 * Applies the same text lookup to each ResourceLocation.toString() inside
 * MissionFeralProfileService.classified. A stored text from ZombieTyp.text short-circuits the call
 * and triggers TEXT_AKTIV.einmal, while a miss runs toString and hands the result to merkeText.
 */
package de.calsator.leistung.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.server.ZombieTyp;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Ersetzt ResourceLocation.toString() in classified durch den gemerkten Text
 * und merkt sich neu berechnete Texte.
 */
@Mixin(targets = "de.ixvenia.dtczombie.progression.MissionFeralProfileService")
public abstract class ZombieMissionTexteMixin {

    /**
     * The handler is static because classified is static in the target class.
     */
    @WrapOperation(method = "classified", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/resources/ResourceLocation;"
                + "toString()Ljava/lang/String;"))
    private static String b7leistung$text(final ResourceLocation id,
            final Operation<String> original) {
        String gemerkt = ZombieTyp.text(id);
        // A null lookup means no stored text; on a miss, the string is returned exactly as
        // toString produced it.
        if (gemerkt != null) {
            ZombieTyp.TEXT_AKTIV.einmal();
            return gemerkt;
        }
        String wert = original.call(id);
        ZombieTyp.merkeText(id, wert);
        return wert;
    }
}
