package de.quavero.settlements.runtime.worldgen.biome.palette;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.Objects;

/** The biome tag ids the palette data names per macro zone. */
public final class BiomePaletteTagNames {
    private BiomePaletteTagNames() {
    }

    /** The tag of the biomes whose surface a zone's palette paints, e.g. b7_settlements:surface/desert. */
    public static String surfaceTag(MacroZone zone) {
        return "b7_settlements:surface/" + Objects.requireNonNull(zone, "palette zone").serializedName();
    }
}
