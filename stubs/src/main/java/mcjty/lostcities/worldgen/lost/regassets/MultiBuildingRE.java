// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

/** A building over dimX x dimZ chunks: the building id of each tile, row by row. */
public class MultiBuildingRE {
    public static final Codec<MultiBuildingRE> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("dimx").forGetter(r -> r.dimX),
            Codec.INT.fieldOf("dimz").forGetter(r -> r.dimZ),
            Codec.STRING.listOf().listOf().fieldOf("buildings").forGetter(r -> r.buildings)
    ).apply(i, MultiBuildingRE::new));

    private ResourceLocation registryName;
    private final int dimX;
    private final int dimZ;
    private final List<List<String>> buildings;

    public MultiBuildingRE(int dimX, int dimZ, List<List<String>> buildings) {
        this.dimX = dimX;
        this.dimZ = dimZ;
        this.buildings = buildings;
    }

    public ResourceLocation getRegistryName() {
        return registryName;
    }

    public int getDimX() {
        return dimX;
    }

    public int getDimZ() {
        return dimZ;
    }

    public List<List<String>> getBuildings() {
        return buildings;
    }

    public void setRegistryName(ResourceLocation registryName) {
        this.registryName = registryName;
    }
}
