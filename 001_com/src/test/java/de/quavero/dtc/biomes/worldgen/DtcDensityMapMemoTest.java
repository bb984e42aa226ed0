package de.quavero.dtc.biomes.worldgen;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import org.junit.jupiter.api.Test;

/** BI9 (needs the mixin agent, as surefire runs it): inside one V4 noise-chunk construction a holder is mapped once and owned markers map to themselves. */
class DtcDensityMapMemoTest {
    private static final DensityFunction.Visitor IDENTITY = function -> function;

    @Test
    void holdersAreMappedOnceAndOwnedMarkersStayInsideAConstructionOnly() {
        DensityFunctions.HolderHolder holder = new DensityFunctions.HolderHolder(Holder.direct(DensityFunctions.blendAlpha()));
        DensityFunction marker = new DensityFunctions.Marker(DensityFunctions.Marker.Type.Interpolated, DensityFunctions.blendOffset());
        DtcDensityMapMemo.construct(() -> {
            assertSame(holder.mapAll(IDENTITY), holder.mapAll(IDENTITY));
            DtcDensityMapMemo.ownMarker(marker);
            assertSame(marker, marker.mapAll(IDENTITY));
            return null;
        });
        assertNotSame(holder.mapAll(IDENTITY), holder.mapAll(IDENTITY));
        assertNotSame(marker, marker.mapAll(IDENTITY));
    }
}
