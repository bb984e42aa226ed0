/*
 * Wraps the whole Gui.render pass so that PaketZiel.anfang runs before all HUD drawing and
 * PaketZiel.ende runs after it.
 */
package de.calsator.leistung.mixin.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.leistung.render.PaketZiel;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Umschließt einen ganzen Huddurchgang mit Anfang und Ende von PaketZiel.
 */
@Mixin(Gui.class)
public abstract class GuiRahmenMixin {

    /**
     * WrapMethod takes over the full body; original.call runs the unmodified render with the same
     * arguments.
     */
    @WrapMethod(method = "render(Lnet/minecraft/client/gui/GuiGraphics;"
        + "Lnet/minecraft/client/DeltaTracker;)V", require = 0)
    private void b7leistung$rahmen(final GuiGraphics grafik,
            final DeltaTracker sicht,
            final Operation<Void> original) {
        PaketZiel.anfang();
        // The finally block makes ende run even if rendering throws, so each anfang stays paired
        // with an ende.
        try {
            original.call(grafik, sicht);
        } finally {
            PaketZiel.ende();
        }
    }
}
