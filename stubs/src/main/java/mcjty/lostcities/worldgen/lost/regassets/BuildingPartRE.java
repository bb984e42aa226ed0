// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.BuildingPartRE): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import java.util.List;
import mcjty.lostcities.worldgen.lost.regassets.data.PartMeta;

/** A building part (one floor slice) as the data pack defines it. */
public class BuildingPartRE {
    public static final Codec<BuildingPartRE> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("xsize").forGetter(r -> r.xSize),
            Codec.INT.fieldOf("zsize").forGetter(r -> r.zSize),
            Codec.STRING.listOf().fieldOf("slices").forGetter(r -> List.of(r.slices)),
            Codec.STRING.optionalFieldOf("refpalette").forGetter(r -> java.util.Optional.ofNullable(r.refPaletteName)),
            PaletteRE.CODEC.optionalFieldOf("palette").forGetter(r -> java.util.Optional.ofNullable(r.localPalette)),
            PartMeta.CODEC.listOf().optionalFieldOf("meta").forGetter(r -> java.util.Optional.ofNullable(r.metadata))
    ).apply(i, (x, z, slices, ref, local, meta) -> new BuildingPartRE(x, z, slices.toArray(String[]::new),
            ref.orElse(null), local.orElse(null), meta.orElse(null))));

    private ResourceLocation registryName;
    private final int xSize;
    private final int zSize;
    private final String[] slices;
    private final String refPaletteName;
    private final PaletteRE localPalette;
    private final List<PartMeta> metadata;

    public BuildingPartRE(int xSize, int zSize, String[] slices, String refPaletteName, PaletteRE localPalette, List<PartMeta> metadata) {
        this.xSize = xSize;
        this.zSize = zSize;
        this.slices = slices;
        this.refPaletteName = refPaletteName;
        this.localPalette = localPalette;
        this.metadata = metadata;
    }

    public int getxSize() {
        return xSize;
    }

    public int getzSize() {
        return zSize;
    }

    public String[] getSlices() {
        return slices;
    }

    public String getRefPaletteName() {
        return refPaletteName;
    }

    public PaletteRE getLocalPalette() {
        return localPalette;
    }

    public List<PartMeta> getMetadata() {
        return metadata;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public void setRegistryName(ResourceLocation registryName) {
        this.registryName = registryName;
    }
}
