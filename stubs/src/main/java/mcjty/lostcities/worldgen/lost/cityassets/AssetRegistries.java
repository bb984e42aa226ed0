// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.worldgen.lost.regassets.BuildingPartRE;
import mcjty.lostcities.worldgen.lost.regassets.BuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.CityStyleRE;
import mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.PaletteRE;
import mcjty.lostcities.worldgen.lost.regassets.data.PaletteEntry;
import mcjty.lostcities.varia.Tools;

/** The asset registries, each compiling its kind from the raw definitions. */
public final class AssetRegistries {
    public static final RegistryAssetRegistry<Building, BuildingRE> BUILDINGS = new RegistryAssetRegistry<>(Building::new);
    public static final RegistryAssetRegistry<BuildingPart, BuildingPartRE> PARTS = new RegistryAssetRegistry<>(BuildingPart::new);
    public static final RegistryAssetRegistry<MultiBuilding, MultiBuildingRE> MULTI_BUILDINGS = new RegistryAssetRegistry<>(MultiBuilding::new);
    public static final RegistryAssetRegistry<CityStyle, CityStyleRE> CITYSTYLES = new RegistryAssetRegistry<>(CityStyle::new);
    public static final RegistryAssetRegistry<Palette, PaletteRE> PALETTES = new RegistryAssetRegistry<>(AssetRegistries::palette);

    private AssetRegistries() {
    }

    private static Palette palette(PaletteRE definition) {
        Palette palette = new Palette(definition.getRegistryName().getPath());
        for (PaletteEntry entry : definition.getPaletteEntries()) {
            // Only entries naming a single block are kept, each with null extra data, unlike Lost
            // Cities, whose palette entries can also give weighted block variants and spawner,
            // loot, torch or tag data.
            if (entry.getBlock() != null) {
                palette.getPalette().put(entry.getChar(), new Palette.PE(Tools.stringToState(entry.getBlock()), null));
            }
        }
        return palette;
    }
}
