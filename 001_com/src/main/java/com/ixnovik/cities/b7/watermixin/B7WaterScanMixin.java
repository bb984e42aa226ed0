/*
 * Prepends water hits to the list returned by SurvivorSenseService.scan. B7WaterVisuals.scanHits
 * is queried with the same level and position, and each entry becomes a Hit flagged true. These
 * hits are placed before the original ones, and the result is capped at 16. @Pseudo lets the mixin
 * name a target class that may be absent, and any failure yields the original list.
 */
package com.ixnovik.cities.b7.watermixin;

import com.ixnovik.cities.water.B7WaterVisuals;
import com.ixnovik.survival.network.SurvivorSenseResultPayload;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * SurvivorSense: Wasser im Suchradius wird den Treffern des Scans
 * vorangestellt.
 */
@Pseudo
@Mixin(
        targets = "com.ixnovik.survival.sense.SurvivorSenseService",
        remap = false)
abstract class B7WaterScanMixin {

    @ModifyReturnValue(
            method =
                    "scan("
                            + "Lnet/minecraft/server/level/ServerLevel;"
                            + "Lnet/minecraft/world/phys/Vec3;)"
                            + "Ljava/util/List;",
            at = @At("RETURN"),
            require = 0,
            remap = false)
    private static List<SurvivorSenseResultPayload.Hit> b7water$hits(
            final List<SurvivorSenseResultPayload.Hit> original,
            final ServerLevel level,
            final Vec3 pos) {
        try {
            // Each entry must hold three Doubles at 0 to 2, a String at 3 and an Optional<String>
            // at 4; other types throw, and the catch returns the original list.
            final List<Object[]> wasser = B7WaterVisuals.scanHits(level, pos);
            if (wasser.isEmpty()) return original;
            final List<SurvivorSenseResultPayload.Hit> aktiv =
                    new ArrayList<>();
            for (final Object[] hit : wasser) {
                aktiv.add(new SurvivorSenseResultPayload.Hit(
                        ((Double) hit[0]).doubleValue(),
                        ((Double) hit[1]).doubleValue(),
                        ((Double) hit[2]).doubleValue(),
                        (String) hit[3], true, (Optional<String>) hit[4]));
            }
            // Water comes first, so the cap keeps it: 5 water plus 14 original hits makes 19, cut
            // to all 5 water and 11 original.
            aktiv.addAll(original);
            // Die Trefferliste bleibt auf 16 Eintraege begrenzt.
            return aktiv.size() > 16 ? List.copyOf(aktiv.subList(0, 16)) : aktiv;
        } catch (final Throwable ignored) {
            // Bei Fehlern bleibt das urspruengliche Ergebnis.
            return original;
        }
    }
}
