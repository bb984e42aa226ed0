package de.calsator.leistung.render;

import com.ixnovik.survival.station.StationKind;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.resources.ResourceLocation;

/**
 * Cache für die Textur je Stationsart. Der Identifikator hängt nur von der
 * Stationsart ab. Der Mixin-Aufruf selbst bleibt vorhanden; er wird nicht
 * blockiert, sondern nur einmal je Art ausgeführt.
 */
public final class StationTexturen {
    /**
     * There is one slot per StationKind ordinal.
     */
    private static final AtomicReferenceArray<ResourceLocation> TEXTUR =
            new AtomicReferenceArray<>(StationKind.values().length);

    private StationTexturen() {
    }

    public static ResourceLocation textur(StationKind art,
            Operation<ResourceLocation> original) {
        // A null kind bypasses the cache.
        if (art == null) {
            return original.call(art);
        }
        int i = art.ordinal();
        ResourceLocation alt = TEXTUR.get(i);
        if (alt != null) {
            Aktiv.melde(5);
            return alt;
        }
        // Concurrent misses may each resolve the texture. A null result is not kept, so it is
        // resolved again next time.
        ResourceLocation neu = original.call(art);
        TEXTUR.set(i, neu);
        return neu;
    }
}
