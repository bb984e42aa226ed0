/*
 * Brackets each drawGlyph call of the survival HUD. Glyphen.anfang runs at entry, every
 * GuiGraphics.fill inside is handed to Glyphen.punkt together with its original call, and
 * Glyphen.schliesse runs at each return. As a result, the fills of one glyph reach Glyphen between
 * one start call and one close call.
 */
package de.calsator.leistung.mixin.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.leistung.render.Glyphen;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Leitet die Fill-Aufrufe einer Glyphe des Überlebens-HUDs über Glyphen und
 * rahmt jede Glyphe mit Anfang und Abschluss ein.
 */
@Mixin(targets = "com.ixnovik.survival.client.DtcSurvivalHud")
public abstract class DtcSurvivalHudMixin {

    /**
     * These handlers are static because the targeted drawGlyph is static, and Mixin requires
     * matching static-ness.
     */
    @Inject(method = "drawGlyph", at = @At("HEAD"), require = 0)
    private static void b7leistung$anfang(final CallbackInfo info) {
        Glyphen.anfang();
    }

    @WrapOperation(method = "drawGlyph", require = 0, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V"))
    private static void b7leistung$punkt(final GuiGraphics grafik, final int x1,
            final int y1, final int x2, final int y2, final int farbe,
            final Operation<Void> original) {
        Glyphen.punkt(grafik, x1, y1, x2, y2, farbe, original);
    }

    /**
     * RETURN injects before each return instruction, so schliesse runs on every normal exit. If
     * drawGlyph throws an exception, schliesse is skipped.
     */
    @Inject(method = "drawGlyph", at = @At("RETURN"), require = 0)
    private static void b7leistung$ende(final CallbackInfo info) {
        Glyphen.schliesse();
    }
}
