// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.cityassets.BuildingPart): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.cityassets;

import mcjty.lostcities.worldgen.lost.regassets.BuildingPartRE;
import mcjty.lostcities.worldgen.lost.regassets.data.PartMeta;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;

/** A building part compiled from its definition: its slices turned into columns. */
public class BuildingPart implements IBuildingPart, mcjty.lostcities.api.ILostCityAsset {
    private final ResourceLocation name;
    private final BuildingPartRE definition;
    private final char[][] vslices;
    private volatile Palette localPalette;
    private String refPaletteName;

    public BuildingPart(BuildingPartRE definition) {
        this.name = definition.getRegistryName();
        this.definition = definition;
        this.refPaletteName = definition.getRefPaletteName();
        String[] slices = definition.getSlices();
        int xSize = definition.getxSize();
        int zSize = definition.getzSize();
        vslices = new char[xSize * zSize][];
        for (int x = 0; x < xSize; x++) {
            for (int z = 0; z < zSize; z++) {
                char[] column = new char[slices.length];
                for (int y = 0; y < slices.length; y++) {
                    column[y] = slices[y].charAt(z * xSize + x);
                }
                vslices[z * xSize + x] = column;
            }
        }
    }

    @Override
    public String getName() {
        return name.toString();
    }

    @Override
    public ResourceLocation getId() {
        return name;
    }

    @Override
    public int getXSize() {
        return definition.getxSize();
    }

    @Override
    public int getZSize() {
        return definition.getzSize();
    }

    @Override
    public int getSliceCount() {
        return definition.getSlices().length;
    }

    @Override
    public char[] getVSlice(int x, int z) {
        return vslices[z * getXSize() + x];
    }

    @Override
    public boolean getMetaBoolean(String key) {
        if (definition.getMetadata() != null) {
            for (PartMeta meta : definition.getMetadata()) {
                if (key.equals(meta.key()) && meta.bool() != null) {
                    return meta.bool();
                }
            }
        }
        return false;
    }

    /**
     * Only the referenced palette is used; the inline palette of the definition is ignored here,
     * unlike Lost Cities, which also compiles a part's own inline palette.
     */
    public Palette getLocalPalette(CommonLevelAccessor level) {
        if (localPalette == null && refPaletteName != null) {
            localPalette = AssetRegistries.PALETTES.getOrThrow(level, refPaletteName);
        }
        return localPalette;
    }
}
