package com.ixnovik.cities.compat.lostcities;

/**
 * Mixed into the native palette owners (Building, BuildingPart and the asset registry) by the
 * palette-lease mixins: it ties an owner to the palette lease that resolved it, so its palette
 * getter answers from that lease only. The dtcCities$ prefix keeps the methods apart from the
 * target's own.
 */
public interface DtcNativePaletteLeaseAccess {
    void dtcCities$bindPaletteLease(DtcNativeReferencePaletteLease lease);

    DtcNativeReferencePaletteLease dtcCities$paletteLease();
}
