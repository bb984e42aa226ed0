/*
 * Re-applies the connections inside the reset POI's world bounds once
 * MissionPropertyResetService.execute returns. The handler reads the returned result and the
 * prepared reset, and passes the six box coordinates to B7Verbindungen.afterBox only when the
 * reset succeeded and the POI has bounds. Any throwable is swallowed, so the hook never alters the
 * reset's return value.
 */
package com.ixnovik.cities.b7.verbindungenmixin;

import com.ixnovik.cities.b7.verbindungen.B7Verbindungen;

import de.quavero.settlements.runtime.mission.MissionPropertyResetService;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Nach einem erfolgreichen Mission-Reset werden die Verbindungen in der
 * Weltbox des POI neu gesetzt.
 */
@Mixin(
        value = MissionPropertyResetService.class,
        remap = false)
abstract class B7VerbindungenResetMixin {

    /**
     * require = 0 lets the mixin load even if no execute method matches; RETURN runs after the
     * result is set.
     */
    @Inject(method = "execute", at = @At("RETURN"), require = 0, remap = false)
    private void b7verbindungen$afterReset(
            final ServerLevel level,
            final MissionPropertyResetService.PreparedReset prepared,
            final CallbackInfoReturnable<MissionPropertyResetService.ResetResult> cir) {
        try {
            var result = cir.getReturnValue();
            // Failed or null results and resets without a POI stop here.
            if (result == null || !result.success()
                    || prepared == null || prepared.poi() == null) return;
            var box = prepared.poi().worldBounds();
            if (box != null) {
                B7Verbindungen.afterBox(level,
                        box.minX(), box.minY(), box.minZ(),
                        box.maxX(), box.maxY(), box.maxZ());
            }
        } catch (final Throwable ignored) {
            // Fehler bleiben still; das Reset-Ergebnis wird nicht beruehrt.
        }
    }
}
