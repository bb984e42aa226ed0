package de.calsator.leistung.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.deko.bunker.BunkerDoorKind;
import de.calsator.deko.roller.client.RollerGrilleModel;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Cache für die Texturen von Bunkertüren und Rollgittern.
 * Die Tür-Textur hängt nur von der Bunkertür-Art ab, die Rollgitter-Textur
 * zusätzlich von der Stufe und davon, ob es sich um eine Garage oder ein
 * markiertes Gitter handelt. Der Mixin-Aufruf selbst bleibt vorhanden; er
 * wird nicht blockiert, sondern nur einmal je Schlüssel ausgeführt.
 */
public final class BunkerTexturen {
    /**
     * The arrays are indexed by ordinal, so each one has exactly one slot per enum constant.
     */
    private static final int N = BunkerDoorKind.values().length;
    private static final AtomicReferenceArray<ResourceLocation> TUER =
            new AtomicReferenceArray<>(N);
    /**
     * Je Türart, Stufe (0 bis 3) und Garage/Markierung ein Eintrag.
     */
    private static final AtomicReferenceArray<ResourceLocation> ROLLE =
            new AtomicReferenceArray<>(N * 8);

    private BunkerTexturen() {
    }

    public static ResourceLocation tuer(BunkerDoorKind art,
            Operation<ResourceLocation> original) {
        // A null kind has no ordinal, so it always goes to the original call and is never cached.
        if (art == null) {
            return original.call(art);
        }
        int i = art.ordinal();
        ResourceLocation alt = TUER.get(i);
        if (alt != null) {
            Aktiv.melde(1);
            return alt;
        }
        // Two callers can miss at the same time and both resolve the texture. The later set wins.
        // A null result is stored as null, so the next call misses again.
        ResourceLocation neu = original.call(art);
        TUER.set(i, neu);
        return neu;
    }

    /**
     * Jede Kombination aus Türart, Stufe und Garage/Markierung wird einmal
     * über den ursprünglichen Aufruf aufgelöst und danach aus dem Cache
     * geliefert.
     */
    public static ResourceLocation rolle(BunkerDoorKind art, int stufe,
            BlockPos pos, Operation<ResourceLocation> original) {
        if (art == null || pos == null) {
            return original.call(art, stufe, pos);
        }
        // This is 1 only for a non-garage kind at an unmarked position. Garages and marked grilles
        // share slot 0.
        int ohneGarage = !art.garage() && !RollerGrilleModel.marked(pos) ? 1 : 0;
        // Stage is clamped to 0..3 for the index only; the original call still gets the raw value.
        // Example: ordinal 2, stage 1, ohneGarage 1 gives (2*4+1)*2+1 = 19. The highest index is
        // N*8-1.
        int i = (art.ordinal() * 4 + Math.max(0, Math.min(3, stufe))) * 2
                + ohneGarage;
        ResourceLocation alt = ROLLE.get(i);
        if (alt != null) {
            Aktiv.melde(1);
            return alt;
        }
        ResourceLocation neu = original.call(art, stufe, pos);
        ROLLE.set(i, neu);
        return neu;
    }
}
