/*
 * Declares biome tag keys in this mod's namespace. Each is built through create, which pairs the
 * biome registry with the DtcSettlements.id path.
 */
package de.quavero.settlements.runtime.worldgen.terrain;

import de.quavero.settlements.runtime.DtcSettlements;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

public final class DtcBiomeTags {
    public static final TagKey<Biome> CITY_OPEN_LOWLAND =
            create("city/open_lowland");
    public static final TagKey<Biome> CITY_DENIED =
            create("city/denied");

    private DtcBiomeTags() {
    }

    private static TagKey<Biome> create(String path) {
        return TagKey.create(Registries.BIOME, DtcSettlements.id(path));
    }
}
