package de.calsator.leistung.mixin;

import de.calsator.leistung.client.LeistungSeite;

import net.caffeinemc.mods.sodium.client.gui.options.OptionPage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ergaenzt die Grafik-Optionsseite von DtC ueber {@link LeistungSeite#dazu}.
 *
 * <p>{@code require=0}: fehlt die Zielmethode, schweigt das Mixin, statt den Start zu sprengen.
 */
@Pseudo
@Mixin(targets = "de.ixvenia.dtccore.client.compat.GraphicsOptionsPage", remap = false)
public abstract class LeistungSeiteMixin {

    /**
     * At RETURN the page is already built; whatever dazu returns replaces it. remap = false
     * because the target is not a Minecraft class.
     */
    @Inject(method = "create", at = @At("RETURN"), cancellable = true, require = 0, remap = false)
    private static void b7leistung$profil(CallbackInfoReturnable<OptionPage> ci) {
        ci.setReturnValue(LeistungSeite.dazu(ci.getReturnValue()));
    }
}
