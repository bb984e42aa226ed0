// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.BuildingRE): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceLocation;
import java.util.List;
import mcjty.lostcities.worldgen.lost.regassets.data.PartRef;

/** A building as the data pack defines it. */
public class BuildingRE {
    public static final Codec<BuildingRE> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("refpalette").forGetter(r -> java.util.Optional.ofNullable(r.refPaletteName)),
            PaletteRE.CODEC.optionalFieldOf("palette").forGetter(r -> java.util.Optional.ofNullable(r.localPalette)),
            Codec.INT.optionalFieldOf("minfloors", -1).forGetter(r -> r.minFloors),
            Codec.INT.optionalFieldOf("maxfloors", -1).forGetter(r -> r.maxFloors),
            Codec.INT.optionalFieldOf("mincellars", -1).forGetter(r -> r.minCellars),
            Codec.INT.optionalFieldOf("maxcellars", -1).forGetter(r -> r.maxCellars),
            PartRef.CODEC.listOf().fieldOf("parts").forGetter(r -> r.parts),
            PartRef.CODEC.listOf().optionalFieldOf("parts2").forGetter(r -> java.util.Optional.ofNullable(r.parts2)),
            Codec.BOOL.optionalFieldOf("overridefloors").forGetter(r -> java.util.Optional.ofNullable(r.overrideFloors)),
            Codec.FLOAT.optionalFieldOf("preferslonely", 0.0F).forGetter(r -> r.prefersLonely)
    ).apply(i, (ref, local, minF, maxF, minC, maxC, parts, parts2, override, lonely) -> new BuildingRE(ref.orElse(null),
            local.orElse(null), minF, maxF, minC, maxC, parts, parts2.orElse(null), override.orElse(null), lonely)));

    private ResourceLocation registryName;
    private final String refPaletteName;
    private final PaletteRE localPalette;
    private final int minFloors;
    private final int maxFloors;
    private final int minCellars;
    private final int maxCellars;
    private final List<PartRef> parts;
    private final List<PartRef> parts2;
    private final Boolean overrideFloors;
    private final float prefersLonely;

    public BuildingRE(String refPaletteName, PaletteRE localPalette, int minFloors, int maxFloors, int minCellars, int maxCellars,
            List<PartRef> parts, List<PartRef> parts2, Boolean overrideFloors, float prefersLonely) {
        this.refPaletteName = refPaletteName;
        this.localPalette = localPalette;
        this.minFloors = minFloors;
        this.maxFloors = maxFloors;
        this.minCellars = minCellars;
        this.maxCellars = maxCellars;
        this.parts = parts;
        this.parts2 = parts2;
        this.overrideFloors = overrideFloors;
        this.prefersLonely = prefersLonely;
    }

    public String getRefPaletteName() {
        return refPaletteName;
    }

    public PaletteRE getLocalPalette() {
        return localPalette;
    }

    public int getMinFloors() {
        return minFloors;
    }

    public int getMaxFloors() {
        return maxFloors;
    }

    public int getMinCellars() {
        return minCellars;
    }

    public int getMaxCellars() {
        return maxCellars;
    }

    public List<PartRef> getParts() {
        return parts;
    }

    public List<PartRef> getParts2() {
        return parts2;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public Boolean getOverrideFloors() {
        return overrideFloors;
    }

    public float getPrefersLonely() {
        return prefersLonely;
    }

    public void setRegistryName(ResourceLocation registryName) {
        this.registryName = registryName;
    }
}
