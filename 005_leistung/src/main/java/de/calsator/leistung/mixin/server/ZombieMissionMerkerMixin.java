/*
 * Intercepts every ResourceLocation.toString() call inside CachedFeral.current. If ZombieTyp.text
 * finds a stored text, TEXT_AKTIV.einmal is called and that text is returned. Otherwise the real
 * toString runs and its result goes to ZombieTyp.merkeText for later calls.
 */
package de.calsator.leistung.mixin.server;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.server.ZombieTyp;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Ersetzt ResourceLocation.toString() in current durch den gemerkten Text und
 * merkt sich neu berechnete Texte.
 */
@Mixin(targets =
    "de.ixvenia.dtczombie.progression.MissionFeralProfileService$CachedFeral")
public abstract class ZombieMissionMerkerMixin {

    /**
     * This handler is non-static, unlike the other text wrappers, because Mixin requires it to
     * match current, an instance method of the nested CachedFeral class.
     */
    @WrapOperation(method = "current", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/resources/ResourceLocation;"
                + "toString()Ljava/lang/String;"))
    private String b7leistung$text(final ResourceLocation id,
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
